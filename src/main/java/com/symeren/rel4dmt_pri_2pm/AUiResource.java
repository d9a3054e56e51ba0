/*
 * Caches a UI resource against the value it was built from. Check reports whether the held value
 * still matches; otherwise it records the new value and returns false, so the caller can rebuild
 * the resource and store it with Resource or Map.
 */
package com.symeren.rel4dmt_pri_2pm;

/**
 * a special resource manager for ui components
 */
class AUiResource {
    Object HoldValue;
    Object UserResource;

    boolean IsValid(Object RealValue) {
        if (HoldValue == null) {
            // A null held value matches only a null real value, and only once a resource has been
            // stored.
            return RealValue == null && UserResource != null;
        }

        return RealValue != null && HoldValue.equals(RealValue);
    }

    boolean Check(Object RealValue) {
        if (IsValid(RealValue))
            return true;

        HoldValue = RealValue;

        return false;
    }

    void Map(Object Value, Object Resource) {
        HoldValue = Value;
        UserResource = Resource;
    }


    void Resource(Object Resource) {
        UserResource = Resource;
    }

    Object Resource() {
        return UserResource;
    }
}
