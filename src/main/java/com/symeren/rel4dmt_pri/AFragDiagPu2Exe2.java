/*
 * Draws a panel with two vertical bars that show the two current values against a shared scale,
 * the threshold lines for each value, a labelled scale axis on each side, and a header square per
 * value that shows which thresholds are enabled. OnDraw lays out every rectangle on each pass,
 * then the render helpers read that layout together with mDoc. Display strings are cached against
 * the snapshot in mDocTxt and rebuilt only when a value or the unit string changes. A drag on the
 * bar area changes the scale, always measured from the snapshot taken when the drag began.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagPu2Exe2 extends AFragDiag {

    Pu2Recx mRec;
    Pu2Exe2 mDoc;

    /**
     * Command id for the bar area; it is both the hit-test id registered in OnDraw and the value
     * stored in mDoc.mDragCmd while that area is being dragged.
     */
    static final int Cmd_UpGrp = 40240000;

    private String UnitStr = "";
    /**
     * True only on a draw pass where the unit string differs from the previous pass; it forces
     * every cached label to be rebuilt.
     */
    private boolean UnitStrChanged;
    private final Rect UpRect = new Rect();
    private final Rect UpHeadRect = new Rect();
    private final Rect UpBodyRect = new Rect();
    private final Rect UpHeadStrRect = new Rect();
    private final Rect UpHeadRlxRect = new Rect();
    private final Rect UpHeadNowRect = new Rect();
    private final Rect UpBodyUniRect = new Rect();
    private final Rect UpBodyGrpRect = new Rect();
    /**
     * Bar width, top, bottom and left x for each slot; OnDraw computes them and all render helpers
     * read them.
     */
    private int UpBodyGrpSpecW;
    private int UpBodyGrpSpecT;
    private int UpBodyGrpSpecB;
    private final int[] UpBodyGrpSpecX = new int[3];

    /**
     * Becomes true once a drag passes the movement threshold; from then on mDragHorz fixes the
     * axis used for the rest of the drag.
     */
    private boolean mDragMoving;
    private boolean mDragHorz;
    // Snapshot taken on drag start, restored on cancel
    private final Pu2Exe2 mDocPrv = new Pu2Exe2(null, 0);
    // Last values turned into display strings
    private final Pu2Exe2 mDocTxt = new Pu2Exe2(null, 0);

    AFragDiagPu2Exe2(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, Cmd_UpGrp);
        mRec = (Pu2Recx ) _Rec;
        mDoc = (Pu2Exe2) _Doc;
    }

    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        // Resets the cached-text snapshot so that later draws compare against it afresh.
        mDocTxt.Invalidate();
    }

    boolean OnCommand(Object Ctrl, int CtrlId) {
        return super.OnCommand(Ctrl, CtrlId);
    }

    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // No drawing at all while a save is in progress.
        if (AIdex.mSaving)
            return;

        String _UnitStr = mRec.UnitStr();
        if (!_UnitStr.equals(UnitStr)) {
            UnitStr = _UnitStr;
            UnitStrChanged = true;
        }
        else {
            UnitStrChanged = false;
        }

        MyExecutor mExecutor = mActivity.mExecutor;

        Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);

        // Draw

        Rect rc = mCtrlRectOut;

        // Tinted background while logging is on and mMilOk holds a nonzero time.
        if (mDoc.Logging && mDoc.mMilOk != 0L) {
            Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))), true, p);
        }

        // Up

        UpRect.set(rc);

        int UpGapH = GetGeneralMargin();
        // Header band takes 15% of the height, with one margin above it; the body fills the rest,
        // with one margin between the two and one at the bottom.
        UpHeadRect.set(UpRect); UpHeadRect.top += UpGapH; UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);
        UpBodyRect.set(UpRect); UpBodyRect.top = UpHeadRect.bottom + UpGapH; UpBodyRect.bottom = UpBodyRect.bottom - UpGapH;

        int rw = UpHeadRect.width(), rh = UpHeadRect.height();
        // Side inset is the larger of 1/8 of the width and 1.125 header heights, e.g. width 800
        // and header 60 give max(100, 67.5) = 100.
        int UpGuideIn = Math.round(Math.max(rw * 0.125f, rh * 1.125f)), UpGuideL = UpRect.left + UpGuideIn, UpGuideR = UpRect.right - UpGuideIn;
        // Header squares are rh wide and centred inside the side inset: with inset 100 and rh 60,
        // the left square starts 20 px in.
        UpHeadStrRect.set(UpHeadRect); UpHeadStrRect.left += (UpGuideIn - rh) / 2; UpHeadStrRect.right = UpHeadStrRect.left + rh;
        UpHeadRlxRect.set(UpHeadRect); UpHeadRlxRect.right -= (UpGuideIn - rh) / 2; UpHeadRlxRect.left = UpHeadRlxRect.right - rh;
        UpHeadNowRect.set(UpHeadRect); UpHeadNowRect.left = UpGuideL; UpHeadNowRect.right = UpGuideR;
        UpBodyUniRect.set(UpBodyRect); UpBodyUniRect.left = UpGuideL; UpBodyUniRect.right = UpGuideR;
        // The bar area is the guide span narrowed by 5% of its width on each side.
        UpBodyGrpRect.set(UpBodyUniRect); {
            int GrpRectInW = Math.round(UpBodyGrpRect.width() * 0.05f);
            UpBodyGrpRect.left += GrpRectInW; UpBodyGrpRect.right -= GrpRectInW;
        }

        // The hit area is registered only when none exists yet, so repeated draws do not add
        // duplicates.
        if (null == UiRoot.FindFast(this, Cmd_UpGrp))
            UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);

        rw = UpBodyGrpRect.width(); rh = UpBodyGrpRect.height();
        int GrpSpecInH = Math.round(rh * 0.025f);
        UpBodyGrpSpecT = UpBodyGrpRect.top + GrpSpecInH; UpBodyGrpSpecB = UpBodyGrpRect.bottom - GrpSpecInH;
        // Each bar takes 85% of a third of the width, e.g. rw 540 gives 153.
        UpBodyGrpSpecW = Math.round(rw / 3f * 0.85f);
        for (int Step = 0; Step < 3; ++Step) {
            int S;
            // Steps 0, 1 and 2 map to slots 0, 2 and 1, so bars 0 and 1, the only ones drawn, take
            // the outer positions and slot 2 takes the middle.
            if (Step == 0) S = 0; else if (Step == 1) S = 2; else S = 1;
            UpBodyGrpSpecX[S] = UpBodyGrpRect.left + Utils.StepWithSize(rw, UpBodyGrpSpecW, Step, 3, true);
        }

        // Bars are drawn before the labels and the axes, so text and ticks sit on top.
        Up_RenderHeadStr(c, p, Pux);
        Up_RenderHeadRlx(c, p, Pux);
        Up_RenderBodyGrp(c, p, Pux);
        Up_RenderHeadNow(c, p, Pux, UiRoot, UiDown);
        Up_RenderBodyUni(c, p, Pux);
    }

    private void Up_RenderHeadStr(Canvas c, Paint p, Pux_Dev Pux) {
        Rect rc = UpHeadStrRect;

        int FillColor;
        // Colour code: gray when neither threshold is on, red for above only, blue for below only,
        // magenta for both.
        if (!mDoc.Cfg_V1AboveEnb && !mDoc.Cfg_V1BelowEnb) FillColor = Color.LTGRAY; else {
            if (mDoc.Cfg_V1AboveEnb) { if (mDoc.Cfg_V1BelowEnb) FillColor = Color.MAGENTA; else FillColor = Color.RED; }
            else FillColor = Color.BLUE;

            // Outside step 1 the colour stays lightened; in step 1 it switches between normal and
            // light every 250 ms by wall-clock time.
            if (mDoc.mExStep != 1) {
                FillColor = Utils.Lighten(FillColor);
            }
            else {
                // Blink while in step 1
                if (System.currentTimeMillis() % 500 < 250)
                    FillColor = Utils.Lighten(FillColor);
            }
        }

        Utils.DrawRect(c, rc, FillColor, true, p);

        p.setTextSize(rc.height() * 0.4f); p.setColor(Color.WHITE);
        Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "Lt", p);
    }

    private void Up_RenderHeadRlx(Canvas c, Paint p, Pux_Dev Pux) {
        Rect rc = UpHeadRlxRect;

        int FillColor;
        // Same colour rules as the left square, but driven by the second value's thresholds.
        if (!mDoc.Cfg_V2AboveEnb && !mDoc.Cfg_V2BelowEnb) FillColor = Color.LTGRAY; else {
            if (mDoc.Cfg_V2AboveEnb) { if (mDoc.Cfg_V2BelowEnb) FillColor = Color.MAGENTA; else FillColor = Color.RED; }
            else FillColor = Color.BLUE;

            if (mDoc.mExStep != 1) {
                FillColor = Utils.Lighten(FillColor);
            }
            else {
                // Blink while in step 1
                if (System.currentTimeMillis() % 500 < 250)
                    FillColor = Utils.Lighten(FillColor);
            }
        }

        Utils.DrawRect(c, rc, FillColor, true, p);

        p.setTextSize(rc.height() * 0.4f); p.setColor(Color.WHITE);
        Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "Rt", p);
    }

    private void Up_RenderHeadNow(Canvas c, Paint p, Pux_Dev Pux, UiSet UiRoot, UiSet UiDown) {
        Rect rc = UpHeadNowRect;

        int rh = rc.height(); int t = rc.top, b = rc.bottom;

        // Text size is capped both by half the bar width and by half the header height.
        float TextSize = Math.min(UpBodyGrpSpecW / 2f, rh * 0.5f);
        p.setTextSize(TextSize);
        rc.exactCenterY();

        for (int S = 0; S < 2; ++S) {
            int l = UpBodyGrpSpecX[S], r = l + UpBodyGrpSpecW;
            // The string is reformatted only when the value differs from the cached one or the
            // unit changed; the assignment inside the format call updates the cache at the same
            // time.
            if (UnitStrChanged || (mDocTxt.Now_Val[S] != mDoc.Now_Val[S]))
                Now_ValStr[S] = String.format("%.1f", (mDocTxt.Now_Val[S] = mDoc.Now_Val[S])) + UnitStr;
            ACtrlUtil.Label(c, p, l, t, r, b, Now_ValStr[S]);
        }
    }
    private final String[] Now_ValStr = new String[3];

    private void Up_RenderBodyUni(Canvas c, Paint p, Pux_Dev Pux) {
        // Rebuilds the three axis labels: top, middle and zero.
        if (UnitStrChanged || (mDocTxt.Cfg_Scl != mDoc.Cfg_Scl)) {
            Cfg_SclStr1 = String.valueOf(mDocTxt.Cfg_Scl = mDoc.Cfg_Scl) + UnitStr;
            // The midpoint shows as an integer when the scale is even and with one decimal when it
            // is odd, e.g. 8 gives "4" and 7 gives "3.5".
            if ((mDocTxt.Cfg_Scl & 1) == 0)
                Cfg_SclStr2 = String.valueOf(mDocTxt.Cfg_Scl / 2) + UnitStr;
            else
                Cfg_SclStr2 = String.format("%.1f", mDocTxt.Cfg_Scl * 0.5f) + UnitStr;
            Cfg_SclStr3 = String.valueOf(0) + UnitStr;
        }

        Rect rc = UpBodyUniRect, rc2 = UpBodyGrpRect;

        int y1 = UpBodyGrpSpecT, y2 = UpBodyGrpSpecB - 1;

        // Inset width minus body left equals the side inset, so the text is a quarter of that.
        float UniTextSize = (UpBodyUniRect.left - UpBodyRect.left) / 4f;
        p.setTextSize(UniTextSize);

        for (int Side = 0; Side < 2; ++Side) {
            int l, r, TextX;
            if (Side == 0) {
                int OvrW = rc2.left - rc.left;
                // The tick span runs from the guide edge to the bar-area edge, and its width is
                // forced odd so that a single centre column exists for the vertical axis line.
                l = rc.left; r = l + (OvrW | 1);
                TextX = UpHeadStrRect.centerX();
            }
            else {
                int OvrW = rc.right - rc2.right;
                r = rc.right; l = r - (OvrW | 1);
                TextX = UpHeadRlxRect.centerX();
            }

            // Axes turn red while this panel's bar area is being dragged.
            p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);

            // Makes r the last pixel inside the span instead of the one past it.
            r--;

            c.drawLine((l + r) / 2, y1, (l + r) / 2, y2, p);

            int y;
            c.drawLine(l, y = y1, r, y, p); Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr1, p);
            c.drawLine(l, y = (y1 + y2) / 2, r, y, p); Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr2, p);
            c.drawLine(l, y = y2, r, y, p); Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr3, p);
        }
    }
    private String Cfg_SclStr1 = "", Cfg_SclStr2 = "", Cfg_SclStr3 = "";

    private void Up_RenderBodyGrp(Canvas c, Paint p, Pux_Dev Pux) {
        int t = UpBodyGrpSpecT, b = UpBodyGrpSpecB, h = b - t;
        // Threshold lines stick out past each bar edge by 2.5% of the bar width, and by at least 1
        // px.
        int ovr = Math.max(1, Math.round(UpBodyGrpSpecW * 0.025f));

        final int FillColorEmpty = Utils.Lighten(Utils.Lighten(Color.BLUE));
        final int FillColorValue = Utils.Lighten(Color.RED);

        for (int S = 0; S < 2; ++S) {
            int l = UpBodyGrpSpecX[S], r = l + UpBodyGrpSpecW;

            Utils.DrawRect(c, l,        t, r, b, FillColorEmpty, true, p);

            // Now_Val
            int y = Math.round(h * mDoc.Now_Val[S] / mDoc.Cfg_Scl);
            // Fill height is h*value/scale, clamped to 0..h and then measured up from the bottom:
            // h 200, scale 100 and value 37.5 give 75, so the fill starts at b-75.
            y = b - Utils.ConstrainI(0, h, y);
            Utils.DrawRect(c, l,    y, r, b, FillColorValue, true, p);
            // Frame
            Utils.DrawRect(c, l,        t, r, b, Color.BLUE, false, p);

            // Thk
            int Thk = Math.max(3, Math.round(h * 0.01f) | 1);
            // Thk is odd and at least 3, e.g. h 200 gives round(2)|1 = 3. The line spans y-ThkHalf
            // to y+ThkHalf+1, so it is exactly Thk px tall and centred on y.
            int ThkHalf = Thk / 2;
            // Each threshold line is shown when it is enabled, or while its own value is being
            // dragged, so it stays visible during editing.
            if (S == 0 && (mDoc.Cfg_V1AboveEnb || mDoc.mDragCmd == AFragInfoPu2Exe2.Cmd_LoV1AboveVal)) {
                y = Math.round(mDoc.Cfg_V1AboveVal * h / mDoc.Cfg_Scl);
                y = b - Utils.ConstrainI(0, h, y);
                Utils.DrawRect(c, l - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, Color.RED, true, p);
            }
            if (S == 0 && (mDoc.Cfg_V1BelowEnb || mDoc.mDragCmd == AFragInfoPu2Exe2.Cmd_LoV1BelowVal)) {
                y = Math.round(mDoc.Cfg_V1BelowVal * h / mDoc.Cfg_Scl);
                y = b - Utils.ConstrainI(0, h, y);
                Utils.DrawRect(c, l - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, Color.BLUE, true, p);
            }
            if (S == 1 && (mDoc.Cfg_V2AboveEnb || mDoc.mDragCmd == AFragInfoPu2Exe2.Cmd_LoV2AboveVal)) {
                y = Math.round(mDoc.Cfg_V2AboveVal * h / mDoc.Cfg_Scl);
                y = b - Utils.ConstrainI(0, h, y);
                Utils.DrawRect(c, l - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, Color.RED, true, p);
            }
            if (S == 1 && (mDoc.Cfg_V2BelowEnb || mDoc.mDragCmd == AFragInfoPu2Exe2.Cmd_LoV2BelowVal)) {
                y = Math.round(mDoc.Cfg_V2BelowVal * h / mDoc.Cfg_Scl);
                y = b - Utils.ConstrainI(0, h, y);
                Utils.DrawRect(c, l - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, Color.BLUE, true, p);
            }
        }
    }

    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        if (Ctrl == this) {
            // The command is recorded on every event so that the render helpers can highlight the
            // target; Up and Cancel clear it again below.
            mDoc.mDragCmd = Cmd;
            if (Evt == ACtrl.CmdDragEvent.Down) {
                // Snapshot at drag start: Move computes from it, and Cancel restores it.
                mDocPrv.From(mDoc);
                mDragMoving = false;
            }
            else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
                // -1 marks that no drag is active.
                mDoc.mDragCmd = -1;
                if (Evt == ACtrl.CmdDragEvent.Cancel)
                    mDoc.From(mDocPrv);
            }
            else if (Evt == ACtrl.CmdDragEvent.Move) {
                int DeltaX = DragEnd.x - DragBeg.x, DeltaY = DragEnd.y - DragBeg.y;

                // Until the larger axis delta reaches 10 scaled pixels the event is ignored; that
                // axis then becomes the drag axis for the rest of the gesture.
                if (!mDragMoving) {
                    float AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY);
                    final float Allow = 10 * mWindow.mUiScale;
                    if (AbsX >= AbsY) { if (AbsX >= Allow) { mDragMoving = true; mDragHorz = true; } }
                    else { if (AbsY >= Allow) { mDragMoving = true; mDragHorz = false; } }
                    if (!mDragMoving) return false;
                }

                // Rightward or upward movement is positive; the amount is the movement relative to
                // half the control width, e.g. 100 px on a 400 px control gives 0.5.
                int Factor = mDragHorz ? DeltaX : -DeltaY;
                float Amount = Factor / (mCtrlRect.width() * 0.5f);

                if (Cmd == Cmd_UpGrp) {
                    Amount = -Amount;
                    // Negated so that upward or rightward drags pass a negative amount; the result
                    // comes from the starting scale, not from the previous move, and is clamped to
                    // 2..800.
                    mDoc.Cfg_Scl = Utils.ConstrainI(2, 800, Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, Amount)));
                }
            }
            // Drag events on this control always return false after they are handled.
            return false;
        }
        return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
    }
}
