/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.core.IConfiguration, only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.runtime.IPath;

/** A managed build configuration: a tool-chain with its builder and tools, and per-file overrides. */
public interface IConfiguration {

    String getId();

    String getName();

    void setName(String name);

    IBuilder getBuilder();

    IBuilder getEditableBuilder();

    void setArtifactName(String name);

    void setBuildArtefactType(String type);

    /** Sets managed build on the configuration's builder. */
    void setManagedBuildOn(boolean on);

    CConfigurationData getConfigurationData();

    IFolderInfo getRootFolderInfo();

    /** A file override whose tools start as copies of the root folder's tools; an existing one is returned. */
    IFileInfo createFileInfo(IPath projectRelativePath);

    IToolChain getToolChain();
}
