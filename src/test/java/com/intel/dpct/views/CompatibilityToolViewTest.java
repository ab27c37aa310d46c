/*
 * Drives CompatibilityToolView on a migrated project built by TestProjects, whose SYCL sources
 * carry DPCT warning comments and whose .migrationlog lists the CUDA-side warnings. The view pairs
 * each comment with the log entry of the same id and number, adds a placeholder row for a log
 * entry whose comment is missing, and puts a marker on each warned line. The test then edits the
 * sources and waits for rows and markers to follow. Because the view fills and refreshes
 * asynchronously, each check after an edit polls through TestProjects.waitFor. A second test
 * reopens the view from a saved state that holds a single column width.
 */
package com.intel.dpct.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dpct.Messages;
import com.intel.dpct.MigrationMsg;
import com.intel.dpct.TestProjects;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

/**
 * The view on a migrated project: rows from the warning comments paired with the migration log, placeholders,
 * markers, and the update when a file changes.
 */
public class CompatibilityToolViewTest {
    private static final String KERNEL = """
            #include <sycl/sycl.hpp>
            void k(int *p, const sycl::nd_item<3> &item_ct1) {
                /* DPCT1065:1: Consider a local barrier. */
                item_ct1.barrier();
                /*
                DPCT1003:2: The call returns no error code;
                review the error handling.
                */
                int err = (p[0] = 1, 0);
            }
            """;

    private static final String MAIN = """
            int main() {
                /* DPCT1010:3: The error query became 0. */
                int err = 0;
                return err;
            }
            """;

    /** The rows of the project: "file:line id <- CUDA file:line", placeholders as "- <- CUDA file:line id". */
    private static List<String> rows(CompatibilityToolView view, IProject project) {
        List<String> rows = new ArrayList<>();
        String location = project.getLocation().toOSString() + "/";
        for (MigrationMsg msg : view.getInput()) {
            // The view's input spans every open project, so rows of other projects are skipped.
            if (project.getName().equals(msg.getProjectName())) {
                MigrationMsg cu = msg.getMatchedMsg();
                String cuRow = cu == null ? "none" : cu.getFilePath() + ":" + cu.getLineIndex();
                // A placeholder row takes both location and id from its matched CUDA message, so
                // it must have one. Other rows give a path relative to the project.
                rows.add(msg.isPlaceHolder() ? "- <- " + cuRow + " " + cu.getID()
                        : msg.getFilePath().replace(location, "") + ":" + msg.getLineIndex() + " " + msg.getID()
                                + " <- " + cuRow);
            }
        }
        // Natural order, so the result does not depend on how the view sorts.
        rows.sort(null);
        return rows;
    }

    /** The view restores from a state saved with fewer column widths than it has columns (as by an older version). */
    @Test
    public void restoresFromStateWithFewerColumnWidths() throws Exception {
        String id = CompatibilityToolView.COMPATIBILITY_TOOL_VIEW_ID;
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Showing then hiding makes the part exist in the model, so findPart finds it while the
        // view is closed and the next showView builds a new view from the edited state.
        page.hideView(page.showView(id));
        XMLMemento state = XMLMemento.createWriteRoot("view");
        // Only column 0 gets a width (222), keyed by the view id plus the column index, while the
        // view has six columns.
        state.createChild(id).putInteger(id + "0", 222);
        StringWriter text = new StringWriter();
        state.save(text);
        page.getWorkbenchWindow().getService(EPartService.class).findPart(id).getPersistedState().put("memento",
                text.toString());
        assertEquals(6, ((CompatibilityToolView) page.showView(id)).getTableViewer().getTable().getColumnCount());
    }

    private static List<Integer> markerLines(IFile file) throws CoreException {
        List<Integer> lines = new ArrayList<>();
        // Only markers of this type on the file itself are counted, and a marker without a line
        // number counts as -1.
        for (IMarker marker : file.findMarkers("com.intel.dpct.warningMarker", false, IResource.DEPTH_ZERO)) {
            lines.add(marker.getAttribute(IMarker.LINE_NUMBER, -1));
        }
        lines.sort(null);
        return lines;
    }

    @Test
    public void showsWarningsWithTheirCudaMessagesAndFollowsChanges() throws Exception {
        String cu = "/cuda/viewProj";
        // The log starts with the dpct command line, then one warning per line in the form
        // file:line:column: warning: id:number: text. DPCT1049:4 has no comment in either source,
        // so it becomes the placeholder.
        IProject project = TestProjects.createMigratedProject("viewProj_dpcpp", cu, "src/k.dp.cpp", KERNEL,
                "src/main.dp.cpp", MAIN, ".migrationlog", String.join("\n",
                        "dpct " + cu + "/src/k.cu --in-root=" + cu,
                        cu + "/src/k.cu:3:5: warning: DPCT1065:1: Consider a local barrier.",
                        cu + "/src/k.cu:4:16: warning: DPCT1003:2: The call returns no error code; review it.",
                        cu + "/src/main.cu:2:15: warning: DPCT1010:3: The error query became 0.",
                        cu + "/src/main.cu:9:1: warning: DPCT1049:4: The work-group size may be too big.", ""));
        CompatibilityToolView view = (CompatibilityToolView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getActivePage().showView(CompatibilityToolView.COMPATIBILITY_TOOL_VIEW_ID);
        // Polls for up to 30000 ms; on timeout, the message lists the rows found.
        assertTrue(TestProjects.waitFor(() -> rows(view, project).size() == 4, 30000), () -> rows(view, project)
                .toString());
        // The placeholder sorts first because "-" comes before "s". Pairing goes by id and number,
        // not by text: the log's shorter DPCT1003 text still matches DPCT1003:2.
        assertEquals(List.of("- <- " + cu + "/src/main.cu:9 DPCT1049",
                "src/k.dp.cpp:4 DPCT1065 <- " + cu + "/src/k.cu:3",
                "src/k.dp.cpp:9 DPCT1003 <- " + cu + "/src/k.cu:4",
                "src/main.dp.cpp:3 DPCT1010 <- " + cu + "/src/main.cu:2"), rows(view, project));
        // One table item per input message, including the placeholder and other projects' rows.
        assertEquals(view.getInput().length, view.getTableViewer().getTable().getItemCount());
        // The message shown is the comment's text with its lines joined by a space, not the log's
        // text.
        assertTrue(Arrays.stream(view.getInput()).anyMatch(
                m -> "The call returns no error code; review the error handling.".equals(m.getMessage())));
        IFile kernel = project.getFile("src/k.dp.cpp");
        assertEquals(List.of(4, 9), markerLines(kernel));
        assertEquals(List.of(3), markerLines(project.getFile("src/main.dp.cpp")));

        // the user deletes the first warning comment: its row and marker go, the other row moves up a line
        TestProjects.writeFile(kernel, KERNEL.replace("    /* DPCT1065:1: Consider a local barrier. */\n", ""));
        assertTrue(TestProjects.waitFor(() -> !rows(view, project).toString().contains("DPCT1065"), 30000),
                () -> rows(view, project).toString());
        assertTrue(rows(view, project).contains("src/k.dp.cpp:8 DPCT1003 <- " + cu + "/src/k.cu:4"),
                () -> rows(view, project).toString());
        assertEquals(List.of(8), markerLines(kernel));

        // a warning with no CUDA message, drawn after a descending sort into a row that showed a match: plain text
        IFile main = project.getFile("src/main.dp.cpp");
        TestProjects.writeFile(main,
                MAIN.replace("    return", "    /* DPCT1027:5: The call was removed. */\n    return"));
        assertTrue(TestProjects.waitFor(() -> rows(view, project).contains("src/main.dp.cpp:5 DPCT1027 <- none"),
                30000), () -> rows(view, project).toString());
        Table table = view.getTableViewer().getTable();
        // Each header click toggles the sort, so at most two clicks reach descending.
        for (int click = 0; click < 2 && table.getSortDirection() != SWT.DOWN; click++) {
            table.getColumn(0).notifyListeners(SWT.Selection, new Event());
        }
        for (TableItem item : table.getItems()) {
            // Scrolling each item into view makes its cell bounds valid, so getCell finds the cell
            // one pixel inside the second column at mid-height.
            table.showItem(item);
            String row = item.getText(0);
            Rectangle bounds = item.getBounds(1);
            ViewerCell cell = view.getTableViewer().getCell(new Point(bounds.x + 1, bounds.y + bounds.height / 2));
            if (((MigrationMsg) item.getData()).getMatchedMsg() == null) {
                // A missing style-range array counts as none.
                assertEquals(0, cell.getStyleRanges() == null ? 0 : cell.getStyleRanges().length, row);
            }
        }

        // The header message holds titles separated by ";", each optionally followed by "=width".
        // The regex drops "=" and its digits, so "Name=120" becomes "Name".
        String[] titles = Messages.view_column_headers.replaceAll("=\\d+", "").split(";");
        assertEquals(6, titles.length);
        assertArrayEquals(titles, Arrays.stream(view.getTableViewer().getTable().getColumns())
                .map(TableColumn::getText).toArray());
    }
}
