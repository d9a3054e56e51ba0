/*
 * Builds an AlertDialog with an optional icon, title, message and edit box when the handler runs
 * the posted task. OK hands the edit text, or "" without an edit box, to the select callback. The
 * cancel button and back both go through Cancel to the cancel callback. Exceptions from either
 * callback are logged when Config.logging is set. The static helpers either always add an edit box
 * (show) or never add one and allow no cancel (showMessage).
 */
package com.symeren.rel4dmt_pri_2pm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

class TextDialog
{
	Activity mActivity;
	Handler mHandler;

	interface OnSelectListener
	{
		void onSelect(String Text);
	}

	interface OnCancelListener
	{
		void onCancel();
	}

	OnSelectListener mUserSelectCb;
	OnCancelListener mUserCancelCb;

	int mIcon;
	String mTitle;
	String mMessage;
	String mText; // null: message only, no edit box
	int mTypeFlags; // low 24 bits: android.text.InputType, 0 = plain text

	TextDialog(Activity _Activity, Handler _Handler, int Icon, String Title, String Message, String Text, int TypeFlags, OnSelectListener SelectCb, OnCancelListener CancelCb)
	{
		mActivity = _Activity;
		mHandler = _Handler;
		mIcon = Icon;
		mTitle = Title;
		mMessage = Message;
		mText = Text;
		mTypeFlags = TypeFlags;
		mUserSelectCb = SelectCb;
		mUserCancelCb = CancelCb;
	}

	/**
	 * Both are set only inside the posted Runnable, so they stay null until it runs; mEdit also
	 * stays null without text.
	 */
	AlertDialog mDialog;
	EditText mEdit;

	// 확인 버튼 눌림 처리
	private DialogInterface.OnClickListener mDialogOkCb = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			TLog.enter("TextDlg.onClick");
			try
			{
				// The text is read at OK time, so it carries the user's edits rather than the
				// initial mText.
				if (mUserSelectCb != null)
					mUserSelectCb.onSelect(mEdit != null ? mEdit.getText().toString() : "");
			} catch (Exception e)
			{
				if (Config.logging)
				{
					TLog.logException(e);
				}
			} finally
			{
				TLog.leave();
			}
		}
	};

	// 취소 처리 (취소 버튼, 뒤로 가기)
	private void Cancel()
	{
		TLog.enter("TextDlg.onCancel");
		try
		{
			if (mUserCancelCb != null)
				mUserCancelCb.onCancel();
		} catch (Exception e)
		{
			if (Config.logging)
			{
				TLog.logException(e);
			}
		} finally
		{
			TLog.leave();
		}
	}

	private DialogInterface.OnClickListener mDialogNoCb = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			Cancel();
		}
	};

	private DialogInterface.OnCancelListener mDialogCancelCb = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			Cancel();
		}
	};

	final private static int AlertDialog__THEME_HOLO_LIGHT = AlertDialog.THEME_HOLO_LIGHT;

	void show()
	{
		// Nothing is built during show(); the caller returns before the dialog exists.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder bldr;
				// On Honeycomb and later the builder gets the holo light theme; older platforms
				// use the default builder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					bldr = YesNoDialog_ThemeBuilderAllocator.allocate(mActivity, AlertDialog__THEME_HOLO_LIGHT);
				} else
				{
					bldr = new AlertDialog.Builder(mActivity);
				}

				// The icon is set only together with a title, so an icon given with a null title
				// is dropped.
				if (mTitle != null)
				{
					if (mIcon != 0)
						bldr.setIcon(mIcon);

					bldr.setTitle(mTitle);
				}

				if (mMessage != null)
					bldr.setMessage(mMessage);

				if (mText != null)
				{
					// The top byte of the flags is ignored here; for example 0x01000002 gives 2,
					// InputType.TYPE_CLASS_NUMBER.
					int Type = mTypeFlags & 0xFFFFFF;
					// The builder's context keeps the edit box in the dialog's theme.
					mEdit = new EditText(bldr.getContext());
					mEdit.setInputType(Type != 0 ? Type : InputType.TYPE_CLASS_TEXT);
					mEdit.setText(mText);
					bldr.setView(mEdit);
				}

				bldr.setPositiveButton(android.R.string.ok, mDialogOkCb);

				// Without a cancel callback the dialog closes only through OK.
				if (mUserCancelCb != null)
				{
					bldr.setNegativeButton(android.R.string.cancel, mDialogNoCb);
					bldr.setCancelable(true);
					bldr.setOnCancelListener(mDialogCancelCb);
				} else
					bldr.setCancelable(false);

				mDialog = bldr.create();
				mDialog.show();
			}
		});
	}

	static void show(Activity _Activity, Handler _Handler, int Icon, String Title, String Message, String Text, int TypeFlags, OnSelectListener SelectCb, OnCancelListener CancelCb)
	{
		// A null Text becomes "", so this path always shows an edit box.
		new TextDialog(_Activity, _Handler, Icon, Title, Message, Text == null ? "" : Text, TypeFlags, SelectCb, CancelCb).show();
	}

	static void show(Activity _Activity, Handler _Handler, int Icon, int Title, String Message, String Text, int TypeFlags, OnSelectListener SelectCb, OnCancelListener CancelCb)
	{
		// Title is a string resource id, resolved here before delegating.
		String StrTitle = _Activity.getString(Title);
		show(_Activity, _Handler, Icon, StrTitle, Message, Text, TypeFlags, SelectCb, CancelCb);
	}

	static void showMessage(Activity _Activity, Handler _Handler, int Icon, String Title, String Message, OnSelectListener SelectCb)
	{
		// Null text means no edit box, and a null cancel callback makes the dialog non-cancelable,
		// so OK is the only way out and passes "".
		new TextDialog(_Activity, _Handler, Icon, Title, Message, null, 0, SelectCb, null).show();
	}

	static void showMessage(Activity _Activity, Handler _Handler, int Icon, int Title, String Message, OnSelectListener SelectCb)
	{
		String StrTitle = _Activity.getString(Title);
		showMessage(_Activity, _Handler, Icon, StrTitle, Message, SelectCb);
	}
}
