/*
 * Drives the warning markers' quick fixes end to end in the workbench. The test creates a migrated
 * project, opens the plug-in's view and waits until a marker exists for each warning, then asks
 * the IDE's marker help registry for the resolutions. Running a resolution brings up the quick fix
 * wizard, so a Presser is scheduled beforehand on the UI timer to press Cancel or Finish in it.
 * stop then cancels the Presser and reports whether it pressed. Cancel must leave the file and
 * marker as they were, while Finish must remove only the barrier's warning and marker.
 */
package com.intel.dpct.markers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dpct.Messages;
import com.intel.dpct.TestProjects;
import com.intel.dpct.views.CompatibilityToolView;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

/**
 * Quick fixes of a warning marker: the resolutions offer the fixer hints; running one opens the quick fix wizard
 * through the fix-warning command, which fixes the file on Finish and leaves all as it was on Cancel.
 */
public class MarkerQuickFixTest {
    private static final String KERNEL = """
            void scale(int *count, const sycl::nd_item<3> &item_ct1) {
                /* DPCT1065:1: Consider a local barrier. */
                item_ct1.barrier();
                /* DPCT1081:2: The atomic is assumed to work on global memory. */
                dpct::template atomic_fetch_add<sycl::access::address_space::global_space>(count, 1);
            }
            """;

    /**
     * Returns the first warning marker on the file itself whose raw message id attribute contains
     * the id, or null; a marker without the attribute reads as the empty string and never matches.
     */
    private static IMarker marker(IFile file, String id) throws Exception {
        for (IMarker marker : file.findMarkers("com.intel.dpct.warningMarker", false, IResource.DEPTH_ZERO)) {
            if (marker.getAttribute(MarkerResolutionGenerator.DPCT_MARKER_RAW_MESSAGE_ID, "").contains(id)) {
                return marker;
            }
        }
        return null;
    }

    /** Presses the quick fix wizard's button of the label once it is enabled; closes the wizard after 10 s. */
    private static final class Presser implements Runnable {
        private final String label;
        private boolean pressed;
        private int tries;

        /**
         * Scheduling happens at construction, before the resolution runs, since the wizard is
         * handled while that run call is still in progress and only a timer already queued can
         * reach it.
         */
        Presser(String label) {
            this.label = label;
            Display.getCurrent().timerExec(100, this);
        }

        @Override
        public void run() {
            // Searches all shells for the wizard's title; while the labelled button is not yet
            // enabled it polls every 100 ms. After 100 polls with the wizard open, about 10 s, it
            // closes the wizard instead, so the test cannot hang.
            for (Shell shell : Display.getCurrent().getShells()) {
                if (Messages.title_auto_fix.equals(shell.getText())) {
                    Button button = button(shell, label);
                    if (button != null || ++tries == 100) {
                        pressed = button != null;
                        if (pressed) {
                            // Sending SWT.Selection to the button's listeners acts like a click
                            // without real input events.
                            button.notifyListeners(SWT.Selection, null);
                        } else {
                            shell.close();
                        }
                        // Returning without rescheduling makes the Presser act at most once.
                        return;
                    }
                }
            }
            Display.getCurrent().timerExec(100, this);
        }

        /** Stops waiting for the wizard; answers whether the button was pressed. */
        boolean stop() {
            // Cancels a still-pending timer when the wizard never appeared; pressed is then false.
            Display.getCurrent().timerExec(-1, this);
            return pressed;
        }

        /** The enabled button of the label in the control tree, or null. */
        private static Button button(Control control, String label) {
            // A disabled button with the label is skipped, so polling goes on until it becomes
            // enabled.
            return TestProjects.controls(control, Button.class).stream()
                    .filter(button -> label.equals(button.getText()) && button.isEnabled()).findFirst().orElse(null);
        }
    }

    @Test
    public void fixesFromMarkerThroughTheFixCommand() throws Exception {
        IProject project = TestProjects.createMigratedProject("fixProj_dpcpp", "/cuda/fixProj", "k.dp.cpp", KERNEL);
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(CompatibilityToolView.COMPATIBILITY_TOOL_VIEW_ID);
        IFile file = project.getFile("k.dp.cpp");
        assertTrue(TestProjects.waitFor(() -> {
            try {
                // findMarkers can throw CoreException, so a failed lookup counts as not ready yet.
                return marker(file, "DPCT1065") != null && marker(file, "DPCT1081") != null;
            } catch (Exception e) {
                return false;
            }
        }, 30000), "no markers");

        IMarker atomic = marker(file, "DPCT1081");
        IMarkerResolution[] resolutions = IDE.getMarkerHelpRegistry().getResolutions(atomic);
        // Two resolutions, one for each fixer hint of DPCT1081, in the factory's order.
        assertEquals(List.of("Replace address_space::global_space with address_space::local_space",
                "Replace address_space::global_space with address_space::private_space"),
                Arrays.stream(resolutions).map(IMarkerResolution::getLabel).toList());
        Presser cancel = new Presser(IDialogConstants.CANCEL_LABEL);
        resolutions[0].run(atomic);
        assertTrue(cancel.stop(), "no wizard");
        assertTrue(atomic.exists());
        // After Cancel the marker is still present and the file is unchanged, character for
        // character.
        assertEquals(KERNEL, TestProjects.readFile(file));

        IMarker barrier = marker(file, "DPCT1065");
        resolutions = IDE.getMarkerHelpRegistry().getResolutions(barrier);
        assertEquals(List.of("Replace barrier() with barrier(sycl::access::fence_space::local_space)"),
                Arrays.stream(resolutions).map(IMarkerResolution::getLabel).toList());
        Presser finish = new Presser(IDialogConstants.FINISH_LABEL);
        resolutions[0].run(barrier);
        assertTrue(finish.stop(), "no wizard");
        // The barrier marker is already gone when the run returns, while the file rewrite may
        // still be in progress, hence the wait on the text.
        assertFalse(barrier.exists());
        assertTrue(TestProjects.waitFor(() -> {
            try {
                return !TestProjects.readFile(file).contains("DPCT1065");
            } catch (Exception e) {
                return false;
            }
        }, 30000));
        String fixed = TestProjects.readFile(file);
        assertTrue(fixed.contains("item_ct1.barrier(sycl::access::fence_space::local_space);"), fixed);
        // Fixing one warning leaves the other warning's comment and marker untouched.
        assertTrue(fixed.contains("/* DPCT1081:2: "), fixed);
        assertTrue(marker(file, "DPCT1081") != null && marker(file, "DPCT1065") == null);
    }
}
