/*
 * Assembles the analysis screen from an "Analysis" header, an ADiagEmgAnal diagram and an
 * AInfoEmgAnal info panel, all sharing one view, record and document.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragEmgAnal extends AFrag
{
	AViewIdex mView;
	
	AFragEmgAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc)
	{
		super(_Activity, -1, new AFragHead(_Activity, -1, "Analysis", false), new ADiagEmgAnal(_Activity, _View, _Rec, _Doc), new AInfoEmgAnal(_Activity, _View, _Rec, _Doc));
		mView=_View;
		mRec=_Rec; mDoc=_Doc;
	}
}
