/*
 * Drives a two-sensor device: on connect it stops any real-time stream, reads the device status
 * and output range, ends an active recording, sets a 250 update interval and starts streaming.
 * Start launches a DataPumper thread that reads either Wi-Fi buffered frames or hex-encoded link
 * packets, turns them into per-sensor floats in Values, and appends a copy to the AllValuesQueue
 * ring. Link commands and packet reads take the BtSync lock. mRunning and the identity of mPumper
 * tell each pumper when to exit, so Stop or a new Start retires the old thread.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.InterruptedIOException;
import java.util.Arrays;

class Pux_Dev extends Base_Dev {
	static final int ValuesQueueSize = 20;
	static final int NumSensor = 2;

	/**
	 * Command codes are two lowercase hex digits, e.g. 10 becomes "0a" and 99 becomes "63".
	 */
	static final String PUX_HCMD_NONE = String.format("%02x", 0);
	static final String PUX_HCMD_REC_BEG = String.format("%02x", 1);
	static final String PUX_HCMD_REC_END = String.format("%02x", 2);
	static final String PUX_HCMD_RTM_BEG = String.format("%02x", 3);
	static final String PUX_HCMD_RTM_END = String.format("%02x", 4);
	static final String PUX_HCMD_UPDATE_MS = String.format("%02x", 5);

	static final String PUX_HCMD_GET_ALL = String.format("%02x", 10);
	static final String PUX_HCMD_GET_STA = String.format("%02x", 11);
	static final String PUX_HCMD_ERROR = String.format("%02x", 99);

	DataPumper mPumper;

	/**
	 * Recording, Rec_RomAddr, RecordTime, PresInterDev, OutputMin, OutputMax and UnitText are
	 * filled from the GET_STA reply in OnConnect.
	 */
	boolean Recording;
	int Rec_RomAddr;
	byte[] RecordTime;
	int PresInterDev;

	/**
	 * When OutputMax - OutputMin is not positive, as with the default zeros, runBlue falls back to
	 * ConvertToPsi.
	 */
	float OutputMin;
	float OutputMax;

	String UnitText = "";

	Pux_Dev(MainActivity _Activity, int IDD, String LogName) {
		super(_Activity, IDD, LogName);
		ResetData();
	}

	float[] Values = new float[NumSensor];
	/**
	 * Rows are preallocated and reused: AllValuesQueue.Add returns an existing row that the pumper
	 * overwrites, and with 20 rows the ring holds at most 19 samples, dropping the oldest.
	 */
	final float[][] AllValuesQueueBuffer = new float[ValuesQueueSize][NumSensor];
	final ReuseRingPool AllValuesQueue = new ReuseRingPool(
			AllValuesQueueBuffer);

	@Override
	void ClearQueue() {
		// Locked on the same monitor the pumper uses when adding, so a clear never interleaves
		// with a row being filled.
		synchronized (AllValuesQueue) {
			AllValuesQueue.Clear();
		}
	}

	@Override
	void ResetData() {
		ClearQueue();

		Arrays.fill(Values, 0);
	}

	@Override
	void OnStop() {
		super.OnStop();
		mPumper = null;
	}

	@Override
	void OnConnect(boolean Connected) {
		if (Connected) {
			// Makes runBlue announce the battery level once, for the first packet after each
			// connect.
			mShouldNotifyBattery = true;
			BlueInfo.IddIndex(IDD);
			String Tag = LogName + ".OnConnect: ";
			// BtCommand returns "0" only for an acknowledged command, so every step below runs
			// only after the device has left real-time mode.
			if ("0".equals(BtCommand(PUX_HCMD_RTM_END))) {
				String StaStr = BtCommand(PUX_HCMD_GET_STA);
				if (StaStr != null) {
					byte[] buf = StaStr.getBytes();
					int pos = 0;

					// status
					Recording = (DataUtils.DecodeHex(buf, pos, 2)) != 0;
					pos += 2;

					// address
					Rec_RomAddr = DataUtils.DecodeHex(buf, pos, 8);
					pos += 8;

					// timestamp
					{
						RecordTime = DataUtils.DecodeTime(buf, pos);
						pos += 14;
					}

					// RecordInterDev
					PresInterDev = DataUtils.DecodeHex(buf, pos, 8);
					pos += 8;

					// More than 16 characters past the first 32 means at least 49, so both floats
					// fit and at least one character of unit text follows at offset 48.
					if (buf.length - 32 > 16) {
						// OutputMin
						OutputMin = Float.intBitsToFloat(DataUtils.DecodeHex(
								buf, pos, 8));
						pos += 8;

						// OutputMax
						OutputMax = Float.intBitsToFloat(DataUtils.DecodeHex(
								buf, pos, 8));
						pos += 8;

						// UnitText String
						try {
							// pos is 48 here, so this takes the rest of the reply.
							UnitText = new String(buf, pos, buf.length - 48,
									"UTF-8").trim();
						} catch (Exception e) {
							UnitText = "";
						}
					}

					// An active recording must end first; if that fails, the stream is not
					// started.
					if ((Recording) && !"0".equals(BtCommand(PUX_HCMD_REC_END))) {
						String LogMsg = Tag + "REC_END: failed";
						TLog.e(LogMsg);
						Toaster.Show(mActivity, mHandler, LogMsg, false);
					} else {
						// 250 written as 8 hex digits yields the command "05_000000fa".
						String Cmd = PUX_HCMD_UPDATE_MS + "_"
								+ String.format("%08x", 250);
						if ("0".equals(BtCommand(Cmd))) {
							if (Start()) {
								String LogMsg = Tag + "Start: success";
								TLog.i(LogMsg);
								Toaster.Show(mActivity, mHandler,
										LogMsg, false);
							} else {
								String LogMsg = Tag + "Start: failed";
								TLog.e(LogMsg);
								Toaster.Show(mActivity, mHandler,
										LogMsg, false);
							}
						} else {
							String LogMsg = Tag + "UPDATE_MS: failed";
							TLog.e(LogMsg);
							Toaster.Show(mActivity, mHandler, LogMsg,
									false);
						}
					}
				} else {
					String LogMsg = Tag + "GET_STA: failed";
					TLog.e(LogMsg);
					Toaster.Show(mActivity, mHandler, LogMsg, false);
				}
			} else {
				TLog.e(Tag + "Stop: failed");
			}
		} else {
			Toaster.Show(mActivity, mHandler, RSTR.ConnectionFailed,
					false);
		}
	}

	@Override
	boolean Start() {
		boolean started = false;
		BlueInfo B = mActivity.BT_GetInfo(IDD);
		String Tag = LogName + ".Start: ";
		TLog.i(Tag + "Starting...");
		// A running flag with no pumper, as Stop leaves it after OnStop clears mPumper, is reset
		// so a new pumper can start.
		synchronized (BtSync) {
			if (mRunning && (mPumper == null)) {
				mRunning = false;
			}
		}

		// In Wi-Fi mode the link check and RTM_BEG are skipped, because BtCommand throws in that
		// mode.
		if (!Config.WifiMod && !B.Connected)
			TLog.e(Tag + "No connection.");
		else if (!Config.WifiMod && mRunning) {
			TLog.e(Tag + "Already running.");
			started = true;
		} else {
			synchronized (BtSync) {
				if (!Config.WifiMod
						&& !"0".equals(BtCommand(PUX_HCMD_RTM_BEG)))
					TLog.e(Tag + "Start Error.");
				else {
					mExecutor.All_InitDataAndVars(IDD);
					mRunning = true;
					StartMs = System.currentTimeMillis();
					// Replacing mPumper makes any older pumper see mPumper != this and return.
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
		BlueInfo B = mActivity.BT_GetInfo(IDD);
		String Tag = LogName + ".Stop: ";
		TLog.i(Tag + "Terminating...");
		if (!mRunning)
			TLog.e(Tag + "Not running.");
		else {
			// OnStop clears mPumper before RTM_END is sent, so the pumper leaves its loop at its
			// next check.
			OnStop();
			if (!Config.WifiMod && !B.Connected)
				TLog.e(Tag + "No connection.");
			else {
				synchronized (BtSync) {
					if (!Config.WifiMod
							&& !"0".equals(BtCommand(PUX_HCMD_RTM_END)))
						TLog.e(Tag + "Terminating error.");
					else
						TLog.i(Tag + "Terminated.");
				}
			}
		}
	}

	/**
	 * Sends a command and blocks under BtSync for the reply, skipping null packets and those
	 * starting with "!". GET_STA returns its first such reply; other commands wait for "0" and
	 * discard other replies. A receive timeout is retried once; a second one, or any other
	 * exception, goes to OnBtError and yields null. After an ack it waits 100 ms.
	 */
	String BtCommand(String BtCmd) {
		String BtRes;
		String Tag = LogName + ".BtCmd: ";

		if (Config.WifiMod) {
			String WiFiErrMsg = Tag + "In WiFi mode";
			TLog.e(WiFiErrMsg);
			throw new RuntimeException(WiFiErrMsg);
		}

		BlueInfo B = mActivity.BT_GetInfo(IDD);

		if (!B.Connected)
			return null;
		try {
			synchronized (BtSync) {
				boolean IsGetStaCmd = BtCmd.equals(PUX_HCMD_GET_STA);
				mActivity.BTX_SendPacket(IDD, BtCmd.getBytes());
				for (int NumPending = 0;;) {
					try {
						// skip empty and '!' packets until a reply arrives
						while (true) {
							byte[] buf = mActivity.BTX_RecvPacket(IDD);
							BtRes = ((buf != null) ? new String(buf) : null);
							if ((BtRes == null) || (BtRes.startsWith("!")))
								continue;
							else if (IsGetStaCmd)
								return BtRes;
							else {
								boolean AckOk = BtRes.equals("0");
								if (AckOk)
									break;
							}
						}
					} catch (InterruptedIOException ie) {
						NumPending++;
						if (NumPending >= 2)
							throw ie;
						if (Config.BlueToast)
							Toaster.Show(mActivity, mHandler, Tag
									+ "pending..", false);
						continue;
					}
					break;
				}
			}
		} catch (Exception e) {
			mExecutor.OnBtError(IDD, e);
			return null;
		}
		
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		
		// Reports the ack only if the link is still up after the pause.
		BtRes = (B.Connected ? "0" : null);
		return BtRes;
	}

	/**
	 * Runs on its own thread. Both loops sleep 5 ms between polls, or 250 ms once IntendedStop is
	 * set, and update Values and the queue under BtSync.
	 */
	class DataPumper implements Runnable {
		int mNumSamples;

		String Tag = LogName + "Pumper: ";

		DataPumper() {
			TLog.i(Tag + "Start.");
			ResetData();
		}

		/**
		 * Consumes the shorts the Wi-Fi thread appended to DBuf between DPos and DLen, and waits
		 * until a full frame of NumDataInRecentPacket values is there. Each frame fills the first
		 * min(frame, NumSensor) slots, e.g. a frame of 3 with 6 shorts gives two samples of 2
		 * values.
		 */
		private void runWifi() {
			while (true) {
				try {
					Thread.sleep(mExecutor.IntendedStop ? 250 : 5);
				} catch (Exception e) {
				}
				if (!mRunning || (mPumper != this))
					return;

				short[] RawValues = null;
				int NumSensorReal = 0;

				WifiSensorThread thread = mExecutor.Wifi_GetDeviceThread(IDD);
				if (thread == null)
					continue;

				synchronized (thread.DLock) {
					if (!thread.IsDataRunning)
						continue;
					if (mExecutor.IntendedStop) {
						// Marks all buffered data as read, so nothing stale is left for the next
						// run.
						thread.DLen = thread.DPos;
						return;
					}

					NumSensorReal = thread.NumDataInRecentPacket;
					int NumData = thread.DLen - thread.DPos;
					if (NumData < NumSensorReal)
						continue;

					RawValues = new short[NumData];
					System.arraycopy(thread.DBuf, thread.DPos, RawValues, 0,
							NumData);
					thread.DPos += NumData;
				}

				synchronized (BtSync) {
					if (!mRunning || (mPumper != this))
						return;

					int Consume = 0;
					while (RawValues.length - Consume >= NumSensorReal) {
						int NumCopy = Math.min(NumSensorReal, NumSensor);
						for (int S1 = 0; S1 < NumCopy; S1++)
							Values[S1] = RawValues[Consume + S1];
						Consume += NumSensorReal;

						synchronized (AllValuesQueue) {
							float[] NewQueue = (float[]) AllValuesQueue.Add();
							Arrays.fill(NewQueue, 0);
							System.arraycopy(Values, 0, NewQueue, 0, NumCopy);
						}

						mNumSamples++;
						RecentDataMs = System.currentTimeMillis();
						if ((mNumSamples % 25) == 0)
							TLog.i(Tag + "Got " + mNumSamples + " samples");
					}
				}
			}
		}

		/**
		 * Each packet is one leading character followed by groups of 4 hex digits, so a 25-byte
		 * packet gives (25-1)/4 = 6 values. Index 1 is the supply reading passed to ConvertToPsi,
		 * index 3 is battery millivolts, and from index 4 each sensor has a pair (V0, V1).
		 */
		private void runBlue() {
			BlueInfo B = mActivity.BT_GetInfo(IDD);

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
						if (buf != null) {
							int NumShorts = (buf.length - 1) / 4;
							int[] Shorts = new int[NumShorts];
							for (int iShort = 0; iShort < NumShorts; iShort++)
								Shorts[iShort] = DataUtils.DecodeHex(buf,
										iShort * 4 + 1, 4);

							if (NumShorts < 6) {
								String Msg = Tag
										+ "Ignored invalid length of packet..";
								if (Config.BlueToast)
									Toaster.Show(mActivity, mHandler,
											Msg, false);
								TLog.e(Msg);
							} else {
								mVBatMv = Shorts[3];
								// Maps 3600..4100 mV onto 0..1 before ConstrainF, e.g. 3850 mV
								// gives 0.5.
								mBattery = Utils.ConstrainF(0.0F, 1.0F,
										(mVBatMv - 3600) / 500.f);
								if (mShouldNotifyBattery) {
									mShouldNotifyBattery = false;
									AToast.Show(LogName + " : "
											+ "Battery " + (Math.round(mBattery * 100)) + "%");
								}
								int Vdd1 = Shorts[1];

								// 8 values give (8-4)/2 = 2 sensors; 6 values give one.
								int NumDataInPacket = (NumShorts - 4) / 2;
								int NumCopy = Math.min(NumDataInPacket,
										NumSensor);
								for (int S = 0; S < NumCopy; S++) {
									int V0 = Shorts[S * 2 + 4 + 0];
									int V1 = Shorts[S * 2 + 4 + 1];
									// With a device range, V0 is scaled linearly, e.g. a range of
									// 0..100 and V0 32768 gives 50; otherwise V1 is converted
									// using the supply reading.
									if (OutputMax - OutputMin > 0) {
										float Norm = V0 / 65536.f;
										Values[S] = OutputMin
												+ (OutputMax - OutputMin) * Norm;
									} else
										Values[S] = ConvertToPsi(Vdd1, V1);
								}

								synchronized (AllValuesQueue) {
									float[] NewQueue = (float[]) AllValuesQueue
											.Add();
									Arrays.fill(NewQueue, 0);
									System.arraycopy(Values, 0, NewQueue, 0,
											NumCopy);
								}

								mNumSamples++;
								RecentDataMs = System.currentTimeMillis();
								if ((mNumSamples % 25) == 0)
									TLog.i(Tag + "Got " + mNumSamples
											+ " samples");
							}
						} else {
							// A null packet from BTX_RecvPacket is logged as a rejected checksum
							// and skipped.
							String Msg = Tag + "Ignored invalid checksum..";
							if (Config.BlueToast)
								Toaster.Show(mActivity, mHandler, Msg,
										false);
							TLog.e(Msg);
						}
					} catch (InterruptedIOException e) {
						// A receive timeout only logs and the loop keeps polling; any other
						// exception ends the pumper after OnBtError.
						String LogMsg = Tag + "Delay...";
						if (Config.BlueToast)
							Toaster.Show(mActivity, mHandler, LogMsg,
									false);
						TLog.e(LogMsg);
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

	/**
	 * Multiplies Val by 3.75 * 102 = 382.5, divides by the supply in mV and floors the result at
	 * 0, e.g. Val 1000 with 3000 mV gives 127.5.
	 */
	static float ConvertToPsi(int VxxMv, int Val) {
		return Math.max(0, Val * 3.75f * 102f / VxxMv);
	}
}
