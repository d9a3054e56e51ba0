/*
 * Turns the sample stream of one EMG channel into a buffer of short[] chunks and keeps per-second
 * rate statistics for it. Channels come in pairs: Start and Stop on an even identifier also start
 * or stop its odd partner, and only the even device creates a DataPumper thread. In Wi-Fi mode the
 * pumper copies samples from a WifiSensorThread buffer into its own device. Over Bluetooth it
 * receives Base64 packets, decodes fixed-size blocks with BTC_Decode and splits the samples
 * between both channels of the pair. BtSync guards the running and ownership checks, and each
 * device's SensorDatas lock guards its buffer indexes.
 */
package com.symeren.rel4dmt_pri_pul;

import android.util.Base64;

import java.io.InterruptedIOException;
import java.util.Arrays;

class Emg_Dev extends Base_Dev
{
	final static int NumDevices = 8;

	/**
	 * Once 768 chunks are stored, the buffer is compacted and at least the oldest 256 are dropped.
	 */
	final static int SensorDataCutoff = 256, SensorDataBufferSize = (3 * 256);
	final Object [] SensorDatas = new Object [SensorDataBufferSize];
	/**
	 * NumDataRead is the next free slot. NumDataUsed is the index below which compaction may
	 * discard entries, and compaction resets it to 0.
	 */
	int NumDataUsed, NumDataRead;

	/**
	 * Only the pumper stored here may deliver data; any other pumper skips its pass or, when
	 * undying, claims this slot.
	 */
	DataPumper mPumper;

	final static int
		Stats_PpsIdx = 0, Stats_SpsIdx = 1, Stats_CpsIdx = 2,
		Stats_BpsIdx = 3, Stats_XpsIdx = 4, Stats_NumIdx = 5;

	/**
	 * Packets, samples, characters, bytes and bad samples per second, recomputed by the pumper at
	 * most once every 3 seconds.
	 */
	float[] Stats_Values = new float[Stats_NumIdx];

	long Stats_PrevMs;
	long Stats_NumChars, Stats_NumPackets, Stats_NumSamples, Stats_NumBadSams;
	long Stats_NumPacketsTotal, Stats_NumSamplesTotal;

	Emg_Dev (MainActivity _Activity, int D)
	{
		// Device D gets identifier D + 256, so Emg_Devs[IDD - 256] maps an identifier back to its
		// device.
		super(_Activity, (D + 256), "E[" + (D + 1) +"]");
		ResetData();
	}

	@Override
	void ResetData()
	{
		// Cleared under the buffer lock so a pumper appending at the same moment never sees
		// half-reset indexes.
		synchronized (SensorDatas)
		{
			NumDataUsed = NumDataRead = 0;
			Arrays.fill(SensorDatas, null);

			Stats_PrevMs = Stats_NumChars = Stats_NumPackets = Stats_NumSamples = Stats_NumBadSams = Stats_NumPacketsTotal = Stats_NumSamplesTotal = 0;
			Arrays.fill(Stats_Values, 0);
		}
	}

	/**
	 * Long-lived Bluetooth pumpers indexed by BlueInfo.IddIndex; a thread clears its slot on exit
	 * so Start can create a replacement.
	 */
	final DataPumper[] UndyingPumpers = new DataPumper[Emg_Dev.NumDevices];

	class DataPumper implements Runnable
	{
		String Tag = LogName + "Pumper: ";

		DataPumper()
		{
			TLog.i(Tag + "Start.");
			ResetData();
		}

		/**
		 * Undying pumpers run until the executor is destroying; others stop once the device stops
		 * or a newer pumper replaces them in mPumper.
		 */
		private boolean IsThreadAlive ()
		{
			if (UseUndyingPumpers())
			{
				return (! mExecutor.Destroying);
			}
			else
			{
				return (mRunning && (mPumper == this));
			}
		}

		@Override
		public void run()
		{
			short[] Samples;

			int D = BlueInfo.IddIndex(IDD);
		    
			try
			{
				if (Config.WifiMod)
				{
					while (IsThreadAlive())
					{
						try
						{
							Thread.sleep(mExecutor.IntendedStop ? 250 : 10);
						}
						catch (Exception e)
						{}

						Samples = null;

						WifiSensorThread t = mExecutor.Wifi_GetDeviceThread(IDD);
						if (t == null)
							continue;
						synchronized (t.DLock)
						{
							if (!t.IsDataRunning)
								continue;

							// On a stop, unread samples are discarded by moving DLen back to DPos
							// before the loop exits.
							if (mExecutor.IntendedStop || (!mRunning))
							{
								t.DLen = t.DPos;
								break;
							}

							int NumData = t.DLen - t.DPos;
							if (NumData <= 0)
								continue;
							Samples = new short[NumData];
							System.arraycopy(t.DBuf, t.DPos, Samples, 0, NumData);
							t.DPos += NumData;
						}

						synchronized (BtSync)
						{
							if (!mRunning)
								continue;
							if (mPumper != this)
							{
								if (UseUndyingPumpers())
								{
									mPumper = this;
									ResetData();
								}
								continue;
							}

							if (Stats_PrevMs == 0)
								Stats_PrevMs = System.currentTimeMillis();

							synchronized (SensorDatas)
							{
								int i;

								int NumSamples = Samples.length;

								SensorDatas[NumDataRead ++] = Samples;

								// Counts the Base64 size of the samples, two bytes each times 4/3;
								// for example, 30 samples are 60 bytes and 80 characters.
								Stats_NumChars += ((NumSamples * 2 * 4) / 3);
								Stats_NumSamples += NumSamples;
								Stats_NumSamplesTotal += NumSamples;

								// Example: with NumDataRead 768 and NumDataUsed 100, the cut is
								// raised to 256, entries 256..767 move to 0..511, and NumDataRead
								// becomes 512.
								if (NumDataRead >= SensorDataBufferSize)
								{
									i = NumDataUsed;
									if (i < SensorDataCutoff)
										i = SensorDataCutoff;

									NumDataRead -= i;

									System.arraycopy(SensorDatas, i, SensorDatas, 0, NumDataRead);
									Arrays.fill(SensorDatas, NumDataRead, SensorDatas.length, null);
									NumDataUsed = 0;
								}
							}

							Stats_NumPackets ++;
							Stats_NumPacketsTotal ++;

							long NowMs = System.currentTimeMillis();

							long ElapsedMs = NowMs - Stats_PrevMs;
							// Example: 150 packets in 3000 ms give 50 packets per second, after
							// which the window counters restart.
							if (ElapsedMs >= 3000)
							{
								double ElapsedS = (double) ElapsedMs / (double)1000.0;

								Stats_Values[Stats_PpsIdx] = (float) ((double) Stats_NumPackets / ElapsedS);
								Stats_Values[Stats_SpsIdx] = (float) ((double) Stats_NumSamples / ElapsedS);

								long Stats_NumBytes = Stats_NumChars * 3 / 4;
								Stats_Values[Stats_CpsIdx] = (float) ((double) Stats_NumChars / ElapsedS);
								Stats_Values[Stats_BpsIdx] = (float) ((double) Stats_NumBytes / ElapsedS);
								Stats_Values[Stats_XpsIdx] = (float) ((double) Stats_NumBadSams / ElapsedS);

								Stats_NumChars = Stats_NumPackets = Stats_NumSamples = Stats_NumBadSams = 0;
								Stats_PrevMs = NowMs;

								String StsMsg = String.format (Tag + "No.P=%d No.S=%d Pps=%.1f Sps=%.1f Cps=%.1f", Stats_NumPacketsTotal, Stats_NumSamplesTotal, Stats_Values[Stats_PpsIdx], Stats_Values[Stats_SpsIdx], Stats_Values[Stats_CpsIdx]);
								TLog.i(StsMsg);
							}

							RecentDataMs = NowMs;
						}
					}
				}
				else
				{
					BlueInfo B = mActivity.BT_GetInfo(IDD);

					byte[] DataBytes;

					boolean UseBtcCoding = true;

					int BTC_BtcNumBlocks, NumTotalDatas, NumStDatas;

					byte[] Base64Buf;

					while (IsThreadAlive())
					{
						if (B.Connected)
						{
							try
							{
								Thread.sleep(5);
							}
							catch (Exception e)
							{}
						}
						else
						{
							try
							{
								Thread.sleep(200);
							}
							catch (Exception e)
							{}
							continue;
						}

						synchronized (BtSync)
						{
							// A pumper that is not the owner takes over and resets the data once
							// the device is connected and running. While the device is connected
							// but not running, it reads and discards packets instead.
							if (! (B.Connected && mRunning && (mPumper == this)))
							{
								if (UseUndyingPumpers())
								{
									if (B.Connected && mRunning)
									{
										mPumper = this;
										ResetData();
									}
									else if (B.Connected)
									{
										// Drain incoming packets while not running
										try
										{
											mActivity.BTX_RecvPacket(IDD);
										}
										catch (Exception e)
										{
											mExecutor.OnBtError(IDD, e);
										}
									}
								}
								continue;
							}

							if (Stats_PrevMs == 0)
								Stats_PrevMs = System.currentTimeMillis();

							try
							{
								Base64Buf = mActivity.BTX_RecvPacket(IDD);
								// A null packet is logged as a bad checksum and skipped.
								if (Base64Buf == null)
								{
									String Msg = Tag + "Ignored invalid checksum..";
									if (Config.BlueToast)
										Toaster.Show(mActivity, mHandler, Msg, false);
									TLog.e(Msg);
									continue;
								}

								int i;

								// '^' stands for '+' in the received text and is restored before
								// standard Base64 decoding.
								for (i = 0; i < Base64Buf.length; i ++)
								{
									if (Base64Buf[i] == '^')
										Base64Buf[i] = '+';
								}

								DataBytes = Base64.decode(Base64Buf, Base64.DEFAULT);

								// Each 10-byte block decodes to 16 samples; more than 36 blocks
								// would overflow the 576 entries of BTC_RawBlocks.
								BTC_BtcNumBlocks = DataBytes.length / BTC_BtcCodesSize;
								if (BTC_BtcNumBlocks > (BTC_RawBlocks.length / BTC_RawBlockSize))
								{
									String Msg = Tag + "Ignored oversized packet..";
									if (Config.BlueToast)
										Toaster.Show(mActivity, mHandler, Msg, false);
									TLog.e(Msg);
									continue;
								}
								NumTotalDatas = (BTC_BtcNumBlocks * BTC_RawBlockSize);

								// At least 3 bytes after the last whole block hold the battery
								// millivolts as a little-endian 24-bit value.
								if ((DataBytes.length - (BTC_BtcNumBlocks * BTC_BtcCodesSize)) >= 3)
								{
									int VBatMv = (DataBytes[DataBytes.length - 3 + 2] & 0xFF) << 16 | (DataBytes[DataBytes.length - 3 + 1] & 0xFF) << 8 | (DataBytes[DataBytes.length - 3 + 0] & 0xFF);
									if (VBatMv > 0)
									{
										mVBatMv = VBatMv;

										// Maps 3600..4100 mV onto 0..1; for example, 3850 mV gives
										// 0.5, shown as 50%.
										mBattery = Utils.ConstrainF(0.0f, 1.0f, (mVBatMv - 3600) / 500.0f);

										if (mShouldNotifyBattery)
										{
											mShouldNotifyBattery = false;
											AToast.Show(LogName + " : Battery " + Math.round(mBattery * 100.0f) + '%');
										}
									}
								}

								for (i = 0;i < BTC_BtcNumBlocks;i ++)
									BTC_Decode(BTC_BtcNumBits, BTC_RawBlockSize, DataBytes, i * BTC_BtcCodesSize, BTC_RawBlocks, i * BTC_RawBlockSize);

								// The first half of the decoded samples goes to this channel and
								// the second half to IDD + 1; for example, 4 blocks give 64
								// samples and 32 per channel.
								NumStDatas = NumTotalDatas / 2;

								for (i = 0 ; i < 2; i ++)
								{
									int St_IDD = IDD + i;
									int St_D = St_IDD - 256;
									Emg_Dev Dev = mActivity.mExecutor.Emg_Devs[St_D];

									short[] StData = new short[NumStDatas];
									System.arraycopy(BTC_RawBlocks, (i * NumStDatas), StData, 0, NumStDatas);

									synchronized (Dev.SensorDatas)
									{
										Dev.SensorDatas[Dev.NumDataRead ++] = StData;

										// Each channel is credited with the whole packet's
										// characters and samples, not just its own half.
										Dev.Stats_NumChars += Base64Buf.length;
										Dev.Stats_NumSamples += UseBtcCoding ? (BTC_BtcNumBlocks * BTC_RawBlockSize) : (((Base64Buf.length * 3) / 4) / 2);
										Dev.Stats_NumSamplesTotal += UseBtcCoding ? (BTC_BtcNumBlocks * BTC_RawBlockSize) : (((Base64Buf.length * 3) / 4) / 2);

										if (Dev.NumDataRead >= SensorDataBufferSize)
										{
											int FromIndex = Dev.NumDataUsed;
											if (FromIndex < SensorDataCutoff)
												FromIndex = SensorDataCutoff;

											Dev.NumDataRead -= FromIndex;

											System.arraycopy(Dev.SensorDatas, FromIndex, Dev.SensorDatas, 0, Dev.NumDataRead);
											Arrays.fill(Dev.SensorDatas, Dev.NumDataRead, Dev.SensorDatas.length, null);
											Dev.NumDataUsed = 0;
										}
									}
								}

								Stats_NumPackets ++;
								Stats_NumPacketsTotal ++;

								long NowMs = System.currentTimeMillis();

								long ElapsedMs = NowMs - Stats_PrevMs;
								if (ElapsedMs >= 3000)
								{
									double ElapsedS = (double) ElapsedMs / (double)1000.0;

									Stats_Values[Stats_PpsIdx] = (float) ((double) Stats_NumPackets / ElapsedS);
									Stats_Values[Stats_SpsIdx] = (float) ((double) Stats_NumSamples / ElapsedS);

									long Stats_NumBytes = Stats_NumChars * 3 / 4;
									Stats_Values[Stats_CpsIdx] = (float) ((double) Stats_NumChars / ElapsedS);
									Stats_Values[Stats_BpsIdx] = (float) ((double) Stats_NumBytes / ElapsedS);
									Stats_Values[Stats_XpsIdx] = (float) ((double) Stats_NumBadSams / ElapsedS);

									Stats_NumChars = Stats_NumPackets = Stats_NumSamples = Stats_NumBadSams = 0;
									Stats_PrevMs = NowMs;

									String StsMsg = String.format (Tag + "No.P=%d No.S=%d Pps=%.1f Sps=%.1f Cps=%.1f", Stats_NumPacketsTotal, Stats_NumSamplesTotal, Stats_Values[Stats_PpsIdx], Stats_Values[Stats_SpsIdx], Stats_Values[Stats_CpsIdx]);
									TLog.i(StsMsg);
								}

								// Both channels of the pair are marked as receiving data at the
								// same time.
								for (i = 0 ; i < 2; i ++)
								{
									int St_IDD = IDD + i;
									int St_D = St_IDD - 256;
									Emg_Dev Dev = mActivity.mExecutor.Emg_Devs[St_D];

									Dev.RecentDataMs = NowMs;
								}
							}
							catch (InterruptedIOException e)
							{
								String LogMsg = Tag + "Delay...";
								if (Config.BlueToast)
									Toaster.Show(mActivity, mHandler, LogMsg, false);
								TLog.e(LogMsg);
							}
							catch (Exception e)
							{
								try
								{
									mExecutor.OnBtError(IDD, e);
								}
								catch (Exception e2)
								{}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				TLog.logException(e);			
			}
			finally
			{
				// Clearing the slot lets the next Start of this device create a new undying
				// pumper.
				if (UseUndyingPumpers())
				{
					synchronized (UndyingPumpers)
					{
						UndyingPumpers[D] = null;
					}

					TLog.e(Tag + "Terminated permanently.");
				}
				else
					TLog.e(Tag + "Terminated.");
			}
		}
	}

	/**
	 * A block has a 4-byte min/max header followed by 16 weights of 3 bits, which is 6 bytes, so
	 * 10 bytes in all.
	 */
	private final static int BTC_BtcCodesSize = 10, BTC_BtcNumBits = 3, BTC_RawBlockSize = 16;

	private final short[] BTC_RawBlocks = new short[576];

	@Override
	void OnStop()
	{
		super.OnStop();
		// Dropping the owner ends a per-start pumper and stops an undying one from delivering
		// until a new Start.
		mPumper = null;
	}

	@Override
	void OnConnect(boolean Success)
	{
		String LogMsg;
		String Tag = LogName + ".OnConnect: ";

		if (Success)
		{
			// Requests a one-time battery toast when the first battery reading arrives.
			mShouldNotifyBattery = true;
			if (Start())
			{
				LogMsg = Tag + "Start: success";
				TLog.i(LogMsg);
				Toaster.Show(mActivity, mHandler, LogMsg, false);
			}
			else
			{
				LogMsg = Tag + "Start: failed";
				TLog.e(LogMsg);
				Toaster.Show(mActivity, mHandler, LogMsg, false);
			}
		}
		else
		{
			LogMsg = "Connection failed";
			Toaster.Show(mActivity, mHandler, LogMsg, false);
		}
	}

	@Override
	boolean Start()
	{
		BlueInfo B = GetBlueInfo();
		String Tag = LogName + ".Start: ";
		TLog.i(Tag + "Starting...");
		if ((! Config.WifiMod) && (! B.Connected))
		{
			TLog.e(Tag + "No connection.");
			return (false);
		}
		// An already-running Bluetooth device skips initialisation but still reaches the partner
		// check and returns true.
		if ((! Config.WifiMod) && mRunning)
		{
			TLog.e(Tag + "Already running.");
		}
		else
		{
			synchronized (BtSync)
			{
				mExecutor.All_InitDataAndVars(IDD);

				mRunning = true;
				StartMs = System.currentTimeMillis();

				// Only even identifiers get a pumper, because that pumper also feeds the odd
				// partner.
				if ((IDD & 1) == 0)
				{
					if (! UseUndyingPumpers())
					{
						mPumper = new DataPumper();
						new Thread(mPumper).start();
					}
					else
					{
						// Cleared so the live undying pumper reclaims ownership and resets the
						// data on its next pass; a new one is made only if the slot is empty.
						mPumper = null;

						synchronized (UndyingPumpers)
						{
							int D = BlueInfo.IddIndex(IDD);
							if (UndyingPumpers[D] == null)
							{
								UndyingPumpers[D] = new DataPumper();
								new Thread(UndyingPumpers[D]).start();
							}
						}
					}
				}

				TLog.i(Tag + "Started.");
			}
		}
		// True only for even identifiers; the partner's own Start sees an odd identifier, so the
		// chain stops there.
		if (IDD == (IDD & 0xFFFFFFFE))
		{
			int S_IDD = (IDD + 1), S_D = S_IDD - 256;
			Emg_Dev S_Dev = mActivity.mExecutor.Emg_Devs[S_D];
			if (! S_Dev.mRunning)
				S_Dev.Start();
		}
		return (true);
	}

	@Override
	void Stop()
	{
		BlueInfo B = mActivity.BT_GetInfo(IDD);
		String Tag = LogName + ".Stop: ";
		TLog.i(Tag + "Terminating...");
		if (! mRunning)
		{
			TLog.e(Tag + "Not running.");
		}
		else
		{
			OnStop();
			if ((! Config.WifiMod) && (! B.Connected))
			{
				TLog.e(Tag + "No connection.");
			}
			else
			{
				// Waits for any pumper pass that holds BtSync to finish before logging the stop.
				synchronized (BtSync)
				{
					TLog.i(Tag + "Terminated.");
				}
			}
		}
		if (IDD == (IDD & 0xFFFFFFFE))
		{
			int S_IDD = (IDD + 1), S_D = S_IDD - 256;
			Emg_Dev S_Dev = mActivity.mExecutor.Emg_Devs[S_D];
			if (S_Dev.mRunning)
				S_Dev.Stop();
		}
	}

	static boolean UseUndyingPumpers()
	{
		return (! Config.WifiMod);
	}

	/**
	 * Expands one block into BlockSize samples spread linearly between a 16-bit little-endian
	 * minimum and maximum. Each sample is MinV plus Wgt/WgtMax of the range, computed in fixed
	 * point.
	 */
	static int BTC_Decode(int NumBits, int BlockSize, byte[] Src, int SrcPos, short[] Dst, int DstPos)
	{
		int ByPo, BiPo, Pos;
		int NewVal, Wgt, BitLen;

		int MinV = (Src[SrcPos + 0] & 0xff) + ((Src[SrcPos + 1] & 0xff) << 8);
		int MaxV = (Src[SrcPos + 2] & 0xff) + ((Src[SrcPos + 3] & 0xff) << 8);
		int WgtMax = (1 << NumBits) - 1;
		int DeltaOverWgtMax;

		int FixedBits;

		Pos = SrcPos + 4;

		// When the range has bit 15 set, one fewer fraction bit keeps the shifted range within an
		// int.
		if (((MaxV - MinV) & 0x8000) != 0)
			FixedBits = (16 - 1);
		else
			FixedBits = 16;

		DeltaOverWgtMax = ((MaxV - MinV) << FixedBits) / WgtMax;

		for (BitLen = 0; true; BitLen += NumBits)
		{
			// Weights are packed least-significant bit first; a weight that crosses a byte
			// boundary takes its high bits from the next byte.
			ByPo = (BitLen >> 3);
			BiPo = (BitLen & 0x7);
			Wgt = ((Src[Pos + ByPo] & 0xff) >>> BiPo) & WgtMax;
			if ((BiPo + NumBits) > 8)
				Wgt |= (((Src[Pos + ByPo + 1] & 0xff) << (8 - BiPo)) & WgtMax);
			// Example: MinV 1000, MaxV 1700 and 3 bits give a step of 100 << 16, so Wgt 3 yields
			// 1300 and Wgt 7 yields 1700.
			NewVal = MinV + ((Wgt * DeltaOverWgtMax) >>> FixedBits);
			Dst[DstPos ++] = (short) NewVal;
			if ((-- BlockSize) == 0)
				break;
		}
		return (Pos - SrcPos);
	}
}
