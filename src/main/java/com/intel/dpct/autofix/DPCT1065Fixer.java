/*
 * Rewrites the arguments of a named member function call, with the name and the new argument text
 * given to the constructor. The search walks the line's subtree depth-first for the first call of
 * the form obj.name(...). createNewASTNode copies that call and replaces its whole argument list,
 * which the DPCT1003Fixer loop then swaps in.
 */
package com.intel.dpct.autofix;

import com.intel.dpct.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.INodeFactory;

/**
 * Replaces the arguments of a member function call with the configured
 * parameters.
 *
 * barrier() ===> barrier(sycl::access::fence_space::local_space)
 * 
 */
public class DPCT1065Fixer extends DPCT1003Fixer {
	private String memberFuncName;
	private String memberFuncParam;

	/**
	 * params must hold at least two entries: the member name, then the comma-separated argument
	 * text.
	 */
	public DPCT1065Fixer(String[] params) {
		this.memberFuncName = params[0];
		this.memberFuncParam = params[1];
	}

	@Override
	public IASTNode createNewASTNode(IASTNode problematicNode, INodeFactory nodeFactory, Object... values) {
		IASTFunctionCallExpression newNode = null;
		try {
			// If no matching call was found, problematicNode is null. The copy then throws, and
			// the result is null, so the message is skipped.
			newNode = (IASTFunctionCallExpression) problematicNode.copy(IASTNode.CopyStyle.withoutLocations);
			List<IASTInitializerClause> args = new ArrayList<>();
			// Each comma-separated piece becomes one identifier argument. A single name such as
			// sycl::access::fence_space::local_space gives one argument, and any old arguments are
			// dropped.
			for (String param : memberFuncParam.split(",")) {
				IASTExpression arg = nodeFactory.newIdExpression(nodeFactory.newName(param.trim()));
				arg.setParent(newNode);
				args.add(arg);
			}
			newNode.setArguments(args.toArray(size -> new IASTInitializerClause[size]));

		} catch (Exception e) {
			newNode = null;
			e.printStackTrace();
		}
		return newNode;
	}

	@Override
	protected final IASTFunctionCallExpression findProblematicNode(IASTNode problematicLine) {
		return getMemberFuncCallNode(problematicLine, memberFuncName);
	}

	private IASTFunctionCallExpression getMemberFuncCallNode(IASTNode node, String memberFuncName) {
		if (node instanceof IASTFunctionCallExpression) {
			IASTExpression funcNameExpr = ((IASTFunctionCallExpression) node).getFunctionNameExpression();
			if (funcNameExpr instanceof IASTFieldReference) {
				String funcName = ((IASTFieldReference) funcNameExpr).getFieldName().toString();
				// Matches both item.barrier() and a qualified field name ending in ::barrier.
				if (funcName.equals(this.memberFuncName) || funcName.endsWith("::" + this.memberFuncName)) {
					return (IASTFunctionCallExpression) node;
				}
			}
		}

		if (node == null) {
			return null;
		}

		for (IASTNode child : node.getChildren()) {
			IASTFunctionCallExpression funcCallNode = getMemberFuncCallNode(child, memberFuncName);
			if (funcCallNode != null) {
				return funcCallNode;
			}
		}
		return null;
	}

	@Override
	public String getFixHint() {
		// For barrier this reads as barrier() replaced by
		// barrier(sycl::access::fence_space::local_space).
		return String.format(Messages.replace_problematic_code, String.format("%s()", memberFuncName), 
				String.format("%s(%s)", memberFuncName, memberFuncParam));
	}

}
