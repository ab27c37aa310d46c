/*
 * Plug-in lifecycle and logging entry point. start publishes the shared instance and then
 * subscribes the workspace listener, and stop undoes both in reverse order. log reaches the
 * platform log through that shared instance.
 */
package com.intel.dpct;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in: keeps the shared instance and listens to workspace changes while it is active.
 */
public class Activator extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.intel.dpct";

    private static Activator plugin;

    private final ResourceChangeListener resourceChangeListener = new ResourceChangeListener();

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // The instance is set after super.start, so getDefault answers only for a started plug-in.
        plugin = this;
        // POST_CHANGE events arrive after each workspace change has been applied.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener,
                IResourceChangeEvent.POST_CHANGE);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Unsubscribe before clearing the instance, the reverse of start.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Writes the throwable to the platform log as an error of this plug-in.
     */
    public static void log(Throwable e) {
        // A throwable without a message, such as a bare NullPointerException, is logged under its
        // class name.
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        if (plugin != null) {
            plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
        } else {
            // Before start or after stop there is no plug-in log, so the trace goes to standard
            // error.
            e.printStackTrace();
        }
    }
}
