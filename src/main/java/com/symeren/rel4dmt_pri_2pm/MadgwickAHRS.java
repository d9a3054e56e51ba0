package com.symeren.rel4dmt_pri_2pm;

// Madgwick AHRS orientation filter (gyroscope, accelerometer and optional magnetometer fusion)
class MadgwickAHRS {
	/**
	 * The constructor always overwrites this. Each update integrates over 1/sampleFreq seconds.
	 */
	float sampleFreq = 512.0f; // replace this with actual sample frequency
	final static float betaDef = 0.1f;
	float beta =betaDef;
	/**
	 * The identity quaternion: no rotation until updates arrive.
	 */
	float q0 =1.0f, q1 = 0.0f, q2 = 0.0f, q3 = 0.0f;

	/**
	 * Shared scratch array, so one instance must not be updated from two threads at once.
	 */
	private final float _MadgwickAHRSupdate_q_dot[] = new float[4];

	MadgwickAHRS(float _sampleFreq, float _beta) {
		sampleFreq = _sampleFreq;
		beta = _beta;
	}

	// Output euler angles (in rads) as yaw, pitch, roll
	void EulerAngles(float YPR[]) {
		float n = q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3;
		// Scaling by 2/n gives a valid rotation matrix even for a non-unit quaternion. An all-zero
		// quaternion gives c=0 and all angles 0.
		float c = n == 0.0f ? 0.0f : 2.0f / n;
		float wx = c * q0 * q1, wy = c * q0 * q2, wz = c * q0 * q3;
		float xx = c * q1 * q1, xy = c * q1 * q2, xz = c * q1 * q3;
		float yy = c * q2 * q2, yz = c * q2 * q3;
		float zz = c * q3 * q3;
		float m01 = xy - wz;
		float m11 = 1f - (xx + zz);
		float m20 = xz - wy, m21 = yz + wx, m22 = 1f - (xx + yy);
		float yaw = (float) Math.atan2(m01, m11);
		float pitch = (float) Math.asin(-m21);
		float roll = (float) Math.atan2(-m20, m22);
		// YPR needs at least 3 elements.
		YPR[0] = yaw;
		YPR[1] = pitch;
		YPR[2] = roll;
	}

	/**
	 * Gyro rates must be in rad/s since they are integrated over 1/sampleFreq seconds.
	 * Accelerometer and magnetometer scale does not matter because both get normalised.
	 */
	void MadgwickAHRSupdate(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz) {

		// Use IMU algorithm if magnetometer measurement invalid (avoids NaN in magnetometer normalisation)
		if ((mx == 0f) && (my == 0f) && (mz == 0f)) {
			MadgwickAHRSupdateIMU(gx, gy, gz, ax, ay, az);
			return;
		}

		float[] q_dot = _MadgwickAHRSupdate_q_dot;
		float recipNorm;

		// Rate of change of quaternion from gyroscope
		q_dot[0] = 0.5f * (-q1 * gx - q2 * gy - q3 * gz);
		q_dot[1] = 0.5f * (q0 * gx + q2 * gz - q3 * gy);
		q_dot[2] = 0.5f * (q0 * gy - q1 * gz + q3 * gx);
		q_dot[3] = 0.5f * (q0 * gz + q1 * gy - q2 * gx);

		// Compute feedback only if accelerometer measurement valid
		// (avoids NaN in accelerometer normalisation)
		if ((ax != 0f) || (ay != 0f) || (az != 0f)) {
			// Normalise accelerometer measurement
			recipNorm = invSqrt(ax * ax + ay * ay + az * az);
			ax *= recipNorm;
			ay *= recipNorm;
			az *= recipNorm;

			// Normalise magnetometer measurement
			recipNorm = invSqrt(mx * mx + my * my + mz * mz);
			mx *= recipNorm;
			my *= recipNorm;
			mz *= recipNorm;

			// Auxiliary variables to avoid repeated arithmetic
			final float _2q0mx = 2f * q0 * mx;
			final float _2q0my = 2f * q0 * my;
			final float _2q0mz = 2f * q0 * mz;
			final float _2q1mx = 2f * q1 * mx;
			final float _2q0 = 2f * q0;
			final float _2q1 = 2f * q1;
			final float _2q2 = 2f * q2;
			final float _2q3 = 2f * q3;
			final float _2q0q2 = 2f * q0 * q2;
			final float _2q2q3 = 2f * q2 * q3;
			final float q0q0 = q0 * q0;
			final float q0q1 = q0 * q1;
			final float q0q2 = q0 * q2;
			final float q0q3 = q0 * q3;
			final float q1q1 = q1 * q1;
			final float q1q2 = q1 * q2;
			final float q1q3 = q1 * q3;
			final float q2q2 = q2 * q2;
			final float q2q3 = q2 * q3;
			final float q3q3 = q3 * q3;

			// Reference direction of Earth's magnetic field
			final float hx = mx * q0q0 - q3 * _2q0my + q2 * _2q0mz + mx * q1q1 + _2q1 * my * q2 + _2q1 * mz * q3 - mx * q2q2 - mx * q3q3;
			final float hy = q3 * _2q0mx + my * q0q0 - q1 * _2q0mz + q2 * _2q1mx - my * q1q1 + my * q2q2 + _2q2 * mz * q3 - my * q3q3;
			// The earth-frame field is reduced to a horizontal magnitude along x plus a vertical
			// part, so the reference has no y component.
			final float _2bx = (float) Math.sqrt(hx * hx + hy * hy);
			final float _2bz = -_2q0mx * q2 + q1 * _2q0my + mz * q0q0 + q3 * _2q1mx - mz * q1q1 + _2q2 * my * q3 - mz * q2q2 + mz * q3q3;
			final float _4bx = 2f * _2bx;
			final float _4bz = 2f * _2bz;

			// Gradient decent algorithm corrective step
			float s0 = -_2q2 * (2f * q1q3 - _2q0q2 - ax) + (2f * q0q1 + _2q2q3 - ay) * _2q1
					- q2 * _2bz * ((0.5f - q2q2 - q3q3) * _2bx + (q1q3 - q0q2) * _2bz - mx)
					+ (-_2bx * q3 + q1 * _2bz) * ((q1q2 - q0q3) * _2bx + (q0q1 + q2q3) * _2bz - my)
					+ q2 * _2bx * ((q0q2 + q1q3) * _2bx + (0.5f - q1q1 - q2q2) * _2bz - mz);
			float s1 = (2f * q1q3 - _2q0q2 - ax) * _2q3 + (2f * q0q1 + _2q2q3 - ay) * _2q0
					- 4f * q1 * (1f - 2f * q1q1 - 2f * q2q2 - az)
					+ q3 * _2bz * ((0.5f - q2q2 - q3q3) * _2bx + (q1q3 - q0q2) * _2bz - mx)
					+ (q2 * _2bx + q0 * _2bz) * ((q1q2 - q0q3) * _2bx + (q0q1 + q2q3) * _2bz - my)
					+ (q3 * _2bx - q1 * _4bz) * ((q0q2 + q1q3) * _2bx + (0.5f - q1q1 - q2q2) * _2bz - mz);
			float s2 = -_2q0 * (2f * q1q3 - _2q0q2 - ax) + (2f * q0q1 + _2q2q3 - ay) * _2q3
					- 4f * q2 * (1f - 2f * q1q1 - 2f * q2q2 - az)
					+ (-_4bx * q2 - q0 * _2bz) * ((0.5f - q2q2 - q3q3) * _2bx + (q1q3 - q0q2) * _2bz - mx)
					+ (q1 * _2bx + q3 * _2bz) * ((q1q2 - q0q3) * _2bx + (q0q1 + q2q3) * _2bz - my)
					+ (q0 * _2bx - q2 * _4bz) * ((q0q2 + q1q3) * _2bx + (0.5f - q1q1 - q2q2) * _2bz - mz);
			float s3 = (2f * q1q3 - _2q0q2 - ax) * _2q1 + (2f * q0q1 + _2q2q3 - ay) * _2q2
					+ (-_4bx * q3 + q1 * _2bz) * ((0.5f - q2q2 - q3q3) * _2bx + (q1q3 - q0q2) * _2bz - mx)
					+ (-_2bx * q0 + q2 * _2bz) * ((q1q2 - q0q3) * _2bx + (q0q1 + q2q3) * _2bz - my)
					+ q1 * _2bx * ((q0q2 + q1q3) * _2bx + (0.5f - q1q1 - q2q2) * _2bz - mz);
			// An all-zero gradient stays zero: invSqrt(0) returns a large finite value, not
			// infinity.
			recipNorm = invSqrt(s0 * s0 + s1 * s1 + s2 * s2 + s3 * s3); // normalise step magnitude
			s0 *= recipNorm;
			s1 *= recipNorm;
			s2 *= recipNorm;
			s3 *= recipNorm;

			// Apply feedback step
			q_dot[0] -= beta * s0;
			q_dot[1] -= beta * s1;
			q_dot[2] -= beta * s2;
			q_dot[3] -= beta * s3;
		}

		// Integrate rate of change of quaternion to yield quaternion
		q0 += (1f / sampleFreq) * q_dot[0];
		q1 += (1f / sampleFreq) * q_dot[1];
		q2 += (1f / sampleFreq) * q_dot[2];
		q3 += (1f / sampleFreq) * q_dot[3];

		// Normalise quaternion
		recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
		q0 *= recipNorm;
		q1 *= recipNorm;
		q2 *= recipNorm;
		q3 *= recipNorm;
	}

	void MadgwickAHRSupdateIMU(float gx, float gy, float gz, float ax, float ay, float az) {
		float[] q_dot = _MadgwickAHRSupdateIMU_q_dot;
		float recipNorm;

		// Rate of change of quaternion from gyroscope
		q_dot[0] = 0.5f * (-q1 * gx - q2 * gy - q3 * gz);
		q_dot[1] = 0.5f * (q0 * gx + q2 * gz - q3 * gy);
		q_dot[2] = 0.5f * (q0 * gy - q1 * gz + q3 * gx);
		q_dot[3] = 0.5f * (q0 * gz + q1 * gy - q2 * gx);

		// Compute feedback only if accelerometer measurement valid
		// (avoids NaN in accelerometer normalisation)
		if ((ax != 0f) || (ay != 0f) || (az != 0f)) {

			// Normalise accelerometer measurement
			recipNorm = invSqrt(ax * ax + ay * ay + az * az);
			ax *= recipNorm;
			ay *= recipNorm;
			az *= recipNorm;

			// Auxiliary variables to avoid repeated arithmetic
			final float _2q0 = 2f * q0;
			final float _2q1 = 2f * q1;
			final float _2q2 = 2f * q2;
			final float _2q3 = 2f * q3;
			final float _4q0 = 4f * q0;
			final float _4q1 = 4f * q1;
			final float _4q2 = 4f * q2;
			final float _8q1 = 8f * q1;
			final float _8q2 = 8f * q2;
			final float q0q0 = q0 * q0;
			final float q1q1 = q1 * q1;
			final float q2q2 = q2 * q2;
			final float q3q3 = q3 * q3;

			// Gradient decent algorithm corrective step
			float s0 = _4q0 * q2q2 + _2q2 * ax + _4q0 * q1q1 - _2q1 * ay;
			float s1 = _4q1 * q3q3 - _2q3 * ax + 4f * q0q0 * q1 - _2q0 * ay - _4q1 + _8q1 * q1q1 + _8q1 * q2q2 + _4q1 * az;
			float s2 = 4f * q0q0 * q2 + _2q0 * ax + _4q2 * q3q3 - _2q3 * ay - _4q2 + _8q2 * q1q1 + _8q2 * q2q2 + _4q2 * az;
			float s3 = 4f * q1q1 * q3 - _2q1 * ax + 4f * q2q2 * q3 - _2q2 * ay;
			recipNorm = invSqrt(s0 * s0 + s1 * s1 + s2 * s2 + s3 * s3); // normalise step magnitude
			s0 *= recipNorm;
			s1 *= recipNorm;
			s2 *= recipNorm;
			s3 *= recipNorm;

			// Apply feedback step
			q_dot[0] -= beta * s0;
			q_dot[1] -= beta * s1;
			q_dot[2] -= beta * s2;
			q_dot[3] -= beta * s3;
		}

		// Integrate rate of change of quaternion to yield quaternion
		q0 += (1f / sampleFreq) * q_dot[0];
		q1 += (1f / sampleFreq) * q_dot[1];
		q2 += (1f / sampleFreq) * q_dot[2];
		q3 += (1f / sampleFreq) * q_dot[3];

		// Normalise quaternion
		recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
		q0 *= recipNorm;
		q1 *= recipNorm;
		q2 *= recipNorm;
		q3 *= recipNorm;
	}

	private final float _MadgwickAHRSupdateIMU_q_dot[] = new float[4];

	// Fast inverse square root approximation (one Newton iteration)
	float invSqrt(float x) {
		// One Newton step gives a relative error of about 0.2%; invSqrt(4) is close to, not
		// exactly, 0.5.
		float xhalf = 0.5f * x;
		int i = Float.floatToIntBits(x);
		// The unsigned shift halves the exponent bits, and subtracting from the constant forms the
		// first guess.
		i = 0x5f3759df - (i >>> 1);
		x = Float.intBitsToFloat(i);
		// Newton-Raphson refinement y*(1.5 - 0.5*x*y*y).
		x *= (1.5f - xhalf * x * x);
		return x;
	}
}
