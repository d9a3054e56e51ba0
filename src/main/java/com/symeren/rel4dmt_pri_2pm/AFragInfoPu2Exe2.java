/*
 * Shows and edits a panel of threshold and timing settings, with live progress, for a document
 * object (mDoc) tied to a record (mRec). Each draw first refreshes both from the device, except in
 * Idex mode. It then rebuilds only the display strings whose values differ from the cached copy
 * mDocTxt, and lays out rows of buttons and labels. A drag on a button changes its value relative
 * to a snapshot taken on touch-down (mDocPrv). A tap with no drag toggles or steps the value, and
 * a cancel restores the snapshot. mDoc.mDragCmd marks the control being touched so OnDraw can
 * highlight it.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu2Exe2 extends AFragInfo {
	// Commands
	static final int Cmd_LoV1AboveVal= 40340001;
	static final int Cmd_LoV1BelowVal = 40340002;
	static final int Cmd_LoV2AboveVal = 40340003;
	static final int Cmd_LoV2BelowVal = 40340004;
	static final int Cmd_LoKeepTime = 40340005;
	static final int Cmd_LoRpt = 40340006;
	static final int Cmd_LoDel = 40340007;
	/**
	 * Cmd_Start is acted on in OnCommand; OnCmdDragEvent acts on the other seven.
	 */
	static final int Cmd_Start = 40340008;

	// Document
	AFragInfoPu2Exe2(MainActivity Activity, ARecx rec, ADocx doc) {
		// The command ids above share this base id's prefix, as base+1 to base+8.
		super(Activity, 40340000);
		mRec= (Pu2Recx)rec;
		mDoc= (Pu2Exe2)doc;
	}
	Pu2Recx mRec;
	Pu2Exe2 mDoc;

	// Overridables
	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		// mDocTxt is the copy OnDraw compares against to decide which strings to reformat.
		mDocTxt.Invalidate();
	}
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		boolean Ret;

		Ret= true;
		// Every command from this panel reports handled, even ids other than Cmd_Start.
		if (Ctrl == this) {
			if (CtrlId == Cmd_Start) {
				if (!mDoc.IsRunning()) {
					mDoc.Start(mRec);
					// Start invalidates the text cache as well, but Stop does not.
					mDocTxt.Invalidate();
				} else {
					mDoc.Stop(mRec);
				}
			}
		} else {
			Ret= super.OnCommand(Ctrl, CtrlId);
		}

		return Ret;
	}
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Nothing is drawn while AIdex.mSaving is set.
		if (AIdex.mSaving) {
			return;
		}
		if (!ADocx.IdexMode) {
			MyExecutor Exec= mActivity.mExecutor;
			Pux_Dev Pux= Exec.Pux_FromIdd(IDD);
			mRec.Update(Pux);
			mDoc.Update(mRec, Pux);
		}

		int NumRows;

		String _UnitStr= mRec.UnitStr();
		// A unit change forces the four threshold strings to be rebuilt even when their numbers
		// are unchanged, because the unit is appended to each.
		if (!_UnitStr.equals(UnitStr)) {
			UnitStr= _UnitStr;
			UnitStrChanged= true;
		} else {
			UnitStrChanged= false;
		}

		// Display as text
		if (UnitStrChanged || (mDocTxt.Cfg_V1AboveVal != mDoc.Cfg_V1AboveVal)) {
			mDocTxt.Cfg_V1AboveVal= mDoc.Cfg_V1AboveVal;
			strV1AboveVal= String.format("%d", mDocTxt.Cfg_V1AboveVal) + UnitStr;
		}
		if (UnitStrChanged || (mDocTxt.Cfg_V1BelowVal != mDoc.Cfg_V1BelowVal)) {
			mDocTxt.Cfg_V1BelowVal= mDoc.Cfg_V1BelowVal;
			strV1BelowVal= String.format("%d", mDocTxt.Cfg_V1BelowVal) + UnitStr;
		}
		if (UnitStrChanged || (mDocTxt.Cfg_V2AboveVal != mDoc.Cfg_V2AboveVal)) {
			mDocTxt.Cfg_V2AboveVal= mDoc.Cfg_V2AboveVal;
			strV2AboveVal= String.format("%d", mDocTxt.Cfg_V2AboveVal) + UnitStr;
		}
		if (UnitStrChanged || (mDocTxt.Cfg_V2BelowVal != mDoc.Cfg_V2BelowVal)) {
			mDocTxt.Cfg_V2BelowVal= mDoc.Cfg_V2BelowVal;
			strV2BelowVal= String.format("%d", mDocTxt.Cfg_V2BelowVal) + UnitStr;
		}
		if (mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime) {
			mDocTxt.Cfg_KeepTime= mDoc.Cfg_KeepTime;
			strKeepTime= String.format("%d seconds", mDocTxt.Cfg_KeepTime);
		}
		if (mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt) {
			mDocTxt.Cfg_Rpt= mDoc.Cfg_Rpt;
			Cfg_RptStr= String.format("%d times", mDocTxt.Cfg_Rpt);
		}
		if (mDocTxt.Cfg_Del != mDoc.Cfg_Del) {
			mDocTxt.Cfg_Del= mDoc.Cfg_Del;
			Cfg_DelStr= String.format("%d seconds", mDocTxt.Cfg_Del);
		}
		// Cfg_Rpt and Now_Rpt are packed into one int so a change in either rebuilds the string.
		// For example, Cfg_Rpt 3 and Now_Rpt 2 give 302.
		if (mDocTxt.Mix_Rpt != (mDoc.Cfg_Rpt*100+mDoc.Now_Rpt)) {
			mDocTxt.Mix_Rpt= mDoc.Cfg_Rpt*100+mDoc.Now_Rpt;
			// The current count is capped at the configured count, so Now_Rpt 4 with Cfg_Rpt 3
			// shows "3 / 3".
			Now_RptStr= String.format("%d / %d", Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
		}

		// There are four rows of settings and progress, plus the GO/STOP row outside Idex mode.
		NumRows= 4+(ADocx.IdexMode?0:1);
		{
			Rect rc= mCtrlRectOut;
			int rw= rc.width();
			int rh= rc.height();
			int mw= GetGeneralMargin();
			int AvlW= rw-mw*2;
			int mh= GetGeneralMargin();
			int AvlH= rh-mh*2;
			// Each row gets 90% of an equal share of the height. For example, an AvlH of 500 with
			// 5 rows gives a RowH of 90.
			int RowH= Math.round(AvlH/(float)NumRows*0.9f);
			int NumCols, ColW;
			float OldMaxTextS= ACtrlUtil.mButtonMaxTextSize;
			// The button text size is capped at a quarter of the row height for this panel only.
			// The old limit is restored after the loop.
			ACtrlUtil.mButtonMaxTextSize= Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH*0.25f);

			for (int i= 0; i < NumRows; i++) {
				int x, y, l, t, r, b;
				String Head, Body;
				int Cmd, AcFillColor, FillColor, TextColor, GaugeWidth, GaugeColor;

				y= Utils.StepWithSize(AvlH, RowH, i, NumRows, false);
				t= rc.top+mh+y;
				b= t+RowH;

				// Rows 0 and 1 hold two thresholds each, row 2 holds repeat, hold and interval,
				// and rows 3 and 4 span the full width.
				if (i == 0)		NumCols= 2;
				else if (i == 1)	NumCols= 2;
				else if (i == 2)	NumCols= 3;
				else			NumCols= 1;
				if (NumCols == 1)	ColW= AvlW;
				else			ColW= Math.round(AvlW/(float)NumCols*0.9f);

				for (int j= 0; j < NumCols; j++) {
					x= Utils.StepWithSize(AvlW, ColW, j, NumCols, false);
					l= rc.left+mw+x;
					r= l+ColW;

					Head= null;
					Body= null;
					Cmd= -1;

					// A FillColor or TextColor of 0 means use the default button or label color
					// when drawing.
					FillColor= 0;
					AcFillColor= Utils.Lighten(Utils.Lighten(0xFFFF0000));
					TextColor= 0;

					GaugeColor= 0;
					GaugeWidth= 0;

					if (i == 0) {
						if (j == 0) {
							Head= "Lt Above";
							Body= strV1AboveVal;
							Cmd= Cmd_LoV1AboveVal;
							// The cell being touched is highlighted. Otherwise a disabled
							// threshold is greyed.
							if (mDoc.mDragCmd == Cmd_LoV1AboveVal) {
								FillColor= AcFillColor;
							} else if (!mDoc.Cfg_V1AboveEnb) {
								FillColor= 0xFFCCCCCC;
							}
						} else {
							Head= "Lt Below";
							Body= strV1BelowVal;
							Cmd= Cmd_LoV1BelowVal;
							if (mDoc.mDragCmd == Cmd_LoV1BelowVal) {
								FillColor= AcFillColor;
							} else if (!mDoc.Cfg_V1BelowEnb) {
								FillColor= 0xFFCCCCCC;
							}
						}
					} else if (i == 1) {
						if (j == 0) {
							Head= "Rt Above";
							Body= strV2AboveVal;
							Cmd= Cmd_LoV2AboveVal;
							if (mDoc.mDragCmd == Cmd_LoV2AboveVal) {
								FillColor= AcFillColor;
							} else if (!mDoc.Cfg_V2AboveEnb) {
								FillColor= 0xFFCCCCCC;
							}
						} else {
							Head= "Rt Below";
							Body= strV2BelowVal;
							Cmd= Cmd_LoV2BelowVal;
							if (mDoc.mDragCmd == Cmd_LoV2BelowVal) {
								FillColor= AcFillColor;
							} else if (!mDoc.Cfg_V2BelowEnb) {
								FillColor= 0xFFCCCCCC;
							}
						}
					} else if (i == 2) {
						if (j == 0) {
							Head= "Repeat";
							Body= Cfg_RptStr;
							Cmd= Cmd_LoRpt;
							if (mDoc.mDragCmd == Cmd_LoRpt) {
								FillColor= AcFillColor;
							}
						} else if (j == 1) {
							Head= "Hold Time";
							Body= strKeepTime;
							Cmd= Cmd_LoKeepTime;
							if (mDoc.mDragCmd == Cmd_LoKeepTime) {
								FillColor= AcFillColor;
							} else if (mDoc.Cfg_V1AboveEnb || mDoc.Cfg_V1BelowEnb || mDoc.Cfg_V2AboveEnb || mDoc.Cfg_V2BelowEnb) {
								FillColor= 0;
							} else {
								FillColor= 0xFFCCCCCC;
							}
						} else {
							Head= "Interval";
							Body= Cfg_DelStr;
							Cmd= Cmd_LoDel;
							if (mDoc.mDragCmd == Cmd_LoDel) {
								FillColor= AcFillColor;
							}
						}
					} else if (i == 3) {
						Head= null;
						Body= Now_RptStr;
						FillColor= 0;
						if (mDoc.mExStep == 1) {
							GaugeColor= Utils.Lighten(0xFF00FF00);
							// The hold gauge grows with mSecOk against Cfg_KeepTime and is clamped
							// to the cell. For example, ColW 600, mSecOk 3 and KeepTime 6 give
							// 300.
							GaugeWidth= Utils.ConstrainI(0, ColW, Math.round(ColW*mDoc.mSecOk/mDoc.Cfg_KeepTime));
						} else if (mDoc.mExStep == 2) {
							GaugeColor= 0xFFCCCCCC;
							// The interval gauge shows elapsed milliseconds against Cfg_Del
							// seconds. For example, 1500 ms of a 2 s delay in a 600-wide cell
							// gives 1500*600/2000 = 450.
							GaugeWidth= Utils.ConstrainI(0, ColW, (int)(System.currentTimeMillis()-mDoc.mExDelTime)*ColW/(mDoc.Cfg_Del*1000));
							Body= "Wait...";
						}
					} else if (i == 4) {
						Head= null;
						if (!mDoc.IsRunning()) {
							Body= "GO";
						} else {
							Body= "STOP";
						}
						Cmd= Cmd_Start;
						if (mDoc.IsRunning()) {
							FillColor= AcFillColor;
						}
					}
					if (Head == null && Body == null) {
						continue;
					}
					// Grey cells also get grey text.
					if (FillColor == 0xFFCCCCCC) {
						TextColor= 0xFF888888;
					}
					((Buffer)cbDraw).clear();
					if (Head != null) {
						// Head and Body are joined by CRLF, and the text must fit the 128-char
						// buffer, or put throws BufferOverflowException.
						cbDraw.put(Head);
						if (Body != null) {
							cbDraw.put("\r\n");
						}
					}
					if (Body != null) {
						cbDraw.put(Body);
					}
					((Buffer)cbDraw).flip();
					// Cells with a command become buttons, shown pressed when UiDown is on this
					// command. Cells without one become labels.
					if (Cmd >= 0) {
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, (Ctrl_IsUi(UiDown, this, Cmd, true))?1.0f:0.0f, (FillColor != 0)?FillColor:ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, (TextColor != 0)?TextColor:ACtrlUtil.ButtonTextColor);
					} else if (GaugeWidth > 0) {
						ACtrlUtil.mButtonHintFlatClip= true;
						ACtrlUtil.mButtonHintFlatClipL= 0;
						// The flat fill is clipped at the gauge's right edge, so only the progress
						// part is colored. The clip flag is reset right after so later labels draw
						// normally.
						ACtrlUtil.mButtonHintFlatClipR= l+GaugeWidth;
						ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, (GaugeColor != 0)?GaugeColor:ACtrlUtil.LabelFlatColor, (TextColor != 0)?TextColor:ACtrlUtil.LabelTextColor);
						ACtrlUtil.mButtonHintFlatClip= false;
					} else {
						ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, (FillColor != 0)?FillColor:ACtrlUtil.LabelFlatColor, (TextColor != 0)?TextColor:ACtrlUtil.LabelTextColor);
					}
				}
			}
			ACtrlUtil.mButtonMaxTextSize= OldMaxTextS;
		}
	}
	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		boolean Ret;

		Ret= true;
		if (Ctrl == this) {
			// mDragCmd is set for every event, so OnDraw highlights the cell during the gesture.
			// Up and Cancel clear it below.
			mDoc.mDragCmd= Cmd;
			if (Evt == ACtrl.CmdDragEvent.Down) {
				// The snapshot is the base for every Move, so each Move scales from the touch-down
				// value, not from the last step.
				mDocPrv.From(mDoc);
				mDragMoving= false;
			} else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
				mDoc.mDragCmd= -1;
				if (Evt == ACtrl.CmdDragEvent.Cancel) {
					mDoc.From(mDocPrv);
				} else {
					// A tap without dragging toggles or steps the value
					if (Cmd == Cmd_LoV1AboveVal) {
						// Enable toggles are ignored while running, but the value steps below are
						// not.
						if (!mDragMoving && !mDoc.IsRunning()) {
							mDoc.Cfg_V1AboveEnb= !mDoc.Cfg_V1AboveEnb;
						}
					} else if (Cmd == Cmd_LoV1BelowVal) {
						if (!mDragMoving && !mDoc.IsRunning()) {
							mDoc.Cfg_V1BelowEnb= !mDoc.Cfg_V1BelowEnb;
						}
					} else if (Cmd == Cmd_LoV2AboveVal) {
						if (!mDragMoving && !mDoc.IsRunning()) {
							mDoc.Cfg_V2AboveEnb= !mDoc.Cfg_V2AboveEnb;
						}
					} else if (Cmd == Cmd_LoV2BelowVal) {
						if (!mDragMoving && !mDoc.IsRunning()) {
							mDoc.Cfg_V2BelowEnb= !mDoc.Cfg_V2BelowEnb;
						}
					} else if (Cmd == Cmd_LoKeepTime) {
						if (!mDragMoving) {
							int Hld= mDoc.Cfg_KeepTime;
							// A tap cycles 1, 2, 4, 6, 8, 10, 15, 30, 45, 60 and back to 1. Other
							// values snap to the next step: 3, 5, 7 and 9 go to 10, 12 goes to 15,
							// and 20 goes to 30.
							if (Hld < 10) {
								switch (Hld) {
								case 1: Hld= 2;	break;
								case 2: Hld= 4;	break;
								case 4: Hld= 6;	break;
								case 6: Hld= 8;	break;
								default: Hld= 10;break;
								}
							} else if (Hld < 15) {
								Hld= 15;
							} else if (Hld < 60) {
								Hld= (Hld/15)*15+15;
							} else {
								Hld= 1;
							}
							mDoc.Cfg_KeepTime= Hld;
						}
					} else if (Cmd == Cmd_LoRpt) {
						if (!mDragMoving) {
							// Repeat and Interval cycle 1 to 10, wrapping to 1.
							mDoc.Cfg_Rpt+= 1;
							if (mDoc.Cfg_Rpt > 10) {
								mDoc.Cfg_Rpt= 1;
							}
						}
					} else if (Cmd == Cmd_LoDel) {
						if (!mDragMoving) {
							mDoc.Cfg_Del+= 1;
							if (mDoc.Cfg_Del > 10) {
								mDoc.Cfg_Del= 1;
							}
						}
					}
				}
			} else if (Evt == ACtrl.CmdDragEvent.Move) {
				int Delta;
				int DeltaX, DeltaY;
				float Amount;

				DeltaX= DragEnd.x-DragBeg.x;
				DeltaY= DragEnd.y-DragBeg.y;
				// The first Move beyond 10 scaled pixels locks the gesture to its dominant axis.
				// Until then the event returns false and changes nothing.
				if (!mDragMoving) {
					{
						float AbsX= Math.abs(DeltaX);
						float AbsY= Math.abs(DeltaY);
						float Allow= mWindow.mUiScale*10;
						if (AbsX >= AbsY) {
							if (AbsX >= Allow) {
								mDragMoving= true;
								mDragHorz= true;
							}
						} else {
							if (AbsY >= Allow) {
								mDragMoving= true;
								mDragHorz= false;
							}
						}
					}
					if (!mDragMoving) {
						return false;
					}
				}
				if (!mDragHorz) {
					// On a vertical drag, upward movement (negative y) counts as positive.
					DeltaX= -DeltaY;
				}
				Delta= DeltaX;
				// A drag of half the control width gives an Amount of 1. For example, 200 px on an
				// 800-wide control gives 0.5.
				Amount= Delta/(mCtrlRect.width()*0.5f);
				if (Cmd == Cmd_LoV1AboveVal) {
					mDoc.Cfg_V1AboveVal= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V1AboveVal, Amount));
					// Thresholds are clamped to 0..APu2.MaxValue, KeepTime to 1..60, and Repeat
					// and Interval to 1..10.
					mDoc.Cfg_V1AboveVal= Utils.ConstrainI(0, APu2.MaxValue, mDoc.Cfg_V1AboveVal);
				} else if (Cmd == Cmd_LoV1BelowVal) {
					mDoc.Cfg_V1BelowVal= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V1BelowVal, Amount));
					mDoc.Cfg_V1BelowVal= Utils.ConstrainI(0, APu2.MaxValue, mDoc.Cfg_V1BelowVal);
				} else if (Cmd == Cmd_LoV2AboveVal) {
					mDoc.Cfg_V2AboveVal= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V2AboveVal, Amount));
					mDoc.Cfg_V2AboveVal= Utils.ConstrainI(0, APu2.MaxValue, mDoc.Cfg_V2AboveVal);
				} else if (Cmd == Cmd_LoV2BelowVal) {
					mDoc.Cfg_V2BelowVal= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V2BelowVal, Amount));
					mDoc.Cfg_V2BelowVal= Utils.ConstrainI(0, APu2.MaxValue, mDoc.Cfg_V2BelowVal);
				} else if (Cmd == Cmd_LoKeepTime) {
					mDoc.Cfg_KeepTime= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
					mDoc.Cfg_KeepTime= Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
				} else if (Cmd == Cmd_LoRpt) {
					mDoc.Cfg_Rpt= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
					mDoc.Cfg_Rpt= Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
				} else if (Cmd == Cmd_LoDel) {
					mDoc.Cfg_Del= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
					mDoc.Cfg_Del= Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
				}
			}
			Ret= false;
		} else {
			Ret= super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		}

		return Ret;
	}

	// Members
	private final Pu2Exe2 mDocPrv= new Pu2Exe2(null, 0);
	/**
	 * These are the last values turned into strings, compared each draw so String.format runs only
	 * on change.
	 */
	private final Pu2Exe2 mDocTxt= new Pu2Exe2(null, 0);
	/**
	 * mDragMoving records that the dead zone was passed, which stops a tap action on Up. mDragHorz
	 * is the axis locked for the rest of the drag.
	 */
	private boolean UnitStrChanged, mDragMoving, mDragHorz;
	private String strV1AboveVal= "", strV1BelowVal= "", strV2AboveVal= "", strV2BelowVal= "", strKeepTime= "";
	private String Cfg_RptStr= "", Cfg_DelStr= "", Now_RptStr= "";
	private String UnitStr= "";
	/**
	 * This text buffer is reused for every cell: it is cleared, filled, then flipped before each
	 * draw call.
	 */
	private final CharBuffer cbDraw= CharBuffer.allocate(128);

}
