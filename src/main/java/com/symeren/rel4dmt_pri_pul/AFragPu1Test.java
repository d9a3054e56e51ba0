/*
 * Pu1 test page with a caller-given title, whose diagram and info panels share one record and
 * document.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragPu1Test extends AFrag
{
	AFragPu1Test( MainActivity Activity, int Ctrl_Id, ARecx _Rec, ADocx _Doc, String Title )
	{
		super( Activity, Ctrl_Id, new AFragHeadPu1( Activity, Title  ),
		new AFragDiagPu1Test( Activity, _Rec, _Doc ),
		new AFragInfoPu1Test( Activity, _Rec, _Doc ) );
		mRec = _Rec;
		mDoc = _Doc;
	}
}
