/*
 * Keeps per-axis statistics (mean, max, min and latest value, with the times of the extremes) over
 * the sample pools of a recording. It does this live while recording and again over a chosen time
 * range afterwards. Update walks two pools, value triplets in PoolPra and single values in
 * PoolInc, from saved cursors so each sample is counted once, and fills mTestValues.
 * CalcAnalysisRangeStats rebuilds mAnalValues from scratch for the selected position or range,
 * only when it is marked invalid and nothing is running. Stop saves the recording plus a JSON
 * ".met" file of DocTs, and LoadData replays a saved recording through Update, restores that file
 * and then computes the range stats.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class MonTest extends ADocx {
    static final float StdCps = 0.04f;
    static final int StdDps = 25;

    // Data
    int SesDps = StdDps, Cfg_Scl = 180;
    /**
     * Next unread sample index in the PoolPra pool and in the PoolInc pool; Update resumes from
     * them, and both Reset and Invalidate set them back to 0.
     */
    int CrawlRaw, CrawlInc;
    /**
     * mTestValues accumulates every sample seen since the last reset, while mAnalValues holds only
     * the selected position or range.
     */
    MonRangeValues mTestValues = new MonRangeValues(), mAnalValues = new MonRangeValues();
    /**
     * Kept as a field so that a slot not refreshed in one Update call still holds its last value
     * when One is filled, for example Raw[3] when only PoolPra grew.
     */
    private final float[] rawBuf = new float[4];

    // A testing core element
    int AxisSel;

    //
    // Calibration Mode
    //
    static final int CalMode_Rst = 0, CalMode_Cal = 1, CalMode_Usr = 2, CalMode_Num = 3;
    int CalMode;

    int RangeViewMode;

    // Values may hold the values 'now', or a stat related to a range (analysis)
    static class MonRangeValues {
        /**
         * These constants index All and uAll, whose order is Mean, Max, Min, One.
         */
        static final int StatType_Mean = 0, StatType_Max = 1, StatType_Min = 2, StatType_One = 3;
        boolean Invalid;
        final float[] Mean = new float[4], Max = new float[4], Min = new float[4], One = new float[4];
        /**
         * Holds the same array objects as the four fields above, so writes through Max[A] are seen
         * through All[StatType_Max].
         */
        final float[][] All = {Mean, Max, Min, One};
        final float[] MaxSec = new float[4], MinSec = new float[4];
        /**
         * Five entries per stat: indexes 0 to 3 are the four axes, and index 4 is their joined
         * text.
         */
        final AUiValue[] uMean = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
        final AUiValue[] uMax = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
        final AUiValue[] uMin = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
        final AUiValue[] uOne = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
        final AUiValue[][] uAll = {uMean, uMax, uMin, uOne};
        final AUiValue uRangeX = new AUiValue(); // range start
        final AUiValue uRangeY = new AUiValue(); // range end
        float OneSec;
        long Num;
        final double[] Sum = new double[4];

        MonRangeValues() {
            Reset();
        }

        // UI
        int UiConvertRangeStatType(int StatType) {
            // Outside range mode only the single-sample stat makes sense, so any requested type
            // maps to the last entry, StatType_One (3).
            return !AIdex.mRangeMode ? uAll.length - 1 : StatType;
        }

        AUiValue[] UiValidateAndGetValues(int StatType, TS RefTs, float TotalSeconds) {
            UiValidate(StatType, RefTs, TotalSeconds);
            return uAll[StatType];
        }

        /**
         * Rebuilds a text only when Check on the stored value returns false, so unchanged values
         * keep their previous strings.
         */
        void UiValidate(int StatType, TS RefTs, float TotalSeconds) {
            // Values
            final float[] Stat = All[StatType];
            final AUiValue[] uStat = uAll[StatType];
            final int uStatLen = uStat.length;
            boolean UpdatedAny = false;

            for (int A = 0; A < uStatLen; ++A) {
                // The joined entry comes last so it can reuse the four axis texts, and it is
                // rebuilt only if one of them changed in this pass.
                if (A == 4) {
                    // All
                    if (!UpdatedAny) {
                        continue;
                    } else {
                        uStat[A].Text(uStat[0].Text() + " " + uStat[1].Text() + " " + uStat[2].Text() + " " + uStat[3].Text());
                    }
                } else {
                    // Single axis, in degrees
                    if (uStat[A].Check(Stat[A])) {
                    } else {
                        uStat[A].Text(String.format("%.1f ˚", Stat[A] * 57.29578f));
                        UpdatedAny = true;
                    }
                }
            }
            // Time range
            if (AIdex.mRangeMode) {
                final float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds), RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);
                if (uRangeX.Check(RangeX)) {
                } else {
                    uRangeX.Text(String.format("%.1f s", RangeX));
                }
                if (uRangeY.Check(RangeY)) {
                } else {
                    uRangeY.Text(String.format("%.1f s", RangeY));
                }
            } else {
                // Without range mode only the selected point is shown; the end shows "- s", with
                // -1 passed to Check as its value.
                final float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);
                if (uRangeX.Check(RangeX)) {
                } else {
                    uRangeX.Text(String.format("%.1f s", RangeX));
                }
                if (uRangeY.Check(-1)) {
                } else {
                    uRangeY.Text("- s");
                }
            }
        }

        void Reset() {
            Arrays.fill(Mean, 0);
            Arrays.fill(Max, 0);
            Arrays.fill(Min, 0);
            Arrays.fill(One, 0);
            Arrays.fill(MaxSec, 0);
            Arrays.fill(MinSec, 0);
            OneSec = 0;
            Num = 0;
            Arrays.fill(Sum, 0);
            // Invalid stays true until a full CalcAnalysisRangeStats pass, so freshly reset values
            // are recomputed on the next request.
            Invalid = true;
        }
    }


    MonTest(AConfData Conf, int Key) {
        super(0, Conf, Key);
        Reset(true);
    }

    /**
     * Overwrites the file (append is false) with DocTs as JSON indented by one space; any failure
     * is dropped silently, and the stream is closed in finally either way.
     */
    void SaveMeta(String Name) {
        File OutFile = ADocx.GetUserFile(Name);

        // -----------
        // Test header
        // -----------
        FileOutputStream os = null;
        try {
            JSONObject J = new JSONObject();
            DocTs.Save(J);
            // Save it
            os = new FileOutputStream(OutFile, false);
            os.write(J.toString(1).getBytes());
            os.flush();
        } catch (Exception E) {
            return;
        } finally {
            Utils.ForceClose(os);
        }
    }

    /**
     * A missing file leaves DocTs as it was, and a read or parse error is ignored.
     */
    void LoadMeta(MonRecx Rec, String Name) {
        // -----------
        // Test header
        // -----------
        File InFile = ADocx.GetUserFile(Name);
        try {
            assert InFile != null;
            if (InFile.exists()) {
                String JStr = Utils.ReadString(InFile);
                JSONObject J = new JSONObject(JStr);
                DocTs.Load(J);
            }
        } catch (Exception E) {
            return;
        }
    }

    @Override
    void LoadData(ARecx Rec, String Name) {
        super.LoadData(Rec, Name);
        final MonRecx Rec0 = (MonRecx) Rec;

        // Load playback options
        Rec0.Load(Name);
        // Preferences are read before Reset(false), which keeps AxisSel because only a full reset
        // clears it.
        AxisSel = Rec0.GetXpInt("TestMonAxis", AxisSel);
        CalMode = Rec0.GetXpInt("TestMonCalMode", CalMode_Rst); //Calibration mode
        SesDps = Rec0.GetEstimatedDps();
        CalMode = CalMode_Rst;
        Rec0.LockCalibration = false;

        // Process all data once
        Reset(false); // Initializes range values, so that stats are constructed fully (later)
        DocTs.Reset(false);
        OnChangeRange();
        // PoolPra stores three floats per sample, so 30 floats give 10 samples; each index is
        // replayed in walk mode so the stats are rebuilt as if recorded live.
        final int NumSamples = Rec0.PoolLen / 3;
        for (int i = 0; i < NumSamples; i++) {
            Rec0.Update(null, true, i);
            Update(Rec0, true, i);
        }

        // The meta name keeps the text before the first dot, so "run1.dat" becomes "run1.met",
        // matching the name Stop writes.
        LoadMeta(Rec0, Name.substring(0, Name.indexOf('.')) + ".met");

        // Stats
        CalcAnalysisRangeStats(Rec0, mAnalValues);
    }

    /**
     * A full reset also clears the axis selection and DocTs, while a partial one keeps the view
     * state and clears only the accumulated stats and cursors.
     */
    void Reset(boolean Fully) {
        if (Fully)
            AxisSel = 0;

        CrawlInc = CrawlRaw = 0;
        mTestValues.Reset();
        mAnalValues.Reset();

        if (Fully)
            DocTs.Reset(true);
    }

    /**
     * Differs from Reset by marking no axis as selected (-1) and by leaving DocTs untouched.
     */
    void Invalidate() {
        AxisSel = -1;
        CrawlInc = CrawlRaw = 0;
        mTestValues.Reset();
        mAnalValues.Reset();
    }

    @Override
    void Start(ARecx Rec) {
        super.Start(Rec);
        final MonRecx Rec0 = (MonRecx) Rec;

        // Store quick options
        Rec0.PutXpVal("TestMonAxis", AxisSel);

        // Cursors must return to 0 before recording so Update counts the new session from its
        // first sample.
        Reset(false); // Resets the running data, preserving doc view state
        AppStartMs = System.currentTimeMillis();
        // First range
        DocTs.Reset(false);
        SesDps = StdDps;

        OnChangeRange();
        if (!Rec0.IsRunning()) {
            Rec0.Start();
        }
    }

    @Override
    void Stop(ARecx Rec) {
        super.Stop(Rec);
        final MonRecx Rec0 = (MonRecx) Rec;

        if (Rec0.IsRunning()) {
            // Request stop
            Rec0.Stop();
        }

        if (Logging) {
            // Store quick options
            Rec0.PutXpVal("TestMonCalMode", CalMode);

            // Save file
            String NamePrefix = Rec0.Save(0, AppKey, AppStartMs);
            // Uses the prefix returned by Rec0.Save so the meta file sits next to the recording
            // that LoadData reads back.
            SaveMeta(NamePrefix + ".met");
        }
    }

    @Override
    void OnChangeRange() {
        // Both stat sets are flagged; CalcAnalysisRangeStats recomputes only flagged ones.
        mTestValues.Invalid = true;
        mAnalValues.Invalid = true;
    }

    void CalcAnalysisRangeStats(MonRecx Rec, MonRangeValues Values) {
        if (Values.Invalid && !Running) {
            final TS RefTs = RefTs();
            int AbstractPos, AbstractEnd;
            // A single selected sample gives a one-element window; a range includes both ends, so
            // X at sample 5 and Y at sample 8 give 5 to 9.
            if (!AIdex.mRangeMode) {
                AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
                AbstractEnd = AbstractPos + 1;
            } else {
                AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds())));
                AbstractEnd = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()))) + 1;
            }

            AbstractPos = Math.max(0, AbstractPos);
            // A reversed or negative range becomes empty instead of iterating backwards.
            AbstractEnd = Math.max(AbstractPos, AbstractEnd);

            Values.Reset();

            final boolean[] HasMax = new boolean[4], HasMin = new boolean[4];
            final float[] raw = new float[4];

            // Phase 0 is clipped to the PoolPra sample count and phase 1 to PoolIncSync, or to
            // nothing when PoolInc is not valid.
            for (int Phase = 0; Phase < 2; ++Phase) {
                int CrawlPos, CrawlEnd;
                if (Phase == 0) {
                    CrawlPos = AbstractPos;
                    CrawlEnd = Math.min(Rec.PoolLen / 3, AbstractEnd);
                } else {
                    CrawlPos = AbstractPos;
                    CrawlEnd = Math.min(Rec.PoolIncValid() ? Rec.PoolIncSync : 0, AbstractEnd);
                }

                for (; CrawlPos < CrawlEnd; ++CrawlPos) {
                    int APos, AEnd;
                    if (Phase == 0) {
                        APos = 0;
                        AEnd = 3;
                        System.arraycopy(Rec.PoolPra, CrawlPos * 3, raw, 0, 3);
                    } else {
                        APos = 3;
                        AEnd = 4;
                        raw[3] = Rec.PoolInc[CrawlPos];
                    }

                    // Num rises once per sample in each phase, so it counts samples from both
                    // pools together.
                    final float NowSec = Rec.DataToTime(CrawlPos);

                    ++Values.Num;
                    for (int A = APos; A < AEnd; ++A) {
                        // Current axis and value
                        final float Cur = raw[A<3 ? (A+1)%3 : A];
                        // Max
                        if (!HasMax[A] || Cur > Values.Max[A]) {
                            HasMax[A] = true;
                            Values.Max[A] = Cur;
                            Values.MaxSec[A] = NowSec;
                        }
                        // Min
                        if (!HasMin[A] || Cur < Values.Min[A]) {
                            HasMin[A] = true;
                            Values.Min[A] = Cur;
                            Values.MinSec[A] = NowSec;
                        }
                        // Group
                        Values.Sum[A] += Cur;
                        // Divides by the samples taken so far in the window; with AbstractPos 10
                        // and CrawlPos 12 the sum of three samples is divided by 3.
                        Values.Mean[A] = (float) (Values.Sum[A] / (CrawlPos - AbstractPos + 1));
                    }
                    Values.OneSec = NowSec;
                }
            }
            // Same rotation as above; with no samples in the window raw is still all zero, so One
            // becomes zeros.
            Values.One[0] = raw[1];
            Values.One[1] = raw[2];
            Values.One[2] = raw[0];
            Values.One[3] = raw[3];
            Values.Invalid = false;
        }
    }

    /**
     * Modes 0, 1 and 2 clear calibration and the user start angles, save the current posture as
     * zero, or freeze the current angles as the start point. Any other value only updates CalMode.
     */
    void CalibrateEx(MonRecx Rec, int NewCalMode, boolean WithToast) {

        CalMode = NewCalMode;
        switch (CalMode) {
            case CalMode_Rst:
                // Clear calibration
                Rec.Uncalibrate();
                // Clears user's starting positions
                Arrays.fill(Rec.UsrPra, 0);
                Rec.SetUserPrivateAngles(Rec.UsrPra);
                // Info
                if (WithToast)
                    AToast.Show("Saved calibrations cleared and auto calibration enabled");
                break;
            case CalMode_Cal:
                // Calibrate posture as zero
                Rec.Calibrate(true);
                // Info
                if (WithToast)
                    AToast.Show("Posture zero point saved");
                break;
            case CalMode_Usr:
                // Get current posture and freeze it as starting point
                Rec.GetPrivateAngles(Rec.UsrPra, false);
                Rec.SetUserPrivateAngles(Rec.UsrPra);
                // Info
                if (WithToast)
                    AToast.Show("Starting angle saved");
                break;
        }
    }

    void Update (MonRecx Rec, boolean WalkMode, int WalkIndex) {
        // Holds the recorder's data lock while reading the pools and the sync index, so they stay
        // consistent during the walk.
        synchronized (Rec.DataLock) {
            final float[] Raw = rawBuf;
            if (WalkMode || IsRunning()) {
                boolean AnyDataUpdated = false;
                for (int Phase = 0; Phase < 2; ++Phase) {
                    int CrawlPos, CrawlEnd;
                    if (Phase == 0) {
                        CrawlPos = CrawlRaw;
                        CrawlEnd = Rec.PoolLen / 3;
                    } else {
                        CrawlPos = CrawlInc;
                        CrawlEnd = Rec.PoolIncValid() ? Rec.PoolIncSync : 0;
                    }
                    for (; CrawlPos < CrawlEnd; ++CrawlPos) {
                        AnyDataUpdated = true;
                        int APos, AEnd;

                        if (Phase == 0) {
                            APos = 0;
                            AEnd = 3;
                            System.arraycopy(Rec.PoolPra, CrawlPos * 3, Raw, 0, 3);
                        } else {
                            APos = 3;
                            AEnd = 4;
                            Raw[3] = Rec.PoolInc[CrawlPos];
                        }

                        final float NowSec = Rec.DataToTime(CrawlPos);

                        ++mTestValues.Num;
                        for (int A = APos; A < AEnd; ++A) {
                            final float Cur = Raw[A < 3 ? (A + 1) % 3 : A]; // Rotated axis order
                            // Max
                            if (CrawlPos == 0 || Cur > mTestValues.Max[A]) {
                                mTestValues.Max[A] = Cur;
                                mTestValues.MaxSec[A] = NowSec;
                            }
                            // Min
                            if (CrawlPos == 0 || Cur < mTestValues.Min[A]) {
                                mTestValues.Min[A] = Cur;
                                mTestValues.MinSec[A] = NowSec;
                            }
                            // Group
                            mTestValues.Sum[A] += Cur;
                            // Divides by the index plus one, which is the count of samples since
                            // the start of the pool.
                            mTestValues.Mean[A] = (float) (mTestValues.Sum[A] / (CrawlPos + 1));
                        }
                        mTestValues.OneSec = NowSec;
                    }
                    // Saving the cursor makes the next call continue after the last processed
                    // sample, avoiding double counting.
                    if (Phase == 0) {
                        CrawlRaw = CrawlPos;
                    } else {
                        CrawlInc = CrawlPos;
                    }
                }

                // If no new sample arrived, the previous One values are kept.
                if (AnyDataUpdated) {
                    mTestValues.One[0] = Raw[1];
                    mTestValues.One[1] = Raw[2];
                    mTestValues.One[2] = Raw[0];
                    mTestValues.One[3] = Raw[3];
                }
            }
        }
    }
}
