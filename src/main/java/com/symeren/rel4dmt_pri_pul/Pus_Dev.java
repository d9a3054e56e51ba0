/*
 * Pux device that passes D plus 512 and label "S[D+1]".
 */
package com.symeren.rel4dmt_pri_pul;

class Pus_Dev extends Pux_Dev {

	Pus_Dev(MainActivity _Activity, int D) {
		super(_Activity, D + 512, "S[" + (D + 1) + "]");
	}

}
