/*
 * Analysis panel: AFragDiagPuxAnal constructed with its boolean flag set to true.
 */
package com.symeren.rel4dmt_pri;

class AFragDiagPu1Anal extends AFragDiagPuxAnal
{
	AFragDiagPu1Anal(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, _Rec, _Doc, true);
	}
}
