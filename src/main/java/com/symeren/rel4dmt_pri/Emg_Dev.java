/*
 * Runs one EMG sensor channel, where channels come in pairs and only the even member of each pair
 * owns a background DataPumper thread that feeds both. In Bluetooth mode the pumper receives
 * Base64 packets, decodes them into fixed-size compressed blocks via BTC_Decode, reads a trailing
 * battery voltage, and appends one half of the samples to each paired channel's SensorDatas queue.
 * In Wifi mode it copies raw shorts out of a WifiSensorThread buffer instead. Start and Stop on
 * the even channel also start or stop its odd partner. BtSync guards run state, SensorDatas' own
 * monitor guards each queue, and rate statistics are recomputed about every three seconds.
 */
package com.symeren.rel4dmt_pri;

import android.util.Base64;

import java.io.InterruptedIOException;
import java.util.Arrays;

class Emg_Dev extends Base_Dev
{
	/**
	 * Sizes UndyingPumpers, whose slots are indexed by BlueInfo.IddIndex(IDD).
	 */
	static final int NumDevices = 8;

	// ---------------------------------------------------------------- //

	static final int SensorDataBufferSize = 768;
	/**
	 * Equals 256; compaction discards at least this many of the oldest queue entries.
	 */
	static final int SensorDataCutoff     = SensorDataBufferSize/3;

	/**
	 * Holds short[] chunks appended at NumDataRead, while NumDataUsed marks how far they have been
	 * used. Every access locks this array, because the partner channel's pumper thread also writes
	 * here.
	 */
	final Object[] SensorDatas = new Object[SensorDataBufferSize];

	// Number Of Datas that are Read or Used
	int NumDataRead, NumDataUsed;

	// ---------------------------------------------------------------- //

	static final int Stats_PpsIdx = 0;
	static final int Stats_SpsIdx = 1;
	static final int Stats_CpsIdx = 2;
	static final int Stats_BpsIdx = 3;
	static final int Stats_XpsIdx = 4;
	/**
	 * Sizes Stats_Values, whose five slots hold packets, samples, chars, bytes and bad samples per
	 * second.
	 */
	static final int Stats_NumIdx = 5;

	/**
	 * A value of zero means no statistics window has started yet; the pumper sets it on the first
	 * packet it accepts.
	 */
	long   Stats_PrevMs;
	/**
	 * Per-window counters, cleared every time the rates are recomputed; the *Total counters are
	 * cleared only by ResetData.
	 */
	long   Stats_NumPackets, Stats_NumChars;
	long   Stats_NumPacketsTotal, Stats_NumSamples, Stats_NumSamplesTotal, Stats_NumBadSams;
	float[]Stats_Values = new float[Stats_NumIdx];

	// ---------------------------------------------------------------- //

	// Variables -------------------------------------------------------
	DataPumper    mPumper;


	// ---------------------------------------------------------------- //

	Emg_Dev(MainActivity _Activity, int D)
	{
		// Channel index D maps to IDD D+256 and a one-based label, e.g. D=0 gives IDD 256 and
		// "E[1]".
		super(_Activity, D+256, "E["+(D+1)+"]");
		ResetData();
	}

	// ---------------------------------------------------------------- //
	@Override
	void ResetData()
	{
		// Locks the queue so that a pumper thread cannot append while the indices and entries are
		// being cleared.
		synchronized(SensorDatas)
		{
			NumDataUsed = NumDataRead = 0;

			Arrays.fill(SensorDatas, (Object)null);

			Stats_PrevMs = 0;
			Stats_NumChars = Stats_NumPackets = 0;
			Stats_NumPacketsTotal = Stats_NumSamples = Stats_NumSamplesTotal =Stats_NumBadSams= 0;
			Arrays.fill(Stats_Values, 0);
		}
	}

	// ---------------------------------------------------------------- //
	@Override
	void OnStop()
	{
		super.OnStop();

		// Once mPumper no longer points to it, a non-undying pumper ends its loop, while an
		// undying one stays alive and waits to reclaim the slot.
		mPumper = null;
	}

	// ---------------------------------------------------------------- //
	@Override
	void OnConnect(boolean success)
	{
		String Tag = LogName + ".OnConnect: ";
		if(success)
		{
			// Makes the first battery reading after this connection show a toast.
			mShouldNotifyBattery = true;
			if(Start())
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
		else Toaster.Show(mActivity, mHandler, "Connection failed", false);
	}

	// ---------------------------------------------------------------- //
	@Override
	boolean Start()
	{
		BlueInfo B = GetBlueInfo();
		String Tag = LogName + ".Start: ";
		TLog.i(Tag + "Starting...");

		// Wifi mode skips both the Bluetooth connection check and the already-running guard.
		if(!Config.WifiMod && !B.Connected)
		{ TLog.e(Tag + "No connection."); return false; }

		if(!Config.WifiMod && mRunning)
		{ TLog.e(Tag + "Already running."); }
		else
		{
			synchronized(BtSync)
			{
				mExecutor.All_InitDataAndVars(IDD);
				mRunning = true;

				StartMs = System.currentTimeMillis();

				// Odd channels get their data from the even partner's pumper, which writes into
				// both queues.
				if((IDD & 1)==0) // only the even device of a pair runs a pumper
				{
					if(!UseUndyingPumpers())
					{
						mPumper = new DataPumper();
						new Thread(mPumper).start();
					}
					else
					{
						mPumper = null;
						// A slot is refilled only when empty; each pumper's run() nulls its own
						// slot on exit, so at most one live pumper per slot is created here.
						synchronized(UndyingPumpers)
						{
							int D = BlueInfo.IddIndex(IDD);
							if(UndyingPumpers[D] == null)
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

		// True for even IDDs, which then also start their partner, e.g. IDD 256 starts Emg_Devs[1]
		// (IDD 257).
		if(IDD == (IDD & ~1))
		{
			int      S_IDD = IDD+1;
			int      S_D   = S_IDD-256;
			Emg_Dev  S_Dev = mActivity.mExecutor.Emg_Devs[S_D];
			if(!S_Dev.mRunning) S_Dev.Start();
		}

		return true;
	}

	// ---------------------------------------------------------------- //
	@Override
	void Stop()
	{
		BlueInfo B = mActivity.BT_GetInfo(IDD);
		String   Tag = LogName + ".Stop: ";
		TLog.i(Tag + "Terminating...");

		if(!mRunning) { TLog.e(Tag + "Not running."); }
		else
		{
			// OnStop clears mPumper, which is what makes the pumper loops stop handing out data.
			OnStop();
			if(!Config.WifiMod && !B.Connected) { TLog.e(Tag + "No connection."); }
			else
			{
				synchronized(BtSync)
				{
					TLog.i(Tag + "Terminated.");
				}
			}
		}

		// Stopping an even channel stops its odd partner as well.
		if(IDD == (IDD & ~1))
		{
			int      S_IDD = IDD+1;
			int      S_D   = S_IDD-256;
			Emg_Dev  S_Dev = mActivity.mExecutor.Emg_Devs[S_D];
			if(S_Dev.mRunning) S_Dev.Stop();
		}
	}

	// ---------------------------------------------------------------- //
	static boolean UseUndyingPumpers()
	{ return !Config.WifiMod; }

	// ---------------------------------------------------------------- //
	final DataPumper[] UndyingPumpers = new DataPumper[NumDevices];

	// ---------------------------------------------------------------- //
	private final static int BTC_BtcNumBits = 3;   // BTC Number Of Bits used in Compression
	private final static int BTC_RawBlockSize = 16; // Raw  Number of Samples in Block
	/**
	 * One block is 2 min bytes, 2 max bytes and 6 weight bytes (48 bits = 16 samples of 3 bits),
	 * so 10 bytes decode to 16 shorts.
	 */
	private final static int BTC_BtcCodesSize = 10; // Byte Number of Bytes   in Block

	//----------------------------------------------------------------- //
	private final short[] BTC_RawBlocks = new short[576];

	// ---------------------------------------------------------------- //
	static int BTC_Decode(
		int NumBits, int BlockSize, byte[] Src, int SrcPos,
		short[] Dst, int DstPos)
	{
		// BlockSize must be at least 1, because the do-while decrements before testing. With
		// NumBits=3, WgtMax=7.
		int WgtMax = (1<<NumBits)-1;
		int Pos = SrcPos;

		// Min and max are unsigned 16-bit little-endian values.
		int MinV = (Src[Pos + 0] & 0xFF);
			MinV+= (Src[Pos + 1] & 0xFF) << 8; Pos += 2;
		int MaxV = (Src[Pos + 0] & 0xFF);
		  	MaxV+= (Src[Pos + 1] & 0xFF) << 8; Pos += 2;

		int Delta = MaxV - MinV;
		// Shifting a delta with bit 15 set left by 16 would overflow an int, so one fewer fraction
		// bit is used in that case.
		int FixedBits = (0x8000&Delta)!=0 ? 15 : 16;
		// Fixed-point step per weight unit, e.g. MinV=100 and MaxV=170 give Delta=70 and
		// (70<<16)/7 = 655360.
		int DeltaOverWgtMax = (Delta << FixedBits) / WgtMax;

		int BitLen = 0;
		do
		{
			// Weights are packed from the least significant bit upward; ByPo is the byte holding
			// the field's first bit and BiPo is that bit's offset within the byte.
			int ByPo = BitLen >> 3;
			int BiPo = BitLen & 7;
			int Wgt = (Src[Pos+ByPo] & 0xFF) >>> BiPo;
				Wgt &= WgtMax;
			// A field can straddle two bytes, e.g. BitLen=6 takes bits 6–7 of byte 0 plus bit 0 of
			// byte 1 shifted left by 2. For 16×3 bits, the last field (BitLen 45) ends exactly at
			// bit 48, so no byte beyond the block is read.
			if((BiPo+NumBits) > 8) {
				Wgt |= (Src[Pos+ByPo + 1] & 0xFF) << (8 - BiPo);
				Wgt &= WgtMax;
			}
			BitLen+= NumBits;

			// Continuing the example, Wgt=3 gives (3*655360)>>>16 = 30, so the sample is 130;
			// Wgt=7 yields MaxV 170.
			int NewVal = MinV + ((Wgt * DeltaOverWgtMax) >>> FixedBits);

			Dst[DstPos++] = (short)NewVal;
		}
		while(--BlockSize != 0);
		return Pos-SrcPos;
	}

	// ---------------------------------------------------------------- //
	class DataPumper implements Runnable
	{
		String Tag = LogName + "Pumper: ";

		// ---------------------------------------------------------------- //
		DataPumper()
		{
			TLog.i(Tag + "Start.");
			// Clears the owning channel's queue and statistics, so a new pumper starts from empty.
			ResetData();
		}

		// ---------------------------------------------------------------- //
		private boolean IsThreadAlive()
		{
			// An undying pumper lives until the executor is destroyed; any other pumper lives only
			// while running and still registered as mPumper.
			if(UseUndyingPumpers())
			return !mExecutor.Destroying;
			else
			return mRunning && mPumper==this;
		}

		// ---------------------------------------------------------------- //
		private void runWifi()
		{
			while(IsThreadAlive())
			{
				// Polls every 10 ms, and slows to 250 ms during an intended stop.
				try
				{ Thread.sleep(mExecutor.IntendedStop?250:10); }
				catch(Exception e) { }

				short[] Samples = null;
				WifiSensorThread t = mExecutor.Wifi_GetDeviceThread(IDD);
				if (t != null) {
					synchronized (t.DLock) {
						// While the data source is not running, the pumper skips this pass and
						// tries again on the next loop.
						if (!t.IsDataRunning) continue;

						// On stop, marks all buffered data as consumed and leaves the loop.
						if(mExecutor.IntendedStop || !mRunning)
						{ t.DLen = t.DPos; break; }

						// Copies the unread range DPos..DLen and advances DPos past it, so each
						// short is taken once.
						int NumData = t.DLen-t.DPos;
						if(NumData>0)
						{
							Samples = new short[NumData];
							System.arraycopy(
								t.DBuf, t.DPos, Samples, 0, NumData);
							t.DPos += NumData;
						}
					}

					if (Samples != null) {
						synchronized(BtSync)
						{
							if(!mRunning) continue;

							// If another pumper is registered, this data is dropped.
							if (mPumper != this) {
								if (UseUndyingPumpers()) { mPumper = this; ResetData(); }
								continue;
							}

							if (Stats_PrevMs == 0)
								Stats_PrevMs = System.currentTimeMillis();

							synchronized (SensorDatas) {
								// Each Wifi sample counts as two bytes, expressed in Base64
								// characters, e.g. 30 samples → 80 chars.
								int NumSamples = Samples.length;
								SensorDatas[NumDataRead++] = Samples;

								// Bytes = Chars * 3 / 4
								Stats_NumChars += 2 * NumSamples * 4 / 3;
								Stats_NumSamples += NumSamples;
								Stats_NumSamplesTotal += NumSamples;

								// Compaction example: with 768 entries read and 100 used,
								// FromIndex becomes 256, so 512 entries move to the front and
								// entries 100–255 are discarded. With 600 used, only 168 entries
								// are kept.
								if(NumDataRead >= SensorDataBufferSize) // Compact
								{
									int FromIndex = NumDataUsed < SensorDataCutoff ?
											SensorDataCutoff :
											NumDataUsed;
									int NumData = NumDataRead - FromIndex;
									System.arraycopy(
											SensorDatas, FromIndex, SensorDatas, 0, NumData);
									Arrays.fill(SensorDatas, NumData, SensorDatas.length, null);

									NumDataUsed = 0;
									NumDataRead = NumData;
								}
							}


							Stats_NumPackets++;
							Stats_NumPacketsTotal++;

							long NowMs = System.currentTimeMillis();
							long ElapsedMs = NowMs - Stats_PrevMs;

							// Rates are per second over the elapsed window, e.g. 150 packets in
							// 3000 ms gives 50 Pps.
							if (ElapsedMs >= 3000) {
								double ElapsedS = ElapsedMs / 1000.;
								long Stats_NumBytes = Stats_NumChars * 3 / 4;

								Stats_Values[Stats_PpsIdx] = (float) (Stats_NumPackets / ElapsedS);
								Stats_Values[Stats_SpsIdx] = (float) (Stats_NumSamples / ElapsedS);
								Stats_Values[Stats_CpsIdx] = (float) (Stats_NumChars / ElapsedS);
								Stats_Values[Stats_BpsIdx] = (float) (Stats_NumBytes / ElapsedS);
								Stats_Values[Stats_XpsIdx] = (float) (Stats_NumBadSams / ElapsedS);

								Stats_NumChars = Stats_NumPackets = Stats_NumSamples = Stats_NumBadSams = 0;
								Stats_PrevMs = NowMs;

								String StsMsg = String.format(Tag +
												"No.P=%d No.S=%d Pps=%.1f Sps=%.1f Cps=%.1f",
										Stats_NumPacketsTotal,
										Stats_NumSamplesTotal,
										Stats_Values[Stats_PpsIdx],
										Stats_Values[Stats_SpsIdx],
										Stats_Values[Stats_CpsIdx]
								);
								TLog.i(StsMsg);
							}

							RecentDataMs = NowMs;
						}
					}
				}
			}
		}

		// ---------------------------------------------------------------- //
		private void runBlue()
		{
			BlueInfo B1 = mActivity.BT_GetInfo(IDD);
			// Fixed at true, so sample statistics come from the block count rather than the byte
			// count.
			boolean UseBtcCoding = true;

			while(IsThreadAlive())
			{
				// While disconnected, polls every 200 ms without taking BtSync.
				if(!B1.Connected)
				{
					try
					{ Thread.sleep(200); }
					catch(Exception e) { }
					continue;
				}

				try
				{ Thread.sleep(5); }
				catch(Exception e) { }

				synchronized(BtSync)
				{
					// An undying pumper reclaims the slot and resets the queue when running
					// resumes. While merely connected, it keeps receiving and discarding packets.
					if(!B1.Connected || !mRunning || mPumper!=this)
					{
						if(UseUndyingPumpers())
						{
							if(B1.Connected && mRunning) { mPumper=this; ResetData(); }
							else
							if(B1.Connected)
							{
								try { mActivity.BTX_RecvPacket(IDD); }
								catch(Exception e)
								{ mExecutor.OnBtError(IDD, e);}
							}
						}
						continue;
					}

					if(Stats_PrevMs == 0)
					Stats_PrevMs = System.currentTimeMillis();

					//--------------- Extract Incoming String/Packet Contents ----------------//

					byte[] Base64Buf;

					try
					{
						Base64Buf = mActivity.BTX_RecvPacket(IDD);
						// A null return marks a packet whose checksum failed; it is skipped.
						if(Base64Buf==null) // Checksum Failed
						{
							String Msg = Tag + "Ignored invalid checksum..";
							if(Config.BlueToast)
							Toaster.Show(mActivity, mHandler, Msg, false);
							TLog.e(Msg); continue;
						}
						// '^' is turned back into '+' before standard Base64 decoding.
						for(int i=0; i<Base64Buf.length; i++)
						if(Base64Buf[i] == '^') Base64Buf[i] = '+';

						byte[] DataBytes = Base64.decode(Base64Buf, Base64.DEFAULT);

						//-------------------------- Extract Battery Voltage --------------------------//
						// The trailing bytes after the last full block carry the battery voltage
						if(DataBytes.length % BTC_BtcCodesSize >= 3)
						{
							// The last three bytes are a little-endian 24-bit millivolt value,
							// present when the length leaves at least 3 bytes after the whole
							// blocks, e.g. 103 bytes.
							int Pos = DataBytes.length - 3;
								int VBatMv =
									 (DataBytes[Pos+2] & 0xFF) << 16;
								VBatMv |=(DataBytes[Pos+1] & 0xFF) << 8;
								VBatMv |= DataBytes[Pos+0] & 0xFF;

							if(VBatMv > 0)
							{
								mVBatMv = VBatMv;
								// Maps 3600–4100 mV linearly onto 0–1 and clamps the result, e.g.
								// 3850 mV gives 0.5.
								mBattery = Utils.ConstrainF(0, 1, (mVBatMv-3600)/500.0f);
								if(mShouldNotifyBattery)
								{
									mShouldNotifyBattery = false;
									AToast.Show(LogName + " : Battery " + Math.round(mBattery*100) + "%");
								}
							}
						}

						//-------------------------- Uncompression -------------------------------//

						int BTC_BtcNumBlocks = Math.min(
							DataBytes.length / BTC_BtcCodesSize,
							BTC_RawBlocks.length / BTC_RawBlockSize);
						// The block count is capped at 576/16 = 36 blocks (576 samples), so any
						// further bytes are ignored.
						int NumTotalDatas = BTC_BtcNumBlocks*BTC_RawBlockSize;

						// Decode blocks
						for(int bi=0; bi<BTC_BtcNumBlocks; bi++)
						BTC_Decode(BTC_BtcNumBits, BTC_RawBlockSize,
							DataBytes, bi*BTC_BtcCodesSize,
							BTC_RawBlocks, bi*BTC_RawBlockSize);

						// Split samples/copy to individual STs
						int NumStDatas = NumTotalDatas/2;
						// The first half of the decoded samples goes to this even channel and the
						// second half to IDD+1; for example, 20 blocks give 160 samples each.
						for(int si=0; si<2; si++)
						{
							int      St_IDD = IDD+si;
							int      St_D   = St_IDD-256;
							Emg_Dev  Dev    = mActivity.mExecutor.Emg_Devs[St_D];

							short[] StData = new short[NumStDatas];
							System.arraycopy(
								BTC_RawBlocks,si*NumStDatas,
								StData, 0, NumStDatas
							);

							synchronized(Dev.SensorDatas)
							{
								// Appends under the target channel's own queue lock, since that
								// channel's thread may reset or read it.
								Dev.SensorDatas[Dev.NumDataRead++] = StData;

								Dev.Stats_NumChars += Base64Buf.length;
								int NumBytes = Base64Buf.length * 3 / 4;
								// Each channel is credited with the full sample count of the
								// packet, not with its half.
								int NumSamples = UseBtcCoding?
									BTC_BtcNumBlocks*BTC_RawBlockSize:
									NumBytes/2;
								Dev.Stats_NumSamples += NumSamples;
								Dev.Stats_NumSamplesTotal += NumSamples;

								// Uses the same compaction rule as the Wifi path.
								if(Dev.NumDataRead >= SensorDataBufferSize) // Compact
								{
									int FromIndex = Dev.NumDataUsed < SensorDataCutoff ?
										SensorDataCutoff :
										Dev.NumDataUsed;
									int NumData = Dev.NumDataRead - FromIndex;
									System.arraycopy(
										Dev.SensorDatas, FromIndex, Dev.SensorDatas, 0, NumData);
									Arrays.fill(Dev.SensorDatas, NumData, Dev.SensorDatas.length, null);

									Dev.NumDataUsed = 0;
									Dev.NumDataRead = NumData;
								}
							}
						}

						// Packet counts and the rate window are kept only on the pumper's own
						// channel.
						Stats_NumPackets++;
						Stats_NumPacketsTotal++;

						long NowMs = System.currentTimeMillis();
						long ElapsedMs = NowMs - Stats_PrevMs;

						if(ElapsedMs >= 3000)
						{
							double ElapsedS = ElapsedMs/1000.;
							long   Stats_NumBytes = Stats_NumChars*3/4;

							Stats_Values[Stats_PpsIdx] = (float)(Stats_NumPackets / ElapsedS);
							Stats_Values[Stats_SpsIdx] = (float)(Stats_NumSamples / ElapsedS);
							Stats_Values[Stats_CpsIdx] = (float)(Stats_NumChars   / ElapsedS);
							Stats_Values[Stats_BpsIdx] = (float)(Stats_NumBytes   / ElapsedS);
							Stats_Values[Stats_XpsIdx] = (float)(Stats_NumBadSams / ElapsedS);

							Stats_NumChars   = Stats_NumPackets= Stats_NumSamples = Stats_NumBadSams = 0;
							Stats_PrevMs = NowMs;

							String StsMsg = String.format(Tag +
								"No.P=%d No.S=%d Pps=%.1f Sps=%.1f Cps=%.1f",
								Stats_NumPacketsTotal,
								Stats_NumSamplesTotal,
								Stats_Values[Stats_PpsIdx],
								Stats_Values[Stats_SpsIdx],
								Stats_Values[Stats_CpsIdx]
							);
							TLog.i(StsMsg);
						}

						// Both devices of the pair received data
						for(int si=0; si<2; si++)
						{
							// Marks both channels of the pair as having fresh data at the same
							// timestamp.
							int      St_IDD = IDD+si;
							int      St_D   = St_IDD-256;
							Emg_Dev  Dev    = mActivity.mExecutor.Emg_Devs[St_D];
							Dev.RecentDataMs = NowMs;
						}
					}
					catch(InterruptedIOException e)
					{
						// A read timeout is logged and retried rather than treated as a Bluetooth
						// error.
						String LogMsg = Tag + "Delay...";
						if(Config.BlueToast)
						Toaster.Show(mActivity, mHandler, LogMsg, false);
						TLog.e(LogMsg); continue;
					}
					catch(Exception e)
					{
						// Other failures are reported to the executor. Errors thrown by that
						// handler are swallowed so the loop keeps running.
						try { mExecutor.OnBtError(IDD, e); }
						catch (Exception ex) { }
						continue;
					}
				}
			}
		}

		// ---------------------------------------------------------------- //
		@Override
		public void run()
		{
			// The slot index is computed before running, so the finally block can clear it.
			int D = BlueInfo.IddIndex(IDD);
			try
			{ if(Config.WifiMod) runWifi(); else runBlue(); }
			catch(Exception e)
			{ TLog.logException(e); }
			finally
			{
				// Clearing the slot lets the next Start create a fresh undying pumper.
				if(UseUndyingPumpers())
				{synchronized(UndyingPumpers){ UndyingPumpers[D] = null; }
				TLog.e(Tag + "Terminated permanently.");}
				else
				{TLog.e(Tag + "Terminated.");}
			}
		}
	}
}
