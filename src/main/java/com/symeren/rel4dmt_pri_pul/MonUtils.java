/*
 * Float-array matrix helpers: transpose and multiply in either element layout, building row-major
 * 4x4 rotation matrices from yaw, pitch and roll (and their inverses), building a matrix from
 * three axis vectors, and reading angles back from matrix columns. Angles are in radians. Yaw and
 * pitch come out negated, matching the negation applied when matrices are built. Both rotation
 * builders write into the same three static scratch matrices, so they must not run concurrently,
 * and the caller's result array must not be one of those matrices.
 */
package com.symeren.rel4dmt_pri_pul;

import java.util.Arrays;

class MonUtils {
    
    // Shared scratch matrices for the orientation-to-matrix conversions.
    static float [] GetRotationMatrixFromOrientation_xM = new float [16];
    static float [] GetRotationMatrixFromOrientation_yM = new float [16];
    static float [] GetRotationMatrixFromOrientation_zM = new float [16];
    
    /**
     * When result is null or is M itself, the transpose goes into a temporary array, which is then
     * returned (null case) or copied back. For example, MSize 2 and {1,2,3,4} give {1,3,2,4}.
     */
    public static float [] MatrixTranspose (int MSize,float [] M,float [] result) {
        float [] result_real = result;
        if ((result == null) || (result == M)) { result = new float [MSize * MSize]; }
        for (int i = 0; i < MSize; i++)
        for (int j = 0; j < MSize; j++) {
            result[MSize * j + i] = M[MSize * i + j];
        }
        if      (result_real == null)      result_real = result;
        else if (result_real != result) System.arraycopy (result,0,result_real,0,MSize * MSize);
        return result_real;
    }
    static float [] MatrixMul (boolean RowMajor,int MSize,float [] A, float [] B, float [] result) {
        // RowMajor selects the element layout of all three matrices.
        // A result aliasing an input is computed into a temporary array first.
        
        float [] result_real = result;
        if ((result == null) || (result == A) || (result == B)) { result = new float [MSize * MSize]; }
        if (RowMajor) {
            for (int Row = 0; Row < MSize; Row++) {
                for (int Col = 0; Col < MSize; Col++) {
                    // Sums are accumulated in double, then narrowed to float.
                    double Sum = 0; for (int i = 0; i < MSize; i++) {
                        Sum += A[MSize*Row+i] *  B[MSize*i+Col];
                    }
                    result[MSize*Row+Col] = (float) Sum;
                }
            }
        } else {
            // Column-major layout: element (row, col) is stored at MSize*col + row.
            for (int Row = 0; Row < MSize; Row++) {
                for (int Col = 0; Col < MSize; Col++) {
                    double Sum = 0; for (int i = 0; i < MSize; i++) {
                        Sum += A[MSize*i+Row] *  B[MSize*Col+i];
                    }
                    result[MSize*Col+Row] = (float) Sum;
                }
            }
        }
        if      (result_real == null)      result_real = result;
        else if (result_real != result) System.arraycopy (result,0,result_real,0,MSize * MSize);
        return result_real;
    }
    
    /**
     * Reads a row-major matrix, using indices 1, 4, 7, 6, 8 for 3x3 and 1, 5, 9, 8, 10 for 4x4.
     */
    static void GetOrientationFromRotationMatrix (float [] Mat,int MSize,float [] OutYpr) {
        float Azm; // Yaw
        float Elv; // Pitch
        float Bnk; // Roll
        if (MSize == 3) {
            Azm = (float) Math.atan2 (Mat[1], Mat[4]);
            Elv = (float) Math.asin  (-Mat[7]);
            Bnk = (float) Math.atan2 (-Mat[6], Mat[8]);
        } else {
            Azm = (float) Math.atan2 (Mat[1],Mat[5]);
            Elv = (float) Math.asin  (-Mat[9]);
            Bnk = (float) Math.atan2 (-Mat[8],Mat[10]);
        }
        // atan2 yields NaN only for NaN inputs; yaw and roll then fall back to 0.
        if (Float.isNaN (Azm)) { Azm = 0; }
        if (Float.isNaN (Bnk)) { Bnk = 0; }

        // Yaw and pitch are returned negated.
        Azm = -Azm;
        Elv = -Elv;
        OutYpr[0] = Azm;
        OutYpr[1] = Elv;
        OutYpr[2] = Bnk;
    }
    /**
     * Computes Z(-Y) * (X(-P) * Y(R)) in row-major order. The first product lands in result (a new
     * array if result is null), and the second overwrites it through MatrixMul's temporary. Zero
     * angles give the identity.
     */
    static float [] GetRotationMatrixFromOrientation (float Y,float P,float R,float [] result) {
        int MSize = 4;
        float [] xM = GetRotationMatrixFromOrientation_xM;
        float [] yM = GetRotationMatrixFromOrientation_yM;
        float [] zM = GetRotationMatrixFromOrientation_zM;
        
        float zAngle = -Y;
        float xAngle = -P;
        float yAngle = R;
        float sinx = (float) Math.sin (xAngle);
        float cosx = (float) Math.cos (xAngle);
        float siny = (float) Math.sin (yAngle);
        float cosy = (float) Math.cos (yAngle);
        float sinz = (float) Math.sin (zAngle);
        float cosz = (float) Math.cos (zAngle);
        xM[0] = 1; xM[1] = 0; xM[2] =    0;
        xM[4] = 0; xM[5] = cosx; xM[6] =  sinx;
        xM[8] = 0; xM[9] =-sinx; xM[10] = cosx;
        // MSize is fixed at 4 here, so the homogeneous corner is always set to 1.
        if (MSize == 4) { xM[15] = 1; }
        yM[0] = cosy; yM[1] = 0; yM[2] =  siny;
        yM[4] = 0   ; yM[5] = 1; yM[6] =  0;
        yM[8] =-siny; yM[9] = 0; yM[10] = cosy;
        if (MSize == 4) { yM[15] = 1; }
        zM[0] = cosz; zM[1] =  sinz; zM[2] = 0;
        zM[4] =-sinz; zM[5] =  cosz; zM[6] = 0;
        zM[8] = 0   ; zM[9] =  0   ; zM[10] = 1;
        if (MSize == 4) { zM[15] = 1; }
        float [] xyM = MonUtils.MatrixMul (true,MSize,xM,yM,result);
        return   MonUtils.MatrixMul (true,MSize,zM,xyM,xyM); // result_zxy.
    }
    /**
     * Forms Y(-R) * (X(P) * Z(Y)), the reversed product with every angle negated. Each factor is a
     * rotation, so this is the inverse (transpose) of GetRotationMatrixFromOrientation for the
     * same angles.
     */
    static float [] GetInverseRotationMatrixFromOrientation (float Y, float P,float R,float [] result) {
        int MSize = 4;
        float [] xM = GetRotationMatrixFromOrientation_xM;
        float [] yM = GetRotationMatrixFromOrientation_yM;
        float [] zM = GetRotationMatrixFromOrientation_zM;
        
        float zAngle = -(-Y);
        float xAngle = -(-P);
        float yAngle = -R;
        float sinx = (float) Math.sin (xAngle);
        float cosx = (float) Math.cos (xAngle);
        float siny = (float) Math.sin (yAngle);
        float cosy = (float) Math.cos (yAngle);
        float sinz = (float) Math.sin (zAngle);
        float cosz = (float) Math.cos (zAngle);
        xM[0] = 1; xM[1] = 0; xM[2] =    0;
        xM[4] = 0; xM[5] = cosx; xM[6] =  sinx;
        xM[8] = 0; xM[9] =-sinx; xM[10] = cosx;
        if (MSize == 4) { xM[15] = 1; }
        yM[0] = cosy; yM[1] = 0; yM[2] =  siny;
        yM[4] = 0   ; yM[5] = 1; yM[6] =  0;
        yM[8] =-siny; yM[9] = 0; yM[10] = cosy;
        if (MSize == 4) { yM[15] = 1; }
        zM[0] = cosz; zM[1] =  sinz; zM[2] = 0;
        zM[4] =-sinz; zM[5] =  cosz; zM[6] = 0;
        zM[8] = 0   ; zM[9] =  0   ; zM[10] = 1;
        if (MSize == 4) { zM[15] = 1; }
        float [] xzM = MonUtils.MatrixMul (true,MSize,xM,zM,result);
        return   MonUtils.MatrixMul (true,MSize,yM,xzM,xzM); // result_yxz.
    }
    
    /**
     * Places Rt, Fd and Up as columns 0, 1, 2 of a row-major matrix and clears everything else. It
     * writes index MSize*3+3, so it is sized for 4x4 matrices.
     */
    static float [] GetRotationMatrixFromVanishingPoints (int MSize,
            float [] Rt,float [] Fd,float [] Up,float [] result) {
        if (result == null) { result = new float [MSize * MSize]; }
        Arrays.fill (result,0);
        result[MSize * 0 + 0] = Rt[0];
        result[MSize * 0 + 1] = Fd[0];
        result[MSize * 0 + 2] = Up[0];
        result[MSize * 1 + 0] = Rt[1];
        result[MSize * 1 + 1] = Fd[1];
        result[MSize * 1 + 2] = Up[1];
        result[MSize * 2 + 0] = Rt[2];
        result[MSize * 2 + 1] = Fd[2];
        result[MSize * 2 + 2] = Up[2];
        result[MSize * 3 + 3] = 1;
        return result;
    }
    
    /**
     * Reflects an angle about ±pi/2 and keeps its sign: 0.3 becomes about 2.84, and -0.3 becomes
     * about -2.84.
     */
    static float FlipRotation (float Rotation) {
        return Rotation < 0 ? -(float) Math.PI - Rotation : (float) Math.PI - Rotation;
    }
    
    /**
     * AxisVectors needs AxisCount rows of at least 3 floats; with AxisCount 6 it receives columns
     * +0, +1, +2, then -0, -1, -2.
     */
    static void GenerateAxisVectors (float [] Mat,int MSize,float [][] AxisVectors,int AxisCount) {
        int Index;
        {
            // The first three vectors are the matrix columns, later ones their negations.
            for (Index = 0; Index < AxisCount; Index ++) {
                int Col = (Index % 3);
                if (Index < 3) {
                    for (int A = 0; A < 3; A ++) {
                        AxisVectors[Index][A] =   Mat[MSize * A + Col];
                    }
                } else {
                    for (int A = 0; A < 3; A ++) {
                        AxisVectors[Index][A] = - Mat[MSize * A + Col];
                    }
                }
            }
        }
    }
    
    /**
     * Each vector's X, Y and Z are read at Base, Base+Step and Base+2*Step, which allows columns
     * or rows of any layout.
     */
    static void GetRestrictOrientationFromMatrix4Complex (
            float [] Rgt,int RgtBase,int RgtStep,
            float [] Fwd,int FwdBase,int FwdStep,
            float [] Top,int TopBase,int TopStep,float [] YPR,int YPR_Flags) {
        // YPR_Flags: 1 = yaw, 2 = pitch, 4 = roll.
        float Yaw = 0 , Pit = 0 , Rol = 0;
        float Fwd_X = Fwd[FwdStep * 0 + FwdBase];
        float Fwd_Y = Fwd[FwdStep * 1 + FwdBase];
        float Fwd_Z = Fwd[FwdStep * 2 + FwdBase];
        float Rgt_Z = Rgt[RgtStep * 2 + RgtBase];
        float Top_Z = Top[TopStep * 2 + TopBase];
        // Each requested flag first gets a default formula, and the exact flag combinations below
        // then replace the pitch or roll formula.
        if ((YPR_Flags & 1) != 0) Yaw = (float) Math.atan2 (Fwd_X, Fwd_Y);
        if ((YPR_Flags & 2) != 0) Pit = (float) Math.asin  (-Fwd_Z);
        if ((YPR_Flags & 4) != 0) Rol = (float) Math.atan2 (-Rgt_Z, Top_Z);
        // For example, flags 2 alone give pitch atan2(-Fwd_Z, Top_Z), and flags 6 give pitch and
        // roll both from asin; flags 7 keep asin pitch with atan2 roll.
        if (YPR_Flags == 2) {
            Pit = (float) Math.atan2 (-Fwd_Z,Top_Z);
        } else if (YPR_Flags == (2|4)) { // Pitch and roll together: both from asin.
            Pit = (float) Math.asin  (-Fwd_Z);
            Rol = (float) Math.asin  (-Rgt_Z);
        } else if (YPR_Flags == (1|2)) { // Yaw and pitch together: pitch from atan2.
            Pit = (float) Math.atan2 (-Fwd_Z,Top_Z);
        }
        
        if (Float.isNaN (Yaw)) { Yaw = 0; }
        if (Float.isNaN (Rol)) { Rol = 0; }

        // Unrequested angles stay 0; yaw and pitch are negated, matching
        // GetOrientationFromRotationMatrix.
        YPR[0] = -Yaw;
        YPR[1] = -Pit;
        YPR[2] =  Rol;
    }
    /**
     * In a row-major matrix, column k starts at index k with stride MSize, so columns 0, 1, 2 are
     * read as right, forward and top.
     */
    static void GetRestrictOrientationFromMatrix4 (float [] Mat,int MSize,
                                            float [] YPR,int YPR_Flags) {
        MonUtils.GetRestrictOrientationFromMatrix4Complex (
        Mat,0,MSize,
        Mat,1,MSize,
        Mat,2,MSize,YPR,YPR_Flags);
    }
}
