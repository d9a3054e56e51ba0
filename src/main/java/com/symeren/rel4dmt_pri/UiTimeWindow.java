/*
 * Turns a horizontal drag on the range scrollbar into a new window size. OnEnter snapshots the
 * document's TS, and each OnMove scales that snapshot rather than the live value, so moves do not
 * compound.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Point;
import android.graphics.Rect;

class UiTimeWindow
{
    Rect        HscRect;
    ADocx       Doc;
    boolean     Controlling;
    TS          RefTs;
    TS          PrvTs;

    void OnEnter (Rect _HscRect, ADocx _Doc, Point DragBeg, Point DragEnd) // call when controlled range scrollbar touched
    {
        HscRect = _HscRect;

        Doc = _Doc;
        RefTs = Doc.RefTs();
        PrvTs = new TS(RefTs);
        Controlling = true;
    }

    void OnLeave (Point DragBeg, Point DragEnd)
    {
        if(Controlling) {
            Controlling = false;
        }
    }

    void OnMove (Point DragBeg, Point DragEnd)
    {
        if(Controlling) {
            // The drag is taken as a fraction of the bar width, so 50 px on a 200 px bar gives
            // 0.25, which is negated before scaling.
            final float DeltaH = 1f * (DragEnd.x - DragBeg.x) / HscRect.width();
            RefTs.Window = TS.Window_Constrain(ADocx.ScaleValue(PrvTs.Window, -DeltaH));
            AViewIdex.This.App_OnChangeWindow(Doc);
        }
    }
}
