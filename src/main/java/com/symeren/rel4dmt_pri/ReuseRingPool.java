/*
 * Circular queue over a caller-supplied array of reusable objects. Add hands back the next slot to
 * overwrite and Pop hands back the oldest. Equal indices mean empty, so at most length minus one
 * entries are held.
 */
package com.symeren.rel4dmt_pri;

class ReuseRingPool {
  Object[] Pool;
  int      Fore;
  int      Back;

  ReuseRingPool(Object[] _Pool) {
    Pool = _Pool;
    Fore = 0;
    Back = 0;
  }


  int Size() {
    return (Fore - Back + Pool.length) % Pool.length;
  }


  void Clear() {
    Fore = 0;
    Back = 0;
  }


  Object Add() {
    Object Val = Pool[Fore];

    Fore = (Fore + 1) % Pool.length;
    if (Fore == Back) {
      Back = (Back + 1) % Pool.length;
    }

    // The slot stays owned by the pool and is handed out again by a later Add.
    return Val;
  }


  Object Pop() {
    Object Val;

    if (Size() > 0) {
      Val  = Pool[Back];
      Back = (Back + 1) % Pool.length;
    } else {
      Val = null;
    }

    return Val;
  }
}
