package com.intel.oneapi.core.locators;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds installs under the usual oneAPI roots and through the command found on the PATH.
 */
public class CleverLocator extends Locator {

    public CleverLocator(final OneAPIComponent component) {
        super(component);
    }

    @Override
    public Collection<Path> locate() {
        final List<Path> found = new ArrayList<>(findInRoots(getRoots()));
        found.addAll(findOnPath(getSearchPath()));
        return found;
    }

    /**
     * The roots searched: /opt/intel/oneapi and ~/intel/oneapi.
     */
    protected Collection<Path> getRoots() {
        return List.of(Paths.get("/opt/intel/oneapi"),
                Paths.get(System.getProperty("user.home"), "intel", "oneapi"));
    }

    /**
     * The folders searched for the command, as in PATH.
     */
    protected String getSearchPath() {
        return System.getenv("PATH");
    }

    /**
     * Install folders of the command found in the given folders: the parent of the bin folder
     * that holds the command (links followed).
     */
    private Collection<Path> findOnPath(final String searchPath) {
        final List<Path> found = new ArrayList<>();
        if (searchPath == null) {
            return found;
        }
        for (String dir : searchPath.split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                continue;
            }
            final Path command = Paths.get(dir, getComponent().getCommandName());
            if (!Files.isRegularFile(command) || !Files.isExecutable(command)) {
                continue;
            }
            try {
                final Path binDir = command.toRealPath().getParent();
                if (binDir != null && binDir.getParent() != null && holdsCommand(binDir.getParent())) {
                    found.add(binDir.getParent());
                }
            } catch (IOException e) {
                // A link that cannot be followed names no install.
            }
        }
        return found;
    }
}
