/*
 * Implements a tree of drawn controls, where each node keeps a rect relative to its parent and a
 * list of children. Drawing drives the whole cycle: Ctrl_Draw lazily lays out and creates the
 * node, draws it, then draws its children, which repeat the same steps. Layout turns each
 * parent-relative rect into a window-relative one, and clickable nodes register that rect in a
 * UiSet during OnDraw. Command and touch events bubble up the parent chain until the parent is an
 * AView, while drag and scroll events bubble up to the root. Named resources live in AutoResMap,
 * and any bitmaps in them are recycled when an entry is replaced, popped, cleared or its control
 * destroyed.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
	final static boolean mUsingFixedWidthFont = true;

	Handler mHandler;

	MainActivity mActivity;
	AWindow mWindow;
	String mCtrlText;
	int mCtrlId = -1;
	ACtrl mCtrlParent;
	final ArrayList<ACtrl> mCtrlChilds = new ArrayList<ACtrl>();
	boolean mCtrlTextBold;
	boolean mCtrlTextAutoSize = true;
	float  mCtrlTextSize;

	Rect mCtrlRect = new Rect();            // Relative to its parent
	Rect mCtrlRectOut = new Rect();         // Relative to ROOT/VIEW; calculated during layout
	int ww;		            //ww = root window width
	int wh;		            //wh = root window height

	int mCtrlFgColor;		// Text or foreground color
	int mCtrlBgColor;		// Background color; 0 means none
	boolean mCtrlHasCmd;	// Is Cmd -- User Command (clickable)

	/**
	 * Both flags start true, so the first Ctrl_CreateAndLayout both lays out and creates;
	 * attaching or detaching a child sets the layout flag again, while only Ctrl_Create clears the
	 * create flag.
	 */
	boolean mCtrlShouldLayout = true;
	boolean mCtrlShouldCreate = true;
	private boolean EverDrawn = false;
	/**
	 * Every access below synchronizes on the map itself.
	 */
	final HashMap<String, Object> AutoResMap = new HashMap<String, Object>();

	enum CmdDragEvent { Down, Move, Up, Cancel }

	boolean mFinalized;

	/**
	 * Window size is copied once here, so ww and wh do not follow later window changes; the
	 * default text size is 5% of the window height, e.g. wh = 1000 gives 50.
	 */
	ACtrl(MainActivity Activity, int CtrlId) {
		TLog.v(this + ".ctor");
		mActivity = Activity;
		mHandler = mActivity.mHandler;
		mWindow = mActivity.mWindow;
		ww = mWindow.WinW;
		wh = mWindow.WinH;
		mCtrlId = CtrlId;
		mCtrlFgColor = Color.BLACK;
		mCtrlBgColor = 0;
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
	 * Giving an explicit size turns automatic sizing off.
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
	/**
	 * Logs the subtree depth-first, one space of indent per level.
	 */
	void Ctrl_PrintTree(int Depth) {
		StringBuilder Sb = new StringBuilder();
		for (int i = 0 ; i < Depth ; ++i)
			Sb.append(' ');
		Sb.append(toString());
		TLog.i(Sb.toString());
		final int NumChilds = mCtrlChilds.size();
		for (int i = 0 ; i < NumChilds ; ++i) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.Ctrl_PrintTree(Depth+1);
		}
	}

	//---- UI ---------------------
	boolean Ctrl_IsUi(UiSet Ui) {
		return Ui != null && Ui.Ctrl == this;
	}
	static boolean Ctrl_IsUi(UiSet Ui, Object Ctrl, int CtrlId) {
		return Ui != null && Ui.Ctrl == Ctrl && Ui.CtrlId == CtrlId;
	}
	/**
	 * With WithInside false this matches exactly like the three-argument form; with true the UiSet
	 * must also carry FLAG_INSIDE.
	 */
	static boolean Ctrl_IsUi(UiSet Ui, Object Ctrl, int CtrlId, boolean WithInside) {
		return Ui != null && Ui.Ctrl == Ctrl && Ui.CtrlId == CtrlId
		    && (!WithInside || (Ui.Flag & UiSet.FLAG_INSIDE) != 0);
	}

	// Registers this control as a command target when it has a command
	void Ctrl_AddToCommands(UiSet UiRoot) {
		// OnDraw calls this on every frame, so the FindFast check keeps one entry per control; the
		// rect is copied from mCtrlRectOut as it stands at that draw.
		if (mCtrlHasCmd && UiRoot != null && UiRoot.FindFast(this, mCtrlId) == null)
			UiRoot.Add(new RectF(mCtrlRectOut), this, mCtrlId);
	}

	/**
	 * Has no effect when the root is not an AView, for example in a subtree that is not attached.
	 */
	void Ctrl_InvalidateCommands() {
		ACtrl Root = Ctrl_GetRoot();
		if (Root instanceof AView)
			((AView)Root).UiInvalidated = true;
	}

	//---- Containing-child actions ----
	void Ctrl_AttachChild(ACtrl Child) {
		String LogPrefix = toString() + ".AttachChild: " + Child;
		TLog.v(LogPrefix);
		if (!mCtrlChilds.contains(Child)) {
			mCtrlChilds.add(Child);
			Child.mCtrlParent = this;
			mCtrlShouldLayout = true;
			TLog.v(LogPrefix + " :Done");
			Ctrl_InvalidateCommands();
		}
	}

	void Ctrl_AttachParent(ACtrl Parent) {
		Parent.Ctrl_AttachChild(this);
	}

	/**
	 * Resources are released even when Child is not in this list. With Destroy, Ctrl_Destroy
	 * detaches the child through Ctrl_DetachParent, which re-enters this method with Destroy false
	 * and removes it, so the check below then finds nothing.
	 */
	void Ctrl_DetachChild(ACtrl Child, boolean Destroy) {
		String LogPrefix = toString() + ".DetachChild: " + Child;
		TLog.v(LogPrefix);
		if (Destroy)
			Child.Ctrl_Destroy();
		else
			Child.ClearAutoRes();
		if (mCtrlChilds.contains(Child)) {
			mCtrlChilds.remove(Child);
			Child.mCtrlParent = null;
			mCtrlShouldLayout = true;
			TLog.v(LogPrefix + " :Done");
			Ctrl_InvalidateCommands();
		}
	}

	void Ctrl_DetachAllChilds(boolean Destroy) {
		String LogPrefix = toString() + ".DetachAllChilds";
		TLog.v(LogPrefix);
		if (mCtrlChilds.size() > 0) {
			if (Destroy) {
				// Takes the last child each pass and re-reads the size, because destroying a child
				// normally removes it from this list already.
				while (mCtrlChilds.size() > 0) {
					final int Last = mCtrlChilds.size() - 1;
					ACtrl Child = mCtrlChilds.get(Last);
					Child.Ctrl_Destroy();           // will call DetachParent, which removes itself from parent list
					Child.mCtrlParent = null;           // Safe to clear parent
					mCtrlChilds.remove(Child);      // Safe to remove from Child list
				}
			} else {
				// ClearAutoRes recurses, so grandchildren lose their resources too but stay
				// attached to their own parents.
				for (int i = 0 ; i < mCtrlChilds.size() ; ++i) {
					ACtrl Ctrl = mCtrlChilds.get(i);
					Ctrl.ClearAutoRes();
					Ctrl.mCtrlParent = null;
				}
				mCtrlChilds.clear();
			}
			mCtrlShouldLayout = true;
			TLog.v(LogPrefix + " :Done");
			Ctrl_InvalidateCommands();
		}
	}

	void Ctrl_DetachParent(boolean Destroy) {
		if (mCtrlParent != null) {
			mCtrlParent.Ctrl_DetachChild(this, Destroy);
		}
	}

	// Return NULL if NOT FOUND
	ACtrl Ctrl_FindInDescendants(ACtrl FindCtrl) {
		Iterator<ACtrl> It = mCtrlChilds.iterator();
		while (It.hasNext()) {
			ACtrl Item = It.next();
			if (Item == FindCtrl)
				return Item;
			if (Item.mCtrlChilds.size() > 0) {
				Item = Item.Ctrl_FindInDescendants(FindCtrl);
				if (Item != null)
					return Item;
			}
		}
		return null;
	}

	/**
	 * Returns the first match in depth-first order; isInstance also matches subclasses, and with
	 * Deep false only direct children are checked.
	 */
	ACtrl Ctrl_FindWithType(Class<?> Type, boolean Deep) {
		final int NumChils = mCtrlChilds.size();
		for (int i = 0 ; i < NumChils ; ++i) {
			ACtrl Item = mCtrlChilds.get(i);
			if (Type.isInstance(Item))
				return Item;
			if (Deep && Item.mCtrlChilds.size() > 0) {
				Item = Item.Ctrl_FindWithType(Type, Deep);
				if (Item != null)
					return Item;
			}
		}
		return null;
	}
	ACtrl Ctrl_FindWithTypeAndId(Class<?> Type, int CtrlId, boolean Deep) {
		final int NumChils = mCtrlChilds.size();
		for (int i = 0 ; i < NumChils ; ++i) {
			ACtrl Item = mCtrlChilds.get(i);
			if (Item.mCtrlId == CtrlId && Type.isInstance(Item))
				return Item;
			if (Deep && Item.mCtrlChilds.size() > 0) {
				Item = Item.Ctrl_FindWithTypeAndId(Type, CtrlId, Deep);
				if (Item != null)
					return Item;
			}
		}
		return null;
	}
	/**
	 * Ids are not required to be unique; the first hit in depth-first order wins.
	 */
	ACtrl Ctrl_FindWithId(int CtrlId, boolean Deep) {
		final int NumChils = mCtrlChilds.size();
		for (int i = 0 ; i < NumChils ; ++i) {
			ACtrl Item = mCtrlChilds.get(i);
			if (Item.mCtrlId == CtrlId)
				return Item;
			if (Deep && Item.mCtrlChilds.size() > 0) {
				Item = Item.Ctrl_FindWithId(CtrlId, Deep);
				if (Item != null)
					return Item;
			}
		}
		return null;
	}

	ACtrl Ctrl_GetRoot() {
		ACtrl Ctrl = this;
		while (Ctrl.mCtrlParent != null)
			Ctrl = Ctrl.mCtrlParent;
		return Ctrl;
	}
	//------------------------

	//-------------------------------------------------------------------------
	// Anchor flags: X anchor in bits 0-1, Y anchor in bits 4-5
	static final int UAnc00 = 0;
	/**
	 * Each name reads X then Y, with 0, 1 or H per axis, encoded per axis as 0, 2 and 1. Example:
	 * UAnc1H = 2 + 16 = 18, and (18 & YAncMask) >> YAncShift gives 1, which is YAncH.
	 */
	static final int UAnc01 = 1 << 5;
	static final int UAnc0H = 1 << 4;
	static final int UAnc10 = 1 << 1;
	static final int UAnc11 = (1 << 1) + (1 << 5);
	static final int UAnc1H = (1 << 1) + (1 << 4);
	static final int UAncH0 = 1;
	static final int UAncH1 = 1 + (1 << 5);
	static final int UAncHH = 1 + (1 << 4);
	static final int XAncShift = 0;
	static final int YAncShift = 4;
	static final int XAncMask = 3 << XAncShift;
	static final int YAncMask = 3 << YAncShift;
	static final int XAnc0 = 0 << XAncShift;
	static final int XAnc1 = 2 << XAncShift;
	static final int XAncH = 1 << XAncShift;
	static final int YAnc0 = 0 << YAncShift;
	static final int YAnc1 = 2 << YAncShift;
	static final int YAncH = 1 << YAncShift;

	//-------------------------------------------------------------------------
	private void Ctrl_Layout() {
		// Cleared first so that OnLayoutBegin returning false, which the default does for an empty
		// rect, re-requests layout on the next draw.
		mCtrlShouldLayout = false;

		if (!OnLayoutBegin(mCtrlShouldCreate))
			mCtrlShouldLayout = true;

		// Relies on the parent having set its own out rect first, which holds because parents lay
		// out children after this step. Example: a parent out at left 100, top 50 and a child rect
		// (10,20,60,40) give (110,70,160,90).
		mCtrlRectOut.set(mCtrlRect);

		// mCtrlRect is relative to its Parent
		// mCtrlRectOut is relative to WINDOW
		if (mCtrlParent != null)
			mCtrlRectOut.offset(mCtrlParent.mCtrlRectOut.left, mCtrlParent.mCtrlRectOut.top);
		TLog.v(this + ".Layout: " + mCtrlShouldCreate + ": " + mCtrlRectOut);

		// Keeps any request from OnLayoutBegin. If laying out a child sets this control's flag,
		// the pass restarts from the first child and the flag is left set afterwards, so the next
		// draw lays out once more.
		boolean ShouldLayoutLater = mCtrlShouldLayout;
		do {
			mCtrlShouldLayout = false;
			for (int i = 0 ; i < mCtrlChilds.size() ; ++i) {
				ACtrl Ctrl = mCtrlChilds.get(i);
				Ctrl.Ctrl_Layout();
				if (mCtrlShouldLayout) {
					ShouldLayoutLater = true;
					break;
				}
			}
			// Layout again if set ShouldLayout
		} while (mCtrlShouldLayout);
		mCtrlShouldLayout = ShouldLayoutLater;

		// An override returning false asks for another layout on the next Ctrl_CreateAndLayout.
		if (!OnLayoutEnd(mCtrlShouldCreate))
			mCtrlShouldLayout = true;
	}

	//-------------------------------------------------------------------------

	void Ctrl_Draw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// EverDrawn only limits this log to the first draw.
		if (!EverDrawn) {
			TLog.v(this + ".Draw: " + mCtrlShouldCreate);
			EverDrawn = true;
		}
		// Runs on every frame but does work only while a flag is set; children do the same in
		// their own Ctrl_Draw.
		Ctrl_CreateAndLayout(false);
		OnDraw(c, p, UiRoot, UiDown);

		// Draw childs
		if (mCtrlChilds.size() > 0) {
			final boolean IsScrollCtrl;
			// Children of a scroll control register commands in its client UiSet instead of the
			// root set, are clipped to its out rect and are shifted by the rounded scroll offset,
			// e.g. -12.6 gives -13. The save is matched by the restore below only in this branch.
			if (this instanceof ACtrlVScroll) {
				IsScrollCtrl = true;
				ACtrlVScroll SCtrl = (ACtrlVScroll)this;
				UiRoot = SCtrl.GetClient();             // Use sub command set for scroll view
				c.save(Canvas.CLIP_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG);
				c.clipRect(SCtrl.mCtrlRectOut);
				c.translate(0, (float) Math.round(SCtrl.GetScroll()));
			} else
				IsScrollCtrl = false;
			for (int i = 0 ; i < mCtrlChilds.size() ; ++i) {
				ACtrl Ctrl = mCtrlChilds.get(i);
				Ctrl.Ctrl_Draw(c, p, UiRoot, UiDown);
			}
			if (IsScrollCtrl) {
				c.restore();
			}
		}
	}

	//---- Internal ---------------------------

	private void Ctrl_Create() {
		// The parent's OnCreate runs before its children's; FirstCreate is true only until the
		// first Ctrl_Create finishes, so a forced re-create passes false.
		TLog.v(this + ".Create: " + mCtrlShouldCreate);

		OnCreate(mCtrlShouldCreate);

		// Create childs
		for (int i = 0 ; i < mCtrlChilds.size() ; ++i) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.Ctrl_Create();
		}
		mCtrlShouldCreate = false;
	}

	//---------------------------
	// Create or not based on mCtrlShouldCreate
	void Ctrl_CreateAndLayout(boolean ForceCreate) {
		// Layout comes before creation so OnCreate sees the computed out rect; creation may attach
		// children and request layout again.
		if (mCtrlShouldLayout)
			Ctrl_Layout();
		if (mCtrlShouldCreate || ForceCreate)
			Ctrl_Create();
		if (mCtrlShouldLayout)              // Layout again if mCtrlShouldLayout is set
			Ctrl_Layout();
	}

	//---- Call by parent ---------------------
	private void Ctrl_DestroyEx(boolean Detach) {
		// Children are destroyed with Detach false, so the list does not change while the index
		// loop walks it, and only the control at the top detaches from its parent. The create flag
		// stays false, so drawing again does not re-create it unless ForceCreate is used.
		TLog.v(this + ".Destroy: " + mCtrlShouldCreate);
		// Call Destroy() for childs
		for (int i = 0; i < mCtrlChilds.size(); ++i) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.Ctrl_DestroyEx(false);
		}

		// Release local resources
		OnDestroy();
		ClearAutoRes();

		// Note: We don't set ShouldXXXX conditions
		if (Detach)
			Ctrl_DetachParent(false);       // OK to call this. It will check its parent and remove itself from it
	}
	void Ctrl_Destroy() {
		Ctrl_DestroyEx(true);
	}

	/**
	 * Each control's hook runs before its children's, and Ctrl_Resume keeps the same order.
	 */
	void Ctrl_Pause() {
		TLog.v(this + ".Pause");
		OnPause();
		for (int i = 0; i < mCtrlChilds.size(); ++i) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.Ctrl_Pause();
		}
	}

	void Ctrl_Resume() {
		TLog.v(this + ".Resume");
		OnResume();
		for (int i = 0; i < mCtrlChilds.size(); ++i) {
			ACtrl Ctrl = mCtrlChilds.get(i);
			Ctrl.Ctrl_Resume();
		}
	}

	//-------------------------------------
	//---- Should overwrite these -----------------
	void OnCreate(boolean FirstCreate) {
	}
	void OnDestroy() {
	}
	void OnPause() {
	}
	void OnResume() {
	}

	// Returns false while the rect is still empty
	boolean OnLayoutBegin(boolean FirstLayout) {
		if (mCtrlRect.width() > 0 && mCtrlRect.height() > 0) {
			return true;
		}
		return false;
	}

	boolean OnLayoutEnd(boolean FirstLayout) {
		return true;
	}

	/**
	 * Registers the control as a command target and fills its background; an override that skips
	 * this call skips both.
	 */
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		Ctrl_AddToCommands(UiRoot);
		if (mCtrlBgColor != 0)              // 0 means transparent
			Utils.DrawRect(c, mCtrlRectOut, mCtrlBgColor, true, p);
	}

	/**
	 * Stops below an AView and returns false there, unlike drag and scroll events, which reach the
	 * root.
	 */
	boolean OnCommand(Object Ctrl, int CtrlId) {
		if (mCtrlParent != null && !(mCtrlParent instanceof AView))     // pass up to parent
			return mCtrlParent.OnCommand(Ctrl, CtrlId);
		return false;
	}

	boolean OnTouch(SimpleTouch t) {
		if (mCtrlParent != null && !(mCtrlParent instanceof AView))
			return mCtrlParent.OnTouch(t);
		return false;
	}

	boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		if (mCtrlParent != null)
			return mCtrlParent.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		return false;
	}

	void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir) {
		if (mCtrlParent != null)
			mCtrlParent.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
	}

	//---- AutoResMap ---------------------------

	void AddAutoRes(String Name, Object Res) {
		// Recycles the bitmaps in the old value only when a different object replaces it, so
		// storing the same object again keeps it alive.
		synchronized (AutoResMap) {
			Object OldObj = AutoResMap.get(Name);           // If Name(key) exists, its value will be replaced
			if ((OldObj != null) && (OldObj != Res))       // Old resource is being replaced
				FindAndRecycleBitmapResources(OldObj);
			AutoResMap.put(Name, Res);
		}
	}

	/**
	 * Bitmap[][] is tested before Object[], although it would also match there. Other arrays are
	 * walked element by element, other objects add nothing, and the result sums the counts
	 * returned by Utils.
	 */
	static int FindAndRecycleBitmapResources(Object Res) {	// Return number of bitmaps free'd
		int NumRecycled = 0;
		if (Res != null) {
			if (Res instanceof Bitmap) {
				NumRecycled += Utils.RecycleBitmap((Bitmap) Res);
			} else if (Res instanceof Bitmap[]) {
				NumRecycled += Utils.RecycleBitmaps((Bitmap[]) Res);
			} else if (Res instanceof Bitmap[][]) {
				for (Bitmap[] BmpArray: (Bitmap[][])Res) {
					NumRecycled += Utils.RecycleBitmaps(BmpArray);
				}
			} else if (Res instanceof Object[]) {                           // recurse into object arrays
				for (Object Obj : (Object[])Res) {
					NumRecycled += FindAndRecycleBitmapResources(Obj);
				}
			}
		}
		return NumRecycled;
	}

	/**
	 * An unknown name finds null, recycles nothing and removes nothing.
	 */
	void PopAutoRes(String Name) {
		synchronized (AutoResMap) {
			Object Res = AutoResMap.get(Name);
			FindAndRecycleBitmapResources(Res);
			AutoResMap.remove(Name);
		}
	}

	/**
	 * Children are cleared first, each under its own map lock. Slot 0 adds up entries and slot 1
	 * adds up recycled bitmaps.
	 */
	void ClearAutoResRecursive(int[] NumResAndBmp) {
		// Free all resources recursively
		for (int i = 0 ; i < mCtrlChilds.size() ; ++i) {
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
			TLog.v("Cleared AUTO-RES for " + getClass().getSimpleName() + ": " + NumResAndBmp[1] + " bitmaps in " + NumResAndBmp[0] + " resources");
		}
	}

	Object GetAutoRes(String Name) {
		synchronized (AutoResMap) {
			return AutoResMap.get(Name);
		}
	}

	/**
	 * Throws ClassCastException if the stored value is not a Bitmap; a missing name returns null.
	 */
	Bitmap GetAutoBmp(String Name) {
		return (Bitmap)GetAutoRes(Name);
	}

	/**
	 * A name mapped to null reports false, the same as a missing name.
	 */
	boolean IsAutoRes(String Name) {
		synchronized (AutoResMap) {
			return AutoResMap.get(Name) != null;
		}
	}

	//---- Text Edit Dialog --------------------------------
	void PopupEditDialog(String Head, String Desc, String Edit, boolean Number) {
		int DlgFlags = 0x1000000;
		// Number input adds numeric decimal input-type bits to the base flags.
		if (Number)
			DlgFlags |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

		mActivity.TextDialog(android.R.drawable.ic_dialog_info,
			Head, // Title
			Desc, // Desc
			Edit, // Initial Text
			DlgFlags,
			new TextDialog.OnSelectListener() {
				@Override
				public void onSelect(String Text) {
					// The hook runs while holding the window's render lock, and the text is
					// trimmed first, so overrides get " 12 " as "12".
					synchronized (mWindow.mRenderLocker) {
						Text = Text.trim();
						PopupEditDialog_OnSelect(Text);
					}
				}
			},
			new TextDialog.OnCancelListener() {
				@Override
				public void onCancel() {
				}
			});
	}
	/**
	 * Does nothing by default; subclasses override it to receive the edited text.
	 */
	void PopupEditDialog_OnSelect(String Text) {
	}

	//---- Text Select Dialog --------------------------------
	void PopupSelectDialog(String Head, ArrayList<String> Items) {
		mActivity.SelectDialog(Head,
			Items,
			1,
			new SelectDialog.OnSelectListener() {
				@Override
				public void onSelect(int Index, String Item) {
					// Like the edit dialog, the selection hook runs under the render lock.
					synchronized (mWindow.mRenderLocker) {
						PopupSelectDialog_OnSelect(Index, Item);
					}
				}
			},
			mActivity.SelectDialogOnCancelDummy
		);
	}
	void PopupSelectDialog_OnSelect(int ListIndex, String ListItem) {
	}


}
