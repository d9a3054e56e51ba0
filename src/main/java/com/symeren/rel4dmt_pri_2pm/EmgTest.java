/*
 * Runs one EMG test: it keeps RMS scaling and threshold settings, starts and stops recording,
 * saves and loads a JSON ".met" file beside each record, and computes statistics over a selected
 * span of RMS samples. Range_CheckAndCalculate is the entry for the statistics. It runs only while
 * not running: Range_Calculate fills the min, max and mean that m1, m3 and m4 share, then
 * Onset_Calculate or Window_Calculate runs by test mode. Each result is cached behind a validity
 * flag until RngStats_ResetStats clears the flags, which happens on construction, load, start and
 * range change. The calculations hold Rec.Dat_Sync while they read samples.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class EmgTest extends ADocx
{
	static final int __FftScale10Def = 100;
	static final int __RmsScaleDef = 100;

	static final float __RawScaleDef = 500.0f;
	static final float __RawOffsetDef = 0;
	
	/**
	 * Codes 0 to 4 index TestMode_Names in the same order.
	 */
	static final int TestMode_Normal = 0;
	static final int TestMode_Onset = 1;
	static final int TestMode_Endur = 2;
	static final int TestMode_Thres = 3;
	static final int TestMode_Thres2 = 4;
	static final int TestMode_Thres3 = 5;
	static final String TestMode_Names[] = new String[]{
			"Muscle Activity",
			"Reaction Time",
			"Fatigue Time",
			"MVIC & %MVIC",
			"RVC & %RVC"
	};
	
	boolean RawOffsetAuto;
	float RawScale;
	float RawOffset;

	int RmsScale;
	float RmsScaleUi;
	float RmsThres;
	int RmsThresScale;
	/**
	 * Set from Rec.Rms_Max after a load or a logged stop; when RmsThresPrevSync is true it is also
	 * copied into RmsThres.
	 */
	float RmsThresPrev;
	boolean RmsThresPrevSync;

	int FftScale10;
	
	/**
	 * Null after any reset or range recalculation; Fft_Calculate fills it with at most 500 values.
	 */
	float FftArray[];
	

	final M1Class		m1 = new M1Class();
	final M2Class		m2 = new M2Class();
	final M3Class		m3 = new M3Class();
	final M4Class		m4 = new M4Class();
	/**
	 * Lets RngStats_ResetStats reset all four metric holders in one loop.
	 */
	final MXClass		AllMtdClazz[] = new MXClass[] {m1, m2, m3, m4};
	/**
	 * Each of the 16 entries is saved and loaded under the key "MvicArray[i]".
	 */
	final float		MvicArray[] = new float[16];
	

	static final float StdCps = 0.001f;
	static final int StdDps = 1000;
	static final int RmsScaleMin = 2;
	static final int RmsScaleMax = 100000;


	EmgTest(AConfData Conf, int Key)
	{
		super(0, Conf, Key);
		RawOffsetAuto = false;
		RawScale = __RawScaleDef;
		RawOffset = __RawOffsetDef;

		RmsScale = __RmsScaleDef;
		RmsScaleUi = RmsScale;
		RmsThres = 0;
		RmsThresScale = 100;
		
		FftScale10 = __FftScale10Def;


		// Starts with every validity flag false, so the first Range_CheckAndCalculate computes
		// everything.
		RngStats_ResetStats();
	}
	
	/**
	 * Uses DefinedMvic when it is at least 1, else the record's RMS maximum floored at 1, so the
	 * result is never below 1; DefinedMvic 0 with Rms_Max 0.4 gives 1.
	 */
	float GetApplyMvic(EmgRecx Rec, float DefinedMvic)
	{
		return DefinedMvic >= 1 ? DefinedMvic : Math.max(1, Rec.Rms_Max);
	}

	void SaveMeta(String Name)
	{
		// The file is overwritten (append false); any exception is swallowed and the stream is
		// closed in finally.
		File OutFile = GetUserFile(Name);
		FileOutputStream os = null;
		try {
			JSONObject J = new JSONObject();
			DocTs.Save(J);
			// These keys must match the ones LoadMeta reads.
			Utils.JsonPut(J, "Ons_Mark", m2.Ons_Mark);
			for (int i = 0; i < MvicArray.length; ++i) {
				Utils.JsonPut(J, "MvicArray[" + i + "]", MvicArray[i]);
			}
			Utils.JsonPut(J, "CfgSd", m2.CfgSd);
			assert OutFile != null;
			os = new FileOutputStream(OutFile, false);
			// toString(1) writes the JSON indented by one space.
			os.write(J.toString(1).getBytes());
			os.flush();
		} catch (Exception Ig) {}
		finally {
			Utils.ForceClose(os);
		}
	}

	/**
	 * A missing file leaves every field unchanged, and each key falls back to the field's current
	 * value, so a partial file only overrides what it holds.
	 */
	void LoadMeta(EmgRecx Rec, String Name)
	{
		File InFile = GetUserFile(Name);
		try {
			assert InFile != null;
			if (InFile.exists()) {
				String JStr = Utils.ReadString(InFile);
				JSONObject J = new JSONObject(JStr);
				DocTs.Load(J);
				// A file without Ons_Mark keeps the current mark.
				m2.Ons_Mark = Utils.JsonGetI32(J, "Ons_Mark", m2.Ons_Mark);
				for (int i = 0; i < MvicArray.length; ++i) {
					MvicArray[i] = Utils.JsonGetF32(J, "MvicArray[" + i + "]", MvicArray[i]);
				}
				m2.CfgSd = Utils.JsonGetI32(J, "CfgSd", m2.CfgSd);
			}
		} catch (Exception Ig) {}
	}

	/**
	 * Order matters: the onset mark gets a default before LoadMeta, so a saved mark can override
	 * it. Name must contain a '.', since the .met name is built from the text before the first dot
	 * and indexOf returning -1 would make substring throw.
	 */
	void LoadData(ARecx _Rec, String Name)
	{
		super.LoadData(_Rec, Name);
		EmgRecx Rec = (EmgRecx) _Rec;
		Rec.Load(Name);
		DocTs.Reset(false);
		// Defaults the mark to five seconds of samples, capped at the last sample; Dps 1000 gives
		// 5000, and with Dat_Read 3000 the mark becomes 2999.
		m2.Ons_Mark = Math.min(Rec.Dat_Read-1, IntDps(Rec.Dps) * 5);
		LoadMeta(Rec, Name.substring(0, Name.indexOf('.')) + ".met");
		RmsThresPrev = Rec.Rms_Max;
		if (RmsThresPrevSync) {
			RmsThres = RmsThresPrev;
		}
		// Clears stats from earlier data so the next range calculation runs on the loaded record.
		RngStats_ResetStats();
	}

	void Start(ARecx _Rec)
	{
		super.Start(_Rec);
		EmgRecx Rec = (EmgRecx) _Rec;
		DocTs.Reset(false);
		AppStartMs = System.currentTimeMillis();
		if (!Rec.IsRunning()) {
			Rec.Start();
		}
		RngStats_ResetStats();
		if (!IdexMode) {
			EmgTestStart(AppKey);
		}
		// Zero marks the onset as unset, so Update places it once logging starts.
		m2.Ons_Mark = 0;
	}

	void Stop(ARecx _Rec)
	{
		super.Stop(_Rec);
		EmgRecx Rec = (EmgRecx) _Rec;
		if (Rec.IsRunning()) {
			Rec.Stop();
		}
		
		if (Logging) {
			// Save .met file
			RmsThresPrev = Rec.Rms_Max;
			if (RmsThresPrevSync) {
				RmsThres = RmsThresPrev;
			}
			// Save returns the file prefix, and the metadata is written as that prefix plus
			// ".met".
			String NamePrefix = Rec.Save(0, AppKey, AppStartMs);
			SaveMeta(NamePrefix + ".met");
		}
	}

	void OnChangeRange()
	{
		// Dropping the validity flags makes the next Range_CheckAndCalculate recompute for the new
		// range.
		RngStats_ResetStats();
	}


	
	/**
	 * Rounds Scale to 1, 2 or 5 times a power of ten. For 2400 the loop leaves Scale 2.4 and Fract
	 * 1000, and 2.4 ≤ 3.5 gives 2000; 8 gives 10. Values below 10 skip the loop, so anything up to
	 * 1.5, zero and negatives included, returns 1.
	 */
	static int RmsScaleCorrect(float Scale)
	{
		int Fract = 1;
		while (Scale >= 10) {
			Scale /= 10;
			Fract *= 10;
		}
		return Scale <= 1.5f ? Fract * 1 :
			Scale <= 3.5f ? Fract * 2 :
			Scale <= 7.5f ? Fract * 5 :
			Fract * 10;
	}

	//
	// Statistics & Metrics
	//
	boolean
		m1Valid,
		m2Valid,
		m3Valid,
		m4Valid;

	
	static int GetMaxPos(EmgRecx Rec)
	{
		return Math.max(0, Rec.Dat_Read - 5);
	}
	

	/**
	 * Rounds the rate to the nearest multiple of 500, never below 1. For 998.7, round gives 999,
	 * (999 + 250) / 500 is 2, and the result is 1000. For 200, (200 + 250) / 500 is 0, so the
	 * result is 1.
	 */
	static int IntDps(float Dps)
	{
		return Math.max(1, ((Math.round(Dps) + 250) / 500) * 500);
	}
	
	/**
	 * Only acts while running; RngStats_Max tracks the record's live RMS maximum.
	 */
	void Update(EmgRecx Rec, float DeltaTime)
	{
		if (Running) {
			RngStats_Max = Rec.Rms_Max;
			if (Logging) {
				// DTC
				if (!EmgTestStartNotified) {
					// Notifies once, after 1000 samples are read and the elapsed seconds reach the
					// random start. The onset mark is then set at the newest sample.
					if ((Rec.Dat_Read >= 1000)
					  && (AIdex.mAppElapsedS >= EmgTestRandomStartS))
					{
						EmgTestStartNotified = true;
						EmgTestStartNotifyMs = System.currentTimeMillis();
						m2.Ons_Mark = Math.max(0, Rec.Dat_Read-1);
					}
				}
				else {
					// After notification, a mark still at zero (as Start leaves it) is placed at
					// the newest sample.
					if (m2.Ons_Mark == 0) {
						m2.Ons_Mark = Math.max(0, Rec.Dat_Read-1);
					}
				}
			}
		}
	}


	/**
	 * Shared shape of the metric holders: Reset clears the values, and uiValidate rewrites labels
	 * and returns whether any text changed.
	 */
	static abstract class MXClass
	{
		abstract void Reset();
		abstract boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef);
	}

	/**
	 * Holds the range mean, max, min and one-sample value that Range_CheckAndCalculate copies in.
	 */
	static class M1Class extends MXClass
	{
		float VarMean, VarMax, VarMin, VarOne;

		final AUiValue		uVarMean			= new AUiValue();
		final AUiValue		uVarMax				= new AUiValue();
		final AUiValue		uVarMin				= new AUiValue();
		final AUiValue		uVarOne				= new AUiValue();
		final AUiValue		uRangeX				= new AUiValue();
		final AUiValue		uRangeY				= new AUiValue();
		
		/**
		 * In range mode both ends are decoded from RefTs.RangeX and RangeY. Otherwise only the
		 * selection point is shown, and RangeY displays "- s".
		 */
		boolean uiValidateRanges(TS RefTs, float TotalSeconds)
		{
			boolean Updated = false;
			if (AIdex.mRangeMode) {
				float
					RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds),
					RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);
				if (!uRangeX.Check(RangeX)) {
					uRangeX.Text(String.format("%.1f s", RangeX));
					Updated = true;
				}
				if (!uRangeY.Check(RangeY)) {
					uRangeY.Text(String.format("%.1f s", RangeY));
					Updated = true;
				}
			}
			else {
				float
					RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);
				if (!uRangeX.Check(RangeX)) {
					uRangeX.Text(String.format("%.1f s", RangeX));
					Updated = true;
				}
				// -1 stands for no second end, so the placeholder is written only when the stored
				// check value differs.
				if (!uRangeY.Check(-1.0f)) {
					uRangeY.Text("- s");
					Updated = true;
				}
			}
			return Updated;
		}
		
		
		/**
		 * Each label's text is rewritten only when Check on its value returns false, and the
		 * result reports whether any label was.
		 */
		@Override
		boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef)
		{
			boolean Updated = false;
			
			if (!uVarMean.Check(VarMean)) {
				uVarMean.Text(String.format("%.1f ㎶", VarMean));
				Updated = true;
			}
			if (!uVarMax.Check(VarMax)) {
				uVarMax.Text(String.format("%.1f ㎶", VarMax));
				Updated = true;
			}
			if (!uVarMin.Check(VarMin)) {
				uVarMin.Text(String.format("%.1f ㎶", VarMin));
				Updated = true;
			}
			if (!uVarOne.Check(VarOne)) {
				uVarOne.Text(String.format("%.1f ㎶", VarOne));
				Updated = true;
			}

			if (uiValidateRanges(RefTs, TotalSeconds)) {
				Updated = true;
			}
			return Updated;
		}

		@Override
		void Reset()
		{
			VarOne = 0;
			VarMin = 0;
			VarMax = 0;
			VarMean = 0;
		}
	}

	/**
	 * Shows each value both in microvolts and as a percentage of the reference.
	 */
	static class M4Class extends M1Class
	{
		final AUiValue		uiCfgMvic				= new AUiValue();

		@Override
		boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef)
		{
			boolean Updated = false;
			
			// Same fallback as GetApplyMvic. With ThresRef 200 and VarMean 50 the label reads 50.0
			// and 25.0 %.
			ThresRef = (ThresRef >= 1) ? ThresRef : Math.max(1, VarMax);
			float InvApplyMvic = 1.0f / ThresRef;

			// Checks the ratio to the reference, so the label is also rewritten when the reference
			// changes.
			if (!uVarMean.Check(VarMean * InvApplyMvic)) {
				uVarMean.Text(String.format("%.1f ㎶\n%.1f %%", VarMean, (VarMean * 100.0f) / ThresRef));
				Updated = true;
			}
			if (!uVarMax.Check(VarMax * InvApplyMvic)) {
				uVarMax.Text(String.format("%.1f ㎶\n%.1f %%", VarMax, (VarMax * 100.0f) / ThresRef));
				Updated = true;
			}
			if (!uVarMin.Check(VarMin * InvApplyMvic)) {
				uVarMin.Text(String.format("%.1f ㎶\n%.1f %%", VarMin, (VarMin * 100.0f) / ThresRef));
				Updated = true;
			}
			if (!uVarOne.Check(VarOne * InvApplyMvic)) {
				uVarOne.Text(String.format("%.1f ㎶\n%.1f %%", VarOne, (VarOne * 100.0f) / ThresRef));
				Updated = true;
			}

			if (uiValidateRanges(RefTs, TotalSeconds)) {
				Updated = true;
			}
			
			if (!uiCfgMvic.Check(ThresRef)) {
				uiCfgMvic.Text(String.format("%.1f ㎶", ThresRef));
				Updated = true;
			}

			return Updated;
		}
	}

	static class M3Class extends M1Class
	{
		final float VarPercents[] = new float[Win_NumRatios];
		/**
		 * Five labels for the five VarPercents entries; the loop runs over VarPercents.length, so
		 * both arrays must keep the same length.
		 */
		final AUiValue uVarPercents[] = new AUiValue[] {
			new AUiValue(),
			new AUiValue(),
			new AUiValue(),
			new AUiValue(),
			new AUiValue()
		};

		@Override
		boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef)
		{
			boolean Updated = super.uiValidate(RefTs, TotalSeconds, ThresRef);

			for (int i = 0; i < VarPercents.length; ++i) {
				if (!uVarPercents[i].Check(VarPercents[i])) {
					uVarPercents[i].Text(String.format("%.1f s", VarPercents[i]));
					Updated = true;
				}
			}
			return Updated;
		}

		@Override
		void Reset()
		{
			super.Reset();
			Arrays.fill(VarPercents, 0);
		}
	}

	static class M2Class extends MXClass
	{
		float VarStmTime, VarRefMean, VarRefSd;
		int Ons_Mark, Ons_ActMark;

		static final int Ons_SdMulMin = 1;
		static final int Ons_SdMulMax = 5;
		static final int Ons_SdMulNum = Ons_SdMulMax - Ons_SdMulMin + 1;

		int CfgSd = 1;					// <- ( [Ons_SdMulMin .. Ons_SdMulMax] )
		/**
		 * Sized Ons_SdMulMax + 1 so the multipliers 1 to 5 index the arrays directly;
		 * Onset_Calculate never writes index 0.
		 */
		final float	VarRacTimes[] = new float[Ons_SdMulMax + 1];
		final int	Ons_OnsMarks[] = new int[Ons_SdMulMax + 1];

		final AUiValue
			uCfgSd = new AUiValue(),
			uVarRef = new AUiValue(),
			uVarStmTime = new AUiValue(),
			uVarDtc = new AUiValue(),
			uVarRacTime = new AUiValue();

		@Override
		boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef)
		{
			boolean Updated = false;
			
			if (!uCfgSd.Check(CfgSd)) {
				uCfgSd.Text(String.valueOf(CfgSd));
				Updated = true;
			}
			// Packs mean and SD into one number, so a single Check covers both.
			if (!uVarRef.Check(VarRefMean * 1000.0f + VarRefSd)) {
				uVarRef.Text(String.format("%.1f ± %.1f ㎶", VarRefMean, VarRefSd));
				Updated = true;
			}
			if (!uVarStmTime.Check(VarStmTime)) {
				uVarStmTime.Text(String.format("%.1f s", VarStmTime));
				Updated = true;
			}
			if (!uVarDtc.Check(VarRefMean * 1000.0f + VarRefSd * CfgSd)) {
				uVarDtc.Text(String.format("%.1f + %.1f ㎶", VarRefMean, VarRefSd * CfgSd));
				Updated = true;
			}
			// CfgSd indexes the array, so it must stay within 0 to 5.
			if (!uVarRacTime.Check(VarRacTimes[CfgSd])) {
				uVarRacTime.Text(String.format("%.1f s", VarRacTimes[CfgSd]));
				Updated = true;
			}
			return Updated;
		}

		/**
		 * Ons_Mark and CfgSd are left alone, so a loaded mark and setting survive a reset.
		 */
		@Override
		void Reset()
		{
			VarStmTime = 0;

			VarRefSd = 0;
			Arrays.fill(VarRacTimes, 0);
			VarRefSd = 0;
			VarRefMean = 0;
			Arrays.fill(Ons_OnsMarks, 0);
			Ons_ActMark = 0;
		}
	}

	/**
	 * Runs only when not running and m2 is not valid. It measures resting RMS from second 1 to
	 * second 4, then searches from the onset mark for activation. At _SoftDps 1000 the resting
	 * span is samples 1000 to 3999, clamped to the data. The SD is the population SD.
	 */
	private boolean Onset_Calculate(EmgRecx Rec)
	{
		if (!Running && !m2Valid) {
			synchronized (Rec.Dat_Sync) {
				int
					IntDps = Math.round(Rec._SoftDps);
	
				// A zero mark counts as unset and is moved to the last sample.
				if (m2.Ons_Mark == 0) {
					m2.Ons_Mark = Rec.Dat_Read - 1;
				}
	
				m2.VarStmTime = Rec.DataToTime(m2.Ons_Mark);
				
				int
					PosMax = Math.max(0, Rec.Dat_Read-1),
					Rest1 = Utils.ConstrainI(0, PosMax, IntDps * 1),
					Rest2 = Utils.ConstrainI(0, PosMax, IntDps * 4);
				// Resting Mean & SD
				{
					double Sum = 0;
					int i;
					for (i=Rest1; i < Rest2; ++i) {
						Sum += Rec.GetOneRms(i);
					}
					m2.VarRefMean = (float) (Sum / Math.max(1, Rest2 - Rest1));
					
					Sum = 0;
					for (i=Rest1; i < Rest2; ++i) {
						float Diff = Rec.GetOneRms(i) - m2.VarRefMean;
						Sum += (Diff * Diff);
					}
					m2.VarRefSd = (float) Math.sqrt(Sum / Math.max(1, Rest2 - Rest1));
				}
	
				// Activation Mark
				float
					ActDetectMin = m2.VarRefMean - (m2.VarRefSd * 1.5f),
					ActDetectMax = m2.VarRefMean + (m2.VarRefSd * 1.5f),
					Filtered = m2.VarRefMean;
				// Exponential filter (0.95 old, 0.05 new) starting one second before the mark; the
				// first filtered value outside mean ± 1.5 SD sets Ons_ActMark. If none leaves the
				// band, Ons_ActMark keeps its value.
				for (int i = Math.max(0, m2.Ons_Mark - IntDps); i < Rec.Dat_Read; ++i) {
					final float Damping = 0.95f;
					Filtered = Damping * Filtered + Rec.GetOneRms(i) * 0.05f;
					if ((Filtered <= ActDetectMin)
							|| (Filtered >= ActDetectMax))
					{
						m2.Ons_ActMark = i;
						break;
					}
				}
				// Onset Mark
				for (int SdFor = 1; SdFor <= M2Class.Ons_SdMulMax; ++SdFor) {
					float
						DetectMin = m2.VarRefMean - (m2.VarRefSd * SdFor),
						DetectMax = m2.VarRefMean + (m2.VarRefSd * SdFor);
					for (int i = Math.max(0, m2.Ons_Mark); i < Rec.Dat_Read; ++i) {
						float
							Rms = Rec.GetOneRms(i);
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

	final int Win_RatioIndices[] = new int[Win_NumRatios]; // 90%, 80%, 70%, 60%, 50%
	final float Win_RatioValues[] = new float[Win_NumRatios];	// 90%, 80%, 70%, 60%, 50%
	int Win_MaxIdx, Win_MinIdx;
	float Win_MaxVal, Win_MinVal;

	/**
	 * Runs only when not running and m3 is not valid. A ring buffer of WinSize samples (one second
	 * at IntDps) gives a moving average at each index. Pass one finds the window maximum and
	 * minimum. Pass two starts at the maximum and finds where the average first falls to 90, 80,
	 * 70, 60 and 50 percent of the min-to-max span.
	 */
	private boolean Window_Calculate(EmgRecx Rec)
	{
		if (!Running && !m3Valid) {
			synchronized (Rec.Dat_Sync) {
				final float WsfCps = 1.0f;
				
				int MaxPos = Math.max(0, Rec.Dat_Read-1);
				TS RefTs = RefTs();
				float SumV;
				int FindRatio;
				float FindValue;
				
				int
					r1 = RngStats_Idx1,
					r2 = RngStats_Idx2,
					WinSize = Math.max(1, Math.round(IntDps(Rec.Dps) *  WsfCps)),
					WinIdx = 0;
				float
					InvWinSize = 1.0f / WinSize;
				// A new buffer starts at zero, so until WinSize samples have entered, the averages
				// include the empty slots.
				float WinBuf[] = new float[WinSize];

				// Window range
				Win_MaxVal = 0;
				Win_MaxIdx = 0;
				Win_MinVal = Integer.MAX_VALUE;
				Win_MinIdx = 0;
				// RMS range
				float
					_Avr1_RefVal = 0,
					_Min = Integer.MAX_VALUE,
					_Max = -Integer.MAX_VALUE;
				double
					RmsSum = 0;
				for (int i=r1; i <= r2; ++i) {
					float Rms = Rec.GetOneRms(i);
					if (Rms < _Min) {
						_Min = Rms;
					}
					if (Rms > _Max) {
						_Max = Rms;
					}
					RmsSum += Rms;

					WinBuf[WinIdx] = Rms;
					WinIdx = (WinIdx + 1) % WinSize;
					SumV = 0;
					// Sums the whole buffer for every sample, so the cost is samples times
					// WinSize.
					for (int w=0; w < WinSize; ++w) {
						SumV += WinBuf[w];
					}
					final float Win = SumV * InvWinSize;
					if (Win > Win_MaxVal) {
						Win_MaxVal = Win;
						Win_MaxIdx = i;
					}
					if (Win < Win_MinVal) {
						Win_MinVal = Win;
						Win_MinIdx = i;
					}
				}
				// Range mean
				if (r1 <= r2) {
					_Avr1_RefVal = (float) (RmsSum / (r2 - r1 + 1));
				}
				// Win_Ratio
				Arrays.fill(Win_RatioIndices, 0);
				Arrays.fill(WinBuf, 0);
				WinIdx = 0;
				FindRatio = 90;
				// With minimum 10 and maximum 110, the 90 % target is 10 + 100 × 0.9 = 100.
				FindValue = Win_MinVal + ((Win_MaxVal - Win_MinVal) * FindRatio) / 100.0f;
				for (int i=r1, NumFound=0; i <= r2; ++i) {
					float
						Rms = Rec.GetOneRms(i);
					WinBuf[WinIdx] = Rms;
					WinIdx = (WinIdx + 1) % WinSize;
					// Samples before the maximum still fill the buffer, so the first checked
					// window holds real data.
					if (i < Win_MaxIdx) {
						continue;
					}
					SumV = 0;
					for (int w=0; w < WinSize; ++w) {
						SumV += WinBuf[w];
					}
					final float Win = SumV * InvWinSize;
					if (Win <= FindValue) {
						Win_RatioIndices[NumFound] = i;
							// Apply Window Range
						int
							MidIndex = Math.max(r1, Win_RatioIndices[NumFound] - WinSize / 2);
						Win_RatioIndices[NumFound] = MidIndex;
						Win_RatioValues[NumFound] = Win;
						
						m3.VarPercents[NumFound] = Rec.DataToTime(MidIndex);
						
						if (++NumFound >= Win_NumRatios) {
							break;
						}
						// Each hit lowers the target by 10 points, so the five slots fill in order
						// from 90 down to 50.
						FindRatio -= 10;
						FindValue = Win_MinVal + ((Win_MaxVal - Win_MinVal) * FindRatio) / 100.0f;
					}
				}
				// The maximum index is shifted back to its window centre in the same way.
				Win_MaxIdx = Math.max(r1, Win_MaxIdx - WinSize / 2);
				m3Valid = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs 2 to 60000 samples in the range; outside that FftArray is set to null.
	 */
	void Fft_Calculate(EmgRecx Rec)
	{
		if (!IsRunning()) {
			synchronized (Rec.Dat_Sync) {
				int
					r1 = RngStats_Idx1,
					r2 = RngStats_Idx2,
					NumSamps = r2 - r1 + 1;
				if ((NumSamps > 60000)
					|| (NumSamps < 2))
				{
					FftArray = null;
				}
				else {
					EmgFftFilter f =
						new EmgFftFilter(NumSamps);

					f.After_Data_Acquistion(Rec, 1.0f);
					
					// Output (0 .. 499)
					FftArray = new float[500];
					// Copies at most 500 values; if f.xp is shorter, the rest stay zero.
					System.arraycopy(f.xp, 0, FftArray, 0, Math.min(FftArray.length, f.xp.length));
				}
			}
		}
	}


	static final int
		Win_NumRatios = 5;
	
	/**
	 * Range stats are computed first, since the onset and window steps use RngStats_Idx1 and
	 * RngStats_Idx2. Other modes get only range stats. The result is true when anything was
	 * recalculated.
	 */
	boolean Range_CheckAndCalculate(EmgRecx Rec, int TestMode)
	{
		boolean
			Updated = false;

		if (!Running) {
			Updated = Range_Calculate(Rec);
			if (TestMode == TestMode_Onset) {
				if (Onset_Calculate(Rec)) {
					Updated = true;
				}
			}
			else if (TestMode == TestMode_Endur) {
				if (Window_Calculate(Rec)) {
					Updated = true;
				}
			}
		}

		return Updated;
	}

	float
		RngStats_Smp1, RngStats_Smp2,
		RngStats_Avr1Smp, RngStats_Avr2Smp,
		RngStats_Min, RngStats_Max, RngStats_Avr, RngStats_MinSmp, RngStats_MaxSmp;
	int
		RngStats_Idx1, RngStats_Idx2;
	
	
	void RngStats_ResetStats()
	{
		m1Valid = m2Valid = m3Valid = m4Valid = false;
		
		RngStats_Idx1 = RngStats_Idx2 = 0;
		RngStats_Smp1 = RngStats_Smp2 = RngStats_Avr1Smp = RngStats_Avr2Smp = 0;
		RngStats_MinSmp = RngStats_Min = RngStats_Max = RngStats_MaxSmp = RngStats_Avr = 0;
		// Statistics
		FftArray = null;

		for (MXClass M : AllMtdClazz) {
			M.Reset();
		}
	}

	/**
	 * Skipped while m1 and m4 are both valid. Selection mode uses one rounded point for both ends.
	 */
	private boolean Range_Calculate(EmgRecx Rec)
	{
		if (m1Valid && m4Valid) {
			return false;
		}

		synchronized (Rec.Dat_Sync) {
			int
				MaxIndex = Math.max(0, Rec.Dat_Read-1);
				TS
					RefTs = RefTs();
				int
					iMin, iMax;
				float
					One;

				// Calculate Range
				if (AIdex.mRangeMode) {
					RngStats_Smp1 = Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds()));
					RngStats_Smp2 = Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()));
				}
				else {
					RngStats_Smp1 = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
					RngStats_Smp2 = RngStats_Smp1;
				}

				// Clamp to the recorded data
				int
					r1 = Utils.ConstrainI(0, MaxIndex, Math.round(RngStats_Smp1)),
					r2 = Utils.ConstrainI(r1, MaxIndex, Math.round(RngStats_Smp2));
				RngStats_Idx1 = r1;
				RngStats_Idx2 = r2;
				int
					NumSamps = r2 - r1 + 1,
					iAvr1, iAvr2;

				// Min, etc
				iMin = iMax = r1;
				RngStats_Max = RngStats_Min = One = Rec.GetOneRms(r1);
				double
					Sum = 0;
				for (int i=r1; i <= r2; ++i) {
					One = Rec.GetOneRms(i);
					Sum += One;
					if (One > RngStats_Max) {RngStats_Max = One; iMax = i;}
					if (One < RngStats_Min) {RngStats_Min = One; iMin = i;}
				}
				RngStats_MaxSmp = iMax;
				RngStats_MinSmp = iMin;
				RngStats_Avr = (float) (Sum / NumSamps);
				
				// Between mean
				for (iAvr1 = r1; iAvr1 <= iMax; ++iAvr1) {
					if (Rec.GetOneRms(iAvr1) >= RngStats_Avr) {
						break;
					}
				}
				RngStats_Avr1Smp = iAvr1;
				for (iAvr2 = iMax; iAvr2 <= r2; ++iAvr2) {
					if (Rec.GetOneRms(iAvr2) <= RngStats_Avr) {
						break;
					}
				}
				RngStats_Avr2Smp = iAvr2;
				// VarMean
				m1.VarMean = m3.VarMean = m4.VarMean = RngStats_Avr;
				m1.VarMin = m3.VarMin = m4.VarMin = RngStats_Min;
				m1.VarMax = m3.VarMax = m4.VarMax = RngStats_Max;
				// After the loop One holds the sample at r2, which in selection mode is the
				// selected sample.
				m1.VarOne = m3.VarOne = m4.VarOne = One;
				
				// Clearing the FFT means it must be recomputed for the new range.
				FftArray = null;
				m1Valid = m4Valid = true;
				return true;
		}
	}

}
