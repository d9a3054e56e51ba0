/*
 * Lists the current user's recorded measurement sets as scrollable cards. From there the user can
 * filter them, open one entry's sub-files, choose several for deletion or mailing as a zip, and
 * load data back into the view. ListAllDataFiles scans the .nfo files and reads each one's JSON
 * array of data-file prefixes. It passes the first line of every .dat through a Pu2Recx to derive
 * file type, module bits and part bits, then ApplyFilter builds mInfos from mInfosAll. OnDraw
 * renders either the entry list or the sub-file cards of mInfos[mDetailsIndex], OnTouch and
 * OnScroll move CardTarget, and OnCommand maps button and card ids to actions. mSelected,
 * mDetailsIndex and mChoos all index mInfos, and mChoos is reallocated on every filter rebuild.
 */
package com.symeren.rel4dmt_pri;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

/**
 * A single control holds both the entry list and the sub-file view; mMode selects which one
 * OnDraw, OnCommand and NumCards work on.
 */
class ABodyMgmtData extends ACtrl {

	// ----------------------------------------------------------------
	// Data types.
	// ----------------------------------------------------------------
	
	static class DataInfo {
		/**
		 * Fields [0] and [1] of the name become mDateTime, and field [3] decides the type. A name
		 * with fewer than four '_' fields throws while being parsed, so that entry keeps only
		 * mName.
		 */
		String mName;  // NFO file name, starting with date and time separated by '_'.
		String mDateTime, mFileType, mModuSpec;  // Strings shown in main list.
		/**
		 * _FileType becomes 2 when a sibling .emgx exists, and in that case _ModuSpec is cleared
		 * to 0.
		 */
		int    _FileType,  _ModuSpec;  // File type 0-TEST, 1-EXER, 2-EMGX; module bit flags.
		/**
		 * Bits 1 and 2 come from whole-body groups or parts, bits 3-4 and 5-6 are side masks
		 * shifted by 3 or 5, and bit 0 is always added when drawing.
		 */
		int    mPartFlag;  // Part bit flags shown in main list.
		String[] mSubFiles;    // Data file names of the sub-files.
		/**
		 * Parallel arrays, one slot per JSON prefix; a slot stays 0 when its .dat cannot be read
		 * or its prefix has fewer than five '_' fields.
		 */
		int   [] mSubPspcs, mSubChnls, mSubModus, mSubParts;  // Span is subf. length.
	}

	// ----------------------------------------------------------------
	// Command definitions, selection modes.
	// ----------------------------------------------------------------

	static final int
		Cmd_Button0=0, Cmd_CardGrp=10, Cmd_Card0=100;
	/**
	 * Number of recent (position, time) samples kept to estimate the release speed of a drag.
	 */
	static final int ScrollNumRecents = 3;
	
	/**
	 * Either ModeList or ModeSubf.
	 */
	int    mMode = 0;                      // Current selection mode, list/submenu.
	/**
	 * Index of the last clicked card, or -1 for none. In ModeSubf, a value equal to the sub-file
	 * count means the "Load all" card.
	 */
	int    mSelected = -1;
	
    /**
     * Cycles -1, 0, 1, 2; -1 disables the filter, and 0..2 compare against the TEST/EXER/other
     * mapping in ApplyFilter.
     */
    int    mFilterFileType = -1;  // Also 2=EMGX file type.
    /**
     * Bit index 0..3 into the module bits (E=1, R=2, L=4, P=8); -1 disables the filter.
     */
    int    mFilterModuSpec = -1;
    /**
     * Part bit mask; 0 disables it, and an entry passes when it shares any bit with the mask.
     */
    int    mFilterPartFlag = 0;

    private boolean mChooMode = false;     // Are we in selection mode?
    /**
     * Card pressed in list mode that OnDraw turns into a choose-mode toggle after 500 ms unless a
     * scroll happened first.
     */
    private int mChooCard = -1;
    private boolean mScrolled = false; // Avoid long-click after card scroll ...
	
	// Data browser, static variables and type definition.
	static final int
		ModeList=0, ModeSubf=1;
	/**
	 * Highlight colour that a freshly selected card fades away from over 2 s in GetFillColor.
	 */
	static final int FillColorActive = Utils.Lighten(Color.RED);
	private static final int
		mItem_FTColor=Color.BLACK, mItem_DTColor=0xFF888888, mItem_MSColor=0xFFBB0000;

	// Scrolling support with "inertia"; condition check by comparing recent status to current.
	private float CardScroll;
	/**
	 * Sliding windows of the latest AbsY values and their uptime in seconds; OnScroll shifts them
	 * left on every Progress event.
	 */
	final float[] ScrollRecentDatas = new float[ScrollNumRecents];
	final float[] ScrollRecentTimes = new float[ScrollNumRecents];
	private float CardStep;          // Vertical step size (not "height") of card-like items.
	/**
	 * CardTarget is the card offset to settle on, always 0 or negative after CorrectScroll.
	 * CardTargetBefore is its value at touch-down, and List_CardTarget keeps the list position
	 * while ModeSubf is shown.
	 */
	int    CardTarget, CardTargetBefore;  private int  List_CardTarget;

	// Filtered list and complete list of data infos, choose flags of the filtered list.
	DataInfo[] mInfos, mInfosAll;
	/**
	 * One flag per mInfos entry; only meaningful while mChooMode is on.
	 */
	boolean[]  mChoos;

	// Drawing parameter, information clipboard, etc.
	private float mScrollAlpha = 1.0f;
	/**
	 * The clipboard is static, so it is shared by every instance of this control.
	 */
	static DataInfo  mClipNfoInfo;
	static int       mClipSubFile;  // Set to -1 when the clipboard entry is deleted.
	/**
	 * Column sizes and positions written by PreparePartIcons; OnDraw reuses them to place the
	 * filter touch areas.
	 */
	private float mItem_TextS, mItem_DateTimeW, mItem_FileTypeW, mItem_ModuSpecW, mItem_PartIconW, mItem_GapW, mItem_TotalW;
	private float mItem_DateTimeX, mItem_FileTypeX, mItem_ModuSpecX, mItem_PartIconX;

	/**
	 * mSelectTime is the start of the selection fade, reset to 0 when the fade ends. mDetailsIndex
	 * is the mInfos index shown in ModeSubf.
	 */
	long   mSelectTime; int mDetailsIndex;
	private long   mChooTime;
	
    static final String FILETYPE_TEST = "TEST";
    static final String FILETYPE_EXER = "EXER";
    /**
     * This is the text stored in mFileType and compared by ApplyFilter; the filter button shows
     * "EMGX" instead.
     */
    static final String FILETYPE_EMGX = "2EMX";

	AViewIdex mView;
	
	// ----------------------------------------------------------------
	// Constructor.
	// ----------------------------------------------------------------

	ABodyMgmtData(MainActivity Parent, AViewIdex View) {
		super(Parent, -1);
		mView = View;
	}
	
	// Show exception class name and message as toast.
    private static void ToastException(Exception e) {
        AToast.Show("Error (" + e.getClass().getSimpleName() + "," + e.getMessage() + ")");
    }

	/**
	 * Entering ModeSubf saves the list scroll, jumps to the top and remembers the clicked entry as
	 * mDetailsIndex. Returning restores the list scroll and reselects that entry, clamped to the
	 * current list length. Example: mDetailsIndex 5 after the list shrank to 4 entries gives
	 * mSelected 3.
	 */
	private void Mode_Change(int NewMode) {
		int BackupSelected = mSelected;
		mScrollAlpha = 1.0f;
		mSelected = -1;
		Ctrl_InvalidateCommands();
		mMode = NewMode;
		if(mMode == ModeSubf) {
			List_CardTarget = CardTarget;
			CardTarget = 0; CardScroll = 0;
			mDetailsIndex = BackupSelected;
		} else
		if(mMode == ModeList) {
			CardScroll = CardTarget = List_CardTarget;
			// With an empty list, min(index, -1) yields -1, meaning no selection.
			mSelected = Math.min(mDetailsIndex, mInfos.length - 1);
			mSelectTime = System.currentTimeMillis();
		}
		// Re-clamps the restored or reset target against the card count of the new mode.
		OnChangeLayout();
	}

	// ----------------------------------------------------------------
	// Initializing, sizing, event handling.
	// ----------------------------------------------------------------

	void OnFileChange() {
		ListAllDataFiles();
	}

	/**
	 * Returns to the list first so that NumCards reads mInfos. -32767 is then clamped by
	 * OnChangeLayout to the last page; with 10 cards and 7 visible, CardTarget becomes -3.
	 */
	void OnUserChange() {
		Mode_Change(ModeList);
		ListAllDataFiles();
		CardTarget = -32767;
		OnChangeLayout();
	}


	File GetUserDir() {
		return ADocx.GetUserDirectory();
	}

	/**
	 * Rebuilds mInfos from mInfosAll; an entry must pass every active filter. Every rebuild
	 * discards all choose flags.
	 */
	private void ApplyFilter() {

		Ctrl_InvalidateCommands();

		// Null filters to complete list.
		if(mFilterFileType < 0 && mFilterModuSpec < 0 && mFilterPartFlag == 0) {
			// With no filter active, mInfos is the same array object as mInfosAll.
			mInfos = mInfosAll;
			mChoos = new boolean[mInfos.length];
			return;
		}

		int[] Indices = new int[mInfosAll.length];
		int i, NumEntries = 0;
		for(i = 0; i < mInfosAll.length; i ++) {
			DataInfo Info = mInfosAll[i];

			if(mFilterFileType >= 0) { 
				
				// The type comes from the display string: TEST gives 0, EXER gives 1, and anything
				// else, including "2EMX" or a null string, gives 2.
				int i_FilterFileType = 
					FILETYPE_TEST.equals(Info.mFileType) ? 0 : (
						FILETYPE_EXER.equals(Info.mFileType) ? 1 : 2);

				if(mFilterFileType != i_FilterFileType) continue;
			}

			if(mFilterModuSpec >= 0) {
				// Rebuilds the bit mask from the letters in mModuSpec, ignoring '-'. Example:
				// "E--L" gives 1|4 = 5, which passes filter 2 (bit 4).
				int ThisSpec = 0;
				if(Info.mModuSpec != null) {
					int Len = Info.mModuSpec.length();
					for(int iCh = 0; iCh < Len; iCh ++) {
						switch(Info.mModuSpec.charAt(iCh)) {
							case 'E': ThisSpec |= 1; break;
							case 'R': ThisSpec |= 2; break;
							case 'P': ThisSpec |= 8; break;
							case 'L': ThisSpec |= 4; break;
						}
					}
				}
				int ReqFlag = 1 << mFilterModuSpec;
				if((ThisSpec & ReqFlag) != ReqFlag) continue;
			}

			// Any overlap is enough: filter 24 (bits 3 and 4) accepts an entry that has only bit
			// 4.
			if(mFilterPartFlag != 0 && (Info.mPartFlag & mFilterPartFlag) == 0) continue;

			// Indices are collected first because the number of matches is unknown until the loop
			// ends.
			Indices[NumEntries ++] = i;
		}

		mInfos = new DataInfo[NumEntries];
		for(i = 0; i < NumEntries; i ++) mInfos[i] = mInfosAll[Indices[i]];

		mChoos = new boolean[mInfos.length];  // Reset to all-false.
	}

	// ----------------------------------------------------------------
	// Data information preparation: listing and reading.
	// ----------------------------------------------------------------

	void ListAllDataFiles() {
		
		// Always list all NFO files.

		String[] NfoFileNames;
		
		// Builds one DataInfo per .nfo file in the user directory, then refilters and re-clamps
		// the scroll. A parse failure is logged and leaves that entry partly filled instead of
		// dropping it.
		FilenameFilter fnf = new FilenameFilter () {
			@Override
			public boolean accept(File dir, String filename) {
				// The extension match ignores letter case.
				return filename.toLowerCase().endsWith(".nfo");
			}
		};

		File UserDir = GetUserDir();
		// A null directory or a failed listing is treated as an empty list.
		NfoFileNames = UserDir == null ? null : UserDir.list(fnf);

		if(NfoFileNames == null) NfoFileNames = new String[0];
		
		mInfosAll = new DataInfo[NfoFileNames.length];

		for(int i = 0; i < mInfosAll.length; i ++) {
			mInfosAll[i] = new DataInfo();
			
			DataInfo Info = mInfosAll[i];
			try {
				
				Info.mName = NfoFileNames[i];

				Info.mPartFlag = 0;
				{
					// Example: "a_b_c_test_x.nfo" gives mDateTime "a_b" and type 0; any other
					// fourth field gives 1.
					String[] NfoParts = Info.mName.split("_");
					Info.mDateTime = NfoParts[0] + "_" + NfoParts[1];
					String RawFileType = NfoParts[3];
					Info._FileType = RawFileType.equals("test") ? 0 : 1;
				}

                // The base name up to the last '.' plus ".emgx" is checked, and its presence
                // overrides the type with 2.
                String EmgxName = Info.mName.substring(0, Info.mName.lastIndexOf('.')) + ".emgx";
                if(ADocx.GetUserFile(EmgxName).exists()) Info._FileType = 2;
                Info.mFileType = (Info._FileType == 0 ? FILETYPE_TEST : (Info._FileType == 1 ? FILETYPE_EXER : FILETYPE_EMGX));

				Info._ModuSpec = 0;
				
				String NfoStr = Utils.ReadString(ADocx.GetUserFile(Info.mName));

				JSONArray JArr = new JSONArray(NfoStr);

				// The Pu2Recx is used only as a parser of the parameter line, reused for every
				// sub-file of this entry.
				ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);

				int NumSubFiles = JArr.length();
				Info.mSubFiles = new String[NumSubFiles];
				Info.mSubPspcs = new int[NumSubFiles];
				Info.mSubChnls = new int[NumSubFiles];
				Info.mSubModus = new int[NumSubFiles];
				Info.mSubParts = new int[NumSubFiles];

				// Each JSON element is a data-file prefix without extension; ".dat" is appended
				// for the file name.
				for(int iSubFile = 0; iSubFile < NumSubFiles; iSubFile ++) {
					String Prefix = JArr.getString(iSubFile);
					String DatName = Prefix + ".dat";
					Info.mSubFiles[iSubFile] = DatName;

					BufferedReader ir = null;
					try {
						File DatFile = ADocx.GetUserFile(DatName);
						assert(DatFile != null);
						ir = new BufferedReader (new FileReader (DatFile), 512);

						String FirstLine = ir.readLine();
						DummyRecx.ImportParams(FirstLine);
						
					} catch(Exception e) { TLog.logException(e); continue;
					} finally {
						Utils.ForceClose(ir);
					}

					// mPartSpec packs three 1-based decimal fields as GGPPSS, and 0 in a field
					// means unset. Example: 20302 gives group 1, part 2, side 1 (zero-based), so
					// the side mask is 1<<1 = 2. Side 0 gives -1, which makes the mask 0x3 for
					// both sides.
					int PsGroup = DummyRecx.mPartSpec / 10000 - 1;
					int PsPart = DummyRecx.mPartSpec % 10000 / 100 - 1;
					int PsSide = DummyRecx.mPartSpec % 100 - 1;
					int PsSideMask = PsSide < 0 ? 0x3 : (1 << PsSide);

					Info.mSubPspcs[iSubFile] = DummyRecx.mPartSpec;
					Info.mSubChnls[iSubFile] = DummyRecx.mChannelOnFile;

					// The third '_' field of the prefix names the device.
					String[] Parts = Prefix.split("_");
					if(Parts.length < 5) continue;

					int ModuSpec = 0;
					int PartMask = 0;

					String DevStr = Parts[2];

					if("emg".equalsIgnoreCase(DevStr)) {
						ModuSpec |= 1;
						if(PsGroup >= 0 && PsPart >= 0)
						switch(PsGroup + 1) {
						// EMG maps by group. Example: group 2 with side mask 2 sets 2<<3 = 16, and
						// group 1 sets bit 1 (value 2).
						case 1: PartMask |= (2 << 0); break;
						case 2: PartMask |= (PsSideMask << 3); break;
						case 3: PartMask |= (4 << 0); break;
						case 4: PartMask |= (PsSideMask << 3); break;
						case 5: PartMask |= (PsSideMask << 3); break;
						case 6: PartMask |= (4 << 0); break;
						case 7: PartMask |= (PsSideMask << 5); break;
						case 8: PartMask |= (PsSideMask << 5); break;
						}
					} else
					if("mon".equalsIgnoreCase(DevStr)) {
						ModuSpec |= 2;
						if(PsGroup >= 0 && PsPart >= 0)
						switch(PsPart + 1) {
						case 1: PartMask |= (2 << 0); break;
						case 2: PartMask |= (4 << 0); break;
						case 3: PartMask |= (PsSideMask << 3); break;
						case 4: PartMask |= (PsSideMask << 3); break;
						case 5: PartMask |= (PsSideMask << 3); break;
						case 6: PartMask |= (PsSideMask << 5); break;
						case 7: PartMask |= (PsSideMask << 5); break;
						case 8: PartMask |= (PsSideMask << 5); break;
						}
					} else
					if("pu1".equalsIgnoreCase(DevStr)) {
						ModuSpec |= 4;
					} else
					if("pu2".equalsIgnoreCase(DevStr)) {
						// A pu2 recording in test mode 1 is counted like pu1 (bit 4, 'L'); any
						// other value counts as 'P' (bit 8).
						int Pu2TestMode = DummyRecx.GetXpInt("Pu2TestMode", -1);
						if(Pu2TestMode == 1) {
							ModuSpec |= 4;
						} else {
							ModuSpec |= 8;
						}
					} else {
						// Unknown devices get 0x10, which has no letter in mModuSpec and cannot be
						// matched by the module filter.
						ModuSpec |= 0x10;
					}

					Info.mSubModus[iSubFile] = ModuSpec;
					Info.mSubParts[iSubFile] = PartMask;

					Info._ModuSpec |= ModuSpec;
					Info.mPartFlag |= PartMask;
				}

				// EMGX entries therefore show "----" and fail every module filter.
				if(Info._FileType == 2) Info._ModuSpec = 0;
				
				// The letters go in E, R, P, L order while their bit values are 1, 2, 8, 4;
				// ApplyFilter maps each letter back to its bit.
				StringBuilder sbSpec = new StringBuilder(4);
				sbSpec.append((Info._ModuSpec & 0x01) != 0 ? 'E' : '-');
				sbSpec.append((Info._ModuSpec & 0x02) != 0 ? 'R' : '-');
				sbSpec.append((Info._ModuSpec & 0x08) != 0 ? 'P' : '-');
				sbSpec.append((Info._ModuSpec & 0x04) != 0 ? 'L' : '-');
				Info.mModuSpec = sbSpec.toString();

			} catch(Exception e) {
				TLog.logException(e);
			}
		}

		// The filter and the scroll clamp must be redone because mInfosAll was replaced.
		ApplyFilter();
		OnChangeLayout();
	}

	// ----------------------------------------------------------------
	// Rendering interface implementation.
	// ----------------------------------------------------------------

	@Override void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);

		// Only the first creation lists files and starts at the last page; later recreations keep
		// the existing lists.
		if(FirstCreate) {
			ListAllDataFiles();

			CardTarget = -32767;
		}
	}

	/**
	 * On a relayout the scroll is re-clamped, because NumCardsVisible depends on the orientation.
	 */
	@Override boolean OnLayoutBegin(boolean FirstLayout) {
		if(super.OnLayoutBegin(FirstLayout) && !FirstLayout) {

			OnChangeLayout();

			return true;
		}
		return false;
	}

	// ----------------------------------------------------------------
	// Data retrieve helper.
	// ----------------------------------------------------------------

	void DoOpenTestConfirm(String Name, int iFileType) {

		// Show confirm dialog, then prepare and start thread.

		boolean AsVirtual;
		final String Msg;
		try {
			// The channel check runs before the dialog; if reading the headers fails, only a toast
			// is shown and no dialog opens.
			AsVirtual = CanOpenTestAsVirtual(Name);
			if(AsVirtual) Msg = "Layout will be restored and imported data loaded to virtual channel.";
			else          Msg = "Layout will be restored and imported data will overwrite current channel data.";
		} catch(Exception e) {
			String emsg = TLog.logException(e);
			AToast.Show("Error while Measurement data header check:"
				+ "\r\n" + Name + "\r\n" + emsg);
			return;
		}

		String StrYes = mActivity.getResources().getString(android.R.string.ok);
		String StrNo  = mActivity.getResources().getString(android.R.string.cancel);
		
		final boolean AsVirtual_fin = AsVirtual;
		
		mActivity.YesNoDialogEx(
			android.R.drawable.ic_dialog_alert,     // With alert icon.
			android.R.string.dialog_alert_title,    // Use default title "Alert".
			Msg,
			StrYes, StrNo,
			new YesNoDialog.OnSelectListener() {    // Open the test when confirmed.

			@Override  public void onSelect(boolean yes) {

				// Loading happens while holding mWindow.mRenderLocker, so it does not interleave
				// with other code locked on it.
				if(yes) synchronized(mWindow.mRenderLocker) {
				
					DoOpenTest(Name, iFileType, AsVirtual_fin);
					
				}
			}
		});
	}

	/**
	 * Returns false as soon as any sub-file's channel, moved into the virtual range, would reach
	 * the device's total channel count. Example: EMG has 8 total channels; with 6 real channels,
	 * D_File 3 becomes 9 and the answer is false. Prefixes with fewer than five fields are
	 * skipped, and an unknown device throws.
	 */
	boolean CanOpenTestAsVirtual(String Name) throws Exception {
		
		File NfoFile = ADocx.GetUserFile(Name);
		String NfoStr = Utils.ReadString(NfoFile);
		JSONArray JArr = new JSONArray(NfoStr);

		ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
		for(int i = 0; i < JArr.length(); i ++) {
			String Prefix = JArr.getString(i);
			String DatName = Prefix + ".dat";
			
			BufferedReader ir = null;
			try {
				File DatFile = ADocx.GetUserFile(DatName);
				assert(DatFile != null);
				ir = new BufferedReader (new FileReader (DatFile));

				String FirstLine = ir.readLine();
				DummyRecx.ImportParams(FirstLine);

				int D_File = DummyRecx.mChannelOnFile;
				
				String[] Parts = Prefix.split("_");
				if(Parts.length < 5) continue;
				
				int _NumRealChns; // Max. real channel. 
				int _NumAllChns;  // Max. real channel count + virtual channel count.
				int Dvt;
				
				String DevStr = Parts[2];
				if("emg".equalsIgnoreCase(DevStr)) {
					Dvt = 0;
					_NumAllChns = 8;
				} else
				if("mon".equalsIgnoreCase(DevStr)) {
					Dvt = 1;
					_NumAllChns = 8;
				} else
				if("pu1".equalsIgnoreCase(DevStr)) {
					Dvt = 2;
					_NumAllChns = 6;
				} else
				if("pu2".equalsIgnoreCase(DevStr)) {
					Dvt = 2;
					_NumAllChns = 6;
				} else {
					throw new RuntimeException("Unknown device: " + DevStr);
				}

				_NumRealChns = mView.mConf.mNumChns[Dvt];
				
				// A channel index below the real count is moved past the real channels; an index
				// already at or above it stays as is.
				int D = (D_File < _NumRealChns) ? D_File + _NumRealChns : D_File;
				if(D >= _NumAllChns) return false;
				
			} catch(Exception e) {
				// Errors are rethrown so that DoOpenTestConfirm reports them instead of
				// continuing.
				throw e;
			} finally {
				Utils.ForceClose(ir);
			}
		}

		return true;
	}
	
	/**
	 * The layout is applied on the calling thread, then a new thread loads every sub-file. The
	 * static load hints set here are cleared in the thread's finally block, or in the catch below
	 * if something fails before the thread starts.
	 */
	void DoOpenTest(final String Name, final int iFileType, final boolean AsVirtual) {
		try {

			// Prepare layout.

			AIdexGask.LoadStates_ConvertToVirtualDevice = AsVirtual;
			// The layout channel-count hint is the number of sub-files, at least 1.
			if(!Config.IdexBuild) {
				File NfoFile = ADocx.GetUserFile(Name);
				String NfoStr = Utils.ReadString(NfoFile);
				AIdexGask.PriHintLayoutNumChnls = Math.max(1, new JSONArray(NfoStr).length());
			}

			// EMGX entries switch to mode 4 and apply the .emgx text. Other entries restore the
			// .lay with the same base name in mode 1 and save it.
			if(iFileType == 2) {

				mView.ChangeMode(4);

				String LayoutString = Utils.ReadString(ADocx
					.GetUserFile(Name.substring(0, Name.lastIndexOf('.')) + ".emgx"));

				mView.mEmgx.ApplyLayout(LayoutString, true);
			} else {

				mView.mLayoutModified[1] = true;
				// The base name here ends at the first '.' in the name.
				String LayoutName = Name.substring(0, Name.indexOf('.')) + ".lay";
				File LayoutFile = ADocx.GetUserFile(LayoutName);
				boolean WasModeMgmt = AIdex.IsMode(0);
				mView.ChangeMode(1, 1, LayoutFile, WasModeMgmt);

				mView.SaveLayout(1);
			}

			// Runs on a separate thread once the layout has been set up, reading every header
			// again.
			Runnable PostLayoutWork = new Runnable() { // Load data files after layout is applied.
				@Override  public void run() {
					try {

						File NfoFile = ADocx.GetUserFile(Name);
						String NfoStr = Utils.ReadString(NfoFile);
						JSONArray JArr = new JSONArray(NfoStr);

						ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
						ArrayList<ARecx> RecsList = new ArrayList<>();

						for(int i = 0; i < JArr.length(); i ++) {
							String Prefix = JArr.getString(i);
							String DatName = Prefix + ".dat";
							AToast.Show(DatName + " Load...");

							BufferedReader ir = null;
							int D_File;
							try {
								File DatFile = ADocx.GetUserFile(DatName);
								assert(DatFile != null);

								ir = new BufferedReader (new FileReader (DatFile));

								String FirstLine = ir.readLine();
								DummyRecx.ImportParams(FirstLine);

								D_File = DummyRecx.mChannelOnFile;

							} catch(Exception e) { TLog.logException(e); continue;
							} finally {
								Utils.ForceClose(ir);
							}

							String[] Parts = Prefix.split("_");
							if(Parts.length < 5) continue;
							
							ARecx[] FragRecs;
							ADocx[] FragDocs;
							int Dvt;
							
							String DevStr = Parts[2];
							if("emg".equalsIgnoreCase(DevStr)) {
								Dvt = 0;
								FragRecs = mView.mEmgRecs;
								FragDocs = mView.mEmgTest;
							} else
							if("mon".equalsIgnoreCase(DevStr)) {
								Dvt = 1;
								FragRecs = mView.mMonRecs;
								FragDocs = mView.mMonTest;
							} else
							if("pu1".equalsIgnoreCase(DevStr)) {
								Dvt = 2;
								// pu1 data goes into the Pu2 slots unless Config.IdexBuild is set.
								if(!Config.IdexBuild) {
									FragRecs = mView.mPu2Recs;
									FragDocs = mView.mPu2Test;
								} else {
									FragRecs = mView.mPu1Recs;
									FragDocs = mView.mPu1Test;
								}
							} else
							if("pu2".equalsIgnoreCase(DevStr)) {
								Dvt = 2;
								FragRecs = mView.mPu2Recs;
								FragDocs = mView.mPu2Test;
							} else {
								AToast.Show("Unknown device: " + DevStr);
								continue;
							}
							
							int _NumRealChns = mView.mConf.mNumChns[Dvt];
							
							// This is the same shift as CanOpenTestAsVirtual, but applied only
							// when loading as virtual. Example: 4 real channels and D_File 1 give
							// slot 5.
							int D = (AsVirtual && (D_File < _NumRealChns)) ? (D_File + _NumRealChns) : D_File;

							// A slot outside the arrays throws into the outer catch, which stops
							// the remaining sub-files.
							FragDocs[D].LoadData(FragRecs[D], DatName);

							RecsList.add(FragRecs[D]);
							
							TLog.v("DoOpenTest: D_File=" + D_File + ", D=" + D);
						}

						// Generate html data table if missing.
						String HtmlName = Name.substring(0, Name.indexOf('.')) + ".html";
						File HtmlFile = ADocx.GetUserFile(HtmlName);
						assert(HtmlFile != null);
						if(!HtmlFile.exists()) {
							mView.App_GenerateHtmlDataTable(RecsList, HtmlFile);
						}
										
						// Notify records that loading is complete.
						for(ARecx Rec : RecsList) Rec.OnLayoutLoadComplete();

					} catch(Exception e) {
						String emsg = TLog.logException(e);
						AToast.Show("Error while loading data:"
							+ "\r\n" + Name + "\r\n" + emsg);
						return;
					} finally {
						// The global hints and mSaving are reset on success and failure alike.
						AIdexGask.LoadStates_ConvertToVirtualDevice = false;
						AIdexGask.PriHintLayoutNumChnls = 0;
						AIdex.mSaving = false;
					}
				} // end of run() of runnable.
			};

			// The flag is raised before the thread starts so that it is already set while the
			// thread runs.
			AIdex.mSaving = true; // Reset by the loader thread when done.
			new Thread(PostLayoutWork).start();

		} catch(Exception e) {
			String emsg = TLog.logException(e);
			AToast.Show("Error while loading data:"
				+ "\r\n" + Name + "\r\n" + emsg);
			// Failures here happen before the thread starts, so mSaving was never raised and only
			// the hints need resetting.
			AIdexGask.LoadStates_ConvertToVirtualDevice = false;
			if(!Config.IdexBuild) AIdexGask.PriHintLayoutNumChnls = 0;
		}
	}

	// ----------------------------------------------------------------
	// Popup and commands.
	// ----------------------------------------------------------------

	void DoPopupSubFile(final DataInfo Info) {

		// Menu positions map to commands through SCmds, so "Load here" can be left out without
		// shifting command numbers.
		ArrayList<String> Items = new ArrayList<String>();
		final ArrayList<Integer>  SCmds = new ArrayList<Integer> ();

		Items.add("Copy to clipboard");
		SCmds.add(0);

		// Should we enable "Load to current" action?
		final AFragMgmtData mgmtFrag;
		// "Load here" appears only in mode 1, where the parent control is taken to be an
		// AFragMgmtData.
		if(AIdex.IsMode(1)) {
			Items.add("Load here");  SCmds.add(1);
			mgmtFrag = ((AFragMgmtData)mCtrlParent);
		} else mgmtFrag = null;

		// Work.

		final String SubFilename = Info.mSubFiles[mSelected];

		mActivity.SelectDialog(SubFilename, Items, 1, new SelectDialog.OnSelectListener() {
			@Override
			public void onSelect(int Index, String Item) {
				synchronized(mWindow.mRenderLocker) {

					int SCmd = SCmds.get(Index);
					if(SCmd == 0) {
						mClipNfoInfo = Info;
						// mSelected is read when the menu item is picked, not when the dialog
						// opened.
						mClipSubFile = mSelected;
						AToast.Show("File copied to clipboard");
					} else
					if(SCmd == 1) {

						// Without a Gask holding the parent fragment, "Load here" does nothing.
						AIdexGask G = AIdexGask.FindGaskWithFragPart(mView.mBody.mGasks, 0, mgmtFrag);
						if(G == null) return;
						G.OnSelectWork(4);

						ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);

						final String DatName = SubFilename;

						final ARecx[] FragRecs;
						final ADocx[] docxs;
						final String FragClassName;
						final int FragIddBase;

						int _NumChns, _NumVrts;
						// SubFilename includes ".dat"; its third '_' field names the device, as
						// for prefixes.
						String[] Parts = SubFilename.split("_");
						if(Parts.length < 5) return;

						String DevStr = Parts[2];
						if("emg".equalsIgnoreCase(DevStr)) {

							_NumChns = mView.mConf.mNumChns[0];
							// Virtual slots fill the rest of the device's channels. Example: 5
							// real EMG channels give "Channel 1..5" then "Virtual 1..3".
							_NumVrts = 8 - _NumChns;

							FragClassName = AFragEmgTest.class.getSimpleName();
							// Fragment id base per device type; the chosen channel index is added
							// to it.
							FragIddBase = 256;
							FragRecs = mView.mEmgRecs;
							docxs = mView.mEmgTest;
						} else
						if("mon".equalsIgnoreCase(DevStr)) {

							_NumChns = mView.mConf.mNumChns[1];
							_NumVrts = 8 - _NumChns;

							FragClassName = AFragMonTest.class.getSimpleName();
							FragIddBase = 0;
							FragRecs = mView.mMonRecs;
							docxs = mView.mMonTest;
						} else
						if("pu1".equalsIgnoreCase(DevStr)) {

							_NumChns = mView.mConf.mNumChns[2];
							_NumVrts = 6 - _NumChns;

							FragClassName = AFragPu1Test.class.getSimpleName();
							FragIddBase = 768;
							FragRecs = mView.mPu1Recs;
							docxs = mView.mPu1Test;
						} else
						if("pu2".equalsIgnoreCase(DevStr)) {

							_NumChns = mView.mConf.mNumChns[2];
							_NumVrts = 6 - _NumChns;

							FragClassName = AFragPu2Test.class.getSimpleName();
							FragIddBase = 768;
							FragRecs = mView.mPu2Recs;
							docxs = mView.mPu2Test;
						} else {
							AToast.Show("Unknown device: " + DevStr);
							return;
						}

						// Popup a dialog to choose which channel/source to store.
						ArrayList<String> Channels = new ArrayList<String>();
						for(int RC = 0; RC < _NumChns; RC ++) {
							Channels.add("Channel " + (RC + 1));
						}
						for(int VC = 0; VC < _NumVrts; VC ++) {
							Channels.add("Virtual " + (VC + 1));
						}

						mActivity.SelectDialog("Channel select...", Channels, 1, new SelectDialog.OnSelectListener() {
							@Override
							public void onSelect(int Index, String Item) {
								synchronized(mWindow.mRenderLocker) {

									// Real channels are listed before virtual ones, so the dialog
									// index is directly the slot in the record and document
									// arrays.
									int D = Index;
									docxs[D].LoadData(FragRecs[D], DatName);
									G.NewFrag(FragClassName, FragIddBase + D, true, true);

								}
							}
						}, mActivity.SelectDialogOnCancelDummy);
					}
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
	}

	/**
	 * Deletes every chosen entry when AllChoosen is set. Otherwise it deletes the selected entry:
	 * mSelected in ModeList or mDetailsIndex in ModeSubf.
	 */
	void DoDelete(final String Name, final boolean AllChoosen) {

		// ----------------------------------------------------------------
		// Confirm, then delete the selected data or all chosen data.
		// ----------------------------------------------------------------

		ArrayList<String> Items = new ArrayList<String>();
		Items.add("Confirm delete");

		mActivity.SelectDialog(Name, Items, 1, new SelectDialog.OnSelectListener() {  // With document name as title.
			@Override public void onSelect(int Index, String Item) {
				synchronized(mWindow.mRenderLocker) {

					if(Index == 0) {

						int NumContents = AllChoosen ? mChoos.length : 1;
						for(int iContent = 0; iContent < NumContents; iContent ++) {

							DataInfo Info;
							if(AllChoosen) {
								// Unchosen entries are skipped, so several deletions happen in one
								// pass.
								if(!mChoos[iContent]) continue;
								Info = mInfos[iContent];
							} else
							if(mMode == ModeList) Info = mInfos[mSelected];
							else                  Info = mInfos[mDetailsIndex];

							try {
								File NfoFile = ADocx.GetUserFile(Info.mName);
								String NfoStr = Utils.ReadString(NfoFile);
								JSONArray JArr = new JSONArray(NfoStr);
								for(int i = 0; i < JArr.length(); i ++) {
									String Prefix = JArr.getString(i);
									String DatName = Prefix + ".dat";
									ADocx.GetUserFile(DatName).delete();
								}
							} catch(Exception e) {}

							File DelFile = ADocx.GetUserFile(Info.mName);
							DelFile.delete();

							// Deleting the entry shown in ModeSubf returns to the list.
							if(mMode == ModeSubf) Mode_Change(ModeList);

							// A clipboard entry that refers to a deleted file is cleared, which
							// sets mClipSubFile to -1.
							if(mClipNfoInfo != null && mClipNfoInfo.mName.equals(Info.mName)) {
								mClipNfoInfo = null;
								mClipSubFile = -1;
							}
						}

						mSelected = -1;
						if(AllChoosen) {
							mChooMode = false;
							Arrays.fill(mChoos, false);
						}
						Ctrl_InvalidateCommands();

						// mInfos keeps the deleted entries until ListAllDataFiles runs again, for
						// example through OnFileChange.
						mView.BroadcastFileChange();
					}
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
	}

	// ----------------------------------------------------------------
	// ZIP functionality.
	// ----------------------------------------------------------------
	
	private void Zip_AddFile(ZipOutputStream zos, String RelPath, File RawFile, byte[] Buf) throws Exception {
		// The entry name is RelPath + "/" + file name, so an empty RelPath produces a name
		// starting with '/'.
		zos.putNextEntry(new ZipEntry(RelPath + "/" + RawFile.getName()));
		FileInputStream fis = new FileInputStream(RawFile);
		try {
			int Len;
			while((Len = fis.read(Buf)) > 0) zos.write(Buf, 0, Len);
		} finally {
			Utils.ForceClose(fis);
		}
		zos.closeEntry();
	}
	
	/**
	 * Recurses into subdirectories, extending the entry path by each directory name.
	 */
	private void Zip_AddDirectory(ZipOutputStream zos, String RelPath, File Dir, byte[] Buf) throws Exception {
		String s = RelPath + "/" + Dir.getName();
		for(File f : Dir.listFiles()) {
			if(f.isDirectory()) Zip_AddDirectory(zos, s, f, Buf);
			else Zip_AddFile(zos, s, f, Buf);
		}
	}
	
	/**
	 * Writes the user's .sso file first. Then, for each chosen entry, it writes the .dat files,
	 * the .nfo and the .lay under a folder named by ADocx.UserPath. On any failure it logs, shows
	 * a toast, closes both streams and returns false.
	 */
	boolean Zip_AllChoosenFiles(File OutFile) {

		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			// Create an enclosed stream.
			byte[] Buf = new byte[1024];
			fos = new FileOutputStream(OutFile);
			zos = new ZipOutputStream(fos);
			
			// Always add the user's .sso file.
			ADocx.GetSaveFile(ADocx.UserPath + ".sso");
			
			Zip_AddFile(zos, "", ADocx.GetSaveFile(ADocx.UserPath + ".sso"), Buf);
			String RelPath = ADocx.UserPath;

			// Add each file one by one.
			for(int iInfo = 0; iInfo < mInfos.length; iInfo ++) {
				if(!mChoos[iInfo]) continue;
				
				DataInfo Info = mInfos[iInfo];
				// The .lay name uses the base name up to the first '.'.
				File LayFile = ADocx.GetUserFile(Info.mName.substring(0, Info.mName.indexOf('.')) + ".lay");
				File NfoFile = ADocx.GetUserFile(Info.mName);
								
				// Try to find and add those data files.
				String NfoStr = Utils.ReadString(NfoFile);
				JSONArray JArr = new JSONArray(NfoStr);
				int NumDatFiles = JArr.length();
				for(int i = 0; i < NumDatFiles; i ++) {
					String Prefix = JArr.getString(i);
					File DatFile = ADocx.GetUserFile(Prefix + ".dat");
					Zip_AddFile(zos, RelPath, DatFile, Buf);
				}
				
				Zip_AddFile(zos, RelPath, NfoFile, Buf);
				Zip_AddFile(zos, RelPath, LayFile, Buf);
			}
			
			// Closing the zip stream finishes the archive and also closes fos.
			zos.close();
			return true;
		} catch (Exception e) {
			TLog.logException(e);
			ToastException(e);
			try { if(zos != null) zos.close(); } catch(Exception e2) {}
			try { if(fos != null) fos.close(); } catch(Exception e2) {}
			return false;
		}
	}
	
	// ----------------------------------------------------------------
	// Command feedback/click.
	// ----------------------------------------------------------------
	
	@Override boolean OnCommand(Object Ctrl, int CtrlId) {

		// Commands from other controls go to the base class. In this control, ids 0..2 mean
		// bottom-row buttons and ids from Cmd_Card0 mean cards, each read differently per mode.
		if(Ctrl != this) return super.OnCommand(Ctrl, CtrlId);

		if(mMode == ModeList) {

			if(mChooMode) { // Choose and delete, etc.

				// "All" clears every flag when all are already chosen, otherwise it chooses all.
				// Example: 3 of 5 chosen gives all 5 chosen.
				if(CtrlId == 0) { // Select all/none.
					int NumChoosen = 0;
					for(boolean Choo : mChoos) if(Choo) NumChoosen ++;
					if(NumChoosen == mChoos.length) Arrays.fill(mChoos, false);
					else                            Arrays.fill(mChoos, true);
				} else if(CtrlId == 1) {

					DoDelete("Delete selected...", true);

				} else if(CtrlId == 2) { // Send mail with attachment.

					// Create an archive file, a zip file closing into single stream.

					try {
						// The temporary zip name combines the user path and the current
						// milliseconds, so repeated mails do not reuse a file.
						String TmpName = "tmp/" + ADocx.UserPath + "_"+ System.currentTimeMillis() +".zip";
						File OutZipFile = ADocx.GetSaveFile(TmpName);
						// The tmp folder is created before the zip is written.
						OutZipFile.getParentFile().mkdirs(); // Make sure temporary folder exists.
						OutZipFile.getAbsolutePath();

						if(Zip_AllChoosenFiles(OutZipFile)) {
							
							// Obtain current time.
							String DateStr = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(System.currentTimeMillis());
							String Subject = "[Measurement data attached " + DateStr + "]";

							// Generate mail intent.
							final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
							emailIntent.putExtra(Intent.EXTRA_TEXT, Subject);
							emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(OutZipFile));

							mActivity.startActivity(emailIntent);
						}

					} catch(Exception e) {
						TLog.logException(e);
						ToastException(e);
					}
				} else
				if(CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mInfos.length) {
					int iCard = CtrlId - Cmd_Card0;

					mChoos[iCard] = !mChoos[iCard];
				}
			} else { // Function and brief entry.

				if(CtrlId == 0) {

					// Cycles -1, 0, 1, 2 and back to -1.
					if(++ mFilterFileType >= 3) mFilterFileType = -1;
					ApplyFilter();
					OnChangeLayout();

				} else if(CtrlId == 1) {

					// Cycles -1, 0, 1, 2, 3 and back to -1.
					if(++ mFilterModuSpec >= 4) mFilterModuSpec = -1;
					ApplyFilter();
					OnChangeLayout();

				} else if(CtrlId == 2) {

					// Steps through 0, 2, 4, 8, 16, 24, 32, 64, 96 and back to 0. 24 and 96
					// combine the two side bits of one group, and any unexpected value resets to
					// 0.
					switch(mFilterPartFlag) {
					case 0:  mFilterPartFlag =  2 << 0; break;
					case 2:  mFilterPartFlag =  4 << 0; break;
					case 4:  mFilterPartFlag =  8 << 0; break;
					case 8:  mFilterPartFlag = 16 << 0; break;
					case 16: mFilterPartFlag = 24 << 0; break;
					case 24: mFilterPartFlag = 32 << 0; break;
					case 32: mFilterPartFlag = 64 << 0; break;
					case 64: mFilterPartFlag = 96 << 0; break;
					default: mFilterPartFlag =         0; break;
					}
					ApplyFilter();
					OnChangeLayout();

				} else if(CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mInfos.length) {
					mSelected = CtrlId - Cmd_Card0;
					mSelectTime = System.currentTimeMillis();

					// EMGX entries open directly with no confirmation and never as virtual. Other
					// entries enter ModeSubf only if their sub-files were parsed.
					if(mInfos[mSelected]._FileType == 2) {
						DoOpenTest(mInfos[mSelected].mName, mInfos[mSelected]._FileType, false);
					} else if(mInfos[mSelected].mSubFiles != null) {
						Mode_Change(ModeSubf);
					}
				}
			}

		} else if(mMode == ModeSubf) {

			// mDetailsIndex was set by Mode_Change when ModeSubf was entered.
			final DataInfo Info = mInfos[mDetailsIndex];

			if(CtrlId == 0) {

				DoDelete(Info.mName, false);

			} else if(CtrlId == 1) {

				Mode_Change(ModeList);

			} else if(CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + Info.mSubFiles.length + 1) {

				mSelected = CtrlId - Cmd_Card0;
				mSelectTime = System.currentTimeMillis();

				if(mSelected == Info.mSubFiles.length) { // Load all.

					// Loading all sub-files asks for confirmation first; a single sub-file opens
					// the menu instead.
					DoOpenTestConfirm(Info.mName, Info._FileType);

				} else { // Load one.

					DoPopupSubFile(Info);

				}
			}
		}

		return true;
	}

	// ----------------------------------------------------------------
	// Card scrolling touch handler.
	// ----------------------------------------------------------------

	@Override
	boolean OnTouch (SimpleTouch t) {

		// Touches are handled only while the view lets this control scroll.
		if(!mView.Scroll_IsAvail(this)) return false;

		UiSet UiRoot = mView.UiRoot, UiDown = mView.UiDown;

		if(t.IsDown()) {

			// A new drag is set up only when no scroll is already prepared.
			if(!mView.Scroll_IsReady()) {
				mChooCard = -1;
				
				UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);

				// Scrolling starts only for presses on the card group or on one of the current
				// cards.
				if(Group != null && UiDown != null && UiDown.Ctrl == this && 
					(UiDown.CtrlId == Cmd_CardGrp || (UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + NumCards()))) {
						// Snapshots the target so that OnScroll can measure how far the user
						// dragged by hand.
						CardTargetBefore = CardTarget;
						CardScroll = CardTarget;
						Group.ScrollY = CardTarget * CardStep;

						// The history starts filled with the start position, so early samples
						// contribute zero distance.
						Arrays.fill(ScrollRecentDatas, Group.ScrollY);
						Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis() / 1000.0f);

						// Sets up a vertical scroll from the touch point, starting at the group's
						// current pixel offset.
						mView.Scroll_Setup(this, t.X, t.Y, 0, mWindow.mUiScale * 15, 0, Group.ScrollY, 0, 2.0f, AView.ScrollDirection.Vertical);
						// Only list cards can become long-press candidates for choose mode.
						if(mMode == ModeList && (UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + mInfos.length)) {
							mChooCard = UiDown.CtrlId - Cmd_Card0;
							mChooTime = System.currentTimeMillis();
							mScrolled = false;
						}
						TLog.e("Scroll_Setup()");
				}
			}

		} else if(t.IsUp() || t.IsCancel()) {
			// Releasing or cancelling ends any pending long press.
			mChooCard = -1;

			if(t.IsCancel()) {
				TLog.e("Scroll_Cancel()");
				mView.Scroll_Cancel();
			} else {
				TLog.e("Scroll_Finish()");
				mView.Scroll_Finish();

			}

		} else if(t.IsMove()) {
			mView.Scroll_Perform(t.X, t.Y);
		}

		return true;
	}

	@Override
	void OnScroll
    (ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir) {
		
		if(Ctrl != this) super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
		else {

			// Any scroll event suppresses the long-press toggle that OnDraw would otherwise fire.
			mScrolled = true;

			UiSet UiRoot = mView.UiRoot;
			UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
			if(Group == null) return;

			final float um = mWindow.mUiScale;
			// AbsY is in pixels, so dividing by the card step gives the offset in cards. Example:
			// AbsY -300 with step 100 gives -3.
			float PpStep = CardStep;

			// Scroll position in cards.
			CardScroll = AbsY / PpStep;

			// Obtain scrolling time offset, and finish direction/speed, to filter threshold.
			float NowSecs = SystemClock.uptimeMillis() / 1000.0f;
			// Drops the oldest sample and appends the current one.
			if(State == AView.ScrollState.Progress) {
				for(int i = 1; i < ScrollNumRecents; i ++) {
					ScrollRecentDatas[i - 1] = ScrollRecentDatas[i];
					ScrollRecentTimes[i - 1] = ScrollRecentTimes[i];
				}
				ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;
				ScrollRecentTimes[ScrollNumRecents - 1] = NowSecs;
			}

			// Change card scroll target, invoking repaint.
			if(State == AView.ScrollState.Finish) {

				// Finally compute both distance and time delta, getting speed.
				float DistSum = 0, TimeSum = 0;
				for(int i = 1; i < ScrollNumRecents; i ++) {

					// Only steps whose later sample is within 0.1 s of release count, so a pause
					// before lifting the finger cancels inertia.
					if(NowSecs - ScrollRecentTimes[i] > 0.1f) continue; // Do not take those too old item, up-down return is one example.

					float Dist = ScrollRecentDatas[i] - ScrollRecentDatas[i - 1];
					float Time = ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];
					DistSum += Dist;
					TimeSum += Time;
				}

				// Manual scroll amount; must exceed a threshold, then support inertial scroll.
				float ManualScroll = CardScroll - CardTargetBefore;
				// Inertia needs at least 0.75 cards of hand movement, at least 5 UI units of
				// recent movement, and a positive recent time.
				boolean UseSpeed = (Math.abs(ManualScroll) >= 0.75f
						&& Math.abs(DistSum) >= 5 * um && TimeSum >= 0.0001f);

				// Bias toward the scroll direction.
				float OverScrollAmount = UseSpeed ? 0.1f : 0.5f;
				// The bias pushes rounding toward the drag direction. Example without speed:
				// CardScroll -2.3 moving negative gives round(-2.8) = -3.
				float OverScroll = DistSum >= 0 ? OverScrollAmount : -OverScrollAmount;

				// Extrapolate a quarter second of the release speed.
				if(UseSpeed) {
					// Example with speed: -400 px in 0.05 s with a 100 px step is -80 cards/s. A
					// quarter second adds -20, so CardTarget is round(-2.3 - 20 - 0.1) = -22
					// before clamping.
					float ScrollSpdPerS = DistSum / TimeSum;
					ScrollSpdPerS /= PpStep;
					CardTarget = Math.round(CardScroll + 0.25f * ScrollSpdPerS + OverScroll);
					TLog.v("Scroll [Ovr]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=" + ScrollSpdPerS + ", OS=" + OverScroll);
				} else {
					CardTarget = Math.round(CardScroll + OverScroll);
					TLog.v("Scroll [Man]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=NONE, OS=" + OverScroll);
				}

				// Clamps the flung target to the valid range, then saves the layout for the
				// current mode.
				CorrectScroll();
				TLog.e("CardTarget="+CardTarget);
				mView.SaveLayout(AIdex.mMode);
			}
		}
	}

	// ----------------------------------------------------------------
	// Rendering.
	// ----------------------------------------------------------------

	private int NumCardsVisible() {
		// Seven cards fit when the control is at least as tall as it is wide, otherwise three.
		return mCtrlRect.height() >= mCtrlRect.width() ? 7 : 3;
	}
	private int NumCards() {
		// In ModeSubf there is one card per sub-file plus the "Load all" card.
		return mMode == ModeList ? mInfos.length : mInfos[mDetailsIndex].mSubFiles.length + 1;
	}

	// Negative is "scroll-down".
	private void CorrectScroll() {
		int NumCardsVisible = NumCardsVisible();
		int NumCards = NumCards();
		// The target is stored negated, so it is flipped to clamp against
		// 0..NumCards-NumCardsVisible and flipped back. Example: 10 cards, 7 visible: -5 becomes
		// 5, clamps to 3 and ends as -3. With fewer cards than visible slots it ends at 0.
		CardTarget = -CardTarget;

		if(CardTarget > NumCards - NumCardsVisible)
			CardTarget = NumCards - NumCardsVisible;

		if(CardTarget < 0)
			CardTarget = 0;

		CardTarget = -CardTarget;
	}

	void OnChangeLayout() {
		CorrectScroll();
		// Resetting the alpha shows the scroll bar fully again after a layout change.
		mScrollAlpha = 1.0f;
	}

	private void DrawScrollBar(Canvas c, Paint p,  int rl, int rt, int rr, int rb) {
		// The alpha is animated by the view on each draw, and the bar is drawn only while it stays
		// above 0.
		mScrollAlpha = mView.Scroll_AnimateAlpha(this, mScrollAlpha);

		if(mScrollAlpha > 0) {
			int rw = rr - rl;
			// The bar sits at the right edge, 2% of the width wide but at least 2 px.
			int st = rt, sb = rb, sr = rr, sl = sr - Math.max(2, Math.round(rw * 0.02f));

			float sa = Utils.AddTransition(Utils.Transition.DECELERATE, Math.min(1, mScrollAlpha));
			ACtrlUtil.VScrollBar_Draw(c, p, sl, st, sr, sb, NumCards(), NumCardsVisible(), -CardScroll, sa);
		}
	}

	private void DrawDataItem(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp, final int rl, int it, final int rr, int ib, int ItemH, int PrsvH, int StepH,
			int Cmd, int FillColor, int DateTimeColor, int FileTypeColor, int ModuSpecColor,
			Bitmap[] PartBmps, String DateTime, String FileType, String ModuSpec, int PartFlag) {

		// Plot button body.
		ACtrlUtil.Button(c, p, rl, it, rr, ib, null,
			Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 :  0,
			FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);

		// Text and icons are centred vertically in the item; icon height is taken from the first
		// bitmap.
		float TextY = it + ItemH * 0.5f, IconY = it + (ItemH - PartBmps[0].getHeight()) * 0.5f;

		// Plot button contents.
		p.setTextSize(mItem_TextS);

		if(DateTime != null) {
			p.setColor(DateTimeColor);
			Utils.DrawTextSingle(c, mItem_DateTimeX, TextY, 16, DateTime, p);
		}
		if(FileType != null) {
			p.setColor(FileTypeColor);
			Utils.DrawTextSingle(c, mItem_FileTypeX, TextY, 16, FileType, p);
		}
		if(ModuSpec != null) {
			p.setColor(ModuSpecColor);
			Utils.DrawTextSingle(c, mItem_ModuSpecX, TextY, 16, ModuSpec, p);
		}

		p.setAlpha(255);
		// Every bitmap whose bit is set is drawn at the same position, so the icons overlay one
		// another.
		for(int Bit = 0; Bit < PartBmps.length; Bit ++) {
			if(((1 << Bit) & PartFlag) != 0)
				c.drawBitmap(PartBmps[Bit], mItem_PartIconX, IconY, p);
		}
	}

	private int GetFillColor(int i) {
		int FillColor = ACtrlUtil.ButtonFlatColor;
		if(mSelectTime != 0 && i == mSelected) {
			long Elapsed = System.currentTimeMillis() - mSelectTime;
			if(Elapsed < 2000) {
				// The blend factor grows from 0 to 255 over 2000 ms; at 1000 ms it is 127.
				int Alpha = (int)Elapsed * 255 / 2000;
				FillColor = 0xFF000000 | Utils.LerpColor(FillColorActive, FillColor, Alpha);
			} else {
				// Clearing mSelectTime ends the fade for good until the next selection.
				mSelectTime = 0;
			}
		}
		return FillColor;
	}

	// update member status variable: mItem_XXX.
	private Bitmap[] PreparePartIcons(int rl, int rr, int ItemH) {
		// Part icons.
		int ReqPartBmpSize = Math.round(ItemH * 0.9f);
		Bitmap[] PartBmps = (Bitmap[])GetAutoRes("PartBmps");
		boolean ShouldGenPartBmps = false;
		if(PartBmps == null) ShouldGenPartBmps = true;
		else
		if(Math.max(PartBmps[0].getWidth(), PartBmps[0].getHeight()) != ReqPartBmpSize) {
			PartBmps = null;
			PopAutoRes("PartBmps");
			ShouldGenPartBmps = true;
		}
		if(ShouldGenPartBmps) {
			PartBmps = mView.mConf.GenerateScaledPartBitmaps(ReqPartBmpSize);
			AddAutoRes("PartBmps", PartBmps);
		}
		final int NumPartBmps = PartBmps.length;

		// 13 -> date time, 4 -> file type, 3 -> module spec.
		final float MyTextS = 0.5f;
		// Width units are half a text size per character across 11.5 text sizes. Example: 1000 px
		// wide and ItemH 60 gives about 77.7, capped by ItemH*0.5 = 30, if the button maximum
		// allows. Then the columns are 195, 60 and 45 wide with 15 px gaps, total 405, so
		// DateTimeX = rl + 297.5.
		float HorzMaxTextS = (rr - rl - ItemH) * 0.95f / 11.5f;
		float VertMaxTextS = Math.min(ItemH * 0.5f, ACtrlUtil.mButtonMaxTextSize);
		float TextS = Math.min(HorzMaxTextS, VertMaxTextS);

		float DateTimeW = TextS * MyTextS * 13.0f, FileTypeW = TextS * MyTextS * 4.0f, ModuSpecW = TextS * MyTextS * 3.0f;
		float PartIconW = ItemH, GapW = TextS * MyTextS * 1.0f;
		float TotalW = DateTimeW + GapW + FileTypeW + GapW + ModuSpecW + GapW + PartIconW;

		float DateTimeX = rl + (rr - rl - TotalW) * 0.5f, FileTypeX = DateTimeX + DateTimeW + GapW;
		// The icon is centred inside a column as wide as the item height.
		float ModuSpecX = FileTypeX + FileTypeW + GapW, PartIconX = ModuSpecX + ModuSpecW + GapW + (ItemH - PartBmps[0].getWidth()) * 0.5f;

		mItem_TextS = TextS;
		mItem_DateTimeW = DateTimeW;
		mItem_FileTypeW = FileTypeW;
		mItem_ModuSpecW = ModuSpecW;
		mItem_PartIconW = PartIconW;
		mItem_GapW = GapW;
		mItem_TotalW = TotalW;

		mItem_DateTimeX = DateTimeX;
		mItem_FileTypeX = FileTypeX;
		mItem_ModuSpecX = ModuSpecX;
		mItem_PartIconX = PartIconX;
		return PartBmps;
	}

	/**
	 * Draws one card per filtered entry, then the scroll bar. Chosen entries are green in choose
	 * mode; other entries use the selection fade colour.
	 */
	private void DrawDataList(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp, int rl, int rt, int rr, int rb, int ItemH, int PrsvH, int StepH) {

		// Prepare icons shared among drawing work.
		Bitmap[] PartBmps = PreparePartIcons(rl, rr, ItemH);

		// Toggle flashing state.
		boolean CanDisplayParts = ((int)(System.currentTimeMillis() % 1000) < 500);

		// Set both feedback (select) and "choose" mode color.
		int ChooFillColor = Utils.Lighten(Color.GREEN);

		// A single card is the user interface entity.
		for(int i = 0; i < mInfos.length; i ++) {

			// Hit areas are registered once at their unscrolled position; only the drawing is
			// shifted by the group's ScrollY.
			int it = rt + StepH * i, ib = it + ItemH, Cmd = Cmd_Card0 + i;
			if(Grp.FindFast(this, Cmd) == null) {
				Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
			}

			it = (int)(it + Grp.ScrollY);
			// Cards entirely outside the visible band are not drawn.
			ib = (int)(ib + Grp.ScrollY);  if(it >= rb || ib <= rt) continue; // Optional out-of-mCtrlRect check.

			int FillColor = mChooMode && mChoos[i] ? ChooFillColor : GetFillColor(i);

			int DateTimeColor = mItem_DTColor, FileTypeColor = mItem_FTColor, ModuSpecColor = mItem_MSColor;

			DataInfo Info = mInfos[i];

			// Bit 0 is always drawn, while the part icons blink on for the first half of every
			// second.
			DrawDataItem(c, p, UiRoot, UiDown, Grp, rl, it, rr, ib, ItemH, PrsvH, StepH,
					Cmd, FillColor, DateTimeColor, FileTypeColor, ModuSpecColor,
					PartBmps, Info.mDateTime, Info.mFileType, Info.mModuSpec,
					(CanDisplayParts ? Info.mPartFlag : 0) | 1);
		}

		DrawScrollBar(c, p, rl, rt, rr, rb);
	}

	/**
	 * Draws one card per sub-file followed by the "Load all" card for mInfos[mDetailsIndex].
	 */
	private void DrawSubfList(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp, int rl, int rt, int rr, int rb, int ItemH, int PrsvH, int StepH) {

		// Prepare icons shared among drawing work.
		Bitmap[] PartBmps = PreparePartIcons(rl, rr, ItemH);

		// Toggle flashing state.
		boolean CanDisplayParts = ((int)(System.currentTimeMillis() % 1000) < 500);

		// Configure for info layout.
		DataInfo Info = mInfos[mDetailsIndex];

		// A single card is the user interface entity.
		int i, NumCardsDraw = Info.mSubFiles.length + 1;
		for(i = 0; i < NumCardsDraw; i ++) {

			int it = rt + StepH * i, ib = it + ItemH, Cmd = Cmd_Card0 + i;
			if(Grp.FindFast(this, Cmd) == null) {
				Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
			}

			it = (int)(it + Grp.ScrollY);
			ib = (int)(ib + Grp.ScrollY);  if(it >= rb || ib <= rt) continue; // Optional out-of-mCtrlRect check.

			// Configure variable, string, etc.
			String DateTime, ModuSpec;
			int PartFlag;
			int DateTimeColor, FileTypeColor, ModuSpecColor;

			// A sub-file card names its single device. A zero or unrecognised module value shows
			// "___".
			if(i < Info.mSubFiles.length) {
				DateTime = Info.mDateTime;  // Same as parent.

				if(Info.mSubModus[i] == 1) ModuSpec = AIdex.ModTypeNames[0];
				else
				if(Info.mSubModus[i] == 2) ModuSpec = AIdex.ModTypeNames[1];
				else
				if(Info.mSubModus[i] == 4) ModuSpec = "PUL";
				else
				if(Info.mSubModus[i] == 8) ModuSpec = "A2P";
				else
					ModuSpec = "___";

				PartFlag = Info.mSubParts[i];

				// Color.
				DateTimeColor = mItem_DTColor;
				FileTypeColor = mItem_FTColor;
				ModuSpecColor = mItem_MSColor;

			} else {
				// The last card shows the entry's combined module letters and part bits.
				DateTime = "[ Load all ]";
				ModuSpec = Info.mModuSpec;
				PartFlag = Info.mPartFlag;

				DateTimeColor = mItem_FTColor;
				FileTypeColor = mItem_FTColor;
				ModuSpecColor = mItem_MSColor;
			}

			int FillColor = GetFillColor(i);
			String FileType = Info.mFileType;  // Same as parent.

			if(!CanDisplayParts) PartFlag = 0;  // Make them all dim!

			DrawDataItem(c, p, UiRoot, UiDown, Grp, rl, it, rr, ib, ItemH, PrsvH, StepH,
				Cmd, FillColor, DateTimeColor, FileTypeColor, ModuSpecColor,
				PartBmps, DateTime, FileType, ModuSpec, PartFlag | 1);
		}

		DrawScrollBar(c, p, rl, rt, rr, rb);

	}

	/**
	 * Splits the control into NumCardsVisible card rows plus one bottom row. Example: 480x800
	 * gives margin 10, StepH 98, gap 10, ItemH 88, and a total height of 774 centred vertically.
	 */
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {

		// Prepare parameter.
		Rect rc = mCtrlRectOut;
		int rcW = rc.width(), rcH = rc.height();

		int mw = Math.round(Math.min(rcW, rcH) * 0.02f);
		int rw = rcW - mw * 2, rl = rc.left + mw, rr = rl + rw;

		int NumCardsVisible = NumCardsVisible();
		int StepH = (rcH - mw) / (NumCardsVisible + 1), PrsvH = Math.max(2, Math.round(StepH * 0.1f)), ItemH = StepH - PrsvH;

		int rh = (NumCardsVisible + 1) * StepH - PrsvH, rt = rc.top + (rcH - rh) / 2, rb = rt + rh, rbGroup = rt + StepH * NumCardsVisible - PrsvH;

		// Create/Recycle.
		UiSet Grp = UiRoot.FindFast(this, Cmd_CardGrp);
		if(Grp == null)
			Grp = UiRoot.Add(new RectF(rl, rt, rr, rbGroup), this, Cmd_CardGrp);

		// Scrolling calculation.
		if(!mView.Scroll_IsDoing()) {
			// Without an active drag, the offset eases 15% of the remaining distance toward
			// CardTarget per frame and snaps once closer than 0.01 card.
			float Delta = CardTarget - CardScroll;
			if(Math.abs(Delta) < 0.01f) {
				CardScroll = CardTarget;
			} else {
				float Speed = 0.15f * Delta;
				CardScroll += Speed;
			}
		}

		CardStep = StepH;
		// A negative CardScroll gives a negative ScrollY, moving cards up.
		Grp.ScrollY = CardScroll * CardStep;

		int CardDown = -1;
		if(UiDown != null && UiDown.Ctrl == this) {
			CardDown = UiDown.CtrlId;
		}

		// Set text size.
		c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc.left, Math.max(rc.top, rt - PrsvH), rc.right, rbGroup + PrsvH);

		float TextS = Math.min((rw / 20.0f), ItemH * 0.8f);
		p.setTextSize(TextS);

		// The button text size cap is overridden for this drawing and restored after the bottom
		// row.
		final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		ACtrlUtil.mButtonMaxTextSize = ACtrlUtil.UiButtonMaxTextSize;

		// Different draw among menu modes.
		if(mMode == ModeList) {
			DrawDataList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
		} else
		if(mMode == ModeSubf) {
			DrawSubfList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
		}

		c.restore();

		// Reserved for select-mode.
		if(mMode == ModeList) {
			// The bottom row lies just below the last visible card.
			int t = rt + StepH * NumCardsVisible, b = t + ItemH;

			if(mChooMode) {
				int BtnW = (rr - rl - mw * 2) / 3;
				for(int i = 0; i < 3; i ++) {
					int Cmd = Cmd_Button0 + i;
					int l = rl + Utils.StepWithSize(rr - rl, BtnW, i, 3, false), r = l + BtnW;
					String BtnText = i == 0 ? "All" : (i == 1 ? "Delete" : "Mail..");
					ACtrlUtil.CmdButton(c, p,  UiRoot, this, Cmd, l, t, r, b, BtnText, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0);
				}
			} else {

				// Filters.
				Bitmap[] PartBmps = (Bitmap[])GetAutoRes("PartBmps");
				int FillColor = ACtrlUtil.ButtonFlatColor;
				boolean HasFilter = mFilterFileType >= 0 || mFilterModuSpec >= 0 || mFilterPartFlag != 0;
				if(HasFilter) FillColor = Utils.Lighten(Color.GREEN);

				String _FileType = mFilterFileType < 0 ? "ALL" :
					(mFilterFileType == 0 ? FILETYPE_TEST :
						(mFilterFileType == 1 ? FILETYPE_EXER : "EMGX"));
				
				String _ModuSpec = mFilterModuSpec < 0 ? "ALL" :
					(mFilterModuSpec == 0 ? AIdex.ModTypeNames[0] :
						(mFilterModuSpec == 1 ? AIdex.ModTypeNames[1] :
							(mFilterModuSpec == 2 ? "PUL" : "A2P")));

				// Register actual button.
				if(UiRoot.FindFast(this, 0) == null) UiRoot.Add(new RectF(mItem_FileTypeX, t, mItem_FileTypeX + mItem_FileTypeW, b), this, 0);
				// The filter touch areas line up with the columns computed in PreparePartIcons.
				// They share ids 0..2 with the choose-mode buttons and keep the position of their
				// first registration.
				if(UiRoot.FindFast(this, 1) == null) UiRoot.Add(new RectF(mItem_ModuSpecX, t, mItem_ModuSpecX + mItem_ModuSpecW, b), this, 1);
				if(UiRoot.FindFast(this, 2) == null) UiRoot.Add(new RectF(mItem_PartIconX, t, mItem_PartIconX + mItem_PartIconW, b), this, 2);

				// With no part filter, 65535 lights every part icon; otherwise only the filtered
				// bits plus bit 0 are shown.
				DrawDataItem(c, p, UiRoot, UiDown, Grp, rl, t, rr, b, ItemH, PrsvH, StepH,
					-1, FillColor, mItem_FTColor, mItem_FTColor, mItem_MSColor,
					PartBmps, "    Filter:", _FileType, _ModuSpec, mFilterPartFlag == 0 ? 65535 : ((mFilterPartFlag) | 1));
			}
		} else
		if(mMode == ModeSubf) {
			int t = rt + StepH * NumCardsVisible, b = t + ItemH;
			int BtnW = (rr - rl - mw) / 2;
			for(int i = 0; i < 2; i ++) {
				int Cmd = Cmd_Button0 + i;
				int l = rl + Utils.StepWithSize(rr - rl, BtnW, i, 2, false), r = l + BtnW;
				ACtrlUtil.CmdButton(c, p,  UiRoot, this, Cmd, l, t, r, b, i == 0 ? "Delete" : "List", Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0);
			}
		}

		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;

		if(mMode == ModeList) {

			// A press held 500 ms without scrolling toggles choose mode. Entering it chooses the
			// pressed card, and leaving it clears every flag.
			if(mChooCard >= 0 && !mScrolled) { // If not scrolled ...
				if(System.currentTimeMillis() - mChooTime >= 500) {

					mChooMode = !mChooMode;
					Arrays.fill(mChoos, false);
					if(mChooMode) mChoos[mChooCard] = true;

					// Refresh option keys when begin/end selection mode.
					Ctrl_InvalidateCommands();

					mChooCard = -1;
				}
			}

		}
	}
}
