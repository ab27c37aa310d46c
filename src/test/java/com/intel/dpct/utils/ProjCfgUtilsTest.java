/*
 * Reads the Debug and Release settings from the .cproject that TestProjects.createCudaProject
 * writes, and checks how ProjCfgUtils and the option classes turn them into compiler arguments.
 * Each option is keyed by its flag. toCommand gives one argument per value and, when passed true,
 * quotes values that contain spaces. Separate tests cover rebasing include paths for the migrated
 * project and filtering the raw additional-options string.
 */
package com.intel.dpct.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intel.dpct.AbstractOption;
import com.intel.dpct.BuildConfig;
import com.intel.dpct.ProjectConfig;
import com.intel.dpct.TestProjects;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

/**
 * Reading the build settings of a CUDA project's .cproject, and their command forms.
 */
public class ProjCfgUtilsTest {

    @Test
    public void readsBothConfigurations() throws Exception {
        IProject project = TestProjects.createCudaProject("CfgProj");
        String loc = project.getLocation().toOSString();
        Map<String, ProjectConfig> configs = ProjCfgUtils.getConfigMapFromProjFile(project);
        assertEquals(Set.of("Debug", "Release"), configs.keySet());

        ProjectConfig debug = configs.get("Debug");
        // The builder path is the project location plus the configuration name.
        assertEquals(loc + "/Debug", debug.getCuBuilderPath());
        BuildConfig proj = debug.getProjBuildConfig();
        Map<String, AbstractOption> options = proj.getBuildOptionMap();
        assertEquals(Set.of("-O", "-std", "-I", "-D", "--no-warnings"), options.keySet());
        assertEquals(List.of("-O2"), options.get("-O").toCommand(false));
        assertEquals(List.of("-std=c++14"), options.get("-std").toCommand(false));
        // The workspace variable is resolved; the relative path stays.
        assertEquals(loc + "/inc::../common dir", options.get("-I").getValue());
        assertEquals(List.of("-I" + loc + "/inc", "-I../common dir"), options.get("-I").toCommand(false));
        // With quoting on, only a value containing a space is wrapped: "../common dir" becomes
        // -I"../common dir", while the absolute path stays bare.
        assertEquals(List.of("-I" + loc + "/inc", "-I\"../common dir\""), options.get("-I").toCommand(true));
        assertEquals(List.of("-DUSE_GPU=1", "-DNAME=a b"), options.get("-D").toCommand(false));
        assertEquals(List.of("-DUSE_GPU=1", "-D\"NAME=a b\""), options.get("-D").toCommand(true));
        assertEquals(List.of("--no-warnings"), options.get("--no-warnings").toCommand(false));
        // The free-form options are kept as one raw string, leading space included, and are not
        // split into the option map.
        assertEquals(" -ccbin g++ -DFROM_CMD", proj.getAdditionalOpts());

        // src/b.cu: its own definitions over the project's options.
        assertEquals(Set.of("src/b.cu"), debug.getFileBuildConfigMap().keySet());
        Map<String, AbstractOption> bOptions = debug.getFileBuildConfigMap().get("src/b.cu").getBuildOptionMap();
        // The file's -D replaces the project's list entirely, so -DUSE_GPU=1 is gone, while -O and
        // -I still give the project's values.
        assertEquals(List.of("-DB_ONLY"), bOptions.get("-D").toCommand(false));
        assertEquals(List.of("-O2"), bOptions.get("-O").toCommand(false));
        assertEquals(List.of("-I" + loc + "/inc", "-I../common dir"), bOptions.get("-I").toCommand(false));

        ProjectConfig release = configs.get("Release");
        assertEquals(loc + "/Release", release.getCuBuilderPath());
        assertEquals(List.of("-O3"), ProjCfgUtils.getCommandLineFromBuildConfig(release.getProjBuildConfig(), false));
        // A configuration without per-file settings gives an empty map, not null.
        assertEquals(Map.of(), release.getFileBuildConfigMap());

        // Values that give no argument.
        assertEquals(List.of(), new OptimizationOption("-O", "a.optimization.default", proj).toCommand(false));
        assertEquals(List.of(), new DialectOption("-std", "a.dialect.default", proj).toCommand(false));
        assertEquals(List.of(), new BooleanOption("-G", "false", proj).toCommand(false));
    }

    /** Include paths are mapped once, also where src/b.cu's configuration shares the project's option. */
    @Test
    public void mapsIncludePathsIntoTheSyclProjectOnce() throws Exception {
        IProject project = TestProjects.createCudaProject("MapProj");
        ProjectConfig debug = ProjCfgUtils.getConfigMapFromProjFile(project).get("Debug");
        Path out = Files.createDirectories(ResourcesPlugin.getWorkspace().getRoot().getLocation()
                .append("MapProj_dpcpp/common dir").toFile().toPath()).getParent();
        String loc = project.getLocation().toOSString();
        // The arguments are the new build folder out/build/Debug, the CUDA project root and the
        // output root. The relative include, written for loc/Debug, is rewritten for a folder two
        // levels below out, giving ../../common dir; the absolute loc/inc is left alone.
        debug.preProcessIncludePathForMappingOption(out.resolve("build/Debug"), Path.of(loc), out);
        assertEquals(loc + "/inc::../../common dir",
                debug.getProjBuildConfig().getBuildOptionMap().get("-I").getValue());
    }

    @Test
    public void filtersAdditionalOptions() {
        // -ccbin and its value are dropped, while -I inc and -O 2 remain as separate tokens.
        assertEquals(List.of("-I", "inc", "-O", "2"), ProjCfgUtils.filterAdditionalOpt("-I inc -ccbin g++ -O 2"));
        assertEquals(List.of("-DNAME=a b", "-std=c++17", "-w"),
                ProjCfgUtils.filterAdditionalOpt(" -Xcompiler -fPIC -DNAME=\"a b\" -std=c++17 -w -lineinfo"));
        assertEquals(List.of("-DX", "-I/usr/include"), ProjCfgUtils.filterAdditionalOpt("-DX -I/usr/include"));
        assertEquals(List.of(), ProjCfgUtils.filterAdditionalOpt(""));
        // Null behaves like an empty string and gives an empty list.
        assertEquals(List.of(), ProjCfgUtils.filterAdditionalOpt(null));
    }
}
