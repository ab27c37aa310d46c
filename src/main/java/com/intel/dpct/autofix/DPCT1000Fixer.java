package com.intel.dpct.autofix;

import com.intel.dpct.Messages;
import com.intel.dpct.MigrationMsg;
import com.intel.dpct.utils.ASTUtils;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTProblemHolder;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.INodeFactory;
import org.eclipse.cdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.TextChange;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Removes the statement associated with the warning, located by its line
 * number. Macro nodes are deleted as text together with their leading and
 * trailing comments.
 *
 */
public class DPCT1000Fixer extends AbstractFixer {

	/**
	 * Deleting needs no replacement node, so this always returns null.
	 */
	@Override
	public IASTNode createNewASTNode(IASTNode problematicNode, INodeFactory nodeFactory, Object... values) {
		return null;
	}

	@Override
	public String getFixHint() {
		return Messages.remove_statements;
	}

	@Override
	protected void fixMigrationMsgsInFile(IFile file, List<MigrationMsg> msgList, Object... values) {
		IASTTranslationUnit astUnit = ASTUtils.getAST(file);
		if(astUnit == null) {
			return;
		}

		// Node removals go through the rewriter and macro deletions go through the text edit. Both
		// are computed against the same parsed unit.
		ASTRewrite rewriter = ASTRewrite.create(astUnit);
		TextFileChange textChange = new TextFileChange(file.getName(), file);
		MultiTextEdit multiEdit = new MultiTextEdit();
		textChange.setEdit(multiEdit);

		for (MigrationMsg msg : msgList) {
			boolean isMacro=false;
			// A macro node is looked up only when no ordinary node is found on the line. Only in
			// that case is the deletion done as raw text.
			IASTNode problematicLine = ASTUtils.getNodeByLine(astUnit,msg.getLineIndex());
			if(problematicLine==null) {
				problematicLine=ASTUtils.getMacroNodeByLine(astUnit,msg.getLineIndex());
				isMacro=problematicLine!=null;
			}

			// Nodes that failed to parse are skipped, and their message stays unfixed.
			if (problematicLine != null && !(problematicLine instanceof IASTProblemHolder)) {
				if(isMacro) {
					// The deleted range spans the macro's leading and trailing comments, so those
					// comments go with it. For example, offsets 120 to 180 give a length of 60.
					int offset =  ASTUtils.getOffsetLeadingComments(rewriter, problematicLine);
					int endoffset =  ASTUtils.getEndOffsetTrailingComments(rewriter, problematicLine);
					int length = endoffset - offset;
					DeleteEdit edit = new DeleteEdit(offset, length);
					multiEdit.addChild(edit);
				}else {
					rewriter.remove(problematicLine, null);
				}
				msg.setFixed(true);
			}
		}

		// The AST rewrite and the text deletions are applied together as one composite change. The
		// deletions join the rewrite's edits of the file, if it has any, so that all offsets refer to
		// the parsed text. After a CoreException the messages are marked unfixed again.
		try {
			Change rewriteChange = rewriter.rewriteAST();
			Change[] fileChanges = rewriteChange instanceof CompositeChange
					? ((CompositeChange) rewriteChange).getChildren() : new Change[] { rewriteChange };
			if (fileChanges.length > 0 && fileChanges[0] instanceof TextChange) {
				for (TextEdit edit : multiEdit.removeChildren()) {
					((TextChange) fileChanges[0]).addEdit(edit);
				}
			}
			CompositeChange cc=new CompositeChange(file.getName());
			cc.addAll(new Change[]{rewriteChange,textChange});
			cc.perform(new NullProgressMonitor());
		} catch (CoreException e) {
			e.printStackTrace();
			msgList.forEach(msg -> msg.setFixed(false));
		}
	}

}
