/*
 * Computes rise-and-fall phase statistics over the samples a Pu1Recx has pooled, and stores them
 * as JSON. Start resets the statistics and starts the recorder, and Update tracks the current
 * value and a running maximum while recording. When Logging is set, Stop runs CalcStatistics,
 * saves the samples through Pu1Recx.Save, and saves the statistics under the same name prefix with
 * a .met extension. LoadData instead loads a saved sample file into the recorder and recomputes
 * the statistics from it. CalcStatistics splits the samples into at most 16 phases with a
 * two-threshold rule and turns sample counts into seconds using SamplingMs.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class Pu1Test extends ADocx {
    static final int NumMaxPhases = 16;
    static final float StdCps = 0.25f;
    static final int StdDps = 4;

    int Cfg_Scl;

    /**
     * Number of pool samples Update has already scanned for MaxVal, so each call looks only at
     * newer ones.
     */
    int NowCnt;
    float NowVal;
    int NumPhs;
    /**
     * For each phase, the index of its lowest sample after the peak. Phase P spans from
     * PhsEndIdx[P-1] + 1 (0 for P = 0) to PhsEndIdx[P].
     */
    final int[] PhsEndIdx = new int[NumMaxPhases];
    /**
     * For each phase, the index of its highest sample.
     */
    final int[] PhsMaxIdx = new int[NumMaxPhases];
    float MinVal;
    int MinIdx;
    /**
     * MinPhs and MaxPhs are the first phases whose end index reaches MinIdx or MaxIdx, and -1 if
     * none does.
     */
    int MinPhs;
    float MaxVal;
    int MaxIdx;
    int MaxPhs;
    /**
     * Mean of the phase peaks, not of all samples.
     */
    float AvrVal;
    float PhsMinToMaxSec_ForMaxPhs;
    float PhsMinToMinSec_Avr;
    float PhsMinToA90Sec_Avr;
    float PhsMinToA70Sec_Avr;
    float PhsMinToA50Sec_Avr;
    float PhsMinToA30Sec_Avr;
    int HltPhsOvrAvr_Num;
    float HltPhsOvrAvrSec_Max;
    float HltPhsOvrAvrSec_Avr;

    int mDragCmd = -1;

    static final int _Cmd_Start   = 30320000;
    static final int _Cmd_UpGrp   = 30220000;

    Pu1Test(AConfData Conf, int Key) {
        super(0, Conf, Key);
        Cfg_Scl = 100;
        Reset();
    }

    /**
     * Copies only Cfg_Scl. The statistics keep Java's default zeros until Reset or CalcStatistics
     * runs.
     */
    Pu1Test(Pu1Test Other) {
        super(Other.mDocType, Other.AppConf, Other.AppKey);
        From(Other);
    }

    /**
     * Writes indented JSON. A failure is logged and can leave no file or a partial one.
     */
    void Save(String Name) {
        File outFile = ADocx.GetUserFile(Name);
        FileOutputStream os = null;

        try {
            // Keys repeat the field names, and J.toString(1) indents one space per level.
            JSONObject J = new JSONObject();
            Utils.JsonPut(J, "NumPhs", NumPhs);
            Utils.JsonPut(J, "MinVal", MinVal);
            Utils.JsonPut(J, "MaxVal", MaxVal);
            Utils.JsonPut(J, "AvrVal", AvrVal);
            Utils.JsonPut(J, "PhsMinToMaxSec_ForMaxPhs", PhsMinToMaxSec_ForMaxPhs);
            Utils.JsonPut(J, "PhsMinToMinSec_Avr", PhsMinToMinSec_Avr);
            Utils.JsonPut(J, "PhsMinToA90Sec_Avr", PhsMinToA90Sec_Avr);
            Utils.JsonPut(J, "PhsMinToA70Sec_Avr", PhsMinToA70Sec_Avr);
            Utils.JsonPut(J, "PhsMinToA50Sec_Avr", PhsMinToA50Sec_Avr);
            Utils.JsonPut(J, "PhsMinToA30Sec_Avr", PhsMinToA30Sec_Avr);
            Utils.JsonPut(J, "HltPhsOvrAvr_Num", HltPhsOvrAvr_Num);
            Utils.JsonPut(J, "HltPhsOvrAvrSec_Max", HltPhsOvrAvrSec_Max);
            Utils.JsonPut(J, "HltPhsOvrAvrSec_Avr", HltPhsOvrAvrSec_Avr);
            Utils.JsonPut(J, "MinVal", MinVal);

            os = new FileOutputStream(outFile, false);
            os.write(J.toString(1).getBytes());
            os.flush();
        }
        catch (Exception ex) { TLog.e("Pu1Test: Save " + Name + " failed: " + ex); }
        finally { Utils.ForceClose(os); }
    } // Save

    @Override
    void LoadData(ARecx rec, String Name) {
        // Reset runs before CalcStatistics to zero the phase index arrays, which CalcStatistics
        // fills only for the phases it finds.
        super.LoadData(rec, Name);
        Pu1Recx Rec = (Pu1Recx)rec;
        Rec.Load(Name);
        Reset();
        CalcStatistics(Rec);
    } // LoadData

    @Override
    void Start(ARecx rec) {
        super.Start(rec);
        Pu1Recx Rec = (Pu1Recx)rec;
        // Kept because Stop passes it to Rec.Save, which builds the file name prefix from it.
        AppStartMs = System.currentTimeMillis();
        Reset();
        if (!Rec.IsRunning())
            Rec.Start();
    }

    @Override
    void Stop(ARecx rec) {
        super.Stop(rec);
        Pu1Recx Rec = (Pu1Recx)rec;
        if (Rec.IsRunning())
            Rec.Stop();

        if (Logging) {
            CalcStatistics(Rec);
            // ** 통계정보 저장
            String NamePrefix = Rec.Save(0, AppKey, AppStartMs);
            Save(NamePrefix + ".met");
        }
    }

    void Reset() {
        NowVal = 0;
        NowCnt = 0;
        ResetStatistics(0);
    } // Reset

    /**
     * Reset passes 0 and Invalidate passes -1; every statistic and both phase index arrays take
     * that value.
     */
    void ResetStatistics(int ResetValue) {
        NumPhs = ResetValue;
        Arrays.fill(PhsEndIdx, ResetValue);
        Arrays.fill(PhsMaxIdx, ResetValue);
        MinVal = ResetValue;
        MinIdx = ResetValue;

        MinPhs = ResetValue;
        MaxVal = ResetValue;
        MaxIdx = ResetValue;
        MaxPhs = ResetValue;
        AvrVal = ResetValue;
        PhsMinToMaxSec_ForMaxPhs = ResetValue;
        PhsMinToMinSec_Avr = ResetValue;
        PhsMinToA90Sec_Avr = ResetValue;
        PhsMinToA70Sec_Avr = ResetValue;
        PhsMinToA50Sec_Avr = ResetValue;
        PhsMinToA30Sec_Avr = ResetValue;
        HltPhsOvrAvr_Num = ResetValue;
        HltPhsOvrAvrSec_Max = ResetValue;
        HltPhsOvrAvrSec_Avr = ResetValue;
    }

    @SuppressWarnings("SameParameterValue")
    void From(Pu1Test Other) {
        Cfg_Scl = Other.Cfg_Scl;
    } // From

    /**
     * Sets the setting, the current value and all statistics to -1 instead of 0.
     */
    void Invalidate() {
        Cfg_Scl = -1;
        NowVal = -1;
        ResetStatistics(-1);
    }

    /**
     * While running, scans only the samples past NowCnt to raise MaxVal, then moves NowCnt up to
     * PoolLen. NowVal follows the recorder when a new sample arrived this round or when not
     * running.
     */
    void Update(Pu1Recx Rec, Pux_Dev Pux) {
        if (IsRunning()) {
            for (int i=NowCnt; i<Rec.PoolLen; i++) {
                final float Val = Rec.PoolBuf[i];
                if (Val > MaxVal)
                    MaxVal = Val;
            }

            NowCnt = Rec.PoolLen;
        }

        if (Rec.NewSample)
            NowVal = Rec.NowValue;
        else if (!Running)
            NowVal = Rec.NowValue;
    } // Update

    static float GetPoolValue(Pu1Recx Rec, int i) {
        return Rec.PoolBuf[i];
    }

    /**
     * With an empty pool, MinVal and MaxVal keep 32767 and -32767 and NumPhs ends at 0, so every
     * later statistic is 0.
     */
    void CalcStatistics(Pu1Recx Rec) {
        // At the default 250 ms this is 0.25 s, the time each sample adds to every duration below.
        final float Spd = Rec.SamplingMs / 1000f; // 샘플 간격(초)

        MinVal = 32767f;
        MaxVal = -32767f;
        for (int i=0; i<Rec.PoolLen; i++) {
            final float Val = Rec.PoolBuf[i];
            if (Val < MinVal) {
                MinVal = Val;
                MinIdx = i;
            }
            if (Val > MaxVal) {
                MaxVal = Val;
                MaxIdx = i;
            }
        } // for i

        NumPhs = -1;
        {
            boolean StrPhase = false;
            float PhsMin = 32767f;
            float PhsMax = -32767f;
            MinPhs = -1;
            MaxPhs = -1;
            // Hysteresis: a phase starts when a sample reaches 40% of the min-max range, and its
            // high part ends at or below 20%. With min 0, max 100 and samples 0,50,100,30,10,60,5,
            // phase 0 rises at index 1, peaks at 2 and bottoms at 4 (30 is still above 20). Phase
            // 1 rises at 5 and bottoms at 6, so NumPhs ends at 2.
            final float ThrHi = MinVal + (MaxVal - MinVal) * 0.4f;
            final float ThrLo = MinVal + (MaxVal - MinVal) * 0.2f;

            for (int i=0; i<Rec.PoolLen; i++) {
                final float Val = Rec.PoolBuf[i];

                if (StrPhase) {
                    if (Val <= ThrLo) {
                        StrPhase = false;
                    }
                } else {
                    if (Val >= ThrHi) {
                        StrPhase = true;

                        // NumPhs starts at -1, so the first rise makes phase 0. Reaching 16 means
                        // a 17th rise, which stops the scan with 16 complete phases.
                        if (NumPhs < NumMaxPhases)
                            ++NumPhs;

                        if (NumPhs >= NumMaxPhases)
                            break; // 최대 범위 넘어감

                        PhsMin = 32767f;
                        PhsMax = -32767f;
                    }
                }

                // Samples before the first rise belong to no phase. In the low part, PhsEndIdx
                // follows the lowest value so far, so a phase ends at its trough before the next
                // rise.
                if (NumPhs >= 0) {
                    if (StrPhase) {
                        if (Val > PhsMax) {
                            PhsMax = Val;
                            PhsMaxIdx[NumPhs] = i;
                        }
                    } else {
                        if (Val < PhsMin) {
                            PhsMin = Val;
                            PhsEndIdx[NumPhs] = i;

                            if (MinPhs == -1 && MinIdx <= i)
                                MinPhs = NumPhs;
                            if (MaxPhs == -1 && MaxIdx <= i)
                                MaxPhs = NumPhs;
                        }
                    }
                }
            } // for i

            // The last phase counts only if the data ends in its low part; a phase still high at
            // the end is left out.
            if (NumPhs < NumMaxPhases && !StrPhase)
                ++NumPhs;
        } // Calc NumPhs and Different Indexes

        TLog.e("Pu1Test: NumPhs = " + NumPhs);

        int NumPhases = NumPhs;
        {
            float SumOfMax = 0f;
            for (int P=0; P<NumPhases; P++) {
                final int iBeg;
                if (P == 0)
                    iBeg = 0;
                else
                    iBeg = PhsEndIdx[P-1] + 1;

                final int iEnd = PhsEndIdx[P];

                final int iMax = PhsMaxIdx[P];

                TLog.e("Pu1Test: [" + P + "] iBeg = " + iBeg + ", Val = " + GetPoolValue(Rec, iBeg));
                TLog.e("Pu1Test: [" + P + "] iMax = " + iMax + ", Val = " + GetPoolValue(Rec, iMax));
                TLog.e("Pu1Test: [" + P + "] iEnd = " + iEnd + ", Val = " + GetPoolValue(Rec, iEnd));

                SumOfMax += GetPoolValue(Rec, PhsMaxIdx[P]);
            } // for P

            // In the example, peaks 100 and 60 give an AvrVal of 80.
            AvrVal = (NumPhases > 0) ? SumOfMax / NumPhases : 0f;
        }
        TLog.e("Pu1Test:  Avr = " + AvrVal);

        // => 최저->첨두 기간
        if (NumPhs <= 0 || MaxPhs < 0)
            PhsMinToMaxSec_ForMaxPhs = 0f;
        else {
            // Counts the samples from the start of the phase holding the global maximum to that
            // phase's peak, inclusive. In the example, phase 0 gives (2 - 0 + 1) * 0.25 = 0.75 s.
            final int MaxP = MaxPhs;
            final int Beg;
            if (MaxP == 0)
                Beg = 0;
            else
                Beg = PhsEndIdx[MaxP-1] + 1;
            final int End = PhsMaxIdx[MaxP];
            PhsMinToMaxSec_ForMaxPhs = (End - Beg + 1) * Spd;
        }

        // => 최저->최저 평균 기간
        NumPhases = NumPhs;
        // Mean phase length in seconds. In the example, 5 and 2 samples give (1.25 + 0.5) / 2 =
        // 0.875 s.
        if (NumPhases <= 0) {
            PhsMinToMinSec_Avr = 0f;
        } else {
            float SumOfElp = 0f;
            for (int P = 0; P < NumPhases; P++) {
                final int Beg;
                if (P == 0)
                    Beg = 0;
                else
                    Beg = PhsEndIdx[P-1] + 1;

                final int End = PhsEndIdx[P];
                SumOfElp += (End - Beg + 1) * Spd;
            } // for P

            PhsMinToMinSec_Avr = SumOfElp / NumPhases;
        }

        // => 최저->평균 첨두의 Percent% 도달 평균 기간
        for (int Percent = 90; Percent >= 30; Percent -= 20) {
            final float Avr;
            NumPhases = NumPhs;
            if (NumPhases <= 0) {
                Avr = 0f;
            } else {
                // Threshold at 90, 70, 50 and 30 percent of the way from MinVal to AvrVal; at 90%
                // the example gives 0 + 80 * 0.9 = 72.
                final float Thr = MinVal + (AvrVal - MinVal) * Percent / 100f;

                float SumOfElp = 0f;
                for (int P = 0; P < NumPhases; P++) {
                    final int Beg;
                    if (P == 0)
                        Beg = 0;
                    else
                        Beg = PhsEndIdx[P-1] + 1;
                    final int End = PhsMaxIdx[P];

                    final float ThisPhsMaxVal = GetPoolValue(Rec, End);
                    // A phase whose peak stays below the threshold adds nothing but still counts
                    // in the divisor. In the example, phase 0 first reaches 72 at index 2 (0.75 s)
                    // and phase 1 peaks at 60, so the mean is 0.375 s.
                    if (ThisPhsMaxVal >= Thr) {
                        for (int i=Beg; i<=End; i++) {
                            final float Val = Rec.PoolBuf[i];
                            if (Val >= Thr) {
                                SumOfElp += (i - Beg + 1) * Spd;
                                break;
                            }
                        }
                    }
                } // for P

                Avr = SumOfElp / NumPhases;
            }


            if (Percent == 90)
                PhsMinToA90Sec_Avr = Avr;
            else if (Percent == 70)
                PhsMinToA70Sec_Avr = Avr;
            else if (Percent == 50)
                PhsMinToA50Sec_Avr = Avr;
            else if (Percent == 30)
                PhsMinToA30Sec_Avr = Avr;
        }

        // => 평균값 이상 지속시간
        NumPhases = NumPhs;
        if (NumPhases <= 0) {
            HltPhsOvrAvr_Num = 0;
            HltPhsOvrAvrSec_Max = 0f;
            HltPhsOvrAvrSec_Avr = 0f;
        } else {
            // Only phases whose peak reaches the mean peak count. The held span grows outward from
            // the peak, staying within the phase, while samples stay at or above it.
            final float Thr = AvrVal;

            int NumOvrAvr = 0;
            float MaxHoldSec = 0f;
            float SumHoldSec = 0f;

            for (int P=0; P<NumPhases; P++) {
                final int PhsBeg;
                if (P == 0)
                    PhsBeg = 0;
                else
                    PhsBeg = PhsEndIdx[P-1] + 1;
                final int PhsEnd = PhsEndIdx[P];
                final int PhsMid = PhsMaxIdx[P];

                final float ThisPhsMax = GetPoolValue(Rec, PhsMid);
                if (ThisPhsMax < Thr)
                    continue;

                final int Beg;
                int tmpBeg = PhsMid;
                while (tmpBeg - 1 >= PhsBeg) {
                    final float Val = GetPoolValue(Rec, tmpBeg - 1);
                    if (Val >= Thr)
                        --tmpBeg;
                    else
                        break;
                }
                Beg = tmpBeg;

                int End = PhsMid;
                while (End + 1 <= PhsEnd) {
                    final float Val = GetPoolValue(Rec, End + 1);
                    if (Val >= Thr)
                        ++End;
                    else
                        break;
                }

                // In the example only phase 0 qualifies, and its neighbors 50 and 30 are below 80,
                // so it holds 1 sample, or 0.25 s.
                final float HoldSec = (End - Beg + 1) * Spd;
                SumHoldSec += HoldSec;
                if (HoldSec > MaxHoldSec)
                    MaxHoldSec = HoldSec;
                ++NumOvrAvr;
            } // for P

            HltPhsOvrAvr_Num = NumOvrAvr;
            HltPhsOvrAvrSec_Max = MaxHoldSec;
            // Divides by the qualifying phases only, unlike the averages above, which divide by
            // all phases.
            HltPhsOvrAvrSec_Avr = SumHoldSec / NumOvrAvr;
        } // 평균보다위
    } // CalcStatistics
} // Pu1Test
