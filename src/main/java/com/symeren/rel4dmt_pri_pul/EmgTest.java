/*
 * Keeps the state of an EMG test recording and computes statistics over a selected sample range
 * for display. Loading, starting, stopping and per-frame updates manage the recorder, a start
 * marker (Ons_Mark) and a JSON sidecar file written next to saved data. Range_CheckAndCalculate
 * runs after recording: Range_Calculate fills the shared RngStats fields and copies them into m1,
 * m3 and m4, then Onset_Calculate fills m2 or Window_Calculate fills m3, depending on the test
 * mode. The flags m1Valid to m4Valid cache these results until RngStats_ResetStats clears them.
 * Each MXClass subclass's uiValidate rewrites a display value's text when its Check against the
 * current number fails.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class EmgTest extends ADocx {
    /**
     * Field initializers run before this body, so AllMtdClazz is already filled when
     * RngStats_ResetStats calls Reset on each entry.
     */
    EmgTest(AConfData Conf, int Key) {
        super(0, Conf, Key);
        RngStats_ResetStats();
    }

    /**
     * Indexed by the TestMode_ constants 0 through 4.
     */
    final static String[] TestMode_Names = new String[]{
            "Muscle Activity",
            "Reaction Time",
            "Fatigue Time",
            "MVIC & %MVIC",
            "RVC & %RVC",
    };

    final static int TestMode_Normal = 0x0;
    final static int TestMode_Onset = 0x1;
    final static int TestMode_Endur = 0x2;
    final static int TestMode_Thres = 0x3;  //MVIC & %MVIC
    final static int TestMode_Thres2 = 0x4;  //RVC & %RVC
    final static int TestMode_Thres3 = 0x5;

    /**
     * StdCps and StdDps are reciprocals of each other.
     */
    final static float StdCps = 0.001f;
    final static int StdDps = 1000;

    final static float __RawScaleDef = 500f;
    final static int __RmsScaleDef = 100;
    final static int __FftScale10Def = 100;
    final static float __RawOffsetDef = 0f;
    boolean RawOffsetAuto = false;

    float RawScale = __RawScaleDef;
    float RawOffset = __RawOffsetDef;
    int RmsScale = __RmsScaleDef;
    /**
     * Starts as a float copy of RmsScale's default.
     */
    float RmsScaleUi = RmsScale;
    float RmsThres = 0;
    int RmsThresScale = 100;
    int FftScale10 = __FftScale10Def;
    /**
     * Set to Rec.Rms_Max after a load or a logged stop, and copied into RmsThres when
     * RmsThresPrevSync is set.
     */
    float RmsThresPrev;
    boolean RmsThresPrevSync;

    /**
     * Written by Range_Calculate: the Smp fields are sample positions held as floats, and the Idx
     * fields are the clamped integer bounds of the range.
     */
    float RngStats_Min, RngStats_MinSmp, RngStats_Max, RngStats_MaxSmp, RngStats_Avr, RngStats_Avr1Smp, RngStats_Avr2Smp;
    int RngStats_Idx1, RngStats_Idx2;
    float RngStats_Smp1, RngStats_Smp2;
    /**
     * Null until Fft_Calculate succeeds; RngStats_ResetStats and Range_Calculate set it back to
     * null.
     */
    float[] FftArray;

    /**
     * Reset zeroes a result set, and uiValidate returns true when any of its display texts was
     * rewritten.
     */
    abstract static class MXClass {
        abstract void Reset();

        abstract boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef);
    }

    static class M1Class extends MXClass {
        float VarMean, VarMax, VarMin, VarOne;
        final AUiValue uVarMean = new AUiValue();
        final AUiValue uVarMax = new AUiValue();
        final AUiValue uVarMin = new AUiValue();
        final AUiValue uVarOne = new AUiValue();
        final AUiValue uRangeX = new AUiValue();
        final AUiValue uRangeY = new AUiValue();

        /**
         * In range mode both endpoints are decoded from RangeX and RangeY against TotalSeconds;
         * otherwise only the Select point is shown, and -1 serves as a marker value so the "- s"
         * text is written once and not rewritten on later calls.
         */
        boolean uiValidateRanges(TS RefTs, float TotalSeconds) {
            boolean Updated = false;
            if (AIdex.mRangeMode) {
                float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds);
                float RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);
                if (!uRangeX.Check(RangeX)) {
                    uRangeX.Text(String.format("%.1f s", RangeX));
                    Updated = true;
                }
                if (!uRangeY.Check(RangeY)) {
                    uRangeY.Text(String.format("%.1f s", RangeY));
                    Updated = true;
                }
            } else {
                float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);
                if (!uRangeX.Check(RangeX)) {
                    uRangeX.Text(String.format("%.1f s", RangeX));
                    Updated = true;
                }
                if (!uRangeY.Check(-1f)) {
                    uRangeY.Text(String.format("- s"));
                    Updated = true;
                }
            }
            return Updated;
        }

        @Override
        boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef) {
            boolean Updated = false;
            if (!uVarMean.Check(VarMean)) {
                uVarMean.Text(String.format("%.1f \u33b6", VarMean));
                Updated = true;
            }
            if (!uVarMax.Check(VarMax)) {
                uVarMax.Text(String.format("%.1f \u33b6", VarMax));
                Updated = true;
            }
            if (!uVarMin.Check(VarMin)) {
                uVarMin.Text(String.format("%.1f \u33b6", VarMin));
                Updated = true;
            }
            if (!uVarOne.Check(VarOne)) {
                uVarOne.Text(String.format("%.1f \u33b6", VarOne));
                Updated = true;
            }
            // Range texts are checked even when no value changed, and their result is merged into
            // the returned flag.
            if (uiValidateRanges(RefTs, TotalSeconds))
                Updated = true;
            return Updated;
        }

        @Override
        void Reset() {
            VarOne = 0;
            VarMin = 0;
            VarMax = 0;
            VarMean = 0;
        }
    }

    final M1Class m1 = new M1Class();

    static class M2Class extends MXClass {
        /**
         * SD multipliers 1 through 5; the arrays hold Ons_SdMulNum + 1 slots so they can be
         * indexed by the multiplier directly, and Onset_Calculate never writes slot 0.
         */
        static final int Ons_SdMulMin = 1;
        static final int Ons_SdMulMax = 5;
        static final int Ons_SdMulNum = 5;
        float VarRefMean, VarRefSd;
        int CfgSd = Ons_SdMulMin;
        final float[] VarRacTimes = new float[Ons_SdMulNum + 1];
        final int[] Ons_OnsMarks = new int[Ons_SdMulNum + 1];
        /**
         * Ons_Mark is the sample index of the start marker; Ons_ActMark is the first index where
         * the smoothed signal left the 1.5 SD band.
         */
        int Ons_Mark, Ons_ActMark;
        float VarStmTime;
        final AUiValue uCfgSd = new AUiValue();
        final AUiValue uVarRef = new AUiValue();
        final AUiValue uVarStmTime = new AUiValue();
        final AUiValue uVarDtc = new AUiValue();
        final AUiValue uVarRacTime = new AUiValue();

        @Override
        boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef) {
            boolean Updated = false;
            if (!uCfgSd.Check((float) CfgSd)) {
                uCfgSd.Text(String.valueOf(CfgSd));
                Updated = true;
            }
            // Mean and SD are folded into one float key so a change in either triggers a rewrite,
            // e.g. mean 12.3 and SD 0.4 give 12300.4.
            if (!uVarRef.Check(VarRefMean * 1000 + VarRefSd)) {
                uVarRef.Text(String.format("%.1f \u00B1 %.1f \u33b6", VarRefMean, VarRefSd));
                Updated = true;
            }
            if (!uVarStmTime.Check(VarStmTime)) {
                uVarStmTime.Text(String.format("%.1f s", VarStmTime));
                Updated = true;
            }
            // The shown detection level is the mean plus CfgSd standard deviations, keyed the same
            // way as above.
            if (!uVarDtc.Check(VarRefMean * 1000 + VarRefSd * CfgSd)) {
                uVarDtc.Text(String.format("%.1f + %.1f \u33b6", VarRefMean, VarRefSd * CfgSd));
                Updated = true;
            }
            // CfgSd must stay between 0 and Ons_SdMulNum to index VarRacTimes.
            if (!uVarRacTime.Check(VarRacTimes[CfgSd])) {
                uVarRacTime.Text(String.format("%.1f s", VarRacTimes[CfgSd]));
                Updated = true;
            }
            return Updated;
        }

        @Override
        void Reset() {
            VarStmTime = 0;
            VarRefSd = 0;
            Arrays.fill(VarRacTimes, 0);
            VarRefMean = VarRefSd = 0;
            Arrays.fill(Ons_OnsMarks, 0);
            Ons_ActMark = 0;
        }
    }

    final M2Class m2 = new M2Class();

    static class M3Class extends M1Class {
        /**
         * Win_NumRatios is a compile-time constant, so it can size this array although it is
         * declared later; uVarPercents holds one display value per slot.
         */
        final float[] VarPercents = new float[Win_NumRatios];
        final AUiValue[] uVarPercents = new AUiValue[]{
                new AUiValue(),
                new AUiValue(),
                new AUiValue(),
                new AUiValue(),
                new AUiValue()
        };

        @Override
        boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef) {
            // Keeps the M1 texts and adds one time text per ratio level.
            boolean Updated = super.uiValidate(RefTs, TotalSeconds, ThresRef);
            for (int i = 0; i < VarPercents.length; i++)
                if (!uVarPercents[i].Check(VarPercents[i])) {
                    uVarPercents[i].Text(String.format("%.1f s", VarPercents[i]));
                    Updated = true;
                }
            return Updated;
        }

        @Override
        void Reset() {
            super.Reset();
            Arrays.fill(VarPercents, 0);
        }
    }

    final M3Class m3 = new M3Class();

    static class M4Class extends M1Class {
        final AUiValue uiCfgMvic = new AUiValue();

        @Override
        boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef) {
            boolean Updated = false;
            // A reference below 1, or NaN, falls back to the larger of 1 and VarMax. For example,
            // ThresRef 0 with VarMax 250 uses 250, so a mean of 100 shows 40.0 %.
            if (!(ThresRef >= 1)) ThresRef = Math.max(1f, VarMax);
            // Check keys are the values divided by the reference, so a changed reference rewrites
            // the texts even when the raw values are unchanged.
            float InvApplyMvic = 1f / ThresRef;
            if (!uVarMean.Check(VarMean * InvApplyMvic)) {
                uVarMean.Text(String.format("%.1f \u33b6\n%.1f %%", VarMean, VarMean * 100f / ThresRef));
                Updated = true;
            }
            if (!uVarMax.Check(VarMax * InvApplyMvic)) {
                uVarMax.Text(String.format("%.1f \u33b6\n%.1f %%", VarMax, VarMax * 100f / ThresRef));
                Updated = true;
            }
            if (!uVarMin.Check(VarMin * InvApplyMvic)) {
                uVarMin.Text(String.format("%.1f \u33b6\n%.1f %%", VarMin, VarMin * 100f / ThresRef));
                Updated = true;
            }
            if (!uVarOne.Check(VarOne * InvApplyMvic)) {
                uVarOne.Text(String.format("%.1f \u33b6\n%.1f %%", VarOne, VarOne * 100f / ThresRef));
                Updated = true;
            }
            if (uiValidateRanges(RefTs, TotalSeconds))
                Updated = true;
            if (!uiCfgMvic.Check(ThresRef)) {
                uiCfgMvic.Text(String.format("%.1f \u33b6", ThresRef));
                Updated = true;
            }
            return Updated;
        }
    }

    final M4Class m4 = new M4Class();

    /**
     * Lets RngStats_ResetStats reset all four result sets in one loop.
     */
    final MXClass[] AllMtdClazz = new MXClass[]{
            m1,
            m2,
            m3,
            m4,
    };

    /**
     * Persisted by SaveMeta and LoadMeta as keys "MvicArray[0]" through "MvicArray[15]".
     */
    final float[] MvicArray = new float[16];
    final static int Win_NumRatios = 5;
    /**
     * Filled by Window_Calculate, one entry per falling level from 90 % down to 50 % of the window
     * range.
     */
    final int[] Win_RatioIndices = new int[Win_NumRatios];
    final float[] Win_RatioValues = new float[Win_NumRatios];
    int Win_MaxIdx, Win_MinIdx;
    float Win_MaxVal, Win_MinVal;

    /**
     * Uses the defined value when it is at least 1, else the recording's RMS maximum, floored at
     * 1: DefinedMvic 0.5 with Rms_Max 0.2 gives 1.
     */
    float GetApplyMvic(EmgRecx Rec, float DefinedMvic) {
        float ApplyMvic;
        if (DefinedMvic >= 1f)
            ApplyMvic = DefinedMvic;
        else
            ApplyMvic = Math.max(1f, Rec.Rms_Max);
        return ApplyMvic;
    }

    static final int RmsScaleMin = 2;
    static final int RmsScaleMax = 100000;

    /**
     * Divides by ten until below 10, then picks a mantissa: 347 becomes 3.47 with factor 100, and
     * since 3.47 <= 3.5 the result is 200. Inputs below 1.5, including negatives, give 1.
     */
    static int RmsScaleCorrect(float Scale) {//rounds to 1, 2, 5 or 10 times a power of ten
        int fRmsScale = 1;
        while (Scale >= 10f) {
            Scale /= 10f;
            fRmsScale *= 10;
        }
        return
                Scale <= 1.5f ? 1 * fRmsScale :
                        Scale <= 3.5f ? 2 * fRmsScale :
                                Scale <= 7.5f ? 5 * fRmsScale :
                                        10 * fRmsScale;
    }

    /**
     * Keeps five samples back from the read count, never below 0.
     */
    static int GetMaxPos(EmgRecx Rec) {
        return Math.max(0, Rec.Dat_Read - 5);
    }

    /**
     * Rounds to the nearest multiple of 500, with halves rounding up: 1023.4 gives (1023 + 250) /
     * 500 * 500 = 1000, 750 gives 1000, and 200 gives 0, which is raised to 1.
     */
    static int IntDps(float Dps) {
        return Math.max(1, (Math.round(Dps) + 250) / 500 * 500);
    }

    /**
     * Overwrites the file with JSON indented by one space, holding the DocTs state, the marker,
     * the MVIC array and CfgSd. Any exception is swallowed, so a failed save is silent, and the
     * finally block closes the stream.
     */
    void SaveMeta(String Name) {
        File OutFile = ADocx.GetUserFile(Name);
        FileOutputStream os = null;
        try {
            JSONObject J = new JSONObject();
            DocTs.Save(J);
            Utils.JsonPut(J, "Ons_Mark", m2.Ons_Mark);
            for (int i = 0; i < MvicArray.length; i++)
                Utils.JsonPut(J, "MvicArray[" + i + "]", MvicArray[i]);
            Utils.JsonPut(J, "CfgSd", m2.CfgSd);
            assert OutFile != null;
            os = new FileOutputStream(OutFile, false);
            os.write(J.toString(1).getBytes());
            os.flush();
        } catch (Exception e) {
            //ignored
        } finally {
            Utils.ForceClose(os);
        }
    }

    /**
     * A missing file leaves every field unchanged. Exceptions are swallowed, so keys read before a
     * parse failure keep their new values.
     */
    void LoadMeta(EmgRecx Rec, String Name) {
        File InFile = ADocx.GetUserFile(Name);
        try {
            assert InFile != null;
            if (InFile.exists()) {
                String JStr = Utils.ReadString(InFile);
                JSONObject J = new JSONObject(JStr);
                DocTs.Load(J);
                // Missing keys keep their current value.
                m2.Ons_Mark = Utils.JsonGetI32(J, "Ons_Mark", m2.Ons_Mark);
                for (int i = 0; i < MvicArray.length; i++)
                    MvicArray[i] = Utils.JsonGetF32(J, "MvicArray[" + i + "]", MvicArray[i]);
                m2.CfgSd = Utils.JsonGetI32(J, "CfgSd", m2.CfgSd);
            }
        } catch (Exception e) {
            //not found is still ok
        }
    }

    @Override
    void LoadData(ARecx _Rec, String Name) {
        super.LoadData(_Rec, Name);
        EmgRecx Rec = (EmgRecx) _Rec;
        Rec.Load(Name);
        DocTs.Reset(false);
        m2.Ons_Mark = Math.min(Rec.Dat_Read - 1, 5 * IntDps(Rec.Dps));
        // Name must contain a '.'; everything from the first dot on is replaced, so "a.b.emg"
        // reads "a.met".
        LoadMeta(Rec, Name.substring(0, Name.indexOf('.')) + ".met");
        RmsThresPrev = Rec.Rms_Max;
        if (RmsThresPrevSync)
            RmsThres = RmsThresPrev;
        RngStats_ResetStats();
    }

    @Override
    void Start(ARecx _Rec) {
        super.Start(_Rec);
        EmgRecx Rec = (EmgRecx) _Rec;
        DocTs.Reset(false);
        AppStartMs = System.currentTimeMillis();
        if (!Rec.IsRunning())
            Rec.Start();
        RngStats_ResetStats();
        if (!ADocx.IdexMode)
            EmgTestStart(AppKey);
        m2.Ons_Mark = 0;
    }

    @Override
    void Stop(ARecx _Rec) {
        super.Stop(_Rec);
        EmgRecx Rec = (EmgRecx) _Rec;
        if (Rec.IsRunning())
            Rec.Stop();
        if (Logging) {
            RmsThresPrev = Rec.Rms_Max;
            if (RmsThresPrevSync)
                RmsThres = RmsThresPrev;
            String NamePrefix = Rec.Save(0, AppKey, AppStartMs);
            SaveMeta(NamePrefix + ".met");
        }
    }

    @Override
    void OnChangeRange() {
        RngStats_ResetStats();
    }

    /**
     * While running, RngStats_Max follows the recorder's live maximum. Before the start notice,
     * the marker is placed once at least 1000 samples exist and the elapsed seconds reach
     * EmgTestRandomStartS. After the notice, a marker still at 0 is set on the next update.
     */
    void Update(EmgRecx Rec, float DeltaTime) {
        if (Running) {
            RngStats_Max = Rec.Rms_Max;
            if (Logging) {
                if (!ADocx.EmgTestStartNotified) {
                    if ((Rec.Dat_Read >= 1000) && (AIdex.mAppElapsedS >= ADocx.EmgTestRandomStartS)) {
                        ADocx.EmgTestStartNotified = true;
                        ADocx.EmgTestStartNotifyMs = System.currentTimeMillis();
                        m2.Ons_Mark = Math.max(0, Rec.Dat_Read - 1);
                    }
                } else {
                    if (m2.Ons_Mark == 0)
                        m2.Ons_Mark = Math.max(0, Rec.Dat_Read - 1);
                }
            }
        }
    }

    /**
     * Clears all four validity flags, the range stats and the FFT, and zeroes every result set.
     */
    void RngStats_ResetStats() {
        m1Valid = m2Valid = m3Valid = m4Valid = false;
        RngStats_Smp2 = RngStats_Smp1 = 0;
        RngStats_Idx2 = RngStats_Idx1 = 0;
        RngStats_Avr2Smp = RngStats_Avr1Smp = RngStats_Avr = 0;
        RngStats_Max = RngStats_MaxSmp = RngStats_Min = RngStats_MinSmp = 0;
        FftArray = null;
        for (MXClass mc : AllMtdClazz)
            mc.Reset();
    }

    boolean m1Valid, m2Valid, m3Valid, m4Valid;

    /**
     * Runs only when stopped and not yet cached. The rest-period mean and SD are population values
     * over samples one to four seconds in; with IntDps 1000 that is samples 1000 to 3999. On a
     * short recording both bounds clamp to the last index, and the max(1, …) divisor then gives a
     * mean of 0 and not a division by zero.
     */
    private boolean Onset_Calculate(EmgRecx Rec) {
        if (!Running && !m2Valid) {
            synchronized (Rec.Dat_Sync) {
                int IntDps = Math.round(Rec._SoftDps);
                if (m2.Ons_Mark == 0) //if start marker still not initialized
                    m2.Ons_Mark = Rec.Dat_Read - 1; //place start marker at the last sample read
                m2.VarStmTime = Rec.DataToTime(m2.Ons_Mark);
                int PosMax = Math.max(0, Rec.Dat_Read - 1);
                int Rest1 = Utils.ConstrainI(0, PosMax, IntDps * 1); //rest period starts at 1 second
                int Rest2 = Utils.ConstrainI(0, PosMax, IntDps * 4); //rest period ends at 4 seconds
                double Sum = 0;
                int i;
                for (i = Rest1; i < Rest2; i++)
                    Sum += Rec.GetOneRms(i);
                m2.VarRefMean = (float) (Sum / Math.max(1, Rest2 - Rest1));
                Sum = 0;
                for (i = Rest1; i < Rest2; i++) {
                    float Diff = Rec.GetOneRms(i) - m2.VarRefMean;
                    Sum += Diff * Diff;
                }
                m2.VarRefSd = (float) Math.sqrt(Sum / Math.max(1, Rest2 - Rest1));
                // Activity is flagged when the smoothed signal leaves a band of 1.5 SD around the
                // rest mean, scanning from one second before the marker; if it never does,
                // Ons_ActMark keeps its earlier value.
                float ActDetectMin = m2.VarRefMean - m2.VarRefSd * 1.5f;
                float ActDetectMax = m2.VarRefMean + m2.VarRefSd * 1.5f;
                float Filtered = m2.VarRefMean;
                for (i = Math.max(0, m2.Ons_Mark - IntDps); i < Rec.Dat_Read; i++) {
                    // Smoothing starts from the rest mean, so the filter does not ramp up from
                    // zero.
                    Filtered = 0.95f * Filtered + Rec.GetOneRms(i) * 0.05f; //low pass filter
                    if ((Filtered <= ActDetectMin) || (Filtered >= ActDetectMax)) {
                        m2.Ons_ActMark = i;
                        break;
                    }
                }
                // For each multiplier the raw RMS is scanned from the marker. With mean 10, SD 2
                // and multiplier 3, the band is 4 to 16, and the first sample at or beyond either
                // edge sets that multiplier's index and its reaction time relative to the marker.
                // Multipliers with no crossing keep their earlier entries.
                for (int SdFor = M2Class.Ons_SdMulMin; SdFor <= M2Class.Ons_SdMulMax; SdFor++) {
                    float DetectMin = m2.VarRefMean - m2.VarRefSd * SdFor;
                    float DetectMax = m2.VarRefMean + m2.VarRefSd * SdFor;
                    for (i = Math.max(0, m2.Ons_Mark); i < Rec.Dat_Read; i++) {
                        float Rms = Rec.GetOneRms(i);
                        if ((Rms <= DetectMin) || (Rms >= DetectMax)) {
                            m2.Ons_OnsMarks[SdFor] = i;
                            m2.VarRacTimes[SdFor] = Rec.DataToTime(i - m2.Ons_Mark);
                            break;
                        }
                    }
                }
                m2Valid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Uses RngStats_Idx1 and RngStats_Idx2, so Range_Calculate must run first. A one-second
     * circular buffer gives a moving average at each sample; the buffer starts at zero, so the
     * first averages ramp up. The highest and lowest averages are kept with the index of the
     * window's last sample.
     */
    private boolean Window_Calculate(EmgRecx Rec) {
        if (!Running && !m3Valid) {
            synchronized (Rec.Dat_Sync) {
                Math.max(0, Rec.Dat_Read - 1);// unused
                TS RefTs = RefTs();
                final int FixedSplit = 1; //fixed 1-second window...
                int r1 = RngStats_Idx1;
                int r2 = RngStats_Idx2;
                // The window length follows the rounded sample rate: Dps 1000 gives 1000 samples.
                int WinSize = Math.max(1, Math.round(IntDps(Rec.Dps) * (1f * FixedSplit)));
                float InvWinSize = 1f / WinSize;
                float[] WinBuf = new float[WinSize];
                int WinIdx = 0;
                Win_MaxVal = 0;
                Win_MaxIdx = 0;
                // The large start value ensures the first window average replaces it.
                Win_MinVal = Integer.MAX_VALUE;
                Win_MinIdx = 0;
                float RmsMin = Integer.MAX_VALUE;
                float RmsMax = -Integer.MAX_VALUE;
                double RmsSum = 0;
                {//FIND MIN/MAX/SUM...
                    for (int i = r1; i <= r2; i++) {
                        float Rms = Rec.GetOneRms(i);
                        if (Rms < RmsMin) RmsMin = Rms;
                        if (Rms > RmsMax) RmsMax = Rms;
                        RmsSum += Rms;
                        WinBuf[WinIdx] = Rms;
                        WinIdx = (WinIdx + 1) % WinSize;
                        float Sum = 0;
                        for (int w = 0; w < WinSize; w++)
                            Sum += WinBuf[w];
                        float Win = Sum * InvWinSize;
                        if (Win > Win_MaxVal) {
                            Win_MaxVal = Win;
                            Win_MaxIdx = i;
                        }
                        if (Win < Win_MinVal) {
                            Win_MinVal = Win;
                            Win_MinIdx = i;
                        }
                    }
                }
                float RmsAvg = (float) ((r1 <= r2) ? (RmsSum / (r2 - r1 + 1)) : 0);
                Arrays.fill(Win_RatioIndices, 0);
                // Clearing the buffer makes the second pass ramp up exactly like the first, so the
                // averages match at the same indices.
                Arrays.fill(WinBuf, 0f);
                {//FIND %RATIOS...
                    WinIdx = 0;
                    // After the peak window, the search finds the first window average at or below
                    // 90 % of the way from min to max, then 80, 70, 60 and 50 %. With min 20 and
                    // max 120 the first target is 110. Levels never reached keep index 0 and their
                    // earlier time.
                    final int SpanStart = 100 - 10;
                    int FindRatio = SpanStart;
                    float FindValue = Win_MinVal + (Win_MaxVal - Win_MinVal) * FindRatio / 100f;
                    for (int i = r1, j = 0; i <= r2; i++) {
                        WinBuf[WinIdx] = Rec.GetOneRms(i);
                        WinIdx = (WinIdx + 1) % WinSize;
                        if (i >= Win_MaxIdx) {
                            float Sum = 0;
                            for (int w = 0; w < WinSize; w++)
                                Sum += WinBuf[w];
                            float Win = Sum * InvWinSize;
                            if (Win <= FindValue) {
                                Win_RatioIndices[j] = i;
                                // Moves the index back half a window so it marks the window's
                                // centre, never before r1.
                                Win_RatioIndices[j] = Math.max(r1, Win_RatioIndices[j] - WinSize / 2);
                                Win_RatioValues[j] = Win;
                                m3.VarPercents[j] = Rec.DataToTime(Win_RatioIndices[j]);
                                j++;
                                if (j >= Win_NumRatios)
                                    break;
                                FindRatio -= 10;
                                FindValue = Win_MinVal + (Win_MaxVal - Win_MinVal) * FindRatio / 100f;
                            }
                        }
                    }
                }
                // Centres the peak index the same way, after the search has used the uncentred
                // value.
                Win_MaxIdx = Math.max(r1, Win_MaxIdx - WinSize / 2);
                m3Valid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks IsRunning() and not the cache flags, so it recomputes on every call. Ranges of fewer
     * than 2 or more than 60000 samples leave FftArray null. At most 500 values are kept, and any
     * unfilled slots stay zero.
     */
    void Fft_Calculate(EmgRecx Rec) {
        if (!IsRunning()) {
            synchronized (Rec.Dat_Sync) {
                int r1 = RngStats_Idx1;
                int r2 = RngStats_Idx2;
                int NumSamps = r2 - r1 + 1;
                final int _FftMinSamps = 2;
                final int _FftMaxSamps = 60000;
                if ((NumSamps > _FftMaxSamps) || (NumSamps < _FftMinSamps))
                    FftArray = null;
                else {
                    EmgFftFilter f = new EmgFftFilter(NumSamps);
                    f.After_Data_Acquistion(Rec, 1f);
                    FftArray = new float[500];
                    System.arraycopy(f.xp, 0, FftArray, 0, Math.min(FftArray.length, f.xp.length));
                }
            }
        }
    }

    /**
     * Returns true when anything was recomputed, so the caller knows to refresh the display. Range
     * stats come first because Window_Calculate reads the indices they set; modes other than Onset
     * and Endur get only the range stats.
     */
    boolean Range_CheckAndCalculate(EmgRecx Rec, int TestMode) {
        if (Running)
            return false;
        boolean Updated = false;
        if (Range_Calculate(Rec))
            Updated = true;
        if (TestMode == TestMode_Onset) {
            if (Onset_Calculate(Rec))
                Updated = true;
        } else if (TestMode == TestMode_Endur) {
            if (Window_Calculate(Rec))
                Updated = true;
        }
        return Updated;
    }

    /**
     * In range mode the endpoints are decoded from RangeX and RangeY times; otherwise the single
     * Select point is rounded and used for both ends. The clamps keep 0 <= r1 <= r2 <= last index,
     * so the range is never empty. With Dat_Read 5000 and positions 4200.6 and 9000, r1 is 4201
     * and r2 is 4999, and an end before the start collapses to r1.
     */
    private boolean Range_Calculate(EmgRecx Rec) {
        if (m1Valid && m4Valid)
            return false;
        synchronized (Rec.Dat_Sync) {
            int MaxIndex = Math.max(0, Rec.Dat_Read - 1);
            TS RefTs = RefTs();
            if (AIdex.mRangeMode) {
                RngStats_Smp1 = Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds()));
                RngStats_Smp2 = Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()));
            } else {
                RngStats_Smp1 = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
                RngStats_Smp2 = RngStats_Smp1;
            }
            int r1 = Utils.ConstrainI(0, MaxIndex, Math.round(RngStats_Smp1));
            int r2 = Utils.ConstrainI(r1, MaxIndex, Math.round(RngStats_Smp2));

            RngStats_Idx1 = r1;
            RngStats_Idx2 = r2;
            int NumSamps = r2 - r1 + 1;
            int i;
            // Seeds the min and max with the first sample so the loop only needs strict
            // comparisons.
            float One = Rec.GetOneRms(r1);
            int iMin = r1;
            int iMax = r1;
            RngStats_Min = RngStats_Max = One;
            double Sum = 0;
            for (i = r1; i <= r2; i++) {
                One = Rec.GetOneRms(i);
                Sum += One;
                if (One > RngStats_Max) {
                    RngStats_Max = One;
                    iMax = i;
                }
                if (One < RngStats_Min) {
                    RngStats_Min = One;
                    iMin = i;
                }
            }
            RngStats_MaxSmp = iMax;
            RngStats_MinSmp = iMin;
            RngStats_Avr = (float) (Sum / NumSamps);
            // The peak is at least the mean, so this loop stops at iMax at the latest. The next
            // loop can run past r2, which leaves Avr2Smp at r2 + 1 when nothing after the peak
            // drops to the mean.
            for (i = r1; i <= iMax; i++)
                if (Rec.GetOneRms(i) >= RngStats_Avr)
                    break;
            RngStats_Avr1Smp = i;
            for (i = iMax; i <= r2; i++)
                if (Rec.GetOneRms(i) <= RngStats_Avr)
                    break;
            RngStats_Avr2Smp = i;
            m1.VarMean = m4.VarMean = m3.VarMean = RngStats_Avr;
            m1.VarMin = m4.VarMin = m3.VarMin = RngStats_Min;
            m1.VarMax = m4.VarMax = m3.VarMax = RngStats_Max;
            // One holds the sample at r2 after the loop; in single-point mode that is the selected
            // sample.
            m1.VarOne = m4.VarOne = m3.VarOne = One;
            // The FFT belongs to the old range, so it is dropped until Fft_Calculate runs again.
            FftArray = null;
            // m2Valid and m3Valid are left alone; they are set by their own calculations.
            m1Valid = m4Valid = true;
            return true;
        }
    }
}
