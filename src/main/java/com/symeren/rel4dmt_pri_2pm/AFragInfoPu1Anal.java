/*
 * Analysis fragment that hands its arguments to AFragInfoPuxAnal, passing true.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragInfoPu1Anal extends AFragInfoPuxAnal
{
	AFragInfoPu1Anal(MainActivity Activity, ARecx _Rec, ADocx _Doc)
 	{
 		super(Activity,_Rec, _Doc,true);
 	}

}
