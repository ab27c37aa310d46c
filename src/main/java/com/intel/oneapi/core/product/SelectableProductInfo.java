package com.intel.oneapi.core.product;

import java.util.Objects;

/**
 * A product as an entry of a selection list, optionally showing its install folder.
 */
public class SelectableProductInfo {
    private final IntelProduct product;
    private final boolean showPath;

    /**
     * Constructor.
     *
     * @param product  the product
     * @param showPath whether the text shows the install folder
     */
    public SelectableProductInfo(final IntelProduct product, final boolean showPath) {
        this.product = product;
        this.showPath = showPath;
    }

    public IntelProduct getProduct() {
        return product;
    }

    @Override
    public String toString() {
        return showPath ? product.getName() + " (" + product.getInstallDirectory() + ")" : product.getName();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof SelectableProductInfo other && Objects.equals(product, other.product);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(product);
    }
}
