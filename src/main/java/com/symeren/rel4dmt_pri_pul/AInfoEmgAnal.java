/*
 * Analysis variant of the EMG info fragment that also keeps the owning view.
 */
package com.symeren.rel4dmt_pri_pul;

class AInfoEmgAnal extends AFragInfoEmgTest {
    AViewIdex mView;

    AInfoEmgAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc) {
        super(_Activity, _Rec, _Doc);
        mView = _View;
    }
}
