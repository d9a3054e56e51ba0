/*
 * Analysis dialog for Pu2, constructing AFragDiagPuxAnal with false.
 */
package com.symeren.rel4dmt_pri;

class AFragDiagPu2Anal extends AFragDiagPuxAnal {

	AFragDiagPu2Anal(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
		super(Activity,_Rec,_Doc,false);
	}
}
