/*
 * Pux device that passes D plus 768 and label "P[D+1]".
 */
package com.symeren.rel4dmt_pri_pul;

class Pul_Dev extends Pux_Dev {

	Pul_Dev(MainActivity _Activity, int D) {
		super(_Activity, D + 768, "P[" + (D + 1) + "]");
	}

}
