/* Stand-in for CDT: org.eclipse.cdt.core.cdtvariables.ICdtVariableManager, only the member the plug-in calls. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

/** Resolves CDT build variables. */
public interface ICdtVariableManager {

    /**
     * Replaces each {@code ${name}} or {@code ${name:argument}} in value. A variable that cannot be resolved becomes
     * nonexistentMacrosValue, or, when that is null, makes this throw. The variables the stand-in knows
     * are single values, so listDelimiter is not used.
     */
    String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
            ICConfigurationDescription cfg) throws CdtVariableException;
}
