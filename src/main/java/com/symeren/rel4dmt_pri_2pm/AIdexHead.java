/*
 * Draws the header bar of the main view and handles taps on it. OnDraw splits the bar into three
 * groups: a left group with the program name, the version and the user info, a centre group with
 * one button per mode, and a right group whose buttons depend on the current mode. OnCommand
 * receives those taps with this control as the source. Tapping the mode that is already active
 * opens a layout options dialog; tapping any other mode switches to it; Start, Delay1 and
 * RangeMode change static AIdex state. The running, logging, delay, range and mode values all live
 * in AIdex statics, and the label strings built from them are cached here until those values
 * change.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

import java.util.ArrayList;

class AIdexHead extends ACtrl {
	// Tools

	// Sub-Views
	AViewIdex mView;

	// Cmd

	static final int
		Cmd_ModeMgmt = 0 // Do not change!
		,Cmd_ModeTest = 1 // Do not change!
		,Cmd_ModeAnal = 2 // Do not change!
		,Cmd_ModeExer = 3 // Do not change!
		,Cmd_ModeEmgx = 4 // Do not change!
		,Cmd_Start = 10  // Do not change!
		,Cmd_Delay1 = 11
		,Cmd_RangeMode = 12
	;

	static final int NumPanes = AIdex.NumPanes;

	/**
	 * Indexed by mode number 0..4, the same values as Cmd_ModeMgmt..Cmd_ModeEmgx, so DrawCGroup
	 * can look up a label directly from its ModeIndex.
	 */
	static final String ModeNames[] = {"Management", "Measurement", "Analysis", "Exercise", "2EM"};

	// Attributes

	private final Rect
		 mRectLGroup = new Rect()
		,mRectRGroup = new Rect()
		,mRectCGroup = new Rect();

	/**
	 * Starts outside the -3..10 range that OnCommand cycles through, so the first Test-mode draw
	 * always builds RG_Delay1Str.
	 */
	private int RG_Delay1Val = -32767;
	/**
	 * Starts at -1, which is neither 0 nor 1, so the first Analysis-mode draw always builds
	 * RG_RangeModeStr.
	 */
	private int RG_RangeModeVal = -1;
	private String RG_Delay1Str;
	private String RG_RangeModeStr;

	/**
	 * Filled on the first DrawLGroup call and reused by every later draw.
	 */
	private String _VersionText;

	// Methods


	AIdexHead(MainActivity Activity, AViewIdex _View) {
		super(Activity, 100000);
		mView = _View;
	}

	@Override void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
	}

	/**
	 * Returns false on the first layout pass even when the base class agrees, so layout work
	 * starts only from the second call.
	 */
	@Override boolean OnLayoutBegin(boolean FirstLayout) {
		return super.OnLayoutBegin(FirstLayout)
			&& !FirstLayout
		;
	}

	/**
	 * Index 0 selects layout source 1 and any other index selects 2. Floating gasks are destroyed
	 * before the mode change.
	 */
	void OnSelectAnalysisLayout(int Index) {
		final int LayoutFrom = Index == 0 ? 1 : 2;

		mView.mBody.DestroyFloatingGasks();
		mView.ChangeMode(AIdex.Anal, LayoutFrom, true);
	}

	@Override boolean OnCommand(Object Ctrl, int CtrlId) {
		boolean Handled = true;
		if (Ctrl == this) {
			if (ADocx.UserPath != null) {
				final int Mode_Begin = 0; // Do not change!
				// Mode commands 0..4 map straight to mode numbers, while Start, Delay1 and
				// RangeMode give 10..12. As long as those never equal mMode, they fall through to
				// the switch below.
				final int NewMode = CtrlId + Cmd_ModeMgmt + Mode_Begin;
				// Tapping the active mode button does not switch modes; in the Idex build it
				// offers Default, Empty or a time-sync toggle for Test, Analysis and Exercise.
				if (NewMode == AIdex.mMode) {
					if (Config.IdexBuild) {
						if (AIdex.IsModeOfAny(AIdex.Test, AIdex.Anal, AIdex.Exer)) {
							ArrayList<String> Items = new ArrayList<String>();
							Items.add("Default");
							Items.add("Empty");
							Items.add("Synchronization (Current: " + (AIdex.mTimeSyncEnable ? "Enabled" : "Disabled") + ")");
							mActivity.SelectDialog(
								 "Layout options"
								,Items
								,SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE
								,new SelectDialog.OnSelectListener() {
									@Override public void onSelect(int Index, String Item) {
										// Each choice runs while holding the render lock, so the
										// change cannot interleave with code that draws under the
										// same lock.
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
								}
								,mActivity.SelectDialogOnCancelDummy
							);
						}
					}
				}
				else {
					switch (CtrlId) {
					case Cmd_ModeMgmt:
					case Cmd_ModeTest:
					case Cmd_ModeExer:
					case Cmd_ModeEmgx:
						mView.mBody.DestroyFloatingGasks();
						mView.ChangeMode(NewMode);
						break;
					case Cmd_ModeAnal:
						OnSelectAnalysisLayout(0);
						break;
					case Cmd_Start:
						// The state is snapshotted before the call. If the run was active without
						// logging (label GO), the completion callback posts a second step to the
						// handler that turns logging on and calls App_StartStopEx again.
						if (AIdex.IsMode(AIdex.Test)) {
							final boolean _Running = AIdex.mRunning;
							final boolean _Logging = AIdex.mLogging;
							mView.App_StartStopEx(null, _Logging, new Runnable() {
								@Override public void run() {
									if (_Running && !_Logging) {
										mHandler.post(new Runnable() {
											@Override public void run() {
												AIdex.mLogging = true;
												mView.App_StartStopEx(null, false, null);
											}
										});
									}
								}
							});
						}
						else {
							// Outside Test mode, logging is forced on before a run starts, so a
							// run started from Exercise always logs.
							if (!AIdex.mRunning) AIdex.mLogging = true;
							mView.App_StartStopEx(null, true, null);
						}
						break;
					case Cmd_RangeMode:
						AIdex.mRangeMode = !AIdex.mRangeMode;
						AViewIdex.This.App_OnSwitchRangeMode();
						break;
					case Cmd_Delay1:
						// Cycles 0..10 and then wraps to -3, e.g. 10 → -3 → -2 → -1 → 0. Negative
						// values select the random-wait ranges labelled in DrawRGroup.
						AIdex.mTestDelay1 ++;
						if (AIdex.mTestDelay1 > 10) AIdex.mTestDelay1 = -3;
						break;
					}
				}
			}
			// Commands from this control are reported as handled even when no user path is set and
			// nothing happened.
			Handled = true;
		}
		else {
			Handled = super.OnCommand(Ctrl, CtrlId);
		}
		return Handled;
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
	 * The pressed level is 1.0 while the tap-down UI set points at this control and command. A
	 * FillColor of 0 falls back to the flat button color.
	 */
	private void DrawButton(Canvas c, Paint p, UiSet UiRoot, int l, int t, int r, int b, int FillColor, int LineColor, int TextColor, String Text, int Cmd) {
		ACtrlUtil.CmdButton (c, p, UiRoot, this, Cmd, l,t,r,b, Text,
			 (Ctrl_IsUi(mView.UiDown, this, Cmd, true)) ? 1.0f : 0f
			,(FillColor != 0) ? FillColor : ACtrlUtil.ButtonFlatColor
			,ACtrlUtil.ButtonShadowColor
			,TextColor
		);
	}

	private void DrawLGroup(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Rect rc) {

		final int
			 MrgW = mCmnMrgW
			,MrgH = mCmnMrgH
		;

		final int
			 l = rc.left  + MrgW
			,r = rc.right - MrgW
			,t = rc.top   + MrgH
			,b = rc.bottom - MrgH
		;

		final int
			 m = (t + b) / 2
			,h = m - t
		;

		final float TextH = Math.min(rc.width() / 6.0f, h * 0.9f);

		final String ProgText = Config.IdexBuild ? "4D-MT" : (Config.PrivHeal ? "HEALNIX" : "4D-MT-P");

		// The program name gets 2/5 of the inner width and the version gets the rest, e.g. a width
		// of 200 gives 80 and 120.
		final int cw = ((r - l) * 2 / 5);

		final int
			 ProgL = l
			,ProgR = ProgL + cw
			,VersL = ProgR
			,VersR = r
		;

		// Name and version share the top half; the grey separator sits just above the middle, and
		// the user info fills the bottom half.
		ACtrlUtil.Button(c, p, ProgL,t, ProgR,m, ProgText, 0f, 0,0,Color.BLACK);

		if (_VersionText == null) {
			_VersionText = AViewIdexLogo.GetVersionString(mActivity);
		}
		ACtrlUtil.Button(c, p, VersL,t, VersR,m, _VersionText, 0f, 0,0,Color.BLACK);

		p.setColor(Color.LTGRAY);
		c.drawLine(l, m - 1, r, m - 1, p);

		p.setColor(0xFF000000);
		AIdex.DrawUserInfo(c, p, l,r, m,b, Color.DKGRAY);
	}

	private void DrawRGroup(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Rect rc) {
		final int MrgH = mCmnMrgH;

		if (AIdex.IsMode(AIdex.Test)) {

			final int t = rc.top  + MrgH;
			final int b = rc.bottom - MrgH;
			final int rw = rc.width();
			// rw/3 is integer division done before the 0.95 scale, e.g. rw 301 → 100 → 95.
			final int BtnW = Math.round(rw/3 * 0.95f);

			// Only the first two of three evenly stepped slots are used: delay on the left, start
			// in the middle.
			for (int i = 0; i < 2; i ++) {
				final int l = rc.left + Utils.StepWithSize(rw, BtnW, i, 3, false);
				final int r = l + BtnW;

				final int Cmd;
				final String BtnName;
				final int FlatColor;

				if (i == 0) {
					Cmd = Cmd_Delay1;
					if (RG_Delay1Val != AIdex.mTestDelay1) {
						RG_Delay1Val = AIdex.mTestDelay1;
						final String Seconds;
						// Values ≥0 are fixed seconds; -1, -2 and ≤-3 pick random ranges of 5~10,
						// 4~8 and 3~6 seconds.
						if (AIdex.mTestDelay1 >= 0) {
							Seconds = RG_Delay1Val + "s";
						}
						else {
							if (AIdex.mTestDelay1 <= -3) {
								Seconds = "random 3~6s";
							}
							else if (AIdex.mTestDelay1 == -2) {
								Seconds = "random 4~8s";
							}
							else {
								Seconds = "random 5~10s";
							}
						}
						RG_Delay1Str = "Start wait\r\n" + Seconds;
					}
					BtnName = RG_Delay1Str;
					FlatColor = ACtrlUtil.ButtonFlatColor;
				}
				else {
					Cmd = Cmd_Start;
					// The label follows the Start button's cycle: READY when stopped, GO when
					// running without logging, STOP while logging, which also tints it red.
					if (!AIdex.mRunning) {
						BtnName = "READY";
					}
					else {
						if (!AIdex.mLogging) {
							BtnName = "GO";
						}
						else {
							BtnName = "STOP";
						}
					}
					if (AIdex.mLogging) {
						FlatColor = 0xFFFFCCCC; // Red
					}
					else {
						FlatColor = ACtrlUtil.ButtonFlatColor;
					}
				}
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l,t,r,b, BtnName,
					(Ctrl_IsUi(UiDown, this, Cmd, true)) ? 1.0f : 0f
					,FlatColor
					,ACtrlUtil.ButtonShadowColor
					,ACtrlUtil.ButtonTextColor
				);
			}
		}
		else if (AIdex.IsMode(AIdex.Exer)) {
			// Center the button
			final int l = rc.left + (rc.width() - mCmnBtnW)/2;
			final int r = l + mCmnBtnW;
			final int t = rc.top + MrgH;
			final int b = rc.bottom - MrgH;

			final boolean IsActive = AIdex.mRunning;

			// In Exercise mode a single centred button toggles the run, showing STOP with red tint
			// while running.
			DrawButton(c, p, UiRoot, l,t,r,b, IsActive ? 0xFFFFCCCC : ACtrlUtil.ButtonFlatColor, IsActive ? Color.RED : Color.BLUE, IsActive ? Color.RED : Color.BLACK, AIdex.mRunning ? "STOP" : "GO", Cmd_Start);
		}
		else if (AIdex.IsMode(AIdex.Anal)) {
			// Center the button
			final int l = rc.left + (rc.width() - mCmnBtnW)/2;
			final int r = l + mCmnBtnW;
			final int t = rc.top + MrgH;
			final int b = rc.bottom - MrgH;

			final boolean IsActive = AIdex.mRangeMode;
			// The label is rebuilt only when the range flag differs from the cached 0/1 value.
			if (RG_RangeModeVal != (AIdex.mRangeMode ? 1 : 0)) {
				RG_RangeModeVal = AIdex.mRangeMode ? 1 : 0;
				RG_RangeModeStr = AIdex.mRangeMode ? "Analysis mode\nRange" : "Analysis mode\nPoint";
			}
			DrawButton(c, p, UiRoot, l,t,r,b, IsActive ? 0xFFFFCCCC : ACtrlUtil.ButtonFlatColor, IsActive ? Color.RED : Color.BLUE, IsActive ? Color.RED : Color.BLACK, RG_RangeModeStr, Cmd_RangeMode);
		}
	}

	/**
	 * mCmnBtnW is written by DrawCGroup and read by DrawRGroup, so the centre must be drawn first.
	 * Both margins are set by OnDraw before either call.
	 */
	int mCmnBtnW;
	int mCmnMrgW;
	int mCmnMrgH;

	private void DrawCGroup(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Rect rc) {
		final int rw = rc.width();
		final int MrgH = mCmnMrgH;

		final int AvailW = rw + 0;

		// Buttons take 18% of the width for five modes or 31% for three, e.g. AvailW 1000 → 180 or
		// 310.
		final int ButtW = Math.round((Config.IdexBuild ? 0.18f : 0.31f) * AvailW);
		mCmnBtnW = ButtW;

		final int
			 t = rc.top + MrgH
			,b = rc.bottom - MrgH
		;

		if (ADocx.UserPath == null) {
			p.setColor(Color.GRAY);
			Utils.DrawTextSingle(c, rc.centerX(), (t + b) * 0.5f, Gravity.CENTER, "Offline (Select user)", p);
		}
		else {
			final int NumItems = Config.IdexBuild ? 5 : 3;
			for (int i = 0; i < NumItems; i ++) {
				// Outside the Idex build, slot 2 shows Exercise (mode 3), so the slots are modes
				// 0, 1 and 3; Analysis and 2EM get no button.
				final int ModeIndex = Config.IdexBuild ? i : (i == 2 ? 3 : i);
				final int Cmd = ModeIndex + Cmd_ModeMgmt;
				final boolean IsActive = AIdex.IsMode(ModeIndex);

				final int l = rc.left + Utils.StepWithSize(AvailW, ButtW, i, NumItems, false);
				final int r = l + ButtW;

				DrawButton(c, p, UiRoot, l,t,r,b, IsActive ? 0xFFE0E0FF : ACtrlUtil.ButtonFlatColor, IsActive ? Color.BLUE : 0, IsActive ? Color.BLACK : Color.GRAY, ModeNames[ModeIndex], Cmd);
			}
			// A ▼ marker at 7/8 of the active button's width shows that tapping it again opens
			// options. The mode number is used as the slot index, which holds in the Idex build
			// where slot equals mode; mode 0 gets no marker.
			if (Config.IdexBuild && AIdex.mMode > 0) {
				final int ButtIndex = AIdex.mMode;

				final int l = rc.left + Utils.StepWithSize(AvailW, ButtW, ButtIndex, NumItems, false);
				final int r = l + ButtW;
				final int DropX = l + (r - l) * 7/8;
				p.setTextSize((b - t) * 0.25f);
				p.setColor(Color.BLACK);
				Utils.DrawTextSingle(c, DropX, (t + b) * 0.5f, Gravity.CENTER, "\u25BC", p);
			}
		}
	}

	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		Rect rc = mCtrlRectOut;

		final int
			 rw = rc.width()
			,rh = rc.height()
		;

		// For example rw 1000, rh 100 gives MrgW 5, MrgH 2 and CenW 500; the minimums keep 3px and
		// 2px gaps on small bars.
		final int
			 MrgW = Math.max(3, Math.round(rw * 0.005f))
			,MrgH = Math.max(2, Math.round(rh * 0.015f))
			,CenW = Math.round(rw * 0.50f)
		;

		mRectLGroup.set(rc);
		mRectLGroup.left  = rc.left;
		// The side groups split what the centre leaves; with rw 1000 the left gets 250, the centre
		// 500 and the right takes the rest up to rc.right.
		mRectLGroup.right = mRectLGroup.left + (rw - CenW)/2;
		mRectCGroup.set(rc);
		mRectCGroup.left  = mRectLGroup.right;
		mRectCGroup.right = mRectCGroup.left + CenW;
		mRectRGroup.set(rc);
		mRectRGroup.left  = mRectCGroup.right;
		mRectRGroup.right = rc.right;

		// Common margins are 5% of the left group's size, measured before the inset below.
		mCmnMrgW = Math.max(1, Math.round(mRectLGroup.width()  * 0.05f));
		mCmnMrgH = Math.max(1, Math.round(mRectLGroup.height() * 0.05f));

		mRectLGroup.inset(MrgW, MrgH);
		mRectCGroup.inset(MrgW, MrgH);
		mRectRGroup.inset(MrgW, MrgH);

		DrawCGroup(c, p, UiRoot, UiDown, mRectCGroup);
		DrawLGroup(c, p, UiRoot, UiDown, mRectLGroup);
		// In Test mode the right group gets a light-grey panel grown back out by the margins:
		// square when SlickUi is set, rounded otherwise.
		if (AIdex.IsMode(AIdex.Test)) {
			final float Radius = mRectRGroup.height() * 0.05f;
			if (ACtrlUtil.SlickUi) {
				Utils.DrawRect(c, mRectRGroup.left - MrgW, mRectRGroup.top - MrgH, mRectRGroup.right + MrgW, mRectRGroup.bottom + MrgH, Color.LTGRAY, true, p);
			}
			else {
				Utils.DrawRound(c, mRectRGroup.left - MrgW, mRectRGroup.top - MrgH, mRectRGroup.right + MrgW, mRectRGroup.bottom + MrgH, Radius, Color.LTGRAY, true, p);
			}
		}
		DrawRGroup(c, p, UiRoot, UiDown, mRectRGroup);
	}
}
