/*
 * A control owning one gasket child per pane, placed side by side across its rect and saved or
 * loaded as JSON under indexed scopes. Loading first lays the panes out, so gaskets exist before
 * their state is read. Saving remembers each pane's floating gasket, calls OnSelectWork(6) on
 * panes that have one, writes each pane, then calls OnSelectWork(6) on every remembered floating
 * gasket. Later layout passes reposition the existing gaskets without resetting them.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;

import org.json.JSONObject;

class AIdexBody extends ACtrl {
	static final int NumPanes = AIdex.NumPanes;
	int mFrmW;
	/**
	 * Entries stay null until LayoutGasksEx fills them, and they are never filled in Emgx mode.
	 */
	final AIdexGask[] mGasks = new AIdexGask[NumPanes];
	AViewIdex mView;

	AIdexBody(MainActivity Activity, AViewIdex _View) {
		super(Activity, 200000);
		mView = _View;
	}

	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
	}

	AIdexGask[] GetFloatingGasks() {
		// Builds a new array parallel to mGasks. It is captured before the OnSelectWork calls so
		// those same gaskets can be handed to RestoreFloatingGasks afterwards.
		AIdexGask[] Floatings = new AIdexGask[mGasks.length];
		for (int i = 0; i < mGasks.length; ++i) {
			Floatings[i] = mGasks[i] != null ? mGasks[i].mFloatingGask : null;
		}
		return Floatings;
	}

	void DestroyFloatingGasks() {
		for (AIdexGask G : mGasks) {
			if (G != null && G.mFloatingGask != null)
				G.OnSelectWork(6);
		}
	}

	void RestoreFloatingGasks(AIdexGask[] Floatings) {
		for (AIdexGask G : Floatings) {
			if (G != null)
				G.OnSelectWork(6);
		}
	}

	void SaveStates(JSONObject J, String Scope) throws Exception {
		AIdexGask[] Floatings = GetFloatingGasks();
		DestroyFloatingGasks();
		if (mGasks != null) {
			// Each pane gets the scope prefix "mGasks[i].", keeping its keys distinct from the
			// other panes'.
			for (int i = 0; i < mGasks.length; ++i) {
				if (mGasks[i] != null)
					mGasks[i].SaveStates(J, Scope + "mGasks[" + i + "].");
			}
		}
		RestoreFloatingGasks(Floatings);
	}

	void LoadStates(JSONObject J, String Scope) throws Exception {
		LoadStatesEx(J, Scope, true);
	}

	void LoadStatesEx(JSONObject J, String Scope, boolean WithRightPane) throws Exception {
		// Panes 0 and 1 are always reset. Pane 2 is reset and loaded only when WithRightPane is
		// true; otherwise loading stops after two panes.
		LayoutGasksEx(true, true, WithRightPane);
		TLog.v("{ Body.LoadStates " + Scope);
		int NumGasks = Math.min(NumPanes, (WithRightPane ? mGasks.length : 2));
		for (int i = 0; i < NumGasks; ++i) {
			if (mGasks[i] != null)
				mGasks[i].LoadStates(J, Scope + "mGasks[" + i + "].");
		}
		TLog.v("} Body.LoadStates " + Scope);
	}

	void LayoutGasks(boolean Reset) {
		LayoutGasksEx(Reset, Reset, Reset);
	}

	void LayoutGasksEx(boolean Reset0, boolean Reset1, boolean Reset2) {
		// A full reset detaches every child and nulls the array so fresh gaskets are created
		// below. A partial reset keeps the gasket objects but clears their children, fragment,
		// sub-gaskets and floating gasket. Indices from 2 up follow Reset2.
		if (Reset0 && Reset1 && Reset2) {
			Ctrl_DetachAllChilds(true);
			Arrays.fill(mGasks, null);
		}
		else {
			for (int i = 0; i < mGasks.length; ++i) {
				boolean ResetThis = i == 0 ? Reset0 : i == 1 ? Reset1 : Reset2;
				if (ResetThis && mGasks[i] != null) {
					mGasks[i].Ctrl_DetachAllChilds(true);
					mGasks[i].mFrag = null;
					mGasks[i].mGasks = null;
					mGasks[i].mFloatingGask = null;
				}
			}
		}


		if (!AIdex.IsMode(AIdex.Emgx)) {

			boolean RootGasksArePortrait = Config.IdexBuild;
			Rect rc = mCtrlRect;
			int rw = rc.width();
			int rh = rc.height();
			// The margin is 1% of the width but at least 9 px, and the frame gap is a third of
			// that but at least 3. Example with rw=1200 and 3 panes: margin 12, gap 4, GaskW 389.
			// The leftover pixel is split into the lead, so the lefts fall at 12, 405 and 798.
			int MargW = Math.max(9, Math.round(rw * 0.01f));
			int MargH = MargW;
			mFrmW = Math.max(3, MargW / 3);
			int GaskFreeW = rw - (mFrmW * (NumPanes - 1) + MargW + MargW);
			int GaskW = GaskFreeW / NumPanes;
			int GaskLeadL = MargW + (rw - MargW * 2 - (NumPanes * GaskW + mFrmW * (NumPanes - 1))) / 2;
			int t = MargH;
			int b = rh - MargH;
			for (int i = 0; i < mGasks.length; ++i) {
				if (mGasks[i] == null) {
					mGasks[i] = new AIdexGask(mActivity, mView, RootGasksArePortrait);
					Ctrl_AttachChild(mGasks[i]);
				}
				AIdexGask Gask = mGasks[i];
				// A gasket missing from the child list is logged, shown in a toast, and attached
				// again.
				if (!mCtrlChilds.contains(Gask)) {
					String Msg = this + ": Re-link lost gasket[" + i + "]=" + Gask;
					TLog.e(Msg);
					AToast.Show(Msg);
					Ctrl_AttachChild(Gask);
				}
				int l = GaskLeadL + (mFrmW + GaskW) * i;
				int r = l + GaskW;
				Gask.mCtrlRect.set(l, t, r, b);
			}
		}

	}

	@Override
	boolean OnLayoutBegin(boolean FirstLayout) {
		// Only non-first passes that the base accepts reposition the panes, and they do so without
		// reset; the first layout returns false.
		if (super.OnLayoutBegin(FirstLayout)) {
			if (!FirstLayout) {
				LayoutGasks(false);
				return true;
			}
		}
		return false;
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {

	}

}
