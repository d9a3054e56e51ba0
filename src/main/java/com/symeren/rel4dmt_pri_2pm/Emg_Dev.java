/*
 * Receives sensor sample streams for pairs of devices and queues them as short arrays for readers.
 * Start on an even IDD launches a DataPumper thread and also starts the odd sibling at IDD + 1,
 * and Stop stops both. In Bluetooth mode the pumper receives Base64 packets and decodes their
 * coded blocks with BTC_Decode. It splits the decoded values between the pair and reads an
 * optional battery value from the packet tail. In WiFi mode it copies samples from the device's
 * WifiSensorThread buffer. Appends to SensorDatas happen under its lock, and pumping also
 * refreshes rate statistics about every three seconds.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.util.Base64;

import java.io.InterruptedIOException;
import java.util.Arrays;

class Emg_Dev extends Base_Dev {
	/**
	 * Each coded block is 10 bytes: a 2-byte minimum, a 2-byte maximum, then 16 weights of 3 bits
	 * packed into 6 bytes. It decodes to 16 samples.
	 */
	private static final int BTC_RawBlockSize = 16;
	private static final int BTC_BtcNumBits = 3;
	private static final int BTC_BtcCodesSize = 10;
	final static int NumDevices = 8;
	/**
	 * When NumDataRead reaches 768, the buffer is compacted so that it keeps only entries from
	 * index 256 onward, or from NumDataUsed if the reader is already past 256.
	 */
	final static int SensorDataCutoff = 256 ;
	final static int SensorDataBufferSize = 768 ;
	final Object [] SensorDatas = new Object [ SensorDataBufferSize ] ;
	/**
	 * NumDataUsed is the first entry the reader has not consumed, and NumDataRead is the next slot
	 * to write. Compaction shifts both down together.
	 */
	int NumDataUsed ;
	int NumDataRead ;

	long Stats_PrevMs ;
	long Stats_NumBadSams ;
	long Stats_NumChars ;
	long Stats_NumPackets ;
	long Stats_NumPacketsTotal ;
	long Stats_NumSamples ;
	long Stats_NumSamplesTotal ;
	/**
	 * Holds the last computed rates, indexed by the Stats_*Idx constants. This compiles because
	 * Stats_NumIdx is a compile-time constant.
	 */
	float [] Stats_Values = new float [ Stats_NumIdx ] ;
	final static int Stats_PpsIdx = 0 ;
	final static int Stats_SpsIdx = 1 ;
	final static int Stats_CpsIdx = 2 ;
	final static int Stats_BpsIdx = 3 ;
	final static int Stats_XpsIdx = 4 ;
	final static int Stats_NumIdx = 5 ;

	/**
	 * Holds one long-lived pumper slot per device index, used in Bluetooth mode. Start fills a
	 * slot only if it is empty, and the thread clears its own slot when run ends.
	 */
	final DataPumper [] UndyingPumpers = new DataPumper [ NumDevices ] ;
	DataPumper mPumper ;
	/**
	 * Decode scratch for one packet: 576 values, which is at most 36 blocks of 16.
	 */
	private final short [] BTC_RawBlocks = new short [ 576 ] ;

	Emg_Dev  ( MainActivity _Activity , int _Index ) {
		super ( _Activity , ( BlueInfo.IddBaseEmg + _Index ) , ( "E[" + ( 1 + _Index ) + "]" ) ) ;
		ResetData() ;
	}
	/**
	 * Clears queued arrays and every statistic under the SensorDatas lock, the same lock pumpers
	 * hold while appending.
	 */
	@Override void ResetData ( ) {
		synchronized ( SensorDatas ) {
			NumDataUsed = 0 ;
			NumDataRead = 0 ;
			Arrays.fill ( SensorDatas , null ) ;

			Stats_PrevMs = 0 ;
			Stats_NumChars = 0 ;
			Stats_NumPackets = 0 ;
			Stats_NumPacketsTotal = 0 ;
			Stats_NumSamples = 0 ;
			Stats_NumSamplesTotal = 0 ;
			Stats_NumBadSams = 0 ;
			Arrays.fill ( Stats_Values , 0 ) ;
		}
	}
	@Override void OnStop ( ) {
		super.OnStop ( ) ;
		// With mPumper dropped, a per-start pumper fails IsThreadAlive and exits on its next loop.
		mPumper = null ;
	}
	@Override void OnConnect ( boolean success ) {
		String Tag = LogName + ".OnConnect: " ;
		if ( success ) {
			// Arms a one-time battery toast that fires on the next decoded battery reading.
			mShouldNotifyBattery = true ;
			if ( Start ( ) ) {
				String LogMsg = Tag + "Start: success" ;
				TLog.i ( LogMsg ) ;
				Toaster.Show ( mActivity , mHandler , LogMsg , false ) ;
			} else {
				String LogMsg = Tag + "Start: failed" ;
				TLog.e ( LogMsg ) ;
				Toaster.Show ( mActivity , mHandler , LogMsg , false ) ;
			}
		} else {
			Toaster.Show ( mActivity , mHandler , "Connection failed" , false ) ;
		}
	}
	@Override boolean Start ( ) {
		boolean rc = true ;
		BlueInfo B = GetBlueInfo ( ) ;
		String Tag = LogName + ".Start: " ;
		TLog.i ( Tag + "Starting..." ) ;
		// In WiFi mode both the connection check and the already-running check are skipped. Start
		// then reinitialises and launches a new pumper, which makes any older one exit because
		// mPumper no longer matches it.
		if ( ! Config.WifiMod && ! B.Connected ) {
			TLog.e ( Tag + "No connection." ) ;
			rc = false ;
		} else {
			if ( ! Config.WifiMod && mRunning ) {
				TLog.e ( Tag + "Already running." ) ;
			} else {
				synchronized ( BtSync ) {
					mExecutor.All_InitDataAndVars ( IDD ) ;
					mRunning = true ;
					StartMs = System.currentTimeMillis ( ) ;
					// Only even IDDs launch a pumper. In Bluetooth mode that pumper also fills the
					// odd sibling's buffer.
					if ( ( IDD & 1 ) == 0 ) {
						if ( ! UseUndyingPumpers ( ) ) {
							mPumper = new DataPumper ( ) ;
							new Thread ( mPumper ).start ( ) ;
						} else {
							// mPumper stays null until the long-lived pumper sees mRunning and
							// adopts itself, resetting the buffer.
							mPumper = null ;
							synchronized ( UndyingPumpers ) {
								int D = BlueInfo.IddIndex ( IDD ) ;
								if ( UndyingPumpers [ D ] == null ) {
									UndyingPumpers [ D ] = new DataPumper ( ) ;
									new Thread ( UndyingPumpers [ D ] ).start ( ) ;
								}
							}
						}
					}
					TLog.i ( Tag + "Started." ) ;
				}
			}
			// True only for an even IDD, which also starts the device at Emg_Devs[IDD + 1 -
			// IddBaseEmg]. The sibling's own Start skips this step because its IDD is odd.
			if ( IDD == ( IDD & ~ 1 ) ) {
				int S_IDD = IDD + 1 ;
				int S_D = S_IDD - BlueInfo.IddBaseEmg ;
				Emg_Dev S_Dev = mActivity.mExecutor.Emg_Devs [ S_D ] ;
				if ( ! S_Dev.mRunning ) {
					S_Dev.Start ( ) ;
				}
			}
		}
		return ( rc ) ;
	}
	@Override void Stop ( ) {
		BlueInfo B = mActivity.BT_GetInfo ( IDD ) ;
		String Tag = LogName + ".Stop: " ;
		TLog.i ( Tag + "Terminating..." ) ;
		if ( ! mRunning ) {
			TLog.e ( Tag + "Not running." ) ;
		} else {
			OnStop ( ) ;
			if ( ! Config.WifiMod && ! B.Connected ) {
				TLog.e ( Tag + "No connection." ) ;
			} else {
				synchronized ( BtSync ) {
					TLog.i ( Tag + "Terminated." ) ;
				}
			}
		}
		// This step runs even when this device was not running, so stopping the even device still
		// stops a running sibling.
		if ( IDD == ( IDD & ~ 1 ) ) {
			int S_IDD = IDD + 1 ;
			int S_D = S_IDD - BlueInfo.IddBaseEmg ;
			Emg_Dev S_Dev = mActivity.mExecutor.Emg_Devs [ S_D ] ;
			if ( S_Dev.mRunning ) {
				S_Dev.Stop ( ) ;
			}
		}
	}
	/**
	 * The thread body that moves incoming samples into SensorDatas. It picks WiFi or Bluetooth
	 * reading from Config.WifiMod.
	 */
	class DataPumper implements Runnable {
		String Tag = LogName + "Pumper: " ;
		DataPumper ( ) {
			TLog.i ( Tag + "Start." ) ;
			// Clears the enclosing device's buffer and statistics, so a new pumper starts with an
			// empty queue.
			ResetData ( ) ;
		}
		/**
		 * A long-lived pumper runs until the executor is destroying. A per-start pumper stops once
		 * the device stops or a newer pumper replaces it in mPumper.
		 */
		private boolean IsThreadAlive ( ) {
			boolean IsAlive = true ;
			if ( UseUndyingPumpers ( ) ) {
				if ( mExecutor.Destroying ) {
					IsAlive = false ;
				}
			} else if ( ! mRunning || mPumper != this ) {
				IsAlive = false ;
			}
			return ( IsAlive ) ;
		}
		private void runWifi ( ) {
			while ( IsThreadAlive ( ) ) {
				try {
					// Polls every 10 ms, slowing to 250 ms once a stop is intended.
					Thread.sleep ( mExecutor.IntendedStop ? 250 : 10 ) ;
				} catch ( Exception Ex ) {
					// Ignored
				}
				short [] Samples = null ;
				WifiSensorThread t = mExecutor.Wifi_GetDeviceThread ( IDD ) ;
				if ( t != null ) {
					synchronized ( t.DLock ) {
						if ( t.IsDataRunning ) {
							// don't wait on Wifi ...
							if ( mExecutor.IntendedStop || ! mRunning ) {
								// Setting DLen back to DPos discards the unread tail before the
								// thread ends.
								t.DLen = t.DPos ;
								return ;
							}
							// Takes everything between DPos and DLen in one copy and then advances
							// DPos, so each sample is handed over once.
							int NumData = t.DLen - t.DPos ;
							if ( NumData > 0 ) {
								Samples = new short [ NumData ] ;
								System.arraycopy ( t.DBuf , t.DPos , Samples , 0 , NumData ) ;
								t.DPos += NumData ;
							}
						}
					}
					if ( Samples != null ) {
						synchronized ( BtSync ) {
							if ( mRunning ) {
								if ( mPumper != this ) {
									if ( UseUndyingPumpers ( ) ) {
										mPumper = this ;
										ResetData ( ) ;
									}
								} else {
									if ( Stats_PrevMs == 0 ) {
										Stats_PrevMs = System.currentTimeMillis ( ) ;
									}
									synchronized ( SensorDatas ) {
										int NumSamples = Samples.length ;
										SensorDatas [ NumDataRead ++ ] = Samples ;
										// Estimates Base64 characters as 2 bytes per sample times
										// 4/3. For example, 30 samples count as 80 characters.
										Stats_NumChars += NumSamples * 2 * 4 / 3 ; // sample is 16 bits
										Stats_NumSamples += NumSamples ;
										Stats_NumSamplesTotal += NumSamples ;
										// Worked example: with NumDataUsed 100 and NumDataRead
										// 768, FromIndex becomes 256 and entries 256..767 move to
										// 0..511. The tail is nulled and NumDataRead becomes 512,
										// so unread entries below 256 are dropped.
										if ( NumDataRead >= SensorDataBufferSize ) {
											int FromIndex = NumDataUsed ;
											if ( FromIndex < SensorDataCutoff ) {
												FromIndex = SensorDataCutoff ;
											}
											int NumData = NumDataRead - FromIndex ;
											System.arraycopy ( SensorDatas , FromIndex , SensorDatas , 0 , NumData ) ;
											Arrays.fill ( SensorDatas , NumData , SensorDatas . length , null ) ;
											NumDataUsed = 0 ;
											NumDataRead = NumData ;
										}
									}
									Stats_NumPackets ++ ;
									Stats_NumPacketsTotal ++ ;
									long NowMs = System.currentTimeMillis ( ) ;
									long ElapsedMs = NowMs - Stats_PrevMs ;
									// Once at least 3 s have passed, the window counts become
									// per-second rates. For example, 300 packets over 3.0 s give
									// 100 Pps. The window counters are then zeroed, while the
									// totals keep counting.
									if ( ElapsedMs >= 3000 ) {
										double ElapsedS = ElapsedMs / 1000.0 ;
										Stats_Values [ Stats_PpsIdx ] = ( float ) ( Stats_NumPackets / ElapsedS ) ;
										Stats_Values [ Stats_SpsIdx ] = ( float ) ( Stats_NumSamples / ElapsedS ) ;
										// Bytes are derived back from the character count by 3/4.
										long Stats_NumBytes = Stats_NumChars * 3 / 4 ;
										Stats_Values [ Stats_CpsIdx ] = ( float ) ( Stats_NumChars / ElapsedS ) ;
										Stats_Values [ Stats_BpsIdx ] = ( float ) ( Stats_NumBytes / ElapsedS ) ;
										Stats_Values [ Stats_XpsIdx ] = ( float ) ( Stats_NumBadSams / ElapsedS ) ;
										Stats_NumChars = 0 ;
										Stats_NumPackets = 0 ;
										Stats_NumSamples = 0 ;
										Stats_NumBadSams = 0 ;
										Stats_PrevMs = NowMs ;
										String StsMsg = String.format ( Tag + "No.P=%d No.S=%d Pps=%.1f Sps=%.1f Cps=%.1f" ,
												Stats_NumPacketsTotal , Stats_NumSamplesTotal ,
												Stats_Values [ Stats_PpsIdx ] , Stats_Values [ Stats_SpsIdx ] , Stats_Values [ Stats_CpsIdx ] ) ;
										TLog.i ( StsMsg ) ;
									}
									RecentDataMs = NowMs ;
								}
							}
						}
					}
				}
			}
		}
		/**
		 * Bluetooth loop: receives, decodes and splits packets for this device and its IDD + 1
		 * sibling, and handles adopting a running device.
		 */
		private void runBlue ( ) {
			BlueInfo B = mActivity.BT_GetInfo ( IDD ) ;
			boolean UseBtcCoding = true ;
			while ( IsThreadAlive ( ) ) {
				// Sleeps 200 ms while disconnected and 5 ms between reads when connected.
				if ( ! B.Connected ) {
					try {
						Thread.sleep ( 200 ) ;
					} catch ( Exception Ex ) {
						// Ignored
					}
				} else {
					try {
						Thread.sleep ( 5 ) ;
					} catch ( Exception Ex ) {
						// Ignored
					}
					synchronized ( BtSync ) {
						// Only the pumper adopted by a running, connected device reads packets
						// here. Otherwise control falls through to the adoption branch below.
						if ( B.Connected && mRunning && mPumper == this ) {
							if ( Stats_PrevMs == 0 ) {
								Stats_PrevMs = System.currentTimeMillis ( ) ;
							}
							try {
								byte [] Base64Buf = mActivity.BTX_RecvPacket ( IDD ) ;
								// A null packet is logged as a checksum failure and skipped.
								if ( Base64Buf == null ) {
									String Msg = Tag + "Ignored invalid checksum.." ;
									if ( Config.BlueToast ) {
										Toaster.Show ( mActivity , mHandler , Msg , false ) ;
									}
									TLog.e ( Msg ) ;
								} else {
									// Each '^' becomes '+' so that Base64.DEFAULT can decode it.
									for ( int i = 0 ; i < Base64Buf . length ; ++ i ) {
										if ( Base64Buf [ i ] == '^' ) {
											Base64Buf [ i ] = '+' ;
										}
									}
									byte [] DataBytes = Base64.decode ( Base64Buf , Base64.DEFAULT ) ;
									// Full 10-byte blocks are counted, and any leftover bytes are
									// the tail. For example, 363 bytes give 36 blocks plus 3 tail
									// bytes.
									int BTC_BtcNumBlocks = DataBytes . length / BTC_BtcCodesSize ;
									// More than 36 blocks would overrun BTC_RawBlocks, so such
									// packets are skipped. The continue statement goes back to the
									// IsThreadAlive check.
									if ( BTC_BtcNumBlocks > BTC_RawBlocks . length / BTC_RawBlockSize ) {
										String Msg = Tag + "Ignored oversized packet.." ;
										if ( Config.BlueToast ) {
											Toaster.Show ( mActivity , mHandler , Msg , false ) ;
										}
										TLog.e ( Msg ) ;
										continue ;
									}
									int NumTotalDatas = BTC_BtcNumBlocks * BTC_RawBlockSize ;
									// When the tail holds at least 3 bytes, the last 3 form a
									// little-endian 24-bit value kept in mVBatMv. mBattery is set
									// to (value - 3600) / 500, clamped to 0..1, so 3850 gives 0.5.
									if ( DataBytes . length - BTC_BtcNumBlocks * BTC_BtcCodesSize >= 3 ) {
										int BatIdx = DataBytes . length - 3 ;
										int VBatMv = ( ( ( DataBytes [ BatIdx + 2 ] & 0xff ) << 16 ) | ( ( DataBytes [ BatIdx + 1 ] & 0xff ) << 8 ) | ( ( DataBytes [ BatIdx + 0 ] & 0xff ) ) ) ;
										if ( VBatMv > 0 ) {
											mVBatMv = VBatMv ;
											mBattery = Utils.ConstrainF ( 0 , 1 , ( mVBatMv - 3600 ) / 500f ) ;
											if ( mShouldNotifyBattery ) {
												mShouldNotifyBattery = false ;
												AToast.Show ( LogName + " : Battery " + ( Math.round ( mBattery * 100 ) ) + "%" ) ;
											}
										}
									}
									// Decodes each 10-byte block into 16 consecutive values of
									// BTC_RawBlocks.
									for ( int bi = 0 ; bi < BTC_BtcNumBlocks ; ++ bi ) {
										BTC_Decode ( BTC_BtcNumBits , BTC_RawBlockSize , DataBytes , bi * BTC_BtcCodesSize , BTC_RawBlocks , bi * BTC_RawBlockSize ) ;
									}
									// The first half of the decoded values goes to this device and
									// the second half to the IDD + 1 sibling. For example, 36
									// blocks give 576 values, 288 each.
									int NumStDatas = NumTotalDatas / 2 ;
									for ( int si = 0 ; si < 2 ; ++ si ) {
										int St_IDD = IDD + si ;
										int St_D = St_IDD - BlueInfo.IddBaseEmg ;
										Emg_Dev Dev = mActivity.mExecutor.Emg_Devs [ St_D ] ;
										short [] StData = new short [ NumStDatas ] ;
										System.arraycopy ( BTC_RawBlocks , si * NumStDatas , StData , 0 , NumStDatas ) ;
										synchronized ( Dev.SensorDatas ) {
											Dev.SensorDatas [ Dev.NumDataRead ++ ] = StData ;
											// Each device is credited with the whole packet's
											// characters and all decoded values, not just its
											// half.
											Dev.Stats_NumChars += Base64Buf.length ;
											int NumBytes = Base64Buf.length * 3 / 4 ;
											int NumSamples =
												UseBtcCoding ?
												( BTC_BtcNumBlocks * BTC_RawBlockSize ) :
												( NumBytes / 2 ) ;
											Dev.Stats_NumSamples += NumSamples ;
											Dev.Stats_NumSamplesTotal += NumSamples ;
											// Uses the same compaction as the WiFi path, applied
											// to each target device's buffer.
											if ( Dev.NumDataRead >= SensorDataBufferSize ) {
												int FromIndex = Dev.NumDataUsed ;
												if ( FromIndex < SensorDataCutoff ) {
													FromIndex = SensorDataCutoff ;
												}
												int NumData = Dev.NumDataRead - FromIndex ;
												System.arraycopy ( Dev.SensorDatas , FromIndex , Dev.SensorDatas , 0 , NumData ) ;
												Arrays.fill ( Dev.SensorDatas , NumData , Dev.SensorDatas . length , null ) ;
												Dev.NumDataUsed = 0 ;
												Dev.NumDataRead = NumData ;
											}
										}
									}
									// Packet counts and rates are kept only on the device that
									// owns this pumper.
									Stats_NumPackets ++ ;
									Stats_NumPacketsTotal ++ ;
									long NowMs = System.currentTimeMillis ( ) ;
									long ElapsedMs = NowMs - Stats_PrevMs ;
									if ( ElapsedMs >= 3000 ) {
										double ElapsedS = ElapsedMs / 1000.0 ;
										Stats_Values [ Stats_PpsIdx ] = ( float ) ( Stats_NumPackets / ElapsedS ) ;
										Stats_Values [ Stats_SpsIdx ] = ( float ) ( Stats_NumSamples / ElapsedS ) ;
										long Stats_NumBytes = Stats_NumChars * 3 / 4 ;
										Stats_Values [ Stats_CpsIdx ] = ( float ) ( Stats_NumChars / ElapsedS ) ;
										Stats_Values [ Stats_BpsIdx ] = ( float ) ( Stats_NumBytes / ElapsedS ) ;
										Stats_Values [ Stats_XpsIdx ] = ( float ) ( Stats_NumBadSams / ElapsedS ) ;
										Stats_NumChars = 0 ;
										Stats_NumPackets = 0 ;
										Stats_NumSamples = 0 ;
										Stats_NumBadSams = 0 ;
										Stats_PrevMs = NowMs ;
										String StsMsg = String.format ( Tag + "No.P=%d No.S=%d Pps=%.1f Sps=%.1f Cps=%.1f" ,
												Stats_NumPacketsTotal , Stats_NumSamplesTotal ,
												Stats_Values [ Stats_PpsIdx ] , Stats_Values [ Stats_SpsIdx ] , Stats_Values [ Stats_CpsIdx ] ) ;
										TLog.i ( StsMsg ) ;
									}
									for ( int si = 0 ; si < 2 ; ++ si ) {
										int St_IDD = IDD + si ;
										int St_D = St_IDD - BlueInfo.IddBaseEmg ;
										Emg_Dev Dev = mActivity.mExecutor.Emg_Devs [ St_D ] ;
										Dev.RecentDataMs = NowMs ;
									}
								}
							} catch ( InterruptedIOException ioe ) {
								// A receive timeout is only logged, and the loop retries.
								String LogMsg = Tag + "Delay..." ;
								if ( Config.BlueToast ) {
									Toaster.Show ( mActivity , mHandler , LogMsg , false ) ;
								}
								TLog.e ( LogMsg ) ;
							} catch ( Exception Ex ) {
								try {
									// Other errors go to OnBtError. Any failure there is ignored
									// so the thread keeps looping.
									mExecutor.OnBtError ( IDD , Ex ) ;
								} catch ( Exception e2 ) {
									// Ignored
								}
							}
						} else {
							// A long-lived pumper adopts a running device whose mPumper is another
							// pumper or null, and resets its buffer. While the device is connected
							// but not running, the pumper receives one packet per pass and
							// discards it.
							if ( UseUndyingPumpers ( ) ) {
								if ( B.Connected && mRunning ) {
									mPumper = this ;
									ResetData ( ) ;
								} else if ( B.Connected ) {
									try {
										mActivity.BTX_RecvPacket ( IDD ) ;
									} catch ( Exception Ex ) {
										mExecutor.OnBtError ( IDD , Ex ) ;
									}
								}
							}
						}
					}
				}
			}
		}
		@Override public void run ( ) {
			// The index is captured up front so the finally block can clear this thread's slot.
			final int D = BlueInfo.IddIndex ( IDD ) ;
			try {
				if ( Config.WifiMod ) {
					runWifi ( ) ;
				} else {
					runBlue ( ) ;
				}
			} catch ( Exception Ex ) {
				TLog.logException ( Ex ) ;
			} finally {
				// Clearing the slot lets a later Start create a fresh long-lived pumper.
				if ( UseUndyingPumpers ( ) ) {
					synchronized ( UndyingPumpers ) {
						UndyingPumpers [ D ] = null ;
					}
					TLog.e ( Tag + "Terminated permanently." ) ;
				} else {
					TLog.e ( Tag + "Terminated." ) ;
				}
			}
		}
	}
	/**
	 * Long-lived pumpers are used only in Bluetooth mode.
	 */
	static boolean UseUndyingPumpers ( ) {
		return ( ! Config.WifiMod ) ;
	}
	/**
	 * Expands one coded block into NumValues samples: each weight Wgt from 0 to WgtMax gives Min +
	 * Wgt * (Max - Min) / WgtMax, computed in fixed point.
	 */
	static int BTC_Decode ( int BTC_BtcNumBits , int NumValues , byte [] Codes , int COW , short [] DstDatas , int DstPos ) {
		int StartCOW = COW ;
		int WgtMax = ( 1 << BTC_BtcNumBits ) - 1 ;
		int Min = ( Codes [ COW + 0 ] & 0xFF ) + ( ( Codes [ COW + 1 ] & 0xFF ) << 8 ) ;
		COW += 2 ;
		int Max = ( Codes [ COW + 0 ] & 0xFF ) + ( ( Codes [ COW + 1 ] & 0xFF ) << 8 ) ;
		COW += 2 ;
		int Range = Max - Min ;
		// A range with bit 15 set uses 15 fraction bits so that Range << FixedBits stays within
		// int. For example, 40000 << 16 would overflow.
		int FixedBits = ( ( Range & 0x8000 ) != 0 ) ? 15 : 16 ;
		// Example: Min 1000 and Max 1700 give Range 700 and 16 fraction bits. That yields 6553600,
		// so weight 3 decodes to 1000 + 300 = 1300.
		int RangeOverWgtMax = ( Range << FixedBits ) / WgtMax ;
		int BitPtr = 0 ;
		// NumValues must be at least 1, because the body runs before the count is checked.
		do {
			// Weights are packed LSB-first. For example, BitPtr 6 takes 2 bits from the top of
			// byte 0 and, because 6 + 3 > 8, the third bit from bit 0 of byte 1.
			int ByPo = BitPtr >> 3 ;
			int BiPo = BitPtr & 7 ;
			int Wgt = ( ( ( Codes [ COW + ByPo ] & 0xFF ) >>> BiPo ) & WgtMax ) ;
			if ( BiPo + BTC_BtcNumBits > 8 ) {
				Wgt |= ( ( ( Codes [ COW + ByPo + 1 ] & 0xFF ) << ( 8 - BiPo ) ) & WgtMax ) ;
			}
			BitPtr += BTC_BtcNumBits ;
			DstDatas [ DstPos ++ ] = ( short ) ( Min + ( ( Wgt * RangeOverWgtMax ) >>> FixedBits ) ) ;
		} while ( -- NumValues != 0 ) ;
		return ( COW - StartCOW ) ;
	}
}
