/*
 * Records one motion sensor's orientation stream into parallel float pools, three floats per
 * sample: raw Euler angles, calibrated orientation, private angles, plus one inclination value per
 * sample measured against a partner channel. Update drains the device's Euler queue under
 * DataLock. It maps each sample through the axis order in CalTrf and the RotCal zero, and stores
 * the results. PoolLen advances only while running, so when stopped the newest sample keeps
 * overwriting one slot. Calibrate runs when recording starts and Uncalibrate when it stops. Load
 * and Save exchange a text file with a parameter line, a timing line, CalTrf, NulOri, then six
 * values per sample, and readers sample the pools through GetSafeDataAt.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

/*
SenOri:
	0	Yaw
	1	Pitch
	2	Roll
*/

class MonRecx extends ARecx {
	/**
	 * Selectors for GetSafeDataAt: raw sensor pool, calibrated pool or private-angle pool.
	 */
	static final int GetDataType_Sen = 0;
	static final int GetDataType_Cal = 1;
	static final int GetDataType_Pra = 2;

	static final int JointNeck = 0;
	static final int JointWaist = 1;
	static final int JointShoul = 2;
	static final int JointElbow = 3;
	static final int JointWrist = 4;
	static final int JointHip = 5;
	static final int JointKnee = 6;
	static final int JointAnkle = 7;
	/**
	 * Indexed by the Joint constants above, in the same order.
	 */
	static final String[] JointNames = {"Neck", "Waist", "Shoulder", "Elbow", "Wrist", "Hip", "Knee", "Ankle"};

	static final int PivotFlxP = 0;
	static final int PivotAbdR = 1;
	static final int PivotInrY = 2;
	static final int PivotInvY = 3;
	static final int PivotLatR = 4;
	static final int PivotSupY = 5;
	/**
	 * Indexed by the Pivot constants above, in the same order.
	 */
	static final String[] PivotNames = {"flexion-extension", "abduction-adduction", "in-rotation-ex-rotation",
		"inversion-eversion", "lateral bending", "supination-pronation"};

	//axis vector indices
	static final int XP = 0;
	/**
	 * Row indices into SenDir and CalDir; the first three are positive axis directions and the
	 * last three their negatives.
	 */
	static final int YP = 1;
	static final int ZP = 2;
	static final int XN = 3;
	static final int YN = 4;
	static final int ZN = 5;

	/**
	 * Guards the pools, PoolLen, calibration state and TmpMat, which Update, Save, readers and
	 * calibration share.
	 */
	final Object DataLock = new Object();

	final float[] SenOri = new float[3];
	/**
	 * Six axis direction vectors of the sensor, one per XP..ZN row, regenerated from SenOri for
	 * each sample.
	 */
	final float[][] SenDir = new float[6][3];
	/**
	 * Zero orientation from the last Calibrate or Load; Save writes it and Load feeds it back to
	 * RotCal.
	 */
	final float[] NulOri = new float[3];
	final RotationCalibrator RotCal;

	/**
	 * Rows of SenDir used as vertical, first and second horizontal axes when building the
	 * calibrated matrix.
	 */
	final int[] CalTrf = new int[3];
	final float[] CalOri = new float[3];
	final float[][] CalDir = new float[6][3];
	final float[] CalPra = new float[3];

	/**
	 * User offsets that GetPrivateAngles subtracts; UsrPraValid is false when all of them are
	 * about zero.
	 */
	final float[] UsrPra = new float[3];
	boolean UsrPraValid;

	static final float StdCps = 0.04f; //4%
	final static int StdDps = 25;
	/**
	 * Capacity in floats: 25 samples per second × 3 × 36000 seconds = 2,700,000 floats, ten hours
	 * at that rate.
	 */
	final static int PoolCap = Math.max(10, StdDps) * 3 * 36000;
	/**
	 * 540,000 floats, one fifth of the cap, dropped from the front when the cap is hit.
	 */
	final static int PoolTrim = PoolCap / 5;
	/**
	 * 25 × 3 × 60 = 4500 floats, the starting size of each pool.
	 */
	final static int PoolCapMin = Math.max(10, StdDps) * 3 * 60; //1 min
	float[] PoolSen = new float[PoolCapMin]; //raw sensor orientations
	float[] PoolCal = new float[PoolCapMin]; //calculated orientations
	float[] PoolPra = new float[PoolCapMin]; //calculated private angles
	float[] PoolInc = new float[PoolCapMin / 3]; //inclinations from base
	/**
	 * Measured in floats, not samples, so it is always a multiple of 3.
	 */
	int PoolLen;
	/**
	 * Floats dropped by trimming; PoolLenSum counts every float recorded, so their difference
	 * equals PoolLen.
	 */
	long PoolCutSum;
	long PoolLenSum;
	/**
	 * Next PoolInc index to compute, so Ia2_CalculateAvailable resumes where it stopped.
	 */
	int PoolIncSync; //last synced position
	/**
	 * Device tick of the first pooled sample, -1 until one arrives; used to pair samples with the
	 * partner channel.
	 */
	int DataTick;
	/**
	 * BegMs equal to EndMs means recording has not stopped, which Save and GetEstimatedDps both
	 * check.
	 */
	long BegMs;
	long EndMs;

	boolean LockCalibration;

	float Ia2_Azimuth;
	float Ia2_AzimuthReal;
	int Ia2_BaseIndexThis;
	int Ia2_BaseIndexThat;
	final float[] Ia2_Vec2InCoords1Base;
	final float[] Ia2_Vec2InCoords1;
	final float[] Ia2_Vec2InCoords2;
	private final float[] TmpMat = new float[16];
	private final float[] TmpOri = new float[3];
	private final float[] IncVec1 = new float[3];
	private final float[] IncVec2 = new float[3];

	MonRecx(MainActivity _Activity, boolean MpuFlipped, int _IndexInArray, ADocx[] _MatchingDocs) {
		super(_Activity, 1, _IndexInArray, _MatchingDocs);
		RotCal = new RotationCalibrator();
		Ia2_Vec2InCoords1Base = new float[]{0.0f, 0.0f, 0.0f};
		Ia2_Vec2InCoords1 = new float[]{0.0f, 0.0f, 0.0f};
		Ia2_Vec2InCoords2 = new float[]{0.0f, 0.0f, 0.0f};
		this.MpuFlipped = MpuFlipped;
		Reset();
	}

	/**
	 * Inclination is computed only when the TestMonInclChnl parameter names a partner channel,
	 * which means a value of 0 or more.
	 */
	boolean PoolIncValid() {
		return (GetXpInt("TestMonInclChnl", -1) >= 0);
	}

	@Override
	long TotalSamples() {
		return PoolLen / 3;
	}

	/**
	 * Picks whichever of 25 or 10 samples per second the measured rate is closer to, with ties
	 * going to 25. For example, 1000 samples over 50 s gives 20, which is 5 from 25 and 10 from
	 * 10, so the result is 25.
	 */
	int GetEstimatedDps() {
		int Dps = 0;
		if (BegMs >= EndMs)
			Dps = StdDps;
		else {
			// PoolLen / 3 is integer division, so the sample count is truncated before it is
			// divided by the elapsed seconds.
			int RobustDps = Math.round(PoolLen / 3 / ((EndMs - BegMs) / 1000.0f));
			if (Math.abs(RobustDps - StdDps) <= Math.abs(RobustDps - 10))
				Dps = StdDps;
			else
				Dps = 10;
		}
		return Dps;
	}

	void Load(String Name) {
		PoolReset();
		File InFile = ADocx.GetUserFile(Name);
		BufferedReader reader = null;
		try {
			assert InFile != null;
			reader = new BufferedReader(new FileReader(InFile)); //throws FileNotFoundException

			LockCalibration = false;
			PoolLen = 0;
			for (int i = 0;;) {
				String Line = reader.readLine();
				if (Line == null)
					break;
				Line = Line.trim();
				if (i == 0) {
					ImportParams(Line);
					int Ch2 = GetXpInt("TestMonInclChnl", -1);
					// A partner channel stored on the other side of the real/virtual boundary is
					// moved by NumRealChnls onto this channel's side. For example, with 4 real
					// channels, virtual channel 5 turns a stored partner of 1 into 5.
					if (Ch2 >= 0) {
						int NumRealChnls = AViewIdex.This.mConf.mNumChns[1];
						boolean IsThisVirtual = (mChannel >= NumRealChnls), IsThatVirtual = (Ch2 >= NumRealChnls);
						if (IsThisVirtual != IsThatVirtual) {
							if (IsThisVirtual)
								Ch2 += NumRealChnls;
							else
								Ch2 -= NumRealChnls;
							PutXpVal("TestMonInclChnl", Ch2);
						}
					}
					for (int A = 0; A < 3; ++A) {
						// Angles are stored as integer thousandths, so 1571 loads as 1.571 rad.
						int IntAngle = GetXpInt("DataMonUsrPra." + A, 0);
						UsrPra[A] = IntAngle / 1000.0f;
					}
					SetUserPrivateAngles(UsrPra);
					Ia2_Azimuth = GetXpInt("DataMonAzimuth", 0) / 1000.0f;
					TLog.i("Mon.Channel = " + mChannel);
				} else if (i == 1) {
					String[] Values = Line.split(" ");
					BegMs = Long.parseLong(Values[0].trim());
					EndMs = Long.parseLong(Values[1].trim());
					PoolLenSum = Long.parseLong(Values[2].trim());
					TLog.i("Mon.BegMs = " + BegMs);
					TLog.i("Mon.EndMs = " + EndMs);
					TLog.i("Mon.PoolLenSum = " + PoolLenSum);
				} else if (i == 2) {
					String[] Values = Line.split(" ");
					for (int A = 0; A < 3; ++A)
						CalTrf[A] = Integer.parseInt(Values[A].trim());
					TLog.i("Mon.CalTrf = " + Arrays.toString(CalTrf));
				} else if (i == 3) {
					String[] Values = Line.split(" ");
					for (int A = 0; A < 3; ++A)
						NulOri[A] = Float.parseFloat(Values[A].trim());
					TLog.i("Mon.NulOri = " + Arrays.toString(NulOri));
				} else {
					String[] Values = Line.split(" ");
					if (PoolLen < PoolCap) { //lines beyond the pool capacity are skipped
						PoolEnsureSpace(3);
						for (int A = 0; A < 3; ++A)
							PoolSen[PoolLen + A] = Float.parseFloat(Values[A + 0].trim());
						for (int A = 0; A < 3; ++A)
							PoolCal[PoolLen + A] = Float.parseFloat(Values[A + 3].trim());
						PoolLen += 3;
					}
				}
				++i;
			}
			reader.close();
			reader = null;

			// PoolLenSum includes samples that were trimmed before saving or skipped past PoolCap
			// on load, so this restores the dropped count.
			PoolCutSum = PoolLenSum - PoolLen;

			float[] Mat = TmpMat;
			MonUtils.GetRotationMatrixFromOrientation(NulOri[0], NulOri[1], NulOri[2], Mat);
			RotCal.UpdateZero(NulOri[0], NulOri[1], NulOri[2]);
			UpdateDpsInner(mSeconds);
		} catch (Exception ex) {
			TLog.logException(ex);
		} finally {
			Utils.ForceClose(reader);
		}
	}

	/**
	 * Returns the file name prefix even when writing failed, since exceptions are only logged.
	 */
	String Save(int AppMode, int AppKey, long AppStartMs) {
		String NamePrefix = ADocx.GetDevSavePrefix(1, AppMode, AppKey, AppStartMs, mChannel);
		File OutFile = ADocx.GetUserFile(NamePrefix + ".dat");
		BufferedOutputStream os = null;
		try {
			assert OutFile != null;
			os = new BufferedOutputStream(new FileOutputStream(OutFile, false)); //throws FileNotFoundException

			// The angles go into the parameters before ExportParams so that they are included in
			// the first line.
			PutXpVal("DataMonAzimuth", Math.round(Ia2_Azimuth * 1000.0f));
			for (int A = 0; A < 3; ++A) {
				int IntAngle = Math.round(UsrPra[A] * 1000.0f);
				PutXpVal("DataMonUsrPra." + A, IntAngle);
			}
			os.write(String.format("%s\r\n", ExportParams()).getBytes());

			// A recording that never stopped has BegMs equal to EndMs, so the current time is
			// written as its end.
			long Ms1 = BegMs, Ms2 = (BegMs == EndMs ? System.currentTimeMillis() : EndMs);
			os.write(String.format("%d %d %d\r\n", Ms1, Ms2, PoolLenSum).getBytes());
			os.write(String.format("%d %d %d\r\n", CalTrf[0], CalTrf[1], CalTrf[2]).getBytes());
			// Locale.US forces '.' decimals, which Float.parseFloat in Load requires.
			os.write(String.format(Locale.US, "%.2f %.2f %.2f\r\n", NulOri[0], NulOri[1], NulOri[2]).getBytes());
			// The pools are held under DataLock so Update cannot move or trim them during the
			// write.
			synchronized (DataLock) {
				for (int i = 0; i < PoolLen; i += 3) {
					byte[] StrBuf = String.format(Locale.US, "%.2f %.2f %.2f %.2f %.2f %.2f\r\n",
						PoolSen[i + 0], PoolSen[i + 1], PoolSen[i + 2],
						PoolCal[i + 0], PoolCal[i + 1], PoolCal[i + 2]
					).getBytes();
					os.write(StrBuf);
				}
			}
			os.flush();
		} catch (Exception ex) {
			TLog.logException(ex);
		} finally {
			Utils.ForceClose(os);
		}
		return NamePrefix;
	}

	void PoolReset() {
		synchronized (DataLock) {
			// -1 lets the next popped sample set DataTick.
			DataTick = -1;
			PoolLen = 0;
			PoolCutSum = 0;
			PoolLenSum = 0;
			PoolSen = new float[PoolCapMin];
			PoolCal = new float[PoolCapMin];
			PoolPra = new float[PoolCapMin];
			PoolInc = new float[PoolCapMin / 3];
			PoolIncSync = 0;
			Ia2_BaseIndexThis = -1;
			Ia2_BaseIndexThat = -1;
			// Drops any loaded azimuth in favour of the one last aligned from live data.
			Ia2_Azimuth = Ia2_AzimuthReal;
			Arrays.fill(Ia2_Vec2InCoords1Base, 0);
			Arrays.fill(Ia2_Vec2InCoords1, 0);
			Arrays.fill(Ia2_Vec2InCoords2, 0);
		}
	}

	/**
	 * Reserves NumFloats plus 3 spare floats past PoolLen in every pool. At the cap the oldest
	 * PoolTrim floats are shifted out, otherwise the pools grow. Growth example: length 4500,
	 * PoolLen 4497, request 3 gives the minimum (4497+6+5)/3*3 = 4506 and the automatic 4500*3/2 =
	 * 6750, so the new length is 6750.
	 */
	void PoolEnsureSpace(int NumFloats) {
		NumFloats += 3;
		synchronized (DataLock) {
			if (PoolLen + NumFloats > PoolSen.length) {
				if (PoolLen + NumFloats > PoolCap) {
					int _Len = PoolLen;
					PoolLen -= PoolTrim;
					PoolCutSum += PoolTrim;
					System.arraycopy(PoolSen, PoolTrim, PoolSen, 0, PoolLen);
					System.arraycopy(PoolCal, PoolTrim, PoolCal, 0, PoolLen);
					System.arraycopy(PoolPra, PoolTrim, PoolPra, 0, PoolLen);
					System.arraycopy(PoolInc, PoolTrim / 3, PoolInc, 0, PoolLen / 3);
					// Inclination entries move by the same number of samples, so the resume index
					// moves with them.
					PoolIncSync = Math.max(0, PoolIncSync - PoolTrim / 3);
					TLog.e("MonPool: Data buffer compact (" + _Len + " to " + PoolLen + ")");
				} else {
					// Both sizes are rounded down to a multiple of 3 so that samples never
					// straddle the end of a pool.
					int MinRequiredCap = ((PoolLen + NumFloats + 5) / 3 * 3);
					int AutomaticCap = (PoolSen.length * 3 / 2 / 3 * 3);
					int CalculatedCap = Math.max(MinRequiredCap, AutomaticCap);
					int XPoolCap = Math.min(PoolCap, CalculatedCap);
					{
						float[] __PoolSen = new float[XPoolCap];
						System.arraycopy(PoolSen, 0, __PoolSen, 0, PoolLen);
						PoolSen = __PoolSen;
					}
					{
						float[] __PoolCal = new float[XPoolCap];
						System.arraycopy(PoolCal, 0, __PoolCal, 0, PoolLen);
						PoolCal = __PoolCal;
					}
					{
						float[] __PoolPra = new float[XPoolCap];
						System.arraycopy(PoolPra, 0, __PoolPra, 0, PoolLen);
						PoolPra = __PoolPra;
					}
					{
						float[] __PoolInc = new float[XPoolCap / 3];
						System.arraycopy(PoolInc, 0, __PoolInc, 0, PoolLen / 3);
						PoolInc = __PoolInc;
					}
				}
			}
		}
	}

	/**
	 * Capped at PoolCap - PoolTrim floats, which is what stays after a trim, so a reader's visible
	 * window keeps its length across trims.
	 */
	int GetSafeDataRange() {
		synchronized (DataLock) {
			return Math.min(PoolLen, PoolCap - PoolTrim) / 3;
		}
	}

	/**
	 * DataPos counts samples within the window of GetSafeDataRange samples ending at the newest
	 * sample, and fractional positions interpolate between neighbours. For example, with 10
	 * samples, 2.5 blends samples 2 and 3 half and half. Positions before the pool, or at or after
	 * the last sample, output zeros because there is no following sample.
	 */
	void GetSafeDataAt(float DataPos, float[] Out, int DataType) {
		synchronized (DataLock) {
			int LenVirt = GetSafeDataRange();
			int LenReal = PoolLen / 3;
			float RevPos = LenVirt - DataPos;
			float FwdPos = LenReal - RevPos;
			if (FwdPos < 0) {
				Out[2] = 0.0f;
				Out[1] = 0.0f;
				Out[0] = 0.0f;
			} else {
				int A, IntPos = (int) FwdPos;
				if (IntPos >= LenReal - 1) {
					Out[2] = 0.0f;
					Out[1] = 0.0f;
					Out[0] = 0.0f;
				} else {
					float Lerp = (FwdPos - IntPos);
					boolean HasLerp = (Math.abs(Lerp) >= 1e-3f);
					int PoolIndexBase1 = ((IntPos + 0) * 3);
					int PoolIndexBase2 = ((IntPos + 1) * 3);
					if (DataType == GetDataType_Sen) {
						for (A = 0; A < 3; ++A) {
							float v1 = PoolSen[PoolIndexBase1 + A];
							if (HasLerp) {
								float v2 = PoolSen[PoolIndexBase2 + A];
								// The difference is normalized before it is scaled, so the blend
								// follows the shorter way across the ±π wrap.
								v2 = (float) PhyMath.NormalizeRads(v2 - v1);
								v2 = (float) PhyMath.NormalizeRads(v1 + Lerp * v2);
								Out[A] = v2;
							} else
								Out[A] = v1;
						}
					} else if (DataType == GetDataType_Cal) {
						for (A = 0; A < 3; ++A) {
							float v1 = PoolCal[PoolIndexBase1 + A];
							if (HasLerp) {
								float v2 = PoolCal[PoolIndexBase2 + A];
								v2 = (float) PhyMath.NormalizeRads(v2 - v1);
								v2 = (float) PhyMath.NormalizeRads(v1 + Lerp * v2);
								Out[A] = v2;
							} else
								Out[A] = v1;
						}
					} else if (DataType == GetDataType_Pra) {
						for (A = 0; A < 3; ++A) {
							float v1 = PoolPra[PoolIndexBase1 + A];
							if (HasLerp) {
								float v2 = PoolPra[PoolIndexBase2 + A];
								v2 = (float) PhyMath.NormalizeRads(v2 - v1);
								v2 = (float) PhyMath.NormalizeRads(v1 + Lerp * v2);
								Out[A] = v2;
							} else
								Out[A] = v1;
						}
					}
				}
			}
		}
	}

	@Override
	void Start() {
		{
			// Clears the device queue so samples from before the start are not recorded.
			Base_Dev _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
			if (_Dev != null)
				_Dev.ClearQueue();
		}
		PoolReset();
		// Equal times mark the recording as still open until Stop sets EndMs.
		BegMs = EndMs = System.currentTimeMillis();
		PoolIncSync = 0;
		super.Start();
	}

	@Override
	void Stop() {
		super.Stop();
		EndMs = System.currentTimeMillis();
	}

	void Reset() {
		synchronized (DataLock) {
			LockCalibration = false;
			Uncalibrate();
			Utils.FloatArrays_Fill(NulOri, 0.0f);
			Utils.FloatArrays_Fill(UsrPra, 0.0f);
			SetUserPrivateAngles(UsrPra);
			Utils.FloatArrays_Fill(SenOri, 0.0f);
			Utils.FloatArrays_Fill(SenDir, 0.0f);
			Utils.FloatArrays_Fill(CalOri, 0.0f);
			Utils.FloatArrays_Fill(CalDir, 0.0f);
			PoolReset();
		}
	}

	private boolean MpuFlipped;

	static boolean IsMpuFlipped(MainActivity mActivity) {
		if (mActivity.mExecutor.Mon_UseMobile)
			return false;
		return false;
	}

	/**
	 * Takes the sensor axis whose direction vector has the largest Z as vertical and pairs it with
	 * two horizontal axes, mirrored when MpuFlipped. The resulting orientation becomes NulOri and
	 * the RotCal zero. WithLock keeps Update from recalibrating on start or stop.
	 */
	void Calibrate(boolean WithLock) {
		synchronized (DataLock) {
			final int[] TRF = CalTrf;
			float[] Mat = TmpMat;
			{ //extract rotation matrix from calibration
				int VecA, HighestAxis = 0;
				float HighestZ = -1;
				// Ties keep the lower index, and if no Z exceeds -1 the result stays XP.
				for (VecA = 0; VecA < 6; ++VecA) {
					float Z = SenDir[VecA][2];
					if (Z > HighestZ) {
						HighestAxis = VecA;
						HighestZ = Z;
					}
				}
				TRF[0] = HighestAxis;
				switch (TRF[0]) {
					case XP:
						if (!MpuFlipped) {
							TRF[1] = YP;
							TRF[2] = ZP;
						} else {
							TRF[1] = YN;
							TRF[2] = ZN;
						}
						break;
					case YP:
						if (!MpuFlipped) {
							TRF[1] = XN;
							TRF[2] = ZP;
						} else {
							TRF[1] = XP;
							TRF[2] = ZN;
						}
						break;
					case ZP:
						TRF[1] = XP;
						TRF[2] = YP;
						break;
					case XN:
						if (!MpuFlipped) {
							TRF[1] = YN;
							TRF[2] = ZP;
						} else {
							TRF[1] = YP;
							TRF[2] = ZN;
						}
						break;
					case YN:
						if (!MpuFlipped) {
							TRF[1] = XP;
							TRF[2] = ZP;
						} else {
							TRF[1] = XN;
							TRF[2] = ZN;
						}
						break;
					case ZN:
						TRF[1] = XN;
						TRF[2] = YP;
						break;
				}
				MonUtils.GetRotationMatrixFromVanishingPoints(4,
					SenDir[TRF[1]], SenDir[TRF[2]], SenDir[TRF[0]], Mat
				);
			}
			MonUtils.GetOrientationFromRotationMatrix(Mat, 4, CalOri);
			System.arraycopy(CalOri, 0, NulOri, 0, 3);
			RotCal.UpdateZero(CalOri[0], CalOri[1], CalOri[2]);
			LockCalibration = WithLock;
		}
	}

	/**
	 * Restores the default axis order (ZP vertical, or ZN when flipped) and a zero orientation,
	 * and clears the lock.
	 */
	void Uncalibrate() {
		synchronized (DataLock) {
			final int[] TRF = CalTrf;
			if (!MpuFlipped) {
				TRF[0] = ZP;
				TRF[1] = XP;
				TRF[2] = YP;
			} else {
				TRF[0] = ZN;
				TRF[1] = XN;
				TRF[2] = YP;
			}
			CalOri[0] = 0;
			CalOri[1] = 0;
			CalOri[2] = 0;
			RotCal.UpdateZero(CalOri[0], CalOri[1], CalOri[2]);
			LockCalibration = false;
		}
	}

	void SetUserPrivateAngles(float[] NewPra) {
		synchronized (DataLock) {
			UsrPraValid = false;
			for (int A = 0; A < 3; ++A) {
				UsrPra[A] = (float) PhyMath.NormalizeRads(NewPra[A]);
				// UsrPraValid becomes true only if some normalized offset is at least 1e-5 in
				// magnitude.
				if (!UsrPraValid && Math.abs(UsrPra[A]) >= 1e-5f)
					UsrPraValid = true;
			}
		}
	}

	/**
	 * Reads TmpMat as the caller left it, so it must run right after the calibrated matrix is
	 * built, as Update does. Columns 0, 1 and 2 of the row-major 4x4 are used as right, forward
	 * and top vectors. A level frame with forward (0,1,0) and top (0,0,1) gives 0 for all three
	 * angles.
	 */
	void GetPrivateAngles(float[] OutPra, boolean WithUserPrivateAngles) {
		synchronized (DataLock) {
			float[] Mat = TmpMat;
			MonUtils.GenerateAxisVectors(Mat, 4, CalDir, 6);
			final boolean UseASinForPitchRoll = false;
			float Rgt_X = Mat[0], Rgt_Y = Mat[4], Rgt_Z = Mat[8];
			float Fwd_X = Mat[1], Fwd_Y = Mat[5], Fwd_Z = Mat[9];
			float Top_X = Mat[2], Top_Y = Mat[6], Top_Z = Mat[10];
			OutPra[0] = (float) Math.atan2(Fwd_X, Fwd_Y);
			if (UseASinForPitchRoll) {
				OutPra[1] = (float) Math.asin(-Fwd_Z);
				OutPra[2] = (float) Math.asin(-Rgt_Z);
				if (Top_Z < 0) { //the plane is inverted, so sign of these must be reversed
					OutPra[1] = MonUtils.FlipRotation(OutPra[1]);
					OutPra[2] = MonUtils.FlipRotation(OutPra[2]);
				}
			} else {
				// atan2 against Top_Z keeps the sign correct when the frame is upside down, which
				// the asin branch handles with FlipRotation.
				OutPra[1] = (float) Math.atan2(-Fwd_Z, Top_Z);
				OutPra[2] = (float) Math.atan2(-Rgt_Z, Top_Z);
			}
			OutPra[0] = -OutPra[0];
			OutPra[1] = -OutPra[1];
			if (WithUserPrivateAngles && UsrPraValid) {
				for (int A = 0; A < 3; ++A)
					OutPra[A] = (float) PhyMath.NormalizeRads(OutPra[A] - UsrPra[A]);
			}
		}
	}

	void Ia2_Align(float OriY) {
		Ia2_AzimuthReal = OriY;
		Ia2_Azimuth = Ia2_AzimuthReal;
	}

	/**
	 * Removes the aligned azimuth from a yaw, so both channels share one heading reference.
	 */
	private float Ia2_CalibrateAzimuthYaw(float OriY) {
		float SensorRotation = -Ia2_Azimuth;
		return OriY + SensorRotation;
	}

	/**
	 * Fills PoolInc from PoolIncSync onward with the angle between the partner sensor's forward
	 * vector and its first value, both seen in this sensor's frame. Samples are paired by
	 * DataTick: with this at tick 100 and the partner at 103, this sample 3 pairs with partner
	 * sample 0.
	 */
	private void Ia2_CalculateAvailable() {
		if (!PoolIncValid())
			return;
		int Ch2 = GetXpInt("TestMonInclChnl", -1);
		MonRecx that = AViewIdex.This.mMonRecs[Ch2];
		// A zero azimuth means that channel has not been aligned yet, so nothing is computed.
		if (Ia2_Azimuth == 0.0f || that.Ia2_Azimuth == 0.0f)
			return;
		int ThisLength = PoolLen / 3, ThatLength = that.PoolLen / 3;
		float[] Mat = TmpMat;

		float[] VBase = Ia2_Vec2InCoords1Base;
		float[] VCurr = Ia2_Vec2InCoords1;
		float[] VTemp = Ia2_Vec2InCoords2;

		int ThisBeginPos = Math.max(0, that.DataTick - DataTick);
		for (int i = PoolIncSync; ; ) {
			int ThisIndex = ThisBeginPos + i, ThatIndex = ThisIndex + (DataTick - that.DataTick);
			if (ThisIndex >= ThisLength || ThatIndex >= ThatLength)
				break;
			{ //VTemp[] <- that
				float ThatY = that.PoolSen[ThatIndex * 3 + 0];
				float ThatP = that.PoolSen[ThatIndex * 3 + 1];
				float ThatR = that.PoolSen[ThatIndex * 3 + 2];
				MonUtils.GetRotationMatrixFromOrientation(that.Ia2_CalibrateAzimuthYaw(ThatY), ThatP, ThatR, Mat);
				VTemp[0] = Mat[1];
				VTemp[1] = Mat[5];
				VTemp[2] = Mat[9];
			}
			{ //VCurr[] <- this
				float ThisY = PoolSen[ThisIndex * 3 + 0];
				float ThisP = PoolSen[ThisIndex * 3 + 1];
				float ThisR = PoolSen[ThisIndex * 3 + 2];
				// The inverse rotation moves the partner's world-space forward vector into this
				// sensor's coordinates.
				MonUtils.GetInverseRotationMatrixFromOrientation(Ia2_CalibrateAzimuthYaw(ThisY), ThisP, ThisR, Mat);
				VCurr[0] = Mat[0] * VTemp[0] + Mat[1] * VTemp[1] + Mat[ 2] * VTemp[2];
				VCurr[1] = Mat[4] * VTemp[0] + Mat[5] * VTemp[1] + Mat[ 6] * VTemp[2];
				VCurr[2] = Mat[8] * VTemp[0] + Mat[9] * VTemp[1] + Mat[10] * VTemp[2];
			}
			if (i == 0) {
				System.arraycopy(VCurr, 0, VBase, 0, 3);
			}
			{ //angle between VCurr[] and VBase[]
				double Dot = Vec3.DotD(VCurr, VBase);
				float ACos = (float) Math.acos(Dot);
				// acos gives NaN when rounding pushes the dot product just past ±1, so the ends of
				// its range are used instead.
				if (Float.isNaN(ACos))
					ACos = (Dot < 0.0) ? (float) Math.PI : 0.0f;
				PoolInc[i] = ACos;
				PoolIncSync = (i + 1);
				TLog.i(String.format("Ia2: %.1f", ACos));
			}
			++i;
		}
	}

	/**
	 * In WalkMode it recomputes the calibrated and private angles of the stored sample at
	 * WalkIndex in place and returns after one pass. Otherwise it drains the device's Euler queue,
	 * and each popped array carries yaw, pitch and roll followed by a tick.
	 */
	void Update(Mon_Dev Mon, boolean WalkMode, int WalkIndex) {
		boolean LogOriAngles = false;
		PoolIncValid();
		synchronized (DataLock) {
			while (WalkMode || (Mon != null && Mon.AllEulerQueue[0].Size() > 0)) {
				final boolean _Running;
				if (WalkMode || mRunning)
					_Running = true;
				else
					_Running = false;
				// Space is reserved before the pop because the raw sample is copied straight to
				// PoolLen.
				if (!WalkMode)
					PoolEnsureSpace(3);
				if (WalkMode) {
					System.arraycopy(PoolSen, (WalkIndex * 3), SenOri, 0, 3);
				} else {
					synchronized (Mon.AllEulerQueue) {
						float[] Euler = (float[]) Mon.AllEulerQueue[0].Pop();
						if (Euler == null)
							break;
						System.arraycopy(Euler, 0, PoolSen, PoolLen, 3);
						System.arraycopy(Euler, 0, SenOri, 0, 3);
						if (DataTick < 0)
							DataTick = Math.round(Euler[3]);
					}
				}
				final int[] TRF = CalTrf;
				float[] Mat = TmpMat;
				{ //SenOri to SenDir
					MonUtils.GetRotationMatrixFromOrientation(SenOri[0], SenOri[1], SenOri[2], Mat);
					MonUtils.GenerateAxisVectors(Mat, 4, SenDir, 6);
					// The first running sample sets the azimuth if none has been aligned yet.
					if (mRunning && Ia2_AzimuthReal == 0.0f)
						Ia2_Align(SenOri[0]);
				}
				if (LogOriAngles)
					TLog.i(String.format("SenOri: %.1f %.1f %.1f", SenOri[0], SenOri[1], SenOri[2]));
				if (!LockCalibration) {
					// Calibration follows the running state: it calibrates on a start and
					// uncalibrates on a stop, but only when the state changes.
					if (!WalkMode && _Running != WasRunning) {
						if (_Running) {
							Calibrate(false);
						} else {
							Uncalibrate();
						}
					}
				}
				MonUtils.GetRotationMatrixFromVanishingPoints(4,
					SenDir[TRF[1]], SenDir[TRF[2]], SenDir[TRF[0]], Mat
				);
				MonUtils.GetOrientationFromRotationMatrix(Mat, 4, CalOri);
				// RotCal adjusts CalOri and Mat, and GetPrivateAngles then reads that Mat.
				RotCal.Calibrate(CalOri, Mat);
				GetPrivateAngles(CalPra, true);
				if (LogOriAngles)
					TLog.i(String.format("CalOri: %.1f %.1f %.1f", CalOri[0], CalOri[1], CalOri[2]));
				final int OutPoolPos;
				if (WalkMode)
					OutPoolPos = (WalkIndex * 3);
				else
					OutPoolPos = PoolLen;
				System.arraycopy(CalOri, 0, PoolCal, OutPoolPos, 3);
				System.arraycopy(CalPra, 0, PoolPra, OutPoolPos, 3);
				if (WalkMode)
					break;
				// While stopped, PoolLen stays put, so the next sample overwrites this slot.
				if (_Running) {
					PoolLen += 3;
					PoolLenSum += 3;
				}
				WasRunning = _Running;
			}
			Ia2_CalculateAvailable();
		}
	}

	@Override
	void OnLayoutLoadComplete() {
		Ia2_CalculateAvailable();
	}

	/**
	 * Starts true, so the first sample seen while not running and unlocked triggers Uncalibrate.
	 */
	private boolean WasRunning = true;

}
