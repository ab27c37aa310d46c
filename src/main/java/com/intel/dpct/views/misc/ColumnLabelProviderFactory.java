/*
 * Maps each column's field type to the label provider that renders it: source location, matched
 * source and actions get styled, clickable providers, while type, ID and message get plain text
 * providers. The three text providers share one rule: a normal row shows its own field and a
 * placeholder row borrows the field from its matched message. A placeholder without a match, or an
 * element that is not a MigrationMsg, shows an empty string.
 */
package com.intel.dpct.views.misc;

import com.intel.dpct.MigrationMsg;
import com.intel.dpct.MsgFieldType;

import org.eclipse.jface.viewers.CellLabelProvider;

public class ColumnLabelProviderFactory {

    public static CellLabelProvider CreateColumnLabelProvider(MsgFieldType msgField) {
        switch (msgField) {
        case SRC_LOC:
            return new SySrcLabelProvider();
        case CU_SRC:
            return new CuSrcLabelProvider();
        case TYPE:
            return new TextColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    String type = "";
                    if (element instanceof MigrationMsg) {
                        MigrationMsg msg = (MigrationMsg) element;
                        // Placeholder rows hold no data of their own, so the value comes from the
                        // matched message when there is one.
                        if (!msg.isPlaceHolder()) {
                            type = msg.getType();
                        } else if (msg.getMatchedMsg() != null) {
                            type = msg.getMatchedMsg().getType();
                        }
                    }
                    return type;
                }
            };

        case ID:
            return new TextColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    String msgID = "";
                    if (element instanceof MigrationMsg) {
                        MigrationMsg msg = (MigrationMsg) element;
                        if (!msg.isPlaceHolder()) {
                            msgID = msg.getID();
                        } else if (msg.getMatchedMsg() != null) {
                            msgID = msg.getMatchedMsg().getID();
                        }
                    }
                    return msgID;
                }
            };
        case MESSAGE:
            return new TextColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    String message = "";
                    if (element instanceof MigrationMsg) {
                        MigrationMsg msg = (MigrationMsg) element;
                        if (!msg.isPlaceHolder()) {
                            message = msg.getMessage();
                        } else if (msg.getMatchedMsg() != null) {
                            message = msg.getMatchedMsg().getMessage();
                        }
                    }
                    return message;
                }
            };
        case ACTIONS:
            return new ActionsLabelProvider();
        }

        // Reached for any field type not handled in the switch, leaving the caller with null.
        return null;
    }

}
