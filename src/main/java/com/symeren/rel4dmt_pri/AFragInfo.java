/*
 * Control holding an IDD; its margin is 2% of its height, so a height of 40 gives 1.
 */
package com.symeren.rel4dmt_pri;

class AFragInfo extends ACtrl {

    AFragInfo(MainActivity Activity, int CtrlId) {
        super(Activity, CtrlId);
    }
    int        IDD = -1;

    int GetGeneralMargin() {
        return (Math.round(mCtrlRect.height() * 0.02f));
    }
}
