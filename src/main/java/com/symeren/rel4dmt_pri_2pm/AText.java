/*
 * Draws a text control. Each draw registers the control with UiRoot and renders it as a pressable
 * button when it is an AButton, or as a label otherwise. While drawing it lowers the shared
 * ACtrlUtil maximum text size to the control's own size, then restores it.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class AText extends ACtrl
{
    AText(MainActivity Activity, int CtrlId, String Text, int l, int t, int r, int b) {
        super(Activity, CtrlId);
        mCtrlText = Text;
        mCtrlRect.set(l, t, r, b);
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        Ctrl_AddToCommands(UiRoot);

        final Rect rc = mCtrlRectOut;

        float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
        ACtrlUtil.mButtonMaxTextSize = Math.min(OldMaxTextS, Math.min(ACtrlUtil.UiButtonMaxTextSize, mCtrlTextSize));

        if (this instanceof AButton) {
            ACtrlUtil.Button(c, p,
                    rc.left, rc.top, rc.right, rc.bottom,
                    mCtrlText, Ctrl_IsUi(UiDown, this, mCtrlId, true) ? 1f : 0f);
        } else {
            // An ALabel gets the flat button background colour; other plain text passes colour 0.
            ACtrlUtil.Label(c, p,
                    rc.left, rc.top, rc.right, rc.bottom,
                    mCtrlText,
                    this instanceof ALabel ? ACtrlUtil.ButtonFlatColor : 0, mCtrlFgColor
                    );
        }

        // The cap is restored so it does not carry over to controls drawn after this one.
        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
    }
}
