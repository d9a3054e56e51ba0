package com.symeren.rel4dmt_pri_2pm;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * System Toast, posted to the handler so it may be used from any thread. A null handler shows at
 * once, so the caller must then be on the UI thread.
 */
class Toaster implements Runnable
{
	Context mContext;
	Handler mHandler;
	String mText;
	boolean mLong;
	boolean mExit; // mContext is then the MainActivity to finish

	Toaster(Context _Context, Handler _Handler, String Text, boolean Long, boolean Exit)
	{
		mContext = _Context;
		mHandler = _Handler;
		mText = Text;
		mLong = Long;
		mExit = Exit;
	}

	void DoShow()
	{
		if (mHandler == null)
			run();
		else
			mHandler.post(this);
	}

	@Override
	public void run()
	{
		Toast.makeText(mContext, mText, mLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		if (mExit)
			((MainActivity) mContext).FinishActivity();
	}

	static void Show(MainActivity _Activity, Handler _Handler, String Text, boolean Long)
	{
		new Toaster(_Activity, _Handler, Text, Long, false).DoShow();
	}

	static void ShowAndExit(MainActivity _Activity, Handler _Handler, String Text, boolean Long)
	{
		new Toaster(_Activity, _Handler, Text, Long, true).DoShow();
	}
}
