package com.intel.oneapi.core.locators;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the install folders of one component. An install folder holds bin/&lt;command&gt;.
 */
public abstract class Locator {
    protected static final String BIN_DIR = "bin";

    private final OneAPIComponent component;

    protected Locator(final OneAPIComponent component) {
        this.component = component;
    }

    public OneAPIComponent getComponent() {
        return component;
    }

    /**
     * Looks for installs.
     *
     * @return the install folders found, possibly the same folder more than once; empty when
     *         nothing is found
     */
    public abstract Collection<Path> locate();

    /**
     * Whether the folder holds the component's command as an executable bin/&lt;command&gt;.
     */
    protected boolean holdsCommand(final Path folder) {
        final Path command = folder.resolve(BIN_DIR).resolve(component.getCommandName());
        return Files.isRegularFile(command) && Files.isExecutable(command);
    }

    /**
     * Install folders &lt;root&gt;/&lt;component&gt;/&lt;version&gt; under the given oneAPI roots.
     */
    protected Collection<Path> findInRoots(final Collection<Path> roots) {
        final List<Path> found = new ArrayList<>();
        for (Path root : roots) {
            final Path componentDir = root.resolve(component.getComponentName());
            if (!Files.isDirectory(componentDir)) {
                continue;
            }
            try (DirectoryStream<Path> versions = Files.newDirectoryStream(componentDir)) {
                for (Path version : versions) {
                    if (holdsCommand(version)) {
                        found.add(version);
                    }
                }
            } catch (IOException e) {
                // An unreadable folder holds nothing we can use.
            }
        }
        return found;
    }

    /**
     * Install folders named by a package's file list: those of its files that are
     * &lt;folder&gt;/bin/&lt;command&gt; and still exist.
     */
    protected Collection<Path> findInFileList(final List<String> files) {
        final Path suffix = Paths.get(BIN_DIR, component.getCommandName());
        final List<Path> found = new ArrayList<>();
        for (String file : files) {
            final Path path = Paths.get(file.trim());
            if (path.isAbsolute() && path.getNameCount() > 2 && path.endsWith(suffix)) {
                final Path folder = path.getParent().getParent();
                if (holdsCommand(folder)) {
                    found.add(folder);
                }
            }
        }
        return found;
    }
}
