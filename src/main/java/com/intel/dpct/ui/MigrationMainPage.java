/*
 * Extends the standard new-project wizard page with migration settings and a read-only preview of
 * the commands the migration will run. The settings are checkboxes for the migration switches, a
 * free-text options field, an input-root path, and either a build-configuration combo or an
 * intercept-all-targets checkbox, depending on the migration type. Each edit calls
 * updateCommandLine, which has getData assemble a MigrationConfigModel from the current widget
 * state and prints its commands. The command set in migrationCmdSet changes only when
 * updateMigrationCmdPattern rebuilds it, which the combo, the intercept checkbox and the page
 * setup trigger. validatePage also checks the input root and may accept an existing target project
 * once the user confirms overwriting it.
 */
package com.intel.dpct.ui;

import com.intel.dpct.CompatibilityTool;
import com.intel.dpct.Messages;
import com.intel.dpct.MigrationCmdSet;
import com.intel.dpct.MigrationType;
import com.intel.dpct.ProjectConfig;
import com.intel.dpct.ProjectManager;
import com.intel.dpct.ProjectResources;
import com.intel.dpct.prefs.DPCTPreferences;
import com.intel.dpct.utils.ProjCfgUtils;
import com.intel.dpct.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class MigrationMainPage extends WizardNewProjectCreationPage {
    /**
     * Switches written into the additional options only while their checkboxes are selected.
     */
    private static final String KEEP_ORIGINAL_CODE_SWITCH = "--keep-original-code";
    private static final String PROCESS_ALL_SWITCH = "--process-all";

    private Text additionalOptsTxt;
    private Text commandLineTxt;
    private Text inRootText;
    /**
     * Source project: its name gives the default new project name and its location gives the
     * default input root.
     */
    private IProject selectedProject;

    private Combo configCombo;
    private ProjectResources projectResources;
    private CompatibilityTool compTool;
    private Button allowOverwriteCheckBtn;
    private Button interceptAllBtn;
    private MigrationType migrationType;
    private MigrationCmdSet migrationCmdSet;
    /**
     * Maps a build-configuration name to its ProjectConfig, read from the source project's file;
     * getSelectedBuildCfg looks it up by the combo text.
     */
    private Map<String, ProjectConfig> cuProjConfigMap;
    private Button keepOriginalCodeBtn;
    private Button processAllBtn;

    /**
     * Only gathers data; widgets are created later in createControl. For a source project named
     * "vectorAdd" the suggested new name is "vectorAdd_dpcpp".
     */
    protected MigrationMainPage(IProject selectedProject, MigrationType migrationType, List<IFile> cuFiles) {
        super("MigrationMainPage");
        setTitle(Messages.page_title);
        this.selectedProject = selectedProject;
        this.migrationType = migrationType;
        projectResources = new ProjectManager().getProjectResources(this.selectedProject, cuFiles);
        this.compTool = new CompatibilityTool();
        setInitialProjectName(this.selectedProject.getName() + "_dpcpp");
        this.migrationCmdSet = new MigrationCmdSet();
        this.cuProjConfigMap = ProjCfgUtils.getConfigMapFromProjFile(selectedProject);
    }

    @Override
    public void createControl(final Composite parent) {
        // The base page must build its controls first, because createCustomizedControl adds its
        // widgets into the base page's control.
        super.createControl(parent);
        createCustomizedControl();
        // This first validation runs after every custom widget exists, so it also fills the
        // command preview and decides whether the page starts out complete.
        boolean result = this.validatePage();
        if (result) {
            setMessage(" ");
            setPageComplete(true);
        } else {
            setPageComplete(false);
        }
    }

    /**
     * Accepts the canonical input root only if it is an existing directory that Utils.ancestorOf
     * or Utils.descendantOf relates to the source project's location. If the input-root field does
     * not exist yet, the path is "", which is not a directory, so the check fails and sets the
     * error message.
     */
    private boolean validateInRoot() {
        Path inRootPath = Paths.get(getSpecifiedInRoot());
        Path cuProjPath = Paths.get(selectedProject.getLocation().toOSString());
        if (inRootPath.toFile().isDirectory() && (Utils.ancestorOf(inRootPath, cuProjPath)
                || Utils.descendantOf(inRootPath, cuProjPath))) {
            return true;
        }
        this.setErrorMessage(Messages.invalid_inroot_path);
        return false;
    }

    @Override
    protected boolean validatePage() {
        // Refreshes the preview before any early return, so the preview stays current even while
        // the input is rejected.
        updateCommandLine();
        if (!validateInRoot()) {
            return false;
        }
        // When the base checks pass, the overwrite checkbox is disabled and cleared, because only
        // a failed name check can involve an existing project.
        boolean canFinish = super.validatePage();
        if (canFinish) {
            if (this.allowOverwriteCheckBtn != null) {
                this.allowOverwriteCheckBtn.setEnabled(false);
                this.allowOverwriteCheckBtn.setSelection(false);
            }
        } else {
            // In this case, I need to highlight this fact to users.
            // A name that is no valid project name has no handle: it fails the page as the base class says.
            if (ResourcesPlugin.getWorkspace().validateName(getProjectName(), IResource.PROJECT).isOK()
                    && this.getProjectHandle().exists()) {
                // The checkbox is still null until createCheckBtn has run, so an existing project
                // cannot be confirmed yet.
                if (this.allowOverwriteCheckBtn == null) {
                    return false;
                }
                // Resets the checkbox only when it goes from disabled to enabled, so the user's
                // tick survives the repeated validations that follow each edit.
                if (!this.allowOverwriteCheckBtn.getEnabled()) {
                    this.allowOverwriteCheckBtn.setEnabled(true);
                    this.allowOverwriteCheckBtn.setSelection(false);
                }
                // A confirmed overwrite overrides the base page's failure: the error is replaced
                // by a warning and the page is accepted.
                if (this.allowOverwriteCheckBtn.getSelection()) {
                    setErrorMessage(null);
                    setMessage(Messages.warning_overwrite_proj_files, WARNING);
                    return true;
                }
            }
        }
        return canFinish;
    }

    /**
     * Copies the page state into a new model, using the current migrationCmdSet as it stands, so
     * callers that need fresh commands must call updateMigrationCmdPattern first. A
     * NullPointerException anywhere during collection yields an empty model instead of an
     * exception.
     */
    public MigrationConfigModel getData() {
        try {
            MigrationConfigModel data = new MigrationConfigModel();
            URI uri = this.getLocationURI();
            String projectLocation = URIUtil.toFile(uri).getAbsolutePath();
            data.setProjectLocation(projectLocation);
            data.setProjectName(this.getProjectName());
            data.setAdditionalOpts(getAdditionalOpts());
            data.setProjConfig(getSelectedBuildCfg());
            data.setMigrationType(migrationType);
            List<String> files = projectResources.getFiles();
            data.setSelectedCuFiles(files);
            String inRoot = getSpecifiedInRoot();
            data.setInroot(inRoot);
            data.setMigrationCmdSet(migrationCmdSet);
            return data;
        } catch (NullPointerException npe) {
            return new MigrationConfigModel();
        }

    }

    /**
     * Returns "" before the field exists. Otherwise it returns the canonical path, which resolves
     * ".." and relative paths; for example "/work/proj/../proj" becomes "/work/proj". If
     * canonicalization throws an IOException, the raw text is returned.
     */
    private String getSpecifiedInRoot() {
        if (inRootText == null) {
            return "";
        }
        String specifiedInRoot = inRootText.getText();
        try {
            return new File(specifiedInRoot).getCanonicalPath();
        } catch (IOException e) {
            return specifiedInRoot;
        }
    }

    /**
     * Builds the options in a fixed order: the keep switch, then the process-all switch, then the
     * trimmed free text, each followed by a space. With both boxes ticked and the text "  -x  "
     * the result is "--keep-original-code --process-all -x ". With an empty text field the result
     * ends in two spaces.
     */
    private String getAdditionalOpts() {
        StringBuilder strBuilder = new StringBuilder();
        if (keepOriginalCodeBtn != null && keepOriginalCodeBtn.getSelection()) {
            strBuilder.append(KEEP_ORIGINAL_CODE_SWITCH);
            strBuilder.append(" ");
        }
        if (processAllBtn != null && processAllBtn.getSelection()) {
            strBuilder.append(PROCESS_ALL_SWITCH);
            strBuilder.append(" ");
        }
        if (additionalOptsTxt != null) {
            strBuilder.append(additionalOptsTxt.getText().trim());
            strBuilder.append(" ");
        }
        return strBuilder.toString();
    }

    /**
     * The combo exists only for non-Makefile migrations, so Makefile migrations look up the key
     * "".
     */
    private String getSelectedConfigName() {
        return configCombo == null ? "" : configCombo.getText().trim();
    }

    /**
     * Returns null when the map is absent or has no entry for the selected name.
     */
    private ProjectConfig getSelectedBuildCfg() {
        ProjectConfig buildCfg = null;
        if (cuProjConfigMap != null) {
            buildCfg = cuProjConfigMap.get(getSelectedConfigName());
        }
        return buildCfg;
    }

    /**
     * For Makefile migrations the intercept-build command comes first. Each command list is then
     * joined with spaces and placed on its own line. Calls made before the preview widget exists
     * compute the text and discard it.
     */
    private void updateCommandLine() {
        MigrationConfigModel userInput = getData();
        StringBuilder sb = new StringBuilder();
        if (migrationType == MigrationType.MakefileProjectMigration) {
            sb.append(String.join(" ", userInput.getInterceptBuildCmd()) + System.lineSeparator());
        }
        for (List<String> cmds : userInput.getMigrationCmds(true)) {
            sb.append(String.join(" ", cmds)).append(System.lineSeparator());
        }
        
        if (commandLineTxt != null) {
            commandLineTxt.setText(sb.toString());
        }
    }

    /**
     * Replaces the whole command set from the tool for the current configuration and type.
     * toPreview is true for the preview; the wizard passes false just before the final run.
     */
    public void updateMigrationCmdPattern(boolean toPreview) {
        ProjectConfig selectedBuildCfg = getSelectedBuildCfg();
        migrationCmdSet = compTool.buildMigrationCmdSet(selectedProject, selectedBuildCfg, migrationType, toPreview);
        if (migrationType == MigrationType.MakefileProjectMigration) {
            List<String> interceptBuildCmd = migrationCmdSet.getInterceptBuildCmd();
            // The intercept-all checkbox adds "-B" to the freshly built intercept-build command.
            if (interceptAllBtn != null && interceptAllBtn.getSelection()) {
                interceptBuildCmd.add("-B");
            }
        }
    }

    /**
     * Creation order matters: createCommandLine runs last, so the combo and intercept choices
     * exist when it builds the first command set, and the preview widget exists before
     * createControl's validation fills it.
     */
    private void createCustomizedControl() {
        Composite composite = new Composite((Composite) getControl(), SWT.NONE);
        // create layout
        GridLayout layout;
        layout = new GridLayout();
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setFont(this.getFont());
        createCheckBtn(composite);
        createAdditionalOpts(composite);
        createInRootText(composite);
        createCommandLine(composite);
    }

    /**
     * All three checkboxes are placed directly in the parent composite.
     */
    private void createCheckBtn(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        composite.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        composite.setLayoutData(gd);

        allowOverwriteCheckBtn = new Button(parent, SWT.CHECK);
        allowOverwriteCheckBtn.setText(Messages.confirm_migration_overwrite);
        // Ticking or clearing the overwrite confirmation reruns validation, which can turn an
        // existing-project error into an accepted page.
        allowOverwriteCheckBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                MigrationMainPage.this.setPageComplete(MigrationMainPage.this.validatePage());
            }
        });

        keepOriginalCodeBtn = new Button(parent, SWT.CHECK);
        keepOriginalCodeBtn.setText(Messages.btn_keep_original_code);
        keepOriginalCodeBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                MigrationMainPage.this.updateCommandLine();
            }
        });

        processAllBtn = new Button(parent, SWT.CHECK);
        processAllBtn.setText(Messages.btn_process_all);
        // Process-all starts ticked only for Makefile migrations.
        boolean defaultProcessAll = migrationType == MigrationType.MakefileProjectMigration;
        processAllBtn.setSelection(defaultProcessAll);
        processAllBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                MigrationMainPage.this.updateCommandLine();
            }
        });
    }

    private void createAdditionalOpts(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.additional_options);
        label.setLayoutData(new GridData(SWT.BEGINNING));

        additionalOptsTxt = new Text(composite, SWT.BORDER);
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        gridData.widthHint = convertWidthInCharsToPixels(50);
        additionalOptsTxt.setLayoutData(gridData);

        // Starts the options field from the stored preference options.
        String optionsInSetting = DPCTPreferences.getAdditionalOpts();
        // The single-line field shows the stored options joined by spaces
        optionsInSetting = optionsInSetting.replace(System.lineSeparator(), " ");
        additionalOptsTxt.setText(optionsInSetting);
        additionalOptsTxt.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                MigrationMainPage.this.updateCommandLine();
            }
        });
    }
    
    private void createInRootText(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.specify_new_inroot);
        label.setLayoutData(new GridData(SWT.BEGINNING));

        inRootText = new Text(composite, SWT.BORDER);
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        gridData.widthHint = convertWidthInCharsToPixels(50);
        inRootText.setLayoutData(gridData);

        // The input root defaults to the source project's location.
        inRootText.setText(selectedProject.getLocation().toOSString());
        // Editing the input root revalidates the page, which also refreshes the preview.
        inRootText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                MigrationMainPage.this.setPageComplete(MigrationMainPage.this.validatePage());
            }
        });
    }

    /**
     * Makefile migrations get an intercept-all-targets checkbox; all other types get a read-only
     * combo of the project's build configurations. Both controls rebuild the command set and then
     * refresh the preview.
     */
    private void createCommandLine(Composite parent) {
        if (migrationType == MigrationType.MakefileProjectMigration) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout();
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            composite.setLayout(layout);

            GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
            gridData.verticalIndent = convertHeightInCharsToPixels(1);
            composite.setLayoutData(gridData);

            interceptAllBtn = new Button(composite, SWT.CHECK);
            interceptAllBtn.setText(Messages.intercept_all_make_targets);
            // Ticked by default, so the first command set built below already carries "-B".
            interceptAllBtn.setSelection(true);
            interceptAllBtn.setLayoutData(new GridData(GridData.FILL_BOTH));
            interceptAllBtn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    updateMigrationCmdPattern(true);
                    updateCommandLine();
                }
            });
        } else {
            Composite configComposite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(2, false);
            layout.marginHeight = 0;
            configComposite.setLayout(layout);

            GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
            gridData.verticalIndent = convertHeightInCharsToPixels(1);
            configComposite.setLayoutData(gridData);

            Label projConfigLbl = new Label(configComposite, SWT.NONE);     
            projConfigLbl.setText(Messages.lbl_proj_config);
            projConfigLbl.setLayoutData(new GridData(SWT.BEGINNING));

            configCombo = new Combo(configComposite, SWT.SINGLE | SWT.READ_ONLY);  
            gridData = new GridData(SWT.BEGINNING);
            configCombo.setLayoutData(gridData);
            if (projectResources != null) {
                List<String> projBuildNames = projectResources.getBuildNames();
                for (String buildName: projBuildNames) {
                    configCombo.add(buildName);
                }
                // Selects the active build configuration, falling back to index 0 when there is
                // none or its name is not listed. For the names [Debug, Release], an active
                // "Release" gives 1, while an active "Profile" gives -1 and then 0.
                int activeSelectionIdx = 0;
                ICConfigurationDescription activeBuildConfig = projectResources.getActiveBuildConfig();
                if (activeBuildConfig != null) {
                    activeSelectionIdx = projBuildNames.indexOf(activeBuildConfig.getName());
                    if (activeSelectionIdx == -1) {
                        activeSelectionIdx = 0;
                    }
                }
                configCombo.select(activeSelectionIdx);
            }

            configCombo.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    updateMigrationCmdPattern(true);
                    updateCommandLine();
                }
            });
        }
        // Builds the initial command set once the combo or checkbox holds its default. The preview
        // text itself is filled later, by the validation in createControl.
        updateMigrationCmdPattern(true);

        Composite cmdLineComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        cmdLineComposite.setLayout(layout);
        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
        cmdLineComposite.setLayoutData(gridData);

        Label commandLineLbl = new Label(cmdLineComposite, SWT.NONE);
        commandLineLbl.setText(Messages.lbl_command_line);
        gridData = new GridData(SWT.BEGINNING);
        commandLineLbl.setLayoutData(gridData);

        // The preview is read-only and uses the surrounding background, so it reads as output
        // rather than as an input field.
        commandLineTxt = new Text(cmdLineComposite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);        
        commandLineTxt.setEditable(false);
        commandLineTxt.setBackground(cmdLineComposite.getBackground());

        gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
        gridData.horizontalSpan = 2;
        gridData.widthHint = convertWidthInCharsToPixels(80);
        commandLineTxt.setLayoutData(gridData);
    }
}
