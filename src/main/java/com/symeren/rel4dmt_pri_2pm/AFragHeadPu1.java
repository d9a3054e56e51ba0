/*
 * Fixes the header's control id and always shows the device box.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragHeadPu1 extends AFragHead {
	AFragHeadPu1(MainActivity Activity, String Text) {
		super(Activity, 30100000, Text, false);
	}
}
