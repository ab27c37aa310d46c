/*
 * Drives the migration wizard and CompatibilityTool against CUDA projects that TestProjects
 * creates, then checks the SYCL project each run produces: migrated sources, the build settings in
 * .cproject, project preferences, the migration log and, for a Makefile project, the generated
 * Makefile. Wizard runs open a non-blocking dialog, press Finish, close the dialog and then poll,
 * because the project is only made later. The direct runs of migrate count shown dialogs through
 * the shared TestProjects.closedDialogs counter, taking a snapshot before each run and subtracting
 * it afterwards.
 */
package com.intel.dpct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dpct.ui.MigrationConfigModel;
import com.intel.dpct.ui.MigrationWizard;
import com.intel.dpct.utils.ProjCfgUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * The three migrations through the wizard as the program runs them (Finish schedules CompToolJob), and the rules by
 * which CompatibilityTool.migrate decides whether to create the SYCL project.
 */
public class MigrationTest {
    /** The include folder of the tool copy that the tests select (the stand-in tool). */
    private static final String TOOL_INCLUDE = Path.of(System.getenv("DPCT_BUNDLE_ROOT"), "include").toString();

    /** Opens the migration wizard for the project without blocking. */
    private static WizardDialog open(MigrationWizard wizard) {
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                wizard);
        // Without this, open() would block until the dialog closes, so the test could neither
        // drive the page's controls nor call wizard methods on this thread.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** Runs the wizard's Finish for the project and waits until the SYCL project is made. */
    private static IProject migrate(IProject cuProject, MigrationType type, List<IFile> files) {
        MigrationWizard wizard = new MigrationWizard(cuProject, type, files);
        WizardDialog dialog = open(wizard);
        try {
            // Checking canFinish first makes an incomplete page fail here instead of letting
            // performFinish schedule a job anyway.
            assertTrue(wizard.canFinish());
            assertTrue(wizard.performFinish());
        } finally {
            // The dialog is closed even when an assertion fails, so a leftover shell does not
            // disturb later tests.
            dialog.close();
        }
        // The target name is the CUDA project's name plus "_dpcpp", the name the page proposes by
        // default.
        IProject syProject = project(cuProject.getName() + "_dpcpp");
        // performFinish only schedules the work, so the project appears later; waitFor polls for
        // up to 60000 ms and the message reports a timeout.
        assertTrue(TestProjects.waitFor(syProject::exists, 60000), "no SYCL project");
        return syProject;
    }

    private static IProject project(String name) {
        // Returns a handle even for a project that does not exist, which is why callers test
        // exists().
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    @Test
    public void migratesCdtProject() throws Exception {
        IProject cuProject = TestProjects.createCudaProject("cudaProj");
        IProject syProject = migrate(cuProject, MigrationType.CDTProjectMigration, null);
        // Each migrated .cu source becomes a .dp.cpp file and the header becomes a .dp.hpp file,
        // keeping the src folder.
        for (String file : new String[] { "src/a.dp.cpp", "src/b.dp.cpp", "src/util.dp.hpp" }) {
            assertTrue(syProject.getFile(file).exists(), file);
        }
        // the active configuration (Debug) mapped onto the project, its per-file option onto src/b.dp.cpp
        String cproject = TestProjects.readFile(syProject.getFile(".cproject"));
        // Project-level settings come before the first <fileInfo element, so splitting the text
        // there separates configuration-wide values from per-file ones; fileInfo > 0 also proves
        // that a per-file entry exists.
        int fileInfo = cproject.indexOf("<fileInfo");
        assertTrue(fileInfo > 0, cproject);
        String projectLevel = cproject.substring(0, fileInfo);
        String fileLevel = cproject.substring(fileInfo);
        String cuLocation = cuProject.getLocation().toString();
        // Expected mappings include the optimization and warning options, both defines (one with a
        // space), include paths made absolute against the CUDA project, the tool's include folder,
        // the C++14 standard and managed build.
        for (String value : new String[] { "\"com.intel.sycl.compiler.general.optimization.speed\"",
                "\"com.intel.sycl.compiler.general.warn0\"", "\"USE_GPU=1\"", "\"NAME=a b\"",
                "\"" + cuLocation + "/inc\"", "\"" + cuLocation + "/common dir\"", "\"" + TOOL_INCLUDE + "\"",
                "\"language.std.cpp14\"", "managedBuildOn=\"true\"" }) {
            assertTrue(projectLevel.contains(value), value + " in " + projectLevel);
        }
        // B_ONLY belongs to src/b.dp.cpp alone, so it must not leak into the configuration-wide
        // part.
        assertFalse(projectLevel.contains("B_ONLY"), projectLevel);
        assertTrue(fileLevel.contains("resourcePath=\"src/b.dp.cpp\"") && fileLevel.contains("\"B_ONLY\""),
                fileLevel);

        assertTrue(syProject.getFile(".settings/com.intel.dpct.project.prefs").exists());
        IEclipsePreferences prefs = new ProjectScope(syProject).getNode("com.intel.dpct.project");
        // The preferences record where the source project lies and which migration made this
        // project.
        assertEquals(cuProject.getLocation().toOSString(), prefs.get("CuProjectPath", null));
        assertEquals("CDTProjectMigration", prefs.get("MigrationType", null));

        String log = TestProjects.readFile(syProject.getFile(".migrationlog"));
        // Log lines carry the absolute source path, line:column, the warning id and its ordinal.
        assertTrue(log.contains(cuLocation + "/src/b.cu:3:5: warning: DPCT1065:1: "), log);
        assertTrue(log.contains(cuLocation + "/src/a.cu:12:11: warning: DPCT1003:5: "), log);
    }

    /** An empty or invalid target name fails the page; an existing project completes it once overwrite is ticked. */
    @Test
    public void pageChecksTargetName() throws Exception {
        IProject cuProject = TestProjects.createCudaProject("pageProj");
        TestProjects.createProject("pageOld");
        MigrationWizard wizard = new MigrationWizard(cuProject, MigrationType.CDTProjectMigration, null);
        WizardDialog dialog = open(wizard);
        try {
            // The name field is found by its proposed text, and the overwrite box by its label.
            Text name = TestProjects.controls(dialog.getShell(), Text.class).stream()
                    .filter(text -> "pageProj_dpcpp".equals(text.getText())).findFirst().orElseThrow();
            Button overwrite = TestProjects.controls(dialog.getShell(), Button.class).stream()
                    .filter(button -> Messages.confirm_migration_overwrite.equals(button.getText())).findFirst()
                    .orElseThrow();
            // Both an empty name and one containing a path separator must keep Finish disabled.
            for (String invalid : new String[] { "", "a/b" }) {
                name.setText(invalid);
                assertFalse(wizard.canFinish(), invalid);
            }
            name.setText("pageNew");
            assertTrue(wizard.canFinish());
            // The overwrite box is enabled only while the name matches an existing project.
            assertFalse(overwrite.isEnabled());

            name.setText("pageOld");
            assertFalse(wizard.canFinish());
            assertTrue(overwrite.isEnabled());
            overwrite.setSelection(true);
            // setSelection does not fire listeners, so the Selection event is sent by hand to make
            // the page re-check its state.
            overwrite.notifyListeners(SWT.Selection, new Event());
            assertTrue(wizard.canFinish());
        } finally {
            dialog.close();
        }
    }

    /** With no project path the SYCL project takes the default location, and include paths map into it. */
    @Test
    public void mapsIncludePathsIntoDefaultLocation() throws Exception {
        IProject cuProject = TestProjects.createCudaProject("defaultProj");
        // The folder is created under the default location before the project exists, and the
        // assertion below expects the include to stay the relative "../common dir".
        Files.createDirectories(ResourcesPlugin.getWorkspace().getRoot().getLocation()
                .append("defaultProj_dpcpp/common dir").toFile().toPath());
        MigrationConfigModel config = new MigrationConfigModel();
        config.setProjectName("defaultProj_dpcpp");
        // No project location is set, so the project goes to its default location in the workspace
        // root.
        config.setInroot(cuProject.getLocation().toOSString());
        config.setProjConfig(ProjCfgUtils.getConfigMapFromProjFile(cuProject).get("Debug"));
        // Creation is asynchronous, hence the poll on exists() below.
        new ProjectManager().createSyProjAsync(config);
        IProject syProject = project("defaultProj_dpcpp");
        assertTrue(TestProjects.waitFor(syProject::exists, 30000));
        String cproject = TestProjects.readFile(syProject.getFile(".cproject"));
        assertTrue(cproject.contains("\"../common dir\""), cproject);
    }

    @Test
    public void migratesSelectedFiles() throws Exception {
        IProject cuProject = TestProjects.createCudaProject("cudaFiles");
        // Only src/b.cu is selected, so only its output may appear.
        IProject syProject = migrate(cuProject, MigrationType.FilesMigration, List.of(cuProject.getFile("src/b.cu")));
        assertTrue(syProject.getFile("src/b.dp.cpp").exists());
        assertFalse(syProject.getFile("src/a.dp.cpp").exists());
    }

    @Test
    public void migratesMakefileProject() throws Exception {
        IProject cuProject = TestProjects.createMakefileProject("makeProj");
        IProject syProject = migrate(cuProject, MigrationType.MakefileProjectMigration, null);
        // intercept-build writes the compilation database into the CUDA project, listing main.cu
        // by absolute path.
        String database = Files.readString(cuProject.getLocation().append("compile_commands.json").toFile().toPath());
        assertTrue(database.contains("\"file\": \"" + cuProject.getLocation().append("main.cu") + "\""), database);
        assertTrue(syProject.getFile("main.dp.cpp").exists());
        String makefile = TestProjects.readFile(syProject.getFile("Makefile"));
        // The Makefile's SOURCES line ends with a space after the last file, and the flags add the
        // tool's include folder.
        assertTrue(makefile.contains("CXXFLAGS = -fsycl -I" + TOOL_INCLUDE + "\n"), makefile);
        assertTrue(makefile.contains("SOURCES = main.dp.cpp \n"), makefile);
        assertTrue(makefile.contains("TARGET = makeProj_dpcpp\n"), makefile);
        // A Makefile migration produces a project whose build is not managed.
        assertTrue(TestProjects.readFile(syProject.getFile(".cproject")).contains("managedBuildOn=\"false\""));
    }

    /**
     * Runs CompatibilityTool.migrate as CompToolJob does, into a project of the given name, with the given files of
     * the project; answers how many message dialogs it showed.
     */
    private static int migrateDirectly(IProject cuProject, MigrationType type, String name, String... files)
            throws Exception {
        CompatibilityTool tool = new CompatibilityTool();
        MigrationConfigModel config = new MigrationConfigModel();
        config.setProjectName(name);
        // Unlike the wizard runs, the location is given explicitly: workspace root plus the name.
        config.setProjectLocation(ResourcesPlugin.getWorkspace().getRoot().getLocation().append(name).toOSString());
        config.setInroot(cuProject.getLocation().toOSString());
        config.setMigrationType(type);
        List<String> paths = new ArrayList<>();
        for (String file : files) {
            paths.add(cuProject.getLocation().append(file).toOSString());
        }
        config.setSelectedCuFiles(paths);
        // preview false builds the unquoted arguments that are really run; no build configuration
        // is passed.
        config.setMigrationCmdSet(tool.buildMigrationCmdSet(cuProject, null, type, false));
        // Snapshot of the shared counter; the difference after the run is the number of dialogs
        // this migration showed.
        int dialogs = TestProjects.closedDialogs;
        tool.migrate(cuProject, config, SubMonitor.convert(new NullProgressMonitor(), 100));
        // Waits until either the project exists or a new dialog has closed; the result of waitFor
        // is ignored, so a timeout simply returns the count seen so far.
        TestProjects.waitFor(() -> project(name).exists() || TestProjects.closedDialogs > dialogs, 30000);
        return TestProjects.closedDialogs - dialogs;
    }

    @Test
    public void createsProjectOnlyAfterNecessaryMigrationWithoutFailure() throws Exception {
        IProject cuProject = TestProjects.createProject("ruleProj", "src/a.cu", TestProjects.KERNEL_CU);
        // no Makefile: intercept-build writes no compilation database, dpct stops with a usage error (exit 255)
        assertEquals(1, migrateDirectly(cuProject, MigrationType.MakefileProjectMigration, "ruleFail"));
        // A failed migration creates no project, but the log is still written to the target folder
        // on disk, as the next read shows.
        assertFalse(project("ruleFail").exists());
        String log = Files.readString(ResourcesPlugin.getWorkspace().getRoot().getLocation()
                .append("ruleFail/.migrationlog").toFile().toPath());
        assertTrue(log.contains("dpct: error: "), log);
        // nothing to migrate (exit 1 for all commands)
        assertEquals(1,
                migrateDirectly(cuProject, MigrationType.CDTProjectMigration, "ruleNothing", "src/missing.cu"));
        assertFalse(project("ruleNothing").exists());
        // A successful migration shows no dialog and creates the project with the migrated file.
        assertEquals(0, migrateDirectly(cuProject, MigrationType.CDTProjectMigration, "ruleDone", "src/a.cu"));
        assertTrue(project("ruleDone").getFile("src/a.dp.cpp").exists());
        // an error inside the migration (here: a configuration without commands) is reported as a failure too
        TestProjects.waitFor(() -> true, 30000);
        int dialogs = TestProjects.closedDialogs;
        MigrationConfigModel broken = new MigrationConfigModel();
        broken.setProjectLocation(
                ResourcesPlugin.getWorkspace().getRoot().getLocation().append("ruleError").toOSString());
        // A configuration with no command set and no name makes migrate fail internally, and that
        // failure must still end in a dialog.
        broken.setMigrationCmdSet(null);
        new CompatibilityTool().migrate(cuProject, broken, SubMonitor.convert(new NullProgressMonitor(), 100));
        assertTrue(TestProjects.waitFor(() -> TestProjects.closedDialogs > dialogs, 30000));
    }
}
