/*
 * Reuses the test fragment, keeping a reference to the given view.
 */
package com.symeren.rel4dmt_pri_2pm;

class ADiagMonAnal extends AFragDiagMonTest
{
	AViewIdex mView;

	ADiagMonAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc)
	{
		super(_Activity, _Rec, _Doc);
		mView = _View;
	}
}
