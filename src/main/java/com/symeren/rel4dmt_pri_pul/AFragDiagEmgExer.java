/*
 * Draws an EMG exercise pane each frame and lets a drag on its bar change the scale. OnDraw splits
 * the area into a header with two threshold markers and the live value, and a body with a bar
 * graph flanked by scale ticks, then runs the renderers. Values come from the shared document mDoc
 * and the sample buffer mRec. mDocTxt holds the values already turned into strings, so text is
 * rebuilt only on change, and mDocPrv holds a copy of mDoc taken when a drag starts.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

//============================================================
class AFragDiagEmgExer extends AFragDiag{
	//------------------------------------------------------------
	final static int Cmd_UpGrp = 20230000;
	//------------------------------------------------------------
	private final Rect UpRect = new Rect();
	private final Rect UpHeadRect = new Rect();
	private final Rect UpBodyRect = new Rect();

	private final Rect UpHeadStrRect = new Rect();
	private final Rect UpHeadRlxRect = new Rect();
	private final Rect UpHeadNowRect = new Rect();
	private final Rect UpBodyUniRect = new Rect();
	private final Rect UpBodyGrpRect = new Rect();

	/**
	 * Copy of mDoc made on drag Down; each move scales from it, and Cancel restores it.
	 */
	private final EmgExer mDocPrv = new EmgExer(null, 0);
	private final EmgExer mDocTxt = new EmgExer(null, 0);
	/**
	 * When true a drag snaps the scale to an even integer, otherwise to 1, 2, 5 steps.
	 */
	private boolean mRmsScaleFree = true;

	private String Now_ValStr = "";
	private String Cfg_SclStr1 = "";
	private String Cfg_SclStr2 = "";
	private String Cfg_SclStr3 = "";

	EmgRecx mRec;
	EmgExer mDoc;

	/**
	 * Set once a drag passes the slop distance; mDragHorz then locks the axis for the rest of the
	 * drag.
	 */
	private boolean mDragMoving;
	private boolean mDragHorz;

	//------------------------------------------------------------
	AFragDiagEmgExer(MainActivity Acti, ARecx _Rec, ADocx _Doc){super(Acti, Cmd_UpGrp);
		mRec = (EmgRecx)_Rec;
		mDoc = (EmgExer)_Doc;
	}

	//------------------------------------------------------------
	@Override
	void OnCreate(boolean FirstCreate){
		super.OnCreate(FirstCreate);

		//------------------------------------------------------------
		mDocTxt.Invalidate();
	}

	@Override
	boolean OnCommand(Object Object, int CmdId){
		boolean rv = super.OnCommand(Object, CmdId);
		return(rv);
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
		//------------------------------------------------------------
		if(AIdex.mSaving){return;}
		//------------------------------------------------------------
		MyExecutor mExecutor = mActivity.mExecutor;
		Emg_Dev Emg = mExecutor.Emg_FromIdd(IDD);

		//------------------------------------------------------------
		Rect rc = mCtrlRectOut; // rc : Register Top Level UI //
		// While logging with a nonzero good-sample count the whole pane gets a pale red
		// background.
		if(mDoc.Logging && mDoc.mNumOk != 0){
			Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten((int)0xffff0000))), true, p);
		}

		//------------------------------------------------------------
		UpRect.set(rc);
		int UpGapH = GetGeneralMargin();

		UpHeadRect.set(UpRect);
		UpHeadRect.top += UpGapH;
		// The header takes 15% of the pane height below one margin; the body fills the rest
		// between margins.
		UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);

		UpBodyRect.set(UpRect);
		UpBodyRect.top = UpHeadRect.bottom + UpGapH;
		UpBodyRect.bottom -= UpGapH;

		int rw = UpHeadRect.width();
		int rh = UpHeadRect.height();
		// w1 centres square markers of side rh at 17.5% and 82.5% of the width: with width 400 and
		// height 60, w1 = 70 - 30 = 40, so the A square spans 40 to 100 around 70.
		int w1 = Math.round(rw * 0.175f - rh * 0.50f);

		UpHeadStrRect.set(UpHeadRect);
		UpHeadStrRect.left += w1;
		UpHeadStrRect.right = UpHeadStrRect.left + rh;
		//
		UpHeadRlxRect.set(UpHeadRect);
		UpHeadRlxRect.right -= w1;
		UpHeadRlxRect.left = UpHeadRlxRect.right - rh;

		// The live value and the bar use the middle 35% of the width and the tick area the middle
		// 50%, so ticks stick out on both sides of the bar.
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

		// The bar area is registered as the drag target once; later draws find it and add nothing.
		if(UiRoot.FindFast(this, Cmd_UpGrp) == null){
			UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
		}

		Up_RenderHeadStr(c, p, Emg);
		Up_RenderHeadRlx(c, p, Emg);
		Up_RenderHeadNow(c, p, Emg);

		Up_RenderBodyGrp(c, p, Emg);// bg 2 thumb
		Up_RenderBodyUni(c, p, Emg);// fg 2 mark
	}

	private void Up_RenderHeadStr(Canvas c, Paint p, Emg_Dev Emg){
		Rect rc = UpHeadStrRect;

		//------------------------------------------------------------
		int FillColor = (int)0xffcccccc;
		// Grey when disabled; otherwise red, lightened outside step 1, and in step 1 blinking by
		// lightening during the first 250 ms of each 500 ms.
		if(mDoc.Cfg_AboveEnb){
			FillColor = (int)0xffff0000;
			if(mDoc.mExStep != 1){
				FillColor = Utils.Lighten(FillColor);
			}else if(System.currentTimeMillis() % 500 < 250){
				FillColor = Utils.Lighten(FillColor);
			}
		}
		Utils.DrawRect(c, rc, FillColor, true, p);

		//------------------------------------------------------------
		p.setTextSize(rc.height() * 0.5f);
		p.setColor((int)0xffffffff);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "A", p);
	}
	private void Up_RenderHeadRlx(Canvas c, Paint p, Emg_Dev Emg){
		Rect rc = UpHeadRlxRect;

		//------------------------------------------------------------
		int FillColor = (int)0xffcccccc;
		// Same rule as the A marker, in blue.
		if(mDoc.Cfg_BelowEnb){
			FillColor = (int)0xff0000ff;
			if(mDoc.mExStep != 1){
				FillColor = Utils.Lighten(FillColor);
			}else if(System.currentTimeMillis() % 500 < 250){
				FillColor = Utils.Lighten(FillColor);
			}
		}
		Utils.DrawRect(c, rc, FillColor, true, p);

		//------------------------------------------------------------
		p.setTextSize(rc.height() * 0.5f);
		p.setColor((int)0xffffffff);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "B", p);
	}
	private void Up_RenderHeadNow(Canvas c, Paint p, Emg_Dev Emg){
		Rect rc = UpHeadNowRect;

		//------------------------------------------------------------
		synchronized(mRec.Dat_Sync){ // pipe 2 screen
			// Reads the newest sample under the buffer lock; with nothing read yet the index
			// clamps to 0. Cfg_Flt 0 shows the RMS value, any other setting the raw value.
			int MaxIndex = Math.max(0, mRec.Dat_Read - 1);
			if(mDoc.Cfg_Flt == 0){
				mDoc.Now_Val = mRec.GetOneRms(MaxIndex);
			}else{
				mDoc.Now_Val = mRec.GetOneDat(MaxIndex);
			}
		}

		// Formatting to one decimal happens only when the value changed since the last frame.
		if(mDocTxt.Now_Val != mDoc.Now_Val){
			mDocTxt.Now_Val = mDoc.Now_Val;
			Now_ValStr = String.format("%.1f", mDocTxt.Now_Val) + "\u33B6";
		}
		ACtrlUtil.Label(c, p, rc.left, rc.top, rc.right, rc.bottom, Now_ValStr);
	}

	private void Up_RenderBodyUni(Canvas c, Paint p, Emg_Dev Emg){
		//------------------------------------------------------------
		if(mDocTxt.Cfg_Scl != mDoc.Cfg_Scl){
			mDocTxt.Cfg_Scl = mDoc.Cfg_Scl;
			Cfg_SclStr1 = String.valueOf(mDocTxt.Cfg_Scl) + "\u33B6";
			if((mDocTxt.Cfg_Scl & 1) == 0){
				Cfg_SclStr2 = String.valueOf(mDocTxt.Cfg_Scl / 2) + "\u33B6";
			}else{
				Cfg_SclStr2 = String.format("%.1f", mDocTxt.Cfg_Scl * 0.5f) + "\u33B6";
			}
			Cfg_SclStr3 = String.valueOf(0) + "\u33B6";
		}

		//------------------------------------------------------------
		Rect rc = UpBodyUniRect;
		Rect rc2 = UpBodyGrpRect;

		int l;
		int r;
		int TextX;
		for(int Side = 0; Side < 2; Side++){
			if(Side == 0){
				int OvrW = rc2.left - rc.left;
				l = rc.left + 0;
				// The tick spans half the gap between tick area and bar, forced odd so its centre
				// line sits on a pixel: with a gap of 30 it runs from 100 to 114 after the minus
				// one, centre 107.
				r = l + ((OvrW / 2) | 1);
				TextX = UpHeadStrRect.centerX();
			}else{
				int OvrW = rc.right - rc2.right;
				r = rc.right - 0;
				l = r - ((OvrW / 2) | 1);
				TextX = UpHeadRlxRect.centerX();
			}

			p.setTextSize((float)rc2.width() / 8);
			// Ticks and labels turn red while the scale drag is active.
			p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? 0xffff0000 : 0xff444444);
			r -= 1;
			c.drawLine((l + r) / 2, rc.top, (l + r) / 2, rc.bottom - 1, p);
			int y;

			y = rc.top;
			c.drawLine(l, y, r, y, p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr1, p);

			y = rc.centerY();
			c.drawLine(l, y, r, y, p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr2, p);

			// Rect bottom is exclusive, so the last row is bottom - 1.
			y = rc.bottom - 1;
			c.drawLine(l, y, r, y, p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr3, p);
		}
	}
	private void Up_RenderBodyGrp(Canvas c, Paint p, Emg_Dev Emg){
		//------------------------------------------------------------
		Rect rc = UpBodyGrpRect;
		Rect rc2 = UpBodyUniRect;

		Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten((int)0xff0000ff)), true, p);

		//------------------------------------------------------------
		int y = Math.round(rc.height() * mDoc.Now_Val / mDoc.Cfg_Scl);
		y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
		Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten((int)0xffff0000), true, p);

		//------------------------------------------------------------
		Utils.DrawRect(c, rc, (int)0xff0000ff, false, p);

		//------------------------------------------------------------
		int Thk = Math.max(3, Math.round(rc.height() * 0.010f) | 1);
		int ThkHalf = Thk / 2;
		// A line also shows while mDragCmd is its matching Lo command, even when that threshold is
		// disabled.
		if(mDoc.Cfg_AboveEnb || mDoc.mDragCmd == AFragInfoEmgExer.Cmd_LoAboveVal){
			y = Math.round(rc.height() * mDoc.Cfg_AboveVal / mDoc.Cfg_Scl);
			y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc2.left, y-ThkHalf, rc2.right, y+ThkHalf+1, (int)0xffff0000, true, p);
		}
		if(mDoc.Cfg_BelowEnb || mDoc.mDragCmd == AFragInfoEmgExer.Cmd_LoBelowVal){
			y = Math.round(rc.height() * mDoc.Cfg_BelowVal / mDoc.Cfg_Scl);
			y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc2.left, y-ThkHalf, rc2.right, y+ThkHalf+1, (int)0xff0000ff, true, p);
		}
	}

	//------------------------------------------------------------
	// Rounds the scale to 1, 2, 5 or 10 times its power of ten
	private static int Up_RmsScaleCorrect(float Scale){
		int Fract = 1;
		// Example: 340 becomes 3.4 with Fract 100, falls in the 2 band and returns 200; anything
		// up to 1.5 returns 1.
		while(Scale >= 10){Scale /= 10;Fract *= 10;}
		/**/ if(Scale <=  1.5f){Fract *=  1;
		}else if(Scale <=  3.5f){Fract *=  2;
		}else if(Scale <=  7.5f){Fract *=  5;
		}else{                   Fract *= 10;}
		return(Fract);
	}

	//------------------------------------------------------------
	@Override
	boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd){
		//------------------------------------------------------------
		// rc : Handle Registered UI //
		if(Ctrl != this){return(super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd));}
		//------------------------------------------------------------

		mDoc.mDragCmd = Cmd;

		if(Evt == CmdDragEvent.Down){
			// Down snapshots the document so every move scales from the starting values instead of
			// adding up.
			mDocPrv.From(mDoc);
			mDragMoving = false;
		}else if(Evt == CmdDragEvent.Move){
			int DeltaX = DragEnd.x - DragBeg.x;
			int DeltaY = DragEnd.y - DragBeg.y;

			// Until one axis moves at least 10 units times the UI scale, moves are ignored and
			// return false; the dominant axis then stays fixed.
			if(mDragMoving == false){
				float AbsX = Math.abs(DeltaX);
				float AbsY = Math.abs(DeltaY);
				float Allow = 10 * mWindow.mUiScale;

				if(AbsX >= AbsY){
					if(AbsX >= Allow){
						mDragMoving = true;
						mDragHorz = true;
					}
				}else{
					if(AbsY >= Allow){
						mDragMoving = true;
						mDragHorz = false;
					}
				}

				if(mDragMoving == false){return(false);}
			}

			// On a vertical drag, upward motion counts as positive.
			if(mDragHorz == false){DeltaX = -DeltaY;}

			// Dragging half the control width gives an amount of 1.
			float Amount = DeltaX / (mCtrlRect.width() * 0.5f);
			if(Cmd == Cmd_UpGrp){
				Amount = -Amount;
				mDoc.Cfg_SclPre = ADocx.ScaleValue(mDocPrv.Cfg_SclPre, Amount);
				mDoc.Cfg_SclPre = Utils.ConstrainF(2, 100000, mDoc.Cfg_SclPre);
				if(mRmsScaleFree){
					// Rounds to the nearest even number, e.g. 7.2 gives 8, so the half-scale label
					// stays whole.
					mDoc.Cfg_Scl = Math.round(mDoc.Cfg_SclPre * 0.5f) * 2;
				}else{
					mDoc.Cfg_Scl = Up_RmsScaleCorrect(mDoc.Cfg_SclPre);
				}
			}
			return(true);
		}else if(Evt == CmdDragEvent.Up || Evt == CmdDragEvent.Cancel){
			// Up or Cancel ends the drag; Cancel also puts the document back to its snapshot.
			mDoc.mDragCmd = -1;
			if(Evt == CmdDragEvent.Cancel){mDoc.From(mDocPrv);}
		}
		return(false);
	}
}
