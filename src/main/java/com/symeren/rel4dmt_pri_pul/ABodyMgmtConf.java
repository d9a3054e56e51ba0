/*
 * Implements the settings screen as a vertically scrolling stack of card buttons drawn on a
 * canvas, with an editable panel layout in its last three card slots. OnCommand stores the tapped
 * card in mSelectCmd and either changes a setting at once or opens a dialog. The dialog callbacks
 * read mSelectCmd back, write the shared AConfData and call OnConfChange, which recounts the cards
 * and saves. OnTouch and OnScroll turn drags into an integer card target that OnDraw eases toward
 * on each frame. In layout version 3, each pane is a binary tree of LFrag nodes, addressed by a
 * bit path and kept as JSON in its own file.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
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
	 * Layout cards exist only in the multi-module build, and both OnConfChange and OnDraw test
	 * this flag.
	 */
	static final boolean HasLayout = Config.IdexBuild;
	/**
	 * Number of layout panes. They sit side by side and together span three card heights at the
	 * end of the list.
	 */
	private static final int mNumPanelCards = 3;
	/**
	 * Command ids double as card ids: card i gets Cmd_Card0 + i, so Cmd - Cmd_Card0 indexes
	 * CfgDescs. The Pri ids reuse 100 to 102 for the fixed-module build, where they are the only
	 * cards. Ids from Cmd_Layout upward belong to layout cells: version 2 uses Cmd_Layout +
	 * panel*16 + cell, and version 3 uses Cmd_Layout + the fragment's bit path.
	 */
	static final int Cmd_PriSnd=100, Cmd_PriMod=101, Cmd_PriNch=102, Cmd_CardGrp = 0, Cmd_Card0 = 100,
		Cmd_ExerThresHiExcBegNoti = Cmd_Card0 + 0,
		Cmd_ExerThresHiExcEndNoti = Cmd_Card0 + 1,
		Cmd_ExerThresLoExcBegNoti = Cmd_Card0 + 2,
		Cmd_ExerThresLoExcEndNoti = Cmd_Card0 + 3,
		Cmd_Import = Cmd_Card0 + 4,
		Cmd_NumEmg = Cmd_Card0 + 5, Cmd_NumMon = Cmd_Card0 + 6, Cmd_NumPux = Cmd_Card0 + 7,
		Cmd_EmgRmsExScale = Cmd_Card0 + 8, Cmd_EmgRmsWinSize = Cmd_Card0 + 9,
		Cmd_EmgMvicForeSecs = Cmd_Card0 + 10, Cmd_EmgMvicBackSecs = Cmd_Card0 + 11,
			Cmd_EmgMvicBodySecs = Cmd_Card0 + 12,
		Cmd_LReset = Cmd_Card0 + 13,
		Cmd_Layout = Cmd_Card0 + 14;
	
	/**
	 * Indexed by the mConf.mNotiVals entries, which OnCommand cycles through 0..3.
	 */
	static final String[] NotiNames = new String[]{"None", "Sound", "Vib.", "Sound+Vib."};
	/**
	 * The index is the device type used throughout: 0 is 2EM, 1 is ROM and 2 is A2P/PUL. It also
	 * indexes mConf.mNumChns.
	 */
	static final String[] DevNames = new String[]{"2EM", "ROM", "A2P/PUL"};
	/**
	 * Indexed directly by a stored channel count when a count card is drawn.
	 */
	static final String[] DevNumStrs = new String[]{ ///< 0~16: Maximum device number per module
		"0", "1",  "2",  "3",  "4",  "5",  "6",  "7",  "8",
		"9", "10", "11", "12", "13", "14", "15", "16"};
	/**
	 * Indexed by the MVIC seconds values; the select dialog in OnCommand offers only 0 to 10.
	 */
	static final String[] EmgSecStrs = new String[]{
		"0s", "1s",  "2s",  "3s",  "4s",  "5s",  "6s",  "7s",  "8s",
		"9s", "10s", "11s", "12s", "13s", "14s", "15s", "16s"};
	/**
	 * OnDraw picks entry i for card i. No entry is needed for Cmd_Layout, because the card loop
	 * stops at the first layout slot.
	 */
	static final String[] CfgDescs = new String[]{ ///< Note: same order as <Cmd_ExerThresHiExcBegNoti, Cmd_NumPux>
		"Exer. exceed upper bound:", //0: Cmd_ExerThresHiExcBegNoti
		"Exer. finish upper bound:", //1: Cmd_ExerThresHiExcEndNoti
		"Exer. exceed lower bound:", //2: Cmd_ExerThresLoExcBegNoti
		"Exer. finish lower bound:", //3: Cmd_ExerThresLoExcEndNoti
		"Import measurement data:", //4: Cmd_Import
		"2EM Channel count:", //5: Cmd_NumEmg
		"ROM Channel count:", //6: Cmd_NumMon
		"A2P/PUL Channel count:", //7: Cmd_NumPux
		//-- 2EM config
		"2EM RMS: Unit scale:", //8: Cmd_EmgRmsExScale
		"2EM RMS: Window size:", //9: Cmd_EmgRmsWinSize
		"2EM MVIC exclude fore:", //10: Cmd_EmgMvicForeSecs
		"2EM MVIC exclude rear:", //11: Cmd_EmgMvicBackSecs
		"2EM MVIC evaluation:", //12: Cmd_EmgMvicBodySecs
		//-- Layout
		"Reset layout:", //13: Cmd_LReset
		};
	/**
	 * Used in place of CfgDescs in the fixed-module build, with one label per Pri card.
	 */
	static final String[] PriCfgDescs = new String[]{ ///< Note: same order as <Cmd_PriSnd, Cmd_PriNch>
		"Sound:", //0
		"Program:", //1
		"Module count:", //2
		};
	static final String[] PriSndStrs = new String[]{
		"OFF", "ON",
		};
	/**
	 * Cycled by the Cmd_PriMod card; mConf.mPriMod indexes it.
	 */
	static final String[] PriModStrs = new String[]{
		"2EM", "ROM", "A2P", "PUL",
		};
	/**
	 * mConf.mPriNch holds 1 or 2, so OnDraw reads index mPriNch - 1.
	 */
	static final String[] PriNchStrs = new String[]{
		"1", "2",
		};
	/**
	 * Selects the layout scheme: 2 is a fixed grid per panel kept in mConf, and 3 is the LFrag
	 * trees. Any other value skips both branches wherever it is tested.
	 */
	static int mLayoutVer = 3;
	
	/**
	 * Total card slots, layout slots included. OnConfChange sets it, and it is used to clamp
	 * scrolling and to size the scroll bar.
	 */
	int mNumCards;
	/**
	 * Current scroll position in card units, zero or negative: -2.5 means the list is moved up by
	 * two and a half cards.
	 */
	private float CardScroll;
	static final int ScrollNumRecents = 3; ///< Increase count for improved speed-precision
	/**
	 * The last few scroll offsets and their times in seconds, oldest first. OnScroll shifts them
	 * and uses them to estimate the fling speed.
	 */
	final float[] ScrollRecentDatas = new float[ScrollNumRecents];
	final float[] ScrollRecentTimes = new float[ScrollNumRecents];
	/**
	 * Pixel height of one card slot including its separator. It is refreshed in each OnDraw and
	 * converts between pixels and card units.
	 */
	private float CardStep;
	/**
	 * Snap target, in the same negated card units as CardScroll. CardTargetBefore keeps the value
	 * from touch-down, so OnScroll can tell how far the drag moved the list.
	 */
	int CardTarget, CardTargetBefore;
	
	private final String[] _LayStrs = new String[16];
	private final int[] _LayDevs = new int[16];
	private final int[] _LayChns = new int[16];
	/**
	 * Version 2 per-cell caches: _IddMats holds the id that _StrMats was built from, so a cell
	 * label is rebuilt only when mConf.mPanelMats changes. OnCreate fills _IddMats with -32767 so
	 * the first draw always builds the labels.
	 */
	private final String[][] _StrMats = new String[3][16];
	private final int[][] _IddMats = new int[3][16];
	
	/**
	 * Last tapped command, read back by dialog callbacks to know which setting a choice belongs
	 * to, and by SelectedColor for the tap highlight. mSelectTime is the tap time in ms; 0 turns
	 * the highlight off.
	 */
	int mSelectCmd = -1;
	long mSelectTime;
	
	AViewIdex mView;
	final AConfData mConf;
	
	/**
	 * Version 3 layout trees are written to their own JSON file, separate from mConf.Save().
	 */
	private final File mLV3FragLayoutFile = ADocx.GetSaveFile("LV3FragLayoutFile.json");
	/**
	 * Scroll-bar opacity. OnChangeLayout resets it to 1, and OnDraw lets mView animate it.
	 */
	private float mScrollAlpha = 1;
	
	/**
	 * One LFrag tree root per pane, shared with mConf.mLV3Frags. It stays null until LV3_Load or
	 * LV3_Reset runs.
	 */
	private LFrag[] mLV3Frags;
	
	/**
	 * These cache the displayed text of the two free-entry values, so the text is rebuilt only
	 * when a value changes.
	 */
	private final AUiValue uEmgRmsExScale = new AUiValue();
	private final AUiValue uEmgRmsWinSize = new AUiValue();
	
	/**
	 * Takes its AConfData reference from the view, so settings changed here land in the object the
	 * view holds.
	 */
	ABodyMgmtConf(MainActivity _Activity, AViewIdex _View)
	{
		super(_Activity, -1);
		mView = _View;
		mConf = mView.mConf;
	}
	
	/**
	 * Runs only on the first creation: it counts cards without saving, then prepares layout state
	 * for the active version. OnConfChange runs before LV3_Load, so its fragment loop sees null
	 * and is skipped.
	 */
	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		if (FirstCreate) {
			OnConfChange(false);
			if (mLayoutVer == 2) {
				Arrays.fill(_LayDevs, -1);
				Arrays.fill(_LayChns, -1);
				for (int[] _IddMat : _IddMats) {
					Arrays.fill(_IddMat, -32767);
				}
			} else if (mLayoutVer == 3) {
				LV3_Load();
			}
		}
	}
	
	/**
	 * Passes on the base result but reports false on the first layout. On later layouts
	 * OnChangeLayout re-clamps CardTarget, because the number of visible cards depends on
	 * orientation.
	 */
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		boolean Result = super.OnLayoutBegin(FirstLayout) && !FirstLayout;
		if (Result) {
			OnChangeLayout();
		}
		return Result;
	}
	
	/**
	 * The central step after any setting change: it refreshes cached labels, optionally saves, and
	 * recounts the cards. With SaveNow true in version 3, the fragment file is written before
	 * mConf.Save().
	 */
	private void OnConfChange(boolean SaveNow)
	{
		if (mLayoutVer == 3) {
			// Button labels embed device names that depend on mConf, so every cached label in
			// every tree is cleared.
			if (mLV3Frags != null) {
				for (LFrag f : mLV3Frags) {
					f.InvalidateButtonText(true);
				}
			}
			if (SaveNow) {
				LV3_Save();
			}
		} else if (mLayoutVer == 2) {
			// Version 2 rebuilds the panel grids from mConf and then runs the conflict check,
			// before the card count below.
			mConf.V2_LayoutPanels();
			mConf.V2_CheckLayoutConflicts();
		}
		if (SaveNow)
			mConf.Save();
		if (!Config.IdexBuild) { ///< Note: fixed module - no Import, no Notifications, no Module count-s
			if (Config.PrivHealRomOnly) { ///< Note: ROM only
				mNumCards = 1;
			} else {
				mNumCards = mNumPanelCards;
			}
		} else {
			// Example: 14 setting cards (Cmd_Layout - Cmd_Card0) plus 3 layout slots gives 17.
			// Without layout, the reset card and the three layout slots are removed, leaving 13.
			mNumCards = Cmd_Layout - Cmd_Card0 + mNumPanelCards;
			if (!HasLayout) {
				mNumCards -= 4;
			}
		}
		Ctrl_InvalidateCommands();
	}
	
	/**
	 * Extracts each entry of ZInFile under OutDir. It returns the number of files written, or -1
	 * after any exception. Directory entries create folders but are not counted, and files written
	 * before a failure stay in place.
	 */
	private int DoImportZipFile(File ZInFile, File OutDir)
	{
		int NumImported;
		ZipInputStream zis = null;
		FileOutputStream os = null;
		try {
			NumImported = 0;
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(ZInFile)));
			byte[] buffer = new byte[1024];
			while (true) {
				ZipEntry ze = zis.getNextEntry();
				if (ze == null)
					break;
				String Name = ze.getName();
				// Canonical paths resolve any '..' in the entry name. The trailing separator keeps
				// out a sibling folder whose name merely begins with OutDir's name.
				if (!new File(OutDir, Name).getCanonicalPath().startsWith(OutDir.getCanonicalPath() + File.separator)) {
					continue; // skip entries that would be written outside OutDir
				}
				if (ze.isDirectory()) {
					File SubDir = new File(OutDir, Name);
					SubDir.mkdirs();
				} else {
					//file
					File OutFile = new File(OutDir, Name);
					// Parent folders are created here too, because a file entry can come without a
					// separate entry for its folder.
					File OutFileParent = OutFile.getParentFile();
					OutFileParent.mkdirs();
					os = new FileOutputStream(OutFile);
					while (true) {
						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// current entry.
						int count = zis.read(buffer);
						if (count == -1)
							break;
						os.write(buffer, 0, count);
					}
					// Streams are set to null after a normal close, so the finally block closes
					// only what an exception left open.
					os.close(); os = null;
					NumImported++;
					zis.closeEntry();
				}
			}
			zis.close(); zis = null;
		} catch (Exception e) {
			TLog.logException(e);
			NumImported = -1;
		} finally {
			Utils.ForceClose(os);
			Utils.ForceClose(zis);
		}
		return NumImported;
	}
	
	/**
	 * Shows one level of a folder browser: '../' when there is a parent to return to, then
	 * subfolders with a trailing slash, then .zip files matched case-insensitively. Ancestors is
	 * one list shared across levels; it is pushed on entering a folder and popped on '../'.
	 */
	private void DoSelectZipFile(final File Dir, final ArrayList<File> Ancestors)
	{
		final ArrayList<String> Items = new ArrayList<>();
		if (Ancestors.size() > 0)
			Items.add("../");
		File[] Files = Dir.listFiles();
		// listFiles gives null for a folder it cannot read. Treating that as empty leads to the
		// toast below when there is also no parent entry.
		if (Files == null)
			Files = new File[0];
		for (File d : Files) {
			if (d.isDirectory()) {
				Items.add(d.getName() + "/");
			}
		}
		for (File f : Files) {
			if (f.isFile() && f.getName().toLowerCase().endsWith(".zip")) {
				Items.add(f.getName());
			}
		}
		if (Items.size() == 0) {
			AToast.Show("Check external storage mount status");
		} else {
			mActivity.SelectDialog("Select files to import...", Items, 1, new SelectDialog.OnSelectListener() {
				@Override public void onSelect(int Index, String Item)
				{
					// A slash marks a folder entry, since names returned by listFiles contain
					// none.
					String s = Item.trim();
					int Slash = s.indexOf('/');
					if (Slash >= 0) {
						s = s.substring(0, Slash).trim();
						if (s.equals("..")) {
							int iParent = Ancestors.size() - 1;
							File Parent = Ancestors.get(iParent);
							Ancestors.remove(iParent);
							DoSelectZipFile(Parent, Ancestors);
						} else {
							Ancestors.add(Dir);
							DoSelectZipFile(new File(Dir, s), Ancestors);
						}
					} else {
						// Runs under the render lock, so drawing waits while the user is cleared
						// and the save folder is overwritten.
						synchronized (mWindow.mRenderLocker) {
							File ZInFile = new File(Dir, s);
							File OutDir = ADocx.GetSaveDirectory();
							
							// The current user is cleared and listeners are notified before
							// extraction, then notified again afterwards. On success or failure
							// alike, the user has to log in again.
							ADocx.UserPath = null;
							ADocx.UserInfo = null;
							mView.BroadcastUserChange(true, true);
							
							int NumImported = DoImportZipFile(ZInFile, OutDir);
							if (NumImported >= 0) {
								AToast.Show(NumImported + " files imported.\r\nPlease log-in again.");
							} else {
								AToast.Show("Failed to import contents.\r\nPlease log-in again.");
							}
							
							mView.BroadcastUserChange(false, true);
						}
					}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
	}
	
	/**
	 * Applies text typed for the two free-entry values. Text that does not parse leaves the value
	 * unchanged and skips the save.
	 */
	@Override void PopupEditDialog_OnSelect(String Text)
	{
		switch (mSelectCmd) {
		case Cmd_EmgRmsExScale:
			try {
				AConfData.mEmgRmsExScale = Float.parseFloat(Text.trim());
			} catch (NumberFormatException e) {
				break;
			}
			OnConfChange(true);
			break;
		
		case Cmd_EmgRmsWinSize:
			try {
				// The window size is kept at 1 or more, so input 0 or -5 stores 1.
				AConfData.mEmgRmsWinSize = Math.max(1, Integer.parseInt(Text.trim()));
			} catch (NumberFormatException e) {
				break;
			}
			OnConfChange(true);
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Handles the list dialogs opened by OnCommand, using mSelectCmd to tell which card opened
	 * them. The checks run in this order: count cards, version 2 reset and cells, then version 3
	 * fragments and the MVIC seconds cards.
	 */
	@Override void PopupSelectDialog_OnSelect(int ListIndex, String ListItem)
	{
		if (mSelectCmd >= Cmd_NumEmg && mSelectCmd <= Cmd_NumPux) {
			// The list starts at "0", so the chosen index is the channel count itself.
			int iDev = mSelectCmd - Cmd_NumEmg;
			mConf.mNumChns[iDev] = ListIndex;
			OnConfChange(true);
		} else
		if (mLayoutVer == 2 && mSelectCmd == Cmd_LReset) {
			// Index 0 is "row major" and index 1 is "column major".
			mConf.V2_ResetLayout(ListIndex == 0);
			OnConfChange(true);
		} else if (mLayoutVer == 2 && mSelectCmd >= Cmd_Layout && mSelectCmd < Cmd_Layout + mNumPanelCards * 16) { ///< sub layout
			// Example: mSelectCmd = Cmd_Layout + 37 gives panel 2, cell 5.
			int P = (mSelectCmd - Cmd_Layout) / 16;
			int IndexInPanel = (mSelectCmd - Cmd_Layout) % 16;
			V2_OnSelectDevType(P, IndexInPanel, ListIndex);
		} else {
			if (mLayoutVer == 3 && mSelectCmd >= Cmd_Layout) {
				// FragTree is the fragment's bit path, so the id leads back to the same node as
				// long as the tree shape has not changed since the tap.
				int FragTree = mSelectCmd - Cmd_Layout;
				LFrag Frag = LV3_FindFragInTree(FragTree);
				V3_OnSelectJobType(FragTree, Frag, ListIndex);
			}
			switch (mSelectCmd) {
			// The list offers 0s to 10s, so the index is the number of seconds.
			case Cmd_EmgMvicForeSecs:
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
				break;
			}
		}
	}
	
	/**
	 * Each tap on this control stores the command and time for the highlight and for later dialog
	 * callbacks. Toggle-style settings change at once and save; the others open a dialog whose
	 * choice arrives in PopupSelectDialog_OnSelect or PopupEditDialog_OnSelect.
	 */
	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if (Ctrl == this) {
			mSelectCmd = CtrlId;
			mSelectTime = System.currentTimeMillis();
			if (!Config.IdexBuild) { ///< Note: fixed module - no Import, no Notifications, no Module count-s
				switch (CtrlId) {
				case Cmd_PriSnd:
					// Alternates between OFF and ON.
					mConf.mPriSnd = (mConf.mPriSnd + 1) % PriSndStrs.length;
					OnConfChange(true);
					break;
				case Cmd_PriMod:
					if (Config.PriModFix < 0) { ///< Note: only if the module is not pinned
						// Changing the program clears the view's per-mode layout flags and saves,
						// then pushes the new value to AIdex.
						mConf.mPriMod = (mConf.mPriMod + 1) % PriModStrs.length;
						Arrays.fill(mView.mLayoutModified, false);
						OnConfChange(true);
						AIdex.PriMod = mConf.mPriMod;
						AIdex.OnPriModChange();
					}
					break;
				case Cmd_PriNch:
					// Toggles between 1 and 2 modules and resets every device's channel count to
					// 2.
					mConf.mPriNch = (mConf.mPriNch == 1) ? 2 : 1;
					Arrays.fill(mConf.mNumChns, 2);
					OnConfChange(true);
					AIdex.PriNch = mConf.mPriNch;
					break;
				}
			} else {
				if (CtrlId >= Cmd_ExerThresHiExcBegNoti && CtrlId <= Cmd_ExerThresLoExcEndNoti) {
					int iNoti = CtrlId - Cmd_ExerThresHiExcBegNoti;
					// Cycles None, Sound, Vib. and Sound+Vib., then back to None.
					mConf.mNotiVals[iNoti] = (mConf.mNotiVals[iNoti] + 1) % NotiNames.length;
					OnConfChange(true);
				} else if (CtrlId == Cmd_Import) {
				// import...
					ArrayList<File> Ancestors = new ArrayList<>();
					// Browsing starts at external storage with no parents, so the first level
					// shows no '../'.
					DoSelectZipFile(Environment.getExternalStorageDirectory(), Ancestors);
				} else if (CtrlId >= Cmd_NumEmg && CtrlId <= Cmd_NumPux) {
					int iDev = CtrlId - Cmd_NumEmg;
					ArrayList<String> Items = new ArrayList<>();
					final int MaxNumDevs;
					if (iDev == 0) {
						// Offers counts 0 to 8 for 2EM and ROM, and 0 to 6 for A2P/PUL; each list
						// has one more item than its maximum.
						MaxNumDevs = Math.min(16, 8);
					} else if (iDev == 1) {
						MaxNumDevs = Math.min(16, 8);
					} else {
						MaxNumDevs = Math.min(16, 6);
					}
					for (int i = 0; i <= MaxNumDevs; i ++) {
						Items.add(String.valueOf(i));
					}
					PopupSelectDialog(DevNames[iDev] + " count select...", Items);
				} else if (CtrlId == Cmd_EmgRmsExScale) {
					PopupEditDialog("2EM RMS: Unit scale...", "Input:", String.valueOf(AConfData.mEmgRmsExScale), true);
				} else if (CtrlId == Cmd_EmgRmsWinSize) {
					PopupEditDialog("2EM RMS: Window size...", "Input:", String.valueOf(AConfData.mEmgRmsWinSize), true);
				} else if (CtrlId == Cmd_EmgMvicForeSecs || CtrlId == Cmd_EmgMvicBackSecs || CtrlId == Cmd_EmgMvicBodySecs) {
					ArrayList<String> SecsItems = new ArrayList<>();
					for (int i = 0; i <= 10; i++) {
						SecsItems.add(i + "s");
					}
					final String DlgHead;
					if (CtrlId == Cmd_EmgMvicForeSecs) {
						DlgHead = "2EM MVIC exclude fore seconds...";
					} else if (CtrlId == Cmd_EmgMvicBackSecs) {
						DlgHead = "2EM MVIC exclude rear seconds...";
					} else {
						DlgHead = "2EM MVIC evaluation seconds...";
					}
					PopupSelectDialog(DlgHead, SecsItems);
				} else if (CtrlId == Cmd_LReset) {
					if (mLayoutVer == 2) {
						ArrayList<String> Items = new ArrayList<>();
						Items.add("row major");
						Items.add("column major");
						PopupSelectDialog("Layout arrange method...", Items);
					} else if (mLayoutVer == 3) {
						// The version 3 reset happens at once, without a dialog: every pane
						// becomes one empty leaf and the file is rewritten.
						LV3_Reset();
						V3_OnFragLayoutChange();
					}
				} else if (mLayoutVer == 2 && CtrlId >= Cmd_Layout && CtrlId < Cmd_Layout + mNumPanelCards * 16) { ///< sub layout
					int P = (CtrlId - Cmd_Layout) / 16;
					int IndexInPanel = (CtrlId - Cmd_Layout) % 16;
					// Offers the three device names and then "None". Index 3 falls outside 0..2,
					// so V2_OnSelectDevType clears the cell for it.
					ArrayList<String> Items = new ArrayList<>();
					Collections.addAll(Items, DevNames);
					Items.add("None");
					PopupSelectDialog("Device select...", Items);
				} else if (mLayoutVer == 3 && CtrlId >= Cmd_Layout) {
					int FragTree = CtrlId - Cmd_Layout;
					LFrag Frag = LV3_FindFragInTree(FragTree);
					// The items depend on whether the fragment has a parent; V3_OnSelectJobType
					// rebuilds the same numbering from the same test.
					ArrayList<String> Items = new ArrayList<>();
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
			return true;
		}
		return super.OnCommand(Ctrl, CtrlId);
	}
	
	/**
	 * Every structural or mapping change to a version 3 tree goes through here: the command table
	 * is refreshed, then the fragment file is written.
	 */
	private void V3_OnFragLayoutChange()
	{
		Ctrl_InvalidateCommands();
		LV3_Save();
	}
	
	/**
	 * Maps a menu index back to a job. For a root fragment the menu is Module select, Prefer view,
	 * Panel split, so JobPanExc is -1 and JobPanDiv is 2. With a parent, exchange is 2, split is 3
	 * and delete is 4.
	 */
	private void V3_OnSelectJobType(final int FragTree, final LFrag Frag, final int JobType)
	{
		int JobIdFinder = 0, JobPanEmp = JobIdFinder++, JobPfVSel = JobIdFinder++, JobPanExc = (Frag.Super != null) ? (JobIdFinder++) : -1, JobPanDiv = JobIdFinder++, JobPanDel = JobIdFinder++;
		if (JobType == JobPanEmp) {
			ArrayList<String> Items = new ArrayList<>();
			Items.add("Empty");
			Items.add("Data list");
			for (String DevName : DevNames) {
				Items.add(DevName + " module");
			}
			mActivity.SelectDialog("Program select...", Items, 1, new SelectDialog.OnSelectListener() {
				@Override public void onSelect(int Index, String Item)
				{
				synchronized (mWindow.mRenderLocker) {
					V3_OnSelectDevType(FragTree, Frag, Index);
				}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		} else if (JobType == JobPfVSel) {
			ArrayList<String> Items = new ArrayList<>();
			Items.add("Upper (diagram)");
			Items.add("Lower (statistics)");
			mActivity.SelectDialog("Prefer view select...", Items, 1, new SelectDialog.OnSelectListener() {
				@Override public void onSelect(int Index, String Item)
				{
				synchronized (mWindow.mRenderLocker) {
					V3_OnSelectPrfView(FragTree, Frag, Index);
				}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		} else if (JobType == JobPanExc) {
			assert (Frag.Super != null);
			// Exchange swaps this fragment and its sibling inside the parent, so the two halves
			// trade places on screen.
			Frag.Super.SwapMinions();
			V3_OnFragLayoutChange();
		} else if (JobType == JobPanDiv) {
			// Split turns this leaf into two children, and its device moves into the first child.
			Frag.SpawnMinions();
			V3_OnFragLayoutChange();
		} else if (JobType == JobPanDel) {
			// Delete collapses the parent into the sibling, so the pane keeps the other half.
			Frag.DetachFromSuper();
			V3_OnFragLayoutChange();
		}
	}
	
	/**
	 * Index 0 is Empty (-1) and index 1 is Data list (-2). Later indexes pick a device type and
	 * open its channel list.
	 */
	private void V3_OnSelectDevType(final int FragTree, final LFrag Frag, final int _DevType)
	{
		if (_DevType == 0) {
			Frag.MapDevice(-1);
			V3_OnFragLayoutChange();
		} else if (_DevType == 1) {
			Frag.MapDevice(-2);
			V3_OnFragLayoutChange();
		} else {
			final int DevType = _DevType - 2;
			final int MaxNumChnls;
			final int CfgNumChnls;
			if (DevType == 0) {
				MaxNumChnls = Math.min(16, 8);
				CfgNumChnls = mView.mConf.mNumChns[0];
			} else if (DevType == 1) {
				MaxNumChnls = Math.min(16, 8);
				CfgNumChnls = mView.mConf.mNumChns[1];
			} else {
				MaxNumChnls = Math.min(16, 6);
				CfgNumChnls = mView.mConf.mNumChns[2];
			}
			ArrayList<String> Items = new ArrayList<>();
			// Configured channels come first, then virtual ones up to the type's maximum. Example:
			// 2EM with 3 configured lists Channel 1 to 3 and then Virtual 1 to 5; picking Virtual
			// 2 gives index 4.
			for (int i = 0; i < CfgNumChnls; i ++) {
				Items.add("Channel " + (i + 1));
			}
			int VrtNumChnls = MaxNumChnls - CfgNumChnls;
			for (int i = 0; i < VrtNumChnls; i++) { ///< Note: supports virtual channel
				Items.add("Virtual " + (i + 1));
			}
			mActivity.SelectDialog(DevNames[DevType] + " channel...", Items, 1, new SelectDialog.OnSelectListener() {
				@Override public void onSelect(int Index, String Item)
				{
				synchronized (mWindow.mRenderLocker) {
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
	 * Turns a type and channel into a device id using a base per type: 2EM 256, ROM 0, A2P/PUL
	 * 768. Example: 2EM index 4 gives 260. Virtual channels continue after the configured ones and
	 * so get the next ids.
	 */
	private void V3_OnSelectDevChnl(final int FragTree, final LFrag Frag, int DevType, int DevChnl)
	{
		final int Idd;
		if (DevType == 0) {
			Idd = DevChnl + 256;
		} else if (DevType == 1) {
			Idd = DevChnl + 0;
		} else {
			Idd = DevChnl + 768;
		}
		// MapDevice with a nonnegative id also drops any children, which makes the fragment a
		// leaf.
		Frag.MapDevice(Idd);
		V3_OnFragLayoutChange();
	}
	
	/**
	 * Version 2 cell assignment: an index outside 0..2 (the "None" entry) clears the cell to -1,
	 * and a type with no channels configured only shows a hint.
	 */
	private void V2_OnSelectDevType(final int P, final int IndexInPanel, final int DevType)
	{
		if (DevType < 0 || DevType >= 3) {
			mConf.mPanelMats[P][IndexInPanel] = -1;
			OnConfChange(true);
		} else if (mConf.mNumChns[DevType] <= 0) {
			AToast.Show("Set the channel count first.");
		} else {
			ArrayList<String> Items = new ArrayList<>();
			for (int i = 0; i < (mConf.mNumChns[DevType]); i++) {
				Items.add("Channel " + (i + 1));
			}
			mActivity.SelectDialog(DevNames[DevType] + " channel select...", Items, 1, new SelectDialog.OnSelectListener() {
				@Override public void onSelect(int Index, String Item)
				{
				synchronized (mWindow.mRenderLocker) {
					V2_OnSelectDevChnl(P, IndexInPanel, DevType, Index);
				}
				}
			}, mActivity.SelectDialogOnCancelDummy);
		}
		
	}
	
	/**
	 * Uses the same id scheme as V3_OnSelectDevChnl, but only configured channels are offered
	 * here.
	 */
	private void V2_OnSelectDevChnl(int P, int IndexInPanel, int DevType, int DevChnl)
	{
		int Idd;
		if (DevType == 0) {
			Idd = DevChnl + 256;
		} else if (DevType == 1) {
			Idd = DevChnl + 0;
		} else {
			Idd = DevChnl + 768;
		}
		mConf.mPanelMats[P][IndexInPanel] = Idd;
		OnConfChange(true);
	}
	
	/**
	 * Claims every touch while mView lets this control scroll. On touch-down over the card group
	 * or any card, the position is synced to CardTarget and the history is filled with the current
	 * offset, so the first speed estimate starts at zero. Up and cancel end the scroll; moves
	 * drive it.
	 */
	@Override boolean OnTouch(SimpleTouch t)
	{
		if (mView.Scroll_IsAvail(this)) {
			UiSet UiRoot = mView.UiRoot;
			UiSet UiDown = mView.UiDown;
			if (t.IsDown()) {
				if (!mView.Scroll_IsReady()) {
					UiSet Group = UiRoot.FindFast(this, 0);
					if (Group != null && UiDown != null && UiDown.Ctrl == this) {
						if (UiDown.CtrlId == 0 || (UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Layout + mNumPanelCards * 16)) { ///< Note: any sub card, but not outer control
							// CardTargetBefore lets OnScroll measure how many cards the drag
							// moved.
							CardTargetBefore = CardTarget;
							CardScroll = CardTarget;
							Group.ScrollY = CardTarget * CardStep;
							Arrays.fill(ScrollRecentDatas, Group.ScrollY);
							Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis() / 1000.0f);
							mView.Scroll_Setup(this, t.X, t.Y, 0, 15 * mWindow.mUiScale, 0, Group.ScrollY, 0, 2, AView.ScrollDirection.Vertical);
						TLog.e("Scroll_Setup()");
						}
					}
				}
			} else if (t.IsUp() || t.IsCancel()) {
				if (t.IsCancel()) {
					TLog.e("Scroll_Cancel()");
					mView.Scroll_Cancel();
				} else {
					TLog.e("Scroll_Finish()");
					mView.Scroll_Finish();
				}
			} else if (t.IsMove()) {
				mView.Scroll_Perform(t.X, t.Y);
			} //move
			return true;
		}
		return false;
	}
	
	/**
	 * Scrolls from other controls go to the base class. For this control, AbsY is converted to
	 * card units on each event; while in progress the newest sample is pushed into the history,
	 * and on finish a snap target is chosen.
	 */
	@Override void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir)
	{
		if (Ctrl != this) {
			super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
		} else {
			UiSet UiRoot = mView.UiRoot;
			UiSet Group = UiRoot.FindFast(this, 0);
			if (Group != null) {
				float UiScale = mWindow.mUiScale;
				CardScroll = AbsY / CardStep;
				float NowSecs = SystemClock.uptimeMillis() / 1000.0f;
				if (State == AView.ScrollState.Progress) {
					for (int i = 1; i < ScrollNumRecents; i++) { ///< Shift the scroll-event history
						ScrollRecentDatas[i - 1] = ScrollRecentDatas[i];
						ScrollRecentTimes[i - 1] = ScrollRecentTimes[i];
					}
					ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;
					ScrollRecentTimes[ScrollNumRecents - 1] = NowSecs;
				}
				if (State == AView.ScrollState.Finish) {
				//Calculate the speed of the finger movement
					float DistSum = 0;
					float TimeSum = 0;
					for (int i = 1; i < ScrollNumRecents; i++) {
						if (NowSecs - ScrollRecentTimes[i] > 0.1f) { ///< Ignore old events
							continue;
						}
						// Speed is the summed distance over the summed time of the recent sample
						// pairs. If the finger paused before lifting, no pair is recent and
						// DistSum stays 0.
						float Dist = ScrollRecentDatas[i] - ScrollRecentDatas[i - 1];
						float Time = ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];
						DistSum = DistSum + Dist;
						TimeSum = TimeSum + Time;
					}
					float ManualScroll = CardScroll - CardTargetBefore;
					// Speed is used only if the drag moved at least three quarters of a card,
					// covered 5 scaled pixels recently and took measurable time. Otherwise the
					// list rounds to the nearest card after a half-card push in the drag
					// direction.
					boolean UseSpeed = Math.abs(ManualScroll) >= 0.75f && Math.abs(DistSum) >= 5 * UiScale && TimeSum >= 0.0001f;
					float OverScrollAmount = UseSpeed ? 0.1f : 0.5f;
					float OverScroll = (DistSum >= 0) ? (OverScrollAmount) : (-OverScrollAmount);
					if (UseSpeed) {
					// over scroll
						float ScrollSpdPerS = DistSum / TimeSum;
						ScrollSpdPerS = ScrollSpdPerS / CardStep;
						// Example: CardScroll -2.3, a speed of -8 cards per second and OverScroll
						// -0.1 give -2.3 - 2 - 0.1 = -4.4, which rounds to -4. Without speed, -2.3
						// - 0.5 = -2.8 rounds to -3.
						CardTarget = Math.round(CardScroll + 0.25f * ScrollSpdPerS + OverScroll);
						TLog.v("Scroll [Ovr]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=" + ScrollSpdPerS + ", OS=" + OverScroll);
					} else {
						CardTarget = Math.round(CardScroll + OverScroll);
						TLog.v("Scroll [Man]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=NONE, OS=" + OverScroll);
					}
					int NumCardsVisible = NumCardsVisible();
					CardTarget = -CardTarget; ///< Note: Draw also uses the negated value
					// The clamp works on the positive index: with 17 cards and 8 visible, the
					// index stays within 0..9.
					if (CardTarget > mNumCards - NumCardsVisible) {
						CardTarget = (mNumCards - NumCardsVisible);
					}
					if (CardTarget < 0) {
						CardTarget = 0;
					}
					CardTarget = -CardTarget; ///< Index(Begin from 0) = -Position(Smaller than 0).
				TLog.e("CardTarget=" + CardTarget);
					// The settled target is stored with the view's layout for the current mode.
					mView.SaveLayout(AIdex.mMode);
				}
			}
		}
	}

	/**
	 * Eight cards fit when the control is at least as tall as it is wide, and four otherwise.
	 */
	private int NumCardsVisible()
	{
		return (mCtrlRect.height() >= mCtrlRect.width()) ? 8 : 4;
	}
	
	/**
	 * Re-clamps CardTarget for the current visible count. With 17 cards, turning to portrait pulls
	 * a target of -12 back to -9. It also resets the scroll bar opacity so the bar shows again.
	 */
	void OnChangeLayout()
	{
		int NumCardsVisible = NumCardsVisible();
		CardTarget = -CardTarget; ///< Note: Draw also uses the negated value
		if (CardTarget > mNumCards - NumCardsVisible) {
			CardTarget = (mNumCards - NumCardsVisible);
		}
		if (CardTarget < 0) {
			CardTarget = 0;
		}
		CardTarget = -CardTarget; ///< Index(Begin from 0) = -Position(Smaller than 0).
		mScrollAlpha = 1;
	}
	
	/**
	 * Tap highlight: for the last tapped command, this returns an opaque blend whose
	 * Utils.LerpColor weight rises from 0 to 255 over two seconds (1000 ms gives 127). After that
	 * mSelectTime is zeroed and every card gets ColorDef.
	 */
	private int SelectedColor(int ColorDef, int ColorEmp, int Cmd)
	{
		if (mSelectTime != 0 && Cmd == mSelectCmd) {
			long Elapsed = System.currentTimeMillis() - mSelectTime;
			if (Elapsed < 2000) {
				int alpha = ((int) Elapsed) * 255 / 2000;
				return 0xff000000 | Utils.LerpColor(ColorEmp, ColorDef, alpha);
			} else {
				mSelectTime = 0;
			}
		}
		return ColorDef;
	}
	
	/**
	 * Lays out the cards from the control size, eases the scroll, draws the setting cards with
	 * their values, then the layout panes and the scroll bar. Hit areas are added once in
	 * unscrolled coordinates, while drawing adds Grp.ScrollY.
	 */
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		Rect rc = mCtrlRectOut;
		int _rw = rc.width(), _rh = rc.height();
		// Example for a 600 by 1000 control in portrait: mw is 12, StepH is (1000-12)/8 = 123,
		// PrsvH is 12, ItemH is 111 and rh is 972, so the list starts 14 px below the top.
		final int mw = Math.round(Math.min(_rw, _rh) * 0.02f);
		final int rw = _rw - mw * 2;
		final int rl = rc.left + mw, rr = rl + rw;
		int NumCardsVisible = NumCardsVisible();
		int StepH = (_rh - mw) / NumCardsVisible; //Separator: mw
		final int PrsvH = Math.max(2, Math.round(StepH * 0.1f)); ///< Note: Separator-line height
		final int ItemH = StepH - PrsvH; ///< Note: Must be more than zero
		final int rh = StepH * NumCardsVisible - PrsvH;
		final int rt = rc.top + (_rh - rh) / 2, rb = rt + rh;
		UiSet Grp = UiRoot.FindFast(this, 0);
		if (Grp == null) {
			Grp = UiRoot.Add(new RectF(rl, rt, rr, rb), this, 0);
		}
		// While no drag is active, the position moves 15% of the remaining distance per frame and
		// snaps once it is within 0.01 of a card.
		if (!mView.Scroll_IsDoing()) {
			float Delta = CardTarget - CardScroll;
			if (Math.abs(Delta) < 0.01f) {
				CardScroll = CardTarget;
			} else {
				CardScroll = CardScroll + 0.15f * (Delta);
			}
		}
		CardStep = StepH;
		Grp.ScrollY = CardScroll * CardStep;
		String[] Descs = null;
		if (!Config.IdexBuild) { ///< Note: fixed module - no Import, no Notifications, no Module count-s
			Descs = PriCfgDescs;
		} else {
			Descs = CfgDescs;
		}
		int CtrlId = -1;
		if (UiDown != null && UiDown.Ctrl == this) {
			CtrlId = UiDown.CtrlId;
		}
		// As an ARGB int this is opaque red. It is the base of the tap highlight and the blink
		// colour of conflicting cells.
		final int cr = -0x10000;
		final int FillColorActive = Utils.Lighten(cr);
		c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc.left, Math.max(rc.top, rt - PrsvH), rc.right, Math.min(rb + PrsvH, rc.bottom)); ///< [Scroll] Allow partial and full scroll on edge
			float TextS = Math.min(rw / 20.0f, ItemH * 0.8f);
			p.setTextSize(TextS);
			// The button text size cap is a shared static, so it is swapped for this draw and
			// restored before returning.
			float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
			ACtrlUtil.mButtonMaxTextSize = ACtrlUtil.UiButtonMaxTextSize;
			for (int i = 0; i < mNumCards; i++) {
				int it = rt + StepH * i, ib = it + ItemH; ///< Note: ib can be larger than will be visible due to partial scroll
				int Cmd = Cmd_Card0 + i;
				// Layout slots get no card hit area; the panes register their own per cell.
				if (Cmd < Cmd_Layout && Grp.FindFast(this, Cmd) == null) {
					Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
				}
				it = (int) (it + Grp.ScrollY);
				ib = (int) (ib + Grp.ScrollY);
				if (it >= rb || ib <= rt) ///< [Scroll] Draw only visible cards
					continue;
				// The first layout slot ends the card loop, and the panes below draw over that
				// area.
				if (Cmd >= Cmd_Layout)
					break;
				int FillColor = SelectedColor(ACtrlUtil.ButtonFlatColor, FillColorActive, Cmd);
				ACtrlUtil.Button(c, p, rl, it, rr, ib, null, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.f : 0.f, FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
				p.setColor(Color.BLACK);
				int spl = Math.round(rl + (rr - rl) * 0.7f);
				Utils.DrawTextSingle(c, (rl + spl) * 0.5f, (it + ib) * 0.5f, Gravity.CENTER, Descs[i], p);
				String ValStr = null;
				if (!Config.IdexBuild) { ///< Note: fixed module - no Import, no Notifications, no Module count-s
					switch (Cmd) {
					case Cmd_PriSnd: ValStr = PriSndStrs[mConf.mPriSnd]; break;
					case Cmd_PriMod: ValStr = PriModStrs[mConf.mPriMod]; break;
					case Cmd_PriNch: ValStr = PriNchStrs[mConf.mPriNch - 1]; break;
					default: ValStr = "Touch"; break;
					}
				} else {
					switch (Cmd) {
					case Cmd_ExerThresHiExcBegNoti:
					case Cmd_ExerThresHiExcEndNoti:
					case Cmd_ExerThresLoExcBegNoti:
					case Cmd_ExerThresLoExcEndNoti:
						int iNoti = Cmd - Cmd_ExerThresHiExcBegNoti;
						ValStr = NotiNames[mConf.mNotiVals[iNoti]];
						break;
					case Cmd_Import:
						ValStr = "Touch";
						break;
					case Cmd_NumEmg:
					case Cmd_NumMon:
					case Cmd_NumPux:
						int iDev = Cmd - Cmd_NumEmg;
						ValStr = DevNumStrs[mConf.mNumChns[iDev]];
						break;
					case Cmd_EmgMvicForeSecs: ValStr = EmgSecStrs[AConfData.mEmgMvicForeSecs]; break;
					case Cmd_EmgMvicBackSecs: ValStr = EmgSecStrs[AConfData.mEmgMvicBackSecs]; break;
					case Cmd_EmgMvicBodySecs: ValStr = EmgSecStrs[AConfData.mEmgMvicBodySecs]; break;
					// The cached text is refreshed whenever Check returns false for the current
					// value.
					case Cmd_EmgRmsExScale: //2EM: Unit scale
						if (!uEmgRmsExScale.Check(AConfData.mEmgRmsExScale)) {
							uEmgRmsExScale.Text(String.valueOf(AConfData.mEmgRmsExScale));
						}
						ValStr = uEmgRmsExScale.Text();
						break;
					case Cmd_EmgRmsWinSize: //2EM: Window size
						if (!uEmgRmsWinSize.Check(AConfData.mEmgRmsWinSize)) {
							uEmgRmsWinSize.Text(String.valueOf(AConfData.mEmgRmsWinSize));
						}
						ValStr = uEmgRmsWinSize.Text();
						break;
					case Cmd_LReset:
						ValStr = "Touch";
						break;
					default:
						ValStr = "Touch";
						break;
					}
				}
				if (ValStr != null) {
					Utils.DrawTextSingle(c, (spl + rr) * 0.5f, (it + ib) * 0.5f, Gravity.CENTER, ValStr, p);
				}
			}
			if (HasLayout) {
				if (mLayoutVer == 3) {
					long NowMs = System.currentTimeMillis();
					// The panes start at the Cmd_Layout slot and span three card heights minus one
					// separator. The gap between cells is 5% of the smaller of pane height and
					// pane width.
					int LayT = rt + StepH * (Cmd_Layout - Cmd_Card0), LayH = StepH * (mNumPanelCards) - PrsvH, LayB = LayT + LayH;
					int RegularPanW = ((rr-rl+PrsvH) / mNumPanelCards) - PrsvH, CellGap = Math.min(Math.round(LayH*0.05f), Math.round(RegularPanW*0.05f));
					int NextPanL = rl;
					for (int Pane = 0; Pane < mNumPanelCards; Pane++) {
						// Each pane's root path is Pane + 4: a leading 1 bit followed by two pane
						// bits, which LV3_FindFragInTree reads back.
						int PanL = NextPanL; NextPanL = rl + Utils.StepWithGap(rr-rl, PrsvH, Pane+1, mNumPanelCards, false); int PanR = NextPanL - PrsvH;
						mLV3Frags[Pane].Draw(c, p, PanL,LayT, PanR,LayB, CellGap,Pane+4, this, Grp, UiDown);
					}
				} else if (mLayoutVer == 2) {
					long NowMs = System.currentTimeMillis();
					int LayT = rt + StepH * (Cmd_Layout - Cmd_Card0), LayH = StepH * (mNumPanelCards) - PrsvH, LayB = LayT + LayH;
					int RegularPanW = ((rr-rl+PrsvH) / mNumPanelCards) - PrsvH, CellGap = Math.min(Math.round(LayH*0.05f), Math.round(RegularPanW*0.05f));
					int _PanR = rl;
					for (int P = 0; P < mNumPanelCards; P++) {
						int PanL = _PanR; _PanR = rl + Utils.StepWithGap(rr-rl, PrsvH, P+1, mNumPanelCards, false); int PanR = _PanR - PrsvH;
						int Cap = mConf.mPanelCaps[P], i1 = mConf.mPanelDevs[P];
						// Each version 2 panel is a Cap by Cap grid, and a cell's id is Cmd_Layout
						// + P*16 + Row*Cap + Col.
						int _RowB = LayT; for (int Row = 0; Row < Cap; Row++) { int RowT = _RowB; _RowB = LayT + Utils.StepWithGap(LayH, CellGap, Row+1, Cap, false); int RowB = _RowB - CellGap;
							int _ColR = PanL; for (int Col = 0; Col < Cap; Col++) { int ColL = _ColR; _ColR = PanL + Utils.StepWithGap(PanR-PanL, CellGap, Col+1, Cap, false); int ColR = _ColR - CellGap;
								int IndexInPanel = Row*Cap+Col, Cmd = Cmd_Layout + P*16 + IndexInPanel, Idd = mConf.mPanelMats[P][IndexInPanel];
								if (Grp.FindFast(this, Cmd) == null) {
									Grp.Add(new RectF(ColL, RowT, ColR, RowB), this, Cmd);
								}
								String DevStr;
								// A label is rebuilt only when the cell's id differs from the
								// cached one.
								if (_IddMats[P][IndexInPanel] != Idd) {
									_IddMats[P][IndexInPanel] = Idd;
									if (Idd < 0)
										DevStr = "-";
									else {
										int DClass = ADocx.IddClassToDvt(BlueInfo.IddClass(Idd));
										int DIndex = BlueInfo.IddIndex(Idd);
									DevStr = DevNames[DClass] + " " + (DIndex + 1);
									}
									_StrMats[P][IndexInPanel] = DevStr;
								}
								int FillColor = SelectedColor(ACtrlUtil.ButtonFlatColor, FillColorActive, Cmd);
								int TextColor;
								// Cells with a nonzero mPanelCons entry blink, showing cr text for
								// the first 250 ms of every 500 ms.
								if (mConf.mPanelCons[P][IndexInPanel] != 0 && (int)(NowMs % 500) < 250)
									TextColor = cr;
								else
									TextColor = ACtrlUtil.ButtonTextColor;
								ACtrlUtil.Button(c, p, ColL, RowT + Grp.ScrollY, ColR, RowB + Grp.ScrollY, _StrMats[P][IndexInPanel], Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.f : 0.f, FillColor, ACtrlUtil.ButtonShadowColor, TextColor);
							} //for Col
						} //for Row
					} //for P
				}
			} //if HasLayout
			ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		c.restore(); //[Scroll] restore clip
		// The scroll bar is drawn while mView reports nonzero opacity, at position -CardScroll in
		// cards.
		mScrollAlpha = mView.Scroll_AnimateAlpha(this, mScrollAlpha);
		if (mScrollAlpha > 0) {
			int st = rt, sb = rb, sr = rr, sl = sr - Math.max(2, Math.round(rw * 0.02f));
			float sa = Utils.AddTransition(Utils.Transition.DECELERATE, Math.min(1, mScrollAlpha));
			ACtrlUtil.VScrollBar_Draw(c, p, sl, st, sr, sb, mNumCards, NumCardsVisible, -CardScroll, sa);
		}
	}
	
	/**
	 * Gives every pane one empty leaf and shares the array with mConf. In the fixed-module build,
	 * each root is mapped to id 0 directly.
	 */
	private void LV3_Reset()
	{
		mLV3Frags = new LFrag[AIdex.NumPanes];
		for (int iPane = 0; iPane < AIdex.NumPanes; iPane++) {
			mLV3Frags[iPane] = new LFrag(null);
		}
		mConf.mLV3Frags = mLV3Frags;
		if (!Config.IdexBuild) { ///< Note: fixed interface
			for (int iPane = 0; iPane < AIdex.NumPanes; iPane++) {
				mLV3Frags[iPane].Idd = 0;
			}
		}
	}
	
	/**
	 * Reads one JSON object per pane under the keys PaneFrags[0] to PaneFrags[2]. A missing file,
	 * bad JSON or a missing key falls back to LV3_Reset.
	 */
	private void LV3_Load()
	{
		if (!Config.IdexBuild) { ///< Note: fixed module - no layout file
			LV3_Reset();
		} else {
			try {
				String JStr = Utils.ReadString(mLV3FragLayoutFile);
				JSONObject JRoot = new JSONObject(JStr);
				mLV3Frags = new LFrag[mNumPanelCards];
				for (int iPane = 0; iPane < mNumPanelCards; iPane++) {
					String PaneFragName = "PaneFrags[" + iPane + "]";
					JSONObject J = JRoot.getJSONObject(PaneFragName);
					mLV3Frags[iPane] = new LFrag(null, J);
				}
				mConf.mLV3Frags = mLV3Frags;
			} catch (Exception e) {
				TLog.logException(e);
				LV3_Reset();
			}
		}
	}
	
	/**
	 * Writes each pane's tree under the same keys LV3_Load reads. On any exception the file is
	 * deleted, so the next load starts from a reset rather than from old content.
	 */
	private boolean LV3_Save()
	{
		boolean Result;
		try {
			JSONObject JRoot = new JSONObject();
			for (int iPane = 0; iPane < mNumPanelCards; iPane++) {
				JSONObject J = new JSONObject();
				mLV3Frags[iPane].Save(J);
				String PaneFragName = "PaneFrags[" + iPane + "]";
				JRoot.put(PaneFragName, J);
			}
			Utils.WriteString(mLV3FragLayoutFile, JRoot.toString(1));
			Result = true;
		} catch (Exception e) {
			mLV3FragLayoutFile.delete();
			Result = false;
		}
		return Result;
	}
	
	/**
	 * Recovers the pane from a bit path made of a leading 1 bit, two pane bits, then one bit per
	 * tree level. Example: path 9 (binary 1001) has 4 valid bits, and (9 >>> 1) & 3 = 0, so pane
	 * 0.
	 */
	private LFrag LV3_FindFragInTree(int FragTree)
	{
		int clz = Integer.numberOfLeadingZeros(FragTree);
		int ValidBits = 32 - clz;
		int Pane = (FragTree >>> (ValidBits - 3)) & 3;
		return mLV3Frags[Pane].FindFragInTree(FragTree);
	}
	
	/**
	 * -2 is the data-list entry and gets a fixed label, other negative ids show NullName, and real
	 * ids go to AFragHead.
	 */
	static String GetDeviceName(AConfData Conf, int Idd, String NullName)
	{
		String Result;
		if (Idd == -2) {
			Result = "데이터";
		} else if (Idd < 0) {
			Result = NullName;
		} else {
			Result = AFragHead.GetDevNameEx(Conf, Idd, true, NullName, null);
		}
		return Result;
	}
	
	/**
	 * A node of a pane's layout tree: a leaf shows one device id, and an inner node splits its
	 * area between exactly two children.
	 */
	static class LFrag
	{
		/**
		 * Parent link, null for a pane root. The menu offers exchange and delete only when it is
		 * set.
		 */
		LFrag Super;
		LFrag[] Frags; ///< NULL or array<LFrag,2>
		/** \brief Device ID. Valid IDs are all >= 0. If the fragment is not a leaf, ID is invalid (Normally, assume as -1) */
		int Idd;
		/** \brief Preferred view
			0: Upper half
			1: Lower half
		*/
		int PrfView;
		
		/**
		 * Cache keys for _BtnTextStr. -32767 differs from -1, -2, every id of 0 or more and
		 * PrfView 0 or 1, so the next Draw rebuilds the label.
		 */
		private int _BtnTextIdd = -32767; ///< Note: set arbitrary, but different number
		private int _BtnTextPfV = -32767; ///< Note: set arbitrary, but different number
		private String _BtnTextStr = ""; ///< sub fragment button text
		
		private static final int FillColorActive = Utils.Lighten(-0x10000);
		
		/**
		 * Rebuilds a subtree from JSON: a missing Idd reads as -1 and a missing PrfView as 0.
		 * Children are read only when both child keys are present and not null, and the parsed
		 * nodes replace the empty pair made by SpawnMinions.
		 */
		LFrag(LFrag _Super, JSONObject J) throws Exception
		{
			Super = _Super;
			Idd = Utils.JsonGetI32(J, "Idd", -1);
			PrfView = Utils.JsonGetI32(J, "PrfView", 0);
			String[] MinionKeys = new String[]{"Frags[0]", "Frags[1]"};
			boolean HasMinions = true;
			for (String MKey : MinionKeys) {
				if (J.isNull(MKey)) {
					HasMinions = false;
					break;
				}
			}
			if (HasMinions) {
				SpawnMinions();
				for (int i = 0; i < 2; i++) {
					JSONObject JMinion = J.getJSONObject(MinionKeys[i]);
					Frags[i] = new LFrag(this, JMinion);
				}
			}
		}
		
		/**
		 * Writes Idd, PrfView and, for inner nodes, both children recursively. It returns false if
		 * any child fails or a put throws.
		 */
		boolean Save(JSONObject J)
		{
			boolean Result = false;
			try {
				Utils.JsonPut(J, "Idd", Idd);
				Utils.JsonPut(J, "PrfView", PrfView);
				if (Frags != null) {
					String[] MinionKeys = new String[]{"Frags[0]", "Frags[1]"};
					for (int i = 0; i < 2; i++) {
						JSONObject JMinion = new JSONObject();
						if (!Frags[i].Save(JMinion))
							return false;
						Utils.JsonPut(J, MinionKeys[i], JMinion);
					}
				}
				Result = true;
			} catch (Exception e) {
				Result = false;
			}
			return Result;
		}
		
		LFrag(LFrag _Super)
		{
			Super = _Super;
			Frags = null;
			Idd = -1;
			PrfView = 0;
		}
	
		/**
		 * Turns this node into an inner node with two empty leaves. Any id other than -1,
		 * including -2, moves to the first child, so the split keeps what was shown.
		 */
		void SpawnMinions()
		{
			Frags = new LFrag[2];
			for (int i = 0; i < Frags.length; i++) {
				Frags[i] = new LFrag(this);
			}
			//keep same DeviceID
			if (Idd != -1) {
				Frags[0].MapDevice(Idd);
				Idd = -1;
			}
		}
		
		/**
		 * Exchanges the two children; it returns false for a leaf.
		 */
		boolean SwapMinions()
		{
			boolean Result = false;
			if (Frags != null) {
				LFrag Frag0 = Frags[0]; Frags[0] = Frags[1]; Frags[1] = Frag0;
				Result = true;
			}
			return Result;
		}
		
		/**
		 * Swaps this node and its sibling through the parent; it returns false for a root.
		 */
		boolean SwapWithFriend()
		{
			boolean Result = false;
			if (Super != null) {
				Result = Super.SwapMinions();
			}
			return Result;
		}
		
		/**
		 * Removes this node by collapsing its parent into the sibling: the parent takes the
		 * sibling's id, view and children, and those children are relinked to the parent. Example:
		 * parent P with children A (this) and B, where B is split into C and D, becomes P split
		 * into C and D.
		 */
		boolean DetachFromSuper()
		{
			boolean Result = false;
			if (Super != null) {
				LFrag FDest = Super;
				// iCopy is the other index: 0 gives 1, and 1 gives 0.
				int iThis = (FDest.Frags[0] == this) ? 0 : 1;
				int iCopy = (iThis + 1) & 1; //Idx: 0:1, 1:0
				
				LFrag FCopy = FDest.Frags[iCopy];
				for (LFrag f : FDest.Frags) {
					f.Super = null;
				}
				FDest.Idd = FCopy.Idd;
				FDest.PrfView = FCopy.PrfView;
				FDest.Frags = FCopy.Frags;
				if (FDest.Frags != null) {
					for (LFrag f : FDest.Frags) {
						f.Super = FDest;
					}
				}
				Result = true;
			}
			return Result;
		}
		
		/**
		 * Only a nonnegative id discards the children; -1 and -2 set the id and leave the
		 * structure as it is.
		 */
		void MapDevice(int _Idd)
		{
			if (_Idd >= 0) {
				Frags = null;
			}
			Idd = _Idd;
		}
		
		/**
		 * Walks down from this root along the bits below the three root bits, highest first: 0
		 * picks Frags[0] and 1 picks Frags[1]. Example: path 9 (1001) takes one step, to Frags[1].
		 * The path has to match the current tree shape.
		 */
		LFrag FindFragInTree(int FragTree)
		{
			int clz = Integer.numberOfLeadingZeros(FragTree);
			int ValidBits = 32 - clz;
			LFrag Current = this;
			for (int Depth = ValidBits-3; Depth > 0; Depth--) { //Skip root bits
				int iMinion = (FragTree >>> (Depth-1)) & 1;
				Current = Current.Frags[iMinion];
			}
			return Current;
		}
		
		void InvalidateButtonText(boolean Recursive)
		{
			_BtnTextIdd = -32767; ///< Note: set arbitrary, but different number
			_BtnTextPfV = -32767; ///< Note: set arbitrary, but different number
			if (Recursive && Frags != null) {
				for (LFrag f : Frags) {
					f.InvalidateButtonText(true);
				}
			}
		}
		
		/**
		 * A leaf draws as one button labelled with an arrow for the preferred half plus the device
		 * name. An inner node halves its rectangle, side by side when it is at least as wide as
		 * tall and stacked otherwise, and passes each child the path (FragTree << 1) + index with
		 * the same gap.
		 */
		void Draw(Canvas c, Paint p, int l, int t, int r, int b, int Gap, int FragTree, ABodyMgmtConf BodyConf, UiSet Grp, UiSet UiDown)
		{
			if (Frags == null) { ///< Note: draw as button
				if (_BtnTextIdd != Idd || _BtnTextPfV != PrfView) {
					_BtnTextIdd = Idd;
					_BtnTextPfV = PrfView;
					_BtnTextStr = ((PrfView == 0) ? "▲" : "▼") + GetDeviceName(BodyConf.mConf, _BtnTextIdd, "-");
				}
				// A leaf's command id is Cmd_Layout plus its path, which OnCommand maps back
				// through LV3_FindFragInTree.
				int Cmd = Cmd_Layout + FragTree;
				if (Grp.FindFast(BodyConf, Cmd) == null) {
					Grp.Add(new RectF(l, t, r, b), BodyConf, Cmd);
				}
				int FillColor = BodyConf.SelectedColor(ACtrlUtil.ButtonFlatColor, FillColorActive, Cmd);
				ACtrlUtil.Button(c, p, l, t + Grp.ScrollY, r, b + Grp.ScrollY, _BtnTextStr, ACtrl.Ctrl_IsUi(UiDown, BodyConf, Cmd, true) ? 1.f : 0.f, FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
			} else if ((r - l) >= (b - t)) { ///< Horizontal: suitable for width element
				int l2 = l + Utils.StepWithGap(r-l, Gap, 1,2, false);
				Frags[0].Draw(c, p, l,t, l2-Gap,b, Gap, (FragTree<<1)+0, BodyConf, Grp, UiDown);
				Frags[1].Draw(c, p, l2,t, r,b, Gap, (FragTree<<1)+1, BodyConf, Grp, UiDown);
			} else { ///< Vertical: suitable for height element
				int t2 = t + Utils.StepWithGap(b-t, Gap, 1,2, false);
				Frags[0].Draw(c, p, l,t, r,t2-Gap, Gap, (FragTree<<1)+0, BodyConf, Grp, UiDown);
				Frags[1].Draw(c, p, l,t2, r,b, Gap, (FragTree<<1)+1, BodyConf, Grp, UiDown);
			}
		}
	};
}
