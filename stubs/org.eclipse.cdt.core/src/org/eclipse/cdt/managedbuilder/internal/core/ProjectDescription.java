/* Stand-in for CDT: the project description model (ICProjectDescription, ICConfigurationDescription). */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICBuildSetting;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** The configurations of a project, each a description around one managed build configuration. */
public class ProjectDescription implements ICProjectDescription {
    private final IProject project;
    private final List<ConfigurationDescription> configurations = new ArrayList<>();

    public ProjectDescription(IProject project) {
        this.project = project;
    }

    public IProject getProject() {
        return project;
    }

    @Override
    public ICConfigurationDescription[] getConfigurations() {
        return configurations.toArray(new ICConfigurationDescription[0]);
    }

    public List<ConfigurationDescription> getConfigurationList() {
        return configurations;
    }

    @Override
    public ICConfigurationDescription getConfigurationByName(String name) {
        for (ConfigurationDescription cfg : configurations) {
            if (cfg.getName().equals(name)) {
                return cfg;
            }
        }
        return null;
    }

    @Override
    public boolean isValid() {
        return !configurations.isEmpty();
    }

    /** data must come from the stand-in's managed build (IConfiguration.getConfigurationData()). */
    @Override
    public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data)
            throws CoreException {
        // Only this stub's Configuration is accepted and any other CConfigurationData ends in a
        // CoreException, whereas CDT takes configuration data from any build system.
        if (!(data instanceof Configuration cfg)) {
            throw new CoreException(CCorePlugin.createStatus("not a managed build configuration: " + data));
        }
        return add(buildSystemId, cfg);
    }

    ConfigurationDescription add(String buildSystemId, Configuration cfg) {
        ConfigurationDescription des = new ConfigurationDescription(buildSystemId, cfg);
        configurations.add(des);
        return des;
    }

    /** A configuration description: the build system id and the managed build configuration. */
    public class ConfigurationDescription implements ICConfigurationDescription {
        private final String buildSystemId;
        private final Configuration configuration;

        ConfigurationDescription(String buildSystemId, Configuration configuration) {
            this.buildSystemId = buildSystemId;
            this.configuration = configuration;
        }

        public String getBuildSystemId() {
            return buildSystemId;
        }

        public Configuration getConfiguration() {
            return configuration;
        }

        @Override
        public String getName() {
            return configuration.getName();
        }

        @Override
        public boolean isActive() {
            // Here the first configuration in the list counts as active; CDT keeps the active
            // configuration as its own setting on the project description.
            return configurations.get(0) == this;
        }

        @Override
        public ICBuildSetting getBuildSetting() {
            return () -> configuration.getBuilder().getId();
        }

        @Override
        public ICFolderDescription getRootFolderDescription() {
            // Always null in this stub, unlike CDT, which gives each configuration description its
            // root folder description.
            return null;
        }
    }
}
