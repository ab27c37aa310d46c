/*
 * Base type for one build option: a switch string, its value and the build config that owns it.
 * Subclasses render it through toCommand, and toString joins the preview form with spaces.
 */
package com.intel.dpct;

import java.util.List;

public abstract class AbstractOption {
    /**
     * BuildConfig stores options under this switch, so two options with the same switch replace
     * one another.
     */
    protected String optSwitch = "";
    protected String value;
    protected BuildConfig buildConfig;

    public AbstractOption (String optionSwitch, String value, BuildConfig buildCfg) {
        this.optSwitch = optionSwitch;
        this.value = value;
        this.buildConfig = buildCfg;
    }



    public String getOptSwitch() {
        return optSwitch;
    }

    public String getValue() {
        return value;
    }

    public String setValue(String value) {
        this.value = value;
        return this.value;
    }

    public abstract List<String> toCommand(boolean toPreview);

    public BuildConfig getBuildConfig() {
        return buildConfig;
    }

    public String toString() {
        return String.join(" ", toCommand(true));
    }
}
