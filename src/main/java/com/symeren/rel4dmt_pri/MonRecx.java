/*
 * Records orientation samples for one monitoring channel. Update drains Euler triples from a
 * device queue, or replays one stored sample in walk mode, derives calibrated orientation and
 * private angles, and writes all three into parallel float pools guarded by DataLock. The pools
 * hold three floats per sample, grow by half up to PoolCap and drop their oldest PoolTrim floats
 * when full, while GetSafeDataAt reads them through a window that stays fixed across such trims.
 * Calibrate picks which sensor axis counts as up when a run starts, and Uncalibrate restores the
 * default mapping when it stops. Ia2_CalculateAvailable pairs this recorder with a second channel
 * and stores, per tick-aligned sample, the angle between that channel's forward vector and its
 * first value, seen in this recorder's frame. Load and Save move a recording to and from a text
 * file made of a parameter line, three header lines and one line of six values per sample.
 */
package com.symeren.rel4dmt_pri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

/////////////////////////////////////////////////////////////////////////////

class MonRecx extends ARecx {

    /**
     * Selectors for GetSafeDataAt's DataType: raw sensor pool, calibrated pool, private-angle
     * pool; any other value leaves Out untouched.
     */
    static final int   GetDataType_Sen = 0;
    static final int   GetDataType_Cal = 1;
    static final int   GetDataType_Pra = 2;

    /**
     * Row indices into SenDir and CalDir, also the values stored in CalTrf: the positive then the
     * negative sensor X, Y and Z axes.
     */
    static final int XP = 0;
    static final int YP = 1;
    static final int ZP = 2;
    static final int XN = 3;
    static final int YN = 4;
    static final int ZN = 5;

    static final String[] JointNames = new String[] { "Neck", "Waist", "Shoulder", "Elbow", "Wrist", "Hip", "Knee", "Ankle" };
    static final int      JointNeck  = 0;
    static final int      JointWaist = 1;
    static final int      JointShoul = 2;
    static final int      JointElbow = 3;
    static final int      JointWrist = 4;
    static final int      JointHip   = 5;
    static final int      JointKnee  = 6;
    static final int      JointAnkle = 7;

    static final String[] PivotNames = new String[] { "flexion-extension", "abduction-adduction", "in-rotation-ex-rotation", "inversion-eversion", "lateral bending", "supination-pronation" };
    static final int      PivotFlxP  = 0;
    static final int      PivotAbdR  = 1;
    static final int      PivotInrY  = 2;
    static final int      PivotInvY  = 3;
    static final int      PivotLatR  = 4;
    static final int      PivotSupY  = 5;

    /**
     * Standard samples per second; GetEstimatedDps snaps a measured rate to either this or 10.
     */
    static final int      StdDps = 25;
    static final float    StdCps = (120.0f / 3000.0f);

    /**
     * Counted in floats, three per sample: 25 * 3600 * 10 * 3 = 2,700,000 floats, i.e. 900,000
     * samples or ten hours at 25 per second.
     */
    static final int      PoolCap = (Math.max(10, StdDps) * 60 * 60 * 10) * 3;
    /**
     * One fifth of the cap, 540,000 floats or 180,000 samples, discarded from the front whenever
     * the pool would pass PoolCap.
     */
    static final int      PoolTrim = PoolCap / 5;
    /**
     * Starting pool size: one minute at 25 per second, 4,500 floats.
     */
    static final int      PoolCapMin = (Math.max(10, StdDps) * 60) * 3;

    /**
     * Run state of the previous sample; Update compares against it to detect run starts and stops.
     */
    private boolean    WasRunning = true;
    /**
     * Scratch buffers reused by several methods; TmpMat is a 4x4 matrix with row stride 4, and
     * GetPrivateAngles reads whatever matrix its caller last left in it.
     */
    private final  float[] TmpMat = new float[16];
    private final  float[] TmpOri = new float[3];
    private final  float[] IncVec1 = new float[3];
    private final  float[] IncVec2 = new float[3];

    /**
     * Chooses the mirrored axis mappings in Calibrate and Uncalibrate.
     */
    private boolean    MpuFlipped = false;

    /**
     * MpuFlipped must be set before Reset, because Reset calls Uncalibrate, which picks its
     * default axis mapping from it.
     */
    MonRecx(MainActivity Activity, boolean XMpuFlipped, int Channel, ADocx[] Documents) {
        super(Activity, 1, Channel, Documents);
        MpuFlipped = XMpuFlipped;
        Reset();
    }

    /**
     * The inclination pass is enabled only when the TestMonInclChnl parameter names a channel,
     * i.e. is non-negative.
     */
    boolean PoolIncValid() {
        int PoolIncChn = GetXpInt("TestMonInclChnl", -1);
        return PoolIncChn >= 0;
    }

    @Override
    long TotalSamples() {
        // PoolLen counts floats, three per sample, so this is the number of samples still held,
        // excluding any trimmed from the front.
        return PoolLen / 3;
    }

    /**
     * Rounds samples per elapsed second, then snaps to whichever of 10 and StdDps is nearer, ties
     * going to StdDps: 1,200 samples over 100 s gives 12, so 10; 2,300 over 100 s gives 23, so 25.
     * Without a finished time span it returns StdDps.
     */
    int GetEstimatedDps() {
        int Dps;
        if(BegMs < EndMs) {
            int RobustDps = (int) Math.round((float) (PoolLen / 3) / ((float) (EndMs - BegMs) / 1000.0f));
            Dps = (Math.abs(RobustDps - StdDps) > Math.abs(RobustDps - 10)) ? 10 : StdDps;
        } else {
            Dps = StdDps;
        }
        return Dps;
    }

    static boolean IsMpuFlipped(MainActivity mActivity) {
        if(!mActivity.mExecutor.Mon_UseMobile) {
            int RightHip = 28, LeftHip = 27;
            return RightHip < LeftHip;
        } else {
            return false;
        }
    }

    //////////////////////////////////////////////////////////////////

    final Object DataLock = new Object();

    /**
     * Device tick of the first sample popped since the last PoolReset, -1 before it; the
     * inclination pass uses the difference between two recorders' ticks to line up their sample
     * indices.
     */
    int DataTick;

    /**
     * SenOri is the latest raw Euler triple; SenDir holds the world directions of the six sensor
     * axes, rows indexed XP to ZN; NulOri is the orientation at the last calibration and is saved
     * with a recording.
     */
    final  float[]    SenOri = new float[3];
    final  float[][]  SenDir = new float[6][3];
    final  float[]    NulOri = new float[3];

    final RotationCalibrator RotCal = new RotationCalibrator();

    /**
     * CalTrf names three SenDir rows: [0] is the axis treated as up, [1] and [2] are passed first
     * and second to the vanishing-point builder.
     */
    final  int[]      CalTrf = new int  [3];
    final  float[]    CalOri = new float[3];
    final  float[][]  CalDir = new float[6][3];

    /**
     * CalPra holds the latest private angles with user offsets removed; UsrPra holds those
     * offsets, applied only while UsrPraValid.
     */
    final  float[]    CalPra = new float[3];
    final  float[]    UsrPra = new float[3];
    boolean           UsrPraValid;

    /**
     * Wall-clock start and stop of a run; Start sets them equal and Stop moves EndMs, so equality
     * marks a run still in progress.
     */
    long              BegMs;
    long              EndMs;

    //////////////////////////////////////////////////////////////////

    int   PoolLen;
    /**
     * PoolCutSum totals the floats trimmed from the front; PoolLenSum totals the floats committed
     * since reset, or as read from a file.
     */
    long  PoolCutSum;
    long  PoolLenSum;

    /**
     * Parallel pools with sample n at floats 3n to 3n+2: raw sensor angles, calibrated
     * orientation, private angles.
     */
    float[] PoolSen = new float[PoolCapMin];
    float[] PoolCal = new float[PoolCapMin];
    float[] PoolPra = new float[PoolCapMin];

    /**
     * One inclination angle per sample, filled by the inclination pass up to PoolIncSync.
     */
    float[] PoolInc = new float[PoolCapMin / 3];
    int     PoolIncSync;

    /**
     * New arrays are allocated rather than cleared, so the pools shrink back to PoolCapMin; the
     * working azimuth is restored from Ia2_AzimuthReal, which is not cleared here.
     */
    void PoolReset() {
        synchronized (DataLock) {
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
            Ia2_Azimuth = Ia2_AzimuthReal;
            Arrays.fill(Ia2_Vec2InCoords1Base, 0.0f);
            Arrays.fill(Ia2_Vec2InCoords1, 0.0f);
            Arrays.fill(Ia2_Vec2InCoords2, 0.0f);
        }
    }

    /**
     * Reserves room for NumFloats plus one extra sample; either grows all four arrays or, at the
     * cap, shifts out the oldest PoolTrim floats so indices stay aligned across pools.
     */
    void PoolEnsureSpace(int NumFloats) {
        int SpaceNeed = 3 + NumFloats;
        synchronized (DataLock) {
            if((PoolLen + SpaceNeed) > PoolSen.length) { ///< 如果空间不够
                if(PoolLen + SpaceNeed > PoolCap) ///< 数据超出最大值要从头丢弃一段
                {
                    // Example: with PoolLen at 2,700,000 the pool keeps its newest 2,160,000
                    // floats and PoolCutSum grows by 540,000.
                    int PoolLenOld = PoolLen;
                    PoolLen -= PoolTrim;
                    PoolCutSum += PoolTrim;

                    System.arraycopy(PoolSen, PoolTrim, PoolSen, 0, PoolLen);
                    System.arraycopy(PoolCal, PoolTrim, PoolCal, 0, PoolLen);
                    System.arraycopy(PoolPra, PoolTrim, PoolPra, 0, PoolLen);

                    // PoolInc moves by the same number of samples, and PoolIncSync moves back with
                    // it (not below 0) so the next inclination pass resumes at the same sample.
                    System.arraycopy(PoolInc, PoolTrim / 3, PoolInc, 0, PoolLen / 3);
                    PoolIncSync = Math.max(0, PoolIncSync - PoolTrim / 3);

                    TLog.e("MonPool: Data buffer compact (" + PoolLenOld + " to " + PoolLen + ")");
                } else {
                    // Example: PoolLen 4,497 in a 4,500-float pool needing 6 gives MinRequiredCap
                    // (4,497 + 6 + 5) / 3 * 3 = 4,506 and AutomaticCap 6,750, so the pool grows to
                    // 6,750; near the top both are clipped to PoolCap.
                    int MinRequiredCap = (PoolLen + SpaceNeed + 5) / 3 * 3;
                    int AutomaticCap = ((PoolSen.length * 3 / 2) / 3) * 3;
                    int CalculatedCap = Math.max(MinRequiredCap, AutomaticCap);
                    int XPoolCap = Math.min(PoolCap, CalculatedCap);

                    float[] NewPoolSen = new float[XPoolCap];
                    System.arraycopy(PoolSen, 0, NewPoolSen, 0, PoolLen);
                    PoolSen = NewPoolSen;
                    float[] NewPoolCal = new float[XPoolCap];
                    System.arraycopy(PoolCal, 0, NewPoolCal, 0, PoolLen);
                    PoolCal = NewPoolCal;
                    float[] NewPoolPra = new float[XPoolCap];
                    System.arraycopy(PoolPra, 0, NewPoolPra, 0, PoolLen);
                    PoolPra = NewPoolPra;

                    float[] NewPoolInc = new float[XPoolCap / 3];
                    System.arraycopy(PoolInc, 0, NewPoolInc, 0, PoolLen / 3);
                    PoolInc = NewPoolInc;
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////

    int GetSafeDataRange() {
        // Caps the visible length at PoolCap - PoolTrim floats, 720,000 samples; a trim never
        // leaves fewer floats than that, so once the pool reaches it the visible length stays the
        // same across trims.
        synchronized (DataLock) {
            return Math.min(PoolLen, PoolCap - PoolTrim) / 3;
        }
    }

    /**
     * DataPos is a sample position in that fixed visible range, counted from the start; it is
     * mapped to a real index measured back from the newest sample, then read with interpolation
     * between that sample and the next.
     */
    void GetSafeDataAt(float DataPos, float[] Out, int DataType) {
        synchronized (DataLock) {
            int LenVirt = GetSafeDataRange();
            int LenReal = PoolLen / 3;

            // Example: PoolLen 2,400,000 gives LenReal 800,000 and LenVirt 720,000; DataPos
            // 719,000.5 gives RevPos 999.5 and FwdPos 799,000.5, halfway between two stored
            // samples.
            float RevPos = (LenVirt - DataPos);
            float FwdPos = (LenReal - RevPos);
            if(FwdPos < 0) {
                Out[0] = Out[1] = Out[2] = 0;
                return;
            } else {
                int IntPos = (int) FwdPos;
                // The next sample is needed for interpolation, so the newest stored sample is
                // never returned; positions past it or before the start give zeros.
                if(IntPos >= LenReal - 1) {
                    Out[0] = Out[1] = Out[2] = 0;
                    return;
                }
                float Lerp = FwdPos - IntPos;
                // Fractions below 1e-3 take the first sample unchanged and skip the angle
                // arithmetic.
                boolean HasLerp = Math.abs(Lerp) >= 1e-3f;

                int PoolIndexBase1 = (IntPos + 0) * 3;
                int PoolIndexBase2 = (IntPos + 1) * 3;
                if(DataType == GetDataType_Sen) {
                    for(int A = 0; A < 3; A++) {
                        float v1 = PoolSen[PoolIndexBase1 + A];
                        if(HasLerp) {
                            float v2 = PoolSen[PoolIndexBase2 + A];
                            // The difference is normalized before scaling so that a step across
                            // the angle wrap is interpolated as a small step rather than as nearly
                            // a full turn.
                            float dv = (float) PhyMath.NormalizeRads(v2 - v1);
                            float mv = v1 + dv * Lerp;
                            Out[A] = (float) PhyMath.NormalizeRads(mv);
                        } else {
                            Out[A] = v1;
                        }
                    }
                } else if(DataType == GetDataType_Cal) {
                    for(int A = 0; A < 3; A++) {
                        float v1 = PoolCal[PoolIndexBase1 + A];
                        if(HasLerp) {
                            float v2 = PoolCal[PoolIndexBase2 + A];
                            float dv = (float) PhyMath.NormalizeRads(v2 - v1);
                            float mv = v1 + dv * Lerp;
                            Out[A] = (float) PhyMath.NormalizeRads(mv);
                        } else {
                            Out[A] = v1;
                        }
                    }
                } else if(DataType == GetDataType_Pra) {
                    for(int A = 0; A < 3; A++) {
                        float v1 = PoolPra[PoolIndexBase1 + A];
                        if(HasLerp) {
                            float v2 = PoolPra[PoolIndexBase2 + A];
                            float dv = (float) PhyMath.NormalizeRads(v2 - v1);
                            float mv = v1 + dv * Lerp;
                            Out[A] = (float) PhyMath.NormalizeRads(mv);
                        } else {
                            Out[A] = v1;
                        }
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////

    @Override
    void Start() {
        // Clearing the device queue before the reset means the first sample popped afterwards,
        // which sets DataTick, arrived after the start.
        Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
        if(Dev != null) Dev.ClearQueue();
        PoolReset();
        EndMs = BegMs = System.currentTimeMillis();
        PoolIncSync = 0;
        super.Start();
    }

    @Override
    void Stop() {
        // EndMs moves only here, which makes it differ from BegMs and marks the run as finished
        // for Save and GetEstimatedDps.
        super.Stop();
        EndMs = System.currentTimeMillis();
    }

    void Reset() {
        synchronized (DataLock) {
            // Clearing the lock first lets the next run start recalibrate automatically again.
            LockCalibration = false;

            Uncalibrate();

            Utils.FloatArrays_Fill(NulOri, 0);
            Utils.FloatArrays_Fill(UsrPra, 0);
            SetUserPrivateAngles(UsrPra);
            Utils.FloatArrays_Fill(SenOri, 0);
            Utils.FloatArrays_Fill(SenDir, 0);
            Utils.FloatArrays_Fill(CalOri, 0);
            Utils.FloatArrays_Fill(CalDir, 0);
            PoolReset();
        }
    }

    boolean LockCalibration;
    /**
     * Finds the sensor axis that currently points most upward, builds an orientation with that
     * axis as up, and makes this orientation the new zero for later samples.
     */
    void Calibrate(boolean WithLock) {
        synchronized (DataLock) {
            final int[]   TRF = CalTrf;
            final float[] Mat = TmpMat;

            // Picks the SenDir row with the largest world Z; ties keep the lower index. Example: a
            // sensor lying with its positive Y axis upward makes YP the up axis.
            int HighestAxis = 0;
            float HighestZ = -1.0f;
            for(int VecA = 0; VecA < 6; VecA++) {
                float Z = SenDir[VecA][2];
                if(Z > HighestZ) {
                    HighestZ = Z;
                    HighestAxis = VecA;
                }
            }
            TRF[0] = HighestAxis;
            // Each case pairs the up axis with the other two axes; for an up axis along X or Y the
            // flipped case takes both of them with opposite sign, while for Z the mapping is the
            // same either way.
            switch(HighestAxis) {
                case XP: {
                    if(!MpuFlipped) {
                        TRF[1] = YP;
                        TRF[2] = ZP;
                    } else {
                        TRF[1] = YN;
                        TRF[2] = ZN;
                    }
                    break;
                }
                case YP: {
                    if(!MpuFlipped) {
                        TRF[1] = XN;
                        TRF[2] = ZP;
                    } else {
                        TRF[1] = XP;
                        TRF[2] = ZN;
                    }
                    break;
                }
                case ZP: {
                    TRF[1] = XP;
                    TRF[2] = YP;
                    break;
                }
                case XN: {
                    if(!MpuFlipped) {
                        TRF[1] = YN;
                        TRF[2] = ZP;
                    } else {
                        TRF[1] = YP;
                        TRF[2] = ZN;
                    }
                    break;
                }
                case YN: {
                    if(!MpuFlipped) {
                        TRF[1] = XP;
                        TRF[2] = ZP;
                    } else {
                        TRF[1] = XN;
                        TRF[2] = ZN;
                    }
                    break;
                }
                case ZN: {
                    TRF[1] = XN;
                    TRF[2] = YP;
                    break;
                }
            }

            // Same argument order as in Update, so the current pose yields the orientation that is
            // then taken as zero.
            MonUtils.GetRotationMatrixFromVanishingPoints(
                4,
                SenDir[TRF[1]],
                SenDir[TRF[2]],
                SenDir[TRF[0]],
                Mat);

            MonUtils.GetOrientationFromRotationMatrix(Mat, 4, CalOri);
            // NulOri keeps the zero so Save can write it and Load can hand it back to RotCal.
            System.arraycopy(CalOri, 0, NulOri, 0, 3);
            RotCal.UpdateZero(CalOri[0], CalOri[1], CalOri[2]);

            // When true, Update leaves the mapping alone on run-state changes until Uncalibrate or
            // Reset clears it.
            LockCalibration = WithLock;
        }
    }

    void Uncalibrate() {
        synchronized (DataLock) {
            final int[]   TRF = CalTrf;
            // Default mapping with Z (or negative Z when flipped) as up and a zero reference
            // orientation.
            if(!MpuFlipped) {
                TRF[0] = ZP;
                TRF[1] = XP;
                TRF[2] = YP;
            } else {
                TRF[0] = ZN;
                TRF[1] = XN;
                TRF[2] = YP;
            }
            CalOri[0] = 0.0f;
            CalOri[1] = 0.0f;
            CalOri[2] = 0.0f;
            RotCal.UpdateZero(CalOri[0], CalOri[1], CalOri[2]);

            LockCalibration = false;
        }
    }

    //////////////////////////////////////////////////////////////////

    void SetUserPrivateAngles(float[] NewPra) {
        // NewPra may be UsrPra itself, as Reset and Load pass it; each element is read before it
        // is written, so that works. The offsets count as valid if any normalized angle reaches
        // 1e-5 rad.
        synchronized (DataLock) {
            UsrPraValid = false;
            for(int A = 0; A < 3; A++) {
                UsrPra[A] = (float) PhyMath.NormalizeRads(NewPra[A]);
                if(!UsrPraValid && Math.abs(UsrPra[A]) >= 1e-5f) UsrPraValid = true;
            }
        }
    }

    /**
     * Expects TmpMat to hold the current calibrated rotation, as Update leaves it just before the
     * call; it fills CalDir from it and derives yaw, pitch and roll from the matrix columns.
     */
    void GetPrivateAngles(float[] OutPra, boolean WithUserPrivateAngles) {
        synchronized (DataLock) {
            final float[] Mat = TmpMat;

            MonUtils.GenerateAxisVectors(Mat, 4, CalDir, 6);

            final boolean UseASinForPitchRoll = false;

            // With row stride 4, the first three columns are the right, forward and top vectors in
            // world coordinates.
            float Rgt_X = Mat[0];
            float Rgt_Y = Mat[4];
            float Rgt_Z = Mat[8];
            float Fwd_X = Mat[1];
            float Fwd_Y = Mat[5];
            float Fwd_Z = Mat[9];
            float Top_X = Mat[2];
            float Top_Y = Mat[6];
            float Top_Z = Mat[10];

            // Yaw from the forward vector's horizontal part: forward (0, 1, 0) gives 0, forward
            // (1, 0, 0) gives pi/2, which the negation below turns into -pi/2.
            OutPra[0] = (float) Math.atan2(Fwd_X, Fwd_Y);
            if(UseASinForPitchRoll) {
                OutPra[1] = (float) (Math.asin(-Fwd_Z));
                OutPra[2] = (float) (Math.asin(-Rgt_Z));

                if(Top_Z < 0) {
                    OutPra[1] = MonUtils.FlipRotation(OutPra[1]);
                    OutPra[2] = MonUtils.FlipRotation(OutPra[2]);
                }
            } else {
                // Pitch and roll are taken against Top_Z: forward tilted up 30 degrees has Fwd_Z
                // 0.5 and Top_Z 0.866, giving -0.5236 rad, made positive below.
                OutPra[1] = (float) (Math.atan2(-Fwd_Z, Top_Z));
                OutPra[2] = (float) (Math.atan2(-Rgt_Z, Top_Z));
            }

            // Only yaw and pitch change sign; roll keeps the sign atan2 gave.
            OutPra[0] = -OutPra[0];
            OutPra[1] = -OutPra[1];

            // User offsets are subtracted and the result normalized, so an offset equal to the
            // current pose reads as zero.
            if(WithUserPrivateAngles && UsrPraValid) {
                for(int A = 0; A < 3; A++) {
                    float mv = OutPra[A] - UsrPra[A];
                    OutPra[A] = (float) PhyMath.NormalizeRads(mv);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////

    int    Ia2_BaseIndexThis, Ia2_BaseIndexThat;
    /**
     * Ia2_AzimuthReal is the yaw captured at the first running sample; Ia2_Azimuth is the value
     * actually used, restored from it on PoolReset or read from a file. Zero means not aligned.
     */
    float  Ia2_AzimuthReal, Ia2_Azimuth;

    /**
     * Base vector from the first aligned pair, the current vector, and scratch space for the other
     * channel's forward vector.
     */
    final  float[] Ia2_Vec2InCoords1Base = new float[] { 0, 0, 0 };
    final  float[] Ia2_Vec2InCoords1     = new float[] { 0, 0, 0 };
    final  float[] Ia2_Vec2InCoords2     = new float[] { 0, 0, 0 };

    void   Ia2_Align(float OriY) {
        Ia2_AzimuthReal = OriY;
        Ia2_Azimuth = Ia2_AzimuthReal;
    }

    /**
     * Subtracts the alignment azimuth so yaw is measured from the heading at alignment.
     */
    private float Ia2_CalibrateAzimuthYaw(float OriY) {
        float SensorRotation = -(Ia2_Azimuth);
        return OriY + SensorRotation;
    }

    /**
     * Works incrementally from PoolIncSync: for each sample present in both recorders it rotates
     * the other channel's forward vector into this sensor's frame and stores its angle from the
     * first such vector.
     */
    private void Ia2_CalculateAvailable() {
        if(PoolIncValid()) {
            int  Ch2 = GetXpInt("TestMonInclChnl", -1);
            MonRecx That = AViewIdex.This.mMonRecs[Ch2];
            // Both recorders must be aligned; otherwise nothing is computed and PoolIncSync stays
            // put for a later call.
            if(Ia2_Azimuth == 0 || That.Ia2_Azimuth == 0) return;
            int ThisLength = PoolLen / 3;
            int ThatLength = That.PoolLen / 3;

            float[] Mat = TmpMat;

            float[] VBase = Ia2_Vec2InCoords1Base;
            float[] VCurr = Ia2_Vec2InCoords1;
            float[] VTemp = Ia2_Vec2InCoords2;

            // Example: this DataTick 100 and that DataTick 104 give ThisBeginPos 4, so at i = 0
            // this index 4 pairs with that index 0, both at tick 104; with the ticks swapped, this
            // index 0 pairs with that index 4.
            int  ThisBeginPos = Math.max(0, That.DataTick - DataTick);
            for(int i = PoolIncSync; ; i++) {
                int ThisIndex = ThisBeginPos + i;
                int ThatIndex = ThisIndex + (DataTick - That.DataTick);
                // Stops at the first index missing from either pool; the next call picks up from
                // PoolIncSync.
                if(!(ThisIndex < ThisLength && ThatIndex < ThatLength)) break;

                float ThatY = That.PoolSen[ThatIndex * 3 + 0];
                float ThatP = That.PoolSen[ThatIndex * 3 + 1];
                float ThatR = That.PoolSen[ThatIndex * 3 + 2];
                MonUtils.GetRotationMatrixFromOrientation(
                        That.Ia2_CalibrateAzimuthYaw(ThatY),
                        ThatP,
                        ThatR,
                        Mat);
                // Second matrix column: the other channel's forward vector in world coordinates.
                VTemp[0] = Mat[1];
                VTemp[1] = Mat[5];
                VTemp[2] = Mat[9];

                float ThisY = PoolSen[ThisIndex * 3 + 0];
                float ThisP = PoolSen[ThisIndex * 3 + 1];
                float ThisR = PoolSen[ThisIndex * 3 + 2];
                // The inverse rotation maps world vectors into this sensor's frame, so VCurr is
                // that forward vector as this sensor sees it.
                MonUtils.GetInverseRotationMatrixFromOrientation(
                        Ia2_CalibrateAzimuthYaw(ThisY),
                        ThisP,
                        ThisR,
                        Mat);
                VCurr[0] = Mat[0] * VTemp[0] + Mat[1] * VTemp[1] + Mat[2] * VTemp[2];
                VCurr[1] = Mat[4] * VTemp[0] + Mat[5] * VTemp[1] + Mat[6] * VTemp[2];
                VCurr[2] = Mat[8] * VTemp[0] + Mat[9] * VTemp[1] + Mat[10] * VTemp[2];

                // Only the very first pair after a reset fixes the base vector.
                if(i == 0) System.arraycopy(VCurr, 0, VBase, 0, 3);

                double Dot = Vec3.DotD(VCurr, VBase);
                float ACos = (float) Math.acos(Dot);
                // Rounding can push the dot product slightly outside [-1, 1], making acos NaN;
                // that case is pinned to pi or 0 by its sign.
                if(Float.isNaN(ACos)) {
                    if(Dot < 0) {
                        ACos = (float) Math.PI;
                    } else {
                        ACos = 0;
                    }
                }
                // Stored by loop counter i, and PoolIncSync records the next counter to compute.
                PoolInc[i] = ACos;

                PoolIncSync = i + 1;

                TLog.i(String.format("Ia2: %.1f", ACos));
            }
        }
    }

    //////////////////////////////////////////////////////////////////

    void Update(Mon_Dev Mon, boolean WalkMode, int WalkIndex) {
        // Drains every queued Euler triple under DataLock; in walk mode it instead reprocesses the
        // stored raw sample at WalkIndex, overwriting that sample's calibrated and private angles,
        // then stops after that one sample.
        boolean LogOriAngles = false;
        PoolIncValid();
        synchronized (DataLock) {
            while(WalkMode || Mon != null && Mon.AllEulerQueue[0].Size() > 0) {
                boolean running = (WalkMode || mRunning);

                // Space is reserved before anything is written at PoolLen.
                if(!WalkMode) PoolEnsureSpace(3);

                if(WalkMode) {
                    System.arraycopy(PoolSen, WalkIndex * 3, SenOri, 0, 3);
                } else {
                    synchronized (Mon.AllEulerQueue) {
                        float[] Euler = (float[]) (Mon.AllEulerQueue[0].Pop());
                        // A null pop ends the draining loop early.
                        if(Euler == null) break;
                        else {
                            // The raw triple goes in at PoolLen provisionally: it is kept only if
                            // running, otherwise the next sample overwrites it.
                            System.arraycopy(Euler, 0, PoolSen, PoolLen, 3);
                            System.arraycopy(Euler, 0, SenOri, 0, 3);
                            // Element 3 carries the device tick; only the first sample after a
                            // reset sets DataTick.
                            if(DataTick < 0) DataTick = (int) Math.round(Euler[3]);
                        }
                    }
                }

                final int[] TRF = CalTrf;
                float[] Mat = TmpMat;

                MonUtils.GetRotationMatrixFromOrientation(SenOri[0], SenOri[1], SenOri[2], Mat);
                MonUtils.GenerateAxisVectors(Mat, 4, SenDir, 6);

                // The first running sample with a non-zero yaw fixes the inclination azimuth,
                // unless one is already set.
                if(mRunning && Ia2_AzimuthReal == 0) Ia2_Align(SenOri[0]);

                if(LogOriAngles) {
                    TLog.i(String.format("SenOri: %.1f %.1f %.1f", SenOri[0], SenOri[1], SenOri[2]));
                }

                // A start recalibrates to the current pose and a stop restores the default
                // mapping, unless calibration is locked; walk mode never changes the mapping.
                if(!LockCalibration && !WalkMode) {
                    if(running != WasRunning) {
                        if(running) Calibrate(false);
                        else Uncalibrate();
                    }
                }

                MonUtils.GetRotationMatrixFromVanishingPoints(
                    4,
                    SenDir[TRF[1]],
                    SenDir[TRF[2]],
                    SenDir[TRF[0]],
                    Mat);

                MonUtils.GetOrientationFromRotationMatrix(Mat, 4, CalOri);

                // RotCal adjusts the calibrated orientation and matrix; GetPrivateAngles reads
                // TmpMat, so it has to run right after this.
                RotCal.Calibrate(CalOri, Mat);

                GetPrivateAngles(CalPra, true);

                if(LogOriAngles) {
                    TLog.i(String.format("CalOri: %.1f %.1f %.1f", CalOri[0], CalOri[1], CalOri[2]));
                }

                // Walk mode overwrites the stored sample's slots; live mode writes at the
                // provisional slot.
                int OutPoolPos = WalkMode ? (WalkIndex * 3) : PoolLen;

                System.arraycopy(CalOri, 0, PoolCal, OutPoolPos, 3);
                System.arraycopy(CalPra, 0, PoolPra, OutPoolPos, 3);

                // Walk mode leaves before committing, so PoolLen, PoolLenSum and WasRunning are
                // unchanged.
                if(WalkMode) break;

                // Only running samples are committed, so the pools hold only the recorded run.
                if(running) {
                    PoolLen += 3;
                    PoolLenSum += 3;
                }
                WasRunning = running;
            }

            // Runs after draining so the inclination pass sees every newly committed sample.
            Ia2_CalculateAvailable();
        }
    }

    @Override
    void OnLayoutLoadComplete() {
        // Runs the same incremental inclination pass as Update, covering samples already present
        // in both recorders.
        Ia2_CalculateAvailable();
    }

    //////////////////////////////////////////////////////////////////

    void Load(String Name) {
        PoolReset();

        File InFile = ADocx.GetUserFile(Name);
        BufferedReader Reader = null;
        try {
            assert InFile != null;
            Reader = new BufferedReader(new FileReader(InFile));
            LockCalibration = false;
            PoolLen = 0;
            for(int iLine = 0; ; iLine++) {
                String Line = Reader.readLine();
                if(Line == null) break;
                else Line = Line.trim();

                if(iLine == 0) {
                    ImportParams(Line);

                    // channel migrate
                    {
                        // Virtual channels are numbered from NumRealChnls upward; if this channel
                        // and the paired one fall on different sides, the pair is shifted by that
                        // count. Example: 4 real channels, this channel 6 and a stored pair of 1
                        // give pair 5.
                        int Ch2 = GetXpInt("TestMonInclChnl", -1);
                        if(Ch2 >= 0) {
                            int NumRealChnls = AViewIdex.This.mConf.mNumChns[1];
                            boolean IsThisVirtual = (mChannel >= NumRealChnls);
                            boolean IsThatVirtual = (Ch2 >= NumRealChnls);
                            if(IsThisVirtual != IsThatVirtual) {
                                if(IsThisVirtual) {
                                    Ch2 = Ch2 + NumRealChnls;
                                } else {
                                    Ch2 = Ch2 - NumRealChnls;
                                }
                                PutXpVal("TestMonInclChnl", Ch2);
                            }
                        }
                    }

                    int IntAngle;
                    for(int A = 0; A < 3; A++) {
                        // Angles are stored as integer thousandths of a radian: 1234 reads as
                        // 1.234.
                        IntAngle = GetXpInt("DataMonUsrPra." + A, 0);
                        UsrPra[A] = (float) ((float) IntAngle / 1000.0f);
                    }
                    SetUserPrivateAngles(UsrPra);

                    // A stored azimuth of zero leaves the recorder unaligned, so no inclination is
                    // computed.
                    Ia2_Azimuth = (float) ((float) GetXpInt("DataMonAzimuth", 0) / 1000.0f);

                    TLog.i("Mon.Channel = " + mChannel);
                } else
                    if(iLine == 1) {
                        // Times are in milliseconds; the total length counts floats and includes
                        // any that were trimmed before saving.
                        String[] Values = Line.split(" ");
                        BegMs = Long.parseLong(Values[0].trim());
                        EndMs = Long.parseLong(Values[1].trim());
                        PoolLenSum = Long.parseLong(Values[2].trim());
                        TLog.i("Mon.BegMs = " + BegMs);
                        TLog.i("Mon.EndMs = " + EndMs);
                        TLog.i("Mon.PoolLenSum = " + PoolLenSum);
                    } else
                        if(iLine == 2) {
                            String[] Values = Line.split(" ");
                            for(int i = 0; i < 3; i++) {
                                CalTrf[i] = Integer.parseInt(Values[i].trim());
                            }
                            TLog.i("Mon.CalTrf = " + Arrays.toString(CalTrf));
                        } else
                            if(iLine == 3) {
                                String[] Values = Line.split(" ");
                                for(int i = 0; i < 3; i++) {
                                    NulOri[i] = Float.parseFloat(Values[i].trim());
                                }
                                TLog.i("Mon.NulOri = " + Arrays.toString(NulOri));
                            } else {
                                // Each line adds one sample: the first three values go to PoolSen
                                // and the next three to PoolCal.
                                String[] Values = Line.split(" ");
                                if(PoolLen < PoolCap) {
                                    PoolEnsureSpace(3);
                                    for(int i = 0; i < 3; i++) {
                                        PoolSen[PoolLen + i] = Float.parseFloat(Values[i + 0].trim());
                                    }
                                    for(int i = 0; i < 3; i++) {
                                        PoolCal[PoolLen + i] = Float.parseFloat(Values[i + 3].trim());
                                    }
                                    PoolLen += 3;
                                }
                            }
            }
            // Floats recorded but not held in memory, so PoolLenSum keeps counting the whole
            // recording.
            PoolCutSum = PoolLenSum - PoolLen;

            final float[] Mat = TmpMat;
            MonUtils.GetRotationMatrixFromOrientation(NulOri[0], NulOri[1], NulOri[2], Mat);
            // The saved zero becomes RotCal's reference, as Calibrate would set it.
            RotCal.UpdateZero(NulOri[0], NulOri[1], NulOri[2]);

            UpdateDpsInner(mSeconds);
        } catch(Exception e) {
            // On failure the samples read so far stay in the pools.
            TLog.logException(e);
        } finally {
            Utils.ForceClose(Reader);
        }
    }

    /**
     * Writes the recording under a name built from the app mode, key, start time and channel, and
     * returns that name even if writing failed.
     */
    String Save(int AppMode, int AppKey, long AppStartMs) {
        final String NamePrefix = ADocx.GetDevSavePrefix(
            1,
            AppMode,
            AppKey,
            AppStartMs,
            mChannel);

        File OutFile = ADocx.GetUserFile(NamePrefix + ".dat");
        BufferedOutputStream os = null;

        try {
            assert OutFile != null;
            os = new BufferedOutputStream(new FileOutputStream(OutFile, false));

            {
                int IntAngle;
                PutXpVal("DataMonAzimuth", (int) Math.round(Ia2_Azimuth * 1000.0f));
                for(int A = 0; A < 3; A++) {
                    IntAngle = (int) Math.round(UsrPra[A] * 1000.0f);
                    PutXpVal("DataMonUsrPra." + A, IntAngle);
                }
                os.write(String.format("%s\r\n", ExportParams()).getBytes());
            }

            // While a run is in progress the end time is taken as now, so the saved time span is
            // never zero.
            os.write(String.format("%d %d %d\r\n",
                BegMs,
                (BegMs == EndMs) ? System.currentTimeMillis() : EndMs,
                PoolLenSum).getBytes());

            os.write(String.format("%d %d %d\r\n",
                CalTrf[0],
                CalTrf[1],
                CalTrf[2]).getBytes());

            // Locale.US keeps a dot as the decimal separator, which Float.parseFloat in Load
            // expects; values keep two decimals.
            os.write(String.format(Locale.US, "%.2f %.2f %.2f\r\n",
                NulOri[0],
                NulOri[1],
                NulOri[2]).getBytes());

            // Holding DataLock keeps Update from appending to or trimming the pools while they are
            // written.
            synchronized (DataLock) {
                for(int i = 0; i < PoolLen; i += 3) {

                    byte[] StrBuf = String.format(Locale.US, "%.2f %.2f %.2f %.2f %.2f %.2f\r\n",
                        PoolSen[i + 0],
                        PoolSen[i + 1],
                        PoolSen[i + 2],
                        PoolCal[i + 0],
                        PoolCal[i + 1],
                        PoolCal[i + 2]).getBytes();
                    os.write(StrBuf);
                }
            }
            os.flush();
        } catch(Exception e) {
            TLog.logException(e);
        } finally {
            Utils.ForceClose(os);
        }

        return NamePrefix;
    }
}
