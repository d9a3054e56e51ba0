/*
 * Draws a monitoring panel as a grid of labels and command buttons showing angle values, and
 * handles the commands those buttons raise. Each draw recomputes range statistics into one of two
 * value sets held by mDoc, then builds each cell's text in one reused buffer. The top row of
 * values depends on whether this instance is an AInfoMonAnal. OnCommand handles sensor alignment,
 * start and stop, and cycling RangeViewMode, which the draw then reads.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoMonTest extends AFragInfo
{
	/**
	 * Consecutive ids from Cmd_Base; Cmd_Axis shares Cmd_Base's value and has no case in
	 * OnCommand.
	 */
	static final int Cmd_Base = 10020001, Cmd_Axis = Cmd_Base, Cmd_Aln = Cmd_Base + 1, Cmd_Start = Cmd_Base + 11, Cmd_RangeViewMode = Cmd_Base + 12;

	/**
	 * Its length is the modulus for cycling RangeViewMode, which keeps the index within the array.
	 */
	private static final String[] RangeViewModeTexts = AFragInfoPu2Test.RangeViewModeTexts;
	private static final float ToDeg = 57.29578f;
	final private String PointViewModeText = "Time Point";

	/**
	 * Head, separator and body must fit in 128 chars, or put throws BufferOverflowException.
	 */
	final private CharBuffer cbDraw = CharBuffer.allocate( 128 );

	MonRecx mRec;
	MonTest mDoc;

	AFragInfoMonTest( MainActivity Activity, ARecx _Rec, ADocx _Doc )
	{
		super( Activity, 10320000 );
		// Callers must pass a MonRecx and a MonTest; any other type throws ClassCastException.
		mRec = ( MonRecx )_Rec;
		mDoc = ( MonTest )_Doc;
	}

	@Override void OnCreate( boolean FirstCreate ) { super.OnCreate( FirstCreate ); }

	@Override boolean OnCommand( Object Ctrl, int CtrlId )
	{
		boolean Handled;
		// Only commands raised by this fragment are handled here, and any such id is reported as
		// handled.
		if( Ctrl == this )
		{
			switch( CtrlId )
			{
				case Cmd_Aln:
					MonRecx that;
					// Aligns this record to its first sensor orientation; if "TestMonInclChnl"
					// holds an index of 0 or more, that record in mMonRecs is aligned as well,
					// with CtrlId reused to hold the index.
					mRec.Ia2_Align( mRec.SenOri[ 0 ] );
					if( ( CtrlId = mRec.GetXpInt( "TestMonInclChnl", -1 ) ) >= 0 )
						( ( that = AViewIdex.This.mMonRecs[ CtrlId ] ) ).Ia2_Align( that.SenOri[ 0 ] );
					AToast.Show( "Two sensor directions are now aligned" );
				break;

				case Cmd_Start: if( !mDoc.IsRunning() ) mDoc.Start( mRec ); else mDoc.Stop( mRec ); break;
				// With three texts, for example, mode 2 wraps to 0.
				case Cmd_RangeViewMode: mDoc.RangeViewMode = ( mDoc.RangeViewMode + 1 ) % RangeViewModeTexts.length; break;
			}
			Handled = true;
		}
		else Handled = super.OnCommand( Ctrl, CtrlId );
		return Handled;
	}

	@Override void OnDraw( Canvas c, Paint p, UiSet UiRoot, UiSet UiDown )
	{
		// Nothing is drawn while AIdex.mSaving is set.
		if( AIdex.mSaving ) return;
		boolean TestFrag = !( this instanceof AInfoMonAnal );

		TS RefTs = mDoc.RefTs();
		Rect rc = mCtrlRectOut;
		int rw = rc.width(), rh = rc.height();

		// A third row is added when IdexMode is false, but no cell in it gets text, so it draws
		// nothing.
		int NumRows = ( ( ADocx.IdexMode ? 0 : 1 ) + 2 ), NumCols;
		int mw = GetGeneralMargin(), AvlW = rw - ( mw * 2 );
		int mh = GetGeneralMargin(), AvlH = rh - ( mh * 2 );
		// Rows get 90% of an equal share, e.g. AvlH 300 over 3 rows gives 90.
		int RowH = Math.round( AvlH / ( float )NumRows * 0.9f ), ColW;

		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// Caps button text at a quarter of the row height for this draw only.
		ACtrlUtil.mButtonMaxTextSize = Math.min( ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f );

		MonTest.MonRangeValues RangeValues; AUiValue[] uRefs1, uRefs2 = null;
		if( TestFrag )
		{
			// Stat type 3 feeds the top row and type 0 the second.
			mDoc.CalcAnalysisRangeStats( mRec, mDoc.mTestValues );

			RangeValues = mDoc.mTestValues;
			uRefs1 = RangeValues.UiValidateAndGetValues( 3, RefTs, mRec.TotalSeconds() );
			uRefs2 = RangeValues.UiValidateAndGetValues( 0, RefTs, mRec.TotalSeconds() );
		}
		else
		{
			mDoc.CalcAnalysisRangeStats( mRec, mDoc.mAnalValues );
			RangeValues = mDoc.mAnalValues;
			// The analysis view takes its stat type from RangeViewMode.
			int RangeStatType = RangeValues.UiConvertRangeStatType( mDoc.RangeViewMode );
			uRefs1 = RangeValues.UiValidateAndGetValues( RangeStatType, RefTs, mRec.TotalSeconds() );
		}

		for( int Row = 0; Row < NumRows; Row++ )
		{
			int t = rc.top + mh + Utils.StepWithSize( AvlH, RowH, Row, NumRows, false ), b = t + RowH;
			if( TestFrag )
			{
				if( Row == 0 )
					NumCols = 4;
				else
					NumCols = 4;
			}
			else
			{
				if( Row == 0 )
					NumCols = 4;
				else
					NumCols = 3;
			}
			if( NumCols == 1 ) ColW = AvlW;
			else ColW = Math.round( AvlW / ( float )NumCols * 0.9f );

			for( int Col = 0; Col < NumCols; Col++ )
			{
				int l = rc.left + mw + Utils.StepWithSize( AvlW, ColW, Col, NumCols, false ), r = l + ColW;

				String Head = null, Body = null;
				int Cmd = -1, FillColor = 0;
				int AlarmColor = -65536;
				AlarmColor = Utils.Lighten( AlarmColor );
				AlarmColor = Utils.Lighten( AlarmColor );

				if( TestFrag )
				{
					if( Row == 0 )
					{
						switch( Col )
						{
							case 0:
								// Selected-axis cell spans up to the third column
								r = rc.left + mw + Utils.StepWithSize( AvlW, ColW, 2, NumCols, false ) + ColW;
								switch( mDoc.AxisSel )
								{
									case 0: Head = "X\nAngle"; break;
									case 1: Head = "Y\nAngle"; break;
									case 2: Head = "Z\nAngle"; break;
									case 3: Head = "Relative\nAngle"; break;
									case 4: Head = "All\nAngles"; break;
								}
								// Every AxisSel from 0 to 4 reads the same index, so uRefs1 must
								// hold at least five values.
								Body = uRefs1[ mDoc.AxisSel ].Text();
							break;

							case 3:
								Head = "Align";
								Cmd = Cmd_Aln;
							break;
						}
					}
					else
					if( Row == 1 )
					{
						Body = uRefs2[ Col ].Text();
						switch( Col )
						{
							case 0: Head =  "X\nAngle"; break;
							case 1: Head =  "Y\nAngle"; break;
							case 2: Head =  "Z\nAngle"; break;
							case 3: Head =  "Relative\nAngle"; break;
						}
					}
				}
				else
				{
					if( Row == 0 )
					{
						Body = uRefs1[ Col ].Text();
						switch( Col )
						{
							case 0: Head = "X\nAngle"; break;
							case 1: Head = "Y\nAngle"; break;
							case 2: Head = "Z\nAngle"; break;
							case 3: Head = "Relative\nAngle"; break;
						}
					}
					else
					if( Row == 1 )
					{
						switch( Col )
						{
							case 0: Head = "Scope Time 1"; Body = RangeValues.uRangeX.Text(); break;
							case 1: Head = "Scope Time 2"; Body = RangeValues.uRangeY.Text(); break;
							// Shows the mode text only when AIdex.mRangeMode is set, otherwise the
							// fixed point-mode text.
							case 2: Head = null; Body = AIdex.mRangeMode ? RangeViewModeTexts[ mDoc.RangeViewMode ] : PointViewModeText; Cmd = Cmd_RangeViewMode; break;
						}
					}
				}

				if( Head != null || Body != null )
				{
					( ( Buffer )cbDraw ).clear();
					if( Head != null )
					{ cbDraw.put( Head ); if( Body != null ) cbDraw.put( "\r\n" ); }
					if( Body != null )
					{ cbDraw.put( Body ); }
					( ( Buffer )cbDraw ).flip();
					// Cells with a command become buttons, drawn pressed when UiDown matches this
					// command; a FillColor of 0 selects default colors.
					if( Cmd >= 0 ) ACtrlUtil.CmdButton( c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi( UiDown, this, Cmd, true ) ? 1 : 0, FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor );
					else ACtrlUtil.Label( c, p, l, t, r, b, cbDraw, FillColor != 0 ? FillColor : ACtrlUtil.LabelFlatColor, ACtrlUtil.LabelTextColor );
				}
			}
		}
		// Restores the shared static size so that other controls are unaffected.
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}
}
