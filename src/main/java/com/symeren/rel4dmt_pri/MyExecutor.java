/*
 * Owns the Mon, Emg, Pus and Pul device objects, each addressed by an integer IDD, and drives them
 * from the hosting MainActivity's lifecycle. The constructor registers itself on the activity,
 * builds every device through App_Reset and registers the phone's motion sensors; in Wifi mode it
 * also starts the devices. Bluetooth connects and disconnects go through the activity's BT_
 * methods, and __BT_OnConnect routes each result back to the matching device. Phone accelerometer,
 * gyroscope and uncalibrated magnetometer readings are copied into per-device buffers, and each
 * gyroscope event feeds them to the selected orientation filter of every Mon device. A3_Command is
 * a string command interface that answers status, configuration, calibration and data requests
 * with string results.
 */
package com.symeren.rel4dmt_pri;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;

class MyExecutor {

    /**
     * Back-reference used for Bluetooth state, system services and toasts. mHandler is the
     * activity's own handler, so work posted in Dev_Disconnect runs on it.
     */
    MainActivity mActivity;
    Handler mHandler;

    /**
     * Used as the prefix of every TLog.enter trace name in this class.
     */
    final String ClassName = this.getClass().getSimpleName();
    /**
     * Kp and Ki are passed to every MahonyAHRS built in Mon_EnableMobileSensor, so a change here
     * only takes effect when the filters are next rebuilt.
     */
    static final float MahonyAHRS_Kp = 0.5f;
    static final float MahonyAHRS_Ki = 0.0f;
    /**
     * Coefficient given to each CustomAHRS created in Mon_EnableMobileSensor.
     */
    static final float CustomAHRS_Coeff = 0.95f;
    static final int MobileSensorTypeAccl = Sensor.TYPE_ACCELEROMETER;
    /**
     * The annotation silences lint's InlinedApi warning for this constant, which only newer
     * platform levels define.
     */
    @SuppressLint("InlinedApi") static final int MobileSensorTypeMagn = Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
    static final int MobileSensorTypeGyro = Sensor.TYPE_GYROSCOPE;

    /**
     * X, Y and Z index the three-element accelerometer, gyroscope and magnetometer vectors passed
     * to the Mahony and Madgwick updates.
     */
    static final int W = 3, X = 0, Y = 1, Z = 2;
    static String AxisNames[] = { "X", "Y", "Z" };
    /**
     * All three phone sensors register at the SENSOR_DELAY_GAME rate in Sensor_Register.
     */
    static final int mASensorDelay = SensorManager.SENSOR_DELAY_GAME;
    static final int mGSensorDelay = SensorManager.SENSOR_DELAY_GAME;
    static final int mMSensorDelay = SensorManager.SENSOR_DELAY_GAME;

    static final int Mon_NumDevice = 8;
    static final int Mon_NumSensor = 1;
    static final int Emg_NumDevice = 8;
    static final int Pus_NumDevice = 6;
    static final int Pul_NumDevice = 6;
    static final int Pux_NumDevice = 6;
    static final int Pux_NumSensor = 2;

    /**
     * 8 + 8 + 6 + 6 = 28 slots. All_InitDataAndVars lays them out as Mon at 0..7, Emg at 8..15,
     * Pus at 16..21 and Pul at 22..27.
     */
    static final int All_NumDevice =
            Mon_NumDevice
                    + Emg_NumDevice
                    + Pus_NumDevice
                    + Pul_NumDevice;

    /**
     * Read only in PrepareResources, and only on its first call.
     */
    boolean AutoConnectPreviousDevice = false;
    /**
     * Assigned only in Mon_EnableMobileSensor, so buffers and filters are reset whenever it flips.
     * The sensor listener ignores events while it is false.
     */
    boolean Mon_UseMobile = false;
    /**
     * The four Use flags are set to !Config.WifiMod in the constructor. All_TryToReconnect checks
     * the flag of each device's class.
     */
    boolean Mon_UseBluetooth;
    boolean Emg_UseBluetooth;
    boolean Pus_UseBluetooth;
    boolean Pul_UseBluetooth;

    /**
     * Filled by All_InitDataAndVars. All_Devs holds the same objects as the four typed arrays, so
     * the flat loops and the typed lookups reach identical instances.
     */
    Mon_Dev Mon_Devs[] = new Mon_Dev[Mon_NumDevice];
    Emg_Dev Emg_Devs[] = new Emg_Dev[Emg_NumDevice];
    Pus_Dev Pus_Devs[] = new Pus_Dev[Pus_NumDevice];
    Pul_Dev Pul_Devs[] = new Pul_Dev[Pul_NumDevice];
    Base_Dev All_Devs[] = new Base_Dev[All_NumDevice];

    /**
     * Static and mutable, so it is shared by all instances. onSensorChanged compares it with the
     * three constants below; 0 selects CustomAHRS.
     */
    static int Mon_AHRS_System = 0;
    static final int Mon_AHRS_Custom = 0;
    static final int Mon_AHRS_Mahony = 1;
    static final int Mon_AHRS_Madgwick = 2;

    /**
     * IntendedStop makes All_TryToReconnect skip every device. Both flags are set only by the
     * lifecycle methods.
     */
    boolean IntendedStop = false, Destroying = false;
    static final int Mon_ReportMsDesiredInitial = 200;
    /**
     * Desired Mon report interval in ms, and its index into Mon_Cfg.ReportMsMils.
     * A3_Mon_SetPrefReportMs updates both.
     */
    int Mon_ReportMsDesired;
    int Mon_ReportMsDesiredIdx;

    /**
     * These codes are returned as decimal strings by the A3_Dev_Status command.
     */
    static final int A3_Dev_Status_Disconnected = 0, A3_Dev_Status_Connecting = 1, A3_Dev_Status_Connected = 2, A3_Dev_Status_Running = 3, A3_Dev_Status_Delay = 4;
    /**
     * Built lazily on the first A3_Property command and cached for the life of the executor.
     */
    private HashMap<String, String> A3Props;

    public MyExecutor(MainActivity _Activity) {
        mActivity = _Activity;
        // Publishes this executor on the activity before any device work, so activity code can
        // reach it once construction starts.
        mActivity.mExecutor = MyExecutor.this;
        mHandler = mActivity.mHandler;
        Mon_UseBluetooth = !Config.WifiMod;
        Emg_UseBluetooth = !Config.WifiMod;
        Pus_UseBluetooth = !Config.WifiMod;
        Pul_UseBluetooth = !Config.WifiMod;
        Mon_ReportMsDesired = Mon_ReportMsDesiredInitial;
        // Arrays.binarySearch requires ReportMsMils to be sorted ascending. If 200 is not in the
        // table, the stored index is negative.
        Mon_ReportMsDesiredIdx = java.util.Arrays.binarySearch(Mon_Cfg.ReportMsMils, Mon_ReportMsDesiredInitial);
        TLog.enter(ClassName + ".ctor");
        try {
            // Devices must exist before PrepareResources and All_Start, because All_Start calls
            // Start on every All_Devs entry without a null check.
            App_Reset();
            PrepareResources(true);
            // In Bluetooth mode devices are not started here; they start when OnResume calls
            // All_Start.
            if (Config.WifiMod) All_Start();
        } catch (Exception e) {
            // Exceptions are only logged, and only when Config.logging is set; construction still
            // completes.
            if (Config.logging) TLog.logException(e);
        } finally {
            TLog.leave();
        }
    }

    //
    // Access devices
    //

    Base_Dev Dev_FromIdd(int IDD) {
        Base_Dev dev;
        // Class numbers 0 to 3 pick the Mon, Emg, Pus and Pul arrays. Any other class returns
        // null.
        int C = BlueInfo.IddClass(IDD);
        int D = BlueInfo.IddIndex(IDD);
        switch (C) {
            case 0: dev = Mon_Devs[D]; break;
            case 1: dev = Emg_Devs[D]; break;
            case 2: dev = Pus_Devs[D]; break;
            case 3: dev = Pul_Devs[D]; break;
            default: dev = null; break;
        }
        return dev;
    }

    /**
     * Each typed lookup returns null when the IDD belongs to another class. Pux_FromIdd casts the
     * generic device instead of using a separate array.
     */
    Mon_Dev Mon_FromIdd(int IDD) {return BlueInfo.IsMon(IDD) ? Mon_Devs[BlueInfo.IddIndex(IDD)] : null;}

    Emg_Dev Emg_FromIdd(int IDD) {return BlueInfo.IsEmg(IDD) ? Emg_Devs[BlueInfo.IddIndex(IDD)] : null;}

    Pus_Dev Pus_FromIdd(int IDD) {return BlueInfo.IsPus(IDD) ? Pus_Devs[BlueInfo.IddIndex(IDD)] : null;}

    Pul_Dev Pul_FromIdd(int IDD) {return BlueInfo.IsPul(IDD) ? Pul_Devs[BlueInfo.IddIndex(IDD)] : null;}

    Pux_Dev Pux_FromIdd(int IDD) {return BlueInfo.IsPux(IDD) ? (Pux_Dev)Dev_FromIdd(IDD) : null;}

    //
    // Run/stop devices
    //

    void All_Start() { for (int I = 0; I < All_NumDevice; I++) All_Devs[I].Start(); }

    /**
     * Relies on All_InitDataAndVars(-1) having filled every slot of All_Devs.
     */
    void All_Stop() { for (int I = 0; I < All_NumDevice; I++) All_Devs[I].Stop(); }

    /**
     * Walks every device and requests a reconnect to its last address. It skips classes not using
     * Bluetooth, devices already connected or connecting, and every device while IntendedStop is
     * set. With CheckEverSucceededToConnect, it also skips devices that never connected.
     */
    void All_TryToReconnect(boolean CheckEverSucceededToConnect) { for (int I = 0; I < All_NumDevice; I++) {
        final Base_Dev Dev = All_Devs[I]; final int IDD = Dev.IDD;
        boolean UseBluetooth;
        switch (BlueInfo.IddClass(IDD)) {
            case 0: UseBluetooth = Mon_UseBluetooth; break;
            case 1: UseBluetooth = Emg_UseBluetooth; break;
            case 2: UseBluetooth = Pus_UseBluetooth; break;
            case 3: UseBluetooth = Pul_UseBluetooth; break;
            default: UseBluetooth = false;
        }
        if (!UseBluetooth) continue;
        BlueInfo B = mActivity.BT_GetInfo(IDD);
        if (B.Connected || B.InProgress || IntendedStop) continue;
        if (CheckEverSucceededToConnect && !B.EverSucceededToConnect) continue;
        // No toast here, because this path can run for many devices at once.
        TryToConnectPreviousDevice(IDD, false);
    }}

    //
    // Activity lifecycle
    //

    void OnPause() {
        TLog.enter(ClassName + ".OnPause");
        try {
            Destroying = false;
            // Marks the stop as intended so reconnect attempts are suppressed while paused.
            // Sensors are unregistered before devices stop, so no filter update arrives mid-stop.
            IntendedStop = true;
            Sensor_Unregister();
            All_Stop();
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
        } finally {
            TLog.leave();
        }
    }

    void OnResume() {
        TLog.enter(ClassName + ".OnResume");
        try {
            // Clears both flags. PrepareResources(false) only re-registers sensors; it skips
            // enabling the mobile sensor and auto-reconnect, which are first-call only.
            Destroying = IntendedStop = false;
            PrepareResources(false);
            All_Start();
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
        } finally {
            TLog.leave();
        }
    }

    void OnDestroy() {
        TLog.enter(ClassName + ".OnDestroy");
        try {
            // Unlike OnPause, this also drops every Bluetooth link after stopping the devices.
            Destroying = IntendedStop = true;
            Sensor_Unregister();
            All_Stop();
            mActivity.BT_DisconnectAll();
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
        } finally {
            TLog.leave();
        }
    }

    //
    // Sensor manager
    //

    private boolean mSensorRegistered;
    private SensorManager mSensorManager;
    private Sensor mASensor, mMSensor, mGSensor;
    /**
     * Latest phone reading per Mon device and sensor slot. Every slot receives the same phone
     * vector, so all Mon devices are fed identical data.
     */
    private final float[][][] Mon_MobileAccl = new float[Mon_NumDevice][Mon_NumSensor][3];
    private final float[][][] Mon_MobileGyro = new float[Mon_NumDevice][Mon_NumSensor][3];
    private final float[][][] Mon_MobileMagn = new float[Mon_NumDevice][Mon_NumSensor][3];

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        // Incremented per event and reset on reaching 1, so CalculateSensorData runs for every
        // event.
        private int DataCalcDelayed;
        @Override
        public void onSensorChanged(SensorEvent event) {
            int SensorType = event.sensor.getType();
            // Events are ignored entirely unless mobile mode is on.
            if (Mon_UseMobile) {
                if (SensorType == MobileSensorTypeMagn) {
                    for (int Dm = 0; Dm < Mon_NumDevice; Dm++) {for (int S = 0; S < Mon_NumSensor; S++) {
                        float[] Magn = Mon_MobileMagn[Dm][S];
                        // Only the first three values (x, y, z) are copied; any extra values in
                        // the event are dropped.
                        System.arraycopy(event.values, 0, Magn, 0, 3);
                    }}
                } else {
                    for (int D = 0; D < Mon_NumDevice; D++) {for (int S = 0; S < Mon_NumSensor; S++) {
                        if (SensorType == MobileSensorTypeAccl) {
                            float[] Accl = Mon_MobileAccl[D][S];
                            System.arraycopy(event.values, 0, Accl, 0, 3);
                        } else if (SensorType == MobileSensorTypeGyro) {
                            float[] Gyro = Mon_MobileGyro[D][S];
                            System.arraycopy(event.values, 0, Gyro, 0, 3);
                        }
                    }}
                    // AHRS update is driven by gyroscope events
                    if (Mon_UseMobile && SensorType == MobileSensorTypeGyro) {
                        for (int D = 0; D < Mon_NumDevice; D++) {for (int S = 0; S < Mon_NumSensor; S++) {
                            float[] Accl = Mon_MobileAccl[D][S];
                            float[] Gyro = Mon_MobileGyro[D][S];
                            float[] Magn = Mon_MobileMagn[D][S];
                            // event.timestamp is in nanoseconds; dividing by 1,000,000 gives ms,
                            // for example 2,500,000,000 ns becomes 2500 ms for the custom filter.
                            if (Mon_AHRS_System == Mon_AHRS_Custom) Mon_Devs[D].AllAHRS_Custom[S].Update(Gyro, Accl, Magn, event.timestamp / 1000000L);
                            else if (Mon_AHRS_System == Mon_AHRS_Mahony) Mon_Devs[D].AllAHRS_Mahony[S].MahonyAHRSupdate(Gyro[X], Gyro[Y], Gyro[Z], Accl[X], Accl[Y], Accl[Z], Magn[X], Magn[Y], Magn[Z]);
                            else if (Mon_AHRS_System == Mon_AHRS_Madgwick) Mon_Devs[D].AllAHRS_Madgwick[S].MadgwickAHRSupdate(Gyro[X], Gyro[Y], Gyro[Z], Accl[X], Accl[Y], Accl[Z], Magn[X], Magn[Y], Magn[Z]);
                        }}
                    }
                }
                if (++ DataCalcDelayed >= 1) {
                    DataCalcDelayed = 0;
                    for (int D = 0; D < Mon_NumDevice; D++) {
                        // Mon IDDs start at 0, so IDD equals the array index.
                        int IDD = D + 0;
                        Mon_Dev Mon = Mon_FromIdd(IDD);
                        Mon.CalculateSensorData();
                    }
                }
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    void Sensor_Register() {
        // The manager and sensor handles are fetched once. getDefaultSensor returns null for
        // sensors the phone lacks, and registration skips those.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
            mASensor = mSensorManager.getDefaultSensor(MobileSensorTypeAccl);
            mMSensor = mSensorManager.getDefaultSensor(MobileSensorTypeMagn);
            mGSensor = mSensorManager.getDefaultSensor(MobileSensorTypeGyro);
        }
        // Guards against registering the listener twice. Buffers are zeroed first so readings from
        // before the last unregister are not mixed into new ones.
        if (!mSensorRegistered) {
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

    void Sensor_Unregister() {
        // Safe to call repeatedly; it does nothing unless a registration is active.
        if (mSensorRegistered) {
            if (mASensor != null) mSensorManager.unregisterListener(mSensorEventListener, mASensor);
            if (mMSensor != null) mSensorManager.unregisterListener(mSensorEventListener, mMSensor);
            if (mGSensor != null) mSensorManager.unregisterListener(mSensorEventListener, mGSensor);
            mSensorRegistered = false;
            TLog.i("Sensor_Unregister()");
        }
    }

    //
    // Base devices handling
    //

    final MainActivity.BT_ConnectListener __BT_OnConnect = new MainActivity.BT_ConnectListener() {
        @Override public void OnConnect(int IDD, boolean success) {
            Base_Dev Dev = Dev_FromIdd(IDD);
            // An IDD with no device object is treated as a programming error and throws instead of
            // being ignored.
            if (Dev == null) throw new RuntimeException("Device instance for " + IDD + " not found!");
            Dev.OnConnect(success);
        }
    };

    boolean Dev_Connect(int IDD) { return Dev_ConnectEx(IDD, null); }
    /**
     * Works only in Bluetooth mode, and only when no connect is in progress and the link is down.
     * Returns true when a client start was requested, not when the connection succeeded.
     */
    boolean Dev_ConnectEx(int IDD, String Addr) { boolean started = false;
        if (!Config.WifiMod) {
            BlueInfo B = mActivity.BT_GetInfo(IDD);
            if (!B.InProgress && !B.Connected) {mActivity.BT_StartClient(IDD, Addr, __BT_OnConnect); started = true;}
        }
        return started;
    }

    boolean Dev_Disconnect(int IDD) { boolean started = false;
        if (!Config.WifiMod) {
            final BlueInfo B = mActivity.BT_GetInfo(IDD);
            if (!B.InProgress && B.Connected) {
                final Base_Dev Dev = Dev_FromIdd(IDD);
                // Cleared so All_TryToReconnect(true) will not reconnect a device the user
                // disconnected.
                B.EverSucceededToConnect = false;
                // Stop and disconnect run later on the handler, so the state is checked again
                // inside the runnable in case it changed in between.
                mHandler.post(new Runnable() { @Override public void run() {
                    if (!B.InProgress && B.Connected) {
                        if (BlueInfo.IsMon(IDD)) TLog.i("Mon_Stop in Dev_Disconnect()");
                        Dev.Stop();
                        mActivity.BT_Disconnect(IDD);
                    }
                }});
                started = true;
            }
        }
        return started;
    }

    boolean TryToConnectPreviousDevice(int IDD, boolean WithToast) {
        boolean started = false;
        // A null or empty history address means there is no previous device, and nothing is
        // started.
        String Addr = mActivity.BT_GetConnAddrHistory(IDD, null);
        if (Addr != null && Addr.length() > 0) {
            if (WithToast) { Toaster.Show(mActivity, mHandler, "Auto connecting recent device...", false); }
            mActivity.BT_StartClient(IDD, Addr, __BT_OnConnect);
            started = true;
        }
        return started;
    }

    void PrepareResources(boolean first) throws Exception {
        TLog.enter(ClassName + ".PrepareResources("+first+")");
        try {
            Sensor_Register();
            // Mobile sensor mode is enabled only on the first call and only when Config.NoDevice
            // is set.
            if (Config.NoDevice && first) Mon_EnableMobileSensor(true);
            if (AutoConnectPreviousDevice && first) All_TryToReconnect(false);
        } finally {
            TLog.leave();
        }
    }

    void Mon_EnableMobileSensor(boolean Enable) {
        // Does nothing if the mode is unchanged. Otherwise buffers are cleared on enable, and
        // every Mon filter is replaced, which drops its accumulated orientation.
        if (Enable != Mon_UseMobile) {
            Mon_UseMobile = Enable;
            if (Mon_UseMobile) {
                Utils.FloatArrays_Fill(Mon_MobileAccl, 0);
                Utils.FloatArrays_Fill(Mon_MobileGyro, 0);
                Utils.FloatArrays_Fill(Mon_MobileMagn, 0);
            }
            for (int D = 0; D < Mon_NumDevice; D++) {
                int IDD = D + 0;
                Mon_Dev Mon = Mon_FromIdd(IDD);
                // 50 Hz is assumed for phone data. Otherwise the rate comes from SamplingFreqs,
                // indexed by the device's Cfg.Values[1].
                final float sampleFreq = Mon_UseMobile ? 50 : Mon_Cfg.SamplingFreqs[Mon.Cfg.Values[1]];
                for (int S = 0; S < Mon_NumSensor; S++) {
                    Mon.AllAHRS_Custom[S] = new CustomAHRS(CustomAHRS_Coeff);
                    Mon.AllAHRS_Mahony[S] = new MahonyAHRS(sampleFreq, MahonyAHRS_Kp, MahonyAHRS_Ki);
                    Mon.AllAHRS_Madgwick[S] = new MadgwickAHRS(sampleFreq, 0.1f);
                }
            }
        }
    }

    //
    // Handle BT error
    //

    void OnBtError(int IDD, Exception e) {
        TLog.logException(e);
        Base_Dev Dev = Dev_FromIdd(IDD);
        // An unknown IDD is only logged; a known device is stopped before its link is dropped.
        if (Dev != null) {
            Dev.OnStop();
            mActivity.BT_Disconnect(IDD);
        }
    }

    //
    // Initialize all devices
    //

    void All_InitDataAndVars(int TargetIDD) {int IDD;
        // A negative TargetIDD touches every device; otherwise only the one matching IDD. IDD
        // bases per class are 0, 256, 512 and 768.
        for (int D = 0; D < Mon_NumDevice; D++) {
            IDD = D + 0;
            if (TargetIDD < 0 || TargetIDD == IDD) {
                // The first call creates the device and places it in All_Devs; later calls reset
                // data on the existing object, so references elsewhere stay valid. For example,
                // TargetIDD 513 touches Pus index 1, which is All_Devs slot 8 + 8 + 1 = 17.
                if (Mon_Devs[D] == null) {Mon_Devs[D] = new Mon_Dev(mActivity, D); All_Devs[D] = Mon_Devs[D];}
                else Mon_Devs[D].ResetData();
            }
        }
        for (int D = 0; D < Emg_NumDevice; D++) {
            IDD = D + 256;
            if (TargetIDD < 0 || TargetIDD == IDD) {
                if (Emg_Devs[D] == null) {Emg_Devs[D] = new Emg_Dev(mActivity, D); All_Devs[Mon_NumDevice + D] = Emg_Devs[D];}
                else Emg_Devs[D].ResetData();
            }
        }
        for (int D = 0; D < Pus_NumDevice; D++) {
            IDD = D + 512;
            if (TargetIDD < 0 || TargetIDD == IDD) {
                if (Pus_Devs[D] == null) {Pus_Devs[D] = new Pus_Dev(mActivity, D); All_Devs[Mon_NumDevice + Emg_NumDevice + D] = Pus_Devs[D];}
                else Pus_Devs[D].ResetData();
            }
        }
        for (int D = 0; D < Pul_NumDevice; D++) {
            IDD = D + 768;
            if (TargetIDD < 0 || TargetIDD == IDD) {
                if (Pul_Devs[D] == null) {Pul_Devs[D] = new Pul_Dev(mActivity, D); All_Devs[Mon_NumDevice + Emg_NumDevice + Pus_NumDevice + D] = Pul_Devs[D];}
                else Pul_Devs[D].ResetData();
            }
        }
    }

    //
    // Reset application
    //

    void App_Reset() {
        // Sleeps 20 ms before rebuilding; an interrupt only cuts the pause short.
        try {Thread.sleep(20);} catch (Exception e) {}
        All_InitDataAndVars(-1);
    }

    //
    // Get wifi device
    //

    WifiSensorThread Wifi_GetDeviceThread(int IDD) {
        // Always null outside Wifi mode or for a negative class. Otherwise it scans the activity's
        // thread map under its lock for a matching type and udid.
        if (!Config.WifiMod) return null;
        int type = BlueInfo.IddClass(IDD);
        int udid = BlueInfo.IddIndex(IDD);
        if (type < 0) return null;
        synchronized (mActivity.WifiThreads) {
            for (WifiSensorThread t : mActivity.WifiThreads.values()) {
                if (t.type == type && t.udid == udid) return t;
            }
        }
        return null;
    }

    //
    // Handle A3 interface
    //

    private long CalToastTimeMs;

    /**
     * Cmd selects the action. For device commands, Arg holds underscore-separated fields whose
     * first field is the IDD. Every branch returns a string, with "0" as the usual failure or
     * unknown value.
     */
    String A3_Command(String Cmd, String Arg) {
        String NextData;
     // ACT
        if (Cmd.equals("A3_Quit")) {mActivity.ShowCustomDialog(-1); NextData = "1";
     // General
        } else if (Cmd.equals("A3_Property")) {

            if (A3Props == null) {
                A3Props = new HashMap<>();
                A3Props.put("IsWifi", Config.WifiMod?"1":"0");
                // "1" when the package name contains a fixed marker or when a file named
                // SpHeadBuild exists at the root of external storage.
                A3Props.put("IsSpecialHeadBuild", mActivity.getPackageName().contains(".healnix.") ? "1" :
                        new File(Environment.getExternalStorageDirectory(), "SpHeadBuild").exists() ? "1" : "0");
            }

            NextData = A3Props.get(Arg);
            // Unknown property keys answer "0".
            if (NextData == null) NextData = "0";
     // Special case
        } else {
            // For example, Arg "257_3" gives Args {"257", "3"}.
            String[] Args = Arg.split("_");
            int IDD;
            // An empty or non-numeric first field, or a negative value, falls back to IDD
            // 0.
            try {IDD = Args.length <= 0 ? 0 : Integer.parseInt(Args[0]); if (IDD < 0) IDD = 0;} catch (Exception e) {IDD = 0;}
            // All lookups run before dispatch. Only the typed devices matching the IDD's class are
            // non-null, and each branch uses just the ones it needs.
            Mon_Dev Mon = Mon_FromIdd(IDD); Mon_Cfg Cfg = Mon == null ? null : Mon.Cfg; MCal Cal = Mon == null ? null : Mon.Cal;
            Emg_Dev Emg = Emg_FromIdd(IDD);
            Pus_Dev Pus = Pus_FromIdd(IDD);
            Pul_Dev Pul = Pul_FromIdd(IDD);
            Pux_Dev Pux = Pux_FromIdd(IDD);
            Base_Dev Dev = Dev_FromIdd(IDD);
            final int D = BlueInfo.IddIndex(IDD);
            BlueInfo B = mActivity.BT_GetInfo(IDD);
            WifiSensorThread t = Wifi_GetDeviceThread(IDD);
            // Wifi mode reports Disconnected with no thread, Connected while no data has arrived,
            // Delay if the last data is 1500 ms old or more, and Running otherwise. Bluetooth
            // follows the same timing on the device object, with Connecting while a connect is in
            // progress. For example, data last seen 2000 ms ago gives 4.
            if ("A3_Dev_Status".equals(Cmd)) {int Status;
                if (Config.WifiMod) {
                    if (t == null) Status = A3_Dev_Status_Disconnected;
                    else if (!t.IsDataRunning || t.RecentDataMs == 0) Status = A3_Dev_Status_Connected;
                    else Status = System.currentTimeMillis() - t.RecentDataMs >= 1500 ? A3_Dev_Status_Delay : A3_Dev_Status_Running;
                } else {
                    if (B.Connected) { boolean Running; long RecentMs;
                        if (Dev != null) {Running = Dev.mRunning; RecentMs = Dev.RecentDataMs;} else {Running = false; RecentMs = 0;}
                        Status = !Running ? A3_Dev_Status_Connected : System.currentTimeMillis() - RecentMs >= 1500 ? A3_Dev_Status_Delay : A3_Dev_Status_Running;
                    } else { Status = B.InProgress ? A3_Dev_Status_Connecting : A3_Dev_Status_Disconnected; }
                }
                NextData = String.format("%d", Status);
            } else if ("A3_Dev_Connect".equals(Cmd)) {
                if (Config.WifiMod) {NextData = "0";
                } else {
                    // "1" means a connect was requested, not that it succeeded.
                    if (!B.Connected && !B.InProgress) { Dev_Connect(IDD); NextData = "1";
                    } else NextData = "0";
                }
            } else if ("A3_Dev_Disconnect".equals(Cmd)) {
                if (Config.WifiMod) {NextData = "0";
                } else {
                    if (!B.Connected) NextData = "0";
                    else { Dev_Disconnect(IDD); NextData = "1"; }
                }
         } else if ("A3_Mon_IsMobile".equals(Cmd)) NextData = Mon_UseMobile ? "1" : "0";
            else if ("A3_Mon_EnableMobile".equals(Cmd)) { Mon_EnableMobileSensor(Integer.parseInt(Args[0]) != 0); NextData = "1"; }
            else if ("A3_Mon_GetCfg".equals(Cmd)) {assert Cfg != null; int[] Values = Cfg.Values; NextData = String.format("%d_%d_%d_%d", Values[0], Values[1], Values[2], Values[3]);
            } else if ("A3_Mon_SetCfg".equals(Cmd)) {
                if (Config.WifiMod) {NextData = "0";
                } else {
                    if (B.Connected) {
                        // Fields after the IDD fill Values from index 0. For example, "0_1_2_0_3"
                        // sets Values {1, 2, 0, 3} for Mon 0.
                        Mon_Cfg CfgNew = new Mon_Cfg(); for (int I = 1; I < Args.length; I++) CfgNew.Values[I - 1] = Integer.parseInt(Args[I]);
                        assert Mon != null;
                        if (Mon.Cfg_Set(CfgNew)) NextData = "1"; else NextData = "0";
                    } else NextData = "0";
                }
            } else if ("A3_Mon_SetPrefReportMs".equals(Cmd)) {
                // The desired interval is the second field; the first field is not used by this
                // branch.
                Mon_ReportMsDesired = Integer.parseInt(Args[1]);
                // pick the supported report interval nearest to the desired one
                int Idx = 0;
                // Because the comparison is strict, ties keep the lower index. For a table such as
                // 100, 200, 500, a desired value of 300 gives distances 200, 100 and 200, so index
                // 1 (200 ms) is chosen.
                for (int I = 1; I < Mon_Cfg.ReportMsMils.length; I++) if (Math.abs(Mon_Cfg.ReportMsMils[I] - Mon_ReportMsDesired) < Math.abs(Mon_Cfg.ReportMsMils[Idx] - Mon_ReportMsDesired)) Idx = I; Mon_ReportMsDesiredIdx = Idx;
                for (int Di = 0; Di < Mon_NumDevice; Di++) {
                    int IddI = Di + 0;
                    if (Config.WifiMod) {TLog.v("no Mon-ReportMs supported for wifi."); continue;}
                    BlueInfo Bi = mActivity.BT_GetInfo(IddI);
                    if (Bi.Connected) {
                        Mon_Dev MonI = Mon_FromIdd(IddI);
                        // Only connected Mon devices are told to re-apply the interval; others are
                        // left as they are.
                        MonI.Cfg_SetNewReportMsDesired();
                    }
                }
                Toaster.Show(mActivity, mHandler, "Changed report interval: " + Mon_Cfg.ReportMsMils[Mon_ReportMsDesiredIdx] + "ms", false);
                NextData = "1";
            } else if ("A3_Mon_StartMagnCal".equals(Cmd)) {
                if (Config.WifiMod) {
                    // In Wifi mode, calibration runs locally on Cal and only while the device
                    // thread is streaming data.
                    if (t != null && t.IsDataRunning) {
                        assert Mon != null;
                        Mon.CheckCalibratorId();
                        assert Cal != null;
                        Cal.Start(); long NowMs = System.currentTimeMillis();
                        if (NowMs - CalToastTimeMs >= 3000) { CalToastTimeMs = NowMs; Toaster.Show(mActivity, mHandler, "Move the device in a figure of '8'", false); }
                        NextData = "1";
                    } else NextData = "0";
                } else {
                    if (B.Connected) {
                        assert Mon != null;
                        // In Bluetooth mode, the calibration command is sent to the device. A
                        // failure shows a toast with the device index and answers "0".
                        if (Mon.BtCommand(Mon_Dev.Mon_BtCmdMagCal, false)) { long NowMs = System.currentTimeMillis();
                            if (NowMs - CalToastTimeMs >= 3000) { CalToastTimeMs = NowMs; Toaster.Show(mActivity, mHandler, "Move the device in a figure of '8'", false); }
                            NextData = "1";
                        } else { Toaster.Show(mActivity, mHandler, "M[" + D + "].Cal: failed", false); NextData = "0"; }
                    } else NextData = "0";
                }
            } else if ("A3_Emg_DataCount".equals(Cmd)) {int NumDataAvail;
                // Buffered entries not yet consumed are NumDataRead minus NumDataUsed. All Emg
                // data commands use the SensorDatas lock.
                synchronized (Emg.SensorDatas) {NumDataAvail = Emg.NumDataRead - Emg.NumDataUsed;}
                NextData = String.format("%d", NumDataAvail);
            } else if ("A3_Emg_DataClear".equals(Cmd)) {
                // Marks every read entry as consumed without returning it.
                synchronized (Emg.SensorDatas) {Emg.NumDataUsed = Emg.NumDataRead; NextData = "1";}
            } else if ("A3_Emg_DataPump".equals(Cmd)) {
                if (Config.WifiMod) {short[] NextDataRaw;
                    // Consumes at most one buffered sample block per call; an empty block is used
                    // when none is pending.
                    synchronized (Emg.SensorDatas) {NextDataRaw = Emg.NumDataRead - Emg.NumDataUsed > 0 ? (short[])Emg.SensorDatas[Emg.NumDataUsed++] : new short[0];}
                    StringBuilder sb = new StringBuilder(NextDataRaw.length * 4);
                    // Each short becomes four lowercase hex digits, high nibble first. For
                    // example, 1000 gives "03e8" and -2 gives "fffe" after masking with 0xffff.
                    for (short s : NextDataRaw) {int Raw = s & 0xffff;
                        sb.append("0123456789abcdef".charAt((Raw >>> 12) & 0xf));
                        sb.append("0123456789abcdef".charAt((Raw >>> 8) & 0xf));
                        sb.append("0123456789abcdef".charAt((Raw >>> 4) & 0xf));
                        sb.append("0123456789abcdef".charAt(Raw & 0xf));
                    } NextData = sb.toString();
                } else {
                    synchronized (Emg.SensorDatas) {
                        // In Bluetooth mode, the entries are already strings and are returned as
                        // they are; an empty string means no data.
                        if (Emg.NumDataRead - Emg.NumDataUsed > 0) NextData = (String)Emg.SensorDatas[Emg.NumDataUsed++]; else NextData = "";
                    }
                }
            } else if ("A3_Apr_Value".equals(Cmd)) NextData = String.format("%d", Math.round(Pux.Values[0]));
            else if ("A3_Pus_Value".equals(Cmd)) NextData = String.format("%d", Math.round(Pus.Values[0]));
            else if ("A3_Pul_Value".equals(Cmd)) NextData = String.format("%d", Math.round(Pul.Values[0]));
            else NextData = "0";
        }
        return NextData;
    }
}
