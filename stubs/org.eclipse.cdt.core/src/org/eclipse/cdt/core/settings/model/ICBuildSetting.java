/* Stand-in for CDT: org.eclipse.cdt.core.settings.model.ICBuildSetting, only the member the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

/** Build setting of a configuration description. */
public interface ICBuildSetting {

    /** The id of the configuration's builder. */
    String getId();
}
