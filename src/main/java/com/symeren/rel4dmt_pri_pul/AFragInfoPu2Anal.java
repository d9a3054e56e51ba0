/*
 * Pu2 analysis fragment that passes its arguments and false to AFragInfoPuxAnal.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragInfoPu2Anal extends AFragInfoPuxAnal {
	AFragInfoPu2Anal(MainActivity Activity, ARecx rec, ADocx doc) {
		super(Activity, rec, doc, false);
	}
}
