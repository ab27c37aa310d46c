package com.intel.dpct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dpct.ui.MigrationConfigModel;
import com.intel.dpct.utils.ProjCfgUtils;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

/**
 * The dpct and intercept-build command lines built for a CUDA project, as the migration wizard
 * previews them and as the migration job runs them.
 */
public class CommandLineTest {
    private static final String OPTIONS = "--keep-original-code --extra=\"a b\" ";

    @Test
    public void cdtProjectCommands() throws Exception {
        IProject project = TestProjects.createCudaProject("Cmd Proj");
        String loc = project.getLocation().toOSString();
        String out = loc + "_dpcpp";
        String a = loc + "/src/a.cu";
        String b = loc + "/src/b.cu";
        String dpct = toolRoot() + "/bin/dpct";
        ProjectConfig debug = ProjCfgUtils.getConfigMapFromProjFile(project).get("Debug");

        // Preview: paths are quoted, and option values with spaces.
        MigrationConfigModel model = model(project, debug, MigrationType.CDTProjectMigration, true,
                List.of(a, b, "/elsewhere/c.cu"));
        List<List<String>> preview = model.getMigrationCmds(true);
        assertEquals(2, preview.size());
        // First the command of b.cu with its own definitions, then the project-wide one for a.cu.
        List<String> head = List.of(q(dpct), q(b), "--in-root=" + q(loc), "--out-root=" + q(out),
                "--keep-original-code", "--extra=\"a b\"", "--", "-x", "cuda", "--cuda-host-only");
        assertEquals(head, preview.get(0).subList(0, head.size()));
        assertTrue(preview.get(0).containsAll(List.of("-O2", "-std=c++14", "-I" + q(loc + "/inc"),
                "-I\"../common dir\"", "-DB_ONLY", "--no-warnings")), preview.get(0).toString());
        assertFalse(preview.get(0).contains("-DUSE_GPU=1"));
        assertCommand(preview.get(1), List.of(q(dpct), q(a), "--in-root=" + q(loc), "--out-root=" + q(out),
                "--keep-original-code", "--extra=\"a b\"", "--", "-x", "cuda", "--cuda-host-only"),
                Set.of("-O2", "-std=c++14", "-I" + q(loc + "/inc"), "-I\"../common dir\"", "-DUSE_GPU=1",
                        "-D\"NAME=a b\"", "--no-warnings", "-DFROM_CMD"));

        // The real form: the same arguments without quotes.
        model = model(project, debug, MigrationType.CDTProjectMigration, false, List.of(a, b, "/elsewhere/c.cu"));
        List<List<String>> real = model.getMigrationCmds(false);
        assertEquals(2, real.size());
        assertCommand(real.get(1), List.of(dpct, a, "--in-root=" + loc, "--out-root=" + out,
                "--keep-original-code", "--extra=a b", "--", "-x", "cuda", "--cuda-host-only"),
                Set.of("-O2", "-std=c++14", "-I" + loc + "/inc", "-I../common dir", "-DUSE_GPU=1", "-DNAME=a b",
                        "--no-warnings", "-DFROM_CMD"));
        assertEquals(List.of(dpct, b), real.get(0).subList(0, 2));

        // Selected files: a.cu alone runs only the project-wide command, b.cu alone only its own.
        assertEquals(List.of(List.of(a)), filesOf(model.getMigrationCmds(List.of(a), false)));
        assertEquals(List.of(List.of(b)), filesOf(model.getMigrationCmds(List.of(b), false)));
        assertTrue(real.get(0).contains("-DB_ONLY"));
        // Nothing under the in-root: no command at all.
        assertEquals(List.of(), model.getMigrationCmds(List.of("/elsewhere/c.cu"), false));
    }

    @Test
    public void makefileProjectCommands() throws Exception {
        IProject project = TestProjects.createMakefileProject("Make Proj");
        String loc = project.getLocation().toOSString();
        String root = toolRoot();
        CompatibilityTool tool = new CompatibilityTool();
        assertEquals(List.of(q(root + "/bin/intercept-build"), "make"), tool.buildInterceptCmd(true));

        for (boolean preview : new boolean[] { true, false }) {
            MigrationConfigModel model = model(project, null, MigrationType.MakefileProjectMigration, preview,
                    List.of(loc + "/main.cu"));
            String intercept = root + "/bin/intercept-build";
            assertEquals(List.of(preview ? q(intercept) : intercept, "make"), model.getInterceptBuildCmd());
            String db = loc + "/compile_commands.json";
            assertEquals(List.of(List.of(preview ? q(root + "/bin/dpct") : root + "/bin/dpct",
                    "-p=" + (preview ? q(db) : db), "--in-root=" + (preview ? q(loc) : loc),
                    "--out-root=" + (preview ? q(loc + "_dpcpp") : loc + "_dpcpp"), "--keep-original-code",
                    preview ? "--extra=\"a b\"" : "--extra=a b")), model.getMigrationCmds(preview));
        }
    }

    /** The model as the wizard fills it: the command set is built in the same form as it is read. */
    private static MigrationConfigModel model(IProject project, ProjectConfig config, MigrationType type,
            boolean preview, List<String> files) {
        MigrationConfigModel model = new MigrationConfigModel();
        model.setProjectName(project.getName() + "_dpcpp");
        model.setProjectLocation(project.getLocation().toOSString() + "_dpcpp");
        model.setAdditionalOpts(OPTIONS);
        model.setProjConfig(config);
        model.setMigrationType(type);
        model.setSelectedCuFiles(files);
        model.setInroot(project.getLocation().toOSString());
        model.setMigrationCmdSet(new CompatibilityTool().buildMigrationCmdSet(project, config, type, preview));
        return model;
    }

    /** The fixed part of a command in order, then the build options in any order. */
    private static void assertCommand(List<String> cmd, List<String> head, Set<String> options) {
        assertEquals(head, cmd.subList(0, head.size()), cmd.toString());
        assertEquals(options, new HashSet<>(cmd.subList(head.size(), cmd.size())), cmd.toString());
        assertEquals(options.size(), cmd.size() - head.size(), cmd.toString());
    }

    /** The input files of each command: the arguments between the tool and --in-root. */
    private static List<List<String>> filesOf(List<List<String>> cmds) {
        return cmds.stream().map(cmd -> cmd.subList(1, (int) cmd.stream().takeWhile(
                arg -> !arg.startsWith("--in-root=")).count())).toList();
    }

    private static String toolRoot() throws Exception {
        return Path.of(System.getenv("DPCT_BUNDLE_ROOT")).toRealPath().toString();
    }

    private static String q(String text) {
        return "\"" + text + "\"";
    }
}
