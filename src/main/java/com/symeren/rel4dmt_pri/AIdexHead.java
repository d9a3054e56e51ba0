/*
 * Draws a header bar for the index view as three side-by-side groups and handles the presses on
 * the buttons it draws. OnDraw recomputes the three group rectangles and margins every frame. It
 * then draws the center mode buttons, the left branding, version and user block, and the
 * mode-dependent right-group controls. OnCommand switches modes through mView, opens a
 * layout-options dialog when the active mode is pressed again, and runs the start, delay and
 * range-mode commands. All the state it reads and changes lives in static AIdex fields: mode,
 * running, logging, start delay and range mode.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

import java.util.ArrayList;

class AIdexHead extends ACtrl {
    AViewIdex mView;
    /**
     * Width of one center mode button, written by DrawCGroup each frame and read by DrawRGroup to
     * size its single centered button in modes 2 and 3.
     */
    int mCmnBtnW;
    /**
     * Inner margins taken as 5% of the left group's width and height, with a minimum of 1; OnDraw
     * recomputes them every frame.
     */
    int mCmnMrgW;
    int mCmnMrgH;

    AIdexHead(MainActivity Activity, AViewIdex _View) {
        super(Activity, 100000);
        mView = _View;
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
    }

    @Override
    boolean OnLayoutBegin(boolean FirstLayout) {
        // Returns false on the first layout pass, so layout proceeds only on later passes and only
        // when the base class also agrees.
        return super.OnLayoutBegin(FirstLayout) && !FirstLayout;
    }

    /**
     * Because Cmd_ModeMgmt is 0, the mode command ids 0 to 4 equal the mode indexes and index
     * ModeNames directly; ids 10 to 12 are the right-group commands.
     */
    static final int Cmd_ModeMgmt = 0;
    static final int Cmd_ModeTest = 1;
    static final int Cmd_ModeAnal = 2;
    static final int Cmd_ModeExer = 3;
    static final int Cmd_ModeEmgx = 4;
    static final int Cmd_Start = 10;
    static final int Cmd_Delay1 = 11;
    static final int Cmd_RangeMode = 12;

    static final int NumPanes = AIdex.NumPanes;
    /**
     * Button labels indexed by mode index, so their order must follow the Cmd_Mode constants.
     */
    static final String[] ModeNames
            = new String[]{ "Management", "Measurement", "Analysis", "Exercise", "2EM", };

    /**
     * Index 0 picks layout source 1 and any other index picks 2; floating items are destroyed
     * before the view switches to mode 2.
     */
    void OnSelectAnalysisLayout(int Index) {
        int LayoutFrom = Index == 0 ? 1 : 2;

        mView.mBody.DestroyFloatingGasks();
        mView.ChangeMode(2, LayoutFrom, true);
    }

    /**
     * Only presses owned by this control are handled here; all others go to the base class, and
     * handled ones return true even when ignored.
     */
    @Override boolean OnCommand(Object Ctrl, int CtrlId) {
        if (Ctrl == this) {
            // With no user path, every header command is ignored; DrawCGroup shows an offline
            // message instead of buttons in that state.
            if( ADocx.UserPath != null ) {
                // A mode id equal to the current mode means the active button was pressed again,
                // so a dialog opens instead of a mode change.
                if (CtrlId + Cmd_ModeMgmt + 0 == AIdex.mMode) {
                    // same mode pressed again: offer layout options
                    if( Config.IdexBuild && AIdex.IsModeOfAny(1, 2, 3)) {
                        // The order of the items must match the indexes 0, 1 and 2 in the
                        // listener's switch.
                        ArrayList<String> Items = new ArrayList<String>();
                        Items.add("Default");
                        Items.add("Empty");
                        Items.add("Synchronization (Current: " + (AIdex.mTimeSyncEnable ? "Enabled" : "Disabled") + ")");
                        mActivity.SelectDialog(
                            "Layout options",
                            Items,
                            SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
                            new SelectDialog.OnSelectListener() {
                                @Override
                                public void onSelect(int Index, String Item) {
                                // Holds the window's render lock while the layout or sync state
                                // changes.
                                synchronized (mWindow.mRenderLocker) {
                                    switch (Index) {
                                        case 0:
                                            OnResetLayout();
                                            break;
                                        case 1:
                                            OnClearLayout();
                                            break;
                                        case 2:
                                            OnSetTimeSyncEnable(!AIdex.mTimeSyncEnable);
                                            break;
                                        }
                                    }
                                }
                            },
                            mActivity.SelectDialogOnCancelDummy
                        );
                    }
                } else {
                    switch (CtrlId) {
                        case Cmd_ModeMgmt:
                        case Cmd_ModeTest:
                        case Cmd_ModeExer:
                        case Cmd_ModeEmgx:
                            mView.mBody.DestroyFloatingGasks();
                            mView.ChangeMode(CtrlId + Cmd_ModeMgmt + 0);
                            break;
                        // Analysis goes through OnSelectAnalysisLayout(0), so it always opens with
                        // layout source 1.
                        case Cmd_ModeAnal:
                            OnSelectAnalysisLayout(0);
                            break;
                        case Cmd_Start:
                            if( AIdex.IsMode(1) ) {
                                // The flags are captured before the call, because the callback
                                // must act on the state as it was at press time.
                                final boolean _Running  = AIdex.mRunning;
                                final boolean _Logging  = AIdex.mLogging;
                                mView.App_StartStopEx(null, _Logging,
                                    new Runnable() {
                                        @Override public void run() {
                                            // When the record was running but not logging (the
                                            // button shows GO), a second start/stop is posted to
                                            // the handler with logging set to true. Posting runs
                                            // it later on the handler's thread rather than inside
                                            // the callback.
                                            if( _Running && !_Logging ) {
                                                mHandler.post(new Runnable() { @Override public void run() {
                                                    AIdex.mLogging = true;
                                                    mView.App_StartStopEx(null, false, null);
                                                }});
                                            }
                                        }
                                    }
                                );
                            } else {
                                // In other modes, a press while stopped forces logging on first,
                                // so a start from here begins logging.
                                if( !AIdex.mRunning )
                                    AIdex.mLogging = true;
                                mView.App_StartStopEx(null, true, null);
                            }
                            break;
                        case Cmd_Delay1:
                            // Cycles 0 to 10, then wraps to -3: for example 10 becomes 11 and is
                            // reset to -3, followed by -2, -1 and 0. DrawRGroup shows the negative
                            // values as random ranges.
                            AIdex.mTestDelay1 ++;
                            if( AIdex.mTestDelay1 > 10 )
                                AIdex.mTestDelay1 = -3;
                            break;
                        case Cmd_RangeMode:
                            AIdex.mRangeMode = !AIdex.mRangeMode;
                            // The range-mode change is reported through the static AViewIdex.This
                            // instance rather than through mView.
                            AViewIdex.This.App_OnSwitchRangeMode();
                            break;
                    }
                }
            }

        } else
            return super.OnCommand(Ctrl, CtrlId);

        return true;
    }

    void OnResetLayout() {
        mView.ResetLayout();
    }

    void OnClearLayout() {
        mView.ClearLayout();
    }

    void OnSetTimeSyncEnable(boolean Enable) {
        mView.App_SetTimeSyncEnable(Enable);
    }

    /**
     * Group rectangles are reused every frame and rewritten in OnDraw before each use.
     */
    private final Rect mRectLGroup = new Rect();
    private final Rect mRectRGroup = new Rect();
    private final Rect mRectCGroup = new Rect();

    /**
     * The pressed look (1.0) is used when the view's UiDown matches this control and Cmd; a
     * FillColor of 0 selects the default flat color.
     */
    private void DrawButton(Canvas c, Paint p, UiSet UiRoot, int l, int t, int r, int b, int FillColor, int LineColor, int TextColor, String Text, int Cmd) {
        ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, Text, Ctrl_IsUi(mView.UiDown, this, Cmd, true) ? 1.0f : 0.0f,
                (FillColor != 0) ? FillColor : ACtrlUtil.ButtonFlatColor,
                ACtrlUtil.ButtonShadowColor, TextColor
        );
    }

    /**
     * The upper half shows the program name in the left 2/5 and the version in the rest, and the
     * lower half shows user info. For example, with l=10 and rr=110, ProgR is 10 + 100*2/5 = 50.
     */
    private void DrawLGroup(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Rect rc) {
        final int MrgW = mCmnMrgW;
        final int MrgH = mCmnMrgH;

        Rect r = rc;
        final int l = r.left + MrgW;
        final int rr = r.right - MrgW;

        final int t = r.top + MrgH;
        final int b = r.bottom - MrgH;
        // The midpoint m splits the group into the title row and the user-info row; a gray line is
        // drawn just above it.
        final int m = (t + b) / 2;

        final int h = m - t;
        final float cx = (l + rr) * 0.5f;
        final float m_b = Math.min(rc.width() / 6.0f, h * 0.9f);

        String ProgText;
        if( Config.IdexBuild )
            ProgText = "4D-MT";
        else if( Config.PrivHeal )
            ProgText = "HEALNIX";
        else
            ProgText = "4D-MT-P";

        int ProgL = l;
        int ProgR = l + ((rr - l) * 2) / 5;
        int VersL = ProgR;
        int VersR = rr;

        ACtrlUtil.Button(c, p, ProgL, t, ProgR, m, ProgText,    0.0f, /*clk*/0, /*fill*/0, Color.BLACK);

        // The version string is built on the first draw and cached in _VersionText.
        if( _VersionText == null )
            _VersionText = AViewIdexLogo.GetVersionString(mActivity);
        ACtrlUtil.Button(c, p, VersL, t, VersR, m, _VersionText, 0.0f, /*clk*/0, /*fill*/0, Color.BLACK);

        p.setColor(Color.LTGRAY);
        c.drawLine(l, m - 1, rr, m - 1, p);

        p.setColor(Color.BLACK);
        AIdex.DrawUserInfo(c, p, l, rr, m, b, Color.DKGRAY);
    }

    private String _VersionText;

    /**
     * -32767 lies outside the -3 to 10 range that Cmd_Delay1 produces, so the first draw in mode 1
     * builds the label; -1 plays the same role for range mode, since it matches neither 0 nor 1.
     */
    private int RG_Delay1Val = -32767;
    private String RG_Delay1Str;
    private int RG_RangeModeVal = -1;
    private String RG_RangeModeStr;

    /**
     * Mode 1 draws two buttons (start delay and start/stop), mode 3 a centered GO/STOP button, and
     * mode 2 a centered range-mode toggle; other modes draw nothing here.
     */
    private void DrawRGroup(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Rect rc) {
        final int MrgH = mCmnMrgH;
        if( AIdex.IsMode(1) ) {
            final int t = rc.top + MrgH;
            final int b = rc.bottom - MrgH;
            final int rw = rc.width();
            final int nBtn = 2;
            // Integer division runs before the scaling: with rw=300, 300/3 is 100, which gives a
            // width of 95.
            final int BtnW = Math.round((rw / (nBtn + 1)) * 0.95f);

            for (int i = 0; i < nBtn; i++) {
                int l = rc.left + Utils.StepWithSize(rw, BtnW, i, nBtn + 1, false);
                int r = l + BtnW;

                String BtnName;
                int Cmd;
                int FlatColor;
                String Text;

                if (i == 0) {
                    Cmd = Cmd_Delay1;
                    FlatColor = ACtrlUtil.ButtonFlatColor;
                    // The label string is rebuilt only when the delay value changes, not on every
                    // frame.
                    if( RG_Delay1Val != AIdex.mTestDelay1 ) {
                        RG_Delay1Val = AIdex.mTestDelay1;
                        // -3 or lower shows random 3~6s, -2 shows random 4~8s, and -1 shows random
                        // 5~10s.
                        if( AIdex.mTestDelay1 >= 0 )
                            Text = RG_Delay1Val + "s";
                        else if( AIdex.mTestDelay1 <= -3 )
                            Text = "random 3~6s";
                        else if( AIdex.mTestDelay1 == -2 )
                            Text = "random 4~8s";
                        else
                            Text = "random 5~10s";
                        RG_Delay1Str = "Start wait\r\n" + Text;
                    }
                    BtnName = RG_Delay1Str;
                } else {
                    Cmd = Cmd_Start;
                    // The label follows the start/stop sequence: READY when stopped, GO when
                    // running without logging, STOP while logging, which also tints the button
                    // pink.
                    if( !AIdex.mRunning )
                        BtnName = "READY";
                    else if( !AIdex.mLogging )
                        BtnName = "GO";
                    else
                        BtnName = "STOP";
                    FlatColor = (AIdex.mLogging) ? 0xffffcccc : ACtrlUtil.ButtonFlatColor;
                }

                ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, BtnName, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f
                        , FlatColor,
                        ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor
                );
            }
        }
        else if( AIdex.IsMode(3) ) {
            // Centered with mCmnBtnW, which DrawCGroup set earlier in the same frame.
            final int l = rc.left + (rc.width() - mCmnBtnW) / 2;
            final int r = l + mCmnBtnW;
            final int t = rc.top + MrgH;
            final int b = rc.bottom - MrgH;
            final boolean IsActive = AIdex.mRunning;
            DrawButton(c, p, UiRoot, l, t, r, b, IsActive ? 0xffffcccc : ACtrlUtil.ButtonFlatColor
                        ,IsActive ? Color.RED       : Color.BLUE
                        ,IsActive ? Color.RED       : Color.BLACK
                        ,!AIdex.mRunning ? "GO" : "STOP", Cmd_Start
            );
        }
        else if( AIdex.IsMode(2) ) {
            final int l = rc.left + (rc.width() - mCmnBtnW) / 2;
            final int r = l + mCmnBtnW;
            final int t = rc.top + MrgH;
            final int b = rc.bottom - MrgH;
            final boolean IsActive = AIdex.mRangeMode;
            // The label string is rebuilt only when the range-mode flag changes.
            if( RG_RangeModeVal != (AIdex.mRangeMode?1:0) ) {
                RG_RangeModeVal = (AIdex.mRangeMode?1:0);
                RG_RangeModeStr = AIdex.mRangeMode ? "Analysis mode\nRange" : "Analysis mode\nPoint";
            }
            DrawButton(c, p, UiRoot, l, t, r, b, IsActive ? 0xffffcccc : ACtrlUtil.ButtonFlatColor
                        ,IsActive ? Color.RED       : Color.BLUE
                        ,IsActive ? Color.RED       : Color.BLACK
                        ,RG_RangeModeStr, Cmd_RangeMode
            );
        }
    }

    private void DrawCGroup(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Rect rc) {
        final int rw = rc.width();
        final int MrgH = mCmnMrgH;
        int MrgW = 0;
        int AvailW = rw + MrgW + MrgW;

        // The button width is 18% of the width for five buttons or 31% for three; for example,
        // rw=600 gives 108 or 186. Since MrgW is 0, AvailW equals rw.
        float f = Config.IdexBuild ? 0.18f : 0.31f;
        final int ButtW = Math.round(AvailW * f);
        mCmnBtnW = ButtW;

        final int t = rc.top + MrgH;
        final int b = rc.bottom - MrgH;

        if( ADocx.UserPath == null ) {
            p.setColor(Color.GRAY);
            String Text = "Offline (Select user)";
            Utils.DrawTextSingle(c, rc.centerX(), 0.5f * (t + b), Gravity.CENTER, Text, p);
        } else {
            final int nBtn = Config.IdexBuild ? 5 : 3;

            for (int i = 0; i < nBtn; i++) {
                // Outside the Idex build, the third button maps to mode 3 (Exercise), so only
                // modes 0, 1 and 3 are offered.
                int ModeIndex = Config.IdexBuild ? i : ((i == 2) ? 3 : i);

                int Cmd = ModeIndex + Cmd_ModeMgmt + 0;
                boolean IsActive = AIdex.IsMode(ModeIndex);

                int l = rc.left + MrgW + Utils.StepWithSize(AvailW, ButtW, i, nBtn, false);
                int r = l + ButtW;

                DrawButton(c, p, UiRoot, l, t, r, b, IsActive ? 0xffe0e0ff : ACtrlUtil.ButtonFlatColor
                            ,IsActive ? Color.BLUE      : 0
                            ,IsActive ? Color.BLACK     : Color.GRAY
                            ,ModeNames[ModeIndex], Cmd
                );
            }

            // PRE: nBtn is 5
            if( Config.IdexBuild && AIdex.mMode > 0 ) {
                // In the Idex build the button index equals the mode index, so the ▼ marker lands
                // at 7/8 across the active button, hinting at the layout dialog.
                int ButtIndex = AIdex.mMode;

                int l = rc.left + MrgW + Utils.StepWithSize(AvailW, ButtW, ButtIndex, nBtn, false);
                int r = l + ButtW;

                int DropX = l + (r - l) * 7 / 8;
                p.setTextSize((b - t) * 0.25f);
                p.setColor(Color.BLACK);

                String Text = "▼";
                Utils.DrawTextSingle(c, DropX, (t + b) * 0.5f, Gravity.CENTER, Text, p);
            }
        }
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        final Rect rc  = mCtrlRectOut;

        final int rw = rc.width();
        final int rh = rc.height();

        // Outer margins have minimums of 3 and 2 pixels: rw=1000 gives 5, and rh=100 gives
        // round(1.5)=2.
        final int MrgW = Math.max(3, Math.round(rw * 0.005f));
        final int MrgH = Math.max(2, Math.round(rh * 0.015f));

        // The center group takes half the width and the sides split the rest; with rw=1000 the
        // offsets are 0 to 250, 250 to 750 and 750 to 1000.
        final int CenW = Math.round(rw * 0.50f);

        mRectLGroup.set(rc);        mRectLGroup.left    = rc.left;
                                    mRectLGroup.right   = mRectLGroup.left + (rw - CenW) / 2;
        mRectCGroup.set(rc);        mRectCGroup.left    = mRectLGroup.right;
                                    mRectCGroup.right   = mRectCGroup.left + CenW;
        mRectRGroup.set(rc);        mRectRGroup.left    = mRectCGroup.right;
                                    mRectRGroup.right   = rc.right;

        mCmnMrgW = Math.max(1, Math.round(mRectLGroup.width()  * 0.05f));
        mCmnMrgH = Math.max(1, Math.round(mRectLGroup.height() * 0.05f));

        mRectLGroup.inset(MrgW, MrgH);
        mRectCGroup.inset(MrgW, MrgH);
        mRectRGroup.inset(MrgW, MrgH);

        // The center group must be drawn before the right group, because it sets mCmnBtnW.
        DrawCGroup(c, p, UiRoot, UiDown, mRectCGroup);
        DrawLGroup(c, p, UiRoot, UiDown, mRectLGroup);

        // In mode 1, an outline is drawn on the right group's bounds before the inset: square when
        // SlickUi is set, otherwise rounded with a radius of 5% of the height.
        if( AIdex.IsMode(1) ) {
            float Radius = mRectRGroup.height() * 0.05f;
            if( ACtrlUtil.SlickUi )
                Utils.DrawRect(c, mRectRGroup.left - MrgW, mRectRGroup.top - MrgH, mRectRGroup.right + MrgW, mRectRGroup.bottom + MrgH, Color.LTGRAY, /*LineOnly*/true, p);
            else
                Utils.DrawRound(c, mRectRGroup.left - MrgW, mRectRGroup.top - MrgH, mRectRGroup.right + MrgW, mRectRGroup.bottom + MrgH, Radius, Color.LTGRAY, /*LineOnly*/true, p);
        }

        DrawRGroup(c, p, UiRoot, UiDown, mRectRGroup);
    }
}
