/*
 * Tracks screen state from system broadcasts and forwards it to an optional listener. Register
 * subscribes the activity to screen-on, screen-off and user-present intents, and Unregister
 * removes the subscription. onReceive updates the on flag and calls the matching listener method.
 * IsScreenOn reports the last state seen, starting as on.
 */
package com.symeren.rel4dmt_pri_pul;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class ScreenReceiver extends BroadcastReceiver
{
	private Activity mActivity;
	/**
	 * Assumed on until a SCREEN_OFF broadcast arrives, since no initial state is queried.
	 */
	private boolean m_screenOn = true;
	private ScreenListener mListener;
	
	ScreenReceiver(Activity _Activity, ScreenListener _Listener)
	{
		mActivity = _Activity;
		m_screenOn = true;
		
		mListener = _Listener; 
	}
	
	void Register()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mActivity.registerReceiver(this, filter);
	}
	
	void Unregister()
	{
		// Must follow Register; Android throws IllegalArgumentException when unregistering a
		// receiver that is not registered.
		mActivity.unregisterReceiver(this);
	}
	
	boolean IsScreenOn()
	{
		return m_screenOn;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String Action = intent.getAction();
		TLog.enter(Action);		
		// Exceptions from the listener are logged only when Config.logging is set and are
		// otherwise swallowed; the finally keeps TLog.enter and leave paired.
		try
		{
			if (Action.equals(Intent.ACTION_SCREEN_OFF))
			{
				m_screenOn = false;
				
				if (mListener != null )
				{
					mListener.OnScreenOff();
				}
			} 
			else if (Action.equals(Intent.ACTION_SCREEN_ON))
			{
				m_screenOn = true;
				
				if (mListener != null )
				{
					mListener.OnScreenOn();
				}
			} 
			else if (Action.equals(Intent.ACTION_USER_PRESENT))
			{
				// User-present leaves the screen flag unchanged.
				if (mListener != null )
				{
					mListener.OnUserPresent();
				}
			}
		} 
		catch (Exception e)
		{
			if (Config.logging)
				TLog.logException(e);			
		}
		finally
		{
			TLog.leave();
		}				
	}	
	
	interface ScreenListener
	{
		void OnScreenOn();
		
		void OnScreenOff();
		
		void OnUserPresent();		
	}

}
