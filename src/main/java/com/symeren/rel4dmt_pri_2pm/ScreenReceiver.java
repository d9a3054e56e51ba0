/*
 * Tracks screen state from system broadcasts. Once Register subscribes the activity to screen-on,
 * screen-off and user-present intents, onReceive updates mScreenOn and forwards each event to the
 * listener when one is set. The flag starts true, so IsScreenOn reports on until a screen-off
 * broadcast arrives. Unregister detaches the receiver from the same activity Register used.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class ScreenReceiver extends BroadcastReceiver {
	interface ScreenListener {
		void OnUserPresent();

		void OnScreenOn();

		void OnScreenOff();
	}

	private boolean mScreenOn;
	private Activity mActivity;
	private ScreenListener mListener;

	ScreenReceiver(Activity _Activity, ScreenListener _Listener) {
		mActivity = _Activity;
		mScreenOn = true;
		mListener = _Listener;
	}

	void Register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mActivity.registerReceiver(this, filter);
	}

	void Unregister() {
		mActivity.unregisterReceiver(this);
	}

	boolean IsScreenOn() {
		return mScreenOn;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String Action = intent.getAction();
		TLog.enter(Action);
		// Exceptions, including those thrown by the listener, are caught here and logged only when
		// Config.logging is set; TLog.leave always runs to match TLog.enter.
		try {
			if (Action.equals(Intent.ACTION_SCREEN_OFF)) {
				mScreenOn = false;
				if (mListener != null)
					mListener.OnScreenOff();
			} else if (Action.equals(Intent.ACTION_SCREEN_ON)) {
				mScreenOn = true;
				if (mListener != null)
					mListener.OnScreenOn();
			} else if (Action.equals(Intent.ACTION_USER_PRESENT)) {
				if (mListener != null)
					mListener.OnUserPresent();
			}
		} 
		catch (Exception e) {
			if (Config.logging) {
			    TLog.logException(e);
			}
		} finally {
			TLog.leave();
		}
	}
}
