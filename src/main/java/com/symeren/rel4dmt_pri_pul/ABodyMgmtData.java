/*
 * Lists the recorded measurement sets found in the user directory as a column of scrollable cards.
 * From the list the user can filter, open, copy, delete or mail the sets, and load them back into
 * the view's channel documents. ListAllDataFiles reads each .nfo index, and the first header line
 * of each .dat file it names, into DataInfo records. ApplyFilter then builds the visible mInfos
 * and the parallel choice flags in mChoos. OnDraw lays out either the record list or one record's
 * sub-file list above a bar row, while OnTouch and OnScroll drive a card-snapped scroll target
 * that OnDraw eases toward on each frame. OnCommand dispatches taps by mode, and loading runs
 * through DoOpenTestConfirm and DoOpenTest, which change the view's layout and then read the data
 * on a background thread.
 */
package com.symeren.rel4dmt_pri_pul;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

//##############################################################################
//------------------------------------------------------------------------------
class ABodyMgmtData extends ACtrl
{
	//--------------------------------------------------------------------------
	AViewIdex mView;

	//--------------------------------------------------------------------------
	static final String FILETYPE_TEST = "TEST";
	static final String FILETYPE_EXER = "EXER";
	/**
	 * Label for records with a matching .emgx file (_FileType 2). ApplyFilter counts any label
	 * other than TEST and EXER as filter value 2, and that includes a null label.
	 */
	static final String FILETYPE_EMGX = "2EMX";
	
	//- Command ----------------------------------------------------------------	
	static final int Cmd_Button0 = 0;
	/**
	 * Id of the touch area that covers the whole visible card column; a touch-down on it, or on
	 * any card, starts a scroll.
	 */
	static final int Cmd_CardGrp = 10;
	/**
	 * Card i has command id Cmd_Card0 + i, and bottom buttons use Cmd_Button0 + i. In list mode
	 * outside choose mode, ids 0 to 2 are the filter fields instead, so an id's meaning depends on
	 * the mode.
	 */
	static final int Cmd_Card0 = 100;

	//- Mode -------------------------------------------------------------------
	static final int ModeList = 0;
	/**
	 * ModeList shows one card per record in mInfos. ModeSubf shows the sub-files of
	 * mInfos[mDetailsIndex] followed by a final Load all card.
	 */
	static final int ModeSubf = 1;
	
	int mMode = ModeList;
	//--------------------------------------------------------------------------
	static DataInfo mClipNfoInfo;
	static int mClipSubFile;
	/**
	 * Index into mInfos of the record shown in ModeSubf. It must stay valid while in that mode,
	 * because NumCards and the drawing code index mInfos with it.
	 */
	int mDetailsIndex;
	
	//--------------------------------------------------------------------------
	int mSelected = -1;
	/**
	 * Time of the last selection, which drives the 2 second highlight fade in GetFillColor; 0
	 * turns the fade off.
	 */
	long mSelectTime;
	
	/**
	 * Number of recent scroll samples kept for estimating fling speed, which gives at most two
	 * intervals.
	 */
	static final int ScrollNumRecents = 3;

	/**
	 * Scroll positions are measured in card steps and are zero or negative. Grp.ScrollY =
	 * CardScroll * CardStep is added to each card's top, so a value of -3 shifts the column up by
	 * three cards. CardScroll is the position shown on screen, and it is eased toward CardTarget.
	 */
	private float CardScroll;
	/**
	 * Target at touch-down; when the scroll finishes it is used to measure how far the cards were
	 * dragged.
	 */
	int CardTargetBefore;
	int CardTarget;
	/**
	 * Pixel height of one card step, set on each frame in OnDraw and used to convert between
	 * pixels and card units.
	 */
	private float CardStep;

	/**
	 * List scroll target saved while in ModeSubf and restored on return to the list.
	 */
	private int List_CardTarget;
	
	/**
	 * Touch-down time on a list card, used by the 500 ms long-tap check in OnDraw.
	 */
	private long mChooTime;
	
	//- Data storage -----------------------------------------------------------	
	static class DataInfo
	{
		/**
		 * Name of the .nfo file. It is set even when parsing fails, in which case the other string
		 * fields may stay null.
		 */
		String 		mName;
		/**
		 * The first two '_'-separated parts of the name, joined with '_'.
		 */
		String 		mDateTime;
		String 		mFileType;
		/**
		 * Four characters, each E, R, P or L, or '-' when absent. They are built from _ModuSpec
		 * bits 0, 1, 3 and 2, in that order.
		 */
		String 		mModuSpec;
		/**
		 * OR of the part flags of all sub-files.
		 */
		int 		mPartFlag;
		/**
		 * Parallel arrays indexed by sub-file: .dat name, raw part spec, channel on file, module
		 * bits and part bits. An entry whose header could not be read keeps 0 in the int arrays.
		 */
		String 		mSubFiles[];
		int 		mSubPspcs[];
		int 		mSubChnls[];
		int 		mSubModus[];
		int 		mSubParts[];
		
		/**
		 * 0 when the fourth name part is "test", 1 otherwise, and 2 when a .emgx file with the
		 * same base name exists.
		 */
		int _FileType;
		/**
		 * OR of the module bits of all sub-files: bit 0 emg, bit 1 mon, bit 2 pu1 (or pu2 with
		 * Pu2TestMode 1), bit 3 any other pu2, bit 4 any other device. It is reset to 0 for
		 * _FileType 2.
		 */
		int _ModuSpec;
	}
	//--------------------------------------------------------------------------
	DataInfo mInfos[] = null;
	DataInfo mInfosAll[] = null;
	
	/**
	 * -1 means no filter; 0 to 2 select a file type, and filter field 0 cycles through them.
	 */
	int mFilterFileType = -1;
	/**
	 * -1 means no filter; otherwise it is the bit index, 0 to 3, that must be present in the
	 * record's module letters.
	 */
	int mFilterModuSpec = -1;
	/**
	 * 0 means no filter; otherwise it is a part mask, and a record matches if it shares any bit
	 * with it.
	 */
	int mFilterPartFlag = 0;

	//- Choose mode ------------------------------------------------------------
	private boolean mChooMode = false;
	/**
	 * List card currently held down and still eligible for a long tap; -1 when there is none.
	 */
	private int mChooCard = -1;
	/**
	 * Reallocated by ApplyFilter, so any change of filter or listing clears every choice.
	 */
	boolean mChoos[];
	
	/**
	 * Set once a scroll event reaches this control, which stops a pending long tap from firing.
	 */
	private boolean mScrolled = false;
	
	//--------------------------------------------------------------------------
	ABodyMgmtData(MainActivity _Activity, AViewIdex _View)
	{
		super(_Activity, -1);
		mView = _View;
	}
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	private static void ToastException(Exception e)
	{
		// Shows the exception's simple class name and its message; the message may print as null.
		AToast.Show("Error (" + e.getClass().getSimpleName() + "," + e.getMessage() + ")");
	}
	//--------------------------------------------------------------------------
	private void Mode_Change(int NewMode)
	{
		// Keeps mSelected before clearing it, because entering ModeSubf uses it as the record to
		// show.
		int _Selected = mSelected;
		// An alpha of 1 makes the scroll bar appear again; DrawScrollBar passes it through
		// mView.Scroll_AnimateAlpha on each frame.
		mScrollAlpha = 1.0f;
		mSelected = -1;
		Ctrl_InvalidateCommands();

		//-----------------------
		mMode = NewMode;
		if (mMode == ModeSubf)
		{
			// Remembers the list position so that returning lands on the same page, then starts
			// the sub-file list at the top.
			List_CardTarget = CardTarget;
			CardTarget = 0; CardScroll = 0;
			mDetailsIndex = _Selected;
		}
		else if (mMode == ModeList)
		{
			// Restores the list position and highlights the record just viewed, clamped to the
			// current length. For example, mDetailsIndex 5 with 4 records left gives 3. An empty
			// mInfos gives -1, which means no highlight.
			CardScroll = CardTarget = List_CardTarget;
			mSelected = Math.min(mDetailsIndex, mInfos.length - 1);
			mSelectTime = System.currentTimeMillis();
		}
		// Clamps the scroll target again for the new number of cards.
		OnChangeLayout();
	}
	//--------------------------------------------------------------------------

	//==========================================================================
	//--------------------------------------------------------------------------
	void OnFileChange()
	{
		// Rebuilds the records from disk and reapplies the filter; the current mode and detail
		// index are left unchanged.
		ListAllDataFiles();
	}
	//--------------------------------------------------------------------------
	void OnUserChange()
	{
		// Switches to list mode first, using the old mInfos, because mDetailsIndex would otherwise
		// index a list that is about to be replaced.
		Mode_Change(ModeList);		
		ListAllDataFiles();
		// A large negative target that CorrectScroll, called through OnChangeLayout, clamps to the
		// last page. With 10 cards and 7 visible it becomes -3, so the last 7 cards show.
		CardTarget = -32767;
		OnChangeLayout();
	}
	//==========================================================================
	//--------------------------------------------------------------------------
	File GetUserDir()
	{
		return ADocx.GetUserDirectory();
	}
	//--------------------------------------------------------------------------
	private void ApplyFilter()
	{
		Ctrl_InvalidateCommands();
		
		// With no criteria set, the full array is shared rather than copied. Otherwise every
		// active criterion must hold for a record to stay.
		if (mFilterFileType < 0 && mFilterModuSpec < 0 && mFilterPartFlag == 0)
		{
			mInfos = mInfosAll;
			mChoos = new boolean[mInfos.length];
		}
		else
		{
			// Matching indices are collected first because the match count is not known until the
			// loop ends.
			int Indices[] = new int[mInfosAll.length];
			int NumMatches = 0;
			for (int i = 0; i < mInfosAll.length; i++)
			{
				DataInfo Info = mInfosAll[i];
				if (mFilterFileType >= 0)
				{
					int _iFileType;	
					// A null mFileType, left by a record that failed to parse, counts as type 2.
					if (FILETYPE_TEST.equals(Info.mFileType)) _iFileType = 0;
					else if (FILETYPE_EXER.equals(Info.mFileType)) _iFileType = 1;
					else _iFileType = 2;
					
					if (mFilterFileType != _iFileType) continue;
				}
				if (mFilterModuSpec >= 0)
				{
					// Rebuilds the module bits from the letters: E is bit 0, R bit 1, L bit 2 and
					// P bit 3, matching the values of mFilterModuSpec. A null mModuSpec gives 0
					// and fails any module filter.
					int ThisSpec = 0;
					if (Info.mModuSpec != null)
					{
						int Len = Info.mModuSpec.length();
						for (int iCh = 0; iCh < Len; iCh++)
							switch (Info.mModuSpec.charAt(iCh))
							{
								case 'E':
									ThisSpec |= (1<<0);
									break;
								case 'R':
									ThisSpec |= (1<<1);
									break;
								case 'L':
									ThisSpec |= (1<<2);
									break;
								case 'P':
									ThisSpec |= (1<<3);
									break;
							}
					}
					// Example: mFilterModuSpec 3 requires bit value 8, so only records whose
					// letters include P pass.
					int ReqFlag = 1<<mFilterModuSpec;
					if ((ThisSpec & ReqFlag) != ReqFlag) continue;
				}
				if (mFilterPartFlag != 0)
				{
					// Any overlap passes, so the filter (1<<3)+(1<<4) accepts a record that has
					// either bit.
					if ((Info.mPartFlag & mFilterPartFlag) == 0) continue;
				}
				Indices[NumMatches++] = i;
			}
			mInfos = new DataInfo[NumMatches];
			for (int i = 0; i < NumMatches; i++)
			{
				mInfos[i] = mInfosAll[Indices[i]];
			}
			// A fresh choice array, so choices made before the filter changed are dropped.
			mChoos = new boolean[mInfos.length];
		}
	}
	//--------------------------------------------------------------------------
	void ListAllDataFiles()
	{
		{
			// Matches .nfo file names regardless of case.
			FilenameFilter fnf = new FilenameFilter()
			{
				@Override public boolean accept(File dir, String filename)
				{
					return(filename.toLowerCase().endsWith(".nfo"));
				}
			};

			//---------------------------------------------------------------------------------------
			File UserDir = GetUserDir();
			// A missing directory or a failed listing gives an empty list instead of null.
			String _Names[] = (UserDir == null ? null : UserDir.list(fnf));
			if (_Names == null) _Names = new String[0];
			
			//---------------------------------------------------------------------------------------
			mInfosAll = new DataInfo[_Names.length];
			for (int i = 0; i < mInfosAll.length; i++)
			{
				// Each record is allocated before parsing, so a failure still leaves an entry that
				// shows at least its file name.
				mInfosAll[i] = new DataInfo();
				DataInfo Info = mInfosAll[i];
				
				try
				{
					Info.mName = _Names[i];
					Info.mPartFlag = 0;
					
					// Parts 0 and 1 form the date-time label, and part 3 decides test (0) or other
					// (1). A name with fewer than four parts throws, and the outer catch keeps the
					// record with empty sub-files.
					String NfoParts[] = Info.mName.split("_");
					Info.mDateTime = NfoParts[0] + "_" + NfoParts[1];
					Info._FileType = (NfoParts[3].equals("test") ? 0 : 1);
					
					// A .emgx file with the same base name, cut at the last dot, overrides the
					// type with 2.
					File Emgx = ADocx.GetUserFile(Info.mName.substring(0, Info.mName.lastIndexOf('.')) + ".emgx");
					if (Emgx.exists())
					{
						Info._FileType = 2;
					}
					
					Info.mFileType = (Info._FileType == 0 ? FILETYPE_TEST : (Info._FileType == 1 ? FILETYPE_EXER : FILETYPE_EMGX));
					Info._ModuSpec = 0;
	
					// Determine the module specs used
					{
						// The .nfo file holds a JSON array of prefixes; each prefix names a .dat
						// file whose first line is a parameter header.
						String NfoStr = Utils.ReadString(ADocx.GetUserFile(Info.mName));
						JSONArray JArr = new JSONArray(NfoStr);

						// One scratch recorder parses every header; only mPartSpec, mChannelOnFile
						// and the Pu2TestMode parameter are read back from it.
						ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
						
						final int NumSubFiles = JArr.length();
						Info.mSubFiles = new String[NumSubFiles];
						Info.mSubPspcs = new int[NumSubFiles];
						Info.mSubChnls = new int[NumSubFiles];
						Info.mSubModus = new int[NumSubFiles];
						Info.mSubParts = new int[NumSubFiles];
						
						for (int iSubFile = 0; iSubFile < NumSubFiles; iSubFile++)
						{
							String Prefix = JArr.getString(iSubFile);
							String DatName = Prefix + ".dat";
							// The name is stored before reading, so a sub-file with an unreadable
							// header is still listed, with 0 module and part bits.
							Info.mSubFiles[iSubFile] = DatName;
							BufferedReader ir = null;
							try
							{
								File DatFile = ADocx.GetUserFile(DatName);
								assert(DatFile != null);
								ir = new BufferedReader(new FileReader(DatFile), 512);
								
								String FirstLine = ir.readLine();
								DummyRecx.ImportParams(FirstLine);
							}
							catch (Exception e)
							{
								TLog.logException(e);
								// A failed header skips the module and part evaluation, so the
								// entry keeps zeros and is drawn as '___'.
								continue;
							}
							finally
							{
								// Runs after continue as well, so the reader is closed on every
								// path.
								Utils.ForceClose(ir);
							}
							
							final int PartSpec = DummyRecx.mPartSpec;
							
							// The part spec's digits split into group, part and side, each 1-based
							// with 0 meaning unset. 20301 gives PsGroup 1, PsPart 2 and PsSide 0,
							// so PsSideMask is 1. 20300 has no side and gets mask 3, both side
							// bits.
							final int PsGroup = (PartSpec / 10000) - 1;
							final int PsPart = (PartSpec % 10000) / 100 - 1;
							final int PsSide = (PartSpec % 100) - 1;
							final int PsSideMask = (PsSide < 0 ? 3 : 1<<PsSide);
		
							Info.mSubPspcs[iSubFile] = PartSpec;
							Info.mSubChnls[iSubFile] = DummyRecx.mChannelOnFile;
							
							// Part 2 of the prefix is the device name. Prefixes with fewer than
							// five parts keep zero bits but still count in mSubFiles.
							String Parts[] = Prefix.split("_");
							if (Parts.length < 5) continue;
							
							String DevStr = Parts[2];
							int PartFlag = 0;
							int ModuSpec = 0;
							
							// For emg, the 1-based group picks the part bits. Groups 2, 4 and 5
							// put the side mask at bits 3 and 4, groups 7 and 8 at bits 5 and 6,
							// group 1 sets bit 1, and groups 3 and 6 set bit 2. The example 20301
							// is group 2 and gives bit 3.
							if ("emg".equalsIgnoreCase(DevStr))
							{
								ModuSpec |= 1<<0;
								if (PsGroup >= 0 && PsPart >= 0)
								{
									switch (PsGroup + 1)
									{
										case 2: PartFlag |= (PsSideMask<<3); break;
										case 4: PartFlag |= (PsSideMask<<3); break;
										case 5: PartFlag |= (PsSideMask<<3); break;
										case 7: PartFlag |= (PsSideMask<<5); break;
										case 8: PartFlag |= (PsSideMask<<5); break;
										
										case 1: PartFlag |= (1<<1); break;
										case 3: PartFlag |= (1<<2); break;
										case 6: PartFlag |= (1<<2); break;
										
										default: break;
									}
								}
							}
							else if ("mon".equalsIgnoreCase(DevStr))
							{
								// For mon, the 1-based part rather than the group picks the bits,
								// using the same layout. Parts 3 to 5 shift the side mask by 3,
								// parts 6 to 8 by 5, part 1 sets bit 1 and part 2 sets bit 2.
								ModuSpec |= 1<<1;
								if (PsGroup >= 0 && PsPart >= 0)
								{
									switch (PsPart + 1)
									{
										case 3: PartFlag |= (PsSideMask<<3); break;
										case 4: PartFlag |= (PsSideMask<<3); break;
										case 5: PartFlag |= (PsSideMask<<3); break;
										case 6: PartFlag |= (PsSideMask<<5); break;
										case 7: PartFlag |= (PsSideMask<<5); break;
										case 8: PartFlag |= (PsSideMask<<5); break;
										
										case 1: PartFlag |= (1<<1); break;
										case 2: PartFlag |= (1<<2); break;
										
										default: break;
									}
								}
							}
							else if ("pu1".equalsIgnoreCase(DevStr))
							{
								ModuSpec |= 1<<2;
							}
							else if ("pu2".equalsIgnoreCase(DevStr))
							{
								// pu2 files whose header sets Pu2TestMode to 1 are counted with
								// pu1 under bit 2. A missing value defaults to -1 and gives bit 3.
								int Pu2TestMode = DummyRecx.GetXpInt("Pu2TestMode", -1);
								if (Pu2TestMode == 1)
								{
									ModuSpec |= 1<<2;
								}
								else
								{									
									ModuSpec |= 1<<3; // Pu2
								}
							}
							else
							{
								// Other devices
								ModuSpec |= 1<<4;
							}
		
							Info.mSubModus[iSubFile] = ModuSpec;
							Info.mSubParts[iSubFile] = PartFlag;
		
							// The record-level bits are the OR over all sub-files; list filtering
							// and the list card use these.
							Info._ModuSpec |= ModuSpec;
							Info.mPartFlag |= PartFlag;
						}
						// Type 2 records report no module bits, so they show '----' and fail every
						// module filter.
						if (Info._FileType == 2)
						{
							Info._ModuSpec = 0;
						}
						{
							StringBuilder sbSpec = new StringBuilder(4);
							sbSpec.append((Info._ModuSpec & (1<<0)) != 0 ? 'E' : '-');
							sbSpec.append((Info._ModuSpec & (1<<1)) != 0 ? 'R' : '-');
							// The letter order is E, R, P, L, so bit 3 is written before bit 2.
							sbSpec.append((Info._ModuSpec & (1<<3)) != 0 ? 'P' : '-');
							sbSpec.append((Info._ModuSpec & (1<<2)) != 0 ? 'L' : '-');
							Info.mModuSpec = sbSpec.toString();
						}
					}
				}
				catch (Exception e)
				{
					TLog.logException(e);
					// Makes sure mSubFiles is non-null for NumCards and drawing; arrays that were
					// already built keep what was parsed.
					if (Info.mSubFiles == null) Info.mSubFiles = new String[0];
				}
			}
			// Filtering resets mChoos, and the layout call clamps the scroll to the new card
			// count.
			ApplyFilter();
			OnChangeLayout();
		}
	}
	//--------------------------------------------------------------------------
	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		if (FirstCreate)
		{
			ListAllDataFiles();
			// Set after ListAllDataFiles has already clamped, so this target stays unclamped until
			// the next OnChangeLayout, for example from OnLayoutBegin.
			CardTarget = -32767;
		}
	}
	//--------------------------------------------------------------------------
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		// The first layout, and any layout the base class refuses, return false without clamping
		// again. Later layouts clamp again because the visible card count depends on orientation.
		if (!super.OnLayoutBegin(FirstLayout) || FirstLayout)	return(false);
		
		OnChangeLayout();
		return(true);
	}
	//--------------------------------------------------------------------------
	void DoOpenTestConfirm(String Name, int iFileType)
	{
		{
			String Msg;
			boolean AsVirtual;
			try
			{
				// The header check runs before the dialog so the message can say whether data goes
				// to virtual channels. Any failure, including an unknown device, shows a toast and
				// aborts.
				AsVirtual = CanOpenTestAsVirtual(Name);
				if (AsVirtual) Msg = "Layout will be restored and imported data loaded to virtual channel.";
				else Msg = "Layout will be restored and imported data will overwrite current channel data.";
			}
			catch (Exception e)
			{
				String emsg = TLog.logException(e);
				AToast.Show("Error while Measurement data header check:\r\n" + Name + "\r\n" + emsg);
				return;
			}
			
			String StrYes = mActivity.getResources().getString(android.R.string.ok);
			String StrNo = mActivity.getResources().getString(android.R.string.cancel);
			mActivity.YesNoDialogEx(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, Msg, StrYes, StrNo, 
				new YesNoDialog.OnSelectListener()
				{
					@Override public void onSelect(boolean yes)
					{
						if (yes)
						{
							// Loading changes the view's layout and channel state, so it runs
							// under the render lock.
							synchronized (mWindow.mRenderLocker)
							{
								DoOpenTest(Name, iFileType, AsVirtual);
							}
						}
					}
				});
		}
	}
	//--------------------------------------------------------------------------
	boolean CanOpenTestAsVirtual(String Name) throws Exception
	{
		java.io.File NfoFile = ADocx.GetUserFile(Name);
		String NfoStr = Utils.ReadString(NfoFile);
		JSONArray JArr = new JSONArray(NfoStr);

		ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
		
		// Returns true only if every sub-file's virtual slot fits within its device's storage;
		// read errors propagate to the caller.
		for (int i = 0; i < JArr.length(); i++)
		{
			String Prefix = JArr.getString(i);
			String DatName = Prefix + ".dat";
			
			BufferedReader ir = null;
			try
			{
				File DatFile = ADocx.GetUserFile(DatName);
				assert(DatFile != null);
				ir = new BufferedReader(new FileReader(DatFile));
				
				String FirstLine = ir.readLine();
				DummyRecx.ImportParams(FirstLine);
				
				final int D_File = DummyRecx.mChannelOnFile;
				String Parts[] = Prefix.split("_");
				// Prefixes with fewer than five parts are skipped without failing the check, and
				// the finally block still closes the reader.
				if (Parts.length < 5) continue;
				
				String DevStr = Parts[2];
				int NumStorage, Dvt;
				
				// Each device name maps to a device type index and a number of storage slots, real
				// plus virtual: 8 for emg and mon, 6 for pu1 and pu2.
				if ("emg".equalsIgnoreCase(DevStr))
				{
					{ Dvt = 0; NumStorage = 8; }
				}
				else if ("mon".equalsIgnoreCase(DevStr))
				{
					{ Dvt = 1; NumStorage = 8; }
				}
				else if ("pu1".equalsIgnoreCase(DevStr))
				{
					{ Dvt = 2; NumStorage = 6; }
				}
				else if ("pu2".equalsIgnoreCase(DevStr))
				{
					{ Dvt = 2; NumStorage = 6; }
				}
				else
				{
					throw new RuntimeException("Unknown device: " + DevStr);
				}

				final int NumChnls = mView.mConf.mNumChns[Dvt];
				
				// The virtual slot is the file's channel shifted past the real channels. With 4
				// real channels and 8 slots, channel 2 becomes 6 and fits; with 5 real channels,
				// channel 3 becomes 8 and fails. Channels already at or above the real count are
				// kept as they are.
				int D = D_File;
				if (D < NumChnls) D += NumChnls;
				if (D >= NumStorage)
				{
					return(false);
				}
			}
			finally
			{
				Utils.ForceClose(ir);
			}
		}
		return(true);
	}
	//--------------------------------------------------------------------------
	void DoOpenTest(final String Name, final int iFileType, final boolean AsVirtual)
	{
		try
		{
			// Static hints that are read while the layout loads. The worker's finally block, or
			// the catch below, resets them.
			AIdexGask.LoadStates_ConvertToVirtualDevice = AsVirtual;
			
			if (!Config.IdexBuild)
			{
				//---- Determine number of channels ----
				File NfoFile = ADocx.GetUserFile(Name);
				String NfoStr = Utils.ReadString(NfoFile);
				JSONArray JArr = new JSONArray(NfoStr);
				
				// At least 1, so an empty .nfo array still hints one channel.
				AIdexGask.PriHintLayoutNumChnls = Math.max(1, JArr.length());
			}
			
			// Type 2 restores the layout from the .emgx file in mode 4. Other types load the .lay
			// file with the same base name in mode 1 and then save it.
			if (iFileType == 2)
			{
				mView.ChangeMode(4);
				String LayoutString = Utils.ReadString(ADocx.GetUserFile(Name.substring(0, Name.lastIndexOf('.')) + ".emgx"));
				mView.mEmgx.ApplyLayout(LayoutString, true);
			}
			else
			{
				mView.mLayoutModified[1] = true;
				String LayoutName = Name.substring(0, Name.indexOf('.')) + ".lay";
				File LayoutFile = ADocx.GetUserFile(LayoutName);
				boolean WasModeMgmt = AIdex.IsMode(0);
				mView.ChangeMode(1, 1, LayoutFile, WasModeMgmt);
				mView.SaveLayout(1);
			}
			
			// Runs on its own thread after the layout change above. It reads the .nfo again and
			// loads each .dat file into the channel named in its header.
			Runnable PostLayoutWork = new Runnable()
			{
				@Override public void run()
				{
					try
					{
						File NfoFile = ADocx.GetUserFile(Name);
						String NfoStr = Utils.ReadString(NfoFile);
						
						JSONArray JArr = new JSONArray(NfoStr);

						ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
						
						ArrayList<ARecx> RecsList = new ArrayList<ARecx>();
						for (int i = 0; i < JArr.length(); i++)
						{
							String Prefix = JArr.getString(i);
							String DatName = Prefix + ".dat";
					
							AToast.Show(DatName + " Load...");
							
							// Load into the channel recorded in the data file header
							BufferedReader ir = null;
							try
							{
								File DatFile = ADocx.GetUserFile(DatName);
								assert(DatFile != null);
								ir = new BufferedReader(new FileReader(DatFile));
								
								String FirstLine = ir.readLine();
								DummyRecx.ImportParams(FirstLine);
							}
							catch (Exception e)
							{
								TLog.logException(e);
								continue;
							}
							finally
							{
								Utils.ForceClose(ir);
							}
							
							final int D_File = DummyRecx.mChannelOnFile;
							String Parts[] = Prefix.split("_");
							if (Parts.length < 5) continue;
							
							String DevStr = Parts[2];
							ARecx FragRecs[];
							ADocx FragDocs[];
							
							int NumChnls, Dvt;
							// pu1 files go to the pu2 channel arrays unless Config.IdexBuild is
							// set.
							if ("emg".equalsIgnoreCase(DevStr))
							{
								Dvt = 0;
								FragRecs = mView.mEmgRecs;
								FragDocs = mView.mEmgTest;
							}
							else if ("mon".equalsIgnoreCase(DevStr))
							{
								Dvt = 1;
								FragRecs = mView.mMonRecs;
								FragDocs = mView.mMonTest;
							}
							else if ("pu1".equalsIgnoreCase(DevStr))
							{
								Dvt = 2;
								if (!Config.IdexBuild)
								{
									FragRecs = mView.mPu2Recs;
									FragDocs = mView.mPu2Test;
								}
								else
								{
									FragRecs = mView.mPu1Recs;
									FragDocs = mView.mPu1Test;
								}
							}
							else if ("pu2".equalsIgnoreCase(DevStr))
							{
								Dvt = 2;
								FragRecs = mView.mPu2Recs;
								FragDocs = mView.mPu2Test;
							}
							else
							{
								AToast.Show("Unknown device: " + DevStr);
								continue;
							}

							NumChnls = mView.mConf.mNumChns[Dvt];
							int D = D_File;
							// Virtual loading shifts real channel numbers past the real channel
							// count, the same mapping CanOpenTestAsVirtual checked. Otherwise the
							// header's channel is used directly as the index.
							if (AsVirtual)
							{
								if (D < NumChnls) D += NumChnls;
							}
							
							FragDocs[D].LoadData(FragRecs[D], DatName);
							
							RecsList.add(FragRecs[D]);

							TLog.v("DoOpenTest: D_File=" + D_File + ", D=" + D);
						}
						
						// An HTML table is generated from the loaded recorders only when no such
						// file exists yet.
						String HtmlName = Name.substring(0, Name.indexOf('.')) + ".html";
						File HtmlFile = ADocx.GetUserFile(HtmlName);
						assert(HtmlFile != null);
						if (!HtmlFile.exists())
						{
							mView.App_GenerateHtmlDataTable(RecsList, HtmlFile);
						}
						
						// Recorders are told the load is complete only after every sub-file and
						// the table are done.
						for (ARecx Rec : RecsList) Rec.OnLayoutLoadComplete();
					}
					catch (Exception e)
					{
						String emsg = TLog.logException(e);
						AToast.Show("Error while loading data:\r\n" + Name + "\r\n" + emsg);
					}
					finally
					{
						// Clears the load hints and the saving flag whether or not loading failed.
						AIdexGask.LoadStates_ConvertToVirtualDevice = false;
						AIdexGask.PriHintLayoutNumChnls = 0;

						AIdex.mSaving = false;
					}
				}
			};
				// Set before the thread starts, so the worker's finally block, which clears it,
				// cannot run first.
				AIdex.mSaving = true;
				new Thread(PostLayoutWork).start();
		}
		catch (Exception e)
		{
			// Failures during the layout stage land here. The worker is not started, so the hints
			// are reset here instead.
			String emsg = TLog.logException(e);
			AToast.Show("Error while loading data:\r\n" + Name + "\r\n" + emsg);
			AIdexGask.LoadStates_ConvertToVirtualDevice = false;
			
			if (!Config.IdexBuild)
				AIdexGask.PriHintLayoutNumChnls = 0;
		}
	}
	//--------------------------------------------------------------------------
	void DoPopupSubFile(final DataInfo Info)
	{
		// Menu labels and command codes are kept in parallel lists because Load is offered only in
		// mode 1, which shifts list positions.
		ArrayList<String> Items = new ArrayList<String>();
		final ArrayList<Integer> SCmds = new ArrayList<Integer>();
		final int SCmd_Copy = 0;
		final int SCmd_Load = 1;

		// 1. Copy
		Items.add("Copy to clipboard");
		SCmds.add(SCmd_Copy);

		// 2. Load
		AFragMgmtData _Frag = null;
		if (AIdex.IsMode(1))
		{
			Items.add("Load here");
			SCmds.add( SCmd_Load);
			// The parent control is cast to AFragMgmtData only in mode 1; in other modes data
			// stays null and no Load item exists.
			_Frag = (AFragMgmtData) mCtrlParent;
		}

		// Here mSelected is the tapped sub-file card, which is always below the Load all index.
		final String SubFilename = Info.mSubFiles[mSelected];
		final AFragMgmtData data = _Frag;
		
		mActivity.SelectDialog(SubFilename, Items, 1,
			new SelectDialog.OnSelectListener()
			{
				@Override public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						int SCmd = SCmds.get(Index); 

						// Copy
						if (SCmd == SCmd_Copy)
						{
							mClipNfoInfo = Info;
							// Reads mSelected when the item is chosen, not when the popup was
							// opened.
							mClipSubFile = mSelected;
							AToast.Show("File copied to clipboard");
						}
						// Load data
						else if (SCmd == SCmd_Load)
						{
							AIdexGask G = AIdexGask.FindGaskWithFragPart(mView.mBody.mGasks, 0, data);
							if (G != null)
							{
								G.OnSelectWork(4);
								
								ARecx FragRecs[];
								ADocx FragDocs[];
								Pu2Recx DummyRecx = new Pu2Recx(mActivity, 0, null);
								
								String DatName = SubFilename;
								String Parts[] = SubFilename.split("_");
								// Prefixes with fewer than five parts make the Load choice do
								// nothing.
								if (Parts.length < 5) return;
									
								String DevStr = Parts[2];
								int NumChns, NumVrts, Dvt;

								String FragClassName;
								int FragIddBase;

								// For each device this picks the storage size, the fragment class
								// and id base for the new fragment, and the view's recorder and
								// document arrays.
								if ("emg".equalsIgnoreCase(DevStr))
								{
									{
										Dvt = 0; NumChns = mView.mConf.mNumChns[Dvt]; NumVrts = 8 - NumChns;
										FragClassName = AFragEmgTest.class.getSimpleName(); FragIddBase = 0x100;
										FragRecs = mView.mEmgRecs;
										FragDocs = mView.mEmgTest;
									}
								}
								else if ("mon".equalsIgnoreCase(DevStr))
								{
									{
										Dvt = 1; NumChns = mView.mConf.mNumChns[Dvt]; NumVrts = 8 - NumChns;
										FragClassName = AFragMonTest.class.getSimpleName(); FragIddBase = 0x000;
										FragRecs = mView.mMonRecs;
										FragDocs = mView.mMonTest;
									}
								}
								else if ("pu1".equalsIgnoreCase(DevStr))
								{
									{
										Dvt = 2; NumChns = mView.mConf.mNumChns[Dvt]; NumVrts = 6 - NumChns;
										FragClassName = AFragPu1Test.class.getSimpleName(); FragIddBase = 0x300;
										FragRecs = mView.mPu1Recs;
										FragDocs = mView.mPu1Test;
									}
								}
								else if ("pu2".equalsIgnoreCase(DevStr))
								{
									{
										Dvt = 2; NumChns = mView.mConf.mNumChns[Dvt]; NumVrts = 6 - NumChns;
										FragClassName = AFragPu2Test.class.getSimpleName(); FragIddBase = 0x300;
										FragRecs = mView.mPu2Recs;
										FragDocs = mView.mPu2Test;
									}
								}
								else
								{
									AToast.Show("Unknown device: " + DevStr);
									return;
								}
								
								// Lists the real channels first, then the virtual ones up to the
								// storage size; for example, 4 real emg channels give Channel 1 to
								// 4 and Virtual 1 to 4.
								ArrayList<String> Chnls = new ArrayList<String>();
								for (int RC = 0; RC < NumChns; RC++) Chnls.add("Channel " + (RC+1));
								for (int VC = 0; VC < NumVrts; VC++) Chnls.add("Virtual " + (VC+1));
								
								final ADocx docs[] = FragDocs;
								final ARecx recs[] = FragRecs;
								final String clsName = FragClassName;
								final int iddBase = FragIddBase;

								mActivity.SelectDialog("Channel select...", Chnls, 1,
									new SelectDialog.OnSelectListener()
									{
										@Override public void onSelect(int Index, String Item)
										{
											synchronized (mWindow.mRenderLocker)
											{
												// The dialog index is used directly as the storage
												// slot because real channels come first. The
												// fragment id is the base plus the slot, so emg slot
												// 5 gives 0x105.
												final int D = Index;
												docs[D].LoadData(recs[D], DatName);	
												G.NewFrag(clsName, iddBase + D, true, true);
											}
										}
									},
									mActivity.SelectDialogOnCancelDummy
								);
							}
						}
					}
				}
			},
			mActivity.SelectDialogOnCancelDummy
		);
	}
	//--------------------------------------------------------------------------
	void DoDelete(final String Name, final boolean AllChoosen)
	{
		ArrayList<String> Items = new ArrayList<String>();
		Items.add("Confirm delete");
		
		mActivity.SelectDialog(Name, Items, 1,
			new SelectDialog.OnSelectListener()
			{
				@Override public void onSelect(int Index, String Item)
				{
					synchronized (mWindow.mRenderLocker)
					{
						// Delete
						if (Index == 0)
						{
							int NumContents;
							// In choose mode every flag in mChoos is checked. Otherwise exactly
							// one record is deleted: the selected list card, or the record open in
							// ModeSubf.
							if (AllChoosen) NumContents = mChoos.length; else NumContents = 1;
							for (int iContent = 0; iContent < NumContents; iContent++)
							{
								DataInfo Info;
								
								if (AllChoosen)
								{
									if (!mChoos[iContent]) continue;
									Info = mInfos[iContent];
								}
								else
								{
									if (mMode == ModeList)
										Info = mInfos[mSelected];
									else
										Info = mInfos[mDetailsIndex];
								}
								
								// Deleting sub-files is best effort: an unreadable .nfo skips this
								// step silently, and the .nfo itself is deleted afterwards anyway.
								try
								{
									File NfoFile = ADocx.GetUserFile(Info.mName);
									String NfoStr = Utils.ReadString(NfoFile);
									JSONArray JArr = new JSONArray(NfoStr);
									
									for (int i = 0; i < JArr.length(); i++)
									{
										String Prefix = JArr.getString(i);
										String DatName = Prefix + ".dat";
										ADocx.GetUserFile(DatName).delete();
									}
								}
								catch (Exception e) {}
								
								File DelFile = ADocx.GetUserFile(Info.mName);
								DelFile.delete();
								
								// Leaves the detail view because its record has just been removed.
								if (mMode == ModeSubf) Mode_Change(ModeList);
								
								// Clears the clipboard only when it holds this record, compared by
								// file name.
								if (mClipNfoInfo != null && mClipNfoInfo.mName.equals(Info.mName)) { mClipNfoInfo = null; mClipSubFile = -1; }
							}
							// mInfos is not rebuilt here; the selection and the choices are
							// dropped and the file change is broadcast to the view.
							mSelected = -1;
							if (AllChoosen)
							{
								mChooMode = false;
								Arrays.fill(mChoos, false);
							}
							Ctrl_InvalidateCommands();
							mView.BroadcastFileChange();
						}	// if (Index == 0)
					}	// synchronized (mWindow.mRenderLocker)
				}
			},
			mActivity.SelectDialogOnCancelDummy
		);
	}
	//--------------------------------------------------------------------------
	private void Zip_AddFile(ZipOutputStream zos, String RelPath, File RawFile, byte Buf[]) throws Exception
	{
		// The entry name is RelPath + "/" + file name, so an empty RelPath gives a name that
		// starts with "/". Buf is supplied by the caller and reused for every file.
		zos.putNextEntry(new ZipEntry(RelPath + "/" + RawFile.getName()));
		FileInputStream fis = new FileInputStream(RawFile);
		try
		{
		int Len;
		// Copies until read returns no more bytes, that is, -1 at end of file.
		while ((Len = fis.read(Buf)) > 0)
		{
			zos.write(Buf, 0, Len); 
		}
		}
		finally
		{
			Utils.ForceClose(fis);
		}
		zos.closeEntry();
	}
	//--------------------------------------------------------------------------
	private void Zip_AddDirectory(ZipOutputStream zos, String RelPath, File Dir, byte Buf[]) throws Exception
	{
		// Recurses with the path extended by each directory's name, mirroring the directory tree
		// under RelPath.
		String s = RelPath + "/" + Dir.getName();
		File Files[] = Dir.listFiles();
		for (File f : Files)
		{
			if (f.isDirectory())
				Zip_AddDirectory(zos, s, f, Buf);
			else
				Zip_AddFile(zos, s, f, Buf);
		}
	}
	//--------------------------------------------------------------------------
	boolean Zip_AllChoosenFiles(File OutFile)
	{
		try
		{
			// The archive holds the user's .sso save file at the root, then, for each chosen
			// record, its .dat files, .nfo and .lay under the UserPath folder.
			byte Buf[] = new byte[1024];
			FileOutputStream fos = new FileOutputStream(OutFile);
			ZipOutputStream zos = new ZipOutputStream(fos);
			try
			{

			ADocx.GetSaveFile(ADocx.UserPath + ".sso");
			Zip_AddFile(zos, "", ADocx.GetSaveFile(ADocx.UserPath + ".sso"), Buf);
			
			String RelPath = ADocx.UserPath;
			// mChoos is parallel to mInfos, so only records that are both shown and chosen are
			// added.
			for (int iInfo = 0; iInfo < mInfos.length; iInfo++)
			{
				if (!mChoos[iInfo]) continue;
				
				DataInfo Info = mInfos[iInfo];
	
				File LayFile = ADocx.GetUserFile(Info.mName.substring(0, Info.mName.indexOf('.')) + ".lay");
				File NfoFile = ADocx.GetUserFile(Info.mName);
				
				String NfoStr = Utils.ReadString(NfoFile);
				JSONArray JArr = new JSONArray(NfoStr);
				int NumDatFiles = JArr.length();

				for (int i = 0; i < NumDatFiles; i++)
				{
					String Prefix = JArr.getString(i);
					File DatFile = ADocx.GetUserFile(Prefix + ".dat");
					Zip_AddFile(zos, RelPath, DatFile, Buf);
				}
				Zip_AddFile(zos, RelPath, NfoFile, Buf);
				Zip_AddFile(zos, RelPath, LayFile, Buf);
			}
			
			// Complete the ZIP file
			zos.close();
			}
			finally
			{
				// ForceClose after the explicit close also covers the path where an exception
				// skipped that close.
				Utils.ForceClose(zos);
				Utils.ForceClose(fos);
			}
			
			return(true);
		}
		catch (Exception e)
		{
			TLog.logException(e);
			ToastException(e);
			return(false);
		}
	}
	//--------------------------------------------------------------------------
	@Override boolean OnCommand(Object Ctrl, final int CtrlId)
	{
		if (Ctrl == this)
		{
			if (mMode == ModeList)
			{
				if (mChooMode)
				{
					if (CtrlId == 0)
					{
						// Toggles between all and none: only a full selection is cleared. An empty
						// list counts as full and stays empty.
						int NumChoosen = 0;
						for (boolean Choo : mChoos) { if (Choo) NumChoosen++; }
						if (NumChoosen == mChoos.length) Arrays.fill(mChoos, false); else Arrays.fill(mChoos, true);
					}
					else if (CtrlId == 1)
					{
						DoDelete("Delete selected...", true);
					}
					else if (CtrlId == 2)
					{
						{
							try
							{
								// The archive goes into a tmp folder under a time-stamped name and
								// is then offered through an ACTION_SEND intent, with the file as
								// its stream.
								String TmpName = "tmp/" + ADocx.UserPath + "_" + System.currentTimeMillis() + ".zip";
								File OutZipFile = ADocx.GetSaveFile(TmpName);
								OutZipFile.getParentFile().mkdirs();
								String OutZipPath = OutZipFile.getAbsolutePath();
								
								if (Zip_AllChoosenFiles(OutZipFile))
								{
									// The subject carries the current time formatted with a fixed
									// US-locale pattern.
									String DateStr = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(System.currentTimeMillis());
									final String Subject = "[Measurement data attached " + DateStr + "]";
									Intent emailIntent = new Intent(Intent.ACTION_SEND);
									emailIntent.setType("text/plain");
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
									emailIntent.putExtra(Intent.EXTRA_TEXT, Subject);
									emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(OutZipFile));
									mActivity.startActivity(emailIntent);
								}
							}
							catch (Exception e)
							{
								TLog.logException(e);
								ToastException(e);
							}
						}
					}
					else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mInfos.length)
					{
						final int iCard = CtrlId - Cmd_Card0;
						mChoos[iCard] = !mChoos[iCard];
					}
				}	// if (mChooMode)
				else
				{
					if (CtrlId == 0)
					{
						// Cycles -1, 0, 1, 2, then back to -1.
						mFilterFileType++;
						if (mFilterFileType >= 3) mFilterFileType = -1;
						ApplyFilter();
						OnChangeLayout();
					}
					else if (CtrlId == 1)
					{
						// Cycles -1 through 3, then back to -1.
						mFilterModuSpec++;
						if (mFilterModuSpec >= 4) mFilterModuSpec = -1;
						ApplyFilter();
						OnChangeLayout();
					}
					else if (CtrlId == 2)
					{
						// Steps through the single bits 2, 4, 8 and 16, then 8+16, then 32, 64 and
						// 32+64. Any other value, including that last pair, goes back to 0.
						switch (mFilterPartFlag)
						{
							default:
								mFilterPartFlag = 0;
								break;
							case 0:
								mFilterPartFlag = 1<<1;
								break;
							case 1<<1:
								mFilterPartFlag = 1<<2;
								break;
							case 1<<2:
								mFilterPartFlag = 1<<3;
								break;
							case 1<<3:
								mFilterPartFlag = 1<<4;
								break;
							case 1<<4:
								mFilterPartFlag = (1<<3)+(1<<4);
								break;
							case (1<<3)+(1<<4):
								mFilterPartFlag = 1<<5;
								break;
							case 1<<5:
								mFilterPartFlag = 1<<6;
								break;
							case 1<<6:
								mFilterPartFlag = (1<<5)+(1<<6);
								break;
						}
						ApplyFilter();
						OnChangeLayout();
					}
					// Open file
					else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mInfos.length)
					{
						mSelected = CtrlId - Cmd_Card0;
						mSelectTime = System.currentTimeMillis();
						
						// Type 2 records open directly, without confirmation and not as virtual;
						// other records show their sub-files.
						if (mInfos[mSelected]._FileType == 2)
						{
							DoOpenTest(mInfos[mSelected].mName, mInfos[mSelected]._FileType, false);
						}
						else
						{
							Mode_Change(ModeSubf);
						}
					}
				}
			}
			else if (mMode == ModeSubf)
			{
				// Detail mode
				final DataInfo Info = mInfos[mDetailsIndex];
				
				// Delete
				if (CtrlId == Cmd_Button0)
				{
					DoDelete(Info.mName, false);
				}
				// List
				else if (CtrlId == (Cmd_Button0 + 1))
				{
					Mode_Change(ModeList);
				}
				// Details
				else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + Info.mSubFiles.length + 1)
				{
					mSelected = CtrlId - Cmd_Card0;
					mSelectTime = System.currentTimeMillis();
					// The card after the last sub-file is Load all, which asks for confirmation
					// before opening.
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
			// Every command aimed at this control is consumed, even ids that matched no branch.
			return(true);
		}
		return(super.OnCommand(Ctrl, CtrlId));
	}
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	private int NumCardsVisible()
	{
		// Portrait or square shows 7 cards and landscape shows 3; one more row below them holds
		// the button or filter bar.
		if (mCtrlRect.height() >= mCtrlRect.width())
		{
			return(7);
		}
		else
		{
			return(3);
		}
	}
	//--------------------------------------------------------------------------
	private int NumCards()
	{
		// ModeSubf has one extra card for Load all.
		return(mMode == ModeList ? mInfos.length : mInfos[mDetailsIndex].mSubFiles.length + 1);
	}
	//--------------------------------------------------------------------------
	private void CorrectScroll()
	{
		final int NumCardsVisible = NumCardsVisible();
		final int NumCards = NumCards();

		// Negated to work on a positive card offset, clamped to 0 through NumCards -
		// NumCardsVisible, then negated back. With 10 cards and 7 visible, a target of -5 becomes
		// -3. With 2 cards the upper bound is negative, so the target becomes 0.
		CardTarget = -CardTarget;
		if (CardTarget > NumCards - NumCardsVisible) CardTarget = NumCards - NumCardsVisible;
		if (CardTarget < 0) CardTarget = 0;
		CardTarget = -CardTarget;
	}
	//--------------------------------------------------------------------------
	void OnChangeLayout()
	{
		CorrectScroll();
		mScrollAlpha = 1.0f;
	}
	//--------------------------------------------------------------------------
	private void DrawScrollBar(Canvas c, Paint p, int rl, int rt, int rr, int rb)
	{
		mScrollAlpha = mView.Scroll_AnimateAlpha(this, mScrollAlpha);
		if (mScrollAlpha > 0.0f)
		{
			final int rw = rr - rl;
			int st = rt;
			int sb = rb;
			int sr = rr;
			// The bar is 2% of the row width, at least 2 pixels, placed at the right edge and
			// spanning the card area.
			int sl = sr - Math.max(2, Math.round(rw * 0.02f));

			float sa = Utils.AddTransition(Utils.Transition.DECELERATE, Math.min(1.0f, mScrollAlpha));
			// The position is passed as the positive card offset -CardScroll.
			ACtrlUtil.VScrollBar_Draw(c, p, sl, st, sr, sb, NumCards(), NumCardsVisible(), -CardScroll, sa);
		}
	}
	//--------------------------------------------------------------------------
	private float mItem_TextS;
	private float mItem_DateTimeW, mItem_FileTypeW, mItem_ModuSpecW, mItem_PartIconW, mItem_GapW, mItem_TotalW;
	private float mItem_DateTimeX, mItem_FileTypeX, mItem_ModuSpecX, mItem_PartIconX;

	private void DrawDataItem(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp,
		int rl, int it, int rr, int ib, int ItemH, int PrsvH, int StepH, int Cmd, int FillColor,
		int DateTimeColor, int FileTypeColor, int ModuSpecColor, Bitmap PartBmps[],
		String DateTime, String FileType, String ModuSpec, int PartFlag)
	{
		// The button is drawn pressed when this command is the current touch-down.
		ACtrlUtil.Button(c, p, rl, it, rr, ib, null,
			(Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f), FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
	
		float TextY = it + 0.5f * ItemH;
		// Icons are centered vertically using the height of the first bitmap.
		float IconY = it + 0.5f * (ItemH - PartBmps[0].getHeight());
		
		p.setTextSize(mItem_TextS);
		if (DateTime != null) { p.setColor(DateTimeColor); Utils.DrawTextSingle(c, mItem_DateTimeX, TextY, 16, DateTime, p); }
		if (FileType != null) { p.setColor(FileTypeColor); Utils.DrawTextSingle(c, mItem_FileTypeX, TextY, 16, FileType, p); }
		if (ModuSpec != null) { p.setColor(ModuSpecColor); Utils.DrawTextSingle(c, mItem_ModuSpecX, TextY, 16, ModuSpec, p); }
		
		p.setAlpha(255);
		// Every bitmap whose bit is set is drawn at the same spot, so they stack. Every caller
		// sets bit 0, so PartBmps[0] is always drawn.
		for (int PartBit = 0; PartBit < PartBmps.length; PartBit++)
		{
			if ((PartFlag & (1<<PartBit)) != 0)
			{
				c.drawBitmap(PartBmps[PartBit], mItem_PartIconX, IconY, p);
			}
		}
	}
	//--------------------------------------------------------------------------
	static final int FillColorActive = Utils.Lighten(0xffff0000);

	private int GetFillColor(int i)
	{
		// Highlighted
		int FillColor = ACtrlUtil.ButtonFlatColor;
		if (mSelectTime != 0 && i == mSelected)
		{
			long Elapsed = System.currentTimeMillis() - mSelectTime;
			if (Elapsed < 2000)
			{
				// The cast applies to Elapsed alone, so Alpha runs from 0 to 255 over 2 seconds;
				// 1000 ms gives 127. LerpColor blends FillColorActive and the flat color with that
				// weight.
				final int Alpha = (int) Elapsed * 255 / 2000;
				FillColor = 0xff000000 | Utils.LerpColor(FillColorActive, FillColor, Alpha);
			}
			else
			{
				// After 2 seconds the fade is over, and mSelectTime is set to 0 so later frames
				// skip this check.
				mSelectTime = 0;
			}
		}
		return(FillColor);
	}

	//--------------------------------------------------------------------------
	private static final int mItem_DTColor = 0xff888888;
	private static final int mItem_FTColor = 0xff000000;
	private static final int mItem_MSColor = 0xffbb0000;
	//--------------------------------------------------------------------------

	private Bitmap[] PreparePartIcons(int rl, int rr, int ItemH)
	{
		// Icons are 90% of the item height. They are cached under "PartBmps" and regenerated when
		// the cached size no longer matches the required one.
		final int ReqPartBmpSize = Math.round(ItemH * 0.9f);
		
		Bitmap PartBmps[] = (Bitmap[])GetAutoRes("PartBmps");
		boolean ShouldGenPartBmps = false;
		if (PartBmps == null)
		{
			ShouldGenPartBmps = true;
		}
		else
		{
			if (Math.max(PartBmps[0].getWidth(), PartBmps[0].getHeight()) != ReqPartBmpSize)
			{
				PartBmps = null;
				PopAutoRes("PartBmps");
				ShouldGenPartBmps = true;
			}
		}
		if (ShouldGenPartBmps)
		{
			PartBmps = mView.mConf.GenerateScaledPartBitmaps(ReqPartBmpSize);
			AddAutoRes("PartBmps", PartBmps);
		}
		
		// DateTime, FileType, ModuSpec, <PartIcon>
		final float ItemW = (rr - rl);
		// Column widths in half text-size units: 13 for the date-time, 4 for the file type, 3 for
		// the module letters and 3 for the three gaps, 11.5 text sizes in all. An ItemH-wide icon
		// column sits beside them.
		final float Stars = (13 + 4 + 3 + 3) * 0.5f;
		final float HorzMaxTextS = (ItemW - ItemH) * 0.95f / (float)Stars;
		final float VertMaxTextS = Math.min(ItemH * 0.5f, ACtrlUtil.mButtonMaxTextSize);
		// Example: ItemW 600 and ItemH 60 give HorzMaxTextS = 540 * 0.95 / 11.5, about 44.6, and
		// VertMaxTextS at most 30. TextS is then 30 and TotalW is 405, so the row starts 97.5
		// pixels in to be centered.
		final float TextS = Math.min(HorzMaxTextS, VertMaxTextS);
		final float DateTimeW = TextS * 13 * 0.5f;
		final float FileTypeW = TextS *  4 * 0.5f;
		final float ModuSpecW = TextS *  3 * 0.5f;
		final float PartIconW = (float)ItemH;
		final float GapW = TextS * (1.0f * 0.5f);
		final float TotalW = DateTimeW + GapW + FileTypeW + GapW + ModuSpecW + GapW + PartIconW;
		final float DateTimeX = rl + (ItemW - TotalW) * 0.5f;
		final float FileTypeX = DateTimeX + DateTimeW + GapW;
		final float ModuSpecX = FileTypeX + FileTypeW + GapW;
		// Centers the icon inside its ItemH-wide column.
		final float PartIconX = ModuSpecX + ModuSpecW + GapW + (float)((ItemH - PartBmps[0].getWidth()) * 0.5f);
		
		// Stored for DrawDataItem and for the filter bar's touch areas in OnDraw.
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
		
		return(PartBmps);
	}
	//--------------------------------------------------------------------------
	private void DrawDataList(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp,
		int rl, int rt, int rr, int rb, int ItemH, int PrsvH, int StepH)
	{
		Bitmap PartBmps[] = PreparePartIcons(rl, rr, ItemH);
		
		// Let it blink
		boolean CanDisplayParts = (int)(System.currentTimeMillis() % 1000) < 500;
		
		int ChooFillColor = Utils.Lighten(0xff00ff00);
		
		for (int i = 0; i < mInfos.length; i++)
		{
			int it = rt + StepH * i;
			int ib = (it + ItemH);
			final int Cmd = Cmd_Card0 + i;
			// Touch areas are added once per command, in unscrolled coordinates; scrolling only
			// moves the drawn position through Grp.ScrollY.
			if (Grp.FindFast(this, Cmd) == null)
			{
				Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
			}
			it += Grp.ScrollY;
			ib += Grp.ScrollY;
			// Cards lying wholly outside the group area are not drawn.
			if (it < rb && ib > rt)
			{		
				int FillColor;
				// In choose mode, chosen cards use a lightened green instead of the selection
				// fade.
				if (mChooMode && mChoos[i]) FillColor = ChooFillColor;
				else FillColor = GetFillColor(i);

				DataInfo Info = mInfos[i];
				
				// Part bits show only in the first half of each second, which makes them blink;
				// bit 0 is added in every case.
				DrawDataItem(c, p, UiRoot, UiDown, Grp, rl, it, rr, ib, ItemH, PrsvH, StepH,
						 Cmd, FillColor, mItem_DTColor, mItem_FTColor, mItem_MSColor, PartBmps,
						 Info.mDateTime, Info.mFileType, Info.mModuSpec, (CanDisplayParts ? Info.mPartFlag : 0) | (1<<0));
			}
		}	
		DrawScrollBar(c, p, rl, rt, rr, rb); 
	}
	//--------------------------------------------------------------------------
	private void DrawSubfList(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, UiSet Grp,
		int rl, int rt, int rr, int rb, int ItemH, int PrsvH, int StepH)
	{
		Bitmap PartBmps[] = PreparePartIcons(rl, rr, ItemH);

		// Let it blink
		boolean CanDisplayParts = (int)(System.currentTimeMillis() % 1000) < 500;
		final DataInfo Info = mInfos[mDetailsIndex];

		// One card per sub-file, plus a final Load all card that shows the record's combined
		// module letters and part flags.
		int NumCardsDraw = (Info.mSubFiles.length + 1);
		for (int i = 0; i < NumCardsDraw; i++)
		{
			int it = rt + StepH * i;
			int ib = (it + ItemH);
			final int Cmd = Cmd_Card0 + i;
			if (Grp.FindFast(this, Cmd) == null)
			{
				Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
			}
			it += Grp.ScrollY;
			ib += Grp.ScrollY;
			if (it < rb && ib > rt)
			{	
				String	DateTime, ModuSpec;
				int 	PartFlag, DtColor, FtColor, MsColor;
				if (i < Info.mSubFiles.length)
				{
					DateTime = Info.mDateTime;
					// A sub-file's module label shows only when exactly one module bit is set.
					// Other devices, failed headers and skipped prefixes show '___'.
					if (Info.mSubModus[i] == (1<<0)) ModuSpec = AIdex.ModTypeNames[0];
					else if (Info.mSubModus[i] == (1<<1)) ModuSpec = AIdex.ModTypeNames[1];
					else if (Info.mSubModus[i] == (1<<2)) ModuSpec = "PUL";
					else if (Info.mSubModus[i] == (1<<3)) ModuSpec = "A2P";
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
					
					DtColor = mItem_FTColor;
					FtColor = mItem_FTColor;
					MsColor = mItem_MSColor;
				}

				int FillColor = GetFillColor(i);
				DrawDataItem(c, p, UiRoot, UiDown, Grp, rl, it, rr, ib, ItemH, PrsvH, StepH,
						 Cmd, FillColor, DtColor, FtColor, MsColor, PartBmps,
						 DateTime, Info.mFileType, ModuSpec, (CanDisplayParts ? PartFlag : 0) | (1<<0));

			}
		}	
		DrawScrollBar(c, p, rl, rt, rr, rb); 
	}
	//--------------------------------------------------------------------------
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		Rect rc = mCtrlRectOut;
		int _rw = rc.width();
		int _rh = rc.height();
		
		// The margin is 2% of the shorter side.
		final int mw = Math.round(Math.min(_rw, _rh) * 0.02f);
		final int rw = _rw - mw * 2;
		final int rl = rc.left + mw;
		final int rr = rl + rw;
		float OldMaxTextS;
		if (true)
		{
			final int NumCardsVisible = NumCardsVisible();
			// The height is split into NumCardsVisible card rows plus one bar row, each with PrsvH
			// spacing. Example: height 800 and margin 10 in portrait give StepH 98, PrsvH 10 and
			// ItemH 88.
			final int StepH = (_rh - mw) / (NumCardsVisible + 1);
			final int PrsvH = Math.max(2, Math.round(StepH * 0.1f));
			final int ItemH = StepH - PrsvH;
			final int rh = StepH * (NumCardsVisible + 1) - PrsvH;
			// The whole block is centered vertically; rbGroup, computed below, ends the card area
			// above the bar row.
			final int rt = rc.top + (_rh - rh) / 2;
			final int rb = rt + rh;
			
			// Draw big mask Group
			final int rbGroup = rt + StepH * NumCardsVisible - PrsvH;
			// The group area is registered once; it catches touches between the cards so they can
			// start a scroll.
			UiSet Grp = UiRoot.FindFast(this, Cmd_CardGrp);
			if (Grp == null)
			{
				Grp = UiRoot.Add(new RectF(rl, rt, rr, rbGroup), this, Cmd_CardGrp);
			}
			if (!mView.Scroll_IsDoing())
			{
				// Unless a touch scroll is in progress, CardScroll moves 15% of the remaining gap
				// on each frame and snaps once within 0.01. Going from 0 toward -3, it moves to
				// -0.45, then to about -0.83.
				float Delta = CardTarget - CardScroll;
				if (Math.abs(Delta) < 0.01f)
				{
					CardScroll = CardTarget;
				}
				else
				{
					CardScroll += 0.15f * Delta;
				}
			}
			CardStep = (float) StepH;
			Grp.ScrollY = CardScroll * CardStep;

			final int DownCtrlId = (UiDown != null && UiDown.Ctrl == this) ? UiDown.CtrlId : -1;
			
			c.save(Canvas.CLIP_SAVE_FLAG);
			// The clip reaches PrsvH beyond the card area at each end; at the bottom that stops
			// exactly at the bar row, so scrolled cards never draw over the bar.
			c.clipRect(rc.left, Math.max(rc.top, rt - PrsvH), rc.right, rbGroup + PrsvH);
	
			final float TextS = Math.min(rw / 20.0f, ItemH * 0.8f);
			p.setTextSize(TextS);
			// The shared limit on button text size is swapped for UI drawing and restored at the
			// end of the bar block.
			OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
			ACtrlUtil.mButtonMaxTextSize = ACtrlUtil.UiButtonMaxTextSize;
			
			if (mMode == ModeList)
			{
				DrawDataList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
			}
			else if (mMode == ModeSubf)
			{
				DrawSubfList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
			}
				
			c.restore();
		}

		if (true)
		{
			if (mMode == ModeList)
			{
				final int NumCardsVisible = NumCardsVisible();
				final int StepH = (_rh - mw) / (NumCardsVisible + 1);
				final int PrsvH = Math.max(2, Math.round(StepH * 0.1f));
				final int ItemH = StepH - PrsvH;
				final int rh = StepH * (NumCardsVisible + 1) - PrsvH;
				final int rt = rc.top + (_rh - rh) / 2;
				final int rb = rt + rh;
				
				final int t = rt + StepH * NumCardsVisible;
				final int b = t + ItemH;
				
				if (mChooMode)
				{
					// The choose-mode bar holds All, Delete and Mail.. buttons, which are commands
					// 0 to 2.
					final int NumBtns = 3;
					final int BtnW = (rr - rl - mw * 2) / NumBtns;
					for (int i = 0; i < NumBtns; i++)
					{
						final int Cmd = Cmd_Button0 + i;
						final int l = rl + Utils.StepWithSize(rr - rl, BtnW, i, NumBtns, false);
						final int r = l + BtnW;

						String BtnText;
						if (i == 0) BtnText = "All";
						else if (i == 1) BtnText = "Delete";
						else BtnText = "Mail..";

						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, BtnText,
							(Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f));
					}
				}
				else
				{
					// Reuses the icons and column positions that PreparePartIcons stored while
					// drawing the list in this frame.
					Bitmap PartBmps[] = (Bitmap[])GetAutoRes("PartBmps");
					
					int FillColor = ACtrlUtil.ButtonFlatColor;

					boolean HasFilter = (mFilterFileType >= 0 ||
						mFilterModuSpec >= 0 || mFilterPartFlag != 0);
					// The bar turns a lightened green while any filter is active.
					if (HasFilter) FillColor = Utils.Lighten(0xff00ff00);
					
					String _FileType;
					if (mFilterFileType < 0) _FileType = "ALL";
					else if (mFilterFileType == 0) _FileType = "TEST";
					else if (mFilterFileType == 1) _FileType = "EXER";
					else _FileType = "EMGX";
					
					String _ModuSpec;
					if (mFilterModuSpec < 0) _ModuSpec = "ALL";
					else if (mFilterModuSpec == 0) _ModuSpec = AIdex.ModTypeNames[0];
					else if (mFilterModuSpec == 1) _ModuSpec = AIdex.ModTypeNames[1];
					else if (mFilterModuSpec == 2) _ModuSpec = "PUL";
					else _ModuSpec = "A2P";
					
					// Add widget for UI touch down
					if (UiRoot.FindFast(this, 0) == null) UiRoot.Add(new RectF(mItem_FileTypeX, t, mItem_FileTypeX + mItem_FileTypeW, b), this, 0);
					// Touch areas for commands 0 to 2 sit over the bar's file type, module and
					// icon columns, and each is added only once.
					if (UiRoot.FindFast(this, 1) == null) UiRoot.Add(new RectF(mItem_ModuSpecX, t, mItem_ModuSpecX + mItem_ModuSpecW, b), this, 1);
					if (UiRoot.FindFast(this, 2) == null) UiRoot.Add(new RectF(mItem_PartIconX, t, mItem_PartIconX + mItem_PartIconW, b), this, 2);
					
					// With no part filter, every icon bit (0xffff) is set; otherwise the filter
					// mask plus bit 0 is used.
					DrawDataItem(c, p, UiRoot, UiDown, null, rl, t, rr, b, ItemH, PrsvH, StepH,
							 -1, FillColor, mItem_FTColor, mItem_FTColor, mItem_MSColor, PartBmps,
							 "    Filter:",
							 _FileType,
							 _ModuSpec, (mFilterPartFlag == 0 ? 0xffff : mFilterPartFlag | (1<<0)));	
				}
			}
			else if (mMode == ModeSubf)
			{
				final int NumCardsVisible = NumCardsVisible();
				final int StepH = (_rh - mw) / (NumCardsVisible + 1);
				final int PrsvH = Math.max(2, Math.round(StepH * 0.1f));
				final int ItemH = StepH - PrsvH;
				final int rh = StepH * (NumCardsVisible + 1) - PrsvH;
				final int rt = rc.top + (_rh - rh) / 2;
				final int rb = rt + rh;
				
				final int NumBtns = 2;
				
				final int t = rt + StepH * NumCardsVisible;
				final int b = t + ItemH;
				final int BtnW = (rr - rl - mw) / NumBtns;
				for (int i = 0; i < NumBtns; i++)
				{
					final int Cmd = Cmd_Button0 + i;
					final int l = rl + Utils.StepWithSize(rr - rl, BtnW, i, NumBtns, false);
					final int r = l + BtnW;
					// In the detail bar, Delete is command 0 and List is command 1.
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, (i <= 0 ? "Delete" : "List"),
						(Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f));
				}				
			}
			ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		}
		
		// Long tap to trigger choose mode
		if (mMode == ModeList && mChooCard >= 0 && !mScrolled && System.currentTimeMillis() - mChooTime >= 500)
		{
			// Checked during drawing, so a long tap is a list card held for at least 500 ms
			// without scrolling. It toggles choose mode and clears every choice. On entering, the
			// held card is also marked. It fires once per press.
			mChooMode = !mChooMode;
			Arrays.fill(mChoos, false);
			if (mChooMode) mChoos[mChooCard] = true;
			Ctrl_InvalidateCommands();
			mChooCard = -1;
		}
	}
	//--------------------------------------------------------------------------
	final float ScrollRecentDatas[] = new float[ScrollNumRecents];
	final float ScrollRecentTimes[] = new float[ScrollNumRecents];
	/**
	 * Scroll bar opacity; 1 shows the bar, and the view lowers it frame by frame.
	 */
	private float mScrollAlpha = 1.0f;
	//--------------------------------------------------------------------------
	@Override boolean OnTouch(SimpleTouch t)
	{
		if (!mView.Scroll_IsAvail(this)) return(false);

		final UiSet UiRoot = mView.UiRoot;
		final UiSet UiDown = mView.UiDown;

		if (t.IsDown())
		{
			// Set up scrolling if not ready yet
			if (!mView.Scroll_IsReady())
			{
				// Every new press clears any pending long tap.
				mChooCard = -1;
				
				// Down on group or card, ScrollY works
				UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
				boolean GroupOrItkemDown = Group != null && UiDown != null && UiDown.Ctrl == this 
					&& (UiDown.CtrlId == Cmd_CardGrp || (UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + NumCards()));
				
				if (GroupOrItkemDown)
				{
					// Snaps the shown position to the target and seeds every sample with the
					// current offset, so the first speed estimate starts from rest.
					CardTargetBefore = CardTarget;
					CardScroll = CardTarget;
					Group.ScrollY = CardTarget * (float)CardStep;
					Arrays.fill(ScrollRecentDatas, Group.ScrollY);
					Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis() / 1000.0f);

					mView.Scroll_Setup(this, t.X, t.Y, 0, 15.0f * mWindow.mUiScale, 0, Group.ScrollY, 0, 2.0f,
						AView.ScrollDirection.Vertical);
					
					// Only list cards can start a long tap, not the group area and not detail
					// cards.
					if (mMode == ModeList && (UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + mInfos.length))
					{
						mChooCard = UiDown.CtrlId - Cmd_Card0;
						mChooTime = System.currentTimeMillis();
						mScrolled = false;
					}
					TLog.e("Scroll_Setup()");
				}
			}
		}
		// Up/cancel ends the scroll
		else if (t.IsUp() || t.IsCancel())
		{
			// Releasing or cancelling ends any pending long tap before the 500 ms check can fire.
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
		return(true);
	}
	//--------------------------------------------------------------------------
	@Override void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir)
	{
		if (Ctrl != this)	{ super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir); return; }

		// Any scroll event cancels the long tap.
		mScrolled = true;
		
		final UiSet UiRoot = mView.UiRoot;
		final UiSet Grp = UiRoot.FindFast(this, Cmd_CardGrp);
		if (Grp != null)
		{
			float UiScale = mWindow.mUiScale;
			
			// AbsY is the scroll offset in pixels, converted here to card units.
			CardScroll = (float)AbsY / (float)CardStep;
			
			final float NowSecs = SystemClock.uptimeMillis() / 1000.0f;
			if (State == AView.ScrollState.Progress)
			{
				// Drops the oldest sample and appends the newest one.
				for (int i = 1; i < ScrollNumRecents; i++)
				{ ScrollRecentDatas[i - 1] = ScrollRecentDatas[i]; ScrollRecentTimes[i - 1] = ScrollRecentTimes[i]; }
					
				ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;
				ScrollRecentTimes[ScrollNumRecents - 1] = NowSecs;
			}
			
			if (State == AView.ScrollState.Finish)
			{
				float DistSum = 0, TimeSum = 0, Dist, Time;
				// Speed uses only intervals whose later sample is within 100 ms of now, so a
				// finger that paused before release produces no fling.
				for (int i = 1; i < ScrollNumRecents; i++)
				{
					// Filter out old value 100ms ago
					if (NowSecs - ScrollRecentTimes[i] > 0.100f) continue;
					
					Dist = ScrollRecentDatas[i] - ScrollRecentDatas[i-1];
					Time = ScrollRecentTimes[i] - ScrollRecentTimes[i-1];
					DistSum += Dist;
					TimeSum += Time;
				}
				
				final float ManualScroll = (CardScroll - CardTargetBefore);
				// A fling needs a drag of at least 0.75 cards, at least 5 scaled pixels of recent
				// movement, and a positive recent time span.
				boolean UseSpeed = Math.abs(ManualScroll) >= 0.75f && Math.abs(DistSum) >= (5.0f * UiScale) && TimeSum >= 0.0001f;  
				final float OverScrollAmount = UseSpeed ? 0.1f : 0.5f;
				// The bias leans toward the direction of the last movement: 0.1 card with a fling,
				// half a card without.
				final float OverScroll = (DistSum >= 0 ? OverScrollAmount : -OverScrollAmount);
				
				if (UseSpeed)
				{
					float ScrollSpdPerS = (float) DistSum / TimeSum;
					ScrollSpdPerS /= (float) CardStep;	// Convert from pixel to card step unit
					// Example: CardScroll -2.3, DistSum -300 px over 0.05 s, and CardStep 100 give
					// -60 cards per second. round(-2.3 - 15 - 0.1) is -17, which is then clamped.
					CardTarget = Math.round(CardScroll + ScrollSpdPerS * 0.25f + OverScroll);
					TLog.v(
						"Scroll [Ovr]: SS=" + CardTarget +
						", CS=" + CardScroll +
						", SPD=" + ScrollSpdPerS +
						", OS=" + OverScroll);
				}
				else
				{
					// Without speed, the target snaps to the nearest card after a half-card bias
					// in the direction of movement. At -2.3 with DistSum negative this gives
					// round(-2.8) = -3; with DistSum zero or positive it gives round(-1.8) = -2.
					CardTarget = Math.round(CardScroll + OverScroll);
					TLog.v(
						"Scroll [Man]: SS=" + CardTarget +
						", CS=" + CardScroll +
						", SPD=NONE" +
						", OS=" + OverScroll);
				}
				// Clamps the target to the valid range before the layout is saved.
				CorrectScroll();
				TLog.e("CardTarget=" + CardTarget);

				// Save the card scroll position
				mView.SaveLayout(AIdex.mMode);
			}
		}
	}
	//--------------------------------------------------------------------------
}	// class ABodyMgmtData
//##############################################################################
