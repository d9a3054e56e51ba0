/*
 * Caches display text for a source value. Check compares the new value with the held one using
 * equals; on a mismatch it stores the new value and returns false, so the caller rebuilds the text
 * with Text or Map.
 */
package com.symeren.rel4dmt_pri_2pm;

/**
 * a special optimized string manager for ui components
 */
class AUiValue {
    AUiValue()
    {
    }

    AUiValue(String InitialText)
    {
        TextValue = InitialText;
    }

    boolean IsValid(Object RealValue) {
        // Null matches null only once text exists, so with the no-argument constructor the first
        // check of a null value still asks for a rebuild.
        if (HoldValue == null) {
            return RealValue == null && TextValue != null;
        }

        return RealValue != null && HoldValue.equals(RealValue);
    }

    boolean Check(Object RealValue) {
        if (IsValid(RealValue))
            return true;

        HoldValue = RealValue;

        return false;
    }

    void Map(Object Value, String Text) {
        HoldValue = Value;
        TextValue = Text;
    }


    void Text(String Text, String TextForNull) {
        Text((String) Utils.NonNull(Text, TextForNull));
    }

    void Text(String Text) {
        assert Text != null;
        TextValue = Text;
    }

    String Text() {
        return TextValue;
    }

    Object HoldValue;
    String TextValue;
}
