/*
 * Singleton provider that gathers products from a DPCTManager built on the plugin instance and
 * returns them sorted in reverse of a two-level version ordering.
 */
package com.intel.dpct.product;

import com.intel.dpct.Activator;
import com.intel.oneapi.core.infra.IIntelProductProvider;
import com.intel.oneapi.core.infra.IntelDPCppProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.Plugin;

public enum DPCTProductProvider implements IIntelProductProvider {

	// instance of DPCTProductProvider
	INSTANCE;

	// comparator of IntelDPCppProduct
	private static Comparator<? super IntelDPCppProduct> comparator;

	static {

		// IntelDPCppProduct comparison logic
		comparator = (prod1, prod2) -> {

			// Product version decides the order; the other version only breaks ties, so two
			// products with equal product versions are ranked by it.
			int result = prod1.getProductVersion().compareTo(prod2.getProductVersion());
			if (0 == result) {
				result = prod1.getVersion().compareTo(prod2.getVersion());
			}
			return result;
		};

	}

	@Override
	public Collection<IntelDPCppProduct> getInstalledProducts() {

		// maintain a list of products
		List<IntelDPCppProduct> products = new ArrayList<>();

		Plugin plugin = Activator.getDefault();
		// Without a plugin instance no manager is built and an empty list is returned.
		if (null != plugin) {

			DPCTManager dpctManager;
			dpctManager = new DPCTManager(plugin);
			products.addAll(dpctManager.getProducts());
		}

		// sorting based on product versions, newest first
		products.sort(comparator.reversed());
		return products;
	}

}
