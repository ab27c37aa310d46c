/*
 * Creates and configures a CDT managed-build project for migrated code, and reads an existing
 * project's source files and build configuration names. createSyProjAsync registers
 * indexerParticipant so indexer setup is postponed. It then, in a scheduled workspace job, creates
 * the project, copies a built-in configuration of a fixed project type, maps the source project's
 * settings onto it and stores migration preferences. For makefile migrations it also writes a
 * Makefile through generateMakefile, then refreshes the project. The participant is removed in the
 * job's finally block, so every exit from the job ends the postponement.
 */
package com.intel.dpct;

import com.intel.dpct.ui.MigrationConfigModel;
import com.intel.dpct.utils.FileUtils;
import com.intel.dpct.utils.JobUtils;
import com.intel.dpct.utils.ProjCfgUtils;
import com.intel.dpct.utils.ToolViewUtils;
import com.intel.dpct.utils.ToolchainUtils;
import com.intel.dpct.utils.Utils;
import com.intel.dpct.utils.WarningScanUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.index.IndexerSetupParticipant;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/** Class to manage a sycl project. */
public class ProjectManager {

  /**
   * Id of the managed-build project type whose built-in configurations serve as templates for the
   * new project's configuration.
   */
  private static final String DPCPP_PROJECT_TYPE_ID = "com.intel.sycl.compiler.exe";

  /**
   * While registered, this participant answers true for every project, so the CDT indexer defers
   * setup for all projects, not only the new one, until the creation job removes it.
   */
  final IndexerSetupParticipant indexerParticipant =
      new IndexerSetupParticipant() {
        @Override
        public boolean postponeIndexerSetup(ICProject cProject) {
          return true;
        }
      };

  /**
   * Returns right after scheduling; the project exists only once the workspace job runs. The
   * participant is added before the job so indexing cannot start between project creation and
   * configuration.
   */
  public void createSyProjAsync(MigrationConfigModel migrationConfig) {
    CCorePlugin.getIndexManager().addIndexerSetupParticipant(indexerParticipant);

    IWorkspaceRoot wrkSpaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    String syProjName = migrationConfig.getProjectName();
    final IProject newProjectHandle = wrkSpaceRoot.getProject(syProjName);
    final IProjectDescription projDesc =
        ResourcesPlugin.getWorkspace().newProjectDescription(newProjectHandle.getName());
    String syProjPath = migrationConfig.getProjectPath();
    // A null or empty path leaves the description without a location, so the project is placed at
    // its default location inside the workspace.
    if (syProjPath != null && !syProjPath.equals("")) {
      Path projectPath = new Path(syProjPath);
      projDesc.setLocation(projectPath);
    }

    JobUtils.scheduleWorkspaceJob(
        new Runnable() {
          @Override
          public void run() {
            try {
              IProject syProj =
                  CCorePlugin.getDefault()
                      .createCDTProject(projDesc, newProjectHandle, new NullProgressMonitor());
              ICProjectDescriptionManager descMngr =
                  CoreModel.getDefault().getProjectDescriptionManager();
              ICProjectDescription projCDesc = descMngr.createProjectDescription(syProj, false);
              IProjectType projectType = ManagedBuildManager.getProjectType(DPCPP_PROJECT_TYPE_ID);
              IManagedBuildInfo buildInfo = ManagedBuildManager.createBuildInfo(syProj);
              IManagedProject managedProj =
                  ManagedBuildManager.createManagedProject(syProj, projectType);
              buildInfo.setManagedProject(managedProj);
              ProjectConfig cuProjCfg = migrationConfig.getProjConfig();
              // Without a source project configuration, the new configuration is named Default.
              String syConfigName = cuProjCfg != null ? cuProjCfg.getName() : "Default";
              IConfiguration[] syBuildInConfigs = projectType.getConfigurations();
              // With no built-in configurations, or below with no matching toolchain, the job
              // stops with the project created but no configuration added; the finally block still
              // removes the indexer participant.
              if (syBuildInConfigs == null || syBuildInConfigs.length == 0) {
                return;
              }

              // Picks the built-in configuration whose name matches case-insensitively, else the
              // first one: with built-ins Debug and Release, the name release picks Release, while
              // Custom picks Debug, and the copy is still renamed Custom below.
              IConfiguration baseConfig = null;
              for (IConfiguration config : syBuildInConfigs) {
                if (config.getName().equalsIgnoreCase(syConfigName)) {
                  baseConfig = config;
                  break;
                }
              }
              if (baseConfig == null) {
                baseConfig = syBuildInConfigs[0];
              }

              ToolChain chain = ToolchainUtils.findToolchain("intel.sycl");
              if (chain == null) {
                return;
              }
              String syToolChainBaseId = chain.getId();

              boolean toCreateMakefileProj = migrationConfig.isMigratingMakefileProj();
              // Makefile migrations derive the new configuration id from the toolchain id, others
              // from the chosen built-in configuration's id; calculateChildId builds a fresh id
              // from that base.
              String syCfgId = toCreateMakefileProj ? syToolChainBaseId : baseConfig.getId();

              IConfiguration syCfg =
                  managedProj.createConfiguration(
                      baseConfig, ManagedBuildManager.calculateChildId(syCfgId, null));
              syCfg.setName(syConfigName);

              // Makefile projects turn managed build off on both the configuration and its
              // builder, so the generated Makefile drives the build; other projects keep managed
              // build and produce an executable.
              IBuilder bld = syCfg.getEditableBuilder();
              if (bld != null) {
                syCfg.setArtifactName("${ProjName}");
                boolean managedBuildOn;
                if (toCreateMakefileProj) {
                  managedBuildOn = false;
                } else {
                  managedBuildOn = true;
                  syCfg.setBuildArtefactType("org.eclipse.cdt.build.core.buildArtefactType.exe");
                }

                syCfg.setManagedBuildOn(managedBuildOn);
                bld.setManagedBuildOn(managedBuildOn);

                bld.setKeepEnvironmentVariablesInBuildfile(false);
              }
              // The configuration becomes part of the project only once it is added to the CDT
              // description and that description is saved on the next line.
              projCDesc.createConfiguration(
                  "org.eclipse.cdt.managedbuilder.core.configurationDataProvider",
                  syCfg.getConfigurationData());

              descMngr.setProjectDescription(syProj, projCDesc);

              // Include paths are preprocessed against the builder path, the source root and the
              // new project location before the remaining source settings are mapped onto syCfg.
              if (cuProjCfg != null) {
                String inRoot = migrationConfig.getInroot();
                String outRoot = syProj.getLocation().toOSString();
                String syBuilderPath = ProjCfgUtils.getCDTBuilderPath(syProj, syConfigName);

                cuProjCfg.preProcessIncludePathForMappingOption(
                    Paths.get(syBuilderPath), Paths.get(inRoot), Paths.get(outRoot));

                ToolchainUtils.mapProjCfg(cuProjCfg, migrationConfig, syCfg, syProj);
              }

              // Records the source root and migration type in the project's preference node; flush
              // persists them, and a failure there is caught by the outer handler like any other.
              IScopeContext projectScope = new ProjectScope(syProj);
              IEclipsePreferences preferenceNode =
                  projectScope.getNode("com.intel.dpct.project");
              preferenceNode.put("CuProjectPath", migrationConfig.getInroot());
              preferenceNode.put(
                  "MigrationType", migrationConfig.getMigrationType().toString());
              preferenceNode.flush();

              // Reports the configuration name on the console; the stream is closed even if
              // printing fails.
              MessageConsole console = ToolViewUtils.findConsole(false);
              MessageConsoleStream output = console.newMessageStream();
              try {
                output.println(NLS.bind(Messages.config_setup, syConfigName));
                CCorePlugin.getIndexManager()
                    .removeIndexerSetupParticipant(ProjectManager.this.indexerParticipant);
              } finally {
                if (output != null) {
                  output.close();
                }
              }
              // The Makefile is written with java.nio, outside the workspace API, so the project
              // must be refreshed afterwards for Eclipse to see it and any other files created on
              // disk.
              if (migrationConfig.isMigratingMakefileProj()) {
                generateMakefile(syProj);
              }
              syProj.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());

            } catch (Exception e) {
              // Any failure is only printed; the caller is not told that project setup stopped.
              e.printStackTrace();
            } finally {
              // Also when the setup stops early, the indexer must not stay postponed.
              CCorePlugin.getIndexManager().removeIndexerSetupParticipant(ProjectManager.this.indexerParticipant);
            }
          }
        });
  }

  /**
   * Fills a template shipped inside the plugin with the include path, the project's source file
   * list and the target name, and writes the result to Makefile in the project root, replacing any
   * existing file. IOExceptions are printed and not rethrown.
   */
  private void generateMakefile(IProject syProject) {
    StringBuilder strBuilder = new StringBuilder();
    // A platform:/plugin URL resolves a path inside the installed plugin bundle.
    strBuilder.append("platform:/plugin/");
    strBuilder.append("com.intel.dpct");
    strBuilder.append("/makefile/Makefile.template");
    URL makeFileUrl;
    InputStream inputStream;
    BufferedReader bufferedReader = null;
    try {
      makeFileUrl = new URL(strBuilder.toString());
      inputStream = makeFileUrl.openConnection().getInputStream();
      bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

      // The same builder is cleared and reused, first for the template text and then for the file
      // list.
      strBuilder.setLength(0);
      String line = "";
      // Lines are rejoined with the platform line separator, so the template's own line endings
      // are not kept.
      while ((line = bufferedReader.readLine()) != null) {
        strBuilder.append(line).append(System.lineSeparator());
      }
      String rawContent = strBuilder.toString();

      List<String> files = new ArrayList<String>();
      WarningScanUtils.collectSourceFiles(syProject.getLocation().toFile(), files, true);

      strBuilder.setLength(0);
      // Keeps only files FileUtils accepts as sources and makes them relative to the project: in
      // project /ws/p, /ws/p/src/a.cpp becomes src/a.cpp followed by a space. Paths containing
      // whitespace are quoted.
      for (int i = 0; i != files.size(); i++) {
        String file = files.get(i);
        if (FileUtils.isSourceFile(file)) {
          String relativeFilePath =
              file.replace(syProject.getLocation().toOSString() + File.separator, "");
          if (Utils.containsWhiteSpace(relativeFilePath)) {
            relativeFilePath = Utils.quoteString(relativeFilePath);
          }
          strBuilder.append(relativeFilePath).append(" ");
        }
      }

      String dpctIncludePath = CompatibilityTool.getCTIncludePath();
      // Without a configured include path, the Makefile refers to an include folder under the
      // DPCT_BUNDLE_ROOT variable.
      if (Utils.isNullOrEmpty(dpctIncludePath)) {
        dpctIncludePath = "${DPCT_BUNDLE_ROOT}/include";
      } else if (Utils.containsWhiteSpace(dpctIncludePath)) {
        dpctIncludePath = Utils.quoteString(dpctIncludePath);
      }

      String srcFilesStr = strBuilder.toString();
      String targetName = syProject.getName();
      if (Utils.containsWhiteSpace(targetName)) {
        targetName = Utils.quoteString(targetName);
      }
      // The arguments fill the template's format specifiers in order: include path, source list,
      // target name; any literal percent sign in the template must therefore be written as %%.
      String completeContent = String.format(rawContent, dpctIncludePath, srcFilesStr, targetName);

      File targetMakeFile = syProject.getFile("Makefile").getLocation().toFile();
      // getBytes uses the platform default charset.
      Files.write(targetMakeFile.toPath(), completeContent.getBytes());
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      Utils.closeBufferedIOStream(bufferedReader);
    }
  }

  /**
   * When cuFiles is null, every source file under the project is collected; otherwise exactly the
   * given files are used, as OS-specific absolute paths. Configurations stay null when the project
   * has no CDT description. A CoreException while walking the tree is printed, and the files found
   * so far are still returned.
   */
  public ProjectResources getProjectResources(IProject project, List<IFile> cuFiles) {
    ICProjectDescription projCDesc = CoreModel.getDefault().getProjectDescription(project, true);
    ICConfigurationDescription[] configs = null;
    if (projCDesc != null) {
      configs = projCDesc.getConfigurations();
    }
    List<String> fileNames = new ArrayList<String>();
    if (cuFiles == null) {
      try {
        this.collectSourceFiles(project, fileNames);
      } catch (CoreException e) {
        e.printStackTrace();
      }

    } else {
      fileNames.addAll(
          cuFiles.stream().map(file -> file.getLocation().toOSString()).collect(Collectors.toList()));
    }
    return new ProjectResources(project, fileNames, configs);
  }

  /**
   * Returns configuration names in description order, or an empty list when the project has no CDT
   * description.
   */
  public List<String> getProjectBuildNames(IProject project) {
    List<String> buildFolders = new ArrayList<String>();

    ICProjectDescription projCDesc = CoreModel.getDefault().getProjectDescription(project, true);
    if (projCDesc != null) {
      ICConfigurationDescription[] configs = projCDesc.getConfigurations();
      if (configs != null) {
        for (ICConfigurationDescription config : configs) {
          buildFolders.add(config.getName());
        }
      }
    }
    return buildFolders;
  }

  /**
   * Walks folders recursively, depth-first, appending the absolute locations of files whose names
   * FileUtils treats as source; members throws a CoreException for a closed or missing container.
   */
  private void collectSourceFiles(IContainer container, List<String> files) throws CoreException {
    for (IResource member : container.members()) {
      if (member instanceof IContainer) {
        collectSourceFiles((IContainer) member, files);
      } else if (member instanceof IFile) {
        if (FileUtils.isSourceFile(member.getName())) {
          files.add(member.getLocation().toString());
        }
      }
    }
  }
}
