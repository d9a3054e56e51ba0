/*
 * Assembles an analysis fragment from a fixed "Analysis" header plus EMG analysis diagram and info
 * panes that share the given view, record and document.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragEmgAnal extends AFrag {

	AViewIdex mView;

	AFragEmgAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc) {
		super(_Activity, -1, new AFragHead(_Activity, -1, "Analysis", false), new ADiagEmgAnal(_Activity, _View, _Rec, _Doc),
				new AInfoEmgAnal(_Activity,
						_View,
						_Rec, _Doc)
		);
		mView = _View;
		mRec = _Rec;
		mDoc = _Doc;
	}
}
