/*
 * A text control that differs from AText only by its dark gray background, set after construction.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Color;

class ALabel extends AText {
    ALabel(MainActivity Activity, int CtrlId, String Text
        , int l, int t, int r, int b
    )
    {
        super(Activity, CtrlId, Text, l, t, r, b);
        mCtrlBgColor = Color.DKGRAY;
    }
}
