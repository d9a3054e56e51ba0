/*
 * Hosts the app's only activity. It runs a Unity player and a native AWindow view, and manages
 * sensor links over classic Bluetooth RFCOMM sockets or BLE GATT, with an optional Wi-Fi server.
 * Each link lives in a BlueInfo slot found by BT_GetInfo. Start tasks and GATT callbacks fill a
 * slot's streams or receive buffer under B.Sync, and BTX_SendPacket and BTX_RecvPacket frame each
 * payload as a MAGIC byte, an 8-byte length, the data and a checksum. onCreate prepares storage,
 * the Bluetooth slots and the layout, then waits for a landscape measurement before showing the
 * Unity player. After 60 Unity update calls the player is hidden and an AWindow takes over.
 * OnUnityUpdate hands queued Iop_ commands to Unity one per call, and the dialog helpers allow
 * only one popup at a time.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Lifecycle callbacks and screen events go through DoPauseWork and DoResumeWork, which pause or
 * resume the executor and the AWindow together. The statePaused flag makes each of those
 * transitions run once, however many events arrive.
 */
public class MainActivity extends UnityPlayerActivity {

    // Utilities
    MainActivity mActivity = this;

    //Version
    static final int ANDROID_BUILD_GINGERBREAD = 9;
    /**
     * Platform API level numbers, kept as plain constants so the code can compare them with
     * Build.VERSION.SDK_INT.
     */
    static final int ANDROID_BUILD_HONEYCOMB = 11;

    // Magic numbers
    static final long BTX_READ_TIMOUT = 8000; // 8 seconds
    /**
     * Poll interval in milliseconds for every receive loop and for the BLE write retry. With the
     * 8000 ms packet timeout, a silent link is polled about 160 times before the read gives up.
     */
    static final long BT_RECV_SLEEP = 50;
    /**
     * Size of BT_Conns. Slots 0 to 127 hold Class*32+Index for classes 0 to 3, and slot 128 is the
     * fallback slot.
     */
    static final int BT_MaxConn = 129;
    /**
     * Slot that BT_GetInfo returns for ids whose computed index falls outside 0..128, so callers
     * always get a non-null BlueInfo.
     */
    static final int Bt_InvalidConn = 128;

    // Screen Resolution
    final Rect mUnityPlayerRect = new Rect();

    // Constants
    final String ClassName = getClass().getSimpleName();

    // Screen properties
    final boolean IsUnityActivity = this instanceof UnityPlayerActivity;
    final boolean IsUnityChangePriority = false;
    /**
     * Set when onResume finds the keyguard locked. Resuming is then put off until OnUserPresent,
     * which clears this flag and calls DoResumeWork.
     */
    private boolean mRestricted;
    /**
     * Set to true in onPause and cleared by onStart, onRestart, onResume and DoResumeWork.
     */
    boolean mHintSnooze;
    /**
     * True between a DoPauseWork and the next DoResumeWork that found mWindow non-null. It keeps
     * the executor and window from being paused or resumed twice in a row.
     */
    boolean statePaused = false;
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is currently added to the window, so the flag is added
     * and cleared only once per acquire/release pair.
     */
    boolean _Wake_Acquired;
    /**
     * Container that every dynamic view is added to. In the Unity case it is a transparent
     * RelativeLayout placed over the content FrameLayout.
     */
    ViewGroup mLayoutMain;
    private ScreenReceiver mReceiver;

    /**
     * Static, so the font loaded from assets is shared by every instance of the activity. It is
     * only recreated when the reference has been cleared by garbage collection.
     */
    static WeakReference<Typeface> mTypefaceB;
    /**
     * Null until the orientation check or the Unity boot handoff creates it, so every pause,
     * resume and destroy path checks for null first.
     */
    AWindow mWindow;

    // Handlers, Listeners
    Handler mHandler;
    /**
     * Created in onCreate only after the Bluetooth setup succeeds. It receives OnPause, OnResume
     * and OnDestroy alongside mWindow.
     */
    MyExecutor mExecutor;

    /**
     * Turning the screen off pauses work right away. Turning it on does nothing on its own,
     * because resuming waits for OnUserPresent when onResume was held back by the keyguard.
     */
    private ScreenReceiver.ScreenListener ScreenCb = new ScreenReceiver.ScreenListener() {
        @Override
        public void OnScreenOff() {
            DoPauseWork(true);
        }

        @Override
        public void OnScreenOn() {
        }

        @Override
        public void OnUserPresent() {
            // Resumes only if onResume was put off by the keyguard. Otherwise onResume has already
            // resumed, and a second DoResumeWork is skipped.
            if (mRestricted) {
                mRestricted = false;
                DoResumeWork(true);
            }
        }
    };

    // Constants
    static final UUID APP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Service record name that the server task registers when it listens. Clients reach the
     * service through APP_UUID, so both ends must use the same UUID.
     */
    static final String SDP_NAME = "RelSmartCare";

    // Main support routines
    private boolean mFinishing = false;
    /**
     * Guards the dialog helpers so that only one popup is shown at a time. It is set when a dialog
     * opens and cleared by whichever adapter callback fires first.
     */
    boolean PopupOpen;

    /**
     * Returns false and finishes the activity when external storage is not mounted, or when
     * WithSpace is set and free space is too low. Before the space check it also deletes the plain
     * files in the external cache folder. onCreate passes true; onStart and onRestart pass false,
     * so only the first launch needs the free space.
     */
    boolean EnsureExternalStorage(boolean WithSpace) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            new Toaster(getApplicationContext(), null, "External storage is not ready.", false, false).DoShow();
            mActivity.finish();
            return false;
        }

        // Delete cached files, skipping hidden entries and folders
        File ExtCacheDir = mActivity.getExternalCacheDir();
        // getExternalCacheDir can return null when storage is unavailable. In that case cleanup is
        // skipped, but the space check still runs.
        if (ExtCacheDir != null) {
            int nbDeleted = 0;
            String[] Names = ExtCacheDir.list();
            for (String Name : Names) {
                // Names starting with a dot are hidden entries and are kept. Subfolders are kept
                // as well, and only regular files directly in the cache folder are deleted.
                if (Name.charAt(0) != '.') {
                    File CacheFile = new File(ExtCacheDir, Name);
                    if (!CacheFile.isDirectory()) {
                        CacheFile.delete();
                        nbDeleted++;
                    }
                }
            }
        }

        if (WithSpace) {
            // The threshold is 4500 * 1024 * 1024 = 4718592000 bytes. Below it the activity shows
            // a toast and finishes.
            if (Environment.getExternalStorageDirectory().getFreeSpace() < 4718592000L) { // 4500 MB
                new Toaster(getApplicationContext(), null, "Requires more external storage space.", false, false).DoShow();
                mActivity.finish();
                return false;
            }
        }

        return true;
    }

    /**
     * Synchronized with Wake_Release so the flag and the window flag stay in step even if the two
     * are called from different threads. A repeated call is a no-op.
     */
    synchronized void Wake_Acquire() {
        try {
            if (!_Wake_Acquired) {
                _Wake_Acquired = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            if (Config.logging) {
                TLog.logException(e);
            }
        }
    }

    /**
     * Clears FLAG_KEEP_SCREEN_ON only if Wake_Acquire set it. DoPauseWork and onDestroy both call
     * it, so the second call does nothing.
     */
    synchronized void Wake_Release() {
        try {
            if (_Wake_Acquired) {
                _Wake_Acquired = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            if (Config.logging) {
                TLog.logException(e);
            }
        }
    }

    /**
     * Pauses the executor before the window, and only once per paused period. Keep-screen-on is
     * released and mRestricted is cleared even when no window exists yet.
     */
    void DoPauseWork(boolean Event) {
        if (mWindow != null && !statePaused) {
            statePaused = true;
            mExecutor.OnPause();
            mWindow.OnPause(Event);
        }
        // A pause cancels any resume still waiting for the user to unlock, so OnUserPresent after
        // a screen-off will not resume on its own.
        mRestricted = false;
        Wake_Release();
    }

    /**
     * Always re-acquires keep-screen-on. The executor and window are resumed only if an earlier
     * DoPauseWork actually paused them, so a resume before the first pause changes nothing but the
     * flags.
     */
    void DoResumeWork(boolean Event) {
        mRestricted = false;
        mHintSnooze = false;
        Wake_Acquire();
        if (mWindow != null && statePaused) {
            statePaused = false;
            mExecutor.OnResume();
            mWindow.OnResume(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Posts finish() through mHandler, which is created in onCreate on the main thread. This lets
     * dialog callbacks or worker threads request the exit without calling finish themselves.
     */
    void FinishActivity() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }

    FrameLayout mLayout;
    RelativeLayout mLayout2;
    /**
     * Visible display size in pixels. The global-layout callback updates it on every layout,
     * OnUnityUpdate overwrites it from mLayoutMain, and it sizes the Unity player and the AWindow.
     */
    int mMeasuredW, mMeasuredH;

    // Unity player state

    private int mNumFramesAfterBoot;
    /**
     * True while the Unity player is the full-screen boot view. OnUnityUpdate counts frames only
     * while it is set, then clears it to hand over to the AWindow.
     */
    boolean mUnityPlayerScreen;
    /**
     * Zero means the player has never been shown. UnityPlayer_Configure sets it once, and
     * Iop_GetTime measures from it.
     */
    long mUnityPlayerStartTime;

    // Bluetooth Information
    long BT_LastInfoTime;
    /**
     * Latest progress message from BT_LogInfo, with BT_LastInfoTime holding the time it was
     * recorded.
     */
    String BT_LastInfo = "";
    /**
     * Holds BT_MaxConn BlueInfo slots that are filled once by BT_Initialize and never removed.
     * BT_GetInfo indexes into it directly.
     */
    final ArrayList<BlueInfo> BT_Conns = new ArrayList<BlueInfo>(BT_MaxConn);

    // Bluetooth methods
    void BT_Initialize() {
        // Slot i is built with the id i, and the GATT callbacks later read that value back as
        // B.IDD.
        for (int IDD = 0; IDD < BT_MaxConn; ++IDD) {
            BT_Conns.add(new BlueInfo(IDD));
        }
    }

    /**
     * Held by the client start task while it lists bonded devices and waits for the user's choice.
     * This keeps device selection for different slots from running at the same time.
     */
    final Object BT_DeviceAccessLock = new Object();
    /**
     * Monitor the client start task waits on. The selection and cancel callbacks and ConnectThread
     * notify it to release the waiting thread.
     */
    final Object BT_DeviceAccessLockUnlocker = new Object();

    // Bluetooth TTY Communication Protocol constants

    static final String BT_NullDevice = "---";

    /**
     * First byte of every packet frame. The receivers discard incoming bytes one at a time until
     * they read this value.
     */
    static final int MAGIC = 35;

    static final int SIZE_MAGIC = 1;
    /**
     * The packet length field is 8 bytes, written with Base16Crypto.EncodeInt and read with
     * DataUtils.GetHexInt.
     */
    static final int SIZE_PKLEN = 8;
    /**
     * The checksum field is 2 bytes and holds the low 8 bits of the byte sum of the prefix and the
     * payload.
     */
    static final int SIZE_CKSUM = 2;

    /**
     * Prefix is 1 + 8 = 9 bytes. A 5-byte payload gives a packet length of 5 + 9 + 2 = 16.
     */
    static final int SIZE_PREFIX = SIZE_MAGIC + SIZE_PKLEN;

    /**
     * TryCount value that makes BT_RecvAvail poll without counting down, so it waits until data
     * arrives.
     */
    static final int BT_TRY_INFINITE = Integer.MAX_VALUE;

    /**
     * BLE scan results. The scan callback posts each add to the UI thread.
     */
    ArrayList<BluetoothDevice> mLeBluetoothDevices = new ArrayList<BluetoothDevice>();
    /**
     * Maps a device address to its slot while a BLE connection is active. BTLE_Connect adds the
     * entry and BT_Disconnect removes it. The GATT callbacks use it to find the slot for a gatt
     * object.
     */
    HashMap<String, BlueInfo> mLeAddrToInfo = new HashMap<String, BlueInfo>();

    /**
     * id -1 asks to exit the application and id -2 asks to drop all Bluetooth links. Each either
     * opens a confirmation popup or acts at once, depending on Main_IntentOnBack,
     * Exec_IntentOnBack and Intent_UseSelect. Any other id is only logged.
     */
    void ShowCustomDialog(int id) {
        TLog.i("CUSTOM-DLG : " + id);
        if (id == -1) // Application EXIT option
        {
            if (Main_IntentOnBack) {
                // With Intent_UseSelect set, a list dialog is shown. Index 0 ("Exit the
                // application") and index 1 ("Save current screen") must stay in the order that
                // OnSelectExit_IdExit and OnSelectExit_IdShot expect.
                if (Intent_UseSelect) {
                    ArrayList<String> SelectValues = new ArrayList<String>();
                    SelectValues.add("Exit the application");
                    SelectValues.add("Save current screen");
                    mActivity.SelectDialog("Select...", SelectValues, 1, OnSelectExit, OnCancelExit);
                } else {
                    YesNoDialogEx(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, "Exit?", "Exit", "Cancel", OnClickExit);
                }
            } else {
                // With no confirmation configured, exit directly, as if the user had answered yes.
                OnClickExit.onSelect(true);
            }
        } else if (id == -2) {
            // Exec_IntentOnBack is false, so with the current settings id -2 goes to the else
            // branch and disconnects all links without asking.
            if (Exec_IntentOnBack) {
                if (Intent_UseSelect) {
                    ArrayList<String> SelectValues = new ArrayList<String>();
                    SelectValues.add(getResources().getString(android.R.string.yes));
                    // The list holds only the localized "yes" item at index 0, which OnSelectMain
                    // treats as confirmation.
                    mActivity.SelectDialog(null, SelectValues, 1, OnSelectMain, OnCancelMain);
                } else {
                    YesNoDialogEx(android.R.drawable.ic_dialog_alert, null, null, getResources().getString(android.R.string.yes), getResources().getString(android.R.string.no), OnClickMain);
                }
            } else {
                OnClickMain.onSelect(true);
            }
        } else {
            TLog.v("Unknown Custom-Dialog: " + id);
        }
    }

    // Plays the notification sound and/or vibrates
    void App_Notify(boolean Snd, long VibMs) {
        // Uses the application context so the ringtone and vibrator lookups do not depend on the
        // activity window.
        Context aContext = mActivity.getApplicationContext();
        if (Snd) {
            try {
                // Plays the user's default notification sound. Any failure, such as a missing
                // ringtone, is logged and does not stop the vibration step.
                Uri notification = RingtoneManager.getActualDefaultRingtoneUri(aContext, RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(aContext, notification);
                r.play();
            } catch (Exception e) {
                TLog.logException(e);
            }
        }

        // A VibMs of zero or less skips vibration, so App_Notify(true, 0) only plays the sound.
        if (VibMs > 0) {
            try {
                Vibrator v = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VibMs);
            } catch (Exception e) {
                TLog.logException(e);
            }
        }
    }

    // Bluetooth methods
    BlueInfo BT_GetInfo(int IDD) {
        // Maps an id to its slot as Class*32+Index. For example, class 1 and index 3 give slot 35.
        // Any result outside 0..128 returns the fallback slot Bt_InvalidConn instead of throwing.
        int _Class = BlueInfo.IddClass(IDD);
        int _Index = BlueInfo.IddIndex(IDD);
        int ConnIndex = _Class * 32 + _Index;
        return (ConnIndex >= 0 && ConnIndex < BT_MaxConn ? BT_Conns.get(ConnIndex) : BT_Conns.get(Bt_InvalidConn));
    }

    /**
     * Returns the address last saved for this id in the "bt_addrs" preferences, or DefVal if none
     * was saved. After a disconnect that had a pending listener, the stored value is
     * BT_NullDevice.
     */
    String BT_GetConnAddrHistory(int IDD, String DefVal) {
        SharedPreferences p = mActivity.getSharedPreferences("bt_addrs", MODE_PRIVATE);
        return p.getString("addr_" + IDD, DefVal);
    }

    /**
     * Overwrites the saved address with BT_NullDevice instead of removing the key. A later client
     * start given that value treats it as "no target" and asks the user to pick a device.
     */
    void BT_ClearConnAddrHistory(int IDD) {
        SharedPreferences Pref = mActivity.getSharedPreferences("bt_addrs", MODE_PRIVATE);
        SharedPreferences.Editor PrefEdit = Pref.edit();
        PrefEdit.putString("addr_" + IDD, BT_NullDevice);
        PrefEdit.apply();
    }

    /**
     * Besides logging, it records the message and its time in BT_LastInfo and BT_LastInfoTime, so
     * the latest connection step can be read back.
     */
    void BT_LogInfo(String msg) {
        TLog.i(msg);
        BT_LastInfoTime = System.currentTimeMillis();
        BT_LastInfo = msg;
    }

    void BT_LogError(String msg) {
        // Shows the message as a toast through mHandler, so worker threads can report errors.
        Toaster.Show(mActivity, mHandler, msg, false);
    }

    /**
     * Calls BT_Disconnect for every id from 0 to 128. Each call closes whatever that id's slot
     * holds and fires any pending connect listener with false.
     */
    void BT_DisconnectAll() {
        for (int IDD = 0; IDD < BT_MaxConn; ++IDD) {
            BT_Disconnect(IDD);
        }
    }

    /**
     * Closes everything a slot holds and resets it to the idle state. Each close is tried on its
     * own, so one failing close does not keep the others open. A connect listener that is still
     * pending is taken out under the lock and called with false only after the lock is released.
     * This means the listener may start a new connection without deadlocking on B.Sync.
     */
    @SuppressLint("NewApi")
    void BT_Disconnect(int IDD) {
        BlueInfo B = BT_GetInfo(IDD);
        BT_ConnectListener DisconnListener = null;

        // Holding B.Sync keeps readers and writers, which also lock B.Sync around stream access,
        // from using a stream while it is closed.
        synchronized (B.Sync) {
            TLog.enter("BT_Disconnect:" + IDD + "()");
            try {
                // Closing the server socket also makes a blocking accept() in BT_ServerStartTask
                // throw, which ends a waiting server start.
                if (B.ServerSocket != null) {
                    try {
                        B.ServerSocket.close();
                        B.ServerSocket = null;
                    } catch (Exception e) {
                    }
                }

                if (B.bt_os != null) {
                    try {
                        B.bt_os.close();
                        B.bt_os = null;
                    } catch (Exception e) {
                    }
                }

                if (B.bt_is != null) {
                    try {
                        B.bt_is.close();
                        B.bt_is = null;
                    } catch (Exception e) {
                    }
                }

                if (B.Socket != null) {
                    try {
                        B.Socket.close();
                        B.Socket = null;
                    } catch (Exception e) {
                    }
                }

                // In BLE mode the gatt is disconnected and then closed, and the address mapping is
                // removed, so late GATT callbacks for this address find no slot and return early.
                if (Config.BlueLe) {
                    B.mLeConnStep = BTLE_ConnStep.Disconnected;
                    if (B.mLeGatt != null) {
                        try {
                            B.mLeGatt.disconnect();
                        } catch (Exception e) {
                        }
                        try {
                            B.mLeGatt.close();
                        } catch (Exception e) {
                        }
                        B.mLeGatt = null;
                    }
                    if (B.ClientTargetAddr != null && !BT_NullDevice.equals(B.ClientTargetAddr)) {
                        mLeAddrToInfo.remove(B.ClientTargetAddr);
                    }
                }
            } catch (Exception e) {
                TLog.logException(e);
            } finally {
                // Runs even when a close threw, so the slot always ends up not connected, not in
                // progress and with no target.
                B.Connected = false;
                B.InProgress = false;
                B.ClientTargetAddr = BT_NullDevice;
                B.ClientTargetName = BT_NullDevice;

                // A listener is still set only when a connect was started but never reported
                // success, because the success paths null it after firing. Only then does the
                // disconnect notify anyone.
                if (B.Listener != null) {
                    DisconnListener = B.Listener;
                    B.Listener = null;
                }
            }
        }

        if (DisconnListener != null) {
            // The saved address is cleared only when a connect attempt failed or was cancelled. A
            // normal disconnect after a successful connect keeps the history.
            BT_ClearConnAddrHistory(IDD);
            try {
                DisconnListener.OnConnect(IDD, false);
            } catch (Exception e) {
                TLog.logException(e);
            }
        }

        TLog.leave();
    }

    void BT_StartClient(int IDD, String TargetAddr, BT_ConnectListener Listener) {
        // Classic and BLE start calls are refused in Wi-Fi mode by throwing, which the caller must
        // be ready for.
        if (Config.WifiMod) {
            TLog.e("BT_StartClient in WiFi mode");
            throw new RuntimeException("BT_StartClient in WiFi mode");
        }
        BlueInfo B = BT_GetInfo(IDD);
        // The slot state is set before the worker thread starts, so InProgress is already true
        // when this method returns.
        B.ServerMode = false;
        B.InProgress = true;
        // Stored so the worker or the GATT callbacks can report the result once through OnConnect.
        // Success and BT_Disconnect both clear it after it fires.
        B.Listener = Listener;
        // Connecting runs on its own thread because listing devices, waiting for the user's choice
        // and socket connect can all block.
        new Thread(new BT_ClientStartTask(IDD, SDP_NAME, APP_UUID, TargetAddr)).start();
    }

    /**
     * Starts listening on a background thread. No listener is registered, so a server slot reports
     * success only through B.Connected turning true.
     */
    void BT_StartServer(int IDD) {
        if (Config.WifiMod) {
            TLog.e("BT_StartServer in WiFi mode");
            throw new RuntimeException("BT_StartServer in WiFi mode");
        }
        BlueInfo B = BT_GetInfo(IDD);
        B.ServerMode = true;
        B.InProgress = true;
        new Thread(new BT_ServerStartTask(IDD, SDP_NAME, APP_UUID)).start();
    }

    /**
     * Polls available() every BT_RECV_SLEEP ms until bytes arrive, counting TryCount down; with
     * BT_TRY_INFINITE it never counts down. It then reads all bytes available at that moment. For
     * example, TryCount 20 waits about 20 * 50 = 1000 ms. If nothing arrived, an exception is
     * thrown instead of an empty array being returned.
     */
    byte[] BT_RecvAvail(int IDD, int TryCount) throws Exception {
        if (Config.WifiMod) {
            TLog.e("BT_Recv in WiFi mode");
            throw new RuntimeException("BT_Recv in WiFi mode");
        }
        BlueInfo B = BT_GetInfo(IDD);
        TLog.enter("BT_RecvAvail:" + IDD + "()", false);
        try {
            int len;
            synchronized (B.Sync) {
                // Each stream access takes B.Sync, so a concurrent BT_Disconnect cannot null bt_is
                // between the check and the call.
                len = B.bt_is.available();
            }
            while (len == 0 && TryCount > 0) {
                Thread.sleep(BT_RECV_SLEEP);
                synchronized (B.Sync) {
                    len = B.bt_is.available();
                }
                if (TryCount != BT_TRY_INFINITE)
                    TryCount--;
            }

            if (len <= 0) throw new Exception("Available is negative");

            byte[] buf = new byte[len];
            synchronized (B.Sync) {
                B.bt_is.read(buf);
            }

            return buf;
        } finally {
            TLog.leave();
        }
    }

    /**
     * Blocking form of BT_RecvFullyEx: with a timeout of Integer.MAX_VALUE ms it waits for about
     * 24 days of silence before giving up.
     */
    byte[] BT_RecvFully(int IDD, int len) throws Exception {
        return BT_RecvFullyEx(IDD, len, Integer.MAX_VALUE);
    }

    byte[] BT_RecvFullyEx(int IDD, int len, long timeout) throws Exception {
        byte[] buf = new byte[len];
        BT_RecvFullyEx(IDD, buf, 0, len, timeout);
        return buf;
    }

    void BT_RecvFully(int IDD, byte[] buf, int pos, int len) throws Exception {
        BT_RecvFullyEx(IDD, buf, pos, len, Integer.MAX_VALUE);
    }

    /**
     * Fills exactly len bytes, reading in pieces as they arrive. The timeout counts only silence:
     * active_tick is reset after every piece. With an 8000 ms timeout, bytes that arrive every 5 s
     * never time out, while 8 s with nothing available throws SocketTimeoutException.
     */
    void BT_RecvFullyEx(int IDD, byte[] buf, int pos, int len, long timeout) throws Exception { // buf[pos .. pos+len-1]
        if (Config.WifiMod) {
            TLog.e("BT_Recv in WiFi mode");
            throw new RuntimeException("BT_Recv in WiFi mode");
        }

        BlueInfo B = BT_GetInfo(IDD);
        TLog.enter("BT_RecvFullyEx:" + IDD + "(" + len + ")", false);
        try {
            long active_tick = System.currentTimeMillis();
            while (len > 0) {
                int now;

                synchronized (B.Sync) {
                    now = B.bt_is.available();
                }
				
				// Waits without reading while nothing is available, so read() never blocks inside
				// B.Sync and BT_Disconnect can still take the lock.
				while(now == 0)
				{
					if(System.currentTimeMillis()  - active_tick >= timeout)
					{
						throw new SocketTimeoutException("Bluetooth read timout (" + timeout + "ms)");
					}
					Thread.sleep(BT_RECV_SLEEP);                    
					
					synchronized (B.Sync) {
                        now = B.bt_is.available();
                    }
				}

                if (now < 0) throw new Exception("Available is negative");

                // Reads no more than is still needed, so bytes of the next packet stay in the
                // stream.
                if (now > len) {
                    now = len;
                }

                synchronized (B.Sync) {
                    B.bt_is.read(buf, pos, now);
                }

                pos += now;
                len -= now;

                // Successful progress restarts the silence timer for the next piece.
                active_tick = System.currentTimeMillis();
            }
        } finally {
            TLog.leave();
        }
    }

    void BT_Send(int IDD, byte[] buf, boolean flush) throws Exception {
        BT_Send(IDD, buf, 0, buf.length, flush);
    }

    /**
     * Writes under B.Sync, so parts of one packet are not interleaved with another thread's writes
     * to the same slot. BTX_SendPacket passes flush only on its last part, sending the packet as
     * one flushed unit.
     */
    void BT_Send(int IDD, byte[] buf, int pos, int len, boolean flush) throws Exception { // buf[pos .. pos+len-1]
        if (Config.WifiMod) {
            TLog.e("BT_Send in WiFi mode");
            throw new RuntimeException("BT_Send in WiFi mode");
        }
        BlueInfo B = BT_GetInfo(IDD);
        TLog.enter("BT_Send", false);
        try {
            synchronized (B.Sync) {
                B.bt_os.write(buf, pos, len);
                if (flush) {
                    B.bt_os.flush();
                }
            }
        } finally {
            TLog.leave();
        }
    }

    // BT Txd/Rcv Packet
    byte[] BTX_RecvPacket(int IDD) throws Exception {
        // In BLE mode the same framing is read from the notification buffer instead of the RFCOMM
        // stream.
        if (Config.BlueLe) {
            return BTXLE_RecvPacket(IDD);
        } else {
            // Ids for which BlueInfo.IsEmg is true send packets without a checksum, so no checksum
            // field is read for them and the data size is not reduced by 2.
            boolean USE_CKSUM = !BlueInfo.IsEmg(IDD);
            // Only used to decide which packets are logged; it does not change what is returned.
            boolean IsPux = BlueInfo.IsPus(IDD) || BlueInfo.IsPul(IDD);

            TLog.enter("BTX_RecvPacket", false);
            try {
                byte[] datbuf;
                byte[] prefix = new byte[SIZE_PREFIX];
                byte[] sumbuf = null;

                // prefix[0] starts at 0, so at least one byte is read. Bytes before the next MAGIC
                // are discarded one by one, which lets the receiver resynchronize after garbage or
                // a lost frame.
                while (prefix[0] != MAGIC) {
                    BT_RecvFullyEx(IDD, prefix, 0, SIZE_MAGIC, BTX_READ_TIMOUT);
                }

                BT_RecvFullyEx(IDD, prefix, SIZE_MAGIC, SIZE_PKLEN, BTX_READ_TIMOUT);
                // The length field counts the whole frame. A value of 16 with a checksum gives 16
                // - 9 - 2 = 5 payload bytes.
                int SizePkt = DataUtils.GetHexInt(prefix, SIZE_MAGIC, SIZE_PKLEN);

                int SizeDat = SizePkt - SIZE_PREFIX - (USE_CKSUM ? SIZE_CKSUM : 0);
                datbuf = BT_RecvFullyEx(IDD, SizeDat, BTX_READ_TIMOUT);

                if (USE_CKSUM) {
                    sumbuf = BT_RecvFullyEx(IDD, SIZE_CKSUM, BTX_READ_TIMOUT);
                }
                // The byte sum wraps modulo 256 through byte overflow, matching the single
                // checksum byte the sender encodes into SIZE_CKSUM characters.
                byte CkSum = 0;
                for (int i = 0; i < SIZE_PREFIX; ++i) {
                    CkSum += prefix[i];
                }
                for (int i = 0; i < SizeDat; ++i) {
                    CkSum += datbuf[i];
                }
				
                boolean IsDataPacket;
                // For ids where IsPus or IsPul is true, payloads starting with '!' count as data.
                // For others, anything not starting with '$' counts as data. Only non-data packets
                // of 64 bytes or fewer are logged.
                if (IsPux) {
                    IsDataPacket = (datbuf.length > 0 && datbuf[0] == '!');
                } else {
                    IsDataPacket = (datbuf.length > 0 && datbuf[0] != '$');
                }

                if (datbuf.length <= 64 && !IsDataPacket) {
                    TLog.i("BTX: Rcvd " + datbuf.length + " bytes (" + new String(datbuf) + ")");
                }

                if (USE_CKSUM) {
                    // On mismatch the method returns null instead of throwing, so callers must
                    // treat null as a dropped packet and keep reading.
                    byte RefCkSum = (byte) DataUtils.GetHexInt(sumbuf, 0, SIZE_CKSUM);
                    if (CkSum != RefCkSum) {
                        TLog.e("BTX: Invalid checksum");
                        datbuf = null;
                    }
                }

                return datbuf;
            } finally {
                TLog.leave();
            }
        }
    }

    /**
     * Sends the whole buffer as one framed packet.
     */
    void BTX_SendPacket(int IDD, byte[] buf) throws Exception {
        BTX_SendPacket(IDD, buf, 0, buf.length);
    }

    void BTX_SendPacket(int IDD, byte[] buf, int pos, int len) throws Exception {
        if (Config.BlueLe) {
            BTXLE_SendPacket(IDD, buf, pos, len);
        } else {
            TLog.enter("BTX_SendPacket");
            // Always counts the checksum, even for ids whose receivers skip it. For example, a
            // 5-byte payload gives 16.
            int SizePkt = len + SIZE_PREFIX + SIZE_CKSUM;
            try {
                byte[] prefix = new byte[SIZE_PREFIX];
                prefix[0] = MAGIC;
                // Writes the total frame length into prefix bytes 1..8, following the MAGIC byte.
                Base16Crypto.EncodeInt(prefix, SIZE_MAGIC, SIZE_PKLEN, SizePkt, false);

                byte[] sumbuf = new byte[SIZE_CKSUM];
                byte CkSum = 0;
                int i;
                for (i = 0; i < SIZE_PREFIX; ++i) {
                    CkSum += prefix[i];
                }
                for (i = 0; i < len; ++i) {
                    CkSum += buf[pos + i];
                }
                // The checksum covers the encoded prefix as well as the payload, so a damaged
                // length field is caught too.
                Base16Crypto.EncodeInt(sumbuf, 0, SIZE_CKSUM, CkSum, false);

                // Prefix, payload and checksum go out as three writes, each under B.Sync. Only the
                // final write flushes the stream.
                BT_Send(IDD, prefix, 0, SIZE_PREFIX, false);
                BT_Send(IDD, buf, pos, len, false);
                BT_Send(IDD, sumbuf, 0, SIZE_CKSUM, true);

                // Logs the full buffer length and, for short buffers, its text, even when only a
                // slice of it was sent.
                if (buf.length <= 32) {
                    TLog.i("BTX: Sent " + buf.length + " bytes (" + new String(buf) + ")");
                } else {
                    TLog.i("BTX: Sent " + buf.length + " bytes");
                }
            } finally {
                TLog.leave();
            }
        }
    }

    // BTLE adapter
    BluetoothManager mLeBluetoothManager;
    /**
     * Set by BTLE_Init. The scan and connect methods use it without a null check, so BTLE_Init
     * must succeed first.
     */
    BluetoothAdapter mLeBluetoothAdapter;

    /**
     * Returns false and finishes the activity when the device lacks BLE support, the Bluetooth
     * service is missing or no adapter exists. onCreate then skips the rest of its setup.
     */
    @SuppressLint("NewApi")
    boolean BTLE_Init() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "FEATURE_BLUETOOTH_LE", Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        mLeBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (mLeBluetoothManager == null) {
            Toast.makeText(this, "Unable to initialize BluetoothManager", Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        mLeBluetoothAdapter = mLeBluetoothManager.getAdapter();
        if (mLeBluetoothAdapter == null) {
            Toast.makeText(this, "Unable to obtain a BluetoothAdapter", Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        return true;
    }

    // BTLE Services
    boolean mLeScanning;

    /**
     * The mLeScanning flag makes repeated enable or disable calls no-ops, so start and stop calls
     * are never paired wrongly on the adapter.
     */
    @SuppressLint("NewApi")
    void BTLE_Scan(boolean enable) {
        if (enable) {
            if (!mLeScanning) {
                mLeScanning = true;
                mLeBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            if (mLeScanning) {
                mLeScanning = false;
                mLeBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Scan results arrive on a binder thread and are added to mLeBluetoothDevices on the UI
     * thread, so the list is only changed from one thread.
     */
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLeBluetoothDevices.add(device);
                        }
                    });
                }
            };


    /**
     * Tracks how far a BLE connect has gone: GetDevice and ConnectGatt in BTLE_Connect,
     * DiscoverSvcs and InterpretSvcs in the GATT callbacks, and Disconnected on teardown.
     */
    enum BTLE_ConnStep {
        Disconnected,
        GetDevice,
        ConnectGatt,
        DiscoverSvcs,
        InterpretSvcs
    }

    /**
     * Begins the asynchronous BLE connect chain. connectGatt leads to onConnectionStateChange,
     * then service discovery, then a read of the config characteristic, and finally enabling
     * notifications, at which point the slot is marked connected and the listener fires.
     */
    @SuppressLint("NewApi")
    void BTLE_Connect(int IDD, String Addr) {
        BlueInfo B = BT_GetInfo(IDD);
        B.Connected = false;
        B.InProgress = true;
        // Clears the per-connection BLE fields, so data from an earlier connection is not read as
        // the start of this one.
        B.ResetLeAttrs();

        B.mLeConnStep = BTLE_ConnStep.GetDevice;
        B.ClientTargetAddr = Addr;
        TLog.i("BTLE_ConnStep.GetDevice");
        BluetoothDevice device = mLeBluetoothAdapter.getRemoteDevice(Addr);
        // On failure BT_Disconnect resets the slot and fires the pending listener with false.
        if (device == null) {
            BT_LogError("Device not found.  Unable to connect.");
            BT_Disconnect(IDD);
        } else {
            B.mLeConnStep = BTLE_ConnStep.ConnectGatt;
            // Some devices report no name, so "null" is stored to keep ClientTargetName non-null.
            B.ClientTargetName = device.getName();
            if (B.ClientTargetName == null) {
                B.ClientTargetName = "null";
            }
            B.RemoteDevice = device;
            // Registered before connectGatt so the first callback can already find the slot by
            // address.
            mLeAddrToInfo.put(Addr, B);
            TLog.i("BTLE_ConnStep.ConnectGatt");
            // autoConnect is false, so the stack makes one direct attempt, and the callbacks below
            // report the outcome.
            B.mLeGatt = device.connectGatt(this, false, mLeGattCallback);
        }
    }

    /**
     * Short 16-bit ids of the services and characteristics the BLE code uses, matched against the
     * first UUID segment parsed as hex.
     */
    static class FBL770 {
        static final int ConfigService = 0xFFC0;
        static final int ConfigRead = 0xFFC1;
        static final int SerialService = 0xFFF0;
        static final int SerialWrite = 0xFFF1;
        static final int SerialRead = 0xFFF2;
    }

    @SuppressLint("NewApi")
    private final BluetoothGattCallback mLeGattCallback =
            new BluetoothGattCallback() {

                // Finds the slot by device address. Callbacks for addresses not mapped, or for
                // slots whose gatt was already cleared by BT_Disconnect, are ignored.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    BlueInfo B = mLeAddrToInfo.get(gatt.getDevice().getAddress());
                    if (B == null || B.mLeGatt == null) {
                        TLog.i("Unknown gatt: " + gatt);
                        return;
                    }
                    final int IDD = B.IDD;

                    // Connected moves on to service discovery, whose result arrives in
                    // onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        B.mLeConnStep = BTLE_ConnStep.DiscoverSvcs;
                        TLog.i("BTLE_ConnStep.DiscoverSvcs");
                        B.mLeGatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        B.mLeConnStep = BTLE_ConnStep.Disconnected;
                        try {
                            B.mLeGatt.close();
                        } catch (Exception e) {
                        }
                        B.mLeGatt = null;
                        TLog.i("BTLE_ConnStep.Disconnected");
                        BT_Disconnect(IDD);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // A failed discovery disconnects the gatt, and the later STATE_DISCONNECTED
                    // callback does the cleanup.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        TLog.i("onServicesDiscovered received: " + status);
                        gatt.disconnect();
                        return;
                    }

                    BlueInfo B = mLeAddrToInfo.get(gatt.getDevice().getAddress());
                    if (B == null) {
                        TLog.i("Unknown gatt: " + gatt);
                        return;
                    }

                    // Logs every service, characteristic and descriptor, and checks that the
                    // serial read characteristic carries a 0x2902 descriptor. That descriptor is
                    // the one BTLE_setCharacteristicNotification later writes to.
                    B.mLeConnStep = BTLE_ConnStep.InterpretSvcs;
                    TLog.i("BTLE_ConnStep.InterpretSvcs");
                    TLog.i(String.format("LE_Gatt for Address[%s] Name[%s]", gatt.getDevice().getAddress(), gatt.getDevice().getName()));
                    int iSvc, iChc, iDsc;
                    boolean IsFBL770 = false;

                    for (BluetoothGattService Svc : B.mLeGatt.getServices()) {
                        TLog.i(String.format("LE_Service UUID[%s] InstanceId[%d] Type[%d]",
                                Svc.getUuid().toString(),
                                Svc.getInstanceId(),
                                Svc.getType()));
                        {
                            String SvcUuid = Svc.getUuid().toString();
                            // Takes the UUID text before the first '-' as hex. For example
                            // "0000fff0-..." gives 0xFFF0, which equals FBL770.SerialService.
                            iSvc = (int) Long.parseLong(SvcUuid.substring(0, SvcUuid.indexOf('-')), 16);
                        }

                        for (BluetoothGattCharacteristic Chc : Svc.getCharacteristics()) {
                            TLog.i(String.format("LE_Char. UUID[%s] InstanceId[%d] Properties[%d] Permissions[%d] WriteType[%d]",
                                    Chc.getUuid().toString(),
                                    Chc.getInstanceId(),
                                    Chc.getProperties(),
                                    Chc.getPermissions(),
                                    Chc.getWriteType()));
                            {
                                String ChcUuid = Chc.getUuid().toString();
                                iChc = (int) Long.parseLong(ChcUuid.substring(0, ChcUuid.indexOf('-')), 16);
                            }

                            for (BluetoothGattDescriptor Dsc : Chc.getDescriptors()) {
                                byte[] Value = Dsc.getValue();
                                String s = (Value == null ? "null" : new String(Base16Crypto.Encrypt(Value, false, false)));
                                TLog.i(String.format("LE_Desc. UUID[%s] Permissions[%d] Value[%s]",
                                        Dsc.getUuid().toString(), Dsc.getPermissions(), s));
                                {
                                    String DscUuid = Dsc.getUuid().toString();
                                    iDsc = (int) Long.parseLong(DscUuid.substring(0, DscUuid.indexOf('-')), 16);
                                }
                                if (iSvc == FBL770.SerialService && iChc == FBL770.SerialRead && iDsc == 0x2902) {
                                    IsFBL770 = true;
                                }
                            }
                        }
                    }

                    // Without the serial read characteristic and its descriptor the device is
                    // rejected by disconnecting. Otherwise the config characteristic is read, and
                    // its result continues the connect in onCharacteristicRead.
                    if (!IsFBL770) {
                        AToast.Show("FBL770 service not found on this device");
                        gatt.disconnect();
                    } else {
                        BTLE_Recv(gatt, FBL770.ConfigService, FBL770.ConfigRead);
                    }
                }

                // Throughput counters for the serial notifications. They are fields of the
                // callback object, so all BLE connections share one set.
                private long BleCalcPrevMs;
                private int BleNumPackets;
                private long BleNumBytes;
                private float BleCalcBps;

                // Handles two cases. A read of any other characteristic is logged, and if it is
                // the config read, notification setup is scheduled. Serial read data, from reads
                // or notifications, is appended to the slot's receive buffer, where
                // BTXLE_RecvFullyEx takes it.
                @Override
                public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                    boolean IsSerialRead;
                    byte[] Value;

                    String SvcUuid = characteristic.getService().getUuid().toString();
                    int iSvc = (int) Long.parseLong(SvcUuid.substring(0, SvcUuid.indexOf('-')), 16);
                    String ChcUuid = characteristic.getUuid().toString();
                    int iChc = (int) Long.parseLong(ChcUuid.substring(0, ChcUuid.indexOf('-')), 16);
                    IsSerialRead = (iSvc == FBL770.SerialService && iChc == FBL770.SerialRead);
                    if (!IsSerialRead) {
                        Value = characteristic.getValue();
                        String s = (Value == null ? "null" : new String(Base16Crypto.Encrypt(Value, false, false)));
                        TLog.e("***** " + ChcUuid + ".value = " + s + " *****");
                        // Only the config read finishes the connect. Other non-serial reads are
                        // just logged.
                        if (iSvc == FBL770.ConfigService && iChc == FBL770.ConfigRead) {
                            final BluetoothGatt _gatt = gatt;
                            // The notification setup runs 1000 ms later on the main handler, not
                            // inside the GATT callback.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BlueInfo B = mLeAddrToInfo.get(_gatt.getDevice().getAddress());
                                    // If the slot was disconnected or reconnected during the
                                    // delay, its gatt no longer matches and the setup is dropped.
                                    if (B == null || B.mLeGatt != _gatt) {
                                        return; // disconnected while waiting
                                    }
                                    boolean Enabled;
                                    try {
                                        // BTLE_GetCharacteristic throws when the characteristic is
                                        // missing. That case is treated like a failed enable and
                                        // leads to a disconnect.
                                        Enabled = BTLE_setCharacteristicNotification(_gatt, BTLE_GetCharacteristic(_gatt, FBL770.SerialService, FBL770.SerialRead));
                                    } catch (RuntimeException ex) {
                                        TLog.logException(ex);
                                        Enabled = false;
                                    }
                                    // Success sets the same state as the classic ConnectThread:
                                    // connected, address saved for the id, listener fired once and
                                    // then cleared.
                                    if (Enabled) {
                                        B.Connected = true;
                                        B.InProgress = false;
                                        B.EverSucceededToConnect = true;
                                        {
                                            SharedPreferences p = mActivity.getSharedPreferences("bt_addrs", MODE_PRIVATE);
                                            SharedPreferences.Editor e = p.edit();
                                            e.putString("addr_" + B.IDD, B.ClientTargetAddr);
                                            e.apply();
                                        }
                                        if (B.Listener != null) {
                                            B.Listener.OnConnect(B.IDD, true);
                                            B.Listener = null;
                                        }
                                    } else
                                    {
                                        // Disconnecting leads to STATE_DISCONNECTED, where
                                        // BT_Disconnect resets the slot and reports failure to the
                                        // listener.
                                        _gatt.disconnect();
                                    }
                                }
                            }, 1000);
                        }
                    } else
                    {
						// B.Sync is taken before the buffer is touched, so BTXLE_RecvFullyEx never
						// sees a half-updated buffer.
						BlueInfo B = mLeAddrToInfo.get(gatt.getDevice().getAddress());
						if(B == null)
						{
							TLog.e("***** no instance mapped to device: " + gatt.getDevice() + " *****");
						}
						else
						{
							synchronized(B.Sync)
							{
								// Only a successful read or notification adds data. A failed read
								// drops everything buffered so far, and the next packet read
								// resynchronizes on MAGIC.
								if (status == BluetoothGatt.GATT_SUCCESS) {
									byte[] NewBuf = characteristic.getValue();
									{
										FileOutputStream fos = null;
										try
										{
											// Each received chunk is also appended to ble_recv.log
											// in the external storage root. Errors are ignored so
											// logging never stops the receive path.
											fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "ble_recv.log"), true);
											fos.write(NewBuf);
										}
										catch(Exception ex)
										{
										}
										finally
										{
											Utils.ForceClose(fos);
										}
									}
									
									{
                                        long CurrMs = System.currentTimeMillis();
										// The first chunk starts the timing window, so the first
										// rate is measured from the first arrival, not from zero.
										if(BleCalcPrevMs == 0)
										{
											BleCalcPrevMs = CurrMs;
										}
                                            
										++BleNumPackets;
										BleNumBytes += NewBuf.length;

										// Once at least 1000 ms have passed, the rate is bytes
										// divided by elapsed seconds. For example, 4000 bytes over
										// 1250 ms gives 3200.0. The byte count then starts again.
										int ElapMs = (int)(CurrMs - BleCalcPrevMs);
										if (ElapMs >= 1000)
										{
											BleCalcPrevMs = CurrMs;
											BleCalcBps = BleNumBytes / (ElapMs / 1000.0f);
											BleNumBytes = 0;
											TLog.i("***** BLE_BPS: " + String.format("%.1f", BleCalcBps) + " *****");
										}
									}
									// New data goes at the end of any unread bytes, by copying
									// both into a new array, so bytes keep arrival order.
									if (B.mLeRecvBuf == null) {
										B.mLeRecvBuf = NewBuf;
									} else {
										byte[] ComBuf = new byte[B.mLeRecvBuf.length + NewBuf.length];
										System.arraycopy(B.mLeRecvBuf, 0, ComBuf, 0, B.mLeRecvBuf.length);
										System.arraycopy(NewBuf, 0, ComBuf, B.mLeRecvBuf.length, NewBuf.length);
										B.mLeRecvBuf = ComBuf;
									}
								} else {
									TLog.i("***** BLE recv fail = " + status + " *****");
									B.mLeRecvBuf = null;
								}
								// Cleared after every serial callback, successful or not.
								B.mLeReading = false;
							}
						}
                    }
                }

                // Notifications take the same path as a successful read, so pushed serial data is
                // buffered in the same way.
                @Override
                public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                    onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            };

    /**
     * Enables notifications on the characteristic using its first 0x2902 descriptor. It turns on
     * local notification delivery, writes ENABLE_NOTIFICATION_VALUE to the descriptor, and pauses
     * 200 ms after each step. It returns true only if all three calls reported success, and false
     * if the characteristic has no such descriptor.
     */
    @SuppressLint("NewApi")
    boolean BTLE_setCharacteristicNotification(BluetoothGatt Gatt, BluetoothGattCharacteristic Chc) {
        boolean ok = false;
        String ChcUuid = Chc.getUuid().toString();
        for (BluetoothGattDescriptor Dsc : Chc.getDescriptors()) {
            {
                String DscUuid = Dsc.getUuid().toString();
                // Descriptors are matched by the hex id before the first '-' in their UUID. Only
                // the first one with id 0x2902 is used, because the loop breaks after it.
                if ((int) Long.parseLong(DscUuid.substring(0, DscUuid.indexOf('-')), 16) != 0x2902) {
                    continue;
                }
            }

            // This only changes local delivery; the remote side starts sending once the descriptor
            // write below reaches it.
            boolean setNotiResult = Gatt.setCharacteristicNotification(Chc, true);
            TLog.e("***** " + ChcUuid + ".setCharacteristicNotification: " + setNotiResult + " *****");
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }
												
            boolean setDescValueEnNotiResult = Dsc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            TLog.e("***** " + ChcUuid + ".ClientConf.setValue: " + setDescValueEnNotiResult + " *****");
												
            boolean writeDescResult = Gatt.writeDescriptor(Dsc);
            TLog.e("***** " + ChcUuid + ".ClientConf.writeDescriptor: " + writeDescResult + " *****");
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }
            // Success means each call was accepted, not that the remote write has completed.
            ok = setNotiResult && setDescValueEnNotiResult && writeDescResult;
            break;
        }

        return ok;
    }

    /**
     * Finds a service and then a characteristic by 16-bit id, taking the first match at each
     * level. Instead of returning null it throws a RuntimeException naming the missing ids.
     */
    @SuppressLint("NewApi")
    BluetoothGattCharacteristic BTLE_GetCharacteristic(BluetoothGatt Gatt, int iSvc, int iChc) {
        BluetoothGattService GetSvc = null;
        for (BluetoothGattService Svc : Gatt.getServices()) {
            {
                String Uuid = Svc.getUuid().toString();
                int iSvcThis = (int) Long.parseLong(Uuid.substring(0, Uuid.indexOf('-')), 16);
                if (iSvcThis == iSvc) {
                    GetSvc = Svc;
                    break;
                }
            }
        }
        if (GetSvc == null) {
            throw new RuntimeException("LeSvc[" + iSvc + "] not found");
        }

        BluetoothGattCharacteristic GetChc = null;
        for (BluetoothGattCharacteristic Chc : GetSvc.getCharacteristics()) {
            {
                String Uuid = Chc.getUuid().toString();
                int iChcThis = (int) Long.parseLong(Uuid.substring(0, Uuid.indexOf('-')), 16);
                if (iChcThis == iChc) {
                    GetChc = Chc;
                    break;
                }
            }
        }
        if (GetChc == null) {
            throw new RuntimeException("LeSvc[" + iSvc + "]/LeChc[" + iChc + "] not found");
        }

        return GetChc;
    }

    @SuppressLint("NewApi")
    boolean BTLE_Recv(BluetoothGatt Gatt, int iSvc, int iChc) {
        BluetoothGattCharacteristic GetChc = BTLE_GetCharacteristic(Gatt, iSvc, iChc);
        // Only starts the read. The value arrives later in onCharacteristicRead, and false means
        // the stack did not accept the request.
        boolean ret = Gatt.readCharacteristic(GetChc);
        if (!ret) TLog.i("***** readCharacteristic{" + iSvc + "/" + iChc + "} = " + ret + " *****");
        return ret;
    }

    @SuppressLint("NewApi")
    boolean BTLE_Send(BluetoothGatt Gatt, int iSvc, int iChc, byte[] Buf) {
        BluetoothGattCharacteristic GetChc = BTLE_GetCharacteristic(Gatt, iSvc, iChc);
        // Sets the value on the characteristic and asks the stack to write it. A false return
        // means the write was not accepted, and BTXLE_SendFully retries.
        GetChc.setValue(Buf);
        boolean ret = Gatt.writeCharacteristic(GetChc);
        if (!ret)
            TLog.e("***** writeCharacteristic{" + iSvc + "/" + iChc + "} [" + Buf.length + "] = " + ret + " *****");
        return ret;
    }

    /**
     * Waits until the BLE receive buffer holds at least Len bytes, then moves exactly Len bytes
     * into Buf at Pos and keeps the rest buffered. Unlike the classic reader, the timeout counts
     * from the start of the call. It throws "Connection closed" as soon as the slot is no longer
     * connected.
     */
    void BTXLE_RecvFullyEx(int IDD, byte[] Buf, int Pos, int Len, long Timeout) throws Exception {
        BlueInfo B = BT_GetInfo(IDD);
        long StartMs = System.currentTimeMillis();
        while (B.Connected) {
            synchronized (B.Sync) {
                // Checking and taking the bytes in one B.Sync block keeps the GATT callback from
                // adding or dropping data in between.
                int Avl = B.GetLeRecvAvail();
                if (Avl >= Len) {
                    System.arraycopy(B.mLeRecvBuf, 0, Buf, Pos, Len);
                    // Taking the whole buffer leaves it null. Otherwise the rest is copied to a
                    // new array. For example, 12 buffered bytes and Len 9 leave 3.
                    if (B.mLeRecvBuf.length == Len) {
                        B.mLeRecvBuf = null;
                    } else {
                        int Rem = B.mLeRecvBuf.length - Len;
                        byte[] RemBuf = new byte[Rem];
                        System.arraycopy(B.mLeRecvBuf, Len, RemBuf, 0, Rem);
                        B.mLeRecvBuf = RemBuf;
                    }
                    return;
                }
            }
            // Checked only after an attempt, so data that is already buffered is returned even
            // with a timeout of zero.
            if (System.currentTimeMillis() - StartMs >= Timeout) {
                throw new SocketTimeoutException("Bluetooth read timout (" + Timeout + "ms)");
            }
            try {
                Thread.sleep(BT_RECV_SLEEP);
            } catch (Exception e) {
            }
        }
        throw new Exception("Connection closed");
    }

    byte[] BTXLE_RecvFullyEx(int IDD, int Len, long Timeout) throws Exception {
        byte[] Buf = new byte[Len];
        BTXLE_RecvFullyEx(IDD, Buf, 0, Len, Timeout);
        return Buf;
    }

    /**
     * Sends Len bytes from Pos through the serial write characteristic. Each chunk is retried
     * every BT_RECV_SLEEP ms until the stack accepts it. It throws once the slot is no longer
     * connected, even if some chunks were already sent.
     */
    void BTXLE_SendFully(int IDD, byte[] Buf, int Pos, int Len) throws Exception {
        BlueInfo B = BT_GetInfo(IDD);
        // Writes in chunks of at most 20 bytes
        while (B.Connected && Len > 0) {
            int i;
            // Chunks are at most 20 bytes. A 30-byte packet goes out as 20 and then 10.
            if (Len >= 20) {
                i = 20;
            } else {
                i = Len;
            }
            byte[] ThisBuf = new byte[i];
            System.arraycopy(Buf, Pos, ThisBuf, 0, i);

            // B.mLeGatt is read on each try, so a disconnect that clears the slot ends the retry
            // loop through B.Connected.
            while (B.Connected && !BTLE_Send(B.mLeGatt, FBL770.SerialService, FBL770.SerialWrite, ThisBuf)) {
                Thread.sleep(BT_RECV_SLEEP); // previous write still pending
            }

            Pos += i;
            Len -= i;
        }

        if (!B.Connected) {
            throw new Exception("Connection closed");
        }
    }

    /**
     * Same framing and checks as the classic receive path, but bytes come from the notification
     * buffer through BTXLE_RecvFullyEx.
     */
    byte[] BTXLE_RecvPacket(int IDD) throws Exception {
        boolean USE_CKSUM = !BlueInfo.IsEmg(IDD);
        boolean IsPux = BlueInfo.IsPus(IDD) || BlueInfo.IsPul(IDD);

        TLog.enter("BTX_RecvPacket", false);
        try {
            byte[] datbuf;
            byte[] prefix = new byte[SIZE_PREFIX];
            byte[] sumbuf = null;

            // Any bytes before MAGIC are discarded here, including a line terminator that follows
            // a previous frame.
            while (prefix[0] != MAGIC) {
                BTXLE_RecvFullyEx(IDD, prefix, 0, SIZE_MAGIC, BTX_READ_TIMOUT);
            }

            BTXLE_RecvFullyEx(IDD, prefix, SIZE_MAGIC, SIZE_PKLEN, BTX_READ_TIMOUT);
            int SizePkt = DataUtils.GetHexInt(prefix, SIZE_MAGIC, SIZE_PKLEN);

            int SizeDat = SizePkt - SIZE_PREFIX - (USE_CKSUM ? SIZE_CKSUM : 0);
            // A length field smaller than the header is clamped, giving an empty payload instead
            // of a negative array size. The checksum check then decides whether the frame is
            // accepted.
            if (SizeDat < 0) {
                SizeDat = 0;
            }
            datbuf = BTXLE_RecvFullyEx(IDD, SizeDat, BTX_READ_TIMOUT);

            if (USE_CKSUM) {
                sumbuf = BTXLE_RecvFullyEx(IDD, SIZE_CKSUM, BTX_READ_TIMOUT);
            }

            byte CkSum = 0;
            for (int i = 0; i < SIZE_PREFIX; ++i) {
                CkSum += prefix[i];
            }
            for (int i = 0; i < SizeDat; ++i) {
                CkSum += datbuf[i];
            }

            boolean IsDataPacket;
            if (IsPux) {
                IsDataPacket = (datbuf.length > 0 && datbuf[0] == '!');
            } else {
                IsDataPacket = (datbuf.length > 0 && datbuf[0] != '$');
            }

            if (datbuf.length <= 64 && !IsDataPacket) {
                TLog.i("BTX: Rcvd " + datbuf.length + " bytes (" + new String(datbuf) + ")");
            }

            // As in the classic path, a checksum mismatch returns null, and callers must skip that
            // packet.
            if (USE_CKSUM) {
                byte RefCkSum = (byte) DataUtils.GetHexInt(sumbuf, 0, SIZE_CKSUM);
                if (CkSum != RefCkSum) {
                    TLog.e("BTX: Invalid checksum");
                    datbuf = null;
                }
            }

            return datbuf;
        } finally {
            TLog.leave();
        }
    }

    /**
     * Sends the whole buffer as one framed BLE packet.
     */
    void BTXLE_SendPacket(int IDD, byte[] buf) throws Exception {
        BTXLE_SendPacket(IDD, buf, 0, buf.length);
    }

    /**
     * Builds the full frame in memory and sends it with one BTXLE_SendFully call, so it is split
     * into 20-byte chunks in order without other data in between.
     */
    void BTXLE_SendPacket(int IDD, byte[] buf, int pos, int len) throws Exception {
        TLog.enter("BTX_SendPacket");
        // The length field excludes the trailing byte added below. For example, a 5-byte payload
        // is sent as 17 bytes while its length field says 16.
        int SizePkt = len + SIZE_PREFIX + SIZE_CKSUM;
        try {
            byte[] prefix = new byte[SIZE_PREFIX];
            prefix[0] = MAGIC;
            Base16Crypto.EncodeInt(prefix, SIZE_MAGIC, SIZE_PKLEN, SizePkt, false);

            byte[] sumbuf = new byte[SIZE_CKSUM];
            byte CkSum = 0;
            int i;
            for (i = 0; i < SIZE_PREFIX; ++i) {
                CkSum += prefix[i];
            }
            for (i = 0; i < len; ++i) {
                CkSum += buf[pos + i];
            }
            Base16Crypto.EncodeInt(sumbuf, 0, SIZE_CKSUM, CkSum, false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(SizePkt);
            baos.write(prefix, 0, SIZE_PREFIX);
            baos.write(buf, pos, len);
            baos.write(sumbuf, 0, SIZE_CKSUM);
            // A carriage return (byte 13) ends each BLE frame. Receivers that scan for MAGIC skip
            // it.
            baos.write(13);
            baos.flush();

            byte[] pkt = baos.toByteArray();
            BTXLE_SendFully(IDD, pkt, 0, pkt.length);

            if (buf.length <= 32) {
                TLog.i("BTX: Sent " + buf.length + " bytes (" + new String(buf) + ")");
            } else {
                TLog.i("BTX: Sent " + buf.length + " bytes");
            }
        } finally {
            TLog.leave();
        }
    }

    // Workers for BT connect/server open
    interface BT_ConnectListener // fired after async Bluetooth connect or disconnect
    {
        /**
         * Called once per connect attempt: true when streams or notifications are ready, false
         * when the attempt fails, is cancelled or the link drops before success.
         */
        void OnConnect(int IDD, boolean Success);
    }

    /**
     * Opens an RFCOMM server socket, accepts one client, closes the server socket and stores the
     * client's streams in the slot. Any failure is shown as a toast and resets the slot through
     * BT_Disconnect.
     */
    class BT_ServerStartTask implements Runnable {
        String SdpName;
        UUID AppUuid;
        int IDD;

        BT_ServerStartTask(int IDD, String SdpName, UUID AppUuid) {
            this.SdpName = SdpName;
            this.AppUuid = AppUuid;
            this.IDD = IDD;
        }

        @Override
        public void run() {
            BlueInfo B = BT_GetInfo(IDD);
            TLog.enter(getClass().getSimpleName());
            try {
                BT_LogInfo("Getting adapter");
                BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
                if (Adapter == null) {
                    throw new Exception("Bluetooth adapter not found");
                }

                // Creating the server socket under B.Sync means a concurrent BT_Disconnect either
                // sees it and closes it, or runs before it exists.
                synchronized (B.Sync) {
                    BT_LogInfo("Creating server socket");
                    B.ServerSocket = Adapter.listenUsingRfcommWithServiceRecord(SdpName, AppUuid);
                }

                BT_LogInfo("Accepting");
                // accept() blocks outside B.Sync, so BT_Disconnect can take the lock and close the
                // server socket to end the wait.
                B.Socket = B.ServerSocket.accept();

                // Only one client is accepted, because the server socket is closed right after the
                // first connection.
                synchronized (B.Sync) {
                    B.ServerSocket.close();
                    B.ServerSocket = null;

                    BT_LogInfo("Retrieving streams");
                    B.RemoteDevice = B.Socket.getRemoteDevice();
                    B.bt_is = B.Socket.getInputStream();
                    B.bt_os = B.Socket.getOutputStream();

                    BT_LogInfo("Ready to communicate");
                    B.Connected = true;
                    B.InProgress = false;
                }
            } catch (Exception e) {
                // logException returns the message text, which is then shown as a toast before the
                // slot is reset.
                String emsg = TLog.logException(e);
                BT_LogError(emsg);
                BT_Disconnect(IDD);
            } finally {
                TLog.leave();
            }
        }
    }

    /**
     * Starts a client connection for one slot. In classic mode it lists bonded devices and then
     * connects directly to a known address, or asks the user to choose one. In BLE mode it hands
     * off to BTLE_Connect.
     */
    class BT_ClientStartTask implements Runnable {
        UUID AppUuid;
        String SdpName;
        String TargetAddr;
        AlertDialog Dlg;

        /**
         * Bonded devices captured by run(). ConnectThread searches this set for the chosen
         * address, so it must be filled before Connect is called.
         */
        Set<BluetoothDevice> Devices;
        ArrayList<String> NameList;

        int IDD;
        String Tag;

        /**
         * The BT_NullDevice placeholder becomes null, which sends run() to the device selection
         * dialog instead of a direct connect.
         */
        BT_ClientStartTask(int IDD, String SdpName, UUID AppUuid, String TargetAddr) {
            if (BT_NullDevice.equals(TargetAddr)) {
                TargetAddr = null;
            }
            this.SdpName = SdpName;
            this.AppUuid = AppUuid;
            this.TargetAddr = TargetAddr;
            this.IDD = IDD;
            // Log prefix built from the id's class and index, for example "IDD{1:3}: ".
            Tag = "IDD{" + BlueInfo.IddClass(IDD) + ":" + BlueInfo.IddIndex(IDD) + "}: ";
        }

        @Override
        public void run() {
            Locale _Locale = Locale.getDefault();
            TLog.enter(getClass().getSimpleName());
            try {
                if (Config.BlueLe) {
                    // In BLE mode the given address is replaced by the fixed literal, so every LE
                    // client slot targets that same address.
                    TargetAddr = "02:00:00:00:00:01";
                    BTLE_Connect(IDD, "02:00:00:00:00:01");
                } else {
                    String TargetName = "(Unknown)";
                    if (TargetAddr != null) {
                        TargetAddr = TargetAddr.trim();
                    }

                    // The lock covers listing and, when the user must choose, the whole wait for
                    // the choice, so only one selection dialog runs at a time.
                    synchronized (BT_DeviceAccessLock) {
                        BT_LogInfo(Tag + "Getting adapter");
                        BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
                        if (Adapter == null) {
                            throw new Exception("Bluetooth adapter not found");
                        }

                        BT_LogInfo(Tag + "Getting bonded devices");
                        // Only bonded devices are offered or matched. An unpaired device cannot be
                        // reached through this path.
                        Devices = Adapter.getBondedDevices();

                        BT_LogInfo(Tag + "Creating device list");
                        NameList = new ArrayList<String>();

                        // Each entry reads "Addr = Name" using AddrAndNameSeparatorString, which
                        // OnSelectDevice splits at the first '='. The name of the target is picked
                        // up while listing by comparing addresses without regard to case.
                        for (BluetoothDevice D : Devices) {
                            String Addr = D.getAddress();
                            String Name = D.getName();
                            if (TargetAddr != null && TargetAddr.toLowerCase(_Locale).equals(Addr.trim().toLowerCase(_Locale)))
                                TargetName = Name;
                            String AddrAndName = Addr + AddrAndNameSeparatorString + Name;
                            NameList.add(AddrAndName);
                        }

                        // An empty bond list still shows one placeholder entry, so the dialog
                        // opens. Choosing it fails later in ConnectThread with "Device not found".
                        if (Devices.size() == 0) {
                            NameList.add("00:00:00:00:00:00 = No device found");
                        }

                        if (TargetAddr != null) {
                            BT_LogInfo(Tag + "Direct connect..");
                            // A direct connect starts ConnectThread and returns without waiting,
                            // which releases BT_DeviceAccessLock while the socket connect is still
                            // running.
                            Connect(TargetAddr, TargetName);
                        } else {
                            BT_LogInfo(Tag + "Device selection..");
                            String DevName;
                            {
                                // The dialog title uses a 1-based device number, so index 0 shows
                                // as 1. The prefix depends on the id kind reported by BlueInfo.
                                int DevNum = BlueInfo.IddIndex(IDD) + 1;
                                if (BlueInfo.IsMon(IDD)) {
                                    DevName = String.format(_Locale, "ROM %d", DevNum);
                                } else if (BlueInfo.IsEmg(IDD)) {
                                    DevName = String.format(_Locale, "2EM %d", DevNum);
                                } else {
                                    DevName = String.format(_Locale, "A2P/PUL %d", DevNum);
                                }
                            }
                            // SelectDialog returns false while another popup is open. That is
                            // turned into an error, which resets the slot and reports failure.
                            if (!mActivity.SelectDialog("Select " + DevName, NameList, 1, OnSelectDevice, OnCancelDevice)) {
                                throw new Exception("Device selection is not available");
                            }
                            // Blocks this worker, still holding BT_DeviceAccessLock, until the
                            // choice is handled: a failing selection, a cancel, or the end of
                            // ConnectThread notifies the monitor.
                            synchronized (BT_DeviceAccessLockUnlocker) {
                                try {
                                    BT_DeviceAccessLockUnlocker.wait();
                                } catch (Exception e) {
                                }
                            }
                            BT_LogInfo(Tag + "Returning..");
                        }
                    }
                }
            } catch (Exception e) {
                // Errors from any step are shown as a toast and reset the slot, which also fires
                // the listener with false.
                String emsg = TLog.logException(e);
                BT_LogError(Tag + emsg);
                BT_Disconnect(IDD);
            } finally {
                TLog.leave();
            }
        }

        /**
         * The char form is used for splitting and the string form for building, so both must use
         * the same separator character.
         */
        private static final char AddrAndNameSeparator = '=';
        private static final String AddrAndNameSeparatorString = " = ";

        /**
         * Splits the chosen entry at the first '=' into address and name, and starts
         * ConnectThread. On an error it resets the slot and releases the waiting worker itself,
         * because ConnectThread will not run.
         */
        private SelectDialog.OnSelectListener OnSelectDevice = new SelectDialog.OnSelectListener() {
            @Override
            public void onSelect(int Index, String Item) {
                TLog.enter("ClientSelect.onSelect");
                try {
                    BT_LogInfo(Tag + "Extracting address for selected device");
                    String AddrAndName = Item;
                    int iSep = AddrAndName.indexOf(AddrAndNameSeparator);
                    String Addr = AddrAndName.substring(0, iSep).trim();
                    String Name = AddrAndName.substring(iSep + 1).trim();
                    Connect(Addr, Name);
                } catch (Exception e) {
                    String emsg = TLog.logException(e);
                    BT_LogError(Tag + emsg);
                    BT_Disconnect(IDD);
                    // Must notify here, since without a ConnectThread nothing else would release
                    // the start task waiting on this monitor.
                    synchronized (BT_DeviceAccessLockUnlocker) {
                        BT_DeviceAccessLockUnlocker.notify();
                    }
                } finally {
                    TLog.leave();
                }
            }
        };

        /**
         * Reports the cancel as an error toast, resets the slot and always releases the waiting
         * start task in finally.
         */
        private SelectDialog.OnCancelListener OnCancelDevice = new SelectDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                TLog.enter("ClientSelect.onCancel");
                try {
                    BT_LogError(Tag + "Canceled.");
                    BT_Disconnect(IDD);
                } catch (Exception e) {
                    TLog.logException(e);
                } finally {
                    TLog.leave();
                    synchronized (BT_DeviceAccessLockUnlocker) {
                        BT_DeviceAccessLockUnlocker.notify();
                    }
                }
            }
        };

        /**
         * The socket connect runs on a further thread, so the dialog callback that calls this
         * returns at once.
         */
        @SuppressLint("NewApi")
        private void Connect(String Addr, String Name) {
            new Thread(new ConnectThread(Addr, Name)).start();
        }

        /**
         * Connects an RFCOMM socket to the chosen bonded device, gets its streams, marks the slot
         * connected, saves the address for this id and fires the listener once. It always notifies
         * BT_DeviceAccessLockUnlocker at the end, so a start task waiting for the choice
         * continues.
         */
        class ConnectThread implements Runnable {
            String Addr;
            String Name;

            ConnectThread(String Addr, String Name) {
                this.Addr = Addr;
                this.Name = Name;
            }

            @Override
            public void run() {
                TLog.enter("ConnectThread.run");
                try {
                    BlueInfo B = BT_GetInfo(IDD);
                    // Target address and name are recorded before connecting, so BT_Disconnect can
                    // see and reset them if the attempt fails.
                    B.ClientTargetAddr = Addr;
                    B.ClientTargetName = Name;

                    BT_LogInfo(Tag + "Getting adapter");
                    BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
                    if (Adapter == null) {
                        throw new Exception("Bluetooth adapter not found");
                    }

                    BT_LogInfo(Tag + "Finding relevant device");
                    B.RemoteDevice = null;
                    // Addresses are compared without regard to case against the set captured by
                    // run(), so a device bonded after the listing is not found.
                    for (BluetoothDevice Device : Devices) {
                        if (Addr.equalsIgnoreCase(Device.getAddress())) {
                            B.RemoteDevice = Device;
                            break;
                        }
                    }
                    if (B.RemoteDevice == null) {
                        throw new Exception("Device not found (" + Addr + ")");
                    }

                    BT_LogInfo(Tag + "Creating socket");
                    B.Socket = B.RemoteDevice.createRfcommSocketToServiceRecord(AppUuid);

                    BT_LogInfo(Tag + "InProgress");
                    // Discovery is cancelled before the blocking connect, because a running device
                    // scan competes with the connection attempt on the adapter.
                    Adapter.cancelDiscovery();
                    B.Socket.connect();

                    // Streams and connected flags are set together under B.Sync, so readers that
                    // also lock B.Sync never see Connected true with null streams.
                    synchronized (B.Sync) {
                        BT_LogInfo(Tag + "Retrieving streams");
                        B.bt_is = B.Socket.getInputStream();
                        B.bt_os = B.Socket.getOutputStream();

                        BT_LogInfo(Tag + "Ready to communicate");
                        B.Connected = true;
                        B.InProgress = false;
                        B.EverSucceededToConnect = true;
                        {
                            // The address is saved under "addr_<IDD>" so BT_GetConnAddrHistory can
                            // offer it next time, allowing a direct connect without the dialog.
                            SharedPreferences p = mActivity.getSharedPreferences("bt_addrs", MODE_PRIVATE);
                            SharedPreferences.Editor e = p.edit();
                            e.putString("addr_" + IDD, Addr);
                            e.apply();
                        }
                        if (B.Listener != null) {
                            B.Listener.OnConnect(IDD, true);
                            B.Listener = null;
                        }
                    }
                } catch (Exception e) {
                    String emsg = TLog.logException(e);
                    BT_LogError(Tag + emsg);
                    BT_Disconnect(IDD);
                } finally {
                    TLog.leave();
                    // Notifying from finally releases the waiting start task on both success and
                    // failure.
                    synchronized (BT_DeviceAccessLockUnlocker) {
                        BT_DeviceAccessLockUnlocker.notify();
                    }
                }
            }
        }
    }

    /**
     * Maps each client socket to its sensor thread. The map also serves as the lock that guards
     * WifiServer.
     */
    final HashMap<Socket, WifiSensorThread> WifiThreads = new HashMap<Socket, WifiSensorThread>();
    WifiServerThread WifiServer = null;

    /**
     * TCP port the Wi-Fi server listens on.
     */
    static final int WifiPort = 9750;

    /**
     * Starts the Wi-Fi server thread once. A second call while it exists does nothing, and a
     * failure to open the port is only logged, leaving WifiServer null.
     */
    void Wifi_StartServer() {
        TLog.e("WIFI_SERVER: starting.");

        synchronized (WifiThreads) {
            if (WifiServer == null) {
                try {
                    WifiServer = new WifiServerThread(mActivity, WifiPort);
                    WifiServer.start();
                } catch (IOException e1) {
                    TLog.logException(e1);
                }
            }
        }
    }

    /**
     * Takes the server reference out under the lock, so a new start can create a fresh server
     * while the old one is still shutting down.
     */
    void Wifi_StopServer() {
        TLog.e("WIFI_SERVER: stopping.");

        WifiServerThread _WifiServer;
        synchronized (WifiThreads) {
            _WifiServer = WifiServer;
            WifiServer = null;
        }
        // quit() waits for the sensor threads, which take WifiThreads to remove themselves
        if (_WifiServer != null) {
            _WifiServer.quit();
        }
    }

    /**
     * Splits the elapsed milliseconds into whole seconds plus a thousandths part, which keeps
     * float precision for long runs. For example, 2345 ms gives 2 + 345 * 0.001 = 2.345.
     */
    float Iop_GetTime() // returns seconds elapsed since the Unity player started
    {
        long ElapMS = System.currentTimeMillis() - mUnityPlayerStartTime;
        return (int) (ElapMS / 1000) + (int) (ElapMS % 1000) * 0.001f;
    }

    /**
     * Orbit camera description: a target point, an azimuth and pitch in degrees, a distance and an
     * orthographic size. Iop_SetupCamera turns it into Unity commands.
     */
    static class Iop_Camera {
        final float[] Center = new float[3];
        float AzimuthDeg, Distance, PitchDeg, OrthoSize;

        Iop_Camera() {
            Reset();
        }

        /**
         * With Invalidate, every field is set to -32767, so the first comparison with any real
         * camera differs and the first setup always emits commands.
         */
        Iop_Camera(boolean Invalidate) {
            Reset();
            if (Invalidate) {
                Arrays.fill(Center, -32767.0f);
                AzimuthDeg = -32767.0f;
                Distance = -32767.0f;
                PitchDeg = -32767.0f;
                OrthoSize = -32767.0f;
            }
        }

        /**
         * Default view: looking at (0, 1, 0) from 3 units away at azimuth 180 and pitch 0, with
         * ortho size 1.
         */
        void Reset() {
            Center[0] = 0.0f;
            Center[1] = 1.0f;
            Center[2] = 0.0f;
            AzimuthDeg = 180.0f;
            Distance = 3.0f;
            PitchDeg = 0.0f;
            OrthoSize = 1.0f;
        }

        /**
         * Copies values, including the Center elements, so the two cameras never share an array.
         */
        void From(Iop_Camera Other) // copy
        {
            System.arraycopy(Other.Center, 0, Center, 0, Center.length);
            AzimuthDeg = Other.AzimuthDeg;
            Distance = Other.Distance;
            PitchDeg = Other.PitchDeg;
            OrthoSize = Other.OrthoSize;
        }

        /**
         * Exact float comparison of every field. Any change, however small, makes the camera count
         * as changed.
         */
        static boolean Equals(Iop_Camera c1, Iop_Camera c2) {
            return (c1.AzimuthDeg == c2.AzimuthDeg) && (c1.Distance == c2.Distance) && (c1.PitchDeg == c2.PitchDeg) && (c1.OrthoSize == c2.OrthoSize) && Arrays.equals(c1.Center, c2.Center);
        }
    }

    /**
     * The eighteen joint index constants below run from 0 to 17, one below NumJoints.
     */
    static final int NumJoints = 18;

    static final int iBase = 0;
    static final int iHips = 1;
    static final int iSpin = 2;
    static final int iChes = 3;
    static final int iNeck = 4;
    static final int iHead = 5;
    static final int iUarmL = 6;
    static final int iUarmR = 7;
    static final int iLarmL = 8;
    static final int iLarmR = 9;
    static final int iHandL = 10;
    static final int iHandR = 11;
    static final int iUlegL = 12;
    static final int iUlegR = 13;
    static final int iLlegL = 14;
    static final int iLlegR = 15;
    static final int iFootL = 16;
    static final int iFootR = 17;

    // Internal flags
    static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    /**
     * Same values as the platform's ActivityInfo orientation constants of the same names. They are
     * passed to setRequestedOrientation.
     */
    static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 7;
    /**
     * Item positions in the exit list built by ShowCustomDialog: 0 exits and 1 schedules a
     * screenshot.
     */
    private static final int OnSelectExit_IdExit = 0;
    private static final int OnSelectExit_IdShot = 1;
    /**
     * Caller callbacks saved while their dialog is open. The adapters below read and clear them
     * once the dialog ends.
     */
    private YesNoDialog.OnSelectListener mYesNoDialog_OnClickReal;
    private SelectDialog.OnSelectListener mSelectDialog_OnClickSelectReal;
    private SelectDialog.OnCancelListener mSelectDialog_OnClickCancelReal;
    /**
     * Records the visible display size on every layout pass until CheckOrientationAndCreateWindow
     * removes it.
     */
    private MyLayoutCallback mLayoutCallback = new MyLayoutCallback();

    /**
     * With Show true, it places the Unity player at the rectangle (l, t, r, b), creating it on
     * first use or making it visible and resizing it again. With Show false, it hides and pauses
     * the player if it is visible. The mUnityPlayerVisible flag keeps resume and pause calls
     * paired.
     */
    void UnityPlayer_Configure(boolean Show, int l, int t, int r, int b) {
        final String tag = "UPlayer_Config(" + Show + ") ";
        TLog.v(tag + "{");

        if (Show) {
            // Set rectangle
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(r - l, b - t);
            // The rectangle becomes a size plus margins. For example, (0, 0, 1920, 1080) gives a
            // 1920x1080 view at the top left.
            lp.leftMargin = l;
            lp.topMargin = t;
            // The last shown rectangle is kept, while hiding leaves it unchanged.
            mUnityPlayerRect.set(l, t, r, b);

            // Allocate, make active, or resize
            if (mUnityPlayer == null) {
                // A new player is added without focus, so touch and key focus stay with the native
                // views. It is then told it has window focus and resumed, so it starts rendering.
                TLog.v(tag + "allocating..");
                CreateUnityPlayer();
                mLayoutMain.addView(mUnityPlayer, lp);
                mUnityPlayer.setFocusable(false);
                mUnityPlayer.setFocusableInTouchMode(false);
                mUnityPlayer.windowFocusChanged(true);
                mUnityPlayer.resume();
                mUnityPlayerVisible = true;
                TLog.v(tag + "allocate done");
            } else {
                // An existing hidden player gets focus and is resumed before it is made visible
                // again.
                if (!mUnityPlayerVisible) {
                    TLog.v(tag + "configuring visibility..");
                    mUnityPlayer.windowFocusChanged(true);
                    mUnityPlayer.resume();
                    mUnityPlayer.setVisibility(View.VISIBLE);
                    mUnityPlayerVisible = true;
                    TLog.v(tag + "configure visibility done");
                }

                // Layout params are applied on every show, so a later call with a new rectangle
                // moves or resizes the player.
                mUnityPlayer.setLayoutParams(lp);
            }

            // Time
            if (mUnityPlayerStartTime == 0) {
                // The start time is set only on the first show, so Iop_GetTime keeps counting
                // through hide and show cycles.
                mUnityPlayerStartTime = System.currentTimeMillis();
            }
        } else // Deactivate if active
        {
            // Only a visible player is hidden. Hiding one that is already hidden, or was never
            // created, does nothing.
            if (mUnityPlayerVisible) {
                mUnityPlayer.setVisibility(View.INVISIBLE);
                mUnityPlayer.pause();
                mUnityPlayer.windowFocusChanged(false);
                mUnityPlayerVisible = false;
            }
        }

        TLog.v(tag + "}");
    }

    /**
     * Sets up the activity in order: storage, keep-screen-on, folders, screen receiver, font,
     * Bluetooth slots, executor and Wi-Fi, layout, then the app mode. A storage failure or a
     * failed BTLE_Init stops the rest, and the activity is already finishing in those cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Unity branch resets the boot state, so OnUnityUpdate does not count frames until the
        // player is shown full-screen.
        if (IsUnityActivity) {
            super.onCreate(savedInstanceState);
            mUnityPlayerScreen = false;
            mUnityPlayerStartTime = 0;
        } else {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFormat(PixelFormat.RGBX_8888);
        }
        TLog.e("Activity.onCreate()");
        // Created on the main thread, so every Runnable posted to it, including toasts and finish,
        // runs on the UI thread.
        mHandler = new Handler();

        // The first launch requires 4500 MB of free external space, while onStart and onRestart
        // only require mounted storage.
        if (EnsureExternalStorage(true)) {
            Wake_Acquire();

            // Both app folders are created up front. The cache folder has already been emptied of
            // plain files by EnsureExternalStorage.
            mActivity.getExternalFilesDir(null).mkdirs();
            mActivity.getExternalCacheDir().mkdirs();

            // Registers for screen off, screen on and user-present events, which pause and resume
            // work through ScreenCb. onDestroy unregisters it.
            mReceiver = new ScreenReceiver(this, ScreenCb);
            mReceiver.Register();

            AToast.Reset();
            // Loads the font only when no live copy is cached from an earlier instance.
            if (mTypefaceB == null || mTypefaceB.get() == null) {
                mTypefaceB = new WeakReference<Typeface>(Typeface.createFromAsset(mActivity.getAssets(), "D2Coding.ttc"));
            }

            // Slots must exist before any Bluetooth call, because BT_GetInfo indexes BT_Conns
            // directly.
            BT_Initialize();
            // In BLE mode the adapter must be ready first. If BTLE_Init fails, the executor,
            // layout and window are never created.
            if (!Config.BlueLe || BTLE_Init()) {
                mExecutor = new MyExecutor(mActivity);

                if (Config.WifiMod) {
                    Wifi_StartServer();
                }

                mLayout = (FrameLayout) findViewById(android.R.id.content);
                mLayout.setBackgroundColor(Color.TRANSPARENT);

                // An extra transparent RelativeLayout is used in the Unity case, because
                // UnityPlayer_Configure places the player with RelativeLayout margins.
                if (IsUnityActivity) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    mLayout2 = new RelativeLayout(mActivity);
                    mLayout2.setBackgroundColor(Color.TRANSPARENT);
                    mLayout.addView(mLayout2, lp);
                    mLayoutMain = mLayout2;
                } else {
                    mLayoutMain = mLayout;
                }

                // Layout passes start filling mMeasuredW and mMeasuredH, which the orientation
                // check below compares.
                mLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutCallback);

                // Create folders
                new File(Environment.getExternalStorageDirectory(), ADocx.RootPath()).mkdirs();

                // Continue with Idex
                OnSelectAppMode(Config.IdexBuild);
            }
        }
    }

    /**
     * Re-posts itself every 50 ms until the measured size matches AWindow.WinLandscape, where
     * width >= height counts as landscape. It then stops listening for layouts and shows the Unity
     * player full-screen, or in the non-Unity case adds an AWindow of the measured size.
     */
    private Runnable CheckOrientationAndCreateWindow = new Runnable() {
        @Override
        public void run() {
            // Waiting for the match keeps the first view from being built with portrait sizes
            // while the requested rotation is still being applied.
            if (AWindow.WinLandscape == (mMeasuredW >= mMeasuredH)) {
                mLayoutCallback.removeListener();

                if (IsUnityActivity) {
                    // Marks the Unity boot phase, during which OnUnityUpdate counts frames before
                    // swapping in the AWindow.
                    UnityPlayer_Configure(true, 0, 0, mMeasuredW, mMeasuredH);
                    mUnityPlayerScreen = true;
                } else {
                    final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    mWindow = new AWindow(mActivity, mMeasuredW, mMeasuredH);
                    mLayoutMain.addView(mWindow, lp);
                }
            } else {
                mLayoutMain.postDelayed(CheckOrientationAndCreateWindow, 50);
            }
        }
    };

    /**
     * Sets the document mode and window direction, requests landscape, and then starts the
     * orientation polling. The IdexBuild value is not read here.
     */
    private void OnSelectAppMode(boolean IdexBuild) {
        ADocx.IdexMode = true;
        AWindow.SetWindowDirection(true);

        setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        mLayoutMain.postDelayed(CheckOrientationAndCreateWindow, 50);
    }

    /**
     * Stops the keep-screen-on flag, the executor, the Wi-Fi server, the window and the screen
     * receiver before calling super. Any exception is logged and passed to ExceptionLogger instead
     * of being thrown.
     */
    @Override
    protected void onDestroy() {
        TLog.enter(ClassName + ".onDestroy");
        try {
            Wake_Release();

            if (mExecutor != null) {
                mExecutor.OnDestroy();
            }

            // Wi-Fi is stopped only in Wi-Fi mode, matching the start in onCreate.
            if (Config.WifiMod) {
                Wifi_StopServer();
            }

            if (mWindow != null) {
                mWindow.OnDestroy();
            }

            if (mReceiver != null) {
                mReceiver.Unregister();
                mReceiver = null;
            }

            super.onDestroy();
        } catch (Exception e) {
            if (Config.logging) {
                TLog.logException(e);
            }
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    /**
     * Pausing work is left to onStop and screen-off events. Here only the hint flag is set.
     */
    @Override
    protected void onPause() {
        TLog.enter(ClassName + ".onPause");
        try {
            super.onPause();
            mHintSnooze = true;
        } catch (Exception e) {
            if (Config.logging) {
                TLog.logException(e);
            }
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    /**
     * Resumes work unless the keyguard is showing. In that case it waits for the user-present
     * event, so nothing runs behind the lock screen.
     */
    @Override
    protected void onResume() {
        TLog.enter(ClassName + ".onResume");
        try {
            super.onResume();
            mHintSnooze = false;

            // inKeyguardRestrictedInputMode is true while the lock screen is up, and then
            // mRestricted holds the resume for ScreenCb.OnUserPresent.
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                mRestricted = true;
            } else {
                mRestricted = false;
                DoResumeWork(true);
            }
        } catch (Exception e) {
            if (Config.logging) {
                TLog.logException(e);
            }
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    /**
     * Checks only that storage is mounted. If it is not, the activity is already finishing, and
     * the early return skips the flag reset.
     */
    @Override
    protected void onStart() {
        TLog.enter(ClassName + ".onStart");
        try {
            super.onStart();
            if (!EnsureExternalStorage(false)) {
                return;
            }

            mHintSnooze = false;
        } catch (Exception e) {
            if (Config.logging) {
                TLog.logException(e);
            }
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    /**
     * Stopping always pauses work and releases keep-screen-on, through DoPauseWork.
     */
    @Override
    protected void onStop() {
        TLog.enter(ClassName + ".onStop");
        try {
            super.onStop();
            DoPauseWork(true);
        } catch (Exception e) {
            if (Config.logging) {
                TLog.logException(e);
            }
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    /**
     * Rechecks storage and resumes work directly. onResume, which runs next, calls DoResumeWork
     * again, and statePaused makes that second call a no-op for the executor and window.
     */
    @Override
    protected void onRestart() {
        TLog.enter(ClassName + ".onRestart");
        try {
            super.onRestart();
            if (!EnsureExternalStorage(false)) {
                return;
            }

            mHintSnooze = false;
            DoResumeWork(true);
        } catch (Exception e) {
            if (Config.logging) {
                TLog.logException(e);
            }
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Updates the visible frame size on each layout. Listener removal picks the method for the
     * running API level, because the older removal name is deprecated from JELLY_BEAN on.
     */
    class MyLayoutCallback implements ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressLint("NewApi")
        private void removeListener_16() {
            mLayoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        @SuppressWarnings("deprecation")
        private void removeListener_15() {
            mLayoutMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        /**
         * Called once the orientation check succeeds, so later layouts no longer overwrite the
         * measured size.
         */
        void removeListener() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                removeListener_16();
            } else {
                removeListener_15();
            }
        }

        @Override
        public void onGlobalLayout() {
            Rect VisRect = new Rect();
            // Uses the visible display frame rather than the view size, so system bars are left
            // out of the measurement.
            mLayoutMain.getWindowVisibleDisplayFrame(VisRect);

            mMeasuredW = VisRect.width();
            mMeasuredH = VisRect.height();
        }
    }

    /**
     * Overriding without calling super turns off the default back action, so back never finishes
     * the activity.
     */
    @Override
    public void onBackPressed() // do not remove this
    {
    }

    // Dialog handling methods

    private TextDialog.OnSelectListener mTextDialog_OnSelectReal;
    /**
     * Each adapter below clears PopupOpen and the saved callbacks before calling the caller's
     * callback. A callback can therefore open the next dialog at once, and a second event for the
     * same dialog finds PopupOpen false and is ignored.
     */
    private TextDialog.OnCancelListener mTextDialog_OnCancelReal;
    private TextDialog.OnSelectListener mTextDialog_OnSelectAdapter = new TextDialog.OnSelectListener() {
        @Override
        public void onSelect(String Text) {
            try {
                if (PopupOpen) {
                    PopupOpen = false;
                    // The callback is copied to a local before the fields are cleared, so the call
                    // still reaches it afterwards.
                    TextDialog.OnSelectListener Cb = mTextDialog_OnSelectReal;
                    mTextDialog_OnSelectReal = null;
                    mTextDialog_OnCancelReal = null;
                    if (Cb != null) {
                        Cb.onSelect(Text);
                    }
                }
            } catch (Exception e) {
                ExceptionLogger.Log(mActivity, e);
            }
        }
    };

    private TextDialog.OnCancelListener mTextDialog_OnCancelAdapter = new TextDialog.OnCancelListener() {
        @Override
        public void onCancel() {
            try {
                if (PopupOpen) {
                    PopupOpen = false;
                    TextDialog.OnCancelListener Cb = mTextDialog_OnCancelReal;
                    mTextDialog_OnSelectReal = null;
                    mTextDialog_OnCancelReal = null;
                    if (Cb != null) {
                        Cb.onCancel();
                    }
                }
            } catch (Exception e) {
                ExceptionLogger.Log(mActivity, e);
            }
        }
    };

    private YesNoDialog.OnSelectListener mYesNoDialog_OnClickAdapter = new YesNoDialog.OnSelectListener() {
        @Override
        public void onSelect(boolean yes) {
            try {
                if (PopupOpen) {
                    PopupOpen = false;
                    YesNoDialog.OnSelectListener Cb = mYesNoDialog_OnClickReal;
                    mYesNoDialog_OnClickReal = null;
                    if (Cb != null) {
                        Cb.onSelect(yes);
                    }
                }
            } catch (Exception e) {
                ExceptionLogger.Log(mActivity, e);
            }
        }
    };

    private SelectDialog.OnSelectListener mSelectDialog_OnClickSelectAdapter = new SelectDialog.OnSelectListener() {
        @Override
        public void onSelect(int Index, String Item) {
            try {
                if (PopupOpen) {
                    PopupOpen = false;
                    SelectDialog.OnSelectListener Cb = mSelectDialog_OnClickSelectReal;
                    mSelectDialog_OnClickSelectReal = null;
                    mSelectDialog_OnClickCancelReal = null;
                    if (Cb != null) {
                        Cb.onSelect(Index, Item);
                    }
                }
            } catch (Exception e) {
                ExceptionLogger.Log(mActivity, e);
            }
        }
    };

    private SelectDialog.OnCancelListener mSelectDialog_OnClickCancelAdapter = new SelectDialog.OnCancelListener() {
        @Override
        public void onCancel() {
            try {
                if (PopupOpen) {
                    PopupOpen = false;
                    SelectDialog.OnCancelListener Cb = mSelectDialog_OnClickCancelReal;
                    mSelectDialog_OnClickSelectReal = null;
                    mSelectDialog_OnClickCancelReal = null;
                    if (Cb != null) {
                        Cb.onCancel();
                    }
                }
            } catch (Exception e) {
                ExceptionLogger.Log(mActivity, e);
            }
        }
    };

    /**
     * A cancel listener that does nothing, for callers that need a non-null cancel callback.
     */
    SelectDialog.OnCancelListener SelectDialogOnCancelDummy = new SelectDialog.OnCancelListener() {
        @Override
        public void onCancel() {
        }
    };

    /**
     * Returns false without showing anything while another popup is open. Otherwise it records the
     * callbacks and shows the dialog through mHandler. When CancelCb is null, no cancel adapter is
     * passed either.
     */
    boolean TextDialog(int Icon, String Title, String Message, String Text, int TypeFlags, TextDialog.OnSelectListener SelectCb, TextDialog.OnCancelListener CancelCb) {
        if (PopupOpen) {
            return false;
        } else {
            PopupOpen = true;
            mTextDialog_OnSelectReal = SelectCb;
            mTextDialog_OnCancelReal = CancelCb;
            TextDialog.OnSelectListener SelectAdapter = mTextDialog_OnSelectAdapter;
            // Selects the adapter only when the caller gave a cancel callback. Otherwise null is
            // passed.
            TextDialog.OnCancelListener CancelAdapter = (CancelCb != null ? mTextDialog_OnCancelAdapter : CancelCb);
            TextDialog.show(mActivity, mHandler, Icon, Title, Message, Text, TypeFlags, SelectAdapter, CancelAdapter);
            return true;
        }
    }

    /**
     * Same as the string-title version, but the title is a resource id.
     */
    boolean TextDialog(int Icon, int Title, String Message, String Text, int TypeFlags, TextDialog.OnSelectListener SelectCb, TextDialog.OnCancelListener CancelCb) {
        if (PopupOpen) {
            return false;
        } else {
            PopupOpen = true;
            mTextDialog_OnSelectReal = SelectCb;
            mTextDialog_OnCancelReal = CancelCb;
            TextDialog.OnSelectListener SelectAdapter = mTextDialog_OnSelectAdapter;
            TextDialog.OnCancelListener CancelAdapter = (CancelCb != null ? mTextDialog_OnCancelAdapter : CancelCb);
            TextDialog.show(mActivity, mHandler, Icon, Title, Message, Text, TypeFlags, SelectAdapter, CancelAdapter);
            return true;
        }
    }

    /**
     * Message box with only a select callback. The cancel callback field is left untouched, so
     * PopupOpen clears only when the select adapter fires.
     */
    boolean MessageDialog(int Icon, String Title, String Message, TextDialog.OnSelectListener SelectCb) {
        if (PopupOpen) {
            return false;
        } else {
            PopupOpen = true;
            mTextDialog_OnSelectReal = SelectCb;
            TextDialog.OnSelectListener SelectAdapter = mTextDialog_OnSelectAdapter;
            TextDialog.showMessage(mActivity, mHandler, Icon, Title, Message, SelectAdapter);
            return true;
        }
    }

    /**
     * Same as the string-title message dialog, but with a title resource id.
     */
    boolean MessageDialog(int Icon, int Title, String Message, TextDialog.OnSelectListener SelectCb) {
        if (PopupOpen) {
            return false;
        } else {
            PopupOpen = true;
            mTextDialog_OnSelectReal = SelectCb;
            TextDialog.OnSelectListener SelectAdapter = mTextDialog_OnSelectAdapter;
            TextDialog.showMessage(mActivity, mHandler, Icon, Title, Message, SelectAdapter);
            return true;
        }
    }

    /**
     * Yes/no dialog with custom button texts. Its single adapter receives both answers as a
     * boolean.
     */
    boolean YesNoDialogEx(int Icon, String Title, String Message, String TextYes, String TextNo, YesNoDialog.OnSelectListener SelectCb) {
        if (PopupOpen) {
            return false;
        } else {
            PopupOpen = true;
            mYesNoDialog_OnClickReal = SelectCb;
            YesNoDialog.OnSelectListener ClickAdapter = mYesNoDialog_OnClickAdapter;
            YesNoDialog.showEx(mActivity, mHandler, Icon, Title, Message, TextYes, TextNo, ClickAdapter);
            return true;
        }
    }

    /**
     * Passes null button texts, so the dialog class chooses its own labels.
     */
    boolean YesNoDialog(int Icon, String Title, String Message, YesNoDialog.OnSelectListener SelectCb) {
        return YesNoDialogEx(Icon, Title, Message, null, null, SelectCb);
    }

    /**
     * Resource-id title version of YesNoDialogEx.
     */
    boolean YesNoDialogEx(int Icon, int Title, String Message, String TextYes, String TextNo, YesNoDialog.OnSelectListener SelectCb) {
        if (PopupOpen) {
            return false;
        } else {
            PopupOpen = true;
            mYesNoDialog_OnClickReal = SelectCb;
            YesNoDialog.OnSelectListener ClickAdapter = mYesNoDialog_OnClickAdapter;
            YesNoDialog.showEx(mActivity, mHandler, Icon, Title, Message, TextYes, TextNo, ClickAdapter);
            return true;
        }
    }

    boolean YesNoDialog(int Icon, int Title, String Message, YesNoDialog.OnSelectListener SelectCb) {
        return YesNoDialogEx(Icon, Title, Message, null, null, SelectCb);
    }

    /**
     * Shows a list. The select adapter passes on the chosen index and item text. Returns false
     * while another popup is open, which BT_ClientStartTask treats as an error.
     */
    boolean SelectDialog(String Title, ArrayList<String> Strings, int Flags, SelectDialog.OnSelectListener SelectCb, SelectDialog.OnCancelListener CancelCb) {
        if (PopupOpen) {
            return false;
        } else {
            PopupOpen = true;
            mSelectDialog_OnClickSelectReal = SelectCb;
            mSelectDialog_OnClickCancelReal = CancelCb;
            SelectDialog.OnSelectListener SelectAdapter = mSelectDialog_OnClickSelectAdapter;
            SelectDialog.OnCancelListener CancelAdapter = (CancelCb != null ? mSelectDialog_OnClickCancelAdapter : CancelCb);
            SelectDialog.show(mActivity, mHandler, Title, Strings, Flags, SelectAdapter, CancelAdapter);
            return true;
        }
    }

    /**
     * Uses Flags 0. The other callers in this class pass 1.
     */
    boolean SelectDialog(String Title, ArrayList<String> Strings, SelectDialog.OnSelectListener SelectCb, SelectDialog.OnCancelListener CancelCb) {
        return SelectDialog(Title, Strings, 0, SelectCb, CancelCb);
    }

    /**
     * The mFinishing flag makes only the first confirmation finish the activity, even if an exit
     * is confirmed twice.
     */
    private YesNoDialog.OnSelectListener OnClickExit = new YesNoDialog.OnSelectListener() {
        @Override
        public void onSelect(boolean yes) {
            if (yes && !mFinishing) {
                mFinishing = true;
                mActivity.FinishActivity();
            }
        }
    };

    /**
     * A yes closes every Bluetooth link and fires pending connect listeners with false. The
     * activity itself stays open.
     */
    private YesNoDialog.OnSelectListener OnClickMain = new YesNoDialog.OnSelectListener() {
        @Override
        public void onSelect(boolean yes) {
            if (yes) {
                mActivity.BT_DisconnectAll();
            }
        }
    };

    /**
     * Index 0 exits. Index 1 asks the window to save a screenshot named after the current local
     * time, as yyyyMMdd_HHmmss.png under the _Screenshots folder of the document root.
     */
    private SelectDialog.OnSelectListener OnSelectExit = new SelectDialog.OnSelectListener() {
        @Override
        public void onSelect(final int Index, String Item) {
            switch (Index) {
                case OnSelectExit_IdExit: {
                    OnClickExit.onSelect(true);
                }
                break;

                case OnSelectExit_IdShot: {
                    if (mWindow != null) {
                        Calendar cal = Calendar.getInstance();
                        int dateY = cal.get(Calendar.YEAR);
                        // Calendar.MONTH counts from 0 and Calendar.JANUARY is 0, so this gives 1
                        // to 12; month index 0 becomes 1.
                        int dateM = cal.get(Calendar.MONTH) + 1 + Calendar.JANUARY;
                        int dateD = cal.get(Calendar.DAY_OF_MONTH);
                        int timeH = cal.get(Calendar.HOUR_OF_DAY);
                        int timeM = cal.get(Calendar.MINUTE);
                        int timeS = cal.get(Calendar.SECOND);
                        String Filename = String.format("%04d%02d%02d_%02d%02d%02d.png", dateY, dateM, dateD, timeH, timeM, timeS);

                        // Setting the file under the window's render lock keeps the render thread
                        // from seeing the field while it changes. The window presumably saves the
                        // frame when it sees a file set.
                        synchronized (mWindow.mRenderLocker) {
                            mWindow.mScreenCaptureFile = new File(Environment.getExternalStorageDirectory(), ADocx.RootPath() + "_Screenshots/" + Filename);
                        }
                    }
                }
                break;
            }
        }
    };

    private SelectDialog.OnCancelListener OnCancelExit = new SelectDialog.OnCancelListener() {
        @Override
        public void onCancel() {
        }
    };

    private SelectDialog.OnSelectListener OnSelectMain = new SelectDialog.OnSelectListener() {
        @Override
        public void onSelect(int Index, String Item) {
            if (Index == 0) {
                OnClickMain.onSelect(true);
            }
        }
    };

    private SelectDialog.OnCancelListener OnCancelMain = new SelectDialog.OnCancelListener() {
        @Override
        public void onCancel() {
        }
    };

    /**
     * Back-action settings read by ShowCustomDialog. Exiting asks for confirmation with a list,
     * while dropping links does not ask.
     */
    private boolean Main_IntentOnBack = true;
    private boolean Exec_IntentOnBack = false;
    private boolean Intent_UseSelect = true;

    /**
     * Called by Unity with NumCmds counting up from 0 within a frame, and it returns one queued
     * command per call. On call 0 it refreshes the queue. Once NumCmds reaches the queue size, it
     * clears the queue and returns an empty string, which ends the batch. For example, with 3
     * commands, calls 0, 1 and 2 return them and call 3 returns "".
     */
    public String OnUnityUpdate(int NumCmds) // Remote-Call every frame
    {
        // The ++ runs only while the boot phase flag is set. After 60 calls the size is measured,
        // and 100 ms later the player is hidden and a top-level AWindow takes its place.
        if (mUnityPlayerScreen && ++mNumFramesAfterBoot >= 60) {
            mUnityPlayerScreen = false;
            mMeasuredW = mLayoutMain.getWidth();
            mMeasuredH = mLayoutMain.getHeight();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Landscape is requested again before the swap, so the new window is built
                    // with the landscape size measured above.
                    setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    UnityPlayer_Configure(false, 0, 0, 0, 0);
                    final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    mWindow = new AWindow(mActivity, mMeasuredW, mMeasuredH);
                    // The window's surface is placed on top so it draws above the hidden Unity
                    // surface.
                    mWindow.setZOrderOnTop(true);
                    mLayoutMain.addView(mWindow, lp);
                }
            }, 100);
        }

        // The queue is locked for the whole call, because Iop_SetupCamera adds to it from other
        // callers under the same lock.
        synchronized (Iop_CmdStack) {
            try {
                if (NumCmds == 0) {
                    Iop_GetTime();
                    // View 0 of the window is cast to AViewIdex. When that view has a Unity
                    // diagnostic fragment, the fragment fills the queue. Otherwise the model
                    // command and a fixed camera set are queued each frame.
                    AViewIdex Idex = (mWindow == null ? null : (AViewIdex) mWindow.View_FindView(0));

                    if (Idex != null && Idex.mUnityFragDiag != null) {
                        Idex.mUnityFragDiag.OnUnityUpdate();
                    } else {
                        Iop_SetupModel();
                        Iop_CmdStack.add("Camera_SetPosition#0#0#5000");
                        Iop_CmdStack.add("Camera_SetOrientation#0#0#0");
                        Iop_CmdStack.add("Camera_SetOrthoSize#1000");
                    }
                }


                // Entries are read by index without being removed. The whole queue is cleared only
                // after the last one is handed out, so commands queued during a batch are sent in
                // the same batch.
                int NumStackItems = Iop_CmdStack.size();
                if (NumCmds < NumStackItems) {
                    return Iop_CmdStack.get(NumCmds);
                } else {
                    if (NumStackItems > 0) {
                        Iop_CmdStack.clear();
                    }
                    return "";
                }
            } catch (Exception e) {
                // Any failure drops the queued commands and returns an empty string, which ends
                // this frame's batch.
                TLog.logException(e);
                Iop_CmdStack.clear();
                return "";
            }
        }
    }

    /**
     * Commands sent to Unity as strings with '#'-separated fields, in the order they were added.
     * Access is synchronized on this list.
     */
    final ArrayList<String> Iop_CmdStack = new ArrayList<String>();

    int Iop_ModelIndex = 2;
    /**
     * Starts at -32767, which no model index is expected to match, so the first Iop_SetupModel
     * always queues the model commands.
     */
    private int Iop_ModelIndex_Old = -32767;

    final Iop_Camera Iop_Cam = new Iop_Camera();
    /**
     * Holds the camera last sent to Unity. It starts invalidated so the first Iop_SetupCamera
     * always sends a full camera update.
     */
    private final Iop_Camera Iop_Cam_Old = new Iop_Camera(true);

    /**
     * Queues the model activation and Posture_Save only when the model index has changed since the
     * last call. It relies on the caller holding the Iop_CmdStack lock, as OnUnityUpdate does.
     */
    void Iop_SetupModel() {
        if (Iop_ModelIndex_Old != Iop_ModelIndex) {
            Iop_ModelIndex_Old = Iop_ModelIndex;
            Iop_CmdStack.add("Model_SetActive#" + Iop_ModelIndex);
            Iop_CmdStack.add("Posture_Save");
        }
    }

    /**
     * Queues position, orientation and ortho size commands only when the camera changed since the
     * last send. Values are scaled by Iop_FScale to integers. With the default camera (center
     * 0,1,0, distance 3, azimuth 180, pitch 0), the position is about (0, 1000, -3000), the
     * orientation (0, 360000, 0) and the ortho size 1000.
     */
    void Iop_SetupCamera() {
        if (!Iop_Camera.Equals(Iop_Cam, Iop_Cam_Old)) {
            synchronized (Iop_CmdStack) {
                // The new state is recorded first, so the same camera is not sent again on the
                // next call even if building the commands fails.
                Iop_Cam_Old.From(Iop_Cam);

                // degrees to radians
                float PitchRad = Iop_Cam.PitchDeg * 0.017453292f;
                // Pitch splits the distance into a height offset and a horizontal radius. At pitch
                // 0 the offset is 0 and the radius is the full distance.
                float UnityOffY = Iop_Cam.Distance * ((float) Math.sin(PitchRad));
                float UnityAzimuthRadius = Iop_Cam.Distance * ((float) Math.cos(PitchRad));

                float AzimuthRad = Iop_Cam.AzimuthDeg * 0.017453292f;
                float UnityOffX = UnityAzimuthRadius * ((float) Math.sin(AzimuthRad));
                float UnityOffZ = UnityAzimuthRadius * ((float) Math.cos(AzimuthRad));

                // The camera sits at the center plus the orbit offset, converted to thousandths
                // and rounded. For example, 1.0 becomes 1000.
                int UnityCamPosXi = Math.round((Iop_Cam.Center[0] + UnityOffX) * Iop_FScale);
                int UnityCamPosYi = Math.round((Iop_Cam.Center[1] + UnityOffY) * Iop_FScale);
                int UnityCamPosZi = Math.round((Iop_Cam.Center[2] + UnityOffZ) * Iop_FScale);

                Iop_CmdStack.add("Camera_SetPosition#" + UnityCamPosXi + "#" + UnityCamPosYi + "#" + UnityCamPosZi);

                // Orientation X is the pitch in thousandths of a degree.
                int UnityCamOriXi = Math.round((Iop_Cam.PitchDeg) * Iop_FScale);
                // The yaw is turned 180 degrees from the azimuth, so the camera faces back toward
                // the center. Azimuth 180 gives 360 degrees, sent as 360000.
                int UnityCamOriYi = Math.round((Iop_Cam.AzimuthDeg + 180.0f) * Iop_FScale);

                Iop_CmdStack.add("Camera_SetOrientation#" + UnityCamOriXi + "#" + UnityCamOriYi + "#0");

                // Ortho size is sent in thousandths, so 1.0 is sent as 1000.
                int UnityCamOrthoSizei = Math.round(Iop_Cam.OrthoSize * Iop_FScale);
                Iop_CmdStack.add("Camera_SetOrthoSize#" + UnityCamOrthoSizei);
            }
        }
    }

    /**
     * Fixed-point scale for every number in the Unity commands: each value is multiplied by 1000
     * and rounded to an integer.
     */
    static final int Iop_FScale = 1000;

}
