/*
 * Shows a data list page: an ABodyMgmtData body attached on first create, placed below the header
 * on each non-first layout, and laid out again on full-page changes. It adds no saved state of its
 * own, and the header's last flag comes from NoFragCtrl.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtData extends AFrag
{
	AViewIdex mView;
	ABodyMgmtData mBody;
	
	AFragMgmtData(MainActivity _Activity, AViewIdex _View, boolean NoFragCtrl)
	{
		super(_Activity, -1, new AFragHead(_Activity, -1, "Data list", true, NoFragCtrl), null, null);
		mView = _View;
		mBody = new ABodyMgmtData(_Activity, _View);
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
				// The body spans the full width, from the header's bottom edge down.
				mBody.mCtrlRect.set(0, mHead.mCtrlRect.bottom, rw, rh);
				Ret = true;
			}
		}
		return Ret;
	}
	
	@Override
	void SetFullPage(boolean FullPage)
	{
		super.SetFullPage(FullPage);
		// The body lays itself out again only after it has been created.
		if (!mBody.mCtrlShouldCreate) mBody.OnChangeLayout();
	}
	
	@Override
	void SaveStates(JSONObject J, String Scope) throws Exception
	{
		super.SaveStates(J, Scope);
	}
	
	@Override
	void LoadStates(JSONObject J, String Scope) throws Exception
	{
		super.LoadStates(J, Scope);
	}
}
