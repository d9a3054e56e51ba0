/*
 * Draws a panel with two vertical bar gauges for mDoc.Now_Val[0] and Now_Val[1] against the full
 * scale Cfg_Scl, with threshold markers, two status boxes in the header and scale ticks on both
 * sides. A drag on the bar area changes Cfg_Scl. OnDraw rebuilds every layout rect and the bar
 * column fields on each frame, then calls the render helpers, which read those fields, so the
 * layout step must run first. Label strings are cached and only rebuilt when the unit text or the
 * source value differs from the copy kept in mDocTxt. The drag handler snapshots mDoc on Down,
 * restores it on Cancel and derives each new scale from that snapshot.
 */
package com.symeren.rel4dmt_pri_pul;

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

    private String UnitStr = "";
    /**
     * True only for the frame in which mRec.UnitStr() differed from the last seen text; it forces
     * every cached label below to be rebuilt with the new unit.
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
     * Top and bottom of the bar span and the width of one bar, shared by the bar, value and scale
     * renderers.
     */
    private int UpBodyGrpSpecT, UpBodyGrpSpecB, UpBodyGrpSpecW;
    /**
     * Left edge per column slot. Only slots 0 and 1 are drawn; slot 2 is laid out but no loop
     * reaches it.
     */
    private final int[] UpBodyGrpSpecX = new int[3];

    /**
     * Copy of mDoc taken when a drag starts; Cancel restores from it, and Move scales from its
     * Cfg_Scl.
     */
    private final Pu2Exe2 mDocPrv = new Pu2Exe2(null, 0);
    /**
     * Holds the last values turned into text, so labels are re-formatted only when mDoc differs
     * from it.
     */
    private final Pu2Exe2 mDocTxt = new Pu2Exe2(null, 0);
    private final String[] Now_ValStr = new String[3];
    private String Cfg_SclStr1 = "", Cfg_SclStr2 = "", Cfg_SclStr3 = "";

    private boolean mDragHorz;
    private boolean mDragMoving;

    AFragDiagPu2Exe2(MainActivity Activity, ARecx rec, ADocx doc) {
        super(Activity, Cmd_UpGrp);
        mRec = (Pu2Recx) rec;
        mDoc = (Pu2Exe2) doc;
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        // Resets the comparison copy the render helpers check against mDoc before they rebuild
        // their cached label strings.
        mDocTxt.Invalidate();
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        return super.OnCommand(Ctrl, CtrlId);
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // Nothing is drawn while AIdex.mSaving is set.
        if (AIdex.mSaving) return;

        {
            String _UnitStr = mRec.UnitStr();
            if (!_UnitStr.equals(UnitStr)) {
                UnitStr = _UnitStr;
                UnitStrChanged = true;
            } else {
                UnitStrChanged = false;
            }
        }

        final MyExecutor mExecutor = mActivity.mExecutor;
        final Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);

        final Rect rc = mCtrlRectOut;

        // Tints the whole control light red while logging is on and mMilOk is nonzero.
        if (mDoc.Logging && mDoc.mMilOk != 0) {
            Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))), true, p);
        }

        UpRect.set(rc);

        final int UpGapH = GetGeneralMargin();

        UpHeadRect.set(UpRect);
        UpHeadRect.top += UpGapH;
        // The header takes 15% of the control height. With a height of 400 and a gap of 10, the
        // header covers rows top+10 to top+70 and the body covers top+80 to bottom-10.
        UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);

        UpBodyRect.set(UpRect);
        UpBodyRect.top = UpHeadRect.bottom + UpGapH;
        UpBodyRect.bottom -= UpGapH;

        {
            final int rw = UpHeadRect.width(), rh = UpHeadRect.height();
            // Side inset is the larger of 1/8 of the width and 1.125 header heights, so a square
            // box of side rh fits centred in each margin. With rw=800 and rh=60 the inset is
            // max(100, 67.5)=100, and the left box starts (100-60)/2=20 in.
            final int UpGuideIn = Math.round(Math.max(rw * 0.125f, rh * 1.125f));

            final int UpGuideL = UpRect.left + UpGuideIn;
            final int UpGuideR = UpRect.right - UpGuideIn;

            {
                UpHeadStrRect.set(UpHeadRect);
                UpHeadStrRect.left += (UpGuideIn - rh) / 2;
                UpHeadStrRect.right = UpHeadStrRect.left + rh;
            }
            {
                UpHeadRlxRect.set(UpHeadRect);
                UpHeadRlxRect.right -= (UpGuideIn - rh) / 2;
                UpHeadRlxRect.left = UpHeadRlxRect.right - rh;
            }
            {
                UpHeadNowRect.set(UpHeadRect);
                UpHeadNowRect.left = UpGuideL;
                UpHeadNowRect.right = UpGuideR;
            }
            {
                UpBodyUniRect.set(UpBodyRect);
                UpBodyUniRect.left = UpGuideL;
                UpBodyUniRect.right = UpGuideR;
            }
            {
                UpBodyGrpRect.set(UpBodyUniRect);
                // Pulls the bar area in by 5% on each side of the guide span; the strips left
                // between UpBodyUniRect and UpBodyGrpRect hold the scale ticks.
                final int GrpRectInW = Math.round(UpBodyGrpRect.width() * 0.05f);
                UpBodyGrpRect.left += GrpRectInW;
                UpBodyGrpRect.right -= GrpRectInW;
            }
        }
        // Registers the bar area as a drag target only once; on later frames an existing region is
        // left as it was first added.
        if (UiRoot.FindFast(this, Cmd_UpGrp) == null) {
            UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
        }
        { // Dispatch Logic : Alloc Body Spec
            final int rw = UpBodyGrpRect.width(), rh = UpBodyGrpRect.height();
            // Insets the bars by 2.5% vertically. Each bar is 85% of a third of the width: with
            // rw=600, W=round(200*0.85)=170.
            final int GrpSpecInH = Math.round(rh * 0.025f);
            UpBodyGrpSpecT = UpBodyGrpRect.top + GrpSpecInH;
            UpBodyGrpSpecB = UpBodyGrpRect.bottom - GrpSpecInH;
            UpBodyGrpSpecW = Math.round(rw / 3f * 0.85f);
            for (int Step = 0; Step < 3; Step++) {
                final int S;
                // Maps the Step order 0,1,2 to slots 0,2,1, so slot 1 gets the Step 2 position and
                // slot 2 the Step 1 position.
                if (Step == 0) S = 0;
                else if (Step == 1) S = 2;
                else S = 1;
                UpBodyGrpSpecX[S] = UpBodyGrpRect.left + Utils.StepWithSize(rw, UpBodyGrpSpecW, Step, 3, true);
            }
        }

        // Both the value labels and the scale read the bar column fields filled just above.
        Up_RenderHeadStr(c, p, Pux);
        Up_RenderHeadRlx(c, p, Pux);
        Up_RenderBodyGrp(c, p, Pux);
        Up_RenderHeadNow(c, p, Pux, UiRoot, UiDown);
        Up_RenderBodyUni(c, p, Pux);
    }

    private void Up_RenderHeadStr(Canvas c, Paint p, Pux_Dev Pux) {
        final Rect rc = UpHeadStrRect;

        int FillColor = Color.LTGRAY;
        // Both thresholds enabled gives magenta, only Above gives red, only Below gives blue. The
        // colour is lightened unless mExStep is 1; at step 1 it blinks, lightened during the first
        // 250 ms of each 500 ms.
        if (mDoc.Cfg_V1AboveEnb || mDoc.Cfg_V1BelowEnb) {
            if (mDoc.Cfg_V1AboveEnb) {
                if (mDoc.Cfg_V1BelowEnb) FillColor = Color.MAGENTA;
                else FillColor = Color.RED;
            } else {
                FillColor = Color.BLUE;
            }
            if (mDoc.mExStep != 1) FillColor = Utils.Lighten(FillColor);
            else if (System.currentTimeMillis() % 500 < 250) FillColor = Utils.Lighten(FillColor);
        }
        Utils.DrawRect(c, rc, FillColor, true, p);

        p.setTextSize(rc.height() * 0.4f);
        p.setColor(Color.WHITE);
        Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "Lt", p);
    }

    private void Up_RenderHeadRlx(Canvas c, Paint p, Pux_Dev Pux) {
        final Rect rc = UpHeadRlxRect;

        int FillColor = Color.LTGRAY;
        // Same colour rule as the left box, driven by the V2 thresholds.
        if (mDoc.Cfg_V2AboveEnb || mDoc.Cfg_V2BelowEnb) {
            if (mDoc.Cfg_V2AboveEnb) {
                if (mDoc.Cfg_V2BelowEnb) FillColor = Color.MAGENTA;
                else FillColor = Color.RED;
            } else {
                FillColor = Color.BLUE;
            }
            if (mDoc.mExStep != 1) FillColor = Utils.Lighten(FillColor);
            else if (System.currentTimeMillis() % 500 < 250) FillColor = Utils.Lighten(FillColor);
        }
        Utils.DrawRect(c, rc, FillColor, true, p);

        p.setTextSize(rc.height() * 0.4f);
        p.setColor(Color.WHITE);
        Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "Rt", p);
    }

    private void Up_RenderHeadNow(Canvas c, Paint p, Pux_Dev Pux, UiSet UiRoot, UiSet UiDown) {
        final Rect rc = UpHeadNowRect;
        final int rh = rc.height(), t = rc.top, b = rc.bottom;

        // Text height is capped at half the bar width and half the header height.
        final float TextSize = Math.min(UpBodyGrpSpecW / 2.0f, rh * 0.5f);
        p.setTextSize(TextSize);
        rc.exactCenterY();

        for (int S = 0; S < 2; S++) {
            final int l = UpBodyGrpSpecX[S], r = l + UpBodyGrpSpecW;
            // Formats with one decimal plus the unit only when the unit changed or the value
            // moved; 12.34 with unit "V" gives "12.3V". Each label sits above its bar's column.
            if (UnitStrChanged || mDocTxt.Now_Val[S] != mDoc.Now_Val[S]) {
                mDocTxt.Now_Val[S] = mDoc.Now_Val[S];
                Now_ValStr[S] = String.format("%.1f", mDocTxt.Now_Val[S]) + UnitStr;
            }
            ACtrlUtil.Label(c, p, l, t, r, b, Now_ValStr[S]);
        }
    }

    private void Up_RenderBodyUni(Canvas c, Paint p, Pux_Dev Pux) {
        // The three scale labels are full scale at the top, half at the middle and 0 at the
        // bottom.
        if (UnitStrChanged || mDocTxt.Cfg_Scl != mDoc.Cfg_Scl) {
            mDocTxt.Cfg_Scl = mDoc.Cfg_Scl;
            Cfg_SclStr1 = String.valueOf(mDocTxt.Cfg_Scl) + UnitStr;
            // An even scale halves exactly as an integer. An odd scale shows one decimal: 8 gives
            // "4" and 7 gives "3.5".
            if ((mDocTxt.Cfg_Scl & 1) == 0) {
                Cfg_SclStr2 = String.valueOf(mDocTxt.Cfg_Scl / 2) + UnitStr;
            } else {
                Cfg_SclStr2 = String.format("%.1f", mDocTxt.Cfg_Scl * 0.5f) + UnitStr;
            }
            Cfg_SclStr3 = String.valueOf(0) + UnitStr;
        }

        final Rect rc = UpBodyUniRect;
        final Rect rc2 = UpBodyGrpRect;

        final int y1 = UpBodyGrpSpecT, y2 = UpBodyGrpSpecB - 1;

        // Label text is a quarter of the side margin width.
        final float TextSize = (UpBodyUniRect.left - UpBodyRect.left) / 4.0f;
        p.setTextSize(TextSize);

        for (int Side = 0; Side < 2; Side++) {
            final int l, r, TextX;
            if (Side == 0) {
                final int OvrW = rc2.left - rc.left;
                l = rc.left;
                // OR-ing with 1 makes the tick width odd, so the axis line at (l+r-1)/2 sits at
                // its exact middle. OvrW=30 becomes 31 with l=0 and r=31, giving centre 15 and
                // ticks from 0 to 30.
                r = l + (OvrW | 1);
                TextX = UpHeadStrRect.centerX();
            } else {
                final int OvrW = rc.right - rc2.right;
                r = rc.right;
                l = r - (OvrW | 1);
                TextX = UpHeadRlxRect.centerX();
            }

            int y;

            // The scale turns red while a drag on the bar area is in progress.
            p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);

            // y2 is SpecB-1, so the bottom tick lands on the last row inside the bar span.
            c.drawLine((l + r - 1) / 2, y = y1, (l + r - 1) / 2, y2, p);

            c.drawLine(l, y, r - 1, y, p);
            Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr1, p);

            c.drawLine(l, y = (y1 + y2) / 2, r - 1, y, p);
            Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr2, p);

            c.drawLine(l, y = y2, r - 1, y, p);
            Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr3, p);
        }
    }

    private void Up_RenderBodyGrp(Canvas c, Paint p, Pux_Dev Pux) {
        final int t = UpBodyGrpSpecT, b = UpBodyGrpSpecB, h = b - t;
        // Marker overhang past each bar edge is 2.5% of the bar width, at least 1 pixel.
        final int ovr = Math.max(1, Math.round(UpBodyGrpSpecW * 0.025f));

        final int FillColorEmpty = Utils.Lighten(Utils.Lighten(Color.BLUE));
        final int FillColorValue = Utils.Lighten(Color.RED);

        for (int S = 0; S < 2; S++) {
            final int l = UpBodyGrpSpecX[S], r = l + UpBodyGrpSpecW;

            Utils.DrawRect(c, l, t, r, b, FillColorEmpty, true, p);

            int y;
            // Fill height is h*Now_Val/Cfg_Scl clamped to [0,h] and measured up from the bottom.
            // With h=200, Now_Val=30 and Cfg_Scl=100, the fill is 60 rows, from b-60 to b.
            y = Math.round(h * mDoc.Now_Val[S] / mDoc.Cfg_Scl);
            y = b - Utils.ConstrainI(0, h, y);
            Utils.DrawRect(c, l, y, r, b, FillColorValue, true, p);

            Utils.DrawRect(c, l, t, r, b, Color.BLUE, false, p);

            // Marker thickness is odd and at least 3, so it centres on y from y-ThkHalf through
            // y+ThkHalf. With h=500, Thk is 5 and spans y-2 to y+2.
            final int Thk = Math.max(3, Math.round(h * 0.01f) | 1), ThkHalf = Thk / 2;

            // A marker is drawn when its threshold is enabled, or while another control is
            // dragging that value through the shared mDoc.mDragCmd.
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

    static final int Cmd_UpGrp = 40240000;

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        // Drags on other controls go to the base class.
        if (ctrl != this) return super.OnCmdDragEvent(Evt, ctrl, Cmd, DragBeg, DragEnd);

        // Publishing the active command in mDoc lets OnDraw highlight the scale and markers during
        // the drag.
        mDoc.mDragCmd = Cmd;
        if (Evt == ACtrl.CmdDragEvent.Down) {
            mDocPrv.From(mDoc);
            mDragMoving = false;
        } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
            // Up and Cancel both end the drag, but only Cancel restores the values saved at Down.
            mDoc.mDragCmd = -1;
            if (Evt == ACtrl.CmdDragEvent.Cancel) {
                mDoc.From(mDocPrv);
            }
        } else if (Evt == ACtrl.CmdDragEvent.Move) {
            int DeltaX = DragEnd.x - DragBeg.x, DeltaY = DragEnd.y - DragBeg.y;

            // Direction is locked by the first move that reaches 10 × mUiScale pixels along the
            // dominant axis; with a scale of 2 that is 20 px. Until then the event changes
            // nothing.
            if (!mDragMoving) {
                final float AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY);
                final float Allow = mWindow.mUiScale * 10;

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

                if (!mDragMoving) return false;
            }

            // For vertical drags, moving up counts as positive, like moving right.
            if (!mDragHorz) DeltaX = -DeltaY;

            // Distance is measured against half the control width: with a width of 400, a DeltaX
            // of 100 gives 0.5.
            float Amount = DeltaX / (mCtrlRect.width() * 0.5f);

            if (Cmd == Cmd_UpGrp) {
                Amount = -Amount;
                // The scale is computed from the Down snapshot, so it follows the total drag
                // rather than adding up step by step, and it is clamped to 2..800.
                mDoc.Cfg_Scl = Utils.ConstrainI(2, 800, Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, Amount)));
            }
        }
        return false;
    }
}
