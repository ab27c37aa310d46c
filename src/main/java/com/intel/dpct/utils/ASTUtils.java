/*
 * Helpers over the CDT C/C++ AST: finding the node or statement at a source line, finding macro
 * definitions, bracketed (x, 0) expressions and binary expressions with a literal operand, parsing
 * a file into a translation unit, and widening node ranges to include attached comments.
 * removeWarningAsync hands a Runnable to a workspace job that parses the file, picks comments
 * whose text matches WarningFixUtils.DPCT_ID_PATTERN with an ordinal in the given list, widens
 * each range with calibrateOffset and calibrateEndOffset so whole lines vanish cleanly, and
 * applies all deletions as one TextFileChange. The shape searches are post-order, so a matching
 * descendant wins over its ancestor.
 */
package com.intel.dpct.utils;

import com.intel.dpct.MigrationMsg;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTExpressionList;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.MultiTextEdit;

public class ASTUtils {
    public static IASTNode getNodeByLine(IASTNode enclosingNode, int line){
        if(enclosingNode == null){
            return null;
        }

        IASTFileLocation enclosingNodeLoc = enclosingNode.getFileLocation();
        if (enclosingNodeLoc != null && enclosingNodeLoc.getStartingLineNumber() == line)
            return enclosingNode;
        for (IASTNode child : enclosingNode.getChildren()) {
            IASTFileLocation childLoc = child.getFileLocation();
            int start = childLoc.getStartingLineNumber();
            int end = childLoc.getEndingLineNumber();
            if (start == line || end == line) {
                return child;
            } else if (line > start && line < end) {
                return getNodeByLine(child, line);
            }
        }
        return null;
    }
    
    /**
     * Finds the node on the line, then climbs to its nearest enclosing statement; null when no
     * node is found or no ancestor is a statement.
     */
    public static IASTStatement getStatementByLine(IASTNode enclosingNode, int line) {
        IASTNode node = getNodeByLine(enclosingNode, line);
        while (node != null && !(node instanceof IASTStatement)) {
            node = node.getParent();
        }
        return (IASTStatement) node;
    }

    public static IASTStatement getStatementByNode(IASTNode node) {
        while (node != null && !(node instanceof IASTStatement)) {
            node = node.getParent();
        }
        return (IASTStatement) node;
    }

    /**
     * Returns the first macro definition, in the unit's order, whose lines include the given line,
     * both ends counted; null for a null unit or no match.
     */
    public static IASTNode getMacroNodeByLine(IASTTranslationUnit astUnit, int line){
        if(astUnit == null){
            return null;
        }

        IASTPreprocessorMacroDefinition[] macroDefinitions = astUnit.getMacroDefinitions();
        if (macroDefinitions != null) {
            for (IASTPreprocessorMacroDefinition macroDef : macroDefinitions) {
                IASTFileLocation childLoc = macroDef.getFileLocation();
                int start = childLoc.getStartingLineNumber();
                int end = childLoc.getEndingLineNumber();
                if (line >= start && line <= end) {
                    return macroDef;
                }
            }
        }
        return null;
    }


    public static IASTNode getNextNodeByLine(IASTNode enclosingNode, int line) {
        IASTNode node = null;
        IASTFileLocation enclosingNodeLoc = enclosingNode.getFileLocation();
        while(node == null && enclosingNodeLoc != null && line <= enclosingNodeLoc.getEndingLineNumber()) {
            node = getNodeByLine(enclosingNode, line++);
        }
        return node;
    }

    /**
     * Matches a bracketed two-element expression list whose second element is the literal 0, e.g. (x, 0).
     */
    public static boolean isBracketedExpression(IASTNode node) {
        if (node instanceof IASTUnaryExpression) {
            IASTUnaryExpression unaryExpression = (IASTUnaryExpression) node;
            IASTNode[] children = unaryExpression.getChildren();
            // A single child is required: the expression list inside the brackets.
            if (children.length != 1) {
                return false;
            }
            IASTNode firstChild = children[0];
            if (firstChild instanceof IASTExpressionList) {
                IASTExpressionList expressionList = (IASTExpressionList) firstChild;
                if (expressionList.getExpressions().length == 2 &&
                        unaryExpression.getOperator() == IASTUnaryExpression.op_bracketedPrimary &&
                        isLiteral(expressionList.getExpressions()[1], "0")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the literal's source text exactly, so when matching "0" the spellings 0L or 0x0 do
     * not match.
     */
    public static boolean isLiteral(IASTNode node, String literal) {
        if (node instanceof IASTLiteralExpression) {
            IASTLiteralExpression literalExpression = (IASTLiteralExpression) node;
            String literalValue = new String(literalExpression.getValue());
            if (literalValue.equals(literal)) {
                return true;
            }
        }
        return false;
    }

    public static IASTNode getBracketedExpression(IASTNode node){
        if(node == null){
            return null;
        }

        // Children are searched before the node itself, so the deepest match, first in child
        // order, is returned.
        for (IASTNode child : node.getChildren()) {
            IASTNode bracketedExpression = getBracketedExpression(child);
            if (bracketedExpression != null) {
                return bracketedExpression;
            }
        }
        if (isBracketedExpression(node)) {
            return node;
        }
        return null;
    }

    public static boolean isBinaryExpressionWithLiteral(IASTNode node){
        // True when any direct operand of the binary expression is a literal, on either side.
        if (node instanceof IASTBinaryExpression) {
            IASTBinaryExpression binaryExpression = (IASTBinaryExpression) node;
            IASTNode[] children = binaryExpression.getChildren();
            IASTNode literalExpression =
                    Arrays.asList(children).
                            stream().
                            filter(exp -> exp instanceof IASTLiteralExpression)
                            .findFirst()
                            .orElse(null);
            if (literalExpression != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static IASTNode getBinaryExpressionWithLiteral(IASTNode node){
        if (node == null) {
            return null;
        }
        // Same post-order search as getBracketedExpression.
        for (IASTNode child : node.getChildren()) {
            IASTNode binaryExpression = getBinaryExpressionWithLiteral(child);
            if (binaryExpression != null) {
                return binaryExpression;
            }
        }
        if (isBinaryExpressionWithLiteral(node)) {
            return node;
        }
        return null;
    }


    public static IASTTranslationUnit getAST(IFile file) {
        ITranslationUnit tu = (ITranslationUnit) CoreModel.getDefault().create(file);
        return getAST(tu);
    }


    public static IASTTranslationUnit getAST(ITranslationUnit tu) {
        if(tu == null){
            return null;
        }
        try {
            // Headers are skipped, so the tree covers only the file's own source; a parse failure
            // is printed and gives null.
            int AST_STYLE = ITranslationUnit.AST_SKIP_INDEXED_HEADERS | ITranslationUnit.AST_SKIP_ALL_HEADERS;
            return tu.getAST(null, AST_STYLE);
        } catch (CoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void removeWarningAsync(MigrationMsg msg) {
        // Nothing to do for a missing message or one already marked fixed; the message's
        // file-system path is mapped to a workspace file, and a null result is rejected by the
        // overload.
        if (msg == null || msg.getFixed()) {
            return;
        }
        IFile file = ResourcesPlugin.getWorkspace().getRoot()
                .getFileForLocation(new Path(msg.getFilePath()));
        removeWarningAsync(file, List.of(msg.getOrdinal()));
    }

    public static void removeWarningAsync(final IFile file, final List<Integer> ordinals) {
        if (file == null || !file.exists()) {
            return;
        }
        // All parsing and editing happens inside the Runnable passed to
        // JobUtils.scheduleWorkspaceJob, against the file as it is when that Runnable runs.
        JobUtils.scheduleWorkspaceJob(new Runnable() {
            @Override
            public void run() {
                IASTTranslationUnit astUnit = ASTUtils.getAST(file);
                if (astUnit == null) {
                    return;
                }
                List<IASTComment> comments = List.of(astUnit.getComments());
                TextFileChange textChange = new TextFileChange(file.getName(), file);
                MultiTextEdit multiEdit = new MultiTextEdit();
                textChange.setEdit(multiEdit);
                comments.stream().filter(com -> {
                    // The second group of the pattern is trimmed and read as the integer ordinal;
                    // comments that do not match the pattern are kept.
                    Matcher matcher = WarningFixUtils.DPCT_ID_PATTERN.matcher(com.getRawSignature());
                    if (matcher.find()) {
                        String warningOrdinal = matcher.group(2).trim();
                        return ordinals.contains(Integer.valueOf(warningOrdinal));
                    }
                    return false;
                }).forEach(com -> {
                    // Widens the deletion to the comment's whole line when only whitespace
                    // surrounds the comment. A comment alone on its line leaves no blank line
                    // behind, and the lines around it stay. A comment after code on the same line
                    // removes only the comment and its trailing whitespace.
                    int offset = com.getFileLocation().getNodeOffset();
                    // Offsets are positions in the whole unit's source text, which is why the raw
                    // signature of astUnit is scanned.
                    offset = calibrateOffset(astUnit.getRawSignature(), offset);
                    int endOffset = com.getFileLocation().getNodeOffset() + com.getFileLocation().getNodeLength();
                    endOffset = calibrateEndOffset(astUnit.getRawSignature(), offset, endOffset);
                    // An empty range adds no edit; each kept range becomes one DeleteEdit in the
                    // shared MultiTextEdit, which rejects overlapping children.
                    if (endOffset > offset) {
                        DeleteEdit edit = new DeleteEdit(offset, endOffset - offset);
                        multiEdit.addChild(edit);

                    }
                });
                try {
                    // All deletions are applied together in one change; a failure is only printed.
                    textChange.perform(new NullProgressMonitor());
                } catch (CoreException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Returns the earliest start among the comments the rewriter attaches before the node, or the
     * node's own start when there are none.
     */
    public static int getOffsetLeadingComments(ASTRewrite rewriter, IASTNode node) {
        int offset = node.getFileLocation().getNodeOffset();
        List<IASTComment> leadingComments = rewriter.getComments(node, ASTRewrite.CommentPosition.leading);
        if (leadingComments != null) {
            for (IASTComment comment : leadingComments) {
                int commentOffset = comment.getFileLocation().getNodeOffset();
                if (commentOffset < offset) {
                    offset = commentOffset;
                }
            }
            return offset;
        }
        return offset;
    }

    /**
     * Returns the latest end among the comments the rewriter attaches after the node, or the
     * node's own end when there are none.
     */
    public static int getEndOffsetTrailingComments(ASTRewrite rewriter, IASTNode node) {
        int endOffset = node.getFileLocation().getNodeOffset() + node.getFileLocation().getNodeLength();
        List<IASTComment> trailingComments = rewriter.getComments(node, ASTRewrite.CommentPosition.trailing);
        if (trailingComments != null) {
            for (IASTComment comment : trailingComments) {
                int commentEndOffset =
                        comment.getFileLocation().getNodeOffset() + comment.getFileLocation().getNodeLength();
                if (commentEndOffset > endOffset) {
                    endOffset = commentEndOffset;
                }
            }
            return endOffset;
        }
        return endOffset;
    }

    /**
     * The line break after the comment goes too only when offset, where the deletion starts, is the
     * start of a line.
     */
    private static int calibrateEndOffset(final String sourceCode, int offset, int endOffset) {
        // lineStart is true when the deletion begins at offset 0 or right after a line-separator
        // character, which is what calibrateOffset gives for a comment alone on its line.
        boolean lineStart = offset == 0
                || System.lineSeparator().contains(Character.toString(sourceCode.charAt(offset - 1)));
        for (int pos = endOffset; pos < sourceCode.length(); pos++) {
            char nextChar = sourceCode.charAt(pos);
            // Code after the comment on the same line keeps the original end, so the whitespace
            // before that code stays too.
            if (!Character.isWhitespace(nextChar)) {
                return endOffset;
            }
            if (System.lineSeparator().contains(Character.toString(nextChar))) {
                // For a comment after code, the end stops just before the line break, so the break
                // and the next line stay intact.
                if (!lineStart) {
                    return pos;
                }
                // At line start, the break is deleted as well; with a \r\n separator the \r is
                // included and the loop goes on to take the \n. Example with \n: in "a;\n  //
                // x\nb" the deletion runs from 3 to 10, leaving "a;\nb".
                endOffset = pos + 1;
                if (System.lineSeparator().endsWith(Character.toString(nextChar))) {
                    return endOffset;
                }
            }
        }
        // Only whitespace remained after the comment, so the deletion runs to the end of the text.
        return sourceCode.length();
    }

    private static int calibrateOffset(final String sourceCode, int offset) {
        int pos = offset;
        // Walks back from the comment start: any non-whitespace before it on the line keeps the
        // offset unchanged, a line-separator character moves the start to just after it, and
        // reaching the start of the text gives 0. Example: "x; // y" keeps offset 3, so the space
        // before the comment stays.
        while (--pos >= 0) {
            char prevChar = sourceCode.charAt(pos);
            if (!Character.isWhitespace(prevChar)) {
                return offset;
            }
            if (System.lineSeparator().contains(Character.toString(prevChar))) {
                return pos + 1;
            }
        }
        return 0;
    }
}
