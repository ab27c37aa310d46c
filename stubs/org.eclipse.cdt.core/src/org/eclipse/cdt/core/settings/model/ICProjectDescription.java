/* Stand-in for CDT: org.eclipse.cdt.core.settings.model.ICProjectDescription, only the members the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.runtime.CoreException;

/** The build configurations of one CDT project. */
public interface ICProjectDescription {

    ICConfigurationDescription[] getConfigurations();

    /** The configuration with exactly this name, or null. */
    ICConfigurationDescription getConfigurationByName(String name);

    /** True when the description holds at least one configuration. */
    boolean isValid();

    /** Adds a configuration built from the data of a managed build configuration. */
    ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data)
            throws CoreException;
}
