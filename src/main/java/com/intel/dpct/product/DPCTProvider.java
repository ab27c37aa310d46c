/*
 * Builds the list of installed tool products once, inside a single enum instance, and caches it.
 * The first call asks a DPCTManager for its products, keeps those whose version is at least the
 * minimum supported one, and sorts them in the reverse order of the shared product comparator.
 * Every later call returns that same cached list.
 */
package com.intel.dpct.product;

import com.intel.dpct.Activator;
import com.intel.oneapi.core.Utils;
import com.intel.oneapi.core.product.Version;

import java.util.Collection;
import java.util.LinkedList;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Plugin;

public enum DPCTProvider {

    INSTANCE;

    private LinkedList<DPCompatibilityTool> cachedProducts = null;

    public Collection<DPCompatibilityTool> getInstalledProducts() {
        // The list is created before the plugin is checked, so a missing plugin leaves an empty
        // list that is never rebuilt.
        if (cachedProducts == null) {
            cachedProducts = new LinkedList<>();
            Plugin plugin = Activator.getDefault();
            if (plugin != null) {
                DPCTManager dpctManager = new DPCTManager(plugin);
                cachedProducts.addAll(dpctManager.getProducts().stream()
                        .filter(d -> d.getProductVersion().compareTo(Version.MIN_SUPPORTED) >= 0)
                        .collect(Collectors.toList()));
                cachedProducts.sort(Utils.INTEL_PRODUCT_COMPARATOR.reversed());
            }
        }
        // The internal list itself is returned, so callers share and can change the cache.
        return cachedProducts;
    }

}
