/*
 * Keeps one AUiValue per string key and creates it on first access, so every method forwards to
 * that key's cached value without prior registration.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.util.HashMap;

class AUiValueMap extends HashMap<String, AUiValue> {
    /**
     * A missing key gets a new empty AUiValue stored under it, so even IsValid and Text(Key) add
     * entries to the map.
     */
    AUiValue FromKey(String Key)
    {
        AUiValue uiValue = get(Key);
        if (uiValue == null) {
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
