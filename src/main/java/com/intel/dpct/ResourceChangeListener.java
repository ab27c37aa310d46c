/*
 * Keeps the migration message view in step with workspace changes. Each event's delta is walked by
 * a fresh ResourceDeltaVisitor, which edits a copy of the view's messages. Only when the visitor
 * reports a change is a UI job scheduled to replace the view input with that copy.
 */
package com.intel.dpct;

import com.intel.dpct.utils.JobUtils;
import com.intel.dpct.utils.ToolViewUtils;
import com.intel.dpct.views.CompatibilityToolView;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;

/** Class to update migration messages in Messages View when workspace resource is updated. */
public class ResourceChangeListener implements IResourceChangeListener {

  /* (non-Javadoc)
   * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
   */
  public void resourceChanged(IResourceChangeEvent event) {
    try {
      IResourceDelta resourceDelta = event.getDelta();
      // Events such as pre-close or pre-delete carry no delta, so there is nothing to walk.
      if (resourceDelta == null) {
        return;
      }
      ResourceDeltaVisitor visitor = new ResourceDeltaVisitor();
      resourceDelta.accept(visitor);
      if (visitor.isMsgsUpdated()) {
        JobUtils.scheduleUIJob(
            () -> {
              CompatibilityToolView view = ToolViewUtils.getCompatibilityToolView(false);
              if (view == null) {
                return;
              }
              view.setInput(visitor.getExistingMsgs().toArray(new MigrationMsg[0]));
            });
      }
    } catch (CoreException e) {
      e.printStackTrace();
    }
  }
}
