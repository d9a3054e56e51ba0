/*
 * Drives a two-channel sensor device over a Bluetooth command link or a WiFi sensor thread, and
 * turns its samples into a bounded queue of readings. OnConnect ends any real-time stream, reads
 * and parses the status reply, ends on-device recording, sets the update interval and calls Start.
 * Start sends the real-time begin command and launches a DataPumper thread. The pumper fills the
 * shared Values array and pushes a copy into AllValuesQueue for each sample. Stop clears mPumper
 * so the pumper's loop exits at its next check, then ends the stream. BtSync serializes command
 * exchanges with the pumper's reads, and AllValuesQueue has its own lock for queue access.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.InterruptedIOException;
import java.util.Arrays;

class Pux_Dev extends Base_Dev
{

	/**
	 * Command codes are two-digit lowercase hex strings; for example, code 10 formats as "0a" and
	 * 99 as "63".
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

	/**
	 * Equal head and tail mean empty, so these 20 ring slots hold at most 19 samples before the
	 * oldest is overwritten.
	 */
	static final int ValuesQueueSize = 20;

	static final int NumSensor = 2;
	String UnitText = "";

	/**
	 * Recording, Rec_RomAddr, RecordTime, PresInterDev and the output range below are filled from
	 * the GET_STA reply in OnConnect.
	 */
	boolean Recording;
	
	int Rec_RomAddr;
	
	byte[] RecordTime;

	int PresInterDev;
	
	/**
	 * When OutputMax exceeds OutputMin, runBlue maps raw readings linearly into this range;
	 * otherwise it falls back to ConvertToPsi.
	 */
	float OutputMin;
	
	float OutputMax;
	
	/**
	 * Latest reading per channel, overwritten by the pumper under BtSync and copied into each
	 * queue slot.
	 */
	float[] Values = new float[NumSensor];

	/**
	 * Each row is a reusable two-float slot handed out by AllValuesQueue; a popped row is this
	 * same array, so readers must copy it before a later Add reuses it.
	 */
	final float[][] AllValuesQueueBuffer = new float[ValuesQueueSize][2];
	final ReuseRingPool AllValuesQueue = new ReuseRingPool(AllValuesQueueBuffer);

	Pux_Dev(MainActivity _Activity, int IDD_, String LogName_)
	{
		super(_Activity, IDD_, LogName_);

		ResetData();
	}

	/**
	 * Locks the queue so clearing cannot interleave with the pumper's Add.
	 */
	void ClearQueue()
	{
		synchronized (AllValuesQueue)
		{
			AllValuesQueue.Clear();
		}
	}

	void ResetData()
	{
		ClearQueue();
		Arrays.fill(Values, 0);
	}

	/**
	 * Dropping mPumper is what stops the pumper thread: both run loops return once mPumper no
	 * longer refers to them.
	 */
	void OnStop()
	{
		super.OnStop();

		mPumper = null;
	}

	void OnConnect(boolean success)
	{

		if (success)
		{
			// Makes the first data packet after connecting show a battery toast once.
			mShouldNotifyBattery = true;
			BlueInfo.IddIndex(IDD);

			String Tag = LogName + ".OnConnect: ";

			// Ends any real-time stream before querying status; any reply other than "0",
			// including null, aborts setup.
			if ("0".equals(BtCommand(PUX_HCMD_RTM_END)))
			{
				String StaStr = BtCommand(PUX_HCMD_GET_STA);
				
				if (StaStr != null)
				{
					// Status layout in hex characters: 2 for the recording flag, 8 for the ROM
					// address, 14 for the record time and 8 for PresInterDev, 32 in all.
					byte[] buf = StaStr.getBytes();
					int pos = 0;
					
					Recording = (DataUtils.DecodeHex(buf, pos, 2) != 0);
					pos += 2;
					
					Rec_RomAddr = DataUtils.DecodeHex(buf, pos, 8);
					pos += 8;
					
					RecordTime = DataUtils.DecodeTime(buf, pos);
					pos += 14;
					
					PresInterDev = DataUtils.DecodeHex(buf, pos, 8);
					pos += 8;
					
					// Range and unit are read only when the reply is longer than 48 characters;
					// pos is then 48, so the unit text takes every character after the two 8-digit
					// float bit patterns.
					if (buf.length - 32 > 16)
					{
						OutputMin = Float.intBitsToFloat(DataUtils.DecodeHex(buf, pos, 8));
						pos += 8;
						OutputMax = Float.intBitsToFloat(DataUtils.DecodeHex(buf, pos, 8));
						pos += 8;
						
						try
						{
							UnitText = new String(buf, pos, buf.length - 48, "UTF-8").trim();
						} 
						catch (Exception e)
						{
							UnitText = "";
						}
					}
					
					// REC_END is sent only when the device reports recording; short-circuiting
					// skips it otherwise.
					if (!Recording
							|| "0".equals(BtCommand(PUX_HCMD_REC_END)))
					{
						// Builds "05_000000fa", the update-interval command with 250 written as
						// eight hex digits.
						String Cmd = (PUX_HCMD_UPDATE_MS + "_" + String.format("%08x", 250));
						if ("0".equals(BtCommand(Cmd )))
						{
							if (Start())
							{
								String LogMsg = Tag + "Start: success";
								TLog.i(LogMsg);
								Toaster.Show(mActivity, mHandler, LogMsg, false);
							} 
							else
							{
								String LogMsg = Tag + "Start: failed";
								TLog.e(LogMsg);
								Toaster.Show(mActivity, mHandler, LogMsg, false);
							}
						} 
						else
						{
							String LogMsg = Tag + "UPDATE_MS: failed";
							TLog.e(LogMsg);
							Toaster.Show(mActivity, mHandler, LogMsg, false);
						}
					} 
					else
					{
						String LogMsg = Tag + "REC_END: failed";
						TLog.e(LogMsg);
						Toaster.Show(mActivity, mHandler, LogMsg, false);
					}
				} 
				else
				{
					String LogMsg = Tag + "GET_STA: failed";
					TLog.e(LogMsg);
					Toaster.Show(mActivity, mHandler, LogMsg, false);
				}
			} 
			else
			{
				TLog.e(Tag + "Stop: failed");
			}
		} 
		else
		{
			Toaster.Show(mActivity, mHandler, "Connection failed", false);
		}
	}

	/**
	 * Returns true when a pumper is started or one is already running, and false when there is no
	 * link or RTM_BEG is not acknowledged.
	 */
	boolean Start()
	{
		BlueInfo B = mActivity.BT_GetInfo(IDD);

		String Tag = LogName + ".Start: ";
		TLog.i(Tag + "Starting...");

		synchronized (BtSync)
		{
			// A running flag without a pumper is stale, as after OnStop cleared mPumper, so it is
			// reset to allow a restart.
			if (mRunning && mPumper == null)
			{
				mRunning = false;
			}
		}

		// In WiFi mode both checks are skipped and a new pumper always replaces any old one, which
		// then exits because mPumper no longer points to it.
		if (!Config.WifiMod && !B.Connected)
		{
			TLog.e(Tag + "No connection.");
		} 
		else if (!Config.WifiMod && mRunning)
		{
			TLog.e(Tag + "Already running.");
			return true;
		} 
		else
		{
			synchronized (BtSync)
			{
				// BtCommand locks BtSync again; Java monitors are reentrant, so this nested lock
				// does not block.
				if (Config.WifiMod || "0".equals(BtCommand(PUX_HCMD_RTM_BEG)))
				{
					mExecutor.All_InitDataAndVars(IDD);
					mRunning = true;
					StartMs = System.currentTimeMillis();

					// mPumper is set before the thread starts so the pumper's first mPumper !=
					// this check passes.
					mPumper = new DataPumper();
					new Thread(mPumper).start();
					TLog.i(Tag + "Started.");

					return true;
				} 
				else
				{
					TLog.e(Tag + "Start Error.");
				}
			}
		}
		return false;
	}

	void Stop()
	{
		BlueInfo B = mActivity.BT_GetInfo(IDD);
		
		String Tag = LogName + ".Stop: ";
		TLog.i(Tag + "Terminating...");

		if (!mRunning)
		{
			TLog.e(Tag + "Not running.");
		} 
		else
		{
			// OnStop runs before RTM_END is sent, so the pumper is already detached when the
			// device stops streaming.
			OnStop();

			if (!Config.WifiMod && !B.Connected)
			{
				TLog.e(Tag + "No connection.");
			} 
			else
			{
				synchronized (BtSync)
				{
					if (Config.WifiMod || 
							"0".equals(BtCommand(PUX_HCMD_RTM_END)))
					{
						TLog.i(Tag + "Terminated.");
					} else
					{
						TLog.e(Tag + "Terminating error.");
					}
				}
			}
		}
	}

	/**
	 * Returns "0" on acknowledgement, the raw reply for GET_STA, and null when disconnected or on
	 * error; throws in WiFi mode.
	 */
	String BtCommand(String BtCmd)
	{
		String Tag = LogName + ".BtCmd: ";
		String BtRes = null;
		
		if (Config.WifiMod)
		{
			String WiFiErrMsg = Tag + "In WiFi mode";
			TLog.e(WiFiErrMsg);
			throw new RuntimeException(WiFiErrMsg);
		}

		BlueInfo B = mActivity.BT_GetInfo(IDD);

		if (!B.Connected)
		{
			BtRes = null; // not connected
		} 
		else
		{
			try
			{
				// send packet to remote
				synchronized (BtSync)
				{
					int NumPending = 0;
					boolean IsGetStaCmd = (BtCmd.equals(PUX_HCMD_GET_STA));
		
					// Replies are read until a usable one arrives: null packets and replies
					// starting with "!" are skipped, as is any reply other than "0" to a command
					// other than GET_STA.
					mActivity.BTX_SendPacket(IDD, BtCmd.getBytes());
					for (;;)
					{
						try
						{
							// receive packet from remote

							byte[] buf = mActivity.BTX_RecvPacket(IDD);
							if (buf != null)
							{
								BtRes = new String(buf);
							} else
							{
								BtRes = null;
							}
							if (BtRes == null)
							{
								// invalid checksum
							} 
							else if (BtRes.startsWith("!"))
							{
							} 
							else if (IsGetStaCmd)
							{
								return BtRes;
							} 
							else
							{
								boolean AckOk = (BtRes.equals("0"));
								if (AckOk)
								{
									break;
								}
							}
						} 
						catch (InterruptedIOException ie)
						{
							// A first receive timeout is tolerated; the second is rethrown and
							// reported through OnBtError, making the call return null.
							if (++NumPending >= 2)
								throw ie; // pending too long
							if (Config.BlueToast)
							{
								Toaster.Show(mActivity, mHandler, Tag
										+ "pending..", false);
							}
						}
					}
				}
				
				try
				{
					// Pause after each acknowledged command, taken outside the BtSync lock.
					Thread.sleep(100);
				} 
				catch (Exception e)
				{
				}
				// The result is "0" only if the link is still up after the pause.
				BtRes = B.Connected ? "0" : null;
			} catch (Exception e)
			{
				mExecutor.OnBtError(IDD, e);
				return null;
			}
		}
		return BtRes;
	}

	DataPumper mPumper;
	/**
	 * Reads samples on its own thread until it is stopped or replaced, or, over Bluetooth, until
	 * the link drops.
	 */
	class DataPumper implements Runnable
	{
		int mNumSamples;

		String Tag = LogName + "Pumper: ";

		DataPumper()
		{
			TLog.i(Tag + "Start.");
			// Clears the queue and Values so a restart begins with no stale samples.
			ResetData();
		}

		private void runWifi()
		{
			for (;;)
			{
				try
				{
					// Polls every 5 ms, slowing to 250 ms while an intended stop is pending.
					Thread.sleep(mExecutor.IntendedStop ? 250 : 5);
				} catch (Exception e)
				{
				}

				if (!mRunning || mPumper != this)
				{
					// terminated sentinel
					return;
				}

				WifiSensorThread t;
				Object dLock;

				int NumSensorReal = 0;
				short[] RawValues = null;
				
				t = mExecutor.Wifi_GetDeviceThread(IDD);
				if (t == null)
				{
					continue;
				}
				dLock = t.DLock;
				synchronized (dLock)
				{
					if (t.IsDataRunning)
					{
						if (mExecutor.IntendedStop)
						{
							// On an intended stop, pending data is discarded by marking it
							// consumed.
							t.DLen = t.DPos; // quit
							return;
						}
						
						NumSensorReal = t.NumDataInRecentPacket;
						// All pending shorts are copied and marked consumed under DLock, so
						// parsing runs without holding the sensor thread's lock.
						int NumData = t.DLen - t.DPos;
						if (NumData >= NumSensorReal)
						{
							RawValues = new short[NumData];							
							System.arraycopy(t.DBuf, t.DPos, RawValues, 0, NumData);
							t.DPos += NumData;
						}						
					}
				}

				if (RawValues == null)
				{
					continue;
				}
				else
				{
					synchronized (BtSync)
					{
						// Rechecked under BtSync because Stop or a new Start may have run while
						// DLock was held.
						if (!mRunning || mPumper != this)
						{
							// terminated sentinel
							return;
						}					
					
						int Consume = 0;
						// The copy is split into frames of NumSensorReal shorts; for example, 6
						// shorts with 3 per frame give two samples, each keeping only the first 2
						// channels.
						while (RawValues.length - Consume >= NumSensorReal)
						{														
							int NumCopy = Math.min(NumSensorReal, NumSensor);
							for (int S = 0; S < NumCopy; ++S)
							{
								Values[S] = RawValues[Consume + S];
							}
							
							Consume += NumSensorReal;
								
							synchronized(AllValuesQueue)
							{
								float[] NewQueue = (float[]) AllValuesQueue.Add();
								// The recycled slot is zeroed so channels beyond NumCopy do not
								// keep old readings.
								Arrays.fill(NewQueue, 0);
								
								System.arraycopy(Values, 0, NewQueue, 0, NumCopy);							
							}
							
							mNumSamples++;
							RecentDataMs = System.currentTimeMillis();
														
							if (mNumSamples % (25) == 0)
							{
								TLog.i(Tag + "Got " + mNumSamples + " samples");
							}
						}
					}
				}
			}
		}

		private void runBlue()
		{
			BlueInfo B = mActivity.BT_GetInfo(IDD);

			for (;;)
			{
				try
				{
					Thread.sleep(mExecutor.IntendedStop ? 250 : 5);
				} catch (Exception e)
				{
				}

				// The whole receive and decode runs under BtSync, so BtCommand exchanges cannot
				// take this stream's packets.
				synchronized (BtSync)
				{
					if (!B.Connected || !mRunning || mPumper != this)
					{
						// terminated sentinel
						return;
					}

					try
					{
						// receive packet from remote
						byte[] buf = mActivity.BTX_RecvPacket(IDD);

						if (buf == null)
						{
							String Msg = Tag + "Ignored invalid checksum..";
							if (Config.BlueToast)
								Toaster.Show(mActivity, mHandler, Msg, false);
							TLog.e(Msg);
							// continue releases BtSync and moves on to the next sleep.
							continue;
						}

						// After the first byte each value is four hex characters; a 25-byte packet
						// gives (25 - 1) / 4 = 6 values.
						int NumShorts = (buf.length - 1) / 4;
						int[] Shorts = new int[NumShorts];

						for (int S = 0; S < NumShorts; ++S)
						{
							Shorts[S] = DataUtils.DecodeHex(buf, 1 + 4 * S, 4);
						}

						// Six values are needed to reach index 3 for the battery and indices 4 and
						// 5 for the first channel pair.
						if (NumShorts < 6)
						{
							String Msg = Tag + "Ignored invalid length of packet..";
							if (Config.BlueToast)
								Toaster.Show(mActivity, mHandler, Msg, false);
							TLog.e(Msg);
							continue;
						}

						mVBatMv = Shorts[3]; // @3.6V=~0%, @4.1V=100%
						// For example, 3850 mV gives (3850 - 3600) / 500 = 0.5, shown as 50%; the
						// quotient is passed to ConstrainF with bounds 0 and 1.
						mBattery = Utils.ConstrainF(0, 1, (mVBatMv - 3600) / 500.f);
						if (mShouldNotifyBattery)
						{
							mShouldNotifyBattery = false;
							AToast.Show(LogName + " : Battery "
									+ Math.round(mBattery * 100) + "%");
						}
						
						int Vdd1 = Shorts[1];

						// Values from index 4 come in pairs per channel; 8 values give (8 - 4) / 2
						// = 2 channels.
						int NumDataInPacket = (NumShorts - 4) / 2;
						int NumCopy = Math.min(NumDataInPacket, NumSensor);
						
						for (int S = 0; S < NumCopy; ++S)
						{													
							int V0 = Shorts[S * 2 + 4 + 0];
							int V1 = Shorts[S * 2 + 4 + 1];

							// With a configured range the first value of the pair is scaled, so
							// range 0 to 100 and V0 = 32768 give 50; otherwise the second value is
							// converted against Vdd1.
							if (OutputMax - OutputMin > 0)
							{
								float Norm = (V0 / 65536.f);								
								Values[S] = OutputMin + (OutputMax - OutputMin) * Norm;								
							} 
							else
							{
								Values[S] = ConvertToPsi(Vdd1, V1);
							}
						}

						synchronized (AllValuesQueue)
						{
							float[] NewQueue = (float[]) AllValuesQueue.Add();
							Arrays.fill(NewQueue, 0);
							System.arraycopy(Values, 0, NewQueue, 0, NumCopy);
						}						
						
						mNumSamples++;
						RecentDataMs = System.currentTimeMillis();

						if (mNumSamples % (25) == 0)
						{
							TLog.i(Tag + "Got " + mNumSamples + " samples");
						}
					} 
					catch (InterruptedIOException e)
					{
						String LogMsg = Tag + "Delay...";
						if (Config.BlueToast)
						{
							Toaster.Show(mActivity, mHandler, LogMsg,
									false);
						}
						TLog.e(LogMsg);
					} 	
					catch (Exception e)
					{
						mExecutor.OnBtError(IDD, e);
						return;
					}
				}					
			}	
					
		}

		@Override
		public void run()
		{
			if (Config.WifiMod)
			{
				runWifi();
			} else
			{
				runBlue();
			}

			TLog.e(Tag + "Terminated.");
		}
	}

	/**
	 * Negative results are raised to 0; for example, Val = 1000 with VxxMv = 3300 gives 1000 *
	 * 3.75 * 102 / 3300 ≈ 115.9.
	 */
	static float ConvertToPsi(int VxxMv, int Val)
	{
		return Math.max(0, Val * 3.75f * 102.f / VxxMv);
	}

}
