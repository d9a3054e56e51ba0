/*
 * Draws a diagnostic panel for an exercise-monitoring document and handles drags on it. The header
 * holds an "A" button, a "B" button and an angle button. The body holds an angle scale, a bar
 * gauge with threshold lines and a small dial. OnDraw rebuilds every layout rectangle each frame
 * from the control's outer rect and registers hit areas with UiRoot. It then draws the parts,
 * unless the root view's Unity target is this panel; in that case it registers only one inset
 * Unity hit area. OnCmdDragEvent snapshots state on Down, restores it on Cancel and toggles Unity
 * mode on Up. In Unity mode, drags edit the three camera modifiers that OnUnityUpdate passes to
 * mUnityProc.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class AFragDiagMonExer extends AFragDiag
{
	MonRecx		    mRec;
	MonExer		    mDoc;

	AFragDiagMonExer(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, Cmd_UpMod);
		mRec = (MonRecx) _Rec;
		mDoc = (MonExer) _Doc;
	}

	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		mDocTxt.Invalidate();
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		boolean Ret;
		if (Ctrl == this)
		{
			if (CtrlId == Cmd_UpAxis)
				mDoc.Cfg_Axis = (mDoc.Cfg_Axis + 1) % AxisNames.length;
			Ret = true;
		}
		else
		{
			Ret = super.OnCommand(Ctrl, CtrlId);
		}
		return Ret;
	}

	static final int Cmd_UpMod = 10230000;
	static final int Cmd_UpGrp = 10230001;
	static final int Cmd_UpAxis = 10230002;
	static final int Cmd_UpUnity = 10230003;

	private boolean mNowInUnityMode;

	/**
	 * True exactly when the root is an AViewIdex whose mUnityFragDiag is this instance; the cached
	 * flag is what OnDraw and OnCmdDragEvent read after calling this.
	 */
	boolean CheckNowInUnityMode()
	{
		boolean IsUnity;
		ACtrl Root = Ctrl_GetRoot();
		if (Root instanceof AViewIdex)
		{
			IsUnity = ((AViewIdex) Root).mUnityFragDiag == this;
		}
		else
		{
			IsUnity = false;
		}
		mNowInUnityMode = IsUnity;
		return IsUnity;
	}

	@Override
	void OnUnityUpdate()
	{
		super.OnUnityUpdate();
		mUnityProc.OnUnityUpdate(mActivity, mRec, mDoc.UnityCamMods[0], mDoc.UnityCamMods[1], mDoc.UnityCamMods[2]);
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		if (AIdex.mSaving) return;
		CheckNowInUnityMode();

		Rect rc = mCtrlRectOut;

		// A light red background marks the document while it is logging and mMilOk is nonzero.
		if (mDoc.Logging && mDoc.mMilOk != 0)
			Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))), true, p);

		UpRect.set(rc);
		int UpGapH = GetGeneralMargin();
		UpUnityRect.set(rc);
		UpUnityRect.inset(UpGapH, UpGapH);

		if (mNowInUnityMode)
		{
			// The FindFast check keeps repeated frames from adding the same hit area twice.
			if (UiRoot.FindFast(this, Cmd_UpUnity) == null)
				UiRoot.Add(new RectF(UpUnityRect), this, Cmd_UpUnity);
		}

		// 眉
		UpHeadRect.set(UpRect);
		UpHeadRect.top += UpGapH;
		// The header takes 15% of the full height below a top margin, and the body takes the rest
		// minus margins; e.g. height 400 and gap 10 give a header from top+10 to top+70 and a body
		// from top+80 to bottom-10.
		UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);
		// 体
		UpBodyRect.set(UpRect);
		UpBodyRect.top = UpHeadRect.bottom + UpGapH;
		UpBodyRect.bottom -= UpGapH;

		// 分解
		int rw = UpHeadRect.width();
		int rh = UpHeadRect.height();
		// Places the square A button (side = header height) so its centre sits at 15% of the
		// header width; B mirrors it from the right. E.g. rw 1000 and rh 60 give w1 = 120, so A
		// spans 120..180.
		int w1 = Math.round(rw * 0.15f - rh * 0.5f);
		UpHeadStrRect.set(UpHeadRect);
		UpHeadStrRect.left += w1;
		UpHeadStrRect.right = UpHeadStrRect.left + rh;
		UpHeadRlxRect.set(UpHeadRect);
		UpHeadRlxRect.right -= w1;
		UpHeadRlxRect.left = UpHeadRlxRect.right - rh;
		// The angle button fills the space between them, leaving a further 2.5% gap: w1 =
		// 120+60+25 = 205, so it spans 205..795.
		w1 = Math.round(w1 + rh + rw * 0.025f);
		UpHeadNowRect.set(UpHeadRect);
		UpHeadNowRect.left += w1;
		UpHeadNowRect.right -= w1;

		// The central strip keeps 70% of the body width, and the square dial sits at its right end
		// with side equal to the strip height.
		w1 = Math.round(UpBodyRect.width() * 0.15f);
		UpBodyUniRect.set(UpBodyRect);
		UpBodyUniRect.left += w1;
		UpBodyUniRect.right -= w1;
		rh = UpBodyUniRect.height();

		UpBodyModRect.set(UpBodyUniRect);
		UpBodyModRect.left = UpBodyModRect.right - rh;

		// 体 - Unity 模式时隐藏 Mod 和 Grp
		if (!mNowInUnityMode)
		{
			if (UiRoot.FindFast(this, Cmd_UpMod) == null)
				UiRoot.Add(new RectF(UpBodyModRect), this, Cmd_UpMod);
		}

		// The gauge starts halfway across the space left of the dial and stops 10% of that space
		// short of it.
		w1 = UpBodyModRect.left - UpBodyUniRect.left;
		UpBodyGrpRect.set(UpBodyUniRect);
		UpBodyGrpRect.left += Math.round(w1 * 0.5f);
		UpBodyGrpRect.right = UpBodyModRect.left - Math.round(w1 * 0.1f);

		if (!mNowInUnityMode)
		{
			if (UiRoot.FindFast(this, Cmd_UpGrp) == null)
				UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
		}

		if (!mNowInUnityMode)
		{
			Up_RenderHeadStr(c, p);
			Up_RenderHeadRlx(c, p);
			Up_RenderHeadNow(c, p, UiRoot, UiDown);
			Up_RenderBodyGrp(c, p);
			Up_RenderBodyUni(c, p);
			Up_RenderBodyMod(c, p);
		}
	}

	private final MonUnityProc mUnityProc = new MonUnityProc();

	private void Up_RenderHeadStr(Canvas c, Paint p)
	{
		Rect rc = UpHeadStrRect;
		int FillColor = Color.LTGRAY;
		if (mDoc.Cfg_AboveEnb)
		{
			FillColor = Color.RED;
			// Solid red appears only while mExStep is 1, alternating with the lightened colour
			// every 250 ms; at other steps the button stays lightened.
			if (mDoc.mExStep != 1)
				FillColor = Utils.Lighten(FillColor);
			else
			{
				if ((System.currentTimeMillis() % 500) < 250) // 闪烁, 提示
					FillColor = Utils.Lighten(FillColor);
			}
		}
		Utils.DrawRect(c, rc, FillColor, true, p);
		// 按钮中央放 "A"
		p.setTextSize(rc.height() * 0.5f);
		p.setColor(0xFFFFFFFF);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), 17, "A", p);
	}

	private void Up_RenderHeadRlx(Canvas c, Paint p)
	{
		Rect rc = UpHeadRlxRect;
		int FillColor = Color.LTGRAY;
		if (mDoc.Cfg_BelowEnb)
		{
			FillColor = Color.BLUE;
			if (mDoc.mExStep != 1)
				FillColor = Utils.Lighten(FillColor);
			else
			{
				if ((System.currentTimeMillis() % 500) < 250) // 闪烁, 提示
					FillColor = Utils.Lighten(FillColor);
			}
		}
		Utils.DrawRect(c, rc, FillColor, true, p);
		// 按钮中央放 "B"
		p.setTextSize(rc.height() * 0.5f);
		p.setColor(0xFFFFFFFF);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), 17, "B", p);
	}

	private String Now_ValStr = "";

	private void Up_RenderHeadNow(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		boolean Ctrling = mDoc.mDragCmd == Cmd_UpAxis;
		Rect rc = UpHeadNowRect;
		// mDocTxt remembers the value and axis last formatted, so the string is rebuilt only when
		// either changes; OnCreate invalidates it to force the first build.
		if (mDocTxt.Now_Val != mDoc.Now_Val || mDocTxt.Cfg_Axis != mDoc.Cfg_Axis)
		{
			mDocTxt.Now_Val = mDoc.Now_Val;
			mDocTxt.Cfg_Axis = mDoc.Cfg_Axis;
			Now_ValStr = "  " + String.format("%s : %.1f", AxisNames[mDocTxt.Cfg_Axis], mDocTxt.Now_Val) + "˚";
		}

		float MaxTextS = rc.height() * 0.5f;
		// Caps the shared button text size at half this button's height and restores it
		// afterwards, so other buttons keep their limit.
		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		ACtrlUtil.mButtonMaxTextSize = Math.min(MaxTextS, OldMaxTextS);

		ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_UpAxis, rc.left, rc.top, rc.right, rc.bottom, Now_ValStr,
			Ctrling ? 1f : 0f,
			Ctrling ? Utils.Lighten(Utils.Lighten((int) Color.RED)) : ACtrlUtil.ButtonFlatColor,
			ACtrlUtil.ButtonShadowColor,
			ACtrlUtil.ButtonTextColor
		);

		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}

	private void Up_RenderBodyUni(Canvas c, Paint p)
	{
		Rect rc = UpBodyUniRect;

		Rect rc2 = UpBodyGrpRect;
		int OvrW = rc2.left - rc.left;
		// Tick length is half the gap between the scale and the gauge, made odd and then trimmed
		// by one; the vertical axis line runs through its midpoint, and labels are centred in the
		// margin left of the strip.
		int l = rc.left, r = l + ((OvrW / 2) | 1);
		int TextSpaceW = rc.left - UpBodyRect.left;
		float TextX = (UpBodyRect.left + rc.left) * 0.5f;

		p.setTextSize(Math.min(TextSpaceW / 3f, rc.height() / 15f));
		p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);
		r--;
		c.drawLine((l + r) / 2, rc.top, (l + r) / 2, rc.bottom - 1, p);
		int NumGrids = StrGridAngles.length;
		for (int Grid = 0; Grid < NumGrids; Grid++)
		{
			// Labels are spaced evenly from +180 at the top to -180 at the bottom; five entries
			// give four equal intervals.
			int y = rc.top + (rc.bottom - 1 - rc.top) * Grid / (NumGrids - 1);
			c.drawLine(l, y, r, y, p);
			// 文字
			Utils.DrawTextSingle(c, TextX, y, 17, StrGridAngles[Grid], p);
		}
	}

	private void Up_RenderBodyGrp(Canvas c, Paint p)
	{
		Rect rc = UpBodyGrpRect;
		int LineL = UpBodyUniRect.left, LineR = UpBodyModRect.left;
		Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Color.BLUE)), true, p);
		// Maps -180..+180 to 0..height measured up from the bottom, clamped to the rect; e.g.
		// height 360 and Now_Val 90 give y = 270, so the fill runs from bottom-270 to bottom.
		int y = Math.round(rc.height() * (mDoc.Now_Val + 180) / 360);
		y = rc.bottom - Utils.ConstrainI(0, rc.height(), y); // 限制在范围内
		Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten((int) Color.RED), true, p); // Red - Lighten
		Utils.DrawRect(c, rc, Color.BLUE, false, p);
		// The thickness is at least 3 and made odd so each line centres on its y; lines span from
		// the scale's left edge to the dial.
		int Thk = Math.max(3, Math.round(rc.height() * 0.01f) | 1); // |1 强制奇数, 保证中线
		int ThkHalf = Thk / 2;
		// A threshold line shows while it is enabled, or while its value is being dragged in the
		// info fragment.
		if (mDoc.Cfg_AboveEnb || mDoc.mDragCmd == AFragInfoMonExer.Cmd_LoAboveVal)
		{
			y = Math.round(rc.height() * (mDoc.Cfg_AboveVal + 180) / 360);
			y = rc.bottom - Utils.ConstrainI(0, rc.height(), y); // 限制在范围内
			Utils.DrawRect(c, LineL, y - ThkHalf, LineR, y + ThkHalf + 1, Color.RED, true, p); // Red
		}
		if (mDoc.Cfg_BelowEnb || mDoc.mDragCmd == AFragInfoMonExer.Cmd_LoBelowVal)
		{
			y = Math.round(rc.height() * (mDoc.Cfg_BelowVal + 180) / 360);
			y = rc.bottom - Utils.ConstrainI(0, rc.height(), y); // 限制在范围内
			Utils.DrawRect(c, LineL, y - ThkHalf, LineR, y + ThkHalf + 1, Color.BLUE, true, p); // Blue
		}
	}

	private void Up_RenderBodyMod(Canvas c, Paint p)
	{
		Rect rc = UpBodyModRect;
		final int rw = rc.width(), rh = rc.height();
		Utils.DrawRect(c, rc, Color.LTGRAY, true, p);

		int MidX = rc.centerX(), MidY = rc.centerY();
		// The needle length is 45% of the dial width.
		int Radius = Math.round(rw * 0.45f);

		// The dial shows the axis after the configured one; the angle is taken in radians, with 0
		// pointing up and positive angles turning toward +x.
		int OriAxis = (mDoc.Cfg_Axis + 1) % 3;

		float a = mDoc.Angles[OriAxis];
		float x = MidX + (float) Math.sin(a) * Radius;
		float y = MidY - (float) Math.cos(a) * Radius;

		// 辅助线
		p.setColor(Color.GRAY);
		c.drawLine(rc.left, MidY, rc.right - 1, MidY, p);
		c.drawLine(MidX, rc.top, MidX, rc.bottom - 1, p);

		p.setColor(0xFFFFFFFF);
		float OStrokeW = p.getStrokeWidth();
		p.setStrokeWidth(rh * 0.05f);
		int OFlags = p.getFlags();
		if ((OFlags & 0) != 0)
			p.setFlags(OFlags | 0);
		c.drawLine(MidX, MidY, x, y, p);
		if ((OFlags & 0) != 0)
			p.setFlags(OFlags);
		p.setStrokeWidth(OStrokeW);
	}

	private final Rect UpRect = new Rect();
	private final Rect UpUnityRect = new Rect();
	private final Rect UpHeadRect = new Rect();
	private final Rect UpBodyRect = new Rect();

	private final Rect UpHeadStrRect = new Rect();
	private final Rect UpHeadRlxRect = new Rect();
	private final Rect UpHeadNowRect = new Rect();

	private final Rect UpBodyModRect = new Rect();
	private final Rect UpBodyUniRect = new Rect();
	private final Rect UpBodyGrpRect = new Rect();

	private final MonExer mDocPrv = new MonExer(null, 0);
	private final MonExer mDocTxt = new MonExer(null, 0);

	private static final String[] AxisNames = new String[] { "X", "Y", "Z" };

	private final String[] StrGridAngles = new String[] { "+180˚", "+90˚", "0˚", "-90˚", "-180˚" };

	private int Up_UnityScrollDir = 0; // 0 - Checking, 1 - Left/Right, 2 - Up/Down

	private final float[] Up_UnityCamModPrv = new float[3];

	private boolean mDragHorz;
	private boolean mDragMoving;

	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		boolean Ret = false;

		if (Ctrl != this)
		{
			Ret = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		}
		else
		{
			CheckNowInUnityMode();
			// Every event records Cmd; Up and Cancel reset it to -1, so renderers highlight only
			// during a drag.
			mDoc.mDragCmd = Cmd;
			if (Evt == ACtrl.CmdDragEvent.Down)
			{
				if (mNowInUnityMode)
				{
					Up_UnityScrollDir = 0;

					// Snapshots the camera modifiers, so Move deltas apply to the Down values and
					// Cancel can restore them.
					System.arraycopy(mDoc.UnityCamMods, 0, Up_UnityCamModPrv, 0, 3);
				}
				else
				{
					// 非 Unity 模式, 保存当前状态以便取消时恢复
					mDocPrv.From(mDoc);
					mDragMoving = false;
				}
			}
			else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
			{
				mDoc.mDragCmd = -1;

				if (Evt == ACtrl.CmdDragEvent.Cancel)
				{
					// 恢复
					if (mNowInUnityMode)
						System.arraycopy(Up_UnityCamModPrv, 0, mDoc.UnityCamMods, 0, 3);
					else
						mDoc.From(mDocPrv);
				}
				else
				{
					// On Up with permission, a hit on the Unity, gauge or dial area toggles mode.
					// Leaving Unity needs a drag that never locked a direction; entering needs one
					// that never passed the move threshold. Ctrl_InvalidateCommands lets the next
					// draw register hit areas for the new mode.
					if (AViewIdex.mUPlayer_HasPermission)
						if (Cmd == Cmd_UpUnity || Cmd == Cmd_UpGrp || Cmd == Cmd_UpMod)
						{
							ACtrl Root = Ctrl_GetRoot();
							if (Root instanceof AViewIdex)
							{
								AViewIdex mView = (AViewIdex) Root;

								if (mNowInUnityMode)
								{
									if (Up_UnityScrollDir == 0)
									{
										mView.mUnityFragDiag = null;
										Ctrl_InvalidateCommands();
									}
								}
								else
								{
									if (!mDragMoving)
									{
										mView.mUnityFragDiag = this;
										Ctrl_InvalidateCommands();
									}
								}
							}
						}
				}
			}
			else if (Evt == ACtrl.CmdDragEvent.Move)
			{
				if (mNowInUnityMode)
				{
					if (Cmd == Cmd_UpUnity)
					{
						// Distances scale with the UI: 10 units lock a direction, each 2 units add
						// 1 to a rotation modifier, and 250 units change the zoom by 100%.
						float CheckDist = ((float) mWindow.mUiScale) * 10f;
						float RotateDist = ((float) mWindow.mUiScale) * 2f;
						float ScaleDist = ((float) mWindow.mUiScale) * 250f;
						float DeltaX = DragEnd.x - DragBeg.x;
						float DeltaY = DragEnd.y - DragBeg.y;

						if (Up_UnityScrollDir == 0)
						{
							// The Y test runs second, so when both deltas pass the threshold,
							// vertical wins.
							if (Math.abs(DeltaX) >= CheckDist) Up_UnityScrollDir = 1;
							if (Math.abs(DeltaY) >= CheckDist) Up_UnityScrollDir = 2;
						}

						Rect rc = UpUnityRect; // Capture Rect
						int rw = rc.width(), rh = rc.height();

						// The inner region is inset by a fifth of the shorter side; drags that
						// begin inside it rotate, and drags that begin on the border zoom.
						int ScaleCtrlBorder = Math.min(rw, rh) * 1 / 5;
						int CenL = rc.left + ScaleCtrlBorder, CenR = rc.right - ScaleCtrlBorder;
						int CenT = rc.top + ScaleCtrlBorder, CenB = rc.bottom - ScaleCtrlBorder;

						// 从中心区域开始拖动为旋转, 从边沿开始拖动为缩放
						boolean ForRotate;

						if (DragBeg.x >= CenL && DragBeg.x < CenR && DragBeg.y >= CenT && DragBeg.y < CenB)
							ForRotate = true;
						else
							ForRotate = false;

						if (ForRotate)
						{
							if (Up_UnityScrollDir != 0)
							{
								// Rotation waits for a locked direction; e.g. UiScale 1 and a
								// 40-unit drag right add 20 to modifier 0.
								mDoc.UnityCamMods[0] = Up_UnityCamModPrv[0] + DeltaX / RotateDist;
								mDoc.UnityCamMods[1] = Up_UnityCamModPrv[1] + DeltaY / RotateDist;
							}
						}
						else
						{
							if (Up_UnityScrollDir != 0)
							{
								float f;
								// Leftward or downward drags enlarge the zoom factor; e.g. UiScale
								// 1 and a 125-unit drag down multiply it by 1.5, and the result
								// never drops below 0.1.
								if (Up_UnityScrollDir == 1) f = -DeltaX;
								else f = DeltaY;
								mDoc.UnityCamMods[2] = Up_UnityCamModPrv[2] * (1f + f / ScaleDist);
								if (mDoc.UnityCamMods[2] < 0.1f)
									mDoc.UnityCamMods[2] = 0.1f;
							}
						}
					}
				}
				else
				{
					// Outside Unity mode a move only locks a direction, once the dominant axis
					// reaches 10 × UiScale; until then the event returns false.
					int DeltaX = DragEnd.x - DragBeg.x;
					int DeltaY = DragEnd.y - DragBeg.y;
					// 判断拖动方向, 未超过阈值则不处理
					if (!mDragMoving)
					{
						float AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY);
						float Allow = ((float) mWindow.mUiScale) * 10f;
						if (AbsX >= AbsY)
						{
							if (AbsX >= Allow)
							{
								mDragMoving = true;
								mDragHorz = true;
							}
						}
						else
						{
							if (AbsY >= Allow)
							{
								mDragMoving = true;
								mDragHorz = false;
							}
						}

						if (!mDragMoving) return false;
					}
				}
			}
		}
		return Ret;
	}

}
