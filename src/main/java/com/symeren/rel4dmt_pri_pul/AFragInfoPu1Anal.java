/*
 * Analysis panel that passes true to its AFragInfoPuxAnal constructor.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragInfoPu1Anal extends AFragInfoPuxAnal
{
	AFragInfoPu1Anal( MainActivity Activity, ARecx _Rec, ADocx _Doc ) { super( Activity, _Rec, _Doc, true ); }
}
