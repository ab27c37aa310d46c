package com.intel.oneapi.core.locators;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

/**
 * Finds installs under the oneAPI root that the environment names (ONEAPI_ROOT).
 */
public class ConfigLocator extends Locator {
    private static final String ONEAPI_ROOT = "ONEAPI_ROOT";

    public ConfigLocator(final OneAPIComponent component) {
        super(component);
    }

    @Override
    public Collection<Path> locate() {
        return findInRoots(getRoots());
    }

    /**
     * The roots searched: the one ONEAPI_ROOT names, none when it is not set.
     */
    protected Collection<Path> getRoots() {
        final String root = System.getenv(ONEAPI_ROOT);
        return root == null || root.isEmpty() ? List.of() : List.of(Paths.get(root));
    }
}
