/*
 * Checks that the three migration commands turn on or off according to what is selected in the
 * Project Explorer. The helper opens the view and pushes a selection into it until the view
 * reports that same selection back. It then asks the command service whether the command is
 * enabled. The test builds a CDT CUDA project, a Makefile project and a plain C/C++ project
 * through TestProjects, and tries each command with single, mixed and foreign selections.
 */
package com.intel.dpct;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dpct.propertytester.FileInCuProjectTester;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.Test;

/**
 * The start of the jobs: the migration commands that a selection in the Project Explorer enables, through the
 * handlers' enabledWhen expressions and the plug-in's property testers.
 */
public class PluginTest {

    /** Selects the elements in the Project Explorer; answers whether the command is enabled then. */
    private static boolean enabled(String commandId, Object... selected) throws Exception {
        // showView opens the Project Explorer if needed and activates it, so the selection set
        // below is the one the workbench evaluates for the commands.
        IViewPart explorer = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(IPageLayout.ID_PROJECT_EXPLORER);
        StructuredSelection selection = new StructuredSelection(selected);
        // selectReveal is retried on each poll until the view's selection provider returns an
        // equal selection, since newly created projects may not yet be in the viewer's tree;
        // waitFor also requires all jobs to be idle before it returns true.
        assertTrue(TestProjects.waitFor(() -> {
            if (selection.equals(explorer.getSite().getSelectionProvider().getSelection())) {
                return true;
            }
            ((ISetSelectionTarget) explorer).selectReveal(selection);
            return false;
        }, 10000), "not selected");
        // Queried only after the selection has settled, so the answer reflects the enabledWhen
        // expression evaluated for this selection.
        return PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(commandId).isEnabled();
    }

    @Test
    public void migrationCommandsFollowTheSelection() throws Exception {
        IProject cuda = TestProjects.createCudaProject("startCuda");
        IProject make = TestProjects.createMakefileProject("startMake");
        IProject plain = TestProjects.createProject("startPlain", "x.cu", "// not built by CDT\n");

        // A project with the CUDA .cproject enables project migration, and the plain project with
        // only C/C++ natures does not. A selection spanning two projects disables it even though
        // one of them alone would enable it.
        assertTrue(enabled("com.intel.dpct.commands.migrateProject", cuda));
        assertFalse(enabled("com.intel.dpct.commands.migrateProject", plain));
        assertFalse(enabled("com.intel.dpct.commands.migrateProject", cuda, make));

        assertTrue(enabled("com.intel.dpct.commands.migrateMakefileProject", make));
        assertFalse(enabled("com.intel.dpct.commands.migrateMakefileProject", cuda));

        // File migration needs every selected file to lie in the same project that passes the
        // CUDA-project test; one file from the Makefile project or from the plain project disables
        // it.
        assertTrue(enabled("com.intel.dpct.commands.migrateFiles", cuda.getFile("src/a.cu"), cuda.getFile("src/b.cu")));
        assertFalse(enabled("com.intel.dpct.commands.migrateFiles", cuda.getFile("src/a.cu"), make.getFile("main.cu")));
        assertFalse(enabled("com.intel.dpct.commands.migrateFiles", plain.getFile("x.cu")));
        // the tester's shortcut without a property name tests its own property
        assertTrue(new FileInCuProjectTester().test(new StructuredSelection(cuda.getFile("src/a.cu")), true));
    }
}
