/*
 * Turns one recorded orientation into posture commands and camera framing for a single joint of
 * the displayed model. OnUnityUpdate decodes mRec.mPartSpec with Iop_GetJointPropsFromPartSpec
 * into a joint number, a pivot axis code and a side. It rebuilds a rotation matrix from
 * mRec.CalOri and reduces it to yaw, pitch and roll. It then appends string commands, built by
 * Iop_ModJointUnityDegrees and Iop_ModJointEulerRadians, to the activity's command stack, and sets
 * the camera before asking the activity to apply it. The instance arrays are scratch buffers
 * reused on every update.
 */
package com.symeren.rel4dmt_pri;

import java.util.ArrayList;

class MonUnityProc
{

	/**
	 * Angles go into the integer command fields as thousandths of a degree: a value is multiplied
	 * by this and rounded, so 12.3456 becomes 12346.
	 */
	static final int Iop_FScale = 1000;

	/**
	 * Output of Iop_GetJointPropsFromPartSpec (joint number, pivot axis code, side), overwritten
	 * on each update.
	 */
	private final int[] mJointPivotSide = new int[3];
	/**
	 * Scratch 4x4 row-major rotation matrix of 16 floats, filled from the recorded orientation.
	 */
	private final float[] TmpMat = new float[16];
	private final float[] TmpOri = new float[3];
	private final float[] TmpPra = new float[3];

	/**
	 * Indices into the yaw, pitch, roll arrays; the same values also serve as the pivot axis code,
	 * where -1 means no single axis.
	 */
	static final int OriY = 0;
	static final int OriP = 1;
	static final int OriR = 2;
	/**
	 * Heights used as the camera center's vertical coordinate when framing a joint.
	 */
	static final float HeadH = 1.75f;
	static final float NeckH = 1.6f;
	static final float SpinH = 1.1f;
	static final float ChesH = 1.3f;
	static final float UarmH = 1.5f;
	static final float LarmH = 1.2f;
	static final float HandH = 0.95f;
	static final float HipsH = 1.0f;
	static final float LlegH = 0.55f;
	static final float FootH = 0.1f;

	/**
	 * Splits PartSpec into decimal digit groups, each minus one: PivotSync is everything above the
	 * last four digits, PartSync the next two digits, SideSync the last two. PartSync picks the
	 * joint, with paired joints chosen by SideSync (0 or below gives the first), and PivotSync
	 * picks the axis code. For example 20502 gives pivot 1, part 4, side 1, so joint 11, axis
	 * OriY, side 1. An unmatched pivot leaves the axis at -1; a part outside 0..7 leaves joint 4,
	 * axis -1, side -1.
	 */
	static void Iop_GetJointPropsFromPartSpec(int PartSpec, int[] JointPivotSide)
	{
		// Default spec decodes to pivot 0, part 2, side 0
		int _PartSpec = PartSpec <= 0 ? 10301 : PartSpec;
		int PivotSync = _PartSpec / 10000 - 1;
		int PartSync = _PartSpec % 10000 / 100 - 1;
		int SideSync = _PartSpec % 100 - 1;
		int PartID = 4;
		int SideID = -1;
		int OriMask = -1;
		switch (PartSync) {
			case 0:
				PartID = 4;
				switch (PivotSync) {
					case 0: OriMask = OriP; break;
					case 2: OriMask = OriY; break;
					case 4: OriMask = OriR; break;
				}
				break;
			case 1:
				PartID = 2;
				switch (PivotSync) {
					case 0: OriMask = OriP; break;
					case 2: OriMask = OriY; break;
					case 4: OriMask = OriR; break;
					// Only this part falls back to pitch when the pivot is unmatched.
					default: OriMask = OriP; break;
				}
				break;
			case 2:
				if (SideSync <= 0) {
					PartID = 6;
					SideID = 0;
				} else {
					PartID = 7;
					SideID = 1;
				}
				switch (PivotSync) {
					case 0: OriMask = OriP; break;
					case 1: OriMask = OriR; break;
					case 2: OriMask = OriY; break;
				}
				break;
			case 3:
				if (SideSync <= 0) {
					PartID = 8;
					SideID = 0;
				} else {
					PartID = 9;
					SideID = 1;
				}
				switch (PivotSync) {
					case 0: OriMask = OriP; break;
				}
				break;
			case 4:
				if (SideSync <= 0) {
					PartID = 10;
					SideID = 0;
				} else {
					PartID = 11;
					SideID = 1;
				}
				switch (PivotSync) {
					case 0: OriMask = OriP; break;
					case 1: OriMask = OriY; break;
					case 5: OriMask = OriR; break;
				}
				break;
			case 5:
				if (SideSync <= 0) {
					PartID = 12;
					SideID = 0;
				} else {
					PartID = 13;
					SideID = 1;
				}
				switch (PivotSync) {
					case 0: OriMask = OriP; break;
					case 1: OriMask = OriR; break;
					case 2: OriMask = OriY; break;
				}
				break;
			case 6:
				if (SideSync <= 0) {
					PartID = 14;
					SideID = 0;
				} else {
					PartID = 15;
					SideID = 1;
				}
				switch (PivotSync) {
					case 0: OriMask = OriP; break;
				}
				break;
			case 7:
				// Unlike the other paired parts, the side is copied raw, so a last digit group of
				// 00 gives -1 and values above 1 pass through unchanged.
				SideID = SideSync;
				if (SideSync <= 0) {
					PartID = 16;
				} else {
					PartID = 17;
				}
				switch (PivotSync) {
					case 0: OriMask = OriP; break;
					case 3: OriMask = OriY; break;
				}
				break;
		}
        JointPivotSide[0] = PartID;
        JointPivotSide[1] = OriMask;
        JointPivotSide[2] = SideID;
	}

	static String Iop_ModJointUnityDegrees(int J, float UnityX, float UnityY, float UnityZ)
	{

		// Math.round on a float yields an int, so -5.0 becomes -5000.
		int Xi = Math.round(UnityX * Iop_FScale);
		int Yi = Math.round(UnityY * Iop_FScale);
		int Zi = Math.round(UnityZ * Iop_FScale);

		return "Joint_ModOrientationEx#" + J + "#1#PstMod#" + Xi + "#" + Yi + "#" + Zi;

	}

	/**
	 * Converts radians to degrees with 57.29578 (180/pi), scales by Iop_FScale, rounds, then
	 * negates, so a pitch of pi/2 gives an X of about -90000.
	 */
	static String Iop_ModJointEulerRadians(int J, float EulerY, float EulerP, float EulerR)
	{

		// X = P, Y = Y, Z = R, in negated scaled degrees
		int ConvYi = -Math.round(EulerY * 57.29578f * (float)Iop_FScale);
		int ConvXi = -Math.round(EulerP * 57.29578f * (float)Iop_FScale);
		int ConvZi = -Math.round(EulerR * 57.29578f * (float)Iop_FScale);
		return "Joint_ModOrientationEx#" + J + "#1#PstMod#" + ConvXi + "#" + ConvYi + "#" + ConvZi;

	}

	/**
	 * Each call resets the camera, appends a fixed base posture and then one orientation command
	 * for the decoded joint, and ends by applying the camera. Decoded joints are always 2, 4 or 6
	 * to 17, so a switch case always runs. The caller's azimuth, pitch and scale are applied after
	 * the built-in framing.
	 */
	void OnUnityUpdate(MainActivity mActivity, MonRecx mRec, float CamAddAzimuthDeg, float CamAddPitchDeg, float CamMulScale)
	{

		mActivity.Iop_SetupModel();
		MainActivity.Iop_Camera Cam = mActivity.Iop_Cam;
		Cam.Reset();

		// Determine focus joint and pivot axis
		Iop_GetJointPropsFromPartSpec(mRec.mPartSpec, mJointPivotSide);
		int J = mJointPivotSide[0];
		int OriA = mJointPivotSide[1];
		int Side = mJointPivotSide[2];

		mActivity.Iop_GetTime();
		ArrayList<String> CmdStack = mActivity.Iop_CmdStack;
		boolean DisplayFreeRotations = false;
	float[] Mat = TmpMat;
	float[] TmpOri = this.TmpOri;
	float[] TmpPra = this.TmpPra;
	// The matrix is built from a copy, so the record's angles are left untouched.
	System.arraycopy(mRec.CalOri, 0, TmpOri, 0, 3);
	MonUtils.GetRotationMatrixFromOrientation(TmpOri[OriY], TmpOri[OriP], TmpOri[OriR], Mat);
	// Axis vectors taken from the rotation matrix columns
	float Rgt_X = Mat[0], Rgt_Y = Mat[4], Rgt_Z = Mat[8];
	float Fwd_X = Mat[1], Fwd_Y = Mat[5], Fwd_Z = Mat[9];
	float Top_X = Mat[2], Top_Y = Mat[6], Top_Z = Mat[10];
	boolean UseASinForPitchRoll = false;
	TmpPra[0] = (float)Math.atan2(Fwd_X, Fwd_Y); // TmpPra[OriY]
	if (UseASinForPitchRoll) {
		TmpPra[OriP] = (float)Math.asin(-Fwd_Z);
		TmpPra[OriR] = (float)Math.asin(-Rgt_Z);
		if (Top_Z < 0.0f) {
			TmpPra[OriP] = MonUtils.FlipRotation(TmpPra[OriP]);
			TmpPra[OriR] = MonUtils.FlipRotation(TmpPra[OriR]);
		}
	}
	else {
		// atan2 against the up column's Z keeps the full ±pi range, so a tilt past vertical is not
		// folded back as asin would fold it.
		TmpPra[OriP] = (float)Math.atan2(-Fwd_Z, Top_Z);
		TmpPra[OriR] = (float)Math.atan2(-Rgt_Z, Top_Z);
	}
	// Negating yaw and pitch undoes the negation GetRotationMatrixFromOrientation applies to them:
	// yaw pi/2 builds Mat[1] = -1 and Mat[5] = 0, atan2 gives -pi/2, and this restores pi/2.
	TmpPra[OriY] = -TmpPra[OriY];
	TmpPra[OriP] = -TmpPra[OriP];

		float[] Ori;
		if (DisplayFreeRotations) {
			Ori = TmpOri;
		} else {
			Ori = TmpPra;
		}

		// Camera framing from the side and the pivot axis
		Cam.OrthoSize = 1.0f;
		// A limb side gets a tighter view shifted toward negative X for side 0 and positive X
		// otherwise; side -1 keeps the centered full view.
		if (Side >= 0) {
			Cam.OrthoSize = 0.5f;
			if (Side == 0) {
				Cam.Center[0] = -0.15f;
			} else {
				Cam.Center[0] = 0.15f;
			}
		}
		// Pitch pivots are viewed side-on (side 0 from the opposite azimuth to side 1), roll
		// pivots from azimuth 0, and yaw pivots from pitch 90.
		if (OriA == OriP) {
			Cam.PitchDeg = 0.0f;
			if (Side < 0) {
				Cam.AzimuthDeg = 90.0f;
			} else if (Side == 0) {
				Cam.AzimuthDeg = -90.0f;
			} else {
				Cam.AzimuthDeg = 90.0f;
			}
		} else if (OriA == OriR) {
			Cam.PitchDeg = 0.0f;
			Cam.AzimuthDeg = 0.0f;
		} else if (OriA == OriY) {
			Cam.PitchDeg = 90.0f;
			Cam.AzimuthDeg = 180.0f;
		} else {
			Cam.PitchDeg = 0.0f;
			Cam.AzimuthDeg = 0.0f;
		}

		CmdStack.add("Posture_LoadDefault");

		// Base posture for joints 6 and 7
		CmdStack.add(Iop_ModJointUnityDegrees(6, -5.0f, -90.0f, 90.0f));
		CmdStack.add(Iop_ModJointUnityDegrees(7, -5.0f, 90.0f, -90.0f));
		CmdStack.add("Posture_Save");

		// For joints 10 and 11, joints 8 and 9 are first pitched by pi/2, emitted as about -90000
		// on X, and saved before the focus joint's command.
		if (J == 10 || J == 11) {
			CmdStack.add(Iop_ModJointEulerRadians(8, 0, 1.5707964f, 0));
			CmdStack.add(Iop_ModJointEulerRadians(9, 0, 1.5707964f, 0));
			CmdStack.add("Posture_Save");
		}

		// Output command lines to stack; cases 6 to 17 fall through, the first one sets the camera framing
		boolean ProvidedProps = false;
		// Example for J = 8 with side 1: case 8 scales center X from 0.15 to 0.1995 (0.15 × 1.33),
		// sets height LarmH and size 0.5, and the later blocks then see ProvidedProps and skip.
		// Cases 16 and 17 need no flag because nothing follows them before the shared tail.
		switch (J) {

			case 6:
			case 7:
				if (!ProvidedProps) {
					ProvidedProps = true;
					Cam.Center[0] *= 1.33f;
					Cam.Center[1] = 1.6f;
					Cam.OrthoSize = 0.5f;
				}

			case 8:
			case 9:
				if (!ProvidedProps) {
					ProvidedProps = true;
					Cam.Center[0] *= 1.33f;
					Cam.Center[1] = LarmH;
					Cam.OrthoSize = 0.5f;
				}

			case 10:
			case 11:
				if (!ProvidedProps) {
					ProvidedProps = true;
					Cam.Center[0] *= 1.33f;
					Cam.Center[1] = LarmH;
					Cam.Center[2] = 1.0f * 250.0f / 1000.0f;
					Cam.OrthoSize = 0.5f;
				}

			case 12:
			case 13:
				if (!ProvidedProps) {
					ProvidedProps = true;
					Cam.Center[1] = HipsH;
					Cam.OrthoSize = 0.5f;
				}

			case 14:
			case 15:
				if (!ProvidedProps) {
					ProvidedProps = true;
					Cam.Center[1] = LlegH;
					Cam.OrthoSize = 0.5f;
				}

			case 16:
			case 17:
				if (!ProvidedProps) {
					Cam.Center[1] = FootH;
					Cam.OrthoSize = 0.5f;
				}

				// Only the pivot axis angle is sent and the others are zero: a pitch of 0.5 rad
				// gives X = -28648. An axis code of -1 sends all three angles.
				if (OriA == OriP && !DisplayFreeRotations)
					CmdStack.add(Iop_ModJointEulerRadians(J, 0, Ori[OriA], 0));
				else if (OriA == OriR && !DisplayFreeRotations)
					CmdStack.add(Iop_ModJointEulerRadians(J, 0, 0, Ori[OriA]));
				else if (OriA == OriY && !DisplayFreeRotations)
					CmdStack.add(Iop_ModJointEulerRadians(J, Ori[OriA], 0, 0));
				else
					CmdStack.add(Iop_ModJointEulerRadians(J, Ori[OriY], Ori[OriP], Ori[OriR]));

				break;

			// Each axis branch breaks after emitting, so the final line here runs only for axis
			// code -1, which keeps whatever ortho size was set earlier.
			case 2:
				Cam.Center[1] = SpinH;
				if (OriA == OriP) {
					Cam.OrthoSize = 1.0f;
					if (!DisplayFreeRotations) {
						CmdStack.add(Iop_ModJointEulerRadians(J, 0, Ori[OriA], 0));
						break;
					}
				}
				if (OriA == OriR) {
					Cam.OrthoSize = 1.0f;
					if (!DisplayFreeRotations) {
						CmdStack.add(Iop_ModJointEulerRadians(J, 0, 0, Ori[OriA]));
						break;
					}
				}
				if (OriA == OriY) {
					Cam.OrthoSize = 0.5f;
					if (!DisplayFreeRotations) {
						CmdStack.add(Iop_ModJointEulerRadians(J, Ori[OriA], 0, 0));
						break;
					}
				}
				CmdStack.add(Iop_ModJointEulerRadians(J, Ori[OriY], Ori[OriP], Ori[OriR]));
				break;

			case 4:
				Cam.Center[1] = NeckH;
				Cam.OrthoSize = 0.5f;
				if (OriA == OriP && !DisplayFreeRotations)
					CmdStack.add(Iop_ModJointEulerRadians(J, 0, Ori[OriA], 0));
				else
				if (OriA == OriR && !DisplayFreeRotations)
					CmdStack.add(Iop_ModJointEulerRadians(J, 0, 0, Ori[OriA]));
				else
				if (OriA == OriY && !DisplayFreeRotations)
					CmdStack.add(Iop_ModJointEulerRadians(J, Ori[OriA], 0, 0));
				else
					CmdStack.add(Iop_ModJointEulerRadians(J, Ori[OriY], Ori[OriP], Ori[OriR]));
				break;

		}

		// Apply the caller's camera adjustments
		Cam.OrthoSize *= CamMulScale;
		// Azimuth wrapping is left to PhyMath.NormalizeDegs, while pitch is clamped instead: a top
		// view at 90 plus 15 stays at 90.
		Cam.AzimuthDeg = (float)PhyMath.NormalizeDegs(Cam.AzimuthDeg + CamAddAzimuthDeg);
		Cam.PitchDeg += CamAddPitchDeg;
        if (Cam.PitchDeg > +90.0f) Cam.PitchDeg = +90.0f;
        if (Cam.PitchDeg < -90.0f) Cam.PitchDeg = -90.0f;

		// Update camera
		mActivity.Iop_SetupCamera();

	}

}
