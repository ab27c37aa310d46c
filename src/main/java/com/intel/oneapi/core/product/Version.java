/*
 * Represents a product version as a major.minor pair, built either by parsing a dotted string or
 * from two ints. It provides named constants, plus aliases for the latest release, the minimum
 * supported release and the ICC boundaries. Equality, hashing and ordering all look at major
 * first, then minor, and compareTo returns only -1, 0 or 1.
 */
package com.intel.oneapi.core.product;

public class Version implements Comparable<Version> {
    public static final Version EMPTY = new Version(0, 0);
    public static final Version V2025_3 = new Version(2025, 3);
    public static final Version V2025_2 = new Version(2025, 2);
    public static final Version V2025_1 = new Version(2025, 1);
    public static final Version V2025_0 = new Version(2025, 0);
    public static final Version V2024_1 = new Version(2024, 1);
    public static final Version V2024_0 = new Version(2024, 0);
    public static final Version V2023_0 = new Version(2023, 0);
    public static final Version V2022_0 = new Version(2022, 0);
    public static final Version V2021_0 = new Version(2021, 0);
    public static final Version V19_2 = new Version(19, 2);

    /**
     * The aliases point at the same instances as the numbered constants, so they compare equal
     * even by reference.
     */
    public static final Version LATEST = V2025_3;
    public static final Version MIN_SUPPORTED = V2022_0;
    public static final Version MIN_SUPPORTED_ICC = V19_2;
    public static final Version ICC_REMOVED = V2025_0;

    /** major version */
    private int major;

    /** minor version */
    private int minor;

    /**
     * Major version number.
     *
     * @return int
     */
    public int getMajorVersion() {
        return major;
    }

    /**
     * Minor version number.
     *
     * @return int
     */
    public int getMinorVersion() {
        return minor;
    }

    /**
     * Constructor.
     *
     * @param version version string starting with MAJOR.MINOR; further parts are ignored
     */
    public Version(final String version) {
        // The dot is escaped because split takes a regex. For example, "2025.3.1" parses as
        // 2025.3. A string without a dot or with a non-numeric part throws.
        final String[] versionParts = version.split("\\.");
        major = Integer.parseInt(versionParts[0]);
        minor = Integer.parseInt(versionParts[1]);
    }

    /**
     * Constructor.
     *
     * @param major major version
     * @param minor minor version
     */
    public Version(final int major, final int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof Version v) {
            return (v.major == major && v.minor == minor);
        } else {
            // A null or non-Version argument falls back to identity, which yields false.
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Equal pairs give equal hashes. For example, 2025.3 hashes to 2025003.
        return (major * 1000 + minor);
    }
    
    @Override
    public int compareTo(final Version o) {
        if (major == o.major) {
            if (minor == o.minor) {
                return 0;
            } else {
                // Dividing the difference by its absolute value keeps only its sign, so 3 against
                // 1 gives 2/2 = 1. The divisor is never zero because this branch runs only when
                // the minors differ.
                return (minor - o.minor) / Math.abs(minor - o.minor);
            }
        } else {
            // Same sign trick for the majors, for example 2024 against 2025 gives -1/1 = -1.
            return (major - o.major) / Math.abs(major - o.major);
        }
    }
}
