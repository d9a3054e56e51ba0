/*
 * Lays out the index screen's top-level gaskets as NumPanes equal-width columns, separated by thin
 * frame gaps and centred inside margins. A layout either rebuilds all gaskets or clears selected
 * ones; it then creates any missing gasket, re-attaches one that dropped out of the child list,
 * and sets each rectangle. Saving folds floating gaskets back before writing and re-opens them
 * afterwards. Loading resets the layout first, so each gasket reads its state into a cleared one.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;

import org.json.JSONObject;

class AIdexBody extends ACtrl
{
  /**
   * Has a fixed length of NumPanes, and its slots stay null until LayoutGasksEx fills them outside
   * Emgx mode.
   */
  final        AIdexGask[] mGasks = new AIdexGask[NumPanes];

  final static int NumPanes = AIdex.NumPanes;

  /**
   * Gap width between adjacent gaskets, recomputed on every layout.
   */
  int mFrmW;
  AViewIdex mView;


  AIdexBody(MainActivity Activity, AViewIdex _View)
  {
    super( Activity, 200000 );
    mView    = _View;
  }

  @Override void OnCreate(boolean FirstCreate)
  {
    super.OnCreate(FirstCreate);

  }

  AIdexGask[] GetFloatingGasks()
  {
    AIdexGask[] Floatings = new AIdexGask[ mGasks.length ];
    for ( int i = 0; i < mGasks.length; i++ )
      Floatings[i] = mGasks[i] != null ? mGasks[i].mFloatingGask : null;
    return Floatings;
  }

  void DestroyFloatingGasks()
  {
    for ( AIdexGask G : mGasks )
      if ( G != null && G.mFloatingGask != null )
        G.OnSelectWork( AIdexGask.NWork_SwtFull );
  }

  void RestoreFloatingGasks(AIdexGask[] Floatings)
  {
    for ( AIdexGask G : Floatings )
      if ( G != null )
        G.OnSelectWork( AIdexGask.NWork_SwtFull );
  }


  /**
   * Folding floating gaskets back before the loop means each gasket saves its state without a
   * detached copy; the list taken beforehand is then used to re-open them. Keys are prefixed with
   * the scope and the slot index, which matches what LoadStatesEx reads.
   */
  void SaveStates(JSONObject J, String Scope) throws Exception
  {
    AIdexGask[] Floatings = GetFloatingGasks();
    DestroyFloatingGasks();
    if ( mGasks != null )
    {
      for ( int i = 0; i < mGasks.length; i++ )
        if ( mGasks[i] != null )
          mGasks[i].SaveStates( J, Scope + "mGasks[" + i + "]." );
    }
    RestoreFloatingGasks( Floatings );
  }


  void LoadStates(JSONObject J, String Scope) throws Exception
  {
    LoadStatesEx( J, Scope, true );
  }


  /**
   * Gaskets 0 and 1 are always reset, but the right pane is reset and loaded only when
   * WithRightPane is true. With NumPanes=3 and WithRightPane false, no full reset happens and
   * gasket 2 keeps its current contents.
   */
  void LoadStatesEx(JSONObject J, String Scope, boolean WithRightPane) throws Exception
  {
    LayoutGasksEx( true, true, WithRightPane );

    TLog.v( "{ Body.LoadStates " + Scope );

    int NumGasks = Math.min( NumPanes, WithRightPane ? mGasks.length : 2 );

    for ( int i = 0; i < NumGasks; i++ )
    {
      if ( mGasks[i] != null )
        mGasks[i].LoadStates(J, Scope + "mGasks[" + i + "].");
    }

    TLog.v( "} Body.LoadStates " + Scope );
  }


  void LayoutGasks(boolean Reset)
  {
    LayoutGasksEx( Reset, Reset, Reset );
  }


  void LayoutGasksEx(boolean Reset0, boolean Reset1, boolean Reset2)
  {
    // A full reset drops every gasket so the loop below builds new ones. A partial reset only
    // clears the children, fragment and sub-gaskets of the gaskets that exist.
    if ( Reset0 && Reset1 && Reset2 )
    {
      Ctrl_DetachAllChilds( true );
      Arrays.fill( mGasks, null );
    }
    else
    for ( int i = 0; i < mGasks.length; i++ )
    {
      boolean ResetThis = i == 0 ? Reset0 : i == 1 ? Reset1 : Reset2;
      if ( ResetThis && mGasks[i] != null )
      {
        mGasks[i].Ctrl_DetachAllChilds( true );
        mGasks[i].mFrag = null;
        mGasks[i].mGasks = null;
        mGasks[i].mFloatingGask = null;
      }
    }

    // In Emgx mode nothing is created or positioned, so any slots cleared above stay empty.
    if ( !AIdex.IsMode(AIdex.Emgx) )
    {
      boolean RootGasksArePortrait = Config.IdexBuild;
      Rect rc = mCtrlRect;

      int rw = rc.width ();                                     // Ctrl-Width
      int rh = rc.height();

      // For example, rw=1000 with three panes gives a margin of 10, a gap of 3, a free width of
      // 974 and GaskW of 324. The 2 leftover pixels are split, so the gaskets start at 11, 338 and
      // 665 and the last ends at 989.
      int MargW = Math.max( 9, Math.round( rw * 0.010f ) ); // Left and right margins
      int MargH = MargW;
      mFrmW = Math.max( 3, (MargW / 3) );    // mFrmW - Gap frame width

      int GaskFreeW = rw - (mFrmW * (NumPanes - 1) + MargW + MargW);
      int GaskW = GaskFreeW / NumPanes;
      int GaskLeadL = MargW + (rw - MargW * 2 - (NumPanes * GaskW + mFrmW * (NumPanes - 1))) / 2;

      int t = MargH;
      int b = rh - MargH;

      for ( int i = 0; i < mGasks.length; i++ )
      {
        if ( mGasks[i] == null )
          Ctrl_AttachChild(mGasks[i] = new AIdexGask(mActivity, mView, RootGasksArePortrait));

        // Re-attach a gasket that is missing from the child list
        AIdexGask Gask = mGasks[ i ];
        if ( !mCtrlChilds.contains(Gask) )
        {
          String Msg = "" + this + ": Re-link lost gasket[" + i + "]=" + Gask;
          TLog.e( Msg );
          AToast.Show(Msg);
          Ctrl_AttachChild(Gask);
        }

        int l = GaskLeadL + (mFrmW + GaskW) * i;
        int r = l + GaskW ;
        Gask.mCtrlRect.set(l, t, r, b);
      }
    }
  }


  /**
   * Nothing happens on the first layout. Later calls pass no resets, so they only add missing
   * gaskets and update the rectangles.
   */
  @Override boolean OnLayoutBegin(boolean FirstLayout)
  {
    if ( !super.OnLayoutBegin(FirstLayout) || FirstLayout )
      return false;

    LayoutGasks(false);

    return true;
  }


  @Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
  {
  }

}
