/*
 * Describes one installed compatibility tool: its display name ends with its version, and its
 * single bin directory is the install directory joined with the relative bin path.
 */
package com.intel.dpct.product;

import com.intel.oneapi.core.product.IntelProduct;

import java.nio.file.Paths;

public class DPCompatibilityTool extends IntelProduct {

    @Override
    public String getName() {
        return "Intel(R) DPC++ Compatibility Tool " + getVersion();
    }

    @Override
    public String[] getBinDirectories() {
        return new String[]{Paths.get(getInstallDirectory(), getRelativeBinDir()).toString()};
    }

}
