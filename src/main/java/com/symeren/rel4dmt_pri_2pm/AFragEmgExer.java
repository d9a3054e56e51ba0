/*
 * Assembles the exercise fragment from an EMG header titled "Exercise" plus diagram and info panes
 * that share one record and document.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragEmgExer extends AFrag {

	AFragEmgExer(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc) {
		super(Activity, CtrlId,
				new AFragHeadEmg(Activity, "Exercise"),
				new AFragDiagEmgExer(Activity, _Rec, _Doc),
				new AFragInfoEmgExer(Activity, _Rec, _Doc)
				);
		mRec = _Rec;
		mDoc = _Doc;
	}
}
