/*
 * STAND-IN for the Unity engine's player view. The engine itself is not part of this build.
 * It draws nothing; what it keeps of the engine is the per-frame call into the host activity:
 * while resumed, each frame calls the activity's public OnUnityUpdate(int) with 0, 1, 2, ...
 * until it returns "", as the engine's scene does, and drops the commands it gets back.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public class UnityPlayer extends FrameLayout
{
	private static final long FRAME_MS = 16;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRunning;

	private final Runnable mFrame = new Runnable()
	{
		@Override public void run()
		{
			if (!mRunning)
				return;
			try
			{
				Method update = getContext().getClass().getMethod("OnUnityUpdate", int.class);
				for (int i = 0; !"".equals(update.invoke(getContext(), i)); i++)
				{
				}
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
			mHandler.postDelayed(this, FRAME_MS);
		}
	};

	public UnityPlayer(Context context)
	{
		super(context);
	}

	public void resume()
	{
		if (!mRunning)
		{
			mRunning = true;
			mHandler.post(mFrame);
		}
	}

	public void pause()
	{
		mRunning = false;
		mHandler.removeCallbacks(mFrame);
	}

	public void quit()
	{
		pause();
	}

	public void configurationChanged(Configuration config)
	{
	}

	public void windowFocusChanged(boolean hasFocus)
	{
	}
}
