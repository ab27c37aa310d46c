/*
 * Preference page that lets the user pick one of the installed compatibility tools from a combo
 * box and saves that choice through DPCTPreferences. createContents fills the combo with
 * SelectableProductInfo wrappers built by prepareInputForTableViewer, which flags versions shared
 * by more than one install. The initial selection comes from DPCTPreferences.getSelectedCT;
 * performOk stores the chosen tool, and performDefaults selects the first entry without saving.
 */
package com.intel.dpct.prefs;

import com.intel.dpct.Messages;
import com.intel.dpct.product.DPCTProvider;
import com.intel.dpct.product.DPCompatibilityTool;
import com.intel.oneapi.core.product.IntelProduct;
import com.intel.oneapi.core.product.SelectableProductInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SelectDPCTPage extends PreferencePage implements IWorkbenchPreferencePage {

	private ComboViewer installedToolsViewer = null;
	/**
	 * Versions that occur more than once among the installed tools; rebuilt by each
	 * prepareInputForTableViewer call and also used when building the wrapper for the saved
	 * selection.
	 */
	private HashSet<String> showPathVersions = new HashSet<>();

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gridData);
		composite.setLayout(new GridLayout());

		Label label = new Label(composite, SWT.NONE);

		label.setText(Messages.lbl_available_cts);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		label.setLayoutData(gridData);

		installedToolsViewer = new ComboViewer(composite);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		installedToolsViewer.getCombo().setLayoutData(gridData);
		installedToolsViewer.setContentProvider(ArrayContentProvider.getInstance());
		installedToolsViewer.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {

				// Entries are SelectableProductInfo wrappers whose toString is the label; any
				// other element shows the unknown-tool text.
				if (element instanceof SelectableProductInfo) 
					return element.toString();
				return Messages.ct_name_unknown;
			}
		});

		Collection<DPCompatibilityTool> tools = DPCTProvider.INSTANCE.getInstalledProducts();
		prepareInputForTableViewer(tools);

		return composite;
	}

	// if several products share the same version, show the product path for that version
	private void prepareInputForTableViewer(Collection<DPCompatibilityTool> tools) {

		
		// Cleared first so a repeated call keeps no versions from an earlier tool list.
		showPathVersions.clear();
		
		HashSet<String> versionSet = new HashSet<String>();
		
		// A version seen a second time goes into showPathVersions; for example versions A, A, B
		// give {A}, so both A entries get the flag and B does not.
		for (IntelProduct productInfo : tools) {
			String version = productInfo.getVersion();
			if (versionSet.contains(version)) {
				showPathVersions.add(version);
				continue;
			}
			versionSet.add(version);
		}

		Collection<SelectableProductInfo> availableCTs = new LinkedList<>();
		
		for (IntelProduct productInfo : tools) {
			
			availableCTs.add(new SelectableProductInfo(productInfo, showPathVersions.contains(productInfo.getVersion())));
		}
		installedToolsViewer.setInput(availableCTs);

		if (availableCTs.size() > 0) {
			DPCompatibilityTool selectedCT = DPCTPreferences.getSelectedCT();
			if (selectedCT != null) {
				// A new wrapper is built for the saved tool with the same flag as its list entry;
				// selecting it relies on the viewer matching it to that entry by equality.
				StructuredSelection selection = new StructuredSelection(new SelectableProductInfo(selectedCT, showPathVersions.contains(selectedCT.getVersion())));
				installedToolsViewer.setSelection(selection, true);
			}
		}
	}

	@Override
	public boolean performOk() {
		// get selected CT and store it in the preferences area
		IStructuredSelection selection = (IStructuredSelection) installedToolsViewer.getSelection();

		// Returning false leaves the preference dialog open, so nothing is saved without a
		// selection.
		if (selection == null || selection.isEmpty()) {
			return false;
		}

		SelectableProductInfo dpctInfo = (SelectableProductInfo) selection.getFirstElement();
		if (dpctInfo == null)
			return false;

		// The cast holds because every entry in the input was built from a tool returned by
		// DPCTProvider.
		DPCompatibilityTool dpct = (DPCompatibilityTool)dpctInfo.getProduct();
		if (dpct == null) {
			return false;
		}
		DPCTPreferences.setSelectedCT(dpct);
		return true;
	}

	@Override
	protected void performDefaults() {
		Object input = installedToolsViewer.getInput();
		if (input != null) {
			@SuppressWarnings("unchecked")
			Collection<SelectableProductInfo> availableCTs = (Collection<SelectableProductInfo>)input;
			if (availableCTs != null && availableCTs.size() > 0) {
				// The first entry of the input, in the provider's order, is taken as the default;
				// nothing is stored until performOk runs.
				SelectableProductInfo latestCT = availableCTs.stream().findFirst().get();
				StructuredSelection selection = new StructuredSelection(latestCT);
				installedToolsViewer.setSelection(selection, true);
			}
		}
		super.performDefaults();
	}

}
