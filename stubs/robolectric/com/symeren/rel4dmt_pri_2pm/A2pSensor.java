package com.symeren.rel4dmt_pri_2pm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an A2P sensor (two-port pressure; the real one can't be had here): a plain Bluetooth
 * device under Robolectric, bonded to the adapter. The app's RFCOMM socket to it is a
 * ShadowBluetoothSocket whose feeder and sink carry the app's BTX frames ('#', 8 hex digits of
 * packet length, data, 2 hex digits of checksum). It answers Pux_Dev's commands: "0" to RTM_BEG,
 * RTM_END, REC_END and UPDATE_MS, its status to GET_STA. While running (RTM_BEG to RTM_END) it sends
 * a '!' data frame each update period (250 ms) carrying the Lt and Rt pressures of its next line
 * (from the first again after the last). Robolectric hands every device one shared socket, so the
 * shadow Link (@Config shadows) gives each connect a new socket of the device's own.
 */
class A2pSensor
{
	/** Vdd1 mV: Pux_Dev takes V1 * 382.5 / Vdd1, so 3825 mV makes a pressure V1 / 10. */
	static final int VDD_MV = 3825;
	/** Battery mV: Pux_Dev maps 3600..4100 mV to 0..100 %. */
	static final int BATTERY_MV = 4000;

	static final Map<String, A2pSensor> BONDED = new ConcurrentHashMap<>();

	final String mAddr, mName;
	final List<float[]> mLines = new ArrayList<>();
	volatile BluetoothSocket mSocket;
	/** The update period UPDATE_MS set. */
	volatile int mPeriodMs = 250;

	/** Sensor n (from 1) with the pressures of lines "Lt Rt". */
	A2pSensor(int n, List<String> lines)
	{
		mAddr = String.format("00:A2:00:00:00:%02X", n);
		mName = "A2P sensor " + n;
		for (String line : lines)
			if (!line.trim().isEmpty()) {
				String[] v = line.trim().split("\\s+");
				mLines.add(new float[] { Float.parseFloat(v[0]), Float.parseFloat(v[1]) });
			}
	}

	/** Makes this sensor a bonded device of the adapter. */
	BluetoothDevice bond()
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddr);
		shadowOf(device).setName(mName);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		BONDED.put(mAddr, this);
		return device;
	}

	/** A new socket to this sensor; the sensor serves it on a thread of its own until it closes. */
	BluetoothSocket open()
	{
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket s = shadowOf(socket);
		mSocket = socket;
		new Thread(() -> serve(socket, s.getOutputStreamSink(), s.getInputStreamFeeder()), mName).start();
		return socket;
	}

	/** The reply to a command's data, null for none. */
	String answer(String cmd)
	{
		if (cmd.equals(Pux_Dev.PUX_HCMD_GET_STA))
			return "00" + "00000000" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%08x", mPeriodMs);
		return "0";
	}

	/** A BTX frame of data. */
	byte[] frame(String data)
	{
		String s = "#" + String.format("%08x", data.length() + 11) + data;
		int sum = 0;
		for (byte b : s.getBytes(StandardCharsets.US_ASCII))
			sum += b;
		return (s + String.format("%02x", sum & 0xFF)).getBytes(StandardCharsets.US_ASCII);
	}

	/** A data frame: fields Vdd1 [1] and battery [3] in mV, then V0, V1 of Lt and of Rt (V1 = pressure x 10). */
	String data(float[] line)
	{
		StringBuilder d = new StringBuilder("!").append(String.format("%04x%04x%04x%04x", 0, VDD_MV, 0, BATTERY_MV));
		for (float p : line)
			d.append(String.format("%04x%04x", 0, Math.max(0, Math.min(0xFFFF, Math.round(p * VDD_MV / 382.5f)))));
		return d.toString();
	}

	private void serve(BluetoothSocket socket, InputStream in, OutputStream out)
	{
		StringBuilder rx = new StringBuilder();
		boolean running = false, connected = false;
		int next = 0;
		long due = 0;
		try {
			while (mSocket == socket && !(connected && !socket.isConnected())) {
				connected |= socket.isConnected();
				byte[] b = new byte[in.available()];
				if (b.length > 0)
					rx.append(new String(b, 0, in.read(b), StandardCharsets.US_ASCII));
				// Each whole frame: '#', 8 hex digits of its length, data, 2 of checksum.
				for (int end; rx.indexOf("#") == 0 && rx.length() >= 9 && rx.length() >= (end = Integer.parseInt(rx.substring(1, 9), 16)); ) {
					String cmd = rx.substring(9, end - 2);
					rx.delete(0, end);
					if (cmd.startsWith(Pux_Dev.PUX_HCMD_UPDATE_MS + "_"))
						mPeriodMs = Integer.parseInt(cmd.substring(3), 16);
					String reply = answer(cmd);
					if (reply != null)
						send(out, frame(reply));
					if (cmd.equals(Pux_Dev.PUX_HCMD_RTM_END))
						running = false;
					else if (cmd.equals(Pux_Dev.PUX_HCMD_RTM_BEG)) {
						running = true;
						next = 0;
						due = System.currentTimeMillis();
					}
				}
				if (running && !mLines.isEmpty() && System.currentTimeMillis() >= due) {
					if (send(out, frame(data(mLines.get(next % mLines.size())))))
						next++;
					due += mPeriodMs;
				}
				Thread.sleep(10);
			}
		}
		catch (IOException | InterruptedException e) {
			// the app closed the link
		}
	}

	/** False if the app's reading thread is gone for now (a pipe knows its last reader); the frame waits. */
	private static boolean send(OutputStream out, byte[] frame) throws IOException
	{
		try {
			out.write(frame);
			return true;
		}
		catch (IOException e) {
			if ("Pipe closed".equals(e.getMessage()))
				throw e;
			return false;
		}
	}

	/** Robolectric's BluetoothDevice shadow, except that a bonded sensor's socket is its own. */
	@Implements(BluetoothDevice.class)
	public static class Link extends ShadowBluetoothDevice
	{
		@RealObject BluetoothDevice mDevice;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(java.util.UUID uuid) throws IOException
		{
			A2pSensor sensor = BONDED.get(mDevice.getAddress());
			return sensor != null ? sensor.open() : super.createRfcommSocketToServiceRecord(uuid);
		}
	}
}
