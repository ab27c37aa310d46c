package com.intel.dpct.utils;

import com.intel.dpct.AbstractOption;
import com.intel.dpct.BuildConfig;

import java.util.ArrayList;
import java.util.List;

class OptimizationOption extends AbstractOption {

    public OptimizationOption(String optionSwitch, String value, BuildConfig buildConfig) {
        super(optionSwitch, value, buildConfig);
    }

    /**
     * Only the last dot-separated segment counts, without a leading "O". For example,
     * "a.b.O2" and "a.b.2" both emit -O2, and a last segment of "default" emits nothing.
     */
    @Override
    public List<String> toCommand(boolean toPreview) {
        List<String> cmdList = new ArrayList<>();
        if (Utils.isNullOrEmpty(value)) {
            return cmdList;
        }
        String[] segments = value.split("\\.");
        String level = segments[segments.length - 1].replaceFirst("^[Oo]", "");
        if (!level.isEmpty() && !level.equals("default")) {
            cmdList.add(optSwitch + level);
        }
        return cmdList;
    }
}
