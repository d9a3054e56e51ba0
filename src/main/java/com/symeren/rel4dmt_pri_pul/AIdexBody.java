/*
 * Lays out one AIdexGask per pane side by side inside its own rectangle and saves and loads each
 * gasket's state under a per-pane key prefix. Saving first records every floating gasket, takes
 * them down, saves each pane and then restores them. Loading first rebuilds the pane gaskets
 * through LayoutGasksEx and only then reads their states. Later layouts re-place the existing
 * gaskets without resetting them, and in Emgx mode no gaskets are created or placed.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;

import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////

class AIdexBody extends ACtrl
{
	static final int NumPanes = AIdex.NumPanes;

	////////////////////////////////////////////////////////////////////////
	// Constructor

	AIdexBody(MainActivity Activity, AViewIdex _View)
	{
		super(Activity, 200000);
		mView = _View;
	}
	
	////////////////////////////////////////////////////////////////////////

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}
	
	////////////////////////////////////////////////////////////////////////
	// Interface

	AIdexGask[] GetFloatingGasks()
	{
		// One slot per pane, null where the pane has no gasket or no floating gasket.
		AIdexGask[] Floatings = new AIdexGask[mGasks.length];
		for (int i=0; i<mGasks.length; i++) Floatings[i] = (mGasks[i] != null) ? mGasks[i].mFloatingGask : null;
		return Floatings;
	}
	
	/**
	 * Passes 6 to OnSelectWork on each owning gasket that has a floating gasket, whereas
	 * RestoreFloatingGasks passes it to the saved floating gaskets themselves.
	 */
	void DestroyFloatingGasks()
	{
		for (AIdexGask G : mGasks)
			if (G != null && G.mFloatingGask != null)
				G.OnSelectWork(6);
	}
	
	void RestoreFloatingGasks(AIdexGask[] Floatings)
	{
		for (AIdexGask G : Floatings)
			if (G != null)
				G.OnSelectWork(6);
	}
	
	void SaveStates(JSONObject J, String Scope) throws Exception
	{
		// floating gaskets are taken down while saving and brought back afterwards
		AIdexGask[] Floatings = GetFloatingGasks();
		DestroyFloatingGasks();
		if (mGasks != null) for (int i=0; i<mGasks.length; i++)
			if (mGasks[i] != null)
				mGasks[i].SaveStates(J, Scope+"mGasks["+i+"].");
		RestoreFloatingGasks(Floatings);
	}

	void LoadStates(JSONObject J, String Scope) throws Exception
	{
		LoadStatesEx(J, Scope, /*WithRightPane=*/true);
	}
	
	void LoadStatesEx(JSONObject J, String Scope, boolean WithRightPane) throws Exception
	{
		// With WithRightPane true this is a full reset that detaches and rebuilds every gasket;
		// otherwise only panes 0 and 1 are cleared in place and any third pane keeps its state.
		LayoutGasksEx(true, true, WithRightPane);
		
		TLog.v("{ Body.LoadStates "+Scope);
		// Without the right pane this is always 2, since NumPanes is 2 or 3.
		int NumGasks = Math.min(NumPanes, WithRightPane ? mGasks.length : 2);
		for (int i=0; i < NumGasks; i++)
			if (mGasks[i] != null)
				mGasks[i].LoadStates(J, Scope+"mGasks["+i+"].");
		TLog.v("} Body.LoadStates "+Scope);
	}

	////////////////////////////////////////////////////////////////////////
	// Draw
	
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
	}

	////////////////////////////////////////////////////////////////////////
	
	final AIdexGask[] mGasks = new AIdexGask[NumPanes];
	int mFrmW;
	AViewIdex mView;
	
	////////////////////////////////////////////////////////////////////////
	
	void LayoutGasks(boolean Reset)
	{
		LayoutGasksEx(Reset, Reset, Reset);
	}
	
	void LayoutGasksEx(boolean Reset0, boolean Reset1, boolean Reset2)
	{
		// Only a full reset drops and rebuilds every gasket; a partial reset clears the chosen
		// panes in place, skipping panes that have no gasket.
		if (Reset0 && Reset1 && Reset2) { Ctrl_DetachAllChilds(true); Arrays.fill(mGasks, null); }
		else for (int i=0; i<mGasks.length; i++)
		{
			boolean ResetThis = (i == 0) ? Reset0 : (i == 1) ? Reset1 : Reset2;
			if (ResetThis && mGasks[i] != null)
			{
				mGasks[i].Ctrl_DetachAllChilds(true);
				mGasks[i].mFrag = null;
				mGasks[i].mGasks = null;
				mGasks[i].mFloatingGask = null;
			}
		}
		
		if (AIdex.IsMode(AIdex.Emgx)) return;
		
		boolean RootGasksArePortrait = Config.IdexBuild;
		
		// For example, with rw=1000 and 2 panes: MargW=10, mFrmW=3, GaskFreeW=977, GaskW=488 and
		// GaskLeadL=10, so the gaskets span 10..498 and 501..989. GaskLeadL centres the pixels
		// lost to integer division.
		Rect rc = mCtrlRect; final int rw = rc.width(), rh = rc.height();
		
		int
			MargW = Math.max(9, Math.round(rw * 0.010f)), MargH = MargW,
			GaskFreeW,
			GaskW,
			GaskLeadL,
			l, r,
			t = MargH,
			b = rh - MargH;
		mFrmW = Math.max(3, MargW / 3);
		GaskFreeW = (rw - (MargW + MargW + mFrmW * (NumPanes - 1)));
		GaskW = GaskFreeW / NumPanes;
		GaskLeadL = MargW + (rw - (MargW + MargW) - (mFrmW * (NumPanes - 1) + GaskW * NumPanes)) / 2;
		
		for (int i=0; i<mGasks.length; i++)
		{
			if (mGasks[i] == null)
			{
				mGasks[i] = new AIdexGask(mActivity, mView, RootGasksArePortrait);
				Ctrl_AttachChild(mGasks[i]);
			}
			AIdexGask Gask = mGasks[i];
			// A gasket that is still referenced but missing from the child list is logged, shown
			// as a toast and attached again so it keeps receiving layout.
			if (!mCtrlChilds.contains(Gask))
			{
				String Msg = ""+this+": Re-link lost gasket["+i+"]="+Gask;
				TLog.e(Msg); AToast.Show(Msg);
				Ctrl_AttachChild(Gask);
			}
			l = GaskLeadL + (mFrmW + GaskW) * i;
			r = l + GaskW;
			Gask.mCtrlRect.set(l,t,r,b);
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		// The first layout returns false without placing gaskets; only later layouts re-place them
		// and return true.
		if (!super.OnLayoutBegin(FirstLayout)) return false;
		
		// on later layouts, re-place the existing gaskets without resetting them
		if (!FirstLayout)
		{
			LayoutGasks(false);
			return true;
		}
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////
}
