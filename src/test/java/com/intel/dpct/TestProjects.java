/*
 * Builds the workspace fixtures the plug-in tests work on and drives the UI event loop while the
 * tests wait. createProject is the base: it deletes any project of that name, creates it with the
 * C and C++ natures, opens it and writes each path/content pair through writeFile, which first
 * creates missing parent folders. The CUDA, Makefile and migrated variants only pass different
 * file sets or add project preferences. waitFor pumps the current Display, so it has to run on the
 * UI thread; meanwhile it closes the plug-in's message dialogs and counts them in the shared
 * static closedDialogs, which tests read after a wait. controls walks an SWT widget tree so tests
 * can find buttons.
 */
package com.intel.dpct;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Test fixture: workspace projects as a user has them (a CUDA CDT project, a Makefile CUDA project, a migrated
 * SYCL project), and waiting for jobs on the UI thread.
 */
public final class TestProjects {
    /** A CUDA CDT project: two configurations of the CUDA tool-chain and a per-file option on src/b.cu. */
    public static final String CUDA_CPROJECT = """
            <?xml version="1.0" encoding="UTF-8" standalone="no"?>
            <?fileVersion 4.0.0?><cproject storage_type_id="org.eclipse.cdt.core.XmlProjectDescriptionStorage">
              <storageModule moduleId="org.eclipse.cdt.core.settings">
                <cconfiguration id="com.nvidia.cuda.ide.toolchain.linux.configuration.debug.1">
                  <storageModule buildSystemId="org.eclipse.cdt.managedbuilder.core.configurationDataProvider" moduleId="org.eclipse.cdt.core.settings" name="Debug"/>
                  <storageModule moduleId="cdtBuildSystem" version="4.0.0">
                    <configuration artifactName="${ProjName}" id="com.nvidia.cuda.ide.toolchain.linux.configuration.debug.1" name="Debug">
                      <folderInfo id="com.nvidia.cuda.ide.toolchain.linux.configuration.debug.1." name="/" resourcePath="">
                        <toolChain id="com.nvidia.cuda.toolchain.linux.debug.2" name="CUDA Toolkit">
                          <builder buildPath="${workspace_loc:/%1$s}/Debug" id="com.nvidia.cuda.toolchain.builder.3" managedBuildOn="true" name="CUDA Builder"/>
                          <tool command="${nvcc} -ccbin g++ -DFROM_CMD" id="nvcc.compiler.base.4" name="NVCC Compiler">
                            <option id="com.nvidia.cuda.toolchain.compiler.optimization.5" value="com.nvidia.cuda.toolchain.compiler.optimization.O2" valueType="enumerated"/>
                            <option id="com.nvidia.cuda.toolchain.compiler.dialect.6" value="com.nvidia.cuda.toolchain.compiler.dialect.cpp14" valueType="enumerated"/>
                            <option id="nvcc.compiler.include.paths.7" valueType="includePath">
                              <listOptionValue builtIn="false" value="&quot;${workspace_loc:/%1$s/inc}&quot;"/>
                              <listOptionValue builtIn="false" value="../common dir"/>
                            </option>
                            <option id="nvcc.compiler.def.symbols.8" valueType="definedSymbols">
                              <listOptionValue builtIn="false" value="USE_GPU=1"/>
                              <listOptionValue builtIn="false" value="NAME=a b"/>
                            </option>
                            <option id="nvcc.compiler.disableWarnings.9" value="true" valueType="boolean"/>
                          </tool>
                        </toolChain>
                      </folderInfo>
                      <fileInfo id="com.nvidia.cuda.ide.toolchain.linux.configuration.debug.1.10" name="b.cu" resourcePath="src/b.cu">
                        <tool id="nvcc.compiler.base.4.11" name="NVCC Compiler">
                          <option id="nvcc.compiler.def.symbols.12" valueType="definedSymbols">
                            <listOptionValue builtIn="false" value="B_ONLY"/>
                          </option>
                        </tool>
                      </fileInfo>
                    </configuration>
                  </storageModule>
                </cconfiguration>
                <cconfiguration id="com.nvidia.cuda.ide.toolchain.linux.configuration.release.20">
                  <storageModule buildSystemId="org.eclipse.cdt.managedbuilder.core.configurationDataProvider" moduleId="org.eclipse.cdt.core.settings" name="Release"/>
                  <storageModule moduleId="cdtBuildSystem" version="4.0.0">
                    <configuration artifactName="${ProjName}" id="com.nvidia.cuda.ide.toolchain.linux.configuration.release.20" name="Release">
                      <folderInfo id="com.nvidia.cuda.ide.toolchain.linux.configuration.release.20." name="/" resourcePath="">
                        <toolChain id="com.nvidia.cuda.toolchain.linux.release.21" name="CUDA Toolkit">
                          <builder buildPath="${workspace_loc:/%1$s}/Release" id="com.nvidia.cuda.toolchain.builder.22" managedBuildOn="true" name="CUDA Builder"/>
                          <tool id="nvcc.compiler.base.23" name="NVCC Compiler">
                            <option id="com.nvidia.cuda.toolchain.compiler.optimization.24" value="com.nvidia.cuda.toolchain.compiler.optimization.O3" valueType="enumerated"/>
                          </tool>
                        </toolChain>
                      </folderInfo>
                    </configuration>
                  </storageModule>
                </cconfiguration>
              </storageModule>
            </cproject>
            """;

    /** CUDA source with one construct of each kind that the stand-in tool rewrites with a warning. */
    public static final String KERNEL_CU = """
            #include <cuda_runtime.h>
            #include "util.cuh"

            __global__ void scale(float *a, int *count) {
                __syncthreads();
                __threadfence_block();
                atomicAdd(count, 1);
            }

            int run(float *d_a, int size, cudaDeviceProp prop) {
                cudaError_t err = cudaGetLastError();
                err = cudaMalloc(&d_a, size);
                if (prop.major < 3) {
                    return 1;
                }
                return err;
            }
            """;

    /**
     * The class holds only static members and is never instantiated.
     */
    private TestProjects() {
    }

    /** A new open project with the C/C++ natures and the given files (path, content pairs). */
    public static IProject createProject(String name, String... pathsAndContents) throws CoreException {
        // getProject only returns a handle; the project need not exist yet.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists()) {
            // Any leftover project is deleted with its contents, even if out of sync
            // (deleteContent and force both true), so tests can rerun in the same workspace under
            // fixed names.
            project.delete(true, true, null);
        }
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
        // The C and C++ nature ids make it a CDT project; the CUDA variant adds its build settings
        // by writing a .cproject among the files.
        description.setNatureIds(new String[] { "org.eclipse.cdt.core.cnature", "org.eclipse.cdt.core.ccnature" });
        project.create(description, null);
        // create leaves the project closed; it has to be open before files can be created in it.
        project.open(null);
        // Arguments are read two at a time; with an odd count the last path has no content and is
        // skipped, e.g. three arguments write one file.
        for (int i = 0; i + 1 < pathsAndContents.length; i += 2) {
            writeFile(project.getFile(pathsAndContents[i]), pathsAndContents[i + 1]);
        }
        return project;
    }

    /** A CUDA CDT project: .cproject of CUDA_CPROJECT, src/a.cu, src/b.cu, inc/util.cuh and "common dir". */
    public static IProject createCudaProject(String name) throws CoreException {
        // String.format replaces each %1$s of the template with the project name, so the builder
        // paths and the quoted include path point into this project. src/b.cu is the file that
        // carries its own defined symbol in Debug. The inc folder and "common dir" back the two
        // include paths, the second one containing a space.
        return createProject(name, ".cproject", String.format(CUDA_CPROJECT, name), "src/a.cu", KERNEL_CU,
                "src/b.cu", "#include \"util.cuh\"\nvoid b() {\n    __syncthreads();\n}\n", "src/util.cuh",
                "#define UTIL 1\n", "inc/i.h", "// included through -I\n", "common dir/c.h", "// common\n");
    }

    /** A Makefile CUDA project: a root Makefile building main.cu with nvcc. */
    public static IProject createMakefileProject(String name) throws CoreException {
        // The recipe line starts with a tab, as make requires; this project gets no .cproject
        // file.
        return createProject(name, "Makefile", "app: main.cu\n\tnvcc -O2 -o app main.cu\n", "main.cu", KERNEL_CU,
                "util.cuh", "#define UTIL 1\n");
    }

    /**
     * A SYCL project as a migration leaves it: the files (path, content pairs) and the project preferences that
     * record the CUDA project at cuPath, added in one workspace operation as the migration's project job does.
     */
    public static IProject createMigratedProject(String name, String cuPath, String... pathsAndContents)
            throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // Creating the files and storing the preferences inside one workspace run batches their
        // resource change notifications, so listeners first see the project when it already
        // carries CuProjectPath and MigrationType.
        ResourcesPlugin.getWorkspace().run(monitor -> {
            // createProject deletes any earlier project of this name, so the preferences below go
            // to the freshly created one.
            createProject(name, pathsAndContents);
            // The node lives in the project scope, so flush writes it to the project's own
            // settings; BackingStoreException is wrapped because the workspace runnable may only
            // throw CoreException.
            var node = new ProjectScope(project).getNode("com.intel.dpct.project");
            node.put("CuProjectPath", cuPath);
            node.put("MigrationType", MigrationType.CDTProjectMigration.toString());
            try {
                node.flush();
            } catch (BackingStoreException e) {
                throw new CoreException(Status.error("cannot store the project preferences", e));
            }
        }, null);
        return project;
    }

    /**
     * Creates the file or replaces its contents, after any missing parent folders; the text is
     * written as UTF-8. Both calls force the write even if the resource is out of sync with the
     * file system, and setContents keeps no local history.
     */
    public static void writeFile(IFile file, String content) throws CoreException {
        createFolders(file.getParent());
        ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        if (file.exists()) {
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
    }

    public static String readFile(IFile file) throws Exception {
        // Refreshing first picks up changes written to disk outside the workspace API, which
        // getContents could otherwise reject as out of sync.
        file.refreshLocal(IResource.DEPTH_ZERO, null);
        try (var in = file.getContents()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Recurses up to the first existing ancestor, then creates folders top-down; a project, the
     * root or an existing folder ends the recursion. For src/sub with neither existing, src is
     * created before sub.
     */
    private static void createFolders(IContainer container) throws CoreException {
        if (container instanceof IFolder folder && !folder.exists()) {
            createFolders(folder.getParent());
            folder.create(true, true, null);
        }
    }

    /**
     * Runs the UI event loop (jobs here call syncExec and open UI jobs) until the condition holds and no job is
     * running or waiting, or the timeout passes. Message dialogs of the plug-in that open meanwhile are closed and
     * counted in {@link #closedDialogs}.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Display.getCurrent() is null off the UI thread, so the timer calls below need the caller
        // to be on it.
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + timeoutMillis;
        // The closer reschedules itself every 100 ms and closes each visible shell titled with the
        // plug-in's dialog title, so a dialog opened by a job cannot stall the wait.
        Runnable closer = new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (Messages.dpct_dialog_title.equals(shell.getText()) && shell.isVisible()) {
                        closedDialogs++;
                        shell.close();
                    }
                }
                display.timerExec(100, this);
            }
        };
        // The closer is scheduled before the loop starts, so it also catches dialogs opened during
        // the first dispatches.
        display.timerExec(100, closer);
        try {
            while (System.currentTimeMillis() < end) {
                // Both must hold at the same check: a true condition while a job is still running
                // or queued is not enough. With () -> true the call only waits for the job manager
                // to go idle.
                if (condition.getAsBoolean() && Job.getJobManager().isIdle()) {
                    return true;
                }
                // readAndDispatch returns false when no event was pending; the short sleep avoids
                // spinning, while the syncExec and asyncExec runnables posted by jobs run as
                // events here.
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the method then reports false as on a timeout.
            Thread.currentThread().interrupt();
        } finally {
            // A negative delay cancels the pending closer, so it never outlives the wait, whether
            // it returns true, times out or is interrupted.
            display.timerExec(-1, closer);
        }
        return false;
    }

    /** How many message dialogs {@link #waitFor} closed. */
    public static int closedDialogs;

    /** The controls of the type in the control's tree, in tree order. */
    public static <T extends Control> List<T> controls(Control control, Class<T> type) {
        // Depth-first, parent before children, which gives tree order; the root itself is included
        // when it matches the type.
        List<T> found = new ArrayList<>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                found.addAll(controls(child, type));
            }
        }
        return found;
    }
}
