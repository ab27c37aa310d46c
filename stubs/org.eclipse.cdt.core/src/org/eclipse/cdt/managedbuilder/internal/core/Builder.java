/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.internal.core.Builder, the builder of a tool-chain. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

/** A builder: id, superclass id, build directory and the managed build switch. */
public class Builder implements IBuilder {
    private final String id;
    private final String superClassId;
    private final String buildPath;
    private boolean managedBuildOn;
    private boolean keepEnvironmentInBuildfile;
    private Configuration configuration;

    /** A null buildPath stands for the default one (see getBuildPath). */
    public Builder(String id, String superClassId, String buildPath, boolean managedBuildOn,
            boolean keepEnvironmentInBuildfile) {
        this.id = id;
        this.superClassId = superClassId;
        this.buildPath = buildPath;
        this.managedBuildOn = managedBuildOn;
        this.keepEnvironmentInBuildfile = keepEnvironmentInBuildfile;
    }

    /** A copy with a new id whose superclass is this builder's superclass, or this builder when it has none. */
    Builder copy() {
        String base = superClassId != null ? superClassId : id;
        return new Builder(ManagedBuildManager.calculateChildId(base, null), base, buildPath, managedBuildOn,
                keepEnvironmentInBuildfile);
    }

    void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getSuperClassId() {
        return superClassId;
    }

    @Override
    public boolean isManagedBuildOn() {
        return managedBuildOn;
    }

    @Override
    public void setManagedBuildOn(boolean on) {
        managedBuildOn = on;
    }

    /**
     * The build directory as stored, or by default {@code ${workspace_loc:/<project>}/<configuration>}; null for a
     * built-in configuration, which belongs to no project.
     */
    @Override
    public String getBuildPath() {
        if (buildPath != null) {
            return buildPath;
        }
        if (configuration == null || configuration.getProject() == null) {
            return null;
        }
        return "${workspace_loc:/" + configuration.getProject().getName() + "}/" + configuration.getName();
    }

    public boolean isKeepEnvironmentInBuildfile() {
        return keepEnvironmentInBuildfile;
    }

    @Override
    public void setKeepEnvironmentVariablesInBuildfile(boolean keep) {
        keepEnvironmentInBuildfile = keep;
    }
}
