/*
 * Keeps a static, lock-guarded list of toast messages and paints them each frame as centered
 * rounded boxes stacked from the bottom of the screen. The Show variants append a message; the
 * Solo variants clear the list first. Draw ages each message by the frame time, drops expired
 * ones, wraps new text once, eases the stack's scroll toward the newest id, and fades each box in
 * and out. Timing, expiry and scrolling all advance only inside Draw, so it must be called every
 * frame.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

class AToast
{
	static private final int           MsgDefaultBColor = 0x88000000;
	static private final int           MsgDefaultTColor = 0xFFFFFFFF;
	static private final boolean       MsgsAppearsFromTop = false;		// true for messages appears at top side of screen, false otherwise
	static private int                 MsgIdGen = 0; // gen message ids
	/**
	 * Fractional message id the stack is scrolled to; Draw eases it toward MsgIdGen.
	 */
	static private float               MsgIdScroll = 0f;
	static private ArrayList<Message>  MsgArray = new ArrayList<Message>();
	static private Paint               MsgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Total lifetime in ms; the fade-out starts at 2000 ms, so it ends exactly here.
	 */
	static private final int           MsgKeep = 2500;
	static private final int           MsgInnTime = 500; // 500ms to appear
	static private final int           MsgOutTime = 500; // 500ms to disappear
	/**
	 * Time of the previous Draw. Starting at 0 makes the first delta huge, which the 100 ms cap in
	 * Draw absorbs.
	 */
	static private long                MsgPrevTick = 0;
	/**
	 * Scratch buffer for line-break offsets; each message copies its own entries out of it once
	 * its line count is known.
	 */
	static private int[]               MsgLineEndsTmp = new int[64];

	static private final Object        Sync = new Object();

	/**
	 * MsgTime is the message's age in ms; a MsgNumLines of 0 means its text has not been wrapped
	 * yet.
	 */
	static class Message
	{
		int   MsgId;
		int   MsgTime;
		String MsgText;
		int   MsgBColor;
		int   MsgTColor;
		int   MsgNumLines;
		int   MsgLineEnds[];
	}

	static void Reset()
	{
		synchronized(Sync)
		{
			// Resetting the id counter together with the scroll keeps the scroll target and
			// position in step.
			MsgIdGen = 0;
			MsgIdScroll = 0;
			Clear();
		}
	}
	static void Show(String Text)
	{
		ShowEx(Text, MsgDefaultBColor, MsgDefaultTColor);
	}
	static void ShowEx(String Text, int TColor)
	{
		ShowEx(Text, MsgDefaultBColor, TColor);
	}
	static void ShowEx(String Text, int BColor, int TColor)
	{
		ShowComplex(false, Text, BColor, TColor);
	}
	static void Solo(String Text)
	{
		SoloEx(Text, MsgDefaultBColor, MsgDefaultTColor);
	}
	static void SoloEx(String Text, int TColor)
	{
		SoloEx(Text, MsgDefaultBColor, TColor);
	}
	static void SoloEx(String Text, int BColor, int TColor)
	{
		ShowComplex(true, Text, BColor, TColor);
	}
	static void ShowComplex(boolean Solo, String Text, int BColor, int TColor)
	{
		// A null Text adds nothing, though with Solo the list is still cleared.
		if(Solo) Clear();
		if(Text!=null)
		{
			synchronized (Sync)
			{
				Message m = new Message();
				// Ids rise by one per message and drive the scroll target in Draw.
				m.MsgId = MsgIdGen++;
				m.MsgText = Text;
				m.MsgBColor = BColor;
				m.MsgTColor = TColor;
				m.MsgTime = 0;
				m.MsgNumLines = 0;

				MsgArray.add(m);
			}
		}
	}
	static void Clear()
	{
		synchronized (Sync)
		{
			MsgArray.clear();
		}
	}
	/**
	 * Per-message box heights for the current frame; the array grows when there are more messages
	 * than slots.
	 */
	static private int[] MsgHeights = new int[128];
	static void Draw(Canvas c, int ww, int wh)
	{
		synchronized (Sync)
		{
			// check elapsed time
			long NowMs = System.currentTimeMillis(); long ElapsedLong = NowMs-MsgPrevTick; MsgPrevTick = NowMs;
			// The frame delta is capped at 100 ms, so a long pause ages messages by at most that
			// much.
			int E = ((ElapsedLong>=100) ? 100 : (int)ElapsedLong);

			// quit if no txt
			int NumMsgs = MsgArray.size();
			if(NumMsgs==0) return;
			if(MsgHeights.length<NumMsgs) MsgHeights = new int[NumMsgs];

			// setup text
			Paint p = MsgPaint;
			Typeface Oface = p.getTypeface(); // keep
			p.setTypeface(MainActivity.mTypefaceB.get());
			// Text size is 4% of the height in landscape and of the width otherwise, e.g. a 1080
			// px wide portrait screen gives 43.2 px.
			float TextS = 0.04f * (AWindow.WinLandscape ? wh : ww);
			p.setTextSize(TextS);
			//
			int MaxTextW = Math.round((AWindow.WinLandscape ? 0.60f : 0.85f)*ww);
			// measure the max rect size of messages
			final float LineHeight = 1.1f;
			final float LineSpacing = LineHeight*TextS;
			final float LineHeight_Padding = 0.1f*TextS;
			// now measure all messages
			final int RectInnW = Math.round(TextS);
			// Each box has one text size of horizontal padding per side, 0.75 text size of
			// vertical padding, and a 0.25 text size gap above it.
			final int Rect_PadW = RectInnW+RectInnW;
			final int RectW = Rect_PadW+MaxTextW;
			final int RectInnH = Math.round(0.75f*TextS);
			final int RectGapH = Math.round(0.25f*TextS);
			int TotalH = 0;
			for(int i=0;i<NumMsgs;i++)
			{
				// update message times
				Message m = MsgArray.get(i);
				m.MsgTime += E;
				if(m.MsgTime>=(MsgKeep))
				{
					// Removing an item shifts the later ones down, so the index steps back to
					// revisit this slot; this keeps MsgHeights aligned with the list.
					MsgArray.remove(i);
					NumMsgs--;
					i--;
					continue;
				}
				// get number of lines
				if(m.MsgNumLines==0)
				{
					// Text is wrapped only once per message and cached, using the paint and width
					// of the first frame it is drawn in.
					m.MsgNumLines = Utils.BreakText(m.MsgText, 0, m.MsgText.length(), MaxTextW, MsgLineEndsTmp, p);
					m.MsgLineEnds = new int[m.MsgNumLines];
					System.arraycopy(MsgLineEndsTmp,0,m.MsgLineEnds,0,m.MsgNumLines);
				}
				// get text height
				int TextH = Math.round(m.MsgNumLines*LineSpacing - LineHeight_Padding);
				// Each slot is gap + top padding + text + bottom padding. For example, TextS 40
				// with two lines gives text 2*44-4 = 84, so the slot is 10+30+84+30 = 154.
				MsgHeights[i] = RectGapH + RectInnH + TextH + RectInnH;
				TotalH += MsgHeights[i];
			}
			// Every message may have expired in the loop above, and the typeface must still be
			// restored.
			if(NumMsgs==0)
			{
				p.setTypeface(Oface); // restore
				return;
			}
			// smooth scroll messages effect
			{
				float FinalScroll = (float)MsgIdGen;
				float MoveScroll = FinalScroll-MsgIdScroll;
				// The scroll covers a third of the remaining distance each frame and snaps once
				// within 0.005. For example, going from 3 to 4 it passes 3.333, then 3.555.
				if(Math.abs(MoveScroll)<=0.005f)
				{
					MsgIdScroll = FinalScroll;
				}
				else
				{
					MsgIdScroll += 0.333f*MoveScroll;
				}
			}

			// split scroll into whole and fractional parts
			int ScrIdI = (int)(float)Math.floor(MsgIdScroll);
			float ScrIdF = MsgIdScroll-ScrIdI;

			// find scroll
			int VisibleH = 0;
			// VisibleH sums the full heights of messages whose ids are below the whole scroll
			// part, plus a fraction of the message equal to it. Once settled it equals TotalH. A
			// just-added message is not yet counted, so the stack starts shifted down by that
			// message's height and then slides up.
			for(int i=0;i<NumMsgs;i++)
			{
				Message m = MsgArray.get(i);
				if(m.MsgId<ScrIdI) { VisibleH += MsgHeights[i]; continue; }
				if(m.MsgId==ScrIdI) { VisibleH += (int)((float)MsgHeights[i]*ScrIdF); }
				break;
			}

			if(MsgsAppearsFromTop)
			{
				// reverse messages
				for(int i=0;i<(NumMsgs/2);i++)
				{
					Message Temp = MsgArray.get(i);
					MsgArray.set(i, MsgArray.get(NumMsgs-1-i));
					MsgArray.set(NumMsgs-1-i, Temp);
				}
			}
			int MsgT = (MsgsAppearsFromTop ? (0) : (wh-TotalH));
			// Measured from the bottom, the top edge is wh-TotalH, pushed down by the height not
			// yet scrolled into view.
			MsgT += (MsgsAppearsFromTop ? (VisibleH) : (TotalH-VisibleH));
			for(int i=0;i<NumMsgs;i++)
			{
				int MsgB = MsgT+MsgHeights[i];

				// Boxes wholly off-screen are skipped but still advance MsgT.
				if(MsgT >= wh || MsgB <= 0) { MsgT = MsgB; continue; }
				// now draw message
				Message m = MsgArray.get(i);
				float a = 1.0f;
				// Alpha ramps from 0 to 1 over the first 500 ms, stays at 1, then falls back to 0
				// between 2000 and 2500 ms; e.g. age 2250 gives 0.5 before easing.
				if(m.MsgTime<MsgInnTime)
				{
					a = (float)m.MsgTime/(float)MsgInnTime;
				}	
				else
				{
					int OutElap = m.MsgTime - (2000);
					if(OutElap>0)
					{
						a = (1.0f - (float)OutElap/(float)MsgOutTime);
					}
				}
				if(a!=1.0f)
				{
					a = Utils.AddTransition(Utils.Transition.DECELERATE, a);
				}
				// The fade scales each color's alpha byte, and the background's is further scaled
				// by 0.75; e.g. the default background alpha 0x88 = 136 becomes 102 at full
				// opacity.
				int TTA = Math.round((m.MsgTColor>>>24)*a);
				int BBA = Math.round((m.MsgBColor>>>24)*a*0.75f);
				// rounded background, then text
				int TextH = Math.round(m.MsgNumLines*LineSpacing - LineHeight_Padding);
				int RectH = RectInnH + TextH + RectInnH;
				int RectL = (ww-RectW)/2;
				int RectT = MsgT + 0;
				Utils.DrawRound(c, RectL, RectT, RectL+RectW, RectT+RectH, RectInnH, (BBA<<24)|(m.MsgBColor&0x00FFFFFF), true, p);
				p.setColor((TTA<<24)|(m.MsgTColor&0x00FFFFFF));
				Utils.DrawTextMulti2(c, 0.5f*ww, RectT + RectInnH, 1, m.MsgText, m.MsgLineEnds, m.MsgNumLines, 1.1f, p);
				MsgT = MsgB;
			}

			p.setTypeface(Oface); // restore
		}
	}
}
