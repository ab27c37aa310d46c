/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.internal.core.ToolChain, a builder and tools. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.List;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

/** A tool-chain: id, superclass id, builder and tools. */
public class ToolChain implements IToolChain {
    private final String id;
    private final String superClassId;
    private final Builder builder;
    private final List<Tool> tools;

    public ToolChain(String id, String superClassId, Builder builder, List<Tool> tools) {
        this.id = id;
        this.superClassId = superClassId;
        this.builder = builder;
        this.tools = List.copyOf(tools);
    }

    /** A copy with new ids (also of builder, tools and options) whose superclass is this one's or this one. */
    public ToolChain copy() {
        String base = superClassId != null ? superClassId : id;
        return new ToolChain(ManagedBuildManager.calculateChildId(base, null), base, builder.copy(),
                tools.stream().map(Tool::copy).toList());
    }

    @Override
    public String getId() {
        return id;
    }

    public String getSuperClassId() {
        return superClassId;
    }

    public Builder getBuilder() {
        return builder;
    }

    @Override
    public ITool[] getTools() {
        return tools.toArray(new ITool[0]);
    }

    public List<Tool> getToolList() {
        return tools;
    }
}
