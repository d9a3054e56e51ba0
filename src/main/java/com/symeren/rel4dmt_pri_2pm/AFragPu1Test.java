/*
 * Builds a one-port test page whose header title comes from the caller; its diagram and info
 * panels share one record and document.
 */
package com.symeren.rel4dmt_pri_2pm;

// -----------------------------------------------------------------------------
class AFragPu1Test extends AFrag
{
	AFragPu1Test(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc, String Title)
	{
		super(Activity, CtrlId, new AFragHeadPu1(Activity, Title), new AFragDiagPu1Test(Activity, _Rec, _Doc), new AFragInfoPu1Test(Activity, _Rec, _Doc));
		mRec = _Rec;
		mDoc = _Doc;
	}
}
