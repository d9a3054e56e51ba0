/*
 * Maintains a tree of drawable controls in which each node lays out, creates, draws, pauses,
 * resumes and destroys itself and then its children, and flags passed down control what reruns.
 * Ctrl_Draw drives the cycle: it first runs any pending layout and create passes through
 * Ctrl_CreateAndLayout, then OnDraw, then recurses into children, so subclasses customise
 * behaviour mainly through the On* hooks. Layout turns each control's relative rect into absolute
 * coordinates by adding its parent's already computed outer rect. Commands, touches, drags and
 * scrolls bubble from a child up through its parents. Each control also owns a synchronized
 * name-to-resource map whose bitmaps are recycled when entries are replaced, popped or cleared.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.InputType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class ACtrl {

	static final boolean mUsingFixedWidthFont = true;
	
	enum CmdDragEvent { Down, Move, Up, Cancel }

	/**
	 * Anchor values pack both axes into one int: X uses values 0 to 2 in bits 0 to 1, Y uses 0, 16
	 * or 32 in bits 4 to 5, so for UAnc1H = 2 | 16 = 18, masking with XAncMask gives 2 (right) and
	 * masking with YAncMask and shifting by 4 gives 1 (center).
	 */
	static final int XAnc0 = 0;		// Left
	static final int XAnc1 = 2;		// Right
	static final int XAncH = 1;		// Horizontal center
	static final int YAnc0 = 0;		// Top
	static final int YAnc1 = 32;	// Bottom
	static final int YAncH = 16;	// Vertical center
	
	static final int XAncMask = XAnc0 | XAncH | XAnc1;
	static final int YAncMask = YAnc0 | YAncH | YAnc1;
	static final int XAncShift = 0;			// Anchored position will be stored in lower bits (0~1)
	static final int YAncShift = 4;			// Anchored position will be stored in upper bits (4~5)
	static final int UAnc00 = XAnc0 | YAnc0;	// Top-left
	static final int UAncH0 = XAncH | YAnc0;	// Top-horizontal center
	static final int UAnc10 = XAnc1 | YAnc0;	// Top-right
	static final int UAnc0H = XAnc0 | YAncH;	// Center-left
	static final int UAncHH = XAncH | YAncH;	// Middle-center
	static final int UAnc1H = XAnc1 | YAncH;	// Center-right
	static final int UAnc01 = XAnc0 | YAnc1;	// Bottom-left
	static final int UAncH1 = XAncH | YAnc1;	// Bottom-horizontal center
	static final int UAnc11 = XAnc1 | YAnc1;	// Bottom-right

	/**
	 * Set to the constructor argument; it is used for id lookups and as the command id registered
	 * in the UiSet.
	 */
	int mCtrlId = -1;
	ACtrl mCtrlParent;
	final ArrayList<ACtrl> mCtrlChilds;

	MainActivity mActivity;
	Handler mHandler;
	AWindow mWindow;
	/**
	 * Window size copied once in the constructor; nothing shown here refreshes it later.
	 */
	int ww, wh;
	
	/**
	 * mCtrlRect is relative to the parent, while mCtrlRectOut is the absolute rect computed in
	 * Ctrl_Layout and used for drawing and hit regions.
	 */
	Rect mCtrlRect, mCtrlRectOut;
	boolean mCtrlShouldLayout, mCtrlShouldCreate, mCtrlHasCmd;
	String mCtrlText;
	int mCtrlFgColor, mCtrlBgColor;
	float mCtrlTextSize;
	boolean mCtrlTextAutoSize, mCtrlTextBold;
	boolean mFinalized;

	/**
	 * Reads the activity's handler and window, so the activity's window must exist first. The
	 * default text size is 5% of the window height, for example 40 for a height of 800. The
	 * background alpha of 0 makes OnDraw skip the fill.
	 */
	ACtrl(MainActivity Activity, int CtrlId) {
		TLog.v(this + ".ctor");
		mCtrlId = -1;
		mFinalized = false;
		mCtrlChilds = new ArrayList<ACtrl>();
		mCtrlTextAutoSize = true;
		mCtrlRect = new Rect();
		mCtrlRectOut = new Rect();
		mCtrlShouldLayout = true;
		mCtrlShouldCreate = true;
		EverDrawn = false;
		mActivity = Activity;
		mHandler = mActivity.mHandler;
		mWindow = mActivity.mWindow;
		ww = mWindow.WinW;
		wh = mWindow.WinH;
		mCtrlId = CtrlId;
		mCtrlFgColor = 0xFF000000;
		mCtrlBgColor = 0x00000000;
		mCtrlTextSize = wh * 0.05F;
	}

	void Ctrl_SetTextAttr(boolean Bold, boolean AutoSize, float Size) {
		mCtrlTextBold = Bold;
		mCtrlTextAutoSize = AutoSize;
		mCtrlTextSize = Size;
	}

	void Ctrl_SetTextAutoSize(boolean Auto) {
		mCtrlTextAutoSize = Auto;
	}

	/**
	 * An explicit size turns auto sizing off; Ctrl_SetTextAttr instead sets both independently.
	 */
	void Ctrl_SetTextSize(float TextSize) {
		mCtrlTextAutoSize = false;
		mCtrlTextSize = TextSize;
	}

	void Ctrl_SetTextBold(boolean Bold) {
		mCtrlTextBold = Bold;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + mCtrlId + ")";
	}

	void Ctrl_PrintTree(int Depth) {
		StringBuilder sb = new StringBuilder();
		int i;
		for (i = 0; i < Depth; i++) {
			sb.append(' ');
		}
		sb.append(this.toString());
		TLog.i(sb.toString());
		int NumChilds = mCtrlChilds.size();
		for (i = 0; i < NumChilds; i++) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.Ctrl_PrintTree(Depth + 1);
		}
	}

	boolean Ctrl_IsUi(UiSet Ui) {
		return (Ui != null && Ui.Ctrl == this);
	}

	static boolean Ctrl_IsUi(UiSet Ui, Object Ctrl, int CtrlId) {
		return (Ui != null && Ui.Ctrl == Ctrl && Ui.CtrlId == CtrlId);
	}

	/**
	 * Matches by reference and id; when WithInside is true, the UiSet must also carry FLAG_INSIDE.
	 */
	static boolean Ctrl_IsUi(UiSet Ui, Object Ctrl, int CtrlId, boolean WithInside) {
		return (Ui != null && Ui.Ctrl == Ctrl && Ui.CtrlId == CtrlId && (!WithInside || (Ui.Flag & UiSet.FLAG_INSIDE) != 0));
	}

	/**
	 * Registers this control's absolute rect as a hit region only when mCtrlHasCmd is set, and
	 * FindFast prevents a duplicate entry on every redraw. The rect is passed as a new RectF built
	 * from mCtrlRectOut.
	 */
	void Ctrl_AddToCommands(UiSet UiRoot) {
		if (mCtrlHasCmd && UiRoot != null) {
			if (UiRoot.FindFast(this, mCtrlId) == null) {
				UiRoot.Add(new RectF(mCtrlRectOut), this, mCtrlId);
			}
		}
	}

	/**
	 * Only a root that is an AView is flagged; a detached subtree whose root is a plain control
	 * marks nothing.
	 */
	void Ctrl_InvalidateCommands() {
		ACtrl Root = Ctrl_GetRoot();
		if (Root instanceof AView) {
			((AView)Root).UiInvalidated = true;
		}
	}

	/**
	 * A child already in the list is ignored. Otherwise the child is added, the parent is marked
	 * for relayout, and the root's commands are invalidated.
	 */
	void Ctrl_AttachChild(ACtrl Child) {
		final String tag = this + ".AttachChild: " + Child;
		TLog.v(tag);
		if (!mCtrlChilds.contains(Child)) {
			mCtrlChilds.add(Child);
			Child.mCtrlParent = this;
			mCtrlShouldLayout = true;
			TLog.v(tag + " :Done");
			Ctrl_InvalidateCommands();
		}
	}

	void Ctrl_AttachParent(ACtrl Parent) {
		if (Parent != null) {
			Parent.Ctrl_AttachChild(this);
		}
	}

	/**
	 * The child's resources are released even if it is not in this list. With Destroy,
	 * Ctrl_Destroy already detaches the child from this list through Ctrl_DetachParent, so the
	 * contains check keeps the second removal from running.
	 */
	void Ctrl_DetachChild(ACtrl Child, boolean Destroy) {
		final String tag = this + ".DetachChild: " + Child;
		TLog.v(tag);
		if (Destroy) {
			Child.Ctrl_Destroy();
		} else {
			Child.ClearAutoRes();
		}
		if (mCtrlChilds.contains(Child)) {
			mCtrlChilds.remove(Child);
			Child.mCtrlParent = null;
			mCtrlShouldLayout = true;
			TLog.v(tag + " :Done");
			Ctrl_InvalidateCommands();
		}
	}

	void Ctrl_DetachAllChilds(boolean Destroy) {
		final String tag = this + ".DetachAllChilds";
		TLog.v(tag);
		if (mCtrlChilds.size() > 0) {
			int i;
			if (Destroy) {
				// Each destroyed child removes itself from this list through Ctrl_DetachParent, so
				// the loop re-reads the size and always takes the last element rather than
				// advancing an index.
				while (mCtrlChilds.size() > 0) {
					int Last = mCtrlChilds.size() - 1;
					ACtrl Child = mCtrlChilds.get(Last);
					Child.Ctrl_Destroy();
					Child.mCtrlParent = null;
					mCtrlChilds.remove(Child);
				}
			} else {
				for (i = 0; i < mCtrlChilds.size(); i++) {
					ACtrl Ctrl = mCtrlChilds.get(i);
					Ctrl.ClearAutoRes();
					Ctrl.mCtrlParent = null;
				}
				mCtrlChilds.clear();
			}
			mCtrlShouldLayout = true;
			TLog.v(tag + " :Done");
			Ctrl_InvalidateCommands();
		}
	}
	
	void Ctrl_DetachParent(boolean Destroy) {
		if (mCtrlParent != null) {
			mCtrlParent.Ctrl_DetachChild(this, Destroy);
		}
	}

	/**
	 * Searches depth-first in pre-order, excluding this control itself, and returns the first
	 * reference-equal match or null.
	 */
	ACtrl Ctrl_FindInDescendants(ACtrl FindCtrl) {
		ACtrl Found;
		final Iterator<ACtrl> iterator = mCtrlChilds.iterator();
		while (iterator.hasNext()) {
			Found = iterator.next();
			if (Found == FindCtrl) {
				return Found;
			}
			if (Found.mCtrlChilds.size() > 0) {
				Found = Found.Ctrl_FindInDescendants(FindCtrl);
				if (Found != null) {
					return Found;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first child in pre-order that is an instance of Type; when Deep is false, only
	 * direct children are checked.
	 */
	ACtrl Ctrl_FindWithType(Class<?> Type, boolean Deep) {
		ACtrl Found;
		int NumChils = mCtrlChilds.size();
		for (int i = 0; i < NumChils; i++) {
			Found = mCtrlChilds.get(i);
			if (Type.isInstance(Found)) {
				return Found;
			}
			if (Deep && Found.mCtrlChilds.size() > 0) {
				Found = Found.Ctrl_FindWithType(Type, Deep);
				if (Found != null) {
					return Found;
				}
			}
		}
		return null;
	}

	ACtrl Ctrl_FindWithTypeAndId(Class<?> Type, int CtrlId, boolean Deep) {
		ACtrl Found;
		int NumChils = mCtrlChilds.size();
		for (int i = 0; i < NumChils; i++) {
			Found = mCtrlChilds.get(i);
			if (Found.mCtrlId == CtrlId && Type.isInstance(Found)) {
				return Found;
			}
			if (Deep && Found.mCtrlChilds.size() > 0) {
				Found = Found.Ctrl_FindWithTypeAndId(Type, CtrlId, Deep);
				if (Found != null) {
					return Found;
				}
			}
		}
		return null;
	}
	
	ACtrl Ctrl_FindWithId(int CtrlId, boolean Deep) {
		ACtrl Found;
		int NumChils = mCtrlChilds.size();
		for (int i = 0; i < NumChils; i++) {
			Found = mCtrlChilds.get(i);
			if (Found.mCtrlId == CtrlId) {
				return Found;
			}
			if (Deep && Found.mCtrlChilds.size() > 0) {
				Found = Found.Ctrl_FindWithId(CtrlId, Deep);
				if (Found != null) {
					return Found;
				}
			}
		}
		return null;
	}

	ACtrl Ctrl_GetRoot() {
		ACtrl Ctrl = this;
		while (Ctrl.mCtrlParent != null) {
			Ctrl = Ctrl.mCtrlParent;
		}
		return Ctrl;
	}

	/**
	 * OnLayoutBegin returning false leaves the control marked so Ctrl_CreateAndLayout lays it out
	 * again. For a parent outer rect at (100,50), a child rect (10,20,40,60) becomes
	 * (110,70,140,110).
	 */
	private void Ctrl_Layout() {
		mCtrlShouldLayout = false;
		if (!OnLayoutBegin(mCtrlShouldCreate)) {
			mCtrlShouldLayout = true;
		}
		mCtrlRectOut.set(mCtrlRect);
		if (mCtrlParent != null) {
			mCtrlRectOut.offset(mCtrlParent.mCtrlRectOut.left, mCtrlParent.mCtrlRectOut.top);
		}
		TLog.v(this + ".Layout: " + mCtrlShouldCreate + ": " + mCtrlRectOut);
		boolean ShouldLayoutLater = mCtrlShouldLayout;
		// If laying out a child marks this control again, for example by attaching a child to it,
		// the children pass restarts from the first child. ShouldLayoutLater remembers that
		// request so the flag is restored once a full pass finishes clean.
		do {
			mCtrlShouldLayout = false;
			for (int i = 0; i < mCtrlChilds.size(); i++) {
				ACtrl Ctrl = mCtrlChilds.get(i);
				Ctrl.Ctrl_Layout();
				if (mCtrlShouldLayout) {
					ShouldLayoutLater = true;
					break;
				}
			}
		} while(mCtrlShouldLayout);
		mCtrlShouldLayout = ShouldLayoutLater;
		if (!OnLayoutEnd(mCtrlShouldCreate)) {
			mCtrlShouldLayout = true;
		}
	}
	private boolean EverDrawn;

	void Ctrl_Draw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		if (!EverDrawn) {
			TLog.v(this + ".Draw: " + mCtrlShouldCreate);
			EverDrawn = true;
		}

		// Layout and create run lazily here, so structural changes take effect on the next draw.
		Ctrl_CreateAndLayout(false);
		
		// The control draws before its children, so children paint over it.
		OnDraw(c, p, UiRoot, UiDown);
		if (mCtrlChilds.size() > 0) {
			UiSet UiChild = UiRoot;
			boolean IsScrollCtrl = (this instanceof ACtrlVScroll);
			// Children of a scroll control register hit regions in its client UiSet and are drawn
			// clipped to its absolute rect, shifted by the rounded scroll offset; restore pairs
			// with this save.
			if (IsScrollCtrl) {
				ACtrlVScroll SCtrl = (ACtrlVScroll)this;
				UiChild = SCtrl.GetClient();
				c.save(Canvas.CLIP_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG);
				c.clipRect(SCtrl.mCtrlRectOut);
				c.translate(0, (float)Math.round(SCtrl.GetScroll()));
			}
			for (int i = 0; i < mCtrlChilds.size(); i++) {
				ACtrl Ctrl = mCtrlChilds.get(i);
				Ctrl.Ctrl_Draw(c, p, UiChild, UiDown);
			}
			if (IsScrollCtrl) {
				c.restore();
			}
		}
	}

	/**
	 * OnCreate runs on the parent before its children; the flag is cleared only after the whole
	 * subtree is created, so with ForceCreate on a created control OnCreate receives false.
	 */
	private void Ctrl_Create() {
		TLog.v(this + ".Create: " + mCtrlShouldCreate);
		OnCreate(mCtrlShouldCreate);
		for (int i = 0; i < mCtrlChilds.size(); i++) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.Ctrl_Create();
		}
		mCtrlShouldCreate = false;
	}

	/**
	 * Layout runs before create so OnCreate sees computed rects, and again afterwards in case
	 * creation or layout asked for another pass.
	 */
	void Ctrl_CreateAndLayout(boolean ForceCreate) {
		if (mCtrlShouldLayout) {
			Ctrl_Layout();
		}
		if (mCtrlShouldCreate || ForceCreate) {
			Ctrl_Create();
		}
		if (mCtrlShouldLayout) {
			Ctrl_Layout();
		}
	}

	/**
	 * Children are destroyed without detaching so the list is not changed while it is iterated;
	 * only the top control detaches from its parent, keeping its own resources released even
	 * though ClearAutoRes also walks the children.
	 */
	private void Ctrl_DestroyEx(boolean Detach) {
		TLog.v(this + ".Destroy: " + mCtrlShouldCreate);
		for (int i = 0; i < mCtrlChilds.size(); i++) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.Ctrl_DestroyEx(false);
		}
		OnDestroy();
		ClearAutoRes();
		if (Detach) {
			Ctrl_DetachParent(false);
		}
	}

	void Ctrl_Destroy() {
		Ctrl_DestroyEx(true);
	}

	/**
	 * The parent pauses and resumes before its children.
	 */
	void Ctrl_Pause() {
		TLog.v(this + ".Pause");
		OnPause();
		for (int i = 0; i < mCtrlChilds.size(); i++) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.Ctrl_Pause();
		}
	}

	void Ctrl_Resume() {
		TLog.v(this + ".Resume");
		OnResume();
		for (int i = 0; i < mCtrlChilds.size(); i++) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.Ctrl_Resume();
		}
	}

	void OnCreate(boolean FirstCreate) {
	}

	void OnDestroy() {
	}

	boolean OnLayoutBegin(boolean FirstLayout) {
		// An empty rect (width or height of 0 or less, such as Rect(0,0,0,10)) makes this return
		// false, which keeps the control marked for layout.
		boolean ReLayout = !(mCtrlRect.width() > 0 && mCtrlRect.height() > 0);
		if (ReLayout) {
			return false;
		}
		return true;
	}

	boolean OnLayoutEnd(boolean FirstLayout) {
		return true;
	}

	void OnPause() {
	}

	void OnResume() {
	}

	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		Ctrl_AddToCommands(UiRoot);
		// Only exactly 0 skips the fill; another colour with zero alpha is still drawn.
		if (mCtrlBgColor != 0) {
			Utils.DrawRect(c, mCtrlRectOut, mCtrlBgColor, true, p);
		}
	}

	/**
	 * Commands and touches bubble up but stop below an AView parent, returning false; drag and
	 * scroll events below are passed up to any parent, AView included.
	 */
	boolean OnCommand(Object Ctrl, int CtrlId) {
		return (mCtrlParent != null && !(mCtrlParent instanceof AView)) ? mCtrlParent.OnCommand(Ctrl, CtrlId) : false;
	}

	boolean OnTouch(SimpleTouch t) {
		return (mCtrlParent != null && !(mCtrlParent instanceof AView)) ? mCtrlParent.OnTouch(t) : false;
	}

	boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Ctrl, int CtrlId, Point DragBeg, Point DragEnd) {
		return (mCtrlParent != null) ? mCtrlParent.OnCmdDragEvent(Evt, Ctrl, CtrlId, DragBeg, DragEnd) : false;
	}

	void OnScroll(ACtrl Ctrl, float MovX, float MovY,
				float AbsX, float AbsY,
				AView.ScrollState State, AView.ScrollDirection Dir) {
		if (mCtrlParent != null) {
			mCtrlParent.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
		}
	}

	/**
	 * All access to the map locks the map itself, so resources can be added or released from other
	 * threads.
	 */
	final HashMap<String, Object> AutoResMap = new HashMap<String, Object>();

	//<<Sync AutoResMap>>

	void AddAutoRes(String Name, Object Res)
	{
		synchronized (AutoResMap) {
			Object OldObj = AutoResMap.get(Name);
			// Recycle the resource being replaced
			if (OldObj != null && OldObj != Res) {
				FindAndRecycleBitmapResources(OldObj);
			}
			AutoResMap.put(Name, Res);
		}
	}

	/**
	 * Returns the count reported by Utils. Bitmap[] and Bitmap[][] are tested before Object[]
	 * because both are also Object[]; other object arrays are searched recursively for bitmaps.
	 */
	static int FindAndRecycleBitmapResources(Object Res) {
		int NumRecycled = 0;
		if (Res == null) {
			return NumRecycled;
		}
		if (Res instanceof Bitmap) {
			NumRecycled += Utils.RecycleBitmap((Bitmap)Res);
		} else if (Res instanceof Bitmap[]) {
			NumRecycled += Utils.RecycleBitmaps((Bitmap[])Res);
		} else if (Res instanceof Bitmap[][]) {
			for (Bitmap[] BmpArray : (Bitmap[][])Res) {
				NumRecycled += Utils.RecycleBitmaps(BmpArray);
			}
		} else if (Res instanceof Object[]) {
			for (Object Res2 : (Object[])Res) {
				NumRecycled += FindAndRecycleBitmapResources(Res2);
			}			
		}
		return NumRecycled;
	}
	
	/**
	 * An absent name yields null, which recycles nothing.
	 */
	void PopAutoRes(String Name) {
		synchronized (AutoResMap) {
			Object Res = AutoResMap.get(Name);
			FindAndRecycleBitmapResources(Res);
			AutoResMap.remove(Name);
		}
	}

	/**
	 * Children are cleared first; index 0 accumulates map entries and index 1 recycled bitmaps
	 * across the whole subtree.
	 */
	void ClearAutoResRecursive(int[] NumResAndBmp) {
		for (int i = 0; i < mCtrlChilds.size(); i++) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.ClearAutoResRecursive(NumResAndBmp);
		}
		
		synchronized (AutoResMap) {
			Set<String> Names = AutoResMap.keySet();
			NumResAndBmp[0] += Names.size();
			for (String Name : Names) {
				Object Res = AutoResMap.get(Name);
				NumResAndBmp[1] += FindAndRecycleBitmapResources(Res);
			}
			AutoResMap.clear();
		}
	}

	void ClearAutoRes() {
		int[] NumResAndBmp = new int[2];
		ClearAutoResRecursive(NumResAndBmp);
		if (Config.logging) {
			TLog.v("Cleared AUTO-RES for " + this.getClass().getSimpleName() + ": "
					+ NumResAndBmp[1] + " bitmaps in " + NumResAndBmp[0] + " resources");
		}
	}

	Object GetAutoRes(String Name) {
		synchronized (AutoResMap) {
			return AutoResMap.get(Name);
		}
	}

	/**
	 * Throws ClassCastException if the stored object is not a Bitmap; an absent name returns null.
	 */
	Bitmap GetAutoBmp(String Name) {
		return (Bitmap)GetAutoRes(Name);
	}
	
	boolean IsAutoRes(String Name) {
		synchronized (AutoResMap) {
			return (AutoResMap.get(Name) != null);
		}
	}

	/**
	 * When Number is set, decimal numeric input flags are added to the base dialog flags. The
	 * entered text is trimmed and handed to PopupEditDialog_OnSelect under the window's render
	 * lock, so the hook does not run at the same time as code holding that lock. Cancelling does
	 * nothing.
	 */
	void PopupEditDialog(String Head, String Desc, String Edit, boolean Number) {
		int DlgFlags = 16777216;
		if (Number) {
			DlgFlags |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		mActivity.TextDialog(android.R.drawable.ic_dialog_info, Head, Desc, Edit, DlgFlags,
			new TextDialog.OnSelectListener() {
				@Override
				public void onSelect(String Text) {
					synchronized (mWindow.mRenderLocker) {
						final String s = Text.trim();
						PopupEditDialog_OnSelect(s);
					}
				}
			},
			new TextDialog.OnCancelListener() {
				@Override
				public void onCancel() {
				}
			}
		);
	}

	/**
	 * Empty hook for subclasses to receive the trimmed dialog text.
	 */
	void PopupEditDialog_OnSelect(String Text) {

	}

	/**
	 * The selection is delivered to PopupSelectDialog_OnSelect under the window's render lock.
	 */
	void PopupSelectDialog(String Head, ArrayList<String> Items) {
		mActivity.SelectDialog(Head, Items, 1,
			new SelectDialog.OnSelectListener() {
				@Override
				public void onSelect(int Index, String Item) {
					synchronized (mWindow.mRenderLocker) {
						PopupSelectDialog_OnSelect(Index, Item);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
	}

	void PopupSelectDialog_OnSelect(int ListIndex, String ListItem) {

	}
}
