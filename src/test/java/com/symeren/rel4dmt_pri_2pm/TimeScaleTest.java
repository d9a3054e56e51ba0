/*
 * Tests TS time-scale encoding, TS state round trips, UiProcessor pixel conversions and the angle
 * helpers. Range values are stored encoded: Bounds_Max means "the end" and decodes to whatever
 * length is passed at read time.
 */
package com.symeren.rel4dmt_pri_2pm;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeScaleTest
{
	@Test public void endValueEncodeDecodeAndWindowBounds()
	{
		// "The end" decodes to the recording's length at the time of reading.
		assertEquals(12f, TS.Range_Decode(ADocx.Bounds_Max, 12f), 0);
		assertEquals(30f, TS.Range_Decode(ADocx.Bounds_Max, 30f), 0);
		// Plain seconds come back unchanged; the end and past it encode as the end, before 0 as 0.
		assertEquals(3.5f, TS.Range_Decode(TS.Range_Encode(3.5f, 12f, false), 12f), 0);
		assertEquals(ADocx.Bounds_Max, TS.Range_Encode(12f, 12f, false), 0);
		assertEquals(ADocx.Bounds_Max, TS.Range_Encode(15f, 12f, false), 0);
		// Negative seconds encode as Bounds_Min, which decodes to 0.
		assertEquals(ADocx.Bounds_Min, TS.Range_Encode(-2f, 12f, false), 0);
		// Window_Constrain clamps to WindowMin..WindowMax and leaves 4 unchanged.
		assertEquals(TS.WindowMax, TS.Window_Constrain(50f), 0);
		assertEquals(TS.WindowMin, TS.Window_Constrain(0f), 0);
		assertEquals(4f, TS.Window_Constrain(4f), 0);
	}

	@Test public void resetFollowsTheEndAndSurvivesTheMetFile() throws Exception
	{
		TS t = new TS();
		t.Window = 4; t.Scroll = 7; t.RangeX = 1; t.RangeY = 2; t.Select = 3;
		// Reset(false) keeps the window but sends Scroll and RangeY to the end and RangeX to 0, so
		// decoding at length 20 gives 20, 0 and 20.
		t.Reset(false);
		assertEquals(4f, t.Window, 0);
		assertEquals(20f, TS.Range_Decode(t.Scroll, 20f), 0);
		assertEquals(0f, TS.Range_Decode(t.RangeX, 20f), 0);
		assertEquals(20f, TS.Range_Decode(t.RangeY, 20f), 0);
		// Select is set again so the save/load round trip checks a known value.
		t.Select = 3;
		JSONObject J = new JSONObject();
		t.Save(J);
		TS u = new TS();
		// Parsing the indented JSON text checks Load against the saved file form.
		u.Load(new JSONObject(J.toString(1)));
		assertEquals(ADocx.Bounds_Max, u.Scroll, 0);
		assertEquals(ADocx.Bounds_Max, u.RangeY, 0);
		assertEquals(4f, u.Window, 0);
		assertEquals(3f, u.Select, 0);
		// Reset(true) also resets the window, to WindowMax.
		t.Reset(true);
		assertEquals(TS.WindowMax, t.Window, 0);
	}

	@Test public void pixelConversionsAreInverseAndUnclamped()
	{
		Rect rc = new Rect(100, 0, 300, 50);
		TS ts = new TS(); // 10 s window over 200 px, following the end
		// At 200 px for 10 s, the scale is 20 px per second with the right edge at the end (20 s,
		// x 300). So 15 s sits at x 200, and 5 s at x 0, left of the rect with no clamping.
		assertEquals(300f, UiProcessor.SecondsToPixels(ts, 20f, 20f, rc, false), 1e-3);
		assertEquals(300f, UiProcessor.SecondsToPixels(ts, 20f, ADocx.Bounds_Max, rc, false), 1e-3);
		assertEquals(200f, UiProcessor.SecondsToPixels(ts, 20f, 15f, rc, false), 1e-3);
		assertEquals(0f, UiProcessor.SecondsToPixels(ts, 20f, 5f, rc, false), 1e-3);
		assertEquals(15f, UiProcessor.PixelsToSeconds(ts, 20f, 200f, rc, false), 1e-3);
		// x 400 lies 100 px past the right edge, which is 5 s after 20 s.
		assertEquals(25f, UiProcessor.PixelsToSeconds(ts, 20f, 400f, rc, false), 1e-3);

		ARecx rec = new ARecx(null, 3, 0, null) { long TotalSamples() { return 200; } };
		rec.mSeconds = 20;
		rec.UpdateDpsInner(20); // 10 samples per second
		ts.Scroll = 5; // left edge at -5 s
		assertEquals(-50f, UiProcessor.PixelsToData(ts, rec, 100f, rc, false), 1e-3);
		// x 260 is 160 px, or 8 s, right of the -5 s edge, which is 3 s, or 30 samples at 10 per
		// second.
		assertEquals(30f, UiProcessor.PixelsToData(ts, rec, 260f, rc, false), 1e-3);
		assertEquals(260f, UiProcessor.DataToPixels(ts, rec, 30f, rc, false), 1e-3);
	}

	@Test public void anglesWrapTheShortWay()
	{
		// Results fall in -PI..PI, so 1.5 PI wraps back by a full turn to -0.5 PI.
		assertEquals(-0.5 * Math.PI, PhyMath.NormalizeRads(1.5 * Math.PI), 1e-9);
		assertEquals(0.5 * Math.PI, PhyMath.NormalizeRads(-1.5 * Math.PI), 1e-9);
		assertEquals(0.25, PhyMath.NormalizeRads(0.25 + 4 * Math.PI), 1e-9);
		// From 3.0 to -3.0 rad is a short step forward across the wrap, not -6.
		assertEquals(2 * Math.PI - 6, PhyMath.NormalizeRads(-3.0 - 3.0), 1e-9);
		assertEquals(-170, PhyMath.NormalizeDegs(190), 1e-9);
		assertEquals(170, PhyMath.NormalizeDegs(-190), 1e-9);
		// 730 degrees is two full turns plus 10.
		assertEquals(10, PhyMath.NormalizeDegs(730), 1e-9);
		// Only the first three components are used: 4 + 10 + 18 = 32, and the 9 is ignored.
		assertEquals(32, Vec3.DotD(new float[] {1, 2, 3, 9}, new float[] {4, 5, 6}), 0);
	}
}
