/*
 * Helpers that connect migration warning messages to the Eclipse workbench: the named output
 * console, editors opened at a warning's line, cheat sheets and the compatibility tool view.
 * goToFileLocation opens and positions each editor, and openFileSidebySide then uses splitParts,
 * getArea, getPartStacks and insertEditor to place two editors in separate part stacks. The update
 * and remove methods edit a caller-owned list of MigrationMsg in place, each replacing one file's,
 * project's or placeholder set's entries with results from WarningScanUtils. updateMsgsByWorkspace
 * instead builds a new list and pushes it to the view inside a scheduled UI job.
 */
package com.intel.dpct.utils;

import com.intel.dpct.Messages;
import com.intel.dpct.MigrationMsg;
import com.intel.dpct.views.CompatibilityToolView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MArea;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.impl.BasicFactoryImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.internal.cheatsheets.registry.CheatSheetElement;
import org.eclipse.ui.internal.cheatsheets.registry.CheatSheetRegistryReader;
import org.eclipse.ui.internal.cheatsheets.views.CheatSheetView;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Stateless static helpers; most methods read the active workbench window, so they expect a UI
 * context with a window open.
 */
public class ToolViewUtils {

	/**
	 * Get a console by console name.
	 * 
	 * @param clearConsole
	 *            Whether to clear the old console.
	 * @return MessageConsole
	 */
	public static MessageConsole findConsole(boolean clearConsole) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		String name = Messages.console_name;
		IConsoleManager consoleMan = plugin.getConsoleManager();
		IConsole[] existing = consoleMan.getConsoles();
		// Consoles are matched by display name, so the first console named Messages.console_name
		// is reused and cast to MessageConsole; clearing happens only on this reuse path, since a
		// new console starts empty.
		for (int i = 0; i < existing.length; i++)
			if (name.equals(existing[i].getName())) {
				MessageConsole console = (MessageConsole) existing[i];
				if (clearConsole) {
					console.clearConsole();
				}
				return console;
			}
		// no console found, so create a new one
		MessageConsole newConsole = new MessageConsole(name, null);
		// Registering the new console makes later calls find it here instead of creating a second
		// console with the same name.
		consoleMan.addConsoles(new IConsole[] { newConsole });
		return newConsole;
	}

	
	/**
	 * Opens both messages' files, moves the two editors into separate stacks, then activates one;
	 * activation comes last so focus lands on the chosen editor after the moves.
	 */
	public static void openFileSidebySide(MigrationMsg syMsg, MigrationMsg matchedCuMsg, boolean activeSyEditor) {
		IEditorPart syEditorPart = ToolViewUtils.goToFileLocation(syMsg);
		IEditorPart cuEditorPart = ToolViewUtils.goToFileLocation(matchedCuMsg);

		// The e4 model part is reached through the internal PartSite; a null editor gives a null
		// part, and splitParts then does nothing (null sy part) or moves only the sy part (null cu
		// part).
		MPart syPart = syEditorPart == null ? null : ((PartSite) syEditorPart.getSite()).getModel();
		MPart cuPart = cuEditorPart == null ? null : ((PartSite) cuEditorPart.getSite()).getModel();

		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		EModelService modelService = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getService(EModelService.class);
		ToolViewUtils.splitParts(modelService, syPart, cuPart);

		if (activeSyEditor) {
			activePage.activate(syEditorPart);
		} else {
			activePage.activate(cuEditorPart);
		}
	}

	
	public static IEditorPart goToFileLocation(MigrationMsg message) {
		if (message == null) {
			return null;
		}
		// Open file self
		String filePath = message.getFilePath();
		// The start line number
		int lineIndex = message.getLineIndex();
		// Only an existing regular file is opened; a missing path or a directory returns null with
		// no dialog.
		File fileToOpen = new File(filePath);
		IEditorPart editorPart = null;
		if (fileToOpen.exists() && fileToOpen.isFile()) {
			IFileStore fileStore = EFS.getLocalFileSystem().getStore(fileToOpen.toURI());

			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

			try {
				editorPart = IDE.openEditorOnFileStore(page, fileStore);
			} catch (PartInitException e) {
				// An open failure is reported to the user and yields null, the same result as a
				// null message.
				showMessage(NLS.bind(Messages.open_failure, filePath));
				return null;
			}

			if (editorPart instanceof ITextEditor) {
				ITextEditor editor = (ITextEditor) editorPart;
				IDocumentProvider provider = editor.getDocumentProvider();
				IDocument document = provider.getDocument(editor.getEditorInput());
				try {
					int targetOffset = document.getLineOffset(lineIndex - 1);
					// A length of 0 places the caret at the line start without selecting text.
					editor.selectAndReveal(targetOffset, 0);
				} catch (BadLocationException e) {
					showMessage(NLS.bind(Messages.invalid_location, e.getMessage()));
				} finally {
					// The editor is activated even when the line was invalid, so the file is still
					// shown.
					page.activate(editor);
				}
			}
		}
		// A non-text editor is returned unpositioned; callers get null only when the file was not
		// opened.
		return editorPart;
	}

	
	/**
	 * Get part stacks.
	 * 
	 * @param container
	 *            The parent container.
	 * @return The control.
	 */
	public static List<MPartStack> getPartStacks(MPartSashContainer container) {
		// Collects stacks depth-first in child order, descending into nested sash containers; a
		// null container (a part outside any area) yields an empty list.
		List<MPartStack> stackList = new ArrayList<MPartStack>();
		if (container == null) {
			return stackList;
		}
		for (MPartSashContainerElement element : container.getChildren()) {
			if (element instanceof MPartStack) {
				stackList.add((MPartStack) element);
			} else if (element instanceof MPartSashContainer) {
				stackList.addAll(getPartStacks((MPartSashContainer) element));
			}
		}
		return stackList;
	}

	
	public static void splitParts(EModelService modelService, MPart syPart, MPart cuPart) {
		if (modelService == null || syPart == null) {
			return;
		}
		// getArea returns null outside an area, which makes the stack list empty and skips both
		// branches below.
		MArea area = getArea(syPart);
		List<MPartStack> stackList = getPartStacks(area);
		// With a single stack, the cu part is split out into a new stack right of the area's first
		// child, and the list is re-read so the new stack is counted.
		if (stackList.size() == 1 && cuPart != null) {
			insertEditor(modelService, cuPart, syPart, EModelService.RIGHT_OF);
			stackList = getPartStacks(area);
		}
		// The first two stacks in depth-first order receive the sy and cu parts; any further
		// stacks are left as they are.
		if (stackList.size() >= 2) {
			MPartStack syStack = stackList.get(0);
			MPartStack cuStack = stackList.get(1);
			modelService.move(syPart, syStack);
			// Selecting the moved part makes it the visible tab in its stack.
			syStack.setSelectedElement(syPart);
			if (cuPart != null) {
				modelService.move(cuPart, cuStack);
				cuStack.setSelectedElement(cuPart);
			}
		}
	}

	
	public static void insertEditor(EModelService modelService, MPart newPart, MPart existingPart, int where) {
		if (modelService == null || newPart == null || existingPart == null) {
			return;
		}
		// Can not split out the part, if they are not in same container
		if (existingPart.getParent() != newPart.getParent()) {
			return;
		}
		MPartStack newPartStack = createPartStack(newPart);
		// The insert is relative to the area's first child, and a ratio of 0.5 splits the space
		// into equal halves.
		MPartSashContainerElement existingContainer = getArea(existingPart).getChildren().get(0);
		// Move the new part to where
		float ratio = 0.5f;
		modelService.insert(newPartStack, existingContainer, where, ratio);
	}

	
	public static MPartStack createPartStack(MPart childPart) {
		// The new stack is created empty with the factory, and the given part is its only child.
		MPartStack newStack = BasicFactoryImpl.eINSTANCE.createPartStack();
		newStack.getChildren().add(childPart);
		return newStack;
	}

	
	/**
	 * Returns null when the part is not nested inside an MArea, e.g. in a detached window.
	 */
	public static MArea getArea(MPart part) {
		if (part == null) {
			return null;
		}
		MElementContainer parent = part.getParent();
		// Walks up the parent chain until an MArea or the top is reached.
		while (parent != null && !(parent instanceof MArea)) {
			parent = ((MUIElement) parent).getParent();
		}
		return (MArea) parent;
	}

	
	/**
	 * To validate whether the cheat sheet has been registered in cheat sheet
	 * view
	 * 
	 * @param message
	 * @return
	 */
	public static boolean isCheatSheetRegistered(MigrationMsg message) {
		if (message == null) {
			return false;
		}
		// Warning IDs are lowercased and prefixed, so ID "ABC" is looked up as
		// "com.intel.dpct.cheatsheets.abc"; openCheatSheet builds the same string, so the two
		// methods agree.
		String cheatSheetID = "com.intel.dpct.cheatsheets." + message.getID().toLowerCase(); //$NON-NLS-1$
		CheatSheetElement element = CheatSheetRegistryReader.getInstance().findCheatSheet(cheatSheetID);
		if (element != null) {
			return true;
		}
		return false;
	}

	/**
	 * Open the related cheat sheet and active the first page.
	 * 
	 * @param message
	 */
	public static void openCheatSheet(MigrationMsg message) {
		// The message is not checked for null here, unlike isCheatSheetRegistered.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		String warningID = message.getID();
		try {
			CheatSheetView view = (CheatSheetView) page.showView("org.eclipse.ui.cheatsheets.views.CheatSheetView"); //$NON-NLS-1$
			String cheatSheetID = "com.intel.dpct.cheatsheets." + warningID.toLowerCase(); //$NON-NLS-1$
			view.setInput(cheatSheetID);
			// Advancing past the intro item starts the cheat sheet at its first step.
			view.getCheatSheetViewer().advanceIntroItem();
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	public static void showMessage(String message) {
		// When the window has no shell, the message is dropped without any dialog.
		Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		if (activeShell != null) {
			MessageDialog.openInformation(activeShell, Messages.dpct_dialog_title, message);
		}
	}

	
	/**
	 * With restore false this only finds an open view and returns null otherwise; with restore
	 * true a closed view is opened, and a failure to open still returns null.
	 */
	public static CompatibilityToolView getCompatibilityToolView(boolean restore) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart viewPart = page.findView("com.intel.dpct.views.CompatibilityToolView"); //$NON-NLS-1$
		if (viewPart == null && restore) {
			try {
				viewPart = page.showView("com.intel.dpct.views.CompatibilityToolView"); //$NON-NLS-1$
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		}
		return (CompatibilityToolView) viewPart;
	}

	
	public static void activateCompatibilityToolView() {
		// The lookup and activation run inside a UI job scheduled through JobUtils, so this call
		// returns before the view is shown.
		JobUtils.scheduleUIJob(() -> {
			CompatibilityToolView view = ToolViewUtils.getCompatibilityToolView(true);
			if (view != null) {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(view);
			}
		});
	}

	
	/**
	 * Replaces one project's placeholder messages with one placeholder per unpaired CUDA message
	 * from the project's translation log; because the old placeholders are removed first, repeated
	 * calls do not pile up duplicates.
	 */
	public static void updateMsgsByTransLog(String filePath, List<MigrationMsg> existingMsgs) {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(filePath));
		if (file == null || !file.exists()) {
			return;
		}
		IProject project = file.getProject();
		if (project == null) {
			return;
		}
		// Remove the old place holder messages.
		existingMsgs.removeIf(m -> (m.getProjectPath().equals(project.getLocation().toString())) && m.isPlaceHolder());

		// Find new unpaired CUDA message.
		List<MigrationMsg> msgList = new ArrayList<>();
		for (MigrationMsg msg : WarningScanUtils.getMsgFromTransLog(project).getUnpairedCuMsgs()) {
			// A placeholder has an empty path and carries the unpaired CUDA message as its matched
			// message, so the list can show CUDA entries that have no migrated counterpart.
			MigrationMsg placeHolderMsg = new MigrationMsg("", project);
			// The place holder message.
			placeHolderMsg.setPlaceHolder(true);
			// Store the unpaired CUDA message.
			placeHolderMsg.setMatchedMsg(msg);
			msgList.add(placeHolderMsg);
		}

		// Add the newly generated place holder messages.
		existingMsgs.addAll(msgList);
	}

	
	/**
	 * Update messages and existing messages for single migration.
	 * 
	 * @param filePath
	 * @param existingMsgs
	 */
	public static void updateMsgsByFile(String filePath, List<MigrationMsg> existingMsgs) {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(filePath));
		if (file == null || !file.exists()) {
			return;
		}
		IProject project = file.getProject();
		if (project == null) {
			return;
		}
		// Get all cached messages for current project.
		Map<String, MigrationMsg> cachedCuMsgs = WarningScanUtils.getMsgFromTransLog(project).getPairedCuMsgs();

		// The warnings for the current file.
		MigrationMsg[] msgs = WarningScanUtils.parseWarningPerFile(filePath, project, cachedCuMsgs);

		// Remove the old messages
		existingMsgs.removeIf(m -> (m.getFilePath().equals(filePath) && !m.getFixed()));

		// Add the new warnings for this file.
		existingMsgs.addAll(Arrays.asList(msgs));
	}

	/**
	 * Same refresh as updateMsgsByFile, but scoped to the project location; a project that does
	 * not exist changes nothing.
	 */
	public static void updateMsgsByProject(IProject project, List<MigrationMsg> existingMsgs) {
		if (project == null || !project.exists()) {
			return;
		}
		MigrationMsg[] msgs = WarningScanUtils.parseWarningPerProject(project);
		String projectPath = project.getLocation().toString();

		// Remove the old messages
		existingMsgs.removeIf(m -> (m.getProjectPath().equals(projectPath) && !m.getFixed()));

		// Add the new warnings for this project.
		existingMsgs.addAll(Arrays.asList(msgs));
	}

	
	/**
	 * Remove all warning messages of the specified project.
	 * 
	 * @param project
	 *            The project.
	 */
	public static void removeMsgsByProject(IProject project, List<MigrationMsg> existingMsgs) {
		if (project == null) {
			return;
		}
		// Matches on project name rather than location, and removes fixed messages too.
		existingMsgs.removeIf(m -> m.getProjectName().equals(project.getName()));
	}

	
	/**
	 * Remove all warning messages for the specified file.
	 * 
	 * @param filePath
	 *            The absolute file path.
	 */
	public static void removeMsgsByFile(String filePath, List<MigrationMsg> existingMsgs) {
		// Unlike the update methods, this does not require the file to exist, so messages for a
		// deleted file can still be removed as long as its location maps into the workspace.
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(filePath));
		if (file == null) {
			return;
		}
		IProject project = file.getProject();
		if (project == null) {
			return;
		}
		existingMsgs.removeIf(m -> (m.getFilePath().equals(filePath)));
	}

	/**
	 * Update messages by workspace.
	 */
	public static void updateMsgsByWorkspace() {
		// The workspace scan runs on the calling thread; only the view update is scheduled, and
		// the view is not opened if it is closed.
		MigrationMsg[] msgs = WarningScanUtils.parseWarningInWorkspace();
		JobUtils.scheduleUIJob(() -> {
			CompatibilityToolView view = ToolViewUtils.getCompatibilityToolView(false);
			if (view == null) {
				return;
			}
			List<MigrationMsg> existingMsgs = new ArrayList<>();
			existingMsgs.addAll(Arrays.asList(msgs));
			// The view's input is replaced with the new scan results, which drops earlier entries,
			// including those marked fixed.
			view.setInput(existingMsgs.toArray(new MigrationMsg[existingMsgs.size()]));
		});
	}
}
