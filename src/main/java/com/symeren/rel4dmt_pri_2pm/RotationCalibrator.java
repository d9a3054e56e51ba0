/*
 * Expresses orientations relative to a stored zero. UpdateZero builds the zero rotation matrix and
 * its transpose (its inverse), recomputing only when an angle changes, and must run before
 * Calibrate. Calibrate combines that inverse with the reference rotation and writes yaw, pitch and
 * roll back into YprRef, plus the 4x4 matrix into MatRef when given.
 */
package com.symeren.rel4dmt_pri_2pm;

class RotationCalibrator {
	float Y0 = 255, P0 = 255, R0 = 255;

	private final float[] M0R = new float[16], M0Ri = new float[16];

	private final float[] Calibrate_M1R = new float[16];
	private final float[] Calibrate_MXR = new float[16];

	void UpdateZero(float Y, float P, float R) {
		if ((Y0 != Y) || (P0 != P) || (R0 != R)) {
			MonUtils.GetRotationMatrixFromOrientation(Y, P, R, M0R);
			MonUtils.MatrixTranspose(4, M0R, M0Ri);
			Y0 = Y;
			P0 = P;
			R0 = R;
		}
	}

	void Calibrate(float[] YprRef, float[] MatRef) {
		float[] M1R = Calibrate_M1R;
		float[] MXR = Calibrate_MXR;

		MonUtils.GetRotationMatrixFromOrientation(YprRef[0], YprRef[1],
				YprRef[2], M1R);
		MonUtils.MatrixMul(true, 4, M0Ri, M1R, MXR);
		MonUtils.GetOrientationFromRotationMatrix(MXR, 4, YprRef);
		if (MatRef != null)
			System.arraycopy(MXR, 0, MatRef, 0, 16);
	}
}
