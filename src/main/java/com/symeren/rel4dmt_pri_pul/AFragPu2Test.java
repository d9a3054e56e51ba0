/*
 * Builds a Pu2 test screen whose header shows the caller's title, with an AFragDiagPu2Test and an
 * AFragInfoPu2Test given the same record and document, which are kept afterwards.
 */
package com.symeren.rel4dmt_pri_pul;

////////////////////////////////////////////////////////////////////////

class AFragPu2Test extends AFrag
{
	AFragPu2Test(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc, String Title)
	{
		super(Activity, CtrlId,
			new AFragHeadPu2(Activity, Title),
			new AFragDiagPu2Test(Activity, _Rec, _Doc),
			new AFragInfoPu2Test(Activity, _Rec, _Doc));
		mRec = _Rec; mDoc = _Doc;
	}
}

////////////////////////////////////////////////////////////////////////
