/*
 * Holds the app's settings and persists them as conf.json through Save and Load. Settings are
 * notification values, per-device-type channel counts, EMG timing values, and a three-panel grid
 * that maps cells to device ids. V2_LayoutPanels spreads the total channel count over three square
 * panels. V2_ResetLayout fills their cells with ids from V2_Idd. V2_CheckLayoutConflicts flags ids
 * that are out of range or repeated. Load sizes the panels before it reads the saved cells and
 * then runs the conflict check, but only for layout version 2. GenerateScaledPartBitmaps needs the
 * bitmaps that PrepareResources loads.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

class AConfData
{
	static final String PriModKey = "PriMod";
	static final String PriNchKey = "PriNch";
	static final String PriSndKey = "PriSnd";

	MainActivity mActivity;
	int mPriMod;
	int mPriNch;
	int mPriSnd;
	static final int NotiNon = 0;
	static final int NotiSnd = 1;
	static final int NotiVib = 2;
	static final int NotiAll = 3;
	/**
	 * One value per threshold event, stored under the ExerThresSaveKeys entry at the same index;
	 * Save and Load pair the two arrays by index, so they must keep the same length.
	 */
	final int[] mNotiVals = new int[4];
	static final String[] ExerThresSaveKeys = {
			"ExerThresHiExcBegNoti",
			"ExerThresHiExcEndNoti",
			"ExerThresLoExcBegNoti",
			"ExerThresLoExcEndNoti"
	};
	static final int Emg_NumUsable = 8;
	static final int Mon_NumUsable = 8;
	static final int Pux_NumUsable = 6;
	static final int LCNF_GOOD = 0;
	static final int LCNF_OOB = 1;
	static final int LCNF_DUP = 2;
	/**
	 * Channel count per device type, indexed 0 EMG, 1 Mon, 2 Pux, matching NumDevsSaveKeys and
	 * V2_Idd; Load clamps each count to its *_NumUsable limit.
	 */
	final int[] mNumChns = new int[3];
	static final String[] NumDevsSaveKeys = {"NumEmg", "NumMon", "NumPux"};
	final Bitmap[] mPartBmps = new Bitmap[7];
	final int[] mPanelCaps = new int[3];
	final int[] mPanelDevs = new int[3];
	/**
	 * Each panel is a Cap-by-Cap grid stored row by row in 16 slots, with Cap at most 4; a slot
	 * holds an id from V2_Idd or -1 when empty, and mPanelCons holds one LCNF_ code per slot.
	 */
	final int[][] mPanelMats = new int[3][16];
	final int[][] mPanelCons = new int[3][16];
	int mPanelMaxCap;
	int mPanelMaxDev;
	int mNumDevsExac;
	/**
	 * Offsets the channel index by device type: EMG adds 256, Mon adds 0 and Pux adds 768, so Pux
	 * channel 2 gives 770; any other type gives -1.
	 */
	static int V2_Idd(int ConfDevType, int Index)
					// ConfDevType: 0-EMG; 1-Mon; 2-Pux
	{
		if (ConfDevType == 0)
		{
			return Index+256;
		}
		else if (ConfDevType == 1)
		{
			return Index+0;
		}
		else if (ConfDevType == 2)
		{
			return Index+768;
		}
		else
		{
			return -1;
		}
	}
	static float mEmgRmsExScale = 1.0f;
	static int mEmgRmsWinSize   = 400;
	static int mEmgMvicForeSecs     = 1;  // MVIC pre-preparation time before physically performing MVIC
	static int mEmgMvicBackSecs     = 1;  // MVIC post-relaxation
	static int mEmgMvicBodySecs     = 3;  // MVIC capturing time

	ABodyMgmtConf.LFrag[] mLV3Frags;

	AConfData(MainActivity _Activity)
	{
		mActivity = _Activity;
		// When IdexBuild is false the defaults are fixed: sound notifications, a mode taken from
		// Config, two channels per device type, with mode and channel values pushed to AIdex.
		if (Config.IdexBuild == false)
		{
			mPriSnd = NotiSnd;
			mPriMod = (Config.PrivHealRomOnly ? 1 : 0);
			if (Config.PriModFix >= 0) {mPriMod = Config.PriModFix;}
			mPriNch = 1;
			Arrays.fill(mNumChns, 2);
			AIdex.PriMod = mPriMod;
			AIdex.PriNch = mPriNch;
			AIdex.OnPriModChange();
		}
	}
	void PrepareResources(ACtrl AttachedCtrl)
	{
		// Only bitmaps that are missing or recycled are loaded again, so repeated calls keep the
		// valid ones.
		for (int i = 0; i < mPartBmps.length; i++)
			if ((mPartBmps[i] == null) || (mPartBmps[i].isRecycled() == true))
				mPartBmps[i] = Utils.GetBitmapA(mActivity, "part/"+i+".png");
		if (AttachedCtrl != null)
			AttachedCtrl.AddAutoRes(AConfData.class.getSimpleName()+".mPartBmps", mPartBmps);
	}
	void ReleaseResources()
	{
		Utils.RecycleBitmaps(mPartBmps);
	}
	Bitmap[] GenerateScaledPartBitmaps(int Size)
	{
		// Every part bitmap is scaled to a size taken from bitmap 0, keeping its aspect ratio with
		// the longer side equal to Size; 200x100 with Size 50 gives 50x25.
		int sw = mPartBmps[0].getWidth();
		int sh = mPartBmps[0].getHeight();
		int dw, dh;
		if (sw >= sh)
		{
			dw = Size;
			dh = (int)Math.round((float)Size * sh / sw);
		}
		else
		{
			dw = (int)Math.round((float)Size * sw / sh);
			dh = Size;
		}
		Bitmap[] Bmps = new Bitmap[mPartBmps.length];
		for (int i = 0; i < mPartBmps.length; i++)
			Bmps[i] = Utils.ScaleBitmapEx(mPartBmps[i], dw, dh, false);
		return Bmps;
	}
	void V2_LayoutPanels()
	{
		// Splits the total evenly over three panels and gives the first Rem panels one extra;
		// counts {3,2,2} total 7, which gives devices {3,2,2} and mPanelMaxDev 3.
		mNumDevsExac = 0;
		for (int Num : mNumChns)
			mNumDevsExac += Num;
		int NumDevsMin = (mNumDevsExac / 3);
		for (int P = 0; P < 3; P++)
			mPanelDevs[P] = NumDevsMin;
		int Rem = mNumDevsExac - NumDevsMin * 3;
		mPanelMaxDev = NumDevsMin + ((Rem > 0) ? 1 : 0);
		for (int P = 0; P < Rem; P++)
			mPanelDevs[P]++;
		mPanelMaxCap = 0;
		for (int P = 0; P < 3; P++)
		{
			// Cap is the grid side: the smallest power of two that is at least the panel's device
			// count, capped at 4; 3 devices give Cap 4 (16 cells) and 2 devices give Cap 2.
			int Pow = 0;
			while ((1 << Pow) < mPanelDevs[P] && Pow < 2)
				Pow++;
			mPanelCaps[P] = (1 << Pow);
			if (mPanelCaps[P] > mPanelMaxCap)
				mPanelMaxCap = mPanelCaps[P];
		}
		if (Config.logging == true)
		{
			for (int P = 0; P < 3; P++)
				TLog.v("mPanelCaps["+P+"]="+mPanelCaps[P]);
			for (int P = 0; P < 3; P++)
				TLog.v("mPanelDevs["+P+"]="+mPanelDevs[P]);
		}
	}
	void V2_CheckLayoutConflicts()
	{
		// Empty slots stay LCNF_GOOD; only filled slots are checked.
		for (int[] Con : mPanelCons)
			Arrays.fill(Con, 0);
		for (int P = 0; P < 3; P++)
		{
			int Cap = mPanelCaps[P];
			for (int Row = 0; Row < Cap; Row++)
				for (int Col = 0; Col < Cap; Col++)
				{
					int IndexInPanel = Row * Cap + Col;
					int Idd = mPanelMats[P][IndexInPanel];
					if (Idd >= 0)
					{
						final int DClass = ADocx.IddClassToDvt(BlueInfo.IddClass(Idd));
						final int DIndex = BlueInfo.IddIndex(Idd);
						// Out of range?
						if ((DIndex < 0) || (DIndex >= mNumChns[DClass]))
							mPanelCons[P][IndexInPanel] = LCNF_OOB;
						else
						{
							// Counts the filled slots in all three panels that hold this id; more
							// than one marks each copy LCNF_DUP.
							int NumIdds = 0;
							for (int P2 = 0; P2 < 3; P2++)
								for (int i = 0; i < mPanelCaps[P2]*mPanelCaps[P2]; i++)
									if (mPanelMats[P2][i] == Idd)
										NumIdds++;
							if (NumIdds > 1)
								mPanelCons[P][IndexInPanel] = LCNF_DUP;
						}
					}
				}
		}
	}
	void V2_ResetLayout(boolean RowMajor)
	{
		// Row-major mode fills cells across all three panels row by row before it moves down.
		if (RowMajor == true) // row-major
		{
			int NumRows = mPanelMaxCap;
			int NumDevsUsed = 0;
			int CurDevType = 0; // 0-EMG; 1-Mon; 2-Pux
			for (int[] Mat : mPanelMats)
				Arrays.fill(Mat, -1);
			for (int Row = 0; Row < NumRows; Row++)
			{
				for (int P = 0; P < 3; P++) // for each panel
				{
					final int Cap = mPanelCaps[P];
					final int Dev = mPanelDevs[P];
					// A panel smaller than the largest one spans mPanelMaxCap / Cap global rows
					// per row of its own, so it fills only on multiples of that span; with a
					// largest Cap of 4 and Cap 2, its rows 0 and 1 fill at global rows 0 and 2.
					final int NumRowsOccupy = (mPanelMaxCap / Cap);
					final int Row0 = (Row / NumRowsOccupy);
					final int Row1 = (Row0 * NumRowsOccupy);
					if (Row1 == Row)
					{
						for (int Col = 0; Col < Cap; Col++)
						{
							final int IndexInPanel = Row0 * Cap + Col;
							final int LogicalIndex = IndexInPanel;
							if (LogicalIndex >= Dev)
								break;
							else
							{
								// Skips device types whose channels are used up, including types
								// with zero channels, before taking the next id.
								while ((CurDevType < mNumChns.length) && (NumDevsUsed >= mNumChns[CurDevType]))
								{
									NumDevsUsed = 0;
									CurDevType++;
								}
								int IddNew = V2_Idd(CurDevType, NumDevsUsed);
								TLog.v("IDD for panel["+P+"]cell["+IndexInPanel+"] = "+IddNew);
								mPanelMats[P][IndexInPanel] = IddNew;
								{
									// Ids are handed out in order: all EMG channels, then Mon,
									// then Pux.
									NumDevsUsed++;
									if (NumDevsUsed >= mNumChns[CurDevType])
									{
										TLog.v("All channel mapped for dev type["+CurDevType+"]");
										NumDevsUsed = 0;
										CurDevType++;
									}
								}
							}
						}
					}
				}
			}
		}
		else // col-major
		{
			// Column-major mode fills one panel fully before the next, going down each column;
			// with Cap 2 and 3 devices the slots fill in the order 0, 2, 1.
			int NumDevsUsed = 0;
			int CurDevType = 0; // 0-EMG; 1-Mon; 2-Pux
			for (int[] Mat : mPanelMats)
				Arrays.fill(Mat, -1);
			for (int P = 0; P < 3; P++)
			{
				final int Cap = mPanelCaps[P];
				final int Dev = mPanelDevs[P];
				for (int Col = 0; Col < Cap; Col++)
				{
					for (int Row = 0; Row < Cap; Row++)
					{
						final int IndexInPanel = Row * Cap + Col;
						final int LogicalIndex = Col * Cap + Row;
						if (LogicalIndex < Dev)
						{
							while ((CurDevType < mNumChns.length) && (NumDevsUsed >= mNumChns[CurDevType]))
							{
								NumDevsUsed = 0;
								CurDevType++;
							}
							int IddNew = V2_Idd(CurDevType, NumDevsUsed);
							TLog.v("IDD for panel["+P+"]cell["+IndexInPanel+"] = "+IddNew);
							mPanelMats[P][IndexInPanel] = IddNew;
							NumDevsUsed++;
							if (NumDevsUsed >= mNumChns[CurDevType])
							{
								TLog.v("All channel mapped for dev type["+CurDevType+"]");
								NumDevsUsed = 0;
								CurDevType++;
							}
						}
					}
				}
			}
		}
	}
	File GetSaveFile()
	{
		return ADocx.GetSaveFile("conf.json");
	}
	boolean Save()
	{
		try
		{
			File SFile = GetSaveFile();
			{
				final JSONObject J = new JSONObject();
				Utils.JsonPut(J, PriSndKey, mPriSnd);
				Utils.JsonPut(J, PriModKey, mPriMod);
				Utils.JsonPut(J, PriNchKey, mPriNch);
				for (int i = 0; i < mNotiVals.length; i++)
					Utils.JsonPut(J, ExerThresSaveKeys[i], mNotiVals[i]);
				for (int i = 0; i < mNumChns.length; i++)
					Utils.JsonPut(J, NumDevsSaveKeys[i], mNumChns[i]);
				Utils.JsonPut(J, "EmgRmsExScale", mEmgRmsExScale);
				Utils.JsonPut(J, "EmgRmsWinSize", mEmgRmsWinSize);
				Utils.JsonPut(J, "EmgMvicForeSecs", mEmgMvicForeSecs);
				Utils.JsonPut(J, "EmgMvicBackSecs", mEmgMvicBackSecs);
				Utils.JsonPut(J, "EmgMvicBodySecs", mEmgMvicBodySecs);
				// Cells are saved only for layout version 2, one key per slot, empty -1 slots
				// included.
				if (ABodyMgmtConf.mLayoutVer == 2)
				{
					for (int P = 0; P < 3; P++)
						for (int I = 0; I < 16; I++)
							Utils.JsonPut(J, "mPanelMats["+P+"]["+I+"]", mPanelMats[P][I]);
				}
				// Any failure while building or writing the JSON returns false.
				String JStr = J.toString(1);
				Utils.WriteString(SFile, JStr);
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}
	boolean Load()
	{
		try
		{
			File SFile = GetSaveFile();
			{
				{
					// Missing keys fall back to defaults; the EMG values fall back to their
					// current static values.
					String JStr = Utils.ReadString(SFile);
					final JSONObject J = new JSONObject(JStr);
					mPriSnd = Utils.JsonGetI32(J, PriSndKey, 0);
					mPriMod = Utils.JsonGetI32(J, PriModKey, 0);
					if ((Config.IdexBuild == false) && (Config.PriModFix >= 0)) {mPriMod = Config.PriModFix;}
					mPriNch = Utils.JsonGetI32(J, PriNchKey, 1);
					for (int i = 0; i < mNotiVals.length; i++)
						mNotiVals[i] = Utils.JsonGetI32(J, ExerThresSaveKeys[i], 0);
					// Counts are read and then clamped; when IdexBuild is false they are
					// overwritten with 2 each below, so the saved counts have no effect there.
					for (int i = 0; i < mNumChns.length; i++)
						mNumChns[i] = Utils.JsonGetI32(J, NumDevsSaveKeys[i], 0);
					mNumChns[0] = Math.min(mNumChns[0], Emg_NumUsable);
					mNumChns[1] = Math.min(mNumChns[1], Mon_NumUsable);
					mNumChns[2] = Math.min(mNumChns[2], Pux_NumUsable);
					mEmgRmsExScale  = Utils.JsonGetF32(J, "EmgRmsExScale"  , mEmgRmsExScale);
					mEmgRmsWinSize  = Utils.JsonGetI32(J, "EmgRmsWinSize"  , mEmgRmsWinSize);
					mEmgMvicForeSecs = Utils.JsonGetI32(J, "EmgMvicForeSecs", mEmgMvicForeSecs);
					mEmgMvicBackSecs = Utils.JsonGetI32(J, "EmgMvicBackSecs", mEmgMvicBackSecs);
					mEmgMvicBodySecs = Utils.JsonGetI32(J, "EmgMvicBodySecs", mEmgMvicBodySecs);

					if (Config.IdexBuild == false)
					{
						Arrays.fill(mNumChns, 2);
						if (Config.PrivHealRomOnly && (Config.PriModFix < 0)) {mPriMod = 1;}
						AIdex.PriMod = mPriMod;
						AIdex.PriNch = mPriNch;
						AIdex.OnPriModChange();
					}

					// Panel sizes come from the channel counts before the cells are read, because
					// the conflict check walks mPanelCaps; slots missing from the file load as -1.
					if (ABodyMgmtConf.mLayoutVer == 2)
					{
						V2_LayoutPanels();
						for (int P = 0; P < 3; P++)
							for (int I = 0; I < 16; I++)
								mPanelMats[P][I] = Utils.JsonGetI32(J, "mPanelMats["+P+"]["+I+"]", -1);
						V2_CheckLayoutConflicts();
					}
				}
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
