/*
 * Creates an AlertDialog.Builder with an explicit theme on Honeycomb and later, and returns null
 * on older platforms, so callers must check the version first.
 */
package com.symeren.rel4dmt_pri_pul;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

class SelectDialog_ThemeBuilderAllocator
{
  static AlertDialog.Builder allocate(Activity _Activity,int theme)
    {
    AlertDialog.Builder Res;
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
      {
      Res=new AlertDialog.Builder(_Activity,theme);
      }
    else
      {
      Res=null;
      }
    return Res;
    }
}
