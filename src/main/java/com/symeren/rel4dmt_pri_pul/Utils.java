/*
 * Collects static helpers for an Android app: UTF-8 decoding and line splitting, calendar fields,
 * packed-color and HSL arithmetic, anchor-based layout math, bitmap loading, scaling, rotation and
 * blending, easing curves and keyframe animation, multi-line Canvas text, zlib compression, file
 * and asset access, device-ID normalization and encoding, and JSON accessors. Anchors are ints
 * whose X field (bits 0–1) and Y field (bits 4–5) hold 0, 1 or 2, and positioning code subtracts
 * that value times half the size. Several helpers fill shared static scratch objects (line-end
 * arrays, animation arrays, a RectF pool, Paint and scaler instances) inside a lock on that
 * object. Bitmap scaling runs from the Scale… wrappers through a shared BmpScaler into
 * GetBitmapResized, which chains scalers and redraws through CreateScaledBitmapWrap, and asset
 * lookups pass through GetResourceCore, which tries the app's external files directory before the
 * packaged assets.
 */
package com.symeren.rel4dmt_pri_pul;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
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
 class Utils {
	//==============================================================================================
	//编码处理
	//==============================================================================================
	     /**字节转换为字符*/
	     static CharBuffer BytesToChars2(byte[] utf8,int pos,int len) {
	        // Lenient UTF-8 decoder used when the strict decoder fails. Each input byte yields at
	        // most one char, so a buffer of len chars is enough. The lead byte's top bits pick a
	        // 1-, 2-, 3- or 4-byte sequence, and the payload bits are OR-ed together. Example: E4
	        // B8 AD gives (0x4<<12)|(0x38<<6)|0x2D = 0x4E2D. A lead byte whose sequence would run
	        // past the end of the range, or a lone continuation byte, becomes '?'.
	        CharBuffer cb = CharBuffer.allocate(len);
	        // i is the exclusive end of the range; pos itself is the cursor and advances inside
	        // the body as continuation bytes are consumed.
	        for(int i=len+pos;pos<i;) {
	            int c=utf8[pos++];
	            int u=0;
	            if((c&0b10000000)==0) u=c;
	            else if((c&0b11100000)==0b11000000&&pos<i) {
	                u|=(c&0b00011111)<<6;
	                u|=utf8[pos++]&0b111111;
	            }
	            else if((c&0b11110000)==0b11100000&&pos+1<i) {
	                u|=(c&0b00001111)<<12;
	                u|=(utf8[pos++]&0b111111)<<6;
	                u|=utf8[pos++]&0b111111;
	            }
	            else if((c&0b11111000)==0b11110000&&pos+2<i) {
	                u|=(c&0b00000111)<<18;
	                u|=(utf8[pos++]&0b111111)<<12;
	                u|=(utf8[pos++]&0b111111)<<6;
	                u|=utf8[pos++]&0b111111;
	            }
	            else u='?';
	            cb.append((char)u);
	        }
	        // flip sets the limit to the chars written and the position back to 0; without it the
	        // caller would read from the end of the written data.
	        cb.flip();
	        return cb;
	    }
	     
	     /**
	      * Strict decoding first: a decoder from newDecoder reports malformed input by throwing,
	      * and that exception drops through to the lenient BytesToChars2, which substitutes '?'. A
	      * null buf makes both paths fail, and the exception from the fallback reaches the caller.
	      */
	     static CharBuffer BytesToChars(byte[] buf){
	         try {
		    	 Charset charset = Charset.forName("UTF-8");
				 CharsetDecoder decoder = charset.newDecoder();
				 ByteBuffer bb = ByteBuffer.wrap(buf);
				 CharBuffer cb = decoder.decode(bb);
				 return cb;		    		 
	    	 } catch (Exception e) {}
	    	 return BytesToChars2(buf,0,buf.length);
	     }
	     
	     /**
	      * 读取文本行
	      * @param buf 字节数组
	      * @return 返回结果
	      */
	     static String[] ReadAllLines(byte[] buf) {return ReadAllLinesEx(buf,false,false);}
	     /***
	      * 读取文本行
	      * @param buf 字节数组
	      * @param TrimCol 是否剪切空白
	      * @param TrimRow 是否去掉空行
	      * @return 字符串数组
	     */
	     static String[] ReadAllLinesEx(byte[] buf,boolean TrimCol,boolean TrimRow){
	         // Splits decoded text on CR, LF or CRLF. The text after the last break is always
	         // considered, so "a\r\nb\n" yields "a", "b", "" with no trimming, and "a", "b" with
	         // TrimRow. TrimCol trims each line; TrimRow drops lines that are empty after any
	         // trimming. Any failure, including a null buffer, returns null.
	         ArrayList<String> Lines = new ArrayList<String>();
	    	 try {
		    	 CharBuffer cb=BytesToChars(buf);
		    	 StringBuilder sb = new StringBuilder();
	    	     String Line;
	    	     int len=cb.length();
	    		 for(int i=0;i<len;++i){
	    		     char ch=cb.charAt(i);
	    		     boolean LineBreak = ch=='\r'||ch=='\n';
	    		     if(LineBreak){
				    	 // Consumes the LF of a CRLF pair so it is not seen as a second break
				    	 // producing an extra empty line.
				    	 if(ch == '\r' && i + 1 < len && cb.charAt(i + 1) == '\n') i++;
				        Line = sb.toString();
				     	if(TrimCol || TrimRow){
				     		 if(TrimCol) Line = Line.trim();
				     		 if(!TrimRow || Line.length() > 0) Lines.add(Line);
				     	}else Lines.add(Line);
		    		    sb.setLength(0);		    			
	    		     }else sb.append(ch);
	    		 }
			     // The final segment has no terminating break and is handled here with the same
			     // trimming rules as the others.
			     Line = sb.toString();
			     if(TrimCol || TrimRow){
			    	 if(TrimCol) Line = Line.trim();
			    	 if(!TrimRow || Line.length() > 0) Lines.add(Line);
			     }else Lines.add(Line);
		     } catch (Exception e) {
		    	 return null;
		     }
	    	 return Lines.toArray(new String[Lines.size()]);
	     }
	     
	     static String[] ReadAllLines(InputStream is) {return ReadAllLinesEx(is,false,false);}
	     /**
	      * Reads the whole stream into memory, then splits it; the stream is not closed here, so
	      * the caller keeps ownership. A read error returns null.
	      */
	     static String[] ReadAllLinesEx(InputStream is,boolean TrimCol,boolean TrimRow){
	    	 try {
		    	 byte[] buf = ReadFully(is); return ReadAllLinesEx(buf,TrimCol,TrimRow);
	    	 } catch (Exception e) {}
	    	 return null;
	     }
	     //==============================================================================================
	     /**获取日历的时间戳毫秒数 */
	     static long CalendarMillis(Calendar c){return c.getTimeInMillis();}
	     /**设置日历的时间戳毫秒数 */
	     static void CalendarMillis(Calendar c,long Millis){c.setTimeInMillis(Millis);}
	     /**获取日期的年份 */
	     static int CalendarDateY(Calendar c){return c.get(Calendar.YEAR);}
	     /**设置日期的年份 */
	     static void CalendarDateY(Calendar c,int DateY){c.set(Calendar.YEAR, DateY);}
	     /**获取日期的月份 */
	     static int CalendarDateM(Calendar c){return c.get(Calendar.MONTH)-Calendar.JANUARY+1;}
	     /**设置日期的月份 */
	     static void CalendarDateM(Calendar c,int DateM){c.set(Calendar.MONTH, DateM-1);}
	     /**获取日期的天数 */
	     static int CalendarDateD(Calendar c){return c.get(Calendar.DAY_OF_MONTH);}
	     /**设置日期的天数 */
	     static void CalendarDateD(Calendar c,int DateD){c.set(Calendar.DAY_OF_MONTH, DateD);}
	     /**获取日历的时间的小时 */
	     static int CalendarTimeH(Calendar c){return c.get(Calendar.HOUR_OF_DAY);}
	     /**设置日历的时间的小时 */
	     static void CalendarTimeH(Calendar c,int TimeH){c.set(Calendar.HOUR_OF_DAY, TimeH);}
	     /**获取日历的时间的分钟 */
	     static int CalendarTimeM(Calendar c){return c.get(Calendar.MINUTE);}
	     /**设置日历的时间的分钟 */
	     static void CalendarTimeM(Calendar c,int TimeM){c.set(Calendar.MINUTE, TimeM);}
	     /**获取日历的时间的秒钟 */
	     static int CalendarTimeS(Calendar c){return c.get(Calendar.SECOND);}
	     /**设置日历的时间的秒钟 */
	     static void CalendarTimeS(Calendar c,int TimeS){c.set(Calendar.SECOND, TimeS);}
	     /**获取日历的时间的毫秒钟 */
	     static int CalendarTimeL(Calendar c){return c.get(Calendar.MILLISECOND);}
	     /**设置日历的时间的毫秒钟 */
	     static void CalendarTimeL(Calendar c,int TimeL){c.set(Calendar.MILLISECOND, TimeL);}
		//==============================================================================================
	     /**
	      * 变深一半
	      * @param iColor 原来颜色
	      * @return 变暗后的颜色
	      */
	     static int Darken(int iColor){
		     // Halves each RGB channel while keeping alpha. Masking with 0xFEFEFE clears each
		     // channel's low bit first so the shift cannot move a bit into the neighbouring
		     // channel. Example: 0xFF80C0FF gives 0x80C0FE>>>1 = 0x40607F, so 0xFF40607F.
		     return (iColor&0xff000000)+(((iColor&0x00FEFEFE)>>>1));
	     }

	      /**
	       * 变浅一半
	       * @param iColor 原来的颜色
	       * @return 变浅后的颜色
	       */
	     static int Lighten(int iColor){
	    	 // Moves each channel halfway toward 255: c + (255-c)/2, computed from the inverted
	    	 // channels with the same low-bit mask as Darken. Example channel 0x80: (~0x80 &
	    	 // 0xFE)>>>1 = 0x3F, and 0x80+0x3F = 0xBF. The sum stays at most 255 per channel, so
	    	 // no carry reaches the next channel.
	    	 return (iColor&0xff000000)+(iColor&0x00ffffff)+(((~iColor)&0x00FEFEFE)>>>1);
	     }
	   //==============================================================================================
	     /**
	      * 按固定尺寸均匀排布时第Cur个元素的位置
	      * @param TotalSpace 总空间
	      * @param FixedSize 元素大小
	      * @param Cur 当前序号
	      * @param Num 元素数量
	      * @param OuterGaps 两端是否留空隙
	      * @return 元素起始位置
	      */
	     static int StepWithSize(int TotalSpace,int FixedSize,int Cur,int Num,boolean OuterGaps){
	    	 // With OuterGaps the free space is split into Num+1 equal gaps and item Cur starts
	    	 // after Cur items and Cur+1 gaps. Example: TotalSpace 100, FixedSize 10, Num 3 gives
	    	 // starts 17, 45 and 72. Without outer gaps the first item starts at 0 and the last at
	    	 // TotalSpace-FixedSize (Num 3: 0, 45, 90); a single item is centred. Multiplying
	    	 // before dividing keeps the rounding to one integer division.
	    	 if(OuterGaps)
	    		 {int TotalGaps=TotalSpace-FixedSize*Num;return FixedSize*Cur+(Cur+1)*TotalGaps/(Num+1);}
	    	 else
	    		 return Num<=1?(TotalSpace-FixedSize)/2:(TotalSpace-FixedSize)*Cur/(Num-1);
	     }
	     
	    /**
	     * Without OuterGaps each slot spans (TotalSpace+FixedGap)/Num, as if a trailing gap were
	     * added. Example: TotalSpace 100, FixedGap 10, Num 2 puts item 1 at 55. With OuterGaps the
	     * slots divide TotalSpace and every start is shifted by one FixedGap.
	     */
	    static int StepWithGap(int TotalSpace,int FixedGap,int Cur,int Num,boolean OuterGaps){
	    	return OuterGaps?(TotalSpace*Cur/Num+FixedGap):((TotalSpace+FixedGap)*Cur/Num);
	    }
		//==============================================================================================
	     /**
	      * 拷贝方法（也适应与其他数据）
	      * @param d 拷贝数据后的新数据
	      * @param s 数据源
	      * @param num 数量
	      */
	     static void memcpy_num(byte[] d,byte[] s,int num){System.arraycopy(s,0,d,0,num);}
	     /**
	      * Destination comes first, as in C memcpy, which is the reverse of System.arraycopy's
	      * order. Copies num elements starting at index 0 of both arrays; num larger than either
	      * length throws IndexOutOfBoundsException.
	      */
	     static void memcpy_num(short[] d,short[] s,int num){System.arraycopy(s,0,d,0,num);}
	     static void memcpy_num(int[] d,int[] s,int num){System.arraycopy(s,0,d,0,num);}
	     static void memcpy_num(long[] d,long[] s,int num){System.arraycopy(s,0,d,0,num);}
	     static void memcpy_num(float[] d,float[] s,int num){System.arraycopy(s,0,d,0,num);}
	     static void memcpy_num(double[] d,double[] s,int num){System.arraycopy(s,0,d,0,num);}
	   //==============================================================================================
	     static void FloatArrays_Fill(float[] Array,float Value){Arrays.fill(Array,Value);}
	     /**
	      * Fills every innermost row; rows of a jagged array may differ in length, but a null row
	      * throws NullPointerException.
	      */
	     static void FloatArrays_Fill(float[][] Array,float Value){
	    	 for(float[] h:Array) Arrays.fill(h,Value);
	     }
	     static void FloatArrays_Fill(float[][][] Array,float Value){
	    	 for(float[][] h:Array)for(float[] w:h) Arrays.fill(w,Value);
	     }
	     static void FloatArrays_Fill(float[][][][] Array,float Value){
	    	 for(float[][][] t:Array)for(float[][] h:t) for(float[] w:h) Arrays.fill(w,Value);
	     }
	     /**
	      * Source comes first here, the reverse of memcpy_num. Only the overlapping extent is
	      * copied, and extra elements of the larger array keep their values.
	      */
	     static void FloatArrays_Copy(float[] Src,float[] Dst){memcpy_num(Dst,Src,Math.min(Src.length,Dst.length));}
	     /**
	      * At each level the shorter length wins, independently per row. Example: a 2x3 source
	      * into a 3x2 destination copies two rows of two values each, leaving the third
	      * destination row unchanged.
	      */
	     static void FloatArrays_Copy(float[][] Src,float[][] Dst){
	    	 for(int h=0,hl=Math.min(Src.length,Dst.length);h<hl;++h) memcpy_num(Dst[h],Src[h],Math.min(Src[h].length,Dst[h].length));
	     }
	     static void FloatArrays_Copy(float[][][] Src,float[][][] Dst){
	    	 for(int t=0,tl=Math.min(Src.length,Dst.length);t<tl;++t) for(int h=0,hl=Math.min(Src[t].length,Dst[t].length);h<hl;h++) memcpy_num(Dst[t][h],Src[t][h],Math.min(Src[t][h].length,Dst[t][h].length));
	     }
	     static void FloatArrays_Copy(float[][][][] Src,float[][][][] Dst){
	    	 for(int o=0,ol=Math.min(Src.length,Dst.length);o<ol;++o) for(int t=0,tl=Math.min(Src[o].length,Dst[o].length);t<tl;++t) for(int h=0,hl=Math.min(Src[o][t].length,Dst[o][t].length);h<hl;h++) memcpy_num(Dst[o][t][h],Src[o][t][h],Math.min(Src[o][t][h].length,Dst[o][t][h].length));
	     }
	   //==============================================================================================
	     /**锚点（X与Y轴）*/
	     final static int XAnc0=0x00,XAnc1=0x02,XAncH=0x01,XAncMask=0x03,XAncShift=0;
	     final static int YAnc0=0x00,YAnc1=0x20,YAncH=0x10,YAncMask=0x30,YAncShift=4;
	     /**
	      * Each combined constant ORs one X value with one Y value; the first suffix character
	      * gives the X value and the second gives the Y value.
	      */
	     final static int UAnc00=XAnc0|YAnc0,UAnc01=YAnc1|XAnc0,UAnc0H=YAncH|XAnc0;
	     final static int UAnc10=XAnc1|YAnc0,UAnc11=YAnc1|XAnc1,UAnc1H=YAncH|XAnc1;
	     final static int UAncH0=XAncH|YAnc0,UAncH1=YAnc1|XAncH,UAncHH=YAncH|XAncH;
	   //==============================================================================================
	     /**
	      * 按锚点调整X坐标
	     * @param w 宽度
	     * @param x X坐标
	     * @param Anchor 锚点
	     * @return 新的X坐标
	      */
	     static int XAnchorI(int w,int x,int Anchor){return x-((Anchor&XAncMask)>>>XAncShift)*w/2;}
	     /**
	      * Converts an anchor point to a top edge. Example: h 40, y 100 gives 100 with YAnc0, 80
	      * with YAncH and 60 with YAnc1. The int variants divide after multiplying, so an odd size
	      * with a centre anchor rounds toward zero.
	      */
	     static int YAnchorI(int h,int y,int Anchor){return y-((Anchor&YAncMask)>>>YAncShift)*h/2;}
	     static float XAnchorF(float w,float x,int Anchor){return x-((Anchor&XAncMask)>>>XAncShift)*w/2f;}
	     static float YAnchorF(float h,float y,int Anchor){return y-((Anchor&YAncMask)>>>YAncShift)*h/2f;}
	     /**
	      * Places a box so that its anchor point falls on (x,y), then grows it by InfX and InfY on
	      * each side. Example: 20x10 at (100,50) with UAncHH and inflation 2 gives xx 90, yy 45
	      * and Rect(88,43,112,57).
	      */
	     static Rect AnchoredRectInf(int SizeW,int SizeH,int x,int y,int Anchor,int InfX,int InfY){
	    	 int xx=XAnchorI(SizeW,x,Anchor),yy=YAnchorI(SizeH,y,Anchor);
	    	 return new Rect(xx-InfX,yy-InfY,xx+SizeW+InfX,yy+SizeH+InfY);
	     }
	     static Rect AnchoredRect(int SizeW,int SizeH,int x,int y,int Anchor){return AnchoredRectInf(SizeW,SizeH,x,y,Anchor,0,0);}
	     static Rect AnchoredBitmapRectInf(Bitmap bmp,int x,int y,int Anchor,int InfX,int InfY){return AnchoredRectInf(bmp.getWidth(),bmp.getHeight(),x,y,Anchor,InfX,InfY);}
	     static Rect AnchoredBitmapRectInf(Bitmap bmp,int x,int y,int Anchor,int Inflate){return AnchoredRectInf(bmp.getWidth(),bmp.getHeight(),x,y,Anchor,Inflate,Inflate);}
	     static Rect AnchoredBitmapRect(Bitmap bmp,int x,int y,int Anchor){return AnchoredRect(bmp.getWidth(),bmp.getHeight(),x,y,Anchor);}
	     static RectF AnchoredRectFInf(float SizeW,float SizeH,float x,float y,int Anchor,float InfX,float InfY){
	    	 float xx=XAnchorF(SizeW,x,Anchor),yy=YAnchorF(SizeH,y,Anchor);
	    	 return new RectF(xx-InfX,yy-InfY,xx+SizeW+InfX,yy+SizeH+InfY);
	     }
	     static RectF AnchoredRectF(float SizeW,float SizeH,float x,float y,int Anchor){return AnchoredRectFInf(SizeW,SizeH,x,y,Anchor,0f,0f);}
	     static RectF AnchoredBitmapRectFInf(Bitmap bmp,float x,float y,int Anchor,float InfX,float InfY){return AnchoredRectFInf(bmp.getWidth(),bmp.getHeight(),x,y,Anchor,InfX,InfY);}
	     static RectF AnchoredBitmapRectFInf(Bitmap bmp,float x,float y,int Anchor,float Inflate){return AnchoredRectFInf(bmp.getWidth(),bmp.getHeight(),x,y,Anchor,Inflate,Inflate);}
	     static RectF AnchoredBitmapRectF(Bitmap bmp,float x,float y,int Anchor){return AnchoredRectF(bmp.getWidth(),bmp.getHeight(),x,y,Anchor);}
	     /**
	      * Returns the smaller of Scroll and Min; Page does not affect the result.
	      */
	     static float LimitScrollMinF(float Scroll,float Page,float Min){return Min<Scroll?Min:Scroll;}//限制滚动最小化
	     static int LimitScrollMinI(int Scroll,int Page,int Min){return Min<Scroll?Min:Scroll;}
	     /**
	      * Returns Max-Page when Scroll+Page is less than Max, otherwise Scroll unchanged.
	      * Example: Scroll 0, Page 100, Max 300 gives 200; Scroll 250 gives 250.
	      */
	     static float LimitScrollMaxF(float Scroll,float Page,float Max){return Max>Scroll+Page?Max-Page:Scroll;}//限制滚动最大化
	     static int LimitScrollMaxI(int Scroll,int Page,int Max){return Max>Scroll+Page?Max-Page:Scroll;}
	     static int SpacingI(int PageSize,int DrawSize){return PageSize-DrawSize;}
	     static float SpacingF(float PageSize,float DrawSize){return PageSize-DrawSize;}
	     /**
	      * Offset that centres DrawSize inside PageSize; it turns negative when the drawing is
	      * larger than the page.
	      */
	     static int CenteringI(int PageSize,int DrawSize){return (PageSize-DrawSize)/2;}
	     static float CenteringF(float PageSize,float DrawSize){return (PageSize-DrawSize)/2f;}
	     static int CenterI(int Min,int Max){return (Min+Max)/2;}
	     static float CenterF(float Min,float Max){return (Min+Max)/2f;}
	     /**
	      * Core size plus one layer of StrataSize on each side.
	      */
	     static int PlanetaryI(int CoreSize,int StrataSize){return StrataSize+CoreSize+StrataSize;}
	     static float PlanetaryF(float CoreSize,float StrataSize){return StrataSize+CoreSize+StrataSize;}
	     /**
	      * Total span of CellCount cells with gaps only between them. Example: 3 cells of 10 with
	      * gap 2 gives 34; a count of 0 yields -CellGap.
	      */
	     static int TableSizeI(int CellSize,int CellGap,int CellCount){return (CellSize+CellGap)*CellCount-CellGap;}
	     static float TableSizeI(float CellSize,float CellGap,int CellCount){return (CellSize+CellGap)*CellCount-CellGap;}
	   //==============================================================================================
	     static int Round(float Value){return Math.round(Value);}
	     /**
	      * Math.round(double) returns a long, which is narrowed to int here.
	      */
	     static int Round(double Value){return (int)Math.round(Value);}
	   //==============================================================================================
	     /**
	      * 将值约束在范围内
	      * @param Min 最小值
	      * @param Max 最大值
	      * @param Val 当前值
	      * @return 约束后的结果
	      */
	     static int ConstrainI(int Min,int Max,int Val){
	    	 // The lower bound is applied before the upper, so when Min exceeds Max the result is
	    	 // Max. Example: Min 10, Max 5, Val 0 becomes 10 and then 5. The long, float and
	    	 // double versions follow the same order.
	    	 if(Val<Min) Val=Min;
	    	 return Val>Max?Max:Val;
	     }
	      static long ConstrainL(long Min,long Max,long Val){
	    	 if(Val<Min) Val=Min;
	    	 return Val>Max?Max:Val;
	     }
	     
	      
	     static float ConstrainF(float Min,float Max,float Val){
	    	 if(Val<Min) Val=Min;
	    	 return Val>Max?Max:Val;
	     }
	     
	     static double ConstrainD(double Min,double Max,double Val){
	    	 if(Val<Min) Val=Min;
	    	 return Val>Max?Max:Val;
	     }
	   //==============================================================================================
	     //随机数获取
	      static int Random(int Min,int Max){
	    	  // Both ends are inclusive: Math.random lies in [0,1), so the scaled value truncates
	    	  // to 0 through Max-Min. Example: Random(1,6) yields 1 to 6.
	    	  return (int)((Max-Min+1 )*Math.random())+Min;
	      }
	      
	     /**
	      * The result lies in [Min, Max) apart from float rounding, unlike the int version whose
	      * Max is reachable.
	      */
	     static float Random(float Min,float Max){
	    	 return (float)((Max-Min)*Math.random())+Min;
	      }
	     static double Random(double Min,double Max){
	    	 return (Max-Min)*Math.random()+Min;
	      }
	   //==============================================================================================
	     /**判断某文字（标题）是否为空*/
	     static boolean IsNullOrEmpty(CharSequence Text){return Text==null||Text.length()==0;}
	   //==============================================================================================
	     /**
	      * 安全取数组元素
	      * @param Values 数组
	      * @param Index 位置
	      * @param Default 越界或数组为空时的默认值
	      * @return 元素或默认值
	      */
	     static <T> T ValueAt(T[] Values,int Index,T Default){return Values==null||Index<0||Index>=Values.length?Default:Values[Index];}//对象
	     /**
	      * Same bounds rule for each primitive array type: a null array, a negative index, or an
	      * index at or past the length returns Default instead of throwing.
	      */
	     static byte ValueAt(byte[] Values,int Index,byte Default){return Values==null||Index<0||Index>=Values.length?Default:Values[Index];}//字节
	     static short ValueAt(short[] Values,int Index,short Default){return Values==null||Index<0||Index>=Values.length?Default:Values[Index];}
	     static char ValueAt(char[] Values,int Index,char Default){return Values==null||Index<0||Index>=Values.length?Default:Values[Index];}//字符
	     static int ValueAt(int[] Values,int Index,int Default){return Values==null||Index<0||Index>=Values.length?Default:Values[Index];}
	     static long ValueAt(long[] Values,int Index,long Default){return Values==null||Index<0||Index>=Values.length?Default:Values[Index];}
	     static float ValueAt(float[] Values,int Index,float Default){return Values==null||Index<0||Index>=Values.length?Default:Values[Index];}
	     static double ValueAt(double[] Values,int Index,double Default){return Values==null||Index<0||Index>=Values.length?Default:Values[Index];}
	   //==============================================================================================
	     /**
	      * 为空判断
	      * @param Value 对象
	      * @param ValueForNull 为空时的替代值
	      * @return 等效值
	      */
	     static Object NonNull(Object Value,Object ValueForNull){return Value!=null?Value:ValueForNull;}
	     /**
	      * Returns ValueForNull only for a null reference; an empty string is returned as is.
	      */
	     static String NonNullStr(String Value,String ValueForNull){return Value!=null?Value:ValueForNull;}
	     
	     /**估算文字宽度（以字号为单位）*/
	     static float EstimateTextWidth(CharSequence Text){
	    	 // Sums per-character width estimates in units of the text size. Example: "Hi!" gives
	    	 // 1.8, and two ASCII letters plus one CJK character give 2.2; multiply by the paint's
	    	 // text size for pixels.
	    	 int Len=Text.length();float EstimatedTextUnitW=0f;
	    	 for(int i=0;i<Len;i++) EstimatedTextUnitW+=Text.charAt(i)>='\u0080'?1.0f:0.6f;//非ASCII字符按全宽估算
	    	 return EstimatedTextUnitW;
	     }
	     
	     /**比较日期，返回负数、零或正数*/
	     static int CompareDate(int Date1Y,int Date1M,int Date1D,int Date2Y,int Date2M,int Date2D){
	    	 // Only the sign is meaningful: the result is the difference of the first field that
	    	 // differs. Example: equal years and months 5 and 3 give 2 whatever the days are.
	    	 int Comp=Date1Y-Date2Y;
	    	 if(Comp==0){Comp=Date1M-Date2M;if(Comp==0) Comp=Date1D-Date2D;}
	    	 return Comp;
	     }
	     static int CompareDate(int Date1Y,int Date1M,int Date1D,long Date2Mils){
	    	 // Splits the millisecond value into year, 1-based month and day in the default time
	    	 // zone, so Date1M must also be 1-based.
	    	 Calendar c=Calendar.getInstance();c.setTimeInMillis(Date2Mils);
	    	 return CompareDate(Date1Y,Date1M,Date1D,CalendarDateY(c),CalendarDateM(c),CalendarDateD(c));
	     }
	     
	    //========================================================================
	 	// Bitmap
	 	//========================================================================
	     static int LerpColor(int C1,int C2,int Variator8){
	    	 // Variator8 is a 0–256 fixed-point weight. At or below 0 C1 is returned untouched, at
	    	 // 256 or above C2 is returned, and in between each RGB channel moves by
	    	 // (C2-C1)*Variator8>>8. The mixed result is rebuilt from RGB only, so its alpha byte
	    	 // is 0; LerpColorAlpha blends alpha as well. Example: red 0 to 255 at weight 128
	    	 // gives 127.
	    	 if(Variator8>0){
		    	 if(Variator8>=256) C1=C2;
		    	 else{
		    		 int C1R=C1>>>16&0xff;
		    		 int C1G=C1>>>8&0xff;
		    		 int C1B=C1&0xff;
		    		 int C2R=C2>>>16&0xff;C1R+=(C2R-C1R)*Variator8>>8;
		    		 int C2G=C2>>>8&0xff; C1G+=(C2G-C1G)*Variator8>>8;
		    		 int C2B=C2&0xff;     C1B+=(C2B-C1B)*Variator8>>8;
		    		 C1=(C1R<<16)+(C1G<<8)+C1B;
		    	 }
	    	 }
	    	 return C1;
	     }
	     /**
	      * Maps a 0..1 factor to the 0–256 weight by rounding; 0.5 becomes 128.
	      */
	     static int LerpColor(int C1,int C2,float Variator){return LerpColor(C1,C2,Math.round(256f*Variator));}
	     static int LerpColorEx(int C1R,int C1G,int C1B,int C2R,int C2G,int C2B,int Variator8){
	    	 // Takes the channels separately; each should be in 0..255 or the shifted sums spill
	    	 // into neighbouring bytes.
	    	 if(Variator8<=0) return (C1R<<16)+(C1G<<8)+C1B;
	    	 else if(Variator8>=256) return (C2R<<16)+(C2G<<8)+C2B;
	    	 return ((C1R+((C2R-C1R)*Variator8>>8))<<16)+((C1G+((C2G-C1G)*Variator8>>8))<<8)+((C1B+((C2B-C1B)*Variator8>>8)));
	     }
	     static int LerpColorEx(int C1R,int C1G,int C1B,int C2R,int C2G,int C2B,float Variator){return LerpColorEx(C1R,C1G,C1B,C2R,C2G,C2B,Math.round(256f*Variator));}
	     
	     static int LerpColorAlpha(int C1,int C2,int Variator8){
	    	 if(Variator8>0){
		    	 if(Variator8>=256) C1=C2;
		    	 else{
		    		 // The unsigned shift keeps alpha in 0..255; a signed shift would sign-extend
		    		 // alpha values of 0x80 and above.
		    		 int C1A=C1>>>24;
		    		 int C1R=C1>>>16&0xff;
		    		 int C1G=C1>>>8&0xff;
		    		 int C1B=C1&0xff;
		    		 int C2A=C2>>>24;       C1A+=(C2A-C1A)*Variator8>>8;
		    		 int C2R=C2>>>16&0xff;  C1R+=(C2R-C1R)*Variator8>>8;
		    		 int C2G=C2>>>8&0xff;   C1G+=(C2G-C1G)*Variator8>>8;
		    		 int C2B=C2&0xff;       C1B+=(C2B-C1B)*Variator8>>8;
		    		 C1=(C1A<<24)+(C1R<<16)+(C1G<<8)+C1B;
		    	 }
	    	 }
	    	 return C1;
	     }
	     static int LerpColorAlpha(int C1,int C2,float Variator){return LerpColorAlpha(C1,C2,Math.round(256f*Variator));}
	     /**
	      * Same fixed-point blend as LerpColorEx with an alpha channel placed in the top byte.
	      */
	     static int LerpColorAlphaEx(int C1A,int C1R,int C1G,int C1B,int C2A,int C2R,int C2G,int C2B,int Variator8){
	    	 if(Variator8<=0) return (C1A<<24)+(C1R<<16)+(C1G<<8)+C1B;
	    	 else if(Variator8>=256) return (C2A<<24)+(C2R<<16)+(C2G<<8)+C2B;
	    	 return ((C1A+((C2A-C1A)*Variator8>>8))<<24)+((C1R+((C2R-C1R)*Variator8>>8))<<16)+((C1G+((C2G-C1G)*Variator8>>8))<<8)+((C1B+((C2B-C1B)*Variator8>>8)));
	     }
	     static int LerpColorAlphaEx(int C1A,int C1R,int C1G,int C1B,int C2A,int C2R,int C2G,int C2B,float Variator){return LerpColorAlphaEx(C1A,C1R,C1G,C1B,C2A,C2R,C2G,C2B,Math.round(256f*Variator));}
	     
	     
	     /**
	      * 回收位图
	      * @param bmp 图像位图
	      * @return 1已回收，0为空或已回收过
	      */
	     static int RecycleBitmap(Bitmap bmp){
	    	 // Returns 1 only when a live bitmap was recycled, so callers can sum the results into
	    	 // a count.
	    	 if(bmp!=null&&!bmp.isRecycled()){bmp.recycle();return 1;}else return 0;
	     }
	     static int RecycleBitmaps(Bitmap[] bmps){
	    	 int NumRecycled=0;
	    	 // Every slot is set to null, including slots that were already recycled, so the array
	    	 // keeps no references; the return value counts only the bitmaps recycled by this
	    	 // call.
	    	 if(bmps!=null)for(int i=0;i<bmps.length;i++){NumRecycled+=RecycleBitmap(bmps[i]);bmps[i]=null;}
	    	 return NumRecycled;
	     }
	     /**图片透明度*/
	     private final static Paint __PaintOpacity=new Paint(0);
	     /**生成指定透明度的位图副本*/
	     static Bitmap Bmp_Opacity(Bitmap bmp,int Alpha,boolean ReplaceSource){
	    	 // Copies the bitmap into a new ARGB_8888 bitmap of the same size, drawn through a
	    	 // shared paint carrying the requested alpha (0–255). The lock is needed because
	    	 // setAlpha changes that shared paint. eraseColor(0) starts from fully transparent
	    	 // pixels. With ReplaceSource the source is recycled after drawing, so the caller must
	    	 // use only the returned copy.
	    	 Bitmap bmp2=Bitmap.createBitmap(bmp.getWidth(),bmp.getHeight(),Bitmap.Config.ARGB_8888);
	    	 bmp2.eraseColor(0);
	    	 Canvas c=new Canvas(bmp2);
	    	 synchronized(__PaintOpacity){
		    	 __PaintOpacity.setAlpha(Alpha);
		    	 c.drawBitmap(bmp,0,0,__PaintOpacity);
	    	 }
	    	 if(ReplaceSource) RecycleBitmap(bmp);
	    	 return bmp2;
	     }
	     
	     private final static Paint __PaintNoFlags=new Paint(0);
	     private final static Paint __PaintAntiFilter=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
	     /**
	      * A zero angle returns the input unchanged and recycles nothing. Otherwise the four
	      * corners are rotated about the centre, their bounding box gives the new size, and the
	      * source is drawn centred and rotated into a transparent bitmap of that size. Example:
	      * 100x50 at 90 degrees gives roughly 50x100.
	      */
	     static Bitmap Bmp_Rotate(Bitmap bmp,float Angle,boolean Filter,boolean ReplaceSource){
	    	 if(Angle!=0){
	    		 Paint p; if(Filter) p=__PaintAntiFilter;else p=__PaintNoFlags;
	    		 float hw=bmp.getWidth()*0.5f,hh=bmp.getHeight()*0.5f;
	    		 PointF[] Pts=new PointF[4];for(int i=0;i<4;i++) Pts[i]=new PointF();
	    		 Pts[0].set(-hw,-hh);Pts[1].set(hw,-hh);Pts[2].set(-hw,hh);Pts[3].set(hw,hh);
	    		 double Rad=Math.toRadians(Angle); float st=(float)Math.sin(Rad),ct=(float)Math.cos(Rad);
	    		 // min and max start at (0,0); the corners are symmetric about the origin, so the
	    		 // true minimum is never positive and the true maximum never negative, and the
	    		 // starting values cannot widen the box.
	    		 PointF min=new PointF(),max=new PointF();//最小值和最大值
	    		 for(int i=0;i<4;i++){//旋转四个角点并求外包框
	    			 float ox=Pts[i].x,oy=Pts[i].y;float nx=ct*ox-st*oy,ny=st*ox+ct*oy;Pts[i].set(nx,ny);
	    			 if(nx<min.x)min.x=nx;if(nx>max.x)max.x=nx;if(ny<min.y)min.y=ny;if(ny>max.y)max.y=ny;//新位置
	    		 }
	    		 // Adding 0.99 before truncation rounds fractional extents up so rotated corners
	    		 // are not cut off.
	    		 int nw=(int)(max.x-min.x+0.99f),nh=(int)(max.y-min.y+0.99f);//新宽与高
				 Bitmap nbmp=Bitmap.createBitmap(nw,nh,Bitmap.Config.ARGB_8888);
	    		 nbmp.eraseColor(0);Canvas nc=new Canvas(nbmp);//创建新位图，并画到canvas上
	    		 // With Filter set, adds the filter and anti-alias flags if the paint lacks either
	    		 // and restores its original flags after drawing.
	    		 int OFlags=p.getFlags();//滤镜进行
	    		 if(Filter&&(OFlags&(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG))!=(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG)) p.setFlags(OFlags|Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
	    		 // Origin (0.5,0.5) puts the source's centre on the centre of the new bitmap, so
	    		 // the rotated image sits in the middle of its bounding box.
	    		 p.setAlpha(255);DrawBitmapXformEx(nc,bmp,p,nw*0.5f,nh*0.5f,0.5f,0.5f,1.0f,1.0f,Angle);
	    		 if(Filter&&(OFlags&(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG))!=(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG)) p.setFlags(OFlags);
	    		 // The returned bitmap becomes the rotated one whether or not the source is
	    		 // recycled.
	    		 if(ReplaceSource) RecycleBitmap(bmp);bmp=nbmp;
	    	 }return bmp;//角度为零时不改变
	     }
		//========================================================================
		// 位图缩放
		//========================================================================
	     static class BmpScalerWithSize implements BmpScaler{
	    	 /**
	    	  * Ignores the incoming size and always reports the fixed DstW x DstH.
	    	  */
	    	 int DstW,DstH; BmpScalerWithSize(int w,int h){DstW=w;DstH=h;}
	    	 @Override public void Resize(String AssetPath, int ResourceId,int[] DestSize,int BmpW,int BmpH) {DestSize[IndexW]=DstW;DestSize[IndexH]=DstH;}
	     }
	     /**
	      * One shared instance; each call sets its target size and uses it inside a lock on the
	      * instance, so concurrent scalings cannot mix targets.
	      */
	     private final static BmpScalerWithSize _BmpScalerWithSize=new BmpScalerWithSize(0,0);
	     /**
	      * Defaults to ReplaceSource=true: when the size changes the source is recycled and a new
	      * bitmap returned; when it already matches, the same object comes back.
	      */
	     static Bitmap ScaleBitmap(Bitmap bmp,int SizeW,int SizeH){return ScaleBitmapEx(bmp,SizeW,SizeH,true);}
	     static Bitmap ScaleBitmapEx(Bitmap bmp,int SizeW,int SizeH,boolean ReplaceSource){
	    	 synchronized(_BmpScalerWithSize){
	        	 _BmpScalerWithSize.DstW = SizeW;_BmpScalerWithSize.DstH = SizeH;
	        	 return GetBitmapResized(bmp, ReplaceSource, _BmpScalerWithSize);//重新设定大小
	    	 }
	     }
	    
	     /**
	      * Fits inside FitW x FitH keeping the aspect ratio: width is tried first, then height if
	      * the result is too tall. Example: 400x200 into 100x100 gives 100x50; 200x400 gives a
	      * height of 200, too tall, so 50x100. A zero source width or height divides by zero.
	      */
	     static class BmpScalerWithSizeKeepAspect implements BmpScaler{
	    	 int FitW,FitH; BmpScalerWithSizeKeepAspect(int FitW,int FitH){this.FitW=FitW;this.FitH=FitH;}
	    	 @Override public void Resize(String AssetPath,int ResourceId,int[] DestSize,int BmpW,int BmpH){
	    		 int NewW=FitW,NewH=BmpH*NewW/BmpW;
	    		 if(NewH>FitH) NewW=BmpW*(NewH=FitH)/BmpH;
	    		 DestSize[IndexW]=NewW;DestSize[IndexH]=NewH;
	    	 }
	     }
	     private final static BmpScalerWithSizeKeepAspect _BmpScalerWithSizeKeepAspect=new BmpScalerWithSizeKeepAspect(0,0);
	     static Bitmap ScaleBitmapFitSize1(Bitmap bmp,int FitSize){return ScaleBitmapFitSize2(bmp,FitSize,FitSize);}
	     static Bitmap ScaleBitmapFitSize2(Bitmap bmp,int FitW,int FitH){return ScaleBitmapFitSize2Ex(bmp,FitW,FitH,true);}
	     static Bitmap ScaleBitmapFitSize2Ex(Bitmap bmp,int FitW,int FitH,boolean ReplaceSource){
	    	 synchronized(_BmpScalerWithSizeKeepAspect){
	        	 _BmpScalerWithSizeKeepAspect.FitW=FitW;
	        	 _BmpScalerWithSizeKeepAspect.FitH=FitH;
	        	 return GetBitmapResized(bmp,ReplaceSource,_BmpScalerWithSizeKeepAspect);//重新设定大小
	    	 }
	     }
	     
	     /**
	      * Sets one side to SizeToFit and derives the other from the aspect ratio. Example: width
	      * 60 for a 120x80 image gives 60x40.
	      */
	     static class BmpScalerWithSizeA1KeepAspect implements BmpScaler{
	    	 int SizeToFit;boolean IsFitWidth; BmpScalerWithSizeA1KeepAspect(int SizeToFit,boolean IsFitWidth){this.SizeToFit=SizeToFit;this.IsFitWidth=IsFitWidth;}
	    	 @Override public void Resize(String AssetPath,int ResourceId,int[] DestSize,int BmpW,int BmpH){int SizeW,SizeH;if(IsFitWidth){SizeW=SizeToFit;SizeH=BmpH*SizeW/BmpW;}else{SizeH=SizeToFit;SizeW=BmpW*SizeH/BmpH;}; DestSize[IndexW]=SizeW;DestSize[IndexH]=SizeH;}
	     }
	     private final static BmpScalerWithSizeA1KeepAspect _BmpScalerWithSizeA1KeepAspect=new BmpScalerWithSizeA1KeepAspect(0,true);
	     static Bitmap ScaleBitmapFitOneSide(Bitmap bmp,int Size,boolean IsFitWidth){return ScaleBitmapFitOneSideEx(bmp,Size,IsFitWidth,true);}
	     static Bitmap ScaleBitmapFitOneSideEx(Bitmap bmp,int Size,boolean IsFitWidth,boolean ReplaceSource){
	    	 synchronized(_BmpScalerWithSizeA1KeepAspect){
	        	 _BmpScalerWithSizeA1KeepAspect.IsFitWidth=IsFitWidth;
	        	 _BmpScalerWithSizeA1KeepAspect.SizeToFit=Size;
	        	 return GetBitmapResized(bmp,ReplaceSource,_BmpScalerWithSizeA1KeepAspect);//重新设定大小
	    	 }
	     }
	     /**
	      * Copies the w x h region at (x,y) of the source to the origin of a new bitmap. Alpha is
	      * reset to 255 on the shared paint so the copy is not faded by an alpha left from earlier
	      * use. With ReplaceSource the source is recycled afterwards.
	      */
	     static Bitmap CropBitmap(Bitmap bmp,int x,int y,int w,int h,boolean ReplaceSource){
	 		Paint p=__PaintNoFlags;//填充图样
	 		Bitmap out=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(out);
			p.setAlpha(255);Rect RectSrc = new Rect(),RectDst = new Rect();RectSrc.set(x,y,x+w,y+h);RectDst.set(0,0,w,h);
			c.drawBitmap(bmp,RectSrc,RectDst,p);
	 		if(ReplaceSource) RecycleBitmap(bmp);
	 		return out;
	 	} 
	   //========================================================================
	 	// 插值与过渡
	 	//========================================================================
	     static float Lerp(float Value0,float Value1,float Variator){return (Value1-Value0)*Variator+Value0;}
	     /**
	      * Variator 0 gives Value0 and 1 gives Value1; values outside 0..1 extrapolate. Example:
	      * Lerp(10,20,0.25) is 12.5. The Scale overloads multiply the interpolated value, and
	      * LerpRound rounds it.
	      */
	     static double Lerp(double Value0,double Value1,double Variator){return (Value1-Value0)*Variator+Value0;}
	     static float Lerp(float Value0,float Value1,float Variator,float Scale){return ((Value1-Value0)*Variator+Value0)*Scale;}
	     static double Lerp(double Value0,double Value1,double Variator,double Scale){return ((Value1-Value0)*Variator+Value0)*Scale;}
	     static int LerpRound(float Value0,float Value1,float Variator){return Math.round((Value1-Value0)*Variator+Value0);}
	     static long LerpRound(double Value0,double Value1,double Variator){return Math.round((Value1-Value0)*Variator+Value0);}
	     static int LerpRound(float Value0,float Value1,float Variator,float Scale){return Math.round(((Value1-Value0)*Variator+Value0)*Scale);}
	     static long LerpRound(double Value0,double Value1,double Variator,double Scale){return Math.round(((Value1-Value0)*Variator+Value0)*Scale);}
	     
	     /**
	      * Easing curves that map a 0..1 progress onto 0..1, applied by CalcTransitionCore.
	      */
	     static enum Transition/*过渡*/{LINEAR,ACCELERATE,DECELERATE,ACC_DEC,DEC_ACC,COS,SIN;}
	     /**
	      * Matches three-letter codes case-insensitively; any other text returns
	      * DefaultTransition. A null string throws NullPointerException.
	      */
	     static Transition GetTransitionFromShortenString(String TranString,Transition DefaultTransition){
			String s=TranString.toUpperCase();Transition Tran;
			if("LIN".equals(s)) Tran=Transition.LINEAR;
			else if("ACC".equals(s)) Tran=Transition.ACCELERATE;
			else if("DEC".equals(s)) Tran=Transition.DECELERATE;
			else if("A_D".equals(s)) Tran=Transition.ACC_DEC;
			else if("D_A".equals(s)) Tran=Transition.DEC_ACC;
			else if("COS".equals(s)) Tran=Transition.COS;
			else if("SIN".equals(s)) Tran=Transition.SIN;
			else Tran=DefaultTransition;
	     	return Tran;
	     }
	     /**
	      * Fractions used by __Hue2RGB's piecewise hue ramp.
	      */
	     private final static double _1_d_6=1.0/6.0,_1_d_3=1.0/3.0,_2_d_3=2.0/3.0,_1_d_2=1.0/2.0;
		 /**
		  * HPI*Var turns a 0..1 progress into a quarter turn in radians for the COS and SIN
		  * curves.
		  */
		 final static double HPI=Math.PI/2.0,QPI=Math.PI/4.0;
		 /**
		  * Reshapes Var without clamping. At 0.5: ACCELERATE 0.25, DECELERATE about 0.707, ACC_DEC
		  * exactly 0.5 (two half-curves joined at the middle), COS about 0.293, SIN about 0.707;
		  * LINEAR passes through. Example ACC_DEC at 0.25: doubled to 0.5, squared to 0.25, halved
		  * to 0.125.
		  */
		 private static float CalcTransitionCore(Transition T,float Var){
			if(T==Transition.ACCELERATE) Var=Var*Var;
			else if(T==Transition.DECELERATE) Var=(float)Math.sqrt(Var);
			else if(T==Transition.ACC_DEC){Var*=2.0f;if(Var<=1.0f) Var=Var*Var;else Var=1.0f+(float)Math.sqrt(Var-1.0f);Var*=0.5f;}
			else if(T==Transition.DEC_ACC){Var*=2.0f;if(Var<=1.0f) Var=(float)Math.sqrt(Var);else{Var=Var-1.0f;Var=1.0f+Var*Var;}Var*=0.5f;}
			else if(T==Transition.COS){Var=1.0f-(float)Math.cos(HPI*Var);}
			else if(T==Transition.SIN){Var=(float)Math.sin(HPI*Var);}
			return Var;
	     }
	     /**
	      * Clamps to [0,1] first and returns the endpoints exactly, so the curve is evaluated only
	      * strictly inside the range.
	      */
	     static float AddTransition(Transition T,float Var){
			if(Var<=0) Var=0f;else if(Var>=1) Var=1f;
			else if(T!=Transition.LINEAR) Var=CalcTransitionCore(T,Var);
	    	 return Var;
	     }
	     /**
	      * Var counts quarter turns and is reduced into [0,4): 0 becomes 4 and then 0, and -1
	      * becomes 3. Absolute folds it into [0,1], for example 2.5 becomes 1.5 and then 0.5.
	      * LINEAR and COS build a wave 0,1,0,-1,0 over four units, reversing the fraction in
	      * quarters 1 and 3 and negating quarters 2 and 3: 1.5 gives 0.5, 2.5 gives -0.5, 3.25
	      * gives -0.75. Other curves see the reduced value directly, so SIN gives sin(pi/2*Var).
	      */
	     static float AddAngularTransition(Transition T,boolean Absoulte,float Var){
	    	 if(Var<=0) Var=4-(-Var%4);if(Var>=4) Var%=4;
	    	 if(Absoulte){if(Var>=2)Var=4-Var;if(Var>=1)Var=2-Var;}
	    	 if(T==Transition.LINEAR||T==Transition.COS){
	    		int Quadrant=(int)Math.floor(Var);Var=Var-Quadrant;
	    		if((++Quadrant&1)==0) Var=1f-Var;//偶数的象限
	    		if(T==Transition.COS) Var=CalcTransitionCore(T,Var);
	    		if(Quadrant>=3) Var=-Var;
	    	 }else Var=CalcTransitionCore(T,Var);
	    	 if(Absoulte&&Var<0) Var=-Var;return Var;
	     }
	     
	     /**
	      * Scales Var into a fraction of Unit, eases it, and scales back. Example: Unit 200, Var
	      * 50 eases 0.25 and returns 200 times that.
	      */
	     static float AddTransitionUnit(Transition T,float Unit,float Var){return AddTransition(T,Var/Unit)*Unit;}
	     static float AddAngularTransitionUnit(Transition T,boolean Absolute,float Unit,float Var){return AddAngularTransition(T,Absolute,Var/Unit)*Unit;}
	     /**
	      * Repeat wraps progress with %, which keeps the sign of a negative progress, so it is
	      * then clamped to 0. Progress at or beyond Duration1 becomes 1, then the curve is applied
	      * and the result interpolated.
	      */
	     static float Animate1(float Value0,float Value1,float Duration1,
	    		 boolean Repeat,Transition T,float Progress){
	    	 if(Repeat) Progress%=Duration1;
	    	 if(Progress<=0) Progress=0f;
	    	 else if(Progress<Duration1) Progress/=Duration1;
	    	 else Progress=1.0f;
	    	 Progress=AddTransition(T,Progress);
	    	 return (Value1-Value0)*Progress+Value0;
	     }
	     
	     /**
	      * Builds cumulative end times in the shared array and finds the first segment whose end
	      * is beyond Progress; segment i runs from the previous value (Value0 for the first) to
	      * Values[i]. Example: Value0 0, Values {10,20}, Durations {1,2} gives ends {1,3};
	      * Progress 2 picks segment 1 at local 1/2, so 15 when linear. Progress at or past the
	      * total returns the last value. Count may not exceed the shared array's 10 slots.
	      */
	     static float AnimateN(float Value0,float[] Values,float[] Durations,
	    		int Count,boolean Repeat,Transition T,float Progress){
	    	 synchronized(__AnimateAccumDurations){
				float[] AccumDurations=__AnimateAccumDurations;
				float TotalDuration=0;
				for(int i=0;i<Count;i++) AccumDurations[i]=TotalDuration+=Durations[i];
				if(Repeat) Progress%=TotalDuration;
				if(Progress<=0) return Value0;
				for(int i=0;i<Count;i++) if(Progress<AccumDurations[i]){
					// A segment whose start and end values match returns at once, which also skips
					// the division for a hold segment.
					float V0=i==0?Value0:Values[i-1],V1=Values[i];if(V0==V1) return V0;
					if(i!=0) Progress-=AccumDurations[i-1];
					Progress/=Durations[i];
					Progress=AddTransition(T,Progress);
					return (V1-V0)*Progress+V0;
				}
				return Values[Count-1];
	    	 }
		 }
	     /**
	      * Ten slots each, which bounds the keyframe count for AnimateN and the Animate2–5
	      * helpers.
	      */
	     private static final float __AnimateAccumDurations[]=new float[10];
	     private static final float __AnimateValues[]=new float[10];
	     private static final float __AnimateDurations[]=new float[10];
	     static float Animate2(float Value0,float Value1,float Value2,float Duration1,float Duration2
	    		 ,boolean Repeat,Transition T,float Progress){
	    	 // Holds the same lock as AnimateN while filling the shared value and duration arrays,
	    	 // so another thread cannot refill them before AnimateN reads them; Java monitors are
	    	 // reentrant, so the nested lock in AnimateN does not block.
	    	 synchronized(__AnimateAccumDurations){
				 float[] Values=__AnimateValues;
				 float[] Durations=__AnimateDurations;
		    	 Values[0]=Value1;Values[1]=Value2;
		    	 Durations[0]=Duration1;Durations[1]=Duration2;
				 return AnimateN(Value0,Values,Durations,2,Repeat,T,Progress);
	    	 }
		 }
		 static float Animate3(float Value0,float Value1,float Value2,float Value3,float Duration1,float Duration2,float Duration3
				 ,boolean Repeat,Transition T,float Progress){
	    	 synchronized(__AnimateAccumDurations){
				 float[] Values=__AnimateValues;
				 float[] Durations=__AnimateDurations;
		    	 Values[0]=Value1;Values[1]=Value2;Values[2]=Value3;
		    	 Durations[0]=Duration1;Durations[1]=Duration2;Durations[2]=Duration3;
				 return AnimateN(Value0,Values,Durations,3,Repeat,T,Progress);
	    	 }
		 }
		 static float Animate4(float Value0,float Value1,float Value2,float Value3,float Value4,float Duration1,float Duration2,float Duration3,float Duration4
				 ,boolean Repeat,Transition T,float Progress){
	    	 synchronized(__AnimateAccumDurations){
				 float[] Values=__AnimateValues;
				 float[] Durations=__AnimateDurations;
		    	 Values[0]=Value1;Values[1]=Value2;Values[2]=Value3;Values[3]=Value4;
		    	 Durations[0]=Duration1;Durations[1]=Duration2;Durations[2]=Duration3;Durations[3]=Duration4;
				 return AnimateN(Value0,Values,Durations,4,Repeat,T,Progress);
	    	 }
		 }
		 static float Animate5(
				 float Value0,float Value1,float Value2,float Value3,float Value4,float Value5,float Duration1,float Duration2,float Duration3,float Duration4,float Duration5
				 ,boolean Repeat,Transition T,float Progress){
	    	 synchronized(__AnimateAccumDurations){
				float[] Values=__AnimateValues;
				float[] Durations=__AnimateDurations;
		    	Values[0]=Value1;Values[1]=Value2;Values[2]=Value3;Values[3]=Value4;Values[4]=Value5;
		    	Durations[0]=Duration1;Durations[1]=Duration2;Durations[2]=Duration3;Durations[3]=Duration4;Durations[4]=Duration5;
				return AnimateN(Value0,Values,Durations,5,Repeat,T,Progress);
	    	 }
		 }
		 /**
		  * Produces a 0..1 visibility factor: rises over AppearDuration, stays at 1 for
		  * ShowDuration, falls over DisappearDuration, then stays at 0 for HideDuration.
		  */
		 static float AnimateOnOff(float AppearDuration,float ShowDuration,float DisappearDuration,float HideDuration
				 ,boolean Repeat,Transition T,float Progress){
			return Animate4(0f,1f,1f,0f,0f,AppearDuration,ShowDuration,DisappearDuration,HideDuration,Repeat,T,Progress);
		 }
	     
	   //========================================================================
	 	// 图形
	 	//========================================================================
	     static int GetAlphaMask(int Alpha){return Alpha<<24|0xffffff;}
	     /**
	      * Grows the rectangle by InfX and InfY on each side before drawing it.
	      */
	     static void DrawRectInf(Canvas c,float l,float t,float r,float b,int color,float InfX,float InfY,boolean fill,Paint p){DrawRect(c,l-InfX,t-InfY,r+InfX,b+InfY,color,fill,p);}
	     /**
	      * Colors whose alpha byte is 0 are skipped. The paint's style is switched only when
	      * needed and restored afterwards, but its color is left set to color.
	      */
	     static void DrawRect(Canvas c,float l,float t,float r,float b,int color,boolean fill,Paint p){
	    	 if((color&0xff000000)!=0){
		    	 Style OldStyle=p.getStyle(),NewStyle=fill?Style.FILL:Style.STROKE; if(OldStyle!=NewStyle) p.setStyle(NewStyle);
		    	 p.setColor(color);c.drawRect(l,t,r,b,p);
		    	 if(OldStyle!=NewStyle) p.setStyle(OldStyle);
	    	 }
	     }
	     /**
	      * Covers the whole canvas surface.
	      */
	     static void DrawRect(Canvas c,int color,boolean fill,Paint p){DrawRect(c,0,0,c.getWidth(),c.getHeight(),color,fill,p);}
	     static void DrawRect(Canvas c,Rect rc,int color,boolean fill,Paint p){DrawRect(c,rc.left,rc.top,rc.right,rc.bottom,color,fill,p);}
	     static void DrawRect(Canvas c,RectF rc,int color,boolean fill,Paint p){DrawRect(c,rc.left,rc.top,rc.right,rc.bottom,color,fill,p);}
	     /**
	      * Paints everything in the current clip bounds except the given rectangle, as four bands:
	      * full-width strips above t and below b, and left and right strips between t and b.
	      */
	     static void OutFillRect(Canvas c,float l,float t,float r,float b,int color,Paint p){
	    	 Rect Bounds=new Rect();c.getClipBounds(Bounds);
	    	 DrawRect(c,Bounds.left,Bounds.top,Bounds.right,t,color,true,p);
	    	 DrawRect(c,Bounds.left,b,Bounds.right,Bounds.bottom,color,true,p);
	    	 DrawRect(c,Bounds.left,t,l,b,color,true,p);
	    	 DrawRect(c,r,t,Bounds.right,b,color,true,p);
	     }
	     /**
	      * Round-robin index into the pool of 20 RectF objects below; a slot is handed out again
	      * only after 20 later calls.
	      */
	     static int __DrawRound_iRect;
	     static final RectF __DrawRound_Rects[]=new RectF[]{
	    	 new RectF(),new RectF(),new RectF(),new RectF(),
	    	 new RectF(),new RectF(),new RectF(),new RectF(),
	    	 new RectF(),new RectF(),new RectF(),new RectF(),
	    	 new RectF(),new RectF(),new RectF(),new RectF(),
	    	 new RectF(),new RectF(),new RectF(),new RectF(),};
	     /**
	      * Takes the next pooled RectF inside a lock on the pool, so no temporary object is
	      * allocated per call; transparent colors and style handling follow DrawRect.
	      */
	     static void DrawRound(Canvas c,float l,float t,float r,float b,float radius,int color,boolean fill,Paint p){
	    	 if((color&0xff000000)!=0){
		    	 Style OldStyle=p.getStyle(),NewStyle=fill?Style.FILL:Style.STROKE; if(OldStyle!=NewStyle) p.setStyle(NewStyle);
		    	 RectF __RoundRect;synchronized(__DrawRound_Rects){if(++__DrawRound_iRect>=__DrawRound_Rects.length) __DrawRound_iRect=0;__RoundRect=__DrawRound_Rects[__DrawRound_iRect];}
		    	 p.setColor(color);__RoundRect.set(l,t,r,b);c.drawRoundRect(__RoundRect,radius,radius,p);
		    	 if(OldStyle!=NewStyle) p.setStyle(OldStyle);
	    	 }
	     }
	     static void DrawRoundInf(Canvas c,float l,float t,float r,float b,float radius,int color,float InfX,float InfY,boolean fill,Paint p){DrawRound(c,l-InfX,t-InfY,r+InfX,b+InfY,radius
	 	    ,color,fill,p);}
	     static void DrawRound(Canvas c,Rect rc,float radius,int color,boolean fill,Paint p){DrawRound(c,rc.left,rc.top,rc.right,rc.bottom,radius,color,fill,p);}
	     static void DrawRound(Canvas c,RectF rc,float radius,int color,boolean fill,Paint p){DrawRound(c,rc.left,rc.top,rc.right,rc.bottom,radius,color,fill,p);}
	     /**
	      * Draws an outer rounded rectangle, then an inner one shrunk by inset on each side with
	      * the same radius. Example: (0,0,100,50) with inset 4 gives an inner (4,4,96,46). Each
	      * color with a zero alpha byte is skipped, and nothing happens when both are.
	      */
	     static void DrawRoundDouble(Canvas c,float l,float t,float r,float b,float radius,float inset,int argb_out,int argb_in,boolean fill,Paint p){
	    	 boolean ClearOut=(argb_out&0xff000000)==0,ClearIn=(argb_in&0xff000000)==0;
	    	 if(!ClearOut||!ClearIn){
		    	 Style OldStyle=p.getStyle(),NewStyle=fill?Style.FILL:Style.STROKE; if(OldStyle!=NewStyle) p.setStyle(NewStyle);
		    	 RectF __RoundRect;synchronized(__DrawRound_Rects){if(++__DrawRound_iRect>=__DrawRound_Rects.length) __DrawRound_iRect=0;__RoundRect=__DrawRound_Rects[__DrawRound_iRect];}
		    	 __RoundRect.set(l,t,r,b);
		    	 if(!ClearOut){p.setColor(argb_out);c.drawRoundRect(__RoundRect,radius,radius,p);}
		    	 if(!ClearIn){p.setColor(argb_in);__RoundRect.inset(inset,inset);c.drawRoundRect(__RoundRect,radius,radius,p);}
		    	 if(OldStyle!=NewStyle) p.setStyle(OldStyle);
	    	 }
	     }
	     static void DrawRoundDouble(Canvas c,Rect rc,float radius,float inset,int argb_out,int argb_in,boolean fill,Paint p){DrawRoundDouble(c,rc.left,rc.top,rc.right,rc.bottom,radius,inset,argb_out,argb_in,fill,p);}
	     static void DrawRoundDouble(Canvas c,RectF rc,float radius,float inset,int argb_out,int argb_in,boolean fill,Paint p){DrawRoundDouble(c,rc.left,rc.top,rc.right,rc.bottom,radius,inset,argb_out,argb_in,fill,p);}
	   //========================================================================
	 	// 文本
	 	//========================================================================
	     static void ConfigTextPaint(Paint p,Context Ctx,boolean bold,float TextSizeInPx,int color){
	    	 // Sets stroke width 1, the color, the default typeface in bold or normal weight, and
	    	 // the size in pixels.
	    	 p.setStrokeWidth(1);
	    	 p.setColor(color);
	    	 p.setTypeface(Typeface.create(Typeface.DEFAULT,bold?Typeface.BOLD:Typeface.NORMAL));
	    	 SetTextSizeInPx(p,Ctx,TextSizeInPx);
	     }
	     static void SetTextSizeInPx(Paint p,Context Ctx,float SizeInPx){p.setTextSize(SizeInPx);}
	     /**
	      * Converts dp to pixels by display density; at density 2, 12dp becomes 24px.
	      */
	     static void SetTextSizeInDp(Paint p,Context Ctx,float SizeInDp){
	    	 DisplayMetrics dm=Ctx.getResources().getDisplayMetrics();
	    	 float SizeInPixel=SizeInDp*dm.density;
	    	 p.setTextSize(SizeInPixel);
	     }
	     static void SetTextSizeInSp(Paint p,Context Ctx,float SizeInSp){
			DisplayMetrics dm=Ctx.getResources().getDisplayMetrics();
			// scaledDensity includes the user's font-scale setting, so sp sizes follow it while dp
			// sizes do not.
			float SizeInPixel=SizeInSp*dm.scaledDensity;//sp换算为像素
	    	p.setTextSize(SizeInPixel);
	     }
	     
	     /**
	      * Uses the text size itself as the line height, not ascent plus descent.
	      */
	     static float GetTextHeight(Paint p){return p.getTextSize();}
	     /**
	      * Turns a top-edge y into a baseline y. Ascent is negative in Paint, so absolute values
	      * are used. A Y anchor shifts y by the text size, then the baseline is placed so the text
	      * size is centred within the ascent-plus-descent span. Example: size 20, ascent -18.5,
	      * descent 4.9 gives y+18.5-1.7 = y+16.8.
	      */
	     static float GetTextDrawYAnchor(float y,int Anchor,float FontAsc,float FontDsc,float FontSize){
	    	 if(FontAsc<0) FontAsc=-FontAsc;float FontSpace=FontAsc+(FontDsc<0?-FontDsc:FontDsc);
	    	 int YAnc=Anchor&YAncMask;if(YAnc!=YAnc0) y=YAnchorF(FontSize,y,YAnc);
	    	 return y=y+FontAsc-(FontSpace-FontSize)*0.5f;
	     }
	     static float GetTextDrawYAnchorEx(float y,int Anchor,Paint p){return GetTextDrawYAnchor(y,Anchor,p.ascent(),p.descent(),p.getTextSize());}
	     
	     /**
	      * Binary search over prefix lengths 1..Len for the longest prefix whose measured width
	      * fits MaxWidth; l ends as that length. Returns Pos when even the first character is too
	      * wide, and Pos when Len is 0. Example: Len 10 where six characters fit returns Pos+6.
	      */
	     static int GetTextBreakingIndex(CharSequence s,int Pos,int Len,float MaxWidth,Paint p){
	    	 //二分查找不超过MaxWidth的最长前缀，返回其结束位置
	    	 int l=0,r=Len-1;
	    	 while(l<=r){
	    		 int m=(l+r)/2;
	    		 float tw=p.measureText(s,Pos,Pos+m+1);
	    		 if(tw<=MaxWidth) l=m+1;
	    		 else r=m-1;
	    	 }
	    	 return Pos+l;
	     }
	     static int BreakText(CharSequence s,int Pos,int Len,float MaxWidth,int[] LineEnds,Paint p){return BreakTextEx(s,Pos,Len,MaxWidth,null,LineEnds,p);}
	     /**
	      * Shared buffer for hard line ends; 256 entries bounds the number of CR/LF-separated
	      * lines per call.
	      */
	     private static final int[]BreakText_CrlfLineEnds=new int[256];
	     /**
	      * Splits at hard breaks, then soft-wraps each hard line to MaxWidth, writing the
	      * exclusive end index of every visual line into LineEnds, which must be large enough. A
	      * blank hard line yields one entry at its end. When OutWidth is given, OutWidth[0]
	      * receives the widest line. Returns the number of visual lines.
	      */
	     static int BreakTextEx(CharSequence s,int Pos,int Len,float MaxWidth,float[]OutWidth,int[] LineEnds,Paint p){
	    	synchronized(BreakText_CrlfLineEnds){
		    	 int[] CrlfLineEnds=BreakText_CrlfLineEnds;
		    	 int P=Pos,LineCount=0,CrlfLineCount=SplitStringLines2(s,Pos,Len,CrlfLineEnds);float Width=0.0f;
		    	 for(int L=0;L<CrlfLineCount;L++){int E=CrlfLineEnds[L];
		    		 {for(;P<E;P++){char ch=s.charAt(P); if(!(ch=='\r'||ch=='\n'))break;}}
		    		 // A line made only of break characters still counts as one visual line ending
		    		 // at E.
		    		 if(P==E){LineEnds[LineCount++]=E;P=E;continue;}
		    		 while(P<E){int B=GetTextBreakingIndex(s,P,E-P,MaxWidth,p);if(B==P) B=P+1;
		    			 if(OutWidth!=null){float w=p.measureText(s,P,B);if(w>Width)Width=w;}
		    			 LineEnds[LineCount++]=B;P=B;
		    		 }
			    	 P=E;
		    	 }
		    	 if(OutWidth!=null) OutWidth[0]=Width;
		    	 return LineCount;
	    	 }
		 }
	     
	     /**
	      * Returns the lines as substrings. Consecutive breaks give empty strings, but a trailing
	      * break adds no empty last line: "a\n\nb\n" gives "a", "", "b". Text without a break is
	      * returned as the same String object.
	      */
	     static String[] SplitStringLines__(String s){//分割行
	      int i=0,Start=0,Len=s.length();ArrayList<String> Lines = new ArrayList<String>(20);
	      while(i<Len){char ch=s.charAt(i);
	     	 if(ch=='\r'||ch=='\n'){
	     		 Lines.add(s.substring(Start,i));
	     		 ++i;if(ch=='\r'&&i<Len&&s.charAt(i)=='\n') i++;
	     		 Start=i;continue;
	     	 }
	     	 i++;
	      }
	      if(i>Start) Lines.add(Start==0?s:s.substring(Start,i));
	      return Lines.toArray(new String[Lines.size()]);
	     }
	     /**
	      * Same split written into a caller-supplied array, which must have room for every line;
	      * returns the count.
	      */
	     static int SplitStringLines__(String s,String[] Lines){//分割行
	      int NumLine=0,i=0,Start=0,Len=s.length();
	      while(i<Len){char ch=s.charAt(i);
	     	 if(ch=='\r'||ch=='\n'){
	     		 Lines[NumLine++]=s.substring(Start,i);
	     		 ++i;if(ch=='\r'&&i<Len&&s.charAt(i)=='\n') i++;
	     		 Start=i;continue;
	     	 }
	     	 i++;
	      }
	      if(i>Start) Lines[NumLine++]=(Start==0?s:s.substring(Start,i));
	      return NumLine;
	     }
	     
		 /**
		  * Shared scratch of 128 ends, which bounds the line count for the allocating overload.
		  */
		 private static final int[] SplitStringLines2_LineEnds=new int[128];
	     /**
	      * Returns a freshly sized copy, so the caller's array is its own even though the shared
	      * buffer is reused.
	      */
	     static int[] SplitStringLines2(CharSequence s){return SplitStringLines2(s,0,s.length());}//断点线
		/**
		 * Len is compared with the absolute index i, so it acts as an exclusive end index; it
		 * equals a length only when Pos is 0.
		 */
		static int[] SplitStringLines2(CharSequence s,int Pos,int Len){
			synchronized(SplitStringLines2_LineEnds){
				int[] LineEnds=SplitStringLines2_LineEnds;int NumLine=0,i=Pos;
				while(i<Len){char ch=s.charAt(i);
					if(ch=='\r'||ch=='\n'){
						// Records the index of the break character, which is the exclusive end of
						// the line's text, then skips a CRLF pair. Example: "ab\r\ncd" gives ends
						// {2, 6}.
						LineEnds[NumLine++]=i;
						++i;if(ch=='\r'&&i<Len&&s.charAt(i)=='\n') i++;
						Pos=i;continue;
					}
					i++;
				}
				if(i>Pos) LineEnds[NumLine++]=i;

				int[] LineEndsPacked=new int[NumLine];memcpy_num(LineEndsPacked,LineEnds,NumLine);
				return LineEndsPacked;
			}
		}
	     
		static int SplitStringLines2(CharSequence s,int[] LineEnds){return SplitStringLines2(s,0,s.length(),LineEnds);}//断点线
		/**
		 * Same split written into the caller's array without the shared buffer; returns the count.
		 */
		static int SplitStringLines2(CharSequence s,int Pos,int Len,int[] LineEnds){
			int NumLine=0,i=Pos;
			while(i<Len){char ch=s.charAt(i);
				if(ch=='\r'||ch=='\n'){
					LineEnds[NumLine++]=i;
					++i;if(ch=='\r'&&i<Len&&s.charAt(i)=='\n') i++;
					Pos=i;continue;
				}
				i++;
			}
			if(i>Pos) LineEnds[NumLine++]=i;//最后一行的结束位置
			return NumLine;
		}
	     
	     /**
	      * 128 shared line slots, which bounds the number of lines DrawTextMulti__ can split.
	      */
	     private static final String[] LinesForMultilineText=new String[128];
		 /**
		  * The lock keeps the shared slots intact from splitting until drawing has read them.
		  */
		 static void DrawTextMulti__(Canvas c,float x,float y,int Anchor,String Text,float SpacingRatio,Paint p){
			 synchronized(LinesForMultilineText){
				 String[] Lines=LinesForMultilineText;//共用的行缓冲
				 int NumLine=SplitStringLines__(Text,Lines);
				 DrawTextMulti(c,x,y,Anchor,Lines,NumLine,SpacingRatio,p);
			 }
		 }
		 /**
		  * Stacks lines with spacing Height*SpacingRatio; the last line adds only its height.
		  * Example: 3 lines of 20 with ratio 1.5 give 2*30+20 = 80. Alignment is forced to LEFT
		  * and each line's x is shifted by its measured, rounded width, and the paint's alignment
		  * is restored afterwards.
		  */
		 static void DrawTextMulti__(Canvas c,float x,float y,int Anchor,String[] Lines,float SpacingRatio,Paint p){
			Align OldAlign=p.getTextAlign();p.setTextAlign(Paint.Align.LEFT);
			float Height=GetTextHeight(p),Spacing=Height*SpacingRatio;
			float TotalHeight=Lines.length*Spacing-(Spacing-Height);
			y=YAnchorF(TotalHeight,y,Anchor);
			y=GetTextDrawYAnchor(y,YAnc0,p.ascent(),p.descent(),p.getTextSize());
			int XAnc=Anchor&XAncMask;
			for(String Line:Lines){float x_=x;if(XAnc!=XAnc0) x_=XAnchorF(Math.round(p.measureText(Line,0,Line.length())),x_,Anchor);if(Line.length()>0) c.drawText(Line,x_,y,p);y+=Spacing;}
			p.setTextAlign(OldAlign);
		}

		/**
		 * Shared buffer for wrapped line ends; 128 entries bounds the wrapped line count.
		 */
		private static final int[] DrawTextMultiRect_LineEnds=new int[128];
		/**
		 * When true, its initial value, Paint's own LEFT, CENTER or RIGHT alignment positions each
		 * line; otherwise each line's width is measured and x is computed by hand.
		 */
		private static boolean DrawTextMultiRect_UseApiAlignH=true;
		 static void DrawTextMultiRect(Canvas c,float l,float t,float r,float b,int Anchor,CharSequence Text,float SpacingRatio,Paint p){
			 DrawTextMultiRect(c,l,t,r,b,Anchor,Text,0,Text.length(),SpacingRatio,p);
		 }
		 
		 /**
		  * Wraps text to the width r-l, places the block vertically in t..b by the Y anchor and
		  * each line horizontally by the X anchor. Block height is (LineCount-1)*spacing+size;
		  * example: 3 lines of size 20 with spacing 24 give 68, so centred in 0..100 the top is at
		  * 16. Lines are not clipped to the rectangle.
		  */
		 static void DrawTextMultiRect(Canvas c,float l,float t,float r,float b,int Anchor,CharSequence Text,int Pos,int Len,float SpacingRatio,Paint p){
			 synchronized(DrawTextMultiRect_LineEnds){
				Align OldAlign=p.getTextAlign();
				float TextSize=GetTextHeight(p),TextSpacing=TextSize*SpacingRatio;
				int LineCount=BreakText(Text,Pos,Len,r-l,DrawTextMultiRect_LineEnds,p);//换行
				float TextH=(LineCount-1)*TextSpacing+TextSize;
				int XAnc=Anchor&XAncMask,YAnc=Anchor&YAncMask;
				 float TextX=0,TextY;
				 if(YAnc==YAnc0) TextY=t;
				 else if(YAnc==YAncH) TextY=(t+b)*0.5f-0.5f*TextH;
				 else/*YAnc==YAnc1*/ TextY=b-TextH;
				 TextY=GetTextDrawYAnchor(TextY,YAnc0,p.ascent(),p.descent(),p.getTextSize());//得到文字基线位置
				 Align AlignX=null;
				 if(DrawTextMultiRect_UseApiAlignH){
					 if(XAnc==XAnc0){AlignX=Align.LEFT;TextX=l;}
					 else if(XAnc==XAncH){AlignX=Align.CENTER;TextX=(l+r)*0.5f;}
					 else{AlignX=Align.RIGHT;TextX=r;}
					 p.setTextAlign(AlignX);
				 }
				 else p.setTextAlign(Align.LEFT);//内部设置文本对齐
				 for(int L=0;L<LineCount;L++){int End=DrawTextMultiRect_LineEnds[L];
					 {for(;Pos<End;Pos++){char ch=Text.charAt(Pos); if(!(ch=='\r'||ch=='\n'))break;}}
					 if(Pos<End){//空行不绘制
						 if(!DrawTextMultiRect_UseApiAlignH){
							 if(XAnc==XAnc0) TextX=l;
							 else{float TextW=p.measureText(Text,Pos,End);
								 if(XAnc==XAncH) TextX=0.5f*(l+r)-0.5f*TextW;
								 else/*XAnc==XAnc1*/ TextX=r-TextW;
							 }
						 }
						 c.drawText(Text,Pos,End,TextX,TextY,p);
					 }
					 // Spacing is added even for blank lines, so empty lines keep their vertical
					 // space.
					 Pos=End;TextY+=TextSpacing;
				 }
				 p.setTextAlign(OldAlign);
			 }
		}
		
		private static final int[] DrawTextMulti2_LineEnds=new int[128];
		private static boolean DrawTextMulti2_UseApiAlignH=true;
		 /**
		  * Splits into the shared line-end buffer inside its lock and draws from it.
		  */
		 static void DrawTextMulti2(Canvas c,float x,float y,int Anchor,CharSequence Text,float SpacingRatio,Paint p){
			 synchronized(DrawTextMulti2_LineEnds){
				 int[] LineEnds=DrawTextMulti2_LineEnds;//共用的行缓冲
				 int NumLine=SplitStringLines2(Text,LineEnds);
				 DrawTextMulti2(c,x,y,Anchor,Text,LineEnds,NumLine,SpacingRatio,p);
			 }
		 }
		/**
		 * LineEnds must be exclusive ends counted from index 0 of Text, as SplitStringLines2
		 * produces them. Characters come from CachedCharArray, so the same String drawn every
		 * frame reuses one char array. The paint's alignment is changed only when it differs and
		 * restored afterwards.
		 */
		static void DrawTextMulti2(Canvas c,float x,float y,int Anchor,CharSequence Text,int[] LineEnds,int LineCount,float SpacingRatio,Paint p){
			Align OldAlign=p.getTextAlign();
			float Height=GetTextHeight(p),Spacing=Height*SpacingRatio;
			float TotalHeight=LineCount*Spacing-(Spacing-Height);
			y=YAnchorF(TotalHeight,y,Anchor);
			y=GetTextDrawYAnchor(y,YAnc0,p.ascent(),p.descent(),p.getTextSize());
			int XAnc=Anchor&XAncMask;
			Align AlignX=null;
			 if(DrawTextMulti2_UseApiAlignH){AlignX=XAnc==XAnc0?Align.LEFT:(XAnc==XAncH?Align.CENTER:Align.RIGHT);}
			 else AlignX=Align.LEFT;
			 if(OldAlign!=AlignX) p.setTextAlign(AlignX);
			 char[] Chars=CachedCharArray.Get(Text);
			int Pos=0;
			for(int iLine=0;iLine<LineCount;iLine++){int End=LineEnds[iLine];
				{for(;Pos<End;Pos++){char ch=Chars[Pos]; if(!(ch=='\r'||ch=='\n'))break;}}//跳过换行符
				if(Pos<End){//空行不绘制
					if(DrawTextMulti2_UseApiAlignH) c.drawText(Chars,Pos,End-Pos,x,y,p);
					else{
						float x_=x;if(XAnc!=XAnc0) x_=XAnchorF(Math.round(p.measureText(Chars,Pos,End-Pos)),x_,Anchor);
						c.drawText(Chars,Pos,End-Pos,x_,y,p);
					}
				}
				Pos=End;y+=Spacing;
			}
			if(OldAlign!=AlignX) p.setTextAlign(OldAlign);
		}
		 /**
		  * Draws pre-split lines; empty lines are skipped but still advance y. Uses the same
		  * alignment switch as DrawTextMulti2.
		  */
		 static void DrawTextMulti(Canvas c,float x,float y,int Anchor,String[] Lines,int LineCount,float SpacingRatio,Paint p){
			Align OldAlign=p.getTextAlign();
			float Height=GetTextHeight(p),Spacing=Height*SpacingRatio;
			float TotalHeight=LineCount*Spacing-(Spacing-Height);
			y=YAnchorF(TotalHeight,y,Anchor);
			y=GetTextDrawYAnchor(y,YAnc0,p.ascent(),p.descent(),p.getTextSize());
			int XAnc=Anchor&XAncMask;
			if(DrawTextMulti2_UseApiAlignH){Align AlignX=XAnc==XAnc0?Align.LEFT:(XAnc==XAncH?Align.CENTER:Align.RIGHT);p.setTextAlign(AlignX);}
			else p.setTextAlign(Align.LEFT);
			for(int iLine=0;iLine<LineCount;iLine++){String Line=Lines[iLine];
				if(Line.length()>0){
					if(DrawTextMulti2_UseApiAlignH) c.drawText(Line,x,y,p);
					else{float x_=x;if(XAnc!=XAnc0) x_=XAnchorF(Math.round(p.measureText(Line,0,Line.length())),x_,Anchor);
						c.drawText(Line,x_,y,p);
					}
				}
				y+=Spacing;
			}
			p.setTextAlign(OldAlign);
		}
		
		private static boolean DrawTextSingle_UseApiAlignH=true;
		 static void DrawTextSingle(Canvas c,float x,float y,int Anchor,String Text,Paint p){DrawTextSingle(c,x,y,Anchor,Text,0,Text.length(),p);}
		 /**
		  * Len is a count here: the drawn range is Pos to Pos+Len. The Y anchor uses the text size
		  * as the box height; an empty Text draws nothing.
		  */
		 static void DrawTextSingle(Canvas c,float x,float y,int Anchor,String Text,int Pos,int Len,Paint p){
			if(Text.length()>0){
				Align OldAlign=p.getTextAlign();
				float Height=GetTextHeight(p);
				y=YAnchorF(Height,y,Anchor);
				y=GetTextDrawYAnchor(y,YAnc0,p.ascent(),p.descent(),p.getTextSize());
				int XAnc=Anchor&XAncMask;float TextX=x;
				if(DrawTextSingle_UseApiAlignH){Align AlignH=XAnc==XAnc0?Align.LEFT:(XAnc==XAncH?Align.CENTER:Align.RIGHT);p.setTextAlign(AlignH);}
				else{p.setTextAlign(Align.LEFT);if(XAnc!=XAnc0) TextX=XAnchorF(Math.round(p.measureText(Text,Pos,Pos+Len)),x,Anchor);}
				c.drawText(Text,Pos,Pos+Len,TextX,y,p);
				p.setTextAlign(OldAlign);
			}
		}
		
		/**
		 * While false, its initial value, positioned text is drawn one character at a time with
		 * drawText.
		 */
		private static boolean DrawPosText_UseApi=false;
		 static void DrawPosText(Canvas c,String s,float[] xy,Paint p){if(DrawPosText_UseApi) c.drawPosText(s,xy,p);else DrawPosText(c,s,0,s.length(),xy,p);}//直接绘制行
		 /**
		  * xy holds one x,y pair per drawn character, indexed from 0 rather than from pos, so it
		  * needs 2*len floats.
		  */
		 static void DrawPosText(Canvas c,char[] chars,int pos,int len,float[] xy,Paint p){if(DrawPosText_UseApi) c.drawPosText(chars,pos,len,xy,p);else for(int i=0;i<len;i++){c.drawText(chars, pos+i, 1, xy[i+i+0],xy[i+i+1], p);};}//直接绘制行
		 static void DrawPosText(Canvas c,CharSequence cs,int pos,int len,float[] xy,Paint p){
			// In API mode a whole String passes straight through; any other sequence or sub-range
			// is converted to a char array through the cache.
			if(DrawPosText_UseApi){if(cs instanceof String&&pos==0&&len==cs.length()) DrawPosText(c,(String)cs,xy,p);else DrawPosText(c,CachedCharArray.Get(cs),pos,len,xy,p);}
			else for(int i=0;i<len;i++){c.drawText(cs, pos+i, pos+i+1, xy[i+i+0],xy[i+i+1], p);};
		 }//直接绘制行
		 
		 /**
		  * Fixed-capacity cache from source objects to converted objects, keyed by equals and
		  * hashCode. Entries are kept in insertion order in two parallel arrays, with a map from
		  * key to slot. When full, the oldest CutRes entries are dropped and the rest shifted
		  * down: with 1024 and 256, 768 entries remain and each index drops by 256.
		  */
		 static class CachedResource<TSrc,TCvt>{
			/**
			 * Produces the converted object for a source object; called once per cached key, and
			 * on every call for mutable sequences.
			 */
			interface ResourceConverter{
				Object Convert(Object SrcObj);
			}
			ResourceConverter Converter;
			Object[] SrcObjs,CvtObjs;
			/**
			 * RstRes is the number of entries kept after an eviction.
			 */
			int NumObjs,MaxRes,CutRes,RstRes;
			HashMap<Object,Integer> Indices;
			CachedResource(ResourceConverter Converter,int MaxRes,int CutRes){
				this.Converter=Converter;
				this.MaxRes=MaxRes;this.CutRes=CutRes;this.RstRes=MaxRes-CutRes;
				SrcObjs=new Object[MaxRes];
				CvtObjs=new Object[MaxRes];
				NumObjs=0;
				Indices=new HashMap<Object,Integer>(MaxRes);
			}
			void Clear(){
				Arrays.fill(SrcObjs,null);Arrays.fill(CvtObjs,null);
				NumObjs=0;Indices.clear();
			}
			TCvt Get(TSrc SrcObj){
				// Mutable character sequences are converted on every call, since their contents
				// may change between calls.
				if(SrcObj instanceof CharSequence&&!(SrcObj instanceof String)) return (TCvt)Converter.Convert(SrcObj);
				// Equal Strings share one entry because the map compares by equals.
				Integer IndexValue=Indices.get(SrcObj);
				Object CvtObj;
				if(IndexValue!=null) CvtObj=CvtObjs[IndexValue.intValue()];
				else{
					if(NumObjs==MaxRes){//缓存已满时丢弃最早的CutRes项
						// Evicted keys are marked -1 in the old map, then a new map is built from
						// the surviving keys with their indices moved down by CutRes.
						Integer InvalidIndex=-1;
						for(int i=0;i<CutRes;i++) Indices.put(SrcObjs[i], InvalidIndex);
						HashMap<Object,Integer> NewIndices=new HashMap<Object,Integer>(MaxRes);
						for(int i=0;i<MaxRes;i++) {Integer OldIndexValue=Indices.get(SrcObjs[i]);if(InvalidIndex.equals(OldIndexValue)) continue;NewIndices.put(SrcObjs[i],OldIndexValue-CutRes);}Indices=NewIndices;
						// Shifts the surviving entries to the front and nulls the freed tail slots
						// so evicted objects are no longer referenced.
						System.arraycopy(SrcObjs,CutRes,SrcObjs,0,RstRes);System.arraycopy(CvtObjs,CutRes,CvtObjs,0,RstRes);
						for(int i=RstRes;i<MaxRes;i++){SrcObjs[i]=null;CvtObjs[i]=null;}NumObjs=RstRes;
					}
					CvtObj=Converter.Convert(SrcObj);
					// The new entry is appended at the next free slot and indexed in the map.
					SrcObjs[NumObjs]=SrcObj;CvtObjs[NumObjs]=CvtObj;Indices.put(SrcObj,NumObjs);NumObjs++;
				}
				return (TCvt)CvtObj;
			}
		 }
		 /**
		  * Makes a new char array: String.toCharArray for Strings, bulk getChars when the sequence
		  * supports it, otherwise a charAt loop.
		  */
		 private static CachedResource.ResourceConverter CharSequenceToCharArrayConverter=new CachedResource.ResourceConverter(){
			@Override public Object Convert(Object SrcObj) {
				CharSequence Seq=(CharSequence)SrcObj;
				char[] Buf;
				if(Seq instanceof String) Buf=((String)Seq).toCharArray();
				else if(SrcObj instanceof GetChars){int len=Seq.length();Buf=new char[len];((GetChars)Seq).getChars(0,len,Buf,0);}
				else {int len=Seq.length();Buf=new char[len];for(int i=0;i<len;i++) Buf[i]=Seq.charAt(i);}
				return Buf;
			}
		 };
		 /**
		  * Cache holds up to 1024 arrays and drops the oldest 256 when full.
		  */
		 private final static int MaxCachedCharArray=1024,CutCachedCharArray=256;
		 static CachedResource<CharSequence,char[]> CachedCharArray=new CachedResource<CharSequence,char[]>(CharSequenceToCharArrayConverter,MaxCachedCharArray,CutCachedCharArray);
		//========================================================================
	 	// 位图
	 	//========================================================================
	     static void DrawBitmap(Canvas c,Bitmap bmp,Paint p,float x,float y,int Anchor){
	    	 // The offset is computed in int arithmetic before subtraction, so a centre anchor on
	    	 // an odd width rounds the half width down.
	    	 c.drawBitmap(bmp,x-bmp.getWidth()*((Anchor&XAncMask)>>>XAncShift)/2,y-bmp.getHeight()*((Anchor&YAncMask)>>>YAncShift)/2,p);
	     }
	     /**
	      * Places the point at fractions (OriginX, OriginY) of the bitmap on (x,y); the bitmap is
	      * rotated by Angle degrees about that point and then scaled along the canvas axes. Only
	      * the matrix is saved and restored, so later drawing on the canvas is not transformed.
	      */
	     static void DrawBitmapXformEx(Canvas c,Bitmap bmp,Paint p,float x,float y,float OriginX,float OriginY,float ScaleX,float ScaleY,float Angle){
	    	 int bw=bmp.getWidth(),bh=bmp.getHeight();
	    	 c.save(Canvas.MATRIX_SAVE_FLAG);
	    	 c.translate(x,y);
	    	 if(ScaleX!=1f||ScaleY!=1f) c.scale(ScaleX,ScaleY);
	    	 if(Angle!=0f) c.rotate(Angle);
	    	 c.drawBitmap(bmp,-bw*OriginX,-bh*OriginY,p);
	    	 c.restore();
	     }
	     static void DrawBitmapXform(Canvas c,Bitmap bmp,Paint p,float x,float y,float ScaleX,float ScaleY,float Angle){DrawBitmapXformEx(c,bmp,p,x,y,0.5f,0.5f,ScaleX,ScaleY,Angle);}
	     
	     /**
	      * Copies the destination into the temporary bitmap inside the clip rectangle at full
	      * opacity. The caller then draws on cTmp, and DrawMixedEndEx blends the temporary bitmap
	      * back into the same rectangle with LerpAlpha, so partial alpha fades between the old and
	      * new content.
	      */
	     static void DrawMixedBeginEx(Canvas cDst,Bitmap bDst,Canvas cTmp,Bitmap bTmp,Paint p,int l,int t,int r,int b){
	    	 p.setAlpha(255);
	    	 cTmp.save(Canvas.CLIP_SAVE_FLAG);cTmp.clipRect(l,t,r,b);cTmp.drawBitmap(bDst,0,0,p);
	    	 cTmp.restore();
	     }
	     static void DrawMixedBegin(Canvas cDst,Bitmap bDst,Canvas cTmp,Bitmap bTmp,Paint p){
	    	 p.setAlpha(255);
	    	 cTmp.drawBitmap(bDst,0,0,p);
	     }
	     static void DrawMixedEndEx(Canvas cDst,Bitmap bDst,Canvas cTmp,Bitmap bTmp,Paint p,int l,int t,int r,int b,int LerpAlpha){
	    	 p.setAlpha(LerpAlpha);
	    	 cDst.save(Canvas.CLIP_SAVE_FLAG);cDst.clipRect(l,t,r,b);cDst.drawBitmap(bTmp,0,0,p);
	    	 cDst.restore();
	     }
	     /**
	      * An alpha of 0 skips drawing; 255 replaces the destination with the temporary bitmap.
	      */
	     static void DrawMixedEnd(Canvas cDst,Bitmap bDst,Canvas cTmp,Bitmap bTmp,Paint p,int LerpAlpha){
	    	 if(LerpAlpha>0){
	    		 p.setAlpha(LerpAlpha);
	    		 cDst.drawBitmap(bTmp,0,0,p);
	    	 }
	     }
	     /**
	      * Cols and Rows count vertices, so the mesh has Cols-1 by Rows-1 cells and Coords must
	      * hold Cols*Rows x,y pairs. With no color array the vertices are not tinted.
	      */
	     static void DrawBitmapMesh(Canvas c_,Bitmap bmp,int Cols,int Rows,float[] Coords,Paint p){
	    	 int[] colors=null;
	    	 c_.drawBitmapMesh(bmp,Cols-1,Rows-1,Coords,0,colors,0,p);//网格线
	     }
	     
	   //========================================================================
	 	// Color
	 	//========================================================================
	     static void RGB2HSL(int rgb,double[] hsl){
	    	 // Writes hue, saturation and lightness as fractions in [0,1]; hue is a fraction of
	    	 // the full circle and alpha is ignored. Example: pure red gives (0,1,0.5) and pure
	    	 // green gives hue 1/3.
	    	 double r=Color.red(rgb)/255.0;
	    	 double g=Color.green(rgb)/255.0;
	    	 double b=Color.blue(rgb)/255.0;
	    	 double h,s,l,max=Math.max(Math.max(r,g),b),min=Math.min(Math.min(r,g),b);
	    	 l=(max+min)*0.5;
	    	 if(max==min) h=s=0.0;
	    	 else{
	    		double d=max-min;
	    		s=l>0.5?(d/(2.0-(max+min))):(d/(max+min));
	    		// When red is the maximum and green is below blue, adding 6 moves the negative
	    		// sector into 5..6 so hue stays in [0,1] after dividing by 6.
	    		h=max==r?((g-b)/d+(g<b?6:0)):(max==g?((b-r)/d+2.0f):((r-g)/d+4.0));
	    		h/=6.0;
	    	}
	    	hsl[0]=h;hsl[1]=s;hsl[2]=l;
	     }

	   	 /**
	   	  * Wraps t into [0,1], then returns a piecewise ramp: rising from p to q over the first
	   	  * sixth, q up to one half, falling back to p by two thirds, then p.
	   	  */
	   	 private static double __Hue2RGB(double p,double q,double t){
	   	 	if(t<0.0)t+=1.0;
	    	if(t>1.0)t-=1.0;
	    	if(t<_1_d_6)return p+(q-p)*6.0*t;
	    	if(t<_1_d_2)return q;
	    	if(t<_2_d_3)return p+(q-p)*(_2_d_3-t)*6.0;
	    	return p;
	   	}
	    /**
	     * Inverse of RGB2HSL; zero saturation gives grey. Red, green and blue sample the hue ramp
	     * at h+1/3, h and h-1/3. Example: h 0, s 1, l 0.5 gives q 1, p 0 and the color (255,0,0).
	     */
	    static int HSL2RGB(double h,double s,double l,int alpha){
	    	 double r,g,b;
		   	 if(s==0.0)r=g=b=l;
		   	 else{
		    	 double q=l<0.5?l*(1.0+s):l+s-l*s,p=2.0*l-q;
		    	 r=__Hue2RGB(p,q,h+1.0/3.0);
		    	 g=__Hue2RGB(p,q,h);
		    	 b=__Hue2RGB(p,q,h-1.0/3.0);
		   	}
		   	r=255.0*r;g=255.0*g;b=255.0*b;
	    	return Color.argb(alpha,(int)Math.round(r),(int)Math.round(g),(int)Math.round(b));
	     }
	   //========================================================================
	 	// ZIP
	 	//========================================================================
	     private static int CodeZip_TempBufferSize=8192;
	     /**
	      * Encode deflates into the zlib format in 8 KB chunks; decode inflates the result. Output
	      * buffers are sized from the input length as a starting guess.
	      */
	     static byte[] CodeZip(byte[] buf,boolean encode) throws Exception{
	    	 if(encode){
			     Deflater d=new Deflater();d.setInput(buf);d.finish();
			     ByteArrayOutputStream baos=new ByteArrayOutputStream(buf.length);
			     byte[] tmp=new byte[CodeZip_TempBufferSize];
			     while(!d.finished()){int byteCount=d.deflate(tmp);baos.write(tmp,0, byteCount);}
			     d.end();baos.close();buf=baos.toByteArray();
	    	 }
	    	 else{
	    	     Inflater d=new Inflater();d.setInput(buf);
	    	     ByteArrayOutputStream baos=new ByteArrayOutputStream(buf.length);
	    	     byte[] tmp=new byte[CodeZip_TempBufferSize];
	    	     // Zero output while the inflater needs more input or a dictionary means the data
	    	     // ended early; throwing prevents an endless loop. end() in finally releases the
	    	     // inflater's native memory on both paths.
	    	     try{while(!d.finished()){int byteCount=d.inflate(tmp);if(byteCount==0&&(d.needsInput()||d.needsDictionary())) throw new DataFormatException("Incomplete compressed data");baos.write(tmp,0, byteCount);}}
	    	     finally{d.end();}
	    	     baos.close();buf=baos.toByteArray();
	    	 }
	    	 return buf;
	     }

	 	 /**
	 	  * Reversible byte transform applied in place; the same array is returned. The key is
	 	  * uid's bytes in the platform default charset, each inverted; encode adds key[i % key
	 	  * length] to each byte modulo 256 and decode subtracts it, so decoding with the same uid
	 	  * restores the input.
	 	  */
	 	 static byte[] CodeUid(String uid,byte[] buf,boolean encode){
	 		byte[] ubuf=uid.getBytes();
	 		int ulen=ubuf.length;
	 		// 1st Op
	 		for(int i=0;i<ulen;i++) ubuf[i]=(byte)(ubuf[i]^0xFF);
	 		// 2nd Op
	 		if(encode) for(int i=0;i<buf.length;i++) buf[i]=(byte)(buf[i]+ubuf[i%ulen]);
	 		else for(int i=0;i<buf.length;i++) buf[i]=(byte)(buf[i]-ubuf[i%ulen]);
	 		
	 		return buf;
	 	}
	   //========================================================================
	 	// 文件
	 	//========================================================================
		static byte[] ReadFully(InputStream is)throws Exception{
			// Reads in chunks until the end of the stream; available() only sizes the first buffer.
			int avail=is.available();
			// The stream is not closed here; the caller keeps ownership.
			ByteArrayOutputStream baos=new ByteArrayOutputStream(avail>0?avail:CodeZip_TempBufferSize);
			byte[] buf=new byte[CodeZip_TempBufferSize];int n;
			while((n=is.read(buf))!=-1) baos.write(buf,0,n);
			buf=baos.toByteArray();
			return buf;
		}
		
	     /**
	      * The stream is closed in finally on success and failure alike.
	      */
	     static byte[] Read(File _File)throws Exception{
			byte[] buf; InputStream is = null;
			try{ is=new FileInputStream(_File);buf=ReadFully(is);}finally{ForceClose(is);}
			return buf;
		}
		
		/**
		 * Decodes as UTF-8, unlike GetResourceString, which uses the platform default charset.
		 */
		static String ReadString(File _File)throws Exception{return new String(Read(_File),"UTF-8");}
		
		/**
		 * Append true adds to the end of an existing file; false truncates it first. The stream is
		 * closed in finally.
		 */
		static void WriteEx(boolean Append,File _File,byte[] buf)throws Exception{
	    	 OutputStream os=null;
	    	 try{os=new FileOutputStream(_File,Append);os.write(buf);}finally{ForceClose(os);}
	    }
	    
	     static void Write(File _File,byte[] buf)throws Exception{WriteEx(false,_File,buf);}
	     static void Append(File _File,byte[] buf)throws Exception{WriteEx(true,_File,buf);}
	     
	     static void WriteStringEx(boolean Append,File _File,String str)throws Exception{WriteEx(Append,_File,str.getBytes("UTF-8"));}
	     static void WriteString(File _File,String str)throws Exception{WriteStringEx(false,_File,str);}
	     static void AppendString(File _File,String str)throws Exception{WriteStringEx(true,_File,str);}
	     
	     /**
	      * Ignores null and swallows close errors, so a failing close in a finally block cannot
	      * replace the exception already in flight.
	      */
	     static void ForceClose(Closeable c){try{if(c!=null)c.close();}catch(Exception e){}}
	   //========================================================================
	 	// BigDecimal
	 	//========================================================================
	     static String BigDecimalToBaseString(BigDecimal BigVal,int Base){
	    	 final BigDecimal BigOne=BigDecimal.ONE,BigDiv=BigDecimal.valueOf(Base);
			StringBuilder rsb=new StringBuilder();
			int digit;
			while(BigVal.compareTo(BigOne)>=0){
				 digit=BigVal.remainder(BigDiv).intValue();
				 BigVal=BigVal.divideToIntegralValue(BigDiv);
				 char ch=digit<10?(char)(digit+'0'):(char)(digit-10+'a');
				 rsb.append(ch);
			}
			String S=rsb.reverse().toString();
	    	return S;
	     }
	     /**
	      * Horner's method: each valid digit multiplies the total by Base and adds itself. Letters
	      * are case-insensitive, and characters that are not digits below Base are skipped, so
	      * "1-f" in base 16 gives 31. Empty input gives zero.
	      */
	     static BigDecimal BigDecimalFromBaseString(CharSequence Str,int Base){
			BigDecimal BigVal=BigDecimal.ZERO;
			int len=Str.length();if(len==0) return BigVal;
			BigDecimal BigMul=BigDecimal.valueOf(Base);
			for(int i=0;i<len;++i){
				char ch=Str.charAt(i);int digit;
				if(ch>='0'&&ch<='9') digit=ch-'0';
				else{int lch=ch|0x20;if(lch>='a'&&lch<='z') digit=(ch|0x20)-'a'+10;else digit=-1;}
				if(digit>=0&&digit<Base){BigVal=BigVal.multiply(BigMul);BigVal=BigVal.add(BigDecimal.valueOf(digit));}
			}
	    	return BigVal;
	     }
	    /**
	     * Expects lowercase hex digits and produces letters 'a' to 'p'. Each output nibble is
	     * ~(previous + digit) & 15, seeded with Len & 15, and decoding inverts this with the
	     * previous encoded nibble. Example: Len 16 and first digit '3' give ~3 & 15 = 12, written
	     * as 'm'; decoding 'm' gives (3 + 16 - 0) & 15 = 3.
	     */
	    static String CodeUUID_L1(String UUID,boolean Encode){
			int Len=UUID.length();
			StringBuilder sb=new StringBuilder(Len);
			int Old=(Len&15),Now;//每一位的变换依赖前一位
			if(Encode) for(int i=0;i<Len;++i){char ch=UUID.charAt(i);Now=ch>='0'&&ch<='9'?(ch-'0'):(10+ch-'a');Now=~((Old+Now)&15)&15;Old=Now;sb.append((char)('a'+Now));}
			else for(int i=0;i<Len;++i){char ch=UUID.charAt(i);int _Now=ch-'a';Now=((~_Now&15)+16-Old)&15;if(Now<10) ch=(char)('0'+Now);else ch=(char)('a'+Now-10);sb.append(ch);Old=_Now;}
			return sb.toString();
	    }
	    /**
	     * Encode prefixes the length as two hex digits, reverses the string, reads it as a base-20
	     * number and writes that in base 16. Decode reverses each step. The reversal moves the
	     * ID's trailing zeros to the most significant end, where the numeric conversion drops
	     * them, while the length prefix lands at the least significant end and survives; decode
	     * uses it to pad the zeros back.
	     */
	    static String CodeUUID_L2(String UUID,boolean Encode){
	    	 if(Encode){
				 String LenHex=String.format(java.util.Locale.US,"%02x",UUID.length());
				 String FwdHex=LenHex+UUID;
				 StringBuilder RffHex=new StringBuilder(FwdHex).reverse();
				 BigDecimal BigDecimal=BigDecimalFromBaseString(RffHex.toString(),20);
				 UUID=BigDecimalToBaseString(BigDecimal,16);
	    	 }else{
	    		 BigDecimal BigDecimal=BigDecimalFromBaseString(UUID,16);
	    		 String RevHex=BigDecimalToBaseString(BigDecimal,20);
	    		 String FwdHex=new StringBuilder(RevHex).reverse().toString();
	    		 String LenHex=FwdHex.substring(0,2);UUID=FwdHex.substring(2);
	    		 int Len=Integer.parseInt(LenHex,16),LenNoEz=UUID.length();
	    		 if(LenNoEz==Len)TLog.v("LEN_EQ");
	    		 else{
	    			 StringBuilder sb=new StringBuilder(Len);
	    			 sb.append(UUID);
	    			 int NumEz=Len-LenNoEz;
	    			 TLog.v("LEN_NEQ, Req="+Len+", Now="+LenNoEz+", Add="+NumEz);
	    			 for(int i=0;i<NumEz;i++)sb.append('0');
	    			 UUID=sb.toString();
	    		 }
	    	 }
	    	 return UUID;
	    }
	    /**
	     * Normalizes an ID to lowercase hex digits: characters other than letters and digits are
	     * dropped, while any letter from 'g' to 'z' rejects the ID. Null, the literal "null", one
	     * fixed constant ID and IDs with no nonzero digit return null. With Decimal set and no hex
	     * letters the digits are read as a decimal number and rewritten in hex, so "12-34" becomes
	     * "4d2"; without it, "1234".
	     */
	    static String CorrectUUID(String UUID,boolean Decimal){
	   	 if(UUID==null) return null;
	   	 if("9774d56d682e549c".equals(UUID)) return null;//不能够识别的
	   	 if("null".equals(UUID)) return null;
	   	 int Len=UUID.length();
	   	 boolean HasNonZeros=false,HasHexChars=false;
	   	 StringBuilder sb=new StringBuilder(32);
	   	 
	   	 int zd=(int)'0',zu=(int)'9',ld=(int)'a',lu=(int)'f';
	   	 for(int i=0;i<Len;++i){char ch=UUID.charAt(i);
	   		 boolean IsNumeral=(ch>=zd&&ch<=zu);if(!IsNumeral) ch|=0x20;
	   		 if(IsNumeral||(ch>=ld&&ch<=lu)){
	   			if(!HasNonZeros&&ch!='0') HasNonZeros=true;if(!HasHexChars&&!IsNumeral) HasHexChars=true;
	   			sb.append(ch);
	   		 }else if(ch>=ld&&ch<=(int)'z') return null;
	   	 }if(!HasNonZeros) return null;
	   	 UUID=sb.toString();
	   	 if(Decimal&&!HasHexChars) return BigDecimalToBaseString(new BigDecimal(UUID),16);
	   	 return UUID;
	    }
		static String GetUUID(Context context){return GetUUIDEx(context, 2);}
	    /**
	     * Reads the platform ANDROID_ID and normalizes it; level 0 returns it as is, level 1
	     * applies CodeUUID_L1 and any higher level CodeUUID_L2. A null ID stays null at every
	     * level.
	     */
	    static String GetUUIDEx(Context context,int EncryptLevel){
	   	 String UUID=CorrectUUID(Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID),false);
	   	 if(EncryptLevel>0&&UUID!=null)
	   		 {if(EncryptLevel==1) UUID=CodeUUID_L1(UUID,true);else UUID=CodeUUID_L2(UUID,true);}
	   	 if(Config.logging) TLog.i("[UUID] FINAL: "+UUID);
	   	 return UUID;
	    }
	    /**
	     * Returns -1 when package info cannot be read.
	     */
	    static int GetAppVersionCode(Context context){			
			int versionCode;
			try { 
				PackageInfo pki=context.getPackageManager().getPackageInfo(context.getPackageName(),0);versionCode=pki.versionCode; 
			} catch(Exception e){if(Config.logging) TLog.logException(e);versionCode=-1;}
			return versionCode;
		}
	    /**
	     * Without nameOnly the text is the version code followed by the trimmed version name in
	     * parentheses; a failed lookup gives "(Unknown)".
	     */
	    static String GetAppVersionText(Context context,boolean nameOnly){
	   	 String s;
	   	 try{
	   		PackageInfo pki=context.getPackageManager().getPackageInfo(context.getPackageName(),0);
	   		 int Version=pki.versionCode;
	   		 s=pki.versionName.trim();
	   		 if(!nameOnly) s=Version+"("+s+")";
	   	 }catch(Exception e){if(Config.logging)TLog.logException(e); s="(Unknown)";}
	   	 return s;
	    }


	    /**
	     * Human-readable release followed by the numeric SDK level in parentheses.
	     */
	    static String GetOSVersionText(){
		    int SdkVersion=Build.VERSION.SDK_INT;
		    String ReadableVersion=Build.VERSION.RELEASE;
		    return ReadableVersion+"(SDK"+SdkVersion+")";
	    }
	    static String GetModelText(){
	    	 String Vendor=Build.MANUFACTURER.trim(),Model=Build.MODEL.trim();
	    	 // Drops the manufacturer prefix when the model name already starts with it, compared
	    	 // case-insensitively, so "Maker" with model "MAKER Z1" gives "Maker Z1" rather than
	    	 // repeating the maker.
	    	 if(Model.toLowerCase(Locale.US).startsWith(Vendor.toLowerCase(Locale.US))) Model=Model.substring(Vendor.length()).trim();
	    	 return Vendor+" "+Model;
	    }
	   //========================================================================
	 	// 杂项
	 	//========================================================================
	     static String CalcMD5(String Src){
	    	 // Hashes the string's bytes in the platform default charset and builds the result
	    	 // from the bytes Base16Crypto.Encrypt returns; if digesting failed, the empty digest
	    	 // is passed on.
	    	 byte[] Digest=CalcMD5(Src.getBytes());
	    	 byte[] Bytes16=Base16Crypto.Encrypt(Digest,false,false);
	    	 Src=new String(Bytes16);
	    	 return Src;
	     }
	     
	     /**
	      * Returns an empty array instead of throwing when the digest cannot be computed.
	      */
	     static byte[] CalcMD5(byte[] SrcBytes){
	    	 try{
	    		 final String Algorithm="MD5";
		         MessageDigest MD5=MessageDigest.getInstance(Algorithm);
		         MD5.update(SrcBytes);
		         return MD5.digest();
			}catch(Exception e){if(Config.logging) TLog.logException(e);}
	    	 return new byte[0];
	     }

	     /**
	      * A null value is stored as JSONObject.NULL, so the key stays present with an explicit
	      * null; org.json's put removes the key when given a plain null.
	      */
	     static void JsonPut(JSONObject J, String Key, Object Value) throws JSONException {
		     J.put(Key, Value == null ? JSONObject.NULL : Value);
	     }
	     /**
	      * isNull is true both for a missing key and for an explicit JSON null, so both read as
	      * null here and as the default in the typed getters.
	      */
	     static Object JsonGetObject(JSONObject J, String Key) throws JSONException {
		     return J.isNull(Key) ? null : J.get(Key);
	     }
	     static String JsonGetString(JSONObject J, String Key) throws JSONException {
		     return J.isNull(Key) ? null : J.getString(Key);
	     }
	     static boolean JsonGetBool(JSONObject J, String Key, boolean Def) throws JSONException {
		     return !J.isNull(Key) ? J.getBoolean(Key) : Def;
	     }
	     /**
	      * A present value that cannot be coerced to the requested type still throws
	      * JSONException.
	      */
	     static int JsonGetI32(JSONObject J, String Key, int Def) throws JSONException {
		     return !J.isNull(Key) ? J.getInt(Key) : Def;
	     }
	     static long JsonGetI64(JSONObject J, String Key, long Def) throws JSONException {
		     return !J.isNull(Key) ? J.getLong(Key) : Def;
	     }
	     static float JsonGetF32(JSONObject J, String Key, float Def) throws JSONException {
		     return !J.isNull(Key) ? (float) J.getDouble(Key) : Def;
	     }
	     static double JsonGetF64(JSONObject J, String Key, double Def) throws JSONException {
		     return !J.isNull(Key) ? J.getDouble(Key) : Def;
	     }
	   //========================================================================
	 	// 线程
	 	//========================================================================
		static boolean IsEmulator(){
			// Tests the product name for emulator build markers in both letter cases.
			return Build.PRODUCT.contains("google_sdk")||Build.PRODUCT.contains("GOOGLE_SDK")||Build.PRODUCT.contains("sdk_x86")||Build.PRODUCT.contains("SDK_X86");
		}
		
		static boolean IsMainThread(){return Looper.getMainLooper().getThread()==Thread.currentThread();}
		/**
		 * Runs the routine on the handler's thread: immediately when already on it, otherwise
		 * posted, in which case this call returns before the routine runs.
		 */
		static void RunOnMainThread(Handler _Handler,Runnable Routine){
			if(_Handler.getLooper().getThread()==Thread.currentThread()) Routine.run();
			else _Handler.post(Routine);
		}
	//========================================================================
 	// 资源
 	//========================================================================	
	private static final int ResourceOutput_Exists=0,ResourceOutput_Stream=1,ResourceOutput_Buffer=2;
	/**
	 * Looks for fname in the app's external files directory first, then in the packaged assets.
	 * Output selects the result: a Boolean for existence, an open InputStream the caller must
	 * close, or the whole content as bytes. A missing resource gives false in existence mode and
	 * FileNotFoundException otherwise. TLog.enter is paired with TLog.leave in finally.
	 */
	private static Object GetResourceCore(Context c,String fname,int Output,boolean AllowCoding)throws Exception{InputStream is=null;
		TLog.enter("Res@"+fname,false);
		try{
			if(AllowCoding){
				if(fname.endsWith(".mp3")) fname.lastIndexOf('.',fname.length()-5);
			}
			{// Ex path
				boolean Found=false;
				// Any failure opening the external file, including a missing file, is swallowed so
				// the asset lookup runs next.
				try{
					File sdpath=c.getExternalFilesDir(null);
					is=new FileInputStream(new File(sdpath,fname));
					Found=true;
				}catch(Exception e){}
				if(Found){
					if(Config.logging) TLog.i("from exdir, raw");
					// Existence mode only needs to know the file opened, so the stream is closed
					// at once.
					if(Output==ResourceOutput_Exists){ForceClose(is);return true;}
				}
			}
			if(is==null){// Asset
				try{
					AssetManager am=c.getAssets();
					// Exists mode checks the asset through openFd, and opens a stream only when the
					// asset is stored compressed.
					if(Output==ResourceOutput_Exists){try{AssetFileDescriptor afd=am.openFd(fname);afd.close();}catch(Exception e2){is=am.open(fname);}}
					else is=am.open(fname);
					if(Config.logging) TLog.i("from asset, raw");
					if(Output==ResourceOutput_Exists){ForceClose(is);return true;}
				}catch(Exception e){}
			}
			if(is==null){
				if(Config.logging) TLog.i("not found.");
				if(Output!=ResourceOutput_Exists) throw new FileNotFoundException(fname+" not found.");
				return false;
			}
			// Stream mode hands the open stream to the caller, who then owns closing it.
			if(Output==ResourceOutput_Stream) return is;
			byte[] buf;
			// The stream is closed on both success and failure before the bytes are returned or
			// the exception rethrown.
			try{buf=ReadFully(is);ForceClose(is);}catch(Exception e){if(Config.logging)TLog.logException(e);ForceClose(is);throw e;}
			return buf;
		} finally{TLog.leave();}
	}
	/**
	 * Any exception during the lookup is reported as false.
	 */
	static boolean IsResourceEx(Context c,String fname,boolean AllowCoding){
		boolean Ret;
		try{Ret=(Boolean)GetResourceCore(c,fname,ResourceOutput_Exists,AllowCoding);}catch(Exception e){if(Config.logging)TLog.logException(e);Ret=false;}
		return Ret;
	}
	static boolean IsResource(Context c,String fname){return IsResourceEx(c,fname,true);}
	/**
	 * The returned stream is open; the caller must close it.
	 */
	static InputStream GetResourceAsStreamEx(Context c,String fname,boolean AllowCoding)throws Exception{return (InputStream)(GetResourceCore(c,fname,ResourceOutput_Stream,AllowCoding));}
	static InputStream GetResourceAsStream(Context c,String fname)throws Exception{return GetResourceAsStreamEx(c,fname,true);}
	/**
	 * Returns null on any failure instead of throwing.
	 */
	static byte[] GetResourceEx(Context c,String fname,boolean AllowCoding){
		byte[] Buf;
		try{Buf=(byte[])GetResourceCore(c,fname,ResourceOutput_Buffer,AllowCoding);}catch(Exception e){if(Config.logging)TLog.logException(e);Buf=null;}
		return Buf;
	}
	static byte[] GetResource(Context c,String fname){return GetResourceEx(c,fname,true);}
	static String GetResourceString(Context c,String fname){
		byte[] buf=GetResource(c,fname);
		// Decodes with the platform default charset, unlike ReadString, which always uses UTF-8.
		return buf==null?null:new String(buf);
	}
	/** 从资源解码位图
	 * @param Ctx 上下文
	 * @param ResourceId 编号
	 * @return 位图
	 */
	static Bitmap GetBitmapR(Context Ctx,int ResourceId){
    	// Requests 32-bit ARGB pixels; decodeResource returns null for data it cannot decode.
    	Options Opts=new Options();
		Opts.inPreferredConfig=Bitmap.Config.ARGB_8888;
    	return BitmapFactory.decodeResource(Ctx.getResources(),ResourceId,Opts);//如果位图未知，它将返回空
	}
	/**从指定路径解码位图
	 * @param Ctx 上下文
	 * @param AssetPath 路径
	 * @return 可能会为空
	 */
    static Bitmap GetBitmapA(Context Ctx,String AssetPath){
    	// Loads through the external-directory and asset lookup; the stream is closed in finally,
    	// and a missing or undecodable image yields null.
    	Bitmap bmp=null;InputStream is=null;
    	try{
	    	is=GetResourceAsStream(Ctx,AssetPath);
    		Options Opts=new Options();
			Opts.inDither=true;Opts.inPreferredConfig=Bitmap.Config.ARGB_8888;
			bmp=BitmapFactory.decodeStream(is,null,Opts);//如果位图未知，它将返回空
		}catch(Exception e){if(Config.logging)TLog.logException(e);}
		finally{ForceClose(is);}
		return bmp;
    }
    /**
	 * @param Ctx 上下文
	 * @param AssetPath 路径
	 * @param ResourceId 编号
	 * @return 结果
	 */
	static Bitmap GetBitmap(Context Ctx,String AssetPath,int ResourceId){
		// A non-null asset path wins; the resource id is used only when the path is null.
		return (AssetPath != null ? GetBitmapA(Ctx,AssetPath) : GetBitmapR(Ctx,ResourceId));
	}
    
    
    /**
     * Always draws into a new ARGB_8888 bitmap of size w x h. An exact-size copy uses the
     * unfiltered paint; a real resize uses the filtered, anti-aliased one for smoother results.
     */
    static Bitmap CreateScaledBitmapWrap(Bitmap src,int w,int h){
		Bitmap dst=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(dst);
		Paint paint=w==src.getWidth()&&h==src.getHeight()?__PaintNoFlags:__PaintAntiFilter;
		c.drawBitmap(src,null,new Rect(0,0,w,h),paint);
		return dst;
    }
    /**
     * Implementations write the new width and height into DestSize at IndexW and IndexH, given the
     * current size.
     */
    interface BmpScaler{
		void Resize(String AssetPath,int ResourceId,int[] DestSize,int BmpW,int BmpH);
		static final int IndexW=0,IndexH=1;
    }
    /**
     * Loads from a resource id or an asset path; text after '#' in the path is cut off for
     * loading, but the full path reaches the scalers. Scalers run in order, each receiving the
     * previous one's output size. With ReplaceSource the loaded bitmap is rescaled only when its
     * size changes and then recycled; otherwise a scaled copy is always made.
     */
    static Bitmap GetBitmapResized(Context Ctx,boolean ReplaceSource,boolean FromResource,int ResourceId,String AssetPath,BmpScaler... Scalers){
		Bitmap bmp; if(FromResource){if(Config.logging) TLog.i("bitmap from resource: "+ResourceId); bmp=GetBitmapR(Ctx,ResourceId);}else{
		if(Config.logging) TLog.i("bitmap from asset: "+AssetPath);
		String _AssetPath=AssetPath;
		int TagIndex=AssetPath.indexOf('#');
		if(TagIndex>=0) _AssetPath=AssetPath.substring(0,TagIndex);
		bmp=GetBitmapA(Ctx,_AssetPath);}
		if(bmp==null) return null;
		
		int BmpW=bmp.getWidth(),BmpH=bmp.getHeight(),DstW=BmpW,DstH=BmpH;
		if(Scalers!=null&&Scalers.length>0){
			int[] NewSize=null;
			for(BmpScaler Scaler:Scalers) if(Scaler!=null){
				if(NewSize==null) NewSize=new int[2];
				Scaler.Resize(AssetPath,ResourceId,NewSize,DstW,DstH);
				DstW=NewSize[BmpScaler.IndexW];DstH=NewSize[BmpScaler.IndexH];
			}
		}
		if(ReplaceSource){ if(BmpW!=DstW||BmpH!=DstH){
			Bitmap bmpNew=CreateScaledBitmapWrap(bmp,DstW,DstH);
			if(bmp!=bmpNew){RecycleBitmap(bmp);bmp=bmpNew;}
		}}else bmp=CreateScaledBitmapWrap(bmp,DstW,DstH);
		return bmp;
    }
    /**
     * Same scaler chain for an existing bitmap; scalers receive a null path and id 0. With
     * ReplaceSource false the source is left untouched and a new copy is returned even at the same
     * size.
     */
    static Bitmap GetBitmapResized(Bitmap bmp,boolean ReplaceSource,BmpScaler... Scalers){
    	int BmpW=bmp.getWidth(),BmpH=bmp.getHeight(),DstW=BmpW,DstH=BmpH;
		if(Scalers!=null&&Scalers.length>0){
			int[] NewSize=null;
			for(BmpScaler Scaler:Scalers) if(Scaler!=null){
				if(NewSize==null) NewSize=new int[2];
				Scaler.Resize(null,0,NewSize,DstW,DstH);
				DstW=NewSize[BmpScaler.IndexW];DstH=NewSize[BmpScaler.IndexH];
			}
		}
		if(ReplaceSource){ if(BmpW!=DstW||BmpH!=DstH){
			Bitmap bmpNew=CreateScaledBitmapWrap(bmp,DstW,DstH);
			if(bmp!=bmpNew){RecycleBitmap(bmp);bmp=bmpNew;}
		}}else{Bitmap bmpNew=CreateScaledBitmapWrap(bmp,DstW,DstH);bmp=bmpNew;}
		return bmp;
    }
	/**
	 * Example: ScaleX 0.5 on width 101 gives round(50.5) = 51.
	 */
	static class BmpScalerWithScale implements BmpScaler{
		float ScaleX,ScaleY; BmpScalerWithScale(float ScaleX,float ScaleY){this.ScaleX=ScaleX;this.ScaleY=ScaleY;}
		@Override public void Resize(String AssetPath,int ResourceId,int[] DestSize,int BmpW,int BmpH) {DestSize[IndexW]=Math.round(BmpW*ScaleX);DestSize[IndexH]=Math.round(BmpH*ScaleY);}
	}
	/**
	 * AspectRatio is width over height. Example: ratio 2 on 100x100 gives 200x100 when
	 * ModifyWidth, otherwise 100x50.
	 */
	static class BmpScalerWithAspect implements BmpScaler{
		float AspectRatio;boolean ModifyWidth; BmpScalerWithAspect(float AspectRatio,boolean ModifyWidth){this.AspectRatio=AspectRatio;this.ModifyWidth=ModifyWidth;}
		@Override public void Resize(String AssetPath,int ResourceId,int[] DestSize,int BmpW,int BmpH) {
						if(ModifyWidth) BmpW=Math.round(BmpH*AspectRatio);
						else BmpH=Math.round(BmpW/AspectRatio);
						DestSize[IndexW]=BmpW;DestSize[IndexH]=BmpH;
					}
	}
	/**
	 * ScaleToBeLarger grows one side until the ratio is met, so the result covers the original;
	 * otherwise one side shrinks so it fits inside. Example: ratio 2 on 100x100 gives 200x100 when
	 * larger and 100x50 when not.
	 */
	static class BmpScalerWithAspectEx implements BmpScaler{
		float AspectRatio;boolean ScaleToBeLarger; BmpScalerWithAspectEx(float AspectRatio,boolean ScaleToBeLarger){this.AspectRatio=AspectRatio;this.ScaleToBeLarger=ScaleToBeLarger;}
		@Override public void Resize(String AssetPath,int ResourceId,int[] DestSize,int BmpW,int BmpH) {
					if(ScaleToBeLarger){
						int AspectH=Math.round(BmpW/AspectRatio);
						if(BmpH>AspectH) BmpW=Math.round(BmpH*AspectRatio);else BmpH=AspectH;
					}else{
						int AspectH=Math.round(BmpW/AspectRatio);
						if(BmpH<AspectH) BmpW=Math.round(BmpH*AspectRatio);else BmpH=AspectH;
					}
						DestSize[IndexW]=BmpW;DestSize[IndexH]=BmpH;
					}
	}

	/**
	 * Builds a transparent bitmap from a color image and a separate mask image. The result covers
	 * only the area both share, and pixels are processed one row at a time through two row
	 * buffers. Both source bitmaps are recycled once the result is built; null is returned if
	 * either image fails to load.
	 */
	static Bitmap GetBitmapTransparent(Context Ctx,String ColorPath,String AlphaPath){
	 	Bitmap bmpColor=GetBitmapA(Ctx,ColorPath),bmpTrans;
	 	if(bmpColor==null) bmpTrans=null;
	 	else{
	 		Bitmap bmpAlpha=GetBitmapA(Ctx,AlphaPath);
	 		if(bmpAlpha==null) bmpTrans=null;
	 		else{
	 			int w=Math.min(bmpColor.getWidth(),bmpAlpha.getWidth());
	 			int h=Math.min(bmpColor.getHeight(),bmpAlpha.getHeight());
	 			bmpTrans=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	 			int[] lineColors=new int[w],lineAlphas=new int[w];
	 			for(int y=0;y<h;y++){
	 				bmpColor.getPixels(lineColors,0,w,0,y,w,1);
	 				bmpAlpha.getPixels(lineAlphas,0,w,0,y,w,1);
	 				// Shifting green's bits 8–15 left by 16 moves them into the alpha byte.
	 				// Example: mask pixel 0xFF408020 has green 0x80, giving alpha 0x80.
	 				for(int x=0;x<w;x++) lineColors[x]=(lineColors[x]&0x00ffffff)|((lineAlphas[x]&0x0000ff00)<<16);//以遮罩图的绿色通道作为透明度
	 				bmpTrans.setPixels(lineColors,0,w,0,y,w,1);
	 			}
	 			RecycleBitmap(bmpColor);RecycleBitmap(bmpAlpha);
	 		}
	 	}return bmpTrans;
	 }

	//========================================================================
	// 动画
	//========================================================================
	static class Lerper{
		/**
		 * One blend factor shared by many Get and Round calls, so several values can be
		 * interpolated in step; SetVariator changes it for later calls.
		 */
		float Variator;
		Lerper(float Variator){this.Variator=Variator;}
		void SetVariator(float Variator){this.Variator=Variator;}
		float Get(float Value0,float Value1){return (Value1-Value0)*Variator+Value0;}
		float Get(float Value0,float Value1,float Scale){return ((Value1-Value0)*Variator+Value0)*Scale;}
		double Get(double Value0,double Value1){return (Value1-Value0)*Variator+Value0;}
		double Get(double Value0,double Value1,double Scale){return ((Value1-Value0)*Variator+Value0)*Scale;}
		/**
		 * The float variants round to int and the double variants to long; the float Variator is
		 * widened to double in the latter.
		 */
		int Round(float Value0,float Value1){return Math.round((Value1-Value0)*Variator+Value0);}
		int Round(float Value0,float Value1,float Scale){return Math.round(((Value1-Value0)*Variator+Value0)*Scale);}
		long Round(double Value0,double Value1){return Math.round((Value1-Value0)*Variator+Value0);}
		long Round(double Value0,double Value1,double Scale){return Math.round(((Value1-Value0)*Variator+Value0)*Scale);}
	}
}
