/*
 * Tests the fixer lookup and each kind of quick fix on small migrated sources. Each test writes
 * its source into a shared project through file. fix then turns every warning comment the WARNING
 * pattern finds into a MigrationMsg with the file path, line and column, runs the fixer in a
 * workspace job, waits for all jobs and rereads the file. fix asserts that each message was marked
 * fixed and that no DPCT text is left. assertCode compares after removing whitespace on both
 * sides, so only the tokens and their order are checked.
 */
package com.intel.dpct.autofix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dpct.MigrationMsg;
import com.intel.dpct.TestProjects;
import com.intel.dpct.utils.ASTUtils;
import com.intel.dpct.utils.JobUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

/**
 * The quick fixes, run on migrated SYCL sources as the quick-fix wizard runs them.
 */
public class FixerTest {
    private static final Pattern WARNING = Pattern.compile("^(\\s*)/\\* (DPCT\\d{4}:\\d+: [^*]*) \\*/$",
            Pattern.MULTILINE);

    @Test
    public void factoryLookup() {
        // An id without fixers yields an empty list rather than null.
        assertEquals(List.of(), FixerFactory.getFixers("DPCT9999"));
        // These six ids all map to one DPCT1000Fixer each.
        for (String id : List.of("DPCT1000", "DPCT1001", "DPCT1002", "DPCT1010", "DPCT1027", "DPCT1058")) {
            assertEquals(1, FixerFactory.getFixers(id).size(), id);
            assertSame(DPCT1000Fixer.class, FixerFactory.getFixers(id).get(0).getClass(), id);
        }
        assertSame(DPCT1003Fixer.class, FixerFactory.getFixers("DPCT1003").get(0).getClass());
        assertSame(DPCT1005Fixer.class, FixerFactory.getFixers("DPCT1005").get(0).getClass());

        List<IFix> atomics = FixerFactory.getFixers("DPCT1081");
        assertEquals(2, atomics.size());
        String local = "Replace address_space::global_space with address_space::local_space";
        assertEquals(List.of(local, "Replace address_space::global_space with address_space::private_space"),
                List.of(atomics.get(0).getFixHint(), atomics.get(1).getFixHint()));
        // The lookup with a hint filters by it: a known hint selects that one fixer, an unknown
        // hint none, and the empty hint all of them.
        assertEquals(List.of(atomics.get(0)), FixerFactory.getFixers("DPCT1081", local));
        assertEquals(List.of(), FixerFactory.getFixers("DPCT1081", "Remove the statement"));
        assertEquals(atomics, FixerFactory.getFixers("DPCT1081", ""));
    }

    @Test
    public void removesStatementsAndMacros() throws Exception {
        IFile file = file("k1010.dp.cpp", """
                #include <sycl/sycl.hpp>
                /* DPCT1010:1: SYCL reports errors by exceptions, so this error query became 0. */
                #define LAST_ERROR() 0

                void run(int *d_a) {
                    /* DPCT1010:2: SYCL reports errors by exceptions, so this error query became 0. */
                    0;
                    d_a[0] = 1;
                }
                """);
        // One fixer run removes both the macro definition and the statement together with their
        // warning comments; the blank lines left behind do not matter to assertCode.
        String text = fix(file, FixerFactory.getFixers("DPCT1010").get(0), null);
        assertCode(text, "#include <sycl/sycl.hpp> void run(int *d_a) { d_a[0] = 1; }");
    }

    // A macro below a removed statement: both removals must refer to the parsed text.
    @Test
    public void removesMacroBelowStatement() throws Exception {
        // The declarations after the macro are checked exactly, so any offset error in the second
        // removal would show up as damaged text there.
        IFile file = file("k1010b.dp.cpp", """
                void run(int *d_a) {
                    /* DPCT1010:3: SYCL reports errors by exceptions, so this error query became 0. */
                    0;
                }
                /* DPCT1010:4: SYCL reports errors by exceptions, so this error query became 0. */
                #define LAST_ERROR() 0
                int after = 1;
                int size_of_the_work_group_that_the_kernel_uses = 256;
                int number_of_work_groups_that_the_kernel_uses = 64;
                """);
        String text = fix(file, FixerFactory.getFixers("DPCT1010").get(0), null);
        assertCode(text, "void run(int *d_a) { } int after = 1; int size_of_the_work_group_that_the_kernel_uses = 256;"
                + " int number_of_work_groups_that_the_kernel_uses = 64;");
    }

    @Test
    public void removesCommaExpressions() throws Exception {
        IFile file = file("k1003.dp.cpp", """
                #include <sycl/sycl.hpp>

                bool run(float *d_a, int size, sycl::queue &q_ct1) {
                    int err = 0;
                    bool ok = true;
                    /* DPCT1003:3: SYCL reports errors by exceptions, not by error codes. */
                    err = (d_a = (float *)sycl::malloc_device(size, q_ct1), 0);
                    /* DPCT1003:4: SYCL reports errors by exceptions, not by error codes. */
                    ok = (q_ct1.memset(d_a, 0, size).wait(), 0) != 0;
                    return ok && err == 0;
                }
                """);
        String text = fix(file, FixerFactory.getFixers("DPCT1003").get(0), null);
        // Assigned: the operand replaces the assignment; otherwise it stays in brackets.
        assertCode(text, "int err = 0; bool ok = true; d_a = (float*) (sycl::malloc_device(size, q_ct1));"
                + " ok = (q_ct1.memset(d_a, 0, size).wait()); return ok && err == 0;");
    }

    @Test
    public void replacesVersionNumber() throws Exception {
        IFile file = file("k1005.dp.cpp", """
                int check(sycl::device &prop) {
                    /* DPCT1005:5: The SYCL device version is not the CUDA compute capability. */
                    if (prop.get_major_version() < 3) {
                        return 1;
                    }
                    return 0;
                }
                """);
        // The user input "5" becomes the new number in the comparison, replacing the 3.
        String text = fix(file, FixerFactory.getFixers("DPCT1005").get(0), "5");
        assertCode(text, "int check(sycl::device &prop) {\n    if (prop.get_major_version() < 5) {");
    }

    @Test
    public void barrierGetsLocalSpace() throws Exception {
        IFile file = file("k1065.dp.cpp", """
                void scale(float *a, const sycl::nd_item<3> &item_ct1) {
                    /* DPCT1065:6: If this barrier does not need to order global memory, a local-space barrier is cheaper. */
                    item_ct1.barrier();
                }
                """);
        // No user input is passed; the fixer supplies the fence-space argument itself.
        String text = fix(file, FixerFactory.getFixers("DPCT1065").get(0), null);
        assertCode(text, "{\n    item_ct1.barrier(sycl::access::fence_space::local_space);\n}");
    }

    @Test
    public void fenceGetsSequentialOrder() throws Exception {
        IFile file = file("k1078.dp.cpp", """
                void scale(float *a, const sycl::nd_item<3> &item_ct1) {
                    /* DPCT1078:7: The fence uses memory_order::acq_rel; use a stricter order if the code relies on it. */
                    sycl::atomic_fence(sycl::memory_order::acq_rel, sycl::memory_scope::work_group);
                }
                """);
        String text = fix(file, FixerFactory.getFixers("DPCT1078").get(0), null);
        assertCode(text, "{\n    sycl::atomic_fence(sycl::memory_order::seq_cst, sycl::memory_scope::work_group);\n}");
    }

    @Test
    public void atomicGetsLocalOrPrivateSpace() throws Exception {
        String source = """
                void scale(float *a, int *count, const sycl::nd_item<3> &item_ct1) {
                    /* DPCT1081:8: The atomic is assumed to work on global memory. */
                    dpct::template atomic_fetch_add<sycl::access::address_space::global_space>(count, 1);
                }
                """;
        List<IFix> fixers = FixerFactory.getFixers("DPCT1081");
        // fixers.get(0) is the local-space fixer and get(1) the private-space one, in the order
        // factoryLookup asserts; each runs on its own file because a fix consumes the warning.
        String text = fix(file("k1081l.dp.cpp", source), fixers.get(0), null);
        assertCode(text, "dpct::template atomic_fetch_add<sycl::access::address_space::local_space>(count, 1);\n}");
        text = fix(file("k1081p.dp.cpp", source), fixers.get(1), null);
        assertCode(text, "dpct::template atomic_fetch_add<sycl::access::address_space::private_space>(count, 1);\n}");
    }

    /** Removing the warning comments of fixed messages (as DPCT1003Fixer does) takes their own lines only. */
    @Test
    public void removesWarningCommentLinesOnly() throws Exception {
        IFile file = file("kRemove.dp.cpp", """
                int run(int *d_a) {
                    /* DPCT1003:1: SYCL reports errors by exceptions. */

                    /* DPCT1003:2: SYCL reports errors by exceptions. */
                    return 0;
                }
                """);
        // Each comment line goes together with its line break while the blank line between them
        // stays, so exactly one empty line remains after the opening brace.
        ASTUtils.removeWarningAsync(file, List.of(1, 2));
        // With () -> true, waitFor waits only for the scheduled job and the UI work it posts to
        // finish.
        assertTrue(TestProjects.waitFor(() -> true, 30000));
        assertEquals("int run(int *d_a) {\n\n    return 0;\n}\n", TestProjects.readFile(file));
    }

    private static IFile file(String name, String source) throws Exception {
        // All tests share one project, created on first use and kept; each test uses its own file
        // name, so their files do not collide.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("FixProj_dpcpp");
        if (!project.exists()) {
            project = TestProjects.createProject(project.getName());
        }
        // writeFile overwrites an existing file, so a rerun starts from the given source.
        IFile file = project.getFile("src/" + name);
        TestProjects.writeFile(file, source);
        return file;
    }

    /**
     * Fixes every warning of the file with the fixer as the quick-fix wizard does, checks that all are
     * marked fixed and their comments are gone, and returns the file's text.
     */
    private static String fix(IFile file, IFix fixer, String userInput) throws Exception {
        String source = TestProjects.readFile(file);
        List<MigrationMsg> msgs = new ArrayList<>();
        Matcher matcher = WARNING.matcher(source);
        while (matcher.find()) {
            int line = source.substring(0, matcher.start()).split("\n", -1).length + 1;
            msgs.add(new MigrationMsg(file.getLocation().toOSString() + ":" + line + ":"
                    + (matcher.group(1).length() + 1) + ": warning: " + matcher.group(2)));
        }
        // Guards against a source whose comments the pattern misses, which would otherwise pass
        // without fixing anything.
        assertFalse(msgs.isEmpty());
        // The fixer runs in a workspace job as the wizard runs it; waitFor then pumps the UI until
        // every job is done.
        JobUtils.scheduleWorkspaceJob(() -> fixer.fix(msgs, userInput));
        assertTrue(TestProjects.waitFor(() -> true, 30000));
        String text = TestProjects.readFile(file);
        for (MigrationMsg msg : msgs) {
            assertTrue(msg.getFixed(), msg.toString());
        }
        // No DPCT text may remain, so each warning comment had to be removed along with its fix.
        assertFalse(text.contains("DPCT"), text);
        return text;
    }

    /** The text holds the code, white space aside (the rewriter lays out the code it writes). */
    private static void assertCode(String text, String expected) {
        // Whitespace is stripped from both sides, so "(float*)" and "(float *)" compare equal; the
        // expected code must still appear as one unbroken run within the result.
        assertTrue(text.replaceAll("\\s", "").contains(expected.replaceAll("\\s", "")), text);
    }
}
