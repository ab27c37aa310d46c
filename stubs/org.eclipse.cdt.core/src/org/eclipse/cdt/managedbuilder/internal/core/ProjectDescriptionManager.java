/* Stand-in for CDT: the project description manager, keeping descriptions in each project's .cproject. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Reads a project's description from its {@code .cproject} and keeps it, so that every caller works on the same
 * configuration objects; the file is read again when it changed on disk since it was read or written here.
 */
public class ProjectDescriptionManager implements ICProjectDescriptionManager {
    private static final String CPROJECT = ".cproject";
    private static final ProjectDescriptionManager INSTANCE = new ProjectDescriptionManager();

    /** A kept description and the modification time of the .cproject it matches. */
    private record Kept(ProjectDescription description, long stamp) {
    }

    private final Map<IProject, Kept> kept = new ConcurrentHashMap<>();

    public static ProjectDescriptionManager getDefault() {
        return INSTANCE;
    }

    @Override
    public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists)
            throws CoreException {
        ProjectDescription des = loadIfExists ? load(project) : null;
        return des != null ? des : new ProjectDescription(project);
    }

    /** The project's description, or null when it is not accessible, has no .cproject or that cannot be read. */
    public ProjectDescription getProjectDescription(IProject project) {
        try {
            return load(project);
        } catch (CoreException e) {
            CCorePlugin.log(e);
            return null;
        }
    }

    @Override
    public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
        write(project, (ProjectDescription) des);
    }

    /** Writes the kept description of the project again; false when there is none. */
    public boolean save(IProject project) throws CoreException {
        Kept k = kept.get(project);
        if (k == null) {
            return false;
        }
        write(project, k.description());
        return true;
    }

    private ProjectDescription load(IProject project) throws CoreException {
        File file = cprojectFile(project);
        if (file == null || !file.isFile()) {
            kept.remove(project);
            return null;
        }
        long stamp = file.lastModified();
        Kept k = kept.get(project);
        if (k != null && k.stamp() == stamp) {
            return k.description();
        }
        ProjectDescription des = CProjectFile.read(file, project);
        kept.put(project, new Kept(des, stamp));
        return des;
    }

    private void write(IProject project, ProjectDescription des) throws CoreException {
        IFile file = project.getFile(CPROJECT);
        ByteArrayInputStream content = new ByteArrayInputStream(CProjectFile.write(des));
        if (file.exists()) {
            file.setContents(content, IResource.FORCE, null);
        } else {
            file.create(content, IResource.FORCE, null);
        }
        kept.put(project, new Kept(des, cprojectFile(project).lastModified()));
    }

    private static File cprojectFile(IProject project) {
        IPath location = project.isAccessible() ? project.getLocation() : null;
        return location == null ? null : location.append(CPROJECT).toFile();
    }
}
