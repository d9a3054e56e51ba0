/*
 * Fixes the header's control id and always shows the device box.
 */
package com.symeren.rel4dmt_pri_2pm;

class AFragHeadEmg extends AFragHead {
	AFragHeadEmg(MainActivity Activity, String Text) {
		super(Activity, 20100000, Text, false);
	}
}
