/*
 * A monitor analysis diagnostic that only adds a reference to its AViewIdex.
 */
package com.symeren.rel4dmt_pri_pul;

class ADiagMonAnal extends AFragDiagMonTest
{
	AViewIdex mView;

	ADiagMonAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc)
	{
		super(_Activity, _Rec, _Doc);
		mView = _View;
	}
}
