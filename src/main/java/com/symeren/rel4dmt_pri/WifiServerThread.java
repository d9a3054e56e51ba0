/*
 * Accepts TCP connections on one port and, for each socket, registers a new WifiSensorThread in
 * mActivity.WifiThreads before starting it. Accepts and reads both time out after 3 s, so the loop
 * rechecks its flag and the sensor threads can resend acks. When the loop ends, it closes the
 * server, empties the registry and stops every sensor thread; quit stops them from another thread.
 */
package com.symeren.rel4dmt_pri;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

// TCP / IP 포트를 수신하고, 연결된 클라이언트마다 WifiSensorThread를 실행한다.
class WifiServerThread extends Thread 
{
	private MainActivity mActivity;
	private ServerSocket server;
	private Handler mHandler;
	private int ServerPort;
	/**
	 * Volatile, so a quit from another thread is seen by the accept loop.
	 */
	private volatile Boolean loop;

	public WifiServerThread(MainActivity _Activity, int port) throws IOException {
		mActivity = _Activity;
		mHandler = mActivity.mHandler;
		synchronized (mActivity.WifiThreads) {
			ServerPort = port;
			server = new ServerSocket(ServerPort);
			// The accept timeout lets the loop notice loop=false within 3 s.
			server.setSoTimeout(3000);
			// Entries from an earlier server are dropped.
			mActivity.WifiThreads.clear();
			loop = true;
		}
	}

	// 쓰레드로 실행 
	@Override
	public void run() 
	{
		Toaster.Show(mActivity, mHandler, "서버 시작, 포트=" + ServerPort, false);

		while (loop) {
			// An accept timeout is an InterruptedIOException and is ignored; any other IOException
			// ends the server.
			try {
				Socket sock = server.accept();
				sock.setSoTimeout(3000);

				WifiSensorThread thread = new WifiSensorThread(mActivity, sock);
				synchronized (mActivity.WifiThreads) {
					// Registered before start, because the sensor thread's first registry check
					// would otherwise end it at once.
					mActivity.WifiThreads.put(sock, thread);
				}
				//accept 받으면 WifiSensorThread를 생성하고 WifiThreads 해시맵에 저장한다
				thread.start();

			} catch (InterruptedIOException e) {

			} catch (IOException e) {

				TLog.logException(e);
				break;
			}
		}

		WifiSensorThread[] threads;
		// The snapshot is taken under the lock, but threads are stopped outside it, because their
		// finally blocks need the lock to remove themselves.
		synchronized (mActivity.WifiThreads) {
			Utils.ForceClose(server);
			server = null;
			threads = mActivity.WifiThreads.values().toArray(new WifiSensorThread[0]);
			mActivity.WifiThreads.clear();
		}

		for (WifiSensorThread t : threads) {
			t.quit();
			t.interrupt();
		}

		Toaster.Show(mActivity, mHandler, "서버 종료", false);
	}

	// 모든 센서 쓰레드를 종료시킨 뒤 서버 소켓을 닫는다.
	public void quit() 
	{
		// Takes one entry at a time; each stopped thread removes its own entry, so the loop ends
		// when the map is empty, sleeping 1 s while a thread is still alive.
		loop = false;

		for (;;) 
		{
			WifiSensorThread t;
			synchronized (mActivity.WifiThreads) 
			{
				int NumThreads = mActivity.WifiThreads.size();
				if (NumThreads == 0) 
					break;
				
				Socket sock = mActivity.WifiThreads.keySet().iterator().next();
				t = mActivity.WifiThreads.get(sock);
			}

			t.quit();
			t.interrupt();
			if (t.isAlive()) 
				SystemClock.sleep(1000);
		}

		synchronized (mActivity.WifiThreads) 
		{
			// Nulled before closing, so run and quit never close it twice.
			if (server != null) 
			{
				ServerSocket _server = server;
				server = null;
				Utils.ForceClose(_server);
			}
		}
	}
}
