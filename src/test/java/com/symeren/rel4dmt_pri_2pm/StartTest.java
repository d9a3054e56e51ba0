/*
 * Launches the app through AppDriver and checks that mode 0 shows the two management fragments. It
 * also checks that the drawn screen is not blank.
 */
package com.symeren.rel4dmt_pri_2pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void startShowsTheManagementScreen()
	{
		AppDriver app = new AppDriver();
		AViewIdex idex = app.launch();
		assertEquals(0, AIdex.mMode);
		assertTrue(idex.mBody.mGasks[0].mFrag instanceof AFragMgmtConf);
		assertTrue(idex.mBody.mGasks[1].mFrag instanceof AFragMgmtData);
		// The window committed the main screen to the display: its pixels are not all one colour.
		app.waitMs(200);
		int[] px = new int[app.screen.bitmap.getWidth()];
		// Reads one full-width row at y 540. More than two distinct colours means content was
		// drawn there.
		app.screen.bitmap.getPixels(px, 0, px.length, 0, 540, px.length, 1);
		assertTrue(java.util.Arrays.stream(px).distinct().count() > 2);
	}
}
