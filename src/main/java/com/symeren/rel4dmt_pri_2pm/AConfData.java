/*
 * Holds configuration values, persists them as JSON in conf.json through Save and Load, and builds
 * a three-panel layout of device ids. The values are notification settings, channel counts per
 * device type, EMG processing parameters and that layout. Load reads saved values and falls back
 * to defaults for missing keys, then clamps channel counts. For layout version 2 it runs
 * V2_LayoutPanels before reading mPanelMats and calling V2_CheckLayoutConflicts, because the
 * conflict check reads the panel caps that V2_LayoutPanels computes. V2_ResetLayout also depends
 * on V2_LayoutPanels having run first. GenerateScaledPartBitmaps needs PrepareResources to have
 * loaded mPartBmps.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

class AConfData
{
    MainActivity mActivity;

    /**
     * Four values saved and loaded under ExerThresSaveKeys, index for index.
     */
    final int[] mNotiVals = new int[4];
    /**
     * Channel count per device type: index 0, 1 and 2 match NumDevsSaveKeys and the ConfDevType
     * argument of V2_Idd.
     */
    final int[] mNumChns = new int[3];

    static final String PriSndKey = "PriSnd";
    static final String PriModKey = "PriMod";
    static final String PriNchKey = "PriNch";
    int mPriSnd;
    int mPriMod;
    int mPriNch;
    static final int NotiNon = 0;
    static final int NotiSnd = 1;
    static final int NotiVib = 2;
    static final int NotiAll = 3;

    /**
     * Per-cell codes written into mPanelCons by V2_CheckLayoutConflicts.
     */
    static final int LCNF_GOOD = 0;
    static final int LCNF_OOB = 1;
    static final int LCNF_DUP = 2;

    /**
     * Key order must match the indices of mNotiVals.
     */
    static final String[] ExerThresSaveKeys =
        new String[]{
            "ExerThresHiExcBegNoti",
            "ExerThresHiExcEndNoti",
            "ExerThresLoExcBegNoti",
            "ExerThresLoExcEndNoti",
        };
    /**
     * Key order must match the indices of mNumChns.
     */
    static final String[] NumDevsSaveKeys =
        new String[]{
            "NumEmg",
            "NumMon",
            "NumPux",
        };

    /**
     * Loaded from part/0.png through part/6.png.
     */
    final Bitmap[] mPartBmps = new Bitmap[7];
    /**
     * Upper limits that Load applies to mNumChns for types 0, 1 and 2.
     */
    static final int Emg_NumUsable = 8;
    static final int Mon_NumUsable = 8;
    static final int Pux_NumUsable = 6;

    /**
     * Device id per panel cell, with -1 meaning empty; only the first Cap*Cap entries of each row
     * are in use, stored as Row*Cap+Col.
     */
    final int[][] mPanelMats = new int[3][16];
    final int[][] mPanelCons = new int[3][16];
    /**
     * Grid side and device count per panel, both set by V2_LayoutPanels.
     */
    final int[] mPanelCaps = new int[3];
    final int[] mPanelDevs = new int[3];

    AConfData(MainActivity _Activity)
    {
        mActivity = _Activity;
        // Outside Idex builds the constructor starts from fixed defaults and sends the mode to
        // AIdex at once, with a non-negative PriModFix taking precedence. For example, PriModFix
        // -1 keeps the value chosen from PrivHealRomOnly.
        if(!Config.IdexBuild)
        {
            mPriSnd = 1;
            mPriMod = Config.PrivHealRomOnly ? 1 : 0;
            mPriMod = (Config.PriModFix >= 0) ? Config.PriModFix : mPriMod;
            mPriNch = 1;
            Arrays.fill(mNumChns, 2);
            // The static AIdex fields are set before OnPriModChange runs, so it sees the new
            // values.
            AIdex.PriMod = mPriMod;
            AIdex.PriNch = mPriNch;
            AIdex.OnPriModChange();
        }
    }
    /**
     * Reloads only bitmaps that are missing or recycled, so repeated calls are cheap; when a
     * control is given, the array is registered with it under the key "AConfData.mPartBmps".
     */
    void PrepareResources(ACtrl AttachedCtrl)
    {
        for(int i = 0; i < mPartBmps.length; i++)
        {
            if((mPartBmps[i] == null) || mPartBmps[i].isRecycled())
            {
                mPartBmps[i] = Utils.GetBitmapA(mActivity, "part/" + (i) + ".png");
            }
        }
        if(AttachedCtrl != null)
        {
            AttachedCtrl.AddAutoRes(AConfData.class.getSimpleName() + ".mPartBmps", mPartBmps);
        }
    }
    void ReleaseResources()
    {
        Utils.RecycleBitmaps(mPartBmps);
    }

    /**
     * Every part is scaled to one size derived from the aspect ratio of part 0, with the longer
     * side equal to Size. For example, a 200x100 source with Size 64 gives 64x32.
     */
    Bitmap[] GenerateScaledPartBitmaps(int Size)
    {
        final int sw = mPartBmps[0].getWidth();
        final int sh = mPartBmps[0].getHeight();
        int dw, dh;
        if(sw >= sh)
        {
            dw = Size;
            dh = Math.round(1.f * Size * sh / sw);
        }
        else
        {
            dw = Math.round(1.f * Size * sw / sh);
            dh = Size;
        }
        Bitmap[] Bmps = new Bitmap[mPartBmps.length];
        for(int i = 0; i < mPartBmps.length; i++)
        {
            Bmps[i] = Utils.ScaleBitmapEx(mPartBmps[i], dw, dh, false);
        }
        return (Bmps);
    }

    /**
     * Turns a type index and channel index into an id offset from that type's base id, so type 1
     * with index 2 gives IddMon_0+2; any other type gives -1.
     */
    static int V2_Idd(int ConfDevType, int Index)
    {
        return ((ConfDevType == 0) ? Index + ADocx.IddEmg_0 :
                (ConfDevType == 1) ? Index + ADocx.IddMon_0 :
                (ConfDevType == 2) ? Index + ADocx.IddPu2_0 :
                -1);
    }
    /**
     * Spreads the total channel count over three panels, with the remainder going to the first
     * panels. Each panel is a Cap x Cap grid, where Cap is the smallest power of two not below its
     * device count, at most 4. For example, a total of 7 gives devices 3,2,2, caps 4,2,2,
     * mPanelMaxDev 3 and mPanelMaxCap 4.
     */
    void V2_LayoutPanels()
    {
        // preparations
        mNumDevsExac = 0;
        // The total of all channel counts is what gets spread over the panels.
        for(int Num: mNumChns)
        {
            mNumDevsExac += Num;
        }
        final int NumDevsMin = (mNumDevsExac / 3);
        for(int P = 0; P < 3; P++)
        {
            mPanelDevs[P] = NumDevsMin;
        }
        final int Rem = mNumDevsExac - (NumDevsMin * 3);
        // Panel 0 always gets the remainder first, so its count is the maximum and needs no scan.
        mPanelMaxDev = (NumDevsMin) + ((Rem > 0) ? 1 : 0);
        for(int P = 0; P < Rem; P++)
        {
            mPanelDevs[P]++;
        }
        // The largest cap sets how many rows V2_ResetLayout walks in row-major order.
        mPanelMaxCap = 0;
        for(int P = 0; P < 3; P++)
        {
            int Pow = 0;
            // A panel with 0 or 1 devices still gets cap 1; 5 to 8 devices fit its 16 cells at
            // cap 4.
            while((1 << Pow) < mPanelDevs[P] && Pow < 2)
            {
                Pow++;
            }
            mPanelCaps[P] = (1 << Pow);
            if(mPanelCaps[P] > mPanelMaxCap)
            {
                mPanelMaxCap = mPanelCaps[P];
            }
        }
        if(Config.logging)
        {
            for(int P = 0; P < 3; P++)
            {
                TLog.v("mPanelCaps[" + P + "]=" + mPanelCaps[P]);
            }
            for(int P = 0; P < 3; P++)
            {
                TLog.v("mPanelDevs[" + P + "]=" + mPanelDevs[P]);
            }
        }
    }
    /**
     * Largest panel cap, largest panel device count and total channel count, all set by
     * V2_LayoutPanels.
     */
    int mPanelMaxCap;
    int mPanelMaxDev;
    int mNumDevsExac;

    /**
     * Resets every code to LCNF_GOOD, then inspects each non-negative id in the visible cells. An
     * id whose channel index is not below the configured count for its type becomes LCNF_OOB.
     * Otherwise it becomes LCNF_DUP if the same id occurs in more than one visible cell of any
     * panel, so each copy is marked.
     */
    void V2_CheckLayoutConflicts()
    {
        for(int[] Con : mPanelCons)
        {
            Arrays.fill(Con, LCNF_GOOD);
        }
        for(int P = 0; P < 3; P++)
        {
            final int Cap = mPanelCaps[P];
            for(int Row = 0; Row < Cap; Row++)
            {
                for(int Col = 0; Col < Cap; Col++)
                {
                    // Cells are stored as Row*Cap+Col in 16-entry rows, which holds as
                    // V2_LayoutPanels keeps Cap at most 4.
                    final int IndexInPanel = (Row * Cap + Col);
                    final int Idd = mPanelMats[P][IndexInPanel];
                    if(Idd >= 0)
                    {
                        // DClass is used directly as an index into mNumChns.
                        final int DClass = ADocx.IddClassToDvt(BlueInfo.IddClass(Idd));
                        final int DIndex = BlueInfo.IddIndex(Idd);
                        // For example, with mNumChns[DClass] equal to 2, channel index 2 or 3 is
                        // out of bounds.
                        if(!((DIndex >= 0) && (DIndex < mNumChns[DClass])))
                        {
                            mPanelCons[P][IndexInPanel] = LCNF_OOB;
                        }
                        else
                        {
                            // The count includes the current cell itself, so a value above 1 means
                            // another copy exists.
                            int NumIdds = 0;
                            for(int P2 = 0; P2 < 3; P2++)
                            {
                                // Only the Cap*Cap visible cells are scanned, so stale ids left
                                // beyond them never count as duplicates.
                                for(int i2 = 0; i2 < (mPanelCaps[P2] * mPanelCaps[P2]); i2++)
                                {
                                    if(mPanelMats[P2][i2] == Idd)
                                    {
                                        NumIdds++;
                                    }
                                }
                            }
                            if(NumIdds > 1)
                            {
                                mPanelCons[P][IndexInPanel] = LCNF_DUP;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Clears all matrices to -1, then hands out ids in sequence: all channels of the first type
     * that has any, then the next type, and so on. Row-major fills across the panels one screen
     * row at a time. Otherwise each panel is filled in turn, column by column.
     */
    void V2_ResetLayout(boolean RowMajor)
    {
        if(RowMajor)
        {
                // Rows count in units of the largest cap, and a smaller panel advances one of its
                // rows every mPanelMaxCap/Cap rows. With a max cap of 4 and a cap of 2,
                // NumRowsOccupy is 2, so panel row 0 fills at Row 0 and panel row 1 at Row 2,
                // while Rows 1 and 3 skip that panel.
                final int NumRows = mPanelMaxCap;
                {
                    int NumDevsUsed = 0;
                    int CurDevType = 0;
                    for(int[] Mat: mPanelMats)
                    {
                        Arrays.fill(Mat, -1);
                    }
                    for(int Row = 0; Row < NumRows; Row++)
                    {
                        for(int P = 0; P < 3; P++)
                        {
                            final int Cap = mPanelCaps[P];
                            final int Dev = mPanelDevs[P];
                            final int NumRowsOccupy = (mPanelMaxCap / Cap);
                            final int Row0 = (Row / NumRowsOccupy);
                            final int Row1 = (Row0 * NumRowsOccupy);
                            if(Row1 == Row)
                            {
                                for(int Col = 0; Col < Cap; Col++)
                                {
                                    // Here the logical index equals the cell index, so the first
                                    // cell at or past Dev ends the row, as later columns are
                                    // higher still.
                                    final int IndexInPanel = (Row0 * Cap + Col);
                                    final int LogicalIndex = IndexInPanel;
                                    if(LogicalIndex < Dev)
                                    {
                                        // Types with no channels are skipped, so they receive no
                                        // ids.
                                        while((CurDevType < mNumChns.length - 1) && (mNumChns[CurDevType] <= 0))
                                        {
                                            CurDevType++;
                                        }
                                        final int IddNew = V2_Idd(CurDevType, NumDevsUsed);
                                        TLog.v("IDD for panel[" + P + "]cell[" + IndexInPanel + "] = " + IddNew);
                                        mPanelMats[P][IndexInPanel] = IddNew;
                                        NumDevsUsed++;
                                        // Once a type's channels are used up, numbering restarts
                                        // at 0 for the next type. For example, mNumChns {2,0,1}
                                        // yields Emg 0, Emg 1 and then Pu2 0.
                                        if(NumDevsUsed >= mNumChns[CurDevType])
                                        {
                                            TLog.v("All channel mapped for dev type[" + CurDevType + "]");
                                            NumDevsUsed = 0;
                                            CurDevType++;
                                        }
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                continue;
                            }
                        }
                    }
                }
        }
        else
        {
                {
                    int NumDevsUsed = 0;
                    int CurDevType = 0;
                    for(int[] Mat: mPanelMats)
                    {
                        Arrays.fill(Mat, -1);
                    }
                    // The logical index runs down each column. With Cap 2 and Dev 3, cells 0, 2
                    // and 1 are filled in that order and cell 3 stays -1.
                    for(int P = 0; P < 3; P++)
                    {
                        final int Cap = mPanelCaps[P];
                        final int Dev = mPanelDevs[P];
                        for(int Col = 0; Col < Cap; Col++)
                        {
                            for(int Row = 0; Row < Cap; Row++)
                            {
                                final int IndexInPanel = (Row * Cap + Col);
                                final int LogicalIndex = (Col * Cap + Row);
                                if(LogicalIndex < Dev)
                                {
                                    while((CurDevType < mNumChns.length - 1) && (mNumChns[CurDevType] <= 0))
                                    {
                                        CurDevType++;
                                    }
                                    final int IddNew = V2_Idd(CurDevType, NumDevsUsed);
                                    TLog.v("IDD for panel[" + P + "]cell[" + IndexInPanel + "] = " + IddNew);
                                    mPanelMats[P][IndexInPanel] = IddNew;
                                    NumDevsUsed++;
                                    if(NumDevsUsed >= mNumChns[CurDevType])
                                    {
                                        TLog.v("All channel mapped for dev type[" + CurDevType + "]");
                                        NumDevsUsed = 0;
                                        CurDevType++;
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                            }
                        }
                    }
                }
        }
    }


    /**
     * These EMG settings are static, so all instances share them; Save writes them and Load keeps
     * their current values for missing keys.
     */
    static float mEmgRmsExScale =            1.0f                     ;
    static int mEmgRmsWinSize =              400                      ;
    static int mEmgMvicForeSecs =            1                        ;
    static int mEmgMvicBackSecs =            1                        ;
    static int mEmgMvicBodySecs =            3                        ;

    File GetSaveFile()
    {
        return (ADocx.GetSaveFile("conf.json"));
    }
    /**
     * Returns true only after the JSON has been written; any exception yields false with nothing
     * reported.
     */
    boolean Save()
    {
    	boolean Ret = false;
        try
        {
            final File SFile = GetSaveFile();
            JSONObject J = new JSONObject();
            Utils.JsonPut(J, PriSndKey, mPriSnd);
            Utils.JsonPut(J, PriModKey, mPriMod);
            Utils.JsonPut(J, PriNchKey, mPriNch);
            for(int i = 0; i < mNotiVals.length; i++)
            {
                Utils.JsonPut(J, ExerThresSaveKeys[i], mNotiVals[i]);
            }
            for(int i = 0; i < mNumChns.length; i++)
            {
                Utils.JsonPut(J, NumDevsSaveKeys[i], mNumChns[i]);
            }
            Utils.JsonPut(J, "EmgRmsExScale",                   mEmgRmsExScale);
            Utils.JsonPut(J, "EmgRmsWinSize",                   mEmgRmsWinSize);
            Utils.JsonPut(J, "EmgMvicForeSecs",                 mEmgMvicForeSecs);
            Utils.JsonPut(J, "EmgMvicBackSecs",                 mEmgMvicBackSecs);
            Utils.JsonPut(J, "EmgMvicBodySecs",                 mEmgMvicBodySecs);
            // panel matrices are only stored for layout version 2
            if(ABodyMgmtConf.mLayoutVer == 2)
            {
                for(int P = 0; P < 3; P++)
                {
                    for(int I = 0; I < 16; I++)
                    {
                        Utils.JsonPut(J, "mPanelMats[" + P + "][" + I + "]",
                        		mPanelMats[P][I]);
                    }
                }
            }
            // Serialises with an indent of one space per level.
            String JStr = J.toString(1);
            Utils.WriteString(SFile, JStr);
            Ret = true;
        }
        catch(Exception e)
        {

        }
        return Ret;
    }
    ABodyMgmtConf.LFrag[] mLV3Frags = null;
    /**
     * Returns false on any exception, such as a missing or malformed file, and fields assigned
     * before the failure keep their new values.
     */
    boolean Load()
    {
    	boolean Ret = false;
        try
        {
            final File SFile = GetSaveFile();
            String JStr = Utils.ReadString(SFile);
            JSONObject J = new JSONObject(JStr);
            mPriSnd = Utils.JsonGetI32(J, PriSndKey, (Config.IdexBuild ? 0 : 0));
            mPriMod = Utils.JsonGetI32(J, PriModKey, (Config.IdexBuild ? 0 : 0));
            // A non-negative PriModFix overrides the saved mode outside Idex builds.
            mPriMod = (!Config.IdexBuild && (Config.PriModFix >= 0)) ? Config.PriModFix : mPriMod;
            mPriNch = Utils.JsonGetI32(J, PriNchKey, 1);
            for(int i = 0; i < mNotiVals.length; i++)
            {
                mNotiVals[i] = Utils.JsonGetI32(J, ExerThresSaveKeys[i], 0);
            }
            for(int i = 0; i < mNumChns.length; i++)
            {
                mNumChns[i] = Utils.JsonGetI32(J, NumDevsSaveKeys[i], 0);
            }
            // For example, a saved NumEmg of 12 becomes 8.
            mNumChns[0] = Math.min(mNumChns[0], Emg_NumUsable);
            mNumChns[1] = Math.min(mNumChns[1], Mon_NumUsable);
            mNumChns[2] = Math.min(mNumChns[2], Pux_NumUsable);
            mEmgRmsExScale =                   Utils.JsonGetF32(J, "EmgRmsExScale",                 mEmgRmsExScale);
            mEmgRmsWinSize =                   Utils.JsonGetI32(J, "EmgRmsWinSize",                 mEmgRmsWinSize);
            mEmgMvicForeSecs =                 Utils.JsonGetI32(J, "EmgMvicForeSecs",               mEmgMvicForeSecs);
            mEmgMvicBackSecs =                 Utils.JsonGetI32(J, "EmgMvicBackSecs",               mEmgMvicBackSecs);
            mEmgMvicBodySecs =                 Utils.JsonGetI32(J, "EmgMvicBodySecs",               mEmgMvicBodySecs);
            // Outside Idex builds the loaded channel counts are replaced by 2 each.
            // PrivHealRomOnly forces mode 1 unless PriModFix fixes it, and the result is sent to
            // AIdex.
            if(!Config.IdexBuild)
            {
                Arrays.fill(mNumChns, 2);
                if(Config.PrivHealRomOnly && (Config.PriModFix < 0))
                {
                    mPriMod = 1;
                }
                AIdex.PriMod = mPriMod;
                AIdex.PriNch = mPriNch;
                AIdex.OnPriModChange();
            }
            // panel matrices are only stored for layout version 2
            if(ABodyMgmtConf.mLayoutVer == 2)
            {
                // Caps are recomputed from the current channel counts before reading the matrices,
                // because the conflict check reads mPanelCaps; missing cells load as -1.
                V2_LayoutPanels();
                for(int P = 0; P < 3; P++)
                {
                    for(int I = 0; I < 16; I++)
                    {
                        mPanelMats[P][I] = Utils.JsonGetI32(J, "mPanelMats[" + P + "][" + I + "]",
                                -1);
                    }
                }
                V2_CheckLayoutConflicts();
            }
            Ret = true;
        }
        catch(Exception e)
        {

        }
        return Ret;
    }
}
