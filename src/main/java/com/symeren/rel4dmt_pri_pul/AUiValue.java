/*
 * Caches display text for a value. Check returns true while the given value equals the one held;
 * otherwise it records the new value and returns false, so the caller can regenerate the text with
 * Map or Text.
 */
package com.symeren.rel4dmt_pri_pul;

// -------------------------------------
// AUiValue
// -------------------------------------
class AUiValue
{
	Object HoldValue;
	String TextValue;

	AUiValue()	
	{}

	AUiValue(String InitialText)
	{
		TextValue = InitialText;
	}

	boolean IsValid(Object RealValue)
	{
		// With no value held, a null value is valid only once text exists, for example after the
		// String constructor.
		boolean Valid = 
		(HoldValue==null) ?
			(RealValue==null && TextValue!=null) :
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
	void Map(Object Value, String Text)
	{
		HoldValue = Value;
		TextValue = Text;
	}
	void Text(String Text, String TextForNull)
	{
		Text((String)(Utils.NonNull(Text,TextForNull)));
	}
	void Text(String Text)
	{
		assert Text!=null;
		TextValue = Text;
	}
	String Text()
	{
		return TextValue;
	}
}
