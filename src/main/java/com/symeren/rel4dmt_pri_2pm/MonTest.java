/*
 * Computes angle statistics for a monitoring test: per-axis mean, maximum, minimum and latest
 * value over three raw axes and one inclination channel. Update folds new pool entries into
 * mTestValues step by step, keeping its progress in CrawlRaw and CrawlInc. CalcAnalysisRangeStats
 * instead rebuilds mAnalValues from scratch over the selected range or point. MonRangeValues holds
 * each set of numbers and turns them into UI text only when values change. Start and Stop bracket
 * a live session and save the record plus a JSON .met file of DocTs; LoadData replays a saved
 * record through Update and restores that file.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class MonTest extends ADocx {
    final static float StdCps = 0.04f;
    /**
     * Initialising from StdDps, declared below, is legal because it is a compile-time constant;
     * Start resets to it and LoadData replaces it with the record's estimate.
     */
    int SesDps = StdDps;
    final static int StdDps = 25;

    int Cfg_Scl = 180;
    int RangeViewMode;
    int AxisSel;
    /**
     * Next inclination pool index Update will process; only Reset and Invalidate set it back to
     * zero.
     */
    int CrawlInc;
    /**
     * Next raw sample index, counted in samples of three floats, that Update will process.
     */
    int CrawlRaw;

    /**
     * One statistics set for four channels, indexed by the StatType constants through All and uAll
     * so both arrays keep the same order.
     */
    static class MonRangeValues {
        static final int StatType_Mean = 0;
        static final int StatType_Max = 1;
        static final int StatType_Min = 2;
        static final int StatType_One = 3;
        boolean Invalid;

        final float[] Mean = new float[4];
        final float[] Max = new float[4];
        final float[] Min = new float[4];
        final float[] One = new float[4];
        final float[][] All = {Mean, Max, Min, One};

        final float[] MaxSec = new float[4];
        final float[] MinSec = new float[4];
        /**
         * Five UI slots per stat: the four channels plus index 4, which holds their combined text.
         */
        final AUiValue[] uMean = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
        final AUiValue[] uMax = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
        final AUiValue[] uMin = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
        final AUiValue[] uOne = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
        final AUiValue[][] uAll = {uMean, uMax, uMin, uOne};
        final AUiValue uRangeX = new AUiValue();
        final AUiValue uRangeY = new AUiValue();
        float OneSec;
        long Num;
        final double Sum[] = new double[4];

        MonRangeValues() {
            Reset();
        }

        /* Outside range mode only the last stat type is used */
        int UiConvertRangeStatType(int StatType) {
            // For example, asking for StatType_Max (1) outside range mode yields 3, so callers
            // always read the latest values.
            return AIdex.mRangeMode ? StatType : uAll.length - 1;
        }

        AUiValue[] UiValidateAndGetValues(int StatType, final TS RefTs, float TotalSeconds) {
            UiValidate(StatType, RefTs, TotalSeconds);
            return uAll[StatType];
        }

        /**
         * Reformats text only for values whose Check fails, so repeated calls with unchanged
         * numbers cost no string formatting.
         */
        void UiValidate(int StatType, final TS RefTs, float TotalSeconds) {
            float[] Stat = All[StatType];
            AUiValue[] uStat = uAll[StatType];

            boolean UpdatedAny = false;
            for (int A = 0; A < uStat.length; A++) {
                // Index 4 has no float in Stat, which has four entries, so it must be skipped here
                // to avoid reading past the array.
                if (A != 4) {
                    if (!uStat[A].Check(Stat[A])) {
                        // 57.29578 is 180/π, turning radians into degrees; 1.0 radian shows as
                        // "57.3 ˚".
                        uStat[A].Text(String.format("%.1f ˚", Stat[A] * 57.29578f)); // U+2DA
                        UpdatedAny = true;
                    }
                    continue;
                }
                // The combined text is rebuilt only if some channel text changed in this call.
                if (UpdatedAny) {
                    // Combined text of the four axis values
                    uStat[A].Text(uStat[0].Text() + " " + uStat[1].Text() + " " + uStat[2].Text() + " " + uStat[3].Text());
                }
            }

            if (AIdex.mRangeMode) {
                float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds);
                float RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);
                if (!uRangeX.Check(RangeX)) uRangeX.Text(String.format("%.1f s", RangeX));
                if (!uRangeY.Check(RangeY)) uRangeY.Text(String.format("%.1f s", RangeY));
            } else {
                float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);
                if (!uRangeX.Check(RangeX)) uRangeX.Text(String.format("%.1f s", RangeX));
                // -1 is passed to Check so the "- s" placeholder is set once and then kept while
                // no second bound exists.
                if (!uRangeY.Check(-1.0f)) uRangeY.Text("- s");
            }
        }

        void Reset() {
            Arrays.fill(Mean, 0.0f);
            Arrays.fill(Max, 0.0f);
            Arrays.fill(Min, 0.0f);
            Arrays.fill(One, 0.0f);

            Arrays.fill(MaxSec, 0.0f);
            Arrays.fill(MinSec, 0.0f);

            OneSec = 0.0f;

            Num = 0;
            Arrays.fill(Sum, 0.0f);
            // Invalid marks the set for recomputation by CalcAnalysisRangeStats.
            Invalid = true;
        }
    }

    MonRangeValues mTestValues = new MonRangeValues(); // This object will get new data from active monitoring
    MonRangeValues mAnalValues = new MonRangeValues(); // This one will get new data via selection lying within monitoring raw data
    final static int CalMode_Rst = 0x00;
    final static int CalMode_Cal = 0x01;
    final static int CalMode_Usr = 0x02;
    final static int CalMode_Num = 0x03;
    int CalMode;

    /**
     * Fully resets state, including AxisSel and DocTs.
     */
    MonTest(AConfData Conf, int Key) {
        super(0, Conf, Key);
        Reset(true);
    }

    void SaveMeta(final String Name) {
        File OutFile = ADocx.GetUserFile(Name);
        FileOutputStream os = null;
        JSONObject J;
        String JStr;

        try {
            J = new JSONObject();
            DocTs.Save(J);
            // Indent factor 1 gives readable multi-line JSON; false in the stream below overwrites
            // any earlier file.
            JStr = J.toString(1);
            os = new FileOutputStream(OutFile, false);
            os.write(JStr.getBytes());
            os.flush();
        } catch (Exception Ignored) {
            // No need to handle any exception
        } finally {
            Utils.ForceClose(os);
        }
    }

    void LoadMeta(final MonRecx Rec, final String Name) {
        File InFile = ADocx.GetUserFile(Name);
        JSONObject J;
        String JStr;

        try {
            assert InFile != null;
            if (InFile.exists()) {
                JStr = Utils.ReadString(InFile);
                J = new JSONObject(JStr);
                DocTs.Load(J);
            }
        } catch (Exception Ignored) {
            // No need to handle any exception
        }
    }


    @Override
    void LoadData(ARecx baseRec, final String Name) {
        super.LoadData(baseRec, Name);
        MonRecx Rec = (MonRecx) baseRec;

        Rec.Load(Name);
        // The second argument is the fallback when the record stores no value.
        AxisSel = Rec.GetXpInt("TestMonAxis", AxisSel);
        CalMode = Rec.GetXpInt("TestMonCalMode", CalMode_Rst);

        SesDps = Rec.GetEstimatedDps();

        // Whatever was read above, a loaded record always ends up in reset calibration mode with
        // calibration unlocked.
        CalMode = CalMode_Rst;
        Rec.LockCalibration = false;
        Reset(false);
        DocTs.Reset(false);
        OnChangeRange();

        // PoolPra holds three floats per sample, so 30 floats mean 10 samples.
        int NumSamples = Rec.PoolLen / 3;
        for (int i = 0; i < NumSamples; i++) {
            // Walk mode lets Update run even though no session is running; Update's own CrawlRaw
            // and CrawlInc decide what it reads, not i.
            Rec.Update(null, true, i);
            Update(Rec, true, i);
        }

        // The meta name is the record name up to its first dot plus ".met"; a name with no dot
        // makes substring throw before the meta load.
        LoadMeta(Rec, Name.substring(0, Name.indexOf('.')) + ".met");

        // OnChangeRange above set mAnalValues invalid, so this recomputes it from the replayed
        // data.
        CalcAnalysisRangeStats(Rec, mAnalValues);
    }

    void Reset(boolean Fully) {
        if (Fully) AxisSel = 0;
        CrawlInc = 0;
        CrawlRaw = 0;
        mTestValues.Reset();
        mAnalValues.Reset();
        if (Fully) DocTs.Reset(true);
    }

    void Invalidate() {
        // -1 marks no axis chosen, unlike Reset, which picks axis 0.
        AxisSel = -1;
        CrawlInc = 0;
        CrawlRaw = 0;
        mTestValues.Reset();
        mAnalValues.Reset();
    }

    @Override
    void Start(ARecx baseRec) {
        super.Start(baseRec);
        MonRecx Rec = (MonRecx) baseRec;

        // The axis is stored in the record before data arrives so a saved record can restore it in
        // LoadData.
        Rec.PutXpVal("TestMonAxis", AxisSel);

        Reset(false);
        // The start time is passed to Rec.Save in Stop.
        AppStartMs = System.currentTimeMillis();

        DocTs.Reset(false);
        SesDps = StdDps;
        OnChangeRange();

        if (!Rec.IsRunning()) Rec.Start();
    }

    @Override
    void Stop(ARecx baseRec) {
        super.Stop(baseRec);
        MonRecx Rec = (MonRecx) baseRec;

        if (Rec.IsRunning()) Rec.Stop();

        if (Logging) {
            // mTestValues has all stats from the beginning of the test
            Rec.PutXpVal("TestMonCalMode", CalMode); // Store recording setup
            // Rec.Save returns the saved name prefix, so the meta file sits beside the record
            // under the same prefix.
            String NamePrefix = Rec.Save(0, AppKey, AppStartMs);
            SaveMeta(NamePrefix + ".met");
        }
    }

    @Override
    void OnChangeRange() {
        mTestValues.Invalid = true;
        mAnalValues.Invalid = true;
    }

    void CalcAnalysisRangeStats(MonRecx Rec, MonRangeValues Values) {
        // Stats are also left alone while a session is running, since the pools are still growing.
        if (!Values.Invalid) return; // Once validated it remains valid if options are not changed
        if (Running) return;

        TS RefTs = RefTs();
        int AbstractPos;
        int AbstractEnd;

        // Check if single point mode or not. Consider mark point as selection with zero size
        if (!AIdex.mRangeMode) {
            AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
            // A single point is treated as a one-sample range.
            AbstractEnd = AbstractPos + 1;
        } else {
            // Convert Relative position and size to Data range
            AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds())));
            // The +1 makes RangeY inclusive: if RangeX maps to index 10 and RangeY to 12, samples
            // 10, 11 and 12 are read.
            AbstractEnd = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()))) + 1;
        }

        AbstractPos = Math.max(0, AbstractPos);
        // Clamping keeps the range empty rather than negative when RangeY lies before RangeX.
        AbstractEnd = Math.max(AbstractPos, AbstractEnd);


        int CrawlPos;
        int CrawlEnd;
        int APos;
        int AEnd;
        float NowSec;

        Values.Reset();
        float Cur;
        float[] Raw = new float[4];

        float[] Max = Values.Max;
        float[] Min = Values.Min;
        float[] MaxSec = Values.MaxSec;
        float[] MinSec = Values.MinSec;
        // These flags let the first sample in range seed Max and Min, because Reset left them at
        // zero.
        boolean[] HasMax = new boolean[4];
        boolean[] HasMin = new boolean[4];

        final float[] PoolPra = Rec.PoolPra;
        final float[] PoolInc = Rec.PoolInc;

        // Phase 0 walks the three raw axes, phase 1 the inclination
        for (int Phase = 0; Phase < 2; Phase++) {
            if (Phase == 0) {
                CrawlPos = AbstractPos;
                CrawlEnd = Math.min(Rec.PoolLen / 3, AbstractEnd);
            } else {
                CrawlPos = AbstractPos;
                // Inclination data is only read up to PoolIncSync, and not at all when the pool is
                // invalid.
                CrawlEnd = Math.min((Rec.PoolIncValid() ? Rec.PoolIncSync : 0), AbstractEnd);
            }
            for (; CrawlPos < CrawlEnd; CrawlPos++) {
                if (Phase == 0) {
                    APos = 0;
                    AEnd = 3;
                    System.arraycopy(PoolPra, CrawlPos * 3, Raw, 0, 3);
                } else {
                    APos = 3;
                    AEnd = 4;
                    Raw[3] = PoolInc[CrawlPos];
                }
                NowSec = Rec.DataToTime(CrawlPos);
                // Num counts raw and inclination samples together, so one in-range index adds two.
                Values.Num++;
                for (int A = APos; A < AEnd; A++) {
                    // Channel order is rotated: A=0 reads Raw[1], A=1 reads Raw[2], A=2 reads
                    // Raw[0]; the inclination stays at 3.
                    Cur = Raw[A < 3 ? (1 + A) % 3 : A];
                    if (!HasMax[A] || Cur > Max[A]) {
                        HasMax[A] = true;
                        Max[A] = Cur;
                        MaxSec[A] = NowSec;
                    }
                    if (!HasMin[A] || Cur < Min[A]) {
                        HasMin[A] = true;
                        Min[A] = Cur;
                        MinSec[A] = NowSec;
                    }
                    Values.Sum[A] += Cur;
                    // The divisor is the count of samples read so far in range, so after indices
                    // 10 to 12 the mean is Sum/3.
                    Values.Mean[A] = (float) (Values.Sum[A] / (CrawlPos - AbstractPos + 1));
                }
                Values.OneSec = NowSec;
            }
        }

        // One for 3
        Values.One[0] = Raw[1];
        Values.One[1] = Raw[2];
        Values.One[2] = Raw[0];

        // One for inclination
        Values.One[3] = Raw[3];

        Values.Invalid = false;
    }

    void CalibrateEx(MonRecx Rec, int NewCalMode, boolean WithToast) {
        CalMode = NewCalMode;

        switch (CalMode) {
            case CalMode_Rst: // Reset
                // Reset mode clears stored calibration and applies all-zero user angles.
                Rec.Uncalibrate();
                Arrays.fill(Rec.UsrPra, 0.0f);
                Rec.SetUserPrivateAngles(Rec.UsrPra);
                if (WithToast) AToast.Show("Saved calibrations cleared and auto calibration enabled");
                break;
            case CalMode_Cal: // Now calibration
                Rec.Calibrate(true);
                if (WithToast) AToast.Show("Posture zero point saved");
                break;
            case CalMode_Usr: // Predefined values
                // The current angles are copied into UsrPra, then applied as the user's starting
                // angles.
                Rec.GetPrivateAngles(Rec.UsrPra, false);
                Rec.SetUserPrivateAngles(Rec.UsrPra);
                if (WithToast) AToast.Show("Starting angle saved");
                break;
        }
    }

    /**
     * Kept between Update calls, so One[3] can reuse the last inclination value when only raw data
     * arrived.
     */
    private final float[] _Raw = new float[4];

    void Update(MonRecx Rec, boolean WalkMode, int WalkIndex) {
        // Add new valid entry(ies) in Processing pool for current process
        synchronized (Rec.DataLock) {
            int CrawlPos;
            int CrawlEnd;
            int APos;
            int AEnd;
            float NowSec;

            float Cur;
            float[] Raw = _Raw;
            boolean AnyDataUpdated = false;

            // Live data is only taken while running; walk mode from LoadData skips this check.
            if (!WalkMode && !IsRunning()) return;

            // Phase 0 walks the three raw axes, phase 1 the inclination
            for (int Phase = 0; Phase < 2; Phase++) {
                if (Phase == 0) {
                    CrawlPos = CrawlRaw;
                    CrawlEnd = Rec.PoolLen / 3;
                } else {
                    CrawlPos = CrawlInc;
                    CrawlEnd = (Rec.PoolIncValid() ? Rec.PoolIncSync : 0);
                }
                for (; CrawlPos < CrawlEnd; CrawlPos++) {
                    AnyDataUpdated = true;
                    if (Phase == 0) {
                        APos = 0;
                        AEnd = 3;
                        System.arraycopy(Rec.PoolPra, CrawlPos * 3, Raw, 0, 3);
                    } else {
                        APos = 3;
                        AEnd = 4;
                        Raw[3] = Rec.PoolInc[CrawlPos];
                    }
                    NowSec = Rec.DataToTime(CrawlPos);
                    mTestValues.Num++;
                    for (int A = APos; A < AEnd; A++) {
                        Cur = Raw[A < 3 ? (1 + A) % 3 : A];
                        // Index 0 seeds Max and Min, as the stream starts there.
                        if (CrawlPos == 0 || Cur > mTestValues.Max[A]) {
                            mTestValues.Max[A] = Cur;
                            mTestValues.MaxSec[A] = NowSec;
                        }
                        if (CrawlPos == 0 || Cur < mTestValues.Min[A]) {
                            mTestValues.Min[A] = Cur;
                            mTestValues.MinSec[A] = NowSec;
                        }
                        mTestValues.Sum[A] += Cur;
                        // The divisor is every sample since index 0, because the crawl never
                        // restarts until Reset.
                        mTestValues.Mean[A] = (float) (mTestValues.Sum[A] / (CrawlPos + 1));
                    }
                    mTestValues.OneSec = NowSec;
                }
                // Saving the stop index makes the next call start at the first unprocessed entry.
                if (Phase == 0) CrawlRaw = CrawlPos;
                else CrawlInc = CrawlPos;
            }

            // One is left unchanged when no new entries arrived, so it keeps the last known
            // values.
            if (AnyDataUpdated) {
                // One for 3
                mTestValues.One[0] = Raw[1];
                mTestValues.One[1] = Raw[2];
                mTestValues.One[2] = Raw[0];

                // One for inclination
                mTestValues.One[3] = Raw[3];
            }
        }
    }
}
