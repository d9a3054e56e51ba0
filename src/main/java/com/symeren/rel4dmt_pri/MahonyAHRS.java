package com.symeren.rel4dmt_pri;

/**
 * Mahony complementary filter. Gyro rates are integrated into a unit quaternion, and the
 * accelerometer (plus the magnetometer when present) pulls the estimate back through proportional
 * and integral feedback. Gyro rates must be in radians per second for the angles read back to be
 * in radians.
 */
class MahonyAHRS {
    public float sampleFreq;    // sample frequency in Hz
    public float twoKp ;          // 2 * proportional gain (Kp)
    public float twoKi ;          // 2 * integral gain (Ki)
    public float q0, q1, q2, q3;    // quaternion of sensor frame relative to auxiliary frame
    /**
     * These accumulate only while twoKi is positive. Any feedback step with twoKi at or below zero
     * resets them to zero.
     */
    float integralFBx, integralFBy, integralFBz; // integral error terms scaled by Ki

    /**
     * The quaternion starts as identity, so every Euler read before the first update returns 0, 0,
     * 0.
     */
    MahonyAHRS(float _sampleFreq, float _Kp, float _Ki)
    {
        sampleFreq = 512.0f;
        q0 = 1.0f; q1 = 0.0f; q2 = 0.0f; q3 = 0.0f;
        integralFBx = 0.0f; integralFBy = 0.0f; integralFBz = 0.0f;
        sampleFreq = _sampleFreq;
        twoKp = 2.0f * _Kp;
        twoKi = 2.0f * _Ki;
    }

    void EulerAnglesOld1(float[] YPR)
    {
        float Yaw, Pitch, Roll, Tmp;
        Yaw = (float)Math.atan2(2 * (q1*q2 + q0*q3), q0*q0+q1*q1-q2*q2-q3*q3);
        // Math.asin returns NaN if rounding pushes its argument past ±1. Pitch is limited to ±π/2,
        // while yaw and roll span ±π.
        Pitch = -(float)Math.asin(2 * (q1*q3 - q0*q2));
        Roll = (float)Math.atan2(2 * (q0*q1 + q2*q3), q0*q0-q1*q1-q2*q2+q3*q3);
        Yaw = -(float)Yaw;
        // Swap pitch and roll, negating the new pitch
        Tmp = Pitch;
        Pitch = (float)-Roll;
        Roll = (float)Tmp;

        YPR[0] = Yaw;
        YPR[1] = Pitch;
        YPR[2] = Roll;
    }
    void EulerAnglesOld2(float[] YPR)
    {
        float Yaw, Pitch, Roll;
        // Axis order with q1 and q2 exchanged
        float q0 = this.q0;
        // These locals shadow the fields, so the standard formulas below run with the second and
        // third components exchanged. The fields themselves are left unchanged.
        float q1 = this.q2;
        float q2 = this.q1;
        float q3 = this.q3;
        Roll  = (float)Math.atan2(2 * (q0*q1 + q2*q3) , (1 - 2 * (q1*q1 + q2*q2))); //横滚角：-pi----pi
        Pitch = (float)Math.asin(2 * (q0*q2 - q1*q3));                   //俯仰角：-pi/2---pi/2
        Yaw   = (float)Math.atan2(2 * (q0*q3 + q1*q2) , (1 - 2 * (q2*q2 + q3*q3))); //航向角：-pi---pi
        Yaw = -(float)Yaw;
        Pitch = -(float)Pitch;

        YPR[0] = Yaw;
        YPR[1] = Pitch;
        YPR[2] = Roll;
    }

    void EulerAnglesOld3(float[] YPR)
    {
        float Yaw, Pitch, Roll;
        // Axis order with q1 and q2 exchanged
        float q0 = this.q0;
        float q1 = this.q2;
        float q2 = this.q1;
        float q3 = this.q3;
        Yaw = (float)Math.atan2(2 * (q1*q2 + q0*q3), q0*q0+q1*q1-q2*q2-q3*q3);
        Pitch = -(float)Math.asin(2 * (q1*q3 - q0*q2));
        Roll = (float)Math.atan2(2 * (q0*q1 + q2*q3), q0*q0-q1*q1-q2*q2+q3*q3);

        YPR[0] = Yaw;
        YPR[1] = Pitch;
        YPR[2] = Roll;
    }

    void EulerAngles(float[] YPR)
    {
        float Y, P, R;
        final boolean UseSimple = true;
        float qw, qx, qy, qz;    // quat 系数的简写形式
        qw = q0;
        qx = q1;
        qy = q2;
        qz = q3;


        if(UseSimple)
        {
            float n, s;  // squared norm and scale factor
            float xx, xy, xz;
            float yy, yz, zz;
            float zw, xw, yw;
            // Use parametric rotation metrix

            n = (qw * qw + qx * qx + qy * qy + qz * qz);
            // Scaling by 2/n still gives a pure rotation matrix for a non-unit quaternion. After
            // each update n is 1, so s is 2. An all-zero quaternion gives s = 0, which makes the
            // matrix identity and all three angles 0 instead of NaN.
            s = (n == 0 ? 0 : 2 / n);
            xw = qw * s * qx;    yw = qw * s * qy;    zw = qw * s * qz;
            xx = qx * s * qx;    xy = qx * s * qy;    xz = qx * s * qz;
            yy = qy * s * qy;    yz = qy * s * qz;    zz = qz * s * qz;

            {
                float x0, x10, x20;
                float x01, x1, x21;
                float x02, x12, x2;
                x0 = 1 - (yy + zz);    x01 = xy - zw;      x02 = xz + yw;
                x10 = xy + zw;        x1 = 1 - (xx + zz);  x12 = yz - xw;
                x20 = xz - yw;        x21 = yz + xw;      x2 = 1 - (xx + yy);
                Y = (float)Math.atan2(x01, x1);
                // With q = (1, 0, 0, 0) every off-diagonal entry is 0, so Y, P and R are all 0. P
                // is limited to ±π/2.
                P = (float)Math.asin(-x21);
                R = (float)Math.atan2(-x20, x2);
            }
        }
        else
        {
            float x2, y2, z2;
            float xy, xz, yz;
            float wx, wy, wz;
            float xx10, xy10, xz10;
            float yx10, yy10, yz10;
            float zx10, zy10, zz10;

            x2 = qx * qx;	xy = qx * qy;   wx = qw * qx;
            y2 = qy * qy;	xz = qx * qz;   wy = qw * qy;
            z2 = qz * qz;	yz = qy * qz;   wz = qw * qz;

            xx10 = 1 - 2 * (y2 + z2);    xy10 = 2 * (xy - wz);    xz10 = 2 * (xz + wy);
            yx10 = 2 * (xy + wz);        yy10 = 1 - 2 * (x2 + z2);    yz10 = 2 * (yz - wx);
            zx10 = 2 * (xz - wy);        zy10 = 2 * (yz + wx);    zz10 = 1 - 2 * (x2 + y2);

            Y = (float)Math.atan2(yx10, yy10);

            P = (float)Math.asin(-yz10);

            R = (float)Math.atan2(-xz10, zz10);
        }

        YPR[0] = Y;
        YPR[1] = P;
        YPR[2] = R;
    }



    void EulerFromXXX( )
    {
    }

    void EulerAnglesEx(float[] YPR)
    {
        float p, y, r;

        // This variant uses a different axis order. The asin term, limited to ±π/2, is returned in
        // slot 1 as pitch.
        y = (float)Math.atan2(2 * (q0 * q2 - q1 * q3), 1 - 2 * (q2 * q2 + q3 * q3));

        p = (float)Math.asin(2 * (q0 * q3 + q1 * q2));

        r = (float)Math.atan2(2 * (q0 * q1 - q2 * q3), 1 - 2 * (q1 * q1 + q3 * q3));

        YPR[0] = y;
        YPR[1] = p;
        YPR[2] = r;
    }

    void MahonyAHRSupdate(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz) {
        float recipNorm;
        //auxiliary variables to reduce number of repeated operations
        float q0q0 , q0q1 , q0q2 , q0q3 , q1q1 , q1q2 , q1q3 , q2q2 , q2q3 , q3q3;
        float hx, hy, bx, bz;
        float halfvx, halfvy, halfvz, halfwx, halfwy, halfwz;
        float halfex, halfey, halfez;
        float qa, qb, qc;

        // Use IMU algorithm if magnetometer measurement invalid (avoids NaN in magnetometer normalisation)
        if((mx == 0.0f) && (my == 0.0f) && (mz == 0.0f)) {
            MahonyAHRSupdateIMU(gx, gy, gz, ax, ay, az);
            return;
        }

        // Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
        if((ax != 0.0f) || (ay != 0.0f) || (az != 0.0f)) {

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
            if(twoKi > 0.0f) {
                integralFBx += twoKi * halfex * (1.0f / sampleFreq);    // integral error scaled by Ki
                integralFBy += twoKi * halfey * (1.0f / sampleFreq);
                integralFBz += twoKi * halfez * (1.0f / sampleFreq);
                gx += integralFBx;    // apply integral feedback
                gy += integralFBy;
                gz += integralFBz;
            }
            else {
                integralFBx = 0.0f;    // prevent integral windup
                integralFBy = 0.0f;
                integralFBz = 0.0f;
            }

            // Apply proportional feedback
            gx += twoKp * halfex;
            gy += twoKp * halfey;
            gz += twoKp * halfez;
        }

        //Integrate rate of change of quaternion
        gx *= (0.5f * (1.0f / sampleFreq));        // pre-multiply common factors
        gy *= (0.5f * (1.0f / sampleFreq));
        gz *= (0.5f * (1.0f / sampleFreq));
        // The old q0, q1 and q2 are kept so each new component uses the pre-step quaternion. q3
        // needs no copy because it is updated last.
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

    /**
     * Same filter without the magnetometer. Only gravity corrects the estimate, so rotation about
     * the gravity axis is driven by the gyro alone.
     */
    void MahonyAHRSupdateIMU(float gx, float gy, float gz, float ax, float ay, float az) {
        float recipNorm;
        float halfvx, halfvy, halfvz;
        float halfex, halfey, halfez;
        float qa, qb, qc;

        // Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
        if((ax != 0.0f) || (ay != 0.0f) || (az != 0.0f)) {

            // Normalise accelerometer measurement
            recipNorm = invSqrt(ax * ax + ay * ay + az * az);
            ax *= recipNorm;
            ay *= recipNorm;
            az *= recipNorm;

            // Estimated direction of gravity and vector perpendicular to magnetic flux
            halfvx = q1 * q3 - q0 * q2;
            halfvy = q0 * q1 + q2 * q3;
            halfvz = q0 * q0 - 0.5f + q3 * q3;

            // Error is sum of cross product between estimated and measured direction of gravity
            halfex = (ay * halfvz - az * halfvy);
            halfey = (az * halfvx - ax * halfvz);
            halfez = (ax * halfvy - ay * halfvx);

            // Compute and apply integral feedback if enabled
            if(twoKi > 0.0f) {
                integralFBx += twoKi * halfex * (1.0f / sampleFreq);    // integral error scaled by Ki
                integralFBy += twoKi * halfey * (1.0f / sampleFreq);
                integralFBz += twoKi * halfez * (1.0f / sampleFreq);
                gx += integralFBx;    // apply integral feedback
                gy += integralFBy;
                gz += integralFBz;
            }
            else {
                integralFBx = 0.0f;    // prevent integral windup
                integralFBy = 0.0f;
                integralFBz = 0.0f;
            }

            // Apply proportional feedback
            gx += twoKp * halfex;
            gy += twoKp * halfey;
            gz += twoKp * halfez;
        }

        //Integrate rate of change of quaternion
        gx *= (0.5f * (1.0f / sampleFreq));        // pre-multiply common factors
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

    // Fast inverse square root with one Newton iteration
    float invSqrt(float x) {
        float y, tmp;
        tmp=x;
        float xhalf = 0.5f *tmp;
        // The result is refined by one Newton step at the return, leaving a relative error below
        // about 0.2%. The input must be positive and non-zero for a usable result.
        y = Float.intBitsToFloat(0x5f3759df - (Float.floatToIntBits(tmp)>>>1)) ;

        return y*(1.5f - xhalf*y*y);
    }
}
