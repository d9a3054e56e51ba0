/*
 * Builds an EMG measurement page for up to eight channels, with a mode bar, a tool bar, a range
 * strip, one lane per enabled channel and a time axis. OnDraw works out which channels are enabled
 * each frame and calls DoLayout when their count changes. It then draws every panel and registers
 * touch regions for them. Taps reach OnCommand, which stores the command ID in mNowCmd so the Do*
 * handlers and later popup callbacks can recover the channel or stage from it. Drags reach
 * OnCmdDragEvent, which feeds shared picker and scroll helpers. Per-channel page state lives in
 * EmgxInfo, while samples and scales live in the view's mEmgTest and mEmgRecs arrays, and the
 * mode, ticks and enabled flags are saved to a JSON layout file on destroy.
 */
package com.symeren.rel4dmt_pri;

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

/**
 * Single control that owns the whole page: it lays out, draws and handles input for every region
 * itself, and it tells its own commands apart from other controls' by checking that Ctrl is this.
 */
class APageEmgx extends ACtrl
{
    // EMGX 화면의 메인 UI Control 이다.
    
    //
    // Draw Functions
    private static final Rect UnitRect = new Rect(0, 0, 1, 1);
    /**
     * Number of channel slots; it sizes every per-channel array and sets the width of each
     * per-channel command ID range, such as 100..107 for channel toggles.
     */
    static final int NumDevsMax = Math.min(8, 8);
    /**
     * Page-side state for one channel: whether its lane is shown, its MVIC values, the data
     * indices where each MVIC stage began, and cached display texts for the info buttons of each
     * analysis mode.
     */
    static class EmgxInfo
    {
        /**
         * Channel slot index, fixed at construction and matching the position in mInfos.
         */
        final int mIndex;
        /**
         * Decides whether the channel gets a lane, is included when a measurement starts and is
         * counted toward the layout.
         */
        boolean mEnabled;
        /**
         * mMvic is the MVIC value in use and is copied into the document's RmsThres; mMvicTemp is
         * the value estimated after a logged run, where 0 means no estimate is available.
         */
        float mMvic, mMvicTemp;
        /**
         * A value of 0 means the stage was not sampled; DoToolStop skips such stages when it
         * averages.
         */
        final int[] mMvicGoIndices = new int[3]; // MVIC 샘플링을 시작한 시점의 데이터 인덱스
        /**
         * One of the GrpMode_* constants; a tap on the graph cycles it, and OnSetMode forces it to
         * fit the page mode.
         */
        int GrpMode; // 그래프 그릴때 보여지는 모드 - Raw/RMS/FFT/%MVIC
        
        /**
         * Fills the five fatigue-ratio slots before Reset, then starts the channel enabled with
         * the RMS view.
         */
        EmgxInfo(int _Index)
        {
            mIndex = _Index;
            
            for(int i = 0; i < uMfRatios.length; i++)
                uMfRatios[i] = new AUiValue();
            
            Reset(true);
        }
        
        /**
         * Clears MVIC values and stage indices and returns the view to RMS, but sets the enabled
         * flag from the argument so callers can keep it.
         */
        void Reset(boolean _Enabled)
        {
            mEnabled = _Enabled;
            mMvic = mMvicTemp = 0;
            Arrays.fill(mMvicGoIndices, 0);
            GrpMode = GrpMode_Rms;
        }

        // All Modes
        private final AUiValue uMaMvic = new AUiValue();
        /**
         * Cached text for the MVIC button: the value in use and the estimated one, combined into
         * uMaMvicInfo.
         */
        private final AUiValue uMaMvicTemp = new AUiValue();
        private final AUiValue uMaMvicInfo = new AUiValue();
        
        // Mode[0] - Muscle activity
        private final AUiValue uMaMinRms = new AUiValue();
        /**
         * Min/max/mean/point RMS texts in microvolts and their %MVIC equivalents; uMaInfo holds
         * the combined info-button text and is rebuilt only when one of these changes.
         */
        private final AUiValue uMaMaxRms = new AUiValue();
        private final AUiValue uMaAvrRms = new AUiValue();
        private final AUiValue uMaOneRms = new AUiValue();
        private final AUiValue uMaMinRto = new AUiValue();
        private final AUiValue uMaMaxRto = new AUiValue();
        private final AUiValue uMaAvrRto = new AUiValue();
        private final AUiValue uMaOneRto = new AUiValue();
        private final AUiValue uMaInfo = new AUiValue();
        
        // Mode[1] - Reaction time
        private final AUiValue uRtSdMul = new AUiValue();
        /**
         * uRtSdMul caches the label for the SD multiple; uRtInfo caches the
         * reference/stimulation/reaction text.
         */
        private final AUiValue uRtInfo = new AUiValue();
        
        // Mode[2] - Muscle fatigue
        private final AUiValue[] uMfRatios = new AUiValue[5];
        /**
         * uMfRatios holds one time text per ratio level (90% down to 50%), and uMfInfo joins them
         * into the button text.
         */
        private final AUiValue uMfInfo = new AUiValue();
    }
    
    /**
     * One EmgxInfo per channel slot, created in DoInitialize.
     */
    final EmgxInfo[] mInfos = new EmgxInfo[NumDevsMax];
    int mMode = Mode_MuscleActivity;  // 모드
    /**
     * Wall-clock start time of each MVIC stage; DrawToolPanel uses it to switch the button label
     * between Evaluating... and Complete!, and 0 means the stage has not been started.
     */
    final long[] mMvicGoMillis = new long[3]; // MVIC 샘플링을 시작한 시각(ms)
    /**
     * Event marks in milliseconds since mPlayMils; only the first NumTicks entries are valid, and
     * at most 128 are kept.
     */
    final long[] mTickMils = new long[128]; // 사용자순간표시 위치 - PlayMils 기준의 상대적 값이다.
    int NumTicks;
    /**
     * Set at each start in DoToolPlay; DoToolTick subtracts it so marks line up with the
     * recording's time axis.
     */
    long mPlayMils; // PLAY 누른순간의 ms값, 이 값을 기준으로 tick이 상대적으로 구해진다.
    
    // 화면 안에서 선들의 배치를 결정한다.
    private int PageL, PageT, PageR, PageB, PageW, PageH;
    /**
     * Each band's top, height and bottom, stacked downward in the order mode, tool, sect, body,
     * time; DoLayout computes them.
     */
    private int ModeT, ModeH, ModeB;
    private int ToolT, ToolH, ToolB;
    private int SectT, SectH, SectB;
    private int TimeT, TimeH, TimeB;
    private int BodyT, BodyH, BodyB;
    /**
     * 0 forces the next DoLayout call to recompute everything; otherwise it equals the number of
     * lanes laid out.
     */
    int mLayoutNumLanes; // 현재 Layout이 완성된 Channel 수이다.(즉, 화면에 표시된 Channel 수)
    /**
     * MinLaneS and MinLaneH describe a lane when all eight are shown; icon and tick sizes use them
     * so those sizes stay fixed when channels are toggled.
     */
    private int MinTimeH, MinLaneS, MinLaneH; // MinLaneS/MinLaneH값은 처음 한번만 계산되고 이후 변하지 않는다.
    /**
     * LaneS is the pitch from one lane to the next; LaneH is the drawn height, with the difference
     * left as a gap.
     */
    private int LaneS, LaneH;
    /**
     * Left, right and width of each column in the body, placed left to right: channel label,
     * connection icon, graph, scale buttons, info.
     */
    private int ChnlL, ChnlR, ChnlW;
    private int ConnL, ConnR, ConnW;
    private int GrphL, GrphR, GrphW;
    private int GsclL, GsclR, GsclW;
    private int InfoL, InfoR, InfoW;
    /**
     * Rectangles shared by drawing and hit testing; lSect and lTime span only the graph column, so
     * the range strip and time axis line up with the graphs.
     */
    final Rect lModeGrid = new Rect(), lToolGrid = new Rect(), lSectGrid = new Rect(), lSect = new Rect();
    final Rect lBodyGrid = new Rect(), lTimeGrid = new Rect(), lTime = new Rect();
    /**
     * Per-lane rectangles indexed by lane, not by channel; only the first mLayoutNumLanes entries
     * are current.
     */
    final Rect[] lChnls = new Rect[NumDevsMax], lConns = new Rect[NumDevsMax], lGrphs = new Rect[NumDevsMax], lInfos = new Rect[NumDevsMax];
    
    // 스케일을 1-2-5 단계로 맞추고, ScaleAdjust 방향으로 한 단계 이동시킨다.
    static int GrpScaleCorrect(float Scale, int ScaleAdjust)
    {
        // Snaps Scale to a 1-2-5 series and, if ScaleAdjust is not 0, moves one step up or down
        // that series. Example: 500 reduces to 5 with Fract 100 and stays 500; with +1 the 5 rolls
        // over to 1 with Fract 1000, giving 1000; with -1 it gives 200. A value such as 8 rounds
        // up to 10. Going down from 1 makes Fract 0, and Math.max then keeps the result at 1.
        int Fract = 1;
        while(Scale >= 10) { Scale /= 10; Fract *= 10; }
        int Leading = 1;
        if(Scale <= 1.5f) { Leading = 1; }
        else if(Scale <= 3.5f) { Leading = 2; }
        else if(Scale <= 7.5f) { Leading = 5; }
        else { Leading = 1; Fract *= 10; }
        
        if(ScaleAdjust == 0)
            return Leading * Fract;
        else
        {
            if(ScaleAdjust > 0)
            {
                if(Leading == 5) { Leading = 1; Fract *= 10; }
                else if(Leading == 1) { Leading = 2; }
                else { Leading = 5; }
            }
            else
            {
                if(Leading == 1) { Leading = 5; Fract /= 10; }
                else if(Leading == 2) { Leading = 1; }
                else { Leading = 2; }
            }
            return Math.max(1, Leading * Fract);
        }
    }

    // Control Functions
    static final int Mode_MuscleActivity = 0;
    /**
     * These values are the list indices of the mode popup: mModeNames comes first in this order
     * and Exit is appended at index 3.
     */
    static final int Mode_ReactionTime = 1;
    static final int Mode_MuscleFatigue = 2;
    static final int Mode_Exit = 3; // 보여지지만 PopupSelectDialog에서 ListIndex로 사용될 뿐 저장되지 않는다.
    static final int GrpMode_Raw = 0;
    static final int GrpMode_Rms = 1;
    static final int GrpMode_Fft = 2;
    /**
     * GrpMode_Cnt is the modulus used when a tap cycles a channel's graph mode.
     */
    static final int GrpMode_Rth = 3; // Rth = MVIC 대비 RMS(%), MUSCLE ACTIVITY 모드에서만 사용된다.
    static final int GrpMode_Cnt = 4;
    
    /**
     * Per-channel commands are a base plus a channel index covering NumDevsMax values; the bases
     * are 100 apart, so the ranges never overlap and OnCommand can decode them by range.
     */
    static final int Cmd_Mode = 10; // 상단 모드선정
    static final int Cmd_RangeMode = 11; // 분석모드(Range/Point) 전환 버튼
    static final int Cmd_Sect = 30; // 시간 구간을 선택하는 드래그 영역
    static final int Cmd_Time = 40; // 시간축을 이동시키는 드래그 영역
    static final int Cmd_TimeScaleNeg = 50;
    static final int Cmd_TimeScalePos = 51;
    static final int Cmd_ToolPlay = 20; // 측정 시작/중지
    static final int Cmd_ToolTick = 21; // 측정 이벤트 기록 - 사용자가 측정 도중에 눌러 이벤트 시점을 기록한다.
    /**
     * The three MVIC stage buttons use consecutive IDs, so the command minus Cmd_ToolMvic0 gives
     * the stage index 0..2.
     */
    static final int Cmd_ToolMvic0 = 22, Cmd_ToolMvic1 = 23, Cmd_ToolMvic2 = 24;
    static final int Cmd_BodyChnl0 = 100; // 각 Channel의 Enabled선정(이때에도 Layout를 수정하기 때문에 Layout이 작업처리되어야 한다.)
    static final int Cmd_BodyConn0 = 200; // 각 Channel의 장치 Connection제어
    static final int Cmd_BodyGrph0 = 300;
    static final int Cmd_BodyGrphScaleNeg0 = 400;
    static final int Cmd_BodyGrphScalePos0 = 500;
    static final int Cmd_BodyUser0 = 600;
    static final int Cmd_BodyInfo0 = 700;
    
    // 현재 처리중인 명령 ID
    private int mNowCmd;
    
    // 배경색
    private static final int Up_FrameColor = HtmlColor(0x000000);
    /**
     * All colors go through HtmlColor, which adds a fully opaque alpha to the RGB value.
     */
    static final int mModeColor = HtmlColor(0x4080bf);
    static final int mToolPlayColor = HtmlColor(0x42b2d7);
    static final int mToolTickColor = HtmlColor(0xc65c39);
    static final int mToolMvicColor = HtmlColor(0xffa64d);
    static final int mSectFillColor = HtmlColor(0x7c568f);
    static final int mBodyConnColor = HtmlColor(0xe9e8e2);
    static final int mBodyVaryColor = HtmlColor(0x80b319);
    static final int mBodyMvicColor = mBodyVaryColor;
    static final int mBodyRtSdColor = mBodyVaryColor;
    static final int mBodyInfoColor = HtmlColor(0xffa64d);
    static final int mTimeFillColor = HtmlColor(0x42b2d7);
    /**
     * Indexed by mMode, so the order must match the Mode_* constants.
     */
    static final String[] mModeNames = { "Muscle Activity", "Reaction Time", "Muscle Fatigue" };
    static final String[] mToolMvicNames = { "MVIC\n1", "MVIC\n2", "MVIC\n3" };
    static final String[] mBodyChnlNames = { "CH.01", "CH.02", "CH.03", "CH.04", "CH.05", "CH.06", "CH.07", "CH.08", "CH.09", "CH.10", "CH.11", "CH.12", "CH.13", "CH.14", "CH.15", "CH.16" };
    /**
     * Indexed by GrpMode, so the order must match the GrpMode_* constants.
     */
    static final String[] mGrpModeNames = { "BPF", "RMS", "FFT", "%MVIC" };
    
    private static final int Up_RawGridTextColor = Color.GRAY;
    private static final int Up_TimeTextColor = Color.DKGRAY;
    private static final int Up_RmsGridTextColor = Color.GRAY;
    
    // Grph Vars
    private static int Up_NumVertexSamples_Raw = 1024 * 16;
    /**
     * The renderers divide these by 8, which caps each trace at 2048 vertices.
     */
    private static int Up_NumVertexSamples_Rms = 1024 * 16;
    /**
     * Set during a graph drag once the movement passes a threshold; it stays fixed until the
     * finger lifts, and None at lift means the gesture was a tap.
     */
    private int Up_CtrlDir;
    static final int Up_CtrlDirNone = 0;
    static final int Up_CtrlDirHorz = 1;
    static final int Up_CtrlDirVert = 2;
    /**
     * Command and channel of the current drag; renderers turn the grid text red for the matching
     * channel, and DrawTime turns the axis red while it is being dragged.
     */
    private int Up_CtrlCmd = -1;
    private int mUiCtrlDevice = -1;
    /**
     * Forces the cached range and reaction-time texts to be built on the first frame even if
     * nothing reports a change.
     */
    private boolean mFirstRender = true;
    /**
     * Time-sync setting found at startup; OnDestroy puts it back after this page forces sync on.
     */
    private boolean mTimeSyncEnableIde;
    /**
     * One helper of each kind is shared by all channels, because only one drag is active at a
     * time.
     */
    final UiSelectPicker uiSelectPicker = new UiSelectPicker();
    final UiRangePicker uiRangePicker = new UiRangePicker();
    final UiTimeWindow uiTimeWindow = new UiTimeWindow();
    final UiTimeScroll uiTimeScroll = new UiTimeScroll();
    final UiValueScale uiValueScale = new UiValueScale();
    private final AUiValue uTimeWindowText = new AUiValue();
    
    //
    // Constructor
    AViewIdex mView;
    /**
     * mView must be set before DoInitialize, which reads the per-channel documents from it.
     */
    APageEmgx(MainActivity _Activity)
    {
        super(_Activity, -1);
        
        mView = AViewIdex.This;
        
        DoInitialize();
    }
    
    /**
     * Prepares every channel and its document, then applies any saved default layout; it is called
     * once from the constructor.
     */
    private void DoInitialize()
    {
        // 이전 타임싱크 설정을 보관하고 타임싱크를 켜준다.
        mTimeSyncEnableIde = AIdex.mTimeSyncEnable;
        // Forced on while the page is open; the earlier value is restored in OnDestroy.
        AViewIdex.This.App_SetTimeSyncEnable(true);
        
        // Config입력 참조값들을 설정해준다.
        for(int D = 0; D < NumDevsMax; D++)
        {
            if(mInfos[D] == null)
                mInfos[D] = new EmgxInfo(D);
            // Passing the current flag keeps each channel's enabled state and clears everything
            // else.
            mInfos[D].Reset(mInfos[D].mEnabled);
            
            EmgTest Doc = mView.mEmgTest[D];
            Doc.RefTs().Reset(false);
            // Scales give the value that fills the full graph height; the scale buttons later move
            // them along the 1-2-5 series.
            Doc.RawScale = 500; // 스크린에서 100%를 차지하는 값
            Doc.RawOffset = 0;  // 항상 ZERO에서 시작하지만 auto tuning교정함
            Doc.RmsScale = 100; // 스크린에서 100%를 차지하는 값
            Doc.RmsScaleUi = 100;
            Doc.FftScale10 = 100; // FFT 스케일의 10배 값
        }
        
        // Default Layout이 있으면 반영한다.
        try
        {
            // A missing or unreadable file throws here and is ignored, so the defaults above stay
            // in effect; ticks are not restored at startup.
            String LayoutString = Utils.ReadString(GetDefaultLayoutFile());
            ApplyLayout(LayoutString, false);
        }
        catch(Exception Ex) { }
    }
    
    /**
     * Recomputes every band and lane rectangle for NumLanes lanes, but only when the count differs
     * from the last layout; reset mLayoutNumLanes to 0 to force a rebuild. Example: with a height
     * of 1000, the mode and tool bands are 75, the sect and minimum time bands are 50, leaving
     * 750; three lanes give a pitch of 250, a gap of 6 and a height of 244. With seven lanes the
     * pitch is 107, so the body is 749 and the time band takes the leftover 51.
     */
    private void DoLayout(int NumLanes)
    {
        if(mLayoutNumLanes != NumLanes)
        {
            mLayoutNumLanes = NumLanes;
            //
            // 페이지 전체 단위로 UiCtrl들의 배치도를 얻어낸다.
            Rect rc = mCtrlRectOut;
            PageL = rc.left; PageT = rc.top; PageR = rc.right; PageB = rc.bottom;
            PageW = PageR - PageL; PageH = PageB - PageT;
            ModeH = Math.round(PageH * 0.075f); ModeT = PageT; ModeB = ModeT + ModeH;
            ToolH = Math.round(PageH * 0.075f); ToolT = ModeB; ToolB = ToolT + ToolH;
            SectH = Math.round(PageH * 0.05f); SectT = ToolB; SectB = SectT + SectH;
            MinTimeH = Math.round(PageH * 0.05f);
            if(MinLaneS == 0)
            {
                // Computed only once, with all eight lanes, so later layouts and cached icon sizes
                // do not depend on how many channels are on.
                MinLaneS = (PageH - (ModeH + ToolH + SectH + MinTimeH)) / NumDevsMax;
                int LaneG = Math.max(2, Math.round(MinLaneS * 0.025f));
                MinLaneH = MinLaneS - LaneG;
            }
            // Integer division can leave spare pixels; they go to the time band, because TimeH is
            // whatever remains after the body.
            LaneS = (PageH - (ModeH + ToolH + SectH + MinTimeH)) / mLayoutNumLanes;
            int LaneG = Math.max(2, Math.round(LaneS * 0.025f));
            LaneH = LaneS - LaneG;
            BodyH = LaneS * mLayoutNumLanes; BodyT = SectB; BodyB = BodyT + BodyH;
            TimeH = PageH - (ModeH + ToolH + SectH + BodyH); TimeT = BodyB; TimeB = TimeT + TimeH;
            ChnlW = Math.round(PageW * 0.05f); ChnlL = PageL; ChnlR = ChnlL + ChnlW;
            ConnW = Math.round(PageW * 0.05f); ConnL = ChnlR; ConnR = ConnL + ConnW;
            // Columns take 5%, 5%, 60% and 3% of the width, and the info column takes the rest.
            // Example: a width of 1000 gives 50, 50, 600, 30 and 270.
            GrphW = Math.round(PageW * 0.6f); GrphL = ConnR; GrphR = GrphL + GrphW;
            GsclW = Math.round(PageW * 0.03f); GsclL = GrphR; GsclR = GsclL + GsclW;
            InfoW = PageW - (ChnlW + ConnW + GrphW + GsclW); InfoL = GsclR; InfoR = InfoL + InfoW;
            lModeGrid.set(PageL, ModeT, PageR, ModeB);
            lToolGrid.set(PageL, ToolT, PageR, ToolB);
            lSectGrid.set(PageL, SectT, PageR, SectB); lSect.set(GrphL, SectT, GrphR, SectB);
            lBodyGrid.set(PageL, BodyT, PageR, BodyB);
            lTimeGrid.set(PageL, TimeT, PageR, TimeB); lTime.set(GrphL, TimeT, GrphR, TimeB);
            
            // 채널단위로 UiCtrl들의 배치도를 얻어낸다.
            for(int i = 0; i < mLayoutNumLanes; i++)
            {
                // Lanes are stacked from BodyT at the pitch LaneS; rectangles are created on first
                // use and reused afterwards.
                int LaneT = BodyT + LaneS * i;
                int LaneB = LaneT + LaneH;
                if(lChnls[i] == null) lChnls[i] = new Rect();
                if(lConns[i] == null) lConns[i] = new Rect();
                if(lGrphs[i] == null) lGrphs[i] = new Rect();
                if(lInfos[i] == null) lInfos[i] = new Rect();
                lChnls[i].set(ChnlL, LaneT, ChnlR, LaneB);
                lConns[i].set(ConnL, LaneT, ConnR, LaneB);
                lGrphs[i].set(GrphL, LaneT, GrphR, LaneB);
                lInfos[i].set(InfoL, LaneT, InfoR, LaneB);
            }
        }
    }
    
    File GetDefaultLayoutFile()
    {
        // The same file is read in DoInitialize and written in OnDestroy.
        return ADocx.GetSaveFile("EmgxLayout.json");
    }
    
    @Override
    void OnCreate(boolean FirstCreate)
    {
        // On first creation each document's RmsThres is loaded from the page MVIC, and OnSetMode
        // fits the graph modes to the restored page mode.
        super.OnCreate(FirstCreate);
        
        if(FirstCreate)
        {
            for(int D = 0; D < NumDevsMax; D++)
                mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
            OnSetMode();
        }
    }
    
    @Override
    void OnDestroy()
    {
        // Restores the time-sync setting, then writes mode, ticks and enabled flags under the same
        // keys that ApplyLayout reads; failures are only logged.
        super.OnDestroy();
        
        // 원래의 타임싱크설정상태로 변경해준다
        AViewIdex.This.App_SetTimeSyncEnable(mTimeSyncEnableIde);
        
        // Default Layout을 저장해준다.
        try
        {
            JSONObject J1 = new JSONObject();
            Utils.JsonPut(J1, "mMode", mMode);
            // Only the valid ticks are written, so a reader can stop at the first missing key.
            for(int iTick = 0; iTick < NumTicks; iTick++)
                Utils.JsonPut(J1, "mTickMils[" + iTick + "]", mTickMils[iTick]);
            for(int iInfo = 0; iInfo < NumDevsMax; iInfo++)
                Utils.JsonPut(J1, "mEnabled[" + iInfo + "]", mInfos[iInfo].mEnabled);
            
            Utils.WriteString(GetDefaultLayoutFile(), J1.toString(1));
        }
        catch(Exception Ex)
        {
            TLog.logException(Ex);
        }
    }
    
    //
    //
    void ApplyLayout(String LayoutString, boolean WithTicks)
    {
        // Accepts either a bare mode number or a JSON layout; any failure, including bad JSON or
        // an empty string, is logged and leaves the remaining fields unchanged.
        try
        {
            char FirstCh = LayoutString.charAt(0);
            // A string starting with a digit is taken as just a mode number, and ticks and enabled
            // flags are left as they are.
            if(FirstCh >= '0' && FirstCh <= '9') // Temporary Initialization
            {
                mMode = Integer.parseInt(LayoutString);
            }
            else  // Normal
            {
                JSONObject JEmgx = new JSONObject(LayoutString);
                // Missing keys fall back to Muscle Activity for the mode and enabled for each
                // channel.
                mMode = Utils.JsonGetI32(JEmgx, "mMode", Mode_MuscleActivity);
                if(WithTicks)
                {
                    NumTicks = 0;
                    for(int iTick = 0; iTick < mTickMils.length; iTick++)
                    {
                        // Reads consecutive keys until one is missing, which returns the default
                        // -1, so NumTicks ends at the first gap.
                        long TickMils = Utils.JsonGetI64(JEmgx, "mTickMils[" + iTick + "]", -1L);
                        if(TickMils < 0) break;
                        mTickMils[iTick] = TickMils;
                        NumTicks = iTick + 1;
                    }
                }
                for(int iInfo = 0; iInfo < NumDevsMax; iInfo++)
                    mInfos[iInfo].mEnabled = Utils.JsonGetBool(JEmgx, "mEnabled[" + iInfo + "]", true);
            }
        }
        catch(Exception Ex)
        {
            TLog.logException(Ex);
        }
    }
    
    @Override
    boolean OnLayoutBegin(boolean FirstLayout)
    {
        // On any layout after the first, forces a full-size layout with all eight lanes; the next
        // OnDraw then shrinks it to the enabled count whenever that differs.
        if(super.OnLayoutBegin(FirstLayout))
        {
            if(!FirstLayout)
            {
                mLayoutNumLanes = 0;
                DoLayout(NumDevsMax); // 아직 Update안된 값이므로 각종값은 최대로 산정한다.
                Ctrl_InvalidateCommands();
                return true;
            }
        }
        return false;
    }
    
    //
    //
    private void OnSetMode()
    {
        // Muscle Activity모드에서만 RMSRth모드가 사용된다.
        // 모든 모드전환이 발생했을때 이런 대응처리 해주는 함수이다.
        if(mMode == Mode_MuscleActivity)
        {
            // Muscle Activity always switches every channel to the %MVIC view.
            for(int D = 0; D < NumDevsMax; D++)
                mInfos[D].GrpMode = GrpMode_Rth;
        }
        else
        {
            // Other modes cannot show %MVIC, so only channels in that view drop back to RMS; other
            // views are kept.
            for(int D = 0; D < NumDevsMax; D++)
                if(mInfos[D].GrpMode == GrpMode_Rth) mInfos[D].GrpMode = GrpMode_Rms;
        }
    }

    //
    //
    @Override
    void PopupEditDialog_OnSelect(String Text)
    {
        // 채널구간의 사용자입력 MVIC값 설정을 처리해주는곳이다.
        int NowCmd = mNowCmd;
        // Handles the text from the Custom input dialog opened by the MVIC source popup; mNowCmd
        // still holds the channel's user command from that tap.
        if(NowCmd >= Cmd_BodyUser0 && NowCmd < (Cmd_BodyUser0 + NumDevsMax))
        {
            int D = NowCmd - Cmd_BodyUser0;
            if(mMode == Mode_MuscleActivity)
            {
                try
                {
                    // The parsed value becomes both the page MVIC and the document threshold;
                    // invalid text shows a toast and changes neither.
                    mInfos[D].mMvic = Float.parseFloat(Text.trim());
                    mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
                    AToast.Show(mBodyChnlNames[D] + " MVIC saved");
                }
                catch(NumberFormatException e)
                {
                    AToast.Show("Invalid input.");
                }
            }
        }
    }
    
    //
    //
    @Override
    void PopupSelectDialog_OnSelect(int ListIndex, String ListItem)
    {
        // 모드전환 요청시 모드 전환을 허용해주고 그래프 모드를 새 모드에 맞게 조절해준다.
        int NowCmd = mNowCmd;
        // Items were built from mModeNames plus Exit, so ListIndex can be used directly as the new
        // mode.
        if(NowCmd == Cmd_Mode)
        {
            int NewMode = ListIndex;
            if(NewMode == Mode_Exit)
            {
                // Leaves this page through the view's mode switch instead of storing Exit as a
                // mode.
                mView.ChangeMode(0);
            }
            else
            {
                mMode = NewMode;
                // Commands are invalidated because the mode decides which tool and info buttons
                // are drawn.
                Ctrl_InvalidateCommands(); // Arrange as modes
                OnSetMode();
            }
        }
        
        // 채널별 사용자 탭(MVIC 소스 / SD 배수) 선택 처리
        else if(NowCmd >= Cmd_BodyUser0 && NowCmd < (Cmd_BodyUser0 + NumDevsMax))
        {
            int D = NowCmd - Cmd_BodyUser0;
            if(mMode == Mode_MuscleActivity)
            {
                // Index 0 opens a text editor prefilled with the current MVIC, and its result
                // arrives in PopupEditDialog_OnSelect.
                if(ListIndex == 0)
                {
                    PopupEditDialog("MVIC edit", "Enter:", String.format("%.1f", mInfos[D].mMvic), true);
                }
                else
                {
                    float NewMvic;
                    if(ListIndex == 1)
                    {
                        // Index 1 adopts the record's maximum RMS.
                        NewMvic = mView.mEmgRecs[D].Rms_Max;
                    }
                    else
                    {
                        // Index 2 adopts the estimate from the last logged run and clears it, so
                        // that option is not offered again until a new estimate exists.
                        NewMvic = mInfos[D].mMvicTemp;
                        mInfos[D].mMvicTemp = 0;
                    }
                    mInfos[D].mMvic = NewMvic;
                    mView.mEmgTest[D].RmsThres = NewMvic;
                    AToast.Show(mBodyChnlNames[D] + " MVIC saved");
                }
            }
            else if(mMode == Mode_ReactionTime)
            {
                // Items read 1 SD to 5 SD in order, so the index plus 1 is the multiple.
                mView.mEmgTest[D].m2.CfgSd = ListIndex + 1;
            }
        }
    }
    
    //
    //
    private void DoMode()
    {
        // Mode changes are refused while acquisition runs.
        if(AIdex.mRunning)
        {
            AToast.Show("Measurement running");
            return;
        }
        
        ArrayList<String> Items = new ArrayList<String>();
        Collections.addAll(Items, mModeNames);
        Items.add("Exit");
        PopupSelectDialog("Mode select...", Items);
    }

    //
    //
    private void DoRangeMode()
    {
        // Flips the global analysis mode between Range and Point and lets the view react; the sect
        // drag then switches between uiRangePicker and uiSelectPicker.
        AIdex.mRangeMode = !AIdex.mRangeMode;
        mView.App_OnSwitchRangeMode();
    }
    
    //
    //
    private void DoToolPlay(boolean PlayWithLogging)
    {
        // 레디상태
        if(!PlayWithLogging)
        {
            // OnCommand passes AIdex.mRunning here. With false, acquisition starts without logging
            // (READY to GO). With true and acquisition running, it stops and restarts with logging
            // through DoToolStop(true).
            TLog.v("EMGX PLAY: ready");
            AToast.Show("Ready");
        }
        // 레코딩상태시작
        else
        {
            // Acquisition cannot switch to logging in place, so it is stopped first and
            // DoToolStop's callback calls back here with true.
            if(AIdex.mRunning)
            {
                TLog.v("EMGX PLAY: stop - for start");
                DoToolStop(true);
                return;
            }
            else
            {
                TLog.v("EMGX PLAY: start");
                AToast.Show("Start");
                // Set before the start call; the tool button then reads STOP, and the next press
                // goes to DoToolStop(false).
                AIdex.mLogging = true;
            }
        }
        
        // 활성화된 채널들의 문서만 모아서 측정을 시작한다.
        ArrayList<ADocx> DocList = new ArrayList<ADocx>();
        // Only enabled channels are started, and their MVIC stage indices are cleared so stages
        // from an earlier run are not reused.
        for(int D = 0; D < NumDevsMax; D++)
        {
            if(mInfos[D].mEnabled)
            {
                Arrays.fill(mInfos[D].mMvicGoIndices, 0);
                DocList.add(mView.mEmgTest[D]);
            }
        }
        Arrays.fill(mMvicGoMillis, 0L);
        // New time origin for event ticks; earlier ticks are dropped because they were relative to
        // the old origin.
        mPlayMils = System.currentTimeMillis();
        Arrays.fill(mTickMils, 0L);
        NumTicks = 0;
        mView.App_StartStopEx(DocList, false, null);
    }
    
    //
    //
    private void DoToolStop(boolean PlayWithLoggingOnStop)
    {
        AToast.Show("Stop");
        
        // Logging is captured before stopping, because the completion callback needs to know
        // whether this run was logged.
        final boolean _Logging = AIdex.mLogging;
        // The callback runs once stopping completes; it estimates MVIC for logged Muscle Activity
        // runs and, if requested, restarts with logging.
        mView.App_StopRunning(_Logging, _Logging, true, new Runnable()
        {
            @Override
            public void run()
            {
                //
                // 실제 MVIC값을 추정해준다.
                if(_Logging && mMode == Mode_MuscleActivity)
                    for(int D = 0; D < NumDevsMax; D++)
                    {
                        if(mInfos[D].mEnabled)
                        {
                            EmgRecx mRec = mView.mEmgRecs[D];
                            // Each stage window starts ForeSecs after the press and lasts
                            // BodySecs, both converted to sample counts and clamped to the last
                            // recorded index. Example: IntDps 1000, Fore 1, Body 3, stage index
                            // 5000 gives samples 6000..8999. If only 5500 samples exist, both ends
                            // clamp to 5499 and the stage is skipped.
                            int IntDps = EmgTest.IntDps(mRec.Dps);
                            int IdxMax = Math.max(0, mRec.Dat_Read - 1);
                            double ValueSum = 0;
                            int NumStagesValid = 0;
                            for(int iStage = 0; iStage < 3; iStage++)
                            {
                                if(mInfos[D].mMvicGoIndices[iStage] != 0)
                                {
                                    int Start = Math.min(IdxMax, mInfos[D].mMvicGoIndices[iStage] + AConfData.mEmgMvicForeSecs * IntDps);
                                    int End = Math.min(IdxMax, Start + AConfData.mEmgMvicBodySecs * IntDps);
                                    if(End - Start > 0)
                                    {
                                        double Sum = 0;
                                        for(int i = Start; i < End; i++)
                                            Sum += mRec.GetOneRms(i);
                                        // Mean RMS over the stage window; the channel's estimate
                                        // is then the mean of these stage means over the stages
                                        // that had data.
                                        float Avr = (float)(Sum / Math.max(1, (End - Start)));
                                        ValueSum += Avr;
                                        NumStagesValid++;
                                    }
                                }
                            }
                            if(NumStagesValid > 0)
                            {
                                float Avr = (float)(ValueSum / NumStagesValid);
                                // Stored only as a candidate; it becomes the MVIC in use only when
                                // the user picks it in the MVIC source popup.
                                mInfos[D].mMvicTemp = Avr;
                                AToast.Show("" + NumStagesValid + " measurements average saved as MVIC/RVC factor: " + String.format("%.1f", Avr));
                            }
                        }
                    }
                
                //
                // 정지 후 곧바로 레코딩을 다시 시작한다.
                if (PlayWithLoggingOnStop)
                {
                    // Posted to the handler so the restart runs after this callback has returned,
                    // not inside the stop sequence.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DoToolPlay(true);
                        }
                    });
                }
            }
        });
    }
    
    //
    //
    private void DoToolTick()
    {
        // Ticks are only recorded while acquisition runs; once 128 are stored, further presses are
        // ignored.
        if(!AIdex.mRunning)
        {
            AToast.Show("Add event while measurement running");
            return;
        }
        
        if(NumTicks >= mTickMils.length) return;
        AToast.Show("Event added");
        // Stored relative to the start time so DrawTime can place it in seconds on the recording's
        // axis.
        mTickMils[NumTicks++] = System.currentTimeMillis() - mPlayMils;
    }
    
    //
    //
    private void DoToolMvic()
    {
        // MVIC stages exist only in Muscle Activity, and the buttons are hidden in other modes.
        if(mMode == Mode_MuscleActivity)
        {
            if(!AIdex.mRunning)
            {
                AToast.Show("Sample MVIC while measurement running");
                return;
            }
            
            int iMvic = mNowCmd - Cmd_ToolMvic0;
            AToast.Show("MVIC " + (iMvic + 1) + " sampling started");
            for(int D = 0; D < NumDevsMax; D++)
            {
                // Records the current sample count of each enabled, running channel as the start
                // of this stage; DoToolStop later measures from there.
                if(mInfos[D].mEnabled && mView.mEmgTest[D].Running)
                    mInfos[D].mMvicGoIndices[iMvic] = mView.mEmgRecs[D].Dat_Read;
            }
            // Kept for the button label timer in DrawToolPanel.
            mMvicGoMillis[iMvic] = System.currentTimeMillis();
        }
    }
    
    //
    //
    private void DoBodyChnl()
    {
        // Toggling channels changes the layout, so it is refused while acquisition runs.
        if(AIdex.mRunning)
        {
            AToast.Show("Measurement running");
            return;
        }
        
        // Regions are invalidated because the next OnDraw lays out a different number of lanes.
        Ctrl_InvalidateCommands();
        
        int D = mNowCmd - Cmd_BodyChnl0;
        if(!mInfos[D].mEnabled)
        {
            mInfos[D].mEnabled = true;
        }
        else
        {
            // mLayoutNumLanes is the enabled count from the last frame, so the last enabled
            // channel cannot be turned off.
            if(mLayoutNumLanes <= 1)
            {
                AToast.Show("At least one channel should be active");
            }
            else
            {
                mInfos[D].mEnabled = false;
            }
        }
    }
    
    //
    private void DoBodyConn()
    {
        if(AIdex.mRunning)
        {
            AToast.Show("Measurement running");
            return;
        }
        
        int D = mNowCmd - Cmd_BodyConn0;
        // A channel index plus 256 forms its device IDD; BlueInfo maps that to the hardware IDD
        // used for the connection state and connect or disconnect calls.
        int IDD = D + 256; // 채널 인덱스를 장치 IDD로 변환
        int H_IDD = BlueInfo.GetHardwareIdd(IDD);
        int HwD = H_IDD - 256;
        BlueInfo B = mActivity.BT_GetInfo(H_IDD);
        // Presses are ignored while a connection attempt is in progress; otherwise the button
        // toggles between connect and disconnect.
        if(B.InProgress) return;
        if(!B.Connected)
        {
            mActivity.mExecutor.Dev_Connect(H_IDD);
        }
        else
        {
            AToast.Show(mBodyChnlNames[D] + " disconnect");
            mActivity.mExecutor.Dev_Disconnect(H_IDD);
        }
    }
    
    //
    private void DoBodyUser()
    {
        // MVIC and SD settings cannot change during acquisition; the toast text says so.
        if(AIdex.mRunning)
        {
            AToast.Show("측정 중 설정값 변경 불가");
            return;
        }
        
        int D = mNowCmd - Cmd_BodyUser0;
        // The order of these items fixes the ListIndex values that PopupSelectDialog_OnSelect
        // decodes.
        if(mMode == Mode_MuscleActivity)
        {
            ArrayList<String> Items = new ArrayList<String>();
            Items.add("Custom input value as MVIC");
            Items.add("Measurement maximum(" + String.format("%.1f", mView.mEmgRecs[D].Rms_Max) + "㎶) as MVIC");
            // The measured-MVIC option is offered only when an estimate exists, so index 2 always
            // refers to a nonzero mMvicTemp.
            if(mInfos[D].mMvicTemp != 0)
                Items.add("Measured MVIC(" + String.format("%.1f", mInfos[D].mMvicTemp) + "㎶) as MVIC");
            PopupSelectDialog("MVIC source select...", Items);
        }
        else if(mMode == Mode_ReactionTime)
        {
            ArrayList<String> Items = new ArrayList<String>();
            for(int SdMul = 1; SdMul <= 5; SdMul++)
                Items.add(SdMul + " SD");
            PopupSelectDialog("SD select...", Items);
        }
    }
    
    //
    private void DoBodyInfo()
    {
    }
    
    //
    //
    private void DoBodyGrphScale()
    {
        // The minus button steps the scale value up, so the same height covers a larger range and
        // the trace shrinks; the plus button steps it down. Example: RMS scale 100 with minus
        // gives 200.
        boolean Negative = (mNowCmd >= Cmd_BodyGrphScaleNeg0 && mNowCmd < (Cmd_BodyGrphScaleNeg0 + NumDevsMax)) ? true : false;
        int D = Negative ? (mNowCmd - Cmd_BodyGrphScaleNeg0) : (mNowCmd - Cmd_BodyGrphScalePos0);
        EmgTest mDoc = mView.mEmgTest[D];
        int ScaleAdjust = Negative ? 1 : -1;
        switch(mInfos[D].GrpMode)
        {
            case GrpMode_Raw: { mDoc.RawScale = GrpScaleCorrect(mDoc.RawScale, ScaleAdjust); break; }
            // In the RMS view both RmsScale and RmsScaleUi get the new step.
            case GrpMode_Rms: { mDoc.RmsScaleUi = mDoc.RmsScale = GrpScaleCorrect(mDoc.RmsScale, ScaleAdjust); break; }
            case GrpMode_Fft: { mDoc.FftScale10 = GrpScaleCorrect(mDoc.FftScale10, ScaleAdjust); break; }
            case GrpMode_Rth: { mDoc.RmsThresScale = GrpScaleCorrect(mDoc.RmsThresScale, ScaleAdjust); break; }
        }
    }
    
    @Override
    boolean OnCommand(Object Ctrl, int CtrlId)
    {
        if(Ctrl != this)
        {
            return super.OnCommand(Ctrl, CtrlId);
        }
        
        // Stored before dispatch because the handlers and any popup answered later read the
        // channel or stage from it.
        mNowCmd = CtrlId; // Command execute by anybody
        if(mNowCmd == Cmd_Mode)
        {
            DoMode();
        }
        else if(mNowCmd == Cmd_RangeMode)
        {
            DoRangeMode();
        }
        else if(mNowCmd == Cmd_ToolPlay)
        {
            if(!AIdex.mLogging)
            {
                // Passes the running state so one button moves from READY to GO to STOP; see
                // DoToolPlay.
                DoToolPlay(AIdex.mRunning);
            }
            else
            {
                TLog.v("EMGX PLAY: stop");
                DoToolStop(false);
            }
        }
        else if(mNowCmd == Cmd_ToolTick)
        {
            DoToolTick();
        }
        else if(mNowCmd >= Cmd_ToolMvic0 && mNowCmd < (Cmd_ToolMvic0 + 3))
        {
            // The three MVIC stage IDs are consecutive from Cmd_ToolMvic0.
            DoToolMvic();
        }
        else if(mNowCmd >= Cmd_BodyChnl0 && mNowCmd < (Cmd_BodyChnl0 + NumDevsMax))
        {
            DoBodyChnl();
        }
        else if(mNowCmd >= Cmd_BodyConn0 && mNowCmd < (Cmd_BodyConn0 + NumDevsMax))
        {
            DoBodyConn();
        }
        else if(mNowCmd >= Cmd_BodyUser0 && mNowCmd < (Cmd_BodyUser0 + NumDevsMax))
        {
            DoBodyUser();
        }
        else if(mNowCmd >= Cmd_BodyInfo0 && mNowCmd < (Cmd_BodyInfo0 + NumDevsMax))
        {
            DoBodyInfo();
        }
        else if((mNowCmd >= Cmd_BodyGrphScaleNeg0 && mNowCmd < (Cmd_BodyGrphScaleNeg0 + NumDevsMax)) ||
                (mNowCmd >= Cmd_BodyGrphScalePos0 && mNowCmd < (Cmd_BodyGrphScalePos0 + NumDevsMax)))
        {
            DoBodyGrphScale();
        }
        
        // Every command addressed to this control is reported as handled, including IDs that match
        // no branch.
        return true;
    }
    
    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
    {
        // Only drags on this control's own regions are handled here; others go to the base class.
        if(Ctrl != this)
        {
            return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        }
        
        // Utilities
        boolean IsGrph = (Cmd >= Cmd_BodyGrph0 && Cmd < (Cmd_BodyGrph0 + NumDevsMax)) ? true : false;
        // Drags outside a graph use channel 0's record and document.
        int D = IsGrph ? (Cmd - Cmd_BodyGrph0) : 0;
        EmgRecx recx = mView.mEmgRecs[D];
        EmgTest mDoc = mView.mEmgTest[D];
        int L = _DeviceToLane[D];
        // Chooses the rectangle the helpers map touches against: the lane graph, the range strip
        // or the time axis, and UnitRect otherwise.
        Rect rc = IsGrph ? (lGrphs[L]) : (Cmd == Cmd_Sect) ? (lSect) : (Cmd == Cmd_Time) ? (lTime) : (UnitRect);
        
        Up_CtrlCmd = Cmd;
        // Marks the dragged channel so its grid labels draw red until Up or Cancel.
        mUiCtrlDevice = IsGrph ? D : -1;
        
        //
        // FSM
        if(Evt == ACtrl.CmdDragEvent.Down)
        {
            // A press on a graph only resets direction detection; the gesture type is decided
            // later in Move or Up.
            if(IsGrph) { Up_CtrlDir = Up_CtrlDirNone; }
            else if(Cmd == Cmd_Sect) { if(AIdex.mRangeMode) uiRangePicker.OnEnter(rc, mDoc, DragBeg, DragEnd); else uiSelectPicker.OnEnter(rc, mDoc, DragBeg, DragEnd); }
            else if(Cmd == Cmd_Time) uiTimeWindow.OnEnter(rc, mDoc, DragBeg, DragEnd);
        }
        else if(Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
        {
            // Clears the highlight state first so the next frame draws normally whatever the
            // gesture was.
            Up_CtrlCmd = -1;
            mUiCtrlDevice = -1;
            if(IsGrph)
            {
                // No direction means the finger never moved past the threshold, so the gesture
                // counts as a tap and cycles the graph view.
                if(Up_CtrlDir == Up_CtrlDirNone)
                {
                    int GrpMode = mInfos[D].GrpMode;
                    do
                    {
                        // Cycles Raw, RMS, FFT, %MVIC and skips %MVIC outside Muscle Activity.
                        // Example: in Reaction Time, FFT (2) goes to 3, which is skipped, and ends
                        // at Raw (0).
                        GrpMode = (GrpMode + 1) % GrpMode_Cnt;
                    }
                    while(GrpMode == GrpMode_Rth && mMode != Mode_MuscleActivity);
                    mInfos[D].GrpMode = GrpMode;
                }
                else if(Up_CtrlDir == Up_CtrlDirHorz)
                {
                    uiTimeScroll.OnLeave(DragBeg, DragEnd);
                }
            }
            else if(Cmd == Cmd_Sect)
            {
                if(AIdex.mRangeMode) uiRangePicker.OnLeave(DragBeg, DragEnd); else uiSelectPicker.OnLeave(DragBeg, DragEnd);
                // A new range or point selection clears range statistics in every channel's
                // document, so they are recalculated for the new span.
                for(int i = 0; i < NumDevsMax; i++)
                    mView.mEmgTest[i].RngStats_ResetStats();
            }
            else if(Cmd == Cmd_Time) uiTimeWindow.OnLeave(DragBeg, DragEnd);
        }
        else if(Evt == ACtrl.CmdDragEvent.Move)
        {
            if(IsGrph)
            {
                float DeltaH = DragEnd.x - DragBeg.x;
                float DeltaV = DragEnd.y - DragBeg.y;
                if(Up_CtrlDir == Up_CtrlDirNone)
                {
                    // The threshold is 10 pixels times the UI scale; bit 1 marks horizontal
                    // movement and bit 2 vertical.
                    float DetectDelta = mWindow.mUiScale * 10.0f;
                    int DetectBits = 0;
                    if(Math.abs(DeltaH) >= DetectDelta) DetectBits |= 1;
                    if(Math.abs(DeltaV) >= DetectDelta) DetectBits |= 2;
                    if(DetectBits != 0)
                    {
                        // If both axes pass the threshold together, the larger movement wins, and
                        // a tie goes horizontal.
                        if(DetectBits == 1) Up_CtrlDir = Up_CtrlDirHorz;
                        else if(DetectBits == 2) Up_CtrlDir = Up_CtrlDirVert;
                        else Up_CtrlDir = (Math.abs(DeltaH) >= Math.abs(DeltaV)) ? Up_CtrlDirHorz : Up_CtrlDirVert;
                    }
                }
                
                // Only a horizontal drag scrolls time; a vertical one is only detected, so that it
                // is not treated as a tap on release.
                if(Up_CtrlDir != Up_CtrlDirNone)
                {
                    if(Up_CtrlDir == Up_CtrlDirHorz)
                    {
                        // The scroll helper is entered lazily on the first horizontal move,
                        // because the direction is unknown at Down.
                        if(!uiTimeScroll.Controlling)
                            uiTimeScroll.OnEnter(rc, mDoc, DragBeg, DragEnd);
                        uiTimeScroll.OnMove(DragBeg, DragEnd);
                    }
                }
            }
            else if(Cmd == Cmd_Sect)
            {
                if(AIdex.mRangeMode) uiRangePicker.OnMove(DragBeg, DragEnd); else uiSelectPicker.OnMove(DragBeg, DragEnd);
            }
            else if(Cmd == Cmd_Time) uiTimeWindow.OnMove(DragBeg, DragEnd);
        }
        // Drag events are never reported as consumed.
        return false;
    }
    /**
     * Adds a fully opaque alpha byte. Example: 0x4080bf becomes 0xff4080bf.
     */
    static int HtmlColor(int rrggbb) { return 0xff000000 + rrggbb; }
    
    /**
     * Splits the mode band into thirds: the first is blank, the second is the mode button, and the
     * third holds the range-mode toggle and two range readouts.
     */
    private void DrawModePanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        // ID of the pressed button on this control, or -1; buttons use it to draw their pressed
        // look.
        int UiDownId = (UiDown != null && UiDown.Ctrl == this) ? UiDown.CtrlId : -1;
        Rect rc = lModeGrid;
        int l = rc.left, t = rc.top, r = rc.right, b = rc.bottom;
        int w = r - l;
        int h = b - t;
        Utils.DrawRect(c, l, t, r, b, mModeColor, true, p);
        for(int iClass = 0; iClass < 3; iClass++)
        {
            int ClassL = l + (iClass + 0) * w / 3;
            int ClassR = l + (iClass + 1) * w / 3;
            if(iClass == 0) // Mode1/3
            {
            }
            else if(iClass == 1) // Mode 2/3
            {
                // Button colors are static settings picked up by the next CmdButton call; OnDraw
                // saves and restores them around the whole frame.
                ACtrlUtil.ButtonFlatColor = Color.TRANSPARENT;
                ACtrlUtil.ButtonTextColor = Color.WHITE;
                ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_Mode, ClassL, t, ClassR, b, mModeNames[mMode], ((UiDownId == Cmd_Mode) ? 1.0f : 0.0f));
            }
            else if(iClass == 2) // Mode 3/3 (Exec Button)
            {
                ACtrlUtil.ButtonFlatColor = Color.LTGRAY;
                ACtrlUtil.ButtonTextColor = Color.BLACK;
                
                // 현재 Layout된 DevList에서 첫번째 Device에 대응되는 사용자정의 Range를 추출하여 화면에 그려낸다.
                int D = mLayoutNumLanes <= 0 ? -1 : _EnabledDevs[0];
                // The range readouts come from the first enabled channel's document; with no lanes
                // nothing is shown.
                EmgTest mDoc = (D >= 0) ? mView.mEmgTest[D] : null;
                EmgRecx mRec = (D >= 0) ? mView.mEmgRecs[D] : null;
                TS RefTs = (mDoc == null) ? null : mDoc.RefTs();
                // Range validation reports whether the ranges changed, and the readout texts are
                // rebuilt only then or on the first frame.
                boolean Updated = (mDoc != null) ? mDoc.m1.uiValidateRanges(RefTs, mRec.TotalSeconds()) : false;
                
                // Divides by 3 first, so the gap is 7.5% of one item's width. Example: a 300-pixel
                // third gives round(7.5) = 8.
                int Gap = Math.max(2, Math.round((ClassR - ClassL) / 3 * 0.075f));
                ClassL += Gap; ClassR -= Gap;
                for(int iItem = 0; iItem < 3; iItem++)
                {
                    // Splits the padded third into three items with gaps between them; the right
                    // edge is pulled in by Gap so neighbors do not touch.
                    int ItemL = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, iItem + 0, 3, false);
                    int ItemR = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, iItem + 1, 3, false) - Gap;
                    if(iItem == 0)
                    {
                        ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_RangeMode, ItemL, t, ItemR, b, AIdex.mRangeMode ? "Analysis mode\nRange" : "Analysis mode\nPoint", ((UiDownId == Cmd_RangeMode) ? 1.0f : 0.0f));
                    }
                    else if(iItem == 1)
                    {
                        if(mDoc != null)
                        {
                            // The readout buttons use ID -1, so they draw but do not send
                            // commands.
                            if (mFirstRender || Updated) uRangeX.Map("Text", String.format("Scope Time 1\r\n%s", mDoc.m1.uRangeX.Text()));
                            ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b, uRangeX.Text(), 0.0f);
                        }
                    }
                    else if(iItem == 2)
                    {
                        if(mDoc != null)
                        {
                            if (mFirstRender || Updated) uRangeY.Map("Text", String.format("Scope Time 2\r\n%s", mDoc.m1.uRangeY.Text()));
                            ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b, uRangeY.Text(), 0.0f);
                        }
                    }
                }
            }
        }
    }
    /**
     * Cached readout texts, rebuilt only when the range check reports a change.
     */
    private final AUiValue uRangeX = new AUiValue(); // Scope Time 1 표시값
    private final AUiValue uRangeY = new AUiValue(); // Scope Time 2 표시값
    
    /**
     * Splits the tool band into NumDevsMax + 5 equal slots: channel toggles, three MVIC stages,
     * EVENT and the play button.
     */
    private void DrawToolPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        int UiDownId = (UiDown != null && UiDown.Ctrl == this) ? UiDown.CtrlId : -1;
        int NumItems = NumDevsMax + 5;
        Rect rc = lToolGrid;
        int l = rc.left, t = rc.top, r = rc.right, b = rc.bottom;
        int w = r - l;
        int h = b - t;
        // Hidden MVIC and EVENT slots still reserve their width, so the play button stays at the
        // right end in every mode.
        for(int iItem = 0; iItem < NumItems; iItem++)
        {
            // MVIC 버튼과 EVENT 버튼은 Muscle Activity 모드에서만 보여준다.
            if(iItem >= NumDevsMax && iItem < NumDevsMax + 4 && mMode != Mode_MuscleActivity) continue;
            
            int ItemL = l + (iItem + 0) * w / NumItems;
            int ItemR = l + (iItem + 1) * w / NumItems;
            int Cmd;
            String CmdText;
            if(iItem < NumDevsMax)
            {
                Cmd = Cmd_BodyChnl0 + iItem;
                CmdText = mBodyChnlNames[iItem];
                // A disabled channel's toggle is drawn with a darker fill.
                ACtrlUtil.ButtonFlatColor = mInfos[iItem].mEnabled ? mBodyConnColor : Utils.Darken(mBodyConnColor);
                ACtrlUtil.ButtonTextColor = Color.BLACK;
            }
            else if(iItem < NumDevsMax + 3)
            {
                int iMvic = iItem - NumDevsMax;
                Cmd = Cmd_ToolMvic0 + iMvic;
                // The plain stage name shows until the stage is started during acquisition.
                // Afterwards the label reads Evaluating... until the Fore, Body and Back seconds
                // have passed, then Complete!. Example: 1, 3 and 1 seconds give 5000 ms.
                if(!AIdex.mRunning || mMvicGoMillis[iMvic] == 0)
                {
                    CmdText = mToolMvicNames[iMvic];
                }
                else
                {
                    if(System.currentTimeMillis() - mMvicGoMillis[iMvic] < (AConfData.mEmgMvicForeSecs + AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs) * 1000L)
                        CmdText = "Evaluating...";
                    else
                        CmdText = "Complete!";
                }
                ACtrlUtil.ButtonFlatColor = mToolMvicColor;
                ACtrlUtil.ButtonTextColor = Color.WHITE;
            }
            else if(iItem == NumDevsMax + 3)
            {
                Cmd = Cmd_ToolTick;
                CmdText = "EVENT";
                ACtrlUtil.ButtonFlatColor = mToolTickColor;
                ACtrlUtil.ButtonTextColor = Color.WHITE;
            }
            else
            {
                Cmd = Cmd_ToolPlay;
                // The label follows the state machine in OnCommand: READY when idle, GO when
                // acquiring without logging, STOP when logging.
                if(!AIdex.mRunning)
                    CmdText = "READY";
                else if(!AIdex.mLogging)
                    CmdText = "GO";
                else
                    CmdText = "STOP";
                ACtrlUtil.ButtonFlatColor = mToolPlayColor;
                ACtrlUtil.ButtonTextColor = Color.WHITE;
            }
            ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, ItemL, t, ItemR, b, CmdText, ((UiDownId == Cmd) ? 1.0f : 0.0f));
        }
    }
    
    /**
     * Draws each enabled channel's lane: label, connection icon, graph with view name and scale
     * buttons, and a mode-specific user tab and info button.
     */
    private void DrawBodyPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        int UiDownId = (UiDown != null && UiDown.Ctrl == this) ? UiDown.CtrlId : -1;
        
        // 장치 연결상태 아이콘들을 준비해서 라인별로 각각 배치하면서 그려낸다.
        Bitmap[] ConnIcons = (Bitmap[])GetAutoRes("ConnIcons");
        // Icons are loaded and scaled once and cached as an auto resource; their size uses
        // MinLaneH, so it does not change with the lane count.
        if(ConnIcons == null)
        {
            int IconS = Math.round(Math.min(lConns[0].width(), MinLaneH) * 0.95f);
            ConnIcons = new Bitmap[5];
            for(int i = 0; i < ConnIcons.length; i++)
            {
                Bitmap Icon = Utils.GetBitmapA(mActivity, "devsta2/" + i + ".png");
                ConnIcons[i] = Utils.ScaleBitmapFitSize1(Icon, IconS);
            }
            AddAutoRes("ConnIcons", ConnIcons);
        }
        // Centering offsets come from lane 0 and are reused for every lane, since all lanes share
        // the same size.
        int IconLocalL = (lConns[0].width() - ConnIcons[0].getWidth()) / 2;
        int IconLocalT = (lConns[0].height() - ConnIcons[0].getHeight()) / 2;
        
        // 사용자 탭(MVIC / SD)은 Muscle Activity, Reaction Time 모드에서만 Info 영역 왼쪽에 둔다.
        int UserL = 0, UserR = 0;
        int InfoL = lInfos[0].left, InfoR = lInfos[0].right;
        // Muscle Activity and Reaction Time take the left 22% of the info column for a user tab.
        // Example: a width of 270 gives a 59-pixel tab, and the info button keeps the remaining
        // 211.
        boolean HasUserTab = (mMode == Mode_MuscleActivity || mMode == Mode_ReactionTime);
        if(HasUserTab)
        {
            UserL = InfoL;
            UserR = InfoL + Math.round((InfoR - InfoL) * 0.22f);
            InfoL = UserR;
        }
        
        // Splits the lane height into two equal halves for the + and - buttons, and any odd pixel
        // goes to the gap. Example: LaneH 91 with a gap of 2 gives halves of 44 and a gap of 3, so
        // the - button starts 47 down.
        int GsclGap = LaneS - LaneH;
        int GsclHalfH = (LaneH - GsclGap) / 2;
        GsclGap = LaneH - (GsclHalfH + GsclHalfH);
        int GsclLocalNegT = GsclHalfH + GsclGap;
        
        for(int L = 0; L < mLayoutNumLanes; L++)
        {
            // Lanes are drawn in lane order while per-channel data is indexed by channel D.
            int D = _EnabledDevs[L];
            int IDD = D + 256; // 채널 인덱스를 장치 IDD로 변환
            int H_IDD = BlueInfo.GetHardwareIdd(IDD);
            int HwD = H_IDD - 256;
            
            int IconIndex;
            BlueInfo B = mActivity.BT_GetInfo(H_IDD);
            Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
            // Icon 0 is disconnected, 1 is connecting, 2 is connected but idle, 3 is running with
            // data in the last 1500 ms, and 4 is running with older data.
            if(B.Connected)
            {
                boolean Running = false;
                long RecentMs = 0;
                if(Dev != null) { Running = Dev.mRunning; RecentMs = Dev.RecentDataMs; }
                
                if(!Running)
                    IconIndex = 2;
                else
                {
                    if(System.currentTimeMillis() - RecentMs < 1500)
                        IconIndex = 3;
                    else
                        IconIndex = 4;
                }
            }
            else if(B.InProgress)
                IconIndex = 1;
            else
                IconIndex = 0;
            
            // 정보 작성
            EmgxInfo Info = mInfos[D];
            Rect rcChnl = lChnls[L], rcConn = lConns[L], rcGrph = lGrphs[L], rcInfo = lInfos[L];
            ACtrlUtil.ButtonFlatColor = mBodyConnColor;
            ACtrlUtil.ButtonTextColor = Color.BLACK;
            ACtrlUtil.Label(c, p, rcChnl.left, rcChnl.top, rcChnl.right, rcChnl.bottom, mBodyChnlNames[D], ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonTextColor);
            
            // 연결 아이콘 영역을 눌러 Connect/Disconnect 처리를 한다.
            ACtrlUtil.ButtonFlatColor = mBodyConnColor;
            ACtrlUtil.ButtonTextColor = Color.BLACK;
            // Each touch region is added only if it is not already registered under this control
            // and ID.
            if(UiRoot.FindFast(this, Cmd_BodyConn0 + D) == null)
                UiRoot.Add(new RectF(rcConn), this, Cmd_BodyConn0 + D);
            p.setAlpha(255);
            Utils.DrawBitmap(c, ConnIcons[IconIndex], p, rcConn.left + IconLocalL, rcConn.top + IconLocalT, 0);
            
            // A disabled channel shows a grey block across graph, scale and info, and gets no
            // graph region or buttons.
            if(!Info.mEnabled)
            {
                Utils.DrawRect(c, rcGrph.left, rcGrph.top, rcInfo.right, rcInfo.bottom, Utils.Lighten(Color.LTGRAY), true, p);
            }
            else if(AIdex.mSaving)
            {
                // 저장 중에는 그리지 않는다.
            }
            else
            {
                // Grph Drawing
                if(UiRoot.FindFast(this, Cmd_BodyGrph0 + D) == null)
                    UiRoot.Add(new RectF(rcGrph), this, Cmd_BodyGrph0 + D);
                int GrpMode = Info.GrpMode;
                EmgRecx mRec = mView.mEmgRecs[D];
                EmgTest mDoc = mView.mEmgTest[D];
                TS RefTs = mDoc.RefTs();
                int IntDps = EmgTest.IntDps(mRec.Dps);
                boolean IsFft = (GrpMode == GrpMode_Fft) ? true : false;
                // Updates the document's range calculations for the current mode before anything
                // reads its statistics below.
                mDoc.Range_CheckAndCalculate(mRec, mMode); // 데이터에 대한 RANGE 계산을 여기서 처리해준다.
                
                Utils.DrawRect(c, rcGrph, Color.BLACK, false, p);
                switch(GrpMode)
                {
                    case GrpMode_Raw: { Up_RenderRaw(c, p, true, D, rcGrph); break; }
                    case GrpMode_Rms: { Up_RenderRms(c, p, true, D, rcGrph); break; }
                    case GrpMode_Fft:
                    {
                        // The FFT is computed on demand when missing, then drawn under a light
                        // veil with the RMS trace on top without grids; if it is still missing
                        // after acquisition, an out-of-range notice is shown.
                        if(mDoc.FftArray == null) mDoc.Fft_Calculate(mRec);
                        if(mDoc.FftArray != null)
                        {
                            Up_RenderFft(c, p, D, rcGrph); Utils.DrawRect(c, rcGrph, 0x44ffffff, true, p);
                        }
                        else Utils.DrawRect(c, rcGrph, 0x88ffffff, true, p);
                        Up_RenderRms(c, p, false, D, rcGrph);
                        if(!mDoc.IsRunning() && mDoc.FftArray == null)
                        {
                            Rect rc = rcGrph;
                            p.setColor(Color.DKGRAY);
                            float TextS = Math.min(rc.width() / 25.0f, rc.height() / 5.0f);
                            p.setTextSize(TextS);
                            Utils.DrawTextSingle(c, rc.centerX(), rc.top + rc.height() * 0.25f, 17, "Out of evaluative range.", p);
                        }
                        break;
                    }
                    case GrpMode_Rth:
                    {
                        Up_RenderRmsThres(c, p, true, D, rcGrph);
                        break;
                    }
                }
                
                // 오른쪽 하단 : DPS값, 왼쪽 상단 : TDIV값, 그래프 모드 이름은 폭의 35% 위치에 표시된다.
                float InfoTextSize = Math.min(rcGrph.height() / 5.0f, rcGrph.width() / 25.0f);
                // Text size is capped by both a fifth of the height and a 25th of the width.
                float InfoTextMargX = rcGrph.width() * 0.10f;
                float InfoTextMargY = InfoTextSize * 0.10f;
                p.setTextSize(InfoTextSize);
                if(!IsFft)
                {
                    p.setColor(Color.GRAY);
                    String DpsText = String.format("DPS: %.1f", mRec.Dps);
                    
                    Utils.DrawTextSingle(c, rcGrph.right - InfoTextMargX, rcGrph.bottom - InfoTextMargY, 34, DpsText, p);
                    // TDIV is one tenth of the window in seconds, matching the 10 vertical
                    // divisions. The cached text is shared by all lanes and rebuilt when the
                    // window changes.
                    if(!uTimeWindowText.Check(RefTs.Window)) uTimeWindowText.Text(String.format("TDIV: %.1fs", RefTs.Window * 0.1f));
                    Utils.DrawTextSingle(c, rcGrph.left + InfoTextMargX, rcGrph.top + InfoTextMargY, 0, uTimeWindowText.Text(), p);
                }
                float InfoTextRawX = rcGrph.left + rcGrph.width() * 0.35f;
                String GrpModeName = mGrpModeNames[GrpMode];
                // Raw is labeled in blue, and the other views in dark red.
                int InfoTextColor = (GrpMode == GrpMode_Rth) ? Utils.Darken(Color.RED) : (GrpMode == GrpMode_Raw) ? Color.BLUE : Utils.Darken(Color.RED);
                p.setColor(InfoTextColor);
                if(IsFft)
                    Utils.DrawTextSingle(c, InfoTextRawX, rcGrph.top + InfoTextMargY, 1, GrpModeName, p);
                else
                    Utils.DrawTextSingle(c, InfoTextRawX, rcGrph.bottom - InfoTextMargY, 33, GrpModeName, p);
                
                // Grph Scale Drawing
                int GsclT = rcGrph.top;
                ACtrlUtil.ButtonFlatColor = mBodyConnColor;
                ACtrlUtil.ButtonTextColor = Color.BLACK;
                // The + button fills the top half of the lane beside the graph, and the - button
                // sits GsclLocalNegT lower.
                ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyGrphScalePos0 + D, GsclL, GsclT + 0, GsclR, GsclT + 0 + GsclHalfH, "+", ((UiDownId == (Cmd_BodyGrphScalePos0 + D)) ? 1.0f : 0.0f));
                ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyGrphScaleNeg0 + D, GsclL, GsclT + GsclLocalNegT, GsclR, GsclT + GsclLocalNegT + GsclHalfH, "-", ((UiDownId == (Cmd_BodyGrphScaleNeg0 + D)) ? 1.0f : 0.0f));
                
                //
                // Info Drawing
                float ApplyMvic = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
                // Each statistic is reformatted only when its cached value reports a change, and
                // the combined info text is rebuilt only if at least one changed.
                if (mMode == Mode_MuscleActivity) // 개별채널상태표시 - 최대/최소/평균/현재위치의 RMS값과 %MVIC 값의 표시
                {
                    // %MVIC = ( RMS / MVIC )×100 (%)
                    boolean PropChanged = false;
                    if(!Info.uMaMinRms.Check(mDoc.RngStats_Min)) { PropChanged = true; Info.uMaMinRms.Text(String.format("%.1f", mDoc.RngStats_Min) + "㎶"); }
                    if(!Info.uMaMaxRms.Check(mDoc.RngStats_Max)) { PropChanged = true; Info.uMaMaxRms.Text(String.format("%.1f", mDoc.RngStats_Max) + "㎶"); }
                    if(!Info.uMaAvrRms.Check(mDoc.RngStats_Avr)) { PropChanged = true; Info.uMaAvrRms.Text(String.format("%.1f", mDoc.RngStats_Avr) + "㎶"); }
                    // In Range mode the point value is replaced by -1 and shown as a dash, since
                    // no single point is selected.
                    if(!Info.uMaOneRms.Check(AIdex.mRangeMode ? -1 : mDoc.m1.VarOne)) { PropChanged = true; Info.uMaOneRms.Text(AIdex.mRangeMode ? "-㎶" : (String.format("%.1f", mDoc.m1.VarOne) + "㎶")); }
                    
                    // Converts RMS to percent of the MVIC in use. Example: an MVIC of 200 makes a
                    // maximum of 150 read 75.0%.
                    float ToRto = 100.0f / ApplyMvic; // RMS -> RTO 변환계수
                    if(!Info.uMaMinRto.Check(mDoc.RngStats_Min * ToRto)) { PropChanged = true; Info.uMaMinRto.Text(String.format("%.1f", mDoc.RngStats_Min * ToRto) + "%"); }
                    if(!Info.uMaMaxRto.Check(mDoc.RngStats_Max * ToRto)) { PropChanged = true; Info.uMaMaxRto.Text(String.format("%.1f", mDoc.RngStats_Max * ToRto) + "%"); }
                    if(!Info.uMaAvrRto.Check(mDoc.RngStats_Avr * ToRto)) { PropChanged = true; Info.uMaAvrRto.Text(String.format("%.1f", mDoc.RngStats_Avr * ToRto) + "%"); }
                    if(!Info.uMaOneRto.Check(AIdex.mRangeMode ? -1 : mDoc.m1.VarOne * ToRto)) { PropChanged = true; Info.uMaOneRto.Text(AIdex.mRangeMode ? "-%" : (String.format("%.1f", mDoc.m1.VarOne * ToRto) + "%")); }
                    if(PropChanged) Info.uMaInfo.Map("Text", String.format("Mean: %s(%s)\nMax: %s(%s)\r\nMin: %s(%s)\r\nPoint: %s(%s)", Info.uMaAvrRms.Text(), Info.uMaAvrRto.Text(), Info.uMaMaxRms.Text(), Info.uMaMaxRto.Text(), Info.uMaMinRms.Text(), Info.uMaMinRto.Text(), Info.uMaOneRms.Text(), Info.uMaOneRto.Text()));
                    
                    PropChanged = false;
                    if(!Info.uMaMvic.Check(Info.mMvic)) { PropChanged = true; Info.uMaMvic.Text(String.format("%.1f", Info.mMvic)); }
                    if(!Info.uMaMvicTemp.Check(Info.mMvicTemp)) { PropChanged = true; Info.uMaMvicTemp.Text(String.format("%.1f", Info.mMvicTemp)); }
                    // The MVIC button shows the estimate in parentheses only while one exists.
                    if(PropChanged)
                        if(Info.mMvicTemp == 0)
                            Info.uMaMvicInfo.Map("Text", String.format("MVIC:\r\n%s", Info.uMaMvic.Text()) + "㎶");
                        else
                            Info.uMaMvicInfo.Map("Text", String.format("MVIC:\r\n%s\r\n(%s)", Info.uMaMvic.Text(), Info.uMaMvicTemp.Text()) + "㎶");
                    
                    ACtrlUtil.ButtonFlatColor = mBodyMvicColor;
                    ACtrlUtil.ButtonTextColor = Color.BLACK;
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyUser0 + D, UserL, rcInfo.top, UserR, rcInfo.bottom, Info.uMaMvicInfo.Text(), ((UiDownId == (Cmd_BodyUser0 + D)) ? 1.0f : 0.0f));
                    
                    ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
                    ACtrlUtil.ButtonTextColor = Color.WHITE;
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom, Info.uMaInfo.Text(), ((UiDownId == (Cmd_BodyInfo0 + D)) ? 1.0f : 0.0f));
                }
                else if(mMode == Mode_ReactionTime)
                {
                    // SD 배수는 사용자가 직접 설정 가능
                    if(!Info.uRtSdMul.Check(mDoc.m2.CfgSd)) Info.uRtSdMul.Text(String.format("%d SD", mDoc.m2.CfgSd));
                    // The reaction-time validation reports changes, and the info text is rebuilt
                    // only then or on the first frame.
                    boolean PropChanged = mDoc.m2.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic);
                    if(mFirstRender || PropChanged) Info.uRtInfo.Map("Text", String.format("Reference Value: %s\r\nStimulation Time: %s\r\nReaction Time: %s", mDoc.m2.uVarRef.Text(), mDoc.m2.uVarStmTime.Text(), mDoc.m2.uVarRacTime.Text()));
                    
                    ACtrlUtil.ButtonFlatColor = mBodyRtSdColor;
                    ACtrlUtil.ButtonTextColor = Color.BLACK;
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyUser0 + D, UserL, rcInfo.top, UserR, rcInfo.bottom, Info.uRtSdMul.Text(), ((UiDownId == (Cmd_BodyUser0 + D)) ? 1.0f : 0.0f));
                    
                    ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
                    ACtrlUtil.ButtonTextColor = Color.WHITE;
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom, Info.uRtInfo.Text(), ((UiDownId == (Cmd_BodyInfo0 + D)) ? 1.0f : 0.0f));
                }
                else
                {
                    boolean PropChanged = false;
                    for(int E = 0; E < 5; E++)
                        if(!Info.uMfRatios[E].Check(mDoc.Win_RatioIndices[E])) {
                            PropChanged = true;
                            // Each ratio point is shown as seconds after the RMS maximum, and 0
                            // means not found. Example: index 3500, maximum at 1000 and 1000
                            // samples per second gives 2.50s.
                            Info.uMfRatios[E].Text(mDoc.Win_RatioIndices[E] == 0 ? "N/A" : String.format("%.2fs", (float)(mDoc.Win_RatioIndices[E] - mDoc.Win_MaxIdx) / IntDps)); }
                    if(PropChanged)
                    {
                        StringBuilder sb = new StringBuilder();
                        for(int E = 0; E < 5; E++)
                        {
                            // Labels run 90% down to 50%; entries are separated by spaces with a
                            // line break after the third, giving two lines.
                            sb.append("" + (90 - E * 10) + "%: " + Info.uMfRatios[E].Text() + (E < 4 ? (((E % 3 == 2) ? "\r\n" : " ")) : ""));
                        }
                        Info.uMfInfo.Map("Text", sb.toString());
                    }
                    
                    ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
                    ACtrlUtil.ButtonTextColor = Color.WHITE;
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom, Info.uMfInfo.Text(), ((UiDownId == (Cmd_BodyInfo0 + D)) ? 1.0f : 0.0f));
                }
            }
        }
    }
    
    /**
     * Scratch tables rebuilt every frame: _EnabledDevs lists channels in lane order, and
     * _DeviceToLane maps a channel to its lane or -1.
     */
    private final int[] _EnabledDevs = new int[NumDevsMax];
    private final int[] _DeviceToLane = new int[NumDevsMax];
    
    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        // Saves the static button colors that the panels overwrite, and finally restores them even
        // when drawing throws.
        ACtrlUtil.Save();
        try
        {
            // Layout작업처리(Enabled가 변한 경우 필요하다.)
            int NumEnabled = 0;
            // Lanes are numbered in channel order over the enabled channels. Example: with
            // channels 0, 2 and 5 on, channel 2 is lane 1 and channel 1 maps to -1.
            for(int D = 0; D < NumDevsMax; D++)
                if(mInfos[D].mEnabled)
                {
                    _DeviceToLane[D] = NumEnabled;
                    _EnabledDevs[NumEnabled++] = D;
                }
                else _DeviceToLane[D] = -1;
            // A change in the enabled count relays the page out and invalidates regions, so the
            // per-lane rectangles and touch regions match the new lanes.
            if(NumEnabled != mLayoutNumLanes)
            {
                DoLayout(NumEnabled);
                Ctrl_InvalidateCommands();
            }
            
            // Mode설정제어판
            DrawModePanel(c, p, UiRoot, UiDown);
            // Panels are drawn after layout, because they read the lane rectangles and lane tables
            // set above.
            DrawToolPanel(c, p, UiRoot, UiDown);
            if(UiRoot.FindFast(this, Cmd_Sect) == null)
            {
                UiRoot.Add(new RectF(lSect), this, Cmd_Sect);
            }
            DrawSect(c, p);

            if(UiRoot.FindFast(this, Cmd_Time) == null)
                UiRoot.Add(new RectF(lTime), this, Cmd_Time);
            // DrawTime reads the first enabled channel, so it relies on the lane table built
            // above.
            DrawTime(c, p);
            
            // Body
            DrawBodyPanel(c, p, UiRoot, UiDown);
            
            // 첫 렌더링이 끝났음을 표시한다.
            mFirstRender = false;
        }
        catch(Exception Ex)
        {
            // A failing frame is logged and skipped, and mFirstRender then stays true for the next
            // frame.
            TLog.logException(Ex);
        }
        finally
        {
            ACtrlUtil.Load();
        }
    }
    
    /**
     * Reused scratch arrays for DrawSect, cleared on each call, so drawing allocates nothing here.
     */
    private final ADocx[] __Docs = new ADocx[NumDevsMax];
    private final Rect[] __rc2s = new Rect[NumDevsMax];
    private final int[] __Grps = new int[NumDevsMax];
    private void DrawSect(Canvas c, Paint p)
    {
        // Gathers the lanes whose view is not FFT, because spectra have no time range to select,
        // and hands them to the shared range renderer.
        if(mLayoutNumLanes > 0)
        {
            Arrays.fill(__Docs, null);
            Arrays.fill(__rc2s, null);
            Arrays.fill(__Grps, 0);
            int NumDocs = 0;
            for(int L = 0; L < mLayoutNumLanes; L++)
            {
                int D = _EnabledDevs[L];
                if(mInfos[D].GrpMode != GrpMode_Fft) // FFT 모드로 설정된 채널은 범위를 선택할 필요가 없다.
                {
                    __Docs[NumDocs] = mView.mEmgTest[D];
                    __rc2s[NumDocs] = lGrphs[L];
                    __Grps[NumDocs] = mInfos[D].GrpMode;
                    NumDocs++;
                }
            }
            // The last argument is false in Reaction Time, which changes how the shared renderer
            // treats that mode.
            AFragDiagEmgTest.RenderRngRect(c, p, mWindow, lSect, __rc2s, __Docs, NumDocs, AIdex.mAppTs, uiRangePicker, uiSelectPicker, mMode, __Grps, mMode != Mode_ReactionTime);
        }
    }
    
    /**
     * Draws the time axis for the first enabled channel: the background, event ticks, three axis
     * labels and scroll arrows.
     */
    private void DrawTime(Canvas c, Paint p)
    {
        Rect rc = lTime;
        int rw = rc.width(), rh = rc.height();
        
        int D = _EnabledDevs[0];
        EmgRecx mRec = mView.mEmgRecs[D];
        EmgTest mDoc = mView.mEmgTest[D];
        int GrpMode = mInfos[D].GrpMode;
        int IntDps = EmgTest.IntDps(mRec.Dps);
        
        // The axis turns red with white text while it is being dragged.
        boolean Ctrling = (Up_CtrlCmd == Cmd_Time);
        
        Utils.DrawRect(c, rc, Ctrling ? Color.RED : Color.LTGRAY, true, p);
        // When the first channel shows FFT with no spectrum yet, only the background is drawn.
        if(GrpMode == GrpMode_Fft && mDoc.FftArray == null)
        {
            // NOP
        }
        else
        {
            //
            // 타임 틱 - 사용자순간표시 이벤트를 보여주는 렌더링 루틴이다.
            Bitmap Tick = GetAutoBmp("EmgxTick");
            if(Tick == null)
            {
                // The tick image is scaled to 96% of the minimum time-band height once and cached.
                int TickH = Math.round(MinTimeH * 0.96f);
                Tick = Utils.GetBitmapA(mActivity, "emgx/tick.png");
                // The width is forced odd so the image has a center column. Example: 14 becomes
                // 15, and 13 stays 13.
                int TickW = (Tick.getWidth() * TickH / Tick.getHeight()) | 1; // MakeItOdd
                Tick = Utils.ScaleBitmap(Tick, TickW, TickH);
                AddAutoRes("EmgxTick", Tick);
            }
            
            TS RefTs = AIdex.mAppTs;
            
            //
            // Draw Ticks
            if(NumTicks > 0)
            {
                p.setAlpha(255);
                // Drawing is clipped to the axis so ticks scrolled out of view do not spill into
                // other bands.
                c.save(2); // clip save flag
                c.clipRect(rc);
                int TickT = rc.top + (rh - Tick.getHeight()) / 2;
                for(int iTick = 0; iTick < NumTicks; iTick++)
                {
                    float Secs = mTickMils[iTick] / 1000.0f;
                    UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(), Secs, rc, false);
                    // Each tick's offset from the start of play is converted to seconds and mapped
                    // through the shared time state to a pixel, and the image is centered there.
                    float TickX = UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(), Secs, rc, false);
                    c.drawBitmap(Tick, TickX - Tick.getWidth() * 0.5f, TickT, p);
                }
                c.restore();
            }
            
            //
            // Draw Axis Texts
            int InfoColor = Ctrling ? Color.WHITE : Color.BLACK;
            float TextSize = Math.min(rw / 25.0f, rh * 0.8f);
            // The FFT label set depends on spectrum length: 500 bins give 0, 250 and 500 Hz,
            // otherwise 0, 500 and 1000 Hz.
            int FftLength = (mDoc.FftArray == null) ? 500 : mDoc.FftArray.length;
            float TextY = rc.exactCenterY();
            float Text1X = rc.left + 0.5f * TextSize, Text2X = rc.exactCenterX(), Text3X = rc.right - 0.5f * TextSize;
            p.setTextSize(TextSize); p.setColor(InfoColor);
            for(int iText = 0; iText < 3; iText++)
            {
                float Pixels, TextX; int TextAnchor;
                // Labels sit at the left edge, center and right edge of the axis, each with its
                // own anchor.
                if(iText == 0) { Pixels = 0; TextX = Text1X; TextAnchor = 16; }
                else if(iText == 1) { Pixels = rw / 2; TextX = Text2X; TextAnchor = 17; }
                else { Pixels = rw; TextX = Text3X; TextAnchor = 18; }
                
                if(GrpMode == GrpMode_Fft)
                {
                    String Text;
                    if(iText == 0) Text = "0Hz";
                    else if(iText == 1) Text = (FftLength == 500) ? "250Hz" : "500Hz";
                    else Text = (FftLength == 500) ? "500Hz" : "1000Hz";
                    Utils.DrawTextSingle(c, TextX, TextY, TextAnchor, Text, p);
                }
                else
                {
                    // Converts the label's pixel to seconds through the same mapping the graphs
                    // use.
                    float Secs = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left + Pixels, rc, false);
                    // Formats seconds with two decimals by hand, padding the fraction with a zero.
                    // Example: -1.05 becomes -105, a sign is added and 105 splits into 1 and 5,
                    // giving -1.05; 2.5 gives 2.50.
                    int IntSecs = Math.round(100 * Secs); boolean Negative = (IntSecs < 0); if(Negative) IntSecs = -IntSecs;
                    int IntFrac = IntSecs % 100; IntSecs /= 100;
                    String Text = Negative ? ("-" + IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac) : (IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac);
                    Utils.DrawTextSingle(c, TextX, TextY, TextAnchor, Text, p);
                }
            }
            
            // The arrows sit 3.5 text sizes inward from the outer labels.
            Utils.DrawTextSingle(c, Text1X + 3.5f * TextSize, TextY, 16, "⇦", p);
            Utils.DrawTextSingle(c, Text3X - 3.5f * TextSize, TextY, 18, "⇨", p);
        }
    }
    
    // PagedCacheFile의 값을 직접 읽어오는 함수들
    // 그래프의 렌더링에서 매번 처리되는 작업이므로 Function In Line 처리를 해버리도록 한다.
    static int Cache_Int16(PagedCacheFile Cache, int ix)
    {
        // Reads the ix-th little-endian 16-bit sample from a paged cache. The byte offset is ix*2,
        // its page is offset >>> mPageSizeBits, and the offset within the page is masked. The
        // element must lie inside one page.
        int FilePos = (ix + ix);  // ix * sizeof(short)
        int iPage = (FilePos >>> Cache.mPageSizeBits);
        // A page is fetched only when it differs from the last one used, so sequential reads
        // mostly stay in the current page.
        if(Cache.mPagePrev != iPage) Cache.GetLive(iPage);
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = (FilePos & Cache.mPageSizeMask);
        // The low byte comes first; the cast to short sign-extends. Example: bytes 0xff, 0xff give
        // 65535 and then -1.
        int UInt16Val = ((CacheBuf[CachePos + 1] & 0xff) << 8) + ((CacheBuf[CachePos + 0] & 0xff) << 0);
        return (short)UInt16Val;
    }
    /**
     * Same paging as Cache_Int16 with a 4-byte stride, assembling a little-endian 32-bit value.
     */
    static int Cache_Int32(PagedCacheFile Cache, int ix)
    {
        int FilePos = (ix << 2);
        int iPage = (FilePos >>> Cache.mPageSizeBits);
        if(Cache.mPagePrev != iPage) Cache.GetLive(iPage);
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = (FilePos & Cache.mPageSizeMask);
        int Int32Val = ((CacheBuf[CachePos + 3] & 0xff) << 24) + ((CacheBuf[CachePos + 2] & 0xff) << 16) + ((CacheBuf[CachePos + 1] & 0xff) << 8) + ((CacheBuf[CachePos + 0] & 0xff) << 0);
        return Int32Val;
    }
    /**
     * Reads 4 little-endian bytes like Cache_Int32 and reinterprets the bits as a float; the RMS
     * pools are read this way.
     */
    static float Cache_Float(PagedCacheFile Cache, int ix)
    {
        int FilePos = (ix << 2);
        int iPage = (FilePos >>> Cache.mPageSizeBits);
        if(Cache.mPagePrev != iPage) Cache.GetLive(iPage);
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = (FilePos & Cache.mPageSizeMask);
        int Int32Val = ((CacheBuf[CachePos + 3] & 0xff) << 24) + ((CacheBuf[CachePos + 2] & 0xff) << 16) + ((CacheBuf[CachePos + 1] & 0xff) << 8) + ((CacheBuf[CachePos + 0] & 0xff) << 0);
        return Float.intBitsToFloat(Int32Val);
    }
    
    /**
     * Draws one trace across rc plus optional grids. VScale data units fill the height, GOff sets
     * the baseline as a fraction of the height, and DOff is subtracted from each sample. DataType
     * 0 reads the 16-bit raw pool, 1 the float RMS pool, and 10 the RMS pool as percent of MVIC;
     * any other value draws nothing.
     */
    void Up_RenderGraph(Canvas c, Paint p, Rect rc,
                        int DataType, float VScale, float GOff, float DOff, // DataType: 0=Raw, 1=RMS, 10=MVIC 대비 RMS(%)
                        int NumVerticesMax, // 화면에 그리는 VertexSamples수를 제한해줌
                        int LineColor, float LineWidth, // 기본라인그래프
                        int NumVGrids, int VGridLineColor, int VGridTextColor, boolean VGridTextLeft, boolean VGridUnitInteger, // 가로 눈금선 및 눈금값
                        int NumHDivs, int HDivLineColor, // 세로 눈금선
                        int D)
    {
        // Utilities
        EmgRecx mRec = mView.mEmgRecs[D];
        EmgTest mDoc = mView.mEmgTest[D];
        int rw = rc.width(), rh = rc.height();
        // Negative because screen y grows downward. Example: a height of 200, VScale 500 and GOff
        // 0.5 put 0 at mid-height and +250 at the top edge.
        float SclY = -rh / VScale;
        int AddX = rc.left, AddY = Math.round(rc.bottom - 1 - rh * GOff);
        TS RefTs = AIdex.mAppTs;
        
        // Action Part
        synchronized(mRec.Dat_Sync)
        {
            // Holds the record's data lock while reading so the pools are not read mid-write;
            // exactly one of SPoolBuf and FPoolBuf is set.
            PagedCacheFile SPoolBuf, FPoolBuf;
            if(DataType == GrpMode_Raw) { SPoolBuf = mRec.Dat_PoolFile.fm; FPoolBuf = null; }
            else if(DataType == GrpMode_Rms) { SPoolBuf = null; FPoolBuf = mRec.Rms_PoolFile.fm; }
            else if(DataType == 10) { SPoolBuf = null; FPoolBuf = mRec.Rms_PoolFile.fm; }
            else return;
            // Percent conversion for DataType 10 uses the same MVIC as the info panel.
            float Thres = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
            float ToThresRatio = 100.0f / Thres;
            // Index span actually drawn; the raw auto-offset averages over it, and -1 means
            // nothing was drawn.
            int SumDataBeg = -1, SumDataEnd = -1;
            
            //
            // 실제 Vertex단위로 Graph Line을 그려내주는 부분이다.
            boolean FirstVertex = true;
            // The paint's style and stroke width are restored after drawing, because the same
            // Paint is shared by the whole frame.
            Paint.Style RStyle = Paint.Style.STROKE; Paint.Style OStyle = p.getStyle(); if(OStyle != RStyle) p.setStyle(RStyle);
            float OStrokeW = p.getStrokeWidth(); p.setStrokeWidth(LineWidth);
            
            float x2 = 0, y2 = 0; p.setColor(LineColor);
            c.save(2); c.clipRect(rc); {
                
                // One vertex per pixel at most, further capped by NumVerticesMax.
                int NumVertexSamples = Math.min(rw, NumVerticesMax);
                // Data index at the left edge; in compressed mode it marks where the first
                // vertex's sample scan begins.
                int DataFrom = Math.max(0, Math.round(UiProcessor.PixelsToData(RefTs, mRec, rc.left, rc, false))); // 화면 시작부위에 해당하는 데이터 인덱스
                boolean CompForLow = true; // Compress시에만 의미를 갖는 값으로 vertex마다 번갈아 바뀐다.
                // With this set to true the CompForLow check below is bypassed, so every sample
                // competes on absolute deviation.
                boolean CompSinWidthMajor = true; // True이면 무조건 MaxSinWidth를 기준으로 보여준다.
                float CompFilterd = 0, CompFilterCoef2 = 0, CompFilterCoef1;
                // Samples visible across the window; more samples than vertices switches to
                // compressed drawing, and the filter weight is the ratio. Example: 10000 samples
                // over 600 vertices gives a weight of 0.06.
                float _Dpp = mRec.TimeToData(RefTs.Window);
                CompFilterCoef2 = Math.min(1.0f, NumVertexSamples / _Dpp);
                CompFilterCoef1 = 1.0f - CompFilterCoef2;
                boolean IsCompressed = (_Dpp > NumVertexSamples) ? true : false;
                
                // 먼저 음수구간만 스킵해주는 부분
                int iVert;
                // Skips leading vertices that map before the first sample, so drawing starts at
                // data index 0.
                for(iVert = 0; iVert <= NumVertexSamples; iVert++)
                {
                    float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * (iVert + 0) / NumVertexSamples, rc, false);
                    if(fIndex >= 0) break;
                }
                
                if(IsCompressed)
                {
                    // Compressed drawing: each vertex scans every sample since the previous vertex
                    // and picks the one furthest from a running low-pass value. Short spikes then
                    // survive decimation instead of being lost between vertices.
                    for(;iVert <= NumVertexSamples; iVert++)
                    {
                        // Get Start/Finish and Lerp value
                        float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * (iVert + 0) / NumVertexSamples, rc, false);
                        // Stops at the newest recorded sample, so a live trace ends where data
                        // ends.
                        if(fIndex > mRec.Dat_Read - 1) break;
                        int ix = (int)fIndex;
                        
                        // Collect Datas
                        if(SumDataBeg < 0) SumDataBeg = ix; if(SumDataEnd < ix) SumDataEnd = ix;
                        
                        // Draw Data - 구간 안에서 필터값과 가장 크게 벗어난 값을 대표값으로 쓴다.
                        float Data = (SPoolBuf != null) ? Cache_Int16(SPoolBuf, ix) : Cache_Float(FPoolBuf, ix);
                        if(DataType == 10) Data *= ToThresRatio;
                        float MaxSinWidth = 0;
                        // On the first vertex DataFrom may lie after ix, and the min keeps the
                        // range valid; later vertices scan DataFrom..ix.
                        for(int i = Math.min(ix, DataFrom); i <= ix; i++)
                        {
                            float Data2 = (SPoolBuf != null) ? Cache_Int16(SPoolBuf, i) : Cache_Float(FPoolBuf, i);
                            if(DataType == 10) Data2 *= ToThresRatio;
                            CompFilterd = CompFilterd * CompFilterCoef1 + Data2 * CompFilterCoef2;
                            float SinDiff = Data2 - CompFilterd; float SinWidth = (SinDiff < 0) ? (-SinDiff) : (SinDiff);
                            if(!CompSinWidthMajor) if(CompForLow != (SinDiff < 0)) continue;
                            if(SinWidth > MaxSinWidth) { MaxSinWidth = SinWidth; Data = Data2; }
                        }
                        CompForLow = !CompForLow;
                        // The next vertex scans only samples not yet seen.
                        DataFrom = ix + 1;
                        
                        // Store & Draw
                        float x1 = x2, y1 = y2; x2 = AddX + (rw - 1) * iVert / NumVertexSamples; y2 = AddY + (Data - DOff) * SclY;
                        // The first vertex only sets the pen position, and each later vertex draws
                        // a segment from the previous one.
                        if(FirstVertex) FirstVertex = false;
                        else c.drawLine(x1, y1, x2, y2, p);
                    }
                }
                else
                {
                    // Sparse drawing: each vertex samples the data at its fractional index with
                    // linear interpolation between neighbors.
                    for(;iVert <= NumVertexSamples; iVert++)
                    {
                        // Get Start/Finish and Lerp value
                        float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * (iVert + 0) / NumVertexSamples, rc, false);
                        if(fIndex > mRec.Dat_Read - 1) break;
                        int ix = (int)fIndex;
                        // The upper neighbor is clamped to the last sample so interpolation never
                        // reads past recorded data.
                        int idxLo = ix + 0, idxHi = ix + 1; if(idxHi >= mRec.Dat_Read) idxHi = mRec.Dat_Read - 1;
                        
                        // Collect Datas
                        if(SumDataBeg < 0) SumDataBeg = idxLo; if(SumDataEnd < idxHi) SumDataEnd = idxHi;
                        
                        // Draw Data
                        float fLerp = fIndex - ix; if(fLerp < 0) fLerp = 0; else if(fLerp > 1) fLerp = 1;
                        // Interpolates between the two neighbors. Example: index 10.25 takes 75%
                        // of sample 10 and 25% of sample 11.
                        float Data1, Data2; if(SPoolBuf != null) { Data1 = Cache_Int16(SPoolBuf, idxLo); Data2 = Cache_Int16(SPoolBuf, idxHi); } else { Data1 = Cache_Float(FPoolBuf, idxLo); Data2 = Cache_Float(FPoolBuf, idxHi); }
                        float Data = Data1 + (Data2 - Data1) * fLerp;
                        if(DataType == 10) Data *= ToThresRatio;
                        // Store & Draw
                        float x1 = x2, y1 = y2; x2 = AddX + (rw - 1) * iVert / NumVertexSamples; y2 = AddY + (Data - DOff) * SclY;
                        if(FirstVertex) FirstVertex = false;
                        else c.drawLine(x1, y1, x2, y2, p);
                    }
                }
            }
            c.restore();
            if(OStyle != RStyle) p.setStyle(OStyle); p.setStrokeWidth(OStrokeW);
            
            // RAW그래프인 경우 보여지는 데이터의 평균을 통해 Offset을 자동적으로 조절해준다.
            if(DataType == GrpMode_Raw)
            {
                // With auto offset on, the raw offset moves 5% of the way toward the mean of the
                // visible samples each frame. Example: offset 0 and mean 100 give 5, then 9.75,
                // settling near 100.
                if(mDoc.RawOffsetAuto && SumDataBeg >= 0)
                {
                    // Summarize
                    long Sum = 0;
                    SPoolBuf.position(SumDataBeg);
                    for(int si = SumDataBeg; si <= SumDataEnd; si++)
                        Sum += SPoolBuf.getShort();
                    
                    // Adjusting
                    float Avr = (float)(Sum / (double)(SumDataEnd - SumDataBeg + 1));
                    mDoc.RawOffset += (Avr - mDoc.RawOffset) * 0.05f;
                }
            }
        }
        
        // 수직 눈금선
        if(NumHDivs > 0)
        {
            // Vertical division lines at each 1/NumHDivs of the width, starting at the left edge.
            p.setColor(HDivLineColor);
            for(int iDiv = 0; iDiv < NumHDivs; iDiv++)
            {
                int x = rc.left + rw * iDiv / NumHDivs;
                c.drawLine(x, rc.top, x, rc.bottom - 1, p);
            }
        }
        if(NumVGrids > 0)
        {
            // Horizontal grid lines sit at (i+1)/(N+1) of the height. Labels show the data value
            // there, and the line is shortened by four text sizes on the labeled side.
            float TextSize = Math.min(rw / 25.0f, (float)rh / NumVGrids * 0.5f);
            float TextX, LineL, LineR; if(VGridTextColor == 0) { TextX = 0; LineL = rc.left; LineR = rc.right - 1; } else if(VGridTextLeft) { TextX = rc.left + 2.0f * TextSize; LineL = rc.left + 4.0f * TextSize; LineR = rc.right - 1; } else { TextX = rc.right - 2.0f * TextSize; LineL = rc.left; LineR = rc.right - 4.0f * TextSize; }
            float ZeroY = rh * GOff;
            p.setTextSize(TextSize);
            for(int iGrid = 0; iGrid < NumVGrids; iGrid++)
            {
                // Calculate
                float y = rh * ((float)(iGrid + 1) / (NumVGrids + 1));
                // Converts a grid height back to data units. Example: raw view with 3 lines,
                // height 200, GOff 0.5 and VScale 500 gives -125, 0 and 125.
                float Units = DOff + (y - ZeroY) * VScale / rh;
                float OutY = rc.bottom - 1 - y;
                // Draw line
                if(VGridLineColor != 0) { p.setColor(VGridLineColor); c.drawLine(LineL, OutY, LineR, OutY, p); }
                // Draw text
                if(VGridTextColor != 0)
                {
                    String Text;
                    // %MVIC labels get a percent sign; the others are microvolts, whole or with
                    // one decimal.
                    if(DataType == 10)
                        Text = String.format("%.1f", Units) + "%";
                    else
                    {
                        if(VGridUnitInteger)
                            Text = Math.round(Units) + "㎶";
                        else
                            Text = String.format("%.1f", Units) + "㎶";
                    }
                    p.setColor(VGridTextColor);
                    Utils.DrawTextSingle(c, TextX, OutY, 17, Text, p);
                }
            }
        }
    }
    /**
     * Raw trace: baseline at mid-height, offset by the document's raw offset, with three labeled
     * grid lines on the left and ten divisions.
     */
    void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY, int D, Rect rc)
    {
        // Utilities
        EmgTest mDoc = mView.mEmgTest[D];
        boolean Ctrling = (mUiCtrlDevice == D);
        int NumVerticesMax = Up_NumVertexSamples_Raw / 8;
        // Line width is 0.75% of the height, clamped to 1..3 pixels.
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
        int VGridTextColor = Ctrling ? Color.RED : Up_RawGridTextColor;
        
        Up_RenderGraph(c, p, rc,
                GrpMode_Raw, mDoc.RawScale, 0.5f, mDoc.RawOffset,
                NumVerticesMax, 0xff4488ff, LineWidth,
                3, Color.LTGRAY, VGridTextColor, true, false,
                10, Color.LTGRAY, D);
    }
    
    /**
     * Draws the spectrum as filled bars scaled by FftScale10 / 10 at full height, plus a scale
     * label.
     */
    void Up_RenderFft(Canvas c, Paint p, int D, Rect rc)
    {
        // Utilities
        EmgTest mDoc = mView.mEmgTest[D];
        int rw = rc.width(), rh = rc.height();
        float[] Fft = mDoc.FftArray;
        // FftScale10 holds ten times the full-height value. Example: 100 means a magnitude of 10
        // reaches the top.
        float InvFftScale = 1.0f / (mDoc.FftScale10 * 0.1f);
        // Bar width is the rounded-up width per bin. Example: 600 pixels over 500 bins gives 2.
        int NumFfts = Fft.length, MaxFfti = NumFfts - 1, BarWidth = (rw + NumFfts - 1) / NumFfts;
        
        //
        c.save(2);
        c.clipRect(rc); {
            Paint.Style OldStyle = p.getStyle(); Paint.Style NewStyle = Paint.Style.FILL; if(OldStyle != NewStyle) p.setStyle(NewStyle);
            int rl = rc.left, rt = rc.top, rr = rc.right, rb = rc.bottom;
            
            // Grid
            p.setColor(Color.LTGRAY);
            // Nine vertical strips one bar wide mark tenths of the width, and three 1-pixel lines
            // mark quarters of the height.
            for(int i = 1; i < 10; i++)
            {
                int x = rl + rw * i / 10;
                c.drawRect(x, rt, x + BarWidth, rb, p);
            }
            for(int i = 1; i < 4; i++)
            {
                int y = rb - rh * i / 4;
                c.drawRect(rl, y, rr, y + 1, p);
            }
            
            // Bars
            for(int i = 0; i < NumFfts; i++)
            {
                int x = rl + rw * i / NumFfts;
                // Clamped to one pixel above the bottom so even an empty bin shows a sliver.
                int y = Math.min(rb - 1, Math.round(rb - rh * (Fft[i] * InvFftScale)));
                
                // Color - 인덱스에 따라 하늘색에서 보라색으로 변한다.
                int Step8 = i * 0x100 / MaxFfti;
                // Bar color blends from the first to the last bin: red rises 0 to 170 while green
                // falls 170 to 0, and blue stays at 255.
                int ColorR = (((Step8 * 170) >> 8) + 0) << 16;
                int ColorG = (((Step8 * -170) >> 8) + 170) << 8;
                @SuppressWarnings("UnnecessaryLocalVariable")
                int ColorB = (((Step8 * 0) >> 8) + 255) << 0;
                int BarColor = Color.BLACK + ColorR + ColorG + ColorB;
                
                p.setColor(BarColor);
                c.drawRect(x, y, x + BarWidth, rb, p);
            }
            
            if(OldStyle != NewStyle) p.setStyle(OldStyle);
        }
        
        //
        // Draw Info
        if(FftScaleStr_Val != mDoc.FftScale10)
        {
            // The scale label is rebuilt only when FftScale10 changes. Example: 125 becomes 12.5.
            FftScaleStr_Val = mDoc.FftScale10;
            FftScaleStr_Str = "" + (FftScaleStr_Val / 10) + "." + (FftScaleStr_Val % 10);
        }
        p.setColor(Color.BLACK);
        float TextS = Math.min(rw / 25.0f, rh / 5.0f);
        p.setTextSize(TextS);
        Utils.DrawTextSingle(c, rc.right - 0.25f * TextS, rc.top + 0.25f * TextS, 2, FftScaleStr_Str, p);
        Utils.DrawTextSingle(c, rc.centerX(), rc.top + rh * 0.25f, 17, FftMidHzStr_Str, p);
        
        c.restore();
    }
    protected String FftScaleStr_Str = "";
    /**
     * Starts at a value FftScale10 is not expected to hold, so the first FFT frame builds the
     * label.
     */
    protected int FftScaleStr_Val = -0x7fff;
    protected String FftMidHzStr_Str = "";
    protected int FftMidHzStr_Val = -0x7fff;
    
    /**
     * RMS trace with its baseline at the bottom and no offset; WithGrids is false when drawn over
     * an FFT.
     */
    void Up_RenderRms(Canvas c, Paint p, boolean WithGrids, int D, Rect rc)
    {
        // Utilities
        EmgRecx mRec = mView.mEmgRecs[D];
        EmgTest mDoc = mView.mEmgTest[D];
        TS RefTs = AIdex.mAppTs;
        boolean Ctrling = (mUiCtrlDevice == D);
        int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
        int VGridTextColor = Ctrling ? Color.RED : Up_RmsGridTextColor;
        float VScale = mDoc.RmsScale;
        
        Up_RenderGraph(c, p, rc,
                GrpMode_Rms, VScale, 0, 0,
                NumVerticesMax, Color.RED, LineWidth,
                WithGrids ? 3 : 0, Color.LTGRAY, VGridTextColor, false, false,
                WithGrids ? 10 : 0, Color.LTGRAY, D);
        // MuscleFatigue 모드에서 측정이 끝나면 비율 지점들과 최대값 지점을 표시한다.
        if(mMode == Mode_MuscleFatigue && !mDoc.IsRunning())
        {
            // After a Muscle Fatigue measurement ends, circles mark the five ratio points in grey
            // and the maximum in magenta; an index of 0 is skipped.
            int rw = rc.width(), rh = rc.height();
            Paint.Style OStyle = p.getStyle();
            p.setStyle(Paint.Style.STROKE);
            float OStrokeW = p.getStrokeWidth();
            float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f));
            float Radius = rc.height() / 20.0f;
            p.setStrokeWidth(NStrokeW);
            c.save(2);
            c.clipRect(rc); {
                for(int i = 0; i < 6; i++)
                {
                    int DPos; float DVal;
                    if(i < 5) { DPos = mDoc.Win_RatioIndices[i]; DVal = mDoc.Win_RatioValues[i]; p.setColor(Color.GRAY); }
                    else { DPos = mDoc.Win_MaxIdx; DVal = mDoc.Win_MaxVal; p.setColor(Color.MAGENTA); }
                    if(DPos == 0) continue;
                    float x = UiProcessor.DataToPixels(RefTs, mRec, DPos, rc, false);
                    // Uses the same bottom baseline and VScale as the trace, so markers land on
                    // the line. Radius is a twentieth of the height.
                    float y = rc.bottom - 1 - (DVal - 0) * rh / VScale;
                    c.drawCircle(x, y, Radius, p);
                }
            } c.restore();
            p.setStrokeWidth(OStrokeW); p.setStyle(OStyle);
        }
    }
    
    /**
     * %MVIC trace: the RMS pool drawn as percent of the MVIC in use, with RmsThresScale percent at
     * full height and the same fatigue markers as Up_RenderRms.
     */
    void Up_RenderRmsThres(Canvas c, Paint p, boolean WithGridY, int D, Rect rc)
    {
        // Utilities
        EmgRecx mRec = mView.mEmgRecs[D];
        EmgTest mDoc = mView.mEmgTest[D];
        TS RefTs = AIdex.mAppTs;
        boolean Ctrling = (mUiCtrlDevice == D);
        int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
        float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
        int VGridTextColor = Ctrling ? Color.RED : Up_RmsGridTextColor;
        // Set by the scale buttons when the channel is in %MVIC view.
        float VScale = mDoc.RmsThresScale;
        
        // DataType 10 = MVIC 대비 RMS(%)
        Up_RenderGraph(c, p, rc,
                10, VScale, 0, 0,
                NumVerticesMax, Color.RED, LineWidth,
                3, Color.LTGRAY, VGridTextColor, false, false,
                10, Color.LTGRAY, D);
        // MuscleFatigue 모드에서 측정이 끝나면 비율 지점들과 최대값 지점을 표시한다.
        if(mMode == Mode_MuscleFatigue && !mDoc.IsRunning())
        {
            int rw = rc.width(), rh = rc.height();
            Paint.Style OStyle = p.getStyle();
            p.setStyle(Paint.Style.STROKE);
            float OStrokeW = p.getStrokeWidth();
            float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f));
            float Radius = rc.height() / 20.0f;
            p.setStrokeWidth(NStrokeW);
            c.save(2);
            c.clipRect(rc); {
                for(int i = 0; i < 6; i++)
                {
                    int DPos; float DVal;
                    if(i < 5) { DPos = mDoc.Win_RatioIndices[i]; DVal = mDoc.Win_RatioValues[i]; p.setColor(Color.GRAY); }
                    else { DPos = mDoc.Win_MaxIdx; DVal = mDoc.Win_MaxVal; p.setColor(Color.MAGENTA); }
                    if(DPos == 0) continue;
                    float x = UiProcessor.DataToPixels(RefTs, mRec, DPos, rc, false);
                    float y = rc.bottom - 1 - (DVal - 0) * rh / VScale;
                    c.drawCircle(x, y, Radius, p);
                }
            } c.restore();
            p.setStrokeWidth(OStrokeW); p.setStyle(OStyle);
        }
    }
}
