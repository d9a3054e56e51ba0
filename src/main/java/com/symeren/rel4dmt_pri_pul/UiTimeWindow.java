/*
 * Turns a horizontal drag into a change of the time window's size, always scaled from the snapshot
 * taken in OnEnter and then constrained.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Point;
import android.graphics.Rect;

class UiTimeWindow
{
	Rect		HscRect;
	ADocx		Doc;	
	TS			RefTs;
	TS			PrvTs;
	boolean		Controlling;

	void OnEnter(Rect _HscRect,ADocx _Doc,Point DragBeg,Point DragEnd)
	{
		HscRect=_HscRect;
		Doc=_Doc;
		RefTs=Doc.RefTs();
		PrvTs=new TS(RefTs);
		Controlling=true;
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
			// The share of the control's width dragged; for example, 100 px across a 400 px rect
			// gives 0.25, which is passed negated to ScaleValue.
			float Amount=1f*(DragEnd.x-DragBeg.x)/HscRect.width();
			
			RefTs.Window=TS.Window_Constrain(ADocx.ScaleValue(PrvTs.Window,-Amount));

			AViewIdex.This.App_OnChangeWindow(Doc);
		}
	}
}
