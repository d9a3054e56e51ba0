package com.symeren.rel4dmt_pri_2pm;

/**
 * Constants: unit text, a 36000-second limit, and default hold time.
 */
class AEmg
{
	static final String UnitStr = "㎶";
	static final int MaxSeconds = 3600 * 10;
	static final int ExerDefaultHoldTime = 10;
}
