/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.IToolChain, only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** A tool-chain: a builder and tools. */
public interface IToolChain {

    String getId();

    ITool[] getTools();
}
