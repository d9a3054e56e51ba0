/*
 * Monitor exercise page: a monitor header titled "Exercise" with diagram and info panels sharing
 * one record and document.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragMonExer extends AFrag
{
	AFragMonExer( MainActivity Activity, int Ctrl_Id, ARecx _Rec, ADocx _Doc )
	{
		super( Activity, Ctrl_Id, new AFragHeadMon( Activity, "Exercise" ),
		new AFragDiagMonExer( Activity, _Rec, _Doc ),
		new AFragInfoMonExer( Activity, _Rec, _Doc ) );
		mRec = _Rec;
		mDoc = _Doc;
	}
}
