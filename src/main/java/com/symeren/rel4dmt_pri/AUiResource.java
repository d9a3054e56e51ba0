/*
 * Caches a resource built from a value. Check returns true while the stored value equals the given
 * one; otherwise it stores the new value and returns false so the caller can rebuild the resource.
 */
package com.symeren.rel4dmt_pri;

class AUiResource {

	Object HoldValue;
	Object UserResource;

	boolean IsValid(Object RealValue)
		{
		// A null value counts as current only once a resource has been set.
		return (HoldValue==null ? (RealValue==null && UserResource!=null) : (RealValue!=null && HoldValue.equals(RealValue)));
		}

	boolean Check(Object RealValue)
		{
		if(IsValid(RealValue))
			return true;
	
		HoldValue=RealValue;
		return false;
		}

	void Map(Object Value,Object Resource)
		{
		HoldValue=Value;
		UserResource=Resource;
		}

	void Resource(Object Resource)
		{UserResource=Resource;}

	Object Resource()
		{return UserResource;}


	}
