/*
 * A Pux_Dev whose id is offset by BlueInfo.IddBasePus and whose label is "S[D+1]".
 */
package com.symeren.rel4dmt_pri_2pm;

class Pus_Dev extends Pux_Dev {
   Pus_Dev(MainActivity _Activity, int D) {
      super(_Activity, D + BlueInfo.IddBasePus, "S[" + (D + 1) + "]");
   }
}
