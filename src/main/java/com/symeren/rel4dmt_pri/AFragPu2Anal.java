/*
 * Two-port analysis page with an "Analysis" header, the analysis diagram and the analysis info
 * panel, all over the same record and document.
 */
package com.symeren.rel4dmt_pri;

class AFragPu2Anal extends AFrag {
  AViewIdex mView;

  AFragPu2Anal(MainActivity Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc) {
    super(Activity, -1, new AFragHead(Activity, -1, "Analysis", false),
        new AFragDiagPu2Anal(Activity, _Rec, _Doc),
        new AFragInfoPu2Anal(Activity, _Rec, _Doc));
    mView = _View;
    mRec = _Rec;
    mDoc = _Doc;
  }
}
