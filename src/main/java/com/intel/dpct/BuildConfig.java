package com.intel.dpct;

import java.util.HashMap;
import java.util.Map;

public class BuildConfig {
    private String configName = "";
    private String additionalOpts = "";
    private Map<String, AbstractOption> buildOptionMap;
    private ProjectConfig projectConfig;

    public BuildConfig(String cfgName, ProjectConfig projConfig) {
        this.configName = cfgName;
        this.buildOptionMap = new HashMap<String, AbstractOption>();
        this.projectConfig = projConfig;
    }

    public String getName() {
        return configName;
    }
    
    public void setName(String configName) {
    	this.configName = configName;
    }

    public String getAdditionalOpts() {
        return additionalOpts;
    }
    
    public void setAdditionalOpts(String additionalOpts) {
        this.additionalOpts = additionalOpts;
    }


    public Map<String, AbstractOption> getBuildOptionMap() {
        return buildOptionMap;
    }

    public void addBuildOption(AbstractOption option) {
        this.buildOptionMap.put(option.optSwitch, option);
    }

    public ProjectConfig getProjectConfig() {
        return projectConfig;
    }
}
