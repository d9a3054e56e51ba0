/*
 * Bounded FIFO of object references using the same index scheme, so it holds at most capacity
 * minus one. Add stores the given object, and Pop and Clear null slots so removed objects are not
 * retained.
 */
package com.symeren.rel4dmt_pri;

import java.util.Arrays;

class RingPool {
  Object[] Pool;
  int         Fore;
  int         Back;

  RingPool(int Capacity) {
    Pool = new Object[Capacity];
    Fore = 0;
    Back = 0;
  }


  int Size() {
    return (Fore - Back + Pool.length) % Pool.length;
  }


  void Clear() {
    Fore = 0;
    Back = 0;
    Arrays.fill(Pool, null);
  }


  void Add(Object Val) {
    Pool[Fore] = Val;

    Fore = (Fore + 1) % Pool.length;
    if (Fore == Back) {
      Back = (Back + 1) % Pool.length;
    }
  }


  Object Pop() {
    Object Val;

    if (Size() > 0) {
      Val     = Pool[Back];
      Pool[Back] = null;
      Back    = (Back + 1) % Pool.length;
    } else {
      Val = null;
    }

    return Val;
  }
}
