/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.IProjectType, only the member the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** A kind of managed project with its built-in configurations. */
public interface IProjectType {

    IConfiguration[] getConfigurations();
}
