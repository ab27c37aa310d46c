/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.IBuilder, only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** The builder of a configuration's tool-chain. */
public interface IBuilder {

    String getId();

    boolean isManagedBuildOn();

    void setManagedBuildOn(boolean on);

    /** The build directory, unresolved; by default {@code ${workspace_loc:/<project>}/<configuration>}. */
    String getBuildPath();

    void setKeepEnvironmentVariablesInBuildfile(boolean keep);
}
