/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.internal.core.Configuration, a managed build configuration. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * A configuration: its tool-chain (builder and tools) serves the root folder, file overrides carry their own tool
 * copies. It is also its own configuration data, which a project description turns into a configuration description.
 */
public class Configuration extends CConfigurationData implements IConfiguration {
    private final String id;
    private String name;
    private final String parentId;
    private final IProject project;
    private final ToolChain toolChain;
    private String artifactName;
    private String buildArtefactType;
    private final IFolderInfo rootFolderInfo = new RootFolderInfo();
    private final Map<String, FileInfo> fileInfos = new LinkedHashMap<>();

    /** project is null for the built-in configurations of a project type. */
    public Configuration(String id, String name, String parentId, IProject project, ToolChain toolChain) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.project = project;
        this.toolChain = toolChain;
        toolChain.getBuilder().setConfiguration(this);
    }

    /** A copy of parent for project, with copies of its tool-chain, builder, tools and options. */
    public Configuration(String id, Configuration parent, IProject project) {
        this(id, parent.name, parent.id, project, parent.toolChain.copy());
        artifactName = parent.artifactName;
        buildArtefactType = parent.buildArtefactType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public IProject getProject() {
        return project;
    }

    @Override
    public IBuilder getBuilder() {
        return toolChain.getBuilder();
    }

    @Override
    public IBuilder getEditableBuilder() {
        // Returns the tool-chain's builder as it is, whereas CDT, when that builder is an
        // extension element, first creates an editable child builder on the tool-chain and returns
        // that instead.
        return toolChain.getBuilder();
    }

    public String getArtifactName() {
        return artifactName;
    }

    @Override
    public void setArtifactName(String name) {
        artifactName = name;
    }

    public String getBuildArtefactType() {
        return buildArtefactType;
    }

    @Override
    public void setBuildArtefactType(String type) {
        buildArtefactType = type;
    }

    @Override
    public void setManagedBuildOn(boolean on) {
        toolChain.getBuilder().setManagedBuildOn(on);
    }

    @Override
    public CConfigurationData getConfigurationData() {
        // This stub hands out the configuration itself as its data, while CDT's Configuration
        // extends no CConfigurationData and returns a separate build configuration data object.
        return this;
    }

    @Override
    public IFolderInfo getRootFolderInfo() {
        return rootFolderInfo;
    }

    @Override
    public IFileInfo createFileInfo(IPath projectRelativePath) {
        return fileInfos.computeIfAbsent(projectRelativePath.toString(),
                path -> new FileInfo(ManagedBuildManager.calculateChildId(id, null), path,
                        toolChain.getToolList().stream().map(Tool::copy).toList()));
    }

    void putFileInfo(FileInfo fileInfo) {
        fileInfos.put(fileInfo.getPath(), fileInfo);
    }

    public Collection<FileInfo> getFileInfos() {
        return fileInfos.values();
    }

    @Override
    public ToolChain getToolChain() {
        return toolChain;
    }

    /** The root folder: the tools of the tool-chain. */
    private class RootFolderInfo implements IFolderInfo {
        @Override
        public ITool[] getTools() {
            return toolChain.getTools();
        }
    }

    /** The settings of one file: id, project-relative path and the file's own tools. */
    public static class FileInfo implements IFileInfo {
        private final String id;
        private final String path;
        private final List<Tool> tools;

        public FileInfo(String id, String path, List<Tool> tools) {
            this.id = id;
            this.path = path;
            this.tools = List.copyOf(tools);
        }

        public String getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        @Override
        public ITool[] getTools() {
            return tools.toArray(new ITool[0]);
        }

        public List<Tool> getToolList() {
            return tools;
        }
    }
}
