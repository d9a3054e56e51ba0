/*
 * Builds an AlertDialog.Builder with an explicit theme on Honeycomb or newer; on older devices it
 * returns null, so callers must check.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

class YesNoDialog_ThemeBuilderAllocator
{
	// API level >= 11 only
	static AlertDialog.Builder allocate(Activity _Activity, int theme)
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	return new AlertDialog.Builder(_Activity,theme);
        }
        else
        {
        	return null;
        }
	}
}
