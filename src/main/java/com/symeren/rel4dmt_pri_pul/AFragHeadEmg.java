/*
 * Header for EMG fragments, with the device box and fragment controls enabled.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragHeadEmg extends AFragHead {
    AFragHeadEmg(MainActivity Activity, String Text) {
        super(Activity, 20100000, Text, false);
    }
}
