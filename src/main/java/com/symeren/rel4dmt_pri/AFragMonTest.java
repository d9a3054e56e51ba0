/*
 * Monitoring test page whose header shows the caller's title, with diagram and info panels that
 * share one record and document.
 */
package com.symeren.rel4dmt_pri;

class AFragMonTest extends AFrag {
  AFragMonTest(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc, String Title) {
    super(Activity, CtrlId, new AFragHeadMon(Activity, Title),
        new AFragDiagMonTest(Activity, _Rec, _Doc),
        new AFragInfoMonTest(Activity, _Rec, _Doc));
    mRec = _Rec;
    mDoc = _Doc;
  }
}
