/* Stand-in for CDT: org.eclipse.cdt.core.settings.model.ICConfigurationDescription, the members the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

/** One build configuration of a CDT project description. */
public interface ICConfigurationDescription {

    String getName();

    /** The first configuration of a description is the active one. */
    boolean isActive();

    /** Its getId() is the id of the configuration's builder. */
    ICBuildSetting getBuildSetting();

    /** The stand-in keeps no language settings, so this is null. */
    ICFolderDescription getRootFolderDescription();
}
