package com.symeren.rel4dmt_pri_2pm;

class PhyMath
{
	/**
	 * Wraps into [-pi, pi], e.g. 1.5*pi gives -0.5*pi.
	 */
	static double NormalizeRads(double Rads)
	{
		return Math.IEEEremainder(Rads, 2 * Math.PI);
	}
	/**
	 * Wraps into [-180, 180], e.g. 190 gives -170.
	 */
	static double NormalizeDegs(double Degs)
	{
		return Math.IEEEremainder(Degs, 360);
	}
}
