/*
 * Shows the analysis values for either a Pu1 or a Pu2 test, as chosen by the constructor flag,
 * which decides which record and document pair is filled. For Pu2, OnDraw computes range
 * statistics into mAnalValues, maps the document's RangeViewMode to a statistic type, and shows
 * one value per port plus the scope times and a mode button. For Pu1, only the port names are
 * drawn, with no values. OnCommand starts or stops the chosen document and cycles the range view
 * mode.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.CharBuffer;

class AFragInfoPuxAnal extends AFragInfo
{
	static final int Cmd_Base           = 30040001;
	static final int Cmd_Start          = 30040002;
	static final int Cmd_RangeViewMode  = 30040003;

	Pu1Recx mRec1;   Pu2Recx mRec2;
	Pu1Test mDoc1;   Pu2Test mDoc2;
	boolean mIsPu1;
	private Pu1Test mDocText1;
	private Pu2Test mDocText2;

	private static final String[] PortNames = AFragDiagPuxAnal.PortNames;

	private static final String[] RangeViewModeTexts = AFragInfoPu2Test.RangeViewModeTexts;
	private final String    PointViewModeText = "Time Point";

	private final CharBuffer cbDraw = CharBuffer.allocate(128);

	AFragInfoPuxAnal ( MainActivity Activity, ARecx _Rec, ADocx _Doc, boolean IsPu1 )
	{
		// Pu1 and Pu2 get different control ids.
		super( Activity, IsPu1 ? 30340000 : 40350000 );
		mIsPu1 = IsPu1;

		// Only the pair for the chosen kind is assigned; the other stays null.
		if ( mIsPu1 )       { mRec1 = (Pu1Recx) _Rec; mDoc1 = (Pu1Test) _Doc; }
		else             {  mRec2 = (Pu2Recx) _Rec; mDoc2 = (Pu2Test) _Doc; }
	}

	@Override void OnCreate ( boolean FirstCreate )
	{
		super.OnCreate( FirstCreate );
		if ( mIsPu1 )  { mDocText1 = new Pu1Test(null,0); mDocText1.Invalidate(); }
		else           { mDocText2 = new Pu2Test(null,0); mDocText2.Invalidate(); }
	}

	@Override boolean OnCommand ( Object Ctrl, int Cmd )
	{
		boolean Handled;
		if ( Ctrl == this )
		{
			ADocx  Doc = mIsPu1 ? mDoc1 : mDoc2;
			ARecx Rec = mIsPu1 ? mRec1 : mRec2;
			switch ( Cmd )
			{
			case Cmd_Start:         if (                !Doc.IsRunning()    ) Doc.Start( Rec ); else Doc.Stop( Rec );          break;
			// Cycles 0→1→2→0 over the three mode texts; it uses mDoc2 directly, and its button is
			// drawn only when mIsPu1 is false.
			case Cmd_RangeViewMode: mDoc2.RangeViewMode  = (mDoc2.RangeViewMode + 1) % RangeViewModeTexts.length;         break;
			}
			Handled = true;
		}
		else Handled = super.OnCommand( Ctrl, Cmd );
		return Handled;
	}

	@Override void OnDraw ( Canvas c, Paint p, UiSet UiRoot, UiSet UiDown )
	{
		if ( AIdex.mSaving ) return;
		ADocx Doc = mIsPu1 ? mDoc1 : mDoc2;
		Doc.RefTs();
		Rect  rc = mCtrlRectOut;
		int rW = rc.width(), rH = rc.height();

		// Three rows outside index mode, two inside; nothing is drawn in a third row.
		int  NumRows  = ( ADocx.IdexMode ? 0 : 1 ) + 2;

		int   mW = GetGeneralMargin(), aW = rW - mW*2;
		int   mH = GetGeneralMargin(), aH = rH - mH*2;

		int H  = Math.round(  aH           / (float) NumRows * 0.90f );

		// Prepare button text size
		float OldMaxTextS   = ACtrlUtil.mButtonMaxTextSize;
		ACtrlUtil.mButtonMaxTextSize = Math.min( ACtrlUtil.UiButtonMaxTextSize, H * 0.25f );

		AUiValue[] uRange;
		// With no values for Pu1, row 0 shows port names without a body.
		if ( mIsPu1 ) uRange = null;
		else
		{
			mDoc2.CalcAnalysisRangeStats( mRec2, mDoc2.mAnalValues );
			// The view mode index is converted to the statistic type that UiValidateAndGetValues
			// expects.
			int RangeStatType = mDoc2.mAnalValues.UiConvertRangeStatType( mDoc2.RangeViewMode );
			uRange = mDoc2.mAnalValues.UiValidateAndGetValues( RangeStatType, Doc.RefTs(), mRec2 );
		}
		for ( int Row = 0; Row < NumRows; ++ Row )
		{
			int t  = rc.top + mH + Utils.StepWithSize(aH,H,Row,NumRows,false);
			int b  = t + H;
			// Column counts do not depend on kind: row 0 indexes PortNames and uRange by columns 0
			// to 3, so both need at least four entries.
			int NumCols = Row == 0 ? 4 : 3;
			int W  = NumCols==1? aW : Math.round( aW/(float)NumCols * 0.90f );

			for ( int Col = 0; Col < NumCols; ++ Col )
			{
				int l  = rc.left + mW + Utils.StepWithSize(aW,W,Col,NumCols,false);
				int r  = l + W;
				Utils.Lighten( Utils.Lighten( 0xFFFF0000 ) );
				int CellFillColor = 0;
				int Cmd = -1;
				  String Head=null, Body=null;
				if (Row == 0)
				{
					Head = PortNames[Col];
					Body = uRange != null ? uRange[Col].Text() : null;
				}
				else if ( Row == 1 && !mIsPu1 )
				{
					switch ( Col )
					{
					case 0:  Head = "Scope Time 1"; Body = mDoc2.mAnalValues. uRangeX.Text();          break;
					case 1:  Head = "Scope Time 2"; Body = mDoc2.mAnalValues. uRangeY.Text();          break;
					// With no header, the button shows only the current statistic name in range
					// mode, or "Time Point" otherwise.
					case 2:  Head = null;           Body = AIdex.mRangeMode? RangeViewModeTexts[mDoc2.RangeViewMode] : PointViewModeText; Cmd = Cmd_RangeViewMode; break;
					}
				}

				if ( Head != null || Body != null )
				{
					cbDraw.clear();
					if ( Head != null ) { cbDraw.put( Head ); if ( Body != null ) cbDraw.put( "\r\n" ); }
					if ( Body != null )   cbDraw.put( Body );
					cbDraw.flip();

					if ( Cmd >= 0 ) ACtrlUtil.CmdButton( c, p, UiRoot,  this, Cmd, l,t,r,b, cbDraw,  Ctrl_IsUi(  UiDown, this, Cmd, true) ? 1.0f : 0, CellFillColor!=0 ? CellFillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor );
					else ACtrlUtil. Label( c, p,  l,t,r,b,cbDraw );
				}
			}
		}
		// Puts back the shared button text size changed above.
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}
}
