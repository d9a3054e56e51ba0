/*
 * Listens on a port and starts a WifiSensorThread for each accepted socket, registering it in the
 * shared WifiThreads map keyed by that socket. Timeouts on accept and on client sockets let the
 * loop recheck its flag and let sensor threads wake up. quit clears the flag, stops registered
 * sensor threads until the map is empty, then closes the server socket.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

class WifiServerThread extends Thread
{
	private ServerSocket server;
	private int ServerPort;
	private volatile Boolean loop;
	private MainActivity mActivity;
	private Handler mHandler;

	public WifiServerThread(MainActivity _Activity, int port) throws IOException
	{
		mActivity = _Activity;
		mHandler = mActivity.mHandler;

		synchronized (mActivity.WifiThreads)
		{
			ServerPort = port;
			server = new ServerSocket(ServerPort);
			// accept wakes every 3000 ms so a cleared loop flag is noticed.
			server.setSoTimeout(3000);
			// Any entries left from an earlier server are dropped.
			mActivity.WifiThreads.clear();
			loop = true;
		}
	}

	public void run()
	{
		Toaster.Show(mActivity, mHandler, "서버 시작, 포트=" + ServerPort, false);

		while (loop)
		{
			try
			{
				Socket sock = server.accept();
				sock.setSoTimeout(3000);

				WifiSensorThread thread = new WifiSensorThread(mActivity, sock);

				synchronized (mActivity.WifiThreads)
				{
					// The thread is registered before it starts, so its first membership check in
					// run passes.
					mActivity.WifiThreads.put(sock, thread);
				}

				thread.start();
			} catch (InterruptedIOException e)
			{
				// accept 타임아웃: 계속 대기
			} catch (IOException e)
			{
				// Any other I/O failure, such as accept on a closed server socket, ends the loop.
				TLog.logException(e);
				break;
			}
		}

		WifiSensorThread[] threads;
		synchronized (mActivity.WifiThreads)
		{
			Utils.ForceClose(server);
			server = null;
			// The threads are copied out under the lock and stopped outside it.
			threads = mActivity.WifiThreads.values().toArray(new WifiSensorThread[0]);
			mActivity.WifiThreads.clear();
		}

		for (WifiSensorThread t : threads)
		{
			t.quit();
			t.interrupt();
		}

		Toaster.Show(mActivity, mHandler, "서버 종료", false);
	}

	public void quit()
	{
		loop = false;

		// Relies on each sensor thread's finally block removing its own socket, which is what
		// eventually empties the map.
		while (true)
		{
			WifiSensorThread t;

			synchronized (mActivity.WifiThreads)
			{
				int NumThreads = mActivity.WifiThreads.size();
				if (NumThreads == 0)
				{
					break;
				}

				Socket sock = mActivity.WifiThreads.keySet().iterator().next();
				t = mActivity.WifiThreads.get(sock);
			}

			t.quit();
			t.interrupt();
			// Waits a second before checking again while the thread is still finishing.
			if (t.isAlive())
			{
				SystemClock.sleep(1000L);
			}
		}

		synchronized (mActivity.WifiThreads)
		{
			if (server != null)
			{
				ServerSocket _server = server;
				server = null;
				Utils.ForceClose(_server);
			}
		}
	}
}
