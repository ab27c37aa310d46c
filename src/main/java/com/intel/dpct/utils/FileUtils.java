/*
 * Maps C, C++ and CUDA source and header extensions to the extensions of the files a migration
 * produces, and uses those maps to classify files and to compute where a CUDA project's file lands
 * in a SYCL project. A process-wide flag chooses between two source maps: the default one, which
 * renames every source, and one that renames only .cu files; header mapping does not change. Every
 * lookup reads the flag at call time, so setChangeCUDAExtensionOnly affects all later calls.
 * Extension matching is case-sensitive.
 */
package com.intel.dpct.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
    /**
     * Default source mapping: .cu becomes .dp.cpp and every other source keeps its extension with
     * .dp.cpp appended, e.g. .c to .c.dp.cpp.
     */
    private static final Map<String, String> SOURCE_EXTENSION_MAP_DEFAULT = new HashMap<String, String>();

    /**
     * Used when only CUDA files are renamed: .cu still becomes .dp.cpp, and every other source
     * maps to itself.
     */
    private static final Map<String, String> SOURCE_EXTENSION_MAP_CHANGE_CUDA_ONLY = new HashMap<String, String>();

    /**
     * Only .cuh is renamed, to .dp.hpp; all other header extensions map to themselves.
     */
    private static final Map<String, String> HEADER_EXTENSION_MAP_DEFAULT = new HashMap<String, String>();

    private static boolean CHANGE_CUDA_FILE_EXTENSION_ONLY = false;

    static {
        SOURCE_EXTENSION_MAP_DEFAULT.put(".cu", ".dp.cpp");
        SOURCE_EXTENSION_MAP_DEFAULT.put(".c", ".c.dp.cpp");
        SOURCE_EXTENSION_MAP_DEFAULT.put(".C", ".C.dp.cpp");
        SOURCE_EXTENSION_MAP_DEFAULT.put(".cc", ".cc.dp.cpp");
        SOURCE_EXTENSION_MAP_DEFAULT.put(".cxx", ".cxx.dp.cpp");
        SOURCE_EXTENSION_MAP_DEFAULT.put(".cpp", ".cpp.dp.cpp");

        HEADER_EXTENSION_MAP_DEFAULT.put(".cuh", ".dp.hpp");
        HEADER_EXTENSION_MAP_DEFAULT.put(".h", ".h");
        HEADER_EXTENSION_MAP_DEFAULT.put(".hpp", ".hpp");
        HEADER_EXTENSION_MAP_DEFAULT.put(".hxx", ".hxx");
        HEADER_EXTENSION_MAP_DEFAULT.put(".hh", ".hh");
        HEADER_EXTENSION_MAP_DEFAULT.put(".inl", ".inl");
        HEADER_EXTENSION_MAP_DEFAULT.put(".inc", ".inc");
        HEADER_EXTENSION_MAP_DEFAULT.put(".INL", ".INL");
        HEADER_EXTENSION_MAP_DEFAULT.put(".INC", ".INC");
        HEADER_EXTENSION_MAP_DEFAULT.put(".tpp", ".tpp");
        HEADER_EXTENSION_MAP_DEFAULT.put(".TPP", ".TPP");

        SOURCE_EXTENSION_MAP_CHANGE_CUDA_ONLY.put(".cu", ".dp.cpp");
        SOURCE_EXTENSION_MAP_CHANGE_CUDA_ONLY.put(".c", ".c");
        SOURCE_EXTENSION_MAP_CHANGE_CUDA_ONLY.put(".C", ".C");
        SOURCE_EXTENSION_MAP_CHANGE_CUDA_ONLY.put(".cc", ".cc");
        SOURCE_EXTENSION_MAP_CHANGE_CUDA_ONLY.put(".cxx", ".cxx");
        SOURCE_EXTENSION_MAP_CHANGE_CUDA_ONLY.put(".cpp", ".cpp");
    }

    private static Map<String, String> getSourceExtensionMap() {
        return CHANGE_CUDA_FILE_EXTENSION_ONLY ?
                SOURCE_EXTENSION_MAP_CHANGE_CUDA_ONLY : SOURCE_EXTENSION_MAP_DEFAULT;
    }

    private static Map<String, String> getHeaderExtensionMap() {
        return HEADER_EXTENSION_MAP_DEFAULT;
    }

    public static void setChangeCUDAExtensionOnly(boolean flag) {
        CHANGE_CUDA_FILE_EXTENSION_ONLY = flag;
    }


    /**
     * @return all the extensions migrated by dpct based on current defined map.
     */
    public static Collection<String> getMigratedExts() {
        // Collects every target extension of the current source map and of the header map,
        // including unchanged ones such as .h.
        List<String> migratedExts = new ArrayList<String>();
        migratedExts.addAll(getSourceExtensionMap().values());
        migratedExts.addAll(getHeaderExtensionMap().values());
        return migratedExts;
    }

    /**
     * @param cuExt The CUDA source file extension
     * @return All targeted extensions migrated by dpct based on current defined map
     */
    public static List<String> getMigratedExt(String cuExt) {
        // Empty list for null or empty input; otherwise the mapped extension, if any, followed by
        // the input itself. Example: ".cu" gives [".dp.cpp", ".cu"], ".h" gives [".h", ".h"],
        // ".txt" gives [".txt"].
        List<String> migratedExts = new ArrayList<String>();
        if (Utils.isNullOrEmpty(cuExt)) {
            return migratedExts;
        }
        if (getSourceExtensionMap().containsKey(cuExt)) {
            migratedExts.add(getSourceExtensionMap().get(cuExt));
        } else if (getHeaderExtensionMap().containsKey(cuExt)) {
            migratedExts.add(getHeaderExtensionMap().get(cuExt));
        }
        // The original extension is always included as well.
        migratedExts.add(cuExt);
        return migratedExts;
    }


    public static String getFileExtension(String filePath) {
        String extension = "";
        if (filePath != null) {
            // Takes everything from the last dot, dot included, so "a.dp.cpp" gives ".cpp"; no dot
            // or null gives an empty string.
            int index = filePath.lastIndexOf('.');
            if (index != -1)
                extension = filePath.substring(index);
        }
        return extension;
    }

    public static boolean isSourceFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        String fileExt = getFileExtension(fileName);
        // Both source maps share the same keys, so the flag does not change which files count as
        // sources.
        return getSourceExtensionMap().containsKey(fileExt);
    }

    public static boolean isHeaderFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        String fileExt = getFileExtension(fileName);
        return getHeaderExtensionMap().containsKey(fileExt);
    }

    /**
     * @param cuExt CUDA source file extension
     * @return true if current CUDA source file extension is supported by dpct
     */
    public static boolean isSupportedExt(String cuExt) {
        if (Utils.isNullOrEmpty(cuExt)) {
            return false;
        }
        // True only for extensions present as keys in the current source map or the header map.
        if (getSourceExtensionMap().containsKey(cuExt) || getHeaderExtensionMap().containsKey(cuExt)) {
            return true;
        }
        return false;
    }

    /**
     * @param cuProjPath CUDA project path
     * @param syProjPath SYCL project path
     * @param cuFilePath CUDA file path
     * @return All Corresponding targeted file path of a given CUDA file
     */
    public static List<String> getTargetSyFilePath(String cuProjPath, String syProjPath, String cuFilePath) {
        File cuFile = new File(cuFilePath);
        List<String> targetFilePaths = new ArrayList<String>();

        // The result is empty when the file does not exist, when its path does not contain
        // cuProjPath as a substring, or when the path has no dot.
        if (!cuFile.exists() || !cuFilePath.contains(cuProjPath)) {
            return targetFilePaths;
        } else {
            int extPos = cuFilePath.lastIndexOf('.');
            if (extPos == -1) {
                return targetFilePaths;
            }
            String cuExt = cuFilePath.substring(extPos);
            String cuFileNoExt = cuFilePath.substring(0, extPos);
            String syFilePathExt = "";
            // One path per target extension: the first occurrence of cuProjPath is replaced by
            // syProjPath and the extension appended. Example: cuProjPath "/p/cu", syProjPath
            // "/p/sy" and file "/p/cu/a.cu" give "/p/sy/a.dp.cpp" and "/p/sy/a.cu".
            for (String migratedExt : getMigratedExt(cuExt)) {
                // Project paths are literal text, not regular expressions.
                syFilePathExt = cuFileNoExt.replaceFirst(Pattern.quote(cuProjPath),
                        Matcher.quoteReplacement(syProjPath)) + migratedExt;
                targetFilePaths.add(syFilePathExt);
            }
        }
        return targetFilePaths;
    }
}
