/*
 * Shows a non-cancelable two-button dialog on the Handler's thread and reports the choice to an
 * OnSelectListener, passing true for the positive button and false for the negative one. The
 * constructor only stores settings, and show() posts a Runnable that builds and shows the
 * AlertDialog. The static show and showEx overloads construct and show in one call, resolving a
 * title resource id through the Activity.
 */
package com.symeren.rel4dmt_pri_pul;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

class YesNoDialog {
    private static final int THEME_TRADITIONAL = AlertDialog.THEME_TRADITIONAL;
    private static final int THEME_HOLO_DARK = AlertDialog.THEME_HOLO_DARK;
    private static final int THEME_HOLO_LIGHT = AlertDialog.THEME_HOLO_LIGHT;

	static interface OnSelectListener {
		void onSelect(boolean ok);
	};

	Activity mActivity;
	Handler mHandler;
	
	AlertDialog mDialog; 

	int mIcon; 
	String mTitle;
	String mMessage;
	String mTextYes, mTextNo; 

	OnSelectListener mUserSelectCb;

	YesNoDialog(Activity _Activity, Handler _Handler, int Icon, String Title, String Message, String TextYes, String TextNo, OnSelectListener SelectCb) {
		mActivity = _Activity;
		mHandler = _Handler;
		mIcon = Icon;
		mTitle = Title;
		mMessage = Message;
		mTextYes = TextYes;
		mTextNo = TextNo;
		mUserSelectCb = SelectCb; 
	}
	
	void show() {
		mHandler.post(new Runnable() {
			@SuppressLint("NewApi") @Override public void run() {
				AlertDialog.Builder bldr; 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// From Honeycomb on, the builder comes from YesNoDialog_ThemeBuilderAllocator
					// with the Holo light theme; older versions use the default builder.
					bldr = YesNoDialog_ThemeBuilderAllocator.allocate(mActivity, THEME_HOLO_LIGHT);
				} else {
					bldr = new AlertDialog.Builder(mActivity);
				}
				// The icon is set only alongside a title, and only when it is non-zero.
				if (mTitle != null) { if (mIcon != 0) { bldr.setIcon(mIcon); } bldr.setTitle(mTitle); }
				if (mMessage != null) { bldr.setMessage(mMessage); }
				bldr.setCancelable(false);
				// A null button text falls back to the platform's yes and no strings; the show
				// overloads always pass null for both.
				if (mTextYes == null) {
					bldr.setPositiveButton(android.R.string.yes, mDialogOkCb);
				} else {
					bldr.setPositiveButton(mTextYes, mDialogOkCb);
				}
				if (mTextNo == null) {
					bldr.setNegativeButton(android.R.string.no, mDialogNoCb);
				} else { 
					bldr.setNegativeButton(mTextNo, mDialogNoCb);
				}
				// mDialog keeps the dialog most recently built by this instance.
				mDialog = bldr.create();
				mDialog.show();
			}
		});
	}
	
	/**
	 * Listener exceptions are caught here and logged only when Config.logging is set.
	 */
	private DialogInterface.OnClickListener mDialogOkCb = new DialogInterface.OnClickListener() {
		@Override public void onClick(DialogInterface dialog, int id) { TLog.enter("TextDlg.onClick"); try {
			if (mUserSelectCb != null) { mUserSelectCb.onSelect(true); }
		} catch (Exception e) { if (Config.logging) { TLog.logException(e); } } finally { TLog.leave(); } }
	};
	private DialogInterface.OnClickListener mDialogNoCb = new DialogInterface.OnClickListener() {
		@Override public void onClick(DialogInterface dialog, int id) { TLog.enter("TextDlg.onCancel"); try {
			if (mUserSelectCb != null) { mUserSelectCb.onSelect(false); }
		} catch (Exception e) { if (Config.logging) { TLog.logException(e); } } finally { TLog.leave(); } }
	};	
	
	/**
	 * Uses the platform's yes and no button labels.
	 */
	static void show(Activity _Activity, Handler _Handler, int Icon, String Title, String Message, OnSelectListener SelectCb) {
		new YesNoDialog(_Activity, _Handler, Icon, Title, Message, null, null, SelectCb).show();
	}
	
	static void show(Activity _Activity, Handler _Handler, int Icon, int Title, String Message, OnSelectListener SelectCb) {
		String StrTitle = _Activity.getString(Title); 
		show(_Activity, _Handler, Icon, StrTitle, Message, SelectCb);
	}

	static void showEx(Activity _Activity, Handler _Handler, int Icon, String Title, String Message, String TextYes, String TextNo, OnSelectListener SelectCb) {
		new YesNoDialog(_Activity, _Handler, Icon, Title, Message, TextYes, TextNo, SelectCb).show();
	}
	
	/**
	 * Resolves the title resource before delegating, so Title must be a valid string id.
	 */
	static void showEx(Activity _Activity, Handler _Handler, int Icon, int Title, String Message, String TextYes, String TextNo, OnSelectListener SelectCb) {
		String StrTitle = _Activity.getString(Title); 
		showEx(_Activity, _Handler, Icon, StrTitle, Message, TextYes, TextNo, SelectCb);
	}
}
