package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Point;
import android.graphics.Rect;

class UiRangePicker
{
	boolean Controlling;
	boolean PickingBegin;
	ADocx Doc;
	Rect RngRect;

	/**
	 * Picks the end of the range nearer the touch; on a tie the begin.
	 */
	void OnEnter(Rect _RngRect, final ADocx _Doc, final Point DragBeg, final Point DragEnd)
	{
		RngRect = _RngRect;
		Doc = _Doc;
		TS RefTs = Doc.RefTs();
		final float TotalSeconds = Doc.mMatchingRec.TotalSeconds();
		final float TouchTime = UiProcessor.PixelsToSeconds(RefTs, TotalSeconds, DragBeg.x, RngRect, false);
		PickingBegin = Math.abs(TouchTime - TS.Range_Decode(RefTs.RangeX, TotalSeconds))
			<= Math.abs(TouchTime - TS.Range_Decode(RefTs.RangeY, TotalSeconds));
		Controlling = true;
	}
	void OnLeave(final Point DragBeg, final Point DragEnd)
	{
		if (Controlling)
		{
			Controlling = false;
		}
	}
	void OnMove(final Point DragBeg, final Point DragEnd)
	{
		if (Controlling)
		{
			TS RefTs = Doc.RefTs();
			final float TotalSeconds = Doc.mMatchingRec.TotalSeconds();
			// The picked end follows the finger. At or past the end of the recording it becomes
			// the end again.
			final float Range = TS.Range_Encode(UiProcessor.PixelsToSeconds(RefTs, TotalSeconds, DragEnd.x, RngRect, false), TotalSeconds, false);
			if (PickingBegin)
				RefTs.RangeX = Range;
			else
				RefTs.RangeY = Range;
			AViewIdex.This.App_OnChangeRange(Doc);
		}
	}
}
