/*
 * Builds a one-port analysis page; its info panel is the one-port test panel, placed beside the
 * analysis diagram.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragPu1Anal extends AFrag
{
	
	// -----------------------------------------------------------------------
	AViewIdex mView;
	
	AFragPu1Anal(MainActivity Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, -1, new AFragHead(Activity, -1, "Analysis", false), new AFragDiagPu1Anal(Activity, _Rec, _Doc), new AFragInfoPu1Test(Activity, _Rec, _Doc));
		mView = _View;
		mRec = _Rec;
		mDoc = _Doc;
	}
}
