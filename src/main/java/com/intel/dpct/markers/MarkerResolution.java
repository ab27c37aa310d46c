package com.intel.dpct.markers;

import com.intel.dpct.autofix.IFix;

import org.eclipse.cdt.ui.CDTSharedImages;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMarkerResolution2;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * The implementation of {@link IMarkerResolution2}.
 */
@SuppressWarnings("restriction")
class MarkerResolution implements IMarkerResolution2 {

	// we create one instance of this class for each one possible fix
	private IFix fixer = null;
	// a raw message with additional info to help fixer
	private String rawMessage = null;

	/**
	 * One resolution exists per fix. The raw marker message is kept so it can be handed to the fix
	 * command unchanged.
	 */
	public MarkerResolution(IFix fixer, String rawMessage) {
		this.fixer = fixer;
		this.rawMessage = rawMessage;
	}

	/**
	 * This is the label, which is shown in the suggestion popup.
	 */
	@Override
	public String getLabel() {
		// The same hint text is also passed to the command as the warningFixHint parameter.
		return fixer.getFixHint();
	}

	/**
	 * This is the text, which is shown in the hover information and also in the
	 * Eclipse "Quick Fix" dialog. In the "Quick Fix" dialog, the concrete fix 
	 * is listed on the left side whereas the description is shown also on the
	 * right side along with the marker text.
	 */
	@Override
	public String getDescription() {
		// no description is provided
		return null;
	}

	/**
	 * The marker icon.
	 */
	@Override
	public Image getImage() {
		return CDTSharedImages.getImage("icons/obj16/correction_change.gif");
	}

	/**
	 * Implementation which is invoked by the IDE once the quick fix gets selected
	 * by the user. It executes the parametrized fix command for the given marker
	 * and deletes the marker if the command reports success.
	 * @param marker the marker to update
	 */
	@Override
	public void run(IMarker marker) {

		IWorkbench wb = PlatformUI.getWorkbench();
		IHandlerService hs = wb.getService(IHandlerService.class);
		ICommandService cs = wb.getService(ICommandService.class);

		// If the command is not defined, enabled and handled, the quick fix does nothing and the
		// marker stays.
		Command warningFixCmd = cs.getCommand("com.intel.dpct.commands.fixWarningCommand");
		if (!warningFixCmd.isDefined() || !warningFixCmd.isEnabled() || !warningFixCmd.isHandled()) {
			return;
		}

		try {
			// The warningFixCmd defines two parameters
			IParameter parameter = warningFixCmd.getParameter("com.intel.dpct.warningMessage");
			Parameterization paramWarningMsg = new Parameterization(parameter, rawMessage);
			parameter = warningFixCmd.getParameter("com.intel.dpct.warningFixHint");
			Parameterization paramFixHint = new Parameterization(parameter, fixer.getFixHint());
			// instantiate the command
			ParameterizedCommand parmCmd = new ParameterizedCommand(warningFixCmd,
					new Parameterization[] { paramWarningMsg, paramFixHint });

			// The handler's return value alone decides whether the marker is removed.
			Object commandResult = hs.executeCommand(parmCmd, null);

			// Only an Integer result of 0 counts as success. Any other value, null or another type
			// leaves the marker in place.
			if (commandResult instanceof Integer) {
				// if successful remove the marker ...
				boolean finished = ((Integer) commandResult) == Window.OK;

				if (finished) {
					// ... unless it is already gone
					if (marker.exists()) {
						marker.delete();
					}
				}
			}
		} catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException
				| CoreException e) {
			// Failures are only printed. The marker is kept, so the fix can be tried again.
			e.printStackTrace();
		}
	}
}
