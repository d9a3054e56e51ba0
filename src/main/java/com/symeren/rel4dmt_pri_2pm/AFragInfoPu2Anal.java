/*
 * Builds the Pu2 analysis panel from AFragInfoPuxAnal, passing false.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragInfoPu2Anal extends AFragInfoPuxAnal {
		
	AFragInfoPu2Anal(MainActivity Activity,ARecx _Rec,ADocx _Doc){
		super(Activity,_Rec,_Doc,false);
	}
}
