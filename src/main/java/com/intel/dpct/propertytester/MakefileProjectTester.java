/*
 * Tests whether an open project is makefile-based and holds CUDA sources. Projects that pass the
 * inherited CUDA toolchain check are rejected first. The remaining projects pass only when the
 * collected file list has a file named Makefile, in any case, directly in the project folder, and
 * at least one .cu or .cuh file.
 */
package com.intel.dpct.propertytester;

import com.intel.dpct.utils.WarningScanUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class MakefileProjectTester extends ProjectCuToolChainTester {

  private static final String PROPERTY_TO_TEST = "ProjectHasMakefile";

  private static final String DEFAULT_MAKEFILE_NAME = "Makefile";

  @Override
  protected String getPropertyToTest() {
    return PROPERTY_TO_TEST;
  }

  protected final boolean validateMakefileProject(IProject project) {
    if (project != null && project.isOpen()) {
      if (validateCuProject(project)) {
        // CUDA cdt project is not considered as a makefile project.
        return false;
      }
      List<String> filePaths = new ArrayList<>();
      IPath projectPath = project.getLocation();
      // Paths are gathered into filePaths, which both checks below scan.
      WarningScanUtils.collectSourceFiles(projectPath.toFile(), filePaths, false);
      boolean hasMakefile = filePaths.stream().anyMatch(filePath -> {
        try {
          File file = new File(filePath);
          String folderPath = file.getParent();
          String fileName = file.getName();
          // Both comparisons ignore case, so a "makefile" in the root counts, but a Makefile in a
          // subfolder does not. A null parent throws in compareToIgnoreCase and is caught below as
          // a non-match.
          if (folderPath.compareToIgnoreCase(projectPath.toOSString()) == 0
              && fileName.compareToIgnoreCase(DEFAULT_MAKEFILE_NAME) == 0) {
            return true;
          }
          return false;
        } catch (NullPointerException e) {
          return false;
        }
      });
      boolean hasCuFiles = filePaths.stream().anyMatch(filePath -> {
        // Lower-casing first lets "Kernel.CU" count.
        if (filePath.toLowerCase().endsWith(".cu") || filePath.toLowerCase().endsWith(".cuh")) {
          return true;
        }
        return false;
      });
      if (hasMakefile && hasCuFiles) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
    if (receiver instanceof IProject && property.equals(PROPERTY_TO_TEST)) {
        return validateMakefileProject((IProject) receiver) == toBoolean(expectedValue);
    }
    return false;
  }
}
