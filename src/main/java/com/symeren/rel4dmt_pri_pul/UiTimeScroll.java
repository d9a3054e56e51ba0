/*
 * Turns a horizontal drag into a new scroll position for the document's time view. OnEnter
 * snapshots the time state and records the time under the finger. Each OnMove works from that
 * snapshot and the drag start, so the scroll does not pile up across moves.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Point;
import android.graphics.Rect;

class UiTimeScroll
{
	Rect		UniRect;
	ADocx		Doc;	
	TS			RefTs;
	TS			PrvTs;
	boolean		Controlling;
	float		TouchBegTime;

	void OnEnter(Rect _UniRect,ADocx _Doc,Point DragBeg,Point DragEnd)
	{
		UniRect=_UniRect;
		Doc=_Doc;
		RefTs=Doc.RefTs();
		PrvTs=new TS(RefTs);
		Controlling=true;

		// The snapshot's scroll is decoded against the recording length before pixels are
		// converted to seconds, and the result is encoded again in OnMove.
		PrvTs.Scroll=TS.Range_Decode(PrvTs.Scroll,Doc.mMatchingRec.TotalSeconds());
		TouchBegTime=UiProcessor.PixelsToSeconds(PrvTs,Doc.mMatchingRec.TotalSeconds(),
			DragBeg.x,UniRect,false);
	}
	
	void OnLeave(Point DragBeg,Point DragEnd)
	{
		if (Controlling)
		{
			Controlling=false;
		}
	}

	void OnMove(Point DragBeg,Point DragEnd)
	{
		if (Controlling)
		{
			float		DeltaH=DragEnd.x-DragBeg.x;
			TS			RefTs=Doc.RefTs();
			// The pixel delta is doubled, so the view scrolls twice as far as the finger moves.
			float TouchEndTime=UiProcessor.PixelsToSeconds(PrvTs,Doc.mMatchingRec.TotalSeconds(),
				DragBeg.x+DeltaH*2,UniRect,false);	
			// Subtracting the time difference moves the content with the finger: dragging right
			// lowers the scroll.
			RefTs.Scroll=PrvTs.Scroll-(TouchEndTime-TouchBegTime);
			RefTs.Scroll=TS.Range_Encode(RefTs.Scroll,Doc.mMatchingRec.TotalSeconds(),false);	
			AViewIdex.This.App_OnChangeScroll(Doc);
		}
	}
}
