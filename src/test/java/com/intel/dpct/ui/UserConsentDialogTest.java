/*
 * Tests the consent dialog against a temporary home folder. user.home is pointed at an empty
 * temporary directory, so shouldShowUp reports that consent is needed. The dialog is then opened
 * without blocking and driven through its widgets. Pressing OK must leave "1" in intel/isip under
 * that home and stop the dialog from showing again. The finally block closes the dialog, restores
 * user.home and deletes the temporary tree even when an assertion fails.
 */
package com.intel.dpct.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dpct.Messages;
import com.intel.dpct.TestProjects;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The user consent dialog and its record in ~/intel/isip.
 */
public class UserConsentDialogTest {

    @Test
    public void consentIsRecorded() throws Exception {
        String home = System.getProperty("user.home");
        Path temp = Files.createTempDirectory("home");
        // Created before the try so that the finally block can close it, whatever fails.
        UserConsentDialog dialog = new UserConsentDialog(null);
        try {
            System.setProperty("user.home", temp.toString());
            assertTrue(UserConsentDialog.shouldShowUp());

            // Without blocking, open returns at once and the test clicks the widgets itself.
            dialog.setBlockOnOpen(false);
            dialog.open();
            List<Button> buttons = TestProjects.controls(dialog.getShell(), Button.class);
            Button ok = button(buttons, IDialogConstants.OK_LABEL);
            Button consent = button(buttons, Messages.user_consent_GA);
            assertFalse(ok.isEnabled());

            consent.setSelection(true);
            consent.notifyListeners(SWT.Selection, new Event());
            assertTrue(ok.isEnabled());
            ok.notifyListeners(SWT.Selection, new Event());

            assertEquals(Window.OK, dialog.getReturnCode());
            // A null shell shows that pressing OK closed the dialog.
            assertNull(dialog.getShell());
            assertEquals("1", Files.readString(temp.resolve("intel/isip")));
            assertFalse(UserConsentDialog.shouldShowUp());
        } finally {
            dialog.close();
            System.setProperty("user.home", home);
            try (Stream<Path> files = Files.walk(temp)) {
                // Reverse order visits files before their folders, because File.delete cannot
                // remove a folder that is not empty.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    private static Button button(List<Button> buttons, String text) {
        return buttons.stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }
}
