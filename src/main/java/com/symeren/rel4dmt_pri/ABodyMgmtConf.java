/*
 * Draws and handles a scrollable settings screen made of card rows, each showing a description and
 * a current value, with a panel layout editor placed below the rows. A tap reaches OnCommand,
 * which either cycles a value in place or opens a dialog. The dialog callbacks write into mConf or
 * the AConfData statics and then call OnConfChange, which refreshes caches, saves and recounts the
 * cards. mSelectCmd carries the tapped command from OnCommand to the later callback, so each
 * callback must follow the tap that opened it. The version 3 editor keeps one LFrag binary tree
 * per pane, addressed by a FragTree integer, and stores it as JSON. Drags go through mView's
 * scroll helpers, OnScroll snaps CardTarget to a whole card, and OnDraw eases toward it.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

class ABodyMgmtConf extends ACtrl
{
	/**
	 * HasLayout follows Config.IdexBuild; when it is false, OnConfChange counts no layout cards
	 * and OnDraw skips the panel editor.
	 */
	static final boolean HasLayout = Config.IdexBuild;
	/**
	 * The index is the value stored in mConf.mNotiVals; OnCommand cycles it modulo this length, so
	 * value 3 wraps back to 0.
	 */
	static final String NotiNames[] = {"None", "Sound", "Vib.", "Sound+Vib."};
	static final String DevNames[] = {"2EM", "ROM", "A2P/PUL"};
	/**
	 * Indexed directly by mConf.mNumChns, so a channel count must stay within 0..16.
	 */
	static final String DevNumStrs[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};
	/**
	 * Indexed by the MVIC seconds values; the dialog offers only 0..10, so those values stay
	 * inside this table.
	 */
	static final String EmgSecStrs[] = {"0s", "1s", "2s", "3s", "4s", "5s", "6s", "7s", "8s", "9s", "10s", "11s", "12s", "13s", "14s", "15s", "16s"};
	/**
	 * Order must match the Cmd_ constants from Cmd_ExerThresHiExcBegNoti upward, because OnDraw
	 * shows Descs[i] for command Cmd_Card0+i and Cmd_Card0 equals Cmd_ExerThresHiExcBegNoti (both
	 * 100).
	 */
	static final String CfgDescs[] = {"Exer. exceed upper bound:", "Exer. finish upper bound:", "Exer. exceed lower bound:", "Exer. finish lower bound:", "Import measurement data:", "2EM Channel count:", "ROM Channel count:", "A2P/PUL Channel count:", "2EM RMS: Unit scale:", "2EM RMS: Window size:", "2EM MVIC exclude fore:", "2EM MVIC exclude rear:", "2EM MVIC evaluation:", "Reset layout:"};
	/**
	 * Used when Config.IdexBuild is false: index 0..2 pairs with Cmd_PriSnd, Cmd_PriMod and
	 * Cmd_PriNch.
	 */
	static final String PriCfgDescs[] = {"Sound:", "Program:", "Module count:"};
	static final String PriSndStrs[] = {"OFF", "ON"};
	/**
	 * mConf.mPriMod indexes this array, and OnCommand cycles it modulo 4.
	 */
	static final String PriModStrs[] = {"2EM", "ROM", "A2P", "PUL"};
	/**
	 * Indexed by mPriNch-1, because mPriNch toggles between 1 and 2.
	 */
	static final String PriNchStrs[] = {"1", "2"};
	/**
	 * Count of recent scroll samples that OnScroll keeps to estimate fling speed.
	 */
	static final int ScrollNumRecents = 3;

	/**
	 * Setting commands are consecutive from 100: 100..103 notifications, 104 import, 105..107
	 * channel counts, 108..112 2EM values, 113 reset, and 114 the layout base. This matches the 14
	 * entries of CfgDescs.
	 */
	static final int Cmd_ExerThresHiExcBegNoti = 100;
	static final int Cmd_ExerThresHiExcEndNoti = Cmd_ExerThresHiExcBegNoti + 1;
	static final int Cmd_ExerThresLoExcBegNoti = Cmd_ExerThresHiExcEndNoti + 1;
	static final int Cmd_ExerThresLoExcEndNoti = Cmd_ExerThresLoExcBegNoti + 1;
	static final int Cmd_Import = Cmd_ExerThresLoExcEndNoti + 1;
	static final int Cmd_NumEmg = Cmd_Import + 1;
	static final int Cmd_NumMon = Cmd_NumEmg + 1;
	static final int Cmd_NumPux = Cmd_NumMon + 1;
	static final int Cmd_EmgRmsExScale = Cmd_NumPux + 1;
	static final int Cmd_EmgRmsWinSize = Cmd_EmgRmsExScale + 1;
	static final int Cmd_EmgMvicForeSecs = Cmd_EmgRmsWinSize + 1;
	static final int Cmd_EmgMvicBackSecs = Cmd_EmgMvicForeSecs + 1;
	static final int Cmd_EmgMvicBodySecs = Cmd_EmgMvicBackSecs + 1;
	static final int Cmd_LReset = Cmd_EmgMvicBodySecs + 1;
	/**
	 * Base for layout cell commands: version 2 uses Cmd_Layout + panel*16 + cell, and version 3
	 * uses Cmd_Layout + FragTree, since LFrag.Draw adds FragTree to Cmd_LReset + 1.
	 */
	static final int Cmd_Layout = Cmd_LReset + 1;

	/**
	 * Non-Idex ids reuse 100..102 and overlap the Idex ids; OnCommand and OnDraw pick the meaning
	 * from Config.IdexBuild.
	 */
	static final int Cmd_PriSnd = 100;
	static final int Cmd_PriMod = 101;
	static final int Cmd_PriNch = 102;

	/**
	 * Cmd_Card0 is the first card's command. Cmd_CardGrp 0 names the scrolling group UiSet that
	 * holds every card rect.
	 */
	static final int Cmd_Card0 = 100;
	static final int Cmd_CardGrp = 0;
	/**
	 * Card slots reserved for the layout editor. With HasLayout, mNumCards = 114+3-100 = 17, which
	 * is 14 setting rows plus the three row heights the layout takes in OnDraw.
	 */
	private static final int mNumPanelCards = 3;
	int mNumCards;
	/**
	 * Selects the active layout editor, 2 or 3; it is static, so every instance shares it.
	 */
	static int mLayoutVer = 3;

	AViewIdex mView;
	final AConfData mConf;
	/**
	 * Command of the last tapped card, kept so dialog callbacks know what to update and
	 * SelectedColor can flash that card; it is -1 before any tap.
	 */
	int mSelectCmd = -1;
	/**
	 * Time of that tap in milliseconds; a value of 0 ends the highlight.
	 */
	long mSelectTime;
	
	/**
	 * Current scroll position in card units, with CardTarget as its snapped integer. Both are zero
	 * or negative, because Grp.ScrollY = CardScroll*CardStep moves the content up.
	 */
	private float CardScroll;
	/**
	 * Pixel height of one card step, set in OnDraw from StepH and used to convert between pixels
	 * and cards.
	 */
	private float CardStep;
	int CardTarget;
	/**
	 * CardTarget when a drag starts, used to measure how far the user moved by hand.
	 */
	int CardTargetBefore;
	/**
	 * Last three scroll positions in pixels and their times in seconds, oldest first, shifted on
	 * each progress event.
	 */
	final float ScrollRecentDatas[] = new float[ScrollNumRecents];
	final float ScrollRecentTimes[] = new float[ScrollNumRecents];

	/**
	 * Node of a binary split layout. A leaf shows one device (Idd) with a preferred view, and an
	 * inner node holds two children in Frags and splits its rect between them.
	 */
	static class LFrag
	{
		/**
		 * Parent node. It is null for a pane root, which is why OnCommand offers no exchange or
		 * delete for a root.
		 */
		LFrag Super;
		LFrag Frags[];
		int Idd;//If Frags==null
		int PrfView;//If Frags==null

		/**
		 * Creates an empty leaf; Idd -1 means no device and is drawn as "-".
		 */
		LFrag(LFrag Super)
		{
			this.Super = Super;
			Frags = null;
			Idd = -1;
			PrfView = 0;
		}

		/**
		 * Builds a subtree from JSON that Save wrote, passing -1 and 0 as defaults for Idd and
		 * PrfView. A node gets children only when both "Frags[0]" and "Frags[1]" are present and
		 * non-null; otherwise it stays a leaf.
		 */
		LFrag(LFrag Super, JSONObject J) throws Exception
		{
			this.Super = Super;
			this.Idd = Utils.JsonGetI32(J, "Idd", -1);
			this.PrfView = Utils.JsonGetI32(J, "PrfView", 0);
			String MinionKeys[] = new String[]{"Frags[0]", "Frags[1]"};
			boolean HasMinions = true;
			for (String MKey : MinionKeys)
				if (J.isNull(MKey))
				{
					HasMinions = false;
					break;
				}
			if (HasMinions)
			{
				// SpawnMinions makes two empty leaves and moves this node's Idd into the first;
				// the loop then replaces both with the parsed children.
				SpawnMinions();
				for (int i=0;i<2;i++)
				{
					JSONObject JMinion = J.getJSONObject(MinionKeys[i]);
					Frags[i] = new LFrag(this, JMinion);
				}
			}
		}

		/**
		 * Writes Idd and PrfView and, for an inner node, each child recursively under "Frags[i]".
		 * Returns false if any put or child save fails, and J may then be only partly filled.
		 */
		boolean Save(JSONObject J)
		{
			try
			{
				Utils.JsonPut(J, "Idd", Idd);
				Utils.JsonPut(J, "PrfView", PrfView);
				if (Frags != null)
				{
					String MinionKeys[] = new String[]{"Frags[0]", "Frags[1]"};
					for (int i=0;i<2;i++)
					{
						JSONObject JMinion = new JSONObject();
						if (Frags[i].Save(JMinion) == false)
							return(false);
						Utils.JsonPut(J, MinionKeys[i], JMinion);
					}
				}
			}
			catch (Exception e)
			{
				return(false);
			}
			return(true);
		}

		/**
		 * Splits the node: two new empty children are created and a set Idd moves to the first, so
		 * the device keeps the left or top half while this node becomes -1. Calling it on an inner
		 * node replaces its children.
		 */
		void SpawnMinions()
		{
			Frags = new LFrag[2];
			for (int i=0;i<Frags.length;i++)
				Frags[i] = new LFrag(this);
			if (Idd != -1)
			{
				Frags[0].MapDevice(Idd);
				Idd = -1;
			}
		}

		/**
		 * Swapping the two children swaps their screen halves; a leaf has no children, so the
		 * method returns false.
		 */
		boolean SwapMinions()
		{
			if (Frags != null)
			{
				LFrag Frag0 = Frags[0];
				Frags[0] = Frags[1];
				Frags[1] = Frag0;
				return(true);
			}
			return(false);
		}

		/**
		 * Swaps this node with its sibling through the parent; a root returns false.
		 */
		boolean SwapWithFriend()
		{
			return(Super != null ? Super.SwapMinions() : false);
		}

		/**
		 * Removes this node from the tree: the parent takes over the sibling's content, so every
		 * inner node still has two children.
		 */
		boolean DetachFromSuper()
		{
			boolean Result = false;
			if (Super != null)
			{
				//Super holds This and one other frag in Super.Frags.
				//This is removed and Super takes over the contents of the other frag.
				LFrag FDest = Super;//Dest object
				int iThis = FDest.Frags[0]==this?0:1;//Index of This
				int iCopy = (iThis+1) & 1;//Index opposite of This
				LFrag FCopy = FDest.Frags[iCopy];//Copy opposite is the remaining frag (source of copy to dest)
				// Clears both children's parent links, which cuts this node and its sibling out of
				// the tree.
				for (LFrag f : FDest.Frags)
					f.Super = null;
				FDest.Idd = FCopy.Idd;
				FDest.PrfView = FCopy.PrfView;
				FDest.Frags = FCopy.Frags;
				// Any children taken from the sibling get FDest as their parent, so later swaps or
				// deletes on them act on FDest.
				if (FDest.Frags != null)
					for (LFrag f : FDest.Frags)
						f.Super = FDest;
				Result = true;
			}
			return(Result);
		}

		/**
		 * A non-negative Idd turns the node into a leaf by dropping its children. Negative values
		 * (-1 empty, -2 data list) set only Idd and keep any children.
		 */
		void MapDevice(int IddNew)
		{
			if (IddNew >= 0)
				Frags = null;
			Idd = IddNew;
		}

		/**
		 * Walks down from this root along the bits of FragTree below its top three. A pane root is
		 * pane+4 (three bits), and each level adds one bit: 0 for Frags[0], 1 for Frags[1].
		 * Example: 22 is 10110, five bits, so Depth runs 2 then 1 and reads bit 1 (1) then bit 0
		 * (0), giving Frags[1].Frags[0].
		 */
		LFrag FindFragInTree(int FragTree)
		{
			int WrapShiftMax = 32-Integer.numberOfLeadingZeros(FragTree);
			LFrag Current = this;
			for (int Depth=WrapShiftMax-3;Depth > 0;Depth--)
			{
				int iFrag = (FragTree >>> (Depth-1)) & 1;
				Current = Current.Frags[iFrag];
			}
			return(Current);
		}

		/**
		 * Cache keys for _BtnTextStr; setting them to -0x7fff makes the next Draw rebuild the
		 * label.
		 */
		private int _BtnTextIdd = -0x7fff;
		private int _BtnTextPfV = -0x7fff;
		private String _BtnTextStr = "";

		/**
		 * Called after a config change because the device name can change even when Idd and
		 * PrfView stay the same.
		 */
		void InvalidateButtonText(boolean Recursive)
		{
			_BtnTextIdd = -0x7fff;
			_BtnTextPfV = -0x7fff;
			if (Recursive)
				if (Frags != null)
					for (LFrag frag : Frags)
						frag.InvalidateButtonText(true);
		}

		private static final int FillColorActive = Utils.Lighten(0xffff0000);

		/**
		 * A leaf draws a button labelled with an up or down triangle for PrfView 0 or other, then
		 * the device name, and registers command Cmd_Layout+FragTree. An inner node splits its
		 * rect along the longer side, width on a tie, and recurses with FragTree*2 and
		 * FragTree*2+1. Rects are registered without scroll and drawn shifted by Grp.ScrollY.
		 */
		void Draw(Canvas c, Paint p, int l, int t, int r, int b, int Gap, int FragTree, ABodyMgmtConf BodyConf, UiSet Grp, UiSet UiDown)//FragTree is a flat index, treat it as if it were a complete binary tree.
		{
			if (Frags == null)
			{
				if ((_BtnTextIdd != Idd) || (_BtnTextPfV != PrfView))
				{
					_BtnTextIdd = Idd;
					_BtnTextPfV = PrfView;
					_BtnTextStr = (PrfView == 0 ? "\u25b2" : "\u25bc") + ABodyMgmtConf.GetDeviceName(BodyConf.mConf, _BtnTextIdd, "-");
				}
				int Cmd = FragTree + Cmd_LReset + 1;
				// The hit rect is added only when no entry for this command exists, so the first
				// rect registered for a command is kept.
				if (Grp.FindFast(BodyConf, Cmd) == null)
					Grp.Add(new RectF(l, t, r, b), BodyConf, Cmd);
				int FillColor = BodyConf.SelectedColor(ACtrlUtil.ButtonFlatColor, FillColorActive, Cmd);
				ACtrlUtil.Button(c, p, l, t+Grp.ScrollY, r, b+Grp.ScrollY, _BtnTextStr, Ctrl_IsUi(UiDown, BodyConf, Cmd, true)?1:0, FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
			}
			else//Dive
			{
				if ((r-l) >= (b-t))
				{
					// The first child ends Gap pixels before l2, where the second child begins;
					// the vertical branch below does the same with t2.
					int l2 = l + Utils.StepWithGap(r-l, Gap, 1, 2, false);
					Frags[0].Draw(c, p, l, t, l2-Gap, b, Gap, (FragTree<<1)+0, BodyConf, Grp, UiDown);
					Frags[1].Draw(c, p, l2, t, r, b, Gap, (FragTree<<1)+1, BodyConf, Grp, UiDown);
				}
				else
				{
					int t2 = t + Utils.StepWithGap(b-t, Gap, 1, 2, false);
					Frags[0].Draw(c, p, l, t, r, t2-Gap, Gap, (FragTree<<1)+0, BodyConf, Grp, UiDown);
					Frags[1].Draw(c, p, l, t2, r, b, Gap, (FragTree<<1)+1, BodyConf, Grp, UiDown);
				}
			}
		}
	}

	/**
	 * Caches for the version 2 editor: _IddMats holds the Idd each cell label was built for and
	 * _StrMats holds that label, so OnDraw rebuilds a label only when a cell's Idd changes.
	 */
	private final String _LayStrs[] = new String[2*8];
	private final int _LayDevs[] = new int[2*8];
	private final int _LayChns[] = new int[2*8];
	private final String _StrMats[][] = new String[3][2*8];
	private final int _IddMats[][] = new int[3][2*8];//Cache, will be validated when drawing

	/**
	 * Scroll bar opacity: OnChangeLayout sets it to 1, mView.Scroll_AnimateAlpha animates it, and
	 * the bar is drawn while it is above 0.
	 */
	private float mScrollAlpha = 1;

	/**
	 * Root of each pane's version 3 tree. The same array is stored in mConf.mLV3Frags, so the
	 * config sees these objects.
	 */
	private LFrag mLV3Frags[];
	private final File mLV3FragLayoutFile = ADocx.GetSaveFile("LV3FragLayoutFile.json");

	/**
	 * Common step after any change. For version 3 it clears every cached leaf label and can save
	 * the tree; for version 2 it reruns mConf's panel layout and conflict check. It then saves
	 * mConf if asked, recomputes mNumCards and calls Ctrl_InvalidateCommands.
	 */
	private void OnConfChange(boolean SaveNow)
	{
		if (mLayoutVer == 3)
		{
			// OnCreate calls this before LV3_Load, while mLV3Frags is still null, so this check is
			// needed.
			if (mLV3Frags != null)
				for (LFrag f : mLV3Frags)
					f.InvalidateButtonText(true);
			if (SaveNow)
				LV3_Save();
		}
		else if (mLayoutVer == 2)
		{
			mConf.V2_LayoutPanels();
			mConf.V2_CheckLayoutConflicts();
		}

		if (SaveNow)
			mConf.Save();
		// Non-Idex builds show one card when Config.PrivHealRomOnly is set and three otherwise.
		// Idex builds show 17 cards with the layout and 13 without, since Cmd_LReset - Cmd_Card0 =
		// 13 leaves out the reset row.
		if (Config.IdexBuild == false)
		{
			if (Config.PrivHealRomOnly)
				mNumCards = 1;
			else
				mNumCards = 3;
		}
		else
		{
			if (HasLayout)
				mNumCards = Cmd_Layout + mNumPanelCards - Cmd_Card0;
			else
				mNumCards = Cmd_LReset - Cmd_Card0;
		}
		Ctrl_InvalidateCommands();
	}

	private final AUiValue uEmgRmsExScale = new AUiValue();
	private final AUiValue uEmgRmsWinSize = new AUiValue();



	/**
	 * Keeps the view and shares its mConf; nothing is read from the config until OnCreate.
	 */
	ABodyMgmtConf(MainActivity _Activity, AViewIdex _View) {
		super(_Activity, -1);
		this.mView = _View;
		this.mConf = mView.mConf;
	}

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		// On first creation the card count is computed without saving. Version 2 then fills its
		// caches with -1 and the -0x7fff marker so every cell label is built on the first draw,
		// and version 3 loads its tree.
		if (FirstCreate)
		{
			OnConfChange(false);
			if (mLayoutVer == 2)
			{
				Arrays.fill(_LayDevs, -1);
				Arrays.fill(_LayChns, -1);
				for (int[] is : _IddMats)
					Arrays.fill(is, -0x7fff);
			}
			else if (mLayoutVer == 3)
			{
				LV3_Load();
			}
		}
	}

	/**
	 * Returns true only for a layout after the first: that path re-clamps CardTarget for the new
	 * size, and a false base result stops everything.
	 */
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		if (super.OnLayoutBegin(FirstLayout) == false)
			return(false);
		if (FirstLayout == false)
		{
			OnChangeLayout();
			return(true);
		}
		return(false);
	}

	/**
	 * Skips any entry whose canonical path is not under OutDir's canonical path. Directories are
	 * created but not counted. A failure partway through returns -1, and files already written
	 * stay on disk.
	 */
	private int DoImportZipFile(File ZInFile, File OutDir)//Unzip ZInFile to OutDir
	{//Returns num files imported, or -1 if an exception occurred
		ZipInputStream ZIn = null;
		int Result = 0;
		FileOutputStream OutStream = null;
		try
		{
			ZIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(ZInFile)));
			byte IOBuf[] = new byte[1024];
			// The trailing separator makes the prefix test match whole directory names; without
			// it, a sibling such as "out2" would pass for "out".
			String OutRoot = OutDir.getCanonicalPath() + File.separator;
			ZipEntry ze;
			while ((ze = ZIn.getNextEntry()) != null)
			{
				String Name = ze.getName();
				if (new File(OutDir, Name).getCanonicalPath().startsWith(OutRoot) == false)
					continue;//Skip entries that would land outside OutDir
				if (ze.isDirectory() == false)
				{
					int ByteCount;
					File OutFile = new File(OutDir, Name);
					File OutFileParent = OutFile.getParentFile();
					// Parents are created because a file entry can come before its directory
					// entry, or without one.
					OutFileParent.mkdirs();
					OutStream = new FileOutputStream(OutFile);
					while ((ByteCount=ZIn.read(IOBuf)) != -1)
						OutStream.write(IOBuf, 0, ByteCount);
					OutStream.close();
					OutStream = null;
					Result++;
					ZIn.closeEntry();
				}
				else
				{
					File SubDir = new File(OutDir, Name);
					SubDir.mkdirs();
				}
			}
			ZIn.close();
			ZIn = null;
		}
		catch (Exception e)
		{
			TLog.logException(e);
			Result = -1;
		}
		finally
		{
			// These closes cover an exception in the middle of a copy; on success both streams
			// were already closed and set to null.
			Utils.ForceClose(OutStream);
			Utils.ForceClose(ZIn);
		}
		return(Result);
	}

	/**
	 * Shows a directory as a dialog list: "../" when Ancestors has a parent, then subdirectories
	 * with a trailing "/", then files ending in ".zip" in any case. Picking a directory pushes Dir
	 * and recurses, "../" pops it, and a zip is imported. A single Ancestors list is shared by the
	 * whole chain of dialogs.
	 */
	private void DoSelectZipFile(File Dir, ArrayList<File> Ancestors)
	{
		ArrayList<String> Items = new ArrayList<>();
		if (Ancestors.size() > 0)
			Items.add("../");
		File Files[] = Dir.listFiles();
		if (Files == null)//Not readable or not mounted
			Files = new File[0];
		for (File d : Files)
			if (d.isDirectory())
				Items.add(d.getName()+"/");
		for (File f : Files)
			if (f.isFile())
				if (f.getName().toLowerCase().endsWith(".zip"))
					Items.add(f.getName());
		// The list can be empty only at the top level, where no "../" is added and nothing is
		// listed, for example when listFiles returned null.
		if (Items.size() == 0)
			AToast.Show("Check external storage mount status");
		else
			mActivity.SelectDialog("Select files to import...", Items, 1, new SelectDialog.OnSelectListener()
			{
				@Override public void onSelect(int Index, String Item)
				{
					String s = Item.trim();
					// Directory items are recognized by the "/" added above; names from listFiles
					// carry no separator, so a zip item has none.
					int Slash = s.indexOf('/');
					if (Slash >= 0)
					{
						String s1 = s.substring(0, Slash).trim();
						if (s1.equals(".."))
						{
							int iParent = Ancestors.size()-1;
							File Parent = Ancestors.get(iParent);
							Ancestors.remove(iParent);
							DoSelectZipFile(Parent, Ancestors);
						}
						else
						{
							Ancestors.add(Dir);
							DoSelectZipFile(new File(Dir, s1), Ancestors);
						}
					}
					else//Import file
					{
						// The whole import holds the render lock, so drawing cannot run during the
						// user switch or the extraction.
						synchronized (mWindow.mRenderLocker)
						{
							File ZInFile = new File(Dir, s);
							File OutDir = ADocx.GetSaveDirectory();
							// The user is cleared and a change is broadcast before extraction,
							// then broadcast again afterward; the toast asks for a new log-in
							// either way.
							ADocx.UserPath = null;
							ADocx.UserInfo = null;
							mView.BroadcastUserChange(true, true);
							int NumImported = DoImportZipFile(ZInFile, OutDir);
							if (NumImported >= 0)
								AToast.Show(""+NumImported+" files imported.\r\nPlease log-in again.");
							else
								AToast.Show("Failed to import contents.\r\nPlease log-in again.");
							mView.BroadcastUserChange(false, true);
						}
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
	}

	/**
	 * Applies the text from the edit dialog opened for mSelectCmd, clamping the window size to at
	 * least 1. Text that does not parse shows a toast and leaves the value unchanged.
	 */
	@Override void PopupEditDialog_OnSelect(String Text)
	{
		try
		{
			switch (mSelectCmd)
			{
				case Cmd_EmgRmsExScale:
					AConfData.mEmgRmsExScale = Float.parseFloat(Text.trim());
					OnConfChange(true);
					break;
				case Cmd_EmgRmsWinSize:
					AConfData.mEmgRmsWinSize = Math.max(1, Integer.parseInt(Text.trim()));
					OnConfChange(true);
					break;
			}
		}
		catch (NumberFormatException e)
		{
			AToast.Show("Invalid number.");
		}
	}

	/**
	 * Routes a list choice by the command that opened the dialog. The order of checks matters
	 * because the version 2 and version 3 ranges both start at Cmd_Layout.
	 */
	@Override void PopupSelectDialog_OnSelect(int ListIndex, String ListItem)
	{
		if (mSelectCmd >= Cmd_NumEmg && mSelectCmd <= Cmd_NumPux)
		{
			// iDev 0..2 stands for 2EM, ROM and A2P/PUL; ListIndex equals the count because the
			// list runs "0".."max".
			int iDev = mSelectCmd - Cmd_NumEmg;
			mConf.mNumChns[iDev] = ListIndex;
			OnConfChange(true);
		}
		else if (mLayoutVer == 2 && mSelectCmd == Cmd_LReset)
		{
			mConf.V2_ResetLayout(ListIndex == 0);
			OnConfChange(true);
		}
		else if (mLayoutVer == 2 && mSelectCmd >= Cmd_Layout && mSelectCmd < Cmd_Layout+3*16)
		{
			// A version 2 cell command packs panel and cell: for example 114+16+5 = 135 gives
			// panel 1, cell 5.
			int P = (mSelectCmd - Cmd_Layout) / 16;//Panel index
			int PIndex = (mSelectCmd - Cmd_Layout) % 16;//Index in panel
			V2_OnSelectDevType(P, PIndex, ListIndex);
		}
		else if (mLayoutVer == 3 && mSelectCmd >= Cmd_Layout)
		{
			// A version 3 command carries FragTree directly, as LFrag.Draw assigned it.
			int FragTree = mSelectCmd - Cmd_Layout;
			LFrag Frag = LV3_FindFragInTree(FragTree);
			V3_OnSelectJobType(FragTree, Frag, ListIndex);
		}
		else
		{
			switch (mSelectCmd)
			{
				case Cmd_EmgMvicForeSecs:
					// List indices 0..10 are the seconds values themselves.
					AConfData.mEmgMvicForeSecs = ListIndex;
					OnConfChange(true);
					break;
				case Cmd_EmgMvicBackSecs:
					AConfData.mEmgMvicBackSecs = ListIndex;
					OnConfChange(true);
					break;
				case Cmd_EmgMvicBodySecs:
					AConfData.mEmgMvicBodySecs = ListIndex;
					OnConfChange(true);
					break;
				default:
			}
		}
	}

	/**
	 * Any tap on this control's own cards stores the id and time first, so dialog callbacks and
	 * the highlight use them, and then returns true; other controls go to the base class.
	 */
	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if (Ctrl == this)
		{
			mSelectCmd = CtrlId;
			mSelectTime = System.currentTimeMillis();
			if (Config.IdexBuild == false)
			{
				switch (CtrlId)
				{
					case Cmd_PriSnd:
						mConf.mPriSnd = (mConf.mPriSnd+1) % PriSndStrs.length;
						OnConfChange(true);
						break;
					case Cmd_PriMod:
						// The program cycles only when Config.PriModFix is negative: every layout
						// is marked unmodified, the change is saved, and the new mode is pushed to
						// AIdex.
						if (Config.PriModFix < 0)
						{
							mConf.mPriMod = (mConf.mPriMod+1) % PriModStrs.length;
							Arrays.fill(mView.mLayoutModified, false);
							OnConfChange(true);
							AIdex.PriMod = mConf.mPriMod;
							AIdex.OnPriModChange();
						}
						break;
					case Cmd_PriNch:
						// Toggles between 1 and 2 channels and resets all three device channel
						// counts to 2.
						mConf.mPriNch = mConf.mPriNch == 1 ? 2 : 1;
						Arrays.fill(mConf.mNumChns, 2);
						OnConfChange(true);
						AIdex.PriNch = mConf.mPriNch;
						break;
				}
			}
			else
			{
				if (CtrlId >= Cmd_ExerThresHiExcBegNoti && CtrlId <= Cmd_ExerThresLoExcEndNoti)
				{
					int iNoti = CtrlId - Cmd_ExerThresHiExcBegNoti;
					// Cycles None, Sound, Vib., Sound+Vib. and back to None.
					mConf.mNotiVals[iNoti] = (mConf.mNotiVals[iNoti] + 1) % NotiNames.length;
					OnConfChange(true);
				}
				else if (CtrlId == Cmd_Import)
				{
					ArrayList<File> Ancestors = new ArrayList<>();
					// Browsing starts at the external storage root with an empty ancestor stack,
					// so no "../" appears at the top.
					DoSelectZipFile(Environment.getExternalStorageDirectory(), Ancestors);
				}
				else if (CtrlId >= Cmd_NumEmg && CtrlId <= Cmd_NumPux)
				{
					int iDev = CtrlId - Cmd_NumEmg;
					ArrayList<String> Items = new ArrayList<String>();
					int MaxNumDevs;
					// Offers counts 0..8 for 2EM and ROM and 0..6 for A2P/PUL; the choice arrives
					// in PopupSelectDialog_OnSelect.
					if (iDev == 0)
						MaxNumDevs = Math.min(16, 8);
					else if (iDev == 1)
						MaxNumDevs = Math.min(16, 8);
					else
						MaxNumDevs = Math.min(16, 6);
					for (int i=0;i<=MaxNumDevs;i++)
						Items.add(""+i);
					PopupSelectDialog(DevNames[iDev]+" count select...", Items);
				}
				else if (CtrlId == Cmd_EmgRmsExScale)
				{
					PopupEditDialog("2EM RMS: Unit scale...", "Input:", ""+AConfData.mEmgRmsExScale, true);
				}
				else if (CtrlId == Cmd_EmgRmsWinSize)
				{
					PopupEditDialog("2EM RMS: Window size...", "Input:", ""+AConfData.mEmgRmsWinSize, true);
				}
				else if (CtrlId == Cmd_EmgMvicForeSecs || CtrlId == Cmd_EmgMvicBackSecs || CtrlId == Cmd_EmgMvicBodySecs)
				{
					ArrayList<String> SecsItems = new ArrayList<>();
					for (int i=0;i<=10;i++)
						SecsItems.add(""+i+"s");
					String DlgHead;
					if (CtrlId == Cmd_EmgMvicForeSecs)
						DlgHead = "2EM MVIC exclude fore seconds...";
					else if (CtrlId == Cmd_EmgMvicBackSecs)
						DlgHead = "2EM MVIC exclude rear seconds...";
					else
						DlgHead = "2EM MVIC evaluation seconds...";
					PopupSelectDialog(DlgHead, SecsItems);
				}
				else if (CtrlId == Cmd_LReset)
				{
					// Version 2 asks for row or column major order and resets in
					// PopupSelectDialog_OnSelect. Version 3 resets at once to one root leaf per
					// pane and saves.
					if (mLayoutVer == 2)
					{
						ArrayList<String> Items = new ArrayList<String>();
						Items.add("row major");
						Items.add("column major");
						PopupSelectDialog("Layout arrange method...", Items);
					}
					else if (mLayoutVer == 3)
					{
						LV3_Reset();
						V3_OnFragLayoutChange();
					}
				}
				else if (mLayoutVer == 2 && CtrlId >= Cmd_Layout && CtrlId < Cmd_Layout+3*16)
				{
					int P = (CtrlId - Cmd_Layout) / 16;//Panel index
					int PIndex = (CtrlId - Cmd_Layout) % 16;//Index in panel
					ArrayList<String> Items = new ArrayList<String>();
					// The list is 2EM, ROM, A2P/PUL, None; index 3 falls into the clear branch of
					// V2_OnSelectDevType.
					Collections.addAll(Items, DevNames);
					Items.add("None");
					PopupSelectDialog("Device select...", Items);
				}
				else if (mLayoutVer == 3 && CtrlId >= Cmd_Layout)
				{
					// The menu depends on whether the frag has a parent; V3_OnSelectJobType
					// rebuilds the same numbering to decode the chosen index.
					int FragTree = CtrlId - Cmd_Layout;
					LFrag Frag = LV3_FindFragInTree(FragTree);
					ArrayList<String> Items = new ArrayList<String>();
					Items.add("Module select...");
					Items.add("Prefer view...");
					if (Frag.Super != null)
						Items.add("Panel exchange");
					Items.add("Panel split");
					if (Frag.Super != null)
						Items.add("Panel delete");
					PopupSelectDialog("Select...", Items);
				}
			}
			return(true);
		}
		return(super.OnCommand(Ctrl, CtrlId));
	}

	/**
	 * A version 3 structural change alters FragTree ids and rects, so registered commands are
	 * invalidated before the JSON file is written.
	 */
	private void V3_OnFragLayoutChange()
	{
		Ctrl_InvalidateCommands();
		LV3_Save();
	}

	/**
	 * Job ids follow the menu order built in OnCommand. A root's menu lists module, view and split
	 * as 0, 1, 2, and exchange gets -1 so it never matches. A non-root gets 0 to 4, with exchange
	 * 2, split 3 and delete 4.
	 */
	private void V3_OnSelectJobType(final int FragTree, final LFrag Frag, int JobType)
	{
		int JobIdFinder = 0;
		int JobDevSel = JobIdFinder++;
		int JobPfVSel = JobIdFinder++;
		int JobPanExc = Frag.Super==null ? -1 : JobIdFinder++;
		int JobPanDiv = JobIdFinder++;
		int JobPanDel = JobIdFinder++;
		int JobNext = JobIdFinder++;

		if (JobType == JobDevSel)
		{
			ArrayList<String> Items = new ArrayList<>();
			Items.add("Empty");
			Items.add("Data list");
			for (String DevName : DevNames)
				Items.add(DevName+" module");
			mActivity.SelectDialog("Program select...", Items, 1, new SelectDialog.OnSelectListener()
			{
				@Override public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						V3_OnSelectDevType(FragTree, Frag, Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (JobType == JobPfVSel)
		{
			ArrayList<String> Items = new ArrayList<>();
			Items.add("Upper (diagram)");
			Items.add("Lower (statistics)");
			mActivity.SelectDialog("Prefer view select...", Items, 1, new SelectDialog.OnSelectListener()
			{
				@Override public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						V3_OnSelectPrfView(FragTree, Frag, Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		else if (JobType == JobPanExc)
		{
			// Exchange is offered only for frags with a parent, so Super is set on this path.
			assert(Frag.Super != null);
			Frag.Super.SwapMinions();
			V3_OnFragLayoutChange();
		}
		else if (JobType == JobPanDiv)
		{
			Frag.SpawnMinions();
			V3_OnFragLayoutChange();
		}
		else if (JobType == JobPanDel)
		{
			Frag.DetachFromSuper();
			V3_OnFragLayoutChange();
		}
	}

	/**
	 * Choice 0 empties the leaf (-1), choice 1 makes it a data list (-2), and choices 2..4 pick a
	 * device type and open a channel list. Configured channels come first, then "Virtual" entries
	 * up to the maximum: ROM with 3 configured lists Channel 1..3 and Virtual 1..5, so "Virtual 2"
	 * is index 4.
	 */
	private void V3_OnSelectDevType(final int FragTree, final LFrag Frag, int _DevType)
	{
		if (_DevType == 0)
		{
			Frag.MapDevice(-1);//Empty
			V3_OnFragLayoutChange();
		}
		else if (_DevType == 1)
		{
			Frag.MapDevice(-2);//Data
			V3_OnFragLayoutChange();
		}
		else
		{
			final int DevType = _DevType-2;
			int MaxNumChnls = -1;
			int CfgNumChnls = -1;
			if (DevType == 0)
			{
				MaxNumChnls = Math.min(16, 8);
				CfgNumChnls = mView.mConf.mNumChns[0];
			}
			else if (DevType == 1)
			{
				MaxNumChnls = Math.min(16, 8);
				CfgNumChnls = mView.mConf.mNumChns[1];
			}
			else
			{
				MaxNumChnls = Math.min(16, 6);
				CfgNumChnls = mView.mConf.mNumChns[2];
			}
			ArrayList<String> Items = new ArrayList<>();
			for (int i=0;i<CfgNumChnls;i++)
				Items.add("Channel "+(i+1));
			int VrtNumChnls = MaxNumChnls-CfgNumChnls;
			for (int i=0;i<VrtNumChnls;i++)
				Items.add("Virtual "+(i+1));
			// DevType and Frag are captured here; the callback runs later under the render lock.
			mActivity.SelectDialog(DevNames[DevType]+" channel...", Items, 1, new SelectDialog.OnSelectListener()
			{
				@Override public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						V3_OnSelectDevChnl(FragTree, Frag, DevType, Index);
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
	}

	private void V3_OnSelectPrfView(final int FragTree, final LFrag Frag, int PrfView)
	{
		Frag.PrfView = PrfView;
		V3_OnFragLayoutChange();
	}

	/**
	 * Idd is a per-type base plus the channel index: 2EM 0x100+n, ROM 0x000+n, A2P/PUL 0x300+n.
	 * For example, 2EM index 2 gives 0x102.
	 */
	private void V3_OnSelectDevChnl(int FragTree, LFrag Frag, int DevType, int DevChnl)
	{
		int Idd;
		if (DevType == 0)//EMG
			Idd = 0x100+DevChnl;
		else if (DevType == 1)//MON
			Idd = 0x000+DevChnl;
		else //PUL/PUX
			Idd = 0x300+DevChnl;
		Frag.MapDevice(Idd);
		V3_OnFragLayoutChange();
	}

	/**
	 * Device choices 0..2 open a list limited to the configured channels, with no virtual entries,
	 * and are refused while that count is zero. Any other index clears the cell to -1.
	 */
	private void V2_OnSelectDevType(int P, int PIndex, int DevType)
	{
		if (DevType >= 0 && DevType < 3)
		{
			if (mConf.mNumChns[DevType] <= 0)
				AToast.Show("Set the channel count first.");
			else
			{
				ArrayList<String> Items = new ArrayList<>();
				for (int i=0;i<mConf.mNumChns[DevType];i++)
					Items.add("Channel "+(i+1));
				mActivity.SelectDialog(DevNames[DevType]+" channel select...", Items, 1, new SelectDialog.OnSelectListener()
				{
					@Override public void onSelect(int Index, String Item)
					{
						synchronized (mWindow.mRenderLocker)
						{
							V2_OnSelectDevChnl(P, PIndex, DevType, Index);
						}
					}
				}, mActivity.SelectDialogOnCancelDummy);
			}
		}
		else//Clear
		{
			mConf.mPanelMats[P][PIndex] = -1;
			OnConfChange(true);
		}
	}

	private void V2_OnSelectDevChnl(int P, int PIndex, int DevType, int DevChnl)
	{
		int Idd;
		if (DevType == 0)//EMG
			Idd = 0x100+DevChnl;
		else if (DevType == 1)//MON
			Idd = 0x000+DevChnl;
		else //PUL/PUX
			Idd = 0x300+DevChnl;
		mConf.mPanelMats[P][PIndex] = Idd;
		OnConfChange(true);
	}

	/**
	 * Claims every touch while mView allows this control to scroll. A down starts a vertical
	 * scroll only when the pressed item is the group, a card or a version 2 cell, and the recent
	 * samples are seeded with the current position so no old data skews the fling.
	 */
	@Override boolean OnTouch(SimpleTouch t)
	{
		boolean handled = false;
		if (mView.Scroll_IsAvail(this))
		{
			final UiSet UiRoot = mView.UiRoot;
			final UiSet UiDown = mView.UiDown;
			if (t.IsDown())
			{
				if (mView.Scroll_IsReady() == false)
				{
					UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
					if (Group != null)
					{
						if ((UiDown != null) && (UiDown.Ctrl == this))
						{
							if ((UiDown.CtrlId == Cmd_CardGrp)||(UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Layout+3*16))
							{
								// Syncs CardScroll to the snapped target, so the drag starts where
								// the last easing was heading rather than partway.
								CardTargetBefore = CardTarget;
								CardScroll = CardTarget;
								Group.ScrollY = CardTarget * CardStep;
								Arrays.fill(ScrollRecentDatas, Group.ScrollY);
								Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis()/1000.0f);
								mView.Scroll_Setup(this, t.X, t.Y, 0f, 15f*mWindow.mUiScale, 0f, Group.ScrollY, 0f, 2f, AView.ScrollDirection.Vertical);
								TLog.e("Scroll_Setup()");
							}
						}
					}
				}
			}
			else if (t.IsUp() || t.IsCancel())
			{
				if (t.IsCancel())
				{
					TLog.e("Scroll_Cancel()");
					mView.Scroll_Cancel();
				}
				else
				{
					TLog.e("Scroll_Finish()");
					mView.Scroll_Finish();
				}
			}
			else if (t.IsMove())
			{
				mView.Scroll_Perform(t.X, t.Y);
			}
			handled = true;
		}
		return(handled);
	}


	/**
	 * For this control's own scroll, AbsY is the pixel offset. It is converted to cards for live
	 * dragging, a sample is recorded on each progress event, and on finish the target card is
	 * chosen.
	 */
	@Override void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir)
	{
		if (Ctrl != this)
			super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
		else
		{
			UiSet UiRoot = mView.UiRoot;
			UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
			if (Group != null)
			{
				float UiScale = mWindow.mUiScale;
				float PixelsPerCard = CardStep;
				CardScroll = AbsY / PixelsPerCard;
				float NowSecs = SystemClock.uptimeMillis()/1000.0f;
				if (State == AView.ScrollState.Progress)
				{
					// Shifts left and appends the newest, keeping the last three samples with the
					// oldest first.
					for (int i=1;i<ScrollNumRecents;i++)
					{
						ScrollRecentDatas[i - 1] = ScrollRecentDatas[i];
						ScrollRecentTimes[i - 1] = ScrollRecentTimes[i];
					}
					ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;
					ScrollRecentTimes[ScrollNumRecents - 1] = NowSecs;
				}
				if (State == AView.ScrollState.Finish)
				{
					float DistSum = 0f;
					float TimeSum = 0f;
					// Only intervals whose later sample is within 0.1 s of release count, so a
					// drag that paused before release gives no speed.
					for (int i=1;i<ScrollNumRecents;i++)
					{
						if (NowSecs - ScrollRecentTimes[i] > 0.1f)
							continue;
						float Dist = ScrollRecentDatas[i] - ScrollRecentDatas[i - 1];
						float Time = ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];
						DistSum += Dist;
						TimeSum += Time;
					}
					float ManualScroll = CardScroll - CardTargetBefore;
					// Speed is used only after a move of at least 0.75 cards from the drag start,
					// at least 5 scaled pixels across recent samples, and a nonzero time span.
					// Otherwise the position is rounded with a 0.5 card bias in the move
					// direction: from -1.2 with DistSum negative, round(-1.7) gives -2.
					boolean UseSpeed = ((Math.abs(ManualScroll)>=0.75f)&&(Math.abs(DistSum) >= 5f*UiScale)&&(TimeSum >= 0.0001f));
					float OverScrollAmount = UseSpeed?0.1f:0.5f;
					float OverScroll = DistSum>=0f?OverScrollAmount:-OverScrollAmount;
					if (UseSpeed)
					{
						float ScrollSpdPerS = DistSum / TimeSum;
						ScrollSpdPerS /= PixelsPerCard;
						// Adds a quarter second of motion: at -2000 px/s with CardStep 100 the
						// speed is -20 cards/s, so from -1.2 the target is round(-1.2-5-0.1) = -6
						// before clamping.
						CardTarget = Math.round(CardScroll + 0.25f*ScrollSpdPerS + OverScroll);
						TLog.v("Scroll [Ovr]: SS="+CardTarget+", CS="+CardScroll+", SPD="+ScrollSpdPerS+", OS="+OverScroll);
					}
					else
					{
						CardTarget = Math.round(CardScroll + OverScroll);
						TLog.v("Scroll [Man]: SS="+CardTarget+", CS="+CardScroll+", SPD=NONE"+", OS="+OverScroll);
					}
					int NumCardsVisible = NumCardsVisible();
					{
						CardTarget = -CardTarget;
						if (CardTarget > mNumCards - NumCardsVisible)
							CardTarget = mNumCards - NumCardsVisible;
						if (CardTarget < 0)
							CardTarget = 0;
						CardTarget = -CardTarget;
					}
					TLog.e("CardTarget="+CardTarget);
					mView.SaveLayout(AIdex.mMode);
				}
			}
		}
	}

	/**
	 * A tall or square rect (height at least width) shows 8 card rows, a wide one 4.
	 */
	private int NumCardsVisible()
	{
		return(mCtrlRect.height()>=mCtrlRect.width()?8:4);
	}

	/**
	 * Re-clamps CardTarget for the visible count of the new size and shows the scroll bar again.
	 */
	void OnChangeLayout()
	{
		int NumCardsVisible = NumCardsVisible();
		{
			CardTarget = -CardTarget;
			if (CardTarget > mNumCards - NumCardsVisible)
				CardTarget = mNumCards - NumCardsVisible;
			if (CardTarget < 0)
				CardTarget = 0;
			CardTarget = -CardTarget;
		}
		mScrollAlpha = 1;
	}

	/**
	 * The tapped card's color blends from ColorEmp to ColorDef over 2 s using a factor of
	 * Elapsed*255/2000, so 500 ms gives 63. After that mSelectTime returns to 0 and the default is
	 * used. The result is always made opaque.
	 */
	private int SelectedColor(int ColorDef, int ColorEmp, int Cmd)
	{
		int ResultColor = ColorDef;
		if (mSelectTime != 0 && (Cmd == mSelectCmd))
		{
			long Elapsed = System.currentTimeMillis() - mSelectTime;
			if (Elapsed < 2000)
			{
				int alpha = ((int)Elapsed)*255 / 2000;
				ResultColor = Utils.LerpColor(ColorEmp, ColorDef, alpha) | (255<<24);
			}
			else
				mSelectTime = 0;
		}
		return(ResultColor);
	}

	/**
	 * -2 maps to the fixed data-list label and a non-negative Idd to AFragHead.GetDevNameEx's
	 * name; any other value returns NullName unchanged.
	 */
	static String GetDeviceName(AConfData Conf, int Idd, String NullName)
	{
		if (Idd == -2)
			NullName = "데이터";
		else if (Idd >= 0)
			NullName = AFragHead.GetDevNameEx(Conf, Idd, true, NullName, null);
		return(NullName);
	}

	/**
	 * Builds one empty root leaf per pane and shares the array with mConf; non-Idex builds preset
	 * every root's Idd to 0.
	 */
	private void LV3_Reset()
	{
		mLV3Frags = new LFrag[AIdex.NumPanes];
		for (int iPane=0;iPane < AIdex.NumPanes;iPane++)
			mLV3Frags[iPane] = new LFrag(null);
		mConf.mLV3Frags = mLV3Frags;
		if (Config.IdexBuild == false)
		{
			for (int iPane=0;iPane < AIdex.NumPanes;iPane++)
				mLV3Frags[iPane].Idd = 0;//MON channel 0
		}
	}

	/**
	 * Idex builds read "PaneFrags[0]".."PaneFrags[2]" from the file. Any read or parse failure is
	 * logged and falls back to LV3_Reset, so a missing file gives the default layout.
	 */
	private void LV3_Load()
	{
		if (Config.IdexBuild == false)
			LV3_Reset();
		else
		{
			try
			{
				String JStr = Utils.ReadString(mLV3FragLayoutFile);
				JSONObject JRoot = new JSONObject(JStr);
				mLV3Frags = new LFrag[3];
				for (int iPane = 0; iPane < 3; iPane++)
				{
					String PaneFragName = "PaneFrags[" + iPane + "]";
					JSONObject J = JRoot.getJSONObject(PaneFragName);
					mLV3Frags[iPane] = new LFrag(null, J);
				}
				mConf.mLV3Frags = mLV3Frags;
			}
			catch (Exception e)
			{
				TLog.logException(e);
				LV3_Reset();
			}
		}
	}

	/**
	 * Writes the three pane trees as JSON indented by one space. If an exception occurs, the file
	 * is deleted and false is returned, so the next LV3_Load falls back to the default.
	 */
	private boolean LV3_Save()
	{
		try
		{
			JSONObject JRoot = new JSONObject();
			for (int iPane=0;iPane < 3;iPane++)
			{
				JSONObject J = new JSONObject();
				mLV3Frags[iPane].Save(J);
				String PaneFragName = "PaneFrags["+iPane+"]";
				JRoot.put(PaneFragName, J);
			}
			Utils.WriteString(mLV3FragLayoutFile, JRoot.toString(1));
		}
		catch (Exception e)
		{
			mLV3FragLayoutFile.delete();
			return(false);
		}
		return(true);
	}

	/**
	 * The top three bits are 1 followed by the pane number, so shifting by the bit length minus 3
	 * and masking with 3 gives the pane. For example, 22 (10110) has length 5, and 10110 >>> 2 is
	 * 101, which & 3 gives 1.
	 */
	private LFrag LV3_FindFragInTree(int FragTree)
	{
		int ValidBits = 32 - Integer.numberOfLeadingZeros(FragTree);
		int ShForPane = ValidBits - 3;
		int Pane = ((FragTree >>> ShForPane) & 3);
		return(mLV3Frags[Pane].FindFragInTree(FragTree));
	}

	/**
	 * Cards sit in a centered column with margins of 2% of the shorter side. Each step has a 10%
	 * gap, at least 2 px. Example: a 600x1000 rect gives mw 12, StepH (1000-12)/8 = 123, PrsvH 12,
	 * ItemH 111, rh 972 and rt = top+14.
	 */
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		Rect rc = mCtrlRectOut;
		final int _rw = rc.width(), _rh = rc.height();
		int mw = Math.round(Math.min(_rw, _rh)*0.02f);
		int rw = _rw-mw*2;
		int rl = rc.left+mw, rr = rl+rw;
		int NumCardsVisible = NumCardsVisible();
		int StepH = (_rh-mw)/NumCardsVisible;
		int PrsvH = Math.max(2, Math.round(StepH*0.1f));
		int ItemH = StepH-PrsvH;
		int rh = StepH*NumCardsVisible-PrsvH;
		int rt = rc.top + (_rh-rh)/2, rb = rt+rh;

		UiSet Grp = UiRoot.FindFast(this, Cmd_CardGrp);
		if (Grp == null)
			Grp = UiRoot.Add(new RectF(rl, rt, rr, rb), this, Cmd_CardGrp);
		// While no drag is active, CardScroll moves 15% of the remaining distance toward
		// CardTarget each draw and snaps when within 0.01 cards.
		if (mView.Scroll_IsDoing() == false)
		{
			float Delta = CardTarget - CardScroll;
			if (Math.abs(Delta) < 0.01f)
				CardScroll = CardTarget;
			else
				CardScroll += Delta*0.15f*(1);
		}

		CardStep = StepH;
		Grp.ScrollY = CardScroll * CardStep;

		String Descs[];
		if (Config.IdexBuild == false)
			Descs = PriCfgDescs;
		else
			Descs = CfgDescs;

		if (UiDown != null && UiDown.Ctrl == this)
		{
			int DownCmd = UiDown.CtrlId;
		}
		int FillColorActive = Utils.Lighten(0xffff0000);
		// Clips to the card column plus one gap above and below, so scrolled content does not draw
		// outside it.
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rc.left, Math.max(rc.top, rt-PrsvH), rc.right, Math.min(rb+PrsvH, rc.bottom));
		p.setTextSize(Math.min(rw/20f, ItemH*0.8f));
		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// Overrides the shared button text size cap for this screen; it is restored after drawing.
		ACtrlUtil.mButtonMaxTextSize = ACtrlUtil.UiButtonMaxTextSize;
		for (int i=0;i<mNumCards;i++)
		{
			int it = rt+StepH*i, ib = it+ItemH;
			int Cmd = Cmd_Card0+i;
			// This loop draws only setting rows; commands from Cmd_Layout up belong to the layout
			// editor drawn below in the remaining three slots.
			if (Cmd >= Cmd_Layout)
				break;
			if (Grp.FindFast(this, Cmd) == null)
				Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
			it += Grp.ScrollY;
			ib += Grp.ScrollY;
			// Rows lying wholly outside rt..rb after scrolling are not drawn, but their hit rects
			// stay registered.
			if (!(it<rb&&ib>rt))
				continue;
			int FillColor = SelectedColor(ACtrlUtil.ButtonFlatColor, FillColorActive, Cmd);
			ACtrlUtil.Button(c, p, rl, it, rr, ib, null, Ctrl_IsUi(UiDown, this, Cmd, true)?1:0, FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
			p.setColor(0xff<<24);
			// The description is centered in the left 70% of the row and the value in the right
			// 30%.
			int spl = Math.round(rl+(rr-rl)*0.7f);
			Utils.DrawTextSingle(c, (rl+spl)*0.5f, (it+ib)*0.5f, Gravity.CENTER, Descs[i], p);
			String ValStr;
			if (Config.IdexBuild == false)
			{
				switch (Cmd)
				{
					case Cmd_PriSnd:
						ValStr = PriSndStrs[mConf.mPriSnd];
						break;
					case Cmd_PriMod:
						ValStr = PriModStrs[mConf.mPriMod];
						break;
					case Cmd_PriNch:
						ValStr = PriNchStrs[mConf.mPriNch-1];
						break;
					default:
						ValStr = "Touch";
						break;
				}
			}
			else
			{
				switch (Cmd)
				{
					case Cmd_ExerThresHiExcBegNoti:
					case Cmd_ExerThresHiExcEndNoti:
					case Cmd_ExerThresLoExcBegNoti:
					case Cmd_ExerThresLoExcEndNoti:
					{
						int iNoti = Cmd-Cmd_ExerThresHiExcBegNoti;
						ValStr = NotiNames[mConf.mNotiVals[iNoti]];
						break;
					}
					case Cmd_Import:
						ValStr = "Touch";
						break;
					case Cmd_NumEmg:
					case Cmd_NumMon:
					case Cmd_NumPux:
					{
						int iDev = Cmd-Cmd_NumEmg;
						ValStr = DevNumStrs[mConf.mNumChns[iDev]];
						break;
					}
					case Cmd_EmgRmsExScale:
					{
						// The cached text is rebuilt whenever Check returns false for the current
						// value.
						if (uEmgRmsExScale.Check(AConfData.mEmgRmsExScale) == false)
							uEmgRmsExScale.Text(""+AConfData.mEmgRmsExScale);
						ValStr = uEmgRmsExScale.Text();
						break;
					}
					case Cmd_EmgRmsWinSize:
					{
						if (uEmgRmsWinSize.Check(AConfData.mEmgRmsWinSize) == false)
							uEmgRmsWinSize.Text(""+AConfData.mEmgRmsWinSize);
						ValStr = uEmgRmsWinSize.Text();
						break;
					}
					case Cmd_EmgMvicForeSecs:
						ValStr = EmgSecStrs[AConfData.mEmgMvicForeSecs];
						break;
					case Cmd_EmgMvicBackSecs:
						ValStr = EmgSecStrs[AConfData.mEmgMvicBackSecs];
						break;
					case Cmd_EmgMvicBodySecs:
						ValStr = EmgSecStrs[AConfData.mEmgMvicBodySecs];
						break;
					case Cmd_LReset:
						ValStr = "Touch";
						break;
					default:
						ValStr = "Touch";
						break;
				}
			}
			if (ValStr != null)
				Utils.DrawTextSingle(c, (spl+rr)*0.5f, (it+ib)*0.5f, Gravity.CENTER, ValStr, p);
		}
		if (HasLayout)
		{
			if (mLayoutVer == 3)
			{
				long NowMs = System.currentTimeMillis();
				// The layout area starts at row 14, below the setting rows, and is three rows
				// tall. It is split into three panels with PrsvH gaps, and the cell gap is 5% of
				// the smaller of the layout height and the regular panel width.
				int LayT = rt + StepH*14, LayH = StepH*3-PrsvH, LayB = LayT+LayH;
				int RegularPanW = ((rr-rl)+PrsvH)/3-PrsvH;
				int CellGap = Math.min(Math.round(LayH*0.05f), (int)Math.round(RegularPanW*0.05f));
				for (int iPane=0, NextPanL=rl;iPane < 3;iPane++)
				{
					int PanL = NextPanL;
					NextPanL = rl + Utils.StepWithGap(rr-rl, PrsvH, iPane+1, 3, false);
					int PanR = NextPanL-PrsvH;
					// Each pane root gets FragTree pane+4 (binary 100, 101, 110), which puts the
					// pane into the top bits for LV3_FindFragInTree.
					mLV3Frags[iPane].Draw(c, p, PanL, LayT, PanR, LayB, CellGap, iPane+4, this, Grp, UiDown);
				}
			}
			else if (mLayoutVer == 2)
			{
				long NowMs = System.currentTimeMillis();
				int LayT = rt + StepH*14, LayH = StepH*3-PrsvH, LayB = LayT+LayH;
				int RegularPanW = ((rr-rl)+PrsvH)/3-PrsvH;
				int CellGap = Math.min(Math.round(LayH*0.05f), (int)Math.round(RegularPanW*0.05f));
				for (int P=0, NextPanL=rl;P < 3;P++)
				{
					int PanL = NextPanL;
					NextPanL = rl + Utils.StepWithGap(rr-rl, PrsvH, P+1, 3, false);
					int PanR = NextPanL-PrsvH;
					int Cap = mConf.mPanelCaps[P];
					final int PanDev = mConf.mPanelDevs[P];
					// Each version 2 panel is a Cap by Cap grid with cell index Row*Cap+Col and
					// command Cmd_Layout+P*16+index, so a Cap of up to 4 fits the 16 slots.
					for (int Row=0, NextRowT=LayT;Row < Cap;Row++)
					{
						int RowT = NextRowT;
						NextRowT = LayT + Utils.StepWithGap(LayH, CellGap, Row+1, Cap, false);
						int RowB = NextRowT - CellGap;
						for (int Col=0, NextColL=PanL;Col < Cap;Col++)
						{
							int ColL = NextColL;
							NextColL = PanL + Utils.StepWithGap(PanR-PanL, CellGap, Col+1, Cap, false);
							int ColR = NextColL - CellGap;
							int PIndex = Row*Cap+Col;
							int Cmd = Cmd_Layout+P*16+PIndex;
							int Idd;
							Idd = mConf.mPanelMats[P][PIndex];
							if (Grp.FindFast(this, Cmd) == null)
								Grp.Add(new RectF(ColL, RowT, ColR, RowB), this, Cmd);
							// The label is rebuilt only when the cell's Idd differs from the
							// cached one; the initial -0x7fff fill forces the first build.
							if (_IddMats[P][PIndex] != Idd)
							{
								_IddMats[P][PIndex] = Idd;
								String DevStr;
								if (Idd < 0)
									DevStr = "-";
								else
								{
									int DClass = ADocx.IddClassToDvt(BlueInfo.IddClass(Idd));
									int DIndex = BlueInfo.IddIndex(Idd);
									DevStr = DevNames[DClass]+" "+(DIndex+1);
								}
								_StrMats[P][PIndex] = DevStr;
							}
							int FillColor;
							FillColor = SelectedColor(ACtrlUtil.ButtonFlatColor, FillColorActive, Cmd);
							int TextColor;
							if (mConf.mPanelCons[P][PIndex]!=0&&(int)(NowMs%500)<250)//Make the text blink at periods of 0.5s
								TextColor = 0xffff0000;//Red text
							else
								TextColor = ACtrlUtil.ButtonTextColor;
							ACtrlUtil.Button(c, p, ColL, RowT+Grp.ScrollY, ColR, RowB+Grp.ScrollY, _StrMats[P][PIndex], Ctrl_IsUi(UiDown, this, Cmd, true)?1:0, FillColor, ACtrlUtil.ButtonShadowColor, TextColor);
						}
					}
				}
			}
		}
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		c.restore();
		// The scroll bar sits on the right edge, 2% of the width and at least 2 px wide. It is
		// drawn at -CardScroll because scroll values are negative.
		mScrollAlpha = mView.Scroll_AnimateAlpha(this, mScrollAlpha);
		if (mScrollAlpha > 0)
		{
			int st = rt, sb = rb, sr = rr, sl = sr-Math.max(Math.max(2, Math.round(rw*0.02f)), Math.round(rw*0.02f));
			float sa = Utils.AddTransition(Utils.Transition.DECELERATE, Math.min(1, mScrollAlpha));
			ACtrlUtil.VScrollBar_Draw(c, p, sl, st, sr, sb, mNumCards, NumCardsVisible, -CardScroll, sa);
		}
	}


}
