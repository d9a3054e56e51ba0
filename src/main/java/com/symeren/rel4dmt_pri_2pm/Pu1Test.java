/*
 * Derives per-test metrics from a Pu1Recx sample pool. Start and Stop drive the recorder, and
 * Update tracks the running maximum and the displayed value from new samples. CalcStatistics
 * splits the pool into at most 16 phases and derives the average peak, the rise times and the hold
 * times above that average. On Stop with Logging, the statistics are computed, the recorder writes
 * its .dat file, and the metrics go to a .met JSON file with the same prefix; LoadData reloads a
 * recording and recomputes the metrics.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class Pu1Test extends ADocx {
	static final float StdCps = Pu1Recx.StdCps ;
	static final int StdDps = Pu1Recx.StdDps ;
	
	static final int _Cmd_UpGrp = 30220000 ;
	static final int _Cmd_Start = 30320000 ;
	
	static final int NumMaxPhases = 16 ;
	
	int Cfg_Scl ;
	
	float NowVal ;
	int mDragCmd = -1 ;
	
	int NowCnt ;
	int NumPhs ;
	/**
	 * Per phase, PhsEndIdx holds the index of the lowest sample after the peak, and PhsMaxIdx
	 * holds the index of the peak; the next phase starts one sample after PhsEndIdx.
	 */
	final int PhsEndIdx[] = new int[NumMaxPhases] ;
	final int PhsMaxIdx[] = new int[NumMaxPhases] ;
	float MinVal, MaxVal, AvrVal ;
	int MinIdx, MaxIdx ;
	int MinPhs, MaxPhs ;
	float PhsMinToMaxSec_ForMaxPhs ;
	float PhsMinToMinSec_Avr ;
	float PhsMinToA90Sec_Avr ;
	float PhsMinToA70Sec_Avr ;
	float PhsMinToA50Sec_Avr ;
	float PhsMinToA30Sec_Avr ;
	int HltPhsOvrAvr_Num ;
	float HltPhsOvrAvrSec_Max ;
	float HltPhsOvrAvrSec_Avr ;
	
	Pu1Test(AConfData Conf, int Key) { super(0, Conf, Key) ; Cfg_Scl = 100 ; Reset() ; }
	Pu1Test(Pu1Test Other) { super(Other.mDocType, Other.AppConf, Other.AppKey) ; From(Other) ; }
	
	void Save(String Name) {
		File f = GetUserFile(Name) ; FileOutputStream os = null ;
		try {
			JSONObject J ;
			J = new JSONObject() ;
			{
				Utils.JsonPut(J, "NumPhs", NumPhs) ;
				Utils.JsonPut(J, "MinVal", MinVal) ;
				Utils.JsonPut(J, "MaxVal", MaxVal) ;
				Utils.JsonPut(J, "AvrVal", AvrVal) ;
				Utils.JsonPut(J, "PhsMinToMaxSec_ForMaxPhs", PhsMinToMaxSec_ForMaxPhs) ;
				Utils.JsonPut(J, "PhsMinToMinSec_Avr", PhsMinToMinSec_Avr) ;
				Utils.JsonPut(J, "PhsMinToA90Sec_Avr", PhsMinToA90Sec_Avr) ;
				Utils.JsonPut(J, "PhsMinToA70Sec_Avr", PhsMinToA70Sec_Avr) ;
				Utils.JsonPut(J, "PhsMinToA50Sec_Avr", PhsMinToA50Sec_Avr) ;
				Utils.JsonPut(J, "PhsMinToA30Sec_Avr", PhsMinToA30Sec_Avr) ;
				Utils.JsonPut(J, "HltPhsOvrAvr_Num", HltPhsOvrAvr_Num) ;
				Utils.JsonPut(J, "HltPhsOvrAvrSec_Max", HltPhsOvrAvrSec_Max) ;
				Utils.JsonPut(J, "HltPhsOvrAvrSec_Avr", HltPhsOvrAvrSec_Avr) ;
				Utils.JsonPut(J, "MinVal", MinVal) ;
			}
			os = new FileOutputStream(f, false) ;
			// toString(1) writes the JSON indented by one space per level.
			os.write(J.toString(1).getBytes()) ;
			os.flush() ;
		} catch (Exception ex) {
			TLog.e("Pu1Test: Save " + Name + " failed: " + ex) ;
		} finally { Utils.ForceClose(os) ; }
	}
	
	void LoadData(ARecx _Rec, String Name) {
		super.LoadData(_Rec, Name) ;
		Pu1Recx Rec = (Pu1Recx) _Rec ;
		// The load must come before Reset and CalcStatistics so that the statistics are taken from
		// the loaded pool.
		Rec.Load(Name) ; Reset() ; CalcStatistics(Rec) ;
	}
	
	void Start(ARecx _Rec) {
		super.Start(_Rec) ;
		Pu1Recx Rec = (Pu1Recx) _Rec ;
		// AppStartMs becomes part of the file prefix passed to Rec.Save in Stop.
		AppStartMs = System.currentTimeMillis() ; Reset() ;
		if (! Rec.IsRunning()) { Rec.Start(); }
	}
	
	void Stop(ARecx _Rec) {
		super.Stop(_Rec) ;
		Pu1Recx Rec = (Pu1Recx) _Rec ;
		if (Rec.IsRunning()) { Rec.Stop() ; }
		if (Logging) {
			CalcStatistics(Rec) ;
			String NamePrefix = Rec.Save(0, AppKey, AppStartMs) ;
			Save(NamePrefix + ".met") ;
		}
	}
	
	void Reset() {
		NowVal = 0 ; NowCnt = 0 ;
		ResetStatistics(0) ;
	}
	
	/**
	 * Reset passes 0, and Invalidate passes -1 to mark the values as not available.
	 */
	void ResetStatistics(int ResetValue) {
		NumPhs = ResetValue ;
		Arrays.fill(PhsEndIdx, ResetValue) ;
		Arrays.fill(PhsMaxIdx, ResetValue) ;
		MinVal = ResetValue ; MinIdx = ResetValue ; MinPhs = ResetValue ;
		MaxVal = ResetValue ; MaxIdx = ResetValue ; MaxPhs = ResetValue ;
		AvrVal = ResetValue ;
		PhsMinToMaxSec_ForMaxPhs = ResetValue ;
		PhsMinToMinSec_Avr = ResetValue ;
		PhsMinToA90Sec_Avr = ResetValue ;
		PhsMinToA70Sec_Avr = ResetValue ;
		PhsMinToA50Sec_Avr = ResetValue ;
		PhsMinToA30Sec_Avr = ResetValue ;
		HltPhsOvrAvr_Num = ResetValue ;
		HltPhsOvrAvrSec_Max = ResetValue ;
		HltPhsOvrAvrSec_Avr = ResetValue ;
	}
	
	void From(Pu1Test Other) {
		Cfg_Scl = Other.Cfg_Scl ;
	}
	
	void Invalidate() {
		Cfg_Scl = -1 ; NowVal = -1 ;
		ResetStatistics(-1) ;
	}
	
	void Update(Pu1Recx Rec, Pux_Dev Pux) {
		if (IsRunning()) {
			// Only samples added since the last call are scanned, with NowCnt as the cursor into
			// the pool.
			for (int i = NowCnt ; i < Rec.PoolLen ; ++i) {
				float Val = Rec.PoolBuf[i] ;
				if (Val > MaxVal) { MaxVal = Val ; }
			}
			NowCnt = Rec.PoolLen ;
		}
		if (Rec.NewSample) { NowVal = Rec.NowValue ; }
		else if (! Running) { NowVal = Rec.NowValue ; }
	}
	
	static float GetPoolValue(Pu1Recx Rec, int i) { return Rec.PoolBuf[i] ; }
	
	void CalcStatistics(Pu1Recx Rec) {
		// Seconds per sample, e.g. 250 ms gives 0.25.
		final float Spd = (1f * Rec.SamplingMs) / 1000 ;
		MinVal = 32767 ; MaxVal = -32767 ;
		for (int i = 0 ; i < Rec.PoolLen ; ++i) {
			float Val = Rec.PoolBuf[i] ;
			if (Val < MinVal) { MinVal = Val ; MinIdx = i ; }
			if (Val > MaxVal) { MaxVal = Val ; MaxIdx = i ; }
		}
		// Starts at -1, so the first upward crossing makes phase index 0; samples before it belong
		// to no phase.
		NumPhs = -1 ;
		boolean StrPhase = false ;
		float PhsMin = 32767 ;
		float PhsMax = -32767 ;
		MinPhs = -1 ;
		MaxPhs = -1 ;
		// Hysteresis, e.g. min 0 and max 100 give ThrHi 40 and ThrLo 20: a phase starts when a
		// sample reaches 40, and the next phase can start only after a sample has dropped to 20 or
		// below.
		final float ThrHi = MinVal + (MaxVal - MinVal) * 0.4f ;
		final float ThrLo = MinVal + (MaxVal - MinVal) * 0.2f ;
		for (int i = 0 ; i < Rec.PoolLen ; ++i) {
			float Val = Rec.PoolBuf[i] ;
			if (StrPhase) {
				if (Val <= ThrLo) { StrPhase = false ; }
			} else {
				if (Val >= ThrHi) {
					StrPhase = true ;
					if (NumPhs < NumMaxPhases) { ++NumPhs ; }
					// When the 16-phase limit is reached, the scan stops.
					if (NumPhs >= NumMaxPhases) { break ; }
					PhsMin = 32767 ;
					PhsMax = -32767 ;
				}
			}
			if (NumPhs >= 0) {
				if (StrPhase) {
					if (Val > PhsMax) {
						PhsMax = Val ;
						PhsMaxIdx[NumPhs] = i ;
					}
				} else {
					// While falling, the lowest sample seen so far becomes the phase end; MinPhs
					// and MaxPhs take the first phase whose end reaches the global minimum or
					// maximum index.
					if (Val < PhsMin) {
						PhsMin = Val ;
						PhsEndIdx[NumPhs] = i ;
						if (MinPhs == -1) { if (MinIdx <= i) { MinPhs = NumPhs ; } }
						if (MaxPhs == -1) { if (MaxIdx <= i) { MaxPhs = NumPhs ; } }
					}
				}
			}
		}
		// Turns the last phase index into a count when the scan ended while falling, e.g. index 1
		// becomes 2; a final phase still rising is dropped. With no crossing, -1 becomes 0.
		if (NumPhs < NumMaxPhases && ! StrPhase) { ++NumPhs ; }
		TLog.e("Pu1Test: NumPhs = " + NumPhs) ;
		
		// AvrVal
		{
			final int NumPhases = NumPhs ;
			float SumOfMax = 0 ;
			for (int P = 0 ; P < NumPhases ; ++P) {
				int iBeg = (P == 0 ? 0 : PhsEndIdx[P - 1] + 1) ;
				int iEnd = PhsEndIdx[P] ;
				int iMax = PhsMaxIdx[P] ;
				TLog.e("Pu1Test: [" + P + "] iBeg = " + iBeg + ", Val = " + GetPoolValue(Rec, iBeg)) ;
				TLog.e("Pu1Test: [" + P + "] iMax = " + iMax + ", Val = " + GetPoolValue(Rec, iMax)) ;
				TLog.e("Pu1Test: [" + P + "] iEnd = " + iEnd + ", Val = " + GetPoolValue(Rec, iEnd)) ;
				SumOfMax += GetPoolValue(Rec, iMax) ;
			}
			// Mean of the phase peaks, or 0 with no phases.
			AvrVal = (NumPhases > 0 ? SumOfMax / NumPhases : 0) ;
			TLog.e("Pu1Test:  Avr = " + AvrVal) ;
		}
		
		// PhsMinToMaxSec_ForMaxPhs
		{
			if (NumPhs <= 0 || MaxPhs < 0) { PhsMinToMaxSec_ForMaxPhs = 0 ; }
			else {
				int MaxP = MaxPhs ;
				int Beg = (MaxP == 0 ? 0 : PhsEndIdx[MaxP - 1] + 1) ;
				int End = PhsMaxIdx[MaxP] ;
				// Samples from the phase start through the peak, inclusive, e.g. Beg 10 and End 17
				// give 8 samples × 0.25 = 2 s.
				PhsMinToMaxSec_ForMaxPhs = (End - Beg + 1) * Spd ;
			}
		}
		
		// PhsMinToMinSec_Avr
		{
			final int NumPhases = NumPhs ;
			if (NumPhases <= 0) { PhsMinToMinSec_Avr = 0 ; }
			else {
				float SumOfElp = 0 ;
				for (int P = 0 ; P < NumPhases ; ++P) {
					int Beg = (P == 0 ? 0 : PhsEndIdx[P - 1] + 1) ;
					int End = PhsEndIdx[P] ;
					SumOfElp += (End - Beg + 1) * Spd ;
				}
				PhsMinToMinSec_Avr = SumOfElp / NumPhases ;
			}
		}
		
		// PhsMinToA90Sec_Avr, PhsMinToA70Sec_Avr, PhsMinToA50Sec_Avr, PhsMinToA30Sec_Avr
		for (int Percent = 90 ; Percent >= 30 ; Percent -= 20) {
			// Runs for 90, 70, 50 and 30 percent, in that order.
			final int NumPhases = NumPhs ;
			float Avr ;
			if (NumPhases <= 0) { Avr = 0 ; }
			else {
				// e.g. MinVal 10, AvrVal 110 and 90 percent give a threshold of 100.
				final float Thr = MinVal + ((AvrVal - MinVal) * Percent / 100f) ;
				float SumOfElp = 0 ;
				for (int P = 0 ; P < NumPhases ; ++P) {
					int Beg = (P == 0 ? 0 : PhsEndIdx[P - 1] + 1) ;
					int End = PhsMaxIdx[P] ;
					float ThisPhsMaxVal = GetPoolValue(Rec, End) ;
					// A phase whose peak is below the threshold adds no time but still counts in
					// the divisor.
					if (ThisPhsMaxVal >= Thr) {
						for (int i = Beg ; i <= End ; ++i) {
							float Val = Rec.PoolBuf[i] ;
							if (Val >= Thr) {
								SumOfElp += (i - Beg + 1) * Spd ;
								break ;
							}
						}
					}
				}
				Avr = SumOfElp / NumPhases ;
			}
			if (Percent == 90) { PhsMinToA90Sec_Avr = Avr ; }
			else if (Percent == 70) { PhsMinToA70Sec_Avr = Avr ; }
			else if (Percent == 50) { PhsMinToA50Sec_Avr = Avr ; }
			else if (Percent == 30) { PhsMinToA30Sec_Avr = Avr ; }
		}
		
		// HltPhsOvrAvr_Num, HltPhsOvrAvrSec_Max, HltPhsOvrAvrSec_Avr
		{
			final int NumPhases = NumPhs ;
			if (NumPhases <= 0) {
				HltPhsOvrAvr_Num = 0 ;
				HltPhsOvrAvrSec_Max = 0 ;
				HltPhsOvrAvrSec_Avr = 0 ;
			} else {
				final float Thr = AvrVal ;
				int NumOvrAvr = 0 ;
				float MaxHoldSec = 0 ;
				float SumHoldSec = 0 ;
				for (int P = 0 ; P < NumPhases ; ++P) {
					int PhsBeg = (P == 0 ? 0 : PhsEndIdx[P - 1] + 1) ;
					int PhsEnd = PhsEndIdx[P] ;
					int PhsMid = PhsMaxIdx[P] ; {
						float ThisPhsMax = GetPoolValue(Rec, PhsMid) ;
						if (ThisPhsMax < Thr) { continue ; } // phase peak below the average
					}
					// Extends outward from the peak, within the phase bounds, while samples stay
					// at or above AvrVal; the width of that run times Spd is the hold time.
					int Beg = PhsMid, End = PhsMid ;
					while (Beg - 1 >= PhsBeg && GetPoolValue(Rec, Beg - 1) >= Thr) { --Beg ; }
					while (End + 1 <= PhsEnd && GetPoolValue(Rec, End + 1) >= Thr) { ++End ; }
					float HoldSec = (End - Beg + 1) * Spd ;
					SumHoldSec += HoldSec ;
					if (HoldSec > MaxHoldSec) { MaxHoldSec = HoldSec ; }
					++NumOvrAvr ;
				}
				HltPhsOvrAvr_Num = NumOvrAvr ;
				HltPhsOvrAvrSec_Max = MaxHoldSec ;
				HltPhsOvrAvrSec_Avr = SumHoldSec / NumOvrAvr ;
			}
		}
	}
}
