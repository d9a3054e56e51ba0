/*
 * Text control that is fixed to a dark grey background at construction.
 */
package com.symeren.rel4dmt_pri_2pm;

class ALabel extends AText {

	ALabel(MainActivity Activity, int CtrlId, String Text, int l, int t, int r, int b) {
		super(Activity, CtrlId, Text, l, t, r, b);
		mCtrlBgColor = 0xFF444444;
	}
}
