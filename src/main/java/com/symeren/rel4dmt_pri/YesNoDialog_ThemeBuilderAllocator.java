/*
 * Creates an AlertDialog.Builder with the given theme on Honeycomb or later, and returns null on
 * older Android versions, so callers must check for null.
 */
package com.symeren.rel4dmt_pri;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

@SuppressLint({"NewApi", "InlinedApi"})
class YesNoDialog_ThemeBuilderAllocator
{
    static AlertDialog.Builder allocate(Activity _Activity, int theme)
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            return (new AlertDialog.Builder(_Activity, theme));
        }
        return (null);
    }
}
