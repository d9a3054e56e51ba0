/*
 * Scales the reference state's window by the horizontal drag distance, measured from a copy taken
 * in OnEnter, which must run first.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Point;
import android.graphics.Rect;

class UiTimeWindow
{
	boolean Controlling;
	ADocx Doc;
	Rect HscRect;
	TS RefTs;
	TS PrvTs;

	void OnEnter(Rect _HscRect, final ADocx _Doc, final Point DragBeg, final Point DragEnd)
	{
		HscRect = _HscRect;
		Doc = _Doc;
		RefTs = Doc.RefTs();
		PrvTs = new TS(RefTs);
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
			final float DeltaH = DragEnd.x - DragBeg.x;
			// A 100 px drag across a 400 px wide rectangle gives 0.25, which is passed negated.
			final float Amount = +1*DeltaH/HscRect.width();
			RefTs.Window = TS.Window_Constrain(ADocx.ScaleValue(PrvTs.Window, -Amount));
			AViewIdex.This.App_OnChangeWindow(Doc);
		}
	}
}
