package com.intel.oneapi.core.product;

import com.intel.oneapi.core.Utils;
import com.intel.oneapi.core.locators.OneAPIComponent;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Finds the installed copies of a product through the locators that the subclass registers.
 *
 * @param <T> the product class; it needs a constructor without arguments
 */
public abstract class IntelProductManager<T extends IntelProduct> {
    /** A version folder name, e.g. 2025.0 */
    private static final Pattern VERSION_FOLDER = Pattern.compile("\\d+(\\.\\d+)+");

    /** A version in the output of the command's --version */
    private static final Pattern VERSION_TEXT = Pattern.compile("\\d+\\.\\d+(\\.\\d+)*");

    protected final ToolManager toolManager = new ToolManager();

    private final Class<T> productClass;
    private final Plugin plugin;
    private boolean locatorsInitialized = false;

    public IntelProductManager(final Class<T> productClass, final Plugin plugin) {
        this.productClass = productClass;
        this.plugin = plugin;
    }

    /**
     * Registers the locators on {@link #toolManager}. Called once, before the first search.
     */
    protected abstract void initializeLocators();

    /**
     * Searches for the installed copies, each install folder once. A copy whose version cannot
     * be read is left out.
     *
     * @return the copies found
     */
    public Collection<T> getProducts() {
        if (!locatorsInitialized) {
            initializeLocators();
            locatorsInitialized = true;
        }
        final List<T> products = new ArrayList<>();
        for (Map.Entry<Path, OneAPIComponent> entry : toolManager.locate().entrySet()) {
            final T product;
            try {
                product = productClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(),
                        "Cannot create " + productClass.getName(), e));
                break;
            }
            product.setInstallDirectory(entry.getKey().toString());
            final String version = readVersion(product, entry.getValue().getCommandName());
            if (version != null) {
                product.setVersion(version);
                products.add(product);
            }
        }
        return products;
    }

    /**
     * The version of a copy: the name of its install folder when that is a version, else the
     * first version that its command prints for --version.
     *
     * @return the version text, or null when none can be read
     */
    private String readVersion(final T product, final String commandName) {
        final Path installDir = Paths.get(product.getInstallDirectory());
        final Path folderName = installDir.getFileName();
        if (folderName != null && VERSION_FOLDER.matcher(folderName.toString()).matches()) {
            return folderName.toString();
        }
        final Path command = installDir.resolve(product.getRelativeBinDir()).resolve(commandName);
        for (String line : Utils.runCommand(command.toString(), "--version")) {
            final Matcher matcher = VERSION_TEXT.matcher(line);
            if (matcher.find()) {
                return matcher.group();
            }
        }
        return null;
    }
}
