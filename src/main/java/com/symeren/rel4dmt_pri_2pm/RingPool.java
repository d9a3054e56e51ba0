/*
 * Fixed-capacity ring of references: Add overwrites the oldest once Capacity-1 are held, and Pop
 * returns the oldest or null, clearing its slot.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.util.Arrays;

class RingPool {
	Object[] Pool;
	int Fore;
	int Back;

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
		if (Fore == Back)
			Back = (Back + 1) % Pool.length;
	}

	Object Pop() {
		Object popped;
		if (Size() > 0) {
			popped = Pool[Back];
			Pool[Back] = null;
			Back = (Back + 1) % Pool.length;
		} else
			popped = null;
		return popped;
	}
}
