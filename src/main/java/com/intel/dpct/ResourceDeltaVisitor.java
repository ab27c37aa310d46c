/*
 * Walks a resource delta and applies it to a copy of the messages shown in the migration view. The
 * constructor copies the view's current input. Each visit adds or removes messages for added,
 * removed, opened or closed projects, for migration logs and for changed source or header files.
 * msgsUpdated records whether any of that happened, so the caller knows to push the copy back.
 */
package com.intel.dpct;

import com.intel.dpct.utils.FileUtils;
import com.intel.dpct.utils.ToolViewUtils;
import com.intel.dpct.views.CompatibilityToolView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;

class ResourceDeltaVisitor implements IResourceDeltaVisitor {
  /**
   * Empty when the view was not open at construction time; the visitor edits this list in place,
   * and the caller reads it afterwards.
   */
  private List<MigrationMsg> existingMsgs = new ArrayList<MigrationMsg>();
  private boolean msgsUpdated = false;

  public ResourceDeltaVisitor() {
    // syncExec runs the copy on the UI thread and blocks until it finishes, so the list is filled
    // before any visit starts.
    Display.getDefault()
        .syncExec(
            new Runnable() {
              /* (non-Javadoc)
               * @see java.lang.Runnable#run()
               */
              public void run() {
                CompatibilityToolView view = ToolViewUtils.getCompatibilityToolView(false);
                if (view == null) {
                  return;
                }
                existingMsgs.addAll(Arrays.asList(view.getInput()));
              }
            });
  }

  public List<MigrationMsg> getExistingMsgs() {
    return this.existingMsgs;
  }

  public boolean isMsgsUpdated() {
    return this.msgsUpdated;
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.resources.IResourceDeltaVisitor#visit(org.eclipse.core.resources.IResourceDelta)
   */
  public boolean visit(IResourceDelta resourceDelta) throws CoreException {
    // Returning false stops descent below this resource, and true visits its children; once a
    // project or file is handled, its children need no further look.
    IResource resource = resourceDelta.getResource();
    int deltaKind = resourceDelta.getKind();
    if (resource instanceof IProject) {
      IProject project = (IProject) resource;
      switch (deltaKind) {
        case IResourceDelta.ADDED:
          {
            this.msgsUpdated = true;
            ToolViewUtils.updateMsgsByProject(project, existingMsgs);
            return false; // stop visit handling this project
          }
        case IResourceDelta.REMOVED:
          {
            this.msgsUpdated = true;
            ToolViewUtils.removeMsgsByProject(project, existingMsgs);
            return false; // stop visit handling this project
          }
        case IResourceDelta.CHANGED:
          {
            // Only an open-state change matters here: opening reloads the project's messages and
            // closing drops them. Any other change falls out of the switch and returns true, so
            // the project's files are still visited.
            if ((resourceDelta.getFlags() & IResourceDelta.OPEN) != 0) {
              this.msgsUpdated = true;
              if (project.isOpen()) {
                ToolViewUtils.updateMsgsByProject(project, existingMsgs);
              } else {
                ToolViewUtils.removeMsgsByProject(project, existingMsgs);
              }
              return false; // stop visit handling this project
            }
          }
      }
    } else if (resource instanceof IFile) {
      IFile file = (IFile) resource;
      String filePath = file.getLocation().toString();
      // A .migrationlog file reloads messages from that log whatever the kind of change.
      if (file.getName().equals(".migrationlog")) {
        this.msgsUpdated = true;
        ToolViewUtils.updateMsgsByTransLog(filePath, existingMsgs);
        return false;
      }
      if (FileUtils.isSourceFile(file.getName()) || FileUtils.isHeaderFile(file.getName())) {
        switch (deltaKind) {
          case IResourceDelta.ADDED:
            {
              this.msgsUpdated = true;
              ToolViewUtils.updateMsgsByFile(filePath, existingMsgs);
              return false;
            }
          case IResourceDelta.REMOVED:
            {
              this.msgsUpdated = true;
              ToolViewUtils.removeMsgsByFile(filePath, existingMsgs);
              return false;
            }
          case IResourceDelta.CHANGED:
            {
              // Changes without the CONTENT flag, such as marker or property updates, leave the
              // messages alone.
              if ((resourceDelta.getFlags() & IResourceDelta.CONTENT) != 0) {
                this.msgsUpdated = true;
                ToolViewUtils.updateMsgsByFile(filePath, existingMsgs);
              }
              return false;
            }
        }
      } else {
        // Other files are skipped; folders and the workspace root reach the final return true, so
        // their children are visited.
        return false;
      }
    }
    return true;
  }
}
