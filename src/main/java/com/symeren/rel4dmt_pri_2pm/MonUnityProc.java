/*
 * Turns one recorded orientation sample into a queue of posture commands and a camera view that
 * shows a single body joint rotating. Iop_GetJointPropsFromPartSpec decodes the record's part code
 * into a joint number, the one rotation axis to show and a body side. OnUnityUpdate turns the
 * calibrated yaw/pitch/roll into a rotation matrix and reads angles back from its axis columns. It
 * then picks the camera center, zoom and viewing angle from the decoded joint, axis and side, and
 * pushes command strings onto the activity's command stack. It finishes by applying the caller's
 * camera offsets and calling Iop_SetupCamera.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.util.ArrayList;

//--------------------------------------------------------------

class MonUnityProc
{
	/**
	 * Fixed-point scale for command values: angles are sent as integer thousandths of a degree.
	 */
	static final int Iop_FScale = 1000;
	
	/**
	 * Filled by Iop_GetJointPropsFromPartSpec on each update as {joint, axis index or -1, side}.
	 */
	private final int [] mJointPivotSide = new int [3];
	
	/**
	 * Scratch buffers that each OnUnityUpdate call overwrites, so one instance must not run two
	 * updates at once.
	 */
	private final float [] TmpMat = new float [16];
	private final float [] TmpOri = new float [3];
	private final float [] TmpPra = new float [3];
	
	/**
	 * Indices into a yaw/pitch/roll triple; the decoder also uses them as axis codes, with -1
	 * meaning no single axis.
	 */
	static final int OriY = 0;
	static final int OriP = 1;
	static final int OriR = 2;
	
	//--------------------------------------------------------------

	// PartSpec packs pivot (x10000), part (x100) and side as 1-based decimal groups
	static void Iop_GetJointPropsFromPartSpec(int PartSpec, int [] JointPivotSide)
	{	int Pivot;
		int Part;
		int Side;
		
		// A missing or non-positive spec decodes as part 2 (joint 6), side 0, pitch.
		if (PartSpec <= 0)
		{	Pivot = 0;
			Part = 2;
			Side = 0;
		}
		else
		{	Pivot = PartSpec / 10000 - 1;
			Part = PartSpec % 10000 / 100 - 1;
			Side = PartSpec % 100 - 1;
		}
		
		int J;
		int Ori;
		
		// Each part maps to a joint number, and the pivot picks the axis; a pivot with no case
		// leaves Ori at -1, so the camera falls back to its front view.
		switch (Part)
		{
			case 0:
				Ori = -1;
				Side = -1;
				J = 4;
				switch (Pivot)
				{
					case 0: Ori = OriP; break;
					case 2: Ori = OriY; break;
					case 4: Ori = OriR; break;
				}
				break;
				
				
				
			case 1:
				Ori = -1;
				Side = -1;
				J = 2;
				switch (Pivot)
				{
					case 0: Ori = OriP; break;
					case 2: Ori = OriY; break;
					case 4: Ori = OriR; break;
					default: Ori = OriP; break;
				}
				break;
		
			
			
			case 2: Ori = -1;
				
				// Any side above 0 counts as side 1, so paired parts yield only joint 2k or 2k+1.
				if (Side <= 0) Side = 0; else Side = 1;
				if (Side <= 0) J = 6; else J = 7;
				
				switch (Pivot)
				{
					case 0: Ori = OriP; break;
					case 2: Ori = OriY; break;
					case 1: Ori = OriR; break;
				}
				break;
			
				
				
			case 3: Ori = -1;
				
				if (Side <= 0) Side = 0; else Side = 1;
				if (Side <= 0) J = 8; else J = 9;
				
				switch (Pivot)
				{
					case 0: Ori = OriP; break;
				}
				break;
			
			
				
			case 4: Ori = -1;
				
				if (Side <= 0) Side = 0; else Side = 1;
				if (Side <= 0) J = 10; else J = 11;
				
				switch (Pivot)
				{
					case 0: Ori = OriP; break;
					case 1: Ori = OriY; break;
					case 5: Ori = OriR; break;
				}
				break;
			
				
				
			case 5: Ori = -1;
				
				if (Side <= 0) Side = 0; else Side = 1;
				if (Side <= 0) J = 12; else J = 13;
				
				switch (Pivot)
				{
					case 0: Ori = OriP; break;
					case 1: Ori = OriR; break;
					case 2: Ori = OriY; break;
				}
				break;
			
				
			
			case 6: Ori = -1;
				
				if (Side <= 0) Side = 0; else Side = 1;
				if (Side <= 0) J = 14; else J = 15;
				
				switch (Pivot)
				{
					case 0: Ori = OriP; break;
				}
				break;
			
			
				
			case 7: Ori = -1;
				
				// Side is not normalized here, so a raw -1 or a value above 1 passes through to
				// the output and to the camera logic.
				if (Side <= 0) J = 16; else J = 17;
				
				switch (Pivot)
				{
					case 0: Ori = OriP; break;
					case 3: Ori = OriY; break;
				}
				break;
			
				
			
			// Any part code outside 0–7 is treated like part 0 (joint 4) but with no axis.
			default: Ori = -1;
				J = 4;
				Side = -1;
				break;
		}
		
		// Output order is fixed: callers read [0] as joint, [1] as axis and [2] as side.
		JointPivotSide [0] = J;
		JointPivotSide [1] = Ori;
		JointPivotSide [2] = Side;
	}
	
	//--------------------------------------------------------------

	static final float HeadH = 1.75f;
	/**
	 * Camera center heights for the joint regions, used as the camera's vertical center
	 * coordinate.
	 */
	static final float NeckH = 1.60f;
	static final float UarmH = 1.50f;
	static final float LarmH = 1.20f;
	static final float HandH = 0.95f;
	static final float SpinH = 1.10f;
	static final float HipsH = 1.00f;
	static final float LlegH = 0.55f;
	static final float ChesH = 1.30f;
	static final float FootH = 0.10f;
	
	//--------------------------------------------------------------

	static String Iop_ModJointUnityDegrees(int J, float UnityX, float UnityY, float UnityZ)
	{	int Xi = Math.round (UnityX * Iop_FScale);
		int Yi = Math.round (UnityY * Iop_FScale);
		int Zi = Math.round (UnityZ * Iop_FScale);
		
		return "Joint_ModOrientationEx#" + J + "#1#PstMod#" + Xi + "#" + Yi + "#" + Zi;
	}
	
	//--------------------------------------------------------------

	static String Iop_ModJointEulerRadians(int J, float EulerY, float EulerP, float EulerR)
	{	int Yi = -Math.round (EulerY * 57.29578f * Iop_FScale);
		int Pi = -Math.round (EulerP * 57.29578f * Iop_FScale);
		int Ri = -Math.round (EulerR * 57.29578f * Iop_FScale);
		
		// The command carries the values in pitch, yaw, roll order, not in the order of the
		// parameters.
		return "Joint_ModOrientationEx#" + J + "#1#PstMod#" + Pi + "#" + Yi + "#" + Ri;
	}
	
	//--------------------------------------------------------------

	void OnUnityUpdate (MainActivity mActivity, MonRecx mRec, float CamAddAzimuthDeg, float CamAddPitchDeg, float CamMulScale)
	{	mActivity.Iop_SetupModel();
		MainActivity.Iop_Camera Cam = mActivity.Iop_Cam;
		
		Cam.Reset();
		
		
		Iop_GetJointPropsFromPartSpec (mRec.mPartSpec, mJointPivotSide);
		
		final int J = mJointPivotSide [0];
		final int OriA = mJointPivotSide [1];
		final int Side = mJointPivotSide [2];
		
		
		mActivity.Iop_GetTime();
		
		
		ArrayList<String> STACK = mActivity.Iop_CmdStack;
		
		boolean DisplayFreeRotations = false;
		
		float [] Mat = TmpMat;
		// Copies the calibrated orientation so the record's array is never changed by this method.
		float [] TmpOri = this.TmpOri;	System.arraycopy (mRec.CalOri, 0, TmpOri, 0, 3);
		float [] TmpPra = this.TmpPra;
		
		// The matrix is row-major 4x4, so elements 0/4/8, 1/5/9 and 2/6/10 are its right, forward
		// and up columns.
		MonUtils.GetRotationMatrixFromOrientation (TmpOri[0], TmpOri[1], TmpOri[2], Mat);
		{
			final float Rgt_X = Mat [0];
			final float Rgt_Y = Mat [4];
			final float Rgt_Z = Mat [8];
			
			final float Fwd_X = Mat [1];
			final float Fwd_Y = Mat [5];
			final float Fwd_Z = Mat [9];
			
			final float Top_X = Mat [2];
			final float Top_Y = Mat [6];
			final float Top_Z = Mat [10];
			
			boolean UseASinForPitchRoll = false;
			
			// Yaw is the heading of the forward axis in the horizontal plane.
			TmpPra [OriY] = (float) Math.atan2 (Fwd_X, Fwd_Y);
			
			if (UseASinForPitchRoll)
			{
				TmpPra [OriP] = (float) Math.asin (-Fwd_Z);
				TmpPra [OriR] = (float) Math.asin (-Rgt_Z);
				
				if (Top_Z < 0)
				{
					TmpPra [OriP] = MonUtils.FlipRotation (TmpPra [OriP]);
					TmpPra [OriR] = MonUtils.FlipRotation (TmpPra [OriR]);
				}
			}
			else
			{
				// atan2 against the up axis's Z gives pitch and roll over the full ±π range, so a
				// body turned upside down is still distinguished.
				TmpPra [OriP] = (float) Math.atan2 (-Fwd_Z, Top_Z);
				TmpPra [OriR] = (float) Math.atan2 (-Rgt_Z, Top_Z);
			}
			
			// Yaw and pitch are negated to match the sign convention used by the command builder;
			// roll keeps its sign.
			TmpPra [OriY] = -TmpPra [OriY];
			TmpPra [OriP] = -TmpPra [OriP];
			
		}
		
		float [] Ori;
		
		if (DisplayFreeRotations)	Ori = TmpOri;
		else						Ori = TmpPra;
		
		Cam.OrthoSize = 1;
		
		
		
		// A one-sided joint gets a closer view, shifted 0.15 toward its side along X.
		if (Side >= 0)
		{	Cam.OrthoSize = 0.5f;
			
			if (Side == 0)
				Cam.Center [0] = -0.15f;
			else
				Cam.Center [0] = +0.15f;
		}
	
		// Pitch is viewed from the side, with the left side seen from -90; roll is viewed from the
		// front; yaw is viewed from straight above.
		if (OriA == OriP)
		{	Cam.PitchDeg = 0;
			if (Side < 0)		Cam.AzimuthDeg = 90;
			else if (Side == 0)	Cam.AzimuthDeg = -90;
			else				Cam.AzimuthDeg = 90;
		}
		else if (OriA == OriR)
		{	Cam.PitchDeg = 0;
			Cam.AzimuthDeg = 0;
		}
		else if (OriA == OriY)
		{	Cam.PitchDeg = 90;
			Cam.AzimuthDeg = 180;
		}
		else
		{	Cam.PitchDeg = 0;
			Cam.AzimuthDeg = 0;
		}
	
		
		// Loads the default posture and bends joints 6 and 7 into a fixed pose, then saves it as
		// the base that the measured rotation is applied to.
		STACK.add ("Posture_LoadDefault");
		
		STACK.add (Iop_ModJointUnityDegrees (6, -5, -90, 90));
		STACK.add (Iop_ModJointUnityDegrees (7, -5, 90, -90));
		
		STACK.add ("Posture_Save");
		
			// For joints 10 and 11, joints 8 and 9 are also pitched by a quarter turn before the
			// base posture is saved again.
			if (J == 10 || J == 11)
			{	STACK.add (Iop_ModJointEulerRadians (8, 0, 1.5707964f, 0));
				STACK.add (Iop_ModJointEulerRadians (9, 0, 1.5707964f, 0));
				
				STACK.add ("Posture_Save");
			}
		
		boolean ProvidedProps = false;
		
		// camera setup falls through to the shared joint command below
		switch (J)
		{
			case 2: //----------------------
				Cam.Center [1] = SpinH;
				// ProvidedProps is still false here, so the branch taken depends only on the axis;
				// each branch rotates the joint about that axis alone.
				if (OriA == OriP && !ProvidedProps && !DisplayFreeRotations)
				{
					Cam.OrthoSize = 1f;
					STACK.add (Iop_ModJointEulerRadians (J, 0, Ori [OriA], 0));
					break;
				}
				else if (OriA == OriR && !ProvidedProps && !DisplayFreeRotations)
				{
					Cam.OrthoSize = 1f;
					STACK.add (Iop_ModJointEulerRadians (J, 0, 0, Ori [OriA]));
					break;
				}
				else if (OriA == OriY && !ProvidedProps && !DisplayFreeRotations)
				{
					Cam.OrthoSize = 0.5f;
					STACK.add (Iop_ModJointEulerRadians (J, Ori [OriA], 0, 0));
					break;
				}
				else
				{
					STACK.add (Iop_ModJointEulerRadians (J, Ori[0], Ori[1], Ori[2]));
					break;
				}
				
			case 4: //----------------------
				Cam.Center [1] = NeckH;
				Cam.OrthoSize = 0.5f;
				if (OriA == OriP && !ProvidedProps && !DisplayFreeRotations)
				{
					STACK.add (Iop_ModJointEulerRadians (J, 0, Ori [OriA], 0));
					break;
				}
				else if (OriA == OriR && !ProvidedProps && !DisplayFreeRotations)
				{
					STACK.add (Iop_ModJointEulerRadians (J, 0, 0, Ori [OriA]));
					break;
				}
				else if (OriA == OriY && !ProvidedProps && !DisplayFreeRotations)
				{
					STACK.add (Iop_ModJointEulerRadians (J, Ori [OriA], 0, 0));
					break;
				}
				else
				{
					STACK.add (Iop_ModJointEulerRadians (J, Ori[0], Ori[1], Ori[2]));
					break;
				}
				
			case 6:
			case 7: //----------------------
				// The first block reached sets ProvidedProps, so the blocks it falls into skip
				// their own camera setup; J=8 sets center height 1.20 and zoom 0.5 and then only
				// sends the joint command.
				if (!ProvidedProps)
				{	ProvidedProps = true;
					// The side offset grows from ±0.15 to about ±0.1995.
					Cam.Center [0] *= 1.33f;
					Cam.Center [1] = 1.6f;
					Cam.OrthoSize = 0.5f;
				}
				
			case 8:
			case 9: //----------------------
				if (!ProvidedProps)
				{	ProvidedProps = true;
					Cam.Center [0] *= 1.33f;
					Cam.Center [1] = LarmH;
					Cam.OrthoSize = 0.5f;
				}
				
			case 10:
			case 11: //----------------------
				if (!ProvidedProps)
				{	ProvidedProps = true;
					Cam.Center [0] *= 1.33f;
					Cam.Center [1] = LarmH;
					Cam.Center [2] = 0.25f;
					Cam.OrthoSize = 0.5f;
				}
				
			case 12:
			case 13: //----------------------
				if (!ProvidedProps)
				{	ProvidedProps = true;
					Cam.Center [1] = HipsH;
					Cam.OrthoSize = 0.5f;
				}
				
			case 14:
			case 15: //----------------------
				if (!ProvidedProps)
				{	ProvidedProps = true;
					Cam.Center [1] = LlegH;
					Cam.OrthoSize = 0.5f;
				}
				
			case 16:
			case 17: //----------------------
				// Only joints 16 and 17 reach this point with the flag still clear, so they get
				// the foot height.
				if (!ProvidedProps)
				{
					Cam.Center [1] = FootH;
					Cam.OrthoSize = 0.5f;
				}
				
				// Every joint from 6 to 17 ends here and sends the rotation about its chosen axis
				// only, or all three angles when there is no axis.
				if (OriA == OriP && !DisplayFreeRotations)
				{
					STACK.add (Iop_ModJointEulerRadians (J, 0, Ori [OriA], 0));
				}
				else if (OriA == OriR && !DisplayFreeRotations)
				{
					STACK.add (Iop_ModJointEulerRadians (J, 0, 0, Ori [OriA]));
				}
				else if (OriA == OriY && !DisplayFreeRotations)
				{
					STACK.add (Iop_ModJointEulerRadians (J, Ori [OriA], 0, 0));
				}
				else
				{
					STACK.add (Iop_ModJointEulerRadians (J, Ori[0], Ori[1], Ori[2]));
				}
				
				break;
		}
		
		
		// Caller offsets are applied after the preset view, and pitch is then clamped to [-90, 90]
		// so the camera cannot tip over the pole.
		Cam.AzimuthDeg = (float) PhyMath.NormalizeDegs (Cam.AzimuthDeg + CamAddAzimuthDeg);
		Cam.PitchDeg += CamAddPitchDeg;
		if (Cam.PitchDeg > 90)	Cam.PitchDeg = 90;
		if (Cam.PitchDeg < -90)	Cam.PitchDeg = -90;
		// Example: a zoom of 0.5 with CamMulScale 2 gives OrthoSize 1.
		Cam.OrthoSize *= CamMulScale;
		
		// Must come last so the camera is set up with the final, adjusted fields.
		mActivity.Iop_SetupCamera();
	}
}
