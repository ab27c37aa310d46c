package com.intel.oneapi.core.locators;

import com.intel.oneapi.core.Utils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds installs through the rpm database: the packages whose id starts with the component's
 * prefix, and the install folders among their files.
 */
public class RpmLocator extends Locator {

    public RpmLocator(final OneAPIComponent component) {
        super(component);
    }

    @Override
    public Collection<Path> locate() {
        final List<Path> found = new ArrayList<>();
        for (String pkg : Utils.runCommand("rpm", "-qa")) {
            if (pkg.startsWith(getComponent().getIdPrefix())) {
                found.addAll(findInFileList(Utils.runCommand("rpm", "-ql", pkg.trim())));
            }
        }
        return found;
    }
}
