package com.intel.dpct.utils;

import com.intel.dpct.MigrationMsg;
import com.intel.dpct.autofix.FixerFactory;

import java.util.regex.Pattern;

/**
 * Recognizes the tool's warning comments and tells which warnings have a quick fix.
 */
public class WarningFixUtils {

    /**
     * Matches "DPCTnnnn:k:" as the tool writes it in a comment; group 1 is the warning id and
     * group 2 its ordinal.
     */
    public static final Pattern DPCT_ID_PATTERN = Pattern.compile("\\b(DPCT\\d{4})\\s*:\\s*(\\d+)\\s*:"); //$NON-NLS-1$

    /**
     * True when a fixer is registered for the message's warning id; placeholder rows have no
     * location to fix.
     */
    public static boolean validateAutoFixSupport(MigrationMsg msg) {
        return msg != null && !msg.isPlaceHolder() && !FixerFactory.getFixers(msg.getID()).isEmpty();
    }
}
