/*
 * Turns a dialect value into a language-standard argument for the command.
 */
package com.intel.dpct.utils;

import com.intel.dpct.AbstractOption;
import com.intel.dpct.BuildConfig;

import java.util.ArrayList;
import java.util.List;

class DialectOption extends AbstractOption {

    public DialectOption(String optionSwitch, String value, BuildConfig buildConfig) {
        super(optionSwitch, value, buildConfig);
    }

    @Override
    public List<String> toCommand(boolean toPreview) {
        List<String> cmdList = new ArrayList<>();
        if (Utils.isNullOrEmpty(value)) {
            return cmdList;
        }

        // Only the text after the last dot counts, with "cpp" removed: "x.cpp17" adds the switch
        // followed by =c++17, while a last segment of "default" or an empty value adds no
        // argument.
        String[] segments = value.split("\\.");
        String lastSegment = segments[segments.length - 1];
        if (!lastSegment.equals("default")) {
            String standard = "c++" + lastSegment.replace("cpp", "");
            cmdList.add(optSwitch + "=" + standard);
        }
        return cmdList;
    }
}
