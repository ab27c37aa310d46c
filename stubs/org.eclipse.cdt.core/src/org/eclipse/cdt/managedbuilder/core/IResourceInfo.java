/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.IResourceInfo, only the member the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** Build settings of a folder or a file of a configuration. */
public interface IResourceInfo {

    ITool[] getTools();
}
