/*
 * Pu1 exercise page: a Pu1 header titled "Exercise" with diagram and info panels sharing one
 * record and document.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragPu1Exer extends AFrag
{
	AFragPu1Exer( MainActivity Activity, int Ctrl_Id, ARecx _Rec, ADocx _Doc )
	{
		super( Activity, Ctrl_Id, new AFragHeadPu1( Activity, "Exercise" ),
		new AFragDiagPu1Exer( Activity, _Rec, _Doc ),
		new AFragInfoPu1Exer( Activity, _Rec, _Doc ) );
		mRec = _Rec;
		mDoc = _Doc;
	}
}
