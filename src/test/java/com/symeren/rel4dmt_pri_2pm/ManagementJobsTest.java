package com.symeren.rel4dmt_pri_2pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The Management jobs, the Back key, pause/resume and the exception log, driven as a person would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.QUALIFIERS, shadows = A2pSensor.Link.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManagementJobsTest
{
	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Starts the app with a paired A2P sensor and connects it in Measurement, as a person would. */
	private static AppDriver connected()
	{
		AppDriver app = new AppDriver();
		app.pair(new A2pSensor(1, Arrays.asList("10 20", "30 40")));
		app.launch();
		app.tap(957, 66); // Measurement
		app.tap(91, 227); // the state cell of A2P-01
		app.pick(0); // the bonded sensor
		for (int i = 0; i < 100 && !app.activity.mExecutor.Dev_FromIdd(768).mRunning; i++)
			app.waitMs(100);
		assertTrue(app.activity.mExecutor.Dev_FromIdd(768).mRunning);
		return app;
	}

	@Test
	public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception
	{
		AppDriver app = new AppDriver();
		app.launch();
		app.tap(480, 394); // Sound: ON -> OFF
		app.tap(480, 766); // Module count: 1 -> 2
		JSONObject conf = new JSONObject(read(ADocx.GetSaveFile("conf.json")));
		assertEquals(0, conf.getInt("PriSnd"));
		assertEquals(2, conf.getInt("PriNch"));
		assertTrue(new JSONObject(read(ADocx.GetSaveFile("LV3FragLayoutFile.json"))).has("PaneFrags[1]"));

		app.controller.pause().stop().destroy();
		app = new AppDriver();
		AViewIdex idex = app.launch();
		assertEquals(0, idex.mConf.mPriSnd);
		assertEquals(2, idex.mConf.mPriNch);
		app.tap(480, 766); // Module count: 2 -> 1
		app.tap(957, 66); // Measurement
		app.waitMs(300);
		// Both panes show channel A2P-01: the diagram page left, the info page right.
		for (int pane = 0; pane < 2; pane++) {
			AFrag f = idex.mBody.mGasks[pane].mFrag;
			assertTrue(f instanceof AFragPu2Test);
			assertEquals(768, f.IDD);
			assertEquals(pane, f.mPage);
		}
	}

	@Test
	public void backKeySavesTheScreenAndExits() throws Exception
	{
		AppDriver app = new AppDriver();
		app.launch();
		app.back();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Save current screen", d.getListView().getAdapter().getItem(1));
		app.pick(1);
		app.waitMs(300);
		File[] shots = new File(Environment.getExternalStorageDirectory(), ADocx.RootPath() + "_Screenshots").listFiles();
		assertEquals(1, shots.length);
		byte[] png = Files.readAllBytes(shots[0].toPath());
		assertEquals(1920, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

		app.back();
		app.pick(0); // Exit the application
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void whatAKeyHandlerCatchesIsLoggedToABugFile() throws Exception
	{
		AppDriver app = new AppDriver();
		app.launch();
		app.activity.mWindow.View_Add(true, new AView(app.activity, 99)
		{
			@Override
			boolean OnKeyDown(int keyCode, KeyEvent event)
			{
				throw new IllegalStateException("key failed");
			}
		});
		app.waitMs(100);
		app.back();
		File[] bugs = ExceptionLogger.ListLogFiles(app.activity);
		assertEquals(1, bugs.length);
		String log = read(bugs[0]);
		assertTrue(log.contains("(((Name)))\r\nIllegalStateException\r\n(((Message)))\r\nkey failed\r\n(((Stack)))"));
		assertTrue(log.contains("AWindow.onKeyDown"));
	}

	@Test
	public void dataRecordsAreListedFilteredOpenedLoadedAndDeleted() throws Exception
	{
		AppDriver app = connected();
		app.tap(1677, 66); // READY
		app.tap(1677, 66); // GO
		app.waitMs(1500);
		app.tap(1677, 66); // STOP: the record is saved
		app.waitMs(1000);
		app.tap(633, 66); // Management
		AViewIdex idex = app.idex();
		ABodyMgmtData data = ((AFragMgmtData) idex.mBody.mGasks[1].mFrag).mBody;
		assertEquals(1, data.mInfos.length);
		String nfo = data.mInfos[0].mName, dat = data.mInfos[0].mSubFiles[0];
		assertTrue(dat.contains("_pu2_test_"));

		app.tap(1416, 953); // type filter: TEST
		assertEquals(1, data.mInfos.length);
		app.tap(1416, 953); // type filter: EXER
		assertEquals(0, data.mInfos.length);
		app.tap(1416, 953);
		app.tap(1416, 953); // back to ALL
		assertEquals(1, data.mInfos.length);
		app.tap(1497, 953);
		app.tap(1497, 953);
		app.tap(1497, 953); // module filter: A2P
		assertEquals(1, data.mInfos.length);
		app.tap(1497, 953); // module filter: PUL
		assertEquals(0, data.mInfos.length);
		app.tap(1497, 953); // back to ALL

		app.tap(1430, 396); // the record: its sub-files and "[ Load all ]"
		assertEquals(ABodyMgmtData.ModeSubf, data.mMode);
		app.tap(1430, 581); // [ Load all ]
		app.button(true);
		app.waitMs(1000);
		// Measurement shows the record in the first virtual channel, A2P-03.
		assertEquals(1, AIdex.mMode);
		assertEquals(770, idex.mBody.mGasks[0].mFrag.IDD);
		assertEquals(dat, idex.mPu2Test[2].Filename);
		int lines = Files.readAllLines(ADocx.GetUserFile(dat).toPath()).size();
		assertEquals(lines - 3, idex.mPu2Recs[2].PoolLen);
		// It keeps the fractional seconds of the record's params line.
		String params = Files.readAllLines(ADocx.GetUserFile(dat).toPath()).get(0);
		assertEquals(params.replaceAll(".*Seconds=([0-9.]+).*", "$1"), String.valueOf(idex.mPu2Recs[2].TotalSeconds()));

		app.tap(633, 66); // Management
		data = ((AFragMgmtData) idex.mBody.mGasks[1].mFrag).mBody;
		app.tap(1430, 396); // the record
		app.tap(1201, 951); // Delete
		app.pick(0); // Confirm delete
		assertTrue(!ADocx.GetUserFile(nfo).exists() && !ADocx.GetUserFile(dat).exists());
		assertEquals(0, data.mInfos.length);
	}

	@Test
	public void devicesStopOnPauseAndStartAgainOnResume()
	{
		AppDriver app = connected();
		Base_Dev dev = app.activity.mExecutor.Dev_FromIdd(768);
		app.controller.pause().stop();
		assertTrue(!dev.mRunning);
		app.controller.restart().resume();
		app.waitMs(500);
		assertTrue(dev.mRunning);
		app.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.waitMs(500);
		assertTrue(!dev.mRunning);
	}
}
