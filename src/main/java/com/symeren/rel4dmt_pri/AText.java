/*
 * Draws a control's text in its output rectangle. An AButton is drawn as a button whose pressed
 * look follows UiDown; anything else is drawn as a label, with the flat button fill only for
 * ALabel.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class AText extends ACtrl {

	AText(MainActivity Activity,int CtrlId,String Text,int l,int t,int r,int b)
		{
		super(Activity,CtrlId);
		mCtrlText=Text;
		mCtrlRect.set(l,t,r,b);
		}

	@Override void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
		{
		Ctrl_AddToCommands(UiRoot);
		Rect rc=mCtrlRectOut;
		// The shared max text size is capped by this control's size and restored afterwards, so
		// other controls keep their own limit.
		float OldMaxTextS=ACtrlUtil.mButtonMaxTextSize;
		ACtrlUtil.mButtonMaxTextSize=Math.min(OldMaxTextS,Math.min(ACtrlUtil.UiButtonMaxTextSize,mCtrlTextSize));
		if(this instanceof AButton)
			ACtrlUtil.Button(c,p,rc.left,rc.top,rc.right,rc.bottom,mCtrlText,Ctrl_IsUi(UiDown,this,mCtrlId,true) ? 1 : 0);
		else
			ACtrlUtil.Label(c,p,rc.left,rc.top,rc.right,rc.bottom,mCtrlText,(this instanceof ALabel ? ACtrlUtil.ButtonFlatColor : 0),mCtrlFgColor);
		ACtrlUtil.mButtonMaxTextSize=OldMaxTextS;
		}

	}
