/*
 * Property tester for a selection of files. It passes only when every selected element resolves to
 * a workspace file, all of those files share one project, that project passes the inherited
 * toolchain check, and every file has a supported extension. That outcome is compared with the
 * expected value, so the tester also matches when the check fails and false is expected.
 */
package com.intel.dpct.propertytester;

import com.intel.dpct.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;

public class FileInCuProjectTester extends ProjectCuToolChainTester {

  private static final String PROPERTY_TO_TEST = "filesInCuProject";

  @Override
  protected String getPropertyToTest() {
    return PROPERTY_TO_TEST;
  }

  private boolean validateCuFile(IFile file) {
    if (file != null) {
      String fileName = file.getName();
      // The extension keeps its dot, e.g. "kernel.cu" gives ".cu". A name with no dot is rejected.
      int extPos = fileName.lastIndexOf('.');
      if (extPos != -1) {
        String fileExt = fileName.substring(extPos);
        return FileUtils.isSupportedExt(fileExt);
      }
    }
    return false;
  }

  @Override
  public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
    if (receiver instanceof IStructuredSelection && property.equals(PROPERTY_TO_TEST)) {
      IStructuredSelection selection = (IStructuredSelection) receiver;
      List<IFile> selectedFiles = new ArrayList<>();
      // Any selected element that is neither a translation unit of a workspace file nor a file
      // makes the whole test false.
      for (Object selectedObj : selection.toArray()) {
        if (selectedObj instanceof ITranslationUnit) {
          ITranslationUnit unit = (ITranslationUnit) selectedObj;
          if (unit.getFile() == null) {
            return false;
          }
          selectedFiles.add(unit.getFile());
        } else if (selectedObj instanceof IFile) {
          selectedFiles.add((IFile) selectedObj);
        } else {
          return false;
        }
      }
      // An empty selection counts zero projects, and files from two projects count two; in both
      // cases the method returns false whatever the expected value.
      long projectCount = selectedFiles.stream().map(IResource::getProject).distinct().count();
      if (projectCount == 1) {
        IProject project = selectedFiles.get(0).getProject();
        boolean flag = validateCuProject(project);
        for (IFile file : selectedFiles) {
          // With &=, a single unsupported extension makes flag false.
          flag &= validateCuFile(file);
        }
        return flag == toBoolean(expectedValue);
      }
    }
    return false;
  }
}
