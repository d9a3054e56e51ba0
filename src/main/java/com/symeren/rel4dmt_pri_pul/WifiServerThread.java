/*
 * Accepts sensor connections on a TCP port and starts one WifiSensorThread per socket. Each thread
 * is put in mActivity.WifiThreads before it starts, since a sensor thread stops as soon as it is
 * not mapped to its own socket. The 3-second accept timeout lets run() recheck loop; when the loop
 * ends, run() closes the server, snapshots and clears the map and stops every sensor thread.
 * quit() stops threads one at a time until the map is empty and then closes the server socket.
 */
package com.symeren.rel4dmt_pri_pul;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

class WifiServerThread extends Thread {
	private MainActivity mActivity;
	private Handler mHandler;
	private volatile Boolean loop;

	private int ServerPort;

	private ServerSocket server;
	
	public WifiServerThread(MainActivity _Activity, int port) throws IOException {
		mActivity = _Activity;
		mHandler = mActivity.mHandler;
		synchronized (mActivity.WifiThreads) {
			this.ServerPort = port;
			this.server = new ServerSocket(ServerPort);
			this.server.setSoTimeout(3000);
	
			mActivity.WifiThreads.clear();
	
			loop = true;
		}
	}

	@Override public void run() {
		Toaster.Show(mActivity, mHandler, "서버 시작, 포트=" + ServerPort, false);
		while (loop) {
			try {
				Socket sock = server.accept();
				// Sensor threads use each read timeout to notice a silent data stream.
				sock.setSoTimeout(3000);
				WifiSensorThread thread = new WifiSensorThread(mActivity, sock);
				synchronized (mActivity.WifiThreads) {
					mActivity.WifiThreads.put(sock, thread);
				}
				thread.start();
			} catch (InterruptedIOException e) { continue; }
			catch (IOException e) { TLog.logException(e); break; }
		}
		WifiSensorThread[] threads;
		synchronized (mActivity.WifiThreads) { 
			Utils.ForceClose(this.server); this.server = null;
			threads = mActivity.WifiThreads.values().toArray(new WifiSensorThread[0]);
			mActivity.WifiThreads.clear();
		}
		for (WifiSensorThread t : threads) { t.quit(); t.interrupt(); }
		Toaster.Show(mActivity, mHandler, "서버 종료", false);
	}

	public void quit() {
		loop = false;
		while (true) {
			int NumThreads;
			WifiSensorThread t;
			synchronized (mActivity.WifiThreads) {
				if ((NumThreads = mActivity.WifiThreads.size()) == 0) { break; }
				Socket sock = mActivity.WifiThreads.keySet().iterator().next();
				t = mActivity.WifiThreads.get(sock);
			}
			t.quit();
			t.interrupt();
			// The loop ends only when every sensor thread's finally block has removed its entry;
			// the sleep gives a live thread time to do so.
			if (t.isAlive()) { SystemClock.sleep(1000); }
		}
		synchronized (mActivity.WifiThreads) {
			if (this.server != null) { 
				ServerSocket _server = this.server; this.server = null; 
				Utils.ForceClose(_server); 
			} 
		}
	}
}
