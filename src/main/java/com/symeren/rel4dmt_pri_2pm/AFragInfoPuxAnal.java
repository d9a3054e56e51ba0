/*
 * Shows the analysis info panel for either a one-port or a two-port document, chosen by _IsPu1.
 * Only the matching record/document pair is set; the other pair stays null. OnDraw lays out 3 rows
 * (2 in index mode). Row 0 holds four port-name cells, which carry range statistics only in
 * two-port mode. Row 1, in two-port mode only, shows both scope times and a button naming the
 * watch mode. OnCommand starts or stops the chosen document and cycles the range view mode; unlike
 * the test panel, this panel reads no live device data.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPuxAnal extends AFragInfo
{
	// -------------------------------------------------------------------------
	static final int
		Cmd_Base				= 30040001,
		Cmd_Start				= 30040002,
		Cmd_RangeViewMode		= 30040003
	;
	private final static String[] RangeViewModeTexts = AFragInfoPu2Test.RangeViewModeTexts;
	/**
	 * Row 0 indexes positions 0 to 3, so AFragDiagPuxAnal.PortNames needs at least four entries.
	 */
	private final static String[] PortNames = AFragDiagPuxAnal.PortNames;
	private final String PointViewModeText = "Time Point";
	private Pu1Test mDocText1;
	Pu1Recx mRec1;
	Pu1Test mDoc1;
	Pu2Recx mRec2;
	Pu2Test mDoc2;
	private Pu2Test mDocText2;
	boolean mIsPu1;
	// -----------------------------------------------------------------------
	AFragInfoPuxAnal(MainActivity _Activity, ARecx _Rec, ADocx _Doc, boolean _IsPu1)
	{
		// The control id handed to AFragInfo depends on the mode.
		super(_Activity, _IsPu1 ? 30340000 : 40350000);
		mIsPu1 = _IsPu1;
		if (mIsPu1)
		{
			mRec1 = (Pu1Recx)_Rec;
			mDoc1 = (Pu1Test)_Doc;
		}
		else
		{
			mRec2 = (Pu2Recx)_Rec;
			mDoc2 = (Pu2Test)_Doc;
		}
	}
	// =========================================================================
	// Ctrl
	// -------------------------------------------------------------------------
	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		// This runs on every OnCreate, not only the first, and replaces any earlier instance with
		// a freshly invalidated document built from null and 0.
		if (mIsPu1)
		{
			mDocText1 = new Pu1Test(null, 0);
			mDocText1.Invalidate();
		}
		else
		{
			mDocText2 = new Pu2Test(null, 0);
			mDocText2.Invalidate();
		}
	}
	// -------------------------------------------------------------------------
	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		boolean Ret = false;
		if (Ctrl == this)
		{
			// Picks the pair the constructor set, so Start and Stop work in both modes.
			ADocx mDoc = mIsPu1 ? mDoc1 : mDoc2;
			ARecx mRec = mIsPu1 ? mRec1 : mRec2;
			switch (CtrlId)
			{
			case Cmd_Start:
				if (!mDoc.IsRunning()) mDoc.Start(mRec);
				else mDoc.Stop(mRec);
				break;
			case Cmd_RangeViewMode:
				// Cycles 0 → 1 → 2 → 0 over Mean, Max and Min; for example, 2 gives (2+1)%3 = 0.
				// The button that sends this is laid out only in two-port mode.
				mDoc2.RangeViewMode = (mDoc2.RangeViewMode + 1) % RangeViewModeTexts.length;
				break;
			}
			Ret = true;
		}
		else Ret = super.OnCommand(Ctrl, CtrlId);
		return Ret;
	}
	// -------------------------------------------------------------------------
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Drawing is skipped while a save is in progress.
		if (!AIdex.mSaving)
		{
			ADocx mDoc = mIsPu1 ? mDoc1 : mDoc2;
			AUiValue[] uRange;
			final int
				ScopeTime1 = 0,
				ScopeTime2 = 1,
				WatchValue = 2;
			int
				l, r, t, b, mw, AvlW, mh, AvlH, RowH, Row, NumCols, ColW, Col
			;
			
			Rect rc = mCtrlRectOut;
			int rw = rc.width(), rh = rc.height();
			
			int NumRows = (ADocx.IdexMode ? 0 : 1) + 2;
			mw = GetGeneralMargin(); AvlW = rw - mw * 2;
			mh = GetGeneralMargin(); AvlH = rh - mh * 2;
			
			// Each row is 90% of an even share of the height; for example, AvlH 200 over 2 rows
			// gives 90.
			RowH = Math.round(AvlH / (float)NumRows * 0.90f);
			
			
			float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
			// The text-size cap is shared static state, so the previous value is restored after
			// the loop.
			ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);
			
			
			
			if (mIsPu1){
				// Without statistics in one-port mode, row 0 shows the port names with no values.
				uRange = null;
			}
			else{
				mDoc2.CalcAnalysisRangeStats(mRec2, mDoc2.mAnalValues);
				// RangeViewMode is mapped to the statistic type, and those values are fetched for
				// the document's reference time.
				int RangeStatType = mDoc2.mAnalValues.UiConvertRangeStatType(mDoc2.RangeViewMode);
				uRange = mDoc2.mAnalValues.UiValidateAndGetValues(RangeStatType, mDoc.RefTs(), mRec2);
			}
			for (Row = 0; Row < NumRows; Row++)
			{
				t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
				b = t + RowH;
				// Row 0 has four statistic cells; every other row has three.
				NumCols = ((Row == 0) ? 4 : 3);
				if (NumCols == 1) ColW = AvlW;
				else ColW = Math.round(AvlW / (float)NumCols * 0.90f);
				for (Col = 0; Col < NumCols; Col++)
				{
					int Cmd = -1, FillColor = 0;
					l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
					r = l + ColW;
					
					String Head = null;
					String Body = null;
					
					if (Row == 0){
						{
							Head = PortNames[Col];
							Body = uRange != null ? uRange[Col].Text() : null;
						}
					}
					else if (Row == 1 && !mIsPu1)
					{
						switch (Col)
						{
							case ScopeTime1:
								Head = "Scope Time 1";
								Body = mDoc2.mAnalValues.uRangeX.Text();
								break;
				
							case ScopeTime2:
								Head = "Scope Time 2";
								Body = mDoc2.mAnalValues.uRangeY.Text();
								break;
				
							case WatchValue:
								Head = null;
								// The button has no header line. Its text is the chosen
								// statistic's name in range mode, and the fixed point-mode text
								// otherwise.
								if (AIdex.mRangeMode) Body = RangeViewModeTexts[mDoc2.RangeViewMode];
								else Body = PointViewModeText;
								Cmd = Cmd_RangeViewMode;
								break;
						}
					}
					// The cell text is built as Head, CRLF, Body in the shared buffer, which can
					// hold at most 128 chars.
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
						// Only the watch-mode cell sets Cmd, so it alone is drawn as a button with
						// its pressed state taken from UiDown.
						if (Cmd >= 0) ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f, FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
						else ACtrlUtil.Label(c, p, l, t, r, b, cbDraw);
					}
				}
			}
			// restore UI
			
			ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		}
	}
	// =========================================================================
	private final CharBuffer cbDraw = CharBuffer.allocate(128);
}
