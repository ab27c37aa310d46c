/*
 * Builds the preference page that edits the DPCT settings held by DPCTPreferences: three check
 * boxes, an optional tool path with a browse button, and a free-text options field. createContents
 * loads every widget from the stored values. The tool-path check box drives
 * onUseSpecifiedToolChanged, which enables or disables the path widgets and re-fires the text's
 * modify event so validateToolPath checks the current text. Validation sets the page's error
 * message and validity together. performOk writes each widget back, while performDefaults only
 * resets the widgets to the default values.
 */
package com.intel.dpct.prefs;

import com.intel.dpct.Messages;
import com.intel.dpct.product.DPCompatibilityTool;
import com.intel.dpct.utils.Utils;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DPCTPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private Button autoShowWarnings = null;
	private Button enableSplitEditor = null;
	private Button useSpecifiedTool = null;
	private Button enableAPIMapping = null;
	private Text specifiedToolPath = null;
	private Button browseDpctPath = null;
	private Text additionalOpts = null;

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gridData);
		// Two columns: most rows span both, while the path text and the browse button share one
		// row.
		composite.setLayout(new GridLayout(2, false));

		autoShowWarnings = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		autoShowWarnings.setLayoutData(gridData);
		autoShowWarnings.setText(Messages.btn_auto_show_warnings);
		autoShowWarnings.setSelection(DPCTPreferences.getAutoShowWarnings());

		enableSplitEditor = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		enableSplitEditor.setLayoutData(gridData);
		enableSplitEditor.setText(Messages.btn_split_editor);
		enableSplitEditor.setSelection(DPCTPreferences.getSplitEditor());

		enableAPIMapping = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		enableAPIMapping.setLayoutData(gridData);
		enableAPIMapping.setText(Messages.btn_enable_api_mapping);
		enableAPIMapping.setSelection(DPCTPreferences.getEnableAPIMapping());

		// @formatter:off

		useSpecifiedTool = new Button(composite, SWT.CHECK);
		useSpecifiedTool.setText(Messages.specify_dpct_path);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 2;
		// A gap of one character height separates the tool-path group from the check boxes above
		// it.
		gridData.verticalIndent = convertHeightInCharsToPixels(1);
		useSpecifiedTool.setLayoutData(gridData);
		useSpecifiedTool.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				onUseSpecifiedToolChanged();
			}
		});

		specifiedToolPath = new Text(composite, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 1;
		specifiedToolPath.setLayoutData(gridData);

		// whenever the current text changes, validate first to check for
		// binary validity.
		specifiedToolPath.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// While the option is off the text is ignored, so a leftover invalid path does not
				// mark the page invalid.
				if (!useSpecifiedTool.getSelection())
					return;
				validateToolPath(specifiedToolPath.getText());
			}
		});

		// Setting the text fires the modify listener, but the check box is not yet selected here,
		// so validation waits for the onUseSpecifiedToolChanged call further down.
		specifiedToolPath.setText(DPCTPreferences.getSpecifiedToolPath());

		// @formatter:on

		browseDpctPath = new Button(composite, SWT.PUSH);
		browseDpctPath.setText(Messages.browse_button);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData.horizontalAlignment = SWT.END;
		gridData.horizontalSpan = 1;
		browseDpctPath.setLayoutData(gridData);
		browseDpctPath.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// The dialog starts in the parent folder of the currently selected tool's install
				// directory when there is one; otherwise no filter path is set.
				DPCompatibilityTool previousSelectedTool = DPCTPreferences.getSelectedCT();
				String previousSelectedToolPath = previousSelectedTool == null ? ""
						: previousSelectedTool.getInstallDirectory();

				FileDialog dialog = new FileDialog(getShell(), SWT.SHEET);
				if(!Utils.isNullOrEmpty(previousSelectedToolPath)) {
					Path initialDirectory = Paths.get(previousSelectedToolPath).getParent();
					if(initialDirectory != null) {
						dialog.setFilterPath(initialDirectory.toString());
					}
				}
				// open returns null on cancel, leaving the field as it was; a chosen file is put
				// into the text, which triggers validation through the modify listener.
				String dpctFullPath = dialog.open();
				if(dpctFullPath != null){
					specifiedToolPath.setText(dpctFullPath);
				}
			}
		});

		// The selection is set only after the path widgets exist, so the following call can enable
		// them and validate the loaded path in one step.
		useSpecifiedTool.setSelection(DPCTPreferences.useSpecifiedTool());

		onUseSpecifiedToolChanged();
		
		Label label = new Label(composite, SWT.NONE);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.horizontalSpan = 2;
		gridData.verticalIndent = convertHeightInCharsToPixels(1);
		label.setLayoutData(gridData);
		label.setText(Messages.additional_options_prefs);

		additionalOpts = new Text(composite, SWT.BORDER | SWT.MULTI);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		additionalOpts.setLayoutData(gridData);
		additionalOpts.setText(DPCTPreferences.getAdditionalOpts());

		return composite;
	}

	/*
	 * Reacts on SWT.Selection for the "useSpecifiedTool" button and modifies
	 * the state of the widgets for the DPCT tool path accordingly.
	 */
	private void onUseSpecifiedToolChanged() {

		// The null guards let this run before the widgets exist, treating the tool path as off.
		boolean canSpecifyToolPath = useSpecifiedTool != null ? useSpecifiedTool.getSelection() : false;
		// Turning the option off clears any path error at once; turning it on leaves validity to
		// the modify event below.
		if (!canSpecifyToolPath){
			setErrorMessage(null);
			setValid(true);
		}
		if (specifiedToolPath != null) {
			specifiedToolPath.setEnabled(canSpecifyToolPath);
			// A synthetic Modify event reruns the listener, so the current text is validated as
			// soon as the option becomes active.
			specifiedToolPath.notifyListeners(SWT.Modify, new Event());
		}
		if (browseDpctPath != null) {
			browseDpctPath.setEnabled(canSpecifyToolPath);
		}
	}

	/*
	 * Validates the incoming path denoting the DPCT binary. Returns 'true' if
	 * the tool path is valid.
	 */
	private boolean validateToolPath(String dpctFullPath) {

		// The path is valid only when it is absolute, names an existing regular file called
		// exactly dpct, and is executable; for example an executable /opt/x/bin/dpct passes, while
		// bin/dpct (relative) or /opt/x/bin/dpct.sh (wrong name) fails.
		boolean valid = false;
		if (!Utils.isNullOrEmpty(dpctFullPath)) {
			try {
				// Path.of throws InvalidPathException for text the file system cannot parse, which
				// is treated as an invalid path instead of propagating.
				File tool = Path.of(dpctFullPath).toFile();
				valid = tool.isAbsolute() && tool.isFile() && tool.getName().equals("dpct") && tool.canExecute();
			} catch (InvalidPathException e) {
				valid = false;
			}

		}
		// An invalid path shows path_no_dpct and marks the page invalid; a valid one clears both.
		setErrorMessage(valid ? null : Messages.path_no_dpct);
		setValid(valid);

		return valid;
	}

	@Override
	public boolean performOk() {
		DPCTPreferences.setEnableAPIMapping(enableAPIMapping.getSelection());
		DPCTPreferences.setSplitEditor(enableSplitEditor.getSelection());
		DPCTPreferences.setAutoShowWarnings(autoShowWarnings.getSelection());
		// The path is stored even while the option is off, so it reappears when the option is
		// turned back on.
		DPCTPreferences.setAdditionalOpts(additionalOpts.getText().trim());
		DPCTPreferences.setUseSpecifiedTool(useSpecifiedTool.getSelection());
		DPCTPreferences.setSpecifiedToolPath(specifiedToolPath.getText().trim());
		return true;
	}

	@Override
	protected void performDefaults() {
		enableAPIMapping.setSelection(DPCTPreferences.getDefEnableAPIMapping());
		enableSplitEditor.setSelection(DPCTPreferences.getDefSplitEditor());
		additionalOpts.setText(DPCTPreferences.getDefAdditionalOpts());
		useSpecifiedTool.setSelection(DPCTPreferences.getDefUseSpecifiedTool());
		// Sending Selection runs onUseSpecifiedToolChanged, since setSelection alone fires no
		// listener in SWT.
		useSpecifiedTool.notifyListeners(SWT.Selection, new Event());
		// use the above event to modify also the state of the text field
		specifiedToolPath.setText(DPCTPreferences.getDefSpecifiedToolPath());
		autoShowWarnings.setSelection(DPCTPreferences.getDefAutoShowWarnings());
		super.performDefaults();
	}
}
