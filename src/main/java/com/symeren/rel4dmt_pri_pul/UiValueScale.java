/*
 * Turns a vertical drag into a scale amount and hands it to a listener; the listener decides what
 * to scale.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Point;
import android.graphics.Rect;

class UiValueScale
{
	static interface Listener{public void OnScale(float Amount);}
	Listener	TheListener;

	Rect		VscRect;
	ADocx		Doc;	
	TS			RefTs;
	TS			PrvTs;
	boolean		Controlling;

	void OnEnter(Rect _VscRect,ADocx _Doc,Point DragBeg,Point DragEnd,Listener _Listener)
	{
		VscRect=_VscRect;
		Doc=_Doc;
		RefTs=Doc.RefTs();
		PrvTs=new TS(RefTs);
		Controlling=true;
		TheListener=_Listener;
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
			// Measured against half the control's height, so a 50 px drag on a 200 px rect gives
			// 0.5. A downward drag gives a positive amount.
			float Amount=1f*(DragEnd.y-DragBeg.y)/(VscRect.height()*0.5f);
			TheListener.OnScale(Amount);
		}
	}

}
