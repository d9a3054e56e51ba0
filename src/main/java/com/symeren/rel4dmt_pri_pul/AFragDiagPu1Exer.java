/*
 * Draws a live gauge for an exercise document. The header holds squares "A" and "B", coloured by
 * the above and below threshold flags, and the current value with its unit. The body holds a
 * vertical bar of Now_Val against Cfg_Scl, flanked by scale ticks and the threshold marks. OnDraw
 * recomputes every layout rectangle from mCtrlRectOut each frame, and the renderers read those
 * rectangles. Formatted strings are rebuilt only when a value or the unit changes. Dragging the
 * bar changes Cfg_Scl, starting from a snapshot taken at touch-down that a cancel restores.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagPu1Exer extends AFragDiag {
	static final int Cmd_UpGrp = 30230000;

	Pu1Recx mRec;
	Pu1Exer mDoc;

	AFragDiagPu1Exer(MainActivity Activity, ARecx rec, ADocx doc) {
		super(Activity, Cmd_UpGrp);
		mRec = (Pu1Recx) rec;
		mDoc = (Pu1Exer) doc;
	}

	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		mDocTxt.Invalidate();
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) {
		return super.OnCommand(Ctrl, CtrlId);
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		if (AIdex.mSaving)
			return;
		String _UnitStr = mRec.UnitStr();
		// UnitStrChanged stays set for just this frame, so the cached value and scale strings are
		// rebuilt with the new unit even when their numbers are unchanged.
		if (!_UnitStr.equals(UnitStr)) {
			UnitStr = _UnitStr;
			UnitStrChanged = true;
		} else {
			UnitStrChanged = false;
		}
		MyExecutor mExecutor = mActivity.mExecutor;
		Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
		Rect rc = mCtrlRectOut;
		// Tint the whole area while logging is active
		if (mDoc.Logging && mDoc.mMilOk != 0)
			Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))), true, p);
		// The header takes 15% of the full height below a margin gap, and the body fills the rest
		// between gaps; e.g. height 600 and margin 10 give a header from 10 to 100 and a body from
		// 110 to 590, relative to the top.
		UpRect.set(rc);
		int UpGapH = GetGeneralMargin();
		UpHeadRect.set(UpRect);
		UpHeadRect.top += UpGapH;
		UpHeadRect.bottom = UpHeadRect.top + ((int) Math.round(UpRect.height() * 0.15f));
		UpBodyRect.set(UpRect);
		UpBodyRect.top = UpHeadRect.bottom + UpGapH;
		UpBodyRect.bottom -= UpGapH;
		int rw, rh, w1;
		rw = UpHeadRect.width();
		rh = UpHeadRect.height();
		// Squares A and B are head-height wide and centred at 17.5% and 82.5% of the width: with
		// width 400 and head height 90, w1 = round(70 - 45) = 25, so A spans 25..115 around 70.
		w1 = Math.round(rw * 0.175f - rh * 0.500f);
		UpHeadStrRect.set(UpHeadRect);
		UpHeadStrRect.left += w1;
		UpHeadStrRect.right = UpHeadStrRect.left + rh;
		UpHeadRlxRect.set(UpHeadRect);
		UpHeadRlxRect.right -= w1;
		UpHeadRlxRect.left = UpHeadRlxRect.right - rh;
		// The value label takes the middle 35% of the header (130..270 at width 400), and the bar
		// below reuses that span; the tick rectangle takes the middle half of the body (100..300).
		w1 = Math.round(UpHeadRect.width() * 0.325f);
		UpHeadNowRect.set(UpHeadRect);
		UpHeadNowRect.left += w1;
		UpHeadNowRect.right -= w1;
		w1 = Math.round(UpBodyRect.width() * 0.250f);
		UpBodyUniRect.set(UpBodyRect);
		UpBodyUniRect.left += w1;
		UpBodyUniRect.right -= w1;
		UpBodyGrpRect.set(UpBodyRect);
		UpBodyGrpRect.left = UpHeadNowRect.left;
		UpBodyGrpRect.right = UpHeadNowRect.right;
		// FindFast keeps the hit area from being added again on every frame.
		if (UiRoot.FindFast(this, Cmd_UpGrp) == null)
			UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
		Up_RenderHeadStr(c, p, Pux);
		Up_RenderHeadRlx(c, p, Pux);
		Up_RenderHeadNow(c, p, Pux);
		Up_RenderBodyGrp(c, p, Pux);
		Up_RenderBodyUni(c, p, Pux);
	}

	private void Up_RenderHeadStr(Canvas c, Paint p, Pux_Dev Pux) {
		Rect rc = UpHeadStrRect;
		int FillColor = Color.LTGRAY;
		// Square A is grey when the above-threshold is disabled, otherwise pale red; during step 1
		// of mExStep it alternates pale and full red every 250 ms.
		if (mDoc.Cfg_AboveEnb) {
			FillColor = Color.RED;
			if (mDoc.mExStep != 1)
				FillColor = Utils.Lighten(FillColor);
			else {
				// Blink while in step 1
				if (System.currentTimeMillis() % 500 < 250)
					FillColor = Utils.Lighten(FillColor);
			}
		}
		Utils.DrawRect(c, rc, FillColor, true, p);
		p.setTextSize(rc.height() * 0.500f);
		p.setColor(Color.WHITE);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "A", p);
	}

	private void Up_RenderHeadRlx(Canvas c, Paint p, Pux_Dev Pux) {
		Rect rc = UpHeadRlxRect;
		int FillColor = Color.LTGRAY;
		if (mDoc.Cfg_BelowEnb) {
			FillColor = Color.BLUE;
			if (mDoc.mExStep != 1)
				FillColor = Utils.Lighten(FillColor);
			else {
				if (System.currentTimeMillis() % 500 < 250)
					FillColor = Utils.Lighten(FillColor);
			}
		}
		Utils.DrawRect(c, rc, FillColor, true, p);
		p.setTextSize(rc.height() * 0.500f);
		p.setColor(Color.WHITE);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "B", p);
	}

	/**
	 * Holds the values last turned into strings; comparing it with mDoc decides when to reformat,
	 * and OnCreate invalidates it on each creation.
	 */
	private final Pu1Exer mDocTxt = new Pu1Exer(null, 0);

	private String UnitStr = "";
	private boolean UnitStrChanged;

	private void Up_RenderHeadNow(Canvas c, Paint p, Pux_Dev Pux) {
		Rect rc = UpHeadNowRect;
		if (UnitStrChanged || mDocTxt.Now_Val != mDoc.Now_Val) {
			mDocTxt.Now_Val = mDoc.Now_Val;
			Now_ValStr = String.format("%.1f", mDocTxt.Now_Val) + UnitStr;
		}
		ACtrlUtil.Label(c, p, rc.left, rc.top, rc.right, rc.bottom, Now_ValStr);
	}

	private String Now_ValStr = "";

	private void Up_RenderBodyUni(Canvas c, Paint p, Pux_Dev Pux) {
		if (UnitStrChanged || mDocTxt.Cfg_Scl != mDoc.Cfg_Scl) {
			mDocTxt.Cfg_Scl = mDoc.Cfg_Scl;
			Cfg_SclStr1 = String.valueOf(mDocTxt.Cfg_Scl) + UnitStr;
			// The half-scale label keeps integer form when Cfg_Scl is even (40 gives "20") and one
			// decimal when odd (25 gives "12.5").
			if ((mDocTxt.Cfg_Scl & 1) == 0)
				Cfg_SclStr2 = String.valueOf(mDocTxt.Cfg_Scl / 2) + UnitStr;
			else
				Cfg_SclStr2 = String.format("%.1f", mDocTxt.Cfg_Scl * 0.500f) + UnitStr;
			Cfg_SclStr3 = String.valueOf(0) + UnitStr;
		}
		Rect rc = UpBodyUniRect;
		Rect rc2 = UpBodyGrpRect;
		int l, r;
		int ox, y, TextX;
		for (int Side = 0; Side < 2; ++Side) {
			if (Side == 0) {
				ox = (rc2.left - rc.left);
				l = rc.left;
				// Each tick spans half the tick-to-bar gap, made odd so a centre pixel exists; a
				// 30 px gap gives 15, so l=100 and r=114 after the decrement, with the axis at
				// 107.
				r = l + ((ox / 2) | 1);
				TextX = UpHeadStrRect.centerX();
			} else {
				ox = (rc.right - rc2.right);
				r = rc.right;
				l = r - ((ox / 2) | 1);
				TextX = UpHeadRlxRect.centerX();
			}
			p.setTextSize(rc2.width() / 8.000f);
			p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);
			--r;
			ox = (l + r) / 2;
			c.drawLine(ox, rc.top, ox, rc.bottom - 1, p);
			y = rc.top;
			c.drawLine(l, y, r, y, p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr1, p);
			y = rc.centerY();
			c.drawLine(l, y, r, y, p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr2, p);
			y = rc.bottom - 1;
			c.drawLine(l, y, r, y, p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr3, p);
		}
	}

	private String Cfg_SclStr1 = "", Cfg_SclStr2 = "", Cfg_SclStr3 = "";

	private void Up_RenderBodyGrp(Canvas c, Paint p, Pux_Dev Pux) {
		Rect rc = UpBodyGrpRect;
		Rect rc2 = UpBodyUniRect;
		Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Color.BLUE)), true, p);
		// Bar height is Now_Val/Cfg_Scl of the graph, clamped to its height and measured up from
		// the bottom: height 400, value 30 and scale 100 give 120 px.
		int y = Math.round((rc.height() * mDoc.Now_Val) / mDoc.Cfg_Scl);
		y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
		Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten(Color.RED), true, p);
		Utils.DrawRect(c, rc, Color.BLUE, false, p);
		int Thk, ThkHalf;
		// Mark thickness is 1% of the height, forced odd and at least 3; at height 400 that is 5,
		// drawn from y-2 to y+3 so it centres on y.
		Thk = Math.max(3, Math.round(rc.height() * 0.010f) | 1);
		ThkHalf = (Thk / 2);
		// A mark is drawn when its threshold is enabled or while mDragCmd holds the info
		// fragment's command for that value.
		if (mDoc.Cfg_AboveEnb || mDoc.mDragCmd == AFragInfoPu1Exer.Cmd_LoAboveVal) {
			y = Math.round((rc.height() * mDoc.Cfg_AboveVal) / mDoc.Cfg_Scl);
			y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc2.left, y - ThkHalf, rc2.right, y + ThkHalf + 1, Color.RED, true, p);
		}
		if (mDoc.Cfg_BelowEnb || mDoc.mDragCmd == AFragInfoPu1Exer.Cmd_LoBelowVal) {
			y = Math.round((rc.height() * mDoc.Cfg_BelowVal) / mDoc.Cfg_Scl);
			y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc2.left, y - ThkHalf, rc2.right, y + ThkHalf + 1, Color.BLUE, true, p);
		}
	}

	private final Rect UpRect = new Rect();
	private final Rect UpHeadRect = new Rect();
	private final Rect UpBodyRect = new Rect();

	private final Rect UpHeadStrRect = new Rect();
	private final Rect UpHeadRlxRect = new Rect();
	private final Rect UpHeadNowRect = new Rect();

	private final Rect UpBodyUniRect = new Rect();
	private final Rect UpBodyGrpRect = new Rect();

	private boolean mDragMoving;
	private boolean mDragHorz;
	/**
	 * Snapshot of mDoc taken at touch-down; Move rescales from it and Cancel copies it back.
	 */
	private final Pu1Exer mDocPrv = new Pu1Exer(null, 0);

	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		if (ctrl != this)
			return super.OnCmdDragEvent(Evt, ctrl, Cmd, DragBeg, DragEnd);
		int DeltaX, DeltaY, DeltaU, DeltaV;
		float MovZW;
		float MovS;
		float Allow;
		mDoc.mDragCmd = Cmd;
		if (Evt == ACtrl.CmdDragEvent.Down) {
			mDocPrv.From(mDoc);
			mDragMoving = false;
		} else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
			mDoc.mDragCmd = -1;
			if (Evt == ACtrl.CmdDragEvent.Cancel) {
				mDoc.From(mDocPrv);
			}
		} else if (Evt == ACtrl.CmdDragEvent.Move) {
			DeltaX = DragEnd.x - DragBeg.x;
			DeltaY = DragEnd.y - DragBeg.y;
			// Decide the drag direction once the movement exceeds the threshold
			if (!mDragMoving) {
				DeltaU = (int) Math.abs(DeltaX);
				DeltaV = (int) Math.abs(DeltaY);
				// No direction is chosen until the dominant axis moves 10 units times mUiScale,
				// and until then Move changes nothing; once chosen, the direction holds until the
				// next Down.
				Allow = mWindow.mUiScale * 10.000f;
				if (DeltaU >= DeltaV) {
					if (DeltaU >= Allow) {
						mDragMoving = true;
						mDragHorz = true;
					}
				} else {
					if (DeltaV >= Allow) {
						mDragMoving = true;
						mDragHorz = false;
					}
				}
				if (!mDragMoving)
					return false;
			}
			if (!mDragHorz)
				DeltaX = -DeltaY;
			// Displacement is measured in half control widths: 100 px on a 400 px control is 0.5,
			// negated to -0.5 for the scale, so drags right or up pass a negative amount to
			// ScaleValue.
			MovZW = DeltaX / (mCtrlRect.width() * 0.500f);
			MovS = MovZW;
			if (Cmd == Cmd_UpGrp) {
				MovS = -MovS;
				// Scaling starts from the snapshot rather than the current value, so the result
				// follows the total displacement since Down; it is then rounded and clamped to
				// 2..400.
				float lyCfg_Scl = ADocx.ScaleValue(mDocPrv.Cfg_Scl, MovS);
				mDoc.Cfg_Scl = Utils.ConstrainI(2, 400, Math.round(lyCfg_Scl));
			}
		}
		return false;
	}
}
