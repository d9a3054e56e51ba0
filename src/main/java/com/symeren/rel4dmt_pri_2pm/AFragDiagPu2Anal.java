/*
 * Passes the activity, record and document unchanged to AFragDiagPuxAnal, with its final flag set
 * to false.
 */
package com.symeren.rel4dmt_pri_2pm;

// ======================== AFragDiagPu2Anal
// ==========================================================
class AFragDiagPu2Anal extends AFragDiagPuxAnal {

	AFragDiagPu2Anal(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
		super(Activity, _Rec, _Doc, false);
	}
}
