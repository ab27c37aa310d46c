/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.BuildException. */
package org.eclipse.cdt.managedbuilder.core;

/** A managed build request that cannot be carried out. */
public class BuildException extends Exception {
    private static final long serialVersionUID = 1L;

    public BuildException(String message) {
        super(message);
    }
}
