/*
 * Shows a fading on-screen log. Write wraps each message to the inset screen rectangle and stamps
 * it with the window tick relative to Create. Render walks the lines from newest to oldest away
 * from the anchor edge, so each line fades in, holds, then fades out. It drops lines that have
 * expired or fall past the rectangle. Every member runs under the CLines lock, and Create must run
 * before Write or Render because it makes the Paint.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;

class AConsole
{
	final String	tag=getClass().getSimpleName();
	MainActivity	mActivity;
	AWindow			mWindow;
	int	ww,wh;
	float SpacingRatio=1.01f;
	float ATime=0.25f,STime=3f,DTime=0.5f;
	boolean	TopToBottom=false;
	boolean	LeftToRight=true;
	Paint		_p;
	RectF		CRect=new RectF();
	int			Anchor;
	float	StartX,StartY;
	float	TextSize;
	boolean	mEnabled=true;
	long	mWindowTickStart;
	/**
	 * One message with its wrap break positions and the time it was written.
	 */
	static	class AConsoleLine
	{
		float	Time;
		String	Line;
		int[]	LineEnds;
		int		LineCount;
	}
	final SparseArray<AConsoleLine> CLines=new SparseArray<AConsole.AConsoleLine>();
	int		CLineId,CLineIdStart;
	AConsole(MainActivity _Activity)
	{
		synchronized (CLines)
		{
			mActivity=_Activity;
			mWindow=mActivity.mWindow;
			ww=mWindow.WinW;
			wh=mWindow.WinH;
	}	}
	void	Clear()
	{
		synchronized (CLines)
		{
		CLines.clear();
		CLineIdStart=0;
		CLineId=0;
	}	}
	void	Create()
	{
		synchronized (CLines)
		{
		_p=new Paint(Paint.ANTI_ALIAS_FLAG);
		_p.setTypeface(MainActivity.mTypefaceB.get());
		TextSize=wh*0.02f;
		_p.setTextSize(TextSize);
		CRect.set(0,0,ww,wh);
		float Inset=wh*0.005f;
		CRect.inset(Inset,Inset);
		Anchor=0;
		if (TopToBottom)
		{
			Anchor|=Utils.YAnc0;
			StartY=CRect.top;
		}
		else
		{
			Anchor|=Utils.YAnc1;
			StartY=CRect.bottom;
		}
		if (LeftToRight)
		{
			Anchor|=Utils.XAnc0;
			StartX=CRect.left;
		}
		else
		{
			Anchor|=Utils.XAnc1;
			StartX=CRect.right;
		}
		// Clear resets the ids, and the tick base sets time zero for the line timestamps.
		Clear();
		mWindowTickStart=mWindow.mNormalTick;
		This=this;
	}	}
	void	Destroy()
	{
		synchronized (CLines)
		{
		This=null;
		Clear();
	}	}
	void	SetEnabled(boolean Enable)
	{
		synchronized (CLines)
		{
		mEnabled=Enable;
		if (!mEnabled)
		{Clear();}
	}	}
	void	Write(String Line)
	{
		synchronized (CLines)
		{
		if (!mEnabled)
		{return;}
		Paint	p=_p;
		// Longer messages are cut to 256 characters plus "...".
		if (Line.length()>256)
		{Line=Line.substring(0, 256)+"...";}
		AConsoleLine	CLine=new AConsoleLine();
		CLine.Line=Line;
		// The break positions go into a shared 256-slot scratch array and are copied out to fit
		// the line count.
		CLine.LineCount=Utils.BreakText(Line, 0, Line.length(), CRect.width(), __LineEnds, p);
		CLine.LineEnds=new int[CLine.LineCount];
		System.arraycopy(__LineEnds, 0, CLine.LineEnds, 0, CLine.LineCount);
		// The tick difference divided by 1000 gives the same scale as ATime, STime and DTime.
		CLine.Time=(mWindow.mNormalTick-mWindowTickStart)/1000f;
		CLines.append(CLineId++,CLine);
	}	}
	private final int[]	__LineEnds=new int[256];
	void	Render(Canvas c)
	{
		synchronized (CLines)
		{
		if (!mEnabled)
		{return;}
		Paint	p=_p;
		float	Time=(mWindow.mNormalTick-mWindowTickStart)/1000f;
		float	a;
		int		iLine,AlphaMask;
		float x=StartX;
		float y=StartY;
		float Shift=TextSize*0.1f;
		AConsoleLine	CL;
		float	Elap;
		boolean	OutOfScope=false;
		float LineStepY=TextSize*SpacingRatio;
		int CLineIdMinAlive=CLineId;
		for (iLine=CLineId-1;iLine>=CLineIdStart;iLine--)
		{
			CL=CLines.get(iLine);
			if (CL==null)
			{continue;}
			// Once a line has passed the rectangle edge, every older line is removed.
			if (OutOfScope)
			{CLines.remove(iLine);continue;}
			Elap=Time-CL.Time;
			// A line lives 3.75: it fades in for 0.25, holds until 3.25, then fades out. At 3.5, a
			// is 0.5.
			if (Elap<ATime)
			{a=(Elap-0)/ATime;}
			else
			if (Elap<ATime+STime)
			{a=1;}
			else
			if (Elap<ATime+STime+DTime)
			{a=1-(Elap-(ATime+STime))/DTime;}
			else
			{CLines.remove(iLine);continue;}
			CLineIdMinAlive=iLine;
			// Scaling by 128 caps the alpha at about half opacity.
			AlphaMask=Utils.GetAlphaMask(Math.round(a*128));
			//Shadow
			p.setColor(AlphaMask&0xFF000000);
			Utils.DrawTextMulti2(c,x+Shift,y+Shift,Anchor,CL.Line,CL.LineEnds,CL.LineCount,SpacingRatio,p);
			p.setColor(AlphaMask);
			Utils.DrawTextMulti2(c,x,y,Anchor,CL.Line,CL.LineEnds,CL.LineCount,SpacingRatio,p);
			if (TopToBottom)
			{
				y+=CL.LineCount*LineStepY;
				if (y>=CRect.bottom)
				{OutOfScope=true;}
			}
			else
			{
				y-=CL.LineCount*LineStepY;
				if (y<CRect.top)
				{OutOfScope=true;}
			}
		}
		// Later renders start from the oldest line still alive. If none is alive, this is CLineId,
		// so only new lines are scanned.
		CLineIdStart=CLineIdMinAlive;
	}	}
	static	AConsole	This;
}
