/*
 * Pu1 analysis page: a plain "Analysis" header, the Pu1 analysis diagram and the Pu1 test info
 * panel on one record and document.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragPu1Anal extends AFrag
{
	AViewIdex mView;

	AFragPu1Anal(MainActivity Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc )
	{
		super( Activity, -1, new AFragHead( Activity, -1,    "Analysis",  false ),
		new AFragDiagPu1Anal( Activity, _Rec, _Doc ),
		new AFragInfoPu1Test( Activity, _Rec, _Doc ));
		mView = _View;
		mRec  = _Rec;
		mDoc  = _Doc;
	}
}
