/*
 * Keeps a tree of window gaskets in which each gask either splits its area between two child gasks
 * in mGasks or hosts one AFrag in mFrag. SaveStates and LoadStates round-trip the tree through
 * scoped JSON keys, and OnLayoutBegin cuts each gask's rect into child or frag rects with a frame
 * strip of mFrmW. Taps on a gask reach OnCommand, which lists menu items and records in
 * NWork_Items the work code behind each row. The chosen row runs OnSelectWork, or a chain of
 * OnSelect* dialog steps carried through NWork, NFrag and NChnl, under mWindow.mRenderLocker.
 * These steps end in NewFrag, which builds, reuses or swaps frags. Maximizing moves a frag up to
 * the root gask and marks the root through mFloatingGask until it is restored.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputType;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * A gask whose mGasks is null is a leaf that may hold a frag. A split gask lays out its two
 * children, and its own mFrag is used only while it is the root projecting a maximized frag.
 */
class AIdexGask extends ACtrl
{
	/**
	 * Set only on the root gask, while a descendant's frag is maximized, and it points to the gask
	 * the frag came from. While it is non-null the root's mGasks stay set but are detached, so
	 * searches, depth counts and layout skip them.
	 */
	AIdexGask mFloatingGask;

	/**
	 * Prefixes for the menu item text built in OnCommand.
	 */
	final static String LocFrag = "Program", LocGask = "Window";

	/**
	 * Command ids that OnCommand handles when the sender is this gask. Cmd_Menu1 offers open,
	 * split and close. Cmd_Menu2 adds the items that depend on the hosted frag.
	 */
	final static int Cmd_Menu1 = 0, Cmd_Menu2 = 1;

	final static int NMode_Mgmt = 0, NMode_Test = 1, NMode_Exer = 2, NMode_Anal = 3, NMode_Conf = 4;

	static int PriHintLayoutNumChnls;

	AFrag mFrag;

	/**
	 * When non-null it always has length 2 in this file. Index 0 is the top or left half and index
	 * 1 is the bottom or right half, as OnLayoutBegin assigns them.
	 */
	AIdexGask[] mGasks;

	/**
	 * Frame width copied from mView.mBody at each layout. It sets the gap between split children,
	 * the inset of a frag and the drawn frame.
	 */
	int mFrmW;

	/**
	 * Both are set back to -1 before the relative-angle opponent channel dialog opens.
	 */
	private int mMonInclVec1, mMonInclVec2;

	/**
	 * When true, a split stacks the children top and bottom, and each child takes the opposite
	 * value.
	 */
	boolean mPort;

	/**
	 * Bumped once per constructor call, so each gask gets a different control id.
	 */
	static int GenCounter;

	/**
	 * Name of data waiting to be loaded. While it is non-null, NewFrag reuses a gask that already
	 * shows the same doc, loads this name into it and then clears the field.
	 */
	String mNameToLoadAfterSelectChnl;

	/////////////////////////////////////////////////////
	// Contextual properties.

	AViewIdex mView;

	/**
	 * IsPortrait becomes mPort. Callers pass the parent's value negated for children, or the
	 * current value for a replacement.
	 */
	AIdexGask(final MainActivity Activity, final AViewIdex _View, final boolean IsPortrait)
	{
		super(Activity, 90000000 + (GenCounter++));
		mView = _View;
		mPort = IsPortrait;
	}

	////////////////////////////////////////////////////////////////////////////////
	//

	void SaveStates(final JSONObject J, final String Scope) throws Exception
	{
		// Only flag keys are written here, and the children and frag write their own keys under a
		// longer scope. With Scope "" and a split root the keys are "mGasks" plus "mGasks[0]." and
		// "mGasks[1]." prefixes, so a child's frag keys start with "mGasks[0].mFrag.". LoadStates
		// reads back the same keys.
		if (mGasks != null)
		{
			Utils.JsonPut(J, Scope + "mGasks", true);
			for (int i = 0; i < mGasks.length; i++)
				mGasks[i].SaveStates(J, Scope + "mGasks[" + i + "].");
		}

		if (mFrag != null)
		{
			Utils.JsonPut(J, Scope + "mFrag", true);
			mFrag.SaveStates(J, Scope + "mFrag.");
		}
	}

	//////////////////////////////////////////

	static boolean LoadStates_ConvertToVirtualDevice;

	/**
	 * Moves a device id's channel index past the configured channel count for its device type.
	 * Example: with 4 configured channels, index 1 becomes index 5 in the same id class. Index 6
	 * is not below 4, so that id is returned unchanged.
	 */
	static int ConvertToVirtualDevice(final AConfData Conf, final int Idd)
	{
		final int IddClass = BlueInfo.IddClass(Idd);
		final int IddIndex = BlueInfo.IddIndex(Idd);
		final int Dvt = ADocx.IddClassToDvt(IddClass);
		final int NumChnls = Conf.mNumChns[Dvt];
		return (IddIndex < NumChnls) ? BlueInfo.MakeIdd(IddClass, IddIndex + NumChnls) : Idd;
	}

	//////////////////////////////////////////

	void LoadStates(final JSONObject J, final String Scope) throws Exception
	{
		TLog.v("{ Gask.LoadStates " + Scope);
		// Clears any current children and frag first, so loading never stacks new ones on top of
		// old ones.
		Reset(true, true);

		if (Utils.JsonGetBool(J, Scope + "mGasks", false))
		{
			// Always two children, because OnLayoutBegin reads indexes 0 and 1 without checking
			// the length.
			mGasks = new AIdexGask[2];
			for (int i = 0; i < mGasks.length; i++)
			{
				// The child gets the opposite orientation, matching what OnLayoutBegin assigns.
				mGasks[i] = new AIdexGask(mActivity, mView, !mPort);
				Ctrl_AttachChild(mGasks[i]);
				mGasks[i].LoadStates(J, Scope + "mGasks[" + i + "].");
			}
		}

		if (Utils.JsonGetBool(J, Scope + "mFrag", false))
		{
			final String _Scope = Scope + "mFrag.";
			final String ClassName = Utils.JsonGetString(J, _Scope + "Class");
			// An absent IDD reads as -1.
			int IDD = Utils.JsonGetI32(J, _Scope + "IDD", -1);

			// This static switch redirects every loaded frag id through ConvertToVirtualDevice
			// while it is set.
			if (LoadStates_ConvertToVirtualDevice)
				IDD = ConvertToVirtualDevice(mView.mConf, IDD);

			// SaveLayout is false, so loading does not save the layout again while it is half
			// built. An unknown class name yields null, and that frag's saved state is skipped.
			final AFrag Frag = NewFrag(ClassName, IDD, true, false);
			if (Frag != null)
				Frag.LoadStates(J, _Scope);
		}
		TLog.v("} Gask.LoadStates " + Scope);
	}

	/**
	 * Children being thrown away are detached with true. Moves elsewhere in this file, where the
	 * child is reattached, pass false.
	 */
	void Reset(final boolean Gasks, final boolean Frag)
	{
		if (Gasks && mGasks != null)
		{
			for (final AIdexGask G : mGasks)
				Ctrl_DetachChild(G, true);
			mGasks = null;
		}

		if (Frag && mFrag != null)
		{
			Ctrl_DetachChild(mFrag, true);
			mFrag = null;
		}
	}

	///////////////////////////////////////////

	final static int SearchWithFrag = 0;

	final static int SearchWithFragHead = 1;

	final static int SearchWithFragDiag = 2;

	final static int SearchWithFragInfo = 3;

	/**
	 * Walks the gasks depth first and returns the first gask whose frag, or whose frag's mHead,
	 * mDiag or mInfo, is identical to SearchEval. Children of a projecting root are skipped. The
	 * maximized frag is still found through the root's own mFrag. An unknown SearchWith value
	 * matches nothing, and null is returned when no gask matches.
	 */
	static AIdexGask FindGaskWithFragPart(final AIdexGask[] Gasks, final int SearchWith, final Object SearchEval)
	{
		for (AIdexGask G : Gasks)
		{
			if (G.mFrag != null)
				switch (SearchWith)
				{
					case SearchWithFrag:
						if (G.mFrag == SearchEval)
							return G;
						break;
					case SearchWithFragHead:
						if (G.mFrag.mHead == SearchEval)
							return G;
						break;
					case SearchWithFragDiag:
						if (G.mFrag.mDiag == SearchEval)
							return G;
						break;
					case SearchWithFragInfo:
						if (G.mFrag.mInfo == SearchEval)
							return G;
						break;
				}
			if (G.mGasks != null && G.mFloatingGask == null)
			{
				// Reuses the loop variable for the nested result, and the loop goes on only when
				// the subtree had no match.
				G = FindGaskWithFragPart(G.mGasks, SearchWith, SearchEval);
				if (G != null)
					return G;
			}
		}
		return null;
	}

	////////////////////////////////////////////

	static int FindGaskWithFragDoc(final AIdexGask[] Gasks, final ADocx SearchDoc, final ArrayList<AIdexGask> OutArray)
	{
		int NumFound = 0;
		for (final AIdexGask G : Gasks)
		{
			if (G.mFrag != null)
			{
				if (G.mFrag.mDoc == SearchDoc)
				{
					if (OutArray != null)
						OutArray.add(G);
					NumFound++;
				}
			}
			if (G.mGasks != null && G.mFloatingGask == null)
			{
				NumFound += FindGaskWithFragDoc(G.mGasks, SearchDoc, OutArray);
			}
		}
		return NumFound;
	}

	static int FindGaskWithFragClass(final AIdexGask[] Gasks, final String FragClassName, final ArrayList<AIdexGask> OutArray)
	{
		int NumFound = 0;
		for (final AIdexGask G : Gasks)
		{
			if (G.mFrag != null)
			{
				// Compares the exact simple class name, so FragClassName must be non-null.
				if (FragClassName.equals(G.mFrag.getClass().getSimpleName()))
				{
					if (OutArray != null)
						OutArray.add(G);
					NumFound++;
				}
			}
			if (G.mGasks != null && G.mFloatingGask == null)
			{
				NumFound += FindGaskWithFragClass(G.mGasks, FragClassName, OutArray);
			}
		}
		return NumFound;
	}

	//////////////////////////////////////////

	int GetDepthUpper()
	{
		int Depth = 0;
		AIdexGask Gask = this;
		while (Gask.mCtrlParent instanceof AIdexGask)
		{
			Gask = (AIdexGask) Gask.mCtrlParent;
			Depth++;
		}
		return Depth;
	}

	/**
	 * Height of the split subtree below this gask. A leaf or a projecting root gives 0. For a root
	 * whose second child is split again the result is 2.
	 */
	int GetDepthLower()
	{
		int Depth = 0;
		if (mGasks != null && mFloatingGask == null)
		{
			Depth++;
			int MaxDepth = 0;
			for (final AIdexGask G : mGasks)
			{
				final int _Depth = G.GetDepthLower();
				if (_Depth > MaxDepth)
					MaxDepth = _Depth;
			}
			Depth = MaxDepth + 1;
		}
		return Depth;
	}

	///////////////////////////////////////////

	static AIdexGask FindLowDepthGaskForNewFrag(final AIdexGask[] Gasks, final boolean PreferForemostForEqualDepths)
	{
		// A starting value larger than any real depth, so the first candidate always replaces it.
		int MinDepth = 32767;
		AIdexGask MinGask = null;

		for (AIdexGask G : Gasks)
		{
			if (G.mGasks != null && G.mFloatingGask == null)
			{
				G = FindLowDepthGaskForNewFrag(G.mGasks, PreferForemostForEqualDepths);
			}

			// After the recursion G is the chosen inner leaf, so its own depth is scored, not the
			// depth of the split entry.
			int Depth = G.GetDepthUpper();
			if (G.mFrag != null)
				Depth++;

			if (Depth == MinDepth)
			{
				if (PreferForemostForEqualDepths)
				{ // Preserve first found, eg, NOP.
				}
				else
				{ // Take latest found, eg, higher or inner work unit better.
					MinGask = G;
				}
			}
			else
			{
				if (Depth < MinDepth)
				{
					MinDepth = Depth;
					MinGask = G;
				}
			}
		}

		return MinGask;
	}
	////////////////////////////////////////////////////////////

	boolean IsRootGask()
	{
		// The top gask has a non-gask parent, and OnSelectWork casts that parent to AIdexBody.
		return !(mCtrlParent instanceof AIdexGask);
	}

	AIdexGask GetRootGask()
	{
		AIdexGask G = this;
		while (G.mCtrlParent instanceof AIdexGask)
			G = (AIdexGask) G.mCtrlParent;
		return G;
	}

	////////////////////////////////////////////////////////////

	@Override
	boolean OnLayoutBegin(final boolean FirstLayout)
	{
		// Work runs only after a successful base layout and never on the first layout pass. The
		// false returns below tell the caller this pass did nothing.
		if (super.OnLayoutBegin(FirstLayout) && !FirstLayout)
		{
			mFrmW = mView.mBody.mFrmW;

			int i, gx = 0, gy = 0;
			final Rect rc = mCtrlRect;
			final int gw = rc.width();
			final int gh = rc.height();
			// The strip of width mFrmW is centred. Example: gw = 400 and mFrmW = 10 give ghx1 =
			// 195 and ghx2 = 205, so in landscape child 0 spans x 0..195 and child 1 spans
			// 205..400.
			final int ghx1 = gx + ((gw - mFrmW) / 2), ghx2 = ghx1 + mFrmW;
			final int ghy1 = gy + ((gh - mFrmW) / 2), ghy2 = ghy1 + mFrmW;
			// A projecting root skips this, so its detached children keep their old rects.
			if (mGasks != null && mFloatingGask == null)
			{
				for (i = 0; i < 2; i++)
				{
					final AIdexGask Gask = mGasks[i];
					// A missing child or child rect aborts the whole layout with false.
					if (Gask == null || Gask.mCtrlRect == null)
						return false;
					// Both children start as the full rect from origin 0,0, not from mCtrlRect's
					// own left and top. Each is then trimmed on one side.
					Gask.mCtrlRect.set(gx, gy, gx + gw, gy + gh);
					// A child kept in mGasks but missing from the control list is logged, shown in
					// a toast and attached again.
					if (!mCtrlChilds.contains(Gask))
					{
						final String Msg = this + ": Re-link lost gasket[" + i + "]=" + Gask;
						TLog.e(Msg);
						AToast.Show(Msg);
						Ctrl_AttachChild(Gask);
					}
					// A portrait parent splits top and bottom and hands the landscape flag down. A
					// landscape parent splits left and right and hands the portrait flag down.
					if (mPort)
					{
						Gask.mPort = false;
						if (i == 0)
							Gask.mCtrlRect.bottom = ghy1;
						else
							Gask.mCtrlRect.top = ghy2;
					}
					else
					{
						Gask.mPort = true;
						if (i == 0)
							Gask.mCtrlRect.right = ghx1;
						else
							Gask.mCtrlRect.left = ghx2;
					}
				}
			}
			if (mFrag != null)
			{
				// The frag is inset by mFrmW on every side. With a 400 by 300 gask and mFrmW 10 it
				// gets 10,10 to 390,290.
				mFrag.mCtrlRect.set(gx + mFrmW, gy + mFrmW, gx + gw - mFrmW, gy + gh - mFrmW);
				mFrag.SetFullPage(mPort);
			}

			// Any gask child not listed in mGasks is detached. The index is not advanced after a
			// removal because the list shifts down. Frag children are left alone.
			for (i = 0; i < mCtrlChilds.size();)
			{
				final ACtrl Child = mCtrlChilds.get(i);
				if (Child instanceof AIdexGask)
				{
					// When mGasks is null every gask child counts as lost.
					int IsGasketChild = (mGasks != null && (mGasks[0] == Child || mGasks[1] == Child)) ? 1 : 0;
					if (IsGasketChild == 0)
					{
						final String Msg = this + ": Delete lost gasket=" + Child;
						TLog.e(Msg);
						AToast.Show(Msg);
						Ctrl_DetachChild(Child, true);
						continue;
					}
				}
				i++;
			}
			return true;
		}
		return false;
	}

	////////////////////////////////////////////////////////////

	private final int[] NWork_Items = new int[16];

	/**
	 * Work codes below 100 change the gask tree or the frag slot. The NWorkX_ codes from 100 up
	 * are frag-specific settings.
	 */
	final static int NWork_DivGask = 0;

	final static int NWork_DelGask = 1;

	final static int NWork_RstGask = 2;

	final static int NWork_NewFrag = 3;

	final static int NWork_DelFrag = 4;

	final static int NWork_SwtPage = 5;

	final static int NWork_SwtFull = 6;

	////////////////////////////////////////////////////////////

	@Override
	boolean OnCommand(final Object Ctrl, final int CtrlId)
	{
		// Only commands sent by this gask are handled here, and any other sender goes to the base
		// class.
		if (Ctrl == this)
		{
			// True only on the root while it shows a maximized frag. Split and close are then
			// hidden, and restore is offered in place of maximize.
			boolean IsProjecting = (mFloatingGask != null);
			if (CtrlId == Cmd_Menu1 || CtrlId == Cmd_Menu2)
			{
				final ArrayList<String> Items = new ArrayList<String>();
				int NumItems = 0;
				if (CtrlId == Cmd_Menu1)
				{
					Items.add(LocFrag + " - open");
					NWork_Items[NumItems++] = NWork_NewFrag;
					if (!IsProjecting)
					{
						Items.add(LocGask + " - split");
						NWork_Items[NumItems++] = NWork_DivGask;
						// Closing is offered only below the root. OnSelectWork also refuses to
						// close an empty root.
						if (!IsRootGask())
						{
							Items.add(LocGask + " - close");
							NWork_Items[NumItems++] = NWork_DelGask;
						}
					}
				}
				else
				{
					Items.add(LocFrag + " - open");
					NWork_Items[NumItems++] = NWork_NewFrag;

					if (mFrag != null)
					{
						// Switching pages needs both a diag and an info part on the frag.
						if (mFrag.mDiag != null && mFrag.mInfo != null)
						{
							Items.add("View - switch");
							NWork_Items[NumItems++] = NWork_SwtPage;
						}
						// Maximize and restore share NWork_SwtFull, and OnSelectWork picks the
						// direction from mFloatingGask.
						if (IsProjecting)
						{
							Items.add("View - restore");
							NWork_Items[NumItems++] = NWork_SwtFull;
						}
						else
						{
							if (!IsRootGask())
							{
								Items.add("View - maximize");
								NWork_Items[NumItems++] = NWork_SwtFull;
							}
							Items.add("View - close");
							NWork_Items[NumItems++] = NWork_DelFrag;
						}

						final ARecx Rec = mFrag.mRec;
						final ADocx Doc = mFrag.mDoc;

						// Both the rec and the doc must be present for the device items. The
						// checks below depend on mDevType and mDocType.
						if (Rec != null && Doc != null)
						{
							if (Rec.mDevType == ADocx.DevEmg)
							{
								Items.add(EmgName + " region");
								NWork_Items[NumItems++] = NWorkX_SelEmgPart;
							}
							else if (Rec.mDevType == ADocx.DevMon)
							{
								Items.add(RomName + " region");
								NWork_Items[NumItems++] = NWorkX_SelMonPart;

								Items.add(RomName + " relative-angle setting");
								NWork_Items[NumItems++] = NWorkX_SetMonIncl;

								// Angle searching is listed only in the Anal mode.
								if (AIdex.IsMode(AIdex.Anal))
								{
									Items.add(RomName + " angle searching");
									NWork_Items[NumItems++] = NWorkX_ScnMonAngle;
								}
							}
						}
						else
						{
							TLog.v("mFrag.mRec/mDoc is null");
						}

						if (Rec != null && Doc != null)
						{
							if (Rec.mDevType == ADocx.DevEmg)
							{
								if (AIdex.IsMode(AIdex.Test))
								{
									Items.add(EmgName + " mode");
									NWork_Items[NumItems++] = NWorkX_SelEmgTestMode;
								}
								else if (AIdex.IsMode(AIdex.Anal))
								{
									Items.add(EmgName + " mode");
									NWork_Items[NumItems++] = NWorkX_SelEmgAnalMode;
								}
							}
							else if (BlueInfo.IsPux(Rec.GetIdd(-1)) && Doc.mDocType == 0)
							{
								Items.add("A2P mode");
								NWork_Items[NumItems++] = NWorkX_SelPu2TestModeA2P;
								Items.add("PUL mode");
								NWork_Items[NumItems++] = NWorkX_SelPu2TestModePUL;
							}
							else if (Rec.mDevType >= ADocx.DevPu1 && Doc.mDocType >= 1)
							{
								Items.add(Pu2Name + " mode");
								NWork_Items[NumItems++] = NWorkX_SelPu2ExerMode;
							}
						}
						else
						{
							TLog.v("mFrag.mRec/mDoc is null");
						}

						if (Rec != null && Doc != null && Doc.mDocType == 0)
						{
							// Paste is offered only for a rec with mDocType 0 and a clip loaded.
							// Its label is added only when the clip's mode flag is exactly the bit
							// of the rec's device type, so device type 2 needs a flag of 4.
							if (ABodyMgmtData.mClipNfoInfo != null)
							{
								final String Name = ABodyMgmtData.mClipNfoInfo.mSubFiles[ABodyMgmtData.mClipSubFile];
								final int ModuFlag = ABodyMgmtData.mClipNfoInfo.mSubModus[ABodyMgmtData.mClipSubFile];
								final int Modu = Rec.mDevType;
								if (ModuFlag == (1 << Modu))
								{
									Items.add(Name + " - paste");
								}
								NWork_Items[NumItems++] = NWorkX_Paste;
							}
						}
					}
				}
				TLog.v("NumItems = " + NumItems);
				// The choice runs under mWindow.mRenderLocker, so the tree and frag changes it
				// makes do not overlap other code holding that lock. Index is the row, which
				// NWork_Items turns into the work code.
				mActivity.SelectDialog("Select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(final int Index, final String Item)
					{
						synchronized (mWindow.mRenderLocker)
						{
							OnSelectWork(NWork_Items[Index]);
						}
					}
				}, mActivity.SelectDialogOnCancelDummy);
			}
			// Every command from this gask counts as handled, including unknown ids.
			return true;
		}
		else
		{
			return super.OnCommand(Ctrl, CtrlId);
		}
	}

	/**
	 * Called after each change to the tree or the frags. It stores the layout under the current
	 * AIdex mode, marks that mode as modified and refreshes the command areas.
	 */
	private void OnChangeLayout()
	{
		mView.SaveLayout(AIdex.mMode);
		mView.mLayoutModified[AIdex.mMode] = true;
		Ctrl_InvalidateCommands();
	}

	/**
	 * NWork keeps the last work code for the dialog steps that follow.
	 */
	void OnSelectWork(int _NWork)
	{
		NWork = _NWork;
		// Split: a new Blob takes this gask's place in the parent's control list and in the
		// parent's mGasks, or in the body's mGasks when this is the root. This gask and a new
		// empty gask then become Blob's two children. Blob keeps the old orientation and this gask
		// flips, so a landscape leaf with a frag becomes a landscape Blob over a portrait leaf
		// with the frag and a portrait empty leaf.
		if (NWork == NWork_DivGask)
		{
			final ACtrl Root = Ctrl_GetRoot();
			Root.Ctrl_PrintTree(0);

			final boolean ParnIsBody = IsRootGask();
			final ACtrl Parn = mCtrlParent;
			final AIdexGask Blob = new AIdexGask(mActivity, mView, mPort);
			// Detached with false, because this gask is attached again under Blob.
			Parn.Ctrl_DetachChild(this, false);
			Parn.Ctrl_AttachChild(Blob);
			if (ParnIsBody)
			{
				// Swaps the body's slot as well, since body layout reads its own mGasks array and
				// not only the control list.
				AIdexBody Body = (AIdexBody) Parn;
				for (int i = 0; i < Body.mGasks.length; i++)
				{
					if (Body.mGasks[i] == this)
					{
						Body.mGasks[i] = Blob;
						break;
					}
				}
			}
			else
			{
				AIdexGask Gask = (AIdexGask) Parn;
				for (int i = 0; i < Gask.mGasks.length; i++)
				{
					if (Gask.mGasks[i] == this)
					{
						Gask.mGasks[i] = Blob;
						break;
					}
				}
			}
			Blob.mGasks = new AIdexGask[2];
			mPort = !mPort;
			Blob.mGasks[0] = this;
			Blob.mGasks[1] = new AIdexGask(mActivity, mView, mPort);
			for (int k = 0; k < 2; k++)
				Blob.Ctrl_AttachChild(Blob.mGasks[k]);

			// The hosted frag is told its new orientation at once, before the next layout.
			if (mFrag != null)
				mFrag.SetFullPage(mPort);

			Root.Ctrl_PrintTree(0);
			OnChangeLayout();
		}
		else if (NWork == NWork_RstGask)
		{
			Reset(true, true);
			OnChangeLayout();
		}
		else if (NWork == NWork_DelGask)
		{
			// An empty root cannot be closed. A root with a frag only loses the frag.
			if (IsRootGask())
			{
				if (mFrag == null)
				{
					AToast.Show("Root Window closing is not allowed");
					return;
				}
				else
				{
					Reset(false, true);
				}
			}
			else
			{
				// Close below the root: the sibling Frnd replaces the parent Parn in the
				// grandparent, taking Parn's orientation and rect. Then this gask and Parn are
				// destroyed. Example: closing B in Parn[A, B] leaves A where Parn was.
				final ACtrl Root = Ctrl_GetRoot();
				Root.Ctrl_PrintTree(0);

				final AIdexGask Parn = (AIdexGask) mCtrlParent;
				final boolean GranIsBody = Parn.IsRootGask();
				final ACtrl Gran = Parn.mCtrlParent;
				final AIdexGask Frnd = Parn.mGasks[Parn.mGasks[0] == this ? 1 : 0];
				// Both children are detached with false, and Frnd is attached again to the
				// grandparent right after.
				for (int i = 0; i < 2; i++)
					Parn.Ctrl_DetachChild(Parn.mGasks[i], false);
				Parn.mGasks = null;
				Frnd.mPort = Parn.mPort;
				Frnd.mCtrlRect.set(Parn.mCtrlRect);
				Gran.Ctrl_DetachChild(Parn, true);
				Gran.Ctrl_AttachChild(Frnd);
				Ctrl_Destroy();
				Parn.Ctrl_Destroy();
				// The grandparent's mGasks slot, or the body's slot, must point at Frnd, or layout
				// would still use the destroyed Parn.
				if (GranIsBody)
				{
					AIdexBody Body = (AIdexBody) Gran;
					for (int i = 0; i < Body.mGasks.length; i++)
					{
						if (Body.mGasks[i] == Parn)
						{
							Body.mGasks[i] = Frnd;
							break;
						}
					}
				}
				else
				{
					AIdexGask Gask = (AIdexGask) Gran;
					for (int i = 0; i < Gask.mGasks.length; i++)
					{
						if (Gask.mGasks[i] == Parn)
						{
							Gask.mGasks[i] = Frnd;
							break;
						}
					}
				}
				if (Frnd.mFrag != null)
					Frnd.mFrag.SetFullPage(Frnd.mPort);
				Root.Ctrl_PrintTree(0);
			}
			OnChangeLayout();
		}
		else if (NWork == NWork_NewFrag)
		{
			final ArrayList<String> Items = new ArrayList<String>();
			// The rows must match the index rules in OnSelectFrag. In Mgmt without IdexBuild the
			// user list row is left out, so OnSelectFrag shifts the index by one.
			switch (AIdex.mMode)
			{
				case AIdex.Mgmt:
					if (Config.IdexBuild)
						Items.add("User list");
					Items.add("Data list");
					Items.add("Settings");
					break;
				case AIdex.Test:
					if (!Config.IdexBuild)
						Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
					else
						Collections.addAll(Items, AIdex.ModTypeNames);
					Items.add("Data list");
					break;
				case AIdex.Anal:
					if (!Config.IdexBuild)
						Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
					else
						Collections.addAll(Items, AIdex.ModTypeNames);
					Items.add("Data list");
					break;
				case AIdex.Exer:
					if (!Config.IdexBuild)
						Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
					else
						Collections.addAll(Items, AIdex.ModTypeNames);
					Items.add("Data list");
					break;
				// Any other mode gets a single placeholder row.
				default:
					Items.add("No available commands");
					break;
			}
			mActivity.SelectDialog("Program select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(final int Index, final String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectFrag(Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (NWork == NWork_DelFrag)
		{
			if (mFrag != null)
			{
				Reset(false, true);
			}
			OnChangeLayout();
		}
		else if (NWork == NWork_SwtPage)
		{
			if (mFrag != null)
			{
				mFrag.SwitchPage();
			}
			OnChangeLayout();
		}
		else if (NWork == NWork_SwtFull)
		{
			// Restore: the maximized frag leaves the root and goes back to the gask recorded in
			// mFloatingGask, and the root's two children are attached again.
			if (mFloatingGask != null)
			{
				final AFrag Frag = mFrag;
				Ctrl_DetachChild(Frag, false);
				mFrag = null;
				for (int i = 0; i < 2; i++)
					Ctrl_AttachChild(mGasks[i]);
				mFloatingGask.Ctrl_AttachChild(Frag);
				mFloatingGask.mFrag = Frag;
				mFloatingGask = null;
			}
			else
			{
				// Maximize: the frag moves from this gask to the root, the root's children are
				// detached but kept in mGasks, and the root records this gask. A gask that is
				// itself the root is refused. This branch does not call OnChangeLayout.
				final AIdexGask Root = GetRootGask();
				if (Root == this)
				{
					AToast.Show("Root Program maximizing is not allowed");
				}
				else
				{
					final AFrag Frag = mFrag;
					Ctrl_DetachChild(Frag, false);
					mFrag = null;
					for (int i = 0; i < 2; i++)
						Root.Ctrl_DetachChild(Root.mGasks[i], false);
					Root.Ctrl_AttachChild(Frag);
					Root.mFrag = Frag;
					Root.mFloatingGask = this;
				}
			}
		}
		else if (NWork == NWorkX_SelEmgPart)
		{
			final ArrayList<String> Items = new ArrayList<String>();
			Collections.addAll(Items, AIdex.EmgPartGroups);
			mActivity.SelectDialog(EmgName + " muscle select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(final int Index, final String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						// The dialog rows are 0-based, but groups are numbered from 1.
						OnSelectEmgGroup(1 + Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (NWork == NWorkX_SelMonPart)
		{
			final ArrayList<String> Items = new ArrayList<String>();
			Collections.addAll(Items, MonRecx.JointNames);
			mActivity.SelectDialog(RomName + " movement select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(final int Index, final String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectMonPart(1 + Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (NWork == NWorkX_SetMonIncl)
		{
			final ArrayList<String> Items = new ArrayList<String>();
			Items.add("Enable");
			Items.add("Disable");
			mActivity.SelectDialog(RomName + " relative-angle setting...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(final int Index, final String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectMonInclEnable(Index == 0);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (NWork == NWorkX_ScnMonAngle)
		{
			// The base flags are ORed with the number and decimal input types, so the text box
			// accepts a decimal angle.
			int DlgFlags = 16777216;
			DlgFlags |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			mActivity.TextDialog(android.R.drawable.ic_dialog_info, "Search for angle arrival time", "Enter angle to search:", "", DlgFlags, new TextDialog.OnSelectListener()
			{
				@Override
				public void onSelect(final String Text)
				{
					synchronized (mWindow.mRenderLocker)
					{
						final float Angle;
						try
						{
							// Text that does not parse shows a toast and the search never starts.
							Angle = Float.parseFloat(Text);
						}
						catch (NumberFormatException e)
						{
							AToast.Show("Search for angle arrival time: Invalid angle");
							return;
						}
						OnSelectMonScanAngle(Angle);
					}
				}
			}, new TextDialog.OnCancelListener()
			{
				@Override
				public void onCancel()
				{
				}
			});
		}
		else if (NWork == NWorkX_SelEmgTestMode || NWork == NWorkX_SelEmgAnalMode)
		{
			// Without IdexBuild there is no dialog, and the mode toggles between 0 and 3. A
			// missing key reads as -1 and is treated as 0, so it becomes 3. A stored 3 becomes 0.
			if (!Config.IdexBuild)
			{
				int OldMode = mFrag.mRec.GetXpInt("EmgTestMode", -1);
				if (OldMode < 0)
					OldMode = 0;
				// Toggle between mode 0 and mode 3
				final int NewMode = (OldMode == 0) ? 3 : 0;
				AToast.Show(EmgName + " mode: " + EmgTest.TestMode_Names[NewMode]);
				OnSelectEmgTestMode(NewMode);
			}
			else
			{
				final ArrayList<String> Items = new ArrayList<String>();
				Collections.addAll(Items, EmgTest.TestMode_Names);
				final String s = (NWork == NWorkX_SelEmgTestMode) ? (EmgName + " measurement mode...") : (EmgName + " analysis mode...");
				mActivity.SelectDialog(s, Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(final int Index, final String Item)
					{
						synchronized (mWindow.mRenderLocker)
						{
							OnSelectEmgTestMode(Index);
						}
					}
				}, mActivity.SelectDialogOnCancelDummy);
			}
		}
		else if (NWork == NWorkX_SelPu2TestModeA2P)
		{
			// The channel's Pux type in the shared table and the rec's stored value are both set,
			// to 0 for A2P and 1 for PUL.
			AIdex.PuxTypes[mFrag.mRec.mIndexInArray] = 0;
			mFrag.mRec.PutXpVal("Pu2TestMode", 0);
		}
		else if (NWork == NWorkX_SelPu2TestModePUL)
		{
			AIdex.PuxTypes[mFrag.mRec.mIndexInArray] = 1;
			mFrag.mRec.PutXpVal("Pu2TestMode", 1);
		}
		else if (NWork == NWorkX_SelPu2ExerMode)
		{
			final ArrayList<String> Items = new ArrayList<String>();
			Items.add("Balance");
			Items.add("Keep");
			Items.add("PUL");
			mActivity.SelectDialog(Pu2Name + " exercise mode...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(final int Index, final String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectPu2ExerMode(Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (NWork == NWorkX_Paste)
		{
			// Loads the clip's current subfile into the hosted doc. A Mon rec then has its three
			// relative-angle keys set to -1, which turns that setting off.
			final String Name = ABodyMgmtData.mClipNfoInfo.mSubFiles[ABodyMgmtData.mClipSubFile];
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
	 * The first three module type names label the menus for the three device kinds.
	 */
	private final String EmgName = AIdex.ModTypeNames[0], RomName = AIdex.ModTypeNames[1], Pu2Name = AIdex.ModTypeNames[2];

	final static int NWorkX_SelEmgPart = 100;

	final static int NWorkX_SelMonPart = 101;

	final static int NWorkX_SetMonIncl = 102;

	final static int NWorkX_ScnMonAngle = 103;

	final static int NWorkX_SelEmgTestMode = 105;

	final static int NWorkX_SelEmgAnalMode = 106;

	final static int NWorkX_SelPu2TestModeA2P = 107;

	final static int NWorkX_SelPu2TestModePUL = 108;

	final static int NWorkX_SelPu2ExerMode = 109;

	final static int NWorkX_Paste = 200;

	/**
	 * Group is 1-based, so row Group - 1 of AIdex.EmgPartNames lists its parts. The chosen part is
	 * passed on 1-based.
	 */
	void OnSelectEmgGroup(final int Group)
	{
		final ArrayList<String> Items = new ArrayList<String>();
		final String PartNames[] = AIdex.EmgPartNames[Group - 1];
		Collections.addAll(Items, PartNames);
		mActivity.SelectDialog(EmgName + " muscle select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
		{
			@Override
			public void onSelect(final int Index, final String Item)
			{
				synchronized (mWindow.mRenderLocker)
				{
					OnSelectEmgPart(Group, 1 + Index);
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
	}

	void OnSelectEmgPart(final int Group, final int Part)
	{
		boolean DoubleSide = false;
		// Only groups 2, 4, 5, 7 and 8 ask for a side, and the rest use side 0.
		switch (Group)
		{
			case 2:
			case 4:
			case 5:
			case 7:
			case 8:
				DoubleSide = true;
				break;
		}
		if (DoubleSide)
		{
			final ArrayList<String> Items = new ArrayList<String>();
			Items.add("Left");
			Items.add("Right");
			mActivity.SelectDialog(EmgName + " side...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(final int Index, final String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectEmgSide(Group, Part, 1 + Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else
		{
			OnSelectEmgSide(Group, Part, 0);
		}
	}

	void OnSelectEmgSide(final int Group, final int Part, final int Side)
	{
		// Packs the choice in decimal digits as Group*10000 + Part*100 + Side. Group 4, part 3,
		// right (2) gives 40302. The fields stay separate only while Part and Side are below 100.
		mFrag.mRec.mPartSpec = Group * 10000 + Part * 100 + Side;
		OnChangeLayout();
	}

	/////////////////////////////////////////////

	private final int OnSelectMonPart_MonPivotIds[] = new int[8];

	/**
	 * Part is 1-based and each case lists the pivots that part allows. Part 3 offers pivots 0, 1
	 * and 2. A part outside 1..8 gives an empty list.
	 */
	void OnSelectMonPart(final int Part)
	{
		final int MonPivotIds[] = OnSelectMonPart_MonPivotIds;
		final ArrayList<String> Items = new ArrayList<String>();
		int NumPivots = 0;
		switch (Part)
		{
			case 1:
			{
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[2]);
				MonPivotIds[NumPivots++] = 2;
				Items.add(MonRecx.PivotNames[4]);
				MonPivotIds[NumPivots++] = 4;
				break;
			}
			case 2:
			{
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[2]);
				MonPivotIds[NumPivots++] = 2;
				Items.add(MonRecx.PivotNames[4]);
				MonPivotIds[NumPivots++] = 4;
				break;
			}
			case 3:
			{
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[1]);
				MonPivotIds[NumPivots++] = 1;
				Items.add(MonRecx.PivotNames[2]);
				MonPivotIds[NumPivots++] = 2;
				break;
			}
			case 4:
			{
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots++] = 0;
				break;
			}
			case 5:
			{
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[1]);
				MonPivotIds[NumPivots++] = 1;
				Items.add(MonRecx.PivotNames[5]);
				MonPivotIds[NumPivots++] = 5;
				break;
			}
			case 6:
			{
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[1]);
				MonPivotIds[NumPivots++] = 1;
				Items.add(MonRecx.PivotNames[2]);
				MonPivotIds[NumPivots++] = 2;
				break;
			}
			case 7:
			{
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots++] = 0;
				break;
			}
			case 8:
			{
				Items.add(MonRecx.PivotNames[0]);
				MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[3]);
				MonPivotIds[NumPivots++] = 3;
				break;
			}
		}
		TLog.v("NumPivots = " + NumPivots);
		mActivity.SelectDialog(RomName + " movement select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
		{
			@Override
			public void onSelect(final int Index, final String Item)
			{
				synchronized (mWindow.mRenderLocker)
				{
					// Converts the row back to its pivot index and passes it on 1-based.
					OnSelectMonPivot(Part, 1 + OnSelectMonPart_MonPivotIds[Index]);
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
	}

	void OnSelectMonPivot(final int Part, final int Pivot)
	{
		boolean DoubleSide = false;
		// Parts 3 to 8 ask for a side, while parts 1 and 2 use side 0.
		switch (Part)
		{
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				DoubleSide = true;
				break;
		}
		if (DoubleSide)
		{
			final ArrayList<String> Items = new ArrayList<String>();
			Items.add("Left");
			Items.add("Right");
			mActivity.SelectDialog(RomName + " side...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
			{
				@Override
				public void onSelect(final int Index, final String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						OnSelectMonSide(Part, Pivot, 1 + Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else
		{
			OnSelectMonSide(Part, Pivot, 0);
		}
	}

	void OnSelectMonSide(final int Part, final int Pivot, final int Side)
	{
		// Unlike the EMG spec, the pivot goes in front: Pivot 2, Part 5, side 1 packs to 20501.
		mFrag.mRec.mPartSpec = Pivot * 10000 + Part * 100 + Side;
		int NewAxisXyz;

		// Part 5 swaps axes 1 and 2 for pivots 1 and 5. Example: Part 5 with Pivot 2 gives index 1
		// and axis 2, while any other part gives axis 1. Values outside 0..5 fall to axis 0.
		switch (Pivot - 1) // 1-based selection to 0-based pivot index
		{
			default:
			case 0:
				NewAxisXyz = 0;
				break;
			case 1:
				NewAxisXyz = 1;
				if ((Part - 1) == 4)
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
				if ((Part - 1) == 4)
					NewAxisXyz = 1;
				break;
		}

		// Only MonTest and MonExer docs store the axis, and other doc types keep theirs.
		if (mFrag.mDoc instanceof MonTest)
		{
			final MonTest Doc = (MonTest) mFrag.mDoc;
			Doc.AxisSel = NewAxisXyz;
		}
		else if (mFrag.mDoc instanceof MonExer)
		{
			final MonExer Doc = (MonExer) mFrag.mDoc;
			Doc.Cfg_Axis = NewAxisXyz;
		}

		mView.App_OnChangeJointOrPart(mFrag.mRec);
		OnChangeLayout();
	}

	void OnSelectMonInclEnable(final boolean Enable)
	{
		// Without IdexBuild the settings always go to channel 0's Mon rec, not the hosted frag's
		// rec.
		if (!Enable)
		{
			MonRecx Rec;
			if (Config.IdexBuild)
				Rec = (MonRecx) mFrag.mRec;
			else
				Rec = AViewIdex.This.mMonRecs[0];
			Rec.PutXpVal("TestMonInclChnl", -1);
			Rec.PutXpVal("TestMonInclVec1", -1);
			Rec.PutXpVal("TestMonInclVec2", -1);
		}
		else
		{
			// Without IdexBuild, enabling sets opponent channel 1 with vectors 1 and 1 directly
			// and asks no question.
			if (!Config.IdexBuild)
				OnSelectMonInclVector(1, 1, 1);
			else
			{
				mMonInclVec1 = -1;
				mMonInclVec2 = -1;
				// Lists the configured channels and then virtual ones up to 8 rows in all. With 3
				// configured there are Channel 1..3 and Virtual 1..5. More than 8 configured
				// leaves a negative virtual count, so no virtual rows are added.
				final int MaxNumChnls = Math.min(16, 8);
				final int CfgNumChnls = mView.mConf.mNumChns[ADocx.DvtMon];
				final ArrayList<String> Items = new ArrayList<String>();
				int i;
				for (i = 0; i < CfgNumChnls; i++)
					Items.add("Channel " + (i + 1));
				final int VrtNumChnls = MaxNumChnls - CfgNumChnls;
				for (i = 0; i < VrtNumChnls; i++)
					Items.add("Virtual " + (i + 1));
				mActivity.SelectDialog(RomName + " relative-angle opponent channel...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(final int Index, final String Item)
					{
						synchronized (mWindow.mRenderLocker)
						{
							// The 0-based row index becomes the stored channel.
							OnSelectMonInclChnl(Index);
						}
					}
				}, mActivity.SelectDialogOnCancelDummy);
			}
		}
	}

	void OnSelectMonInclChnl(final int Chnl)
	{
		OnSelectMonInclVector(Chnl, 1, 1);
	}

	void OnSelectMonInclVector(final int Chnl, final int Vec1, final int Vec2)
	{
		MonRecx Rec;
		if (Config.IdexBuild)
			Rec = (MonRecx) mFrag.mRec;
		else
			Rec = AViewIdex.This.mMonRecs[0];
		Rec.PutXpVal("TestMonInclChnl", Chnl);
		Rec.PutXpVal("TestMonInclVec1", Vec1);
		Rec.PutXpVal("TestMonInclVec2", Vec2);
	}

	/**
	 * Scans the Mon rec from the selected time, or from RangeX to RangeY in range mode, up to the
	 * end of the data. It looks for the first sample where the chosen axis angle crosses Angle and
	 * moves the doc's selected time there.
	 */
	void OnSelectMonScanAngle(final float Angle)
	{
		final MonRecx Rec = (MonRecx) mFrag.mRec;
		final MonTest Doc = (MonTest) mFrag.mDoc;
		final TS RefTs = Doc.RefTs();
		int iPos, iMax, iEnd;
		// Sample indexes are clamped to 0..iMax, so a time outside the data starts or stops at an
		// edge.
		iEnd = iMax = Math.max(0, Rec.GetSafeDataRange() - 1);
		iPos = Utils.ConstrainI(0, iMax, Math.round(Rec.TimeToData(AIdex.mRangeMode ? RefTs.RangeX : RefTs.Select)));
		if (AIdex.mRangeMode)
			iEnd = Utils.ConstrainI(0, iMax, Math.round(Rec.TimeToData(RefTs.RangeY)));

		final float[] Ypr = new float[3];
		// The YPR index is the axis after AxisSel, so AxisSel 2 reads Ypr[0].
		final int YprAxis = (Doc.AxisSel + 1) % 3;

		boolean Finding = false;
		boolean IsAboveNow = true;
		float RawDiff, PrvDiff = 0f;
		final float ScanRadian = Angle * 0.017453292f; // Degrees to radians

		for (int i = iPos; i <= iEnd; i++)
		{
			Rec.GetSafeDataAt(i, Ypr, 2);

			// The difference goes through PhyMath.NormalizeRads, so angles on either side of a
			// wrap compare as near.
			RawDiff = (float) PhyMath.NormalizeRads(Ypr[YprAxis] - ScanRadian);
			if (!Finding)
			{
				if (Math.abs(RawDiff) >= 0.034906585f) // 2 degrees away before searching for the crossing
				{
					Finding = true;
					IsAboveNow = (RawDiff > 0);
					TLog.v("ScanAngle: Radians=" + ScanRadian + ", StartDiff=" + RawDiff + ", IsAbove=" + IsAboveNow);
				}
			}
			else
			{
				// A sign change against the side recorded at the start marks the crossing.
				if ((RawDiff > 0) != IsAboveNow)
				{
					if (i > iPos)
					{ // Moving time-wise from former to current
						final float MovDiff = (float) PhyMath.NormalizeRads(RawDiff - PrvDiff);
						final float SetDiff = (float) PhyMath.NormalizeRads(0.0f - PrvDiff);
						if (Math.abs(MovDiff) <= 0.0001f)
						{ // Move <= 0.1mr
						  // Just stand at current datum
							Doc.DocTs.Select = Rec.DataToTime(i);
						}
						else
						{
							// Linear interpolation between the previous and the current sample.
							// With PrvDiff -0.02 and RawDiff 0.03, MovDiff is 0.05 and SetDiff
							// 0.02, so Ratio is 0.4 and the time is at index i - 1 + 0.4. The
							// ratio is clamped to 0..1.
							final float Ratio = (SetDiff / MovDiff);
							final float Lerp = Utils.ConstrainF(0.0f, 1.0f, Ratio);
							Doc.DocTs.Select = Rec.DataToTime((i - 1) + Lerp);  TLog.v("ScanAngle: PD=" + PrvDiff + ", RD=" + RawDiff + ", SD=" + SetDiff + ", MD=" + MovDiff + ", SD/MD=" + Ratio);
						}
					}
					else
					{ // First datum
						Doc.DocTs.Select = Rec.DataToTime(i);
					}
					// With time sync on, the app-wide selected time follows as well.
					if (AIdex.mTimeSyncEnable)
						AIdex.mAppTs.Select = Doc.DocTs.Select;
					AToast.Show("Search for angle arrival time: Detected: " + String.format("%.1f", Doc.DocTs.Select) + "s");
					return;
				}
			}
			PrvDiff = RawDiff;
		}
		AToast.Show("Search for angle arrival time: Not found");
	}

	void OnSelectEmgTestMode(final int Mode)
	{
		mFrag.mRec.PutXpVal("EmgTestMode", Mode);
		OnChangeLayout();
	}

	void OnSelectPu2ExerMode(final int Mode)
	{
		// Mode 0, 1 and 2 map to frag ids 2, 3 and 4, the same numbers the Exer cases of
		// OnSelectChnl use.
		String NewFragName;
		int FragId;
		boolean PulMode = false;
		if (Mode == 0)
		{
			NewFragName = AFragPu2Exe1.class.getSimpleName();
			FragId = 2;
		}
		else if (Mode == 1)
		{
			NewFragName = AFragPu2Exe2.class.getSimpleName();
			FragId = 3;
		}
		else
		{
			NewFragName = AFragPu1Exer.class.getSimpleName();
			PulMode = true;
			FragId = 4;
		}
		// Nothing happens without a frag or when the frag already has the wanted class.
		if (mFrag == null || mFrag.getClass().getSimpleName().equals(NewFragName))
			;
		else
		{
			// Floating gasks are saved and removed around the swap and put back afterwards.
			final AIdexGask[] Floatings = mView.mBody.GetFloatingGasks();
			mView.mBody.DestroyFloatingGasks();
			// The channel is read from mFrag before NWork_DelFrag clears it. PuxTypes is set
			// before OnSelectChnl, because in Exer a PUL channel forces frag id 4 there.
			final int Chnl = BlueInfo.IddIndex(mFrag.IDD);
			AIdex.PuxTypes[Chnl] = PulMode ? 1 : 0;
			OnSelectWork(AIdexGask.NWork_DelFrag);
			NFrag = FragId;
			OnSelectChnl(Chnl);
			mView.mBody.RestoreFloatingGasks(Floatings);
		}
	}

	/////////////////////////////////////////////

	int NWork, NFrag, NChnl;

	void OnSelectFrag(final int _NFrag)
	{
		NFrag = _NFrag;
		if (AIdex.IsMode(AIdex.Mgmt))
		{
			// Without IdexBuild the menu has no user list, so the index is shifted by one.
			if (!Config.IdexBuild)
				NFrag++;
			if (NFrag == 0)
			{
				OnSelectChnl(0);
			}
			else if (NFrag == 1)
			{
				OnSelectChnl(0);
			}
			else if (NFrag == 2)
			{
				OnSelectChnl(0);
			}
		}
		else if (AIdex.IsModeOfAny(AIdex.Test, AIdex.Anal, AIdex.Exer))
		{
			// Without IdexBuild the menu has the primary module row and the data row. Row 0
			// becomes min(2, PriMod), so PriMod 1 gives 1, and row 1 becomes 3, the data list.
			if (!Config.IdexBuild)
			{
				if (NFrag == 0)
					NFrag = Math.min(2, AIdex.PriMod);
				else
					NFrag = 3;
			}
			// The data list needs no channel and goes straight on with channel 0.
			if (NFrag == 3)
			{
				OnSelectChnl(0);
			}
			else
			{
				// Kinds 0 and 1 allow 8 rows and the last kind allows 6. Configured channels are
				// listed first and virtual ones fill the rest.
				int MaxNumChnls, CfgNumChnls;
				if (NFrag == 0)
				{
					MaxNumChnls = Math.min(16, 8);
					CfgNumChnls = mView.mConf.mNumChns[ADocx.DvtEmg];
				}
				else if (NFrag == 1)
				{
					MaxNumChnls = Math.min(16, 8);
					CfgNumChnls = mView.mConf.mNumChns[ADocx.DvtMon];
				}
				else
				{
					MaxNumChnls = Math.min(16, 6);
					CfgNumChnls = mView.mConf.mNumChns[ADocx.DvtPu2];
				}

				if (MaxNumChnls > 0)
				{
					final ArrayList<String> Items = new ArrayList<String>();
					int i;
					for (i = 0; i < CfgNumChnls; i++)
						Items.add("Channel " + (i + 1));
					final int VrtNumChnls = MaxNumChnls - CfgNumChnls;
					for (i = 0; i < VrtNumChnls; i++)
						Items.add("Virtual " + (i + 1));
					mActivity.SelectDialog("Channel select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE, new SelectDialog.OnSelectListener()
					{
						@Override
						public void onSelect(final int Index, final String Item)
						{
							synchronized (mWindow.mRenderLocker)
							{
								OnSelectChnl(Index);
							}
						}
					}, mActivity.SelectDialogOnCancelDummy);
				}
			}
		}
		else
		{
			AToast.Show("????");
		}
	}

	/**
	 * The device id is the 0-based channel plus the kind's base id, such as NChnl +
	 * ADocx.IddMon_0. Management frags get -1.
	 */
	void OnSelectChnl(final int _NChnl)
	{
		NChnl = _NChnl;
		switch (AIdex.mMode)
		{
			case AIdex.Mgmt:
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
			case AIdex.Test:
				switch (NFrag)
				{
					case 0:
						NewFrag(AFragEmgTest.class.getSimpleName(), NChnl + ADocx.IddEmg_0, true, true);
						break;
					case 1:
						NewFrag(AFragMonTest.class.getSimpleName(), NChnl + ADocx.IddMon_0, true, true);
						break;
					case 2:
						NewFrag(AFragPu2Test.class.getSimpleName(), NChnl + ADocx.IddPu2_0, true, true);
						break;
					case 3:
						if (!Config.IdexBuild)
						{
							NewFrag(AFragPu1Test.class.getSimpleName(), NChnl + ADocx.IddPu1_0, true, true);
							break;
						}
						// Falls through to the data list.
					default:
						NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
						break;
				}
				break;
			case AIdex.Anal:
				switch (NFrag)
				{
					case 0:
						NewFrag(AFragEmgAnal.class.getSimpleName(), NChnl + ADocx.IddEmg_0, true, true);
						break;
					case 1:
						NewFrag(AFragMonAnal.class.getSimpleName(), NChnl + ADocx.IddMon_0, true, true);
						break;
					case 2:
						NewFrag(AFragPu2Test.class.getSimpleName(), NChnl + ADocx.IddPu2_0, true, true);
						break;
					case 3:
						if (!Config.IdexBuild)
						{
							NewFrag(AFragPu1Test.class.getSimpleName(), NChnl + ADocx.IddPu1_0, true, true);
							break;
						}
						// Falls through to the data list.
					default:
						NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
						break;
				}
				break;
			case AIdex.Exer:
				// A PUL channel always gets the AFragPu1Exer frag, whatever kind was picked.
				if (AIdex.IsPuxTypePul(NChnl))
					NFrag = 4;
				switch (NFrag)
				{
					case 0:
						NewFrag(AFragEmgExer.class.getSimpleName(), NChnl + ADocx.IddEmg_0, true, true);
						break;
					case 1:
						NewFrag(AFragMonExer.class.getSimpleName(), NChnl + ADocx.IddMon_0, true, true);
						break;
					case 2:
						NewFrag(AFragPu2Exe1.class.getSimpleName(), NChnl + ADocx.IddPu2_0, true, true);
						break;
					case 3:
						NewFrag(AFragPu2Exe2.class.getSimpleName(), NChnl + ADocx.IddPu2_0, true, true);
						break;
					case 4:
						NewFrag(AFragPu1Exer.class.getSimpleName(), NChnl + ADocx.IddPu1_0, true, true);
						break;
					default:
						NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
						break;
				}
				break;
		}
	}

	/**
	 * Builds or reuses the frag named by ClassName for device id IDD. When Attach is true it
	 * replaces this gask's frag, and it can load pending data. It returns the frag, or null for an
	 * unknown or null class name. With Attach false, a new frag is returned unattached.
	 */
	AFrag NewFrag(String ClassName, final int IDD, boolean Attach, final boolean SaveLayout)
	{
		final boolean IsTestMode = AIdex.IsMode(AIdex.Test);
		final boolean IsAnlzMode = AIdex.IsMode(AIdex.Anal);
		// Names are first mapped to the current mode. In Test, exercise classes become test
		// classes. In Anal, test classes become analysis classes, so a saved exercise class is not
		// mapped in Anal mode.
		if (IsTestMode)
		{ // exer -> test
			if (ClassName == null)
				TLog.v("ClassName is null");
			else if (AFragEmgExer.class.getSimpleName().equals(ClassName))
				ClassName = AFragEmgTest.class.getSimpleName();
			else if (AFragMonExer.class.getSimpleName().equals(ClassName))
				ClassName = AFragMonTest.class.getSimpleName();
			else if (AFragPu1Exer.class.getSimpleName().equals(ClassName))
				ClassName = AFragPu1Test.class.getSimpleName();
			else if (AFragPu2Exe1.class.getSimpleName().equals(ClassName) || AFragPu2Exe2.class.getSimpleName().equals(ClassName))
				ClassName = AFragPu2Test.class.getSimpleName();
		}
		if (IsAnlzMode)
		{ // test -> anal
			if (ClassName == null)
				TLog.v("ClassName is null");
			else if (AFragEmgTest.class.getSimpleName().equals(ClassName))
				ClassName = AFragEmgAnal.class.getSimpleName();
			else if (AFragMonTest.class.getSimpleName().equals(ClassName))
				ClassName = AFragMonAnal.class.getSimpleName();
			else if (AFragPu1Test.class.getSimpleName().equals(ClassName))
				ClassName = AFragPu1Anal.class.getSimpleName();
			else if (AFragPu2Test.class.getSimpleName().equals(ClassName))
				ClassName = AFragPu2Anal.class.getSimpleName();
		}

		final ArrayList<AIdexGask> Found = new ArrayList<AIdexGask>();
		// D is the channel index taken from IDD and picks the per-channel recs and docs. For
		// management frags IDD is -1.
		final int D = BlueInfo.IddIndex(IDD);
		AFrag NewFrag = null;
		AIdexGask AttachedGask = null;

		if (AFragMgmtUser.class.getSimpleName().equals(ClassName))
		{
			final AFragMgmtUser Frag = new AFragMgmtUser(mActivity, mView);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragMgmtData.class.getSimpleName().equals(ClassName))
		{
			final AFragMgmtData Frag = new AFragMgmtData(mActivity, mView, AIdex.IsMode(AIdex.Mgmt));
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragMgmtConf.class.getSimpleName().equals(ClassName))
		{
			final AFragMgmtConf Frag = new AFragMgmtConf(mActivity, mView);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragEmgTest.class.getSimpleName().equals(ClassName))
		{
			// With a pending data name and a gask already showing this channel's doc, that gask is
			// reused and no new frag is built. The same rule holds for the other test kinds.
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mEmgTest[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			}
			else
			{
				final AFragEmgTest Frag = new AFragEmgTest(mActivity, -1, mView.mEmgRecs[D], mView.mEmgTest[D], IsAnlzMode ? "Analysis" : "Test");
				Frag.IDD = IDD;
				NewFrag = Frag;
			}
		}
		else if (AFragMonTest.class.getSimpleName().equals(ClassName))
		{
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mMonTest[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			}
			else
			{
				final AFragMonTest Frag = new AFragMonTest(mActivity, -1, mView.mMonRecs[D], mView.mMonTest[D], IsAnlzMode ? "Analysis" : "Test");
				Frag.IDD = IDD;
				NewFrag = Frag;
			}
		}
		else if (AFragPu1Test.class.getSimpleName().equals(ClassName))
		{
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mPu1Test[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			}
			else
			{
				final AFragPu1Test Frag = new AFragPu1Test(mActivity, -1, mView.mPu1Recs[D], mView.mPu1Test[D], IsAnlzMode ? "Analysis" : "Test");
				Frag.IDD = IDD;
				NewFrag = Frag;
			}
		}
		else if (AFragPu2Test.class.getSimpleName().equals(ClassName))
		{
			if (mNameToLoadAfterSelectChnl != null && FindGaskWithFragDoc(mView.mBody.mGasks, mView.mPu2Test[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			}
			else
			{
				final AFragPu2Test Frag = new AFragPu2Test(mActivity, -1, mView.mPu2Recs[D], mView.mPu2Test[D], IsAnlzMode ? "Analysis" : "Test");
				Frag.IDD = IDD;
				NewFrag = Frag;
			}
		}
		else if (AFragEmgAnal.class.getSimpleName().equals(ClassName))
		{
			final AFragEmgAnal Frag = new AFragEmgAnal(mActivity, mView, mView.mEmgRecs[D], mView.mEmgTest[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragMonAnal.class.getSimpleName().equals(ClassName))
		{
			final AFragMonAnal Frag = new AFragMonAnal(mActivity, mView, mView.mMonRecs[D], mView.mMonTest[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragPu1Anal.class.getSimpleName().equals(ClassName))
		{
			final AFragPu1Anal Frag = new AFragPu1Anal(mActivity, mView, mView.mPu1Recs[D], mView.mPu1Test[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragPu2Anal.class.getSimpleName().equals(ClassName))
		{
			final AFragPu2Anal Frag = new AFragPu2Anal(mActivity, mView, mView.mPu2Recs[D], mView.mPu2Test[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragEmgExer.class.getSimpleName().equals(ClassName))
		{
			final AFragEmgExer Frag = new AFragEmgExer(mActivity, -1, mView.mEmgRecs[D], mView.mEmgExer[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragMonExer.class.getSimpleName().equals(ClassName))
		{
			final AFragMonExer Frag = new AFragMonExer(mActivity, -1, mView.mMonRecs[D], mView.mMonExer[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragPu1Exer.class.getSimpleName().equals(ClassName))
		{
			final AFragPu1Exer Frag = new AFragPu1Exer(mActivity, -1, mView.mPu1Recs[D], mView.mPu1Exer[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragPu2Exe1.class.getSimpleName().equals(ClassName))
		{
			final AFragPu2Exe1 Frag = new AFragPu2Exe1(mActivity, -1, mView.mPu2Recs[D], mView.mPu2Exe1[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if (AFragPu2Exe2.class.getSimpleName().equals(ClassName))
		{
			final AFragPu2Exe2 Frag = new AFragPu2Exe2(mActivity, -1, mView.mPu2Recs[D], mView.mPu2Exe2[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}

		// A reused frag already has a home, so it is not attached here.
		if (AttachedGask != null)
		{ // Switch to attached gasket.
			Attach = false;
			NewFrag = AttachedGask.mFrag;
		}

		if (Attach && NewFrag != null)
		{
			// The old frag is discarded with true before the new one takes its place.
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

		// The pending file is loaded only into a frag that is hosted, either just attached here or
		// found elsewhere. The pending name is cleared here and on the gasket that received the
		// data, and that gasket flashes through mEmphasisMs.
		if (NewFrag != null && (mNameToLoadAfterSelectChnl != null) && (AttachedGask != null))
		{
			final String Name = mNameToLoadAfterSelectChnl;
			NewFrag.mDoc.LoadData(NewFrag.mRec, Name);
			AttachedGask.mNameToLoadAfterSelectChnl = null;
			mNameToLoadAfterSelectChnl = null;
			// Starts the fade drawn by OnDraw on the gask that got the data. If that is another
			// gask, a non-root gask that asked for it closes itself.
			AttachedGask.mEmphasisMs = System.currentTimeMillis();

			if (AttachedGask != this)
				if (!IsRootGask())
					OnSelectWork(NWork_DelGask);
		}
		return NewFrag;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//

	long mEmphasisMs;

	@Override
	void OnDraw(final Canvas c, final Paint p, final UiSet UiRoot, final UiSet UiDown)
	{
		final Rect rc = this.mCtrlRectOut;
		if (mEmphasisMs != 0)
		{
			final long Elapsed = System.currentTimeMillis() - mEmphasisMs;
			final int Duration = 1500;
			if (Elapsed < Duration)
			{
				// The alpha falls from 255 to 0 over 1500 ms. At 500 ms it is (1000 * 255) / 1500
				// = 170, combined with full blue. After that the timestamp is cleared.
				final int Intensity = ((Duration - (int) Elapsed) * 255) / Duration;
				Utils.DrawRect(c, rc, (Intensity << 24) | 0xff, true, p);
			}
			else
			{
				mEmphasisMs = 0;
			}
		}

		// Frames are drawn for leaves and for the projecting root, gray normally and reddish while
		// projecting. A split gask draws no frame because its children do.
		if (mGasks == null || mFloatingGask != null)
		{
			int FrameColor = (mFloatingGask == null) ? 0xFF888888 : 0xFFCC6666;
			final int HalfFrmW = Math.max(1, mFrmW / 2);
			ACtrlUtil.Button(c, p, rc.left + HalfFrmW, rc.top + HalfFrmW, rc.right - HalfFrmW, rc.bottom - HalfFrmW, null, 0, 0xFFF4F4F4, FrameColor, 1);
		}

		// An empty leaf registers the whole rect once as the Cmd_Menu1 tap area, and FindFast
		// stops duplicates. It then draws a circle with a plus sign.
		if (mGasks == null && mFrag == null)
		{
			if (UiRoot.FindFast(this, Cmd_Menu1) == null)
				UiRoot.Add(new RectF(rc), this, Cmd_Menu1);
			final Paint.Style OStl = p.getStyle();
			final int Radius = Math.round(Math.min(rc.width(), rc.height()) * 0.35f);
			final int CicX = rc.centerX(), CicY = rc.centerY() ;
			final int CicL = CicX - Radius, CicR = CicX + Radius ;
			final int CicT = CicY - Radius, CicB = CicY + Radius ;
			p.setColor(Utils.Lighten(0xFFCCCCCC));
			p.setStyle(android.graphics.Paint.Style.FILL);
			c.drawCircle(CicX, CicY, Radius, p);
			// The bar width is made odd with |1, so each bar runs HalfW on one side of the centre
			// and HalfW + 1 on the other. Radius 50 gives a width of 11 and HalfW 5, from CicY - 5
			// to CicY + 6. The bars are clipped to the rect.
			int StrokeW = Math.max(1, Math.round(Radius * 0.2f)) | 1, HalfW = StrokeW / 2;
			Utils.DrawRect(c, Math.max(rc.left, CicL - 1), CicY - HalfW, Math.min(rc.right, CicR + 1 - 1), CicY + HalfW + 1, 0xFFFFFFFF, true, p);
			Utils.DrawRect(c, CicX - HalfW, Math.max(rc.top, CicT - 1), CicX + HalfW + 1, Math.min(rc.bottom, CicB + 1 - 1), 0xFFFFFFFF, true, p);
			p.setStyle(OStl);
		}
	}
}
