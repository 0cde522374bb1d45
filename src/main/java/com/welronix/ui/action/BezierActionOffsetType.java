/*
 * Lists three offset kinds for Bezier actions: ABSOLUTE, FIRST_POINT_UNKNOWN and RELATIVE.
 */
package com.welronix.ui.action;

public enum BezierActionOffsetType {
	ABSOLUTE,
	FIRST_POINT_UNKNOWN,
	RELATIVE
}
