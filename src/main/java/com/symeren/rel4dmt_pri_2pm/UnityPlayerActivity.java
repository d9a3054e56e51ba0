/*
 * Hosts a UnityPlayer inside an activity, creating it only when CreateUnityPlayer is called.
 * Pause, resume, configuration and focus events reach the player only while it exists and
 * mUnityPlayerVisible is true; onCreate and onDestroy set that flag false. onDestroy quits the
 * player and clears the field, so a later CreateUnityPlayer builds a new one.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;
	boolean mUnityPlayerVisible;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Must run before any content is set, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = null;
		mUnityPlayerVisible = false;
	}

	protected void CreateUnityPlayer()
	{
		if (mUnityPlayer == null)
		{	
			// Guarded so repeated calls keep the same player.
			mUnityPlayer = new UnityPlayer(this);
		}
	}
	
	@Override protected void onDestroy()
	{
		if (mUnityPlayer != null)
		{
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}
	
		mUnityPlayerVisible = false;
		super.onDestroy();
	}

	// Pause Unity
	@Override protected void onPause()
	{
		super.onPause();
		if (mUnityPlayer != null && mUnityPlayerVisible) mUnityPlayer.pause();
	}

	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();
		if (mUnityPlayer != null && mUnityPlayerVisible) mUnityPlayer.resume();
	}

	// Forward configuration changes to Unity.
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null && mUnityPlayerVisible) mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null && mUnityPlayerVisible) mUnityPlayer.windowFocusChanged(hasFocus);
	}
}
