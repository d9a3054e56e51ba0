/*
 * Shows a status icon centred on a button, chosen by StaIndex from five bitmaps. RebuildIcons
 * loads each bitmap from the series folder and scales it square to half the control's shorter
 * side. It runs on each non-first layout and whenever the current bitmap is missing at draw time.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class ADevState extends AButton
{
	private static final String[] IconNames = {"dev_state_0", "dev_state_1", "dev_state_2", "dev_state_3", "dev_state_4"};
	private static final int IconSeries = 2;
	void RebuildIcons()
	{
		int w = mCtrlRect.width();
		int h = mCtrlRect.height();
		// For example, an 80×60 control gives 30×30 icons.
		int IconSize = Math.round(Math.min(w, h) * 0.5f);
		for(int i = 0; i < IconNames.length; i++)
		{
			String Key = IconNames[i];
			// Popping the old entry first means a key holds only the latest scaled bitmap.
			PopAutoRes(Key);
			Bitmap bmp = Utils.GetBitmapA(mActivity, "devsta" + IconSeries + "/" + i + ".png");
			bmp = Utils.ScaleBitmap(bmp, IconSize, IconSize);
			AddAutoRes(Key, bmp);
		}
	}

	boolean OnLayoutBegin(boolean FirstLayout)
	{
		if(!super.OnLayoutBegin(FirstLayout))
			return false;
		if(FirstLayout)
			return false;
		RebuildIcons();
		return true;
	}

	/**
	 * Must be between 0 and 4, since it indexes IconNames directly.
	 */
	int StaIndex;
	
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Clearing the text makes the base button draw its background without a label.
		mCtrlText = null;
		super.OnDraw(c, p, UiRoot, UiDown);
		final float x = mCtrlRectOut.exactCenterX();
		final float y = mCtrlRectOut.exactCenterY();
		Bitmap bmp = GetAutoBmp(IconNames[StaIndex]);
		// On a miss, the icons are rebuilt and nothing is drawn until the next frame.
		if(bmp == null)
			RebuildIcons();
		else
		{
			p.setAlpha(255);c.drawBitmap(bmp, x - bmp.getWidth() * 0.5f, y - bmp.getHeight() * 0.5f, p);
		}
	}

	ADevState(MainActivity Atvt, int l, int t, int r, int b)
	{
		super(Atvt, -1, null, l, t, r, b);
	}
}
