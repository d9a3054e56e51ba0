/*
 * Monitoring analysis page that pairs an "Analysis" header with diagram and info panels, both
 * built from the same view, record and document.
 */
package com.symeren.rel4dmt_pri;

class AFragMonAnal extends AFrag {
  AViewIdex mView;

  AFragMonAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc) {
    super(_Activity, -1, new AFragHead(_Activity, -1, "Analysis", false),
        new ADiagMonAnal(_Activity, _View, _Rec, _Doc),
        new AInfoMonAnal(_Activity, _View, _Rec, _Doc));
    mView = _View;
    mRec = _Rec;
    mDoc = _Doc;
  }
}
