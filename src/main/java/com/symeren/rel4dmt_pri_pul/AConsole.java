/*
 * Shows log lines on screen that fade in, stay for a while and fade out. Write wraps each line to
 * the inset window width and stamps it with the time since Create. Render draws the newest line
 * first from the start corner and stacks older lines away from it. It removes lines that have
 * expired or pass the edge. Every method locks CLines, so Write and Render can run on different
 * threads. Create must run before Write or Render, because it builds the paint and the geometry.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;

class AConsole
{
	final String tag = this.getClass().getSimpleName();
	static class AConsoleLine
		{
			String Line;
			int LineCount;
			int[] LineEnds;
			float Time;
		}
	MainActivity mActivity;
	AWindow mWindow;
	int ww, wh;
	boolean TopToBottom = false;
	boolean LeftToRight = true;
	float StartX, StartY;
	int Anchor;
	float SpacingRatio = 1.01f;
	float TextSize;
	int CLineIdStart;
	/**
	 * Set to the live console by Create and cleared by Destroy.
	 */
	static AConsole This;
	long mWindowTickStart;
	Paint _p;
	RectF CRect = new RectF();
	/**
	 * Fade-in, hold and fade-out times, in the same units as AConsoleLine.Time.
	 */
	float ATime = 0.25f, STime = 3.0f, DTime = 0.5f;
	boolean mEnabled = true;
	final SparseArray<AConsoleLine> CLines = new SparseArray<>();
	int CLineId;
    /**
     * Scratch buffer for BreakText, shared by Write calls under the lock; each line's ends are
     * copied out of it.
     */
    private final int[] __LineEnds = new int[256];

	AConsole(MainActivity _Activity)
	{
		synchronized (CLines)
		{
			mActivity = _Activity;
			mWindow   = mActivity.mWindow;
			ww = mWindow.WinW;
			wh = mWindow.WinH;
		}
	}

	void Clear()
	{
		synchronized (CLines)
		{
			CLines.clear();
			CLineId = CLineIdStart = 0;
		}
	}

	void Create()
	{
		synchronized (CLines)
		{
			_p = new Paint(Paint.ANTI_ALIAS_FLAG);
			_p.setTypeface(MainActivity.mTypefaceB.get());
			TextSize = wh * 0.02f;
			_p.setTextSize(TextSize);
			CRect.set(0, 0, ww, wh);
			float Inset = (wh * 0.005f);
			CRect.inset(Inset, Inset);
			Anchor = 0;
			if (TopToBottom)
			{
				Anchor |= Utils.YAnc0; // top
				StartY = CRect.top;
			}
			else
			{
				Anchor |= Utils.YAnc1; // bottom
				StartY = CRect.bottom;
			}
			if (LeftToRight)
			{
				Anchor |= Utils.XAnc0; // left
				StartX = CRect.left;
			}
			else
			{
				Anchor |= Utils.XAnc1; // right
				StartX = CRect.right;
			}
			Clear();
			mWindowTickStart = mWindow.mNormalTick;
			This = this;
		}
	}

	void Destroy()
	{
		synchronized (CLines)
		{
			This = null;
			Clear();
		}
	}

	void SetEnabled(boolean Enable)
	{
		synchronized (CLines)
		{
			mEnabled = Enable;
			if (mEnabled == false)
				Clear();
		}
	}

	void Write(String Line)
	{
		synchronized (CLines)
		{
			if (mEnabled)
			{
				Paint p = _p;
				{
					// Lines longer than 256 characters are cut to 256 plus an ellipsis.
					if (Line.length() > 256)
						Line = Line.substring(0, 256) + "...";
					AConsoleLine CLine = new AConsoleLine();
					{
						CLine.Line = Line;
						CLine.LineCount = Utils.BreakText(Line, 0, Line.length(), CRect.width(), __LineEnds, p);
						CLine.LineEnds = new int[CLine.LineCount];
						System.arraycopy(__LineEnds, 0, CLine.LineEnds, 0, CLine.LineCount);
						// The tick count since Create, divided by 1000.
						CLine.Time = (mWindow.mNormalTick - mWindowTickStart) / 1000.0f;
					}
					CLines.append(CLineId++, CLine);
				}
			}
		}
	}

	void Render(Canvas c)
	{
		synchronized (CLines)
		{
			if (mEnabled)
			{
				Paint p = _p;
				{
					float Time = (mWindow.mNormalTick - mWindowTickStart) / 1000.0f;
					float x = StartX;
					float y = StartY;
					final float Shift = TextSize * 0.1f;
					final float LineStepY = TextSize * SpacingRatio;
					// Walks from the newest id down; CLineIdMinAlive ends at the oldest drawn
					// line, so the next pass starts there and skips removed ids.
					int CLineIdMinAlive = CLineId;
					boolean OutOfScope = false;
					for (int iLine = (CLineId - 1); iLine >= CLineIdStart; iLine--)
					{
						AConsoleLine CL = CLines.get(iLine);
						if (CL == null)
							continue;
						if (OutOfScope == false)
						{
							float a;
							{
								float Elap = Time - CL.Time;
								// With the defaults, an elapsed time of 0.1 gives alpha 0.4 and
								// 3.5 gives 1-(3.5-3.25)/0.5 = 0.5; after 3.75 the line is
								// removed.
								if (Elap < ATime)
									a = (Elap - 0) / ATime;
								else if (Elap < (ATime + STime))
									a = 1;
								else if (Elap < (ATime + STime + DTime))
									a = 1.0f - (Elap - (ATime + STime)) / DTime;
								else
								{
									CLines.remove(iLine);
									continue;
								}
							}
							CLineIdMinAlive = iLine;
							{
								// Alpha peaks at 128, about half opacity; the shadow is drawn
								// first, offset by a tenth of the text size, so the text sits on
								// top.
								int AlphaMask = Utils.GetAlphaMask(Math.round(128 * a));
								p.setColor(0xFF000000 & AlphaMask); // shadow
								Utils.DrawTextMulti2(c, x + Shift, y + Shift, Anchor, CL.Line, CL.LineEnds, CL.LineCount, SpacingRatio, p);
								p.setColor(0xFFFFFFFF & AlphaMask); // text
								Utils.DrawTextMulti2(c, x, y, Anchor, CL.Line, CL.LineEnds, CL.LineCount, SpacingRatio, p);
							}
							// Once the stack passes the inset edge, every older line is removed
							// instead of drawn.
							if (TopToBottom)
							{
								y += CL.LineCount * LineStepY;
								if (y >= CRect.bottom)
									OutOfScope = true;
							}
							else
							{
								y -= CL.LineCount * LineStepY;
								if (y < CRect.top)
									OutOfScope = true;
							}
						}
						else {CLines.remove(iLine);}
					}
					CLineIdStart = CLineIdMinAlive;
				}
			}			
		}
	}
}
