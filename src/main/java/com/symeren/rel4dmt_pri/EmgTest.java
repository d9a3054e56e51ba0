/*
 * Runs an EMG test on top of ADocx. It starts and stops the recorder, saves and reloads
 * per-recording metadata as JSON, and, once the recording is stopped, derives results from the RMS
 * trace for the selected time range. Those results are range statistics, onset and reaction times,
 * fatigue-window percentages and an FFT. Each derived group is cached behind a valid flag
 * (m1Valid…m4Valid, FftArray) and is recomputed only after RngStats_ResetStats clears the flags on
 * load, start or range change. The result holders m1–m4 then push formatted values to their
 * AUiValue fields, updating text only when Check reports a change.
 */
package com.symeren.rel4dmt_pri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class EmgTest extends ADocx
{

	static final int  TestMode_Normal = 0;
	static final int  TestMode_Onset = 1;
	static final int  TestMode_Endur = 2;
	static final int  TestMode_Thres = 3;
	static final int  TestMode_Thres2 = 4;
	static final int  TestMode_Thres3 = 5;

	/**
	 * Display names indexed by mode value; five entries, so only modes 0 through 4 have a name.
	 */
	static final String[] TestMode_Names = new String[]{"Muscle Activity","Reaction Time","Fatigue Time","MVIC & %MVIC","RVC & %RVC"};

	static final int Win_NumRatios = 5;

	/**
	 * Reciprocal pair: StdCps is 1/StdDps.
	 */
	static final int StdDps = 1000;
	static final float StdCps = 0.001f;

	static final float __RawOffsetDef = 0.0f;
	static final float __RawScaleDef = 500.0f;
	static final int __RmsScaleDef = 100;

	static final int __FftScale10Def = 100;

	/**
	 * Bounds for RmsScale; RmsScaleCorrect rounds a free value to a 1-2-5 step within such a
	 * range.
	 */
	static final int RmsScaleMin = 2;
	static final int RmsScaleMax = 100000;



	boolean RawOffsetAuto = false;
	float RawScale =  __RawScaleDef;
	float RawOffset = __RawOffsetDef;
	int RmsScale = __RmsScaleDef;
	float RmsScaleUi = RmsScale;
	float RmsThres = 0;
	/**
	 * When set, RmsThres follows RmsThresPrev, the last recording's Rms_Max, after each load and
	 * each logged stop.
	 */
	boolean RmsThresPrevSync;

	float RmsThresPrev;
	int RmsThresScale = __RmsScaleDef;
	int FftScale10 = __FftScale10Def;


	final M1Class m1 = new M1Class();
	final M2Class m2 = new M2Class();
	final M3Class m3 = new M3Class();
	final M4Class m4 = new M4Class();
	/**
	 * Lets RngStats_ResetStats reset every result holder in one loop.
	 */
	final MXClass[] AllMtdClazz = new MXClass[]{m1,m2,m3,m4};
	boolean m1Valid,m2Valid,m3Valid,m4Valid;
	/**
	 * Sixteen entries persisted to and from the metadata file under keys "MvicArray[0]" to
	 * "MvicArray[15]".
	 */
	final float[] MvicArray = new float[16];
	/**
	 * RngStats_MinSmp and RngStats_MaxSmp hold sample indices stored as floats, not RMS values.
	 */
	float RngStats_Min,RngStats_Max, RngStats_MinSmp, RngStats_MaxSmp;
	float RngStats_Avr,RngStats_Avr1Smp,RngStats_Avr2Smp;
	float RngStats_Smp1,RngStats_Smp2;
	int RngStats_Idx1,RngStats_Idx2;

	float[] FftArray;

	int Win_MinIdx,Win_MaxIdx;
	float Win_MinVal,Win_MaxVal;
	final int[] Win_RatioIndices = new int[Win_NumRatios];
	final float[] Win_RatioValues = new float[Win_NumRatios];




	EmgTest(AConfData _Conf,int _AppKey)
	{
		super(TestMode_Normal,_Conf,_AppKey);
		RngStats_ResetStats();
	}

	/**
	 * A defined value of at least 1 wins; otherwise the recording's peak RMS, floored at 1, is
	 * used. For example, DefinedMvic 0 and Rms_Max 250 give 250, which keeps later divisions away
	 * from zero.
	 */
	float GetApplyMvic(EmgRecx Rec,float DefinedMvic)
	{
		return DefinedMvic>=1 ? DefinedMvic : Math.max(1,Rec.Rms_Max);
	}



	/**
	 * Writes the DocTs state, Ons_Mark, MvicArray and CfgSd as indented JSON, overwriting any
	 * existing file. Any exception is swallowed, and the stream is closed in finally whether or
	 * not writing succeeded.
	 */
	void SaveMeta(String Name)
	{

		File OutFile = GetUserFile(Name);
		FileOutputStream os = null;

		try
		{
			JSONObject J = new JSONObject();
			DocTs.Save(J);
			Utils.JsonPut(J, "Ons_Mark", m2.Ons_Mark);

			for (int i=0; i<MvicArray.length; i++) Utils.JsonPut(J, "MvicArray["+i+"]", MvicArray[i]);


			Utils.JsonPut(J, "CfgSd", m2.CfgSd);

			assert OutFile != null;
			os = new FileOutputStream(OutFile,false);
			os.write(J.toString(1).getBytes());
			os.flush();
		}
		catch (Exception e)
		{
			// nothing
		}
		finally
		{
			Utils.ForceClose(os);
		}
	}

	/**
	 * Reads back what SaveMeta wrote. Nothing happens if the file is absent, and parse or read
	 * errors are swallowed, leaving the current values in place.
	 */
	void LoadMeta(EmgRecx Rec, String Name)
	{

		File InFile = GetUserFile(Name);

		try
		{
			assert InFile != null;
			if (InFile.exists())
			{
				String JStr = Utils.ReadString(InFile);
				JSONObject J = new JSONObject(JStr);

				DocTs.Load(J);

				// Missing keys keep their current values.
				m2.Ons_Mark = Utils.JsonGetI32(J, "Ons_Mark",m2.Ons_Mark);

				for (int i=0; i<MvicArray.length; i++) MvicArray[i] = Utils.JsonGetF32(J, "MvicArray["+i+"]",MvicArray[i]);

				m2.CfgSd = Utils.JsonGetI32(J, "CfgSd", m2.CfgSd);
			}
		}
		catch (Exception e)
		{
			// nothing
		}
	}

	@Override
	void LoadData(ARecx _Rec, String Name)
	{
		super.LoadData(_Rec, Name);

		EmgRecx Rec = (EmgRecx)_Rec;

		Rec.Load(Name);

		DocTs.Reset(false);

		// Default stimulus mark: five seconds' worth of samples (rounded rate), capped at the last
		// sample. The metadata loaded next may override it.
		m2.Ons_Mark = Math.min(Rec.Dat_Read-1, IntDps(Rec.Dps)*5);

		// The metadata name is the data name up to its first '.' plus ".met", matching the prefix
		// that Stop passes to SaveMeta.
		LoadMeta(Rec, Name.substring(0, Name.indexOf('.'))+".met");
		RmsThresPrev = Rec.Rms_Max;

		if (RmsThresPrevSync)
		{
			RmsThres = RmsThresPrev;
		}

		// Cached results refer to the previous data, so they are cleared.
		RngStats_ResetStats();
	}

	@Override
	void Start(ARecx _Rec)
	{
		super.Start(_Rec);
		EmgRecx Rec = (EmgRecx)_Rec;

		DocTs.Reset(false);

		AppStartMs = System.currentTimeMillis();

		if (!Rec.IsRunning()) Rec.Start();

		RngStats_ResetStats();

		if (!IdexMode) EmgTestStart(AppKey);

		// Set after EmgTestStart so that Update places the mark once the start notification fires.
		m2.Ons_Mark = 0;
	}

	@Override
	void Stop(ARecx _Rec)
	{
		super.Stop(_Rec);
		EmgRecx Rec = (EmgRecx)_Rec;

		if (Rec.IsRunning()) Rec.Stop();

		// Only logged runs update the threshold reference and write the recording and its
		// metadata; the metadata shares the prefix that Rec.Save returns.
		if (Logging)
		{
			RmsThresPrev = Rec.Rms_Max;
			if (RmsThresPrevSync)
			{
				RmsThres = RmsThresPrev;
			}

			String NamePrefix = Rec.Save(0,AppKey, AppStartMs);

			SaveMeta(NamePrefix+".met");
		}
	}





	@Override
	void OnChangeRange()
	{
		RngStats_ResetStats();
	}





	/**
	 * Rounds up to a 1-2-5 step of the value's decade. For example, 250 divides down to 2.5 with
	 * Fract 100; 2.5 is at most 3.5, giving 200. A value of 8 gives 10, and values below 10 skip
	 * the loop.
	 */
	static int RmsScaleCorrect(float Scale)
	{
		int Fract = 1;

		while (Scale>=10)
		{
			Scale /= 10;
			Fract *= 10;
		}

		if (Scale<=1.5f) return Fract*1;
		else if (Scale<=3.5f) return Fract*2;
		else if (Scale<=7.5f) return Fract*5;
		else return Fract*10;
	}



	/**
	 * Last usable position, kept five samples back from the read count and never negative.
	 */
	static int GetMaxPos(EmgRecx Rec)
	{
		return Math.max(0,Rec.Dat_Read - 5);
	}



	/**
	 * Rounds a rate to the nearest multiple of 500, with a minimum of 1. For example, 1000.4 gives
	 * (1000+250)/500*500 = 1000, 760 gives 1000, and 100 gives 0, which becomes 1.
	 */
	static int IntDps(float Dps)
	{
		return Math.max(1, (Math.round(Dps)+250)/500*500);
	}



	void Update(EmgRecx Rec,float DeltaTime)
	{
		if (Running)
		{
			// While running, the displayed maximum tracks the recorder's peak live.
			RngStats_Max = Rec.Rms_Max;

			if (Logging)
			{
				if (!EmgTestStartNotified)
				{
					// The stimulus mark is placed once, after at least 1000 samples and the
					// randomized start delay have both passed. It is set to the newest sample
					// index.
					if ((Rec.Dat_Read >= 1000) && (AIdex.mAppElapsedS>= EmgTestRandomStartS))
					{
						EmgTestStartNotified = true;
						EmgTestStartNotifyMs = System.currentTimeMillis();
						m2.Ons_Mark = Math.max(0, Rec.Dat_Read -1);
					}
				}
				else if (m2.Ons_Mark == 0)
				{
					// Covers a notification that fired while Ons_Mark was still 0.
					m2.Ons_Mark = Math.max(0, Rec.Dat_Read -1);
				}
			}
		}
	}



	void RngStats_ResetStats()
	{
		// Clearing the valid flags forces Range_CheckAndCalculate to recompute everything on its
		// next call.
		m4Valid = m3Valid = m2Valid = m1Valid = false;

		RngStats_Smp2 = RngStats_Smp1 = 0;
		RngStats_Idx2 = RngStats_Idx1 = 0;
		RngStats_Min = RngStats_Max = RngStats_Avr1Smp = RngStats_Avr2Smp = RngStats_Avr = 0;
		RngStats_MinSmp = RngStats_MaxSmp = 0;

		FftArray = null;

		for (MXClass mc : AllMtdClazz) mc.Reset();
	}



	/**
	 * Onset detection runs once per reset, only when stopped. The baseline is the mean and
	 * population SD of RMS from 1 s to 4 s. For example, at 1000 samples per second that is
	 * samples 1000 through 3999, clamped to the data.
	 */
	private boolean Onset_Calculate(EmgRecx Rec)
	{
		if ((!Running) && (!m2Valid))
		{
			synchronized (Rec.Dat_Sync)
			{
				final int IntDps = Math.round(Rec._SoftDps);

				// A missing mark falls back to the last sample.
				if (m2.Ons_Mark == 0) m2.Ons_Mark = Rec.Dat_Read - 1;
				m2.VarStmTime = Rec.DataToTime(m2.Ons_Mark);

				final int PosMax = Math.max(0, Rec.Dat_Read - 1);

				final int Rest1 = Utils.ConstrainI(0,PosMax,  IntDps*1);
				final int Rest2 = Utils.ConstrainI(0,PosMax,  IntDps*4);

				double Sum;

				int i;
				Sum = 0;
				for (i=Rest1;i<Rest2;i++) Sum += Rec.GetOneRms(i);
				m2.VarRefMean = (float)(Sum/Math.max(1, Rest2-Rest1));

				Sum = 0; for (i=Rest1;i<Rest2;i++) {float Diff = Rec.GetOneRms(i)-m2.VarRefMean; Sum += Diff*Diff;}
				m2.VarRefSd = (float)Math.sqrt(Sum/Math.max(1, Rest2-Rest1));

				float IventTmpMin = m2.VarRefMean - m2.VarRefSd * 1.5f;
				float IventTmpMax = m2.VarRefMean + m2.VarRefSd * 1.5f;
				float Filtered = m2.VarRefMean;

				// A smoothed signal (5% new sample per step) starts at the baseline mean one
				// second before the mark. The first sample where it leaves mean ± 1.5 SD becomes
				// Ons_ActMark.
				for (i=Math.max(0,m2.Ons_Mark-IntDps);i<Rec.Dat_Read;i++) // stepback 1 sec.
				{
					Filtered = 0.95f*Filtered + 0.05f * Rec.GetOneRms(i);

					if ((Filtered <= IventTmpMin) || (Filtered >= IventTmpMax))
					{
						m2.Ons_ActMark = i;
						break;
					}
				}

				// For each multiplier k from 1 to 5, the first raw sample at or after the mark
				// outside mean ± k·SD is stored at index k. Its time relative to the mark is its
				// reaction time; when nothing crosses, the entry stays at its reset value.
				for (int SdFor=M2Class.Ons_SdMulMin;SdFor<=M2Class.Ons_SdMulMax;SdFor++)
				{
					float DetectMin = m2.VarRefMean - m2.VarRefSd * SdFor;
					float DetectMax = m2.VarRefMean + m2.VarRefSd * SdFor;

					for (i=Math.max(0,m2.Ons_Mark);i<Rec.Dat_Read;i++)
					{
						float Rms = Rec.GetOneRms(i);

						if ((Rms <= DetectMin) || (Rms >= DetectMax))
						{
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
	 * Fatigue analysis uses Range_Calculate's indices, so it must run after that method. WinSize
	 * is one second of samples at the rounded rate.
	 */
	private boolean Window_Calculate(EmgRecx Rec)
	{
		if ((!Running) && (!m3Valid)) synchronized (Rec.Dat_Sync)
		{
			final int DataLength = Math.max(0, Rec.Dat_Read - 1);

			RefTs();

			int r1 = RngStats_Idx1;
			int r2 = RngStats_Idx2;

			int WinSize = Math.max(1, Math.round(IntDps(Rec.Dps) * 1.0f));
			float InvWinSize = 1.0f / WinSize;
			// The ring buffer starts zeroed, so the averages for the first WinSize-1 samples
			// include those zeros.
			float[] WinBuf = new float[WinSize];
			int WinIdx = 0;

			Win_MaxVal = 0;
			Win_MinVal = Integer.MAX_VALUE;
			Win_MinIdx = Win_MaxIdx = 0;

			double RmsSum = 0;
			float RmsMin = Integer.MAX_VALUE;
			float RmsMax = Integer.MIN_VALUE;

			int i; for (i=r1;i<=r2;i++)
			{
				float Rms = Rec.GetOneRms(i);

				if (Rms<RmsMin) RmsMin = Rms;
				if (Rms>RmsMax) RmsMax = Rms;

				RmsSum += Rms;

				WinBuf[WinIdx] = Rms;
				WinIdx = (WinIdx+1)%WinSize;

				float Sum = 0;
				// The average is re-summed over the whole buffer at each sample, costing WinSize
				// additions per sample.
				for (int w=0; w<WinSize; w++) Sum += WinBuf[w];
				final float Win = Sum * InvWinSize;

				if (Win > Win_MaxVal) {Win_MaxVal = Win; Win_MaxIdx = i;}
				if (Win < Win_MinVal) {Win_MinVal = Win; Win_MinIdx = i;}
			}

			Arrays.fill(Win_RatioIndices, 0);
			Arrays.fill(WinBuf, 0);
			WinIdx = 0;
			// Search thresholds are 90, 80, 70, 60 and 50 percent of the way from the minimum to
			// the maximum window average. For example, with min 10 and max 110 the first is 100.
			int FindRatio = 90;
			float FindValue; {FindValue = Win_MinVal + (Win_MaxVal - Win_MinVal) * FindRatio / 100.0f;}
			int NumFound = 0;


			// after the maximum, record where the window average first drops to 90%, 80%, ... of its range
			for (i=r1;i<=r2;i++)
			{
				WinBuf[WinIdx] = Rec.GetOneRms(i);
				WinIdx = (WinIdx+1)%WinSize;

				if (i >= Win_MaxIdx)
				{
					float Sum = 0;
					for (int w=0; w<WinSize; w++) Sum += WinBuf[w];
					final float Win = Sum * InvWinSize;

					if (Win <= FindValue)
					{
						Win_RatioIndices[NumFound] = i;
						// Moves the hit back half a window toward the window's centre, clamped to
						// the range start.
						Win_RatioIndices[NumFound] = Math.max(r1, Win_RatioIndices[NumFound]-WinSize/2);
						Win_RatioValues[NumFound] = Win;

						m3.VarPercents[NumFound] = Rec.DataToTime(Win_RatioIndices[NumFound]);

						NumFound++;

						if (NumFound >= Win_NumRatios) break;

						FindRatio -= 10;
						FindValue = Win_MinVal + (Win_MaxVal - Win_MinVal) * FindRatio / 100.0f;
					}
				}
			}

			// Moves the maximum's position back half a window in the same way, after the search
			// has used the unshifted index.
			Win_MaxIdx = Math.max(r1, Win_MaxIdx-WinSize/2);

			m3Valid = true;

			return true;
		}

		return false;
	}



	void Fft_Calculate(EmgRecx Rec)
	{
		if (IsRunning()) return;

		synchronized (Rec.Dat_Sync)
		{
			int r1,r2; {r1 = RngStats_Idx1; r2 = RngStats_Idx2;}
			int NumSamps = r2-r1+1;

			// Fewer than 2 or more than 60000 samples yields no spectrum.
			if ((NumSamps > 60000) || (NumSamps<2)) {FftArray = null;return;}

			EmgFftFilter f = new EmgFftFilter(NumSamps);
			f.After_Data_Acquistion(Rec, 1.0f);
			FftArray = new float[500];
			// Keeps at most the first 500 values of the filter output.
			System.arraycopy(f.xp, 0, FftArray, 0, Math.min(FftArray.length, f.xp.length));
		}
	}



	boolean Range_CheckAndCalculate(EmgRecx Rec, int TestMode)
	{
		boolean Updated = false;

		if (Running) return false;

		// Updated is still false here, so Range_Calculate always runs. It must run first because
		// the onset and window passes depend on its results.
		Updated = Updated || Range_Calculate(Rec);

		if (TestMode == TestMode_Onset)
		{
			if (Onset_Calculate(Rec)) Updated = true;
		}

		else if (TestMode == TestMode_Endur)
		{
			if (Window_Calculate(Rec)) Updated = true;
		}

		return Updated;
	}



	/**
	 * Converts the time selection to clamped sample indices (an X–Y range in range mode, else a
	 * single point) and scans RMS for min, max and mean. It shares these values with m1, m3 and
	 * m4.
	 */
	private boolean Range_Calculate(EmgRecx Rec)
	{
		if (m1Valid && m4Valid) return false;

		synchronized (Rec.Dat_Sync)
		{
			final int DataLength = Math.max(0, Rec.Dat_Read - 1);

			final TS RefTs = RefTs();

			if (AIdex.mRangeMode)
			{
				 RngStats_Smp1 = Rec.TimeToData( TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds()));
				 RngStats_Smp2 = Rec.TimeToData( TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()));
			}
			else
			{
				RngStats_Smp1 = Math.round( Rec.TimeToData( TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
				RngStats_Smp2 = RngStats_Smp1;
			}

			int bn1 = Utils.ConstrainI(0, DataLength, Math.round(RngStats_Smp1));
			// The end index is constrained to be no smaller than the start, so the range has at
			// least one sample.
			int bn2 = Utils.ConstrainI(bn1, DataLength, Math.round(RngStats_Smp2));

			RngStats_Idx1 = bn1;
			RngStats_Idx2 = bn2;

			int NumSamps = bn2-bn1+1;
			float MinSmp;
			float MaxSmp;
			int MinIdx = bn1;
			int MaxIdx = bn1;
			double Sum = 0;

			MinSmp = MaxSmp = Rec.GetOneRms(bn1);
			float One = MinSmp;

			for (int i=bn1;i<=bn2;i++)
			{
				One = Rec.GetOneRms(i);
				Sum += One;

				if (One > MaxSmp) {MaxSmp  = One; MaxIdx = i;}
				if (One < MinSmp) {MinSmp  = One; MinIdx = i;}
			}

			RngStats_MaxSmp = MaxIdx;
			RngStats_MinSmp = MinIdx;
			RngStats_Min = MinSmp;
			RngStats_Max = MaxSmp;
			RngStats_Avr = (float)(Sum/NumSamps);

			// Avr1 is the first sample from the start up to the peak that reaches the mean; Avr2
			// is the first sample from the peak onward that falls to the mean. When there is no
			// such sample, each loop stops one past its bound.
			int Avr1Idx; for (Avr1Idx = bn1; Avr1Idx<=MaxIdx; Avr1Idx++) if (Rec.GetOneRms(Avr1Idx) >= RngStats_Avr) break;
			RngStats_Avr1Smp = Avr1Idx;
			int Avr2Idx; for (Avr2Idx = MaxIdx; Avr2Idx<=bn2; Avr2Idx++) if (Rec.GetOneRms(Avr2Idx) <= RngStats_Avr) break;
			RngStats_Avr2Smp = Avr2Idx;

			m1.VarMean = m3.VarMean = m4.VarMean = RngStats_Avr;
			m1.VarMin = m3.VarMin = m4.VarMin = RngStats_Min;
			m1.VarMax = m3.VarMax = m4.VarMax = RngStats_Max;
			// VarOne is the last sample scanned; in point mode it is the single selected sample.
			m1.VarOne = m3.VarOne = m4.VarOne = One;

			// The FFT depends on the range just computed, so it is invalidated.
			FftArray = null;
			m4Valid = m1Valid = true;

			return true;
		}
	}





	abstract static class MXClass
	{
		abstract void Reset();

		abstract boolean uiValidate(TS RefTs,float TotalSeconds, float ThresRef);

	}



	static class M1Class extends MXClass
	{
		final AUiValue uVarMean = new AUiValue();
		final AUiValue uVarMax = new AUiValue();
		final AUiValue uVarMin = new AUiValue();
		final AUiValue uVarOne = new AUiValue();
		float VarMax,VarMin,VarMean,VarOne;

		final AUiValue uRangeX = new AUiValue();
		final AUiValue uRangeY = new AUiValue();

		@Override
		void Reset()
		{
			VarOne = VarMin = VarMax = VarMean = 0;
		}

		/**
		 * In point mode only the selection time is shown; Y displays "- s" and uses -1 as its
		 * check key.
		 */
		boolean uiValidateRanges(TS RefTs,float TotalSeconds)
		{
			boolean Updated = false;

			if (AIdex.mRangeMode)
			{
				final float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds);
				final float RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);

				if (!uRangeX.Check(RangeX)) {uRangeX.Text(String.format("%.1f s", RangeX)); Updated = true;}
				if (!uRangeY.Check(RangeY)) {uRangeY.Text(String.format("%.1f s", RangeY)); Updated = true;}
			}
			else
			{
				final float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);

				if (!uRangeX.Check(RangeX)) {uRangeX.Text(String.format("%.1f s", RangeX)); Updated = true;}
				if (!uRangeY.Check(-1)) {uRangeY.Text("- s"); Updated = true;}
			}

			return Updated;
		}

		@Override
		boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef)
		{
			boolean Updated = false;
			if (!uVarMean.Check(VarMean)) {uVarMean.Text(String.format("%.1f \u33b6", VarMean)); Updated = true;}
			if (!uVarMax.Check(VarMax)) {uVarMax.Text(String.format("%.1f \u33b6", VarMax)); Updated = true;}
			if (!uVarMin.Check(VarMin)) {uVarMin.Text(String.format("%.1f \u33b6", VarMin)); Updated = true;}
			if (!uVarOne.Check(VarOne)) {uVarOne.Text(String.format("%.1f \u33b6", VarOne)); Updated = true;}
			if (uiValidateRanges(RefTs,TotalSeconds)) Updated = true;

			return Updated;
		}
	}

	static class M4Class extends M1Class
	{

		@Override
		boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef)
		{
			// Values are shown both raw and as a percentage of the reference. For example,
			// ThresRef 0 and VarMax 250 give a reference of 250, so VarMean 50 shows 20.0 %.
			// Checking the normalized values also refreshes the text when only the reference
			// changes.
			final float ApplyMvic = ThresRef>=1 ? ThresRef : Math.max(1,VarMax);
			final float Inv = 1.0f/ApplyMvic;

			boolean Updated = false;

			if (!uVarMean.Check(VarMean*Inv)) {uVarMean.Text(String.format("%.1f \u33b6\n%.1f %%",VarMean,100*VarMean/ApplyMvic)); Updated = true;}
			if (!uVarMax.Check(VarMax*Inv)) {uVarMax.Text(String.format("%.1f \u33b6\n%.1f %%",VarMax,100*VarMax/ApplyMvic)); Updated = true;}
			if (!uVarMin.Check(VarMin*Inv)) {uVarMin.Text(String.format("%.1f \u33b6\n%.1f %%",VarMin,100*VarMin/ApplyMvic)); Updated = true;}
			if (!uVarOne.Check(VarOne*Inv)) {uVarOne.Text(String.format("%.1f \u33b6\n%.1f %%",VarOne,100*VarOne/ApplyMvic)); Updated = true;}


			if (uiValidateRanges(RefTs,TotalSeconds)) Updated = true;

			if (!uiCfgMvic.Check(ApplyMvic)) {uiCfgMvic.Text(String.format("%.1f \u33b6",ApplyMvic)); Updated = true;}

			return Updated;
		}

		final AUiValue uiCfgMvic = new AUiValue();
	}


	static class M3Class extends M1Class
	{
		final float[] VarPercents = new float[Win_NumRatios];
		final AUiValue[] uVarPercents = new AUiValue[]{new AUiValue(),new AUiValue(),new AUiValue(),new AUiValue(),new AUiValue()};


		@Override
		boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef)
		{
			boolean Updated = super.uiValidate(RefTs,TotalSeconds,ThresRef);

			for (int i=0; i<VarPercents.length; i++) if (!uVarPercents[i].Check(VarPercents[i])) {uVarPercents[i].Text(String.format("%.1f s",VarPercents[i])); Updated = true;}

			return Updated;
		}

		@Override
		void Reset()
		{
			super.Reset();
			java.util.Arrays.fill(VarPercents,0);
		}
	}

	/**
	 * The onset-result arrays hold Ons_SdMulMax+1 entries so that multiplier k indexes them
	 * directly; index 0 goes unused by Onset_Calculate.
	 */
	static class M2Class extends MXClass
	{

		static final int Ons_SdMulMin = 1;
		static final int Ons_SdMulMax = 5;
		static final int Ons_SdMulNum = Ons_SdMulMax - Ons_SdMulMin + 1;

		/**
		 * Used directly as an index into VarRacTimes, so it must stay within 0 to Ons_SdMulMax,
		 * including values read from metadata.
		 */
		int CfgSd = 1;
		float VarRefMean,VarRefSd;
		final float[] VarRacTimes = new float[Ons_SdMulMax+1];
		final int[] Ons_OnsMarks = new int[Ons_SdMulMax+1];
		int Ons_ActMark;
		float VarStmTime;
		int Ons_Mark;


		@Override
		boolean uiValidate(TS RefTs, float TotalSeconds, float MvicRef)
		{
			boolean Updated = false;

			if (!uCfgSd.Check(CfgSd)) {uCfgSd.Text(String.valueOf(CfgSd)); Updated = true;}
			// The mean and SD are folded into one check key so that a change in either refreshes
			// the text.
			if (!uVarRef.Check(VarRefMean*1000 + VarRefSd)) {uVarRef.Text(String.format("%.1f \u00b1 %.1f \u33b6",VarRefMean,VarRefSd)); Updated = true;}
			if (!uVarStmTime.Check(VarStmTime)) {uVarStmTime.Text(String.format("%.1f s",VarStmTime)); Updated = true;}
			if (!uVarDtc.Check(VarRefMean*1000 + VarRefSd*CfgSd)) {uVarDtc.Text(String.format("%.1f + %.1f \u33b6",VarRefMean,VarRefSd*CfgSd)); Updated = true;}
			if (!uVarRacTime.Check(VarRacTimes[CfgSd])) {uVarRacTime.Text(String.format("%.1f s",VarRacTimes[CfgSd])); Updated = true;}

			return Updated;
		}

		@Override
		void Reset()
		{
			VarRefMean = VarRefSd = VarStmTime = 0;
			java.util.Arrays.fill(VarRacTimes,0);
			java.util.Arrays.fill(Ons_OnsMarks,0);
			Ons_ActMark = 0;
		}

		final AUiValue uCfgSd = new AUiValue();
		final AUiValue uVarRef = new AUiValue();
		final AUiValue uVarDtc = new AUiValue();
		final AUiValue uVarStmTime = new AUiValue();
		final AUiValue uVarRacTime = new AUiValue();
	}





}
