/*
 * Draws a diagnostic panel for a Pu1Test document: a numeric readout in the header, a bar graph
 * with average and maximum markers, and scale strips on both sides. It uses the same layout and
 * drag-to-scale handling as the exercise panel, without marker cells or units. While the test
 * runs, the readout and bar show NowVal; otherwise they show MaxVal. Formatted strings are cached
 * and rebuilt only when their source value changes.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

// PU1_Test
class AFragDiagPu1Test extends AFragDiag
{
	/**
	 * Command id of the bar-graph drag target, also passed to the base constructor.
	 */
	final static int	Cmd_UpGrp	= 3022_00_00;
	
	Pu1Recx	mRec;
	Pu1Test	mDoc;
	
	AFragDiagPu1Test(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, Cmd_UpGrp);
		mRec						= ((Pu1Recx)_Rec);
		mDoc						= ((Pu1Test)_Doc);
	}
	@Override void	OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);

		mDocTxt.Invalidate();
	}
	@Override boolean	OnCommand(
		final Object	Ctrl	,
		final int		CtrlId
		)
	{
		// Commands from this control are consumed here; all others go to the base class.
		return((Ctrl == this) ? true : super.OnCommand(Ctrl, CtrlId));
	}
	@Override void	OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Drawing is skipped entirely while AIdex.mSaving is set.
		if(AIdex.mSaving == false)
		{
			final MyExecutor mExecutor = mActivity.mExecutor;
			final Pux_Dev	Pux		= mExecutor.Pux_FromIdd(IDD);
			final Rect		rc	= mCtrlRectOut;

			// Up
			{	UpRect						.set(rc);
				final int	UpGapH			= GetGeneralMargin();
				UpHeadRect					.set(UpRect);
				UpHeadRect					.top	+= UpGapH;
				// The header takes 15% of the panel height, with margins above it and around the
				// body.
				UpHeadRect					.bottom	= UpHeadRect.top + Math.round(UpRect.height() * 0.15f);
				UpBodyRect					.set(UpRect);
				UpBodyRect					.top	= UpHeadRect.bottom + UpGapH;
				UpBodyRect					.bottom	-= UpGapH;
				{	final int	rw	= UpHeadRect.width	();
					final int	rh	= UpHeadRect.height	();
					{	final int	w1				= Math.round(0.175f * rw - 0.5f * rh);
						UpHeadStrRect				.set(UpHeadRect);
						UpHeadStrRect				.left	+= w1;
						UpHeadStrRect				.right	= UpHeadStrRect.left + rh;
					}{	final int	w1				= UpHeadRect.width();
						final int	w2				= Math.round(0.175f * w1 - 0.5f * rh);
						UpHeadRlxRect				.set(UpHeadRect);
						UpHeadRlxRect				.right	-= w2;
						UpHeadRlxRect				.left	= UpHeadRlxRect.right - rh;
					}
				}{	final int	w1						= Math.round(0.325f * UpHeadRect.width());
					UpHeadNowRect					.set(UpHeadRect	);
					UpHeadNowRect					.left	+= w1;
					UpHeadNowRect					.right	-= w1;
				}{	final int	w1						= Math.round(0.250f * UpBodyRect.width());
					UpBodyUniRect					.set(UpBodyRect	);	// Body	Units
					UpBodyUniRect					.left	+= w1;
					UpBodyUniRect					.right	-= w1;
					UpBodyGrpRect					.set(UpBodyRect	);	// Body	Groups
					UpBodyGrpRect					.left	= UpHeadNowRect.left;
					UpBodyGrpRect					.right	= UpHeadNowRect.right;
				}if(UiRoot.FindFast(this, Cmd_UpGrp) == null)
				{	UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);	}
				
				// The two head-cell calls draw nothing; the graph is drawn before the strips so
				// that strip lines lie on top.
				Up_RenderHeadStr(c, p, Pux);
				Up_RenderHeadRlx(c, p, Pux);
				Up_RenderHeadNow(c, p, Pux);
				Up_RenderBodyGrp(c, p, Pux);
				Up_RenderBodyUni(c, p, Pux);
			}
		}
	}
	private final Rect	UpRect			= new Rect();
	private final Rect	UpHeadRect		= new Rect();
	private final Rect	UpBodyRect		= new Rect();
	private final Rect	UpHeadStrRect	= new Rect();
	private final Rect	UpHeadRlxRect	= new Rect();
	private final Rect	UpHeadNowRect	= new Rect();
	private final Rect	UpBodyUniRect	= new Rect();
	private final Rect	UpBodyGrpRect	= new Rect();
	// The test view draws nothing in the head side cells
	private			void	Up_RenderHeadStr(Canvas c, Paint p, Pux_Dev Pux)
	{
	}
	private			void	Up_RenderHeadRlx(Canvas c, Paint p, Pux_Dev Pux)
	{
	}
	private			String	NowStr		= "";
	private final Pu1Test	mDocPrv		= new Pu1Test(null, 0);
	private final Pu1Test	mDocTxt		= new Pu1Test(null, 0);
	private			void	Up_RenderHeadNow(Canvas c, Paint p, Pux_Dev Pux)
	{	final Rect	rc		= UpHeadNowRect;
		p.setTextSize(rc.height() * 0.50f);
		Utils.DrawRect(c, rc, Color.rgb(0xFF, 0xCC, 0xAA), true, p);
		Utils.DrawRect(c, rc, Color.BLACK, false, p);
		// While running, the live value is shown; once stopped, the recorded maximum is shown
		// instead.
		final float	RecInVal;
		if(mDoc.IsRunning())
		{	RecInVal = mDoc.NowVal	;
		}else{RecInVal = mDoc.MaxVal	;
		}
		// Reformats only when the shown value changes, with one decimal, for example 7.25 becoming
		// "7.3" (or "7.2", depending on rounding).
		if(mDocTxt.NowVal != RecInVal)
		{	mDocTxt.NowVal = RecInVal;
			NowStr = String.format("%.1f", mDocTxt.NowVal);
		}
		p.setColor(Color.DKGRAY);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, NowStr, p);
	}
	private			String	Cfg_SclStr1	= "";
	private			String	Cfg_SclStr2	= "";
	private			String	Cfg_SclStr3	= "";
	/**
	 * Scale labels carry no unit. Odd scales show half with a decimal (25 gives "12.5"), and even
	 * scales divide exactly.
	 */
	private			void	Up_RenderBodyUni(Canvas c, Paint p, Pux_Dev Pux)
	{		if((mDocTxt.Cfg_Scl != mDoc.Cfg_Scl)
		){	mDocTxt.Cfg_Scl 	= mDoc.Cfg_Scl;
			Cfg_SclStr1							= String.valueOf(mDocTxt.Cfg_Scl);
			if((mDocTxt.Cfg_Scl&1) == 0)
			{	Cfg_SclStr2						= String.valueOf(mDocTxt.Cfg_Scl / 2);
			}else{Cfg_SclStr2						= String.format("%.1f", mDocTxt.Cfg_Scl * 0.5f);
			}	Cfg_SclStr3						= String.valueOf(0);
		}final Rect	rc	= UpBodyUniRect;
		final Rect	rc2	= UpBodyGrpRect;
		int	l,r	;
		int	x	;
		for(int	Side	= 0; Side < 2; Side++)
		{	if(Side == 0)
			{	l						= rc.left;
				// The strip width is forced odd, and r-- below makes the span even, so the
				// vertical line centres on a whole pixel.
				r						= rc.left  + (((rc2.left - rc.left   ) / 2)|1);
				x						= UpHeadStrRect.centerX();
			}else	{	l						= rc.right - (((rc.right - rc2.right) / 2)|1);
						r						= rc.right;
						x						= UpHeadRlxRect.centerX();
				}	{	int	y		;p.setTextSize(rc2.width() / 8.0f);
						 p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);
						r--;
						c.drawLine((l + r) / 2, rc.top, (l + r) / 2, rc.bottom - 1, p);
						y	= rc.top			;c.drawLine(l, y, r, y, p);
						Utils.DrawTextSingle(c, x, y, Gravity.CENTER, Cfg_SclStr1, p);
						y	= rc.centerY()		;c.drawLine(l, y, r, y, p);
						Utils.DrawTextSingle(c, x, y, Gravity.CENTER, Cfg_SclStr2, p);
						y	= rc.bottom - 1		;c.drawLine(l, y, r, y, p);
						Utils.DrawTextSingle(c, x, y, Gravity.CENTER, Cfg_SclStr3, p);
					}
		}
	}
	/**
	 * Draws a light blue background, then a red fill up to the shown value, then the average and
	 * maximum markers across the full unit width, then the maximum as large text.
	 */
	private			void	Up_RenderBodyGrp(Canvas c, Paint p, Pux_Dev Pux)
	{	final Rect	rc	= UpBodyGrpRect;
		final Rect	rc2	= UpBodyUniRect;
		Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Color.BLUE)), true, p);
		final float	RecInVal;
		if(mDoc.IsRunning())
		{	RecInVal = mDoc.NowVal	;
		}else{RecInVal = mDoc.MaxVal	;
		}	int	y,Thk;
				// A height of 300, a value of 50 and Cfg_Scl 100 give a fill 150 px high.
				y = Math.round(rc.height() * RecInVal / mDoc.Cfg_Scl);y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten(Color.RED), true, p);
			Utils.DrawRect(c, rc, Color.BLUE, false, p);

		// Marker thickness is 1% of the height, forced odd and at least 3. Markers are drawn only
		// for values above zero.
		Thk		= Math.max(3, Math.round(rc.height() * 0.01f) | 1);
		if(mDoc.AvrVal > 0.0f
		){	y		= Math.round(rc.height() * mDoc.AvrVal / mDoc.Cfg_Scl);
			y		= rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc2.left, y - Thk / 2, rc2.right, y + Thk / 2 + 1, 0xFFFFCCCC, true, p);
		}if(mDoc.MaxVal > 0.0f
		){	y		= Math.round(rc.height() * mDoc.MaxVal / mDoc.Cfg_Scl);
			y		= rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc2.left, y - Thk / 2, rc2.right, y + Thk / 2 + 1, Color.RED, true, p);
		}
		// The maximum is shown in tenths: 12.34 gives 123, which is built as "12" + "." + "3".
		final int	MaxV10 = Math.round(mDoc.MaxVal * 10.0f);
		if(GrpMaxStr_V10 != MaxV10)
		{	GrpMaxStr_V10 = MaxV10;
			GrpMaxStr_Str = (GrpMaxStr_V10 / 10) + "." + (GrpMaxStr_V10 % 10);
		}final float	TextS = rc.width() / 2.4f;
		p.setTextSize(TextS);
		p.setColor(Color.BLACK);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, GrpMaxStr_Str, p);
	}
	/**
	 * The starting value differs from any tenths value expected in normal use, so the first draw
	 * builds the string.
	 */
	private			int		GrpMaxStr_V10	= -32767;
	private			String	GrpMaxStr_Str	= "";
	/**
	 * Drag handling matches the exercise panel: snapshot on down, clear the command on up or
	 * cancel, restore on cancel, and scale on move.
	 */
	@Override boolean	OnCmdDragEvent(
		CmdDragEvent	Evt		,
		ACtrl			Ctrl	,
		final int		Cmd		,
		final Point		DragBeg	,
		final Point		DragEnd
		)
	{	if(Ctrl == this)
		{	mDoc.mDragCmd = Cmd;if(Evt == CmdDragEvent.Down)
			{	mDocPrv	.From(mDoc);
				mDragMoving	= false;
			}else if(Evt == CmdDragEvent.Up
				  || Evt == CmdDragEvent.Cancel
					){	mDoc.mDragCmd	= -1;	// No drag command
						if(Evt == CmdDragEvent.Cancel)
						{	mDoc.From(mDocPrv);
						}
					}else
			if(Evt == CmdDragEvent.Move)
			{			int	DeltaX	= DragEnd.x - DragBeg.x;
				final int	DeltaY	= DragEnd.y - DragBeg.y;
					if(!mDragMoving)
					{	float	AbsX	= Math.abs(DeltaX),AbsY	= Math.abs(DeltaY),Allow	= 10.0f * mWindow.mUiScale;
						if(AbsX >= AbsY)
						{	if(AbsX	>= Allow)
							{	mDragMoving		= true;
								mDragHorz		= true;
							}
						}else
						{	if(AbsY	>= Allow)
							{	mDragMoving		= true;
								mDragHorz		= false;
							}
						}if(!mDragMoving)
						{	return(false);
						}
					}if(!mDragHorz)
					{	DeltaX	= -DeltaY;
					}
					float	D	= DeltaX / (mCtrlRect.width() * 0.5f);
					if(Cmd == Cmd_UpGrp)
					{	D	= -D;
						// The new scale is derived from the touch-down snapshot and clamped to
						// 2..400, which also keeps the graph's divisions by Cfg_Scl nonzero.
						mDoc.Cfg_Scl	= Utils.ConstrainI(2, 400, Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, D)));
					}
			}
		}else	return(super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd));
		return(false);
	}
	private			boolean	mDragMoving;
	private			boolean	mDragHorz	;
}
