/*
 * Builds a one-port exercise page whose header, diagram and info panel all share the given record
 * and document.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragPu1Exer extends AFrag
{
	
	AFragPu1Exer(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, CtrlId, new AFragHeadPu1(Activity, "Exercise"), new AFragDiagPu1Exer(Activity, _Rec, _Doc), new AFragInfoPu1Exer(Activity, _Rec, _Doc));
		mRec = _Rec;
		mDoc = _Doc;
	}
}
