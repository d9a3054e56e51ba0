/*
 * Step codes for EmgExer: idle, checking samples, resting between repetitions.
 */
package com.symeren.rel4dmt_pri_2pm;

class EmgExStep
{
	final static int Nul = 0;
	final static int Run = 1;
	final static int Del = 2;
}
