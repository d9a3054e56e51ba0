/*
 * Draws an EMG test view inside the control rectangle and handles touch gestures on it. OnDraw
 * splits the area into a range strip, a graph area, a time-label strip, a horizontal scroll strip
 * and a vertical scale strip, and registers the interactive ones as hit areas. For EMG devices it
 * then advances the record and document by the elapsed time and draws one of four graph modes.
 * OnCmdDragEvent sends press, move and release events to picker, scroll and scale helpers. It
 * saves the document's scale values on press so that each gesture scales from its starting values.
 * The rectangles, GrpMode, Up_CtrlCmd and Up_CtrlDir are shared by the layout, gesture and drawing
 * code, so gestures use the rectangles computed by the most recent draw.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class AFragDiagEmgTest extends AFragDiag {

    /**
     * Labels are indexed by GrpMode, so their order must match the constants 0 to 3 below;
     * Up_Render prints the selected entry as the mode name.
     */
    private final static String[] GrpMode_Strs = new String[] {"BPF", "RMS", "FFT", "%MVIC"};
    static final int GrpMode_Raw = 0;
    static final int GrpMode_Rms = 1;
    static final int GrpMode_Fft = 2;
    static final int GrpMode_Rth = 3;
    /**
     * Four modes; used as the modulus when a tap advances GrpMode, so a tap on the last mode (3)
     * wraps to 0.
     */
    static final int GrpMode_Cnt = GrpMode_Rth + 1;

    /**
     * True only when the runtime class has exactly this simple name, so a subclass gets false. It
     * gates vertical raw-offset dragging, the range statistic lines and, when false, the window
     * markers in the RMS views.
     */
    protected boolean mIsTestFrag = AFragDiagEmgTest.class.getSimpleName().equals(this.getClass().getSimpleName());
    /**
     * Views start in RMS mode; Up_Render drops a %MVIC selection back to RMS when the test mode is
     * below 3.
     */
    protected int GrpMode = GrpMode_Rms;

    /**
     * Both counts are divided by 8 before use, giving at most 2048 vertices per graph, further
     * capped by the graph width in pixels.
     */
    private static int Up_NumVertexSamples_Raw = 16384;
    private static int Up_NumVertexSamples_Rms = 16384;

    /**
     * Command ids passed to UiRoot.Add and returned as Cmd in OnCmdDragEvent; they tell the range,
     * horizontal-scale, vertical-scale and graph areas apart.
     */
    final static int Cmd_Rng = 0, Cmd_Hsc = 1, Cmd_Vsc = 2, Cmd_Uni = 3;
    /**
     * Holds the command of the gesture in progress and is reset to -1 on release or cancel; the
     * strip renderers compare against it to draw the active strip in red.
     */
    private int Up_CtrlCmd = -1;
    final static int Up_CtrlDirNone = 0, Up_CtrlDirHorz = 1, Up_CtrlDirVert = 2;
    /**
     * Latched during a drag on the graph area once movement passes a threshold, and cleared only
     * on the next press, so one gesture cannot switch between scrolling and offset dragging.
     */
    private int Up_CtrlDir;

    final UiSelectPicker uiSelectPicker = new UiSelectPicker();
    final UiRangePicker uiRangePicker = new UiRangePicker();
    final UiTimeWindow uiTimeWindow = new UiTimeWindow();
    final UiTimeScroll uiTimeScroll = new UiTimeScroll();
    final UiValueScale uiValueScale = new UiValueScale();

    private final static int Up_FrameColor = 0xFF000000;
    private final static int Up_TimeTextColor = 0xFF444444;
    private final static int Up_RawGridTextColor = Color.GRAY;
    private final static int Up_RmsGridTextColor = Color.GRAY;

    /**
     * Caches the last window value so the TDIV label is reformatted only when the window changes.
     */
    private float Up_Window_Val = -1.0f;
    private String Up_Window_Str = "";
    private final Rect Up_AllRect = new Rect();
    private final Rect Up_RngRect = new Rect();
    private final Rect Up_VscRect = new Rect();
    private final Rect Up_HscRect = new Rect();
    private final Rect Up_TimRect = new Rect();
    private final Rect Up_UniRect = new Rect();
    private final Rect Up_RawRect = new Rect();
    private final Rect Up_RmsRect = new Rect();

    private float SelStr_Val = -32767.0f;
    private String SelStr_Str = "";

    /**
     * Timestamp of the previous frame. It starts at 0, so the first frame's delta is clamped to
     * the 5000 ms limit in Up_RenderPrepare.
     */
    private long PrevMs;
    /**
     * Snapshot of the document's scale values taken on each press. The value-scale listener
     * computes new values from these rather than from the current ones, so the drag factor is
     * relative to the gesture's start.
     */
    private float Prv_RawScale, Prv_RawOffset, Prv_RmsScaleUi;
    private int Prv_FftScale10;
    private int Prv_RmsThresScale;
    private int IntDps;

    EmgRecx mRec;
    EmgTest mDoc;

    /**
     * The record and document are downcast, so callers must pass EmgRecx and EmgTest instances or
     * construction throws ClassCastException. IDD is then replaced by the record's value, with the
     * current IDD passed in.
     */
    AFragDiagEmgTest(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, 20220000);
        mRec = (EmgRecx)_Rec;
        mDoc = (EmgTest)_Doc;
        IDD = mRec.GetIdd(IDD);
    }

    /**
     * Reads the record's "EmgTestMode" property, defaulting to 0. In the code below, mode 1 draws
     * onset marks, mode 2 draws window markers, and modes of 3 or more allow the %MVIC graph.
     */
    int GetEmgMode() {
        return mRec.GetXpInt("EmgTestMode", 0);
    }

    // Public Methods.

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
        // Nothing is laid out or drawn while the global saving flag is set.
        if (AIdex.mSaving) return;

        Rect rc = mCtrlRectOut;

        // Layout example: with an inner height of 400 and wh of 1000, MinThk = round(min(50, 80))
        // = 50. Thkness = max(50, 40) | 1 = 51, kept odd by the OR; Thkness2 = 25 and Gap =
        // round(7.65) = 8. From the top this gives the range strip (51 px), a gap (8), the graph
        // area, the time strip (25), a gap (8) and the scroll strip (51), ending exactly at the
        // bottom. The scale strip is a 51 px column on the right beside the graph.
        int Inset = GetGeneralMargin();
        Up_AllRect.set(rc);
        Up_AllRect.inset(Inset, Inset);

        int MinThk = (int)Math.round(Math.min(wh * 0.05f, Up_AllRect.height() * 0.2f));
        int Thkness = Math.max(MinThk, (int)Math.round(Up_AllRect.height() * 0.1f)) | 1;
        int Thkness2 = Thkness / 2;
        int Gap = (int)Math.round(Thkness * 0.15f);
        int UniRight = Up_AllRect.right - Thkness - Gap;
        Up_RngRect.set(Up_AllRect);
        Up_RngRect.right = UniRight;
        Up_RngRect.bottom = Up_RngRect.top + Thkness;
        // FindFast prevents adding a hit area again on every frame, so each command is registered
        // once with a RectF copied during that first draw.
        if (UiRoot.FindFast(this, Cmd_Rng) == null) UiRoot.Add(new RectF(Up_RngRect), this, Cmd_Rng);
        Up_UniRect.set(Up_AllRect);
        Up_UniRect.right = UniRight;
        Up_UniRect.top += Thkness + Gap;
        Up_UniRect.bottom -= Thkness + Gap + Thkness2;
        if (UiRoot.FindFast(this, Cmd_Uni) == null) UiRoot.Add(new RectF(Up_UniRect), this, Cmd_Uni);
        Up_TimRect.set(Up_AllRect);
        Up_TimRect.right = UniRight;
        Up_TimRect.top = Up_UniRect.bottom;
        Up_TimRect.bottom = Up_TimRect.top + Thkness2;
        Up_HscRect.set(Up_AllRect);
        Up_HscRect.right = UniRight;
        Up_HscRect.top = Up_TimRect.bottom + Gap;
        Up_HscRect.bottom = Up_HscRect.top + Thkness;
        if (UiRoot.FindFast(this, Cmd_Hsc) == null) UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc);
        Up_VscRect.set(Up_AllRect);
        Up_VscRect.left = Up_VscRect.right - Thkness;
        Up_VscRect.top = Up_UniRect.top;
        Up_VscRect.bottom = Up_UniRect.bottom;
        if (UiRoot.FindFast(this, Cmd_Vsc) == null) UiRoot.Add(new RectF(Up_VscRect), this, Cmd_Vsc);
        Up_RawRect.set(Up_UniRect);
        Up_RawRect.bottom = Up_UniRect.centerY();
        Up_RmsRect.set(Up_UniRect);
        Up_RmsRect.top = Up_RawRect.bottom;

        // Only EMG devices get the frame update and drawing; other devices get just the layout and
        // hit areas.
        if ( BlueInfo.IsEmg(IDD) ) {
            MyExecutor mExecutor = mActivity.mExecutor;
            Emg_Dev Emg = mExecutor.Emg_FromIdd(IDD);
            Up_Render(c, p, UiRoot, UiDown, Emg);
        }
    }

    /**
     * Copies the five scale values edited by gestures into the Prv_ fields so that a scale drag
     * can compute from its starting values.
     */
    private void SaveGraphStats() {
        Prv_RawScale = mDoc.RawScale;
        Prv_RawOffset = mDoc.RawOffset;
        Prv_RmsScaleUi = mDoc.RmsScaleUi;
        Prv_RmsThresScale = mDoc.RmsThresScale;
        Prv_FftScale10 = mDoc.FftScale10;
    }
    /**
     * Writes the snapshot back into the document and recomputes RmsScale from the restored
     * RmsScaleUi through RmsScaleCorrect, so the derived scale matches its UI value.
     */
    private void LoadGraphStats() {
        mDoc.RawScale = Prv_RawScale;
        mDoc.RawOffset = Prv_RawOffset;
        mDoc.RmsScaleUi = Prv_RmsScaleUi;
        mDoc.RmsThresScale = Prv_RmsThresScale;
        mDoc.RmsScale = EmgTest.RmsScaleCorrect(mDoc.RmsScaleUi);
        mDoc.FftScale10 = Prv_FftScale10;
    }
    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        // Events from other controls are left to the superclass; this handler deals only with its
        // own hit areas.
        if ( Ctrl != this ) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);

        EmgTest.IntDps(mRec.Dps);
        int EmgMode = GetEmgMode();
        boolean IsThresGraph = false;
        // IsThresGraph decides whether a tap may stop on the %MVIC mode; modes below 3 skip it.
        if (EmgMode >= 3) IsThresGraph = true;
        // Recorded on every event, including release; the release branch below sets it back to -1
        // so the highlight ends.
        Up_CtrlCmd = Cmd;
        if ( Evt == ACtrl.CmdDragEvent.Down ) {
            // The snapshot must be taken before any helper starts, because the scale listener
            // reads the Prv_ values on every move.
            SaveGraphStats();
            if ( Cmd == Cmd_Uni ) {
                Up_CtrlDir = Up_CtrlDirNone;
            } else if ( Cmd == Cmd_Rng ) {
                // The global range-mode flag selects the range picker or the select picker. Move
                // and release check the same flag, so one helper receives the whole gesture as
                // long as the flag stays the same.
                if ( AIdex.mRangeMode ) {
                    uiRangePicker.OnEnter(Up_RngRect, mDoc, DragBeg, DragEnd);
                } else {
                    uiSelectPicker.OnEnter(Up_RngRect, mDoc, DragBeg, DragEnd);
                }
            } else if ( Cmd == Cmd_Hsc ) {
                uiTimeWindow.OnEnter(Up_HscRect, mDoc, DragBeg, DragEnd);
            } else if ( Cmd == Cmd_Vsc ) {
                // The listener gets a scale factor for the gesture so far. Each mode scales its
                // own document value from the snapshot and clamps it, so only the value shown in
                // the current mode changes.
                uiValueScale.OnEnter(Up_VscRect, mDoc, DragBeg, DragEnd, new UiValueScale.Listener() {
                    @Override
                    public void OnScale(float Scale) {
                        switch ( GrpMode ) {
                            case GrpMode_Raw: {
                                mDoc.RawScale = ADocx.ScaleValue(Prv_RawScale, Scale);
                                // The raw full-scale value is kept between 10 and 100000.
                                mDoc.RawScale = Utils.ConstrainF(10.0f, 100000.0f, mDoc.RawScale);
                            } break;
                            case GrpMode_Rms: {
                                mDoc.RmsScaleUi = ADocx.ScaleValue(Prv_RmsScaleUi, Scale);
                                mDoc.RmsScaleUi = Utils.ConstrainF(2.0f, 100000.0f, mDoc.RmsScaleUi);
                                // RmsScale is derived from the UI value on every change, so the
                                // two never disagree while dragging.
                                mDoc.RmsScale = EmgTest.RmsScaleCorrect(mDoc.RmsScaleUi);
                            } break;
                            case GrpMode_Fft: {
                                // FftScale10 holds tenths as an integer, so 25 means 2.5; it is
                                // clamped to 1..10000, i.e. 0.1 to 1000.0.
                                mDoc.FftScale10 = (int)Math.round(ADocx.ScaleValue(Prv_FftScale10, Scale));
                                mDoc.FftScale10 = Utils.ConstrainI(1, 10000, mDoc.FftScale10);
                            } break;
                            case GrpMode_Rth: {
                                float _Scale = ADocx.ScaleValue(Prv_RmsThresScale, Scale);
                                _Scale = Utils.ConstrainF(10.0f, 1000.0f, _Scale);
                                // The result is rounded down to a multiple of 10 after clamping to
                                // 10..1000. Example: a scaled 347.6 rounds to 348, and 348 / 10 *
                                // 10 gives 340.
                                mDoc.RmsThresScale = Math.max(10, Math.round(_Scale) / 10 * 10);
                            } break;
                        }
                    }
                });
            }
        } else if ( Evt == ACtrl.CmdDragEvent.Move ) {
            if ( Cmd == Cmd_Uni ) {
                // The deltas are measured from the drag start, not from the previous move, so the
                // threshold test and the offset below use the total movement.
                float DeltaH = DragEnd.x - DragBeg.x, DeltaV = DragEnd.y - DragBeg.y;
                if ( Up_CtrlDir == Up_CtrlDirNone ) {
                    // The direction locks when one axis first reaches 10 UI-scaled units. If both
                    // axes cross on the same event, the larger one wins: with a threshold of 10,
                    // DeltaH 15 and DeltaV 12 set both bits, and 15 >= 12 picks horizontal.
                    float DetectDelta = mWindow.mUiScale * 10.0f;
                    int DetectBits = 0x0000;
                    if (Math.abs(DeltaH) >= DetectDelta) DetectBits |= 0x0001;
                    if (Math.abs(DeltaV) >= DetectDelta) DetectBits |= 0x0002;
                    if ( DetectBits != 0x0000 ) {
                        if ( DetectBits == 0x0001 ) {
                            Up_CtrlDir = Up_CtrlDirHorz;
                        } else if ( DetectBits == 0x0002 ) {
                            Up_CtrlDir = Up_CtrlDirVert;
                        } else {
                            Up_CtrlDir = Math.abs(DeltaH) >= Math.abs(DeltaV) ? Up_CtrlDirHorz : Up_CtrlDirVert;
                        }
                    }
                }
                if ( Up_CtrlDir != Up_CtrlDirNone ) {
                    boolean CanModifyRawOffset = (mIsTestFrag && GrpMode == GrpMode_Raw);
                    if ( Up_CtrlDir == Up_CtrlDirHorz ) {
                        // The time scroll starts lazily on the first horizontal move, using its
                        // Controlling flag, because the direction is unknown at press time.
                        if ( !uiTimeScroll.Controlling ) uiTimeScroll.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd);
                        uiTimeScroll.OnMove(DragBeg, DragEnd);
                    } else if ( CanModifyRawOffset ) {
                        Rect RefRect = Up_UniRect;
                        // The raw scale spans the graph height, so the offset moves by twice the
                        // scale per pixel. Example: RawScale 1000 and height 500 give 2 per pixel,
                        // and a DeltaV of 10 sets RawOffset to the snapshot plus 40.
                        float BiasPerPixel = mDoc.RawScale / RefRect.height();
                        mDoc.RawOffset = Prv_RawOffset + DeltaV * 2 * BiasPerPixel;
                    }
                }
            } else if ( Cmd == Cmd_Rng ) {
                if ( AIdex.mRangeMode ) {
                    uiRangePicker.OnMove(DragBeg, DragEnd);
                } else {
                    uiSelectPicker.OnMove(DragBeg, DragEnd);
                }
            } else if ( Cmd == Cmd_Vsc ) {
                uiValueScale.OnMove(DragBeg, DragEnd);
            } else if ( Cmd == Cmd_Hsc ) {
                uiTimeWindow.OnMove(DragBeg, DragEnd);
            }
        } else if ( Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel ) {
            // Clearing the command first ends the red highlight for every kind of release.
            Up_CtrlCmd = -1;
            if ( Cmd == Cmd_Uni ) {
                if ( Up_CtrlDir == Up_CtrlDirNone ) {
                    // Tap cycles through the graph modes.
                    for ( ;; ) {
                        // The loop skips FFT outside IDEX builds and skips %MVIC unless
                        // IsThresGraph. Example, non-IDEX build without threshold mode, starting
                        // from RMS: 2 (FFT) becomes 3, 3 is rejected, the loop runs again and
                        // gives 0 (Raw). Raw and RMS always end the loop, so it terminates.
                        GrpMode = (GrpMode + 1) % GrpMode_Cnt;
                        if ( !Config.IdexBuild && GrpMode == GrpMode_Fft ) {
                            GrpMode = (GrpMode + 1) % GrpMode_Cnt;
                        }
                        if ( GrpMode != GrpMode_Rth || IsThresGraph ) break;
                    }
                } else if ( Up_CtrlDir == Up_CtrlDirHorz ) {
                    uiTimeScroll.OnLeave(DragBeg, DragEnd);
                }
            } else if ( Cmd == Cmd_Rng ) {
                if ( AIdex.mRangeMode ) {
                    uiRangePicker.OnLeave(DragBeg, DragEnd);
                } else {
                    uiSelectPicker.OnLeave(DragBeg, DragEnd);
                }
            } else if ( Cmd == Cmd_Hsc ) {
                uiTimeWindow.OnLeave(DragBeg, DragEnd);
            } else if ( Cmd == Cmd_Vsc ) {
                uiValueScale.OnLeave(DragBeg, DragEnd);
            }
        }
        // Always reports the event as not consumed, whatever branch ran.
        return false;
    }

    /**
     * Opaque shorthand for the four-argument version.
     */
    static int ColorFromFloats(float r, float g, float b) {
        return ColorFromFloats(r, g, b, 1);
    }
    /**
     * Components are expected in 0..1 and are scaled and rounded to 0..255, then packed as ARGB.
     * Example: (1, 0.5, 0, 1) gives 255, 128, 0, 255, i.e. 0xFFFF8000. Nothing clamps the inputs,
     * so values outside 0..1 carry into neighbouring channels through the additions.
     */
    static int ColorFromFloats(float r, float g, float b, float a) {
        int ir = Math.round(r * 255);
        int ig = Math.round(g * 255);
        int ib = Math.round(b * 255);
        int ia = Math.round(a * 255);
        return (ia << 24) + (ir << 16) + (ig << 8) + ib;
    }

    // Internal Methods.

    void Up_Render(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Emg_Dev Emg) {
        // Drawing order matters. The range is recomputed and the record and document are updated
        // before anything is drawn. The range strip is drawn last because its selection, statistic
        // and onset lines extend down over the graph and must lie on top of it.
        int EmgMode = GetEmgMode();

        IntDps = EmgTest.IntDps(mRec.Dps);
        mDoc.Range_CheckAndCalculate(mRec, EmgMode);
        Up_RenderPrepare(Emg);
        Up_RenderHscRect(c, p);
        Up_RenderVscRect(c, p);
        Up_RenderTimRect(c, p);
        Utils.DrawRect(c, Up_UniRect, Up_FrameColor, false, p);
        // A %MVIC selection left over after the test mode dropped below 3 falls back to RMS before
        // drawing.
        if (GrpMode == GrpMode_Rth) {
            if (EmgMode < 3) GrpMode = GrpMode_Rms;
        }
        if (GrpMode == GrpMode_Raw) {
            Up_RenderRaw(c, p, true);
        } else if (GrpMode == GrpMode_Rms) {
            Up_RenderRms(c, p, true);
        } else if ( GrpMode == GrpMode_Fft ) {
            // The FFT is computed lazily on first view. If it is still null afterwards, a stronger
            // white veil covers the area. The RMS curve is drawn on top without grids, and a
            // message appears when the test is not running.
            if ( mDoc.FftArray == null ) {
                mDoc.Fft_Calculate(mRec);
            }
            if ( mDoc.FftArray != null ) {
                Up_RenderFft(c, p);
                Utils.DrawRect(c, Up_UniRect, 0x44FFFFFF, true, p);
            } else {
                Utils.DrawRect(c, Up_UniRect, 0x88FFFFFF, true, p);
            }
            Up_RenderRms(c, p, false);
            if (!mDoc.IsRunning() && mDoc.FftArray == null) {
                Rect rc = Up_UniRect;
                p.setColor(0xFF444444);
                float TextS = Math.min(rc.width() / 25.0f, rc.height() / 5.0f);
                p.setTextSize(TextS);
                Utils.DrawTextSingle(c, rc.centerX(), rc.top + rc.height() * 0.25f, 17, "Out of evaluative range.", p);
            }
        } else if (GrpMode == GrpMode_Rth) {
            Up_RenderRmsThres(c, p, true);
        }
        // Info text is a 25th of the graph width, with a margin of 10% of that size.
        float InfoTextSize = Up_UniRect.width() / 25.0f;
        float InfoTextMargin = InfoTextSize * 0.1f;
        p.setTextSize(InfoTextSize);

        // The DPS and TDIV labels are hidden in FFT mode because its horizontal axis is frequency,
        // not time.
        if (GrpMode != GrpMode_Fft) {
            p.setColor(Up_RawGridTextColor);
            String DpsText = String.format("DPS: %.1f", mRec.Dps);
            Utils.DrawTextSingle(c, Up_UniRect.right - InfoTextMargin, Up_UniRect.bottom - InfoTextMargin,
                    34, DpsText, p);
            TS RefTs = mDoc.RefTs();
            if (Up_Window_Val != RefTs.Window) {
                Up_Window_Val = RefTs.Window;
                // TDIV is a tenth of the window, matching the ten vertical division lines.
                // Example: a Window of 50 shows "TDIV: 5.0s".
                Up_Window_Str = String.format("TDIV: %.1fs", Up_Window_Val * 0.1f);
            }
            Utils.DrawTextSingle(c, Up_UniRect.left + InfoTextMargin, Up_UniRect.top + InfoTextMargin,
                    0, Up_Window_Str, p);
        }

        float InfoTextRawX = Up_UniRect.left + Up_UniRect.width() * 0.35f;
        float InfoTextGrpX = Up_UniRect.left + Up_UniRect.width() * 0.65f;
        String GrpModeName = GrpMode_Strs[GrpMode];
        // Raw mode's label is blue; every other mode uses darkened red.
        if (GrpMode == GrpMode_Rth) {
            p.setColor(Utils.Darken(Color.RED));
        } else if (GrpMode == GrpMode_Raw) {
            p.setColor(Color.BLUE);
        } else {
            p.setColor(Utils.Darken(Color.RED));
        }
        // The FFT label is placed near the top of the graph, while other modes place it near the
        // bottom.
        if (GrpMode == GrpMode_Fft) {
            Utils.DrawTextSingle(c, InfoTextRawX, Up_UniRect.top + InfoTextMargin, 1, GrpModeName, p);
        } else {
            Utils.DrawTextSingle(c, InfoTextRawX, Up_UniRect.bottom - InfoTextMargin, 33, GrpModeName, p);
        }
        Up_RenderRngRect(c, p);
    }
    /**
     * Skipped in IDEX mode. Otherwise the record is updated before the document, using the
     * wall-clock time since the last frame, clamped to 5 seconds. When the document's
     * start-notified flag turns from false to true during this update, the activity is notified
     * once.
     */
    private void Up_RenderPrepare(Emg_Dev Emg) {
        if ( !ADocx.IdexMode ) {
            long NowMs = System.currentTimeMillis(), DeltaMs = Math.min(5000L, NowMs - PrevMs);
            PrevMs = NowMs;
            float DeltaTime = DeltaMs / 1000.0f;
            boolean WasNotified = ADocx.EmgTestStartNotified;
            mRec.Update(Emg, DeltaTime);
            mDoc.Update(mRec, DeltaTime);
            if ( !WasNotified && ADocx.EmgTestStartNotified ) mActivity.App_Notify(true, 0);
        }
    }

    /**
     * Wraps the single document in the reused one-element arrays expected by the shared static
     * renderer, so no arrays are allocated per frame.
     */
    private void Up_RenderRngRect(Canvas c, Paint p) {
        __rc2s[0] = Up_UniRect;
        __Docs[0] = mDoc;
        __Grps[0] = GrpMode;
        RenderRngRect(
            c, p, mWindow,
            Up_RngRect, __rc2s,
            __Docs, 1,
            mDoc.RefTs(),
            uiRangePicker, uiSelectPicker,
            GetEmgMode(), __Grps,
            mIsTestFrag
        );
    }
    /**
     * Reusable one-element buffers for Up_RenderRngRect.
     */
    final Rect[] __rc2s = new Rect[1];
    final ADocx[] __Docs = new ADocx[1];
    final int[] __Grps = new int[1];
    /**
     * Draws the range strip for NumDocs documents, each with its own graph rectangle and graph
     * mode. All times map through the first document's record length. It draws the range bar,
     * blinking statistic or onset lines over each graph, the two edge circles and, in select mode,
     * the selection line and circle. When a picker is active it also sets the window's overlay
     * oval.
     */
    static void RenderRngRect(
            Canvas c, Paint p, AWindow _Window, Rect rc, Rect[] rc2s, ADocx[] _Docs, int NumDocs, TS RefTs,
            UiRangePicker uiRangePicker, UiSelectPicker uiSelectPicker,
            int EmgTestMode, int[] EmgGrpModes, boolean EmgIsTestFrag) {
        int rw = rc.width();
        Utils.DrawRect(c, rc, 0xFFCCCCCC, true, p);
        // With no documents only the grey background is drawn.
        if (NumDocs <= 0) return;
        int ww = _Window.WinW;
        int wh = _Window.WinH;
        boolean CtrlingRange = uiRangePicker.Controlling;
        boolean CtrlingSelect = uiSelectPicker.Controlling;
        boolean RangeBegin = CtrlingRange && uiRangePicker.PickingBegin;
        boolean RangeEnd = CtrlingRange && !uiRangePicker.PickingBegin;
        // The inset square is at least 3 px and always odd. Example: strip height 51 gives
        // round(5.1) = 5, 5 | 1 = 5, half 2. The range fill is clipped half that size inside the
        // strip.
        int SqSize = Math.max(3, Math.round(rc.height() * 0.10f)) | 01;
        int SqSizeHalf = SqSize / 2;

        float UniTotalSeconds = _Docs[0].mMatchingRec.TotalSeconds();

        // Range Rectangle.
        float x1, x2;
        x1 = UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.RangeX, rc, false);
        x2 = UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.RangeY, rc, false);
        // The bar is filled only when the begin is not past the end. It is light red while the
        // begin is picked, light blue while the end is picked, and black otherwise.
        if (x1 <= x2) {
            c.save(2);
            c.clipRect(rc.left + SqSizeHalf, rc.top + SqSizeHalf, rc.right - SqSizeHalf, rc.bottom - SqSizeHalf);
            int RngFillColor;
            if (CtrlingRange) {
                RngFillColor = Utils.Lighten(uiRangePicker.PickingBegin ? Color.RED : 0xFF4444FF);
            } else {
                RngFillColor = 0xff000000;
            }
            Utils.DrawRect(c, x1, rc.top, x2, rc.bottom, RngFillColor, true, p);
            c.restore();
        }
        float LineWidth, OStrW;

        // Blinking Effect.
        boolean Blink_Light = false; {
            long Blink_Ms = System.currentTimeMillis();
            long Blink_Freq = 500;
            // The blink phase comes from the wall clock with a 500 ms period, light for the first
            // 250 ms, so every line drawn in one frame blinks together.
            Blink_Light = (Blink_Ms % Blink_Freq) < (Blink_Freq / 2);
        }

        // Threshold Lines & Onset Lines.
        if (true) {
            // Line width is 0.5% of the strip width, clamped to 1..5. Example: 600 px gives 3.
            LineWidth = Utils.ConstrainI(1, 5, Math.round(rc.width() * 0.005f));
            OStrW = p.getStrokeWidth();
            for (int iDoc = 0; iDoc < NumDocs; iDoc++) {
                ADocx _Doc = _Docs[iDoc];
                // Documents that are missing or not EmgTest are skipped, and FFT graphs get no
                // lines because their x axis is frequency.
                if (_Doc == null || !(_Doc instanceof EmgTest)) continue;
                ARecx _Rec = _Doc.mMatchingRec;
                EmgTest eDoc = (EmgTest) _Doc;
                Rect rc2 = rc2s[iDoc];

                int GridT = rc2.top;
                int GridB = rc2.bottom;
                if (EmgGrpModes[iDoc] == GrpMode_Fft) continue;
                p.setStrokeWidth(LineWidth);
                if (EmgIsTestFrag) {
                    // Draw Range Stat Lines.
                    float GridMin = x1;
                    float GridMax = x1;
                    float GridAvr1 = x1;
                    float GridAvr2 = x1;
                    // The statistic lines default to the range start. They are mapped to their
                    // sample positions only when the range is ordered and the statistic sample
                    // span is non-zero, so otherwise all four collapse onto x1.
                    if ((x1 <= x2) && (eDoc.RngStats_Smp2 - eDoc.RngStats_Smp1) != 0.0f) {
                        GridMin = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_MinSmp, rc, false);
                        GridMax = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_MaxSmp, rc, false);
                        GridAvr1 = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_Avr1Smp, rc, false);
                        GridAvr2 = UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_Avr2Smp, rc, false);
                    }
                    c.save(2);
                    // The clip is bounded horizontally by the strip and runs from the strip top to
                    // the graph bottom, so the lines from GridT to GridB are cut at the strip's
                    // side edges.
                    c.clipRect(rc.left, rc.top, rc.right, rc2.bottom);
                    p.setColor(Blink_Light ? Utils.Lighten(Color.LTGRAY) : Color.LTGRAY);
                    c.drawLine(x1, GridT, x1, GridB, p);
                    c.drawLine(x2, GridT, x2, GridB, p);

                    p.setColor(Blink_Light ? Utils.Lighten(Color.DKGRAY) : Color.DKGRAY);
                    c.drawLine(GridAvr1, GridT, GridAvr1, GridB, p);
                    c.drawLine(GridAvr2, GridT, GridAvr2, GridB, p);

                    p.setColor(Blink_Light ? Utils.Lighten(0xFF4488FF) : 0xFF4488FF);
                    c.drawLine(GridMin, GridT, GridMin, GridB, p);

                    p.setColor(Blink_Light ? Utils.Lighten(0xFFFF0000) : 0xFFFF0000);
                    c.drawLine(GridMax, GridT, GridMax, GridB, p);

                    c.restore();
                } else if (EmgTestMode == 1) {
                    // Draw Onset Marks.
                    c.save(2);
                    c.clipRect(rc.left, rc.top, rc.right, rc2.bottom);
                    // Seven lines: index 0 is Ons_Mark in blue and index 1 is Ons_ActMark in
                    // green. Indexes 2 to 6 read Ons_OnsMarks[1..5], with the one equal to CfgSd
                    // in magenta. Example: iLine 4 gives multiplier 3 and reads Ons_OnsMarks[3].
                    for (int iLine = 0; iLine < 4 + 3; iLine++) {
                        int DataPos, LineColor;
                        if (iLine == 0) {
                            DataPos = eDoc.m2.Ons_Mark;
                            LineColor = 0xFF4488FF;
                        } else if (iLine == 1) {
                            DataPos = eDoc.m2.Ons_ActMark;
                            LineColor = 0xFF44CC44;
                        } else {
                            int iLineSdMul = iLine - 2;
                            int SdMulThisLine = iLineSdMul + 1;
                            DataPos = eDoc.m2.Ons_OnsMarks[SdMulThisLine];
                            if (eDoc.m2.CfgSd == SdMulThisLine) {
                                LineColor = Color.MAGENTA;
                            } else {
                                LineColor = 0xFF888888;
                            }
                        }
                        // Positions of zero or less are treated as unset and draw nothing.
                        if (DataPos > 0) {
                            float x = UiProcessor.DataToPixels(RefTs, _Rec, DataPos, rc, false);
                            if (Blink_Light) {
                                LineColor = Utils.Lighten(LineColor);
                            }
                            p.setColor(LineColor);
                            c.drawLine(x, GridT, x, GridB, p);
                        }
                    }
                    c.restore();
                }
                // The stroke width is restored after each document so the next one starts from the
                // caller's width.
                p.setStrokeWidth(OStrW);
            }
        }
        // Draw Range Edges.
        if (true) {
            // The edge circles fill the strip height and are centred on the range begin and end.
            // The clip is widened by the radius so circles at the strip ends are not cut. The edge
            // being picked is coloured and the other stays grey.
            int CircleRadius = (rc.height() - 1) / 2;
            int CircleY = rc.centerY();
            c.save(2);
            c.clipRect(rc.left - CircleRadius, rc.top - CircleRadius, rc.right + CircleRadius, rc.bottom + CircleRadius);
            Paint.Style OStyle = p.getStyle();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3);
            for (int IsEnd = 0; IsEnd < 2; IsEnd++) {
                if (CtrlingRange && (uiRangePicker.PickingBegin == (IsEnd == 0))) {
                    p.setColor(IsEnd == 0 ? Color.RED : 0xFF4444FF);
                } else {
                    p.setColor(Color.GRAY);
                }
                c.drawCircle(Math.round(IsEnd == 0 ? x1 : x2), CircleY, CircleRadius, p);
            }
            p.setStyle(OStyle);
            p.setStrokeWidth(OStrW);
            c.restore();
            if (CtrlingRange) {
                // The overlay oval's radius is 10% of the smaller window dimension, centred on the
                // edge being picked. The window's overlay state is reset first so earlier settings
                // do not carry over.
                int OvRadius = Math.round(Math.min(ww, wh) * 0.1f);
                int OvX = Math.round(uiRangePicker.PickingBegin ? x1 : x2);
                _Window.OvRect_Reset();
                _Window.OvRect_Fill = false;
                _Window.OvRect_Oval = true;
                _Window.OvRect_Color = uiRangePicker.PickingBegin ? Color.RED : 0xFF4444FF;
                _Window.OvRect_Rect.set(OvX - OvRadius, CircleY - OvRadius, OvX + OvRadius, CircleY + OvRadius);
            }
        }

        // The selection marker exists only in select mode; in range mode the picker edges serve
        // instead.
        if (!AIdex.mRangeMode) {

            // Selection Line.
            float x1f = UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.Select, rc, false);
            int GridSel = Math.round(x1f);
            int LnColor = 0xFFFF00FF;
            if (Blink_Light) LnColor = Utils.Lighten(LnColor);
            int GridT = rc2s[0].top;
            // The line runs from the first graph's top to the last graph's bottom, spanning every
            // document stacked below the strip.
            int GridB = rc2s[Math.max(0, NumDocs - 1)].bottom;
            c.save(2);
            c.clipRect(rc.left, rc.top, rc.right, GridB);
            p.setColor(LnColor);
            p.setStrokeWidth(LineWidth);
            c.drawLine(GridSel, GridT, GridSel, GridB, p);
            p.setStrokeWidth(OStrW);
            c.restore();

            // Selection Circle.
            int Radius = (rc.height() + 1) / 2;
            int sy = rc.centerY();
            c.save(2);
            c.clipRect(rc.left - Radius, rc.top - Radius, rc.right + Radius, rc.bottom + Radius);
            p.setColor(LnColor);
            c.drawCircle(GridSel, sy, Radius, p);
            c.restore();
            if (CtrlingSelect) {
                int OvRadius = Math.round(Math.min(ww, wh) * 0.1f);
                _Window.OvRect_Reset();
                _Window.OvRect_Fill = false;
                _Window.OvRect_Oval = true;
                _Window.OvRect_Color = Color.RED;
                _Window.OvRect_Rect.set(GridSel - OvRadius, sy - OvRadius, GridSel + OvRadius, sy + OvRadius);
            }
        }
    }

    /**
     * The scroll strip turns red with white arrows while its gesture is active; the arrow glyphs
     * are 80% of the strip height.
     */
    private void Up_RenderHscRect(Canvas c, Paint p) {
        Rect rc = Up_HscRect;
        int rh = rc.height();

        boolean Ctrling = (Up_CtrlCmd == Cmd_Hsc);
        int BackColor = Ctrling ? Color.RED : 0xFFCCCCCC;
        Utils.DrawRect(c, rc, BackColor, true, p);
        p.setTextSize(rh * 0.80f);
        p.setColor(Ctrling ? Color.WHITE : Color.BLACK);
        Utils.DrawTextSingle(c, rc.left + rh * 0.30f, rc.top + rh * 0.50f, 16, "\u21E6", p);
        Utils.DrawTextSingle(c, rc.right - rh * 0.30f, rc.top + rh * 0.50f, 18, "\u21E8", p);
    }
    /**
     * Same styling as the scroll strip, with arrows sized from the column width because the strip
     * is vertical.
     */
    private void Up_RenderVscRect(Canvas c, Paint p) {
        Rect rc = Up_VscRect;
        int rw = rc.width();

        boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
        int BackColor = Ctrling ? Color.RED : 0xFFCCCCCC;
        Utils.DrawRect(c, rc, BackColor, true, p);

        p.setTextSize(rw * 0.80f);
        p.setColor(Ctrling ? Color.WHITE : Color.BLACK);
        Utils.DrawTextSingle(c, rc.left + rw * 0.50f, rc.top + rw * 0.30f, 1, "\u21E7", p);
        Utils.DrawTextSingle(c, rc.left + rw * 0.50f, rc.bottom - rw * 0.30f, 33, "\u21E9", p);
    }
    /**
     * Draws three labels at the left margin, centre and right margin. In FFT mode they are
     * frequencies: a 500-bin array shows 0/250/500 Hz, any other length 0/500/1000 Hz. No labels
     * are drawn in FFT mode before the array exists. The strip also turns red while the graph is
     * being scrolled horizontally.
     */
    private void Up_RenderTimRect(Canvas c, Paint p) {
        Rect rc = Up_TimRect;
        int rw = rc.width(), rh = rc.height();

        boolean Ctrling = (Up_CtrlCmd == Cmd_Hsc) || (Up_CtrlCmd == Cmd_Uni && Up_CtrlDir == Up_CtrlDirHorz);
        int InfoColor = Ctrling ? Color.RED : Up_TimeTextColor;

        float TextSize = Math.min(rw / 25.0f, rh * 0.90f);
        float TextY = rc.exactCenterY();
        float Margin = TextSize * 2.0f;
        float x1 = 0 + Margin, x2 = rw - Margin;
        int FftLength = 500;
        if (mDoc.FftArray != null) FftLength = mDoc.FftArray.length;
        if (GrpMode == GrpMode_Fft && mDoc.FftArray == null) return;
        p.setTextSize(TextSize);
        p.setColor(InfoColor);
        String Text;
        TS RefTs = mDoc.RefTs();
        // The decoded scroll position minus the window gives the time at the left edge, since the
        // scroll marks the right edge. Example: scroll 30 and window 10 give 20, so the centre
        // label shows 25.
        float _Scroll = TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds()) - RefTs.Window;
        for (int iText = 0; iText < 3; iText++) {
            float x = x1 + (x2 - x1) * iText / 2;
            if (GrpMode == GrpMode_Fft) {
                if (iText == 0) {
                    Text = "0Hz";
                } else if (iText == 1) {
                    if (FftLength == 500) {
                        Text = "250Hz";
                    } else {
                        Text = "500Hz";
                    }
                } else {
                    if (FftLength == 500) {
                        Text = "500Hz";
                    } else {
                        Text = "1000Hz";
                    }
                }
            } else {
                float Secs = _Scroll + RefTs.Window * x / rw;
                // Seconds are formatted by hand in hundredths, with the sign handled separately so
                // values between -1 and 0 keep their minus. Example: -0.3 becomes -30, then
                // "-0.30"; 1.05 gives 105, then "1.05".
                int IntSecs = Math.round(100 * Secs);
                boolean Negative = IntSecs < 0;
                if (Negative) IntSecs = -IntSecs;
                int IntFrac = (IntSecs % 100);
                IntSecs /= 100;
                if (Negative) {
                    Text = "-" + IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
                } else {
                    Text = IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
                }
            }
            Utils.DrawTextSingle(c, rc.left + x, TextY, 17, Text, p);
        }
    }

    /**
     * Reads a little-endian 16-bit sample at byte offset 2*ix. It loads the page only when it
     * differs from the last one, then reads from the live buffer GetLive selected. Casting to
     * short sign-extends, so bytes 0xFE, 0xFF give -2. Example: ix 1000 with 12 page bits gives
     * offset 2000, page 0.
     */
    static int Cache_Int16(PagedCacheFile Cache, int ix) {
        int FilePos = ix + ix;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage) Cache.GetLive(iPage);
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int UInt16Val = ((CacheBuf[CachePos + 1] & 0xFF) << 8) + (CacheBuf[CachePos + 0] & 0xFF);
        return (short) UInt16Val;
    }
    /**
     * Reads a little-endian 32-bit value at byte offset 4*ix. The additions act as ORs because
     * each byte occupies its own 8 bits.
     */
    static int Cache_Int32(PagedCacheFile Cache, int ix) {
        int FilePos = ix << 2;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage) Cache.GetLive(iPage);
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int Int32Val = ((CacheBuf[CachePos + 3] & 0xFF) << 24) + ((CacheBuf[CachePos + 2] & 0xFF) << 16) + ((CacheBuf[CachePos + 1] & 0xFF) << 8) + (CacheBuf[CachePos + 0] & 0xFF);
        return Int32Val;
    }
    /**
     * Reads the same four bytes as Cache_Int32 and reinterprets them as an IEEE float.
     */
    static float Cache_Float(PagedCacheFile Cache, int ix) {
        int FilePos = ix << 2;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage) Cache.GetLive(iPage);
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int Int32Val = ((CacheBuf[CachePos + 3] & 0xFF) << 24) + ((CacheBuf[CachePos + 2] & 0xFF) << 16) + ((CacheBuf[CachePos + 1] & 0xFF) << 8) + (CacheBuf[CachePos + 0] & 0xFF);
        return Float.intBitsToFloat(Int32Val);
    }

    /**
     * DataType 0 reads raw 16-bit samples, 1 reads float RMS, and 10 reads float RMS converted to
     * percent of threshold; any other value returns without drawing lines or grids. The value DOff
     * is drawn at GOff of the height above the bottom, and VScale data units span the full height.
     * Example: rh 400, VScale 1000, GOff 0.5 gives AddY = bottom - 201, and DOff + 250 is drawn
     * 100 px above that.
     */
    void Up_RenderGraph(Canvas c, Paint p, Rect rc, int DataType, float VScale, float GOff, float DOff, int NumVerticesMax,
            int LineColor, float LineWidth, int NumVGrids, int VGridLineColor, int VGridTextColor, boolean VGridTextLeft, boolean VGridUnitInteger, int NumHDivs, int HDivLineColor) {
        final Rect gc = rc;
        int rw = gc.width(), rh = gc.height();
        int i;
        float SclY = -rh / VScale;
        int AddX = gc.left;
        int AddY = Math.round(gc.bottom - 1 - rh * GOff);

        // Draw Graph Data.
        synchronized (mRec.Dat_Sync) {
            PagedCacheFile SPoolBuf = null, FPoolBuf = null;
            if (DataType == 0) {
                SPoolBuf = mRec.Dat_PoolFile.fm;
            } else if (DataType == 1) {
                FPoolBuf = mRec.Rms_PoolFile.fm;
            } else if (DataType == 10) {
                FPoolBuf = mRec.Rms_PoolFile.fm;
            } else {
                return;
            }

            float x1, y1, x2 = 0, y2 = 0;
            TS RefTs = mDoc.RefTs();
            float Data1, Data2, Data;

            float Thres = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
            // Example: a threshold of 50 gives a ratio of 2, so an RMS value of 25 is drawn as
            // 50%.
            float ToThresRatio = 100 / Thres;


            float fIndex, fLerp = -1.0f;
            int ix, i1, i2, SumDataBeg = -1, SumDataEnd = -1;
            int DataFrom = 0;
            boolean FirstVertex = true;
            Paint.Style RStyle = Paint.Style.STROKE;
            Paint.Style OStyle = p.getStyle();
            if (OStyle != RStyle) p.setStyle(RStyle);
            float OStrokeW = p.getStrokeWidth();
            p.setStrokeWidth(LineWidth);
            p.setColor(LineColor);
            c.save(2);
            c.clipRect(gc);
            int NumVertexSamples = Math.min(rw, NumVerticesMax);

            // DataFrom is the first sample at the graph's left edge, not below 0. The compressed
            // loop starts its filter there.
            DataFrom = Math.max(0, Math.round(UiProcessor.PixelsToData(RefTs, mRec, gc.left, gc, false)));
            boolean CompForLow = true;
            boolean CompSinWidthMajor = true;
            float CompFilterCoef1, CompFilterCoef2;
            float CompFilterd = 0;
            float _Dpp = mRec.TimeToData(RefTs.Window);
            // The filter coefficient is vertices per window sample, capped at 1. Example: 500
            // vertices over a 20000-sample window give 0.025 new and 0.975 kept, a slow running
            // average. More samples than vertices selects the compressed path.
            CompFilterCoef2 = Math.min(1.0f, NumVertexSamples / _Dpp);
            CompFilterCoef1 = 1 - CompFilterCoef2;
            boolean IsCompressed = (_Dpp > NumVertexSamples);

            // Skip Negative Data.
            for (i = 0; i <= NumVertexSamples; i++) {
                fIndex = UiProcessor.PixelsToData(RefTs, mRec, (gc.left + rw * i / NumVertexSamples), gc, false);
                if (fIndex >= 0) break;
            }

            if (IsCompressed) {
                // More samples than vertices: keep the peak deviating most from a running filter.
                for (; i <= NumVertexSamples; i++) {
                    fIndex = UiProcessor.PixelsToData(RefTs, mRec, (gc.left + rw * i / NumVertexSamples), gc, false);
                    // Drawing stops at the last sample already read, so the curve ends where
                    // recording has reached.
                    if (fIndex > mRec.Dat_Read - 1) break;
                    ix = (int) fIndex;
                    if (SumDataBeg < 0) SumDataBeg = ix;
                    if (SumDataEnd < ix) SumDataEnd = ix;

                    if (SPoolBuf != null) {
                        Data = Cache_Int16(SPoolBuf, ix);
                    } else {
                        Data = Cache_Float(FPoolBuf, ix);
                    }
                    if (DataType == 10) Data = Data * ToThresRatio;
                    float SinDiff, SinWidth;
                    float MaxSinWidth = 0;
                    // Every sample since the previous vertex, up to ix, passes through the running
                    // filter. The one deviating most from it becomes the vertex value, so short
                    // spikes survive compression. Starting at min(ix, DataFrom) guarantees at
                    // least one sample when two vertices map to the same index.
                    for (int iFilter = Math.min(ix, DataFrom); iFilter <= ix; iFilter++) {
                        if (SPoolBuf != null) {
                            Data2 = Cache_Int16(SPoolBuf, iFilter);
                        } else {
                            Data2 = Cache_Float(FPoolBuf, iFilter);
                        }
                        if (DataType == 10) Data2 = Data2 * ToThresRatio;
                        CompFilterd = CompFilterd * CompFilterCoef1 + Data2 * CompFilterCoef2;
                        SinDiff = Data2 - CompFilterd;
                        SinWidth = (SinDiff < 0) ? -SinDiff : SinDiff;
                        if ((CompSinWidthMajor || CompForLow == (SinDiff < 0)) && SinWidth > MaxSinWidth) {
                            MaxSinWidth = SinWidth;
                            Data = Data2;
                        }
                    }
                    if (!CompForLow) {
                        CompForLow = true;
                    } else {
                        CompForLow = false;
                    }
                    // The next vertex continues after the samples consumed here, so each sample is
                    // examined once.
                    DataFrom = ix + 1;
                    x1 = x2;
                    y1 = y2;
                    // The first vertex only seeds x2/y2; lines start from the second vertex.
                    x2 = (rw - 1) * i / NumVertexSamples + AddX;
                    y2 = AddY + (Data - DOff) * SclY;
                    if (FirstVertex) {
                        FirstVertex = false;
                    } else {
                        c.drawLine(x1, y1, x2, y2, p);
                    }
                }
            } else {
                for (; i <= NumVertexSamples; i++) {
                    fIndex = UiProcessor.PixelsToData(RefTs, mRec, (gc.left + rw * i / NumVertexSamples), gc, false);
                    if (fIndex > mRec.Dat_Read - 1) break;
                    ix = (int) fIndex;
                    i1 = ix + 0;
                    i2 = ix + 1;
                    // The upper neighbour is clamped to the last read sample, and the fraction is
                    // clamped to 0..1 before interpolating between the two neighbours.
                    if (i2 >= mRec.Dat_Read) i2 = mRec.Dat_Read - 1;
                    if (SumDataBeg < 0) SumDataBeg = i1;
                    if (SumDataEnd < i2) SumDataEnd = i2;

                    fLerp = fIndex - ix;
                    if (fLerp < 0) {
                        fLerp = 0.0f;
                    } else if (fLerp > 1) {
                        fLerp = 1.0f;
                    }
                    if (SPoolBuf != null) {
                        Data1 = Cache_Int16(SPoolBuf, i1);
                        Data2 = Cache_Int16(SPoolBuf, i2);
                    } else {
                        Data1 = Cache_Float(FPoolBuf, i1);
                        Data2 = Cache_Float(FPoolBuf, i2);
                    }
                    Data = Data1 + (Data2 - Data1) * fLerp;
                    if (DataType == 10) Data = Data * ToThresRatio;
                    x1 = x2;
                    y1 = y2;
                    x2 = (rw - 1) * i / NumVertexSamples + AddX;
                    y2 = AddY + (Data - DOff) * SclY;
                    if (FirstVertex) {
                        FirstVertex = false;
                    } else {
                        c.drawLine(x1, y1, x2, y2, p);
                    }
                }
            }
            c.restore();
            if (OStyle != RStyle) p.setStyle(OStyle);
            p.setStrokeWidth(OStrokeW);

            // Automatic Raw Offset Tracking.
            if (DataType == GrpMode_Raw) {
                if (mDoc.RawOffsetAuto && SumDataBeg >= 0) {
                    long Sum = 0;
                    SPoolBuf.position(SumDataBeg);
                    for (int si = SumDataBeg; si <= SumDataEnd; si++)
                        Sum = Sum + (short) SPoolBuf.getShort();
                    float Avr = (float) ((double) Sum / (double) (SumDataEnd - SumDataBeg + 1));
                    mDoc.RawOffset += (Avr - mDoc.RawOffset) * 0.05f;
                }
            }
        }
        // Draw H-Div Lines.
        if (NumHDivs > 0) {
            int DivX1, DivY1, DivX2, DivY2;
            p.setColor(HDivLineColor);
            for (i = 0; i < NumHDivs; i++) {
                DivX1 = gc.left + rw * i / NumHDivs;
                DivY1 = gc.top;
                DivX2 = DivX1;
                DivY2 = gc.bottom - 1;
                c.drawLine(DivX1, DivY1, DivX2, DivY2, p);
            }
        }
        // Draw V-Grids.
        if (NumVGrids <= 0) return;
        {
            float Units, y, TextX, LineL, LineR;
            String Text;
            float OutY;
            // Text Look
            float TextSize = Math.min(rw / 25.0f, (float) rh / NumVGrids * 0.5f);
            // A text colour of 0 means no labels and full-width lines; otherwise four text sizes
            // are reserved on the label side.
            if (VGridTextColor == 0) {
                TextX = 0;
                LineL = gc.left;
                LineR = gc.right - 1;
            } else if (VGridTextLeft) {
                TextX = gc.left + TextSize * 2;
                LineL = gc.left + TextSize * 4;
                LineR = gc.right - 1;
            } else {
                TextX = gc.right - TextSize * 2;
                LineL = gc.left;
                LineR = gc.right - TextSize * 4;
            }
            float ZeroY = rh * GOff;
            p.setTextSize(TextSize);
            for (i = 0; i < NumVGrids; i++) {
                // Grid i sits at (i+1)/(N+1) of the height, so N = 3 gives 25%, 50% and 75%. Units
                // reverses the graph mapping. Example: rh 400, VScale 1000, GOff 0.5, DOff 0 at y
                // 100 gives (100 - 200) * 1000 / 400 = -250.
                y = rh * ((float) (i + 1) / (NumVGrids + 1));
                Units = (y - ZeroY) * VScale / rh + DOff;
                OutY = gc.bottom - 1 - y;
                // Value Intermarks.
                if (VGridLineColor != 0) {
                    p.setColor(VGridLineColor);
                    c.drawLine(LineL, OutY, LineR, OutY, p);
                }
                // Value Texts.
                if (VGridTextColor != 0) {
                    if (DataType == 10) {
                        // Threshold graphs show percent with one decimal; other graphs add the
                        // unit symbol after an integer or one-decimal value.
                        Text = String.format("%.1f", Units) + "%";
                    } else if (VGridUnitInteger) {
                        Text = Math.round(Units) + "\u33b6";
                    } else {
                        Text = String.format("%.1f", Units) + "\u33b6";
                    }
                    p.setColor(VGridTextColor);
                    Utils.DrawTextSingle(c, TextX, OutY, 17, Text, p);
                }
            }
        }
    }

    /**
     * The raw trace is centred vertically (GOff 0.5) around RawOffset, with three grids labelled
     * on the left. Labels turn red during a vertical graph drag or a scale drag. Line width is
     * 0.75% of the height, clamped to 1..3: 300 px gives round(2.25) = 2.
     */
    void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY) {
        Rect rc = Up_UniRect;
        int NumVerticesMax = Up_NumVertexSamples_Raw / 8;
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.010f * 0.75f));
        boolean Ctrling = (Up_CtrlCmd == Cmd_Uni && Up_CtrlDir == Up_CtrlDirVert) || (Up_CtrlCmd == Cmd_Vsc);
        int VGridTextColor = Ctrling ? Color.RED : Up_RawGridTextColor;
        Up_RenderGraph(c, p, rc, GrpMode_Raw, mDoc.RawScale, 0.5f, mDoc.RawOffset, NumVerticesMax,
                0xFF4488FF, LineWidth,
                3, 0xFFCCCCCC, VGridTextColor, true, false,
                10, 0xFFCCCCCC
        );
    }

    /**
     * Draws one filled bar per FFT bin over grey grid bars. Bar height is bin value over
     * FftScale10/10 of the full height: FftScale10 25 means a value of 2.5 fills the graph. Bar
     * width is rounded up: rw 600 with 500 bins gives (600 + 499) / 500 = 2. Bars are at least 1
     * px tall because y is capped at rb - 1.
     */
    void Up_RenderFft(Canvas c, Paint p) {
        Rect rc = Up_UniRect;
        int rw = rc.width(), rh = rc.height();

        float[] Fft = mDoc.FftArray;
        float InvFftScale = 1.0f / (mDoc.FftScale10 * 0.1f);
        int NumFfts = Fft.length;
        int MaxFfti = NumFfts - 1;
        int BarWidth = (rw + NumFfts - 1) / NumFfts;

        c.save(2);
        c.clipRect(rc);
        Paint.Style OldStyle = p.getStyle();
        Paint.Style NewStyle = Paint.Style.FILL;
        if (OldStyle != NewStyle) p.setStyle(NewStyle);

        int rl = rc.left, rt = rc.top, rr = rc.right, rb = rc.bottom;

        // Draw grid lines
        p.setColor(0xFFCCCCCC);
        for (int i = 1; i < 10; i++) {
            int x = rl + rw * i / 10;
            c.drawRect(x, rt, x + BarWidth, rb, p);
        }
        for (int i = 1; i < 4; i++) {
            int y = rb - rh * i / 4;
            c.drawRect(rl, y, rr, y + 1, p);
        }

        int x, y;
        for (int i = 0; i < NumFfts; i++) {
            x = rl + rw * i / NumFfts;
            y = Math.min(rb - 1, Math.round(rb - rh * (Fft[i] * InvFftScale)));

            // Gradient Color (00AAFF to AA00FF)
            int Step8 = 256 * i / MaxFfti;
            // Shifts bind looser than addition, so each channel is computed first and then shifted
            // into place. At Step8 256 the green term is 170 - 170 = 0, which gives the end
            // colour.
            int ColorR = 0 + (170 * (Step8 * 01) >> 8) << 16;
            int ColorG = 170 + (170 * (Step8 * -1) >> 8) << 8;
            int ColorB = 255 + (170 * (Step8 * 00) >> 8);
            p.setColor(0xFF000000 + ColorR + ColorG + ColorB);
            c.drawRect(x, y, x + BarWidth, rb, p);
        }
        if (OldStyle != NewStyle) p.setStyle(OldStyle);

        // The scale text is rebuilt only on change. Example: 25 becomes "2.5".
        if (FftScaleStr_Val != mDoc.FftScale10) {
            FftScaleStr_Val = mDoc.FftScale10;
            FftScaleStr_Str = "" + (FftScaleStr_Val / 10) + "." + (FftScaleStr_Val % 10);
        }
        p.setColor(0xFF000000);
        float TextS = Math.min(rw / 25.0f, rh / 5.0f);
        p.setTextSize(TextS);
        Utils.DrawTextSingle(c, rc.right - 0.25f * TextS, rc.top + 0.25f * TextS, 2, FftScaleStr_Str, p);
        Utils.DrawTextSingle(c, rc.centerX(), rc.top + rh * 0.25f, 17, FftMidHzStr_Str, p);
        c.restore();
    }
    protected String FftScaleStr_Str = "";
    protected int FftScaleStr_Val = -32767;
    protected String FftMidHzStr_Str = "";
    protected int FftMidHzStr_Val = -32767;

    /**
     * RMS is drawn from a zero baseline at the bottom, with grids labelled on the right. The FFT
     * view passes false to get the bare curve. Window markers are added only outside this class's
     * own instances, in test mode 2 and while the document is not running.
     */
    void Up_RenderRms(Canvas c, Paint p, boolean WithGrids) {
        Rect rc = Up_UniRect;
        int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.010f * 0.75f));
        boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
        int VGridTextColor = Ctrling ? Color.RED : Up_RawGridTextColor;
        float VScale = mDoc.RmsScale, GOff = 0.0f, DOff = 0.0f;
        int NumVGrids = 0, NumHDivs = 0;
        if (WithGrids) {
            NumVGrids = 3;
            NumHDivs = 10;
        }
        Up_RenderGraph(c, p, rc, GrpMode_Rms, VScale, GOff, DOff, NumVerticesMax,
                Color.RED, LineWidth,
                NumVGrids, 0xFFCCCCCC, VGridTextColor, false, false,
                NumHDivs, 0xFFCCCCCC
        );

        // Draw Window Markers.
        if (mIsTestFrag) return;
        int EmgMode = GetEmgMode();
        if (EmgMode == 2 && !mDoc.IsRunning()) {
            Rect gc = rc;
            int rw = gc.width(), rh = gc.height();
            TS RefTs = mDoc.RefTs();
            // PxScroll is the scroll position in pixels. Subtracting it and adding the right edge
            // puts the scroll time at the right edge. Example: rw 600, window 10, scroll 30 gives
            // 1800, so a marker at 25 s lands at right - 300.
            float PxScroll = rw * TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds()) / RefTs.Window;
            Paint.Style OStyle = p.getStyle();
            p.setStyle(Paint.Style.STROKE);
            float OStrokeW = p.getStrokeWidth();
            float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.010f));
            float Radius = rc.height() / 20.0f;
            p.setStrokeWidth(NStrokeW);
            c.save(2);
            c.clipRect(rc);
            for (int i = 0; i < 6; i++) {
                int DPos;
                float DVal;
                if (i < 5) {
                    DPos = mDoc.Win_RatioIndices[i];
                    DVal = mDoc.Win_RatioValues[i];
                    p.setColor(Color.GRAY);
                } else {
                    DPos = mDoc.Win_MaxIdx;
                    DVal = mDoc.Win_MaxVal;
                    p.setColor(Color.MAGENTA);
                }
                // Index 0 marks an unset marker and is skipped.
                if (DPos == 0) continue;
                float x = rw * mRec.DataToTime(DPos) / RefTs.Window - PxScroll + rc.right;
                // The same vertical mapping as the RMS curve with GOff 0, so markers sit on their
                // values.
                float y = rc.bottom - 1 - (DVal - DOff) * rh / VScale;
                c.drawCircle(x, y, Radius, p);
            }
            c.restore();
            p.setStrokeWidth(OStrokeW);
            p.setStyle(OStyle);
        }
    }

    /**
     * Like Up_RenderRms, but always with grids and using data type 10, so the curve and labels are
     * percent of the threshold over a span of RmsThresScale percent. The window-marker block is
     * the same as in the RMS view.
     */
    void Up_RenderRmsThres(Canvas c, Paint p, boolean WithGridY) {
        Rect rc = Up_UniRect;
        int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.010f * 0.75f));
        boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
        int VGridTextColor = Ctrling ? Color.RED : Up_RawGridTextColor;
        float VScale = mDoc.RmsThresScale, GOff = 0.0f, DOff = 0.0f;
        Up_RenderGraph(c, p, rc, 10, VScale, GOff, DOff, NumVerticesMax,
                Color.RED, LineWidth,
                3, 0xFFCCCCCC, VGridTextColor, false, false,
                10, 0xFFCCCCCC
        );

        // Draw Window Markers.
        if (mIsTestFrag) return;
        int EmgMode = GetEmgMode();
        if (EmgMode == 2 && !mDoc.IsRunning()) {
            Rect gc = rc;
            int rw = gc.width(), rh = gc.height();
            TS RefTs = mDoc.RefTs();
            float PxScroll = rw * TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds()) / RefTs.Window;
            Paint.Style OStyle = p.getStyle();
            p.setStyle(Paint.Style.STROKE);
            float OStrokeW = p.getStrokeWidth();
            float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.010f));
            float Radius = rc.height() / 20.0f;
            p.setStrokeWidth(NStrokeW);
            c.save(2);
            c.clipRect(rc);
            for (int i = 0; i < 6; i++) {
                int DPos;
                float DVal;
                if (i < 5) {
                    DPos = mDoc.Win_RatioIndices[i];
                    DVal = mDoc.Win_RatioValues[i];
                    p.setColor(Color.GRAY);
                } else {
                    DPos = mDoc.Win_MaxIdx;
                    DVal = mDoc.Win_MaxVal;
                    p.setColor(Color.MAGENTA);
                }
                if (DPos == 0) continue;
                float x = rw * mRec.DataToTime(DPos) / RefTs.Window - PxScroll + rc.right;
                float y = rc.bottom - 1 - (DVal - DOff) * rh / VScale;
                c.drawCircle(x, y, Radius, p);
            }
            c.restore();
            p.setStrokeWidth(OStrokeW);
            p.setStyle(OStyle);
        }
    }
}
