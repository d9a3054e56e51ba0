/*
 * Constants for this device kind: a 36000-second (ten-hour) limit, a unit suffix and a default
 * exercise hold time.
 */
package com.symeren.rel4dmt_pri_pul;

class AMon {
    static final int MaxSeconds = 10 * 60 * 60;
    static final String UnitStr = "\u02da";
    static final int ExerDefaultHoldTime = 10;
}
