/*
 * Turns a recorded orientation and a packed part spec into posture command strings on the
 * activity's command stack, and places the activity's camera to view the selected joint. The part
 * spec is first decoded into a joint number, the single axis that joint shows, and a body side.
 * The stored yaw, pitch and roll in mRec.CalOri become a rotation matrix through MonUtils, and new
 * angles are read back from that matrix's right, forward and top columns. A default posture with
 * fixed arm joints is queued, then one orientation command for the chosen joint, while camera
 * fields are set per joint group. User camera offsets are applied last, before Iop_SetupCamera is
 * called.
 */
package com.symeren.rel4dmt_pri_pul;

import java.util.ArrayList;

class MonUnityProc {
    /**
     * Indexes into yaw/pitch/roll arrays such as TmpPra; the decoder also returns them as axis
     * codes, with -1 for no axis.
     */
    static final int OriY = 0;
    static final int OriP = 1;
    static final int OriR = 2;
    
    /**
     * Degree values are multiplied by this and rounded to integers in command strings, so 12.3456
     * degrees is written as 12346.
     */
    static final int Iop_FScale = 1000;

    /**
     * Heights used as the camera center Y for each joint group in OnUnityUpdate.
     */
    static final float HeadH = 1.75f;
    static final float NeckH = 1.6f;
    static final float SpinH = 1.1f;
    static final float UarmH = 1.5f;
    static final float LarmH = 1.2f;
    static final float HandH = 0.95f;
    static final float HipsH = 1.0f;
    static final float ChesH = 1.3f;
    static final float LlegH = 0.55f;
    static final float FootH = 0.1f;

    
    /**
     * Writes joint number, axis code (or -1) and side (0, 1, or -1 for unsided parts) into
     * JointPivotSide[0..2], so the array needs at least three slots. For example, 10501 decodes to
     * pivot 0, part 4, side 0, which gives J 10 and pitch.
     */
    static void Iop_GetJointPropsFromPartSpec (int PartSpec,int [] JointPivotSide) {
        int __iPivot;
        int __iPart;
        int __iSide;
        int J;
        // PartSpec holds one-based pivot, part and side as pivot * 10000 + part * 100 + side.
        if (PartSpec <= 0) {
            // A zero or negative spec acts as part 2, pivot 0, side 0, which gives joint 6 with
            // the pitch axis.
            __iPivot = 0;
            __iPart = 2;
            __iSide = 0;
        } else {
            __iPivot = (PartSpec / 10000 ) - 1;
            __iPart  = ((PartSpec % 10000) / 100) - 1;
            __iSide  = (PartSpec % 100) - 1;
        }
        int OriA = -1;
        switch (__iPart) {
        // Parts 0 and 1 are unsided, so side is forced to -1 whatever the spec held.
        case 0: J = 4; __iSide = -1;
            switch (__iPivot) {
            case 0: OriA = OriP; break;
            case 2: OriA = OriY; break;
            case 4: OriA = OriR; break;
            }
            break;
        case 1: J = 2; __iSide = -1;
            switch (__iPivot) {
            case 0: OriA = OriP; break;
            case 2: OriA = OriY; break;
            case 4: OriA = OriR; break;
            // Part 1 falls back to pitch for unlisted pivots, while part 0 and the sided parts
            // leave the axis at -1.
            default: OriA = OriP; break;
            }
            break;
        case 2:
            // Any positive side becomes 1; zero or negative becomes 0.
            if (__iSide <= 0) { __iSide = 0; }
            else              { __iSide = 1; }
            if (__iSide <= 0) { J = 6; }
            else              { J = 7; }
            switch (__iPivot) {
            case 0: OriA = OriP; break;
            case 1: OriA = OriR; break;
            case 2: OriA = OriY; break;
            }
            break;
        case 3:
            if (__iSide <= 0) { __iSide = 0; }
            else              { __iSide = 1; }
            if (__iSide <= 0) { J = 8; }
            else              { J = 9; }
            switch (__iPivot) {
            case 0: OriA = OriP; break;
            }
            break;
        case 4:
            if (__iSide <= 0) { __iSide = 0; }
            else              { __iSide = 1; }
            if (__iSide <= 0) { J = 10; }
            else              { J = 11; }
            switch (__iPivot) {
            case 0: OriA = OriP; break;
            case 1: OriA = OriY; break;
            case 5: OriA = OriR; break;
            }
            break;
        case 5:
            if (__iSide <= 0) { __iSide = 0; }
            else              { __iSide = 1; }
            if (__iSide <= 0) { J = 12; }
            else              { J = 13; }
            switch (__iPivot) {
            case 0: OriA = OriP; break;
            case 1: OriA = OriR; break;
            case 2: OriA = OriY; break;
            }
            break;
        case 6:
            if (__iSide <= 0) { __iSide = 0; }
            else              { __iSide = 1; }
            if (__iSide <= 0) { J = 14; }
            else              { J = 15; }
            switch (__iPivot) {
            case 0: OriA = OriP; break;
            }
            break;
        // Part 7 keeps the decoded side as it is; only its sign chooses J 16 or 17.
        case 7:
            if (__iSide <= 0) { J = 16; }
            else              { J = 17; }
            switch (__iPivot) {
            case 0: OriA = OriP; break;
            case 3: OriA = OriY; break;
            }
            break;
        // Part numbers outside 0..7 map to joint 4 with no axis and no side.
        default:
            J = 4; __iSide = -1;
            break;
        }
        JointPivotSide[0] = J;
        JointPivotSide[1] = OriA;
        JointPivotSide[2] = __iSide;
    }
    /**
     * Values are degrees; for example (6,-5,-90,90) yields
     * "Joint_ModOrientationEx#6#1#PstMod#-5000#-90000#90000".
     */
    static String Iop_ModJointUnityDegrees (int J,float UnityX,float UnityY,float UnityZ) {
        int Xi = (int) Math.round (UnityX * Iop_FScale);
        int Yi = (int) Math.round (UnityY * Iop_FScale);
        int Zi = (int) Math.round (UnityZ * Iop_FScale);
        return "Joint_ModOrientationEx#" + J + "#1#PstMod#" + Xi + "#" + Yi + "#" + Zi;
    }
    /**
     * Takes radians and negates every angle after scaling; for example pitch 1.5707964 becomes
     * 90000, written as -90000.
     */
    static String Iop_ModJointEulerRadians (int J,float EulerY,float EulerP,float EulerR) {
        // Radians to degrees, then scaled to integers.
        int Yi = -(int) Math.round (EulerY * 57.29578f * Iop_FScale);
        int Pi = -(int) Math.round (EulerP * 57.29578f * Iop_FScale);
        int Ri = -(int) Math.round (EulerR * 57.29578f * Iop_FScale);
        // Output order is pitch, yaw, roll, which differs from the parameter order.
        return "Joint_ModOrientationEx#" + J + "#1#PstMod#" + Pi + "#" + Yi + "#" + Ri;
    }
    
    /**
     * Scratch arrays are reused on every call, so one instance must not run OnUnityUpdate on two
     * threads at once.
     */
    private final int [] mJointPivotSide = new int [3];
    
    private final float [] TmpMat = new float [16];
    private final float [] TmpOri = new float [3];
    private final float [] TmpPra = new float [3];
    
    void OnUnityUpdate (MainActivity mActivity,MonRecx mRec,
                        float CamAddAzimuthDeg,float CamAddPitchDeg,float CamMulScale) {
        mActivity.Iop_SetupModel();
        // The camera is reset before any field is set, so the center offsets and the 1.33 scaling
        // below start from reset values.
        MainActivity.Iop_Camera Cam = mActivity.Iop_Cam; Cam.Reset();
        Iop_GetJointPropsFromPartSpec (mRec.mPartSpec,mJointPivotSide);
        int J = mJointPivotSide[0];
        int OriA = mJointPivotSide[1];
        int Side = mJointPivotSide[2];
        
        mActivity.Iop_GetTime();
        ArrayList <String> CmdStack = mActivity.Iop_CmdStack;
        
        boolean DisplayFreeRotations = false;
        
        float [] Mat = TmpMat;
        float [] TmpOri = this.TmpOri;
        float [] TmpPra = this.TmpPra;
        // Convert Euler angles to matrix.
        System.arraycopy (mRec.CalOri,0,TmpOri,0,3);
        // Builds a row-major 4x4 matrix; column 0 is read as the right vector, column 1 as
        // forward, column 2 as top.
        MonUtils.GetRotationMatrixFromOrientation (TmpOri[0],TmpOri[1],TmpOri[2],Mat);
        float Rgt_X = Mat[0]; float Rgt_Y = Mat[4]; float Rgt_Z = Mat[ 8];
        float Fwd_X = Mat[1]; float Fwd_Y = Mat[5]; float Fwd_Z = Mat[ 9];
        float Top_X = Mat[2]; float Top_Y = Mat[6]; float Top_Z = Mat[10];
        
        boolean UseASinForPitchRoll = false;
        
        // Yaw is taken from the horizontal components of the forward vector.
        TmpPra[OriY] = (float) Math.atan2 (Fwd_X, Fwd_Y);
        if (UseASinForPitchRoll) {
            TmpPra[OriP] = (float) Math.asin  (-Fwd_Z);
            TmpPra[OriR] = (float) Math.asin  (-Rgt_Z);
            if (Top_Z < 0) {
                TmpPra[OriP] = MonUtils.FlipRotation (TmpPra[OriP]);
                TmpPra[OriR] = MonUtils.FlipRotation (TmpPra[OriR]);
            }
        } else {
            // Pitch and roll are each measured against the top vector's Z through atan2, which
            // covers the full -pi..pi range; a level pose with Top_Z 1 and Fwd_Z 0 gives pitch 0.
            TmpPra[OriP] = (float) Math.atan2 (-Fwd_Z,Top_Z);
            TmpPra[OriR] = (float) Math.atan2 (-Rgt_Z,Top_Z);
        }
        // Yaw and pitch are negated but roll is not, the same sign convention that MonUtils uses
        // when reading angles back.
        TmpPra[OriY] = -TmpPra[OriY];
        TmpPra[OriP] = -TmpPra[OriP];
        
        // With DisplayFreeRotations false, Ori is TmpPra, and each joint case below sends only the
        // angle of its own axis.
        float [] Ori = (DisplayFreeRotations?TmpOri:TmpPra);
        
        Cam.OrthoSize = 1.0f;
        
        // Nominal camera placement from the side and the orientation axis.
        if (Side >= 0) {
            // Sided joints use a tighter view, with the center shifted left (side 0, -0.15) or
            // right (side 1, +0.15).
            Cam.OrthoSize = 0.5f;
            if (Side == 0) Cam.Center[0] = -0.15f;
            else           Cam.Center[0] =  0.15f;
        }
        if (OriA == OriP) {
            Cam.PitchDeg = 0;
            // Pitch is viewed side-on: azimuth -90 for side 0, and 90 for the right side or an
            // unsided joint.
            if (Side < 0)       Cam.AzimuthDeg =  90;
            else if (Side == 0) Cam.AzimuthDeg = -90;
            else                Cam.AzimuthDeg =  90;
        } else if (OriA == OriR) {
            Cam.PitchDeg = 0;
            Cam.AzimuthDeg =  0;
        } else if (OriA == OriY) {
            // Yaw is viewed from above, at pitch 90 and azimuth 180.
            Cam.PitchDeg = 90;
            Cam.AzimuthDeg =  180;
        } else {
            Cam.PitchDeg = 0;
            Cam.AzimuthDeg =  0;
        }
        
        // Every call rebuilds the posture from the default, with joints 6 and 7 set to fixed
        // degree values and saved, before the selected joint is changed.
        CmdStack.add ("Posture_LoadDefault");
        CmdStack.add (
              Iop_ModJointUnityDegrees (6,-5,-90,90)
        );
        CmdStack.add (
              Iop_ModJointUnityDegrees (7,-5, 90,-90)
        );
        CmdStack.add ("Posture_Save");
        
        // For joints 10 and 11, joints 8 and 9 are first pitched by a quarter turn.
        if (J == 10 || J == 11) {
            CmdStack.add (
                  Iop_ModJointEulerRadians (8,0,1.5707964f,0)
            );
            CmdStack.add (
                  Iop_ModJointEulerRadians (9,0,1.5707964f,0)
            );
            CmdStack.add ("Posture_Save");
        }
        
        // Posture-setter for the selected joint.
        boolean ProvidedProps = false;
        // Inside each case, a break within an if leaves the whole switch, so exactly one
        // orientation command is queued for the joint.
        switch (J) {
        case 2: {
            // Joint 2 centers at SpinH; pitch and roll get a wider view (1.0), while yaw zooms in
            // to 0.5.
            Cam.Center[1] = SpinH;
            if (OriA == OriP) {
                Cam.OrthoSize = 1.0f;
                if (! DisplayFreeRotations) {
                    CmdStack.add (
                          Iop_ModJointEulerRadians (J,0,Ori[OriA],0)
                    );
                    break;
                }
            }
            if (OriA == OriR) {
                Cam.OrthoSize = 1.0f;
                if (! DisplayFreeRotations) {
                    CmdStack.add (
                          Iop_ModJointEulerRadians (J,0,0,Ori[OriA])
                    );
                    break;
                }
            }
            if (OriA == OriY) {
                Cam.OrthoSize = 0.5f;
                if (! DisplayFreeRotations) {
                    CmdStack.add (
                          Iop_ModJointEulerRadians (J,Ori[OriA],0,0)
                    );
                    break;
                }
            }
            // Reached when the axis is -1: all three angles are sent.
            CmdStack.add (
                  Iop_ModJointEulerRadians (J,
                                            Ori[0],
                                            Ori[1],
                                            Ori[2])
            );
            break;
        }
        case 4: {
            Cam.Center[1] = NeckH;
            Cam.OrthoSize = 0.5f;
            if (OriA == OriP && ! DisplayFreeRotations) {
                CmdStack.add (Iop_ModJointEulerRadians (J,0,Ori[OriA],0));
                break;
            }
            if (OriA == OriR && ! DisplayFreeRotations) {
                CmdStack.add (Iop_ModJointEulerRadians (J,0,0,Ori[OriA]));
                break;
            }
            if (OriA == OriY && ! DisplayFreeRotations) {
                CmdStack.add (Iop_ModJointEulerRadians (J,Ori[OriA],0,0));
                break;
            }
            CmdStack.add (
                  Iop_ModJointEulerRadians (J,
                                            Ori[0],
                                            Ori[1],
                                            Ori[2])
            );
            break;
        }
        // The first matching case sets the camera; the rest fall through to the shared setter.
        case 6: case 7:
            if (! ProvidedProps) { ProvidedProps = true;
                // Scales the side offset from ±0.15 to about ±0.1995.
                Cam.Center[0] *= 1.33f;
                Cam.Center[1] = NeckH;
                Cam.OrthoSize = 0.5f;
            }
        case 8: case 9:
            if (! ProvidedProps) { ProvidedProps = true;
                Cam.Center[0] *= 1.33f;
                Cam.Center[1] = LarmH;
                Cam.OrthoSize = 0.5f;
            }
        case 10: case 11:
            if (! ProvidedProps) { ProvidedProps = true;
                Cam.Center[0] *= 1.33f;
                Cam.Center[1] = LarmH;
                // Only joints 10 and 11 also move the center 0.25 forward in Z.
                Cam.Center[2] = 0.25f;
                Cam.OrthoSize = 0.5f;
            }
        case 12: case 13:
            if (! ProvidedProps) { ProvidedProps = true;
                Cam.Center[1] = HipsH;
                Cam.OrthoSize = 0.5f;
            }
        case 14: case 15:
            if (! ProvidedProps) { ProvidedProps = true;
                Cam.Center[1] = LlegH;
                Cam.OrthoSize = 0.5f;
            }
        case 16: case 17:
            // The last group needs no flag because nothing falls into it afterwards.
            if (! ProvidedProps) {
                Cam.Center[1] = FootH;
                Cam.OrthoSize = 0.5f;
            }
            
            // For example, J 12 with the pitch axis queues yaw 0, pitch Ori[OriP], roll 0.
            if (OriA == OriP && ! DisplayFreeRotations)
            CmdStack.add (Iop_ModJointEulerRadians (J,0,Ori[OriA],0));
            else if (OriA == OriR && ! DisplayFreeRotations)
            CmdStack.add (Iop_ModJointEulerRadians (J,0,0,Ori[OriA]));
            else if (OriA == OriY && ! DisplayFreeRotations)
            CmdStack.add (Iop_ModJointEulerRadians (J,Ori[OriA],0,0));
            else {
            CmdStack.add (
                  Iop_ModJointEulerRadians (J,
                                            Ori[0],
                                            Ori[1],
                                            Ori[2])
            );
            }
            break;
        default:
            break;
        }
        // User offsets are added after the nominal placement: azimuth is wrapped by NormalizeDegs,
        // and pitch is clamped to [-90, 90], so 80 + 30 becomes 90.
        Cam.AzimuthDeg = (float) PhyMath.NormalizeDegs (Cam.AzimuthDeg + CamAddAzimuthDeg);
        Cam.PitchDeg   += CamAddPitchDeg;
        if (Cam.PitchDeg > +90) Cam.PitchDeg = +90;
        if (Cam.PitchDeg < -90) Cam.PitchDeg = -90;
        // The zoom factor multiplies whichever ortho size the joint case chose.
        Cam.OrthoSize *= CamMulScale;
        mActivity.Iop_SetupCamera();
    }
}
