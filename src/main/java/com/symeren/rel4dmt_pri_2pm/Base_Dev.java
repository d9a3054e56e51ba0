/*
 * Common state and default behaviour for one sensor device identified by IDD. The activity's
 * handler and executor are captured once at construction. Start, Stop and OnConnect throw unless a
 * subclass replaces them. IsConnected checks either the executor's Wifi thread or the Bluetooth
 * record, depending on Config.WifiMod.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.os.Handler;

//========================================================================

class Base_Dev {
	long StartMs = 0;
	long RecentDataMs = 0;

	final Object BtSync = new Object();

	MainActivity mActivity;
	Handler mHandler;
	MyExecutor mExecutor;

	int IDD;
	String LogName;

	int mVBatMv;
	boolean mShouldNotifyBattery;
	float mBattery;
	boolean mRunning;

	//====================================================================
	Base_Dev(
		MainActivity _Activity,
		int IDD, String LogName)
	{
		mActivity = _Activity;
		// These are read once here, so the activity must have set mHandler and mExecutor before
		// any device is constructed.
		mHandler = mActivity.mHandler;
		mExecutor = mActivity.mExecutor;

		this.IDD = IDD;
		this.LogName = LogName;
		mVBatMv = 4100;
		mBattery = 1.0f;
	}

	//====================================================================
	void ClearQueue()
	{
	}

	//====================================================================
	void ResetData()
	{
	}

	//====================================================================
	void OnStop()
	{
		// Clearing mRunning makes IsConnected(true) report false on the Bluetooth path even while
		// the link stays up.
		mRunning = false;
	}

	//====================================================================
	boolean Start()
	{
		throw new RuntimeException("Unimplemented [Start]!");
	}

	//====================================================================
	void Stop()
	{
		throw new RuntimeException("Unimplemented [Stop]!");
	}

	//====================================================================
	void OnConnect(boolean success)
	{
		throw new RuntimeException("Unimplemented [OnConnect]!");
	}

	//====================================================================
	static BlueInfo GetBlueInfo(MainActivity mActivity, int IDD)
	{
		// GetHardwareIdd clears bit 0 of EMG ids, so EMG indexes 0 and 1 share one Bluetooth
		// record.
		return mActivity.BT_GetInfo(BlueInfo.GetHardwareIdd(IDD));
	}

	//====================================================================
	BlueInfo GetBlueInfo()
	{
		return GetBlueInfo(mActivity, IDD);
	}

	//====================================================================
	boolean IsConnected(boolean AndRunning)
	{
		if (Config.WifiMod) {
			WifiSensorThread t = mExecutor.Wifi_GetDeviceThread(IDD);
			// With AndRunning false an existing thread is enough; with true its IsDataRunning flag
			// must also be set.
			return (t != null) && (!AndRunning || t.IsDataRunning);
		} else {
			BlueInfo B = GetBlueInfo();
			return B.Connected && (!AndRunning || mRunning);
		}
	}
}

//========================================================================
