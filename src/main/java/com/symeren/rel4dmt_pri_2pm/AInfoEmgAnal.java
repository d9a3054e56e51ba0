/*
 * Analysis-mode EMG info panel that only adds a reference to its view.
 */
package com.symeren.rel4dmt_pri_2pm;

class AInfoEmgAnal extends AFragInfoEmgTest {
	AViewIdex mView;

	AInfoEmgAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc) {
		super(_Activity, _Rec, _Doc);
		mView = _View;
	}
}
