/*
 * Records one EMG channel into three disk-backed pools indexed by sample number: filtered 16-bit
 * samples, their squares, and a windowed RMS. Update drains sample blocks from a device queue, or
 * generated blocks in fake mode, subtracts a running average, squares, forms the RMS, appends to
 * the pools, re-estimates the sample rate Dps and paces a read cursor Dat_Read behind Dat_Size.
 * Load rebuilds the pools from a saved text file, and SaveEx writes either an HTML table or that
 * same text format. Reset must create the pool files before any write, and Load, SaveEx, Update
 * and Reset hold Dat_Sync while they position or fill the pools.
 */
package com.symeren.rel4dmt_pri_pul;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

class EmgRecx extends ARecx {
	/**
	 * Wraps one PagedCacheFile; Alive is set only when construction succeeds, so on failure fm
	 * stays null and a toast reports the error.
	 */
	static class MappedFile {
		boolean Alive;
		PagedCacheFile fm;

		MappedFile(String Prefix, File cacheDir, int Size) {
			int extraSize = 65536 - 1;
			int paddedSize = Size + extraSize;
			try {
				int numPages = paddedSize / 65536;
				// NumKeeps is the page count that covers three times BytesPerScreen, rounded up;
				// e.g. WindowMax 10 gives 40000 bytes, 120000 for three, and (120000 + 65535) /
				// 65536 = 2 pages.
				int BytesPerScreen = Math.round(TS.WindowMax * 1000.0f * 4.0f);
				int NumKeeps = (BytesPerScreen * 3 + (65536 - 1)) / 65536;
				fm = new PagedCacheFile(cacheDir, Prefix, Size, 16, NumKeeps);
				Alive = true;
			} catch (Exception e) {
				String emsg = TLog.logException(e);
				AToast.Show(Prefix + " cache creation error:\r\n" + emsg);
			}
		}

		/**
		 * Clearing Alive makes __PreparePoolFiles build a new MappedFile on the next Reset instead
		 * of reusing this one.
		 */
		void Destroy() {
			Alive = false;
			if (fm != null) {
				fm.Destroy();
				fm = null;
			}
		}
	}

	static final boolean UsePoolFiles = true;
	static final boolean UseFastDsqTrick = true;
	static final float StdCps = 1.0f / 1000.0f;
	static final int StdDps = 1000;
	static final int DataType_Raw = 0;
	static final int DataType_Rms = 1;
	private static final int BTC_BtcNumBits = 3;
	/**
	 * A BTC block holds 2 bytes Min, 2 bytes Max and 16 weights of 3 bits (6 bytes), which matches
	 * the 10 bytes of BTC_BtcCodesSize.
	 */
	private static final int BTC_RawBlockSize = 1 << (1 + BTC_BtcNumBits); // 16
	private static final int BTC_BtcCodesSize = 10; // encoded bytes per block of 16 samples
	/**
	 * Capacity in samples of each pool; the pool files are sized Data_Cap * 2 bytes for shorts and
	 * Data_Cap * 4 for floats.
	 */
	static final int Data_Cap = 36 * 1000 * 1000;

	static final int DataType_Html = 9;
	static final String XpEmgTestModeKey = "EmgTestMode";
	static final int DataType_RmsRatio = 10;

	/**
	 * When set, Update takes generated random blocks instead of the device queue and IsConnected
	 * always reports true.
	 */
	static boolean FakeData_Enable = Config.NoDevice;

	static final int FastAvgWindowSize = 1000;
	/**
	 * Ring of the last FastAvgWindowSize raw samples; FastAvgSum is their sum, so the average
	 * costs one add and one subtract per sample.
	 */
	short[] FastAvgWindow;
	int FastAvgIndex;
	long FastAvgSum;

	private float AbsElapsed;
	private long DpsEstmNumData;
	private float DpsEstmTime;

	/**
	 * Guards Dat_Size, Dat_Read and the pool file positions between Update, Load, SaveEx and
	 * Reset.
	 */
	final Object Dat_Sync = new Object();
	final short[] Dat_Pool = (UsePoolFiles ? null : new short[Data_Cap]);
	MappedFile Dat_PoolFile;
	final float[] Dsq_Pool = (UsePoolFiles ? null : new float[Data_Cap]);
	MappedFile Dsq_PoolFile;
	final float[] Rms_Pool = (UsePoolFiles ? null : new float[Data_Cap]);
	MappedFile Rms_PoolFile;
	/**
	 * Dat_Size counts samples stored in the pools; Dat_Read counts those already released to
	 * readers and stays at or below Dat_Size.
	 */
	int Dat_Size = 0;
	int Dat_Read = 0;
	long Dat_CutTotal = 0;
	float Dps;

	/**
	 * Decode target for up to 36 BTC blocks of 16 samples each.
	 */
	private final short[] BTC_RawBlocks = new short[576];

	int FakeData_NumBlocks;
	long FakeData_PrevMs;

	int FastDsqIndex;
	long FastDsqSum;
	/**
	 * Ring of the last RmsWinSize integer squares; FastDsqSum is their exact long sum.
	 */
	int[] FastDsqWindow;
	float Rms_Max;

	/**
	 * Seeds the test-mode preference with 0 only if it is absent, then Reset creates the pool
	 * files so the recorder can be written to at once.
	 */
	EmgRecx(MainActivity activity, int indexInArray, ADocx[] matchingDocs) {
		super(activity, 0, indexInArray, matchingDocs);

		if (GetXpInt(XpEmgTestModeKey, -1) < 0) {
			PutXpVal(XpEmgTestModeKey, 0); // initialize for mode selection
		}
		Reset();
	}

	/**
	 * Offsets the read cursor by Dat_CutTotal so positions are counted from the start of the
	 * recording.
	 */
	long Dat_AbsolutePosition() {
		return Dat_CutTotal + Dat_Read;
	}

	/**
	 * Same offset as Dat_AbsolutePosition, applied to the stored count.
	 */
	@Override
	long TotalSamples() {
		return Dat_CutTotal + Dat_Size;
	}

	private void PrepareFastAvgWindow() {
		FastAvgWindow = new short[FastAvgWindowSize];
		FastAvgIndex = 0;
		FastAvgSum = 0;
	}

	/**
	 * Sized from the current AConfData.mEmgRmsWinSize, so a changed window size takes effect only
	 * at the next Load or Start.
	 */
	private void PrepareFastDsqWindow() {
		FastDsqWindow = new int[AConfData.mEmgRmsWinSize];
		FastDsqIndex = 0;
		FastDsqSum = 0;
	}

	/**
	 * Subtracts the slot being overwritten (read as unsigned) and adds Raw, then divides by the
	 * samples seen so far up to the window length. Example: Pos 0 with Raw 2000 gives 2000/1 =
	 * 2000; Pos 1 with Raw 1000 gives 3000/2 = 1500. Pos must count from 0 in step with the ring
	 * since PrepareFastAvgWindow.
	 */
	private float GetFastAvg(int Pos, int Raw) {
		FastAvgSum += Raw - (FastAvgWindow[FastAvgIndex] & 0xFFFF);
		FastAvgWindow[FastAvgIndex] = (short) (Raw);
		FastAvgIndex = (FastAvgIndex + 1) % FastAvgWindow.length;
		return (float) FastAvgSum / Math.min(Pos + 1, FastAvgWindow.length);
	}

	/**
	 * Reads the whole file into memory, then parses it: the first line holds params, the second
	 * the sample rate, each later line one hex sample. Blank lines are skipped because a line ends
	 * only when NumChars is above 0.
	 */
	void Load(String Name) {
		File InFile = ADocx.GetUserFile(Name);
		BufferedInputStream is = null;
		final int RmsWinSize = AConfData.mEmgRmsWinSize;
		byte[] buf = null;
		int len = 0;
		PrepareFastDsqWindow();
		Rms_Max = 0;
		try {
			assert (InFile != null);
			is = new BufferedInputStream(new FileInputStream(InFile));
			len = (int) InFile.length();
			buf = new byte[len];
			is.read(buf, 0, len);
			is.close();
			is = null;
			{
				StringBuilder sb = new StringBuilder();
				int Val = 0;
				{
					int NumLines = 0;
					int NumChars = 0;
					synchronized (Dat_Sync) {
						Dat_Size = 0;
						for (int p = 0; p < len;) {
							byte ch = buf[p++];
							// Decided before the byte is handled, so the first two lines are
							// collected as text and only later lines are parsed as hex.
							boolean ValMode = (NumLines >= 2);
							switch (ch) {
							case 13:
							case 10:
								if (NumChars > 0) {
									if (NumLines == 0) { // expect this are the params
										ImportParams(sb.toString());
										sb = new StringBuilder();
										TLog.i("Emg.Channel = " + mChannel);
									} else if (NumLines == 1) { // expect, this is the sampe-rate info
										Dps = Integer.parseInt(sb.toString().trim());
										sb = new StringBuilder();
										TLog.i("Emg.Dps = " + Dps);
									} else { // Datas
										// Samples beyond Data_Cap are read but dropped.
										if (Dat_Size < Data_Cap) {
											Dat_PoolFile.fm.position(Dat_Size * 2);
											Dat_PoolFile.fm.putShort((short) (Val));
											Dat_Size++;
										}
									}
									NumLines++;
									Val = 0;
									NumChars = 0;
								}
								break;
							default:
								if (!ValMode) {
									sb.append((char) ch);
									NumChars++;
								} else {
									// 0 is ascii:48, 9 is ascii:57, a is ascii:97, f is ascii:102, A is ascii:65, F is ascii:70.
									if (ch >= 48 && ch <= 57) { // skip textural numbers, only need hex value
										// Each hex digit shifts in 4 bits; "01f4" gives 0, 1, 31,
										// then 500. Other characters, such as spaces, are skipped
										// without ending the value.
										Val = (Val << 4) + (ch - 48);
										NumChars++;
									} else if (ch >= 97 && ch <= 102) { // for hex string
										Val = (Val << 4) + (ch - 97 + 10);
										NumChars++;
									} else if (ch >= 65 && ch <= 70) {
										Val = (Val << 4) + (ch - 65 + 10);
										NumChars++;
									}
								}
								break;
							}
						}
						// A final data line without a newline would otherwise be lost, since
						// values are stored only when a line break is seen.
						if (NumLines >= 2) { // process the last line without NewLine-char
							if (NumChars > 0 && Dat_Size < Data_Cap) {
								Dat_PoolFile.fm.position(Dat_Size * 2);
								Dat_PoolFile.fm.putShort((short) (Val));
								Dat_Size++;
							}
						}

						// Rewinds all three pools so the loop below reads samples and writes
						// squares and RMS values in sequence from index 0.
						Dat_PoolFile.fm.position(0);
						Dsq_PoolFile.fm.position(0);
						Rms_PoolFile.fm.position(0);
						// Here the RMS is computed from the stored values directly, with no
						// moving-average subtraction.
						for (int i = 0; i < Dat_Size; i++) {
							// Early samples divide by the count seen so far; with RmsWinSize 100,
							// sample index 9 divides the sum by 10.
							int NumSamples = Math.min(i + 1, RmsWinSize);
							float Dsq = Dat_PoolFile.fm.getShort();
							Dsq *= Dsq;
							Dsq_PoolFile.fm.putFloat(Dsq);
							{
								int IntDsq = Math.round(Dsq);
								FastDsqSum += (IntDsq - FastDsqWindow[FastDsqIndex]);
								FastDsqWindow[FastDsqIndex] = IntDsq;
								FastDsqIndex = (FastDsqIndex + 1) % FastDsqWindow.length;
								float Rms = (float) Math.sqrt((float) FastDsqSum / NumSamples) * AConfData.mEmgRmsExScale;
								if (Rms > Rms_Max) {
									Rms_Max = Rms;
								}
								Rms_PoolFile.fm.putFloat(Rms);
							}

						}

						// Marks the whole loaded recording as already read, so Update's pacing
						// releases nothing more from it.
						Dat_Read = Dat_Size;
						Dat_CutTotal = 0;
						UpdateDpsInner(mSeconds);
					}
				}

			}
		} catch (Exception e) {
			TLog.logException(e);
		} finally {
			Utils.ForceClose(is);
		}
	}

	/**
	 * Writes the HTML table first, then the .dat text; both use the same name prefix, which is
	 * returned.
	 */
	String Save(int AppMode, int AppKey, long AppStartMs) {
		String Ret;
		Ret = SaveEx(AppMode, AppKey, AppStartMs, DataType_Html, ".html");
		Ret = SaveEx(AppMode, AppKey, AppStartMs, DataType_Raw, ".dat");
		return Ret;
	}

	static final int[] __PowerOf10s = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

	/**
	 * Writes an optional sign byte, then at least DigitsWidth digits, placing a '.' before the
	 * last FixedPointIndex digits, and returns the number of bytes written. Example: 57 with
	 * FixedPointIndex 1 gives "5.7"; 7 gives "0.7"; -3 with '-' as NegativeSign gives "-0.3".
	 */
	int __IntToAsciiBytes(int Val, byte[] Buf, int Pos,
			int DigitsWidth, int FixedPointIndex,
			char PositiveSign, char ZeroSign, char NegativeSign) {
		int __Pos = Pos;

		if (Val == 0) {
			if (ZeroSign != 0) {
				Buf[Pos++] = (byte) ZeroSign;
			}
		} else if (Val > 0) {
			if (PositiveSign != 0) {
				Buf[Pos++] = (byte) PositiveSign;
			}
		} else {
			if (NegativeSign != 0) {
				Buf[Pos++] = (byte) NegativeSign;
			}
		}
		// NumDigits
		{
			int i;
			int Div;
			int Digit;
			int NumDigits;

			int AbsVal = Math.abs(Val);
			NumDigits = DigitsWidth;
			if (NumDigits <= 0) {
				NumDigits = 1;
			}
			// Grows NumDigits while AbsVal reaches the next power of ten; e.g. 57 with DigitsWidth
			// 1 stops at 2 digits because 57 is below 100.
			for (i = NumDigits; i < __PowerOf10s.length - 1;) {
				if (AbsVal >= __PowerOf10s[i]) {
					NumDigits = i + 1;
				} else {
					break;
				}
				i++;
			}
			// Values with no more digits than the fraction need a leading "0." and padding zeros,
			// e.g. 7 with FixedPointIndex 2 becomes "0.07".
			if (NumDigits <= FixedPointIndex) {
				Buf[Pos++] = (byte) '0';
				Buf[Pos++] = (byte) '.';
				int NumZeros = FixedPointIndex - NumDigits;
				for (i = 0; i < NumZeros; i++) {
					Buf[Pos++] = (byte) '0';
				}
			}
			for (i = NumDigits - 1; i >= 0; i--) {
				Div = __PowerOf10s[i];
				Digit = AbsVal / Div;
				AbsVal = AbsVal % Div;
				Buf[Pos++] = (byte) ('0' + Digit);
				// The point is placed after the digit of weight 10^FixedPointIndex, so
				// FixedPointIndex 0 prints no point.
				if (FixedPointIndex == i && FixedPointIndex > 0) {
					Buf[Pos++] = (byte) '.';
				}
			}
		}
		return Pos - __Pos;
	}

	/**
	 * Writes either an HTML table or the params, rate and hex text that Load parses back, and
	 * returns the name prefix even when the write fails.
	 */
	String SaveEx(int AppMode, int AppKey, long AppStartMs, int DataType, String SuffixWithDot) {
		File OutFile;
		OutputStream os = null;
		byte[] StrBuf;
		String NamePrefix = ADocx.GetDevSavePrefix(/* Idd */0, AppMode, AppKey, AppStartMs, mChannel);
		OutFile = ADocx.GetUserFile(NamePrefix + SuffixWithDot);

		try {
			assert (OutFile != null);
			os = new BufferedOutputStream(new FileOutputStream(OutFile, false));
			StrBuf = new byte[32];
			// CR LF are preset in slots 4 and 5 so each raw sample only fills the four hex digits
			// in front of them.
			StrBuf[4] = 13;
			StrBuf[5] = 10;
			byte[] HexChars = "0123456789abcdef".getBytes();
			{
				// Write the Header
				if (DataType == DataType_Html) {
					os.write("<html>\r\n".getBytes());
					os.write("<head>\r\n".getBytes());
					os.write((String.format("<title>%s</title>\r\n", NamePrefix)).getBytes());
					os.write("<style type=\"text/css\">\r\n".getBytes());
					os.write("td {\r\n".getBytes());
					os.write("width: 50pt;\r\n".getBytes());
					os.write("text-align: center;\r\n".getBytes());
					os.write("font-size: 10pt;\r\n".getBytes());
					os.write("}\r\n".getBytes());
					os.write("</style>\r\n".getBytes());
					os.write("</head>\r\n".getBytes());
					os.write("<body>\r\n".getBytes());
					os.write("<center>\r\n".getBytes());
					os.write("<table bordercolor=lightgray border=1 cellpadding=0 cellspacing=0 style=\"border-collapse:collapse;\">\r\n".getBytes());
					// The header row's first cell holds the sample rate from EmgTest.IntDps
					// instead of a column title.
					os.write((String.format("<tr><td>%d</td><td>BPF</td><td>RMS</td></tr>\r\n", EmgTest.IntDps(Dps))).getBytes());
				} else {
					os.write((String.format("%s\r\n", ExportParams())).getBytes());
					os.write((String.format("%d\r\n", Math.round(Dps))).getBytes());
				}

				// Positions are rewound to 0 so the sequential gets below walk the pools from the
				// first sample.
				synchronized (Dat_Sync) {
					Dat_PoolFile.fm.position(0);
					Dsq_PoolFile.fm.position(0);
					Rms_PoolFile.fm.position(0);
					if (DataType == DataType_Html) {
						byte[] Ascii = new byte[20];
						int IntVal;
						float FloatVal;
						int NumAsciiChars;
						final byte[] RowHead = "<tr><td>".getBytes();
						final byte[] RowTail = "</td></tr>\r\n".getBytes();
						final byte[] RowLink = "</td><td>".getBytes();

						for (int i = 0; i < Dat_Size; i++) {
							os.write(RowHead);

							IntVal = i + 1;
							NumAsciiChars = __IntToAsciiBytes(IntVal, Ascii, 0, 1, 0, (char) 0, (char) 0, (char) 0);
							os.write(Ascii, 0, NumAsciiChars);

							os.write(RowLink);
							IntVal = Dat_PoolFile.fm.getShort();
							NumAsciiChars = __IntToAsciiBytes(IntVal, Ascii, 0, 1, 0, (char) 0, (char) 0, '-');
							os.write(Ascii, 0, NumAsciiChars);

							os.write(RowLink);
							// Casting truncates toward zero: RMS 12.34 becomes 123 and prints as
							// "12.3".
							FloatVal = Rms_PoolFile.fm.getFloat();
							// print with 1 decimals
							NumAsciiChars = __IntToAsciiBytes((int) (10.0f * FloatVal), Ascii, 0, 1, 1, (char) 0, (char) 0, '-');
							os.write(Ascii, 0, NumAsciiChars);

							os.write(RowTail);
						}
					} else if (DataType == DataType_Raw) {
						for (int i = 0; i < Dat_Size; i++) {
							// Masked to unsigned, so -1 prints as "ffff"; Load reads that back as
							// 65535, whose cast to short restores -1.
							int Val = Dat_PoolFile.fm.getShort() & 0xFFFF;
							StrBuf[0] = HexChars[(Val >>> 12) & 0xF];
							StrBuf[1] = HexChars[(Val >>> 8) & 0xF];
							StrBuf[2] = HexChars[(Val >>> 4) & 0xF];
							StrBuf[3] = HexChars[(Val >>> 0) & 0xF];
							// four hex digits followed by CR LF
							os.write(StrBuf, 0, 6);
						}
					}
				}

				if (DataType == DataType_Html) {
					os.write("</table>\r\n".getBytes());
					os.write("</center>\r\n".getBytes());
					os.write("</body>\r\n".getBytes());
					os.write("</html>\r\n".getBytes());
				}
				os.flush();
			}
		} catch (Exception e) {
			String emsg = TLog.logException(e);
			AToast.Show(NamePrefix + SuffixWithDot + " save error:\r\n" + emsg);
		} finally {
			Utils.ForceClose(os);
		}
		return NamePrefix;

	};

	/**
	 * Releases the three pool files after the base cleanup; nulling them makes the next Reset
	 * create fresh ones.
	 */
	@Override
	void Destroy() {
		super.Destroy();
		if (Dat_PoolFile != null) {
			Dat_PoolFile.Destroy();
			Dat_PoolFile = null;
		}
		if (Dsq_PoolFile != null) {
			Dsq_PoolFile.Destroy();
			Dsq_PoolFile = null;
		}
		if (Rms_PoolFile != null) {
			Rms_PoolFile.Destroy();
			Rms_PoolFile = null;
		}
	}

	/**
	 * Creates each pool file only when it is missing or not Alive, then calls Reset on its cache.
	 * If a file could not be created, its fm is null and the Reset call throws; the catch logs it
	 * and the remaining pools in this call are not prepared.
	 */
	private void __PreparePoolFiles() {
		try {
			File ExtCacheDir = mActivity.getExternalCacheDir();
			ExtCacheDir.mkdirs();
			if (Dat_PoolFile == null || !Dat_PoolFile.Alive) {
				Dat_PoolFile = new MappedFile("dat_pool" + mIndexInArray + "_", ExtCacheDir, Data_Cap * 2);
			}
			Dat_PoolFile.fm.Reset();

			if (Dsq_PoolFile == null || !Dsq_PoolFile.Alive) {
				Dsq_PoolFile = new MappedFile("dsq_pool" + mIndexInArray + "_", ExtCacheDir, Data_Cap * 4);
			}
			Dsq_PoolFile.fm.Reset();

			if (Rms_PoolFile == null || !Rms_PoolFile.Alive) {
				Rms_PoolFile = new MappedFile("rms_pool" + mIndexInArray + "_", ExtCacheDir, Data_Cap * 4);
			}
			Rms_PoolFile.fm.Reset();
		} catch (Exception e) {
			TLog.logException(e);
		}
	}

	void Reset() {
		synchronized (Dat_Sync) {
			__PreparePoolFiles();
			Dat_Size = 0;
			Dat_Read = 0;
			Dat_CutTotal = 0;
			DpsEstmTime = 0;
			DpsEstmNumData = 0; // this can be used to estimate sampling frequency more exactly
			// Dps starts at StdDps, which fixes the first estimation threshold at 2000 samples in
			// Update.
			Dps = StdDps; // this is for initialization before first dev-update-detection
			AccumTime = 0;
			AbsElapsed = 0;
		}
	}

	/**
	 * Decodes one block: a little-endian 16-bit Min and Max, then BlockSize weights of NumBits
	 * each, packed from the low bit of each byte up. Each weight w becomes Min + w * (Max - Min) /
	 * WgtMax in fixed point. It returns Index - SrcPos, which counts only the 4 header bytes, so
	 * the caller steps through the source by BTC_BtcCodesSize instead.
	 */
	static int BTC_Decode(int NumBits, int BlockSize, byte[] Src, int SrcPos,
			// Out
			short[] Dst, int DstPos) {
		int ByPo, BiPo, Wgt, WgtMax = (1 << NumBits) - 1;
		int Index;
		int Min, Max, DeltaOverWgtMax, ShiftBits;
		int BitLen, DestSize;

		Index = SrcPos;
		Min = ((Src[Index++] & 0xFF) + (((Src[Index++] & 0xFF) << 8)));
		Max = ((Src[Index++] & 0xFF) + (((Src[Index++] & 0xFF) << 8)));
		{
			int Delta = Max - Min;
			// The shift keeps Delta << ShiftBits below 2^31: a delta with bit 15 set is shifted
			// one bit less, so the product with a weight also stays in int range.
			if ((Delta & 0x8000) != 0) { // if MSB is 1
				ShiftBits = 15;
			} else { // if MSB is 0, or else will become negative
				ShiftBits = 16;
			}
			// Example with 3 bits: Min 100, Max 800 give Delta 700, shift 16 and 700 * 65536 / 7 =
			// 6553600; weight 3 yields 19660800 >>> 16 = 300, so the sample is 400.
			DeltaOverWgtMax = (Delta << ShiftBits) / WgtMax;
		}
		BitLen = 0;
		DestSize = 0;
		for (;;) {
			ByPo = (BitLen >> 3);
			BiPo = (BitLen & 7);
			Wgt = (Src[Index + ByPo] & 0xFF) >>> BiPo; // shift off lower bits
			Wgt = Wgt & WgtMax; // pad higher-bits with zero
			// A weight starting at bit 6 gets its 2 low bits from this byte and its top bit from
			// the next byte, shifted up by 2.
			if (BiPo + NumBits > 8) { // if over 1-byte
				BiPo = 8 - BiPo;
				Wgt = Wgt | ((Src[Index + ByPo + 1] & 0xFF) << BiPo) & WgtMax; // pad lower-bits with higher-bits
			}
			BitLen += NumBits;
			Wgt = (Wgt * DeltaOverWgtMax) >>> ShiftBits;// wgt*=DeltaOverWegMax;
			Dst[DstPos++] = (short) (Min + Wgt);
			DestSize++;
			if (DestSize >= BlockSize) {
				break;
			}
		}

		return (Index - SrcPos);

	}

	/**
	 * Clears the device queue and data first so stale blocks are not drained into the new
	 * recording; the windows are prepared after Reset because Update indexes them on every sample.
	 */
	@Override
	void Start() {
		Base_Dev dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(/* MustMatchSub */-1));
		if (dev != null) {
			dev.ClearQueue();
			dev.ResetData();
		}
		Reset();
		super.Start();
		PrepareFastAvgWindow();
		PrepareFastDsqWindow();
		Rms_Max = 0;
	}

	/**
	 * Adds one fake block per 100 ms of wall time. When 500 ms or more have passed, it adds a
	 * single block and resynchronizes, so a long pause produces one block instead of a burst.
	 * Example: a 350 ms gap adds 3 blocks and carries 50 ms; an 800 ms gap adds 1.
	 */
	private int FakeData_GetNumBlocks() {
		long NowMs;
		NowMs = System.currentTimeMillis();
		while (NowMs - FakeData_PrevMs >= 100) {
			FakeData_NumBlocks++;
			if (NowMs - FakeData_PrevMs >= 500) {
				FakeData_PrevMs = NowMs - 99;
			} else {
				FakeData_PrevMs += 100;
			}
		}
		return FakeData_NumBlocks;
	}

	/**
	 * Returns null once the pending count is used up; otherwise 50 random values from 0 to 4999.
	 */
	private short[] FakeData_GetBlock() {
		short[] Datas = null;
		if (FakeData_NumBlocks > 0) {
			FakeData_NumBlocks--;
			Datas = new short[50];
			for (int i = 0; i < Datas.length; i++) {
				Datas[i] = (short) (Math.random() * 5000);
			}
		}
		return Datas;
	}

	/**
	 * Fake mode reports connected regardless of the device.
	 */
	boolean IsConnected(Emg_Dev Emg, boolean AndRunning) {
		if (FakeData_Enable) {
			return (true);
		} else {
			return (Emg.IsConnected(AndRunning));
		}
	}

	/**
	 * Reads a little-endian 16-bit value straight from the page cache without moving the file
	 * position, loading a page only when it differs from mPagePrev. With a 65536-byte page, ix
	 * 40000 gives byte 80000, page 1, offset 14464. The short cast sign-extends, so bytes ff ff
	 * return -1.
	 */
	static int Cache_Int16(PagedCacheFile cache, int ix) {
		int FilePos = ix + ix;
		int iPage = (FilePos >>> cache.mPageSizeBits);
		if (cache.mPagePrev != iPage) {
			cache.GetLive(iPage);
		}
		byte[] CacheBuf = cache.mLiveDatas[cache.mLivePrev];
		int CachePos = (FilePos & cache.mPageSizeMask);
		int UInt16Val = ((CacheBuf[CachePos + 1] & 0xFF) << 8) + (CacheBuf[CachePos + 0] & 0xFF);
		return (short) UInt16Val;
	}

	static int Cache_Int32(PagedCacheFile cache, int ix) {
		int FilePos = ix << 2;
		int iPage = (FilePos >>> cache.mPageSizeBits);
		if (cache.mPagePrev != iPage) {
			cache.GetLive(iPage);
		}
		byte[] CacheBuf = cache.mLiveDatas[cache.mLivePrev];
		int CachePos = (FilePos & cache.mPageSizeMask);
		int Int32Val = ((CacheBuf[CachePos + 3] & 0xFF) << 24) + ((CacheBuf[CachePos + 2] & 0xFF) << 16) + ((CacheBuf[CachePos + 1] & 0xFF) << 8)
				+ (CacheBuf[CachePos + 0] & 0xFF);
		return Int32Val;
	}

	/**
	 * Same page lookup as Cache_Int16, reading 4 little-endian bytes as float bits.
	 */
	static float Cache_Float(PagedCacheFile cache, int ix) {
		int FilePos = ix << 2;
		int iPage = (FilePos >>> cache.mPageSizeBits);
		if (cache.mPagePrev != iPage) {
			cache.GetLive(iPage);
		}
		byte[] CacheBuf = cache.mLiveDatas[cache.mLivePrev];
		int CachePos = (FilePos & cache.mPageSizeMask);
		int Int32Val = ((CacheBuf[CachePos + 3] & 0xFF) << 24) + ((CacheBuf[CachePos + 2] & 0xFF) << 16) + ((CacheBuf[CachePos + 1] & 0xFF) << 8)
				+ (CacheBuf[CachePos + 0] & 0xFF);
		return Float.intBitsToFloat(Int32Val);
	}

	/**
	 * An index at or past Dat_Size returns 0 instead of touching the pool.
	 */
	short GetOneDat(int i) {
		return (i >= Dat_Size ? 0 : (short) Cache_Int16(Dat_PoolFile.fm, i));
	};

	float GetOneDsq(int i) {
		return (i >= Dat_Size ? 0 : Cache_Float(Dsq_PoolFile.fm, i));
	};

	float GetOneRms(int i) {
		return (i >= Dat_Size ? 0 : Cache_Float(Rms_PoolFile.fm, i));
	};

	private float AccumTime;

	/**
	 * Drains the available blocks into the pools, then advances Dat_Read at a paced rate. It
	 * returns DataDraft, which stays 0 in this method.
	 */
	int Update(Emg_Dev Emg, float DeltaTime) {
		boolean Running = false;
		final int RmsWinSize = AConfData.mEmgRmsWinSize;
		final boolean UseBtcCoding = false;
		int DataDraft = 0;
		int hardwareIdd = BlueInfo.GetHardwareIdd(Emg.IDD);
		// Device slots are indexed from hardware IDD 256 upward, so IDD 257 maps to slot 1.
		int deviceIndex = (hardwareIdd - 256); // localizing index from hardware index

		if (FakeData_Enable) {
			Running = mRunning;
		} else {
			Running = (mRunning && mActivity.mExecutor.Emg_Devs[deviceIndex].IsConnected(/* AndRunning */true));
		}

		if (Running) {
			AbsElapsed += DeltaTime;
			if (DpsEstmTime == 0) {
				DpsEstmTime = AbsElapsed;
			}
		} else {
			// While stopped, the rate estimate restarts so the paused time is not counted as
			// elapsed.
			DpsEstmTime = 0;
			DpsEstmNumData = 0;
		}

		// this is from the charged queue, return the queue-count
		int NumAvailBlock;
		synchronized (Dat_Sync) {
			if (FakeData_Enable) {
				NumAvailBlock = FakeData_GetNumBlocks();
			} else {
				synchronized (Emg.SensorDatas) {
					NumAvailBlock = (Emg.NumDataRead - Emg.NumDataUsed);
				}
			}
			for (int iBlock = 0; iBlock < NumAvailBlock; iBlock++) {
				short[] RawData;
				int NumData;
				if (FakeData_Enable) {
					RawData = FakeData_GetBlock();
					NumData = RawData.length;
					// Blocks are still taken while stopped but discarded, so the queue does not
					// pile up.
					if (!Running) {
						continue;
					}
				} else {
					if (UseBtcCoding) {
						synchronized (Emg.SensorDatas) {
							NumAvailBlock = (Emg.NumDataRead - Emg.NumDataUsed);
							if (NumAvailBlock > 0) {
								String Data64Text = (String) Emg.SensorDatas[Emg.NumDataUsed++];
								if (Running) {
									byte[] DataBytes = Base64.decode(Data64Text, Base64.DEFAULT);
									// Each 10-byte code decodes to 16 samples in BTC_RawBlocks.
									int BTC_BtcNumBlocks = DataBytes.length / BTC_BtcCodesSize;
									NumData = BTC_BtcNumBlocks * BTC_RawBlockSize;
									for (int blockIndex = 0; blockIndex < BTC_BtcNumBlocks; blockIndex++) {
										BTC_Decode(BTC_BtcNumBits, BTC_RawBlockSize,
												DataBytes, blockIndex * BTC_BtcCodesSize, // Src
												BTC_RawBlocks, blockIndex * BTC_RawBlockSize); // Dst
									}
									RawData = BTC_RawBlocks;
								} else {
									continue;
								}
							} else {
								break;
							}
						}
					} else {
						synchronized (Emg.SensorDatas) {
							NumAvailBlock = (Emg.NumDataRead - Emg.NumDataUsed);
							if (NumAvailBlock > 0) {
								// Counts again under the queue lock and stops once the queue is
								// empty.
								RawData = (short[]) Emg.SensorDatas[Emg.NumDataUsed++]; // remove from charged queue
								if (Running) {
									NumData = RawData.length;
								} else {
									continue;
								}
							} else {
								break;
							}
						}
					}
				}
				DpsEstmNumData += NumData;
				// Re-estimates after at least two seconds' worth of samples at the current rate.
				// Example: Dps 1000 and 2000 samples in 1.9 s give 1052.6, blended as 750 + 263.2
				// = 1013.2. Rates under 10 count as 0, raw estimates are clamped to 10000, and the
				// blended value is capped at 2000.
				if (DpsEstmNumData >= Dps * 2) {
					float NowTime = AbsElapsed;
					float Elapsed = NowTime - DpsEstmTime;
					if (Elapsed < 1e-5f) {
						Elapsed = 1e-5f;
					}
					float Dps = DpsEstmNumData / Elapsed;
					if (Dps < 10) {
						Dps = 0;
					} else if (Dps > 10000) {
						Dps = 10000;
					}
					float Coef = 0.75f;
					this.Dps = this.Dps * Coef + (1 - Coef) * Dps;
					if (this.Dps > 2000) {
						this.Dps = 2000;
					}
					DpsEstmTime = NowTime;
					DpsEstmNumData = 0;
				}
				Dat_PoolFile.fm.position(Dat_Size * 2);
				Dsq_PoolFile.fm.position(Dat_Size * 4);
				Rms_PoolFile.fm.position(Dat_Size * 4);
				for (int iData = 0; iData < NumData; iData++) {
					// Removes the running average from the unsigned sample, clamps to short range,
					// squares it and stores all three results at index i.
					int Raw = (0xFFFF & RawData[iData]);
					int i = Dat_Size++;
					int NumSamples = Math.min(i + 1, RmsWinSize);

					float Avg = GetFastAvg(i, Raw);
					{
						short Bpf = (short) Utils.ConstrainI(-32768, 32767, Math.round(Raw - Avg));
						float Dsq = Bpf;
						Dsq *= Dsq;
						{
							// Squares are rounded to int, so the running window sum is exact
							// integer add and subtract. Example: Bpf 3 gives Dsq 9 and IntDsq 9.
							int IntDsq = Math.round(Dsq);
							FastDsqSum += (IntDsq - FastDsqWindow[FastDsqIndex]);
							FastDsqWindow[FastDsqIndex] = IntDsq;
							FastDsqIndex = (FastDsqIndex + 1) % FastDsqWindow.length;
							float Rms = (float) Math.sqrt((float) FastDsqSum / NumSamples) * AConfData.mEmgRmsExScale;
							if (Rms > Rms_Max) {
								Rms_Max = Rms;
							}
							Dat_PoolFile.fm.putShort(Bpf);
							Dsq_PoolFile.fm.putFloat(Dsq);
							Rms_PoolFile.fm.putFloat(Rms);
						}
					}
					// Once the pool is full, Dat_Size is pinned at Data_Cap - 1 and the positions
					// rewound, so later samples keep overwriting that last slot.
					if (Dat_Size >= Data_Cap) {
						Dat_Size = Data_Cap - 1; // keep one slot free at the end of the pool
						Dat_PoolFile.fm.position(Dat_Size * 2);
						Dsq_PoolFile.fm.position(Dat_Size * 4);
						Rms_PoolFile.fm.position(Dat_Size * 4);
					}
				}
			}
		}
		if (Running) {
			// The read rate rises by half the seconds of backlog. Example: Dps 1000 with 500
			// unread gives 1250 per second; DeltaTime 0.02 releases 25 samples, and AccumTime
			// drops by 25/1250 back to 0, carrying any fraction to the next call.
			int NumAvail = Dat_Size - Dat_Read;
			float AheadTime = (NumAvail) / Dps;

			float NowFetchPerSec = Dps * (1.0f + AheadTime * 0.5f);

			AccumTime += DeltaTime;
			int NumFetch = (int) (AccumTime * NowFetchPerSec);
			if (NumFetch > NumAvail) {
				NumFetch = NumAvail;
			}

			if (NumFetch > 0) {
				AccumTime -= NumFetch / NowFetchPerSec;
			}
			// With nothing to read, AccumTime is set to one sample period so the next sample is
			// released on the following call.
			if (NumAvail == 0) {
				AccumTime = 1.0f / NowFetchPerSec; // delay a bit for next sample appears
			} else if (AccumTime < 0) {
				AccumTime = 0;
			}
			synchronized (Dat_Sync) {
				Dat_Read += NumFetch;
			}
		}
		return (DataDraft);
	};

};
