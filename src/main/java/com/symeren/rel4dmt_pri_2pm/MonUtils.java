/*
 * Small float-array linear algebra for orientation work: flat square matrices of side MSize,
 * yaw/pitch/roll conversion and axis extraction. Transpose and multiply write through a temporary
 * array when the output shares storage with an input, then copy the result back into the caller's
 * array. Both rotation builders fill three static scratch matrices and multiply them, so
 * concurrent calls to either would overwrite each other's input. The angle readers take the right,
 * forward and up axes as matrix columns, the same layout the vanishing-point builder writes.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.util.Arrays;

//--------------------------------------------------------------

class MonUtils
{
	// ------------------------------------------------------

	public static float[] MatrixTranspose(int MSize, float[] M, float[] result)
	{
		
		// Keeps the caller's array so that an in-place request can be filled by copying back at
		// the end.
		float[] result_real = result;
		
		if (result == null || result == M)
			result = new float[MSize * MSize];
		
		for (int Xi = 0; Xi < MSize; Xi++)
		{
			for (int Yi = 0; Yi < MSize; Yi++)
			{
				// Example for MSize 2: {a,b,c,d} becomes {a,c,b,d}.
				result[MSize * Yi + Xi] = M[MSize * Xi + Yi];
			}
		}
		
		// A null request returns the new array; an aliased request is filled by copying.
		if (result_real == null)
			result_real = result;
		else if (result_real != result)
			System.arraycopy(result, 0, result_real, 0, MSize * MSize);
		
		return result_real;
	}
	
	// ------------------------------------------------------
	
	static float[] MatrixMul(boolean RowMajor, int MSize, float[] A, float[] B, float[] result)
	{
		
		float[] result_real = result;
		
		// Aliasing matters: GetRotationMatrixFromOrientation passes the same array as B and as the
		// output.
		if (result == null || result == A || result == B)
			result = new float[MSize * MSize];
		
		if (RowMajor)
		{
			for (int Row = 0; Row < MSize; Row++)
			{
				for (int Col = 0; Col < MSize; Col++)
				{
					// Sums in double and rounds to float once per element.
					double Sum = 0.0;
					for (int i = 0; i < MSize; i++)
					{
						Sum += A[MSize * Row + i] * B[MSize * i + Col];
					}
					result[MSize * Row + Col] = (float) (Sum);
				}
			}
			
		}
		else
		{
			// Column-major uses the same product, but element (row, col) is stored at
			// MSize*col+row.
			for (int Row = 0; Row < MSize; Row++)
			{
				for (int Col = 0; Col < MSize; Col++)
				{
					double Sum = 0.0;
					for (int i = 0; i < MSize; i++)
					{
						Sum += A[MSize * i + Row] * B[MSize * Col + i];
					}
					
					result[MSize * Col + Row] = (float) (Sum);
				}
			}
		}
		
		if (result_real == null)
			result_real = result;
		else if (result_real != result)
			System.arraycopy(result, 0, result_real, 0, MSize * MSize);
		
		return result_real;
	}
	
	//-------------------------------------------------------
	
	static void GetOrientationFromRotationMatrix(float[] Mat, int MSize, float[] OutYpr)
	{
		float Y, P, R;
		
		if (MSize == 3)
		{
			// Reads the same matrix entries in both layouts, using row stride 3 or 4.
			Y = (float) Math.atan2(Mat[1], Mat[4]);
			P = (float) Math.asin(-Mat[7]);
			R = (float) Math.atan2(-Mat[6], Mat[8]);
		}
		else
		{
			Y = (float) Math.atan2(Mat[1], Mat[5]);
			P = (float) Math.asin(-Mat[9]);
			R = (float) Math.atan2(-Mat[8], Mat[10]);
		}
		
		// atan2 returns NaN only when an input is NaN, so those angles become 0.
		if (Float.isNaN(Y))
			Y = 0;
		
		if (Float.isNaN(R))
			R = 0;
		
		// Negates yaw and pitch, the same axes GetRotationMatrixFromOrientation negates on entry.
		Y = -Y;
		P = -P;
		
		OutYpr[0] = Y;
		OutYpr[1] = P;
		OutYpr[2] = R;
	}
	
	//-------------------------------------------------------
	
	static float[] GetRotationMatrixFromOrientation_xM = new float [16];
	static float[] GetRotationMatrixFromOrientation_yM = new float [16];
	static float[] GetRotationMatrixFromOrientation_zM = new float [16];
	
	static float[] GetRotationMatrixFromOrientation(float Y, float P, float R, float[] result)
	{
		final int MSize = 4;
		
		float[] xM = GetRotationMatrixFromOrientation_xM;
		float[] yM = GetRotationMatrixFromOrientation_yM;
		float[] zM = GetRotationMatrixFromOrientation_zM;
		
		// Pitch turns about X, roll about Y and yaw about Z; the product is Z·(X·Y) in row-major
		// form. Example: all zero angles give the identity.
		Y = -Y;
		P = -P;
		
		final float sx = (float) Math.sin(P);
		final float cx = (float) Math.cos(P);
		
		final float sy = (float) Math.sin(R);
		final float cy = (float) Math.cos(R);
		
		final float sz = (float) Math.sin(Y);
		final float cz = (float) Math.cos(Y);
		
		xM[0] = 1;
		xM[1] = 0;
		xM[2] = 0;
		xM[4] = 0;
		xM[5] = cx;
		xM[6] = sx;
		xM[8] = 0;
		xM[9] = -sx;
		xM[10] = cx;
		if (MSize == 4)
			xM[15] = 1;
		
		yM[0] = cy;
		yM[1] = 0;
		yM[2] = sy;
		yM[4] = 0;
		yM[5] = 1;
		yM[6] = 0;
		yM[8] = -sy;
		yM[9] = 0;
		yM[10] = cy;
		if (MSize == 4)
			yM[15] = 1;
		
		zM[0] = cz;
		zM[1] = sz;
		zM[2] = 0;
		zM[4] = -sz;
		zM[5] = cz;
		zM[6] = 0;
		zM[8] = 0;
		zM[9] = 0;
		zM[10] = 1;
		if (MSize == 4)
			zM[15] = 1;
		
		result = MatrixMul(true, MSize, xM, yM, result);
		result = MatrixMul(true, MSize, zM, result, result);
		
		return result;
	}
	
	//-------------------------------------------------------
	
	static float[] GetInverseRotationMatrixFromOrientation(float Y, float P, float R, float[] result)
	{
		final int MSize = 4;
		
		float[] xM = GetRotationMatrixFromOrientation_xM;
		float[] yM = GetRotationMatrixFromOrientation_yM;
		float[] zM = GetRotationMatrixFromOrientation_zM;
		
		// The net effect negates only roll, and the product order is reversed to Y·(X·Z), which
		// gives the transpose, and so the inverse, of the forward matrix for the same angles.
		Y = -Y;
		P = -P;
		R = -R;
		Y = -Y;
		P = -P;
		
		final float sx = (float) Math.sin(P);
		final float cx = (float) Math.cos(P);
		
		final float sy = (float) Math.sin(R);
		final float cy = (float) Math.cos(R);
		
		final float sz = (float) Math.sin(Y);
		final float cz = (float) Math.cos(Y);
		
		xM[0] = 1;
		xM[1] = 0;
		xM[2] = 0;
		xM[4] = 0;
		xM[5] = cx;
		xM[6] = sx;
		xM[8] = 0;
		xM[9] = -sx;
		xM[10] = cx;
		if (MSize == 4)
			xM[15] = 1;
		
		yM[0] = cy;
		yM[1] = 0;
		yM[2] = sy;
		yM[4] = 0;
		yM[5] = 1;
		yM[6] = 0;
		yM[8] = -sy;
		yM[9] = 0;
		yM[10] = cy;
		if (MSize == 4)
			yM[15] = 1;
		
		zM[0] = cz;
		zM[1] = sz;
		zM[2] = 0;
		zM[4] = -sz;
		zM[5] = cz;
		zM[6] = 0;
		zM[8] = 0;
		zM[9] = 0;
		zM[10] = 1;
		if (MSize == 4)
			zM[15] = 1;
		
		result = MatrixMul(true, MSize, xM, zM, result);
		result = MatrixMul(true, MSize, yM, result, result);
		
		return result;
	}
	
	//-------------------------------------------------------
	
	static float[] GetRotationMatrixFromVanishingPoints(int MSize, float[] Rt, float[] Fd, float[] Up, float[] result)
	{
		// MSize must be at least 4, because the last write goes to row 3.
		if (result == null)
			result = new float[MSize * MSize];
		
		Arrays.fill(result, 0);
		
		// The right, forward and up vectors become columns 0–2.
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
	
	//-------------------------------------------------------
	
	static float FlipRotation(float Rotation)
	{
		// Reflects an angle across ±π/2 and keeps its sign: 0.3 becomes about 2.84 and -0.3 about
		// -2.84; 0 maps to +π.
		return Rotation < 0 ? -(float) Math.PI - Rotation : +(float) Math.PI - Rotation;
	}
	
	//-------------------------------------------------------
	
	static void GenerateAxisVectors(float[] Mat, int MSize, float[][] AxisVectors, int AxisCount)
	{
		// Entries 0–2 receive columns 0–2 and entries 3–5 receive the same columns negated; for
		// example, index 4 gets minus the forward column.
		for (int Index = 0; Index < AxisCount; Index++)
		{
			int Col = Index % 3;
			
			if (Index < 3)
				for (int A = 0; A < 3; A++)
					AxisVectors[Index][A] = Mat[MSize * A + Col];
			else
				for (int A = 0; A < 3; A++)
					AxisVectors[Index][A] = -Mat[MSize * A + Col];
		}
	}
	
	//--------------------------------------------------------------

	static void GetRestrictOrientationFromMatrix4Complex(float[] Rgt, int RgtBase, int RgtStep, float[] Fwd, int FwdBase, int FwdStep, float[] Top, int TopBase, int TopStep, float[] YPR, int YPR_Flags)
	{
		float Yaw = 0;
		float Pit = 0;
		float Rol = 0;
		
		// Element k of each axis is read at base + step*k, so a column of a flat matrix is read by
		// passing its column as base and MSize as step.
		float Fwd_X = Fwd [FwdStep*0+FwdBase];
		float Fwd_Y = Fwd [FwdStep*1+FwdBase];
		float Fwd_Z = Fwd [FwdStep*2+FwdBase];
		float Rgt_Z = Rgt [RgtStep*2+RgtBase];
		float Top_Z = Top [TopStep*2+TopBase];
		
		// YPR_Flags: 1 = yaw, 2 = pitch, 4 = roll
		if ((YPR_Flags & 1) != 0)	Yaw = (float) Math.atan2(Fwd_X, Fwd_Y);
		if ((YPR_Flags & 2) != 0)	Pit = (float) Math.asin(-Fwd_Z);
		if ((YPR_Flags & 4) != 0)	Rol = (float) Math.atan2(-Rgt_Z, Top_Z);
		
		// These flag sets override the general formulas: pitch alone, or pitch with yaw, uses
		// atan2 against Top_Z; pitch with roll uses asin for both. Example: with flag 2, Fwd_Z -1
		// and Top_Z 0, pitch becomes π/2 and is output as -π/2.
		if (YPR_Flags == 2)			Pit = (float) Math.atan2(-Fwd_Z, Top_Z);
		else if (YPR_Flags == 6)
		{	Pit = (float) Math.asin(-Fwd_Z);
			Rol = (float) Math.asin(-Rgt_Z);
		}
		else if (YPR_Flags == 3)	Pit = (float) Math.atan2(-Fwd_Z, Top_Z);
		
		if (Float.isNaN(Yaw))
			Yaw = 0;
		
		if (Float.isNaN(Rol))
			Rol = 0;
		
		Yaw = -Yaw;
		Pit = -Pit;
		
		YPR [0] = Yaw;
		YPR [1] = Pit;
		YPR [2] = Rol;
	}
	
	//--------------------------------------------------------------
	static void GetRestrictOrientationFromMatrix4(float[] Mat, int MSize, float[] YPR, int YPR_Flags)
	{
		// Passes columns 0, 1 and 2 of one matrix as the right, forward and up axes.
		GetRestrictOrientationFromMatrix4Complex(Mat, 0, MSize, Mat, 1, MSize, Mat, 2, MSize, YPR, YPR_Flags);
	}
}
