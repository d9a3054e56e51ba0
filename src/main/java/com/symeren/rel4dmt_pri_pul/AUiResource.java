/*
 * Holds a user resource tied to the value it was built from. Check returns true while a given
 * value still matches; on a mismatch it stores the value and returns false, so the caller can
 * rebuild and Map a new resource.
 */
package com.symeren.rel4dmt_pri_pul;

// -------------------------------------
// AUiResource
// -------------------------------------
class AUiResource
{
	Object    HoldValue;
	Object    UserResource;

	boolean IsValid(Object RealValue)
	{
		// With no value held, only a null real value is valid, and only if a resource is present.
		boolean Valid = 
		(HoldValue==null) ?
			(RealValue==null && UserResource!=null) :
			((RealValue!=null) && HoldValue.equals(RealValue));
		return Valid;
	}
	boolean Check(Object RealValue)
	{
		if(!IsValid(RealValue))
		{
			HoldValue = RealValue;
			return false;
		}
		return true;
	}
	void Map(Object Value, Object Resource)
	{
		HoldValue = Value;
		UserResource = Resource;
	}
	void Resource(Object Resource)
	{
		UserResource = Resource;
	}
	Object Resource()
	{
		return UserResource;
	}
}
