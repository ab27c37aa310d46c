package com.intel.dpct.utils;

import com.intel.dpct.AbstractOption;
import com.intel.dpct.BuildConfig;
import com.intel.dpct.CompatibilityTool;
import com.intel.dpct.Messages;
import com.intel.dpct.ProjectConfig;
import com.intel.dpct.ui.MigrationConfigModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.cdt.core.settings.model.ACPathEntry;
import org.eclipse.cdt.core.settings.model.ACSettingEntry;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class ToolchainUtils {
    /**
     * Returns the first tool whose id starts with com.intel.sycl.compiler. It returns null for a
     * resource info that is neither a folder nor a file, for one with no tools, and when nothing
     * matches.
     */
    private static ITool filterSyCompilerTool(IResourceInfo resInfo) {
        ITool[] tools = null;
        if (resInfo instanceof IFolderInfo) {
            tools = ((IFolderInfo) resInfo).getTools();
        } else if (resInfo instanceof IFileInfo) {
            tools = ((IFileInfo) resInfo).getTools();
        }

        if (tools != null && tools.length > 0) {
            for (ITool tool : tools) {
                if (tool.getId().startsWith("com.intel.sycl.compiler")) {
                    return tool;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    private static void mapBuildCfg(BuildConfig buildCfg, IResourceInfo syResInfo) {
        // Without a SYCL compiler tool on this resource, nothing is mapped.
        ITool compilerTool = filterSyCompilerTool(syResInfo);
        if (compilerTool == null) {
            return;
        }

        Map<String, AbstractOption> optionsMap = buildCfg.getBuildOptionMap();
        IOption cdtOption = null;
        AbstractOption cuOption = null;
        String optionSuperClassID = null;
        String newOptVal = null;

        // map option -O
        if (optionsMap.containsKey("-O")) {
            cdtOption = compilerTool.getOptionBySuperClassId("com.intel.sycl.compiler.general.optimization");
            newOptVal = "com.intel.sycl.compiler.general.optimization.default";
            cuOption = optionsMap.get("-O");
            // The switch matches the option's string form. Unlisted levels such as -O0 keep the
            // default value set above.
            switch (cuOption.toString()) {
                case "-O1":
                    newOptVal = "com.intel.sycl.compiler.general.optimization.size";
                    break;
                case "-O2":
                    newOptVal = "com.intel.sycl.compiler.general.optimization.speed";
                    break;
                case "-O3":
                    newOptVal = "com.intel.sycl.compiler.general.optimization.speedHLO";
                    break;
            }
            ManagedBuildManager.setOption(syResInfo, compilerTool, cdtOption, newOptVal);
        }
        // map option --no-warnings
        if (optionsMap.containsKey("--no-warnings")) {
            cuOption = optionsMap.get("--no-warnings");
            cdtOption = compilerTool.getOptionBySuperClassId("com.intel.sycl.compiler.general.warn");
            // Any value other than "true", in any case, maps to all warnings rather than to the
            // default level.
            boolean noCuWarning = cuOption.getValue().equalsIgnoreCase("true");
            String mappedWarningLevel = noCuWarning ? "com.intel.sycl.compiler.general.warn0" : "com.intel.sycl.compiler.general.warnall";
            ManagedBuildManager.setOption(syResInfo, compilerTool, cdtOption, mappedWarningLevel);
        }
        // map option -D
        if (optionsMap.containsKey("-D")) {
            cuOption = optionsMap.get("-D");
            cdtOption = compilerTool.getOptionBySuperClassId("com.intel.sycl.compiler.preprocessor.def");
            // A HashSet merges the existing and the CUDA definitions, dropping exact duplicates
            // but not keeping their order. Undefines, include paths and include files below are
            // merged the same way.
            Set<String> mappedDefs = new HashSet<>();
            try {
                mappedDefs.addAll(Arrays.asList(cdtOption.getDefinedSymbols()));
            } catch (BuildException e) {
                e.printStackTrace();
            }
            // Values are '::'-separated, e.g. "A=1::B" gives "A=1" and "B".
            String[] cuDefs = cuOption.getValue().split("::");
            mappedDefs.addAll(Arrays.asList(cuDefs));
            ManagedBuildManager.setOption(syResInfo, compilerTool, cdtOption, mappedDefs.toArray(new String[0]));
        }
        // map option -U
        if (optionsMap.containsKey("-U")) {
            cuOption = optionsMap.get("-U");
            cdtOption = compilerTool.getOptionBySuperClassId("com.intel.sycl.compiler.preprocessor.undef");
            Set<String> mappedUndefs = new HashSet<>();
            try {
                // Only an ArrayList value is merged. Any other value type hits the
                // ClassCastException, and the existing undefines are replaced by the CUDA ones.
                ArrayList<String> existingUndefs = (ArrayList<String>) cdtOption.getValue();
                mappedUndefs.addAll(existingUndefs);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            String[] cuUndefs = cuOption.getValue().split("::");
            mappedUndefs.addAll(Arrays.asList(cuUndefs));
            ManagedBuildManager.setOption(syResInfo, compilerTool, cdtOption, mappedUndefs.toArray(new String[0]));
        }
        // map option -v
        if (optionsMap.containsKey("-v")) {
            cuOption = optionsMap.get("-v");
            cdtOption = compilerTool.getOptionBySuperClassId("com.intel.sycl.compiler.general.verbose");
            boolean cdtOptionValue = Boolean.parseBoolean(cuOption.getValue());
            ManagedBuildManager.setOption(syResInfo, compilerTool, cdtOption, cdtOptionValue);
        }
        // map option -std
        if (optionsMap.containsKey("-std")) {
            // -std=c++11 and any unlisted standard map to the default language standard.
            String mappedCppStd = "language.std.default";
            cuOption = optionsMap.get("-std");
            switch (cuOption.toString()) {
                case "-std=c++11":
                    mappedCppStd = "language.std.default";
                    break;
                case "-std=c++14":
                    mappedCppStd = "language.std.cpp14";
                    break;
                case "-std=c++17":
                    mappedCppStd = "language.std.cpp17";
                    break;
            }
            cdtOption = compilerTool.getOptionBySuperClassId("com.intel.sycl.compiler.language.std");
            // The tool may carry either standard option id. Each one present gets the same value,
            // and a missing one is skipped.
            if (cdtOption != null) {
                ManagedBuildManager.setOption(syResInfo, compilerTool, cdtOption, mappedCppStd);
            }

            cdtOption = compilerTool.getOptionBySuperClassId("com.intel.sycl.compiler.language.std2023");
            if (cdtOption != null) {
                ManagedBuildManager.setOption(syResInfo, compilerTool, cdtOption, mappedCppStd);
            }
        }
        // map option -I
        Set<String> mappedIncludePaths = new HashSet<>();
        String dpctIncludePath = CompatibilityTool.getCTIncludePath();

        if (!Utils.isNullOrEmpty(dpctIncludePath)) {
            mappedIncludePaths.add(dpctIncludePath);
        }

        cdtOption = compilerTool.getOptionBySuperClassId("com.intel.sycl.compiler.includes.inclpath");
        try {
            mappedIncludePaths.addAll(Arrays.asList(cdtOption.getIncludePaths()));
        } catch (BuildException e) {
            e.printStackTrace();
        }

        if (optionsMap.containsKey("-I")) {
            cuOption = optionsMap.get("-I");
            String[] cuIncludePaths = cuOption.getValue().split("::");
            mappedIncludePaths.addAll(Arrays.asList(cuIncludePaths));
        }

        ManagedBuildManager.setOption(syResInfo, compilerTool, cdtOption, mappedIncludePaths.toArray(new String[0]));

        // map option -include
        if (optionsMap.containsKey("-include")) {
            cuOption = optionsMap.get("-include");
            cdtOption = compilerTool.getOptionBySuperClassId("com.intel.sycl.compiler.includes.inclfiles");
            Set<String> mappedIncludeFiles = new HashSet<>();
            try {
                ArrayList<String> existingIncludeFiles = (ArrayList<String>) cdtOption.getValue();
                mappedIncludeFiles.addAll(existingIncludeFiles);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            String[] cuIncludeFiles = cuOption.getValue().split("::");
            mappedIncludeFiles.addAll(Arrays.asList(cuIncludeFiles));
            ManagedBuildManager.setOption(syResInfo, compilerTool, cdtOption, mappedIncludeFiles.toArray(new String[0]));
        }
        // map additional options
        if (!Utils.isNullOrEmpty(buildCfg.getAdditionalOpts())) {
            optionSuperClassID = "com.intel.sycl.compiler.cmdline.addflags";
            cdtOption = compilerTool.getOptionBySuperClassId(optionSuperClassID);
            ManagedBuildManager.setOption(syResInfo, compilerTool, cdtOption, buildCfg.getAdditionalOpts());
        }
    }

    /**
     * Rewrites the -I and -include values of the project config and of every per-file config,
     * resolving each '::'-separated entry against cuProjDir. The number and order of entries are
     * kept.
     */
    public static void makeIncludePathAbsolute(ProjectConfig projCfg, String cuProjDir) {
        String[] includePathSwitches = {"-I", "-include"};
        List<BuildConfig> buildCfgs = new ArrayList<>();
        buildCfgs.add(projCfg.getProjBuildConfig());
        buildCfgs.addAll(projCfg.getFileBuildConfigMap().values());

        for (BuildConfig buildCfg: buildCfgs) {
            Map<String, AbstractOption> optionsMap = buildCfg.getBuildOptionMap();
            for (String includePathSwitch: includePathSwitches) {
                if (optionsMap.containsKey(includePathSwitch)) {
                    AbstractOption cuOption = optionsMap.get(includePathSwitch);
                    String[] paths = cuOption.getValue().split("::");
                    for (int index = 0; index != paths.length; index++) {
                        String absolutePath = Utils.buildAbsolutePath(paths[index], cuProjDir);
                        paths[index] = absolutePath;
                    }
                    // The value is stored back into the same option, so every later reader of this
                    // BuildConfig sees absolute paths.
                    cuOption.setValue(String.join("::", paths));
                }
            }

        }
    }

    /**
     * Maps the project-wide config onto the root folder, then each per-file config onto a
     * file-level override of every matching SYCL file. The build info is saved once at the end.
     */
    public static void mapProjCfg(ProjectConfig projCfg, MigrationConfigModel migrationConfig,
            IConfiguration syProjCfg, IProject syProj) {
        String cuProjDir = migrationConfig.getProjConfig().getCuProjPath();
        String syProjDir = syProj.getLocation().toOSString();
        BuildConfig projSpecifiedCfg = projCfg.getProjBuildConfig();
        mapBuildCfg(projSpecifiedCfg, syProjCfg.getRootFolderInfo());

        // map build config of files in the CUDA project to the SYCL project
        Map<String, BuildConfig> filesConfigMap = projCfg.getFileBuildConfigMap();
        // This sets a static flag in FileUtils, so it has to happen before getTargetSyFilePath is
        // called in the loop below.
        FileUtils.setChangeCUDAExtensionOnly(migrationConfig.getAdditionalOpts().contains("change-cuda-files-extension-only"));
        for (Map.Entry<String, BuildConfig> configPair : filesConfigMap.entrySet()) {
            String relativeCuFilePath = configPair.getKey();
            BuildConfig fileBuildConfig = configPair.getValue();

            // File map keys are relative to the CUDA project directory.
            String absCuFilePath = Paths.get(cuProjDir, relativeCuFilePath).toString();
            // One CUDA file can yield several SYCL target paths, and each one is handled.
            List<String> absSyFilePaths =
                    FileUtils.getTargetSyFilePath(migrationConfig.getInroot(), syProjDir, absCuFilePath);

            for (String absSyFilePath : absSyFilePaths) {
                // Removing the SYCL project directory text turns the absolute path into a
                // project-relative one for getFile.
                IFile syFile = syProj.getFile(absSyFilePath.replace(syProjDir, ""));
                // Only target files that exist on disk get a file-level build override.
                if (Files.exists(Paths.get(absSyFilePath))) {
                    IFileInfo fileInfo =
                            syProjCfg.createFileInfo(syFile.getProjectRelativePath());
                    mapBuildCfg(fileBuildConfig, fileInfo);
                }
            }
        }

        // Saving after all file infos are created persists every option change in one step.
        ManagedBuildManager.saveBuildInfo(syProj, true);
    }


    /**
     * This method retrieves the paths of include files from the given project for a specific configuration
     * description. It extracts the locations of include paths specified in the project's settings.
     * Optionally, it can skip built-in include paths and paths related to the project root.
     *
     * @param  project                    The project from which include paths are retrieved.
     * @param  conf                       The configuration description for which include paths are extracted.
     * @param  skipBuiltInAndProjectPath  Flag indicating whether built-in and project-related paths should be skipped.
     * @return                            List of File objects representing the include paths.
     */
    public static List<File> getIncludePaths(IProject project, ICConfigurationDescription conf,
            boolean skipBuiltInAndProjectPath) {
        // Get language settings of the project
        ICLanguageSetting settings[] = getICLanguageSettings(conf);

        // Initialize a list to store the include paths
        List<File> includePaths = new ArrayList<>();

        if (settings == null)
            return includePaths;

        // Iterate through the language settings
        for (ICLanguageSetting setting : settings) {
            // Get the include path settings
            ICLanguageSettingEntry[] includePathSettings =
                    setting.getSettingEntries(ICSettingEntry.INCLUDE_PATH);
            // Resolve the entries against the configuration
            for (ICLanguageSettingEntry includePathSetting : CDataUtil.resolveEntries(includePathSettings, conf)) {
                // Skip built-in include paths if specified
                if (skipBuiltInAndProjectPath && includePathSetting.isBuiltIn()) {
                    continue;
                }

                File includeFile;
                if (includePathSetting instanceof ACPathEntry) {
                    // For ACPathEntry, get the location
                    ACPathEntry includePathEntry = (ACPathEntry) includePathSetting;
                    includeFile = includePathEntry.getLocation().toFile();
                } else {
                    // For other types of entries
                    if ((includePathSetting.getFlags() & ICSettingEntry.VALUE_WORKSPACE_PATH) == ICSettingEntry.VALUE_WORKSPACE_PATH) {
                        // If it's a workspace path, prepend the project location
                        includeFile = new File(project.getLocation() + includePathSetting.getValue());
                    } else {
                        // Otherwise, directly use the value
                        includeFile = new File(includePathSetting.getValue());
                    }
                }

                // Skip the project root path if specified
                if (skipBuiltInAndProjectPath && includeFile.compareTo(project.getLocation().toFile()) == 0) {
                    continue;
                }

                // Add the include file if it exists and is not already added
                if (includeFile.exists() && !includePaths.contains(includeFile)) {
                    includePaths.add(includeFile);
                }
            }
        }
        return includePaths;
    }

    /**
     * Adds include paths to the C/C++ language settings of the given configuration description.
     *
     * @param  cfgDes       The configuration description to modify language settings for.
     * @param  includePaths List of File objects representing the include paths to add.
     */
    public static void addIncludePathsToCppSetting(ICConfigurationDescription cfgDes, List<File> includePaths) {
        // Get language settings of the project
        ICLanguageSetting settings[] = getICLanguageSettings(cfgDes);

        if (settings == null)
            return;

        // Only the g++ language setting is changed; other languages keep their entries.
        for (ICLanguageSetting setting : settings) {
            // Check if the language setting is for g++
            if ("org.eclipse.cdt.core.g++".equals(setting.getLanguageId())) {
                // Create a list to store include paths
                List<ICLanguageSettingEntry> includes = new ArrayList<>();
                // Retrieve existing include paths from the setting
                includes.addAll(setting.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH));
                // Add the provided include paths to the list
                for (File include : includePaths) {
                    // getAbsolutePath resolves a relative File against the JVM working directory,
                    // not against the project.
                    includes.add(new CIncludePathEntry(include.getAbsolutePath(), ICSettingEntry.LOCAL));
                }
                // Update the modified include paths in the setting
                setting.setSettingEntries(ICSettingEntry.INCLUDE_PATH, includes);
            }
        }
    }

    /**
     * Checks if a tool is the NVCC compiler tool.
     *
     * @param  tool The tool to check.
     * @return      True if the tool belongs to the NVCC compiler, false otherwise.
     */
    public static boolean isNVCCCompilerTool(ITool tool) {
        if (tool == null)
            return false;
        // This is a case-insensitive substring match, so any tool id containing nvcc.compiler in
        // any case counts.
        return tool.getId().toLowerCase().contains("nvcc.compiler");
    }

    /**
     * Retrieves a list of supported NVCC compiler options for the given configuration description and ignored options.
     *
     * @param  conf           The configuration description from which to retrieve NVCC compiler options.
     * @param  ignoredOptions List of options to be ignored.
     * @return                List of supported NVCC compiler options.
     */
    public static List<String> getSupportedNVCCOptions(ICConfigurationDescription conf, List<String> ignoredOptions) {
        List<String> supportedNVCCOptions = new ArrayList<>();
        // Null arguments give an empty list rather than an exception.
        if (conf == null || ignoredOptions == null) {
            return supportedNVCCOptions;
        }
        // Obtain the configuration for the provided configuration description
        IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(conf);
        // Get the toolchain associated with the configuration
        IToolChain toolChain = configuration.getToolChain();
        // Get all tools in the toolchain
        ITool[] tools = toolChain.getTools();
        // Find the NVCC compiler tool from the list of tools
        ITool nvccCompilerTool = Arrays.asList(tools).stream().filter(ToolchainUtils::isNVCCCompilerTool).findFirst()
                .orElse(null);

        // The first matching tool is used; without one, the list is empty.
        if (nvccCompilerTool == null) {
            return supportedNVCCOptions;
        }

        try {
            // Retrieve the tool command flags for the NVCC compiler tool
            String[] nvccOptionPairs = nvccCompilerTool.getToolCommandFlags(null, null);
            // Process each option pair returned by NVCC compiler tool
            for (String optionPair : nvccOptionPairs) {
                // Filter out options starting with "-I" (include path) or "-D" (macro)
                if (optionPair.startsWith("-I") || optionPair.startsWith("-D")) {
                    continue;
                }
                /*
                 * Extract the option name from the pair
                 * We want to delimit the name of the option from the ones with varied separator
                 * Possible options: -o, '-o file.out', '-o = file.out', '-o, -onedpl, -o"filename"
                 *
                 */
                String optionName = optionPair.split("[ =/\"]", 2)[0];
                // Check if the option is in the list of ignored options
                if (!ignoredOptions.contains(optionName)) {
                    // If not in ignored options, add it to the list of supported NVCC options
                    supportedNVCCOptions.add(optionPair);
                }
            }
        } catch (BuildException | NullPointerException e) {
            e.printStackTrace();
        }

        return supportedNVCCOptions;
    }

    /**
     * Retrieves the symbols from the given project and configuration description. This method extracts macro definitions
     * from the project's settings and returns them as a list of strings. The method filters out built-in macros and
     * duplicates.
     *
     * @param  project The project from which symbols are retrieved.
     * @param  conf    The configuration description for which symbols are extracted.
     * @return         List of strings representing the symbols defined in the project.
     */
    public static List<String> getSymbols(IProject project, ICConfigurationDescription conf) {
        // Get language settings of the project
        ICLanguageSetting settings[] = getICLanguageSettings(conf);

        // Initialize a list to store the symbols
        List<String> symbols = new ArrayList<>();

        if (settings == null)
            return symbols;

        // Iterate through the language settings
        for (ICLanguageSetting setting : settings) {
            // Get the macro settings
            ICLanguageSettingEntry[] macroSettings =
                    setting.getSettingEntries(ICSettingEntry.MACRO);

            // Resolve the entries against the configuration
            for (ICLanguageSettingEntry macroSetting : CDataUtil.resolveEntries(macroSettings, conf)) {
                // Reject non-ACSettingEntry entries and skip built-in macros
                if (!(macroSetting instanceof ACSettingEntry)) {
                    // A single entry of another type aborts the whole call, and no partial list is
                    // returned.
                    throw new UnsupportedOperationException(Messages.invalid_macro_entry);
                }
                if (macroSetting.isBuiltIn()) {
                    continue;
                }

                ACSettingEntry macroEntry = (ACSettingEntry) macroSetting;

                // Construct the macro string
                StringBuilder builder = new StringBuilder();
                builder.append(macroEntry.getName());

                boolean hasValue = false;
                String macroEntryValue = macroEntry.getValue();
                // An empty value counts as no value, so the result is FOO, not FOO=.
                if (macroEntryValue != null && !macroEntryValue.equals("")) {
                    builder.append('=').append(macroEntryValue);
                    hasValue = true;
                }

                String macroEntryString = builder.toString();

                // If macro has a value, remove existing symbols with the same name
                if (hasValue) {
                    // Only entries equal to the bare name are removed. A later FOO=1 therefore
                    // replaces an earlier FOO, but an earlier FOO=0 stays next to FOO=1, and a
                    // later bare FOO is still added after FOO=1.
                    symbols.removeIf(new Predicate<String>() {
                        @Override
                        public boolean test(String str) {
                            return str.equals(macroEntry.getName());
                        }
                    });
                }

                // Add the macro string if it's not already present
                if (!symbols.contains(macroEntryString)) {
                    symbols.add(macroEntryString);
                }
            }
        }
        return symbols;
    }

    /**
     * Adds symbols to the C/C++ language settings of the given configuration description. This method appends the
     * provided symbols to the macro settings of the project's language settings for g++ language.
     *
     * @param cfgDes  The configuration description to modify language settings for.
     * @param symbols List of symbols to add as macros in the language settings.
     */
    public static void addSymbolsToCppSetting(ICConfigurationDescription cfgDes, List<String> symbols) {
        // Get language settings of the project
        ICLanguageSetting settings[] = getICLanguageSettings(cfgDes);

        if (settings == null)
            return;

        // Iterate through the language settings
        for (ICLanguageSetting setting : settings) {
            // Check if the language setting is for g++
            if ("org.eclipse.cdt.core.g++".equals(setting.getLanguageId())) {
                // Create a list to store macro settings
                List<ICLanguageSettingEntry> macroSettings = new ArrayList<>();
                // Retrieve existing macro settings from the setting
                macroSettings.addAll(setting.getSettingEntriesList(ICSettingEntry.MACRO));
                // Iterate through provided symbols
                for (String macroEntryString : symbols) {
                    // Split the macro string into name and value
                    String[] macroParts = macroEntryString.split("=", 2);
                    // Extract macro name and value
                    String macroName = macroParts[0];
                    String macroValue = macroParts.length == 2 ? macroParts[1] : "";
                    // Add the macro as a CMacroEntry
                    macroSettings.add(new CMacroEntry(macroName, macroValue, ICSettingEntry.RESOLVED));
                }
                // Update the modified macro settings in the setting
                setting.setSettingEntries(ICSettingEntry.MACRO, macroSettings);
            }
        }
    }

    public static ToolChain findToolchain(String id) {
        IToolChain[] tcs = ManagedBuildManager.getRealToolChains();
        ToolChain tc = null;
        for (int i = 0; i < tcs.length; i++) {
            // This is a substring match on the id. The first real toolchain that matches wins, and
            // null is returned if none does.
            if (tcs[i].getId().contains(id)) {
                // The cast requires the match to be CDT's internal ToolChain implementation;
                // otherwise it throws ClassCastException.
                tc = (ToolChain) tcs[i];
                break;
            }
        }
        return tc;
    }

    public static ICLanguageSetting[] getICLanguageSettings(ICConfigurationDescription cfgDes) {
        // Null means the configuration has no root folder description, and every caller here
        // treats that as having no settings.
        ICFolderDescription projectRoot = cfgDes.getRootFolderDescription();
        if (projectRoot != null)
            return projectRoot.getLanguageSettings();
        return null;
    }
}
