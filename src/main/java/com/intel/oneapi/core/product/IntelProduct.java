package com.intel.oneapi.core.product;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One installed copy of a product: its install folder and its version.
 */
public abstract class IntelProduct {
    private static final String RELATIVE_BIN_DIR = "bin";

    /** canonical install folder */
    private String installDirectory;

    /** version text, starting with MAJOR.MINOR */
    private String version;

    /**
     * Name shown to the user.
     *
     * @return String
     */
    public abstract String getName();

    /**
     * Folders holding the product's programs.
     *
     * @return absolute paths
     */
    public abstract String[] getBinDirectories();

    public String getInstallDirectory() {
        return installDirectory;
    }

    void setInstallDirectory(final String installDirectory) {
        this.installDirectory = installDirectory;
    }

    public String getVersion() {
        return version;
    }

    void setVersion(final String version) {
        this.version = version;
    }

    /**
     * MAJOR.MINOR of the version text.
     *
     * @return Version
     */
    public Version getProductVersion() {
        return new Version(version);
    }

    /**
     * The bin folder relative to the install folder.
     *
     * @return String
     */
    public String getRelativeBinDir() {
        return RELATIVE_BIN_DIR;
    }

    /**
     * An id of this copy that stays the same across runs: a name-based UUID of the install
     * folder.
     *
     * @return String
     */
    public String getMachineUniqueId() {
        return UUID.nameUUIDFromBytes(installDirectory.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
