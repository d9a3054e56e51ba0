/*
 * Builds a titled test screen from a header, a diagram and an info panel over one record and
 * document. After normal drawing, it blinks the frame red for 1.5 s after the start notification
 * while a running test is in mode 1.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

class AFragEmgTest extends AFrag
{
    AFragEmgTest(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc, String Title)
    {
        super(Activity, CtrlId, new AFragHeadEmg(Activity, Title), new AFragDiagEmgTest(Activity, _Rec, _Doc), new AFragInfoEmgTest(Activity, _Rec, _Doc));
        mRec=_Rec; mDoc=_Doc;
    }

    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        super.OnDraw(c, p, UiRoot, UiDown);

        if (mDoc.IsRunning())
        {
            // The cast relies on mDiag being the AFragDiagEmgTest passed to the base constructor.
            int EmgTestMode = ((AFragDiagEmgTest) mDiag).GetEmgMode();
            if (EmgTestMode==1)
            {
                Rect rc = mCtrlRectOut;
                long NotifyElapsed = System.currentTimeMillis() - ADocx.EmgTestStartNotifyMs;
                if (NotifyElapsed < 1500L)
                {
                    // blink the frame red during the start notification
                    if ((int) NotifyElapsed % 500 < 250) Utils.DrawRect(c, rc, Color.RED, true, p);
                }
            }
        }
    }
}
