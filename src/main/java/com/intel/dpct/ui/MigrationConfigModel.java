/*
 * Holds the choices for one migration run and turns them into command lines. The choices are
 * project name and output location, extra options, the project configuration, the migration type,
 * the selected files, the input root and a set of migration commands. getMigrationCmds gives files
 * that have their own commands to those commands first. Project-wide commands then get the
 * remaining files, or an empty list for makefile migration.
 */
package com.intel.dpct.ui;

import com.intel.dpct.MigrationCmd;
import com.intel.dpct.MigrationCmdSet;
import com.intel.dpct.MigrationType;
import com.intel.dpct.ProjectConfig;
import com.intel.dpct.utils.Utils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MigrationConfigModel {
    private String projectName = "";
    private String projectLocation = "";
    private String additionalOpts = "";
    private ProjectConfig projConfig = null;
    private MigrationType migrationType = MigrationType.CDTProjectMigration;
    /**
     * The setter stores the given list itself, so later changes by the caller show through here.
     */
    private List<String> selectedCuFiles = new ArrayList<>();
    private String inroot = "";

    private MigrationCmdSet migrationCmdSet = new MigrationCmdSet();

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * This location is passed to every command as the output root.
     */
    public String getProjectPath() {
        return projectLocation;
    }

    public void setProjectLocation(String projectLocation) {
        this.projectLocation = projectLocation;
    }

    public String getAdditionalOpts() {
        return additionalOpts;
    }

    public void setAdditionalOpts(String additionalOpts) {
        this.additionalOpts = additionalOpts;
    }

    public ProjectConfig getProjConfig() {
        return projConfig;
    }

    public void setProjConfig(ProjectConfig selectedConfig) {
        this.projConfig = selectedConfig;
    }

    public MigrationType getMigrationType() {
        return migrationType;
    }

    public void setMigrationType(MigrationType migrationType) {
        this.migrationType = migrationType;
    }

    public String getProjectConfigName() {
        // "Default" stands in for the name when no configuration is chosen.
        return projConfig != null ? projConfig.getName() : "Default";
    }

    public boolean isMigratingMakefileProj() {
        if (migrationType == MigrationType.MakefileProjectMigration) {
            return true;
        }
        return false;
    }

    public List<String> getSelectedCuFiles() {
        return selectedCuFiles;
    }

    public void setSelectedCuFiles(List<String> selectedCuFiles) {
        this.selectedCuFiles = selectedCuFiles;
    }

    public String getInroot() {
        return inroot;
    }

    public void setInroot(String inroot) {
        this.inroot = inroot;
    }

    public MigrationCmdSet getMigrationCmdSet() {
        return migrationCmdSet;
    }

    public void setMigrationCmdSet(MigrationCmdSet migrationCmdSet) {
        this.migrationCmdSet = migrationCmdSet;
    }

    /**
     * Passing null makes the selected files the input.
     */
    public List<List<String>> getMigrationCmds(boolean toPreview) {
        return getMigrationCmds(null, toPreview);
    }

    public List<List<String>> getMigrationCmds(List<String> filteredFiles, boolean toPreview) {
        List<String> files = new ArrayList<>();
        List<List<String>> migrationCmds = new ArrayList<>();
        String inRoot = getInroot();
        String outRoot = getProjectPath();
        String additionalOpts = getAdditionalOpts();
        if (migrationType != MigrationType.MakefileProjectMigration) {
            // An empty filtered list is treated like null and falls back to the selected files.
            if (filteredFiles != null && filteredFiles.size() > 0) {
                files.addAll(filteredFiles);
            } else {
                files.addAll(getSelectedCuFiles());
            }
            // Each file for which Utils.ancestorOf(input root, file) is false is dropped before
            // any command is built.
            files.removeIf(file -> !Utils.ancestorOf(Paths.get(getInroot()), Paths.get(file)));
            List<String> filesWithIndividualConfig = new ArrayList<>();
            for (MigrationCmd migrationCmd : migrationCmdSet.getMigrationCmds()) {
                // A per-file command is used only if all of its files are still in the list. For
                // example, a command for [a.cu, b.cu] is skipped when the files are [a.cu, c.cu].
                if (!migrationCmd.isForProj() && files.containsAll(migrationCmd.getFiles())) {
                    filesWithIndividualConfig.addAll(migrationCmd.getFiles());
                    List<String> cmdList = migrationCmd.getRealCmdList(migrationCmd.getFiles(),
                            inRoot,
                            outRoot,
                            additionalOpts,
                            toPreview);
                    migrationCmds.add(cmdList);
                }
            }
            // Files already covered by a per-file command are removed, so the project-wide
            // commands below do not handle them again.
            files.removeAll(filesWithIndividualConfig);
            // When per-file commands cover every file, no project-wide command is added.
            if (files.size() == 0) {
                return migrationCmds;
            }
        }
        // For makefile migration, files is still empty here, so each project-wide command receives
        // an empty list.
        for (MigrationCmd migrationCmd : migrationCmdSet.getMigrationCmds()) {
            if (migrationCmd.isForProj()) {
                List<String> cmdList = migrationCmd.getRealCmdList(files, inRoot, outRoot, additionalOpts, toPreview);
                migrationCmds.add(cmdList);
            }
        }
        return migrationCmds;
    }

    /**
     * Returns whatever the command set gives, with no change.
     */
    public List<String> getInterceptBuildCmd() {
        return migrationCmdSet.getInterceptBuildCmd();
    }
}
