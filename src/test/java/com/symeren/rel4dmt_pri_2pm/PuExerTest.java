/*
 * Drives the three pressure exercises frame by frame with a controlled clock. Each frame sleeps,
 * queues a Lt/Rt pair on the device found by Pux_FromIdd(768), updates the recording and then the
 * exercise. The three hold tests check when a hold breaks or counts, the rest between repeats, and
 * the stop after Cfg_Rpt repeats. The last test turns logging on and checks the .dat and .met
 * files saved on stop.
 */
package com.symeren.rel4dmt_pri_2pm;

import static org.junit.Assert.*;

import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Instrumenting the app classes lets SystemClock.sleep move the System.currentTimeMillis they read.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.symeren.rel4dmt_pri_2pm")
public class PuExerTest
{
	MainActivity a;
	Pux_Dev pux;

	@Before public void setUp()
	{
		a = Robolectric.buildActivity(MainActivity.class).get();
		new MyExecutor(a);
		pux = a.mExecutor.Pux_FromIdd(768);
		ADocx.UserPath = "u";
		ADocx.GetUserDirectory().mkdirs();
		// Logging stays off, so only the test that sets it writes files.
		AIdex.mLogging = false;
	}

	// The sensor queues one Lt/Rt pair, as Pux_Dev does for a data frame.
	void send(float lt, float rt) {float[] v = (float[])pux.AllValuesQueue.Add(); v[0] = lt; v[1] = rt;}

	// ms later the app frame updates the recording, then the exercise (AViewIdex's update-pu1/pu2).
	void frame(Pu1Recx r, Pu1Exer d, long ms, float v) {SystemClock.sleep(ms); send(v, 0); r.Update(pux); d.Update(r, pux);}
	void frame(Pu2Recx r, Pu2Exe1 d, long ms, float lt, float rt) {SystemClock.sleep(ms); send(lt, rt); r.Update(pux); d.Update(r, pux);}
	void frame(Pu2Recx r, Pu2Exe2 d, long ms, float lt, float rt) {SystemClock.sleep(ms); send(lt, rt); r.Update(pux); d.Update(r, pux);}

	@Test public void pulHoldBetweenBoundsCountsRepeatsPausesThenEnds()
	{
		Pu1Exer d = new Pu1Exer(null, 0);
		Pu1Recx r = new Pu1Recx(a, 0, new ADocx[] {d});
		d.Cfg_KeepTime = 2; d.Cfg_Rpt = 2; d.Cfg_Del = 3;	// bounds 20..50
		d.Start(r);
		assertTrue(r.IsRunning());
		// A first in-range sample starts the hold timer.
		frame(r, d, 0, 30); assertEquals(30, d.Now_Val, 0); assertNotEquals(0, d.mMilOk);
		// 1900 ms later a value of 51 is out of range.
		frame(r, d, 1900, 51); assertEquals(0, d.mMilOk);	// leaving the range breaks the hold
		// A hold restarted at 50 has run 1999 ms: one whole second counts, but no repeat yet.
		frame(r, d, 0, 50); frame(r, d, 1999, 50); assertEquals(1, d.mSecOk, 0); assertEquals(0, d.Now_Rpt);
		// At 2000 ms the value 20 is still in range, so the repeat counts and the rest begins.
		frame(r, d, 1, 20); assertEquals(1, d.Now_Rpt); assertEquals(2, d.mExStep);	// bounds are inclusive
		frame(r, d, 2999, 30); assertEquals(2, d.mExStep); assertEquals(0, d.mMilOk);
		// Rest ends after 3000 ms, matching Cfg_Del = 3.
		frame(r, d, 1, 30); assertEquals(1, d.mExStep);
		frame(r, d, 0, 30); frame(r, d, 2000, 30);
		// The second repeat meets Cfg_Rpt = 2, so the exercise and recording both stop.
		assertEquals(2, d.Now_Rpt); assertEquals(0, d.mExStep);
		assertFalse(d.IsRunning()); assertFalse(r.IsRunning());
	}

	@Test public void balanceHoldsLtMinusRtBetweenThresholdsForSamples()
	{
		Pu2Exe1 d = new Pu2Exe1(null, 0);
		Pu2Recx r = new Pu2Recx(a, 0, new ADocx[] {d});
		d.Cfg_KeepTime = 1; d.Cfg_Rpt = 2; d.Cfg_Del = 1;	// -20 < Lt-Rt < 20; 4 samples of 250 ms
		d.Start(r);
		frame(r, d, 0, 50, 40);
		// Now_Val is Lt, Rt, Lt-Rt and Lt+Rt: 50, 40, 10, 90.
		assertArrayEquals(new float[] {50, 40, 10, 90}, d.Now_Val, 0); assertEquals(1, d.mExeNumOk);
		frame(r, d, 0, 40, 20); assertEquals(0, d.mExeNumOk);	// 20 is not less than 20
		send(30, 30); send(30, 30); send(30, 30); frame(r, d, 0, 30, 30);	// 4 samples in one frame
		assertEquals(1, d.Now_Rpt); assertEquals(Pu2E1Step.Del, d.mExStep);
		// Still resting 999 ms into the 1 s rest.
		frame(r, d, 999, 30, 30); assertEquals(0, d.mExeNumOk);
		frame(r, d, 1, 30, 30); assertEquals(Pu2E1Step.Exe, d.mExStep);
		// Four more samples finish the second repeat.
		send(30, 30); send(30, 30); send(30, 30); frame(r, d, 0, 30, 30);
		assertEquals(2, d.Now_Rpt); assertFalse(d.IsRunning()); assertFalse(r.IsRunning());
	}

	@Test public void keepHoldsWhileEveryEnabledBoundOfBothSidesIsMet()
	{
		Pu2Exe2 d = new Pu2Exe2(null, 0);
		Pu2Recx r = new Pu2Recx(a, 0, new ADocx[] {d});
		d.Cfg_KeepTime = 1; d.Cfg_Rpt = 2; d.Cfg_Del = 1; d.Cfg_V2AboveEnb = false;	// Lt 20..50, Rt <= 50
		d.Start(r);
		// Lt 30 is within 20..50 and Rt 5 is within the only enabled Rt bound.
		frame(r, d, 0, 30, 5); assertNotEquals(0, d.mMilOk);
		frame(r, d, 500, 30, 51); assertEquals(0, d.mMilOk);
		frame(r, d, 0, 19, 30); assertEquals(0, d.mMilOk);
		// Holding from 50, 50 to 20, 0 over 1000 ms shows both ends are inclusive.
		frame(r, d, 0, 50, 50); frame(r, d, 1000, 20, 0);
		assertEquals(1, d.Now_Rpt); assertEquals(Pu2E2Step.Del, d.mExStep);
		frame(r, d, 999, 30, 30); assertEquals(0, d.mMilOk);
		frame(r, d, 1, 30, 30); assertEquals(Pu2E2Step.Exe, d.mExStep);
		frame(r, d, 0, 30, 30); frame(r, d, 1000, 30, 30);
		assertEquals(2, d.Now_Rpt); assertFalse(d.IsRunning()); assertFalse(r.IsRunning());
	}

	@Test public void stopWhileLoggingSavesRecordingAndSettings() throws Exception
	{
		AIdex.mLogging = true;
		Pu1Exer d1 = new Pu1Exer(null, 0);
		Pu2Exe1 d2 = new Pu2Exe1(null, 0);
		Pu2Exe2 d3 = new Pu2Exe2(null, 0);
		Pu1Recx r1 = new Pu1Recx(a, 0, new ADocx[] {d1});
		Pu2Recx r2 = new Pu2Recx(a, 1, new ADocx[] {d2}), r3 = new Pu2Recx(a, 2, new ADocx[] {d3});
		d1.Start(r1); d2.Start(r2); d3.Start(r3);
		// Each exercise sees one frame: Lt 12.5, Rt 3.
		frame(r1, d1, 0, 12.5f); frame(r2, d2, 0, 12.5f, 3); frame(r3, d3, 0, 12.5f, 3);
		AIdex.mAppKey = 7; AIdex.mAppStartMs = 1700000000000L;
		ADocx[] docs = {d1, d2, d3};
		String[] names = {"pu1_exe1_0007_00", "pu2_exe1_0007_01", "pu2_exe2_0007_02"};
		// The pu2 lines hold 12.5, 3, their sum 15.5 and difference 9.5.
		String[] lines = {"12.50", "12.50 3.00 15.50 9.50", "12.50 3.00 15.50 9.50"};
		for (int i = 0; i < 3; i++)
		{
			assertTrue(AViewIdex._App_StopIfRunning(docs[i]));
			// The arguments are chosen so the prefix ends with the name checked next: pu1 or pu2,
			// exe1 or exe2, key 0007 and the index.
			String p = ADocx.GetDevSavePrefix(i == 0 ? 2 : 3, i == 2 ? 2 : 1, 7, AIdex.mAppStartMs, i);
			assertTrue(p.endsWith(names[i]));
			assertTrue(Utils.ReadString(ADocx.GetUserFile(p + ".dat")).contains("\r\n" + lines[i] + "\r\n"));
			// Cfg_KeepTime was never set in this test, so 10 is the saved starting value.
			assertEquals(10, new JSONObject(Utils.ReadString(ADocx.GetUserFile(p + ".met"))).getInt("Cfg_KeepTime"));
		}
	}
}
