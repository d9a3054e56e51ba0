/*
 * Monitor test page with a caller-given title, whose diagram and info panels share one record and
 * document.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragMonTest extends AFrag
{
	AFragMonTest( MainActivity Activity, int Ctrl_Id, ARecx _Rec, ADocx _Doc, String Title )
	{
		super( Activity, Ctrl_Id, new AFragHeadMon( Activity, Title  ),
		new AFragDiagMonTest( Activity, _Rec, _Doc ),
		new AFragInfoMonTest( Activity, _Rec, _Doc ) );
		mRec = _Rec;
		mDoc = _Doc;
	}
}
