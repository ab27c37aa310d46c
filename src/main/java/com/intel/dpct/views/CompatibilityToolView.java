/*
 * An Eclipse view part that lists migration messages in a sortable, virtual table and mirrors the
 * unfixed ones as warning markers on workspace files. It also offers context-menu and toolbar
 * actions for those messages. createPartControl builds the table and columns, restoring column
 * widths from the memento kept by init, which saveState writes back. It then wires listeners and
 * actions and schedules a workspace job to load messages. New input goes through setInput, which
 * sorts it by source location, clears every warning marker in one background job and recreates
 * markers in another. appendInput and the remove action rebuild the array and route it through
 * setInput.
 */
package com.intel.dpct.views;

import com.intel.dpct.Messages;
import com.intel.dpct.MigrationMsg;
import com.intel.dpct.MsgFieldType;
import com.intel.dpct.ui.QuickFixWizard;
import com.intel.dpct.utils.ASTUtils;
import com.intel.dpct.utils.JobUtils;
import com.intel.dpct.utils.ToolViewUtils;
import com.intel.dpct.views.misc.ColumnLabelProviderFactory;
import com.intel.dpct.views.misc.SortSelectionAdapter;
import com.intel.dpct.views.misc.ToolViewMouseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class CompatibilityToolView extends ViewPart {
  /**
   * Also used as the name of the memento child that holds column widths, and as the prefix of each
   * width key.
   */
  public static final String COMPATIBILITY_TOOL_VIEW_ID = "com.intel.dpct.views.CompatibilityToolView";

  /**
   * Help context attached to the table control in createPartControl.
   */
  public static final String COMPATIBILITY_TOOL_VIEW_HELP_ID = "com.intel.dpct.CompatibilityToolView";

  /** the table viewer */
  private TableViewer viewer;
  /**
   * Also serves as doubleClickAction, so a double click and the Go To menu item do the same thing.
   */
  private Action goToAction;
  private Action doubleClickAction;
  private Action helpAction;
  private Action quickFixAction;
  private Action filterAction;
  private Action unfilterAction;
  private Action removeWarningAction;
  /**
   * Kept from init so createColumns can restore column widths; null when the workbench supplies no
   * saved state.
   */
  private IMemento memento;

  /**
   * Get the table viewer
   * 
   * @return the table viewer
   */
  public TableViewer getTableViewer() {
    return viewer;
  }

  @Override
  public void init(IViewSite site, IMemento memento) throws PartInitException {
    // Stored before the controls exist because createPartControl, and through it createColumns,
    // runs after init and reads this field.
    this.memento = memento;
    super.init(site, memento);
  }

  @Override
  public void saveState(IMemento memento) {
    // Widths go under one child, keyed by view ID plus column index, so column 2's key is the ID
    // followed by "2"; createColumns reads the same keys back.
    IMemento child =
        (memento != null) ? memento.createChild(COMPATIBILITY_TOOL_VIEW_ID) : null;
    if (child != null) {
      for (TableColumn tableColumn : viewer.getTable().getColumns()) {
        int colIndex = viewer.getTable().indexOf(tableColumn);
        String key = COMPATIBILITY_TOOL_VIEW_ID + Integer.toString(colIndex);
        child.putInteger(key, tableColumn.getWidth());
      }

    }
    super.saveState(memento);
  }

  @Override
  public void createPartControl(Composite parent) {
    Composite tableComposite = new Composite(parent, SWT.NONE);
    tableComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    TableColumnLayout tableColumnLayout = new TableColumnLayout();
    tableComposite.setLayout(tableColumnLayout);
    // SINGLE selection means getFirstElement is always the only selected message; VIRTUAL creates
    // table items lazily as rows become visible.
    viewer =
        new TableViewer(tableComposite,
            SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
    viewer.setContentProvider(ArrayContentProvider.getInstance());
    // Hash lookup maps elements to items through equals and hashCode, so those methods on
    // MigrationMsg decide which row setSelection finds.
    viewer.setUseHashlookup(true);
    viewer.getTable().setHeaderVisible(true);
    viewer.getTable().setLinesVisible(true);
    ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);
    // Columns must be created after the viewer and before any input is set, because each column's
    // label provider renders the rows.
    createColumns(tableColumnLayout);
    // One listener object receives mouse move, click and hover events for the table.
    ToolViewMouseListener mouseListener = new ToolViewMouseListener(viewer);
    viewer.getTable().addMouseMoveListener(mouseListener);
    viewer.getTable().addMouseListener(mouseListener);
    viewer.getTable().addMouseTrackListener(mouseListener);
    IWorkbench workbench = PlatformUI.getWorkbench();
    if (workbench != null) {
      workbench.getHelpSystem().setHelp(viewer.getControl(), COMPATIBILITY_TOOL_VIEW_HELP_ID);
    }

    // Make the selection available to other views
    getSite().setSelectionProvider(viewer);

    // The actions must exist before the menu, toolbar and double-click hooks, which add or run
    // these fields.
    makeActions();
    hookContextMenu();
    hookDoubleClickAction();
    contributeToActionBars();
    // The initial fill runs in a workspace job after the viewer exists, keeping the scan off the
    // part-creation path.
    JobUtils.scheduleWorkspaceJob(() -> {
      ToolViewUtils.updateMsgsByWorkspace();
    });
  }

  /**
   * A null argument counts as empty. With 3 existing and 2 new messages, setInput receives a
   * 5-element array and re-sorts it, so the appended order is not kept.
   */
  public void appendInput(MigrationMsg[] newMsgs) {
    if (newMsgs == null) {
      newMsgs = new MigrationMsg[0];
    }
    // The cast holds because setInput only ever sets MigrationMsg arrays as input.
    MigrationMsg[] existingMsgs = (MigrationMsg[]) viewer.getInput();
    List<MigrationMsg> msgList = new ArrayList<MigrationMsg>();
    if (existingMsgs != null) {
      msgList.addAll(Arrays.asList(existingMsgs));
    }
    msgList.addAll(Arrays.asList(newMsgs));
    setInput(msgList.toArray(new MigrationMsg[0]));
  }

  public void setInput(MigrationMsg[] newMsgs) {
    viewer.getTable().deselectAll();
    // Markers are rebuilt from scratch: this job deletes every marker of exactly this type
    // (subtypes excluded) on all resources at any depth.
    JobUtils.scheduleWorkspaceJob(() -> {
      try {
        ResourcesPlugin.getWorkspace().getRoot().deleteMarkers("com.intel.dpct.warningMarker", false, IResource.DEPTH_INFINITE);
      } catch (CoreException e) {
        e.printStackTrace();
      }
    });
    if (newMsgs == null) {
      viewer.setInput(new MigrationMsg[0]);
    } else {
      // Sorting happens in place, so the caller's array is reordered and itself becomes the viewer
      // input.
      Arrays.sort(newMsgs, MigrationMsg.getComparator(MsgFieldType.SRC_LOC, true));
      viewer.setInput(newMsgs);
      // Marker creation runs as a separate workspace job rather than on the calling thread.
      JobUtils.scheduleWorkspaceJob(() -> {
        updateMarkers(newMsgs);
      });
    }
    viewer.refresh();
  }

  /**
   * Groups messages by file path so each workspace file is resolved once. For example, two
   * messages in one file (one fixed) and one in another make two groups and yield two markers.
   */
  private void updateMarkers(MigrationMsg[] newMsgs) {
    Map<String, List<MigrationMsg>> msgMap = new HashMap<String, List<MigrationMsg>>();
    for (MigrationMsg msg : newMsgs) {
      // The first message seen for a path starts an empty list for it.
      if (!msgMap.containsKey(msg.getFilePath())) {
        msgMap.put(msg.getFilePath(), new ArrayList<>());
      }
      msgMap.get(msg.getFilePath()).add(msg);
    }

    for (Map.Entry<String, List<MigrationMsg>> entry : msgMap.entrySet()) {
      String filePath = entry.getKey();
      // Maps an absolute file-system path to a workspace file; paths outside the workspace or not
      // on disk get no markers.
      IFile file =
          ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(filePath));
      if (file != null && file.exists()) {
        // The try wraps the whole loop for one file, so a CoreException stops the remaining
        // markers for that file only, and other files still get theirs.
        try {
          for (MigrationMsg msg : entry.getValue()) {
            // Fixed messages stay in the table but get no marker.
            if (msg.getFixed()) {
              continue;
            }
            IMarker marker =
                file.createMarker("com.intel.dpct.warningMarker");
            marker.setAttribute(IMarker.LINE_NUMBER, msg.getLineIndex());
            marker.setAttribute(IMarker.MESSAGE, msg.getMessage());
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
            marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
            // The message's full toString form is kept in a custom attribute next to the display
            // text.
            marker.setAttribute(
                "com.intel.dpct.MigrationMsg.rawMessage", msg.toString());
          }
        } catch (CoreException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Never returns null: an unset input yields an empty array.
   */
  public MigrationMsg[] getInput() {
    Object input = getTableViewer().getInput();
    return (input != null) ? (MigrationMsg[]) input : new MigrationMsg[0];
  }

  /**
   * Returns null when nothing is selected, since the first element of an empty selection is null.
   */
  public MigrationMsg getSelectedMsg() {
    IStructuredSelection selection = viewer.getStructuredSelection();
    if (selection != null) {
      return (MigrationMsg) selection.getFirstElement();
    }
    return null;
  }

  /**
   * Prefers an equal message in the input. Otherwise it takes the first message whose source
   * location compares equal to the hint's. It returns true only if the viewer really ends up
   * selecting it.
   */
  public boolean setSelectedMsg(MigrationMsg hintMsg) {
    if (viewer == null) {
      return false;
    }
    MigrationMsg[] existingMsgs = (MigrationMsg[]) viewer.getInput();
    if (existingMsgs == null) {
      return false;
    }
    MigrationMsg msgToSelect = null;
    if (Arrays.asList(existingMsgs).contains(hintMsg)) {
      msgToSelect = hintMsg;
    } else {
      Comparator<MigrationMsg> comparator = MigrationMsg.getComparator(MsgFieldType.SRC_LOC, true);
      msgToSelect = Arrays.asList(existingMsgs).stream().filter(m-> comparator.compare(m, hintMsg) == 0).findFirst().orElse(null);
    }
    
    if (msgToSelect != null) {
      ISelection selection = new StructuredSelection(msgToSelect);
      viewer.setSelection(selection);
      // The identity check catches cases where the selection did not take, for example when a
      // filter hides the chosen message.
      if (getSelectedMsg() == msgToSelect) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create the columns
   */
  private void createColumns(TableColumnLayout tableColumnLayout) {
    // The header string is entries like "File=200;Line=50", giving the titles File and Line with
    // default widths 200 and 50.
    String headerSeparator = ";";
    String keySeparator = "=";
    String[] titleWidthPair = Messages.view_column_headers.split(headerSeparator);
    String[] titles = new String[titleWidthPair.length];
    int[] widths = new int[titleWidthPair.length];
    IMemento child =
        (memento != null) ? memento.getChild(COMPATIBILITY_TOOL_VIEW_ID) : null;
    for (int index = 0; index != titleWidthPair.length; index++) {
      String[] elements = titleWidthPair[index].trim().split(keySeparator);
      titles[index] = elements[0].trim();
      // Uses the same key scheme as saveState: view ID plus column index. Saved widths take
      // precedence over the defaults in the header string; a column without one takes its default.
      String key = COMPATIBILITY_TOOL_VIEW_ID + Integer.toString(index);
      if (child != null && child.getInteger(key) != null) {
        widths[index] = child.getInteger(key);
      } else {
        // With no saved width, each entry must carry a number after the key separator.
        widths[index] = Integer.valueOf(elements[1].trim());
      }
    }
    TableViewerColumn[] tableViewerColumns = new TableViewerColumn[titles.length];
    for (int index = 0; index != tableViewerColumns.length; index++) {
      tableViewerColumns[index] = new TableViewerColumn(viewer, SWT.NONE, index);
      // Column i shows the i-th MsgFieldType constant, so the header order must follow the enum's
      // declaration order and must not list more entries than there are constants.
      MsgFieldType msgField = MsgFieldType.values()[index];
      tableViewerColumns[index]
          .setLabelProvider(ColumnLabelProviderFactory.CreateColumnLabelProvider(msgField));
      tableColumnLayout.setColumnData(tableViewerColumns[index].getColumn(),
          new ColumnPixelData(widths[index], true, true));
    }
    // One adapter serves all headers; clicking a header sorts by that column.
    SortSelectionAdapter sortSelectionAdapter = new SortSelectionAdapter(viewer);
    for (int index = 0; index != tableViewerColumns.length; index++) {
      TableColumn tableColumn = tableViewerColumns[index].getColumn();
      tableColumn.setText(titles[index]);
      tableColumn.addSelectionListener(sortSelectionAdapter);
    }
  }

  private void hookContextMenu() {
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    // The menu is emptied before each showing and refilled by fillContextMenu.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      @Override
      public void menuAboutToShow(IMenuManager manager) {
        CompatibilityToolView.this.fillContextMenu(manager);
      }
    });
    Menu menu = menuMgr.createContextMenu(viewer.getControl());
    viewer.getControl().setMenu(menu);
    // Registering with the site lets object contributions from other plug-ins target this viewer's
    // selection.
    getSite().registerContextMenu(menuMgr, viewer);
  }

  private void contributeToActionBars() {
    IActionBars bars = getViewSite().getActionBars();
    fillLocalToolBar(bars.getToolBarManager());
  }

  /**
   * All four actions are always listed; each checks the current selection itself when run.
   */
  private void fillContextMenu(IMenuManager manager) {
    manager.add(goToAction);
    manager.add(helpAction);
    manager.add(quickFixAction);
    manager.add(removeWarningAction);
    // Other plug-ins can contribute their actions here
    manager.add(new Separator("additions"));
  }

  private void fillLocalToolBar(IToolBarManager manager) {
    manager.add(filterAction);
    manager.add(new Separator("additions"));
    manager.add(unfilterAction);
  }

  private void makeActions() {
    // Each press adds a filter that hides fixed messages; unfilterAction removes all filters at
    // once.
    filterAction = new Action() {
      @Override
      public void run() {
        viewer.addFilter(new ViewerFilter() {
          @Override
          public boolean select(Viewer viewer, Object parentElement, Object element) {
            return !((MigrationMsg) element).getFixed();
          }

        });
      }
    };
    filterAction.setText(Messages.filter_show_fixed);
    filterAction.setToolTipText(Messages.filter_show_fixed_tip);

    unfilterAction = new Action() {
      @Override
      public void run() {
        // Clears every filter, then redraws so the hidden fixed messages reappear.
        viewer.resetFilters();
        viewer.refresh();
      }
    };
    unfilterAction.setText(Messages.filter_show_all);
    unfilterAction.setToolTipText(Messages.filter_show_all_tip);

    removeWarningAction = new Action() {
      @Override
      public void run() {
        IStructuredSelection selection = viewer.getStructuredSelection();
        if (selection != null) {
          Object obj = selection.getFirstElement();
          if (obj instanceof MigrationMsg) {
            MigrationMsg selectedMsg = (MigrationMsg) obj;
            // Fixed and placeholder messages are removed from the list directly. Going through
            // setInput also rebuilds the markers. Other messages are handed to ASTUtils, which
            // works asynchronously.
            if (selectedMsg.getFixed() || selectedMsg.isPlaceHolder()) {
              List<MigrationMsg> msgList = new ArrayList<MigrationMsg>();
              msgList.addAll(Arrays.asList(getInput()));
              // Removes the first element equal to the selection.
              msgList.remove(selectedMsg);
              setInput(msgList.toArray(new MigrationMsg[0]));
            } else {
              ASTUtils.removeWarningAsync(selectedMsg);
            }
          }
        }
      }
    };
    removeWarningAction.setText(Messages.action_remove);

    goToAction = new Action() {
      @Override
      public void run() {
        IStructuredSelection selection = viewer.getStructuredSelection();
        if (selection != null) {
          Object obj = selection.getFirstElement();
          if (obj instanceof MigrationMsg) {
            ToolViewUtils.goToFileLocation((MigrationMsg) obj);
          }
        }
      }
    };
    goToAction.setText(Messages.go_to);
    goToAction.setToolTipText(Messages.goto_tool_tip);
    // Aliasing means changing goToAction also changes double-click behaviour.
    doubleClickAction = goToAction;

    helpAction = new Action() {
      @Override
      public void run() {
        IStructuredSelection selection = viewer.getStructuredSelection();
        if (selection != null) {
          Object obj = selection.getFirstElement();
          if (obj instanceof MigrationMsg) {
            ToolViewUtils.openCheatSheet((MigrationMsg) obj);
          }
        }
      }
    };
    helpAction.setText(Messages.action_help);

    quickFixAction = new Action() {
      @Override
      public void run() {
        IStructuredSelection selection = viewer.getStructuredSelection();
        if (selection != null) {
          Object obj = selection.getFirstElement();
          if (obj instanceof MigrationMsg) {
            MigrationMsg selectedMsg = (MigrationMsg) obj;
            // Fixed messages open no wizard.
            if (selectedMsg.getFixed()) {
              return;
            }
            // Display.getCurrent is valid here because actions run on the UI thread.
            Shell shell = Display.getCurrent().getActiveShell();
            // The editor jumps to the message's location before the wizard opens over it.
            ToolViewUtils.goToFileLocation(selectedMsg);
            WizardDialog dialog = new WizardDialog(shell, new QuickFixWizard(selectedMsg));
            dialog.open();
          }
        }
      }
    };
    quickFixAction.setText(Messages.action_fix);
  }

  private void hookDoubleClickAction() {
    viewer.addDoubleClickListener(new IDoubleClickListener() {
      @Override
      public void doubleClick(DoubleClickEvent event) {
        // The field is read at click time, so makeActions must have run before the first double
        // click.
        doubleClickAction.run();
      }
    });
  }

  /**
   * Passing the focus request to the viewer's control.
   */
  @Override
  public void setFocus() {
    // Requires createPartControl to have run, since viewer is null until then.
    viewer.getControl().setFocus();
  }
}
