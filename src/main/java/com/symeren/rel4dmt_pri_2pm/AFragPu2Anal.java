/*
 * Builds a two-port analysis page with an "Analysis" header, an AFragDiagPu2Anal diagram and an
 * AFragInfoPu2Anal panel over the same record and document, and keeps the view in mView.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragPu2Anal extends AFrag
{
	
	// -----------------------------------------------------------------------
	AViewIdex mView;
	
	// -----------------------------------------------------------------------
	AFragPu2Anal(MainActivity Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, -1, new AFragHead(Activity, -1, "Analysis", false), new AFragDiagPu2Anal(Activity, _Rec, _Doc), new AFragInfoPu2Anal(Activity, _Rec, _Doc));
		mView = _View;
		mRec = _Rec;
		mDoc = _Doc;
	}
}
