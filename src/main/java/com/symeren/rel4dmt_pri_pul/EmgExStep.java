package com.symeren.rel4dmt_pri_pul;

/** 运动步骤-运行时 */
class EmgExStep {
	/**
	 * Values of EmgExer.mExStep. Del pauses detection for Cfg_Del seconds.
	 */
	static final int Nul=0; //状态无
	static final int Run=1; //状态运行
	static final int Del=2; //状态延时
}
