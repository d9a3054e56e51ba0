/*
 * Owns every device object and routes a text command protocol to them. All_InitDataAndVars fills
 * Mon_Devs, Emg_Devs, Pus_Devs and Pul_Devs and mirrors them into All_Devs, so the lifecycle calls
 * (OnPause, OnResume, OnDestroy) can start and stop everything in one loop. Dev_FromIdd and the
 * typed *_FromIdd helpers turn an IDD into one of those objects for Bluetooth callbacks and for
 * A3_Command, which parses an "IDD_arg_arg" string and answers with a string. When Mon_UseMobile
 * is set, the phone's own accelerometer, gyroscope and magnetometer feed the Mon orientation
 * filters through mSensorEventListener.
 */
package com.symeren.rel4dmt_pri_pul;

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

class MyExecutor {

	final String ClassName = getClass().getSimpleName();

	boolean AutoConnectPreviousDevice = false;

	/**
	 * Picks which of the three filters onSensorChanged feeds; being static it is shared by every
	 * instance, and Mon_EnableMobileSensor rebuilds all three kinds whatever the choice.
	 */
	static int Mon_AHRS_System = MyExecutor.Mon_AHRS_Custom;
	static final int Mon_AHRS_Custom = 0;
	static final int Mon_AHRS_Mahony = 1;
	static final int Mon_AHRS_Madgwick = 2;

	static final float CustomAHRS_Coeff = 0.95f;
	static final float MahonyAHRS_Kp = 0.5f, MahonyAHRS_Ki = 0.0f;

	/**
	 * Built first in the constructor, so one listener instance is passed to every BT_StartClient
	 * call and routes each connect result back to its device by IDD.
	 */
	final MainActivity.BT_ConnectListener __BT_OnConnect;
	boolean Mon_UseBluetooth, Emg_UseBluetooth;
	boolean Pus_UseBluetooth, Pul_UseBluetooth;
	boolean Mon_UseMobile = false;
	Mon_Dev Mon_Devs[] = new Mon_Dev[Mon_NumDevice];
	Emg_Dev Emg_Devs[] = new Emg_Dev[Mon_NumDevice];
	Pus_Dev Pus_Devs[] = new Pus_Dev[Pus_NumDevice];
	Pul_Dev Pul_Devs[] = new Pul_Dev[Pul_NumDevice];
	/**
	 * Flat view of all 28 devices (8 + 8 + 6 + 6) in the order Mon, Emg, Pus, Pul; indices 0-7,
	 * 8-15, 16-21 and 22-27 are filled by All_InitDataAndVars.
	 */
	Base_Dev All_Devs[] = new Base_Dev[All_NumDevice];

	Handler mHandler;
	MainActivity mActivity;
	/**
	 * Set by OnPause and OnDestroy so All_TryToReconnect leaves devices alone while the app is
	 * meant to be stopped.
	 */
	boolean IntendedStop = false;
	boolean Destroying = false;
	private boolean mSensorRegistered;
	private SensorManager mSensorManager;
	private Sensor mASensor, mGSensor, mMSensor;
	private HashMap<String, String> A3Props;
	private long CalToastTimeMs;
	static final int mASensorDelay = SensorManager.SENSOR_DELAY_GAME, mGSensorDelay = SensorManager.SENSOR_DELAY_GAME,
			mMSensorDelay = SensorManager.SENSOR_DELAY_GAME;

	static final int Mon_NumDevice = 8, Mon_NumSensor = 1;
	static final int Pux_NumDevice = 6, Pux_NumSensor = 2, Pus_NumDevice = 6, Pul_NumDevice = 6;
	static final int Emg_NumDevice = 8;

	static final int All_NumDevice = Mon_NumDevice + Emg_NumDevice + Pus_NumDevice + Pul_NumDevice;

	static final int Mon_ReportMsDesiredInitial = 200;
	int Mon_ReportMsDesired = Mon_ReportMsDesiredInitial;
	/**
	 * Arrays.binarySearch needs Mon_Cfg.ReportMsMils sorted ascending and gives a negative index
	 * if 200 is not in it; A3_Mon_SetPrefReportMs later replaces this with a nearest-match index.
	 */
	int Mon_ReportMsDesiredIdx = Arrays.binarySearch(Mon_Cfg.ReportMsMils, Mon_ReportMsDesiredInitial);
	static final int MobileSensorTypeAccl = Sensor.TYPE_ACCELEROMETER, MobileSensorTypeGyro = Sensor.TYPE_GYROSCOPE;

    @SuppressLint("InlinedApi")
	static final int MobileSensorTypeMagn = Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;

	/**
	 * Latest phone readings, one xyz slot per Mon device and sensor; every slot receives the same
	 * phone values.
	 */
	private final float Mon_MobileAccl[][][] = new float[Mon_NumDevice][Mon_NumSensor][3];
	private final float Mon_MobileGyro[][][] = new float[Mon_NumDevice][Mon_NumSensor][3];
	private final float Mon_MobileMagn[][][] = new float[Mon_NumDevice][Mon_NumSensor][3];

	static final int X = 0, Y = 1, Z = 2, W = 3;
	static String AxisNames[] = { "X", "Y", "Z" };

	static final int A3_Dev_Status_Disconnected = 0;
	static final int A3_Dev_Status_Connecting = 1;
	static final int A3_Dev_Status_Connected = 2;// stopped
	static final int A3_Dev_Status_Running = 3;
	static final int A3_Dev_Status_Delay = 4;

	private SensorEventListener mSensorEventListener = new SensorEventListener() {

		// Counts events between CalculateSensorData passes; with the threshold of 1 it resets on
		// every event, so the calculation runs once per sensor event.
		private int DataCalcDelayed;

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			int SensorType = event.sensor.getType();
			if (Mon_UseMobile) {
				// Magnetometer values are only stored; they are used at the next gyroscope event.
				if (SensorType == MobileSensorTypeMagn) {
					for (int D = 0; D < Mon_NumDevice; D++) {
						for (int S = 0; S < Mon_NumSensor; S++) {
							float Magn[] = Mon_MobileMagn[D][S];
							System.arraycopy(event.values, 0, Magn, 0, 3);
						}
					}
				} else {
					for (int D = 0; D < Mon_NumDevice; D++) {
						for (int S = 0; S < Mon_NumSensor; S++) {
							if (SensorType == MobileSensorTypeAccl) {
								System.arraycopy(event.values, 0, Mon_MobileAccl[D][S], 0, 3);
							} else if (SensorType == MobileSensorTypeGyro) {
								System.arraycopy(event.values, 0, Mon_MobileGyro[D][S], 0, 3);
							}
						}
					}
				}
			}

			// Only a gyroscope event advances the filters, so the gyroscope rate paces orientation
			// updates and a phone without a gyroscope never updates them.
			if (Mon_UseMobile && SensorType == MobileSensorTypeGyro) {
				for (int D = 0; D < Mon_NumDevice; D++) {
					for (int S = 0; S < Mon_NumSensor; S++) {
						float Accl[] = Mon_MobileAccl[D][S];
						float Gyro[] = Mon_MobileGyro[D][S];
						float Magn[] = Mon_MobileMagn[D][S];
						if (Mon_AHRS_System == Mon_AHRS_Custom) {
							// event.timestamp is in nanoseconds; dividing twice by 1000 gives
							// milliseconds, e.g. 2,500,000,000 ns becomes 2500 ms.
							Mon_Devs[D].AllAHRS_Custom[S].Update(Gyro, Accl, Magn, event.timestamp / 1000 / 1000);
						} else if (Mon_AHRS_System == Mon_AHRS_Mahony) {
							Mon_Devs[D].AllAHRS_Mahony[S].MahonyAHRSupdate(Gyro[X], Gyro[Y], Gyro[Z], Accl[X],
									Accl[Y], Accl[Z], Magn[X], Magn[Y], Magn[Z]);
						} else if (Mon_AHRS_System == Mon_AHRS_Madgwick) {
							Mon_Devs[D].AllAHRS_Madgwick[S].MadgwickAHRSupdate(Gyro[X], Gyro[Y], Gyro[Z], Accl[X],
									Accl[Y], Accl[Z], Magn[X], Magn[Y], Magn[Z]);
						}
					}
				}
			}

			if (Mon_UseMobile) {
				if (++DataCalcDelayed >= 1) {
					DataCalcDelayed = 0;
					for (int D = 0; D < Mon_NumDevice; D++) {
						// The Mon IDDs are 0..7, equal to the array index, as assigned in
						// All_InitDataAndVars.
						int IDD = D;
						Mon_Dev Mon = Mon_FromIdd(IDD);
						Mon.CalculateSensorData();
					}
				}
			}
		}// of onSensorChanged()
	};// of mSensorEventListener

	public MyExecutor(MainActivity _Activity) {
		__BT_OnConnect = new MainActivity.BT_ConnectListener() {
			public void OnConnect(int IDD, boolean success) {
				Base_Dev Dev = Dev_FromIdd(IDD);
				// An IDD that maps to no device is treated as a hard error rather than ignored.
				if (Dev == null) {
					throw new RuntimeException("Device instance for " + IDD + " not found!");
				}
				Dev.OnConnect(success);
			}
		};

		mActivity = _Activity;
		// Registers itself on the activity before App_Reset, which constructs devices that receive
		// the same activity.
		mActivity.mExecutor = this;
		mHandler = mActivity.mHandler;
		Mon_UseBluetooth = !Config.WifiMod;
		Emg_UseBluetooth = !Config.WifiMod;
		Pus_UseBluetooth = !Config.WifiMod;
		Pul_UseBluetooth = !Config.WifiMod;
        TLog.enter(ClassName+".ctor");
		try {
			// Devices must exist before PrepareResources and All_Start, which dereference Mon_Devs
			// and All_Devs.
			App_Reset();
			PrepareResources(true);
			if(Config.WifiMod){
				All_Start();
			}
		} catch (Exception e) {
			// Any failure is swallowed here, so construction finishes even if start-up threw part
			// way; it is logged only when Config.logging is on.
			if(Config.logging){
			TLog.logException(e);}
		}finally {TLog.leave();}
	}

	/**
	 * Chooses the array by BlueInfo.IddClass (0 Mon, 1 Emg, 2 Pus, 3 Pul) and the slot by
	 * BlueInfo.IddIndex; any other class yields null.
	 */
	Base_Dev Dev_FromIdd(final int IDD) {
		int C = BlueInfo.IddClass(IDD);
		int D = BlueInfo.IddIndex(IDD);
		Base_Dev dev;
		switch (C) {
		case 0:
			dev = Mon_Devs[D];
			break;
		case 1:
			dev = Emg_Devs[D];
			break;
		case 2:
			dev = Pus_Devs[D];
			break;
		case 3:
			dev = Pul_Devs[D];
			break;
		default:
			dev = null;
			break;
		}
		return dev;
	}

	Mon_Dev Mon_FromIdd(final int IDD) {
		return BlueInfo.IsMon(IDD) ? Mon_Devs[BlueInfo.IddIndex(IDD)] : null;
	}

	Emg_Dev Emg_FromIdd(final int IDD) {
		return BlueInfo.IsEmg(IDD) ? Emg_Devs[BlueInfo.IddIndex(IDD)] : null;
	}

	Pus_Dev Pus_FromIdd(final int IDD) {
		return BlueInfo.IsPus(IDD) ? Pus_Devs[BlueInfo.IddIndex(IDD)] : null;
	}

	Pul_Dev Pul_FromIdd(final int IDD) {
		return BlueInfo.IsPul(IDD) ? Pul_Devs[BlueInfo.IddIndex(IDD)] : null;
	}

	Pux_Dev Pux_FromIdd(final int IDD) {
		// Casts whatever Dev_FromIdd returns for an IDD that BlueInfo.IsPux accepts, so such IDDs
		// must map to a device that is a Pux_Dev.
		return BlueInfo.IsPux(IDD) ? (Pux_Dev) Dev_FromIdd(IDD) : null;
	}

	/**
	 * Every All_Devs slot must already be filled, as App_Reset does in the constructor.
	 */
	void All_Start() {
		for (int iDev = 0; iDev < All_NumDevice; iDev++) {
			All_Devs[iDev].Start();
		}
	}

	void All_Stop() {
		for (int iDev = 0; iDev < All_NumDevice; iDev++) {
			All_Devs[iDev].Stop();
		}
	}

	/**
	 * Only Bluetooth-enabled classes are tried, and only devices that are neither connected nor
	 * connecting while no stop is intended; with CheckEverSucceededToConnect set, a device must
	 * also have connected before.
	 */
	void All_TryToReconnect(boolean CheckEverSucceededToConnect) {
		for (int iDev = 0; iDev < All_NumDevice; iDev++) {
			Base_Dev Dev = All_Devs[iDev];
			final int IDD = Dev.IDD, C = BlueInfo.IddClass(IDD);
			boolean UseBluetooth;
			switch (C) {
			case 0:
				UseBluetooth = Mon_UseBluetooth;
				break;
			case 1:
				UseBluetooth = Emg_UseBluetooth;
				break;
			case 2:
				UseBluetooth = Pus_UseBluetooth;
				break;
			case 3:
				UseBluetooth = Pul_UseBluetooth;
				break;
			default:
				UseBluetooth = false;
				break;
			}
			if (UseBluetooth) {
				BlueInfo B = mActivity.BT_GetInfo(IDD);
				if (!B.Connected && !B.InProgress && !IntendedStop) {
					if (!CheckEverSucceededToConnect || B.EverSucceededToConnect) {
						// Reconnects to the stored address without a toast; devices with no stored
						// address are skipped inside TryToConnectPreviousDevice.
						TryToConnectPreviousDevice(IDD, false);
					}
				}
			}
		}// of for(iDev)
	}// of All_TryToReconnect()

	void OnPause() {
        TLog.enter(ClassName+".OnPause");
		try {
			Destroying = false;
			// Set before stopping so that reconnect attempts triggered meanwhile are refused.
			IntendedStop = true;
			Sensor_Unregister();
			All_Stop();
		} catch (Exception e) {
			if(Config.logging){
			TLog.logException(e);}
		}finally {TLog.leave();}
	}

	void OnResume() {
        TLog.enter(ClassName+".OnResume");
		try {
			Destroying = false;
			IntendedStop = false;
			// Passing false re-registers the phone sensors but skips enabling mobile mode and
			// auto-reconnect, which happen only at first start.
			PrepareResources(false);
			All_Start();
		} catch (Exception e) {
			if(Config.logging){
			TLog.logException(e);}
		}finally {TLog.leave();}
	}

	void OnDestroy() {
        TLog.enter(ClassName+".OnDestroy");
		try {
			Destroying = true;
			IntendedStop = true;
			Sensor_Unregister();
			All_Stop();
			// Unlike OnPause, also drops all Bluetooth links.
			mActivity.BT_DisconnectAll();
		} catch (Exception e) {
			if(Config.logging){
			TLog.logException(e);}
		}finally {TLog.leave();}
	}

	void Sensor_Register() {
		// The manager and sensors are looked up once and kept; a sensor the phone lacks stays null
		// and is skipped below.
		if (mSensorManager == null) {
			mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
			mASensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mMSensor = mSensorManager.getDefaultSensor(MobileSensorTypeMagn);
			mGSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		}
		// mSensorRegistered keeps repeated calls from adding the listener twice; buffers are
		// zeroed so readings from before a pause do not reach the filters.
		if (!mSensorRegistered) {
			Utils.FloatArrays_Fill(Mon_MobileAccl, 0.0f);
			Utils.FloatArrays_Fill(Mon_MobileGyro, 0.0f);
			Utils.FloatArrays_Fill(Mon_MobileMagn, 0.0f);
			if (mASensor != null) {
				mSensorManager.registerListener(mSensorEventListener, mASensor, mASensorDelay);
			}
			if (mMSensor != null) {
				mSensorManager.registerListener(mSensorEventListener, mMSensor, mMSensorDelay);
			}
			if (mGSensor != null) {
				mSensorManager.registerListener(mSensorEventListener, mGSensor, mGSensorDelay);
			}
			mSensorRegistered = true;
			TLog.i("Sensor_Register()");
		}
	}

	void Sensor_Unregister() {
		// Does nothing unless Sensor_Register ran, which also guarantees mSensorManager is set.
		if (mSensorRegistered) {
			if (mASensor != null) {
				mSensorManager.unregisterListener(mSensorEventListener, mASensor);
			}
			if (mMSensor != null) {
				mSensorManager.unregisterListener(mSensorEventListener, mMSensor);
			}
			if (mGSensor != null) {
				mSensorManager.unregisterListener(mSensorEventListener, mGSensor);
			}
			mSensorRegistered = false;
			TLog.i("Sensor_Unregister()");
		}
	}

	boolean Dev_Connect(final int IDD) {
		return Dev_ConnectEx(IDD, null);
	}

	/**
	 * Returns true only when a Bluetooth client start was requested; in Wifi mode, or when the
	 * link is busy or already up, nothing happens and it returns false.
	 */
	boolean Dev_ConnectEx(final int IDD, String Addr) {
		boolean started = false;
		if (!Config.WifiMod) {
			BlueInfo B = mActivity.BT_GetInfo(IDD);
			if (!B.InProgress && !B.Connected) {
				mActivity.BT_StartClient(IDD, Addr, __BT_OnConnect);
				started = true;
			}
		}
		return started;
	}

	boolean Dev_Disconnect(final int IDD) {
		boolean started = false;
		if (!Config.WifiMod) {
			BlueInfo B = mActivity.BT_GetInfo(IDD);
			if (!B.InProgress && B.Connected) {
				final Base_Dev Dev = Dev_FromIdd(IDD);
				// Cleared so All_TryToReconnect(true) does not bring this device straight back.
				B.EverSucceededToConnect = false;
				// The stop and disconnect run later on the handler's thread, so the state is
				// checked again there; the return value means it was queued, not finished.
				mHandler.post(new Runnable() {
					public void run() {
						if (!B.InProgress && B.Connected) {
							if (BlueInfo.IsMon(IDD)) {
								TLog.i("Mon_Stop in Dev_Disconnect()");
							}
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
	 * Returns false when no earlier address is stored or it is empty; otherwise starts a client to
	 * that address and returns true.
	 */
	boolean TryToConnectPreviousDevice(int IDD, boolean WithToast) {
		boolean connecting = false;
		String Addr = mActivity.BT_GetConnAddrHistory(IDD, null);
		if (Addr != null && Addr.length() > 0) {
			if (WithToast) {
				Toaster.Show(mActivity, mHandler, "Auto connecting recent device...", false);
			}
			mActivity.BT_StartClient(IDD, Addr, __BT_OnConnect);
			connecting = true;
		}
		return connecting;
	}

	/**
	 * Sensors are registered on every call; mobile mode (when Config.NoDevice) and auto-reconnect
	 * (when AutoConnectPreviousDevice, false by default) only on the first.
	 */
	void PrepareResources(boolean first) throws Exception {
        TLog.enter(ClassName+".PrepareResources("+first+")");
        try{
            Sensor_Register();
            if (Config.NoDevice && first) {
                Mon_EnableMobileSensor(true);
            }
            if (AutoConnectPreviousDevice) {
                if (first) {
                    All_TryToReconnect(false);
                }
            }
        }finally {TLog.leave();}
	}

	void Mon_EnableMobileSensor(boolean Enable) {
		// Calling with the current state does nothing, so filters are rebuilt only on a real
		// switch.
		if (Enable != Mon_UseMobile) {
			Mon_UseMobile = Enable;

			if (Mon_UseMobile) {
				Utils.FloatArrays_Fill(Mon_MobileAccl, 0.0f);
				Utils.FloatArrays_Fill(Mon_MobileGyro, 0.0f);
				Utils.FloatArrays_Fill(Mon_MobileMagn, 0.0f);
			}

			for (int D = 0; D < Mon_NumDevice; D++) {
				final int IDD = D;
				Mon_Dev Mon = Mon_FromIdd(IDD);
				// Mobile mode uses a fixed 50 Hz; otherwise the rate is looked up from the
				// device's configuration, with Cfg.Values[1] used as an index into
				// Mon_Cfg.SamplingFreqs.
				float sampleFreq = Mon_UseMobile ? 50.0f
						: Mon_Cfg.SamplingFreqs[Mon.Cfg.Values[1]];
				for (int S = 0; S < Mon_NumSensor; S++) {
					// Fresh filters drop the orientation state built from the previous source.
					Mon.AllAHRS_Custom[S] = new CustomAHRS(CustomAHRS_Coeff);
					Mon.AllAHRS_Mahony[S] = new MahonyAHRS(sampleFreq, MahonyAHRS_Kp, MahonyAHRS_Ki);
					Mon.AllAHRS_Madgwick[S] = new MadgwickAHRS(sampleFreq, 0.1f);
				}
			}
		}
	}

	/**
	 * The exception is always logged; an IDD with no device gets no stop or disconnect.
	 */
	void OnBtError(int IDD, Exception e) {
		TLog.logException(e);
		Base_Dev Dev = Dev_FromIdd(IDD);
		if (Dev != null) {
			Dev.OnStop();
			mActivity.BT_Disconnect(IDD);
		}
	}

	/**
	 * A negative TargetIDD covers every device; otherwise only the one whose IDD matches. Existing
	 * objects are reset rather than replaced, so the references in All_Devs and elsewhere stay
	 * valid.
	 */
	void All_InitDataAndVars(int TargetIDD) {
		for (int D = 0; D < Mon_NumDevice; D++) {
			final int IDD = D;
			if (TargetIDD < 0 || TargetIDD == IDD) {
				if (Mon_Devs[D] == null) {
					Mon_Devs[D] = new Mon_Dev(mActivity, D);
					All_Devs[D] = Mon_Devs[D];
				} else {
					Mon_Devs[D].ResetData();
				}
			}
		}// of for(int D)
		for (int D = 0; D < Emg_NumDevice; D++) {
			// Emg IDDs are 256 + D, so IDD 257 is Emg_Devs[1]; Pus uses 512 + D and Pul 768 + D.
			final int IDD = 256 + D;
			if (TargetIDD < 0 || TargetIDD == IDD) {
				if (Emg_Devs[D] == null) {
					Emg_Devs[D] = new Emg_Dev(mActivity, D);
					All_Devs[D + Mon_NumDevice] = Emg_Devs[D];
				} else {
					Emg_Devs[D].ResetData();
				}
			}
		}// of for(int D)
		for (int D = 0; D < Pus_NumDevice; D++) {
			final int IDD = 512 + D;
			if (TargetIDD < 0 || TargetIDD == IDD) {
				if (Pus_Devs[D] == null) {
					Pus_Devs[D] = new Pus_Dev(mActivity, D);
					All_Devs[D + Mon_NumDevice + Emg_NumDevice] = Pus_Devs[D];
				} else {
					Pus_Devs[D].ResetData();
				}
			}
		}// of for(int D)
		for (int D = 0; D < Pul_NumDevice; D++) {
			final int IDD = 768 + D;
			if (TargetIDD < 0 || TargetIDD == IDD) {
				if (Pul_Devs[D] == null) {
					Pul_Devs[D] = new Pul_Dev(mActivity, D);
					All_Devs[D + Mon_NumDevice + Emg_NumDevice + Pus_NumDevice] = Pul_Devs[D];
				} else {
					Pul_Devs[D].ResetData();
				}
			}
		}// of for(int D)
	}// of All_InitDataAndVars

	void App_Reset() {
		try {
			// The short pause is best effort; an interruption is ignored and the reset goes on.
			Thread.sleep(20);
		} catch (Exception e) {
		}
		this.All_InitDataAndVars(-1);
	}

	/**
	 * Returns null outside Wifi mode, for a negative class, or when no thread matches; the search
	 * holds the WifiThreads lock and matches on both type and udid.
	 */
	WifiSensorThread Wifi_GetDeviceThread(int IDD) {
		if (!Config.WifiMod) {
			return null;
		}
		int type = BlueInfo.IddClass(IDD);
		final int udid = BlueInfo.IddIndex(IDD);
		if (type < 0) {
			return null;
		}
		WifiSensorThread thread;
		synchronized (mActivity.WifiThreads){
			for(Iterator<WifiSensorThread>it=mActivity.WifiThreads.values().iterator();it.hasNext();){
				thread = it.next();
				if(thread.type==type&&thread.udid==udid){
					return thread;
				}
			}
		}
		return null;
	}

	/**
	 * Answers one text command: "1" or "0" for success or failure, otherwise the requested data.
	 * Most commands take Arg as an IDD followed by "_"-separated values.
	 */
	String A3_Command(String Cmd, String Arg) {
		String NextData="";

		if(Cmd.equals("A3_Quit")){
			mActivity.ShowCustomDialog(-1);
			NextData="1";
		}else if(Cmd.equals("A3_Property")){
			// The property table is built once on first request and reused; an unknown key answers
			// "0".
			if(A3Props==null){
				A3Props=new HashMap<String, String>();
				A3Props.put("IsWifi",Config.WifiMod?"1":"0");
				if(mActivity.getPackageName().contains(".healnix.")){
					A3Props.put("IsSpecialHeadBuild","1");
				}else{
					A3Props.put("IsSpecialHeadBuild",new File(Environment.getExternalStorageDirectory(), "SpHeadBuild").exists()?"1":"0");
				}
			}
			NextData = A3Props.get(Arg);
			if(NextData==null){
				NextData="0";
			}
		}else{
			// Arg "0_5_1_2_3" gives Args {"0","5","1","2","3"} and IDD 0.
			String Args[]=Arg.split("_");
			int IDD=0;
			if(Args.length>0){
				try{IDD=Integer.parseInt(Args[0] );
				}catch(Exception e){}
				// Anything unparsable or negative falls back to 0.
				if(IDD<0){
					IDD=0;
				}
			}
			// Each typed lookup gives null unless the IDD belongs to that class, so only the
			// matching one is non-null.
			Mon_Dev Mon=Mon_FromIdd(IDD);
			Mon_Cfg Cfg = null;
			MCal Cal = null;
			Emg_Dev Emg=Emg_FromIdd(IDD);
			Pus_Dev Pus=Pus_FromIdd(IDD);
			Pul_Dev Pul=Pul_FromIdd(IDD);
			Pux_Dev Pux=Pux_FromIdd(IDD);
			Base_Dev Dev=Dev_FromIdd(IDD);
			final int D = BlueInfo.IddIndex(IDD);
			if (Mon != null) {
				Cfg = Mon.Cfg;
				Cal = Mon.Cal;
			}
			BlueInfo B= mActivity.BT_GetInfo(IDD);
			WifiSensorThread Wifi=Wifi_GetDeviceThread(IDD);
			if("A3_Dev_Status".equals(Cmd)){
				boolean Running=false;
				int Status;
				long RecentDataMs=0;
				// In Wifi mode: no thread means 0, a thread without data yet means 2, and data
				// older than 1500 ms means 4; e.g. last data 2000 ms ago gives "4".
				if(Config.WifiMod){
					if(Wifi==null){
						Status=A3_Dev_Status_Disconnected;
					}else if(!Wifi.IsDataRunning||Wifi.RecentDataMs==0){
						Status=A3_Dev_Status_Connected;
					}else{
						RecentDataMs=Wifi.RecentDataMs;
						if(System.currentTimeMillis()-RecentDataMs>=1500){
							Status=A3_Dev_Status_Delay;
						}else{
							Status=A3_Dev_Status_Running;
						}
					}
				}else{
					// Over Bluetooth a connected device reports 2 until it is running, then 3 or 4
					// by the same 1500 ms rule; a link in progress gives 1.
					if(B.Connected){
						if(Dev!=null){
							Running=Dev.mRunning;
							RecentDataMs=Dev.RecentDataMs;
						}
						if(!Running){
							Status=A3_Dev_Status_Connected;
						}else if(System.currentTimeMillis()-RecentDataMs>=1500){
							Status=A3_Dev_Status_Delay;
						}else{
							Status=A3_Dev_Status_Running;
						}
					}else if(B.InProgress){
						Status=A3_Dev_Status_Connecting;
					}else{
						Status=A3_Dev_Status_Disconnected;
					}
				}
				NextData=String.format("%d", Status);
			}else if("A3_Dev_Connect".equals(Cmd)){
				if(Config.WifiMod){
					NextData="0";// Not supported for Wifi
				}else if(B.Connected||B.InProgress){
					NextData="0";//Connected,Can't connect
				}else{
					// The busy and connected cases were excluded above, so "1" is returned without
					// checking the result of Dev_Connect.
					Dev_Connect(IDD);
					NextData="1";
				}
			}else if("A3_Dev_Disconnect".equals(Cmd)){
				if(Config.WifiMod){
					NextData="0";// Not supported for Wifi
				}else if(!B.Connected){
					NextData="0";//Disconnected,Can't disconnect
				}else{
					Dev_Disconnect(IDD);
					NextData="1";
				}
			}else if("A3_Mon_IsMobile".equals(Cmd)){
				NextData=Mon_UseMobile?"1":"0";
			}else if("A3_Mon_EnableMobile".equals(Cmd)){
				// Reads Args[0], the same field used as the IDD, as the on/off flag: "0" disables
				// and any other number enables.
				Mon_EnableMobileSensor(Integer.parseInt(Args[0])!=0);
				NextData="1";
			}else if("A3_Mon_GetCfg".equals(Cmd)){
				assert(Cfg!=null);
				int Values[]=Cfg.Values;
				// Joins the first four configuration values, e.g. {1,2,0,3} gives "1_2_0_3".
				NextData=String.format("%d_%d_%d_%d",Values[0],Values[1],Values[2],Values[3]);
			}else if("A3_Mon_SetCfg".equals(Cmd)){
				if(Config.WifiMod){
					NextData="0";//Can't set if using wifi
				}else if(B.Connected){
					Mon_Cfg CfgNew = new Mon_Cfg();
					// Args[1] onward fill Values[0] onward, so "0_5_1_2_3" sets Values to 5, 1, 2,
					// 3; an unparsable number throws out of this method.
					for(int i=1;i<Args.length;i++){
						CfgNew.Values[i-1]=Integer.parseInt( Args[i] );
					}
					assert(Mon!=null);
					if(! Mon.Cfg_Set(CfgNew)){
						NextData="0";//setfailed
					}else{
						NextData="1";
					}
				}else{
					NextData="0";//Disconnected,Can't set
				}
			}else if("A3_Mon_SetPrefReportMs".equals(Cmd)){
				// Here Args[1] holds the desired interval in milliseconds.
				Mon_ReportMsDesired=Integer.parseInt(Args[1]);
				int NearestIdx=0;
				// The strict comparison keeps the earlier index on a tie, so with 10 and 20 next
				// to each other a request of 15 picks 10.
				for(int i=1;i<Mon_Cfg.ReportMsMils.length;i++){
					if(Math.abs(Mon_Cfg.ReportMsMils[i]-Mon_ReportMsDesired)
						<Math.abs(Mon_Cfg.ReportMsMils[NearestIdx]-Mon_ReportMsDesired)){
						NearestIdx=i;
					}
				}
				Mon_ReportMsDesiredIdx=NearestIdx;

				// Only connected Mon devices are told of the new interval; in Wifi mode this is
				// only logged.
				for(int iDev=0;iDev<Mon_NumDevice;iDev++){
					final int devIdd = iDev;
					if(Config.WifiMod){
						TLog.v("no Mon-ReportMs supported for wifi.");
					}else{
						BlueInfo devBlue = mActivity.BT_GetInfo(devIdd);
						if(devBlue.Connected){
							Mon_Dev devMon=Mon_FromIdd(devIdd);
							devMon.Cfg_SetNewReportMsDesired();
						}
					}
				}
				Toaster.Show(mActivity, mHandler, "Changed report interval: "+Mon_Cfg.ReportMsMils[Mon_ReportMsDesiredIdx]+"ms", false);

				NextData="1";
			}else if("A3_Mon_StartMagnCal".equals(Cmd)){
				if(Config.WifiMod){
					if(Wifi==null||!Wifi.IsDataRunning){
						NextData="0";//Can't calibrate because not running
					}else{
						assert(Mon!=null);
						// In Wifi mode calibration runs on the phone through Cal; over Bluetooth a
						// command is sent to the device instead.
						Mon.CheckCalibratorId();
						assert(Cal!=null);
						Cal.Start();
						final long NowMs = System.currentTimeMillis();
						// The hint toast is shown at most once per 3000 ms however often
						// calibration is requested.
						if(NowMs-CalToastTimeMs>=3000){
							CalToastTimeMs=NowMs;
							Toaster.Show(mActivity, mHandler, "Move the device in a figure of '8'", false);
						}
						NextData="1";
					}
				}else{
					if(B.Connected){
						assert(Mon!=null);
						if(Mon.BtCommand( Mon_Dev.Mon_BtCmdMagCal,false )){
							final long NowMs = System.currentTimeMillis();
							if(NowMs-CalToastTimeMs>=3000){
								CalToastTimeMs=NowMs;
								Toaster.Show(mActivity, mHandler, "Move the device in a figure of '8'", false);
							}
							NextData="1";
						}else{
							Toaster.Show(mActivity, mHandler, "M["+D+"].Cal: failed", false);
							NextData="0";//Can't calibrate
						}
					}else{
						NextData="0";//Disconnected,Can't Calibrate
					}
				}
			}else if("A3_Emg_DataCount".equals(Cmd)){
				int NumDataAvail;
				synchronized (Emg.SensorDatas) {
					// SensorDatas is a queue indexed by two counters: entries from NumDataUsed up
					// to NumDataRead are unread, and all access locks SensorDatas.
					NumDataAvail = Emg.NumDataRead - Emg.NumDataUsed;
				}
				NextData = String.format("%d", NumDataAvail);
			}else if("A3_Emg_DataClear".equals(Cmd)){
				synchronized (Emg.SensorDatas) {
					// Moving the used counter up to the read counter discards every pending entry.
					Emg.NumDataUsed = Emg.NumDataRead;
					NextData="1";
				}
			}else if("A3_Emg_DataPump".equals(Cmd)){
				if(Config.WifiMod){
					short NextDataRaw[];
					synchronized(Emg.SensorDatas){
						// Takes one entry and advances NumDataUsed; with nothing pending an empty
						// array gives "".
						NextDataRaw= Emg.NumDataRead-Emg.NumDataUsed>0 ? (short [])Emg.SensorDatas[Emg.NumDataUsed++] : new short[0];
					}
					StringBuilder sb=new StringBuilder(NextDataRaw.length*4);
					for(short s:NextDataRaw){
						// Each sample becomes four lowercase hex digits, high nibble first, e.g.
						// -1 becomes "ffff" and 0x1234 becomes "1234".
						final int Val=s&0xFFFF;int nib;
						nib=Val>>>12&15;sb.append("0123456789abcdef".charAt(nib));
						nib=Val>>>8&15;sb.append("0123456789abcdef".charAt(nib));
						nib=Val>>>4&15;sb.append("0123456789abcdef".charAt(nib));
						nib=Val>>>0&15;sb.append("0123456789abcdef".charAt(nib));
					}
					NextData = sb.toString();
				}else{
						synchronized(Emg.SensorDatas){
							if(Emg.NumDataRead-Emg.NumDataUsed>0){
								// Over Bluetooth entries are already strings and are returned as
								// is.
								NextData=(String)Emg.SensorDatas[Emg.NumDataUsed++];
							}else{
								NextData="";
							}
						}
				}
			}else if("A3_Apr_Value".equals(Cmd)){
				// Reads the rounded first value of the device found for this IDD.
				NextData=String.format("%d", Math.round(Pux.Values[0]));
			}else if("A3_Pus_Value".equals(Cmd)){
				NextData=String.format("%d", Math.round(Pus.Values[0]));
			}else if("A3_Pul_Value".equals(Cmd)){
				NextData=String.format("%d", Math.round(Pul.Values[0]));
			}else{
				// Any unrecognised command answers "0".
				NextData="0";
			}
		}
		return NextData;
	}// of A3_Command()

}// of class MyExecutor
