/*
 * Static drawing helpers and shared style state for the app's flat or rounded push buttons,
 * labels, touch feedback circles and scroll bar thumbs on an Android Canvas. Create must run with
 * the window size before drawing, because it fixes the depth, rounding, blur threshold and clip
 * height that CmdButton reads. The Button and Label variants all funnel into one CmdButton, which
 * picks colors, optionally registers a hit rectangle, draws shadow and face, then lays out text
 * through BreakText and DrawBrokenText. Save and Load push and pop the current colors and text cap
 * on a fixed stack, so each Save needs a matching Load.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;

class ACtrlUtil
{
    /**
     * Shorter and longer window side in pixels, set by Create.
     */
    static int WinSSide;
    static int WinLSide;
    //--------------------

    static final int SaveStackMax = 16;

    /**
     * Index of the next free slot in the ss_ arrays; a Save at 16 throws overflow and a Load at 0
     * throws underflow.
     */
    static int SaveStackPos = 0;
    static float[] ss_mButtonMaxTextSize = new float[SaveStackMax];
    static int[] ss_ButtonFlatColor = new int[SaveStackMax];
    static int[] ss_ButtonPushColor = new int[SaveStackMax];
    static int[] ss_ButtonShadowColor = new int[SaveStackMax];
    static int[] ss_ButtonTextColor = new int[SaveStackMax];
    static int[] ss_LabelFlatColor = new int[SaveStackMax];
    static int[] ss_LabelTextColor = new int[SaveStackMax];

    /**
     * Current default style; LabelTextColor copies ButtonTextColor, which is initialized earlier
     * in the same declaration, so it starts as opaque black.
     */
    static int ButtonFlatColor = 0xFFE8E8E8,
               ButtonPushColor = 0xFFDDDDDD,
               ButtonShadowColor = 0x66000000,
               ButtonTextColor = 0xFF000000,
               LabelFlatColor = 0x00000000,
               LabelTextColor = ACtrlUtil.ButtonTextColor;
    /**
     * Upper cap on button text size; 32767 leaves the cap to the half-height limit in CmdButton
     * until changed.
     */
    static float mButtonMaxTextSize = 32767;
    /**
     * Window width and height; wh bounds the vertical extent of the flat-clip rectangle.
     */
    static int ww, wh;

    /**
     * Copies the seven style values into the slot at SaveStackPos, then advances it.
     */
    static void Save ()
    {
        if (SaveStackPos >= SaveStackMax)
            throw new RuntimeException("SaveStack overflow");
        int i = SaveStackPos++;

        ss_mButtonMaxTextSize[i] = mButtonMaxTextSize;
        ss_ButtonFlatColor[i] = ButtonFlatColor;
        ss_ButtonPushColor[i] = ButtonPushColor;
        ss_ButtonShadowColor[i] = ButtonShadowColor;
        ss_ButtonTextColor[i] = ButtonTextColor;
        ss_LabelFlatColor[i] = LabelFlatColor;
        ss_LabelTextColor[i] = LabelTextColor;
    }
    /**
     * Restores the most recently saved style, so nested Save/Load pairs unwind in reverse order.
     */
    static void Load ()
    {
        if (SaveStackPos <= 0)
            throw new RuntimeException("SaveStack underflow");
        int i = --SaveStackPos;

        mButtonMaxTextSize = ss_mButtonMaxTextSize[i];
        ButtonFlatColor = ss_ButtonFlatColor[i];
        ButtonPushColor = ss_ButtonPushColor[i];
        ButtonShadowColor = ss_ButtonShadowColor[i];
        ButtonTextColor = ss_ButtonTextColor[i];
        LabelFlatColor = ss_LabelFlatColor[i];
        LabelTextColor = ss_LabelTextColor[i];
    }
    //----------------------------------------------------------------------

    static void Destroy ()
    {
        // Both blur filters are cleared; the next GetBlurForCtrl call rebuilds them from the
        // ShortSide passed then.
        mBlurForCtrl = null;
        mBlurForMini = null;
    }

    //----------------------------------------------------------------------

    static void TouchCircle (Canvas c, Paint p, float x, float y, float Size, float Alpha)
    {
        // Alpha 0..1 becomes 0..255; zero or negative alpha draws nothing.
        final float
            r = Size * 0.5f;
        int iAlpha = Math.min(255, Math.round(Alpha * 255));
        if (iAlpha <= 0)
            return;
        if (iAlpha >= 192)
        {
            final float
                Off = Size * 0.025f;

            // Shadow alpha rises linearly from 0 at iAlpha 192 to 51 at iAlpha 255, so the black
            // shadow appears only for nearly opaque circles.
            int iAlphaShadow = (iAlpha - 192) * 51 / 63;
            p.setColor(iAlphaShadow << 24 | 0);
            c.drawCircle(x + Off, y + Off, 1.05f * r, p);
        }

        // White circle drawn over the offset shadow, using whatever style the caller left on the
        // paint.
        p.setColor(iAlpha << 24 | 0xFFFFFF);
        c.drawCircle(x, y, r, p);
    }

    //----------------------------------------------------------------------

    static void Create (int ww, int wh)
    {
        ACtrlUtil.ww = ww;
        ACtrlUtil.wh = wh;
        // Example: a 1080x1920 window gives WinSSide 1080, so depth and rounding caps are 5.4 px
        // and the mini-blur threshold is 32.4 px.
        WinSSide = Math.min(ww, wh);
        WinLSide = Math.max(ww, wh);

        ButtonMaxDepth = WinSSide * 0.005f;
        ButtonMaxRound = WinSSide * 0.005f;
        ButtonBlurShortDetect = WinSSide * 0.03f;

        // Derived from the window height, not the short side: 1920 gives 57.6.
        UiButtonMaxTextSize = (wh * 0.10f) * 0.30f;
    }

    //----------------------------------------------------------------------

    static class AdvBrokenText
    {
        /**
         * Result of BreakText; LineEnds holds one end offset per line in Text and NumLines says
         * how many entries are valid.
         */
        CharSequence Text;
        boolean FixedWidthFont;
        int[] LineEnds;
        int NumLines;
        float LogicalHorizChars;     // Widest line, in logical character widths
    }

    //----------------------------------------------------------------------

    static void BreakText (CharSequence Text,
                           AdvBrokenText Out,
                           boolean FixedWidthFont,
                           int[] LineEnds)
    {
        int Pos, Len;
        // A fresh 32-entry array is used when the caller supplies none.
        if (LineEnds == null)
            LineEnds = new int[32];
        Out.Text = Text;
        Out.FixedWidthFont = FixedWidthFont;
        Out.LineEnds = LineEnds;

        // Estimated width of one ASCII character relative to a non-ASCII one, which counts as 1.0.
        final float
            AsciiWidth = FixedWidthFont ? 0.5f : 0.6f;

        Pos = 0;
        Len = Text.length();

        // Utils.SplitStringLines2 fills LineEnds and returns the line count; Pos then walks from
        // one end offset to the next.
        int NumLines = Utils.SplitStringLines2(Text, Pos, Len, LineEnds);

        float
            LogicalHorizChars = 0;

        for (int Line = 0, End; Line < NumLines; Line++)
        {
            End = LineEnds[Line];
            // Skip leading line-break characters
            for (; Pos < End; Pos++)
            {
                char ch = Text.charAt(Pos);
                if (ch != '\r' && ch != '\n')
                    break;
            }
            // Lines made only of CR/LF characters add no width.
            if (Pos < End)
            {
                float
                    NumLogicalChars = 0;
                // Example: "OK" with FixedWidthFont true measures 1.0; "Save" with it false
                // measures 2.4.
                for (int i = Pos; i < End; i++)
                    NumLogicalChars += (Text.charAt(i) < 0x80) ? AsciiWidth : 1.0f;
                if (NumLogicalChars > LogicalHorizChars)
                    LogicalHorizChars = NumLogicalChars;
            }
            Pos = End;
        }

        Out.NumLines = NumLines;
        Out.LogicalHorizChars = LogicalHorizChars;
    }

    //----------------------------------------------------------------------

    static void DrawBrokenText (Canvas c, Paint p,
                                AdvBrokenText In,
                                float l, float t, float r, float b,
                                float InsetX, float InsetY,
                                float MaxTextSizeUser)
    {
        l += InsetX;
        r -= InsetX;
        t += InsetY;
        b -= InsetY;

        final float
            ExSpaceR = 0.10f,     // line spacing
            ExSpaceC = 0.025f;    // horizontal spacing

        float TextSize, MaxTextSizeVert, MaxTextSizeHorz;
        // Text size is the smaller of the per-line height share and the width share of the widest
        // line, each reduced by its spacing factor.
        MaxTextSizeVert = (b - t) / (float) In.NumLines / (1.0f + ExSpaceR);
        MaxTextSizeHorz = (r - l) / In.LogicalHorizChars / (1.0f + ExSpaceC);

        // Example: a 200x60 inner box, 2 lines, widest 4.0 gives vertical 27.27 and horizontal
        // 48.78, so 27.27 unless MaxTextSizeUser is lower.
        TextSize = Math.min(MaxTextSizeVert, MaxTextSizeHorz);
        if (TextSize > MaxTextSizeUser)
            TextSize = MaxTextSizeUser;
        p.setTextSize(TextSize);

        int Pos, End, Line;
        Pos = 0;
        In.Text.length();
        float cx;
        // Line pitch comes from the vertical limit, not the chosen size, so lines keep even slots
        // even when width shrinks the text.
        float lh = MaxTextSizeVert * (1.0f + ExSpaceR);
        // Full block height minus the spacing after the last line; Body0Y then centers that block
        // in the inset box.
        float ReqBodySpaceH = lh * In.NumLines - MaxTextSizeVert * ExSpaceR;

        float Body0Y;
        Body0Y = t + (b - t - ReqBodySpaceH) * 0.5f;

        // Centers the possibly smaller text inside its slot and adds the baseline offset
        // Utils.GetTextDrawYAnchorEx returns for this paint.
        float TextOutDraftY = (MaxTextSizeVert - TextSize) * 0.5f
                              + Utils.GetTextDrawYAnchorEx(0, 0, p);

        float BodyX = (l + r - 1.0f) * 0.5f;

        // Alignment is switched to CENTER so each line is drawn around BodyX, then restored to the
        // caller's value.
        Paint.Align
            OAlign = p.getTextAlign();
        p.setTextAlign(Paint.Align.CENTER);

        for (Line = 0; Line < In.NumLines; Line++)
        {
            End = In.LineEnds[Line];
            for (; Pos < End; Pos++)
            {
                char ch = In.Text.charAt(Pos);
                if (ch != '\r' && ch != '\n')
                    break;
            }
            if (Pos < End)
            {
                cx = BodyX;
                float
                    cy = Body0Y + Line * lh + TextOutDraftY;

                c.drawText(In.Text, Pos, End, cx, cy, p);
            }
            Pos = End;
        }
        p.setTextAlign(OAlign);
    }

    //----------------------------------------------------------------------
    // Elem ctrl

    static private final AdvBrokenText
        mButtonBrokenText = new AdvBrokenText();
    /**
     * Scratch layout shared by every button draw; CmdButton fills and reads it while holding a
     * lock on mButtonBrokenText.
     */
    static private final int[] mButtonTextLineEnds = new int[32];

    /**
     * Built lazily in GetBlurForCtrl from the first short side passed, and kept until Destroy.
     */
    static BlurMaskFilter
        mBlurForCtrl,
        mBlurForMini;

    static float
        UiButtonMaxTextSize,
        ButtonMaxDepth;         // relative to the window's short side

    static float
        ButtonMaxRound,
        ButtonBlurShortDetect;  // kui sellisest väiksem siis mBlurForMini

    //--------------------

    static BlurMaskFilter GetBlurForCtrl (float ShortSide)
    {
        // The radius depends on the ShortSide of this first call; later calls with other sizes
        // reuse these filters.
        if (mBlurForCtrl == null)
            mBlurForCtrl = new BlurMaskFilter(0.005f * ShortSide, BlurMaskFilter.Blur.NORMAL);

        if (mBlurForMini == null)
            mBlurForMini = new BlurMaskFilter(0.003f * ShortSide, BlurMaskFilter.Blur.NORMAL);

        // Controls whose short side is at or below ButtonBlurShortDetect get the smaller blur,
        // e.g. a 30 px button when the threshold is 32.4.
        return ShortSide <= ButtonBlurShortDetect ?
            mBlurForMini :
            mBlurForCtrl;
    }

    //-----------------------------------------------------------------

    static void Button (Canvas c, Paint p,
                        float l, float t, float r, float b,
                        CharSequence Text,
                        float Push)      // 0..1
    {
        // Cmd -1 with no UiRoot draws without registering a hit area.
        CmdButton(c, p, null, null, -1, l, t, r, b, Text, Push);
    }

    static void Label (Canvas c, Paint p,
                       float l, float t, float r, float b,
                       CharSequence Text)
    {
        // Default labels use LabelFlatColor, fully transparent at start, so no fill is drawn.
        Label(c, p, l, t, r, b, Text, LabelFlatColor, LabelTextColor);
    }

    /**
     * Set only for the duration of a Label call; it switches CmdButton to gray outline and gray
     * default text.
     */
    static private boolean
        mButtonHintLabel;

    /**
     * When true, the button face is clipped to columns mButtonHintFlatClipL..R across the full
     * window height.
     */
    static boolean
        mButtonHintFlatClip;
    static int
        mButtonHintFlatClipL, mButtonHintFlatClipR;

    static void CmdButton (Canvas c, Paint p,
                           UiSet UiRoot, ACtrl Ctrl, int Cmd,
                           float l, float t, float r, float b,
                           CharSequence Text,
                           float Push)      // 0..1
    {
        CmdButton(c, p,
            UiRoot, Ctrl, Cmd,
            l, t, r, b,
            Text,
            Push, ButtonFlatColor, ButtonShadowColor, ButtonTextColor);
    }

    static void Button (Canvas c, Paint p,
                        float l, float t, float r, float b,
                        CharSequence Text,
                        float Push,
                        int FlatColor, int ShadowColor, int TextColor)
    {
        CmdButton(c, p,
            null, null, -1, l, t, r, b,
            Text,
            Push, FlatColor, ShadowColor, TextColor);
    }

    static void Label (Canvas c, Paint p,
                       float l, float t, float r, float b,
                       CharSequence Text,
                       int FlatColor, int TextColor)
    {
        // Labels pass no shadow and zero push; the flag is cleared again right after the call.
        mButtonHintLabel = true;
        CmdButton(c, p,
            null, null, -1, l, t, r, b,
            Text,
            0, FlatColor, 0, TextColor);
        mButtonHintLabel = false;
    }

    //----------------------------------------------------------------------


    static   boolean
        SlickUi = true;


    /**
     * Pixel offsets for the flat look: shadow +1, face -2 when up and 0 when pushed, so the 3 px
     * gap closes to 1 px on press.
     */
    static int __SlickUi_PushOffset (boolean Shadow, boolean Pushed)
    {
        return Shadow ? 1 : Pushed ? 0 : -2;
    }


    static void CmdButton (Canvas c, Paint p,
                           UiSet UiRoot, ACtrl Ctrl, int Cmd,
                           float l, float t, float r, float b,
                           CharSequence Text,
                           float Push,      // 0..1
                           int FlatColor, int ShadowColor, int TextColor)
    {
        final float
            EPS = 0.0f;

        // Registration happens only on the first draw for a given Ctrl and Cmd, found by
        // UiRoot.FindFast.
        if (Cmd >= 0)
        {
            // Register the hit area once
            if (UiRoot != null && UiRoot.FindFast(Ctrl, Cmd) == null)
            {
                UiRoot.Add(new RectF(l, t, r, b), Ctrl, Cmd);
            }
        }

        float BtnShort, Round, Depth1, Depth2, Depth;
        float _x, _y, rx, ry, bw, bh;

        bw = r - l;
        bh = b - t;


        int
            FillColor;

        if (Push <= 0)
            FillColor = FlatColor;
        else
        {
            int
                PushColor;

            // Custom flat colors get a darkened press color via Utils.LerpColor toward black while
            // keeping their own alpha; the default flat color uses ButtonPushColor.
            if (FlatColor != ButtonFlatColor)
                PushColor = (0xFF000000 & FlatColor) | Utils.LerpColor(FlatColor, 0x000000, 13);
            else
                PushColor = ButtonPushColor;

            // Push between 0 and 1 blends flat and pressed colors through Utils.LerpColorAlpha.
            if (Push >= 1)
                FillColor = PushColor;
            else
                FillColor = Utils.LerpColorAlpha(FlatColor, PushColor, Push);
        }

        // Fully transparent fill is not drawn
        if ((0xFF000000 & FillColor) == 0)
            FillColor = 0x00000000;

        if (ShadowColor != 0)
        {
            // Shadow alpha scales from 75% at rest to 100% when pushed; default 0x66 gives 77 at
            // Push 0 and 102 at Push 1, and clamping covers Push outside 0..1.
            float
                ShadowAlpha = 0.75F + EPS + (0.25F - EPS) * Push;
            if (ShadowAlpha < 0) ShadowAlpha = 0;
            if (ShadowAlpha > 1) ShadowAlpha = 1;

            ShadowColor = (Math.round((ShadowColor >>> 24) * ShadowAlpha) << 24) |
                          (ShadowColor & 0xFFFFFF);
        }

        // Labels left at the default button text color are drawn in gray.
        if (mButtonHintLabel && TextColor == ButtonTextColor)
            TextColor = 0xFF888888;


        if (SlickUi)
        {
            // In this flat path the clip covers shadow, face, outline and text, and is undone
            // after the text.
            if (mButtonHintFlatClip)
            {
                c.save(Canvas.CLIP_SAVE_FLAG);
                c.clipRect(mButtonHintFlatClipL, 0, mButtonHintFlatClipR, wh);
            }

            int
                FlatOff;
            FlatOff = 0;

            // Without a shadow the face stays at offset 0, so labels are not shifted.
            if (ShadowColor != 0)
            {
                boolean Pushed = Push > 0;

                int
                    ShaOff,
                    FlaOff;

                ShaOff = __SlickUi_PushOffset(true, Pushed);
                FlaOff = __SlickUi_PushOffset(false, Pushed);

                FlatOff = FlaOff;

                Utils.DrawRect(c,
                    l + ShaOff, t + ShaOff, r + ShaOff, b + ShaOff,
                    ShadowColor, true, p);
            }

            if (FillColor != 0)
                Utils.DrawRect(c,
                    l + FlatOff, t + FlatOff, r + FlatOff, b + FlatOff,
                    FillColor, true, p);

            // Gray outline for labels, passed false where the fills pass true.
            if (mButtonHintLabel)
                Utils.DrawRect(c,
                    l + FlatOff, t + FlatOff, r + FlatOff, b + FlatOff,
                    0xFF888888, false, p);


            // The text box follows the face offset and is inset 5% of width and 10% of height,
            // with size capped at half the button height.
            if (Text != null && TextColor != 0)
            {
                float
                    tl = l + FlatOff,
                    tt = t + FlatOff,
                    tr = r + FlatOff,
                    tb = b + FlatOff;

                p.setColor(TextColor);

                // Layout and drawing stay inside one lock so another thread cannot overwrite the
                // shared scratch layout in between.
                synchronized (mButtonBrokenText)
                {
                    BreakText(Text, mButtonBrokenText, true, mButtonTextLineEnds);

                    DrawBrokenText(c, p,
                        mButtonBrokenText,
                        tl, tt, tr, tb,
                        bw * 0.05f,
                        bh * 0.10f,
                        Math.min(mButtonMaxTextSize, 0.5f * bh));
                }
            }

            if (mButtonHintFlatClip)
            {
                c.restore();
            }
        }
        else
        {
            // -----------------------------------------------------------------
            // Rounded button with blurred drop shadow

            BtnShort = Math.min(bw, bh);
            // Example with bh 100 and ButtonMaxDepth 5.4: Depth1 is 3, Depth2 0.3; at Push 0.5
            // Depth is 1.65 and Scale 0.99.
            Round = Math.min(ButtonMaxRound, 0.05f * BtnShort);
            Depth1 = Math.min(ButtonMaxDepth, 0.03f * bh);
            Depth2 = Depth1 * 0.1f;

            // Pressing shrinks the shadow drop toward a tenth, and Scale shrinks the button up to
            // 2% at Push 1.
            Depth = Depth1 + (Depth2 - Depth1) * Push;       // [Depth1..Depth2]
            float
                Scale = 1 + (-0.01999998f + EPS) * Push;

            _x = (l + r - 1) * 0.5f;
            _y = (t + b - 1) * 0.5f;
            // Step 0 draws the blurred shadow, step 1 the face and text, so the face paints over
            // the shadow.
            for (int Step = 0; Step < 2; Step++)
            {
                float
                    x = _x,
                    y = _y;

                if (Step == 0)
                {
                    rx = 0.5f * bw * Scale;
                    ry = 0.5f * bh * Scale;

                    if (ShadowColor != 0)
                    {
                        // The shadow is moved down by Depth and keeps the face's scaled size.
                        y += Depth;

                        BlurMaskFilter
                            mask;

                        mask = GetBlurForCtrl(BtnShort);

                        MaskFilter
                            OFilter;
                        // The caller's mask filter is restored after the shadow so the face and
                        // text are not blurred.
                        OFilter = p.getMaskFilter();
                        p.setMaskFilter(mask);

                        Utils.DrawRound(c, x - rx, y - ry, x + rx + 1, y + ry + 1,
                            Round * Scale,
                            ShadowColor, true, p);

                        p.setMaskFilter(OFilter);
                    }
                }
                else
                {
                    rx = 0.5f * bw * Scale;
                    ry = 0.5f * bh * Scale;

                    if (FillColor != 0 || mButtonHintLabel)
                    {
                        float
                            l_ = x - rx, t_ = y - ry,
                            r_ = x + rx + 1, b_ = y + ry + 1,
                            rFake_ = Round * Scale;

                        if (FillColor != 0)
                        {
                            // In this rounded path only the fill is clipped; outline and text are
                            // drawn unclipped.
                            if (mButtonHintFlatClip)
                            {
                                c.save(Canvas.CLIP_SAVE_FLAG);
                                c.clipRect(mButtonHintFlatClipL, 0, mButtonHintFlatClipR, wh);
                                Utils.DrawRound(c, l_, t_, r_, b_, rFake_, FillColor, true, p);
                                c.restore();
                            }
                            else
                                Utils.DrawRound(c, l_, t_, r_, b_, rFake_, FillColor, true, p);
                        }

                        if (mButtonHintLabel)
                            Utils.DrawRound(c, l_, t_, r_, b_, rFake_, 0xFF888888, false, p);
                    }

                    if (Text != null && TextColor != 0)
                    {
                        p.setColor(TextColor);

                        synchronized (mButtonBrokenText)
                        {
                            BreakText(Text, mButtonBrokenText, true, mButtonTextLineEnds);

                            DrawBrokenText(c, p,
                                mButtonBrokenText,
                                x - rx, y - ry, x + rx + 1, y + ry + 1,
                                bw * Scale * 0.05f,
                                bh * Scale * 0.10f,
                                Math.min(mButtonMaxTextSize, bh * Scale * 0.5f));
                        }
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------

    static void VScrollBar_Draw(Canvas c, Paint p,
                                int l, int t, int r, int b,
                                float Total,
                                float PageS,
                                float Value,
                                float Alpha)
    {
        // Defaults to a white thumb with shadow.
        VScrollBar_DrawEx(c, p, l, t, r, b, Total, PageS, Value, Alpha, 0xFFFFFFFF, true);
    }

    static void VScrollBar_DrawEx(Canvas c, Paint p,
                                  int l, int t, int r, int b,
                                  float Total,
                                  float PageS,
                                  float Value,
                                  float Alpha,
                                  int Color,
                                  boolean Shadow)
    {
        if (Alpha <= 0)
            return;
        int iAlpha = Math.min(255, Math.round(Alpha * 255));
        int AlphaMask = Utils.GetAlphaMask(iAlpha);

        int Off, Max;
        float ValueMax;

        // PageS is clamped to Total so the thumb never exceeds the track.
        if (PageS > Total)
            PageS = Total;

        int
            w, h;
        w = r - l;
        h = b - t;

        final float
            MinSizeRatio = 0.15f;

        // Thumb length is proportional to the visible share but at least 15% of the track.
        int RealPageS = Math.round((PageS * h) / Total);
        Off = Math.round((MinSizeRatio * h));
        if (RealPageS < Off)
            RealPageS = Off;

        Max = h - RealPageS;
        ValueMax = Total - PageS;
        if (Value < 0)
            Value = 0;
        if (Value > ValueMax)
            Value = ValueMax;
        // Example: h 200, Total 1000, PageS 100 gives a 30 px thumb, Max 170, and Value 450 puts
        // it 85 px down; when PageS equals Total the 0/0 result rounds to 0, leaving the thumb at
        // the top.
        Off = Math.round(Max * Value / (Total - PageS));

        int
            l_ = l,
            r_ = r,
            t_ = t + Off,
            b_ = t + Off + RealPageS;

        float
            Rad_ = w * 0.5f;

        if (Shadow)
        {
            // Shadow alpha goes from 0 at iAlpha 176 to 51 at 255, offset by 20% of the smaller
            // side but at least 1 px.
            if (iAlpha >= 176)
            {
                int
                    ShaOff = Math.max(1, Math.round(Math.min(w, h) * 0.2f));

                int
                    iAlphaShadow = ((iAlpha - 176) * 51 / 79);
                Utils.DrawRound(c,
                    l_ + ShaOff, t_ + ShaOff, r_ + ShaOff, b_ + ShaOff, Rad_, (ButtonShadowColor & 0xFFFFFF) | iAlphaShadow << 24,
                    true,
                    p);
            }
        }

        // Radius of half the width gives fully rounded ends; the color is masked by the value from
        // Utils.GetAlphaMask.
        Utils.DrawRound(c, l_, t_, r_, b_, Rad_, AlphaMask & Color, true, p);
    }

    /**
     * Horizontal counterpart of VScrollBar_DrawEx along the width, with the shadow always enabled
     * and a white thumb.
     */
    static void HScrollBar_Draw(Canvas c, Paint p,
                                int l, int t, int r, int b,
                                float Total,
                                float PageS,
                                float Value,
                                float Alpha)
    {
        if (Alpha <= 0)
            return;
        int iAlpha = Math.min(255, Math.round(Alpha * 255));
        int AlphaMask = Utils.GetAlphaMask(iAlpha);

        int Off, Max;
        float ValueMax;

        if (PageS > Total)
            PageS = Total;

        int
            w, h;
        h = b - t;
        w = r - l;

        final float
            MinSizeRatio = 0.15f;

        int RealPageS = Math.round((PageS * w) / Total);
        Off = Math.round((MinSizeRatio * w));
        if (RealPageS < Off)
            RealPageS = Off;

        Max = w - RealPageS;
        ValueMax = Total - PageS;
        if (Value < 0)
            Value = 0;
        if (Value > ValueMax)
            Value = ValueMax;
        Off = Math.round(Max * Value / (Total - PageS));

        int
            l_ = l + Off,
            r_ = l + Off + RealPageS,
            t_ = t,
            b_ = b;

        float
            Rad_ = h * 0.5f;

        // Same shadow rule as the vertical bar; the radius is half the height here.
        if (iAlpha >= 176)
        {
            int
                ShaOff = Math.max(1, Math.round(Math.min(w, h) * 0.2f));

            int
                iAlphaShadow = ((iAlpha - 176) * 51 / 79);
            Utils.DrawRound(c,
                l_ + ShaOff, t_ + ShaOff, r_ + ShaOff, b_ + ShaOff, Rad_, (ButtonShadowColor & 0xFFFFFF) | (iAlphaShadow << 24),
                true,
                p);
        }

        // Thumb drawn last, over its shadow, in white masked by the alpha value.
        Utils.DrawRound(c, l_, t_, r_, b_, Rad_, AlphaMask & 0xFFFFFFFF, true, p);
    }
}
