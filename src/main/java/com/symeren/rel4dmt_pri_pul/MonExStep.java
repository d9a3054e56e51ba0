/*
 * Exercise phases: idle, timing an in-range hold, resting between repetitions.
 */
package com.symeren.rel4dmt_pri_pul;

class MonExStep {
    static final int Nul = 0;
    static final int Run = 1;
    static final int Del = 2;
}
