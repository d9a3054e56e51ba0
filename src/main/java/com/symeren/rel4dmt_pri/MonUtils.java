/*
 * Matrix and angle helpers for the orientation pipeline. They build a 4x4 row-major rotation
 * matrix from yaw, pitch and roll, and its inverse. They multiply and transpose matrices even when
 * the output aliases an input. They also extract yaw, pitch and roll back from a matrix's columns.
 * Both matrix builders write the same three static scratch matrices, so each call overwrites the
 * intermediates of the previous one. Extraction negates yaw and pitch to match the negation
 * applied when building.
 */
package com.symeren.rel4dmt_pri;

import java.util.Arrays;

class MonUtils {

	/**
	 * Mirrors an angle about ±pi/2 while keeping its sign: 0.3 becomes about 2.8416 and -0.3 about
	 * -2.8416. -0.0 counts as non-negative and becomes pi.
	 */
	static float FlipRotation(float Rotation)
	{
		return Rotation < +0.0f ? -(float) Math.PI - Rotation : (float) Math.PI - Rotation;
	}

	/**
	 * Column Index % 3 is read with row stride MSize, so AxisCount 6 yields the three columns
	 * followed by their opposites; each output row needs three entries.
	 */
	static void GenerateAxisVectors(float[] Mat, int MSize, float[][] AxisVectors, int AxisCount)
	{

		// Indices 0..2 take the matrix columns, further indices take the negated columns
		for (int Index = 0; Index < AxisCount; Index++) {
			int Col = Index % 3;
			if (Index < 3) {
				for (int A = 0; A < 3; A++) AxisVectors[Index][A] = Mat[MSize * A + Col];
			} else {
				for (int A = 0; A < 3; A++) AxisVectors[Index][A] = - Mat[MSize * A + Col];
			}
		}
	}

	/**
	 * Transposing into M itself would read cells that were already overwritten, so that case
	 * writes to a fresh array and copies it back. A null result also gets a fresh array, which is
	 * returned.
	 */
	public static float[] MatrixTranspose(int MSize, float[] M, float[] result)
	{

		boolean same = result != null && result == M;
		if (result == null || same) result = new float[MSize * MSize];

		for (int X = 0; X < MSize; X++) {
			for (int Y = 0; Y < MSize; Y++) {
				result[MSize * Y + X] = M[MSize * X + Y];
			}
		}

		if (same) {
			System.arraycopy(result, 0, M, 0, MSize * MSize);
			result = M;
		}

		return result;

	}

	/**
	 * Both branches compute A times B; the column-major one stores element (row, column) at
	 * MSize*column + row. Sums accumulate in double before narrowing to float. When result is A or
	 * B a temporary is used, because writing in place would corrupt inputs that are still being
	 * read.
	 */
	static float[] MatrixMul(boolean RowMajor, int MSize, float[] A, float[] B, float[] result)
	{

		float[] resultTarget = result;
		boolean same = result != null && (result == A || result == B);
		if (result == null || same) result = new float[MSize * MSize];

		if (RowMajor) {
			for (int Y = 0; Y < MSize; Y++) {
				for (int X = 0; X < MSize; X++) {
					double CellSum = 0.0;
					for (int I = 0; I < MSize; I++) CellSum += A[MSize * Y + I] * B[MSize * I + X];
					result[MSize * Y + X] = (float)CellSum;
				}
			}
		} else {
			for (int Y = 0; Y < MSize; Y++) {
				for (int X = 0; X < MSize; X++) {
					double CellSum = 0.0;
					for (int I = 0; I < MSize; I++) CellSum += A[MSize * I + Y] * B[MSize * X + I];
					result[MSize * X + Y] = (float)CellSum;
				}
			}
		}

		// Result aliased an input: write back into the caller's array
		if (same) {
			System.arraycopy(result, 0, resultTarget, 0, MSize * MSize);
			result = resultTarget;
		}

		return result;

	}

	/**
	 * The two index sets pick the same cells for stride 3 or 4: yaw from atan2(m01, m11), pitch
	 * from asin(-m21), roll from atan2(-m20, m22). Yaw and pitch are negated to undo the builder's
	 * negation, and a NaN yaw or roll becomes 0.
	 */
	static void GetOrientationFromRotationMatrix(float[] Mat, int MSize, float[] OutYpr)
	{

		float YawD;
		float PitchD;
		float RollD;
		if (MSize == 3) {
			YawD = (float)Math.atan2(Mat[1], Mat[4]);
			PitchD = (float)Math.asin(-Mat[7]);
			RollD = (float)Math.atan2(-Mat[6], Mat[8]);
		} else {
			YawD = (float)Math.atan2(Mat[1], Mat[5]);
			PitchD = (float)Math.asin(-Mat[9]);
			RollD = (float)Math.atan2(-Mat[8], Mat[10]);
		}

		YawD = Float.isNaN(YawD) ? 0 : YawD;
		RollD = Float.isNaN(RollD) ? 0 : RollD;
		YawD = -YawD;
		PitchD = -PitchD;

		OutYpr[0] = YawD;
		OutYpr[1] = PitchD;
		OutYpr[2] = RollD;

	}

	/**
	 * Places Rt, Fd and Up as columns 0, 1 and 2 with row stride Nd. The corner write at Nd*3+3
	 * needs Nd of at least 4 (index 15 for Nd 4).
	 */
	static float[] GetRotationMatrixFromVanishingPoints(int Nd, float[] Rt, float[] Fd, float[] Up, float[] result)
	{

		if (result == null) result = new float[Nd * Nd];

		Arrays.fill(result, 0.0f);

		result[Nd * 0 + 0] = Rt[0];
		result[Nd * 0 + 1] = Fd[0];
		result[Nd * 0 + 2] = Up[0];

		result[Nd * 1 + 0] = Rt[1];
		result[Nd * 1 + 1] = Fd[1];
		result[Nd * 1 + 2] = Up[1];

		result[Nd * 2 + 0] = Rt[2];
		result[Nd * 2 + 1] = Fd[2];
		result[Nd * 2 + 2] = Up[2];

		result[Nd * 3 + 3] = 1.0f;

		return result;

	}

	/**
	 * Scratch matrices shared by both orientation builders; cells 3, 7, 11, 12, 13 and 14 are
	 * never written, so they stay zero from allocation.
	 */
	static float[] GetRotationMatrixFromOrientation_xM = new float[16];
	static float[] GetRotationMatrixFromOrientation_yM = new float[16];
	static float[] GetRotationMatrixFromOrientation_zM = new float[16];

	static float[] GetRotationMatrixFromOrientation(float Y, float P, float R, float[] result)
	{

		// Compute X Y Z rotation matrices
		int MSize = 4;
		float[] xM = GetRotationMatrixFromOrientation_xM;
		float[] yM = GetRotationMatrixFromOrientation_yM;
		float[] zM = GetRotationMatrixFromOrientation_zM;

		Y = -Y;
		P = -P;
		// Each sin/cos pair holds one angle: xM uses the negated pitch, yM the roll and zM the
		// negated yaw. With all angles zero, every matrix and the product are identity.
		float cosgz = (float)Math.sin(P), singz = (float)Math.cos(P);
		float cosgy = (float)Math.sin(R), singy = (float)Math.cos(R);
		float cosgx = (float)Math.sin(Y), singx = (float)Math.cos(Y);

		xM[0] =  1.0f;
		xM[1] =  0.0f;
		xM[2] =  0.0f;
		xM[4] =  0.0f;
		xM[5] =  singz;
		xM[6] =  cosgz;
		xM[8] =  0.0f;
		xM[9] =  -cosgz;
		xM[10] = singz;
		if (MSize == 4) {
			xM[15] = 1.0f;
		}

		yM[0] =  singy;
		yM[1] =  0.0f;
		yM[2] =  cosgy;
		yM[4] =  0.0f;
		yM[5] =  1.0f;
		yM[6] =  0.0f;
		yM[8] =  -cosgy;
		yM[9] =  0.0f;
		yM[10] = singy;
		if (MSize == 4) {
			yM[15] = 1.0f;
		}

		zM[0] =  singx;
		zM[1] =  cosgx;
		zM[2] =  0.0f;
		zM[4] =  -cosgx;
		zM[5] =  singx;
		zM[6] =  0.0f;
		zM[8] =  0.0f;
		zM[9] =  0.0f;
		zM[10] = 1.0f;
		if (MSize == 4) {
			zM[15] = 1.0f;
		}

		// Rotation matrix = zM * (xM * yM), row major
		float[] product = MatrixMul(true, MSize, xM, yM, result);
		// This passes product as both B and result, relying on MatrixMul's aliasing path. A null
		// result makes the first call allocate the returned array.
		product = MatrixMul(true, MSize, zM, product, product);

		return product;

	}


	static float[] GetInverseRotationMatrixFromOrientation(float Y, float P, float R, float[] result)
	{

		// Compute X Y Z rotation matrices
		int MSize = 4;
		float[] xM = GetRotationMatrixFromOrientation_xM;
		float[] yM = GetRotationMatrixFromOrientation_yM;
		float[] zM = GetRotationMatrixFromOrientation_zM;
		// Reverse reversed matrices
		Y = -(-Y);
		P = -(-P);
		// The inverse of zM·xM·yM is the reverse-order product with each angle negated, which
		// cancels the forward negation of yaw and pitch and adds one for roll.
		R = -R;
		float cosgz = (float)Math.sin(P), singz = (float)Math.cos(P);
		float cosgy = (float)Math.sin(R), singy = (float)Math.cos(R);
		float cosgx = (float)Math.sin(Y), singx = (float)Math.cos(Y);
		xM[0] =  1.0f;
		xM[1] =  0.0f;
		xM[2] =  0.0f;
		xM[4] =  0.0f;
		xM[5] =  singz;
		xM[6] =  cosgz;
		xM[8] =  0.0f;
		xM[9] =  -cosgz;
		xM[10] = singz;
		if (MSize == 4) xM[15] = 1.0f;
		yM[0] =  singy;
		yM[1] =  0.0f;
		yM[2] =  cosgy;
		yM[4] =  0.0f;
		yM[5] =  1.0f;
		yM[6] =  0.0f;
		yM[8] =  -cosgy;
		yM[9] =  0.0f;
		yM[10] = singy;
		if (MSize == 4) yM[15] = 1.0f;
		zM[0] =  singx;
		zM[1] =  cosgx;
		zM[2] =  0.0f;
		zM[4] =  -cosgx;
		zM[5] =  singx;
		zM[6] =  0.0f;
		zM[8] =  0.0f;
		zM[9] =  0.0f;
		zM[10] = 1.0f;
		if (MSize == 4) zM[15] = 1.0f;
		// Inverse matrix = yM * (xM * zM), row major
		float[] product = MatrixMul(true, MSize, xM, zM, result);
		product = MatrixMul(true, MSize, yM, product, product);

		return product;

	}

	/**
	 * Axis components are read at base + step*k, so one routine serves rows or columns. Example
	 * with flags 2, Fwd_Z -0.5 and Top_Z 0.866: pitch is atan2(0.5, 0.866), about 0.5236, stored
	 * as -0.5236, while yaw and roll stay zero.
	 */
	static void GetRestrictOrientationFromMatrix4Complex(float[] Rgt, int RgtBase, int RgtStep, float[] Fwd, int FwdBase, int FwdStep, float[] Top, int TopBase, int TopStep, float[] YPR, int YPR_Flags)
	{

		// Flags: 1 = yaw, 2 = pitch, 4 = roll; results in radians
		float Yaw = 0, Pit = 0, Rol = 0;

		float Fwd_X = Fwd[FwdStep * 0 + FwdBase] , Fwd_Y = Fwd[FwdStep * 1 + FwdBase], Fwd_Z = Fwd[FwdStep * 2 + FwdBase];
		float Rgt_Z = Rgt[RgtStep * 2 + RgtBase], Top_Z = Top[TopStep * 2 + TopBase];

		if ((YPR_Flags & 1) != 0) {
			Yaw = (float)Math.atan2(Fwd_X, Fwd_Y);
		}
		if ((YPR_Flags & 2) != 0) {
			Pit = (float)Math.asin(-Fwd_Z);
		}
		if ((YPR_Flags & 4) != 0) {
			Rol = (float)Math.atan2(-Rgt_Z, Top_Z);
		}

		// Specific flag combinations use alternate pitch / roll formulas
		if (YPR_Flags == 2) {
			Pit = (float)Math.atan2(-Fwd_Z, Top_Z);
		} else
		if (YPR_Flags == 3) {
			Pit = (float)Math.atan2(-Fwd_Z, Top_Z);
		} else
		if (YPR_Flags == 6) {
			Pit = (float)Math.asin(-Fwd_Z);
			Rol = (float)Math.asin(-Rgt_Z);
		}

		if (Float.isNaN(Yaw)) Yaw = 0.0f;
		if (Float.isNaN(Rol)) Rol = 0.0f;

		YPR[0] = -Yaw;
		YPR[1] = -Pit;
		YPR[2] = +Rol;

	}

	/**
	 * Bases 0, 1 and 2 with step MSize make right, forward and up columns 0, 1 and 2 of a
	 * row-major matrix, the same cells OnUnityUpdate reads.
	 */
	static void GetRestrictOrientationFromMatrix4(float[] Mat, int MSize, float[] YPR, int YPR_Flags)
	{

		GetRestrictOrientationFromMatrix4Complex(Mat, 0, MSize, Mat, 1, MSize, Mat, 2, MSize, YPR, YPR_Flags);

	}
}
