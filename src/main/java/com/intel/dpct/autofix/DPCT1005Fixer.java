/*
 * Updates the number compared with a device version query by reusing the DPCT1003Fixer per-file
 * loop. It finds the comparison on the flagged line and copies it. It then overwrites the first
 * literal operand with the value passed in values[0].
 */
package com.intel.dpct.autofix;

import com.intel.dpct.Messages;
import com.intel.dpct.utils.ASTUtils;

import java.util.Arrays;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.INodeFactory;

/**
 * Replaces the literal compared with get_major_version() or
 * get_minor_version() by the given value.
 *
 * get_major_version()==4 => get_major_version()==2
 * get_major_version()<=5 => get_major_version()<=3
 *
 */
public class DPCT1005Fixer extends DPCT1003Fixer {
	
	/**
	 * For get_major_version()==4 and values[0] = 2, the copy becomes get_major_version()==2. Only
	 * a literal that is a direct child of the binary expression is changed. A node that is not a
	 * binary expression gives null, and so does an empty values array.
	 */
	@Override
	public IASTNode createNewASTNode(IASTNode problematicNode, INodeFactory nodeFactory, Object... values) {
		if (values == null || values.length == 0) {
			return null;
		}
		IASTNode newNode = null;
		try {
			if (problematicNode instanceof IASTBinaryExpression) {
				newNode = problematicNode.copy(IASTNode.CopyStyle.withoutLocations);
				IASTLiteralExpression literalExpression = (IASTLiteralExpression) Arrays.stream(((IASTBinaryExpression) newNode).getChildren())
						.filter(exp -> {
							return  exp instanceof IASTLiteralExpression;
						})
						.findFirst()
						.orElse(null);
				if (literalExpression != null) {
					literalExpression.setValue(values[0].toString().toCharArray());
				}
			}
		} catch (Exception e) {
			newNode=null;
			e.printStackTrace();
		}
		return newNode;
	}

	@Override
	protected IASTNode findProblematicNode(IASTNode problematicLine) {
		// A one-element array lets the anonymous visitor hand back its match, since a captured
		// local cannot be reassigned.
		IASTBinaryExpression[] binaryExpressions = new IASTBinaryExpression[1];
		problematicLine.accept(new ASTVisitor(true) {
			@Override
			public int visit(IASTExpression expression) {
				if (ASTUtils.isBinaryExpressionWithLiteral(expression)) {
					String source = expression.getRawSignature();
					if (source.contains(".get_minor_version()") || source.contains(".get_major_version()")) {
						binaryExpressions[0] = (IASTBinaryExpression) expression;
						// Stops the walk at the first matching comparison, in preorder, so later
						// comparisons on the same line stay untouched.
						return PROCESS_ABORT;
					}
				}
				return super.visit(expression);
			}
		});

		if (binaryExpressions[0] != null) {
			return binaryExpressions[0];
		}
		return problematicLine;
	}

	@Override
	public String getFixHint() {
		return Messages.update_compute_num;
	}

}
