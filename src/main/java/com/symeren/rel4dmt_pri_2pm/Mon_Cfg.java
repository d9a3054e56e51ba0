package com.symeren.rel4dmt_pri_2pm;

/**
 * Motion device configuration, sent to the device as four values (Mon_Dev.Cfg_Set).
 */
class Mon_Cfg {
	/**
	 * Report intervals in ms. Kept ascending, since MyExecutor binary-searches it for its initial
	 * 200.
	 */
	static final int[] ReportMsMils = {40, 100, 200, 500, 1000};
	/**
	 * The two supported rates in samples per second, indexed by Values[1].
	 */
	static final float[] SamplingFreqs = {10, 25};

	/**
	 * Values[1] indexes SamplingFreqs and starts at 25 per second (MonRecx.StdDps).
	 */
	final int[] Values = {0, 1, 0, 0};
}
