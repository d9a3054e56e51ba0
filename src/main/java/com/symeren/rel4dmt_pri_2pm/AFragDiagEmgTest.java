/*
 * Shows one EMG recording as an interactive panel with a range bar on top, a main graph, a strip
 * of time or frequency labels, a horizontal bar below and a vertical scale bar on the right. On
 * each frame, OnDraw lays these rectangles out from the control's outer rect and registers each
 * touch region the first time it is drawn. It then hands off to Up_Render, which advances the
 * record and document, draws the graph for the current GrpMode and finishes with the range bar.
 * OnCmdDragEvent routes each touch region's Down, Move, Up and Cancel events to helper objects
 * that edit the shared EmgTest document. It snapshots the scale fields on Down so a drag always
 * scales from its starting values. Up_RenderGraph reads samples from paged cache files while
 * holding the record's data lock, and either interpolates between samples or picks peak samples,
 * depending on how many samples share one vertex.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/*package*/ class AFragDiagEmgTest extends AFragDiag
{
	/**
	 * True only when the runtime class has exactly this class's simple name, so any subclass
	 * instance gets false. True enables the range statistics lines and the vertical raw-offset
	 * drag. False enables the marker circles in the RMS and %MVIC graphs when the EMG test mode is
	 * 2.
	 */
	protected       boolean		mIsTestFrag = AFragDiagEmgTest.class.getSimpleName().equals(getClass().getSimpleName());

    /**
     * Command ids for the four touch regions. Each is registered with UiRoot.Add, comes back as
     * Cmd in OnCmdDragEvent, and is kept in Up_CtrlCmd while that region is being dragged.
     */
    static final int    Cmd_Rng     =  0;
    static final int    Cmd_Hsc     =  1;
    static final int    Cmd_Vsc     =  2;
    static final int    Cmd_Uni     =  3;

    /**
     * Graph modes double as indices into GrpMode_Strs and must stay within 0..GrpMode_Cnt-1,
     * because tap cycling wraps with modulo GrpMode_Cnt.
     */
    static final int    GrpMode_Raw =  0;
    static final int    GrpMode_Rms =  1;
    static final int    GrpMode_Fft =  2;
    static final int    GrpMode_Rth =  3;
    static final int    GrpMode_Cnt =  4; // Number of graph modes

    /**
     * Current graph mode. Up_Render drops it from GrpMode_Rth back to GrpMode_Rms whenever the EMG
     * test mode read from the record is below 3.
     */
    protected       int			GrpMode = GrpMode_Rms;
    /**
     * Drag direction locked for the current gesture on the main graph. It is reset to none on Down
     * and fixed by the first Move that passes the detection threshold. On Up it decides whether
     * the gesture was a tap or the end of a time scroll.
     */
    private   		int			Up_CtrlDir;
    static final int    Up_CtrlDirNone  = 0;
    static final int    Up_CtrlDirHorz  = 1;
    static final int    Up_CtrlDirVert  = 2;
    /**
     * Region currently under the finger, or -1 when none. The render methods compare against it to
     * paint the active bar and its labels red.
     */
    private         int         Up_CtrlCmd = -1;
    private static final int    Up_FrameColor = 0xFF000000;
    private static final int    Up_RawGridTextColor = 0xFF888888;
    private static final int    Up_RmsGridTextColor = 0xFF888888;
    private static final int    Up_TimeTextColor = 0xFF444444;
    private static final String[]   GrpMode_Strs =
     		{"BPF", "RMS", "FFT", "%MVIC"};

    /**
     * Vertex budgets for the graph trace. The render methods pass one eighth of these, 2048, as
     * the vertex maximum, which Up_RenderGraph caps further at the graph width.
     */
    private static int      Up_NumVertexSamples_Raw = 16384;
    private static int      Up_NumVertexSamples_Rms = 16384;

    /**
     * Refreshed from EmgTest.IntDps on every render.
     */
    private             int         IntDps;
    /**
     * Wall-clock time of the previous record update. Because it starts at zero, the first frame's
     * delta is clamped to the 5000 ms cap.
     */
    private             long        PrevMs;

    /**
     * Snapshot of the document's scale and offset fields, taken on every Down event. The scale
     * listener and the raw-offset drag compute from these values rather than the live ones, so
     * repeated Move events in one drag do not compound. For example, two OnScale calls with the
     * same Amount give the same result.
     */
    private             float       Prv_RawScale;
    private             float       Prv_RawOffset;
    private             float       Prv_RmsScaleUi;
    private             int         Prv_RmsThresScale;
    private             int         Prv_FftScale10;

    private             float       SelStr_Val = -32767.0F;
    private             String      SelStr_Str = "";

    /**
     * Copies the five scale and offset fields out of mDoc. OnCmdDragEvent calls it before starting
     * any helper, so the Prv_ values always describe the state at the start of the current
     * gesture.
     */
    private void SaveGraphStats()
    {
        Prv_RawScale = mDoc.RawScale;
        Prv_RawOffset = mDoc.RawOffset;
        Prv_RmsScaleUi = mDoc.RmsScaleUi;
        Prv_RmsThresScale = mDoc.RmsThresScale;
        Prv_FftScale10 = mDoc.FftScale10;
    }

    /**
     * Writes the snapshot back into mDoc and recomputes RmsScale from RmsScaleUi through
     * EmgTest.RmsScaleCorrect, keeping the derived RMS scale consistent with its UI value.
     */
    private void LoadGraphStats()
    {
        mDoc.RawScale = Prv_RawScale;
        mDoc.RawOffset = Prv_RawOffset;
        mDoc.RmsScaleUi = Prv_RmsScaleUi;
        mDoc.RmsScale = EmgTest.RmsScaleCorrect(mDoc.RmsScaleUi);
        mDoc.RmsThresScale = Prv_RmsThresScale;
        mDoc.FftScale10 = Prv_FftScale10;
    }

    /**
     * Casts the generic record and document to EmgRecx and EmgTest, so passing any other types
     * throws ClassCastException here. IDD is then replaced by whatever mRec.GetIdd returns for it,
     * and OnDraw uses that IDD to test for and fetch the EMG device.
     */
    AFragDiagEmgTest(MainActivity Activity, ARecx _Rec, ADocx _Doc)
    {
        super(Activity, 20220000);
	    mRec = (EmgRecx)_Rec;
        mDoc = (EmgTest)_Doc;
		IDD = mRec.GetIdd(IDD);
    }

	@Override
	void OnCreate(boolean FirstCreate)
    {
        super.OnCreate(FirstCreate);
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId)
    {
        return super.OnCommand(Ctrl, CtrlId);
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        // While AIdex.mSaving is set, nothing is drawn and no region is registered for the frame.
        if (AIdex.mSaving)
        {
            return;
        }
        Rect rc = mCtrlRectOut;
        // The layout below is rebuilt from mCtrlRectOut on every draw, so all the Up_ rects always
        // follow the current control size.
        int Inset = GetGeneralMargin();
        Up_AllRect.set(rc);
        Up_AllRect.inset(Inset, Inset);
        // The minimum bar thickness is the smaller of 5% of the window height wh and 20% of the
        // inset panel height. For example, wh 1000 and a panel 400 high give min(50, 80) = 50.
        int MinThk = Math.round(Math.min(wh * 0.05F, Up_AllRect.height() * 0.20F));
        // The thickness is the larger of that minimum and 10% of the panel height, with the low
        // bit set to make it odd. Continuing the example, max(50, 40) = 50 becomes 51, so Thkness2
        // is 25 and Gap is round(7.65) = 8.
        int Thkness = Math.max(MinThk, Math.round(Up_AllRect.height() * 0.10F)) | 0x01;
        int Thkness2 = Thkness/2;
        int Gap = Math.round(Thkness * 0.15F);
        // Leaves room on the right for the vertical scale bar, which is Thkness wide, plus one
        // Gap. Every horizontal element below ends at this x.
        int UniRight = Up_AllRect.right - Thkness - Gap;
        Up_RngRect.set(Up_AllRect);
        Up_RngRect.right = UniRight;
        Up_RngRect.bottom = Up_RngRect.top + Thkness;
        // A region is added only when UiRoot has none for this control and command, so each region
        // is registered once. The RectF passed is a new copy of the bounds at that moment.
        if (UiRoot.FindFast(this, Cmd_Rng) == null)
        {
            UiRoot.Add(new RectF(Up_RngRect), this, Cmd_Rng);
        }
        // The main graph starts one bar and one gap below the top and ends Thkness + Gap +
        // Thkness2 above the bottom. With 51, 8 and 25, its top moves down 59 and its bottom moves
        // up 84, leaving room for the time strip and the horizontal bar.
        Up_UniRect.set(Up_AllRect);
        Up_UniRect.right = UniRight;
        Up_UniRect.top += Thkness + Gap;
        Up_UniRect.bottom -= Thkness + Gap + Thkness2;
        if (UiRoot.FindFast(this, Cmd_Uni) == null)
        {
            UiRoot.Add(new RectF(Up_UniRect), this, Cmd_Uni);
        }
        // The time-label strip is Thkness2 tall and sits directly under the main graph with no
        // gap.
        Up_TimRect.set(Up_AllRect);
        Up_TimRect.right = UniRight;
        Up_TimRect.top = Up_UniRect.bottom;
        Up_TimRect.bottom = Up_TimRect.top + Thkness2;
        // The horizontal bar starts one gap below the time strip and is Thkness tall. In the
        // example, the graph bottom at bottom-84 plus 25, plus 8, plus 51 ends exactly at the
        // inset bottom.
        Up_HscRect.set(Up_AllRect);
        Up_HscRect.right = UniRight;
        Up_HscRect.top = Up_TimRect.bottom + Gap;
        Up_HscRect.bottom = Up_HscRect.top + Thkness;
        if (UiRoot.FindFast(this, Cmd_Hsc) == null)
        {
            UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc);
        }
        // The vertical bar hugs the right edge, is Thkness wide and spans only the main graph's
        // height, not the range or horizontal bars.
        Up_VscRect.set(Up_AllRect);
        Up_VscRect.left = Up_VscRect.right - Thkness;
        Up_VscRect.top = Up_UniRect.top;
        Up_VscRect.bottom = Up_UniRect.bottom;
        if (UiRoot.FindFast(this, Cmd_Vsc) == null)
        {
            UiRoot.Add(new RectF(Up_VscRect), this, Cmd_Vsc);
        }
        // Splits the main graph into an upper and a lower half at its centre line.
        Up_RawRect.set(Up_UniRect);
        Up_RawRect.bottom = Up_UniRect.centerY();
        Up_RmsRect.set(Up_UniRect);
        Up_RmsRect.top = Up_RawRect.bottom;
        // Only devices that BlueInfo reports as EMG are rendered. The device is looked up by IDD
        // on the activity's executor and passed through to Up_RenderPrepare.
        if (BlueInfo.IsEmg(IDD))
        {
            MyExecutor mExecutor = mActivity.mExecutor;
            Emg_Dev Emg;
            {
                Emg = mExecutor.Emg_FromIdd(IDD);
            }
            Up_Render(c, p, UiRoot, UiDown, Emg);
        }
    }

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
    {
        // Events for any other control go to the base class, whose result is returned. Every path
        // for this control returns false.
        if (Ctrl != this)
        {
            return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        }
        EmgTest.IntDps(mRec.Dps);
        // %MVIC mode may be entered only when the record's EMG test mode is 3 or more. Tap cycling
        // reads this flag.
        boolean IsThresGraph = (GetEmgMode() >= 3);
        // Set on every event, including Up, and cleared again at the start of the Up/Cancel
        // branch, so only Down and Move leave a region marked active.
        Up_CtrlCmd = Cmd;
        if (Evt == ACtrl.CmdDragEvent.Down)
        {
            // The snapshot must be taken before any helper starts, because the value-scale
            // listener and the offset drag both read Prv_ fields.
            SaveGraphStats();
            if (Cmd == Cmd_Uni)
            {
                // No direction is known yet, so the gesture can still end as a tap that changes
                // the graph mode.
                Up_CtrlDir = Up_CtrlDirNone;
            }
            else if (Cmd == Cmd_Rng)
            {
                // The same AIdex.mRangeMode test selects the helper on Down, Move and Up. The
                // whole gesture therefore goes to one picker as long as the flag does not change
                // mid-drag.
                if (AIdex.mRangeMode)
                {
                    uiRangePicker.OnEnter(Up_RngRect, mDoc, DragBeg, DragEnd);
                }
                else
                {
                    uiSelectPicker.OnEnter(Up_RngRect, mDoc, DragBeg, DragEnd);
                }
            }
            else if (Cmd == Cmd_Hsc)
            {
                uiTimeWindow.OnEnter(Up_HscRect, mDoc, DragBeg, DragEnd);
            }
            else if (Cmd == Cmd_Vsc)
            {
                // The listener is told a scale Amount and applies it only to the field of the
                // current GrpMode. It always starts from the snapshot value and then clamps the
                // result.
                uiValueScale.OnEnter(Up_VscRect, mDoc, DragBeg, DragEnd, new UiValueScale.Listener()
                {
                    @Override
                    public void OnScale(float Amount)
                    {
                        switch (GrpMode)
                        {
                            case GrpMode_Raw:
                            {
                                // The raw scale is the span of data units over the full graph
                                // height, kept within 10..100000.
                                mDoc.RawScale = ADocx.ScaleValue(Prv_RawScale, Amount);
                                mDoc.RawScale = Utils.ConstrainF(10.0F, 100000.0F, mDoc.RawScale);
                            }
                            break;
                            case GrpMode_Rms:
                            {
                                // The RMS UI scale is kept within 2..100000. RmsScale, which
                                // Up_RenderRms actually draws with, is then derived from it.
                                mDoc.RmsScaleUi = ADocx.ScaleValue(Prv_RmsScaleUi, Amount);
                                mDoc.RmsScaleUi = Utils.ConstrainF(2.0F, 100000.0F, mDoc.RmsScaleUi);
                                mDoc.RmsScale = EmgTest.RmsScaleCorrect(mDoc.RmsScaleUi);
                            }
                            break;
                            case GrpMode_Fft:
                            {
                                // FftScale10 is stored in tenths, since Up_RenderFft divides by
                                // FftScale10 * 0.1. The clamp 1..10000 therefore means a full
                                // scale of 0.1 to 1000.
                                mDoc.FftScale10 = Math.round(ADocx.ScaleValue(Prv_FftScale10, Amount));
                                mDoc.FftScale10 = Utils.ConstrainI(1, 10000, mDoc.FftScale10);
                            }
                            break;
                            case GrpMode_Rth:
                            {
                                // The threshold scale is clamped to 10..1000 before snapping. For
                                // example, 237.6 rounds to 238, and integer division then gives
                                // 230. The Math.max keeps the result at 10 or more.
                                float _Scale = ADocx.ScaleValue(Prv_RmsThresScale, Amount);
                                _Scale = Utils.ConstrainF(10.0F, 1000.0F, _Scale);
                                // Snap to multiples of 10
                                mDoc.RmsThresScale = Math.max(10, Math.round(_Scale) / 10 * 10);
                            }
                            break;
                        }
                    }
                });
            }
        }
        else if ((Evt == ACtrl.CmdDragEvent.Up) || (Evt == ACtrl.CmdDragEvent.Cancel))
        {
            // Clearing the active region stops the bars and labels drawing in red from the next
            // frame on.
            Up_CtrlCmd = -1;
            if (Cmd == Cmd_Uni)
            {
                // A direction that was never locked means the finger never moved past the
                // detection threshold, so the gesture counts as a tap.
                if (Up_CtrlDir == Up_CtrlDirNone)
                {
                    // A tap cycles through the graph modes
                    do
                    {
                        // Advances the mode with wrap-around. Outside Config.IdexBuild the FFT
                        // mode is stepped over, and the loop repeats while it lands on %MVIC
                        // without permission. For example, from RMS with FFT hidden and
                        // IsThresGraph false: 2 is skipped to 3, which is rejected, then 0 (raw).
                        // With permission, RMS goes straight to %MVIC. Raw and RMS are always
                        // accepted, so the loop ends.
                        GrpMode = (GrpMode + 1) % GrpMode_Cnt;
                        if (!Config.IdexBuild && (GrpMode == GrpMode_Fft))
                        {
                            GrpMode = (GrpMode + 1) % GrpMode_Cnt;
                        }
                    } while ((GrpMode == GrpMode_Rth) && !IsThresGraph);
                }
                else if (Up_CtrlDir == Up_CtrlDirHorz)
                {
                    // Only a horizontal drag needs an end call. A vertical drag has already
                    // written RawOffset during Move.
                    uiTimeScroll.OnLeave(DragBeg, DragEnd);
                }
            }
            else if (Cmd == Cmd_Rng)
            {
                if (AIdex.mRangeMode)
                {
                    uiRangePicker.OnLeave(DragBeg, DragEnd);
                }
                else
                {
                    uiSelectPicker.OnLeave(DragBeg, DragEnd);
                }
            }
            else if (Cmd == Cmd_Hsc)
            {
                uiTimeWindow.OnLeave(DragBeg, DragEnd);
            }
            else if (Cmd == Cmd_Vsc)
            {
                uiValueScale.OnLeave(DragBeg, DragEnd);
            }
        }
        else if (Evt == ACtrl.CmdDragEvent.Move)
        {
            if (Cmd == Cmd_Uni)
            {
                // Both deltas are measured from the drag start, not from the previous Move, so the
                // offset below is an absolute change from Prv_RawOffset.
                float DeltaH = DragEnd.x - DragBeg.x;
                float DeltaV = DragEnd.y - DragBeg.y;
                if (Up_CtrlDir == Up_CtrlDirNone)
                {
                    // Decide the drag direction once the finger moved far enough
                    float DetectDelta = mWindow.mUiScale * 10.0F;
                    // The threshold is 10 pixels times the window's UI scale. Bit 1 marks
                    // horizontal movement and bit 2 vertical. When both pass, the larger delta
                    // wins and a tie goes horizontal. For example, a UI scale of 2 gives 20 px,
                    // and dx 25 with dy 30 sets both bits and locks vertical.
                    int DetectBits = 0;
                    if (Math.abs(DeltaH) >= DetectDelta) {DetectBits |= 1;}
                    if (Math.abs(DeltaV) >= DetectDelta) {DetectBits |= 2;}
                    if (DetectBits != 0)
                    {
                        if (DetectBits == 1)
                        {
                            Up_CtrlDir = Up_CtrlDirHorz;
                        }
                        else if (DetectBits == 2)
                        {
                            Up_CtrlDir = Up_CtrlDirVert;
                        }
                        else
                        {
                            Up_CtrlDir = (Math.abs(DeltaH) >= Math.abs(DeltaV)) ? Up_CtrlDirHorz : Up_CtrlDirVert;
                        }
                    }
                }
                // Once locked, the direction holds for the rest of the gesture, even if the finger
                // later moves mostly the other way.
                if (Up_CtrlDir != Up_CtrlDirNone)
                {
                    // A vertical drag edits the offset only for this exact class in raw mode. In
                    // any other case it is silently ignored.
                    boolean CanModifyRawOffset = (mIsTestFrag && (GrpMode == GrpMode_Raw));
                    if (Up_CtrlDir == Up_CtrlDirHorz)
                    {
                        // The scroll helper starts lazily on the first horizontal Move, because
                        // Down could not yet tell a scroll from a tap.
                        if (!uiTimeScroll.Controlling)
                        {
                            uiTimeScroll.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd);
                        }
                        uiTimeScroll.OnMove(DragBeg, DragEnd);
                    }
                    else if (CanModifyRawOffset)
                    {
                        Rect RefRect = Up_UniRect;
                        // RawScale data units span the full graph height, so one pixel is RawScale
                        // / height units, and the offset moves twice that per pixel dragged. For
                        // example, RawScale 1000 over 500 px gives 2 units per pixel, so a 50 px
                        // drag adds 200 to Prv_RawOffset.
                        float BiasPerPixel = mDoc.RawScale / RefRect.height();
                        mDoc.RawOffset = Prv_RawOffset + 2.0F * DeltaV * BiasPerPixel;
                    }
                }
            }
            else if (Cmd == Cmd_Rng)
            {
                if (AIdex.mRangeMode)
                {
                    uiRangePicker.OnMove(DragBeg, DragEnd);
                }
                else
                {
                    uiSelectPicker.OnMove(DragBeg, DragEnd);
                }
            }
            else if (Cmd == Cmd_Vsc)
            {
                uiValueScale.OnMove(DragBeg, DragEnd);
            }
            else if (Cmd == Cmd_Hsc)
            {
                uiTimeWindow.OnMove(DragBeg, DragEnd);
            }
        }
        return false;
    }

    static int ColorFromFloats(float r, float g, float b)
    {
        return ColorFromFloats(r, g, b, 1.0F);
    }

    /**
     * Each component is expected in 0..1 and is scaled to 0..255 by rounding, then packed as
     * alpha, red, green, blue from high byte to low. For example, 0.5 becomes round(127.5) = 128,
     * which is 0x80.
     */
    static int ColorFromFloats(float r, float g, float b, float a)
    {
        int ir = Math.round(r * 0xFF);
        int ig = Math.round(g * 0xFF);
        int ib = Math.round(b * 0xFF);
        int ia = Math.round(a * 0xFF);
        return (ia<<24) + (ir<<16) + (ig<<8) + (ib<<0);
    }

    /**
     * Reads the record's "EmgTestMode" integer, defaulting to 0. In this class, mode 1 adds onset
     * lines to the range bar, mode 2 adds window markers in the subclass's RMS views, and 3 or
     * more allows %MVIC.
     */
    int GetEmgMode()
    {
        return mRec.GetXpInt("EmgTestMode", 0);
    }

    /**
     * The order matters: the data is updated first, then the bars and strip, the frame, the graph
     * for the mode, the info text, and finally the range bar, whose lines cross into the main
     * graph.
     */
    void Up_Render(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Emg_Dev Emg)
    {
        int EmgTestMode = GetEmgMode();
        IntDps = EmgTest.IntDps(mRec.Dps);
        {
            // Lets the document check and compute its range for the current EMG test mode before
            // anything in this frame reads the range statistics.
            mDoc.Range_CheckAndCalculate(mRec, EmgTestMode);
        }
        Up_RenderPrepare(Emg);
        Up_RenderHscRect(c, p);
        Up_RenderVscRect(c, p);
        Up_RenderTimRect(c, p);
        Utils.DrawRect(c, Up_UniRect, Up_FrameColor, false, p);
        // Prevents a stale %MVIC mode from surviving a change of EMG test mode to one that does
        // not allow it.
        if ((GrpMode == GrpMode_Rth) && (EmgTestMode < 3))
        {
            GrpMode = GrpMode_Rms;
        }
        switch (GrpMode)
        {
            case GrpMode_Raw:
            {
                Up_RenderRaw(c, p, true);
            }
            break;
            case GrpMode_Rms:
            {
                Up_RenderRms(c, p, true);
            }
            break;
            case GrpMode_Fft:
            {
                // The FFT is computed lazily, only once the array is null. If it is still null
                // after calculating, a stronger white veil is drawn instead of bars.
                if (mDoc.FftArray == null)
                {
                    mDoc.Fft_Calculate(mRec);
                }
                if (mDoc.FftArray != null)
                {
                    Up_RenderFft(c, p);
                    // The translucent veil is laid over the bars before the RMS trace, without
                    // grids, is drawn on top, so the trace stays at full strength over the
                    // spectrum.
                    Utils.DrawRect(c, Up_UniRect, 0x44FFFFFF, true, p);
                }
                else
                {
                    Utils.DrawRect(c, Up_UniRect, 0x88FFFFFF, true, p);
                }
                Up_RenderRms(c, p, false);
                // The out-of-range message appears only when the document is not running and no
                // spectrum could be produced. It is centred a quarter of the way down the graph,
                // sized by the smaller of width/25 and height/5.
                if ((mDoc.IsRunning() == false) && (mDoc.FftArray == null))
                {
                    {
                        Rect rc = Up_UniRect;
                        p.setColor(Up_TimeTextColor);
                        float TextS = Math.min(rc.width() / 25.0F, rc.height() / 5.0F);
                        p.setTextSize(TextS);
                        Utils.DrawTextSingle(c, rc.centerX(), rc.top + rc.height() * 0.25F, UAncHH, "Out of evaluative range.", p);
                    }
                }
            }
            break;
            case GrpMode_Rth:
            {
                Up_RenderRmsThres(c, p, true);
            }
            break;
        }

        // Info text is sized to one twenty-fifth of the graph width, with a margin of one tenth of
        // that from the frame.
        float InfoTextSize = Up_UniRect.width() / 25.0F;
        float InfoTextMargin = InfoTextSize * 0.1F;
        p.setTextSize(InfoTextSize);
        {
            {
                // The sample rate and time division are hidden in FFT mode, where the horizontal
                // axis is frequency rather than time.
                if (GrpMode != GrpMode_Fft)
                {
                    p.setColor(Up_RawGridTextColor);
                    String DpsText = String.format("DPS: %.1f", mRec.Dps);
                    Utils.DrawTextSingle(c,
                        Up_UniRect.right - InfoTextMargin,
                        Up_UniRect.bottom - InfoTextMargin,
                        UAnc11,
                        DpsText, // .. "DPS: 100.0"
                        p);
                    {
                        TS RefTs = mDoc.RefTs();
                        // The label is reformatted only when the window changes. Because
                        // Up_Window_Val starts at -1, the first frame always formats. The text
                        // shows Window times 0.1 with one decimal, so 30 gives "TDIV: 3.0s".
                        if (Up_Window_Val != RefTs.Window)
                        {
                            Up_Window_Val = RefTs.Window;
                            Up_Window_Str = String.format("TDIV: %.1fs", Up_Window_Val * 0.1F);
                        }
                        Utils.DrawTextSingle(c,
                            Up_UniRect.left + InfoTextMargin,
                            Up_UniRect.top + InfoTextMargin,
                            UAnc00,
                            Up_Window_Str, // .. "TDIV: 3.0s"
                            p);
                    }
                }
            }
            {
                // The mode name is placed 35% of the way across the graph, away from the DPS text
                // in the bottom-right corner and the TDIV text in the top-left.
                float InfoTextRawX = Up_UniRect.left + Up_UniRect.width() * 0.35F;
                float InfoTextX2 = Up_UniRect.left + Up_UniRect.width() * 0.65F;
                String GrpModeName = GrpMode_Strs[GrpMode];
                // Raw mode gets a blue name. Every other mode, including %MVIC through its own
                // branch, gets a darkened red.
                if (GrpMode == GrpMode_Rth)
                {
                    p.setColor(Utils.Darken(0xFFFF0000));
                }
                else if (GrpMode == GrpMode_Raw)
                {
                    p.setColor(0xFF0000FF);
                }
                else
                {
                    p.setColor(Utils.Darken(0xFFFF0000));
                }
                // In FFT mode the name goes at the top, leaving the bottom for the spectrum. All
                // other modes place it at the bottom edge.
                if (GrpMode == GrpMode_Fft)
                {
                    Utils.DrawTextSingle(c,
                        InfoTextRawX,
                        Up_UniRect.top + InfoTextMargin,
                        UAncH0,
                        GrpModeName,
                        p);

                }
                else
                {
                    Utils.DrawTextSingle(c,
                        InfoTextRawX,
                        Up_UniRect.bottom - InfoTextMargin,
                        UAncH1,
                        GrpModeName,
                        p);
                }
            }
		{
			// The range bar comes last so its vertical marker lines are painted over the graph
			// that was just drawn.
			Up_RenderRngRect(c, p);
		}
        }
    }

    private void Up_RenderPrepare(Emg_Dev Emg)
    {
        // Data advances only outside IdexMode. The elapsed time is clamped to 5000 ms and
        // converted to seconds, so 1000 ms before and 1250 ms now gives 0.25 s.
        if (ADocx.IdexMode == false)
        {
            long NowMs = System.currentTimeMillis();
            float DeltaTime = Math.min(5000, (NowMs - PrevMs)) / 1000.0F;
            PrevMs = NowMs;
            // Compares the flag before and after both updates and calls App_Notify only on a
            // false-to-true transition, so one start raises one notification.
            boolean WasNotified = ADocx.EmgTestStartNotified;
            {
                mRec.Update(Emg, DeltaTime);
                mDoc.Update(mRec, DeltaTime);
            }
            if ((WasNotified == false) && (ADocx.EmgTestStartNotified))
            {
                mActivity.App_Notify(true, 0L);
            }
        }
    }

    /**
     * One-element arrays reused on every frame, letting the single-document view call the
     * multi-document static renderer without allocating.
     */
    final Rect[] __rc2s = new Rect[1];
    final ADocx[] __Docs = new ADocx[1];
    final int[] __Grps = new int[1];
    private void Up_RenderRngRect(Canvas c, Paint p)
    {
        __rc2s[0] = Up_UniRect;
        __Docs[0] = mDoc;
        __Grps[0] = GrpMode;
        RenderRngRect(c, p, mWindow, Up_RngRect, __rc2s, __Docs, 1, mDoc.RefTs(), uiRangePicker, uiSelectPicker, GetEmgMode(), __Grps, mIsTestFrag);
    }

    /**
     * Static so that a view with several documents can share it. Entry i of rc2s, _Docs and
     * EmgGrpModes describes document i, and only the first NumDocs entries are read. Horizontal
     * positions always come from rc, while the vertical extent of the lines comes from each
     * document's graph rect.
     */
    static void RenderRngRect(Canvas c, Paint p, AWindow _Window, Rect rc, Rect[] rc2s, ADocx[] _Docs, int NumDocs, TS RefTs, UiRangePicker uiRangePicker, UiSelectPicker uiSelectPicker, int EmgTestMode, int[] EmgGrpModes, boolean EmgIsTestFrag)
    {
        Utils.DrawRect(c, rc, 0xFFCCCCCC, true, p);
        // With no documents only the grey background is drawn. The early return also protects the
        // _Docs[0] and rc2s[0] reads below.
        if (NumDocs <= 0) {return;}
        int ww = _Window.WinW;
        int wh = _Window.WinH;
        boolean CtrlingRange = uiRangePicker.Controlling;
        boolean CtrlingSelect = uiSelectPicker.Controlling;
        if (CtrlingRange)
        {
            if (uiRangePicker.PickingBegin)
            {
            }
        }
        if (CtrlingRange)
        {
            if (uiRangePicker.PickingBegin == false)
            {
            }
        }
        // The handle square is 10% of the bar height, at least 3 and forced odd. Its half insets
        // the fill clip. For example, a height of 51 gives 5, with a half of 2.
        int SqSize = Math.max(3, Math.round(rc.height() * 0.1F)) | 0x01;
        int SqSizeHalf = SqSize/2;
        // Every document is mapped to pixels with the first document's record length, so all
        // documents share one time axis.
        float UniTotalSeconds = _Docs[0].mMatchingRec.TotalSeconds();
        // RangeX and RangeY become the start and end pixels of the range. The fill is drawn only
        // when start is not right of end.
        float x1 = UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.RangeX, rc, false);
        float x2 = UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.RangeY, rc, false);
        if (x1 <= x2)
        {
            c.save(Canvas.CLIP_SAVE_FLAG);
            c.clipRect(rc.left + SqSizeHalf, rc.top + SqSizeHalf,
                rc.right - SqSizeHalf, rc.bottom - SqSizeHalf);
            {
                // While the range picker is active, the fill is a lightened red when the start is
                // being picked and a lightened blue for the end. Otherwise the fill is black.
                int RngFillColor;
                if (CtrlingRange)
                {
                    RngFillColor = Utils.Lighten(uiRangePicker.PickingBegin ? 0xFFFF0000 : 0xFF4444FF);
                }
                else
                {
                    RngFillColor = 0xFF000000;
                }
                Utils.DrawRect(c, x1, rc.top, x2, rc.bottom, RngFillColor, true, p);
            }
            c.restore();
        }
        // Blinking: lines are lightened during the first half of every 500 ms
        boolean LightenLines = (((int)(System.currentTimeMillis() % 500)) < 250);
        // Line width is 0.5% of the bar width, clamped to 1..5. For example, a width of 800 gives
        // 4.
        float LineWidth = Utils.ConstrainI(1, 5, Math.round(rc.width() * 0.005F));
        float OStrW = p.getStrokeWidth();
        for (int iDoc = 0;iDoc < NumDocs;iDoc++)
        {
            ADocx _Doc;
            ARecx _Rec;
            EmgTest eDoc;
            Rect rc2;
            {
                _Doc = _Docs[iDoc];
                // Null entries and documents that are not EmgTest are skipped, and their graphs
                // get no lines.
                if ((_Doc == null) || (_Doc instanceof EmgTest == false)) {continue;}
                _Rec = _Doc.mMatchingRec;
                eDoc = (EmgTest)_Doc;
                rc2 = rc2s[iDoc];
            }
            int GridT = rc2.top;
            int GridB = rc2.bottom;
            // FFT graphs have a frequency axis, so time markers would be meaningless there.
            if (EmgGrpModes[iDoc] == GrpMode_Fft) {continue;}
            {
                p.setStrokeWidth(LineWidth);
                if (EmgIsTestFrag)
                {
                    float GridAvr1, GridAvr2;
                    float GridMin, GridMax;
                    // When the range holds no samples, Smp1 equals Smp2. In that case, or when the
                    // range is inverted, all four statistic lines collapse onto x1 instead of
                    // being mapped from stale sample positions.
                    if ((eDoc.RngStats_Smp2 - eDoc.RngStats_Smp1 != 0) && (x1 <= x2))
                    {
                        GridMin = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_MinSmp, rc, false);
                        GridMax = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_MaxSmp, rc, false);
                        GridAvr1 = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_Avr1Smp, rc, false);
                        GridAvr2 = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_Avr2Smp, rc, false);
                    }
                    else
                    {
                        GridMin = GridMax = GridAvr1 = GridAvr2 = x1;
                    }
                    c.save(Canvas.CLIP_SAVE_FLAG);
                    // The clip spans from the range bar top to this document's graph bottom,
                    // letting the lines cross from the bar into the graph.
                    c.clipRect(rc.left, rc.top, rc.right, rc2.bottom);
                    p.setColor(LightenLines ? Utils.Lighten(0xFFCCCCCC) : 0xFFCCCCCC); // LineLightGray
                    c.drawLine(x1, GridT, x1, GridB, p);
                    c.drawLine(x2, GridT, x2, GridB, p);
                    p.setColor(LightenLines ? Utils.Lighten(0xFF444444) : 0xFF444444); // LineDarkGray
                    c.drawLine(GridAvr1, GridT, GridAvr1, GridB, p);
                    c.drawLine(GridAvr2, GridT, GridAvr2, GridB, p);
                    p.setColor(LightenLines ? Utils.Lighten(0xFF4488FF) : 0xFF4488FF); // LineLightBlue
                    c.drawLine(GridMin, GridT, GridMin, GridB, p);
                    p.setColor(LightenLines ? Utils.Lighten(0xFFFF0000) : 0xFFFF0000); // LineRed
                    c.drawLine(GridMax, GridT, GridMax, GridB, p);
                    c.restore();
                }
                else if (EmgTestMode == 1)
                {
                    c.save(Canvas.CLIP_SAVE_FLAG);
                    c.clipRect(rc.left, rc.top, rc.right, rc2.bottom);
                    for (int iLine = 0;iLine < 7;iLine++)
                    {
                        int DataPos;
                        int LineColor;
                        if (iLine == 0)
                        {
                            DataPos = eDoc.m2.Ons_Mark;
                            LineColor = 0xFF4488FF; // LineLightBlue
                        }
                        else if (iLine == 1)
                        {
                            DataPos = eDoc.m2.Ons_ActMark;
                            LineColor = 0xFF44CC44; // LineGreen
                        }
                        else
                        {
                            int SdMulThisLine = (iLine - 2) + 1;
                            DataPos = eDoc.m2.Ons_OnsMarks[SdMulThisLine];
                            if (eDoc.m2.CfgSd == SdMulThisLine)
                            {
                                LineColor = 0xFFFF00FF; // LinePurple
                            }
                            else
                            {
                                LineColor = 0xFF888888;
                            }
                        }
                        if (DataPos > 0)
                        {
                            float x = UiProcessor.DataToPixels(RefTs, _Rec, DataPos, rc, false);
                            if (LightenLines)
                            {
                                LineColor = Utils.Lighten(LineColor);
                            }
                            p.setColor(LineColor);
                            c.drawLine(x, GridT, x, GridB, p);
                        }
                    }
                    c.restore();
                }
                // Restores the caller's stroke width before the next document, so the handle code
                // below sees the original value.
                p.setStrokeWidth(OStrW);
            }
        }
        // Handle circles have a radius of (height - 1) / 2 and are centred on the bar. The clip is
        // widened by the radius so a handle at either end of the range is not cut off.
        int CircleRadius = (rc.height() - 1) / 2;
        int CircleY = rc.centerY();
        c.save(Canvas.CLIP_SAVE_FLAG);
        c.clipRect(rc.left - CircleRadius, rc.top - CircleRadius,
            rc.right + CircleRadius, rc.bottom + CircleRadius);
        Paint.Style OStyle = p.getStyle();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3.0F);
        for (int IsEnd = 0;IsEnd < 2;IsEnd++)
        {
            if (CtrlingRange)
            {
                // Handle 0 is the start and handle 1 the end. Only the handle being picked gets
                // its colour, red for the start and blue for the end, and every other handle is
                // grey.
                if (uiRangePicker.PickingBegin == (IsEnd == 0))
                {
                    p.setColor((IsEnd == 0) ? 0xFFFF0000 : 0xFF4444FF);
                }
                else
                {
                    p.setColor(0xFF888888);
                }
            }
            else
            {
                p.setColor(0xFF888888);
            }
            c.drawCircle(Math.round((IsEnd == 0) ? x1 : x2), CircleY, CircleRadius, p);
        }
        p.setStyle(OStyle);
        p.setStrokeWidth(OStrW);
        c.restore();
        if (CtrlingRange)
        {
            {
                // The overlay ring's radius is 10% of the smaller window side. It is centred on
                // the handle being dragged, which means x2 when the end is being picked.
                int OvRadius = Math.round(Math.min(ww, wh) * 0.1F);
                if (uiRangePicker.PickingBegin == false)
                {
                    x1 = x2;
                }
                int OvX = Math.round(x1);
                {
                    // The overlay is described through the window's OvRect fields: reset first,
                    // then set as an unfilled oval in the picker's colour.
                    _Window.OvRect_Reset();
                    _Window.OvRect_Fill = false;
                    _Window.OvRect_Oval = true;
                    _Window.OvRect_Color = (uiRangePicker.PickingBegin ? 0xFFFF0000 : 0xFF4444FF);
                    _Window.OvRect_Rect.set(
                        OvX - OvRadius, CircleY - OvRadius,
                        OvX + OvRadius, CircleY + OvRadius);
                }
            }
        }
        // In range mode no select marker is shown. Otherwise a blinking magenta line and dot mark
        // RefTs.Select.
        if (AIdex.mRangeMode) {return;}
        int GridSel = Math.round(UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.Select, rc, false));
        int GridSelColor = LightenLines ? Utils.Lighten(0xFFFF00FF) : 0xFFFF00FF;
        {
            // The select line runs from the first document's graph top to the last document's
            // graph bottom, crossing every stacked graph.
            int GridT = rc2s[0].top;
            int GridB = rc2s[Math.max(0, NumDocs - 1)].bottom;
            c.save(Canvas.CLIP_SAVE_FLAG);
            c.clipRect(rc.left, rc.top, rc.right, GridB);
            p.setColor(GridSelColor);
            p.setStrokeWidth(LineWidth);
            c.drawLine(GridSel, GridT, GridSel, GridB, p);
            p.setStrokeWidth(OStrW);
            c.restore();
        }
        {
            // The select dot's radius is (height + 1) / 2, one pixel larger than the handles' for
            // odd heights. The clip is widened the same way so the dot shows fully at either end
            // of the bar.
            int Radius = (rc.height() + 1) / 2;
            int sy = rc.centerY();
            c.save(Canvas.CLIP_SAVE_FLAG);
            c.clipRect(rc.left - Radius, rc.top - Radius,
                rc.right + Radius, rc.bottom + Radius);
            {
                p.setColor(GridSelColor);
                c.drawCircle(GridSel, sy, Radius, p);
            }
            c.restore();
            // While the select picker is active, a red ring 10% of the smaller window side is
            // placed around the select dot.
            if (CtrlingSelect)
            {
                int OvRadius = Math.round(Math.min(ww, wh) * 0.1F);
                {
                    _Window.OvRect_Reset();
                    _Window.OvRect_Fill = false;
                    _Window.OvRect_Oval = true;
                    _Window.OvRect_Color = 0xFFFF0000;
                    _Window.OvRect_Rect.set(
                        GridSel - OvRadius, sy - OvRadius,
                        GridSel + OvRadius, sy + OvRadius);
                }
            }
        }
    }

    /**
     * The horizontal bar turns red with white glyphs while it is being dragged, and grey with
     * black glyphs otherwise. The glyphs are sized at 80% of the bar height and inset 30% of that
     * height from each end.
     */
    private void Up_RenderHscRect(Canvas c, Paint p)
    {
        Rect rc = Up_HscRect;
        int rh = rc.height();
        boolean Ctrling = (Up_CtrlCmd == Cmd_Hsc);
        {
            Utils.DrawRect(c, rc, Ctrling ? 0xFFFF0000 : 0xFFCCCCCC, true, p);
        }
        {
            p.setTextSize(rh * 0.8F);
            p.setColor(Ctrling ? 0xFFFFFFFF : 0xFF000000);
            Utils.DrawTextSingle(c, rc.left + rh * 0.3F, rc.top + rh * 0.5F, UAnc0H, "\u21E6", p);
            Utils.DrawTextSingle(c, rc.right - rh * 0.3F, rc.top + rh * 0.5F, UAnc1H, "\u21E8", p);
        }
    }

    /**
     * Same scheme as the horizontal bar, turned vertical. Glyphs are 80% of the bar width and
     * inset 30% of the width from the top and bottom.
     */
    private void Up_RenderVscRect(Canvas c, Paint p)
    {
        Rect rc = Up_VscRect;
        int rw = rc.width();
        boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
        {
            Utils.DrawRect(c, rc, Ctrling ? 0xFFFF0000 : 0xFFCCCCCC, true, p);
        }
        {
            p.setTextSize(rw * 0.8F);
            p.setColor(Ctrling ? 0xFFFFFFFF : 0xFF000000);
            Utils.DrawTextSingle(c, rc.left + rw * 0.5F, rc.top + rw * 0.3F, UAncH0, "\u21E7", p);
            Utils.DrawTextSingle(c, rc.left + rw * 0.5F, rc.bottom - rw * 0.3F, UAncH1, "\u21E9", p);
        }
    }

    /**
     * Draws three labels, at the left margin, the centre and the right margin of the strip, with
     * the margin set to two text sizes. The labels turn red while the horizontal bar is dragged or
     * the graph is scrolled horizontally.
     */
    private void Up_RenderTimRect(Canvas c, Paint p)
    {
        Rect rc = Up_TimRect;
        int rw = rc.width();
        int rh = rc.height();
        boolean Ctrling = ((Up_CtrlCmd == Cmd_Hsc) || ((Up_CtrlCmd == Cmd_Uni) && (Up_CtrlDir == Up_CtrlDirHorz)));
        int InfoColor = Ctrling ? 0xFFFF0000 : Up_TimeTextColor;
        {
            float TextSize = Math.min(rw / 25.0F, rh * 0.9F);
            float TextY = rc.exactCenterY();
            float Margin = TextSize * 2.0F;
            float x1 = 0 + Margin;
            float x2 = rw - Margin;
            // Without a spectrum the bin count defaults to 500. With 500 bins the axis is labelled
            // 0, 250 and 500 Hz, and with any other count 0, 500 and 1000 Hz.
            int FftLength = (mDoc.FftArray == null) ? 500 : mDoc.FftArray.length;
            // In FFT mode with no spectrum the strip stays empty.
            if ((GrpMode == GrpMode_Fft) && (mDoc.FftArray == null))
            {} else
            {
                p.setTextSize(TextSize);
                p.setColor(InfoColor);
                TS RefTs = mDoc.RefTs();
                // _Scroll is the decoded scroll position minus Window. Each label adds Window * x
                // / rw to it, so a label near the right edge reads close to the decoded scroll
                // position.
                float _Scroll = TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds()) - RefTs.Window;
                for (int iText = 0; iText < 3; iText++)
                {
                    float x = (x1 + (x2-x1) * iText / 2.0F);
                    String Text;
                    if (GrpMode == GrpMode_Fft)
                    {
                        if (iText == 0)
                        {
                            Text = "0Hz";
                        }
                        else if (iText == 1)
                        {
                            Text = (FftLength == 500) ? "250Hz" : "500Hz";
                        }
                        else
                        {
                            Text = (FftLength == 500) ? "500Hz" : "1000Hz";
                        }
                    }
                    else
                    {
                        float Secs = _Scroll + RefTs.Window * x / rw;
                        // Formats to two decimals by hand, keeping the sign apart from the digits.
                        // For example, -1.234 gives -123, which splits into 1 and 23 for "-1.23".
                        // 2.05 gives 205, which splits into 2 and 5, padded to "2.05".
                        int IntSecs = Math.round(100 * Secs);
                        boolean Negative = IntSecs < 0;
                        if (Negative) {IntSecs = -IntSecs;}
                        int IntFrac = IntSecs % 100;
                        IntSecs = IntSecs / 100;
                        if (Negative)
                        {
                            Text = "-" + IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
                        }
                        else
                        {
                            Text = IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
                        }
                    }
                    Utils.DrawTextSingle(c, rc.left + x, TextY, UAncHH, Text, p);
                }
            }
        }
    }

    /**
     * Reads element Idx as two little-endian bytes at byte offset Idx * 2 of a paged file. The
     * page is the offset shifted right by mPageSizeBits, and the position inside the page is the
     * offset masked by mPageSizeMask. A page is fetched only when it differs from mPagePrev. The
     * short cast sign-extends, so bytes 0x34 and 0xFF give -204.
     */
    static int Cache_Int16(PagedCacheFile Cache, int Idx)
    {
        int FilePos = Idx * 2;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage)
        {
            Cache.GetLive(iPage);
        }
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int UInt16Val = ((CacheBuf[CachePos+1] & 0xFF) << 8) + (CacheBuf[CachePos + 0] & 0xFF);
        return (short)UInt16Val;
    }

    /**
     * Same paging as Cache_Int16, with four little-endian bytes at Idx * 4 assembled into an int.
     * All 32 bits are kept, so no sign extension is needed.
     */
    static int Cache_Int32(PagedCacheFile Cache, int Idx)
    {
        int FilePos = Idx * 4;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage)
        {
            Cache.GetLive(iPage);
        }
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int Int32Val = ((CacheBuf[CachePos + 3] & 0xFF) << 24) + ((CacheBuf[CachePos + 2] & 0xFF) << 16) + ((CacheBuf[CachePos + 1] & 0xFF) << 8) + (CacheBuf[CachePos + 0] & 0xFF);
        return Int32Val;
    }

    /**
     * Assembles four little-endian bytes exactly as Cache_Int32 does, then reinterprets the bits
     * as an IEEE float.
     */
    static float Cache_Float(PagedCacheFile Cache, int Idx)
    {
        int FilePos = Idx * 4;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage)
        {
            Cache.GetLive(iPage);
        }
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int Int32Val = ((CacheBuf[CachePos + 3] & 0xFF) << 24) + ((CacheBuf[CachePos + 2] & 0xFF) << 16) + ((CacheBuf[CachePos + 1] & 0xFF) << 8) + (CacheBuf[CachePos + 0] & 0xFF);
        return Float.intBitsToFloat(Int32Val);
    }

    /**
     * VScale is the number of data units spanned by the rect's height. GOff is the fraction of the
     * height, from the bottom, where the value DOff is drawn. DataType 0 reads raw 16-bit samples,
     * 1 reads RMS floats, and 10 reads the same RMS floats as a percent of the threshold. The
     * trace is drawn first, then the vertical divisions and horizontal grid lines.
     */
    void Up_RenderGraph(Canvas c, Paint p, Rect rc, int DataType, float VScale, float GOff, float DOff, int NumVerticesMax, int LineColor, float LineWidth, int NumVGrids, int VGridLineColor, int VGridTextColor, boolean VGridTextLeft, boolean VGridUnitInteger, int NumHDivs, int HDivLineColor)
    {
        int rw = rc.width();
        int rh = rc.height();
        // SclY is negative because screen y grows downward. AddY is the pixel row for DOff. For
        // example, with rh 400, GOff 0.5 and VScale 1000, the row sits 200 px above the bottom,
        // SclY is -0.4, and DOff + 500 lands on the top edge.
        float SclY = -rh / VScale;
        int AddX = rc.left;
        int AddY = Math.round(rc.bottom - 1 - rh * GOff);
        // The lock covers all pool reads and Dat_Read checks, because the Cache_ helpers move the
        // file's shared page cursor.
        synchronized (mRec.Dat_Sync)
        {
            PagedCacheFile SPoolBuf;
            PagedCacheFile FPoolBuf;
            {
                if (DataType == 0) //~ Raw     .. Int16 type
                {
                    SPoolBuf = mRec.Dat_PoolFile.fm;
                    FPoolBuf = null;
                }
                else if (DataType == 1) //~ Rms .. Float type
                {
                    SPoolBuf = null;
                    FPoolBuf = mRec.Rms_PoolFile.fm;
                }
                else if (DataType == 10) //~ %MVIC .. Float type
                {
                    SPoolBuf = null;
                    FPoolBuf = mRec.Rms_PoolFile.fm;
                }
                else {return;}
            }
            TS RefTs = mDoc.RefTs();
            // Converts samples to a percent of the applied threshold for DataType 10. For example,
            // a threshold of 50 gives a ratio of 2, so a sample of 25 reads 50%.
            float Thres = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
            float ToThresRatio = 100.0F / Thres;
            // Track the first and last sample indices the trace touched. The raw auto-offset below
            // averages exactly that span.
            int SumDataBeg = -1;
            int SumDataEnd = -1;
            boolean FirstVertex = true;
            Paint.Style RStyle = Paint.Style.STROKE;
            Paint.Style OStyle = p.getStyle();
            if (OStyle != RStyle) {p.setStyle(RStyle);}
            float OStrokeW = p.getStrokeWidth();
            p.setStrokeWidth(LineWidth);
            p.setColor(LineColor);
            c.save(Canvas.CLIP_SAVE_FLAG);
            c.clipRect(rc);
            {
                float x1, y1;
                float x2 = 0;
                float y2 = 0;
                // At most one vertex per pixel column. DataFrom is the first sample at the left
                // edge, clamped to zero, and is where the compressed-mode scan begins.
                int NumVertexSamples = Math.min(rw, NumVerticesMax);
                int DataFrom = Math.max(0, Math.round(UiProcessor.PixelsToData(RefTs, mRec, rc.left, rc, false)));
                {
                    boolean CompForLow = true;
                    boolean CompSinWidthMajor = true;
                    float CompFilterd = 0; //~ LowPass Filtered(CompFilterd)
                    // _Dpp is the number of samples in the visible window, and the filter weight
                    // is vertices per sample. For example, 800 vertices over 5000 samples give
                    // weights of 0.16 new to 0.84 old, and compressed mode is used because 5000 >
                    // 800.
                    float _Dpp = mRec.TimeToData(RefTs.Window);
                    float CompFilterCoef2 = Math.min(1.0F, NumVertexSamples / _Dpp);
                    float CompFilterCoef1 = 1.0F - CompFilterCoef2;
                    boolean IsCompressed = _Dpp > NumVertexSamples;
                    int iVert;
                    // Skip vertices that lie before the first data sample
                    for (iVert = 0;iVert <= NumVertexSamples;iVert++)
                    {
                        // Vertex pixels use integer division. The loop leaves iVert at the first
                        // vertex whose sample index is not negative, so the trace begins where the
                        // recording begins.
                        float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
                        if (fIndex >= 0) {break;}
                    }
                    if (IsCompressed)
                    { // .. [Compressed Mode] more samples than vertices: each vertex takes the sample deviating most from a low-pass filtered level
                        for (;iVert <= NumVertexSamples;iVert++)
                        {
                            float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
                            // The first vertex beyond the last read sample, Dat_Read - 1, ends the
                            // trace, so it stops at the newest data.
                            if (fIndex <= mRec.Dat_Read - 1)
                            {
                                int ix = (int)fIndex;
                                if (SumDataBeg < 0) {SumDataBeg = ix;}
                                if (SumDataEnd < ix) {SumDataEnd = ix;}
                                float Data;
                                {
                                    if (SPoolBuf != null)
                                    {
                                        Data = Cache_Int16(SPoolBuf, ix);
                                    }
                                    else
                                    {
                                        Data = Cache_Float(FPoolBuf, ix);
                                    }
                                    if (DataType == 10)
                                    {
                                        Data *= ToThresRatio;
                                    }
                                }
                                float MaxSinWidth = 0;
                                // Scans every sample since the previous vertex through the filter
                                // and keeps the one farthest from the filtered level. For example,
                                // deviations of 2, 7 and 1 pick the second sample. With
                                // CompSinWidthMajor true the sign test is bypassed, and
                                // CompForLow, toggled each vertex, would only matter if it were
                                // false.
                                for (int i = Math.min(ix, DataFrom);i <= ix;i++)
                                {
                                    float Data2;
                                    {
                                        if (SPoolBuf != null)
                                        {
                                            Data2 = Cache_Int16(SPoolBuf, i);
                                        }
                                        else
                                        {
                                            Data2 = Cache_Float(FPoolBuf, i);
                                        }
                                        if (DataType == 10)
                                        {
                                            Data2 *= ToThresRatio;
                                        }
                                    }
                                    CompFilterd = CompFilterd * CompFilterCoef1 + Data2 * CompFilterCoef2;
                                    float SinDiff = Data2 - CompFilterd;
                                    float SinWidth = (SinDiff >= 0) ? SinDiff : -SinDiff;
                                    if ((CompSinWidthMajor || (CompForLow == (SinDiff < 0)))
                                    && (SinWidth > MaxSinWidth))
                                    {
                                        MaxSinWidth = SinWidth;
                                        Data = Data2;
                                    }
                                }
                                // The next vertex resumes after ix, so each sample feeds the
                                // filter once.
                                DataFrom = ix + 1;
                                if (CompForLow == false) {CompForLow = true;}
                                else {CompForLow = false;}
                                // Shifts the previous point. The first valid vertex only sets a
                                // point and draws nothing.
                                x1 = x2;
                                y1 = y2;
                                // Scaling by rw - 1 puts the last vertex on the rect's last pixel
                                // column.
                                x2 = AddX + (rw-1) * iVert / NumVertexSamples;
                                y2 = AddY + (Data - DOff) * SclY;
                                if (FirstVertex)
                                {
                                    FirstVertex = false;
                                }
                                else
                                {
                                    c.drawLine(x1, y1, x2, y2, p);
                                }
                            }
                            else {break;}
                        }
                    }
                    else
                    { // .. [Normal Mode] linear interpolation between neighbouring samples
                        for (;iVert <= NumVertexSamples;iVert++)
                        {
                            float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
                            if (fIndex <= mRec.Dat_Read - 1)
                            {
                                int ix = (int)fIndex;
                                // Interpolates between sample ix and the next one, clamping the
                                // pair to the last read sample and the fraction to 0..1. For
                                // example, fIndex 12.25 lies a quarter of the way from sample 12
                                // to 13.
                                int i1 = ix + 0;
                                int i2 = ix + 1;
                                if (i2 >= mRec.Dat_Read) {i2 = mRec.Dat_Read - 1;}
                                if (SumDataBeg < 0) {SumDataBeg = i1;}
                                if (SumDataEnd < i2) {SumDataEnd = i2;}
                                float fLerp = fIndex - ix;
                                if (fLerp < 0.0F) {fLerp = 0.0F;}
                                else if (fLerp > 1.0F) {fLerp = 1.0F;}
                                float Data;
                                {
                                    float Data1, Data2;
                                    if (SPoolBuf != null)
                                    {
                                        Data1 = Cache_Int16(SPoolBuf, i1);
                                        Data2 = Cache_Int16(SPoolBuf, i2);
                                    }
                                    else
                                    {
                                        Data1 = Cache_Float(FPoolBuf, i1);
                                        Data2 = Cache_Float(FPoolBuf, i2);
                                    }
                                    Data = Data1 + (Data2 - Data1) * fLerp;
                                    if (DataType == 10)
                                    {
                                        Data *= ToThresRatio;
                                    }
                                }
                                x1 = x2;
                                y1 = y2;
                                x2 = AddX + (rw-1) * iVert / NumVertexSamples;
                                y2 = AddY + (Data - DOff) * SclY;
                                if (FirstVertex)
                                {
                                    FirstVertex = false;
                                }
                                else
                                {
                                    c.drawLine(x1, y1, x2, y2, p);
                                }
                            }
                            else {break;}
                        }
                    }
                }
            }
            c.restore();
            if (OStyle != RStyle) {p.setStyle(OStyle);}
            p.setStrokeWidth(OStrokeW);
            {
                // Let the raw offset follow the average of the visible samples
                if ((DataType == 0) && (mDoc.RawOffsetAuto) && (SumDataBeg >= 0))
                {
                    long Sum = 0;
                    SPoolBuf.position(SumDataBeg * 2);
                    for (int si = SumDataBeg;si <= SumDataEnd;si++)
                    {
                        Sum += SPoolBuf.getShort();
                    }
                    float Avr = (float)((double)Sum / (SumDataEnd - SumDataBeg + 1));
                    {
                        mDoc.RawOffset += (Avr - mDoc.RawOffset) * 0.05F;
                    }
                }
            }
        }
        {
            // Divisions are drawn at rw * i / NumHDivs for i from 0, so the first falls on the
            // left edge and none on the right.
            if (NumHDivs > 0)
            {
                p.setColor(HDivLineColor);
                for (int iDiv = 0;iDiv < NumHDivs;iDiv++)
                {
                    int x = rc.left + rw * iDiv / NumHDivs;
                    c.drawLine(x, rc.top, x, rc.bottom - 1, p);
                }
            }
            if (NumVGrids > 0)
            {
                // Label size is the smaller of width/25 and half the spacing between grid lines.
                float TextSize = Math.min(rw / 25.0F, rh / (float)NumVGrids * 0.5F);
                float TextX;
                float LineL, LineR;
                // A zero text colour means no labels, and the lines span the full width. Otherwise
                // four text sizes are kept clear on the label side and each label is centred two
                // text sizes in.
                if (VGridTextColor == 0)
                {
                    TextX = 0;
                    LineL = rc.left;
                    LineR = rc.right - 1;
                }
                else
                {
                    if (VGridTextLeft)
                    {
                        TextX = rc.left + TextSize * 2.0F;
                        LineL = rc.left + TextSize * 4.0F;
                        LineR = rc.right - 1;
                    }
                    else
                    {
                        TextX = rc.right - TextSize * 2.0F;
                        LineL = rc.left;
                        LineR = rc.right - TextSize * 4.0F;
                    }
                }
                float ZeroY = rh * GOff;
                p.setTextSize(TextSize);
                for (int iGrid = 0;iGrid < NumVGrids;iGrid++)
                {
                    // Grid lines sit at (i+1)/(N+1) of the height, so N = 3 gives 25%, 50% and
                    // 75%. Units inverts the drawing map. For example, with rh 400, GOff 0.5,
                    // VScale 1000 and DOff 0, y = 100 gives (100 - 200) * 2.5 = -250.
                    float y = rh * ((float)(iGrid + 1) / (NumVGrids + 1));
                    float Units = (y - ZeroY) * VScale / rh + DOff;
                    float OutY = rc.bottom - 1 - y;
                    if (VGridLineColor != 0)
                    {
                        p.setColor(VGridLineColor);
                        c.drawLine(LineL, OutY, LineR, OutY, p);
                    }
                    if (VGridTextColor != 0)
                    {
                        String Text;
                        {
                            // %MVIC labels show one decimal and a percent sign. Other labels use
                            // AEmg.UnitStr, rounded to an integer when VGridUnitInteger is set and
                            // to one decimal otherwise.
                            if (DataType == 10)
                            {
                                Text = String.format("%.1f", Units) + "%";
                            }
                            else
                            {
                                if (VGridUnitInteger)
                                {
                                    Text = Math.round(Units) + AEmg.UnitStr;
                                }
                                else
                                {
                                    Text = String.format("%.1f", Units) + AEmg.UnitStr;
                                }
                            }
                        }
                        p.setColor(VGridTextColor);
                        Utils.DrawTextSingle(c, TextX, OutY, UAncHH, Text, p);
                    }
                }
            }
        }
    }

    void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY)
    {
        // The raw trace is centred on RawOffset (GOff 0.5), with three labelled grid lines on the
        // left and ten divisions. The labels turn red while the scale bar is dragged or the graph
        // is dragged vertically, the two gestures that change this view's scale or offset.
        Rect rc = Up_UniRect;
        int NumVerticesMax = Up_NumVertexSamples_Raw/8;
        // Line width is 0.75% of the graph height, clamped to 1..3. For example, a height of 300
        // gives round(2.25) = 2.
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01F * 0.75F));
        boolean Ctrling = (((Up_CtrlCmd == Cmd_Uni) && (Up_CtrlDir == Up_CtrlDirVert))
		|| (Up_CtrlCmd == Cmd_Vsc));
        int VGridTextColor = Ctrling ? 0xFFFF0000 : Up_RawGridTextColor;
        {
            Up_RenderGraph(c, p, rc, 0, mDoc.RawScale, 0.5F, mDoc.RawOffset, NumVerticesMax, 0xFF4488FF, LineWidth, 3, 0xFFCCCCCC, VGridTextColor, true, false, 10, 0xFFCCCCCC);
        }
    }

    /**
     * Draws one bar per bin, with height rh times the value over a full scale of FftScale10 / 10.
     * BarWidth rounds rw / NumFfts up, so 800 px over 500 bins gives 2 and the bars leave no gaps.
     */
    void Up_RenderFft(Canvas c, Paint p)
    {
        Rect rc = Up_UniRect;
        int rw = rc.width();
        int rh = rc.height();
        float[] Fft = mDoc.FftArray;
        float InvFftScale = 1.0F / (mDoc.FftScale10 * 0.1F);
        int NumFfts = Fft.length;
        int MaxFfti = NumFfts - 1;
        int BarWidth = (rw + NumFfts - 1) / NumFfts;
        int x, y;
        c.save(Canvas.CLIP_SAVE_FLAG);
        c.clipRect(rc);
        int Step;
        Paint.Style OldStyle = p.getStyle();
        Paint.Style NewStyle = Paint.Style.FILL;
        {
            if (OldStyle != NewStyle)
            {
                p.setStyle(NewStyle);
            }
            int rl = rc.left;
            int rt = rc.top;
            int rr = rc.right;
            int rb = rc.bottom;
            p.setColor(0xFFCCCCCC);
            // Grey grid made of nine vertical bands one bar wide at tenths of the width, and three
            // one-pixel lines at quarters of the height.
            for (int i = 1;i < 10;i++)
            {
                x = rl + rw * i / 10;
                c.drawRect(x, rt, x + BarWidth, rb, p);
            }
            for (int i = 1;i < 4;i++)
            {
                y = rb - rh * i / 4;
                c.drawRect(rl, y, rr, y + 1, p);
            }
            int ColorR, ColorG, ColorB;
            // Bars fade from green-blue at low frequencies to red-blue at high ones
            for (int i = 0; i < NumFfts; i++)
            {
                x = rl + rw * i / NumFfts;
                // The top is capped at rb - 1, so even a zero value shows a one-pixel bar. Values
                // above full scale run past the top and are clipped.
                y = Math.min(rb - 1, Math.round(rb - rh * (Fft[i] * InvFftScale)));
                // Step runs from 0 at the first bin to 256 at the last. Red rises from 0 to 170
                // and green falls from 170 to 0, while blue stays at 255.
                Step = i * 256 / MaxFfti;
                ColorR = (((Step * 170) >> 8) + 0) << 16;
                ColorG = (((Step * -170) >> 8) + 170) << 8;
                ColorB = ((Step * 0) >> 8) + 255;
                p.setColor(0xFF000000 + ColorR + ColorG + ColorB);
                c.drawRect(x, y, x + BarWidth, rb, p);
            }
        }
        if (OldStyle != NewStyle)
        {
            p.setStyle(OldStyle);
        }
        // The scale label is rebuilt only when FftScale10 changes, as whole and tenth digits, so
        // 47 gives "4.7".
        if (FftScaleStr_Val != mDoc.FftScale10)
        {
            FftScaleStr_Val = mDoc.FftScale10;
            FftScaleStr_Str = (FftScaleStr_Val/10) + "." + (FftScaleStr_Val%10);
        }
        {
            p.setColor(0xFF000000);
            float TextS = Math.min(rw / 25.0F, rh / 5.0F);
            p.setTextSize(TextS);
            Utils.DrawTextSingle(c, rc.right - 0.25F * TextS, rc.top + 0.25F * TextS, UAnc10, FftScaleStr_Str, p);
            Utils.DrawTextSingle(c, rc.centerX(), rc.top + rh * 0.25F, UAncHH, FftMidHzStr_Str, p);
        }
        c.restore();
    }
    /**
     * Cached label strings and the values they were built from. The initial value is outside the
     * 1..10000 range the scale listener writes, forcing a format on first use.
     */
    protected     String      FftScaleStr_Str = "";
    protected     int         FftScaleStr_Val = 0xFFFF8001;
    protected     String      FftMidHzStr_Str = "";
    protected     int         FftMidHzStr_Val = 0xFFFF8001;

    void Up_RenderRms(Canvas c, Paint p, boolean WithGrids)
    {
        Rect rc = Up_UniRect;
        int NumVerticesMax = Up_NumVertexSamples_Rms/8;
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01F * 0.75F));
        boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
        int VGridTextColor = Ctrling ? 0xFFFF0000 : Up_RmsGridTextColor;
        int DataType = 1;
        float VScale = mDoc.RmsScale;
        float GOff = 0;
        float DOff = 0;
        {
            int NumVGrids;
            int NumHDivs;
            if (WithGrids)
            {
            NumVGrids = 3;
            NumHDivs = 10;
            }
            else
            {
            NumVGrids = 0;
            NumHDivs = 0;
            }
            Up_RenderGraph(c, p, rc, DataType, VScale, GOff, DOff,
            NumVerticesMax, 0xFFFF0000, LineWidth, NumVGrids, 0xFFCCCCCC, VGridTextColor, false, false, NumHDivs, 0xFFCCCCCC);
        }
        // Only for subclasses in EMG test mode 2 and while the document is stopped: five grey
        // circles for the ratio points and one magenta circle for the window maximum. A position
        // of 0 counts as unset and is skipped.
        if (mIsTestFrag == false)
        {
            int EmgTestMode = GetEmgMode();
            if (EmgTestMode == 2)
            {
                if (mDoc.IsRunning() == false)
                {
                    int rw = rc.width();
                    int rh = rc.height();
                    TS RefTs = mDoc.RefTs();
                    // Positions are placed so that the decoded scroll time lands on the right
                    // edge. For example, with rw 800, Window 5 and scroll 20, a point at 18 gives
                    // 2880 - 3200 + right, which is 320 px left of the right edge.
                    float PxScroll = rw * TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds()) / RefTs.Window;
                    Paint.Style OStyle = p.getStyle();
                    p.setStyle(Paint.Style.STROKE);
                    float OStrokeW = p.getStrokeWidth();
                    float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01F));
                    // Circle radius is 5% of the graph height. The stroke is 1% of the height,
                    // clamped to 1..3, and both the stroke and style are restored afterwards.
                    float Radius = rc.height() / 20.0F;
                    p.setStrokeWidth(NStrokeW);
                    {
                        c.save(Canvas.CLIP_SAVE_FLAG);
                        c.clipRect(rc);
                        for (int i = 0; i < 6; i++)
                        {
                            int DPos;
                            float DVal;
                            if (i < 5)
                            {
                                DPos = mDoc.Win_RatioIndices[i];
                                DVal = mDoc.Win_RatioValues[i];
                                p.setColor(0xFF888888);
                            }
                            else
                            {
                                DPos = mDoc.Win_MaxIdx;
                                DVal = mDoc.Win_MaxVal;
                                p.setColor(0xFFFF00FF);
                            }
                            if (DPos != 0)
                            {
                                float x = (rw * mRec.DataToTime(DPos) / RefTs.Window) - PxScroll + rc.right;
                                // Vertical placement uses the same zero-based map as the trace,
                                // with VScale units spanning the full height.
                                float y = rc.bottom - 1 - ((DVal - DOff) * rh / VScale);
                                c.drawCircle(x, y, Radius, p);
                            }
                        }
                        c.restore();
                        p.setStrokeWidth(OStrokeW);
                        p.setStyle(OStyle);
                    }
                }
            }
        }
    }

    void Up_RenderRmsThres(Canvas c, Paint p, boolean WithGridY)
    {
        Rect rc = Up_UniRect;
        int NumVerticesMax = Up_NumVertexSamples_Rms/8;
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01F * 0.75F));
        boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
        int VGridTextColor = Ctrling ? 0xFFFF0000 : Up_RmsGridTextColor;
        int DataType = 10;
        float VScale = mDoc.RmsThresScale;
        float GOff = 0;
        float DOff = 0;
        {
            Up_RenderGraph(c, p, rc, DataType, VScale, GOff, DOff,
            NumVerticesMax, 0xFFFF0000, LineWidth, 3, 0xFFCCCCCC, VGridTextColor, false, false, 10, 0xFFCCCCCC);
        }
        // The marker block matches the one in Up_RenderRms, with circle values mapped against the
        // percent scale used here.
        if (mIsTestFrag == false)
        {
            int EmgTestMode = GetEmgMode();
            if (EmgTestMode == 2)
            {
                if (mDoc.IsRunning() == false)
                {
                    int rw = rc.width();
                    int rh = rc.height();
                    TS RefTs = mDoc.RefTs();
                    float PxScroll = rw * TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds()) / RefTs.Window;
                    Paint.Style OStyle = p.getStyle();
                    p.setStyle(Paint.Style.STROKE);
                    float OStrokeW = p.getStrokeWidth();
                    float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01F));
                    float Radius = rc.height() / 20.0F;
                    p.setStrokeWidth(NStrokeW);
                    {
                        c.save(Canvas.CLIP_SAVE_FLAG);
                        c.clipRect(rc);
                        for (int i = 0; i < 6; i++)
                        {
                            int DPos;
                            float DVal;
                            if (i < 5)
                            {
                                DPos = mDoc.Win_RatioIndices[i];
                                DVal = mDoc.Win_RatioValues[i];
                                p.setColor(0xFF888888);
                            }
                            else
                            {
                                DPos = mDoc.Win_MaxIdx;
                                DVal = mDoc.Win_MaxVal;
                                p.setColor(0xFFFF00FF);
                            }
                            if (DPos != 0)
                            {
                                float x = (rw * mRec.DataToTime(DPos) / RefTs.Window) - PxScroll + rc.right;
                                float y = rc.bottom - 1 - ((DVal - DOff) * rh / VScale);
                                c.drawCircle(x, y, Radius, p);
                            }
                        }
                        c.restore();
                        p.setStrokeWidth(OStrokeW);
                        p.setStyle(OStyle);
                    }
                }
            }
        }
    }

    /**
     * Typed views of the record and document, set once in the constructor and shared by every
     * method.
     */
    EmgRecx mRec;
    EmgTest mDoc;
    /**
     * Gesture helpers, each owning its own drag state. Their Controlling flags are read by
     * RenderRngRect and the time-scroll start check.
     */
    final UiSelectPicker uiSelectPicker = new UiSelectPicker();
    final UiRangePicker uiRangePicker = new UiRangePicker();
    final UiTimeWindow uiTimeWindow = new UiTimeWindow();
    final UiTimeScroll uiTimeScroll = new UiTimeScroll();
    final UiValueScale uiValueScale = new UiValueScale();
    /**
     * Cached time-division label and the window value it was built from. The -1 start forces
     * formatting on the first frame.
     */
    private float Up_Window_Val = -1;
    private String Up_Window_Str = "";
    /**
     * Layout rects, allocated once and overwritten in place by every OnDraw, so the render methods
     * always read the current frame's geometry.
     */
    private final Rect Up_AllRect = new Rect();
    private final Rect Up_RngRect = new Rect();
    private final Rect Up_VscRect = new Rect();
    private final Rect Up_HscRect = new Rect();
    private final Rect Up_TimRect = new Rect();
    private final Rect Up_UniRect = new Rect();
    private final Rect Up_RawRect = new Rect();
    private final Rect Up_RmsRect = new Rect();
}
