/*
 * Builds the "Exercise-balance" screen by handing an AFragHeadPu2 header, an AFragDiagPu2Exe1 and
 * an AFragInfoPu2Exe1 to AFrag, then keeps the shared record and document.
 */
package com.symeren.rel4dmt_pri_pul;

////////////////////////////////////////////////////////////////////////

class AFragPu2Exe1 extends AFrag
{
	AFragPu2Exe1(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, CtrlId,
			new AFragHeadPu2(Activity, "Exercise-balance"),
			new AFragDiagPu2Exe1(Activity, _Rec, _Doc),
			new AFragInfoPu2Exe1(Activity, _Rec, _Doc));
		mRec = _Rec; mDoc = _Doc;
	}
}

////////////////////////////////////////////////////////////////////////
