/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.IOption, only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** An option of a tool. */
public interface IOption {

    /** A String, a Boolean, or for list options an ArrayList of String. */
    Object getValue();

    /** The values of a definedSymbols option. */
    String[] getDefinedSymbols() throws BuildException;

    /** The values of an includePath option. */
    String[] getIncludePaths() throws BuildException;
}
