/*
 * Robolectric tests of the activity's text dialogs and of Toaster. Dialogs and toasts go through
 * the main-looper handler, so a test must idle that looper before it can see them. The dialog
 * tests check the input type, trimming, which buttons show, the listener called, and that
 * PopupOpen is cleared afterward. The toast tests check the text, the duration and whether the
 * activity is finishing.
 */
package com.symeren.rel4dmt_pri_2pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextDialogToasterTest
{
	MainActivity a;
	String got;

	@Before public void setUp()
	{
		a = Robolectric.buildActivity(MainActivity.class).get();
		a.mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Runs everything posted to the main looper; shown dialogs and toasts appear only after this.
	 */
	static void idle() {shadowOf(Looper.getMainLooper()).idle();}

	AlertDialog shown() {idle(); return ShadowAlertDialog.getLatestAlertDialog();}

	static EditText edit(AlertDialog d) {return (EditText)shadowOf(d).getView();}

	/**
	 * Idles after the click so the button's posted work completes before the asserts.
	 */
	static void click(AlertDialog d, int which) {d.getButton(which).performClick(); idle();}

	@Test public void controlNumberEditHandsTypedTextToControl()
	{
		a.mWindow = new AWindow(a, 800, 480);
		ACtrl c = new ACtrl(a, 1) {@Override void PopupEditDialog_OnSelect(String Text) {got = Text;}};
		// The last argument true gives a decimal number field, as asserted below.
		c.PopupEditDialog("Scale", "Input:", "1.0", true);
		AlertDialog d = shown();
		assertEquals("1.0", edit(d).getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, edit(d).getInputType());
		// The surrounding spaces are trimmed before the text reaches PopupEditDialog_OnSelect.
		edit(d).setText(" 2.5 ");
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("2.5", got);
		assertFalse(d.isShowing());
		assertFalse(a.PopupOpen);
	}

	@Test public void plainTextDialogCancelReachesCancelListener()
	{
		// With this flag value the field stays plain text.
		a.TextDialog(0, "Name", null, "x", 0x1000000, t -> got = t, () -> got = "cancel");
		AlertDialog d = shown();
		assertEquals(InputType.TYPE_CLASS_TEXT, edit(d).getInputType());
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancel", got);
		assertFalse(a.PopupOpen);
	}

	@Test public void withoutCancelListenerOnlyOkCloses()
	{
		// A null cancel listener hides the negative button and makes the dialog not cancelable.
		a.TextDialog(0, "Name", null, "x", 0, t -> got = t, null);
		AlertDialog d = shown();
		assertNotEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(d).isCancelable());
	}

	@Test public void deviceThreadToastShowsOnMainThread() throws Exception
	{
		Thread t = new Thread(() -> Toaster.Show(a, a.mHandler, "Connection failed", false));
		t.start();
		t.join();
		// A toast from another thread stays queued until the main looper runs.
		assertNull(ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	@Test public void showAndExitToastsThenFinishes()
	{
		// Passing true gives a long toast and finishes the activity.
		Toaster.ShowAndExit(a, a.mHandler, "init failed", true);
		idle();
		assertEquals("init failed", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertTrue(a.isFinishing());
	}

	@Test public void storageCheckToastsWithoutHandler()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(a.EnsureExternalStorage(false));
		// No idle was needed, so this toast is shown directly.
		assertEquals("External storage is not ready.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
