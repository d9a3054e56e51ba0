/*
 * Records two-sensor samples into a fixed-size float pool, where each row holds both sensor values
 * followed by their sum and difference. Update drains arrays queued by the device, subtracts the
 * calibration offsets, clamps the results to 0..400 and appends rows, dropping the oldest fifth
 * when the pool fills. Save writes a text file with a params line, the sampling interval, the
 * calibration line and then one line per row, and Load reads that same layout back. PoolBuf also
 * serves as the lock for PoolLen and the pool contents, and readers such as the test document lock
 * it too.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

class Pu2Recx extends ARecx {

	/**
	 * Test mode becomes 1 only when this is not an Idex build and PriMod is 3. Otherwise an unset
	 * value, read as -1, is replaced with 0, and any stored value is kept.
	 */
	Pu2Recx(MainActivity _Activity, int _IndexInArray, ADocx[] _MatchingDocs) {
		super(_Activity, 3, _IndexInArray, _MatchingDocs);
		if (!Config.IdexBuild && (AIdex.PriMod == 3))
			PutXpVal(XpPu2TestModeKey, 1);
		if (GetXpInt(XpPu2TestModeKey, -1) < 0)
			PutXpVal(XpPu2TestModeKey, 0);
		Reset();
	}

	//---------
	//Constants
	//---------

	static final int NumSensors = 2;
	/**
	 * Row stride: sensor 0 and sensor 1, then their sum at index 2 and their difference at index
	 * 3.
	 */
	static final int NumValues = NumSensors + 2;
	static final int StdDps = 4;
	static final float StdCps = 1f / 4;
	static final String XpPu2TestModeKey = "Pu2TestMode";
	static final String XpPuxUnitStrKey = "PuxUnitStr";

	//----
	//Xp
	//----

	String UnitStr() {
		String SavedUnitStr = GetXpString(XpPuxUnitStrKey);
		// A unit saved with the recording takes precedence, so a loaded file keeps its unit even
		// when a different device is connected.
		return (Utils.IsNullOrEmpty(SavedUnitStr)) ? ConnectedUnitStr() : SavedUnitStr;
	}

	String ConnectedUnitStr() {
		Pux_Dev Dev = (Pux_Dev) mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
		// Falls back to ㎜Hg when no device matches or the device reports no unit text.
		return ((Dev == null) || Utils.IsNullOrEmpty(Dev.UnitText)) ? "㎜Hg" : Dev.UnitText;
	}

	//-----
	@Override

	long TotalSamples() {
		return PoolLen;
	}

	//----
	//Stats
	//----

	int SamplingMs = 250;
	/**
	 * 10 hours times 36000 samples per hour gives 360000 rows, so PoolBuf holds 1440000 floats.
	 */
	static final int PoolCap =
		Math.max(10, 4) * //Hours of storage
		(1 * 3600 * (1000 / 100)); //Samples per hour at 10 samples per second

	/**
	 * 72000 rows are discarded each time the pool fills.
	 */
	static final int PoolCut = PoolCap / 5; //1/5 of the pool capacity
	final float[] NowValue = new float[NumValues];
	final float[] CalValue = new float[NumSensors];
	final float[] RawValue = new float[NumSensors];
	boolean NewSample;
	final float[] PoolBuf = new float[PoolCap * NumValues];
	int PoolLen;

	/**
	 * For example, values 120 and 80 store a sum of 200 and a difference of 40.
	 */
	static void CalcSumDif(float[] Buf, int Pos)
	{
		Buf[Pos + 2] = Buf[Pos + 0] + Buf[Pos + 1]; //Sum
		Buf[Pos + 3] = Buf[Pos + 0] - Buf[Pos + 1]; //Dif
	}

	void Load(String Name) {
		File InFile = ADocx.GetUserFile(Name);
		BufferedReader ir = null;
		try {
			synchronized (PoolBuf) {
				assert InFile != null;
				ir = new BufferedReader(new FileReader(InFile));
				int iLine = 0;

				PoolLen = 0;
				while (true) {
					String Line = ir.readLine();
					if (Line == null)
						break;
					Line = Line.trim();
					if (iLine == 0) {
						ImportParams(Line);
						// Publishes the stored test mode, floored at 0, for this recorder's slot.
						AIdex.PuxTypes[mIndexInArray] = Math.max(0, GetXpInt(XpPu2TestModeKey, -1));

						TLog.i("Pu2.Channel = " + mChannel);
					}
					else if (iLine == 1)
					{
						SamplingMs = Integer.parseInt(Line);
						TLog.i("Pu2.SamplingMs = " + SamplingMs);
					}
					else
					{
						String[] Values = Line.split("\\ ");
						int NumParse = Math.min(NumSensors, Values.length);
						if (iLine == 2) {
							for (int i = 0; i < NumParse; i++)
								CalValue[i] = Float.parseFloat(Values[i].trim());
							TLog.i("Pu2.CalValue = " + Arrays.toString(CalValue));
						} else {
							if (PoolLen < PoolCap) {
								for (int i = 0; i < NumParse; i++)
									PoolBuf[PoolLen * NumValues + i] = Float.parseFloat(Values[i].trim());
								CalcSumDif(PoolBuf, PoolLen * NumValues);
								PoolLen++;
							}
						}

					}
					iLine++;
				}
				ir.close();
				ir = null;
				// The first pool row becomes the current value. PoolBuf is not cleared here, so an
				// empty file leaves the old first row in place.
				System.arraycopy(PoolBuf, 0, NowValue, 0, NumValues);
				UpdateDpsInner(mSeconds);
			}
		} catch (Exception ex) {
			TLog.logException(ex);
		} finally {
			Utils.ForceClose(ir);
		}
	}

	/**
	 * Locale.US keeps '.' as the decimal separator, which Float.parseFloat in Load requires. For
	 * example, 12.345 becomes "12.35".
	 */
	private static String _Save_GenLine(float[] Values, int Pos, int Len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Len; i++) {
			float Val = Values[Pos + i];
			sb.append(String.format(Locale.US, "%.2f", Val));
			if (i < Len - 1)
				sb.append(' ');
		}
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Header lines are written in the order Load reads them. Write errors are logged, and the
	 * prefix is still returned.
	 */
	String Save(int AppMode, int AppKey, long AppStartMs) {
		String NamePrefix = ADocx.GetDevSavePrefix(3, AppMode, AppKey, AppStartMs, mChannel);
		File OutFile = ADocx.GetUserFile(NamePrefix + ".dat");
		BufferedOutputStream os = null;
		try {
			assert OutFile != null;
			os = new BufferedOutputStream(new FileOutputStream(OutFile, false));
			os.write(String.format("%s\r\n", ExportParams()).getBytes());
			os.write(String.format("%d\r\n", SamplingMs).getBytes());
			os.write(_Save_GenLine(CalValue, 0, NumSensors).getBytes());

			// The lock keeps Update from shifting rows while they are being written.
			synchronized (PoolBuf) {
				for (int i = 0; i < PoolLen; i++)
					os.write(_Save_GenLine(PoolBuf, i * NumValues, NumValues).getBytes());
			}
			os.flush();
		} catch (Exception ex) {
			TLog.logException(ex);
		} finally {
			Utils.ForceClose(os);
		}
		return NamePrefix;
	}

	void Reset() {
		synchronized (PoolBuf) {
			Arrays.fill(NowValue, 0f);
			Arrays.fill(PoolBuf, 0f);
			PoolLen = 0;
		}
	}

	@Override
	void Start() {
		Base_Dev _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
		if(_Dev!=null)
		_Dev.ClearQueue();

		Reset();
		SamplingMs = 250;
		PutXpVal(XpPuxUnitStrKey, ConnectedUnitStr());
		PutXpVal(XpPu2TestModeKey, AIdex.IsPuxTypePul(mIndexInArray) ? 1 : 0);
		super.Start();
	}

	/**
	 * The latest uncalibrated readings become zero offsets. For example, raw 12.5 stored here
	 * makes a later raw 112.5 record as 100.
	 */
	void Calibrate() {
		System.arraycopy(RawValue, 0, CalValue, 0, NumSensors);
	}

	/**
	 * Returns true when at least one queued sample was appended. NewSample reports the same thing
	 * to other code.
	 */
	boolean Update(Pux_Dev Pux) {
		NewSample = false;
		// Without a device, each sensor value takes a random step of up to ±5, clamped to 0..400.
		if (Config.NoDevice && (Pux != null))
		{
			for (int S = 0; S < NumSensors; S++) {
				Pux.Values[S] += (Math.random() * 10) - 5;
				if (Pux.Values[S] < 0)
					Pux.Values[S] = 0;
				else if (Pux.Values[S] > 400)
					Pux.Values[S] = 400;
			}
			CalcSumDif(Pux.Values, 0);
		}

		int NumProcessed = 0;
		if (mRunning && (Pux != null)) {
			while (Pux.AllValuesQueue.Size() > 0) {
				{
					float[] _Values;
					synchronized (Pux.AllValuesQueue) {
						_Values = (float[]) Pux.AllValuesQueue.Pop();
						// A null pop ends the drain even if Size still reported items.
						if (_Values == null)
							break;
						Utils.FloatArrays_Copy(_Values, NowValue);
					}
				}
				// RawValue keeps the readings before calibration, for use by Calibrate.
				System.arraycopy(NowValue, 0, RawValue, 0, NumSensors);

				for (int S = 0; S < NumSensors; S++) {
					NowValue[S] -= CalValue[S];
					NowValue[S] = Utils.ConstrainF(0, 400, NowValue[S]);
				}
				CalcSumDif(NowValue, 0);

				synchronized (PoolBuf) {
					// Once PoolLen reaches 359999, it drops to 287999, the remaining rows shift
					// down, and the append brings it to 288000.
					if (PoolLen + 1 >= PoolCap) {
						PoolLen -= PoolCut;
						System.arraycopy(PoolBuf, PoolCut * NumValues, PoolBuf, 0, PoolLen * NumValues);
					}
					System.arraycopy(NowValue, 0, PoolBuf, PoolLen * NumValues, NumValues);
					PoolLen++;
				}
				NewSample = true;
				NumProcessed++;
				// Seconds are PoolLen times the interval. For example, 400 rows at 250 ms give 100
				// s.
				TLog.v("PU2 Num=" + PoolLen + ", Secs=" + PoolLen * (SamplingMs / 1000.0f));
			}
		}
		return (NumProcessed > 0);
	}

}
