/*
 * Draws a control's text inside its output rectangle, as a pressable button for AButton and as a
 * plain label otherwise.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class AText extends ACtrl {
    AText(MainActivity Activity, int CtrlId, String Text, int l, int t, int r, int b) {
        super(Activity, CtrlId);
        mCtrlText = Text;
        mCtrlRect.set(l, t, r, b);
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        Ctrl_AddToCommands(UiRoot);
        Rect rc = mCtrlRectOut;
        float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
        // Temporarily lowers the shared maximum text size to this control's size or the UI cap,
        // never raising it; the old value is put back after drawing so later controls are
        // unaffected.
        ACtrlUtil.mButtonMaxTextSize = Math.min(OldMaxTextS, Math.min(ACtrlUtil.UiButtonMaxTextSize, mCtrlTextSize));
        if (this instanceof AButton) {
            ACtrlUtil.Button(c, p, rc.left, rc.top, rc.right, rc.bottom, mCtrlText, (Ctrl_IsUi(UiDown, this, mCtrlId, true) ? 1.0f : 0.0f));
        } else {
            // An ALabel gets the flat button color as its background; other text controls pass 0.
            ACtrlUtil.Label(c, p, rc.left, rc.top, rc.right, rc.bottom, mCtrlText, (this instanceof ALabel ? ACtrlUtil.ButtonFlatColor : 0), mCtrlFgColor);
        }
        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
    }
}
