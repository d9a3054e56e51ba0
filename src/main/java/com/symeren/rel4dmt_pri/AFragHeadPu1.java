/*
 * Header with the device box shown, a fixed control id and the given title text.
 */
package com.symeren.rel4dmt_pri;

class AFragHeadPu1 extends AFragHead {
    AFragHeadPu1(MainActivity Activity, String Text) {
        super(Activity, 30100000, Text, false);
    }
}
