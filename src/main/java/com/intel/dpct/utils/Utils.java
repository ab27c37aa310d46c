package com.intel.dpct.utils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * String, command-line and path helpers shared by the plug-in.
 */
public class Utils {
    private static final String QUOTE = "\""; //$NON-NLS-1$

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean containsWhiteSpace(String str) {
        return str != null && str.chars().anyMatch(Character::isWhitespace);
    }

    /**
     * Wraps the text in double quotes, e.g. for showing a path in a command preview.
     */
    public static String quoteString(String str) {
        return str == null ? null : QUOTE + str + QUOTE;
    }

    /**
     * Drops one pair of surrounding double quotes, if there is one.
     */
    public static String unQuoteString(String str) {
        if (str != null && str.length() >= 2 && str.startsWith(QUOTE) && str.endsWith(QUOTE)) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * Quotes an option for display when it holds white space: only the value of a "switch=value"
     * option, the whole text otherwise. For example, "--x=a b" gives "--x="a b"".
     */
    public static String quoteOptionValue(String option) {
        if (!containsWhiteSpace(option)) {
            return option;
        }
        int index = option.indexOf('=');
        if (index < 0) {
            return quoteString(option);
        }
        return option.substring(0, index + 1) + quoteString(option.substring(index + 1));
    }

    /**
     * Splits at white space outside quotes. A quoted part stays one piece, without its quotes, so
     * "-a 'b c' --d="e f"" gives -a, b c and --d=e f.
     */
    public static List<String> splitCommandLine(String commandLine) {
        List<String> parts = new ArrayList<>();
        if (isNullOrEmpty(commandLine)) {
            return parts;
        }
        StringBuilder part = new StringBuilder();
        boolean inPart = false;
        char quote = 0;
        for (char c : commandLine.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    part.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inPart = true;
            } else if (Character.isWhitespace(c)) {
                if (inPart) {
                    parts.add(part.toString());
                    part.setLength(0);
                    inPart = false;
                }
            } else {
                part.append(c);
                inPart = true;
            }
        }
        if (inPart) {
            parts.add(part.toString());
        }
        return parts;
    }

    /**
     * Closes a stream if there is one; a failure to close is only printed.
     */
    public static void closeBufferedIOStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when ancestor is the path itself or one of its parent folders.
     */
    public static boolean ancestorOf(Path ancestor, Path path) {
        return path.toAbsolutePath().normalize().startsWith(ancestor.toAbsolutePath().normalize());
    }

    public static boolean descendantOf(Path descendant, Path path) {
        return ancestorOf(path, descendant);
    }

    /**
     * Takes a path relative to oldParent and makes it relative to newParent. For example, "../inc"
     * under "/p/Debug" becomes "inc" under "/p".
     */
    public static String convertPathRelativeToNewParent(Path path, Path oldParent, Path newParent) {
        Path absolutePath = oldParent.resolve(path).normalize();
        return newParent.normalize().relativize(absolutePath).toString();
    }

    /**
     * Resolves a relative path against the parent folder; absolute and empty paths stay as they are.
     */
    public static String buildAbsolutePath(String path, String parent) {
        if (isNullOrEmpty(path) || Paths.get(path).isAbsolute()) {
            return path;
        }
        return Paths.get(parent).resolve(path).normalize().toString();
    }
}
