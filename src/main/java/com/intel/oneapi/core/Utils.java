package com.intel.oneapi.core;

import com.intel.oneapi.core.product.IntelProduct;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers shared by the product locators and managers.
 */
public class Utils {

    /** Orders products by product version, then by version text. */
    public static final Comparator<IntelProduct> INTEL_PRODUCT_COMPARATOR = Comparator
            .comparing(IntelProduct::getProductVersion).thenComparing(IntelProduct::getVersion);

    private Utils() {
    }

    /**
     * Runs a program and waits for it to end.
     *
     * @param command the program and its arguments
     * @return the lines it printed (output and errors); empty when the program cannot be run
     */
    public static List<String> runCommand(final String... command) {
        final List<String> lines = new ArrayList<>();
        try {
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = process.inputReader()) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            process.waitFor();
        } catch (IOException e) {
            // A missing or unreadable program prints nothing.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return lines;
    }
}
