/*
 * Static accessors for the DPCT settings kept in the instance-scope preference node named by
 * DPCT_PREFERENCE_ID. Each getter reads one key with a fixed fallback, and each setter writes one
 * key and flushes the node at once, logging a BackingStoreException through Activator instead of
 * throwing it. The getDef methods return the same fallbacks, so the preference page can reset its
 * widgets without touching stored values. The selected compatibility tool is stored only as its
 * machine-unique ID and is resolved against DPCTProvider's installed products on each read.
 */
package com.intel.dpct.prefs;

import com.intel.dpct.Activator;
import com.intel.dpct.product.DPCTProvider;
import com.intel.dpct.product.DPCompatibilityTool;

import java.nio.file.InvalidPathException;
import java.util.Collection;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/*
 * Main class used to access preferences specific for the DPCT integration
 * into Eclipse CDT, e.g. the user-configured additional opts list that
 * will be used when calling the DPCT tool.
 */
public class DPCTPreferences {

	public static final String PROJECT_PREFERENCE_ID = "com.intel.dpct.project";

	public static final String DPCT_PREFERENCE_ID = "com.intel.dpct";
	private static final String ADDITIONAL_OPTS = "additionalOpts";
	private static final String SPLIT_EDITOR = "splitEditor";
	private static final String AUTO_SHOW_WARNINGS = "autoShowWarnings";
	private static final String ENABLE_API_MAPPING = "enableAPIMapping";
	private static final String SELECTED_CT_UID = "selectedCompatibilityToolUID";
	private static final String SPECIFIED_TOOL_PATH = "specifiedToolPath";
	private static final String USE_SPECIFIED_TOOL = "useSpecifiedTool";
	private static final String EMPTY_STRING = "";
	private static final boolean defaultSplitEditor = true;
	private static final boolean defaultAutoShowWarnings = true;
	private static final boolean defaultEnableAPIMapping = true;
	private static final boolean defaultUseSpecifiedTool = false;

	/**
	 * Looked up on each access, so every getter and setter works on the same node's current
	 * values.
	 */
	private static IEclipsePreferences getPrefs() {
		return InstanceScope.INSTANCE.getNode(DPCT_PREFERENCE_ID);
	}

	public static String getAdditionalOpts() {
		return getPrefs().get(ADDITIONAL_OPTS, EMPTY_STRING);
	}

	public static void setAdditionalOpts(String additionalOpts) {
		IEclipsePreferences prefs = getPrefs();
		// Callers must pass non-null text; leading and trailing whitespace is stripped before
		// storing.
		prefs.put(ADDITIONAL_OPTS, additionalOpts.trim());
		try {
			// flush writes the node to its backing store immediately; if it fails the error is
			// only logged and the in-memory value stays set.
			prefs.flush();
		} catch (BackingStoreException e) {
			Activator.log(e);
		}
	}

	public static String getDefAdditionalOpts() {
		return EMPTY_STRING;
	}

	public static Boolean getSplitEditor() {
		return getPrefs().getBoolean(SPLIT_EDITOR, defaultSplitEditor);
	}

	public static void setSplitEditor(boolean choice) {
		IEclipsePreferences prefs = getPrefs();
		prefs.putBoolean(SPLIT_EDITOR, choice);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			Activator.log(e);
		}
	}

	public static Boolean getDefSplitEditor() {
		return defaultSplitEditor;
	}

	public static Boolean getEnableAPIMapping() {
		return getPrefs().getBoolean(ENABLE_API_MAPPING, defaultEnableAPIMapping);
	}

	public static void setEnableAPIMapping(boolean choice) {
		IEclipsePreferences prefs = getPrefs();
		prefs.putBoolean(ENABLE_API_MAPPING, choice);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			Activator.log(e);
		}
	}

	public static Boolean getDefEnableAPIMapping() {
		return defaultEnableAPIMapping;
	}

	public static Boolean getAutoShowWarnings() {
		return getPrefs().getBoolean(AUTO_SHOW_WARNINGS, defaultAutoShowWarnings);
	}

	public static String getSpecifiedToolPath(){
		return getPrefs().get(SPECIFIED_TOOL_PATH, EMPTY_STRING);
	}
	
	public static Boolean useSpecifiedTool(){
		return getPrefs().getBoolean(USE_SPECIFIED_TOOL, defaultUseSpecifiedTool);
	}
	
	public static void setAutoShowWarnings(boolean choice) {
		IEclipsePreferences prefs = getPrefs();
		prefs.putBoolean(AUTO_SHOW_WARNINGS, choice);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			Activator.log(e);
		}
	}

	public static Boolean getDefAutoShowWarnings() {
		return defaultAutoShowWarnings;
	}


	public static String getDefSpecifiedInroot() {
		return EMPTY_STRING;
	}

	public static String getDefSpecifiedToolPath() {
		return EMPTY_STRING;
	}
	public static Boolean getDefUseSpecifiedTool() {
		return defaultUseSpecifiedTool;
	}


	/**
	 * Returns the installed tool whose machine-unique ID matches the stored one; with no stored ID
	 * or no match, such as a tool removed since it was chosen, it falls back to the first
	 * installed product in the provider's order, and to null when none are installed.
	 */
	public static DPCompatibilityTool getSelectedCT() {
		IEclipsePreferences prefs = getPrefs();
		String selectedCTUid = prefs.get(SELECTED_CT_UID, EMPTY_STRING);
		Collection<DPCompatibilityTool> installedProducts = DPCTProvider.INSTANCE.getInstalledProducts();
		if (!selectedCTUid.equals(EMPTY_STRING)) {
			for (DPCompatibilityTool product : installedProducts) {
				if (product.getMachineUniqueId().equals(selectedCTUid)) {
					return product;
				}
			}
		}
		return installedProducts.stream().findFirst().orElse(null);
	}

	public static void setSelectedCT(DPCompatibilityTool dpct) {
		IEclipsePreferences prefs = getPrefs();
		try {
			// A null tool stores an empty ID, which getSelectedCT treats as no choice; the ID
			// lookup is inside the try so an InvalidPathException is logged together with flush
			// failures.
			String uid = dpct != null ? dpct.getMachineUniqueId() : EMPTY_STRING;
			prefs.put(SELECTED_CT_UID, uid);
			prefs.flush();
		} catch (BackingStoreException | InvalidPathException e) {
			Activator.log(e);
		}
	}

	public static void setUseSpecifiedTool(boolean choice){
		IEclipsePreferences prefs = getPrefs();
		prefs.putBoolean(USE_SPECIFIED_TOOL, choice);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			Activator.log(e);
		}
	}
	
	public static void setSpecifiedToolPath(String dpctPath) {
		IEclipsePreferences prefs = getPrefs();
		try {
			// A null path is stored as empty, the same as the unset default.
			prefs.put(SPECIFIED_TOOL_PATH, dpctPath != null ? dpctPath : EMPTY_STRING);
			prefs.flush();
		} catch (BackingStoreException | InvalidPathException e) {
			Activator.log(e);
		}
	}
}
