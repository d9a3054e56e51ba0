/*
 * Pressure constants: mmHg unit, a limit of 36000 seconds, a value cap of 400, and a default hold
 * of 10.
 */
package com.symeren.rel4dmt_pri;

class APu2 {
    static final String UnitStr = "㎜Hg";
    static final int MaxSeconds = 36000;
    static final int MaxValue = 400;
    static final int ExerDefaultHoldTime = 10;
}
