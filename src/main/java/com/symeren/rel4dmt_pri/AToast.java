/*
 * Queues short messages under one lock and draws them each frame as rounded boxes, centred
 * horizontally and stacked from the bottom. Draw ages each message by the capped frame time, drops
 * expired ones and wraps text once per message. It fades messages in and out and eases a scroll
 * position toward the newest id, so new messages slide up into view. Solo clears the queue before
 * adding.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

class AToast {

	/**
	 * When false, vertical placement comes from the scroll offset; when true, the stack starts at
	 * the top edge.
	 */
	private static final boolean MsgsAppearsFromTop=false;

	private static final int MsgDefaultBColor=0x88000000;
	private static final int MsgDefaultTColor=0xFFFFFFFF;

	static class Message
		{
		int MsgId;
		String MsgText;
		int MsgBColor;
		int MsgTColor;

		int MsgTime;
		int MsgNumLines;
		int[] MsgLineEnds;
		}

	/**
	 * Lifetime in milliseconds: a message fades in over its first 500, stays fully shown, then
	 * fades out over the last 500 of 2500.
	 */
	private static final int MsgKeep=2500,MsgInnTime=500,MsgOutTime=500;

	private static ArrayList<Message> MsgArray=new ArrayList<Message>();
	private static int MsgIdGen;
	/**
	 * Fractional message id the stack has scrolled to; each frame it chases MsgIdGen.
	 */
	private static float MsgIdScroll;

	private static long MsgPrevTick;

	private static Paint MsgPaint=new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Scratch buffer that receives line ends from BreakText before they are copied into an
	 * exact-size array per message.
	 */
	private static int[] MsgLineEndsTmp=new int[64];

	private static final Object Sync=new Object();

	static void Reset()
		{
		synchronized(Sync)
			{
			MsgIdGen=0;
			MsgIdScroll=0;
			Clear();
			}
		}

	static void Show(String Text)
		{ShowEx(Text,MsgDefaultBColor,MsgDefaultTColor);}

	static void ShowEx(String Text,int TColor)
		{ShowEx(Text,MsgDefaultBColor,TColor);}

	static void ShowEx(String Text,int BColor,int TColor)
		{ShowComplex(false,Text,BColor,TColor);}

	static void Solo(String Text)
		{SoloEx(Text,MsgDefaultBColor,MsgDefaultTColor);}

	static void SoloEx(String Text,int TColor)
		{SoloEx(Text,MsgDefaultBColor,TColor);}

	static void SoloEx(String Text,int BColor,int TColor)
		{ShowComplex(true,Text,BColor,TColor);}

	static void ShowComplex(boolean Solo,String Text,int BColor,int TColor)
		{
		// Clear takes Sync itself, so it runs before the lock below is taken.
		if(Solo)
			Clear();

		if(Text!=null)
			{
			synchronized(Sync)
				{
				Message m=new Message();
				m.MsgId=MsgIdGen++;
				m.MsgText=Text;
				m.MsgBColor=BColor;
				m.MsgTColor=TColor;
				m.MsgTime=0;
				m.MsgNumLines=0;
				MsgArray.add(m);
				}
			}
		}

	static void Clear()
		{
		synchronized(Sync)
			{
			MsgArray.clear();
			}
		}

	private static int[] MsgHeights=new int[128];

	static void Draw(Canvas c,int ww,int wh)
		{
		synchronized(Sync)
			{
			long NowMs=System.currentTimeMillis();
			long ElapsedLong=NowMs-MsgPrevTick;
			MsgPrevTick=NowMs;
			// Capping at 100 ms means a long pause between frames, or the first call while
			// MsgPrevTick is still 0, ages messages by at most 100 ms per frame.
			if(ElapsedLong>=100)
				ElapsedLong=100;
			int ElapsedCap=(int)ElapsedLong;

			int NumMsgs=MsgArray.size();
			if(NumMsgs!=0)
				{
				Paint p=MsgPaint;
				Typeface Oface=p.getTypeface();
				Typeface mTypefaceB=MainActivity.mTypefaceB.get();
				if(Oface!=mTypefaceB)
					p.setTypeface(mTypefaceB);

				float TextS=(AWindow.WinLandscape ? wh : ww)*.04f;
				p.setTextSize(TextS);
				int MaxTextW=Math.round((AWindow.WinLandscape ? .6f : .85f)*ww);
				float TextSpacing=TextS*1.1f,TextGap=TextS*.1f;
				int RectInnW=Math.round(TextS);
				int RectW=RectInnW+MaxTextW+RectInnW;
				int RectInnH=Math.round(.75f*TextS);
				int RectGapH=Math.round(.25f*TextS);

				int TotalH=0;
				if(MsgHeights.length<NumMsgs)
					MsgHeights=new int[NumMsgs];
				for(int i=0;i<NumMsgs;i++)
					{
					Message m=MsgArray.get(i);
					m.MsgTime+=ElapsedCap;
					if(m.MsgTime>=MsgKeep)
						{
						// Removing shifts later entries down, so i and NumMsgs step back to
						// recheck the same index.
						MsgArray.remove(i);
						i--;
						NumMsgs--;
						continue;
						}
					// Line breaks are computed once, on first draw, using the width of the window
					// at that moment.
					if(m.MsgNumLines==0)
						{
						m.MsgNumLines=Utils.BreakText(m.MsgText,0,m.MsgText.length(),MaxTextW,MsgLineEndsTmp,p);
						m.MsgLineEnds=new int[m.MsgNumLines];
						System.arraycopy(MsgLineEndsTmp,0,m.MsgLineEnds,0,m.MsgNumLines);
						}
					int TextH=Math.round(m.MsgNumLines*TextSpacing-TextGap);
					// Example: with TextS 40, spacing is 44, gap 4, inner height 30 and gap height
					// 10. Two lines give TextH 84 and a slot of 10+30+84+30=154.
					MsgHeights[i]=RectGapH+RectInnH+TextH+RectInnH;
					TotalH+=MsgHeights[i];
					}

				if(NumMsgs!=0)
					{
					float ScrTarget=MsgIdGen;
					float ScrDelta=ScrTarget-MsgIdScroll;
					// The scroll covers a third of the remaining distance each frame and snaps to
					// the target once within .005.
					if(Math.abs(ScrDelta)<=.005f)
						MsgIdScroll=ScrTarget;
					else
						MsgIdScroll+=.333f*ScrDelta;

					int ScrIdI=(int)Math.floor(MsgIdScroll);
					float ScrIdF=MsgIdScroll-ScrIdI;
					int VisibleH=0;
					// VisibleH adds the heights of messages whose id is below the integer scroll
					// position, plus the matching fraction of the message at that id.
					for(int i=0;i<NumMsgs;i++)
						{
						Message m=MsgArray.get(i);
						if(m.MsgId<ScrIdI)
							{
							VisibleH+=MsgHeights[i];
							continue;
							}
						if(m.MsgId==ScrIdI)
							VisibleH+=(int)(ScrIdF*MsgHeights[i]);
						break;
						}

					// This works out to a first top of wh-VisibleH. Messages whose ids the scroll
					// has not reached sit below the bottom edge until it catches up.
					int MsgT=wh-TotalH;
					if(MsgsAppearsFromTop)
						MsgT=0;
					else
						MsgT+=TotalH-VisibleH;

					for(int i=0;i<NumMsgs;i++)
						{
						int MsgB=MsgT+MsgHeights[i];
						// Off-screen messages are skipped, but MsgT still advances so later ones
						// keep their place.
						if(MsgT>=wh || MsgB<=0)
							{
							MsgT=MsgB;
							continue;
							}

						float a;
						Message m=MsgArray.get(i);
						if(m.MsgTime<MsgInnTime)
							a=(float)m.MsgTime/(float)MsgInnTime;
						else
							{
							// fade out during the last MsgOutTime ms of the message's lifetime
							int OutElap=(m.MsgTime-(MsgKeep-MsgOutTime));
							// Example: at MsgTime 2250, OutElap is 250, so alpha is 0.5 before
							// easing.
							if(OutElap>0)
								a=1-((float)OutElap)/((float)MsgOutTime);
							else
								a=1;
							}
						if(a!=1)
							a=Utils.AddTransition(Utils.Transition.DECELERATE,a);

						int Alpha1=Math.round((m.MsgTColor>>>24)*a);
						// The background alpha is scaled by a further .75, so the box stays more
						// transparent than the text.
						int Alpha2=Math.round((m.MsgBColor>>>24)*a*.75f);

						int TextH=Math.round(m.MsgNumLines*TextSpacing-TextGap);
						int RectH=RectInnH+TextH+RectInnH;
						int RectL=(ww-RectW)/2;
						int RectT=MsgT;
						Utils.DrawRound(c,
							RectL,RectT,RectL+RectW,RectT+RectH,
							RectInnH,
							(Alpha2<<24)|(m.MsgBColor&0x00FFFFFF),true,
							p);
						p.setColor((Alpha1<<24)|(m.MsgTColor&0x00FFFFFF));
						Utils.DrawTextMulti2(c,ww*.5f,
							RectT+RectInnH,
							1,
							m.MsgText,
							m.MsgLineEnds,m.MsgNumLines,
							1.1f,
							p);
						MsgT=MsgB;
						}
					}

				if(Oface!=mTypefaceB)
					p.setTypeface(Oface);
				}
			}
		}

	}
