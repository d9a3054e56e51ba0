/*
 * Passes D plus 0x200 and a one-based label, e.g. S[1] for D 0, to Pux_Dev.
 */
package com.symeren.rel4dmt_pri;

class Pus_Dev extends Pux_Dev
{
  Pus_Dev(MainActivity _Activity, int D)
  {
    super(_Activity, D + 0x200, "S[" + (D + 1) + "]");
  }
}
