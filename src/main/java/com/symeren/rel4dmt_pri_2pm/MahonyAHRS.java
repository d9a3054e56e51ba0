package com.symeren.rel4dmt_pri_2pm;

/**
 * Attitude estimator that keeps the orientation as the quaternion q0..q3, starting at identity.
 * Each update integrates the gyro rates and corrects them with proportional-integral feedback from
 * the accelerometer and, when available, the magnetometer. The Euler outputs are in radians.
 */
class MahonyAHRS
{
	public	float		sampleFreq = 512.0f;         // sample frequency in Hz
	public	float		q0 = 1, q1 = 0, q2 = 0, q3 = 0;          // quaternion elements representing the estimated orientation
	public	float		twoKp;            // 2 * proportional gain (Kp)
	public	float		twoKi;            // 2 * integral gain (Ki)
	float		integralFBx = 0.0f, integralFBy = 0.0f, integralFBz = 0.0f;    // integral error terms scaled by Ki

	/**
	 * Both gains are stored doubled because the error terms below are computed as half vectors.
	 */
	MahonyAHRS(float _sampleFreq, float _Kp, float _Ki)
	{
		this.sampleFreq = _sampleFreq;
		this.twoKp = 2.0f * _Kp; // 2 * proportional gain (Kp)
		this.twoKi = 2.0f * _Ki; // 2 * integral gain (Ki)
	}

	void EulerAnglesOld1(float [] YPR)
	{
		float RotXLR = (float)Math.atan2(2 * (q1 * q2 + q0 * q3), q0 * q0 + q1 * q1 - q2 * q2 - q3 * q3);
		float RotYFB = (float)-Math.asin(2 * (q1 * q3 - q0 * q2));
		float RotZUD = (float)Math.atan2(2 * (q0 * q1 + q2 * q3), q0 * q0 - q1 * q1 - q2 * q2 + q3 * q3);
		RotXLR = -RotXLR;
		YPR[0] = RotXLR;
		YPR[1] = -RotZUD;
		YPR[2] = RotYFB;
	}
	void EulerAnglesOld2(float [] YPR)
	{
		// Swap the q1 and q2 components
		float q0 = this.q0;
		float q1 = this.q2;
		float q2 = this.q1;
		float q3 = this.q3;
		float ThetaX = (float)Math.atan2(2*(q0*q1 + q2*q3), 1 - 2*(q1*q1 + q2*q2));
		float ThetaY = (float)Math.asin(2*(q0*q2 - q1*q3));
		float ThetaZ = (float)Math.atan2(2*(q0*q3 + q1*q2), 1 - 2*(q2*q2 + q3*q3));
		ThetaY = -ThetaY;
		ThetaZ = -ThetaZ;
		YPR[0] = ThetaZ;
		YPR[1] = ThetaY;
		YPR[2] = ThetaX;
	}
	void EulerAnglesOld3(float [] YPR)
	{
		// Swap the q1 and q2 components
		float q0 = this.q0;
		float q1 = this.q2;
		float q2 = this.q1;
		float q3 = this.q3;
		float RotXLR = (float)Math.atan2(2 * (q1 * q2 + q0 * q3), q0 * q0 + q1 * q1 - q2 * q2 - q3 * q3);
		float RotYFB = (float)-Math.asin(2 * (q1 * q3 - q0 * q2));
		float RotZUD = (float)Math.atan2(2 * (q0 * q1 + q2 * q3), q0 * q0 - q1 * q1 - q2 * q2 + q3 * q3);
		YPR[0] = RotXLR;
		YPR[1] = RotYFB;
		YPR[2] = RotZUD;
	}
	/**
	 * Writes yaw, pitch and roll in radians into YPR[0..2], so YPR needs at least three elements.
	 */
	void EulerAngles(float [] YPR)
	{
		boolean UseSimple = true;
		float Y, P, R;
		if (UseSimple)
		{
			float NormSq = (q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
			// Scaling by 2/|q|^2 keeps the rotation matrix valid for a quaternion that is not unit
			// length. An all-zero quaternion gives s = 0, which yields the identity matrix and
			// zero angles.
			float s = (NormSq == 0.0f) ? 0.0f : (2.0f / NormSq);
		 
			float wx = q0 * s * q1; 
			float wy = q0 * s * q2; 
			float wz = q0 * s * q3;
			float xx = q1 * s * q1; 
			float xy = q1 * s * q2; 
			float xz = q1 * s * q3;
			float yy = q2 * s * q2; 
			float yz = q2 * s * q3; 
			float zz = q3 * s * q3;

			float r00 = 1 - (yy + zz), r01 = xy - wz, r02 = xz + wy;
			float r10 = xy + wz, r11 = 1 - (xx + zz), r12 = yz - wx;
			float r20 = xz - wy, r21 = yz + wx, r22 = 1 - (xx + yy);

			Y = (float)Math.atan2( r01, r11);
			// Math.asin returns NaN if rounding pushes |r21| past 1.
			P = (float)Math.asin(-r21);
			R = (float)Math.atan2(-r20, r22);
		}
		else
		{
			float q1q1 = q1 * q1;
			float q2q2 = q2 * q2;
			float q3q3 = q3 * q3;
		 
			float q0q1 = q0 * q1;
			float q0q2 = q0 * q2;
			float q0q3 = q0 * q3;
			float q1q2 = q1 * q2;
			float q1q3 = q1 * q3;
			float q2q3 = q2 * q3;
	 		float r00 = 1 - 2 * ( q2q2 + q3q3 );
			float r01 = 2 * (q1q2 - q0q3);
			float r02 = 2 * (q1q3 + q0q2);
	 
			float r10 = 2 * (q1q2 + q0q3);
			float r11 = 1 - 2 * ( q1q1 + q3q3 );
			float r12 = 2 * (q2q3 - q0q1);
	 
			float r20 = 2 * (q1q3 - q0q2);
			float r21 = 2 * (q2q3 + q0q1);
			float r22 = 1 - 2 * ( q1q1 + q2q2 );

			Y = (float)Math.atan2( r10, r11);
			P = (float)Math.asin(-r12);
			R = (float)Math.atan2(-r02, r22);
		}
		YPR[0] = Y;
		YPR[1] = P;
		YPR[2] = R;
	}

	void	EulerFromXXX()
	{
	}
	/**
	 * This uses a different axis assignment from EulerAngles, so the two outputs are not
	 * interchangeable.
	 */
	void	EulerAnglesEx(float [] YPR)
	{
		float Yaw = (float)Math.atan2(2*(q0*q2 - q1*q3), 1 - 2*(q2*q2 + q3*q3));
		float Pitch = (float)Math.asin(2*(q0*q3 + q1*q2));
		float Roll = (float)Math.atan2(2*(q0*q1 - q2*q3), 1 - 2*(q1*q1 + q3*q3));

		YPR[0] = Yaw;
		YPR[1] = Pitch;
		YPR[2] = Roll;
	}

	void MahonyAHRSupdate(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz)
	{
		float recipNorm;
		float q0q0, q0q1, q0q2, q0q3, q1q1, q1q2, q1q3, q2q2, q2q3, q3q3;
		float hx, hy, bx, bz;
		float halfvx, halfvy, halfvz, halfwx, halfwy, halfwz;
		float halfex, halfey, halfez;
		float qa, qb, qc;

		// An all-zero magnetometer reading cannot be normalised, so this falls back to the gyro
		// and accelerometer update.
		if (mx == 0.0f && my == 0.0f && mz == 0.0f)
		{
			MahonyAHRSupdateIMU(gx, gy, gz, ax, ay, az);
			return;
		}

		// Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
		if (ax != 0.0f || ay != 0.0f || az != 0.0f)
		{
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
			q0q0 = q0 * q0;
			q0q1 = q0 * q1;
			q0q2 = q0 * q2;
			q0q3 = q0 * q3;
			q1q1 = q1 * q1;
			q1q2 = q1 * q2;
			q1q3 = q1 * q3;
			q2q2 = q2 * q2;
			q2q3 = q2 * q3;
			q3q3 = q3 * q3;

			// Reference direction of Earth's magnetic field
			hx = 2.0f * (mx * (0.5f - q2q2 - q3q3) + my * (q1q2 - q0q3) + mz * (q1q3 + q0q2));
			hy = 2.0f * (mx * (q1q2 + q0q3) + my * (0.5f - q1q1 - q3q3) + mz * (q2q3 - q0q1));
			// The reference field is flattened to (bx, 0, bz) in the earth frame, so only its
			// horizontal magnitude and vertical part are used.
			bx = (float)Math.sqrt(hx * hx + hy * hy);
			bz = 2.0f * (mx * (q1q3 - q0q2) + my * (q2q3 + q0q1) + mz * (0.5f - q1q1 - q2q2));

			// Estimated direction of gravity and magnetic field
			halfvx = q1q3 - q0q2;
			halfvy = q0q1 + q2q3;
			halfvz = q0q0 - 0.5f + q3q3;
			halfwx = bx * (0.5f - q2q2 - q3q3) + bz * (q1q3 - q0q2);
			halfwy = bx * (q1q2 - q0q3) + bz * (q0q1 + q2q3);
			halfwz = bx * (q0q2 + q1q3) + bz * (0.5f - q1q1 - q2q2);

			// Error is sum of cross product between estimated direction and measured direction of field vectors
			halfex = (ay * halfvz - az * halfvy) + (my * halfwz - mz * halfwy);
			halfey = (az * halfvx - ax * halfvz) + (mz * halfwx - mx * halfwz);
			halfez = (ax * halfvy - ay * halfvx) + (mx * halfwy - my * halfwx);

			// Compute and apply integral feedback if enabled
			if (twoKi > 0.0f)
			{
				// The integral persists across calls and is shared with MahonyAHRSupdateIMU.
				// Example: twoKi 0.2, error 0.1 and 512 Hz add about 0.000039 per call.
				integralFBx += twoKi * halfex * (1.0f / sampleFreq); // integral error scaled by Ki
				integralFBy += twoKi * halfey * (1.0f / sampleFreq);
				integralFBz += twoKi * halfez * (1.0f / sampleFreq);
				gx += integralFBx; // apply integral feedback
				gy += integralFBy;
				gz += integralFBz;
			}
			else
			{
				integralFBx = 0.0f; // prevent integral windup
				integralFBy = 0.0f;
				integralFBz = 0.0f;
			}

			// Apply proportional feedback
			gx += twoKp * halfex;
			gy += twoKp * halfey;
			gz += twoKp * halfez;
		}

		// Integrate rate of change of quaternion
		gx *= (0.5f * (1.0f / sampleFreq)); // pre-multiply common factors
		gy *= (0.5f * (1.0f / sampleFreq));
		gz *= (0.5f * (1.0f / sampleFreq));
		// q0..q2 are overwritten one after another, so their old values are kept here. q3 changes
		// last and needs no copy.
		qa = q0;
		qb = q1;
		qc = q2;
		q0 += (-qb * gx - qc * gy - q3 * gz);
		q1 += (qa * gx + qc * gz - q3 * gy);
		q2 += (qa * gy - qb * gz + q3 * gx);
		q3 += (qa * gz + qb * gy - qc * gx);

		// Normalise quaternion
		recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
		q0 *= recipNorm;
		q1 *= recipNorm;
		q2 *= recipNorm;
		q3 *= recipNorm;
	}

	void MahonyAHRSupdateIMU(float gx, float gy, float gz, float ax, float ay, float az)
	{
		float recipNorm;
		float halfvx, halfvy, halfvz;
		float halfex, halfey, halfez;
		float qa, qb, qc;

		// Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
		if (ax != 0.0f || ay != 0.0f || az != 0.0f)
		{
			// Normalise accelerometer measurement
			recipNorm = invSqrt(ax * ax + ay * ay + az * az);
			ax *= recipNorm;
			ay *= recipNorm;
			az *= recipNorm;

			// Estimated direction of gravity
			halfvx = q1 * q3 - q0 * q2;
			halfvy = q0 * q1 + q2 * q3;
			halfvz = q0 * q0 - 0.5f + q3 * q3;

			// Error is sum of cross product between estimated and measured direction of gravity
			halfex = (ay * halfvz - az * halfvy);
			halfey = (az * halfvx - ax * halfvz);
			halfez = (ax * halfvy - ay * halfvx);

			// Compute and apply integral feedback if enabled
			if (twoKi > 0.0f)
			{
				integralFBx += twoKi * halfex * (1.0f / sampleFreq); // integral error scaled by Ki
				integralFBy += twoKi * halfey * (1.0f / sampleFreq);
				integralFBz += twoKi * halfez * (1.0f / sampleFreq);
				gx += integralFBx; // apply integral feedback
				gy += integralFBy;
				gz += integralFBz;
			}
			else
			{
				integralFBx = 0.0f; // prevent integral windup
				integralFBy = 0.0f;
				integralFBz = 0.0f;
			}

			// Apply proportional feedback
			gx += twoKp * halfex;
			gy += twoKp * halfey;
			gz += twoKp * halfez;
		}

		// Integrate rate of change of quaternion
		gx *= (0.5f * (1.0f / sampleFreq)); // pre-multiply common factors
		gy *= (0.5f * (1.0f / sampleFreq));
		gz *= (0.5f * (1.0f / sampleFreq));
		qa = q0;
		qb = q1;
		qc = q2;
		q0 += (-qb * gx - qc * gy - q3 * gz);
		q1 += (qa * gx + qc * gz - q3 * gy);
		q2 += (qa * gy - qb * gz + q3 * gx);
		q3 += (qa * gz + qb * gy - qc * gx);

		// normalise quaternion
		recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
		q0 *= recipNorm;
		q1 *= recipNorm;
		q2 *= recipNorm;
		q3 *= recipNorm;
	}

	// Fast inverse square root approximation (one Newton iteration)
	float invSqrt(float x)
	{
		// For positive x, one Newton step on the bit-level estimate keeps the relative error near
		// 0.2%. The sign bit is 0 for such x, so >>> acts as a plain halving shift.
		float halfx = 0.5f * x;
		float y = x;
		int i = Float.floatToIntBits(y);
		i = 0x5f3759df - (i >>> 1);
		y = Float.intBitsToFloat(i);
		y = y * (1.5f - (halfx * y * y));
		return y;
	}
}
