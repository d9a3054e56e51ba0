/*
 * Settings page made of a header and an ABodyMgmtConf body that fills the area below the header.
 * The body's CardTarget is saved to JSON, and on load it is held in CardTargetInit until the next
 * unforced layout applies it once. A stored 0 means nothing to restore.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtConf extends AFrag
{
	ABodyMgmtConf mBody;
	AViewIdex mView;

	AFragMgmtConf(MainActivity _Activity, AViewIdex _View )
	{
		super( _Activity, -1, new AFragHead(_Activity, -1, "Settings", true, true ), null, null );
		mView  = _View;
		mBody   = new ABodyMgmtConf( _Activity, _View );
	}

	@Override void OnCreate ( boolean FirstCreate )
	{
		super.OnCreate( FirstCreate );
		// The body is attached only on first creation, so re-creation does not attach it twice.
		if ( FirstCreate )
			Ctrl_AttachChild( mBody );
	}

	@Override boolean OnLayoutBegin ( boolean Forced )
	{
			// Forced layouts skip body placement. For example, a 720x1280 rect with the header
			// bottom at 96 puts the body at (0,96,720,1280).
			boolean Handled = super.OnLayoutBegin( Forced ) && Forced == false;
			if    (     Handled )
			{
				Rect    rc = mCtrlRect;
				int rW = rc.width(), rH = rc.height();
				mBody.mCtrlRect.set( 0, mHead.mCtrlRect.bottom, rW, rH );

				if ( CardTargetInit != 0 )
				{
					mBody.CardTarget   = CardTargetInit;
					// Without cards the target is only stored; relayout happens once cards exist.
					if ( mBody.mNumCards > 0 )
						mBody.OnChangeLayout();

					CardTargetInit  = 0;
				}
			}
		return Handled;
	}

	@Override void SetFullPage ( boolean FullPage )
	{
		super.SetFullPage( FullPage );
		// Relayout is done only once the body has been created.
		if ( ! mBody.mCtrlShouldCreate  ) mBody.OnChangeLayout();
	}

	  private int CardTargetInit;
	@Override void SaveStates ( JSONObject J, String Id ) throws Exception
	{
		super.SaveStates( J, Id );
		  Utils.JsonPut( J, Id + "CardTarget",   mBody.  CardTarget );
	}

	@Override void LoadStates ( JSONObject J, String Id ) throws Exception
	{
		super.LoadStates( J, Id );
		  CardTargetInit  = Utils.JsonGetI32( J, Id + "CardTarget",  0 );
	}
}
