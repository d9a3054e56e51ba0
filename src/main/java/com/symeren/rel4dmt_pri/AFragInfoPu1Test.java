/*
 * Shows test results as a grid of labelled cells, with a start/stop button underneath. On each
 * draw outside IdexMode, it pulls the device from the executor by IDD and updates mRec and then
 * mDoc from it. It then reformats a display string only when its value differs from the copy
 * cached in mDocTxt. Three metric rows are laid out, plus a fourth row with one button that is
 * registered under Cmd_Start and toggles the run. Drag events snapshot mDoc into mDocPrv on Down
 * and restore it from there on Cancel.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragInfoPu1Test extends AFragInfo {
	/**
	 * Snapshot of mDoc taken when a drag starts, so that a cancelled drag can put the previous
	 * state back.
	 */
	private final Pu1Test mDocPrv = new Pu1Test(null, 0); // for Drag
	/**
	 * Last values that were turned into text. Each draw compares them with mDoc so that
	 * String.format runs only for fields that changed.
	 */
	private final Pu1Test mDocTxt = new Pu1Test(null, 0);
	/**
	 * Formatted cell bodies. Each stays empty until its field first differs from the cached copy.
	 */
	private       String  MaxStr = "", AvrStr = "", MaxTimeStr = "", AvrTimeStr = "", A90TimeStr = "", A70TimeStr = "", A50TimeStr = "", A30TimeStr = "", TMaxStr = "", TAvrStr = "", TNumStr = "";

	private final String _MaxStr     = "P Max";
	private final String _AvrStr     = "P Avr";
	private final String _MaxTimeStr = "P Max time";
	private final String _AvrTimeStr = "P Avr time";
	private final String _A90TimeStr = "P 90% time";
	private final String _A70TimeStr = "P 70% time";
	private final String _A50TimeStr = "P 50% time";
	private final String _A30TimeStr = "P 30% time";
	private final String _TMaxStr    = "H Max";
	private final String _TAvrStr    = "H Avr";
	private final String _TNumStr    = "H Num";

	Pu1Recx mRec;
	Pu1Test mDoc;

	static final int Cmd_Start = 30320000;

	AFragInfoPu1Test(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
		super(Activity, Cmd_Start);
		mRec = (Pu1Recx)_Rec;
		mDoc = (Pu1Test)_Doc;
	}
	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		// Invalidated on create, and again on each start, before any drawing compares it with
		// mDoc.
		mDocTxt.Invalidate();
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) {
		boolean ret;
		// Commands from other controls go to the base class; only this panel's own ids are handled
		// here.
		if (Ctrl != this)
			return super.OnCommand(Ctrl, CtrlId);
		ret = true;
		switch (CtrlId) {
		case Cmd_Start:
			// The single button acts as a toggle: it starts when idle and stops when running, so
			// the label drawn below follows IsRunning.
			if (!mDoc.IsRunning()) {
				mDoc.Start(mRec);
				mDocTxt.Invalidate();
			} else {
				mDoc.Stop(mRec);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	void OnDraw(
			/*-*/Canvas c          ,
			/*-*/Paint  p          ,
			/*-*/UiSet  UiRoot     ,
			/*-*/UiSet  UiDown
			) {

		// Nothing is drawn while saving is in progress.
		if (AIdex.mSaving) return;

		// In IdexMode the device is not polled, so mDoc keeps whatever values it already holds.
		if (!ADocx.IdexMode) {
			final MyExecutor Executor = mActivity.mExecutor;
			Pux_Dev Pux = Executor.Pux_FromIdd(IDD);
			mRec.Update(Pux);
			mDoc.Update(mRec, Pux);
		}

		//1------------------------------------------------------------------------

		if (mDocTxt.MaxVal != mDoc.MaxVal) {
			mDocTxt.MaxVal = mDoc.MaxVal;
			MaxStr = String.format("%.1f", mDocTxt.MaxVal);
		}

		if (mDocTxt.AvrVal != mDoc.AvrVal) {
			mDocTxt.AvrVal = mDoc.AvrVal;
			AvrStr = String.format("%.1f", mDocTxt.AvrVal);
		}

		if (mDocTxt.PhsMinToMaxSec_ForMaxPhs != mDoc.PhsMinToMaxSec_ForMaxPhs) {
			mDocTxt.PhsMinToMaxSec_ForMaxPhs = mDoc.PhsMinToMaxSec_ForMaxPhs;
			MaxTimeStr = String.format("%.1f", mDocTxt.PhsMinToMaxSec_ForMaxPhs);
		}

		if (mDocTxt.PhsMinToMinSec_Avr != mDoc.PhsMinToMinSec_Avr) {
			mDocTxt.PhsMinToMinSec_Avr = mDoc.PhsMinToMinSec_Avr;
			AvrTimeStr = String.format("%.1f", mDocTxt.PhsMinToMinSec_Avr);
		}

		if (mDocTxt.PhsMinToA90Sec_Avr != mDoc.PhsMinToA90Sec_Avr) {
			mDocTxt.PhsMinToA90Sec_Avr = mDoc.PhsMinToA90Sec_Avr;
			A90TimeStr = String.format("%.1f", mDocTxt.PhsMinToA90Sec_Avr);
		}

		if (mDocTxt.PhsMinToA70Sec_Avr != mDoc.PhsMinToA70Sec_Avr) {
			mDocTxt.PhsMinToA70Sec_Avr = mDoc.PhsMinToA70Sec_Avr;
			A70TimeStr = String.format("%.1f", mDocTxt.PhsMinToA70Sec_Avr);
		}

		if (mDocTxt.PhsMinToA50Sec_Avr != mDoc.PhsMinToA50Sec_Avr) {
			mDocTxt.PhsMinToA50Sec_Avr = mDoc.PhsMinToA50Sec_Avr;
			A50TimeStr = String.format("%.1f", mDocTxt.PhsMinToA50Sec_Avr);
		}

		if (mDocTxt.PhsMinToA30Sec_Avr != mDoc.PhsMinToA30Sec_Avr) {
			mDocTxt.PhsMinToA30Sec_Avr = mDoc.PhsMinToA30Sec_Avr;
			A30TimeStr = String.format("%.1f", mDocTxt.PhsMinToA30Sec_Avr);
		}

		if (mDocTxt.HltPhsOvrAvrSec_Max != mDoc.HltPhsOvrAvrSec_Max) {
			mDocTxt.HltPhsOvrAvrSec_Max = mDoc.HltPhsOvrAvrSec_Max;
			TMaxStr = String.format("%.1f", mDocTxt.HltPhsOvrAvrSec_Max);
		}

		if (mDocTxt.HltPhsOvrAvrSec_Avr != mDoc.HltPhsOvrAvrSec_Avr) {
			mDocTxt.HltPhsOvrAvrSec_Avr = mDoc.HltPhsOvrAvrSec_Avr;
			TAvrStr = String.format("%.1f", mDocTxt.HltPhsOvrAvrSec_Avr);
		}

		// This cell shows two counts, so a change in either one rebuilds the text; for example, 3
		// and 8 give "3 / 8".
		if ((mDocTxt.HltPhsOvrAvr_Num != mDoc.HltPhsOvrAvr_Num)
		||  (mDocTxt.NumPhs           != mDoc.NumPhs          )) {
			mDocTxt.HltPhsOvrAvr_Num = mDoc.HltPhsOvrAvr_Num;
			mDocTxt.NumPhs           = mDoc.NumPhs;
			TNumStr = String.format("%d / %d", mDocTxt.HltPhsOvrAvr_Num, mDocTxt.NumPhs);
		}

		//2------------------------------------------------------------------------

		final int NumRows = 3 + (ADocx.IdexMode ? 0 : 1) ;

		final Rect rc = mCtrlRectOut;
		final int  rw = rc.width ();
		final int  rh = rc.height();
		final int  mw = this.GetGeneralMargin();
		final int  AvlW = rw - mw*2;
		final int  mh = this.GetGeneralMargin();
		final int  AvlH = rh - mh*2;
		// Each row takes 90% of an equal share of the height, which leaves gaps between rows. For
		// example, AvlH 400 with 4 rows gives 400/4*0.9 = 90.
		final int  RowH = Math.round((float)AvlH/NumRows*0.9f);

		for (int Row = 0; Row < NumRows; Row++) {
			final int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
			final int b = t + RowH;

			final int NumCols;

			// Rows 0 and 1 hold four cells, row 2 holds three, and the button row is one
			// full-width cell.
			if ( Row < 3) {
				if ((Row % 3) == 0)
					NumCols = 4;
				else
				if ((Row % 3) == 1)
					NumCols = 4;
				else
					NumCols = 3;
			} else
				NumCols = 1;

			final int ColW;
			if (NumCols == 1) {
				ColW  = AvlW;
			}
			else {
				// Multi-column cells take 90% of an equal share; for example, AvlW 800 with 4
				// columns gives 180.
				ColW  = Math.round((float)AvlW/NumCols*0.9f);
			}

			for (int Col = 0; Col < NumCols; Col++) {
				final int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
				final int r = l + ColW;

				String Head = null, Body = null;
				// GaugeWidth stays 0 in every branch, so the gauge strip below is never drawn.
				int Cmd = -1, FillColor = Color.DKGRAY, LineColor = 0xFFFFFFFF, TextColor = 0xFFFFFFFF, GaugeColor, GaugeWidth;
				GaugeColor = 0x00000000; GaugeWidth = 0;
				if (Row < 3) {
					int Line = Row%3;
					if (Line == 0) {
						switch (Col) {
						case 0: Head = _MaxStr    ; Body = MaxStr    ; break;
						case 1: Head = _AvrStr    ; Body = AvrStr    ; break;
						case 2: Head = _MaxTimeStr; Body = MaxTimeStr; break;
						case 3: Head = _AvrTimeStr; Body = AvrTimeStr; break;
						default: break;
						}
					} else
					if (Line == 1) {
						switch (Col) {
						case 0: Head = _A90TimeStr; Body = A90TimeStr; break;
						case 1: Head = _A70TimeStr; Body = A70TimeStr; break;
						case 2: Head = _A50TimeStr; Body = A50TimeStr; break;
						case 3: Head = _A30TimeStr; Body = A30TimeStr; break;
						default: break;
						}
					} else
					if (Line == 2) {
						switch (Col) {
						case 0: Head = _TMaxStr   ; Body = TMaxStr   ; break;
						case 1: Head = _TAvrStr   ; Body = TAvrStr   ; break;
						case 2: Head = _TNumStr   ; Body = TNumStr   ; break;
						default: break;
						}
					}
				} else {
					Head = null;
					if (!mDoc.IsRunning())
						Body = "GO";
					else
						Body = "STOP";
					Cmd = Cmd_Start  ;
					if (mDoc.IsRunning())
						FillColor = 0xFFFF0000;
				}
				// Only the button row sets Cmd. FindFast keeps the hit area from being added again
				// on every draw.
				if (Cmd >= 0) {
					if (UiRoot.FindFast(this, Cmd) == null)
						UiRoot.Add(new RectF(l, t, r, b), this, Cmd);
				}
				if (Head != null || Body != null) {
					Utils.DrawRect(c, l, t  , r, b, FillColor, true , p);
					if (GaugeWidth > 0) {
					Utils.DrawRect(c, l, t  , l + GaugeWidth, b, GaugeColor, true , p);
					}
					Utils.DrawRect(c, l, t  , r, b, LineColor, false, p);
					// Text size is capped both by column width and by row height, and a lone body
					// gets the larger share. For example, ColW 180 and RowH 90 with a head give
					// min(30, 31.5) = 30.
					final float TextSize = Math.min((float)ColW/6, (Head == null ? 0.5f : 0.35f) * RowH);
					p.setTextSize(TextSize);
					p.setColor(TextColor);
					final float l_r2 = (l+r)*0.5f;
					// A lone body is centred vertically; with a head, the head sits at 27.5% and
					// the body at 72.5% of the row height.
					if (Head == null)
						Utils.DrawTextSingle(c, l_r2, t + RowH * 0.500f,Gravity.CENTER, Body, p);
					else {
						Utils.DrawTextSingle(c, l_r2, t + RowH * 0.275f,Gravity.CENTER, Head, p);
						Utils.DrawTextSingle(c, l_r2, t + RowH * 0.725f,Gravity.CENTER, Body, p);
					}
				}
			}
		}

	}
	@Override
	boolean   OnCmdDragEvent(
			/*-*/ACtrl.CmdDragEvent Evt,
			/*-*/ACtrl  Crl,
			/*-*/int    CmdCode,
			/*-*/Point  DragBeg,
			/*-*/Point  DragEnd) {
		if (Crl != this)
			return super.OnCmdDragEvent(Evt, Crl, CmdCode, DragBeg, DragEnd);
		boolean Updt = false;

		// Records which command is being dragged; it is reset to -1 when the drag ends or is
		// cancelled.
		mDoc.mDragCmd = CmdCode;

		if (Evt == ACtrl.CmdDragEvent.Down) {
			mDocPrv.From(mDoc);
		} else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
			mDoc.mDragCmd = -1;
			if (Evt == ACtrl.CmdDragEvent.Cancel) {
				mDoc.From(mDocPrv);
			}
		}
		// Returns false for every event on this control.
		return Updt;
	}

}
