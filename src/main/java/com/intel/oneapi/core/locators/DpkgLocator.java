package com.intel.oneapi.core.locators;

import com.intel.oneapi.core.Utils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds installs through the dpkg database: the packages whose name starts with the component's
 * prefix, and the install folders among their files.
 */
public class DpkgLocator extends Locator {

    public DpkgLocator(final OneAPIComponent component) {
        super(component);
    }

    @Override
    public Collection<Path> locate() {
        final List<Path> found = new ArrayList<>();
        for (String pkg : Utils.runCommand("dpkg-query", "-W", "--showformat=${Package}\n")) {
            if (pkg.startsWith(getComponent().getIdPrefix())) {
                found.addAll(findInFileList(Utils.runCommand("dpkg", "-L", pkg.trim())));
            }
        }
        return found;
    }
}
