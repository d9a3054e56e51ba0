/*
 * Draws and drives an EMG test panel with a range bar, a graph area, a time-label strip and
 * horizontal and vertical scale bars. OnDraw lays these rectangles out each frame and registers
 * their touch areas, then calls Up_Render for EMG devices. Up_Render advances the record and
 * document by elapsed time and paints one of four graph modes ("BPF", "RMS", "FFT", "%MVIC")
 * through Up_RenderGraph, which reads samples from paged cache files under the record's Dat_Sync
 * lock. OnCmdDragEvent hands drags to picker and scale helpers, or cycles the graph mode on a tap.
 * The rectangles OnDraw fills are shared with the drag and render code, so OnDraw must run first.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

////////////////////////////////////////////////////////////////////////////////////////////////////

class AFragDiagEmgTest extends AFragDiag {
    //region Properties
    protected boolean mIsTestFrag = AFragDiagEmgTest.class.getSimpleName().equals(this.getClass().getSimpleName());

    /**
     * Record cast from the constructor argument; supplies the "EmgTestMode" setting, Dps, sample
     * pools and the lock that graph reads hold.
     */
    EmgRecx mRec;
    /**
     * Document cast from the constructor argument; holds the scales, offsets, range statistics and
     * FFT array that drags edit and renderers read.
     */
    EmgTest mDoc;
    /**
     * Current graph mode, an index into GrpMode_Strs and the GrpMode_ constants, starting at RMS.
     * A tap on the graph cycles it, and Up_Render forces it back to RMS when the %MVIC mode is not
     * allowed.
     */
    protected int GrpMode = 1;
    /**
     * Reads the "EmgTestMode" int from the record, 0 when absent; values of 3 or more allow the
     * %MVIC threshold graph, 1 enables onset lines and 2 enables window markers.
     */
    int GetEmgMode() {
        return mRec.GetXpInt("EmgTestMode", 0);
    }

    /**
     * Graph mode ids; their order must match GrpMode_Strs, and GrpMode_Cnt is the modulus used
     * when a tap cycles the mode.
     */
    static  final   int GrpMode_Raw = 0;
    static  final   int GrpMode_Rms = 1;
    static  final   int GrpMode_Fft = 2;
    static  final   int GrpMode_Rth = 3;
    static  final   int GrpMode_Cnt = 4;
    /**
     * Labels drawn in the graph area, indexed by GrpMode.
     */
    private static final String[] GrpMode_Strs = {"BPF", "RMS", "FFT", "%MVIC"};

    /**
     * Command ids registered with UiRoot for the range bar, horizontal scale bar, vertical scale
     * bar and graph area; OnCmdDragEvent receives them back as Cmd.
     */
    static  final   int Cmd_Rng = 0;
    static  final   int Cmd_Hsc = 1;
    static  final   int Cmd_Vsc = 2;
    static  final   int Cmd_Uni = 3;
    /**
     * Command of the drag in progress, -1 when none; the bar and grid renderers draw in red while
     * it matches their command.
     */
    private int     Up_CtrlCmd = -1;

    /**
     * Direction locked for a drag on the graph area: none until movement passes the detect
     * threshold, then horizontal scrolls time and vertical moves the raw offset.
     */
    static  final   int Up_CtrlDirNone = 0;
    static  final   int Up_CtrlDirHorz = 1;
    static  final   int Up_CtrlDirVert = 2;
    private int     Up_CtrlDir;

    /**
     * Integer DPS from EmgTest.IntDps, refreshed at the start of each Up_Render.
     */
    private int     IntDps;
    /**
     * Wall-clock time of the previous prepare step; it starts at 0, so the first frame's delta is
     * cut to the 5000 ms cap.
     */
    private long PrevMs;

    /**
     * Vertex budgets; both renderers divide them by 8, so a graph uses at most 2048 vertices
     * however wide it is.
     */
    private static int Up_NumVertexSamples_Raw = 16384;
    private static int Up_NumVertexSamples_Rms = 16384;

    private static final int Up_TimeTextColor   = 0xff444444;
    private static final int Up_RawGridTextColor= 0xff888888;
    private static final int Up_RmsGridTextColor= 0xff888888;
    private static final int Up_FrameColor      = 0xff000000;

    /**
     * Caches the formatted TDIV label so String.format runs only when RefTs.Window changes.
     */
    private float  Up_Window_Val = -1.0F;
    private String Up_Window_Str = "";

    /**
     * Layout rectangles reused across frames and rewritten by every OnDraw; drag handlers and
     * picker helpers read them between draws.
     */
    private final Rect Up_AllRect = new Rect();
    private final Rect Up_RngRect = new Rect();
    private final Rect Up_VscRect = new Rect();
    private final Rect Up_HscRect = new Rect();
    private final Rect Up_TimRect = new Rect();
    private final Rect Up_UniRect = new Rect();
    private final Rect Up_RawRect = new Rect();
    private final Rect Up_RmsRect = new Rect();

    private float  SelStr_Val = -32767.0F;
    private String SelStr_Str = "";

    //
    private float Prv_RawScale;
    /**
     * Together with Prv_RawScale, a snapshot of the document's scales and offset taken at drag
     * Down, so each move applies its full drag amount to the starting value instead of compounding
     * per event.
     */
    private float Prv_RawOffset;
    private float Prv_RmsScaleUi;
    private int   Prv_RmsThresScale;
    private int   Prv_FftScale10;
    //endregion

    //region Constructor
    AFragDiagEmgTest(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, 20220000);
        // The casts throw ClassCastException unless the caller passes an EmgRecx and an EmgTest.
        mRec = (EmgRecx)_Rec;
        mDoc = (EmgTest)_Doc;
        IDD = mRec.GetIdd(IDD);
    }
    //endregion

    //region Events
    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        return super.OnCommand(Ctrl, CtrlId);
    }
    //endregion

    //region Draw
    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // Nothing is laid out or drawn while AIdex.mSaving is set.
        if (AIdex.mSaving) { return; }
        Rect rc = this.mCtrlRectOut;
        int GMargin = GetGeneralMargin();
        Up_AllRect.set(rc);
        // The work area is the control's outer rectangle shrunk by the general margin on every
        // side.
        Up_AllRect.inset(GMargin, GMargin);

        // Bar thickness: MinThk is the smaller of 5% of wh and 20% of the area height. Thkness
        // takes the larger of that and 10% of the height, and the OR with 1 makes it odd so
        // Thkness2 splits it evenly. Example: height 400 and wh 1000 give MinThk 50, Thkness 51,
        // Thkness2 25 and Gap 8.
        int MinThk = Math.round(Math.min(wh * 0.05F, Up_AllRect.height() * 0.2F));
        int Thkness = Math.max(MinThk, Math.round(Up_AllRect.height() * 0.1F)) | 1;
        int Thkness2 = Thkness/2;
        int Gap = Math.round(Thkness * 0.15F);

        // Range/Hsc/Vsc Rects

        int UniRight = Up_AllRect.right - Thkness - Gap;

        // The left column ends Thkness plus Gap before the right edge, leaving space for the
        // vertical scale bar; the range bar is one thickness tall at the top.
        Up_RngRect.set(Up_AllRect);
        Up_RngRect.right = UniRight;
        Up_RngRect.bottom = Up_RngRect.top + Thkness;
        // Add runs only when FindFast finds no area for this control and command, so repeated
        // draws do not stack duplicate touch areas; the same rule guards each of the four
        // commands.
        if (UiRoot.FindFast(this, Cmd_Rng) == null) {
            UiRoot.Add(new RectF(Up_RngRect), this, Cmd_Rng);
        }

        // The graph area starts one thickness plus a gap below the top and stops above a gap, the
        // horizontal scale bar and the half-thick time strip.
        Up_UniRect.set(Up_AllRect);
        Up_UniRect.right = UniRight;
        Up_UniRect.top += Thkness + Gap;
        Up_UniRect.bottom -= Thkness + Gap + Thkness2;
        if (UiRoot.FindFast(this, Cmd_Uni) == null) {
            UiRoot.Add(new RectF(Up_UniRect), this, Cmd_Uni);
        }

        // The time strip is Thkness2 tall, sits directly under the graph area and has no touch
        // area of its own.
        Up_TimRect.set(Up_AllRect);
        Up_TimRect.right = UniRight;
        Up_TimRect.top = Up_UniRect.bottom;
        Up_TimRect.bottom =Up_TimRect.top + Thkness2;

        // The horizontal scale bar follows the time strip after one gap and is one thickness tall.
        Up_HscRect.set(Up_AllRect);
        Up_HscRect.right = UniRight;
        Up_HscRect.top = Up_TimRect.bottom + Gap;
        Up_HscRect.bottom = Up_HscRect.top + Thkness;
        if (UiRoot.FindFast(this, Cmd_Hsc) == null) {
            UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc);
        }

        // The vertical scale bar is one thickness wide at the right edge and spans exactly the
        // graph area's height.
        Up_VscRect.set(Up_AllRect);
        Up_VscRect.left = Up_VscRect.right - Thkness;
        Up_VscRect.top = Up_UniRect.top;
        Up_VscRect.bottom = Up_UniRect.bottom;
        if (UiRoot.FindFast(this, Cmd_Vsc) == null) {
            UiRoot.Add(new RectF(Up_VscRect), this, Cmd_Vsc);
        }

        // The raw and RMS rectangles split the graph area at its vertical center into top and
        // bottom halves.
        Up_RawRect.set(Up_UniRect);
        Up_RawRect.bottom = Up_UniRect.centerY();

        Up_RmsRect.set(Up_UniRect);
        Up_RmsRect.top = Up_RawRect.bottom;

        // Graphs are drawn only when IDD names an EMG device; the executor's device object feeds
        // the record update in Up_RenderPrepare.
        if (BlueInfo.IsEmg(IDD)) {
            MyExecutor mExecutor = mActivity.mExecutor;
            Emg_Dev Emg = mExecutor.Emg_FromIdd(IDD);
            Up_Render(c, p, UiRoot, UiDown, Emg);
        }
    }

    /**
     * Taken at every drag Down, before any helper starts, so the vertical-scale listener and the
     * raw-offset drag measure from the values at the drag start.
     */
    private void SaveGraphStats() {
        Prv_RawScale = mDoc.RawScale;
        Prv_RawOffset = mDoc.RawOffset;
        Prv_RmsScaleUi = mDoc.RmsScaleUi;
        Prv_RmsThresScale = mDoc.RmsThresScale;
        Prv_FftScale10 = mDoc.FftScale10;
    }
    /**
     * Puts the snapshot back into the document and recomputes RmsScale from RmsScaleUi so the two
     * RMS scales stay consistent.
     */
    private void LoadGraphStats() {
        mDoc.RawScale = Prv_RawScale;
        mDoc.RawOffset = Prv_RawOffset;
        mDoc.RmsScaleUi = Prv_RmsScaleUi;
        mDoc.RmsThresScale = Prv_RmsThresScale;
        mDoc.RmsScale = EmgTest.RmsScaleCorrect(mDoc.RmsScaleUi);
        mDoc.FftScale10 = Prv_FftScale10;
    }

    /**
     * Routes each drag phase for this control's four touch areas. Down snapshots scales and starts
     * the matching helper, Move feeds it, and Up or Cancel ends it; a tap on the graph area cycles
     * the graph mode. Events for other controls go to the base class, and this method returns
     * false for its own.
     */
    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Control, int Cmd, Point DragBeg, Point DragEnd) {
        if (Control != this) { return super.OnCmdDragEvent(Evt, Control, Cmd, DragBeg, DragEnd); }
        EmgTest.IntDps(mRec.Dps);
        // The %MVIC mode can only be reached by cycling when the record's mode is 3 or higher.
        boolean IsThresGraph = (GetEmgMode() >= 3);
        // Set on every event and cleared on Up or Cancel, so the bar highlight lasts exactly as
        // long as the drag.
        Up_CtrlCmd = Cmd;
        if (Evt == ACtrl.CmdDragEvent.Down) {
            SaveGraphStats();
            if (Cmd == Cmd_Uni) {
                // A graph-area drag starts with no direction; Move locks one once the finger has
                // travelled far enough.
                Up_CtrlDir = Up_CtrlDirNone;
            } else if (Cmd == Cmd_Rng) {
                // AIdex.mRangeMode picks the range picker or the select picker here and again on
                // Move and Up, so changing the flag mid-drag sends later events to the other
                // picker.
                if (AIdex.mRangeMode) {
                    uiRangePicker.OnEnter(Up_RngRect, mDoc, DragBeg, DragEnd);
                } else {
                    uiSelectPicker.OnEnter(Up_RngRect, mDoc, DragBeg, DragEnd);
                }
            } else if (Cmd == Cmd_Hsc) {
                uiTimeWindow.OnEnter(Up_HscRect, mDoc, DragBeg, DragEnd);
            } else if (Cmd == Cmd_Vsc) {
                // Applies the accumulated drag Amount to the snapshot value of the current mode
                // and clamps it: raw 10..100000, RMS 2..100000 with RmsScale recomputed, threshold
                // 10..1000 rounded down to a multiple of 10 with 10 as the floor (347.6 becomes
                // 340), and FFT 1..10000 tenths. Raw mode is handled as well, though the vertical
                // bar also accepts raw-offset changes from graph drags.
                UiValueScale.Listener Listener = new UiValueScale.Listener() { @Override public void OnScale(float Amount) {
                    switch (GrpMode) {
                        case GrpMode_Raw: {
                            mDoc.RawScale = ADocx.ScaleValue(Prv_RawScale, Amount);
                            mDoc.RawScale = Utils.ConstrainF(10.0F, 100000.0F, mDoc.RawScale);
                            break;
                        }
                        case GrpMode_Rms: {
                            mDoc.RmsScaleUi = ADocx.ScaleValue(Prv_RmsScaleUi, Amount);
                            mDoc.RmsScaleUi = Utils.ConstrainF(2.0F, 100000.0F, mDoc.RmsScaleUi);
                            mDoc.RmsScale = EmgTest.RmsScaleCorrect(mDoc.RmsScaleUi);
                            break;
                        }
                        case GrpMode_Rth: {
                            float _Scale = ADocx.ScaleValue(Prv_RmsThresScale, Amount);
                            _Scale = Utils.ConstrainF(10.0F, 1000.0F, _Scale);
                            mDoc.RmsThresScale = Math.max(10, Math.round(_Scale)/10*10);
                            break;
                        }
                        case GrpMode_Fft: {
                            mDoc.FftScale10 = Math.round(ADocx.ScaleValue(Prv_FftScale10, Amount));
                            mDoc.FftScale10 = Utils.ConstrainI(1, 10000, mDoc.FftScale10);
                            break;
                        }
                    }
                }};
                uiValueScale.OnEnter(Up_VscRect, mDoc, DragBeg, DragEnd, Listener);
            }
        } else if ((Evt == ACtrl.CmdDragEvent.Up) || (Evt == ACtrl.CmdDragEvent.Cancel)) {
            Up_CtrlCmd = -1;
            if (Cmd == Cmd_Uni) {
                // A drag that never locked a direction counts as a tap and moves to the next graph
                // mode.
                if (Up_CtrlDir == Up_CtrlDirNone) {
                    do {
                        // Advances modulo GrpMode_Cnt, jumping over FFT unless Config.IdexBuild is
                        // set, and repeats while it lands on %MVIC without the threshold
                        // permission. From RMS in a non-Idex build without threshold, 2 becomes 3,
                        // which is rejected, so the loop ends at 0. Raw and RMS are never
                        // rejected, so the loop ends.
                        GrpMode = (GrpMode + 1) % GrpMode_Cnt;
                        if (!Config.IdexBuild && GrpMode == GrpMode_Fft) { GrpMode = (GrpMode + 1) % GrpMode_Cnt; }
                    } while ((GrpMode == GrpMode_Rth) && (!IsThresGraph));
                } else if (Up_CtrlDir == Up_CtrlDirHorz) {
                    // Only a horizontal drag started the time scroll; a vertical drag wrote
                    // RawOffset directly and needs no leave call.
                    uiTimeScroll.OnLeave(DragBeg, DragEnd);
                }
            } else if (Cmd == Cmd_Rng) {
                if (AIdex.mRangeMode) {
                    uiRangePicker.OnLeave(DragBeg, DragEnd);
                } else {
                    uiSelectPicker.OnLeave(DragBeg, DragEnd);
                }
            } else if (Cmd == Cmd_Hsc) {
                uiTimeWindow.OnLeave(DragBeg, DragEnd);
            } else if (Cmd == Cmd_Vsc) {
                uiValueScale.OnLeave(DragBeg, DragEnd);
            }
        } else if (Evt == ACtrl.CmdDragEvent.Move) {
            if (Cmd == Cmd_Uni) {
                // Deltas are measured from the drag start, not from the previous move event.
                float DeltaH = DragEnd.x - DragBeg.x;
                float DeltaV = DragEnd.y - DragBeg.y;
                if (Up_CtrlDir == Up_CtrlDirNone) {
                    // The lock threshold is 10 pixels times the UI scale. Bit 1 marks horizontal
                    // and bit 2 vertical travel; when both pass, the larger travel wins and a tie
                    // goes horizontal. Example: with mUiScale 2 the threshold is 20, and a delta
                    // of (25, 30) sets both bits and locks vertical.
                    float DetectDelta = mWindow.mUiScale * 10;
                    int   DetectBits  = 0x00;
                    if (Math.abs(DeltaH) >= DetectDelta) { DetectBits |= 1; }
                    if (Math.abs(DeltaV) >= DetectDelta) { DetectBits |= 2; }
                    if (DetectBits != 0) {
                        if (DetectBits == 1) { Up_CtrlDir = Up_CtrlDirHorz; }
                        else if (DetectBits == 2) { Up_CtrlDir = Up_CtrlDirVert; }
                        else { Up_CtrlDir = (Math.abs(DeltaH) >= Math.abs(DeltaV)) ? Up_CtrlDirHorz : Up_CtrlDirVert; }
                    }
                }
                // Once locked, the direction holds until Up or Cancel resets it on the next Down.
                if (Up_CtrlDir != Up_CtrlDirNone) {
                    // The raw offset can be dragged only in raw mode and only when the runtime
                    // class is this class itself.
                    boolean CanModifyRawOffset = (mIsTestFrag && (GrpMode == GrpMode_Raw));
                    if (Up_CtrlDir == Up_CtrlDirHorz) {
                        // The time scroll is entered lazily on the first horizontal move, because
                        // Down did not know the direction yet.
                        if (!uiTimeScroll.Controlling) {
                            uiTimeScroll.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd);
                        }
                        uiTimeScroll.OnMove(DragBeg, DragEnd);
                    } else {
                        if (CanModifyRawOffset) {
                            Rect RefRect = Up_UniRect;
                            // RawScale data units span the graph height, so one pixel is
                            // RawScale/height units, and the drag applies twice that. Example:
                            // RawScale 1000 and height 200 give 5 units per pixel, so a 10-pixel
                            // drag shifts the offset 100 from the snapshot.
                            float BiasPerPixel = mDoc.RawScale / RefRect.height();
                            mDoc.RawOffset = Prv_RawOffset + (DeltaV * 2.0F * BiasPerPixel);
                        }
                    }
                }
            } else if (Cmd == Cmd_Rng) {
                if (AIdex.mRangeMode) {
                    uiRangePicker.OnMove(DragBeg, DragEnd);
                } else {
                    uiSelectPicker.OnMove(DragBeg, DragEnd);
                }
            } else if (Cmd == Cmd_Vsc) {
                uiValueScale.OnMove(DragBeg, DragEnd);
            } else if (Cmd == Cmd_Hsc) {
                uiTimeWindow.OnMove(DragBeg, DragEnd);
            }
        }
        return false;
    }

    /**
     * Uses full opacity.
     */
    static int ColorFromFloats(float r, float g, float b) {
        return ColorFromFloats(r, g, b, 1.0F);
    }
    /**
     * Packs components in 0..1 into an ARGB int, for example (1, 0.5, 0, 1) gives 0xffff8000. Each
     * component must stay within 0..1 so its rounded value fits its byte, because the channels are
     * combined with addition.
     */
    static int ColorFromFloats(float r, float g, float b, float a) {
        int ir = Math.round(r * 255.0F);
        int ig = Math.round(g * 255.0F);
        int ib = Math.round(b * 255.0F);
        int ia = Math.round(a * 255.0F);
        return (ia << 24) + (ir << 16) + (ig << 8) + (ib);
    }

    /**
     * Renders one frame. It refreshes the range for the current mode, advances the data, paints
     * the bars and frame and then the graph for GrpMode. It adds the DPS, TDIV and mode labels and
     * draws the range bar last so it sits over the rest.
     */
    void Up_Render(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Emg_Dev Emg) {
        int EmgTestMode = GetEmgMode();
        // Range_CheckAndCalculate runs every frame, so range statistics follow new data and mode
        // changes without waiting for input.
        IntDps = EmgTest.IntDps(mRec.Dps);
        mDoc.Range_CheckAndCalculate(mRec, EmgTestMode);

        // Prepare Data
        Up_RenderPrepare(Emg);

        // Render controls and graph
        Up_RenderHscRect(c, p);
        Up_RenderVscRect(c, p);
        Up_RenderTimRect(c, p);
        // Frame around the graph area, drawn before the graph.
        Utils.DrawRect(c, Up_UniRect, Up_FrameColor, false, p);
        // A record whose mode dropped below 3 cannot keep the %MVIC graph, so the mode falls back
        // to RMS here as well as during tap cycling.
        if ((GrpMode == GrpMode_Rth) && (EmgTestMode < 3)) {
            GrpMode = GrpMode_Rms;
        }
        switch (GrpMode) {
            case GrpMode_Raw: {
                Up_RenderRaw(c, p, true);
            } break;
            case GrpMode_Rms: {
                Up_RenderRms(c, p, true);
            } break;
            case GrpMode_Rth: {
                Up_RenderRmsThres(c, p, true);
            } break;
            case GrpMode_Fft: {
                // The FFT is computed lazily the first time FFT mode draws with no array. A
                // stronger white veil covers the area when none results, and a lighter one dims
                // the bars before the RMS trace is drawn over them without grids.
                if (mDoc.FftArray == null) {
                    mDoc.Fft_Calculate(mRec);
                }
                if (mDoc.FftArray != null) {
                    Up_RenderFft(c, p);
                    Utils.DrawRect(c, Up_UniRect, 0x44ffffff, true, p);
                } else {
                    Utils.DrawRect(c, Up_UniRect, 0x88ffffff, true, p);
                }
                Up_RenderRms(c, p, false);
                // Shows "Out of evaluative range." only when the document is stopped and still has
                // no FFT array.
                if (!mDoc.IsRunning() && mDoc.FftArray == null) {
                    Rect rc = Up_UniRect;
                    p.setColor(Up_TimeTextColor);
                    float TextS = Math.min(rc.width() / 25.0F, rc.height() / 5.0F);
                    p.setTextSize(TextS);
                    Utils.DrawTextSingle(c, rc.centerX(), rc.top + rc.height() * 0.25F, 17, "Out of evaluative range.", p);
                }
            } break;
        }
        // Label size is one twenty-fifth of the graph width, with a margin of a tenth of that.
        float InfoTextSize = Up_UniRect.width() / 25.0F;
        float InfoTextMargin = InfoTextSize * 0.1F;
        p.setTextSize(InfoTextSize);
        // DPS and TDIV labels are left out in FFT mode. TDIV shows a tenth of the window in
        // seconds, the span of one of the ten divisions, so a 5-second window reads "TDIV: 0.5s".
        if (GrpMode != GrpMode_Fft) {
            p.setColor(Up_RawGridTextColor);
            String DpsText = String.format("DPS: %.1f", mRec.Dps);
            Utils.DrawTextSingle(c, Up_UniRect.right - InfoTextMargin, Up_UniRect.bottom - InfoTextMargin, 34, DpsText, p);
            TS RefTs = mDoc.RefTs();
            if (Up_Window_Val != RefTs.Window) {
                Up_Window_Val = RefTs.Window;
                Up_Window_Str = String.format("TDIV: %.1fs", Up_Window_Val * 0.1F);
            }
            Utils.DrawTextSingle(c, Up_UniRect.left + InfoTextMargin, Up_UniRect.top + InfoTextMargin, 0, Up_Window_Str, p);
        }
        // The mode label sits at 35% of the width: blue for raw, darkened red otherwise, at the
        // top in FFT mode and at the bottom in the others.
        float InfoTextRawX = Up_UniRect.left + (Up_UniRect.width() * 0.35F);
        float InfoTextModeX= Up_UniRect.left + (Up_UniRect.width() * 0.65F);
        String GrpModeName = GrpMode_Strs[GrpMode];
        if (GrpMode == GrpMode_Rth) { p.setColor(Utils.Darken(0xffff0000)); }
        else if (GrpMode == GrpMode_Raw) { p.setColor(0xff0000ff); }
        else { p.setColor(Utils.Darken(0xffff0000)); }
        if (GrpMode == GrpMode_Fft) {
            Utils.DrawTextSingle(c, InfoTextRawX, Up_UniRect.top + InfoTextMargin, 1, GrpModeName, p);
        } else {
            Utils.DrawTextSingle(c, InfoTextRawX, Up_UniRect.bottom - InfoTextMargin, 33, GrpModeName, p);
        }

        // Range Rect
        Up_RenderRngRect(c, p);
    }

    /**
     * Moves the record and document forward by the real time since the last frame, except in
     * ADocx.IdexMode. The delta is capped at 5 s, so the first frame or a long pause cannot feed
     * one huge step.
     */
    private void Up_RenderPrepare(Emg_Dev Emg) {
        if (!ADocx.IdexMode) {
            long NowMs = System.currentTimeMillis();
            long DeltaMs = Math.min(5000, NowMs - PrevMs);
            float DeltaTime = DeltaMs / 1000.0F;
            PrevMs = NowMs;
            // App_Notify fires only when an update flips EmgTestStartNotified from false to true
            // during this frame.
            boolean WasNotified = ADocx.EmgTestStartNotified;
            mRec.Update(Emg, DeltaTime);
            mDoc.Update(mRec, DeltaTime);
            if (!WasNotified && ADocx.EmgTestStartNotified) {
                mActivity.App_Notify(true, 0L);
            }
        }
    }

    /**
     * Wraps the single document, graph rectangle and mode into the reusable one-element arrays
     * that the static RenderRngRect expects, so no arrays are allocated per frame.
     */
    private void Up_RenderRngRect(Canvas c, Paint p) {
        __rc2s[0] = Up_UniRect;
        __Docs[0] = mDoc;
        __Grps[0] = GrpMode;
        RenderRngRect(c, p, mWindow, Up_RngRect, __rc2s, __Docs, 1, mDoc.RefTs(), uiRangePicker, uiSelectPicker, GetEmgMode(), __Grps, mIsTestFrag);
    }

    /**
     * Drag helpers; each keeps its own Controlling and PickingBegin state between the Down, Move
     * and Up calls made from OnCmdDragEvent.
     */
    final UiSelectPicker uiSelectPicker = new UiSelectPicker();
    final UiRangePicker uiRangePicker = new UiRangePicker();
    final UiTimeWindow uiTimeWindow = new UiTimeWindow();
    final UiTimeScroll uiTimeScroll = new UiTimeScroll();
    final UiValueScale uiValueScale = new UiValueScale();
    final Rect[] __rc2s = new Rect[1];
    final ADocx[] __Docs = new ADocx[1];
    final int[] __Grps = new int[1];

    /**
     * Paints the range bar for one or more documents. It draws a gray background, a filled span
     * between the RangeX and RangeY positions, and per-document marker lines through each graph
     * rectangle. It adds circles at both range ends and, in select mode, a select line and dot;
     * while a picker is active it places the window's overlay ring.
     */
    static void RenderRngRect(Canvas c, Paint p, AWindow _Window, Rect rc, Rect[] rc2s, ADocx[] _Docs, int NumDocs, TS RefTs, UiRangePicker uiRangePicker, UiSelectPicker uiSelectPicker, int EmgTestMode, int[] EmgGrpModes, boolean EmgIsTestFrag) {
        int rw = rc.width();
        if (true) {
            Utils.DrawRect(c, rc, 0xffcccccc, true, p);
        }
        // With NumDocs 0 only the background is drawn. Otherwise _Docs[0] must be non-null,
        // because its record's length is read before the loop skips null entries.
        if (NumDocs > 0) {
            int ww = _Window.WinW;
            int wh = _Window.WinH;
            boolean CtrlingRange = uiRangePicker.Controlling;
            boolean CtrlingSelect = uiSelectPicker.Controlling;
            if (CtrlingRange && uiRangePicker.PickingBegin) { }
            if (CtrlingRange && !uiRangePicker.PickingBegin) { }

            // SqSize is odd and at least 3 pixels; its half insets the clip so the filled span
            // stays inside the bar's edge.
            int SqSize = Math.max(3, Math.round(rc.height() * 0.1F)) | 1;
            int SqSizeHalf = SqSize / 2;

            // Every document is positioned with the first document's total seconds, so all share
            // one time axis.
            float UniTotalSeconds = _Docs[0].mMatchingRec.TotalSeconds();
            float x1 = UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.RangeX, rc, false);
            float x2 = UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.RangeY, rc, false);
            // The span is filled only when the start is not right of the end. While range picking
            // it is a lightened red for the begin point or a lightened blue for the end point, and
            // black otherwise.
            if (x1 <= x2) {
                c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc.left + SqSizeHalf, rc.top + SqSizeHalf, rc.right - SqSizeHalf, rc.bottom - SqSizeHalf);
                int RngFillColor;
                if (CtrlingRange) {
                    RngFillColor = Utils.Lighten(uiRangePicker.PickingBegin ? 0xffff0000 : 0xff4444ff);
                } else {
                    RngFillColor = 0xff000000;
                }
                Utils.DrawRect(c, x1, rc.top, x2, rc.bottom, RngFillColor, true, p);
                c.restore();
            }

            // Markers blink by switching to a lighter color for the first 250 ms of every 500 ms.
            boolean LightenLines = ((int)(System.currentTimeMillis() % 500) < 250);
            // Marker lines are 0.5% of the bar width, clamped to 1..5 pixels.
            float LineWidth = Utils.ConstrainI(1, 5, Math.round(rc.width() * 0.005F));
            float OStrW = p.getStrokeWidth();
            for (int iDoc = 0; iDoc < NumDocs; iDoc++) {
                ADocx _Doc = _Docs[iDoc];
                // Documents that are not EmgTest are skipped, and so are documents whose graph
                // shows FFT, since time markers mean nothing on a frequency axis.
                if ((_Doc == null) || (!(_Doc instanceof EmgTest))) { continue; }
                ARecx _Rec = _Doc.mMatchingRec;
                EmgTest eDoc = (EmgTest)_Doc;
                Rect rc2 = rc2s[iDoc];
                int GridT = rc2.top;
                int GridB = rc2.bottom;
                if (EmgGrpModes[iDoc] == GrpMode_Fft) { continue; }

                p.setStrokeWidth(LineWidth);
                if (EmgIsTestFrag) {
                    float GridMin,GridMax,GridAvr1,GridAvr2;
                    // A zero sample span or an inverted range collapses the min, max and both
                    // average lines onto the range start instead of mapping statistics that do not
                    // exist.
                    if ((eDoc.RngStats_Smp2 - eDoc.RngStats_Smp1 == 0.0F) || (x1 > x2)) {
                        GridAvr1 = GridAvr2 = GridMin = GridMax = x1;
                    } else {
                        GridMin = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_MinSmp, rc, false);
                        GridMax = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_MaxSmp, rc, false);
                        GridAvr1 = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_Avr1Smp, rc, false);
                        GridAvr2 = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_Avr2Smp, rc, false);
                    }
                    // The clip runs from the range bar's top down to this graph's bottom, so the
                    // lines cross both the bar and the graph.
                    c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc.left, rc.top, rc.right, rc2.bottom);
                    p.setColor(LightenLines ? Utils.Lighten(0xffcccccc) : 0xffcccccc);
                    c.drawLine(x1, GridT, x1, GridB, p);
                    c.drawLine(x2, GridT, x2, GridB, p);
                    p.setColor(LightenLines ? Utils.Lighten(0xff444444) : 0xff444444);
                    c.drawLine(GridAvr1, GridT, GridAvr1, GridB, p);
                    c.drawLine(GridAvr2, GridT, GridAvr2, GridB, p);
                    p.setColor(LightenLines ? Utils.Lighten(0xff4488ff) : 0xff4488ff);
                    c.drawLine(GridMin, GridT, GridMin, GridB, p);
                    p.setColor(LightenLines ? Utils.Lighten(0xffff0000) : 0xffff0000);
                    c.drawLine(GridMax, GridT, GridMax, GridB, p);
                    c.restore();
                } else if (EmgTestMode == 1) {
                    c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc.left, rc.top, rc.right, rc2.bottom);
                    for (int iLine = 0; iLine < 7; iLine++) {
                        int DataPos;
                        int LineColor;
                        if (iLine == 0) {
                            DataPos = eDoc.m2.Ons_Mark;
                            LineColor = 0xff4488ff;
                        } else if (iLine == 1) {
                            DataPos = eDoc.m2.Ons_ActMark;
                            LineColor = 0xff44cc44;
                        } else {
                            int iLineSdMul = iLine - 2;
                            int SdMulThisLine = iLineSdMul + 1;
                            DataPos = eDoc.m2.Ons_OnsMarks[SdMulThisLine];
                            LineColor = (eDoc.m2.CfgSd == SdMulThisLine) ? 0xffff00ff : 0xff888888;
                        }
                        if (DataPos > 0) {
                            float x = UiProcessor.DataToPixels(RefTs, _Rec, DataPos, rc, false);
                            if (LightenLines) { LineColor = Utils.Lighten(LineColor); }
                            p.setColor(LineColor);
                            c.drawLine(x, GridT, x, GridB, p);
                        }
                    }
                    c.restore();
                }

                // Stroke width is restored per document so later drawing uses the caller's width.
                p.setStrokeWidth(OStrW);
            }

            // Draw points
            int CircleRadius = (rc.height()-1)/2;
            // End circles have a radius of (height - 1) / 2, centered on the bar; the clip grows
            // by that radius so circles at the bar ends stay whole.
            int CircleY = rc.centerY();
            c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc.left - CircleRadius, rc.top - CircleRadius, rc.right + CircleRadius, rc.bottom + CircleRadius);
            Paint.Style OStyle = p.getStyle();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3.0F);
            for (int IsEnd = 0; IsEnd < 2; IsEnd++) {
                // Only the end being picked is colored, red for the begin and blue for the end;
                // the other end stays gray.
                if (CtrlingRange && (uiRangePicker.PickingBegin == (IsEnd == 0))) {
                    p.setColor((IsEnd == 0) ? 0xffff0000 : 0xff4444ff);
                } else {
                    p.setColor(0xff888888);
                }
                c.drawCircle(Math.round(IsEnd == 0 ? x1 : x2), CircleY, CircleRadius, p);
            }
            p.setStyle(OStyle);
            p.setStrokeWidth(OStrW);
            c.restore();

            // The overlay ring's radius is 10% of the smaller window dimension, centered on the
            // end being picked.
            if (CtrlingRange) {
                int OvRadius = Math.round(Math.min(ww, wh) * 0.1F);
                int OvX = Math.round(uiRangePicker.PickingBegin ? x1 : x2);
                _Window.OvRect_Reset();
                _Window.OvRect_Fill = false;
                _Window.OvRect_Oval = true;
                _Window.OvRect_Color = uiRangePicker.PickingBegin ? 0xffff0000 : 0xff4444ff;
                _Window.OvRect_Rect.set(OvX - OvRadius, CircleY - OvRadius, OvX + OvRadius, CircleY + OvRadius);
            }
            // In select mode a magenta line runs from the first graph's top to the last graph's
            // bottom at the Select time, with a dot of radius (height + 1) / 2 on the bar. The dot
            // uses whatever paint style the caller had.
            if (!AIdex.mRangeMode) {
                // Select
                int GridSel = Math.round(UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.Select, rc, false));
                int GridSelColor = LightenLines ? Utils.Lighten(0xffff00ff) : 0xffff00ff;
                int GridT = rc2s[0].top;
                int GridB = rc2s[Math.max(0, NumDocs - 1)].bottom;
                c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc.left, rc.top, rc.right, GridB);
                p.setColor(GridSelColor);
                p.setStrokeWidth(LineWidth);
                c.drawLine(GridSel, GridT, GridSel, GridB, p); // Select point
                p.setStrokeWidth(OStrW);
                c.restore();
                int Radius = (rc.height()+1)/2;
                int sy = rc.centerY();
                c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc.left - Radius, rc.top - Radius, rc.right + Radius, rc.bottom + Radius);
                p.setColor(GridSelColor);
                c.drawCircle(GridSel, sy, Radius, p);
                c.restore();
                if (CtrlingSelect) {
                    int OvRadius = Math.round(Math.min(ww, wh) * 0.1F);
                    _Window.OvRect_Reset();
                    _Window.OvRect_Fill = false;
                    _Window.OvRect_Oval = true;
                    _Window.OvRect_Color = 0xffff0000;
                    _Window.OvRect_Rect.set(GridSel - OvRadius, sy - OvRadius, GridSel + OvRadius, sy + OvRadius);
                }
            }
        }
    }

    /**
     * Gray bar with left and right arrows at 80% of the bar height; it turns red with white arrows
     * while its drag is active.
     */
    private void Up_RenderHscRect(Canvas c, Paint p) {
        // ⇦        ⇨
        Rect rc = Up_HscRect;
        int  rh = rc.height();
        boolean Ctrling = (Up_CtrlCmd == Cmd_Hsc);
        Utils.DrawRect(c, rc, Ctrling ? 0xffff0000 : 0xffcccccc, true, p);
        p.setTextSize(rh * 0.8F);
        p.setColor(Ctrling ? 0xffffffff : 0xff000000);
        Utils.DrawTextSingle(c, rc.left + rh * 0.3F, rc.top + (rh * 0.5F), 16, "⇦", p);
        Utils.DrawTextSingle(c, rc.right - rh * 0.3F, rc.top + (rh * 0.5F), 18, "⇨", p);
    }
    /**
     * Same as the horizontal bar, turned upright, with up and down arrows sized from the bar
     * width.
     */
    private void Up_RenderVscRect(Canvas c, Paint p) {
        //   ⇧
        //   ⇩
        Rect rc = Up_VscRect;
        int  rw = rc.width();
        boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
        Utils.DrawRect(c, rc, Ctrling ? 0xffff0000 : 0xffcccccc, true, p);
        p.setTextSize(rw * 0.8F);
        p.setColor(Ctrling ? 0xffffffff : 0xff000000);
        Utils.DrawTextSingle(c, rc.left + (rw * 0.5F), rc.top + rw * 0.3F, 1, "⇧", p);
        Utils.DrawTextSingle(c, rc.left + (rw * 0.5F), rc.bottom - rw * 0.3F, 33, "⇩", p);
    }
    /**
     * Draws three labels at the left margin, center and right margin, red while time is being
     * scaled or scrolled. FFT mode shows frequencies when the array exists, at 0/250/500 Hz for a
     * 500-long array and 0/500/1000 Hz otherwise. Other modes show seconds, with _Scroll as the
     * seconds at the left edge.
     */
    private void Up_RenderTimRect(Canvas c, Paint p) {
        Rect rc = Up_TimRect;
        int  rw = rc.width();
        int  rh = rc.height();
        boolean Ctrling = (Up_CtrlCmd == Cmd_Hsc) || ((Up_CtrlCmd == Cmd_Uni) && (Up_CtrlDir == Up_CtrlDirHorz));
        int  InfoColor = Ctrling ? 0xffff0000 : Up_TimeTextColor;
        float TextSize = Math.min(rw / 25.0F, rh * 0.9F);
        float TextY = rc.exactCenterY();
        float Margin = TextSize * 2.0F;
        float x1 = 0.0F + Margin;
        float x2 = rw - Margin;
        int   FftLength = (mDoc.FftArray == null) ? 500 : mDoc.FftArray.length;
        if ((GrpMode != GrpMode_Fft) || (mDoc.FftArray != null)) {
            p.setTextSize(TextSize);
            p.setColor(InfoColor);
            TS RefTs = mDoc.RefTs();
            float _Scroll = TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds()) - RefTs.Window;
            for (int iText = 0; iText < 3; iText++) {
                float x = x1 + (x2 - x1) * iText / 2.0F;
                String Text;
                if (GrpMode == GrpMode_Fft) {
                    if (iText == 0) { Text = "0Hz"; }
                    else if (iText == 1) {
                        if (FftLength == 500) { Text = "250Hz"; }
                        else { Text = "500Hz"; }
                    } else {
                        if (FftLength == 500) { Text = "500Hz"; }
                        else { Text = "1000Hz"; }
                    }
                } else {
                    // Seconds are rounded to hundredths and printed with two decimals and the sign
                    // written separately. Example: -1.234 rounds to -123, printed as "-1.23"; 2.05
                    // becomes "2.05".
                    float Secs = _Scroll + RefTs.Window * x / rw;
                    int IntSecs = Math.round(100.0F * Secs);
                    boolean Negative = (IntSecs < 0);
                    if (Negative) { IntSecs = -IntSecs; }
                    int IntFrac = IntSecs % 100;
                    IntSecs /= 100;
                    if (Negative) {
                        Text = "-" + IntSecs + ((IntFrac < 10) ? ".0" : ".") + IntFrac;
                    } else {
                        Text = IntSecs + ((IntFrac < 10) ? ".0" : ".") + IntFrac;
                    }
                }
                Utils.DrawTextSingle(c, rc.left + x, TextY, 17, Text, p);
            }
        }
    }

    /**
     * Reads the signed little-endian 16-bit value at element ix, at byte offset 2 × ix. GetLive
     * runs only when the page differs from the last one used. Elements start at multiples of 2 in
     * power-of-two pages, so none straddles a page. Example: bytes 0x34, 0xFF give 0xFF34, which
     * the short cast turns into -204.
     */
    static int Cache_Int16(PagedCacheFile Cache, int ix) {
        int FilePos = ix + ix;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage) { Cache.GetLive(iPage); }
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int UInt16Val =
                ((CacheBuf[CachePos + 1] & 0xff) << 8) +
                ((CacheBuf[CachePos + 0] & 0xff)     );
        return (short)UInt16Val;
    }
    /**
     * Same paging as Cache_Int16 for 4-byte little-endian ints at byte offset 4 × ix; the byte
     * offset overflows for ix of 2^29 or more.
     */
    static int Cache_Int32(PagedCacheFile Cache, int ix) {
        int FilePos = ix << 2;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage) { Cache.GetLive(iPage); }
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int Int32Val =
                ((CacheBuf[CachePos + 3] & 0xff) << 24) +
                ((CacheBuf[CachePos + 2] & 0xff) << 16) +
                ((CacheBuf[CachePos + 1] & 0xff) << 8) +
                ((CacheBuf[CachePos + 0] & 0xff)     );
        return Int32Val;
    }
    /**
     * Reads four little-endian bytes like Cache_Int32 and reinterprets their bits as an IEEE
     * float.
     */
    static float Cache_Float(PagedCacheFile Cache, int ix) {
        int FilePos = ix << 2;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage) { Cache.GetLive(iPage); }
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int Int32Val =
                ((CacheBuf[CachePos + 3] & 0xff) << 24) +
                ((CacheBuf[CachePos + 2] & 0xff) << 16) +
                ((CacheBuf[CachePos + 1] & 0xff) << 8) +
                ((CacheBuf[CachePos + 0] & 0xff)     );
        return Float.intBitsToFloat(Int32Val);
    }

    void Up_RenderGraph(Canvas c, Paint p, Rect rc, int DataType, float VScale, float GOff, float DOff, int NumVerticesMax, int LineColor, float LineWidth, int NumVGrids, int VGridLineColor, int VGridTextColor, boolean VGridTextLeft, boolean VGridUnitInteger, int NumHDivs, int HDivLineColor) {
        // GOff: 0.0f ~ 1.0f, zero line position from the bottom
        // DOff: data value drawn at the zero line
        int rw = rc.width();
        int rh = rc.height();
        float SclY = -rh / VScale;
        int AddX = rc.left;
        int AddY = Math.round(rc.bottom - 1 - (rh * GOff)); // 0 value position
        synchronized (mRec.Dat_Sync) {
            PagedCacheFile SPoolBuf;
            PagedCacheFile FPoolBuf;
            // DataType 0 reads raw 16-bit samples, 1 reads float RMS values, and 10 reads the same
            // RMS values as a percentage of the threshold. Any other type returns while still
            // holding the lock and draws no grids.
            if (DataType == 0) {
                SPoolBuf = mRec.Dat_PoolFile.fm;
                FPoolBuf = null;
            } else if (DataType == 1) {
                SPoolBuf = null;
                FPoolBuf = mRec.Rms_PoolFile.fm;
            } else if (DataType == 10) {
                SPoolBuf = null;
                FPoolBuf = mRec.Rms_PoolFile.fm;
            } else { return; }
            TS RefTs = mDoc.RefTs();
            // A value equal to the applied threshold maps to 100%; with Thres 50, an RMS of 25
            // becomes 50%. A zero threshold gives an infinite ratio, since float division does not
            // throw.
            float Thres = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
            float ToThresRatio = 100.0F / Thres;

            int   SumDataBeg = -1;  // rendered left index of data to calc
            int   SumDataEnd = -1;  // rendered right index of data to calc
            boolean FirstVertex = true;
            Paint.Style RStyle = Paint.Style.STROKE;
            Paint.Style OStyle = p.getStyle();
            if (OStyle != RStyle) { p.setStyle(RStyle); }
            float OStrokeW = p.getStrokeWidth();
            p.setStrokeWidth(LineWidth);
            p.setColor(LineColor);
            float x2 = 0.0F, y2 = 0.0F; // init
            c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc);
            // Vertices are capped by both the pixel width and the budget; DataFrom, the sample at
            // the left edge (at least 0), is where the first vertex's peak search starts.
            int NumVertexSamples = Math.min(rw, NumVerticesMax);
            int DataFrom = Math.max(0, Math.round(UiProcessor.PixelsToData(RefTs, mRec, rc.left, rc, false)));
            boolean        CompForLow = true; // compensator for hi/low
            boolean        CompSinWidthMajor = true;
            float          CompFilterd = 0.0F;
            // _Dpp is the number of samples the window spans. CompFilterCoef2 is the weight of a
            // one-pole low-pass filter. Example: 10000 samples over 1000 vertices gives a weight
            // of 0.1, and because samples outnumber vertices the compressed path runs.
            float          _Dpp = mRec.TimeToData(RefTs.Window);
            float          CompFilterCoef2 = Math.min(1.0F, NumVertexSamples / _Dpp);
            float          CompFilterCoef1 = 1.0F - CompFilterCoef2;
            boolean        IsCompressed = (_Dpp > NumVertexSamples);
            // Skip first negatives
            int iVert = 0;
            // Vertices left of the recording start map to negative indices and are skipped before
            // drawing begins.
            while (iVert <= NumVertexSamples) {
                float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + (rw * iVert / NumVertexSamples), rc, false);
                if (fIndex >= 0.0F) { break; }
                iVert++;
            }
            // Compressed path: each vertex scans every sample since the previous vertex and keeps
            // the one farthest from the low-pass baseline, so short spikes survive decimation.
            // CompSinWidthMajor stays true, so deviations on either side compete and the
            // CompForLow toggle does not limit the choice.
            if (IsCompressed) {
                for ( ; iVert <= NumVertexSamples; iVert++) {
                    float x1 = x2;
                    float y1 = y2;
                    float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + (rw * iVert / NumVertexSamples), rc, false);
                    // Drawing stops at the last sample read so far, Dat_Read - 1, so a live
                    // recording ends mid-graph.
                    if (fIndex > mRec.Dat_Read - 1) {
                        break;
                    }
                    int ix = (int)fIndex;

                    // Calculate data
                    float Data = 0.0F;
                    if (SumDataBeg < 0) { SumDataBeg = ix; }
                    if (SumDataEnd < ix) { SumDataEnd = ix; }
                    if (SPoolBuf != null) {
                        Data = Cache_Int16(SPoolBuf, ix);
                    } else {
                        Data = Cache_Float(FPoolBuf, ix);
                    }
                    if (DataType == 10) { // RmsThres
                        Data = Data * ToThresRatio;
                    }

                    // Compensate width
                    float MaxSinWidth = 0.0F;
                    // When two vertices fall on the same sample, ix is below DataFrom and only ix
                    // is scanned.
                    for (int i = Math.min(ix, DataFrom); i <= ix; i++) {
                        float Data2;
                        if (SPoolBuf != null) {
                            Data2 = (float)Cache_Int16(SPoolBuf, i);
                        } else {
                            Data2 = Cache_Float(FPoolBuf, i);
                        }
                        if (DataType == 10) { // RmsThres
                            Data2 = Data2 * ToThresRatio;
                        }
                        CompFilterd = (CompFilterd * CompFilterCoef1) + (Data2 * CompFilterCoef2);
                        float SinDiff = Data2 - CompFilterd;
                        float SinWidth = (SinDiff < 0) ? -SinDiff : SinDiff;
                        if (CompSinWidthMajor || (CompForLow == (SinDiff < 0))) {
                            if (SinWidth > MaxSinWidth) {
                                MaxSinWidth = SinWidth;
                                Data = Data2;
                            }
                        }
                    }
                    CompForLow = !CompForLow;
                    DataFrom = ix + 1;

                    // Draw
                    x2 = (rw-1) * iVert / NumVertexSamples + AddX;
                    y2 = AddY + (Data - DOff) * SclY;
                    if (FirstVertex) { FirstVertex = false; }
                    else {
                        c.drawLine(x1, y1, x2, y2, p);
                    }
                }
            } else {
                // Uncompressed path: linear interpolation between sample ix and the next one,
                // clamped to the last read sample. Example: index 12.25 gives 0.75 of sample 12
                // plus 0.25 of sample 13.
                for ( ; iVert <= NumVertexSamples; iVert++) {
                    float x1 = x2;
                    float y1 = y2;
                    float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + (rw * iVert / NumVertexSamples), rc, false);
                    if (fIndex > mRec.Dat_Read - 1) {
                        break;
                    }
                    int ix = (int) fIndex;
                    int SampleIdx1 = ix + 0;
                    int SampleIdx2 = ix + 1;
                    if (SampleIdx2 >= mRec.Dat_Read) { SampleIdx2 = mRec.Dat_Read - 1; }
                    // SumDataBeg and SumDataEnd record the first and last samples touched, and the
                    // auto offset averages that span.
                    if (SumDataBeg < 0) { SumDataBeg = SampleIdx1; }
                    if (SumDataEnd < SampleIdx2) { SumDataEnd = SampleIdx2; }
                    float fLerp = fIndex - ix;
                    if (fLerp < 0) { fLerp = 0; }
                    else if (fLerp > 1) { fLerp = 1; }
                    float Data1, Data2;
                    if (SPoolBuf != null) {
                        Data1 = (float) Cache_Int16(SPoolBuf, SampleIdx1);
                        Data2 = (float) Cache_Int16(SPoolBuf, SampleIdx2);
                    } else {
                        Data1 = Cache_Float(FPoolBuf, SampleIdx1);
                        Data2 = Cache_Float(FPoolBuf, SampleIdx2);
                    }
                    float Data = Data1 + (Data2 - Data1) * fLerp;
                    if (DataType == 10) { // RmsThres
                        Data = Data * ToThresRatio;
                    }

                    // Draw
                    x2 = (rw - 1) * iVert / NumVertexSamples + AddX;
                    y2 = AddY + (Data - DOff) * SclY;
                    if (FirstVertex) {
                        FirstVertex = false;
                    } else {
                        c.drawLine(x1, y1, x2, y2, p);
                    }
                }
            }
            c.restore();
            if (OStyle != RStyle) { p.setStyle(OStyle); }
            p.setStrokeWidth(OStrokeW);

            // Update offset
            if ((DataType == 0) && (mDoc.RawOffsetAuto) && (SumDataBeg >= 0)) {
                long Sum = 0;
                SPoolBuf.position(SumDataBeg);
                for (int si = SumDataBeg; si <= SumDataEnd; si++) {
                    Sum += SPoolBuf.getShort();
                }
                float Avr = (float)(Sum / (double)(SumDataEnd - SumDataBeg + 1));
                mDoc.RawOffset += (Avr - mDoc.RawOffset) * 0.05F;
            }
        }

        // Draw h div
        if (NumHDivs > 0) {
            // Division lines sit at equal fractions of the width, starting at the left edge and
            // excluding the right edge.
            p.setColor(HDivLineColor);
            for (int iDiv = 0; iDiv < NumHDivs; iDiv++) {
                int x = rc.left + (rw * iDiv / NumHDivs);
                c.drawLine(x, rc.top, x, rc.bottom - 1, p);
            }
        }

        // Draw V grid
        if (NumVGrids > 0) {
            // NumVGrids lines are spaced evenly, excluding the top and bottom, at fractions
            // (i+1)/(N+1) of the height, and each label inverts the trace mapping. Example: N 3,
            // height 200, VScale 1000, GOff 0.5, DOff 0 give -250, 0 and 250. A text color of 0
            // hides labels and lets lines span the width; otherwise four text sizes are kept for
            // labels on the chosen side.
            float TextSize = Math.min(rw / 25.0F, (rh / (float)NumVGrids) * 0.5F);
            float TextX, LineL, LineR;
            if (VGridTextColor == 0) {
                TextX = 0.0F;
                LineL = rc.left;
                LineR = rc.right - 1;
            } else if (VGridTextLeft) {
                TextX = rc.left + (TextSize * 2.0F);
                LineL = rc.left + (TextSize * 4.0F);
                LineR = rc.right - 1;
            } else {
                TextX = rc.right - (TextSize * 2.0F);
                LineL = rc.left;
                LineR = rc.right - (TextSize * 4.0F);
            }
            float ZeroY = rh * GOff;
            p.setTextSize(TextSize);
            for (int iGrid = 0; iGrid < NumVGrids; iGrid++) {
                float y = rh * ((iGrid + 1) / (float) (NumVGrids + 1)); // non zero
                float Units = ((y - ZeroY) * VScale) / rh + DOff;
                float OutY = rc.bottom - 1 - y;
                if (VGridLineColor != 0) {
                    p.setColor(VGridLineColor);
                    c.drawLine(LineL, OutY, LineR, OutY, p);
                }
                if (VGridTextColor != 0) {
                    String Text;
                    // Threshold graphs label percentages, and the others label ㎶, rounded when
                    // VGridUnitInteger is set.
                    if (DataType == 10) {
                        Text = String.format("%.1f", Units) + "%";
                    } else {
                        if (VGridUnitInteger) {
                            Text = Math.round(Units) + "㎶";
                        } else {
                            Text = String.format("%.1f", Units) + "㎶";
                        }
                    }
                    p.setColor(VGridTextColor);
                    Utils.DrawTextSingle(c, TextX, OutY, 17, Text, p);
                }
            }
        }
    }

    /**
     * Raw trace centered vertically around RawOffset, with labels on the left that turn red during
     * a vertical graph drag or a vertical-scale drag. Line width is 0.75% of the height, clamped
     * to 1..3.
     */
    void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY) {
        Rect rc = Up_UniRect;
        int NumVerticesMax = Up_NumVertexSamples_Raw / 8;
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01F * 0.75F));
        boolean Ctrling = ((Up_CtrlCmd == Cmd_Uni) && (Up_CtrlDir == Up_CtrlDirVert)) || (Up_CtrlCmd == Cmd_Vsc);
        int  VGridTextColor = Ctrling ? 0xffff0000 : Up_RawGridTextColor;
        int  DataType = 0;
        float VScale = mDoc.RawScale;
        float GOff = 0.5F;
        float DOff = mDoc.RawOffset;
        int  NumVGrids = 3;
        int  NumHDivs = 10;
        Up_RenderGraph(c, p, rc, DataType, VScale, GOff, DOff, NumVerticesMax, 0xff4488ff, LineWidth, NumVGrids, 0xffcccccc, VGridTextColor, true, false, NumHDivs, 0xffcccccc);
    }

    /**
     * Bar chart of FftArray. FftScale10 is the full-height value in tenths: with 25, a value of
     * 1.25 reaches half height, and taller bars are cut by the clip. BarWidth is rw / N rounded up
     * so bars cover the width. The array needs at least two entries, since MaxFfti divides the
     * color step.
     */
    void Up_RenderFft(Canvas c, Paint p) {
        Rect rc = Up_UniRect;
        int rw = rc.width();
        int rh = rc.height();
        float[] Fft = mDoc.FftArray;
        float InvFftScale = 1.0F / (mDoc.FftScale10 * 0.1F);
        int NumFfts = Fft.length;
        int MaxFfti = NumFfts - 1;
        int BarWidth = (rw + NumFfts - 1) / NumFfts;

        c.save(Canvas.CLIP_SAVE_FLAG);
        c.clipRect(rc);
        Paint.Style OldStyle = p.getStyle();
        Paint.Style NewStyle = Paint.Style.FILL;
        if (OldStyle != NewStyle) { p.setStyle(NewStyle); }
        int rl = rc.left;
        int rt = rc.top;
        int rr = rc.right;
        int rb = rc.bottom;
        p.setColor(0xffcccccc);
        // Nine gray vertical strips at tenths of the width, each one bar wide, and three one-pixel
        // lines at quarters of the height.
        for (int i = 1; i < 10; i++) {
            int x = rl + (rw * i / 10);
            c.drawRect(x, rt, x + BarWidth, rb, p);
        }
        for (int i = 1; i < 4; i++) {
            int y = rb - (rh * i / 4);
            c.drawRect(rl, y, rr, y + 1, p);
        }
        for (int i = 0; i < NumFfts; i++) {
            int x = rl + (rw * i / NumFfts);
            int y = Math.min(rb - 1, Math.round(rb - (rh * (Fft[i] * InvFftScale))));

            // (0, 170, 255) -> (170, 0, 255) by step
            int Step8 = ((i * 256) / MaxFfti);
            int ColorR = (((Step8 * ( 170 - 0)) >> 8) + 0  ) << 16;
            int ColorG = (((Step8 * (   0 - 170)) >> 8) + 170) << 8;
            int ColorB = (((Step8 * ( 255 - 255)) >> 8) + 255);
            p.setColor(0xff000000 + ColorR + ColorG + ColorB);
            c.drawRect(x, y, x + BarWidth, rb, p);
        }
        if (OldStyle != NewStyle) { p.setStyle(OldStyle); }

        // The scale label is reformatted only when FftScale10 changes; 25 reads "2.5".
        if (FftScaleStr_Val != mDoc.FftScale10) {
            FftScaleStr_Val = mDoc.FftScale10;
            FftScaleStr_Str = (FftScaleStr_Val / 10) + "." + (FftScaleStr_Val % 10);
        }
        p.setColor(0xff000000);
        float TextS = Math.min(rw / 25.0F, rh / 5.0F);
        p.setTextSize(TextS);
        Utils.DrawTextSingle(c, rc.right - (TextS * 0.25F), rc.top + (TextS * 0.25F), 2, FftScaleStr_Str, p);
        Utils.DrawTextSingle(c, rc.centerX(), rc.top + (rh * 0.25F), 17, FftMidHzStr_Str, p);

        c.restore();
    }
    /**
     * The -32767 starting value lies outside the 1..10000 range the drag listener keeps FftScale10
     * in, so the first FFT draw formats the label.
     */
    protected String FftScaleStr_Str = "";
    protected int FftScaleStr_Val = -32767;
    protected String FftMidHzStr_Str = "";
    protected int FftMidHzStr_Val = -32767;

    /**
     * RMS trace with zero at the bottom and no offset; grids are turned off when it is drawn over
     * FFT bars.
     */
    void Up_RenderRms(Canvas c, Paint p, boolean WithGrids) {
        Rect rc = Up_UniRect;
        int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01F * 0.75F));
        boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
        int  VGridTextColor = Ctrling ? 0xffff0000 : Up_RmsGridTextColor;
        int  DataType = 1;
        float VScale = mDoc.RmsScale;
        float GOff = 0.0F;
        float DOff = 0.0F;
        int  NumVGrids = WithGrids ? 3 : 0;
        int  NumHDivs = WithGrids ? 10 : 0;
        Up_RenderGraph(c, p, rc, DataType, VScale, GOff, DOff, NumVerticesMax, 0xffff0000, LineWidth, NumVGrids, 0xffcccccc, VGridTextColor, false, false, NumHDivs, 0xffcccccc);
        // Outside this exact class, mode 2 marks six points once the document stops: five ratio
        // points in gray and the maximum in magenta. Index 0 means no point.
        if (!mIsTestFrag) {
            int EmgTestMode = GetEmgMode();
            if ((EmgTestMode == 2) && (!mDoc.IsRunning())) {
                int rw = rc.width();
                int rh = rc.height();
                TS RefTs = mDoc.RefTs();
                // A point's x is its time relative to the decoded scroll, with the right edge at
                // the scroll time. Example: a window of 10 s and scroll at 20 s put a point at 15
                // s at the center.
                float PxScroll = (rw * TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds())) / RefTs.Window;
                Paint.Style OStyle = p.getStyle();
                p.setStyle(Paint.Style.STROKE);
                float OStrokeW = p.getStrokeWidth();
                float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01F));
                float Radius = rc.height() / 20.0F;
                p.setStrokeWidth(NStrokeW);
                c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc);
                for (int i = 0; i < 6; i++) {
                    int DPos;
                    float DVal;
                    if (i < 5) {
                        int iRatio = i;
                        DPos = mDoc.Win_RatioIndices[iRatio];
                        DVal = mDoc.Win_RatioValues[iRatio];
                        p.setColor(0xff888888);
                    } else {
                        DPos = mDoc.Win_MaxIdx;
                        DVal = mDoc.Win_MaxVal;
                        p.setColor(0xffff00ff);
                    }
                    if (true) {
                        if (DPos != 0) {
                            float x = ((rw * mRec.DataToTime(DPos)) / RefTs.Window) - PxScroll + rc.right;
                            float y = rc.bottom - 1 - (DVal - DOff) * rh / VScale;
                            c.drawCircle(x, y, Radius, p);
                        }
                    }
                }
                c.restore();
                p.setStrokeWidth(OStrokeW);
                p.setStyle(OStyle);
            }
        }
    }
    /**
     * Mirrors the RMS renderer with percent-of-threshold data scaled by RmsThresScale; the marker
     * pass reads the same Win_ positions and values.
     */
    void Up_RenderRmsThres(Canvas c, Paint p, boolean WithGridY) {
        Rect rc = Up_UniRect;
        int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01F * 0.75F));
        boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
        int  VGridTextColor = Ctrling ? 0xffff0000 : Up_RmsGridTextColor;
        int  DataType = 10;
        // RmsThresScale is the percentage shown at full height, kept at a multiple of 10 between
        // 10 and 1000 by the drag listener.
        float VScale = mDoc.RmsThresScale;
        float GOff = 0.0F;
        float DOff = 0.0F;
        int  NumVGrids = 3;
        int  NumHDivs = 10;
        Up_RenderGraph(c, p, rc, DataType, VScale, GOff, DOff, NumVerticesMax, 0xffff0000, LineWidth, NumVGrids, 0xffcccccc, VGridTextColor, false, false, NumHDivs, 0xffcccccc);
        if (!mIsTestFrag) {
            int EmgTestMode = GetEmgMode();
            if ((EmgTestMode == 2) && (!mDoc.IsRunning())) {
                int rw = rc.width();
                int rh = rc.height();
                TS RefTs = mDoc.RefTs();
                float PxScroll = (rw * TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds())) / RefTs.Window;
                Paint.Style OStyle = p.getStyle();
                p.setStyle(Paint.Style.STROKE);
                float OStrokeW = p.getStrokeWidth();
                float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01F));
                float Radius = rc.height() / 20.0F;
                p.setStrokeWidth(NStrokeW);
                c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc);
                for (int i = 0; i < 6; i++) {
                    int DPos;
                    float DVal;
                    if (i < 5) {
                        int iRatio = i;
                        DPos = mDoc.Win_RatioIndices[iRatio];
                        DVal = mDoc.Win_RatioValues[iRatio];
                        p.setColor(0xff888888);
                    } else {
                        DPos = mDoc.Win_MaxIdx;
                        DVal = mDoc.Win_MaxVal;
                        p.setColor(0xffff00ff);
                    }
                    if (true) {
                        if (DPos != 0) {
                            float x = ((rw * mRec.DataToTime(DPos)) / RefTs.Window) - PxScroll + rc.right;
                            float y = rc.bottom - 1 - (DVal - DOff) * rh / VScale;
                            c.drawCircle(x, y, Radius, p);
                        }
                    }
                }
                c.restore();
                p.setStrokeWidth(OStrokeW);
                p.setStyle(OStyle);
            }
        }
    }
}

////////////////////////////////////////////////////////////////////////////////////////////////////
