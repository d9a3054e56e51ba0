/*
 * Collects static helpers for an Android app: calendar field access, colour arithmetic, anchor and
 * layout math, clamping, easing curves and keyframe animation, Canvas drawing of boxes, bitmaps
 * and wrapped text, bitmap loading and resizing, resource lookup in external files then assets,
 * byte and text I/O, compression, big-number base conversion, identifier encoding and JSON access
 * with defaults. Many helpers share static scratch arrays, Paint objects and scaler instances,
 * guarded by synchronized blocks, so no per-call allocation is needed. Anchor values pack a 0/1/2
 * x factor in the low nibble and a y factor in the next nibble; the anchor helpers multiply the
 * size by that factor and halve it. Bitmap helpers taking ReplaceSource recycle their input once a
 * new bitmap exists, so callers must drop the old reference.
 */
package com.symeren.rel4dmt_pri;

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
	 * Half pi; the COS and SIN transitions multiply a 0..1 progress by it to sweep a quarter wave.
	 */
	static final double HPI = Math.PI * 0.5;
	static final double QPI = Math.PI * 0.25;
	/**
	 * Fractions used as the breakpoints of the piecewise hue function in __Hue2RGB.
	 */
	private static final double _2_d_3 = 2.0 / 3.0;
	private static final double _1_d_2 = 1.0 / 2.0;
	private static final double _1_d_3 = 1.0 / 3.0;
	private static final double _1_d_6 = 1.0 / 6.0;
	//anchor of left
	static final int XAnc0 = 0x00;
	//anchor of center
	static final int XAncH = 0x01;
	//anchor of right
	static final int XAnc1 = 0x02;
	//x anchor mask
	static final int XAncMask = XAnc0 | XAncH | XAnc1;
	//x anchor shift
	static final int XAncShift = 0;
	//anchor of top
	static final int YAnc0 = 0x00;
	//anchor of center
	static final int YAncH = 0x10;
	//anchor of bottom
	static final int YAnc1 = 0x20;
	//y anchor mask
	static final int YAncMask = YAnc0 | YAncH | YAnc1;
	//y anchor shift
	static final int YAncShift = 4;
	
	/**
	 * Combined anchors name x first and y second: 0 is left or top, 1 is right or bottom, H is
	 * center. UAncHH is 0x11, which the anchor helpers turn into half-width and half-height
	 * offsets.
	 */
	static final int UAnc00 = XAnc0 | YAnc0;
	static final int UAnc01 = XAnc0 | YAnc1;
	static final int UAnc10 = XAnc1 | YAnc0;
	static final int UAnc11 = XAnc1 | YAnc1;
	static final int UAnc0H = XAnc0 | YAncH;
	static final int UAnc1H = XAnc1 | YAncH;
	static final int UAncH0 = XAncH | YAnc0;
	static final int UAncH1 = XAncH | YAnc1;
	static final int UAncHH = XAncH | YAncH;
	
	static long CalendarMillis(Calendar c)
	{
		return c.getTimeInMillis();
	}
	static void CalendarMillis(Calendar c, long Millis)
	{
		c.setTimeInMillis(Millis);
	}
	static int CalendarDateY(Calendar c)
	{
		return c.get(Calendar.YEAR);
	}
	static void CalendarDateY(Calendar c, int DateY)
	{
		c.set(Calendar.YEAR, DateY);
	}
	static int CalendarDateM(Calendar c)
	{
		// Calendar months count from zero at JANUARY; this returns 1 to 12, so an internal MONTH
		// of 0 reads back as 1.
		return c.get(Calendar.MONTH) - Calendar.JANUARY + 1;
	}
	static void CalendarDateM(Calendar c, int DateM)
	{
		// Inverse of the getter: a 1-based month is turned back into the zero-based Calendar
		// field, so 1 stores JANUARY.
		c.set(Calendar.MONTH, DateM + Calendar.JANUARY - 1);
	}
	static int CalendarDateD(Calendar c)
	{
		return c.get(Calendar.DAY_OF_MONTH);
	}
	static void CalendarDateD(Calendar c, int DateD)
	{
		c.set(Calendar.DAY_OF_MONTH, DateD);
	}
	static int CalendarTimeH(Calendar c)
	{
		return c.get(Calendar.HOUR_OF_DAY);
	}
	static void CalendarTimeH(Calendar c, int TimeH)
	{
		c.set(Calendar.HOUR_OF_DAY, TimeH);
	}
	static int CalendarTimeM(Calendar c)
	{
		return c.get(Calendar.MINUTE);
	}
	static void CalendarTimeM(Calendar c, int TimeM)
	{
		c.set(Calendar.MINUTE, TimeM);
	}
	static int CalendarTimeS(Calendar c)
	{
		return c.get(Calendar.SECOND);
	}
	static void CalendarTimeS(Calendar c, int TimeS)
	{
		c.set(Calendar.SECOND, TimeS);
	}
	static int CalendarTimeL(Calendar c)
	{
		return c.get(Calendar.MILLISECOND);
	}
	static void CalendarTimeL(Calendar c, int TimeL)
	{
		c.set(Calendar.MILLISECOND, TimeL);
	}
	static int Darken(int iColor)
	{
		// Halves each RGB channel and keeps alpha. Masking with 0xFE first clears each channel's
		// low bit so the shift cannot move it into the channel below; 0xFF80C040 becomes
		// 0xFF406020.
		int a = iColor & 0xFF000000;
		int rgb = (iColor & 0x00FEFEFE) >>> 1;
		return a + rgb;
	}
	static int Lighten(int iColor)
	{
		int a = iColor & 0xFF000000;
		// Moves each channel halfway toward 255: ~iColor gives 255 minus the channel, the 0xFE
		// mask and shift halve it, and the sum stays at or below 255 so no carry crosses channels.
		// A channel of 128 becomes 128 + 63 = 191; the alpha byte is ORed back.
		int rgb = ((iColor & 0x00FFFFFF) + ((~iColor & 0x00FEFEFE) >>> 1)) | a;
		return rgb;
	}
	/**
	 * Returns the start of item Cur out of Num items of FixedSize. With outer gaps the leftover
	 * space is split into Num+1 equal gaps: 100 space, size 20, 3 items gives 10, 40, 70. Without
	 * them the first item sits at 0 and the last at TotalSpace - FixedSize (0, 40, 80); a single
	 * item is centered.
	 */
	static int StepWithSize(int TotalSpace, int FixedSize, int Cur, int Num, boolean OuterGaps)
	{
		if (OuterGaps)
		{
			int TotalGaps = TotalSpace - FixedSize * Num;
			return FixedSize * Cur + (Cur + 1) * TotalGaps / (Num + 1);
		}
		else
		{
			return Num <= 1 ? (TotalSpace - FixedSize) / 2 : (TotalSpace - FixedSize) * Cur / (Num - 1);
		}
	}
	/**
	 * Splits TotalSpace into Num slots. With outer gaps the start is the slot start plus the gap;
	 * without, the extra gap added to TotalSpace is shared so the last slot ends flush: 100 space,
	 * gap 10, 2 slots puts slot 1 at 110 * 1 / 2 = 55.
	 */
	static int StepWithGap(int TotalSpace, int FixedGap, int Cur, int Num, boolean OuterGaps)
	{
		if (OuterGaps)
		{
			return TotalSpace * Cur / Num + FixedGap;
		}
		else
		{
			return (TotalSpace + FixedGap) * Cur / Num;
		}
	}
	/**
	 * Destination comes first, unlike System.arraycopy; copies the first num elements and throws
	 * IndexOutOfBoundsException if num exceeds either array.
	 */
	static void memcpy_num(byte[] d, byte[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}
	static void memcpy_num(short[] d, short[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}
	static void memcpy_num(int[] d, int[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}
	static void memcpy_num(long[] d, long[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}
	static void memcpy_num(float[] d, float[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}
	static void memcpy_num(double[] d, double[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}
	static void FloatArrays_Fill(float[] Array, float Value)
	{
		Arrays.fill(Array, Value);
	}
	/**
	 * Fills the nested arrays level by level; a null sub-array makes Arrays.fill throw
	 * NullPointerException.
	 */
	static void FloatArrays_Fill(float[][] Array2, float Value)
	{
		for (float[] Array : Array2)
		{
			Arrays.fill(Array, Value);
		}
	}
	static void FloatArrays_Fill(float[][][] Array3, float Value)
	{
		for (float[][] Array2 : Array3)
		{
			for (float[] Array : Array2)
			{
				Arrays.fill(Array, Value);
			}
		}
	}
	static void FloatArrays_Fill(float[][][][] Array4, float Value)
	{
		for (float[][][] Array3 : Array4)
		{
			for (float[][] Array2 : Array3)
			{
				for (float[] Array : Array2)
				{
					Arrays.fill(Array, Value);
				}
			}
		}
	}
	/**
	 * Source comes first here, the reverse of memcpy_num. Copies only the overlapping prefix, so
	 * arrays of different lengths are truncated rather than raising an error.
	 */
	static void FloatArrays_Copy(float[] Src, float[] Dst)
	{
		System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
	}
	/**
	 * At each nesting level the shorter of the two extents is used, so ragged shapes copy their
	 * common part.
	 */
	static void FloatArrays_Copy(float[][] Src2, float[][] Dst2)
	{
		int len2 = Math.min(Src2.length, Dst2.length);
		for (int i2 = 0; i2 < len2; i2++)
		{
			float[] Src = Src2[i2];
			float[] Dst = Dst2[i2];
			System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
		}
	}
	static void FloatArrays_Copy(float[][][] Src3, float[][][] Dst3)
	{
		int len3 = Math.min(Src3.length, Dst3.length);
		for (int i3 = 0; i3 < len3; i3++)
		{
			float[][] Src2 = Src3[i3];
			float[][] Dst2 = Dst3[i3];
			int len2 = Math.min(Src2.length, Dst2.length);
			for (int i2 = 0; i2 < len2; i2++)
			{
				float[] Src = Src2[i2];
				float[] Dst = Dst2[i2];
				System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
			}
		}
	}
	static void FloatArrays_Copy(float[][][][] Src4, float[][][][] Dst4)
	{
		int len4 = Math.min(Src4.length, Dst4.length);
		for (int i4 = 0; i4 < len4; i4++)
		{
			float[][][] Src3 = Src4[i4];
			float[][][] Dst3 = Dst4[i4];
			int len3 = Math.min(Src3.length, Dst3.length);
			for (int i3 = 0; i3 < len3; i3++)
			{
				float[][] Src2 = Src3[i3];
				float[][] Dst2 = Dst3[i3];
				int len2 = Math.min(Src2.length, Dst2.length);
				for (int i2 = 0; i2 < len2; i2++)
				{
					float[] Src = Src2[i2];
					float[] Dst = Dst2[i2];
					System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
				}
			}
		}
	}
	/**
	 * Converts an anchor point to a left edge: the x factor is 0, 1 or 2, so the offset is 0, w/2
	 * or w. The multiply happens before the integer divide, so w = 5 centered gives x - 2.
	 */
	static int XAnchorI(int w, int x, int Anchor)
	{
		return (x - w * ((Anchor & XAncMask) >>> XAncShift) / 2);
	}
	/**
	 * Same as XAnchorI but reads the y factor from bits 4 and 5, giving 0, h/2 or h above the
	 * anchor point.
	 */
	static int YAnchorI(int h, int y, int Anchor)
	{
		return (y - h * ((Anchor & YAncMask) >>> YAncShift) / 2);
	}
	static float XAnchorF(float w, float x, int Anchor)
	{
		return (x - w * ((Anchor & XAncMask) >>> XAncShift) / 2);
	}
	static float YAnchorF(float h, float y, int Anchor)
	{
		return (y - h * ((Anchor & YAncMask) >>> YAncShift) / 2);
	}
	/**
	 * Finds the top-left corner from the anchor, then grows the rect by InfX and InfY on each
	 * side. A 10x6 rect anchored UAncHH at (50,20) with inflation 2 gives left 45, top 17 and
	 * Rect(43, 15, 57, 29).
	 */
	static Rect AnchoredRectInf(int SizeW, int SizeH, int x, int y, int Anchor, int InfX, int InfY)
	{
		int left = x - SizeW * ((Anchor & XAncMask) >>> XAncShift) / 2;
		int top = y - SizeH * ((Anchor & YAncMask) >>> YAncShift) / 2;
		return new Rect(left - InfX, top - InfY, left + SizeW + InfX, top + SizeH + InfY);
	}
	static Rect AnchoredRect(int SizeW, int SizeH, int x, int y, int Anchor)
	{
		return AnchoredRectInf(SizeW, SizeH, x, y, Anchor, 0, 0);
	}
	static Rect AnchoredBitmapRectInf(Bitmap bmp, int x, int y, int Anchor, int InfX, int InfY)
	{
		return AnchoredRectInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, InfX, InfY);
	}
	static Rect AnchoredBitmapRectInf(Bitmap bmp, int x, int y, int Anchor, int Inflate)
	{
		return AnchoredRectInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, Inflate, Inflate);
	}
	static Rect AnchoredBitmapRect(Bitmap bmp, int x, int y, int Anchor)
	{
		return AnchoredRect(bmp.getWidth(), bmp.getHeight(), x, y, Anchor);
	}
	static RectF AnchoredRectFInf(float SizeW, float SizeH, float x, float y, int Anchor, float InfX, float InfY)
	{
		// Float version of the anchor offset; the factor is an int but the product with SizeW is
		// float, so a width of 5 centered gives an offset of 2.5.
		float left = x - SizeW * ((Anchor & XAncMask) >>> XAncShift) / 2;
		float top = y - SizeH * ((Anchor & YAncMask) >>> YAncShift) / 2;
		return new RectF(left - InfX, top - InfY, left + SizeW + InfX, top + SizeH + InfY);
	}
	static RectF AnchoredRectF(float SizeW, float SizeH, float x, float y, int Anchor)
	{
		return AnchoredRectFInf(SizeW, SizeH, x, y, Anchor, 0, 0);
	}
	static RectF AnchoredBitmapRectFInf(Bitmap bmp, float x, float y, int Anchor, float InfX, float InfY)
	{
		return AnchoredRectFInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, InfX, InfY);
	}
	static RectF AnchoredBitmapRectFInf(Bitmap bmp, float x, float y, int Anchor, float Inflate)
	{
		return AnchoredRectFInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, Inflate, Inflate);
	}
	static RectF AnchoredBitmapRectF(Bitmap bmp, float x, float y, int Anchor)
	{
		return AnchoredRectF(bmp.getWidth(), bmp.getHeight(), x, y, Anchor);
	}
	static float LimitScrollMinF(float Scroll, float Page, float Min)
	{
		// Returns the smaller of Scroll and Min.
		return (Min < Scroll ? Min : Scroll);
	}
	static int LimitScrollMinI(int Scroll, int Page, int Min)
	{
		return (Min < Scroll ? Min : Scroll);
	}
	static float LimitScrollMaxF(float Scroll, float Page, float Max)
	{
		// When Max lies beyond the end of the visible page, Scroll + Page, the result is Max -
		// Page; otherwise Scroll is kept. Scroll 10, Page 50, Max 100 returns 50.
		return (Max > Scroll + Page ? Max - Page : Scroll);
	}
	static int LimitScrollMaxI(int Scroll, int Page, int Max)
	{
		return (Max > Scroll + Page ? Max - Page : Scroll);
	}
	static int SpacingI(int PageSize, int DrawSize)
	{
		return PageSize - DrawSize;
	}
	static float SpacingF(float PageSize, float DrawSize)
	{
		return PageSize - DrawSize;
	}
	static int CenteringI(int PageSize, int DrawSize)
	{
		// Offset that centers DrawSize within PageSize; integer division truncates toward zero, so
		// 10 and 3 give 3.
		return (PageSize - DrawSize) / 2;
	}
	static float CenteringF(float PageSize, float DrawSize)
	{
		return (PageSize - DrawSize) / 2;
	}
	static int CenterI(int Min, int Max)
	{
		// Midpoint of a range; the int sum can overflow for values near Integer.MAX_VALUE before
		// the halving.
		return (Min + Max) / 2;
	}
	static float CenterF(float Min, float Max)
	{
		return (Min + Max) / 2;
	}
	static int PlanetaryI(int CoreSize, int StrataSize)
	{
		//[ Stratum [ Core Stratum ] ]
		return StrataSize + CoreSize + StrataSize;
	}
	static float PlanetaryF(float CoreSize, float StrataSize)
	{
		//[ Stratum [ Core Stratum ] ]
		return StrataSize + CoreSize + StrataSize;
	}
	static int TableSizeI(int CellSize, int CellGap, int CellCount)
	{
		//CellGap : Gap between Every 2 Cells
		return (CellSize + CellGap) * CellCount - CellGap;
	}
	static float TableSizeI(float CellSize, float CellGap, int CellCount)
	{
		//CellGap : Gap between Every 2 Cells
		return (CellSize + CellGap) * CellCount - CellGap;
	}
	static int Round(float Value)
	{
		return Math.round(Value);
	}
	static int Round(double Value)
	{
		return (int)Math.round(Value);
	}
	static int ConstrainI(int Min, int Max, int Val)
	{
		// Clamps Val into [Min, Max]; if Min exceeds Max the second check wins and Max is
		// returned.
		if (Val < Min) { Val = Min; }
		if (Val > Max) { Val = Max; }
		return Val;
	}
	static long ConstrainL(long Min, long Max, long Val)
	{
		if (Val < Min) { Val = Min; }
		if (Val > Max) { Val = Max; }
		return Val;
	}
	static float ConstrainF(float Min, float Max, float Val)
	{
		if (Val < Min) { Val = Min; }
		if (Val > Max) { Val = Max; }
		return Val;
	}
	static double ConstrainD(double Min, double Max, double Val)
	{
		if (Val < Min) { Val = Min; }
		if (Val > Max) { Val = Max; }
		return Val;
	}
	static int Random(int Min, int Max)
	{
		// Math.random is in [0,1), so the product lies in [0, Max-Min+1) and truncation yields Min
		// to Max inclusive; Random(1, 6) returns 1 through 6.
		return ((int)((Max - Min + 1) * Math.random()) + Min);
	}
	static float Random(float Min, float Max)
	{
		// Floating result lies in [Min, Max); Max itself is not produced except through float
		// rounding.
		return ((float)((Max - Min) * Math.random()) + Min);
	}
	static double Random(double Min, double Max)
	{
		return ((Max - Min) * Math.random() + Min);
	}
	static boolean IsNullOrEmpty(CharSequence Text)
	{
		return (Text == null || Text.length() == 0);
	}
	static <T> T ValueAt(T[] Values, int Index, T Default)
	{
		// Bounds-checked read: a null array or an index outside 0..length-1 returns Default
		// instead of throwing.
		return (Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default);
	}
	static byte ValueAt(byte[] Values, int Index, byte Default)
	{
		return (Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default);
	}
	static short ValueAt(short[] Values, int Index, short Default)
	{
		return (Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default);
	}
	static char ValueAt(char[] Values, int Index, char Default)
	{
		return (Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default);
	}
	static int ValueAt(int[] Values, int Index, int Default)
	{
		return (Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default);
	}
	static long ValueAt(long[] Values, int Index, long Default)
	{
		return (Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default);
	}
	static float ValueAt(float[] Values, int Index, float Default)
	{
		return (Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default);
	}
	static double ValueAt(double[] Values, int Index, double Default)
	{
		return (Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default);
	}
	static Object NonNull(Object Value, Object ValueForNull)
	{
		return (Value != null ? Value : ValueForNull);
	}
	static String NonNullStr(String Value, String ValueForNull)
	{
		return (Value != null ? Value : ValueForNull);
	}
	
	//Text
	
	static float EstimateTextWidth(CharSequence Text)
	{
		// Rough width in units where a character at or above code 128 counts 1.0 and an ASCII
		// character 0.6; two ASCII letters plus one such character give 2.2.
		int Len = Text.length();
		float EstimatedTextUnitW = 0;
		for (int i = 0; i < Len; i++)
		{
			EstimatedTextUnitW += (Text.charAt(i) >= 128 ? 1.0F : 0.6F);
		}
		return EstimatedTextUnitW;
	}

	//Date_Time
	
	static int CompareDate(int Date1Y, int Date1M, int Date1D, int Date2Y, int Date2M, int Date2D)
	{
		// Compares year, then month, then day, returning the first non-zero difference; the sign
		// orders the dates. Equal years with months 5 and 3 return 2 regardless of the days.
		int Comp = Date1Y - Date2Y;
		if (Comp == 0)
		{
			Comp = Date1M - Date2M;
			if (Comp == 0)
			{
				Comp = Date1D - Date2D;
			}
		}
		return Comp;
	}

	static int CompareDate(int Date1Y, int Date1M, int Date1D, long Date2Mils)
	{
		// Splits the millisecond instant into fields using the default time zone, converting the
		// month to 1-based so it matches the first date's fields.
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Date2Mils);

		int Date2Y = c.get(Calendar.YEAR);
		int Date2M = c.get(Calendar.MONTH) - Calendar.JANUARY + 1;
		int Date2D = c.get(Calendar.DAY_OF_MONTH);

		return CompareDate(Date1Y, Date1M, Date1D, Date2Y, Date2M, Date2D);
	}
	
	//Effects
	
	static int LerpColor(int C1, int C2, int Variator8)
	{
		// Variator8 is a 0..256 weight. At or below 0 C1 is returned unchanged, at or above 256 C2
		// is returned with its alpha. In between only RGB is blended and recomposed, so that
		// result carries no alpha bits. Red 0 toward 255 at weight 128 gives (255 * 128) >> 8 =
		// 127.
		if (Variator8 > 0)
		{
			if (Variator8 >= 256) { C1 = C2; }
			else
			{
				int C1R = (C1 >>> 16) & 0xFF;
				int C1G = (C1 >>> 8) & 0xFF;
				int C1B = (C1) & 0xFF;
				C1R += ((((C2 >>> 16) & 0xFF) - C1R) * Variator8) >> 8;
				C1G += ((((C2 >>> 8) & 0xFF) - C1G) * Variator8) >> 8;
				C1B += ((((C2) & 0xFF) - C1B) * Variator8) >> 8;
				C1 = (C1R << 16) + (C1G << 8) + C1B;
			}
		}
		return C1;
	}

	static int LerpColor(int C1, int C2, float Variator)
	{
		// Maps a 0..1 fraction onto the 0..256 weight; 0.5 becomes 128.
		return LerpColor(C1, C2, Math.round(Variator * 256.0f));
	}

	static int LerpColorEx(int C1R, int C1G, int C1B, int C2R, int C2G, int C2B, int Variator8)
	{
		// Takes channels as separate ints without masking, so callers must pass 0..255 values or
		// the shifted channels overlap. The two end cases return the exact endpoint colour without
		// arithmetic.
		return (Variator8 <= 0 ? ((C1R << 16) + (C1G << 8) + C1B)
			: (Variator8 >= 256 ? ((C2R << 16) + (C2G << 8) + C2B)
			: ((C1R + (((C2R - C1R) * Variator8) >> 8)) << 16)
			+ ((C1G + (((C2G - C1G) * Variator8) >> 8)) << 8)
			+ (C1B + (((C2B - C1B) * Variator8) >> 8))));
	}

	static int LerpColorEx(int C1R, int C1G, int C1B, int C2R, int C2G, int C2B, float Variator)
	{
		return LerpColorEx(C1R, C1G, C1B, C2R, C2G, C2B, Math.round(Variator * 256.0f));
	}

	static int LerpColorAlpha(int C1, int C2, int Variator8)
	{
		if (Variator8 > 0)
		{
			if (Variator8 >= 256) { C1 = C2; }
			else
			{
				// The unsigned shift keeps alpha as 0..255 instead of a negative number, so alpha
				// can be blended like the other channels.
				int C1A = (C1 >>> 24);
				int C1R = (C1 >>> 16) & 0xFF;
				int C1G = (C1 >>> 8) & 0xFF;
				int C1B = (C1) & 0xFF;
				C1A += ((((C2 >>> 24)) - C1A) * Variator8) >> 8;
				C1R += ((((C2 >>> 16) & 0xFF) - C1R) * Variator8) >> 8;
				C1G += ((((C2 >>> 8) & 0xFF) - C1G) * Variator8) >> 8;
				C1B += ((((C2) & 0xFF) - C1B) * Variator8) >> 8;
				C1 = (C1A << 24) + (C1R << 16) + (C1G << 8) + C1B;
			}
		}
		return C1;
	}

	static int LerpColorAlpha(int C1, int C2, float Variator)
	{
		return LerpColorAlpha(C1, C2, Math.round(Variator * 256.0f));
	}

	static int LerpColorAlphaEx(int C1A, int C1R, int C1G, int C1B, int C2A, int C2R, int C2G, int C2B, int Variator8)
	{
		// Same weighting as LerpColorAlpha with pre-split channels, including alpha in the top
		// byte.
		return (Variator8 <= 0 ? ((C1A << 24) + (C1R << 16) + (C1G << 8) + C1B)
			: (Variator8 >= 256 ? ((C2A << 24) + (C2R << 16) + (C2G << 8) + C2B)
			: ((C1A + (((C2A - C1A) * Variator8) >> 8)) << 24)
			+ ((C1R + (((C2R - C1R) * Variator8) >> 8)) << 16)
			+ ((C1G + (((C2G - C1G) * Variator8) >> 8)) << 8)
			+ (C1B + (((C2B - C1B) * Variator8) >> 8))));
	}

	static int LerpColorAlphaEx(int C1A, int C1R, int C1G, int C1B, int C2A, int C2R, int C2G, int C2B, float Variator)
	{
		return LerpColorAlphaEx(C1A, C1R, C1G, C1B, C2A, C2R, C2G, C2B, Math.round(Variator * 256.0f));
	}

	//Bitmap
	
	static int RecycleBitmap(Bitmap bmp)
	{
		// Returns 1 when a live bitmap was recycled and 0 for null or already recycled, so
		// RecycleBitmaps can count.
		if (bmp != null && !bmp.isRecycled()) { bmp.recycle(); return 1; }
		return 0;
	}
	
	static int RecycleBitmaps(Bitmap[] bmps)
	{
		// Also clears each slot so the array no longer refers to recycled bitmaps; a null array
		// counts as zero.
		int NumRecycled = 0;
		if (bmps != null)
		{
			for (int i = 0; i < bmps.length; i++)
			{
				NumRecycled += RecycleBitmap(bmps[i]);
				bmps[i] = null;
			}
		}
		return NumRecycled;
	}
	
	//Practical
	
	private static final Paint __PaintNoFlags = new Paint(0);
	/**
	 * Shared paint with anti-aliasing and bitmap filtering, used by Bmp_Rotate and
	 * CreateScaledBitmapWrap when smoothing is wanted.
	 */
	private static final Paint __PaintAntiFilter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Shared paint whose alpha is set per call inside Bmp_Opacity's synchronized block.
	 */
	private static final Paint __PaintOpacity = new Paint(0);
	/**
	 * Draws the bitmap into a new ARGB_8888 bitmap of the same size through a paint carrying Alpha
	 * (0..255), producing a uniformly faded copy. eraseColor(0) starts the target fully
	 * transparent.
	 */
	static Bitmap Bmp_Opacity(Bitmap bmp, int Alpha, boolean ReplaceSource)
	{
		Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		bmp2.eraseColor(0);
		Canvas c = new Canvas(bmp2);
		// The paint is a shared static, so setting its alpha and drawing must happen under one
		// lock or another thread could change the alpha between the two steps.
		synchronized (__PaintOpacity)
		{
			__PaintOpacity.setAlpha(Alpha);
			c.drawBitmap(bmp, 0, 0, __PaintOpacity);
		}
		if (ReplaceSource) { RecycleBitmap(bmp); }
		return bmp2;
	}
	/**
	 * Angle is in degrees. An angle of 0 returns the input bitmap as is, even with ReplaceSource
	 * set, so the caller may receive the same object back.
	 */
	static Bitmap Bmp_Rotate(Bitmap bmp, float Angle, boolean Filter, boolean ReplaceSource)
	{
		if (Angle != 0)
		{
			Paint p = (Filter ? __PaintAntiFilter : __PaintNoFlags);

			float hw = bmp.getWidth() * 0.5f;
			float hh = bmp.getHeight() * 0.5f;
			// Corners are expressed relative to the bitmap center so rotating them about the
			// origin gives the rotated outline.
			PointF[] Pts = new PointF[4];
			for (int i = 0; i < 4; i++)
			{
				Pts[i] = new PointF();
			}
			Pts[0].set(-hw, -hh);
			Pts[1].set(+hw, -hh);
			Pts[2].set(-hw, +hh);
			Pts[3].set(+hw, +hh);

			double Radians = Math.toRadians(Angle);
			float sin = (float)Math.sin(Radians);
			float cos = (float)Math.cos(Radians);
			// min and max start at the origin; the corners are symmetric about it, so the box of
			// the rotated corners still contains the origin.
			PointF min = new PointF();
			PointF max = new PointF();
			for (int i = 0; i < 4; i++)
			{
				float ox = Pts[i].x;
				float oy = Pts[i].y;
				// Standard 2D rotation of a corner by the angle; the extremes of the four rotated
				// corners give the bounding box.
				float nx = cos * ox - sin * oy;
				float ny = sin * ox + cos * oy;
				Pts[i].set(nx, ny);
				if (nx < min.x) { min.x = nx; }
				if (nx > max.x) { max.x = nx; }
				if (ny < min.y) { min.y = ny; }
				if (ny > max.y) { max.y = ny; }
			}
			// Adding 0.99 before truncating rounds fractional sizes up so the rotated image is not
			// clipped: a 100x100 bitmap at 45 degrees spans about 141.42 and gets 142.
			int nw = (int)(max.x - min.x + 0.99f);
			int nh = (int)(max.y - min.y + 0.99f);

			Bitmap nbmp = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
			nbmp.eraseColor(0);
			Canvas nc = new Canvas(nbmp);

			// Any flags raised here on the shared paint are put back afterwards so later users of
			// the same paint see its original state.
			int OFlags = p.getFlags();
			if (Filter && (OFlags & (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)) != (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG))
				p.setFlags(OFlags | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			// Shared paints can carry alpha from other callers, so it is reset to opaque before
			// drawing.
			p.setAlpha(0xFF);
			// Draws with the bitmap's center placed at the center of the new canvas and rotated
			// there, which fills the computed bounding box.
			DrawBitmapXformEx(nc, bmp, p, 0.5f * nw, 0.5f * nh, 0.5f, 0.5f, 1.0f, 1.0f, Angle);
			if (Filter && (OFlags & (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)) != (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG))
				p.setFlags(OFlags);

			if (ReplaceSource) { RecycleBitmap(bmp); }
			bmp = nbmp;
		}
		return bmp;
	}
	
	//Scale Bitmap
	
	private static final BmpScalerWithSize _BmpScalerWithSize = new BmpScalerWithSize(0, 0);
	/**
	 * Strategy for choosing a target size: Resize receives the current width and height and writes
	 * the new ones into DestSize at IndexW and IndexH. GetBitmapResized chains scalers, feeding
	 * each one's output to the next. The path and resource id are passed through for scalers that
	 * need them.
	 */
	interface BmpScaler
	{
		static final int IndexW = 0;
		static final int IndexH = 1;
		void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH);
	}
	static Bitmap ScaleBitmap(Bitmap bmp, int SizeW, int SizeH)
	{
		// Convenience form that recycles the source after scaling.
		return ScaleBitmapEx(bmp, SizeW, SizeH, true);
	}
	static Bitmap ScaleBitmapEx(Bitmap bmp, int SizeW, int SizeH, boolean ReplaceSource)
	{
		// The scaler is a shared instance whose size fields are set per call, so setting them and
		// using them happen under its lock.
		synchronized (_BmpScalerWithSize)
		{
			_BmpScalerWithSize.DstW = SizeW;
			_BmpScalerWithSize.DstH = SizeH;
			return GetBitmapResized(bmp, ReplaceSource, _BmpScalerWithSize);
		}
	}
	
	private static final BmpScalerWithSizeKeepAspect _BmpScalerWithSizeKeepAspect = new BmpScalerWithSizeKeepAspect(0, 0);
	static Bitmap ScaleBitmapFitSize1(Bitmap bmp, int FitSize)
	{
		// Fits the bitmap into a square box of FitSize on each side, keeping its aspect ratio.
		return ScaleBitmapFitSize2(bmp, FitSize, FitSize);
	}
	static Bitmap ScaleBitmapFitSize2(Bitmap bmp, int FitW, int FitH)
	{
		return ScaleBitmapFitSize2Ex(bmp, FitW, FitH, true);
	}
	static Bitmap ScaleBitmapFitSize2Ex(Bitmap bmp, int FitW, int FitH, boolean ReplaceSource)
	{
		synchronized (_BmpScalerWithSizeKeepAspect)
		{
			_BmpScalerWithSizeKeepAspect.FitW = FitW;
			_BmpScalerWithSizeKeepAspect.FitH = FitH;
			return GetBitmapResized(bmp, ReplaceSource, _BmpScalerWithSizeKeepAspect);
		}
	}
	
	/**
	 * Ignores the input size and writes the fixed DstW and DstH.
	 */
	static class BmpScalerWithSize implements BmpScaler
	{
		int DstW;
		int DstH;
		BmpScalerWithSize(int DstW, int DstH)
		{
			this.DstW = DstW;
			this.DstH = DstH;
		}
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			DestSize[IndexW] = DstW;
			DestSize[IndexH] = DstH;
		}
	}
	static class BmpScalerWithSizeKeepAspect implements BmpScaler
	{
		int FitW;
		int FitH;
		BmpScalerWithSizeKeepAspect(int FitW, int FitH)
		{
			this.FitW = FitW;
			this.FitH = FitH;
		}
		/**
		 * Fits inside FitW x FitH keeping aspect: width is tried first and, if the height then
		 * overflows, height is used. 200x100 into 100x100 gives 100x50; 100x200 gives 50x100.
		 * Integer division truncates, and a zero width or height throws ArithmeticException.
		 */
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			int NewW = FitW;
			int NewH = (NewW * BmpH) / BmpW;
			if (NewH > FitH)
			{
				NewH = FitH;
				NewW = (NewH * BmpW) / BmpH;
			}
			DestSize[IndexW] = NewW;
			DestSize[IndexH] = NewH;
		}
	}
	static class BmpScalerWithScale implements BmpScaler
	{
		float ScaleX;
		float ScaleY;
		BmpScalerWithScale(float ScaleX, float ScaleY)
		{
			this.ScaleX = ScaleX;
			this.ScaleY = ScaleY;
		}
		/**
		 * Multiplies the current size by independent x and y factors and rounds; 0.5 on 101 gives
		 * 51.
		 */
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			DestSize[IndexW] = Math.round(BmpW * ScaleX);
			DestSize[IndexH] = Math.round(BmpH * ScaleY);
		}
	}
	static class BmpScalerWithAspect implements BmpScaler
	{
		float AspectRatio;
		boolean ModifyWidth;
		BmpScalerWithAspect(float AspectRatio, boolean ModifyWidth)
		{
			this.AspectRatio = AspectRatio;
			this.ModifyWidth = ModifyWidth;
		}
		/**
		 * AspectRatio is width over height. ModifyWidth keeps the height and recomputes the width
		 * (height 100, ratio 1.5 gives width 150); otherwise the height is derived from the width.
		 */
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			if (ModifyWidth) { BmpW = Math.round(BmpH * AspectRatio); }
			else { BmpH = Math.round(BmpW / AspectRatio); }
			DestSize[IndexW] = BmpW;
			DestSize[IndexH] = BmpH;
		}
	}
	static class BmpScalerWithAspectEx implements BmpScaler
	{
		float AspectRatio;
		boolean ScaleToBeLarger;
		BmpScalerWithAspectEx(float AspectRatio, boolean ScaleToBeLarger)
		{
			this.AspectRatio = AspectRatio;
			this.ScaleToBeLarger = ScaleToBeLarger;
		}
		/**
		 * Reaches the aspect ratio by changing one side. ScaleToBeLarger grows a side, otherwise
		 * one is shrunk. For 100x100 at ratio 2 the target height is 50: growing gives 200x100,
		 * shrinking gives 100x50.
		 */
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			if (ScaleToBeLarger)
			{
				int AspectH = Math.round(BmpW / AspectRatio);
				if (BmpH <= AspectH) { BmpH = AspectH; } else { BmpW = Math.round(BmpH * AspectRatio); }
			}
			else
			{
				int AspectH = Math.round(BmpW / AspectRatio);
				if (BmpH >= AspectH) { BmpH = AspectH; } else { BmpW = Math.round(BmpH * AspectRatio); }
			}
			DestSize[IndexW] = BmpW;
			DestSize[IndexH] = BmpH;
		}
	}
	
	private static final BmpScalerWithSizeA1KeepAspect _BmpScalerWithSizeA1KeepAspect = new BmpScalerWithSizeA1KeepAspect(0, true);
	static Bitmap ScaleBitmapFitOneSide(Bitmap bmp, int Size, boolean IsFitWidth)
	{
		// Convenience form that recycles the source after scaling.
		return ScaleBitmapFitOneSideEx(bmp, Size, IsFitWidth, true);
	}
	static Bitmap ScaleBitmapFitOneSideEx(Bitmap bmp, int Size, boolean IsFitWidth, boolean ReplaceSource)
	{
		// The shared scaler's fields are set and consumed under its lock, as in the other scale
		// helpers.
		synchronized (_BmpScalerWithSizeA1KeepAspect)
		{
			_BmpScalerWithSizeA1KeepAspect.IsFitWidth = IsFitWidth;
			_BmpScalerWithSizeA1KeepAspect.SizeToFit = Size;
			return GetBitmapResized(bmp, ReplaceSource, _BmpScalerWithSizeA1KeepAspect);
		}
	}
	static class BmpScalerWithSizeA1KeepAspect implements BmpScaler
	{
		int SizeToFit;
		boolean IsFitWidth;
		BmpScalerWithSizeA1KeepAspect(int SizeToFit, boolean IsFitWidth)
		{
			this.SizeToFit = SizeToFit;
			this.IsFitWidth = IsFitWidth;
		}
		/**
		 * Sets one side to SizeToFit and derives the other proportionally with integer math:
		 * 200x100 fitted to width 50 gives 50x25.
		 */
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			int SizeW, SizeH;
			if (IsFitWidth)
			{
				SizeW = SizeToFit;
				SizeH = (BmpH * SizeW) / BmpW;
			}
			else
			{
				SizeH = SizeToFit;
				SizeW = (BmpW * SizeH) / BmpH;
			}
			DestSize[IndexW] = SizeW;
			DestSize[IndexH] = SizeH;
		}
	}
	
	//Crop Bitmap
	
	static Bitmap CropBitmap(Bitmap bmp, int x, int y, int w, int h, boolean ReplaceSource)
	{
		Paint p = __PaintNoFlags;
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		p.setAlpha(0xFF);
		Rect RectSrc = new Rect();
		Rect RectDst = new Rect();
		RectSrc.set(x, y, x + w, y + h);
		RectDst.set(0, 0, w, h);
		c.drawBitmap(bmp, RectSrc, RectDst, p);
		if (ReplaceSource) { RecycleBitmap(bmp); }
		return out;
	}
	
	//Transition_Interpolation
	
	static float Lerp(float Value0, float Value1, float Variator)
	{
		// Variator 0 yields Value0 and 1 yields Value1; values outside 0..1 are not clamped, so
		// they extrapolate past the endpoints.
		return ((Value1 - Value0) * Variator + Value0);
	}
	
	static double Lerp(double Value0, double Value1, double Variator)
	{
		return ((Value1 - Value0) * Variator + Value0);
	}
	
	static float Lerp(float Value0, float Value1, float Variator, float Scale)
	{
		// Scale multiplies the interpolated result, not the endpoints before blending.
		return ((Value1 - Value0) * Variator + Value0) * Scale;
	}
	
	static double Lerp(double Value0, double Value1, double Variator, double Scale)
	{
		return ((Value1 - Value0) * Variator + Value0) * Scale;
	}
	
	static int LerpRound(float Value0, float Value1, float Variator)
	{
		// Rounds the interpolated value with Math.round, so halves go up: 0 to 3 at 0.5 gives 2.
		return Math.round((Value1 - Value0) * Variator + Value0);
	}
	
	static long LerpRound(double Value0, double Value1, double Variator)
	{
		return Math.round((Value1 - Value0) * Variator + Value0);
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
	 * Easing curves applied to a 0..1 progress by AddTransition and its variants.
	 */
	enum Transition { LINEAR, ACCELERATE, DECELERATE, ACC_DEC, DEC_ACC, COS, SIN }
	static Transition GetTransitionFromShortenString(String TranString, Transition DefaultTransition)
	{
		Transition Tran;
		// Matching is case-insensitive through toUpperCase; unknown codes fall back to
		// DefaultTransition, and a null string throws NullPointerException.
		TranString = TranString.toUpperCase();
		if ("LIN".equals(TranString)) { Tran = Transition.LINEAR; }
		else if ("ACC".equals(TranString)) { Tran = Transition.ACCELERATE; }
		else if ("DEC".equals(TranString)) { Tran = Transition.DECELERATE; }
		else if ("A_D".equals(TranString)) { Tran = Transition.ACC_DEC; }
		else if ("D_A".equals(TranString)) { Tran = Transition.DEC_ACC; }
		else if ("COS".equals(TranString)) { Tran = Transition.COS; }
		else if ("SIN".equals(TranString)) { Tran = Transition.SIN; }
		else { Tran = DefaultTransition; }
		return Tran;
	}
	/**
	 * Maps progress through the chosen curve. ACCELERATE squares it and DECELERATE takes the root.
	 * ACC_DEC squares the first half and roots the second, each scaled into its half: 0.25 gives
	 * 0.125 and 0.75 gives about 0.854. DEC_ACC reverses the two halves. COS gives 1 - cos for an
	 * ease-in and SIN gives sin for an ease-out; LINEAR passes through.
	 */
	private static float CalcTransitionCore(Transition T, float Var)
	{
		if (T == Transition.ACCELERATE)
		{
			Var = Var * Var;
		}
		else if (T == Transition.DECELERATE)
		{
			Var = (float)Math.sqrt(Var);
		}
		else if (T == Transition.ACC_DEC)
		{
			Var *= 2.0f;
			if (Var <= 1.0f) { Var = Var * Var; }
			else { Var = (float)((float)Math.sqrt(Var - 1.0f) + 1.0); }
			Var *= 0.5f;
		}
		else if (T == Transition.DEC_ACC)
		{
			Var *= 2.0f;
			if (Var <= 1.0f) { Var = (float)Math.sqrt(Var); }
			else
			{
				Var -= 1.0f;
				Var = (float)(Var * Var + 1.0);
			}
			Var *= 0.5f;
		}
		else if (T == Transition.COS)
		{
			Var = (float)Math.cos(Var * HPI);
			Var = 1.0f - Var;
		}
		else if (T == Transition.SIN)
		{
			Var = (float)Math.sin(Var * HPI);
		}
		return Var;
	}
	static float AddTransition(Transition T, float Var)
	{
		// Progress is clamped into [0,1] and the exact endpoints are returned without running the
		// curve.
		if (Var <= 0) { Var = 0; }
		else if (Var >= 1) { Var = 1; }
		else if (T != Transition.LINEAR)
		{
			Var = CalcTransitionCore(T, Var);
		}
		return Var;
	}
	static float AddAngularTransition(Transition T, boolean Absoulte, float Var)
	{
		// Var is measured in quarter turns with period 4; this wraps it into [0,4). Negative input
		// folds forward, so -1 becomes 3, and 0 becomes 4 and then 0.
		if (Var <= 0) { Var = 4 - (-Var % 4); }
		if (Var >= 4) { Var = Var % 4; }
		if (Absoulte)
		{
			// In absolute mode the wrapped value is folded into [0,1]: 3 becomes 1, and 1.5
			// becomes 0.5.
			if (Var >= 2) { Var = 4 - Var; }
			if (Var >= 1) { Var = 2 - Var; }
		}
		// Curves other than LINEAR and COS are applied straight to the wrapped value, without the
		// quadrant folding done below.
		if (T != Transition.LINEAR && T != Transition.COS)
		{
			Var = CalcTransitionCore(T, Var);
		}
		else
		{
			// LINEAR and COS build a wave: within each quarter the fraction rises or, in even
			// quadrants, falls, and quadrants 3 and 4 are negated. Var 1.5 gives quadrant 2 and
			// 0.5; Var 2.25 gives quadrant 3 and -0.25.
			int Quadrant = (int)Math.floor(Var);
			Var = Var - Quadrant;
			Quadrant += 1;
			if ((Quadrant & 0x1) == 0) { Var = 1 - Var; }
			if (T == Transition.COS) { Var = CalcTransitionCore(T, Var); }
			if (Quadrant >= 3) { Var = -Var; }
		}
		// Absolute mode returns the magnitude, so the negative half of the wave is mirrored up.
		if (Absoulte && Var < 0) { Var = -Var; }
		return Var;
	}
	
	static float AddTransitionUnit(Transition T, float Unit, float Var)
	{
		// Normalises Var by Unit, applies the curve and rescales: Unit 100, Var 50 with ACCELERATE
		// gives 0.25 * 100 = 25.
		return AddTransition(T, Var / Unit) * Unit;
	}
	static float AddAngularTransitionUnit(Transition T, boolean Absolute, float Unit, float Var)
	{
		// Same unit normalisation for the angular form, where one Unit is a quarter turn.
		return AddAngularTransition(T, Absolute, Var / Unit) * Unit;
	}

	/**
	 * Holds one variator so many value pairs can be blended at the same progress; the methods
	 * repeat the static Lerp and LerpRound formulas using the stored Variator.
	 */
	static class Lerper
	{
		float Variator;
		Lerper(float Variator)
		{
			this.Variator = Variator;
		}
		void SetVariator(float Variator)
		{
			this.Variator = Variator;
		}
		float Get(float Value0, float Value1)
		{
			return ((Value1 - Value0) * Variator + Value0);
		}
		float Get(float Value0, float Value1, float Scale)
		{
			return ((Value1 - Value0) * Variator + Value0) * Scale;
		}
		double Get(double Value0, double Value1)
		{
			return ((Value1 - Value0) * Variator + Value0);
		}
		double Get(double Value0, double Value1, double Scale)
		{
			return ((Value1 - Value0) * Variator + Value0) * Scale;
		}
		int Round(float Value0, float Value1)
		{
			return Math.round((Value1 - Value0) * Variator + Value0);
		}
		int Round(float Value0, float Value1, float Scale)
		{
			return Math.round(((Value1 - Value0) * Variator + Value0) * Scale);
		}
		long Round(double Value0, double Value1)
		{
			return Math.round((Value1 - Value0) * Variator + Value0);
		}
		long Round(double Value0, double Value1, double Scale)
		{
			return Math.round(((Value1 - Value0) * Variator + Value0) * Scale);
		}
	}
	
	/**
	 * Scratch storage for AnimateN and the fixed-count wrappers; segment counts above 10 would
	 * index past these arrays.
	 */
	private static final float[] __AnimateAccumDurations = new float[10];
	private static final float[] __AnimateValues = new float[10];
	private static final float[] __AnimateDurations = new float[10];
	/**
	 * Keyframe animation: starting at Value0, segment i moves to Values[i] over Durations[i]. End
	 * times are accumulated, the active segment is found, its local progress is normalised and
	 * eased. With Value0 0, Values {10, 20}, Durations {1, 3} and Progress 2, segment 1 gives
	 * (2-1)/3 and a linear result of about 13.33.
	 */
	static float AnimateN(float Value0, float[] Values, float[] Durations, int Count, boolean Repeat, Transition T, float Progress)
	{
		// The scratch arrays are static, so the lock covers the whole calculation; the AnimateN
		// wrappers take the same lock first, which Java permits because monitors are reentrant.
		synchronized (__AnimateAccumDurations)
		{
			float prog;
			float[] AccumDurations = __AnimateAccumDurations;
			float TotalDuration = 0;
			for (int i = 0; i < Count; i++)
			{
				TotalDuration += Durations[i];
				AccumDurations[i] = TotalDuration;
			}
			// Repeat wraps Progress by the total duration with float remainder, so the sequence
			// loops; without it progress past the end falls through to the last value.
			if (Repeat) { prog = (Progress % TotalDuration); } else { prog = Progress; }
			if (prog <= 0) { return Value0; }
			for (int i = 0; i < Count; i++)
			{
				if (prog < AccumDurations[i])
				{
					float V0 = (i == 0 ? Value0 : Values[i - 1]);
					float V1 = Values[i];
					// A hold segment with equal endpoints returns directly, skipping the division
					// by its duration.
					if (V0 == V1) { return V0; }
					if (i != 0) { prog -= AccumDurations[i - 1]; }
					prog = prog / Durations[i];
					prog = AddTransition(T, prog);
					return (V0 + (V1 - V0) * prog);
				}
			}
			return Values[Count - 1];
		}
	}
	static float Animate1(float Value0, float Value1, float Duration1, boolean Repeat, Transition T, float Progress)
	{
		float prog;
		// Single-segment form that needs no shared state: progress is clamped to the segment,
		// normalised to 0..1 and eased.
		if (Repeat) { prog = (Progress % Duration1); } else { prog = Progress; }
		if (prog <= 0) { prog = 0; }
		else if (prog < Duration1) { prog = prog / Duration1; }
		else { prog = 1; }
		prog = AddTransition(T, prog);
		return (Value0 + (Value1 - Value0) * prog);
	}
	static float Animate2(float Value0, float Value1, float Value2, float Duration1, float Duration2, boolean Repeat, Transition T, float Progress)
	{
		synchronized (__AnimateAccumDurations)
		{
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;
			// Fills the shared keyframe arrays under the lock and hands them to AnimateN; Animate3
			// to Animate5 do the same with more segments.
			Values[0] = Value1; Values[1] = Value2;
			Durations[0] = Duration1; Durations[1] = Duration2;
			return AnimateN(Value0, Values, Durations, 2, Repeat, T, Progress);
		}
	}
	static float Animate3(float Value0, float Value1, float Value2, float Value3, float Duration1, float Duration2, float Duration3, boolean Repeat, Transition T, float Progress)
	{
		synchronized (__AnimateAccumDurations)
		{
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;
			Values[0] = Value1; Values[1] = Value2; Values[2] = Value3;
			Durations[0] = Duration1; Durations[1] = Duration2; Durations[2] = Duration3;
			return AnimateN(Value0, Values, Durations, 3, Repeat, T, Progress);
		}
	}
	static float Animate4(float Value0, float Value1, float Value2, float Value3, float Value4, float Duration1, float Duration2, float Duration3, float Duration4, boolean Repeat, Transition T, float Progress)
	{
		synchronized (__AnimateAccumDurations)
		{
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;
			Values[0] = Value1; Values[1] = Value2; Values[2] = Value3; Values[3] = Value4;
			Durations[0] = Duration1; Durations[1] = Duration2; Durations[2] = Duration3; Durations[3] = Duration4;
			return AnimateN(Value0, Values, Durations, 4, Repeat, T, Progress);
		}
	}
	static float Animate5(float Value0, float Value1, float Value2, float Value3, float Value4, float Value5, float Duration1, float Duration2, float Duration3, float Duration4, float Duration5, boolean Repeat, Transition T, float Progress)
	{
		synchronized (__AnimateAccumDurations)
		{
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;
			Values[0] = Value1; Values[1] = Value2; Values[2] = Value3; Values[3] = Value4; Values[4] = Value5;
			Durations[0] = Duration1; Durations[1] = Duration2; Durations[2] = Duration3; Durations[3] = Duration4; Durations[4] = Duration5;
			return AnimateN(Value0, Values, Durations, 5, Repeat, T, Progress);
		}
	}
	static float AnimateOnOff(float AppearDuration, float ShowDuration, float DisappearDuration, float HideDuration, boolean Repeat, Transition T, float Progress)
	{
		// Visibility envelope from 0: rises to 1 over AppearDuration, holds 1 for ShowDuration,
		// falls to 0 over DisappearDuration and stays 0 for HideDuration; Repeat cycles it.
		return Animate4(0, 1, 1, 0, 0, AppearDuration, ShowDuration, DisappearDuration, HideDuration, Repeat, T, Progress);
	}
	
	//PAINT
	//alpha << 24 | color
	static int GetAlphaMask(int Alpha)
	{
		// Alpha 0x80 gives 0x80FFFFFF: the alpha in the top byte over white RGB.
		return (Alpha << 24 | 0x00FFFFFF);
	}
	static void DrawRectInf(Canvas c, float l, float t, float r, float b, int color, float InfX, float InfY, boolean fill, Paint p)
	{
		// Grows the rect by InfX and InfY on every side before drawing.
		DrawRect(c, l - InfX, t - InfY, r + InfX, b + InfY, color, fill, p);
	}
	static void DrawRect(Canvas c, float l, float t, float r, float b, int color, boolean fill, Paint p)
	{
		// Colours with zero alpha are skipped entirely. The paint's style is switched for the draw
		// and restored, but its colour is left set to the drawn colour.
		if (!((color & 0xFF000000) == 0))
		{
			Paint.Style OldStyle = p.getStyle();
			Paint.Style style = (fill ? Paint.Style.FILL : Paint.Style.STROKE);
			if (OldStyle != style) { p.setStyle(style); }
			p.setColor(color);
			c.drawRect(l, t, r, b, p);
			if (OldStyle != style) { p.setStyle(OldStyle); }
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
	 * Fills the area of the current clip bounds outside the rect with four bands: full-width bands
	 * above t and below b, then left and right bands between t and b.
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
	 * Index into a ring of 20 reusable RectF objects handed out round robin by DrawRound and
	 * DrawRoundDouble so drawing does not allocate. The lock covers only the choice of slot; the
	 * RectF is filled and drawn after it is released.
	 */
	static int __DrawRound_iRect = 0;
	static final RectF[] __DrawRound_Rects = new RectF[]
	{
		new RectF(), new RectF(), new RectF(), new RectF(), new RectF(),
		new RectF(), new RectF(), new RectF(), new RectF(), new RectF(),
		new RectF(), new RectF(), new RectF(), new RectF(), new RectF(),
		new RectF(), new RectF(), new RectF(), new RectF(), new RectF(),
	};
	static void DrawRound(Canvas c, float l, float t, float r, float b, float radius, int color, boolean fill, Paint p)
	{
		if (!((color & 0xFF000000) == 0))
		{
			// As in DrawRect, zero-alpha colours draw nothing and the paint's style is restored
			// afterwards.
			Paint.Style OldStyle = p.getStyle();
			Paint.Style NewStyle = (fill ? Paint.Style.FILL : Paint.Style.STROKE);
			if (OldStyle != NewStyle) { p.setStyle(NewStyle); }
			RectF __RoundRect;
			synchronized (__DrawRound_Rects)
			{
				if (++__DrawRound_iRect >= __DrawRound_Rects.length) { __DrawRound_iRect = 0; }
				__RoundRect = __DrawRound_Rects[__DrawRound_iRect];
			}
			p.setColor(color);
			__RoundRect.set(l, t, r, b);
			c.drawRoundRect(__RoundRect, radius, radius, p);
			if (OldStyle != NewStyle) { p.setStyle(OldStyle); }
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
	static void DrawRoundDouble(Canvas c, float l, float t, float r, float b, float radius, float inset, int argb_out, int argb_in, boolean fill, Paint p)
	{
		// Draws an outer rounded rect and then the same rect inset by inset with the same radius,
		// for a border look; either colour is skipped when its alpha is 0, and nothing happens
		// when both are.
		boolean ClearOut = ((argb_out & 0xFF000000) == 0), ClearIn = ((argb_in & 0xFF000000) == 0);
		if (!(ClearOut && ClearIn))
		{
			Paint.Style OldStyle = p.getStyle();
			Paint.Style NewStyle = (fill ? Paint.Style.FILL : Paint.Style.STROKE);
			if (OldStyle != NewStyle) { p.setStyle(NewStyle); }
			RectF __RoundRect;
			synchronized (__DrawRound_Rects)
			{
				if (++__DrawRound_iRect >= __DrawRound_Rects.length) { __DrawRound_iRect = 0; }
				__RoundRect = __DrawRound_Rects[__DrawRound_iRect];
			}
			__RoundRect.set(l, t, r, b);
			if (!ClearOut)
			{
				p.setColor(argb_out);
				c.drawRoundRect(__RoundRect, radius, radius, p);
			}
			if (!ClearIn)
			{
				p.setColor(argb_in);
				// The inset shrinks the shared RectF in place, so the inner shape is drawn from
				// the same rect after the outer one.
				__RoundRect.inset(inset, inset);
				c.drawRoundRect(__RoundRect, radius, radius, p);
			}
			if (OldStyle != NewStyle) { p.setStyle(OldStyle); }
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
	
	//TEXT
	static void ConfigTextPaint(Paint p, Context Ctx, boolean bold, float TextSizeInPx, int color)
	{
		// Stroke width, colour and a bold or normal default typeface are set before the size in
		// pixels.
		p.setStrokeWidth(1.0f);
		p.setColor(color);
		p.setTypeface(Typeface.create(Typeface.DEFAULT, (bold ? Typeface.BOLD : Typeface.NORMAL)));
		SetTextSizeInPx(p, Ctx, TextSizeInPx);
	}
	static void SetTextSizeInPx(Paint p, Context Ctx, float SizeInPx)
	{
		p.setTextSize(SizeInPx);
	}
	static void SetTextSizeInDp(Paint p, Context Ctx, float SizeInDp)
	{
		// dp are scaled by the display density: 12 dp at density 2 becomes 24 px.
		DisplayMetrics dm = Ctx.getResources().getDisplayMetrics();
		float SizeInPixel = SizeInDp * dm.density;
		p.setTextSize(SizeInPixel);
	}
	static void SetTextSizeInSp(Paint p, Context Ctx, float SizeInSp)
	{
		DisplayMetrics dm = Ctx.getResources().getDisplayMetrics();
		// scaledDensity includes the user's font scale, so sp sizes follow the system text size
		// setting.
		float SizeInPixel = SizeInSp * dm.scaledDensity;
		p.setTextSize(SizeInPixel);
	}
	static float GetTextHeight(Paint p)
	{
		return p.getTextSize();
	}
	static float GetTextDrawYAnchor(float y, int Anchor, float FontAsc, float FontDsc, float FontSize)
	{
		// Paint reports ascent as negative, so both metrics are made positive to get the full line
		// space.
		if (FontAsc < 0) { FontAsc = -FontAsc; }
		float FontSpace = FontAsc + (FontDsc < 0 ? -FontDsc : FontDsc);
		int YAnc = (Anchor & YAncMask);
		// The y factor of the anchor shifts the top by 0, half or all of FontSize, so the anchor
		// refers to the font size box.
		if (YAnc != 0) { y = YAnchorF(FontSize, y, YAnc); }
		// Adding the ascent turns a top y into a baseline y; then half of the extra space between
		// the font's line box and FontSize is removed to center the size box. Size 20, ascent
		// -18.5, descent 4.9 gives y + 18.5 - 1.7.
		y += FontAsc;
		y -= (FontSpace - FontSize) * 0.5f;
		return y;
	}
	static float GetTextDrawYAnchorEx(float y, int Anchor, Paint p)
	{
		return GetTextDrawYAnchor(y, Anchor, p.ascent(), p.descent(), p.getTextSize());
	}
	/**
	 * Binary search for the longest prefix of s[Pos, Pos+Len) whose measured width fits MaxWidth,
	 * returning Pos plus its length. It relies on width growing with length; when the first
	 * character alone is too wide it returns Pos.
	 */
	static int GetTextBreakingIndex(CharSequence s, int Pos, int Len, float MaxWidth, Paint p)
	{
		int l = 0, r = Len - 1;
		while (l <= r)
		{
			int m = (l + r) / 2;
			float tw = p.measureText(s, Pos, Pos + m + 1);
			if (tw <= MaxWidth)
			{
				//w=(0~m)+1 fit
				l = m + 1;
			}
			else
			{
				//w=(0~m)+1 not fit
				r = m - 1;
			}
		}
		return (Pos + l);
	}
	static int BreakText(CharSequence s, int Pos, int Len, float MaxWidth, int[] LineEnds, Paint p)
	{
		return BreakTextEx(s, Pos, Len, MaxWidth, null, LineEnds, p);
	}
	/**
	 * Splits at hard line breaks into the shared 256-entry array, then wraps each hard line with
	 * GetTextBreakingIndex, writing one end offset per drawn line into LineEnds, which must be
	 * large enough. OutWidth, when given, receives the widest measured line.
	 */
	static int BreakTextEx(CharSequence s, int Pos, int Len, float MaxWidth, float[] OutWidth, int[] LineEnds, Paint p)
	{
		synchronized (BreakText_CrlfLineEnds)
		{
			int[] CrlfLineEnds = BreakText_CrlfLineEnds;
			int CrlfLineCount = SplitStringLines2(s, Pos, Len, CrlfLineEnds);
			int P = Pos;
			int LineCount = 0;
			float Width = 0.0f;
			for (int L = 0; L < CrlfLineCount; L++)
			{
				int E = CrlfLineEnds[L];
				// Hard line ends point at the break characters, so a segment starts with leftover
				// CR or LF, which is skipped here.
				for (; P < E; P++)
				{
					char ch = s.charAt(P);
					if (ch != '\r' && ch != '\n') { break; }
				}
				// A segment made only of break characters is recorded as one empty line so blank
				// lines keep their vertical space.
				if (P == E)
				{
					LineEnds[LineCount++] = E;
				}
				else
				{
					while (P < E)
					{
						int B = GetTextBreakingIndex(s, P, E - P, MaxWidth, p);
						// Forces at least one character per wrapped line so a glyph wider than
						// MaxWidth cannot stall the loop.
						if (B == P) { B = P + 1; }
						if (OutWidth != null)
						{
							float w = p.measureText(s, P, B);
							if (w > Width) { Width = w; }
						}
						LineEnds[LineCount++] = B;
						P = B;
					}
				}
				P = E;
			}
			if (OutWidth != null) { OutWidth[0] = Width; }
			return LineCount;
		}
	}

	/**
	 * Scratch for hard line ends in BreakTextEx, limiting a call to 256 hard lines.
	 */
	private static final int[] BreakText_CrlfLineEnds = new int[256];

	/**
	 * CR, LF and CRLF each end one line; a trailing break adds no empty last line, while blank
	 * lines in the middle stay: "a\n\nb" gives "a", "", "b". An empty string gives no lines.
	 */
	static String[] SplitStringLines__(String s)
	{
		int i = 0, Start = 0, Len = s.length();
		ArrayList<String> Lines = new ArrayList<String>(20);
		while (i < Len)
		{
			char ch = s.charAt(i);
			if (ch == '\r' || ch == '\n')
			{
				Lines.add(s.substring(Start, i));
				i += 1;
				if (ch == '\r') { if (i < Len && s.charAt(i) == '\n') { i += 1; } }
				Start = i;
			}
			else
			{
				i++;
			}
		}
		if (i > Start)
		{
			// A string without breaks is returned as is instead of through substring.
			Lines.add(Start == 0 ? s : s.substring(Start, i));
		}
		return Lines.toArray(new String[Lines.size()]);
	}
	
	/**
	 * Shared slots for DrawTextMulti__, which holds this array's lock while splitting and drawing,
	 * limiting text to 128 lines.
	 */
	private static final String[] LinesForMultilineText = new String[128];
	/**
	 * Same splitting as the array-returning form but fills the caller's array, which must hold
	 * every line; returns the count.
	 */
	static int SplitStringLines__(String s, String[] Lines)
	{
		int i = 0, NumLine = 0, Start = 0, Len = s.length();
		while (i < Len)
		{
			char ch = s.charAt(i);
			if (ch == '\r' || ch == '\n')
			{
				Lines[NumLine++] = s.substring(Start, i);
				i += 1;
				if (ch == '\r') { if (i < Len && s.charAt(i) == '\n') { i += 1; } }
				Start = i;
			}
			else
			{
				i++;
			}
		}
		if (i > Start)
		{
			Lines[NumLine++] = (Start == 0 ? s : s.substring(Start, i));
		}
		return NumLine;
	}
	
	private static final int[] SplitStringLines2_LineEnds = new int[128];
	static int[] SplitStringLines2(CharSequence s)
	{
		return SplitStringLines2(s, 0, s.length());
	}
	/**
	 * The loop runs i from Pos up to Len, so Len acts as an end index here. Pos is reused as the
	 * start of the current line so the final segment is recorded only when non-empty. "ab\r\ncd"
	 * gives ends {2, 6}.
	 */
	static int[] SplitStringLines2(CharSequence s, int Pos, int Len)
	{
		synchronized (SplitStringLines2_LineEnds)
		{
			int[] LineEnds = SplitStringLines2_LineEnds;
			int i = Pos, NumLine = 0;
			while (i < Len)
			{
				char ch = s.charAt(i);
				if (ch == '\r' || ch == '\n')
				{
					LineEnds[NumLine++] = i;
					i += 1;
					if (ch == '\r') { if (i < Len && s.charAt(i) == '\n') { i += 1; } }
					Pos = i;
				}
				else
				{
					i++;
				}
			}
			if (i > Pos)
			{
				LineEnds[NumLine++] = i;
			}
			// The shared array is copied into an exact-size result so the caller's array is not
			// overwritten by the next call.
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
	 * Same scan as above, writing into the caller's LineEnds without locking or copying; the array
	 * must fit every line.
	 */
	static int SplitStringLines2(CharSequence s, int Pos, int Len, int[] LineEnds)
	{
		int i = Pos, NumLine = 0;
		while (i < Len)
		{
			char ch = s.charAt(i);
			if (ch == '\r' || ch == '\n')
			{
				LineEnds[NumLine++] = i;
				i += 1;
				if (ch == '\r') { if (i < Len && s.charAt(i) == '\n') { i += 1; } }
				Pos = i;
			}
			else
			{
				i++;
			}
		}
		if (i > Pos)
		{
			LineEnds[NumLine++] = i;
		}
		return NumLine;
	}
	
	static void DrawTextMulti__(Canvas c, float x, float y, int Anchor, String Text, float SpacingRatio, Paint p)
	{
		synchronized (LinesForMultilineText)
		{
			// Splits into the shared 128-slot array and draws while holding its lock so another
			// thread cannot overwrite the lines mid-draw.
			String[] Lines = LinesForMultilineText;
			int NumLine = SplitStringLines__(Text, Lines);
			DrawTextMulti(c, x, y, Anchor, Lines, NumLine, SpacingRatio, p);
		}
	}
	static void DrawTextMulti__(Canvas c, float x, float y, int Anchor, String[] Lines, float SpacingRatio, Paint p)
	{
		Paint.Align OldAlign = p.getTextAlign();
		p.setTextAlign(Paint.Align.LEFT);
		// Block height is n lines of Spacing minus one trailing gap: 3 lines of size 20 at ratio
		// 1.5 give 3 * 30 - 10 = 80, and the y anchor then shifts that block.
		float Height = GetTextHeight(p), Spacing = Height * SpacingRatio, TotalHeight = Lines.length * Spacing - (Spacing - Height);
		float TextY = YAnchorF(TotalHeight, y, Anchor);
		// Anchor 0 is passed because the y anchor has already been applied, so only the
		// top-to-baseline conversion remains.
		TextY = GetTextDrawYAnchor(TextY, 0, p.ascent(), p.descent(), p.getTextSize());
		int XAnc = (Anchor & XAncMask);
		for (String Line : Lines)
		{
			float TextX = x;
			if (XAnc != 0)
			{
				int w = Math.round(p.measureText(Line, 0, Line.length()));
				TextX = XAnchorF(w, TextX, Anchor);
			}
			if (Line.length() > 0)
			{
				c.drawText(Line, TextX, TextY, p);
			}
			TextY += Spacing;
		}
		p.setTextAlign(OldAlign);
	}
	
	static void DrawTextMultiRect(Canvas c, float l, float t, float r, float b, int Anchor, CharSequence Text, float SpacingRatio, Paint p)
	{
		DrawTextMultiRect(c, l, t, r, b, Anchor, Text, 0, Text.length(), SpacingRatio, p);
	}
	
	private static boolean DrawTextMultiRect_UseApiAlignH = true;
	private static final int[] DrawTextMultiRect_LineEnds = new int[128];
	
	static void DrawTextMultiRect(Canvas c, float l, float t, float r, float b, int Anchor, CharSequence Text, int Pos, int Len, float SpacingRatio, Paint p)
	{
		synchronized (DrawTextMultiRect_LineEnds)
		{
			int[] LineEnds = DrawTextMultiRect_LineEnds;
			Paint.Align OldAlign = p.getTextAlign();
			float TextY, TextX;
			float TextSize = GetTextHeight(p), TextSpacing = TextSize * SpacingRatio;
			// Wraps the text to the rect width; line ends go into the shared 128-entry array whose
			// lock is held for the whole draw.
			int LineCount = BreakText(Text, Pos, Len, r - l, LineEnds, p);
			// Height of n lines is n-1 spacings plus one text size, which positions the block at
			// the top, middle or bottom of the rect.
			float TextH = (LineCount - 1) * TextSpacing + TextSize;
			int XAnc = (Anchor & XAncMask);
			int YAnc = (Anchor & YAncMask);
			if (YAnc == YAnc0) { TextY = t; }
			else if (YAnc == YAncH) { TextY = (t + b) * 0.5f - TextH * 0.5f; }
			else { TextY = b - TextH; }
			TextY = GetTextDrawYAnchor(TextY, 0, p.ascent(), p.descent(), p.getTextSize());
			// With the flag set, the paint aligns each line against l, the center or r; the other
			// branch measures each line and computes its left edge.
			if (DrawTextMultiRect_UseApiAlignH)
			{
				Paint.Align AlignX;
				if (XAnc == XAnc0) { AlignX = Paint.Align.LEFT; TextX = l; }
				else if (XAnc == XAncH) { AlignX = Paint.Align.CENTER; TextX = (l + r) * 0.5f; }
				else { AlignX = Paint.Align.RIGHT; TextX = r; }
				p.setTextAlign(AlignX);
			}
			else
			{
				TextX = 0;
				p.setTextAlign(Paint.Align.LEFT);
			}
			for (int L = 0; L < LineCount; L++)
			{
				int End = LineEnds[L];
				// Break characters at the start of a segment belong to the previous hard line end
				// and are skipped; a segment left empty still advances TextY.
				for (; Pos < End; Pos++)
				{
					char ch = Text.charAt(Pos);
					if (ch != '\r' && ch != '\n') { break; }
				}
				if (Pos < End)
				{
					if (!DrawTextMultiRect_UseApiAlignH)
					{
						if (XAnc == XAnc0) { TextX = l; }
						else
						{
							float TextW = p.measureText(Text, Pos, End);
							if (XAnc == XAncH) { TextX = (l + r) * 0.5f - TextW * 0.5f; }
							else { TextX = r - TextW; }
						}
					}
					c.drawText(Text, Pos, End, TextX, TextY, p);
				}
				Pos = End;
				TextY += TextSpacing;
			}
			p.setTextAlign(OldAlign);
		}
	}
	
	private static boolean DrawTextMulti2_UseApiAlignH = true;
	private static final int[] DrawTextMulti2_LineEnds = new int[128];
	
	/**
	 * Splits into the shared 128-entry line ends and draws by offsets, avoiding a substring per
	 * line, while holding the array's lock.
	 */
	static void DrawTextMulti2(Canvas c, float x, float y, int Anchor, CharSequence Text, float SpacingRatio, Paint p)
	{
		synchronized (DrawTextMulti2_LineEnds)
		{
			int[] LineEnds = DrawTextMulti2_LineEnds;
			int NumLine = SplitStringLines2(Text, LineEnds);
			DrawTextMulti2(c, x, y, Anchor, Text, LineEnds, NumLine, SpacingRatio, p);
		}
	}
	static void DrawTextMulti2(Canvas c, float x, float y, int Anchor, CharSequence Text, int[] LineEnds, int LineCount, float SpacingRatio, Paint p)
	{
		Paint.Align OldAlign = p.getTextAlign();
		float Height = GetTextHeight(p), Spacing = Height * SpacingRatio, TotalHeight = LineCount * Spacing - (Spacing - Height);
		float TextY = YAnchorF(TotalHeight, y, Anchor);
		TextY = GetTextDrawYAnchor(TextY, 0, p.ascent(), p.descent(), p.getTextSize());
		int XAnc = (Anchor & XAncMask);
		Paint.Align AlignX;
		if (DrawTextMulti2_UseApiAlignH)
		{
			if (XAnc == XAnc0) { AlignX = Paint.Align.LEFT; }
			else if (XAnc == XAncH) { AlignX = Paint.Align.CENTER; }
			else { AlignX = Paint.Align.RIGHT; }
		}
		else
		{
			AlignX = Paint.Align.LEFT;
		}
		if (OldAlign != AlignX) { p.setTextAlign(AlignX); }
		// Strings come from the shared char-array cache; other CharSequences are converted afresh.
		// Offsets in LineEnds must be relative to the start of Text because Pos starts at 0.
		char[] Chars = CachedCharArray.Get(Text);
		int Pos = 0;
		for (int iLine = 0; iLine < LineCount; iLine++)
		{
			int End = LineEnds[iLine];
			for (; Pos < End; Pos++)
			{
				char ch = Chars[Pos];
				if (ch != '\r' && ch != '\n') { break; }
			}
			if (Pos < End)
			{
				if (DrawTextMulti2_UseApiAlignH)
				{
					c.drawText(Chars, Pos, End - Pos, x, TextY, p);
				}
				else
				{
					float TextX = x;
					if (XAnc != 0)
					{
						int w = Math.round(p.measureText(Chars, Pos, End - Pos));
						TextX = XAnchorF(w, TextX, Anchor);
					}
					c.drawText(Chars, Pos, End - Pos, TextX, TextY, p);
				}
			}
			Pos = End;
			TextY += Spacing;
		}
		if (OldAlign != AlignX) { p.setTextAlign(OldAlign); }
	}
	/**
	 * Draws already split lines, reusing DrawTextMulti2's alignment flag. Empty lines are not
	 * drawn but still advance TextY.
	 */
	static void DrawTextMulti(Canvas c, float x, float y, int Anchor, String[] Lines, int LineCount, float SpacingRatio, Paint p)
	{
		Paint.Align OldAlign = p.getTextAlign();
		float Height = GetTextHeight(p), Spacing = Height * SpacingRatio, TotalHeight = LineCount * Spacing - (Spacing - Height);
		float TextY = YAnchorF(TotalHeight, y, Anchor);
		TextY = GetTextDrawYAnchor(TextY, 0, p.ascent(), p.descent(), p.getTextSize());
		int XAnc = (Anchor & XAncMask);
		if (DrawTextMulti2_UseApiAlignH)
		{
			Paint.Align AlignX;
			if (XAnc == XAnc0) { AlignX = Paint.Align.LEFT; }
			else if (XAnc == XAncH) { AlignX = Paint.Align.CENTER; }
			else { AlignX = Paint.Align.RIGHT; }
			p.setTextAlign(AlignX);
		}
		else
		{
			p.setTextAlign(Paint.Align.LEFT);
		}
		for (int i = 0; i < LineCount; i++)
		{
			String Line = Lines[i];
			if (Line.length() > 0)
			{
				if (DrawTextMulti2_UseApiAlignH)
				{
					c.drawText(Line, x, TextY, p);
				}
				else
				{
					float TextX = x;
					if (XAnc != 0)
					{
						int w = Math.round(p.measureText(Line, 0, Line.length()));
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
	 * Pos and Len select the drawn range as a start and a count; the emptiness check looks at the
	 * whole Text, not at Len.
	 */
	static void DrawTextSingle(Canvas c, float x, float y, int Anchor, String Text, int Pos, int Len, Paint p)
	{
		if (Text.length() > 0)
		{
			Paint.Align OldAlign = p.getTextAlign();
			float Height = GetTextHeight(p);
			// The single line is anchored on its text size box and then converted to a baseline
			// like the multi-line forms.
			float TextY = YAnchorF(Height, y, Anchor);
			TextY = GetTextDrawYAnchor(TextY, 0, p.ascent(), p.descent(), p.getTextSize());
			int XAnc = (Anchor & XAncMask);
			float TextX = x;
			if (DrawTextSingle_UseApiAlignH)
			{
				Paint.Align AlignH;
				if (XAnc == XAnc0) { AlignH = Paint.Align.LEFT; }
				else if (XAnc == XAncH) { AlignH = Paint.Align.CENTER; }
				else { AlignH = Paint.Align.RIGHT; }
				p.setTextAlign(AlignH);
			}
			else
			{
				p.setTextAlign(Paint.Align.LEFT);
				if (XAnc != 0)
				{
					int w = Math.round(p.measureText(Text, Pos, Pos + Len));
					TextX = XAnchorF(w, TextX, Anchor);
				}
			}
			c.drawText(Text, Pos, Pos + Len, TextX, TextY, p);
			p.setTextAlign(OldAlign);
		}
	}
	
	//DRAW ANY
	private static boolean DrawPosText_UseApi = false;

	/**
	 * xy holds one x,y pair per character. With DrawPosText_UseApi false, the fallback draws
	 * characters one at a time at those positions.
	 */
	static void DrawPosText(Canvas c, String s, float[] xy, Paint p)
	{
		if (DrawPosText_UseApi) { c.drawPosText(s, xy, p); }
		else { DrawPosText(c, s, 0, s.length(), xy, p); }
	}

	static void DrawPosText(Canvas c, char[] chars, int pos, int len, float[] xy, Paint p)
	{
		if (DrawPosText_UseApi) { c.drawPosText(chars, pos, len, xy, p); }
		else
		{
			for (int i = 0; i < len; i++)
			{
				// i + i is 2i, the index of character i's x, with its y just after.
				c.drawText(chars, pos + i, 1, xy[i + i + 0], xy[i + i + 1], p);
			}
		}
	}

	static void DrawPosText(Canvas c, CharSequence cs, int pos, int len, float[] xy, Paint p)
	{
		if (DrawPosText_UseApi)
		{
			// A whole String goes through the String overload; other sequences use a char array
			// from the shared cache.
			if (cs instanceof String && pos == 0 && len == cs.length()) { DrawPosText(c, (String)cs, xy, p); }
			else { DrawPosText(c, CachedCharArray.Get(cs), pos, len, xy, p); }
		}
		else
		{
			for (int i = 0; i < len; i++)
			{
				c.drawText(cs, pos + i, pos + i + 1, xy[i + i + 0], xy[i + i + 1], p);
			}
		}
	}

	static void DrawBitmap(Canvas c, Bitmap bmp, Paint p, float x, float y, int Anchor)
	{
		// The anchor offset is computed in int arithmetic before being subtracted from the float
		// position, so an odd width of 5 centered moves by 2.
		c.drawBitmap(bmp, x - bmp.getWidth() * ((Anchor & XAncMask) >>> XAncShift) / 2, y - bmp.getHeight() * ((Anchor & YAncMask) >>> YAncShift) / 2, p);
	}

	static void DrawBitmapXformEx(Canvas c, Bitmap bmp, Paint p, float x, float y, float OriginX, float OriginY, float ScaleX, float ScaleY, float Angle)
	{
		// Moves the origin to (x, y), scales, then rotates by Angle degrees, and draws the bitmap
		// shifted so the point at fractions OriginX, OriginY of its size lands on (x, y). Save and
		// restore leave the canvas matrix unchanged afterwards.
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		c.save(Canvas.MATRIX_SAVE_FLAG);
		c.translate(x, y);
		if (ScaleX != 1.0f || ScaleY != 1.0f) { c.scale(ScaleX, ScaleY); }
		if (Angle != 0.0f) { c.rotate(Angle); }
		c.drawBitmap(bmp, -bw * OriginX, -bh * OriginY, p);
		c.restore();
	}

	static void DrawBitmapXform(Canvas c, Bitmap bmp, Paint p, float x, float y, float ScaleX, float ScaleY, float Angle)
	{
		// Centered form: the bitmap's middle is placed on (x, y).
		DrawBitmapXformEx(c, bmp, p, x, y, 0.5f, 0.5f, ScaleX, ScaleY, Angle);
	}

	// Buffer
	static void DrawMixedBeginEx(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p, int l, int t, int r, int b)
	{
		// First half of a blend: copies the destination region inside the rect into the temporary
		// bitmap at full opacity so the caller can draw on the copy and then mix it back with
		// DrawMixedEndEx.
		p.setAlpha(255);
		cTmp.save(Canvas.CLIP_SAVE_FLAG);
		cTmp.clipRect(l, t, r, b);
		cTmp.drawBitmap(bDst, 0, 0, p);
		cTmp.restore();
	}
	static void DrawMixedBegin(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p)
	{
		// Copies the whole destination bitmap into the temporary one at full opacity before the
		// caller draws on the copy.
		p.setAlpha(255);
		cTmp.drawBitmap(bDst, 0, 0, p);
	}
	static void DrawMixedEndEx(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p, int l, int t, int r, int b, int LerpAlpha)
	{
		// Draws the temporary bitmap back inside the rect at LerpAlpha: 255 replaces the region,
		// lower values mix the old and new content. Unlike DrawMixedEnd, alpha 0 still issues the
		// draw.
		p.setAlpha(LerpAlpha);
		cDst.save(Canvas.CLIP_SAVE_FLAG);
		cDst.clipRect(l, t, r, b);
		cDst.drawBitmap(bTmp, 0, 0, p);
		cDst.restore();
	}
	static void DrawMixedEnd(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p, int LerpAlpha)
	{
		// Alpha 0 would leave the destination unchanged, so the draw is skipped.
		if (LerpAlpha > 0)
		{
			p.setAlpha(LerpAlpha);
			cDst.drawBitmap(bTmp, 0, 0, p);
		}
	}

	static boolean IsEmulator()
	{
		// Detects an emulator by substrings in the product name, checked in two letter cases.
		return (Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.contains("GOOGLE_SDK") || Build.PRODUCT.contains("sdk_x86") || Build.PRODUCT.contains("SDK_X86"));
	}

	static boolean IsMainThread()
	{
		return (Looper.getMainLooper().getThread() == Thread.currentThread());
	}

	static void RunOnMainThread(Handler _Handler, Runnable Routine)
	{
		// Runs the routine at once when the calling thread owns the handler's looper, otherwise
		// posts it, so the routine may run synchronously or later.
		if (_Handler.getLooper().getThread() == Thread.currentThread()) { Routine.run(); }
		else { _Handler.post(Routine); }
	}

	/**
	 * Memoises a conversion keyed by the source object through a HashMap, storing sources and
	 * results in parallel arrays in insertion order. When MaxRes entries are held, the oldest
	 * CutRes are evicted and the rest shifted down.
	 */
	static class CachedResource<TSrc, TCvt>
	{
		interface ResourceConverter { public Object Convert(Object SrcObj); }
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
			// Number of entries that remain after an eviction.
			this.RstRes = MaxRes - CutRes;
			this.SrcObjs = new Object[MaxRes];
			this.CvtObjs = new Object[MaxRes];
			this.NumObjs = 0;
			this.Indices = new HashMap<Object, Integer>(MaxRes);
		}

		void Clear()
		{
			Arrays.fill(SrcObjs, null);
			Arrays.fill(CvtObjs, null);
			NumObjs = 0;
			Indices.clear();
		}

		TCvt Get(TSrc SrcObj)
		{
			// Mutable character sequences are converted on every call, since their contents may
			// change between calls.
			if (SrcObj instanceof CharSequence && !(SrcObj instanceof String)) { return (TCvt)Converter.Convert(SrcObj); }
			// HashMap uses equals and hashCode, so equal Strings share one cached result.
			Integer IndexValue = Indices.get(SrcObj);
			Object CvtObj = null;
			if (IndexValue != null)
			{
				CvtObj = CvtObjs[IndexValue];
			}
			else
			{
				// Eviction: the oldest CutRes keys are marked with -1, then a new map is built
				// with the surviving indices shifted down by CutRes. With 1024 and 256, entries
				// 256 to 1023 become 0 to 767 and NumObjs becomes 768.
				if (NumObjs == MaxRes)
				{
					Integer InvalidIndex = -1;
					int i;
					for (i = 0; i < CutRes; i++) { Indices.put(SrcObjs[i], InvalidIndex); }
					HashMap<Object, Integer> NewIndices = new HashMap<Object, Integer>(MaxRes);
					for (i = 0; i < MaxRes; i++)
					{
						Integer OldIndexValue = Indices.get(SrcObjs[i]);
						// Marked keys are left out; the others keep their position minus CutRes,
						// matching the arraycopy below.
						if (!InvalidIndex.equals(OldIndexValue))
							NewIndices.put(SrcObjs[i], OldIndexValue - CutRes);
					}
					Indices = NewIndices;
					System.arraycopy(SrcObjs, CutRes, SrcObjs, 0, RstRes);
					System.arraycopy(CvtObjs, CutRes, CvtObjs, 0, RstRes);
					for (i = RstRes; i < MaxRes; i++) { SrcObjs[i] = null; CvtObjs[i] = null; }
					NumObjs = RstRes;
				}
				CvtObj = Converter.Convert(SrcObj);
				SrcObjs[NumObjs] = SrcObj;
				CvtObjs[NumObjs] = CvtObj;
				Indices.put(SrcObj, NumObjs);
				NumObjs += 1;
			}
			return (TCvt)CvtObj;
		}
	}

	/**
	 * Turns a CharSequence into a char array: Strings through toCharArray, Android GetChars
	 * sequences through one bulk getChars, others char by char.
	 */
	private static CachedResource.ResourceConverter CharSequenceToCharArrayConverter = new CachedResource.ResourceConverter()
	{
		public Object Convert(Object SrcObj)
		{
			char[] Buf;
			CharSequence Seq = (CharSequence)SrcObj;
			if (SrcObj instanceof String) { Buf = ((String)Seq).toCharArray(); }
			else if (SrcObj instanceof GetChars)
			{
				int len = Seq.length();
				Buf = new char[len];
				((GetChars)Seq).getChars(0, len, Buf, 0);
			}
			else
			{
				int len = Seq.length();
				Buf = new char[len];
				for (int i = 0; i < len; i++)
				{
					Buf[i] = Seq.charAt(i);
				}
			}
			return Buf;
		}
	};
	/**
	 * Cache limits for char arrays: up to 1024 Strings, dropping the oldest 256 at a time.
	 */
	private static final int MaxCachedCharArray = 1024, CutCachedCharArray = 256;
	/**
	 * Used by the text drawing helpers to obtain char arrays without converting the same String
	 * repeatedly.
	 */
	static CachedResource<CharSequence, char[]> CachedCharArray = new CachedResource<CharSequence, char[]>(CharSequenceToCharArrayConverter, MaxCachedCharArray, CutCachedCharArray);

	//Resource

	private static final int ResourceOutput_Exists = 0;
	/**
	 * With ResourceOutput_Exists above, selects what GetResourceCore returns: a Boolean from an
	 * existence probe, an open InputStream, or the whole content as bytes.
	 */
	private static final int ResourceOutput_Stream = 1;
	private static final int ResourceOutput_Buffer = 2;

	/**
	 * Looks for fname first in the app's external files directory and then in the assets,
	 * returning according to Output. A missing file yields false in existence mode and
	 * FileNotFoundException otherwise. The work is bracketed by TLog enter and leave calls.
	 */
	private static Object GetResourceCore(Context c, String fname, int Output, boolean AllowCoding) throws Exception
	{
		TLog.enter("Res@" + fname, false);
		try
		{
			InputStream is = null;
			if (AllowCoding && fname.endsWith(".mp3"))
			{
				int Index = fname.lastIndexOf('.', fname.length() - 5);
			}
			if (is == null)
			{
				try
				{
					// Failures while opening from the external directory are swallowed so the
					// lookup falls through to the assets.
					File sdpath = c.getExternalFilesDir(null);
					is = new FileInputStream(new File(sdpath, fname));
					if (Config.logging) { TLog.i("from exdir, raw"); }
					if (Output == ResourceOutput_Exists) { ForceClose(is); return true; }
				}
				catch (Exception ex) { }
			}
			if (is == null)
			{
				try
				{
					AssetManager am = c.getAssets();
					// For an existence probe the asset is opened and closed at once; is stays
					// null, so the later ForceClose does nothing.
					if (Output == ResourceOutput_Exists)
					{
						InputStream ais = am.open(fname);
						ais.close();
					}
					else
					{
						is = am.open(fname);
					}
					if (Config.logging) { TLog.i("from asset, raw"); }
					if (Output == ResourceOutput_Exists) { ForceClose(is); return true; }
				}
				catch (Exception ex) { }
			}
			if (is == null)
			{
				if (Config.logging) { TLog.i("not found."); }
				if (Output == ResourceOutput_Exists) { return false; }
				throw new FileNotFoundException(fname + " not found.");
			}
			// In stream mode the open stream is handed over and the caller must close it.
			if (Output == ResourceOutput_Stream) { return is; }
			try
			{
				// In buffer mode the stream is read to the end and closed in the finally block
				// even when reading fails.
				byte[] buf = ReadFully(is);
				return buf;
			}
			catch (Exception ex)
			{
				if (Config.logging) { TLog.logException(ex); }
				throw ex;
			}
			finally
			{
				ForceClose(is);
			}
		}
		finally
		{
			TLog.leave();
		}
	}
	static boolean IsResourceEx(Context c, String fname, boolean AllowCoding)
	{
		boolean found = false;
		try
		{
			// Returns false instead of throwing when the lookup fails.
			found = (Boolean)GetResourceCore(c, fname, ResourceOutput_Exists, AllowCoding);
		}
		catch (Exception e)
		{
			if (Config.logging) { TLog.logException(e); }
		}
		return found;
	}
	static boolean IsResource(Context c, String fname)
	{
		return IsResourceEx(c, fname, true);
	}
	static InputStream GetResourceAsStreamEx(Context c, String fname, boolean AllowCoding) throws Exception
	{
		// The caller owns the returned stream and must close it.
		return (InputStream)GetResourceCore(c, fname, ResourceOutput_Stream, AllowCoding);
	}
	static InputStream GetResourceAsStream(Context c, String fname) throws Exception
	{
		return GetResourceAsStreamEx(c, fname, true);
	}
	static byte[] GetResourceEx(Context c, String fname, boolean AllowCoding)
	{
		byte[] buf = null;
		try
		{
			// Returns null when the resource is missing or cannot be read; the error is logged
			// when logging is enabled.
			buf = (byte[])GetResourceCore(c, fname, ResourceOutput_Buffer, AllowCoding);
		}
		catch (Exception e)
		{
			if (Config.logging) { TLog.logException(e); }
		}
		return buf;
	}
	static byte[] GetResource(Context c, String fname)
	{
		return GetResourceEx(c, fname, true);
	}
	static String GetResourceString(Context c, String fname)
	{
		byte[] buf = GetResource(c, fname);
		// The bytes are decoded with the platform default charset, which on Android is UTF-8.
		return (buf == null ? null : new String(buf));
	}
	/**
	 * Lenient UTF-8 decoding of len bytes from pos: the lead byte decides a 1 to 4 byte sequence
	 * and the low six bits of each following byte are taken. An invalid lead or truncated sequence
	 * becomes '?'. Bytes 0xC3 0xA9 give 0xE9. The buffer holds len chars since a byte yields at
	 * most one char.
	 */
	static CharBuffer BytesToChars2(byte[] utf8, int pos, int len)
	{
		CharBuffer cb = CharBuffer.allocate(len);
		for (int i = pos, to = len + i; i < to; )
		{
			int code = utf8[i++] & 255;
			int codePoint = 0;
			if ((code & 0x80) == 0x00)      // = 1000 0000
			{
				codePoint = code;
			}
			else if ((code & 0xE0) == 0xC0 && i < to) // = 1110 0000
			{
				codePoint |= ((code & 0x3F) << 6); // = 0011 1111
				codePoint |= ((utf8[i++] & 255) & 63);
			}
			else if ((code & 0xF0) == 0xE0 && i + 1 < to) // = 1111 0000
			{
				codePoint |= ((code & 0x1F) << 12);         // = 0001 1111
				codePoint |= (((utf8[i++] & 255) & 63) << 6);
				codePoint |= ((utf8[i++] & 255) & 63);
			}
			else if ((code & 0xF8) == 0xF0 && i + 2 < to) // = 1111 1000
			{
				codePoint |= ((code & 0x0F) << 18);         // = 0000 1111
				codePoint |= (((utf8[i++] & 255) & 63) << 12);
				codePoint |= (((utf8[i++] & 255) & 63) << 6);
				codePoint |= ((utf8[i++] & 255) & 63);
			}
			else { codePoint = '?'; }
			cb.append((char)codePoint);
		}
		// flip switches the buffer from writing to reading, so its length and charAt cover the
		// decoded text.
		cb.flip();
		return cb;
	}
	static CharBuffer BytesToChars(byte[] buf)
	{
		CharBuffer buffer;
		try
		{
			Charset charset = Charset.forName("UTF-8");
			CharsetDecoder decoder = charset.newDecoder();
			ByteBuffer bb = ByteBuffer.wrap(buf);
			// A decoder from newDecoder reports malformed input by throwing, which routes such
			// bytes to the lenient decoder.
			buffer = decoder.decode(bb);
		}
		catch (Exception e)
		{
			buffer = BytesToChars2(buf, 0, buf.length);
		}
		return buffer;
	}
	static String[] ReadAllLines(byte[] buf)
	{
		return ReadAllLinesEx(buf, false, false);
	}
	/**
	 * Splits decoded text on CR, LF or CRLF. TrimCol trims each line and TrimRow drops lines that
	 * are empty, after trimming when both are set. The last segment is added even when empty, so
	 * "a\n" without trimming gives "a" and "". Returns null on failure.
	 */
	static String[] ReadAllLinesEx(byte[] buf, boolean TrimCol, boolean TrimRow)
	{
		String[] ss = null;
		ArrayList<String> Lines = new ArrayList<String>();
		try
		{
			CharBuffer cb = BytesToChars(buf);
			StringBuilder sb = new StringBuilder();
			for (int i = 0, len = cb.length(); i < len; i++)
			{
				char ch = cb.charAt(i);
				if (ch == '\r' || ch == '\n')
				{
					if (ch == '\r') { if (i + 1 < len) { if (cb.charAt(i + 1) == '\n') { i++; } } }
					String Line = sb.toString();
					if (!TrimCol && !TrimRow) { Lines.add(Line); }
					else
					{
						if (TrimCol) { Line = Line.trim(); }
						if (!TrimRow || Line.length() > 0) { Lines.add(Line); }
					}
					sb.setLength(0);
				}
				else
				{
					sb.append(ch);
				}
			}
			{
				String Line = sb.toString();
				if (!TrimCol && !TrimRow) { Lines.add(Line); }
				else
				{
					if (TrimCol) { Line = Line.trim(); }
					if (!TrimRow || Line.length() > 0) { Lines.add(Line); }
				}
			}
			ss = Lines.toArray(new String[Lines.size()]);
		}
		catch (Exception e)
		{
			ss = null;
		}
		return ss;
	}
	static String[] ReadAllLines(InputStream is)
	{
		return ReadAllLinesEx(is, false, false);
	}
	static String[] ReadAllLinesEx(InputStream is, boolean TrimCol, boolean TrimRow)
	{
		String[] ss = null;
		try
		{
			// The stream is read fully but not closed here; closing stays with the caller.
			byte[] buf = ReadFully(is);
			ss = ReadAllLinesEx(buf, TrimCol, TrimRow);
		}
		catch (Exception e)
		{
			ss = null;
		}
		return ss;
	}
	static Bitmap GetBitmapR(Context Ctx, int ResourceId)
	{
		BitmapFactory.Options Opts = new BitmapFactory.Options();
		Opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Decodes a resource id requesting ARGB_8888 pixels.
		return BitmapFactory.decodeResource(Ctx.getResources(), ResourceId, Opts);
	}
	/**
	 * Loads through GetResourceAsStream, so a file in the external files directory takes
	 * precedence over an asset of the same name. Returns null on failure and closes the stream in
	 * every case.
	 */
	static Bitmap GetBitmapA(Context Ctx, String AssetPath)
	{
		Bitmap bmp = null;
		InputStream is = null;
		try
		{
			is = GetResourceAsStream(Ctx, AssetPath);
			BitmapFactory.Options Opts = new BitmapFactory.Options();
			Opts.inDither = true;
			Opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp = BitmapFactory.decodeStream(is, null, Opts);
		}
		catch (Exception e)
		{
			bmp = null;
			if (Config.logging) { TLog.logException(e); }
		}
		finally
		{
			ForceClose(is);
		}
		return bmp;
	}
	static Bitmap GetBitmap(Context Ctx, String AssetPath, int ResourceId)
	{
		// A non-null asset path wins; otherwise the resource id is decoded.
		return (AssetPath != null ? GetBitmapA(Ctx, AssetPath) : GetBitmapR(Ctx, ResourceId));
	}
	/**
	 * Draws src scaled into a new ARGB_8888 bitmap, filtering only when the size changes; src is
	 * left untouched.
	 */
	static Bitmap CreateScaledBitmapWrap(Bitmap src, int w, int h)
	{
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dst);
		Paint paint = (w == src.getWidth() && h == src.getHeight() ? __PaintNoFlags : __PaintAntiFilter);
		c.drawBitmap(src, null, new Rect(0, 0, w, h), paint);
		return dst;
	}
	/**
	 * Loads from a resource or asset, then sizes the result through the chained scalers. A '#'
	 * suffix on the asset path is dropped for loading, while the scalers still receive the full
	 * path.
	 */
	static Bitmap GetBitmapResized(Context Ctx, boolean ReplaceSource, boolean FromResource, int ResourceId, String AssetPath, BmpScaler... Scalers)
	{
		Bitmap bmp;
		if (FromResource)
		{
			if (Config.logging) { TLog.i("bitmap from resource: " + ResourceId); }
			bmp = GetBitmapR(Ctx, ResourceId);
		}
		else
		{
			if (Config.logging) { TLog.i("bitmap from asset: " + AssetPath); }
			String _AssetPath = AssetPath;
			int TagIndex = AssetPath.indexOf('#');
			if (TagIndex >= 0) { _AssetPath = AssetPath.substring(0, TagIndex); }
			bmp = GetBitmapA(Ctx, _AssetPath);
		}
		if (bmp == null) { return null; }
		int BmpW = bmp.getWidth(), BmpH = bmp.getHeight(), DstW = BmpW, DstH = BmpH;
		if (Scalers != null && Scalers.length > 0)
		{
			int[] NewSize = null;
			for (BmpScaler Scaler : Scalers)
			{
				if (Scaler != null)
				{
					if (NewSize == null) { NewSize = new int[2]; }
					Scaler.Resize(AssetPath, ResourceId, NewSize, DstW, DstH);
					DstW = NewSize[BmpScaler.IndexW];
					DstH = NewSize[BmpScaler.IndexH];
				}
			}
		}
		// With ReplaceSource the original is returned when the size is unchanged; otherwise a
		// scaled copy is made and the original recycled. Without it a new bitmap is created even
		// at the same size.
		if (ReplaceSource)
		{
			if (BmpW != DstW || BmpH != DstH)
			{
				Bitmap bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
				if (bmp != bmpNew) { RecycleBitmap(bmp); bmp = bmpNew; }
			}
		}
		else
		{
			Bitmap bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
			bmp = bmpNew;
		}
		return bmp;
	}
	/**
	 * Same scaler chain for an existing bitmap; the scalers receive a null path and resource id 0.
	 */
	static Bitmap GetBitmapResized(Bitmap bmp, boolean ReplaceSource, BmpScaler... Scalers)
	{
		int BmpW = bmp.getWidth(), BmpH = bmp.getHeight(), DstW = BmpW, DstH = BmpH;
		if (Scalers != null && Scalers.length > 0)
		{
			int[] NewSize = null;
			for (BmpScaler Scaler : Scalers)
			{
				if (Scaler != null)
				{
					if (NewSize == null) { NewSize = new int[2]; }
					// Each scaler receives the previous scaler's output, so order matters: a fixed
					// size followed by a scale factor scales the fixed size.
					Scaler.Resize(null, 0, NewSize, DstW, DstH);
					DstW = NewSize[BmpScaler.IndexW];
					DstH = NewSize[BmpScaler.IndexH];
				}
			}
		}
		if (ReplaceSource)
		{
			if (BmpW != DstW || BmpH != DstH)
			{
				Bitmap bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
				if (bmp != bmpNew) { RecycleBitmap(bmp); bmp = bmpNew; }
			}
		}
		else
		{
			Bitmap bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
			bmp = bmpNew;
		}
		return bmp;
	}
	/**
	 * Builds a transparent bitmap from two assets: colour from the first, alpha from the green
	 * channel of the second. Size is the overlap of both; the two loaded bitmaps are recycled
	 * after the merge, and null is returned when either fails to load.
	 */
	static Bitmap GetBitmapTransparent(Context Ctx, String ColorPath, String AlphaPath)
	{
		Bitmap bmpTrans = null;
		Bitmap bmpColor = GetBitmapA(Ctx, ColorPath);
		if (bmpColor != null)
		{
			Bitmap bmpAlpha = GetBitmapA(Ctx, AlphaPath);
			if (bmpAlpha != null)
			{
				int w = Math.min(bmpColor.getWidth(), bmpAlpha.getWidth());
				int h = Math.min(bmpColor.getHeight(), bmpAlpha.getHeight());
				bmpTrans = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				int[] lineColors = new int[w];
				int[] lineAlphas = new int[w];
				for (int y = 0; y < h; y++)
				{
					bmpColor.getPixels(lineColors, 0, w, 0, y, w, 1);
					bmpAlpha.getPixels(lineAlphas, 0, w, 0, y, w, 1);
					for (int x = 0; x < w; x++)
					{
						// Masking 0xFF00 isolates green and the 16-bit shift moves it into the
						// alpha byte, so green 0x80 yields alpha 0x80.
						lineColors[x] = (lineColors[x] & 0x00FFFFFF) | ((lineAlphas[x] & 0x0000FF00) << 16);
					}
					bmpTrans.setPixels(lineColors, 0, w, 0, y, w, 1);
				}
				RecycleBitmap(bmpColor);
				RecycleBitmap(bmpAlpha);
			}
		}
		return bmpTrans;
	}

	static void DrawBitmapMesh(Canvas c, Bitmap bmp, int Cols, int Rows, float[] Coords, Paint p)
	{
		int[] colors = null;
		// Cols and Rows count vertices, while the mesh call takes cells, hence the minus one;
		// Coords must hold Cols * Rows x,y pairs.
		c.drawBitmapMesh(bmp, Cols - 1, Rows - 1, Coords, 0, colors, 0, p);
	}

	/**
	 * Writes hue, saturation and lightness, each in 0..1, into hsl. Pure red gives h 0, s 1, l
	 * 0.5; pure blue gives h 4/6.
	 */
	static void RGB2HSL(int rgb, double[] hsl)
	{
		double r = Color.red(rgb) / 255.0;
		double g = Color.green(rgb) / 255.0;
		double b = Color.blue(rgb) / 255.0;

		double max = Math.max(Math.max(r, g), b);
		double min = Math.min(Math.min(r, g), b);
		double min_max_sum = max + min;

		double l = min_max_sum * 0.5;
		double h, s;

		if (max == min)
		{
			s = h = 0.0;
		}
		else
		{
			double d = max - min;
			// Saturation divides the channel spread by the lightness-dependent range so it reaches
			// 1 for fully saturated colours at any lightness.
			s = l > 0.5 ? d / (2.0 - min_max_sum) : d / min_max_sum;

			if (max == r)
			{
				// Hue sectors are 0..6 before dividing by 6; adding 6 when g < b keeps
				// red-dominant hues non-negative.
				h = ((g - b) / d) + (g < b ? 6 : 0);
			}
			else if (max == g)
			{
				h = ((b - r) / d) + 2.0;
			}
			else
			{
				h = ((r - g) / d) + 4.0;
			}
			h /= 6.0;
		}

		hsl[0] = h;
		hsl[1] = s;
		hsl[2] = l;
	}

	private static double __Hue2RGB(double p, double q, double t)
	{
		// t is wrapped once into 0..1, which covers the plus and minus one-third offsets passed by
		// HSL2RGB.
		if (t < 0.0) { t += 1.0; }
		if (t > 1.0) { t -= 1.0; }
		if (t < _1_d_6) { return p + (q - p) * 6.0 * t; }
		if (t < _1_d_2) { return q; }
		if (t < _2_d_3) { return p + (q - p) * (_2_d_3 - t) * 6.0; }
		return p;
	}

	/**
	 * Inverse of RGB2HSL with h, s, l in 0..1 and alpha 0..255. h 0, s 1, l 0.5 gives d 1 and p 0;
	 * red then falls in the flat segment (1), green at t 0 gives 0, and blue wraps to 2/3 giving
	 * 0, so the result is opaque red at alpha 255.
	 */
	static int HSL2RGB(double h, double s, double l, int alpha)
	{
		double r, g, b;
		if (s == 0.0)
		{
			r = g = b = l;
		}
		else
		{
			double d = l < 0.5 ? l * (1.0 + s) : l + s - l * s;
			double p = 2.0 * l - d;
			r = __Hue2RGB(p, d, h + 1.0 / 3.0);
			g = __Hue2RGB(p, d, h);
			b = __Hue2RGB(p, d, h - 1.0 / 3.0);
		}
		return Color.argb(alpha,
			(int)Math.round(r * 255.0),
			(int)Math.round(g * 255.0),
			(int)Math.round(b * 255.0));
	}

	/**
	 * Chunk size for deflate and inflate output and for ReadFully's read buffer.
	 */
	private static int CodeZip_TempBufferSize = 8192;

	/**
	 * Compresses with a default Deflater when encode is true, otherwise inflates; output is
	 * collected in chunks of CodeZip_TempBufferSize.
	 */
	static byte[] CodeZip(byte[] buf, boolean encode) throws Exception
	{
		byte[] bs = null;
		if (encode)
		{
			// Compress
			Deflater deflater = new Deflater();
			deflater.setInput(buf);
			deflater.finish();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);

			byte[] tmp;
			int byteCount;
			tmp = new byte[CodeZip_TempBufferSize];
			// deflate is called until the stream reports finished because one call may produce
			// only part of the output.
			while (!deflater.finished())
			{
				byteCount = deflater.deflate(tmp);
				baos.write(tmp, 0, byteCount);
			}

			deflater.end();
			baos.close();
			bs = baos.toByteArray();
		}
		else
		{
			// Decompress
			Inflater inflater = new Inflater();
			inflater.setInput(buf);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);

			byte[] tmp;
			int byteCount;
			tmp = new byte[CodeZip_TempBufferSize];
			try
			{
				while (!inflater.finished())
				{
					byteCount = inflater.inflate(tmp);
					// An inflater that yields nothing while needing input or a dictionary cannot
					// progress, so truncated data raises DataFormatException instead of looping
					// forever.
					if (byteCount == 0 && (inflater.needsInput() || inflater.needsDictionary())) { throw new DataFormatException("Incomplete compressed data"); }
					baos.write(tmp, 0, byteCount);
				}
			}
			finally
			{
				// end releases the inflater's native memory even when the data is malformed.
				inflater.end();
			}
			baos.close();
			bs = baos.toByteArray();
		}
		return bs;
	}

	/**
	 * Adds (encode) or subtracts (decode) the complemented bytes of uid to buf, cycling through
	 * them, modifying buf in place. A uid byte 0x30 becomes 0xCF: 0x01 encodes to 0xD0 and decodes
	 * back to 0x01.
	 */
	static byte[] CodeUid(String uid, byte[] buf, boolean encode)
	{
		byte[] ubuf = uid.getBytes();
		int ulen = ubuf.length;
		int i;
		for (i = 0; i < ulen; i++) { ubuf[i] ^= 0xFF; }
		if (encode) { for (i = 0; i < buf.length; i++) { buf[i] += ubuf[i % ulen]; } }
		else { for (i = 0; i < buf.length; i++) { buf[i] -= ubuf[i % ulen]; } }
		return buf;
	}

	static byte[] ReadFully(InputStream is) throws Exception
	{
		byte[] buf;
		int avail = is.available();
		// available only sizes the first buffer; reading continues until -1 because available may
		// underreport. The stream is not closed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(avail > 0 ? avail : CodeZip_TempBufferSize);
		buf = new byte[CodeZip_TempBufferSize];
		int n;
		while ((n = is.read(buf)) != -1) { baos.write(buf, 0, n); }
		buf = baos.toByteArray();
		return buf;
	}

	static byte[] Read(File _File) throws Exception
	{
		InputStream is = null;
		try
		{
			is = new FileInputStream(_File);
			// The file stream is closed in finally whether or not reading succeeds.
			return ReadFully(is);
		}
		finally
		{
			ForceClose(is);
		}
	}

	static String ReadString(File _File) throws Exception
	{
		return (new String(Read(_File), "UTF-8"));
	}

	static void WriteEx(boolean Append, File _File, byte[] buf) throws Exception
	{
		OutputStream os = null;
		try
		{
			// Append true adds to the end of the file; false truncates it first. The stream is
			// closed even if the write fails.
			os = new FileOutputStream(_File, Append);
			os.write(buf);
		}
		finally
		{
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
		// Encodes as UTF-8, matching ReadString's decoding.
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

	static void ForceClose(Closeable c)
	{
		// Closes quietly: null is ignored and close errors are swallowed, so cleanup code cannot
		// throw.
		if (c != null) { try { c.close(); } catch (Exception e) { } }
	}

	/**
	 * Writes the integer part in Base using 0-9 then a-z, by repeated remainder and division with
	 * digits collected least significant first and reversed. 255 in base 16 gives "ff"; values
	 * below 1 give an empty string.
	 */
	static String BigDecimalToBaseString(BigDecimal BigVal, int Base)
	{
		BigDecimal BigOne = BigDecimal.ONE;
		BigDecimal BigDiv = BigDecimal.valueOf(Base);
		StringBuilder rsb = new StringBuilder();
		while (BigVal.compareTo(BigOne) >= 0)
		{
			int digit = BigVal.remainder(BigDiv).intValue();
			BigVal = BigVal.divideToIntegralValue(BigDiv);
			char ch;
			if (digit < 10) { ch = (char)(digit + '0'); }
			else { ch = (char)(digit - 10 + 'a'); }
			rsb.append(ch);
		}
		return rsb.reverse().toString();
	}

	/**
	 * Reads digits case-insensitively, since OR 0x20 lowercases ASCII letters; characters that are
	 * not digits of Base are skipped rather than rejected. "FF" in base 16 gives 255.
	 */
	static BigDecimal BigDecimalFromBaseString(CharSequence Str, int Base)
	{
		BigDecimal BigVal = BigDecimal.ZERO;
		int len = Str.length();
		if (len != 0)
		{
			BigDecimal BigMul = BigDecimal.valueOf(Base);
			for (int i = 0; i < len; i++)
			{
				char ch = Str.charAt(i);
				int digit;
				if (ch >= '0' && ch <= '9') { digit = ch - '0'; }
				else
				{
					int lch = (ch | 0x20);
					if (lch >= 'a' && lch <= 'z') { digit = (ch | 0x20) - 'a' + 10; }
					else { digit = -1; }
				}
				if (digit >= 0 && digit < Base)
				{
					BigVal = BigVal.multiply(BigMul);
					BigVal = BigVal.add(BigDecimal.valueOf(digit));
				}
			}
		}
		return BigVal;
	}

	/**
	 * Maps lowercase hex digits to letters 'a' to 'p', chaining each output on the previous
	 * encoded nibble, seeded with the low nibble of the length. Length 1, "0": seed 1, (0+1) is 1,
	 * its complement 14, output 'o'; decoding 'o' undoes it to "0".
	 */
	static String CodeUUID_L1(String UUID, boolean Encode)
	{
		int Now, Old, Len = UUID.length();
		char ch;
		StringBuilder sb = new StringBuilder(Len);
		Old = (Len & 0x0F);
		if (Encode)
		{
			for (int i = 0; i < Len; i++)
			{
				ch = UUID.charAt(i);
				if (ch >= '0' && ch <= '9') { Now = (ch - '0'); }
				else { Now = (ch - 'a' + 10); }
				Now = (Now + Old) & 0x0F;
				Now = (~Now) & 0x0F;
				Old = Now;
				ch = (char)(Now + 'a');
				sb.append(ch);
			}
		}
		else
		{
			for (int i = 0; i < Len; i++)
			{
				ch = UUID.charAt(i);
				Now = (ch - 'a');
				Now = (~Now) & 0x0F;
				Now = (Now + 16 - Old) & 0x0F;
				if (Now < 10) { Now += '0'; } else { Now += 'a' - 10; }
				ch = (char)Now;
				sb.append(ch);
				// chain on the encoded input character
				Old = (UUID.charAt(i) - 'a');
			}
		}
		return sb.toString();
	}

	/**
	 * Prefixes the length as two hex digits, reverses, reads the result as a base-20 number and
	 * writes it in hex; decoding reverses the steps. The reversal puts the length at the least
	 * significant end so it survives, while trailing zeros of the id become leading zeros lost in
	 * the number and are restored by padding to the recorded length. "a0" encodes to "fc8" and
	 * decodes back to "a0".
	 */
	static String CodeUUID_L2(String UUID, boolean Encode)
	{
		if (Encode)
		{
			String LenHex = String.format(Locale.US, "%02x", UUID.length());
			String FwdHex = LenHex + UUID;
			String RevHex = new StringBuilder(FwdHex).reverse().toString();
			BigDecimal Big20 = BigDecimalFromBaseString(RevHex, 20);
			String OutHex = BigDecimalToBaseString(Big20, 16);
			UUID = OutHex;
		}
		else
		{
			String RevHex = BigDecimalToBaseString(BigDecimalFromBaseString(UUID, 16), 20);
			String FwdHex = new StringBuilder(RevHex).reverse().toString();
			String LenHex = FwdHex.substring(0, 2);
			String FinHex = FwdHex.substring(2);
			int Len = Integer.parseInt(LenHex, 16);
			int LenFin = FinHex.length();
			if (LenFin == Len)
			{
				TLog.v("LEN_EQ");
				UUID = FinHex;
			}
			else
			{
				StringBuilder sb = new StringBuilder(Len);
				sb.append(FinHex);
				int NumEz = Len - LenFin;
				TLog.v("LEN_NEQ, Req=" + Len + ", Now=" + LenFin + ", Add=" + NumEz);
				for (int i = 0; i < NumEz; i++) { sb.append('0'); }
				UUID = sb.toString();
			}
		}
		return UUID;
	}

	static String CorrectUUID(String UUID, boolean Decimal)
	{
		if (UUID == null) { return null; }
		//0 Protect
		if ("9774d56d682e549c".equals(UUID)) { return null; }
		if ("null".equals(UUID)) { return null; }
		//1 CorrectUUID
		int i, Len = UUID.length();
		char ch;
		boolean IsNumeral, HasNonZeros = false, HasHexChars = false;
		StringBuilder sb = new StringBuilder(32);
		// Keeps hex digits, lowercasing letters with OR 0x20, drops separators such as '-', and
		// rejects the id on any other letter; an id made only of zeros, or empty, is rejected too.
		for (i = 0; i < Len; i++)
		{
			ch = UUID.charAt(i);
			IsNumeral = (ch >= '0' && ch <= '9');
			if (!IsNumeral) { ch = (char)(ch | 0x20); }
			if (IsNumeral || (ch >= 'a' && ch <= 'f'))
			{
				if (!HasNonZeros)
				{
					if (ch != '0') { HasNonZeros = true; }
				}
				if (!HasHexChars)
				{
					if (!IsNumeral) { HasHexChars = true; }
				}
				sb.append(ch);
			}
			else if (ch >= 'g' && ch <= 'z')
			{
				return null;
			}
		}
		if (!HasNonZeros) { return null; }
		UUID = sb.toString();
		// With Decimal set, an all-digit id is parsed as decimal and rewritten in hex, so "255"
		// becomes "ff".
		if (Decimal && !HasHexChars)
		{
			UUID = BigDecimalToBaseString(new BigDecimal(UUID), 16);
		}
		return UUID;
	}
	static String GetUUID(Context context)
	{
		return GetUUIDEx(context, 2);
	}
	static String GetUUIDEx(Context context, int EncryptLevel)
	{
		// Reads ANDROID_ID and normalises it; level 0 returns it plain, level 1 applies
		// CodeUUID_L1, and higher levels apply CodeUUID_L2. A rejected id stays null.
		String UUID = CorrectUUID(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), false);
		if (EncryptLevel > 0 && UUID != null)
		{
			if (EncryptLevel == 1) { UUID = CodeUUID_L1(UUID, true); }
			else { UUID = CodeUUID_L2(UUID, true); }
		}
		if (Config.logging) { TLog.i("[UUID] FINAL: " + UUID); }
		return UUID;
	}
	static int GetAppVersionCode(Context context)
	{
		try
		{
			PackageInfo pki = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Returns -1 when the package information cannot be read.
			return pki.versionCode;
		}
		catch (Exception e)
		{
			if (Config.logging) { TLog.logException(e); }
			return -1;
		}
	}
	static String GetAppVersionText(Context context, boolean nameOnly)
	{
		String s;
		try
		{
			PackageInfo pki = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int Version = pki.versionCode;
			// Result reads as "code(name)" unless nameOnly is set; failures give "(Unknown)".
			s = pki.versionName.trim();
			if (!nameOnly) { s = Version + "(" + s + ")"; }
		}
		catch (Exception e)
		{
			s = "(Unknown)";
			if (Config.logging) { TLog.logException(e); }
		}
		return s;
	}

	static String GetOSVersionText()
	{
		int SdkVersion = Build.VERSION.SDK_INT;
		String ReadableVersion = Build.VERSION.RELEASE;
		// Combines the release string with the SDK level in the form "release(SDKn)".
		return (ReadableVersion + "(SDK" + SdkVersion + ")");
	}

	static String GetModelText()
	{
		String Vendor = Build.MANUFACTURER.trim();
		String Model = Build.MODEL.trim();
		// A model name that already begins with the manufacturer, compared case-insensitively, has
		// that prefix removed so the manufacturer is not shown twice.
		if (Model.toLowerCase(Locale.US).startsWith(Vendor.toLowerCase(Locale.US)))
		{
			Model = Model.substring(Vendor.length()).trim();
		}
		return (Vendor + " " + Model);
	}

	static String CalcMD5(String Src)
	{
		// The digest of the default-charset bytes is passed through Base16Crypto.Encrypt and
		// returned as a String.
		byte[] Digest = CalcMD5(Src.getBytes());
		byte[] Bytes16 = Base16Crypto.Encrypt(Digest, false, false);
		return new String(Bytes16);
	}

	static byte[] CalcMD5(byte[] SrcBytes)
	{
		byte[] bs = null;
		try
		{
			MessageDigest MD5 = MessageDigest.getInstance("MD5");
			MD5.update(SrcBytes);
			bs = MD5.digest();
		}
		catch (Exception e)
		{
			// An empty array stands for a failed digest instead of null.
			bs = new byte[0];
			if (Config.logging) { TLog.logException(e); }
		}
		return bs;
	}

	//JSON

	static void JsonPut(JSONObject J, String Key, Object Value) throws JSONException
	{
		// Null is stored as JSONObject.NULL so the key stays present with an explicit null;
		// putting a plain null would remove the mapping.
		J.put(Key, (Value == null ? JSONObject.NULL : Value));
	}

	static Object JsonGetObject(JSONObject J, String Key) throws JSONException
	{
		// isNull is true both for a missing key and for an explicit JSON null, so either gives
		// null here.
		return (J.isNull(Key) ? null : J.get(Key));
	}

	static String JsonGetString(JSONObject J, String Key) throws JSONException
	{
		return (J.isNull(Key) ? null : J.getString(Key));
	}

	static boolean JsonGetBool(JSONObject J, String Key, boolean Def) throws JSONException
	{
		// Missing or null keys give Def; other values are coerced by org.json, and values it
		// cannot convert raise JSONException.
		return (J.isNull(Key) ? Def : J.getBoolean(Key));
	}

	static int JsonGetI32(JSONObject J, String Key, int Def) throws JSONException
	{
		return (J.isNull(Key) ? Def : J.getInt(Key));
	}

	static long JsonGetI64(JSONObject J, String Key, long Def) throws JSONException
	{
		return (J.isNull(Key) ? Def : J.getLong(Key));
	}

	static float JsonGetF32(JSONObject J, String Key, float Def) throws JSONException
	{
		// Read as double and narrowed to float, so large or precise values lose precision.
		return (J.isNull(Key) ? Def : (float)J.getDouble(Key));
	}

	static double JsonGetF64(JSONObject J, String Key, double Def) throws JSONException
	{
		return (J.isNull(Key) ? Def : J.getDouble(Key));
	}

}
