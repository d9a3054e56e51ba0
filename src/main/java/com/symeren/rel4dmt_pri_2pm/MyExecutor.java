/*
 * Connects a fixed set of 28 device objects of four classes (8 Mon, 8 Emg, 6 Pus, 6 Pul) to the
 * Android activity, the phone's motion sensors and a string command interface. The constructor
 * publishes the executor on the activity, builds every device with App_Reset, registers phone
 * sensors, and in Wifi mode starts all devices at once. Activity life-cycle calls stop or restart
 * the devices, and Bluetooth connect results are routed back to the owning device by IDD.
 * A3_Command answers text commands for status, connection, Mon configuration, calibration and data
 * pumping, always as strings. When mobile mode is on, phone accelerometer, gyroscope and
 * magnetometer readings feed the orientation filters of every Mon device.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

class MyExecutor
{
	/**
	 * Prefix for the TLog.enter trace labels, so each traced method appears as
	 * "MyExecutor.Method".
	 */
	final String ClassName = getClass().getSimpleName();

	private SensorManager mSensorManager;
	private Sensor mASensor, mMSensor, mGSensor;
	private boolean mSensorRegistered;
	/**
	 * Time of the last "figure of '8'" toast; both calibration paths in A3_Command use it to show
	 * that toast at most once per 3000 ms.
	 */
	private long CalToastTimeMs;
	static final int mASensorDelay = SensorManager.SENSOR_DELAY_GAME;
	static final int mMSensorDelay = SensorManager.SENSOR_DELAY_GAME;
	static final int mGSensorDelay = SensorManager.SENSOR_DELAY_GAME;

	static final int MobileSensorTypeAccl = Sensor.TYPE_ACCELEROMETER;
	static final int MobileSensorTypeGyro = Sensor.TYPE_GYROSCOPE;
	/**
	 * onSensorChanged routes events by comparing their type against this constant, so changing it
	 * changes which readings land in the magnetometer buffers.
	 */
	@SuppressLint("InlinedApi")
	static final int MobileSensorTypeMagn = Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED; // uncalibrated magnetic field

	Handler mHandler;
	MainActivity mActivity;
	/**
	 * Each Use*Bluetooth flag is set before PrepareResources because All_TryToReconnect reads
	 * them. Exceptions are only logged, so the executor stays attached to the activity even if
	 * setup fails.
	 */
	public MyExecutor(MainActivity _Activity)
	{
		mActivity = _Activity;
		mActivity.mExecutor = this;
		mHandler = mActivity.mHandler;
		Mon_UseBluetooth = !Config.WifiMod;
		Emg_UseBluetooth = !Config.WifiMod;
		Pus_UseBluetooth = !Config.WifiMod;
		Pul_UseBluetooth = !Config.WifiMod;

		TLog.enter(ClassName + ".ctor");
		try
		{
			App_Reset();
			PrepareResources(true);
			if (Config.WifiMod)
				All_Start();
		}
		catch (Exception e)
		{
			if (Config.logging) TLog.logException(e);
		}
		finally
		{
			TLog.leave();
		}
	}

	static final int Mon_NumDevice = 8;
	static final int Emg_NumDevice = 8;
	static final int Pus_NumDevice = 6;
	static final int Pul_NumDevice = 6;
	static final int Pux_NumDevice = 6;
	/**
	 * 8 + 8 + 6 + 6 = 28 slots; All_InitDataAndVars fills All_Devs in Mon, Emg, Pus, Pul order.
	 */
	static final int All_NumDevice = Mon_NumDevice + Emg_NumDevice + Pus_NumDevice + Pul_NumDevice;

	static final int Pux_NumSensor = 2;

	/**
	 * Passed to every CustomAHRS and MahonyAHRS built in Mon_EnableMobileSensor.
	 */
	static final float CustomAHRS_Coeff = 0.95f;
	static final float MahonyAHRS_Kp = 0.5f;
	static final float MahonyAHRS_Ki = 0.0f;

	/**
	 * Values for Mon_AHRS_System, choosing which filter onSensorChanged updates.
	 */
	static final int Mon_AHRS_Custom = 0;
	static final int Mon_AHRS_Mahony = 1;
	static final int Mon_AHRS_Madgwick = 2;

	/**
	 * A3_Dev_Status returns one of these as a decimal string.
	 */
	static final int A3_Dev_Status_Disconnected = 0;
	static final int A3_Dev_Status_Connecting = 1;
	static final int A3_Dev_Status_Connected = 2;
	static final int A3_Dev_Status_Running = 3;
	static final int A3_Dev_Status_Delay = 4;

	static final int X = 0;
	static final int Y = 1;
	static final int Z = 2;
	static final int W = 3;
	static String[] AxisNames = {"X", "Y", "Z"};

	/**
	 * Read only when PrepareResources runs with first true, which happens only in the constructor.
	 */
	boolean AutoConnectPreviousDevice = false;
	boolean Mon_UseBluetooth;
	boolean Mon_UseMobile = false;
	boolean Emg_UseBluetooth;
	boolean Pus_UseBluetooth;
	boolean Pul_UseBluetooth;

	/**
	 * Passed to every BT_StartClient call, so each connect result reaches the device with that
	 * IDD; an IDD with no device throws.
	 */
	final MainActivity.BT_ConnectListener __BT_OnConnect = new MainActivity.BT_ConnectListener()
	{
		@Override
		public void OnConnect(int IDD, boolean success)
		{
			Base_Dev Dev = Dev_FromIdd(IDD);
			if (Dev == null)
				throw new RuntimeException("Device instance for " + IDD + " not found!");
			Dev.OnConnect(success);
		}
	};

	Mon_Dev Mon_Devs[] = new Mon_Dev[Mon_NumDevice];
	Emg_Dev Emg_Devs[] = new Emg_Dev[Emg_NumDevice];
	Pus_Dev Pus_Devs[] = new Pus_Dev[Pus_NumDevice];
	Pul_Dev Pul_Devs[] = new Pul_Dev[Pul_NumDevice];

	/**
	 * Holds the same instances as the per-class arrays, so loops can cover all 28 devices without
	 * switching on class. Every slot must be filled before All_Start, All_Stop or
	 * All_TryToReconnect; App_Reset(-1) does this in the constructor.
	 */
	Base_Dev All_Devs[] = new Base_Dev[All_NumDevice];
	/**
	 * Set by OnPause and OnDestroy and cleared by OnResume; while it is true, All_TryToReconnect
	 * starts no connection.
	 */
	boolean IntendedStop = false;
	boolean Destroying = false;

	//
	// Device accessors
	//

	Base_Dev Dev_FromIdd(int IDD)
	{
		// Splits the IDD into a class and an index and returns null for an unknown class; the
		// index must lie within that class's array.
		int C = BlueInfo.IddClass(IDD);
		int D = BlueInfo.IddIndex(IDD);
		switch (C)
		{
			case BlueInfo.ClassMon:
				return Mon_Devs[D];
			case BlueInfo.ClassEmg:
				return Emg_Devs[D];
			case BlueInfo.ClassPus:
				return Pus_Devs[D];
			case BlueInfo.ClassPul:
				return Pul_Devs[D];
		}
		return null;
	}

	/**
	 * Each typed accessor returns null when the IDD is of another class, so A3_Command can call
	 * all of them and use only the one that applies.
	 */
	Mon_Dev Mon_FromIdd(int IDD)
	{
		return BlueInfo.IsMon(IDD) ? Mon_Devs[BlueInfo.IddIndex(IDD)] : null;
	}

	Emg_Dev Emg_FromIdd(int IDD)
	{
		return BlueInfo.IsEmg(IDD) ? Emg_Devs[BlueInfo.IddIndex(IDD)] : null;
	}

	Pus_Dev Pus_FromIdd(int IDD)
	{
		return BlueInfo.IsPus(IDD) ? Pus_Devs[BlueInfo.IddIndex(IDD)] : null;
	}

	Pul_Dev Pul_FromIdd(int IDD)
	{
		return BlueInfo.IsPul(IDD) ? Pul_Devs[BlueInfo.IddIndex(IDD)] : null;
	}

	Pux_Dev Pux_FromIdd(int IDD)
	{
		// Pux has no array of its own. Its device is found through Dev_FromIdd and cast, so a Pux
		// IDD must resolve to an object of type Pux_Dev, or the cast throws ClassCastException.
		return BlueInfo.IsPux(IDD) ? (Pux_Dev) Dev_FromIdd(IDD) : null;
	}

	void All_Start()
	{
		for (int i=0; i<All_NumDevice; i++)
			All_Devs[i].Start();
	}

	void All_Stop()
	{
		for (int i=0; i<All_NumDevice; i++)
			All_Devs[i].Stop();
	}

	/**
	 * For each device whose class uses Bluetooth, redials its last saved address when it is
	 * neither connected nor connecting and no stop was intended. With CheckEverSucceededToConnect
	 * true, it also skips devices that never connected or were disconnected on purpose, because
	 * Dev_Disconnect clears that flag.
	 */
	void All_TryToReconnect(boolean CheckEverSucceededToConnect)
	{
		for (int i=0; i<All_NumDevice; i++)
		{
			Base_Dev Dev = All_Devs[i];
			int IDD = Dev.IDD;
			int  C  = BlueInfo.IddClass(IDD);
			// Classes outside the four cases keep false here and are skipped.
			boolean UseBluetooth = false;
			switch (C)
			{
				case BlueInfo.ClassMon:
					UseBluetooth = Mon_UseBluetooth;
					break;
				case BlueInfo.ClassEmg:
					UseBluetooth = Emg_UseBluetooth;
					break;
				case BlueInfo.ClassPus:
					UseBluetooth = Pus_UseBluetooth;
					break;
				case BlueInfo.ClassPul:
					UseBluetooth = Pul_UseBluetooth;
					break;
			}
			if (UseBluetooth)
			{
				BlueInfo B = mActivity.BT_GetInfo(IDD);
				if (!B.Connected && !B.InProgress && !IntendedStop && (!CheckEverSucceededToConnect || B.EverSucceededToConnect))
					TryToConnectPreviousDevice(IDD, false);
			}
		}
	}

	//
	// Sensor/Execution activity life cycles
	//

	void OnPause()
	{
		TLog.enter(ClassName + ".OnPause");
		try
		{
			// Pausing stops the phone sensors and devices but keeps Bluetooth links; only
			// OnDestroy drops them.
			Destroying = false;
			IntendedStop = true;
			Sensor_Unregister();
			All_Stop();
		}
		catch (Exception e)
		{
			if (Config.logging) TLog.logException(e);
		}
		finally
		{
			TLog.leave();
		}
	}

	void OnResume()
	{
		TLog.enter(ClassName + ".OnResume");
		try
		{
			Destroying = false;
			IntendedStop = false;
			// With false, sensors are registered again but the first-time steps (enabling mobile
			// mode, auto-reconnect) are skipped.
			PrepareResources(false);
			All_Start();
		}
		catch (Exception e)
		{
			if (Config.logging) TLog.logException(e);
		}
		finally
		{
			TLog.leave();
		}
	}

	void OnDestroy()
	{
		TLog.enter(ClassName + ".OnDestroy");
		try
		{
			Destroying = true;
			IntendedStop = true;
			Sensor_Unregister();
			All_Stop();
			// Devices are stopped before their links are dropped.
			mActivity.BT_DisconnectAll();
		}
		catch (Exception e)
		{
			if (Config.logging) TLog.logException(e);
		}
		finally
		{
			TLog.leave();
		}
	}

	void Sensor_Register()
	{
		// The manager and sensor handles are fetched once and cached. getDefaultSensor gives null
		// when the phone lacks a sensor, hence the null checks before each register and
		// unregister.
		if (mSensorManager == null)
		{
			mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
			mASensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mMSensor = mSensorManager.getDefaultSensor(MobileSensorTypeMagn);
			mGSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		}
		// The flag keeps repeated calls from registering twice. Zeroing first stops readings left
		// over from before a pause from reaching the filters.
		if (!mSensorRegistered)
		{
			Utils.FloatArrays_Fill(Mon_MobileAccl, 0);
			Utils.FloatArrays_Fill(Mon_MobileGyro, 0);
			Utils.FloatArrays_Fill(Mon_MobileMagn, 0);
			if (mASensor != null) mSensorManager.registerListener(mSensorEventListener, mASensor, mASensorDelay);
			if (mMSensor != null) mSensorManager.registerListener(mSensorEventListener, mMSensor, mMSensorDelay);
			if (mGSensor != null) mSensorManager.registerListener(mSensorEventListener, mGSensor, mGSensorDelay);
			mSensorRegistered = true;
			TLog.i("Sensor_Register()");
		}
	}

	void Sensor_Unregister()
	{
		if (mSensorRegistered)
		{
			if (mASensor != null) mSensorManager.unregisterListener(mSensorEventListener, mASensor);
			if (mMSensor != null) mSensorManager.unregisterListener(mSensorEventListener, mMSensor);
			if (mGSensor != null) mSensorManager.unregisterListener(mSensorEventListener, mGSensor);
			mSensorRegistered = false;
			TLog.i("Sensor_Unregister()");
		}
	}

	boolean Dev_Connect(int IDD)
	{
		return Dev_ConnectEx(IDD, null);
	}

	/**
	 * Returns true only when a Bluetooth connection attempt was started. In Wifi mode, or when a
	 * device is already connected or connecting, it does nothing and returns false. A null Addr is
	 * passed to BT_StartClient unchanged.
	 */
	boolean Dev_ConnectEx(int IDD, String Addr)
	{
		boolean started = false;
		if (!Config.WifiMod)
		{
			BlueInfo B = mActivity.BT_GetInfo(IDD);
			if (!B.InProgress && !B.Connected)
			{
				mActivity.BT_StartClient(IDD, Addr, __BT_OnConnect);
				started = true;
			}
		}
		return started;
	}

	/**
	 * Returns true once the stop and disconnect are queued on the handler, not when they finish.
	 * The runnable checks the link state again because it may change between post and run.
	 */
	boolean Dev_Disconnect(final int IDD)
	{
		boolean started = false;
		if (!Config.WifiMod)
		{
			final BlueInfo B = mActivity.BT_GetInfo(IDD);
			if (!B.InProgress && B.Connected)
			{
				final Base_Dev Dev = Dev_FromIdd(IDD);
				B.EverSucceededToConnect = false; // Don't let MyExecutor try a future auto-connect when we Disconnect an already Connected device
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!B.InProgress && B.Connected)
						{
							if (BlueInfo.IsMon(IDD)) TLog.i("Mon_Stop in Dev_Disconnect()");
							Dev.Stop();
							mActivity.BT_Disconnect(IDD);
						}
					}
				});
				started = true;
			}
		}
		return started;
	}

	/**
	 * Uses the last saved address for this IDD; a null or empty history starts nothing and returns
	 * false. Connected or in-progress state is not checked here, so callers such as
	 * All_TryToReconnect check it first.
	 */
	boolean TryToConnectPreviousDevice(int IDD, boolean WithToast)
	{
		boolean started = false;
		String Addr = mActivity.BT_GetConnAddrHistory(IDD, null);
		if (Addr != null && Addr.length() > 0)
		{
			if (WithToast) Toaster.Show(mActivity, mHandler, "Auto connecting recent device...", false);
			mActivity.BT_StartClient(IDD, Addr, __BT_OnConnect);
			started = true;
		}
		return started;
	}

	/**
	 * Exceptions reach the caller, which logs them; the finally keeps TLog.enter and TLog.leave
	 * paired.
	 */
	void PrepareResources(boolean first) throws Exception
	{
		TLog.enter(ClassName + ".PrepareResources(" + first + ")");
		try
		{
			Sensor_Register();
			// With no hardware configured, the Mon devices are switched to the phone's sensors at
			// startup.
			if (Config.NoDevice && first)
				Mon_EnableMobileSensor(true);
			if (AutoConnectPreviousDevice && first)
				All_TryToReconnect(false);
		}
		finally
		{
			TLog.leave();
		}
	}

	//
	// Specific device functionalities
	//

	static final int Mon_NumSensor = 1;
	static final int Mon_ReportMsDesiredInitial = 200;
	/**
	 * Indexed by Mon device, then sensor, then axis. Every phone reading is copied into each
	 * device's slot, so all Mon devices mirror the phone.
	 */
	private final float[][][] Mon_MobileAccl = new float[Mon_NumDevice][Mon_NumSensor][3], Mon_MobileGyro = new float[Mon_NumDevice][Mon_NumSensor][3], Mon_MobileMagn = new float[Mon_NumDevice][Mon_NumSensor][3];
	int Mon_ReportMsDesired = Mon_ReportMsDesiredInitial;
	/**
	 * A3_Mon_SetPrefReportMs later replaces this with the index of the nearest ReportMsMils entry.
	 */
	int Mon_ReportMsDesiredIdx = Arrays.binarySearch(Mon_Cfg.ReportMsMils, Mon_ReportMsDesired);
	/**
	 * Static, so the filter choice is shared by every instance.
	 */
	static int Mon_AHRS_System = Mon_AHRS_Custom;

	/**
	 * Does nothing when the mode is unchanged. On any change it builds new filters for every Mon
	 * device, which restarts their orientation. The sample rate is 50 in mobile mode; otherwise it
	 * is looked up by the device's config, for example Values[1] = 2 uses SamplingFreqs[2].
	 */
	void Mon_EnableMobileSensor(boolean Enable)
	{
		if (Enable != Mon_UseMobile)
		{
			Mon_UseMobile = Enable;
			if (Mon_UseMobile)
			{
				// Buffers are zeroed only when enabling, so the new filters do not start from
				// stale phone readings.
				Utils.FloatArrays_Fill(Mon_MobileAccl, 0);
				Utils.FloatArrays_Fill(Mon_MobileGyro, 0);
				Utils.FloatArrays_Fill(Mon_MobileMagn, 0);
			}
			for (int devIndex = 0; devIndex < Mon_NumDevice; devIndex++)
			{
				int IDD = devIndex; // Mon IDDs start at 0
				Mon_Dev Mon = Mon_FromIdd(IDD);
				float sampleFreq = Mon_UseMobile ? 50 : Mon_Cfg.SamplingFreqs[Mon.Cfg.Values[1]];
				for (int sensorIndex = 0; sensorIndex < Mon_NumSensor; sensorIndex++)
				{
					Mon.AllAHRS_Custom[sensorIndex] = new CustomAHRS(CustomAHRS_Coeff);
					Mon.AllAHRS_Mahony[sensorIndex] = new MahonyAHRS(sampleFreq, MahonyAHRS_Kp, MahonyAHRS_Ki);
					Mon.AllAHRS_Madgwick[sensorIndex] = new MadgwickAHRS(sampleFreq, 0.1f);
				}
			}
		}
	}

	/**
	 * The exception is logged first; an IDD with no device produces only the log, and no stop or
	 * disconnect.
	 */
	void OnBtError(int IDD, Exception e)
	{
		TLog.logException(e);
		Base_Dev Dev = Dev_FromIdd(IDD);
		if (Dev != null)
		{
			Dev.OnStop();
			mActivity.BT_Disconnect(IDD);
		}
	}

	/**
	 * A negative TargetIDD covers every device; otherwise only the device with that IDD. A slot is
	 * created and registered in both arrays the first time; later calls reset its data and keep
	 * the instance. Each else belongs to the inner null check, so devices other than the target
	 * are neither created nor reset.
	 */
	void All_InitDataAndVars(int TargetIDD)
	{
		int D, IDD;
		for (D=0; D<Mon_NumDevice; D++)
		{
			IDD = D; // Mon IDDs start at 0
			if (TargetIDD < 0 || TargetIDD == IDD)
			if (Mon_Devs[D] == null)
			{
				Mon_Devs[D] = new Mon_Dev(mActivity, D);
				All_Devs[D] = Mon_Devs[D];
			}
			else
				Mon_Devs[D].ResetData();
		}
		for (D=0; D<Emg_NumDevice; D++)
		{
			IDD = D + BlueInfo.IddBaseEmg; // Emg IDDs start at 256
			if (TargetIDD < 0 || TargetIDD == IDD)
			if (Emg_Devs[D] == null)
			{
				Emg_Devs[D] = new Emg_Dev(mActivity, D);
				// Emg devices occupy All_Devs slots 8 to 15, Pus 16 to 21 and Pul 22 to 27.
				All_Devs[D+Mon_NumDevice] = Emg_Devs[D];
			}
			else
				Emg_Devs[D].ResetData();
		}
		for (D=0; D<Pus_NumDevice; D++)
		{
			IDD = D + BlueInfo.IddBasePus; // Pus IDDs start at 512
			if (TargetIDD < 0 || TargetIDD == IDD)
			if (Pus_Devs[D] == null)
			{
				Pus_Devs[D] = new Pus_Dev(mActivity, D);
				All_Devs[D+Mon_NumDevice+Emg_NumDevice] = Pus_Devs[D];
			}
			else
				Pus_Devs[D].ResetData();
		}
		for (D=0; D<Pul_NumDevice; D++)
		{
			IDD = D + BlueInfo.IddBasePul; // Pul IDDs start at 768
			if (TargetIDD < 0 || TargetIDD == IDD)
			if (Pul_Devs[D] == null)
			{
				Pul_Devs[D] = new Pul_Dev(mActivity, D);
				All_Devs[D+Mon_NumDevice+Emg_NumDevice+Pus_NumDevice] = Pul_Devs[D];
			}
			else
				Pul_Devs[D].ResetData();
		}
	}

	void App_Reset()
	{
		// Waits 20 ms and ignores any interruption; All_InitDataAndVars(-1) then creates or resets
		// all 28 devices.
		try { Thread.sleep(20); } catch (Exception e) {}
		All_InitDataAndVars(-1);
	}

	//
	// Wifi Related
	//
	WifiSensorThread Wifi_GetDeviceThread(int IDD)
	{
		// Finds the Wifi thread whose type and udid match the IDD's class and index, scanning the
		// activity's thread map under its lock. Returns the first match, or null outside Wifi
		// mode, for a negative class, or when none matches.
		if (!Config.WifiMod)
			return null;

		int type = BlueInfo.IddClass(IDD), udid = BlueInfo.IddIndex(IDD);
		if (type >= 0)
		{
			synchronized (mActivity.WifiThreads)
			{
				WifiSensorThread t;
				for (Iterator<WifiSensorThread> iter = mActivity.WifiThreads.values().iterator(); iter.hasNext();)
				{
					t = iter.next();
					if (t.type == type && t.udid == udid)
						return t;
				}
			}
		}

		return null;
	}

	//
	// Command interface
	//

	private HashMap<String, String> A3Props;

	/**
	 * Every answer is a string, and an unknown command returns "0". A3_Quit and A3_Property do not
	 * parse an IDD.
	 */
	String A3_Command(String Cmd, String Arg)
	{
		String NextData;
		if (Cmd.equals("A3_Quit"))
		{
			mActivity.ShowCustomDialog(-1);
			NextData = "1";
		}
		else if (Cmd.equals("A3_Property"))
		{
			// The property map is built on first use and kept for the life of the executor; a key
			// it lacks returns "0".
			if (A3Props == null)
			{
				A3Props = new HashMap<String, String>();
				A3Props.put("IsWifi", Config.WifiMod ? "1" : "0");
				// The special-head flag is "1" when the package name contains a given segment;
				// otherwise it depends on a marker file on external storage.
				if (mActivity.getPackageName().contains(".healnix."))
					A3Props.put("IsSpecialHeadBuild", "1");
				else
					A3Props.put("IsSpecialHeadBuild", new File(Environment.getExternalStorageDirectory(), "SpHeadBuild").exists() ? "1" : "0");
			}
			NextData = A3Props.get(Arg);
			if (NextData == null) NextData = "0";
		}
		else
		{
			// Arg is split on "_" and the first field is the IDD. An unparseable or negative
			// value falls back to 0.
			String Args[] = Arg.split("_");
			int IDD = 0;
			if (Args.length > 0)
			{
				try { IDD = Integer.parseInt(Args[0]); } catch (Exception ex) {}
				if (IDD < 0)
					IDD = 0;
			}
			// Only one of the class-specific accessors is non-null for a given IDD. Commands below
			// that use Emg, Pus, Pul or Pux require the IDD to be of that class.
			Mon_Dev Mon = Mon_FromIdd(IDD);
			Mon_Cfg Cfg = (Mon == null) ? null : Mon.Cfg;
			MCal    Cal = (Mon == null) ? null : Mon.Cal;
			Emg_Dev Emg = Emg_FromIdd(IDD);
			Pus_Dev Pus = Pus_FromIdd(IDD);
			Pul_Dev Pul = Pul_FromIdd(IDD);
			Pux_Dev Pux = Pux_FromIdd(IDD);
			Base_Dev Dev = Dev_FromIdd(IDD);
			int devIndex = BlueInfo.IddIndex(IDD);

			BlueInfo B = mActivity.BT_GetInfo(IDD);
			WifiSensorThread t = Wifi_GetDeviceThread(IDD);

			if ("A3_Dev_Status".equals(Cmd))
			{
				int Status;
				// In Wifi mode: no thread means Disconnected; a running thread whose last data is
				// at least 1500 ms old means Delay, for example 2000 ms old gives "4"; fresher
				// data means Running; anything else means Connected.
				if (Config.WifiMod)
				{
					if (t == null)
						Status = A3_Dev_Status_Disconnected;
					else if (t.IsDataRunning && t.RecentDataMs != 0L)
					{
						if (System.currentTimeMillis() - t.RecentDataMs >= 1500L)
							Status = A3_Dev_Status_Delay;
						else
							Status = A3_Dev_Status_Running;
					}
					else
						Status = A3_Dev_Status_Connected;
				}
				else if (B.Connected)
				{
					// Over Bluetooth, a missing device counts as not running, so a connected link
					// reports Connected.
					boolean Running = false;
					long RecentMs = 0L;
					if (Dev != null) { Running = Dev.mRunning; RecentMs = Dev.RecentDataMs; }
					if (!Running)
						Status = A3_Dev_Status_Connected;
					else if (System.currentTimeMillis() - RecentMs >= 1500L)
						Status = A3_Dev_Status_Delay;
					else
						Status = A3_Dev_Status_Running;
				}
				else if (B.InProgress)
					Status = A3_Dev_Status_Connecting;
				else
					Status = A3_Dev_Status_Disconnected;
				NextData = String.format("%d", Status);
			}
			else if ("A3_Dev_Connect".equals(Cmd))
			{
				if (Config.WifiMod)
					NextData = "0";
				else if (B.Connected || B.InProgress)
					NextData = "0";
				else
				{
					// "1" means an attempt was started, not that the device is connected yet.
					Dev_Connect(IDD);
					NextData = "1";
				}
			}
			else if ("A3_Dev_Disconnect".equals(Cmd))
			{
				if (Config.WifiMod)
					NextData = "0";
				else if (!B.Connected)
					NextData = "0";
				else
				{
					Dev_Disconnect(IDD);
					NextData = "1";
				}
			}
			else if ("A3_Mon_IsMobile".equals(Cmd))
			{
				NextData = Mon_UseMobile ? "1" : "0";
			}
			else if ("A3_Mon_EnableMobile".equals(Cmd))
			{
				// Args[0], the same field parsed as the IDD, is reused as the switch: Arg "0"
				// disables mobile mode and any other number enables it. Text that is not a number
				// throws NumberFormatException.
				Mon_EnableMobileSensor(Integer.parseInt(Args[0]) != 0);
				NextData = "1";
			}
			else if ("A3_Mon_GetCfg".equals(Cmd))
			{
				assert (Cfg != null);
				int[] Values = Cfg.Values;
				// Four config values joined by underscores, for example "3_2_1_0".
				NextData = String.format("%d_%d_%d_%d", Values[0], Values[1], Values[2], Values[3]);
			}
			else if ("A3_Mon_SetCfg".equals(Cmd))
			{
				if (Config.WifiMod)
					NextData = "0";
				else if (!B.Connected)
					NextData = "0";
				else
				{
					Mon_Cfg CfgNew = new Mon_Cfg();
					// Fields after the IDD fill Values from index 0: Arg "0_3_2_1_0" gives Values
					// {3,2,1,0} for Mon 0. Fields not supplied keep what new Mon_Cfg() holds.
					for (int i=1; i<Args.length; i++)
						CfgNew.Values[i-1] = Integer.parseInt(Args[i]);
					assert(Mon != null);
					if (Mon.Cfg_Set(CfgNew))
						NextData = "1";
					else
						NextData = "0";
				}
			}
			else if ("A3_Mon_SetPrefReportMs".equals(Cmd))
			{
				// Args[1] is the desired interval in ms, snapped to the nearest ReportMsMils
				// entry. The strict < keeps the earlier entry on a tie, so with entries 100 and
				// 300 and a request of 200, 100 is chosen.
				Mon_ReportMsDesired = Integer.parseInt(Args[1]);
				int NearestIdx = 0;
				for (int i=1; i<Mon_Cfg.ReportMsMils.length; i++)
				{
					if (Math.abs(Mon_Cfg.ReportMsMils[i] - Mon_ReportMsDesired) < Math.abs(Mon_Cfg.ReportMsMils[NearestIdx] - Mon_ReportMsDesired))
						NearestIdx = i;
				}
				Mon_ReportMsDesiredIdx = NearestIdx;
				// Only Bluetooth-connected Mon devices get the new interval; in Wifi mode each
				// pass only logs. The toast shows the snapped value.
				for (int devIndex2 = 0; devIndex2 < Mon_NumDevice; devIndex2++)
				{
					int IDD2 = devIndex2; // Mon IDDs start at 0
					if (Config.WifiMod)
						TLog.v("no Mon-ReportMs supported for wifi.");
					else
					{
						BlueInfo B2 = mActivity.BT_GetInfo(IDD2);
						if (B2.Connected)
						{
							Mon_Dev Mon2 = Mon_FromIdd(IDD2);
							Mon2.Cfg_SetNewReportMsDesired();
						}
					}
				}
				Toaster.Show(mActivity, mHandler, "Changed report interval: " + Mon_Cfg.ReportMsMils[Mon_ReportMsDesiredIdx] + "ms", false);
				NextData = "1";
			}
			else if ("A3_Mon_StartMagnCal".equals(Cmd))
			{
				// In Wifi mode calibration starts locally once data is flowing; over Bluetooth a
				// calibration command is sent to the device. Both paths share the 3000 ms toast
				// throttle.
				if (Config.WifiMod)
				{
					if (t == null || !t.IsDataRunning)
						NextData = "0";
					else
					{
						assert(Mon != null);
						Mon.CheckCalibratorId();
						assert(Cal != null);
						Cal.Start();
						long NowMs = System.currentTimeMillis();
						if (NowMs - CalToastTimeMs >= 3000L)
						{
							CalToastTimeMs = NowMs;
							Toaster.Show(mActivity, mHandler, "Move the device in a figure of '8'", false);
						}
						NextData = "1";
					}
				}
				else
				{
					if (!B.Connected)
						NextData = "0";
					else
					{
						assert(Mon != null);
						if (Mon.BtCommand(Mon_Dev.Mon_BtCmdMagCal, false))
						{
							long NowMs = System.currentTimeMillis();
							if (NowMs - CalToastTimeMs >= 3000L)
							{
								CalToastTimeMs = NowMs;
								Toaster.Show(mActivity, mHandler, "Move the device in a figure of '8'", false);
							}
							NextData = "1";
						}
						else
						{
							Toaster.Show(mActivity, mHandler, "M[" + devIndex + "].Cal: failed", false);
							NextData = "0";
						}
					}
				}
			}
			else if ("A3_Emg_DataCount".equals(Cmd))
			{
				int NumDataAvail;
				synchronized (Emg.SensorDatas)
				{
					// Samples read but not yet pumped. The count is taken under the same lock that
					// DataClear and DataPump use.
					NumDataAvail = Emg.NumDataRead - Emg.NumDataUsed;
				}
				NextData = String.format("%d", NumDataAvail);
			}
			else if ("A3_Emg_DataClear".equals(Cmd))
			{
				synchronized (Emg.SensorDatas)
				{
					// Drops every pending sample by moving the used count up to the read count.
					Emg.NumDataUsed = Emg.NumDataRead;
					NextData = "1";
				}
			}
			else if ("A3_Emg_DataPump".equals(Cmd))
			{
				if (Config.WifiMod)
				{
					short[] NextDataRaw = null;
					synchronized (Emg.SensorDatas)
					{
						// Each call pumps at most one sample, giving "" when none is pending.
						// Queue entries are short[] in Wifi mode and String over Bluetooth, hence
						// the two casts.
						if (Emg.NumDataRead - Emg.NumDataUsed > 0)
							NextDataRaw = (short[]) Emg.SensorDatas[Emg.NumDataUsed++];
					}
					if (NextDataRaw == null)
						NextData = "";
					else
					{
						StringBuilder sb = new StringBuilder(4 * NextDataRaw.length);
						for (int i=0; i<NextDataRaw.length; i++)
						{
							// Masking to 16 bits makes negative samples print as four digits: -2
							// becomes 0xfffe, giving "fffe", and 0x1A2B gives "1a2b".
							int Raw = 0xffff & NextDataRaw[i];
							sb.append("0123456789abcdef".charAt((Raw >>> 12) & 0xf));
							sb.append("0123456789abcdef".charAt((Raw >>>  8) & 0xf));
							sb.append("0123456789abcdef".charAt((Raw >>>  4) & 0xf));
							sb.append("0123456789abcdef".charAt((Raw >>>  0) & 0xf));
						}
						NextData = sb.toString();
					}
				}
				else
				{
					synchronized (Emg.SensorDatas)
					{
						if (Emg.NumDataRead - Emg.NumDataUsed > 0)
							NextData = (String) Emg.SensorDatas[Emg.NumDataUsed++];
						else
							NextData = "";
					}
				}
			}
			else if ("A3_Apr_Value".equals(Cmd))
			{
				// The first value rounded to the nearest whole number; the Pus and Pul commands
				// below do the same.
				NextData = String.format("%d", Math.round(Pux.Values[0]));
			}
			else if ("A3_Pus_Value".equals(Cmd))
			{
				NextData = String.format("%d", Math.round(Pus.Values[0]));
			}
			else if ("A3_Pul_Value".equals(Cmd))
			{
				NextData = String.format("%d", Math.round(Pul.Values[0]));
			}
			else
				NextData = "0";
		}
		return NextData;
	}

	/**
	 * Acts only in mobile mode. Each event's reading is copied to every Mon device. Filters are
	 * updated only on gyroscope events, using the latest accelerometer and magnetometer values,
	 * and each device then recalculates its sensor data.
	 */
	private SensorEventListener mSensorEventListener = new SensorEventListener()
	{
		private int DataCalcDelayed; // events since the last sensor-data calculation
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			int SensorType = event.sensor.getType();
			if (Mon_UseMobile)
			{
				int devIndex;
				if (SensorType == MobileSensorTypeMagn)
				{
					for (devIndex = 0; devIndex < Mon_NumDevice; devIndex++)
						for (int sensorIndex = 0; sensorIndex < Mon_NumSensor; sensorIndex++)
						{
							float[] Magn = Mon_MobileMagn[devIndex][sensorIndex];
							System.arraycopy(event.values, 0, Magn, 0, 3);
						}
				}
				else
				{
					for (devIndex = 0; devIndex < Mon_NumDevice; devIndex++)
						for (int sensorIndex = 0; sensorIndex < Mon_NumSensor; sensorIndex++)
						{
							if (SensorType == Sensor.TYPE_ACCELEROMETER)
								System.arraycopy(event.values, 0, Mon_MobileAccl[devIndex][sensorIndex], 0, 3);
							else if (SensorType == Sensor.TYPE_GYROSCOPE)
								System.arraycopy(event.values, 0, Mon_MobileGyro[devIndex][sensorIndex], 0, 3);
						}
					if (Mon_UseMobile && SensorType == Sensor.TYPE_GYROSCOPE)
						for (devIndex = 0; devIndex < Mon_NumDevice; devIndex++)
							for (int sensorIndex = 0; sensorIndex < Mon_NumSensor; sensorIndex++)
							{
								float[] Accl = Mon_MobileAccl[devIndex][sensorIndex];
								float[] Gyro = Mon_MobileGyro[devIndex][sensorIndex];
								float[] Magn = Mon_MobileMagn[devIndex][sensorIndex];
								// Feed the mobile readings into the selected AHRS filter
								if (Mon_AHRS_System == Mon_AHRS_Custom)
								{
									// Event timestamps are in nanoseconds; dividing by 1000000
									// passes milliseconds.
									Mon_Devs[devIndex].AllAHRS_Custom[sensorIndex].Update(Gyro, Accl, Magn, event.timestamp / 1000000L);
								}
								else if (Mon_AHRS_System == Mon_AHRS_Mahony)
								{
									Mon_Devs[devIndex].AllAHRS_Mahony[sensorIndex].MahonyAHRSupdate(Gyro[0], Gyro[1], Gyro[2], Accl[0], Accl[1], Accl[2], Magn[0], Magn[1], Magn[2]);
								}
								else if (Mon_AHRS_System == Mon_AHRS_Madgwick)
								{
									Mon_Devs[devIndex].AllAHRS_Madgwick[sensorIndex].MadgwickAHRSupdate(Gyro[0], Gyro[1], Gyro[2], Accl[0], Accl[1], Accl[2], Magn[0], Magn[1], Magn[2]);
								}
							}
				}
				// With a threshold of 1 the counter resets on every event, so sensor data is
				// recalculated after each reading.
				if (++DataCalcDelayed >= 1)
				{
					DataCalcDelayed = 0;
					for (devIndex = 0; devIndex < Mon_NumDevice; devIndex++)
					{
						int IDD = devIndex; // Mon IDDs start at 0
						Mon_FromIdd(IDD).CalculateSensorData();
					}
				}
			}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};

}
