/*
 * Tracks whether the screen is on from system broadcasts and forwards screen off, screen on and
 * user-present events to an optional listener. Register must be called before Unregister, and both
 * use the activity passed in. The screen is assumed on until an off event arrives.
 */
package com.symeren.rel4dmt_pri;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class ScreenReceiver extends BroadcastReceiver {

  interface ScreenListener {
    void OnScreenOff();
    void OnScreenOn();
    void OnUserPresent();
  }


  private boolean      mScreenOn;
  private Activity       mActivity;
  private ScreenListener mListener;


  ScreenReceiver(Activity _Activity, ScreenListener _Listener) {
    mActivity = _Activity;
    mScreenOn    = true;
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
    try {
      // Exceptions from the listener or a null action are caught and logged only when
      // Config.logging is set; TLog.leave runs either way.
      if (Action.equals(Intent.ACTION_SCREEN_OFF)) {
        mScreenOn = false;
        if (mListener != null) {
          mListener.OnScreenOff();
        }
      } else if (Action.equals(Intent.ACTION_SCREEN_ON)) {
        mScreenOn = true;
        if (mListener != null) {
          mListener.OnScreenOn();
        }
      } else if (Action.equals(Intent.ACTION_USER_PRESENT)) {
        // User present leaves mScreenOn unchanged.
        if (mListener != null) {
          mListener.OnUserPresent();
        }
      }
    } catch (Exception e) {
      if (Config.logging) {
        TLog.logException(e);
      }
    } finally {
      TLog.leave();
    }
  }
}
