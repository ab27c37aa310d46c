/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.ManagedBuildManager, only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Builder;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectDescription.ConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Managed build entry points. The only project type is the SYCL one ({@value #SYCL_PROJECT_TYPE_ID}, built-in
 * configurations Debug and Release), on its tool-chain {@value #SYCL_TOOLCHAIN_ID}; configurations of other
 * projects come from their {@code .cproject}.
 */
public class ManagedBuildManager {
    private static final String SYCL_PROJECT_TYPE_ID = "com.intel.sycl.compiler.exe";
    private static final String SYCL_TOOLCHAIN_ID = "com.intel.sycl.toolchain.linux";
    private static final String SYCL_COMPILER = "com.intel.sycl.compiler.";
    private static final ToolChain SYCL_TOOLCHAIN = syclToolChain();
    private static final IConfiguration[] SYCL_CONFIGURATIONS = syclConfigurations();
    private static final IProjectType SYCL_PROJECT_TYPE = () -> SYCL_CONFIGURATIONS.clone();

    private ManagedBuildManager() {
    }

    /** The SYCL tool-chain: its builder and one compiler tool with the options and default values. */
    private static ToolChain syclToolChain() {
        String c = SYCL_COMPILER;
        Tool compiler = new Tool(c + "linux", null, List.of(
                new Option(c + "general.optimization", null, "enumerated", c + "general.optimization.default"),
                new Option(c + "general.warn", null, "enumerated", c + "general.warnall"),
                new Option(c + "preprocessor.def", null, "definedSymbols", List.of()),
                new Option(c + "preprocessor.undef", null, "undefDefinedSymbols", List.of()),
                new Option(c + "general.verbose", null, "boolean", Boolean.FALSE),
                new Option(c + "language.std", null, "enumerated", "language.std.default"),
                new Option(c + "includes.inclpath", null, "includePath", List.of()),
                new Option(c + "includes.inclfiles", null, "includeFiles", List.of()),
                new Option(c + "cmdline.addflags", null, "string", "")));
        return new ToolChain(SYCL_TOOLCHAIN_ID, null, new Builder("com.intel.sycl.builder.linux", null, null, true,
                false), List.of(compiler));
    }

    /** Debug and Release on copies of the SYCL tool-chain; Release optimizes for speed. */
    private static IConfiguration[] syclConfigurations() {
        Configuration debug = new Configuration("com.intel.sycl.exe.debug", "Debug", null, null,
                SYCL_TOOLCHAIN.copy());
        Configuration release = new Configuration("com.intel.sycl.exe.release", "Release", null, null,
                SYCL_TOOLCHAIN.copy());
        ((Option) release.getToolChain().getTools()[0].getOptionBySuperClassId(SYCL_COMPILER + "general.optimization"))
                .setValue(SYCL_COMPILER + "general.optimization.speed");
        return new IConfiguration[] { debug, release };
    }

    /** The project type with this id, or null. */
    public static IProjectType getProjectType(String id) {
        return SYCL_PROJECT_TYPE_ID.equals(id) ? SYCL_PROJECT_TYPE : null;
    }

    /** Holds the project's managed project; saving works from the project description, so nothing reads it back. */
    public static IManagedBuildInfo createBuildInfo(IProject project) {
        return new IManagedBuildInfo() {
            private IManagedProject managedProject;

            @Override
            public void setManagedProject(IManagedProject managedProject) {
                this.managedProject = managedProject;
            }
        };
    }

    /** A managed project of the given type; fails without a type. */
    public static IManagedProject createManagedProject(IProject project, IProjectType type) throws BuildException {
        if (type == null) {
            throw new BuildException("no project type for the managed project " + project.getName());
        }
        return (parent, id) -> new Configuration(id, (Configuration) parent, project);
    }

    /** id + "." + childId, or with a null childId id + "." + a new random number. */
    public static String calculateChildId(String id, String childId) {
        return id + "." + (childId != null ? childId : ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE));
    }

    public static IToolChain[] getRealToolChains() {
        return new IToolChain[] { SYCL_TOOLCHAIN };
    }

    /** The managed build configuration behind the description, or null. */
    public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
        return cfgDes instanceof ConfigurationDescription des ? des.getConfiguration() : null;
    }

    /** Sets the value of the option, which belongs to the tool of the resource, and answers it. */
    public static IOption setOption(IResourceInfo resConfig, ITool holder, IOption option, String value) {
        ((Option) option).setValue(value);
        return option;
    }

    public static IOption setOption(IResourceInfo resConfig, ITool holder, IOption option, String[] value) {
        ((Option) option).setValue(value);
        return option;
    }

    public static IOption setOption(IResourceInfo resConfig, ITool holder, IOption option, boolean value) {
        ((Option) option).setValue(value);
        return option;
    }

    /** Writes the project's configurations to its {@code .cproject}; false when it has none or writing fails. */
    public static boolean saveBuildInfo(IProject project, boolean force) {
        try {
            return ProjectDescriptionManager.getDefault().save(project);
        } catch (CoreException e) {
            CCorePlugin.log(e);
            return false;
        }
    }
}
