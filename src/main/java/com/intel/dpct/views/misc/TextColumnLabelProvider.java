/*
 * Base for plain text columns whose tooltip repeats the cell text, so truncated values can be read
 * in full.
 */
package com.intel.dpct.views.misc;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public abstract class TextColumnLabelProvider extends ColumnLabelProvider {
    public abstract String getText(Object element);

    @Override
    public String getToolTipText(Object element) {
        return getText(element);
    }
}
