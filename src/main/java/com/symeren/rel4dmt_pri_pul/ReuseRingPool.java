/*
 * Keeps a ring over a caller-supplied array of reusable slots. Add hands back the next slot for
 * the caller to overwrite and drops the oldest when full; Pop returns the oldest slot.
 */
package com.symeren.rel4dmt_pri_pul;

class ReuseRingPool
{
	Object[] Pool;
	int Fore;
	int Back;

	ReuseRingPool(Object[] _Pool)
	{
		Pool = _Pool;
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
	}

	Object Add()
	{
		Object Val = Pool[Fore];
		Fore = (Fore + 1) % Pool.length;
		// Equal indexes mean empty, so an array of n slots holds at most n - 1 entries.
		if (Fore == Back)
		{
			Back = (Back + 1) % Pool.length;
		}
		return Val;
	}

	Object Pop()
	{
		if (Size() > 0)
		{
			Object Val = Pool[Back];
			Back = (Back + 1) % Pool.length;
			return Val;
		} else
		{
			return null;
		}
	}
}
