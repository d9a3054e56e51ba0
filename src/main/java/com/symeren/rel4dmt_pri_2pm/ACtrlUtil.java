/*
 * Draws UI controls on an Android Canvas from static state: touch circles, buttons, labels and
 * scroll bars. Create derives depth, rounding, blur threshold and text size from the window size.
 * The Button and Label overloads all end in the full CmdButton, which may register the rect with a
 * UiSet and then draws either a flat, offset style (SlickUi) or a rounded, blurred, scaled style.
 * Button text is fitted by BreakText and then drawn by DrawBrokenText, and Save/Load bracket
 * temporary changes to the shared style fields.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;

class ACtrlUtil
{
	static boolean SlickUi = true;
	
	static int    WinSSide;
	static int    WinLSide;
	static int    ww;
	static int    wh;
	
	static float  ButtonBlurShortDetect;
	static float  ButtonMaxDepth;
	static float  ButtonMaxRound;
	
	static float  UiButtonMaxTextSize;

	static BlurMaskFilter mBlurForCtrl;
	static BlurMaskFilter mBlurForMini;

	/**
	 * Must run before drawing, because the derived sizes start at zero. Depth, rounding and blur
	 * threshold come from the short side, but the text size comes from the height: a 1080x1920
	 * window gives 5.4, 5.4, 32.4 and 1920*0.1*0.3 = 57.6.
	 */
	static void Create(int ww_pass, int wh_pass)
	{
		ww = ww_pass;
		wh = wh_pass;

		WinSSide = Math.min(ww, wh);
		WinLSide = Math.max(ww, wh);
		ButtonMaxDepth = WinSSide * 0.005f;
		ButtonMaxRound = WinSSide * 0.005f;
		ButtonBlurShortDetect = WinSSide * 0.03f;
		UiButtonMaxTextSize = wh * 0.10f * 0.30f;
	}
	
	/**
	 * Clearing the cached filters makes the next GetBlurForCtrl call build new ones, sized from
	 * its argument at that time.
	 */
	static void Destroy()
	{
		mBlurForCtrl = null;
		mBlurForMini = null;
	}
	
	/**
	 * Draws a white circle of diameter Size, with Alpha mapped to 0..255 and capped at 255; zero
	 * or negative Alpha draws nothing.
	 */
	static void TouchCircle(Canvas c, Paint p, float x, float y, float Size, float Alpha)
	{
		float r = Size * 0.5f;
		int iAlpha = Math.min(255, Math.round(255.f * Alpha));
		
		if (iAlpha > 0)
		{
			// At 192 and above, a black shadow is added, 2.5% of Size down-right and 5% larger,
			// with alpha scaled from 0..63 above 192 to 0..51, so iAlpha 255 gives 51.
			if (iAlpha >= 192)
			{
				float Off = Size * 0.025f;
				int iAlphaShadow = ((iAlpha - 192) * 51) / 63;
				p.setColor((iAlphaShadow << 24) | 0x00000000);
				c.drawCircle(x + Off, y + Off, 1.05f * r, p);
			}
			
			p.setColor((iAlpha << 24) | 0x00FFFFFF);
			c.drawCircle(x, y, r, p);
		}
	}
	
	/**
	 * Parallel arrays indexed by SaveStackPos, where each index holds one snapshot of the style
	 * fields below.
	 */
	static final int SaveStackMax = 16;
	static int SaveStackPos = 0;
	static float[] ss_mButtonMaxTextSize = new float[SaveStackMax];
	static int[] ss_ButtonFlatColor = new int[SaveStackMax];
	static int[] ss_ButtonPushColor = new int[SaveStackMax];
	static int[] ss_ButtonShadowColor = new int[SaveStackMax];
	static int[] ss_ButtonTextColor = new int[SaveStackMax];
	static int[] ss_LabelFlatColor = new int[SaveStackMax];
	static int[] ss_LabelTextColor = new int[SaveStackMax];
	/**
	 * Current style read by the drawing methods; LabelTextColor takes ButtonTextColor's value
	 * once, at class initialisation, and the large text-size default leaves the per-button
	 * half-height cap as the real limit.
	 */
	static int ButtonFlatColor = -1513240;
	static int ButtonPushColor = -2236963;
	static int ButtonShadowColor = 1711276032;
	static int ButtonTextColor = Color.BLACK;
	static int LabelFlatColor = 0;
	static int LabelTextColor = ButtonTextColor;
	static float mButtonMaxTextSize = 32767.f;
	
	/**
	 * Pushes the seven style fields listed here; a 17th nested Save without a Load throws.
	 */
	static void Save()
	{
		if (SaveStackPos >= SaveStackMax)
			throw new RuntimeException("SaveStack overflow");
			
		ss_mButtonMaxTextSize[SaveStackPos] = mButtonMaxTextSize;
		ss_ButtonFlatColor[SaveStackPos] = ButtonFlatColor;
		ss_ButtonPushColor[SaveStackPos] = ButtonPushColor;
		ss_ButtonShadowColor[SaveStackPos] = ButtonShadowColor;
		ss_ButtonTextColor[SaveStackPos] = ButtonTextColor;
		ss_LabelFlatColor[SaveStackPos] = LabelFlatColor;
		ss_LabelTextColor[SaveStackPos] = LabelTextColor;
			
		SaveStackPos++;
	}
	
	/**
	 * Pops the most recent snapshot, so calls must pair with Save in last-in, first-out order; a
	 * Load with nothing saved throws.
	 */
	static void Load()
	{
		if (SaveStackPos <= 0)
			throw new RuntimeException("SaveStack underflow");
			
		SaveStackPos--;
		
		mButtonMaxTextSize = ss_mButtonMaxTextSize[SaveStackPos];
		ButtonFlatColor = ss_ButtonFlatColor[SaveStackPos];
		ButtonPushColor = ss_ButtonPushColor[SaveStackPos];
		ButtonShadowColor = ss_ButtonShadowColor[SaveStackPos];
		ButtonTextColor = ss_ButtonTextColor[SaveStackPos];
		LabelFlatColor = ss_LabelFlatColor[SaveStackPos];
		LabelTextColor = ss_LabelTextColor[SaveStackPos];
	}
	
	/**
	 * While the clip hint is set, CmdButton clips to the columns between L and R across the full
	 * window height wh; the label hint is true only during Label's call.
	 */
	static boolean mButtonHintFlatClip;
	static int mButtonHintFlatClipL;
	static int mButtonHintFlatClipR;
	private static boolean mButtonHintLabel;
	
	/**
	 * Output of BreakText: the text, the offsets where lines end, the line count and the widest
	 * line measured in logical characters.
	 */
	static class AdvBrokenText
	{
		CharSequence Text;
		boolean FixedWidthFont;
		int NumLines;
		float LogicalHorizChars;
		int[] LineEnds;
	}
	/**
	 * Scratch objects shared by every CmdButton call; they are used only while synchronized on
	 * mButtonBrokenText, so BreakText and DrawBrokenText stay paired.
	 */
	private static final AdvBrokenText mButtonBrokenText = new AdvBrokenText();
	private static final int[] mButtonTextLineEnds = new int[32];
	
	/**
	 * Gets line ends from Utils.SplitStringLines2, then measures each line after skipping its
	 * leading CR and LF. Characters below 0x80 count 0.5 in fixed-width mode and 0.6 otherwise,
	 * and all other characters count 1, so "OK" fixed-width measures 1.0. A null LineEnds gets a
	 * fresh 32-entry array.
	 */
	static void BreakText(CharSequence Text, AdvBrokenText Out, boolean FixedWidthFont, int[] LineEnds)
	{
		if (LineEnds == null)
			LineEnds = new int[32];

		int TextLen;
		float AsciiWidth;
		float LogicalHorizChars;
		int NumLines;
		
		Out.Text = Text;
		Out.FixedWidthFont = FixedWidthFont;
		Out.LineEnds = LineEnds;
		
		if (FixedWidthFont)
			AsciiWidth = 0.5f;
		else
			AsciiWidth = 0.6f;
		
		int Pos = 0;
		TextLen = Text.length();
		
		NumLines = Utils.SplitStringLines2(Text,
			/*StartAt = */ Pos, /* EndAt = */ TextLen, LineEnds);
		
		LogicalHorizChars = 0.f;
		
		for (int Line = 0; Line < NumLines; Line++)
		{
			int End = LineEnds[Line];
			
			// Pos continues from the previous line's end, so this skips the break characters that
			// begin each line.
			for (; Pos < End ; Pos++)
			{
				char ch = Text.charAt(Pos);
				
				if (ch != '\r' && ch != '\n')
					break;
			}
			
			if (Pos < End)
			{
				float NumLogicalChars = 0.f;

				for (int i = Pos; i < End; i++)
					NumLogicalChars += (Text.charAt(i) < 0x80 ? AsciiWidth : 1.f);
							
				if (NumLogicalChars > LogicalHorizChars)
					LogicalHorizChars = NumLogicalChars;
			}
			
			Pos = End;
		}
		
		Out.NumLines = NumLines;
		Out.LogicalHorizChars = LogicalHorizChars;
	}
	
	/**
	 * Shrinks the box by the insets, then takes the smaller of two text sizes: one fitting all
	 * lines at 1.1 heights each, one fitting the widest logical line plus 2.5%. The result is
	 * capped by MaxTextSizeUser. For example, a 200x60 inner box with 2 lines of 4.0 units gives
	 * min(27.3, 48.8) = 27.3.
	 */
	static void DrawBrokenText(Canvas c, Paint p, AdvBrokenText In,
		float l, float t, float r, float b,
		float InsetX, float InsetY,
		float MaxTextSizeUser)
	{
		l += InsetX;
		r -= InsetX;
		t += InsetY;
		b -= InsetY;
	
		float TextSize;
		float MaxTextSizeVert;
		float MaxTextSizeHorz;
		
		MaxTextSizeVert = (b-t) / In.NumLines / 1.1f;
		MaxTextSizeHorz = (r-l) / In.LogicalHorizChars / 1.025f;
		TextSize = Math.min(MaxTextSizeVert, MaxTextSizeHorz);
		
		if (TextSize > MaxTextSizeUser)
			TextSize = MaxTextSizeUser;
		
		p.setTextSize(TextSize);
		
		int Pos = 0;
		int TextLen = In.Text.length();
		float ReqBodySpaceH = MaxTextSizeVert * 1.1f * In.NumLines - MaxTextSizeVert * 0.1f;
				// Each line takes 1.1 text heights, minus the spacing after the last line
		float Body0Y = t + (b-t-ReqBodySpaceH) * 0.5f;
		// The baseline offset from Utils adds half the gap between the slot height and the chosen
		// size, which centres shrunken text inside its line slot.
		float TextOutDraftY = Utils.GetTextDrawYAnchorEx(0.f, Utils.YAnc0, p) +
			(MaxTextSizeVert - TextSize) * 0.5f;
		
		// Each line is drawn centred on this x, and the paint's original alignment is restored
		// after the loop.
		float BodyX = (l + r - 1) * 0.5f;
		Paint.Align OAlign = p.getTextAlign();
		p.setTextAlign(Paint.Align.CENTER);
		
		for (int Line = 0; Line < In.NumLines; Line++)
		{
			int End = In.LineEnds[Line];
			
			for (; Pos < End ; Pos++)
			{
				char ch = In.Text.charAt(Pos);
				
				if (ch != '\r' && ch != '\n')
					break;				
			}
			
			if (Pos < End)
			{
				// Lines step by the slot height MaxTextSizeVert, not by TextSize, so the block
				// keeps the vertical centring computed in Body0Y.
				float y = (1.1f * MaxTextSizeVert) * Line + Body0Y + TextOutDraftY;
				c.drawText(In.Text, Pos, End, BodyX, y, p);
			}
			
			Pos = End;
		}
		
		p.setTextAlign(OAlign);
	}

	/**
	 * Both filters are built lazily from the ShortSide of the first call and then reused. Later
	 * calls only choose between them: with a 32.4 threshold, a 30-pixel control gets the smaller
	 * blur.
	 */
	static BlurMaskFilter GetBlurForCtrl(float ShortSide)
	{
		if (mBlurForCtrl == null)
			mBlurForCtrl = new BlurMaskFilter(ShortSide * 0.005f, BlurMaskFilter.Blur.NORMAL);
			
		if (mBlurForMini == null)
			mBlurForMini = new BlurMaskFilter(ShortSide * 0.003f, BlurMaskFilter.Blur.NORMAL);
			
		return ShortSide <= ButtonBlurShortDetect ? mBlurForMini : mBlurForCtrl;
	}
	
	/**
	 * Cmd -1 and null UiSet skip registration and use the current default colors.
	 */
	static void Button(Canvas c, Paint p, float l, float t, float r, float b, CharSequence Text, float Push)
	{
		CmdButton(c, p, /* UiRoot = */ null, /* Ctrl = */ null, /* Cmd = */ -1, l, t, r, b, Text, Push);
	}
	
	static void Label(Canvas c, Paint p, float l, float t, float r, float b, CharSequence Text)
	{
		Label(c, p, l, t, r, b, Text, LabelFlatColor, LabelTextColor);
	}
	
	static void CmdButton(Canvas c, Paint p, UiSet UiRoot, ACtrl Ctrl, int Cmd, float l, float t, float r, float b, CharSequence Text, float Push)
	{
		CmdButton(c, p, UiRoot, Ctrl, Cmd, l, t, r, b, Text, Push, ButtonFlatColor, ButtonShadowColor, ButtonTextColor);
	}
	
	static void Button(Canvas c, Paint p, float l, float t, float r, float b, CharSequence Text, float Push, int FlatColor, int ShadowColor, int TextColor)
	{
		CmdButton(c, p, /* UiRoot = */ null, /* Ctrl = */ null, /* Cmd = */ -1, l, t, r, b, Text, Push, FlatColor, ShadowColor, TextColor);
	}
	
	/**
	 * A zero shadow color disables the shadow, and the hint flag changes the text color and adds
	 * an outline inside CmdButton.
	 */
	static void Label(Canvas c, Paint p, float l, float t, float r, float b, CharSequence Text, int FlatColor, int TextColor)
	{
		mButtonHintLabel = true;
		CmdButton(c, p, /* UiRoot = */ null, /* Ctrl = */ null, /* Cmd = */ -1, l, t, r, b, Text, 0.f, FlatColor, 0, TextColor);
		mButtonHintLabel = false;
	}

	/**
	 * The shadow sits 1 px down-right. The face sits 2 px up-left when released and level when
	 * pushed, so a press shrinks the 3 px gap to 1 px.
	 */
	static int __SlickUi_PushOffset(boolean Shadow, boolean Pushed)
	{
		return (Shadow ? 1 : /* Flat */ (Pushed ? 0 : -2));
	}
	
	/**
	 * Registers the control, computes fill, shadow and text colors from Push and the hints, then
	 * draws with one of two styles.
	 */
	static void CmdButton(Canvas c, Paint p, UiSet UiRoot, ACtrl Ctrl, int Cmd, float l, float t, float r, float b, CharSequence Text, float Push, int FlatColor, int ShadowColor, int TextColor)
	{
		// Register
		if (Cmd >= 0 && UiRoot != null)
		{
			// The lookup prevents a duplicate entry when the button is redrawn every frame, so the
			// rect from the first registration is kept.
			if (UiRoot.FindFast(Ctrl, Cmd) == null)
				UiRoot.Add(new RectF(l, t, r, b), Ctrl, Cmd);
		}
		
		float bw = r-l;
		float bh = b-t;
		
		// FlatColor => FillColor
		int FillColor;
		
		// Push at 0 or below uses FlatColor. Otherwise the push color is ButtonPushColor for the
		// default face, or Utils.LerpColor toward 0 with FlatColor's alpha byte kept. Pushes
		// between 0 and 1 blend the two with LerpColorAlpha.
		if (Push <= 0.f)
			FillColor = FlatColor;
		else
		{
			int PushColor = 
				(FlatColor != ButtonFlatColor) ?
					(0xFF000000 & FlatColor) | Utils.LerpColor(FlatColor, 0, /* Denom = */ 13)
				:
					ButtonPushColor;
			
			if (Push >= 1.f)
				FillColor = PushColor;
			else
				FillColor = Utils.LerpColorAlpha(FlatColor, PushColor, Push);
		}
				
		// Filter colors with 0 alpha
		if ((FillColor & 0xFF000000) == 0)
			FillColor = 0;
		
		// Modify colors
		if (ShadowColor != 0)
		{
			// The shadow alpha scales from 75% at rest to 100% at full push, so alpha 200 becomes
			// 150 when released.
			float ShadowAlpha = 0.75f + 0.25f * Push;
			
			if (ShadowAlpha < 0.f)
				ShadowAlpha = 0.f;
				
			if (ShadowAlpha > 1.f)
				ShadowAlpha = 1.f;
			
			ShadowColor =
				  (Math.round((ShadowColor >>> 24) * ShadowAlpha) << 24)
				| (ShadowColor & 0x00FFFFFF);
		}
		
		if (mButtonHintLabel)
		{
			// Labels that use the default text color are shown in gray instead.
			if (TextColor == ButtonTextColor)
				TextColor = 0xFF888888;
		}
		
		if (SlickUi)
		{
			if (mButtonHintFlatClip)
			{
				// This clip is saved here and restored after the text, so it covers the shadow,
				// face, outline and text.
				c.save(/* saveFlags = */ Canvas.CLIP_SAVE_FLAG);
				c.clipRect(mButtonHintFlatClipL, 0, mButtonHintFlatClipR, wh);
			}
			
			int ShadOff = 0;
			int FlatOff = 0;
			
			if (ShadowColor != 0)
			{
				boolean Pushed = (Push > 0.f);
				ShadOff = __SlickUi_PushOffset(/* Shadow = */ true, Pushed);
				FlatOff = __SlickUi_PushOffset(/* Shadow = */ false, Pushed);
				
				Utils.DrawRect(c, l + ShadOff, t + ShadOff, r + ShadOff, b + ShadOff,
					ShadowColor, /* Fill = */ true, p);
			}
			
			if (FillColor != 0)
			{
				Utils.DrawRect(c, l + FlatOff, t + FlatOff, r + FlatOff, b + FlatOff,
					FillColor, /* Fill = */ true, p);
			}
			
			if (mButtonHintLabel)
			{
				Utils.DrawRect(c, l + FlatOff, t + FlatOff, r + FlatOff, b + FlatOff,
					0xFF888888, /* Fill = */ false, p);
			}
			
			// Text is inset 5% of the width and 10% of the height, and its size is capped at half
			// the button height and mButtonMaxTextSize.
			if (Text != null && TextColor != 0)
			{
				float tl = l + FlatOff;
				float tt = t + FlatOff;
				float tr = r + FlatOff;
				float tb = b + FlatOff;
				
				p.setColor(TextColor);
				
				synchronized(mButtonBrokenText)
				{
					BreakText(Text, mButtonBrokenText, /* FixedWidthFont = */ true, mButtonTextLineEnds); // Just an estimate
					DrawBrokenText(c, p, mButtonBrokenText, tl, tt, tr, tb, bw * 0.05f, bh * 0.10f, 
						Math.min(mButtonMaxTextSize, bh * 0.5f));
				}
			}
			
			if (mButtonHintFlatClip)
				c.restore();
		}
		else
		{
			// Push moves the depth from Depth1 to 10% of Depth1 and the scale from 1.0 to 0.98
			// about the centre. A 200x100 button with a 5.4 maximum depth gets Depth1 = 3, which
			// falls to 0.3 at full push.
			float BtnShort = Math.min(bw, bh);
			float Round = Math.min(ButtonMaxRound, BtnShort * 0.05f);
			float Depth1 = Math.min(ButtonMaxDepth, bh * 0.03f);
			float Depth2 = Depth1 * 0.10f;
			float Depth = Depth1 + (Depth2 - Depth1) * Push;
			float Scale = 1.f + (0.98f - 1.f) * Push;
			
			float _x = (l + r - 1) * 0.5f;
			float _y = (t + b - 1) * 0.5f;
			
			// Step 0 draws the blurred shadow, shifted down by Depth; step 1 draws the face and
			// text over it. The paint's previous mask filter is put back after the shadow.
			for (int Step = 0; Step < 2; Step++)
			{
				float x = _x;
				float y = _y;
				
				if (Step == 0)
				{
					float xr = 0.5f * bw * Scale;
					float yr = 0.5f * bh * Scale;
					
					if (ShadowColor != 0)
					{
						y += Depth;
						MaskFilter OFilter = p.getMaskFilter();
						p.setMaskFilter(GetBlurForCtrl(BtnShort));
						Utils.DrawRound(c, x - xr, y - yr, x + xr + 1.f, y + yr + 1.f, Round * Scale, ShadowColor, /* Fill = */ true, p);
						p.setMaskFilter(OFilter);
					}
				}
				else
				{
					float xr = 0.5f * bw * Scale;
					float yr = 0.5f * bh * Scale;
					
					if (FillColor != 0 || mButtonHintLabel)
					{
						float _l = x - xr;
						float _t = y - yr;
						float _r = x + xr + 1.f;
						float _b = y + yr + 1.f;
						float RS = Round * Scale;
						
						if (FillColor != 0)
						{
							// In this style only the face fill is clipped; the shadow, outline and
							// text are not.
							if (mButtonHintFlatClip)
							{
								c.save(/* saveFlags = */ Canvas.CLIP_SAVE_FLAG);
								c.clipRect(mButtonHintFlatClipL, 0, mButtonHintFlatClipR, wh);							
								Utils.DrawRound(c, _l, _t, _r, _b, RS, FillColor, /* Fill = */ true, p);
								c.restore();
							}
							else
							{
								Utils.DrawRound(c, _l, _t, _r, _b, RS, FillColor, /* Fill = */ true, p);
							}
						}
						
						if (mButtonHintLabel)
						{
							Utils.DrawRound(c, _l, _t, _r, _b, RS, 0xFF888888, /* Fill = */ false, p);
						}
					}
					
					if (Text != null && TextColor != 0)
					{
						p.setColor(TextColor);
						
						synchronized(mButtonBrokenText)
						{
							BreakText(Text, mButtonBrokenText, /* FixedWidthFont = */ true, mButtonTextLineEnds); // Just an estimate
							DrawBrokenText(c, p, mButtonBrokenText, x - xr, y - yr, x + xr + 1.f, y + yr + 1.f, bw * Scale * 0.05f, bh * Scale * 0.10f, 
								Math.min(mButtonMaxTextSize, bh * Scale * 0.5f));
						}
					}
				}
			}
		}
	}
	
	static void VScrollBar_Draw(Canvas c, Paint p, int l, int t, int r, int b,
		float Total, float PageS, float Value, float Alpha)
	{
		// Uses opaque white and enables the shadow.
		VScrollBar_DrawEx(c, p, l, t, r, b, Total, PageS, Value, Alpha, /* Color = */ 0xFFFFFFFF, /* Shadow = */ true);
	}
	
	/**
	 * The thumb length follows PageS/Total with a minimum of 15% of the track, and Value is
	 * clamped to 0..Total-PageS. With h 400, Total 1000, PageS 100 and Value 450, the bar is 40,
	 * raised to 60, and its top is t+round(340*450/900) = t+170.
	 */
	static void VScrollBar_DrawEx(Canvas c, Paint p, int l, int t, int r, int b,
		float Total, float PageS, float Value, float Alpha, int Color, boolean Shadow)
	{
		if (Alpha <= 0.f)
			return;
		
		int iAlpha = Math.min(255, Math.round(255.f * Alpha));
		int AlphaMask = Utils.GetAlphaMask(iAlpha);
		
		if (PageS > Total)
			PageS = Total;
		
		int w = r - l;
		int h = b - t;
		int MinBarH = Math.round(h * 0.15f);
		int BarH = Math.round(h * PageS / Total);
		
		if (BarH < MinBarH)
			BarH = MinBarH;
		
		int Max = h - BarH;
		float ValueMax = Total - PageS;
		
		if (Value < 0.f)
			Value = 0.f;
		
		int barTop = t + (Math.round(Max * ((Value > ValueMax) ? ValueMax : Value) / (Total - PageS)));
		int barBottom = barTop + BarH;
		float Radius = w * 0.5f;
		
		// From alpha 176 upward, a shadow in ButtonShadowColor's RGB is drawn with alpha scaled to
		// 0..51, offset by 20% of the smaller side and at least 1 px.
		if (Shadow && iAlpha >= 176)
		{
			int Off = Math.max(1, Math.round(Math.min(w, h) * 0.20f));
			int iAlphaShadow = ((iAlpha - 176) * 51) / 79;
			Utils.DrawRound(c, l + Off, barTop + Off, r + Off, barBottom + Off, Radius, (iAlphaShadow << 24) | (ButtonShadowColor & 0x00FFFFFF), /* Fill = */ true, p);
		}
		
		Utils.DrawRound(c, l, barTop, r, barBottom, Radius, AlphaMask & Color, /* Fill = */ true, p);
	}
	
	/**
	 * Mirrors VScrollBar_DrawEx along the horizontal axis, with a fixed white thumb and a shadow
	 * that is always drawn from alpha 176 upward.
	 */
	static void HScrollBar_Draw(Canvas c, Paint p, int l, int t, int r, int b,
		float Total, float PageS, float Value, float Alpha)
	{
		if (Alpha <= 0.f)
			return;
		
		int iAlpha = Math.min(255, Math.round(255.f * Alpha));
		int AlphaMask = Utils.GetAlphaMask(iAlpha);
		
		if (PageS > Total)
			PageS = Total;
		
		int h = b - t;
		int w = r - l;
		int MinBarW = Math.round(w * 0.15f);
		int BarW = Math.round(w * PageS / Total);
		
		if (BarW < MinBarW)
			BarW = MinBarW;
		
		int Max = w - BarW;
		float ValueMax = Total - PageS;
		
		if (Value < 0.f)
			Value = 0.f;
		
		int barLeft = l + (Math.round(Max * ((Value > ValueMax) ? ValueMax : Value) / (Total - PageS)));
		int barRight = barLeft + BarW;
		float Radius = h * 0.5f;
		
		if (iAlpha >= 176)
		{
			int Off = Math.max(1, Math.round(Math.min(w, h) * 0.20f));
			int iAlphaShadow = ((iAlpha - 176) * 51) / 79;
			Utils.DrawRound(c, barLeft + Off, t + Off, barRight + Off, b + Off, Radius, (iAlphaShadow << 24) | (ButtonShadowColor & 0x00FFFFFF), /* Fill = */ true, p);
		}
		
		Utils.DrawRound(c, barLeft, t, barRight, b, Radius, AlphaMask & 0xFFFFFFFF, /* Fill = */ true, p);
	}

	
}
