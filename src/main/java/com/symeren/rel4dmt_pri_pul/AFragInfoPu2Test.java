/*
 * Shows a Pu2Test document's live values as a grid of labels and buttons, and starts, stops or
 * switches the watched port on command. OnDraw refreshes the record and document from the device
 * unless in index mode, computes range statistics, then lays out cells row by row. It shares a
 * 128-character buffer across cells and temporarily overrides the static button text size.
 * OnCommand and OnCmdDragEvent act only when the control is this one; drag events store the
 * pressed command in the document's mDragCmd.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.CharBuffer;

class AFragInfoPu2Test extends AFragInfo
{
	static final int Cmd_Start   = 40320000;
	static final int Cmd_Port    = 40320001;

	Pu2Recx mRec;
	Pu2Test mDoc;
	private final CharBuffer cbDraw = CharBuffer.allocate(128);

	AFragInfoPu2Test ( MainActivity _Activity, ARecx _Rec, ADocx _Doc )
	{
		// Cmd_Start also serves as this control's id in the base class.
		super( _Activity, Cmd_Start );
		mRec = (Pu2Recx) _Rec;
		mDoc = (Pu2Test) _Doc;
	}

	@Override void OnCreate ( boolean FirstCreate )
	{
		super.OnCreate( FirstCreate );
	}

	@Override boolean OnCommand ( Object Ctrl, int Cmd )
	{
		boolean Handled;
		if ( Ctrl == this )
		{
			switch ( Cmd )
			{
			// Start and Stop get the same record; the same command starts the test when it is idle
			// and stops it when it is running.
			case Cmd_Start: if ( ! mDoc.IsRunning() ) mDoc.Start( mRec ); else mDoc.Stop( mRec ); break;
			// Toggle the watched port between "Lt+Rt" and "Lt-Rt"
			case Cmd_Port:  mDoc.PortSelTest = mDoc.PortSelTest == 2 ? 3 : 2;  break;
			}
			// Every command aimed at this control counts as handled, even one matching no case.
			Handled = true;
		}
		else Handled = super.OnCommand( Ctrl, Cmd );
		return Handled;
	}

	static final String   PointViewModeText  = "Time Point";
	/**
	 * AFragInfoPuxAnal cycles RangeViewMode modulo this array's length, so its three entries set
	 * how many range modes exist.
	 */
	static final String[] RangeViewModeTexts = new String[] { "Mean", "Max", "Min" };
	static final String[] PortNames          = new String[] { "Lt", "Rt", "Lt+Rt", "Lt-Rt" };
	@Override void OnDraw ( Canvas c, Paint p, UiSet UiRoot, UiSet UiDown )
	{
		// While saving, nothing is drawn or refreshed.
		if ( AIdex.mSaving ) return;

		// Outside index mode, the device is looked up by IDD and the record is updated before the
		// document, which reads it; in index mode this refresh is skipped.
		if (!ADocx.IdexMode)
		{
			Pux_Dev dev = mActivity.mExecutor.Pux_FromIdd( this.IDD );
			mRec.Update( dev );
			mDoc.Update( mRec, dev, false );
		}
		mDoc.CalcAnalysisRangeStats(mRec, mDoc.mTestValues);

		boolean PriPulMode = AIdex.IsPuxTypePul(mRec.mIndexInArray);
		AIdex.IsPuxTypePul( mRec.mIndexInArray );
		mDoc.IsRunning();

		// Three rows outside index mode, two inside; only rows 0 and 1 get content, so a third row
		// only takes up height.
		int  NumRows = ( ADocx.IdexMode ? 0 : 1 ) + 2;

		Rect  rc = mCtrlRectOut;
		int rW = rc.width(), rH = rc.height();

		int   mW = GetGeneralMargin(), aW = rW - mW * 2;
		int   mH = GetGeneralMargin(), aH = rH - mH * 2;

		// Each row gets 90% of its share, e.g. aH=300 and 3 rows gives 300/3*0.9 = 90.
		int H  = Math.round(  aH           / (float) NumRows * 0.90f );

		// Prepare button text size
		float OldMaxTextS   = ACtrlUtil.mButtonMaxTextSize;
		// Text is capped at a quarter of the row height (H=90 gives 22.5) unless the UI maximum is
		// smaller; the static field is restored after the loop.
		ACtrlUtil.mButtonMaxTextSize = Math.min( ACtrlUtil.UiButtonMaxTextSize, H * 0.25f );
		// Row 0 indexes this array by column, so it needs one entry in pul mode and four
		// otherwise.
		AUiValue[] uMean = mDoc.mTestValues.UiValidateAndGetValues(0,mDoc.RefTs(), mRec);
		for ( int Row = 0; Row < NumRows; ++ Row )
		{
			int t  = rc.top + mH + Utils.StepWithSize(aH,H,Row,NumRows,false);
			int b  = t + H;
			
			// Pul mode uses 1 then 2 columns, others 4 then 3; the Watch Value button in column 2
			// exists only outside pul mode.
			int NumCols= PriPulMode? (Row==0? 1 : 2) :(Row==0 ? 4 : 3);
			// A single column spans the full width; otherwise e.g. aW=400 and 4 columns gives
			// 400/4*0.9 = 90.
			int W  = NumCols==1? aW : Math.round( aW/(float)NumCols * 0.90f );

			for ( int Col = 0; Col < NumCols; ++ Col )
			{
				int l  = rc.left + mW + Utils.StepWithSize(aW,W,Col,NumCols,false);
				int r  = l + W;
				  String Head=null, Body=null;

				int Cmd = -1;
				Utils.Lighten( Utils.Lighten( 0xFFFF0000 ) );
				int CellFillColor = 0;
				if (Row == 0)
				{
					Body = uMean[Col].Text();
					if ( PriPulMode ) Head = "PUL";
					else switch (Col) {
					case 0:     Head = "Lt";     break;
					case 1:     Head = "Rt";     break;
					case 2:     Head = "Lt+Rt";     break;
					case 3:     Head = "Lt-Rt";     break;
					}
				}
				else if (Row == 1)
				{
					switch ( Col )
					{
					case 0:   Head = "Scope Time 1"; Body = mDoc.mTestValues. uRangeX.Text();          break;
					case 1:   Head = "Scope Time 2"; Body = mDoc.mTestValues. uRangeY.Text();          break;
					case 2:   Head = "Watch Value";  Body = AFragInfoPu2Test.PortNames[mDoc.PortSelTest]; Cmd = Cmd_Port; break;
					}

				}

				// The hit area is added only when none exists yet for this command, so redraws
				// don't stack duplicates.
				if (  Cmd >= 0 && UiRoot.FindFast(this, Cmd)==null )
					UiRoot.Add( new RectF ( l,t,r,b ), this, Cmd );

				if ( Head != null || Body != null )
				{
					// Head, a CRLF and body must fit in 128 characters, or put throws
					// BufferOverflowException; flip readies the buffer for reading.
					cbDraw.clear();
					if ( Head != null ) { cbDraw.put( Head ); if ( Body != null ) cbDraw.put( "\r\n" ); }
					if ( Body != null )   cbDraw.put( Body );
					cbDraw.flip();

					// The button is drawn pressed (1.0) while UiDown holds this command.
					if (      Cmd >= 0 ) ACtrlUtil.CmdButton( c, p, UiRoot,  this, Cmd, l,t,r,b, cbDraw,  Ctrl_IsUi(  UiDown, this, Cmd, true) ? 1.0f : 0, CellFillColor!=0 ? CellFillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor );
					else ACtrlUtil. Label( c, p,  l,t,r,b,cbDraw );
				}
			}
		}
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}

	@Override boolean OnCmdDragEvent ( ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd )
	{
		boolean Handled;
		if ( Ctrl != this )
		{
			Handled = super.OnCmdDragEvent( Evt, Ctrl, Cmd, DragBeg, DragEnd );
		}
		else
		{
			// All three branches return false; only mDragCmd changes, set on Down and reset to -1
			// on Up or Cancel.
			if ( Evt == ACtrl.CmdDragEvent.Down )
			{
				mDoc.mDragCmd = Cmd;
				Handled = false;
			}
			else if ( Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel )
			{
				mDoc.mDragCmd = -1;
				Handled = false;

			}
			else Handled = false;
		}
		return Handled;
	}
}
