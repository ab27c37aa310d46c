/*
 * Renders an option with a single value as one "switch=value" token, and as no token when the
 * value is empty.
 */
package com.intel.dpct.utils;

import com.intel.dpct.AbstractOption;
import com.intel.dpct.BuildConfig;

import java.util.ArrayList;
import java.util.List;

class StringOption extends AbstractOption
{
    public StringOption(String optionSwitch, String value, BuildConfig buildConfig)
    {
        super(optionSwitch, value, buildConfig);
    }

    @Override
    public List<String> toCommand(boolean toPreview)
    {
        List<String> cmdList = new ArrayList<>();

        if(Utils.isNullOrEmpty(value))
        {
            return cmdList;
        }

        // For example, switch "--foo" with value "bar" gives the single token "--foo=bar".
        cmdList.add(optSwitch + "=" + value);
        return cmdList;
    }
}
