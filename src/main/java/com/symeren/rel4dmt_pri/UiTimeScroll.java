/*
 * Turns a horizontal drag into a new scroll position for the document's time scale. OnEnter must
 * come first: it snapshots the document's TS, decodes the snapshot's scroll and records the time
 * under the drag start. Each OnMove recomputes the live scroll from that fixed snapshot.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Point;
import android.graphics.Rect;

/*
=====================================================================================
    Change panel range
*/
class UiTimeScroll
{
    Rect        UniRect;
    ADocx       Doc;
    boolean     Controlling;
    float       TouchBegTime;
    TS          RefTs;
    TS          PrvTs;

    void OnEnter (Rect _UniRect, ADocx _Doc, Point DragBeg, Point DragEnd)
    {
        UniRect = _UniRect;

        Doc = _Doc;
        RefTs = Doc.RefTs();
        PrvTs = new TS(RefTs);

        Controlling = true;

        PrvTs.Scroll = TS.Range_Decode(PrvTs.Scroll, Doc.mMatchingRec.TotalSeconds());

        TouchBegTime = UiProcessor.PixelsToSeconds(PrvTs, Doc.mMatchingRec.TotalSeconds(), DragBeg.x, UniRect, false);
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
            final float DeltaH = DragEnd.x - DragBeg.x;
            TS RefTs = Doc.RefTs();
            // Sampling at DragBeg.x plus twice the drag distance moves the content twice as far as
            // the finger.
            float TouchEndTime = UiProcessor.PixelsToSeconds(PrvTs, Doc.mMatchingRec.TotalSeconds(), DragBeg.x + 2f * DeltaH, UniRect, false);

            RefTs.Scroll = PrvTs.Scroll - (TouchEndTime - TouchBegTime);

            RefTs.Scroll = TS.Range_Encode(RefTs.Scroll, Doc.mMatchingRec.TotalSeconds(), false);

            AViewIdex.This.App_OnChangeScroll(Doc);
        }
    }
}
