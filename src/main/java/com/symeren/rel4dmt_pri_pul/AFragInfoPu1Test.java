/*
 * Shows a live test as a grid of statistic cells with a GO/STOP button row. Outside index mode,
 * each draw first refreshes the record and the test document from the device looked up by IDD.
 * Changed values are copied into a text cache and reformatted, and then the cells are laid out and
 * painted. The button cell is registered as a hit area that OnCommand uses to start or stop the
 * document. Drag events snapshot the document on Down and restore it on Cancel.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragInfoPu1Test extends AFragInfo {
	/**
	 * Command id of the GO/STOP cell; OnDraw registers it with UiRoot and OnCommand acts on it.
	 */
	final static int Cmd_Start = 30320000;

	AFragInfoPu1Test(MainActivity Activity, ARecx rec, ADocx doc) {
		super(Activity, Cmd_Start);
		// The casts require rec to be a Pu1Recx and doc a Pu1Test, or construction throws
		// ClassCastException.
		mRec = (Pu1Recx)rec;
		mDoc = (Pu1Test)doc;
	}

	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		{
			// Resets the text cache so that OnDraw compares the next document values against a
			// fresh cache.
			mDocTxt.Invalidate();
		}
	}

	@Override
	boolean	OnCommand(Object Ctrl, int CtrlId) {
		boolean Ret;
		// Only commands whose sender is this fragment are handled here, and those return true even
		// for an unknown CtrlId; all others go to the base class.
		if(Ctrl == this) {
			Ret = true;
			switch(CtrlId) {
				case Cmd_Start: {
					// Toggles the run state: a start also resets the text cache for the new run,
					// while a stop leaves the last figures on screen.
					if(!mDoc.IsRunning()) {
						mDoc.Start(mRec);
						mDocTxt.Invalidate();
					} else {
						mDoc.Stop(mRec);
					}
				} break;
			}
		} else {
			Ret = super.OnCommand(Ctrl, CtrlId);
		}
		return Ret;
	}

	/**
	 * Cell captions: the "P" labels fill the first two rows, and the "H" labels fill the third.
	 */
	final private String _MaxStr = "P Max";
	final private String _AvrStr = "P Avr";
	final private String _MaxTimeStr = "P Max time";
	final private String _AvrTimeStr = "P Avr time";
	final private String _A90TimeStr = "P 90% time";
	final private String _A70TimeStr = "P 70% time";
	final private String _A50TimeStr = "P 50% time";
	final private String _A30TimeStr = "P 30% time";
	final private String _TMaxStr = "H Max";
	final private String _TAvrStr = "H Avr";
	final private String _TNumStr = "H Num";

	/**
	 * Snapshot taken on drag Down so that a Cancel can restore the document.
	 */
	final private Pu1Test mDocPrv = new Pu1Test(null, 0);
	/**
	 * Holds the last value turned into each display string, so a string is rebuilt only when its
	 * source value changes.
	 */
	final private Pu1Test mDocTxt = new Pu1Test(null, 0);

	private String MaxStr = "";
	private String AvrStr = "";
	private String MaxTimeStr = "";
	private String AvrTimeStr = "";
	private String A90TimeStr = "";
	private String A70TimeStr = "";
	private String A50TimeStr = "";
	private String A30TimeStr = "";
	private String TMaxStr = "";
	private String TAvrStr = "";
	private String TNumStr = "";

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		if(!AIdex.mSaving) {
			if(!ADocx.IdexMode) {
				final MyExecutor mExecutor = mActivity.mExecutor;
				final Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
				mRec.Update(Pux);
				mDoc.Update(mRec, Pux);
			}
			// Each statistic follows the same pattern: compare it with the cache, and only on a
			// change store it and format it to one decimal.
			if(mDocTxt.MaxVal != mDoc.MaxVal) {
				mDocTxt.MaxVal = mDoc.MaxVal;
				MaxStr = String.format("%.1f", mDocTxt.MaxVal);
			}
			if(mDocTxt.AvrVal != mDoc.AvrVal) {
				mDocTxt.AvrVal = mDoc.AvrVal;
				AvrStr = String.format("%.1f", mDocTxt.AvrVal);
			}
			if(mDocTxt.PhsMinToMaxSec_ForMaxPhs != mDoc.PhsMinToMaxSec_ForMaxPhs) {
				mDocTxt.PhsMinToMaxSec_ForMaxPhs = mDoc.PhsMinToMaxSec_ForMaxPhs;
				MaxTimeStr = String.format("%.1f", mDocTxt.PhsMinToMaxSec_ForMaxPhs);
			}
			if(mDocTxt.PhsMinToMinSec_Avr != mDoc.PhsMinToMinSec_Avr) {
				mDocTxt.PhsMinToMinSec_Avr = mDoc.PhsMinToMinSec_Avr;
				AvrTimeStr = String.format("%.1f", mDocTxt.PhsMinToMinSec_Avr);
			}
			if(mDocTxt.PhsMinToA90Sec_Avr != mDoc.PhsMinToA90Sec_Avr) {
				mDocTxt.PhsMinToA90Sec_Avr = mDoc.PhsMinToA90Sec_Avr;
				A90TimeStr = String.format("%.1f", mDocTxt.PhsMinToA90Sec_Avr);
			}
			if(mDocTxt.PhsMinToA70Sec_Avr != mDoc.PhsMinToA70Sec_Avr) {
				mDocTxt.PhsMinToA70Sec_Avr = mDoc.PhsMinToA70Sec_Avr;
				A70TimeStr = String.format("%.1f", mDocTxt.PhsMinToA70Sec_Avr);
			}
			if(mDocTxt.PhsMinToA50Sec_Avr != mDoc.PhsMinToA50Sec_Avr) {
				mDocTxt.PhsMinToA50Sec_Avr = mDoc.PhsMinToA50Sec_Avr;
				A50TimeStr = String.format("%.1f", mDocTxt.PhsMinToA50Sec_Avr);
			}
			if(mDocTxt.PhsMinToA30Sec_Avr != mDoc.PhsMinToA30Sec_Avr) {
				mDocTxt.PhsMinToA30Sec_Avr = mDoc.PhsMinToA30Sec_Avr;
				A30TimeStr = String.format("%.1f", mDocTxt.PhsMinToA30Sec_Avr);
			}
			if(mDocTxt.HltPhsOvrAvrSec_Max != mDoc.HltPhsOvrAvrSec_Max) {
				mDocTxt.HltPhsOvrAvrSec_Max = mDoc.HltPhsOvrAvrSec_Max;
				TMaxStr = String.format("%.1f", mDocTxt.HltPhsOvrAvrSec_Max);
			}
			if(mDocTxt.HltPhsOvrAvrSec_Avr != mDoc.HltPhsOvrAvrSec_Avr) {
				mDocTxt.HltPhsOvrAvrSec_Avr = mDoc.HltPhsOvrAvrSec_Avr;
				TAvrStr = String.format("%.1f", mDocTxt.HltPhsOvrAvrSec_Avr);
			}
			// The count cell shows two numbers, so a change in either one rebuilds it, for example
			// as "3 / 10".
			if((mDocTxt.HltPhsOvrAvr_Num != mDoc.HltPhsOvrAvr_Num) ||
				(mDocTxt.NumPhs != mDoc.NumPhs)
			) {
				mDocTxt.HltPhsOvrAvr_Num = mDoc.HltPhsOvrAvr_Num;
				mDocTxt.NumPhs = mDoc.NumPhs;
				TNumStr = String.format("%d / %d", mDocTxt.HltPhsOvrAvr_Num, mDocTxt.NumPhs);
			}

			// Three statistic rows, plus a button row only outside index mode. Index mode also
			// skips the device update, so it shows only what the document already holds.
			final int NumRows = (ADocx.IdexMode ? 0 : 1) + 3;
			final Rect rc = mCtrlRectOut;
			final int rw = rc.width();
			final int rh = rc.height();
			final int mw = GetGeneralMargin();
			final int AvlW = rw - mw * 2;
			final int mh = GetGeneralMargin();
			final int AvlH = rh - mh * 2;
			// Each row gets 90% of an equal share of the height, so gaps are left between rows.
			// For example, AvlH 400 over 4 rows gives a RowH of 90.
			final int RowH = Math.round((float)AvlH / (float)NumRows * 0.9f);
			for(int Row = 0; Row < NumRows; ++Row) {
				final int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
				final int b = t + RowH;
				{
					final int NumCols;
					// Rows 0 and 1 hold four cells, row 2 holds three, and the button row holds
					// one.
					if(Row < 3) {
						if((Row % 3) == 0) {
							NumCols = 4;
						} else if((Row % 3) == 1) {
							NumCols = 4;
						} else {
							NumCols = 3;
						}
					} else
						NumCols = 1;

					// The single button cell spans the full width, while the statistic cells get
					// 90% of an equal share. For example, AvlW 800 over 4 columns gives a ColW of
					// 180.
					final int ColW = 
						NumCols == 1 ?
						AvlW :
						Math.round((float)AvlW / (float)NumCols * 0.9f);
					for(int Col = 0; Col < NumCols; ++Col) {
						final int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
						final int r = l + ColW;
						int Cmd;
						int FillColor;
						final int LineColor;
						final int TextColor;
						String Head;
						String Body;
						final int GaugeWidth;
						final int GaugeColor;
						float TextSize;
						{
							Head = null;
							Body = null;
							Cmd = -1;
							FillColor = Color.DKGRAY;
							LineColor = Color.WHITE;
							TextColor = Color.WHITE;
							GaugeColor = 0;
							GaugeWidth = 0;
							TextSize = -1;
							// Only the button cell gets a Cmd, and its fill turns red while the
							// test runs.
							if(Row < 3) {
								final int Line = Row % 3;
								if(Line == 0) {
									switch(Col) {
										case 0: Head = _MaxStr; Body = MaxStr; break;
										case 1: Head = _AvrStr; Body = AvrStr; break;
										case 2: Head = _MaxTimeStr; Body = MaxTimeStr; break;
										case 3: Head = _AvrTimeStr; Body = AvrTimeStr; break;
									}
								} else
								if(Line == 1) {
									switch(Col) {
										case 0: Head = _A90TimeStr; Body = A90TimeStr; break;
										case 1: Head = _A70TimeStr; Body = A70TimeStr; break;
										case 2: Head = _A50TimeStr; Body = A50TimeStr; break;
										case 3: Head = _A30TimeStr; Body = A30TimeStr; break;
									}
								} else
								if(Line == 2) {
									switch(Col) {
										case 0: Head = _TMaxStr; Body = TMaxStr; break;
										case 1: Head = _TAvrStr; Body = TAvrStr; break;
										case 2: Head = _TNumStr; Body = TNumStr; break;
									}
								}
							} else {
								Head = null;
								if(!mDoc.IsRunning())
									Body = "GO";
								else
									Body = "STOP";
								Cmd = Cmd_Start;
								if(mDoc.IsRunning())
									FillColor = Color.RED;
							}
						}

						if(Cmd >= 0) {
							// FindFast stops the same command from being added again on every
							// redraw.
							if(UiRoot.FindFast(this, Cmd) == null) {
								UiRoot.Add(new RectF(l, t, r, b), this, Cmd);
							}
						}

						if((Head != null) || (Body != null)) {
							Utils.DrawRect(c, l, t, r, b, FillColor, true, p);
							if(GaugeWidth > 0) {
								Utils.DrawRect(c, l, t, l + GaugeWidth, b, GaugeColor, true, p);
							}
							Utils.DrawRect(c, l, t, r, b, LineColor, false, p);
							if(TextSize < 0) {
								// Text size is one sixth of the cell width, capped at 0.5 of the
								// row height for a body alone or 0.35 when a caption is present.
								// For example, ColW 180 gives 30, and with RowH 90 and a caption
								// the cap is 31.5, so 30 is used.
								TextSize = (float)ColW / 6.f;
								TextSize = Math.min(TextSize, (float)RowH * (Head == null ? 0.5f : 0.35f));
							}
							p.setTextSize(TextSize);
							p.setColor(TextColor);
							final float TextX = (float)(l + r) * 0.5f;
							if(Head == null) {
								final float TextY = (float)t + (float)RowH * 0.5f;
								Utils.DrawTextSingle(c, TextX, TextY, Gravity.CENTER, Body, p);
							} else {
								// The caption is centred at 27.5% of the row height and the value
								// at 72.5%.
								Utils.DrawTextSingle(c, TextX, (float)t + (float)RowH * 0.275f, Gravity.CENTER, Head, p);
								Utils.DrawTextSingle(c, TextX, (float)t + (float)RowH * 0.725f, Gravity.CENTER, Body, p);
							}
						}
					}
				}
			}
		}
	}

	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		boolean Ret;
		if(Ctrl != this) {
			Ret = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		} else {
			// Drags on this fragment are never consumed. The document's mDragCmd holds the dragged
			// command until Up or Cancel resets it to -1.
			Ret = false;
			mDoc.mDragCmd = Cmd;
			if(Evt == ACtrl.CmdDragEvent.Down) {
				mDocPrv.From(mDoc);
			} else
			if((Evt == ACtrl.CmdDragEvent.Up) || (Evt == ACtrl.CmdDragEvent.Cancel)) {
				mDoc.mDragCmd = -1;
				if(Evt == ACtrl.CmdDragEvent.Cancel) {
					mDoc.From(mDocPrv);
				}
			} else
			if(Evt == ACtrl.CmdDragEvent.Move) {

			}
		}
		return Ret;
	}

	/**
	 * Passed in at construction and refreshed on each draw outside index mode.
	 */
	Pu1Recx mRec;
	Pu1Test mDoc;
}
