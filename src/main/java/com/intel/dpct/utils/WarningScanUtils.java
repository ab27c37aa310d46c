package com.intel.dpct.utils;

import com.intel.dpct.MigrationMsg;
import com.intel.dpct.prefs.DPCTPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Finds the warnings of migrated projects: the tool's comments in the SYCL sources, paired with
 * the CUDA-side messages that the migration log holds.
 */
public class WarningScanUtils {
    private static final String TRANS_LOG_NAME = ".migrationlog"; //$NON-NLS-1$
    private static final String CU_PROJECT_PATH_KEY = "CuProjectPath"; //$NON-NLS-1$

    /**
     * The CUDA-side messages of one project's migration log, keyed by "id:ordinal" when a comment
     * in the project's sources has the same id and ordinal, listed as unpaired otherwise.
     */
    public static class TransLogMsgs {
        private final Map<String, MigrationMsg> pairedCuMsgs = new HashMap<>();
        private final List<MigrationMsg> unpairedCuMsgs = new ArrayList<>();

        public Map<String, MigrationMsg> getPairedCuMsgs() {
            return pairedCuMsgs;
        }

        public List<MigrationMsg> getUnpairedCuMsgs() {
            return unpairedCuMsgs;
        }
    }

    /** One warning comment: its id, ordinal and text, and where the code it stands over starts. */
    private record WarningComment(String id, int ordinal, String text, int line, int col) {
        String key() {
            return id + ":" + ordinal;
        }
    }

    /**
     * Adds the absolute paths of the files under dir, walking all subfolders. With sourcesOnly,
     * only source and header files are added.
     */
    public static void collectSourceFiles(File dir, List<String> files, boolean sourcesOnly) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectSourceFiles(child, files, sourcesOnly);
            } else if (!sourcesOnly || FileUtils.isSourceFile(child.getName())
                    || FileUtils.isHeaderFile(child.getName())) {
                files.add(child.getAbsolutePath());
            }
        }
    }

    /**
     * True for an open project that holds a migration result, as recorded in its project
     * preferences when it was created.
     */
    public static boolean isMigratedProject(IProject project) {
        return project != null && project.isOpen() && new ProjectScope(project)
                .getNode(DPCTPreferences.PROJECT_PREFERENCE_ID).get(CU_PROJECT_PATH_KEY, null) != null;
    }

    /**
     * Reads the tool's warning lines from the project's migration log and sorts them into paired
     * and unpaired messages. A missing log gives no messages.
     */
    public static TransLogMsgs getMsgFromTransLog(IProject project) {
        TransLogMsgs transLogMsgs = new TransLogMsgs();
        Path logPath = project.getLocation().toFile().toPath().resolve(TRANS_LOG_NAME);
        if (!isMigratedProject(project) || !Files.isRegularFile(logPath)) {
            return transLogMsgs;
        }
        Set<String> commentKeys = new HashSet<>();
        List<String> files = new ArrayList<>();
        collectSourceFiles(project.getLocation().toFile(), files, true);
        for (String file : files) {
            for (WarningComment comment : findWarningComments(readFile(file))) {
                commentKeys.add(comment.key());
            }
        }
        for (String line : readFile(logPath.toString()).split("\\R")) { //$NON-NLS-1$
            MigrationMsg cuMsg = new MigrationMsg(line);
            if (cuMsg.getID().equals(MigrationMsg.MSG_NA)) {
                continue;
            }
            String key = cuMsg.getID() + ":" + cuMsg.getOrdinal();
            if (commentKeys.contains(key)) {
                transLogMsgs.pairedCuMsgs.put(key, cuMsg);
            } else {
                transLogMsgs.unpairedCuMsgs.add(cuMsg);
            }
        }
        return transLogMsgs;
    }

    /**
     * One message per warning comment in the file of a migrated project, each paired with the
     * CUDA-side message of the same id and ordinal when cachedCuMsgs holds one.
     */
    public static MigrationMsg[] parseWarningPerFile(String filePath, IProject project,
            Map<String, MigrationMsg> cachedCuMsgs) {
        List<MigrationMsg> msgs = new ArrayList<>();
        if (!isMigratedProject(project)) {
            return new MigrationMsg[0];
        }
        for (WarningComment comment : findWarningComments(readFile(filePath))) {
            String rawMsg = String.format("%s:%d:%d: warning: %s:%d: %s", filePath, comment.line(), //$NON-NLS-1$
                    comment.col(), comment.id(), comment.ordinal(), comment.text());
            MigrationMsg msg = new MigrationMsg(rawMsg, project);
            if (cachedCuMsgs != null) {
                msg.setMatchedMsg(cachedCuMsgs.get(comment.key()));
            }
            msgs.add(msg);
        }
        return msgs.toArray(new MigrationMsg[0]);
    }

    /**
     * The messages of all source and header files of a migrated project, plus a placeholder for
     * each CUDA-side message that no comment matches.
     */
    public static MigrationMsg[] parseWarningPerProject(IProject project) {
        List<MigrationMsg> msgs = new ArrayList<>();
        if (!isMigratedProject(project)) {
            return new MigrationMsg[0];
        }
        Map<String, MigrationMsg> cuMsgs = getMsgFromTransLog(project).getPairedCuMsgs();
        List<String> files = new ArrayList<>();
        collectSourceFiles(project.getLocation().toFile(), files, true);
        for (String file : files) {
            msgs.addAll(List.of(parseWarningPerFile(file, project, cuMsgs)));
        }
        ToolViewUtils.updateMsgsByTransLog(project.getLocation().append(TRANS_LOG_NAME).toString(), msgs);
        return msgs.toArray(new MigrationMsg[0]);
    }

    public static MigrationMsg[] parseWarningInWorkspace() {
        List<MigrationMsg> msgs = new ArrayList<>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            msgs.addAll(List.of(parseWarningPerProject(project)));
        }
        return msgs.toArray(new MigrationMsg[0]);
    }

    private static String readFile(String filePath) {
        try {
            return new String(Files.readAllBytes(Path.of(filePath)));
        } catch (IOException e) {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Finds the block comments that start with "DPCTnnnn:k:". The text of a comment that spans
     * several lines is joined with single spaces. Its location is the first code after it, past
     * blank lines and further comments.
     */
    private static List<WarningComment> findWarningComments(String source) {
        List<WarningComment> comments = new ArrayList<>();
        int start = source.indexOf("/*"); //$NON-NLS-1$
        while (start >= 0) {
            int end = source.indexOf("*/", start + 2); //$NON-NLS-1$
            if (end < 0) {
                break;
            }
            String body = source.substring(start + 2, end).trim();
            Matcher matcher = WarningFixUtils.DPCT_ID_PATTERN.matcher(body);
            if (matcher.lookingAt()) {
                String text = body.substring(matcher.end()).trim().replaceAll("\\s+", " "); //$NON-NLS-1$ //$NON-NLS-2$
                int codeOffset = skipCommentsAndSpace(source, end + 2);
                int line = 1;
                int lineStart = 0;
                for (int i = 0; i < codeOffset; i++) {
                    if (source.charAt(i) == '\n') {
                        line++;
                        lineStart = i + 1;
                    }
                }
                comments.add(new WarningComment(matcher.group(1), Integer.parseInt(matcher.group(2)), text, line,
                        codeOffset - lineStart + 1));
            }
            start = source.indexOf("/*", end + 2); //$NON-NLS-1$
        }
        return comments;
    }

    private static int skipCommentsAndSpace(String source, int offset) {
        while (offset < source.length()) {
            if (Character.isWhitespace(source.charAt(offset))) {
                offset++;
            } else if (source.startsWith("/*", offset)) { //$NON-NLS-1$
                int end = source.indexOf("*/", offset + 2); //$NON-NLS-1$
                offset = end < 0 ? source.length() : end + 2;
            } else if (source.startsWith("//", offset)) { //$NON-NLS-1$
                int end = source.indexOf('\n', offset);
                offset = end < 0 ? source.length() : end;
            } else {
                break;
            }
        }
        return offset;
    }
}
