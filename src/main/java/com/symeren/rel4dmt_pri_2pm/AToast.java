/*
 * Queues short on-screen messages and animates them as a stack of rounded boxes against the bottom
 * of the window. Show adds to the queue and Solo clears it first. Draw, called each frame, ages
 * every message by the elapsed time, drops expired ones and breaks new text into lines once. It
 * then eases a scroll position toward the newest id and paints each visible box with fade-in and
 * fade-out alpha. All queue state is static and guarded by the single Sync lock.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

/**
* a Toast
*/
class AToast {
//constants
    //colors
    private static final int MsgDefaultBColor = 0x88000000;
    private static final int MsgDefaultTColor = 0xffffffff;

    //time counts in ms
    private static final int MsgInnTime = 500;
    /**
     * Total lifetime in ms; a message is removed once its age reaches this, and the final
     * MsgOutTime of it is the fade-out.
     */
    private static final int MsgKeep = 2500;
    private static final int MsgOutTime = 500;

    //dir
    private static final boolean MsgsAppearsFromTop = false;

//items
    static class Message {
        String MsgText;
        int MsgId;
        /**
         * Age in ms, advanced by Draw each frame.
         */
        int MsgTime;
        int MsgBColor;
        int MsgTColor;
        int MsgNumLines;
        int[] MsgLineEnds;
    };

    /**
     * Next id to hand out, and also the target that MsgIdScroll eases toward.
     */
    private static int MsgIdGen;
    /**
     * Fractional scroll position in message ids; its integer part picks the message that is partly
     * scrolled in.
     */
    private static float MsgIdScroll;
    private static long MsgPrevTick;
    private static ArrayList<Message> MsgArray = new ArrayList<Message>();
    private static Paint MsgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch buffer for line ends, copied into an exact-size array for each message.
     */
    private static int MsgLineEndsTmp[] = new int[64];

    private static final Object Sync = new Object();

    static void Reset() {
        synchronized (Sync) {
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

    /**
     * In solo mode the queue is cleared before adding, so only the new message remains; null text
     * adds nothing, but still clears in solo mode.
     */
    static void ShowComplex(boolean Solo, String Text, int BColor, int TColor)
    {
        if (Solo) {
            Clear();
        }

        if (Text != null) {
            synchronized (Sync) {
                Message m = new Message();
                // Ids rise by one per message, so the newest has the highest id.
                m.MsgId = MsgIdGen++;
                m.MsgText = Text;
                m.MsgBColor = BColor;
                m.MsgTColor = TColor;
                m.MsgTime = 0;
                m.MsgNumLines = 0; //not broken into lines yet
                MsgArray.add(m);
            }
        }
    }

    static void Clear() {
        synchronized (Sync) {
            MsgArray.clear();
        }
    }

    static private int[] MsgHeights = new int[128]; //grown when more are queued
    static void Draw(Canvas c, int ww, int wh) {
        synchronized (Sync) {
            //delta tick
            long NowMs = System.currentTimeMillis();
            long ElapsedLong = NowMs - MsgPrevTick;
            MsgPrevTick = NowMs;
            // Steps are capped at 100 ms, so a long pause, or the first frame while MsgPrevTick is
            // still 0, ages messages by at most 100 ms instead of expiring them at once.
            final int StepMs = ElapsedLong >= 100 ? 100 : (int)ElapsedLong;

            //dimension
            int NumMsgs = MsgArray.size();
            if (NumMsgs == 0) { return; }
            if (MsgHeights.length < NumMsgs) { MsgHeights = new int[NumMsgs]; }
            Paint p = MsgPaint;
            Typeface Oface = p.getTypeface();
            Typeface mTypefaceB = MainActivity.mTypefaceB.get();
            if (Oface != mTypefaceB) {
                p.setTypeface(mTypefaceB);
            }
            // Text size is 4% of the window height in landscape and of the width otherwise.
            float TextS = (AWindow.WinLandscape ? wh : ww) * 0.04f;
            p.setTextSize(TextS);
            final int MaxTextW = Math.round((AWindow.WinLandscape ? 0.6f : 0.85f) * ww);
            final float TextSpacing = TextS * 1.1f;
            final float TextGap = TextS * 0.1f;

            //get heights
            final int RectInnW = Math.round(TextS);
            final int RectW = RectInnW + MaxTextW + RectInnW;

            final int RectInnH = Math.round(TextS * 0.75f);
            final int RectGapH = Math.round(TextS * 0.25f);
            int TotalH = 0;
            // Here i advances only when the message is kept, because removing it shifts the next
            // message into slot i.
            for (int i = 0; i < NumMsgs;) {
                Message m = MsgArray.get(i);
                m.MsgTime += StepMs;

                //purge?
                if (m.MsgTime >= MsgKeep) {
                    MsgArray.remove(i);
                    NumMsgs--;
                    continue;
                }

                if (m.MsgNumLines == 0) {
                    //break message
                    m.MsgNumLines = Utils.BreakText(m.MsgText, 0, m.MsgText.length(), MaxTextW, MsgLineEndsTmp, p);
                    m.MsgLineEnds = new int[m.MsgNumLines];
                    System.arraycopy(MsgLineEndsTmp, 0, m.MsgLineEnds, 0, m.MsgNumLines);
                }

                // Lines are spaced 1.1 text sizes apart with the trailing gap removed, e.g. 3
                // lines at size 40 give round(132 - 4) = 128.
                int TextH = Math.round((m.MsgNumLines * TextSpacing) - TextGap);
                // A slot adds a gap above the box to the box's inner padding above and below the
                // text.
                MsgHeights[i] = RectGapH + RectInnH + TextH + RectInnH;
                TotalH += MsgHeights[i];

                i++;
            }

            //nothing to do?
            if (NumMsgs == 0) {
                //recover typeface
                if (Oface != mTypefaceB) {
                    p.setTypeface(Oface);
                }
                return;
            }

            //init scroller
            {
                // Each frame closes a third of the distance to MsgIdGen and snaps once within
                // 0.005, e.g. from 0 toward 1 the position goes 0.333, 0.555 and so on.
                final float ScrTarget = MsgIdGen;
                final float ScrDelta = ScrTarget - MsgIdScroll;
                if (Math.abs(ScrDelta) <= 0.005f) {
                    MsgIdScroll = ScrTarget;
                } else {
                    MsgIdScroll += 0.333f * ScrDelta;
                }
            }

            int ScrIdI = (int)Math.floor(MsgIdScroll);
            final float ScrIdF = MsgIdScroll - ScrIdI;

            //get offset of ScrIdStart
            int VisibleH = 0;
            // Sums the heights of messages with ids below the scroll integer, plus the scrolled
            // fraction of the message at that id; the float product is truncated by the compound
            // assignment.
            for (int i = 0; i < NumMsgs; i++) {
                Message m = MsgArray.get(i);
                if (m.MsgId < ScrIdI) {
                    VisibleH += MsgHeights[i];
                    continue;
                }
                if (m.MsgId == ScrIdI) {
                    //this message is partially scrolled in
                    VisibleH += MsgHeights[i] * ScrIdF;
                }
                break;
            }


            //draw
            int MsgT = wh - TotalH;
            MsgT += TotalH - VisibleH;

            for (int i = 0; i < NumMsgs; i++) {
                int MsgB = MsgT + MsgHeights[i];

                // Only boxes overlapping the window are painted, but MsgT still advances past
                // every message.
                if (MsgT < wh && MsgB > 0) {
                    Message m = MsgArray.get(i);

                    //fade?
                    float Fade;
                    // Alpha ramps up over the first 500 ms and down over the last 500 ms, e.g. age
                    // 2250 gives 1 - 250/500 = 0.5 before easing.
                    if (m.MsgTime < MsgInnTime) {
                        Fade = (float) m.MsgTime / MsgInnTime;
                    } else {
                        int OutElap = m.MsgTime - (MsgKeep - MsgOutTime);
                        if (OutElap > 0) {
                            Fade = 1f - (float) OutElap / MsgOutTime;
                        } else {
                            Fade = 1f;
                        }
                    }
                    if (Fade != 1f) {
                        Fade = Utils.AddTransition(Utils.Transition.DECELERATE, Fade);
                    }
                    int Alpha1 = Math.round((m.MsgTColor >>> 24) * Fade);
                    // The box alpha is scaled by a further 0.75, e.g. the default background alpha
                    // 0x88 (136) fully faded in becomes 102.
                    int Alpha2 = Math.round((m.MsgBColor >>> 24) * Fade * 0.75f);

                    //draw block
                    int TextH = Math.round((m.MsgNumLines * TextSpacing) - TextGap);
                    int RectH = RectInnH + TextH + RectInnH;

                    // Boxes are centred horizontally at one fixed width, whatever their text
                    // length.
                    final int RectL = (ww - RectW) / 2;

                    final int RectT = MsgT;


                    Utils.DrawRound(c, RectL, RectT, RectL + RectW, RectT + RectH, RectInnH, (Alpha2 << 24) | (0x00ffffff & m.MsgBColor), true, p);

                    //set alpha
                    p.setColor((Alpha1 << 24) | 0x00ffffff & m.MsgTColor);

                    Utils.DrawTextMulti2(c, ww * 0.5f, RectT + RectInnH, Utils.UAncH0, m.MsgText, m.MsgLineEnds, m.MsgNumLines, 1.1f, p);
                }


                MsgT = MsgB;
            }

            //recover typeface
            if (Oface != mTypefaceB) {
                p.setTypeface(Oface);
            }
        }
    }
}
