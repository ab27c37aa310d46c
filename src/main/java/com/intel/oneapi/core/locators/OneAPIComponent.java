package com.intel.oneapi.core.locators;

/**
 * Describes a oneAPI component to look for: its folder name under a oneAPI root, the prefix of
 * its package ids and the command found in its bin folder.
 */
public class OneAPIComponent {
    private String componentName;
    private String idPrefix;
    private String commandName;

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(final String componentName) {
        this.componentName = componentName;
    }

    public String getIdPrefix() {
        return idPrefix;
    }

    public void setIdPrefix(final String idPrefix) {
        this.idPrefix = idPrefix;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(final String commandName) {
        this.commandName = commandName;
    }
}
