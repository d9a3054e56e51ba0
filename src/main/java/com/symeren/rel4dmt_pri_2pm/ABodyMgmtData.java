/*
 * Lists the user's saved measurement records (the .nfo files in the user directory) as scrollable
 * cards and lets the user filter, open, delete, zip or mail them. ListAllDataFiles reads each
 * record's subfile list and the first header line of every .dat file to derive its type, module
 * flags and body-part flags into mInfosAll. ApplyFilter then narrows that to mInfos and resets the
 * parallel choice array mChoos. OnDraw registers hit rectangles and eases CardScroll toward
 * CardTarget, while OnTouch and OnScroll set a new target from drags. OnCommand turns taps into
 * mode switches between the record list and one record's subfile list, into dialogs, or into
 * opening a record, whose data files are then loaded on a worker thread.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;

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

class ABodyMgmtData extends ACtrl
{
	private static final int mItem_FTColor = Color.BLACK;
	private static final int mItem_DTColor = Color.GRAY;
	private static final int mItem_MSColor = 0xffbb0000;
	
	/**
	 * Card i is reported as Cmd_Card0 + i and decoded by subtracting Cmd_Card0; the bottom-row
	 * buttons use Cmd_Button0 + 0..2, and the scrolling group itself uses Cmd_CardGrp.
	 */
	static final int Cmd_CardGrp = 10;
	static final int Cmd_Card0 = 100;
	static final int Cmd_Button0 = 0;
	
	static final int ModeList = 0;
	static final int ModeSubf = 1;
	
	/**
	 * Display strings for _FileType 0, 1 and 2; ApplyFilter maps mFileType back to these indices
	 * by comparing against them.
	 */
	static final String FILETYPE_TEST = "TEST";
	static final String FILETYPE_EXER = "EXER";
	static final String FILETYPE_EMGX = "2EMX";
	
	/**
	 * Number of recent drag samples kept to estimate fling speed when a drag ends.
	 */
	static final int ScrollNumRecents = 3;
	
	/**
	 * One entry per .nfo record; the mSub* arrays are indexed by subfile position and all have the
	 * length of the record's JSON array.
	 */
	static class DataInfo
	{
		/**
		 * 0 when the name's fourth "_" field is "test", otherwise 1, overridden to 2 when a
		 * sibling .emgx file exists.
		 */
		int _FileType;		// Calculated
		/**
		 * Module bits ORed over subfiles: 1 emg, 2 mon, 4 pu1 or pu2 in test mode 1, 8 other pu2,
		 * 16 unknown device; reset to 0 for emgx records.
		 */
		int _ModuSpec;		// Calculated
		String mDateTime;	// Calculated
		String mFileType;	// Calculated
		String mModuSpec;	// Calculated
		/**
		 * OR of all mSubParts; bit 0 is never set here, because the drawing code adds it itself.
		 */
		int mPartFlag;		// Calculated
		String mName;
		
		String[] mSubFiles;
		/**
		 * Raw PartSpec from each .dat header, decimal-packed as group*10000 + part*100 + side,
		 * each 1-based, with 0 meaning unspecified.
		 */
		int[] mSubPspcs;
		int[] mSubChnls; // Calculated
		int[] mSubModus; // Calculated
		int[] mSubParts; // Calculated
	}
	
	int mMode = ModeList;
	/**
	 * Index into mInfos in list mode, or into the subfiles in subfile mode, where the value
	 * mSubFiles.length selects the trailing "Load all" card; -1 means none.
	 */
	int mSelected = -1;
	/**
	 * Card pressed at touch-down in list mode; OnDraw toggles choose mode once it has been held
	 * 500 ms without scrolling.
	 */
	private int mChooCard = -1;
	private boolean mScrolled = false;
	private long mChooTime;
	private boolean mChooMode = false;
	/**
	 * One flag per entry of mInfos; it is rebuilt, and so cleared, whenever ApplyFilter runs.
	 */
	boolean[] mChoos;
	// Managed-data list
	int mFilterFileType = -1; // -1=All, 0=Test, 1=Exer, 2=Emgx
	int mFilterModuSpec = -1; // -1=All, 0=Emg, 1=Mon, 2=A2p, 3=Pu
	int mFilterPartFlag = 0;  // 0=All, else part bit mask
	private float mItem_PartIconW;
	private float mItem_DateTimeW;
	private float mItem_FileTypeW;
	private float mItem_ModuSpecW;
	private float mItem_TextS;
	private float mItem_TotalW;
	private float mItem_GapW;
	private float mItem_DateTimeX;
	private float mItem_FileTypeX;
	private float mItem_ModuSpecX;
	private float mItem_PartIconX;
	private float CardStep;
	private float CardScroll;
	/**
	 * Ring of the last three drag positions (pixels) and their times (seconds), shifted left on
	 * each progress event, which OnScroll uses to compute fling speed.
	 */
	final float[] ScrollRecentDatas = new float[ScrollNumRecents];
	final float[] ScrollRecentTimes = new float[ScrollNumRecents];
	DataInfo[] mInfosAll;
	DataInfo[] mInfos; // Filtered from mInfosAll
	// Clipped subfile
	static int mClipSubFile;
	/**
	 * Static, so a copied subfile (record plus subfile index) outlives this control; DoDelete
	 * clears it when its record is deleted.
	 */
	static DataInfo mClipNfoInfo = null;
	// Sub-file list
	int mDetailsIndex;
	/**
	 * List scroll target saved while subfile mode is shown and restored when returning to the
	 * list.
	 */
	private int List_CardTarget;
	/**
	 * Card offset the list should settle at; CorrectScroll keeps it in the range -(NumCards -
	 * visible)..0, so scrolling down makes it more negative.
	 */
	int CardTarget;
	/**
	 * Target at touch-down; a fling is only considered once CardScroll has moved at least 0.75
	 * cards away from it.
	 */
	int CardTargetBefore;
	// Item
	static final int FillColorActive = Utils.Lighten(Color.RED);
	/**
	 * Time of the latest selection, which drives the fading highlight in GetFillColor; 0 means no
	 * highlight.
	 */
	long mSelectTime;
	
	AViewIdex mView;
	
	//========//
	// Common //
	//========//
	
	ABodyMgmtData(MainActivity Activity, AViewIdex View0)
	{
		super(Activity, -1);
		mView = View0;
	}
	
	private static void ToastException(Exception e)
	{
		AToast.Show("Error ("+e.getClass().getSimpleName()+","+e.getMessage()+")");
	}
	
	/**
	 * Switches between list and subfile mode, saving or restoring the list scroll so the list
	 * reopens where it was left.
	 */
	private void Mode_Change(int NewMode)
	{
		// Read before mSelected is reset, because entering subfile mode uses it as the record to
		// show.
		final int prevSelected = mSelected;
		mScrollAlpha = 1;
		mSelected = -1;
		Ctrl_InvalidateCommands();
		
		mMode = NewMode;
		if (mMode == ModeSubf)
		{
			List_CardTarget = CardTarget;
			CardTarget = 0;
			CardScroll = 0;
			mDetailsIndex = prevSelected;
		}
		else if (mMode == ModeList)
		{
			CardScroll = CardTarget = List_CardTarget;
			// Clamps in case the list shrank meanwhile, e.g. mDetailsIndex 5 with 3 remaining
			// records reselects index 2.
			mSelected = Math.min(mDetailsIndex, mInfos.length - 1);
			mSelectTime = System.currentTimeMillis();
		}
		
		OnChangeLayout();
	}
	
	void OnFileChange()
	{
		ListAllDataFiles();
	}

	/**
	 * Returns to list mode and reloads for the new user; the huge negative target is clamped by
	 * OnChangeLayout to the last page of cards.
	 */
	void OnUserChange()
	{
		Mode_Change(ModeList);
		ListAllDataFiles();
		CardTarget = -32767;
		OnChangeLayout();
	}
	
	File GetUserDir()
	{
		return ADocx.GetUserDirectory();
	}

	/**
	 * Rebuilds mInfos from mInfosAll by the three filters in two passes: matching indices are
	 * collected first, then copied into an exactly sized array; without any filter, mInfos shares
	 * mInfosAll.
	 */
	private void ApplyFilter()
	{
		Ctrl_InvalidateCommands();
		if (mFilterFileType >= 0 || mFilterModuSpec >= 0 || mFilterPartFlag != 0)
		{
			DataInfo Info;
			int[] Indices = new int[mInfosAll.length];
			int i;
			int iCh;
			int NumMatches = 0;
			for (i = 0; i < mInfosAll.length; i++)
			{
				Info = mInfosAll[i];
				if (mFilterFileType >= 0)
				{
					int i1;
					// Any type other than TEST or EXER, including a null mFileType from a failed
					// parse, counts as index 2.
					if (FILETYPE_TEST.equals(Info.mFileType)) i1 = 0; else if (FILETYPE_EXER.equals(Info.mFileType)) i1 = 1; else i1 = 2;
					if (mFilterFileType != i1) continue;
				}
				if (mFilterModuSpec >= 0)
				{
					int ThisSpec = 0;
					if (Info.mModuSpec != null)
					{
						for (iCh = 0; iCh < Info.mModuSpec.length(); iCh++)
						{
							switch (Info.mModuSpec.charAt(iCh))
							{
							case 'E': ThisSpec |= 1; break;
							case 'R': ThisSpec |= 2; break;
							case 'P': ThisSpec |= 8; break;
							case 'L': ThisSpec |= 4; break;
							}
						}
					}
					// Filter indices 0..3 test E, R, P and L in that order, i.e. bits 1, 2, 8
					// and 4.
					int ReqFlag = mFilterModuSpec == 2 ? 8 : mFilterModuSpec == 3 ? 4 : 1 << mFilterModuSpec;
					// For example, with mFilterModuSpec 2 the required bit is 8, so a record shown
					// as "E-P-" (bits 1 and 8) passes and "ER--" does not.
					if ((ThisSpec & ReqFlag) != ReqFlag) continue;
				}
				if (mFilterPartFlag != 0)
				{
					// Passes when the record shares any bit with the filter, so filter 24 accepts
					// a record carrying only bit 8 or only bit 16.
					if ((Info.mPartFlag & mFilterPartFlag) == 0) continue;
				}
				Indices[NumMatches++] = i;
			}
			mInfos = new DataInfo[NumMatches];
			for (i = 0; i < NumMatches; i++)
			{
				mInfos[i] = mInfosAll[Indices[i]];
			}
			mChoos = new boolean[mInfos.length];
		}
		else
		{
			mInfos = mInfosAll;
			mChoos = new boolean[mInfos.length];
		}
	}
	
	/**
	 * Scans the user directory for .nfo files and builds one DataInfo each, then filters and
	 * re-clamps the scroll; a record that fails to parse is kept with whatever fields were set
	 * before the failure.
	 */
	void ListAllDataFiles()
	{
		FilenameFilter fnf = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				return (filename.toLowerCase().endsWith(".nfo"));
			}
		};
		File UserDir = GetUserDir();
		String[] names =(UserDir == null) ? null : UserDir.list(fnf);
		if (names == null) names = new String[0];
		mInfosAll = new DataInfo[names.length];
		for (int i = 0; i < mInfosAll.length; i++)
		{
			mInfosAll[i] = new DataInfo();
			DataInfo Info = mInfosAll[i];
			try
			{
				Info.mName = names[i];
				Info.mPartFlag = 0;
				// Names are split on "_": fields 0 and 1 form the date-time text and field 3 the
				// test/exer type; fewer fields throw and land in the outer catch.
				String[]NfoParts = Info.mName.split("_");
				Info.mDateTime = NfoParts[0]+"_"+NfoParts[1];
				Info._FileType = NfoParts[3].equals("test") ? 0 : 1/*exer*/;
				// The sibling name swaps the extension after the last '.' for .emgx.
				if (ADocx.GetUserFile(Info.mName.substring(0, Info.mName.lastIndexOf('.'))+".emgx").exists()) Info._FileType = 2/*emgx*/;
				Info.mFileType =
						(Info._FileType == 0) ? FILETYPE_TEST :
						(Info._FileType == 1) ? FILETYPE_EXER :
						FILETYPE_EMGX;
				Info._ModuSpec = 0;
				String NfoStr = Utils.ReadString(ADocx.GetUserFile(Info.mName));
				JSONArray JArr = new JSONArray(NfoStr);
				// A throwaway recorder used only to parse each .dat header line and read
				// mPartSpec, mChannelOnFile and Pu2TestMode.
				ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
				int NumSubFiles = JArr.length();
				Info.mSubFiles = new String[NumSubFiles];
				Info.mSubPspcs = new int[NumSubFiles];
				Info.mSubChnls = new int[NumSubFiles];
				Info.mSubModus = new int[NumSubFiles];
				Info.mSubParts = new int[NumSubFiles];
				for (int iSubFile = 0; iSubFile < NumSubFiles; iSubFile++)
				{
					String Prefix = JArr.getString(iSubFile);
					String DatName = Prefix + ".dat";
					Info.mSubFiles[iSubFile] = DatName;
					// Parse each subfile
					//  PartSpec, Channel
					BufferedReader ir = null;
					try
					{
						File DatFile = ADocx.GetUserFile(DatName); assert(DatFile != null);
						ir = new BufferedReader(new FileReader(DatFile), 512);
						String FirstLine = ir.readLine();
						DummyRecx.ImportParams(FirstLine);
					}
					catch (Exception e)
					{
						TLog.logException(e);
						// An unreadable .dat leaves this subfile's spec, channel, module and part
						// entries at 0 while the name is kept.
						continue;
					}
					finally
					{
						Utils.ForceClose(ir);
					}
					int PartSpec = DummyRecx.mPartSpec;
					// Decodes the packed PartSpec, e.g. 20302 gives group 1, part 2 and side 1, so
					// the side mask is 2; a zero field turns into -1.
					int PsGroup = (PartSpec / 10000) - 1;
					int PsPart = (PartSpec % 10000) / 100 - 1;
					int PsSide = (PartSpec % 100) - 1;
					// An unspecified side (-1) sets both side bits (mask 3), so the part matches
					// either side.
					int PsSideMask = PsSide < 0 ? 3 : 1 << PsSide;
					Info.mSubPspcs[iSubFile] = PartSpec;
					Info.mSubChnls[iSubFile] = DummyRecx.mChannelOnFile;
					{
                        int PartFlag = 0;
                        int ModuSpec = 0; // 1=Emg, 2=Mon, 4=Pul, 8=A2p, 16=other
                        String[]Parts = Prefix.split("_");
                        // Prefixes with fewer than five "_" fields get no module or part bits,
                        // though spec and channel are already stored.
                        if (Parts.length < 5) continue;
                        String DevStr = Parts[2];
                        if ("emg".equalsIgnoreCase(DevStr))
                        {
                            ModuSpec |= 1;
                            // EMG maps by 1-based group: groups 1, 3 and 6 set fixed bits 2 or 4,
                            // the rest shift the side mask to bits 3-4 or 5-6; e.g. group 2 with
                            // side mask 2 sets 16.
                            if (PsGroup >= 0 && PsPart >= 0) switch ((PsGroup + 1))
                            {
                                case 1: PartFlag |= 2; break;
                                case 2: PartFlag |= PsSideMask << 3; break;
                                case 3: PartFlag |= 4; break;
                                case 4: PartFlag |= PsSideMask << 3; break;
                                case 5: PartFlag |= PsSideMask << 3; break;
                                case 6: PartFlag |= 4; break;
                                case 7: PartFlag |= PsSideMask << 5; break;
                                case 8: PartFlag |= PsSideMask << 5; break;
                            }
                        }
                        else if ("mon".equalsIgnoreCase(DevStr))
                        {
                            ModuSpec |= 2;
                            // Monitor subfiles map by 1-based part instead of group, with the same
                            // bit layout.
                            if (PsGroup >= 0 && PsPart >= 0) switch ((PsPart + 1))
                            {
                                case 1: PartFlag |= 2; break;
                                case 2: PartFlag |= 4; break;
                                case 3: PartFlag |= PsSideMask << 3; break;
                                case 4: PartFlag |= PsSideMask << 3; break;
                                case 5: PartFlag |= PsSideMask << 3; break;
                                case 6: PartFlag |= PsSideMask << 5; break;
                                case 7: PartFlag |= PsSideMask << 5; break;
                                case 8: PartFlag |= PsSideMask << 5; break;
                            }
                        }
                        else if ("pu1".equalsIgnoreCase(DevStr))
                        {
                            ModuSpec |= 4;
                        }
                        else if ("pu2".equalsIgnoreCase(DevStr))
                        {
                            // The pu2 header's Pu2TestMode picks the module bit: 1 gives bit 4,
                            // anything else including a missing value (-1) gives bit 8.
                            int Pu2TestMode = DummyRecx.GetXpInt("Pu2TestMode", -1);
                            if (Pu2TestMode == 1 /*PUL*/) ModuSpec |= 4; else ModuSpec |= 8;
                        }
                        else
                        {
                            ModuSpec |= 16;
                        }
					    Info.mSubModus[iSubFile] = ModuSpec;
                        Info.mSubParts[iSubFile] = PartFlag;
                        Info._ModuSpec |= ModuSpec;
                        Info.mPartFlag |= PartFlag;
					}
				}
				// Emgx?
				if (Info._FileType == 2) Info._ModuSpec = 0;
				// ModuSpec
				{
					// Letters in order E, R, P, L for bits 1, 2, 8 and 4, with '-' for absent
					// bits; ApplyFilter parses this string back into bits.
					StringBuilder sb = new StringBuilder(4);
					sb.append((Info._ModuSpec & 1) != 0 ? 'E' : '-');
					sb.append((Info._ModuSpec & 2) != 0 ? 'R' : '-');
					sb.append((Info._ModuSpec & 8) != 0 ? 'P' : '-');
					sb.append((Info._ModuSpec & 4) != 0 ? 'L' : '-');
					Info.mModuSpec = sb.toString();
				}
			}
			catch (Exception e)
			{
				TLog.logException(e);
				// Keeps the subfile array non-null so NumCards and the drawing code can index a
				// failed record.
				if (Info.mSubFiles == null) Info.mSubFiles = new String[0];
			}
		}
		// Filter
		ApplyFilter();
		// End..
		OnChangeLayout();
	}
	
	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		if (FirstCreate)
		{
			ListAllDataFiles();
			CardTarget = -32767;
		}
	}
	
	@Override
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		if (super.OnLayoutBegin(FirstLayout) && !FirstLayout)
		{
			OnChangeLayout();
			return true;
		}
		return false;
	}
	
	/**
	 * Checks whether the record fits into virtual channels, words the confirmation to match, and
	 * opens it under the render lock on OK; a failed check only shows a toast.
	 */
	void DoOpenTestConfirm(final String Name, final int iFileType)
	{
		// Check Measurement data header and decide Real/Virtual
		String Msg;
		final boolean AsVirtual;
		try
		{
			AsVirtual = CanOpenTestAsVirtual(Name);
			Msg = AsVirtual ?
					"Layout will be restored and imported data loaded to virtual channel." :
					"Layout will be restored and imported data will overwrite current channel data.";
		}
		catch (Exception e)
		{
			String emsg = TLog.logException(e);
			AToast.Show("Error while Measurement data header check:\r\n"+Name+"\r\n"+emsg);
			return;
		}
		String StrYes = mActivity.getResources().getString(android.R.string.ok);
		String StrNo = mActivity.getResources().getString(android.R.string.cancel);
		mActivity.YesNoDialogEx(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, Msg, StrYes, StrNo,
			new YesNoDialog.OnSelectListener()
			{
				@Override
				public void onSelect(boolean yes)
				{
					if (!yes) return;
					synchronized (mWindow.mRenderLocker)
					{
						DoOpenTest(Name, iFileType, AsVirtual);
					}
				}
			});
	}
	
	/**
	 * True when every subfile's channel, shifted into the virtual range, fits in the device's
	 * usable storage; I/O and JSON errors and unknown devices propagate to the caller.
	 */
	boolean CanOpenTestAsVirtual(String Name) throws Exception
	{
		File NfoFile = ADocx.GetUserFile(Name);
		String NfoStr = Utils.ReadString(NfoFile);
		JSONArray JArr = new JSONArray(NfoStr);
		ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
		for (int i = 0; i < JArr.length(); i++)
		{
			String Prefix = JArr.getString(i);
			String DatName = Prefix + ".dat";
			// Parse each subfile
			//  PartSpec, Channel
			int D_File;
			BufferedReader ir = null;
			try
			{
				File DatFile = ADocx.GetUserFile(DatName); assert(DatFile != null);
				ir = new BufferedReader(new FileReader(DatFile));
				String FirstLine = ir.readLine();
				DummyRecx.ImportParams(FirstLine);
				D_File = DummyRecx.mChannelOnFile;
			}
			finally
			{
				Utils.ForceClose(ir);
			}
			int NumStorage;
			int NumChnls;
			{
				int Dvt;
				String DevStr;
				String[]Parts = Prefix.split("_");
				if (Parts.length < 5) continue;
				DevStr = Parts[2];
				if ("emg".equalsIgnoreCase(DevStr))
				{
					Dvt = ADocx.DvtEmg;
					NumStorage = AConfData.Emg_NumUsable;
				}
				else if ("mon".equalsIgnoreCase(DevStr))
				{
					Dvt = ADocx.DvtMon;
					NumStorage = AConfData.Mon_NumUsable;
				}
				else if ("pu1".equalsIgnoreCase(DevStr))
				{
					Dvt = ADocx.DvtPu2;
					NumStorage = AConfData.Pux_NumUsable;
				}
				else if ("pu2".equalsIgnoreCase(DevStr))
				{
					Dvt = ADocx.DvtPu2;
					NumStorage = AConfData.Pux_NumUsable;
				}
				else
				{
					throw new RuntimeException("Unknown device: "+DevStr);
				}
				NumChnls = mView.mConf.mNumChns[Dvt];
			}
			int D = D_File;
			// Channels below the configured count move into the virtual block: with 4 channels and
			// 8 usable, file channel 2 becomes 6 and fits, while 9 stays 9 and fails.
			if (D < NumChnls) D += NumChnls;
			if (!(D < NumStorage)) return false;
		}
		return true;
	}
	
	/**
	 * Restores the record's layout on the calling thread, then loads every subfile into its device
	 * channel on a new thread; shared static flags tell the layout loader how to treat the data
	 * and are reset when the worker ends.
	 */
	void DoOpenTest(final String Name, final int iFileType, final boolean AsVirtual)
	{
		try
		{
			// Read by the layout-loading code; it is cleared in the worker's finally, or in the
			// outer catch if setup fails.
			AIdexGask.LoadStates_ConvertToVirtualDevice = AsVirtual;
			// Read measurement data header and update # channels to layout
			if (!Config.IdexBuild)
			{
				File NfoFile = ADocx.GetUserFile(Name);
				String NfoStr = Utils.ReadString(NfoFile);
				// Hints the channel count to the layout from the subfile count, never less than 1.
				int NumSubFiles = Math.max(1, new JSONArray(NfoStr).length());
				AIdexGask.PriHintLayoutNumChnls = NumSubFiles;
			}
			if (iFileType == 2)
			{
				mView.ChangeMode(AIdex.Emgx);
				// The .emgx name replaces the text after the last '.', while the .lay name below
				// keeps only the text before the first '.'.
				String LayoutName = Name.substring(0, Name.lastIndexOf('.'))+".emgx";
				File LayoutFile = ADocx.GetUserFile(LayoutName);
				String LayoutString = Utils.ReadString(LayoutFile);
				mView.mEmgx.ApplyLayout(LayoutString, true);
			}
			else
			{
				mView.mLayoutModified[AIdex.Test] = true;
				String LayoutName = Name.substring(0, Name.indexOf('.'))+".lay";
				File LayoutFile = ADocx.GetUserFile(LayoutName);
				boolean WasModeMgmt = AIdex.IsMode(AIdex.Mgmt);
				mView.ChangeMode(AIdex.Test, AIdex.Test, LayoutFile, WasModeMgmt);
				mView.SaveLayout(AIdex.Test);
			}
			// Load the data files on a worker thread after the layout change
			final Runnable PostLayoutWork = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Load data files
						File NfoFile = ADocx.GetUserFile(Name);
						String NfoStr = Utils.ReadString(NfoFile);
						JSONArray JArr = new JSONArray(NfoStr);
						ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
						ArrayList<ARecx> RecsList = new ArrayList<>();
						for (int i = 0; i < JArr.length(); i++)
						{
							String Prefix = JArr.getString(i);
							String DatName = Prefix + ".dat";
							AToast.Show(DatName+" Load...");
							// Parse each subfile
							//  PartSpec, Channel
							int D_File;
							{
								BufferedReader ir = null;
								try
								{
									File DatFile = ADocx.GetUserFile(DatName); assert(DatFile != null);
									ir = new BufferedReader(new FileReader(DatFile));
									String FirstLine = ir.readLine();
									DummyRecx.ImportParams(FirstLine);
									D_File = DummyRecx.mChannelOnFile;
								}
								catch (Exception e)
								{
									TLog.logException(e);
									// A subfile whose header cannot be read is skipped and the
									// rest still load.
									continue;
								}
								finally
								{
									Utils.ForceClose(ir);
								}
							}
							{
								int Dvt;
								ARecx[] FragRecs;
								ADocx[] FragDocx;
								String DevStr;
								String[]Parts = Prefix.split("_");
								if (Parts.length < 5) continue;
								DevStr = Parts[2];
								if ("emg".equalsIgnoreCase(DevStr))
								{
									Dvt = ADocx.DvtEmg;
									FragRecs = mView.mEmgRecs;
									FragDocx = mView.mEmgTest;
								}
								else if ("mon".equalsIgnoreCase(DevStr))
								{
									Dvt = ADocx.DvtMon;
									FragRecs = mView.mMonRecs;
									FragDocx = mView.mMonTest;
								}
								else if ("pu1".equalsIgnoreCase(DevStr))
								{
									Dvt = ADocx.DvtPu2;
									// pu1 subfiles use the pu2 arrays unless this is the Idex
									// build.
									if (!Config.IdexBuild)
									{
										FragRecs = mView.mPu2Recs;
										FragDocx = mView.mPu2Test;
									}
									else
									{
										FragRecs = mView.mPu1Recs;
										FragDocx = mView.mPu1Test;
									}
								}
								else if ("pu2".equalsIgnoreCase(DevStr))
								{
									Dvt = ADocx.DvtPu2;
									FragRecs = mView.mPu2Recs;
									FragDocx = mView.mPu2Test;
								}
								else
								{
									AToast.Show("Unknown device: "+DevStr);
									continue;
								}
								int NumChnls = mView.mConf.mNumChns[Dvt];
								int D = D_File;
								// Only when loading as virtual: with 4 channels, file channel 1
								// goes to slot 5; otherwise it lands in slot 1.
								if (AsVirtual && D < NumChnls) D += NumChnls;
								FragDocx[D].LoadData(FragRecs[D], DatName);
								RecsList.add(FragRecs[D]);
								TLog.v("DoOpenTest: D_File="+D_File+", D="+D);
							}
						}
						// Generate the HTML data table if missing
						String HtmlName = Name.substring(0, Name.indexOf('.'))+".html";
						File HtmlFile = ADocx.GetUserFile(HtmlName); assert(HtmlFile != null);
						// The HTML table is built once from the records just loaded and is not
						// regenerated if the file exists.
						if (!HtmlFile.exists())
						{
							mView.App_GenerateHtmlDataTable(RecsList, HtmlFile);
						}
						for (ARecx Rec : RecsList)
						{
							Rec.OnLayoutLoadComplete();
						}
					}
					catch (Exception e)
					{
						String emsg = TLog.logException(e);
						AToast.Show("Error while loading data:\r\n"+Name+"\r\n"+emsg);
					}
					finally
					{
						AIdexGask.LoadStates_ConvertToVirtualDevice = false;
						AIdexGask.PriHintLayoutNumChnls = 0;
						AIdex.mSaving = false;
					}
				}
			};
			// Set before the thread starts so it is already true when the worker runs, and cleared
			// only by the worker.
			AIdex.mSaving = true;
			new Thread(PostLayoutWork).start();
		}
		catch (Exception e)
		{
			String emsg = TLog.logException(e);
			AToast.Show("Error while loading data:\r\n"+Name+"\r\n"+emsg);
			// The worker never started here, so its finally cannot reset these flags.
			AIdexGask.LoadStates_ConvertToVirtualDevice = false;
			if (!Config.IdexBuild) AIdexGask.PriHintLayoutNumChnls = 0;
		}
	}
	
	/**
	 * Menu for one subfile card: copy it to the static clipboard, or in Test mode load it into a
	 * channel the user picks.
	 */
	void DoPopupSubFile(final DataInfo Info)
	{
		ArrayList<String> Items = new ArrayList<>(); // Displayed
		final ArrayList<Integer> SCmds = new ArrayList<>(); // Command
		Items.add("Copy to clipboard"); SCmds.add(0);
		AFragMgmtData frag = null;
		if (AIdex.IsMode(AIdex.Test))
		{
			Items.add("Load here"); SCmds.add(1);
			frag = (AFragMgmtData)mCtrlParent;
		}
		// The file name is fixed when the menu opens, but the clipboard index below reads
		// mSelected when an item is chosen.
		final String SubFilename = Info.mSubFiles[mSelected];
		final AFragMgmtData data = frag;
		mActivity.SelectDialog(SubFilename, Items, 1, new SelectDialog.OnSelectListener()
		{
			@Override
			public void onSelect(int Index, String Item)
			{
				synchronized (mWindow.mRenderLocker)
				{
					int SCmd = SCmds.get(Index);
					if (SCmd == 0)
					{
						mClipNfoInfo = Info;
						mClipSubFile = mSelected;
						AToast.Show("File copied to clipboard");
					}
					else if (SCmd == 1)
					{
						// Finds the gask showing this control's parent frag; without one, loading
						// does nothing.
						final AIdexGask G = AIdexGask.FindGaskWithFragPart(mView.mBody.mGasks, 0, data);
						if (G == null) return;
						G.OnSelectWork(4);
						ARecx[] FragRecs;
						ADocx[] FragDocx;
						String FragClassName;
						int FragIddBase;
						int NumChns;
						int NumVrts;
						new Pu2Recx(mActivity, 0, null);
						final ARecx[] recxs;
						final ADocx[] docxs;
						{
							String[]Parts = SubFilename.split("_");
							if (Parts.length >= 5)
							{
								String DevStr = Parts[2];
								if ("emg".equalsIgnoreCase(DevStr))
								{
									FragRecs = mView.mEmgRecs;
									FragDocx = mView.mEmgTest;
									NumChns = mView.mConf.mNumChns[ADocx.DvtEmg]; NumVrts = AConfData.Emg_NumUsable - NumChns;
									FragClassName = AFragEmgTest.class.getSimpleName();
									FragIddBase = ADocx.IddEmg_0;
								}
								else if ("mon".equalsIgnoreCase(DevStr))
								{
									FragRecs = mView.mMonRecs;
									FragDocx = mView.mMonTest;
									NumChns = mView.mConf.mNumChns[ADocx.DvtMon]; NumVrts = AConfData.Mon_NumUsable - NumChns;
									FragClassName = AFragMonTest.class.getSimpleName();
									FragIddBase = ADocx.IddMon_0;
								}
								else if ("pu1".equalsIgnoreCase(DevStr))
								{
									FragRecs = mView.mPu1Recs;
									FragDocx = mView.mPu1Test;
									NumChns = mView.mConf.mNumChns[ADocx.DvtPu2]; NumVrts = AConfData.Pux_NumUsable - NumChns;
									FragClassName = AFragPu1Test.class.getSimpleName();
									FragIddBase = ADocx.IddPu1_0;
								}
								else if ("pu2".equalsIgnoreCase(DevStr))
								{
									FragRecs = mView.mPu2Recs;
									FragDocx = mView.mPu2Test;
									NumChns = mView.mConf.mNumChns[ADocx.DvtPu2]; NumVrts = AConfData.Pux_NumUsable - NumChns;
									FragClassName = AFragPu2Test.class.getSimpleName();
									FragIddBase = ADocx.IddPu2_0;
								}
								else
								{
									AToast.Show("Unknown device: "+DevStr);
									return;
								}
								ArrayList<String> Channels = new ArrayList<>();
								// Real channels are listed before virtual ones, so list index D is
								// also the array index: with 4 channels, "Virtual 2" is index 5.
								for (int RC = 0; RC < NumChns; RC++) Channels.add("Channel "+(RC+1));
								for (int VC = 0; VC < NumVrts; VC++) Channels.add("Virtual "+(VC+1));
								recxs = FragRecs;
								docxs = FragDocx;
								final String ClassName = FragClassName;
								final int IddBase = FragIddBase;
								mActivity.SelectDialog("Channel select...", Channels, 1, new SelectDialog.OnSelectListener()
								{
									@Override public void onSelect(int Index, String Item)
									{
										synchronized (mWindow.mRenderLocker)
										{
											// Loads into slot D, then opens a frag for it with id
											// IddBase + D.
											int D = Index;
											docxs[D].LoadData(recxs[D], SubFilename);
											G.NewFrag(ClassName, IddBase + D, true, true);
										}
									}
								}, mActivity.SelectDialogOnCancelDummy);
								return;
							}
						}
					}
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
	}
	
	/**
	 * Deletes after confirmation either the chosen records or the one being viewed, removing every
	 * listed .dat file and then the .nfo, and finally broadcasts a file change.
	 */
	void DoDelete(final String Name, final boolean AllChoosen)
	{
		ArrayList<String> Items = new ArrayList<String>();
		Items.add("Confirm delete");
		mActivity.SelectDialog(Name, Items, 1, new SelectDialog.OnSelectListener()
		{
			@Override
			public void onSelect(int Index, String Item)
			{
				synchronized (mWindow.mRenderLocker)
				{
					if (Index == 0) // OK
					{
						int NumContents = AllChoosen ? mChoos.length : 1;
						DataInfo Info;
						for (int iContent = 0; iContent < NumContents; iContent++)
						{
							if (AllChoosen)
							{
								if (!mChoos[iContent]) continue;
								Info = mInfos[iContent];
							}
							else
							{
								// For a single delete, list mode uses the selected card and
								// subfile mode the record shown.
								if (mMode == ModeList) Info = mInfos[mSelected]; else Info = mInfos[mDetailsIndex];
							}
							try
							{
								File NfoFile = ADocx.GetUserFile(Info.mName);
								String NfoStr = Utils.ReadString(NfoFile);
								JSONArray JArr = new JSONArray(NfoStr);
								for (int i = 0; i < JArr.length(); i++)
								{
									String Prefix = JArr.getString(i);
									String DatName = Prefix + ".dat";
									File DelFile = ADocx.GetUserFile(DatName);
									DelFile.delete();
								}
							}
							catch (Exception e)
							{
								
							}
							// The .nfo is deleted even when reading its subfile list failed.
							File DelFile = ADocx.GetUserFile(Info.mName);
							DelFile.delete();
							if (mMode == ModeSubf) Mode_Change(ModeList);
							// Records are matched by file name, so a clipboard entry pointing at
							// the deleted record is dropped.
							if (mClipNfoInfo != null && mClipNfoInfo.mName.equals(Info.mName))
							{
								mClipNfoInfo = null;
								mClipSubFile = -1;
							}
						}
						mSelected = -1;
						if (AllChoosen)
						{
							mChooMode = false;
							Arrays.fill(mChoos, false);
						}
						Ctrl_InvalidateCommands();
						mView.BroadcastFileChange();
					}
				}
			}
		}, mActivity.SelectDialogOnCancelDummy);
	}
	
	/**
	 * Copies one file into the archive as a single entry, in chunks the size of Buf.
	 */
	private void Zip_AddFile(ZipOutputStream zos, String RelPath, File RawFile, byte[] Buf) throws Exception
	{
		// The entry name is RelPath + "/" + file name, so an empty RelPath yields a name starting
		// with "/".
		zos.putNextEntry(new ZipEntry(RelPath+"/"+RawFile.getName()));
		FileInputStream fis = new FileInputStream(RawFile);
		try
		{
			for (;;)
			{
				int Len = fis.read(Buf);
				// read returns -1 at end of file, which ends the copy.
				if (!(Len > 0)) break;
				zos.write(Buf, 0, Len);
			}
		}
		finally
		{
			Utils.ForceClose(fis);
		}
		zos.closeEntry();
	}
	
	@SuppressWarnings("unused")
	private void Zip_AddDirectory(ZipOutputStream zos, String RelPath, File Dir, byte[] Buf) throws Exception
	{
		String s = RelPath+"/"+Dir.getName();
		File[]Files = Dir.listFiles();
		for (File f : Files)
		{
			if (f.isDirectory())
			{
				Zip_AddDirectory(zos, s, f, Buf);
			}
			else
			{
				Zip_AddFile(zos, s, f, Buf);
			}
		}
	}
	
	/**
	 * Writes the settings file and all chosen records into OutFile; returns true only if the whole
	 * archive was written, otherwise logs and toasts the error.
	 */
	boolean Zip_AllChoosenFiles(File OutFile)
	{
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try
		{
			byte[]Buf = new byte[1024];
			fos = new FileOutputStream(OutFile);
			zos = new ZipOutputStream(fos);
			// Settings file
			// The user's .sso settings file goes first, then for each chosen record its .dat
			// files, its .nfo and its .lay.
			Zip_AddFile(zos, "", ADocx.GetSaveFile(ADocx.UserPath + ".sso"), Buf);
			// Measurement data
			String RelPath = ADocx.UserPath;
			for (int iInfo = 0; iInfo < mInfos.length; iInfo++)
			{
				if (!mChoos[iInfo]) continue;
				DataInfo Info = mInfos[iInfo];
				File LayFile = ADocx.GetUserFile(Info.mName.substring(0, Info.mName.indexOf('.')) + ".lay");
				File NfoFile = ADocx.GetUserFile(Info.mName);
				String NfoStr = Utils.ReadString(NfoFile);
				JSONArray JArr = new JSONArray(NfoStr);
				for (int i = 0, NumDatFiles = JArr.length(); i < NumDatFiles; i++)
				{
					String Prefix = JArr.getString(i);
					File DatFile = ADocx.GetUserFile(Prefix + ".dat");
					Zip_AddFile(zos, RelPath, DatFile, Buf);
				}
				Zip_AddFile(zos, RelPath, NfoFile, Buf);
				Zip_AddFile(zos, RelPath, LayFile, Buf);
			}
			// Closing here writes the archive's central directory before success is reported; the
			// finally close covers the error path.
			zos.close();
			return true;
		}
		catch (Exception e)
		{
			TLog.logException(e);
			ToastException(e);
		}
		finally
		{
			Utils.ForceClose(zos);
			Utils.ForceClose(fos);
		}
		return false;
	}
	
	//==========//
	// Commands //
	//==========//
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if (Ctrl == this)
		{
			if (mMode == ModeList)
			{
				if (mChooMode) // Choose Mode
				{
					if (CtrlId == Cmd_Button0) // Choose mode: ALL
					{
						int NumChoosen = 0;
						for (boolean Choo : mChoos) if (Choo) NumChoosen++;
						// Selects all unless every card is already chosen: 3 of 5 chosen becomes 5
						// of 5, and 5 of 5 becomes none.
						if (NumChoosen == mChoos.length)
						{
							Arrays.fill(mChoos, false);
						}
						else
						{
							Arrays.fill(mChoos, true);
						}
					}
					else if (CtrlId == Cmd_Button0 + 1) // Choose mode: DEL
					{
						DoDelete("Delete selected...", true);
					}
					else if (CtrlId == Cmd_Button0 + 2) // Choose mode: EMAIL
					{
						try
						{
							// A time-stamped name under tmp/ keeps successive archives from
							// overwriting each other.
							String TmpName = "tmp/" + (ADocx.UserPath + "_" + System.currentTimeMillis() + ".zip");
							File OutZipFile = ADocx.GetSaveFile(TmpName);
							OutZipFile.getParentFile().mkdirs();
							if (Zip_AllChoosenFiles(OutZipFile))
							{
								String DateStr = new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(System.currentTimeMillis());
								String Subject = "[Measurement data attached "+DateStr+"]";
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
								emailIntent.setType("text/plain");
								emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
								emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Subject);
								// Attaches the archive as a file Uri for the receiving mail app.
								emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(OutZipFile));
								mActivity.startActivity(emailIntent);
							}
						}
						catch (Exception e)
						{
							TLog.logException(e);
							ToastException(e);
						}
					}
					else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mInfos.length)
					{
						int iCard = CtrlId - Cmd_Card0;
						mChoos[iCard] = !mChoos[iCard];
					}
				}
				else // List Mode
				{
					if (CtrlId == Cmd_Button0) // List mode: Data type filter
					{
						// Type filter cycles -1 (all), 0, 1, 2 and back to -1.
						mFilterFileType++; if (mFilterFileType >= 3) mFilterFileType = -1;
						ApplyFilter();
						OnChangeLayout();
					}
					else if (CtrlId == Cmd_Button0 + 1) // List mode: Module filter
					{
						mFilterModuSpec++; if (mFilterModuSpec >= 4) mFilterModuSpec = -1;
						ApplyFilter();
						OnChangeLayout();
					}
					else if (CtrlId == Cmd_Button0 + 2) // List mode: Part Icon filter
					{
						// Part filter cycles 0, 2, 4, 8, 16, 24, 32, 64, 96 and back to 0; any
						// other value resets to 0.
						switch (mFilterPartFlag)
						{
						default: mFilterPartFlag = 0; break;
						case 0: mFilterPartFlag = 2; break;
						case 2: mFilterPartFlag = 4; break;
						case 4: mFilterPartFlag = 8; break;
						case 8: mFilterPartFlag = 16; break;
						case 16: mFilterPartFlag = 24; break;
						case 24: mFilterPartFlag = 32; break;
						case 32: mFilterPartFlag = 64; break;
						case 64: mFilterPartFlag = 96; break;
						case 96: mFilterPartFlag = 0; break;
						}
						ApplyFilter();
						OnChangeLayout();
					}
					else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mInfos.length)
					{
						mSelected = CtrlId - Cmd_Card0;
						mSelectTime = System.currentTimeMillis();
						// Emgx records open at once as real data; others show their subfile list
						// first.
						if (mInfos[mSelected]._FileType == 2/*emgx*/) DoOpenTest(mInfos[mSelected].mName, mInfos[mSelected]._FileType, false/*Real*/);
						else Mode_Change(ModeSubf);
					}
				}
			}
			else if (mMode == ModeSubf)
			{
				DataInfo Info = mInfos[mDetailsIndex];
				if (CtrlId == Cmd_Button0) // Subfile mode: Delete
				{
					DoDelete(Info.mName, false);
				}
				else if (CtrlId == Cmd_Button0 + 1) // Subfile mode: Back
				{
					Mode_Change(ModeList);
				}
				else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + Info.mSubFiles.length + 1)
				{
					mSelected = CtrlId - Cmd_Card0;
					mSelectTime = System.currentTimeMillis();
					if (mSelected == Info.mSubFiles.length)
					{
						DoOpenTestConfirm(Info.mName, Info._FileType);
					}
					else
					{
						DoPopupSubFile(Info);
					}
				}
			}
			return true;
		}
		return super.OnCommand(Ctrl, CtrlId);
	}

	//=======//
	// Touch //
	//=======//
	
	@Override
	boolean OnTouch(SimpleTouch t)
	{
		if (!mView.Scroll_IsAvail(this)) return false;
		UiSet UiRoot = mView.UiRoot;
		UiSet UiDown = mView.UiDown;
		if (t.IsDown())
		{
			// When a drag is already set up, further downs are consumed without restarting it.
			if (mView.Scroll_IsReady()) return true;
			{
				mChooCard = -1;
				UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
				if (Group == null || UiDown == null || UiDown.Ctrl != this || !(
						UiDown.CtrlId == Cmd_CardGrp ||
						(UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + NumCards())
						)) return true;
				CardTargetBefore = CardTarget;
				CardScroll = CardTarget;
				Group.ScrollY = CardTarget * CardStep;
				// Seeding every sample with the current position and time makes a drag without
				// progress events give zero distance.
				Arrays.fill(ScrollRecentDatas, Group.ScrollY);
				Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis() / 1000.0f);
				mView.Scroll_Setup(this, t.X, t.Y, 0, 15.0f * mWindow.mUiScale, 0, Group.ScrollY, 0, 2, AView.ScrollDirection.Vertical);
				// Only list-mode cards can start choose mode; mScrolled is set once a scroll event
				// arrives, which stops the long press.
				if (mMode == ModeList && (UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + mInfos.length))
				{
					mChooCard = UiDown.CtrlId - Cmd_Card0;
					mChooTime = System.currentTimeMillis();
					mScrolled = false;
				}
				TLog.e("Scroll_Setup()");
			}
		}
		else if (t.IsUp() || t.IsCancel())
		{
			mChooCard = -1;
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
		return true;
	}
	
	/**
	 * Seven cards fit when the control is at least as tall as wide, otherwise three.
	 */
	private int NumCardsVisible()
	{
		return mCtrlRect.height() >= mCtrlRect.width() ? 7 : 3;
	}
	
	/**
	 * Subfile mode has one extra card, "Load all", after the subfiles.
	 */
	private int NumCards()
	{
		return (mMode == ModeList ? mInfos.length : mInfos[mDetailsIndex].mSubFiles.length + 1);
	}

	/**
	 * Clamps CardTarget to -(NumCards - visible)..0; e.g. with 10 cards and 7 visible, -5 becomes
	 * -3, and with fewer cards than visible it ends at 0 because the lower clamp comes last.
	 */
	private void CorrectScroll()
	{
		final int NumCardsVisible = NumCardsVisible();
		final int NumCards = NumCards();
		CardTarget = -CardTarget;
		if (CardTarget > NumCards - NumCardsVisible) CardTarget = NumCards - NumCardsVisible;
		if (CardTarget < 0) CardTarget = 0;
		CardTarget = -CardTarget;
	}

	@Override
	void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir)
	{
		if (Ctrl != this)
		{
			super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
		}
		else
		{
			mScrolled = true;
			UiSet UiRoot = mView.UiRoot;
			UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
			if (Group != null)
			{
				final float UiScale = mWindow.mUiScale;
				final float PixelsPerCard = CardStep;
				// AbsY is in pixels, so dividing by the step height gives the offset in cards that
				// OnDraw converts back into ScrollY.
				CardScroll = AbsY / PixelsPerCard;
				float NowSecs = SystemClock.uptimeMillis() / 1000.0f;
				if (State == AView.ScrollState.Progress)
				{
					for (int i = 1; i < ScrollNumRecents; i++)
					{
						ScrollRecentDatas[i - 1] = ScrollRecentDatas[i];
						ScrollRecentTimes[i - 1] = ScrollRecentTimes[i];
					}
					ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;
					ScrollRecentTimes[ScrollNumRecents - 1] = NowSecs;
				}
				if (State == AView.ScrollState.Finish)
				{
					float DistSum = 0.0f;
					float TimeSum = 0.0f;
					for (int i = 1; i < ScrollNumRecents; i++)
					{
						// Only sample pairs whose later sample is under 0.1 s old count, so a
						// pause before release gives no fling.
						if (NowSecs - ScrollRecentTimes[i] > 0.1f) continue;
						float Dist = ScrollRecentDatas[i] - ScrollRecentDatas[i - 1];
						float Time = ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];
						DistSum += Dist;
						TimeSum += Time;
					}
					boolean UseSpeed;
					// Fling example: CardScroll -2.3, DistSum -60 px over 0.05 s, step 100 px
					// gives -12 cards/s, so the target is round(-2.3 - 3 - 0.1) = -5.
					if (UseSpeed = 
							(Math.abs(CardScroll - CardTargetBefore) >= 0.75f) && 
							(Math.abs(DistSum) >= 1.00f * 5.0f * UiScale) && 
							(TimeSum >= 0.0001f))
					{
						float OverScrollAmount = 0.10f;
						float OverScroll = (DistSum >= 0 ? OverScrollAmount : -OverScrollAmount);
						float ScrollSpdPerS = DistSum / TimeSum;
						ScrollSpdPerS /= PixelsPerCard;
						CardTarget = Math.round(CardScroll + 0.25f * ScrollSpdPerS + OverScroll);
						TLog.v("Scroll [Ovr]: SS="+CardTarget+", CS="+CardScroll+", SPD="+ScrollSpdPerS+", OS="+OverScroll);
					}
					else
					{
						// Without a fling the offset snaps one half card in the drag direction:
						// -2.3 dragged up gives round(-2.8) = -3, dragged down round(-1.8) = -2.
						float OverScrollAmount = 0.50f;
						float OverScroll = (DistSum >= 0 ? OverScrollAmount : -OverScrollAmount);
						CardTarget = Math.round(CardScroll + OverScroll);
						TLog.v("Scroll [Man]: SS="+CardTarget+", CS="+CardScroll+", SPD=NONE, OS="+OverScroll);
					}
					CorrectScroll();
					TLog.e("CardTarget="+CardTarget);
					// The settled scroll is saved with the layout of the current mode.
					mView.SaveLayout(AIdex.mMode);
				}
			}
		}
	}

	//======//
	// Draw //
	//======//

	void OnChangeLayout()
	{
		CorrectScroll();
		mScrollAlpha = 1;
	}
	
	private float mScrollAlpha = 1;
	/**
	 * Draws a thin bar at the right edge while the view's fade alpha is above zero, with position
	 * and extent taken from the card counts.
	 */
	private void DrawScrollBar(Canvas c, Paint p, int rl, int rt, int rr, int rb)
	{
		int sl, st, sr, sb;
		mScrollAlpha = mView.Scroll_AnimateAlpha(this, mScrollAlpha);
		if (mScrollAlpha > 0)
		{
			int rw = rr - rl;
			st = rt;
			sb = rb;
			sr = rr;
			// Bar width is 2% of the area width, but at least 2 px.
			sl = sr - Math.max(2, Math.round(rw * 0.02f));
			float sa = Utils.AddTransition(Utils.Transition.DECELERATE, Math.min(1, mScrollAlpha));
			// The negated offset gives the bar the first visible card as a non-negative index.
			ACtrlUtil.VScrollBar_Draw(c, p, sl,st,sr,sb, NumCards(), NumCardsVisible(), -CardScroll, sa);
		}
	}
	
	private void DrawDataItem(
			Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp,
			int rl, int it, int rr, int ib, int ItemH, int PrsvH, int StepH,
			int Cmd, int FillColor, int DtColor, int FtColor, int MsColor,
			Bitmap[]PartBmps, String DateTime, String FileType, String ModuSpec, int PartFlag)
	{
		ACtrlUtil.Button(c, p, rl, it, rr, ib, null, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0, FillColor,
				ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
		float TextY = it + ItemH * 0.5f;
		// Icons are centred vertically in the card; every icon shares one x, so set bits draw on
		// top of each other.
		float IconY = it + (ItemH - PartBmps[0].getHeight()) * 0.5f;
		p.setTextSize(mItem_TextS);
		if (DateTime != null)
		{
			p.setColor(DtColor);
			Utils.DrawTextSingle(c, mItem_DateTimeX, TextY, Gravity.CENTER_VERTICAL, DateTime, p);
		}
		if (FileType != null)
		{
			p.setColor(FtColor);
			Utils.DrawTextSingle(c, mItem_FileTypeX, TextY, Gravity.CENTER_VERTICAL, FileType, p);
		}
		if (ModuSpec != null)
		{
			p.setColor(MsColor);
			Utils.DrawTextSingle(c, mItem_ModuSpecX, TextY, Gravity.CENTER_VERTICAL, ModuSpec, p);
		}
		p.setAlpha(255);
		for (int PartBit = 0; PartBit < PartBmps.length; PartBit++)
		{
			if ((PartFlag & (1 << PartBit)) != 0)
			{
				c.drawBitmap(PartBmps[PartBit], mItem_PartIconX, IconY, p);
			}
		}
	}
	
	/**
	 * The selected card starts at FillColorActive and blends toward the flat color over 2000 ms,
	 * e.g. after 1000 ms the blend weight is 127 of 255; afterwards mSelectTime is cleared.
	 */
	private int GetFillColor(int i)
	{
		int FillColor = ACtrlUtil.ButtonFlatColor;
		if (mSelectTime != 0 && i == mSelected)
		{
			long Elapsed = System.currentTimeMillis() - mSelectTime;
			if (Elapsed < 2000)
			{
				int fade = (int)Elapsed * 255 / 2000;
				FillColor = 0xff000000 | Utils.LerpColor(FillColorActive, FillColor, fade);
			}
			else
			{
				mSelectTime = 0;
			}
		}
		return FillColor;
	}
	
	/**
	 * Returns cached part icons sized to 90% of the card height and stores the column sizes and x
	 * positions shared by the cards and the filter row.
	 */
	private Bitmap[] PreparePartIcons(int rl, int rr, int ItemH)
	{
		// Prepare bitmaps
		int ReqPartBmpSize = Math.round(ItemH * 0.90f);
		Bitmap[]PartBmps = (Bitmap[]) GetAutoRes("PartBmps");
		boolean ShouldGenPartBmps = false;
		if (PartBmps == null) ShouldGenPartBmps = true;
		else if (Math.max(PartBmps[0].getWidth(), PartBmps[0].getHeight()) != ReqPartBmpSize)
		{
			PartBmps = null;
			PopAutoRes("PartBmps");
			ShouldGenPartBmps = true;
		}
		if (ShouldGenPartBmps)
		{
			PartBmps = mView.mConf.GenerateScaledPartBitmaps(ReqPartBmpSize);
			AddAutoRes("PartBmps", PartBmps);
		}
		// Text size, positions
		final int NumParts = PartBmps.length;
		// The text columns span 13 + 4 + 3 half sizes plus three half-size gaps, i.e. 11.5 text
		// sizes, so this caps the size to fit the width left after the icon column.
		final float HorzMaxTextS = (rr - rl - ItemH) * 0.95f / 11.5f;
		final float VertMaxTextS = Math.min(ItemH * 0.50f, ACtrlUtil.mButtonMaxTextSize);
		final float TextS = Math.min(HorzMaxTextS, VertMaxTextS);
		float DateTimeW = TextS * 0.50f * 13;
		float FileTypeW = TextS * 0.50f * 4;
		float ModuSpecW = TextS * 0.50f * 3;
		float PartIconW = ItemH;
		float GapW = TextS * 0.50f * 1;
		float TotalW = DateTimeW + GapW + FileTypeW + GapW + ModuSpecW + GapW + PartIconW;
		float DateTimeX = rl + (rr - rl - TotalW) * 0.5f;
		float FileTypeX = DateTimeX + DateTimeW + GapW;
		float ModuSpecX = FileTypeX + FileTypeW + GapW;
		// Centres the icon horizontally inside its ItemH-wide column.
		float PartIconX = ModuSpecX + ModuSpecW + GapW + (ItemH - PartBmps[0].getWidth()) * 0.5f;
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
	 * Draws every filtered record as a card, offset by the group scroll, and skips cards outside
	 * the visible band.
	 */
	private void DrawDataList(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp, int rl, int rt, int rr, int rb, int ItemH, int PrsvH, int StepH)
	{
		Bitmap[]PartBmps = PreparePartIcons(rl, rr, ItemH);
		// Start drawing
		boolean CanDisplayParts = (int)(System.currentTimeMillis() % 1000) < 500;
		int ChooFillColor = Utils.Lighten(Color.GREEN);
		for (int i = 0; i < mInfos.length; i++)
		{
			int it = rt + StepH * i, ib = it + ItemH;
			int Cmd = Cmd_Card0 + i;
			{
				// Hit rectangles are added once per id in unscrolled coordinates; scrolling is
				// applied through the group's ScrollY instead.
				if (Grp.FindFast(this, Cmd) == null)
				{
					Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
				}
				it += Grp.ScrollY;
				ib += Grp.ScrollY;
				// Culling happens after registration, so off-screen cards still have hit
				// rectangles.
				if (!(it < rb && ib > rt)) continue;
			}
			int FillColor = (mChooMode && mChoos[i]) ? ChooFillColor : GetFillColor(i);
			DataInfo Info = mInfos[i];
			DrawDataItem(c, p, UiRoot, UiDown, Grp, rl, it, rr, ib, ItemH, PrsvH, StepH, Cmd,
				FillColor, mItem_DTColor, mItem_FTColor, mItem_MSColor, PartBmps,
				Info.mDateTime, Info.mFileType, Info.mModuSpec,
				(CanDisplayParts ? Info.mPartFlag : 0)/*Part*/ | 1);
		}
		DrawScrollBar(c, p, rl, rt, rr, rb);
	}
		
	/**
	 * Draws the subfiles of the shown record plus a final "Load all" card that carries the
	 * record-wide module string and parts.
	 */
	private void DrawSubfList(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp, int rl, int rt, int rr, int rb, int ItemH, int PrsvH, int StepH)
	{
		Bitmap[] PartBmps = PreparePartIcons(rl, rr, ItemH);
		// Start drawing
		boolean CanDisplayParts = (int)(System.currentTimeMillis() % 1000) < 500;
		DataInfo Info = mInfos[mDetailsIndex];
		for (int i = 0, NumCardsDraw = Info.mSubFiles.length + 1; i < NumCardsDraw; i++)
		{
			int it = rt + StepH * i, ib = it + ItemH;
			int Cmd = Cmd_Card0 + i;
			{
				if (Grp.FindFast(this, Cmd) == null)
				{
					Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
				}
				it += Grp.ScrollY;
				ib += Grp.ScrollY;
				if (!(it < rb && ib > rt)) continue;
			}
			String DateTime;
			String ModuSpec;
			int DtColor, FtColor, MsColor;
			int PartFlag;
			if (i < Info.mSubFiles.length)
			{
				DateTime = Info.mDateTime;
				// Module names need a single exact bit; a subfile with no bits or bit 16 shows
				// "___".
				if (Info.mSubModus[i] == 1) ModuSpec = AIdex.ModTypeNames[0/*ModuInx_Emg*/];
				else if (Info.mSubModus[i] == 2) ModuSpec = AIdex.ModTypeNames[1/*ModuInx_Mon*/];
				else if (Info.mSubModus[i] == 4) ModuSpec = "PUL";
				else if (Info.mSubModus[i] == 8) ModuSpec = "A2P";
				else ModuSpec = "___";
				PartFlag = Info.mSubParts[i];
				DtColor = mItem_DTColor;
				FtColor = mItem_FTColor;
				MsColor = mItem_MSColor;
			}
			else
			{
				DateTime = "[ Load all ]";
				ModuSpec = Info.mModuSpec;
				PartFlag = Info.mPartFlag;
				DtColor = Color.BLACK;
				FtColor = Color.BLACK;
				MsColor = mItem_MSColor;
			}
			int FillColor = GetFillColor(i);
			DrawDataItem(c, p, UiRoot, UiDown, Grp, rl, it, rr, ib, ItemH, PrsvH, StepH, Cmd,
				FillColor, DtColor, FtColor, MsColor, PartBmps,
				DateTime, Info.mFileType,
				ModuSpec, (CanDisplayParts ? PartFlag : 0)/*Part*/ | 1);
		}
		DrawScrollBar(c, p, rl, rt, rr, rb);
	}
	
	/**
	 * Lays out a card area with one spare row for buttons, eases the scroll, draws the cards
	 * clipped to their band, draws the buttons for the mode, and finishes a pending long press.
	 */
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Margin
		Rect rc = mCtrlRectOut;
		final int rcW = rc.width(), rcH = rc.height();
		final int mw = Math.round(Math.min(rcW, rcH) * 0.02f);
		final int rw = rcW - mw * 2;
		// Left/Right
		final int rl = rc.left + mw, rr = rl + rw;
		// StepH, ItemH, PrsvH
		final int NumCardsVisible = NumCardsVisible();
		// The extra row holds the buttons; e.g. height 1000 and width 600 gives margin 12, StepH
		// 988/8 = 123, gap 12 and card height 111.
		final int StepH = (rcH - mw) / (NumCardsVisible + 1);
		final int PrsvH = Math.max(2, Math.round(StepH * 0.1f));
		final int ItemH = StepH - PrsvH;
		// Top/Bottom (Scroller inside)
		final int rh = (NumCardsVisible + 1) * StepH - PrsvH;
		final int rt = rc.top + (rcH - rh) / 2, rb = rt + rh;
		final int rbGroup = rt + StepH * NumCardsVisible - PrsvH;
		// Get or create Ui scrolling group
		UiSet Grp = UiRoot.FindFast(this, Cmd_CardGrp);
		if (Grp == null)
		{
			Grp = UiRoot.Add(new RectF(rl, rt, rr, rbGroup), this, Cmd_CardGrp);
		}
		// Align scrolling
		if (!mView.Scroll_IsDoing())
		{
			// When no drag is active, CardScroll moves 15% of the remaining distance per frame and
			// snaps once within 0.01 card.
			float Delta = CardTarget - CardScroll;
			if (Math.abs(Delta) < 0.01f) CardScroll = CardTarget;
			else CardScroll += Delta * 0.15f;
		}
		CardStep = StepH;
		Grp.ScrollY = CardScroll * CardStep;
		// Card(s)
		c.save(Canvas.CLIP_SAVE_FLAG);
		// The clip reaches one gap beyond the card band so card edges are not cut.
		c.clipRect(rc.left, Math.max(rc.top, rt - PrsvH), rc.right, rbGroup + PrsvH);
		p.setTextSize(Math.min(rw / 20.0f, ItemH * 0.80f));
		final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// A different button text size applies while the cards are drawn; it is restored after the
		// buttons.
		ACtrlUtil.mButtonMaxTextSize = ACtrlUtil.UiButtonMaxTextSize;
		if (mMode == ModeList) DrawDataList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
		else if (mMode == ModeSubf) DrawSubfList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
		c.restore();
		// Buttons
		if (mMode == ModeList)
		{
			int t = rt + StepH * NumCardsVisible, b = t + ItemH;
			if (mChooMode)
			{
				// Choose mode shows three equal buttons: All, Delete and Mail.
				int BtnW = (rr - rl - mw * 2) / 3;
				for (int i = 0; i < 3; i++)
				{
					int Cmd = Cmd_Button0 + i;
					int l = rl + Utils.StepWithSize(rr - rl, BtnW, i, 3, false), r = l + BtnW;
					String BtnText = (i == 0 ? "All" : (i == 1 ? "Delete" : "Mail..") );
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, BtnText, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f);
				}
			}
			else
			{
				// Reuses the icons cached by DrawDataList earlier in this frame.
				Bitmap[] PartBmps = (Bitmap[]) GetAutoRes("PartBmps");
				int FillColor = ACtrlUtil.ButtonFlatColor;
				boolean HasFilter = mFilterFileType >= 0 || mFilterModuSpec >= 0 || mFilterPartFlag != 0;
				if (HasFilter) FillColor = Utils.Lighten(Color.GREEN);
				String filterTypeName, filterSpecName;
				if (mFilterFileType < 0) filterTypeName = "ALL";
				else if (mFilterFileType == 0) filterTypeName = FILETYPE_TEST;
				else if (mFilterFileType == 1) filterTypeName = FILETYPE_EXER;
				else filterTypeName = "EMGX";
				if (mFilterModuSpec < 0) filterSpecName = "ALL";
				else if (mFilterModuSpec == 0) filterSpecName = AIdex.ModTypeNames[0];
				else if (mFilterModuSpec == 1) filterSpecName = AIdex.ModTypeNames[1];
				else if (mFilterModuSpec == 2) filterSpecName = "A2P";
				else filterSpecName = "PUL";
				// The filter row's tap areas sit over its type, module and icon columns, giving
				// buttons 0, 1 and 2.
				if (UiRoot.FindFast(this, Cmd_Button0 + 0) == null)
					UiRoot.Add(new RectF(mItem_FileTypeX, t, mItem_FileTypeX + mItem_FileTypeW, b), this, Cmd_Button0 + 0);
				if (UiRoot.FindFast(this, Cmd_Button0 + 1) == null)
					UiRoot.Add(new RectF(mItem_ModuSpecX, t, mItem_ModuSpecX + mItem_ModuSpecW, b), this, Cmd_Button0 + 1);
				if (UiRoot.FindFast(this, Cmd_Button0 + 2) == null)
					UiRoot.Add(new RectF(mItem_PartIconX, t, mItem_PartIconX + mItem_PartIconW, b), this, Cmd_Button0 + 2);
				DrawDataItem(c, p, UiRoot, UiDown, Grp, rl, t, rr, b, ItemH, PrsvH, StepH, -1/*PressedCmd*/,
					FillColor, Color.BLACK, mItem_FTColor, mItem_MSColor, PartBmps,
					"    "+"Filter:", filterTypeName, filterSpecName, (mFilterPartFlag == 0 ? 0xffff : mFilterPartFlag | 1)
				);
			}
		}
		else if (mMode == ModeSubf)
		{
			int t = rt + StepH * NumCardsVisible, b = t + ItemH;
			int BtnW = (rr - rl - mw * 1) / 2;
			for (int i = 0; i < 2; i++)
			{
				int Cmd = Cmd_Button0 + i;
				int l = rl + Utils.StepWithSize(rr - rl, BtnW, i, 2, false), r = l + BtnW;
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, i == 0 ? "Delete" : "List", Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f);
			}
		}
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		// Go to/from Choose Mode
		if (mMode == ModeList && mChooCard >= 0)
		{
			// The long-press check runs here on each frame: after 500 ms without scrolling, choose
			// mode toggles and, when entering it, the pressed card is the first one chosen.
			if (!mScrolled && System.currentTimeMillis() - mChooTime >= 500)
			{
				mChooMode = !mChooMode;
				Arrays.fill(mChoos, false);
				if (mChooMode) mChoos[mChooCard] = true;
				Ctrl_InvalidateCommands();
				mChooCard = -1;
			}
		}
	}

}
