/*
 * Locates the dpct tool and its intercept-build helper, builds command-line templates for
 * migrating CUDA projects, and runs those commands while streaming output to an Eclipse console
 * and a log file. The tool root comes from a user-specified binary path, a tool selected in
 * preferences, or an environment variable, in that order. migrate drives the whole run:
 * intercept-build for Makefile projects, then each migration command, then creation of the
 * migrated project if any command did migration work. buildMigrationCmdSet yields one project-wide
 * template plus one per file-specific build config; MigrationCmd fills their placeholders later.
 * Construction fails unless the dpct binary exists.
 */
package com.intel.dpct;

import com.intel.dpct.prefs.DPCTPreferences;
import com.intel.dpct.product.DPCompatibilityTool;
import com.intel.dpct.ui.MigrationConfigModel;
import com.intel.dpct.utils.JobUtils;
import com.intel.dpct.utils.ProjCfgUtils;
import com.intel.dpct.utils.ToolViewUtils;
import com.intel.dpct.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class CompatibilityTool {
	private static final String DPCT_BUNDLE_ROOT = "DPCT_BUNDLE_ROOT";
	private static final String DEFAULT_COMPILATION_DBNAME = "compile_commands.json";
	private static final String DPCPPCT_RELATIVE_PATH = "bin/dpct";
	private static final String INTERCEPT_BUILD_RELATIVE_PATH = "bin/intercept-build";
	private static final String DPCT_INCLUDE_RELATIVE_PATH = "include";
	private final static int MIGRATION_SUCCESS = 0;
	/**
	 * Exit code dpct uses when there is nothing to migrate; migrate counts it apart from failures.
	 */
	private final static int MIGRATION_NOT_NECESSARY = 1;

	private String compToolPath;
	private String interceptBuildToolPath;
	private ProjectManager projectManager;

	/**
	 * Both tool paths are resolved once here and stay fixed for this instance even if preferences
	 * change later.
	 */
	public CompatibilityTool() throws InvalidPathException {
		detectCompToolPath();
		projectManager = new ProjectManager();
	}

	/**
	 * Checks only that bin/dpct exists under the root; an empty root makes this a check relative
	 * to the current working directory.
	 */
	public static boolean locateCT() {
		String ctRootPath = getCTRootPath();
		// Check the path
		Path compToolPath = Paths.get(ctRootPath, DPCPPCT_RELATIVE_PATH);
		if (Files.exists(compToolPath)) {
			return true;
		}
		return false;
	}

	public static String getCTRootPath() {
		String ctRootPath = null;
		// A user-specified path names the dpct binary itself, so two getParent calls step up from
		// bin/dpct to the root: /opt/x/bin/dpct gives /opt/x.
		if (DPCTPreferences.useSpecifiedTool()) {
			String dpctFullPath = DPCTPreferences.getSpecifiedToolPath();
			try {
				ctRootPath = Path.of(dpctFullPath).getParent().getParent().toString();
			} catch (InvalidPathException | NullPointerException e) {
				Activator.log(e);
			}
		} else {
			// Without a specified path, a tool chosen in preferences wins; otherwise the
			// DPCT_BUNDLE_ROOT environment variable is used.
			DPCompatibilityTool selectCT = DPCTPreferences.getSelectedCT();
			if (selectCT != null) {
				ctRootPath = selectCT.getInstallDirectory();
			} else {
				ctRootPath = System.getenv(DPCT_BUNDLE_ROOT);
			}
		}
		// Never returns null, so callers test for an empty string instead.
		return ctRootPath != null ? ctRootPath : ""; //$NON-NLS-1$
	}

	public static String getCTIncludePath() {
		String ctRootPath = getCTRootPath();
		if (!Utils.isNullOrEmpty(ctRootPath)) {
			// Check the path
			return Paths.get(ctRootPath, DPCT_INCLUDE_RELATIVE_PATH).toString();
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Must succeed before any command is built, because buildCmdPattern and buildInterceptCmd read
	 * the paths set here.
	 */
	private void detectCompToolPath() throws InvalidPathException {
		if (!locateCT()) {
			throw new InvalidPathException("", Messages.fail_to_locate_ct);
		}
		String ctRootPath = getCTRootPath();
		compToolPath = Paths.get(ctRootPath, DPCPPCT_RELATIVE_PATH).toString();
		interceptBuildToolPath = Paths.get(ctRootPath, INTERCEPT_BUILD_RELATIVE_PATH).toString();
	}

	private void showConsoleView(final MessageConsole console) {
		// syncExec blocks the calling job thread until the UI thread has shown the console,
		// because workbench pages must be used on the display thread.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					IConsoleView view = (IConsoleView) page.showView(IConsoleConstants.ID_CONSOLE_VIEW);
					view.display(console);
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
		});
	}
	

	/**
	 * Creates the output directory if it is missing and opens .migrationlog inside it; file-only
	 * migrations append to the existing log, while every other type overwrites it.
	 */
	private BufferedWriter openTransLog(String projectPath, MessageConsoleStream output, MigrationType migrationType)
			throws IOException {
		String logFileString = Paths.get(projectPath, ".migrationlog").toString();
		File syProjectDir = new File(projectPath);
		if (!syProjectDir.isDirectory()) {
			syProjectDir.mkdirs();
		}

		boolean append = migrationType == MigrationType.FilesMigration;

		return new BufferedWriter(new FileWriter(logFileString, append));
	}

	
	private void closeTransLog(BufferedWriter transLogWriter) {
		Utils.closeBufferedIOStream(transLogWriter);
	}

	public int runCommandLine(List<String> cmdList, File workingDir, MessageConsoleStream output,
			BufferedWriter writer) {
		BufferedReader brInput = null;
		// MIN_VALUE remains the result if launching or reading the process fails, and migrate then
		// counts a failure because the value is negative.
		int commandExitCode = Integer.MIN_VALUE;
		try {
			String cmdLine = String.join(" ", cmdList);
			if (output != null) {
				output.println(cmdLine);
			}
			if (writer != null) {
				writer.append(cmdLine).append(System.lineSeparator());
			}
			MessageConsole console = ToolViewUtils.findConsole(false);
			showConsoleView(console);

			ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
			// Merging stderr into stdout lets one reader drain the process, so it cannot stall on
			// an unread error pipe.
			processBuilder.redirectErrorStream(true);
			processBuilder.directory(workingDir);
			Process process = processBuilder.start();

			brInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = brInput.readLine()) != null) {
				if (output != null) {
					output.println(line);
				}
				if (writer != null) {
					writer.append(line + System.lineSeparator());
				}
			}
			// The byte cast keeps only the low eight bits, so exit codes above 127 turn negative:
			// 255 becomes -1 and 128 becomes -128, while 0 and 1 pass unchanged.
			commandExitCode = (byte)process.waitFor();

		} catch (Exception e) {
			if (output != null) {
				output.println(e.toString());
			}
			return commandExitCode;
		} finally {
			Utils.closeBufferedIOStream(brInput);
		}
		return commandExitCode;
	}

	/**
	 * Progress is split 10 for loading, 80 for running commands and 10 for project creation. A
	 * cancelled monitor makes split throw OperationCanceledException, which is caught below.
	 */
	public void migrate(IProject cuProject, MigrationConfigModel migrationConfig, SubMonitor subMonitor) throws IOException {
		MessageConsoleStream output = null;
		BufferedWriter transLogWriter = null;

		try {
			SubMonitor loadProjectMonitor = subMonitor.split(10);
			
			loadProjectMonitor.setTaskName(Messages.loading_project);

			MessageConsole console = ToolViewUtils.findConsole(true);
			output = console.newMessageStream();
			showConsoleView(console);

			String outRoot = migrationConfig.getProjectPath();
			try {
				// If the log cannot be opened the writer stays null; runCommandLine then skips
				// logging and the migration carries on.
				transLogWriter = openTransLog(outRoot, output, migrationConfig.getMigrationType());
			} catch (IOException e1) {
				output.println(Messages.fail_to_open_translog);
			}

			// Run intercept-build to get the compile-command.json for Makefile project
			IPath cuProjPath = cuProject.getLocation();
			if (migrationConfig.isMigratingMakefileProj()) {
				List<String> interceptBuildCmd = migrationConfig.getInterceptBuildCmd();
				int exitCode = runCommandLine(interceptBuildCmd, cuProjPath.toFile(), output, transLogWriter);
				// A failed intercept-build is only reported, and the migration commands still run
				// afterwards.
				if (exitCode != 0) {
					output.println(Messages.fail_to_intercept_build);
				}
			}

			SubMonitor migrationMonitor = subMonitor.split(80);
			migrationMonitor.setTaskName(Messages.task_title_migrating);
			// Migrate files
			List<List<String>> migrationCmds = migrationConfig.getMigrationCmds(false);

			output.println(Messages.tool_started);
			if (!migrationConfig.isMigratingMakefileProj()) {
				output.println(NLS.bind(Messages.run_for_config, migrationConfig.getProjectConfigName()));
			}
			int migrationCount = 0;
			int migrationFailureCount = 0;
			int unnecessaryMigrationCount = 0;
			for (List<String> migrationCmd : migrationCmds) {
				int exitCode = runCommandLine(migrationCmd, cuProjPath.toFile(), output, transLogWriter);
				migrationCount++;
				// Negative codes cover launch failures (MIN_VALUE) and any exit code above 127
				// after the byte cast. Other nonzero codes besides 1 count as neither a failure
				// nor unnecessary.
				if (exitCode < 0) {
					migrationFailureCount++;
				} else if (exitCode == MIGRATION_NOT_NECESSARY) {
					unnecessaryMigrationCount++;
				}
			}

			boolean noMigrationFailure = migrationFailureCount == 0;
			// Example: codes 0, 1, 1 give a count of 3 against 2 unnecessary, so migration was
			// necessary; codes 1, 1 give 2 against 2, so it was not. An empty command list also
			// counts as unnecessary.
			boolean isMigrationNecessary = noMigrationFailure && migrationCount > 0
											&& migrationCount > unnecessaryMigrationCount;

			output.println(noMigrationFailure ? Messages.tool_finished : Messages.tool_finished_with_error);

			// Create synchronized project
			if (noMigrationFailure && isMigrationNecessary) {
				String syProjName = migrationConfig.getProjectName();
				output.println(NLS.bind(Messages.creating_project, syProjName));
				subMonitor.split(10).setTaskName(Messages.task_title_creating);

				projectManager.createSyProjAsync(migrationConfig);

				if (DPCTPreferences.getAutoShowWarnings()) {
					ToolViewUtils.activateCompatibilityToolView();
				}
			} else {
				// The message is posted through a UI job because this method runs on the
				// background job thread.
				JobUtils.scheduleUIJob(() -> ToolViewUtils.showMessage(Messages.migration_fail_or_unnecessary));
			}
		} catch (OperationCanceledException e) {
			if (output != null) {
				output.println(Messages.migration_cancelled);
			}
		} catch (Exception err) {
			err.printStackTrace();
			JobUtils.scheduleUIJob(() -> ToolViewUtils.showMessage(Messages.migration_fail_or_unnecessary));
		} finally {
			// The console stream and the log are closed on every path, including cancellation and
			// unexpected errors.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			closeTransLog(transLogWriter);
		}
	}

	/**
	 * Preview quotes the tool path for display; the runnable form keeps it unquoted because
	 * ProcessBuilder passes each list element as a single argument.
	 */
	public List<String> buildInterceptCmd(boolean toPreview) {
		List<String> cmdList = new ArrayList<>();
		cmdList.add(toPreview ? Utils.quoteString(interceptBuildToolPath) : interceptBuildToolPath);
		cmdList.add("make");

		return cmdList;
	}

	/**
	 * Returns a template, not a runnable command: MigrationCmd.getRealCmdList later replaces {0}
	 * to {3} with files, in-root, out-root and extra options. Makefile projects get their compiler
	 * flags from the compile_commands.json that intercept-build leaves in the project directory.
	 * Other projects get compiler arguments after -- that treat the input as CUDA host code,
	 * followed by the build config's options.
	 */
	public List<String> buildCmdPattern(IProject cuProj, BuildConfig buildConfig, MigrationType migrationType,
			boolean toPreview) {
		List<String> cmdList = new ArrayList<String>();
		// A null project yields an empty list rather than a template.
		if (cuProj == null) {
			return cmdList;
		}

		cmdList.add(toPreview ? Utils.quoteString(compToolPath) : compToolPath);

		if (migrationType == MigrationType.MakefileProjectMigration) {
			String compilationDbPath = Paths.get(cuProj.getLocation().toOSString(), DEFAULT_COMPILATION_DBNAME)
					.toString();
			compilationDbPath = toPreview ? Utils.quoteString(compilationDbPath) : compilationDbPath;
			cmdList.add("-p=" + compilationDbPath);
		}

		cmdList.add("{0}"); // Place holder for paths to cu files
		cmdList.add("--in-root={1}"); // Place holder for inRoot
		cmdList.add("--out-root={2}");// Place holder for outRoot
		cmdList.add("{3}"); // Place holder for additional options

		if (migrationType != MigrationType.MakefileProjectMigration) {
			// Arguments after -- are compiler flags rather than options for dpct itself.
			cmdList.add("--");
			cmdList.add("-x");
			cmdList.add("cuda");
			cmdList.add("--cuda-host-only");
			if (buildConfig != null) {
				for (String cmd : ProjCfgUtils.getCommandLineFromBuildConfig(buildConfig, toPreview)) {
					cmdList.add(cmd);
				}
				for (String cmd : ProjCfgUtils.filterAdditionalOpt(buildConfig.getAdditionalOpts())) {
					cmdList.add(cmd);
				}
			}

		}

		return cmdList;
	}

	/**
	 * The first command always covers the project config, with an empty file list and isForProj
	 * set. Each per-file config adds a command bound to that file's absolute path and built from
	 * that file's own options, so two file configs give three commands.
	 */
	public MigrationCmdSet buildMigrationCmdSet(IProject cuProj, ProjectConfig projectCfg,
			MigrationType migrationType, boolean toPreview) {
		MigrationCmdSet migrationCmdSet = new MigrationCmdSet();
		if (cuProj == null) {
			return migrationCmdSet;
		}
		if (migrationType == MigrationType.MakefileProjectMigration) {
			List<String> interceptBuildCmd = buildInterceptCmd(toPreview);
			migrationCmdSet.setInterceptBuildCmd(interceptBuildCmd);
		}

		List<MigrationCmd> migrationCmds = new ArrayList<>();
		// A null project config still yields the project command, built without any build-config
		// options.
		BuildConfig projBuildConfig = projectCfg == null ? null : projectCfg.getProjBuildConfig();
		List<String> migrationCmdPattern = buildCmdPattern(cuProj, projBuildConfig, migrationType, toPreview);
		migrationCmds.add(new MigrationCmd(migrationCmdPattern, new ArrayList<String>(), true));

		Map<String, BuildConfig> fileBuildConfigMap = projectCfg == null ? null
				: projectCfg.getFileBuildConfigMap();
		if (fileBuildConfigMap != null) {
			for (Map.Entry<String, BuildConfig> entry : projectCfg.getFileBuildConfigMap().entrySet()) {
				String relFilePath = entry.getKey();
				// Keys are project-relative paths, resolved here to absolute OS paths through the
				// workspace.
				String absFilePath = cuProj.getFile(relFilePath).getLocation().toOSString();
				BuildConfig fileBuildConfig = entry.getValue();
				migrationCmdPattern = buildCmdPattern(cuProj, fileBuildConfig, migrationType, toPreview);
				List<String> files = new ArrayList<>();
				files.add(absFilePath);
				migrationCmds.add(new MigrationCmd(migrationCmdPattern, files, false));
			}
		}
		migrationCmdSet.setMigrationCmds(migrationCmds);

		return migrationCmdSet;
	}

}
