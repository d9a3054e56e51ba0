/*
 * Passes D plus 0x300 and a one-based label, e.g. P[1] for D 0, to Pux_Dev.
 */
package com.symeren.rel4dmt_pri;

class Pul_Dev extends Pux_Dev
{
  Pul_Dev(MainActivity _Activity, int D)
  {
    super(_Activity, D + 0x300, "P[" + (D + 1) + "]");
  }
}
