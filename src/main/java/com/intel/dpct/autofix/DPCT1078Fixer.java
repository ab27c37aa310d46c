/*
 * Swaps one memory order argument for another in a function call. It uses the DPCT1003Fixer
 * per-file loop with its own node search and replacement. The current and new order texts come
 * from the constructor. The search returns the first call, in depth-first order, having any
 * argument whose text ends with the current order. The replacement copies that call and rebuilds
 * its arguments.
 */
package com.intel.dpct.autofix;

import com.intel.dpct.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.INodeFactory;

/**
 * Replaces the memory order argument of a function call with another memory
 * order.
 *
 * sycl::atomic_fence(sycl::memory_order::acq_rel,
 * sycl::access::fence_scope::workgroup)
 * ===>sycl::atomic_fence(sycl::memory_order::seq_cst,
 * sycl::access::fence_scope::workgroup); 
 */
public class DPCT1078Fixer extends DPCT1003Fixer {

	private String curMemOrder;
	private String newMemOrder;

	/**
	 * params[0] is the order to find and params[1] the order to put in its place.
	 */
	public DPCT1078Fixer(String[] params) {
		super();
		this.curMemOrder = params[0];
		this.newMemOrder = params[1];
	}

	@Override
	public IASTNode createNewASTNode(IASTNode problematicNode, INodeFactory nodeFactory, Object... values) {
		IASTFunctionCallExpression funcCallExpr = null;

		try {
			funcCallExpr = (IASTFunctionCallExpression) problematicNode.copy(IASTNode.CopyStyle.withoutLocations);
			IASTInitializerClause[] args = funcCallExpr.getArguments();
			List<IASTInitializerClause> newArgs = new ArrayList<>();

			for (IASTInitializerClause arg : args) {
				IASTInitializerClause newArg = null;
				// The argument's text is changed by substring replacement.
				// sycl::memory_order::acq_rel becomes sycl::memory_order::seq_cst and is rebuilt
				// as a new identifier. Arguments that do not match keep a copy of their old node.
				if (arg.toString().endsWith(curMemOrder)) {
					newArg = nodeFactory
							.newIdExpression(nodeFactory.newName(arg.toString().replace(curMemOrder, newMemOrder)));
				} else {
					newArg = arg.copy();
				}
				arg.setParent(funcCallExpr);
				newArgs.add(newArg);
			}
			funcCallExpr.setArguments(newArgs.toArray(size -> new IASTInitializerClause[size]));
		} catch (Exception e) {
			funcCallExpr = null;
			e.printStackTrace();
		}
		return funcCallExpr;
	}

	@Override
	protected final IASTFunctionCallExpression findProblematicNode(IASTNode problematicLine) {
		return getMemoryOrderFuncCallNode(problematicLine);
	}

	private IASTFunctionCallExpression getMemoryOrderFuncCallNode(IASTNode node) {

		if (node instanceof IASTFunctionCallExpression) {
			for (IASTInitializerClause argument : ((IASTFunctionCallExpression) node).getArguments()) {
				// A single matching argument is enough to choose the call, even when other
				// arguments do not match.
				if (argument.toString().endsWith(this.curMemOrder)) {
					return (IASTFunctionCallExpression) node;
				}
			}
		}

		if (node == null) {
			return null;
		}

		for (IASTNode child : node.getChildren()) {
			IASTFunctionCallExpression funcCallNode = getMemoryOrderFuncCallNode(child);
			if (funcCallNode != null) {
				return funcCallNode;
			}
		}

		return null;
	}

	@Override
	public String getFixHint() {
		return String.format(Messages.replace_problematic_code, this.curMemOrder, this.newMemOrder);
	}
}
