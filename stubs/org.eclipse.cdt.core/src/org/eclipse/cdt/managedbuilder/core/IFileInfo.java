/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.IFileInfo. */
package org.eclipse.cdt.managedbuilder.core;

/** Build settings of one file, overriding those of the root folder. */
public interface IFileInfo extends IResourceInfo {
}
