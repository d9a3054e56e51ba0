/*
 * Static helpers that draw on-canvas controls (buttons, labels, touch circles and scroll bars),
 * with sizes taken from the window dimensions that Create records. CmdButton does the central
 * work, and the Button and Label overloads feed into it with default colours from the static style
 * fields. It can register a hit rectangle with a UiSet, then draws shadow, fill, outline and text.
 * In SlickUi mode these are offset flat rectangles; otherwise they are blurred, rounded shapes
 * that scale with Push. Text goes through BreakText, which splits lines and measures a logical
 * width, and then DrawBrokenText, which fits and centres it. Save and Load push and pop the style
 * fields on a 16-slot stack, so calls must be paired.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;

class ACtrlUtil
{
	/**
	 * Window size and its shorter and longer side, set by Create; the button metrics below and the
	 * flat clip height derive from them.
	 */
	static int ww, wh, WinSSide, WinLSide;
	static float ButtonMaxDepth, ButtonMaxRound, ButtonBlurShortDetect;
	static float UiButtonMaxTextSize;
	
	
	/**
	 * Until this runs the metrics stay 0, so non-slick depth and rounding are 0 and the flat clip
	 * has zero height. Example: ww=1080, wh=1920 gives WinSSide 1080, ButtonMaxDepth 5.4,
	 * ButtonBlurShortDetect 32.4 and UiButtonMaxTextSize 57.6.
	 */
	static void Create(int ww, int wh)
	{
		ACtrlUtil.ww = ww; 
		ACtrlUtil.wh = wh;
		WinSSide = Math.min(ww, wh);
		WinLSide = Math.max(ww, wh);
		
		ButtonMaxDepth = WinSSide * 0.005f;
		ButtonMaxRound = WinSSide * 0.005f;
		ButtonBlurShortDetect = WinSSide * 0.03f;
		
		UiButtonMaxTextSize = wh * 0.1f * 0.3f;
	}
	
	/**
	 * Dropping the cached filters makes the next GetBlurForCtrl rebuild them from the ShortSide it
	 * is given.
	 */
	static void Destroy()
	{
		mBlurForCtrl = null;
		mBlurForMini = null;
	}
	
	/**
	 * Draws a white disc of diameter Size at (x, y), with Alpha scaled to 0..255 and capped at
	 * 255; a rounded alpha of 0 or less draws nothing. From alpha 191 upward, a black shadow 5%
	 * larger and offset by 2.5% of Size is drawn first, and its alpha ramps from 0 at 191 to 51 at
	 * 254 and 255.
	 */
	static void TouchCircle(Canvas c, Paint p, float x, float y, float Size, float Alpha)
	{
		float r = Size * 0.5f;
		int iAlpha = Math.min(255, Math.round(255 * Alpha));
		if(iAlpha > 0)
		{
			if(iAlpha >= 255 - 64)
			{
				float Off = Size * 0.025f; 
				int iAlphaShadow = (iAlpha - (255 - 64)) * 51 / 63;    
				p.setColor((iAlphaShadow << 24) | 0x000000); 
				c.drawCircle(x + Off, y + Off, r * 1.05f, p);
			}
			p.setColor((iAlpha << 24) | 0xffffff); 
			c.drawCircle(x, y, r, p);
		}
	}
	
	/**
	 * The top entry is at index SaveStackPos - 1; each ss_ array holds one style field per slot.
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
	 * Copies the seven style fields into the next slot; a seventeenth nested Save throws before
	 * anything is written.
	 */
	static void Save()
	{
		if(SaveStackPos >= SaveStackMax)
			throw new RuntimeException("SaveStack overflow");
		{
			int Index;
			Index = SaveStackPos; SaveStackPos = SaveStackPos + 1;
			ss_mButtonMaxTextSize[Index] = mButtonMaxTextSize; 
			ss_ButtonFlatColor[Index] = ButtonFlatColor; 
			ss_ButtonPushColor[Index] = ButtonPushColor; 
			ss_ButtonShadowColor[Index] = ButtonShadowColor; 
			ss_ButtonTextColor[Index] = ButtonTextColor; 
			ss_LabelFlatColor[Index] = LabelFlatColor; 
			ss_LabelTextColor[Index] = LabelTextColor; 
		}
	}
	/**
	 * Restores the fields from the most recent Save and pops it; a Load with no matching Save
	 * throws.
	 */
	static void Load()
	{
		if(SaveStackPos <= 0)
			throw new RuntimeException("SaveStack underflow");
		{
			int Index;
			Index = SaveStackPos - 1; SaveStackPos = SaveStackPos - 1;
			mButtonMaxTextSize = ss_mButtonMaxTextSize[Index]; 
			ButtonFlatColor = ss_ButtonFlatColor[Index]; 
			ButtonPushColor = ss_ButtonPushColor[Index]; 
			ButtonShadowColor = ss_ButtonShadowColor[Index]; 
			ButtonTextColor = ss_ButtonTextColor[Index]; 
			LabelFlatColor = ss_LabelFlatColor[Index]; 
			LabelTextColor = ss_LabelTextColor[Index]; 
		}
	}

	
	/**
	 * Output of BreakText. LineEnds holds each line's end offset into Text, and LogicalHorizChars
	 * is the widest line in character units, from which DrawBrokenText derives the font size.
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
	 * Out keeps references to Text and LineEnds, so reusing the same array overwrites earlier
	 * results. A null LineEnds gets a fresh 32-slot array. Each ASCII char counts 0.5 with a
	 * fixed-width font and 0.6 otherwise, and every other char counts 1. Example: "OK\nHello" with
	 * a fixed-width font gives line widths 1.0 and 2.5, so LogicalHorizChars is 2.5.
	 */
	static void BreakText(CharSequence Text, AdvBrokenText Out, boolean FixedWidthFont, int[] LineEnds)
	{
		if(LineEnds == null)
			LineEnds = new int[32];  
		
		int NumLines;
		float LogicalHorizChars; 
		
		Out.Text = Text;
		Out.FixedWidthFont = FixedWidthFont;
		Out.LineEnds = LineEnds;  
		
		float AsciiWidth = 
		FixedWidthFont ? 
		0.5f :
		0.60f;
		int Pos = 0, Len = Text.length();
		
		NumLines = Utils.SplitStringLines2(Text, Pos, Len, LineEnds); 
		LogicalHorizChars = 0;
		for(int Line = 0; Line < NumLines; Line++)
		{
			int End = LineEnds[Line];

			// Skips the CR/LF left at the start of each line by the previous break; a line holding
			// only breaks adds no width but still counts in NumLines.
			for(; Pos < End; Pos++)
			{
				char ch = Text.charAt(Pos); 
				if(ch != 13 && ch != 10)   
					break;
			}   

			if(Pos < End)
			{ 
				float NumLogicalChars = 0; 
				for(int CharIdx = Pos; CharIdx < End; CharIdx++)
				{  
					char ch = Text.charAt(CharIdx); 
					NumLogicalChars += (ch < 128 ? AsciiWidth : 1);
				}   
				if(NumLogicalChars > LogicalHorizChars)
					LogicalHorizChars = NumLogicalChars;
			}

			Pos = End; 
		}
		
		Out.NumLines = NumLines;
		Out.LogicalHorizChars = LogicalHorizChars;
	}
	
	
	/**
	 * The text size is the smaller of (inner height / lines / 1.1) and (inner width /
	 * LogicalHorizChars / 1.025), capped at MaxTextSizeUser. Example: an inner box of 200x60 with
	 * 2 lines and 2.5 logical chars gives about 27.3 vertically and 78 horizontally, so 27.3 is
	 * used. When LogicalHorizChars is 0, the horizontal limit is infinite.
	 */
	static void DrawBrokenText(Canvas c, Paint p, AdvBrokenText In, float l, float t, float r, float b, 
			float InsetX, float InsetY, float MaxTextSizeUser) 
	{
		float InL = l + InsetX;
		float InR = r - InsetX; 
		float InT = t + InsetY;
		float InB = b - InsetY;

		float MaxTextSizeVert = (InB - InT) / (float)In.NumLines / 1.1f;
		float MaxTextSizeHorz = (InR - InL) / In.LogicalHorizChars / 1.025f;
		float TextSize = Math.min(MaxTextSizeVert, MaxTextSizeHorz); 
		if(TextSize > MaxTextSizeUser)
			TextSize = MaxTextSizeUser;
		p.setTextSize(TextSize);
		
		int Pos = 0;
		int TotalLen = In.Text.length();
		// Line pitch and block height use the vertical-fit size, not TextSize, so a capped,
		// smaller TextSize is centred inside each 1.1-pitch slot by TextOutDraftY.
		float ReqBodySpaceH = MaxTextSizeVert * 1.1f * (float)In.NumLines - MaxTextSizeVert * 0.1f;
		float Body0Y = InT + (InB - InT - ReqBodySpaceH) * 0.5f;
		float TextOutDraftY = (MaxTextSizeVert - TextSize) * 0.5f + Utils.GetTextDrawYAnchorEx(0, 0, p);
		float BodyX = (InL + InR - 1) * 0.5f;
		Paint.Align OAlign = p.getTextAlign();
		// With CENTER alignment, BodyX is each line's midpoint; the caller's alignment is put back
		// after the loop.
		p.setTextAlign(Paint.Align.CENTER);
		for(int Line = 0; Line < In.NumLines; Line++)
		{ 
			int End = In.LineEnds[Line];

			for(; Pos < End; Pos++)
			{
				char ch = In.Text.charAt(Pos); 
				if(ch != 13 && ch != 10)   
					break;
			}  

			if(Pos < End)
			{
				float y = MaxTextSizeVert * 1.1f * Line + Body0Y + TextOutDraftY;  
				c.drawText(In.Text, Pos, End, BodyX, y, p);
			}

			Pos = End;
		}   
		p.setTextAlign(OAlign);
	}	
	
	
	
	/**
	 * Both filters are built on the first call from that call's ShortSide and reused afterwards
	 * whatever ShortSide is passed, until Destroy clears them. A ShortSide at or below
	 * ButtonBlurShortDetect selects the smaller-radius filter.
	 */
	static BlurMaskFilter mBlurForCtrl;
	static BlurMaskFilter mBlurForMini;
	static BlurMaskFilter GetBlurForCtrl(float ShortSide)
	{
		if(mBlurForCtrl == null)
			mBlurForCtrl = new BlurMaskFilter(ShortSide * 0.005f, BlurMaskFilter.Blur.NORMAL);
		if(mBlurForMini == null)
			mBlurForMini = new BlurMaskFilter(ShortSide * 0.003f, BlurMaskFilter.Blur.NORMAL);
		return ShortSide <= ButtonBlurShortDetect ? mBlurForMini : mBlurForCtrl;
	}
	
	/**
	 * Cmd -1 with a null UiRoot means no hit rectangle is registered.
	 */
	static void Button(Canvas c, Paint p, float l, float t, float r, float b, CharSequence Text, float Push)
	{
		CmdButton(c, p, null, null, -1, l, t, r, b, Text, Push);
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
		CmdButton(c, p, null, null, -1, l, t, r, b, Text, Push, FlatColor, ShadowColor, TextColor);
	}
	
	
	/**
	 * The flag makes CmdButton add a grey outline and turn text grey when TextColor equals
	 * ButtonTextColor; shadow is 0 and Push is 0.
	 */
	static void Label(Canvas c, Paint p, float l, float t, float r, float b, CharSequence Text, int FlatColor, int TextColor)
	{ 
		mButtonHintLabel = true; 
		CmdButton(c, p, null, null, -1, l, t, r, b, Text, 0, FlatColor, 0, TextColor);
		mButtonHintLabel = false; 
	}
	
	
	/**
	 * Shared scratch layout for every button; the synchronized blocks keep each BreakText and
	 * DrawBrokenText pair together.
	 */
	private static final AdvBrokenText mButtonBrokenText = new AdvBrokenText(); 
	private static final int[] mButtonTextLineEnds = new int[32];   
	private static boolean mButtonHintLabel;
	
	/**
	 * When set, button drawing is clipped to the column between L and R over the full window
	 * height.
	 */
	static boolean mButtonHintFlatClip; 
	static int mButtonHintFlatClipL, mButtonHintFlatClipR; 
	
	static boolean SlickUi = true;

	/**
	 * Pixel offsets: the shadow sits at +1, and the face sits at -2 when raised and at 0 when
	 * pushed, so pressing moves it 2 px toward the shadow.
	 */
	static int __SlickUi_PushOffset(boolean Shadow, boolean Pushed)
	{
		if(Shadow)
			return +1; 
		   else  
		if(Pushed)
			return +0;
		    else
		return -2;
	}

	/**
	 * Registration happens only when Cmd >= 0, UiRoot is non-null and FindFast finds no existing
	 * entry, so repeated draws do not add duplicates.
	 */
	static void CmdButton(Canvas c, Paint p, UiSet UiRoot, ACtrl Ctrl, int Cmd, float l, float t, float r, float b, CharSequence Text, float Push, int FlatColor, int ShadowColor, int TextColor) 
	{
		if(Cmd >= 0 && UiRoot != null)
		{
			if(UiRoot.FindFast(Ctrl, Cmd) == null)
				UiRoot.Add(new RectF(l, t, r, b), Ctrl, Cmd);
		}   

		float bw = r - l;
		float bh = b - t;

		int FillColor;

		// Push at or below 0 gives the flat colour, Push at or above 1 gives the push colour, and
		// values between blend the two. The default flat colour pairs with ButtonPushColor; any
		// other colour is darkened toward black by LerpColor with 13 and keeps its own alpha.
		if(Push <= 0) 
			FillColor = FlatColor;
		else
		{
			int PushColor = FlatColor == ButtonFlatColor ? ButtonPushColor : (0xff000000 & FlatColor) | Utils.LerpColor(FlatColor, 0x000000, 13);
			if(Push >= 1)
				FillColor = PushColor;
			else
				FillColor = Utils.LerpColorAlpha(FlatColor, PushColor, Push); 
		}   
		// A fully transparent fill becomes exactly 0, so the later FillColor != 0 tests skip
		// drawing it.
		if((FillColor & 0xff000000) == 0x00000000)
			FillColor = 0x00000000; 

		if(ShadowColor != 0)
		{ 
			// Shadow alpha scales from 75% at Push 0 to 100% at Push 1; for example, the default
			// alpha 0x66 (102) at Push 0 becomes round(76.5) = 77.
			float ShadowAlpha = (0.75f + 0.25f * Push); 

			if(ShadowAlpha < 0)
				ShadowAlpha = 0;
			else
			if(ShadowAlpha > 1)
				ShadowAlpha = 1;

			ShadowColor = (((int)Math.round((ShadowColor >>> 24) * ShadowAlpha)) << 24) | (ShadowColor & 0xffffff);
		}

		// Labels turn text grey only when the caller left the default button text colour. Because
		// LabelTextColor starts equal to ButtonTextColor, default labels draw grey text.
		if(mButtonHintLabel) 
		{
			if(TextColor == ButtonTextColor) 
				TextColor = 0xff888888; 
		}   

		if(SlickUi)
		{   
			if(mButtonHintFlatClip)
			{
				c.save(Canvas.CLIP_SAVE_FLAG);
				c.clipRect(mButtonHintFlatClipL, 0, mButtonHintFlatClipR, wh);
			}

			// FlatOff stays 0 without a shadow, so a shadowless face is never shifted.
			float ShadOff, FlatOff = 0;
			if(ShadowColor != 0)
			{
				boolean Pushed = Push > 0;
				ShadOff = __SlickUi_PushOffset(true, Pushed); 
				FlatOff = __SlickUi_PushOffset(false, Pushed); 
				Utils.DrawRect(c, l + ShadOff, t + ShadOff, r + ShadOff, b + ShadOff, ShadowColor, true, p);
			} 
			if(FillColor != 0) 
			{
				Utils.DrawRect(c, l + FlatOff, t + FlatOff, r + FlatOff, b + FlatOff, FillColor, true, p);
			} 
			if(mButtonHintLabel)
			{
				Utils.DrawRect(c, l + FlatOff, t + FlatOff, r + FlatOff, b + FlatOff, 0xff888888, false, p);
			}   
			if(Text != null && TextColor != 0) 
			{ 
				float tl = l + FlatOff, tt = t + FlatOff, tr = r + FlatOff, tb = b + FlatOff;     
				p.setColor(TextColor);
				synchronized(mButtonBrokenText) 
				{
					BreakText(Text, mButtonBrokenText, true, mButtonTextLineEnds);    
					// Insets are 5% of the width and 10% of the height, and the size cap is the
					// smaller of mButtonMaxTextSize and half the height.
					DrawBrokenText(c, p, mButtonBrokenText, tl, tt, tr, tb, bw * 0.05f, bh * 0.1f, Math.min(mButtonMaxTextSize, bh * 0.5f));
				}
			}   

			if(mButtonHintFlatClip)
			{ 
				c.restore();
			}
		}
		else
		{ 
			// Rounding is limited to ButtonMaxRound and 5% of the short side, and depth to
			// ButtonMaxDepth and 3% of the height. Push moves the depth from Depth1 down to 10% of
			// it and the scale from 1 to 0.98.
			float BtnShort = Math.min(bw, bh);
			float Round = Math.min(ButtonMaxRound, 0.05f * BtnShort);
			float Depth1 = Math.min(ButtonMaxDepth, 0.03f * bh);

			float Depth2, Depth, Scale;
			if(true)
			{ 
				Depth2 = Depth1 * 0.1f;
				Depth = Depth1 + (Depth2 - Depth1) * Push;
				Scale = 1 + (-0.01999998f) * Push;
			}

			float xr, yr;

			float _x, _y;
			_x = (l + r - 1) * 0.5f;
			_y = (t + b - 1) * 0.5f; 

			// Step 0 draws the blurred shadow shifted down by Depth, and step 1 draws face,
			// outline and text at the same centre, so the face covers the shadow.
			for(int Step = 0; Step < 2; Step++)
			{
				float x = _x, y = _y;

				if(Step == 0)
				{
					xr = bw * 0.5f * Scale;
					yr = bh * 0.5f * Scale;  
					if(ShadowColor != 0)
					{
						y += Depth;
						// The paint's mask filter is restored so the blur does not carry into the
						// face and text.
						MaskFilter OFilter = p.getMaskFilter();
						p.setMaskFilter(GetBlurForCtrl(BtnShort));
						Utils.DrawRound(c, x - xr, y - yr, x + xr + 1, y + yr + 1, Round * Scale, ShadowColor, true, p);
						p.setMaskFilter(OFilter);
					}
				}   
				else
				{
					xr = bw * 0.5f * Scale;
					yr = bh * 0.5f * Scale;
					if(FillColor != 0 || mButtonHintLabel)
					{
						float _l = x - xr;
						float _t = y - yr;
						float _r = x + xr + 1;
						float _b = y + yr + 1;
						float RS = Round * Scale;
						if(FillColor != 0)
						{
							// Here the clip covers only the fill, whereas in SlickUi mode it wraps
							// the whole button.
							if(mButtonHintFlatClip)
							{ 

								c.save(Canvas.CLIP_SAVE_FLAG);
								c.clipRect(mButtonHintFlatClipL, 0, mButtonHintFlatClipR, wh);
								Utils.DrawRound(c, _l, _t, _r, _b, RS, FillColor, true, p);
								c.restore();
							} 
							else
								Utils.DrawRound(c, _l, _t, _r, _b, RS, FillColor, true, p);                                                                
						}
						if(mButtonHintLabel)
						{
							Utils.DrawRound(c, _l, _t, _r, _b, RS, 0xff888888, false, p);
						} 
					}
					if(Text != null && TextColor != 0)
					{
						p.setColor(TextColor);
						synchronized(mButtonBrokenText)
						{
							BreakText(Text, mButtonBrokenText, true, mButtonTextLineEnds);    
							DrawBrokenText(c, p, mButtonBrokenText, x - xr, y - yr, x + xr + 1, y + yr + 1, bw * Scale * 0.05f, bh * Scale * 0.1f, Math.min(mButtonMaxTextSize, bh * Scale * 0.5f));
						}
					}
				}
			}
		} 
	}
	
	static void VScrollBar_Draw(Canvas c, Paint p, int l, int t, int r, int b, float Total, float PageS, float Value, float Alpha)
	{
		VScrollBar_DrawEx(c, p, l, t, r, b, Total, PageS, Value, Alpha, 0xffffffff, true);
	}
	
	/**
	 * The thumb height is proportional to PageS / Total with a minimum of 15% of the track. Value
	 * is clamped to [0, Total - PageS] and mapped onto the free track. Example: h=200, Total 1000,
	 * PageS 100, Value 450 gives BarH 20, raised to 30, Max 170 and BarT t + 85. When PageS equals
	 * Total the ratio is NaN and Math.round yields 0, so the thumb sits at the top.
	 */
	static void VScrollBar_DrawEx(Canvas c, Paint p, int l, int t, int r, int b, float Total, float PageS, float Value, float Alpha, int Color, boolean Shadow)
	{ 
		if(Alpha <= 0)
			return;  
		int iAlpha = Math.min(255, Math.round(255 * Alpha)); 
		int AlphaMask = Utils.GetAlphaMask(iAlpha); 
		
		if(PageS > Total)
			PageS = Total;
		
		int w = r - l;
		int h = b - t;
		int MinBarH = Math.round(h * 0.15f);
		int BarH = Math.round(h * PageS / Total);
		if(BarH < MinBarH)
			BarH = MinBarH;
		int Max = h - BarH;
		float ValueMax = Total - PageS;
		if(Value < 0)
			Value = 0;
		if(Value > ValueMax)
			Value = ValueMax;
		int BarT = t + Math.round(Max * Value / (Total - PageS));
		int BarB = BarT + BarH;
		
		float Radius = w * 0.5f;
		// The shadow uses ButtonShadowColor's RGB with alpha ramping from 0 at 176 to 51 at 255,
		// offset by 20% of the smaller side and at least 1 px.
		if(Shadow && iAlpha >= 176)
		{
			int Off = Math.max(1, Math.round(Math.min(w, h) * 0.2f));
			int iAlphaShadow = (iAlpha - 176) * 51 / 79;
			Utils.DrawRound(c, l + Off, BarT + Off, r + Off, BarB + Off, 
					Radius, 
					(iAlphaShadow << 24) | (0xffffff & ButtonShadowColor), 
					true, p); 
		}  
		
		Utils.DrawRound(c, l, BarT, r, BarB, 
				Radius, 
				Color & AlphaMask, 
				true, p); 
	}   
	
	/**
	 * Mirrors VScrollBar_DrawEx horizontally, but always tests for the shadow and always draws the
	 * thumb white.
	 */
	static void HScrollBar_Draw(Canvas c, Paint p, int l, int t, int r, int b, float Total, float PageS, float Value, float Alpha)
	{ 
		if(Alpha <= 0)
			return;  
		int iAlpha = Math.min(255, Math.round(255 * Alpha)); 
		int AlphaMask = Utils.GetAlphaMask(iAlpha); 
		
		if(PageS > Total)
			PageS = Total;
		
		int h = b - t;
		int w = r - l;
		int MinBarW = Math.round(w * 0.15f);
		int BarW = Math.round(w * PageS / Total);
		if(BarW < MinBarW)
			BarW = MinBarW;
		int Max = w - BarW;
		float ValueMax = Total - PageS;
		if(Value < 0)
			Value = 0;
		if(Value > ValueMax)
			Value = ValueMax;
		int BarL = l + Math.round(Max * Value / (Total - PageS));
		int BarR = BarL + BarW;
		
		float Radius = h * 0.5f;
		if(iAlpha >= 176)
		{
			int Off = Math.max(1, Math.round(Math.min(w, h) * 0.2f));
			int iAlphaShadow = (iAlpha - 176) * 51 / 79;
			Utils.DrawRound(c, BarL + Off, t + Off, BarR + Off, b + Off, 
					Radius, 
					(iAlphaShadow << 24) | (0xffffff & ButtonShadowColor), 
					true, p); 
		}  
		
		Utils.DrawRound(c, BarL, t, BarR, b, 
				Radius, 
				(~0) & AlphaMask, 
				true, p); 
	}   
	
	/**
	 * Style defaults saved by Save. The large text cap leaves the box size in control, and the
	 * transparent LabelFlatColor means labels get no fill. LabelTextColor copies ButtonTextColor's
	 * initial value only, so later changes to ButtonTextColor do not reach it.
	 */
	static float mButtonMaxTextSize = 32767.0f; 
	static int ButtonFlatColor = 0xffe8e8e8;  
	static int ButtonPushColor = 0xffdddddd;  
	static int ButtonShadowColor = 0x66000000;  
	static int ButtonTextColor = 0xff000000;    
	static int LabelFlatColor = 0x00000000;  
	static int LabelTextColor = ButtonTextColor;   
}
