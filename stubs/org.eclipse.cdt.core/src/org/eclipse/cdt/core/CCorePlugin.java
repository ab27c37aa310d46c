/* Stand-in for CDT: org.eclipse.cdt.core.CCorePlugin, the bundle activator and the members its callers use. */
package org.eclipse.cdt.core;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.dom.ast.tag.ITagService;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.parser.IScannerInfoProvider;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.CDTLogWriter;
import org.eclipse.cdt.internal.core.index.EmptyCIndex;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.internal.core.VariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * Stand-in for CDT's CCorePlugin. Compiled into "." which precedes lib/cdt-core.jar on the
 * Bundle-ClassPath, so it replaces the jar's cut-down class. Offers the members the jar's own
 * classes call (checked with javap); the ones that need the full CDT core model throw.
 */
public class CCorePlugin extends Plugin {
    public static final String PLUGIN_ID = "org.eclipse.cdt.core";
    private static final String RESOURCES = "org.eclipse.cdt.internal.core.CCorePluginResources";
    private static CCorePlugin fgCPlugin;
    private static ResourceBundle fgResourceBundle;
    private static final ICdtVariableManager VARIABLE_MANAGER = new VariableManager();

    /** read by org.eclipse.cdt.internal.core.model.Util */
    public CDTLogWriter cdtLog = null;

    public CCorePlugin() {
        fgCPlugin = this;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        fgCPlugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        fgCPlugin = null;
        super.stop(context);
    }

    public static CCorePlugin getDefault() {
        return fgCPlugin;
    }

    /**
     * Creates the project from the description where it does not exist yet, opens it and adds the C and C++
     * natures.
     */
    public IProject createCDTProject(IProjectDescription description, IProject projectHandle, IProgressMonitor monitor)
            throws CoreException {
        if (!projectHandle.exists()) {
            projectHandle.create(description, monitor);
        }
        if (!projectHandle.isOpen()) {
            projectHandle.open(monitor);
        }
        CProjectNature.addCNature(projectHandle, monitor);
        CCProjectNature.addCCNature(projectHandle, monitor);
        return projectHandle;
    }

    /** A new empty description, or with loadIfExists the project's current one when it has a {@code .cproject}. */
    public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException {
        return ProjectDescriptionManager.getDefault().createProjectDescription(project, loadIfExists);
    }

    /** The project's description, or null without {@code .cproject}; the same one is used for reading and writing. */
    public ICProjectDescription getProjectDescription(IProject project, boolean write) {
        // The write flag is ignored in this stub; CDT returns a writable description only when
        // write is true and a read-only one otherwise.
        return ProjectDescriptionManager.getDefault().getProjectDescription(project);
    }

    public ICdtVariableManager getCdtVariableManager() {
        return VARIABLE_MANAGER;
    }

    public static Version getCDTFeatureVersion() {
        return FrameworkUtil.getBundle(CCorePlugin.class).getVersion();
    }

    public static String getResourceString(String key) {
        try {
            if (fgResourceBundle == null) {
                fgResourceBundle = ResourceBundle.getBundle(RESOURCES);
            }
            return fgResourceBundle.getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

    public static String getFormattedString(String key, String arg) {
        return MessageFormat.format(getResourceString(key), arg);
    }

    public static String getFormattedString(String key, String[] args) {
        return MessageFormat.format(getResourceString(key), (Object[]) args);
    }

    /** Formatter/core options; the stand-in has no preference store, so callers get defaults. */
    public static HashMap<String, String> getOptions() {
        return new HashMap<>();
    }

    public static String getOption(String name) {
        // Always null in this stub, whereas CDT returns the option's value from its preferences or
        // defaults.
        return null;
    }

    public static IContentType getContentType(IProject project, String filename) {
        return Platform.getContentTypeManager().findContentTypeFor(filename);
    }

    public static <T> T getService(Class<T> service) {
        BundleContext ctx = FrameworkUtil.getBundle(CCorePlugin.class).getBundleContext();
        if (ctx == null) {
            return null;
        }
        ServiceReference<T> ref = ctx.getServiceReference(service);
        return ref == null ? null : ctx.getService(ref);
    }

    /** No indexer here: every getIndex(..) answers the empty index (enough for the AST rewriter/formatter). */
    public static IIndexManager getIndexManager() {
        return (IIndexManager) Proxy.newProxyInstance(CCorePlugin.class.getClassLoader(),
                new Class<?>[] { IIndexManager.class }, (self, m, args) -> {
                    switch (m.getName()) {
                    case "getIndex": return EmptyCIndex.INSTANCE;
                    case "hashCode": return System.identityHashCode(self);
                    case "equals": return self == args[0];
                    case "toString": return "EmptyIndexManager";
                    default:
                    }
                    Class<?> rt = m.getReturnType();
                    // Any other index-manager method answers false, 0 or null by its return type
                    // in this stub, whereas CDT's index manager runs a real indexer.
                    return rt == boolean.class ? Boolean.FALSE : rt == int.class ? Integer.valueOf(0) : null;
                });
    }

    public static ITagService getTagService() {
        // Null in this stub, whereas CDT returns its tag service.
        return null;
    }

    public static IUserVarSupplier getUserVarSupplier() {
        // This stub throws, whereas CDT returns its user variable supplier.
        throw new UnsupportedOperationException("CDT build variables are not available in the stand-in bundle");
    }

    public static IPositionTrackerManager getPositionTrackerManager() {
        return null;
    }

    public static boolean showSourceRootsAtTopOfProject() {
        return false;
    }

    public boolean useStructuralParseMode() {
        return false;
    }

    public IScannerInfoProvider getScannerInfoProvider(IProject project) {
        // Always null in this stub, whereas CDT returns a scanner info provider for the project.
        return null;
    }

    public static IStatus createStatus(String msg) {
        return createStatus(msg, null);
    }

    public static IStatus createStatus(String msg, Throwable e) {
        return new Status(IStatus.ERROR, PLUGIN_ID, msg, e);
    }

    private static ILog logger() {
        return Platform.getLog(CCorePlugin.class);
    }

    public static void log(String message) {
        log(IStatus.ERROR, message);
    }

    public static void log(int severity, String message) {
        logger().log(new Status(severity, PLUGIN_ID, message));
    }

    public static void logStackTrace(int severity, String message) {
        logger().log(new Status(severity, PLUGIN_ID, message, new Exception()));
    }

    public static void log(String message, Throwable e) {
        logger().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }

    public static void log(Throwable e) {
        log(e.getMessage() == null ? e.getClass().getName() : e.getMessage(), e);
    }

    public static void log(IStatus status) {
        logger().log(status);
    }
}
