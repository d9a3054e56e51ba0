/*
 * Makes an AlertDialog.Builder with an explicit theme on API 11 and later, and returns null below
 * that.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

class SelectDialog_ThemeBuilderAllocator
{
	static AlertDialog.Builder allocate(Activity _Activity,int theme)
	{
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB?new AlertDialog.Builder(_Activity,theme):null;
	}
}
