/*
 * Draws and edits a settings panel for a run that watches two values, Lt and Rt, each against an
 * above and a below threshold. OnDraw first refreshes the record and mDoc from the live device
 * (outside IdexMode), then lays out a grid: the four threshold cells, a row with Repeat, Hold Time
 * and Interval, a progress row, and a GO/STOP button. OnCmdDragEvent edits mDoc: a tap toggles an
 * enable flag or steps a value, and a drag scales a value from a snapshot taken at touch-down.
 * OnCommand starts or stops the run. Labels are reformatted only when a value differs from the
 * copy cached in mDocTxt.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu2Exe2 extends AFragInfo
{
	/**
	 * Command ids for the cells drawn in OnDraw; OnCommand and OnCmdDragEvent match incoming ids
	 * against these.
	 */
	static final int Cmd_LoV1AboveVal	= 40340001;
	static final int Cmd_LoV1BelowVal	= 40340002;
	static final int Cmd_LoV2AboveVal	= 40340003;
	static final int Cmd_LoV2BelowVal	= 40340004;
	static final int Cmd_LoKeepTime		= 40340005;
	static final int Cmd_LoRpt			= 40340006;
	static final int Cmd_LoDel			= 40340007;
	static final int Cmd_Start			= 40340008;
	
	Pu2Recx		mRec;
	Pu2Exe2		mDoc;
	
	/**
	 * Snapshot of mDoc taken on drag Down. Each Move scales from these values, not from the
	 * current ones, so moves do not compound; Cancel copies it back.
	 */
	private final Pu2Exe2	mDocPrv		= new Pu2Exe2(null, 0);
	/**
	 * Holds the values last formatted into the label strings; OnDraw compares it with mDoc to
	 * decide which strings to rebuild.
	 */
	private final Pu2Exe2	mDocTxt		= new Pu2Exe2(null, 0);
	
	/**
	 * Set once a drag passes the movement threshold; on Up it tells a tap apart from a drag, and
	 * mDragHorz records the axis locked at that moment.
	 */
	private boolean mDragMoving;
	private boolean mDragHorz; // else Vert
	
	private String strV1AboveVal	= "";
	private String strV1BelowVal	= "";
	private String strV2AboveVal	= "";
	private String strV2BelowVal	= "";
	private String strKeepTime		= "";
	private String Cfg_RptStr		= "";
	private String Cfg_DelStr		= "";
	private String Now_RptStr		= "";
	private String UnitStr			= "";
	private boolean UnitStrChanged;
	/**
	 * Reused buffer for each cell's text; head and body must fit in 128 chars.
	 */
	private final CharBuffer cbDraw = CharBuffer.allocate(128);
	
	AFragInfoPu2Exe2(MainActivity Activity, ARecx _rec, ADocx _doc)
	{
		super(Activity, 40340000);
		mRec = (Pu2Recx)_rec;
		mDoc = (Pu2Exe2)_doc;
	}

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		mDocTxt.Invalidate();
	}
	
	/**
	 * Handles only Cmd_Start from this control, toggling the run; returns true for it and defers
	 * anything else to the superclass.
	 */
	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		boolean r = true;
		
		if (Ctrl == this)
		{
			if (CtrlId == Cmd_Start)
			{
				if (!mDoc.IsRunning())
				{
					mDoc.Start(mRec); mDocTxt.Invalidate();
				}
				else mDoc.Stop(mRec);
			}
		}
		else r = super.OnCommand(Ctrl, CtrlId);
        
        return r;
	}
	
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Skips the whole draw while AIdex.mSaving is set.
		if (AIdex.mSaving) return;
		
		if (!ADocx.IdexMode)
		{
			MyExecutor Executor = mActivity.mExecutor;
	        Pux_Dev Pux = Executor.Pux_FromIdd(IDD);
	        mRec.Update(Pux);
	        mDoc.Update(mRec, Pux);
		}
		
		String _UnitStr = mRec.UnitStr();
		// A unit change forces the four threshold labels to rebuild because they carry the unit
		// suffix; the time and count labels do not.
		if (!_UnitStr.equals(UnitStr)) { UnitStr = _UnitStr; UnitStrChanged = true; }
		else UnitStrChanged = false;
		
		if (UnitStrChanged || mDocTxt.Cfg_V1AboveVal != mDoc.Cfg_V1AboveVal)
		{
			mDocTxt.Cfg_V1AboveVal = mDoc.Cfg_V1AboveVal;
			strV1AboveVal = String.format("%d", mDocTxt.Cfg_V1AboveVal) + UnitStr;
		}
		if (UnitStrChanged || mDocTxt.Cfg_V1BelowVal != mDoc.Cfg_V1BelowVal)
		{
			mDocTxt.Cfg_V1BelowVal = mDoc.Cfg_V1BelowVal;
			strV1BelowVal = String.format("%d", mDocTxt.Cfg_V1BelowVal) + UnitStr;;
		}
		if (UnitStrChanged || mDocTxt.Cfg_V2AboveVal != mDoc.Cfg_V2AboveVal)
		{
			mDocTxt.Cfg_V2AboveVal = mDoc.Cfg_V2AboveVal;
			strV2AboveVal = String.format("%d", mDocTxt.Cfg_V2AboveVal) + UnitStr;;
		}
		if (UnitStrChanged || mDocTxt.Cfg_V2BelowVal != mDoc.Cfg_V2BelowVal)
		{
			mDocTxt.Cfg_V2BelowVal = mDoc.Cfg_V2BelowVal;
			strV2BelowVal = String.format("%d", mDocTxt.Cfg_V2BelowVal) + UnitStr;;
		}
		if (mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime)
		{
			mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime;
			strKeepTime = String.format("%d seconds", mDocTxt.Cfg_KeepTime);
		}
		if (mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt)
		{
			mDocTxt.Cfg_Rpt = mDoc.Cfg_Rpt;
			Cfg_RptStr = String.format("%d times", mDocTxt.Cfg_Rpt);
		}
		if (mDocTxt.Cfg_Del != mDoc.Cfg_Del)
		{
			mDocTxt.Cfg_Del = mDoc.Cfg_Del;
			Cfg_DelStr = String.format("%d seconds", mDocTxt.Cfg_Del);
		}
		// Both counts are packed into one int so a change in either triggers a rebuild, e.g.
		// Cfg_Rpt 3 and Now_Rpt 2 give 302. The displayed count is capped at the configured one,
		// so Now_Rpt 4 of 3 shows "3 / 3".
		if (mDocTxt.Mix_Rpt != mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt)
		{
			mDocTxt.Mix_Rpt = mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt;
			Now_RptStr = String.format("%d / %d", Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
		}
		
		// The fifth row, the GO/STOP button, exists only outside IdexMode.
		int NumRows = 4;
		if (!ADocx.IdexMode) NumRows++;
		
		Rect rc = mCtrlRectOut;
        int rw = rc.width(), rh = rc.height();
        int mw = GetGeneralMargin();
        int AvlW = rw - mw * 2;
        int mh = GetGeneralMargin();
        int AvlH = rh - mh * 2;
        
        // Each row gets 90% of its equal share, e.g. AvlH 500 over 5 rows gives 100 * 0.9 = 90.
        int RowH = Math.round(AvlH / (float)NumRows * 0.90f);
        
        // The shared static text cap is lowered to a quarter of the row height for this panel and
        // restored after the loop; skipping the restore would shrink text in other views.
        float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
        ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);
        for (int Row = 0; Row < NumRows; Row++)
        {
        	int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
        	int b = t + RowH;
        	
        	// Rows 0 and 1 hold two cells, row 2 three, and rows 3 and 4 one full-width cell.
        	int NumCols;
        	if (Row == 0) NumCols = 2;
        	else if (Row == 1) NumCols = 2;
        	else if (Row == 2) NumCols = 3;
        	else NumCols = 1;
        	
        	int ColW;
        	if (NumCols == 1) ColW = AvlW;
        	else ColW = Math.round(AvlW / (float)NumCols * 0.90f);
        	
        	for (int Col = 0; Col < NumCols; Col++)
            {
            	int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
        		int r = l + ColW;
        		
        		String Head = null, Body = null;
        		int Cmd = -1;
        		// FillColor 0 means the default colour (0x00000000 is also 0), 0xFFCCCCCC greys a
        		// disabled cell, and _AcFillColor highlights the cell being dragged or the running
        		// start button.
        		int FillColor = 0, _AcFillColor = Utils.Lighten(Utils.Lighten(0xFFFF0000));
        		int TextColor = 0;;
        		
        		int GaugeColor = 0, GaugeWidth = 0;
        		
        		if (Row == 0)
        		{
        			if (Col == 0)
        			{
        				Head = "Lt Above"; Body = strV1AboveVal; Cmd = Cmd_LoV1AboveVal;
        				if (mDoc.mDragCmd == Cmd) FillColor = _AcFillColor;
        				else if (mDoc.Cfg_V1AboveEnb) FillColor = 0x00000000; else FillColor = 0xFFCCCCCC;
        			}
        			else
        			{
        				Head = "Lt Below"; Body = strV1BelowVal; Cmd = Cmd_LoV1BelowVal;
        				if (mDoc.mDragCmd == Cmd) FillColor = _AcFillColor;
        				else if (mDoc.Cfg_V1BelowEnb) FillColor = 0x00000000; else FillColor = 0xFFCCCCCC;
        			}
        		}
        		else if (Row == 1)
        		{
        			if (Col == 0)
        			{
        				Head = "Rt Above"; Body = strV2AboveVal; Cmd = Cmd_LoV2AboveVal;
        				if (mDoc.mDragCmd == Cmd) FillColor = _AcFillColor;
        				else if (mDoc.Cfg_V2AboveEnb) FillColor = 0x00000000; else FillColor = 0xFFCCCCCC;
        			}
        			else
        			{
        				Head = "Rt Below"; Body = strV2BelowVal; Cmd = Cmd_LoV2BelowVal;
        				if (mDoc.mDragCmd == Cmd) FillColor = _AcFillColor;
        				else if (mDoc.Cfg_V2BelowEnb) FillColor = 0x00000000; else FillColor = 0xFFCCCCCC;
        			}
        		}
        		else if (Row == 2)
        		{
        			if (Col == 0)
        			{
        				// Repeat and Interval are never greyed; only the drag highlight changes
        				// them.
        				Head = "Repeat"; Body = Cfg_RptStr; Cmd = Cmd_LoRpt;
        				if (mDoc.mDragCmd == Cmd) FillColor = _AcFillColor;
        			}
        			else if (Col == 1)
        			{
        				Head = "Hold Time"; Body = strKeepTime; Cmd = Cmd_LoKeepTime;
        				// Hold Time is shown active while any of the four thresholds is enabled.
        				if (mDoc.mDragCmd == Cmd) FillColor = _AcFillColor;
        				else if (mDoc.Cfg_V1AboveEnb || mDoc.Cfg_V1BelowEnb || mDoc.Cfg_V2AboveEnb || mDoc.Cfg_V2BelowEnb)
        					FillColor = 0x00000000; else FillColor = 0xFFCCCCCC;
        			}
        			else
        			{
        				Head = "Interval"; Body = Cfg_DelStr; Cmd = Cmd_LoDel;
        				if (mDoc.mDragCmd == Cmd) FillColor = _AcFillColor;
        			}
        		}
        		else if (Row == 3)
        		{
        			Head = null; Body = Now_RptStr; FillColor = 0x00000000;
        			// In step 1 the gauge grows with mSecOk over the hold time, e.g. ColW 200,
        			// mSecOk 3, Cfg_KeepTime 6 gives 100.
        			if (mDoc.mExStep == 1)
        			{
        				GaugeColor = Utils.Lighten(0xFF00FF00);
        				GaugeWidth = Utils.ConstrainI(0, ColW, Math.round(ColW * mDoc.mSecOk / mDoc.Cfg_KeepTime));
        			}
        			else if (mDoc.mExStep == 2)
        			{
        				GaugeColor = 0xFFCCCCCC;
        				// In step 2 the gauge tracks elapsed ms against the interval, e.g. 500 ms
        				// of a 2 s interval on ColW 200 gives 500 * 200 / 2000 = 50.
        				GaugeWidth = Utils.ConstrainI(0,  ColW, (int)(System.currentTimeMillis() - mDoc.mExDelTime) * ColW / (mDoc.Cfg_Del * 1000));
        				Body = "Wait...";
        			}
        		}
        		else if (Row == 4)
        		{
        			Head = null;
           			if (!mDoc.IsRunning()) Body = "GO";
           			else Body = "STOP";
           			Cmd = Cmd_Start;
           			if (mDoc.IsRunning()) FillColor = _AcFillColor;
        		}
        		else continue;
        		
        		if (Head == null && Body == null) continue;
        		
        		// Greyed cells also get grey text.
        		if (FillColor == 0xFFCCCCCC) TextColor = 0xFF888888;
        		
        		((Buffer)cbDraw).clear();
        		// The text is head, CRLF, then body; the buffer is flipped so the draw call reads
        		// from the start.
        		if (Head != null)
        		{
        			cbDraw.put(Head);
        			if (Body != null) cbDraw.put("\r\n");
        		}
        		if (Body != null) cbDraw.put(Body);
        		((Buffer)cbDraw).flip();
        		
        		// Cells with a command are buttons, drawn pressed while UiDown is on them; the
        		// rest are plain labels.
        		if (Cmd >= 0) ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1f : 0f, FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, TextColor != 0 ? TextColor : ACtrlUtil.ButtonTextColor);
        		else
        		{
        			if (GaugeWidth > 0)
        			{
        				// The clip flags make the label's flat fill stop at l + GaugeWidth; they
        				// are cleared right after so later labels draw in full.
        				ACtrlUtil.mButtonHintFlatClip = true;
        				ACtrlUtil.mButtonHintFlatClipL = 0;
        				ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
        				ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, GaugeColor != 0 ? GaugeColor : ACtrlUtil.LabelFlatColor, TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor);
        				ACtrlUtil.mButtonHintFlatClip = false;
        			}
        			else
        			{
        				ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, FillColor != 0 ? FillColor : ACtrlUtil.LabelFlatColor, TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor);
        			}
        		}
            }
        }
        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}
	
	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		// Events from other controls go to the superclass unchanged.
		if (Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		
		// Set on every event so OnDraw highlights the active cell; Up and Cancel clear it.
		mDoc.mDragCmd = Cmd;
		
		if (Evt == ACtrl.CmdDragEvent.Down)
		{
			mDocPrv.From(mDoc); mDragMoving = false;
		}
		else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
		{
			mDoc.mDragCmd = -1;
			
			// Cancel restores the snapshot and drops every change made during the drag.
			if (Evt == ACtrl.CmdDragEvent.Cancel) mDoc.From(mDocPrv);
			else if (Cmd == Cmd_LoV1AboveVal)
        	{
        		// A tap without movement toggles the threshold only while the run is stopped.
        		if (!mDragMoving && !mDoc.IsRunning()) mDoc.Cfg_V1AboveEnb = !mDoc.Cfg_V1AboveEnb;
        	}
			else if (Cmd == Cmd_LoV1BelowVal)
        	{
        		if (!mDragMoving && !mDoc.IsRunning()) mDoc.Cfg_V1BelowEnb = !mDoc.Cfg_V1BelowEnb;
        	}
        	else if (Cmd == Cmd_LoV2AboveVal)
        	{
        		if (!mDragMoving && !mDoc.IsRunning()) mDoc.Cfg_V2AboveEnb = !mDoc.Cfg_V2AboveEnb;
        	}
        	else if (Cmd == Cmd_LoV2BelowVal)
        	{
        		if (!mDragMoving && !mDoc.IsRunning()) mDoc.Cfg_V2BelowEnb = !mDoc.Cfg_V2BelowEnb;
        	}
        	else if (Cmd == Cmd_LoKeepTime)
        	{
        		if (!mDragMoving)
        		{
        			// Taps step 1, 2, 4, 6, 8, 10, 15, 30, 45, 60, then back to 1; other values
        			// under 10 jump to 10, and e.g. 20 becomes 20 / 15 * 15 + 15 = 30.
        			int Hld = mDoc.Cfg_KeepTime;
        			if (Hld < 10) switch(Hld) {case 1: Hld = 2; break; case 2: Hld = 4; break; case 4: Hld = 6; break; case 6: Hld = 8; break; default: Hld = 10; break;}
        			else if (Hld < 15) Hld = 15;
        			else if (Hld < 60) Hld = ((Hld / 15 * 15)) + 15;
        			else Hld = 1;
        			
        			mDoc.Cfg_KeepTime = Hld;
        		}
        	}
        	else if (Cmd == Cmd_LoRpt)
        	{
        		// Taps cycle the count from 1 to 10, wrapping to 1.
        		if (!mDragMoving && ++mDoc.Cfg_Rpt > 10) mDoc.Cfg_Rpt = 1;
        	}
        	else if (Cmd == Cmd_LoDel)
        	{
        		if (!mDragMoving && ++mDoc.Cfg_Del > 10) mDoc.Cfg_Del = 1;
        	}
		}
		else if (Evt == ACtrl.CmdDragEvent.Move)
	    {
			int DeltaX = DragEnd.x - DragBeg.x;
			int DeltaY = DragEnd.y - DragBeg.y;
			
			// The axis is locked once the larger component reaches 10 * mUiScale; until then the
			// Move changes nothing.
			if (!mDragMoving)
			{
				float AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY);
				float Allow = 10f * mWindow.mUiScale;
				if (AbsX >= AbsY)
				{
					if (AbsX >= Allow) { mDragMoving = true; mDragHorz = true; }
				}
				else if (AbsY >= Allow) { mDragMoving = true; mDragHorz = false; }
				
				if (!mDragMoving) return false;
			}
			
			// Upward motion counts as positive since screen y grows downward, and the distance is
			// measured against half the control width, e.g. 100 px on a 400 px control gives 0.5.
			int d = mDragHorz ? DeltaX : -DeltaY;
			float Amount = d / (mCtrlRect.width() * 0.5f);
			
			if (Cmd == Cmd_LoV1AboveVal)
			{
				mDoc.Cfg_V1AboveVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V1AboveVal, Amount));
				// Thresholds are clamped to 0 through APu2.MaxValue after scaling.
				mDoc.Cfg_V1AboveVal = Utils.ConstrainI(0, APu2.MaxValue, mDoc.Cfg_V1AboveVal);
			}
			else if (Cmd == Cmd_LoV1BelowVal)
			{
				mDoc.Cfg_V1BelowVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V1BelowVal, Amount));
				mDoc.Cfg_V1BelowVal = Utils.ConstrainI(0, APu2.MaxValue, mDoc.Cfg_V1BelowVal);
			}
			else if (Cmd == Cmd_LoV2AboveVal)
			{
				mDoc.Cfg_V2AboveVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V2AboveVal, Amount));
				mDoc.Cfg_V2AboveVal = Utils.ConstrainI(0, APu2.MaxValue, mDoc.Cfg_V2AboveVal);
			}
			else if (Cmd == Cmd_LoV2BelowVal)
			{
				mDoc.Cfg_V2BelowVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V2BelowVal, Amount));
				mDoc.Cfg_V2BelowVal = Utils.ConstrainI(0, APu2.MaxValue, mDoc.Cfg_V2BelowVal);
			}
			else if (Cmd == Cmd_LoKeepTime)
			{
				mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
				// Hold time is clamped to 1–60, matching the top of the tap sequence.
				mDoc.Cfg_KeepTime = Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
			}
			else if (Cmd == Cmd_LoRpt)
			{
				mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
				mDoc.Cfg_Rpt = Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
			}
			else if (Cmd == Cmd_LoDel)
			{
				mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
				mDoc.Cfg_Del = Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
			}
	    }
		
		// Returns false on every path reaching this point.
		return false;
	}
}
