/*
 * Turns a vertical drag into a scale amount passed to a listener. OnEnter stores the bar rectangle
 * and the listener and must come before OnMove.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Point;
import android.graphics.Rect;

class UiValueScale
{
    interface Listener
    {
        void OnScale (float Amount);
    }

    Rect        VscRect;
    ADocx       Doc;
    boolean     Controlling;
    TS          RefTs;
    TS          PrvTs;
    Listener    TheListener;

    void OnEnter (Rect _VscRect, ADocx _Doc, Point DragBeg, Point DragEnd, Listener _Listener) // call when controlled range scrollbar touched
    {
        VscRect = _VscRect;

        Doc = _Doc;
        RefTs = Doc.RefTs();
        PrvTs = new TS(RefTs);
        Controlling = true;
        
        TheListener = _Listener;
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
            // Measured from the drag start against half the bar height, so a 100 px drag on a 400
            // px bar reports 0.5.
            final float DeltaV = 1f * (DragEnd.y - DragBeg.y) / (VscRect.height() * 0.5f);
            TheListener.OnScale(DeltaV);
        }
    }
}
