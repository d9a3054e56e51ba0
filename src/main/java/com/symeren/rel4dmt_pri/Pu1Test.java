/*
 * Turns a recorded sample pool into per-phase statistics and drives a recording session. Start
 * resets state and starts the recorder, and Update tracks the live value and a running maximum.
 * Stop, when Logging, runs CalcStatistics and saves recorder data and metrics under one name
 * prefix; LoadData rebuilds the figures from a saved recording. CalcStatistics finds global
 * extremes, splits samples into phases with a rising and a falling threshold, then computes every
 * later figure from PhsEndIdx and PhsMaxIdx.
 */
package com.symeren.rel4dmt_pri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class Pu1Test extends ADocx {
    static final int  NumMaxPhases = 16;
    static final int  _Cmd_Start = 30320000;
    static final int _Cmd_UpGrp = 30220000;
	static final int       StdDps = 4;
	static final float     StdCps = 1.0f / StdDps;

    int   mDragCmd = -1;

    int   Cfg_Scl = 100;

    float NowVal;
    int   NowCnt;

    int    NumPhs;
    /**
     * Per phase: index of the lowest sample after its peak, which ends the phase, and index of its
     * peak; phase P spans PhsEndIdx[P-1]+1 (or 0) through PhsEndIdx[P].
     */
    final int[] PhsEndIdx = new int[ NumMaxPhases ];
    final int[] PhsMaxIdx = new int[ NumMaxPhases ];

    float  MinVal;
    int    MinIdx;
    int    MinPhs;

    float  MaxVal;
    int    MaxIdx;
    int    MaxPhs;

    float  AvrVal;

    float  PhsMinToMaxSec_ForMaxPhs;
    float  PhsMinToMinSec_Avr;

    float  PhsMinToA90Sec_Avr;
    float  PhsMinToA70Sec_Avr;
    float  PhsMinToA50Sec_Avr;
    float  PhsMinToA30Sec_Avr;

    int    HltPhsOvrAvr_Num;
    float  HltPhsOvrAvrSec_Max;
    float  HltPhsOvrAvrSec_Avr;

	Pu1Test (AConfData  Conf, int  Key) {
		super( 0, Conf, Key );
		
		Reset ();
	}
    Pu1Test (Pu1Test src) {
        super( src.mDocType, src.AppConf, src.AppKey );
        From( src );
    }

    /**
     * Writes the computed figures as JSON indented by one space; any error is only logged.
     */
    void  Save (String Name) {
        File  OutFile = ADocx.GetUserFile (Name);
        FileOutputStream  os = null;
        try {
            JSONObject  J = new JSONObject ();
            Utils.JsonPut (J,          "NumPhs",                     NumPhs);
            Utils.JsonPut (J,          "MinVal",                     MinVal);
            Utils.JsonPut (J,          "MaxVal",                     MaxVal);
            Utils.JsonPut (J,          "AvrVal",                     AvrVal);
            Utils.JsonPut (J,          "PhsMinToMaxSec_ForMaxPhs",   PhsMinToMaxSec_ForMaxPhs);
            Utils.JsonPut (J,          "PhsMinToMinSec_Avr",         PhsMinToMinSec_Avr);
            Utils.JsonPut (J,          "PhsMinToA90Sec_Avr",         PhsMinToA90Sec_Avr);
            Utils.JsonPut (J,          "PhsMinToA70Sec_Avr",         PhsMinToA70Sec_Avr);
            Utils.JsonPut (J,          "PhsMinToA50Sec_Avr",         PhsMinToA50Sec_Avr);
            Utils.JsonPut (J,          "PhsMinToA30Sec_Avr",         PhsMinToA30Sec_Avr);
            Utils.JsonPut (J,          "HltPhsOvrAvr_Num",           HltPhsOvrAvr_Num);
            Utils.JsonPut (J,          "HltPhsOvrAvrSec_Max",        HltPhsOvrAvrSec_Max);
            Utils.JsonPut (J,          "HltPhsOvrAvrSec_Avr",        HltPhsOvrAvrSec_Avr);
            Utils.JsonPut (J,          "MinVal",                     MinVal);
			os = new FileOutputStream (OutFile, false);
            os.write (J.toString(1).getBytes());
            os.flush ();

        } catch ( Exception  e ) {
            TLog.e( "Pu1Test: Save error: " + e );
		} finally {
			Utils.ForceClose( os );
        }
    }


    @Override
    void LoadData (ARecx _Rec, String Name) {
        super.LoadData (_Rec, Name);
        Pu1Recx  Rec = (Pu1Recx) _Rec;
        Rec.Load (Name);
        Reset ();
        CalcStatistics (Rec);
    }

    @Override
	void  Start (ARecx  _Rec) {
        super.Start (_Rec);
        Pu1Recx  Rec = (Pu1Recx) _Rec;
        AppStartMs = System.currentTimeMillis ();
        Reset ();
        if ( ! Rec.IsRunning() ) Rec.Start ();
	}
    @Override
	void  Stop (ARecx  _Rec) {
        super.Stop (_Rec);
        Pu1Recx  Rec = (Pu1Recx) _Rec;
        if ( Rec.IsRunning() ) Rec.Stop ();
        // Statistics are computed before saving so the .met file matches this run; the prefix from
        // Rec.Save is reused so the .dat and .met files pair up.
        if ( Logging ) {
            CalcStatistics (Rec);

            String  NamePrefix = Rec.Save( 0, AppKey, AppStartMs );
            Save (NamePrefix + ".met");
        }
	}

    
    void	Reset () {
        NowVal = 0;
        NowCnt = 0;
        ResetStatistics (0);
	}

    /**
     * Reset fills every figure with 0 and Invalidate with -1.
     */
    void  ResetStatistics (int  ResetValue) {
        Arrays.fill( PhsEndIdx, ResetValue );
        Arrays.fill( PhsMaxIdx, ResetValue );

        NumPhs                      = ResetValue;
        MinVal                      = ResetValue;
        MinIdx                      = ResetValue;
        MinPhs                      = ResetValue;
        MaxVal                      = ResetValue;
        MaxIdx                      = ResetValue;
        MaxPhs                      = ResetValue;
        AvrVal                      = ResetValue;
        PhsMinToMaxSec_ForMaxPhs    = ResetValue;
        PhsMinToMinSec_Avr          = ResetValue;
        PhsMinToA90Sec_Avr          = ResetValue;
        PhsMinToA70Sec_Avr          = ResetValue;
        PhsMinToA50Sec_Avr          = ResetValue;
        PhsMinToA30Sec_Avr          = ResetValue;
        HltPhsOvrAvr_Num            = ResetValue;
        HltPhsOvrAvrSec_Max         = ResetValue;
        HltPhsOvrAvrSec_Avr         = ResetValue;
    }


	void	From (Pu1Test  src) {
		Cfg_Scl = src.Cfg_Scl;
	}
	
    void  Invalidate () {
        Cfg_Scl = -1;
        NowVal  = -1;
        ResetStatistics (-1);
    }

    void    Update (Pu1Recx  Rec, Pux_Dev  Pux) {
        if ( IsRunning() ) {
            // Examines only samples added since the last call, keeping MaxVal as a running
            // maximum.
            for ( int  i = NowCnt; i < Rec.PoolLen ; i++ ) {
                float  Val = GetPoolValue (Rec, i);
                if ( Val > MaxVal ) {
                    MaxVal = Val;
                }
            }
            NowCnt = Rec.PoolLen;
        }


        // While running, NowVal changes only when the recorder took a new sample; when stopped it
        // mirrors the recorder.
        if      ( Rec.NewSample )   NowVal = Rec.NowValue;
        else if ( ! Running )       NowVal = Rec.NowValue;
}

    static float  GetPoolValue (Pu1Recx Rec, int  i) {
        return Rec.PoolBuf[i];
    }
    /**
     * Each section uses the phase split built before it, so the order matters; Spd turns a sample
     * count into seconds, e.g. 250 ms gives 0.25 s per sample.
     */
    void  CalcStatistics (Pu1Recx  Rec) {
        //-------------------------------------------------------------------------
        // Min and Max
        //-------------------------------------------------------------------------
        float  Spd = ((float) Rec.SamplingMs / 1000.0f);
        // Sentinels that any real sample replaces; with an empty pool they stay and NumPhs ends at
        // 0, so every later figure is 0.
        MinVal = +32767;
        MaxVal = -32767;
        for ( int  i = 0; i < Rec.PoolLen ; i++ ) {
            float  Val = GetPoolValue( Rec, i );
            if (   Val < MinVal )   { MinVal = Val; MinIdx = i; }
            if ( ( Val > MaxVal ) ) { MaxVal = Val; MaxIdx = i; }
        }

        //-------------------------------------------------------------------------
        // Phase
        //-------------------------------------------------------------------------
        NumPhs = -1;
        {
            boolean  StrPhase = false;
            float  PhsMin = +32767;
            float  PhsMax = -32767;

            MinPhs = -1;
            MaxPhs = -1;

            // A phase starts when a sample reaches 40% of the range and its peak part ends at or
            // below 20%. With MinVal 0 and MaxVal 100, samples 0, 50, 10, 60, 5 start phase 0 at
            // index 1 (peak), end it at index 2, start phase 1 at index 3 and end it at 4.
            float ThrHi = MinVal + ( MaxVal - MinVal ) * 0.40f; // 40%
            float ThrLo = MinVal + ( MaxVal - MinVal ) * 0.20f; // 20%
            // Counting stops at NumMaxPhases: the rise that would start a 17th phase breaks the
            // loop before any array is indexed with 16.
            for ( int i = 0; i < Rec.PoolLen ; i++ ) {
                float Val = GetPoolValue( Rec, i );
                if (   StrPhase ) { if ( ( Val <= ThrLo ) )  StrPhase = false; } 
                else            { if (   Val >= ThrHi )   { if ( NumPhs < NumMaxPhases ) NumPhs++; if ( NumPhs >= NumMaxPhases ) break; StrPhase = true; PhsMin = +32767; PhsMax = -32767; } }
                // NumPhs stays -1 until the first rise, yet samples before it still belong to
                // phase 0 from index 0. While falling, each new low moves the phase end later and
                // pins MinPhs or MaxPhs to the first phase ending at or after the global minimum
                // or maximum.
                if ( NumPhs >= 0 ) { 
                    if ( StrPhase ) { if ( Val > PhsMax ) {               PhsMax = Val;                 PhsMaxIdx[NumPhs] = i;    } } 
                    else            { if ( Val < PhsMin ) { PhsMin = Val;                  PhsEndIdx[NumPhs] = i;  if ( ( MinPhs == -1 ) && ( MinIdx <= i ) )  MinPhs = NumPhs;   if ( ( MaxPhs == -1 ) && ( MaxIdx <= i ) )  MaxPhs = NumPhs; } }
                }
            }

            // The last phase counts only if the signal fell back to the low threshold; in the
            // example NumPhs goes from 1 to 2, while a recording ending mid-rise drops its open
            // phase.
            if ( ( NumPhs < NumMaxPhases ) && ! StrPhase )  NumPhs++;

            TLog.e( "Pu1Test: NumPhs = " + NumPhs );
        }
        //-------------------------------------------------------------------------
        // Average of MaxVal in each phase.
        //-------------------------------------------------------------------------
        {
            float  SumOfMax = 0;
            for ( int  P = 0 ; P < NumPhs ; P++ ) {
                int  iBeg = (P == 0) ? 0 : (PhsEndIdx[P-1] + 1);
                int  iEnd = PhsEndIdx[P];
                int  iMax = PhsMaxIdx[P];
                
                TLog.e( "Pu1Test: [" + P + "] iBeg = " + iBeg + ", Val = " + GetPoolValue( Rec, iBeg ) );
                TLog.e( "Pu1Test: [" + P + "] iMax = " + iMax + ", Val = " + GetPoolValue( Rec, iMax ) );
                TLog.e( "Pu1Test: [" + P + "] iEnd = " + iEnd + ", Val = " + GetPoolValue( Rec, iEnd ) );

                int i = PhsMaxIdx[P];
                float Val = GetPoolValue( Rec, i );
                SumOfMax += Val;
            }
            // AvrVal is the mean of the phase peaks, not of all samples: peaks 50 and 60 give 55.
            AvrVal = ( NumPhs > 0 ) ? SumOfMax / NumPhs : 0;
            TLog.e( "Pu1Test:  Avr = " + AvrVal );
        }

        //-------------------------------------------------------------------------
        // Elapsed time from phase.Min to phase.Max in "the phase of Max".
        //-------------------------------------------------------------------------
        if ( ( NumPhs <= 0 ) || ( MaxPhs < 0 ) ) {
            PhsMinToMaxSec_ForMaxPhs = 0;
        } else {
            // Counts samples inclusively from the phase start to its peak: in the example MaxPhs
            // is 1, iBeg 3 and iMax 3, giving 1 × 0.25 = 0.25 s.
            int  iBeg = (MaxPhs == 0) ? 0 : (PhsEndIdx[MaxPhs-1] + 1);
            int  iMax = PhsMaxIdx[MaxPhs];
            PhsMinToMaxSec_ForMaxPhs = ( ( iMax - iBeg + 1 ) * Spd );
        }

        //-------------------------------------------------------------------------
        // Elapsed time from phase.Min to phase.Min.
        //-------------------------------------------------------------------------
        if ( NumPhs <= 0 ) {
            PhsMinToMinSec_Avr = 0;
        } else {
            float  SumOfElp = 0;
            for ( int  P = 0 ; P < NumPhs ; P++ ) {
                int  iBeg = (P == 0) ? 0 : (PhsEndIdx[P-1] + 1);
                int  iEnd = PhsEndIdx[P];
                // Example phases 0..2 and 3..4 last 0.75 s and 0.5 s, averaging 0.625 s.
                SumOfElp += ( ( iEnd - iBeg + 1 ) * Spd );
            }
            PhsMinToMinSec_Avr = SumOfElp / NumPhs;
        }

        //-------------------------------------------------------------------------
        // Average elapsed time from the phase start until the value first reaches
        // 90%, 70%, 50% and 30% of the way from MinVal to AvrVal.
        //-------------------------------------------------------------------------
        for ( int  Percent = 90; Percent >= 30; Percent -= 20 ) {
            float  Avr;

            if ( NumPhs <= 0 ) {
                Avr = 0;
            } else {
                // The threshold lies between MinVal and the mean peak: with MinVal 0 and AvrVal
                // 55, 90% gives 49.5.
                float  Thr = MinVal + ( AvrVal - MinVal ) * (float)Percent / 100.0f;

                float  SumOfElp = 0;
                for ( int  P = 0 ; P < NumPhs ; P++ ) {
                    int  iBeg = (P == 0) ? 0 : (PhsEndIdx[P-1] + 1);
                    int  iMax = PhsMaxIdx[P];
                    float ThisPhsMaxVal = GetPoolValue( Rec, iMax );
                    // Phases peaking under the threshold add nothing yet still count in the NumPhs
                    // divisor. In the example the first samples at or over 49.5 are at index 1
                    // (0.5 s) and 3 (0.25 s), averaging 0.375 s.
                    if ( ThisPhsMaxVal < Thr ) continue;

                    for ( int i = iBeg; i <= iMax; i++ ) {
                        float Val = GetPoolValue( Rec, i );
                        if ( Val < Thr ) continue;

                        SumOfElp += ( ( i - iBeg + 1 ) * Spd );
                        break;
                    }
                }
                Avr = SumOfElp / NumPhs;
            }

            if      ( Percent == 90 )    PhsMinToA90Sec_Avr = Avr;
            else if ( Percent == 70 )    PhsMinToA70Sec_Avr = Avr;
            else if ( Percent == 50 )    PhsMinToA50Sec_Avr = Avr;
            else if ( Percent == 30 )    PhsMinToA30Sec_Avr = Avr;
        }

        //-------------------------------------------------------------------------
        // Hold time over the average within "the phase". in seconds.
        //-------------------------------------------------------------------------
        if ( NumPhs <= 0 ) {
            HltPhsOvrAvr_Num    = 0;
            HltPhsOvrAvrSec_Max = 0;
            HltPhsOvrAvrSec_Avr = 0;

        } else {
            int    NumOvrAvr = 0;
            float  MaxHoldSec = 0;
            float  SumHoldSec = 0;
            float  Thr = AvrVal;
            for ( int  P = 0 ; P < NumPhs ; P++ ) {
                int  PhsBeg = (P == 0) ? 0 : (PhsEndIdx[P-1] + 1);
                int  PhsEnd = PhsEndIdx[P];

                int PhsMid = PhsMaxIdx[ P ];
                float  ThisPhsMax = GetPoolValue (Rec, PhsMid);
                // Only phases peaking at or above AvrVal count, and the hold averages divide by
                // their number, not by NumPhs.
                if ( ThisPhsMax < Thr )           continue;

                int  Beg = PhsMid;
                int  End = PhsMid;
                // Grows the span from the peak both ways while samples stay at or above AvrVal,
                // never past the phase bounds; in the example, 60 at index 3 alone gives 0.25 s
                // and the phase peaking at 50 is skipped.
                for (; ( Beg - 1 >= PhsBeg ) && ( GetPoolValue (Rec, Beg-1) >= Thr ); Beg-- );
                for (; ( End + 1 <= PhsEnd ) && ( GetPoolValue (Rec, End+1) >= Thr ); End++ );
                float  HoldSec = ( ( End - Beg + 1 ) * Spd );
                SumHoldSec += HoldSec;
                if ( HoldSec > MaxHoldSec )  MaxHoldSec = HoldSec;
                NumOvrAvr++;
            }

            HltPhsOvrAvr_Num    = NumOvrAvr;
            HltPhsOvrAvrSec_Max = MaxHoldSec;
            HltPhsOvrAvrSec_Avr = SumHoldSec / NumOvrAvr;
        }
    }

}
