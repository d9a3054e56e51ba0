/*
 * Adds nothing to AFragDiagPuxAnal; it passes its arguments plus true.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragDiagPu1Anal extends AFragDiagPuxAnal
{

	AFragDiagPu1Anal(MainActivity Activity,ARecx _Rec,ADocx _Doc) { super(Activity,_Rec,_Doc,true); }
}
