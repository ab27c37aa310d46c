/*
 * Sets up how installed copies of the compatibility tool are found. The constructor binds the
 * product class to the plugin through the base manager. initializeLocators then describes the tool
 * once, by component name, id prefix and command name, and registers four locators built from that
 * one description with the inherited toolManager.
 */
package com.intel.dpct.product;

import com.intel.oneapi.core.locators.CleverLocator;
import com.intel.oneapi.core.locators.ConfigLocator;
import com.intel.oneapi.core.locators.DpkgLocator;
import com.intel.oneapi.core.locators.OneAPIComponent;
import com.intel.oneapi.core.locators.RpmLocator;
import com.intel.oneapi.core.product.IntelProductManager;

import org.eclipse.core.runtime.Plugin;

public class DPCTManager extends IntelProductManager<DPCompatibilityTool> {
    public DPCTManager(Plugin plugin) {
        super(DPCompatibilityTool.class, plugin);
    }

    @Override
    public void initializeLocators() {
        OneAPIComponent component = new OneAPIComponent();
        component.setComponentName("dpcpp-ct");
        component.setIdPrefix("intel-oneapi-dpcpp-ct-");
        component.setCommandName("dpct");

        // All four locators receive the same component object, so a change to the name, prefix or
        // command above reaches every one of them.
        toolManager.registerLocator(new RpmLocator(component));
        toolManager.registerLocator(new DpkgLocator(component));
        toolManager.registerLocator(new ConfigLocator(component));
        toolManager.registerLocator(new CleverLocator(component));
    }
}
