/*
 * Replaces the global address space in a template argument list with the address space given to
 * the constructor. The node search finds the first template id, in depth-first order, with a type
 * argument ending in address_space::global_space. createNewASTNode copies it and renames each such
 * named type inside the copy. The DPCT1003Fixer loop then replaces the original with the copy.
 */
package com.intel.dpct.autofix;

import com.intel.dpct.Messages;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTypeId;
import org.eclipse.cdt.core.dom.ast.INodeFactory;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTTemplateId;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTTemplateParameter;

/**
 * Replaces the global address space template argument with another address
 * space.
 *
 * address_space::global_space ===> address_space::local_space etc
 *
 */
public class DPCT1081Fixer extends DPCT1003Fixer {

	/**
	 * The target space, such as address_space::local_space. The factory registers one instance per
	 * target.
	 */
	private String newAddrSpace;
	private static final String curGlobalAddrSpace = "address_space::global_space";
	
	public DPCT1081Fixer(String[] params) {
		super();
		this.newAddrSpace = params[0];
	}

	@Override
	public IASTNode createNewASTNode(IASTNode problematicNode, INodeFactory nodeFactory, Object... values) {
		ICPPASTTemplateId templateNode = null;

		try {
			templateNode = (ICPPASTTemplateId) problematicNode.copy(IASTNode.CopyStyle.withoutLocations);
			
			templateNode.accept(new ASTVisitor(true){
				@Override
				public int visit (IASTTypeId typeId) {
					// Only named type specifiers are renamed. Other kinds of type arguments in the
					// copy are left unchanged.
					IASTDeclSpecifier templateTypeSpecifier = typeId.getDeclSpecifier();
					if (templateTypeSpecifier instanceof ICPPASTNamedTypeSpecifier) 
					{
						String typeName = templateTypeSpecifier.toString();
						if(typeName.endsWith(curGlobalAddrSpace))
						{
							// sycl::access::address_space::global_space becomes
							// sycl::access::address_space::local_space. The prefix is kept because
							// only the matched substring is replaced.
							typeName = typeName.replace(curGlobalAddrSpace, newAddrSpace);
							((ICPPASTNamedTypeSpecifier)templateTypeSpecifier).setName(nodeFactory.newName(typeName));
						}
					}
					
					return super.visit(typeId);
				}
				
				@Override
				public int visit (ICPPASTTemplateParameter templateParameter) {
					return super.visit(templateParameter);
				}

			});
		} catch (Exception e) {
			templateNode = null;
			e.printStackTrace();
		}

		return templateNode;
	}

	@Override
	protected final ICPPASTTemplateId findProblematicNode(IASTNode problematicLine) {
		return getTemplateIdNode(problematicLine);
	}

	private ICPPASTTemplateId getTemplateIdNode(IASTNode node) {

		if (node instanceof ICPPASTTemplateId) {
			for (IASTNode argument : ((ICPPASTTemplateId) node).getTemplateArguments()) {
				// Only type arguments are checked. Non-type template arguments never select the
				// node.
				if(argument instanceof IASTTypeId && ((IASTTypeId) argument).getDeclSpecifier().toString().endsWith(curGlobalAddrSpace)) {
					return (ICPPASTTemplateId) node;
				}
			}
		}

		if (node == null) {
			return null;
		}

		for (IASTNode child : node.getChildren()) {
			ICPPASTTemplateId templateIdNode = getTemplateIdNode(child);
			if (templateIdNode != null) {
				return templateIdNode;
			}
		}

		return null;
	}

	@Override
	public String getFixHint() {
		return String.format(Messages.replace_problematic_code, curGlobalAddrSpace, this.newAddrSpace);
	}
}
