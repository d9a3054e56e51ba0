/*
 * Draws a gauge dialog for a Pu1Test document, showing either the live or the maximum reading, and
 * lets the user drag the graph to change its full scale. OnDraw lays out a head strip and a body
 * as fractions of the control, then draws a value box, a bar graph with average and maximum
 * markers plus a numeric maximum, and a scale on both sides. Strings are rebuilt only when the
 * value they show changes. Drag handling snapshots the document on Down, rescales Cfg_Scl on Move,
 * and restores it on Cancel.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagPu1Test extends AFragDiag {

    /**
     * Command id of the graph hit region. It is passed to the base constructor and compared with
     * mDoc.mDragCmd to colour the scale red during a drag.
     */
    static final int Cmd_UpGrp = 30220000;

    private final Rect UpRect = new Rect();
    private final Rect UpHeadRect = new Rect();
    private final Rect UpBodyRect = new Rect();
    private final Rect UpHeadStrRect = new Rect();
    private final Rect UpHeadRlxRect = new Rect();
    private final Rect UpHeadNowRect = new Rect();
    private final Rect UpBodyUniRect = new Rect();
    private final Rect UpBodyGrpRect = new Rect();

    Pu1Recx mRec;
    Pu1Test mDoc;

    /**
     * Snapshot taken on drag Down, used as the base for rescaling and restored on Cancel.
     */
    private final Pu1Test mDocPrv = new Pu1Test(null, 0);
    /**
     * Holds the values the cached strings were built from, so formatting runs only on a change. It
     * is invalidated in OnCreate.
     */
    private final Pu1Test mDocTxt = new Pu1Test(null, 0);
    private String NowStr = "";
    private String Cfg_SclStr1 = "";
    private String Cfg_SclStr2 = "";
    private String Cfg_SclStr3 = "";
    /**
     * Maximum in tenths that GrpMaxStr_Str was built from. It starts at -32767, so the string is
     * built once the rounded tenths differ from that.
     */
    private int GrpMaxStr_V10 = -32767;
    private String GrpMaxStr_Str = "";
    private boolean mDragMoving;
    private boolean mDragHorz;

    AFragDiagPu1Test(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, Cmd_UpGrp);
        mRec = ((Pu1Recx)_Rec);
        mDoc = ((Pu1Test)_Doc);
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        mDocTxt.Invalidate();
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        // Commands raised by this control itself are consumed here.
        if (Ctrl==this) {
            return true;
        }
        return super.OnCommand(Ctrl, CtrlId);
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // Drawing is skipped while AIdex.mSaving is set.
        if (AIdex.mSaving) {
            return;
        }

        MyExecutor mExecutor = mActivity.mExecutor;
        Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
        Rect rc = mCtrlRectOut;
        int w = rc.width();
        int h = rc.height();

        UpRect.set(rc);
        int UpGapH = GetGeneralMargin();

        UpHeadRect.set(UpRect);
        UpHeadRect.top += UpGapH;
        // The head is 15% of the full height below a top margin. The body fills the rest with
        // margins.
        UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);

        UpBodyRect.set(UpRect);
        UpBodyRect.top = UpHeadRect.bottom + UpGapH;
        UpBodyRect.bottom -= UpGapH;

        int rw;
        int rh;
        int w1;

        rw = UpHeadRect.width();
        rh = UpHeadRect.height();
        // The offset centres a square of side rh at 17.5% of the head width. For rw=400 and rh=60
        // this gives a square from 40 to 100. These squares draw nothing here, but BodyUni centres
        // its labels on them.
        w1 = Math.round(rw * 0.175f - rh * 0.5f);

        UpHeadStrRect.set(UpHeadRect);
        UpHeadStrRect.left += w1;
        UpHeadStrRect.right = UpHeadStrRect.left + rh;

        UpHeadRlxRect.set(UpHeadRect);
        UpHeadRlxRect.right -= w1;
        UpHeadRlxRect.left = UpHeadRlxRect.right - rh;

        // The value box is the middle 35% of the head.
        w1 = Math.round(UpHeadRect.width() * 0.325f);
        UpHeadNowRect.set(UpHeadRect);
        UpHeadNowRect.left += w1;
        UpHeadNowRect.right -= w1;

        w = UpBodyRect.width();
        h = UpBodyRect.height();
        // The scale area is the middle 50% of the body. The graph uses the value box's narrower
        // span.
        w1 = Math.round(UpBodyRect.width() * 0.25f);
        UpBodyUniRect.set(UpBodyRect);
        UpBodyUniRect.left += w1;
        UpBodyUniRect.right -= w1;

        UpBodyGrpRect.set(UpBodyRect);
        UpBodyGrpRect.left = UpHeadNowRect.left;
        UpBodyGrpRect.right = UpHeadNowRect.right;

        // The hit region is added only if none exists yet for this control and command.
        if (UiRoot.FindFast(this, Cmd_UpGrp) == null) {
            UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
        }

        Up_RenderHeadStr(c, p, Pux);
        Up_RenderHeadRlx(c, p, Pux);
        Up_RenderHeadNow(c, p, Pux);
        Up_RenderBodyGrp(c, p, Pux);
        // The scale is drawn last, so it lies over the markers that extend into the side strips.
        Up_RenderBodyUni(c, p, Pux);

    }

    private void Up_RenderHeadStr(Canvas c, Paint p, Pux_Dev Pux) {

    }

    private void Up_RenderHeadRlx(Canvas c, Paint p, Pux_Dev Pux) {

    }

    private void Up_RenderHeadNow(Canvas c, Paint p, Pux_Dev Pux) {
        Rect rc = UpHeadNowRect;
        p.setTextSize(rc.height() * 0.5f);

        Utils.DrawRect(c, rc, 0xffffCCAA, true, p);
        Utils.DrawRect(c, rc, Color.BLACK, false, p);

        float f;
        // While running the live value is shown; otherwise the maximum is shown. The string is
        // reformatted only when that value changes.
        if (mDoc.IsRunning()) {
            f = mDoc.NowVal;
        } else {
            f = mDoc.MaxVal;
        }

        if (mDocTxt.NowVal != f) {
            mDocTxt.NowVal = f;
            NowStr = String.format("%.1f", mDocTxt.NowVal);
        }

        p.setColor(Color.DKGRAY);
        Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(),
                Gravity.CENTER, NowStr, p);
    }

    private void Up_RenderBodyUni(Canvas c, Paint p, Pux_Dev Pux) {
        // The labels are the full scale, half of it, and 0. An odd Cfg_Scl gives a half with one
        // decimal, so 7 gives "3.5".
        if (mDocTxt.Cfg_Scl != mDoc.Cfg_Scl) {

            mDocTxt.Cfg_Scl = mDoc.Cfg_Scl;
            Cfg_SclStr1 = String.valueOf(mDocTxt.Cfg_Scl);
            if ((mDocTxt.Cfg_Scl & 1) == 0) {
                Cfg_SclStr2 = String.valueOf(mDocTxt.Cfg_Scl / 2);
            } else {
                Cfg_SclStr2 = String.format("%.1f", mDocTxt.Cfg_Scl * 0.5f);
            }
            Cfg_SclStr3 = String.valueOf(0);
        }

        Rect rc = UpBodyUniRect;
        Rect rc2 = UpBodyGrpRect;
        for (int Side = 0; Side < 2; ++Side) {
            int l; // left
            int r; // right
            int TextX;
            if (Side == 0) {
                int OvrW = rc2.left - rc.left;
                l = rc.left;
                // Tick width is half the gap to the graph, forced odd. For a gap of 40 this gives
                // 21; after r -= 1 the vertical line sits at l+10.
                r = l + (OvrW / 2 | 1);
                TextX = UpHeadStrRect.centerX();
            } else {
                int OvrW = rc.right - rc2.right;
                r = rc.right;
                l = r - (OvrW / 2 | 1);
                TextX = UpHeadRlxRect.centerX();
            }

            p.setTextSize(rc2.width() / 8.0f);
            p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);

            r -= 1;
            int y = 0;

            // Center
            c.drawLine((l + r) / 2, rc.top, (l + r) / 2, rc.bottom - 1, p);

            // Top
            y = rc.top;
            c.drawLine(l, y, r, y, p);
            Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr1, p);

            // Center
            y = rc.centerY();
            c.drawLine(l, y, r, y, p);
            Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr2, p);

            // Bottom
            y = rc.bottom - 1;
            c.drawLine(l, y, r, y, p);
            Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr3, p);

        }
    }

    private void Up_RenderBodyGrp(Canvas c, Paint p, Pux_Dev Pux) {
        Rect rc = UpBodyGrpRect;
        Rect rc2 = UpBodyUniRect;

        Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Color.BLUE)), true, p);

        // The fill reaches value/Cfg_Scl of the height, clamped to the graph. For example, height
        // 200, value 50 and Cfg_Scl 100 put its top 100 px above the bottom.
        float f = mDoc.IsRunning() ? mDoc.NowVal : mDoc.MaxVal;
        int y = Math.round(rc.height() * f / mDoc.Cfg_Scl);
        y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
        Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten(Color.RED), true, p);

        Utils.DrawRect(c, rc, Color.BLUE, false, p);


        // Markers are an odd thickness of at least 3 px, centred on y and spanning the wider scale
        // rectangle.
        int Thk = Math.max(3, Math.round(rc.height() * 0.01f) | 1);
        int ThkHalf = Thk / 2;

        // The average and maximum markers are drawn only when the value is above zero.
        if (mDoc.AvrVal > 0) {
            y = Math.round(rc.height() * mDoc.AvrVal / mDoc.Cfg_Scl);
            y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
            Utils.DrawRect(c, rc2.left, y - ThkHalf, rc2.right, y + ThkHalf + 1,
                    0xffffCCCC, true, p);
        }

        if (mDoc.MaxVal > 0){
            y = Math.round(rc.height() * mDoc.MaxVal / mDoc.Cfg_Scl);
            y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
            Utils.DrawRect(c, rc2.left, y - ThkHalf, rc2.right, y + ThkHalf + 1,
                    Color.RED, true, p);
        }

        // The maximum is shown via integer tenths, so 12.34 becomes 123 and then "12.3".
        int MaxV10 = Math.round(mDoc.MaxVal * 10);
        if (GrpMaxStr_V10 != MaxV10) {
            GrpMaxStr_V10 = MaxV10;
            GrpMaxStr_Str = (GrpMaxStr_V10 / 10) +
                    "." + (GrpMaxStr_V10 % 10);
        }

        // The maximum text size is the graph width divided by 2.4, centred in the graph.
        float TextS = rc.width() / 2.4f;
        p.setTextSize(TextS);
        p.setColor(Color.BLACK);
        Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(),
                Gravity.CENTER, GrpMaxStr_Str, p);

    }

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd,
                           Point DragBeg, Point DragEnd) {
        // Drags on other controls are passed to the base class.
        if (Ctrl != this) {
            return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        }

        mDoc.mDragCmd = Cmd;

        int DeltaX, DeltaY;

        // Down snapshots the document. Up clears mDragCmd to -1, and Cancel also restores the
        // snapshot.
        if (Evt == ACtrl.CmdDragEvent.Down) {
            mDocPrv.From(mDoc);
            mDragMoving = false;
        } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {

            mDoc.mDragCmd = -1;
            if (Evt == ACtrl.CmdDragEvent.Cancel) {
                mDoc.From(mDocPrv);
            }

        } else if (Evt == ACtrl.CmdDragEvent.Move) {
            DeltaX = DragEnd.x - DragBeg.x;
            DeltaY = DragEnd.y - DragBeg.y;

            // Movement must pass a 10 px dead zone, scaled by UI scale, on the dominant axis. Ties
            // go to horizontal, and the chosen axis stays fixed for the drag.
            if (!mDragMoving) {
                float AbsX = Math.abs(DeltaX);
                float AbsY = Math.abs(DeltaY);
                float Allow = 10 * mWindow.mUiScale;
                if (AbsX >= AbsY) {
                    if (AbsX >= Allow) {
                        mDragMoving = true;
                        mDragHorz = true;
                    }
                } else {
                    if (AbsY >= Allow) {
                        mDragMoving = true;
                        mDragHorz = false;
                    }
                }
                if (!mDragMoving) {
                    return false;
                }
            }

            if (!mDragHorz) {
                // Upward drags are treated like rightward ones.
                DeltaX = -DeltaY;
            }

            // The offset is measured in half control widths from the drag start and negated for
            // the graph. ADocx.ScaleValue applies it to the snapshot's Cfg_Scl, and the result is
            // rounded and clamped to 2 to 400.
            float Amount = DeltaX / (mCtrlRect.width() * 0.5f);
            if (Cmd == Cmd_UpGrp) {
                Amount = -Amount;
                mDoc.Cfg_Scl = Utils.ConstrainI(2, 400, Math.round(
                        ADocx.ScaleValue(mDocPrv.Cfg_Scl, Amount)));
            }
        }

        return false;
    }
}
