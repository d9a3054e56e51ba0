/*
 * Holds the settings for a two-button question and, on show, builds it on the given Handler's
 * thread as an AlertDialog that the user cannot cancel. It uses the Holo light theme through
 * YesNoDialog_ThemeBuilderAllocator on Honeycomb and later, and a plain builder before that. The
 * positive button reports true and the negative button false to the OnSelectListener. The static
 * helpers build and show in one call, and their int-title versions look up the string resource
 * first.
 */
package com.symeren.rel4dmt_pri;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

// 예,아니오 항목을 구성하고 선택한 버튼을 콜백합니다
class YesNoDialog {
	/**
	 * Receives true for the positive button and false for the negative one.
	 */
	interface OnSelectListener {
		void onSelect(boolean Selected);
	}

	private static final int AlertDialog__THEME_HOLO_DARK = AlertDialog.THEME_HOLO_DARK;
	private static final int AlertDialog__THEME_HOLO_LIGHT = AlertDialog.THEME_HOLO_LIGHT;
	private static final int AlertDialog__THEME_TRADITIONAL = AlertDialog.THEME_TRADITIONAL;
	Activity mActivity;
	Handler mHandler;
	int mIcon;
	String mTitle;
	String mMessage;
	String mTextYes;
	String mTextNo;
	AlertDialog mDialog;
	OnSelectListener mUserSelectCb;

	/**
	 * With a null listener a click does nothing; listener exceptions are logged only when
	 * Config.logging is set and are never rethrown into the dialog.
	 */
	private DialogInterface.OnClickListener mDialogOkCb = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			TLog.enter("TextDlg.onClick");
			try {
				if (mUserSelectCb != null) {
					mUserSelectCb.onSelect(true);
				}
			} catch (Exception e) {
				if (Config.logging)
					TLog.logException(e);
			} finally {
				TLog.leave();
			}
		}
	};

	/**
	 * Same handling as the positive button, reporting false.
	 */
	private DialogInterface.OnClickListener mDialogNoCb = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			TLog.enter("TextDlg.onCancel");
			try {
				if (mUserSelectCb != null) {
					mUserSelectCb.onSelect(false);
				}
			} catch (Exception e) {
				if (Config.logging)
					TLog.logException(e);
			} finally {
				TLog.leave();
			}
		}
	};

	/**
	 * Only stores the arguments; nothing appears until show. A null TextYes or TextNo means the
	 * system yes/no label.
	 */
	YesNoDialog(Activity _Activity, Handler _Handler, int Icon, String Title,
			String Message, String TextYes, String TextNo,
			OnSelectListener SelectCb) 
	{
		mActivity = _Activity;
		mHandler = _Handler;
		mIcon = Icon;
		mTitle = Title;
		mMessage = Message;
		mTextYes = TextYes;
		mTextNo = TextNo;
		mUserSelectCb = SelectCb;
	}

	/**
	 * The dialog is built on the Handler's thread, so the Handler must run on the UI thread.
	 */
	void show() 
	{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder bldr;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					bldr = YesNoDialog_ThemeBuilderAllocator
							.allocate(mActivity, AlertDialog__THEME_HOLO_LIGHT);
				} else {
					bldr = new AlertDialog.Builder(mActivity);
				}

				if (mTitle != null) {
					// The icon is set only along with a title; 0 means no icon.
					if (mIcon != 0) {
						bldr.setIcon(mIcon);
					}
					bldr.setTitle(mTitle);
				}

				if (mMessage != null) {
					bldr.setMessage(mMessage);
				}

				// The dialog cannot be cancelled, so it only closes through one of the two
				// buttons, each with its callback.
				bldr.setCancelable(false);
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

				mDialog = bldr.create();
				mDialog.show();
			}
		});
	}

	// 정적 호출 변형: 제목을 문자열로 받고 기본 버튼 텍스트를 쓴다
	static void show(Activity _Activity, Handler _Handler, int Icon,
			String Title, String Message, OnSelectListener SelectCb) {
		// Null button texts select the system labels.
		new YesNoDialog(_Activity, _Handler, Icon, Title, Message, null, null,
				SelectCb).show();
	}

	// 정적 호출 변형: 제목을 리소스 ID로 받는다
	static void show(Activity _Activity, Handler _Handler, int Icon,
			int Title, String Message, OnSelectListener SelectCb) {
		// An invalid resource id makes getString throw before any dialog is built.
		String StrTitle = _Activity.getString(Title);
		show(_Activity, _Handler, Icon, StrTitle, Message, SelectCb);
	}

	// 정적 호출 변형: 제목과 버튼 텍스트를 문자열로 받는다
	static void showEx(Activity _Activity, Handler _Handler, int Icon,
			String Title, String Message, String TextYes, String TextNo,
			OnSelectListener SelectCb) {
		new YesNoDialog(_Activity, _Handler, Icon, Title, Message, TextYes,
				TextNo, SelectCb).show();
	}

	// 정적 호출 변형: 제목은 리소스 ID, 버튼 텍스트는 문자열로 받는다
	static void showEx(Activity _Activity, Handler _Handler, int Icon,
			int Title, String Message, String TextYes, String TextNo,
			OnSelectListener SelectCb) {
		String StrTitle = _Activity.getString(Title);
		showEx(_Activity, _Handler, Icon, StrTitle, Message, TextYes, TextNo,
				SelectCb);
	}
}
