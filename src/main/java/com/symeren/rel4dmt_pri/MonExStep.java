/*
 * Step codes for MonExer.mExStep: idle, checking the hold, delaying between repeats.
 */
package com.symeren.rel4dmt_pri;

class MonExStep {
    static final int Nul = 0;
    static final int Run = 1;
    static final int Del = 2;
}
