/*
 * Records one sensor channel's yaw/pitch/roll stream into growable parallel float pools,
 * calibrates it against the sensor's pose, and saves or reloads it as a text file. Update drains
 * the device's Euler queue. Each sample's raw orientation goes to PoolSen, and its calibrated
 * orientation and private angles, derived through the CalTrf axis mapping, RotCal and
 * GetPrivateAngles, go to PoolCal and PoolPra. Start and Stop frame a recording, and the change in
 * running state switches automatic calibration. Pool state is guarded by DataLock; PoolEnsureSpace
 * grows the pools or drops their oldest fifth. When a partner channel is configured,
 * Ia2_CalculateAvailable aligns both streams by their first ticks and fills PoolInc with the angle
 * between the partner's forward axis, as seen from this sensor, and its first such direction.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

/**
 * One recorder per channel; AViewIdex keeps these in mMonRecs, indexed by channel, which is how a
 * partner channel is found.
 */
class MonRecx extends ARecx {

    /**
     * Passes 1 as the base's second argument, the same value Save gives GetDevSavePrefix.
     * MpuFlipped must be assigned before Reset, because Reset's Uncalibrate picks its default axis
     * mapping from it.
     */
    MonRecx(MainActivity Activity, boolean _MpuFlipped, int _Channel, ADocx[] _MatchingDocs) {
        super(Activity, 1, _Channel, _MatchingDocs);
        MpuFlipped = _MpuFlipped;

        Reset();
    }

    //############################################################################

    static final int JointNeck = 0;
    static final int JointWaist = 1;
    static final int JointShoul = 2;
    static final int JointElbow = 3;
    static final int JointWrist = 4;
    static final int JointHip = 5;
    static final int JointKnee = 6;
    static final int JointAnkle = 7;
    /**
     * Indexed by the Joint constants above.
     */
    static final String JointNames[] = new String[]{"Neck", "Waist", "Shoulder", "Elbow", "Wrist", "Hip", "Knee", "Ankle"};

    static final int PivotFlxP = 0;         // flexion-extension
    static final int PivotAbdR = 1;           // abduction-adduction
    static final int PivotInrY = 2;         // in-rotation-ex-rotation
    static final int PivotInvY = 3;         // inversion-eversion
    static final int PivotLatR = 4;         // lateral bending
    static final int PivotSupY = 5;         // supination-pronation
    /**
     * Indexed by the Pivot constants above.
     */
    static final String PivotNames[] = new String[]{"flexion-extension", "abduction-adduction", "in-rotation-ex-rotation", "inversion-eversion", "lateral bending", "supination-pronation"};

    // axis direction indices
    static final int XP = 0;
    static final int YP = 1;
    static final int ZP = 2;
    static final int XN = 3;
    static final int YN = 4;
    /**
     * Each index selects a row of SenDir or CalDir and is what CalTrf stores; an axis and its
     * opposite differ by exactly 3.
     */
    static final int ZN = 5;

    /**
     * Samples per second; GetEstimatedDps chooses between this and 10.
     */
    static final int StdDps = 25;

    static final float StdCps = 0.04F;

    /**
     * Selectors telling GetSafeDataAt which pool to read.
     */
    static final int GetDataType_Sen = 0;
    static final int GetDataType_Cal = 1;
    static final int GetDataType_Pra = 2;

    /**
     * Counted in floats: 25 samples/s × 3 floats × 3600 s × 10 = 2,700,000 floats, i.e. 900,000
     * samples, ten hours at the faster of the two rates.
     */
    static final int PoolCap = Math.max(10, 25) * 3 * 60 * 60 * 10;
    /**
     * 540,000 floats, i.e. 180,000 samples.
     */
    static final int PoolTrim = PoolCap / 5; // when reached, the pool is reduced by 1/5
    /**
     * 4,500 floats, one minute at 25 samples/s; the size PoolReset allocates.
     */
    static final int PoolCapMin = Math.max(10, 25) * 3 * 60;

    //############################################################################

    boolean PoolIncValid() {
        // A negative value, including the default -1, means no partner channel is configured.
        int Ch2 = GetXpInt("TestMonInclChnl", -1);
        return Ch2 >= 0;
    }

    /**
     * Sets both azimuths; PoolReset later restores the working azimuth from the real one.
     */
    void Ia2_Align(float OriY) {
        Ia2_AzimuthReal = OriY;
        Ia2_Azimuth = Ia2_AzimuthReal;
    }

    /**
     * Subtracts the working azimuth with no wrapping: azimuth 0.5 and yaw 1.2 give 0.7.
     */
    private float Ia2_CalibrateAzimuthYaw(float OriY) {
        float SensorRotation = -Ia2_Azimuth;
        OriY += SensorRotation;
        return OriY;
    }

    /**
     * Computes only samples that are new since the last call, resuming at PoolIncSync. Each pass
     * turns the partner's forward axis into this sensor's frame and stores its angle to the first
     * such vector in PoolInc.
     */
    private void Ia2_CalculateAvailable() {
        if (PoolIncValid()) {
            int Ch2 = GetXpInt("TestMonInclChnl", -1);
            MonRecx that = AViewIdex.This.mMonRecs[Ch2];

            // A zero azimuth is taken as "not yet aligned" for either channel, so nothing is
            // computed until both have one.
            if (Ia2_Azimuth == 0 || that.Ia2_Azimuth == 0)
                return;

            int Len1 = PoolLen / 3;
            int Len2 = that.PoolLen / 3;

            final float[] Mat = TmpMat;
            final float[] Vec1Base = Ia2_Vec2InCoords1Base;
            final float[] Vec1 = Ia2_Vec2InCoords1;
            final float[] Vec2 = Ia2_Vec2InCoords2;

            // Pairs samples with the same device tick. This DataTick 100 and the partner's 105
            // give BeginPos 5, so this sample 5+i meets partner sample i. With the ticks swapped,
            // BeginPos is 0 and sample i meets partner sample i+5.
            int BeginPos = Math.max(0, that.DataTick - DataTick);
            for (int i = PoolIncSync; ; ++i) {
                int i1 = BeginPos + i;
                int i2 = i1 + (DataTick - that.DataTick);

                // Stops at the end of whichever stream is shorter; the next call continues from
                // here.
                if (i1 >= Len1 || i2 >= Len2)
                    break;

                {
                    float Y = that.PoolSen[i2 * 3 + 0];
                    float P = that.PoolSen[i2 * 3 + 1];
                    float R = that.PoolSen[i2 * 3 + 2];

                    MonUtils.GetRotationMatrixFromOrientation(that.Ia2_CalibrateAzimuthYaw(Y), P, R, Mat);

                    // Column 1 of the stride-4 matrix, read as the partner's forward axis in world
                    // coordinates.
                    Vec2[0] = Mat[1];
                    Vec2[1] = Mat[5];
                    Vec2[2] = Mat[9];

                    Y = PoolSen[i1 * 3 + 0];
                    P = PoolSen[i1 * 3 + 1];
                    R = PoolSen[i1 * 3 + 2];

                    // The inverse of this sensor's rotation moves that world vector into this
                    // sensor's frame.
                    MonUtils.GetInverseRotationMatrixFromOrientation(Ia2_CalibrateAzimuthYaw(Y), P, R, Mat);

                    Vec1[0] = Vec2[0] * Mat[0] + Vec2[1] * Mat[1] + Vec2[2] * Mat[2];
                    Vec1[1] = Vec2[0] * Mat[4] + Vec2[1] * Mat[5] + Vec2[2] * Mat[6];
                    Vec1[2] = Vec2[0] * Mat[8] + Vec2[1] * Mat[9] + Vec2[2] * Mat[10];
                }

                // The reference vector is captured only when the loop starts at index 0, which
                // happens while PoolIncSync is 0. Later passes compare against that stored vector.
                if (i == 0)
                    System.arraycopy(Vec1, 0, Vec1Base, 0, 3);

                {
                    double Dot = Vec3.DotD(Vec1, Vec1Base);

                    // acos returns NaN for rounding overshoots such as 1.0000001, so the result is
                    // clamped to π or 0 by the sign.
                    float Ang = (float) Math.acos(Dot);
                    if (Float.isNaN(Ang)) {
                        if (Dot < 0) {
                            Ang = (float) Math.PI;
                        } else {
                            Ang = 0;
                        }
                    }

                    // Stored by loop index, which counts from the first paired sample rather than
                    // from this pool's start.
                    PoolInc[i] = Ang;
                }

                // Advanced per stored sample, so a break leaves it at the first sample that is not
                // yet computed.
                PoolIncSync = i + 1;
                TLog.i(String.format("Ia2: %.1f", PoolInc[i]));
            }

        }
    }

    /**
     * Rounds the real rate and picks whichever of 25 or 10 is nearer. A tie is impossible because
     * they differ by an odd number. Without a time span, 25 is used.
     */
    int GetEstimatedDps() {
        int EstimatedDps;
        if (BegMs >= EndMs) {
            EstimatedDps = StdDps;
        } else {
            // For example, 3,000 samples over 200 s gives 15, which is 5 from 10 and 10 from 25,
            // so the result is 10.
            int ActualDps = Math.round((float) (PoolLen / 3) / ((EndMs - BegMs) / 1000.0F));
            if (Math.abs(ActualDps - StdDps) <= Math.abs(ActualDps - 10))
                EstimatedDps = StdDps;
            else
                EstimatedDps = 10;
        }
        return EstimatedDps;
    }

    /**
     * Reads a file in the format Save writes: a parameter line, a times line, CalTrf, NulOri, then
     * one sample per line. Sample lines hold six floats: sensor then calibrated orientation.
     * Errors are logged and whatever was read so far stays in place.
     */
    void Load(String Name) {
        PoolReset();
        File InFile = ADocx.GetUserFile(Name);

        BufferedReader br = null;
        try {
            assert InFile != null;
            br = new BufferedReader(new FileReader(InFile));

            // Unlocked so that the running-state changes in Update can recalibrate again.
            LockCalibration = false;

            {
                String sCurrentLine;
                int iLine = 0;
                PoolLen = 0;

                while ((sCurrentLine = br.readLine()) != null) {
                    String[] row;

                    sCurrentLine = sCurrentLine.trim();

                    if (iLine == 0) {
                        ImportParams(sCurrentLine);
                        {
                            int Ch2 = GetXpInt("TestMonInclChnl", -1);
                            if (Ch2 >= 0) {
                                // Moves the partner index across the real/virtual split so it
                                // matches this channel. With 4 real channels, a virtual channel 5
                                // turns partner 1 into 5, and a real channel turns partner 5 into
                                // 1.
                                int NumRealChnls = AViewIdex.This.mConf.mNumChns[1];
                                boolean IsThisVirtual = mChannel >= NumRealChnls;
                                boolean IsThatVirtual = (Ch2 >= NumRealChnls);
                                if (IsThisVirtual != IsThatVirtual) {
                                    if (IsThisVirtual) {
                                        Ch2 += NumRealChnls;
                                    } else {
                                        Ch2 -= NumRealChnls;
                                    }
                                    PutXpVal("TestMonInclChnl", Ch2);
                                }
                            }

                            // Angles are stored as integer thousandths; Save writes them the same
                            // way.
                            for (int A = 0; A < 3; ++A) {
                                int IntAngle = GetXpInt("DataMonUsrPra." + A, 0);
                                UsrPra[A] = IntAngle / 1000.0F;
                            }
                            SetUserPrivateAngles(UsrPra);

                            // Only the working azimuth is loaded; Ia2_AzimuthReal keeps its value.
                            Ia2_Azimuth = GetXpInt("DataMonAzimuth", 0) / 1000.0F;
                        }
                        TLog.i("Mon.Channel = " + mChannel);
                    } else if (iLine == 1) {
                        row = sCurrentLine.split(" ");
                        BegMs = Long.parseLong(row[0].trim());
                        EndMs = Long.parseLong(row[1].trim());
                        PoolLenSum = Long.parseLong(row[2].trim());
                        TLog.i("Mon.BegMs = " + BegMs);
                        TLog.i("Mon.EndMs = " + EndMs);
                        TLog.i("Mon.PoolLenSum = " + PoolLenSum);
                    } else if (iLine == 2) {
                        row = sCurrentLine.split(" ");
                        for (int i = 0; i < 3; ++i) {
                            CalTrf[i] = Integer.parseInt(row[i].trim());
                        }
                        TLog.i("Mon.CalTrf = " + Arrays.toString(CalTrf));
                    } else if (iLine == 3) {
                        row = sCurrentLine.split(" ");
                        for (int i = 0; i < 3; ++i) {
                            NulOri[i] = Float.parseFloat(row[i].trim());
                        }
                        TLog.i("Mon.NulOri = " + Arrays.toString(NulOri));
                    } else {
                        row = sCurrentLine.split(" ");
                        // Lines beyond the pool cap are still read but ignored; PoolEnsureSpace
                        // may still trim while the pool nears the cap.
                        if (PoolLen < PoolCap) {
                            PoolEnsureSpace(3);
                            for (int i = 0; i < 3; ++i)
                                PoolSen[PoolLen + i] = Float.parseFloat(row[i + 0].trim());
                            for (int i = 0; i < 3; ++i)
                                PoolCal[PoolLen + i] = Float.parseFloat(row[i + 3].trim());
                            PoolLen += 3;
                        }
                    }
                    ++iLine;
                }
                br.close();
                br = null;

                // Counts the floats that were recorded but are not in the pool, derived from the
                // saved total instead of from trims.
                PoolCutSum = PoolLenSum - PoolLen;
            }

            {
                final float[] Mat = TmpMat;
                // The matrix lands only in the shared scratch TmpMat; the zero reference itself is
                // set from NulOri by RotCal.UpdateZero.
                MonUtils.GetRotationMatrixFromOrientation(NulOri[0], NulOri[1], NulOri[2], Mat);
                RotCal.UpdateZero(NulOri[0], NulOri[1], NulOri[2]);
                UpdateDpsInner(mSeconds);
            }

        } catch (Exception e) {
            TLog.logException(e);
        } finally {
            Utils.ForceClose(br);
        }
    }

    /**
     * Writes the pools to "<prefix>.dat" and returns the prefix even if writing failed, since
     * errors are only logged.
     */
    String Save(int AppMode, int AppKey, long AppStartMs) {
        String NamePrefix = ADocx.GetDevSavePrefix(1, AppMode, AppKey, AppStartMs, mChannel);

        File OutFile = ADocx.GetUserFile(NamePrefix + ".dat");
        BufferedOutputStream os = null;

        try {
            assert OutFile != null;
            os = new BufferedOutputStream(new FileOutputStream(OutFile, false));
            try {

                {
                    // Stored into the parameters before ExportParams so that the header line
                    // carries them and Load can read them back.
                    PutXpVal("DataMonAzimuth", Math.round(Ia2_Azimuth * 1000));

                    for (int A = 0; A < 3; ++A) {
                        int IntAngle = Math.round(UsrPra[A] * 1000);
                        PutXpVal("DataMonUsrPra." + A, IntAngle);
                    }

                    os.write(String.format("%s\r\n", ExportParams()).getBytes());
                }

                {
                    long Ms1 = BegMs;
                    // BegMs equals EndMs from Start until Stop, so a save during recording uses
                    // the current time as the end.
                    long Ms2 = BegMs == EndMs ? System.currentTimeMillis() : EndMs;
                    os.write(String.format("%d %d %d\r\n", Ms1, Ms2, PoolLenSum).getBytes());

                    os.write(String.format("%d %d %d\r\n", CalTrf[0], CalTrf[1], CalTrf[2]).getBytes());

                    // Locale.US keeps a '.' decimal separator, which Float.parseFloat in Load
                    // expects.
                    os.write(String.format(Locale.US, "%.2f %.2f %.2f\r\n", NulOri[0], NulOri[1], NulOri[2]).getBytes());

                    // Held for the whole sample dump so Update cannot append or trim the pools
                    // mid-write.
                    synchronized (DataLock) {
                        for (int i = 0; i < PoolLen; i += 3) {
                            byte[] StrBuf;
                            StrBuf = String.format(Locale.US, "%.2f %.2f %.2f %.2f %.2f %.2f\r\n",
                                    PoolSen[i + 0], PoolSen[i + 1], PoolSen[i + 2],
                                    PoolCal[i + 0], PoolCal[i + 1], PoolCal[i + 2]
                            ).getBytes();
                            os.write(StrBuf);
                        }
                    }

                    os.flush();
                }

            } catch (Exception e) {
                TLog.logException(e);
            }
        } catch (Exception e) {
            TLog.logException(e);
        } finally {
            Utils.ForceClose(os);
        }

        return NamePrefix;
    }

    /**
     * Guards the pools, counters and calibration arrays shared between Update and the readers.
     */
    final Object DataLock = new Object();

    /**
     * Device tick of the first sample since the last reset; -1 until then. Ia2_CalculateAvailable
     * uses it to pair channels.
     */
    int DataTick;

    long BegMs;
    long EndMs;
    /**
     * Floats dropped from the front of the pool by trims.
     */
    long PoolCutSum;
    /**
     * Floats ever recorded, including trimmed ones.
     */
    long PoolLenSum;

    /**
     * Counts floats, three per sample, in PoolSen, PoolCal and PoolPra; PoolInc holds one float
     * per sample.
     */
    int PoolLen;
    float[] PoolSen;
    float[] PoolCal;
    float[] PoolPra;
    float[] PoolInc;
    /**
     * Index of the next PoolInc entry Ia2_CalculateAvailable will compute.
     */
    int PoolIncSync;

    float Ia2_Azimuth;
    float Ia2_AzimuthReal;

    int Ia2_BaseIndexThis;
    int Ia2_BaseIndexThat;
    final float[] Ia2_Vec2InCoords1Base = new float[]{0.0F, 0.0F, 0.0F};
    final float[] Ia2_Vec2InCoords1 = new float[]{0.0F, 0.0F, 0.0F};
    final float[] Ia2_Vec2InCoords2 = new float[]{0.0F, 0.0F, 0.0F};

    /**
     * Allocates fresh one-minute pools and sets DataTick back to -1, so the next popped sample
     * defines the tick origin.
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
            Arrays.fill(Ia2_Vec2InCoords1Base, 0.0F);
            Arrays.fill(Ia2_Vec2InCoords1, 0.0F);
            Arrays.fill(Ia2_Vec2InCoords2, 0.0F);
        }
    }

    /**
     * Guarantees room for NumFloats plus 3 spare floats after PoolLen. It grows the pools by about
     * half, up to PoolCap, or, once at the cap, shifts out the oldest PoolTrim floats.
     */
    void PoolEnsureSpace(int NumFloats) {
        final int PadBefore = 0, PadAfter = 3;
        NumFloats += PadBefore;
        NumFloats += PadAfter;

        synchronized (DataLock) {
            if (PoolLen + NumFloats > PoolSen.length) {
                if (PoolLen + NumFloats > PoolCap) {
                    int _Len = PoolLen;
                    PoolLen -= PoolTrim;
                    PoolCutSum += PoolTrim;
                    // PoolInc drops PoolTrim/3 samples with the other pools, so the sync index
                    // moves back by the same count, clamped at 0.
                    PoolIncSync = Math.max(0, PoolIncSync - PoolTrim / 3);
                    System.arraycopy(PoolSen, PoolTrim, PoolSen, 0, PoolLen);
                    System.arraycopy(PoolCal, PoolTrim, PoolCal, 0, PoolLen);
                    System.arraycopy(PoolPra, PoolTrim, PoolPra, 0, PoolLen);
                    System.arraycopy(PoolInc, PoolTrim / 3, PoolInc, 0, PoolLen / 3);
                    TLog.e("MonPool: Data buffer compact (" + _Len + " to " + PoolLen + ")");
                } else {
                    // For example, PoolLen 4,497 needing 6: the minimum is 4,506 and the automatic
                    // size 6,750 (4,500 × 1.5, floored to a multiple of 3), so the pools become
                    // 6,750 floats.
                    int MinRequiredCap = ((PoolLen + NumFloats + 5) / 3) * 3;
                    int AutomaticCap = PoolSen.length * 3 / 2 / 3 * 3;
                    int CalculatedCap = Math.max(MinRequiredCap, AutomaticCap);
                    int XPoolCap = Math.min(PoolCap, CalculatedCap);

                    float[] __PoolSen = new float[XPoolCap];
                    System.arraycopy(PoolSen, 0, __PoolSen, 0, PoolLen);
                    PoolSen = __PoolSen;

                    float[] __PoolCal = new float[XPoolCap];
                    System.arraycopy(PoolCal, 0, __PoolCal, 0, PoolLen);
                    PoolCal = __PoolCal;

                    float[] __PoolPra = new float[XPoolCap];
                    System.arraycopy(PoolPra, 0, __PoolPra, 0, PoolLen);
                    PoolPra = __PoolPra;

                    float[] __PoolInc = new float[XPoolCap / 3];
                    System.arraycopy(PoolInc, 0, __PoolInc, 0, PoolLen / 3);
                    PoolInc = __PoolInc;
                }
            }
        }
    }

    /**
     * Caps the visible range at 720,000 samples, the most that survives a trim, so a position
     * stays valid across one compaction.
     */
    int GetSafeDataRange() {
        synchronized (DataLock) {
            return Math.min(PoolLen, PoolCap - PoolTrim) / 3;
        }
    }

    /**
     * DataPos is a fractional sample position within GetSafeDataRange. Out gets zeros when the
     * position has no next sample. An unknown DataType leaves Out unchanged.
     */
    void GetSafeDataAt(float DataPos, float[] Out, int DataType) {
        synchronized (DataLock) {
            int LenVirt = GetSafeDataRange();
            int LenReal = PoolLen / 3;
            // Positions are measured back from the newest sample. With 800,000 real and 720,000
            // visible samples, DataPos 0 maps to real sample 80,000; when nothing is hidden,
            // FwdPos equals DataPos.
            float RevPos = LenVirt - DataPos;
            float FwdPos = LenReal - RevPos;

            if (FwdPos < 0) {
                Out[0] = Out[1] = Out[2] = 0;
                return;
            }

            int IntPos = (int) FwdPos;
            // Blending needs the sample after IntPos, so the last sample itself is never returned.
            if (IntPos >= LenReal - 1) {
                Out[0] = Out[1] = Out[2] = 0;
                return;
            }

            float Lerp = FwdPos - IntPos;
            // Fractions under 0.001 return the lower sample unblended.
            boolean HasLerp = Math.abs(Lerp) >= 0.001F;

            int PoolIndexBase1 = (IntPos + 0) * 3;
            int PoolIndexBase2 = (IntPos + 1) * 3;

            if (DataType == GetDataType_Sen) {
                for (int A = 0; A < 3; ++A) {
                    float v1 = PoolSen[PoolIndexBase1 + A];

                    if (HasLerp) {
                        float v2 = PoolSen[PoolIndexBase2 + A];
                        // The difference is passed through NormalizeRads before scaling and the
                        // sum again after, so the blend follows the normalized difference rather
                        // than the raw one.
                        Out[A] = (float) PhyMath.NormalizeRads((float) PhyMath.NormalizeRads(v2 - v1) * Lerp + v1);
                    } else {
                        Out[A] = v1;
                    }
                }

            } else if (DataType == GetDataType_Cal) {
                for (int A = 0; A < 3; ++A) {
                    float v1 = PoolCal[PoolIndexBase1 + A];

                    if (HasLerp) {
                        float v2 = PoolCal[PoolIndexBase2 + A];
                        Out[A] = (float) PhyMath.NormalizeRads((float) PhyMath.NormalizeRads(v2 - v1) * Lerp + v1);
                    } else {
                        Out[A] = v1;
                    }
                }

            } else if (DataType == GetDataType_Pra) {
                for (int A = 0; A < 3; ++A) {
                    float v1 = PoolPra[PoolIndexBase1 + A];

                    if (HasLerp) {
                        float v2 = PoolPra[PoolIndexBase2 + A];
                        Out[A] = (float) PhyMath.NormalizeRads((float) PhyMath.NormalizeRads(v2 - v1) * Lerp + v1);
                    } else {
                        Out[A] = v1;
                    }
                }
            }
        }
    }

    @Override
    long TotalSamples() {
        // Counts only samples still held; trimmed ones are in PoolCutSum.
        return PoolLen / 3;
    }

    @Override
    void Start() {
        // Drops readings queued before the start so they are not recorded.
        Base_Dev _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
        if (_Dev != null) {
            _Dev.ClearQueue();
        }
        PoolReset();
        // Equal timestamps mark a recording in progress for Save; Stop sets EndMs apart.
        BegMs = EndMs = System.currentTimeMillis();
        PoolIncSync = 0;
        super.Start();
    }

    @Override
    void Stop() {
        super.Stop();
        EndMs = System.currentTimeMillis();
    }

    @Override
    void OnLayoutLoadComplete() {
        // Runs the inclination pass once a layout has loaded, without waiting for new samples.
        Ia2_CalculateAvailable();
    }

    /**
     * When true, Update's running-state switch does not call Calibrate or Uncalibrate.
     */
    boolean LockCalibration;
    final float[] SenOri = new float[3];
    /**
     * World-space direction of each sensor axis, indexed XP..ZN, rebuilt for every sample.
     */
    final float[][] SenDir = new float[6][3];
    /**
     * Zero orientation from the last Calibrate or loaded file; saved with the recording.
     */
    final float[] NulOri = new float[3];

    final RotationCalibrator RotCal = new RotationCalibrator();

    /**
     * Three SenDir indices: [0] is the axis that pointed up at calibration, and [1] and [2] are
     * the other two, passed first and second to GetRotationMatrixFromVanishingPoints.
     */
    final int[] CalTrf = new int[3];
    final float[] CalOri = new float[3];
    final float[][] CalDir = new float[6][3];
    final float[] CalPra = new float[3];

    /**
     * True when any user offset is nonzero, so GetPrivateAngles subtracts them.
     */
    boolean UsrPraValid;
    final float[] UsrPra = new float[3];


    /**
     * Starts true, so the first sample taken while not running already counts as a change and
     * calls Uncalibrate.
     */
    private boolean WasRunning = true;

    /**
     * Clears calibration, zero orientation and user offsets, then the pools, all under one lock
     * hold.
     */
    void Reset() {
        synchronized (DataLock) {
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

    private boolean MpuFlipped;

    static boolean IsMpuFlipped(MainActivity mActivity) {
        if (mActivity.mExecutor.Mon_UseMobile) {
        }
        return false;
    }

    /**
     * Takes the current SenDir as the neutral pose. It picks the most upward axis and its
     * companions, then stores the resulting orientation as the new zero.
     */
    void Calibrate(boolean WithLock) {
        synchronized (DataLock) {
            int[] TRF = CalTrf;
            float[] Mat = TmpMat;
            {
                int HighestAxis = 0;
                // -1 is the smallest Z a unit vector can have. When SenDir is all zeros, as after
                // Reset, XP wins with 0, and ties never replace it because of the strict
                // comparison.
                float HighestZ = -1;
                for (int VecA = 0; VecA < 6; ++VecA) {
                    float Z = SenDir[VecA][2];
                    if (Z > HighestZ) {
                        HighestAxis = VecA;
                        HighestZ = Z;
                    }
                }
                TRF[0] = HighestAxis;

                // For example, Y+ pointing up on an unflipped sensor gives CalTrf {YP, XN, ZP}.
                switch (HighestAxis) {
                    // Front (Y+)
                    case YP: {
                        if (!MpuFlipped) {
                            TRF[1] = XN;
                            TRF[2] = ZP;
                        } else {
                            TRF[1] = XP;
                            TRF[2] = ZN;
                        }
                    }
                    break;
                    // Right (X+)
                    case XP: {
                        if (!MpuFlipped) {
                            TRF[1] = YP;
                            TRF[2] = ZP;
                        } else {
                            TRF[1] = YN;
                            TRF[2] = ZN;
                        }
                    }
                    break;
                    // Left (X-)
                    case XN: {
                        if (!MpuFlipped) {
                            TRF[1] = YN;
                            TRF[2] = ZP;
                        } else {
                            TRF[1] = YP;
                            TRF[2] = ZN;
                        }
                    }
                    break;
                    // Back (Y-)
                    case YN: {
                        if (!MpuFlipped) {
                            TRF[1] = XP;
                            TRF[2] = ZP;
                        } else {
                            TRF[1] = XN;
                            TRF[2] = ZN;
                        }
                    }
                    break;
                    // Bottom (Z-)
                    case ZN: {
                        TRF[1] = XN;
                        TRF[2] = YP;
                    }
                    break;
                    // Top (Z+)
                    case ZP: {
                        TRF[1] = XP;
                        TRF[2] = YP;
                    }
                    break;
                }
            }
            MonUtils.GetRotationMatrixFromVanishingPoints(4, SenDir[TRF[1]], SenDir[TRF[2]], SenDir[TRF[0]], Mat);
            MonUtils.GetOrientationFromRotationMatrix(Mat, 4, CalOri);
            // The calibrated orientation at this moment becomes the saved zero reference.
            System.arraycopy(CalOri, 0, NulOri, 0, 3);
            RotCal.UpdateZero(CalOri[0], CalOri[1], CalOri[2]);

            LockCalibration = WithLock;
        }
    }

    /**
     * Restores the default mapping with Z as the up axis and zeros the calibration offset. NulOri
     * is left as it was.
     */
    void Uncalibrate() {
        synchronized (DataLock) {
            int[] TRF = CalTrf;

            if (!MpuFlipped) {
                TRF[0] = ZP;
                TRF[1] = XP;
                TRF[2] = YP;
            } else {
                TRF[0] = ZN;
                TRF[1] = XN;
                TRF[2] = YP;
            }
            CalOri[0] = CalOri[1] = CalOri[2] = 0;
            RotCal.UpdateZero(CalOri[0], CalOri[1], CalOri[2]);

            LockCalibration = false;
        }
    }

    /**
     * Normalizes and stores the offsets. Offsets all below 0.00001 in magnitude leave UsrPraValid
     * false. Reading and writing the same array works because each element is read before it is
     * written.
     */
    void SetUserPrivateAngles(float[] NewPra) {
        synchronized (DataLock) {
            UsrPraValid = false;
            for (int A = 0; A < 3; ++A) {
                UsrPra[A] = (float) PhyMath.NormalizeRads(NewPra[A]);

                if (!UsrPraValid && Math.abs(UsrPra[A]) >= 0.00001F) {
                    UsrPraValid = true;
                }
            }
        }
    }

    /**
     * Reads the rotation currently in TmpMat, so it must follow the step that built the calibrated
     * matrix, as Update does. Yaw comes from the forward axis; pitch and roll come from the
     * forward and right axes' Z against the top axis's Z.
     */
    void GetPrivateAngles(float[] OutPra, boolean WithUserPrivateAngles) {
        synchronized (DataLock) {
            final float[] Mat = TmpMat;

            MonUtils.GenerateAxisVectors(Mat, 4, CalDir, 6);

            // Stride-4 matrix: columns 0, 1 and 2 are the right, forward and top axes.
            final float Rgt_X = Mat[0], Rgt_Y = Mat[4], Rgt_Z = Mat[8];
            final float Fwd_X = Mat[1], Fwd_Y = Mat[5], Fwd_Z = Mat[9];
            final float Top_X = Mat[2], Top_Y = Mat[6], Top_Z = Mat[10];

            final boolean UseASinForPitchRoll = false;

            OutPra[0] = (float) Math.atan2(Fwd_X, Fwd_Y);

            if (UseASinForPitchRoll) {
                OutPra[1] = (float) Math.asin(-Fwd_Z);
                OutPra[2] = (float) Math.asin(-Rgt_Z);

                if (Top_Z < 0) {
                    OutPra[1] = MonUtils.FlipRotation(OutPra[1]);
                    OutPra[2] = MonUtils.FlipRotation(OutPra[2]);
                }
            } else {
                // Forward tilted up 30° gives Fwd=(0, 0.866, 0.5) and Top=(0, -0.5, 0.866);
                // atan2(-0.5, 0.866) is -30°, which the negation below makes +30°.
                OutPra[1] = (float) Math.atan2(-Fwd_Z, Top_Z);
                OutPra[2] = (float) Math.atan2(-Rgt_Z, Top_Z);
            }

            OutPra[0] = -OutPra[0];
            OutPra[1] = -OutPra[1];

            // Offsets apply only when asked for and when at least one is nonzero.
            if (WithUserPrivateAngles && UsrPraValid) {
                for (int A = 0; A < 3; ++A) {
                    OutPra[A] = (float) PhyMath.NormalizeRads(OutPra[A] - UsrPra[A]);
                }
            }
        }
    }

    /**
     * Shared 4×4 scratch used by Load, Calibrate, Update, GetPrivateAngles and
     * Ia2_CalculateAvailable; each overwrites the others' contents.
     */
    private final float[] TmpMat = new float[16];
    private final float[] TmpOri = new float[3];

    private final float IncVec1[] = new float[3];
    private final float IncVec2[] = new float[3];

    /**
     * In walk mode it recomputes the calibrated and private angles for stored sample WalkIndex
     * only. Otherwise it drains the device queue, writing each sample at PoolLen and keeping it
     * only while running.
     */
    void Update(Mon_Dev Mon, boolean WalkMode, int WalkIndex) {
        PoolIncValid();

        synchronized (DataLock) {

            boolean LogOriAngles = false;

            while (WalkMode || (Mon != null && Mon.AllEulerQueue[0].Size() > 0)) {
                final boolean _Running;
                _Running = (WalkMode || mRunning);

                if (!WalkMode) {
                    // Makes room before the raw sample is written at PoolLen.
                    PoolEnsureSpace(3);
                }

                if (WalkMode) {
                    System.arraycopy(PoolSen, WalkIndex * 3, SenOri, 0, 3);
                } else {
                    synchronized (Mon.AllEulerQueue) {
                        float[] Euler = (float[]) Mon.AllEulerQueue[0].Pop();
                        if (Euler == null)
                            break;

                        System.arraycopy(Euler, 0, PoolSen, PoolLen, 3);
                        System.arraycopy(Euler, 0, SenOri, 0, 3);

                        // The first sample's tick, its fourth value, becomes the channel's time
                        // origin.
                        if (DataTick < 0) {
                            DataTick = Math.round(Euler[3]);
                        }
                    }
                }

                // CalTrf is taken by reference, so a Calibrate call below is still seen when the
                // matrix is rebuilt.
                int[] TRF = CalTrf;
                float[] Mat = TmpMat;

                MonUtils.GetRotationMatrixFromOrientation(SenOri[0], SenOri[1], SenOri[2], Mat);
                MonUtils.GenerateAxisVectors(Mat, 4, SenDir, 6);

                // While the real azimuth is zero, each running sample's yaw becomes the reference.
                if (mRunning && Ia2_AzimuthReal == 0)
                    Ia2_Align(SenOri[0]);

                if (LogOriAngles) {
                    TLog.i(String.format("SenOri: %.1f %.1f %.1f", SenOri[0], SenOri[1], SenOri[2]));
                }

                if (!LockCalibration && !WalkMode) {
                    // Calibrates on the switch to running and uncalibrates on the switch to
                    // stopped; a stored calibration lock or walk mode skips this.
                    if (_Running != WasRunning) {

                        if (_Running) {
                            Calibrate(false);
                        } else {
                            Uncalibrate();
                        }
                    }
                }

                MonUtils.GetRotationMatrixFromVanishingPoints(4, SenDir[TRF[1]], SenDir[TRF[2]], SenDir[TRF[0]], Mat);
                MonUtils.GetOrientationFromRotationMatrix(Mat, 4, CalOri);

                // Leaves its result in TmpMat, which GetPrivateAngles reads next.
                RotCal.Calibrate(CalOri, Mat);

                GetPrivateAngles(CalPra, true);

                if (LogOriAngles) {
                    TLog.i(String.format("CalOri: %.1f %.1f %.1f", CalOri[0], CalOri[1], CalOri[2]));
                }

                int OutPoolPos;
                if (WalkMode) {
                    OutPoolPos = WalkIndex * 3;
                } else {
                    // A sample taken while not running is written here but PoolLen does not
                    // advance, so the next sample overwrites it.
                    OutPoolPos = PoolLen;
                }

                System.arraycopy(CalOri, 0, PoolCal, OutPoolPos, 3);
                System.arraycopy(CalPra, 0, PoolPra, OutPoolPos, 3);

                if (WalkMode) {
                    // Walk mode handles one sample and leaves WasRunning untouched.
                    break;
                } else {
                    if (_Running) {
                        PoolLen += 3;
                        PoolLenSum += 3;
                    }
                }

                WasRunning = _Running;

            }

            // Extends PoolInc with any newly pairable samples while the lock is still held.
            Ia2_CalculateAvailable();
        }

    }

}
