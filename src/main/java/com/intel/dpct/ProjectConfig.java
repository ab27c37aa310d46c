package com.intel.dpct;

import com.intel.dpct.utils.ProjCfgUtils;
import com.intel.dpct.utils.Utils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;

/**
 * Build settings of one named CDT configuration: project-level options plus per-file options keyed
 * by relative path.
 */
public class ProjectConfig {

	private String configName;

	private BuildConfig projBuildConfig;

	private Map<String, BuildConfig> fileBuildConfigMap;

	// CUDA project associated with this configuration
	private IProject cuProj;

	// Cached builder path and CUDA project path
	private String cuBuilderPath;
	private String cuProjPath;

	{
		configName = "";
		cuBuilderPath = "";
		cuProjPath = "";
	}

	public ProjectConfig(String cfgName, IProject cuProject) {
		this.configName = cfgName;
		projBuildConfig = new BuildConfig(cfgName, this);
		fileBuildConfigMap = new HashMap<>();
		cuProj = cuProject;
		cuBuilderPath = ProjCfgUtils.getCDTBuilderPath(cuProj, configName);
		// cuProject must be non-null and have a location.
		cuProjPath = cuProj.getLocation().toOSString();
	}

	public String getName() {
		return configName;
	}

	public void setName(String configName) {
		this.configName = configName;
	}

	public BuildConfig getProjBuildConfig() {
		return projBuildConfig;
	}

	public Map<String, BuildConfig> getFileBuildConfigMap() {
		return fileBuildConfigMap;
	}

	/*
	 * Try to find a BuildConfig by file path.
	 * If a BuildConfig is not found, return a new BuildConfig inherted from project-level BuildConfig which
	 * is associated with this configuration
	 */
	public BuildConfig getFileBuildConfig(String relativeFilePath) {
		BuildConfig fileBuildConfig = fileBuildConfigMap.get(relativeFilePath);
		if (fileBuildConfig == null) {
			fileBuildConfig = new BuildConfig(getName(), this);
			BuildConfig projBuildConfig = getProjBuildConfig();
			// Copies map entries, not options: the file config shares the project's option
			// objects, so setValue on one shows in both, while keys added to the project map later
			// are not seen.
			fileBuildConfig.getBuildOptionMap().putAll(projBuildConfig.getBuildOptionMap());
			fileBuildConfigMap.put(relativeFilePath, fileBuildConfig);
		}
		return fileBuildConfig;
	}

	public String getCuBuilderPath() {
		return cuBuilderPath;
	}

	public String getCuProjPath() {
		return cuProjPath;
	}

	public void resolveVariablesInIncludePath() {
		List<AbstractOption> options = getAllBuildOptions();
		options.stream().filter(ProjCfgUtils::isIncludePathListOption).forEach(option -> {
			// Read-only description lookup, repeated for each include-path option.
			ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(cuProj, false);
			ICConfigurationDescription configDescription = projectDescription.getConfigurationByName(configName);
			String resolvedIncPathStr = ProjCfgUtils.tryResolveVariableInPath(option.getValue(),
					configDescription);
			option.setValue(resolvedIncPathStr);
		});
	}

	/**
	 * Maps the include paths of all build options into the SYCL project. Absolute paths under the
	 * input root are mapped to the matching path under the output root if it exists. Relative paths
	 * are resolved against the CUDA builder path; if the matching path exists under the output root,
	 * it is rewritten relative to the SYCL builder path, otherwise it becomes an absolute path.
	 */
	public void preProcessIncludePathForMappingOption(Path syBuilderPath, Path inRootPath, Path outRootPath) {
		List<AbstractOption> options = getAllBuildOptions();
		Path cuBuilderPath = Paths.get(getCuBuilderPath());
		for (AbstractOption option : options) {
			if (!ProjCfgUtils.isIncludePathListOption(option)) continue;
			String projIncludePathStr = option.getValue();
			// Include paths are joined by "::"; entries are rewritten in place and rejoined in the
			// same order, with empty ones left unchanged.
			String[] paths = projIncludePathStr.split("::");
			for (int i = 0; i != paths.length; i++) {
				if (Utils.isNullOrEmpty(paths[i])) continue;
				if (Paths.get(paths[i]).isAbsolute()) {
					// Example: inRoot /in and path /in/inc give inc, mapped to /out/inc; the path
					// is kept when that target does not exist.
					Path relativePathUnderInRoot = inRootPath.relativize(Paths.get(paths[i]));
					Path absolutePathInSyProj = outRootPath.resolve(relativePathUnderInRoot);
					if (absolutePathInSyProj.toFile().exists()) paths[i] = absolutePathInSyProj.normalize()
							.toString();
				} else {
					String relativePathStrUnderInRoot = Utils.convertPathRelativeToNewParent(
							Paths.get(paths[i]), cuBuilderPath, inRootPath);
					Path absoluteIncludePathInSyProj = outRootPath.resolve(relativePathStrUnderInRoot);
					if (absoluteIncludePathInSyProj.toFile().exists()) {
						// Use a path relative to the SYCL builder path
						paths[i] = Utils.convertPathRelativeToNewParent(Paths.get(relativePathStrUnderInRoot),
								outRootPath, syBuilderPath);
					} else {
						// With no match under outRoot, the relative path is anchored at the CUDA
						// builder directory.
						paths[i] = Utils.buildAbsolutePath(paths[i], cuBuilderPath.toString());
					}
				}
			}
			String modifiedRelativePathStr = String.join("::", paths);
			option.setValue(modifiedRelativePathStr);
		}
	}

	/**
	 * A shared option object appears only once, so callers update each option once.
	 */
	private List<AbstractOption> getAllBuildOptions() {
		List<AbstractOption> options = new ArrayList<>();
		options.addAll(getProjBuildConfig().getBuildOptionMap().values());
		for (BuildConfig fileBuildConfig : getFileBuildConfigMap().values())
			options.addAll(fileBuildConfig.getBuildOptionMap().values());
		return options.stream().distinct().collect(Collectors.toList());
	}
}
