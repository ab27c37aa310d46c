/*
 * Shows a modal dialog that loads a consent page bundled with the plug-in into an embedded
 * browser, offers two radio choices, and stores the answer as a single byte, '1' for consent and
 * '0' for refusal, in a file under the user's home directory. Callers use the static shouldShowUp
 * check first, which asks only while that file is missing or empty. The OK button starts disabled
 * and is enabled by either radio, and Cancel is hidden. Links followed inside the page are
 * cancelled in the embedded browser and opened in a workbench web browser instead.
 */
package com.intel.dpct.ui;

import com.intel.dpct.Messages;
import com.intel.dpct.utils.ToolViewUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class UserConsentDialog extends Dialog
{
    /**
     * Path of the consent page relative to the plug-in root; the location listener also matches
     * the end of a location against it to let the page itself load.
     */
    private static final String CONSENT_FILE_RELATIVE_PATH = "isip/consent.html";
    
    private Browser browser;
    private Button consentButton;
    private Button refuseButton;
    /**
     * Taken from the button bar so the radio listener can enable it; it is null until
     * createButtonsForButtonBar runs, which JFace does after createDialogArea.
     */
    private Button okButton;    
    
    /**
     * Resolved from the user.home system property on every call; nothing is created here, and
     * saveUserChoice makes the parent folders.
     */
    public static File getISIPFile()
    {
        String homeDir = System.getProperty("user.home");
        return Paths.get(homeDir, "intel/isip").toFile();
    }
    
    /**
     * Returns true when the choice file is not a regular file (missing, or a directory) or has
     * zero length, and false once it holds at least one byte. Any exception during the check
     * yields false, so the dialog is skipped rather than shown.
     */
    public static boolean shouldShowUp()
    {
        try
        {
            File isipFile = getISIPFile();
            if (!isipFile.isFile())
            {
                return true;
            }
            else if (isipFile.length() != 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    public UserConsentDialog(Shell parentShell)
    {
        super(parentShell);
    }

    /**
     * The requested style is ignored: the shell is application modal with a title bar only, with
     * no close, resize, minimize or maximize flags.
     */
    @Override
    protected void setShellStyle(int newShellStyle)
    {
        super.setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | 
                getDefaultOrientation());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        super.createButtonsForButtonBar(parent);
        // Cancel is created by the superclass and only hidden, so refusing is done through the
        // refuse radio and OK.
        getButton(IDialogConstants.CANCEL_ID).setVisible(false);
        if (okButton == null)
        {
            okButton = getButton(IDialogConstants.OK_ID);
        }
        // Disabled until a radio is selected, so OK cannot be pressed before a choice is made.
        okButton.setEnabled(false);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) 
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout());
        
        // Add the webbrowser to the dialog
        browser = new Browser(composite, SWT.RESIZE);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("platform:/plugin/");
        strBuilder.append("com.intel.dpct");
        strBuilder.append("/");
        strBuilder.append(CONSENT_FILE_RELATIVE_PATH);
        try
        {
            // FileLocator.toFileURL turns the platform: URL into a file: URL the embedded browser
            // can load; on failure the error is only printed and the browser stays empty.
            URL urlPlatform = new URL(strBuilder.toString());
            URL urlLocalFile = FileLocator.toFileURL(urlPlatform);
            browser.setUrl(urlLocalFile.toExternalForm());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        browser.addLocationListener(new LocationListener() {
            @Override
            public void changing(LocationEvent event) 
            {
                // A null location or the consent page itself may load; every other navigation is
                // stopped with doit = false and handed to the workbench browser support.
                if (event.location==null ||
                                event.location.endsWith(CONSENT_FILE_RELATIVE_PATH)) {
                    return;
                }
                event.doit = false;
                // Open url in external web browser.
                IWorkbenchBrowserSupport support = PlatformUI.
                                getWorkbench().getBrowserSupport();
                try {
                    IWebBrowser newBrowser = support.createBrowser(null);
                    newBrowser.openURL(new URI(event.location).toURL());
                } catch (PartInitException | MalformedURLException | URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void changed(LocationEvent event) 
            {
            }
        });
        
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        // Size hints give the browser a 700 by 370 pixel starting area, and FILL_BOTH lets it grow
        // with the dialog.
        gridData.widthHint = 700;
        gridData.heightHint = 370; 
        browser.setLayoutData(gridData);

        Group choiceGroup = new Group(composite, SWT.NONE);
        choiceGroup.setLayout(new GridLayout());
        gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessVerticalSpace = false;
        gridData.heightHint = 50;
        choiceGroup.setLayoutData(gridData);
        
        consentButton = new Button(choiceGroup, SWT.RADIO);
        consentButton.setText(Messages.user_consent_GA);
        consentButton.setLayoutData(new GridData());
        
        // Shared by both radios: any selection just enables OK, and the choice itself is read from
        // consentButton in okPressed. The null check covers a selection before the button bar
        // exists.
        SelectionAdapter selectionListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                if (okButton != null) {
                    okButton.setEnabled(true);
                }
            }
        };
        consentButton.addSelectionListener(selectionListener);
        
        refuseButton = new Button(choiceGroup, SWT.RADIO);
        refuseButton.setText(Messages.user_refuse_GA);
        refuseButton.setLayoutData(new GridData());
        refuseButton.addSelectionListener(selectionListener);
                
        // Finally return the composite
        return composite;
    }
    
    @Override
    protected void okPressed() 
    {
        // Read before super.okPressed, which closes the dialog and disposes its widgets. Since OK
        // is only enabled after a selection, an unselected consent radio means refuse was chosen.
        boolean userConsented = consentButton.getSelection();
        byte choice = '0';
        if (userConsented)
        {
            choice = '1';
        }
        saveUserChoice(choice);
        super.okPressed();
    }   
    
    /**
     * Creates the parent folders, then writes the one byte, replacing any earlier content, so
     * shouldShowUp returns false from then on. A failure is shown to the user with the path and
     * the exception, and the dialog still closes.
     */
    private void saveUserChoice(byte choice)
    {
        File isipFile = getISIPFile();
        try {
            isipFile.getParentFile().mkdirs();
            Files.write(isipFile.toPath(), new byte[] {choice});
        } catch (Exception e) {
            StringBuilder msgBuilder = new StringBuilder();

            msgBuilder.append(NLS.bind(Messages.fail_to_write_file,
                            isipFile.getPath()));
            msgBuilder.append(System.lineSeparator());
            msgBuilder.append(e.toString());
            ToolViewUtils.showMessage(msgBuilder.toString());
        }
    }
}
