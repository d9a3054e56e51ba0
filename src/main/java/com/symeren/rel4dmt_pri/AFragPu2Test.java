/*
 * Assembles a test fragment whose header shows the caller's title, with diagram and info panes
 * sharing one record and document.
 */
package com.symeren.rel4dmt_pri;

class AFragPu2Test extends AFrag {

	AFragPu2Test(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc, String Title) {
		super(
			Activity, 
			CtrlId, 
			new AFragHeadPu2(Activity, Title), 
			new AFragDiagPu2Test(Activity, _Rec, _Doc),
			new AFragInfoPu2Test(Activity, _Rec, _Doc)
		);
		mRec = _Rec;
		mDoc = _Doc;
	}

}
