/*
 * Ring over a caller-supplied array of reusable objects: Add hands back the next slot for the
 * caller to overwrite, and once length-1 are held it drops the oldest.
 */
package com.symeren.rel4dmt_pri_2pm;

class ReuseRingPool {
	Object[] Pool;
	int Fore;
	int Back;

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
		if (Fore == Back)
			Back = (Back + 1) % Pool.length;
		return Val;
	}

	Object Pop() {
		Object popped;
		if (Size() > 0) {
			popped = Pool[Back];
			Back = (Back + 1) % Pool.length;
		} else
			popped = null;
		return popped;
	}
}
