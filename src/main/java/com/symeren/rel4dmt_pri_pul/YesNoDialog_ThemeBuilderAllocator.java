package com.symeren.rel4dmt_pri_pul;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

class YesNoDialog_ThemeBuilderAllocator {

	
	/**
	 * Callers must check the result for null before building a dialog.
	 */
	static AlertDialog.Builder allocate(Activity activity, int theme) {
		
		// The themed Builder constructor exists only from API 11 on; older versions get null.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			return  new AlertDialog.Builder(activity,theme);
		} 
		
		return null;
		
	}

}
