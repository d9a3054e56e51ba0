/*
 * Draws a diagnostic panel for the Pu1Exer document and lets the user change its display scale by
 * dragging. OnDraw lays out a header row with two marker cells, "A" and "B", and a centred readout
 * of Now_Val. Below that it lays out a bar graph with a scale strip on each side, and the five
 * render methods draw into those cached rectangles in a fixed order. Text for the readout and the
 * scale labels is rebuilt only when the unit, value or scale differs from the copy kept in
 * mDocTxt. OnCmdDragEvent snapshots the document into mDocPrv on touch-down, scales Cfg_Scl from
 * that snapshot while moving, and restores it on cancel.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagPu1Exer extends AFragDiag
{
	/**
	 * Command id under which the bar-graph rectangle is registered as a drag target; it is also
	 * passed to the base constructor.
	 */
	final static int	Cmd_UpGrp	= 3023_00_00;
	
	Pu1Recx	mRec;
	Pu1Exer	mDoc;
	
	AFragDiagPu1Exer(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, Cmd_UpGrp);
		mRec						= ((Pu1Recx)_Rec);
		mDoc						= ((Pu1Exer)_Doc);
	}
	@Override void	OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);

		// Resets the cached text copy, so the readout and scale strings are compared against fresh
		// values on the next draw.
		mDocTxt.Invalidate();
	}
	@Override boolean	OnCommand(
		final Object	Ctrl	,
		final int		CtrlId
		)
	{
		return(super.OnCommand(Ctrl, CtrlId));
	}
	@Override void	OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Nothing is drawn while AIdex.mSaving is set.
		if(AIdex.mSaving == false)
		{
			// UnitStrChanged is computed once per frame, before the render calls that read it, so
			// a unit switch forces every cached label to be rebuilt.
			final String 	_UnitStr = mRec.UnitStr();
							if(_UnitStr.equals(UnitStr) == false)
							{
								UnitStr						= _UnitStr;
								UnitStrChanged				= true;
							}else	UnitStrChanged				= false;
			final MyExecutor mExecutor = mActivity.mExecutor;
			final Pux_Dev	Pux		= mExecutor.Pux_FromIdd(IDD);
			final Rect		rc		= mCtrlRectOut;

			// Back
			if(mDoc.Logging && (mDoc.mMilOk != 0))
			{
				Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))), true, p);
			}
			// Up
			{	UpRect						.set(rc);
				final int	UpGapH			= GetGeneralMargin();
				UpHeadRect					.set(UpRect);
				UpHeadRect					.top	+= UpGapH;
				// Header height is 15% of the panel. For example, a 1000 px tall panel with a 10
				// px margin gets a 150 px header and a body from header bottom + 10 down to bottom
				// − 10.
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
				
				// The bar graph is drawn before the scale strips so that the strip lines are
				// painted on top of it.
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
	private			void	Up_RenderHeadStr(Canvas c, Paint p, Pux_Dev Pux)
	{	final Rect	rc		= UpHeadStrRect;
		// Cell colour is light grey when disabled. When enabled and mExStep is 1, it toggles
		// between full and lightened every 250 ms; otherwise it stays lightened.
		int	C	= Color.LTGRAY;if(mDoc.Cfg_AboveEnb)
			{	C	= Color.RED;
				// Blinks while the exercise step is 1
				if(mDoc.mExStep != 1)
				{	C	= Utils.Lighten(C);
				}else{if((System.currentTimeMillis() % 500L) < 250L)
					{	C	= Utils.Lighten(C);
					}
				}
			}
		Utils.DrawRect(c, rc, C, true, p);
		p.setTextSize(rc.height() * 0.50f);
		p.setColor(Color.WHITE);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "A", p);
	}
	private			void	Up_RenderHeadRlx(Canvas c, Paint p, Pux_Dev Pux)
	{	final Rect	rc		= UpHeadRlxRect;
		int	C	= Color.LTGRAY;if(mDoc.Cfg_BelowEnb)
			{	C	= Color.BLUE;
				// Blinks while the exercise step is 1
				if(mDoc.mExStep != 1)
				{	C	= Utils.Lighten(C);
				}else{if((System.currentTimeMillis() % 500L) < 250L)
					{	C	= Utils.Lighten(C);
					}
				}
			}
		Utils.DrawRect(c, rc, C, true, p);
		p.setTextSize(rc.height() * 0.50f);
		p.setColor(Color.WHITE);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "B", p);
	}
	/**
	 * Set each frame in OnDraw and read by the render methods to force their label rebuilds.
	 */
	private			boolean	UnitStrChanged;
	private			String	UnitStr			= "";
	/**
	 * Copy of the document taken at drag-down; scaling during a drag and restoring on cancel both
	 * read from it.
	 */
	private final Pu1Exer	mDocPrv			= new Pu1Exer(null, 0);
	/**
	 * Last values that were turned into text; a field differing from mDoc triggers reformatting.
	 */
	private final Pu1Exer	mDocTxt			= new Pu1Exer(null, 0);
	private			String	Now_ValStr		= "";
	private			void	Up_RenderHeadNow(Canvas c, Paint p, Pux_Dev Pux)
	{	final Rect	rc		= UpHeadNowRect;
		if(UnitStrChanged
		|| (mDocTxt.Now_Val != mDoc.Now_Val)
		){ mDocTxt.Now_Val = mDoc.Now_Val;
			// One decimal plus unit, for example 12.5 with unit "V" gives "12.5V".
			Now_ValStr = String.format("%.1f", mDocTxt.Now_Val) + UnitStr;
		}
		ACtrlUtil.Label(c, p,
			rc.left, rc.top, rc.right, rc.bottom,
			Now_ValStr);
	}
	private			String	Cfg_SclStr1	= "";
	private			String	Cfg_SclStr2	= "";
	private			String	Cfg_SclStr3	= "";
	private			void	Up_RenderBodyUni(Canvas c, Paint p, Pux_Dev Pux)
	{		if(UnitStrChanged
		 || (mDocTxt.Cfg_Scl != mDoc.Cfg_Scl)
		){	mDocTxt.Cfg_Scl = mDoc.Cfg_Scl;
			Cfg_SclStr1							= String.valueOf(mDocTxt.Cfg_Scl) + UnitStr;
			// Half-scale label: an even scale divides exactly (24 gives "12"), while an odd one
			// shows a decimal (25 gives "12.5").
			if((mDocTxt.Cfg_Scl&1) == 0)
			{	Cfg_SclStr2						= String.valueOf(mDocTxt.Cfg_Scl / 2) + UnitStr;
			}else{Cfg_SclStr2						= String.format("%.1f", mDocTxt.Cfg_Scl * 0.5f) + UnitStr;
			}	Cfg_SclStr3							= String.valueOf(0) + UnitStr;
		}final Rect	rc	= UpBodyUniRect;
		final Rect	rc2	= UpBodyGrpRect;
		int	l,r	;
		int	x	;
		// Side 0 is the left strip, whose labels are centred under "A"; side 1 is the right strip,
		// whose labels are centred under "B".
		for(int Side = 0; Side < 2; Side++)
		{	if(Side == 0)
			{	l	= rc.left;r	= rc.left   + (((rc2.left - rc.left ) / 2) | 1);x	= UpHeadStrRect	.centerX();
			}else	{l	= rc.right - (((rc.right - rc2.right) / 2) | 1);r	= rc.right;x	= UpHeadRlxRect	.centerX();
			}	p.setTextSize(rc2.width() / 8.0f);
				p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);
				// The strip width was forced odd with |1, so decrementing r leaves an even span
				// and (l+r)/2 falls on a whole pixel for the vertical line.
				r--;
				c.drawLine((l + r) / 2, rc.top, (l + r) / 2, rc.bottom - 1, p);int		y	;
				y		= rc.top			;	c.drawLine(l, y, r, y, p);
				Utils.DrawTextSingle(c, x, y, Gravity.CENTER, Cfg_SclStr1, p);
				y		= rc.centerY()		;	c.drawLine(l, y, r, y, p);
				Utils.DrawTextSingle(c, x, y, Gravity.CENTER, Cfg_SclStr2, p);
				y		= rc.bottom - 1		;	c.drawLine(l, y, r, y, p);
				Utils.DrawTextSingle(c, x, y, Gravity.CENTER, Cfg_SclStr3, p);
		}
	}
	private			void	Up_RenderBodyGrp(Canvas c, Paint p, Pux_Dev Pux)
	{	final Rect	rc	= UpBodyGrpRect;
		final Rect	rc2	= UpBodyUniRect;
		Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Color.BLUE)), true, p);
		int	y,Thk;
			// Fill height is proportional to Now_Val over Cfg_Scl. With a height of 400, Now_Val
			// 30 and Cfg_Scl 100, y=120, so the red fill starts 120 px above the bottom.
			y = Math.round(rc.height() * mDoc.Now_Val / mDoc.Cfg_Scl);y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten(Color.RED), true, p);
			Utils.DrawRect(c, rc, Color.BLUE, false, p);

		// Threshold line thickness is 1% of the height, made odd and at least 3. A height of 400
		// gives 5; a height of 150 gives round(1.5)=2, then 3.
		Thk		= Math.max(3, Math.round(rc.height() * 0.01f) | 1);
		// Threshold lines are also shown while their value is being dragged, even if the threshold
		// is disabled.
		if(mDoc.Cfg_AboveEnb
		|| (mDoc.mDragCmd == AFragInfoPu1Exer.Cmd_LoAboveVal)
		){	y		= Math.round(rc.height() * mDoc.Cfg_AboveVal / mDoc.Cfg_Scl);
			y		= rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc2.left, y - Thk / 2, rc2.right, y + Thk / 2 + 1, Color.RED, true, p);
		}
		if(mDoc.Cfg_BelowEnb
		|| (mDoc.mDragCmd == AFragInfoPu1Exer.Cmd_LoBelowVal)
		){	y		= Math.round(rc.height() * mDoc.Cfg_BelowVal / mDoc.Cfg_Scl);
			y		= rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, rc2.left, y - Thk / 2, rc2.right, y + Thk / 2 + 1, Color.BLUE, true, p);
		}
	}
	/**
	 * Handles drags on this panel's own target by recording the active command in mDoc.mDragCmd,
	 * so the strips draw red during the drag; other controls go to the base class.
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
						// Cancel puts back the values saved at touch-down.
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
					// A vertical drag is mapped so that upward movement is positive. D is the
					// offset over half the control width: dragging 150 px on a 600 px wide control
					// gives 0.5.
					float	D	= DeltaX / (mCtrlRect.width() * 0.5f);
					if(Cmd == Cmd_UpGrp)
					{	D	= -D;
						// Scales from the touch-down snapshot rather than the live value, so
						// repeated Move events do not compound. The result is clamped to 2..400.
						mDoc.Cfg_Scl	= Utils.ConstrainI(2, 400, Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, D)));
					}
			}
		}else	return(super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd));
		return(false);
	}
	private			boolean	mDragMoving;
	private			boolean	mDragHorz	;
}
