/*
 * Info-area control holding a device id, with a margin of 2% of its height; e.g. a height of 100
 * gives 2.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragInfo extends ACtrl {
    int IDD = -1;

    AFragInfo(MainActivity Activity, int CtrlId) {
        super(Activity, CtrlId);
    }

    int GetGeneralMargin(){
        return Math.round(mCtrlRect.height() * 0.02f);
    }
}
