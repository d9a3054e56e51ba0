/*
 * Shows a list of strings as an AlertDialog and reports the tapped entry, or a cancellation, to
 * caller-supplied callbacks. The static show overloads build an instance, and its show() posts the
 * dialog construction to the given Handler, so the dialog is built and shown on that handler's
 * thread. An item tap goes through mDialogBuiltInItemClickCb, which passes the index and string to
 * the select listener and then posts a dismiss. The Cancel button and the dialog's own cancel both
 * go through Cancel(), whose Canceled flag lets the cancel listener run at most once per instance.
 */
package com.symeren.rel4dmt_pri_pul;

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

  private static final int AlertDialog__THEME_TRADITIONAL=AlertDialog.THEME_TRADITIONAL;
  private static final int AlertDialog__THEME_HOLO_DARK=AlertDialog.THEME_HOLO_DARK;
  private static final int AlertDialog__THEME_HOLO_LIGHT=AlertDialog.THEME_HOLO_LIGHT;

  /**
   * Receives the zero-based index into the Strings list and the string at that index.
   */
  static interface OnSelectListener
    {
    void onSelect(final int position,final String item);
    }

  static interface OnCancelListener
    {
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
   * Stores the list by reference, and show() and the click handlers read it later. Changing its
   * contents after construction therefore changes what is shown and which string an index maps to.
   */
  SelectDialog(Activity _Activity
    ,Handler _Handler
    ,String Title
    ,ArrayList<String> Strings
    ,int Flags
    ,OnSelectListener SelectCb
    ,OnCancelListener CancelCb)
    {
    mActivity=_Activity;
    mHandler=_Handler;
    mTitle=Title;
    mStrings=Strings;
    mFlags=Flags;
    mUserSelectCb=SelectCb;
    mUserCancelCb=CancelCb;
    }

  void show()
    {
    // All dialog work runs inside the posted Runnable, so mDialog stays null until the handler
    // runs it. The click and cancel callbacks can only fire after that.
    mHandler.post(new Runnable()
      {
      @Override
      public void run()
        {
        boolean CancelOnTouchOutside;
        if ((mFlags & FLAG_CANCEL_ON_TOUCH_OUTSIDE)!=0)
          {
          CancelOnTouchOutside=true;
          }
        else
          {
          CancelOnTouchOutside=false;
          }
        AlertDialog.Builder bldr;
        // On Honeycomb and later the builder is created with the Holo light theme; older platforms
        // get the default builder.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
          {
          bldr=SelectDialog_ThemeBuilderAllocator.allocate(mActivity,AlertDialog__THEME_HOLO_LIGHT);
          }
        else
          {
          bldr=new AlertDialog.Builder(mActivity);
          }
        
        if (mTitle!=null)
          {
          bldr.setTitle(mTitle);
          }
        CharSequence	Items[]=new CharSequence[mStrings.size()];
        for (int i=0;i<Items.length;i++)
          {
          Items[i]=mStrings.get(i);
          }
        bldr.setItems(Items,mDialogBuiltInItemClickCb);
        // With neither the touch-outside flag nor a cancel listener, the back key cannot cancel
        // and no Cancel button is added. Otherwise the button and the cancel listener are both
        // wired to Cancel(). Example: Flags 1 with a null listener still gets the button, and a
        // cancel then only sets Canceled.
        if (!CancelOnTouchOutside && mUserCancelCb==null)
          {
          bldr.setCancelable(false);
          }
        else
          {
          bldr.setNegativeButton(android.R.string.cancel,mDialogCancelButtonCb);
          bldr.setCancelable(true);
          bldr.setOnCancelListener(mDialogCancelCb);
          }
        mDialog=bldr.create();
        // Touch-outside cancelling is a Dialog setting, so it is applied to the created dialog
        // rather than to the builder.
        if (CancelOnTouchOutside)
          {
          mDialog.setCanceledOnTouchOutside(true);
          }
        mDialog.show();
        }});
    }

  /**
   * An exception from the select listener is logged, not propagated, and the finally block still
   * posts the dismiss, so the dialog closes even when the listener fails. TLog.enter is paired
   * with TLog.leave in finally to keep the log nesting balanced.
   */
  private DialogInterface.OnClickListener mDialogBuiltInItemClickCb=new DialogInterface.OnClickListener()
    {
    @Override
    public void onClick(DialogInterface dialog,int which)
      {
      TLog.enter("SelDlg.onItemClick");
      try
        {
        if (mUserSelectCb!=null)
          {
          // which is a position in the Items array, and show() copies Items from mStrings in the
          // same order, so the same index is valid in mStrings.
          String Item=mStrings.get(which);
          mUserSelectCb.onSelect(which,Item);
          }
        }
      catch(Exception e)
        {
        if (Config.logging) {TLog.logException(e);}
        }
      finally
        {
        TLog.leave();
        mHandler.post(new Runnable()
          {
          @Override
          public void run()
            {
            mDialog.dismiss();
            }
          });
        }
      }
    };

  private AdapterView.OnItemClickListener mListViewItemClickCb=new AdapterView.OnItemClickListener()
    {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
      TLog.enter("SelDlg.onItemClick");
      try
        {
        if (mUserSelectCb!=null)
          {
          String Item=mStrings.get(position);
          mUserSelectCb.onSelect(position,Item);
          }
        }
      catch(Exception e)
        {
        if (Config.logging) {TLog.logException(e);}
        }
      finally
        {
        TLog.leave();
        mHandler.post(new Runnable()
          {
          @Override
          public void run()
            {
            mDialog.dismiss();
            }
          });
        }
      }
    };

  private DialogInterface.OnClickListener mDialogCancelButtonCb=new DialogInterface.OnClickListener()
    {
    @Override
    public void onClick(DialogInterface arg0,int arg1)
      {
      Cancel();
      }
    };

  /**
   * The back key and, when enabled, outside touches arrive here, while the Cancel button arrives
   * through mDialogCancelButtonCb. Both share Cancel().
   */
  private DialogInterface.OnCancelListener mDialogCancelCb=new DialogInterface.OnCancelListener()
    {
    @Override
    public void onCancel(DialogInterface dialog)
      {
      Cancel();
      }
    };

  /**
   * Bit in Flags. When it is set, a touch outside the dialog cancels it, and the dialog is
   * cancelable even without a cancel listener.
   */
  static final int FLAG_CANCEL_ON_TOUCH_OUTSIDE=1;

  static void show(Activity _Activity
    ,Handler _Handler
    ,String Title
    ,ArrayList<String> Strings
    ,int Flags
    ,OnSelectListener SelectCb
    ,OnCancelListener CancelCb)
    {
    (new SelectDialog(_Activity,_Handler,Title,Strings,Flags,SelectCb,CancelCb)).show();
    }

  /**
   * Passes Flags 0, so outside touches do not cancel, and the dialog is cancelable only when
   * CancelCb is non-null.
   */
  static void show(Activity _Activity
    ,Handler _Handler
    ,String Title
    ,ArrayList<String> Strings
    ,OnSelectListener SelectCb
    ,OnCancelListener CancelCb)
    {
    show(_Activity,_Handler,Title,Strings,0,SelectCb,CancelCb);
    }

  private boolean Canceled;

  /**
   * Synchronized and guarded by Canceled, so the user cancel listener runs at most once per
   * instance even if several cancel paths fire.
   */
  private synchronized void Cancel()
    {
    if (Canceled) { return; }
    Canceled=true;
    TLog.enter("SelDlg.onCancel");
    try
      {
      if (mUserCancelCb!=null)
        {
        mUserCancelCb.onCancel();
        }
      }
    catch(Exception e)
      {
      if (Config.logging) {TLog.logException(e);}
      }
    finally
      {
      TLog.leave();
      }
    }
  }
