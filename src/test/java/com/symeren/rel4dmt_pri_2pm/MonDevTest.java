/*
 * Robolectric tests of the executor's monitoring devices. One checks that pausing and resuming the
 * executor flips every device's running flag. The other replays a scripted byte stream on
 * Bluetooth slot 0 and checks two things: the command frames written back, and the Euler angles
 * queued from two samples. tearDown clears the static Wi-Fi flag so it doesn't carry into the next
 * test.
 */
package com.symeren.rel4dmt_pri_2pm;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonDevTest
{
	MainActivity a;

	@Before public void setUp()
	{
		a = Robolectric.buildActivity(MainActivity.class).get();
		a.mHandler = new Handler(Looper.getMainLooper());
		a.BT_Initialize();
	}

	@After public void tearDown()
	{
		a.mExecutor.OnPause();
		Config.WifiMod = false;
	}

	static void assertAllRunning(MyExecutor x, boolean Running)
	{
		// LogName is the failure message, so a mismatch names the device in the wrong state.
		for (Base_Dev d : x.All_Devs) assertEquals(d.LogName, Running, d.mRunning);
	}

	@Test public void pauseAndResumeStopAndRestartEveryDevice()
	{
		Config.WifiMod = true; // devices then start with the executor, with no link
		MyExecutor x = new MyExecutor(a);
		assertAllRunning(x, true);
		x.OnPause();
		assertAllRunning(x, false);
		x.OnResume();
		assertAllRunning(x, true);
	}

	static String frame(String Data)
	{
		// The 11 counts '#', the 8 length digits and the 2 checksum digits, so frame("$0") starts
		// "#0000000d$0". The checksum is the low byte of the summed chars, in hex.
		String s = "#" + String.format("%08x", 11 + Data.length()) + Data;
		int Sum = 0;
		for (char c : s.toCharArray()) Sum += c;
		return s + String.format("%02x", Sum & 0xff);
	}

	@Test public void btSamplesOfKnownOrientationQueueTheirEulerAngles() throws Exception
	{
		MyExecutor x = new MyExecutor(a);
		Mon_Dev m = x.Mon_Devs[0];
		BlueInfo B = a.BT_GetInfo(0);
		// Lying flat, magnetic north along -x: accelerometer (0,0,1000), gyroscope 0,
		// magnetometer (-300,0,-500), so yaw is +90 degrees.
		String Sample = "0000" + "0000" + "03e8" + "0000" + "0000" + "0000" + "fed4" + "0000" + "fe0c";
		String Ack = frame("$0");
		// Four acks answer the four command frames asserted below, and the one data frame carries
		// both samples.
		B.bt_is = new ByteArrayInputStream((Ack + Ack + Ack + Ack + frame("!" + Sample + Sample)).getBytes());
		B.bt_os = new ByteArrayOutputStream();
		B.Connected = true;
		x.__BT_OnConnect.OnConnect(0, true);
		// Poll every 10 ms for up to 5 s; on timeout the size check below fails.
		for (long End = System.currentTimeMillis() + 5000; m.AllEulerQueue[0].Size() < 2 && System.currentTimeMillis() < End;)
			Thread.sleep(10);
		B.Connected = false;
		assertEquals(frame("04") + frame("06_00000000_00000001_00000000_00000000") + frame("05_000000c8") + frame("03"),
			B.bt_os.toString());
		synchronized (m.AllEulerQueue)
		{
			assertEquals(2, m.AllEulerQueue[0].Size());
			for (int Tick = 0; Tick < 2; Tick++)
				assertArrayEquals(new float[]{(float) Math.PI / 2, 0, 0, Tick}, (float[]) m.AllEulerQueue[0].Pop(), 1e-4f);
		}
	}
}
