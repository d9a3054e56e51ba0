/*
 * Header with the device box shown, a fixed control id and the given title text.
 */
package com.symeren.rel4dmt_pri;

class AFragHeadPu2 extends AFragHead {
    AFragHeadPu2(MainActivity Activity, String Text) {
        super(Activity, 30100000, Text, false);
    }
}
