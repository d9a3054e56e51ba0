/*
 * User list page made of a header and an ABodyMgmtUser body below it. The body's List_CardTarget
 * is saved to JSON, and on load the value waits in CardTargetInit. The first unforced layout then
 * copies it into both List_CardTarget and CardTarget and clears it. A stored 0 is treated as
 * nothing to restore.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtUser extends AFrag
{
	ABodyMgmtUser mBody;
	AViewIdex mView;

	AFragMgmtUser(MainActivity _Activity, AViewIdex _View )
	{
		super( _Activity, -1, new AFragHead( _Activity, -1, "User list", true, true ), null, null );
		mView  = _View;
		mBody   = new ABodyMgmtUser( _Activity, _View );
	}

	@Override void OnCreate ( boolean FirstCreate )
	{
		super.OnCreate( FirstCreate );
		if ( FirstCreate )
			Ctrl_AttachChild( mBody );
	}

	@Override boolean OnLayoutBegin ( boolean Forced )
	{
			boolean Handled = super.OnLayoutBegin( Forced ) && Forced == false;
			if    (     Handled )
			{
				Rect    rc = mCtrlRect;
				int rW = rc.width(), rH = rc.height();
				mBody.mCtrlRect.set( 0, mHead.mCtrlRect.bottom, rW, rH );

				if ( CardTargetInit != 0 )
				{
					mBody.List_CardTarget = CardTargetInit;
					mBody.CardTarget      = CardTargetInit;
					// Relayout happens only once the body has its names list; otherwise the
					// targets are just set.
					if ( mBody.mNames != null )
						mBody.OnChangeLayout();

					CardTargetInit  = 0;
				}
			}
		return Handled;
	}

	@Override void SetFullPage ( boolean FullPage )
	{
		super.SetFullPage( FullPage );
		if ( ! mBody.mCtrlShouldCreate  ) mBody.OnChangeLayout();
	}

	  /**
	   * Set by LoadStates and reset to 0 once OnLayoutBegin has applied it.
	   */
	  private int CardTargetInit;
	@Override void SaveStates ( JSONObject J, String Id ) throws Exception
	{
		super.SaveStates( J, Id );
		  Utils.JsonPut( J, Id + "CardTarget",   mBody. List_CardTarget );
	}

	@Override void LoadStates ( JSONObject J, String Id ) throws Exception
	{
		super.LoadStates( J, Id );
		  CardTargetInit  = Utils.JsonGetI32( J, Id + "CardTarget",  0 );
	}
}
