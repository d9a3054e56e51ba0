/*
 * Builds the EMG test fragment from header, diagram and info panes. While a test runs in diagram
 * mode 1, it flashes the whole fragment red after the start notification.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class AFragEmgTest extends AFrag {

	AFragEmgTest(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc, String Title) {
		super(Activity, CtrlId,
				new AFragHeadEmg(Activity, Title),
				new AFragDiagEmgTest(Activity, _Rec, _Doc),
				new AFragInfoEmgTest(Activity, _Rec, _Doc));
		mRec = _Rec;
		mDoc = _Doc;
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet uiset_up, UiSet uiset_dn) {
		super.OnDraw(c, p, uiset_up, uiset_dn);

		if (mDoc.IsRunning()) {
			int EmgTestMode = ((AFragDiagEmgTest)mDiag).GetEmgMode();
			if (EmgTestMode == 1) {

				Rect rc = mCtrlRectOut;

				// Drawn after super.OnDraw so the red fill covers the content; at 600 ms elapsed,
				// 600 % 500 = 100 and the fill is drawn, while at 800 ms it is 300 and nothing is
				// drawn, giving three flashes in all.
				long NotifyElapsed = System.currentTimeMillis() - ADocx.EmgTestStartNotifyMs;
				// flash only during the first 1500 milliseconds
				if (NotifyElapsed < 1500 && ((int) NotifyElapsed % 500) < 250) {
					Utils.DrawRect(c, rc, 0xFFFF0000, true, p);
				}
			}
		}
	}
}
