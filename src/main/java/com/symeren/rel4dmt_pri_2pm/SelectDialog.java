/*
 * Shows a list of strings as a modal choice dialog and reports the picked index and string, or a
 * cancel, to caller callbacks. show posts the dialog build onto the given Handler, where an
 * AlertDialog is made from mStrings with this object's listeners. An item click calls the select
 * callback and then posts a dismiss. The cancel button and the dialog's own cancel event both go
 * through Cancel, which lets the cancel callback run at most once. Exceptions thrown by either
 * callback are caught and, when logging is on, logged rather than passed on.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class SelectDialog
{
	static final boolean UseBuilderChoiceInterface=true;
	/**
	 * Bit in Flags. When it is set, a touch outside the dialog cancels it, and the dialog is also
	 * made cancelable.
	 */
	static final int FLAG_CANCEL_ON_TOUCH_OUTSIDE=1;
	private static final int AlertDialog__THEME_TRADITIONAL=AlertDialog.THEME_TRADITIONAL;
	private static final int AlertDialog__THEME_HOLO_DARK=AlertDialog.THEME_HOLO_DARK;
	private static final int AlertDialog__THEME_HOLO_LIGHT=AlertDialog.THEME_HOLO_LIGHT;
	interface OnSelectListener {void onSelect(int Index,String Value);}
	interface OnCancelListener {void onCancel();}
	Activity mActivity;
	Handler mHandler;
	String mTitle;
	ArrayList<String> mStrings;
	int mFlags;
	OnSelectListener mUserSelectCb;
	OnCancelListener mUserCancelCb;
	/**
	 * Created inside the posted Runnable, so it stays null until that Runnable has run. The posted
	 * dismiss Runnables read it later.
	 */
	AlertDialog mDialog;
	SelectDialog
	(
		Activity _Activity,Handler _Handler,String Title,ArrayList<String> Strings,int Flags,
		OnSelectListener SelectCb,OnCancelListener CancelCb
	)
	{
		mActivity=_Activity;
		mHandler=_Handler;
		mTitle=Title;
		mStrings=Strings;
		mFlags=Flags;
		mUserSelectCb=SelectCb;
		mUserCancelCb=CancelCb;
	}
	/**
	 * Does no UI work itself; everything happens when mHandler runs the posted Runnable, so the
	 * Handler must belong to a thread that may create views.
	 */
	void show()
	{
		//create dialog and show
		mHandler.post
		(
			new Runnable()
			{
				@Override public void run()
				{
					boolean CancelOnTouchOutside=((mFlags&FLAG_CANCEL_ON_TOUCH_OUTSIDE)!=0);
					// create the dialog
					AlertDialog.Builder bldr;
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
						bldr=SelectDialog_ThemeBuilderAllocator.allocate(mActivity,AlertDialog__THEME_HOLO_LIGHT);
					else
						bldr=new AlertDialog.Builder(mActivity); //pre-3.0 platforms use a alert dialog theme
					if(mTitle!=null)
						bldr.setTitle(mTitle);
					//create strings array from mStrings
					CharSequence[] Items=new CharSequence[mStrings.size()];
					// Items is filled in mStrings order, so the index the dialog reports is also
					// the index into mStrings.
					for(int i=0;i<Items.length;++i)
						Items[i]=mStrings.get(i);
					//specify string array and click listener
					bldr.setItems(Items,mDialogBuiltInItemClickCb);
					// A way out is offered only when touch-outside is enabled or a cancel callback
					// exists. With Flags 0 and no cancel callback, there is no cancel button and
					// the back key does not close the dialog, so the user must pick an item.
					if(!(CancelOnTouchOutside==false&&mUserCancelCb==null))
					{
						bldr.setNegativeButton(android.R.string.cancel,mDialogCancelButtonCb);
						bldr.setCancelable(true);
						bldr.setOnCancelListener(mDialogCancelCb);
					}
					else
						bldr.setCancelable(false);
					mDialog=bldr.create();
					// Set on the created dialog, not the builder. It only adds touch-outside
					// canceling on top of the cancelable setting above.
					if(CancelOnTouchOutside)
					{
						mDialog.setCanceledOnTouchOutside(true);
					}
					//show the dialog
					mDialog.show();
				}
			}
		);
	}
	static void show
	(
		Activity _Activity,Handler _Handler,String Title,ArrayList<String> Strings,int Flags,
		OnSelectListener SelectCb,OnCancelListener CancelCb
	)
	{
		new SelectDialog(_Activity,_Handler,Title,Strings,Flags,SelectCb,CancelCb).show();
	}
	static void show
	(
		Activity _Activity,Handler _Handler,String Title,ArrayList<String> Strings,
		OnSelectListener SelectCb,OnCancelListener CancelCb
	)
	{
		// Flags 0 means no cancel on touch outside.
		show(_Activity,_Handler,Title,Strings,0,SelectCb,CancelCb);
	}
	private DialogInterface.OnClickListener mDialogBuiltInItemClickCb=
		new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog,int which)
			{
				TLog.enter("SelDlg.onItemClick");
				try
				{
					if(mUserSelectCb!=null)
					{
						// which is the position in Items, and that matches the same index in
						// mStrings.
						String Item=mStrings.get(which);
						mUserSelectCb.onSelect(which,Item);
					}
				}
				catch(Exception e)
				{
					if(Config.logging)
						TLog.logException(e);
				}
				finally
				{
					TLog.leave();
					// The dismiss is posted rather than done at once, so it runs after this click
					// handler returns. It sits in finally, so the dialog still closes when the
					// callback throws.
					mHandler.post
					(
						new Runnable()
						{
							@Override public void run()
							{
								mDialog.dismiss();
							}
						}
					);
				}
			}
		};
	private AdapterView.OnItemClickListener mListViewItemClickCb=
		new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent,View view,int position,long id)
			{
				TLog.enter("SelDlg.onItemClick");
				try
				{
					if(mUserSelectCb!=null)
					{
						String Item=mStrings.get(position);
						mUserSelectCb.onSelect(position,Item);
					}
				}
				catch(Exception e)
				{
					if(Config.logging)
						TLog.logException(e);
				}
				finally
				{
					TLog.leave();
					mHandler.post
					(
						new Runnable()
						{
							@Override public void run()
							{
								mDialog.dismiss();
							}
						}
					);
				}
			}
		};
	/**
	 * Cancel-button route. It shares Cancel with the dialog's cancel event, so the user callback
	 * is not called twice.
	 */
	private DialogInterface.OnClickListener mDialogCancelButtonCb=
		new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog,int which)
			{
				Cancel();
			}
		};
	private DialogInterface.OnCancelListener mDialogCancelCb=
		new DialogInterface.OnCancelListener()
		{
			@Override public void onCancel(DialogInterface dialog) {Cancel();}
		};
	private boolean Canceled; //flag to perform only single cancel per created dialog
	/**
	 * Synchronized together with Canceled, so whichever cancel route fires first calls the user
	 * callback and later calls do nothing. Canceled is never reset, so one SelectDialog instance
	 * reports a cancel at most once.
	 */
	private synchronized void Cancel()
	{
		if(!Canceled)
		{
			Canceled=true;
			TLog.enter("SelDlg.onCancel");
			try
			{
				if(mUserCancelCb!=null)
					mUserCancelCb.onCancel();
			}
			catch(Exception e)
			{
				if(Config.logging)
					TLog.logException(e);
			}
			finally
			{
				TLog.leave();
			}
		}
	}
}
