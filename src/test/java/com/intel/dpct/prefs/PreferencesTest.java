/*
 * Checks the DPCT preference pages and tool lookup against the installed copies that the test
 * environment provides under the DPCT_BUNDLE_ROOT and ONEAPI_ROOT folders. Before each test, the
 * DPCT instance-scope preference node is copied into a map, and a Shell is made as the parent for
 * the pages. After each test, the shell is disposed and the node is cleared, refilled from the map
 * and flushed, so a selection or path stored by one test does not reach the next. The first test
 * covers listing and choosing copies on SelectDPCTPage. The second covers path checks on
 * DPCTPreferencePage and the order in which CompatibilityTool.getCTRootPath picks a root.
 */
package com.intel.dpct.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dpct.CompatibilityTool;
import com.intel.dpct.Messages;
import com.intel.dpct.TestProjects;
import com.intel.dpct.product.DPCTProvider;
import com.intel.dpct.product.DPCompatibilityTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Finding the installed copies of the tool (the test layout of the pom), the two preference pages,
 * and the tool root that the migration uses.
 */
public class PreferencesTest {
    /**
     * Values of the DPCT preference node as they stood before the test, by key. JUnit makes a new
     * instance for each test, so the map starts empty each time.
     */
    private final Map<String, String> saved = new HashMap<>();
    private Shell shell;

    @BeforeEach
    public void savePreferences() throws Exception {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(DPCTPreferences.DPCT_PREFERENCE_ID);
        for (String key : prefs.keys()) {
            saved.put(key, prefs.get(key, null));
        }
        shell = new Shell();
    }

    @AfterEach
    public void restorePreferences() throws Exception {
        shell.dispose();
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(DPCTPreferences.DPCT_PREFERENCE_ID);
        // Clearing before putting values back removes keys the test added that did not exist
        // before, which a plain put of the saved values would leave behind.
        prefs.clear();
        saved.forEach(prefs::put);
        // Flush writes the restored node to its backing store, not only to memory.
        prefs.flush();
    }

    @Test
    public void findsAndSelectsInstalledCopies() throws Exception {
        // The provider returns the newest copy first, and the indexes 0 to 2 used below depend on
        // that order.
        List<DPCompatibilityTool> tools = new ArrayList<>(DPCTProvider.INSTANCE.getInstalledProducts());
        List<String> versions = tools.stream().map(DPCompatibilityTool::getVersion).toList();
        // latest is the same folder as 2025.0; 2021.1 is too old.
        assertEquals(List.of("2025.0", "2024.1", "2024.1"), versions);
        // Paths go through real() because install directories are compared in resolved form, with
        // symbolic links followed.
        assertEquals(real(System.getenv("DPCT_BUNDLE_ROOT")), tools.get(0).getInstallDirectory());
        Path oneapi = Path.of(System.getenv("ONEAPI_ROOT"));
        Set<String> copies = Set.of(real(oneapi.resolve("dpcpp-ct/2024.1").toString()),
                real(oneapi.resolveSibling("opt/2024.1").toString()));
        // Compared as a set, since the test does not fix the order of the two 2024.1 copies.
        assertEquals(copies, Set.of(tools.get(1).getInstallDirectory(), tools.get(2).getInstallDirectory()));

        // The two copies of 2024.1 are told apart by their folders.
        SelectDPCTPage page = new SelectDPCTPage();
        page.createControl(shell);
        Combo combo = find(page.getControl(), Combo.class, 0);
        // A name shared by two copies gets its install folder added in parentheses, while a unique
        // name stands alone.
        assertEquals(List.of(tools.get(0).getName(),
                tools.get(1).getName() + " (" + tools.get(1).getInstallDirectory() + ")",
                tools.get(2).getName() + " (" + tools.get(2).getInstallDirectory() + ")"), List.of(combo.getItems()));

        // OK stores the chosen copy, and the page shows it when it opens again.
        combo.select(2);
        // performOk returns true and stores the copy at the combo index, here the third, which
        // getSelectedCT then gives back.
        assertTrue(page.performOk());
        assertEquals(tools.get(2), DPCTPreferences.getSelectedCT());
        SelectDPCTPage again = new SelectDPCTPage();
        again.createControl(shell);
        // A fresh page reads the stored choice, so its combo opens on index 2.
        assertEquals(2, find(again.getControl(), Combo.class, 0).getSelectionIndex());

        // Restore Defaults selects the newest.
        again.performDefaults();
        assertTrue(again.performOk());
        assertEquals(tools.get(0), DPCTPreferences.getSelectedCT());
    }

    @Test
    public void validatesSpecifiedPathAndChoosesRoot() throws Exception {
        List<DPCompatibilityTool> tools = new ArrayList<>(DPCTProvider.INSTANCE.getInstalledProducts());
        String specified = real(Path.of(System.getenv("ONEAPI_ROOT")).resolveSibling("opt/2024.1").toString());
        // A file named dpct, written in a new temporary folder with no execute permission set; the
        // page must refuse it even though its name matches.
        Path notExecutable = Files.createTempDirectory("dpct").resolve("dpct");
        Files.writeString(notExecutable, "#!/bin/sh\n");

        DPCTPreferencePage page = new DPCTPreferencePage();
        page.createControl(shell);
        // The fourth button in depth-first order. Its text is checked so that a change in the page
        // layout fails here instead of ticking the wrong option.
        Button useSpecified = find(page.getControl(), Button.class, 3);
        assertEquals(Messages.specify_dpct_path, useSpecified.getText());
        Text path = find(page.getControl(), Text.class, 0);
        useSpecified.setSelection(true);
        // SWT's setSelection sends no Selection event, so notifyListeners is needed to run the
        // page's own selection handler.
        useSpecified.notifyListeners(SWT.Selection, new Event());
        // Refused inputs: a relative path, the install folder itself rather than its dpct, the
        // non-executable dpct file, and another file from the bundle's bin folder.
        for (String invalid : List.of("bin/dpct", specified, notExecutable.toString(),
                real(System.getenv("DPCT_BUNDLE_ROOT")) + "/bin/intercept-build")) {
            path.setText(invalid);
            assertEquals(Messages.path_no_dpct, page.getErrorMessage(), invalid);
            assertFalse(page.isValid(), invalid);
        }
        // Accepted: the dpct file under bin of a real install folder.
        path.setText(specified + "/bin/dpct");
        assertNull(page.getErrorMessage());
        assertTrue(page.isValid());

        // Unticking the option clears an error.
        path.setText("dpct");
        assertFalse(page.isValid());
        useSpecified.setSelection(false);
        useSpecified.notifyListeners(SWT.Selection, new Event());
        assertNull(page.getErrorMessage());
        assertTrue(page.isValid());

        // The specified path wins over the selected copy, which wins over the first found.
        DPCTPreferences.setSelectedCT(null);
        // With no stored copy, the root falls back to the first copy found, tools.get(0).
        assertEquals(tools.get(0).getInstallDirectory(), CompatibilityTool.getCTRootPath());
        DPCTPreferences.setSelectedCT(tools.get(1));
        assertEquals(tools.get(1).getInstallDirectory(), CompatibilityTool.getCTRootPath());
        path.setText(specified + "/bin/dpct");
        useSpecified.setSelection(true);
        useSpecified.notifyListeners(SWT.Selection, new Event());
        assertTrue(page.performOk());
        // After OK stores specified + "/bin/dpct", the root is that path without "/bin/dpct",
        // which equals specified.
        assertEquals(specified, CompatibilityTool.getCTRootPath());
        Files.delete(notExecutable);
        Files.delete(notExecutable.getParent());
    }

    /**
     * toRealPath follows symbolic links and throws when the path does not exist, so a missing
     * install folder fails the test here.
     */
    private static String real(String path) throws Exception {
        return Path.of(path).toRealPath().toString();
    }

    /** The index-th control of the type in the tree under control, depth first. */
    private static <T extends Control> T find(Control control, Class<T> type, int index) {
        // get throws IndexOutOfBoundsException when the tree holds fewer controls of the type, so
        // the test fails at the lookup.
        return TestProjects.controls(control, type).get(index);
    }
}
