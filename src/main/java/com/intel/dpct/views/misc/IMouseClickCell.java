/*
 * Callback for cells that react to a left click on link-styled text.
 */
package com.intel.dpct.views.misc;

import com.intel.dpct.MigrationMsg;

interface IMouseClickCell {
    void onMouseLeftClick(MigrationMsg msg, String clickedText);
}
