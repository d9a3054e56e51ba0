/*
 * Exercise monitoring page that joins an "Exercise" header with diagram and info panels sharing
 * the given record and document.
 */
package com.symeren.rel4dmt_pri;

class AFragMonExer extends AFrag {
  AFragMonExer(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc) {
    super(Activity, CtrlId, new AFragHeadMon(Activity, "Exercise"),
        new AFragDiagMonExer(Activity, _Rec, _Doc),
        new AFragInfoMonExer(Activity, _Rec, _Doc));
    mRec = _Rec;
    mDoc = _Doc;
  }
}
