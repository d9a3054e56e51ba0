/*
 * Shared constants for EMG: a unit string, a 36000-second limit and a default hold time.
 */
package com.symeren.rel4dmt_pri;

class AEmg
{



	static final String UnitStr="\u33b6";
	static final int MaxSeconds=10*60*60;
	static final int ExerDefaultHoldTime=10;



}
