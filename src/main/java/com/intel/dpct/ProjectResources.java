/*
 * Holds a project, its source file paths and optional CDT configuration descriptions, and answers
 * lookups over those configurations. The file list is kept as passed in, and every lookup treats a
 * null configuration array as empty.
 */
package com.intel.dpct;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;

/** Class to store project resources (build config and source files). */
public class ProjectResources {

  private IProject project;
  private ICConfigurationDescription[] configs;
  private List<String> files;

  /**
   * Leaves configs null, so getBuildNames returns an empty list and both configuration lookups
   * return null.
   */
  ProjectResources(IProject project, List<String> files) {
    this.project = project;
    this.files = files;
  }

  ProjectResources(IProject project, List<String> files, ICConfigurationDescription[] configs) {
    this.project = project;
    this.files = files;
    this.configs = configs;
  }

  public IProject getProject() {
    return project;
  }

  public ICConfigurationDescription[] getConfigs() {
    return configs;
  }

  public List<String> getFiles() {
    return files;
  }

  public List<String> getBuildNames() {
    List<String> buildFolders = new ArrayList<String>();

    if (this.configs != null) {
      for (ICConfigurationDescription config : this.configs) {
        buildFolders.add(config.getName());
      }
    }
    return buildFolders;
  }

  public ICConfigurationDescription getActiveBuildConfig() {
    if (this.configs != null) {
      for (ICConfigurationDescription config : this.configs) {
        if (config.isActive()) {
          return config;
        }
      }
    }

    return null;
  }

  /**
   * Matches names case-insensitively and returns the first match; configName must be non-null once
   * any configuration exists.
   */
  public ICConfigurationDescription getConfigByName(String configName) {
    if (this.configs != null) {
      for (ICConfigurationDescription config : this.configs) {
        if (config.getName().compareToIgnoreCase(configName) == 0) {
          return config;
        }
      }
    }

    return null;
  }
}
