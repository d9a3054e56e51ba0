/*
 * Draws and drives an analysis panel that plots the buffered samples of a Pu1 or Pu2 record. The
 * constructor flag decides which record and document pair every method reads. Each draw lays out
 * stacked rows inside the control rectangle: a selection bar, a port button for Pu2 only, the wave
 * area, time labels and a scroll bar. It then refreshes record and document from the live device
 * unless in index mode, and renders the rows. Drag events are routed by command id to shared
 * picker, time-window, time-scroll and value-scale controllers, which receive the row rectangles
 * computed in the latest draw.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class AFragDiagPuxAnal extends AFragDiag {

    private static final int Up_RawGridTextColor = 0xFF444444;

    private static final int Up_TimeTextColor = 0xFF444444;

    /**
     * Unit suffix last read from the record; UnitStrChanged is true only for the draw in which the
     * suffix changed, which tells Up_RenderRaw to rebuild its cached labels.
     */
    private String UnitStr = "";
    private boolean UnitStrChanged;

    // X-axis vertices sampling quality. More vertices render better waves, but is slower.
    private static final int NumVertexSamples = 64;

    private long Up_PrvMs;

    /**
     * Indexed by PortSelAnal: indices 0 to 3 each pick one channel in Up_RenderRaw, and 4 overlays
     * all four channels.
     */
    final static String[] PortNames = { "Lt", "Rt", "Lt+Rt", "Lt-Rt", "All" };

    /**
     * Set once in the constructor; only the matching pair of fields below is assigned, and the
     * other pair stays null.
     */
    boolean mIsPu1;

    Pu1Recx mRec1;
    Pu1Test mDoc1;
    Pu2Recx mRec2;
    Pu2Test mDoc2;

    /**
     * Casts the generic record and document to the Pu1 or Pu2 types, so callers must pass matching
     * types or the cast throws ClassCastException; IDD is then replaced by what the record's
     * GetIdd returns for the current IDD.
     */
    AFragDiagPuxAnal(MainActivity Activity, ARecx _Rec, ADocx _Doc, boolean IsPu1) {
        super(Activity, IsPu1 ? 30240000 : 40250000);
        {
            mIsPu1 = IsPu1;

            if (mIsPu1) {
                mRec1 = (Pu1Recx) _Rec;
                mDoc1 = (Pu1Test) _Doc;
                IDD = mRec1.GetIdd(IDD);
            } else {
                mRec2 = (Pu2Recx) _Rec;
                mDoc2 = (Pu2Test) _Doc;
                IDD = mRec2.GetIdd(IDD);
            }
        }
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);

    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        boolean Processed;

        if (Ctrl == this) {

            Processed = true;
            // Only Cmd_Port acts here; the modulo keeps the value within 0 to 4, so pressing at 4
            // wraps back to 0 and the PortNames lookup stays in range.
            switch (CtrlId) {

                case Cmd_Port:
                    // cycles through the four ports and the "all ports" view
                    mDoc2.PortSelAnal = (mDoc2.PortSelAnal + 1) % 5;
                    break;

                default:
                    break;
            }
        } else {
            Processed = super.OnCommand(Ctrl, CtrlId);
        }

        return Processed;
    }

    // Reusable UI controllers.
    final UiSelectPicker uiSelectPicker = new UiSelectPicker();
    final UiRangePicker uiRangePicker = new UiRangePicker();
    final UiTimeWindow uiTimeWindow = new UiTimeWindow();
    final UiTimeScroll uiTimeScroll = new UiTimeScroll();
    final UiValueScale uiValueScale = new UiValueScale();

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {

        // While saving, nothing is laid out or drawn, so the rows and hit regions keep their
        // previous values.
        if (!AIdex.mSaving) {

            String _UnitStr = "";
            if (mIsPu1) {
                _UnitStr = mRec1.UnitStr();
            } else {
                _UnitStr = mRec2.UnitStr();
            }
            // Compared on every frame, so the flag is true for exactly one draw after the unit
            // text changes.
            if (!_UnitStr.equals(UnitStr)) {
                UnitStr = _UnitStr;
                UnitStrChanged = true;
            } else {
                UnitStrChanged = false;
            }

            Rect rc = this.mCtrlRectOut;
            int Inset = GetGeneralMargin();

            // All rect
            Up_AllRect.set(rc);
            Up_AllRect.inset(Inset, Inset);

            // Up_SenRect's default height
            final int MinThk = Math.round(Math.min(wh * 0.05f, Up_AllRect.height() * 0.2f));

            // row thickness, forced to an odd number
            final int Thkness = Math.max(MinThk, Math.round(Up_AllRect.height() * 0.1f)) | 1;

            // With a 1000 px tall area and wh 1920: MinThk = min(96, 200) = 96, Thkness = max(96,
            // 100) | 1 = 101, and Gap = round(15.15) = 15.
            final int Gap = Math.round(Thkness * 0.15f);

            // all rows share the right edge of Up_AllRect
            final int UniRight = Up_AllRect.right;

            // Up_SenRect
            Up_SenRect.set(Up_AllRect);
            Up_SenRect.right = UniRight;
            Up_SenRect.bottom = Up_SenRect.top + Thkness;

            // PortAnalMode
            {
                // Up_PortRect
                Up_PortRect.set(Up_SenRect);
                Up_PortRect.offset(0, Up_SenRect.height() + Gap);
            }


            // Up_UniRect
            Up_UniRect.set(Up_AllRect);
            Up_UniRect.right = UniRight;
            Up_UniRect.top = Up_PortRect.bottom + Gap;
            // Leaves room below for the time row and, after a gap, the scroll row, which together
            // fill exactly back down to Up_AllRect.bottom.
            Up_UniRect.bottom -= Thkness + Gap + Thkness;

            // A hit region is added only when none exists yet for this command, so repeated draws
            // don't stack duplicates; the region holds a copy of the rectangle at that moment.
            if (UiRoot.FindFast(this, Cmd_Uni) == null)
                UiRoot.Add(new RectF(Up_UniRect), this, Cmd_Uni);

            // Up_TimRect
            Up_TimRect.set(Up_AllRect);
            Up_TimRect.right = UniRight;
            Up_TimRect.top = Up_UniRect.bottom;
            Up_TimRect.bottom = Up_TimRect.top + Thkness;


            // Up_HscRect
            Up_HscRect.set(Up_AllRect);
            Up_HscRect.right = UniRight;
            Up_HscRect.top = Up_TimRect.bottom + Gap;
            Up_HscRect.bottom = Up_HscRect.top + Thkness;

            if (UiRoot.FindFast(this, Cmd_Hsc) == null)
                UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc);

            // The wave area and scroll hit regions are registered even when this check fails; only
            // rendering and the selection region depend on it.
            final boolean PuxValid = BlueInfo.IsPux(IDD);
            if (PuxValid) {
                // Render
                Up_RenderPrepare();

                // Record and document are refreshed before any row is drawn, so every row in this
                // frame shows the same data; the selection row is drawn last, over the others.
                Up_RenderHscRect(c, p);
                Up_RenderTimRect(c, p);

                Up_RenderRaw(c, p, true);

                // The port row only exists for Pu2 records.
                if (!mIsPu1) {
                    Up_RenderPortRect(c, p, UiRoot, UiDown);
                }

                // selPicker
                if (UiRoot.FindFast(this, Cmd_Sel) == null)
                    UiRoot.Add(new RectF(Up_SenRect), this, Cmd_Sel);

                Up_RenderSelRect(c, p);
            }
        }
    }

    /**
     * Snapshots the current scale on drag start; the OnScale callback derives every new scale from
     * this snapshot, so a drag scales relative to where it began instead of compounding on each
     * move.
     */
    private void SaveGraphStats() {

        if (mIsPu1) {
            Prv_Cfg_Scl = mDoc1.Cfg_Scl;
        } else {
            Prv_Cfg_Scl = mDoc2.Cfg_Scl;
        }

    }

    private void LoadGraphStats() {
        if (mIsPu1) {
            mDoc1.Cfg_Scl = Prv_Cfg_Scl;
        } else {
            mDoc2.Cfg_Scl = Prv_Cfg_Scl;
        }
    }

    private int Prv_Cfg_Scl;

    /**
     * Command being dragged, or -1 when none; it is set on every event, including Move, and the
     * renderers read it to highlight the active row.
     */
    private int Up_CtrlCmd = -1;

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        boolean Processed = false;

        if (Ctrl == this) {
            Processed = false;

            ADocx Doc;
            if (mIsPu1) {
                Doc = mDoc1;
            } else {
                Doc = mDoc2;
            }

            Up_CtrlCmd = Cmd;
            if (Evt == ACtrl.CmdDragEvent.Down) {
                SaveGraphStats();
                // -1 leaves a wave-area drag undecided until Move sees enough travel.
                Up_GrpDragMode = -1;

                // Range mode is read again on each event, so Down, Move and Up reach the same
                // picker only while AIdex.mRangeMode stays unchanged.
                if (Cmd == Cmd_Sel) {
                    if (AIdex.mRangeMode) {
                        uiRangePicker.OnEnter(Up_SenRect, Doc, DragBeg, DragEnd);
                    } else {
                        uiSelectPicker.OnEnter(Up_SenRect, Doc, DragBeg, DragEnd);
                    }
                } else if (Cmd == Cmd_Hsc) {
                    uiTimeWindow.OnEnter(Up_HscRect, Doc, DragBeg, DragEnd);
                }
            } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
                Up_CtrlCmd = -1;

                // Only the controller locked during Move gets OnLeave; a wave-area drag that never
                // passed the threshold ends with neither called.
                if (Cmd == Cmd_Uni) {
                    if (Up_GrpDragMode == Up_GD_Time) {
                        uiTimeScroll.OnLeave(DragBeg, DragEnd);
                    } else if (Up_GrpDragMode == Up_GD_Scale) {
                        uiValueScale.OnLeave(DragBeg, DragEnd);
                    }
                } else if (Cmd == Cmd_Sel) {
                    if (AIdex.mRangeMode) {
                        uiRangePicker.OnLeave(DragBeg, DragEnd);
                    } else {
                        uiSelectPicker.OnLeave(DragBeg, DragEnd);
                    }
                } else if (Cmd == Cmd_Hsc) {
                    uiTimeWindow.OnLeave(DragBeg, DragEnd);
                }
            } else if (Evt == ACtrl.CmdDragEvent.Move) {
                if (Cmd == Cmd_Uni) {
                    final float DeltaX = DragEnd.x - DragBeg.x;
                    final float DeltaY = DragEnd.y - DragBeg.y;

                    if (Up_GrpDragMode == -1) { // reset on each Down
                        // On a 1080 by 1920 view DetectW is 21.6 px: a move of (30, 10) locks time
                        // scroll, (5, 25) locks scaling, and (10, 10) stays undecided; equal
                        // travel on both axes picks time.
                        final float DetectW = Math.min(ww, wh) * 0.02f;
                        final float AbsDeltaX = Math.abs(DeltaX), AbsDeltaY = Math.abs(DeltaY);
                        // stays undecided until the finger has moved far enough
                        if (AbsDeltaX >= DetectW || AbsDeltaY >= DetectW) {
                            if (AbsDeltaX >= AbsDeltaY) {
                                Up_GrpDragMode = Up_GD_Time;
                            } else {
                                Up_GrpDragMode = Up_GD_Scale;
                            }
                        }
                    }

                    if (Up_GrpDragMode == Up_GD_Time) {
                        // The controller is entered on the first Move after the direction locks
                        // rather than on Down, because the mode isn't known at Down.
                        if (!uiTimeScroll.Controlling) {
                            uiTimeScroll.OnEnter(Up_UniRect, Doc, DragBeg, DragEnd);
                        }
                        uiTimeScroll.OnMove(DragBeg, DragEnd);
                    } else if (Up_GrpDragMode == Up_GD_Scale) {
                        if (!uiValueScale.Controlling) {
                            uiValueScale.OnEnter(Up_UniRect, Doc, DragBeg, DragEnd, new UiValueScale.Listener() {

                                @Override
                                public void OnScale(float Amount) {
                                    // The result is rounded and clamped to 2 to 800, so the
                                    // divisor used in Up_RenderRaw can't reach zero through a
                                    // drag.
                                    final int Cfg_Scl = Utils.ConstrainI(2, 800, Math.round(ADocx.ScaleValue(Prv_Cfg_Scl, Amount)));
                                    if (mIsPu1) {
                                        mDoc1.Cfg_Scl = Cfg_Scl;
                                    } else {
                                        mDoc2.Cfg_Scl = Cfg_Scl;
                                    }

                                }
                            });
                        }
                        uiValueScale.OnMove(DragBeg, DragEnd);
                    }

                } else if (Cmd == Cmd_Hsc) {
                    uiTimeWindow.OnMove(DragBeg, DragEnd);
                } else if (Cmd == Cmd_Sel) {
                    if (AIdex.mRangeMode) {
                        uiRangePicker.OnMove(DragBeg, DragEnd);
                    } else {
                        uiSelectPicker.OnMove(DragBeg, DragEnd);
                    }
                }
            }
        } else {
            Processed = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        }

        return Processed;
    }

    /**
     * Command id of the port button, kept apart from the drag ids 1 to 3 below.
     */
    static final int Cmd_Port = 0;

    /**
     * One-element arrays reused on each frame to pass the wave rectangle and document to the
     * shared range renderer without allocating.
     */
    final Rect[] __rc2s = new Rect[1];
    final ADocx[] __Docs = new ADocx[1];

    private final Rect Up_AllRect = new Rect();
    private final Rect Up_SenRect = new Rect(); // selPicker

    private final Rect Up_PortRect = new Rect(); // PortAnalMode

    private final Rect Up_HscRect = new Rect(); // X-axis box and scroll thumb
    private final Rect Up_TimRect = new Rect(); // X-axis numbers
    private final Rect Up_UniRect = new Rect(); // wave area

    static final int Cmd_Uni = 1; // wave area: drag to scroll or scale
    static final int Cmd_Hsc = 2; // X-axis scroll.
    static final int Cmd_Sel = 3; // selection / range picker

    // When dragging Uni, the first clear direction locks either scroll or scale.

    private static final int Up_GD_Time = 0; // horizontal drag scrolls the time axis.
    private static final int Up_GD_Scale = 1; // vertical drag scales the values.
    /**
     * -1 means undecided; it is set back to -1 on every Down.
     */
    private int Up_GrpDragMode = -1;

    /**
     * Looks up the device object for IDD through the activity's executor and updates record, then
     * document, from it; in index mode the stored data is drawn as it is.
     */
    private void Up_RenderPrepare() {
        if (!ADocx.IdexMode) {

            final MyExecutor mExecutor = mActivity.mExecutor;
            final Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);

            if (mIsPu1) {
                mRec1.Update(Pux); // it must be located BEFORE Doc->Update()!!
                mDoc1.Update(mRec1, Pux);
            } else {
                mRec2.Update(Pux); // it must be located BEFORE Doc->Update()!!
                mDoc2.Update(mRec2, Pux, false);
            }
        }
    }

    private void Up_RenderSelRect(Canvas c, Paint p) {
        {

            ADocx Doc;

            if (mIsPu1) {
                Doc = mDoc1;
            } else {
                Doc = mDoc2;
            }

            __rc2s[0] = Up_UniRect;
            __Docs[0] = Doc;
            // Draws the selection row for a single panel, count 1, using the document's reference
            // time and both picker controllers.
            AFragDiagEmgTest.RenderRngRect(c, p, mWindow, Up_SenRect, __rc2s, __Docs, 1, Doc.RefTs(), uiRangePicker, uiSelectPicker, 0, null, false);
        }
    }

    private void Up_RenderPortRect(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        Rect rc = Up_PortRect;
        final int rw = rc.width();
        final int rh = rc.height();

        final float TextSize = rh * 0.5f;

        float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
        // Caps the shared button text size at half the row height for this button only; the old
        // value is put back after drawing, so other buttons keep theirs.
        ACtrlUtil.mButtonMaxTextSize = Math.min(TextSize, OldMaxTextS);

        int l, r;
        // The button spans the middle third of the row: with rw 900 it runs from left + 300 to
        // left + 600.
        l = rc.left + rw * 1 / 3;
        r = rc.left + rw * 2 / 3;
        int FillColor = 0;
        // While the port command is active the button fills with a lightened red instead of the
        // flat color.
        if (Up_CtrlCmd == Cmd_Port) {
            FillColor = Utils.Lighten(Utils.Lighten(0xFFFF0000));
        }
        ACtrlUtil.CmdButton(c, p, UiRoot, this,
                Cmd_Port,
                l,
                rc.top,
                r,
                rc.bottom,
                PortNames[mDoc2.PortSelAnal],
                Up_CtrlCmd == Cmd_Port ? 1.0f : 0.0f,
                FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor,
                ACtrlUtil.ButtonShadowColor,
                ACtrlUtil.ButtonTextColor);

        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
    }

    private void Up_RenderHscRect(Canvas c, Paint p) {
        Rect rc = Up_HscRect;
        final int rh = rc.height();

        boolean Ctrling = Up_CtrlCmd == Cmd_Hsc;

        // Filled red while the scroll row is being dragged and grey otherwise; the arrow text
        // switches between white and black to match.
        Utils.DrawRect(c,
                rc,
                Ctrling ? 0xFFFF0000 : 0xFFCCCCCC,
                true,
                p);

        p.setTextSize(rh * 0.8f);
        p.setColor(Ctrling ? 0xFFFFFFFF : 0xFF000000);

        Utils.DrawTextSingle(c,
                rc.left + rh * 0.3f,
                rc.top + rh * 0.5f,
                16,
                "⇦",
                p);

        Utils.DrawTextSingle(c,
                rc.right - rh * 0.3f,
                rc.top + rh * 0.5f,
                18,
                "⇨",
                p);
    }

    private void Up_RenderTimRect(Canvas c, Paint p) {
        Rect rc = Up_TimRect;
        final int rw = rc.width();

        ADocx Doc;
        ARecx Rec;

        if (mIsPu1) {
            Doc = mDoc1;
            Rec = mRec1;
        } else {
            Doc = mDoc2;
            Rec = mRec2;
        }

        TS RefTs = Doc.RefTs();

        // Highlighted while scrolling, either through the scroll row or through a horizontal drag
        // on the wave area.
        boolean Ctrling = Up_CtrlCmd == Cmd_Hsc || (Up_CtrlCmd == Cmd_Uni && Up_GrpDragMode == Up_GD_Time);
        int InfoColor = Ctrling ? 0xFFFF0000 : Up_TimeTextColor;

        final float TextSize = rw / 25.0f;
        final float TextY = rc.exactCenterY();

        float x1 = 0 + 2.0f * TextSize;
        float x2 = rw - 2.0f * TextSize;

        p.setTextSize(TextSize);
        p.setColor(InfoColor);

        for (int iText = 0; iText < 3; iText++) {
            // Three labels sit at left, centre and right: with rw 1000, TextSize is 40, x1 is 80
            // and x2 is 920, so the labels land 80, 500 and 920 px past rc.left.
            float x = x1 + (x2 - x1) * iText / 2.0f;

            // Each label shows the time at its own x, converted with the document's reference time
            // and the record's total duration.
            float Seconds = UiProcessor.PixelsToSeconds(RefTs, Rec.TotalSeconds(), rc.left + x, rc, false);

            // Two decimals: 3.5 seconds prints as 3.50s and 12.345 as 12.35s.
            String Text = String.format("%04.2fs", Seconds);

            Utils.DrawTextSingle(
                    c,
                    rc.left + x,
                    TextY,
                    UAncHH,
                    Text,
                    p
            );
        }
    }

    /**
     * Plots the selected channels of the record's sample pool as line segments in the wave area,
     * with optional scale labels; every channel is drawn into the same rectangle, so the all-ports
     * view overlays four colored traces.
     */
    void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY) {
        Rect rc = Up_UniRect;
        final int rw = rc.width();
        final int rh = rc.height();

        Paint.Style RStyle = Paint.Style.STROKE, OStyle = p.getStyle();
        float OStrokeW = p.getStrokeWidth(),
                RStrokeW = Utils.ConstrainI(1, 3, Math.round(rh * 0.01f));

        // Color index matches channel index A.
        final int[] Colors = __Graph_Colors;
        Colors[0] = 0xFFDD3333;
        Colors[1] = 0xFF33BB33;
        Colors[2] = 0xFF3333FF;
        Colors[3] = 0xFFFF00FF;

        float AddX = rc.left;

        ADocx Doc;
        ARecx Rec;

        if (mIsPu1) {
            Doc = mDoc1;
            Rec = mRec1;
        } else {
            Doc = mDoc2;
            Rec = mRec2;
        }

        TS RefTs = Doc.RefTs();

        int PoolLen = mIsPu1 ? mRec1.PoolLen : mRec2.PoolLen;

        int Scale = mIsPu1 ? mDoc1.Cfg_Scl : mDoc2.Cfg_Scl;

        float[] PoolBuf = mIsPu1 ? mRec1.PoolBuf : mRec2.PoolBuf;

        // Rebuild the cached scale labels when the unit or the scale changes.
        if (UnitStrChanged || __PrevScale != Scale) {
            __PrevScale = Scale;
            __ScaleString = String.valueOf(__PrevScale) + UnitStr;
            __Scale0String = "0" + UnitStr;
        }

        // Reads the pool while holding its monitor, so any writer that synchronizes on the same
        // array can't change it mid-plot.
        synchronized (PoolBuf) {

            int APos = 0;
            int AEnd = 1;

            // Channel range is [APos, AEnd): Pu1 draws channel 0 only, and Pu2 draws the selected
            // port or, at selection 4, channels 0 to 3.
            if (mIsPu1 == true) {
                APos = 0;
                AEnd = 1;
            } else if ((mDoc2.PortSelAnal) < 4) {
                APos = mDoc2.PortSelAnal;
                AEnd = APos + 1;
            } else {
                APos = 0;
                AEnd = 4;
            }

            boolean FirstVertex;


            for (int A = APos; A < AEnd; A++) {

                FirstVertex = true;

                int t = rc.top;
                int b = rc.bottom;

                // Zero sits on the vertical middle and WavH is half the height: with t 100 and b
                // 301, AddY is 200 and WavH is 100.
                float AddY = (t + b - 1) * 0.5f;
                float WavH = (b - t - 1) * 0.5f;

                // waveform frame
                Utils.DrawRect(c,
                        rc.left,
                        t,
                        rc.right,
                        b,
                        0xFFCCCCCC,
                        false,
                        p);

                // Clipping keeps values beyond the scale from drawing outside the wave area; the
                // matching restore comes after the paint is reset.
                c.save(Canvas.CLIP_SAVE_FLAG);
                // crop to top and bottom
                c.clipRect(
                        rc.left,
                        t,
                        rc.right,
                        b);

                // draw wave
                if (OStyle != RStyle) {
                    p.setStyle(RStyle);
                }
                if (OStrokeW != RStrokeW) {
                    p.setStrokeWidth(RStrokeW);
                }
                p.setColor(Colors[A]);

                float x2 = 0.0f;
                float y2 = 0.0f;

                // Samples NumVertexSamples + 1 evenly spaced x positions, so both edges of the
                // area get a vertex.
                for (int iVert = 0; iVert <= NumVertexSamples; iVert++) {

                    // Maps the pixel x to a fractional sample index in the pool.
                    float Index = UiProcessor.PixelsToData(RefTs, Rec, rc.left + rw * iVert / NumVertexSamples, rc, false);

                    int Index1 = (int) Index;

                    int Index2 = Index1 + 1;
                    // Positions before the start of the data are skipped, and the trace ends at
                    // the first position whose following sample lies past PoolLen.
                    if (Index1 < 0) {
                        continue;
                    }
                    if (Index2 >= PoolLen) {
                        break;
                    }

                    // Linear interpolation: index 10.25 blends samples 10 and 11 as F1 + 0.25 ×
                    // (F2 − F1).
                    float Factor = Index - Index1;

                    float F1, F2;

                    // Pu2 stores four interleaved channels per sample
                    if (mIsPu1) {
                        F1 = PoolBuf[Index1];
                        F2 = PoolBuf[Index2];
                    } else {
                        // Sample i of channel A sits at i*4 + A; for example, sample 10 of channel
                        // 2 is element 42.
                        F1 = PoolBuf[Index1 * 4 + A];
                        F2 = PoolBuf[Index2 * 4 + A];
                    }

                    float Y = F1 + ((F2 - F1) * Factor);

                    float x1 = x2;
                    float y1 = y2;
                    // Uses rw − 1 so the last vertex lands on the area's last pixel column.
                    x2 = AddX + (rw - 1) * iVert / NumVertexSamples;

                    // A value equal to Scale reaches the top edge and −Scale the bottom; with AddY
                    // 200, WavH 100 and Scale 50, a value of 25 plots at y 150.
                    y2 = AddY + (-Y * WavH / Scale);

                    // The first valid point only seeds x2 and y2, so the zeros set before the loop
                    // are never drawn.
                    if (FirstVertex) {
                        FirstVertex = false;
                    } else {
                        c.drawLine(x1, y1, x2, y2, p);
                    }
                }

                if (OStyle != RStyle) {
                    p.setStyle(OStyle);
                }
                if (OStrokeW != RStrokeW) {
                    p.setStrokeWidth(OStrokeW);
                }

                // restore from ClipRect
                c.restore();


                if (!WithGridY)
                    continue;

                // Labels turn red while a vertical drag is scaling the values.
                boolean Ctrling = Up_CtrlCmd == Cmd_Uni && Up_GrpDragMode == Up_GD_Scale;
                int InfoColor = Ctrling ? 0xFFFF0000 : Up_RawGridTextColor;

                float MaxTextS = rh * 0.1f;
                // Since b − t equals rh, the size is in effect the smaller of 10% of the height
                // and rw/25.
                float TextS = Math.min(MaxTextS, Math.min((b - t) * 0.2f, rw / 25.0f));

                p.setTextSize(TextS);

                float TextX = rc.left + 2.5f * TextS;

                p.setColor(InfoColor);

                float InsetH = Math.max(2.0f, (b - t) * 0.02f);

                // The top label shows the full-scale value with its unit just inside the top edge,
                // and the second marks zero on the centre line.
                Utils.DrawTextSingle(
                        c,
                        TextX,
                        t + InsetH,
                        UAncH0,
                        __ScaleString,
                        p);

                Utils.DrawTextSingle(
                        c,
                        TextX,
                        AddY,
                        UAncHH,
                        __Scale0String,
                        p);
            } // end of for ABC
        } // end of synchronized

    }

    /**
     * Cached label strings, rebuilt in Up_RenderRaw only when the unit or the scale changes.
     */
    private String __ScaleString;
    private String __Scale0String;

    /**
     * -1 marks that no labels have been built yet.
     */
    private int __PrevScale = -1;

    private static final int Up_NumVertexSamples = 384;

    private final int[] __Graph_Colors = new int[4];
}
