/*
 * Header for Pu2 fragments; it uses the same control id as the Pu1 header.
 */
package com.symeren.rel4dmt_pri_pul;

class AFragHeadPu2 extends AFragHead {
    AFragHeadPu2(MainActivity Activity, String Text) {
        super(Activity, 30100000, Text, false);
    }
}
