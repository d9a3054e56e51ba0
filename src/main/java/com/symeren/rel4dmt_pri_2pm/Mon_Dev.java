package com.symeren.rel4dmt_pri_2pm;

import java.io.InterruptedIOException;

/**
 * Motion device. Each sample is 9 values (accelerometer, gyroscope, magnetometer) for its one
 * sensor. They feed the AHRS filters, and the Euler angles of the filter that
 * MyExecutor.Mon_AHRS_System picks go into AllEulerQueue as {yaw, pitch, roll, tick}.
 */
class Mon_Dev extends Base_Dev {
	static final int NumValues = 9;
	static final int EulerQueueSize = 100;
	static final float MagCalPreFilterCoeff = 0.25f;

	// Commands are ASCII in BTX frames, numbered like Pux_Dev's; replies start with '$'.
	static final String Mon_BtCmdRtmBeg = String.format("%02x", 3);
	static final String Mon_BtCmdRtmEnd = String.format("%02x", 4);
	static final String Mon_BtCmdUpdateMs = String.format("%02x", 5);
	static final String Mon_BtCmdSetCfg = String.format("%02x", 6);
	static final String Mon_BtCmdMagCal = String.format("%02x", 7);
	static final String Mon_BtAck = "$0";

	Mon_Cfg Cfg = new Mon_Cfg();
	final MCal Cal = new MCal();
	final CustomAHRS[] AllAHRS_Custom = new CustomAHRS[MyExecutor.Mon_NumSensor];
	final MahonyAHRS[] AllAHRS_Mahony = new MahonyAHRS[MyExecutor.Mon_NumSensor];
	final MadgwickAHRS[] AllAHRS_Madgwick = new MadgwickAHRS[MyExecutor.Mon_NumSensor];
	/**
	 * Readers lock the array itself.
	 */
	final RingPool[] AllEulerQueue = new RingPool[MyExecutor.Mon_NumSensor];
	MonDat Dat = new MonDat();

	DataPumper mPumper;

	static class MonDat {
		/**
		 * Laid out as Emg_Dev's; only Stats_SpsIdx (1), samples per second, is kept.
		 */
		final float[] Stats_Values = new float[Emg_Dev.Stats_NumIdx];
		int NumSamples; // the tick of the next sample
		int Stats_NumSamples;
		long Stats_PrevMs;
	}

	Mon_Dev(MainActivity _Activity, int D) {
		super(_Activity, D, "M[" + (D + 1) + "]");
		for (int S = 0; S < MyExecutor.Mon_NumSensor; S++)
			AllEulerQueue[S] = new RingPool(EulerQueueSize);
		AHRS_Init();
	}

	private void AHRS_Init() {
		float SampleFreq = Mon_Cfg.SamplingFreqs[Cfg.Values[1]];
		for (int S = 0; S < MyExecutor.Mon_NumSensor; S++) {
			AllAHRS_Custom[S] = new CustomAHRS(MyExecutor.CustomAHRS_Coeff);
			AllAHRS_Mahony[S] = new MahonyAHRS(SampleFreq, MyExecutor.MahonyAHRS_Kp, MyExecutor.MahonyAHRS_Ki);
			AllAHRS_Madgwick[S] = new MadgwickAHRS(SampleFreq, 0.1f);
		}
	}

	private int SampleMs() {
		return Math.round(1000 / Mon_Cfg.SamplingFreqs[Cfg.Values[1]]);
	}

	@Override
	void ClearQueue() {
		synchronized (AllEulerQueue) {
			for (RingPool Q : AllEulerQueue)
				Q.Clear();
		}
	}

	@Override
	void ResetData() {
		ClearQueue();
		Dat = new MonDat();
	}

	@Override
	void OnStop() {
		super.OnStop();
		mPumper = null;
	}

	@Override
	void OnConnect(boolean Connected) {
		if (Connected) {
			String Tag = LogName + ".OnConnect: ";
			String LogMsg;
			// Streaming ends before the device takes the config and report interval, as in Pux_Dev.
			if (!BtCommand(Mon_BtCmdRtmEnd, false))
				LogMsg = Tag + "Stop: failed";
			else if (!Cfg_Set(Cfg))
				LogMsg = Tag + "Cfg: failed";
			else {
				Cfg_SetNewReportMsDesired();
				LogMsg = Tag + (Start() ? "Start: success" : "Start: failed");
			}
			TLog.i(LogMsg);
			Toaster.Show(mActivity, mHandler, LogMsg, false);
		} else {
			Toaster.Show(mActivity, mHandler, RSTR.ConnectionFailed, false);
		}
	}

	@Override
	boolean Start() {
		boolean started = false;
		String Tag = LogName + ".Start: ";
		TLog.i(Tag + "Starting...");
		synchronized (BtSync) {
			// A running flag with no pumper is stale, so it is cleared to let Start proceed.
			if (mRunning && (mPumper == null))
				mRunning = false;
		}

		// In WiFi mode the connection and running checks are skipped and no RTM_BEG is sent.
		if (!Config.WifiMod && !GetBlueInfo().Connected)
			TLog.e(Tag + "No connection.");
		else if (!Config.WifiMod && mRunning) {
			TLog.e(Tag + "Already running.");
			started = true;
		} else {
			synchronized (BtSync) {
				if (!Config.WifiMod && !BtCommand(Mon_BtCmdRtmBeg, false))
					TLog.e(Tag + "Start Error.");
				else {
					mExecutor.All_InitDataAndVars(IDD);
					mRunning = true;
					StartMs = System.currentTimeMillis();
					// The new pumper replaces any old one, which exits once it sees mPumper != this.
					mPumper = new DataPumper();
					new Thread(mPumper).start();
					TLog.i(Tag + "Started.");
					started = true;
				}
			}
		}
		return started;
	}

	@Override
	void Stop() {
		String Tag = LogName + ".Stop: ";
		TLog.i(Tag + "Terminating...");
		if (!mRunning)
			TLog.e(Tag + "Not running.");
		else {
			// mPumper is nulled before RTM_END, so the pumper exits even if the device does not
			// answer.
			OnStop();
			if (!Config.WifiMod && !BtCommand(Mon_BtCmdRtmEnd, false))
				TLog.e(Tag + "Terminating error.");
			else
				TLog.i(Tag + "Terminated.");
		}
	}

	/**
	 * Sends BtCmd and waits for the device's reply, skipping data frames. True when the reply is
	 * the ack; on failure WithToast also shows it.
	 */
	boolean BtCommand(String BtCmd, boolean WithToast) {
		boolean AckOk = false;
		if (GetBlueInfo().Connected) {
			try {
				synchronized (BtSync) {
					mActivity.BTX_SendPacket(IDD, BtCmd.getBytes());
					for (int NumPending = 0;;) {
						try {
							byte[] buf = mActivity.BTX_RecvPacket(IDD);
							if ((buf != null) && (buf[0] == '$')) {
								AckOk = Mon_BtAck.equals(new String(buf));
								break;
							}
						} catch (InterruptedIOException ie) {
							// One read timeout is tolerated. The second goes to OnBtError.
							if (++NumPending >= 2)
								throw ie;
						}
					}
				}
			} catch (Exception e) {
				mExecutor.OnBtError(IDD, e);
			}
		}
		if (!AckOk && WithToast)
			Toaster.Show(mActivity, mHandler, LogName + ".BtCmd: " + BtCmd + ": failed", false);
		return AckOk;
	}

	/**
	 * Sends the four values as 8 hex digits each, e.g. "06_00000000_00000001_00000000_00000000",
	 * and keeps c on success.
	 */
	boolean Cfg_Set(Mon_Cfg c) {
		int[] V = c.Values;
		boolean ok = BtCommand(String.format("%s_%08x_%08x_%08x_%08x", Mon_BtCmdSetCfg,
				V[0], V[1], V[2], V[3]), false);
		if (ok) {
			Cfg = c;
			// The filters integrate at the configured rate; the phone's sensors keep MyExecutor's
			// 50 Hz ones.
			if (!mExecutor.Mon_UseMobile)
				AHRS_Init();
		}
		return ok;
	}

	void Cfg_SetNewReportMsDesired() {
		int ReportMs = Mon_Cfg.ReportMsMils[mExecutor.Mon_ReportMsDesiredIdx];
		BtCommand(Mon_BtCmdUpdateMs + "_" + String.format("%08x", ReportMs), true);
	}

	/**
	 * Makes Cal hold the values saved for the WiFi sensor now serving this device.
	 */
	void CheckCalibratorId() {
		WifiSensorThread t = mExecutor.Wifi_GetDeviceThread(IDD);
		if ((t != null) && !t.name.equals(Cal.mDevName)) {
			Cal.Init(mActivity, t.name, MagCalPreFilterCoeff);
			Cal.LoadValues();
		}
	}

	/**
	 * Queues the Euler angles of the chosen filter, with the sample's tick, for every sensor.
	 */
	void CalculateSensorData() {
		MonDat D = Dat;
		synchronized (AllEulerQueue) {
			for (int S = 0; S < MyExecutor.Mon_NumSensor; S++) {
				float[] Euler = new float[4];
				if (MyExecutor.Mon_AHRS_System == MyExecutor.Mon_AHRS_Custom)
					AllAHRS_Custom[S].EulerAngles(Euler);
				else if (MyExecutor.Mon_AHRS_System == MyExecutor.Mon_AHRS_Mahony)
					AllAHRS_Mahony[S].EulerAngles(Euler);
				else
					AllAHRS_Madgwick[S].EulerAngles(Euler);
				Euler[3] = D.NumSamples;
				AllEulerQueue[S].Add(Euler);
			}
		}
		D.NumSamples++;
		D.Stats_NumSamples++;
		long NowMs = System.currentTimeMillis();
		// Rates cover windows of at least 3 s, as in Emg_Dev.
		if (D.Stats_PrevMs == 0)
			D.Stats_PrevMs = NowMs;
		else if (NowMs - D.Stats_PrevMs >= 3000) {
			D.Stats_Values[Emg_Dev.Stats_SpsIdx] = D.Stats_NumSamples * 1000f / (NowMs - D.Stats_PrevMs);
			D.Stats_NumSamples = 0;
			D.Stats_PrevMs = NowMs;
		}
		RecentDataMs = NowMs;
	}

	/**
	 * One device sample of sensor 0: Agm[0] accelerometer, [1] gyroscope, [2] magnetometer, used
	 * as they arrive. The magnetometer goes through Cal, and the sample clock steps by the
	 * configured rate.
	 */
	private void PutSample(float[][] Agm) {
		int Ms = SampleMs();
		float[] A = Agm[0], G = Agm[1], M = Agm[2];
		Cal.OnMagn(M, 0, Ms);
		Cal.Apply(M, 0);
		if (MyExecutor.Mon_AHRS_System == MyExecutor.Mon_AHRS_Custom)
			AllAHRS_Custom[0].Update(G, A, M, StartMs + (long) Dat.NumSamples * Ms);
		else if (MyExecutor.Mon_AHRS_System == MyExecutor.Mon_AHRS_Mahony)
			AllAHRS_Mahony[0].MahonyAHRSupdate(G[0], G[1], G[2], A[0], A[1], A[2], M[0], M[1], M[2]);
		else
			AllAHRS_Madgwick[0].MadgwickAHRSupdate(G[0], G[1], G[2], A[0], A[1], A[2], M[0], M[1], M[2]);
		CalculateSensorData();
	}

	class DataPumper implements Runnable {
		String Tag = LogName + "Pumper: ";
		final float[][] Agm = new float[3][3];

		private void runWifi() {
			short[] Raw = new short[NumValues];
			while (true) {
				try {
					Thread.sleep(mExecutor.IntendedStop ? 250 : SampleMs());
				} catch (Exception e) {
				}
				if (!mRunning || (mPumper != this))
					return;

				WifiSensorThread thread = mExecutor.Wifi_GetDeviceThread(IDD);
				if (thread == null)
					continue;

				synchronized (thread.DLock) {
					if (!thread.IsDataRunning)
						continue;
					if (mExecutor.IntendedStop) {
						// On an intended stop, pending unread data is discarded.
						thread.DLen = thread.DPos;
						return;
					}
					if (thread.DLen - thread.DPos < NumValues)
						continue;
					// pumpData paces the buffer itself and hands back the sample now due, once per
					// sample period.
					thread.pumpData(Raw, 0);
				}
				CheckCalibratorId();

				synchronized (BtSync) {
					if (!mRunning || (mPumper != this))
						return;
					for (int i = 0; i < NumValues; i++)
						Agm[i / 3][i % 3] = Raw[i];
					PutSample(Agm);
				}
			}
		}

		private void runBlue() {
			BlueInfo B = GetBlueInfo();
			while (true) {
				try {
					Thread.sleep(mExecutor.IntendedStop ? 250 : 5);
				} catch (Exception e) {
				}
				synchronized (BtSync) {
					if (!(B.Connected && mRunning && (mPumper == this)))
						return;
					try {
						byte[] buf = mActivity.BTX_RecvPacket(IDD);
						if (buf == null)
							TLog.e(Tag + "Ignored invalid checksum..");
						else if (buf[0] != '$') {
							// The data frame is read as Pux_Dev reads its own: the first byte is
							// skipped, then come fields of 4 hex digits, here signed 16-bit values as
							// over WiFi. Each 9 fields are one sample of the same 9 values, so a frame
							// may carry the samples of one report interval.
							int NumFields = (buf.length - 1) / 4;
							for (int Pos = 1; NumFields >= NumValues; NumFields -= NumValues) {
								for (int i = 0; i < NumValues; i++, Pos += 4)
									Agm[i / 3][i % 3] = (short) DataUtils.DecodeHex(buf, Pos, 4);
								PutSample(Agm);
							}
						}
					} catch (InterruptedIOException e) {
						TLog.e(Tag + "Delay...");
					} catch (Exception e) {
						mExecutor.OnBtError(IDD, e);
						return;
					}
				}
			}
		}

		@Override
		public void run() {
			if (Config.WifiMod)
				runWifi();
			else
				runBlue();

			TLog.e(Tag + "Terminated.");
		}
	}
}
