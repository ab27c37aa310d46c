package com.intel.oneapi.core.product;

import com.intel.oneapi.core.locators.Locator;
import com.intel.oneapi.core.locators.OneAPIComponent;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the registered locators and gathers the install folders they find, each once.
 */
public class ToolManager {
    private final List<Locator> locators = new ArrayList<>();

    public void registerLocator(final Locator locator) {
        locators.add(locator);
    }

    /**
     * Install folders found by all locators, by canonical path, in the order found.
     *
     * @return each folder with the component of the locator that found it first
     */
    Map<Path, OneAPIComponent> locate() {
        final Map<Path, OneAPIComponent> found = new LinkedHashMap<>();
        for (Locator locator : locators) {
            for (Path folder : locator.locate()) {
                try {
                    found.putIfAbsent(folder.toRealPath(), locator.getComponent());
                } catch (IOException e) {
                    // The folder went away meanwhile.
                }
            }
        }
        return found;
    }
}
