/*
 * Draws and handles the header strip above the main view. The strip is split into three groups.
 * The left group shows the program name, the version and the user info. The centre group shows the
 * mode buttons, or an offline notice when no user is selected. The right group shows run, delay or
 * range controls for the current mode. OnDraw must lay out and draw the centre group before the
 * right group, because the centre group sets the shared button width that the right group reads.
 * OnCommand reacts to this control's own buttons by changing AIdex state or calling into mView.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

import java.util.ArrayList;

class AIdexHead extends ACtrl{
    //CONST
    static final int NumPanes = AIdex.NumPanes;
    /**
     * Indexed by mode number. The mode commands 0 to 4 use the same numbers, so a command value
     * can index this array directly.
     */
    static final String[] ModeNames = new String[]{
            "Management",
            "Measurement",
            "Analysis",
            "Exercise",
            "2EM"
    };

    //COMMANDS
    static final int Cmd_ModeMgmt = 0;
    static final int Cmd_ModeTest = 1;
    static final int Cmd_ModeAnal = 2;
    static final int Cmd_ModeExer =3 ;
    static final int Cmd_ModeEmgx = 4;

    /**
     * Non-mode commands start at 10, which keeps them clear of the mode indices 0 to 4 compared in
     * OnCommand.
     */
    static final int Cmd_Start = 10;
    static final int Cmd_Delay1 = 11;
    static final int Cmd_RangeMode = 12;
    /**
     * These cache the last drawn delay and range values with their labels, so the label strings
     * are rebuilt only on change. The initial values -32767 and -1 differ from any real value,
     * which forces a build on the first draw.
     */
    private int RG_Delay1Val = -32767;
    private int RG_RangeModeVal = -1;
    private String RG_Delay1Str;
    private String RG_RangeModeStr;
    private String _VersionText;

    //REFERENCES
    AViewIdex mView;

    //SIZING
    int mCmnMrgH;
    /**
     * Margins and button width shared between the draw helpers; OnDraw recomputes them on every
     * frame.
     */
    int mCmnMrgW;
    int mCmnBtnW;
    private final Rect mRectLGroup = new Rect();
    private final Rect mRectRGroup = new Rect();
    private final Rect mRectCGroup = new Rect();

    AIdexHead(MainActivity pActivity, AViewIdex pView){
        super(pActivity, 100000);
        mView = pView;
    }

    @Override
    void OnCreate(boolean FirstCreate){
        super.OnCreate(FirstCreate);
    }

    @Override
    boolean OnLayoutBegin(boolean FirstLayout) {
        boolean Rv = super.OnLayoutBegin(FirstLayout);
        // Always reports false for the first layout, whatever the base class returns.
        return Rv && !FirstLayout;
    }

    /**
     * SubMode 0 selects layout source 1, and any other value selects 2. The floating gasks are
     * destroyed before the mode switch.
     */
    void OnSelectAnalysisLayout(final int SubMode){
        final int LayoutFrom = SubMode==0 ? 1 : 2;
        mView.mBody.DestroyFloatingGasks();
        mView.ChangeMode(Cmd_ModeAnal, LayoutFrom, true);
    }

    /**
     * Handles only this control's own commands; commands from other origins go to the base class.
     * Everything is ignored until a user path exists.
     */
    @Override
    boolean OnCommand(Object Origin, int Command){
        boolean Rv = true;
        if(Origin==this){
            if(ADocx.UserPath==null) return true;
            // The expression equals Command, so for mode buttons NewMode is the mode index. A
            // command equal to the current mode only opens the options dialog and never reaches
            // the switch.
            int NewMode = Command - Cmd_ModeMgmt + Cmd_ModeMgmt;
            if(NewMode==AIdex.mMode){
                // Clicking the active mode again opens the layout options
                if(Config.IdexBuild && AIdex.IsModeOfAny(1, 2, 3)){
                    ArrayList<String> Items = new ArrayList<String>();
                    Items.add("Default");
                    Items.add("Empty");
                    Items.add("Synchronization (Current: " + (AIdex.mTimeSyncEnable ? "Enabled" : "Disabled") + ")");
                    mActivity.SelectDialog("Layout options", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener() {
                        @Override
                        public void onSelect(int index, String item) {
                            // The chosen action runs while holding the window render lock, so it
                            // is serialized with other code that takes that lock.
                            synchronized (mWindow.mRenderLocker) {
                                switch (index) {
                                    case 0: OnResetLayout(); break;
                                    case 1: OnClearLayout(); break;
                                    case 2: OnSetTimeSyncEnable(!AIdex.mTimeSyncEnable); break;
                                }
                            }
                        }
                    }, mActivity.SelectDialogOnCancelDummy);
                }
                return true;
            }
            switch(Command){
                case Cmd_ModeEmgx:
                case Cmd_ModeMgmt:
                case Cmd_ModeTest:
                case Cmd_ModeExer: {
                    mView.mBody.DestroyFloatingGasks();
                    mView.ChangeMode(NewMode);
                    break;
                }
                case Cmd_ModeAnal:{
                    OnSelectAnalysisLayout(0);
                    break;
                }
                case Cmd_Start:{
                    if(AIdex.IsMode(1)){
                        // The state is captured before the first call, because the callback must
                        // act on the state at the time of the press. In the GO state (running but
                        // not logging), a second start/stop with logging set is posted to the
                        // handler after the first call completes.
                        final boolean _Running = AIdex.mRunning;
                        final boolean _Logging = AIdex.mLogging;
                        mView.App_StartStopEx(null, _Logging, new Runnable() {
                            @Override
                            public void run() {
                                if(_Running && !_Logging){
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AIdex.mLogging = true;
                                            mView.App_StartStopEx(null, false, null);
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else{
                        // Outside measurement mode, a start from idle also turns logging on.
                        if(!AIdex.mRunning) AIdex.mLogging = true;
                        mView.App_StartStopEx(null, true, null);
                    }
                    break;
                }
                case Cmd_Delay1:{
                    // Cycles through 0 to 10 seconds, then wraps to -3. For example, 10 becomes
                    // 11, which is reset to -3, then -2, -1, 0. The negative values select the
                    // random ranges drawn in DrawRGroup.
                    AIdex.mTestDelay1++;
                    if(AIdex.mTestDelay1 > 10) AIdex.mTestDelay1 = -3;
                    break;
                }
                case Cmd_RangeMode:{
                    AIdex.mRangeMode = !AIdex.mRangeMode;
                    AViewIdex.This.App_OnSwitchRangeMode();
                    break;
                }
                default: break;
            }
        }
        else Rv = super.OnCommand(Origin, Command);
        return Rv;
    }

    void OnResetLayout(){
        mView.ResetLayout();
    }

    void OnClearLayout(){
        mView.ClearLayout();
    }

    void OnSetTimeSyncEnable(boolean Enable){
        mView.App_SetTimeSyncEnable(Enable);
    }

    /**
     * BorderColor is accepted but not passed on. A FillColor of 0 falls back to the default flat
     * color. The pressed state is taken from mView.UiDown rather than from a parameter.
     */
    private void DrawButton(Canvas cv, Paint Pen, UiSet UiRoot, int l, int t, int r, int b, int FillColor, int BorderColor, int TextColor, String Text, int Command) {
        ACtrlUtil.CmdButton(cv, Pen, UiRoot, this, Command, l, t, r, b, Text, Ctrl_IsUi(mView.UiDown, this, Command, true) ? 1 : 0, FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, TextColor);
    }

    /**
     * The top half holds the program name across the first two fifths of the width and the version
     * in the rest. A light line marks the middle, and the user info fills the bottom half.
     */
    private void DrawLGroup(Canvas cv, Paint Pen, final UiSet UiRoot, UiSet UiDown, Rect rc) {
        final int MrgW = mCmnMrgW;
        final int MrgH = mCmnMrgH;
        final int l = rc.left + MrgW;
        final int r = rc.right - MrgW;
        final int t = rc.top + MrgH;
        final int b = rc.bottom - MrgH;
        final int m = (t + b) / 2;
        final int h = m - t;
        final float cx = (l + r) * 0.5f;
        final float bx = Math.min(rc.width() / 6.0f, h * 0.9f);
        final String ProgText = Config.IdexBuild ? "4D-MT" : (Config.PrivHeal ? "HEALNIX" : "4D-MT-P");
        final int ProgL = l;
        final int ProgR = l + (r - l) * 2 / 5;
        final int VersL = ProgR;
        final int VersR = r;
        ACtrlUtil.Button(cv, Pen, ProgL, t, ProgR, m, ProgText, 0, 0, 0, Color.BLACK);
        // The version text is fetched once, on first draw, and then reused.
        if (_VersionText == null) _VersionText = AViewIdexLogo.GetVersionString(mActivity);
        ACtrlUtil.Button(cv, Pen, VersL, t, VersR, m, _VersionText, 0, 0, 0, Color.BLACK);
        Pen.setColor(Color.LTGRAY);
        cv.drawLine(l, m - 1, r, m - 1, Pen);
        Pen.setColor(Color.BLACK);
        AIdex.DrawUserInfo(cv, Pen, l, r, m, b, Color.DKGRAY);
    }

    /**
     * Only modes 1, 3 and 2 draw anything here; other modes leave the group empty.
     */
    private void DrawRGroup(Canvas cv, Paint Pen, final UiSet UiRoot, UiSet UiDown, Rect rc) {
        final int MrgH = mCmnMrgH;
        if (AIdex.IsMode(1)) {
            //BUTTONS
            final int t = rc.top + MrgH;
            final int b = rc.bottom - MrgH;
            final int rw = rc.width();
            // The width is divided by 3 as an integer first, then scaled. For example, rw 301
            // gives 100 * 0.95 = 95, and two of three slots are used.
            final int BtnW = Math.round((rw / 3) * 0.95f);
            for (int i = 0; i < 2; i++) {
                final int l = rc.left + Utils.StepWithSize(rw, BtnW, i, 3, false);
                final int r = l + BtnW;
                final int Cmd;
                final String BtnName;
                final int FlatColor;
                if (i == 0) {
                    Cmd = Cmd_Delay1;
                    // Values 0 and up show whole seconds, for example 4 gives "4s". -3 or lower,
                    // -2 and -1 each map to a random range.
                    if (RG_Delay1Val != AIdex.mTestDelay1) {
                        RG_Delay1Val = AIdex.mTestDelay1;
                        String Seconds;
                        if (AIdex.mTestDelay1 >= 0) Seconds = RG_Delay1Val + "s";
                        else if (AIdex.mTestDelay1 <= -3) Seconds = "random 3~6s";
                        else if (AIdex.mTestDelay1 == -2) Seconds = "random 4~8s";
                        else Seconds = "random 5~10s";
                        RG_Delay1Str = "Start wait\r\n" + Seconds;
                    }
                    BtnName = RG_Delay1Str;
                    FlatColor = ACtrlUtil.ButtonFlatColor;
                } else {
                    Cmd = Cmd_Start;
                    // Button label follows the run/log state: not running shows READY, running
                    // without logging shows GO, and logging shows STOP.
                    if (!AIdex.mRunning) BtnName = "READY";
                    else if (!AIdex.mLogging) BtnName = "GO";
                    else BtnName = "STOP";
                    if (AIdex.mLogging) FlatColor = -13108;
                    else FlatColor = ACtrlUtil.ButtonFlatColor;
                }

                ACtrlUtil.CmdButton(cv, Pen, UiRoot, this, Cmd, l, t, r, b, BtnName, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0, FlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
            }
        } else if (AIdex.IsMode(3)) {
            // mCmnBtnW here is the width set by DrawCGroup earlier in the same frame.
            final int l = rc.left + (rc.width() - mCmnBtnW) / 2;
            final int r = l + mCmnBtnW;
            final int t = rc.top + MrgH;
            final int b = rc.bottom - MrgH;
            final boolean IsActive = AIdex.mRunning;
            DrawButton(cv, Pen, UiRoot, l, t, r, b, IsActive ? -13108 : ACtrlUtil.ButtonFlatColor, IsActive ? Color.RED : Color.BLUE, IsActive ? Color.RED : Color.BLACK, !AIdex.mRunning ? "GO" : "STOP", Cmd_Start);
        } else if (AIdex.IsMode(2)) {
            final int l = rc.left + (rc.width() - mCmnBtnW) / 2;
            final int r = l + mCmnBtnW;
            final int t = rc.top + MrgH;
            final int b = rc.bottom - MrgH;
            final boolean IsActive = AIdex.mRangeMode;
            // Range mode is stored as 1 or 0, so the cached label is rebuilt only when the flag
            // flips.
            if (RG_RangeModeVal != (AIdex.mRangeMode ? 1 : 0)) {
                RG_RangeModeVal = (AIdex.mRangeMode ? 1 : 0);
                RG_RangeModeStr = AIdex.mRangeMode ? "Analysis mode\nRange" : "Analysis mode\nPoint";
            }
            DrawButton(cv, Pen, UiRoot, l, t, r, b, IsActive ? -13108 : ACtrlUtil.ButtonFlatColor, IsActive ? Color.RED : Color.BLUE, IsActive ? Color.RED : Color.BLACK, RG_RangeModeStr, Cmd_RangeMode);
        }
    }

    /**
     * Besides drawing, this sets mCmnBtnW, which DrawRGroup reads later in the same frame.
     */
    private void DrawCGroup(Canvas cv, Paint Pen, UiSet UiRoot, UiSet UiDown, Rect rc) {
        //DRAWING ITEMS
        final int rw = rc.width() + 0;
        final int MrgH = mCmnMrgH;
        // The fraction depends on how many buttons are shown. For example, rw 1000 gives five
        // buttons of 180 in the full build, or three of 310 otherwise.
        mCmnBtnW = Math.round(rw * (Config.IdexBuild ? 0.18f : 0.31f));
        final int BtnW = mCmnBtnW;
        final int t = rc.top + MrgH;
        final int b = rc.bottom - MrgH;

        if (ADocx.UserPath == null) {
            Pen.setColor(Color.GRAY);
            Utils.DrawTextSingle(cv, rc.centerX(), (t + b) * 0.5f, Gravity.CENTER, "Offline (Select user)", Pen);
        } else {
            final int NumItems = Config.IdexBuild ? 5 : 3;
            for (int i = 0; i < NumItems; i++) {
                // Outside the full build, the three slots show modes 0, 1 and 3, skipping Analysis
                // and 2EM.
                final int ModeIndex = (Config.IdexBuild) ? i : ((i == 2) ? 3 : i);
                final int Cmd = Cmd_ModeMgmt + ModeIndex;
                final boolean IsActive = AIdex.IsMode(ModeIndex);
                final int l = rc.left + 0 + Utils.StepWithSize(rw, BtnW, i, NumItems, false);
                final int r = l + BtnW;
                DrawButton(cv, Pen, UiRoot, l, t, r, b, IsActive ? -2039553 : ACtrlUtil.ButtonFlatColor, IsActive ? Color.BLUE : 0, IsActive ? Color.BLACK : Color.GRAY, ModeNames[ModeIndex], Cmd);
            }
            // The marker uses mMode as the slot index, which matches slots only in the full build
            // where slot equals mode. Mode 0 gets no marker.
            if (Config.IdexBuild && AIdex.mMode > 0) {
                // Drop-down marker on the active mode button
                final int ButtIndex = AIdex.mMode;
                final int l = rc.left + 0 + Utils.StepWithSize(rw, BtnW, ButtIndex, NumItems, false);
                final int r = l + BtnW;
                final int DropX = l + (r - l) * 7 / 8;
                Pen.setTextSize((b - t) * 0.25f);
                Pen.setColor(Color.BLACK);
                Utils.DrawTextSingle(cv, DropX, (t + b) * 0.5f, Gravity.CENTER, "\u25BC", Pen);
            }
        }
    }

    /**
     * Recomputes every group rectangle and margin on each draw from the control's outer rectangle.
     */
    @Override
    void OnDraw(Canvas cv, Paint Pen, UiSet UiRoot, UiSet UiDown){
        final Rect rc = mCtrlRectOut;
        final int rw = rc.width();
        final int rh = rc.height();
        final int MrgW = Math.max(3, Math.round(rw * 0.005f));
        final int MrgH = Math.max(2, Math.round(rh * 0.015f));
        // The centre gets half the width; the left gets half the rest and the right takes the
        // remainder. For example, rw 1000 gives left 0 to 250, centre 250 to 750 and right 750 to
        // 1000, before insets.
        final int CenW = Math.round(rw * 0.5f);
        mRectLGroup.set(rc); mRectLGroup.left = rc.left; mRectLGroup.right = mRectLGroup.left + (rw - CenW) / 2;
        mRectCGroup.set(rc); mRectCGroup.left = mRectLGroup.right; mRectCGroup.right = mRectCGroup.left + CenW;
        mRectRGroup.set(rc); mRectRGroup.left = mRectCGroup.right; mRectRGroup.right = rc.right;
        // Common margins are 5% of the left group's size, minimum 1, measured before the inset
        // below.
        mCmnMrgW = Math.max(1, Math.round(mRectLGroup.width() * 0.05f));
        mCmnMrgH = Math.max(1, Math.round(mRectLGroup.height() * 0.05f));
        mRectLGroup.inset(MrgW, MrgH);
        mRectCGroup.inset(MrgW, MrgH);
        mRectRGroup.inset(MrgW, MrgH);
        // The centre group must be drawn before the right group, since it sets mCmnBtnW.
        DrawCGroup(cv, Pen, UiRoot, UiDown, mRectCGroup);
        DrawLGroup(cv, Pen, UiRoot, UiDown, mRectLGroup);
        // In measurement mode, a background is drawn under the right group, grown back out by the
        // inset margins, before its buttons are drawn on top. It is square with SlickUi and
        // rounded otherwise.
        if(AIdex.IsMode(1)) {
            final float Radius = mRectRGroup.height() * 0.05f;
            if (ACtrlUtil.SlickUi) Utils.DrawRect(cv, mRectRGroup.left - MrgW, mRectRGroup.top - MrgH, mRectRGroup.right + MrgW, mRectRGroup.bottom + MrgH, Color.LTGRAY, true, Pen);
            else Utils.DrawRound(cv, mRectRGroup.left - MrgW, mRectRGroup.top - MrgH, mRectRGroup.right + MrgW, mRectRGroup.bottom + MrgH, Radius, Color.LTGRAY, true, Pen);
        }
        DrawRGroup(cv, Pen, UiRoot, UiDown, mRectRGroup);
    }
}
