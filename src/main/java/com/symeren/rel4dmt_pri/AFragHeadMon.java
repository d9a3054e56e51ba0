/*
 * Header with the device box shown, a fixed control id and the given title text.
 */
package com.symeren.rel4dmt_pri;

class AFragHeadMon extends AFragHead {
    AFragHeadMon(MainActivity Activity, String Text) {
        super(Activity, 10100000, Text, false);

    }
}
