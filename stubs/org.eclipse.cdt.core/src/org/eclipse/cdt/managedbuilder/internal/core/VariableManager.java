/* Stand-in for CDT: the build variable manager, for the variables a configuration's paths use. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableStatus;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectDescription.ConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Knows {@code ${workspace_loc:/path}} (file system location of a workspace resource; without argument, of the
 * workspace), and for a configuration {@code ${ProjName}}, {@code ${ProjDirPath}} and {@code ${ConfigName}}.
 * Inner references are resolved first, as in {@code ${workspace_loc:/${ProjName}/inc}}.
 */
public class VariableManager implements ICdtVariableManager {
    /** A reference without another reference inside: name and optional argument. */
    private static final Pattern INNERMOST = Pattern.compile("\\$\\{([^${}:]+)(?::([^${}]*))?\\}");

    @Override
    public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
            ICConfigurationDescription cfg) throws CdtVariableException {
        // The listDelimiter argument is ignored; CDT uses it to join the values of list-valued
        // variables.
        Configuration config = cfg instanceof ConfigurationDescription d ? d.getConfiguration() : null;
        String result = value;
        Matcher m;
        while (result != null && (m = INNERMOST.matcher(result)).find()) {
            StringBuilder sb = new StringBuilder();
            do {
                String resolved = resolve(m.group(1), m.group(2), config);
                if (resolved == null) {
                    if (nonexistentMacrosValue == null) {
                        String name = m.group(1);
                        throw new CdtVariableException(ICdtVariableStatus.TYPE_MACRO_UNDEFINED,
                                "cannot resolve ${" + name + "} in " + value, null, name, value, name);
                    }
                    resolved = nonexistentMacrosValue;
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(resolved));
            } while (m.find());
            m.appendTail(sb);
            result = sb.toString();
        }
        return result;
    }

    private static String resolve(String name, String argument, Configuration cfg) {
        IProject project = cfg == null ? null : cfg.getProject();
        switch (name) {
        case "workspace_loc":
            IResource resource = argument == null ? ResourcesPlugin.getWorkspace().getRoot()
                    : ResourcesPlugin.getWorkspace().getRoot().findMember(argument);
            return resource == null || resource.getLocation() == null ? null : resource.getLocation().toOSString();
        case "ProjName":
            return project == null ? null : project.getName();
        case "ProjDirPath":
            return project == null || project.getLocation() == null ? null : project.getLocation().toOSString();
        case "ConfigName":
            return cfg == null ? null : cfg.getName();
        default:
            // Any other name counts as unknown here, while CDT also resolves environment, Eclipse
            // and build-system variables.
            return null;
        }
    }
}
