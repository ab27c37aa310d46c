package com.intel.dpct.utils;

import com.intel.dpct.AbstractOption;
import com.intel.dpct.BuildConfig;

import java.util.ArrayList;
import java.util.List;

class ListOption extends AbstractOption {

    public ListOption(String optionSwitch, String value, BuildConfig buildConfig) {
        super(optionSwitch, value, buildConfig);
    }

    /**
     * Emits the switch once per "::"-separated value, joined to it, e.g. switch -D and "A=1::B"
     * give -DA=1 and -DB. Empty values are skipped; in the preview a value with white space is
     * quoted.
     */
    @Override
    public List<String> toCommand(boolean toPreview) {
        List<String> cmdList = new ArrayList<>();
        if (Utils.isNullOrEmpty(value)) {
            return cmdList;
        }
        for (String item : value.split(ProjCfgUtils.VALUE_SEPARATOR)) {
            if (Utils.isNullOrEmpty(item)) {
                continue;
            }
            boolean quote = toPreview && Utils.containsWhiteSpace(item);
            cmdList.add(optSwitch + (quote ? Utils.quoteString(item) : item));
        }
        return cmdList;
    }
}
