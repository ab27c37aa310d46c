/*
 * Sortable message fields; the comparator treats CU_SRC and ACTIONS as ties.
 */
package com.intel.dpct;

public enum MsgFieldType {
	SRC_LOC, CU_SRC, TYPE, ID, MESSAGE,
	ACTIONS
}
