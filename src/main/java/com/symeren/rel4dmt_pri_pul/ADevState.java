/*
 * Draws a device-state icon centred in a button with its text cleared. The five icons come from
 * devsta2/0.png through devsta2/4.png, each scaled to a square half the shorter side of the
 * control, and are cached as auto resources under fixed keys. StaIndex picks the icon, so it must
 * stay in the range 0 to 4. Layouts after the first rebuild the icons, and a draw that finds its
 * icon missing rebuilds them and skips the bitmap for that frame.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class ADevState extends AButton
{
	// State Icon
	private static final int IconSeries = 2;
	private static final String[] IconNames = new String[] { "dev_state_0", "dev_state_1", "dev_state_2", "dev_state_3", "dev_state_4" };

	int StaIndex;

	ADevState(MainActivity Atvt, int l, int t, int r, int b)
	{
		super(Atvt, -1, null, l, t, r, b);
	}
	private void RebuildIcons()
	{
		final int w = mCtrlRect.width();
		final int h = mCtrlRect.height();
		final int IconSize = Math.round(Math.min(w, h) * 0.5f);
		for(int i = 0;i < IconNames.length;i++)
		{
			String Key = IconNames[i];
			// Drops any cached bitmap under the key before storing the newly scaled one.
			PopAutoRes(Key);
			String Path = "devsta" + IconSeries + "/" + i + ".png";
			Bitmap bmp = Utils.GetBitmapA(mActivity, Path);
			bmp = Utils.ScaleBitmap(bmp, IconSize, IconSize);
			AddAutoRes(Key, bmp);
		}
	}
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		if(!super.OnLayoutBegin(FirstLayout))
			return false;
		if(!FirstLayout)
		{
			RebuildIcons();
		}
		return true;
	}

	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Clearing the text stops the base button from drawing a label over the icon.
		mCtrlText = null;
		super.OnDraw(c, p, UiRoot, UiDown);

		float x = mCtrlRectOut.exactCenterX();
		float y = mCtrlRectOut.exactCenterY();
		final Bitmap bmp = GetAutoBmp(IconNames[StaIndex]);
		if(bmp == null)
		{
			RebuildIcons();
		}
		else
		{
			p.setAlpha(255);
			c.drawBitmap(bmp, x - bmp.getWidth() * 0.5f, y - bmp.getHeight() * 0.5f, p);
		}

	}
}
