/*
 * Maintains a binary tree of screen panes, where each pane either splits its area between two
 * child panes or shows one program fragment, and a pane with neither draws a plus sign for
 * choosing a program. OnLayoutBegin cuts each parent's rectangle in half across a frame-wide strip
 * and alternates the orientation down the tree. OnCommand builds a menu whose item positions map
 * to work codes in NWork_Items, and OnSelectWork carries out the chosen work. Opening a program
 * chains dialogs through OnSelectFrag, OnSelectChnl and NewFrag, which attaches the fragment.
 * Maximizing moves a fragment into the root pane and records the pane it came from in
 * mFloatingGask; while that is set, the tree searches skip the root's halves. SaveStates and
 * LoadStates flatten the tree into JSON keys built from scope prefixes.
 */
package com.symeren.rel4dmt_pri;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputType;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * A pane control: it can split into two child panes, host a program fragment, or be temporarily
 * maximized into as the root.
 */
class AIdexGask extends ACtrl
{
	/**
	 * Frame width taken from the body at each layout; used as the gap between two halves and as
	 * the inset around a fragment.
	 */
	int mFrmW;
	/**
	 * Name of a data file waiting to be loaded; while set, NewFrag reuses a pane already showing
	 * the same document and loads the file there.
	 */
	String mNameToLoadAfterSelectChnl;
	/**
	 * Time in milliseconds when the highlight started; 0 means no highlight. OnDraw fades it out
	 * and clears it.
	 */
	long mEmphasisMs;

	/**
	 * Choices remembered between the chained dialogs: the last work code, the program index and
	 * the channel index.
	 */
	int NWork, NFrag, NChnl;

	/**
	 * Work codes in the same order as the items of the menu last built by OnCommand; refilled from
	 * index 0 on each build and read by position when the user picks an item.
	 */
	private final int[] NWork_Items = new int[16];
	private final String EmgName = AIdex.ModTypeNames[0];
	private final String RomName = AIdex.ModTypeNames[1];
	private final String Pu2Name = AIdex.ModTypeNames[2];

	/**
	 * Fragment shown in this pane. A pane normally has either this or mGasks; a maximized root has
	 * both, and its halves stay detached.
	 */
	AFrag mFrag;
	/**
	 * The two child panes when split, index 0 being top or left; null when the pane is not split.
	 */
	AIdexGask[] mGasks;
	/**
	 * Set only on the root while it shows a maximized fragment; refers to the pane the fragment
	 * came from so it can be moved back.
	 */
	AIdexGask mFloatingGask;

	final static String LocGask = "Window";
	final static String LocFrag = "Program";
	/**
	 * When true, a split stacks the halves top and bottom; each child is given the opposite value.
	 */
	boolean mPort;
	/**
	 * The control id is 90000000 plus a class-wide counter, so each gasket built in this process
	 * gets a distinct id.
	 */
	AIdexGask(MainActivity Activity, AViewIdex _View, boolean IsPortrait)
	{
		super(Activity, 90000000 + GenCounter ++);
		mView = _View;
		mPort = IsPortrait;
	}
	static int GenCounter;

	/**
	 * Writes boolean markers ("mGasks", "mFrag") under the scope so LoadStates knows which
	 * branches exist, then recurses with extended scopes. A nested key looks like
	 * "mGasks[0].mGasks[1].mFrag".
	 */
	void SaveStates(JSONObject J, String Scope) throws Exception
	{
		if (mGasks != null)
		{
			Utils.JsonPut(J, Scope + "mGasks", true);
			for (int i = 0; i < mGasks.length; i ++)
				mGasks[i].SaveStates(J, Scope + "mGasks[" + i + "].");
		}
		if (mFrag != null)
		{
			Utils.JsonPut(J, Scope + "mFrag", true);
			mFrag.SaveStates(J, Scope + "mFrag.");
		}
	}

	static int PriHintLayoutNumChnls;
	/**
	 * Moves a channel index into the virtual range by adding the configured channel count for that
	 * device class. With 4 configured channels, index 1 becomes 5, while index 6 (already ≥ 4) is
	 * returned unchanged. This matches the dialogs, which list the configured channels first and
	 * then the virtual ones.
	 */
	static int ConvertToVirtualDevice(AConfData Conf, final int Idd)
	{
		final int IddClass = BlueInfo.IddClass(Idd);
		final int IddIndex = BlueInfo.IddIndex(Idd);
		final int Dvt = ADocx.IddClassToDvt(IddClass);
		final int NumChnls = Conf.mNumChns[Dvt];
		return (IddIndex < NumChnls) ? BlueInfo.MakeIdd(IddClass, IddIndex + NumChnls) : Idd;
	}

	/**
	 * When set, LoadStates passes each restored fragment's IDD through ConvertToVirtualDevice.
	 */
	static boolean LoadStates_ConvertToVirtualDevice;
	/**
	 * Rebuilds the subtree from keys written by SaveStates. The pane is cleared first, so anything
	 * already attached is discarded before the saved state is restored.
	 */
	void LoadStates(JSONObject J, String Scope) throws Exception
	{
		TLog.v("{ Gask.LoadStates " + Scope);
		Reset(true, true);
		if (Utils.JsonGetBool(J, Scope + "mGasks", false))
		{
			mGasks = new AIdexGask[2];
			for (int i = 0; i < mGasks.length; i ++)
			{
				// Children take the opposite orientation, as a split does, and are attached before
				// they recurse so that their own loads run with a parent set.
				mGasks[i] = new AIdexGask(mActivity, mView, ! mPort);
				Ctrl_AttachChild(mGasks[i]);
				mGasks[i].LoadStates(J, Scope + "mGasks[" + i + "].");
			}
		}
		if (Utils.JsonGetBool(J, Scope + "mFrag", false))
		{
			String _Scope = Scope + "mFrag.";
			String ClassName = Utils.JsonGetString(J, _Scope + "Class");
			int IDD = Utils.JsonGetI32(J, _Scope + "IDD", -1);
			if (LoadStates_ConvertToVirtualDevice)
				IDD = ConvertToVirtualDevice(mView.mConf, IDD);
			// Attach is true and SaveLayout is false, so restoring does not write the layout back.
			// NewFrag returns null for a class name it does not know, and the fragment's own state
			// is then skipped.
			AFrag Frag = NewFrag(ClassName, IDD, true, false);
			if (Frag != null)
				Frag.LoadStates(J, _Scope);
		}
		TLog.v("} Gask.LoadStates " + Scope);
	}

	/**
	 * Removes the split children, the fragment, or both. The second argument to the detach is true
	 * here, while the code that moves a control to another parent passes false.
	 */
	void Reset(boolean Gs, boolean Frag)
	{
		if (Gs && mGasks != null)
		{
			for (AIdexGask G : mGasks)
				Ctrl_DetachChild(G, true);
			mGasks = null;
		}
		if (Frag && mFrag != null)
		{
			Ctrl_DetachChild(mFrag, true);
			mFrag = null;
		}
	}

	final static int SearchWithFrag = 0;
	final static int SearchWithFragHead = 1;
	final static int SearchWithFragDiag = 2;
	final static int SearchWithFragInfo = 3;
	/**
	 * Searches depth-first in array order and returns the first pane whose fragment, or the
	 * fragment's head, diagram or info part, is the same object as SearchEval; null if none is
	 * found.
	 */
	static AIdexGask FindGaskWithFragPart(final AIdexGask[] Gasks, final int SearchWith, final Object SearchEval)
	{
		for (AIdexGask G2 : Gasks)
		{
			// A pane's own fragment is checked even when it is a maximized root. Its detached
			// halves are not searched, because the recursion below requires mFloatingGask to be
			// null.
			if (G2.mFrag != null) switch (SearchWith)
			{
				case SearchWithFrag:
					if (G2.mFrag == SearchEval)
						return G2;
				break;
				case SearchWithFragHead:
					if (G2.mFrag.mHead == SearchEval)
						return G2;
				break;
				case SearchWithFragDiag:
					if (G2.mFrag.mDiag == SearchEval)
						return G2;
				break;
				case SearchWithFragInfo:
					if (G2.mFrag.mInfo == SearchEval)
						return G2;
				break;
			}
			if (G2.mGasks != null && G2.mFloatingGask == null)
			{
				G2 = FindGaskWithFragPart(G2.mGasks, SearchWith, SearchEval);
				if (G2 != null)
					return G2;
			}
		}
		return null;
	}

	/**
	 * Counts every pane in the tree whose fragment uses SearchDoc (compared by identity) and
	 * appends each one to OutArray when that list is given.
	 */
	static int FindGaskWithFragDoc(final AIdexGask[] Gasks, final ADocx SearchDoc, ArrayList<AIdexGask> OutArray)
	{
		int NumFound = 0;
		for (AIdexGask G : Gasks)
		{
			if (G.mFrag != null)
			{
				if (G.mFrag.mDoc == SearchDoc)
				{
					if (OutArray != null)
						OutArray.add(G);
					NumFound ++;
				}
			}
			if (G.mGasks != null && G.mFloatingGask == null)
				NumFound += FindGaskWithFragDoc(G.mGasks, SearchDoc, OutArray);
		}
		return NumFound;
	}

	/**
	 * Same walk as FindGaskWithFragDoc, but matches on the fragment's simple class name;
	 * FragClassName must not be null.
	 */
	static int FindGaskWithFragClass(final AIdexGask[] Gasks, final String FragClassName, ArrayList<AIdexGask> OutArray)
	{
		int NumFound = 0;
		for (AIdexGask G : Gasks)
		{
			if (G.mFrag != null)
			{
				if (FragClassName.equals(G.mFrag.getClass().getSimpleName()))
				{
					if (OutArray != null)
						OutArray.add(G);
					NumFound ++;
				}
			}
			if (G.mGasks != null && G.mFloatingGask == null)
				NumFound += FindGaskWithFragClass(G.mGasks, FragClassName, OutArray);
		}
		return NumFound;
	}

	/**
	 * Counts the gasket ancestors above this pane; the root gives 0 and each of its halves gives
	 * 1.
	 */
	int GetDepthUpper()
	{
		int Depth = 0;
		for (AIdexGask Gask = this; Gask.mCtrlParent instanceof AIdexGask; Gask = (AIdexGask)Gask.mCtrlParent)
			Depth ++;
		return Depth;
	}

	/**
	 * Counts the levels of splitting below this pane, following the deepest branch. A leaf gives
	 * 0, a split with two leaves gives 1, and a split where one half is split again gives 2. A
	 * maximized root counts as a leaf.
	 */
	int GetDepthLower()
	{
		int Depth = 0;
		if (mGasks != null && mFloatingGask == null)
		{
			Depth ++;
			int MaxDepth = 0;
			for (AIdexGask G : mGasks)
			{
				int _Depth = G.GetDepthLower();
				if (_Depth > MaxDepth)
					MaxDepth = _Depth;
			}
			Depth += MaxDepth;
		}
		return Depth;
	}

	/**
	 * Picks the pane that suits a new fragment best. Split panes are replaced by the best leaf
	 * found inside them, and each candidate is scored by its ancestor count plus 1 if it already
	 * holds a fragment. Example: a root split into an empty A and an occupied B scores A=1 and
	 * B=2, so A wins. On equal scores the first candidate is kept when
	 * PreferForemostForEqualDepths is true, otherwise the last one. An empty array returns null.
	 */
	static AIdexGask FindLowDepthGaskForNewFrag(final AIdexGask[] Gasks, final boolean PreferForemostForEqualDepths)
	{
		// Starting value above any real depth.
		int MinDepth = 32767;
		AIdexGask MinGask = null;
		for (AIdexGask G : Gasks)
		{
			if (G.mGasks != null && G.mFloatingGask == null)
				G = FindLowDepthGaskForNewFrag(G.mGasks, PreferForemostForEqualDepths);
			int Depth = G.GetDepthUpper();
			if (G.mFrag != null)
				Depth ++;
			if (Depth == MinDepth)
			{
				if (PreferForemostForEqualDepths == false)
					MinGask = G;
			}else
			if (Depth < MinDepth)
			{
				MinDepth = Depth;
				MinGask = G;
			}
		}
		return MinGask;
	}

	/**
	 * A pane whose parent is not a gasket (the body) is the root.
	 */
	boolean IsRootGask()
	{
		return ! (mCtrlParent instanceof AIdexGask);
	}

	AIdexGask GetRootGask()
	{
		AIdexGask G = this;
		while (G.mCtrlParent instanceof AIdexGask)
			G = (AIdexGask)G.mCtrlParent;
		return G;
	}

	AViewIdex mView;
	/**
	 * Lays out the children in the render position. The first layout is passed through without any
	 * work. A strip of width mFrmW is centred in the rectangle. Example: gw=400, mFrmW=10 and
	 * mRenderPosX=0 give ghx1=195 and ghx2=205, so a landscape split gives the left half x<195 and
	 * the right half x≥205.
	 */
	@Override
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		if (super.OnLayoutBegin(FirstLayout) == false)
			return false;
		if (FirstLayout)
			return false;
		mFrmW = mView.mBody.mFrmW;
		Rect rc = mCtrlRect;
		int gw = rc.width(), gh = rc.height();
		int ghx1 = mRenderPosX + ((gw - mFrmW) / 2), ghx2 = (ghx1 + mFrmW);
		int ghy1 = mRenderPosY + ((gh - mFrmW) / 2), ghy2 = (ghy1 + mFrmW);
		// Skipped while the root is maximized, so its detached halves are neither resized nor
		// re-linked.
		if (mGasks != null && mFloatingGask == null)
			for (int i = 0; i < 2; i ++)
			{
				AIdexGask Gask = mGasks[i];
				if (Gask == null || Gask.mCtrlRect == null)
					return false;
				// Each half starts as the full rectangle and then has one edge cut at the strip.
				Gask.mCtrlRect.set(mRenderPosX, mRenderPosY, mRenderPosX + gw, mRenderPosY + gh);
				// A listed half that is missing from the child list is reported and attached
				// again, so it keeps being laid out and drawn.
				if (mCtrlChilds.contains(Gask) == false)
				{
					String Msg = this + ": Re-link lost gasket[" + i + "]=" + Gask;
					TLog.e(Msg);
					AToast.Show(Msg);
					Ctrl_AttachChild(Gask);
				}
				if (mPort)
				{
					Gask.mPort = false;
					if (i == 0)
						Gask.mCtrlRect.bottom = ghy1;
					else
						Gask.mCtrlRect.top = ghy2;
				}else
				{
					Gask.mPort = true;
					if (i == 0)
						Gask.mCtrlRect.right = ghx1;
					else
						Gask.mCtrlRect.left = ghx2;
				}
			}
		// The fragment is inset by the frame width on every side, and it is told the current
		// orientation.
		if (mFrag != null)
		{
			mFrag.mCtrlRect.set
			(
				mRenderPosX + mFrmW, mRenderPosY + mFrmW,
				mRenderPosX + gw - mFrmW, mRenderPosY + gh - mFrmW
			);
			mFrag.SetFullPage(mPort);
		}
		// Removes any child gasket that is not one of the two listed halves. The index is not
		// advanced after a detach, so the child that moves into slot i is checked next.
		for (int i = 0; i < mCtrlChilds.size();)
		{
			ACtrl Child = mCtrlChilds.get(i);
			if (Child instanceof AIdexGask)
			{
				boolean Found = false;
				if (mGasks != null)
					if (mGasks[0] == Child || mGasks[1] == Child)
						Found = true;
				if (Found == false)
				{
					String Msg = this + ": Delete lost gasket=" + Child;
					TLog.e(Msg);
					AToast.Show(Msg);
					Ctrl_DetachChild(Child, true);
					continue;
				}
			}
			i ++;
		}
		return true;
	}

	/**
	 * Handles menu commands sent by this pane itself; commands from other controls go to the base
	 * class. Ids other than 0 and 1 are accepted and ignored.
	 */
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if (Ctrl != this)
			return super.OnCommand(Ctrl, CtrlId);
		// While maximized, this root is showing a fragment borrowed from another pane.
		boolean IsProjecting = (mFloatingGask != null);
		if (CtrlId != 0 && CtrlId != 1)
			return true;
		ArrayList<String> Items = new ArrayList<String>();
		int NumItems = 0;
		// Window menu: splitting and closing are left out while maximized, and the root pane
		// cannot be closed.
		if (CtrlId == Cmd_Menu1)
		{
			Items.add("Program - open");
			NWork_Items[NumItems ++] = NWork_NewFrag;
			if (IsProjecting == false)
			{
				Items.add("Window - split");
				NWork_Items[NumItems ++] = NWork_DivGask;
				if (IsRootGask() == false)
				{
					Items.add("Window - close");
					NWork_Items[NumItems ++] = NWork_DelGask;
				}
			}
		}else
		{
			Items.add("Program - open");
			NWork_Items[NumItems ++] = NWork_NewFrag;
			// Program menu: the view items need a fragment. Switching is offered only when the
			// fragment has both a diagram and info part; a maximized root offers restore, and only
			// a non-root pane offers maximize.
			if (mFrag != null)
			{
				if (mFrag.mDiag != null && mFrag.mInfo != null)
				{
					Items.add("View - switch");
					NWork_Items[NumItems ++] = NWork_SwtPage;
				}
				if (IsProjecting)
				{
					Items.add("View - restore");
					NWork_Items[NumItems ++] = NWork_SwtFull;
				}else
				{
					if (IsRootGask() == false)
					{
						Items.add("View - maximize");
						NWork_Items[NumItems ++] = NWork_SwtFull;
					}
					Items.add("View - close");
					NWork_Items[NumItems ++] = NWork_DelFrag;
				}
				ARecx Rec = mFrag.mRec;
				ADocx Doc = mFrag.mDoc;
				// Device-type-specific items: type 0 gets the EMG-named region picker, and type 1
				// gets the region, relative-angle setting and, in mode 2, the angle search.
				if (Rec != null && Doc != null)
				if (Rec.mDevType == 0)
				{
					{
						Items.add(EmgName + " region");
						NWork_Items[NumItems ++] = NWorkX_SelEmgPart;
					}
				}else
				if (Rec.mDevType == 1)
				{
					Items.add(RomName + " region");
					NWork_Items[NumItems ++] = NWorkX_SelMonPart;
					Items.add(RomName + " relative-angle setting");
					NWork_Items[NumItems ++] = NWorkX_SetMonIncl;
					if (AIdex.IsMode(2))
					{
						Items.add(RomName + " angle searching");
						NWork_Items[NumItems ++] = NWorkX_ScnMonAngle;
					}
				}
				if (Rec == null || Doc == null)
					TLog.v("mFrag.mRec/mDoc is null");
				// Mode items: type 0 gets a dialog-based mode in mode 1 or 2. A Pux device with
				// document type 0 gets the two direct mode switches, and types ≥ 2 get the
				// exercise mode list when the document type is ≥ 1.
				if (Rec != null && Doc != null)
				if (Rec.mDevType == 0)
				{
					if (AIdex.IsMode(1))
					{
						Items.add(EmgName + " mode");
						NWork_Items[NumItems ++] = NWorkX_SelEmgTestMode;
					}else
					if (AIdex.IsMode(2))
					{
						Items.add(EmgName + " mode");
						NWork_Items[NumItems ++] = NWorkX_SelEmgAnalMode;
					}
				}else
				if (BlueInfo.IsPux(Rec.GetIdd(-1)) && Doc.mDocType == 0)
				{
					Items.add("A2P mode");
					NWork_Items[NumItems ++] = NWorkX_SelPu2TestModeA2P;
					Items.add("PUL mode");
					NWork_Items[NumItems ++] = NWorkX_SelPu2TestModePUL;
				}else
				if (Rec.mDevType >= 2)
				{
					if (Doc.mDocType >= 1)
					{
						Items.add(Pu2Name + " mode");
						NWork_Items[NumItems ++] = NWorkX_SelPu2ExerMode;
					}
				}
				if (Rec == null || Doc == null)
					TLog.v("mFrag.mRec/mDoc is null");
				// Paste is offered when a clipboard entry exists and its module flag equals the
				// bit for this record's device type; for example, device type 1 needs flag value
				// 2.
				if (Rec != null && Doc != null)
				if (Doc.mDocType == 0)
				if (ABodyMgmtData.mClipNfoInfo != null)
				{
					String Name = ABodyMgmtData.mClipNfoInfo.mSubFiles[ABodyMgmtData.mClipSubFile];
					int ModuFlag = ABodyMgmtData.mClipNfoInfo.mSubModus[ABodyMgmtData.mClipSubFile];
					int Modu = Rec.mDevType;
					if (ModuFlag == (1 << Modu))
						Items.add(Name + " - paste");
					NWork_Items[NumItems ++] = NWork_Paste;
				}
			}
		}
		TLog.v("NumItems = " + NumItems);
		// The listener runs the work while holding the render lock, so the tree is not changed
		// while other code holding that lock is running.
		mActivity.SelectDialog("Select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
		{
			@Override
			public void onSelect(int Index, String Item)
			{
				synchronized (mWindow.mRenderLocker)
				{
					OnSelectWork(NWork_Items[Index]);
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
		return true;
	}
	final static int Cmd_Menu1 = 0;
	final static int Cmd_Menu2 = 1;
	final static int NMode_Mgmt = 0;
	final static int NMode_Test = 1;
	final static int NMode_Exer = 2;
	final static int NMode_Anal = 3;
	final static int NMode_Conf = 4;
	final static int NWork_DivGask = 0;   // Split window
	final static int NWork_DelGask = 1;   // Close sub-window, or the fragment of the root window
	final static int NWork_RstGask = 2;   // Restore initial window for selecting a program to start
	final static int NWork_NewFrag = 3;   // Select a program to start
	final static int NWork_DelFrag = 4;   // Restore initial window for selecting a program to start
	final static int NWork_SwtPage = 5;   // Switch diagram/info when fragment is selected
	final static int NWork_SwtFull = 6;   // Maximize fragment into the root window, or restore it from there

	final static int NWorkX_SelEmgPart    = 100;   // Emg select part
	final static int NWorkX_SelMonPart    = 101;   // Rom select part
	final static int NWorkX_SetMonIncl    = 102;   // Rom set relative-angle setting
	final static int NWorkX_ScnMonAngle   = 103;   // Rom scan angle arrival time (Anal)
	final static int NWorkX_SelEmgTestMode  = 105;   // Emg select measurement mode
	final static int NWorkX_SelEmgAnalMode = 106;
	final static int NWorkX_SelPu2TestModeA2P = 107;
	final static int NWorkX_SelPu2TestModePUL = 108;
	final static int NWorkX_SelPu2ExerMode = 109;
	final static int NWork_Paste          = 200;   // Data file paste

	/**
	 * Called after each structural change: stores the layout for the current mode, marks it
	 * modified, and refreshes the command state.
	 */
	private void OnChangeLayout()
	{
		mView.SaveLayout(AIdex.mMode);
		mView.mLayoutModified[AIdex.mMode] = true;
		Ctrl_InvalidateCommands();
	}

	/**
	 * Carries out one work code from the menu or from code. Split, close and open change the tree;
	 * the other codes open follow-up dialogs or write settings on the fragment's record.
	 */
	void OnSelectWork(int _NWork)
	{
		NWork = _NWork;
		// Split: a new parent (Blob) takes this pane's place, and this pane plus a new empty pane
		// become its two halves. This pane is detached without destroying it because it is
		// attached again under Blob.
		if (NWork == NWork_DivGask)
		{
			ACtrl Root = Ctrl_GetRoot();
			Root.Ctrl_PrintTree(0);
			boolean ParnIsBody = IsRootGask();
			ACtrl Parn = mCtrlParent;
			AIdexGask Blob = new AIdexGask(mActivity, mView, mPort);
			Parn.Ctrl_DetachChild(this, false);
			Parn.Ctrl_AttachChild(Blob);
			// The parent's mGasks slot must point to Blob; otherwise the parent's next layout
			// would treat Blob as lost and delete it.
			if (ParnIsBody)
			{
				AIdexBody Body = (AIdexBody)Parn;
				for (int i = 0; i < Body.mGasks.length; i ++)
					if (Body.mGasks[i] == this)
					{
						Body.mGasks[i] = Blob;
						break;
					}
			}else
			{
				AIdexGask Gask = (AIdexGask)Parn;
				for (int i = 0; i < Gask.mGasks.length; i ++)
					if (Gask.mGasks[i] == this)
					{
						Gask.mGasks[i] = Blob;
						break;
					}
			}
			// Blob keeps the old orientation and both halves get the opposite one, as
			// OnLayoutBegin would also assign.
			Blob.mGasks = new AIdexGask[2];
			mPort = ! mPort;
			Blob.mGasks[0] = this;
			Blob.mGasks[1] = new AIdexGask(mActivity, mView, mPort);
			for (int i = 0; i < 2; i ++)
				Blob.Ctrl_AttachChild(Blob.mGasks[i]);
			if (mFrag != null)
				mFrag.SetFullPage(mPort);
			Root.Ctrl_PrintTree(0);
			OnChangeLayout();
		}else
		if (NWork == NWork_RstGask)
		{
			Reset(true, true);
			OnChangeLayout();
		}else
		if (NWork == NWork_DelGask)
		{
			if (IsRootGask())
			{
				if (mFrag == null)
				{
					AToast.Show("Root Window closing is not allowed");
					return;
				}
				Reset(false, true);
			}else
			{
				ACtrl Root = Ctrl_GetRoot();
				Root.Ctrl_PrintTree(0);
				AIdexGask Parn = (AIdexGask)mCtrlParent;
				boolean GranIsBody = Parn.IsRootGask();
				ACtrl Gran = Parn.mCtrlParent;
				AIdexGask Frnd = Parn.mGasks[Parn.mGasks[0] == this ? 1 : 0];
				// Both halves are detached without destroy so that Frnd survives; the parent is
				// then detached with destroy, and this pane and the parent are destroyed.
				for (int i = 0; i < 2; i ++)
					Parn.Ctrl_DetachChild(Parn.mGasks[i], false);
				Parn.mGasks = null;
				Frnd.mPort = Parn.mPort;
				Frnd.mCtrlRect.set(Parn.mCtrlRect);
				Gran.Ctrl_DetachChild(Parn, true);
				Gran.Ctrl_AttachChild(Frnd);
				Ctrl_Destroy();
				Parn.Ctrl_Destroy();
				if (GranIsBody)
				{
					AIdexBody Body = (AIdexBody)Gran;
					for (int i = 0; i < Body.mGasks.length; i ++)
						if (Body.mGasks[i] == Parn)
						{
							Body.mGasks[i] = Frnd;
							break;
						}
				}else
				{
					AIdexGask Gask = (AIdexGask)Gran;
					for (int i = 0; i < Gask.mGasks.length; i ++)
						if (Gask.mGasks[i] == Parn)
						{
							Gask.mGasks[i] = Frnd;
							break;
						}
				}
				if (Frnd.mFrag != null)
					Frnd.mFrag.SetFullPage(Frnd.mPort);
				Root.Ctrl_PrintTree(0);
			}
			OnChangeLayout();
		}else
		if (NWork == NWork_SwtPage)
		{
			if (mFrag != null)
				mFrag.SwitchPage();
			OnChangeLayout();
		}else
		if (NWork == NWork_SwtFull)
		{
			if (mFloatingGask != null)
			{
				AFrag Frag = mFrag;
				Ctrl_DetachChild(Frag, false);
				mFrag = null;
				for (int i = 0; i < 2; i ++)
					Ctrl_AttachChild(mGasks[i]);
				mFloatingGask.Ctrl_AttachChild(Frag);
				mFloatingGask.mFrag = Frag;
				mFloatingGask = null;
			}else
			{
				AIdexGask Root = GetRootGask();
				if (Root == this)
					AToast.Show("Root Program maximizing is not allowed");
				else
				{
					AFrag Frag = mFrag;
					Ctrl_DetachChild(Frag, false);
					mFrag = null;
					for (int i = 0; i < 2; i ++)
						Root.Ctrl_DetachChild(Root.mGasks[i], false);
					Root.Ctrl_AttachChild(Frag);
					Root.mFrag = Frag;
					Root.mFloatingGask = this;
				}
			}
		}else
		if (NWork == NWork_NewFrag)
		{
			// The program list depends on the mode. Outside the Idex build only the primary module
			// is listed before "Data list"; OnSelectFrag interprets the index chosen.
			ArrayList<String> Items = new ArrayList<String>();
			switch (AIdex.mMode)
			{
				case NMode_Mgmt:
					if (Config.IdexBuild)
						Items.add("User list");
					Items.add("Data list");
					Items.add("Settings");
				break;
				case NMode_Test:
					if (Config.IdexBuild == false)
					{
						Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
					}else
					{
						Collections.addAll(Items, AIdex.ModTypeNames);
					}
					Items.add("Data list");
				break;
				case NMode_Anal:
					if (Config.IdexBuild == false)
					{
						Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
					}else
					{
						Collections.addAll(Items, AIdex.ModTypeNames);
					}
					Items.add("Data list");
				break;
				case NMode_Exer:
					if (Config.IdexBuild == false)
					{
						Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
					}else
					{
						Collections.addAll(Items, AIdex.ModTypeNames);
					}
					Items.add("Data list");
				break;
				default:
					Items.add("No available commands");
			}
			mActivity.SelectDialog("Program select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectFrag(Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}else
		if (NWork == NWork_DelFrag)
		{
			if (mFrag != null)
				Reset(false, true);
			OnChangeLayout();
		}else
		if (NWork == NWorkX_SelEmgPart)
		{
			// The group index is passed 1-based; OnSelectEmgGroup subtracts 1 to index the part
			// names.
			ArrayList<String> Items = new ArrayList<String>();
			Collections.addAll(Items, AIdex.EmgPartGroups);
			mActivity.SelectDialog(EmgName + " muscle select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectEmgGroup(Index + 1);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}else
		if (NWork == NWorkX_SelMonPart)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Collections.addAll(Items, MonRecx.JointNames);
			mActivity.SelectDialog(RomName + " movement select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectMonPart(Index + 1);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}else
		if (NWork == NWorkX_SetMonIncl)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Enable");
			Items.add("Disable");
			mActivity.SelectDialog(RomName + " relative-angle setting...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectMonInclEnable(Index == 0);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}else
		if (NWork == NWorkX_ScnMonAngle)
		{
			// The theme goes into the top byte of the flags and the numeric decimal input type
			// into the low bits. Text that does not parse as a float ends the callback without a
			// search.
			int DlgFlags = 0;
			DlgFlags |= AlertDialog.THEME_TRADITIONAL << 24;
			DlgFlags |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			mActivity.TextDialog(android.R.drawable.ic_dialog_info, "Search for angle arrival time", "Enter angle to search:", "", DlgFlags,
			new TextDialog.OnSelectListener()
			{
				@Override
				public void onSelect(String Text)
				{
					synchronized (mWindow.mRenderLocker)
					{
						float Angle;
						try
						{
							Angle = Float.parseFloat(Text);
						}catch (NumberFormatException e)
						{
							return;
						}
						OnSelectMonScanAngle(Angle);
					}
				}
			},
			new TextDialog.OnCancelListener()
			{
				@Override
				public void onCancel()
				{

				}
			});
		}else
		if (NWork == NWorkX_SelEmgTestMode || NWork == NWorkX_SelEmgAnalMode)
		{
			// Outside the Idex build there is no dialog: a stored mode of 0 (or a missing one,
			// read as -1) switches to 3, and any other mode switches to 0.
			if (Config.IdexBuild == false)
			{
				int OldMode = mFrag.mRec.GetXpInt("EmgTestMode", -1);
				if (OldMode < 0)
					OldMode = 0;
				int NewMode;
				if (OldMode == 0)
					NewMode = 3;
				else
					NewMode = 0;
				AToast.Show(EmgName + " mode: " + EmgTest.TestMode_Names[NewMode]);
				OnSelectEmgTestMode(NewMode);
			}else
			{
				ArrayList<String> Items = new ArrayList<String>();
				Collections.addAll(Items, EmgTest.TestMode_Names);
				String Title = (NWork == NWorkX_SelEmgTestMode) ? EmgName + " measurement mode..." : EmgName + " analysis mode...";
				mActivity.SelectDialog(Title, Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(int Index, String Item)
					{
						synchronized (mWindow.mRenderLocker)
						{
							OnSelectEmgTestMode(Index);
						}
					}
				}, mActivity.SelectDialogOnCancelDummy);
			}
		}else
		if (NWork == NWorkX_SelPu2TestModeA2P)
		{
			// Sets both the global per-channel type and the record's stored test mode.
			AIdex.PuxTypes[mFrag.mRec.mIndexInArray] = 0;
			mFrag.mRec.PutXpVal("Pu2TestMode", 0);
		}else
		if (NWork == NWorkX_SelPu2TestModePUL)
		{
			AIdex.PuxTypes[mFrag.mRec.mIndexInArray] = 1;
			mFrag.mRec.PutXpVal("Pu2TestMode", 1);
		}else
		if (NWork == NWorkX_SelPu2ExerMode)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Balance");
			Items.add("Keep");
			Items.add("PUL");
			mActivity.SelectDialog(Pu2Name + " exercise mode...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(final int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectPu2ExerMode(Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}else
		if (NWork == NWork_Paste)
		{
			// Loads the clipboard sub-file into this fragment's document. For a ROM record the
			// relative-angle keys are then set to -1, the same values the "Disable" choice writes.
			String Name = ABodyMgmtData.mClipNfoInfo.mSubFiles[ABodyMgmtData.mClipSubFile];
			mFrag.mDoc.LoadData(mFrag.mRec, Name);
			if (mFrag.mRec instanceof MonRecx)
			{
				mFrag.mRec.PutXpVal("TestMonInclChnl", -1);
				mFrag.mRec.PutXpVal("TestMonInclVec1", -1);
				mFrag.mRec.PutXpVal("TestMonInclVec2", -1);
			}
		}
	}

	/**
	 * Group is 1-based; the parts of that group are listed, and the chosen part is also passed
	 * 1-based.
	 */
	void OnSelectEmgGroup(final int Group)
	{
		ArrayList<String> Items = new ArrayList<String>();
		String[] PartNames = AIdex.EmgPartNames[Group - 1];
		Collections.addAll(Items, PartNames);
		mActivity.SelectDialog(EmgName + " muscle select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
		{
			@Override
			public void onSelect(int Index, String Item)
			{
				synchronized (mWindow.mRenderLocker)
				{
					OnSelectEmgPart(Group, Index + 1);
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
	}

	/**
	 * Groups 2, 4, 5, 7 and 8 ask for a side (Left=1, Right=2); the other groups use side 0.
	 */
	void OnSelectEmgPart(final int Group, final int Part)
	{
		boolean DoubleSide = false;
		switch (Group)
		{
			case 2: case 4: case 5: case 7: case 8:
				DoubleSide = true;
			break;
		}
		if (DoubleSide)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Left");
			Items.add("Right");
			mActivity.SelectDialog(EmgName + " side...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectEmgSide(Group, Part, Index + 1);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}else
			OnSelectEmgSide(Group, Part, 0);
	}

	/**
	 * Packs the selection into one int. For example, group 2, part 3 and right side give 2*10000 +
	 * 3*100 + 2 = 20302. Part and side must stay below 100 to keep their fields apart.
	 */
	void OnSelectEmgSide(final int Group, final int Part, final int Side)
	{
		mFrag.mRec.mPartSpec = Group * 10000 + Part * 100 + Side;
		OnChangeLayout();
	}

	/**
	 * Scratch list of pivot ids in dialog order; it is reused by every call and read when the user
	 * picks an item.
	 */
	private final int[] OnSelectMonPart_MonPivotIds = new int[8];
	/**
	 * Maps a movement part (1–8) to its allowed pivots. For example, part 8 lists pivots 0 and 3.
	 * Parts outside 1–8 give an empty list. The chosen pivot id is passed 1-based.
	 */
	void OnSelectMonPart(final int Part)
	{
		final int[] MonPivotIds = OnSelectMonPart_MonPivotIds;
		int NumPivots = 0;
		ArrayList<String> Items = new ArrayList<String>();
		switch (Part)
		{
			case 1:
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots ++] = 0;
				Items.add(MonRecx.PivotNames[2]);
				MonPivotIds[NumPivots ++] = 2;
				Items.add(MonRecx.PivotNames[4]);
				MonPivotIds[NumPivots ++] = 4;
			break;
			case 2:
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots ++] = 0;
				Items.add(MonRecx.PivotNames[2]);
				MonPivotIds[NumPivots ++] = 2;
				Items.add(MonRecx.PivotNames[4]);
				MonPivotIds[NumPivots ++] = 4;
			break;
			case 3:
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots ++] = 0;
				Items.add(MonRecx.PivotNames[1]);
				MonPivotIds[NumPivots ++] = 1;
				Items.add(MonRecx.PivotNames[2]);
				MonPivotIds[NumPivots ++] = 2;
			break;
			case 4:
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots ++] = 0;
			break;
			case 5:
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots ++] = 0;
				Items.add(MonRecx.PivotNames[1]);
				MonPivotIds[NumPivots ++] = 1;
				Items.add(MonRecx.PivotNames[5]);
				MonPivotIds[NumPivots ++] = 5;
			break;
			case 6:
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots ++] = 0;
				Items.add(MonRecx.PivotNames[1]);
				MonPivotIds[NumPivots ++] = 1;
				Items.add(MonRecx.PivotNames[2]);
				MonPivotIds[NumPivots ++] = 2;
			break;
			case 7:
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots ++] = 0;
			break;
			case 8:
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots ++] = 0;
				Items.add(MonRecx.PivotNames[3]);
				MonPivotIds[NumPivots ++] = 3;
			break;
		}
		TLog.v("NumPivots = " + NumPivots);
		mActivity.SelectDialog(RomName + " movement select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
		{
			@Override
			public void onSelect(int Index, String Item)
			{
				synchronized (mWindow.mRenderLocker)
				{
					OnSelectMonPivot(Part, MonPivotIds[Index] + 1);
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
	}

	/**
	 * Parts 3 to 8 ask for a side (Left=1, Right=2); parts 1 and 2 use 0.
	 */
	void OnSelectMonPivot(final int Part, final int Pivot)
	{
		boolean DoubleSide = false;
		switch (Part)
		{
			case 3: case 4: case 5: case 6: case 7: case 8:
				DoubleSide = true;
			break;
		}
		if (DoubleSide)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Left");
			Items.add("Right");
			mActivity.SelectDialog(RomName + " side...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectMonSide(Part, Pivot, Index + 1);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}else
			OnSelectMonSide(Part, Pivot, 0);
	}

	/**
	 * Stores Pivot*10000 + Part*100 + Side; for example, pivot 3, part 5 and left give 30501. It
	 * then picks the axis from the zero-based pivot.
	 */
	void OnSelectMonSide(final int Part, final int Pivot, final int Side)
	{
		mFrag.mRec.mPartSpec = Pivot * 10000 + Part * 100 + Side;
		int _Part = Part - 1;
		int _Pivot = Pivot - 1;
		int NewAxisXyz;
		// Zero-based pivot to axis: 0→0, 1→1, 2→2, 3→2, 4→1, 5→2. Part index 4 (part 5) swaps the
		// results for pivots 1 and 5, giving 2 and 1.
		switch (_Pivot)
		{
			default:
				NewAxisXyz = 0;
			break;
			case 0:
				NewAxisXyz = 0;
			break;
			case 1:
				NewAxisXyz = 1;
				if (_Part == 4)
					NewAxisXyz = 2;
			break;
			case 2:
				NewAxisXyz = 2;
			break;
			case 3:
				NewAxisXyz = 2;
			break;
			case 4:
				NewAxisXyz = 1;
			break;
			case 5:
				NewAxisXyz = 2;
				if (_Part == 4)
					NewAxisXyz = 1;
			break;
		}
		// The axis is written to whichever document type the fragment has; other document types
		// keep their axis.
		if (mFrag.mDoc instanceof MonTest)
		{
			MonTest Doc = (MonTest)mFrag.mDoc;
			Doc.AxisSel = NewAxisXyz;
		}else
		if (mFrag.mDoc instanceof MonExer)
		{
			MonExer Doc = (MonExer)mFrag.mDoc;
			Doc.Cfg_Axis = NewAxisXyz;
		}
		mView.App_OnChangeJointOrPart(mFrag.mRec);
		OnChangeLayout();
	}

	/**
	 * Disabling writes -1 to the three relative-angle keys. Outside the Idex build the view's
	 * first ROM record is used instead of the fragment's record.
	 */
	void OnSelectMonInclEnable(final boolean Enable)
	{
		if (Enable == false)
		{
			MonRecx Rec;
			if (Config.IdexBuild == false)
			{
				Rec = AViewIdex.This.mMonRecs[0];
			}else
			{
				Rec = (MonRecx)mFrag.mRec;
			}
			Rec.PutXpVal("TestMonInclChnl", -1);
			Rec.PutXpVal("TestMonInclVec1", -1);
			Rec.PutXpVal("TestMonInclVec2", -1);
		}else
		{
			// Enabling outside the Idex build sets channel 1 with vectors 1 and 1 directly. In the
			// Idex build a channel list is shown: configured channels first, then virtual ones up
			// to 8. For example, 3 configured channels give Channel 1–3 and Virtual 1–5.
			if (Config.IdexBuild == false)
			{
				OnSelectMonInclVector(1, 1, 1);
			}else
			{
				mMonInclVec1 = -1;
				mMonInclVec2 = -1;
				int MaxNumChnls = Math.min(16, 8);
				int CfgNumChnls = mView.mConf.mNumChns[1];
				ArrayList<String> Items = new ArrayList<String>();
				for (int i = 0; i < CfgNumChnls; i ++)
					Items.add("Channel " + (i + 1));
				int VrtNumChnls = MaxNumChnls - CfgNumChnls;
				for (int i = 0; i < VrtNumChnls; i ++)
					Items.add("Virtual " + (i + 1));
				mActivity.SelectDialog(RomName + " relative-angle opponent channel...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(int Index, String Item)
					{
						synchronized (mWindow.mRenderLocker)
						{
							OnSelectMonInclChnl(Index);
						}
					}
				}, mActivity.SelectDialogOnCancelDummy);
			}
		}
	}

	private int mMonInclVec1, mMonInclVec2;
	/**
	 * The dialog index is stored as the channel unchanged, with both vectors set to 1.
	 */
	void OnSelectMonInclChnl(int Chnl)
	{
		OnSelectMonInclVector(Chnl, 1, 1);
	}

	void OnSelectMonInclVector(final int Chnl, final int Vec1, final int Vec2)
	{
		MonRecx Rec;
		if (Config.IdexBuild == false)
		{
			Rec = AViewIdex.This.mMonRecs[0];
		}else
		{
			Rec = (MonRecx)mFrag.mRec;
		}
		Rec.PutXpVal("TestMonInclChnl", Chnl);
		Rec.PutXpVal("TestMonInclVec1", Vec1);
		Rec.PutXpVal("TestMonInclVec2", Vec2);
	}

	/**
	 * Finds the first time after the start point at which the selected angle crosses the target,
	 * and moves the selection cursor there. In range mode the search spans the range; otherwise it
	 * runs from the cursor to the last sample.
	 */
	void OnSelectMonScanAngle(float Angle)
	{
		final float TolsRads = 2.0F * 3.14159265F / 180.0F;
		MonRecx Rec = (MonRecx)mFrag.mRec;
		MonTest Doc = (MonTest)mFrag.mDoc;
		TS RefTs = Doc.RefTs();
		// iMax is at least 0, so an empty record still gives a valid index range.
		int iMax = Math.max(0, Rec.GetSafeDataRange() - 1);
		int iPos, iEnd;
		iPos = Utils.ConstrainI(0, iMax, Math.round(Rec.TimeToData(AIdex.mRangeMode ? RefTs.RangeX : RefTs.Select)));
		if (AIdex.mRangeMode == false)
			iEnd = iMax;
		else
			iEnd = Utils.ConstrainI(0, iMax, Math.round(Rec.TimeToData(RefTs.RangeY)));
		float[] Ypr = new float[3];
		// The angle component read is one past the axis selection; for example, AxisSel 2 reads
		// Ypr[0].
		int YprAxis = (Doc.AxisSel + 1) % 3;
		boolean Finding = false;
		boolean IsAboveNow = true;
		float ScanRadian = Angle * 0.0174532925199F;
		float PrvDiff = 0, RawDiff;
		int i;
		// The search first waits until the angle is at least 2 degrees from the target and records
		// which side it is on; a crossing is the first sample where the difference changes sign.
		for (i = iPos; i <= iEnd; i ++)
		{
			Rec.GetSafeDataAt(i, Ypr, 2);
			RawDiff = (float)PhyMath.NormalizeRads(Ypr[YprAxis] - ScanRadian);
			boolean Found = false;
			if (Finding == false)
			{
				// Start searching once the angle is clearly away from the target
				if (Math.abs(RawDiff) >= TolsRads)
				{
					Finding = true;
					IsAboveNow = (RawDiff > 0) ? true : false;
					TLog.v("ScanAngle: Radians=" + ScanRadian + ", StartDiff=" + RawDiff + ", IsAbove=" + IsAboveNow);
				}
			}else
				Found = ((RawDiff > 0) != IsAboveNow) ? true : false;
			if (Found)
			{
				// Interpolates between the previous sample and this one. For example, PrvDiff=0.03
				// and RawDiff=-0.01 give MovDiff=-0.04 and SetDiff=-0.03, so the ratio is 0.75 and
				// the time is taken at i-0.25. Nearly flat steps of ≤ 0.0001 rad use sample i.
				if (i > iPos)
				{
					float MovDiff = (float)PhyMath.NormalizeRads(RawDiff - PrvDiff);
					float SetDiff = (float)PhyMath.NormalizeRads(0.0F - PrvDiff);
					float Ratio;
					if (Math.abs(MovDiff) <= 0.0001F)
					{
						Doc.DocTs.Select = Rec.DataToTime(i);
					}else
					{
						Ratio = SetDiff / MovDiff;
						float Lerp = Utils.ConstrainF(0.0F, 1.0F, Ratio);
						Doc.DocTs.Select = Rec.DataToTime(i - 1 + Lerp);
						TLog.v("ScanAngle: PD=" + PrvDiff + ", RD=" + RawDiff + ", SD=" + SetDiff + ", MD=" + MovDiff + ", SD/MD=" + Ratio);
					}
				}else
					Doc.DocTs.Select = Rec.DataToTime(i);
				if (AIdex.mTimeSyncEnable)
					AIdex.mAppTs.Select = Doc.DocTs.Select;
				break;
			}
			PrvDiff = RawDiff;
		}
		// The loop ends with i ≤ iEnd only through the break, so this tells apart a found crossing
		// and a failed search.
		if (i <= iEnd)
			AToast.Show("Search for angle arrival time: Detected: " + String.format("%.1f", Doc.DocTs.Select) + "s");
		else
			AToast.Show("Search for angle arrival time: Not found");
	}

	/**
	 * Stores the mode on the record, then saves and refreshes the layout.
	 */
	void OnSelectEmgTestMode(final int Mode)
	{
		mFrag.mRec.PutXpVal("EmgTestMode", Mode);
		OnChangeLayout();
	}

	/**
	 * Mode 0 selects Exe1, mode 1 selects Exe2, and any other mode selects the Pu1 exercise in PUL
	 * type. Nothing happens if there is no fragment or it is already that class.
	 */
	void OnSelectPu2ExerMode(final int Mode)
	{
		String NewFragName;
		int FragId;
		boolean PulMode = false;
		if (Mode == 0)
		{
			NewFragName = AFragPu2Exe1.class.getSimpleName();
			FragId = 2;
		}else
		if (Mode == 1)
		{
			NewFragName = AFragPu2Exe2.class.getSimpleName();
			FragId = 3;
		}else
		{
			NewFragName = AFragPu1Exer.class.getSimpleName();
			FragId = 4;
			PulMode = true;
		}
		if (mFrag != null && mFrag.getClass().getSimpleName().equals(NewFragName) == false)
		{
			// Maximized panes are saved and undone while the fragment is rebuilt on the same
			// channel, then put back afterwards.
			final AIdexGask[] Floatings = mView.mBody.GetFloatingGasks();
			mView.mBody.DestroyFloatingGasks();
			int Chnl = BlueInfo.IddIndex(mFrag.IDD);
			AIdex.PuxTypes[Chnl] = (PulMode == false) ? 0 : 1;
			OnSelectWork(NWork_DelFrag);
			NFrag = FragId;
			OnSelectChnl(Chnl);
			mView.mBody.RestoreFloatingGasks(Floatings);
		}
	}

	/**
	 * Turns the program index picked in the list into an NFrag value, then either opens the
	 * program at once or asks for a channel first.
	 */
	void OnSelectFrag(int _NFrag)
	{
		NFrag = _NFrag;
		if (AIdex.IsMode(0))
		{
			// Without IdexBuild the list has no "User list" entry, so indices start at program 1.
			if (Config.IdexBuild == false)
				NFrag ++;
			// In management mode every entry opens directly on channel 0.
			if (NFrag == 0)
				OnSelectChnl(0);
			else
			if (NFrag == 1)
				OnSelectChnl(0);
			else
			if (NFrag == 2)
				OnSelectChnl(0);
		}else
		if (AIdex.IsModeOfAny(1, 2, 3))
		{
			// Outside the Idex build the list holds the primary module and "Data list": index 0
			// becomes min(2, PriMod), and any other index becomes 3.
			if (Config.IdexBuild == false)
				if (NFrag == 0)
					NFrag = Math.min(2, AIdex.PriMod);
				else
					NFrag = 3;
			if (NFrag == 3)
				OnSelectChnl(0);
			else
			{
				// The first two types allow 8 channel slots and the third allows 6. For example, 2
				// configured of 6 give Channel 1–2 and Virtual 1–4. If more are configured than
				// the limit, no virtual entries are added.
				int MaxNumChnls, CfgNumChnls;
				if (NFrag == 0)
				{
					MaxNumChnls = Math.min(16, 8);
					CfgNumChnls = mView.mConf.mNumChns[0];
				}else
				if (NFrag == 1)
				{
					MaxNumChnls = Math.min(16, 8);
					CfgNumChnls = mView.mConf.mNumChns[1];
				}else
				{
					MaxNumChnls = Math.min(16, 6);
					CfgNumChnls = mView.mConf.mNumChns[2];
				}
				if (MaxNumChnls > 0)
				{
					ArrayList<String> Items = new ArrayList<String>();
					for (int i = 0; i < CfgNumChnls; i ++)
						Items.add("Channel " + (i + 1));
					int VrtNumChnls = MaxNumChnls - CfgNumChnls;
					for (int i = 0; i < VrtNumChnls; i ++)
						Items.add("Virtual " + (i + 1));
					mActivity.SelectDialog("Channel select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
					{
						@Override
						public void onSelect(int Index, String Item)
						{
							synchronized (mWindow.mRenderLocker)
							{
								OnSelectChnl(Index);
							}
						}
					}, mActivity.SelectDialogOnCancelDummy);
				}
			}
		}else
			AToast.Show("????");
	}

	/**
	 * Maps mode and NFrag to a fragment class and builds the IDD as the channel plus a fixed
	 * per-class offset. Management programs use IDD -1.
	 */
	void OnSelectChnl(int _NChnl)
	{
		NChnl = _NChnl;
		switch (AIdex.mMode)
		{
			case NMode_Mgmt:
				switch (NFrag)
				{
					case 0:
						NewFrag(AFragMgmtUser.class.getSimpleName(), -1, true, true);
					break;
					case 1:
						NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
					break;
					case 2:
						NewFrag(AFragMgmtConf.class.getSimpleName(), -1, true, true);
					break;
				}
			break;
			case NMode_Test:
				switch (NFrag)
				{
					case 0:
						NewFrag(AFragEmgTest.class.getSimpleName(), NChnl + 256, true, true);
					break;
					case 1:
						NewFrag(AFragMonTest.class.getSimpleName(), NChnl + 0, true, true);
					break;
					case 2:
						NewFrag(AFragPu2Test.class.getSimpleName(), NChnl + 768, true, true);
					break;
					case 3:
						if (Config.IdexBuild == false)
							NewFrag(AFragPu1Test.class.getSimpleName(), NChnl + 768, true, true);
						else
							NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
					break;
					default:
						NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
				}
			break;
			case 2:
				switch (NFrag)
				{
					case 0:
						NewFrag(AFragEmgAnal.class.getSimpleName(), NChnl + 256, true, true);
					break;
					case 1:
						NewFrag(AFragMonAnal.class.getSimpleName(), NChnl + 0, true, true);
					break;
					case 2:
						NewFrag(AFragPu2Test.class.getSimpleName(), NChnl + 768, true, true);
					break;
					case 3:
						if (Config.IdexBuild == false)
							NewFrag(AFragPu1Test.class.getSimpleName(), NChnl + 768, true, true);
						else
							NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
					break;
					default:
						NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
				}
			break;
			case 3:
				// In this mode a channel whose Pux type is PUL always opens the Pu1 exercise,
				// whatever program was picked.
				if (AIdex.IsPuxTypePul(NChnl))
					NFrag = 4;
				switch (NFrag)
				{
					case 0:
						NewFrag(AFragEmgExer.class.getSimpleName(), NChnl + 256, true, true);
					break;
					case 1:
						NewFrag(AFragMonExer.class.getSimpleName(), NChnl + 0, true, true);
					break;
					case 2:
						NewFrag(AFragPu2Exe1.class.getSimpleName(), NChnl + 768, true, true);
					break;
					case 3:
						NewFrag(AFragPu2Exe2.class.getSimpleName(), NChnl + 768, true, true);
					break;
					case 4:
						NewFrag(AFragPu1Exer.class.getSimpleName(), NChnl + 768, true, true);
					break;
					default:
						NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
				}
			break;
		}
	}

	/**
	 * Creates the fragment for a class name and optionally attaches it in place of this pane's
	 * fragment. Returns the fragment, or null for an unknown name. In test mode exercise class
	 * names are replaced by their test class, and in analysis mode test names are replaced by
	 * their analysis class.
	 */
	AFrag NewFrag(String ClassName, int IDD, boolean Attach, boolean SaveLayout)
	{
		final boolean IsTestMode = AIdex.IsMode(1);
		final boolean IsAnlzMode = AIdex.IsMode(2);
		if (IsTestMode)
		{
			if (ClassName == null)
				TLog.v("ClassName is null");
			else
			if (AFragEmgExer.class.getSimpleName().equals(ClassName))
				ClassName = AFragEmgTest.class.getSimpleName();
			else
			if (AFragMonExer.class.getSimpleName().equals(ClassName))
				ClassName = AFragMonTest.class.getSimpleName();
			else
			if (AFragPu1Exer.class.getSimpleName().equals(ClassName))
				ClassName = AFragPu1Test.class.getSimpleName();
			else
			if (AFragPu2Exe1.class.getSimpleName().equals(ClassName) || AFragPu2Exe2.class.getSimpleName().equals(ClassName))
				ClassName = AFragPu2Test.class.getSimpleName();
		}
		if (IsAnlzMode)
		{
			if (ClassName == null)
				TLog.v("ClassName is null");
			else
			if (AFragEmgTest.class.getSimpleName().equals(ClassName))
				ClassName = AFragEmgAnal.class.getSimpleName();
			else
			if (AFragMonTest.class.getSimpleName().equals(ClassName))
				ClassName = AFragMonAnal.class.getSimpleName();
			else
			if (AFragPu1Test.class.getSimpleName().equals(ClassName))
				ClassName = AFragPu1Anal.class.getSimpleName();
			else
			if (AFragPu2Test.class.getSimpleName().equals(ClassName))
				ClassName = AFragPu2Anal.class.getSimpleName();
		}
		ArrayList<AIdexGask> Found = new ArrayList<AIdexGask>();
		// The channel index chooses the record and document from the view's per-channel arrays.
		int D = BlueInfo.IddIndex(IDD);
		AIdexGask AttachedGask = null; AFrag NewFrag = null;
		if (AFragMgmtUser.class.getSimpleName().equals(ClassName))
		{
			AFragMgmtUser Frag = new AFragMgmtUser(mActivity, mView);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragMgmtData.class.getSimpleName().equals(ClassName))
		{
			AFragMgmtData Frag = new AFragMgmtData(mActivity, mView, AIdex.IsMode(0));
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragMgmtConf.class.getSimpleName().equals(ClassName))
		{
			AFragMgmtConf Frag = new AFragMgmtConf(mActivity, mView);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragEmgTest.class.getSimpleName().equals(ClassName))
		{
			// With a file pending, an existing pane that already shows this channel's test
			// document is reused instead of creating another fragment.
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mEmgTest[D], Found) > 0)
				AttachedGask = Found.get(0);
			else
			{
				AFragEmgTest Frag = new AFragEmgTest(mActivity, -1, mView.mEmgRecs[D], mView.mEmgTest[D], (IsAnlzMode ? "Analysis" : "Test"));
				Frag.IDD = IDD;
				NewFrag = Frag;
			}
		}else
		if (AFragMonTest.class.getSimpleName().equals(ClassName))
		{
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mMonTest[D], Found) > 0)
				AttachedGask = Found.get(0);
			else
			{
				AFragMonTest Frag = new AFragMonTest(mActivity, -1, mView.mMonRecs[D], mView.mMonTest[D], (IsAnlzMode ? "Analysis" : "Test"));
				Frag.IDD = IDD;
				NewFrag = Frag;
			}
		}else
		if (AFragPu1Test.class.getSimpleName().equals(ClassName))
		{
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mPu1Test[D], Found) > 0)
				AttachedGask = Found.get(0);
			else
			{
				AFragPu1Test Frag = new AFragPu1Test(mActivity, -1, mView.mPu1Recs[D], mView.mPu1Test[D], (IsAnlzMode ? "Analysis" : "Test"));
				Frag.IDD = IDD;
				NewFrag = Frag;
			}
		}else
		if (AFragPu2Test.class.getSimpleName().equals(ClassName))
		{
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mPu2Test[D], Found) > 0)
				AttachedGask = Found.get(0);
			else
			{
				AFragPu2Test Frag = new AFragPu2Test(mActivity, -1, mView.mPu2Recs[D], mView.mPu2Test[D], (IsAnlzMode ? "Analysis" : "Test"));
				Frag.IDD = IDD;
				NewFrag = Frag;
			}
		}else
		if (AFragEmgAnal.class.getSimpleName().equals(ClassName))
		{
			AFragEmgAnal Frag = new AFragEmgAnal(mActivity, mView, mView.mEmgRecs[D], mView.mEmgTest[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragMonAnal.class.getSimpleName().equals(ClassName))
		{
			AFragMonAnal Frag = new AFragMonAnal(mActivity, mView, mView.mMonRecs[D], mView.mMonTest[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragPu1Anal.class.getSimpleName().equals(ClassName))
		{
			AFragPu1Anal Frag = new AFragPu1Anal(mActivity, mView, mView.mPu1Recs[D], mView.mPu1Test[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragPu2Anal.class.getSimpleName().equals(ClassName))
		{
			AFragPu2Anal Frag = new AFragPu2Anal(mActivity, mView, mView.mPu2Recs[D], mView.mPu2Test[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragEmgExer.class.getSimpleName().equals(ClassName))
		{
			AFragEmgExer Frag = new AFragEmgExer(mActivity, -1, mView.mEmgRecs[D], mView.mEmgExer[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragMonExer.class.getSimpleName().equals(ClassName))
		{
			AFragMonExer Frag = new AFragMonExer(mActivity, -1, mView.mMonRecs[D], mView.mMonExer[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragPu1Exer.class.getSimpleName().equals(ClassName))
		{
			AFragPu1Exer Frag = new AFragPu1Exer(mActivity, -1, mView.mPu1Recs[D], mView.mPu1Exer[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragPu2Exe1.class.getSimpleName().equals(ClassName))
		{
			AFragPu2Exe1 Frag = new AFragPu2Exe1(mActivity, -1, mView.mPu2Recs[D], mView.mPu2Exe1[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}else
		if (AFragPu2Exe2.class.getSimpleName().equals(ClassName))
		{
			AFragPu2Exe2 Frag = new AFragPu2Exe2(mActivity, -1, mView.mPu2Recs[D], mView.mPu2Exe2[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		// When another pane is reused, nothing is attached here and the returned fragment is that
		// pane's fragment.
		if (AttachedGask != null)
		{
			Attach = false;
			NewFrag = AttachedGask.mFrag;
		}
		// Replaces any current fragment (detached with destroy) and records this pane as the one
		// holding the new fragment.
		if (Attach && NewFrag != null)
		{
			if (mFrag != null)
			{
				Ctrl_DetachChild(mFrag, true);
				mFrag = null;
			}
			mFrag = NewFrag;
			Ctrl_AttachChild(mFrag);
			AttachedGask = this;
			if (SaveLayout)
				OnChangeLayout();
		}
		// Loads the pending file into whichever pane took it, clears the pending name there and
		// here, and starts that pane's highlight. If another pane took the file, this pane closes
		// itself unless it is the root.
		if (NewFrag != null)
		if (mNameToLoadAfterSelectChnl != null)
		if (AttachedGask != null)
		{
			String Name = mNameToLoadAfterSelectChnl;
			NewFrag.mDoc.LoadData(NewFrag.mRec, Name);
			AttachedGask.mNameToLoadAfterSelectChnl = null;
			mNameToLoadAfterSelectChnl = null;
			AttachedGask.mEmphasisMs = System.currentTimeMillis();
			if (AttachedGask != this)
			if (! IsRootGask())
				OnSelectWork(NWork_DelGask);
		}
		return NewFrag;
	}

	/**
	 * Draws, in order: the fading highlight, the frame of a leaf or maximized pane, and the plus
	 * sign of an empty pane.
	 */
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		Rect rc = mCtrlRectOut;
		if (mEmphasisMs != 0)
		{
			final int _ONEMS = 1500;
			long Elapsed = System.currentTimeMillis() - mEmphasisMs;
			if (Elapsed < _ONEMS)
			{
				// Alpha falls linearly from 255 to 0 over 1500 ms; at 750 ms it is 750*255/1500 =
				// 127, giving 0x7F0000FF.
				int Intensity = (_ONEMS - (int)Elapsed) * 255 / _ONEMS;
				Utils.DrawRect(c, rc, (Intensity << 24) | 0x000000FF, true, p);
			}else
			{
				mEmphasisMs = 0;
			}
		}
		if (mGasks == null || mFloatingGask != null)
		{
			final int _ColorNormal = 0xFF888888;
			final int _ColorActive = 0xFFCC6666;
			// A maximized root is framed in the active colour so it stands out from ordinary
			// leaves.
			final int Color = (mFloatingGask == null) ? _ColorNormal : _ColorActive;
			int HalfFrmW = Math.max(1, mFrmW / 2);
			ACtrlUtil.Button(c, p,
				rc.left + HalfFrmW, rc.top + HalfFrmW,
				rc.right - HalfFrmW, rc.bottom - HalfFrmW,
				null, 0, 0xFFF4F4F4, Color, 1);
		}
		if (mGasks == null && mFrag == null)
		{
			// An empty pane registers itself once as a touch target; the lookup keeps repeated
			// draws from adding it again.
			if (UiRoot.FindFast(this, 0) == null)
				UiRoot.Add(new RectF(rc), this, 0);
			Paint.Style OStl = p.getStyle();
			float FillRatio = 0.35F;
			// The circle radius is 35% of the shorter side, and the bar width is 20% of the radius
			// forced odd so the bars centre on one pixel. For example, 200×100 gives radius 35,
			// width 7 and half-width 3. The bars are clipped to the pane rectangle.
			final int Radius = Math.round(Math.min(rc.width(), rc.height()) * FillRatio);
			final int CicX = rc.centerX(), CicY = rc.centerY();
			final int CicL = CicX - Radius, CicR = CicX + Radius;
			final int CicT = CicY - Radius, CicB = CicY + Radius;
			p.setColor(Utils.Lighten(Color.LTGRAY));
			p.setStyle(Paint.Style.FILL);
			c.drawCircle(CicX, CicY, Radius, p);
			float FillRatio2 = 0.2F;
			int StrokeW = Math.max(1, Math.round(Radius * FillRatio2)) | 1;
			final int HalfW = StrokeW / 2;
			Utils.DrawRect(c, Math.max(rc.left, CicL - 1), CicY - HalfW, Math.min(rc.right, CicR + 1 - 1), CicY + HalfW + 1, Color.WHITE, true, p);
			Utils.DrawRect(c, CicX - HalfW, Math.max(rc.top, CicT - 1), CicX + HalfW + 1, Math.min(rc.bottom, CicB + 1 - 1), Color.WHITE, true, p);
			p.setStyle(OStl);
		}
	}
}
