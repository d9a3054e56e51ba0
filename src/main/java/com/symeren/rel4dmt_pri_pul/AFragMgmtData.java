/*
 * Data list page that pairs a header, built with the NoFragCtrl flag, and an ABodyMgmtData body
 * filling the space under it. State saving and loading only delegate to the base class.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtData extends AFrag
{
	ABodyMgmtData mBody;
	AViewIdex mView;

	AFragMgmtData(MainActivity _Activity, AViewIdex _View, boolean NoFragCtrl )
	{
		super( _Activity, -1, new AFragHead( _Activity, -1, "Data list", true, NoFragCtrl ), null, null );
		mView  = _View;
		mBody  = new ABodyMgmtData( _Activity, _View );
	}

	@Override void OnCreate ( boolean FirstCreate )
	{
		super.OnCreate( FirstCreate );
		if ( FirstCreate )
			Ctrl_AttachChild( mBody );
	}

	@Override boolean OnLayoutBegin ( boolean Forced )
	{
			// Only unforced layouts that the base handled resize the body, from the header's
			// bottom edge to the full height.
			boolean Handled = super.OnLayoutBegin( Forced ) && Forced == false;
			if    (     Handled )
			{
				Rect    rc = mCtrlRect;
				int rW = rc.width(), rH = rc.height();
				mBody.mCtrlRect.set( 0, mHead.mCtrlRect.bottom, rW, rH );
			}
		return Handled;
	}

	@Override void SetFullPage ( boolean FullPage )
	{
		super.SetFullPage( FullPage );
		if ( ! mBody.mCtrlShouldCreate  ) mBody.OnChangeLayout();
	}

	@Override void SaveStates ( JSONObject J, String Id ) throws Exception
	{
		super.SaveStates( J, Id );
	}

	@Override void LoadStates ( JSONObject J, String Id ) throws Exception
	{
		super.LoadStates( J, Id );
	}
}
