/*
 * Draws a live two-channel gauge for a device document: a header row with left and right limit
 * markers and the two current readings, and a body with two vertical bars filled in proportion to
 * each reading over the full-scale value, with limit lines and scale ticks on both sides. OnDraw
 * first lays out every rectangle from the control bounds. The render helpers then read those
 * shared fields, so the layout must come before them. Formatted strings are cached against a text
 * snapshot of the document and rebuilt only when a value or the unit string changes. A drag on the
 * bar area rescales the full-scale value from a snapshot taken at touch-down, and a cancel
 * restores that snapshot.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagPu2Exe2 extends AFragDiag
{
	/**
	 * Command id under which the bar area is registered as a drag target; the tick colouring
	 * checks it against mDragCmd.
	 */
	static final int					Cmd_UpGrp					= 40240000;
	Pu2Recx								mRec;
	Pu2Exe2								mDoc;
	private String						UnitStr						= "";
	/**
	 * True only for the frame in which the record's unit string differed from the cached one,
	 * which forces every cached label to be reformatted.
	 */
	private boolean						UnitStrChanged;

	/**
	 * The record and document are cast to their concrete types, so passing any other type throws
	 * ClassCastException.
	 */
	AFragDiagPu2Exe2(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, Cmd_UpGrp);
		mRec = (Pu2Recx)_Rec;
		mDoc = (Pu2Exe2)_Doc;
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
		return super.OnCommand(Ctrl, CtrlId);
	}

	private boolean								mDragMoving;
	private boolean								mDragHorz;

	private final Rect							UpRect				= new Rect();
	private final Rect							UpHeadRect			= new Rect();								// Head = Str + Rlx + Now
	private final Rect							UpBodyRect			= new Rect();								// Body = Uni + Grp
	private final Rect							UpHeadStrRect		= new Rect();
	private final Rect							UpHeadRlxRect		= new Rect();
	private final Rect							UpHeadNowRect		= new Rect();
	private final Rect							UpBodyUniRect		= new Rect();
	private final Rect							UpBodyGrpRect		= new Rect();
	private int									UpBodyGrpSpecT;
	private int									UpBodyGrpSpecB;
	private int									UpBodyGrpSpecW;
	/**
	 * Only slots 0 and 1 are read by the render helpers, one for each channel.
	 */
	private final int[]							UpBodyGrpSpecX		= new int[3];								// L, C, R

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Nothing is drawn while a save is in progress.
		if (AIdex.mSaving) return;
		String _UnitStr = mRec.UnitStr();
		if (!_UnitStr.equals(UnitStr))
		{
			UnitStr = _UnitStr;
			UnitStrChanged = true;
		} else
			UnitStrChanged = false;
		final MyExecutor mExecutor = mActivity.mExecutor;
		final Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
		final Rect rc = mCtrlRectOut;
		// 记录中时 浅红背景
		if (mDoc.Logging && mDoc.mMilOk != 0)
		{
			// Triple-lightened red fills the whole control while logging is on and mMilOk is
			// nonzero.
			Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))), true, p);
		}
		UpRect.set(rc);
		final int UpGapH = GetGeneralMargin();
		UpHeadRect.set(UpRect);
		UpHeadRect.top += UpGapH;
		// The header takes 15% of the full height below a margin, and the body fills the rest down
		// to a bottom margin.
		UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);
		UpBodyRect.set(UpRect);
		UpBodyRect.top = UpHeadRect.bottom + UpGapH;
		UpBodyRect.bottom -= UpGapH;
		{
			// 结合可用较窄的宽度，和一定的高度系数。
			int rw = UpHeadRect.width();
			int rh = UpHeadRect.height();
			// The side inset is the larger of an eighth of the width and 1.125 header heights;
			// e.g. width 800 and height 60 give max(100, 67.5) = 100.
			final int UpGuideIn = Math.round(Math.max((rw) * 0.125f, (rh) * 1.125f));
			final int UpGuideL = UpRect.left + UpGuideIn;
			final int UpGuideR = UpRect.right - UpGuideIn;
			UpHeadStrRect.set(UpHeadRect);
			// The square marker, as wide as the header is tall, is centred in the inset: with
			// inset 100 and height 60 it starts 20 px in and spans 60.
			UpHeadStrRect.left += (UpGuideIn - rh) / 2;
			UpHeadStrRect.right = UpHeadStrRect.left + rh;
			UpHeadRlxRect.set(UpHeadRect);
			UpHeadRlxRect.right -= (UpGuideIn - rh) / 2;
			UpHeadRlxRect.left = UpHeadRlxRect.right - rh;
			// Now 无导轨 占满剩余空间
			UpHeadNowRect.set(UpHeadRect);
			UpHeadNowRect.left = UpGuideL;
			UpHeadNowRect.right = UpGuideR;
			// Up - Body Uni 无导轨 占满剩余空间
			UpBodyUniRect.set(UpBodyRect);
			UpBodyUniRect.left = UpGuideL;
			UpBodyUniRect.right = UpGuideR;
			// Up - Body Grp 为顾左右而言它起见，稍向中间缩
			UpBodyGrpRect.set(UpBodyUniRect);
			int GrpRectInW = Math.round(UpBodyGrpRect.width() * 0.05f);
			UpBodyGrpRect.left += GrpRectInW;
			UpBodyGrpRect.right -= GrpRectInW;
			// The hit area is added only when none is registered yet, so repeated draws do not
			// stack duplicates.
			if (UiRoot.FindFast(this, Cmd_UpGrp) == null)
				UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
			rw = UpBodyGrpRect.width();
			rh = UpBodyGrpRect.height();
			final int GrpSpecInH = Math.round(rh * 0.025f);
			UpBodyGrpSpecT = UpBodyGrpRect.top + GrpSpecInH;
			UpBodyGrpSpecB = UpBodyGrpRect.bottom - GrpSpecInH;
			// Each bar is 85% of a third of the bar area, e.g. 300 px gives 85 px, which leaves a
			// gap between neighbours.
			UpBodyGrpSpecW = Math.round(rw / 3f * 0.85f); // 保证 相邻两者不碰头
			for (int Step = 0; Step < 3; Step++)
			{
				// L C R 的 0 2 1 顺序轮询。
				final int S;
				if (Step == 0) S = 0;
				else if (Step == 1) S = 2;
				else S = 1;
				// Step 0 fills slot 0 and step 2 fills slot 1, so the two drawn bars take steps 0
				// and 2.
				UpBodyGrpSpecX[S] = UpBodyGrpRect.left + Utils.StepWithSize(rw, UpBodyGrpSpecW, Step, 3, true);
			}
			// 绘制 ——————————————————
			Up_RenderHeadStr(c, p, Pux);
			Up_RenderHeadRlx(c, p, Pux);
			Up_RenderBodyGrp(c, p, Pux);
			Up_RenderHeadNow(c, p, Pux, UiRoot, UiDown);
			Up_RenderBodyUni(c, p, Pux);
		}
	}

	/** 左侧 Lt 标记，颜色按 V1 上下限启用状态 */
	private void Up_RenderHeadStr(Canvas c, Paint p, Pux_Dev Pux)
	{
		final Rect rc = UpHeadStrRect;
		int FillColor = Color.LTGRAY;
		// Red means only the above limit is enabled, blue only the below limit, magenta both, grey
		// neither.
		if (mDoc.Cfg_V1AboveEnb || mDoc.Cfg_V1BelowEnb)
		{
			if (mDoc.Cfg_V1AboveEnb)
				FillColor = mDoc.Cfg_V1BelowEnb ? Color.MAGENTA : Color.RED;
			else
				FillColor = Color.BLUE;
			// Outside step 1 the colour is always lightened; in step 1 it blinks, lightened during
			// the first 250 ms of every 500 ms.
			if (mDoc.mExStep != 1)
				FillColor = Utils.Lighten(FillColor);
			else
			{
				final long CurMillis = System.currentTimeMillis();
				final boolean Blink = (CurMillis % 500L) < 250L;
				if (Blink) FillColor = Utils.Lighten(FillColor);
			}
		}
		Utils.DrawRect(c, rc, FillColor, true, p);
		p.setTextSize(rc.height() * 0.40f);
		p.setColor(Color.WHITE);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "Lt", p);
	}

	/** 右侧 Rt 标记，颜色按 V2 上下限启用状态 */
	private void Up_RenderHeadRlx(Canvas c, Paint p, Pux_Dev Pux)
	{
		final Rect rc = UpHeadRlxRect;
		int FillColor = Color.LTGRAY;
		// Same colour rules as the left marker, driven by the second channel's limit flags.
		if (mDoc.Cfg_V2AboveEnb || mDoc.Cfg_V2BelowEnb)
		{
			if (mDoc.Cfg_V2AboveEnb)
				FillColor = mDoc.Cfg_V2BelowEnb ? Color.MAGENTA : Color.RED;
			else
				FillColor = Color.BLUE;
			if (mDoc.mExStep != 1)
				FillColor = Utils.Lighten(FillColor);
			else
			{
				final long CurMillis = System.currentTimeMillis();
				final boolean Blink = (CurMillis % 500L) < 250L;
				if (Blink) FillColor = Utils.Lighten(FillColor);
			}
		}
		Utils.DrawRect(c, rc, FillColor, true, p);
		p.setTextSize(rc.height() * 0.40f);
		p.setColor(Color.WHITE);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "Rt", p);
	}

	/** 当前值数字 */
	private void Up_RenderHeadNow(Canvas c, Paint p, Pux_Dev Pux, UiSet UiRoot, UiSet UiDown)
	{
		final Rect rc = UpHeadNowRect;
		final int rh = rc.height();
		final int t = rc.top, b = rc.bottom;
		// Text size is the smaller of half a bar width and half the header height.
		final float TextSize = Math.min(UpBodyGrpSpecW / 2f, rh * 0.500f);
		p.setTextSize(TextSize);
		final float mid = rc.exactCenterY();
		for (int S = 0; S < 2; S++)
		{
			// Readings sit in the header directly above their bars by reusing the bar x positions
			// and width.
			final int l = UpBodyGrpSpecX[S], r = l + UpBodyGrpSpecW;
			// String.format runs only when the reading or unit has changed, not on every frame.
			if (UnitStrChanged || mDocTxt.Now_Val[S] != mDoc.Now_Val[S])
			{
				mDocTxt.Now_Val[S] = mDoc.Now_Val[S];
				Now_ValStr[S] = String.format("%.1f", mDocTxt.Now_Val[S]) + UnitStr;
			}
			ACtrlUtil.Label(c, p, l, t, r, b, Now_ValStr[S]);
		}
	}

	/** 值域 */
	private void Up_RenderBodyUni(Canvas c, Paint p, Pux_Dev Pux)
	{
		// Labels show full scale, half and zero; an odd scale gets one decimal for the half, e.g.
		// 7 gives "7", "3.5", "0", while 8 gives "8", "4", "0".
		if (UnitStrChanged || mDocTxt.Cfg_Scl != mDoc.Cfg_Scl)
		{
			mDocTxt.Cfg_Scl = mDoc.Cfg_Scl;
			Cfg_SclStr1 = mDocTxt.Cfg_Scl + UnitStr;
			if ((mDocTxt.Cfg_Scl & 0x0001) == 0x0000)
				Cfg_SclStr2 = mDocTxt.Cfg_Scl / 2 + UnitStr;
			else
				Cfg_SclStr2 = String.format("%.1f", mDocTxt.Cfg_Scl * 0.5f) + UnitStr;
			Cfg_SclStr3 = 0 + UnitStr;
		}
		final Rect rc = UpBodyUniRect, rc2 = UpBodyGrpRect;
		final int y1 = UpBodyGrpSpecT, y2 = UpBodyGrpSpecB - 1;
		// Text size is a quarter of the body's side inset.
		final float TextSize = (UpBodyUniRect.left - UpBodyRect.left) / 4f;
		p.setTextSize(TextSize);
		for (int Side = 0; Side < 2; Side++)
		{
			int l, r;
			final int TextX;
			if (Side == 0)
			{
				final int OvrW = (rc2.left - rc.left);
				l = rc.left;
				// Forcing the width odd, then decrementing r below, leaves an even span so the
				// vertical tick has an exact centre pixel; e.g. width 20 becomes 21, l 100, r 120,
				// centre 110.
				r = l + (OvrW | 0x0001);
				// Labels are centred in the marker column on the same side.
				TextX = UpHeadStrRect.centerX();
			} else
			{
				final int OvrW = (rc.right - rc2.right);
				r = rc.right;
				l = r - (OvrW | 0x0001);
				TextX = UpHeadRlxRect.centerX();
			}
			// Ticks turn red while the scale itself is being dragged.
			p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);
			r--;
			int y;
			c.drawLine((l + r) / 2, y1, (l + r) / 2, y2, p);
			y = y1;
			c.drawLine(l, y, r, y, p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr1, p);
			y = (y1 + y2) / 2;
			c.drawLine(l, y, r, y, p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr2, p);
			y = y2;
			c.drawLine(l, y, r, y, p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr3, p);
		}
	}

	// 优化
	private final Pu2Exe2	mDocPrv			= new Pu2Exe2(null, 0);
	/**
	 * Values last turned into text, compared with the live document to decide when cached strings
	 * must be rebuilt.
	 */
	private final Pu2Exe2	mDocTxt			= new Pu2Exe2(null, 0);
	/**
	 * Only indices 0 and 1 are written.
	 */
	private final String[]	Now_ValStr		= new String[3];
	private String			Cfg_SclStr1		= "";
	private String			Cfg_SclStr2		= "";
	private String			Cfg_SclStr3		= "";

	/** 数值条 */
	private void Up_RenderBodyGrp(Canvas c, Paint p, Pux_Dev Pux)
	{
		final int t = UpBodyGrpSpecT, b = UpBodyGrpSpecB, h = b - t;
		// Limit lines overhang each side by 2.5% of the bar width, at least 1 px.
		final int ovr = Math.max(1, Math.round(UpBodyGrpSpecW * 0.025f)); // 相对于图形有越出一点
		final int FillColorEmpty = Utils.Lighten(Utils.Lighten(Color.BLUE));
		final int FillColorValue = Utils.Lighten(Color.RED);
		int y;
		for (int S = 0; S < 2; S++)
		{
			final int l = UpBodyGrpSpecX[S], r = l + UpBodyGrpSpecW;
			Utils.DrawRect(c, l, t, r, b, FillColorEmpty, true, p);
			// Fill height is the reading's share of full scale, clamped to the bar; e.g. h 200,
			// reading 3.5, scale 7 gives 100, so the red fill starts 100 px above the bottom.
			y = Math.round(h * mDoc.Now_Val[S] / mDoc.Cfg_Scl);
			y = b - Utils.ConstrainI(0, h, y);
			Utils.DrawRect(c, l, y, r, b, FillColorValue, true, p);
			Utils.DrawRect(c, l, t, r, b, Color.BLUE, false, p);
			// Thickness is odd and at least 3, so the span from y minus half to y plus half plus
			// one is centred on y.
			final int Thk = Math.max(3, Math.round(h * 0.01f) | 0x0001), ThkHalf = Thk / 2;
			// A limit line shows when its limit is enabled or while that limit value is being
			// dragged, so a disabled limit stays visible during editing.
			if (S == 0 && (mDoc.Cfg_V1AboveEnb || mDoc.mDragCmd == AFragInfoPu2Exe2.Cmd_LoV1AboveVal))
			{
				y = Math.round(mDoc.Cfg_V1AboveVal * h / mDoc.Cfg_Scl);
				y = b - Utils.ConstrainI(0, h, y);
				Utils.DrawRect(c, l - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, Color.RED, true, p);
			}
			if (S == 0 && (mDoc.Cfg_V1BelowEnb || mDoc.mDragCmd == AFragInfoPu2Exe2.Cmd_LoV1BelowVal))
			{
				y = Math.round(mDoc.Cfg_V1BelowVal * h / mDoc.Cfg_Scl);
				y = b - Utils.ConstrainI(0, h, y);
				Utils.DrawRect(c, l - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, Color.BLUE, true, p);
			}
			if (S == 1 && (mDoc.Cfg_V2AboveEnb || mDoc.mDragCmd == AFragInfoPu2Exe2.Cmd_LoV2AboveVal))
			{
				y = Math.round(mDoc.Cfg_V2AboveVal * h / mDoc.Cfg_Scl);
				y = b - Utils.ConstrainI(0, h, y);
				Utils.DrawRect(c, l - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, Color.RED, true, p);
			}
			if (S == 1 && (mDoc.Cfg_V2BelowEnb || mDoc.mDragCmd == AFragInfoPu2Exe2.Cmd_LoV2BelowVal))
			{
				y = Math.round(mDoc.Cfg_V2BelowVal * h / mDoc.Cfg_Scl);
				y = b - Utils.ConstrainI(0, h, y);
				Utils.DrawRect(c, l - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, Color.BLUE, true, p);
			}
		}
	}

	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		// Drags on other controls go to the base class.
		if (Ctrl != this)
			return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		// mDragCmd is written on every event so the draw code can highlight the active target.
		mDoc.mDragCmd = Cmd;
		if (Evt == ACtrl.CmdDragEvent.Down)
		{
			mDocPrv.From(mDoc);
			mDragMoving = false;
		} else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
		{
			mDoc.mDragCmd = -1;
			if (Evt == ACtrl.CmdDragEvent.Cancel)
				mDoc.From(mDocPrv);
		} else if (Evt == ACtrl.CmdDragEvent.Move)
		{
			// Deltas are measured from the drag start, not from the previous move, so each move
			// recomputes from the snapshot instead of accumulating.
			int DeltaX = DragEnd.x - DragBeg.x;
			int DeltaY = DragEnd.y - DragBeg.y;
			if (!mDragMoving)
			{
				float AbsX = Math.abs(DeltaX);
				float AbsY = Math.abs(DeltaY);
				// The drag is ignored until the dominant axis moves at least ten scaled units; the
				// first axis to pass locks the direction for the rest of the gesture.
				final float Allow = mWindow.mUiScale * 10f;
				if (AbsX >= AbsY)
				{
					if (AbsX < Allow)
						return false;
					mDragMoving = true;
					mDragHorz = true;
				} else
				{
					if (AbsY < Allow)
						return false;
					mDragMoving = true;
					mDragHorz = false;
				}
				if (!mDragMoving)
					return false;
			}
			if (!mDragHorz)
				DeltaX = -DeltaY;
			// Half the control width maps to an amount of 1; e.g. a 200 px move on a 400 px wide
			// control gives 1.
			float Amount = DeltaX / (mCtrlRect.width() * 0.5f);
			if (Cmd == Cmd_UpGrp)
			{
				// Dev.Cfg_Scl 为数值范围。
				Amount = -Amount; // 调大小宜如移动标尺，方向取反
				// The rescaled value is clamped to 2..800.
				mDoc.Cfg_Scl = Utils.ConstrainI(0x0002, 800, Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, Amount)));
			}
		}
		return false;
	}
}
