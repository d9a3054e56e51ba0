/*
 * Header for monitor fragments, with the device box and fragment controls enabled.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragHeadMon extends AFragHead {
    AFragHeadMon(MainActivity Activity, String Text) {
        super(Activity, 10100000, Text, false);
    }
}
