/*
 * Assembles a fragment from a header titled "Exercise-keep" and diagram and info panels that share
 * one record and document.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragPu2Exe2 extends AFrag
{

  AFragPu2Exe2(MainActivity Activity, int CtrlId,
               ARecx _Rec, ADocx _Doc)
  {
    super( Activity, CtrlId,
           new AFragHeadPu2( Activity, "Exercise-keep" ),
           new AFragDiagPu2Exe2( Activity, _Rec, _Doc ),
           new AFragInfoPu2Exe2( Activity, _Rec, _Doc ) );

    mRec = _Rec;
    mDoc = _Doc;
  }
}
