/*
 * An EMG test fragment whose parts share one record and document. After normal drawing it can
 * flash the whole fragment red just after a test starts.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

class AFragEmgTest extends AFrag
{
	AFragEmgTest(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc, String Title)
	{
		super(Activity, CtrlId, new AFragHeadEmg(Activity, Title), new AFragDiagEmgTest(Activity, _Rec, _Doc), new AFragInfoEmgTest(Activity, _Rec, _Doc));

		mRec = _Rec;
		mDoc = _Doc;
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		super.OnDraw(c, p, UiRoot, UiDown);

		// Only while the document is running and the diagram reports EMG mode 1.
		if (mDoc.IsRunning())
		{
			int EmgTestMode = ((AFragDiagEmgTest) mDiag).GetEmgMode();
			if (EmgTestMode == 1)
			{
				Rect rc = mCtrlRectOut;
				long NotifyElapsed = System.currentTimeMillis() - ADocx.EmgTestStartNotifyMs;
				// Blink the frame red for a short while after the test starts
				if (NotifyElapsed < 1500)
				{
					// Blinks in 500 ms periods, filling during the first 250 ms of each. Elapsed
					// 0..249 fills, 250..499 does not, and so on: three flashes within 1500 ms,
					// painted over the content drawn by super.
					if (((int) NotifyElapsed % 500) < 250)
					{
						Utils.DrawRect(c, rc, Color.RED, true, p);
					}
				}
			}
		}
	}
}
