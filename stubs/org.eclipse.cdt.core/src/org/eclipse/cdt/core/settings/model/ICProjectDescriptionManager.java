/* Stand-in for CDT: org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager, the members the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** Creates and stores the CDT project descriptions kept in a project's {@code .cproject}. */
public interface ICProjectDescriptionManager {

    /** A new empty description, or with loadIfExists the project's current one when it has a {@code .cproject}. */
    ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException;

    /** Makes des the project's description and writes it to the project's {@code .cproject}. */
    void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException;
}
