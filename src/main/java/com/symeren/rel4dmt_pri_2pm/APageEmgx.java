/*
 * Drives an eight-channel EMG measurement page. It lays out a mode bar, a tool bar, a range strip,
 * one lane per enabled channel and a time axis, then draws each lane's signal in one of four graph
 * modes and turns taps and drags into commands. OnDraw first works out which channels are enabled
 * and re-runs DoLayout when that count changes. It then paints the panels and registers hit
 * regions, which OnCommand and OnCmdDragEvent route by command id range to the Do* handlers; those
 * handlers leave mNowCmd set so the later dialog callbacks know which channel they serve.
 * Per-channel settings live in EmgxInfo, while samples, scales and thresholds come from the shared
 * view's recorder and test documents. The mode, event ticks and enabled flags are saved as JSON on
 * destroy; the mode and enabled flags are read back during construction.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

class APageEmgx extends ACtrl {
    /**
     * Number of channels handled. Every per-channel array and command range below is sized by it,
     * and an id in a range Cmd_X0 to Cmd_X0 + NumDevsMax - 1 maps back to a device by subtraction.
     */
    static final int NumDevsMax = Math.min(8, 8);
    /**
     * Per-channel page state indexed by device number D and filled in DoInitialize; lanes reach it
     * through _EnabledDevs.
     */
    final EmgxInfo[] mInfos = new EmgxInfo[NumDevsMax];
    /**
     * Current measurement mode. Its value is also the index into mModeNames and the list index
     * picked in the mode dialog, where index 3 (Mode_Exit) leaves the page.
     */
    int mMode = Mode_MuscleActivity;
    static final int Mode_MuscleActivity = 0;
    static final int Mode_ReactionTime = 1;
    static final int Mode_MuscleFatigue = 2;
    static final int Mode_Exit = 3;
    /**
     * Graph modes cycled by tapping a lane. GrpMode_Cnt is the cycle length, mGrpModeNames is
     * indexed by these values, and GrpMode_Rth is only kept in muscle activity mode.
     */
    static final int GrpMode_Raw = 0;
    static final int GrpMode_Rms = 1;
    static final int GrpMode_Fft = 2;
    static final int GrpMode_Rth = 3;
    static final int GrpMode_Cnt = 4;
    /**
     * Wall-clock start of each of the three MVIC samplings, or 0 when not started; DrawToolPanel
     * compares against it to label the buttons.
     */
    final long[] mMvicGoMillis = new long[3];
    /**
     * Event tick offsets in milliseconds since mPlayMils. Only the first NumTicks entries are
     * valid, and at most 128 can be stored.
     */
    final long[] mTickMils = new long[128];
    int NumTicks;
    /**
     * Wall-clock time of the last start in DoToolPlay, used as time zero for tick offsets.
     */
    long mPlayMils;
    /**
     * Cached label texts that are only reformatted when their source value changes.
     */
    private final AUiValue uTimeWindowText = new AUiValue();
    private final AUiValue uRangeX = new AUiValue();
    private final AUiValue uRangeY = new AUiValue();
    /**
     * Lane-to-device and device-to-lane maps, rebuilt on every OnDraw. A disabled device maps to
     * lane -1, and _EnabledDevs lists devices in ascending order. Example: with devices 0, 2 and 5
     * enabled, _EnabledDevs starts 0, 2, 5 and _DeviceToLane[2] is 1.
     */
    private final int[] _EnabledDevs = new int[NumDevsMax];
    private final int[] _DeviceToLane = new int[NumDevsMax];
    /**
     * Lane count the geometry was last computed for; setting it to 0 forces DoLayout to recompute.
     */
    int mLayoutNumLanes;
    /**
     * Device whose graph is being dragged, or -1; its grid labels are drawn red.
     */
    private int mUiCtrlDevice = -1;
    /**
     * True until the first frame completes, so cached texts are filled once even when nothing
     * reports a change.
     */
    private boolean mFirstRender = true;
    AViewIdex mView = AViewIdex.This;

    /**
     * Command ids. Single commands use fixed ids, while per-channel commands add the device number
     * to a base spaced 100 apart, so each range holds NumDevsMax ids without overlap.
     */
    static final int Cmd_Mode = 10;
    static final int Cmd_RangeMode = 11;
    static final int Cmd_ToolPlay = 20;
    static final int Cmd_ToolTick = 21;
    /**
     * The three MVIC buttons take consecutive ids, and DoToolMvic recovers the stage 0 to 2 by
     * subtracting Cmd_ToolMvic0.
     */
    static final int Cmd_ToolMvic0 = 22;
    static final int Cmd_ToolMvic1 = Cmd_ToolMvic0 + 1;
    static final int Cmd_ToolMvic2 = Cmd_ToolMvic0 + 2;
    static final int Cmd_Sect = 30;
    static final int Cmd_Time = 40;
    static final int Cmd_TimeScaleNeg = 50;
    static final int Cmd_TimeScalePos = 51;
    static final int Cmd_BodyChnl0 = 100;
    static final int Cmd_BodyConn0 = 200;
    static final int Cmd_BodyGrph0 = 300;
    static final int Cmd_BodyGrphScaleNeg0 = 400;
    static final int Cmd_BodyGrphScalePos0 = 500;
    static final int Cmd_BodyUser0 = 600;
    static final int Cmd_BodyInfo0 = 700;

    private static final int Up_FrameColor = Color.BLACK;
    private static final int Up_TimeTextColor = 0xFF444444;
    private static final int Up_RawGridTextColor = Color.GRAY;
    private static final int Up_RmsGridTextColor = Color.GRAY;
    /**
     * Vertex budgets; the renderers divide these by 8, giving at most 2048 line vertices per
     * graph.
     */
    private static int Up_NumVertexSamples_Raw = 16384;
    private static int Up_NumVertexSamples_Rms = 16384;
    /**
     * Drag direction for a graph gesture, decided once per gesture after the pointer has moved far
     * enough.
     */
    static final int Up_CtrlDirNone = 0, Up_CtrlDirHorz = 1, Up_CtrlDirVert = 2;
    /**
     * Fallback rect for drags that are neither a graph, the range strip nor the time bar.
     */
    private static final Rect UnitRect = new Rect(0, 0, 1, 1);

    /**
     * Pixel geometry filled by DoLayout. The T/B/H fields stack the bands top to bottom, and the
     * L/R/W fields split each lane into columns left to right.
     */
    private int PageT, PageR, PageB, PageL, PageW, PageH;
    private int ModeT, ModeB, ModeH;
    private int ToolT, ToolB, ToolH;
    private int SectT, SectB, SectH;
    private int BodyT, BodyB, BodyH;
    private int TimeT, TimeB, TimeH, MinTimeH;
    /**
     * LaneS is the lane pitch and LaneH the drawn lane height, so LaneS - LaneH is the gap between
     * lanes. The Min* values hold the eight-lane layout and are computed only once.
     */
    private int LaneH, MinLaneH, LaneS, MinLaneS;
    final Rect lModeGrid = new Rect();
    final Rect lToolGrid = new Rect();
    final Rect lSectGrid = new Rect();
    final Rect lSect = new Rect();
    final Rect lBodyGrid = new Rect();
    final Rect lTimeGrid = new Rect();
    final Rect lTime = new Rect();
    /**
     * Per-lane rects, indexed by lane rather than device and allocated lazily as lanes appear.
     */
    final Rect[] lChnls = new Rect[NumDevsMax];
    final Rect[] lConns = new Rect[NumDevsMax];
    final Rect[] lGrphs = new Rect[NumDevsMax];
    final Rect[] lInfos = new Rect[NumDevsMax];
    private int ChnlL, ChnlR, ChnlW;
    private int ConnL, ConnR, ConnW;
    private int GrphL, GrphR, GrphW;
    private int GsclL, GsclR, GsclW;
    private int InfoL, InfoR, InfoW;
    /**
     * Command currently being dragged, or -1 when idle; DrawTime paints the time bar red while it
     * equals Cmd_Time.
     */
    private int Up_CtrlCmd = -1, Up_CtrlDir;
    /**
     * Gesture helpers, driven by OnCmdDragEvent through OnEnter, OnMove and OnLeave.
     */
    final UiSelectPicker uiSelectPicker = new UiSelectPicker();
    final UiRangePicker uiRangePicker = new UiRangePicker();
    final UiTimeWindow uiTimeWindow = new UiTimeWindow();
    final UiTimeScroll uiTimeScroll = new UiTimeScroll();
    final UiValueScale uiValueScale = new UiValueScale();
    /**
     * Time sync setting found on entry. It is forced on while the page lives and restored in
     * OnDestroy.
     */
    private boolean mTimeSyncEnableIde;
    /**
     * Command id of the last press on this page. It is kept after the handler returns so the popup
     * dialog callbacks know which channel they act on.
     */
    private int mNowCmd;

    APageEmgx(MainActivity _Activity) {
        super(_Activity, -1);
        DoInitialize();
    }

    /**
     * Sets every channel's display defaults and clears its reference time span, then reads the
     * saved layout file. Ticks are passed over, so only the mode and the enabled flags are
     * restored here.
     */
    private void DoInitialize() {
        mTimeSyncEnableIde = AIdex.mTimeSyncEnable;
        AViewIdex.This.App_SetTimeSyncEnable(true);
        for (int D = 0; D < NumDevsMax; D++) {
            if (mInfos[D] == null)
                mInfos[D] = new EmgxInfo(D);
            // Reset receives the channel's own enabled flag, so that flag survives while the MVIC
            // values, sampling indices and graph mode are cleared; a freshly made EmgxInfo starts
            // enabled.
            mInfos[D].Reset(mInfos[D].mEnabled);
            EmgTest Doc = mView.mEmgTest[D];
            Doc.RefTs().Reset(false);
            // Default graph scales. A raw scale of 500 spans 500 units over the lane height,
            // centred on RawOffset.
            Doc.RawScale = 500;
            Doc.RawOffset = 0;
            Doc.RmsScale = 100;
            Doc.RmsScaleUi = 100;
            Doc.FftScale10 = 100;
        }
        try {
            // The file is applied after the defaults, so any saved values take precedence over
            // them.
            String LayoutString = Utils.ReadString(GetDefaultLayoutFile());
            ApplyLayout(LayoutString, false);
        } catch (Exception e) {
            // a missing or unreadable layout keeps the defaults
        }
    }

    /**
     * Splits mCtrlRectOut into horizontal bands and per-lane columns for NumLanes lanes, returning
     * at once if the count has not changed. Mode and tool bars take 7.5% of the height each, the
     * range strip 5%, and the lanes share what is left after a 5% minimum time bar. Integer
     * division leaves a remainder, which goes to the time bar. Example with a 1000 px page and 8
     * lanes: 75 + 75 + 50 px are used, LaneS = 750 / 8 = 93, gap max(2, round(2.3)) = 2, LaneH 91,
     * BodyH 744 and TimeH 56. NumLanes must be at least 1.
     */
    private void DoLayout(int NumLanes) {
        if (mLayoutNumLanes != NumLanes) {
            mLayoutNumLanes = NumLanes;
            Rect rc = mCtrlRectOut;
            PageL = rc.left;
            PageT = rc.top;
            PageR = rc.right;
            PageB = rc.bottom;
            PageW = PageR - PageL;
            PageH = PageB - PageT;
            ModeH = Math.round(PageH * 0.075f);
            ModeT = PageT;
            ModeB = ModeT + ModeH;
            ToolH = Math.round(PageH * 0.075f);
            ToolT = ModeB;
            ToolB = ToolT + ToolH;
            SectH = Math.round(PageH * 0.05f);
            SectT = ToolB;
            SectB = SectT + SectH;
            MinTimeH = Math.round(PageH * 0.05f);
            // The minimum lane size comes from the eight-lane split the first time through and is
            // kept afterwards. DrawBodyPanel sizes the connection icons from it, so they fit every
            // lane count.
            if (MinLaneS == 0) {
                MinLaneS = (PageH - (ModeH + ToolH + SectH + MinTimeH)) / NumDevsMax;
                int LaneG = Math.max(2, Math.round(MinLaneS * 0.025f));
                MinLaneH = MinLaneS - LaneG;
            }
            LaneS = (PageH - (ModeH + ToolH + SectH + MinTimeH)) / mLayoutNumLanes;
            int LaneG = Math.max(2, Math.round(LaneS * 0.025f));
            LaneH = LaneS - LaneG;
            BodyH = LaneS * mLayoutNumLanes;
            BodyT = SectB;
            BodyB = BodyT + BodyH;
            TimeH = PageH - (ModeH + ToolH + SectH + BodyH);
            TimeT = BodyB;
            TimeB = TimeT + TimeH;
            // Columns: channel label 5%, connection icon 5%, graph 60% and scale buttons 3%, with
            // the info column taking the rest, e.g. 270 px of a 1000 px page.
            ChnlW = Math.round(PageW * 0.05f);
            ChnlL = PageL;
            ChnlR = ChnlL + ChnlW;
            ConnW = Math.round(PageW * 0.05f);
            ConnL = ChnlR;
            ConnR = ConnL + ConnW;
            GrphW = Math.round(PageW * 0.60f);
            GrphL = ConnR;
            GrphR = GrphL + GrphW;
            GsclW = Math.round(PageW * 0.03f);
            GsclL = GrphR;
            GsclR = GsclL + GsclW;
            InfoW = PageW - (ChnlW + ConnW + GrphW + GsclW);
            InfoL = GsclR;
            InfoR = InfoL + InfoW;
            lModeGrid.set(PageL, ModeT, PageR, ModeB);
            lToolGrid.set(PageL, ToolT, PageR, ToolB);
            lSectGrid.set(PageL, SectT, PageR, SectB);
            // The range strip and the time bar span only the graph column, so their x positions
            // line up with the lane graphs.
            lSect.set(GrphL, SectT, GrphR, SectB);
            lBodyGrid.set(PageL, BodyT, PageR, BodyB);
            lTimeGrid.set(PageL, TimeT, PageR, TimeB);
            lTime.set(GrphL, TimeT, GrphR, TimeB);
            // Only rects for lanes in use are updated; entries past the lane count keep their old
            // values.
            for (int i = 0; i < mLayoutNumLanes; i++) {
                final int LaneT = BodyT + (LaneS * i);
                final int LaneB = LaneT + LaneH;

                if (lChnls[i] == null)
                    lChnls[i] = new Rect();
                if (lConns[i] == null)
                    lConns[i] = new Rect();
                if (lGrphs[i] == null)
                    lGrphs[i] = new Rect();
                if (lInfos[i] == null)
                    lInfos[i] = new Rect();

                lChnls[i].set(ChnlL, LaneT, ChnlR, LaneB);
                lConns[i].set(ConnL, LaneT, ConnR, LaneB);
                lGrphs[i].set(GrphL, LaneT, GrphR, LaneB);
                lInfos[i].set(InfoL, LaneT, InfoR, LaneB);
            }
        }
    }

    /**
     * Path of the JSON file that keeps this page's layout between sessions.
     */
    File GetDefaultLayoutFile() {
        return ADocx.GetSaveFile("EmgxLayout.json");
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        if (FirstCreate) {
            for (int D = 0; D < NumDevsMax; D++) {
                mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
            }
            OnSetMode();
        }
    }

    @Override
    void OnDestroy() {
        // Restores the time sync setting, then saves the mode, the recorded ticks and the eight
        // enabled flags as JSON. The indexed keys, such as mTickMils[0] and mEnabled[3], are the
        // ones ApplyLayout reads, and a write failure is only logged.
        super.OnDestroy();
        AViewIdex.This.App_SetTimeSyncEnable(mTimeSyncEnableIde);
        try {
            JSONObject J1 = new JSONObject();
            Utils.JsonPut(J1, "mMode", mMode);
            for (int iTick = 0; iTick < NumTicks; iTick++) {
                Utils.JsonPut(J1, "mTickMils[" + iTick + "]", mTickMils[iTick]);
            }
            for (int iInfo = 0; iInfo < NumDevsMax; iInfo++) {
                Utils.JsonPut(J1, "mEnabled[" + iInfo + "]", mInfos[iInfo].mEnabled);
            }
            Utils.WriteString(GetDefaultLayoutFile(), J1.toString(1));
        } catch (Exception e) {
            TLog.logException(e);
        }
    }

    /**
     * Accepts either a bare number, taken as the mode, or the JSON written by OnDestroy. Missing
     * enabled keys default to true. Any exception, including an empty string failing at charAt(0),
     * is logged and leaves whatever was already applied.
     */
    void ApplyLayout(String LayoutString, boolean WithTicks) {
        try {
            char FirstCh = LayoutString.charAt(0);
            if (FirstCh >= '0' && FirstCh <= '9') {
                mMode = Integer.parseInt(LayoutString);
            } else {
                JSONObject JEmgx = new JSONObject(LayoutString);
                mMode = Utils.JsonGetI32(JEmgx, "mMode", 0);
                if (WithTicks) {
                    // With WithTicks, ticks are read in order until the first missing key (read as
                    // -1) or 128 entries. Example: keys mTickMils[0] and mTickMils[1] present and
                    // mTickMils[2] absent give NumTicks 2.
                    NumTicks = 0;
                    for (int iTick = 0; iTick < mTickMils.length; iTick++) {
                        long TickMils = Utils.JsonGetI64(JEmgx, "mTickMils[" + iTick + "]", -1L);
                        if (TickMils < 0)
                            break;
                        mTickMils[iTick] = TickMils;
                        NumTicks = iTick + 1;
                    }
                }
                for (int iInfo = 0; iInfo < NumDevsMax; iInfo++) {
                    mInfos[iInfo].mEnabled = Utils.JsonGetBool(JEmgx, "mEnabled[" + iInfo + "]", true);
                }
            }
        } catch (Exception e) {
            TLog.logException(e);
        }
    }

    @Override
    boolean OnLayoutBegin(boolean FirstLayout) {
        if (super.OnLayoutBegin(FirstLayout) && !FirstLayout) {
            mLayoutNumLanes = 0;
            DoLayout(NumDevsMax);
            Ctrl_InvalidateCommands();
            return true;
        }
        return false;
    }

    /**
     * Rounds Scale to a 1-2-5 step and, if ScaleAdjust is non-zero, moves one step up or down that
     * sequence. The loop brings Scale below 10 while Fract counts the removed powers of ten. The
     * leading digit is then rounded, and anything above 7.5 rolls over to 1 of the next decade.
     * Example: 500 becomes 5 with Fract 100, so Leading is 5; +1 gives 1000 and -1 gives 200. From
     * 100, +1 gives 200 and -1 gives 50. A scale of 1 stepped down yields Fract 0, which is
     * clamped back to 1.
     */
    static int GrpScaleCorrect(float Scale, int ScaleAdjust) {
        int Fract = 1;
        while (Scale >= 10) {
            Scale /= 10;
            Fract *= 10;
        }
        int Leading = 1;
        if (Scale <= 1.5f) {
            Leading = 1;
        } else if (Scale <= 3.5f) {
            Leading = 2;
        } else if (Scale <= 7.5f) {
            Leading = 5;
        } else {
            Leading = 1;
            Fract *= 10;
        }
        if (ScaleAdjust == 0) {
            // keep the rounded scale
        } else if (ScaleAdjust > 0) {
            if (Leading == 5) {
                Leading = 1;
                Fract *= 10;
            } else if (Leading == 1) {
                Leading = 2;
            } else {
                Leading = 5;
            }
        } else {
            if (Leading == 1) {
                Leading = 5;
                Fract /= 10;
            } else if (Leading == 2) {
                Leading = 1;
            } else {
                Leading = 2;
            }
        }
        return Math.max(1, Leading * Fract);
    }

    /**
     * Muscle activity mode shows every channel as %MVIC. Leaving it turns any %MVIC graph back
     * into RMS, since that graph mode is only offered in muscle activity mode; graphs in raw or
     * FFT mode keep their mode.
     */
    private void OnSetMode() {
        if (mMode == Mode_MuscleActivity) {
            for (int D = 0; D < NumDevsMax; D++) {
                mInfos[D].GrpMode = GrpMode_Rth;
            }
        } else {
            for (int D = 0; D < NumDevsMax; D++) {
                if (mInfos[D].GrpMode == GrpMode_Rth)
                    mInfos[D].GrpMode = GrpMode_Rms;
            }
        }
    }

    @Override
    void PopupEditDialog_OnSelect(final String Text) {
        if (mNowCmd >= Cmd_BodyUser0 && mNowCmd < Cmd_BodyUser0 + NumDevsMax) {
            final int D = mNowCmd - Cmd_BodyUser0;
            if (mMode == Mode_MuscleActivity) {
                // Text that is not a number leaves the MVIC unchanged.
                try {
                    mInfos[D].mMvic = Float.parseFloat(Text.trim());
                    mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
                    AToast.Show(mBodyChnlNames[D] + " MVIC saved");
                } catch (NumberFormatException e) {
                    AToast.Show("Invalid input.");
                }
            }
        }
    }

    @Override
    void PopupSelectDialog_OnSelect(final int ListIndex, final String ListItem) {
        if (mNowCmd == Cmd_Mode) {
            final int NewMode = ListIndex;
            // Exit is the extra fourth item appended by DoMode.
            if (NewMode == Mode_Exit) {
                mView.ChangeMode(AIdex.Mgmt);
            } else {
                // Hit regions are invalidated because the tool bar and lane buttons differ between
                // modes.
                mMode = NewMode;
                Ctrl_InvalidateCommands();
                OnSetMode();
            }
        } else if (mNowCmd >= Cmd_BodyUser0 && mNowCmd < Cmd_BodyUser0 + NumDevsMax) {
            final int D = mNowCmd - Cmd_BodyUser0;
            if (mMode == Mode_MuscleActivity) {
                // Item 0 opens the edit dialog prefilled with the current MVIC to one decimal, and
                // item 1 takes the recording's maximum RMS. Item 2 is only listed when a sampled
                // value exists; it takes mMvicTemp and clears it, so that value is offered once.
                if (ListIndex == 0) {
                    PopupEditDialog("MVIC edit", "Enter:", String.format("%.1f", mInfos[D].mMvic), true);
                } else {
                    float NewMvic;
                    if (ListIndex == 1) {
                        NewMvic = mView.mEmgRecs[D].Rms_Max;
                    } else {
                        NewMvic = mInfos[D].mMvicTemp;
                        mInfos[D].mMvicTemp = 0;
                    }
                    mInfos[D].mMvic = NewMvic;
                    mView.mEmgTest[D].RmsThres = NewMvic;
                    AToast.Show(mBodyChnlNames[D] + " MVIC saved");
                }
            } else if (mMode == Mode_ReactionTime) {
                // The items are 1 SD to 5 SD, so list index 2 stores CfgSd 3.
                mView.mEmgTest[D].m2.CfgSd = ListIndex + 1;
            }
        }
    }

    /**
     * Opens the mode list unless a measurement is running. The list is the three mode names plus
     * Exit, in the order PopupSelectDialog_OnSelect relies on.
     */
    private void DoMode() {
        if (AIdex.mRunning) {
            AToast.Show("Measurement running");
        } else {
            final ArrayList<String> Items = new ArrayList<>();
            Collections.addAll(Items, mModeNames);
            Items.add("Exit");
            PopupSelectDialog("Mode select...", Items);
        }
    }

    /**
     * Toggles point and range analysis for the whole app and lets the view react to the switch.
     */
    private void DoRangeMode() {
        AIdex.mRangeMode = !AIdex.mRangeMode;
        mView.App_OnSwitchRangeMode();
    }

    /**
     * Starts streaming from every enabled channel. With false it starts a preview without logging.
     * With true and a run already active, it stops first, and DoToolStop posts this method again,
     * so a GO press during preview becomes a stop followed by a start with logging. Each start
     * clears the MVIC sampling marks and the event ticks and sets mPlayMils as time zero.
     */
    private void DoToolPlay(boolean PlayWithLogging) {
        if (!PlayWithLogging) {
            TLog.v("EMGX PLAY: ready");
            AToast.Show("Ready");
        } else {
            if (AIdex.mRunning) {
                TLog.v("EMGX PLAY: stop - for start");
                DoToolStop(true);
                return;
            }
            TLog.v("EMGX PLAY: start");
            AToast.Show("Start");
            AIdex.mLogging = true;
        }
        final ArrayList<ADocx> DocList = new ArrayList<>();
        for (int D = 0; D < NumDevsMax; D++) {
            if (mInfos[D].mEnabled) {
                Arrays.fill(mInfos[D].mMvicGoIndices, 0);
                DocList.add(mView.mEmgTest[D]);
            }
        }
        Arrays.fill(mMvicGoMillis, 0L);
        mPlayMils = System.currentTimeMillis();
        Arrays.fill(mTickMils, 0L);
        NumTicks = 0;
        // Only the enabled channels' test documents are handed to the view to run.
        mView.App_StartStopEx(DocList, false, null);
    }

    /**
     * Stops the run through the view. The completion callback computes a sampled MVIC when the run
     * was logging in muscle activity mode and, if asked, queues a restart with logging.
     */
    private void DoToolStop(boolean PlayWithLoggingOnStop) {
        AToast.Show("Stop");
        // Logging is captured before stopping, so the callback sees the state the run had.
        final boolean _Logging = AIdex.mLogging;
        mView.App_StopRunning(_Logging, _Logging, true, new Runnable() {
            @Override
            public void run() {
                // For each of the three MVIC presses, RMS samples are averaged over a window that
                // starts mEmgMvicForeSecs after the press and lasts mEmgMvicBodySecs, both clamped
                // to the last read sample. The stage averages are then averaged again. Example
                // with 1000 samples a second, a 1 s lead and a 3 s body: a press at index 5000
                // averages samples 6000 to 8999. Stages never pressed, or whose window is empty
                // after clamping, are left out.
                if (_Logging && mMode == Mode_MuscleActivity) {
                    for (int D = 0; D < NumDevsMax; D++) {
                        if (!mInfos[D].mEnabled)
                            continue;
                        EmgRecx mRec = mView.mEmgRecs[D];
                        int IntDps = EmgTest.IntDps(mRec.Dps);
                        int IdxMax = Math.max(0, mRec.Dat_Read - 1);

                        double ValueSum = 0;
                        int NumStagesValid = 0;
                        for (int iStage = 0; iStage < 3; iStage++) {
                            // An index of 0 marks a stage as not sampled, so a press recorded at
                            // index 0 is also left out.
                            if (mInfos[D].mMvicGoIndices[iStage] != 0) {
                                int Start = Math.min(IdxMax, mInfos[D].mMvicGoIndices[iStage] + AConfData.mEmgMvicForeSecs * IntDps);
                                int End = Math.min(IdxMax, Start + AConfData.mEmgMvicBodySecs * IntDps);
                                if (End - Start > 0) {
                                    double Sum = 0;
                                    for (int i = Start; i < End; i++) {
                                        Sum += mRec.GetOneRms(i);
                                    }
                                    float Avr = (float) (Sum / Math.max(1, (End - Start)));
                                    ValueSum += Avr;
                                    NumStagesValid++;
                                }
                            }
                        }
                        if (NumStagesValid > 0) {
                            float Avr = (float) (ValueSum / NumStagesValid);
                            // The result goes to mMvicTemp rather than mMvic; the user adopts it
                            // through the user button list.
                            mInfos[D].mMvicTemp = Avr;
                            AToast.Show("" + NumStagesValid + " measurements average saved as MVIC/RVC factor: " +
                                    String.format("%.1f", Avr));
                        }
                    }
                }
                if (PlayWithLoggingOnStop) {
                    // Posted rather than called, so the restart runs after this stop callback has
                    // returned.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DoToolPlay(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores an event time in milliseconds since the start. Presses while idle only show a toast,
     * and once 128 events are stored further presses are ignored without a message.
     */
    private void DoToolTick() {
        if (!AIdex.mRunning) {
            AToast.Show("Add event while measurement running");
            return;
        } else if (NumTicks < mTickMils.length) {
            AToast.Show("Event added");
            mTickMils[NumTicks++] = System.currentTimeMillis() - mPlayMils;
        }
    }

    /**
     * Marks the start of MVIC sampling stage 0 to 2 by recording the current read index of every
     * enabled running channel. It also stamps the wall-clock time used for the button's Evaluating
     * and Complete labels. DoToolStop later turns these marks into an MVIC value, and pressing a
     * stage again overwrites its mark.
     */
    private void DoToolMvic() {
        if (mMode == Mode_MuscleActivity) {
            if (!AIdex.mRunning) {
                AToast.Show("Sample MVIC while measurement running");
            } else {
                final int iMvic = mNowCmd - Cmd_ToolMvic0;
                AToast.Show("MVIC " + (iMvic + 1) + " sampling started");
                for (int D = 0; D < NumDevsMax; D++) {
                    if (mInfos[D].mEnabled && mView.mEmgTest[D].Running) {
                        mInfos[D].mMvicGoIndices[iMvic] = mView.mEmgRecs[D].Dat_Read;
                    }
                }
                mMvicGoMillis[iMvic] = System.currentTimeMillis();
            }
        }
    }

    /**
     * Toggles whether a channel is shown and measured; this is refused while running. Disabling is
     * also refused when only one lane remains, so at least one channel stays enabled. The new lane
     * count reaches DoLayout on the next OnDraw.
     */
    private void DoBodyChnl() {
        if (AIdex.mRunning) {
            AToast.Show("Measurement running");
            return;
        } else {
            Ctrl_InvalidateCommands();
            final int D = mNowCmd - Cmd_BodyChnl0;
            if (!mInfos[D].mEnabled) {
                mInfos[D].mEnabled = true;
            } else {
                if (mLayoutNumLanes <= 1) {
                    AToast.Show("At least one channel should be active");
                } else {
                    mInfos[D].mEnabled = false;
                }
            }
        }
    }

    /**
     * Connects or disconnects the channel's Bluetooth device. The device is found by mapping the
     * channel index through IddBaseEmg and the hardware id, and presses during a pending
     * connection change are ignored.
     */
    private void DoBodyConn() {
        if (AIdex.mRunning) {
            AToast.Show("Measurement running");
        } else {
            final int D = mNowCmd - Cmd_BodyConn0;
            final int IDD = D + BlueInfo.IddBaseEmg;
            final int H_IDD = BlueInfo.GetHardwareIdd(IDD);
            final BlueInfo B = mActivity.BT_GetInfo(H_IDD);
            if (!B.InProgress) {
                if (!B.Connected) {
                    mActivity.mExecutor.Dev_Connect(H_IDD);
                } else {
                    AToast.Show(mBodyChnlNames[D] + " disconnect");
                    mActivity.mExecutor.Dev_Disconnect(H_IDD);
                }
            }
        }
    }

    /**
     * Opens the per-channel settings list: the MVIC sources in muscle activity mode, or the SD
     * multiplier 1 to 5 in reaction time mode; fatigue mode opens nothing. The item order must
     * match PopupSelectDialog_OnSelect.
     */
    private void DoBodyUser() {
        if (AIdex.mRunning) {
            AToast.Show("측정 중 설정값 변경 불가");
        } else {
            int D = mNowCmd - Cmd_BodyUser0;
            if (mMode == Mode_MuscleActivity) {
                final ArrayList<String> Items = new ArrayList<String>();
                Items.add("Custom input value as MVIC");
                Items.add("Measurement maximum(" + String.format("%.1f", mView.mEmgRecs[D].Rms_Max) + "㎶) as MVIC");
                if (mInfos[D].mMvicTemp != 0)
                    Items.add("Measured MVIC(" + String.format("%.1f", mInfos[D].mMvicTemp) + "㎶) as MVIC");
                PopupSelectDialog("MVIC source select...", Items);
            } else if (mMode == Mode_ReactionTime) {
                final ArrayList<String> Items = new ArrayList<String>();
                for (int SdMul = 1; SdMul <= 5; SdMul++) {
                    Items.add(SdMul + " SD");
                }
                PopupSelectDialog("SD select...", Items);
            }
        }
    }

    private void DoBodyInfo() {
        // the info panel has no action
    }

    /**
     * Applies a - or + press to the scale of the channel's current graph mode. The - button passes
     * +1 to GrpScaleCorrect, which enlarges the scale value so the trace shrinks, and + passes -1.
     * Example: a raw scale of 500 goes to 1000 on - and to 200 on +. For RMS the UI copy of the
     * scale follows.
     */
    private void DoBodyGrphScale() {
        final boolean Negative = (mNowCmd >= Cmd_BodyGrphScaleNeg0 && mNowCmd < Cmd_BodyGrphScaleNeg0 + NumDevsMax);
        final int D = (Negative ? mNowCmd - Cmd_BodyGrphScaleNeg0 : mNowCmd - Cmd_BodyGrphScalePos0);
        EmgTest mDoc = mView.mEmgTest[D];
        final int ScaleAdjust = (Negative ? +1 : -1);
        switch (mInfos[D].GrpMode) {
            case GrpMode_Raw:
                mDoc.RawScale = GrpScaleCorrect(mDoc.RawScale, ScaleAdjust);
                break;
            case GrpMode_Rms:
                mDoc.RmsScale = GrpScaleCorrect(mDoc.RmsScale, ScaleAdjust);
                mDoc.RmsScaleUi = mDoc.RmsScale;
                break;
            case GrpMode_Fft:
                mDoc.FftScale10 = GrpScaleCorrect(mDoc.FftScale10, ScaleAdjust);
                break;
            case GrpMode_Rth:
                mDoc.RmsThresScale = GrpScaleCorrect(mDoc.RmsThresScale, ScaleAdjust);
                break;
        }
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        boolean Handled = true;
        if (Ctrl == this) {
            mNowCmd = CtrlId;
            if (mNowCmd == Cmd_Mode) {
                DoMode();
            } else if (mNowCmd == Cmd_RangeMode) {
                DoRangeMode();
            } else if (mNowCmd == Cmd_ToolPlay) {
                // Play cycles through three states shown as READY, GO and STOP. Idle starts a
                // preview, a running preview restarts with logging, and a logging run stops.
                if (!AIdex.mLogging) {
                    DoToolPlay(AIdex.mRunning);
                } else {
                    TLog.v("EMGX PLAY: stop");
                    DoToolStop(false);
                }
            } else if (mNowCmd == Cmd_ToolTick) {
                DoToolTick();
            } else if (mNowCmd >= Cmd_ToolMvic0 && mNowCmd < Cmd_ToolMvic0 + 3) {
                DoToolMvic();
            } else if (mNowCmd >= Cmd_BodyChnl0 && mNowCmd < Cmd_BodyChnl0 + NumDevsMax) {
                DoBodyChnl();
            } else if (mNowCmd >= Cmd_BodyConn0 && mNowCmd < Cmd_BodyConn0 + NumDevsMax) {
                DoBodyConn();
            } else if (mNowCmd >= Cmd_BodyUser0 && mNowCmd < Cmd_BodyUser0 + NumDevsMax) {
                DoBodyUser();
            } else if (mNowCmd >= Cmd_BodyInfo0 && mNowCmd < Cmd_BodyInfo0 + NumDevsMax) {
                DoBodyInfo();
            } else if ((mNowCmd >= Cmd_BodyGrphScaleNeg0 && mNowCmd < Cmd_BodyGrphScaleNeg0 + NumDevsMax) ||
                    (mNowCmd >= Cmd_BodyGrphScalePos0 && mNowCmd < Cmd_BodyGrphScalePos0 + NumDevsMax)) {
                DoBodyGrphScale();
            }
        } else {
            Handled = super.OnCommand(Ctrl, CtrlId);
        }
        return Handled;
    }

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        if (Ctrl == this) {
            final boolean IsGrph = (Cmd >= Cmd_BodyGrph0 && Cmd < Cmd_BodyGrph0 + NumDevsMax);
            // Commands other than graphs use channel 0's documents as their reference.
            final int D = IsGrph ? Cmd - Cmd_BodyGrph0 : 0;
            EmgRecx rec = mView.mEmgRecs[D];
            final EmgTest mDoc = mView.mEmgTest[D];
            final int L = _DeviceToLane[D];
            final Rect rc;
            if (IsGrph)                     rc = lGrphs[L];
            else if (Cmd == Cmd_Sect)       rc = lSect;
            else if (Cmd == Cmd_Time)       rc = lTime;
            else                            rc = UnitRect;
            Up_CtrlCmd = Cmd;
            mUiCtrlDevice = IsGrph ? D : -1;
            if (Evt == ACtrl.CmdDragEvent.Down) {
                if (IsGrph) {
                    // A new graph gesture starts with no direction, so the first clear movement
                    // decides it.
                    Up_CtrlDir = Up_CtrlDirNone;
                } else if (Cmd == Cmd_Sect) {
                    if (AIdex.mRangeMode) {
                        uiRangePicker.OnEnter(rc, mDoc, DragBeg, DragEnd);
                    } else {
                        uiSelectPicker.OnEnter(rc, mDoc, DragBeg, DragEnd);
                    }
                } else if (Cmd == Cmd_Time) {
                    uiTimeWindow.OnEnter(rc, mDoc, DragBeg, DragEnd);
                }
            } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
                // Release and cancel both end the gesture and clear the highlight state.
                Up_CtrlCmd = -1;
                mUiCtrlDevice = -1;
                if (IsGrph) {
                    if (Up_CtrlDir == Up_CtrlDirNone) {
                        int GrpMode = mInfos[D].GrpMode;
                        // Cycles Raw, RMS, FFT, %MVIC and back to Raw. Outside muscle activity
                        // mode %MVIC is skipped, so FFT goes straight to Raw.
                        do {
                            GrpMode = (GrpMode + 1) % GrpMode_Cnt;
                        }
                        while (GrpMode == GrpMode_Rth && mMode != Mode_MuscleActivity);
                        mInfos[D].GrpMode = GrpMode;
                    } else if (Up_CtrlDir == Up_CtrlDirHorz) {
                        uiTimeScroll.OnLeave(DragBeg, DragEnd);
                    }
                } else if (Cmd == Cmd_Sect) {
                    if (AIdex.mRangeMode) {
                        uiRangePicker.OnLeave(DragBeg, DragEnd);
                    } else {
                        uiSelectPicker.OnLeave(DragBeg, DragEnd);
                    }
                    // A changed range makes every channel's range statistics stale, so all of them
                    // are reset.
                    for (int i = 0; i < NumDevsMax; i++) {
                        mView.mEmgTest[i].RngStats_ResetStats();
                    }
                } else if (Cmd == Cmd_Time) {
                    uiTimeWindow.OnLeave(DragBeg, DragEnd);
                }
            } else if (Evt == ACtrl.CmdDragEvent.Move) {
                if (IsGrph) {
                    final float DeltaH = DragEnd.x - DragBeg.x;
                    final float DeltaV = DragEnd.y - DragBeg.y;
                    if (Up_CtrlDir == Up_CtrlDirNone) {
                        // The threshold is ten UI-scaled pixels. Example with mUiScale 1: a move
                        // of (12, 4) sets only bit 1, so the gesture is horizontal; (12, 15) sets
                        // both bits, and the larger vertical move wins. Once set, the direction
                        // holds until the next Down.
                        final float DetectDelta = mWindow.mUiScale * 10;
                        int DetectBits = 0;
                        if (Math.abs(DeltaH) >= DetectDelta) {
                            DetectBits |= 1;
                        }
                        if (Math.abs(DeltaV) >= DetectDelta) {
                            DetectBits |= 2;
                        }
                        if (DetectBits != 0) {
                            if (DetectBits == 1)
                                Up_CtrlDir = Up_CtrlDirHorz;
                            else if (DetectBits == 2)
                                Up_CtrlDir = Up_CtrlDirVert;
                            else {
                                Up_CtrlDir = (Math.abs(DeltaH) >= Math.abs(DeltaV) ? Up_CtrlDirHorz : Up_CtrlDirVert);
                            }
                        }
                    }
                    if (Up_CtrlDir != Up_CtrlDirNone) {
                        if (Up_CtrlDir == Up_CtrlDirHorz) {
                            // The scroll helper is entered lazily on the first horizontal move,
                            // since the direction was unknown at Down.
                            if (!uiTimeScroll.Controlling)
                                uiTimeScroll.OnEnter(rc, mDoc, DragBeg, DragEnd);
                            uiTimeScroll.OnMove(DragBeg, DragEnd);
                        }
                    }
                } else if (Cmd == Cmd_Sect) {
                    if (AIdex.mRangeMode) {
                        uiRangePicker.OnMove(DragBeg, DragEnd);
                    } else {
                        uiSelectPicker.OnMove(DragBeg, DragEnd);
                    }
                } else if (Cmd == Cmd_Time) {
                    uiTimeWindow.OnMove(DragBeg, DragEnd);
                }
            }
            return false;
        } else {
            return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        }
    }

    /**
     * Builds an opaque ARGB colour from 0xRRGGBB by adding the 0xFF000000 alpha of Color.BLACK;
     * 0x4080BF becomes 0xFF4080BF.
     */
    static int HtmlColor(int rrggbb) {
        return Color.BLACK + rrggbb;
    }

    static final int mModeColor = HtmlColor(0x4080BF);
    static final int mToolPlayColor = HtmlColor(0x42B2D7);
    static final int mToolTickColor = HtmlColor(0xC65C39);
    static final int mToolMvicColor = HtmlColor(0xFFA64D);
    static final int mSectFillColor = HtmlColor(0x7C568F);
    static final int mBodyConnColor = HtmlColor(0xE9E8E2);
    static final int mBodyVaryColor = HtmlColor(0x80B319);
    static final int mBodyMvicColor = mBodyVaryColor;
    static final int mBodyRtSdColor = mBodyVaryColor;
    static final int mBodyInfoColor = HtmlColor(0xFFA64D);
    static final int mTimeFillColor = HtmlColor(0x42B2D7);
    /**
     * Mode names indexed by mMode; the mode dialog lists them in this order.
     */
    static final String[] mModeNames = new String[] {
            "Muscle Activity",
            "Reaction Time",
            "Muscle Fatigue"
    };
    static final String[] mToolMvicNames = new String[] {
            "MVIC\n1",
            "MVIC\n2",
            "MVIC\n3"
    };
    static final String[] mBodyChnlNames = new String[] {
            "CH.01",
            "CH.02",
            "CH.03",
            "CH.04",
            "CH.05",
            "CH.06",
            "CH.07",
            "CH.08",
            "CH.09",
            "CH.10",
            "CH.11",
            "CH.12",
            "CH.13",
            "CH.14",
            "CH.15",
            "CH.16"
    };
    /**
     * Graph mode labels indexed by the GrpMode_* values.
     */
    static final String[] mGrpModeNames = new String[] {
            "BPF",
            "RMS",
            "FFT",
            "%MVIC"
    };

    /**
     * Fills the mode bar and splits it into thirds. The left third is empty, the middle holds the
     * mode button, and the right holds the point/range toggle and two labels with the current
     * scope times. The scope texts come from the first enabled channel and are reformatted only on
     * the first frame or when uiValidateRanges reports a change; with no lanes they are not drawn.
     */
    private void DrawModePanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        final int UiDownId = (UiDown != null && UiDown.Ctrl == this ? UiDown.CtrlId : -1);
        final Rect rc = lModeGrid;
        final int l = rc.left;
        final int t = rc.top;
        final int r = rc.right;
        final int b = rc.bottom;
        final int w = r - l;
        final int h = b - t;
        Utils.DrawRect(c, l, t, r, b, mModeColor, true, p);
        for (int iClass = 0; iClass < 3; iClass++) {
            int ClassL = l + w * (0 + iClass) / 3;
            int ClassR = l + w * (1 + iClass) / 3;
            if (iClass == 0) {
                // left part stays empty
            }
            else if (iClass == 1) {
                ACtrlUtil.ButtonFlatColor = Color.TRANSPARENT;
                ACtrlUtil.ButtonTextColor = Color.WHITE;
                ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_Mode, ClassL, t, ClassR, b, mModeNames[mMode], UiDownId == Cmd_Mode ? 1 : 0);
            } else if (iClass == 2) {
                ACtrlUtil.ButtonFlatColor = Color.LTGRAY;
                ACtrlUtil.ButtonTextColor = Color.BLACK;

                final int D = mLayoutNumLanes <= 0 ? -1 : _EnabledDevs[0];
                final EmgTest mDoc = (D < 0 ? null : mView.mEmgTest[D]);
                final EmgRecx mRec = (D < 0 ? null : mView.mEmgRecs[D]);
                final TS RefTs = (mDoc == null ? null : mDoc.RefTs());
                final boolean Updated = (mDoc == null ? false :
                        mDoc.m1.uiValidateRanges(RefTs, mRec.TotalSeconds()));
                // Example: a 300 px third gives round(100 * 0.075) = 8 px of gap, since the width
                // is divided by 3 in integers first.
                final int Gap = Math.max(2, Math.round((ClassR - ClassL) / 3 * 0.075f));
                ClassL += Gap;
                ClassR -= Gap;
                for (int i = 0; i < 3; i++) {
                    // Edges of the three items come from StepWithGap over the inset width, leaving
                    // one gap between neighbours.
                    final int ItemL = (ClassL + 0 * Gap) + Utils.StepWithGap(ClassR - ClassL, Gap, 0 + i, 3, false);
                    final int ItemR = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, 1 + i, 3, false) - (Gap);
                    if (i == 0) {
                        ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_RangeMode, ItemL, t, ItemR, b,
                                (AIdex.mRangeMode ? "Analysis mode\nRange" : "Analysis mode\nPoint"), UiDownId == Cmd_RangeMode ? 1 : 0);
                    }
                    else if (i == 1) {
                        if (mDoc != null) {
                            if (mFirstRender || Updated) {
                                uRangeX.Map("Text", String.format("Scope Time 1\r\n%s", mDoc.m1.uRangeX.Text()));
                            }
                            ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b,
                                    uRangeX.Text(), 0);
                        }
                    }
                    else if (i == 2) {
                        if (mDoc != null) {
                            if (mFirstRender || Updated) {
                                uRangeY.Map("Text", String.format("Scope Time 2\r\n%s", mDoc.m1.uRangeY.Text()));
                            }
                            ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b,
                                    uRangeY.Text(), 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays out 13 equal slots across the tool bar: eight channel toggles, three MVIC buttons, the
     * event button and the play button. Slots keep their positions even when skipped, so outside
     * muscle activity mode the play button stays at the right end with a blank stretch before it.
     */
    private void DrawToolPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        final int UiDownId = (UiDown != null && UiDown.Ctrl == this ? UiDown.CtrlId : -1);
        final int NumItems = NumDevsMax + 2 + 3;
        final Rect rc = lToolGrid;
        final int l = rc.left;
        final int t = rc.top;
        final int r = rc.right;
        final int b = rc.bottom;
        final int w = r - l;
        final int h = b - t;
        for (int i = 0; i < NumItems; i++) {
            // MVIC and event buttons are shown only in muscle activity mode
            if (i >= NumDevsMax && i < NumDevsMax + 3 + 1 && mMode != Mode_MuscleActivity)
                continue;
            final int ItemL = l + w * (0 + i) / NumItems;
            final int ItemR = l + w * (1 + i) / NumItems;
            final int Cmd;
            final String CmdText;
            if (i < NumDevsMax) {
                final int D = i;
                Cmd = Cmd_BodyChnl0 + D;
                CmdText = mBodyChnlNames[D];
                // Disabled channels are drawn with a darker fill.
                ACtrlUtil.ButtonFlatColor = (mInfos[D].mEnabled ? mBodyConnColor : Utils.Darken(mBodyConnColor));
                ACtrlUtil.ButtonTextColor = Color.BLACK;
            } else {
                if (i < NumDevsMax + 3) {
                    final int iMvic = i - NumDevsMax;
                    Cmd = Cmd_ToolMvic0 + iMvic;
                    // During a run, a started stage reads Evaluating until the lead, body and tail
                    // seconds have passed since its press, then Complete.
                    if (AIdex.mRunning && mMvicGoMillis[iMvic] != 0) {
                        if (System.currentTimeMillis() - mMvicGoMillis[iMvic] <
                                (AConfData.mEmgMvicForeSecs + AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs) * 1000L) {
                            CmdText = "Evaluating...";
                        } else {
                            CmdText = "Complete!";
                        }
                    } else {
                        CmdText = mToolMvicNames[iMvic];
                    }
                    ACtrlUtil.ButtonFlatColor = mToolMvicColor;
                    ACtrlUtil.ButtonTextColor = Color.WHITE;
                } else if (i == NumDevsMax + 3) {
                    Cmd = Cmd_ToolTick;
                    CmdText = "EVENT";
                    ACtrlUtil.ButtonFlatColor = mToolTickColor;
                    ACtrlUtil.ButtonTextColor = Color.WHITE;
                } else {
                    Cmd = Cmd_ToolPlay;
                    if (!AIdex.mRunning)    CmdText = "READY";
                    else if (!AIdex.mLogging)   CmdText = "GO";
                    else                    CmdText = "STOP";
                    ACtrlUtil.ButtonFlatColor = mToolPlayColor;
                    ACtrlUtil.ButtonTextColor = Color.WHITE;
                }
            }
            ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, ItemL, t, ItemR, b,
                    CmdText,
                    UiDownId == Cmd ? 1 : 0);
        }
    }

    /**
     * Draws every lane in lane order: the channel label and connection icon, then, for enabled
     * channels, the graph in its mode, the scale buttons and the mode's info buttons. Disabled
     * channels get a light grey block across the graph and info columns, and graphs are skipped
     * while saving. Info texts are held in AUiValue caches and rebuilt only when a source value
     * changes.
     */
    private void DrawBodyPanel(Canvas c, Paint p, final UiSet UiRoot, UiSet UiDown) {
        final int UiDownId = (UiDown != null && UiDown.Ctrl == this ? UiDown.CtrlId : -1);
        Bitmap[] ConnIcons = (Bitmap[])GetAutoRes("ConnIcons");
        if (ConnIcons == null) {
            // Icons are scaled once to 95% of the smaller of the icon column width and the
            // eight-lane height, then cached, so they fit any lane count.
            int IconS = Math.round(Math.min(lConns[0].width(), MinLaneH) * 0.95f);
            ConnIcons = new Bitmap[5];
            for (int i = 0; i < ConnIcons.length; i++) {
                Bitmap Icon = Utils.GetBitmapA(mActivity, "devsta2/" + i + ".png");
                ConnIcons[i] = Utils.ScaleBitmapFitSize1(Icon, IconS);
            }
            AddAutoRes("ConnIcons", ConnIcons);
        }
        // All lanes share one size, so lane 0 gives the centring offsets for every lane.
        final int IconLocalL, IconLocalT;
        IconLocalL = (lConns[0].width() - ConnIcons[0].getWidth()) / 2;
        IconLocalT = (lConns[0].height() - ConnIcons[0].getHeight()) / 2;

        int UserL, UserR;
        UserL = 0;
        UserR = 0;
        int InfoL, InfoR;
        InfoL = lInfos[0].left;
        InfoR = lInfos[0].right;

        final boolean HasUserTab;
        // Muscle activity and reaction time modes split off 22% of the info column for a user
        // button; a 270 px column gives a 59 px user button and 211 px of info.
        if (mMode != Mode_MuscleActivity && mMode != Mode_ReactionTime) {
            HasUserTab = false;
        }
        else {
            HasUserTab = true;
        }
        if (HasUserTab) {
            UserL = InfoL;
            UserR = InfoL + Math.round((InfoR - InfoL) * 0.22f);
            InfoL = UserR;
        }
        // Splits the lane height into a + half, a gap and a - half. Example: LaneS 93 and LaneH 91
        // give a first gap of 2, halves of 44 and a final gap of 3, so + covers 0 to 44 and -
        // starts at 47.
        int GsclGap = LaneS - LaneH;
        int GsclHalfH = (LaneH - GsclGap) / 2;
        GsclGap = LaneH - (GsclHalfH + GsclHalfH);
        int GsclLocalNegT = (GsclHalfH + GsclGap);
        for (int L = 0; L < mLayoutNumLanes; L++) {
            final int D = _EnabledDevs[L];
            final int IDD = D + BlueInfo.IddBaseEmg;
            final int H_IDD = BlueInfo.GetHardwareIdd(IDD);
            final BlueInfo B = mActivity.BT_GetInfo(H_IDD);
            final Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
            final int IconIndex;
            // Icon index: 0 disconnected, 1 connecting, 2 connected but not streaming, 3 streaming
            // with data in the last 1500 ms, 4 streaming but silent for 1500 ms or more.
            if (B.Connected) {
                boolean Running = false;
                long RecentMs = 0;
                if (Dev != null) {
                    Running = Dev.mRunning;
                    RecentMs = Dev.RecentDataMs;
                }
                if (!Running)   IconIndex = 2;
                else {
                    if (System.currentTimeMillis() - RecentMs >= 1500)
                        IconIndex = 4;
                    else
                        IconIndex = 3;
                }
            } else if (B.InProgress) {
                IconIndex = 1;
            } else {
                IconIndex = 0;
            }

            final EmgxInfo Info = mInfos[D];
            final Rect rcChnl = lChnls[L];
            final Rect rcConn = lConns[L];
            final Rect rcGrph = lGrphs[L];
            final Rect rcInfo = lInfos[L];
            ACtrlUtil.ButtonFlatColor = mBodyConnColor;
            ACtrlUtil.ButtonTextColor = Color.BLACK;
            ACtrlUtil.Label(c, p, rcChnl.left, rcChnl.top, rcChnl.right, rcChnl.bottom,
                    mBodyChnlNames[D],
                    ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonTextColor);
            ACtrlUtil.ButtonFlatColor = mBodyConnColor;
            ACtrlUtil.ButtonTextColor = Color.BLACK;
            // Hit regions stay in UiRoot and are added only once, until the commands are
            // invalidated.
            if (UiRoot.FindFast(this, Cmd_BodyConn0 + D) == null)
                UiRoot.Add(new RectF(rcConn), this, Cmd_BodyConn0 + D);
            p.setAlpha(255);
            Utils.DrawBitmap(c, ConnIcons[IconIndex], p, rcConn.left + IconLocalL, rcConn.top + IconLocalT, 0);

            if (!Info.mEnabled) {
                Utils.DrawRect(c, rcGrph.left, rcGrph.top, rcInfo.right, rcInfo.bottom,
                        Utils.Lighten(Color.LTGRAY), true, p);
            } else if (AIdex.mSaving) {
                // graphs are not drawn while saving
            } else {
                if (UiRoot.FindFast(this, Cmd_BodyGrph0 + D) == null) {
                    UiRoot.Add(new RectF(rcGrph), this, Cmd_BodyGrph0 + D);
                }
                final int GrpMode = Info.GrpMode;
                final EmgRecx mRec = mView.mEmgRecs[D];
                final EmgTest mDoc = mView.mEmgTest[D];
                final TS RefTs = mDoc.RefTs();
                final int IntDps = EmgTest.IntDps(mRec.Dps);
                final boolean IsFft = (GrpMode == GrpMode_Fft);
                // Range statistics are refreshed before drawing, so the info texts below use
                // current values.
                mDoc.Range_CheckAndCalculate(mRec, mMode);
                // The frame is drawn first, because the renderers paint no background.
                Utils.DrawRect(c, rcGrph, Color.BLACK, false, p);
                switch (GrpMode) {
                    case GrpMode_Raw:
                        Up_RenderRaw(c, p, true, D, rcGrph);
                        break;
                    case GrpMode_Rms:
                        Up_RenderRms(c, p, true, D, rcGrph);
                        break;
                    case GrpMode_Fft:
                        // The spectrum is computed lazily and kept until the document clears it.
                        // While it is still missing, the graph is washed out more strongly and,
                        // when the document is not running, a message is shown.
                        if (mDoc.FftArray == null) {
                            mDoc.Fft_Calculate(mRec);
                        }
                        if (mDoc.FftArray != null) {
                            Up_RenderFft(c, p, D, rcGrph);
                            Utils.DrawRect(c, rcGrph, 0x44FFFFFF, true, p);
                        } else {
                            Utils.DrawRect(c, rcGrph, 0x88FFFFFF, true, p);
                        }
                        Up_RenderRms(c, p, false, D, rcGrph);
                        if (!mDoc.IsRunning() && mDoc.FftArray == null) {
                            final Rect rc = rcGrph;
                            p.setColor(Up_TimeTextColor);
                            final float TextS = Math.min(rc.width() / 25f, rc.height() / 5f);
                            p.setTextSize(TextS);
                            Utils.DrawTextSingle(c, rc.centerX(), rc.top + rc.height() * 0.25f, UAncHH,
                                    "Out of evaluative range.", p);
                        }
                        break;
                    case GrpMode_Rth:
                        Up_RenderRmsThres(c, p, true, D, rcGrph);
                        break;
                }

                float InfoTextSize = Math.min(rcGrph.height() / 5f, rcGrph.width() /25f);
                final float InfoTextMargX = rcGrph.width() * 0.1f;
                final float InfoTextMargY = InfoTextSize * 0.1f;
                p.setTextSize(InfoTextSize);

                if (!IsFft) {
                    p.setColor(Up_RmsGridTextColor);
                    final String DpsText = String.format("DPS: %.1f", mRec.Dps);
                    Utils.DrawTextSingle(c, rcGrph.right - (InfoTextMargX), rcGrph.bottom - (InfoTextMargY), 34,
                            DpsText, p);

                    // RefTs.Window is shown times 0.1 as seconds per division; a window of 50
                    // reads TDIV: 5.0s.
                    if (!uTimeWindowText.Check(RefTs.Window)) {
                        uTimeWindowText.Text(String.format("TDIV: %.1fs", RefTs.Window * 0.1f));
                    }
                    Utils.DrawTextSingle(c, rcGrph.left + (InfoTextMargX), rcGrph.top + (InfoTextMargY), 0,
                            uTimeWindowText.Text(), p);
                }

                final float InfoTextRawX = rcGrph.left + rcGrph.width() * 0.35f;
                String GrpModeName = mGrpModeNames[GrpMode];
                int InfoTextColor;
                if (GrpMode == GrpMode_Rth)
                    InfoTextColor = Utils.Darken(Color.RED);
                else if (GrpMode == GrpMode_Raw)
                    InfoTextColor = Color.BLUE;
                else
                    InfoTextColor = Utils.Darken(Color.RED);
                p.setColor(InfoTextColor);
                if (IsFft) {
                    Utils.DrawTextSingle(c, InfoTextRawX, rcGrph.top + (InfoTextMargY), UAncH0, GrpModeName, p);
                } else {
                    Utils.DrawTextSingle(c, InfoTextRawX, rcGrph.bottom - (InfoTextMargY), 33, GrpModeName, p);
                }

                int GsclT = rcGrph.top;
                ACtrlUtil.ButtonFlatColor = mBodyConnColor;
                ACtrlUtil.ButtonTextColor = Color.BLACK;
                ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyGrphScalePos0 + D, GsclL, GsclT + 0, GsclR, GsclT + 0 + GsclHalfH,
                        "+", UiDownId == Cmd_BodyGrphScalePos0 + D ? 1 : 0);
                ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyGrphScaleNeg0 + D, GsclL, GsclT + GsclLocalNegT, GsclR, GsclT + GsclLocalNegT + GsclHalfH,
                        "-", UiDownId == Cmd_BodyGrphScaleNeg0 + D ? 1 : 0);

                // The MVIC actually applied to the ratio. ToRto turns microvolts into percent: an
                // applied MVIC of 200 gives 0.5, so an RMS of 50 reads 25.0%.
                final float ApplyMvic = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
                if (mMode == Mode_MuscleActivity) {
                    boolean PropChanged = false;
                    if (!Info.uMaMinRms.Check(mDoc.RngStats_Min)) {
                        PropChanged = true;
                        Info.uMaMinRms.Text(String.format("%.1f", mDoc.RngStats_Min) + "㎶");
                    }
                    if (!Info.uMaMaxRms.Check(mDoc.RngStats_Max)) {
                        PropChanged = true;
                        Info.uMaMaxRms.Text(String.format("%.1f", mDoc.RngStats_Max) + "㎶");
                    }
                    if (!Info.uMaAvrRms.Check(mDoc.RngStats_Avr)) {
                        PropChanged = true;
                        Info.uMaAvrRms.Text(String.format("%.1f", mDoc.RngStats_Avr) + "㎶");
                    }
                    // In range mode there is no single point value, so -1 is cached and a dash is
                    // shown.
                    if (!Info.uMaOneRms.Check(AIdex.mRangeMode ? -1 : mDoc.m1.VarOne)) {
                        PropChanged = true;
                        Info.uMaOneRms.Text(AIdex.mRangeMode ? "-㎶" : String.format("%.1f", mDoc.m1.VarOne) + "㎶");
                    }
                    final float ToRto = 100 / ApplyMvic;
                    if (!Info.uMaMinRto.Check(mDoc.RngStats_Min * ToRto)) {
                        PropChanged = true;
                        Info.uMaMinRto.Text(String.format("%.1f", mDoc.RngStats_Min * ToRto) + "%");
                    }
                    if (!Info.uMaMaxRto.Check(mDoc.RngStats_Max * ToRto)) {
                        PropChanged = true;
                        Info.uMaMaxRto.Text(String.format("%.1f", mDoc.RngStats_Max * ToRto) + "%");
                    }
                    if (!Info.uMaAvrRto.Check(mDoc.RngStats_Avr * ToRto)) {
                        PropChanged = true;
                        Info.uMaAvrRto.Text(String.format("%.1f", mDoc.RngStats_Avr * ToRto) + "%");
                    }
                    if (!Info.uMaOneRto.Check(AIdex.mRangeMode ? -1 : mDoc.m1.VarOne * ToRto)) {
                        PropChanged = true;
                        Info.uMaOneRto.Text(AIdex.mRangeMode ? "-%" : String.format("%.1f", mDoc.m1.VarOne * ToRto) + "%");
                    }
                    if (PropChanged) {
                        Info.uMaInfo.Map("Text",
                                String.format("Mean: %s(%s)\nMax: %s(%s)\r\nMin: %s(%s)\r\nPoint: %s(%s)",
                                        Info.uMaAvrRms.Text(), Info.uMaAvrRto.Text(), Info.uMaMaxRms.Text(),
                                        Info.uMaMaxRto.Text(), Info.uMaMinRms.Text(), Info.uMaMinRto.Text(),
                                        Info.uMaOneRms.Text(), Info.uMaOneRto.Text()));
                    }
                    PropChanged = false;
                    if (!Info.uMaMvic.Check(Info.mMvic)) {
                        PropChanged = true;
                        Info.uMaMvic.Text(String.format("%.1f", Info.mMvic));
                    }
                    if (!Info.uMaMvicTemp.Check(Info.mMvicTemp)) {
                        PropChanged = true;
                        Info.uMaMvicTemp.Text(String.format("%.1f", Info.mMvicTemp));
                    }
                    if (PropChanged) {
                        // A pending sampled MVIC is shown in brackets under the stored one.
                        if (Info.mMvicTemp == 0)
                            Info.uMaMvicInfo.Map("Text",
                                String.format("MVIC:\r\n%s", Info.uMaMvic.Text()) + "㎶");
                        else
                            Info.uMaMvicInfo.Map("Text",
                                String.format("MVIC:\r\n%s\r\n(%s)", Info.uMaMvic.Text(), Info.uMaMvicTemp.Text()) + "㎶");
                    }
                    ACtrlUtil.ButtonFlatColor = mBodyMvicColor;
                    ACtrlUtil.ButtonTextColor = Color.BLACK;
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyUser0 + D, UserL, rcInfo.top, UserR, rcInfo.bottom,
                            Info.uMaMvicInfo.Text(), UiDownId == Cmd_BodyUser0 + D ? 1 : 0);
                    ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
                    ACtrlUtil.ButtonTextColor = Color.WHITE;
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom,
                            Info.uMaInfo.Text(), UiDownId == Cmd_BodyInfo0 + D ? 1 : 0);
                } else if (mMode == Mode_ReactionTime) {
                    if (!Info.uRtSdMul.Check(mDoc.m2.CfgSd)) {
                        Info.uRtSdMul.Text(String.format("%d SD", mDoc.m2.CfgSd));
                    }
                    // uiValidate reports whether the reaction-time texts changed, so the combined
                    // text is rebuilt only then or on the first frame.
                    boolean PropChanged = mDoc.m2.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic);
                    if (mFirstRender || PropChanged) {
                        Info.uRtInfo.Map("Text",
                                String.format("Reference Value: %s\r\nStimulation Time: %s\r\nReaction Time: %s",
                                        mDoc.m2.uVarRef.Text(), mDoc.m2.uVarStmTime.Text(), mDoc.m2.uVarRacTime.Text()));
                    }
                    ACtrlUtil.ButtonFlatColor = mBodyRtSdColor;
                    ACtrlUtil.ButtonTextColor = Color.BLACK;
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyUser0 + D, UserL, rcInfo.top, UserR, rcInfo.bottom,
                            Info.uRtSdMul.Text(), UiDownId == Cmd_BodyUser0 + D ? 1 : 0);
                    ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
                    ACtrlUtil.ButtonTextColor = Color.WHITE;
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom,
                            Info.uRtInfo.Text(), UiDownId == Cmd_BodyInfo0 + D ? 1 : 0);
                } else {
                    boolean PropChanged = false;
                    // Fatigue times are offsets of five ratio points from the maximum, in seconds.
                    // Example: ratio index 12000, maximum at 10000 and 1000 samples a second give
                    // 2.00s, while an index of 0 shows N/A. Labels run from 90% down to 50% in
                    // steps of 10, with a line break after 70%.
                    for (int E = 0; E < 5; E++) {
                        if (!Info.uMfRatios[E].Check(mDoc.Win_RatioIndices[E])) {
                            PropChanged = true;
                            Info.uMfRatios[E].Text(
                                    mDoc.Win_RatioIndices[E] == 0 ? "N/A" :
                                            String.format("%.2fs", (float) (mDoc.Win_RatioIndices[E] - mDoc.Win_MaxIdx) / IntDps));
                        }
                    }
                    if (PropChanged) {
                        StringBuilder sb = new StringBuilder();
                        for (int E = 0; E < 5; E++) {
                            sb.append(String.valueOf(90 - E * 10));
                            sb.append("%: ");
                            sb.append(Info.uMfRatios[E].Text());
                            if (E < 4) {
                                if (E % 3 == 2) sb.append("\r\n");
                                else sb.append(" ");
                            }
                        }
                        Info.uMfInfo.Map("Text", sb.toString());
                    }

                    ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
                    ACtrlUtil.ButtonTextColor = Color.WHITE;
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom,
                            Info.uMfInfo.Text(), UiDownId == Cmd_BodyInfo0 + D ? 1 : 0);
                }
            }
        }
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        ACtrlUtil.Save();
        try {
            int NumEnabled = 0;
            for (int D = 0; D < NumDevsMax; D++) {
                if (mInfos[D].mEnabled) {
                    _DeviceToLane[D] = NumEnabled;
                    _EnabledDevs[NumEnabled] = D;
                    NumEnabled++;
                } else {
                    _DeviceToLane[D] = -1;
                }
            }
            // Hit regions are invalidated because the lane rects moved.
            if (NumEnabled != mLayoutNumLanes) {
                DoLayout(NumEnabled);
                Ctrl_InvalidateCommands();
            }
            DrawModePanel(c, p, UiRoot, UiDown);
            DrawToolPanel(c, p, UiRoot, UiDown);
            // The range strip and the time bar are registered as drag regions only once.
            if (UiRoot.FindFast(this, Cmd_Sect) == null)
                UiRoot.Add(new RectF(lSect), this, Cmd_Sect);
            DrawSect(c, p);
            if (UiRoot.FindFast(this, Cmd_Time) == null)
                UiRoot.Add(new RectF(lTime), this, Cmd_Time);
            DrawTime(c, p);
            DrawBodyPanel(c, p, UiRoot, UiDown);
            mFirstRender = false;
        } catch (Exception e) {
            // a failed frame is logged and skipped
            TLog.logException(e);
        } finally {
            ACtrlUtil.Load();
        }
    }

    /**
     * Scratch arrays that DrawSect reuses each frame to pass the non-FFT lanes.
     */
    private final ADocx[] __Docs = new ADocx[NumDevsMax];
    private final Rect[] __rc2s = new Rect[NumDevsMax];
    private final int[] __Grps = new int[NumDevsMax];

    /**
     * Draws the range strip over the graph column. It passes on only the lanes that are not in FFT
     * mode, together with their graph rects and modes.
     */
    private void DrawSect(Canvas c, Paint p) {
        if (mLayoutNumLanes <= 0)
            return;
        Arrays.fill(__Docs, null);
        Arrays.fill(__rc2s, null);
        Arrays.fill(__Grps, 0);
        int NumDocs = 0;
        for (int L = 0; L < mLayoutNumLanes; L++) {
            final int D = _EnabledDevs[L];
            if (mInfos[D].GrpMode == GrpMode_Fft)
                continue;
            __Docs[NumDocs] = mView.mEmgTest[D];
            __rc2s[NumDocs] = lGrphs[L];
            __Grps[NumDocs] = mInfos[D].GrpMode;
            NumDocs++;
        }
        AFragDiagEmgTest.RenderRngRect(c, p, mWindow, lSect, __rc2s, __Docs, NumDocs,
                AIdex.mAppTs, uiRangePicker, uiSelectPicker, mMode, __Grps, mMode != Mode_ReactionTime);
    }

    /**
     * Draws the time bar under the lanes, following the first enabled channel. It shows event
     * ticks placed by converting their seconds to pixels, plus three labels at the left, centre
     * and right. For an FFT graph the labels are frequencies: 0/250/500 Hz for a 500-bin spectrum
     * and 0/500/1000 Hz otherwise. While that spectrum is missing, only the background is drawn.
     */
    private void DrawTime(Canvas c, Paint p) {
        final Rect rc = lTime;
        final int rw = rc.width();
        final int rh = rc.height();
        // the time axis follows the first enabled channel
        final int D = _EnabledDevs[0];
        final EmgRecx mRec = mView.mEmgRecs[D];
        final EmgTest mDoc = mView.mEmgTest[D];
        final int GrpMode = mInfos[D].GrpMode;
        final int IntDps = EmgTest.IntDps(mRec.Dps);
        final boolean Ctrling = (Up_CtrlCmd == Cmd_Time);

        Utils.DrawRect(c, rc, Ctrling ? Color.RED : Color.LTGRAY, true, p);
        if (GrpMode != GrpMode_Fft || mDoc.FftArray != null) {
            Bitmap Tick = GetAutoBmp("EmgxTick");
            if (Tick == null) {
                final int TickH = Math.round(MinTimeH * 0.96f);
                Tick = Utils.GetBitmapA(mActivity, "emgx/tick.png");
                // The tick width is forced odd, so the image can be centred on its x position.
                int TickW = (Tick.getWidth() * TickH / Tick.getHeight()) | 1;
                Tick = Utils.ScaleBitmap(Tick, TickW, TickH);
                AddAutoRes("EmgxTick", Tick);
            }
            final TS RefTs = AIdex.mAppTs;
            if (NumTicks > 0) {
                p.setAlpha(255);
                c.save(Canvas.CLIP_SAVE_FLAG);
                c.clipRect(rc);
                final int TickT = rc.top + (rh - Tick.getHeight()) / 2;
                for (int iTick = 0; iTick < NumTicks; iTick++) {
                    // Ticks are stored in milliseconds and converted to seconds for the shared
                    // time mapping.
                    final float Secs = mTickMils[iTick] / 1000f;
                    float TickX = UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(),
                            Secs, rc, false);
                    c.drawBitmap(Tick, TickX - Tick.getWidth() * 0.5f, TickT, p);
                }
                c.restore();
            }
            final int InfoColor = (Ctrling ? Color.WHITE : Color.BLACK);
            final float TextSize = Math.min(rw / 25f, rh * 0.8f);
            // FftLength falls back to 500 when no spectrum exists.
            final int FftLength = (mDoc.FftArray == null ? 500 : mDoc.FftArray.length);
            final float TextY = rc.exactCenterY();
            final float Text1X = rc.left + 0.5f * TextSize;
            final float Text2X = rc.exactCenterX();
            final float Text3X = rc.right - 0.5f * TextSize;
            p.setTextSize(TextSize);
            p.setColor(InfoColor);
            for (int iText = 0; iText < 3; iText++) {
                final float Pixels, TextX;
                final int TextAnchor;
                if (iText == 0)         { Pixels = 0;       TextX = Text1X; TextAnchor = UAnc0H; }
                else if (iText == 1)    { Pixels = rw / 2;  TextX = Text2X; TextAnchor = UAncHH; }
                else                    { Pixels = rw;      TextX = Text3X; TextAnchor = UAnc1H; }
                String Text;
                if (GrpMode == GrpMode_Fft) {
                    if (iText == 0)         Text = "0Hz";
                    else if (iText == 1)    Text = (FftLength == 500 ? "250Hz" : "500Hz");
                    else                    Text = (FftLength == 500 ? "500Hz" : "1000Hz");
                } else {
                    // Seconds are shown with two decimals built from whole hundredths, so the sign
                    // is split off first. Example: -1.234 s rounds to -123 and reads -1.23, while
                    // 0.07 s gives 7 hundredths and reads 0.07.
                    float Secs = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(),
                            rc.left + Pixels, rc, false);
                    int IntSecs = Math.round(100f * Secs);
                    boolean Negative = (IntSecs < 0);
                    if (Negative)
                        IntSecs = -IntSecs;
                    int IntFrac = IntSecs % 100;
                    IntSecs /= 100;
                    if (Negative)
                        Text = "-" + IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
                    else
                        Text = "" + IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
                }
                Utils.DrawTextSingle(c, TextX, TextY, TextAnchor, Text, p);
            }
            Utils.DrawTextSingle(c, Text1X + 3.5f * TextSize, TextY, 16, "\u21e6", p);
            Utils.DrawTextSingle(c, Text3X - 3.5f * TextSize, TextY, 18, "\u21e8", p);
        }
    }

    /**
     * Reads the ix-th little-endian 16-bit sample from a paged cache. The byte offset is 2 * ix,
     * the high bits give the page and the mask gives the offset within it, and a page is loaded
     * only when it differs from the last one used. Example: ix 3 reads bytes 6 and 7, and bytes
     * 0xFF, 0xFF sign-extend through the short cast to -1.
     */
    static int Cache_Int16(PagedCacheFile Cache, int ix) {
        final int FilePos = ix + ix;
        final int iPage = (FilePos >>> Cache.mPageSizeBits);
        if (Cache.mPagePrev != iPage)
            Cache.GetLive(iPage);
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        final int CachePos = FilePos & Cache.mPageSizeMask;
        final int UInt16Val = (((int) CacheBuf[CachePos + 1] & 0xff) << 8) +
                (((int) CacheBuf[CachePos + 0] & 0xff));
        return (short)UInt16Val;
    }

    /**
     * Same paging as Cache_Int16, for 4-byte little-endian integers at byte offset 4 * ix.
     */
    static int Cache_Int32(PagedCacheFile Cache, int ix) {
        final int FilePos = ix << 2;
        final int iPage = (FilePos >>> Cache.mPageSizeBits);
        if (Cache.mPagePrev != iPage)
            Cache.GetLive(iPage);
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        final int CachePos = FilePos & Cache.mPageSizeMask;
        final int Int32Val = (((int) CacheBuf[CachePos + 3] & 0xff) << 24) +
                (((int) CacheBuf[CachePos + 2] & 0xff) << 16) +
                (((int) CacheBuf[CachePos + 1] & 0xff) << 8) +
                ((int) CacheBuf[CachePos + 0] & 0xff);
        return Int32Val;
    }
    /**
     * Reads a 4-byte little-endian value the same way and reinterprets its bits as a float.
     */
    static float Cache_Float(PagedCacheFile Cache, int ix) {
        final int FilePos = ix << 2;
        final int iPage = (FilePos >>> Cache.mPageSizeBits);
        if (Cache.mPagePrev != iPage)
            Cache.GetLive(iPage);
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        final int CachePos = FilePos & Cache.mPageSizeMask;
        final int Int32Val = (((int) CacheBuf[CachePos + 3] & 0xff) << 24) +
                (((int) CacheBuf[CachePos + 2] & 0xff) << 16) +
                (((int) CacheBuf[CachePos + 1] & 0xff) << 8) +
                ((int) CacheBuf[CachePos + 0] & 0xff);
        return Float.intBitsToFloat(Int32Val);
    }

    /* NOTE: does not render background */
    void Up_RenderGraph(Canvas c, Paint p, Rect rc, final int DataType,
                        float VScale, float GOff, float DOff, final int NumVerticesMax,
                        final int LineColor, final float LineWidth,
                        final int NumVGrids, final int VGridLineColor, final int VGridTextColor, final boolean VGridTextLeft,
                        final boolean VGridUnitInteger,
                        final int NumHDivs, final int HDivLineColor,
                        final int D) {
        // Plots a time series from channel D's recorder into rc. DataType 0 reads 16-bit raw
        // samples, 1 reads RMS floats and 10 reads RMS floats scaled to percent of the applied
        // MVIC; any other type draws nothing. VScale is the value span of the full height, GOff
        // places the zero line as a fraction of the height from the bottom, and DOff is subtracted
        // from every value. Example: with height 100, VScale 500 and GOff 0.5 the zero line sits
        // mid-height, and a value of 250 lands on the top edge.
        EmgRecx mRec = mView.mEmgRecs[D];
        EmgTest mDoc = mView.mEmgTest[D];
        final int rw = rc.width();
        final int rh = rc.height();
        // Negative because screen y grows downward.
        final float SclY = -rh / VScale;
        final int AddX = rc.left;
        final int AddY = Math.round(rc.bottom - 1 - rh * GOff);

        // SELECT DATABUF AND SCALE
        final TS RefTs = AIdex.mAppTs;
        // The recorder's buffers are read under its lock for the whole plot, including the auto
        // offset pass.
        synchronized (mRec.Dat_Sync) {
            final PagedCacheFile SPoolBuf, FPoolBuf;
            switch (DataType) {
                case 0:
                    SPoolBuf = mRec.Dat_PoolFile.fm;
                    FPoolBuf = null;
                    break;
                case 1:
                    SPoolBuf = null;
                    FPoolBuf = mRec.Rms_PoolFile.fm;
                    break;
                case 10:
                    SPoolBuf = null;
                    FPoolBuf = mRec.Rms_PoolFile.fm;
                    break;
                default:
                    return;
            }
            // Example: an applied MVIC of 200 gives a ratio of 0.5, so an RMS of 80 plots as 40%.
            final float Thres = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
            final float ToThresRatio = 100.0f / Thres;

            int SumDataBeg = -1, SumDataEnd = -1;
            boolean FirstVertex = true;
            final Paint.Style RStyle = Paint.Style.STROKE;
            final Paint.Style OStyle = p.getStyle();
            if (OStyle != RStyle)
                p.setStyle(RStyle);
            final float OStrokeW = p.getStrokeWidth();
            p.setStrokeWidth(LineWidth);
            p.setColor(LineColor);
            // DRAW LINES
            c.save(Canvas.CLIP_SAVE_FLAG);
            c.clipRect(rc);

            float x1, y1, x2 = 0, y2 = 0;
            // At most one vertex per pixel, capped at NumVerticesMax.
            final int NumVertexSamples = Math.min(rw, NumVerticesMax);
            int DataFrom = Math.max(0, Math.round(UiProcessor.PixelsToData(RefTs, mRec,
                    rc.left, rc, false)));

            boolean CompForLow = true;
            boolean CompSinWidthMajor = true;
            float CompFilterd = 0;
            // _Dpp is the number of samples in the visible window. When it exceeds the vertex
            // count, several samples share each vertex and the compressed path is used.
            final float _Dpp = mRec.TimeToData(RefTs.Window);
            // Low-pass weight for the compressed path; 2048 vertices over 20480 samples gives 0.1.
            final float CompFilterCoef2 = Math.min(1, NumVertexSamples / _Dpp);
            final float CompFilterCoef1 = 1 - CompFilterCoef2;
            final boolean IsCompressed = _Dpp > NumVertexSamples;
            int iVert = 0;

            // Skips leading vertices that fall before the first sample.
            for (; iVert <= NumVertexSamples; iVert++) {
                float fIndex = UiProcessor.PixelsToData(RefTs, mRec,
                        rc.left + (rw * iVert / NumVertexSamples), rc, false);
                if (fIndex >= 0)
                    break;
            }
            if (IsCompressed) {
                // Each vertex stands for the samples from DataFrom up to its own index. Of these,
                // the one deviating most from the running low-pass value is plotted, so short
                // spikes survive the compression.
                for (; iVert <= NumVertexSamples; iVert++) {
                    float fIndex = UiProcessor.PixelsToData(RefTs, mRec,
                            rc.left + (rw * iVert / NumVertexSamples), rc, false);
                    // Stops at the first vertex past the last read sample.
                    if (fIndex > mRec.Dat_Read - 1) {
                        break;
                    }
                    int ix = (int) fIndex;
                    if (SumDataBeg < 0) SumDataBeg = ix;
                    if (SumDataEnd < ix) SumDataEnd = ix;
                    float Data;
                    if (SPoolBuf != null)
                        Data = Cache_Int16(SPoolBuf, ix);
                    else
                        Data = Cache_Float(FPoolBuf, ix);
                    if (DataType == 10)
                        Data *= ToThresRatio;
                    float MaxSinWidth = 0;
                    // Math.min makes sure at least the vertex's own sample is scanned when
                    // DataFrom is already past it.
                    for (int i = Math.min(ix, DataFrom); i <= ix; i++) {
                        float Data2;
                        if (SPoolBuf != null)   Data2 = Cache_Int16(SPoolBuf, i);
                        else                    Data2 = Cache_Float(FPoolBuf, i);
                        if (DataType == 10) Data2 *= ToThresRatio;
                        CompFilterd = CompFilterd * CompFilterCoef1 + Data2 * CompFilterCoef2;
                        float SinDiff = Data2 -.0f - CompFilterd;
                        final float SinWidth = (SinDiff < 0 ? -SinDiff : SinDiff);
                        if (CompSinWidthMajor || (CompForLow == SinDiff < 0)) {
                            if (SinWidth > MaxSinWidth) {
                                MaxSinWidth = SinWidth;
                                Data = Data2;
                            }
                        }
                    }
                    CompForLow = !CompForLow ? true : false;
                    // The next vertex scans from the sample after this one, so each sample is
                    // considered once.
                    DataFrom = ix + 1;
                    x1 = x2;
                    y1 = y2;
                    x2 = AddX + (rw - 1) * iVert / NumVertexSamples;
                    y2 = AddY + ((Data - DOff) * SclY);
                    // The first vertex only sets the start point; each later vertex draws a
                    // segment from the previous one.
                    if (FirstVertex) {
                        FirstVertex = false;
                    } else {
                        c.drawLine(x1, y1, x2, y2, p);
                    }
                }
            }
            else {
                // With no more samples than vertices, each vertex interpolates linearly between
                // the two samples around its fractional index, the second clamped to the last read
                // sample.
                for (; iVert <= NumVertexSamples; iVert++) {
                    float fIndex = UiProcessor.PixelsToData(RefTs, mRec,
                            rc.left + rw * iVert / NumVertexSamples, rc, false);
                    if (fIndex > mRec.Dat_Read - 1) {
                        break;
                    }
                    int ix = (int) fIndex;
                    int Index1 = ix + 0, Index2 = ix + 1;
                    if (Index2 >= mRec.Dat_Read)
                        Index2 = mRec.Dat_Read - 1;         // clamp to the last sample
                    if (SumDataBeg < 0) SumDataBeg = Index1;
                    if (SumDataEnd < Index2) SumDataEnd = Index2;
                    // Example: index 10.25 mixes 75% of sample 10 with 25% of sample 11.
                    float fLerp = fIndex - ix;
                    if (fLerp < 0)          fLerp = 0;
                    else if (fLerp > 1)     fLerp = 1;
                    float Data1, Data2;
                    if (SPoolBuf != null) {
                        Data1 = Cache_Int16(SPoolBuf, Index1);
                        Data2 = Cache_Int16(SPoolBuf, Index2);
                    } else {
                        Data1 = Cache_Float(FPoolBuf, Index1);
                        Data2 = Cache_Float(FPoolBuf, Index2);
                    }
                    float Data = Data1 + (Data2 - Data1) * fLerp;
                    if (DataType == 10)
                        Data *= ToThresRatio;
                    x1 = x2;
                    y1 = y2;
                    x2 = AddX + (rw - 1) * iVert / NumVertexSamples;
                    y2 = AddY + ((Data - DOff) * SclY);
                    if (FirstVertex) {
                        FirstVertex = false;
                    } else {
                        c.drawLine(x1, y1, x2, y2, p);
                    }
                }
            }

            // Clip, style and stroke width are restored, so the caller's Paint changes only in
            // colour.
            c.restore();
            if (OStyle != RStyle)
                p.setStyle(OStyle);
            p.setStrokeWidth(OStrokeW);

            // AUTO ZERO CENTER
            if (DataType == 0 && mDoc.RawOffsetAuto &&
                    SumDataBeg >= 0) {
                // Auto offset: each frame the raw offset moves 5% of the way toward the mean of
                // the samples just drawn, so it settles smoothly. Example: an offset of 0 and a
                // mean of 100 give 5, then 9.75.
                long Sum = 0;
                SPoolBuf.position(SumDataBeg * 2);
                for (int si = SumDataBeg; si <= SumDataEnd; si++) {
                    Sum += SPoolBuf.getShort();
                }
                float Avr = (float) ((double) Sum / (SumDataEnd - SumDataBeg + 1));
                mDoc.RawOffset += (Avr - mDoc.RawOffset) * 0.05f;
            }
        }

        // DRAW TIME DIVS
        if (NumHDivs > 0) {
            p.setColor(HDivLineColor);
            // Vertical lines at NumHDivs equal steps, starting at the left edge.
            for (int iDiv = 0; iDiv < NumHDivs; iDiv++) {
                int x = rc.left + rw * iDiv / NumHDivs;
                c.drawLine(x, rc.top, x, rc.bottom - 1, p);
            }
        }
        // DRAW VALUE GRIDS
        if (NumVGrids > 0) {
            // Value grid lines sit at equal steps between bottom and top, excluding both edges,
            // and are labelled with the value at their height. Example: height 100, three lines,
            // GOff 0.5, VScale 500 and DOff 0 put lines at y 25, 50 and 75, labelled -125, 0 and
            // 125. A text colour of 0 hides the labels and lets the lines span the full width;
            // otherwise four text sizes are reserved on the label side.
            final float TextS = Math.min(rw / 25f, rh / (float) NumVGrids * 0.5f);
            final float TextX, LineL, LineR;
            if (VGridTextColor == 0) {
                TextX = 0;
                LineL = rc.left;
                LineR = rc.right - 1;
            } else if (VGridTextLeft) {
                TextX = rc.left + TextS * 2;
                LineL = rc.left + TextS * 4;
                LineR = rc.right - 1;
            } else {
                TextX = rc.right - TextS * 2;
                LineL = rc.left;
                LineR = rc.right - TextS * 4;
            }
            final float ZeroY = (rh * GOff);
            p.setTextSize(TextS);
            for (int iGrid = 0; iGrid < NumVGrids; iGrid++) {
                float y = rh * ((float) (iGrid + 1) / (NumVGrids + 1));
                float Units = ((y - ZeroY) * VScale / rh) + DOff;
                final float OutY = rc.bottom - 1 - y;
                if (VGridLineColor != 0) {
                    p.setColor(VGridLineColor);
                    c.drawLine(LineL, OutY, LineR, OutY, p);
                }
                if (VGridTextColor != 0) {
                    final String Text;
                    if (DataType == 10)             Text = String.format("%.1f", Units) + "%";
                    else if (VGridUnitInteger)      Text = "" + Math.round(Units) + "㎶";
                    else                            Text = String.format("%.1f", Units) + "㎶";
                    p.setColor(VGridTextColor);
                    Utils.DrawTextSingle(c, TextX, OutY, UAncHH, Text, p);
                }
            }
        }
    }

    /**
     * Draws raw samples centred on the lane, using the channel's raw scale and running offset. It
     * adds three labelled grid lines on the left and ten time divisions, and the labels turn red
     * while the graph is being dragged.
     */
    void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY, int D, Rect rc) {
        final EmgTest mDoc = mView.mEmgTest[D];
        final boolean Ctrling = (mUiCtrlDevice == D);
        // 16384 / 8 gives at most 2048 vertices.
        final int NumVerticesMax = Up_NumVertexSamples_Raw / 8;
        // Line width is 0.75% of the height, kept between 1 and 3 px.
        final float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
        final int VGridTextColor = Ctrling ? Color.RED : Up_RawGridTextColor;
        Up_RenderGraph(c, p, rc, 0, mDoc.RawScale, 0.5f, mDoc.RawOffset, NumVerticesMax,
                0xFF4488FF, LineWidth,
                3, Color.LTGRAY, VGridTextColor, true, false,
                10, Color.LTGRAY,
                D);
    }

    /**
     * Caches for the FFT scale label, so the string is rebuilt only when FftScale10 changes.
     */
    protected int FftScaleStr_Val = -32767;
    protected String FftScaleStr_Str = "";
    protected int FftMidHzStr_Val = -32767;
    protected String FftMidHzStr_Str = "";

    /**
     * Draws the spectrum as filled bars rising from the bottom over a grid of nine vertical and
     * three horizontal lines. Bar height is the bin value divided by FftScale10 / 10, as a
     * fraction of the height, so with FftScale10 at 100 a value of 10 reaches the top. Bars are at
     * least one pixel high, and their colour runs from light blue at the first bin to violet at
     * the last.
     */
    void Up_RenderFft(Canvas c, Paint p, int D, Rect rc) {
        EmgTest mDoc = mView.mEmgTest[D];
        final int rw = rc.width();
        final int rh = rc.height();
        float[] Fft = mDoc.FftArray;
        final float InvFftScale = 1.0f / (mDoc.FftScale10 * 0.1f);
        int NumFfts = Fft.length;
        int MaxFfti = NumFfts - 1;
        // Rounds the width per bin up so bars leave no gaps; 600 px over 500 bins gives 2 px.
        int BarWidth = (rw + (NumFfts - 1)) / NumFfts;
        int rt = rc.top;
        int rb = rc.bottom;
        int rl = rc.left;
        int rr = rc.right;
        c.save(Canvas.CLIP_SAVE_FLAG);
        c.clipRect(rc);
        final Paint.Style OldStyle = p.getStyle();
        final Paint.Style NewStyle = Paint.Style.FILL;
        if (OldStyle != NewStyle)
            p.setStyle(NewStyle);
        // DRAW BACKGROUND GRID
        p.setColor(Color.LTGRAY);
        for (int i = 1; i < 10; i++) {
            int x = rl + rw * i / 10;
            c.drawRect(x, rt, x + BarWidth, rb, p);
        }
        for (int i = 1; i < 4; i++) {
            int y = rb - rh * i / 4;
            c.drawRect(rl, y, rr, y + 1, p);
        }
        // DRAW FFT BARS
        for (int i = 0; i < NumFfts; i++) {
            final int x = rl + rw * i / NumFfts;
            final int y = Math.min(rb - 1, Math.round(rb - rh * (Fft[i] * InvFftScale)));
            final int Step8 = i * 256 / MaxFfti;
            final int ColorR = ((Step8 * 170 >> 8) + 0) << 16;
            final int ColorG = ((Step8 *-170 >> 8) + 170) << 8;
            final int ColorB = ((Step8 *   0 >> 8) + 255);
            p.setColor(Color.BLACK + ColorR + ColorG + ColorB);
            c.drawRect(x, y, x + BarWidth, rb, p);
        }
        if (OldStyle != NewStyle)
            p.setStyle(OldStyle);
        if (FftScaleStr_Val != mDoc.FftScale10) {
            FftScaleStr_Val = mDoc.FftScale10;
            // Shows the scale with one decimal built from tenths: 100 reads 10.0 and 25 reads 2.5.
            FftScaleStr_Str = (FftScaleStr_Val / 10) + "." + (FftScaleStr_Val % 10);
        }
        p.setColor(Color.BLACK);
        float TextS = Math.min(rw / 25f, rh / 5f);
        p.setTextSize(TextS);
        Utils.DrawTextSingle(c, rc.right - (TextS * 0.25f), rc.top + (TextS * 0.25f), 2, FftScaleStr_Str, p);

        Utils.DrawTextSingle(c, rc.centerX(), rc.top + rh * 0.25f, UAncHH, FftMidHzStr_Str, p);

        c.restore();
    }

    /**
     * Draws the RMS trace up from the bottom of the lane using the RMS scale; without grids it
     * serves as an overlay on the FFT bars. In fatigue mode after the run, circles mark the five
     * ratio points in grey and the maximum in magenta, placed on the same scale as the trace. A
     * data index of 0 means a point was not found, and it is not drawn.
     */
    void Up_RenderRms(Canvas c, Paint p, boolean WithGrids, int D, Rect rc) {
        EmgRecx mRec = mView.mEmgRecs[D];
        EmgTest mDoc = mView.mEmgTest[D];
        final TS RefTs = AIdex.mAppTs;
        final boolean Ctrling = (mUiCtrlDevice == D);
        final int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
        final float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
        final int VGridTextColor = Ctrling ? Color.RED : Up_RmsGridTextColor;
        Up_RenderGraph(c, p, rc, 1, mDoc.RmsScale, 0, 0, NumVerticesMax,
                Color.RED, LineWidth,
                WithGrids ? 3 : 0, Color.LTGRAY, VGridTextColor, false, false,
                WithGrids ? 10 : 0, Color.LTGRAY,
                D);
        if (mMode == Mode_MuscleFatigue && !mDoc.IsRunning()) {
            final int rw = rc.width();
            final int rh = rc.height();
            Paint.Style OStyle = p.getStyle();
            p.setStyle(Paint.Style.STROKE);
            float OStrokeW = p.getStrokeWidth();
            float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f));
            final float Radius = rc.height() / 20.0f;
            p.setStrokeWidth(NStrokeW);
            c.save(Canvas.CLIP_SAVE_FLAG);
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
                    p.setColor(0xFFFF00FF);
                }
                if (DPos == 0) continue;
                float x = UiProcessor.DataToPixels(RefTs, mRec,
                        DPos, rc, false);
                float y = rc.bottom - 1 - ((DVal - 0) * rh / mDoc.RmsScale);
                c.drawCircle(x, y, Radius, p);
            }
            c.restore();
            p.setStrokeWidth(OStrokeW);
            p.setStyle(OStyle);
        }
    }

    /**
     * Works like Up_RenderRms but plots RMS as percent of the applied MVIC against RmsThresScale,
     * with grid labels in percent.
     */
    void Up_RenderRmsThres(Canvas c, Paint p, boolean WithGridY, int D, Rect rc) {
        EmgRecx mRec = mView.mEmgRecs[D];
        EmgTest mDoc = mView.mEmgTest[D];
        TS RefTs = AIdex.mAppTs;
        final boolean Ctrling = (mUiCtrlDevice == D);
        final int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
        final float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
        final int VGridTextColor = Ctrling ? Color.RED : Up_RmsGridTextColor;
        Up_RenderGraph(c, p, rc, 10, mDoc.RmsThresScale, 0, 0, NumVerticesMax,
                Color.RED, LineWidth,
                3, Color.LTGRAY, VGridTextColor, false, false,
                10, Color.LTGRAY,
                D);
        if (mMode == Mode_MuscleFatigue && !mDoc.IsRunning()) {
            final int rw = rc.width();
            final int rh = rc.height();
            Paint.Style OStyle = p.getStyle();
            p.setStyle(Paint.Style.STROKE);
            float OStrokeW = p.getStrokeWidth();
            float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f));
            final float Radius = rc.height() / 20.0f;
            p.setStrokeWidth(NStrokeW);
            c.save(Canvas.CLIP_SAVE_FLAG);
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
                    p.setColor(0xFFFF00FF);
                }
                if (DPos == 0) continue;
                float x = UiProcessor.DataToPixels(RefTs, mRec,
                        DPos, rc, false);
                float y = rc.bottom - 1 - ((DVal - 0) * rh / mDoc.RmsThresScale);
                c.drawCircle(x, y, Radius, p);
            }
            c.restore();
            p.setStrokeWidth(OStrokeW);
            p.setStyle(OStyle);
        }
    }

    /**
     * Per-channel page state: the enabled flag, the stored MVIC and a pending sampled one, the
     * three sampling start indices, the graph mode, and cached display texts for each mode's info
     * buttons.
     */
    static class EmgxInfo {
        boolean mEnabled;
        float mMvic, mMvicTemp;
        final int[] mMvicGoIndices = new int[3];
        int GrpMode;
        final int mIndex;
        private final AUiValue uMaMvic = new AUiValue();
        private final AUiValue uMaMvicTemp = new AUiValue();
        private final AUiValue uMaMvicInfo = new AUiValue();
        private final AUiValue uMaMinRms = new AUiValue();
        private final AUiValue uMaMaxRms = new AUiValue();
        private final AUiValue uMaAvrRms = new AUiValue();
        private final AUiValue uMaOneRms = new AUiValue();
        private final AUiValue uMaMinRto = new AUiValue();
        private final AUiValue uMaMaxRto = new AUiValue();
        private final AUiValue uMaAvrRto = new AUiValue();
        private final AUiValue uMaOneRto = new AUiValue();
        private final AUiValue uMaInfo = new AUiValue();
        private final AUiValue uRtSdMul = new AUiValue();
        private final AUiValue uRtInfo = new AUiValue();
        private final AUiValue[] uMfRatios = new AUiValue[5];
        private final AUiValue uMfInfo = new AUiValue();


        /**
         * A new channel starts enabled, with RMS graphs and no MVIC.
         */
        EmgxInfo(int _Index) {
            mIndex = _Index;
            for (int i = 0; i < uMfRatios.length; i++) {
                uMfRatios[i] = new AUiValue();
            }
            Reset(true);
        }

        /**
         * Clears the measurement values and returns the graph mode to RMS; the caller chooses the
         * enabled flag.
         */
        void Reset(boolean _Enabled) {
            mEnabled = _Enabled;
            mMvic = 0;
            mMvicTemp = 0;
            Arrays.fill(mMvicGoIndices, 0);
            GrpMode = GrpMode_Rms;
        }
    }
}
