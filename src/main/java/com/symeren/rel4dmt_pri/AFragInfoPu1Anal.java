/*
 * Analysis info fragment that builds the shared Pux analysis base with true.
 */
package com.symeren.rel4dmt_pri;

class AFragInfoPu1Anal extends AFragInfoPuxAnal {
    AFragInfoPu1Anal( MainActivity Activity, ARecx _Rec, ADocx _Doc ) {
        super( Activity, _Rec, _Doc, true );
    }
}
