/*
 * Shows a settings page: a header above an ABodyMgmtConf body. The body is attached on first
 * create, placed below the header, and laid out again on full-page changes. The body's CardTarget
 * is saved to JSON. On load, the value waits in CardTargetInit until the next non-first layout
 * applies it.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtConf extends AFrag
{
	AViewIdex mView;	
	ABodyMgmtConf mBody;	
	private int CardTargetInit;
	
	AFragMgmtConf(MainActivity _Activity, AViewIdex _View)
	{
		super(_Activity, -1, new AFragHead(_Activity, -1, "Settings", true, true), null, null);
		mView = _View;
		mBody = new ABodyMgmtConf(_Activity, _View);
	}
	
	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		if (FirstCreate)
		{
			Ctrl_AttachChild(mBody);
		}
	}
	
	@Override
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		boolean Ret = false;
		if (super.OnLayoutBegin(FirstLayout))
		{
			if (!FirstLayout)
			{
				Rect rc = mCtrlRect;
				int rw = rc.width(), rh = rc.height();
				// The body fills the width, from the header's bottom edge down to the page bottom.
				mBody.mCtrlRect.set(0, mHead.mCtrlRect.bottom, rw, rh);
				// A value of 0 means there is nothing to restore. The body lays itself out again
				// only if it already has cards, and the pending value is cleared either way.
				if (CardTargetInit != 0)
				{
					mBody.CardTarget = CardTargetInit;
					if (mBody.mNumCards > 0) mBody.OnChangeLayout();
					CardTargetInit = 0;
				}
				Ret = true;
			}
		}
		return Ret;
	}
	
	@Override
	void SetFullPage(boolean FullPage)
	{
		super.SetFullPage(FullPage);
		// A new layout is requested only once the body no longer needs creating.
		if (!mBody.mCtrlShouldCreate) mBody.OnChangeLayout();
	}
	
	@Override
	void SaveStates(JSONObject J, String Scope) throws Exception
	{
		super.SaveStates(J, Scope);
		Utils.JsonPut(J, Scope + "CardTarget", mBody.CardTarget);
	}
	
	@Override
	void LoadStates(JSONObject J, String Scope) throws Exception
	{
		super.LoadStates(J, Scope);
		CardTargetInit = Utils.JsonGetI32(J, Scope + "CardTarget", 0);
	}
}
