/*
 * Stores AUiValue caches keyed by string and creates an empty entry on the first use of a key, so
 * every lookup, including Text and IsValid, inserts when the key is absent.
 */
package com.symeren.rel4dmt_pri_pul;

import java.util.HashMap;

// -------------------------------------
// AUiValueMap
// -------------------------------------
class AUiValueMap extends HashMap<String,AUiValue>
{
	AUiValue FromKey(String Key)
	{
		AUiValue uiValue = get(Key);
		// A missing key and a key mapped to null both get a fresh empty entry, so its first Check
		// returns false for any value.
		if(uiValue==null)
		{
			uiValue = new AUiValue();
			put(Key, uiValue);
		}
		return uiValue;
	}
	boolean IsValid(String Key, Object RealValue)
	{
		return FromKey(Key).IsValid(RealValue);
	}
	boolean Check(String Key, Object RealValue)
	{
		return FromKey(Key).Check(RealValue);
	}
	void Map(String Key, Object Value, String Text)
	{
		FromKey(Key).Map(Value, Text);
	}
	void Text(String Key, String Text, String TextForNull)
	{
		FromKey(Key).Text(Text, TextForNull);
	}
	void Text(String Key, String Text)
	{
		FromKey(Key).Text(Text);
	}
	String Text(String Key)
	{
		return FromKey(Key).Text();
	}
}
