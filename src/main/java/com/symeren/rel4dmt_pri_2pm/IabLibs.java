/*
 * Three fixed int codes, 0 through 2, one per named store.
 */
package com.symeren.rel4dmt_pri_2pm;

class IabLibs {
    final static int Google=0;
    final static int TStore=1;
    final static int NStore=2;
}
