/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.IManagedProject, only the member the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** A project built by managed build, of one project type. */
public interface IManagedProject {

    /** A copy of parent (tool-chain, builder, tools and options with new ids) that belongs to this project. */
    IConfiguration createConfiguration(IConfiguration parent, String id);
}
