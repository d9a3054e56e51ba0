/*
 * Three int constants, Nul 0, Exe 1 and Del 2.
 */
package com.symeren.rel4dmt_pri_2pm;

class Pu2E1Step {
	static final int Nul = 0 ;
	static final int Exe = 1 ;
	static final int Del = 2 ;
}
