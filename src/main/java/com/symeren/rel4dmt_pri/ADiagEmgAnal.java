/*
 * An EMG analysis fragment that keeps its view and starts in RMS graph mode.
 */
package com.symeren.rel4dmt_pri;

class ADiagEmgAnal extends AFragDiagEmgTest
{



	AViewIdex mView;



	ADiagEmgAnal(MainActivity _Activity,AViewIdex _View,ARecx _Rec,ADocx _Doc){
		super(_Activity,_Rec,_Doc);
		mView=_View;
		GrpMode=GrpMode_Rms;
	}



}
