/*
 * Moves the reference selection with a drag: OnEnter stores the rect and document and arms the
 * picker, each OnMove turns the finger's x into seconds and notifies the view, and OnLeave disarms
 * it.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Point;
import android.graphics.Rect;

class UiSelectPicker
{
	boolean Controlling;
	ADocx Doc;
	Rect SelRect;

	void OnEnter(Rect _SelRect, final ADocx _Doc, final Point DragBeg, final Point DragEnd)
	{
		SelRect = _SelRect;
		Doc = _Doc;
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
		// Moves before OnEnter or after OnLeave are ignored, so Doc and SelRect are always set
		// here.
		if (Controlling)
		{
			// The selection follows the finger, in plain seconds.
			TS RefTs = Doc.RefTs();
			RefTs.Select = UiProcessor.PixelsToSeconds(RefTs, Doc.mMatchingRec.TotalSeconds(), DragEnd.x, SelRect, false);
			AViewIdex.This.App_OnChangeSelect(Doc);
		}
	}
}
