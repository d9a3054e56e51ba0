/*
 * Static helpers for an Android drawing layer: Calendar field accessors, layout and anchor
 * arithmetic, colour blending, easing and keyframe animation, bitmap loading, scaling and
 * rotation, line breaking and multi-line text drawing, resource and file IO, zlib coding, base
 * conversion, device-ID normalising and encoding, app and OS info, MD5 and JSON accessors. The
 * XAnc/YAnc anchor bits flow through the rectangle, bitmap and text helpers, so one int describes
 * placement everywhere. Several helpers share static scratch arrays, Paints and scaler singletons
 * and guard them with synchronized blocks, so a call must finish with a buffer before another
 * caller can refill it. Resource lookups check the app's external files directory first and the
 * assets second, and bitmap loaders, scalers and resizers build on that path.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.GetChars;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
class Utils
{

	/**
	 * Easing curves; GetTransitionFromShortenString maps three-letter codes to these, and
	 * CalcTransitionCore gives each one its shape.
	 */
	enum Transition { LINEAR, ACCELERATE, DECELERATE, ACC_DEC, DEC_ACC, COS, SIN };

	static long CalendarMillis(Calendar c)
	{
		return c.getTimeInMillis();
	}

	static void CalendarMillis(Calendar c, long Millis)
	{
		c.setTimeInMillis(Millis);
	}

	static int CalendarDateY(Calendar c) { return c.get(Calendar.YEAR); }
	static void CalendarDateY(Calendar c, int DateY) { c.set(Calendar.YEAR, DateY); }
	/**
	 * Calendar.MONTH is zero-based, so this returns 1..12; January (MONTH 0) gives 1, and the
	 * setter below subtracts the same offset.
	 */
	static int CalendarDateM(Calendar c) { return (c.get(Calendar.MONTH) + Calendar.JANUARY + 1); }
	static void CalendarDateM(Calendar c, int DateM) { c.set(Calendar.MONTH, (DateM + Calendar.JANUARY - 1)); }
	static int CalendarDateD(Calendar c) { return c.get(Calendar.DAY_OF_MONTH); }
	static void CalendarDateD(Calendar c, int DateD) { c.set(Calendar.DAY_OF_MONTH, DateD); }
	static int CalendarTimeH(Calendar c) { return c.get(Calendar.HOUR_OF_DAY); }
	static void CalendarTimeH(Calendar c, int TimeH) { c.set(Calendar.HOUR_OF_DAY, TimeH); }
	static int CalendarTimeM(Calendar c) { return c.get(Calendar.MINUTE); }
	static void CalendarTimeM(Calendar c, int TimeM) { c.set(Calendar.MINUTE, TimeM); }
	static int CalendarTimeS(Calendar c) { return c.get(Calendar.SECOND); }
	static void CalendarTimeS(Calendar c, int TimeS) { c.set(Calendar.SECOND, TimeS); }
	static int CalendarTimeL(Calendar c) { return c.get(Calendar.MILLISECOND); }
	static void CalendarTimeL(Calendar c, int TimeL) { c.set(Calendar.MILLISECOND, TimeL); }

	/**
	 * Halves each RGB channel and keeps alpha. The 0xFEFEFE mask clears each channel's low bit so
	 * the shift cannot carry a bit into the channel below. Example: 0xFF80C0FF gives 0xFF40607F.
	 */
	static int Darken(int iColor) { return ((iColor & 0xFEFEFE) >>> 1) + (iColor & 0xFF000000); }
	/**
	 * Moves each RGB channel halfway toward 255 by adding half of its complement, and keeps alpha.
	 * Example: channel 0x40 has complement 0xBF, masked to 0xBE and halved to 0x5F, so it becomes
	 * 0x9F. The sum can never pass 255, so no carry spills between channels.
	 */
	static int Lighten(int iColor) { return (iColor & 0xFFFFFF) + (iColor & 0xFF000000) + (((~iColor) & 0xFEFEFE) >>> 1); }

	/**
	 * Start offset of item Cur (0-based) among Num items of FixedSize in TotalSpace. With
	 * OuterGaps the free space is split into Num+1 equal gaps. Example: space 100, size 20, Num 3
	 * gives 10, 40, 70. Without outer gaps the first item sits at 0 and the last ends flush: 0,
	 * 40, 80. A single item is centred.
	 */
	static int StepWithSize(int TotalSpace, int FixedSize, int Cur, int Num, boolean OuterGaps)
	{
		if (OuterGaps) {
			int TotalGaps = TotalSpace - FixedSize * Num;
			return FixedSize * Cur + (Cur + 1) * TotalGaps / (Num + 1);
		}
		else {
			if (Num <= 1)
				return (TotalSpace - FixedSize) / 2;
			else
				return (TotalSpace - FixedSize) * Cur / (Num - 1);
		}
	}

	/**
	 * With OuterGaps: TotalSpace*Cur/Num + FixedGap; without: (TotalSpace+FixedGap)*Cur/Num.
	 * Example: space 90, gap 10, Num 3 gives 10, 40, 70 with outer gaps and 0, 33, 66 without.
	 * Multiplying before dividing keeps the integer truncation to a single step.
	 */
	static int StepWithGap(int TotalSpace, int FixedGap, int Cur, int Num, boolean OuterGaps)
	{
		if (OuterGaps)
			return TotalSpace * Cur / Num + FixedGap;
		else
			return (TotalSpace + FixedGap) * Cur / Num;
	}

	/**
	 * C-style argument order (destination first). System.arraycopy throws if either array holds
	 * fewer than num elements.
	 */
	static void memcpy_num(byte[] d, byte[] s, int num) { System.arraycopy(s, 0, d, 0, num); }
	static void memcpy_num(short[] d, short[] s, int num) { System.arraycopy(s, 0, d, 0, num); }
	static void memcpy_num(int[] d, int[] s, int num) { System.arraycopy(s, 0, d, 0, num); }
	static void memcpy_num(long[] d, long[] s, int num) { System.arraycopy(s, 0, d, 0, num); }
	static void memcpy_num(float[] d, float[] s, int num) { System.arraycopy(s, 0, d, 0, num); }
	static void memcpy_num(double[] d, double[] s, int num) { System.arraycopy(s, 0, d, 0, num); }

	static void FloatArrays_Fill(float[] Array, float Value)
	{
		java.util.Arrays.fill(Array, Value);
	}
	static void FloatArrays_Fill(float[][] Array2, float Value)
	{
		for (float[] Array : Array2)
			java.util.Arrays.fill(Array, Value);
	}
	static void FloatArrays_Fill(float[][][] Array3, float Value)
	{
		for (float[][] Array2 : Array3)
			for (float[] Array : Array2)
				java.util.Arrays.fill(Array, Value);
	}
	static void FloatArrays_Fill(float[][][][] Array4, float Value)
	{
		for (float[][][] Array3 : Array4)
			for (float[][] Array2 : Array3)
				for (float[] Array : Array2)
					java.util.Arrays.fill(Array, Value);
	}

	/**
	 * Copies only the overlapping length at each level. Extra source entries are ignored and extra
	 * destination entries are left as they were, so arrays of different shapes never throw here.
	 */
	static void FloatArrays_Copy(float[] Src, float[] Dst)
	{
		System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
	}
	static void FloatArrays_Copy(float[][] Src2, float[][] Dst2)
	{
		int len2 = Math.min(Src2.length, Dst2.length);
		for (int i2 = 0; i2 < len2; i2++) {
			float[] Src = Src2[i2];
			float[] Dst = Dst2[i2];
			System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
		}
	}
	static void FloatArrays_Copy(float[][][] Src3, float[][][] Dst3)
	{
		int len3 = Math.min(Src3.length, Dst3.length);
		for (int i3 = 0; i3 < len3; i3++) {
			float[][] Src2 = Src3[i3];
			float[][] Dst2 = Dst3[i3];
			int len2 = Math.min(Src2.length, Dst2.length);
			for (int i2 = 0; i2 < len2; i2++) {
				float[] Src = Src2[i2];
				float[] Dst = Dst2[i2];
				System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
			}
		}
	}
	static void FloatArrays_Copy(float[][][][] Src4, float[][][][] Dst4)
	{
		int len4 = Math.min(Src4.length, Dst4.length);
		for (int i4 = 0; i4 < len4; i4++) {
			float[][][] Src3 = Src4[i4];
			float[][][] Dst3 = Dst4[i4];
			int len3 = Math.min(Src3.length, Dst3.length);
			for (int i3 = 0; i3 < len3; i3++) {
				float[][] Src2 = Src3[i3];
				float[][] Dst2 = Dst3[i3];
				int len2 = Math.min(Src2.length, Dst2.length);
				for (int i2 = 0; i2 < len2; i2++) {
					float[] Src = Src2[i2];
					float[] Dst = Dst2[i2];
					System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
				}
			}
		}
	}

	/**
	 * Anchor bit layout: bits 0-1 hold X (0 left, 1 centre, 2 right) and bits 4-5 hold Y (0 top, 1
	 * middle, 2 bottom). The field value times size/2 is the offset to subtract: none, half, or
	 * the whole size.
	 */
	static final int XAncMask = 0b0011;
	static final int XAncShift = 0;
	static final int XAnc0 = 0b0000;
	static final int XAncH = 0b0001;
	static final int XAnc1 = 0b0010;
	static final int YAncMask = 0b110000;
	static final int YAncShift = 4;
	static final int YAnc0 = 0b000000;
	static final int YAncH = 0b010000;
	static final int YAnc1 = 0b100000;

	/**
	 * The size is multiplied by the field value before halving, so odd sizes keep their exact full
	 * offset. Example: w 41, x 100 with XAnc1 gives 100 - 82/2 = 59; with XAncH it gives 100 -
	 * 41/2 = 80.
	 */
	static int XAnchorI(int w, int x, int Anchor) { return (x - ((Anchor & XAncMask) >>> XAncShift) * w / 2); }
	static int YAnchorI(int h, int y, int Anchor) { return (y - ((Anchor & YAncMask) >>> YAncShift) * h / 2); }
	static float XAnchorF(float w, float x, int Anchor) { return (x - ((Anchor & XAncMask) >>> XAncShift) * w / 2); }
	static float YAnchorF(float h, float y, int Anchor) { return (y - ((Anchor & YAncMask) >>> YAncShift) * h / 2); }

	/**
	 * Finds the top-left corner from the anchor, then grows the rect by InfX and InfY on every
	 * side. Example: 40x20 anchored centre/middle at (100,50), inflated by 2, gives
	 * (78,38)-(122,62).
	 */
	static Rect AnchoredRectInf(int SizeW, int SizeH, int x, int y, int Anchor, int InfX, int InfY)
	{
		int nx = x - ((Anchor & XAncMask) >>> XAncShift) * SizeW / 2;
		int ny = y - ((Anchor & YAncMask) >>> YAncShift) * SizeH / 2;
		return new Rect(nx - InfX, ny - InfY, nx + SizeW + InfX, ny + SizeH + InfY);
	}

	static Rect AnchoredRect(int SizeW, int SizeH, int x, int y, int Anchor)
	{
		return AnchoredRectInf(SizeW, SizeH, x, y, Anchor, 0, 0);
	}

	static Rect AnchoredBitmapRectInf(Bitmap bmp, int x, int y, int Anchor, int InfX, int InfY) { return AnchoredRectInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, InfX, InfY); }
	static Rect AnchoredBitmapRectInf(Bitmap bmp, int x, int y, int Anchor, int Inflate) { return AnchoredRectInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, Inflate, Inflate); }
	static Rect AnchoredBitmapRect(Bitmap bmp, int x, int y, int Anchor) { return AnchoredRect(bmp.getWidth(), bmp.getHeight(), x, y, Anchor); }

	static RectF AnchoredRectFInf(float SizeW, float SizeH, float x, float y, int Anchor, float InfX, float InfY)
	{
		float nx = x - ((Anchor & XAncMask) >>> XAncShift) * SizeW / 2;
		float ny = y - ((Anchor & YAncMask) >>> YAncShift) * SizeH / 2;
		return new RectF(nx - InfX, ny - InfY, nx + SizeW + InfX, ny + SizeH + InfY);
	}

	static RectF AnchoredRectF(float SizeW, float SizeH, float x, float y, int Anchor)
	{
		return AnchoredRectFInf(SizeW, SizeH, x, y, Anchor, 0, 0);
	}

	static RectF AnchoredBitmapRectFInf(Bitmap bmp, float x, float y, int Anchor, float InfX, float InfY) { return AnchoredRectFInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, InfX, InfY); }
	static RectF AnchoredBitmapRectFInf(Bitmap bmp, float x, float y, int Anchor, float Inflate) { return AnchoredRectFInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, Inflate, Inflate); }
	static RectF AnchoredBitmapRectF(Bitmap bmp, float x, float y, int Anchor) { return AnchoredRectF(bmp.getWidth(), bmp.getHeight(), x, y, Anchor); }

	static float LimitScrollMinF(float Scroll, float Page, float Min) { return (Min < Scroll)? Min : Scroll; }
	static int LimitScrollMinI(int Scroll, int Page, int Min) { return (Min < Scroll)? Min : Scroll; }
	/**
	 * Returns Max - Page when Max lies past the visible end Scroll + Page, otherwise Scroll
	 * unchanged. Example: Scroll 0, Page 100, Max 300 gives 200.
	 */
	static float LimitScrollMaxF(float Scroll, float Page, float Max) { return ((Max > (Scroll + Page))? (Max - Page) : Scroll); }
	static int LimitScrollMaxI(int Scroll, int Page, int Max) { return ((Max > (Scroll + Page))? (Max - Page) : Scroll); }

	static int SpacingI(int PageSize, int DrawSize) { return (PageSize - DrawSize); }
	static float SpacingF(float PageSize, float DrawSize) { return (PageSize - DrawSize); }

	/**
	 * Offset that centres DrawSize in PageSize. It is negative when the drawing is larger, which
	 * splits the overhang evenly on both sides.
	 */
	static int CenteringI(int PageSize, int DrawSize) { return ((PageSize - DrawSize) / 2); }
	static float CenteringF(float PageSize, float DrawSize) { return ((PageSize - DrawSize) / 2); }

	static int CenterI(int Min, int Max) { return ((Min + Max) / 2); }
	static float CenterF(float Min, float Max) { return ((Min + Max) / 2); }

	/**
	 * A core plus one stratum on each side; core 50 with strata 5 gives 60.
	 */
	static int PlanetaryI(int CoreSize, int StrataSize) { return (CoreSize + StrataSize + StrataSize); }
	static float PlanetaryF(float CoreSize, float StrataSize) { return (CoreSize + StrataSize + StrataSize); }

	/**
	 * Cell sizes with gaps only between cells. Three cells of 20 with gap 4 give 68; a count of 0
	 * gives -CellGap.
	 */
	static int TableSizeI(int CellSize, int CellGap, int CellCount) { return ((CellSize + CellGap) * CellCount - CellGap); }
	static float TableSizeI(float CellSize, float CellGap, int CellCount) { return ((CellSize + CellGap) * CellCount - CellGap); }

	static int Round(float Value) { return Math.round(Value); }
	static int Round(double Value) { return (int)Math.round(Value); }

	/**
	 * Clamps to Min first and then to Max, so when Min > Max the result is Max. Example:
	 * ConstrainI(0,10,15) gives 10, and ConstrainI(10,5,7) gives 5.
	 */
	static int ConstrainI(int Min, int Max, int Val) { if (Val < Min) Val = Min; return ((Val > Max)? Max : Val); }
	static long ConstrainL(long Min, long Max, long Val) { if (Val < Min) Val = Min; return ((Val > Max)? Max : Val); }
	static float ConstrainF(float Min, float Max, float Val) { if (Val < Min) Val = Min; return ((Val > Max)? Max : Val); }
	static double ConstrainD(double Min, double Max, double Val) { if (Val < Min) Val = Min; return ((Val > Max)? Max : Val); }

	/**
	 * Includes both ends: Math.random is in [0,1), so the product lies in [0, Max-Min+1) and
	 * truncation gives Min..Max. Example: (1,6) yields 1 through 6. The float and double versions
	 * below never reach Max.
	 */
	static int Random(int Min, int Max) { return (int)((Max - Min + 1) * Math.random()) + Min; }
	static float Random(float Min, float Max) { return (float)((Max - Min) * Math.random()) + Min; }
	static double Random(double Min, double Max) { return ((Max - Min) * Math.random() + Min); }

	static boolean IsNullOrEmpty(CharSequence Text) { return (Text == null || Text.length() == 0); }
	/**
	 * Returns Default instead of throwing for a null array or an index outside 0..length-1.
	 */
	static <T> T ValueAt(T[] Values, int Index, T Default) { return ((Values != null && Index >= 0 && Index < Values.length)? Values[Index] : Default); }
	static byte ValueAt(byte[] Values, int Index, byte Default) { return ((Values != null && Index >= 0 && Index < Values.length)? Values[Index] : Default); }
	static short ValueAt(short[] Values, int Index, short Default) { return ((Values != null && Index >= 0 && Index < Values.length)? Values[Index] : Default); }
	static char ValueAt(char[] Values, int Index, char Default) { return ((Values != null && Index >= 0 && Index < Values.length)? Values[Index] : Default); }
	static int ValueAt(int[] Values, int Index, int Default) { return ((Values != null && Index >= 0 && Index < Values.length)? Values[Index] : Default); }
	static long ValueAt(long[] Values, int Index, long Default) { return ((Values != null && Index >= 0 && Index < Values.length)? Values[Index] : Default); }
	static float ValueAt(float[] Values, int Index, float Default) { return ((Values != null && Index >= 0 && Index < Values.length)? Values[Index] : Default); }
	static double ValueAt(double[] Values, int Index, double Default) { return ((Values != null && Index >= 0 && Index < Values.length)? Values[Index] : Default); }

	static Object NonNull(Object Value, Object ValueForNull) { return (Value != null)? Value : ValueForNull; }
	static String NonNullStr(String Value, String ValueForNull) { return (Value != null)? Value : ValueForNull; }

	/**
	 * Rough width in abstract units: each char at or above 0x80 counts 1.0 and each ASCII char
	 * 0.6. Example: three ASCII letters and one CJK char give 2.8.
	 */
	static float EstimateTextWidth(CharSequence Text)
	{
		int Len = Text.length();

		float EstimatedTextUnitW = 0;
		for (int i = 0; i < Len; i++) {
			if (Text.charAt(i) >= 0x80)
				EstimatedTextUnitW += 1.0f;
			else
				EstimatedTextUnitW += 0.6f;
		}

		return EstimatedTextUnitW;
	}

	/**
	 * The sign orders the dates (negative when date 1 is earlier). The magnitude is the difference
	 * of the first unequal field, not a day count. Example: 2020-03-01 against 2020-01-31 gives 2.
	 */
	static int CompareDate(int Date1Y, int Date1M, int Date1D, int Date2Y, int Date2M, int Date2D)
	{
		int Comp = Date1Y - Date2Y;
		if (Comp == 0) {
			Comp = Date1M - Date2M;
			if (Comp == 0)
				Comp = Date1D - Date2D;
		}
		return Comp;
	}
	/**
	 * Date 2 is read with Calendar.getInstance, so it uses the default time zone, and its month is
	 * made 1-based as in CalendarDateM.
	 */
	static int CompareDate(int Date1Y, int Date1M, int Date1D, long Date2Mils)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Date2Mils);

		int Date2Y = c.get(Calendar.YEAR);
		int Date2M = (c.get(Calendar.MONTH) + 1 + Calendar.JANUARY);
		int Date2D = c.get(Calendar.DAY_OF_MONTH);

		return CompareDate(Date1Y, Date1M, Date1D, Date2Y, Date2M, Date2D);
	}

	/**
	 * Variator8 is a weight from 0 to 256, where 256 means all C2. Inputs at or beyond the ends
	 * are returned unchanged, alpha included. Between them each RGB channel moves by
	 * (diff*weight)>>8 and the packed result has alpha bits 0. Example: 0x000000 to 0x0000FF at
	 * 128 gives 0x00007F.
	 */
	static int LerpColor(int C1, int C2, int Variator8)
	{
		if (Variator8 <= 0)
			return C1;
		else if (Variator8 >= 256)
			return C2;
		else {
			int C1R = (C1 >>> 16) & 0xFF;
			int C1G = (C1 >>> 8) & 0xFF;
			int C1B = C1 & 0xFF;
			int C2R = (C2 >>> 16) & 0xFF;
			C1R += (C2R - C1R) * Variator8 >> 8;
			int C2G = (C2 >>> 8) & 0xFF;
			C1G += (C2G - C1G) * Variator8 >> 8;
			int C2B = C2 & 0xFF;
			C1B += (C2B - C1B) * Variator8 >> 8;
			C1 = (C1R << 16) + (C1G << 8) + C1B;
			return C1;
		}
	}
	/**
	 * Maps 0..1 onto the 0..256 weight with rounding; 0.5 becomes 128.
	 */
	static int LerpColor(int C1, int C2, float Variator)
	{
		return LerpColor(C1, C2, Math.round(256 * Variator));
	}

	/**
	 * Channels are passed in separately and are not masked, so a value outside 0..255 spills into
	 * the neighbouring channel of the packed result.
	 */
	static int LerpColorEx(int C1R, int C1G, int C1B, int C2R, int C2G, int C2B, int Variator8)
	{
		if (Variator8 <= 0)
			return (C1R << 16) + (C1G << 8) + C1B;
		else if (Variator8 >= 256)
			return (C2R << 16) + (C2G << 8) + C2B;
		else
			return ((C1R + ((C2R - C1R) * Variator8 >> 8)) << 16) + ((C1G + ((C2G - C1G) * Variator8 >> 8)) << 8) + ((C1B + ((C2B - C1B) * Variator8 >> 8)));
	}
	static int LerpColorEx(int C1R, int C1G, int C1B, int C2R, int C2G, int C2B, float Variator)
	{
		return LerpColorEx(C1R, C1G, C1B, C2R, C2G, C2B, Math.round(256 * Variator));
	}

	/**
	 * Like LerpColor but also blends alpha, read unsigned through >>>24. The arithmetic >>8 rounds
	 * negative steps down. Example: alpha 255 to 0 at 128 gives 255 + (-32640>>8) = 255 - 128 =
	 * 127.
	 */
	static int LerpColorAlpha(int C1, int C2, int Variator8)
	{
		if (Variator8 <= 0)
			return C1;
		else if (Variator8 >= 256)
			return C2;
		else {
			int C1A = (C1 >>> 24);
			int C1R = (C1 >>> 16) & 0xFF;
			int C1G = (C1 >>> 8) & 0xFF;
			int C1B = C1 & 0xFF;
			int C2A = (C2 >>> 24);
			C1A += (C2A - C1A) * Variator8 >> 8;
			int C2R = (C2 >>> 16) & 0xFF;
			C1R += (C2R - C1R) * Variator8 >> 8;
			int C2G = (C2 >>> 8) & 0xFF;
			C1G += (C2G - C1G) * Variator8 >> 8;
			int C2B = C2 & 0xFF;
			C1B += (C2B - C1B) * Variator8 >> 8;
			C1 = (C1A << 24) + (C1R << 16) + (C1G << 8) + C1B;
			return C1;
		}
	}
	static int LerpColorAlpha(int C1, int C2, float Variator)
	{
		return LerpColorAlpha(C1, C2, Math.round(256 * Variator));
	}

	static int LerpColorAlphaEx(int C1A, int C1R, int C1G, int C1B, int C2A, int C2R, int C2G, int C2B, int Variator8)
	{
		if (Variator8 <= 0)
			return (C1A << 24) + (C1R << 16) + (C1G << 8) + C1B;
		else if (Variator8 >= 256)
			return (C2A << 24) + (C2R << 16) + (C2G << 8) + C2B;
		else
			return ((C1A + ((C2A - C1A) * Variator8 >> 8)) << 24) + ((C1R + ((C2R - C1R) * Variator8 >> 8)) << 16) + ((C1G + ((C2G - C1G) * Variator8 >> 8)) << 8) + ((C1B + ((C2B - C1B) * Variator8 >> 8)));
	}
	static int LerpColorAlphaEx(int C1A, int C1R, int C1G, int C1B, int C2A, int C2R, int C2G, int C2B, float Variator)
	{
		return LerpColorAlphaEx(C1A, C1R, C1G, C1B, C2A, C2R, C2G, C2B, Math.round(256 * Variator));
	}

	/**
	 * Returns 1 only when it actually recycled something, so RecycleBitmaps can count. Null or
	 * already recycled bitmaps give 0.
	 */
	static int RecycleBitmap(Bitmap bmp)
	{
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
			return 1;
		}
		else
			return 0;
	}

	/**
	 * Every slot is nulled, including null or already recycled entries, so the array holds no
	 * bitmap references afterwards.
	 */
	static int RecycleBitmaps(Bitmap[] bmps)
	{
		int NumRecycled = 0;
		if (bmps != null) {
			for (int i = 0; i < bmps.length; i++) {
				NumRecycled += RecycleBitmap(bmps[i]);
				bmps[i] = null;
			}
		}
		return NumRecycled;
	}

	/**
	 * Shared Paints. __PaintOpacity is changed only under its own lock in Bmp_Opacity. The other
	 * two are used by Bmp_Rotate, CropBitmap and CreateScaledBitmapWrap, which set alpha or flags
	 * before drawing.
	 */
	private static final Paint __PaintNoFlags = new Paint(0);
	private static final Paint __PaintAntiFilter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private static final Paint __PaintOpacity = new Paint(0);

	/**
	 * Copies bmp into a new ARGB_8888 bitmap of the same size, drawn with paint alpha Alpha
	 * (0..255), which scales the existing per-pixel alpha. With ReplaceSource the input is
	 * recycled, so the caller must use only the returned bitmap.
	 */
	static Bitmap Bmp_Opacity(Bitmap bmp, int Alpha, boolean ReplaceSource)
	{
		Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		bmp2.eraseColor(0);
		Canvas c = new Canvas(bmp2);

		synchronized (__PaintOpacity) {
			__PaintOpacity.setAlpha(Alpha);
			c.drawBitmap(bmp, 0, 0, __PaintOpacity);
		}

		if (ReplaceSource)
			RecycleBitmap(bmp);
		return bmp2;
	}

	/**
	 * Rotates about the centre into a new bitmap sized to the rotated bounding box. Angle 0
	 * returns the input itself, even with ReplaceSource. Example: 100x50 at 90 degrees has corners
	 * (+-50,+-25) mapping to x in +-25 and y in +-50, so the result is 50x100.
	 */
	static Bitmap Bmp_Rotate(Bitmap bmp, float Angle, boolean Filter, boolean ReplaceSource)
	{
		if (Angle != 0) {
			Paint p;
			if (Filter)
				p = __PaintAntiFilter;
			else
				p = __PaintNoFlags;

			final float hw = bmp.getWidth() * 0.5f;
			final float hh = bmp.getHeight() * 0.5f;

			PointF[] Pts = new PointF[4];
			for (int i = 0; i < 4; i++)
				Pts[i] = new PointF();
			Pts[0].set(-hw, -hh);
			Pts[1].set(hw, -hh);
			Pts[2].set(-hw, hh);
			Pts[3].set(hw, hh);

			double Radians = Math.toRadians(Angle);

			float sin = (float)Math.sin(Radians);
			float cos = (float)Math.cos(Radians);

			// min and max start at (0,0). The four corners are symmetric about the origin, so the
			// true extremes always straddle zero and the zero start cannot clip them.
			PointF min = new PointF();
			PointF max = new PointF();

			for (int i = 0; i < 4; i++) {
				float ox = Pts[i].x;
				float oy = Pts[i].y;
				float nx = ox * cos - oy * sin;
				float ny = ox * sin + oy * cos;
				Pts[i].set(nx, ny);
				if (nx < min.x) min.x = nx;
				if (nx > max.x) max.x = nx;
				if (ny < min.y) min.y = ny;
				if (ny > max.y) max.y = ny;
			}

			// Adding 0.99 before truncation rounds fractional extents up, so 111.8 becomes 112 and
			// no edge pixel is cut off.
			int nw = (int)(max.x - min.x + 0.99f);
			int nh = (int)(max.y - min.y + 0.99f);
			Bitmap nbmp = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
			nbmp.eraseColor(0);
			Canvas nc = new Canvas(nbmp);

			// When Filter is set, anti-alias and bitmap filtering are forced on for this one draw,
			// and the original flags are restored below under the same condition.
			int OFlags = p.getFlags();
			if (Filter && ((OFlags & (p.FILTER_BITMAP_FLAG | p.ANTI_ALIAS_FLAG)) != (p.FILTER_BITMAP_FLAG | p.ANTI_ALIAS_FLAG)))
				p.setFlags(OFlags | (p.FILTER_BITMAP_FLAG | p.ANTI_ALIAS_FLAG));
			// Full alpha is set because the shared paint may still carry an alpha left by an
			// earlier caller.
			p.setAlpha(255);

			// Draws at the new bitmap's centre with origin 0.5/0.5, so the source rotates about
			// its own centre and fills the computed box.
			DrawBitmapXformEx(nc, bmp, p, nw * 0.5f, nh * 0.5f, 0.5f, 0.5f, 1.0f, 1.0f, Angle);

			if (Filter && ((OFlags & (p.FILTER_BITMAP_FLAG | p.ANTI_ALIAS_FLAG)) != (p.FILTER_BITMAP_FLAG | p.ANTI_ALIAS_FLAG)))
				p.setFlags(OFlags);

			if (ReplaceSource)
				RecycleBitmap(bmp);

			bmp = nbmp;
		}
		return bmp;
	}

	static Bitmap ScaleBitmap(Bitmap bmp, int SizeW, int SizeH)
	{
		return ScaleBitmapEx(bmp, SizeW, SizeH, true);
	}

	/**
	 * Writes the target size into the shared scaler and resizes while still holding its lock, so
	 * concurrent callers cannot swap sizes in between.
	 */
	static Bitmap ScaleBitmapEx(Bitmap bmp, int SizeW, int SizeH, boolean ReplaceSource)
	{
		synchronized (_BmpScalerWithSize) {
			_BmpScalerWithSize.DstW = SizeW;
			_BmpScalerWithSize.DstH = SizeH;
			return GetBitmapResized(bmp, ReplaceSource, _BmpScalerWithSize);
		}
	}

	/**
	 * Fits inside a FitSize square while keeping aspect ratio. Like the other short overloads, it
	 * uses ReplaceSource true, so the input is recycled when the size changes.
	 */
	static Bitmap ScaleBitmapFitSize1(Bitmap bmp, int FitSize)
	{
		return ScaleBitmapFitSize2(bmp, FitSize, FitSize);
	}

	static Bitmap ScaleBitmapFitSize2(Bitmap bmp, int FitW, int FitH)
	{
		return ScaleBitmapFitSize2Ex(bmp, FitW, FitH, true);
	}

	static Bitmap ScaleBitmapFitSize2Ex(Bitmap bmp, int FitW, int FitH, boolean ReplaceSource)
	{
		// Same locking pattern as ScaleBitmapEx, applied to the aspect-keeping singleton.
		synchronized (_BmpScalerWithSizeKeepAspect) {
			_BmpScalerWithSizeKeepAspect.FitW = FitW;
			_BmpScalerWithSizeKeepAspect.FitH = FitH;
			return GetBitmapResized(bmp, ReplaceSource, _BmpScalerWithSizeKeepAspect);
		}
	}

	static Bitmap ScaleBitmapFitOneSide(Bitmap bmp, int Size, boolean IsFitWidth)
	{
		return ScaleBitmapFitOneSideEx(bmp, Size, IsFitWidth, true);
	}

	static Bitmap ScaleBitmapFitOneSideEx(Bitmap bmp, int Size, boolean IsFitWidth, boolean ReplaceSource)
	{
		// Same locking pattern, for the one-side-fixed scaler.
		synchronized (_BmpScalerWithSizeA1KeepAspect) {
			_BmpScalerWithSizeA1KeepAspect.IsFitWidth = IsFitWidth;
			_BmpScalerWithSizeA1KeepAspect.SizeToFit = Size;
			return GetBitmapResized(bmp, ReplaceSource, _BmpScalerWithSizeA1KeepAspect);
		}
	}

	/**
	 * Copies the w x h region at (x,y) into a new bitmap at 1:1 scale through the shared no-flag
	 * paint, with alpha reset to full first. With ReplaceSource the source is recycled after the
	 * draw.
	 */
	static Bitmap CropBitmap(Bitmap bmp, int x, int y, int w, int h, boolean ReplaceSource)
	{
		Paint p = __PaintNoFlags;
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		p.setAlpha(255);
		Rect RectSrc = new Rect();
		Rect RectDst = new Rect();
		RectSrc.set(x, y, x + w, y + h);
		RectDst.set(0, 0, w, h);
		c.drawBitmap(bmp, RectSrc, RectDst, p);
		if (ReplaceSource)
			RecycleBitmap(bmp);
		return out;
	}

	/**
	 * Variator is not clamped: 0 gives Value0, 1 gives Value1, and other values extrapolate.
	 * Example: Lerp(10,20,1.5) gives 25.
	 */
	static float Lerp(float Value0, float Value1, float Variator)
	{
		return ((Value1 - Value0) * Variator + Value0);
	}

	static double Lerp(double Value0, double Value1, double Variator)
	{
		return ((Value1 - Value0) * Variator + Value0);
	}

	/**
	 * Scale multiplies the interpolated value, not the endpoints separately.
	 */
	static float Lerp(float Value0, float Value1, float Variator, float Scale)
	{
		return ((Value1 - Value0) * Variator + Value0) * Scale;
	}

	static double Lerp(double Value0, double Value1, double Variator, double Scale)
	{
		return ((Value1 - Value0) * Variator + Value0) * Scale;
	}

	/**
	 * Math.round rounds halves upward: LerpRound(0,5,0.5) gives 3, and LerpRound(0,-5,0.5) gives
	 * -2.
	 */
	static int LerpRound(float Value0, float Value1, float Variator)
	{
		return Math.round(((Value1 - Value0) * Variator + Value0));
	}

	static long LerpRound(double Value0, double Value1, double Variator)
	{
		return Math.round(((Value1 - Value0) * Variator + Value0));
	}

	static int LerpRound(float Value0, float Value1, float Variator, float Scale)
	{
		return Math.round(((Value1 - Value0) * Variator + Value0) * Scale);
	}

	static long LerpRound(double Value0, double Value1, double Variator, double Scale)
	{
		return Math.round(((Value1 - Value0) * Variator + Value0) * Scale);
	}

	/**
	 * Case-insensitive match through toUpperCase in the default locale, which is why the class
	 * suppresses the DefaultLocale lint. Unknown codes fall back to DefaultTransition; a null
	 * string throws.
	 */
	static Transition GetTransitionFromShortenString(String TranString, Transition DefaultTransition)
	{
		Transition Tran;

		String s = TranString.toUpperCase();
		if ("LIN".equals(s))
			Tran = Transition.LINEAR;
		else if ("ACC".equals(s))
			Tran = Transition.ACCELERATE;
		else if ("DEC".equals(s))
			Tran = Transition.DECELERATE;
		else if ("A_D".equals(s))
			Tran = Transition.ACC_DEC;
		else if ("D_A".equals(s))
			Tran = Transition.DEC_ACC;
		else if ("COS".equals(s))
			Tran = Transition.COS;
		else if ("SIN".equals(s))
			Tran = Transition.SIN;
		else
			Tran = DefaultTransition;

		return Tran;
	}

	/**
	 * Holds one progress value so many value pairs can be interpolated at the same point. The
	 * weight is a float, so the double overloads also use float precision for it.
	 */
	static class Lerper
	{

		float Variator;

		Lerper(float Variator) { this.Variator = Variator; }
		void SetVariator(float Variator) { this.Variator = Variator; }

		float Get(float Value0, float Value1) { return ((Value1 - Value0) * Variator + Value0); }
		float Get(float Value0, float Value1, float Scale) { return ((Value1 - Value0) * Variator + Value0) * Scale; }

		double Get(double Value0, double Value1) { return ((Value1 - Value0) * Variator + Value0); }
		double Get(double Value0, double Value1, double Scale) { return ((Value1 - Value0) * Variator + Value0) * Scale; }

		int Round(float Value0, float Value1) { return Math.round(((Value1 - Value0) * Variator + Value0)); }
		int Round(float Value0, float Value1, float Scale) { return Math.round(((Value1 - Value0) * Variator + Value0) * Scale); }

		long Round(double Value0, double Value1) { return Math.round(((Value1 - Value0) * Variator + Value0)); }
		long Round(double Value0, double Value1, double Scale) { return Math.round(((Value1 - Value0) * Variator + Value0) * Scale); }

	};

	/**
	 * Reshapes Var in 0..1 and keeps 0 and 1 fixed. At 0.5: ACCELERATE gives 0.25, DECELERATE
	 * 0.707, COS 1-cos(pi/4) = 0.293, SIN 0.707. LINEAR and null fall through unchanged.
	 */
	private static float CalcTransitionCore(Transition T, float Var)
	{
		if (T == Transition.ACCELERATE)
			Var = Var * Var;
		else if (T == Transition.DECELERATE)
			Var = (float)Math.sqrt(Var);
		else if (T == Transition.ACC_DEC) {
			// Squares the first half and takes the square root in the second, each in a doubled
			// 0..2 range, then scales back. Example: 0.25 gives 0.125, 0.5 gives 0.5, 0.75 gives
			// (1+sqrt 0.5)/2 = 0.854.
			Var *= 2;
			if (Var <= 1)
				Var = Var * Var;
			else
				Var = 1 + (float)Math.sqrt(Var - 1);
			Var *= 0.5f;
		}
		else if (T == Transition.DEC_ACC) {
			// Mirror of ACC_DEC: square root in the first half and square in the second. Example:
			// 0.25 gives sqrt(0.5)/2 = 0.354.
			Var *= 2;
			if (Var <= 1)
				Var = (float)Math.sqrt(Var);
			else {
				Var -= 1;
				Var = 1 + Var * Var;
			}
			Var *= 0.5f;
		}
		else if (T == Transition.COS) {
			Var = (float)Math.cos(Var * Math.PI * 0.5f);
			Var = 1 - Var;
		}
		else if (T == Transition.SIN)
			Var = (float)Math.sin(Var * Math.PI * 0.5f);
		return Var;
	}

	/**
	 * Clamps before easing, so the core never gets a negative value (sqrt would give NaN). The
	 * ends short-circuit to exactly 0 and 1.
	 */
	static float AddTransition(Transition T, float Var)
	{
		if (Var <= 0)
			Var = 0.0f;
		else if (Var >= 1)
			Var = 1.0f;
		else if (T != Transition.LINEAR)
			Var = CalcTransitionCore(T, Var);
		return Var;
	}

	/**
	 * Var is measured in quarter turns, with 4 as a full cycle. LINEAR gives a triangle wave 0, 1,
	 * 0, -1, 0 at Var 0, 1, 2, 3, 4; COS is the eased version of it. Other transitions apply the
	 * core to the wrapped value directly. Absolute folds the input into 0..1 and returns a
	 * magnitude.
	 */
	static float AddAngularTransition(Transition T, boolean Absolute, float Var)
	{
		// Wraps negatives into (0,4]. Example: -1 becomes 3; 0 and -4 become 4, which the next
		// step turns into 0.
		if (Var <= 0)
			Var = 4 - (-Var) % 4;
		if (Var >= 4)
			Var = Var % 4;

		// Folds the cycle onto 0..1 so absolute results mirror: 3 becomes 1, and 2.5 becomes 1.5
		// and then 0.5.
		if (Absolute) {
			if (Var >= 2)
				Var = 4 - Var;
			if (Var >= 1)
				Var = 2 - Var;
		}

		if (T == Transition.LINEAR || T == Transition.COS) {
			// The integer part picks the quadrant. Even quadrants (after the increment) run
			// backwards and quadrants 3 and 4 are negated. Example: 2.5 gives fraction 0.5 in
			// quadrant 3, so -0.5; 1.0 gives fraction 0 in quadrant 2, flipped to 1.
			int Quadrant = (int)Math.floor(Var);
			Var -= Quadrant;
			++Quadrant;
			if ((Quadrant & 1) == 0)
				Var = 1 - Var;
			if (T == Transition.COS)
				Var = CalcTransitionCore(T, Var);
			if (Quadrant >= 3)
				Var = -Var;
		}
		else
			Var = CalcTransitionCore(T, Var);

		if (Absolute && Var < 0)
			Var = -Var;
		return Var;
	}

	/**
	 * Works in arbitrary units by normalising Var to 0..1 of Unit and scaling back. Example: Unit
	 * 200, Var 50, ACCELERATE gives 0.0625*200 = 12.5.
	 */
	static float AddTransitionUnit(Transition T, float Unit, float Var)
	{
		return AddTransition(T, Var / Unit) * Unit;
	}

	static float AddAngularTransitionUnit(Transition T, boolean Absolute, float Unit, float Var)
	{
		return AddAngularTransition(T, Absolute, Var / Unit) * Unit;
	}

	/**
	 * Repeat wraps Progress modulo Duration1, then progress is clamped to 0..1 and eased. Example:
	 * 10 to 20 over 2 at Progress 3 gives 15 with Repeat (wrapped to 1) and 20 without.
	 */
	static float Animate1(float Value0, float Value1, float Duration1, boolean Repeat, Transition T, float Progress)
	{
		if (Repeat)
			Progress = Progress % Duration1;

		float prog;
		if (Progress <= 0)
			prog = 0;
		else if (Progress < Duration1)
			prog = Progress / Duration1;
		else
			prog = 1;

		prog = AddTransition(T, prog);

		return (Value1 - Value0) * prog + Value0;
	}

	/**
	 * Scratch arrays of 10 shared by AnimateN and Animate2..5, all guarded by the
	 * __AnimateAccumDurations monitor. AnimateN writes Count entries into AccumDurations, so Count
	 * must not exceed 10.
	 */
	private static final float[] __AnimateAccumDurations = new float[10];
	private static final float[] __AnimateValues = new float[10];
	private static final float[] __AnimateDurations = new float[10];

	/**
	 * Values[i] is reached at the end of segment i, and segment 0 starts from Value0. Example:
	 * Value0 0, Values {10,10,0}, Durations {1,2,1} give accumulated ends 1, 3, 4. Progress 1.5
	 * gives 10, progress 3.5 gives 5, and 4 or more gives 0. The transition is applied within each
	 * segment separately.
	 */
	static float AnimateN(float Value0, float[] Values, float[] Durations, int Count, boolean Repeat, Transition T, float Progress)
	{
		synchronized (__AnimateAccumDurations) {

			// Calculate accumulated durations, total duration...

			float[] AccumDurations = __AnimateAccumDurations;
			float TotalDuration = 0;
			int i;

			for (i = 0; i < Count; i++) {
				TotalDuration += Durations[i];
				AccumDurations[i] = TotalDuration;
			}

			// Restrict the progress to repeat if set...

			if (Repeat)
				Progress = Progress % TotalDuration;

			// Progress at or below zero, including an exact wrap to 0 under Repeat, returns the
			// start value.
			if (Progress <= 0)
				return Value0;

			// Linear search for the segment containing the progress...

			for (i = 0; i < Count; i++) {
				// A zero-length segment has the same accumulated end as the one before it, so
				// Progress < D never selects it and the division below never divides by zero.
				float D = AccumDurations[i];
				if (Progress < D) {
					float V0 = (i == 0)? Value0 : Values[i - 1];
					float V1 = Values[i];
					// Equal endpoints return at once and skip the easing math.
					if (V0 == V1)
						return V0;

					if (i != 0)
						Progress -= AccumDurations[i - 1];
					Progress /= Durations[i];
					Progress = AddTransition(T, Progress);

					return V0 + (V1 - V0) * Progress;
				}
			}

			return Values[Count - 1];
		}
	}

	/**
	 * Fills the shared arrays while holding the same monitor AnimateN then takes. Java monitors
	 * are reentrant, so the nested lock does not block, and no other thread can refill the arrays
	 * between fill and use. Animate3..5 follow the same pattern.
	 */
	static float Animate2(float Value0, float Value1, float Value2, float Duration1, float Duration2, boolean Repeat, Transition T, float Progress)
	{
		synchronized (__AnimateAccumDurations) {
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;

			Values[0] = Value1;
			Values[1] = Value2;
			Durations[0] = Duration1;
			Durations[1] = Duration2;

			return AnimateN(Value0, Values, Durations, 2, Repeat, T, Progress);
		}
	}

	static float Animate3(float Value0, float Value1, float Value2, float Value3, float Duration1, float Duration2, float Duration3, boolean Repeat, Transition T, float Progress)
	{
		synchronized (__AnimateAccumDurations) {
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;

			Values[0] = Value1;
			Values[1] = Value2;
			Values[2] = Value3;
			Durations[0] = Duration1;
			Durations[1] = Duration2;
			Durations[2] = Duration3;

			return AnimateN(Value0, Values, Durations, 3, Repeat, T, Progress);
		}
	}

	static float Animate4(float Value0, float Value1, float Value2, float Value3, float Value4, float Duration1, float Duration2, float Duration3, float Duration4, boolean Repeat, Transition T, float Progress)
	{
		synchronized (__AnimateAccumDurations) {
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;

			Values[0] = Value1;
			Values[1] = Value2;
			Values[2] = Value3;
			Values[3] = Value4;
			Durations[0] = Duration1;
			Durations[1] = Duration2;
			Durations[2] = Duration3;
			Durations[3] = Duration4;

			return AnimateN(Value0, Values, Durations, 4, Repeat, T, Progress);
		}
	}

	static float Animate5(float Value0, float Value1, float Value2, float Value3, float Value4, float Value5, float Duration1, float Duration2, float Duration3, float Duration4, float Duration5, boolean Repeat, Transition T, float Progress)
	{
		synchronized (__AnimateAccumDurations) {
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;

			Values[0] = Value1;
			Values[1] = Value2;
			Values[2] = Value3;
			Values[3] = Value4;
			Values[4] = Value5;
			Durations[0] = Duration1;
			Durations[1] = Duration2;
			Durations[2] = Duration3;
			Durations[3] = Duration4;
			Durations[4] = Duration5;

			return AnimateN(Value0, Values, Durations, 5, Repeat, T, Progress);
		}
	}

	/**
	 * Animates 0 up to 1, holds 1, goes back to 0, then holds 0, using the given transition within
	 * each segment. This fits a fade-in, show, fade-out, hide cycle.
	 */
	static float AnimateOnOff(float AppearDuration, float ShowDuration, float DisappearDuration, float HideDuration, boolean Repeat, Transition T, float Progress)
	{
		return Animate4(0, 1, 1, 0, 0, AppearDuration, ShowDuration, DisappearDuration, HideDuration, Repeat, T, Progress);
	}

	/**
	 * Alpha in the top byte over white RGB; 128 gives 0x80FFFFFF. Values above 255 lose their high
	 * bits in the shift.
	 */
	static int GetAlphaMask(int Alpha)
	{
		return (Alpha << 24) | 0xFFFFFF;
	}

	static void DrawRectInf(Canvas c, float l, float t, float r, float b, int color, float InfX, float InfY, boolean fill, Paint p)
	{
		DrawRect(c, l - InfX, t - InfY, r + InfX, b + InfY, color, fill, p);
	}

	/**
	 * Skips colours whose alpha byte is 0. Any fill/stroke style change is undone afterwards so
	 * the caller's Paint keeps its style, but the colour stays set to color.
	 */
	static void DrawRect(Canvas c, float l, float t, float r, float b, int color, boolean fill, Paint p)
	{
		if ((color & 0xFF000000) != 0) {
			Paint.Style OldStyle = p.getStyle();
			Paint.Style style = fill? Paint.Style.FILL : Paint.Style.STROKE;
			if (OldStyle != style)
				p.setStyle(style);

			p.setColor(color);
			c.drawRect(l, t, r, b, p);

			if (OldStyle != style)
				p.setStyle(OldStyle);
		}
	}

	static void DrawRect(Canvas c, int color, boolean fill, Paint p)
	{
		DrawRect(c, 0, 0, c.getWidth(), c.getHeight(), color, fill, p);
	}

	static void DrawRect(Canvas c, Rect rc, int color, boolean fill, Paint p)
	{
		DrawRect(c, rc.left, rc.top, rc.right, rc.bottom, color, fill, p);
	}

	static void DrawRect(Canvas c, RectF rc, int color, boolean fill, Paint p)
	{
		DrawRect(c, rc.left, rc.top, rc.right, rc.bottom, color, fill, p);
	}

	/**
	 * Fills everything inside the clip bounds outside (l,t,r,b). Top and bottom bands span the
	 * full width and the side bands run only from t to b, so corners are not painted twice.
	 */
	static void OutFillRect(Canvas c, float l, float t, float r, float b, int color, Paint p)
	{
		Rect Bounds = new Rect();
		c.getClipBounds(Bounds);
		DrawRect(c, Bounds.left, Bounds.top, Bounds.right, t, color, true, p);
		DrawRect(c, Bounds.left, b, Bounds.right, Bounds.bottom, color, true, p);
		DrawRect(c, Bounds.left, t, l, b, color, true, p);
		DrawRect(c, r, t, Bounds.right, b, color, true, p);
	}

	/**
	 * Ring of 20 RectF shared by DrawRound and DrawRoundDouble. The index is advanced under the
	 * lock before use (the first call gets slot 1), so a given rect is handed out again only after
	 * 20 more calls.
	 */
	static final RectF[] __DrawRound_Rects = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
	static int __DrawRound_iRect = 0;

	static void DrawRound(Canvas c, float l, float t, float r, float b, float radius, int color, boolean fill, Paint p)
	{
		if ((color & 0xFF000000) != 0) {
			Paint.Style OldStyle = p.getStyle();
			Paint.Style NewStyle = fill? Paint.Style.FILL : Paint.Style.STROKE;
			if (OldStyle != NewStyle)
				p.setStyle(NewStyle);

			RectF __RoundRect;
			synchronized (__DrawRound_Rects) {
				if (++__DrawRound_iRect >= __DrawRound_Rects.length)
					__DrawRound_iRect = 0;
				__RoundRect = __DrawRound_Rects[__DrawRound_iRect];
			}

			p.setColor(color);
			__RoundRect.set(l, t, r, b);
			c.drawRoundRect(__RoundRect, radius, radius, p);

			if (OldStyle != NewStyle)
				p.setStyle(OldStyle);
		}
	}

	static void DrawRoundInf(Canvas c, float l, float t, float r, float b, float radius, int color, float InfX, float InfY, boolean fill, Paint p)
	{
		DrawRound(c, l - InfX, t - InfY, r + InfX, b + InfY, radius, color, fill, p);
	}

	static void DrawRound(Canvas c, Rect rc, float radius, int color, boolean fill, Paint p)
	{
		DrawRound(c, rc.left, rc.top, rc.right, rc.bottom, radius, color, fill, p);
	}

	static void DrawRound(Canvas c, RectF rc, float radius, int color, boolean fill, Paint p)
	{
		DrawRound(c, rc.left, rc.top, rc.right, rc.bottom, radius, color, fill, p);
	}

	/**
	 * Draws the outer round rect in argb_out, then the same rect inset by inset on every side in
	 * argb_in with the same radius. Each part is skipped when its alpha byte is 0, and nothing
	 * happens when both are 0. The inset step mutates the ring rect, which is why the outer draw
	 * must come first.
	 */
	static void DrawRoundDouble(Canvas c, float l, float t, float r, float b, float radius, float inset, int argb_out, int argb_in, boolean fill, Paint p)
	{
		boolean ClearOut = ((argb_out & 0xFF000000) == 0);
		boolean ClearIn = ((argb_in & 0xFF000000) == 0);

		if (!(ClearOut && ClearIn)) {
			Paint.Style OldStyle = p.getStyle();
			Paint.Style NewStyle = fill? Paint.Style.FILL : Paint.Style.STROKE;
			if (OldStyle != NewStyle)
				p.setStyle(NewStyle);

			RectF __RoundRect;
			synchronized (__DrawRound_Rects) {
				if (++__DrawRound_iRect >= __DrawRound_Rects.length)
					__DrawRound_iRect = 0;
				__RoundRect = __DrawRound_Rects[__DrawRound_iRect];
			}

			__RoundRect.set(l, t, r, b);
			if (!ClearOut) {
				p.setColor(argb_out);
				c.drawRoundRect(__RoundRect, radius, radius, p);
			}

			if (!ClearIn) {
				p.setColor(argb_in);
				__RoundRect.inset(inset, inset);
				c.drawRoundRect(__RoundRect, radius, radius, p);
			}

			if (OldStyle != NewStyle)
				p.setStyle(OldStyle);
		}
	}

	static void DrawRoundDouble(Canvas c, Rect rc, float radius, float inset, int argb_out, int argb_in, boolean fill, Paint p)
	{
		DrawRoundDouble(c, rc.left, rc.top, rc.right, rc.bottom, radius, inset, argb_out, argb_in, fill, p);
	}

	static void DrawRoundDouble(Canvas c, RectF rc, float radius, float inset, int argb_out, int argb_in, boolean fill, Paint p)
	{
		DrawRoundDouble(c, rc.left, rc.top, rc.right, rc.bottom, radius, inset, argb_out, argb_in, fill, p);
	}

	/**
	 * Sets stroke width 1, colour, default typeface in bold or normal, and treats the size as
	 * pixels.
	 */
	static void ConfigTextPaint(Paint p, Context Ctx, boolean bold, float TextSizeInPx, int color)
	{
		p.setStrokeWidth(1.0f);
		p.setColor(color);
		p.setTypeface(Typeface.create(Typeface.DEFAULT, (bold? Typeface.BOLD : Typeface.NORMAL)));
		SetTextSizeInPx(p, Ctx, TextSizeInPx);
	}

	static void SetTextSizeInPx(Paint p, Context Ctx, float SizeInPx)
	{
		p.setTextSize(SizeInPx);
	}

	/**
	 * dp to px through display density; 12dp at density 2.0 gives 24px. The sp variant below uses
	 * scaledDensity, which also includes the user's font scale.
	 */
	static void SetTextSizeInDp(Paint p, Context Ctx, float SizeInDp)
	{
		DisplayMetrics dm = Ctx.getResources().getDisplayMetrics();
		float SizeInPixel = SizeInDp * dm.density;
		p.setTextSize(SizeInPixel);
	}

	static void SetTextSizeInSp(Paint p, Context Ctx, float SizeInSp)
	{
		DisplayMetrics dm = Ctx.getResources().getDisplayMetrics();
		float SizeInPixel = SizeInSp * dm.scaledDensity;
		p.setTextSize(SizeInPixel);
	}

	static float GetTextHeight(Paint p)
	{
		return p.getTextSize();
	}

	/**
	 * Turns a top-edge y into the baseline y that drawText expects. It applies the Y anchor using
	 * FontSize as the box height, adds the ascent, then shifts up by half of
	 * (ascent+descent-FontSize) so the font's extent is centred on that box. Example: size 20,
	 * ascent -18.5, descent 4.9, y 100 top-anchored gives 118.5 - 1.7 = 116.8. Either sign is
	 * accepted for the metrics.
	 */
	static float GetTextDrawYAnchor(float y, int Anchor, float FontAsc, float FontDsc, float FontSize)
	{
		float __FontAsc = (FontAsc < 0)? -FontAsc : FontAsc;
		float __FontDsc = (FontDsc < 0)? -FontDsc : FontDsc;
		float FontSpace = __FontAsc + __FontDsc;

		Anchor &= YAncMask;
		if (Anchor != YAnc0)
			y = Utils.YAnchorF(FontSize, y, Anchor);
		y += __FontAsc;

		y -= (FontSpace - FontSize) * 0.5f;
		return y;
	}

	static float GetTextDrawYAnchorEx(float y, int Anchor, Paint p)
	{
		return GetTextDrawYAnchor(y, Anchor, p.ascent(), p.descent(), p.getTextSize());
	}

	/**
	 * Binary search for the longest prefix of s[Pos, Pos+Len) whose measured width is at most
	 * MaxWidth. It returns the index just past that prefix, or Pos when not even one char fits.
	 * This relies on width growing with length. Example: if 6 of 10 chars fit, it returns Pos+6.
	 */
	static int GetTextBreakingIndex(CharSequence s, int Pos, int Len, float MaxWidth, Paint p)
	{
		int l = 0, r = Len - 1;
		while (l <= r) {
			int m = (l + r) / 2;
			float tw = p.measureText(s, Pos, Pos + m + 1);
			if (tw <= MaxWidth)
				l = m + 1;
			else
				r = m - 1;
		}
		return Pos + l;
	}

	/**
	 * Hard-line scratch for BreakTextEx, guarded by its own lock; input with more than 256
	 * CR/LF-separated lines would overflow it.
	 */
	private static final int[] BreakText_CrlfLineEnds = new int[256];

	static int BreakText(CharSequence s, int Pos, int Len, float MaxWidth, int[] LineEnds, Paint p)
	{
		return BreakTextEx(s, Pos, Len, MaxWidth, null, LineEnds, p);
	}

	/**
	 * First splits at CR/LF, then wraps each hard line to MaxWidth. It writes each visual line's
	 * exclusive end index into the caller's LineEnds, which must be large enough, and returns the
	 * count. OutWidth[0], when given, gets the widest wrapped line. Len goes to SplitStringLines2,
	 * where it is an end index, so it equals a length only when Pos is 0.
	 */
	static int BreakTextEx(CharSequence s, int Pos, int Len, float MaxWidth, float[] OutWidth, int[] LineEnds, Paint p)
	{
		synchronized (BreakText_CrlfLineEnds) {
			int CrlfLineCount = SplitStringLines2(s, Pos, Len, BreakText_CrlfLineEnds);
			int P = Pos;
			int LineCount = 0;
			float Width = 0;
			int E, B;
			float w;
			for (int L = 0; L < CrlfLineCount; L++) {
				E = BreakText_CrlfLineEnds[L];
				// SplitStringLines2 records each line end at its break char, so the next line
				// starts on that CR/LF. The break chars are stepped over here.
				while (P < E) {
					char ch = s.charAt(P);
					if (ch == '\r' || ch == '\n')
						P++;
					else
						break;
				}
				// An empty hard line still produces one entry, so the blank row keeps its vertical
				// space when drawn.
				if (P == E) /*Blank line*/
					LineEnds[LineCount++] = E;
				else /*Non-empty line*/ {
					while (P < E) {
						// The P+1 floor forces at least one char per line, so a glyph wider than
						// MaxWidth cannot stall the loop.
						B = Math.max(GetTextBreakingIndex(s, P, E - P, MaxWidth, p), P + 1);
						if (OutWidth != null) {
							w = p.measureText(s, P, B);
							if (w > Width)
								Width = w;
						}
						LineEnds[LineCount++] = B;
						P = B;
					}
				}
				P = E;
			}
			if (OutWidth != null)
				OutWidth[0] = Width;
			return LineCount;
		}
	}

	/**
	 * CR, LF and CRLF each end a line, and a trailing break adds no empty last line. Example:
	 * "a\r\nb\n" gives [a, b], "a\n\nb" gives [a, "", b], and "" gives an empty array. Text
	 * without breaks is returned as the same String instance.
	 */
	static String[] SplitStringLines__(String s)
	{
		char ch;
		int Start = 0;
		int i = 0;
		int Len = s.length();
		ArrayList<String> Lines = new ArrayList<String>(20);

		while (i < Len) {
			ch = s.charAt(i);
			if (ch == '\r' || ch == '\n') {
				Lines.add(s.substring(Start, i));
				i++;
				if (ch == '\r' && i < Len && s.charAt(i) == '\n')
					i++;
				Start = i;
			}
			else
				i++;
		}

		if (i > Start) {
			String Last = ((Start == 0)? s : s.substring(Start, i));
			Lines.add(Last);
		}

		return Lines.toArray(new String[Lines.size()]);
	}

	/**
	 * Same splitting into the caller's array; it throws once the lines outnumber its slots.
	 */
	static int SplitStringLines__(String s, String[] Lines)
	{
		char ch;
		int Start = 0;
		int i = 0;
		int Len = s.length();
		int NumLine = 0;

		while (i < Len) {
			ch = s.charAt(i);
			if (ch == '\r' || ch == '\n') {
				Lines[NumLine++] = s.substring(Start, i);
				i++;
				if (ch == '\r' && i < Len && s.charAt(i) == '\n')
					i++;
				Start = i;
			}
			else
				i++;
		}

		if (i > Start) {
			String Last = ((Start == 0)? s : s.substring(Start, i));
			Lines[NumLine++] = Last;
		}

		return NumLine;
	}

	/**
	 * Scratch of 128 line ends, copied into a fresh exactly-sized array so the caller owns the
	 * result; more than 128 lines would overflow it.
	 */
	final private static int[] SplitStringLines2_LineEnds = new int[128];

	static int[] SplitStringLines2(CharSequence s)
	{
		return SplitStringLines2(s, 0, s.length());
	}

	/**
	 * Records the index of each line's break char (or the end for the last line) as its exclusive
	 * end. Example: "ab\r\ncd" gives {2, 6}. The loop stops at index Len, so Len is an end index,
	 * not a count from Pos.
	 */
	static int[] SplitStringLines2(CharSequence s, int Pos, int Len)
	{
		synchronized (SplitStringLines2_LineEnds) {
			int[] LineEnds = SplitStringLines2_LineEnds;
			char ch;
			int Start = Pos;
			int i = Pos;
			int NumLine = 0;

			while (i < Len) {
				ch = s.charAt(i);
				if (ch == '\r' || ch == '\n') {
					LineEnds[NumLine++] = i;
					i++;
					if (ch == '\r' && i < Len && s.charAt(i) == '\n')
						i++;
					Start = i;
				}
				else
					i++;
			}

			if (i > Start)
				LineEnds[NumLine++] = i;

			int[] LineEndsPacked = new int[NumLine];
			System.arraycopy(LineEnds, 0, LineEndsPacked, 0, NumLine);
			return LineEndsPacked;
		}
	}

	static int SplitStringLines2(CharSequence s, int[] LineEnds)
	{
		return SplitStringLines2(s, 0, s.length(), LineEnds);
	}

	/**
	 * Unlocked variant that writes into the caller's array and returns the count. The same
	 * end-index meaning of Len applies.
	 */
	static int SplitStringLines2(CharSequence s, int Pos, int Len, int[] LineEnds)
	{
		char ch;
		int Start = Pos;
		int i = Pos;
		int NumLine = 0;

		while (i < Len) {
			ch = s.charAt(i);
			if (ch == '\r' || ch == '\n') {
				LineEnds[NumLine++] = i;
				i++;
				if (ch == '\r' && i < Len && s.charAt(i) == '\n')
					i++;
				Start = i;
			}
			else
				i++;
		}

		if (i > Start)
			LineEnds[NumLine++] = i;

		return NumLine;
	}

	/**
	 * Shared line buffer for the String overload of DrawTextMulti__, held under its lock while
	 * drawing.
	 */
	private static final String[] LinesForMultilineText = new String[128];

	static void DrawTextMulti__(Canvas c, float x, float y, int Anchor, String Text, float SpacingRatio, Paint p)
	{
		synchronized (LinesForMultilineText) {
			String[] Lines = LinesForMultilineText;
			int NumLine = SplitStringLines__(Text, Lines);
			DrawTextMulti(c, x, y, Anchor, Lines, NumLine, SpacingRatio, p);
		}
	}

	/**
	 * Always draws left-aligned and places each line by its measured width for X anchoring. The
	 * block height is (n-1)*Spacing + Height: three lines at size 20 with ratio 1.5 give 80, and
	 * the Y anchor positions that whole block.
	 */
	static void DrawTextMulti__(Canvas c, float x, float y, int Anchor, String[] Lines, float SpacingRatio, Paint p)
	{
		Paint.Align OldAlign = p.getTextAlign();
		p.setTextAlign(Paint.Align.LEFT);

		float Height = GetTextHeight(p);
		float Spacing = Height * SpacingRatio;
		float TotalHeight = Lines.length * Spacing - (Spacing - Height);
		float TextY = YAnchorF(TotalHeight, y, Anchor);
		TextY = GetTextDrawYAnchor(TextY, 0, p.ascent(), p.descent(), p.getTextSize());

		float TextX;
		String Line;
		int w;
		int XAnc = (Anchor & XAncMask);
		for (int i = 0; i < Lines.length; i++) {
			Line = Lines[i];
			TextX = x;
			if (XAnc != XAnc0) {
				w = Math.round(p.measureText(Line, 0, Line.length()));
				TextX = XAnchorF(w, TextX, Anchor);
			}
			if (Line.length() > 0)
				c.drawText(Line, TextX, TextY, p);
			TextY += Spacing;
		}

		p.setTextAlign(OldAlign);
	}

	/**
	 * Chooses between Paint.Align alignment and manual width measuring. Nothing shown changes it
	 * from true.
	 */
	private static boolean DrawTextMultiRect_UseApiAlignH = true;
	private static final int[] DrawTextMultiRect_LineEnds = new int[128];

	static void DrawTextMultiRect(Canvas c, float l, float t, float r, float b, int Anchor, CharSequence Text, float SpacingRatio, Paint p)
	{
		DrawTextMultiRect(c, l, t, r, b, Anchor, Text, 0, Text.length(), SpacingRatio, p);
	}

	/**
	 * Wraps Text to the width r-l and anchors the whole block inside the rect: top, middle or
	 * bottom on Y and left, centre or right on X. The text is not clipped, so tall text overflows
	 * past t or b. The lock guards the shared line-end buffer, which BreakText fills and the draw
	 * loop reads.
	 */
	static void DrawTextMultiRect(Canvas c, float l, float t, float r, float b, int Anchor, CharSequence Text, int Pos, int Len, float SpacingRatio, Paint p)
	{
		synchronized (DrawTextMultiRect_LineEnds) {
			Paint.Align OldAlign = p.getTextAlign();

			float TextSize = GetTextHeight(p);
			float TextSpacing = TextSize * SpacingRatio;
			int LineCount = BreakText(Text, Pos, Len, r - l, DrawTextMultiRect_LineEnds, p);
			// Block height is the first line plus spacing for each further line; 4 lines at size
			// 20 with ratio 1.2 give 20 + 3*24 = 92.
			float TextH = TextSize + (LineCount - 1) * TextSpacing;

			int XAnc = Anchor & XAncMask;
			int YAnc = Anchor & YAncMask;

			float TextX;
			float TextY;

			// A Y field of 3 (both bits set) falls through to the bottom branch.
			if (YAnc == YAnc0)
				TextY = t;
			else if (YAnc == YAncH)
				TextY = 0.5f * (t + b) - 0.5f * TextH;
			else
				TextY = b - TextH;

			TextY = GetTextDrawYAnchor(TextY, 0, p.ascent(), p.descent(), p.getTextSize());
			int E;
			if (DrawTextMultiRect_UseApiAlignH) {
				Paint.Align AlignX;
				if (XAnc == XAnc0) {
					AlignX = Paint.Align.LEFT;
					TextX = l;
				}
				else if (XAnc == XAncH) {
					AlignX = Paint.Align.CENTER;
					TextX = (l + r) * 0.5f;
				}
				else {
					AlignX = Paint.Align.RIGHT;
					TextX = r;
				}
				p.setTextAlign(AlignX);
			}
			else {
				TextX = 0;
				p.setTextAlign(Paint.Align.LEFT);
			}

			// Line ends from BreakText are exclusive, and the leading CR/LF chars of each line are
			// skipped before drawing. Blank lines still advance TextY.
			for (int L = 0; L < LineCount; L++) {
				E = DrawTextMultiRect_LineEnds[L];
				while (Pos < E) {
					char ch = Text.charAt(Pos);
					if (ch == '\r' || ch == '\n')
						Pos++;
					else
						break;
				}
				if (Pos < E) {
					if (!DrawTextMultiRect_UseApiAlignH) {
						if (XAnc == XAnc0)
							TextX = l;
						else {
							float TextW = p.measureText(Text, Pos, E);
							if (XAnc == XAncH)
								TextX = 0.5f * (l + r) - 0.5f * TextW;
							else
								TextX = r - TextW;
						}
					}
					c.drawText(Text, Pos, E, TextX, TextY, p);
				}
				Pos = E;
				TextY += TextSpacing;
			}

			p.setTextAlign(OldAlign);
		}
	}

	private static boolean DrawTextMulti2_UseApiAlignH = true;
	private static final int[] DrawTextMulti2_LineEnds = new int[128];

	/**
	 * Splits under the shared 128-entry line buffer lock and draws while still holding it, because
	 * the draw reads that buffer.
	 */
	static void DrawTextMulti2(Canvas c, float x, float y, int Anchor, CharSequence Text, float SpacingRatio, Paint p)
	{
		synchronized (DrawTextMulti2_LineEnds) {
			int[] LineEnds = DrawTextMulti2_LineEnds;
			int NumLine = SplitStringLines2(Text, LineEnds);
			DrawTextMulti2(c, x, y, Anchor, Text, LineEnds, NumLine, SpacingRatio, p);
		}
	}

	/**
	 * P starts at 0, so LineEnds must be absolute indices from a split of the whole Text. The
	 * chars come from CachedCharArray, so repeated String input reuses one converted array.
	 */
	static void DrawTextMulti2(Canvas c, float x, float y, int Anchor, CharSequence Text, int[] LineEnds, int LineCount, float SpacingRatio, Paint p)
	{
		Paint.Align OldAlign = p.getTextAlign();

		float Height = GetTextHeight(p);
		float Spacing = Height * SpacingRatio;
		float TotalHeight = LineCount * Spacing - (Spacing - Height);
		float TextY = YAnchorF(TotalHeight, y, Anchor);
		TextY = GetTextDrawYAnchor(TextY, 0, p.ascent(), p.descent(), p.getTextSize());

		Paint.Align AlignX;
		int XAnc = Anchor & XAncMask;
		if (DrawTextMulti2_UseApiAlignH) {
			if (XAnc == XAnc0)
				AlignX = Paint.Align.LEFT;
			else if (XAnc == XAncH)
				AlignX = Paint.Align.CENTER;
			else
				AlignX = Paint.Align.RIGHT;
		}
		else
			AlignX = Paint.Align.LEFT;

		// The alignment is set only when it differs and restored under the same condition, to
		// avoid needless Paint changes.
		if (OldAlign != AlignX)
			p.setTextAlign(AlignX);

		char[] Chars = CachedCharArray.Get(Text);
		char ch;
		float TextX;
		int w;
		int E, P = 0;
		for (int iLine = 0; iLine < LineCount; iLine++) {
			E = LineEnds[iLine];
			for (; P < E; P++) {
				ch = Chars[P];
				if (ch == '\r' || ch == '\n')
					continue;
				break;
			}
			if (P < E) /*Non-empty line*/ {
				if (DrawTextMulti2_UseApiAlignH)
					c.drawText(Chars, P, E - P, x, TextY, p);
				else {
					TextX = x;
					if (XAnc != XAnc0) {
						w = Math.round(p.measureText(Chars, P, E - P));
						TextX = XAnchorF(w, TextX, Anchor);
					}
					c.drawText(Chars, P, E - P, TextX, TextY, p);
				}
			}
			P = E;
			TextY += Spacing;
		}

		if (OldAlign != AlignX)
			p.setTextAlign(OldAlign);
	}

	/**
	 * Reads DrawTextMulti2_UseApiAlignH, so the same flag controls both this and DrawTextMulti2.
	 * Empty lines are skipped but still advance TextY.
	 */
	static void DrawTextMulti(Canvas c, float x, float y, int Anchor, String[] Lines, int LineCount, float SpacingRatio, Paint p)
	{
		Paint.Align OldAlign = p.getTextAlign();

		float Height = GetTextHeight(p);
		float Spacing = Height * SpacingRatio;
		float TotalHeight = LineCount * Spacing - (Spacing - Height);
		float TextY = YAnchorF(TotalHeight, y, Anchor);
		TextY = GetTextDrawYAnchor(TextY, 0, p.ascent(), p.descent(), p.getTextSize());

		float TextX;
		String Line;
		int w;
		int XAnc = (Anchor & XAncMask);
		if (DrawTextMulti2_UseApiAlignH) {
			Paint.Align AlignX;
			if (XAnc == XAnc0)
				AlignX = Paint.Align.LEFT;
			else if (XAnc == XAncH)
				AlignX = Paint.Align.CENTER;
			else
				AlignX = Paint.Align.RIGHT;
			p.setTextAlign(AlignX);
		}
		else
			p.setTextAlign(Paint.Align.LEFT);

		for (int i = 0; i < LineCount; i++) {
			Line = Lines[i];
			if (Line.length() > 0) {
				if (DrawTextMulti2_UseApiAlignH)
					c.drawText(Line, x, TextY, p);
				else {
					TextX = x;
					if (XAnc != XAnc0) {
						w = Math.round(p.measureText(Line, 0, Line.length()));
						TextX = XAnchorF(w, TextX, Anchor);
					}
					c.drawText(Line, TextX, TextY, p);
				}
			}
			TextY += Spacing;
		}

		p.setTextAlign(OldAlign);
	}

	private static boolean DrawTextSingle_UseApiAlignH = true;

	static void DrawTextSingle(Canvas c, float x, float y, int Anchor, String Text, Paint p)
	{
		DrawTextSingle(c, x, y, Anchor, Text, 0, Text.length(), p);
	}

	/**
	 * Here Len is a count (drawText gets Pos and Pos+Len). The emptiness check looks at the whole
	 * Text, not the requested range.
	 */
	static void DrawTextSingle(Canvas c, float x, float y, int Anchor, String Text, int Pos, int Len, Paint p)
	{
		if (Text.length() > 0) {
			Paint.Align OldAlign = p.getTextAlign();

			float Height = GetTextHeight(p);
			float TextY = YAnchorF(Height, y, Anchor);
			TextY = GetTextDrawYAnchor(TextY, 0, p.ascent(), p.descent(), p.getTextSize());

			int XAnc = (Anchor & XAncMask);
			float TextX = x;
			if (DrawTextSingle_UseApiAlignH) {
				Paint.Align AlignH;
				if (XAnc == XAnc0)
					AlignH = Paint.Align.LEFT;
				else if (XAnc == XAncH)
					AlignH = Paint.Align.CENTER;
				else
					AlignH = Paint.Align.RIGHT;
				p.setTextAlign(AlignH);
			}
			else {
				p.setTextAlign(Paint.Align.LEFT);
				if (XAnc != XAnc0) {
					int w = Math.round(p.measureText(Text, Pos, Pos + Len));
					TextX = XAnchorF(w, TextX, Anchor);
				}
			}
			c.drawText(Text, Pos, Pos + Len, TextX, TextY, p);

			p.setTextAlign(OldAlign);
		}
	}

	private static boolean DrawPosText_UseApi = false;

	/**
	 * xy holds interleaved positions, x at 2i and y at 2i+1. With the API flag off, each char is
	 * drawn separately with drawText at its own position.
	 */
	static void DrawPosText(Canvas c, String s, float[] xy, Paint p)
	{
		if (DrawPosText_UseApi)
			c.drawPosText(s, xy, p);
		else
			DrawPosText(c, s, 0, s.length(), xy, p);
	}

	static void DrawPosText(Canvas c, char[] chars, int pos, int len, float[] xy, Paint p)
	{
		if (DrawPosText_UseApi)
			c.drawPosText(chars, pos, len, xy, p);
		else {
			for (int i = 0; i < len; i++)
				c.drawText(chars, pos + i, 1, xy[i + i + 0], xy[i + i + 1], p);
		}
	}

	/**
	 * With the API path, a whole String goes straight to the String overload; any other range goes
	 * through the cached char array.
	 */
	static void DrawPosText(Canvas c, CharSequence cs, int pos, int len, float[] xy, Paint p)
	{
		if (DrawPosText_UseApi) {
			if (cs instanceof String && pos == 0 && len == cs.length())
				DrawPosText(c, (String)cs, xy, p);
			else
				DrawPosText(c, CachedCharArray.Get(cs), pos, len, xy, p);
		}
		else {
			for (int i = 0; i < len; i++)
				c.drawText(cs, pos + i, pos + i + 1, xy[i + i + 0], xy[i + i + 1], p);
		}
	}

	/**
	 * Offsets by the anchor field times half the bitmap size. Float arithmetic keeps the
	 * half-pixel for odd sizes.
	 */
	static void DrawBitmap(Canvas c, Bitmap bmp, Paint p, float x, float y, int Anchor)
	{
		c.drawBitmap(bmp, x - bmp.getWidth() * ((Anchor & XAncMask) >>> XAncShift) / 2, y - bmp.getHeight() * ((Anchor & YAncMask) >>> YAncShift) / 2, p);
	}

	/**
	 * Places the point at fraction (OriginX,OriginY) of the bitmap at (x,y). Canvas operations
	 * concatenate, so the bitmap is rotated about that point first and scaled after. save/restore
	 * keeps the transform from leaking to later draws. Example: origin 0.5/0.5 spins about the
	 * centre.
	 */
	static void DrawBitmapXformEx(Canvas c, Bitmap bmp, Paint p, float x, float y, float OriginX, float OriginY, float ScaleX, float ScaleY, float Angle)
	{
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();

		c.save(Canvas.MATRIX_SAVE_FLAG);
		c.translate(x, y);

		if (ScaleX != 1.0f || ScaleY != 1.0f)
			c.scale(ScaleX, ScaleY);

		if (Angle != 0)
			c.rotate(Angle);

		c.drawBitmap(bmp, -bw * OriginX, -bh * OriginY, p);
		c.restore();
	}

	static void DrawBitmapXform(Canvas c, Bitmap bmp, Paint p, float x, float y, float ScaleX, float ScaleY, float Angle)
	{
		DrawBitmapXformEx(c, bmp, p, x, y, 0.5f, 0.5f, ScaleX, ScaleY, Angle);
	}

	/**
	 * Begin/End pair for blending a region. Begin copies bDst into bTmp, clipped to the rect here.
	 * End draws bTmp back onto cDst at LerpAlpha with the same clip. Anything drawn on cTmp in
	 * between is thus composited over the destination at that alpha, so Begin must run before End
	 * with the same rect.
	 */
	static void DrawMixedBeginEx(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p, int l, int t, int r, int b)
	{
		p.setAlpha(255);

		cTmp.save(Canvas.CLIP_SAVE_FLAG);
		cTmp.clipRect(l, t, r, b);
		cTmp.drawBitmap(bDst, 0, 0, p);
		cTmp.restore();
	}

	static void DrawMixedBegin(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p)
	{
		p.setAlpha(255);
		cTmp.drawBitmap(bDst, 0, 0, p);
	}

	static void DrawMixedEndEx(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p, int l, int t, int r, int b, int LerpAlpha)
	{
		p.setAlpha(LerpAlpha);

		cDst.save(Canvas.CLIP_SAVE_FLAG);
		cDst.clipRect(l, t, r, b);
		cDst.drawBitmap(bTmp, 0, 0, p);
		cDst.restore();
	}

	/**
	 * The unclipped End skips the draw entirely when LerpAlpha is 0 or less.
	 */
	static void DrawMixedEnd(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p, int LerpAlpha)
	{
		if (LerpAlpha > 0) {
			p.setAlpha(LerpAlpha);
			cDst.drawBitmap(bTmp, 0, 0, p);
		}
	}

	/**
	 * Matches known emulator product substrings in Build.PRODUCT, listing both letter cases
	 * because contains is case-sensitive.
	 */
	static boolean IsEmulator()
	{
		return (
			android.os.Build.PRODUCT.contains("google_sdk") ||
			android.os.Build.PRODUCT.contains("GOOGLE_SDK") ||
			android.os.Build.PRODUCT.contains("sdk_x86") ||
			android.os.Build.PRODUCT.contains("SDK_X86")
		);
	}

	static boolean IsMainThread()
	{
		return (Looper.getMainLooper().getThread() == Thread.currentThread());
	}

	/**
	 * Runs Routine at once when already on the handler's thread, otherwise posts it. The caller
	 * therefore cannot rely on it having run when this returns.
	 */
	static void RunOnMainThread(Handler _Handler, Runnable Routine)
	{
		if (_Handler.getLooper().getThread() == Thread.currentThread())
			Routine.run();
		else
			_Handler.post(Routine);
	}

	/**
	 * Output modes for GetResourceCore: an existence Boolean, an open InputStream, or the whole
	 * content as byte[].
	 */
	private static final int ResourceOutput_Exists = 0;
	private static final int ResourceOutput_Stream = 1;
	private static final int ResourceOutput_Buffer = 2;

	/**
	 * Looks in the app's external files directory first, then in assets, so an external file
	 * overrides an asset of the same name. When neither has the file, Exists mode returns false
	 * and the other modes throw FileNotFoundException. A returned stream belongs to the caller,
	 * who must close it.
	 */
	private static Object GetResourceCore(Context c, String fname, int Output, boolean AllowCoding) throws Exception
	{
		TLog.enter("Res@" + fname, false);
		try {
			InputStream is = null;

			boolean FoundRaw = false;
			if (AllowCoding) {
				if (fname.endsWith(".mp3")) {
					int Idx = fname.lastIndexOf('.', fname.length() - 5);
				}
			}

			// Any failure here (no external dir, missing file) is swallowed so the lookup falls
			// through to assets.
			if (!FoundRaw) try {
				File sdpath = c.getExternalFilesDir(null);
				is = new FileInputStream(new File(sdpath, fname));
				if (Config.logging) TLog.i("from exdir, raw");
				if (Output == ResourceOutput_Exists) {
					ForceClose(is);
					FoundRaw = true;
					return FoundRaw;
				}
			} catch (Exception e) { }

			if (is == null) try {
				AssetManager am = c.getAssets();
				// Exists mode opens and closes the asset at once and leaves is null; ForceClose
				// then does nothing with null.
				if (Output == ResourceOutput_Exists) {
					InputStream ais = am.open(fname);
					ais.close();
				}
				else
					is = am.open(fname);
				if (Config.logging) TLog.i("from asset, raw");
				if (Output == ResourceOutput_Exists) {
					ForceClose(is);
					FoundRaw = true;
					return FoundRaw;
				}
			} catch (Exception e) { }

			if (is == null) {
				if (Config.logging) TLog.i("not found.");
				if (Output == ResourceOutput_Exists) {
					FoundRaw = false;
					return FoundRaw;
				}
				else
					throw new FileNotFoundException(fname + " not found.");
			}
			else if (Output == ResourceOutput_Stream)
				return is;
			else {
				// Buffer mode reads everything and closes the stream in finally, whether the read
				// succeeds or throws.
				try {
					byte[] buf = ReadFully(is);
					return buf;
				}
				catch (Exception e) {
					if (Config.logging) TLog.logException(e);
					throw e;
				}
				finally {
					ForceClose(is);
				}
			}
		}
		finally {
			// Runs on every path, including early returns and throws, to pair with the enter call
			// at the top.
			TLog.leave();
		}
	}

	/**
	 * Any exception counts as not found.
	 */
	static boolean IsResourceEx(Context c, String fname, boolean AllowCoding)
	{
		Boolean B;
		try {
			B = (Boolean)GetResourceCore(c, fname, ResourceOutput_Exists, AllowCoding);
		}
		catch (Exception e) {
			if (Config.logging) TLog.logException(e);
			B = false;
		}
		return B;
	}

	static boolean IsResource(Context c, String fname)
	{
		return IsResourceEx(c, fname, true);
	}

	static InputStream GetResourceAsStreamEx(Context c, String fname, boolean AllowCoding) throws Exception
	{
		InputStream is = (InputStream)GetResourceCore(c, fname, ResourceOutput_Stream, AllowCoding);
		return is;
	}

	static InputStream GetResourceAsStream(Context c, String fname) throws Exception
	{
		return GetResourceAsStreamEx(c, fname, true);
	}

	/**
	 * Returns null instead of throwing, after optional logging.
	 */
	static byte[] GetResourceEx(Context c, String fname, boolean AllowCoding)
	{
		byte[] buf;
		try {
			buf = (byte[])GetResourceCore(c, fname, ResourceOutput_Buffer, AllowCoding);
		}
		catch (Exception e) {
			if (Config.logging) TLog.logException(e);
			buf = null;
		}
		return buf;
	}

	static byte[] GetResource(Context c, String fname)
	{
		return GetResourceEx(c, fname, true);
	}

	/**
	 * new String(byte[]) decodes with the platform default charset, not a fixed one.
	 */
	static String GetResourceString(Context c, String fname)
	{
		byte[] buf = GetResource(c, fname);
		return ((buf == null)? null : new String(buf));
	}

	/**
	 * Lenient UTF-8 decoder for 1- to 4-byte sequences. Continuation bytes are not checked, and an
	 * invalid lead byte or a sequence cut short by the end becomes '?'. Example: C3 A9 gives
	 * (0x03<<6)|0x29 = 0xE9. Output never has more chars than input bytes, so allocate(len) is
	 * enough.
	 */
	static CharBuffer BytesToChars2(byte[] utf8, int pos, int len)
	{
		int i, pos1;
		int c, u, pos_end = pos + len;
		CharBuffer cb = CharBuffer.allocate(len);

		for (i = pos; i < pos_end; i = pos1) {
			pos1 = i + 1;
			c = utf8[i] & 0xFF;
			u = 0;
			if ((c & 0x80) == 0)
				u = c;
			else if ((c & 0xE0) == 0xC0 && pos1 < pos_end) {
				u |= (c & 0x3F) << 6;
				c = utf8[pos1++] & 0xFF;
				u |= (c & 0x3F);
			}
			else if ((c & 0xF0) == 0xE0 && pos1 + 1 < pos_end) {
				u |= (c & 0x1F) << 12;
				c = utf8[pos1++] & 0xFF;
				u |= (c & 0x3F) << 6;
				c = utf8[pos1++] & 0xFF;
				u |= (c & 0x3F);
			}
			else if ((c & 0xF8) == 0xF0 && pos1 + 2 < pos_end) {
				u |= (c & 0x0F) << 18;
				c = utf8[pos1++] & 0xFF;
				u |= (c & 0x3F) << 12;
				c = utf8[pos1++] & 0xFF;
				u |= (c & 0x3F) << 6;
				c = utf8[pos1++] & 0xFF;
				u |= (c & 0x3F);
			}
			else
				u = '?';
			cb.append((char)u);
		}

		// Make the decoded characters readable from the start.
		cb.flip();
		return cb;
	}

	/**
	 * A decoder from newDecoder reports malformed input by throwing, so bad UTF-8 falls back to
	 * the lenient BytesToChars2 instead of failing.
	 */
	static CharBuffer BytesToChars(byte[] buf)
	{
		try {
			Charset charset = Charset.forName("UTF-8");
			CharsetDecoder decoder = charset.newDecoder();
			ByteBuffer bb = ByteBuffer.wrap(buf);
			CharBuffer cb = decoder.decode(bb);
			return cb;
		}
		catch (Exception e) {
			return BytesToChars2(buf, 0, buf.length);
		}
	}

	static String[] ReadAllLines(byte[] buf)
	{
		return ReadAllLinesEx(buf, false, false);
	}

	/**
	 * TrimCol trims each line and TrimRow drops lines that are empty after that. Without TrimRow
	 * the text after the last break is always added, so "a\n" gives [a, ""] and an empty buffer
	 * gives [""]. Any failure returns null.
	 */
	static String[] ReadAllLinesEx(byte[] buf, boolean TrimCol, boolean TrimRow)
	{
		ArrayList<String> Lines = new ArrayList<String>();
		try {
			CharBuffer cb = BytesToChars(buf);

			StringBuilder sb = new StringBuilder();
			String Line;
			char ch;
			int len = cb.length();
			for (int i = 0; i < len; i++) {
				ch = cb.charAt(i);
				if (ch == '\r' || ch == '\n') {
					if (ch == '\r' && i + 1 < len && cb.charAt(i + 1) == '\n')
						i++;
					Line = sb.toString();
					if (TrimCol || TrimRow) {
						if (TrimCol)
							Line = Line.trim();
						if (!TrimRow || Line.length() > 0)
							Lines.add(Line);
					}
					else
						Lines.add(Line);
					sb.setLength(0);
				}
				else
					sb.append(ch);
			}
			Line = sb.toString();
			if (TrimCol || TrimRow) {
				if (TrimCol)
					Line = Line.trim();
				if (!TrimRow || Line.length() > 0)
					Lines.add(Line);
			}
			else
				Lines.add(Line);
		}
		catch (Exception e) {
			return null;
		}
		return Lines.toArray(new String[Lines.size()]);
	}

	static String[] ReadAllLines(InputStream is)
	{
		return ReadAllLinesEx(is, false, false);
	}

	/**
	 * The stream is read to its end but not closed; the caller keeps ownership. Null on failure.
	 */
	static String[] ReadAllLinesEx(InputStream is, boolean TrimCol, boolean TrimRow)
	{
		try {
			byte[] buf = ReadFully(is);
			String[] ss = ReadAllLinesEx(buf, TrimCol, TrimRow);
			return ss;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Asks the decoder for ARGB_8888 so later pixel work and scaling see 32-bit pixels.
	 */
	static Bitmap GetBitmapR(Context Ctx, int ResourceId)
	{
		BitmapFactory.Options Opts = new BitmapFactory.Options();
		Opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(Ctx.getResources(), ResourceId, Opts);
	}

	/**
	 * Goes through GetResourceAsStream, so a file in the external files dir overrides the asset.
	 * Any failure gives null, and the stream is always closed.
	 */
	static Bitmap GetBitmapA(Context Ctx, String AssetPath)
	{
		Bitmap bmp = null;
		InputStream is = null;
		try {
			is = GetResourceAsStream(Ctx, AssetPath);
			BitmapFactory.Options Opts = new BitmapFactory.Options();
			Opts.inDither = true;
			Opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp = BitmapFactory.decodeStream(is, null, Opts);
		}
		catch (Exception e) {
			if (Config.logging) TLog.logException(e);
		}
		finally {
			ForceClose(is);
		}
		return bmp;
	}

	static Bitmap GetBitmap(Context Ctx, String AssetPath, int ResourceId)
	{
		return (AssetPath != null)? GetBitmapA(Ctx, AssetPath) : GetBitmapR(Ctx, ResourceId);
	}

	/**
	 * Always allocates a new bitmap, even at the same size. Filtering and anti-alias are used only
	 * when the size changes, so a same-size copy stays pixel-exact.
	 */
	static Bitmap CreateScaledBitmapWrap(Bitmap src, int w, int h)
	{
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dst);
		Paint paint = (w == src.getWidth() && h == src.getHeight())? __PaintNoFlags : __PaintAntiFilter;
		c.drawBitmap(src, null, new Rect(0, 0, w, h), paint);
		return dst;
	}

	/**
	 * Loads from a resource id or an asset path, then runs the scalers in order, each getting the
	 * previous output size. Scalers receive the full AssetPath, tag included, while loading uses
	 * only the part before '#'. A failed load returns null before any scaling.
	 */
	static Bitmap GetBitmapResized(Context Ctx, boolean ReplaceSource, boolean FromResource, int ResourceId, String AssetPath, BmpScaler... Scalers)
	{
		Bitmap bmp;
		if (FromResource) {
			if (Config.logging) TLog.i("bitmap from resource: " + ResourceId);
			bmp = GetBitmapR(Ctx, ResourceId);
		}
		else {
			if (Config.logging) TLog.i("bitmap from asset: " + AssetPath);
			// Anything after '#' is a tag, not part of the asset path.
			String _AssetPath = AssetPath;
			int TagIndex = AssetPath.indexOf('#');
			if (TagIndex >= 0)
				_AssetPath = AssetPath.substring(0, TagIndex);
			bmp = GetBitmapA(Ctx, _AssetPath);
		}

		if (bmp == null)
			return null;
		int BmpW = bmp.getWidth();
		int BmpH = bmp.getHeight();
		int DstW = BmpW;
		int DstH = BmpH;
		if (Scalers != null && Scalers.length > 0) {
			int[] NewSize = null;
			for (BmpScaler Scaler : Scalers) {
				if (Scaler != null) {
					if (NewSize == null)
						NewSize = new int[2];
					Scaler.Resize(AssetPath, ResourceId, NewSize, DstW, DstH);
					DstW = NewSize[BmpScaler.IndexW];
					DstH = NewSize[BmpScaler.IndexH];
				}
			}
		}

		// With ReplaceSource a new bitmap is made only when the size changed, and the loaded one
		// is then recycled; without it a fresh copy is always returned.
		if (ReplaceSource) {
			if (BmpW != DstW || BmpH != DstH) {
				Bitmap bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
				if (bmp != bmpNew) {
					RecycleBitmap(bmp);
					bmp = bmpNew;
				}
			}
		}
		else
			bmp = CreateScaledBitmapWrap(bmp, DstW, DstH);
		return bmp;
	}

	/**
	 * Same chained scaling for a bitmap already in memory; scalers get a null path and resource id
	 * 0. With ReplaceSource the input is recycled whenever a resized copy replaces it.
	 */
	static Bitmap GetBitmapResized(Bitmap bmp, boolean ReplaceSource, BmpScaler... Scalers)
	{
		int BmpW = bmp.getWidth();
		int BmpH = bmp.getHeight();
		int DstW = BmpW;
		int DstH = BmpH;
		if (Scalers != null && Scalers.length > 0) {
			int[] NewSize = null;
			for (BmpScaler Scaler : Scalers) {
				if (Scaler != null) {
					if (NewSize == null)
						NewSize = new int[2];
					Scaler.Resize(null, 0, NewSize, DstW, DstH);
					DstW = NewSize[BmpScaler.IndexW];
					DstH = NewSize[BmpScaler.IndexH];
				}
			}
		}

		if (ReplaceSource) {
			if (BmpW != DstW || BmpH != DstH) {
				Bitmap bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
				if (bmp != bmpNew) {
					RecycleBitmap(bmp);
					bmp = bmpNew;
				}
			}
		}
		else {
			Bitmap bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
			bmp = bmpNew;
		}
		return bmp;
	}

	/**
	 * Takes RGB from the colour image and alpha from the alpha image, over the overlapping size,
	 * one row at a time through two scratch rows. Example: an alpha pixel 0xFF00FF00 gives
	 * (0xFF00)<<16 = 0xFF000000, fully opaque. Both sources are recycled on success.
	 */
	static Bitmap GetBitmapTransparent(Context Ctx, String ColorPath, String AlphaPath)
	{
		Bitmap bmpColor = GetBitmapA(Ctx, ColorPath);
		if (bmpColor == null)
			return null;

		Bitmap bmpAlpha = GetBitmapA(Ctx, AlphaPath);
		if (bmpAlpha == null)
			return null;

		int w = Math.min(bmpColor.getWidth(), bmpAlpha.getWidth());
		int h = Math.min(bmpColor.getHeight(), bmpAlpha.getHeight());
		Bitmap bmpTrans = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int[] lineColors = new int[w];
		int[] lineAlphas = new int[w];
		for (int y = 0; y < h; y++) {
			bmpColor.getPixels(lineColors, 0, w, 0, y, w, 1);
			bmpAlpha.getPixels(lineAlphas, 0, w, 0, y, w, 1);
			// The green channel of the alpha image becomes the alpha channel.
			for (int x = 0; x < w; x++)
				lineColors[x] = (lineColors[x] & 0xFFFFFF) | ((lineAlphas[x] & 0xFF00) << 16);
			bmpTrans.setPixels(lineColors, 0, w, 0, y, w, 1);
		}
		RecycleBitmap(bmpColor);
		RecycleBitmap(bmpAlpha);
		return bmpTrans;
	}

	/**
	 * DestSize receives the new width and height at IndexW and IndexH. BmpW and BmpH are the
	 * current size, which may already come from an earlier scaler in a chain.
	 */
	interface BmpScaler
	{
		static final int IndexW = 0;
		static final int IndexH = 1;
		void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH);
	}

	/**
	 * Independent factors per axis, rounded; 100x50 with 1.5 and 2 gives 150x100.
	 */
	static class BmpScalerWithScale implements BmpScaler
	{
		float ScaleX, ScaleY;
		BmpScalerWithScale(float ScaleX, float ScaleY)
		{
			this.ScaleX = ScaleX;
			this.ScaleY = ScaleY;
		}
		@Override public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			DestSize[IndexW] = Math.round(BmpW * ScaleX);
			DestSize[IndexH] = Math.round(BmpH * ScaleY);
		}
	};
	/**
	 * Shared instances that the ScaleBitmap* helpers configure and use under each instance's own
	 * lock.
	 */
	private static final BmpScalerWithSize _BmpScalerWithSize = new BmpScalerWithSize(0, 0);

	static class BmpScalerWithSize implements BmpScaler
	{
		int DstW, DstH;
		BmpScalerWithSize(int DstW, int DstH)
		{
			this.DstW = DstW;
			this.DstH = DstH;
		}
		@Override public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			DestSize[IndexW] = DstW;
			DestSize[IndexH] = DstH;
		}
	};
	private static final BmpScalerWithSizeKeepAspect _BmpScalerWithSizeKeepAspect = new BmpScalerWithSizeKeepAspect(0, 0);

	/**
	 * Fits inside FitW x FitH: it tries full width first and falls back to full height when too
	 * tall. Example: 200x100 into 50x50 gives 50x25, and 100x200 gives 25x50. Integer division
	 * truncates, and a zero source side divides by zero.
	 */
	static class BmpScalerWithSizeKeepAspect implements BmpScaler
	{
		int FitW, FitH;
		BmpScalerWithSizeKeepAspect(int FitW, int FitH)
		{
			this.FitW = FitW;
			this.FitH = FitH;
		}
		@Override public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			int NewW = FitW;
			int NewH = BmpH * NewW / BmpW;
			if (NewH > FitH) {
				NewH = FitH;
				NewW = BmpW * NewH / BmpH;
			}
			DestSize[IndexW] = NewW;
			DestSize[IndexH] = NewH;
		}
	};
	private static final BmpScalerWithSizeA1KeepAspect _BmpScalerWithSizeA1KeepAspect = new BmpScalerWithSizeA1KeepAspect(0, true);

	/**
	 * Fixes one side and derives the other from the aspect ratio; 200x100 fitted to width 300
	 * gives 300x150.
	 */
	static class BmpScalerWithSizeA1KeepAspect implements BmpScaler
	{
		int SizeToFit;
		boolean IsFitWidth;
		BmpScalerWithSizeA1KeepAspect(int SizeToFit, boolean IsFitWidth)
		{
			this.SizeToFit = SizeToFit;
			this.IsFitWidth = IsFitWidth;
		}
		@Override public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			int SizeW, SizeH;
			if (IsFitWidth) {
				SizeW = SizeToFit;
				SizeH = BmpH * SizeW / BmpW;
			}
			else {
				SizeH = SizeToFit;
				SizeW = BmpW * SizeH / BmpH;
			}
			DestSize[IndexW] = SizeW;
			DestSize[IndexH] = SizeH;
		}
	};
	/**
	 * AspectRatio is width/height, and one side is recomputed to match it. Example: 200x100 at
	 * ratio 1 gives 100x100 with ModifyWidth and 200x200 without.
	 */
	static class BmpScalerWithAspect implements BmpScaler
	{
		float AspectRatio;
		boolean ModifyWidth;
		BmpScalerWithAspect(float AspectRatio, boolean ModifyWidth)
		{
			this.AspectRatio = AspectRatio;
			this.ModifyWidth = ModifyWidth;
		}
		@Override public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			if (ModifyWidth)
				BmpW = Math.round(BmpH * AspectRatio);
			else
				BmpH = Math.round(BmpW / AspectRatio);
			DestSize[IndexW] = BmpW;
			DestSize[IndexH] = BmpH;
		}
	};
	/**
	 * Reaches the ratio by growing one side (ScaleToBeLarger) or shrinking one side. Example:
	 * 200x100 at ratio 1 gives 200x200 when growing (height raised) and 100x100 when shrinking
	 * (width cut).
	 */
	static class BmpScalerWithAspectEx implements BmpScaler
	{
		float AspectRatio;
		boolean ScaleToBeLarger;
		BmpScalerWithAspectEx(float AspectRatio, boolean ScaleToBeLarger)
		{
			this.AspectRatio = AspectRatio;
			this.ScaleToBeLarger = ScaleToBeLarger;
		}
		@Override public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			if (ScaleToBeLarger)  {
				int AspectH = Math.round(BmpW / AspectRatio);
				if (BmpH <= AspectH)
					BmpH = AspectH;
				else
					BmpW = Math.round(BmpH * AspectRatio);
			}
			else {
				int AspectH = Math.round(BmpW / AspectRatio);
				if (BmpH >= AspectH)
					BmpH = AspectH;
				else
					BmpW = Math.round(BmpH * AspectRatio);
			}
			DestSize[IndexW] = BmpW;
			DestSize[IndexH] = BmpH;
		}
	};

	/**
	 * Memo cache from source objects to converted objects, found through a HashMap by equals and
	 * hashCode. It holds at most MaxRes entries. When full, it drops the CutRes oldest by
	 * insertion order; hits do not refresh an entry's age. Get does no locking.
	 */
	static class CachedResource<TSrc, TCvt> {

		ResourceConverter Converter;
		int MaxRes;
		int CutRes;
		int RstRes;
		Object[] SrcObjs;
		Object[] CvtObjs;
		int NumObjs;
		HashMap<Object, Integer> Indices;

		CachedResource(ResourceConverter Converter, int MaxRes, int CutRes)
		{
			this.Converter = Converter;
			this.MaxRes = MaxRes;
			this.CutRes = CutRes;
			// Number of entries kept after a cut. CutRes must not exceed MaxRes, or the arrays
			// below cannot be sized correctly.
			RstRes = MaxRes - CutRes;
			SrcObjs = new Object[MaxRes];
			CvtObjs = new Object[MaxRes];
			NumObjs = 0;
			Indices = new HashMap<Object, Integer>(MaxRes);
		}

		void Clear()
		{
			Arrays.fill(SrcObjs, null);
			Arrays.fill(CvtObjs, null);
			NumObjs = 0;
			Indices.clear();
		}

		@SuppressWarnings("unchecked")
		TCvt Get(TSrc SrcObj)
		{
			TCvt CvtObj;

			// Mutable character sequences are converted on every call, since their contents may
			// change between calls.
			if (SrcObj instanceof CharSequence && !(SrcObj instanceof String))
				return (TCvt)(Converter.Convert(SrcObj));

			Integer IndexValue = Indices.get(SrcObj);
			if (IndexValue != null)
				CvtObj = (TCvt)(CvtObjs[IndexValue]);
			else {
				// Eviction when full. Example with 1024/256: the 1025th new key drops the first
				// 256 entries, shifts the other 768 to slots 0..767, and is stored at slot 768.
				if (NumObjs == MaxRes) {
					// Mark the first CutRes keys as invalid...
					final Integer InvalidIndex = -1;
					int i;
					for (i = 0; i < CutRes; i++)
						Indices.put(SrcObjs[i], InvalidIndex);

					// Remove the first CutRes reference keys...
					HashMap<Object, Integer> NewIndices = new HashMap<Object, Integer>(MaxRes);
					// Keys marked -1 are skipped and the rest are re-indexed down by CutRes. A key
					// is only ever inserted after a lookup miss, so the arrays hold no duplicate
					// keys.
					for (i = 0; i < MaxRes; i++) {
						Integer OldIndexValue = Indices.get(SrcObjs[i]);
						if (!InvalidIndex.equals(OldIndexValue))
							NewIndices.put(SrcObjs[i], OldIndexValue - CutRes);
					}
					Indices = NewIndices;

					// Move the remaining RstRes source/converted objects to the front...
					System.arraycopy(SrcObjs, CutRes, SrcObjs, 0, RstRes);
					System.arraycopy(CvtObjs, CutRes, CvtObjs, 0, RstRes);

					// Null data in the reference arrays and reset their number...
					for (i = RstRes; i < MaxRes; i++) {
						SrcObjs[i] = null;
						CvtObjs[i] = null;
					}
					NumObjs = RstRes;
				}

				CvtObj = (TCvt)(Converter.Convert(SrcObj));

				SrcObjs[NumObjs] = SrcObj;
				CvtObjs[NumObjs] = CvtObj;
				// The index map is updated together with both arrays so they stay aligned slot for
				// slot.
				Indices.put(SrcObj, NumObjs);

				NumObjs++;
			}

			return CvtObj;
		}

		static interface ResourceConverter
		{
			Object Convert(Object SrcObj);
		};

	};

	/**
	 * Always returns a new char array of exactly the sequence length, so the cached copy is never
	 * shared with the source.
	 */
	private static CachedResource.ResourceConverter CharSequenceToCharArrayConverter = new CachedResource.ResourceConverter()
	{
		@Override public Object Convert(Object SrcObj)
		{
			CharSequence Seq = (CharSequence)SrcObj;
			char[] Buf;

			if (Seq instanceof String) // Implement 'char[] String.toCharArray();'
				Buf = ((String)Seq).toCharArray();
			else if (SrcObj instanceof GetChars) { // Implement 'void CharSequence.getChars(int start, int end, char[] dest, int destoff);'
				int len = Seq.length();
				Buf = new char[len];
				((GetChars)Seq).getChars(0, len, Buf, 0);
			}
			else { // Fallback approach...
				int len = Seq.length();
				Buf = new char[len];
				for (int i = 0; i < len; i++)
					Buf[i] = Seq.charAt(i);
			}

			return Buf;
		}
	};

	/**
	 * MaxCachedCharArray and CutCachedCharArray are compile-time constants, so this forward
	 * reference already sees 1024 and 256 during static initialisation.
	 */
	static CachedResource<CharSequence, char[]> CachedCharArray = new CachedResource<CharSequence, char[]>(CharSequenceToCharArrayConverter, Utils.MaxCachedCharArray, Utils.CutCachedCharArray);

	private static final int MaxCachedCharArray = 1024;
	private static final int CutCachedCharArray = 256;

	/**
	 * Cols and Rows count mesh vertices; drawBitmapMesh takes the cell counts, one fewer each.
	 * Coords must therefore hold Cols*Rows x,y pairs.
	 */
	static void DrawBitmapMesh(Canvas c, Bitmap bmp, int Cols, int Rows, float[] Coords, Paint p)
	{
		int[] colors = null;
		c.drawBitmapMesh(bmp, Cols - 1, Rows - 1, Coords, 0, colors, 0, p);
	}

	/**
	 * Writes hue, saturation and lightness into hsl[0..2], each in 0..1, with hue as a fraction of
	 * a full turn. Example: pure red gives (0, 1, 0.5) and pure green gives (0.333, 1, 0.5). Greys
	 * give hue and saturation 0.
	 */
	static void RGB2HSL(int rgb, double[] hsl)
	{
		double r = Color.red(rgb) / 255.0;
		double g = Color.green(rgb) / 255.0;
		double b = Color.blue(rgb) / 255.0;

		double max = Math.max(Math.max(r, g), b);
		double min = Math.min(Math.min(r, g), b);
		double min_max_sum = min + max;
		double l = 0.5 * min_max_sum;

		double s, h;
		if (max == min)
			s = h = 0.0;
		else {
			double d = max - min;
			s = (l > 0.5)? d / (2.0 - min_max_sum) : d / min_max_sum;
			// Adding 6 keeps the hue from going negative when blue exceeds green; (1, 0, 0.5)
			// gives (0-0.5)+6 = 5.5, so hue 0.917.
			if (max == r)
				h = (g - b) / d + ((g < b)? 6 : 0);
			else if (max == g)
				h = (b - r) / d + 2.0;
			else
				h = (r - g) / d + 4.0;
			h = h / 6.0;
		}

		hsl[0] = h;
		hsl[1] = s;
		hsl[2] = l;
	}

	/**
	 * Wraps t into 0..1, then interpolates piecewise between p and q over the sixths of the hue
	 * circle.
	 */
	private static double __Hue2RGB(double p, double q, double t)
	{
		if (t < 0)
			t += 1;
		if (t > 1)
			t -= 1;
		if (t < _1_d_6)
			return (p + (q - p) * 6 * t);
		else if (t < _1_d_2)
			return q;
		else if (t < _2_d_3)
			return (p + (q - p) * (_2_d_3 - t) * 6);
		else
			return p;
	}

	/**
	 * Inverse of RGB2HSL with alpha 0..255. Example: h 0, s 1, l 0.5 gives q 1 and p 0; the red,
	 * green and blue offsets land at t = 1/3, 0 and 2/3, which yields full red.
	 */
	static int HSL2RGB(double h, double s, double l, int alpha)
	{
		double r, g, b;
		if (s == 0)
			r = g = b = l; // achromatic
		else {
			double q = (l < 0.5)? (l * (1 + s)) : (l + s - l * s);
			double p = 2 * l - q;
			r = __Hue2RGB(p, q, h + _1_d_3);
			g = __Hue2RGB(p, q, h);
			b = __Hue2RGB(p, q, h - _1_d_3);
		}
		return Color.argb(alpha, (int)Math.round(255 * r), (int)Math.round(255 * g), (int)Math.round(255 * b));
	}

	private static int CodeZip_TempBufferSize = 8192;

	/**
	 * zlib deflate or inflate of the whole buffer through an 8 KB chunk. The output stream starts
	 * at the input size, as a first guess only.
	 */
	static byte[] CodeZip(byte[] buf, boolean encode) throws Exception
	{
		byte[] bs;

		if (encode) {
			Deflater deflater = new Deflater();
			deflater.setInput(buf);
			deflater.finish();

			ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);
			byte[] tmp = new byte[CodeZip_TempBufferSize];
			while (!deflater.finished()) {
				int byteCount = deflater.deflate(tmp);
				baos.write(tmp, 0, byteCount);
			}
			deflater.end();
			baos.close();
			bs = baos.toByteArray();
		}
		else {
			Inflater inflater = new Inflater();
			inflater.setInput(buf);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);
			byte[] tmp = new byte[CodeZip_TempBufferSize];
			try {
				while (!inflater.finished()) {
					int byteCount = inflater.inflate(tmp);
					// A zero-byte step while the inflater still needs input or a dictionary means
					// the data is truncated or incomplete. Throwing here ends the loop, which
					// would otherwise spin forever.
					if (byteCount == 0 && (inflater.needsInput() || inflater.needsDictionary()))
						throw new DataFormatException("Incomplete compressed data");
					baos.write(tmp, 0, byteCount);
				}
			}
			finally {
				inflater.end();
			}
			baos.close();
			bs = baos.toByteArray();
		}
		return bs;
	}

	/**
	 * Changes buf in place and returns it. Key bytes are uid's default-charset bytes with every
	 * bit inverted. Encoding adds key byte i % ulen and decoding subtracts it, and byte overflow
	 * wraps, so decoding undoes encoding exactly. Example: key "A" gives 0xBE, and 0x10 encodes to
	 * 0xCE. An empty uid with a non-empty buf divides by zero.
	 */
	static byte[] CodeUid(String uid, byte[] buf, boolean encode)
	{
		int i;

		byte[] ubuf = uid.getBytes();
		int ulen = ubuf.length;

		for (i = 0; i < ulen; i++)
			ubuf[i] ^= 0xFF;

		if (encode) for (i = 0; i < buf.length; i++)
			buf[i] += ubuf[i % ulen];
		else for (i = 0; i < buf.length; i++)
			buf[i] -= ubuf[i % ulen];

		return buf;
	}

	/**
	 * Reads in chunks until the end of the stream; available() only sizes the first buffer.
	 */
	static byte[] ReadFully(InputStream is) throws Exception
	{
		int avail = is.available();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(avail > 0 ? avail : CodeZip_TempBufferSize);
		byte[] buf = new byte[CodeZip_TempBufferSize];
		int n;
		// Reads until end of stream; the caller closes the stream.
		while ((n = is.read(buf)) != -1)
			baos.write(buf, 0, n);
		buf = baos.toByteArray();

		return buf;
	}

	static byte[] Read(File _File) throws Exception
	{
		InputStream is = null;
		try {
			is = new FileInputStream(_File);
			return ReadFully(is);
		}
		finally {
			ForceClose(is);
		}
	}

	static String ReadString(File _File) throws Exception
	{
		// Decodes as explicit UTF-8, unlike GetResourceString, which uses the platform default.
		return new String(Read(_File), "UTF-8");
	}

	static void WriteEx(boolean Append, File _File, byte[] buf) throws Exception
	{
		OutputStream os = null;
		try {
			// Append true adds to the end of an existing file; false truncates it first.
			os = new FileOutputStream(_File, Append);
			os.write(buf);
		}
		finally {
			ForceClose(os);
		}
	}

	static void Write(File _File, byte[] buf) throws Exception
	{
		WriteEx(false, _File, buf);
	}

	static void Append(File _File, byte[] buf) throws Exception
	{
		WriteEx(true, _File, buf);
	}

	static void WriteStringEx(boolean Append, File _File, String str) throws Exception
	{
		WriteEx(Append, _File, str.getBytes("UTF-8"));
	}

	static void WriteString(File _File, String str) throws Exception
	{
		WriteStringEx(false, _File, str);
	}

	static void AppendString(File _File, String str) throws Exception
	{
		WriteStringEx(true, _File, str);
	}

	/**
	 * Ignores null and swallows close errors, so it can run in finally blocks without replacing
	 * the real exception.
	 */
	static void ForceClose(Closeable c)
	{
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	// NOTE: Assumes Base <= 36 (Digits: 0-9, Letters: a-z).
	static String BigDecimalToBaseString(BigDecimal BigVal, int Base)
	{
		// Converts only the integer part: a value below 1, including 0, gives "". Digits above 9
		// are lowercase letters. Example: 255 in base 16 gives "f" then "f" from least significant
		// upward, reversed to "ff".
		char ch;
		final BigDecimal BigOne = BigDecimal.ONE;
		BigDecimal BigDiv = BigDecimal.valueOf(Base);

		StringBuilder rsb = new StringBuilder();
		int digit;

		while (BigVal.compareTo(BigOne) >= 0) {
			digit = BigVal.remainder(BigDiv).intValue();
			BigVal = BigVal.divideToIntegralValue(BigDiv);
			if (digit < 10)
				ch = (char)(digit + '0');
			else
				ch = (char)(digit - 10 + 'a');
			rsb.append(ch);
		}

		return rsb.reverse().toString();
	}

	// NOTE: Assumes Base <= 36 (Digits: 0-9 or a-z or A-Z).
	static BigDecimal BigDecimalFromBaseString(CharSequence Str, int Base)
	{
		// Invalid characters, including digits not below Base, are skipped rather than rejected,
		// so "1-A" in base 16 gives 26 just like "1A". Letters of either case are accepted through
		// the 0x20 bit.
		BigDecimal BigVal = BigDecimal.ZERO;

		int len = Str.length();
		if (len != 0) {
			BigDecimal BigMul = BigDecimal.valueOf(Base);

			char ch;
			int lch, digit;

			for (int i = 0; i < len; i++) {
				ch = Str.charAt(i);
				digit = -1;
				if (ch >= '0' && ch <= '9')
					digit = ch - '0';
				else {
					lch = ch | 0x20;
					if (lch >= 'a' && lch <= 'z')
						digit = (ch | 0x20) - 'a' + 10;
				}
				if (digit >= 0 && digit < Base) {
					BigVal = BigVal.multiply(BigMul);
					BigVal = BigVal.add(BigDecimal.valueOf(digit));
				}
			}
		}

		return BigVal;
	}

	/**
	 * Maps each lowercase hex digit to a letter a..p, chained through the previous encoded value
	 * and seeded with the low 4 bits of the length. Decoding inverts each step using the previous
	 * encoded letter. Example: "0" has seed 1, (0+1)^15 = 14 gives "o", and decoding "o" gives
	 * (14^15 - 1) & 15 = 0.
	 */
	static String CodeUUID_L1(String UUID, boolean Encode)
	{
		int Len = UUID.length();
		StringBuilder sb = new StringBuilder(Len);

		int Old = Len & 0x0F;
		if (Encode) {
			char ch;
			int Now;
			for (int i = 0; i < Len; i++) {
				ch = UUID.charAt(i);
				if (ch >= '0' && ch <= '9')
					Now = (ch - '0');
				else
					Now = (ch - 'a' + 10);
				Now = (((Now + Old) & 0x0F) ^ 0x0F) & 0x0F;
				Old = Now;
				sb.append((char)(Now + 'a'));
			}
		}
		else { // Decode
			char ch;
			int _Now, Now;
			for (int i = 0; i < Len; i++) {
				ch = UUID.charAt(i);
				_Now = (ch - 'a');
				Now = (ch - 'a');
				Now = (Now ^ 0x0F);
				Now = (Now + 0x10 - Old) & 0x0F;
				if (Now < 10)
					ch = (char)(Now + '0');
				else
					ch = (char)(Now - 10 + 'a');
				sb.append(ch);
				Old = _Now;
			}
		}
		return sb.toString();
	}

	/**
	 * Prefixes the length as two hex digits, reverses the string, reads it as base 20 (every hex
	 * digit is below 20) and writes it in base 16; decoding reverses each step. Example: "a0"
	 * becomes "02a0", reversed "0a20", value 4040, giving "fc8". The two-digit prefix only holds
	 * lengths below 256.
	 */
	static String CodeUUID_L2(String UUID, boolean Encode)
	{
		String FwdHex, RevHex, UUIDNoEz;
		if (Encode) {
			String LenHex = String.format(Locale.US, "%02x", UUID.length());
			FwdHex = LenHex + UUID;
			RevHex = new StringBuilder(FwdHex).reverse().toString();
			UUIDNoEz = BigDecimalToBaseString(BigDecimalFromBaseString(RevHex, 20), 16);
		}
		else { // Decode
			RevHex = BigDecimalToBaseString(BigDecimalFromBaseString(UUID, 16), 20);
			FwdHex = new StringBuilder(RevHex).reverse().toString();
			String LenHex = FwdHex.substring(0, 2);
			UUIDNoEz = FwdHex.substring(2);
			int Len = Integer.parseInt(LenHex, 16);
			int LenNoEz = UUIDNoEz.length();
			// Trailing zeros of the original become leading zeros of the reversed digits and
			// vanish in the number; the stored length says how many to append back.
			if (LenNoEz == Len) {
				TLog.v("LEN_EQ");
			}
			else {
				// Restore the trailing zeros lost in the numeric round trip.
				StringBuilder sb = new StringBuilder(Len);
				sb.append(UUIDNoEz);
				int NumEz = Len - LenNoEz;
				TLog.v("LEN_NEQ, Req=" + Len + ", Now=" + LenNoEz + ", Add=" + NumEz);
				for (int i = 0; i < NumEz; i++)
					sb.append('0');
				UUIDNoEz = sb.toString();
			}
		}
		return UUIDNoEz;
	}

	/**
	 * Returns null for null, the two literal values checked here, any letter g..z, or input
	 * without a non-zero hex digit. Otherwise it keeps only hex digits, lowercased, so "AB-00-12"
	 * gives "ab0012". With Decimal, an all-digit result is read as a decimal number and rewritten
	 * in hex, so "0012" becomes "c".
	 */
	static String CorrectUUID(String UUID, boolean Decimal)
	{
		if (UUID == null)
			return null;
		else if ("9774d56d682e549c".equals(UUID))
			return null;
		else if ("null".equals(UUID))
			return null;

		final int Len = UUID.length();
		boolean HasNonZeros = false;
		boolean HasHexChars = false;
		boolean IsNumeral;
		StringBuilder sb = new StringBuilder(32);
		char ch;
		for (int i = 0; i < Len; i++) {
			ch = UUID.charAt(i);
			IsNumeral = (ch >= '0' && ch <= '9');
			if (!IsNumeral)
				ch |= 0x20;
			if (IsNumeral || (ch >= 'a' && ch <= 'f')) {
				if (!HasNonZeros && ch != '0')
					HasNonZeros = true;
				if (!HasHexChars && !IsNumeral)
					HasHexChars = true;
				sb.append(ch);
			}
			else if (ch >= 'g' && ch <= 'z')
				return null;
		}
		if (!HasNonZeros)
			return null;
		else {
			UUID = sb.toString();
			if (Decimal && !HasHexChars)
				UUID = BigDecimalToBaseString(new BigDecimal(UUID), 16);
		}
		return UUID;
	}

	static String GetUUID(Context context)
	{
		return GetUUIDEx(context, 2);
	}

	/**
	 * Level 0 or less returns the normalised id, 1 applies CodeUUID_L1, and any higher level
	 * applies CodeUUID_L2. A null id stays null.
	 */
	static String GetUUIDEx(Context context, int EncodeLevel)
	{
		String UUID = CorrectUUID(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), false);

		if (EncodeLevel > 0 && UUID != null) {
			if (EncodeLevel == 1)
				UUID = CodeUUID_L1(UUID, true);
			else
				UUID = CodeUUID_L2(UUID, true);
		}

		if (Config.logging) TLog.i("[UUID] FINAL: " + UUID);
		return UUID;
	}

	/**
	 * Returns -1 when the package info cannot be read.
	 */
	static int GetAppVersionCode(Context context)
	{
		int versionCode;
		try {
			PackageInfo pki = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pki.versionCode;
		} catch (Exception e) {
			if (Config.logging) TLog.logException(e);
			versionCode = -1;
		}
		return versionCode;
	}

	/**
	 * Gives "code(name)", for example "12(1.4.0)", or only the trimmed name. Any failure,
	 * including a null versionName, gives "(Unknown)".
	 */
	static String GetAppVersionText(Context context, boolean nameOnly)
	{
		String s;
		try {
			PackageInfo pki = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int Version = pki.versionCode;
			s = pki.versionName.trim();
			if (!nameOnly)
				s = Version + "(" + s + ")";
		} catch (Exception e) {
			if (Config.logging) TLog.logException(e);
			s = "(Unknown)";
		}
		return s;
	}

	static String GetOSVersionText()
	{
		int SdkVersion = android.os.Build.VERSION.SDK_INT;
		String ReadableVersion = android.os.Build.VERSION.RELEASE;
		return ReadableVersion + "(SDK" + SdkVersion + ")";
	}

	/**
	 * Removes a manufacturer prefix from the model, ignoring case, so the name is not doubled.
	 * Example: maker "Maker" with model "maker Tab 2" gives "Maker Tab 2".
	 */
	static String GetModelText()
	{
		String Vendor = android.os.Build.MANUFACTURER.trim();
		String Model = android.os.Build.MODEL.trim();
		if (Model.toLowerCase(Locale.US).startsWith(Vendor.toLowerCase(Locale.US)))
			Model = Model.substring(Vendor.length()).trim();
		return Vendor + " " + Model;
	}

	/**
	 * Hashes the string's default-charset bytes and passes the digest bytes through
	 * Base16Crypto.Encrypt. Those result bytes become the returned string.
	 */
	static String CalcMD5(String Src)
	{
		byte[] Digest = CalcMD5(Src.getBytes());
		byte[] Bytes16 = Base16Crypto.Encrypt(Digest, false, false);
		return new String(Bytes16);
	}

	static byte[] CalcMD5(byte[] SrcBytes)
	{
		byte[] bs;

		// On failure the result is an empty array instead of an exception.
		try {
			MessageDigest MD5 = MessageDigest.getInstance("MD5");
			MD5.update(SrcBytes);
			bs = MD5.digest();
		}
		catch (Exception e) {
			if (Config.logging) TLog.logException(e);
			bs = new byte[0];
		}

		return bs;
	}

	/**
	 * Maps Java null to JSONObject.NULL, because putting a plain null removes the key in org.json.
	 */
	static void JsonPut(JSONObject J, String Key, Object Value) throws JSONException
	{
		J.put(Key, (Value == null)? JSONObject.NULL : Value);
	}

	/**
	 * isNull is true for both a missing key and an explicit JSON null, so both give null here.
	 */
	static Object JsonGetObject(JSONObject J, String Key) throws JSONException
	{
		return J.isNull(Key)? null : J.get(Key);
	}

	static String JsonGetString(JSONObject J, String Key) throws JSONException
	{
		return J.isNull(Key)? null : J.getString(Key);
	}

	/**
	 * The default covers only missing or null keys; a present value of the wrong type still throws
	 * JSONException.
	 */
	static boolean JsonGetBool(JSONObject J, String Key, boolean Def) throws JSONException
	{
		return !J.isNull(Key)? J.getBoolean(Key) : Def;
	}

	static int JsonGetI32(JSONObject J, String Key, int Def) throws JSONException
	{
		return !J.isNull(Key)? J.getInt(Key) : Def;
	}

	static long JsonGetI64(JSONObject J, String Key, long Def) throws JSONException
	{
		return !J.isNull(Key)? J.getLong(Key) : Def;
	}

	static float JsonGetF32(JSONObject J, String Key, float Def) throws JSONException
	{
		return !J.isNull(Key)? (float)(J.getDouble(Key)) : Def;
	}

	static double JsonGetF64(JSONObject J, String Key, double Def) throws JSONException
	{
		return !J.isNull(Key)? J.getDouble(Key) : Def;
	}

	/**
	 * Quarter and half of pi.
	 */
	static final double QPI = Math.PI * 0.25;
	static final double HPI = Math.PI * 0.5;

	/**
	 * Fractions of the hue circle used by __Hue2RGB and HSL2RGB.
	 */
	private static final double _1_d_2 = 1.0 / 2.0;
	private static final double _1_d_3 = 1.0 / 3.0;
	private static final double _2_d_3 = 2.0 / 3.0;
	private static final double _1_d_6 = 1.0 / 6.0;

	/**
	 * Combined anchors named X then Y, with 0 for start, H for half and 1 for end. UAnc10 is
	 * right/top, UAncHH = 1+16 centres both axes, and UAnc01 = 32 is left/bottom.
	 */
	static final int UAnc00 = 0, UAncH0 = 1, UAnc10 = 2;
	static final int UAnc01 = 32, UAncHH = 17, UAncH1 = 33, UAnc11 = XAnc1 + YAnc1;
	static final int UAnc0H = 16, UAnc1H = 18;

}
