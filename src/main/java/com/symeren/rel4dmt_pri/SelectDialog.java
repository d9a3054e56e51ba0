/*
 * Shows a list of strings in a modal AlertDialog and reports the user's choice through
 * OnSelectListener, or a dismissal through OnCancelListener. A caller builds an instance, or uses
 * a static show, and calls show. That method posts the dialog construction to the given Handler,
 * so the dialog is created on that handler's thread. An item click runs the select callback and
 * then posts a dismiss. The cancel button and the dialog's own cancel event both lead into Cancel,
 * which runs the cancel callback at most once per instance. The strings list is read by index both
 * when the dialog is built and when an item is clicked.
 */
package com.symeren.rel4dmt_pri;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class SelectDialog {
	
	private static final int AlertDialog__THEME_TRADITIONAL = AlertDialog.THEME_TRADITIONAL;
	private static final int AlertDialog__THEME_HOLO_DARK = AlertDialog.THEME_HOLO_DARK;
	private static final int AlertDialog__THEME_HOLO_LIGHT = AlertDialog.THEME_HOLO_LIGHT;
	
	static final boolean UseBuilderChoiceInterface = true;
	
	/**
	 * Bit in Flags; when set, the dialog becomes cancelable, gains a cancel button and closes on a
	 * touch outside it.
	 */
	static final int FLAG_CANCEL_ON_TOUCH_OUTSIDE = 1;
	
	interface OnSelectListener {
		void onSelect(int position, String item);
	}
	
	interface OnCancelListener {
		void onCancel();
	}
	
	Activity mActivity;
	Handler mHandler;
	String mTitle;
	ArrayList<String> mStrings;
	int mFlags;
	OnSelectListener mUserSelectCb;
	OnCancelListener mUserCancelCb;
	AlertDialog mDialog;

	/**
	 * Set by the first Cancel call so that later cancel events do not repeat the user callback.
	 */
	private boolean Canceled;

	/**
	 * Only stores the arguments; nothing is shown until show is called.
	 */
	SelectDialog(Activity _Activity, Handler _Handler, String Title, ArrayList<String> Strings, int Flags, OnSelectListener SelectCb, OnCancelListener CancelCb) {
		mActivity = _Activity;
		mHandler = _Handler;
		mTitle = Title;
		mStrings = Strings;
		mFlags = Flags;
		mUserSelectCb = SelectCb;
		mUserCancelCb = CancelCb;
	}
	
	void show() {
		mHandler.post(new Runnable() { public void run() {
			boolean CancelOnTouchOutside = (mFlags & FLAG_CANCEL_ON_TOUCH_OUTSIDE) != 0; 
			AlertDialog.Builder bldr;
			// Honeycomb and later get a themed builder; older releases get the default builder,
			// since the allocator returns null below that level.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				bldr = SelectDialog_ThemeBuilderAllocator.allocate(mActivity, AlertDialog__THEME_HOLO_LIGHT);
			else
				bldr = new AlertDialog.Builder(mActivity);
			if(mTitle != null)
				bldr.setTitle(mTitle);
			if(UseBuilderChoiceInterface) {
				// Copies the strings into the array form that setItems takes, so a click index
				// maps straight back into mStrings.
				CharSequence [] Items = new CharSequence[mStrings.size()];
				for(int i = 0; i < Items.length; i++)
					Items[i] = mStrings.get(i);
				bldr.setItems(Items, mDialogBuiltInItemClickCb);
				// Cancelling is offered only when the caller asked for outside-touch cancel or
				// supplied a cancel callback; otherwise the dialog is not cancelable and the user
				// must pick an item.
				if(CancelOnTouchOutside || mUserCancelCb != null) {
					bldr.setNegativeButton(android.R.string.cancel, mDialogCancelButtonCb);
		            bldr.setCancelable(true);
					bldr.setOnCancelListener(mDialogCancelCb);
				} 
				else {
	            	bldr.setCancelable(false);
	            }
			}
            // Kept in mDialog so the click handlers can dismiss it later.
            mDialog = bldr.create();
			if(CancelOnTouchOutside)
				mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
		}});
	}
	
	static void show(Activity _Activity, Handler _Handler, String Title, ArrayList<String> Strings, int Flags, OnSelectListener SelectCb, OnCancelListener CancelCb) {
		new SelectDialog(_Activity, _Handler, Title, Strings, Flags, SelectCb, CancelCb).show();
	}
	
	/**
	 * Same as the method above with Flags 0, so touching outside does not cancel.
	 */
	static void show(Activity _Activity, Handler _Handler, String Title, ArrayList<String> Strings, OnSelectListener SelectCb, OnCancelListener CancelCb) {
		show(_Activity, _Handler, Title, Strings, 0, SelectCb, CancelCb);
	}
	
	/**
	 * Passes the clicked index and its string to the select callback. An exception from the
	 * callback is logged, not propagated, and the dismissal is posted to the handler either way.
	 */
	private DialogInterface.OnClickListener mDialogBuiltInItemClickCb = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			TLog.enter("SelDlg.onItemClick");
			try {
				if(mUserSelectCb != null) {
					String Item = mStrings.get(which);
					mUserSelectCb.onSelect(which, Item);
				} 
			}
			catch(Exception e) {
				if(Config.logging)
					TLog.logException(e);
			}
			finally {
				TLog.leave();
				mHandler.post(new Runnable() { public void run() {
					mDialog.dismiss();
				}});
			}
		}
	};
	
	private AdapterView.OnItemClickListener mListViewItemClickCb = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			TLog.enter("SelDlg.onItemClick");
			try {
				if(mUserSelectCb != null) {
					String Item = mStrings.get(position);
					mUserSelectCb.onSelect(position, Item);
				} 
			}
			catch(Exception e) {
				if(Config.logging)
					TLog.logException(e);
			}
			finally {
				TLog.leave();
				mHandler.post(new Runnable() { public void run() {
					mDialog.dismiss();
				}});
			}
		}
	};
	
	private DialogInterface.OnClickListener mDialogCancelButtonCb = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1) {
			Cancel();
		}
	};
	
	private DialogInterface.OnCancelListener mDialogCancelCb = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			Cancel();
		}
	};
	
	/**
	 * Synchronized and guarded by Canceled, so if both the cancel button and the cancel listener
	 * fire, the user's cancel callback still runs at most once; exceptions from it are logged and
	 * swallowed.
	 */
	private synchronized void Cancel() {
		if(!Canceled) {
			Canceled = true;
			TLog.enter("SelDlg.onCancel");
			try {
				if(mUserCancelCb != null) 
					mUserCancelCb.onCancel();
			} 
			catch(Exception e) {
				if(Config.logging)
					TLog.logException(e);
			}
			finally {
				TLog.leave();
			}
		}
	}
	
}
