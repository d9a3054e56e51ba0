/*
 * Fixes the header's control id and always shows the device box.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragHeadMon extends AFragHead {
	AFragHeadMon(MainActivity Activity, String Text) {
		super(Activity, 10100000, Text, false);
	}
}
