package com.symeren.rel4dmt_pri_2pm;

class Vec3
{
	/**
	 * Dot product of the first three components, summed in double.
	 */
	static double DotD(float[] a, float[] b)
	{
		return (double)a[0] * b[0] + (double)a[1] * b[1] + (double)a[2] * b[2];
	}
}
