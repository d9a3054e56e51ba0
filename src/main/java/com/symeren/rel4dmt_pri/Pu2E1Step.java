/*
 * Step codes as int constants: Nul 0 initial, Exe 1, Del 2.
 */
package com.symeren.rel4dmt_pri;

class  Pu2E1Step {
	static final int
		 Nul = 0              // Initial value
		,Exe = Nul   + 1     // 1
		,Del = Exe + 1       // 2
		;
}
