/*
 * Fixes the header's control id and always shows the device box.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragHeadPu2 extends AFragHead {
	AFragHeadPu2(MainActivity Activity, String Text) {
		super(Activity, 30100000, Text, false);
	}
}
