/*
 * An "Exercise" fragment built from the EMG header, diagram and info panels for one record and
 * document.
 */
package com.symeren.rel4dmt_pri;

class AFragEmgExer extends AFrag
{
	AFragEmgExer(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, CtrlId, new AFragHeadEmg(Activity, "Exercise"), new AFragDiagEmgExer(Activity, _Rec, _Doc), new AFragInfoEmgExer(Activity, _Rec, _Doc));

		mRec = _Rec;
		mDoc = _Doc;
	}
}
