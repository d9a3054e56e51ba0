/*
 * Draws an on-screen log overlay. Write wraps a line to the console width and stores it with a
 * timestamp, and Render draws lines newest first from the anchored edge. Each line fades in over
 * ATime, holds for STime, fades out over DTime and is then removed. All methods lock CLines, so
 * writes from other threads cannot interleave with rendering. Create must run before Write or
 * Render, since it sets the paint, text size, rectangle and anchor; it also publishes the instance
 * in This, which Destroy clears.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;

class AConsole
{
    final String tag = this.getClass().getSimpleName();
    MainActivity mActivity;
    AWindow mWindow;
    int ww, wh;

    int Anchor;
    boolean TopToBottom = false;
    boolean LeftToRight = true;

    Paint _p;
    float StartX, StartY;
    /**
     * CLineId is the next id to assign, and CLineIdStart is the oldest id that may still be alive;
     * Render scans downward between them.
     */
    int CLineId, CLineIdStart;
    float TextSize;
    RectF CRect = new RectF();
    float SpacingRatio = 1.01f;
    /**
     * Line timestamps are window ticks since Create divided by 1000.
     */
    long mWindowTickStart;
    /**
     * Fade-in, hold and fade-out durations, so a line lives 3.75 in total.
     */
    float ATime = 0.25f;
    float STime = 3.0f;
    float DTime = 0.5f;
    boolean mEnabled = true;
    final SparseArray<AConsoleLine> CLines =
    	(new SparseArray<AConsoleLine>());
    static AConsole This;

    /**
     * LineEnds holds the end offset of each wrapped segment of Line.
     */
    static class AConsoleLine
    {
        String Line;
        int LineCount;
        int[] LineEnds;
        float Time;
    }

    AConsole(MainActivity _Activity)
    {
        synchronized(CLines)
        {
            mActivity = _Activity;
            mWindow = mActivity.mWindow;
            ww = mWindow.WinW;
            wh = mWindow.WinH;
        }
    }
    void Clear()
    {
        synchronized(CLines)
        {
            CLines.clear();
            CLineIdStart = 0;
            CLineId = 0;
        }
    }
    void Create()
    {
        synchronized(CLines)
        {
            _p = new Paint(Paint.ANTI_ALIAS_FLAG);
            _p.setTypeface(MainActivity.mTypefaceB.get());
            // Text size is 2% of the window height and the margin is 0.5%.
            TextSize = wh * 0.02f;
            _p.setTextSize(TextSize);
            CRect.set(0, 0, ww, wh);
            final float Inset = (wh * 0.005f);
            CRect.inset(Inset, Inset);
            // anchor flags: vertical edge, then horizontal edge
            Anchor = 0;
            if(TopToBottom)
            {
                Anchor |= Utils.YAnc0;
                StartY = CRect.top;
            }
            else
            {
                Anchor |= Utils.YAnc1;
                StartY = CRect.bottom;
            }
            if(LeftToRight)
            {
                Anchor |= Utils.XAnc0;
                StartX = CRect.left;
            }
            else
            {
                Anchor |= Utils.XAnc1;
                StartX = CRect.right;
            }
            // Calling Clear inside the lock works because Java monitors are reentrant.
            Clear();
            mWindowTickStart = mWindow.mNormalTick;
            This = this;
        }
    }
    void Destroy()
    {
        synchronized(CLines)
        {
            This = null;
            Clear();
        }
    }

    void SetEnabled(boolean Enable)
    {
        synchronized(CLines)
        {
            mEnabled = Enable;
            if(!mEnabled)
            {
                Clear();
            }
        }
    }
    /**
     * Ignores lines while disabled and truncates long ones to 256 characters plus "...". Wrapping
     * goes through the shared __LineEnds buffer, which the lock protects, and is then copied to a
     * right-sized array.
     */
    void Write(String Line)
    {
        synchronized(CLines)
        {
            if(!mEnabled)
            {
                return;
            }
            final Paint p = _p;
            if(Line.length() > 256)
            {
                Line = Line.substring(0, 256) + "...";
            }
            AConsoleLine CLine = new AConsoleLine();
            CLine.Line = Line;
            CLine.LineCount = Utils.BreakText(Line, 0, Line.length(),
                    CRect.width(),
                    __LineEnds, p);
            CLine.LineEnds = new int[CLine.LineCount];
            System.arraycopy(__LineEnds, 0, CLine.LineEnds, 0, CLine.LineCount);
            CLine.Time = (mWindow.mNormalTick - mWindowTickStart) / 1000.f;
            CLines.append(CLineId++, CLine);
        }
    }
    private final int[] __LineEnds = new int[256];
    void Render(Canvas c)
    {
        synchronized(CLines)
        {
            if(!mEnabled)
            {
                return;
            }
            final Paint p = _p;
            final float Time = (mWindow.mNormalTick - mWindowTickStart) / 1000.f;
            float x = StartX;
            float y = StartY;
            final float Shift = TextSize * 0.1f;
            final float LineStepY = (TextSize * SpacingRatio);
            int CLineIdMinAlive = CLineId;
            boolean OutOfScope = false;
            for(int iLine = (CLineId - 1); iLine >= CLineIdStart; iLine--)
            {
                final AConsoleLine CL = CLines.get(iLine);
                if(CL != null)
                {
                    if(OutOfScope)
                    {
                        CLines.remove(iLine);
                    }
                    else
                    {
                        final float Elap = Time - CL.Time;
                        float a;
                        if(Elap < ATime)
                        {
                            a = (Elap - 0.f) / ATime;
                        }
                        else if(Elap < ATime + STime)
                        {
                            a = 1.f;
                        }
                        else if(Elap < ATime + STime + DTime)
                        {
                            a = 1.f - ((Elap - (ATime + STime)) / DTime);
                        }
                        else
                        {
                            CLines.remove(iLine);
                            continue;
                        }
                        CLineIdMinAlive = iLine;
                        int AlphaMask = Utils.GetAlphaMask(Math.round(a * 128.f));
                        p.setColor(0xFF000000 & AlphaMask);
                        // A black copy offset by 10% of the text size is drawn first as a shadow
                        // under the white text.
                        Utils.DrawTextMulti2(c, x + Shift, y + Shift, Anchor, CL.Line, CL.LineEnds, CL.LineCount, SpacingRatio, p);
                        p.setColor(0xFFFFFFFF & AlphaMask);
                        Utils.DrawTextMulti2(c, x, y, Anchor, CL.Line, CL.LineEnds, CL.LineCount, SpacingRatio, p);
                        if(TopToBottom)
                        {
                            y += (CL.LineCount * LineStepY);
                            if(y >= CRect.bottom)
                            {
                                // Once the stack leaves the rectangle, every older line is removed
                                // on the rest of the scan.
                                OutOfScope = true;
                            }
                        }
                        else
                        {
                            y -= (CL.LineCount * LineStepY);
                            if(y < CRect.top)
                            {
                                OutOfScope = true;
                            }
                        }
                    }
                }
            } // for
            // Moves the start up to the oldest line still drawn, so expired ids below it are not
            // scanned again; if nothing was drawn it becomes CLineId.
            CLineIdStart = CLineIdMinAlive;
        }
    }
}
