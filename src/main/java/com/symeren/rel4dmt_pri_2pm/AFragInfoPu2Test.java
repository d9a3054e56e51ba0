/*
 * Draws the info panel of a two-port test and handles its commands. On each frame it refreshes the
 * record and test document from the live device (except in index mode) and recomputes range
 * statistics. It then lays out a grid of label cells; outside PUL mode the grid also holds one
 * watch-port button, and only rows 0 and 1 get text. OnCommand starts or stops the test and flips
 * the watched port. OnCmdDragEvent keeps the pressed command in the document. One shared character
 * buffer holds each cell's text in turn.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu2Test extends AFragInfo
{
	// -------------------------------------------------------------------------
	static final int
		Cmd_Start	= 40320000,
		Cmd_Port	= 40320001
	;
	static final String PointViewModeText = "Time Point";
	/**
	 * Shared with AFragInfoPuxAnal, which cycles its range view mode over the length of this
	 * array.
	 */
	static final String[] RangeViewModeTexts = new String[]{ "Mean", "Max", "Min" };
	/**
	 * Indexed by mDoc.PortSelTest; the watch button only ever sets that index to 2 or 3.
	 */
	static final String[] PortNames = new String[]{ "Lt", "Rt", "Lt+Rt", "Lt-Rt" };
	// instances -------------------------------------------------------------
	Pu2Recx mRec;
	Pu2Test mDoc;
	
	// -----------------------------------------------------------------------
	AFragInfoPu2Test(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, Cmd_Start);
		// These casts throw ClassCastException unless the caller passes the two-port record and
		// document types.
		mRec = (Pu2Recx)_Rec;
		mDoc = (Pu2Test)_Doc;
	}
	// =========================================================================
	// Ctrl
	// -------------------------------------------------------------------------
	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}
	// -------------------------------------------------------------------------
	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		boolean Ret = false;
		if (Ctrl == this)
		{
			switch (CtrlId)
			{
			case Cmd_Start:
				// Start and Stop share one command: the document's running state picks which one
				// runs.
				if (!mDoc.IsRunning())
					mDoc.Start(mRec);
				else
					mDoc.Stop(mRec);
				break;
			// Any value other than 2 becomes 2, so the sequence goes 0 → 2, 2 → 3, 3 → 2.
			case Cmd_Port:
				// toggle between "Lt+Rt" and "Lt-Rt"
				mDoc.PortSelTest = (mDoc.PortSelTest == 2) ? 3 : 2;
				break;
			}
			// Every id that comes from this panel counts as handled, even an id with no case.
			Ret = true;
		}
		else Ret = super.OnCommand(Ctrl, CtrlId);
		return Ret;
	}
	// -------------------------------------------------------------------------
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Nothing is drawn while AIdex.mSaving is set.
		if (!AIdex.mSaving)
		{
			if (!ADocx.IdexMode)
			{
				// Live data is pulled from the device only outside index mode; in index mode the
				// stored record is shown as it is.
				Pux_Dev Pux = mActivity.mExecutor.Pux_FromIdd(IDD);
				mRec.Update(Pux);
				mDoc.Update(mRec, Pux, false);
			}
			mDoc.CalcAnalysisRangeStats(mRec, mDoc.mTestValues);
			AUiValue[] uMean;
			
			boolean PriPulMode = AIdex.IsPuxTypePul(mRec.mIndexInArray);
			// There are 3 rows normally and 2 in index mode.
			int NumRows = (ADocx.IdexMode ? 0 : 1) + 2;
			
			int l, r, t, b, mw, AvlW, mh, AvlH, RowH      ,Row      ,NumCols, ColW      ,Col              ;
			Rect rc = mCtrlRectOut;
			int rw = rc.width(), rh = rc.height();
			
			mw = GetGeneralMargin(); AvlW = rw - mw * 2;
			mh = GetGeneralMargin(); AvlH = rh - mh * 2;
			
			// Each row takes 90% of an even share of the height; for example, AvlH 300 over 3 rows
			// gives 90 px.
			RowH = Math.round(AvlH / (float)NumRows * 0.90f);
			
			float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
			// Button text is capped at a quarter of the row height for this panel. The cap is
			// shared static state, so the old value is restored after the loop.
			ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);
			// update UI values
			uMean = mDoc.mTestValues.UiValidateAndGetValues(0, mDoc.RefTs(), mRec);
		
			
			
			
			for (Row = 0; Row < NumRows; Row++)
			{
				t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
				b = t + RowH;
				// PUL mode shows a single mean cell and then only the two scope times, so the
				// watch button is never laid out. Other modes get 4 mean cells and then 3 cells.
				if (PriPulMode) NumCols = (Row == 0) ? 1 : 2;
				else NumCols = (Row == 0) ? 4 : 3;

				// A single column spans the full width; with several columns, each takes 90% of an
				// equal share.
				if (NumCols == 1) ColW = AvlW;
				else ColW = Math.round(AvlW / (float)NumCols * 0.90f);
				for (Col = 0; Col < NumCols; Col++)
				{
					int Cmd = -1, FillColor = 0;
					l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
					r = l + ColW;
					String Head = null;
					String Body = null;
					if(Row == 0){
						// In PUL mode only uMean[0] is read.
						Body = uMean[Col].Text();
						if(PriPulMode){
							Head = "PUL";
						}
						else switch(Col){
							case 0: Head = "Lt"; break;
							case 1: Head = "Rt"; break;
							case 2: Head = "Lt+Rt"; break;
							case 3: Head = "Lt-Rt"; break;
						}
					}
					else if(Row == 1){
						switch(Col)
						{
						case 0:{
								Head = "Scope Time 1";
								Body = mDoc.mTestValues.uRangeX.Text();
							}break;
						case 1:{
								Head = "Scope Time 2";
								Body = mDoc.mTestValues.uRangeY.Text();
							}break;
						case 2:
							{
								Head = "Watch Value";
								Body = PortNames[mDoc.PortSelTest];
								// This is the only cell that sets Cmd, so it alone is registered
								// for hits and drawn as a button.
								Cmd = Cmd_Port;
							}break;
						};
					}
					
				
					if (Cmd >= 0)
					{
						// FindFast stops the same hit area from being added again on every redraw.
						if (UiRoot.FindFast(this, Cmd) == null)
							UiRoot.Add(new RectF(l, t, r, b), this, Cmd);
					}
					// The text is assembled as Head, CRLF, Body in the 128-char buffer, then
					// flipped for reading. Content longer than that makes put throw
					// BufferOverflowException.
					if (Head != null || Body != null)
					{
						((Buffer)cbDraw).clear();
						if (Head != null)
						{
							cbDraw.put(Head);
							if (Body != null) cbDraw.put("\r\n");
						}
						if (Body != null) cbDraw.put(Body);
						((Buffer)cbDraw).flip();
						// The pressed look comes from UiDown. FillColor stays 0 here, so
						// ButtonFlatColor is used.
						if (Cmd >= 0) ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f, FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
						else ACtrlUtil.Label(c, p, l, t, r, b, cbDraw);
					}
				}
			}
			ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		}
	}
	
	// -------------------------------------------------------------------------
	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		boolean Ret = false;
		if(Ctrl != this)Ret = super.OnCmdDragEvent(Evt,Ctrl,Cmd, DragBeg, DragEnd);
		else{
			// Down stores the pressed command in the document, and Up or Cancel resets it to -1;
			// other events leave it as it is. Events from this panel return false.
			if(Evt == ACtrl.CmdDragEvent.Down) mDoc.mDragCmd = Cmd;
			else if(Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) mDoc.mDragCmd = -1;
		}
		return Ret;
	}
	// =========================================================================
	private final CharBuffer cbDraw = CharBuffer.allocate(128);
}
