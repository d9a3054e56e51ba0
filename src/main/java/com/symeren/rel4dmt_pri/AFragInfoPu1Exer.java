/*
 * A settings-and-control panel that draws a grid of cells for Above and Below thresholds, Hold
 * Time, Repeat and Interval, a progress row and, outside IdexMode, a GO/STOP button. OnDraw first
 * refreshes mRec and mDoc from the device, rebuilds display strings only for values that differ
 * from the mirror in mDocTxt, then lays out the rows and draws each cell. OnCmdDragEvent edits
 * mDoc: a tap toggles or cycles a setting, while a drag scales it from the snapshot taken in
 * mDocPrv at Down. A cancelled drag restores that snapshot. OnCommand handles only the GO/STOP
 * cell, starting or stopping the run.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu1Exer extends AFragInfo
{
	/**
	 * Command ids tie each editable cell to CmdButton, OnCmdDragEvent and OnCommand; a cell with
	 * Cmd -1 is drawn as a label.
	 */
	static final int Cmd_LoAboveVal		= 30330001;
	static final int Cmd_LoBelowVal		= 30330002;
	static final int Cmd_LoKeepTime		= 30330003;
	static final int Cmd_LoRpt			= 30330004;
	static final int Cmd_LoDel			= 30330005;
	static final int Cmd_Start			= 30330006;

	Pu1Recx mRec;
	Pu1Exer mDoc;

	/**
	 * Every Move scales from this copy, so the result depends on the total drag distance rather
	 * than on the sum of steps, and Cancel restores it.
	 */
	private final Pu1Exer mDocPrv = new Pu1Exer(null, 0);
	/**
	 * Holds the values last formatted into the strings below; OnDraw compares it with mDoc so it
	 * formats a string only when its value has changed.
	 */
	private final Pu1Exer mDocTxt = new Pu1Exer(null, 0);

	private String Cfg_AboveValStr;
	private String Cfg_BelowValStr;
	private String Cfg_KeepTimeStr;
	private String Cfg_RptStr;
	private String Cfg_DelStr;

	private String Now_RptStr;
	private String UnitStr;
	/**
	 * True only during the draw pass in which the unit text changed; it forces the Above and Below
	 * strings, which include the unit, to be rebuilt.
	 */
	private boolean UnitStrChanged;

	/**
	 * Set once a drag passes the movement threshold, and kept until the next Down; an Up while it
	 * is still false is handled as a tap.
	 */
	private boolean mDragMoving;
	private boolean mDragHorz;

	/**
	 * One buffer reused for every cell's text, up to 128 characters.
	 */
	private final CharBuffer cbDraw = CharBuffer.allocate(128);

	AFragInfoPu1Exer(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, 30330000);

		Cfg_AboveValStr = "";
		Cfg_BelowValStr = "";
		Cfg_KeepTimeStr = "";
		Cfg_RptStr = "";
		Cfg_DelStr = "";
		Now_RptStr = "";
		UnitStr = "";

		mRec = (Pu1Recx)_Rec;
		mDoc = (Pu1Exer)_Doc;
	}

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);

		mDocTxt.Invalidate();
	}

	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		boolean Result = true;

		if(Ctrl == this)
		{
			if(CtrlId == Cmd_Start)
			{
				// The same command starts a stopped run and stops a running one.
				if(!mDoc.IsRunning())
				{
					mDoc.Start(mRec);
	
					mDocTxt.Invalidate();
				}
				else
				{
					mDoc.Stop(mRec);
				}
			}
		}
		else
		{
			Result = super.OnCommand(Ctrl, CtrlId);
		}

		return Result;
	}

	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Nothing is drawn while AIdex.mSaving is set.
		if(!AIdex.mSaving)
		{
			// In IdexMode the record and document are not refreshed from the device, and the
			// GO/STOP row is left out.
			if(!ADocx.IdexMode)
			{
				final MyExecutor mExecutor = mActivity.mExecutor;

				final Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);

				mRec.Update(Pux);

				mDoc.Update(mRec, Pux);
			}

			final String _UnitStr = mRec.UnitStr();

			if(!_UnitStr.equals(UnitStr))
			{
				UnitStr = _UnitStr;
				UnitStrChanged = true;
			}
			else
			{
				UnitStrChanged = false;
			}

			if(UnitStrChanged || mDocTxt.Cfg_AboveVal != mDoc.Cfg_AboveVal)
			{
				mDocTxt.Cfg_AboveVal = mDoc.Cfg_AboveVal;
				Cfg_AboveValStr = String.format("%d", mDocTxt.Cfg_AboveVal) + UnitStr;
			}

			if(UnitStrChanged || mDocTxt.Cfg_BelowVal != mDoc.Cfg_BelowVal)
			{
				mDocTxt.Cfg_BelowVal = mDoc.Cfg_BelowVal;
				Cfg_BelowValStr = String.format("%d", mDocTxt.Cfg_BelowVal) + UnitStr;
			}

			if(mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime)
			{
				mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime;
				Cfg_KeepTimeStr = String.format("%d seconds", mDocTxt.Cfg_KeepTime);
			}

			if(mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt)
			{
				mDocTxt.Cfg_Rpt = mDoc.Cfg_Rpt;
				Cfg_RptStr = String.format("%d times", mDocTxt.Cfg_Rpt);
			}

			if(mDocTxt.Cfg_Del != mDoc.Cfg_Del)
			{
				mDocTxt.Cfg_Del = mDoc.Cfg_Del;
				Cfg_DelStr = String.format("%d seconds", mDocTxt.Cfg_Del);
			}

			// Both repeat counts are packed into one int so a change in either triggers a
			// reformat, e.g. Cfg_Rpt 3 and Now_Rpt 2 give 302; the shown count is capped at the
			// configured one, so Now_Rpt 4 with Cfg_Rpt 3 reads "3 / 3".
			if(mDocTxt.Mix_Rpt != (mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt))
			{
				mDocTxt.Mix_Rpt = mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt;
				Now_RptStr = String.format("%d / %d", Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
			}

			// Rows: 0 Above/Below, 1 Hold Time, 2 Repeat/Interval, 3 progress, 4 GO/STOP.
			final int NumRows = 4 + (ADocx.IdexMode ? 0 : 1);

			final Rect rc = mCtrlRectOut;
			final int rw = rc.width();
			final int rh = rc.height();
			final int mw = GetGeneralMargin(), AvlW = rw - mw * 2;
			final int mh = GetGeneralMargin(), AvlH = rh - mh * 2;
			// Each row takes 90% of an equal share of the height, e.g. AvlH 500 over 5 rows gives
			// 90.
			final int RowH = Math.round((float)AvlH / NumRows * 0.9f);
			// The button text size limit is global, so it is capped here at a quarter of the row
			// height and restored after the loop.
			final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;

			ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);

			for(int Row = 0; Row < NumRows; Row++)
			{
				final int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false), b = t + RowH;
				final int NumCols = (Row == 0 ? 2 : ((Row == 1 ? 1 : (Row == 2 ? 2 : 1))));
				final int ColW = (NumCols == 1 ? AvlW : Math.round((float)AvlW / NumCols * 0.9f));

				for(int Col = 0; Col < NumCols; Col++)
				{
					final int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false), r = l + ColW;
					String Head = null, Body = null;
					int Cmd = -1, FillColor = 0, TextColor = 0, GaugeColor = 0, GaugeWidth = 0;
					// Fill for the cell being dragged and for the button while running.
					final int _AcFillColor = Utils.Lighten(Utils.Lighten(0xFFFF0000));

					if(Row == 0)
					{
						if(Col == 0)
						{
							Head = "Above";
							Body = Cfg_AboveValStr;
							Cmd = Cmd_LoAboveVal;

							// Cells whose flag is off get the grey fill, and the grey fill is what
							// turns their text grey below.
							if(mDoc.mDragCmd == Cmd)
							{
								FillColor = _AcFillColor;
							}
							else if(mDoc.Cfg_AboveEnb)
							{
								FillColor = 0;
							}
							else
							{
								FillColor = 0xFFCCCCCC;
							}
						}
						else
						{
							Head = "Below";
							Body = Cfg_BelowValStr;
							Cmd = Cmd_LoBelowVal;

							if(mDoc.mDragCmd == Cmd)
							{
								FillColor = _AcFillColor;
							}
							else if(mDoc.Cfg_BelowEnb)
							{
								FillColor = 0;
							}
							else
							{
								FillColor = 0xFFCCCCCC;
							}
						}
					}
					else if(Row == 1)
					{
						if(Col == 0)
						{
							Head = "Hold Time";
							Body = Cfg_KeepTimeStr;
							Cmd = Cmd_LoKeepTime;

							if(mDoc.mDragCmd == Cmd)
							{
								FillColor = _AcFillColor;
							}
							else if(mDoc.Cfg_AboveEnb)
							{
								FillColor = 0;
							}
							else
							{
								FillColor = 0xFFCCCCCC;
							}
						}
					}
					else if(Row == 2)
					{
						if(Col == 0)
						{
							Head = "Repeat";
							Body = Cfg_RptStr;
							Cmd = Cmd_LoRpt;

							if(mDoc.mDragCmd == Cmd)
							{
								FillColor = _AcFillColor;
							}
						}
						else
						{
							Head = "Interval";
							Body = Cfg_DelStr;
							Cmd = Cmd_LoDel;

							if(mDoc.mDragCmd == Cmd)
							{
								FillColor = _AcFillColor;
							}
						}
					}
					else if(Row == 3)
					{
						Head = null;
						Body = Now_RptStr;
						FillColor = 0;

						// Step 1 fills in proportion to mSecOk over the hold time, e.g. ColW 200,
						// 3 of 6 seconds gives 100. Step 2 fills with the time since mExDelTime
						// over the interval, e.g. 1500 ms of a 3 s interval gives 100. Both widths
						// are clamped to 0..ColW.
						if(mDoc.mExStep == 1)
						{
							GaugeColor = Utils.Lighten(0xFF00FF00);
							GaugeWidth = Utils.ConstrainI(0, ColW, Math.round(ColW * mDoc.mSecOk / mDoc.Cfg_KeepTime));
						}
						else if(mDoc.mExStep == 2)
						{
							GaugeColor = 0xFFCCCCCC;
							GaugeWidth = Utils.ConstrainI(0, ColW, (int)(System.currentTimeMillis() - mDoc.mExDelTime) * ColW / (mDoc.Cfg_Del * 1000));
							Body = "Wait...";
						}
					}
					else if(Row == 4)
					{
						Head = null;
						if(!mDoc.IsRunning())
							Body = "GO";
						else
							Body = "STOP";
						Cmd = Cmd_Start;

						if(mDoc.IsRunning())
						{
							FillColor = _AcFillColor;
						}
					}

					// The flip after filling sets the limit to the written length, so the draw
					// call reads only this cell's text.
					if(Head != null || Body != null)
					{
						// Disabled cells get grey text
						if(FillColor == 0xFFCCCCCC)
							TextColor = 0xFF888888;

						((Buffer)cbDraw).clear();

						if(Head != null)
						{
							cbDraw.put(Head);
							if(Body != null)
								cbDraw.put("\r\n");
						}
						if(Body != null)
						{
							cbDraw.put(Body);
						}

						((Buffer)cbDraw).flip();

						// Command cells are buttons, drawn pressed while UiDown is on them; a
						// progress cell with a gauge is a label whose flat fill is clipped at l +
						// GaugeWidth; anything else is a plain label.
						if(Cmd >= 0)
						{
							ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, (Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f), (FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor), ACtrlUtil.ButtonShadowColor, (TextColor != 0 ? TextColor : ACtrlUtil.ButtonTextColor));
						}
						else if(GaugeWidth > 0)
						{
							// The clip settings are global and are switched off right after this
							// one label.
							ACtrlUtil.mButtonHintFlatClip = true;
							ACtrlUtil.mButtonHintFlatClipL = 0;
							ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;

							ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, (GaugeColor != 0 ? GaugeColor : ACtrlUtil.LabelFlatColor), (TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor));

							ACtrlUtil.mButtonHintFlatClip = false;
						}
						else
						{
							ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, (FillColor != 0 ? FillColor : ACtrlUtil.LabelFlatColor), (TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor));
						}
					}
				}
			}

			ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		}
	}

	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		boolean Result = true;

		if(Ctrl != this)
		{
			Result = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		}
		else
		{
			// Marks the dragged cell for highlighting on every event; Up and Cancel clear it back
			// to -1.
			mDoc.mDragCmd = Cmd;

			if(Evt == ACtrl.CmdDragEvent.Down)
			{
				mDocPrv.From(mDoc);

				mDragMoving = false;
			}
			else if(Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
			{
				mDoc.mDragCmd = -1;

				if(Evt == ACtrl.CmdDragEvent.Cancel)
				{
					mDoc.From(mDocPrv);
				}
				else
				{
					if(Cmd == Cmd_LoAboveVal)
					{
						if(!mDragMoving)
						{
							// Turning Above off while Below is also off turns Below back on, so
							// this tap never leaves both thresholds off.
							mDoc.Cfg_AboveEnb = !mDoc.Cfg_AboveEnb;

							if(!mDoc.Cfg_AboveEnb && !mDoc.Cfg_BelowEnb)
								mDoc.Cfg_BelowEnb = true;
						}
					}
					else if(Cmd == Cmd_LoBelowVal)
					{
						if(!mDragMoving)
						{
							mDoc.Cfg_BelowEnb = !mDoc.Cfg_BelowEnb;

							if(!mDoc.Cfg_BelowEnb && !mDoc.Cfg_AboveEnb)
								mDoc.Cfg_AboveEnb = true;
						}
					}
					else if(Cmd == Cmd_LoKeepTime)
					{
						if(!mDragMoving)
						{
							// Tapping cycles the hold time through preset steps
							int Hld = mDoc.Cfg_KeepTime;

							// Taps cycle 1, 2, 4, 6, 8, 10, 15, 30, 45, 60 and then back to 1.
							// Other values below 10, such as 3, jump to 10, and 20 becomes 20 / 15
							// * 15 + 15 = 30.
							if(Hld < 10)
							{
								switch(Hld)
								{
									case 1: Hld = 2; break;
									case 2: Hld = 4; break;
									case 4: Hld = 6; break;
									case 6: Hld = 8; break;
									default: Hld = 10; break;
								}
							}
							else if(Hld < 15) Hld = 15;
							else if(Hld < 60) Hld = Hld / 15 * 15 + 15;
							else Hld = 1;

							mDoc.Cfg_KeepTime = Hld;
						}
					}
					else if(Cmd == Cmd_LoRpt)
					{
						if(!mDragMoving)
						{
							// Repeat and Interval taps count up to 10 and then wrap to 1.
							if(++mDoc.Cfg_Rpt > 10)
								mDoc.Cfg_Rpt = 1;
						}
					}
					else if(Cmd == Cmd_LoDel)
					{
						if(!mDragMoving)
						{
							if(++mDoc.Cfg_Del > 10)
								mDoc.Cfg_Del = 1;
						}
					}
				}
			}
			else if(Evt == ACtrl.CmdDragEvent.Move)
			{
				int DeltaX = DragEnd.x - DragBeg.x;
				int DeltaY = DragEnd.y - DragBeg.y;

				// The axis is fixed once per drag by the larger delta, and only once that delta
				// reaches 10 scale units; until then the value is not changed.
				if(!mDragMoving)
				{
					final float AbsX = Math.abs(DeltaX);
					final float AbsY = Math.abs(DeltaY);
					final float Allow = mWindow.mUiScale * 10.0f;

					if(AbsX >= AbsY)
					{
						if(AbsX >= Allow)
						{
							mDragMoving = true;
							mDragHorz = true;
						}
					}
					else
					{
						if(AbsY >= Allow)
						{
							mDragMoving = true;
							mDragHorz = false;
						}
					}

					if(!mDragMoving)
					{
						return false;
					}
				}

				// On a vertical drag, dragging up counts as positive because screen y grows
				// downward.
				if(!mDragHorz)
					DeltaX = -DeltaY;

				// Drag distance is measured against half the control width, e.g. a 150 px drag on
				// a 600 px control gives 0.5.
				final float Amount = DeltaX / (mCtrlRect.width() * 0.5f);

				if(Cmd == Cmd_LoAboveVal)
				{
					mDoc.Cfg_AboveVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_AboveVal, Amount));
					// Each result is clamped to its range: thresholds 0..100, hold time 1..60,
					// repeat and interval 1..10.
					mDoc.Cfg_AboveVal = Utils.ConstrainI(0, 100, mDoc.Cfg_AboveVal);
				}
				else if(Cmd == Cmd_LoBelowVal)
				{
					mDoc.Cfg_BelowVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_BelowVal, Amount));
					mDoc.Cfg_BelowVal = Utils.ConstrainI(0, 100, mDoc.Cfg_BelowVal);
				}
				else if(Cmd == Cmd_LoKeepTime)
				{
					mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
					mDoc.Cfg_KeepTime = Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
				}
				else if(Cmd == Cmd_LoRpt)
				{
					mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
					mDoc.Cfg_Rpt = Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
				}
				else if(Cmd == Cmd_LoDel)
				{
					mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
					mDoc.Cfg_Del = Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
				}
			}

			Result = false;
		}

		return Result;
	}
}
