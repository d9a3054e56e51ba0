/*
 * Stores references in a fixed-capacity ring that overwrites the oldest entry when full and holds
 * at most capacity minus one entries. Pop yields the oldest entry and nulls its slot.
 */
package com.symeren.rel4dmt_pri_pul;

import java.util.Arrays;

class RingPool
{
	Object[] Pool;
	int Fore;
	int Back;

	RingPool(int Capacity)
	{
		Pool = new Object[Capacity];
		Fore = 0;
		Back = 0;
	}

	int Size()
	{
		return (Fore - Back + Pool.length) % Pool.length;
	}

	void Clear()
	{
		Fore = 0;
		Back = 0;
		Arrays.fill(Pool, null);
	}

	void Add(Object Val)
	{
		Pool[Fore] = Val;
		Fore = (Fore + 1) % Pool.length;
		if (Fore == Back)
		{
			Back = (Back + 1) % Pool.length;
		}
	}

	Object Pop()
	{
		if (Size() > 0)
		{
			Object Val = Pool[Back];
			Pool[Back] = null; // allow gc
			Back = (Back + 1) % Pool.length;
			return Val;
		} else
		{
			return null;
		}
	}
}
