/*
 * Expresses orientations relative to a stored zero pose. UpdateZero rebuilds the zero rotation
 * matrix M0R and its transpose M0Ri only when the angles change. Calibrate builds the reference's
 * matrix, passes it with M0Ri to MatrixMul into MXR, and hands YprRef to
 * GetOrientationFromRotationMatrix as output for MXR. MatRef receives MXR when given.
 */
package com.symeren.rel4dmt_pri_pul;

class RotationCalibrator 
{	
	/**
	 * Starting at 255 means the first UpdateZero with other angles builds the matrices.
	 */
	float Y0 = 0xff, P0 = 0xff, R0 = 0xff;
	
	private final float[] M0R = new float[16];
	private final float[] M0Ri = new float[16];		
	
	void UpdateZero(float Y, float P, float R)
	{
		if (Y0 != Y || P0 != P || R0 != R)
		{			
			MonUtils.GetRotationMatrixFromOrientation(Y, P, R, M0R);				
			MonUtils.MatrixTranspose(4, M0R, M0Ri);
			Y0 = Y;
			P0 = P;
			R0 = R;
		}
	}
	
	private final float[] Calibrate_M1R = new float[16];
	private final float[] Calibrate_MXR = new float[16];
	
	/**
	 * UpdateZero must have run first so that M0Ri holds the zero pose.
	 */
	void Calibrate(float[] YprRef, float[] MatRef)
	{
		float[] M1R = Calibrate_M1R;
		float[] MXR = Calibrate_MXR;
					
		MonUtils.GetRotationMatrixFromOrientation(
				YprRef[0], YprRef[1], YprRef[2], M1R);
				
		MonUtils.MatrixMul(true, 4, M0Ri, M1R, MXR);
		
		MonUtils.GetOrientationFromRotationMatrix(MXR, 4,
				YprRef);
		
		if (MatRef != null)
		{
			System.arraycopy(MXR, 0, MatRef, 0, 16);
		}
	}
	
}
