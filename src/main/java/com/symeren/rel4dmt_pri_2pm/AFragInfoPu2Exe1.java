/*
 * Shows and edits the settings of a Pu2Exe1 document as a grid of buttons and labels. Each draw
 * first refreshes mRec and mDoc from the executor's device, unless IdexMode is set. It then
 * rebuilds display strings only for values that differ from the copy cached in mDocTxt, and lays
 * out the rows. Dragging a button copies mDoc into mDocPrv on Down, recomputes the value from that
 * copy on each Move, and restores it on Cancel. mDoc.mDragCmd marks the active button so the draw
 * can highlight it.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu2Exe1 extends AFragInfo
{
	/**
	 * These ids share the fragment id's 4033 prefix and are passed as Cmd to CmdButton, so they
	 * come back through OnCommand and OnCmdDragEvent.
	 */
	static final int
			Cmd_LoStrThr = 40330001,
			Cmd_LoRlxThr = 40330002,
			Cmd_LoExeHld = 40330003,
			Cmd_LoRpt    = 40330005,
			Cmd_LoDel    = 40330006,
			Cmd_Start    = 40330007;

	Pu2Recx mRec;
	Pu2Exe1 mDoc;
	/**
	 * Every Move scales from this copy, so the value does not build up across move events.
	 */
	private final Pu2Exe1 mDocPrv = new Pu2Exe1(null, 0);
	/**
	 * OnDraw compares these fields with mDoc and reformats a display string only when its value
	 * differs.
	 */
	private final Pu2Exe1 mDocTxt = new Pu2Exe1(null, 0);
	private String
			Cfg_StrThrStr = "",
			Cfg_RlxThrStr = "",
			Cfg_KeepTimeStr = "",
			Cfg_RptStr = "",
			Cfg_DelStr = "",
			Now_RptStr = "";
	private String UnitStr = "";
	/**
	 * Set on every draw, so the threshold strings are rebuilt when only the unit text changes.
	 */
	private boolean UnitStrChanged;
	/**
	 * mDragHorz is chosen once the drag first passes the move threshold and stays fixed until the
	 * next Down.
	 */
	private boolean mDragMoving, mDragHorz;
	/**
	 * Head, the CRLF separator and Body must fit in 128 chars, or put throws
	 * BufferOverflowException.
	 */
	private final CharBuffer cbDraw = CharBuffer.allocate(128);

	AFragInfoPu2Exe1(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
		super(Activity, 40330000);
		mRec = (Pu2Recx)_Rec;
		mDoc = (Pu2Exe1)_Doc;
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
		boolean Result = true;

		if (Ctrl == this) {
			if (CtrlId == Cmd_Start) {
				// Starting also clears the text cache; commands from any other control go to the
				// superclass.
				if (!mDoc.IsRunning()) {
					mDoc.Start(mRec);
					mDocTxt.Invalidate();
				} else {
					mDoc.Stop(mRec);
				}
			}
		} else {
			Result = super.OnCommand(Ctrl, CtrlId);
		}

		return Result;
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		if (AIdex.mSaving) { return; }
		// Outside IdexMode, the record and document are refreshed from the device looked up by IDD
		// before anything is drawn.
		if (!ADocx.IdexMode) {
			MyExecutor mExecutor = mActivity.mExecutor;
			Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
			mRec.Update(Pux);
			mDoc.Update(mRec, Pux);
		}

		String _UnitStr = mRec.UnitStr();
		if (!_UnitStr.equals(UnitStr)) {
			UnitStr = _UnitStr;
			UnitStrChanged = true;
		} else {
			UnitStrChanged = false;
		}
		if (UnitStrChanged || mDocTxt.Cfg_StrThr != mDoc.Cfg_StrThr) {
			mDocTxt.Cfg_StrThr = mDoc.Cfg_StrThr;
			Cfg_StrThrStr = String.format("%d", mDocTxt.Cfg_StrThr)+UnitStr;
		}
		if (UnitStrChanged || mDocTxt.Cfg_RlxThr != mDoc.Cfg_RlxThr) {
			mDocTxt.Cfg_RlxThr = mDoc.Cfg_RlxThr;
			Cfg_RlxThrStr = String.format("%d", mDocTxt.Cfg_RlxThr)+UnitStr;
		}
		if (mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime) {
			mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime;
			Cfg_KeepTimeStr = String.format("%d seconds", mDocTxt.Cfg_KeepTime);
		}
		if (mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt) {
			mDocTxt.Cfg_Rpt = mDoc.Cfg_Rpt;
			Cfg_RptStr = String.format("%d times", mDocTxt.Cfg_Rpt);
		}
		if (mDocTxt.Cfg_Del != mDoc.Cfg_Del) {
			mDocTxt.Cfg_Del = mDoc.Cfg_Del;
			Cfg_DelStr = String.format("%d seconds", mDocTxt.Cfg_Del);
		}
		// Repeat setting and progress packed into one value to detect changes of either
		if (mDocTxt.Mix_Rpt != mDoc.Cfg_Rpt*100+mDoc.Now_Rpt) {
			mDocTxt.Mix_Rpt = mDoc.Cfg_Rpt*100+mDoc.Now_Rpt;
			// Math.min keeps the shown progress from passing the setting: with Cfg_Rpt 3 and
			// Now_Rpt 4 the key is 304 and the text reads "3 / 3".
			Now_RptStr = String.format("%d / %d", Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
		}

		// Rows 0 to 3 hold settings and progress; the GO/STOP row is added only outside IdexMode.
		int NumRows = 4;
		if (!ADocx.IdexMode) { NumRows += 1; }

		final Rect rc = mCtrlRectOut;
		int rw = rc.width(), rh = rc.height();
		int mw = GetGeneralMargin(), AvlW = rw - mw*2;
		int mh = GetGeneralMargin(), AvlH = rh - mh*2;

		// Each row gets 90% of an equal share, e.g. AvlH 500 over 5 rows gives 90; button text is
		// capped at a quarter of that height.
		int RowH = Math.round(AvlH / (float)NumRows * 0.9f);
		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// This is a shared static, so the old value is saved first and put back after the loop.
		ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH*0.25f);
		for (int Row=0; Row < NumRows; Row++)
		{
			int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false), b = t + RowH;

			int NumCols = 1;
			if (Row == 0) { NumCols = 2; }
			else if (Row == 1) { NumCols = 1; }
			else if (Row == 2) { NumCols = 2; }
			else if (Row == 3) { NumCols = 1; }

			// A single column spans the full width; two columns each get 90% of half, e.g. AvlW
			// 400 gives 180.
			int ColW = NumCols == 1 ? AvlW : Math.round(AvlW / (float)NumCols * 0.9f);
			for (int Col=0; Col < NumCols; Col++)
			{
				int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false), r = l + ColW;

				String Head = null, Body = null;
				// This light red fill marks the button being dragged, or the start button while
				// running.
				int Cmd = -1, FillColor = 0, _AcFillColor = Utils.Lighten(Utils.Lighten(0xFFFF0000));
				int TextColor = 0, GaugeColor = 0, GaugeWidth = 0;

				if (Row == 0) {
					if (Col == 0) {
						Head = "Less than";
						Body = Cfg_StrThrStr;
						Cmd = Cmd_LoStrThr;
						FillColor = (mDoc.mDragCmd == Cmd_LoStrThr) ? _AcFillColor : 0;
					} else {
						Head = "Greater than";
						Body = Cfg_RlxThrStr;
						Cmd = Cmd_LoRlxThr;
						FillColor = (mDoc.mDragCmd == Cmd_LoRlxThr) ? _AcFillColor : 0;
					}
				} else if (Row == 1) {
					if (Col == 0) {
						Head = "Hold Time";
						Body = Cfg_KeepTimeStr;
						Cmd = Cmd_LoExeHld;
						FillColor = (mDoc.mDragCmd == Cmd_LoExeHld) ? _AcFillColor : 0;
					}
				} else if (Row == 2) {
					if (Col == 0) {
						Head = "Repeat";
						Body = Cfg_RptStr;
						Cmd = Cmd_LoRpt;
						FillColor = (mDoc.mDragCmd == Cmd_LoRpt) ? _AcFillColor : 0;
					} else {
						Head = "Interval";
						Body = Cfg_DelStr;
						Cmd = Cmd_LoDel;
						FillColor = (mDoc.mDragCmd == Cmd_LoDel) ? _AcFillColor : 0;
					}
				} else if (Row == 3) {
					Head = null;
					Body = Now_RptStr;
					FillColor = 0;

					if (mDoc.mExStep == 1) {
						GaugeColor = Utils.Lighten(0xFF00FF00);
						// During the hold step the bar shows held time over Cfg_KeepTime: ColW
						// 300, Cfg_KeepTime 6 and mExeHldOk 3 give 150.
						GaugeWidth = Utils.ConstrainI(0, ColW, Math.round(ColW * mDoc.mExeHldOk / mDoc.Cfg_KeepTime));
					} else if (mDoc.mExStep == 2) {
						GaugeColor = 0xFFCCCCCC;
						// During the wait step the bar shows elapsed ms over Cfg_Del seconds: ColW
						// 300, Cfg_Del 5 and 2500 ms give 150.
						GaugeWidth = Utils.ConstrainI(0, ColW, (int)(System.currentTimeMillis() - mDoc.mExDelTime) * ColW / (mDoc.Cfg_Del*1000));
						Body = "Wait...";
					}
				} else if (Row == 4) {
					Head = null;
					if (!mDoc.IsRunning()) {
						Body = "GO";
					} else {
						Body = "STOP";
					}
					Cmd = Cmd_Start;
					FillColor = mDoc.IsRunning() ? _AcFillColor : 0;
				}

				if (Head != null || Body != null) {
					if (FillColor==0xFFCCCCCC) { TextColor = 0xFF888888; }

					((Buffer)cbDraw).clear();
					if (Head != null) {
						// The separator is written only when both parts exist; flip then sets the
						// buffer up to be read from its start.
						cbDraw.put(Head); if (Body != null) { cbDraw.put("\r\n"); }
					}
					if (Body != null) { cbDraw.put(Body); }
					((Buffer)cbDraw).flip();

					// Cells with a command are buttons pressed according to UiDown; a gauge clips
					// its fill at l + GaugeWidth, and the clip flag is cleared so later labels
					// draw whole.
					if (Cmd >= 0) {
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw,
								Ctrl_IsUi(UiDown, this, Cmd, true) ? 1f : 0f,
								FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor,
								ACtrlUtil.ButtonShadowColor,
								TextColor != 0 ? TextColor : ACtrlUtil.ButtonTextColor
						);
					} else if (GaugeWidth > 0) {
						ACtrlUtil.mButtonHintFlatClip	= true;
						ACtrlUtil.mButtonHintFlatClipL= 0;
						ACtrlUtil.mButtonHintFlatClipR= l + GaugeWidth;
						ACtrlUtil.Label(c, p,l, t, r, b, cbDraw,
								GaugeColor != 0 ? GaugeColor : ACtrlUtil.LabelFlatColor,
								TextColor  != 0 ? TextColor  : ACtrlUtil.LabelTextColor
						);
						ACtrlUtil.mButtonHintFlatClip	= false;
					} else {
						ACtrlUtil.Label(c, p,l, t, r, b, cbDraw,
								FillColor != 0 ? FillColor : ACtrlUtil.LabelFlatColor,
								TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor
						);
					}
				}
			}
		}
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}

	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		boolean Result = false;

		if (Ctrl != this) {
			Result = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		} else {
			// Set on every event so OnDraw highlights the dragged button; Up and Cancel reset it
			// to -1.
			mDoc.mDragCmd = Cmd;

			if (Evt == ACtrl.CmdDragEvent.Down) {
				mDocPrv.From(mDoc);
				mDragMoving = false;
			} else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
				mDoc.mDragCmd = -1;

				if (Evt == ACtrl.CmdDragEvent.Cancel) {
					mDoc.From(mDocPrv);
				} else {
					// A tap without dragging steps the value to the next preset
					if (Cmd == Cmd_LoExeHld) {
						if (!mDragMoving) {
							final int Hld = mDoc.Cfg_KeepTime;
							// A tap steps 1, 2, 4, 6, 8 to 10 (3, 5, 7 and 9 also go to 10), 10 to
							// 14 to 15, then up to the next multiple of 15 (20 gives 30, 45 gives
							// 60), and 60 wraps to 1.
							mDoc.Cfg_KeepTime = (Hld < 10 ? (Hld == 1 ? 2 : (Hld == 2 ? 4 : (Hld == 4 ? 6 : (Hld == 6 ? 8 : 10)))) : (Hld < 15 ? 15 : (Hld < 60 ? Hld/15*15 + 15 : 1)));
						}
					} else if (Cmd == Cmd_LoRpt) {
						if (!mDragMoving) {
							// A tap cycles 1 to 10 and wraps back to 1; a drag that moved leaves
							// the value from the last Move.
							if (++mDoc.Cfg_Rpt > 10) { mDoc.Cfg_Rpt = 1; }
						}
					} else if (Cmd == Cmd_LoDel) {
						if (!mDragMoving) {
							if (++mDoc.Cfg_Del > 10) { mDoc.Cfg_Del = 1; }
						}
					}
				}
			} else if (Evt == ACtrl.CmdDragEvent.Move) {
				int DeltaX = DragEnd.x - DragBeg.x;
				int DeltaY = DragEnd.y - DragBeg.y;

				if (!mDragMoving) {
					float AbsX = Math.abs(DeltaX);
					float AbsY = Math.abs(DeltaY);
					float Allow = 10*mWindow.mUiScale;
					// The larger axis must reach 10 UI-scaled pixels; until then Move returns
					// early, so a jittery tap still counts as a tap on Up.
					if (AbsX >= AbsY) {
						if (AbsX >= Allow) { mDragMoving=true; mDragHorz=true; }
					} else {
						if (AbsY >= Allow) { mDragMoving=true; mDragHorz=false; }
					}
					if (!mDragMoving) { return Result; }
				}

				// A vertical drag uses negative Y, so dragging up raises the value like dragging
				// right.
				if (!mDragHorz) { DeltaX = -DeltaY; }

				// The offset is measured against half the control width: width 600 and DeltaX 150
				// give 0.5.
				float Amount = DeltaX / (mCtrlRect.width() * 0.5f);

				if (Cmd == Cmd_LoStrThr) {
					mDoc.Cfg_StrThr = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_StrThr, Amount));
					// Thresholds are clamped to -100..100, hold time to 1..60, and repeat and
					// interval to 1..10.
					mDoc.Cfg_StrThr = Utils.ConstrainI(-100, 100, mDoc.Cfg_StrThr);
				} else if (Cmd == Cmd_LoRlxThr) {
					mDoc.Cfg_RlxThr = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_RlxThr, Amount));
					mDoc.Cfg_RlxThr = Utils.ConstrainI(-100, 100, mDoc.Cfg_RlxThr);
				} else if (Cmd == Cmd_LoExeHld) {
					mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
					mDoc.Cfg_KeepTime = Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
				} else if (Cmd == Cmd_LoRpt) {
					mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
					mDoc.Cfg_Rpt = Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
				} else if (Cmd == Cmd_LoDel) {
					mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
					mDoc.Cfg_Del = Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
				}
			}
		}

		return Result;
	}
}
