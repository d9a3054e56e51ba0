package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Rect;

/**
 * Conversions for a view whose right edge shows the decoded Scroll and whose width spans Window
 * seconds. Nothing is clamped: times outside the view give pixels outside rc, and pixels left of
 * the recording give negative times and data indices. Hard picks the rate of the record
 * (ARecxBase.TimeToData); conversions between seconds and pixels need none.
 */
class UiProcessor
{
	static float SecondsToPixels(TS Ts, float TotalSeconds, float Seconds, Rect rc, boolean Hard)
	{
		// Seconds may be encoded too (RangeY, Select), so it is decoded like Scroll.
		return rc.right + (TS.Range_Decode(Seconds, TotalSeconds) - TS.Range_Decode(Ts.Scroll, TotalSeconds)) * rc.width() / Ts.Window;
	}
	static float PixelsToSeconds(TS Ts, float TotalSeconds, float Pixels, Rect rc, boolean Hard)
	{
		return TS.Range_Decode(Ts.Scroll, TotalSeconds) + (Pixels - rc.right) * Ts.Window / rc.width();
	}
	static float PixelsToData(TS Ts, ARecx Rec, float Pixels, Rect rc, boolean Hard)
	{
		return Rec.TimeToData(PixelsToSeconds(Ts, Rec.TotalSeconds(), Pixels, rc, Hard), Hard);
	}
	static float DataToPixels(TS Ts, ARecx Rec, float Data, Rect rc, boolean Hard)
	{
		return SecondsToPixels(Ts, Rec.TotalSeconds(), Rec.DataToTime(Data, Hard), rc, Hard);
	}
}
