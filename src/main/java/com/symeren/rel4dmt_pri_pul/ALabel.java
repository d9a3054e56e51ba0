/*
 * Text control that is identical to its base except that it starts with a dark gray background.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Color;

class ALabel extends AText {
    ALabel(MainActivity pActivity, int Command, String InitText, int pLeft, int pTop, int pRight, int pBottom) {
        super(pActivity, Command, InitText, pLeft, pTop, pRight, pBottom);
        mCtrlBgColor = Color.DKGRAY;
    }
}
