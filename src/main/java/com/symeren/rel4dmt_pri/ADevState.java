/*
 * Shows a status icon over a plain button. Five bitmaps are loaded, scaled to half the control's
 * smaller side, and stored as auto resources under IconNames. OnDraw centres the one picked by
 * StaIndex. Icons are rebuilt on each layout after the first, and whenever the chosen bitmap is
 * missing at draw time.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class ADevState extends AButton
{

	/**
	 * Index into IconNames, so it must be between 0 and 4.
	 */
	int StaIndex;



	ADevState(MainActivity Atvt,int l,int t,int r,int b)
	{
		super(Atvt,-1,null,l,t,r,b);

	}



	private static final int IconSeries		= 2;
	private static final String[] IconNames	= new String[]{
			"dev_state_0",
			"dev_state_1",
			"dev_state_2",
			"dev_state_3",
			"dev_state_4"};

	private void RebuildIcons()
	{
		int w = mCtrlRect.width();
		int h = mCtrlRect.height();
		// For example, an 80x60 control gives 30-pixel icons.
		int IconSize = Math.round(Math.min(w,h) * 0.5f);
		for(int i = 0; i < 5; i ++)
		{
			String Key = IconNames[i];
			// Removes any earlier bitmap under the key before a new one is added.
			PopAutoRes(Key);
			Bitmap bmp = Utils.GetBitmapA(mActivity, "devsta" + IconSeries + "/" + i + ".png");
			bmp = Utils.ScaleBitmap(bmp, IconSize, IconSize);
			AddAutoRes(Key,bmp);
		}
	}



	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		do
		{
			if(!super.OnLayoutBegin(FirstLayout) || FirstLayout){ break; }
			int w = mCtrlRect.width();
			int h = mCtrlRect.height();
			RebuildIcons();
			return true;
		}
		while(false);
		return false;
	}



	@Override void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
	{

		// Clears the text so the base button draws only its background.
		mCtrlText=null;
		super.OnDraw(c,p,UiRoot,UiDown);


		float x = mCtrlRectOut.exactCenterX();
		float y = mCtrlRectOut.exactCenterY();
		Bitmap bmp = GetAutoBmp(IconNames[StaIndex]);
		// A missing bitmap is rebuilt, and the icon appears only from the next frame.
		if(bmp == null){ RebuildIcons(); }
		else
		{
			int alpha = 255;
			p.setAlpha(alpha);
			c.drawBitmap(bmp, x - 0.5f * bmp.getWidth(), y - 0.5f * bmp.getHeight(), p);
		}



	}



}
