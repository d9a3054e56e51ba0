/*
 * Holds a device IDD and derives a general margin as 2% of control height.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragInfo extends ACtrl {
	AFragInfo(MainActivity Activity, int CtrlId) {
		super(Activity, CtrlId);
	}

	int IDD = -1;

	int GetGeneralMargin() {
		return Math.round(mCtrlRect.height() * 0.02f);
	}
}
