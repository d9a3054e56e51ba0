/*
 * Integer codes for the exercise phase kept in EmgExer.mExStep.
 */
package com.symeren.rel4dmt_pri;

class EmgExStep {

    static final int Nul = 0;
    static final int Run = 1;
    static final int Del = 2;
}
