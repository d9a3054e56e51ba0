/*
 * Turns a vertical drag into a scale amount and hands it to the listener given in OnEnter, which
 * must run before OnMove and must not be null.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Point;
import android.graphics.Rect;

class UiValueScale
{
	interface Listener
	{
		void OnScale(float Amount);
	}

	boolean Controlling;
	ADocx Doc;
	Rect VscRect;
	TS RefTs;
	TS PrvTs;
	Listener TheListener;

	void OnEnter(Rect _VscRect, final ADocx _Doc, final Point DragBeg, final Point DragEnd, Listener _Listener)
	{
		VscRect = _VscRect;
		Doc = _Doc;
		RefTs = Doc.RefTs();
		PrvTs = new TS(RefTs);
		Controlling = true;
		TheListener = _Listener;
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
			final float DeltaV = DragEnd.y - DragBeg.y;
			// Half the height counts as a full unit: a 50 px drag in a 200 px tall rectangle gives
			// 0.5.
			final float Amount = +1*DeltaV/(0.5f*VscRect.height());
			TheListener.OnScale(Amount);
		}
	}
}
