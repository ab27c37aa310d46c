/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.ITool, only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

/** A tool of a tool-chain with its options. */
public interface ITool {

    String getId();

    /** The option whose id or superclass id is the given id, or null. */
    IOption getOptionBySuperClassId(String optionId);

    /** Command-line flags from the option values (the stand-in knows no option commands; see Tool). */
    String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException;
}
