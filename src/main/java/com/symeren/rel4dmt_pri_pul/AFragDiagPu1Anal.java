/*
 * Builds the shared analysis panel, passing true as its flag.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragDiagPu1Anal extends AFragDiagPuxAnal {

   AFragDiagPu1Anal(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
      super(Activity, _Rec, _Doc, true);
   }

}
