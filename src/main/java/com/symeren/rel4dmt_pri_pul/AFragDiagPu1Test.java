/*
 * Draws a test gauge. A header box shows the live value while the test runs and the maximum
 * otherwise, and a body bar shows that same value against the scale Cfg_Scl. The bar carries
 * average and maximum marks, scale ticks on both sides and the maximum printed over it. OnDraw
 * lays out the shared rectangles each frame and registers the bar as a drag target once. Dragging
 * the bar changes Cfg_Scl from a snapshot taken at touch-down.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagPu1Test extends AFragDiag {
	static final int Cmd_UpGrp = 30220000;

	Pu1Recx mRec;
	Pu1Test mDoc;

	AFragDiagPu1Test(MainActivity Activity, ARecx rec, ADocx doc) {
		super(Activity, Cmd_UpGrp);
		mRec = (Pu1Recx) rec;
		mDoc = (Pu1Test) doc;
	}

	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		mDocTxt.Invalidate();
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) {
		// Commands whose source is this fragment are reported as handled without reaching the base
		// class.
		if (Ctrl == this)
			return true;
		return super.OnCommand(Ctrl, CtrlId);
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		if (AIdex.mSaving)
			return;
		MyExecutor mExecutor = mActivity.mExecutor;
		Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
		Rect rc = mCtrlRectOut;
		int rw = rc.width(), rh = rc.height();
		UpRect.set(rc);
		int UpGapH = GetGeneralMargin();
		UpHeadRect.set(UpRect);
		UpHeadRect.top += UpGapH;
		// The header is 15% of the height below a margin gap; the body takes the rest between
		// gaps.
		UpHeadRect.bottom = UpHeadRect.top + ((int) Math.round(UpRect.height() * 0.15f));
		UpBodyRect.set(UpRect);
		UpBodyRect.top = UpHeadRect.bottom + UpGapH;
		UpBodyRect.bottom -= UpGapH;
		int w1;
		rw = UpHeadRect.width();
		rh = UpHeadRect.height();
		// w1 centres head-height squares at 17.5% and 82.5% of the width; with width 400 and
		// height 90 it is 25.
		w1 = (int) Math.round(rw * 0.175f - rh * 0.500f);
		UpHeadStrRect.set(UpHeadRect);
		UpHeadStrRect.left += w1;
		UpHeadStrRect.right = UpHeadStrRect.left + rh;
		UpHeadRlxRect.set(UpHeadRect);
		UpHeadRlxRect.right -= w1;
		UpHeadRlxRect.left = UpHeadRlxRect.right - rh;
		// The value box and the bar share the middle 35% of the width; the ticks use the middle
		// half of the body.
		w1 = (int) Math.round(UpHeadRect.width() * 0.325f);
		UpHeadNowRect.set(UpHeadRect);
		UpHeadNowRect.left += w1;
		UpHeadNowRect.right -= w1;
		rw = UpBodyRect.width();
		rh = UpBodyRect.height();
		w1 = (int) Math.round(UpBodyRect.width() * 0.250f);
		UpBodyUniRect.set(UpBodyRect);
		UpBodyUniRect.left += w1;
		UpBodyUniRect.right -= w1;
		UpBodyGrpRect.set(UpBodyRect);
		UpBodyGrpRect.left = UpHeadNowRect.left;
		UpBodyGrpRect.right = UpHeadNowRect.right;
		if (UiRoot.FindFast(this, Cmd_UpGrp) == null)
			UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
		Up_RenderHeadStr(c, p, Pux);
		Up_RenderHeadRlx(c, p, Pux);
		Up_RenderHeadNow(c, p, Pux);
		Up_RenderBodyGrp(c, p, Pux);
		Up_RenderBodyUni(c, p, Pux);
	}

	/**
	 * The header squares draw nothing here; their rectangles only position the scale labels.
	 */
	private void Up_RenderHeadStr(Canvas c, Paint p, Pux_Dev Pux) {
	}

	private void Up_RenderHeadRlx(Canvas c, Paint p, Pux_Dev Pux) {
	}

	private final Pu1Test mDocTxt = new Pu1Test(null, 0);

	private String NowStr = "";

	private void Up_RenderHeadNow(Canvas c, Paint p, Pux_Dev Pux) {
		Rect rc = UpHeadNowRect;
		p.setTextSize(rc.height() * 0.500f);
		Utils.DrawRect(c, rc, 0xffffccaa, true, p);
		Utils.DrawRect(c, rc, Color.BLACK, false, p);
		// Show the live value while running, otherwise the maximum
		float f;
		if (mDoc.IsRunning())
			f = mDoc.NowVal;
		else
			f = mDoc.MaxVal;
		// The string is rebuilt only when the shown number changes, compared against mDocTxt,
		// which OnCreate invalidates.
		if (mDocTxt.NowVal != f) {
			mDocTxt.NowVal = f;
			NowStr = String.format("%.1f", mDocTxt.NowVal);
		}
		p.setColor(Color.DKGRAY);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, NowStr, p);
	}

	private void Up_RenderBodyUni(Canvas c, Paint p, Pux_Dev Pux) {
		if (mDocTxt.Cfg_Scl != mDoc.Cfg_Scl) {
			mDocTxt.Cfg_Scl = mDoc.Cfg_Scl;
			Cfg_SclStr1 = String.valueOf(mDocTxt.Cfg_Scl);
			// Half-scale label: even 40 gives "20" and odd 25 gives "12.5"; labels here carry no
			// unit.
			if ((mDocTxt.Cfg_Scl & 1) == 0)
				Cfg_SclStr2 = String.valueOf(mDocTxt.Cfg_Scl / 2);
			else
				Cfg_SclStr2 = String.format("%.1f", mDocTxt.Cfg_Scl * 0.500f);
			Cfg_SclStr3 = String.valueOf(0);
		}
		Rect rc = UpBodyUniRect;
		Rect rc2 = UpBodyGrpRect;
		int l, r;
		int ox, y, TextX;
		for (int Side = 0; Side < 2; ++Side) {
			if (Side == 0) {
				ox = (rc2.left - rc.left);
				l = rc.left;
				// Tick width is half the tick-to-bar gap, made odd; a 30 px gap gives 15 px, with
				// the axis at its middle after r is decremented.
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
		float f;
		if (mDoc.IsRunning())
			f = mDoc.NowVal;
		else
			f = mDoc.MaxVal;
		// Bar height is f/Cfg_Scl of the graph, clamped and measured from the bottom: height 400,
		// f 30 and scale 100 give 120 px.
		int y = Math.round((rc.height() * f) / mDoc.Cfg_Scl);
		y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
		Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten(Color.RED), true, p);
		Utils.DrawRect(c, rc, Color.BLUE, false, p);
		int Thk, ThkHalf;
		// Mark thickness is 1% of the height, forced odd with a minimum of 3; height 400 gives 5
		// px centred on y.
		Thk = Math.max(3, Math.round(rc.height() * 0.010f) | 1);
		ThkHalf = (Thk / 2);
		// The average and maximum marks appear only for positive values and span the tick
		// rectangle, which is wider than the bar.
		if (mDoc.AvrVal > 0) {
			y = Math.round((rc.height() * mDoc.AvrVal) / mDoc.Cfg_Scl);
			y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc2.left, y - ThkHalf, rc2.right, y + ThkHalf + 1, 0xffffcccc, true, p);
		}
		if (mDoc.MaxVal > 0) {
			y = Math.round((rc.height() * mDoc.MaxVal) / mDoc.Cfg_Scl);
			y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc2.left, y - ThkHalf, rc2.right, y + ThkHalf + 1, Color.RED, true, p);
		}
		// Maximum rendered with one decimal, cached by its value in tenths
		int MaxV10;
		// E.g. a maximum of 12.34 rounds to 123 tenths and prints "12.3"; an unchanged count
		// reuses the string.
		MaxV10 = Math.round(mDoc.MaxVal * 10.000f);
		if (GrpMaxStr_V10 != MaxV10) {
			GrpMaxStr_V10 = MaxV10;
			GrpMaxStr_Str = (GrpMaxStr_V10 / 10) + "." + (GrpMaxStr_V10 % 10);
		}
		float TextS;
		TextS = rc.width() / 2.400f;
		p.setTextSize(TextS);
		p.setColor(Color.BLACK);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, GrpMaxStr_Str, p);
	}

	/**
	 * Starts at -32767 so the first draw builds the string, unless the maximum rounds to exactly
	 * that many tenths.
	 */
	private int GrpMaxStr_V10 = -32767;
	private String GrpMaxStr_Str = "";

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
	 * Snapshot of mDoc from touch-down, restored on Cancel and used as the base for rescaling.
	 */
	private final Pu1Test mDocPrv = new Pu1Test(null, 0);

	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		if (ctrl != this)
			return super.OnCmdDragEvent(Evt, ctrl, Cmd, DragBeg, DragEnd);
		int DeltaX, DeltaY, DeltaU, DeltaV;
		float MovZW;
		float MovS;
		float Allow;
		// mDragCmd holds Cmd during a touch, which turns the ticks red, and goes back to -1 on Up
		// or Cancel.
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
				// No direction is chosen until the dominant axis moves 10 units times mUiScale;
				// before that, Move changes nothing.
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
			// 100 px on a 400 px control is 0.5 half-widths, negated to -0.5 for the scale.
			MovZW = DeltaX / (mCtrlRect.width() * 0.500f);
			MovS = MovZW;
			if (Cmd == Cmd_UpGrp) {
				MovS = -MovS;
				// Scaling uses the snapshot, so the result follows the total displacement since
				// Down, rounded and clamped to 2..400.
				float lyCfg_Scl = ADocx.ScaleValue(mDocPrv.Cfg_Scl, MovS);
				mDoc.Cfg_Scl = Utils.ConstrainI(2, 400, Math.round(lyCfg_Scl));
			}
		}
		return false;
	}
}
