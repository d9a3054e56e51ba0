/*
 * Keeps running and range-based statistics (mean, max, min, latest value) for four channels of a
 * MonRecx recording: three angle channels stored as triples in PoolPra and one channel in PoolInc.
 * Update walks newly arrived samples under Rec.DataLock, using the CrawlRaw and CrawlInc cursors
 * to resume where it stopped. CalcAnalysisRangeStats recomputes stats over the selected time span
 * after OnChangeRange marks them invalid, but only while not running. Start and Stop drive the
 * recorder, and when logging, Stop writes DocTs to a ".met" JSON file. LoadData replays a saved
 * recording through Update, reloads that file and then computes the analysis stats.
 */
package com.symeren.rel4dmt_pri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class MonTest extends ADocx {
	final static int CalMode_Rst = 0;
	final static int CalMode_Cal = 1;
	final static int CalMode_Usr = 2;
	final static int CalMode_Num = 3;

	/**
	 * Holds one stat set for channels 0–3 plus cached UI text that UiValidate reformats only when
	 * a value changes.
	 */
	static class MonRangeValues {
		final static int StatType_Mean = 0;
		final static int StatType_Max = 1;
		final static int StatType_Min = 2;
		final static int StatType_One = 3;

		boolean Invalid;
		long Num;
		float OneSec;
		final float[] Mean = new float[4];
		final float[] Max = new float[4];
		final float[] Min = new float[4];
		final float[] One = new float[4];
		/**
		 * All aliases the four arrays so a StatType indexes it directly; for example StatType_Max
		 * (1) selects Max.
		 */
		final float[][] All = {Mean, Max, Min, One};
		final float[] MaxSec = new float[4];
		final float[] MinSec = new float[4];
		/**
		 * Each uX array has five entries: 0–3 are per-channel texts and 4 is the combined text of
		 * all four.
		 */
		final AUiValue[] uMean = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
		final AUiValue[] uMax = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
		final AUiValue[] uMin = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
		final AUiValue[] uOne = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
		final AUiValue[][] uAll = {uMean, uMax, uMin, uOne};
		final AUiValue uRangeX = new AUiValue();
		final AUiValue uRangeY = new AUiValue();
		final double[] Sum = new double[4];
		/**
		 * Seen marks channels that have had a sample, so the first sample sets both Max and Min
		 * despite their zeroed start.
		 */
		final boolean[] Seen = new boolean[4];

		MonRangeValues() {
			Reset();
		}

		int UiConvertRangeStatType(int StatType) {
			// Outside range mode every StatType maps to uAll.length-1, which is 3 (StatType_One).
			return (!AIdex.mRangeMode) ? (uAll.length - 1) : StatType;
		}

		AUiValue[] UiValidateAndGetValues(int StatType, TS RefTs, float TotalSeconds) {
			UiValidate(StatType, RefTs, TotalSeconds);
			return uAll[StatType];
		}

		void UiValidate(int StatType, TS RefTs, float TotalSeconds) {
			float[] Stat = All[StatType];
			AUiValue[] uStat = uAll[StatType];
			boolean UpdatedAny = false;
			for (int A=0; A<uStat.length; A++) {
				// Index 4 comes last, so it is rebuilt only after the loop has checked entries 0–3
				// and at least one of their texts changed.
				if (A == 4){
					if (UpdatedAny) {
						// Update the combined text for all axes
						uStat[A].Text(uStat[0].Text()+" "+uStat[1].Text()+" "+uStat[2].Text()+" "+uStat[3].Text());
					}
				}
				else {
					// Text is reformatted only when Check rejects the new value; for example 1.0
					// becomes "57.3 ˚".
					if (!uStat[A].Check(Stat[A])) {
						// Radians to degrees
						uStat[A].Text(String.format("%.1f \u02da", Stat[A]*57.29578f));
						UpdatedAny = true;
					}
				}
			}
			if (AIdex.mRangeMode) {
				float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds);
				float RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);
				if (!uRangeX.Check(RangeX)) {
					uRangeX.Text(String.format("%.1f s", RangeX));
				}
				if (!uRangeY.Check(RangeY)) {
					uRangeY.Text(String.format("%.1f s", RangeY));
				}
			}
			else {
				float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);
				if (!uRangeX.Check(RangeX)) {
					uRangeX.Text(String.format("%.1f s", RangeX));
				}
				// With a single selection there is no Y range, so -1.0f is checked and "- s" is
				// shown.
				if (!uRangeY.Check(-1.0f)) {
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
			Arrays.fill(Sum, 0f);
			Arrays.fill(Seen, false);
			// Invalid set to true makes the next CalcAnalysisRangeStats call recompute this set.
			Invalid = true;
		}
	}

	int AxisSel;
	int CalMode;
	/**
	 * CrawlInc and CrawlRaw are the indexes of the next unprocessed sample in PoolInc and in
	 * PoolPra (counted in triples).
	 */
	int CrawlInc;
	int CrawlRaw;
	int RangeViewMode;

	// Settings
	int SesDps = StdDps;
	int Cfg_Scl = 180;

	final static int StdDps = 25;
	final static float StdCps = 0.04f;

	// Stats
	MonRangeValues mTestValues = new MonRangeValues();
	MonRangeValues mAnalValues = new MonRangeValues();

	MonTest(AConfData Conf, int Key) {
		super(0x0, Conf, Key);
		Reset(true);
	}

	void SaveMeta(String Name) {
		File OutFile = GetUserFile(Name);
		FileOutputStream os = null;
		try {
			JSONObject J = new JSONObject();
			DocTs.Save(J);
			os = new FileOutputStream(OutFile, false);
			// Writes JSON indented by one space; any exception is ignored and the stream is closed
			// in finally.
			os.write(J.toString(1).getBytes());
			os.flush();
		}
		catch (Exception e) {
		}
		finally {
			Utils.ForceClose(os);
		}
	}

	void LoadMeta(MonRecx Rec, String Name) {
		File InFile = GetUserFile(Name);
		try {
			// The assert runs only with assertions enabled; if the file is absent, DocTs is left
			// unchanged, and read or parse errors are ignored.
			assert(InFile != null);
			if (InFile.exists()) {
				String JStr = Utils.ReadString(InFile);
				JSONObject J = new JSONObject(JStr);
				DocTs.Load(J);
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	void LoadData(ARecx _Rec, String Name) {
		super.LoadData(_Rec, Name);
		MonRecx Rec = (MonRecx)_Rec;
		Rec.Load(Name);
		AxisSel = Rec.GetXpInt("TestMonAxis", AxisSel);
		CalMode = Rec.GetXpInt("TestMonCalMode", CalMode_Rst);

		// Sync back the viewer options with what was recorded
		SesDps = Rec.GetEstimatedDps();
		// Whatever was read, CalMode ends as CalMode_Rst and the calibration lock is released for
		// the replay.
		CalMode = CalMode_Rst;
		Rec.LockCalibration = false;

		// Read all data from the file now
		Reset(false);
		DocTs.Reset(false);
		OnChangeRange();
		// PoolLen counts floats, three per sample; for example, a PoolLen of 300 replays 100
		// samples, and WalkMode true lets Update process them while not running.
		int NumSamples = Rec.PoolLen / 3;
		for (int i=0; i<NumSamples; i++) {
			Rec.Update(null, true, i);
			Update(Rec, true, i);
		}

		// Load also the "meta" configuration from the "met" file
		LoadMeta(Rec, Name.substring(0, Name.indexOf('.'))+".met");

		// Calc and freeze the analysis statistics as well
		CalcAnalysisRangeStats(Rec, mAnalValues);
	}

	void Reset(boolean Fully) {
		if (Fully) {
			AxisSel = 0;
		}
		CrawlInc = 0;
		CrawlRaw = 0;
		mTestValues.Reset();
		mAnalValues.Reset();
		if (Fully) {
			DocTs.Reset(true);
		}
	}

	void Invalidate() {
		AxisSel = -1;
		CrawlInc = 0;
		CrawlRaw = 0;
		mTestValues.Reset();
		mAnalValues.Reset();
	}

	@Override
	void Start(ARecx _Rec) {
		super.Start(_Rec);
		MonRecx Rec = (MonRecx)_Rec;
		Rec.PutXpVal("TestMonAxis", AxisSel);

		// Reset
		Reset(false);
		// AppStartMs is later passed to Rec.Save by Stop.
		AppStartMs = System.currentTimeMillis();
		DocTs.Reset(false);
		SesDps = StdDps;
		OnChangeRange();

		// Start the engine!
		if (!Rec.IsRunning()) {
			Rec.Start();
		}
	}

	@Override
	void Stop(ARecx _Rec) {
		super.Stop(_Rec);
		MonRecx Rec = (MonRecx)_Rec;
		if (Rec.IsRunning()) {
			Rec.Stop();
		}
		if (Logging) {
			Rec.PutXpVal("TestMonCalMode", CalMode);
			String NamePrefix = Rec.Save(0, AppKey, AppStartMs);
			SaveMeta(NamePrefix+".met");
		}
	}

	@Override
	void OnChangeRange() {
		mTestValues.Invalid = true;
		mAnalValues.Invalid = true;
	}

	void CalcAnalysisRangeStats(MonRecx Rec, MonRangeValues Values) {
		// Compute block stats
		if (Values.Invalid && !Running) {
			TS RefTs = RefTs();
			int AbstractPos;
			int AbstractEnd;
			// Single mode covers the one sample at Select; range mode covers RangeX through RangeY
			// inclusive, hence the +1.
			if (!AIdex.mRangeMode) {
				AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
				AbstractEnd = AbstractPos+1;
			}
			else {
				AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds())));
				AbstractEnd = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds())))+1;
			}
			// A negative start is clamped to 0, and an end before the start yields an empty span.
			AbstractPos = Math.max(0, AbstractPos);
			AbstractEnd = Math.max(AbstractPos, AbstractEnd);
			Values.Reset();
			boolean[] HasMax = new boolean[4];
			boolean[] HasMin = new boolean[4];
			final float[] Raw = new float[4];
			// Phase 0 fills channels 0–2 from PoolPra and phase 1 fills channel 3 from PoolInc up
			// to PoolIncSync; Num is incremented once per sample in each phase.
			for (int Phase=0; Phase<2; Phase++) {
				int CrawlPos, CrawlEnd;
				if (Phase == 0) {
					CrawlPos = AbstractPos;
					CrawlEnd = Math.min(Rec.PoolLen / 3, AbstractEnd);
				}
				else {
					CrawlPos = AbstractPos;
					CrawlEnd = Math.min(Rec.PoolIncValid() ? Rec.PoolIncSync : 0, AbstractEnd);
				}
				for (; CrawlPos<CrawlEnd; ++CrawlPos) {
					int APos, AEnd;
					if (Phase == 0) {
						APos = 0;
						AEnd = 3;
						System.arraycopy(Rec.PoolPra, CrawlPos*3, Raw, 0, 3);
					} else {
						APos = 3;
						AEnd = 4;
						Raw[3] = Rec.PoolInc[CrawlPos];
					}
					float NowSec = Rec.DataToTime(CrawlPos);
					Values.Num++;
					for (int A=APos; A<AEnd; A++) {
						// Channel remap: A=0 reads Raw[1], A=1 reads Raw[2], A=2 reads Raw[0], and
						// A=3 reads Raw[3].
						float Cur = Raw[(A < 3) ? ((A+1)%3) : A];
						if (!HasMax[A] || Cur > Values.Max[A]) {
							HasMax[A] = true;
							Values.Max[A] = Cur;
							Values.MaxSec[A] = NowSec;
						}
						if (!HasMin[A] || Cur < Values.Min[A]) {
							HasMin[A] = true;
							Values.Min[A] = Cur;
							Values.MinSec[A] = NowSec;
						}
						Values.Sum[A] += Cur;
						// Divides by the count of samples since the span start; for example, a
						// start of 10 and a position of 14 divide by 5.
						Values.Mean[A] = (float)(Values.Sum[A] / (CrawlPos-AbstractPos+1));
					}
					Values.OneSec = NowSec;
				}
			}
			// Copy last raw values, remapping the axis order
			Values.One[0] = Raw[1];
			Values.One[1] = Raw[2];
			Values.One[2] = Raw[0];
			Values.One[3] = Raw[3];
			Values.Invalid = false;
		}
	}

	/**
	 * CalMode_Rst zeroes UsrPra and applies it, and CalMode_Usr captures the current angles as the
	 * user angles; other values only set CalMode.
	 */
	void CalibrateEx(MonRecx Rec, int NewCalMode, boolean WithToast) {
		CalMode = NewCalMode;
		switch (CalMode) {
			case CalMode_Rst: {
				Rec.Uncalibrate();
				Arrays.fill(Rec.UsrPra, 0f);
				Rec.SetUserPrivateAngles(Rec.UsrPra);
				if (WithToast) {
					AToast.Show("Saved calibrations cleared and auto calibration enabled");
				}
				break;
			}
			case CalMode_Cal:
				Rec.Calibrate(true);
				if (WithToast) {
					AToast.Show("Posture zero point saved");
				}
				break;
			case CalMode_Usr: {
				Rec.GetPrivateAngles(Rec.UsrPra, false);
				Rec.SetUserPrivateAngles(Rec.UsrPra);
				if (WithToast) {
					AToast.Show("Starting angle saved");
				}
				break;
			}
		}
	}

	/**
	 * _Raw persists between calls, so channel 3's last PoolInc value survives calls that only
	 * advance phase 0.
	 */
	private final float[] _Raw = new float[4];
	void Update(MonRecx Rec, boolean WalkMode, int WalkIndex) {
		// Lock
		synchronized (Rec.DataLock) {
			final float[] Raw = _Raw;
			if (WalkMode || IsRunning()) {
				boolean AnyDataUpdated = false;
				for (int Phase=0; Phase<2; Phase++) {
					int CrawlPos, CrawlEnd;
					if (Phase == 0) {
						CrawlPos = CrawlRaw;
						CrawlEnd = Rec.PoolLen / 3;
					} else {
						CrawlPos = CrawlInc;
						CrawlEnd = Rec.PoolIncValid() ? Rec.PoolIncSync : 0;
					}
					for (; CrawlPos<CrawlEnd; ++CrawlPos) {
						AnyDataUpdated = true;
						int APos, AEnd;
						if (Phase == 0) {
							APos = 0;
							AEnd = 3;
							System.arraycopy(Rec.PoolPra, CrawlPos*3, Raw, 0, 3);
						} else {
							APos = 3;
							AEnd = 4;
							Raw[3] = Rec.PoolInc[CrawlPos];
						}
						float NowSec = Rec.DataToTime(CrawlPos);
						mTestValues.Num++;
						for (int A=APos; A<AEnd; A++) {
							float Cur = Raw[(A < 3) ? ((A+1)%3) : A];
							if (!mTestValues.Seen[A] || Cur > mTestValues.Max[A]) {
								mTestValues.Max[A] = Cur;
								mTestValues.MaxSec[A] = NowSec;
							}
							if (!mTestValues.Seen[A] || Cur < mTestValues.Min[A]) {
								mTestValues.Min[A] = Cur;
								mTestValues.MinSec[A] = NowSec;
							}
							mTestValues.Seen[A] = true;
							mTestValues.Sum[A] += Cur;
							// Divides by CrawlPos+1, the number of samples since the cursors were
							// reset to 0.
							mTestValues.Mean[A] = (float)(mTestValues.Sum[A] / (CrawlPos+1));
						}
						mTestValues.OneSec = NowSec;
					}
					// The cursors are stored, so the next call resumes at the first sample not yet
					// processed.
					if (Phase == 0) {
						CrawlRaw = CrawlPos;
					} else {
						CrawlInc = CrawlPos;
					}
				}
				if (AnyDataUpdated) {
					// Copy last raw values, remapping the axis order
					mTestValues.One[0] = Raw[1];
					mTestValues.One[1] = Raw[2];
					mTestValues.One[2] = Raw[0];
					mTestValues.One[3] = Raw[3];
				}
			}
		}
	}
}
