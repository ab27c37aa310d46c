/*
 * Base property tester that decides whether a project is built with the CUDA managed toolchain.
 * Subclasses override getPropertyToTest and reuse toBoolean and validateCuProject. The
 * two-argument test calls the four-argument one with getPropertyToTest(), so one call tests
 * whichever property the subclass declares.
 */
package com.intel.dpct.propertytester;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ProjectCuToolChainTester extends PropertyTester {

  private static final String PROPERTY_TO_TEST = "cuToolChain";

  private static final String CU_TOOLCHAIN_ID = "com.nvidia.cuda.toolchain";

  /**
   * A missing or non-Boolean expected value counts as true, so by default the property must hold.
   */
  protected final boolean toBoolean(Object expectedValue) {
    if (expectedValue instanceof Boolean) {
      return (Boolean) expectedValue;
    }
    return true;
  }

  protected String getPropertyToTest() {
    return PROPERTY_TO_TEST;
  }

  /**
   * Returns true only for an open project whose description is valid and has at least one
   * configuration, none of which fails the check below.
   */
  protected final boolean validateCuProject(IProject project) {
    if (project != null && project.isOpen()) {
      ICProjectDescription cProjectDescription = null;
      try {
        cProjectDescription = CCorePlugin.getDefault().createProjectDescription(project, true);
      } catch (CoreException e) {
        return false;
      }
      if (cProjectDescription != null && cProjectDescription.isValid()) {
        ICConfigurationDescription[] configs = cProjectDescription.getConfigurations();
        if (configs != null && configs.length != 0) {
          // A configuration passes when its build setting id starts with the CUDA toolchain id and
          // its builder has managed build on. The first failure returns false, and configurations
          // with no managed-build configuration are skipped.
          for (int i = 0; i != configs.length; ++i) {
            if (configs[i] != null) {
              String builderID = configs[i].getBuildSetting().getId();
              IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(configs[i]);
              if (configuration != null) {
                IBuilder builder = configuration.getBuilder();
                if (!(builderID.startsWith(CU_TOOLCHAIN_ID) && builder.isManagedBuildOn())) {
                  return false;
                }
              }
            }
          }
        } else {
          return false;
        }
      } else {
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
    if (receiver instanceof IProject && property.equals(PROPERTY_TO_TEST)) {
      return validateCuProject((IProject) receiver) == toBoolean(expectedValue);
    }
    return false;
  }

  /**
   * Because getPropertyToTest is overridden, this uses the subclass's own property, e.g.
   * "filesInCuProject" for FileInCuProjectTester.
   */
  public boolean test(Object receiver, Object expectedValue) {
    return test(receiver, getPropertyToTest(), new Object[0], expectedValue);
  }
}
