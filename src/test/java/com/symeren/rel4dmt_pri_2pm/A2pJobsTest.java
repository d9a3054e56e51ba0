package com.symeren.rel4dmt_pri_2pm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The A2P jobs through the app as the start joins it, with a stand-in sensor (A2pSensor) on A2P-01. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.QUALIFIERS, shadows = A2pSensor.Link.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class A2pJobsTest
{
	// Window coordinates (1920 x 1080): header mode buttons and READY/GO/STOP; the fragment heads' state cell and titles.
	static final int MEASUREMENT = 959, EXERCISE = 1282, HEAD_Y = 66, START_X = 1678, CELL_X = 92, TITLE_X = 555, RIGHT_TITLE_X = 1430, FRAG_Y = 227;

	final AppDriver app = new AppDriver();
	AViewIdex idex;
	Pul_Dev dev;

	static A2pSensor sensor(String... lines)
	{
		return new A2pSensor(1, Arrays.asList(lines));
	}

	/** Pairs the sensors, starts the app, goes to the mode (header x) and connects A2P-01 to the first by its state cell. */
	void connect(int mode, A2pSensor... sensors)
	{
		app.pair(sensors);
		idex = app.launch();
		app.tap(mode, HEAD_Y);
		app.waitMs(700);
		dev = app.activity.mExecutor.Pul_Devs[0];
		app.tap(CELL_X, FRAG_Y);
		choose(0);
	}

	/** Picks these items of the list dialogs as they open. */
	void choose(int... items)
	{
		for (int n : items) {
			assertTrue("dialog", until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));
			app.pick(n);
		}
	}

	boolean until(BooleanSupplier done, long ms)
	{
		for (long t = 0; t < ms && !done.getAsBoolean(); t += 100)
			app.waitMs(100);
		return done.getAsBoolean();
	}

	/** The left fragment head's state cell: 0 grey, 1 red, 2 green, 3 cyan, 4 amber. */
	int cell()
	{
		return idex.mBody.mGasks[0].mFrag.mHead.mDevState.StaIndex;
	}

	void taps(int x, int y, int n)
	{
		for (int i = 0; i < n; i++)
			app.tap(x, y);
	}

	/** Header GO, the exercise completes its repeats by itself, then header STOP saves. */
	void goUntilDone(ADocx doc)
	{
		app.tap(START_X, HEAD_Y);
		assertTrue(until(doc::IsRunning, 2000));
		assertTrue("completed", until(() -> !doc.IsRunning(), 10000));
		stop();
	}

	void stop()
	{
		app.tap(START_X, HEAD_Y);
		assertTrue(until(() -> !AIdex.mSaving && !AIdex.mRunning, 5000));
	}

	/** The one saved file in the user folder whose name holds the part (e.g. "pu2_test") and ends with ext. */
	static File saved(String part, String ext)
	{
		File[] f = ADocx.GetUserDirectory().listFiles((d, n) -> n.contains(part) && n.endsWith(ext));
		assertEquals(part + ext, 1, f.length);
		return f[0];
	}

	/** The rows of a saved .dat after its 3 header lines (params, sampling ms, calibration). */
	static List<String> rows(String part) throws Exception
	{
		List<String> lines = Files.readAllLines(saved(part, ".dat").toPath());
		return lines.subList(3, lines.size());
	}

	static String text(String part, String ext) throws Exception
	{
		return new String(Files.readAllBytes(saved(part, ext).toPath()), "UTF-8");
	}

	@Test
	public void connectShowsDataThenDisconnects()
	{
		connect(MEASUREMENT, sensor("30 10", "50 20"));
		assertTrue("cyan: data flows", until(() -> cell() == 3, 5000));
		assertTrue(app.activity.BT_GetInfo(768).Connected);
		assertTrue(dev.Values[0] == 30 || dev.Values[0] == 50);
		app.tap(CELL_X, FRAG_Y);
		assertTrue("grey: disconnected", until(() -> cell() == 0, 3000));
		assertFalse(app.activity.BT_GetInfo(768).Connected);
	}

	@Test
	public void measurementShowsMeansAndStopSavesTheValues() throws Exception
	{
		connect(MEASUREMENT, sensor("30 10"));
		assertTrue(until(() -> cell() == 3, 5000));
		app.tap(START_X, HEAD_Y); // READY
		app.tap(START_X, HEAD_Y); // GO
		assertTrue(until(() -> AIdex.mLogging, 2000));
		app.waitMs(2000);
		stop();
		Pu2Test doc = idex.mPu2Test[0];
		assertTrue(until(() -> !doc.mTestValues.Invalid, 2000));
		assertArrayEquals(new float[] { 30, 10, 40, 20 }, Arrays.copyOf(doc.mTestValues.Mean, 4), 0.001f);
		List<String> rows = rows("pu2_test");
		assertTrue(rows.size() >= 4);
		for (String row : rows)
			assertEquals("30.00 10.00 40.00 20.00", row);
		assertTrue(text("nfo", ".nfo").contains(saved("pu2_test", ".dat").getName().replace(".dat", "")));
		assertTrue(saved("pu2_test", ".met").exists() && saved("nfo", ".lay").exists());
		String html = text("nfo", ".html");
		assertEquals(rows.size(), html.split("<td>30.0</td><td>10.0</td>").length - 1);
		assertFalse(html.contains("<td>0.0</td>"));
		// The scale drag on the Diag's bars rescales them.
		app.drag(490, 900, 490, 600);
		assertTrue(doc.Cfg_Scl < 200);
	}

	@Test
	public void pulTestFromTheMeasurementMenuSavesTheLtValues() throws Exception
	{
		connect(MEASUREMENT, sensor("40 10"));
		assertTrue(until(() -> cell() == 3, 5000));
		app.tap(TITLE_X, FRAG_Y);
		choose(0, 1); // Program - open, "Data list"
		assertTrue(idex.mBody.mGasks[0].mFrag instanceof AFragPu1Test);
		app.tap(START_X, HEAD_Y); // READY
		app.tap(START_X, HEAD_Y); // GO
		app.waitMs(1500);
		stop();
		assertEquals(40, idex.mPu1Test[0].MaxVal, 0.001f);
		List<String> rows = rows("pu1_test");
		assertTrue(rows.size() >= 3);
		for (String row : rows)
			assertEquals("40.00", row);
	}

	@Test
	public void diagAloneHoldsTheMaximaOfANegativeDifferenceAfterStop()
	{
		connect(MEASUREMENT, sensor("10 20"));
		assertTrue(until(() -> cell() == 3, 5000));
		app.tap(1743, 874); // Watch Value: Lt-Rt
		app.tap(RIGHT_TITLE_X, FRAG_Y);
		choose(1); // View - switch, to the Diag: no Info is left
		app.tap(START_X, HEAD_Y); // READY
		app.tap(START_X, HEAD_Y); // GO
		app.waitMs(1500);
		stop();
		// The bars hold the run's extremes: Lt-Rt stays -10, below its zero line.
		Pu2Test doc = idex.mPu2Test[0];
		assertArrayEquals(new float[] { 10, 20, 30, -10 }, doc.mTestValues.Max, 0);
		assertArrayEquals(new float[] { 10, 20, 30, -10 }, doc.mTestValues.Min, 0);
	}

	@Test
	public void pulTestStoppedWhileThePressureStillRisesSavesItsStatistics() throws Exception
	{
		String[] rising = new String[200]; // Lt up by 1 each sample: one phase, not ended at STOP
		for (int i = 0; i < rising.length; i++)
			rising[i] = i + " 0";
		connect(MEASUREMENT, sensor(rising));
		assertTrue(until(() -> cell() == 3, 5000));
		app.tap(TITLE_X, FRAG_Y);
		choose(0, 1); // Program - open, "Data list"
		app.tap(START_X, HEAD_Y); // READY
		app.tap(START_X, HEAD_Y); // GO
		app.waitMs(1500);
		stop();
		assertEquals(0, idex.mPu1Test[0].NumPhs);
		assertTrue(text("pu1_test", ".met").contains("\"AvrVal\": 0"));
	}

	@Test
	public void exercisesCountHoldsAndRepeatsOfTheValues() throws Exception
	{
		connect(EXERCISE, sensor("40 10"));
		assertTrue(until(() -> cell() == 3, 5000));
		// Balance: Lt-Rt 30 is above "Less than" 20 until that is dragged up.
		Pu2Exe1 balance = idex.mPu2Exe1[0];
		app.drag(1000, 389, 1400, 389);
		assertTrue(balance.Cfg_StrThr > 30);
		taps(1431, 579, 5); // Hold Time 10, 15, 30, 45, 60, 1 s
		app.tap(1183, 768); // Repeat 2
		goUntilDone(balance);
		assertEquals(2, balance.Now_Rpt);
		assertTrue(text("pu2_exe1", ".met").contains("\"Now_Rpt\": 2"));
		assertEquals("40.00 10.00 50.00 30.00", rows("pu2_exe1").get(0));
		// Keep: Rt 10 is below "Rt Above" 20 until that is dragged down.
		app.tap(RIGHT_TITLE_X, FRAG_Y);
		choose(3, 1);
		app.tap(RIGHT_TITLE_X, FRAG_Y);
		choose(1); // View - switch, to the Info
		Pu2Exe2 keep = idex.mPu2Exe2[0];
		app.drag(1350, 579, 950, 579);
		assertTrue(keep.Cfg_V2AboveVal <= 10);
		taps(1431, 768, 5);
		goUntilDone(keep);
		assertEquals(1, keep.Now_Rpt);
		// PUL: the Lt value 40 is in 20..50.
		app.tap(RIGHT_TITLE_X, FRAG_Y);
		choose(3, 2);
		app.tap(RIGHT_TITLE_X, FRAG_Y);
		choose(1);
		Pu1Exer pul = idex.mPu1Exer[0];
		taps(1431, 579, 5);
		goUntilDone(pul);
		assertEquals(1, pul.Now_Rpt);
		assertEquals("40.00", rows("pu1_exe1").get(0));
	}

	@Test
	public void connectIsAbortedByAStatusWithoutTimeDigitsAndByASilentSensor()
	{
		List<String> got = new CopyOnWriteArrayList<>();
		A2pSensor noTime = new A2pSensor(1, Arrays.asList("30 10")) {
			@Override String answer(String cmd)
			{
				got.add(cmd);
				return cmd.equals(Pux_Dev.PUX_HCMD_GET_STA) ? "00" + "00000000" : super.answer(cmd);
			}
		};
		A2pSensor silent = new A2pSensor(2, Arrays.asList("30 10")) {
			@Override String answer(String cmd)
			{
				got.add(cmd);
				return null;
			}
		};
		connect(MEASUREMENT, noTime, silent);
		// The status goes unread past its address: no UPDATE_MS, no RTM_BEG, the link is closed.
		assertTrue(until(() -> got.size() == 2 && !app.activity.BT_GetInfo(768).Connected, 5000));
		assertEquals(Arrays.asList(Pux_Dev.PUX_HCMD_RTM_END, Pux_Dev.PUX_HCMD_GET_STA), got);
		assertFalse(dev.mRunning);
		// A sensor that answers nothing is disconnected after the second read timeout (2 x 8 s).
		got.clear();
		app.tap(CELL_X, FRAG_Y);
		choose(1);
		assertTrue(until(() -> app.activity.BT_GetInfo(768).Connected, 3000));
		assertTrue(until(() -> !app.activity.BT_GetInfo(768).Connected, 20000));
		assertEquals(Arrays.asList(Pux_Dev.PUX_HCMD_RTM_END), got);
		assertTrue(until(() -> cell() == 0, 2000));
	}

	@Test
	public void frameWithABadChecksumIsDropped()
	{
		connect(MEASUREMENT, new A2pSensor(1, Arrays.asList("30 10", "90 90")) {
			@Override byte[] frame(String data)
			{
				byte[] f = super.frame(data);
				if (data.endsWith(String.format("%04x", 900)))
					f[f.length - 2] = (byte) (f[f.length - 2] == '0' ? '1' : '0');
				return f;
			}
		});
		assertTrue(until(() -> cell() == 3, 5000));
		app.tap(START_X, HEAD_Y); // READY
		app.waitMs(2000);
		Pu2Recx rec = idex.mPu2Recs[0];
		assertTrue(rec.PoolLen >= 3);
		for (int i = 0; i < rec.PoolLen; i++)
			assertArrayEquals(new float[] { 30, 10 }, Arrays.copyOfRange(rec.PoolBuf, i * 4, i * 4 + 2), 0);
		assertTrue(app.activity.BT_GetInfo(768).Connected);
	}
}
