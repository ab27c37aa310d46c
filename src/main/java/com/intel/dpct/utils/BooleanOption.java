/*
 * Turns a boolean option into command arguments: the bare switch when the value is "true" in any
 * letter case, otherwise nothing, and the preview flag makes no difference.
 */
package com.intel.dpct.utils;

import com.intel.dpct.AbstractOption;
import com.intel.dpct.BuildConfig;

import java.util.ArrayList;
import java.util.List;

class BooleanOption extends AbstractOption  {

    public BooleanOption(String optionSwitch, String value, BuildConfig buildConfig) {
        super(optionSwitch, value, buildConfig);
    }

    @Override
    public List<String> toCommand(boolean toPreview) {
        List<String> cmdList = new ArrayList<>();
        if(!Utils.isNullOrEmpty(value) && value.equalsIgnoreCase("true")){
            cmdList.add(optSwitch);
        }
        return cmdList;
    }
}
