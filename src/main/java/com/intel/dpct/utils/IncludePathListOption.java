package com.intel.dpct.utils;

import com.intel.dpct.BuildConfig;

/**
 * A list of include paths or include files. It has the command form of a list option; its own
 * type marks the values as paths that are mapped into the migrated project.
 */
class IncludePathListOption extends ListOption {

    public IncludePathListOption(String optionSwitch, String value, BuildConfig buildConfig) {
        super(optionSwitch, value, buildConfig);
    }
}
