/*
 * Shows and edits the settings of a timed exercise whose values live in mDoc. Each draw pulls
 * fresh device data into mRec and mDoc, rebuilds display strings only when a value differs from
 * the shadow copy mDocTxt, and lays out four or five rows of buttons and labels. Drag gestures on
 * the buttons edit mDoc. A press snapshots it into mDocPrv, moves scale each value from that
 * snapshot, cancel restores it, and a release without movement acts as a click that toggles or
 * cycles the value. mDoc.mDragCmd is shared between the gesture handler and the drawing code,
 * which uses it to highlight the control being dragged.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

//=============================================================================

class AFragInfoPu1Exer extends AFragInfo {

	//=========================================================================
	//--FIELD-
	
	static final int	Cmd_LoAboveVal		= 30330001;
	static final int	Cmd_LoBelowVal		= 30330002;
	static final int	Cmd_LoKeepTime		= 30330003;
	static final int	Cmd_LoRpt			= 30330004;
	static final int	Cmd_LoDel			= 30330005;
	static final int	Cmd_Start			= 30330006;

	/**
	 * Record refreshed from the device on each draw outside index mode; it also supplies the unit
	 * suffix for the Above and Below values.
	 */
	Pu1Recx			mRec;
    Pu1Exer			mDoc;
    /**
     * Snapshot taken on drag Down. Move events compute values from it so successive moves do not
     * compound, and Cancel copies it back into mDoc.
     */
    private final Pu1Exer	mDocPrv = new Pu1Exer(null, 0);
    /**
     * Shadow copy of the last values turned into text, compared against mDoc in OnDraw so
     * String.format runs only when a value changes.
     */
    private final Pu1Exer	mDocTxt = new Pu1Exer(null, 0);
	/**
	 * Stays false until the pointer passes the movement threshold; an Up while still false is
	 * treated as a click. mDragHorz holds the axis locked at that moment.
	 */
	private boolean	mDragMoving;
	private boolean	mDragHorz;
	
	private String Cfg_AboveValStr = "";
	private String Cfg_BelowValStr = "";
	private String Cfg_KeepTimeStr = "";
	private String Cfg_RptStr = "";
	private String Cfg_DelStr = "";
	private String Now_RptStr = "";
	
	/**
	 * True only during the draw in which the unit string differed from the cached one.
	 */
	private boolean	UnitStrChanged;
	private String	UnitStr = "";

	/**
	 * Reused for every cell's text; Head, the line break and Body together must fit in 128 chars
	 * or put throws BufferOverflowException.
	 */
	private final CharBuffer cbDraw = CharBuffer.allocate(128);

	//=========================================================================
	//--METHOD-

	AFragInfoPu1Exer(MainActivity Activity, ARecx rec, ADocx doc)
	{
		super( Activity, 30330000 );

		// The casts throw ClassCastException if the caller passes another record or doc type.
		mRec = (Pu1Recx)rec;
		mDoc = (Pu1Exer)doc;
	}

	//-------------------------------------------------------------------------

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate( FirstCreate );

	//	Force update all UI text.

		mDocTxt.Invalidate();
	}

	//-------------------------------------------------------------------------

	@Override boolean OnCommand(Object Ctrl,int CtrlId)
	{
		boolean	OK;

		// Any CtrlId from this fragment returns true, including ids other than Cmd_Start.
		if (Ctrl == this)
		{
			switch (CtrlId)
			{
			case Cmd_Start:
				if (!mDoc.IsRunning())
				{
					mDoc.Start( mRec );
					// Invalidating the shadow copy after a start makes the next draw rebuild every
					// string.
					mDocTxt.Invalidate();
				}
				else
				{
					mDoc.Stop( mRec );
				}
				break;
			}

			OK = true;
		}
		else
		{
			OK = super.OnCommand(Ctrl,CtrlId);
		}
		return( OK );
	}

	//-------------------------------------------------------------------------

	@Override void OnDraw(Canvas c, Paint p,
			UiSet UiRoot, UiSet UiDown)
	{
		if (AIdex.mSaving)
		{
		//	Do nothing to keep last state.
		
			return;
		}
		
		// The exercise state is advanced here, so it only progresses on frames that are actually
		// drawn.
		if (!ADocx.IdexMode)
		{
		//	Update doc and notify new scan-value.
		
			MyExecutor		mExecutor = mActivity.mExecutor;
			Pux_Dev		Pux = mExecutor.Pux_FromIdd( IDD );

			mRec.Update( Pux );
			mDoc.Update( mRec, Pux );
		}		

		final String	_UnitStr = mRec.UnitStr();
			
		if (!_UnitStr.equals( UnitStr ))
		{
		//	Cache unit-string, at least invalidate for Cfg_Above/BelowValStr.

			UnitStr = _UnitStr;
			UnitStrChanged = true;
		}
		else
		{
			UnitStrChanged = false;
		}
		
		// The Above and Below strings carry the unit, so they are also rebuilt when the unit
		// changes; the other strings are not.
		if (UnitStrChanged || (mDocTxt.Cfg_AboveVal != mDoc.Cfg_AboveVal))
		{
			mDocTxt.Cfg_AboveVal = mDoc.Cfg_AboveVal;
			Cfg_AboveValStr = String.format( "%d", mDocTxt.Cfg_AboveVal ) + UnitStr;
		}
		if (UnitStrChanged || (mDocTxt.Cfg_BelowVal != mDoc.Cfg_BelowVal))
		{
			mDocTxt.Cfg_BelowVal = mDoc.Cfg_BelowVal;
			Cfg_BelowValStr = String.format( "%d", mDocTxt.Cfg_BelowVal ) + UnitStr;
		}
		if (mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime)
		{
			mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime;
			Cfg_KeepTimeStr = String.format( "%d seconds", mDocTxt.Cfg_KeepTime );
		}
		if (mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt)
		{
			mDocTxt.Cfg_Rpt = mDoc.Cfg_Rpt;
			Cfg_RptStr = String.format( "%d times", mDocTxt.Cfg_Rpt );
		}
		if (mDocTxt.Cfg_Del != mDoc.Cfg_Del)
		{
			mDocTxt.Cfg_Del = mDoc.Cfg_Del;
			Cfg_DelStr = String.format( "%d seconds", mDocTxt.Cfg_Del );
		}
		// Both counters are packed into one int so a change in either triggers a rebuild. With
		// Cfg_Rpt 3 and Now_Rpt 2 the key is 302 and the text is "2 / 3"; the min keeps the shown
		// count from exceeding the total.
		if (mDocTxt.Mix_Rpt != (mDoc.Cfg_Rpt*100 + mDoc.Now_Rpt))
		{
			mDocTxt.Mix_Rpt = mDoc.Cfg_Rpt*100 + mDoc.Now_Rpt;
			Now_RptStr = String.format( "%d / %d"
				, Math.min( mDoc.Cfg_Rpt, mDoc.Now_Rpt )
				, mDoc.Cfg_Rpt
				);
		}
		
		final Rect		rParent = mCtrlRectOut;

		// Index mode drops the fifth row, which holds the start/stop button.
		final int NumRows = 4 + (ADocx.IdexMode?0:1);
		
		final int	rw = rParent.width();
		final int	rh = rParent.height();
		final int	mw = GetGeneralMargin();
		final int	AvlW = rw - mw*2;
		final int	mh  = GetGeneralMargin();
		final int	AvlH = rh - mh*2;
		// Each row gets 90% of its share so gaps remain; with AvlH 500 and 5 rows, RowH is
		// round(100*0.9) = 90.
		final int	RowH = Math.round( (AvlH/(float)NumRows) * 0.90f );

		// The button text-size cap is static and shared, so it is saved here and restored at the
		// end of the method.
		final float	OldBtmTextS = ACtrlUtil.mButtonMaxTextSize;

		ACtrlUtil.mButtonMaxTextSize = Math.min( ACtrlUtil.UiButtonMaxTextSize
			, RowH * 0.25f
			);
		
		for (int Row=0; Row<NumRows; Row++)
		{
			final int Tp = rParent.top + mh + Utils.StepWithSize(AvlH,RowH,Row,NumRows,false);
			final int Bm = Tp + RowH;

			// Row 0 holds Above/Below, row 1 Hold Time, row 2 Repeat/Interval, row 3 progress, and
			// row 4 the start button.
			final int NumCols = (Row == 0) ? 2 :
			                    (Row == 1) ? 1 :
			                    (Row == 2) ? 2 :
			                    (Row == 3) ? 1 : 1;
			// A single column takes the full width; two columns each take 90% of half, leaving a
			// gap between them.
			final int ColW = (NumCols == 1) ? AvlW : Math.round( (AvlW/(float)NumCols) * 0.90f );
			
			for (int Col=0; Col<NumCols; Col++)
			{
				final int Lf = rParent.left + mw + Utils.StepWithSize
					(AvlW,ColW, Col, NumCols, false);
				final int Rg = Lf + ColW;
				
				String Head = null;
				String Body = null;
				int    Cmd  = -1;
				int FillColor = 0;
				final int _AcFillColor = Utils.Lighten(Utils.Lighten(0xFFFF0000));
				int TextColor = 0;
				int GaugeColor = 0;
				int GaugeWidth = 0;
				
				if (Row == 0) // MeasureVal
				{
					if (Col == 0) {
						Head = "Above";
						Body = Cfg_AboveValStr;
						Cmd  = Cmd_LoAboveVal;
						if (mDoc.mDragCmd == Cmd_LoAboveVal) {
							FillColor = _AcFillColor;
						} else if (mDoc.Cfg_AboveEnb) {
							FillColor = 0;
						} else {
							// The grey 0xFFCCCCCC fill marks a disabled limit; the drawing step
							// below greys the text whenever it sees this exact colour.
							FillColor = 0xFFCCCCCC;
						}
					} else {
						Head = "Below";
						Body = Cfg_BelowValStr;
						Cmd  = Cmd_LoBelowVal;
						if (mDoc.mDragCmd == Cmd_LoBelowVal) {
							FillColor = _AcFillColor;
						} else if (mDoc.Cfg_BelowEnb) {
							FillColor = 0;
						} else {
							FillColor = 0xFFCCCCCC;
						}
					}
				}
				else if (Row == 1) // KeepTime
				{
					if (Col == 0) {
						Head = "Hold Time";
						Body = Cfg_KeepTimeStr;
						Cmd  = Cmd_LoKeepTime;
						if (mDoc.mDragCmd == Cmd_LoKeepTime) {
							FillColor = _AcFillColor;
						} else if (mDoc.Cfg_AboveEnb) {
							FillColor = 0;
						} else {
							FillColor = 0xFFCCCCCC;
						}
					}
				}
				else if (Row == 2) // Repeat, Del
				{
					if (Col == 0) {
						Head = "Repeat";
						Body = Cfg_RptStr;
						Cmd  = Cmd_LoRpt;
						// Repeat and Interval are never greyed, only highlighted while dragged.
						if (mDoc.mDragCmd == Cmd_LoRpt) {
							FillColor = _AcFillColor;
						}
					} else {
						Head = "Interval";
						Body = Cfg_DelStr;
						Cmd  = Cmd_LoDel;
						if (mDoc.mDragCmd == Cmd_LoDel) {
							FillColor = _AcFillColor;
						}
					}
				}
				else if (Row == 3) // Execution-progress
				{
					Head = null;
					Body = Now_RptStr;
					FillColor = 0;
					if (mDoc.mExStep == 1) { // Exec.
					//	Pass time / sec.
						GaugeColor = Utils.Lighten( 0xFF00FF00 );
						// The gauge grows with mSecOk over the hold time and is clamped to the
						// cell; with ColW 200, mSecOk 3 and Cfg_KeepTime 6 it is 100 px wide.
						GaugeWidth = Utils.ConstrainI(0, ColW,
							Math.round( ColW * mDoc.mSecOk / mDoc.Cfg_KeepTime ) );
					}
					else if (mDoc.mExStep == 2) { // Wait.
					//	Wait / sec.
						GaugeColor = 0xFFCCCCCC;
						// Fills with the milliseconds since mExDelTime over the interval; 1500 ms
						// into a 3 s interval with ColW 200 gives 1500*200/3000 = 100 px.
						GaugeWidth = Utils.ConstrainI(0, ColW,
							(int)(System.currentTimeMillis() - mDoc.mExDelTime)
							* ColW / (mDoc.Cfg_Del * 1000) );
						Body = "Wait...";
					}
				}
				else if (Row == 4) // Start/stop button.
				{
					Head = null;
					if (!mDoc.IsRunning()) {
						Body = "GO";
					}
					else {
						Body = "STOP";
					}
					Cmd  = Cmd_Start;
					if (mDoc.IsRunning()) {
						FillColor = _AcFillColor;
					}
				}
				
				//	Draw string.
				
				if ((Head != null) || (Body != null))
				{
					if (FillColor == 0xFFCCCCCC) {
					//	Disabled
						TextColor = 0xFF888888;
					}
					((Buffer)cbDraw).clear();
					if (Head != null) {
						cbDraw.put( Head );
						if (Body != null) {
							cbDraw.put( "\r\n" );
						}
					}
					if (Body != null) {
						cbDraw.put( Body );
					}
					((Buffer)cbDraw).flip();

					// Cells with a command become buttons, drawn pressed when UiDown refers to
					// this command. Other cells become labels, and a positive gauge width switches
					// to a clipped fill.
					if (Cmd >= 0)
					{
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd
							, Lf,Tp, Rg,Bm, cbDraw
							, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f
							, (FillColor != 0) ? FillColor : ACtrlUtil.ButtonFlatColor
							, ACtrlUtil.ButtonShadowColor
							, (TextColor != 0) ? TextColor : ACtrlUtil.ButtonTextColor
							);
					}
					else if (GaugeWidth > 0)
					{
						// The clip limits the flat fill to the gauge's right edge; it is switched
						// off afterwards so later labels fill fully.
						ACtrlUtil.mButtonHintFlatClip = true;
						ACtrlUtil.mButtonHintFlatClipL = 0;
						ACtrlUtil.mButtonHintFlatClipR = Lf + GaugeWidth;
						
						ACtrlUtil.Label(c, p, Lf,Tp, Rg,Bm, cbDraw
							, (GaugeColor != 0) ? GaugeColor : ACtrlUtil.LabelFlatColor
							, (TextColor != 0) ? TextColor : ACtrlUtil.LabelTextColor
							);
							
						ACtrlUtil.mButtonHintFlatClip = false;
					}
					else
					{
						ACtrlUtil.Label(c, p, Lf,Tp, Rg,Bm, cbDraw
							, (FillColor != 0) ? FillColor : ACtrlUtil.LabelFlatColor
							, (TextColor != 0) ? TextColor : ACtrlUtil.LabelTextColor
							);
					}
				}
			}
		}
		
		
		ACtrlUtil.mButtonMaxTextSize = OldBtmTextS;
	}

	//=========================================================================

	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl
		, int Cmd, Point DragBeg, Point DragEnd
		)
	{
		boolean OK;
		
		if (Ctrl != this)
		{
			OK = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		}
		else
		{
				// Set on every event so OnDraw highlights the dragged control; Up and Cancel clear
				// it again.
				mDoc.mDragCmd = Cmd;
			
				if (Evt == ACtrl.CmdDragEvent.Down)
				{
				//	Drag _begin_.
				
					mDocPrv.From( mDoc );
					mDragMoving = false; // Not move yet.
				}
				else if ((Evt == ACtrl.CmdDragEvent.Up)
				||		 (Evt == ACtrl.CmdDragEvent.Cancel))
				{
					mDoc.mDragCmd = -1; // Release drag-cmd.
					
					if (Evt == ACtrl.CmdDragEvent.Cancel)
					{
					//	Restore doc-value.
					
						mDoc.From( mDocPrv );
					}
					else if (Cmd == Cmd_LoAboveVal)
					{
					//	Drag-click, toggle enable.
					
						if (!mDragMoving)
						{
							mDoc.Cfg_AboveEnb = !mDoc.Cfg_AboveEnb;

						//	Keep at least one limit enabled.
							
							if  (!mDoc.Cfg_AboveEnb
							&&   (!mDoc.Cfg_BelowEnb))
							{
								mDoc.Cfg_BelowEnb = true;
							}
						}
					}
					else if (Cmd == Cmd_LoBelowVal)
					{
					//	Drag-click, toggle enable.
					
						if (!mDragMoving)
						{
							mDoc.Cfg_BelowEnb = !mDoc.Cfg_BelowEnb;

						//	Keep at least one limit enabled.

							if  (!mDoc.Cfg_BelowEnb
							&&   (!mDoc.Cfg_AboveEnb))
							{
								mDoc.Cfg_AboveEnb = true;
							}
						}
					}
					else if (Cmd == Cmd_LoKeepTime)
					{
					//	Click cycles the hold time: 1, 2, 4, 6, 8, 10, 15, 30, 45, 60 seconds.
					
						if (!mDragMoving)
						{
							int Hld = mDoc.Cfg_KeepTime;

							// Values off the cycle are moved to the next step: 3 becomes 10, 12
							// becomes 15, 20 becomes 30, and 60 or more wraps to 1.
							if (Hld < 10) {
								Hld = ( Hld == 1) ? 2 :
								      ( Hld == 2) ? 4 :
								      ( Hld == 4) ? 6 :
								      ( Hld == 6) ? 8 : 10;
							}
							else if (Hld < 15) { Hld = 15; }
							else if (Hld < 60) { Hld = Hld/15*15 + 15; }
							else { Hld = 1; }
							
							mDoc.Cfg_KeepTime = Hld;
						}
					}
					else if (Cmd == Cmd_LoRpt)
					{
					//	Click-drag, rotary 1 ~ 10 value.
					
						if  (!mDragMoving)
						{
							// A click on 10 wraps to 1.
							if ((++mDoc.Cfg_Rpt) > 10) {
								mDoc.Cfg_Rpt = 1;
							}
						}
					}
					else if (Cmd == Cmd_LoDel)
					{
					//	Click-drag, rotary 1 ~ 10 seconds.
					
						if  (!mDragMoving)
						{
							if ((++mDoc.Cfg_Del) > 10) {
								mDoc.Cfg_Del = 1;
							}
						}
					}
					
					OK = false; // Disable other commands.
				}
				else if (Evt == ACtrl.CmdDragEvent.Move)
				{
					int	DeltaX = DragEnd.x - DragBeg.x;
					int	DeltaY = DragEnd.y - DragBeg.y;
				
					// The axis is chosen once the larger offset reaches 10 px times the UI scale,
					// and a tie goes horizontal. Until then, moves change nothing.
					if (!mDragMoving) // Not move yet.
					{
					//	Determine drag direction.
					
						final float AbsX = Math.abs( DeltaX );
						final float AbsY = Math.abs( DeltaY );
						final float Allow = 10.0f * mWindow.mUiScale; // 10px RefScale.
						
						if (AbsX >= AbsY) // X first.
						{
							if (AbsX >= Allow)
							{
								mDragMoving = true;
								mDragHorz = true;
							}
						}
						else // Y first.
						{
							if (AbsY >= Allow)
							{
								mDragMoving = true;
								mDragHorz = false;
							}
						}
						if (!mDragMoving) // Too small to move.
						{
							return( false );
						}
					}
					
					if (!mDragHorz) {
						// Negating Y makes an upward drag increase the value, like a drag to the
						// right.
						DeltaX = -DeltaY; // Vertical scale to horizontal function.
					}
					
					// A drag across half the control width gives 1.0; with a 400 px wide control,
					// DeltaX 100 gives 0.5.
					float Amount = DeltaX / (mCtrlRect.width() * 0.5f); 

					if (Cmd == Cmd_LoAboveVal)
					{
						// The value comes from the snapshot, so it depends only on the total
						// offset since Down, then is clamped to 0..100.
						mDoc.Cfg_AboveVal = Math.round( ADocx.ScaleValue( mDocPrv.Cfg_AboveVal, Amount ) );
						mDoc.Cfg_AboveVal = Utils.ConstrainI(0,100, mDoc.Cfg_AboveVal );
					}
					else if (Cmd == Cmd_LoBelowVal)
					{
						mDoc.Cfg_BelowVal = Math.round( ADocx.ScaleValue( mDocPrv.Cfg_BelowVal, Amount ) );
						mDoc.Cfg_BelowVal = Utils.ConstrainI(0,100, mDoc.Cfg_BelowVal );
					}
					else if (Cmd == Cmd_LoKeepTime)
					{
						mDoc.Cfg_KeepTime = Math.round( ADocx.ScaleValue( mDocPrv.Cfg_KeepTime, Amount ) );
						// Hold time is limited to 1..60 seconds, and Repeat and Interval to 1..10,
						// the same ranges the click cycles use.
						mDoc.Cfg_KeepTime = Utils.ConstrainI(1,60, mDoc.Cfg_KeepTime );
					}
					else if (Cmd == Cmd_LoRpt)
					{
						mDoc.Cfg_Rpt = Math.round( ADocx.ScaleValue( mDocPrv.Cfg_Rpt, Amount ) );
						mDoc.Cfg_Rpt = Utils.ConstrainI(1,10, mDoc.Cfg_Rpt );
					}
					else if (Cmd == Cmd_LoDel)
					{
						mDoc.Cfg_Del = Math.round( ADocx.ScaleValue( mDocPrv.Cfg_Del, Amount ) );
						mDoc.Cfg_Del = Utils.ConstrainI(1,10, mDoc.Cfg_Del );
					}
				}
				
				// Every event on this fragment's own controls returns false.
				OK = false; // Disable other commands.
		}
		
		return( OK );
	}

	//-------------------------------------------------------------------------

}

//=============================================================================
