package com.intel.dpct.autofix;

import com.intel.dpct.MigrationMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.INodeFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/**
 * Base for fixers: groups the messages by workspace file and hands each file's messages to the
 * subclass in one call.
 */
public abstract class AbstractFixer implements IFix {

	protected abstract void fixMigrationMsgsInFile(IFile file, List<MigrationMsg> msgList, Object... values);

	public void fix(List<MigrationMsg> msgList, Object... values) {
		// A null or empty list does nothing.
		if (msgList == null || msgList.size() == 0)
			return;

		Map<IFile, List<MigrationMsg>> msgMap = new HashMap<>();
		for (MigrationMsg msg : msgList) {
			// A message whose path does not map to an existing workspace file is dropped here and
			// is never marked fixed.
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(msg.getFilePath()));
			if (file != null && file.exists()) {
				if (!msgMap.containsKey(file)) {
					msgMap.put(file, new ArrayList<>());
				}
				msgMap.get(file).add(msg);
			}
		}

		// Files come out of a HashMap, so they are processed in no fixed order.
		for (Map.Entry<IFile, List<MigrationMsg>> entry : msgMap.entrySet()) {
			fixMigrationMsgsInFile(entry.getKey(), entry.getValue(), values);
		}
	}

	/**
	 * Create a new AST node for rewriting
	 * 
	 * @param problematicNode Problematic AST node
	 * @param nodeFactory     Factory of AST node
	 * @param values          additional values for creating AST node
	 * @return new AST node
	 */
	public abstract IASTNode createNewASTNode(IASTNode problematicNode, INodeFactory nodeFactory, Object... values);
}
