package com.symeren.rel4dmt_pri_2pm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runs the app in Robolectric as a person would use it: the real start of MainActivity (the Unity
 * stand-in's frames, then the AWindow surface and the main screen), then touches, keys and dialog
 * answers in the window's coordinates (1920 x 1080). Used by the start (Start) and by the tests.
 */
class AppDriver
{
	static final long FRAME_MS = 16;
	/** A 1920 x 1080 landscape screen. */
	static final String QUALIFIERS = "w1920dp-h1080dp-land-mdpi";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	Screen screen;

	/** The display under the window's surface: what the window commits lands in a bitmap. */
	static class Screen implements SurfaceHolder
	{
		final Bitmap bitmap;
		private final Surface surface = new Surface(new SurfaceTexture(false))
		{
			@Override public boolean isValid() { return true; }
		};

		Screen(int w, int h)
		{
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}

		@Override public Surface getSurface() { return surface; }
		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		@Override public boolean isCreating() { return false; }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
	}

	/** Bonds A2P sensor stand-ins to the adapter, for the app's device picker (before launch(); needs the A2pSensor.Link shadow). */
	void pair(A2pSensor... sensors)
	{
		A2pSensor.BONDED.clear();
		Set<BluetoothDevice> bonded = new LinkedHashSet<>();
		for (A2pSensor s : sensors)
			bonded.add(s.bond());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
	}

	/** Starts the app and waits until its main screen (AViewIdex) is drawn. */
	AViewIdex launch()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		for (int i = 0; activity.mWindow == null; i++) {
			if (i > 1000)
				throw new IllegalStateException("The app's window did not come up");
			step(FRAME_MS);
		}
		AWindow w = activity.mWindow;
		screen = new Screen(activity.mMeasuredW, activity.mMeasuredH);
		w.surfaceCreated(screen);
		w.surfaceChanged(screen, PixelFormat.RGBA_8888, screen.bitmap.getWidth(), screen.bitmap.getHeight());
		for (int i = 0; idex() == null || w.NumRender < 2; i++) {
			if (i > 1000)
				throw new IllegalStateException("The main screen did not come up");
			step(FRAME_MS);
		}
		// The first frames post the clearing of the screen's touch areas; let that run before a first touch.
		waitMs(200);
		return idex();
	}

	AViewIdex idex()
	{
		return (AViewIdex) activity.mWindow.View_FindView(0);
	}

	/** Lets the main thread and the app's own threads run for about ms. */
	void waitMs(long ms)
	{
		for (long t = 0; t < ms; t += FRAME_MS)
			step(FRAME_MS);
	}

	private void step(long ms)
	{
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void touch(int action, float x, float y, long down)
	{
		PointF s = new PointF();
		activity.mWindow.WindowToScreen(new PointF(x, y), s);
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, s.x, s.y, 0);
		activity.mWindow.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Lets the window draw n new frames, so that a touch lands on what the screen shows now. */
	private void frames(int n)
	{
		long end = activity.mWindow.NumRender + n;
		for (int i = 0; i < 500 && activity.mWindow.NumRender < end; i++)
			step(FRAME_MS);
	}

	void tap(float x, float y)
	{
		frames(3);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		waitMs(50);
		touch(MotionEvent.ACTION_UP, x, y, down);
		waitMs(300);
	}

	void drag(float x1, float y1, float x2, float y2)
	{
		frames(3);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x1, y1, down);
		for (int i = 1; i <= 10; i++) {
			waitMs(FRAME_MS);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, down);
		}
		touch(MotionEvent.ACTION_UP, x2, y2, down);
		waitMs(300);
	}

	void back()
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitMs(300);
	}

	private AlertDialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog) || !d.isShowing())
			throw new IllegalStateException("No dialog is open");
		return (AlertDialog) d;
	}

	/** Picks item n (from 0) of the open list dialog. */
	void pick(int n)
	{
		AlertDialog d = dialog();
		d.getListView().performItemClick(null, n, n);
		waitMs(300);
	}

	/** Types t into the open text dialog, then presses OK. */
	void text(String t)
	{
		AlertDialog d = dialog();
		findEditText(d.getWindow().getDecorView()).setText(t);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitMs(300);
	}

	private static EditText findEditText(View v)
	{
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	void button(boolean yes)
	{
		dialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		waitMs(300);
	}

	/** Saves what the window shows as a PNG, through the window's own screen capture. */
	void shot(File f)
	{
		f.getAbsoluteFile().getParentFile().mkdirs();
		f.delete();
		activity.mWindow.mScreenCaptureFile = f.getAbsoluteFile();
		for (int i = 0; i < 500 && !f.exists(); i++)
			step(FRAME_MS);
		waitMs(200);
	}

	/** Runs one action line: tap X Y, drag X1 Y1 X2 Y2, back, pick N, text T, button yes|no, wait MS, shot FILE. */
	void run(String line)
	{
		String[] a = line.trim().split("\\s+", 2);
		String[] n = a.length > 1 ? a[1].split("\\s+") : new String[0];
		switch (a[0]) {
			case "tap": tap(Float.parseFloat(n[0]), Float.parseFloat(n[1])); break;
			case "drag": drag(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3])); break;
			case "back": back(); break;
			case "pick": pick(Integer.parseInt(n[0])); break;
			case "text": text(a[1]); break;
			case "button": button(n[0].equals("yes")); break;
			case "wait": waitMs(Long.parseLong(n[0])); break;
			case "shot": shot(new File(a[1])); break;
			default: throw new IllegalArgumentException("Unknown action: " + line);
		}
	}
}
