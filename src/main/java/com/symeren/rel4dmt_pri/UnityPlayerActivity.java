/*
 * Hosts a Unity player that is created only on demand through CreateUnityPlayer. Pause, resume,
 * configuration and focus events are forwarded only while the player exists and
 * mUnityPlayerVisible is true. onDestroy quits the player and resets both fields.
 */
package com.symeren.rel4dmt_pri;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;
	/**
	 * Gates all event forwarding except the quit in onDestroy.
	 */
	boolean mUnityPlayerVisible;

	protected void CreateUnityPlayer()
	{
		// Repeated calls keep the existing player.
		if(null == mUnityPlayer) {
		    mUnityPlayer = new UnityPlayer(this);
		}
	}

	@Override protected void onCreate (Bundle savedInstanceState)
	{
        // Window features must be requested before any content is added, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		super.onCreate(savedInstanceState);

	{
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = null; // Unity player is created later, on demand
        mUnityPlayerVisible = false;
	}
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		if(mUnityPlayer != null) {
		    mUnityPlayer.quit();
		    // Cleared so later callbacks skip the player that has quit.
		    mUnityPlayer = null;
		}
        mUnityPlayerVisible = false;

		super.onDestroy();
	}

	// Pause Unity
	@Override protected void onPause ()
	{
		super.onPause();
		if(mUnityPlayer != null && mUnityPlayerVisible) {
		    mUnityPlayer.pause();
		}
	}

	// Resume Unity
	@Override protected void onResume ()
	{
		super.onResume();
		if(mUnityPlayer != null && mUnityPlayerVisible) {
		    mUnityPlayer.resume();
		}
	}

	// Notify Unity of the configuration change.
	@Override public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(mUnityPlayer != null && mUnityPlayerVisible) {
		    mUnityPlayer.configurationChanged(newConfig);
		}
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(mUnityPlayer != null && mUnityPlayerVisible) {
		    mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}
}
