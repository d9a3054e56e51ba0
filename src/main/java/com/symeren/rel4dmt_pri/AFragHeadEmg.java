/*
 * Header with the device box shown, a fixed control id and the given title text.
 */
package com.symeren.rel4dmt_pri;

class AFragHeadEmg extends AFragHead {
    AFragHeadEmg(MainActivity Activity, String Text) {
        super(Activity, 20100000, Text, false);
    }
}
