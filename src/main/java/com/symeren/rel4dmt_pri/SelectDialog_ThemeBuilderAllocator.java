/*
 * Creates an AlertDialog.Builder with an explicit theme on Honeycomb and later, and returns null
 * on older releases.
 */
package com.symeren.rel4dmt_pri;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

class SelectDialog_ThemeBuilderAllocator {

	static AlertDialog.Builder allocate(Activity _Activity, int theme) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return new AlertDialog.Builder(_Activity, theme);
		else
			return null;
	}
	
}
