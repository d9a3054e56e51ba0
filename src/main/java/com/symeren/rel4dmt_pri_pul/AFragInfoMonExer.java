/*
 * Draws an editing panel for a monitored exercise and applies taps and drags on its tiles to the
 * document's settings. OnDraw refreshes the record and document from the executor when not in
 * index mode, rebuilds each label string only when its value differs from the copy kept in
 * mDocTxt, then lays out rows of buttons and a progress label. OnCmdDragEvent copies the document
 * into mDocPrv on Down, computes new values from drag distance against that copy on Move, and on
 * Up treats a short press as a tap that toggles or cycles a value; Cancel restores the copy.
 * OnCommand starts or stops the run.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoMonExer extends AFragInfo
{
static final int		Cmd_LoAboveVal				= 10330001;
static final int		Cmd_LoBelowVal				= 10330002;
static final int		Cmd_LoKeepTime				= 10330003;
static final int		Cmd_LoRpt					= 10330004;
static final int		Cmd_LoDel					= 10330005;
static final int		Cmd_Start					= 10330006;

MonRecx	mRec;
MonExer	mDoc;
/**
 * Snapshot taken at drag start; Move always adds the drag offset to these values, so repeated move
 * events do not compound.
 */
private final MonExer	mDocPrv								= new MonExer( null,0 );
/**
 * Holds the values last turned into label strings, so OnDraw formats text only when a value
 * changes.
 */
private final MonExer	mDocTxt								= new MonExer( null,0 );
private String			Cfg_AboveValStr						= "";
private String			Cfg_BelowValStr						= "";
private String			Cfg_KeepTimeStr						= "";
private String			Cfg_RptStr							= "";
private String			Cfg_DelStr							= "";
private String			Now_RptStr							= "";
private boolean			mDragMoving, mDragHorz;
/**
 * Reused for every tile; a head, a line break and a body must fit within 128 chars.
 */
private final CharBuffer cbDraw								= CharBuffer.allocate( 128 );

//-------------------------------------------------------------------------------------------------
//--  AFragInfoMonExer.
//-------------------------------------------------------------------------------------------------

AFragInfoMonExer( MainActivity Activity, ARecx _Rec, ADocx _Doc )
{
	super( Activity, 10330000 );
	mRec = (MonRecx)_Rec;
	mDoc = (MonExer)_Doc;
}

@Override void OnCreate( boolean FirstCreate )
{
	super.OnCreate( FirstCreate );
	mDocTxt.Invalidate();
}

//-------------------------------------------------------------------------------------------------
//--  Control events.
//-------------------------------------------------------------------------------------------------

@Override boolean OnCommand( Object Ctrl, int CtrlId )
{
	boolean	Done= false;
	
	// Only commands raised by this fragment are handled here; any id from it other than Cmd_Start
	// is still reported as done without action.
	if( Ctrl == this )
	{
		if( CtrlId == Cmd_Start )
		{
			if( !mDoc.IsRunning() )
			{
				mDocTxt.Invalidate();
				mDoc.Start( mRec );
			}
			else
				mDoc.Stop( mRec );
		}
		Done= true;
	}
	else
		Done= super.OnCommand( Ctrl, CtrlId );

	return	Done;
}

//-------------------------------------------------------------------------------------------------
//--  Drawing.
//-------------------------------------------------------------------------------------------------

@Override void OnDraw( Canvas c, Paint p, UiSet UiRoot, UiSet UiDown )
{
	if( AIdex.mSaving )
		return;
	// In index mode the live update is skipped and the GO/STOP row is left out, giving four rows
	// instead of five.
	if( !ADocx.IdexMode )
	{
		//--  Update Rec.
		Mon_Dev	Mon= mActivity.mExecutor.Mon_FromIdd( IDD );
		mRec.Update( Mon,false,0 );
		mDoc.Update( mRec );
	}

	//--  Check text update.
	if( mDocTxt.Cfg_AboveVal != mDoc.Cfg_AboveVal )
	{
		mDocTxt.Cfg_AboveVal= mDoc.Cfg_AboveVal;
		Cfg_AboveValStr= "  " + String.format( "%d",mDocTxt.Cfg_AboveVal ) + "˚";
	}
	if( mDocTxt.Cfg_BelowVal != mDoc.Cfg_BelowVal )
	{
		mDocTxt.Cfg_BelowVal= mDoc.Cfg_BelowVal;
		Cfg_BelowValStr= "  " + String.format( "%d",mDocTxt.Cfg_BelowVal ) + "˚";
	}
	if( mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime )
	{
		mDocTxt.Cfg_KeepTime= mDoc.Cfg_KeepTime;
		Cfg_KeepTimeStr= String.format( "%d seconds",mDocTxt.Cfg_KeepTime );
	}
	if( mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt )
	{
		mDocTxt.Cfg_Rpt= mDoc.Cfg_Rpt;
		Cfg_RptStr= String.format( "%d times",mDocTxt.Cfg_Rpt );
	}
	if( mDocTxt.Cfg_Del != mDoc.Cfg_Del )
	{
		mDocTxt.Cfg_Del= mDoc.Cfg_Del;
		Cfg_DelStr= String.format( "%d seconds",mDocTxt.Cfg_Del );
	}
	// Packs configured and current repeat counts into one int so a change in either rebuilds the
	// text; Cfg_Rpt 3 and Now_Rpt 2 give 302. The shown count is capped, so a current count of 4
	// of 3 reads "3 / 3".
	if( mDocTxt.Mix_Rpt != mDoc.Cfg_Rpt*100 + mDoc.Now_Rpt )
	{
		mDocTxt.Mix_Rpt= mDoc.Cfg_Rpt*100 + mDoc.Now_Rpt;
		Now_RptStr= String.format( "%d / %d", Math.min(mDoc.Cfg_Rpt,mDoc.Now_Rpt), mDoc.Cfg_Rpt );
	}

	//--  Create the layout::
	//-- Above    Below
	//-- Hold Time
	//-- Repeat   Interval
	//-- Progress
	//-- GO / STOP

	//--  Then controls.
	int	NumRows	= 4 + (ADocx.IdexMode ? 0 : 1);
	Rect	rc		= mCtrlRectOut;
	int	rw		= rc.width();
	int	rh		= rc.height();
	int	mw		= GetGeneralMargin();
	int	AvlW	= rw - mw*2;
	int	mh		= GetGeneralMargin();
	int	AvlH	= rh - mh*2;
	// Each row takes 90% of an equal share, leaving gaps; AvlH 500 over 5 rows gives RowH 90.
	int	RowH	= Math.round(((float)AvlH / NumRows) * 0.90f);
	float	OldMaxTextS	= ACtrlUtil.mButtonMaxTextSize;
	// The shared text size cap is lowered to a quarter of the row height for this panel and
	// restored after the loop.
	ACtrlUtil.mButtonMaxTextSize	= Math.min( ACtrlUtil.UiButtonMaxTextSize,RowH * 0.25f );

	for( int Row=0; Row<NumRows; Row++ )
	{
		int	t= rc.top + mh + Utils.StepWithSize( AvlH,RowH, Row,NumRows,false );
		int	b= t + RowH;
		int	NumCols;
		if( Row == 0 )
			NumCols	= 2;
		else if( Row == 1 )
			NumCols	= 1;
		else if( Row == 2 )
			NumCols	= 2;
		else
			NumCols	= 1;
		int	ColW;
		if( NumCols == 1 )
			ColW	= AvlW;
		else
			ColW	= Math.round(((float)AvlW / NumCols) * 0.90f);
		for( int Col=0; Col<NumCols; Col++ )
		{
			int	l= rc.left + mw + Utils.StepWithSize( AvlW,ColW, Col,NumCols,false );
			int	r= l + ColW;
			//--  Assign.
			String	Head	= null;
			String	Body	= null;
			int		Cmd	= -1;
			int		Btnc	= 0;
			// Highlight colour for the tile being dragged and for the STOP button.
			int		Btnc2= Utils.Lighten( Utils.Lighten(Color.RED) );
			int		Btnt	= 0;
			int		Gauc	= 0;
			int		Gauw	= 0;

			if( Row == 0 )
			{
				if( Col == 0 )
				{
					Head	= "Above";
					Body	= Cfg_AboveValStr;
					Cmd	= Cmd_LoAboveVal;
					// A disabled threshold is drawn light grey, which also switches its text to
					// grey further down.
					if( mDoc.mDragCmd == Cmd_LoAboveVal )		Btnc= Btnc2;
					else if( mDoc.Cfg_AboveEnb )					Btnc= 0;
					else														Btnc= Color.LTGRAY;
				}
				else
				{
					Head	= "Below";
					Body	= Cfg_BelowValStr;
					Cmd	= Cmd_LoBelowVal;
					if( mDoc.mDragCmd == Cmd_LoBelowVal )		Btnc= Btnc2;
					else if( mDoc.Cfg_BelowEnb )					Btnc= 0;
					else														Btnc= Color.LTGRAY;
				}
			}
			else if( Row == 1 )
			{
				if( Col == 0 )
				{
					Head	= "Hold Time";
					Body	= Cfg_KeepTimeStr;
					Cmd	= Cmd_LoKeepTime;
					if( mDoc.mDragCmd == Cmd_LoKeepTime )		Btnc= Btnc2;
					else														Btnc= 0;
				}
			}
			else if( Row == 2 )
			{
				if( Col == 0 )
				{
					Head	= "Repeat";
					Body	= Cfg_RptStr;
					Cmd	= Cmd_LoRpt;
					// Repeat and Interval keep the default flat colour unless being dragged.
					if( mDoc.mDragCmd == Cmd_LoRpt )		Btnc= Btnc2;
				}
				else
				{
					Head	= "Interval";
					Body	= Cfg_DelStr;
					Cmd	= Cmd_LoDel;
					if( mDoc.mDragCmd == Cmd_LoDel )		Btnc= Btnc2;
				}
			}
			else if( Row == 3 )
			{
				Head	= null;
				Body	= Now_RptStr;
				Btnc	= 0;
				// While holding, the gauge fills in proportion to mSecOk over the hold time, so 3
				// of 6 seconds fills half the width; the result is clamped to 0..ColW.
				if( mDoc.mExStep == 1 )
				{
					Gauc	= Utils.Lighten( Color.GREEN );
					Gauw	= Utils.ConstrainI( 0,ColW, Math.round(ColW * mDoc.mSecOk / mDoc.Cfg_KeepTime) );
				}
				else if( mDoc.mExStep == 2 )
				{
					Gauc	= Color.LTGRAY;
					// While waiting, elapsed milliseconds since mExDelTime are scaled against the
					// interval; 1500 ms of a 3 s interval on a 300 px tile fills 150 px.
					Gauw	= Utils.ConstrainI( 0,ColW, (int)(System.currentTimeMillis() - mDoc.mExDelTime) * ColW / (mDoc.Cfg_Del * 1000) );
					Body	= "Wait...";
				}
			}
			else if( Row == 4 )
			{
				Head	= null;
				if( !mDoc.IsRunning() )	Body	= "GO";
				else							Body	= "STOP";
				Cmd	= Cmd_Start;
				if( mDoc.IsRunning() )		Btnc= Btnc2;
			}

			//--  Draw.
			if( Head == null && Body == null )
				continue;
			if( Btnc == Color.LTGRAY )		Btnt= Color.GRAY;
			((Buffer)cbDraw).clear();
			if( Head != null )
			{
				cbDraw.put( Head );
				if( Body != null )
					cbDraw.put( "\r\n" );
			}
			if( Body != null )
				cbDraw.put( Body );
			((Buffer)cbDraw).flip();
			// Tiles with a command are buttons; the progress row has Cmd -1 and is drawn as a
			// label.
			if( Cmd >= 0 )
			{
				ACtrlUtil.CmdButton( c,p, UiRoot,this, Cmd, l,t,r,b, cbDraw, Ctrl_IsUi(UiDown,this,Cmd,true)?1.0f:0.0f, Btnc!=0?Btnc:ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, Btnt!=0?Btnt:ACtrlUtil.ButtonTextColor );
			}
			else
			{
				if( Gauw > 0 )
				{
					// Clipping the flat fill at l + Gauw turns the label into a bar; the flag is
					// cleared right after so other labels draw in full.
					ACtrlUtil.mButtonHintFlatClip	= true;
					ACtrlUtil.mButtonHintFlatClipL	= 0;
					ACtrlUtil.mButtonHintFlatClipR	= l + Gauw;
					ACtrlUtil.Label( c,p, l,t,r,b, cbDraw, Gauc!=0?Gauc:ACtrlUtil.LabelFlatColor, Btnt!=0?Btnt:ACtrlUtil.LabelTextColor );
					ACtrlUtil.mButtonHintFlatClip	= false;
				}
				else
					ACtrlUtil.Label( c,p, l,t,r,b, cbDraw, Btnc!=0?Btnc:ACtrlUtil.LabelFlatColor, Btnt!=0?Btnt:ACtrlUtil.LabelTextColor );
			}
		}
	}

	//--  Done.
	ACtrlUtil.mButtonMaxTextSize	= OldMaxTextS;
}

/**
 * Squaring makes small drags change the value finely and long drags coarsely, while keeping the
 * sign so direction is preserved.
 */
private static float SignedSquare( float Val )
{
	if( Val < 0 )	return	-(Val*Val);
	else				return	(Val*Val);
}

@Override boolean OnCmdDragEvent( ACtrl.CmdDragEvent Event, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd )
{
	boolean	Done;
	if( Ctrl == this )
	{
		// Set on every event so OnDraw highlights the dragged tile; cleared again on Up or Cancel.
		mDoc.mDragCmd	= Cmd;

		if( Event == ACtrl.CmdDragEvent.Down )
		{
			mDocPrv.From( mDoc );
			mDragMoving	= false;
		}
		else if( Event == ACtrl.CmdDragEvent.Up || Event == ACtrl.CmdDragEvent.Cancel )
		{
			mDoc.mDragCmd	= -1;
			if( Event == ACtrl.CmdDragEvent.Cancel )
			{
				//--  Restore everything.
				mDoc.From( mDocPrv );
			}
			else if( Cmd == Cmd_LoAboveVal )
			{
				// An Up with no drag past the threshold is a tap that toggles the threshold; if
				// both would end disabled, the other is re-enabled.
				if( !mDragMoving )
				{
					mDoc.Cfg_AboveEnb	= !mDoc.Cfg_AboveEnb;
					if( !mDoc.Cfg_AboveEnb && !mDoc.Cfg_BelowEnb )	mDoc.Cfg_BelowEnb= true;		//-- Always one enabled.
				}
			}
			else if( Cmd == Cmd_LoBelowVal )
			{
				if( !mDragMoving )
				{
					mDoc.Cfg_BelowEnb	= !mDoc.Cfg_BelowEnb;
					if( !mDoc.Cfg_BelowEnb && !mDoc.Cfg_AboveEnb )	mDoc.Cfg_AboveEnb= true;	//-- Always one enabled.
				}
			}
			else if( Cmd == Cmd_LoKeepTime )
			{
				if( !mDragMoving )
				{
					// Tap cycles hold time 1, 2, 4, 6, 8, 10, 15, 30, 45, 60, then back to 1;
					// off-step values snap up, so 3 becomes 10 and 20 becomes 30.
					int	Hld= mDoc.Cfg_KeepTime;
					if( Hld < 10 )
					{
						switch( Hld )
						{
						case	1: Hld= 2; break;
						case	2: Hld= 4; break;
						case	4: Hld= 6; break;
						case	6: Hld= 8; break;
						default	 : Hld= 10;break;
						}
					}
					else if( Hld < 15 )		Hld= 15;
					else if( Hld < 60 )		Hld= 15 + Hld/15*15;
					else							Hld= 1;
					mDoc.Cfg_KeepTime= Hld;
				}
			}
			else if( Cmd == Cmd_LoRpt )
			{
				// A tap adds one, wrapping from 10 back to 1; Interval does the same below.
				if( !mDragMoving && ++mDoc.Cfg_Rpt > 10 )		mDoc.Cfg_Rpt= 1;
			}
			else if( Cmd == Cmd_LoDel )
			{
				if( !mDragMoving && ++mDoc.Cfg_Del > 10 )	mDoc.Cfg_Del= 1;
			}
		}
		else if( Event == ACtrl.CmdDragEvent.Move )
		{
			int	DeltaX	= DragEnd.x - DragBeg.x;
			int	DeltaY	= DragEnd.y - DragBeg.y;

			if( !mDragMoving )
			{
				float	AbsX	= Math.abs(DeltaX);
				float	AbsY	= Math.abs(DeltaY);
				// Movement must reach 10 units times the UI scale along the larger axis before it
				// counts; that axis then stays locked for the rest of the drag, and until then the
				// event is not handled.
				float	Allow	= 10.0f * mWindow.mUiScale;
				if( AbsX >= AbsY )
				{
					if( AbsX >= Allow )	{ mDragMoving= true; mDragHorz= true; }
				}
				else
				{
					if( AbsY >= Allow )	{ mDragMoving= true; mDragHorz= false; }
				}
				if( !mDragMoving )			return	false;
			}

			// Right and up both increase. Val is the offset over half the fragment width: on a 400
			// px width a 100 px drag gives 0.5, times 8 is 4, squared adds 16 degrees to the
			// snapshot value.
			int	Delta	= mDragHorz ? DeltaX : -DeltaY;
			float		Val	= (float)Delta / (mCtrlRect.width() * 0.5f);

			if( Cmd == Cmd_LoAboveVal )
			{
				mDoc.Cfg_AboveVal	= Math.round( (float)mDocPrv.Cfg_AboveVal + SignedSquare(Val * 8.0f) );
				// Thresholds are kept within -180..180; hold time is kept in 1..60 and repeat and
				// interval in 1..10 below.
				mDoc.Cfg_AboveVal	= Utils.ConstrainI( -180,180, mDoc.Cfg_AboveVal );
			}
			else if( Cmd == Cmd_LoBelowVal )
			{
				mDoc.Cfg_BelowVal	= Math.round( (float)mDocPrv.Cfg_BelowVal + SignedSquare(Val * 8.0f) );
				mDoc.Cfg_BelowVal	= Utils.ConstrainI( -180,180, mDoc.Cfg_BelowVal );
			}
			else if( Cmd == Cmd_LoKeepTime )
			{
				mDoc.Cfg_KeepTime	= Math.round( ADocx.ScaleValue(mDocPrv.Cfg_KeepTime,Val) );
				mDoc.Cfg_KeepTime	= Utils.ConstrainI( 1,60, mDoc.Cfg_KeepTime );
			}
			else if( Cmd == Cmd_LoRpt )
			{
				mDoc.Cfg_Rpt	= Math.round( ADocx.ScaleValue(mDocPrv.Cfg_Rpt,Val) );
				mDoc.Cfg_Rpt	= Utils.ConstrainI( 1,10, mDoc.Cfg_Rpt );
			}
			else if( Cmd == Cmd_LoDel )
			{
				mDoc.Cfg_Del	= Math.round( ADocx.ScaleValue(mDocPrv.Cfg_Del,Val) );
				mDoc.Cfg_Del	= Utils.ConstrainI( 1,10, mDoc.Cfg_Del );
			}
		}
		// Drag events from this fragment always report not done, after being applied.
		Done= false;
	}
	else
		Done= super.OnCmdDragEvent( Event,Ctrl, Cmd, DragBeg,DragEnd );
	return	Done;
}

}
