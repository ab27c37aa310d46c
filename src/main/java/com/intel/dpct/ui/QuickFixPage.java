/*
 * Builds a wizard page that pairs one migration message with the fixes offered for its ID and with
 * every other unfixed message of the same ID from the compatibility tool view. createControl lays
 * out the widgets and then calls setInput to fill both tables. It then calls addListeners, and
 * every listener re-runs canPageComplete. The wizard reads the outcome through getSelectedFix,
 * getSelectedProblems and getInputValue. For ID DPCT1005 the page also parses the flagged source
 * line and offers the integer literal of a version comparison for editing.
 */
package com.intel.dpct.ui;

import com.intel.dpct.Messages;
import com.intel.dpct.MigrationMsg;
import com.intel.dpct.MsgFieldType;
import com.intel.dpct.autofix.FixerFactory;
import com.intel.dpct.autofix.IFix;
import com.intel.dpct.utils.ASTUtils;
import com.intel.dpct.utils.ToolViewUtils;
import com.intel.dpct.views.CompatibilityToolView;
import com.intel.dpct.views.misc.TextColumnLabelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.model.ASTStringUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class QuickFixPage extends WizardPage {

  private TableViewer fixViewer;

  private CheckboxTableViewer problemViewer;

  private Button selectAll, deselectAll;

  /**
   * Created only in createControl for DPCT1005, and only when one expression part parses as an
   * integer; otherwise it stays null, which turns off input validation and the modify listener.
   */
  private Text text;

  private MigrationMsg selectedMsg;
  private String fixHint;

  public QuickFixPage(String pageName, MigrationMsg msg, String fixHint) {
    super(pageName);

    this.selectedMsg = msg;
    this.fixHint = fixHint;
    setTitle(Messages.title_auto_fix);

    // The split is limited to two pieces at the first period, so "Foo bar. More text" shows "Foo
    // bar"; a message with no period is shown whole.
    String info = msg.getMessage().split("\\.", 2)[0];
    setMessage(info, IMessageProvider.INFORMATION);
  }

  /**
   * Returns the trimmed field text, or null when no input field was built.
   */
  public String getInputValue() {
    if (text != null) return text.getText().trim();
    else
      return null;
  }

  /**
   * Checked rows in table order; the wizard copies these into a MigrationMsg array.
   */
  public Object[] getSelectedProblems() {
    return problemViewer.getCheckedElements();
  }

  /**
   * A single column lists each IFix by its fix hint, and the column takes the full width with
   * weight 100; setInput fills the table later.
   */
  private Composite createFixViewer(Composite composite) {
    Composite tableComposite = new Composite(composite, SWT.NONE);

    tableComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    TableColumnLayout tableColumnLayout = new TableColumnLayout();
    tableComposite.setLayout(tableColumnLayout);

    fixViewer = new TableViewer(tableComposite, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
    fixViewer.setContentProvider(ArrayContentProvider.getInstance());

    final TableViewerColumn tableViewerColumn = new TableViewerColumn(fixViewer, SWT.NONE, 0);
    tableViewerColumn.setLabelProvider(
        new TextColumnLabelProvider() {

          @Override
          public String getText(Object element) {
            if (element instanceof IFix) {
              IFix fixer = (IFix) element;
              return fixer.getFixHint();
            }
            return null;
          }
        });
    tableColumnLayout.setColumnData(
        tableViewerColumn.getColumn(), new ColumnWeightData(100, true));

    return tableComposite;
  }

  /**
   * The resource column (weight 70) shows the file name, shows the full path as a tooltip and
   * picks an icon from the message type; the location column (weight 30) shows "Line N".
   */
  private void createProblemColumns(TableColumnLayout tableColumnLayout) {
    TableViewerColumn tableViewerColumn = new TableViewerColumn(problemViewer, SWT.NONE, 0);

    tableViewerColumn.setLabelProvider(
        new TextColumnLabelProvider() {

          @Override
          public String getText(Object element) {
            if (element instanceof MigrationMsg) {
              String filePath = ((MigrationMsg) element).getFilePath();
              return new File(filePath).getName();
            }
            return null;
          }

          // Casts without a type check, so it relies on the input holding only MigrationMsg. The
          // type is matched case-insensitively by substring, with "warning" tested before "error";
          // any other type gets no icon.
          public Image getImage(Object obj) {
            MigrationMsg msg = (MigrationMsg) obj;
            String msgType = msg.getType().toLowerCase();
            Image labelImage = null;
            if (msgType.contains("warning")) {
              labelImage = PlatformUI.getWorkbench().getSharedImages().
                      getImage(ISharedImages.IMG_OBJS_WARN_TSK);
            } else if (msgType.contains("error")) {
              labelImage = PlatformUI.getWorkbench().getSharedImages().
                      getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
            }
            return labelImage;
          }

          @Override
          public String getToolTipText(Object element) {
            if (element instanceof MigrationMsg) {
              return ((MigrationMsg) element).getFilePath();
            }
            return null;
          }
        });

    tableViewerColumn.getColumn().setText(Messages.title_resource);

    tableColumnLayout.setColumnData(
        tableViewerColumn.getColumn(), new ColumnWeightData(70, true));

    tableViewerColumn = new TableViewerColumn(problemViewer, SWT.NONE, 1);

    tableViewerColumn.setLabelProvider(
        new TextColumnLabelProvider() {

          @Override
          public String getText(Object element) {
            if (element instanceof MigrationMsg) {
              return "Line " + ((MigrationMsg) element).getLineIndex();
            }
            return null;
          }
        });

    tableViewerColumn.getColumn().setText(Messages.title_location);

    tableColumnLayout.setColumnData(
        tableViewerColumn.getColumn(), new ColumnWeightData(30, true));
  }

  /**
   * Yields the first selected element when it is an IFix, or null when nothing is selected.
   */
  public IFix getSelectedFix() {
    ISelection selection = fixViewer.getSelection();
    if (selection instanceof IStructuredSelection) {
      Object first = ((IStructuredSelection) selection).getFirstElement();
      if (first instanceof IFix) {
        return (IFix) first;
      }
    }
    return null;
  }

  private Composite createProblemViewer(Composite composite) {
    Composite tableComposite = new Composite(composite, SWT.NONE);

    tableComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

    TableColumnLayout tableColumnLayout = new TableColumnLayout();

    tableComposite.setLayout(tableColumnLayout);

    // SWT.SINGLE limits row selection only; any number of rows can still be checked.
    problemViewer =
        CheckboxTableViewer.newCheckList(
            tableComposite, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

    problemViewer.setContentProvider(ArrayContentProvider.getInstance());

    problemViewer.getTable().setLinesVisible(true);

    problemViewer.getTable().setHeaderVisible(true);

    createProblemColumns(tableColumnLayout);

    // Turns on the tooltips that the resource column supplies through getToolTipText.
    ColumnViewerToolTipSupport.enableFor(problemViewer, ToolTip.NO_RECREATE);

    return tableComposite;
  }

  private Composite createButtons(Composite control) {
    Composite buttonComposite = new Composite(control, SWT.NONE);
    // With fill set, both buttons in the vertical row get the same width.
    RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
    rowLayout.fill = true;
    buttonComposite.setLayout(rowLayout);

    selectAll = new Button(buttonComposite, SWT.PUSH);
    selectAll.setText(Messages.btn_select_all);

    deselectAll = new Button(buttonComposite, SWT.PUSH);
    deselectAll.setText(Messages.btn_deselect_all);

    return buttonComposite;
  }

  /**
   * When the factory returns null or an empty list the fix table keeps no input, so nothing is
   * selected and validateFixSelection keeps the page incomplete.
   */
  private void setInput() {
    List<IFix> fixerList = FixerFactory.getFixers(selectedMsg.getID(), fixHint);
    if (fixerList != null && fixerList.size() > 0) {
      fixViewer.setInput(fixerList.toArray());
    }
    // The first fix is preselected so a single offered fix needs no click.
    if (fixViewer.getTable().getItemCount() > 0) {
      fixViewer.setSelection(new StructuredSelection(fixViewer.getElementAt(0)));
    }

    // The list's first entry, when present, is the selected message itself; only that entry starts
    // out checked, which satisfies validateProblemSelection.
    List<MigrationMsg> msgsOfSameWarning = getSameWarningMsgs();
    if (msgsOfSameWarning.size() > 0) {
      problemViewer.setInput(msgsOfSameWarning.toArray());
      problemViewer.setChecked(msgsOfSameWarning.get(0), true);
    }
  }

  /**
   * Scans the view's input for unfixed messages with the selected ID. A message whose source
   * location compares equal to the selected one becomes the head of the list, and all others keep
   * view order. If several match the location, the last one scanned is kept. Example: A at x, B at
   * y and C at x, with selected at x, give [C, B]. The list is empty when the view is not open.
   */
  private List<MigrationMsg> getSameWarningMsgs() {
    List<MigrationMsg> msgsOfSameWarning = new ArrayList<MigrationMsg>();
    CompatibilityToolView compatibilityToolView = ToolViewUtils.getCompatibilityToolView(false);

    if (compatibilityToolView != null) {
      MigrationMsg[] msgInCompView = compatibilityToolView.getInput();
      Comparator<MigrationMsg> comparator =
          MigrationMsg.getComparator(MsgFieldType.SRC_LOC, true);
      MigrationMsg matchedMsgInCompView = null;
      for (MigrationMsg msg : msgInCompView) {
        if (!msg.getFixed() && msg.getID().equals(selectedMsg.getID())) {
          if (comparator.compare(msg, selectedMsg) != 0) msgsOfSameWarning.add(msg);
          else matchedMsgInCompView = msg;
        }
      }
      if (matchedMsgInCompView != null) msgsOfSameWarning.add(0, matchedMsgInCompView);

      return msgsOfSameWarning;
    }
    return msgsOfSameWarning;
  }

  /**
   * Changing the fix refreshes the problem labels and re-checks completion; Deselect All sets the
   * page incomplete directly because no row can then be checked.
   */
  private void addListeners() {
    fixViewer.addSelectionChangedListener(
        new ISelectionChangedListener() {

          @Override
          public void selectionChanged(SelectionChangedEvent event) {
            problemViewer.refresh();
            setPageComplete(canPageComplete());
          }
        });

    problemViewer.addCheckStateListener(
        new ICheckStateListener() {

          @Override
          public void checkStateChanged(CheckStateChangedEvent event) {
            setPageComplete(canPageComplete());
          }
        });

    selectAll.addSelectionListener(
        new SelectionAdapter() {

          @Override
          public void widgetSelected(SelectionEvent e) {
            problemViewer.setAllChecked(true);
            setPageComplete(canPageComplete());
          }
        });

    deselectAll.addSelectionListener(
        new SelectionAdapter() {

          @Override
          public void widgetSelected(SelectionEvent e) {
            problemViewer.setAllChecked(false);
            setPageComplete(false);
          }
        });

    // Only attached when the DPCT1005 input field exists, so createControl must create the field
    // before calling this.
    if (text != null)
      text.addModifyListener(
          new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
              setPageComplete(canPageComplete());
            }
          });
  }

  /**
   * Applies only when the input field exists and a fix is selected, and the check uses the page's
   * message ID. The text must be one run of digits with optional surrounding whitespace, so " 12 "
   * passes while "-1" and "1.5" fail; every other case passes.
   */
  private boolean validateInput() {
    if (text != null) {
      String input = text.getText();
      IFix fixer = getSelectedFix();
      if (fixer != null && selectedMsg.getID().equals("DPCT1005")) {
        return Pattern.matches("\\s*\\d+\\s*", input);
      }
    }
    return true;
  }

  private boolean canPageComplete() {
    if (!validateInput() || !validateFixSelection() || !validateProblemSelection()) return false;
    return true;
  }

  /**
   * Needs at least one checked row, and the first checked row must be the first input row, so the
   * top message has to stay checked. With input [C, B], checking only B fails. The cast to
   * Object[] is reached only when something is checked, which requires input to have been set.
   */
  private boolean validateProblemSelection() {
    Object[] checkedElements = problemViewer.getCheckedElements();
    if (checkedElements.length == 0) return false;

    Object firstChecked = checkedElements[0];
    Object[] allElements = (Object[]) problemViewer.getInput();
    return allElements[0].equals(firstChecked);
  }

  private boolean validateFixSelection() {
    return !fixViewer.getStructuredSelection().isEmpty();
  }

  /**
   * The fix table is attached below its label with no bottom edge. The optional DPCT1005 group
   * sits under the fix table, and the Problems label sits under that group or under the fix table.
   * The buttons are pinned to the right edge, and the problem table fills the space to their left
   * down to the bottom. setInput, addListeners and the first completion check run only after every
   * widget exists.
   */
  @Override
  public void createControl(Composite parent) {
    super.initializeDialogUnits(parent);

    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    setControl(composite);
    FormLayout formLayout = new FormLayout();
    formLayout.marginHeight = convertVerticalDLUsToPixels(7);
    formLayout.marginWidth = convertHorizontalDLUsToPixels(7);
    formLayout.spacing = convertHorizontalDLUsToPixels(4);
    composite.setLayout(formLayout);

    Label labelFix = new Label(composite, SWT.NONE);
    labelFix.setText(Messages.lbl_select_fix);
    Composite fixViewerArea = createFixViewer(composite);

    Label labelProblem = new Label(composite, SWT.NONE);
    labelProblem.setText("Problems");
    Composite problemViewerArea = createProblemViewer(composite);

    Composite buttonComposite = createButtons(composite);

    FormData formData = new FormData();
    formData.top = new FormAttachment(labelFix, 0);
    formData.left = new FormAttachment(0);
    formData.right = new FormAttachment(100, 0);
    fixViewerArea.setLayoutData(formData);

    // The group has two grid columns, one for each part from getExpParts. An integer part becomes
    // a small editable text field with its content preselected, and any other part becomes a
    // label.
    Composite userInput = null;
    if (selectedMsg.getID().equals("DPCT1005")) {
      userInput = new Group(composite, SWT.BORDER);
      userInput.setVisible(true);
      GridLayout layout = new GridLayout(2, false);
      layout.marginLeft = 0;
      layout.marginRight = 0;
      userInput.setLayout(layout);

      // When parsing fails the parts are two empty strings, so both become empty labels and text
      // stays null.
      for (String part : getExpParts(selectedMsg)) {
        if (isSignedInteger(part)) {
          text = new Text(userInput, SWT.SINGLE | SWT.CENTER);
          GridData gridData = new GridData();
          gridData.widthHint = convertWidthInCharsToPixels(5);
          text.setLayoutData(gridData);
          text.setText(part);
          text.selectAll();
        } else {
          Label label = new Label(userInput, SWT.LEFT | SWT.SINGLE);
          label.setText(part);
          label.setLayoutData(new GridData());
        }
      }

      formData = new FormData();
      formData.top = new FormAttachment(fixViewerArea, 0);
      formData.left = new FormAttachment(0);
      formData.right = new FormAttachment(60);
      userInput.setLayoutData(formData);
    }

    formData = new FormData();
    formData.top = new FormAttachment(userInput != null ? userInput : fixViewerArea, 0);
    formData.left = new FormAttachment(0);
    labelProblem.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(labelProblem, 0);
    formData.right = new FormAttachment(100);
    buttonComposite.setLayoutData(formData);

    formData = new FormData();
    // Aligning with SWT.TOP puts the top of the problem table level with the top of the first
    // button.
    formData.top = new FormAttachment(buttonComposite, 0, SWT.TOP);
    formData.left = new FormAttachment(0);
    formData.bottom = new FormAttachment(100);
    formData.right = new FormAttachment(buttonComposite, 0);
    problemViewerArea.setLayoutData(formData);

    setInput();
    addListeners();
    setPageComplete(canPageComplete());
    PlatformUI.getWorkbench()
        .getHelpSystem()
        .setHelp(composite, "com.intel.dpct.CompatibilityToolView");
  }

  /**
   * Maps the message path to a workspace file, gets its AST and takes the node at the message
   * line. The visitor stops at the first binary expression with a literal whose source calls
   * get_minor_version() or get_major_version(). The one-element array lets the anonymous visitor
   * hand that expression back. The literal becomes one part on its own and the rest keeps the
   * operator, e.g. ["v.get_major_version() <", "3"]. Any missing step returns ["", ""].
   */
  private String[] getExpParts(MigrationMsg msg) {
    String[] parts = new String[] {"", ""};

    IFile file =
        ResourcesPlugin.getWorkspace()
            .getRoot()
            .getFileForLocation(new Path(msg.getFilePath()));

    IASTTranslationUnit astUnit = ASTUtils.getAST(file);

    if (astUnit == null) return parts;

    IASTBinaryExpression[] binaryExpressions = new IASTBinaryExpression[1];
    IASTNode existingNode = ASTUtils.getNodeByLine(astUnit, msg.getLineIndex());

    if (existingNode == null) return parts;

    existingNode.accept(
        new ASTVisitor(true) {
          @Override
          public int visit(IASTExpression expression) {
            if (ASTUtils.isBinaryExpressionWithLiteral(expression)) {
              String source = expression.getRawSignature();
              if (source.contains(".get_minor_version()")
                      || source.contains(".get_major_version()")) {
                binaryExpressions[0] = (IASTBinaryExpression) expression;
                return ASTVisitor.PROCESS_ABORT;
              }
            }
            return super.visit(expression);
          }
        });

    if (binaryExpressions[0] == null) return parts;

    IASTExpression operand1 = binaryExpressions[0].getOperand1();
    IASTExpression operand2 = binaryExpressions[0].getOperand2();
    String operator = new String(ASTStringUtil.getBinaryOperatorString(binaryExpressions[0]));

    // When neither operand is a literal expression, both parts stay empty.
    if (operand1 instanceof IASTLiteralExpression) {
      parts[0] = operand1.getRawSignature();
      parts[1] = operator + " " + operand2.getRawSignature();
    } else if (operand2 instanceof IASTLiteralExpression) {
      parts[0] = operand1.getRawSignature() + " " + operator;
      parts[1] = operand2.getRawSignature();
    }
    return parts;
  }

  /**
   * Accepts an optional sign and int range only, so "-3" is true while "3u" and "99999999999" are
   * false.
   */
  private boolean isSignedInteger(String str) {
    try {
      Integer.parseInt(str);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
