/*
 * Keys AUiValue text caches by string, and every accessor goes through FromKey.
 */
package com.symeren.rel4dmt_pri;

import java.util.HashMap;

class AUiValueMap extends HashMap<String,AUiValue> {

	/**
	 * Creates and stores an empty AUiValue on the first lookup of a key. As a result, FromKey
	 * never returns null, and even read-only calls such as Text(Key) add an entry.
	 */
	AUiValue FromKey(String Key)
		{
		AUiValue ss=get(Key);
		if(ss==null)
			{
			ss=new AUiValue();
			put(Key,ss);
			}
		return ss;
		}

	boolean IsValid(String Key,Object RealValue)
		{return FromKey(Key).IsValid(RealValue);}

	boolean Check(String Key,Object RealValue)
		{return FromKey(Key).Check(RealValue);}

	void Map(String Key,Object Value,String Text)
		{FromKey(Key).Map(Value,Text);}

	void Text(String Key,String Text,String TextForNull)
		{FromKey(Key).Text(Text,TextForNull);}

	void Text(String Key,String Text)
		{FromKey(Key).Text(Text);}

	String Text(String Key)
		{return FromKey(Key).Text();}
	}
