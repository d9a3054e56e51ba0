/*
 * Draws a gauge dialog for a Pu1Exer document and lets the user drag its graph to change the
 * full-scale value. Each OnDraw splits the control rectangle into a head strip and a body, then
 * paints two lettered indicators, the current value, a bar graph with threshold markers, and a
 * scale on both sides. Formatted strings are cached and rebuilt only when the value or unit
 * differs from the copy kept in mDocTxt. Drag events snapshot the document on Down, rescale
 * Cfg_Scl on Move, and restore the snapshot on Cancel.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagPu1Exer extends AFragDiag {

    /**
     * Command id of the graph hit region. It is also passed to the base constructor, and the scale
     * is drawn red while mDoc.mDragCmd equals it.
     */
    static final int Cmd_UpGrp = 30230000;

    /**
     * Unit text last read from mRec. UnitStrChanged is recomputed on each draw and is true only in
     * the frame where the text changed, which makes both HeadNow and BodyUni rebuild their cached
     * strings.
     */
    private String UnitStr = "";
    private boolean UnitStrChanged;

    /**
     * Layout rectangles are kept as fields and recomputed from mCtrlRectOut on every draw.
     */
    private final Rect UpRect = new Rect();
    private final Rect UpHeadRect = new Rect();
    private final Rect UpBodyRect = new Rect();
    private final Rect UpHeadStrRect = new Rect();
    private final Rect UpHeadRlxRect = new Rect();
    private final Rect UpHeadNowRect = new Rect();
    private final Rect UpBodyUniRect = new Rect();
    private final Rect UpBodyGrpRect = new Rect();

    Pu1Recx mRec;
    Pu1Exer mDoc;

    /**
     * Snapshot taken on drag Down. Cancel copies it back, and Move scales from its Cfg_Scl, so
     * each move is measured from the start of the drag instead of compounding.
     */
    private final Pu1Exer mDocPrv = new Pu1Exer(null, 0);
    /**
     * Holds the values that the cached strings were last built from. Each draw compares against it
     * so String.format runs only on a change; it is invalidated in OnCreate.
     */
    private final Pu1Exer mDocTxt = new Pu1Exer(null, 0);
    private String Now_ValStr = "";
    private String Cfg_SclStr1 = "";
    private String Cfg_SclStr2 = "";
    private String Cfg_SclStr3 = "";
    /**
     * mDragMoving turns true once a drag passes the dead zone. mDragHorz then locks the axis used
     * for the rest of that drag.
     */
    private boolean mDragMoving;
    private boolean mDragHorz;

    AFragDiagPu1Exer(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, Cmd_UpGrp);
        mRec = ((Pu1Recx)_Rec);
        mDoc = ((Pu1Exer)_Doc);
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        mDocTxt.Invalidate();
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        return super.OnCommand(Ctrl, CtrlId);
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // Drawing is skipped entirely while AIdex.mSaving is set.
        if (AIdex.mSaving) {
            return;
        }

        String _UnitStr = mRec.UnitStr();
        if (!_UnitStr.equals(UnitStr)) {
            UnitStr = _UnitStr;
            UnitStrChanged = true;
        } else {
            UnitStrChanged = false;
        }

        MyExecutor mExecutor = mActivity.mExecutor;
        Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
        Rect rc = mCtrlRectOut;

        // While logging with mMilOk non-zero, the whole control gets a very light red background
        // first.
        if (mDoc.Logging && mDoc.mMilOk != 0) {
            Utils.DrawRect(c, rc,
                    Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))),
                    true,
                    p);
        }

        UpRect.set(rc);
        int UpGapH = GetGeneralMargin();

        UpHeadRect.set(UpRect);
        UpHeadRect.top += UpGapH;
        // The head is 15% of the full height, placed below one margin. The body takes the rest,
        // with a margin between them and one at the bottom.
        UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);

        UpBodyRect.set(UpRect);
        UpBodyRect.top = UpHeadRect.bottom + UpGapH;
        UpBodyRect.bottom -= UpGapH;

        int rw = UpHeadRect.width();
        int rh = UpHeadRect.height();
        // The offset places a square of side rh centred at 17.5% of the head width. For example,
        // rw=400 and rh=60 give w1=40, a square from 40 to 100, and a centre at 70.
        int w1 = Math.round(rw * 0.175f - rh * 0.5f);

        UpHeadStrRect.set(UpHeadRect);
        UpHeadStrRect.left += w1;
        UpHeadStrRect.right = UpHeadStrRect.left + rh;

        // Mirror of the left square, centred at 82.5% of the width.
        UpHeadRlxRect.set(UpHeadRect);
        UpHeadRlxRect.right -= w1;
        UpHeadRlxRect.left = UpHeadRlxRect.right - rh;

        // The current-value box is the middle 35% of the head, inset 32.5% on each side.
        w1 = Math.round(UpHeadRect.width() * 0.325f);
        UpHeadNowRect.set(UpHeadRect);
        UpHeadNowRect.left += w1;
        UpHeadNowRect.right -= w1;

        // The scale area is the middle 50% of the body. The graph below is narrower, using the
        // current-value box's span, which leaves a strip on each side for the scale.
        w1 = Math.round(UpBodyRect.width() * 0.25f);
        UpBodyUniRect.set(UpBodyRect);
        UpBodyUniRect.left += w1;
        UpBodyUniRect.right -= w1;

        UpBodyGrpRect.set(UpBodyRect);
        UpBodyGrpRect.left = UpHeadNowRect.left;
        UpBodyGrpRect.right = UpHeadNowRect.right;

        // The hit region is added only when none exists yet for this control and command, so
        // redraws do not add duplicates.
        if (UiRoot.FindFast(this, Cmd_UpGrp) == null) {
            UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
        }

        Up_RenderHeadStr(c, p, Pux);
        Up_RenderHeadRlx(c, p, Pux);
        Up_RenderHeadNow(c, p, Pux);
        // The graph is drawn before the scale, so the ticks and labels land on top of the
        // threshold markers that reach into the side strips.
        Up_RenderBodyGrp(c, p, Pux);
        Up_RenderBodyUni(c, p, Pux);

    }

    private void Up_RenderHeadStr(Canvas c, Paint p, Pux_Dev Pux) {
        Rect rc = UpHeadStrRect;

        int FillColor = Color.LTGRAY;

        // When enabled, the square is red. While mExStep is 1 it blinks, lightened for 250 ms of
        // every 500 ms; otherwise it stays lightened.
        if (mDoc.Cfg_AboveEnb) {
            FillColor = Color.RED;
            if (mDoc.mExStep != 1) {
                FillColor = Utils.Lighten(FillColor);
            } else {
                if (System.currentTimeMillis() % 500 < 250) {
                    FillColor = Utils.Lighten(FillColor);
                }
            }
        }

        Utils.DrawRect(c, rc, FillColor, true, p);
        // Letter height is half the square height.
        p.setTextSize(rc.height() * 0.5f);
        p.setColor(Color.WHITE);
        Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(),
                Gravity.CENTER, "A", p);
    }

    private void Up_RenderHeadRlx(Canvas c, Paint p, Pux_Dev Pux) {
        Rect rc = UpHeadRlxRect;

        int FillColor = Color.LTGRAY;

        if (mDoc.Cfg_BelowEnb) {
            FillColor = Color.BLUE;
            if (mDoc.mExStep != 1) {
                FillColor = Utils.Lighten(FillColor);
            } else {
                if (System.currentTimeMillis() % 500 < 250) {
                    FillColor = Utils.Lighten(FillColor);
                }
            }
        }

        Utils.DrawRect(c, rc, FillColor, true, p);
        p.setTextSize(rc.height() * 0.5f);
        p.setColor(Color.WHITE);
        Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(),
                Gravity.CENTER, "B", p);
    }

    private void Up_RenderHeadNow(Canvas c, Paint p, Pux_Dev Pux) {
        Rect rc = UpHeadNowRect;

        // Rebuilt when the value or the unit changed. The value is shown with one decimal followed
        // by the unit.
        if (UnitStrChanged || mDocTxt.Now_Val != mDoc.Now_Val) {
            mDocTxt.Now_Val = mDoc.Now_Val;
            Now_ValStr = String.format("%.1f", mDocTxt.Now_Val) + UnitStr;
        }
        ACtrlUtil.Label(c, p, rc.left, rc.top, rc.right, rc.bottom, Now_ValStr);
    }

    private void Up_RenderBodyUni(Canvas c, Paint p, Pux_Dev Pux) {
        // The scale labels are the full scale at the top, half at the middle and 0 at the bottom.
        // An even Cfg_Scl gives an integer half, and an odd one gives one decimal, so 5 gives
        // "2.5".
        if (UnitStrChanged || mDocTxt.Cfg_Scl != mDoc.Cfg_Scl) {

            mDocTxt.Cfg_Scl = mDoc.Cfg_Scl;
            Cfg_SclStr1 = String.valueOf(mDocTxt.Cfg_Scl) + UnitStr;
            if ((mDocTxt.Cfg_Scl & 1) == 0) {
                Cfg_SclStr2 = String.valueOf(mDocTxt.Cfg_Scl / 2) + UnitStr;
            } else {
                Cfg_SclStr2 = String.format("%.1f", mDocTxt.Cfg_Scl * 0.5f) + UnitStr;
            }
            Cfg_SclStr3 = String.valueOf(0) + UnitStr;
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
                // Tick width is half the gap to the graph, forced odd so the ticks have a centre
                // pixel. For example, a gap of 40 gives 21, and after r -= 1 the ticks run from l
                // to l+20 with the vertical line at l+10.
                r = l + (OvrW / 2 | 1);
                TextX = UpHeadStrRect.centerX();
            } else {
                int OvrW = rc.right - rc2.right;
                r = rc.right;
                l = r - (OvrW / 2 | 1);
                // Labels are centred under the head squares, so those rectangles must be laid out
                // before this runs.
                TextX = UpHeadRlxRect.centerX();
            }

            // Text size follows the graph width, at one eighth of it.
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

        // Fill height is Now_Val/Cfg_Scl of the graph height, clamped to [0, height] and measured
        // up from the bottom. With height 200, Now_Val 30 and Cfg_Scl 100, the top of the fill is
        // 60 px above the bottom.
        int y = Math.round(rc.height() * mDoc.Now_Val / mDoc.Cfg_Scl);
        y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
        Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten(Color.RED), true, p);

        Utils.DrawRect(c, rc, Color.BLUE, false, p);

        // Marker thickness is 1% of the height, made odd and at least 3. It is drawn from
        // y-ThkHalf to y+ThkHalf+1, which is exactly Thk pixels centred on y.
        int Thk = Math.max(3, Math.round(rc.height() * 0.01f) | 1);
        int ThkHalf = Thk / 2;

        // The upper threshold is also shown while it is being dragged through the info command,
        // even if disabled. It spans the wider scale rectangle, so it sticks out past the graph.
        if (mDoc.Cfg_AboveEnb || mDoc.mDragCmd == AFragInfoPu1Exer.Cmd_LoAboveVal) {
            y = Math.round(rc.height() * mDoc.Cfg_AboveVal / mDoc.Cfg_Scl);
            y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
            Utils.DrawRect(c, rc2.left, y - ThkHalf, rc2.right, y + ThkHalf + 1,
                    Color.RED, true, p);
        }

        // The lower threshold follows the same rule, drawn in blue.
        if (mDoc.Cfg_BelowEnb || mDoc.mDragCmd == AFragInfoPu1Exer.Cmd_LoBelowVal) {
            y = Math.round(rc.height() * mDoc.Cfg_BelowVal / mDoc.Cfg_Scl);
            y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
            Utils.DrawRect(c, rc2.left, y - ThkHalf, rc2.right, y + ThkHalf + 1,
                    Color.BLUE, true, p);
        }
    }

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd,
                           Point DragBeg, Point DragEnd) {
        // Drags on other controls go to the base class.
        if (Ctrl != this) {
            return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        }

        // Records the active command so drawing can highlight it. Up and Cancel reset it to -1.
        mDoc.mDragCmd = Cmd;

        int DeltaX, DeltaY;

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

            // A dead zone of 10 px times the UI scale must be passed first, and the larger axis
            // wins, with ties going to horizontal. Until then the move is ignored.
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
                // For a vertical drag the sign is flipped, so dragging up counts like dragging
                // right.
                DeltaX = -DeltaY;
            }

            // Amount is the offset in half-widths of the control. For example, a width of 400 with
            // a 100 px drag gives 0.5, which is negated for the graph before ADocx.ScaleValue.
            float Amount = DeltaX / (mCtrlRect.width() * 0.5f);
            if (Cmd == Cmd_UpGrp) {
                Amount = -Amount;
                // The result is rounded and kept within 2 to 400.
                mDoc.Cfg_Scl = Utils.ConstrainI(2, 400, Math.round(
                        ADocx.ScaleValue(mDocPrv.Cfg_Scl, Amount)));
            }
        }

        // All handled events return false.
        return false;
    }
}
