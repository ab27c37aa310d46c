/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo, only the member the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** Managed build information of a project. */
public interface IManagedBuildInfo {

    void setManagedProject(IManagedProject project);
}
