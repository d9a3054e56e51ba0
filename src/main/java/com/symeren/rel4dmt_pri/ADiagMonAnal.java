/*
 * A monitor analysis fragment that only stores its view for later use.
 */
package com.symeren.rel4dmt_pri;

class ADiagMonAnal extends AFragDiagMonTest
{



	AViewIdex mView;



	ADiagMonAnal(MainActivity _Activity,AViewIdex _View,ARecx _Rec,ADocx _Doc){
		super(_Activity,_Rec,_Doc);
		mView=_View;
	}

}
