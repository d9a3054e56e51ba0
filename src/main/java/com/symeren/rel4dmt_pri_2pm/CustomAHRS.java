package com.symeren.rel4dmt_pri_2pm;

import java.util.Arrays;

/**
 * Complementary filter that blends orientation integrated from the gyro with orientation from
 * accel and magnetometer. FilterCoeff is the gyro weight.
 */
public class CustomAHRS {
	private static final float CustomAHRS_PI = (float) Math.PI;
	private static final float CustomAHRS_PI_M2 = CustomAHRS_PI * 2;
	private static final float CustomAHRS_EPSILON = 1.0e-9f;

	/**
	 * Scratch arrays are reused on every call, so one instance must not run these methods from two
	 * threads at once.
	 */
	private final float __GetRotationMatrixFromOrientation_xM[] = new float[9];
	private final float __GetRotationMatrixFromOrientation_yM[] = new float[9];
	private final float __GetRotationMatrixFromOrientation_zM[] = new float[9];

	float[] G_Now = new float[3];
	float[] G_Mat = new float[9];
	float[] G_Ori = new float[3];

	float[] A_Now = new float[3];
	float[] M_Now = new float[3];
	float[] A_Ori = new float[3];
	float[] F_Ori = new float[3];

	float[] A_Mat = new float[9];

	private final float[] __CustomAHRS_Update_deltaVector = new float[4];
	private final float[] __CustomAHRS_Update_deltaMatrix = new float[9];

	float FilterCoeff;

	long G_PrevMs;

	/**
	 * matrix multiplication
	 * <p/>
	 * <pre><code>
	 *      [a b c]         [j k l]
	 *  A = [d e f]     B = [m n o]
	 *      [g h i]         [p q r]
	 * <p/>
	 *  A*B =
	 * <p/>
	 *  [ a(j) + b(m) + c(p)   a(k) + b(n) + c(q)   a(l) + b(o) + c(r) ]
	 *  [ d(j) + e(m) + f(p)   d(k) + e(n) + f(q)   d(l) + e(o) + f(r) ]
	 *  [ g(j) + h(m) + i(p)   g(k) + h(n) + i(q)   g(l) + h(o) + i(r) ]
	 * </code></pre>
	 */
	static void Mat3_Mul(boolean RowMajor, float[] A, float[] B, float[] result)
	{
		float[] result_real = result;
		// When result aliases A or B, the product goes into a temporary and is copied back.
		// Writing in place would feed partly updated cells into later sums.
		if (result == A || result == B) {
			result = new float[9];
		}

		if (RowMajor) {
			for (int Row = 0; Row < 3; Row++) {
				for (int Col = 0; Col < 3; Col++) {
					float Sum = 0;
					for (int i = 0; i < 3; i++) {
						Sum += A[(Row) * 3 + i] * B[i * 3 + (Col)];
					}
					result[(Row) * 3 + (Col)] = Sum;
				}
			}
		} else {
			// Column-major layout: element (Row, Col) is stored at Col*3 + Row.
			for (int Row = 0; Row < 3; Row++) {
				for (int Col = 0; Col < 3; Col++) {
					float Sum = 0;
					for (int i = 0; i < 3; i++) {
						Sum += A[i * 3 + (Row)] * B[(Col) * 3 + i];
					}
					result[(Col) * 3 + (Row)] = Sum;
				}
			}
		}

		if (result_real != result) {
			Utils.memcpy_num(result_real, result, 9);
		}
	}

	static void SM_GetOrientation(float[] R, float[] values)
	{
		// x = azimuth, y = pitch, z = roll
		values[0] = (float) Math.atan2(R[1], R[4]);
		// R is row-major, and the angles are in radians: azimuth and roll lie in [-pi, pi], pitch
		// in [-pi/2, pi/2].
		values[1] = (float) Math.asin(-R[7]);
		values[2] = (float) Math.atan2(-R[6], R[8]);
	}

	@SuppressWarnings({"SuspiciousNameCombination"})
	static boolean SM_GetRotationMatrix(
		float[] R, float[] I,
		float[] gravity, float[] geomagnetic)
	{
		float Ax = gravity[0];
		float Ay = gravity[1];
		float Az = gravity[2];

		final float Ex = geomagnetic[0];
		final float Ey = geomagnetic[1];
		final float Ez = geomagnetic[2];
		// H = E x A is perpendicular to both gravity and the field. The 0.1 threshold applies to
		// raw input units.
		float Hx = Ey * Az - Ez * Ay;
		float Hy = Ez * Ax - Ex * Az;
		float Hz = Ex * Ay - Ey * Ax;

		final float normH = (float) Math.sqrt(Hx * Hx + Hy * Hy + Hz * Hz);
		if (normH < 0.1f) {
			// device is close to free fall, or close to
			// magnetic north pole.
			return false;
		}

		final float invH = 1.0f / normH;
		Hx *= invH;
		Hy *= invH;
		Hz *= invH;

		// Cannot divide by zero here, because normH >= 0.1 already requires a nonzero gravity
		// vector.
		final float invA = 1.0f / (float) Math.sqrt(Ax * Ax + Ay * Ay + Az * Az);
		Ax *= invA;
		Ay *= invA;
		Az *= invA;

		// M = A x H completes the orthonormal basis, with rows H, M, A.
		final float Mx = Ay * Hz - Az * Hy;
		final float My = Az * Hx - Ax * Hz;
		final float Mz = Ax * Hy - Ay * Hx;

		if (R != null) {
			R[0] = Hx;
			R[1] = Hy;
			R[2] = Hz;
			R[3] = Mx;
			R[4] = My;
			R[5] = Mz;
			R[6] = Ax;
			R[7] = Ay;
			R[8] = Az;
		}

		return true;
	}

	CustomAHRS(float FilterCoeff)
	{
		Arrays.fill(G_Now, 0.0f);
		Arrays.fill(G_Mat, 0.0f);
		Arrays.fill(G_Ori, 0.0f);

		Arrays.fill(A_Now, 0.0f);
		Arrays.fill(M_Now, 0.0f);
		Arrays.fill(A_Ori, 0.0f);
		Arrays.fill(F_Ori, 0.0f);

		Arrays.fill(A_Mat, 0.0f);

		this.FilterCoeff = FilterCoeff;

		G_PrevMs = 0;
		MAG_Valid = false;
	}

	/**
	 * Computes the rotation matrix from euler angles around each of the axis
	 * <p/>
	 * o[0] : rotation angle about Z axis
	 * o[1] : rotation angle about X axis
	 * o[2] : rotation angle about Y axis
	 */
	void GetRotationMatrixFromOrientation(float[] o, float[] resultMatrix)
	{
		float[] xM = __GetRotationMatrixFromOrientation_xM;
		float[] yM = __GetRotationMatrixFromOrientation_yM;
		float[] zM = __GetRotationMatrixFromOrientation_zM;

		float sinX = (float) Math.sin(o[1]);
		float cosX = (float) Math.cos(o[1]);
		float sinY = (float) Math.sin(o[2]);
		float cosY = (float) Math.cos(o[2]);
		float sinZ = (float) Math.sin(o[0]);
		float cosZ = (float) Math.cos(o[0]);

		// rotation about x-axis
		xM[0] = 1.0f;
		xM[1] = 0.0f;
		xM[2] = 0.0f;
		xM[3] = 0.0f;
		xM[4] = cosX;
		xM[5] = sinX;
		xM[6] = 0.0f;
		xM[7] = -sinX;
		xM[8] = cosX;

		// rotation about y-axis
		yM[0] = cosY;
		yM[1] = 0.0f;
		yM[2] = sinY;
		yM[3] = 0.0f;
		yM[4] = 1.0f;
		yM[5] = 0.0f;
		yM[6] = -sinY;
		yM[7] = 0.0f;
		yM[8] = cosY;

		// rotation about z-axis
		zM[0] = cosZ;
		zM[1] = sinZ;
		zM[2] = 0.0f;
		zM[3] = -sinZ;
		zM[4] = cosZ;
		zM[5] = 0.0f;
		zM[6] = 0.0f;
		zM[7] = 0.0f;
		zM[8] = 1.0f;

		// result = zM * (xM * yM)
		Mat3_Mul(true, xM, yM, resultMatrix);
		// The second call passes resultMatrix as both B and result, which Mat3_Mul handles through
		// its temporary. resultMatrix must not be one of the scratch matrices.
		Mat3_Mul(true, zM, resultMatrix, resultMatrix);
	}

	/**
	 * Helper function to convert a rotation vector to a rotation matrix.
	 * <p/>
	 * R : array of floats in which to store the 3x3 rotation matrix
	 * rotationVector : rotation vector from which a rotation matrix should be built;
	 * [3] holds the scalar part
	 */
	static void SM_GetRotationMatrixFromVector(float[] R, float[] rotationVector)
	{
		// Layout is x, y, z in slots 0..2 and the scalar in slot 3. A unit quaternion is assumed;
		// R is row-major.
		float q0 = rotationVector[3];
		float q1 = rotationVector[0];
		float q2 = rotationVector[1];
		float q3 = rotationVector[2];

		float sq_q1 = 2 * q1 * q1;
		float sq_q2 = 2 * q2 * q2;
		float sq_q3 = 2 * q3 * q3;
		float q1_q2 = 2 * q1 * q2;
		float q3_q0 = 2 * q3 * q0;
		float q1_q3 = 2 * q1 * q3;
		float q2_q0 = 2 * q2 * q0;
		float q2_q3 = 2 * q2 * q3;
		float q1_q0 = 2 * q1 * q0;

		R[0] = 1 - sq_q2 - sq_q3;
		R[1] = q1_q2 - q3_q0;
		R[2] = q1_q3 + q2_q0;

		R[3] = q1_q2 + q3_q0;
		R[4] = 1 - sq_q1 - sq_q3;
		R[5] = q2_q3 - q1_q0;

		R[6] = q1_q3 - q2_q0;
		R[7] = q2_q3 + q1_q0;
		R[8] = 1 - sq_q1 - sq_q2;
	}

	/**
	 * Converts a gyroscope event into the axis-angle representation.
	 * <p/>
	 * gyroValues : an array of floats representing the gyro event's X, Y, and Z
	 * axes values.
	 * deltaVector : an array of floats, where this function will place the
	 * delta rotation axis computed from the gyro event values (required).
	 * timeFactor : a float the angular speed is multiplied with to get the half angle.
	 */
	static boolean GetRotationVectorFromGyro(float[] gyroValues, float[] deltaVector, float timeFactor)
	{
		boolean vectorValid = false;
		// Calculate the angular speed of the sample
		float omegaMagnitude = (float) Math.sqrt(gyroValues[0] * gyroValues[0] +
			gyroValues[1] * gyroValues[1] + gyroValues[2] * gyroValues[2]);

		// Normalize the rotation vector if it's big enough to get the axis
		// (that is, EPSILON should represent your maximum allowable margin of error)
		if (!(omegaMagnitude <= CustomAHRS_EPSILON)) {
			// A magnitude at or below epsilon leaves deltaVector untouched and returns false.
			float normValues_0 = (gyroValues[0]) / omegaMagnitude;
			float normValues_1 = (gyroValues[1]) / omegaMagnitude;
			float normValues_2 = (gyroValues[2]) / omegaMagnitude;

			// Integrate around this axis with the angular speed by the timestep
			// in order to get a delta rotation from this sample over the timestep
			// We will convert this axis-angle representation of the delta rotation
			// into a quaternion before turning it into the rotation matrix.
			float thetaOverTwo = omegaMagnitude * timeFactor;
			float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
			float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);

			deltaVector[0] = sinThetaOverTwo * normValues_0;
			deltaVector[1] = sinThetaOverTwo * normValues_1;
			deltaVector[2] = sinThetaOverTwo * normValues_2;
			deltaVector[3] = cosThetaOverTwo;

			vectorValid = true;
		}

		return vectorValid;
	}

	void EulerAngles(float[] YPR)
	{
		Utils.memcpy_num(YPR, F_Ori, 3);
	}

	boolean MAG_Valid;

	void Update(float[] _gyro, float[] _accl, float[] _magn, long EventMs)
	{
		float[] deltaVector = __CustomAHRS_Update_deltaVector;

		Utils.memcpy_num(M_Now, _magn, 3);
		Utils.memcpy_num(A_Now, _accl, 3);
		Utils.memcpy_num(G_Now, _gyro, 3);

		// If accel and mag fail before the first success, return without touching G_PrevMs. After
		// that, a failure keeps the previous A_Ori.
		if (SM_GetRotationMatrix(A_Mat, null, A_Now, M_Now)) {
			SM_GetOrientation(A_Mat, A_Ori);
		} else if (!MAG_Valid) {
			return;
		}

		if (!MAG_Valid) {
			// The first valid sample seeds the gyro matrix from the accel/mag orientation.
			GetRotationMatrixFromOrientation(A_Ori, G_Mat);
		}

		// The gap is capped at 200 ms, so the first call, with G_PrevMs at 0, uses 200 ms. A
		// backward timestamp gives a negative step.
		int ElapsedMs = (int) Math.min(200, EventMs - G_PrevMs);
		float dT = (float) (ElapsedMs) / 1000;

		// scale the time factor by 1/2
		boolean hasDeltaVector = GetRotationVectorFromGyro(G_Now, deltaVector, dT / 2.0f);

		// Updated even when the gyro rate is too small to rotate.
		G_PrevMs = EventMs;

		if (hasDeltaVector) {
			float[] deltaMatrix = __CustomAHRS_Update_deltaMatrix;
			SM_GetRotationMatrixFromVector(deltaMatrix, deltaVector);
			// Right-multiplying applies the delta in the body frame. The alias with G_Mat is
			// handled inside Mat3_Mul.
			Mat3_Mul(true, G_Mat, deltaMatrix, G_Mat);
		}

		SM_GetOrientation(G_Mat, G_Ori);

		MAG_Valid = true;

		CalculateFusedOrientation();
	}

	void CalculateFusedOrientation()
	{
		float fa = FilterCoeff;
		float fb = 1 - fa;

		int i;
		for (i = 0; i < 3; i++) {
			float a = G_Ori[i];
			float b = A_Ori[i];

			// Unwraps across +/-pi so the blend takes the short way round. For example, a=3.0,
			// b=-3.0 gives b=3.283; with fa 0.5 the blend is 3.1416, which wraps to about -3.1416
			// rather than 0.
			if (Math.abs(b - a) > CustomAHRS_PI) {
				if (a > b) {
					b += CustomAHRS_PI_M2;
				} else {
					a += CustomAHRS_PI_M2;
				}
			}

			a = a * fa + b * fb;

			while (a > CustomAHRS_PI) { a -= CustomAHRS_PI_M2; }
			while (a < -CustomAHRS_PI) { a += CustomAHRS_PI_M2; }

			F_Ori[i] = a;
		}

		// Resetting the gyro state to the fused result each step feeds the accel/mag correction
		// back into the next integration.
		GetRotationMatrixFromOrientation(F_Ori, G_Mat);
		Utils.memcpy_num(G_Ori, F_Ori, 3);
	}
}
