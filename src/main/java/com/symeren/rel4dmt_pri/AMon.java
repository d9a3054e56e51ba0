/*
 * Monitor constants: degree unit symbol, a limit of 36000 seconds (ten hours), and a default hold
 * of 10.
 */
package com.symeren.rel4dmt_pri;

class AMon {
    static final String UnitStr = "˚";
    static final int MaxSeconds = 36000;
    static final int ExerDefaultHoldTime = 10;
}
