/*
 * An Activity base class that owns an optional UnityPlayer and forwards lifecycle, focus and
 * configuration events to it. The player is created only through CreateUnityPlayer. Events are
 * forwarded only while the player exists and mUnityPlayerVisible is true, so a player that is
 * created but not shown receives no pause, resume or focus calls.
 */
package com.symeren.rel4dmt_pri_pul;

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

	protected void CreateUnityPlayer()
	{
		// Creates the player at most once, however many times this is called.
		if (mUnityPlayer==null)
		{
			mUnityPlayer = new UnityPlayer(this);
		}
	}

	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// Window features must be requested before the content view is set, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = null;

		mUnityPlayerVisible=false;
	}

	@Override protected void onDestroy ()
	{
		// The player is quit and released before super.onDestroy, and later callbacks see null and
		// skip it.
		if (mUnityPlayer!=null)
		{
			mUnityPlayer.quit();
			mUnityPlayer=null;
		}
		mUnityPlayerVisible=false;
		super.onDestroy();
	}

	@Override protected void onPause()
	{
		super.onPause();
		if (mUnityPlayer!=null&&mUnityPlayerVisible) mUnityPlayer.pause();
	}
	
	@Override protected void onResume()
	{
		super.onResume();
		if (mUnityPlayer!=null&&mUnityPlayerVisible) mUnityPlayer.resume();
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer!=null&&mUnityPlayerVisible)
		{
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer!=null&&mUnityPlayerVisible)
		{
			mUnityPlayer.configurationChanged(newConfig);
		}
	}
}
