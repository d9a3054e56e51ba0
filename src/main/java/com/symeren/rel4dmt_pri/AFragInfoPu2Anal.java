/*
 * Analysis panel that reuses AFragInfoPuxAnal, passing false to its constructor.
 */
package com.symeren.rel4dmt_pri;

class AFragInfoPu2Anal extends AFragInfoPuxAnal {
	AFragInfoPu2Anal(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
		super(Activity, _Rec, _Doc, false);
	}
}
