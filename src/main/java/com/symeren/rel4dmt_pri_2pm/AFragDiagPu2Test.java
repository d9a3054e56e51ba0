/*
 * Draws a diagnostic panel for a test record and lets the user drag to change its scale. The panel
 * has a header row of port labels and a body of up to three vertical bar gauges with a scale ruler
 * on each side. OnDraw rebuilds every layout rectangle from mCtrlRectOut on each frame and
 * registers the gauge area as a drag target. It then calls the render methods, which read the
 * column positions and scale text that OnDraw computed. OnCmdDragEvent snapshots the document on
 * touch-down, rescales Cfg_Scl from that snapshot while moving, and restores it on cancel.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

import java.util.Arrays;

class AFragDiagPu2Test extends AFragDiag {
    /**
     * Supplies the test values and Cfg_Scl that are drawn, and receives the Cfg_Scl edits made by
     * dragging.
     */
    Pu2Test mDoc;
    /**
     * Decided once per drag, on the first move past the threshold, and kept for the rest of that
     * drag.
     */
    private boolean mDragHorz;
    private boolean mDragMoving;

    /**
     * Id of the gauge-area hit rectangle; while mDoc.mDragCmd equals it, the rulers are drawn red.
     */
    static final int Cmd_UpGrp = 40220000;
    static final int Cmd_UpPort = Cmd_UpGrp + 1;
    private static final String[] PortNames = AFragInfoPu2Test.PortNames;

    /**
     * Holds the unit text from the previous frame; UnitStrChanged is true only on the frame where
     * the text differs, which forces the ruler labels to be rebuilt.
     */
    private String UnitStr = "";
    private boolean UnitStrChanged;

    private final Rect UpRect = new Rect();
    private final Rect UpHeadRect = new Rect();
    private final Rect UpBodyRect = new Rect();
    private final Rect UpHeadStrRect = new Rect();
    private final Rect UpHeadRlxRect = new Rect();
    private final Rect UpHeadNowRect = new Rect();
    private final Rect UpBodyUniRect = new Rect();
    private final Rect UpBodyGrpRect = new Rect();
    private final Rect UpBodyPhsRect = new Rect();
    private final Rect UpBodyPhsTimeRect = new Rect();
    /**
     * Top, bottom and width shared by all gauge bars; UpBodyGrpSpecX holds each bar's left edge by
     * slot, and only slots 0 to 2 are filled.
     */
    private int UpBodyGrpSpecB;
    private int UpBodyGrpSpecT;
    private int UpBodyGrpSpecW;
    private final int[] UpBodyGrpSpecX = new int[4];

    /**
     * Holds the document as it was at drag Down; scaling is computed from its Cfg_Scl, so the
     * result depends on the total drag distance rather than on each step, and Cancel restores from
     * it.
     */
    private final Pu2Test mDocPrv = new Pu2Test(null, 0);
    private final AUiValue uCfg_SclStr1 = new AUiValue();
    private final AUiValue uCfg_SclStr2 = new AUiValue();
    private final AUiValue uCfg_SclStr3 = new AUiValue();

    /**
     * Caches the last rounded tenths value and its text per port index 0 to 3, so a string is
     * rebuilt only when the displayed value changes.
     */
    private final int[] GrpMaxStr_V10s = new int[4];
    private final String[] GrpMaxStr_Strs = new String[4];
    private final int[] GrpNowStr_V10s = new int[4];
    private final String[] GrpNowStr_Strs = new String[4];


    Pu2Recx mRec;

    {
        // Cached values are clamped to zero or more, so -32767 never matches and the first draw
        // always formats.
        Arrays.fill(GrpMaxStr_V10s, -32767);
        Arrays.fill(GrpNowStr_V10s, -32767);
    }

    AFragDiagPu2Test(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, Cmd_UpGrp);
        mRec = (Pu2Recx) _Rec;
        mDoc = (Pu2Test) _Doc;
        IDD = mRec.GetIdd(IDD);

    }


    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);

    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        return super.OnCommand(Ctrl, CtrlId);
    }


    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        if (AIdex.mSaving) return;

        String _UnitStr = mRec.UnitStr();
        if (!_UnitStr.equals(UnitStr)) {
            UnitStr = _UnitStr;
            UnitStrChanged = true;
        } else {
            UnitStrChanged = false;
        }

        MyExecutor mExecutor = mActivity.mExecutor;
        mExecutor.Pux_FromIdd(IDD);

        Rect rc = mCtrlRectOut;
        UpRect.set(rc);
        int UpGapH = GetGeneralMargin();

        UpHeadRect.set(UpRect);
        UpHeadRect.top += UpGapH;
        // Header takes 15% of the height below one margin, and the body fills the rest inside
        // another margin; e.g. height 400 and margin 10 give a header from 10 to 70 and a body
        // from 80 to 390.
        UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);

        UpBodyRect.set(UpRect);
        UpBodyRect.top = UpHeadRect.bottom + UpGapH;
        UpBodyRect.bottom -= UpGapH;

        {
            int rw = UpHeadRect.width();
            int rh = UpHeadRect.height();
            // Sets the inset so each square, rh wide, is centred 10% of the width in from its
            // side; e.g. rw 500 and rh 60 give w 20, so UpHeadStrRect spans 20 to 80.
            int w = Math.round(Math.max(0, rw * 0.1f - rh * 0.5f));
            UpHeadStrRect.set(UpHeadRect);
            UpHeadStrRect.left += w;
            UpHeadStrRect.right = UpHeadStrRect.left + rh;

            UpHeadRlxRect.set(UpHeadRect);
            UpHeadRlxRect.right -= w;
            UpHeadRlxRect.left = UpHeadRlxRect.right - rh;
        }


        {
            int w = Math.round(UpHeadRect.width() * 0.2f);
            UpHeadNowRect.set(UpHeadRect);
            UpHeadNowRect.left += w;
            UpHeadNowRect.right -= w;

            w = Math.round(UpBodyRect.width() * 0.15f);
            UpBodyUniRect.set(UpBodyRect);
            UpBodyUniRect.left += w;
            UpBodyUniRect.right -= w;

            UpBodyGrpRect.set(UpBodyRect);
            // The gauge group takes the header's central 60% span, so the bars line up under their
            // labels.
            UpBodyGrpRect.left = UpHeadNowRect.left;
            UpBodyGrpRect.right = UpHeadNowRect.right;
        }

        {
            // FindFast is checked so the hit rectangle is added only once and not again on every
            // frame.
            if (null == UiRoot.FindFast(this, Cmd_UpGrp)) {
                UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
            }

            int rw = UpBodyGrpRect.width();
            int GrpSpecInH = Math.round(UpBodyGrpRect.height() * 0.025f);
            UpBodyGrpSpecT = UpBodyGrpRect.top + GrpSpecInH;
            UpBodyGrpSpecB = UpBodyGrpRect.bottom - GrpSpecInH;
            // Each bar is 85% of a third of the group width; e.g. rw 300 gives 85.
            UpBodyGrpSpecW = Math.round((rw / 3.0f) * 0.85f);
            // The middle column gets slot 2, the outer columns slots 0 and 1
            for (int Step = 0; Step < 3; Step++) {
                int S;
                if (Step == 0) {
                    S = 0;
                } else if (Step == 1) {
                    S = 2;
                } else {
                    S = 1;
                }
                UpBodyGrpSpecX[S] = UpBodyGrpRect.left + Utils.StepWithSize(rw, UpBodyGrpSpecW, Step, 3, true);
            }
        }

        // The header is drawn first, and Up_RenderBodyUni sizes its text from UpHeadNowRect.
        Up_RenderHeadStr(c, p, UiRoot, UiDown);
        Up_RenderHeadRlx(c, p, UiRoot, UiDown);
        Up_RenderHeadNow(c, p, UiRoot, UiDown);
        Up_RenderBodyGrp(c, p, UiRoot, UiDown);
        Up_RenderBodyUni(c, p, UiRoot, UiDown);
    }


    /**
     * Labels each gauge column. Outside pulse mode, passes 0, 1 and 2 go to slots 0, 1 and 2, so
     * the middle column shows PortNames[PortSelTest] and the outer columns show ports 0 and 1. In
     * pulse mode there is a single pass, at the middle slot, labelled "PUL".
     */
    private void Up_RenderHeadNow(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        int _Pu2TestMode;
        int _SEnd;

        _Pu2TestMode = AIdex.IsPuxTypePul(mRec.mIndexInArray) ? 1 : 0;

        Rect rc = UpHeadNowRect;
        p.setTextSize(rc.height() * 0.5f);
        int t = rc.top;
        int b = rc.bottom;

        _SEnd = _Pu2TestMode == 1 ? 1 : 3;

        for (int _S = 0; _S < _SEnd; _S++) {
            int S = _Pu2TestMode == 1 ? 2 : _S;

            int l = UpBodyGrpSpecX[S];
            int r = l + UpBodyGrpSpecW;
            if (_S == 2) {
                S = mDoc.PortSelTest;
            } else {
                S = _S;
            }
            ACtrlUtil.Label(c, p, l, t, r, b, _Pu2TestMode == 1 ? ("PUL") : (PortNames[S]));
        }

    }


    private void Up_RenderHeadStr(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
    }

    private void Up_RenderHeadRlx(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
    }

    private void Up_RenderBodyUni(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // Builds the top, middle and bottom labels. For an even Cfg_Scl the middle label uses
        // integer halving; for an odd one it shows one decimal, e.g. 25 gives 12.5.
        if (UnitStrChanged || !uCfg_SclStr1.Check(mDoc.Cfg_Scl)) {
            uCfg_SclStr1.Map(mDoc.Cfg_Scl, mDoc.Cfg_Scl + UnitStr);
            if (0 == (mDoc.Cfg_Scl & 1)) {
                uCfg_SclStr2.Text((mDoc.Cfg_Scl / 2) + UnitStr);
            } else {
                uCfg_SclStr2.Text(String.format("%.1f", mDoc.Cfg_Scl * 0.5f) + UnitStr);
            }
            uCfg_SclStr3.Text(0 + UnitStr);
        }


        Rect rc = UpBodyUniRect;
        Rect rc2 = UpBodyGrpRect;
        p.setTextSize(UpHeadNowRect.height() * 0.4f);
        // Draws one ruler in each gap between UpBodyUniRect and the gauge group. Its width (OvrW /
        // 2 | 1) is forced odd, and r -= 1 makes it inclusive, so the vertical line is exactly
        // centred; e.g. OvrW 30 gives width 15 with the centre at l + 7.
        for (int Side = 0; Side < 2; Side++) {
            int l, r;
            float TextX;
            if (Side == 0) {
                int OvrW = rc2.left - rc.left;
                l = rc.left;
                r = l + (OvrW / 2 | 1);
                // Puts the label midway between the outer control edge and the ruler.
                TextX = (mCtrlRectOut.left + l) * 0.5f;
            } else {
                int OvrW = rc.right - rc2.right;
                r = rc.right;
                l = r - (OvrW / 2 | 1);
                TextX = (mCtrlRectOut.right + r) * 0.5f;
            }
            p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);

            r -= 1;
            c.drawLine((l + r) / 2, rc.top, (l + r) / 2, rc.bottom - 1, p);

            int y = rc.top;
            c.drawLine(l, y, r, y, p);
            Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, uCfg_SclStr1.Text(), p);
            y = rc.centerY();
            c.drawLine(l, y, r, y, p);
            Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, uCfg_SclStr2.Text(), p);
            y = rc.bottom - 1;
            c.drawLine(l, y, r, y, p);
            Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, uCfg_SclStr3.Text(), p);
        }
    }

    /**
     * Draws each column as an empty fill, a value fill, an outline, then mean and max markers,
     * then the max text over the current text, in the same slot and port mapping as the header.
     */
    private void Up_RenderBodyGrp(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        int _Pu2TestMode, _SEnd;

        _Pu2TestMode = AIdex.IsPuxTypePul(mRec.mIndexInArray) ? 1 : 0;

        int t = UpBodyGrpSpecT;
        int b = UpBodyGrpSpecB;
        int h = b - t;
        int ovr = Math.max(1, Math.round(UpBodyGrpSpecW * 0.025f));

        int FillColorEmpty = Utils.Lighten(Utils.Lighten(Color.BLUE));
        int FillColorValue = Utils.Lighten(Color.RED);

        // While the test runs the bar tracks the current value; otherwise it shows the maximum.
        float[] Ref_NowVal = mDoc.IsRunning() ? mDoc.mTestValues.One : mDoc.mTestValues.Max;

        float TextS = (UpBodyGrpSpecW / 2.4f);
        float TextSpacing = TextS * 1.2f;
        float TextY1 = (t + b) * 0.5f - TextSpacing * 0.5f;
        float TextY2 = TextY1 + TextSpacing;
        p.setTextSize(TextS);
        _SEnd = _Pu2TestMode == 1 ? 1 : 3;
        for (int _S = 0; _S < _SEnd; _S++) {
            int S = _Pu2TestMode == 1 ? 2 : _S;

            int l = UpBodyGrpSpecX[S];
            int r = l + UpBodyGrpSpecW;
            if (_S == 2) {
                S = mDoc.PortSelTest;
            } else {
                S = _S;
            }
            // Port 3 measures from mid-height, so its bar covers ±Cfg_Scl/2; e.g. h 200, Cfg_Scl
            // 100 and value -20 give y = 60 instead of 0.
            boolean IsDiff = S == 3;
            float f = IsDiff ? (h * 0.5f) : 0.0f;

            Utils.DrawRect(c, l, t, r, b, FillColorEmpty, true, p);
            int y = Math.round(h * Ref_NowVal[S] / mDoc.Cfg_Scl + f);
            // Clamping to 0..h keeps the fill inside the bar, and b minus it turns the height into
            // a screen y.
            y = b - Utils.ConstrainI(0, h, y);
            Utils.DrawRect(c, l, y, r, b, FillColorValue, true, p);

            Utils.DrawRect(c, l, t, r, b, Color.BLUE, false, p);

            // Marker thickness is odd and at least 3 so it centres on y; markers stick out ovr
            // past both sides of the bar.
            int Thk = Math.max(3, Math.round(h * 0.01f) | 1);
            int ThkHalf = Thk / 2;
            float f1 = 0.0f;
            // Mean and max markers are drawn only for positive values, so zero or negative results
            // show no marker.
            if ((f1 = mDoc.mTestValues.Mean[S]) > 0) {
                y = Math.round(h * f1 / mDoc.Cfg_Scl + f);
                y = b - Utils.ConstrainI(0, h, y);
                Utils.DrawRect(c, l - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, 0xFFFFCCCC, true, p);
            }

            if ((f1 = mDoc.mTestValues.Max[S]) > 0) {
                y = Math.round(h * f1 / mDoc.Cfg_Scl + f);
                y = b - Utils.ConstrainI(0, h, y);
                Utils.DrawRect(c, l - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, Color.RED, true, p);
            }

            {
                // Formats in tenths with negatives clamped to zero; e.g. 12.34 becomes 123 and
                // then "12.3".
                int MaxV10 = Math.max(0, Math.round(mDoc.mTestValues.Max[S] * 10));
                if (GrpMaxStr_V10s[S] != MaxV10) {
                    GrpMaxStr_V10s[S] = MaxV10;
                    GrpMaxStr_Strs[S] = (GrpMaxStr_V10s[S] / 10) + "." + (GrpMaxStr_V10s[S] % 10);
                }

                int NowV10 = Math.max(0, Math.round(mDoc.mTestValues.One[S] * 10));
                if (GrpNowStr_V10s[S] != NowV10) {
                    GrpNowStr_V10s[S] = NowV10;
                    GrpNowStr_Strs[S] = (GrpNowStr_V10s[S] / 10) + "." + (GrpNowStr_V10s[S] % 10);
                }


                p.setColor(Color.BLACK);
                Utils.DrawTextSingle(c, (l + r) * 0.5f, TextY1, Gravity.CENTER, GrpMaxStr_Strs[S], p);
                p.setColor(Color.GRAY);
                Utils.DrawTextSingle(c, (l + r) * 0.5f, TextY2, Gravity.CENTER, GrpNowStr_Strs[S], p);
            }
        }
    }

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        // Events for other controls go to the base class.
        if (Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);

        mDoc.mDragCmd = Cmd;
        if (Evt == ACtrl.CmdDragEvent.Down) {
            mDocPrv.From(mDoc);
            mDragMoving = false;
        } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
            mDoc.mDragCmd = -1;
            if (Evt == ACtrl.CmdDragEvent.Cancel) {
                mDoc.From(mDocPrv);
            }
        } else if (Evt == ACtrl.CmdDragEvent.Move) {
            int DeltaX = DragEnd.x - DragBeg.x;
            int DeltaY = DragEnd.y - DragBeg.y;
            // Locks the drag to the dominant axis once movement reaches 10 px times mUiScale;
            // before that, nothing changes.
            if (!mDragMoving) {
                float AbsX = Math.abs(DeltaX);
                float AbsY = Math.abs(DeltaY);
                float Allow = 10.0f * mWindow.mUiScale;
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

            if (!mDragHorz) {
                // Vertical drags use -DeltaY, so dragging up counts like dragging right.
                DeltaX = -DeltaY;
            }
            // Measures the drag against half the control width; e.g. a 150 px drag on a 600 px
            // control gives 0.5, which is negated before scaling the snapshot value and clamping
            // to 2..800.
            float Amount = DeltaX / (mCtrlRect.width() * 0.5f);
            if (Cmd == Cmd_UpGrp) {
                Amount = -Amount;
                mDoc.Cfg_Scl = Utils.ConstrainI(2, 800, Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, Amount)));
            }
        }
        return false;
    }
}
