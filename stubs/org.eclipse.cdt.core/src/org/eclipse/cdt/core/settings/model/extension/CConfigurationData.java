/* Stand-in for CDT: org.eclipse.cdt.core.settings.model.extension.CConfigurationData, reduced to its id and name. */
package org.eclipse.cdt.core.settings.model.extension;

/**
 * Data behind a configuration description. In the stand-in the managed build configuration is its own data (see
 * org.eclipse.cdt.managedbuilder.internal.core.Configuration).
 */
public abstract class CConfigurationData {

    public abstract String getId();

    public abstract String getName();
}
