/*
 * Holds the connection state of one Bluetooth device: target identifiers, server and client
 * sockets with their streams, and LE GATT progress with a receive buffer. Static helpers pack a
 * device class into bits 8..15 and an index into bits 0..7 of an IDD, and test which class an IDD
 * belongs to.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

//========================================================================

class BlueInfo
{
	int IDD;

	// MakeIdd(DClass, DIndex): class in bits 8..15, index in bits 0..7
	static final int IddBaseMon = 0;
	static final int IddBaseEmg = 256;
	static final int IddBasePus = 512;
	static final int IddBasePul = 768;

	static final int ClassMon = 0;
	static final int ClassEmg = 1;
	static final int ClassPus = 2;
	static final int ClassPul = 3;

	static int MakeIdd(int DClass, int DIndex) { return (DClass << 8) + DIndex; }
	static int IddClass(int Idd) { return (Idd >>> 8) & 0xFF; }
	static int IddIndex(int Idd) { return Idd & 0xFF; }
	/**
	 * Casting to byte keeps bits 8..15. Mon and Emg accept indexes 0..7, Pus and Pul accept 0..5;
	 * e.g. MakeIdd(2, 3) = 515 passes IsPus.
	 */
	static boolean IsMon(int Idd) { return (byte)(Idd >>> 8) == 0 && IddIndex(Idd) < 8; }
	static boolean IsEmg(int Idd) { return (byte)(Idd >>> 8) == 1 && IddIndex(Idd) < 8; }
	static boolean IsPus(int Idd) { return (byte)(Idd >>> 8) == 2 && IddIndex(Idd) < 6; }
	static boolean IsPul(int Idd) { return (byte)(Idd >>> 8) == 3 && IddIndex(Idd) < 6; }
	static boolean IsPux(int Idd) { return IsPus(Idd) || IsPul(Idd); }

	/**
	 * Masking with -2 clears bit 0, e.g. 257 (Emg index 1) maps to 256 (Emg index 0). Ids of other
	 * classes pass through unchanged.
	 */
	static int GetHardwareIdd(int Idd) { return IsEmg(Idd) ? (Idd & -2) : Idd; }

	/**
	 * Sync is the instance itself, so locking on Sync is the same as synchronizing on this object.
	 */
	final Object Sync = this;

	// Client Mode
	String ClientTargetAddr = "---";
	String ClientTargetName = "---";

	// Server Mode
	BluetoothServerSocket ServerSocket;

	boolean ServerMode;

	// Conn Mode
	BluetoothDevice RemoteDevice;
	BluetoothSocket Socket;
	InputStream bt_is;
	OutputStream bt_os;
	boolean Connected;
	boolean EverSucceededToConnect;
	boolean InProgress;
	MainActivity.BT_ConnectListener Listener;

	// LE mode
	BluetoothGatt mLeGatt;
	MainActivity.BTLE_ConnStep mLeConnStep = MainActivity.BTLE_ConnStep.Disconnected;

	boolean mLeReading;
	byte[] mLeRecvBuf;

	//====================================================================
	BlueInfo(int IDD)
	{
		this.IDD = IDD;
	}

	//====================================================================
	void ResetLeAttrs()
	{
		// Dropping the buffer makes GetLeRecvAvail report 0 afterwards.
		mLeReading = false;
		mLeRecvBuf = null;
	}

	//====================================================================
	int GetLeRecvAvail()
	{
		synchronized (Sync) {
			// A null buffer counts as nothing available rather than an error.
			return mLeRecvBuf == null ? 0 : mLeRecvBuf.length;
		}
	}
}

//========================================================================
