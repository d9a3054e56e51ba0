/*
 * Shows a user list page built like the settings page. ABodyMgmtUser is attached on first create,
 * placed under the header, and laid out again on full-page changes. The saved card is
 * List_CardTarget. After loading, it waits in CardTargetInit for a non-first layout.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtUser extends AFrag
{
	AViewIdex mView;
	ABodyMgmtUser mBody;
	
	private int CardTargetInit;
	
	AFragMgmtUser(MainActivity _Activity, AViewIdex _View)
	{
		super(_Activity, -1, new AFragHead(_Activity, -1, "User list", true, true), null, null);
		mView = _View;
		mBody = new ABodyMgmtUser(_Activity, _View);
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
				mBody.mCtrlRect.set(0, mHead.mCtrlRect.bottom, rw, rh);
				// The loaded value goes into both List_CardTarget and CardTarget, and 0 means
				// there is nothing to restore. A new layout runs only once mNames is set, and the
				// pending value is cleared either way.
				if (CardTargetInit != 0)
				{
					mBody.List_CardTarget = CardTargetInit;
					mBody.CardTarget = CardTargetInit;
					if (mBody.mNames != null) mBody.OnChangeLayout();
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
		if (!mBody.mCtrlShouldCreate) mBody.OnChangeLayout();
	}
	
	@Override
	void SaveStates(JSONObject J, String Scope) throws Exception
	{
		super.SaveStates(J, Scope);
		// Only List_CardTarget is saved; on load, CardTarget is set from that same value.
		Utils.JsonPut(J, Scope + "CardTarget", mBody.List_CardTarget);
	}
	
	@Override
	void LoadStates(JSONObject J, String Scope) throws Exception
	{
		super.LoadStates(J, Scope);
		CardTargetInit = Utils.JsonGetI32(J, Scope + "CardTarget", 0);
	}
}
