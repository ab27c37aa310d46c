/* Stand-in for CDT: org.eclipse.cdt.core.model.CoreModel, only the members the plug-in and the jar's formatter call. */
package org.eclipse.cdt.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.parser.DefaultLogService;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.internal.core.dom.parser.ASTTranslationUnit;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectDescriptionManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Project descriptions (kept in {@code .cproject}) and translation units of workspace files. A translation unit is a
 * java.lang.reflect.Proxy that knows its file: getAST parses it with the jar's GPPLanguage (no includes, empty scanner
 * info) and makes itself the AST's originating translation unit, so ASTRewrite changes apply to that file.
 */
public class CoreModel {
    private static final CoreModel INSTANCE = new CoreModel();

    public static CoreModel getDefault() {
        return INSTANCE;
    }

    public ICProjectDescriptionManager getProjectDescriptionManager() {
        return ProjectDescriptionManager.getDefault();
    }

    /** The project's description, or null without {@code .cproject}; the same one is used for reading and writing. */
    public ICProjectDescription getProjectDescription(IProject project, boolean write) {
        // The write flag is ignored here, whereas in CDT a false write gives a read-only
        // description and true gives a writable one.
        return ProjectDescriptionManager.getDefault().getProjectDescription(project);
    }

    /** The translation unit of the file. */
    public ICElement create(IFile file) {
        // Any non-null file gets a translation unit here, whatever its type or project, whereas
        // CDT answers null for a file it cannot associate with a C element.
        return file == null ? null : translationUnit(file);
    }

    /**
     * The unit answers getResource/getFile, getLocation, getPath, getElementName, getCProject (whose getOptions gives
     * the formatter's defaults), getAST and getWorkingCopy; the working copy's getAST parses its buffer, which the
     * formatter fills. Other methods answer null, false or 0.
     */
    private static ITranslationUnit translationUnit(IFile file) {
        ICProject cproject = proxy(ICProject.class, (name, args) -> switch (name) {
        case "getOptions" -> new HashMap<String, String>();
        case "getProject", "getResource", "getUnderlyingResource", "getCorrespondingResource" -> file.getProject();
        case "getElementName" -> file.getProject().getName();
        default -> NONE;
        });
        ITranslationUnit[] unit = new ITranslationUnit[1];
        IWorkingCopy[] workingCopy = new IWorkingCopy[1];
        StringBuilder buffer = new StringBuilder();
        IBuffer ibuffer = proxy(IBuffer.class, (name, args) -> switch (name) {
        case "setContents" -> {
            buffer.setLength(0);
            buffer.append(args[0] instanceof char[] c ? new String(c) : (String) args[0]);
            yield null;
        }
        case "getContents" -> buffer.toString();
        case "getCharacters" -> buffer.toString().toCharArray();
        default -> NONE;
        });
        workingCopy[0] = proxy(IWorkingCopy.class, (name, args) -> switch (name) {
        case "isWorkingCopy" -> true;
        case "getOriginalElement" -> unit[0];
        case "getBuffer" -> ibuffer;
        case "getContents" -> buffer.toString().toCharArray();
        case "getAST" -> parse(file, buffer.toString().toCharArray(), index(args), workingCopy[0]);
        default -> common(name, file, cproject);
        });
        unit[0] = proxy(ITranslationUnit.class, (name, args) -> switch (name) {
        case "getWorkingCopy" -> workingCopy[0];
        case "getAST" -> parse(file, read(file), index(args), unit[0]);
        default -> common(name, file, cproject);
        });
        return unit[0];
    }

    private static Object common(String name, IFile file, ICProject cproject) {
        return switch (name) {
        case "getResource", "getFile", "getUnderlyingResource", "getCorrespondingResource" -> file;
        case "getCProject" -> cproject;
        case "getLocation" -> file.getLocation();
        case "getPath" -> file.getFullPath();
        case "getElementName" -> file.getName();
        default -> NONE;
        };
    }

    private static IIndex index(Object[] args) {
        return args != null && args.length > 0 ? (IIndex) args[0] : null;
    }

    private static char[] read(IFile file) throws CoreException {
        try (InputStream in = file.getContents(true)) {
            return new String(in.readAllBytes(), file.getCharset()).toCharArray();
        } catch (IOException e) {
            throw new CoreException(CCorePlugin.createStatus("cannot read " + file, e));
        }
    }

    private static IASTTranslationUnit parse(IFile file, char[] code, IIndex index, ITranslationUnit unit)
            throws CoreException {
        IASTTranslationUnit ast = GPPLanguage.getDefault().getASTTranslationUnit(
                FileContent.create(file.getLocation().toOSString(), code), new ScannerInfo(),
                IncludeFileContentProvider.getEmptyFilesProvider(), index, 0, new DefaultLogService());
        ((ASTTranslationUnit) ast).setOriginatingTranslationUnit(unit);
        return ast;
    }

    private static final Object NONE = new Object();

    private interface Answers {
        Object apply(String method, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Answers answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, m, args) -> {
            switch (m.getName()) {
            case "hashCode":
                return System.identityHashCode(self);
            case "equals":
                return self == args[0];
            case "toString":
                return type.getSimpleName() + "Proxy";
            default:
            }
            Object answer = answers.apply(m.getName(), args);
            if (answer != NONE) {
                return answer;
            }
            Class<?> rt = m.getReturnType();
            return rt == boolean.class ? Boolean.FALSE : rt == int.class ? Integer.valueOf(0)
                    : rt == long.class ? Long.valueOf(0) : null;
        }));
    }
}
