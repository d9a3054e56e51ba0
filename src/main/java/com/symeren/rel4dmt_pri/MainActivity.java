/*
 * Hosts the app's main screen on top of the Unity player activity. It keeps the display awake,
 * builds the window once the layout reaches landscape, and pauses or resumes the window and
 * executor on lifecycle and screen events. It manages 129 Bluetooth connection slots (BlueInfo),
 * each opened by a classic RFCOMM client or server thread or by an LE GATT sequence, and exchanges
 * framed packets over them: a start marker, eight length characters, the data and a two-character
 * byte-sum checksum. Each slot's Sync object guards its streams, flags and LE receive buffer; GATT
 * callbacks fill that buffer and the packet readers drain it. Popups share one PopupOpen flag
 * through adapter callbacks, and commands for Unity are queued in Iop_CmdStack and handed out one
 * per OnUnityUpdate call. onCreate must call BT_Initialize before any slot lookup, since
 * BT_GetInfo reads from the list it fills.
 */
package com.symeren.rel4dmt_pri;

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
 * Relies on the inherited mUnityPlayer, mUnityPlayerVisible and CreateUnityPlayer from
 * UnityPlayerActivity; UnityPlayer_Configure is the only place here that creates, shows or hides
 * that player.
 */
public class MainActivity extends UnityPlayerActivity {

	/**
	 * True for this class because it extends UnityPlayerActivity, so onCreate and
	 * CheckOrientationAndCreateWindow take their Unity branches.
	 */
	final boolean IsUnityActivity = this instanceof UnityPlayerActivity;
	final boolean IsUnityChangePriority = false;

	/** {unity-player screen flag} **/
	boolean mUnityPlayerScreen;
	/**
	 * Wall-clock milliseconds of the first time the player was shown. onCreate zeroes it,
	 * UnityPlayer_Configure sets it once, and Iop_GetTime measures from it.
	 */
	long mUnityPlayerStartTime;
	
	/** {unity-player's container rectangle} **/
	final Rect mUnityPlayerRect = new Rect();
	
	/**
	 * Filled in the constructor from getSimpleName, so a subclass reports its own name; it
	 * prefixes the lifecycle trace tags.
	 */
	final String ClassName;
	
	/** { android build version codes } **/
	static final int
		 ANDROID_BUILD_GINGERBREAD = 9
		,ANDROID_BUILD_HONEYCOMB = 11
		;

	/* { Screen Orientation definitions } */
	static final int
		 SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6
		,SCREEN_ORIENTATION_SENSOR_PORTRAIT = 7
		;

	/** {WeakReference for the typeface} **/
	static WeakReference<Typeface> mTypefaceB;

	/** { references to previous it-self } **/
	MainActivity mActivity = this;
	
	/**
	 * {package-friendly previous pause-state flag, to prevent super-redundant
	 * calls}*
	 */
	boolean statePaused = false;

	/**
	 * Returns false after finishing the activity when external storage is not mounted or, with
	 * WithSpace, when too little space is free; callers must return at once on false. Every call
	 * also deletes the plain files in the external cache directory, leaving subdirectories and
	 * names starting with a dot.
	 */
	boolean EnsureExternalStorage(boolean WithSpace) {
		boolean ok = true;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			new Toaster(getApplicationContext(), null, "External storage is not ready.", false, false).DoShow();
			mActivity.finish();
			return false;
		}

		// getExternalCacheDir can return null, and then the cache cleanup is skipped while the
		// mount and space checks still apply.
		File ExtCacheDir = mActivity.getExternalCacheDir();
		if (ExtCacheDir != null) {
			int nbDeleted = 0;
			String[] Names = ExtCacheDir.list();
			for (String Name : Names) {
				// keep hidden entries
				if ((Name.charAt(0) == '.'))
					continue;

				File CacheFile = new File(ExtCacheDir, Name);
				if (CacheFile.isDirectory() == false) {
					CacheFile.delete();
					++nbDeleted;
				}
			}
		}

		if (WithSpace) {
			// Free space is measured on the external storage root, not on the app's own
			// directories; only onCreate passes WithSpace as true, so onStart and onRestart skip
			// this check.
			if (Environment.getExternalStorageDirectory().getFreeSpace() < 4718592000L) { // 4500MB
				new Toaster(getApplicationContext(), null, "Requires more external storage space.", false, false).DoShow();
				mActivity.finish();
				return false;
			}
		}
		return ok;
	}

	/**
	 * {store continuous-wakable flag}
	 * 
	 */
	boolean _Wake_Acquired;

	/**
	 * Adds FLAG_KEEP_SCREEN_ON to this window. The _Wake_Acquired flag makes repeated calls
	 * no-ops, and synchronized keeps the test and the set together when several threads call it.
	 * Paired with Wake_Release through DoResumeWork and DoPauseWork.
	 */
	synchronized void Wake_Acquire() {
		try {
			if (_Wake_Acquired)
				return;

			_Wake_Acquired = true;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			if (Config.logging)
				TLog.logException(e);
		}
	}

	/**
	 * Clears the keep-screen-on flag only if Wake_Acquire set it; exceptions are logged, never
	 * thrown, so lifecycle callers continue.
	 */
	synchronized void Wake_Release() {
		try {
			if (!_Wake_Acquired)
				return;

			_Wake_Acquired = false;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			if (Config.logging)
				TLog.logException(e);
		}
	}

	
	/**
	 * {screen-off receiver}
	 * 
	 */
	private ScreenReceiver mReceiver;
	/**
	 * {true if target device is in screen-lock mode}
	 * 
	 */
	private boolean mRestricted;
	/**
	 * {hint-dialog snooze flag when activity being paused}
	 * 
	 */
	boolean mHintSnooze;

	/** {screen on/off and unlock events} **/
	private ScreenReceiver.ScreenListener ScreenCb = new ScreenReceiver.ScreenListener() {
		@Override
		public void OnScreenOff() {
			// Screen-off pauses the executor and window just as onStop does; statePaused inside
			// DoPauseWork makes the second of the two calls a no-op.
			DoPauseWork(true);
		}

		@Override
		public void OnScreenOn() { }

		@Override
		public void OnUserPresent() {
			// mRestricted is set only by onResume when the keyguard blocked input, so unlocking
			// performs that deferred resume and then clears the flag.
			if (mRestricted) {
				mRestricted = false;
				DoResumeWork(true);
			}
		}
	};

	/**
	 * {main window view}
	 * 
	 */
	AWindow mWindow;
	/** {layout for caching orientation-changing} **/
	private MyLayoutCallback mLayoutCallback = new MyLayoutCallback();
	FrameLayout mLayout; // main content for orientation-changing
	RelativeLayout mLayout2;
	/**
	 * Parent for the Unity player and the AWindow: the inner RelativeLayout when running as a
	 * Unity activity, otherwise the content FrameLayout itself.
	 */
	ViewGroup mLayoutMain;
	/**
	 * Visible display size written by MyLayoutCallback on each layout pass and polled by
	 * CheckOrientationAndCreateWindow; OnUnityUpdate overwrites both with mLayoutMain's size
	 * before it builds the window.
	 */
	int mMeasuredW;
	int mMeasuredH;
	/**
	 * Counts OnUnityUpdate calls while the Unity boot screen is up; at 60 the player is hidden and
	 * the AWindow takes its place.
	 */
	private int mNumFramesAfterBoot;
	
	/** { packet start marker } **/
	static final int MAGIC = 0x23;
	
	/** {invalid device-index marker}* **/
	static final int Bt_InvalidConn = 0x80;
	/** { dummy device string}* **/
	static final String BT_NullDevice = "---";
	
	/**
	 * BT_Conns holds slots 0 to 128. BT_GetInfo maps every out-of-range index onto slot
	 * Bt_InvalidConn (128), so that last slot is shared by all invalid device indices.
	 */
	static final int BT_MaxConn = Bt_InvalidConn+1;//129
	/** {bluetooth serial-port-profile uuid}* **/
	static final UUID APP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** {bluetooth sdp-name: application-defined constant}* **/
	static final String SDP_NAME = "RelSmartCare";
	
	/** {bluetooth receive polling interval} **/
	static final long BT_RECV_SLEEP = 50;
	/**
	 * Serves both as a retry count that BT_RecvAvail never decrements and as a timeout in ms for
	 * the RecvFully helpers, where Integer.MAX_VALUE ms is about 24.8 days.
	 */
	static final int BT_TRY_INFINITE = Integer.MAX_VALUE;
	static final long BTX_READ_TIMOUT = 8000; // 8000ms  

	// ---------------------------------------------------- BTLE
	
	/** { bluetooth-low-energy } **/
	/** { weak state-marker } **/
	enum BTLE_ConnStep { Disconnected, GetDevice, ConnectGatt, DiscoverSvcs, InterpretSvcs };

	/** { fbl770-related } **/
	static class FBL770 {
		/**
		 * These ids are compared with the first dash-separated group of a UUID parsed as hex, so
		 * 0xFFF0 matches a UUID beginning 0000fff0-. SerialRead (0xFFF2) receives notified data,
		 * SerialWrite (0xFFF1) takes outgoing chunks, and ConfigRead (0xFFC1) is read once to
		 * drive the connection sequence.
		 */
		final static int
			 ConfigService = 0xFFC0
			,ConfigRead = ConfigService + 1
			,SerialService = 0xFFF0
			,SerialRead = SerialService + 2
			,SerialWrite = SerialService + 1
			;
	}
	
	/** { bluetooth adapter for low-energy } **/
	BluetoothManager mLeBluetoothManager;
	/**
	 * Filled by BTLE_Init; BTLE_Scan and BTLE_Connect use it without a null check, so they need
	 * BTLE_Init to have succeeded.
	 */
	BluetoothAdapter mLeBluetoothAdapter;
	/**
	 * Tracks whether startLeScan is active so BTLE_Scan starts or stops the scan at most once per
	 * change of state.
	 */
	boolean mLeScanning;
	Handler mHandler;

	/** { devices found by scanning } **/
	ArrayList<BluetoothDevice> mLeBluetoothDevices = new ArrayList<BluetoothDevice>();
	/** { device address to connection info } **/
	HashMap<String, BlueInfo> mLeAddrToInfo = new HashMap<String, BlueInfo>();

	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Posting to the UI thread keeps every change to mLeBluetoothDevices on one
					// thread; nothing checks for repeats, so a device reported twice is added
					// twice.
					mLeBluetoothDevices.add(device);
				}
			});
		}
	};

	/**
	 * Joint indices 0 to 17; NumJoints (18) is one past the last index.
	 */
	static final int
		 iBase = 0
		,iHips = 1
		,iSpin = 2
		,iChes = 3
		,iNeck = 4
		,iHead = 5
		,iUarmL = 6
		,iUarmR = 7
		,iLarmL = 8
		,iLarmR = 9
		,iHandL = 10
		,iHandR = 11
		,iUlegL = 12
		,iUlegR = 13
		,iLlegL = 14
		,iLlegR = 15
		,iFootL = 16
		,iFootR = 17
		,NumJoints = iFootR+1
		;
	
	/**
	 * Drives each LE connection after BTLE_Connect: connected, then service discovery, a check for
	 * the serial characteristic, a read of ConfigRead, and one second later notification setup on
	 * SerialRead followed by the connect report. Every callback finds its BlueInfo by device
	 * address in mLeAddrToInfo, so events for an address that BT_Disconnect removed are ignored.
	 */
	@SuppressLint("NewApi")
	private final BluetoothGattCallback mLeGattCallback = new BluetoothGattCallback() {

		// Throughput counters live in this single callback object and so are shared by all LE
		// slots; they feed only the BLE_BPS log line.
		private long BleNumBytes;
		private float BleCalcBps;
		private int BleNumPackets;
		private long BleCalcPrevMs;

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// A null mLeGatt means the slot was already torn down by BT_Disconnect or an earlier
			// disconnect event, so late events for it are dropped.
			BlueInfo B = mLeAddrToInfo.get(gatt.getDevice().getAddress());
			if (B == null || B.mLeGatt == null) {
				TLog.i("Unknown gatt: " + gatt);
				return;
			}

			final int IDD = B.IDD;
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					B.mLeConnStep = BTLE_ConnStep.DiscoverSvcs;
					TLog.i("BTLE_ConnStep.DiscoverSvcs");
					B.mLeGatt.discoverServices();
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					B.mLeConnStep = BTLE_ConnStep.Disconnected;
					// The gatt is closed and nulled before BT_Disconnect runs, so BT_Disconnect
					// does not disconnect or close it a second time; it then resets the slot and
					// reports failure to any pending listener.
					try { B.mLeGatt.close(); } catch (Exception e1) {}
					B.mLeGatt = null;
					TLog.i("BTLE_ConnStep.Disconnected");
					BT_Disconnect(IDD);
					break;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BlueInfo B = mLeAddrToInfo.get(gatt.getDevice().getAddress());
				if (B == null) {
					TLog.i("Unknown gatt: " + gatt);
					return;
				}

				B.mLeConnStep = BTLE_ConnStep.InterpretSvcs;
				TLog.i("BTLE_ConnStep.InterpretSvcs");

				boolean IsFBL770 = false;
				TLog.i(String.format("LE_Gatt for Address[%s] Name[%s]", gatt.getDevice().getAddress(), gatt.getDevice().getName()));
				for (BluetoothGattService Svc : B.mLeGatt.getServices()) {
					TLog.i(String.format("LE_Service UUID[%s] InstanceId[%d] Type[%d]", Svc.getUuid().toString(), Svc.getInstanceId(), Svc.getType()));
					String SvcUuid = Svc.getUuid().toString();
					// UUID strings are lowercase hex groups, and the part before the first dash
					// gives the short id, e.g. 0000fff0-0000-1000-8000-00805f9b34fb becomes
					// 0xFFF0. Parsing as long before the int cast keeps ids above 0x7FFFFFFF from
					// making parseInt throw.
					int iSvc = (int) Long.parseLong(SvcUuid.substring(0, SvcUuid.indexOf('-')), 16);
					for (BluetoothGattCharacteristic Chc : Svc.getCharacteristics()) {
						TLog.i(String.format("LE_Char. UUID[%s] InstanceId[%d] Properties[%d] Permissions[%d] WriteType[%d]", Chc.getUuid().toString(), Chc.getInstanceId(), Chc.getProperties(), Chc.getPermissions(), Chc.getWriteType()));
						String ChcUuid = Chc.getUuid().toString();
						int iChc = (int) Long.parseLong(ChcUuid.substring(0, ChcUuid.indexOf('-')), 16);

						for (BluetoothGattDescriptor Dsc : Chc.getDescriptors()) {
							byte[] Value = Dsc.getValue();
							String sv = Value == null ? "null" : new String(Base16Crypto.Encrypt(Value, false, false));
							TLog.i(String.format("LE_Desc. UUID[%s] Permissions[%d] Value[%s]", Dsc.getUuid().toString(), Dsc.getPermissions(), sv));
							String DscUuid = Dsc.getUuid().toString();
							int iDsc = (int) Long.parseLong(DscUuid.substring(0, DscUuid.indexOf('-')), 16);

							// The device is accepted only if SerialService has a SerialRead
							// characteristic with descriptor 0x2902, the client characteristic
							// configuration descriptor that BTLE_setCharacteristicNotification
							// later writes.
							if (iSvc == FBL770.SerialService && iChc == FBL770.SerialRead  && iDsc == 0x2902)
								IsFBL770 = true;
						}
					}
				}
				
				// Without that characteristic, gatt.disconnect() leads to the disconnect event,
				// which cleans the slot up. Otherwise the ConfigRead request is queued, and its
				// reply arrives in onCharacteristicRead, which schedules the notification setup.
				if (!IsFBL770) {
					AToast.Show("FBL770 service not found on this device");
					gatt.disconnect();
				}
				else // activate data receiving
					BTLE_Recv(gatt, FBL770.ConfigService, FBL770.ConfigRead);

			} else {
				TLog.i("onServicesDiscovered received: " + status);
				gatt.disconnect();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			String SvcUuid = characteristic.getService().getUuid().toString();
			int iSvc = (int) Long.parseLong(SvcUuid.substring(0, SvcUuid.indexOf('-')), 16);
			String ChcUuid = characteristic.getUuid().toString();
			int iChc = (int) Long.parseLong(ChcUuid.substring(0, ChcUuid.indexOf('-')), 16);
			// Handles both real reads and the notifications forwarded from
			// onCharacteristicChanged. A value from any characteristic other than SerialRead is
			// only logged, except the ConfigRead reply, which starts notification setup;
			// SerialRead data is appended to the slot's receive buffer.
			boolean IsSerialRead = iSvc == FBL770.SerialService && iChc == FBL770.SerialRead;

			if (!IsSerialRead) {				
				byte[] Value = characteristic.getValue();
				String sv = Value == null ? "null" : new String(Base16Crypto.Encrypt(Value, false, false));
				TLog.e("***** " + ChcUuid + ".value = " + sv + " *****");
				if (iSvc == FBL770.ConfigService && iChc == FBL770.ConfigRead) {
					// wait a while before enabling notifications
					final BluetoothGatt _gatt = gatt;
					// The delayed work runs on mHandler's thread one second later; its first check
					// drops the work if the slot was disconnected or has since moved to a
					// different gatt.
					mHandler.postDelayed(new Runnable() {@Override public void run() {
						BlueInfo B = mLeAddrToInfo.get(_gatt.getDevice().getAddress());
						if (B == null || B.mLeGatt != _gatt)
							return; // disconnected while waiting
						// enable notify-on-change
						boolean Enabled;
						try {
							// BTLE_GetCharacteristic throws RuntimeException when the service or
							// characteristic is missing; that is caught and counts as a failed
							// enable, which disconnects.
							Enabled = BTLE_setCharacteristicNotification(_gatt, BTLE_GetCharacteristic(_gatt, FBL770.SerialService, FBL770.SerialRead));
						} catch (RuntimeException ex) {
							TLog.logException(ex);
							Enabled = false;
						}
						// For LE, the slot counts as connected only here: BTXLE_RecvFullyEx and
						// BTXLE_SendFully loop while Connected. The address is saved under
						// "addr_"+IDD for BT_GetConnAddrHistory, and the listener is cleared after
						// it fires, so a later BT_Disconnect neither reports again nor clears that
						// history.
						if (Enabled) {
							B.Connected = true;
							B.InProgress = false;
							B.EverSucceededToConnect = true;

							SharedPreferences p = mActivity.getSharedPreferences("bt_addrs", Context.MODE_PRIVATE);
							SharedPreferences.Editor e = p.edit();
							e.putString("addr_" + B.IDD, B.ClientTargetAddr);
							e.apply();

							if (B.Listener != null) {
								B.Listener.OnConnect(B.IDD, true);
								B.Listener = null;
							}
						}
						else _gatt.disconnect();// disconnect if failed
					}}, 1000); // 1s of wait..
				}
				
			} else {
				BlueInfo B = mLeAddrToInfo.get(gatt.getDevice().getAddress());
				if (B == null)
					TLog.e("***** no instance mapped to device: " + gatt.getDevice() + " *****");
				else {
					// B.Sync orders these appends against BTXLE_RecvFullyEx, which cuts bytes off
					// the front of mLeRecvBuf under the same lock.
					synchronized (B.Sync) {
						// successfully read: append
						if (status == BluetoothGatt.GATT_SUCCESS) {
							byte[] NewBuf = characteristic.getValue();
							
							FileOutputStream fos = null;
							try {
								// Each received chunk is also appended to ble_recv.log in the
								// external storage root; write errors are swallowed, so logging
								// never interrupts reception.
								fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "ble_recv.log"), true);
								fos.write(NewBuf);
							} catch (Exception e) { } finally { Utils.ForceClose(fos); }
        					
							long CurrMs = System.currentTimeMillis();
							// The rate is recomputed once at least 1000 ms have passed since the
							// window opened, e.g. 2400 bytes over 1200 ms gives 2400 / 1.2 =
							// 2000.0 bytes per second. The first packet after start only opens the
							// window.
							if (BleCalcPrevMs == 0) BleCalcPrevMs = CurrMs;
							++BleNumPackets;
							BleNumBytes += NewBuf.length;
							int ElapMs = (int)(CurrMs - BleCalcPrevMs);
							if (ElapMs >= 1000) {
								BleCalcPrevMs = CurrMs;
								BleCalcBps = BleNumBytes / (ElapMs / 1000.f);
								BleNumBytes = 0;
    							
    							TLog.i("***** BLE_BPS: "+String.format("%.1f",BleCalcBps)+" *****");
        					}
							
							// A null buffer means nothing is pending. Otherwise a new array holds
							// old plus new, e.g. 12 pending bytes and a 20-byte chunk give a
							// 32-byte buffer.
							if (B.mLeRecvBuf == null)
								B.mLeRecvBuf = NewBuf;
							else {
								byte[] ComBuf = new byte[B.mLeRecvBuf.length + NewBuf.length];
								System.arraycopy(B.mLeRecvBuf, 0, ComBuf, 0, B.mLeRecvBuf.length);
								System.arraycopy(NewBuf, 0, ComBuf, B.mLeRecvBuf.length, NewBuf.length);
								B.mLeRecvBuf = ComBuf;
							}

						} else {
							TLog.i("***** BLE recv fail = "+status+" *****");
							// A failed read discards every pending byte, so a half-received packet
							// is lost and the packet reader resyncs on the next start marker.
							B.mLeRecvBuf = null;
						}

						B.mLeReading = false; // done
					}
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// notified values are handled like successful reads
			onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
		}
	};

	// *************************************************************************
	// Bluetooth Server Socket
	// *************************************************************************
	class BT_ServerStartTask implements Runnable {
		String SdpName;
		UUID AppUuid;
		int IDD;

		BT_ServerStartTask(int IDD, String SdpName, UUID AppUuid) {
			this.SdpName = SdpName;
			this.AppUuid = AppUuid;
			this.IDD = IDD;
		}

		/**
		 * Runs on its own thread from BT_StartServer. The server socket is kept in the slot under
		 * B.Sync so BT_Disconnect can close it, which makes the blocked accept throw. After one
		 * client is accepted the server socket is closed, so each slot serves a single connection.
		 * Server mode never calls a listener.
		 */
		@Override
		public void run() {
			BlueInfo B = BT_GetInfo(IDD);
			
			TLog.enter(getClass().getSimpleName());
			try {
				BT_LogInfo("Getting adapter");
				BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
				if (Adapter == null)
					throw new Exception("Bluetooth adapter not found");

				synchronized (B.Sync) {
					BT_LogInfo("Creating server socket");
					B.ServerSocket = Adapter.listenUsingRfcommWithServiceRecord(SdpName, AppUuid);
				}

				BT_LogInfo("Accepting");
				// accept blocks outside B.Sync, so BT_Disconnect can take the lock and close the
				// server socket while this thread waits.
				B.Socket = B.ServerSocket.accept();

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
				// Any failure, including accept throwing after a close by BT_Disconnect, ends in
				// BT_Disconnect, which resets the slot's flags.
				String emsg = TLog.logException(e);
				BT_LogError(emsg);
				BT_Disconnect(IDD);
			} finally {
				TLog.leave();
			}
		}
	}

	
	
	// *************************************************************************
	// Bluetooth Client Socket
	// *************************************************************************
	class BT_ClientStartTask implements Runnable {
		/**
		 * Bonded devices read by run; ConnectThread searches this same set, so Connect works only
		 * after run has filled it.
		 */
		Set<BluetoothDevice> Devices;
		ArrayList<String> NameList;
		UUID AppUuid;
		String SdpName;
		String TargetAddr;
		AlertDialog Dlg;
		int IDD;
		
		String Tag;
		
		/**
		 * List items read "<address> = <name>"; onSelect splits at the first '=' and trims both
		 * halves back into address and name.
		 */
		private final static String AddrAndNameSeparatorString = " = ";
		private final static char AddrAndNameSeparator = '=';

		BT_ClientStartTask(int IDD, String SdpName, UUID AppUuid, String TargetAddr) {
			// "---" (the value BT_ClearConnAddrHistory stores) becomes null, which makes run show
			// the selection dialog instead of connecting directly.
			String t = BT_NullDevice.equals(TargetAddr) ? null : TargetAddr;
			this.SdpName = SdpName;
			this.AppUuid = AppUuid;
			this.TargetAddr = t;
			this.IDD = IDD;
			
			Tag = "IDD{"+BlueInfo.IddClass(IDD)+":"+BlueInfo.IddIndex(IDD)+"}: ";
		}

		private SelectDialog.OnSelectListener OnSelectDevice = new SelectDialog.OnSelectListener() {
			@Override
			public void onSelect(int Index, String Item) {
				TLog.enter("ClientSelect.onSelect");
				try {
					BT_LogInfo(Tag+"Extracting address for selected device");
					String AddrAndName = Item;						
					int iSep = AddrAndName.indexOf(AddrAndNameSeparator);
					String Addr = AddrAndName.substring(0, iSep).trim();
					String Name = AddrAndName.substring(iSep+1).trim();
					// Connect starts a ConnectThread, whose finally block wakes the run thread
					// waiting on BT_DeviceAccessLockUnlocker; the catch below does that wake
					// itself when parsing fails before any thread starts.
					Connect(Addr, Name);

				} catch (Exception e) {
					String emsg = TLog.logException(e);
					BT_LogError(Tag+emsg);
					BT_Disconnect(IDD);
					synchronized (BT_DeviceAccessLockUnlocker) {
						BT_DeviceAccessLockUnlocker.notify();
					}
				} finally {
					TLog.leave();
				}
			}
		};

		private SelectDialog.OnCancelListener OnCancelDevice = new SelectDialog.OnCancelListener() {
			@Override
			public void onCancel() {
				// Cancelling disconnects the slot, which reports false to a pending listener and
				// resets the saved address, and then the finally block wakes the run thread
				// waiting for the choice.
				TLog.enter("ClientSelect.onCancel");
				try {
					BT_LogError(Tag+"Canceled.");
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

		@SuppressLint("NewApi")
		public void run() {
			Locale _Locale = Locale.getDefault();
			
			TLog.enter(getClass().getSimpleName());
			try {
				// In LE mode the target address is fixed and the bonded-device path is skipped;
				// BTLE_Connect returns at once and the GATT callbacks finish the connection.
				if (Config.BlueLe) {
					TargetAddr = "C4:BE:84:48:CC:33";// fbl770
					BTLE_Connect(IDD, TargetAddr);
				} else {
					String TargetName = "(Unknown)";
					if (TargetAddr != null)
						TargetAddr = TargetAddr.trim();

					// BT_DeviceAccessLock is held through listing and selection, so only one slot
					// at a time lists devices or waits on the dialog; other BT_ClientStartTask
					// threads block here.
					synchronized (BT_DeviceAccessLock) {
						BT_LogInfo(Tag+"Getting adapter");
						BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
						if (Adapter == null)
							throw new Exception("Bluetooth adapter not found");

						BT_LogInfo(Tag+"Getting bonded devices");
						Devices = Adapter.getBondedDevices();

						BT_LogInfo(Tag+"Creating device list");
						NameList = new ArrayList<String>();
						for (BluetoothDevice D : Devices) {
							String Addr = D.getAddress();
							String Name = D.getName();
							// The address match ignores case and surrounding spaces, so a stored
							// address in either case still supplies the bonded device's name.
							if (TargetAddr != null
							 && TargetAddr.toLowerCase(_Locale).equals(Addr.trim().toLowerCase(_Locale)))
								TargetName = Name;

							String AddrAndName = Addr + AddrAndNameSeparatorString + Name;
							NameList.add(AddrAndName);
						}

						// An empty bonded list still gets one placeholder row so the dialog has an
						// entry; picking it makes ConnectThread fail with "Device not found",
						// since the searched set is empty.
						if (Devices.size() == 0)
							NameList.add("00:00:00:00:00:00" + AddrAndNameSeparatorString + "No device found");

						// With a known address the dialog is skipped and run returns without
						// waiting; the ConnectThread's later notify finds no waiter and has no
						// effect.
						if (TargetAddr != null) {
							BT_LogInfo(Tag+"Direct connect..");
							Connect(TargetAddr, TargetName);
						} 
						else {
							// the selection callbacks will unlock this thread later.
							BT_LogInfo(Tag+"Device selection..");
							
							// call dialog and wait for synch.
							int DevNum = BlueInfo.IddIndex(IDD)+1;
							// The title uses the one-based slot number, e.g. IddIndex 0 on a
							// monitor-class IDD gives "ROM 1".
							String DevName;
							if (BlueInfo.IsMon(IDD))
								DevName = String.format(_Locale,"ROM %d",DevNum);
							else if (BlueInfo.IsEmg(IDD))
								DevName = String.format(_Locale,"2EM %d",DevNum);
							else
								DevName = String.format(_Locale,"A2P/PUL %d",DevNum);
							
							// SelectDialog returns false while another popup is open; throwing
							// here sends the slot to BT_Disconnect instead of waiting for a wake
							// that would never come.
							if (!mActivity.SelectDialog("Select "+DevName, NameList, 1, OnSelectDevice, OnCancelDevice))
								throw new Exception("Device selection is not available");
							synchronized (BT_DeviceAccessLockUnlocker) {
								try {
									// Woken by notify from ConnectThread's finally, onCancel, or
									// onSelect's catch; an interrupt is swallowed as well, and
									// leaving the block releases BT_DeviceAccessLock for the next
									// slot.
									BT_DeviceAccessLockUnlocker.wait();
								} catch (Exception e) { }
							}
	
							BT_LogInfo(Tag+"Returning..");
						}
					}
				}
			} catch (Exception e) {
				String emsg = TLog.logException(e);
				BT_LogError(Tag+emsg);
				BT_Disconnect(IDD);
			} finally {
				TLog.leave();
			}
		}

		// *************************************************************************
		// Connect Thread
		// *************************************************************************
		@SuppressLint("NewApi")
		private void Connect(String Addr, String Name) {
			(new Thread(new ConnectThread(Addr, Name))).start();
		}
		
		/**
		 * Does the blocking RFCOMM connect on its own thread, so the dialog callback that calls
		 * Connect returns at once.
		 */
		class ConnectThread implements Runnable {			
			String Addr;
			String Name;
			
			ConnectThread(String Addr, String Name) { this.Addr = Addr; this.Name = Name; }
					
			public void run() {
				TLog.enter("ConnectThread.run");
				try {
					BlueInfo B = BT_GetInfo(IDD);
					// The slot shows its target while connecting; BT_Disconnect resets both fields
					// to "---" if the attempt fails.
					B.ClientTargetAddr = Addr;
					B.ClientTargetName = Name;

					BT_LogInfo(Tag+"Getting adapter");
					BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
					if (Adapter == null)
						throw new Exception("Bluetooth adapter not found");

					BT_LogInfo(Tag+"Finding relevant device");
					B.RemoteDevice = null;
					for (BluetoothDevice Device : Devices) {
						if (Addr.equalsIgnoreCase(Device.getAddress())) {
							B.RemoteDevice = Device;
							break;
						}
					}
					
					if (B.RemoteDevice == null)
						throw new Exception("Device not found ("+Addr+")");

					BT_LogInfo(Tag+"Creating socket");
					B.Socket = B.RemoteDevice.createRfcommSocketToServiceRecord(AppUuid);

					BT_LogInfo(Tag+"InProgress");
					// Discovery is stopped first because an active inquiry slows the RFCOMM
					// connect.
					Adapter.cancelDiscovery();
					// connect blocks until the link is up or throws. The streams and Connected are
					// set afterwards under B.Sync, so readers taking the lock never see a
					// half-filled slot.
					B.Socket.connect();

					synchronized (B.Sync) {
						BT_LogInfo(Tag+"Retrieving streams");
						B.bt_is = B.Socket.getInputStream();
						B.bt_os = B.Socket.getOutputStream();

						BT_LogInfo(Tag+"Ready to communicate");
						B.Connected = true;
						B.InProgress = false;
						B.EverSucceededToConnect = true;

						// The address is saved under "addr_"+IDD for BT_GetConnAddrHistory. The
						// one-shot listener is fired and cleared, so a later BT_Disconnect neither
						// reports again nor clears the saved address.
						SharedPreferences p = mActivity.getSharedPreferences("bt_addrs", Context.MODE_PRIVATE);
						SharedPreferences.Editor e = p.edit();
						e.putString("addr_" + IDD, Addr);
						e.apply();

						if (B.Listener != null) {
							B.Listener.OnConnect(IDD, true);
							B.Listener = null;
						}
					}

				} catch (Exception e) {
					String emsg = TLog.logException(e);
					BT_LogError(Tag+emsg);
					BT_Disconnect(IDD);
				} finally {
					TLog.leave();
					// Runs whether the connect succeeded or failed, so a run thread waiting for
					// the selection always resumes.
					synchronized (BT_DeviceAccessLockUnlocker) {
						BT_DeviceAccessLockUnlocker.notify();
					}
				}
			}
		}
	}

	/** { device-access sync-ref } **/
	final Object BT_DeviceAccessLock = new Object();
	/**
	 * Used only for wait/notify between a BT_ClientStartTask waiting on the device choice and the
	 * callbacks or ConnectThread that end that wait.
	 */
	final Object BT_DeviceAccessLockUnlocker = new Object();
	/** { listener for bluetooth connect-or-disconnect event } **/
	interface BT_ConnectListener {
		/**
		 * Called with true once a client link is fully up, or with false from BT_Disconnect when
		 * the attempt ends before that; it fires at most once per BT_StartClient, because the
		 * slot's Listener is cleared whenever it fires.
		 */
		void OnConnect(int IDD, boolean Connected);
	}
	
	/** { bluetooth-connection status array } **/
	final ArrayList<BlueInfo> BT_Conns = new ArrayList<BlueInfo>(BT_MaxConn);

	/** { create connection info for every device-index } **/
	void BT_Initialize() {
		// Must run before any BT_GetInfo, which indexes into BT_Conns; onCreate calls it once,
		// filling 129 slots.
		for (int IDD=0; IDD<BT_MaxConn; ++IDD)
			BT_Conns.add(new BlueInfo(IDD));
	}
	
	/** { connection info by device-index } **/
	BlueInfo BT_GetInfo(int IDD) {
		int _Class = BlueInfo.IddClass(IDD), _Index = BlueInfo.IddIndex(IDD);
		// Each class takes 32 slots: class 2, index 3 gives 2*32+3 = 67. Results below 0 or at 129
		// and above fall back to slot 128, which is also where class 4, index 0 lands.
		int ConnIndex = _Class * 32 + _Index;
		return ConnIndex<0||ConnIndex>=BT_MaxConn ? BT_Conns.get(Bt_InvalidConn) : BT_Conns.get(ConnIndex);
	}

	/** { get connection address-string, by device-index } **/
	String BT_GetConnAddrHistory(int IDD, String DefVal) {
		final SharedPreferences p = mActivity.getSharedPreferences("bt_addrs", Context.MODE_PRIVATE);
		return p.getString("addr_" + IDD, DefVal);
	}

	/** { prevent to connect to the last-recorded device} **/
	void BT_ClearConnAddrHistory(int IDD) {
		SharedPreferences Pref = mActivity.getSharedPreferences("bt_addrs", Context.MODE_PRIVATE);
		SharedPreferences.Editor PrefEdit = Pref.edit();
		// Writes "---", the BT_NullDevice marker, instead of removing the key, so
		// BT_GetConnAddrHistory returns "---" rather than DefVal and BT_ClientStartTask treats it
		// as no target.
		PrefEdit.putString("addr_" + IDD, "---");
		PrefEdit.apply();
	}

	/** { last bluetooth info message } **/
	long BT_LastInfoTime;
	String BT_LastInfo = "";

	/* { log info message with printing-time } */
	void BT_LogInfo(String msg) {
		TLog.i(msg);
		BT_LastInfoTime = System.currentTimeMillis();
		BT_LastInfo = msg;
	}

	/** { log error/critical message with toast } **/
	void BT_LogError(String msg) {
		// Shows a toast posted through mHandler and writes nothing to TLog; callers log the
		// exception with TLog first.
		Toaster.Show(mActivity, mHandler, msg, false);
	}

	/** { disconnect all devices } **/
	void BT_DisconnectAll() {
		// Calls BT_Disconnect for IDD 0 to 128; every IDD that maps out of range lands on slot
		// 128.
		for (int IDD=0; IDD<BT_MaxConn; ++IDD)
			BT_Disconnect(IDD); // will lock BT_GetInfo(IDD).Sync
	}
	
	/** { bluetooth close-communication } **/
	@SuppressLint("NewApi")
	void BT_Disconnect(int IDD) {
		// Closes what the slot holds in a fixed order, ignoring each failure: server socket,
		// output stream, input stream, socket, then for LE the gatt and its address mapping. A
		// pending listener is taken under B.Sync but called only after the lock is released, so it
		// runs without holding the slot lock.
		BlueInfo B = BT_GetInfo(IDD);
		BT_ConnectListener DisconnListener = null;
		
		synchronized (B.Sync) {
			TLog.enter("BT_Disconnect:" + IDD + "()");
			try {
				if (B.ServerSocket != null) {
					try {
						B.ServerSocket.close();
						B.ServerSocket = null;
					}
					catch (Exception ign1) { }
				}

				if (B.bt_os != null) {
					try {
						B.bt_os.close();
						B.bt_os = null;
					}
					catch (Exception ign2) { }
				}

				if (B.bt_is != null) {
					try {
						B.bt_is.close();
						B.bt_is = null;
					}
					catch (Exception ign3) { }
				}

				if (B.Socket != null) {
					try {
						B.Socket.close();
						B.Socket = null;
					}
					catch (Exception ign4) { }
				}
				
				if (Config.BlueLe) {
					B.mLeConnStep = BTLE_ConnStep.Disconnected;
					// clear gatt
					if (B.mLeGatt != null) {
						try { B.mLeGatt.disconnect(); }
						catch (Exception ignore) {}
						try { B.mLeGatt.close(); }
						catch (Exception ignore) {}
						B.mLeGatt = null;
					}
					
					// Removing the mapping makes later GATT callbacks for this address find no
					// slot and be ignored; it has to come before the finally block resets
					// ClientTargetAddr to "---".
					if (B.ClientTargetAddr != null && !BT_NullDevice.equals(B.ClientTargetAddr))
						mLeAddrToInfo.remove(B.ClientTargetAddr);
				}
				
			} catch (Exception e1) {
				TLog.logException(e1);
			} finally {
				B.Connected = false;
				B.InProgress = false;
				B.ClientTargetAddr = BT_NullDevice;
				B.ClientTargetName = BT_NullDevice;
				
				if (B.Listener != null) {
					DisconnListener = B.Listener;
					B.Listener = null;
				}
			}
		}

		// A listener is still pending only when a BT_StartClient attempt ended before reporting
		// success, so only that case resets the saved address and reports false; closing an
		// established link does neither.
		if (DisconnListener != null) {
			BT_ClearConnAddrHistory(IDD);
			try {
				DisconnListener.OnConnect(IDD, false);
			} catch (Exception e) {
				TLog.logException(e);
			}
		}

		TLog.leave();
	}

	/** { bluetooth open-communication: client } **/
	void BT_StartClient(int IDD, String TargetAddr, BT_ConnectListener Listener) {
		if (Config.WifiMod) {
			TLog.e("BT_StartClient in WiFi mode");
			throw new RuntimeException("BT_StartClient in WiFi mode");
		}
		BlueInfo B = BT_GetInfo(IDD);
		
		// The slot's fields are set before the thread starts, so if the task fails, BT_Disconnect
		// finds the Listener to report to. TargetAddr may be null or "---" to let the user pick.
		B.ServerMode = false;
		B.InProgress = true;
		B.Listener = Listener;
		
		new Thread(new BT_ClientStartTask(IDD, SDP_NAME, APP_UUID, TargetAddr)).start();
	}

	/** { bluetooth open-communication: server } **/
	void BT_StartServer(int IDD) {
		if (Config.WifiMod) {
			TLog.e("BT_StartServer in WiFi mode");
			throw new RuntimeException("BT_StartServer in WiFi mode");
		}
		BlueInfo B = BT_GetInfo(IDD);
		
		// Server mode takes no listener; success shows only as the slot's Connected flag turning
		// true.
		B.ServerMode = true;
		B.InProgress = true;
		(new Thread(new BT_ServerStartTask(IDD, SDP_NAME, APP_UUID))).start();
	}

	/** { read blocks } **/
	byte[] BT_RecvAvail(int IDD, int TryCount) throws Exception {
		if (Config.WifiMod) {
			TLog.e("BT_Recv in WiFi mode");
			throw new RuntimeException("BT_Recv in WiFi mode");
		}
		BlueInfo B = BT_GetInfo(IDD);
		
		TLog.enter("BT_RecvAvail:" + IDD + "()", false);
		// Polls available() every 50 ms until bytes arrive or TryCount polls pass, e.g. TryCount
		// 20 waits about one second, then reads the available bytes in one call. Zero bytes after
		// the last poll throws. Each stream call takes B.Sync on its own, so it cannot run during
		// BT_Disconnect's closes.
		try {
			int len;
			synchronized (B.Sync) {
				len = B.bt_is.available();
			}
			while ((len == 0) && (TryCount > 0)) {
				Thread.sleep(BT_RECV_SLEEP);
				synchronized (B.Sync) {
					len = B.bt_is.available();
				}
				if (TryCount != BT_TRY_INFINITE)
					--TryCount;
			}

			if (len <= 0)
				throw new Exception("Available is negative");

			byte[] buf = new byte[len];
			synchronized (B.Sync) {
				B.bt_is.read(buf);
			}

			return buf;
		} finally {
			TLog.leave();
		}
	}

	/** { read specified blocks } **/
	byte[] BT_RecvFully(int IDD, int len) throws Exception {
		return BT_RecvFullyEx(IDD, len, BT_TRY_INFINITE);
	}

	/** { read specified blocks with configurable-timeout } **/
	byte[] BT_RecvFullyEx(int IDD, int len, long timeout) throws Exception {
		byte[] buf = new byte[len];
		BT_RecvFullyEx(IDD, buf, 0, len, timeout);
		return buf;
	}

	/** { read specified blocks in offset} **/
	void BT_RecvFully(int IDD, byte[] buf, int pos, int len) throws Exception {
		BT_RecvFullyEx(IDD, buf, pos, len, BT_TRY_INFINITE);
	}

	/** { read specified blocks in offset and with-configurable-timeout } **/
	void BT_RecvFullyEx(int IDD, byte[] buf, int pos, int len, long timeout) throws Exception {
		if (Config.WifiMod) {
			TLog.e("BT_Recv in WiFi mode");
			throw new RuntimeException("BT_Recv in WiFi mode");
		}
		BlueInfo B = BT_GetInfo(IDD);
		
		TLog.enter("BT_RecvFullyEx:" + IDD + "(" + len + ")", false);
		try {
			// The timeout limits idle time, not the total: active_tick restarts after every chunk.
			// With len 10 and timeout 8000, 4 bytes now and 6 bytes 7 s later both succeed,
			// because the clock restarted after the first 4.
			long active_tick = System.currentTimeMillis();
			while (len > 0) {
				int now;
				synchronized (B.Sync) {
					now = B.bt_is.available();
				}
				while (now == 0) {
					if ((System.currentTimeMillis() - active_tick) >= timeout)
						throw new	SocketTimeoutException("Bluetooth read timout (" + timeout + "ms)");

					Thread.sleep(BT_RECV_SLEEP);
					synchronized (B.Sync) { 
						now = B.bt_is.available();
					}
				}

				if (now < 0)
					throw new Exception("Available is negative");

				// Reading no more than len leaves the next packet's bytes in the stream, e.g. 12
				// available but 5 wanted reads 5 and leaves 7.
				if (now > len)
					now = len;

				synchronized (B.Sync) { 
					B.bt_is.read(buf, pos, now);
				}
				pos += now;
				len -= now;
				active_tick = System.currentTimeMillis();
			}
		} finally {
			TLog.leave();
		}
	}

	/** { write blocks } **/
	void BT_Send(int IDD, byte[] buf, boolean flush) throws Exception {
		BT_Send(IDD, buf, 0, buf.length, flush);
	}

	/** { write blocks in offset} **/
	void BT_Send(int IDD, byte[] buf, int pos, int len, boolean flush)
			throws Exception {
		if (Config.WifiMod) {
			TLog.e("BT_Send in WiFi mode");
			throw new RuntimeException("BT_Send in WiFi mode");
		}
		BlueInfo B = BT_GetInfo(IDD);
		
		TLog.enter("BT_Send", false);
		try {
			synchronized (B.Sync) {
				B.bt_os.write(buf, pos, len);
				if (flush)
					B.bt_os.flush();
			}
		} finally {
			TLog.leave();
		}
	}

	/**
	 * {bluetooth data packet}<"#SIZE0..7-byte{16-bit}#DATA..#CKSUM0..1-byte
	 * {2-digit}#">
	 */
	static final int SIZE_MAGIC = 1, SIZE_PKLEN = 8, SIZE_CKSUM = 2, SIZE_PREFIX = SIZE_MAGIC + SIZE_PKLEN;

	/** { get-data-packet } **/
	byte[] BTX_RecvPacket(int IDD) throws Exception {
		if (Config.BlueLe)
			return BTXLE_RecvPacket(IDD);

		// Every device class except EMG sends a checksum; EMG packets end right after the data.
		// IsPux selects the rule that marks a payload as data, and data packets are kept out of
		// the log.
		final boolean USE_CKSUM = BlueInfo.IsEmg(IDD) ? false : true;
		final boolean IsPux = (BlueInfo.IsPus(IDD)||BlueInfo.IsPul(IDD));
		
		byte[] datbuf;
		TLog.enter("BTX_RecvPacket", false);
		try {
			// re-sync if it is out of sync
			byte[] prefix = new byte[SIZE_PREFIX];
			// Bytes are read one at a time and dropped until the start marker arrives, which
			// resyncs after noise or a lost packet; the zeroed buffer makes the loop read at least
			// once.
			while ((prefix[0] != MAGIC))
				BT_RecvFullyEx(IDD, prefix, 0, 1, BTX_READ_TIMOUT);

			BT_RecvFullyEx(IDD, prefix, SIZE_MAGIC, SIZE_PKLEN, BTX_READ_TIMOUT);
			// DataUtils.GetHexInt decodes the eight length characters as the total packet size,
			// marker and checksum included: a total of 16 gives 16 − 9 − 2 = 5 data bytes with a
			// checksum, or 16 − 9 = 7 for EMG.
			int SizePkt = DataUtils.GetHexInt(prefix,  SIZE_MAGIC, SIZE_PKLEN);

			int SizeDat = SizePkt - SIZE_PREFIX - (USE_CKSUM ? SIZE_CKSUM : 0);
			datbuf = BT_RecvFullyEx(IDD, SizeDat, BTX_READ_TIMOUT);
			byte[] sumbuf = USE_CKSUM ? BT_RecvFullyEx(IDD, SIZE_CKSUM, BTX_READ_TIMOUT) : null;

			// The checksum is the byte sum of the marker, the length characters and the data,
			// wrapping at 256: bytes totalling 300 give 300 − 256 = 44. It is compared with the
			// two checksum characters decoded the same way.
			byte CkSum = 0;
			for (int i = 0; i < SIZE_PREFIX; ++i)
				CkSum += prefix[i];
			for (int i = 0; i < SizeDat; ++i)
				CkSum += datbuf[i];

			boolean IsDataPacket;
			if (IsPux)
				IsDataPacket = datbuf.length > 0 && datbuf[0] == '!';
			else
				IsDataPacket = datbuf.length > 0 && datbuf[0] != '$';
			
			// Only short packets that are not data are logged as text; data packets never are.
			if ((datbuf.length <= 64) && !IsDataPacket) {
				TLog.i("BTX: Rcvd " + datbuf.length + " bytes (" + new String(datbuf) + ")");
			}
			if (USE_CKSUM) {
				byte RefCkSum = (byte) DataUtils.GetHexInt(sumbuf, 0, SIZE_CKSUM);
				// A mismatch returns null rather than throwing, so callers must treat null as a
				// dropped packet and read again.
				if (CkSum != RefCkSum) {
					TLog.e("BTX: Invalid checksum");
					datbuf = null;
				}
			}

		} finally {
			TLog.leave();
		}
		return datbuf;
	}

	/** { construct-and-write-getdata-packet } **/
	void BTX_SendPacket(int IDD, byte[] buf) throws Exception {
		BTX_SendPacket(IDD, buf, 0, buf.length);
	}

	/** { construct-and-write-setdata-packet } **/
	void BTX_SendPacket(int IDD, byte[] buf, int pos, int len) throws Exception {
		if (Config.BlueLe) {
			BTXLE_SendPacket(IDD, buf, pos, len);
			return;
		}
		
		TLog.enter("BTX_SendPacket");
		// Unlike the reader, the sender always appends a checksum, whatever the device class. Five
		// data bytes give SizePkt 9 + 5 + 2 = 16, which Base16Crypto.EncodeInt writes into the
		// eight length characters.
		int SizePkt = SIZE_PREFIX + len + SIZE_CKSUM;
		try {
			byte[] prefix = new byte[SIZE_PREFIX];
			prefix[0] = MAGIC;
			Base16Crypto.EncodeInt(prefix, SIZE_MAGIC, SIZE_PKLEN, SizePkt, false);
			byte[] sumbuf = new byte[SIZE_CKSUM];

			byte CkSum = 0;
			for (int i = 0; i < SIZE_PREFIX; ++i)
				CkSum += prefix[i];
			for (int i = 0; i < len; ++i)
				CkSum += buf[pos + i];
			Base16Crypto.EncodeInt(sumbuf, 0, SIZE_CKSUM, CkSum, false);

			// The prefix and data are written without flushing, and the checksum write flushes the
			// whole packet.
			BT_Send(IDD, prefix, 0, SIZE_PREFIX, false);
			BT_Send(IDD, buf, pos, len, false);
			BT_Send(IDD, sumbuf, 0, SIZE_CKSUM, true);
			if (buf.length <= 32) {
				TLog.i("BTX: Sent " + buf.length + " bytes (" + new String(buf) + ")");
			} else {
				TLog.i("BTX: Sent " + buf.length + " bytes");
			}
		} finally {
			TLog.leave();
		}
	}

	// ---------------------------------------------------- Low-Energy Bluetooth
	@SuppressLint("NewApi")
	boolean BTLE_Init() {
		// Each failure shows a toast, finishes the activity and returns false; onCreate then
		// returns at once, leaving the executor, layout and window unset.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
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

	@SuppressLint("NewApi")
	void BTLE_Scan(boolean enable) {
		// Repeated enable or disable calls do nothing, because mLeScanning records whether a scan
		// is running.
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

	@SuppressLint("NewApi")
	void BTLE_Connect(int IDD, String Addr) {
		// Marks the slot in progress and resets its LE fields, then maps Addr to the slot in
		// mLeAddrToInfo before connectGatt, so the GATT callbacks can find it. Returns at once;
		// the connection completes through mLeGattCallback.
		BlueInfo B = BT_GetInfo(IDD);
		B.Connected = false;
		B.InProgress = true;
		B.ResetLeAttrs();

		B.mLeConnStep = BTLE_ConnStep.GetDevice;
		B.ClientTargetAddr = Addr;
		TLog.i("BTLE_ConnStep.GetDevice");
		BluetoothDevice device = mLeBluetoothAdapter.getRemoteDevice(Addr);
		if (device == null) {
			BT_LogError("Device not found.  Unable to connect.");
			BT_Disconnect(IDD);
		}

		else {
			// connect directly, so autoConnect is false.
			
			B.mLeConnStep = BTLE_ConnStep.ConnectGatt;
			B.ClientTargetName = device.getName();
			if (B.ClientTargetName == null)
				B.ClientTargetName = "null";
			B.RemoteDevice = device;
			mLeAddrToInfo.put(Addr, B);
			TLog.i("BTLE_ConnStep.ConnectGatt");
			B.mLeGatt = device.connectGatt(this, false/*autoConnect*/, mLeGattCallback);
		}
	}

	@SuppressLint("NewApi")
	boolean BTLE_setCharacteristicNotification(BluetoothGatt Gatt, BluetoothGattCharacteristic Chc) {
		String ChcUuid = Chc.getUuid().toString();
		for (BluetoothGattDescriptor Dsc : Chc.getDescriptors()) {
			String DscUuid = Dsc.getUuid().toString();
			int iDsc = (int) Long.parseLong(DscUuid.substring(0, DscUuid.indexOf('-')), 16);
			if (iDsc != 0x2902)
				continue;

			// Step 1. enable local notification
			boolean setNotiResult = Gatt.setCharacteristicNotification(Chc, true);
			TLog.e("***** " + ChcUuid + ".setCharacteristicNotification: " + setNotiResult + " *****");
			try {
				Thread.sleep(200); // <- needs some wait
			} catch (Exception ignore) {
			}

			// Step 2. write the client configuration descriptor
			boolean setDescValueEnNotiResult = Dsc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			TLog.e("***** " + ChcUuid + ".ClientConf.setValue: " + setDescValueEnNotiResult + " *****");
			boolean writeDescResult = Gatt.writeDescriptor(Dsc);
			TLog.e("***** " + ChcUuid + ".ClientConf.writeDescriptor: " + writeDescResult + " *****");
			try {
				Thread.sleep(200);
			} catch (Exception ignore) {
			}

			return setNotiResult && setDescValueEnNotiResult && writeDescResult;
		}

		return false;
	}

	@SuppressLint("NewApi")
	BluetoothGattCharacteristic BTLE_GetCharacteristic(BluetoothGatt Gatt, int iSvc, int iChc) {
		BluetoothGattService GetSvc = null;
		for (BluetoothGattService Svc : Gatt.getServices()) {
			String Uuid = Svc.getUuid().toString();
			int iSvcThis = (int) Long.parseLong(Uuid.substring(0, Uuid.indexOf('-')), 16);
			if (iSvcThis == iSvc) {
				GetSvc = Svc;
				break;
			}
		}
		
		if (GetSvc == null)
			throw new RuntimeException("LeSvc["+iSvc+"] not found");

		BluetoothGattCharacteristic GetChc = null;
		for (BluetoothGattCharacteristic Chc : GetSvc.getCharacteristics()) {
			String Uuid = Chc.getUuid().toString();
			int iChcThis = (int) Long.parseLong(Uuid.substring(0, Uuid.indexOf('-')), 16);
			if (iChcThis == iChc) {
				GetChc = Chc;
				break;
			}
		}
		
		if (GetChc == null)
			throw new RuntimeException("LeSvc["+iSvc+"]/LeChc["+iChc+"] not found");
		
		return GetChc;
	}
	
	@SuppressLint("NewApi")
	boolean BTLE_Recv(BluetoothGatt Gatt, int iSvc, int iChc) {
		BluetoothGattCharacteristic GetChc = BTLE_GetCharacteristic(Gatt, iSvc, iChc);
		boolean ret = Gatt.readCharacteristic(GetChc);
		if (!ret)
			TLog.i("***** readCharacteristic{"+iSvc+"/"+iChc+"} = "+ret+" *****");
		return ret;
	}
	
	@SuppressLint("NewApi")
	boolean BTLE_Send(BluetoothGatt Gatt, int iSvc, int iChc, byte[] Buf) {
		BluetoothGattCharacteristic GetChc = BTLE_GetCharacteristic(Gatt, iSvc, iChc);
		GetChc.setValue(Buf);
		boolean ret = Gatt.writeCharacteristic(GetChc);
		if (!ret)
			TLog.e("***** writeCharacteristic{"+iSvc+"/"+iChc+"} ["+Buf.length+"] = "+ret+" *****");
		return ret;
	}

	// ---------------------------------------------------- Send/Receive/Data/2
	
	void BTXLE_RecvFullyEx(int IDD, byte[] Buf, int Pos, int Len, long Timeout) throws Exception {
		// Waits until the LE buffer holds at least Len bytes, then copies them from its front and
		// keeps the rest: 12 pending with Len 9 copies 9 and keeps a new 3-byte buffer. The
		// timeout counts from the start of this call, and a slot that stops being Connected ends
		// the wait with "Connection closed".
		BlueInfo B = BT_GetInfo(IDD);
		
		long StartMs = System.currentTimeMillis();
		while (B.Connected) {
			synchronized (B.Sync) { // hold connection lock while extracting
				int Avl = B.GetLeRecvAvail();
				if (Avl >= Len) {
					// extract
					System.arraycopy(B.mLeRecvBuf, 0 , Buf, Pos, Len);
					// truncate
					if (B.mLeRecvBuf.length == Len)
						B.mLeRecvBuf = null;
					else {
						final int Rem = B.mLeRecvBuf.length - Len;
						byte[] RemBuf = new byte[Rem];
						System.arraycopy(B.mLeRecvBuf, Len, RemBuf, 0, Rem);
						B.mLeRecvBuf = RemBuf;
					}
					
					return;
				}
			}
			
			if ((System.currentTimeMillis() - StartMs) >= Timeout)
				throw new SocketTimeoutException("Bluetooth read timout (" + Timeout + "ms)");

			try {Thread.sleep(BT_RECV_SLEEP);}
			catch (Exception ign) {}
		}
		
		throw new Exception("Connection closed");
	}

	byte[] BTXLE_RecvFullyEx(int IDD, int Len, long Timeout) throws Exception {
		byte[] Buf = new byte[Len];
		BTXLE_RecvFullyEx(IDD, Buf, 0, Len, Timeout);
		return Buf;
	}

	/**
	 * Splits the data into writes of at most 20 bytes, e.g. a 45-byte packet goes out as 20, 20
	 * and 5, each retried every 50 ms until accepted. Each chunk uses the slot's current mLeGatt,
	 * and losing the connection part way throws after the loop.
	 */
	void BTXLE_SendFully(int IDD, byte[] Buf, int Pos, int Len) throws Exception {
		BlueInfo B = BT_GetInfo(IDD);
		while (B.Connected && (Len>0)) {
			final int i = Len>=20 ? 20 : Len;
			byte[] ThisBuf = new byte[i];
			System.arraycopy(Buf, Pos, ThisBuf, 0, i);
			while (B.Connected && !BTLE_Send(B.mLeGatt, FBL770.SerialService, FBL770.SerialWrite, ThisBuf))
				Thread.sleep(BT_RECV_SLEEP); // previous write still pending
			Pos += i;
			Len -= i;
		}

		if (!B.Connected)
			throw new Exception("Connection closed");
	}

	// *************************************************************************
	// Bluetooth LE
	// *************************************************************************
	byte[] BTXLE_RecvPacket(int IDD) throws Exception
	{
		// Same framing and checksum rules as BTX_RecvPacket, but bytes come from the notification
		// buffer through BTXLE_RecvFullyEx, so the 8 s limit applies to each field read from its
		// start rather than to idle gaps.
		final boolean USE_CKSUM = BlueInfo.IsEmg(IDD) ? false : true;
		final boolean IsPux = BlueInfo.IsPus(IDD)||BlueInfo.IsPul(IDD);
		
		byte[] datbuf;
		TLog.enter("BTX_RecvPacket", false);
		try {
			// re-sync if it is out of sync
			byte[] prefix = new byte[SIZE_PREFIX];
			while (prefix[0] != MAGIC)
				BTXLE_RecvFullyEx(IDD, prefix, 0, 1, BTX_READ_TIMOUT);

			BTXLE_RecvFullyEx(IDD, prefix, SIZE_MAGIC, SIZE_PKLEN, BTX_READ_TIMOUT);
			int SizePkt = DataUtils.GetHexInt(prefix,  SIZE_MAGIC, SIZE_PKLEN);

			int SizeDat = SizePkt - SIZE_PREFIX - (USE_CKSUM ? SIZE_CKSUM : 0);
			// A length field smaller than the header becomes zero data bytes, instead of a
			// negative array size.
			if (SizeDat < 0) SizeDat = 0;
			datbuf = BTXLE_RecvFullyEx(IDD, SizeDat, BTX_READ_TIMOUT);
			byte[] sumbuf = USE_CKSUM ? BTXLE_RecvFullyEx(IDD, SIZE_CKSUM, BTX_READ_TIMOUT) : null;

			byte CkSum = 0;
			for (int i = 0; i < SIZE_PREFIX; ++i)
				CkSum += prefix[i];
			for (int i = 0; i < SizeDat; ++i)
				CkSum += datbuf[i];

			boolean IsDataPacket;
			if (IsPux)
				IsDataPacket = datbuf.length > 0 && datbuf[0] == '!';
			else IsDataPacket = datbuf.length > 0 && datbuf[0] != '$';

			if ((datbuf.length <= 64) && !IsDataPacket)
				TLog.i("BTX: Rcvd " + datbuf.length + " bytes (" + new String(datbuf) + ")");

			if (USE_CKSUM) {
				byte RefCkSum = (byte) DataUtils.GetHexInt(sumbuf, 0, SIZE_CKSUM);
				if (CkSum != RefCkSum) {
					TLog.e("BTX: Invalid checksum");
					datbuf = null;
				}
			}

		} finally {
			TLog.leave();
		}
		return datbuf;
	}
	
	void BTXLE_SendPacket(int IDD, byte[] buf) throws Exception {
		BTXLE_SendPacket(IDD, buf, 0, buf.length);
	}

	void BTXLE_SendPacket(int IDD, byte[] buf, int pos, int len) throws Exception {
		TLog.enter("BTX_SendPacket");
		int SizePkt = SIZE_PREFIX + len + SIZE_CKSUM;
		try {
			byte[] prefix = new byte[SIZE_PREFIX];
			prefix[0] = MAGIC;
			Base16Crypto.EncodeInt(prefix, SIZE_MAGIC, SIZE_PKLEN, SizePkt, false);
			byte[] sumbuf = new byte[SIZE_CKSUM];

			byte CkSum = 0;
			for (int i = 0; i < SIZE_PREFIX; ++i)
				CkSum += prefix[i];
			for (int i = 0; i < len; ++i)
				CkSum += buf[pos + i];
			Base16Crypto.EncodeInt(sumbuf, 0, SIZE_CKSUM, CkSum, false);

			// Unlike the classic sender, the whole packet is built first and a carriage return
			// follows the checksum; BTXLE_SendFully then cuts it into LE-sized writes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(SizePkt);
			baos.write(prefix, 0, SIZE_PREFIX);
			baos.write(buf, pos, len);
			baos.write(sumbuf, 0, SIZE_CKSUM);
			baos.write(0xD);// CR
			baos.flush();

			byte[] pkt = baos.toByteArray();
			BTXLE_SendFully(IDD, pkt, 0, pkt.length);

			if (buf.length <= 32)
				TLog.i("BTX: Sent " + buf.length + " bytes (" + new String(buf) + ")");
			else
				TLog.i("BTX: Sent " + buf.length + " bytes");				
		} finally {
			TLog.leave();
		}
	}

	// *************************************************************************
	// Wi-Fi Sockets
	// *************************************************************************
	final HashMap<Socket, WifiSensorThread> WifiThreads = new HashMap<Socket, WifiSensorThread>();

	/**
	 * Guarded by WifiThreads, which is also the lock for the map of per-socket sensor threads.
	 */
	WifiServerThread WifiServer = null;
	static final int WifiPort = 9750;

	void Wifi_StartServer() {
		TLog.e("WIFI_SERVER: starting.");
		synchronized (WifiThreads) {
			// Starts at most one server. An IOException from creating it is logged and WifiServer
			// stays null, so a later call tries again.
			if (WifiServer == null) {
				try {
					WifiServer = new WifiServerThread(mActivity, WifiPort);
					WifiServer.start();
				} catch (IOException e) {
					TLog.logException(e);
				}
			}
		}
	}

	void Wifi_StopServer() {
		TLog.e("WIFI_SERVER: stopping.");
		WifiServerThread _WifiServer;
		synchronized (WifiThreads) {
			// The field is cleared under the lock but quit() is called after releasing it, so the
			// sensor threads can take WifiThreads while quit() waits for them.
			_WifiServer = WifiServer;
			WifiServer = null;
		}
		// quit() waits for the sensor threads, which take WifiThreads to remove themselves
		if (_WifiServer != null)
			_WifiServer.quit();
	}

	// ---------------------------------------------------- Receive-data-queue
	MyExecutor mExecutor;
	
	/**
	 * Set by OnClickExit on the first confirmed exit, so repeated choices post only one finish.
	 */
	private boolean mFinishing;

	// ---------------------------------------------------- Activity/4

	@SuppressLint("NewApi")
	private Runnable CheckOrientationAndCreateWindow = new Runnable() {
		@Override
		public void run() {
			// Re-posts itself every 50 ms until the measured visible frame matches
			// AWindow.WinLandscape, where width ≥ height counts as landscape, so the window is
			// built with the rotated size; 1080×1920 measured while landscape is wanted keeps
			// waiting. Once matched, the layout listener is removed.
			if (AWindow.WinLandscape == (mMeasuredW >= mMeasuredH)) {
				mLayoutCallback.removeListener();

				if (IsUnityActivity) {
					// In the Unity branch the player is shown full size first; OnUnityUpdate later
					// replaces it with the AWindow after 60 calls.
					UnityPlayer_Configure(true, 0, 0, mMeasuredW, mMeasuredH);
					mUnityPlayerScreen = true;
					
				} else {
					
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					mWindow = new AWindow(mActivity, mMeasuredW, mMeasuredH);
					mLayoutMain.addView(mWindow, lp);
				}
				
			} else {
				mLayoutMain.postDelayed(CheckOrientationAndCreateWindow, 50);
			}
		}
	};

	/**
	 * Records the visible display frame on every layout pass; removeListener picks the API 16
	 * method or the deprecated one by SDK level.
	 */
	class MyLayoutCallback implements ViewTreeObserver.OnGlobalLayoutListener {
		@SuppressWarnings("deprecation")
		private void removeListener_15() {
			mLayoutMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}

		@SuppressLint("NewApi")
		private void removeListener_16() {
			mLayoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}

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
			mLayoutMain.getWindowVisibleDisplayFrame(VisRect);
			mMeasuredW = VisRect.width();
			mMeasuredH = VisRect.height();
		}
	}

	public MainActivity() {
		// get class-name from the beginning
		ClassName = getClass().getSimpleName();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	void FinishActivity() {
		// Posting to mHandler lets dialog callbacks on any thread request the finish.
		mHandler.post(new Runnable() {@Override public void run() {
			mActivity.finish();
		}});
	}

	/** { show/hide unity-player withOUT-activity-pause} **/
	void UnityPlayer_Configure(boolean Show, int Left, int Top, int Right,
			int Bottom) {
		final String tag = "UPlayer_Config("+Show+") ";
		TLog.v(tag+"{");

		// Showing sizes the player to Right−Left by Bottom−Top at margins Left and Top, creating
		// and adding it on first use; later calls only re-show and resize it. Hiding makes it
		// invisible and pauses it but keeps it attached, so the next show resumes the same player.
		if (Show)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					Right - Left, Bottom
							- Top);
			lp.leftMargin = Left;
			lp.topMargin = Top;
			mUnityPlayerRect.set(Left, Top, Right, Bottom);
			
			if (mUnityPlayer == null) {
				TLog.v(tag+"allocating..");
				CreateUnityPlayer();
				
				mLayoutMain.addView(mUnityPlayer, lp);
				
				mUnityPlayer.setFocusable(false);
				mUnityPlayer.setFocusableInTouchMode(false);
				mUnityPlayer.windowFocusChanged(true);
				mUnityPlayer.resume();
				mUnityPlayerVisible = true;
				TLog.v(tag+"allocate done");

				
			} else {
				if (!mUnityPlayerVisible) {
					TLog.v(tag+"configuring visibility..");
					mUnityPlayer.windowFocusChanged(true);
					mUnityPlayer.resume();
					mUnityPlayer.setVisibility(View.VISIBLE);
					mUnityPlayerVisible = true;
					TLog.v(tag+"configure visibility done");
				}
				
				mUnityPlayer.setLayoutParams(lp);
			}
			
			// Only the first show sets the start time, so Iop_GetTime keeps one origin across hide
			// and show.
			if (mUnityPlayerStartTime == 0)
				mUnityPlayerStartTime = System.currentTimeMillis();


		} else {
			if (mUnityPlayerVisible) {
				mUnityPlayer.setVisibility(View.INVISIBLE);
				mUnityPlayer.pause();
				mUnityPlayer.windowFocusChanged(false);
				mUnityPlayerVisible = false;
			}
		}

		TLog.v(tag+"}");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Order matters: mHandler must exist before anything posts toasts or dialogs,
		// BT_Initialize before any slot lookup, and the layout listener before OnSelectAppMode
		// posts the orientation check that reads its measurements.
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

		mHandler = new Handler();
		// On false the activity is already finishing, and returning skips all later setup, so
		// mExecutor, mLayoutMain and the window stay null.
		if (!EnsureExternalStorage(true))
			return;

		Wake_Acquire();

		mActivity.getExternalFilesDir(null).mkdirs();
		mActivity.getExternalCacheDir().mkdirs();

		// create and register the screen receiver
		mReceiver = new ScreenReceiver(this, ScreenCb);
		mReceiver.Register();

		// initialize objects in toaster-helper
		AToast.Reset();
		
		// load the typeface only once
		if (mTypefaceB == null || mTypefaceB.get() == null)
			mTypefaceB = new WeakReference<Typeface>(Typeface.createFromAsset(mActivity.getAssets(), "D2Coding.ttc"));

		BT_Initialize();
		if (Config.BlueLe) {
			if (!BTLE_Init()) {
				return;
			}
		}
		
		mExecutor = new MyExecutor(mActivity);
		if (Config.WifiMod)
			Wifi_StartServer();
		
		mLayout = (FrameLayout) findViewById(android.R.id.content);
		mLayout.setBackgroundColor(Color.TRANSPARENT);//0x00000000
		if (IsUnityActivity) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);			
			mLayout2 = new RelativeLayout(mActivity);
			mLayout2.setBackgroundColor(Color.TRANSPARENT);//0x00000000
			mLayout.addView(mLayout2, lp);
			mLayoutMain = mLayout2;
			
		} else {
			mLayoutMain = mLayout;
		}
		mLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutCallback);

		(new File(Environment.getExternalStorageDirectory(), ADocx.RootPath())).mkdirs();
		OnSelectAppMode(Config.IdexBuild);
	}
	
	/**
	 * Puts the app into Idex landscape mode, requests sensor landscape, and starts the 50 ms
	 * orientation poll that creates the window.
	 */
	private void OnSelectAppMode(boolean IdexBuild) {
		ADocx.IdexMode = true;
		AWindow.SetWindowDirection(true);
		setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		mLayoutMain.postDelayed(CheckOrientationAndCreateWindow,50);
	}

	@Override
	protected void onDestroy() {
		// Tears down in order: screen wake, executor, Wi-Fi server, window, then the screen
		// receiver, skipping each one that onCreate did not create.
		TLog.enter(ClassName + ".onDestroy");
		try {
			Wake_Release();
			if (mExecutor != null) {
				mExecutor.OnDestroy();
			}
			if (Config.WifiMod)
				Wifi_StopServer();
			if (mWindow != null) {
				mWindow.OnDestroy();
			}

			if (mReceiver != null) {
				mReceiver.Unregister();
				mReceiver = null;
			}

			super.onDestroy();
		} catch (Exception e) {
			if (Config.logging)
				TLog.logException(e);
			ExceptionLogger.Log(mActivity, e);
		} finally {
			TLog.leave();
		}
	}

	@Override
	protected void onPause() {
		TLog.enter(ClassName + ".onPause");
		try {
			super.onPause();

			// Snoozes hint popups while the activity is in the background; onStart, onRestart,
			// onResume and DoResumeWork clear it again.
			mHintSnooze = true;
	
		} catch (Exception e) {
			if (Config.logging)
				TLog.logException(e);
			ExceptionLogger.Log(mActivity, e);
		} finally {
			TLog.leave();
		}
	}

	@Override
	protected void onResume() {
		TLog.enter(ClassName + ".onResume");
		try {
			super.onResume();

			mHintSnooze = false; // re-enable popup-hint-message
			// While the keyguard blocks input, resuming waits for ScreenCb.OnUserPresent;
			// otherwise the work resumes here.
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (keyguardManager.inKeyguardRestrictedInputMode()) {
				// wait until the user unlocks the screen
				mRestricted = true;

			} else {
				mRestricted = false;
				DoResumeWork(true);
			}

		} catch (Exception e) {
			if (Config.logging)
				TLog.logException(e);
			ExceptionLogger.Log(mActivity, e);
		} finally {
			TLog.leave();
		}
	}

	@Override
	protected void onStart() {
		TLog.enter(ClassName + ".onStart");
		try {
			super.onStart();
			// Called with false, so only the mount check and cache cleanup run here, not the space
			// check.
			if (!EnsureExternalStorage(false))
				return;

			mHintSnooze = false;

		} catch (Exception e) {
			if (Config.logging)
				TLog.logException(e);
			ExceptionLogger.Log(mActivity, e);
		} finally {
			TLog.leave();
		}
	}

	@Override
	protected void onStop() {
		TLog.enter(ClassName + ".onStop");
		try {
			super.onStop();
			// Pauses the executor and window and releases the screen wake; a screen-off event that
			// already paused them makes this a no-op apart from the release.
			DoPauseWork(true);

		} catch (Exception e) {
			if (Config.logging)
				TLog.logException(e);
			ExceptionLogger.Log(mActivity, e);
		} finally {
			TLog.leave();
		}
	}

	@Override
	protected void onRestart() {
		TLog.enter(ClassName + ".onRestart");
		try {
			super.onRestart();
			if (!EnsureExternalStorage(false))
				return;

			mHintSnooze = false;
			// onResume follows onRestart and calls DoResumeWork too; statePaused keeps the
			// executor and window from being resumed twice.
			DoResumeWork(true);

		} catch (Exception e) {
			if (Config.logging)
				TLog.logException(e);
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
	 * Back is ignored; leaving the app is offered through the dialog that ShowCustomDialog(-1)
	 * opens.
	 */
	@Override 
	public void onBackPressed() { }

	// ---------------------------------------------------- Event

	/**
	 * {pause the executor and window, and release the screen wake}
	 * 
	 */
	void DoPauseWork(boolean Event) {
		// The executor and window are paused once per resume because of statePaused, and only
		// after the window exists; the screen wake is released on every call. Event is passed on
		// to the window only.
		if (mWindow != null
				&& !statePaused) { // prevent any super-redundancy..
			statePaused = true;
			mExecutor.OnPause();
			mWindow.OnPause(Event);
		}
		mRestricted = false;
		Wake_Release();
	}

	/**
	 * {acquire the screen wake, and resume the executor and window}
	 * 
	 */
	void DoResumeWork(boolean Event) {
		mRestricted = false;
		mHintSnooze = false; // do popup again with hint!
		Wake_Acquire();

		if (mWindow != null
				&& statePaused) { // prevent any super-redundancy..
			statePaused = false;
			mExecutor.OnResume();
			mWindow.OnResume(true);
		}
	}

	/**
	 * {creating popup-dialog within/out view}
	 * 
	 */
	boolean PopupOpen;
	/**
	 * The caller's callbacks are kept here while PopupOpen is set, and the adapters below are what
	 * the dialogs actually call. Each show method returns false while a popup is open, so one
	 * dialog at a time is enforced.
	 */
	private TextDialog.OnSelectListener mTextDialog_OnSelectReal;
	private TextDialog.OnCancelListener mTextDialog_OnCancelReal;
	private YesNoDialog.OnSelectListener mYesNoDialog_OnClickReal;
	private SelectDialog.OnSelectListener mSelectDialog_OnClickSelectReal;
	private SelectDialog.OnCancelListener mSelectDialog_OnClickCancelReal;

	/**
	 * PopupOpen and both stored callbacks are cleared before the caller's callback runs, so that
	 * callback can open the next dialog; a second event after closing is ignored because PopupOpen
	 * is already false.
	 */
	private TextDialog.OnSelectListener mTextDialog_OnSelectAdapter = new TextDialog.OnSelectListener() {
		public void onSelect(String Text) {
			try {
				if (PopupOpen) {
					PopupOpen = false;
					TextDialog.OnSelectListener Cb = mTextDialog_OnSelectReal;

					mTextDialog_OnSelectReal = null;
					mTextDialog_OnCancelReal = null;
					if (Cb != null)
						Cb.onSelect(Text);
				}
			} catch (Exception e) {
				ExceptionLogger.Log(mActivity, e);
			}
		}
	};

	private TextDialog.OnCancelListener mTextDialog_OnCancelAdapter = new TextDialog.OnCancelListener() {
		public void onCancel() {
			try {
				if (PopupOpen) {
					PopupOpen = false;
					TextDialog.OnCancelListener Cb = mTextDialog_OnCancelReal;

					mTextDialog_OnSelectReal = null;
					mTextDialog_OnCancelReal = null;
					if (Cb != null)
						Cb.onCancel();
				}
			} catch (Exception e) {
				ExceptionLogger.Log(mActivity, e);
			}
		}
	};

	private YesNoDialog.OnSelectListener mYesNoDialog_OnClickAdapter = new YesNoDialog.OnSelectListener() {
		public void onSelect(boolean yes) {
			try {
				if (PopupOpen) {
					PopupOpen = false;
					YesNoDialog.OnSelectListener Cb = mYesNoDialog_OnClickReal;
					mYesNoDialog_OnClickReal = null;
					if (Cb != null)
						Cb.onSelect(yes);
				}
			} catch (Exception e) {
				ExceptionLogger.Log(mActivity, e);
			}
		}
	};

	private SelectDialog.OnSelectListener mSelectDialog_OnClickSelectAdapter = new SelectDialog.OnSelectListener() {
		public void onSelect(int Index, String Item) {
			try {
				if (PopupOpen) {
					PopupOpen = false;
					SelectDialog.OnSelectListener Cb = mSelectDialog_OnClickSelectReal;
					mSelectDialog_OnClickSelectReal = null;
					mSelectDialog_OnClickCancelReal = null;
					if (Cb != null)
						Cb.onSelect(Index, Item);
				}
			} catch (Exception e) {
				ExceptionLogger.Log(mActivity, e);
			}
		}
	};

	private SelectDialog.OnCancelListener mSelectDialog_OnClickCancelAdapter = new SelectDialog.OnCancelListener() {
		public void onCancel() {
			try {
				if (PopupOpen) {
					PopupOpen = false;
					SelectDialog.OnCancelListener Cb = mSelectDialog_OnClickCancelReal;
					mSelectDialog_OnClickSelectReal = null;
					mSelectDialog_OnClickCancelReal = null;
					if (Cb != null)
						Cb.onCancel();
				}
			} catch (Exception e) {
				ExceptionLogger.Log(mActivity, e);
			}
		}
	};

	boolean TextDialog(int Icon, String Title, String Message, String Text, int TypeFlags,
			TextDialog.OnSelectListener SelectCb, TextDialog.OnCancelListener CancelCb) {
		if (PopupOpen)
			return false;

		PopupOpen = true;

		mTextDialog_OnSelectReal = SelectCb;
		mTextDialog_OnCancelReal = CancelCb;

		TextDialog.OnSelectListener SelectAdapter = mTextDialog_OnSelectAdapter;
		// The cancel adapter is passed only when the caller gave a cancel callback; otherwise null
		// goes to TextDialog.show.
		TextDialog.OnCancelListener CancelAdapter = CancelCb == null ? null: mTextDialog_OnCancelAdapter;

		TextDialog.show(mActivity, mHandler, Icon, Title, Message, Text, TypeFlags, SelectAdapter, CancelAdapter);
		return true;
	}

	boolean TextDialog(int Icon, int Title, String Message, String Text, int TypeFlags,
			TextDialog.OnSelectListener SelectCb, TextDialog.OnCancelListener CancelCb) {
		if (PopupOpen)
			return false;

		PopupOpen = true;

		mTextDialog_OnSelectReal = SelectCb;
		mTextDialog_OnCancelReal = CancelCb;

		TextDialog.OnSelectListener SelectAdapter = mTextDialog_OnSelectAdapter;
		TextDialog.OnCancelListener CancelAdapter = CancelCb == null ? null : mTextDialog_OnCancelAdapter;

		TextDialog.show(mActivity, mHandler, Icon, Title, Message, Text, TypeFlags, SelectAdapter, CancelAdapter);
		return true;
	}

	boolean MessageDialog(int Icon, String Title, String Message, TextDialog.OnSelectListener SelectCb) {
		// Message dialogs have only a select callback; the select adapter clears both stored text
		// callbacks when it fires.
		if (PopupOpen)
			return false;

		PopupOpen = true;

		mTextDialog_OnSelectReal = SelectCb;
		TextDialog.OnSelectListener SelectAdapter = mTextDialog_OnSelectAdapter;
		TextDialog.showMessage(mActivity, mHandler, Icon, Title, Message, SelectAdapter);
		return true;
	}

	boolean MessageDialog(int Icon, int Title, String Message, TextDialog.OnSelectListener SelectCb) {
		if (PopupOpen)
			return false;

		PopupOpen = true;

		mTextDialog_OnSelectReal = SelectCb;
		TextDialog.OnSelectListener SelectAdapter = mTextDialog_OnSelectAdapter;
		TextDialog.showMessage(mActivity, mHandler, Icon, Title, Message, SelectAdapter);
		return true;
	}

	boolean YesNoDialogEx(int Icon, String Title, String Message, String TextYes, String TextNo, YesNoDialog.OnSelectListener SelectCb) {
		if (PopupOpen)
			return false;

		PopupOpen = true;

		mYesNoDialog_OnClickReal = SelectCb;
		YesNoDialog.OnSelectListener SelectAdapter = mYesNoDialog_OnClickAdapter;
		YesNoDialog.showEx(mActivity, mHandler, Icon, Title, Message, TextYes, TextNo, SelectAdapter);
		return true;
	}

	/**
	 * Null button texts are passed through to YesNoDialog.showEx.
	 */
	boolean YesNoDialog(int Icon, String Title, String Message, YesNoDialog.OnSelectListener SelectCb) {
		return YesNoDialogEx(Icon, Title, Message, null, null, SelectCb);
	}

	boolean YesNoDialogEx(int Icon, int Title, String Message, String TextYes, String TextNo, YesNoDialog.OnSelectListener SelectCb) {
		if (PopupOpen)
			return false;

		PopupOpen = true;

		mYesNoDialog_OnClickReal = SelectCb;
		YesNoDialog.OnSelectListener SelectAdapter = mYesNoDialog_OnClickAdapter;
		YesNoDialog.showEx(mActivity, mHandler, Icon, Title, Message, TextYes, TextNo, SelectAdapter);
		return true;
	}

	boolean YesNoDialog(int Icon, int Title, String Message, YesNoDialog.OnSelectListener SelectCb) {
		return YesNoDialogEx(Icon, Title, Message, null, null, SelectCb);
	}

	/**
	 * Flags goes to SelectDialog.show unchanged; the device and exit lists here pass 1, the short
	 * overload passes 0.
	 */
	boolean SelectDialog(String Title, ArrayList<String> Strings, int Flags, SelectDialog.OnSelectListener SelectCb, SelectDialog.OnCancelListener CancelCb) {
		if (PopupOpen)
			return false;

		PopupOpen = true;

		mSelectDialog_OnClickSelectReal = SelectCb;
		mSelectDialog_OnClickCancelReal = CancelCb;
		SelectDialog.OnSelectListener SelectAdapter = mSelectDialog_OnClickSelectAdapter;
		SelectDialog.OnCancelListener CancelAdapter = CancelCb == null ? null : mSelectDialog_OnClickCancelAdapter;
		SelectDialog.show(mActivity, mHandler, Title, Strings, Flags, SelectAdapter, CancelAdapter);
		return true;
	}
	
	/**
	 * Fixed switches read by ShowCustomDialog: the exit request uses a select list, and the
	 * return-to-main request skips confirmation.
	 */
	private boolean Main_IntentOnBack=true;
	private boolean Exec_IntentOnBack=false;
	private boolean Intent_UseSelect=true;
	
	boolean SelectDialog(String Title, ArrayList<String> Strings, SelectDialog.OnSelectListener SelectCb,
			SelectDialog.OnCancelListener CancelCb) {
		return SelectDialog(Title, Strings, 0, SelectCb, CancelCb);
	}

	/**
	 * -1 is the exit request and -2 the return-to-main request; any other id is only logged. With
	 * the current switches, -1 offers exit or screenshot and -2 calls OnClickMain at once, which
	 * disconnects every Bluetooth slot.
	 */
	void ShowCustomDialog(int id) {
		TLog.i("CUSTOM-DLG : " + id);
		if (id == -1) {
			if (Main_IntentOnBack) {
				if (Intent_UseSelect) {
					ArrayList<String> SelectValues = new ArrayList<String>();
					SelectValues.add("Exit the application");
					SelectValues.add("Save current screen");
					mActivity.SelectDialog("Select...", SelectValues, 1, OnSelectExit, OnCancelExit);
				}
				else {
					YesNoDialogEx(android.R.drawable.ic_dialog_alert,
							android.R.string.dialog_alert_title, "Exit?", "Exit", "Cancel", OnClickExit);					
				}
			} else {
				OnClickExit.onSelect(true);
			}
			
		} else if (id == -2) {
			if (Exec_IntentOnBack) {
				if (Intent_UseSelect) {
					ArrayList<String> SelectValues = new ArrayList<String>();
					SelectValues.add(getResources().getString(android.R.string.yes));
					mActivity.SelectDialog(null, SelectValues, 1, OnSelectMain, OnCancelMain);
				}
				else {
					YesNoDialogEx(android.R.drawable.ic_dialog_alert,
							null, null, getResources().getString(android.R.string.yes), getResources()
									.getString(android.R.string.no), OnClickMain);					
				}
			} else {
				OnClickMain.onSelect(true);
			}
			
		} else {
			TLog.v("Unknown Custom-Dialog: "+id);
		}
	}

	/** { play the notification sound and/or vibrate } **/
	void App_Notify(boolean Snd, long VibMs) {
		// Sound and vibration are independent, and a failure in either is logged without affecting
		// the other; VibMs of 0 or less skips vibration.
		Context aContext = mActivity.getApplicationContext();
		if (Snd) {
			try {
				Uri notification = RingtoneManager.getActualDefaultRingtoneUri(aContext, RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(aContext, notification);
				r.play();
			} catch (Exception e) {
				TLog.logException(e);
			}
		}
		if (VibMs > 0) {
			try {
				Vibrator v = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(VibMs);
			} catch (Exception e) {
				TLog.logException(e);
			}
		}
	}
	
	private YesNoDialog.OnSelectListener OnClickExit = new YesNoDialog.OnSelectListener() {
		public void onSelect(boolean yes) {
			// mFinishing makes the first "yes" the only one that posts a finish.
			if (yes && !mFinishing){
				mFinishing = true;
				mActivity.FinishActivity();
			}
		}
	};
	
	private YesNoDialog.OnSelectListener OnClickMain = new YesNoDialog.OnSelectListener() {
		public void onSelect(boolean yes) {
			// Confirming return-to-main disconnects every Bluetooth slot through BT_DisconnectAll.
			if (yes) {
				mActivity.BT_DisconnectAll();
			}
		}
	};

	/** { exit-dialog item indices } **/
	private static final int OnSelectExit_IdExit = 0;
	private static final int OnSelectExit_IdShot = 1;

	private SelectDialog.OnSelectListener OnSelectExit = new SelectDialog.OnSelectListener() {
		public void onSelect(int Index, String Item) {
			switch (Index) {
			case OnSelectExit_IdExit:
				OnClickExit.onSelect(true);
				break;
			case OnSelectExit_IdShot:
				if (mWindow != null) {
					// Calendar months start at 0, hence the +1; the name is the local date and
					// time as yyyyMMdd_HHmmss with a .png suffix, under the _Screenshots folder of
					// ADocx.RootPath().
					Calendar cal = Calendar.getInstance();
					int dateY = cal.get(Calendar.YEAR);
					int dateM = cal.get(Calendar.MONTH)+1;
					int dateD = cal.get(Calendar.DATE);
					int timeH = cal.get(Calendar.HOUR_OF_DAY);
					int timeM = cal.get(Calendar.MINUTE);
					int timeS = cal.get(Calendar.SECOND);
					String Filename = String.format("%04d%02d%02d_%02d%02d%02d.png", dateY, dateM, dateD, timeH, timeM, timeS);
					
					// Only the target file is set here, inside mWindow.mRenderLocker, so the
					// change is ordered against any code holding that lock; nothing happens while
					// no window exists.
					synchronized (mWindow.mRenderLocker) {
						mWindow.mScreenCaptureFile = new File(Environment.getExternalStorageDirectory(), ADocx.RootPath()+"_Screenshots/"+Filename);
					}
				}
				break;
			}
		}	
	};
	
	private SelectDialog.OnCancelListener OnCancelExit = new SelectDialog.OnCancelListener() {
		public void onCancel() { }
	};
	
	
	private SelectDialog.OnSelectListener OnSelectMain = new SelectDialog.OnSelectListener() {
		public void onSelect(int Index, String Item) {
			// The list holds one "yes" entry, so index 0 is the confirmation.
			if (Index == 0)
				OnClickMain.onSelect(true);
		}	
	};
	
	private SelectDialog.OnCancelListener OnCancelMain = new SelectDialog.OnCancelListener() {
		public void onCancel() { }
	};

	/**
	 * {no-op cancel listener}
	 * 
	 */
	SelectDialog.OnCancelListener SelectDialogOnCancelDummy = new SelectDialog.OnCancelListener() {
		@Override
		public void onCancel() {
		}
	};

	/**
	 * Model index sent to Unity; Iop_ModelIndex_Old starts at -32767, so the first Iop_SetupModel
	 * call always queues commands.
	 */
	int Iop_ModelIndex = 2;
	private int Iop_ModelIndex_Old = -32767;

	void Iop_SetupModel() {
		// Commands are queued only when the index changed, e.g. 2 and then 2 again queues once;
		// OnUnityUpdate hands them to Unity.
		if (Iop_ModelIndex_Old != Iop_ModelIndex) {
			Iop_ModelIndex_Old = Iop_ModelIndex;
			Iop_CmdStack.add("Model_SetActive#" + Iop_ModelIndex);
			Iop_CmdStack.add("Posture_Save");
		}
	}

	/**
	 * Orbit camera settings in degrees and scene units; Reset sets the center to (0,1,0), azimuth
	 * 180, distance 3, pitch 0 and ortho size 1.
	 */
	static class Iop_Camera {
		Iop_Camera() {
			Reset();
		}

		/**
		 * Invalidate fills every field with -32767, so Equals against any real camera fails and
		 * the first Iop_SetupCamera sends all three settings.
		 */
		Iop_Camera(boolean Invalidate) {
			Reset();
			if (Invalidate) {
				Arrays.fill(Center, -32767);
				AzimuthDeg = PitchDeg = Distance = OrthoSize = -32767;
			}
		}

		final float[] Center = new float[3];
		float AzimuthDeg, Distance, PitchDeg, OrthoSize;

		void Reset() {
			Center[0] = 0;
			Center[1] = 1;
			Center[2] = 0;
			AzimuthDeg = 180;
			Distance = 3;
			PitchDeg = 0;
			OrthoSize = 1;
		}

		void From(Iop_Camera Other) {
			System.arraycopy(Other.Center, 0, Center, 0, Center.length);
			AzimuthDeg = Other.AzimuthDeg;
			Distance = Other.Distance;
			PitchDeg = Other.PitchDeg;
			OrthoSize = Other.OrthoSize;
		}

		/**
		 * Compares floats exactly, so any change, however small, counts as different and is sent
		 * again.
		 */
		static boolean Equals(Iop_Camera c1, Iop_Camera c2) {
			return c1.AzimuthDeg == c2.AzimuthDeg && c1.Distance == c2.Distance
					&& c1.PitchDeg == c2.PitchDeg
					&& c1.OrthoSize == c2.OrthoSize
					&& Arrays.equals(c1.Center, c2.Center);
		}
	}

	final Iop_Camera Iop_Cam = new Iop_Camera();
	private final Iop_Camera Iop_Cam_Old = new Iop_Camera(true);

	void Iop_SetupCamera() {
		// Puts the camera on a sphere around Center: pitch splits Distance into height and
		// horizontal radius, azimuth splits that radius over X and Z, and each value is scaled by
		// 1000 to an integer. The defaults give position 0, 1000, −3000, orientation 0, 360000, 0
		// and ortho size 1000.
		if (!Iop_Camera.Equals(Iop_Cam, Iop_Cam_Old)) {
			synchronized (Iop_CmdStack) { // <-- Iop_Cam && Iop_Cam_Old, Iop_CmdStack
				Iop_Cam_Old.From(Iop_Cam);
				float PitchRad = Iop_Cam.PitchDeg * (float) (Math.PI / 180);
				float UnityOffY = Iop_Cam.Distance * (float) Math.sin(PitchRad);
				float UnityAzimuthRadius = Iop_Cam.Distance * (float) Math.cos(PitchRad);
				float AzimuthRad = Iop_Cam.AzimuthDeg * (float) (Math.PI / 180);
				float UnityOffX = UnityAzimuthRadius * (float) Math.sin(AzimuthRad);
				float UnityOffZ = UnityAzimuthRadius * (float) Math.cos(AzimuthRad);
				int UnityCamPosXi = Math.round((Iop_Cam.Center[0] + UnityOffX) * Iop_FScale);
				int UnityCamPosYi = Math.round((Iop_Cam.Center[1] + UnityOffY) * Iop_FScale);
				int UnityCamPosZi = Math.round((Iop_Cam.Center[2] + UnityOffZ) * Iop_FScale);
				Iop_CmdStack.add("Camera_SetPosition#" + UnityCamPosXi + "#" + UnityCamPosYi + "#" + UnityCamPosZi);
				int UnityCamOriXi = Math.round(Iop_Cam.PitchDeg * Iop_FScale);
				int UnityCamOriYi = Math.round((Iop_Cam.AzimuthDeg + 180) * Iop_FScale);
				Iop_CmdStack.add("Camera_SetOrientation#" + UnityCamOriXi + "#" + UnityCamOriYi + "#0");
				int UnityCamOrthoSizei = Math.round(Iop_Cam.OrthoSize * Iop_FScale);
				Iop_CmdStack.add("Camera_SetOrthoSize#" + UnityCamOrthoSizei);
			}
		}
	}

	/** {fixed-point scale for unity commands} */
	static final int Iop_FScale = 1000;

	// ------------------------------------------------- UnityPlayerActivity-related
	
	final ArrayList<String> Iop_CmdStack = new ArrayList<String>();

	/**
	 * Returns one queued command per call, the one at index NumCmds. At NumCmds 0 the queue is
	 * refilled first, from the diagnosis view or with the fixed main camera. Once NumCmds reaches
	 * the queue size the queue is cleared and an empty string returned: with nothing else queued
	 * and the model unchanged, calls 0, 1 and 2 return the camera commands and call 3 returns "".
	 */
	public String OnUnityUpdate(int NumCmds)
	{
		if (mUnityPlayerScreen) {
			// Runs once, because the flag is cleared at 60. The swap is posted 100 ms later to
			// mHandler's thread, where it hides the player and adds the AWindow, sized to the
			// measured layout, on top.
			if (++mNumFramesAfterBoot >= 60) {
				mUnityPlayerScreen = false;
				
				mMeasuredW = mLayoutMain.getWidth();
				mMeasuredH = mLayoutMain.getHeight();
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						UnityPlayer_Configure(false, 0, 0, 0, 0);
						
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						mWindow = new AWindow(mActivity, mMeasuredW, mMeasuredH);
						mWindow.setZOrderOnTop(true);
						mLayoutMain.addView(mWindow, lp);
					}
				}, 100L);
			}
		}
		
		synchronized (Iop_CmdStack) {
			try {
				if (NumCmds == 0)
				{
					Iop_GetTime();
					AViewIdex Idex = mWindow == null ? null : (AViewIdex)mWindow.View_FindView(0);
					if (Idex != null && Idex.mUnityFragDiag != null)
					{ // diagnosis
						Idex.mUnityFragDiag.OnUnityUpdate();
						
					} else
					{ // main&misc
						Iop_SetupModel();
						Iop_CmdStack.add("Camera_SetPosition#0#0#5000");
						Iop_CmdStack.add("Camera_SetOrientation#0#0#0");
						Iop_CmdStack.add("Camera_SetOrthoSize#1000");
					}
				}
				
				int NumStackItems = Iop_CmdStack.size();
				if (NumCmds < NumStackItems)
					return Iop_CmdStack.get(NumCmds);
				
				if (NumStackItems > 0)
					Iop_CmdStack.clear();
				return "";
				
			} catch (Exception e) {
				TLog.logException(e);
				Iop_CmdStack.clear();
			}
		}
		return "";
	}
	
	/** { get elapsed time since unity-player start [secs+frac] } **/
	float Iop_GetTime() {
		// 2345 ms since the start gives 2 + 345 × 0.001 = 2.345 seconds.
		long Ms = System.currentTimeMillis() - mUnityPlayerStartTime;
		return (int) (Ms / 1000) + (int) (Ms % 1000) * 0.001f;
	}
	
	// -------------------------------------------------- UnityPlayerActivity-related
}
