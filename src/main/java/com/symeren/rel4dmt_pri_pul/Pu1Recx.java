/*
 * Records a stream of float samples from one Pux_Dev into a fixed-size pool, and moves that pool
 * to and from a text file. Start clears the device queue and the pool, then stores the connected
 * unit text. Each Update drains the device's value queue, clamps every value to 0..400 and appends
 * it, dropping the oldest fifth when the pool is nearly full. Save writes the parameters, sampling
 * interval, calibration value and samples one per line, and Load reads that layout back. Changes
 * to the pool here lock PoolBuf.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

class Pu1Recx extends ARecx {
    static final float StdCps = 0.25f;
    static final int StdDps = 4;
    /**
     * Ten times 36000 is 360000 samples, which at the default 250 ms spacing covers 90000 seconds,
     * or 25 hours.
     */
    static final int PoolCap = Math.max(10, StdDps) * 36000;
    /**
     * One fifth of the pool, 72000 samples, which Update drops at once when the pool is nearly
     * full.
     */
    static final int PoolCut = PoolCap / 5;

    int SamplingMs = 250;
    final float[] PoolBuf = new float[PoolCap];
    /**
     * Count of valid samples at the front of PoolBuf. Update's += needs the slots from here on to
     * hold zero.
     */
    int PoolLen;
    float NowValue, CalValue;

    boolean NewSample;

    Pu1Recx(MainActivity parent, int SysID, ADocx[] docs) {
        super(parent, 2, SysID, docs);
        Reset();
    }

    /**
     * Prefers the unit text stored by Start, so the unit recorded at Start is used even if the
     * device later reports another or none; otherwise asks the connected device.
     */
    String UnitStr() {
        String SavedUnitStr = GetXpString("PuxUnitStr");
        if (Utils.IsNullOrEmpty(SavedUnitStr)) {
            SavedUnitStr = ConnectedUnitStr();
        }

        return SavedUnitStr;
    }

    String ConnectedUnitStr() {
        Pux_Dev Dev = (Pux_Dev)mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
        // Falls back to "㎜Hg" when no device is found or the device reports no unit text.
        return (Dev == null || Utils.IsNullOrEmpty(Dev.UnitText)) ? "㎜Hg" : Dev.UnitText;
    }

    @Override
    long TotalSamples() {
        return PoolLen;
    }

    void Load(String Name) {
        File outFile = ADocx.GetUserFile(Name);
        BufferedReader reader = null;

        try {
            synchronized (PoolBuf) {
                assert outFile != null;

                BufferedReader fileReader = new BufferedReader(new FileReader(outFile));
                reader = fileReader;
                PoolLen = 0;
                int lineNo = 0;
                while (true) {
                    String Line = fileReader.readLine();

                    if (Line == null) {
                        fileReader.close();
                        break;
                    } else {
                        Line = Line.trim();

                        if (lineNo == 0) {
                            // 파라미터
                            ImportParams(Line);
                            TLog.i("Pu1.Channel = " + mChannel);
                        } else if (lineNo == 1) {
                            // 샘플링 밀리초
                            SamplingMs = Integer.parseInt(Line);
                            TLog.i("Pu1.SamplingMs = " + SamplingMs);
                        } else if (lineNo == 2) {
                            // 보정값
                            CalValue = Float.parseFloat(Line);
                            TLog.i("Pu1.CalValue = " + CalValue);
                        } else {
                            if (PoolLen < PoolCap)
                                PoolBuf[PoolLen++] = Float.parseFloat(Line);
                        }
                    } // if

                    ++lineNo;
                } // while

                // After a load, NowValue shows the first recorded sample.
                NowValue = PoolBuf[0];
            } // sync
        } catch (Exception ex) {
            TLog.logException(ex);
        } finally {
            Utils.ForceClose(reader);
        }
    } // Load

    /**
     * Overwrites the file in the format Load reads. Values keep two decimals only. Write errors
     * are logged, and the prefix is returned either way.
     */
    String Save(int AppMode, int AppKey, long AppStartMs) {
        String NamePrefix = ADocx.GetDevSavePrefix(2, AppMode, AppKey, AppStartMs, mChannel);
        File outFile = ADocx.GetUserFile(NamePrefix + ".dat");
        BufferedOutputStream os = null;

        try {
            assert outFile != null;

            boolean append = false;
            os = new BufferedOutputStream(new FileOutputStream(outFile, append));

            try {
                // 파라미터
                os.write(String.format("%s\r\n", ExportParams()).getBytes());

                // 샘플링 밀리초
                os.write(String.format("%d\r\n", SamplingMs).getBytes());

                // 보정값
                os.write(String.format(Locale.US, "%.2f\r\n", CalValue).getBytes());

                // 데이터
                String txt;
                synchronized (PoolBuf) {
                    for (int i=0; i<PoolLen; i++) {
                        final float value = PoolBuf[i];
                        txt = String.format(Locale.US, "%.2f\r\n", value);
                        os.write(txt.getBytes());
                    } // for i
                } // sync

                os.flush();
            } catch (Exception ex) { TLog.logException(ex); } // write
        } catch (Exception ex) { TLog.logException(ex); } // alloc os
        finally { Utils.ForceClose(os); }

        return NamePrefix;
    } // Save

    /**
     * Zeroes the whole buffer, not just PoolLen, because Update adds into slots rather than
     * assigning them.
     */
    void Reset() {
        NowValue = 0f;
        synchronized (PoolBuf) {
            Arrays.fill(PoolBuf, 0f);
            PoolLen = 0;
        } // sync
    }

    @Override
    void Start() {
        // Drops device values queued before Start, so the next Update does not pool them.
        Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
        if (Dev != null)
            Dev.ClearQueue();

        Reset();
        SamplingMs = 250;
        // Stored before recording begins, so UnitStr returns this unit for the data recorded now.
        PutXpVal("PuxUnitStr", ConnectedUnitStr());
        super.Start();
    } // Start

    /**
     * Keeps the latest value as the calibration value. It is only stored here and written by Save,
     * not applied to samples.
     */
    void Calibrate() {
        CalValue = NowValue;
    }

    /**
     * Returns true when at least one queued sample was pooled; NewSample reports the same to
     * readers such as Pu1Test.Update.
     */
    boolean Update(Pux_Dev Pux) {
        NewSample = false;

        if (Config.NoDevice && Pux != null) {
            // Random walk for simulation: Math.random() * 10 - 5 lies in [-5, 5), and the result
            // is then held within 0..400.
            Pux.Values[0] += Math.random() * 10 - 5; // -5 ~ 5
            if (Pux.Values[0] < 0) Pux.Values[0] = 0;
            else if (Pux.Values[0] > 400) Pux.Values[0] = 400;
        }

        int NumProcessed = 0;
        if (mRunning && Pux != null) {

            while (Pux.AllValuesQueue.Size() > 0) {

                // Each pop happens under the queue's own lock, and a null pop ends the draining
                // early.
                synchronized (Pux.AllValuesQueue) {
                    final float[] values = (float[]) Pux.AllValuesQueue.Pop();
                    if (values == null)
                        break;

                    NowValue = values[0];
                } // synchronized

                NowValue = Utils.ConstrainF(0, 400, NowValue);
                synchronized (PoolBuf) {
                    // Trim example: with PoolLen 359999 the test 360000 >= 360000 holds. PoolLen
                    // becomes 287999, samples 72000..359998 move to the front, slots
                    // 287999..359998 are zeroed, and the new sample goes into slot 287999.
                    if (PoolLen + 1 >= PoolCap) {
                        PoolLen -= PoolCut;
                        System.arraycopy(PoolBuf, PoolCut, PoolBuf, 0, PoolLen);
                        Arrays.fill(PoolBuf, PoolLen, PoolLen + PoolCut, 0f);
                    }

                    // Adds into the slot, so it equals NowValue only while the slot starts at
                    // zero.
                    PoolBuf[PoolLen++] += NowValue;
                } // sync

                NewSample = true;
                ++NumProcessed;
            } // while
        }

        return NumProcessed > 0;
    } // Update
} // Pu1Recx
