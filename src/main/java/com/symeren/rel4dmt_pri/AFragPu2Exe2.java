/*
 * Assembles a fragment from an "Exercise-keep" header plus exercise diagram and info panes sharing
 * one record and document.
 */
package com.symeren.rel4dmt_pri;

class AFragPu2Exe2 extends AFrag {

	AFragPu2Exe2(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc) {
		super(
			Activity, 
			CtrlId, 
			new AFragHeadPu2(Activity, "Exercise-keep"), 
			new AFragDiagPu2Exe2(Activity, _Rec, _Doc), 
			new AFragInfoPu2Exe2(Activity, _Rec, _Doc)
		);
		mRec = _Rec;
		mDoc = _Doc;
	}

}
