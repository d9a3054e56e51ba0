/*
 * Shared constants for Pu2 data: a 10-hour cap, a default hold time, a 400 maximum and a unit
 * label.
 */
package com.symeren.rel4dmt_pri_2pm;

class APu2 {

	static final int MaxSeconds = 10 * 60 * 60;
	static final int ExerDefaultHoldTime = 10;
	static final int MaxValue = 400;
	static final String UnitStr = "\u339cHg";

}
