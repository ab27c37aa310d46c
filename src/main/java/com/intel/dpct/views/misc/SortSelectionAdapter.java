/*
 * Sorts the message table when a column header is clicked: it reorders the viewer's input array in
 * place and records the sort column and direction on the table.
 */
package com.intel.dpct.views.misc;

import com.intel.dpct.MigrationMsg;
import com.intel.dpct.MsgFieldType;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SortSelectionAdapter extends SelectionAdapter {

    private TableViewer viewer;
    private Table table;

    public SortSelectionAdapter(TableViewer viewer) {
        this.viewer = viewer;
        this.table = this.viewer.getTable();
    }

    @Override
    public void widgetSelected(SelectionEvent event) {

        MigrationMsg[] msgs = (MigrationMsg[]) viewer.getInput();
        if (msgs == null) {
            return;
        }

        TableColumn selectedColumn = (TableColumn) event.widget;
        TableColumn sortColumn = table.getSortColumn();
        int sortDirection = table.getSortDirection();
        int newSortDirection = SWT.UP;

        // A first click on a column sorts ascending; clicking the same sorted column again flips
        // direction, e.g. UP, then DOWN, then UP, while another column starts again at UP.
        if (sortColumn != null && sortColumn.equals(selectedColumn) && sortDirection != SWT.NONE) {
            newSortDirection = (sortDirection == SWT.UP) ? SWT.DOWN : SWT.UP;
        }

        int index = table.indexOf(selectedColumn);
        // The column index is used as an index into MsgFieldType, so table columns must follow the
        // enum's order.
        Comparator<MigrationMsg> comparator = MigrationMsg.getComparator(MsgFieldType.values()[index], newSortDirection == SWT.UP);
        Arrays.sort(msgs, comparator);

        table.setSortColumn(selectedColumn);
        table.setSortDirection(newSortDirection);
        // A refresh is needed because the array was sorted in place and no new input was set.
        viewer.refresh();
    }
}
