/*
 * Rewrites comma expressions flagged by warnings. For each message in a file it finds the node on
 * the reported line, builds a replacement, and queues it on a single ASTRewrite for that file,
 * which is then performed once. findProblematicNode picks the node to replace and createNewASTNode
 * builds its replacement; subclasses override both and reuse the same per-file loop for other
 * rewrites. A message is marked fixed only when a replacement was built, and its ordinal is
 * collected so its warning can be removed.
 */
package com.intel.dpct.autofix;

import com.intel.dpct.Messages;
import com.intel.dpct.MigrationMsg;
import com.intel.dpct.utils.ASTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTProblemHolder;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.INodeFactory;
import org.eclipse.cdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Removes the bracketed comma expression, keeping only its first operand.
 *
 */
public class DPCT1003Fixer extends AbstractFixer {

	/**
	 * The node from getBracketedExpression is treated as a bracketed unary expression; its first
	 * child's first child is kept. For (a, b) that is a. Returns null if no bracketed expression
	 * is found.
	 */
	@Override
	public IASTNode createNewASTNode(IASTNode problematicNode, INodeFactory nodeFactory, Object... values) {
		IASTNode newNode = null;
		try {
			IASTNode bracketedExp = ASTUtils.getBracketedExpression(problematicNode);
			if (bracketedExp != null) {
				IASTNode expression = ((IASTUnaryExpression) bracketedExp).getChildren()[0].getChildren()[0];
				if(expression instanceof IASTExpression)
				{
					newNode = expression.copy(IASTNode.CopyStyle.withoutLocations);
				}				
				// Keep the brackets unless the enclosing expression is an assignment
				if (problematicNode instanceof IASTBinaryExpression) {

					// For x = (a, b) the result is x's new right side a, with no brackets. For y *
					// (a, b) the operator is not an assignment, so a is wrapped again as (a).
					switch (((IASTBinaryExpression) problematicNode).getOperator()) {
					case IASTBinaryExpression.op_assign:
					case IASTBinaryExpression.op_binaryAndAssign:
					case IASTBinaryExpression.op_binaryOrAssign:
					case IASTBinaryExpression.op_binaryXorAssign:
					case IASTBinaryExpression.op_divideAssign:
					case IASTBinaryExpression.op_minusAssign:
					case IASTBinaryExpression.op_moduloAssign:
					case IASTBinaryExpression.op_multiplyAssign:
					case IASTBinaryExpression.op_plusAssign:
					case IASTBinaryExpression.op_shiftLeftAssign:
					case IASTBinaryExpression.op_shiftRightAssign:
						break;
					default:
						newNode = nodeFactory.newUnaryExpression(IASTUnaryExpression.op_bracketedPrimary,(IASTExpression) newNode);
						break;
					}
				}
			}
		} catch (Exception e) {
			newNode = null;
			e.printStackTrace();
		}
		return newNode;
	}

	/**
	 * Replaces the parent when it is a call or a binary expression, so the bracketed part is
	 * rebuilt inside its context. Otherwise the whole line node is used.
	 */
	protected IASTNode findProblematicNode(IASTNode problematicLine) {
		IASTNode node = ASTUtils.getBracketedExpression(problematicLine);
		if (node == null) {
			return problematicLine;
		}
		IASTNode parent = node.getParent();
		if (parent != null && (parent instanceof IASTFunctionCallExpression || parent instanceof IASTBinaryExpression)) {
			return parent;
		}
		return problematicLine;
	}

	@Override
	public String getFixHint() {
		return Messages.remove_comma_exp;
	}

	@Override
	protected void fixMigrationMsgsInFile(IFile file, List<MigrationMsg> msgList, Object... values) {

		// Without an AST the messages are neither fixed nor unfixed by this call.
		IASTTranslationUnit astUnit = ASTUtils.getAST(file);
		if (astUnit == null) {
			return;
		}
		List<Integer> fixedMsgOrdinals = new ArrayList<Integer>();

		ASTRewrite astUnitRewriter = ASTRewrite.create(astUnit);
		for (MigrationMsg msg : msgList) {
			IASTNode problematicLine = ASTUtils.getNodeByLine(astUnit, msg.getLineIndex());

			// Lines with no node, or with a parse problem, are skipped silently.
			if (problematicLine == null || problematicLine instanceof IASTProblemHolder) {
				continue;
			}

			IASTNode problematicNode = findProblematicNode(problematicLine);
			INodeFactory nodeFactory = astUnit.getASTNodeFactory();
			IASTNode newNode = createNewASTNode(problematicNode, nodeFactory, values);

			if (newNode == null) {
				continue;
			}

			// An expression cannot stand where a statement was, so it is wrapped as an expression
			// statement first.
			if (problematicNode instanceof IASTStatement && newNode instanceof IASTExpression) {
				newNode = nodeFactory.newExpressionStatement((IASTExpression) newNode);
			}
			astUnitRewriter.replace(problematicNode, newNode, null);
			msg.setFixed(true);
			fixedMsgOrdinals.add(msg.getOrdinal());
		}

		// All replacements in the file are applied in one rewrite. Warnings for the fixed ordinals
		// are removed only after that rewrite succeeds; otherwise the messages are unfixed again.
		try {
			astUnitRewriter.rewriteAST().perform(new NullProgressMonitor());
			ASTUtils.removeWarningAsync(file, fixedMsgOrdinals);
		} catch (CoreException e) {
			e.printStackTrace();
			msgList.forEach(msg -> msg.setFixed(false));
		}
	}

}
