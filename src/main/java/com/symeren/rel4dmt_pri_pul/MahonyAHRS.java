package com.symeren.rel4dmt_pri_pul;

/**
 * Mahony complementary filter that fuses gyro rates with accelerometer and, optionally,
 * magnetometer directions into the orientation quaternion q0..q3. Each update advances by a fixed
 * step of 1/sampleFreq, so it must be called at that rate; at 512 Hz one step is about 1.95 ms.
 */
class MahonyAHRS {
    //---------------------------------------------------------------------------------------------------
    // Variable definitions
    public float sampleFreq = 512.0f;		// sample frequency in Hz	512 sample in 1 second

    /**
     * Starts at the identity rotation; every update rescales it back to unit length.
     */
    public float q0 = 1.0f;
    public float q1 = 0.0f;
    public float q2 = 0.0f;
    public float q3 = 0.0f;		// quaternion of sensor frame relative to auxiliary frame

    /**
     * Carried across calls and cleared only while twoKi is zero or negative.
     */
    float integralFBx = 0.0f;
    float integralFBy = 0.0f;
    float integralFBz = 0.0f;	// integral error terms scaled by Ki

    public float twoKp;			// 2 * proportional gain (Kp)
    public float twoKi;			// 2 * integral gain (Ki)

    //---------------------------------------------------------------------------------------------------
    // Function declarations

    MahonyAHRS(float _sampleFreq, float _Kp, float _Ki) {
        sampleFreq = _sampleFreq;
        // Gains are stored doubled because the error terms are half-vectors, so twoKp * halfe
        // equals Kp * e; Kp = 0.5 gives twoKp = 1.0.
        twoKp = 2.0f * _Kp;            // 2 * proportional gain (Kp)
        twoKi = 2.0f * _Ki;            // 2 * integral gain (Ki)
    }

    /**
     * Writes yaw, pitch and roll in radians to YPR[0..2], so YPR needs at least three elements.
     * The Z-Y-X angles are remapped: yaw is negated, pitch takes the negated roll and roll takes
     * the pitch.
     */
    void EulerAnglesOld1(float[] YPR) {
        float y = (float) Math.atan2(2.0f * (q1 * q2 + q0 * q3), q0 * q0 + q1 * q1 - q2 * q2 - q3 * q3);
        float p = -(float) Math.asin(2.0f * (q1 * q3 - q0 * q2));
        float r = (float) Math.atan2(2.0f * (q0 * q1 + q2 * q3), q0 * q0 - q1 * q1 - q2 * q2 + q3 * q3);
        y = -y;
        float t = p;
        p = -r;
        r = t;
        YPR[0] = y;
        YPR[1] = p;
        YPR[2] = r;
    }

    void EulerAnglesOld2(float[] YPR) {
        // q1 and q2 are swapped
        float q0 = this.q0;
        float q1 = this.q2;
        float q2 = this.q1;
        float q3 = this.q3;

        // It's Y-X-Z
        float r = (float) Math.atan2(2.0f * (q0 * q1 + q2 * q3), 1.0f - 2.0f * (q1 * q1 + q2 * q2));
        float p = (float) Math.asin(2.0f * (q0 * q2 - q1 * q3));
        float y = (float) Math.atan2(2.0f * (q0 * q3 + q1 * q2), 1.0f - 2.0f * (q2 * q2 + q3 * q3));

        // Pitch and yaw are negated after the Y-X-Z extraction; roll keeps its sign.
        p = -p;
        y = -y;

        YPR[0] = y;
        YPR[1] = p;
        YPR[2] = r;
    }

    /**
     * Same Z-Y-X formulas as EulerAnglesOld1, but on the q1/q2-swapped quaternion and without any
     * remapping of signs.
     */
    void EulerAnglesOld3(float[] YPR) {
        // q1 and q2 are swapped
        float q0 = this.q0;
        float q1 = this.q2;
        float q2 = this.q1;
        float q3 = this.q3;
        float y = (float) Math.atan2(2.0f * (q1 * q2 + q0 * q3), q0 * q0 + q1 * q1 - q2 * q2 - q3 * q3);
        float p = -(float) Math.asin(2.0f * (q1 * q3 - q0 * q2));
        float r = (float) Math.atan2(2.0f * (q0 * q1 + q2 * q3), q0 * q0 - q1 * q1 - q2 * q2 + q3 * q3);
        YPR[0] = y;
        YPR[1] = p;
        YPR[2] = r;
    }

    void EulerAngles(float[] YPR) {
        boolean UseSimple = true;
        float Y;
        float P;
        float R;
        if (UseSimple) {
            // Scaling by 2/n folds normalisation into the matrix, so a quaternion that is not unit
            // length still gives a pure rotation. A zero quaternion gives f = 0, the identity
            // matrix and all-zero angles.
            float n = (q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
            float f;
            if (n == 0) {
                f = 0;
            } else {
                f = 2.0f / n;
            }
            float x, y, z, w;
            w = q0;
            x = q1;
            y = q2;
            z = q3;

            float wx = w * f * x;
            float wy = w * f * y;
            float wz = w * f * z;
            float xx = x * f * x;
            float xy = x * f * y;
            float xz = x * f * z;
            float yy = y * f * y;
            float yz = y * f * z;
            float zz = z * f * z;

            float m00 = 1.0f - (yy + zz);
            float m01 = xy - wz;
            float m02 = xz + wy;
            float m10 = xy + wz;
            float m11 = 1.0f - (xx + zz);
            float m12 = yz - wx;
            float m20 = xz - wy;
            float m21 = yz + wx;
            float m22 = 1.0f - (xx + yy);

            // Pitch from asin lies in [-pi/2, pi/2]; yaw and roll from atan2 lie in [-pi, pi].
            Y = (float) Math.atan2(m01, m11);
            P = (float) Math.asin(-m21);
            R = (float) Math.atan2(-m20, m22);
        } else {
            float x2 = (q1 * q1);
            float y2 = (q2 * q2);
            float z2 = (q3 * q3);
            float xy = (q1 * q2);
            float xz = (q1 * q3);
            float yz = (q2 * q3);
            float wx = (q0 * q1);
            float wy = (q0 * q2);
            float wz = (q0 * q3);

            float m00 = 1.0f - 2.0f * (y2 + z2);
            float m01 = 2.0f * (xy - wz);
            float m02 = 2.0f * (xz + wy);
            float m10 = 2.0f * (xy + wz);
            float m11 = 1.0f - 2.0f * (x2 + z2);
            float m12 = 2.0f * (yz - wx);
            float m20 = 2.0f * (xz - wy);
            float m21 = 2.0f * (yz + wx);
            float m22 = 1.0f - 2.0f * (x2 + y2);

            Y = (float) Math.atan2(m10, m11);
            P = (float) Math.asin(-m12);
            R = (float) Math.atan2(-m02, m22);
        }
        YPR[0] = Y;
        YPR[1] = P;
        YPR[2] = R;
    }

    void EulerFromXXX() {
    }

    /**
     * Different axis order: pitch comes from the q0q3 + q1q2 term, and yaw and roll come from
     * atan2, all in radians.
     */
    void EulerAnglesEx(float[] YPR) {
        float y = (float) Math.atan2(2.0f * (q0 * q2 - q1 * q3), 1.0f - 2.0f * (q2 * q2 + q3 * q3));
        float p = (float) Math.asin(2.0f * (q0 * q3 + q1 * q2));
        float r = (float) Math.atan2(2.0f * (q0 * q1 - q2 * q3), 1.0f - 2.0f * (q1 * q1 + q3 * q3));

        YPR[0] = y;    // this is yaw
        YPR[1] = p;
        YPR[2] = r;
    }

    //---------------------------------------------------------------------------------------------------
// AHRS algorithm update, using gyroscope, accelerometer and magnetometer data.
    void MahonyAHRSupdate(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz) {
        // Gyro rates must be in rad/s. Accelerometer and magnetometer only need a consistent
        // scale, since both are normalised. An all-zero magnetometer falls back to the IMU update;
        // an all-zero accelerometer skips all feedback and integrates the gyro alone.
        float recipNorm;
        float q0q0, q0q1, q0q2, q0q3, q1q1, q1q2, q1q3, q2q2, q2q3, q3q3;
        float hx, hy, bx, bz;
        float halfvx, halfvy, halfvz, halfwx, halfwy, halfwz;
        float halfex, halfey, halfez;
        float qa, qb, qc;

        // Use MahonyAHRSupdateIMU() if magnetometer measurement invalid (avoids NaN in magnetometer normalisation)
        if ((mx == 0.0f) && (my == 0.0f) && (mz == 0.0f)) {
            MahonyAHRSupdateIMU(gx, gy, gz, ax, ay, az);
            return; // Tag note: If no mag data, Success, but without yaw.
        }

        // Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
        if ((ax != 0.0f) || (ay != 0.0f) || (az != 0.0f)) {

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
            // The measured field is rotated into the earth frame and its horizontal part folded
            // onto x, so the reference (bx, 0, bz) corrects heading without depending on local
            // declination.
            bx = (float) Math.sqrt(hx * hx + hy * hy);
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
            if (twoKi > 0.0f) {
                integralFBx += twoKi * halfex * (1.0f / sampleFreq);    // integral error scaled by Ki
                integralFBy += twoKi * halfey * (1.0f / sampleFreq);
                integralFBz += twoKi * halfez * (1.0f / sampleFreq);
                gx += integralFBx;    // apply integral feedback
                gy += integralFBy;
                gz += integralFBz;
            } else {
                // Clearing here means that a gain set to zero at run time drops any accumulated
                // bias at once.
                integralFBx = 0.0f;    // prevent integral windup
                integralFBy = 0.0f;
                integralFBz = 0.0f;
            }

            // Apply proportional feedback
            gx += twoKp * halfex;
            gy += twoKp * halfey;
            gz += twoKp * halfez;
        }

        // Integrate rate of change of quaternion
        gx *= (0.5f * (1.0f / sampleFreq));        // pre-multiply common factors
        gy *= (0.5f * (1.0f / sampleFreq));
        gz *= (0.5f * (1.0f / sampleFreq));
        // The old q0..q2 are kept because each is overwritten before later lines read it; q3 is
        // updated last, so its old value is still in place.
        qa = q0;
        qb = q1;
        qc = q2;
        q0 += (-qb * gx - qc * gy - q3 * gz);
        q1 += (qa * gx + qc * gz - q3 * gy);
        q2 += (qa * gy - qb * gz + q3 * gx);
        q3 += (qa * gz + qb * gy - qc * gx);

        // Normalise quaternion
        recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        // The first-order step slightly lengthens the quaternion, so it is rescaled on every call
        // to stay a unit rotation.
        q0 *= recipNorm;
        q1 *= recipNorm;
        q2 *= recipNorm;
        q3 *= recipNorm;
    }

    // IMU algorithm update
    void MahonyAHRSupdateIMU(float gx, float gy, float gz, float ax, float ay, float az) {
        // Same as the full update but with gravity as the only reference, so yaw is never
        // corrected and drifts with any gyro bias.
        float recipNorm;
        float halfvx, halfvy, halfvz;
        float halfex, halfey, halfez;
        float qa, qb, qc;

        // Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
        if ((ax != 0.0f) || (ay != 0.0f) || (az != 0.0f)) {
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
            if (twoKi > 0.0f) {
                integralFBx += twoKi * halfex * (1.0f / sampleFreq);    // integral error scaled by Ki
                integralFBy += twoKi * halfey * (1.0f / sampleFreq);
                integralFBz += twoKi * halfez * (1.0f / sampleFreq);
                gx += integralFBx;    // apply integral feedback
                gy += integralFBy;
                gz += integralFBz;
            } else {
                integralFBx = 0.0f;    // prevent integral windup
                integralFBy = 0.0f;
                integralFBz = 0.0f;
            }

            // Apply proportional feedback
            gx += twoKp * halfex;
            gy += twoKp * halfey;
            gz += twoKp * halfez;
        }

        // Integrate rate of change of quaternion
        gx *= (0.5f * (1.0f / sampleFreq));  // pre-multiply common factors
        gy *= (0.5f * (1.0f / sampleFreq));
        gz *= (0.5f * (1.0f / sampleFreq));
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

    //====================================================================================================
// Fast inverse square-root
    float invSqrt(float x) {
        // Approximates 1/sqrt(x) with a bit-level first guess and one Newton step, so normalised
        // vectors come out close to unit length, not exactly on it; x must be positive.
        float halfx = 0.5f * x;
        float y = x;
        {
            int i = Float.floatToIntBits(y);//同表述 int32_t i = *(int32_t*)&y;//取得表征x浮点值二进制数据
            i = 0x5f3759df - (i >>> 1);//是一个特殊值，表征浮点数正规化值的二进制数据范围，奇怪的是实际计算中没有乘RCP或者去掉正负号的步骤；
            y = Float.intBitsToFloat(i);//同表述 y = *(float*)&i; 重新浮点化赋值给y
            // 开根倒数倍增法的本质不过是牛顿法快速收缩的机制倒过来用而已~
            y = y * (1.5f - (halfx * y * y));
        }
        return y;
    }

}
