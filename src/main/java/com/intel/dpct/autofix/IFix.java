package com.intel.dpct.autofix;

import com.intel.dpct.MigrationMsg;

import java.util.List;

/**
 * A quick fix for one kind of migration warning.
 */
public interface IFix {

    /**
     * Text that tells the user what the fix does; it also tells alternative fixes of one warning
     * apart.
     */
    String getFixHint();

    /**
     * Fixes the given messages in their files and marks the fixed ones; values carry the user's
     * input, if the fix takes any.
     */
    void fix(List<MigrationMsg> msgList, Object... values);
}
