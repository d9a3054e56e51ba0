/*
 * Extends the monitor test info fragment with only a stored reference to the index view.
 */
package com.symeren.rel4dmt_pri;

class AInfoMonAnal extends AFragInfoMonTest {
    AViewIdex mView;

    AInfoMonAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc) {
        super(_Activity, _Rec, _Doc);
        mView = _View;
    }
}
