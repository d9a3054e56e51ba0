/*
 * Keeps mean, max, min and latest-value statistics over the recorder's pool rows. During a test
 * the statistics grow incrementally, and for analysis they are recomputed over a time range chosen
 * in RefTs. Update continues crawling from CrawlRaw, and CalcAnalysisRangeStats rebuilds a range
 * only when it is marked Invalid and no test is running. Pu2RangeValues holds the numbers and the
 * display texts formatted from them. Stop saves the recorder data plus a .met JSON file of DocTs,
 * and LoadData restores both and replays every row through Update.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class Pu2Test extends ADocx {

	//**********
	//*Entity
	//**********

	int PortSelTest = 2; //Port for test page
	int PortSelAnal = 0; //Port for data analysis page

	//---------
	//Constants
	//---------

	static class Pu2RangeValues {
		static final int StatType_Mean = 0;
		static final int StatType_Max = 1;
		static final int StatType_Min = 2;
		static final int StatType_One = 3;
		boolean Invalid;
		final float[] Mean = new float[Pu2Recx.NumValues];
		final float[] Max = new float[Pu2Recx.NumValues];
		final float[] Min = new float[Pu2Recx.NumValues];
		final float[] One = new float[Pu2Recx.NumValues];
		float OneSec; //Time of last value
		final float[][] All = {Mean, Max, Min, One};
		final float[] MaxSec = new float[Pu2Recx.NumValues];
		final float[] MinSec = new float[Pu2Recx.NumValues];
		final AUiValue[] uMean = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
		final AUiValue[] uMax = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
		final AUiValue[] uMin = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
		final AUiValue[] uOne = {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
		final AUiValue[][] uAll = {uMean, uMax, uMin, uOne};
		private boolean UnitStrChanged;
		private String UnitStr = "";
		final AUiValue uRangeX = new AUiValue();
		final AUiValue uRangeY = new AUiValue();

		Pu2RangeValues() {
			Reset();
		}

		int UiConvertRangeStatType(int StatType) {
			// Outside range mode this always returns 3 (StatType_One), so only the latest value is
			// shown.
			return (!AIdex.mRangeMode) ? (uAll.length - 1) : StatType;
		}

		AUiValue[] UiValidateAndGetValues(int StatType, TS RefTs, Pu2Recx Rec) {
			String _UnitStr = Rec.UnitStr();
			// A unit change forces every text to be rebuilt, even when the numbers are unchanged.
			if (!_UnitStr.equals(UnitStr)) {
				UnitStr = _UnitStr;
				UnitStrChanged = true;
			} else
				UnitStrChanged = false;
			UiValidate(StatType, RefTs, Rec);
			return uAll[StatType];
		}

		void UiValidate(int StatType, TS RefTs, Pu2Recx Rec) {

			float TotalSeconds = Rec.TotalSeconds();

			float[] Stat = All[StatType];
			AUiValue[] uStat = uAll[StatType];
			boolean UpdatedAny = false;
			for (int A = 0; A < uStat.length; A++) {
				// The combined line is rebuilt only when at least one of texts 0..3 was
				// reformatted in this pass.
				if (A == 4) { //One line
					if (UpdatedAny)
						uStat[A].Text(uStat[0].Text()
							+ " " + uStat[1].Text()
							+ " " + uStat[2].Text()
							+ " " + uStat[3].Text()
						);
				} else {
					// A text is reformatted when the unit changed or Check returns false for the
					// current value.
					if (UnitStrChanged || !uStat[A].Check(Stat[A])) {
						uStat[A].Text(String.format("%.1f " + UnitStr, Stat[A]));
						UpdatedAny = true;
					}
				}
			}

			if (AIdex.mRangeMode) {
				float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds);
				float RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);
				if (!uRangeX.Check(RangeX))
					uRangeX.Text(String.format("%.1f s", RangeX));
				if (!uRangeY.Check(RangeY))
					uRangeY.Text(String.format("%.1f s", RangeY));
			} else {
				// Without range mode only the selection point is shown. Y displays "- s", with -1
				// passed to Check.
				float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);
				if (!uRangeX.Check(RangeX))
					uRangeX.Text(String.format("%.1f s", RangeX));
				if (!uRangeY.Check(-1))
					uRangeY.Text("- s");
			}

		}

		//----

		final double[] Sum = new double[Pu2Recx.NumValues];

		void Reset() {
			Arrays.fill(Mean, 0f);
			Arrays.fill(Max, 0f);
			Arrays.fill(Min, 0f);
			Arrays.fill(One, 0f);
			Arrays.fill(MaxSec, 0f);
			Arrays.fill(MinSec, 0f);
			OneSec = 0f;
			Num = 0;
			Arrays.fill(Sum, 0d);
			// Invalid makes the next CalcAnalysisRangeStats recompute.
			Invalid = true;
		}

		long Num;

	}


	static final int NumSensors = 2;
	static final int NumValues = NumSensors + 2/*Sum,Dif*/;

	/**
	 * IdxAdd is 2 and IdxSub is 3, matching the sum and difference columns of Pu2Recx rows.
	 */
	static final int IdxAdd = NumSensors;
	static final int IdxSub = IdxAdd + 1;

	static final int StdDps = 4;
	static final float StdCps = 1f / 4;

	//--------
	//Commands
	//--------

	final static int _Cmd_Start = 40320000;
	final static int _Cmd_UpGrp = 40220000;
	final static int _Cmd_UpPort = 40220001;

	//-----
	//General
	//-----

	Pu2Test(AConfData Conf, int Key) {
		super(0, Conf, Key);
		Cfg_Scl = 200;
		Reset();
	}

	//*******
	//Session
	//*******

	Pu2Test(Pu2Test Other) {
		// Only Cfg_Scl is copied from Other, through From.
		super(Other.mDocType, Other.AppConf, Other.AppKey);
		From(Other);
	}

	/**
	 * Writes DocTs as JSON indented by one space. Any error is silently ignored.
	 */
	void SaveMeta(String Name) {
		File OutFile = ADocx.GetUserFile(Name);
		FileOutputStream os = null;
		try {
			JSONObject J = new JSONObject();
			DocTs.Save(J);
			os = new FileOutputStream(OutFile, false);
			os.write(J.toString(1).getBytes());
			os.flush();
		} catch (Exception ex) {
		} finally {
			Utils.ForceClose(os);
		}
	}

	/**
	 * A missing file leaves DocTs unchanged, and parse errors are ignored.
	 */
	void LoadMeta(Pu2Recx Rec, String Name) {
		File InFile = ADocx.GetUserFile(Name);
		try {
			assert InFile != null;
			if (InFile.exists()) {
				String JStr = Utils.ReadString(InFile);
				JSONObject J = new JSONObject(JStr);
				DocTs.Load(J);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	void LoadData(ARecx _Rec, String Name) {
		// The order matters. The pool is loaded first, Reset sets CrawlRaw to 0, and Update with
		// Crawling true replays every row even though no test is running. Name must contain a dot,
		// because everything from the first dot is replaced, so "a.dat" reads "a.met".
		super.LoadData(_Rec, Name);
		Pu2Recx Rec = (Pu2Recx) _Rec;
		Rec.Load(Name);
		Reset();
		Update(Rec, null, true);
		LoadMeta(Rec, Name.substring(0, Name.indexOf('.')) + ".met");
	}

	//-----
	@Override

	void Start(ARecx _Rec) {
		super.Start(_Rec);
		Pu2Recx Rec = (Pu2Recx) _Rec;
		// Crawled row times are measured from this start, and Stop uses it in the save prefix.
		AppStartMs = System.currentTimeMillis();
		Reset();
		if (!Rec.IsRunning())
			Rec.Start();
	}

	@Override
	void Stop(ARecx _Rec) {
		super.Stop(_Rec);
		Pu2Recx Rec = (Pu2Recx) _Rec;
		if (Rec.IsRunning())
			Rec.Stop();

		// Data and meta share the prefix returned by Save, which lets LoadData locate the .met
		// file.
		if (Logging) {
			String NamePrefix = Rec.Save(0, AppKey, AppStartMs);
			SaveMeta(NamePrefix + ".met");
		}
	}

	@Override
	void OnChangeRange() {
		// Both sets are recomputed the next time CalcAnalysisRangeStats runs.
		mTestValues.Invalid = true;
		mAnalValues.Invalid = true;
	}

	void CalcAnalysisRangeStats(Pu2Recx Rec, Pu2RangeValues Values) {

		// Does nothing while a test is running or while the cached stats are still valid.
		if (!Values.Invalid || Running) return;

		TS RefTs = RefTs();
		int AbstractPos, AbstractEnd;
		if (!AIdex.mRangeMode) {
			AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
			AbstractEnd = AbstractPos + 1;
		} else {
			AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds())));
			// The range covers rows X through Y inclusive. For example, rows 10 and 19 produce Pos
			// 10 and End 20, which is 10 rows.
			AbstractEnd = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()))) + 1;
		}
		// A negative start clamps to 0, and an end before the start yields an empty range.
		AbstractPos = Math.max(0, AbstractPos);
		AbstractEnd = Math.max(AbstractPos, AbstractEnd);

		Values.Reset();
		// HasMax and HasMin let the first row seed max and min, so negative differences are not
		// lost to the zero initial values.
		boolean[] HasMax = new boolean[Pu2Recx.NumValues];
		boolean[] HasMin = new boolean[Pu2Recx.NumValues];
		float[] Raw = new float[Pu2Recx.NumValues];
		{
			float NowSec;

			// The range is cut at PoolLen, so a selection past the data crawls nothing and every
			// stat stays 0.
			int CrawlEnd = Math.min(Rec.PoolLen, AbstractEnd);
			int CrawlPos = AbstractPos;
			for (; CrawlPos < CrawlEnd; CrawlPos++) {
				System.arraycopy(Rec.PoolBuf, CrawlPos * Pu2Recx.NumValues, Raw, 0, Pu2Recx.NumValues);
				Raw[IdxAdd] = Raw[0] + Raw[1]; //Calculated Add
				Raw[IdxSub] = Raw[0] - Raw[1]; //Calculated Dif
				NowSec = Rec.DataToTime(CrawlPos);

				Values.Num++;
				for (int A = 0; A < Raw.length; A++) {
					float Cur = Raw[A];
					if (!HasMax[A] || (Cur > Values.Max[A])) {
						HasMax[A] = true;
						Values.Max[A] = Cur;
						Values.MaxSec[A] = NowSec;
					}
					if (!HasMin[A] || (Cur < Values.Min[A])) {
						HasMin[A] = true;
						Values.Min[A] = Cur;
						Values.MinSec[A] = NowSec;
					}
					Values.Sum[A] += Cur;
					Values.Mean[A] = (float) (Values.Sum[A] / Values.Num);
				}
				Values.OneSec = NowSec;
			}

			// One takes the last crawled row, or zeros when no row was crawled.
			System.arraycopy(Raw, 0, Values.One, 0, Pu2Recx.NumValues);
		}
		Values.Invalid = false;
	}

	//------
	//Values
	//------

	Pu2RangeValues mTestValues = new Pu2RangeValues();
	Pu2RangeValues mAnalValues = new Pu2RangeValues();

	int mDragCmd = -1;

	void Reset() {
		mTestValues.Reset();
		mAnalValues.Reset();
		// Setting CrawlRaw to 0 makes the next Update recount from the first pool row.
		CrawlRaw = 0;
		OnChangeRange();
	}

	/**
	 * Index of the next pool row that Update will fold into mTestValues.
	 */
	int CrawlRaw;
	final float[] _Raw = new float[Pu2Recx.NumValues];

	int Cfg_Scl;

	void From(Pu2Test Other) {
		Cfg_Scl = Other.Cfg_Scl;
	}

	void Invalidate() {
		// -1 marks the scale as unset, and From copies it to other documents.
		Cfg_Scl = -1;
		mTestValues.Reset();
		mAnalValues.Reset();
	}

	void Update(Pu2Recx Rec, Pux_Dev Pux, boolean Crawling) {
		synchronized (Rec.PoolBuf) {
			boolean AnyDataUpdated;
			float[] Raw = _Raw;

			// Runs only when the pool has rows and either a replay was requested or a test is
			// running.
			if ((Rec.PoolLen > 0) && (Crawling || IsRunning())) {
				AnyDataUpdated = false;

				float NowSec;
				long NowMs;
				int CrawlEnd = Rec.PoolLen;
				// Capping at PoolLen keeps the crawl inside the pool after Pu2Recx discards rows.
				int CrawlPos = Math.min(CrawlRaw, Rec.PoolLen);
				for (; CrawlPos < CrawlEnd; CrawlPos++) {
					AnyDataUpdated = true;
					System.arraycopy(Rec.PoolBuf, CrawlPos * Pu2Recx.NumValues, Raw, 0, Pu2Recx.NumValues);
					Raw[IdxAdd] = Raw[0] + Raw[1]; //Calculated Add
					Raw[IdxSub] = Raw[0] - Raw[1]; //Calculated Dif
					NowMs = AppStartMs + (Rec.SamplingMs * CrawlPos);
					// AppStartMs cancels out, so row 8 at 250 ms gives 2.0 s.
					NowSec = (NowMs - AppStartMs) / 1000f;

					mTestValues.Num++;
					for (int A = 0; A < Raw.length; A++) {
						float Cur = Raw[A];
						// The first row after Reset seeds Max and Min, so negative values are kept.
						if ((mTestValues.Num == 1) || (Cur > mTestValues.Max[A])) {
							mTestValues.Max[A] = Cur;
							mTestValues.MaxSec[A] = NowSec;
						}
						if ((mTestValues.Num == 1) || (Cur < mTestValues.Min[A])) {
							mTestValues.Min[A] = Cur;
							mTestValues.MinSec[A] = NowSec;
						}
						mTestValues.Sum[A] += Cur;
						mTestValues.Mean[A] = (float) (mTestValues.Sum[A] / mTestValues.Num);
					}
					mTestValues.OneSec = NowSec;
				}

				// Saving the stop position means the next call starts with the first row not yet
				// counted.
				CrawlRaw = CrawlPos;
				if (AnyDataUpdated) {
					System.arraycopy(Raw, 0, mTestValues.One, 0, Pu2Recx.NumValues);
				}
			}
		}
	}

}
