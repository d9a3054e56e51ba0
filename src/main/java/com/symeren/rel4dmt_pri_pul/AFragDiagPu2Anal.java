/*
 * Diagram fragment for the Pu2 analysis view. It only forwards its arguments to AFragDiagPuxAnal,
 * with false as the fourth argument.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragDiagPu2Anal extends AFragDiagPuxAnal {

	//=========================================================================================	
	// constructor
	//=========================================================================================	
	AFragDiagPu2Anal(MainActivity Activity, ARecx rec, ADocx doc){
		super(Activity, rec, doc, false);
	}

}
