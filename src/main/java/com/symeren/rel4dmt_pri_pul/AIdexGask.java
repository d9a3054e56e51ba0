/*
 * Keeps a binary tree of window frames, where each frame either splits into two child frames
 * across its long side or hosts one fragment inset by the frame width. OnLayoutBegin sizes the
 * children and the fragment, and drops any child frame that mGasks no longer references. OnCommand
 * fills a menu whose item positions map to work codes in NWork_Items. Each dialog callback runs
 * under the window render lock and feeds OnSelectWork, which splits, closes or maximizes frames,
 * or starts the chain OnSelectFrag, OnSelectChnl, NewFrag that builds and attaches a fragment.
 * SaveStates and LoadStates walk the tree recursively using flat JSON keys that carry a scope
 * prefix.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputType;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/*
フレームの窓枠基礎機能。
*/
class AIdexGask extends ACtrl
{
	/**
	 * Children created by LoadStates and by a split get the opposite orientation, and the new blob
	 * made by a split keeps the orientation of the frame it replaces.
	 */
	AIdexGask(MainActivity Activity, AViewIdex _View, boolean IsPortrait)
	{
		// The id is 90,000,000 plus a static counter that rises on each construction, so every
		// frame built in one process gets a different id.
		super(Activity, 90000_000 + GenCounter++); mView = _View; mPort = IsPortrait;
	}
	/**
	 * Shared by all instances and never reset here.
	 */
	static int GenCounter = 0;
	
	/**
	 * Mode numbers. The switches on AIdex.mMode below use the literal values 0 to 3.
	 */
	static final int NMode_Mgmt			= 0;
	static final int NMode_Test			= 1;
	static final int NMode_Exer			= 2;
	static final int NMode_Anal			= 3;
	static final int NMode_Conf			= 4;
	
	static int PriHintLayoutNumChnls;
	
	AViewIdex				mView;
	/**
	 * Each layout pass of the parent overwrites this: a portrait parent gives its children false,
	 * and a landscape parent gives them true.
	 */
	boolean					mPort;				// true=縦長ゲスケット, false=横長ゲスケット
	
	/**
	 * Copied from mView.mBody.mFrmW at the start of each layout, so the body decides the value.
	 */
	int						mFrmW;				// フレーム幅＝枠厚。
	/**
	 * Wherever this class creates it, it has exactly two entries, and layout reads indices 0 and 1
	 * directly. While this frame is a maximized root, the entries stay here but are detached from
	 * the control tree.
	 */
	AIdexGask[]				mGasks;				// 分割時の子Gask。
	/**
	 * Set only on the root frame, to the frame whose fragment it now shows. While it is non-null,
	 * recursive searches, depth counting and layout treat this frame as a leaf.
	 */
	AIdexGask				mFloatingGask;		// 最大化中、フラグメントの元の窓枠ゲスケット。
	AFrag					mFrag;				// 表示フラグメント。
	
	/**
	 * Read by NewFrag: when it is set, a test fragment that already shows the same document is
	 * reused, the named data is loaded, and the field is cleared on both frames.
	 */
	String					mNameToLoadAfterSelectChnl;//チャンネル選択後にロードするデータ名。
	/**
	 * Zero means no highlight. OnDraw fades the highlight out over 1500 ms and then sets it back
	 * to zero.
	 */
	long					mEmphasisMs;		// 強調開始ミリ秒時刻（エポック）
	
	/**
	 * Keys are the scope followed by the field path. With an empty root scope, the fragment of the
	 * second child uses the prefix "mGasks[1].mFrag.". Boolean markers are written so LoadStates
	 * knows which parts to rebuild. Children are written before the fragment.
	 */
	void SaveStates(JSONObject J, String Scope) throws Exception
	{
		if(mGasks != null)							// 再帰的にJSON出力。
		{
			Utils.JsonPut(J, Scope+"mGasks", true);
			for(int M = 0; M < mGasks.length; M++)
				mGasks[M].SaveStates(J, Scope+"mGasks["+M+"].");
		}
		if(mFrag != null)
		{
			Utils.JsonPut(J, Scope+"mFrag", true);
			mFrag.SaveStates(J, Scope+"mFrag.");
		}
	}

	/**
	 * When true, LoadStates passes each saved fragment IDD through ConvertToVirtualDevice before
	 * it rebuilds the fragment.
	 */
	static boolean LoadStates_ConvertToVirtualDevice = false;
	/**
	 * The IDD is split into a class and an index, and the class is mapped to a device type. An
	 * index below that type's configured channel count is shifted up by that count. With 4
	 * configured channels, index 1 becomes 5, and index 5 stays 5.
	 */
	static int ConvertToVirtualDevice(AConfData Conf, int Idd)
	{
		int Idc = BlueInfo.IddClass(Idd), Ix = BlueInfo.IddIndex(Idd);
		int Dvt = ADocx.IddClassToDvt(Idc);
		int NumChnls = Conf.mNumChns[Dvt];
		return (Ix < NumChnls) ? BlueInfo.MakeIdd(Idc, Ix + NumChnls) : Idd;
	}
	/**
	 * Reset discards whatever the frame held first, so a reload never stacks on an old tree.
	 * Children are rebuilt with the opposite orientation, and each one loads its own scope before
	 * the fragment of this frame is restored.
	 */
	void LoadStates(JSONObject J, String Scope) throws Exception
	{
	TLog.v("{ Gask.LoadStates "+Scope);
		Reset(true, true);
		// A missing key reads as false, so the frame stays a leaf.
		if(Utils.JsonGetBool(J, Scope+"mGasks", false))
		{
			mGasks = new AIdexGask[2];
			for(int M = 0; M < mGasks.length; M++)
			{
				mGasks[M] = new AIdexGask(mActivity, mView, !mPort);
				Ctrl_AttachChild(mGasks[M]);
				mGasks[M].LoadStates(J, Scope+"mGasks["+M+"].");
			}
		}
		if(Utils.JsonGetBool(J, Scope+"mFrag", false))
		{
			String _Scope = Scope + "mFrag.";
			String _Class = Utils.JsonGetString(J, _Scope+"Class");
				// A missing IDD reads as -1, which the management fragment classes accept.
				int _IDD = Utils.JsonGetI32(J, _Scope+"IDD", -1);
			if(LoadStates_ConvertToVirtualDevice)
				_IDD = ConvertToVirtualDevice(mView.mConf, _IDD);
			// Attach is true so the fragment becomes mFrag. SaveLayout is false so the layout is
			// not written back while it is still being read. An unknown class name yields null,
			// and that fragment's state is skipped.
			AFrag Frag = NewFrag(_Class, _IDD, true, false);
			if(Frag != null)
				Frag.LoadStates(J, _Scope);
		}
	TLog.v("} Gask.LoadStates "+Scope);
	}
	
	/**
	 * Detaches with the flag true, which is the flag used for controls being discarded. The moves
	 * in OnSelectWork pass false for controls that are attached again elsewhere.
	 */
	void Reset(boolean Gasks, boolean Frag)
	{
		if(Gasks)
			if(mGasks != null)
			{
				for(AIdexGask G : mGasks) Ctrl_DetachChild(G, true);
				mGasks = null;
			}
		if(Frag)
			if(mFrag != null)
			{
				Ctrl_DetachChild(mFrag, true);
				mFrag = null;
			}
	}

	/**
	 * Selects which part of a frame's fragment FindGaskWithFragPart compares, by reference
	 * identity, with the value searched for.
	 */
	final static int SearchWithFrag 			= 0;
	final static int SearchWithFragHead			= 1;
	final static int SearchWithFragDiag			= 2;
	final static int SearchWithFragInfo			= 3;
	/**
	 * Searches depth-first in pre-order and returns the first frame that matches, or null. A frame
	 * without a fragment skips the comparison but is still descended into. Children of a maximized
	 * root are not searched, because they are detached. An unknown SearchWith value matches
	 * nothing.
	 */
	static AIdexGask FindGaskWithFragPart(AIdexGask[] Gasks, int SearchWith, Object SearchEval)
	{
		for(AIdexGask Gask : Gasks)
		{
			if(Gask.mFrag != null)
			switch(SearchWith)
			{
				case SearchWithFrag:				if(Gask.mFrag == SearchEval)		return Gask; break;
				case SearchWithFragHead:			if(Gask.mFrag.mHead == SearchEval)	return Gask; break;
				case SearchWithFragDiag:			if(Gask.mFrag.mDiag == SearchEval)	return Gask; break;
				case SearchWithFragInfo:			if(Gask.mFrag.mInfo == SearchEval)	return Gask; break;
			}
			if(Gask.mGasks != null && Gask.mFloatingGask == null)
				if((Gask = FindGaskWithFragPart(Gask.mGasks, SearchWith, SearchEval)) != null)
					return Gask;
		}
		return null;
	}
	/**
	 * Counts, in pre-order, every frame whose fragment uses SearchDoc and appends each one to
	 * OutArray. Pass null for OutArray to get only the count. Children of a maximized root are
	 * skipped.
	 */
	static int FindGaskWithFragDoc(AIdexGask[] Gasks, ADocx SearchDoc, ArrayList<AIdexGask> OutArray)
	{
		int NumFound = 0;
		for(AIdexGask G : Gasks)
		{
			if(G.mFrag != null)
			if(G.mFrag.mDoc == SearchDoc)
			{
				if(OutArray != null)
					OutArray.add(G);
				++NumFound;
			}
			if(G.mGasks != null && G.mFloatingGask == null)
				NumFound += FindGaskWithFragDoc(G.mGasks, SearchDoc, OutArray);
		}
		return NumFound;
	}
	/**
	 * Compares the simple class name of each fragment, so FragClassName must not be null. The
	 * traversal and output rules are those of FindGaskWithFragDoc.
	 */
	static int FindGaskWithFragClass(AIdexGask[] Gasks, String FragClassName, ArrayList<AIdexGask> OutArray)
	{
		int NumFound = 0;
		for(AIdexGask G : Gasks)
		{
			if(G.mFrag != null)
			if(FragClassName.equals(G.mFrag.getClass().getSimpleName()))
			{
				if(OutArray != null)
					OutArray.add(G);
				++NumFound;
			}
			if(G.mGasks != null && G.mFloatingGask == null)
				NumFound += FindGaskWithFragClass(G.mGasks, FragClassName, OutArray);
		}
		return NumFound;
	}

	/**
	 * Counts frame ancestors only. A frame directly under the body returns 0.
	 */
	int GetDepthUpper() // Gask方向。親をたどればたどるほど数値が増加。
	{
		int Depth = 0; AIdexGask Gask = this;
		while((Gask.mCtrlParent instanceof AIdexGask))
		{
			Gask = (AIdexGask)Gask.mCtrlParent; Depth++;
		}
		return Depth;
	}
	/**
	 * A leaf, or a root hosting a maximized fragment, returns 0. A split returns 1 plus the larger
	 * value of its two children. A root whose second child is split again returns 2.
	 */
	int GetDepthLower() // Frag方向。子をたどればたどるほど数値が増加。
	{
		int Depth = 0;
		if(mGasks != null && mFloatingGask == null)
		{
			for(AIdexGask G : mGasks) Depth = Math.max(Depth, G.GetDepthLower());
			++Depth;
		}
		return Depth;
	}
	/**
	 * Each entry is replaced by the best leaf found inside it. The score is the ancestor depth,
	 * plus one if the frame already has a fragment, so an empty frame at depth 2 ties with an
	 * occupied frame at depth 1. On a tie the first frame is kept when
	 * PreferForemostForEqualDepths is true, and the last one otherwise. An empty array returns
	 * null.
	 */
	static AIdexGask FindLowDepthGaskForNewFrag(AIdexGask[] Gasks, boolean PreferForemostForEqualDepths)
	{
		int MinDepth = 32767; AIdexGask MinGask = null;
		for(AIdexGask G : Gasks)
		{
			if(G.mGasks != null && G.mFloatingGask == null)
				G = FindLowDepthGaskForNewFrag(G.mGasks, PreferForemostForEqualDepths);
			int Depth = G.GetDepthUpper();
			if(G.mFrag != null) Depth++;
			if(Depth == MinDepth)
			{
				if(!PreferForemostForEqualDepths)
					MinGask = G;
			}
			else if(Depth < MinDepth)
			{
				MinDepth = Depth; MinGask = G;
			}
		}
		return MinGask;
	}

	/**
	 * True when the parent is not a frame, for example the body.
	 */
	boolean IsRootGask()
	{
		return !(mCtrlParent instanceof AIdexGask);
	}
	AIdexGask GetRootGask() // たどれる最初のGaskを返す。BodyをFindする必要はない。
	{
		AIdexGask G = this;
		while((G.mCtrlParent instanceof AIdexGask))
			G = (AIdexGask)G.mCtrlParent;
		return G;
	}

//===== Ctrl Drawing 描画＆画面演出
	
	@Override
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		// Stops when the base class refuses the layout. On the first pass nothing is sized and
		// false is returned.
		if(!super.OnLayoutBegin(FirstLayout)) return false;
		if(FirstLayout) return false;
		
		mFrmW = mView.mBody.mFrmW;
		Rect rc = mCtrlRect; int gw = rc.width(), gh = rc.height();
		// The child boundaries leave a gap of mFrmW centred in local coordinates. With a width of
		// 500 and mFrmW of 10, the first child ends at 245 and the second starts at 255.
		int ghx1 = 0 + (gw - mFrmW) / 2, ghx2 = ghx1 + mFrmW;
		int ghy1 = 0 + (gh - mFrmW) / 2, ghy2 = ghy1 + mFrmW;
		
		if(mGasks != null && mFloatingGask == null)
		{
			for(int M = 0; M < 2; M++)
			{
				AIdexGask Gask = mGasks[M];
				// A missing child or child rect aborts this layout pass with false.
				if(Gask == null || Gask.mCtrlRect == null) return false;
				Gask.mCtrlRect.set(0, 0, gw+0, gh+0);
				
				// A child listed in mGasks but absent from the control children is attached again
				// and reported in the log and a toast.
				if(!mCtrlChilds.contains(Gask))			//未接続なら再リンク
				{
					String Msg = this + ": Re-link lost gasket["+M+"]=" + Gask;
					TLog.e(Msg); AToast.Show(Msg);
					Ctrl_AttachChild(Gask);
				}
				
				// A portrait frame stacks its children top and bottom and makes them landscape. A
				// landscape frame places them left and right and makes them portrait.
				if(mPort)
				{
					Gask.mPort = false;
					if(M == 0) Gask.mCtrlRect.bottom 	= 0 + ghy1;
					else       Gask.mCtrlRect.top		= 0 + ghy2;
				}
				else
				{
					Gask.mPort = true;
					if(M == 0) Gask.mCtrlRect.right 	= 0 + ghx1;
					else	   Gask.mCtrlRect.left 		= 0 + ghx2;
				}
			}
		}
		
		if(mFrag != null)
		{							// 枠をクライアントのインセットにする。
			// The fragment is inset by mFrmW on every side. For a 500 by 300 frame with mFrmW of
			// 10, it gets (10, 10, 490, 290).
			mFrag.mCtrlRect.set(
					0 + (mFrmW), 0 + (mFrmW),
					0 + (gw - mFrmW), 0 + (gh - mFrmW));
			mFrag.SetFullPage(mPort);
		}
		
		// M is not advanced after a removal, because detaching shifts the next child into the same
		// index.
		for(int M = 0; M < mCtrlChilds.size(); )
		{
			ACtrl Child = mCtrlChilds.get(M);
			if((Child instanceof AIdexGask))
			{
				// Any frame child that is not one of the two mGasks entries counts as lost,
				// including every frame child when mGasks is null.
				boolean GaskLost =
						mGasks != null && (mGasks[0] == Child || mGasks[1] == Child) ? false : true;
				if(GaskLost)								//参照外Gaskを切り離す
				{
					String Msg = this + ": Delete lost gasket=" + Child;
					TLog.e(Msg); AToast.Show(Msg);
					Ctrl_DetachChild(Child, true);
					continue;
				}
			}
			M++;
		}
		
		return true;
	}

	/**
	 * Command ids for the two pages of the frame menu. They are compared with CtrlId only when
	 * this frame is the sender.
	 */
	static final int Cmd_Menu1			= 0;
	static final int Cmd_Menu2			= 1;
	
	/**
	 * Prefixes for menu labels: "Window" items act on the frame, and "Program" items act on the
	 * fragment.
	 */
	static final String LocGask = "Window";
	static final String LocFrag = "Program";
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		// Commands sent by other controls go to the base class.
		if(Ctrl != this) return super.OnCommand(Ctrl, CtrlId);
		
		// True only on a root frame that currently shows a fragment maximized from another frame.
		boolean IsProjecting = mFloatingGask != null;
		if(CtrlId == Cmd_Menu1 		//★"Window 操作" 1ページ（枠+プログラム選択-開く）
				|| CtrlId == Cmd_Menu2)	//★"Window 操作" 2ページ（枠+プログラム選択-詳細）
		{
			// Items and NWork_Items are parallel: the index chosen in the dialog reads its work
			// code from NWork_Items. The branches below add at most ten codes, which is within its
			// 16 slots.
			ArrayList<String> Items = new ArrayList<String>(); int NumItems = 0;
			if(CtrlId == Cmd_Menu1)
			{
				// The first page always offers opening a program. Split is offered only when
				// nothing is maximized here, and close only for non-root frames.
				Items.add(LocFrag+" - open");				NWork_Items[NumItems++] = NWork_NewFrag;
				if(!IsProjecting)
				{
				Items.add(LocGask+" - split");				NWork_Items[NumItems++] = NWork_DivGask;
				if(!IsRootGask())
				{
				Items.add(LocGask+" - close");				NWork_Items[NumItems++] = NWork_DelGask;
				}
				}
			}
			else //Menu2
			{
				Items.add(LocFrag+" - open");				NWork_Items[NumItems++] = NWork_NewFrag;
				if(mFrag != null)
				{
					// Switching view needs both a diagram page and an info page on the fragment.
					if(mFrag.mDiag != null && mFrag.mInfo != null)
					{
						Items.add("View - switch");			NWork_Items[NumItems++] = NWork_SwtPage;
					}

					// Maximize is not offered on the root, because OnSelectWork refuses to
					// maximize a root fragment.
					if(IsProjecting)
					{
					Items.add("View - restore");			NWork_Items[NumItems++] = NWork_SwtFull;
					}
					else
					{
					if(!IsRootGask())
					{
					Items.add("View - maximize");			NWork_Items[NumItems++] = NWork_SwtFull;
					}
					Items.add("View - close");				NWork_Items[NumItems++] = NWork_DelFrag;
					}

					// The region and mode items depend on the record's device type, where 0 is EMG
					// and 1 is Mon, so both the record and the document must exist.
					ARecx Rec = mFrag.mRec; ADocx Doc = mFrag.mDoc;
					if(Rec != null && Doc != null)
					{
					if(Rec.mDevType == 0) //EMG
					{
						Items.add(EmgName+" region");		NWork_Items[NumItems++] = NWork_SelEmgPart;
					}
					else if(Rec.mDevType == 1) //Mon
					{
						Items.add(RomName+" region");		NWork_Items[NumItems++] = NWork_SelMonPart;
						Items.add(RomName+" relative-angle setting");	NWork_Items[NumItems++] = NWork_SetMonIncl;
					if(AIdex.IsMode(2))
					{
						Items.add(RomName+" angle searching");	NWork_Items[NumItems++] = NWork_ScnMonAngle;
					}
					}
					//PU1/PU2 はなし。
					}
					else TLog.v("mFrag.mRec/mDoc is null");
					
					// EMG gets a single mode item whose work code depends on whether the mode is 1
					// or 2. A Pux device on a document of type 0 gets the A2P and PUL choices.
					// Device types 2 and above on document types 1 and above get the exercise mode
					// choice.
					if(Rec != null && Doc != null)
					{
					if(Rec.mDevType == 0) //EMG
					{
						if(AIdex.IsMode(1))
						{
							Items.add(EmgName+" mode");
							NWork_Items[NumItems++] = NWork_SelEmgTestMode;
						}
						else if(AIdex.IsMode(2))
						{
							Items.add(EmgName+" mode");
							NWork_Items[NumItems++] = NWork_SelEmgAnalMode;
						}
					}
					else if(BlueInfo.IsPux(Rec.GetIdd(-1)) && Doc.mDocType == 0)
					{
						Items.add("A2P mode");				NWork_Items[NumItems++] = NWork_SelPu2TestModeA2P;
						Items.add("PUL mode");				NWork_Items[NumItems++] = NWork_SelPu2TestModePUL;
					}
					else if(Rec.mDevType >= 2 && Doc.mDocType >= 1)
					{
						Items.add(Pu2Name+" mode");			NWork_Items[NumItems++] = NWork_SelPu2ExerMode;
					}
					}
					else TLog.v("mFrag.mRec/mDoc is null");
					
					if(Rec != null && Doc != null
							&& Doc.mDocType == 0)
					if(ABodyMgmtData.mClipNfoInfo != null)
					{
						String Name = ABodyMgmtData.mClipNfoInfo.mSubFiles[ABodyMgmtData.mClipSubFile];
						int ModuFlag = ABodyMgmtData.mClipNfoInfo.mSubModus[ABodyMgmtData.mClipSubFile];
						// The clip's flag must equal exactly the single bit for this record's
						// device type. Device type 1 matches flag 2 (1 << 1), and a flag with two
						// bits set matches no device type.
						int Modu = Rec.mDevType;
						if((ModuFlag == (1 << Modu)))
							Items.add(Name+" - paste");
							NWork_Items[NumItems++] = NWork_Paste;
					}
				}
			}
			
			TLog.v("NumItems = " + NumItems);
			// The dialog runs the chosen work under mWindow.mRenderLocker. NWork_Items is one
			// field for every menu, so the most recently built menu sets the codes it reads.
			mActivity.SelectDialog("Select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
					new SelectDialog.OnSelectListener()
					{
						@Override
						public void onSelect(int Index, String Item)
						{
							synchronized(mWindow.mRenderLocker)
								{ OnSelectWork(NWork_Items[Index]); }
						}
					},
					mActivity.SelectDialogOnCancelDummy);
		}
		
		return true;
	}
	
	/**
	 * Runs after every structural or selection change. It saves the layout for the current mode,
	 * marks that mode modified and refreshes the command state.
	 */
	private void OnChangeLayout()
	{
		mView.SaveLayout(AIdex.mMode);
		mView.mLayoutModified[AIdex.mMode] = true;
		Ctrl_InvalidateCommands();
	}

//===== Gask Actions 窓操作
	static final int NWork_DivGask		= 0;
	static final int NWork_DelGask		= 1;
	static final int NWork_RstGask		= 2;
	static final int NWork_NewFrag		= 3;
	static final int NWork_DelFrag		= 4;
	static final int NWork_SwtPage		= 5;
	static final int NWork_SwtFull		= 6;
	
	/**
	 * Device-specific codes start at 100, and paste is 200, so they never collide with the frame
	 * codes 0 to 6.
	 */
	static final int NWorkX_SelEmgPart	= 100;
	static final int NWorkX_SelMonPart	= 101;
	static final int NWorkX_SetMonIncl	= 102;
	static final int NWorkX_ScnMonAngle	= 103;
	static final int NWorkX_SelEmgTestMode=105;
	static final int NWorkX_SelEmgAnalMode=106;
	static final int NWorkX_SelPu2TestModeA2P=107;
	static final int NWorkX_SelPu2TestModePUL=108;
	static final int NWorkX_SelPu2ExerMode = 109;
	static final int NWorkX_Paste		= 200;
	
	private final int[] NWork_Items		= new int[16]; // メニュー項目の位置ごとの作業番号
	/**
	 * Display names at module indices 0, 1 and 2, used as prefixes in menu items and dialog
	 * titles.
	 */
	private final String EmgName = AIdex.ModTypeNames[0];
	private final String RomName = AIdex.ModTypeNames[1];
	private final String Pu2Name = AIdex.ModTypeNames[2];

	int		NWork;
	/**
	 * The code is stored in NWork and dispatched through the if-chain below. Several branches only
	 * open a dialog, and the work finishes in a later callback.
	 */
	void OnSelectWork(int _NWork)
	{
		NWork = _NWork;
		if(NWork == NWork_DivGask)
		{
			ACtrl Root = Ctrl_GetRoot(); Root.Ctrl_PrintTree(0);
			boolean ParnIsBody = IsRootGask(); ACtrl Parn = mCtrlParent;
			// The split works by swapping: Blob, with this frame's orientation, takes this frame's
			// place under the parent. This frame becomes Blob's first child with the flipped
			// orientation, and a new empty frame becomes the second. A landscape leaf therefore
			// turns into a landscape blob with two portrait halves.
			AIdexGask Blob = new AIdexGask(mActivity, mView, mPort);

			// The flag false keeps this frame alive, because it is attached again under Blob.
			Parn.Ctrl_DetachChild(this, false);
			Parn.Ctrl_AttachChild(Blob);
			// The parent's array must point to Blob as well. Otherwise the parent's layout sweep
			// would detach Blob as lost and attach this frame back.
			if(ParnIsBody)
			{
				AIdexBody Body = (AIdexBody)Parn;
				for(int M = 0; M < Body.mGasks.length; M++)
					if(Body.mGasks[M] == this)
						{ Body.mGasks[M] = Blob; break; }
			}
			else
			{
				AIdexGask Gask = (AIdexGask)Parn;
				for(int M = 0; M < Gask.mGasks.length; M++)
					if(Gask.mGasks[M] == this)
						{ Gask.mGasks[M] = Blob; break; }
			}
			
			Blob.mGasks = new AIdexGask[2];
			boolean IsChildPortrait =  mPort ? false : true;
			mPort = IsChildPortrait;
			Blob.mGasks[0] = this;
			Blob.mGasks[1] = new AIdexGask(mActivity, mView, IsChildPortrait);
			for(int M = 0; M < Blob.mGasks.length; M++)
				Blob.Ctrl_AttachChild(Blob.mGasks[M]);
			// The fragment follows the flipped orientation.
			if(mFrag != null)
				mFrag.SetFullPage(mPort);
			Root.Ctrl_PrintTree(0);

			OnChangeLayout();
		}

		else if(NWork == NWork_RstGask)
		{
			Reset(true, true);
			OnChangeLayout();
		}

		else if(NWork == NWork_DelGask)
		{
			// The root frame cannot be removed. With a fragment, only the fragment is closed.
			// Without one, a toast is shown and the layout is not saved.
			if(IsRootGask())					//ルート窓枠破棄不可。
			{
				if(mFrag == null)
				{
					AToast.Show("Root Window closing is not allowed");
					return;
				}
				Reset(false, true);
			}
			else
			{
				ACtrl Root = Ctrl_GetRoot(); Root.Ctrl_PrintTree(0);
				AIdexGask Parn = (AIdexGask)mCtrlParent;
				boolean GranIsBody = Parn.IsRootGask(); ACtrl Gran = Parn.mCtrlParent;
				// Frnd is the sibling, which replaces the parent in the grandparent. It inherits
				// the parent's orientation and rect so it fills that area before the next layout.
				AIdexGask Frnd = Parn.mGasks[Parn.mGasks[0] == this ? 1 : 0];
			
				// Both children are detached without destroying them, because Frnd survives. This
				// frame and the parent are destroyed afterwards.
				for(int M = 0; M < 2; M++)
					Parn.Ctrl_DetachChild(Parn.mGasks[M], false);
				Parn.mGasks = null;
				Frnd.mPort = Parn.mPort;
				Frnd.mCtrlRect.set(Parn.mCtrlRect);
			
				Gran.Ctrl_DetachChild(Parn, true);
				Gran.Ctrl_AttachChild(Frnd);
				Ctrl_Destroy(); Parn.Ctrl_Destroy();
				// The grandparent's array is updated in the same way as in the split, so layout
				// does not treat Frnd as lost.
				if(GranIsBody)
				{
					AIdexBody Body = (AIdexBody)Gran;
					for(int M = 0; M < Body.mGasks.length; M++)
						if(Body.mGasks[M] == Parn)
							{ Body.mGasks[M] = Frnd; break; }
				}
				else
				{
					AIdexGask Gask = (AIdexGask)Gran;
					for(int M = 0; M < Gask.mGasks.length; M++)
						if(Gask.mGasks[M] == Parn)
							{ Gask.mGasks[M] = Frnd; break; }
				}
			
				if(Frnd.mFrag != null)
					Frnd.mFrag.SetFullPage(Frnd.mPort);
				Root.Ctrl_PrintTree(0);
			}

			OnChangeLayout();
		}
		
		else if(NWork == NWork_NewFrag)
		{
			ArrayList<String> Items = new ArrayList<String>();
			// The order of this list must match the indices OnSelectFrag decodes. In mode 0
			// without IdexBuild the "User list" entry is absent, and in modes 1 to 3 one module
			// name or all of them come before "Data list".
			switch(AIdex.mMode)
			{
				default:		Items.add("No available commands"); break;
				case 0:			if(Config.IdexBuild) Items.add("User list");
								Items.add("Data list");
								Items.add("Settings"); break;
				case 1:			if(!Config.IdexBuild) Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
								else Collections.addAll(Items, AIdex.ModTypeNames);
								Items.add("Data list"); break;
				case 2:
				case 3:			if(!Config.IdexBuild) Items.add(AIdex.ModTypeNames[AIdex.PriMod]);
								else Collections.addAll(Items, AIdex.ModTypeNames);
								Items.add("Data list"); break;
								
			}
			mActivity.SelectDialog("Program select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
					new SelectDialog.OnSelectListener()
					{
						@Override
						public void onSelect(int Index, String Item)
						{
							synchronized(mWindow.mRenderLocker)
								{ OnSelectFrag(Index); }
						}
					},
					mActivity.SelectDialogOnCancelDummy);
		}
		
		else if(NWork == NWork_DelFrag)
		{
			if(mFrag != null)
				Reset(false, true);
			OnChangeLayout();
		}
		
		else if(NWork == NWork_SwtPage)
		{
			if(mFrag != null)
				mFrag.SwitchPage();
			OnChangeLayout();
		}
		
		else if(NWork == NWork_SwtFull)
		{
			// Restore happens on the root: the fragment leaves it, both stored children are
			// attached again, and the fragment returns to the recorded frame.
			if(mFloatingGask != null)
			{
				AFrag Frag = mFrag;
				Ctrl_DetachChild(Frag, false);
				mFrag = null;
				for(int M = 0; M < 2; M++)
					Ctrl_AttachChild(mGasks[M]);
				mFloatingGask.Ctrl_AttachChild(Frag);
				mFloatingGask.mFrag = Frag;
				mFloatingGask = null;
			}
			else
			{
				// Maximize moves this frame's fragment into the root. The root's two children are
				// detached but kept in Root.mGasks, so the restore branch can attach them again.
				AIdexGask Root = GetRootGask();
				if(Root == this)
					{ AToast.Show("Root Program maximizing is not allowed"); return; }
				AFrag Frag = mFrag;
				Ctrl_DetachChild(Frag, false);
				mFrag = null;
				for(int M = 0; M < 2; M++)
					Root.Ctrl_DetachChild(Root.mGasks[M], false);
				Root.Ctrl_AttachChild(Frag);
				Root.mFrag = Frag;
				Root.mFloatingGask = this;
			}
		}
		
		else if(NWork == NWorkX_SelEmgPart)
		{
			// Dialog indices are zero-based, and the group passed on is one-based.
			ArrayList<String> Items = new ArrayList<String>();
			Collections.addAll(Items, AIdex.EmgPartGroups);
			mActivity.SelectDialog(EmgName+" muscle select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
					new SelectDialog.OnSelectListener()
					{
						@Override
						public void onSelect(int Index, String Item)
						{
							synchronized(mWindow.mRenderLocker)
								{ OnSelectEmgGroup(1+Index); }
						}
					},
					mActivity.SelectDialogOnCancelDummy);
		}
		else if(NWork == NWorkX_SelMonPart)
		{
			// Part numbers passed on are one-based, as OnSelectMonPart's cases 1 to 8 expect.
			ArrayList<String> Items = new ArrayList<String>();
			Collections.addAll(Items, MonRecx.JointNames);
			mActivity.SelectDialog(RomName+" movement select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
					new SelectDialog.OnSelectListener()
					{
						@Override
						public void onSelect(int Index, String Item)
						{
							synchronized(mWindow.mRenderLocker)
								{ OnSelectMonPart(1+Index); }
						}
					},
					mActivity.SelectDialogOnCancelDummy);
		}
		
		else if(NWork == NWorkX_SetMonIncl)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Enable");
			Items.add("Disable");
			mActivity.SelectDialog(RomName+" relative-angle setting...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
					new SelectDialog.OnSelectListener()
					{
						@Override
						public void onSelect(int Index, String Item)
						{
							synchronized(mWindow.mRenderLocker)
								{ OnSelectMonInclEnable(Index == 0); }
						}
					},
					mActivity.SelectDialogOnCancelDummy);
		}
		
		else if(NWork == NWorkX_ScnMonAngle)
		{
			// Non-numeric text is ignored in the listener below, and no scan runs.
			int _CfgInputType = 0x01000000 | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			mActivity.TextDialog(android.R.drawable.ic_dialog_info,
					"Search for angle arrival time",
					"Enter angle to search:", "",
					_CfgInputType,
					new TextDialog.OnSelectListener()
					{
						@Override
						public void onSelect(String Text)
						{
							synchronized(mWindow.mRenderLocker)
							{
								float Angle;
								try { Angle = Float.parseFloat(Text); }
								catch(NumberFormatException e) { return; }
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
		}
		
		else if(NWork == NWorkX_SelEmgTestMode || NWork == NWorkX_SelEmgAnalMode)
		{
			//モード切り替え。
			if(!Config.IdexBuild)
			{
				// Without IdexBuild the mode toggles: a missing or negative value counts as 0, 0
				// becomes 3, and any other value becomes 0.
				int OldMode = mFrag.mRec.GetXpInt("EmgTestMode", -1);
				if(OldMode < 0) OldMode = 0;
		
				int NewMode = OldMode == 0 ? 3 : 0;
				AToast.Show(EmgName+" mode: " + EmgTest.TestMode_Names[NewMode]);
				OnSelectEmgTestMode(NewMode);
			}
			else
			{
				// With IdexBuild the full list is shown, and the chosen index is stored as the
				// mode.
				ArrayList<String> Items = new ArrayList<String>();
				Collections.addAll(Items, EmgTest.TestMode_Names);
				String Title = NWork == NWorkX_SelEmgTestMode
						? EmgName+" measurement mode..."
						: EmgName+" analysis mode...";
				mActivity.SelectDialog(Title, Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
						new SelectDialog.OnSelectListener()
						{
							@Override
							public void onSelect(int Index, String Item)
							{
								synchronized(mWindow.mRenderLocker)
								{ OnSelectEmgTestMode(Index); }
							}
						},
						mActivity.SelectDialogOnCancelDummy);
			}
		}
		
		else if(NWork == NWorkX_SelPu2TestModeA2P)
		{
			// The type is written at the record's array index, 0 for A2P and 1 for PUL, and stored
			// on the record. The layout is not saved.
			AIdex.PuxTypes[mFrag.mRec.mIndexInArray] = 0;
			mFrag.mRec.PutXpVal("Pu2TestMode", 0);
		}
		
		else if(NWork == NWorkX_SelPu2TestModePUL)
		{
			AIdex.PuxTypes[mFrag.mRec.mIndexInArray] = 1;
			mFrag.mRec.PutXpVal("Pu2TestMode", 1);
		}
		
		else if(NWork == NWorkX_SelPu2ExerMode)
		{
			// Indices 0 for Balance, 1 for Keep and 2 for PUL become the mode given to
			// OnSelectPu2ExerMode.
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Balance");
			Items.add("Keep");
			Items.add("PUL");
			mActivity.SelectDialog(Pu2Name+" exercise mode...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
					new SelectDialog.OnSelectListener()
					{
						@Override
						public void onSelect(int Index, String Item)
						{
							synchronized(mWindow.mRenderLocker)
								{ OnSelectPu2ExerMode(Index); }
						}
					},
					mActivity.SelectDialogOnCancelDummy);
		}
		
		else if(NWork == NWorkX_Paste)
		{
			// Loads the clip's selected sub-file into this fragment's document and record.
			String Name = ABodyMgmtData.mClipNfoInfo.mSubFiles[ABodyMgmtData.mClipSubFile];
			mFrag.mDoc.LoadData(mFrag.mRec, Name);
			// A Mon record loses its relative-angle settings, written as -1 in the same way as
			// disabling them.
			if(mFrag.mRec instanceof MonRecx)
			{
				mFrag.mRec.PutXpVal("TestMonInclChnl", -1);
				mFrag.mRec.PutXpVal("TestMonInclVec1", -1);
				mFrag.mRec.PutXpVal("TestMonInclVec2", -1);
			}
		}
	}

	/**
	 * Group is one-based and indexes EmgPartNames[Group-1]. Parts passed on are also one-based.
	 */
	void OnSelectEmgGroup(final int Group)
	{
		ArrayList<String> Items = new ArrayList<String>();
		String[] PartNames = AIdex.EmgPartNames[Group-1];
		Collections.addAll(Items, PartNames);
		mActivity.SelectDialog(EmgName+" muscle select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
				new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(int Index, String Item)
					{
						synchronized(mWindow.mRenderLocker)
							{ OnSelectEmgPart(Group, 1+Index); }
					}
				},
				mActivity.SelectDialogOnCancelDummy);
	}

	void OnSelectEmgPart(final int Group, final int Part)
	{
		boolean DoubleSide = false;
		// Only groups 2, 4, 5, 7 and 8 ask for a side, where 1 is left and 2 is right. Other
		// groups use side 0.
		switch(Group)
		{
		case 2:
		case 4:
		case 5:
		case 7:
		case 8:
			DoubleSide = true;
			break;
		}

		if(DoubleSide)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Left");
			Items.add("Right");
			mActivity.SelectDialog(EmgName+" side...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
				new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(int Index, String Item)
					{
						synchronized(mWindow.mRenderLocker)
							{ OnSelectEmgSide(Group, Part, 1+Index); }
					}
				},
				mActivity.SelectDialogOnCancelDummy);
		}
		else
		{
			OnSelectEmgSide(Group, Part, 0);
		}
	}
	void OnSelectEmgSide(int Group, int Part, int Side)
	{
		// The three values are packed into decimal fields. Group 4, part 3, right gives 40302. The
		// fields stay apart only while part and side are below 100.
		mFrag.mRec.mPartSpec = Group * 10000 + Part * 100 + Side;
		OnChangeLayout();
	}
	
	/**
	 * The listener reads this field when an item is picked, not a copy. It holds at most 3 ids per
	 * part here.
	 */
	private final int[] OnSelectMonPart_MonPivotIds = new int[8]; //Pivot配列の大きさは選択したPartにより変化
	void OnSelectMonPart(final int Part)
	{
		int[] MonPivotIds = OnSelectMonPart_MonPivotIds;
		ArrayList<String> Items = new ArrayList<String>();
		int NumPivots = 0;
		// Each part offers its own subset of pivots, and an unlisted part gets an empty list. The
		// ids passed on are one-based: part 5 with its third item sends pivot 6.
		switch(Part)
		{
			case 1:
				Items.add(MonRecx.PivotNames[0]);	MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[2]);	MonPivotIds[NumPivots++] = 2;
				Items.add(MonRecx.PivotNames[4]);	MonPivotIds[NumPivots++] = 4;
				break;
			case 2:
				Items.add(MonRecx.PivotNames[0]);	MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[2]);	MonPivotIds[NumPivots++] = 2;
				Items.add(MonRecx.PivotNames[4]);	MonPivotIds[NumPivots++] = 4;
				break;
			case 3:
				Items.add(MonRecx.PivotNames[0]);	MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[1]);	MonPivotIds[NumPivots++] = 1;
				Items.add(MonRecx.PivotNames[2]);	MonPivotIds[NumPivots++] = 2;
				break;
			case 4:
				Items.add(MonRecx.PivotNames[0]);	MonPivotIds[NumPivots++] = 0;
				break;
			case 5:
				Items.add(MonRecx.PivotNames[0]);	MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[1]);	MonPivotIds[NumPivots++] = 1;
				Items.add(MonRecx.PivotNames[5]);	MonPivotIds[NumPivots++] = 5;
				break;
			case 6:
				Items.add(MonRecx.PivotNames[0]);	MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[1]);	MonPivotIds[NumPivots++] = 1;
				Items.add(MonRecx.PivotNames[2]);	MonPivotIds[NumPivots++] = 2;
				break;
			case 7:
				Items.add(MonRecx.PivotNames[0]);	MonPivotIds[NumPivots++] = 0;
				break;
			case 8:
				Items.add(MonRecx.PivotNames[0]);	MonPivotIds[NumPivots++] = 0;
				Items.add(MonRecx.PivotNames[3]);	MonPivotIds[NumPivots++] = 3;
				break;
		}
		TLog.v("NumPivots = " + NumPivots);
		
		mActivity.SelectDialog(RomName+" movement select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
				new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(int Index, String Item)
					{
						synchronized(mWindow.mRenderLocker)
							{ OnSelectMonPivot(Part, OnSelectMonPart_MonPivotIds[Index]+1); }
					}
				},
				mActivity.SelectDialogOnCancelDummy);
	}
	
	void OnSelectMonPivot(int Part, int Pivot)
	{
		boolean DoubleSide = false;
		// Parts 3 to 8 ask for a side, and parts 1 and 2 use side 0.
		switch(Part)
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

		if(DoubleSide)
		{
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Left");
			Items.add("Right");
			mActivity.SelectDialog(RomName+" side...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
				new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(int Index, String Item)
					{
						synchronized(mWindow.mRenderLocker)
							{ OnSelectMonSide(Part, Pivot, 1+Index); }
					}
				},
				mActivity.SelectDialogOnCancelDummy);
		}
		else
		{
			OnSelectMonSide(Part, Pivot, 0);
		}
	}
	
	void OnSelectMonSide(int Part, int Pivot, int Side)
	{
		// The pivot, unlike in the EMG packing, takes the leading field. Pivot 6, part 5, left
		// gives 60501.
		mFrag.mRec.mPartSpec = Pivot * 10000 + Part * 100 + Side;
		
		// Both values become zero-based for the axis switch, where X is 0, Y is 1 and Z is 2.
		// Zero-based part 4 swaps Y and Z for pivots 1 and 5. An unlisted pivot leaves X.
		Pivot -= 1;		// Pivot0
		Part -= 1;		// Part0
		int NewAxisXyz = 0;
		//各 PivotId をもとに軸(X=0,Y=1,Z=2)を更新
		switch(Pivot)	//NewAxisXyz取得には Part0 も考慮する
		{case 0:	NewAxisXyz = 0; break;
		case 2:		NewAxisXyz = 2; break;
		case 4:		NewAxisXyz = 1; break;
		case 3:		NewAxisXyz = 2; break;
		case 5:		NewAxisXyz = (Part == 4) ? 1 : 2; break;
		case 1:		NewAxisXyz = (Part == 4) ? 2 : 1; break;
		}
		// The axis goes to the field of the matching document type, and other document types keep
		// theirs.
		if(mFrag.mDoc instanceof MonTest)
		{
			MonTest Doc = (MonTest)mFrag.mDoc; Doc.AxisSel = NewAxisXyz;
		}
		else if(mFrag.mDoc instanceof MonExer)
		{
			MonExer Doc = (MonExer)mFrag.mDoc; Doc.Cfg_Axis = NewAxisXyz;
		}
		
		// The view is told about the change before the layout is saved.
		mView.App_OnChangeJointOrPart(mFrag.mRec);
		OnChangeLayout();
	}
	
	private int		mMonInclVec1;
	private int		mMonInclVec2;
	/**
	 * Disabling writes -1 to all three keys. Without IdexBuild, enabling uses channel 1 and
	 * vectors 1 and 1 at once. With IdexBuild it asks for a channel first.
	 */
	void OnSelectMonInclEnable(boolean Enable)
	{
		if(!Enable)
		{
			MonRecx Rec;
			if(Config.IdexBuild)	Rec = (MonRecx)mFrag.mRec;
			else					Rec = AViewIdex.This.mMonRecs[0];
			
			Rec.PutXpVal("TestMonInclChnl", -1);
			Rec.PutXpVal("TestMonInclVec1", -1);
			Rec.PutXpVal("TestMonInclVec2", -1);
		}
		else if(!Config.IdexBuild)
		{
			OnSelectMonInclVector(1, 1, 1);
		}
		else
		{
			mMonInclVec1 = -1; mMonInclVec2 = -1;
			
			// The list always totals 8 entries: configured channels first, then virtual ones up to
			// 8. With 3 configured, it shows Channel 1 to 3 and Virtual 1 to 5, and the chosen
			// index is zero-based over both groups.
			final int MaxNumChnls = Math.min(16, 8);
			int CfgNumChnls = mView.mConf.mNumChns[1], VrtNumChnls;
			
			ArrayList<String> Items = new ArrayList<String>();
			int i; for(i = 0; i < CfgNumChnls; i++)
				Items.add("Channel " + (i+1));
			VrtNumChnls = MaxNumChnls - CfgNumChnls;
			for(i = 0; i < VrtNumChnls; i++)
				Items.add("Virtual " + (i+1));
			mActivity.SelectDialog(RomName+" relative-angle opponent channel...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
					new SelectDialog.OnSelectListener()
					{
						@Override
						public void onSelect(int Index, String Item)
						{
							synchronized(mWindow.mRenderLocker)
								{ OnSelectMonInclChnl(Index); }
						}
					},
					mActivity.SelectDialogOnCancelDummy);
		}
	}
	
	/**
	 * The zero-based dialog index is stored as the channel, with both vectors set to 1.
	 */
	void OnSelectMonInclChnl(final int Chnl)
	{
		OnSelectMonInclVector(Chnl, 1, 1);
	}
	
	/**
	 * The target record is this fragment's Mon record with IdexBuild, and otherwise the view's
	 * first Mon record.
	 */
	void OnSelectMonInclVector(final int Chnl, final int Vec1, final int Vec2)
	{
		MonRecx Rec;
		if(Config.IdexBuild)		Rec = (MonRecx)mFrag.mRec;
		else						Rec = AViewIdex.This.mMonRecs[0];
		
		Rec.PutXpVal("TestMonInclChnl", Chnl);
		Rec.PutXpVal("TestMonInclVec1", Vec1);
		Rec.PutXpVal("TestMonInclVec2", Vec2);
	}
	
	void OnSelectMonScanAngle(final float Angle)
	{
		MonRecx Rec = (MonRecx)mFrag.mRec;
		MonTest Doc = (MonTest)mFrag.mDoc;
		final TS RefTs = Doc.RefTs();
		
		// An empty record still gives a DataEnd of 0, so the clamped range never goes below index
		// 0.
		final int DataEnd = Math.max(0, Rec.GetSafeDataRange() - 1);
		final int DataIx1 = Utils.ConstrainI(0, DataEnd,
				Math.round(Rec.TimeToData(AIdex.mRangeMode ? RefTs.RangeX : RefTs.Select)));
		// In range mode the scan runs from RangeX to RangeY. Otherwise it runs from the selected
		// time to the last sample. If the end comes before the start, nothing is scanned and "Not
		// found" is shown.
		final int DataIx2 = AIdex.mRangeMode
				? Utils.ConstrainI(0, DataEnd, Math.round(Rec.TimeToData(RefTs.RangeY)))
				: DataEnd;
		
		// Maps the selected axis to an index in the orientation triple: 0 reads index 1, 1 reads
		// index 2, and 2 reads index 0.
		int YprAxis = (0
				+	Doc.AxisSel
				+	1
				)	% 3;

		float[] Ypr = new float[3];
		boolean Finding = false;
		boolean IsAbove = true;
		// The scan is armed only once the angle is at least 2 degrees from the target, so a start
		// that already sits at the target is not reported. A later change of sign marks the
		// crossing.
		final float		EpsilonRadian = (float)(Math.PI/180.0 * 2.0);	//探索開始に必要な角度差（２度）
		// Degrees are converted to radians, because 0.017453292 is pi over 180.
		float 		ScanRadian 	= Angle * 0.017453292f;
		float 		PrvDiff 	= 0;
		for(int D = DataIx1; D <= DataIx2; D++)
		{
			Rec.GetSafeDataAt(D, Ypr, 2);
			float RawDiff = (float)PhyMath.NormalizeRads(Ypr[YprAxis] - ScanRadian);
			
			if(!Finding)
			{
				if(Math.abs(RawDiff) >= EpsilonRadian)
				{
					Finding = true;
					IsAbove = RawDiff > 0;
TLog.v("ScanAngle: Radians="+ScanRadian+", StartDiff="+RawDiff+", IsAbove="+IsAbove);			
				}
			}
			else if((RawDiff > 0) != IsAbove)	//符号が変化時補間
			{
				if(D > DataIx1)
				{
					// Interpolates where the line from the previous difference to this one reaches
					// zero. Previous 0.03 and current -0.01 give a ratio of -0.03 over -0.04,
					// which is 0.75, so the time is taken at sample D minus 0.25. A movement of
					// 0.0001 or less uses D directly.
					float MovDiff = (float)PhyMath.NormalizeRads(RawDiff - PrvDiff);
					float SetDiff = (float)PhyMath.NormalizeRads(0 - PrvDiff);
					float Lerp;
					if(Math.abs(MovDiff) <= 0.0001f)
						Doc.DocTs.Select = Rec.DataToTime(D);
					else
					{
						float Ratio = SetDiff / MovDiff;
						Lerp = Utils.ConstrainF(0, 1, Ratio);
						Doc.DocTs.Select = Rec.DataToTime(D - 1 + Lerp);
TLog.v("ScanAngle: PD="+PrvDiff+", RD="+RawDiff+", SD="+SetDiff+", MD="+MovDiff+", SD/MD="+Ratio);
					}
				}
				else
				{
					Doc.DocTs.Select = Rec.DataToTime(D);
				}
				// With time sync on, the app-wide selection follows the found time.
				if(AIdex.mTimeSyncEnable)
					AIdex.mAppTs.Select = Doc.DocTs.Select;
				AToast.Show("Search for angle arrival time"
						+ ": Detected: " + String.format("%.1f", Doc.DocTs.Select) + "s");
				return;
			}
			PrvDiff = RawDiff;
		}
		
		AToast.Show("Search for angle arrival time: Not found");
	}

	/**
	 * Stores the mode on the record, then saves the layout.
	 */
	void OnSelectEmgTestMode(int Mode)
	{
		mFrag.mRec.PutXpVal("EmgTestMode", Mode);
		
		OnChangeLayout();
	}

	void OnSelectPu2ExerMode(int Mode)
	{
		//現在と指定したモードが異なる場合、現在のPux窓を閉じ
		//この窓位置に、指定したモードのPux窓を開く。
		String NewFragName;
		int FragId;
		boolean PulMode = false;
		// FragId is the NFrag value OnSelectChnl decodes in mode 3: 2 for Balance, 3 for Keep and
		// 4 for PUL.
		if(Mode == 0) //Balance
			{ NewFragName = AFragPu2Exe1.class.getSimpleName(); FragId = 2; }
		else if(Mode == 1) //Keep
			{ NewFragName = AFragPu2Exe2.class.getSimpleName(); FragId = 3; }
		else // if(Mode == 2) //Pul
			{ NewFragName = AFragPu1Exer.class.getSimpleName(); FragId = 4; PulMode = true; }
		
		// When the fragment already has the requested class, nothing happens.
		if(mFrag != null)
		if(!mFrag.getClass().getSimpleName().equals(NewFragName))
		{
			// Maximized frames are set aside before the fragment is closed and reopened, and put
			// back afterwards.
			AIdexGask[] Floatings = mView.mBody.GetFloatingGasks();
			mView.mBody.DestroyFloatingGasks();
		
			// PuxTypes is written before OnSelectChnl, which consults AIdex.IsPuxTypePul for this
			// channel and forces NFrag 4 for PUL.
			int Chnl = BlueInfo.IddIndex(mFrag.IDD);
			AIdex.PuxTypes[Chnl] = !PulMode ? 0 : 1;
			OnSelectWork(NWork_DelFrag);
			NFrag = FragId;
			OnSelectChnl(Chnl);
		
			mView.mBody.RestoreFloatingGasks(Floatings);
		}
	}
	
	int		NFrag;
	void OnSelectFrag(int _NFrag)
	{
		NFrag = _NFrag;

		// In mode 0 every choice opens with channel 0, and NFrag alone selects the management
		// class.
		if(AIdex.IsMode(0))
		{
			// Without IdexBuild the list has no "User list" entry, so the index is shifted by one.
			if(!Config.IdexBuild)				NFrag++;
			if		(NFrag == 0)				OnSelectChnl(0);
			else if	(NFrag == 1)				OnSelectChnl(0);
			else if	(NFrag == 2)				OnSelectChnl(0);
			return;
		}
		
		else if(AIdex.IsModeOfAny(1, 2, 3))
		{
			if(!Config.IdexBuild)
			{
				// Without IdexBuild the list holds one module and "Data list". Index 0 maps to
				// min(2, PriMod), and any other index maps to 3.
				if		(NFrag == 0) 						NFrag = Math.min(2, AIdex.PriMod);
				else										NFrag = 3; // チャンネル選択なしで開く
			}
			// NFrag 3 opens at once with channel 0 and no channel dialog.
			if(NFrag == 3)
				{ OnSelectChnl(0); return; }
			int MaxNumChnls, CfgNumChnls, VrtNumChnls, i;
			// EMG and Mon allow 8 channels and the rest allow 6. With NFrag 2 and 2 configured
			// channels, the dialog lists Channel 1 and 2 and Virtual 1 to 4.
			if		(NFrag == 0)
			{
				MaxNumChnls = Math.min(16, 8);
				CfgNumChnls = mView.mConf.mNumChns[0];
			}
			else if	(NFrag == 1)
			{
				MaxNumChnls = Math.min(16, 8);
				CfgNumChnls = mView.mConf.mNumChns[1];
			}
			else
			{
				MaxNumChnls = Math.min(16, 6);
				CfgNumChnls = mView.mConf.mNumChns[2];
			}
			if(MaxNumChnls > 0)
			{
				ArrayList<String> Items = new ArrayList<String>();
				for(i = 0; i < CfgNumChnls; i++)
					Items.add("Channel " + (i+1));
				VrtNumChnls = MaxNumChnls - CfgNumChnls;
				for(i = 0; i < VrtNumChnls; i++)
					Items.add("Virtual " + (i+1));
				mActivity.SelectDialog("Channel select...", Items, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
						new SelectDialog.OnSelectListener()
						{
							@Override
							public void onSelect(int Index, String Item)
							{
								synchronized(mWindow.mRenderLocker)
									{ OnSelectChnl(Index); }
							}
						},
						mActivity.SelectDialogOnCancelDummy);
			}
		}
		else
		{
			// Modes outside 0 to 3 only show a toast.
			AToast.Show("????");
		}
	}

	int		NChnl;
	/**
	 * The IDD is the channel plus a class offset: 256 for EMG, 0 for Mon and 768 for the Pu
	 * classes. EMG channel 2 gives 258. NewFrag gets the channel back with BlueInfo.IddIndex to
	 * index the view's per-channel arrays. Unmatched NFrag values open the data list with IDD -1.
	 */
	void OnSelectChnl(int _NChnl)
	{
		NChnl = _NChnl;
		switch(AIdex.mMode)
		{
		case 0:
			if		(NFrag == 0)			NewFrag(AFragMgmtUser.class.getSimpleName(), -1, true, true);
			else if	(NFrag == 1)			NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
			else if	(NFrag == 2)			NewFrag(AFragMgmtConf.class.getSimpleName(), -1, true, true);
			break;
		case 1:
			if		(NFrag == 0)			NewFrag(AFragEmgTest.class.getSimpleName(), NChnl+256, true, true);
			else if	(NFrag == 1)			NewFrag(AFragMonTest.class.getSimpleName(), NChnl+0, true, true);
			else if	(NFrag == 2)			NewFrag(AFragPu2Test.class.getSimpleName(), NChnl+768, true, true);
			else if	(NFrag == 3 && !Config.IdexBuild)
											NewFrag(AFragPu1Test.class.getSimpleName(), NChnl+768, true, true);
			else NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
			break;
		case 2:
			if		(NFrag == 0)			NewFrag(AFragEmgAnal.class.getSimpleName(), NChnl+256, true, true);
			else if	(NFrag == 1)			NewFrag(AFragMonAnal.class.getSimpleName(), NChnl+0, true, true);
			else if	(NFrag == 2)			NewFrag(AFragPu2Test.class.getSimpleName(), NChnl+768, true, true);
			else if	(NFrag == 3 && !Config.IdexBuild)
											NewFrag(AFragPu1Test.class.getSimpleName(), NChnl+768, true, true);
			else NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
			break;
		case 3:
			// In mode 3 a channel typed PUL opens the PUL exercise regardless of the chosen entry.
			if(AIdex.IsPuxTypePul(NChnl)) NFrag = 4;
			if		(NFrag == 0)			NewFrag(AFragEmgExer.class.getSimpleName(), NChnl+256, true, true);
			else if	(NFrag == 1)			NewFrag(AFragMonExer.class.getSimpleName(), NChnl+0, true, true);
			else if	(NFrag == 2)			NewFrag(AFragPu2Exe1.class.getSimpleName(), NChnl+768, true, true);
			else if	(NFrag == 3)			NewFrag(AFragPu2Exe2.class.getSimpleName(), NChnl+768, true, true);
			else if	(NFrag == 4)			NewFrag(AFragPu1Exer.class.getSimpleName(), NChnl+768, true, true);
			else NewFrag(AFragMgmtData.class.getSimpleName(), -1, true, true);
			break;
		}
	}
	
	/**
	 * Exercise class names are first rewritten to test names in mode 1, and test names to analysis
	 * names in mode 2. The fragment is then built from the view's per-channel record and document.
	 * It is attached, replacing mFrag, and any pending data is loaded. Returns the fragment, the
	 * reused fragment, or null for an unknown class.
	 */
	AFrag NewFrag(String ClassName, int IDD, boolean Attach, boolean SaveLayout)
	{
		final boolean IsTestMode = AIdex.IsMode(1);
		final boolean IsAnlzMode = AIdex.IsMode(2);
		if(IsTestMode)
		{
			if(ClassName == null)						TLog.v("ClassName is null");
			else if(AFragEmgExer.class.getSimpleName().equals(ClassName)) ClassName = AFragEmgTest.class.getSimpleName();
			else if(AFragMonExer.class.getSimpleName().equals(ClassName)) ClassName = AFragMonTest.class.getSimpleName();
			else if(AFragPu1Exer.class.getSimpleName().equals(ClassName)) ClassName = AFragPu1Test.class.getSimpleName();
			else if(AFragPu2Exe1.class.getSimpleName().equals(ClassName)
			||		AFragPu2Exe2.class.getSimpleName().equals(ClassName))ClassName = AFragPu2Test.class.getSimpleName();
		}
		if(IsAnlzMode)
		{
			if(ClassName == null)						TLog.v("ClassName is null");
			else if(AFragEmgTest.class.getSimpleName().equals(ClassName)) ClassName = AFragEmgAnal.class.getSimpleName();
			else if(AFragMonTest.class.getSimpleName().equals(ClassName)) ClassName = AFragMonAnal.class.getSimpleName();
			else if(AFragPu1Test.class.getSimpleName().equals(ClassName)) ClassName = AFragPu1Anal.class.getSimpleName();
			else if(AFragPu2Test.class.getSimpleName().equals(ClassName)) ClassName = AFragPu2Anal.class.getSimpleName();
		}

		final ArrayList<AIdexGask> Found = new ArrayList<AIdexGask>();
		AIdexGask AttachedGask = null;
		AFrag NewFrag = null;
		// For the management classes the IDD is -1, and D is not used by their branches.
		final int D = BlueInfo.IddIndex(IDD);
		
		if		(AFragMgmtUser.class.getSimpleName().equals(ClassName))
		{
			AFragMgmtUser Frag = new AFragMgmtUser(mActivity, mView);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if	(AFragMgmtData.class.getSimpleName().equals(ClassName))
		{
			AFragMgmtData Frag = new AFragMgmtData(mActivity, mView, AIdex.IsMode(0));
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if	(AFragMgmtConf.class.getSimpleName().equals(ClassName))
		{
			AFragMgmtConf Frag = new AFragMgmtConf(mActivity, mView);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		
		else if	(AFragEmgTest.class.getSimpleName().equals(ClassName))
		{
			// With pending data, a frame that already shows this channel's document is reused. The
			// first match in pre-order wins, and no new fragment is made.
			if(mNameToLoadAfterSelectChnl != null
			&& FindGaskWithFragDoc(mView.mBody.mGasks, mView.mEmgTest[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			} else {
			AFragEmgTest Frag = new AFragEmgTest(mActivity, -1,
								mView.mEmgRecs[D], mView.mEmgTest[D], IsAnlzMode ? "Analysis" : "Test");
			Frag.IDD = IDD;
			NewFrag = Frag;
			}
		}
		else if	(AFragMonTest.class.getSimpleName().equals(ClassName))
		{
			if(mNameToLoadAfterSelectChnl != null
			&& FindGaskWithFragDoc(mView.mBody.mGasks, mView.mMonTest[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			} else {
			AFragMonTest Frag = new AFragMonTest(mActivity, -1,
								mView.mMonRecs[D], mView.mMonTest[D], IsAnlzMode ? "Analysis" : "Test");
			Frag.IDD = IDD;
			NewFrag = Frag;
			}
		}
		else if	(AFragPu1Test.class.getSimpleName().equals(ClassName))
		{
			if(mNameToLoadAfterSelectChnl != null
			&& FindGaskWithFragDoc(mView.mBody.mGasks, mView.mPu1Test[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			} else {
			AFragPu1Test Frag = new AFragPu1Test(mActivity, -1,
								mView.mPu1Recs[D], mView.mPu1Test[D], IsAnlzMode ? "Analysis" : "Test");
			Frag.IDD = IDD;
			NewFrag = Frag;
			}
		}
		else if	(AFragPu2Test.class.getSimpleName().equals(ClassName))
		{
			if(mNameToLoadAfterSelectChnl != null
			&& FindGaskWithFragDoc(mView.mBody.mGasks, mView.mPu2Test[D], Found) > 0)
			{
				AttachedGask = Found.get(0);
			} else {
			AFragPu2Test Frag = new AFragPu2Test(mActivity, -1,
								mView.mPu2Recs[D], mView.mPu2Test[D], IsAnlzMode ? "Analysis" : "Test");
			Frag.IDD = IDD;
			NewFrag = Frag;
			}
		}
		
		else if	(AFragEmgAnal.class.getSimpleName().equals(ClassName))
		{
			AFragEmgAnal Frag = new AFragEmgAnal(mActivity, mView,
								mView.mEmgRecs[D], mView.mEmgTest[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if	(AFragMonAnal.class.getSimpleName().equals(ClassName))
		{
			AFragMonAnal Frag = new AFragMonAnal(mActivity, mView,
								mView.mMonRecs[D], mView.mMonTest[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if	(AFragPu1Anal.class.getSimpleName().equals(ClassName))
		{
			AFragPu1Anal Frag = new AFragPu1Anal(mActivity, mView,
								mView.mPu1Recs[D], mView.mPu1Test[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if	(AFragPu2Anal.class.getSimpleName().equals(ClassName))
		{
			AFragPu2Anal Frag = new AFragPu2Anal(mActivity, mView,
								mView.mPu2Recs[D], mView.mPu2Test[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		
		else if	(AFragEmgExer.class.getSimpleName().equals(ClassName))
		{
			AFragEmgExer Frag = new AFragEmgExer(mActivity, -1,
								mView.mEmgRecs[D], mView.mEmgExer[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if	(AFragMonExer.class.getSimpleName().equals(ClassName))
		{
			AFragMonExer Frag = new AFragMonExer(mActivity, -1,
								mView.mMonRecs[D], mView.mMonExer[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if	(AFragPu1Exer.class.getSimpleName().equals(ClassName))
		{
			AFragPu1Exer Frag = new AFragPu1Exer(mActivity, -1,
								mView.mPu1Recs[D], mView.mPu1Exer[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if	(AFragPu2Exe1.class.getSimpleName().equals(ClassName))
		{
			AFragPu2Exe1 Frag = new AFragPu2Exe1(mActivity, -1,
								mView.mPu2Recs[D], mView.mPu2Exe1[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}
		else if	(AFragPu2Exe2.class.getSimpleName().equals(ClassName))
		{
			AFragPu2Exe2 Frag = new AFragPu2Exe2(mActivity, -1,
								mView.mPu2Recs[D], mView.mPu2Exe2[D]);
			Frag.IDD = IDD;
			NewFrag = Frag;
		}

		// A reused fragment is not attached again to this frame.
		if(AttachedGask != null)
		{
			Attach = false;
			NewFrag = AttachedGask.mFrag;
		}
		if(Attach && NewFrag != null)
		{
			// The old fragment is discarded with the flag true before the new one is attached.
			if(mFrag != null)
			{
				Ctrl_DetachChild(mFrag, true);
				mFrag = null;
			}
			mFrag = NewFrag;
			Ctrl_AttachChild(mFrag);
			AttachedGask = this;
			if(SaveLayout)
				OnChangeLayout();
		}
		
		// Load, clear both pending names, and highlight the frame that shows the data. When that
		// frame is not this one and this one is not the root, this frame is then closed through
		// NWork_DelGask.
		if(NewFrag != null && mNameToLoadAfterSelectChnl != null && AttachedGask != null)
		{
			String Name = mNameToLoadAfterSelectChnl;
			NewFrag.mDoc.LoadData(NewFrag.mRec, Name);
			AttachedGask.mNameToLoadAfterSelectChnl = null;
			mNameToLoadAfterSelectChnl = null;
			AttachedGask.mEmphasisMs = System.currentTimeMillis();
			if(AttachedGask != this && !IsRootGask())
			{
				OnSelectWork(NWork_DelGask);
			}
		}
		
		return NewFrag;
	}

			
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)			//Frag.mCtrlRectが枠外クライアントのため枠描画にはmCtrlRectOutを参照
	{
		Rect rc = mCtrlRectOut;
		if(mEmphasisMs != 0)
		{
			// Alpha falls linearly from 255 to 0 over 1500 ms. After 750 ms it is (1500 - 750) *
			// 255 / 1500, which is 127.
			final int FadeTimeMs = 1500, StartAlp = 255;
			long DeltaMs = System.currentTimeMillis() - mEmphasisMs;
			if(DeltaMs < FadeTimeMs)
			{	int Alpha = (FadeTimeMs - (int)DeltaMs) * StartAlp / FadeTimeMs;
				Utils.DrawRect(c, rc, (Alpha<<24)|0xFF, true, p);
			}
			else mEmphasisMs = 0;
		}
		
		// A leaf, or a root showing a maximized fragment, draws a button face inset by half the
		// frame width, at least 1. It is grey normally and reddish while maximized.
		if(mGasks == null || mFloatingGask != null)
		{
			int _ButtonT = mFloatingGask == null ? 0xff888888 : 0xffcc6666;
			int FrmW = Math.max(1, mFrmW/2);
			ACtrlUtil.Button(c, p, rc.left+FrmW, rc.top+FrmW, rc.right-FrmW, rc.bottom-FrmW, null, 0,
					0xfff4f4f4, _ButtonT, 1);
		}
		
		if(mGasks == null && mFrag == null)
		{
			// The empty frame's rect is registered in the touch list only once, guarded by
			// FindFast.
			if(UiRoot.FindFast(this, 0) == null)
				UiRoot.Add(new RectF(rc), this, 0);
			Paint.Style OStl = p.getStyle(); final float CircleRatio = 0.35f;
				// The radius is 35% of the shorter side, so a 200 by 100 frame gets a radius of
				// 35.
				int Radius = Math.round(Math.min(rc.width(), rc.height()) * CircleRatio);
				int CicX = rc.centerX(), CicY = rc.centerY();
				int CicL = CicX - Radius, CicR = CicX + Radius;
				int CicT = CicY - Radius, CicB = CicY + Radius;
				p.setColor(Utils.Lighten(0xffcccccc));
				p.setStyle(Paint.Style.FILL);
				c.drawCircle(CicX, CicY, Radius, p);
				// Setting bit 0 makes the width odd, so the bar centres on a pixel: radius 40
				// gives 8 | 1, which is 9, and half-width 4. The bars cover the centre minus HalfW
				// up to the centre plus HalfW + 1.
				int StrokeW = Math.max(1, Math.round(Radius * 0.20f)) | 1;			// rounding up to odd number
				int HalfW = StrokeW / 2;
				// The horizontal bar spans the circle, clipped to the frame rect. CicR+1-1 is
				// simply CicR.
				Utils.DrawRect(c, Math.max(rc.left, CicL-1),  					CicY-HalfW, 
								  Math.min(rc.right, CicR+1-1),		 			CicY+HalfW+1, -1, true, p);
				Utils.DrawRect(c, CicX-HalfW,									Math.max(rc.top, CicT-1), 
								  CicX+HalfW+1, 								Math.min(rc.bottom, CicB+1-1), -1, true, p);
			// The saved style is restored, because the paint is shared with later drawing.
			p.setStyle(OStl);
		}
	}
}
