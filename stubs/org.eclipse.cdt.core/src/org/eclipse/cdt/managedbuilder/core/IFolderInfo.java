/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.IFolderInfo. */
package org.eclipse.cdt.managedbuilder.core;

/** Build settings of a folder; the root folder's tools are those of the tool-chain. */
public interface IFolderInfo extends IResourceInfo {
}
