/*
 * Reuses the test fragment for the given view, starting in Rms graph mode.
 */
package com.symeren.rel4dmt_pri_2pm;

class ADiagEmgAnal extends AFragDiagEmgTest
{
	AViewIdex mView;

	ADiagEmgAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc)
	{
		super(_Activity, _Rec, _Doc);
		mView = _View;
		GrpMode = GrpMode_Rms;
	}

}
