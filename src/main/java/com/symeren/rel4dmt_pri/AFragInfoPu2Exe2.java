/*
 * Draws a grid of buttons and labels for setting up and running a two-channel threshold exercise,
 * and turns taps and drags on those buttons into edits of the document's settings. OnDraw first
 * refreshes the record and document from the device unless in IdexMode, rebuilds cached text only
 * for values that changed, then lays out four or five rows. OnCmdDragEvent snapshots the document
 * on Down, sets the dragged value relative to that snapshot on Move, and on Up treats a release
 * without movement as a tap that toggles or steps the value, while Cancel restores the snapshot.
 * The two share mDoc.mDragCmd, which OnDraw reads to highlight the button under the finger.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.CharBuffer;

class AFragInfoPu2Exe2 extends AFragInfo
{
	/**
	 * Button command ids, in the same numeric block as the fragment id passed to super; they must
	 * stay non-negative, because OnDraw draws a cell as a button only when its Cmd is 0 or more.
	 */
	static final int Cmd_LoV1AboveVal    = 40340001;
	static final int Cmd_LoV1BelowVal    = 40340002;
	static final int Cmd_LoV2AboveVal    = 40340003;
	static final int Cmd_LoV2BelowVal    = 40340004;
	static final int Cmd_LoKeepTime      = 40340005;
	static final int Cmd_LoRpt           = 40340006;
	static final int Cmd_LoDel           = 40340007;
	static final int Cmd_Start           = 40340008;
	Pu2Recx  mRec           ;
	Pu2Exe2  mDoc           ;

	/**
	 * Snapshot taken on drag Down: Move scales from it, so the value follows the total drag
	 * distance instead of compounding each step, and Cancel copies it back.
	 */
	private final Pu2Exe2 mDocPrv   = new Pu2Exe2(null,0);
	/**
	 * Holds the values last formatted into the strings below; OnDraw compares it with mDoc each
	 * frame and reformats only what differs.
	 */
	private final Pu2Exe2 mDocTxt   = new Pu2Exe2(null,0);

	private String  strV1AboveVal   = "";
	private String  strV1BelowVal   = "";
	private String  strV2AboveVal   = "";
	private String  strV2BelowVal   = "";
	private String  strKeepTime     = "";
	private String  Cfg_RptStr = "";
	private String  Cfg_DelStr = "";
	private String  Now_RptStr = "";
	private String  UnitStr     = "";
	/**
	 * Recomputed every frame; when the unit changes, all four threshold strings are reformatted
	 * because each ends with the unit.
	 */
	private boolean UnitStrChanged;
	
	/**
	 * One reused buffer per cell's text; Head, CRLF and Body together must fit in 128 chars or put
	 * throws BufferOverflowException.
	 */
	private final CharBuffer cbDraw = CharBuffer.allocate(128);

	/**
	 * False on Down and set once a drag passes the dead zone; after that, Up is no longer treated
	 * as a tap, and mDragHorz keeps the axis chosen at that moment.
	 */
	private boolean mDragMoving;
	private boolean mDragHorz;

	/**
	 * The casts throw ClassCastException if Rec or Doc are not the expected subclasses.
	 */
	AFragInfoPu2Exe2 (MainActivity Activity, ARecx Rec, ADocx Doc)
	{
		super(Activity,40340000);
		mRec = (Pu2Recx)Rec;
		mDoc = (Pu2Exe2)Doc;
	}

	@Override
	void OnCreate (boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		mDocTxt.Invalidate();
	}

	@Override
	boolean OnCommand (Object Ctrl, int CtrlId)
	{
		if(Ctrl==this)
		{
			switch(CtrlId)
			{
			case Cmd_Start:
				// The same button toggles between starting and stopping the run.
				if(!mDoc.IsRunning())
				{
					mDoc.Start(mRec);
					mDocTxt.Invalidate();
				}
				else
				{
					mDoc.Stop(mRec);
				}
				break;
			}
		}
		else
		{
			return super.OnCommand(Ctrl,CtrlId);
		}
		return true;
	}

	@Override
	void OnDraw (Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Nothing is drawn while saving is in progress.
		if(AIdex.mSaving)
			return;
		// In IdexMode there is no device refresh, and NumRows below drops the GO/STOP row.
		if(!ADocx.IdexMode)
		{
			final MyExecutor Executor = mActivity.mExecutor;
			final Pux_Dev Pux = Executor.Pux_FromIdd(IDD);
			mRec.Update(Pux);
			mDoc.Update(mRec,Pux);
		}
		
		{
			final String OldUnitStr = UnitStr;
			final String _UnitStr = mRec.UnitStr();
			UnitStrChanged = (!_UnitStr.equals(OldUnitStr));
			if(UnitStrChanged)
				UnitStr = _UnitStr;
		}

		if(UnitStrChanged || mDocTxt.Cfg_V1AboveVal!=mDoc.Cfg_V1AboveVal)
		{
			mDocTxt.Cfg_V1AboveVal =  mDoc.Cfg_V1AboveVal;
			strV1AboveVal = String.format("%d",mDocTxt.Cfg_V1AboveVal)+UnitStr;
		}
		if(UnitStrChanged || mDocTxt.Cfg_V1BelowVal!=mDoc.Cfg_V1BelowVal)
		{
			mDocTxt.Cfg_V1BelowVal =  mDoc.Cfg_V1BelowVal;
			strV1BelowVal = String.format("%d",mDocTxt.Cfg_V1BelowVal)+UnitStr;
		}
		if(UnitStrChanged || mDocTxt.Cfg_V2AboveVal!=mDoc.Cfg_V2AboveVal)
		{
			mDocTxt.Cfg_V2AboveVal =  mDoc.Cfg_V2AboveVal;
			strV2AboveVal = String.format("%d",mDocTxt.Cfg_V2AboveVal)+UnitStr;
		}
		if(UnitStrChanged || mDocTxt.Cfg_V2BelowVal!=mDoc.Cfg_V2BelowVal)
		{
			mDocTxt.Cfg_V2BelowVal =  mDoc.Cfg_V2BelowVal;
			strV2BelowVal = String.format("%d",mDocTxt.Cfg_V2BelowVal)+UnitStr;
		}
		if(mDocTxt.Cfg_KeepTime!=mDoc.Cfg_KeepTime)
		{
			mDocTxt.Cfg_KeepTime =  mDoc.Cfg_KeepTime;
			strKeepTime = String.format("%d seconds",mDocTxt.Cfg_KeepTime);
		}
		if(mDocTxt.Cfg_Rpt!=mDoc.Cfg_Rpt)
		{
			mDocTxt.Cfg_Rpt =  mDoc.Cfg_Rpt;
			Cfg_RptStr = String.format("%d times",mDocTxt.Cfg_Rpt);
		}
		if(mDocTxt.Cfg_Del!=mDoc.Cfg_Del)
		{
			mDocTxt.Cfg_Del =  mDoc.Cfg_Del;
			Cfg_DelStr = String.format("%d seconds",mDocTxt.Cfg_Del);
		}
		// Packs both counts into one int so a change in either reformats; Cfg_Rpt 3 and Now_Rpt 2
		// give 302. The shown count is capped, so it reads at most "3 / 3".
		if(mDocTxt.Mix_Rpt!=mDoc.Cfg_Rpt*100+mDoc.Now_Rpt)
		{
			mDocTxt.Mix_Rpt =  mDoc.Cfg_Rpt*100+mDoc.Now_Rpt;
			Now_RptStr = String.format("%d / %d",Math.min(mDoc.Cfg_Rpt,mDoc.Now_Rpt),mDoc.Cfg_Rpt);
		}

		final int NumRows = 4 + (ADocx.IdexMode ? 0 : 1);

		final Rect rc = mCtrlRectOut;
		final int rw = rc.width ();
		final int rh = rc.height();

		final int mw = GetGeneralMargin();
		final int AvlW = rw-mw*2;
		final int mh = GetGeneralMargin();
		final int AvlH = rh-mh*2;

		// Each row gets 90% of an equal share, leaving gaps; AvlH 500 over 5 rows gives 90. Text
		// size is capped at a quarter of the row height, and the shared static is restored at the
		// end of the method.
		final int RowH = Math.round((float)AvlH/(float)NumRows*0.9f);
		final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		ACtrlUtil.mButtonMaxTextSize = (float)Math.min(ACtrlUtil.UiButtonMaxTextSize,RowH*0.25f);

		for(int Row=0; Row<NumRows; Row++)
		{
			final int t = rc.top + mh + Utils.StepWithSize(AvlH,RowH,Row,NumRows,false);
			final int b = t + RowH;
			final int NumCols =
				(Row==0)?2:
				(Row==1)?2:
				(Row==2)?3:
				1;
			// Columns follow the same 90% rule, while single-column rows use the full width.
			final int ColW = (NumCols==1)?AvlW:Math.round((float)AvlW/(float)NumCols*0.90f);
			for(int Col=0; Col<NumCols; Col++)
			{
				final int l = rc.left + mw + Utils.StepWithSize(AvlW,ColW,Col,NumCols,false); // PIXEL
				final int r = l + ColW;

				String     Head = null;
				String     Body = null;
				int           Cmd = -1;
				int     FillColor = Color.TRANSPARENT;
				final int     _AcFillColor = Utils.Lighten(Utils.Lighten(Color.RED));
				int     TextColor = Color.TRANSPARENT;
				int    GaugeColor = Color.TRANSPARENT;
				int    GaugeWidth = 0;

				if(Row==0)
				{
					if(Col==0)
					{
						Head = "Lt Above";
						Body = strV1AboveVal;
						Cmd = Cmd_LoV1AboveVal;
						// Fill rule for the threshold buttons: red while being dragged, flat when
						// enabled, light gray when disabled; a gray fill later gets gray text.
						if(mDoc.mDragCmd==Cmd_LoV1AboveVal)
						{
							FillColor = _AcFillColor;
						}
						else
						if(mDoc.Cfg_V1AboveEnb)
						{
							FillColor = Color.TRANSPARENT;
						}
						else
						{
							FillColor = Color.LTGRAY;
						}
					}
					else
					{
						Head = "Lt Below";
						Body = strV1BelowVal;
						Cmd = Cmd_LoV1BelowVal;
						if(mDoc.mDragCmd==Cmd_LoV1BelowVal)
						{
							FillColor = _AcFillColor;
						}
						else
						if(mDoc.Cfg_V1BelowEnb)
						{
							FillColor = Color.TRANSPARENT;
						}
						else
						{
							FillColor = Color.LTGRAY;
						}
					}
				}
				else
				if(Row==1)
				{
					if(Col==0)
					{
						Head = "Rt Above";
						Body = strV2AboveVal;
						Cmd = Cmd_LoV2AboveVal;
						if(mDoc.mDragCmd==Cmd_LoV2AboveVal)
						{
							FillColor = _AcFillColor;
						}
						else
						if(mDoc.Cfg_V2AboveEnb)
						{
							FillColor = Color.TRANSPARENT;
						}
						else
						{
							FillColor = Color.LTGRAY;
						}
					}
					else
					{
						Head = "Rt Below";
						Body = strV2BelowVal;
						Cmd = Cmd_LoV2BelowVal;
						if(mDoc.mDragCmd==Cmd_LoV2BelowVal)
						{
							FillColor = _AcFillColor;
						}
						else
						if(mDoc.Cfg_V2BelowEnb)
						{
							FillColor = Color.TRANSPARENT;
						}
						else
						{
							FillColor = Color.LTGRAY;
						}
					}
				}
				else
				if(Row==2)
				{
					if(Col==0)
					{
						Head = "Repeat";
						Body = Cfg_RptStr;
						Cmd = Cmd_LoRpt;
						if(mDoc.mDragCmd==Cmd_LoRpt)
						{
							FillColor = _AcFillColor;
						}
					}
					else
					if(Col==1)
					{
						Head = "Hold Time";
						Body = strKeepTime;
						Cmd = Cmd_LoKeepTime;
						if(mDoc.mDragCmd==Cmd_LoKeepTime)
						{
							FillColor = _AcFillColor;
						}
						else
						if((mDoc.Cfg_V1AboveEnb) ||
						   (mDoc.Cfg_V1BelowEnb) ||
						   (mDoc.Cfg_V2AboveEnb) ||
						   (mDoc.Cfg_V2BelowEnb))
						{
							FillColor = Color.TRANSPARENT;
						}
						else
						{
							FillColor = Color.LTGRAY;
						}
					}
					else
					{
						Head = "Interval";
						Body = Cfg_DelStr;
						Cmd = Cmd_LoDel;
						if(mDoc.mDragCmd==Cmd_LoDel)
						{
							FillColor = _AcFillColor;
						}
					}
				}
				else
				if(Row==3)
				{
					Head = null;
					Body = Now_RptStr;
					FillColor = Color.TRANSPARENT;
					// Progress gauge: in step 1 its width is mSecOk/Cfg_KeepTime of ColW, so ColW
					// 200, mSecOk 3 and KeepTime 6 give 100; in step 2 it grows with the
					// milliseconds since mExDelTime over Cfg_Del seconds, clamped to 0..ColW.
					if(mDoc.mExStep==1)
					{
						GaugeColor = Utils.Lighten(Color.GREEN);
						GaugeWidth = Utils.ConstrainI(0,ColW,Math.round((float)ColW*mDoc.mSecOk/mDoc.Cfg_KeepTime));
					}
					else
					if(mDoc.mExStep==2)
					{
						GaugeColor = Color.LTGRAY;
						GaugeWidth = Utils.ConstrainI(0,ColW,(int)(System.currentTimeMillis()-mDoc.mExDelTime)*ColW/(mDoc.Cfg_Del*1000));
						Body = "Wait...";
					}
				}
				else
				if(Row==4)
				{
					Head = null;
					if(!mDoc.IsRunning())
					{
						Body = "GO";
					}
					else
					{
						Body = "STOP";
					}
					Cmd = Cmd_Start;
					if(mDoc.IsRunning())
					{
						FillColor = _AcFillColor;
					}
				}

				// Cells with no text are skipped entirely.
				if((Head==null) && (Body==null))
					continue;

				// BUTTON DRAW
				if(FillColor==Color.LTGRAY)
				{
					TextColor = Color.GRAY;
				}
				cbDraw.clear();
				if(Head!=null)
				{
					cbDraw.put(Head);
					if(Body!=null)
					{
						// A head and a body are drawn as two lines.
						cbDraw.put("\r\n");
					}
				}
				if(Body!=null)
				{
					cbDraw.put(Body);
				}
				// Flip sets the read window to exactly the chars just written.
				cbDraw.flip();
				// Only cells with a command are interactive buttons; they are drawn pressed while
				// UiDown holds this control and command.
				if(Cmd>=0)
				{
					ACtrlUtil.CmdButton(c,p,UiRoot,this,Cmd,l,t,r,b,cbDraw
					,Ctrl_IsUi(UiDown,this,Cmd,true) ? 1.0f : 0.0f
					,FillColor==Color.TRANSPARENT?ACtrlUtil.ButtonFlatColor:FillColor
					,ACtrlUtil.ButtonShadowColor
					,TextColor==Color.TRANSPARENT?ACtrlUtil.ButtonTextColor:TextColor);
				}
				else
				if(GaugeWidth>0)
				{
					// The static clip limits the colored fill to l+GaugeWidth, and it is switched
					// off right after so later labels are drawn in full.
					ACtrlUtil.mButtonHintFlatClip = true;
					ACtrlUtil.mButtonHintFlatClipL = 0;
					ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
					ACtrlUtil.Label(c,p,l,t,r,b,cbDraw,
						 GaugeColor==Color.TRANSPARENT?ACtrlUtil.LabelFlatColor:GaugeColor
						,TextColor==Color.TRANSPARENT?ACtrlUtil.LabelTextColor:TextColor
					);
					ACtrlUtil.mButtonHintFlatClip = false;
				}
				else
				{
					ACtrlUtil.Label(c,p,l,t,r,b,cbDraw,
						 FillColor==Color.TRANSPARENT?ACtrlUtil.LabelFlatColor:FillColor
						,TextColor==Color.TRANSPARENT?ACtrlUtil.LabelTextColor:TextColor
					);
				}
			}
		}

		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}

	@Override
	boolean OnCmdDragEvent (ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		if(Ctrl!=this)
			return super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd);
		// Set on every event so OnDraw highlights the active button; Up and Cancel reset it to -1.
		mDoc.mDragCmd = Cmd;
		if(Evt==ACtrl.CmdDragEvent.Down)
		{
			mDocPrv.From(mDoc);
			mDragMoving = false;
		}
		else
		if((Evt==ACtrl.CmdDragEvent.Up) ||
		   (Evt==ACtrl.CmdDragEvent.Cancel)
		)
		{
			mDoc.mDragCmd = -1;
			if(Evt==ACtrl.CmdDragEvent.Cancel)
			{
				// Cancel restores every setting from the Down snapshot, not only the dragged one.
				mDoc.From(mDocPrv);
			}
			else
			if(Cmd==Cmd_LoV1AboveVal)
			{
				// A tap toggles the threshold's enable flag, but only while the exercise is not
				// running.
				if(!mDragMoving && !mDoc.IsRunning())
				{
					mDoc.Cfg_V1AboveEnb = !mDoc.Cfg_V1AboveEnb;
				}
			}
			else
			if(Cmd==Cmd_LoV1BelowVal)
			{
				if(!mDragMoving && !mDoc.IsRunning())
				{
					mDoc.Cfg_V1BelowEnb = !mDoc.Cfg_V1BelowEnb;
				}
			}
			else
			if(Cmd==Cmd_LoV2AboveVal)
			{
				if(!mDragMoving && !mDoc.IsRunning())
				{
					mDoc.Cfg_V2AboveEnb = !mDoc.Cfg_V2AboveEnb;
				}
			}
			else
			if(Cmd==Cmd_LoV2BelowVal)
			{
				if(!mDragMoving && !mDoc.IsRunning())
				{
					mDoc.Cfg_V2BelowEnb = !mDoc.Cfg_V2BelowEnb;
				}
			}
			else
			if(Cmd==Cmd_LoKeepTime)
			{
				if(!mDragMoving)
				{
					// A tap cycles the hold time: 1→2→4→6→8→10, any other value below 10 (such as
					// 3) goes to 10, 10–14 goes to 15, 15–59 goes to the next multiple of 15
					// (20→30, 45→60), and 60 or more wraps to 1.
					int Hld = mDoc.Cfg_KeepTime;
					if(Hld<10)
					{
						switch(Hld)
						{
						default : Hld = 10; break;
						case  1 : Hld = 2; break;
						case  2 : Hld = 4; break;
						case  4 : Hld = 6; break;
						case  6 : Hld = 8; break;
						}
					}
					else
					if(Hld<15)
					{
						Hld = 15;
					}
					else
					if(Hld<60)
					{
						Hld = 15 + Hld / 15 * 15;
					}
					else
					{
						Hld = 1;
					}
					mDoc.Cfg_KeepTime = Hld;
				}
			}
			else
			if(Cmd==Cmd_LoRpt)
			{
				if(!mDragMoving)
				{
					// Repeat and Interval taps step by one and wrap from 10 back to 1.
					if(++mDoc.Cfg_Rpt>10)
						mDoc.Cfg_Rpt = 1;
				}
			}
			else
			if(Cmd==Cmd_LoDel)
			{
				if(!mDragMoving)
				{
					if(++mDoc.Cfg_Del>10)
						mDoc.Cfg_Del = 1;
				}
			}
		}
		else
		if(Evt==ACtrl.CmdDragEvent.Move)
		{
			int DeltaPixel = DragEnd.x - DragBeg.x;
			int DeltaY = DragEnd.y - DragBeg.y;
			if(!mDragMoving)
			{
				final float AbsX = (float)Math.abs(DeltaPixel);
				final float AbsY = (float)Math.abs(DeltaY    );
				// Dead zone of 10 px times the UI scale, measured on the larger axis; until it is
				// passed, the method returns without changing any value.
				final float Allow = 10f * mWindow.mUiScale;
				if(AbsX>=AbsY)
				{
					if(AbsX>=Allow)
					{
						mDragMoving = true;
						mDragHorz = true;
					}
				}
				else
				{
					if(AbsY>=Allow)
					{
						mDragMoving = true;
						mDragHorz = false;
					}
				}
				if(!mDragMoving)
					return false;
			}
			{
				if(!mDragHorz)
				{
					// Vertical drags use -DeltaY, so dragging up increases the value the way
					// dragging right does.
					DeltaPixel = -DeltaY;
				}
				// The drag is measured as a fraction of half the control width; dragging 200 px on
				// an 800 px control gives 0.5, which is applied to the snapshot value.
				final float Amount = (float)DeltaPixel/((float)mCtrlRect.width()*0.5f);
				final int                  Secs_m = 60;
				final int                  cm_m = 400;
				// After scaling, thresholds are clamped to 0..400, hold time to 1..60, and repeat
				// and interval to 1..10.
				if(Cmd==Cmd_LoV1AboveVal)
				{
					mDoc.Cfg_V1AboveVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V1AboveVal,Amount));
					mDoc.Cfg_V1AboveVal = Utils.ConstrainI(0,cm_m,mDoc.Cfg_V1AboveVal);
				}
				else
				if(Cmd==Cmd_LoV1BelowVal)
				{
					mDoc.Cfg_V1BelowVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V1BelowVal,Amount));
					mDoc.Cfg_V1BelowVal = Utils.ConstrainI(0,cm_m,mDoc.Cfg_V1BelowVal);
				}
				else
				if(Cmd==Cmd_LoV2AboveVal)
				{
					mDoc.Cfg_V2AboveVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V2AboveVal,Amount));
					mDoc.Cfg_V2AboveVal = Utils.ConstrainI(0,cm_m,mDoc.Cfg_V2AboveVal);
				}
				else
				if(Cmd==Cmd_LoV2BelowVal)
				{
					mDoc.Cfg_V2BelowVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V2BelowVal,Amount));
					mDoc.Cfg_V2BelowVal = Utils.ConstrainI(0,cm_m,mDoc.Cfg_V2BelowVal);
				}
				else
				if(Cmd==Cmd_LoKeepTime)
				{
					mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime,Amount));
					mDoc.Cfg_KeepTime = Utils.ConstrainI(1,Secs_m,mDoc.Cfg_KeepTime);
				}
				else
				if(Cmd==Cmd_LoRpt)
				{
					mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt,Amount));
					mDoc.Cfg_Rpt = Utils.ConstrainI(1,10,mDoc.Cfg_Rpt);
				}
				else
				if(Cmd==Cmd_LoDel)
				{
					mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del,Amount));
					mDoc.Cfg_Del = Utils.ConstrainI(1,10,mDoc.Cfg_Del);
				}
			}
		}
		// Each path through the body ends with false, whether or not a value changed.
		return false;
	}
}
