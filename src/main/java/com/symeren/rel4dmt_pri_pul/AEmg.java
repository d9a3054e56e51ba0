/*
 * Shared EMG constants: the unit string, a cap of 36000 seconds (ten hours) and a default exercise
 * hold time of 10.
 */
package com.symeren.rel4dmt_pri_pul;

class AEmg
{
	static final String UnitStr = "\u33b6";

	static final int MaxSeconds = 10 * 3600;

	static final int ExerDefaultHoldTime = 10;
}
