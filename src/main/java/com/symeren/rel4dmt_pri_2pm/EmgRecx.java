/*
 * Records one EMG channel into three disk-backed page caches that share one sample index: 16-bit
 * filtered samples, their squares as floats, and a sliding-window RMS as floats. Update takes
 * sample blocks from the device, or makes random blocks in fake mode. It subtracts a running mean,
 * squares the result, keeps the RMS window and appends to the caches, then paces how many stored
 * samples are released by advancing Dat_Read. Load rebuilds the caches from a text file, which
 * Save and SaveEx write along with an HTML table. Update needs Start to have run first, since
 * Start is where the running-mean ring is allocated.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

class EmgRecx extends ARecx {
    /**
     * Maximum number of stored samples, 36,000,000. The caches are sized from it at 2 bytes per
     * sample for Dat and 4 bytes for Dsq and Rms.
     */
    static final int Data_Cap = 60 * 60 * 10000;

    /**
     * Held while Update, Load, SaveEx and Reset move the caches' cursors or change Dat_Size and
     * Dat_Read, since each cache has a single position that put and get calls advance.
     */
    final Object Dat_Sync = new Object();

    final short[] Dat_Pool = null; //// Dat :.. Filtered
    final float[] Dsq_Pool = null; //// Dsq :.. Squared
    final float[] Rms_Pool = null; //// Rms :.. RMS X.X
    /**
     * Dat_Size counts samples written to the caches; Dat_Read counts how many of them Update's
     * pacing has released, and it stays at or below Dat_Size.
     */
    int Dat_Size = 0;
    int Dat_Read = 0;
    /**
     * Offset added to Dat_Read and Dat_Size to give absolute sample positions; every path here
     * sets it to 0.
     */
    long Dat_CutTotal = 0;
    /**
     * Seconds summed from Update's DeltaTime while running; the rate estimator measures its
     * intervals on this clock.
     */
    private float AbsElapsed;
    /**
     * Start time on AbsElapsed and the sample count of the current rate-measuring interval; a
     * start time of 0 means no interval is open.
     */
    private float DpsEstmTime;
    private long DpsEstmNumData;
    /**
     * Estimated samples per second, set to StdDps by Reset and smoothed by Update; Load takes it
     * from the file.
     */
    float Dps;
    long FakeData_PrevMs;
    int FakeData_NumBlocks;
    /**
     * Unspent time in seconds that the read pacing in Update carries from one call to the next.
     */
    private float AccumTime;
    private final static int BTC_BtcNumBits = 3;
    private final static int BTC_RawBlockSize = 16;
    final static float StdCps = 0.001F;
    final static int StdDps = 1000;
    /**
     * Bytes per compressed block: 4 for the 16-bit min and max, plus 16 weights of 3 bits packed
     * into 6 bytes, so 10 bytes decode to 16 samples.
     */
    private final static int BTC_BtcCodesSize = 4 /*min,max*/ + (BTC_RawBlockSize * BTC_BtcNumBits) / 8;
    /**
     * Decode target that holds 576 / 16 = 36 decoded blocks.
     */
    private final short[] BTC_RawBlocks = new short[576];
    final static boolean UseFastDsqTrick = true;
    final static boolean UsePoolFiles = true;

    /**
     * Length of the running-mean window, in samples, used to remove the baseline from raw values.
     */
    final static int FastAvgWindowSize = 1000;
    /**
     * Ring of recent raw values, the next slot to overwrite, and their sum. Values are stored as
     * short but read back unsigned, so raw inputs up to 65535 round-trip.
     */
    short[] FastAvgWindow;
    int FastAvgIndex; //// CurIdx
    long FastAvgSum;

    /**
     * Ring of rounded squares over mEmgRmsWinSize samples, with its next slot and its sum. The sum
     * is a long because a window of values near 2^30 would overflow an int.
     */
    int[] FastDsqWindow; //// DsqWinSize
    int FastDsqIndex;
    long FastDsqSum;

    /**
     * Largest scaled RMS seen since the last Start or Load.
     */
    float Rms_Max;
    static boolean FakeData_Enable = Config.NoDevice;

    //// String
    static final String XpEmgTestModeKey = "EmgTestMode";

    //// define number
    static final int DataType_Raw = 0;
    static final int DataType_Rms = 1;
    static final int DataType_RmsRatio = 10;
    static final int DataType_Html = 9;

    /**
     * Powers of ten indexed by digit position for __IntToAsciiBytes; the last index bounds how
     * wide a number may grow.
     */
    static final int[] __PowerOf10s = {
            1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000
    };

    /**
     * Writes 0 to the test-mode preference when it is missing (read back as -1), then prepares
     * empty caches through Reset.
     */
    EmgRecx(MainActivity TheActivity, int IndexInArray, ADocx[] DocArray) {
        super(TheActivity, 0, IndexInArray, DocArray);

        int TestMode = GetXpInt(XpEmgTestModeKey, -1); //// -1:none
        if (TestMode < 0) {
            PutXpVal(XpEmgTestModeKey, 0);
        }

        Reset();
    }

    /**
     * Absolute index of the next sample not yet released.
     */
    long Dat_AbsolutePosition() {
        return Dat_CutTotal + Dat_Read;
    }

    @Override
    long TotalSamples() {
        return Dat_CutTotal + Dat_Size;
    }

    /**
     * Clears the running-mean ring; GetFastAvg relies on it being empty when sample position 0
     * arrives.
     */
    private void PrepareFastAvgWindow() {
        FastAvgWindow = new short[FastAvgWindowSize];
        FastAvgIndex = 0;
        FastAvgSum = 0;
    }

    /**
     * Allocates a fresh ring sized by the current configured RMS window, so a changed window size
     * takes effect on the next Start or Load.
     */
    private void PrepareFastDsqWindow() {
        FastDsqWindow = new int[AConfData.mEmgRmsWinSize];
        FastDsqIndex = 0;
        FastDsqSum = 0;
    }

    /**
     * Returns the mean of the last 1000 or fewer raw values, including Raw. The ring updates in
     * constant time by adding the new value and subtracting the one it overwrites. Pos is the
     * sample's position, so until the ring fills, the divisor is the number of values seen so far.
     * Example: raw 2000 then 2100 at positions 0 and 1 give sums 2000 and 4100 and means 2000 and
     * 2050.
     */
    private float GetFastAvg(int Pos, int Raw) {
        // An unused slot holds 0, so the subtraction changes nothing until the ring wraps.
        FastAvgSum += Raw - (FastAvgWindow[FastAvgIndex] & 0xFFFF); //// remove old, append new
        FastAvgWindow[FastAvgIndex] = (short) Raw;
        FastAvgIndex = (FastAvgIndex + 1) % FastAvgWindow.length;
        return (float) FastAvgSum / Math.min(Pos + 1, FastAvgWindow.length);
    }

    /**
     * Reads a file written by SaveEx with DataType_Raw: a parameter line, a samples-per-second
     * line, then one hex sample per line. Samples go into the Dat cache as they are, and the
     * squares and RMS are recomputed from them into the other two caches.
     */
    void Load(String Name) {
        File InFile = ADocx.GetUserFile(Name);
        BufferedInputStream FileReader = null;

        int RmsWinSize = AConfData.mEmgRmsWinSize;

        //// FastDsqTrick
        if (UseFastDsqTrick) {
            // RMS is rebuilt with the same window as live recording, starting from an empty ring.
            PrepareFastDsqWindow(); //// SQ
        }
        Rms_Max = 0;

        try {
            assert InFile != null;
            FileReader = new BufferedInputStream(new FileInputStream(InFile));
            // The whole file is read into memory in one buffer, with its length cast to int.
            int len = (int) InFile.length();
            byte[] buf = new byte[len];
            FileReader.read(buf, 0, len);
            FileReader.close();
            FileReader = null;

            int NumLines = 0;
            int NumChars = 0;
            StringBuilder sb = new StringBuilder();
            int Val = 0, Byt;
            boolean ForHex;

            synchronized (Dat_Sync) {
                Dat_Size = 0;
                for (int i = 0; i < len; i++) {
                    Byt = buf[i];
                    // The first two counted lines are text; every later line is read as hex.
                    ForHex = (NumLines >= 2);
                    // CR and LF both end a line, but a line counts only once it has characters, so
                    // CRLF pairs and blank lines do not advance NumLines.
                    if (Byt == 13 || Byt == 10) { //// newline
                        if (NumChars > 0) {
                            if (NumLines == 0) {
                                ImportParams(sb.toString());

                                sb = new StringBuilder();
                                TLog.i("Emg.Channel = " + mChannel);
                            } else if (NumLines == 1) {
                                Dps = Integer.parseInt(sb.toString().trim()); //// trim: avoid a lingering CR

                                sb = new StringBuilder();
                                TLog.i("Emg.Dps = " + Dps);
                            } else {
                                // Samples beyond Data_Cap are dropped; each short takes 2 bytes,
                                // so sample n sits at byte 2n.
                                if (Dat_Size < Data_Cap) {
                                    Dat_PoolFile.fm.position(Dat_Size * 2);
                                    Dat_PoolFile.fm.putShort((short) Val);
                                    Dat_Size++;
                                }
                            }
                            NumLines++;
                            Val = 0;
                            NumChars = 0;
                        }
                    } else { //// others
                        if (!ForHex) {
                            sb.append((char) Byt);
                            NumChars++;
                        } else {
                            // Each hex digit adds four bits, and other characters on a data line
                            // are ignored. Example: "012c" gives 0x12C = 300, and "ffff" becomes
                            // -1 after the cast to short, which undoes SaveEx's unsigned output.
                            if (Byt >= '0' && Byt <= '9') {
                                Val = (Val << 4) + (Byt - '0');
                                NumChars++;
                            } else if (Byt >= 'a' && Byt <= 'f') {
                                Val = (Val << 4) + (Byt - 'a' + 10);
                                NumChars++;
                            } else if (Byt >= 'A' && Byt <= 'F') {
                                Val = (Val << 4) + (Byt - 'A' + 10);
                                NumChars++;
                            }
                        }
                    }
                }
                // Stores a last data line that has no trailing newline.
                if (NumLines >= 2) {
                    if (NumChars > 0 && Dat_Size < Data_Cap) {
                        Dat_PoolFile.fm.position(Dat_Size * 2);
                        Dat_PoolFile.fm.putShort((short) Val);
                        Dat_Size++;
                    }
                }

                //// Build Rms, it's time consuming
                Dat_PoolFile.fm.position(0); //// rewind the file, read ahead
                Dsq_PoolFile.fm.position(0); //// rewind the file, write ahead
                Rms_PoolFile.fm.position(0); //// rewind the file, write ahead
                // Reads Dat and writes Dsq and Rms in step from their rewound cursors, so index i
                // matches in all three. Example with a window of 3 and samples 3, 4, 0: sums 9,
                // 25, 25 over counts 1, 2, 3 give RMS 3, 3.54 and 2.89 before scaling.
                for (int i = 0; i < Dat_Size; i++) {
                    //// Winsize
                    int NumSamples = Math.min(i + 1, RmsWinSize);

                    //// Get Square
                    float Dsq = Dat_PoolFile.fm.getShort();
                    Dsq *= Dsq;
                    Dsq_PoolFile.fm.putFloat(Dsq);

                    //// FastDsqTrick
                    if (UseFastDsqTrick) {
                        // Squares are kept as rounded whole values in ints so the window sum can be
                        // added to and subtracted from exactly, with no float drift. Example: Bpf
                        // 3 -> 9. Dividing by the count afterwards gives back the mean square.
                        int IntDsq = Math.round(Dsq); //// 1

                        //// Dsq
                        FastDsqSum += IntDsq - FastDsqWindow[FastDsqIndex]; //// accumulate
                        FastDsqWindow[FastDsqIndex] = IntDsq; //// save current
                        FastDsqIndex = (FastDsqIndex + 1) % FastDsqWindow.length; //// FIFO idx++

                        //// Rms
                        float Rms = (float) Math.sqrt((float) FastDsqSum / NumSamples) * AConfData.mEmgRmsExScale;
                        if (Rms > Rms_Max) {
                            Rms_Max = Rms;
                        }

                        Rms_PoolFile.fm.putFloat(Rms);
                    }
                }
                // All loaded samples are marked as released at once, so Update's pacing has none
                // of them left to fetch.
                Dat_Read = Dat_Size;
                Dat_CutTotal = 0;
                UpdateDpsInner(mSeconds);
            }
        } catch (Exception e) {
            // Failures are only logged; samples parsed before the failure stay counted in
            // Dat_Size.
            TLog.logException(e);
        } finally {
            Utils.ForceClose(FileReader);
        }
    } //// end of Load()

    /**
     * Writes the HTML table, then the hex data file, from the same cached samples, and returns the
     * prefix built for the data file.
     */
    String Save(int AppMode, int AppKey, long AppStartMs) {
        //// html: for graph
        SaveEx(AppMode, AppKey, AppStartMs, DataType_Html, ".html");

        //// dat: for tx
        return SaveEx(AppMode, AppKey, AppStartMs, DataType_Raw, ".dat");
    }

    /**
     * Writes Val as ASCII into Buf at Pos and returns the byte count. A sign character of 0 means
     * no sign is written for that case. DigitsWidth is a minimum digit count, padded with leading
     * zeros. FixedPointIndex is how many digits follow a decimal point. Examples: 123 with
     * FixedPointIndex 1 gives "12.3", 5 gives "0.5", and -37 with NegativeSign '-' gives "-3.7".
     */
    int __IntToAsciiBytes(int Val, byte[] Buf, int Pos, int DigitsWidth, int FixedPointIndex, char PositiveSign, char ZeroSign, char NegativeSign) {
        int __Pos = Pos;

        if (0 == Val) {
            if (0 != ZeroSign) {
                Buf[Pos++] = (byte) ZeroSign;
            }
        } else {
            if (Val > 0) {
                if (0 != PositiveSign) {
                    Buf[Pos++] = (byte) PositiveSign;
                }
            } else {
                if (0 != NegativeSign) {
                    Buf[Pos++] = (byte) NegativeSign;
                }
            }
        }
        Val = Math.abs(Val);

        if (DigitsWidth <= 0) {
            DigitsWidth = 1; //// at least 1 width
        }
        // Widens to the digit count of Val; 123 starting from width 1 stops at 3, because 123 <
        // 1000.
        while (DigitsWidth < __PowerOf10s.length - 1 && Val >= __PowerOf10s[DigitsWidth]) {
            DigitsWidth++;
        }
        // When every digit falls after the point, "0." and any zeros between the point and the
        // first digit come first; 5 with FixedPointIndex 2 gives "0.05".
        if (DigitsWidth <= FixedPointIndex) {
            Buf[Pos++] = '0';
            Buf[Pos++] = '.';
            for (int i = FixedPointIndex - DigitsWidth; i > 0; i--) {
                Buf[Pos++] = '0';
            }
        }
        // Emits digits from most to least significant. The point follows the digit whose position
        // equals FixedPointIndex, which leaves that many digits after it; an index of 0 writes no
        // point.
        for (int i = DigitsWidth - 1; i >= 0; i--) {
            int Div = __PowerOf10s[i];
            int Digit = Val / Div;
            Val %= Div;

            Buf[Pos++] = (byte) ('0' + Digit);
            if (FixedPointIndex == i && FixedPointIndex > 0) {
                Buf[Pos++] = '.';
            }
        }

        return Pos - __Pos;
    }

    /**
     * Writes the cached recording to a user file named from the save prefix plus the suffix.
     * DataType_Html writes rows of one-based index, filtered value and RMS with one decimal.
     * DataType_Raw writes ExportParams, the rounded rate and one four-digit lowercase hex line per
     * sample, which Load reads back. Other types get only the text header. Errors are logged and
     * the prefix is still returned.
     */
    String SaveEx(int AppMode, int AppKey, long AppStartMs, int DataType, String SuffixWithDot) {
        int i, r;
        byte[] StrBuf = new byte[32];
        // Bytes 4 and 5 hold CRLF once, so each sample line only fills bytes 0 to 3.
        StrBuf[4] = 13;
        StrBuf[5] = 10;
        byte[] HexChars = "0123456789abcdef".getBytes();
        String NamePrefix = ADocx.GetDevSavePrefix(
                0, AppMode, AppKey, AppStartMs, mChannel);
        File OutFile = ADocx.GetUserFile(NamePrefix + SuffixWithDot);
        OutputStream os = null;

        try {
            assert OutFile != null;
            // Append is false, so an existing file is overwritten.
            os = new BufferedOutputStream(new FileOutputStream(OutFile, false));

            //// write head
            if (DataType == DataType_Html) {
                os.write(("<html>\r\n").getBytes());
                os.write(("<head>\r\n").getBytes());
                os.write((String.format("<title>%s</title>\r\n", NamePrefix)).getBytes());
                os.write(("<style type=\"text/css\">\r\n").getBytes());
                os.write(("td {\r\n").getBytes());
                os.write(("width: 50pt;\r\n").getBytes());
                os.write(("text-align: center;\r\n").getBytes());
                os.write(("font-size: 10pt;\r\n").getBytes());
                os.write(("}\r\n").getBytes());
                os.write(("</style>\r\n").getBytes());
                os.write(("</head>\r\n").getBytes());
                os.write(("<body>\r\n").getBytes());
                os.write(("<center>\r\n").getBytes());
                os.write(("<table bordercolor=lightgray border=1 cellpadding=0 cellspacing=0 style=\"border-collapse:collapse;\">\r\n").getBytes());
                os.write((String.format("<tr><td>%d</td><td>BPF</td><td>RMS</td></tr>\r\n", EmgTest.IntDps(Dps))).getBytes());
            } else {
                os.write((String.format("%s\r\n", ExportParams())).getBytes());
                os.write((String.format("%d\r\n", Math.round(Dps))).getBytes());
            }

            //// write data
            synchronized (Dat_Sync) {
                //// rewind the pool files before save
                Dat_PoolFile.fm.position(0);
                // Rewinds the cursors so the sequential reads below start at sample 0 of each
                // cache.
                Dsq_PoolFile.fm.position(0);
                Rms_PoolFile.fm.position(0);

                if (DataType == DataType_Html) {
                    byte[] Ascii = new byte[20]; //// enough for an int

                    //// write pre
                    final byte[] RowHead = ("<tr><td>").getBytes();
                    final byte[] RowTail = ("</td></tr>\r\n").getBytes();
                    final byte[] RowLink = ("</td><td>").getBytes();

                    //// write table
                    int Raw;
                    float Rms;
                    for (i = 0; i < Dat_Size; i++) {
                        os.write(RowHead);
                        // The row number is one-based, with no padding and no sign.
                        r = __IntToAsciiBytes(i + 1, Ascii, 0, 1, 0, (char) 0, (char) 0, (char) 0);
                        os.write(Ascii, 0, r);
                        os.write(RowLink);

                        // Negative filtered values get a minus sign.
                        Raw = Dat_PoolFile.fm.getShort();
                        r = __IntToAsciiBytes(Raw, Ascii, 0, 1, 0, (char) 0, (char) 0, '-');
                        os.write(Ascii, 0, r);
                        os.write(RowLink);

                        Rms = Rms_PoolFile.fm.getFloat();
                        // RMS is multiplied by 10 and truncated toward zero before printing with
                        // one decimal, so 12.37 prints as "12.3".
                        r = __IntToAsciiBytes((int) (10 * Rms), Ascii, 0, 1, 1, (char) 0, (char) 0, '-');
                        os.write(Ascii, 0, r);

                        os.write(RowTail);
                    }
                } else if (DataType == DataType_Raw) {
                    int Val;
                    for (i = 0; i < Dat_Size; i++) {
                        // Masking to unsigned gives every sample four hex digits: -1 prints as
                        // "ffff" and 300 as "012c".
                        Val = Dat_PoolFile.fm.getShort() & 0xFFFF;
                        StrBuf[0] = HexChars[(Val >>> 12) & 0xF]; //// ffff->f, 0fff->0
                        StrBuf[1] = HexChars[(Val >>> 8) & 0xF];
                        StrBuf[2] = HexChars[(Val >>> 4) & 0xF];
                        StrBuf[3] = HexChars[(Val >>> 0) & 0xF];
                        os.write(StrBuf, 0, 6); //// body has crlf
                    }
                }
            }

            if (DataType == DataType_Html) {
                //// write post
                os.write(("</table>\r\n").getBytes());
                os.write(("</center>\r\n").getBytes());
                os.write(("</body>\r\n").getBytes());
                os.write(("</html>\r\n").getBytes());
            }
            os.flush();
        } catch (Exception e) {
            TLog.logException(e);
        } finally {
            Utils.ForceClose(os);
        }

        return NamePrefix;
    }

    /**
     * Releases the three caches after the base class and nulls the fields, so a later Reset
     * recreates them.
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
     * Disk-backed caches indexed by sample: Dat holds 2-byte filtered samples, and Dsq and Rms
     * hold 4-byte floats.
     */
    MappedFile Dat_PoolFile;
    MappedFile Dsq_PoolFile;
    MappedFile Rms_PoolFile;

    /**
     * Creates any cache that is missing or whose creation failed, then resets all three. File
     * prefixes include mIndexInArray, so each index gets its own files. An exception is logged and
     * ends the remaining steps.
     */
    private void __PreparePoolFiles() {
        try {
            File ExtCacheDir = mActivity.getExternalCacheDir();
            ExtCacheDir.mkdirs();

            if (null == Dat_PoolFile || !Dat_PoolFile.Alive) {
                Dat_PoolFile = new MappedFile("dat_pool" + mIndexInArray + "_", ExtCacheDir, Data_Cap * 2);
            }
            Dat_PoolFile.fm.Reset();

            if (null == Dsq_PoolFile || !Dsq_PoolFile.Alive) {
                Dsq_PoolFile = new MappedFile("dsq_pool" + mIndexInArray + "_", ExtCacheDir, Data_Cap * 4);
            }
            Dsq_PoolFile.fm.Reset();

            if (null == Rms_PoolFile || !Rms_PoolFile.Alive) {
                Rms_PoolFile = new MappedFile("rms_pool" + mIndexInArray + "_", ExtCacheDir, Data_Cap * 4);
            }
            Rms_PoolFile.fm.Reset();
        } catch (Exception e) {
            TLog.logException(e);
        }
    }

    /**
     * Empties the recording: recreates or resets the caches, clears the counters and the rate
     * estimator, and restores Dps to StdDps. It leaves the running-mean and RMS rings alone; Start
     * prepares those.
     */
    void Reset() {
        synchronized (Dat_Sync) {
            if (UsePoolFiles) {
                __PreparePoolFiles(); //// create pool file and reset file-header
            }
            Dat_Size = 0;
            Dat_Read = 0;
            Dat_CutTotal = 0;

            DpsEstmTime = 0;
            DpsEstmNumData = 0;

            Dps = StdDps;

            AccumTime = 0;
            AbsElapsed = 0;
        }
    }

    /**
     * Owns one PagedCacheFile. Alive becomes true only after the cache is created, so a failed
     * creation leaves it false and __PreparePoolFiles tries again.
     */
    static class MappedFile {
        PagedCacheFile fm;

        boolean Alive;

        MappedFile(String Prefix, File TheCacheDir, int Size) {
            try {
                //// Keep three screens of pages for panning back & forth
                int BytesPerScreen = Math.round(TS.WindowMax * StdDps * 4.0F);
                // Number of 65536-byte pages to keep live: three screens of BytesPerScreen,
                // rounded up. Example: if TS.WindowMax were 10, a screen is 40000 bytes and three
                // screens need 2 pages.
                int NumKeeps = (BytesPerScreen * 3 + 65535) / 65536;

                fm = new PagedCacheFile(TheCacheDir, Prefix, Size, 16, NumKeeps);
                Alive = true; //// Now it's alive
            } catch (Exception e) {
                String emsg = TLog.logException(e);
                AToast.Show(Prefix + " cache creation error:\r\n" + emsg);
            }
        }

        /**
         * Marks the cache dead before releasing it.
         */
        void Destroy() {
            Alive = false;
            if (null != fm) {
                fm.Destroy();
                fm = null;
            }
        }
    }

    /**
     * Decodes one block of BlockSize samples from Src at SrcPos. The layout is a little-endian
     * 16-bit minimum, a little-endian 16-bit maximum, then NumBits-bit weights packed from the low
     * bit up. Each sample is Min + Wgt × (Max − Min) / WgtMax in fixed point. Example with 3 bits:
     * Min 100, Max 170 give step 70 × 65536 / 7 = 655360, so weight 3 yields 130. The return
     * counts only the 4 header bytes; Update positions each block itself.
     */
    static int BTC_Decode(int NumBits, int BlockSize, byte[] Src, int SrcPos, short[] Dst, int DstPos) {
        int WgtMax = (1 << NumBits) - 1;
        int Pos = SrcPos;
        int MinV, MaxV, Delta, Wgt;
        int BitLen, ByPo, BiPo;
        int FixedBits, DeltaOverWgtMax, NewVal;

        MinV = (Src[Pos++] & 0xFF) + ((Src[Pos++] & 0xFF) << 8);
        MaxV = (Src[Pos++] & 0xFF) + ((Src[Pos++] & 0xFF) << 8);

        Delta = MaxV - MinV; //// 16-bit
        // Uses 15 fraction bits when Delta has bit 15 set, so the shifted Delta still fits an int:
        // 65535 << 15 is below 2^31, whereas 65535 << 16 is not.
        FixedBits = ((0x8000 & Delta) != 0) ? 15 : 16;
        DeltaOverWgtMax = (Delta << FixedBits) / WgtMax;

        BitLen = 0;
        while (true) {
            ByPo = BitLen >> 3; //// BitLen / 8;
            BiPo = BitLen & 7; //// BitLen % 8;
            Wgt = ((Src[Pos + ByPo] & 0xFF) >>> BiPo) & WgtMax;
            // A weight that crosses a byte boundary takes its upper bits from the next byte.
            // Example: at BitLen 6, bits 6 and 7 of one byte give the low two bits and bit 0 of
            // the next gives the third.
            if (BiPo + NumBits > 8) {
                Wgt |= ((Src[Pos + ByPo + 1] & 0xFF) << (8 - BiPo)) & WgtMax;
            }
            BitLen += NumBits;

            // The unsigned shift drops the fraction bits.
            NewVal = MinV + ((Wgt * DeltaOverWgtMax) >>> FixedBits);

            Dst[DstPos++] = (short) NewVal;

            if (--BlockSize == 0) {
                break;
            }
        }

        return Pos - SrcPos;
    } //// end of BTC_Decode

    /**
     * Clears the device's queued and buffered data, empties the recording and starts the base
     * class. It then prepares fresh running-mean and RMS rings, so this run's sample 0 begins with
     * empty sums.
     */
    @Override
    void Start() {
        Base_Dev dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
        if (dev != null) {
            dev.ClearQueue();
            dev.ResetData();
        }
        Reset();
        super.Start();
        if (UseFastDsqTrick) {
            PrepareFastAvgWindow(); //// AVG
            PrepareFastDsqWindow(); //// SQ
        }
        Rms_Max = 0;
    }

    /**
     * Adds one pending block for each full 100 ms since FakeData_PrevMs and returns the pending
     * total. A gap of 500 ms or more is not caught up: PrevMs jumps to 99 ms before now, which
     * yields one block and ends the loop. Example: a 250 ms gap adds two blocks and advances
     * PrevMs by 200, while a 1000 ms gap adds one.
     */
    private int FakeData_GetNumBlocks() {
        long NowMs = System.currentTimeMillis();
        while ((NowMs - FakeData_PrevMs) >= 100) { //// 100-ms
            FakeData_NumBlocks++;
            if ((NowMs - FakeData_PrevMs) >= 500) {
                FakeData_PrevMs = NowMs - 99;
            } else {
                FakeData_PrevMs += 100; //// steps
            }
        }
        return FakeData_NumBlocks;
    }

    /**
     * Takes one pending block and returns 50 random samples from 0 to 4999, or null when none is
     * pending; at 10 blocks per second this makes 500 samples per second.
     */
    private short[] FakeData_GetBlock() {
        short[] samples = null;
        int i;

        if (FakeData_NumBlocks > 0) {
            FakeData_NumBlocks--;

            samples = new short[50];
            for (i = 0; i < samples.length; i++) {
                samples[i] = (short) (Math.random() * 5000);
            }
        }
        return samples;
    }

    /**
     * Fake mode counts as connected.
     */
    boolean IsConnected(Emg_Dev Emg, boolean AndRunning) {
        return FakeData_Enable ? true : Emg.IsConnected(AndRunning);
    }

    /**
     * Reads the signed 16-bit value at sample ix from the cache's live page. Byte offset 2×ix is
     * split into a page number and an in-page offset. A page is fetched only when it differs from
     * the last one used, and the bytes are combined low byte first. Example: with 65536-byte
     * pages, ix 40000 is byte 80000, page 1, offset 14464.
     */
    static int Cache_Int16(PagedCacheFile Cache, int ix /*i<nSam, Point*/) {
        int FilePos = ix + ix;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage) {
            Cache.GetLive(iPage);
        }
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int UInt16Val = ((CacheBuf[CachePos + 1] & 0xff) << 8) + (CacheBuf[CachePos + 0] & 0xff);
        // The cast to short sign-extends, so bytes ff ff give -1.
        return (short) UInt16Val;
    }

    /**
     * Same page lookup as Cache_Int16, for a 4-byte little-endian int at byte 4×ix.
     */
    static int Cache_Int32(PagedCacheFile Cache, int ix /*i<nSam, Point*/) {
        int FilePos = (ix << 2);
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage) {
            Cache.GetLive(iPage);
        }
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int Int32Val = ((CacheBuf[CachePos + 3] & 0xff) << 24)
                + ((CacheBuf[CachePos + 2] & 0xff) << 16)
                + ((CacheBuf[CachePos + 1] & 0xff) << 8)
                + (CacheBuf[CachePos + 0] & 0xff);
        return Int32Val;
    }

    /**
     * Reads the 4 bytes at 4×ix as Cache_Int32 does and reinterprets them as an IEEE float.
     */
    static float Cache_Float(PagedCacheFile Cache, int ix /*i<nSam, Point*/) {
        int FilePos = ix << 2;
        int iPage = FilePos >>> Cache.mPageSizeBits;
        if (Cache.mPagePrev != iPage) {
            Cache.GetLive(iPage);
        }
        byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
        int CachePos = FilePos & Cache.mPageSizeMask;
        int Int32Val = (((CacheBuf[CachePos + 3] & 0xff) << 24)
                + ((CacheBuf[CachePos + 2] & 0xff) << 16)
                + ((CacheBuf[CachePos + 1] & 0xff) << 8)
                + (CacheBuf[CachePos + 0] & 0xff));
        return Float.intBitsToFloat(Int32Val);
    }

    /**
     * Returns the filtered sample at i, or 0 for any index at or past Dat_Size.
     */
    short GetOneDat(int i /*i<nSam, Point*/) {
        if (i >= Dat_Size) {
            return 0;
        }
        return (short) Cache_Int16(Dat_PoolFile.fm, i);
    }

    float GetOneDsq(int i /*i<nSam, Point*/) {
        if (i >= Dat_Size) {
            return 0;
        }
        return Cache_Float(Dsq_PoolFile.fm, i);
    }

    float GetOneRms(int i /*i<nSam, Point*/) {
        if (i >= Dat_Size) {
            return 0;
        }
        return Cache_Float(Rms_PoolFile.fm, i);
    }

    /**
     * Takes the seconds elapsed since the last call. While running, it advances the clock, takes
     * available blocks from the device or the fake generator, filters each sample, appends it to
     * the caches and re-estimates Dps. It then releases stored samples at a pace tied to Dps. When
     * not running, blocks are still taken but discarded, and the rate interval is closed. The
     * return value is 0.
     */
    int Update(Emg_Dev Emg, float DeltaTime /*sec*/) {
        final int RmsWinSize = AConfData.mEmgRmsWinSize;
        int H_IDD = BlueInfo.GetHardwareIdd(Emg.IDD);
        // Index of this device in Emg_Devs, counted from the EMG hardware id base.
        int H_D = H_IDD - BlueInfo.IddBaseEmg;

        int DataDraft = 0; //// don't save for emg
        short[] RawData;
        float Rms;
        int Raw, i, NumData, iBlock, NumAvailBlock;
        short Bpf;
        boolean UseBtcCoding = false;
        boolean Running;
        int NumAvail;

        // Recording needs mRunning and, unless fake mode is on, a connected running device.
        Running = FakeData_Enable ? mRunning : (mRunning && mActivity.mExecutor.Emg_Devs[H_D].IsConnected(true));
        if (Running) {
            AbsElapsed += DeltaTime;
            // Opens a rate interval at the current clock if none is open.
            if (0 == DpsEstmTime) {
                DpsEstmTime = AbsElapsed;
            }
        } else {
            // Stopping discards the partial interval, so time spent stopped is not counted in the
            // rate.
            DpsEstmTime = 0;
            DpsEstmNumData = 0;
        }

        synchronized (Dat_Sync) {
            if (FakeData_Enable) {
                NumAvailBlock = FakeData_GetNumBlocks();
            } else {
                synchronized (Emg.SensorDatas) {
                    // Blocks the device has read that have not been used here yet.
                    NumAvailBlock = Emg.NumDataRead - Emg.NumDataUsed;
                }
            }

            // The non-fake branches re-read the pending count under the device's lock on each pass
            // and stop once nothing is pending.
            for (iBlock = 0; iBlock < NumAvailBlock; iBlock++) {
                //// prepare ready data
                if (FakeData_Enable) {
                    RawData = FakeData_GetBlock();
                    NumData = RawData.length;
                    // The fake block is taken before the check, so pending blocks do not pile up
                    // while stopped.
                    if (!Running) {
                        continue;
                    }
                } else if (UseBtcCoding) {
                    String Data64Text;
                    synchronized (Emg.SensorDatas) { //// fetch data
                        NumAvailBlock = Emg.NumDataRead - Emg.NumDataUsed;
                        if (NumAvailBlock <= 0) {
                            break;
                        }
                        Data64Text = (String) Emg.SensorDatas[Emg.NumDataUsed++];
                    }
                    if (!Running) {
                        continue;
                    }

                    //// parse base64 & btc
                    byte[] DataBytes = Base64.decode(Data64Text, Base64.DEFAULT);
                    // Each 10-byte code decodes to 16 samples; a trailing partial code is ignored.
                    int BTC_BtcNumBlocks = DataBytes.length / BTC_BtcCodesSize;
                    NumData = BTC_BtcNumBlocks * BTC_RawBlockSize;
                    for (int B = 0; B < BTC_BtcNumBlocks; B++) {
                        BTC_Decode(BTC_BtcNumBits, BTC_RawBlockSize, DataBytes, B * BTC_BtcCodesSize, BTC_RawBlocks, B * BTC_RawBlockSize);
                    }
                    RawData = BTC_RawBlocks;
                } else { //// use normal data
                    synchronized (Emg.SensorDatas) { //// fetch data
                        NumAvailBlock = Emg.NumDataRead - Emg.NumDataUsed;
                        if (NumAvailBlock <= 0) {
                            break;
                        }
                        // The block is consumed before the Running check, so blocks arriving while
                        // stopped are dropped rather than recorded later.
                        RawData = (short[]) Emg.SensorDatas[Emg.NumDataUsed++];
                        if (!Running) {
                            continue;
                        }
                        NumData = RawData.length;
                    }
                }

                //// DPS estm: update
                DpsEstmNumData += NumData;
                // Re-estimates the rate once about two seconds' worth of samples at the current
                // Dps has arrived.
                if (DpsEstmNumData >= 2 * Dps) {
                    float NowTime = AbsElapsed;
                    float Elapsed = NowTime - DpsEstmTime;
                    // Keeps the division off a zero-length interval.
                    if (Elapsed < 0.00001F) {
                        Elapsed = 0.00001F;
                    }
                    float EstmDps = DpsEstmNumData / Elapsed;

                    //// force changer
                    if (EstmDps < 10) {
                        // Estimates below 10 count as 0, and those above 10000 are clamped to
                        // 10000.
                        EstmDps = 0;
                    } else if (EstmDps > 10000) {
                        EstmDps = 10000;
                    }

                    //// filter: avg changer
                    float Coef = 0.75F;
                    // Smoothing keeps 3/4 of the old rate, then the result is capped at 2000.
                    // Example: Dps 1000 and 2000 samples over 1.6 s give an estimate of 1250 and a
                    // new Dps of 750 + 312.5 = 1062.5.
                    Dps = Coef * Dps + (1 - Coef) * EstmDps;
                    if (Dps > 2000) {
                        Dps = 2000;
                    }

                    // The next interval starts where this one ended.
                    DpsEstmTime = NowTime;
                    DpsEstmNumData = 0;
                }

                //// append data
                Dat_PoolFile.fm.position(Dat_Size * 2);
                // Puts all three cursors at the next free sample, so the puts below append in
                // step.
                Dsq_PoolFile.fm.position(Dat_Size * 4);
                Rms_PoolFile.fm.position(Dat_Size * 4);
                for (i = 0; i < NumData; i++) {
                    // Raw device values are treated as unsigned 16-bit.
                    Raw = 0xFFFF & RawData[i];

                    //// Avg
                    int NumSamples = Math.min(Dat_Size + 1, RmsWinSize);
                    // Bpf is the raw value minus its running mean, clamped to the short range; raw
                    // 2100 with mean 2050 gives 50.
                    float Avg = GetFastAvg(Dat_Size, Raw);
                    Bpf = (short) Utils.ConstrainI(-32768, 32767, Math.round(Raw - Avg));

                    if (UseFastDsqTrick) {
                        //// Dsq
                        float Dsq = Bpf;
                        Dsq *= Dsq; //// square
                        // A square of at most 32768² = 2^30 fits in an int.
                        int IntDsq = Math.round(Dsq); //// 1

                        //// Dsq
                        FastDsqSum += IntDsq - FastDsqWindow[FastDsqIndex]; //// accumulate
                        FastDsqWindow[FastDsqIndex] = IntDsq; //// save current
                        FastDsqIndex = (FastDsqIndex + 1) % FastDsqWindow.length; //// FIFO idx++

                        //// Rms
                        float SQAvg = (float) FastDsqSum / NumSamples;
                        // NumSamples is the count seen so far until the ring fills, so early RMS
                        // values are not diluted by empty slots.
                        Rms = (float) Math.sqrt(SQAvg) * AConfData.mEmgRmsExScale;

                        //// UpdateRms
                        if (Rms > Rms_Max) {
                            Rms_Max = Rms;
                        }
                    }

                    if (UsePoolFiles) {
                        Dat_PoolFile.fm.putShort(Bpf);
                        // Dsq gets the exact int product as a float, not the rounded value kept in
                        // the ring.
                        Dsq_PoolFile.fm.putFloat(Bpf * Bpf);
                        Rms_PoolFile.fm.putFloat(Rms);
                    }

                    Dat_Size++;

                    //// Pool Full
                    if (Dat_Size >= Data_Cap) {
                        // When full, Dat_Size is held at Data_Cap − 1 and the cursors are moved
                        // back, so each further sample overwrites the last slot.
                        Dat_Size = Data_Cap - 1;

                        if (UsePoolFiles) {
                            Dat_PoolFile.fm.position(Dat_Size * 2);
                            Dsq_PoolFile.fm.position(Dat_Size * 4);
                            Rms_PoolFile.fm.position(Dat_Size * 4);
                        }
                    }
                }
            }
        }

        // Releases stored samples gradually, and the backlog in seconds raises the release rate
        // above Dps so a larger backlog drains faster. Example: Dps 1000 with 500 waiting gives
        // 0.5 s ahead and 1250 per second. A 0.02 s step with no carried time then releases 25
        // samples and spends exactly 0.02 s.
        if (Running) {
            NumAvail = Dat_Size - Dat_Read;

            float AheadTime = NumAvail / Dps;
            float NowFetchPerSec = Dps * (1 + 0.5F * AheadTime);
            AccumTime += DeltaTime;
            int NumFetch = (int) (AccumTime * NowFetchPerSec);
            if (NumFetch > NumAvail) {
                NumFetch = NumAvail;
            }
            if (NumFetch > 0) {
                // Only the time spent on released samples is removed, so fractions carry over to
                // the next call.
                AccumTime -= NumFetch / NowFetchPerSec;
            }
            // With nothing waiting, the carry is set to one sample period, so the next call can
            // release a newly arrived sample at once.
            if (0 == NumAvail) {
                AccumTime = 1.0F / NowFetchPerSec;
            } else if (AccumTime < 0) {
                AccumTime = 0;
            }

            synchronized (Dat_Sync) {
                Dat_Read += NumFetch;
            }
        }

        return DataDraft;
    }
}
