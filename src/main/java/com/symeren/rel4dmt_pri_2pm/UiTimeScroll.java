/*
 * Turns a horizontal drag into a new scroll position for the document's reference state, working
 * each move from a copy taken when the drag began. OnEnter must run first to set Controlling, Doc
 * and the start time under the finger.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Point;
import android.graphics.Rect;

class UiTimeScroll
{
	boolean Controlling;
	ADocx Doc;
	Rect UniRect;
	float TouchBegTime;
	TS RefTs;
	TS PrvTs;

	void OnEnter(Rect _UniRect, final ADocx _Doc, final Point DragBeg, final Point DragEnd)
	{
		UniRect = _UniRect;
		Doc = _Doc;
		RefTs = Doc.RefTs();
		// The snapshot is never changed, so each move is absolute from the drag start, not
		// additive.
		PrvTs = new TS(RefTs);
		Controlling = true;
		PrvTs.Scroll = TS.Range_Decode(PrvTs.Scroll, Doc.mMatchingRec.TotalSeconds());
		TouchBegTime = UiProcessor.PixelsToSeconds(PrvTs, Doc.mMatchingRec.TotalSeconds(), DragBeg.x, UniRect, false);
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
			final float DeltaH = DragEnd.x - DragBeg.x;
			TS RefTs = Doc.RefTs();
			// Doubling the drag makes the view scroll twice as far as the finger moves; the scroll
			// is decoded on enter and encoded again here.
			final float TouchEndTime = UiProcessor.PixelsToSeconds(PrvTs, Doc.mMatchingRec.TotalSeconds(), DragBeg.x+2*DeltaH, UniRect, false);
			RefTs.Scroll = PrvTs.Scroll - (TouchEndTime - TouchBegTime);
			RefTs.Scroll = TS.Range_Encode(RefTs.Scroll, Doc.mMatchingRec.TotalSeconds(), false);
			AViewIdex.This.App_OnChangeScroll(Doc);
		}
	}
}
