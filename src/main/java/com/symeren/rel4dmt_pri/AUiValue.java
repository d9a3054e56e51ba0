/*
 * Caches display text derived from a value. Check stores a changed value and returns false, so the
 * caller recomputes the text and sets it with Text.
 */
package com.symeren.rel4dmt_pri;

class AUiValue {

	Object HoldValue;
	String TextValue;

	AUiValue()
		{}

	AUiValue(String InitialText)
		{TextValue=InitialText;}

	boolean IsValid(Object RealValue)
		{
		// A null value counts as current only once some text exists, including text passed to the
		// constructor.
		return (HoldValue==null ? (RealValue==null && TextValue!=null) : (RealValue!=null && HoldValue.equals(RealValue)));
		}

	boolean Check(Object RealValue)
		{
		if(IsValid(RealValue))
			return true;
	
		HoldValue=RealValue;
		return false;
		}

	void Map(Object Value,String Text)
		{
		HoldValue=Value;
		TextValue=Text;
		}

	void Text(String Text,String TextForNull)
		{Text((String)Utils.NonNull(Text,TextForNull));}

	void Text(String Text)
		{
		assert(Text!=null);
		TextValue=Text;
		}

	String Text()
		{return TextValue;}

	}
