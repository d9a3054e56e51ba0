/*
 * Holds the same three constants as Pu2E1Step, in a separate class.
 */
package com.symeren.rel4dmt_pri_pul;

class Pu2E2Step {
    static final int Nul = 0;
    static final int Exe = 1;
    static final int Del = 2;
}
