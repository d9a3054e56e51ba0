/*
 * A Pux_Dev whose id is offset by BlueInfo.IddBasePul and whose label is "P[D+1]".
 */
package com.symeren.rel4dmt_pri_2pm;

class Pul_Dev extends Pux_Dev {
   Pul_Dev(MainActivity _Activity, int D) {
      super(_Activity, D + BlueInfo.IddBasePul, "P[" + (D + 1) + "]");
   }
}
