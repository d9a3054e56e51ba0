/*
 * Runs a multi-channel recording screen. The constructor builds one recorder per channel for four
 * device groups (EmgRecx, MonRecx, Pu1Recx, Pu2Recx) and pairs each recorder with its test and
 * exercise documents. OnDraw calls App_UpdateRunning once per frame to feed device data into those
 * objects. App_StartStopEx starts a session. App_StopRunning stops it and, when asked, writes the
 * session files (layout, .nfo list, optional .emgx, HTML data table) on a worker thread before
 * posting UI cleanup. Session and mode state is shared through static AIdex fields (mMode,
 * mRunning, mLogging, mSaving, mAppKey, mAppStartMs). ChangeMode swaps the child controls and
 * loads or rebuilds the gask layout for the new mode.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

class AViewIdex extends AView {
    /**
     * Set by the constructor to the instance being built, so static code can reach the most
     * recently constructed view.
     */
    static AViewIdex This;

    APageEmgx mEmgx;
    AIdexHead mHead;
    AIdexBody mBody;
    AFragDiag mUnityFragDiag;
    
    /**
     * Outside IdexBuild, the user directory name comes from a device UUID. If that lookup throws,
     * the literal "private" is used instead, and OnCreate later turns that fallback back into a
     * null path. The directory is created before the modules load, because the configuration and
     * documents read and write files under it.
     */
    AViewIdex(MainActivity Atvt) {
        super(Atvt, 0);
        This = this;
        if (!Config.IdexBuild) {
            try {
                String UidStr16 = Utils.GetUUIDEx(mActivity, 0);
                ADocx.UserPath = ABodyMgmtUser.Util_GetDirName("private", UidStr16);
            }
            catch (Exception err) {
                ADocx.UserPath = "private";
            }
            ADocx.GetUserDirectory().mkdirs();

            AIdex.mTimeSyncEnable = true;
        }
        
        ConstructModules();
    }
    
    /**
     * Indexed by AIdex.mMode, with four entries. ClearLayout sets an entry and ResetLayout clears
     * it; in ChangeMode they and the read of this flag are reached only when the mode is not 4.
     */
    final boolean[] mLayoutModified = new boolean[4];
    
    /**
     * Parallel per-channel arrays: index i of a recorder array and index i of its document arrays
     * always describe the same channel, and ConstructModules fills them together.
     */
    final EmgRecx[] mEmgRecs = new EmgRecx[8];
    final EmgTest[] mEmgTest = new EmgTest[8];
    final EmgExer[] mEmgExer = new EmgExer[8];
    
    final MonRecx[] mMonRecs = new MonRecx[8];
    final MonTest[] mMonTest = new MonTest[8];
    final MonExer[] mMonExer = new MonExer[8];

    /**
     * The two pulse groups have six channels each, against eight for the EMG and motion groups,
     * and every loop over them uses the same fixed counts.
     */
    final Pu1Recx[] mPu1Recs = new Pu1Recx[6];
    final Pu1Test[] mPu1Test = new Pu1Test[6];
    final Pu1Exer[] mPu1Exer = new Pu1Exer[6];

    final Pu2Recx[] mPu2Recs = new Pu2Recx[6];
    final Pu2Test[] mPu2Test = new Pu2Test[6];
    final Pu2Exe1[] mPu2Exe1 = new Pu2Exe1[6];
    final Pu2Exe2[] mPu2Exe2 = new Pu2Exe2[6];

    /**
     * Flat views of every recorder and document, in the order EMG, motion, Pu1, Pu2. Start, range,
     * user-invalidate and destroy operations walk these instead of the typed arrays.
     */
    final ArrayList<ARecx> mAllRecs = new ArrayList<>();
    final ArrayList<ADocx> mAllDocs = new ArrayList<>();

    AConfData mConf;
    
    /**
     * Loads the configuration first, because every document constructor takes mConf. Each recorder
     * is given the array of its channel's documents and a "Channel" extra value equal to its
     * index. Both flat lists are cleared first, so calling this again rebuilds them without
     * duplicates.
     */
    void ConstructModules() {
        try {
            mConf = new AConfData(mActivity);
            mConf.Load();

            mAllRecs.clear();
            mAllDocs.clear();
            for (int i = 0; i < 8; i++) {
                mEmgTest[i] = new EmgTest(mConf, 0);
                mEmgExer[i] = new EmgExer(mConf, 0);
                mEmgRecs[i] = new EmgRecx(mActivity, i, new ADocx[]{mEmgTest[i], mEmgExer[i]});
                mEmgRecs[i].PutXpVal("Channel", i);
            }
            Collections.addAll(mAllRecs, mEmgRecs);
            Collections.addAll(mAllDocs, mEmgTest);
            Collections.addAll(mAllDocs, mEmgExer);

            // Read once and passed to all eight motion recorders, so they share the same
            // orientation setting.
            boolean MpuFlipped = MonRecx.IsMpuFlipped(mActivity);
            for (int i = 0; i < 8; i++) {
                mMonTest[i] = new MonTest(mConf, 0);
                mMonExer[i] = new MonExer(mConf, 0);
                mMonRecs[i] = new MonRecx(mActivity, MpuFlipped, i, new ADocx[]{mMonTest[i], mMonExer[i]});
                mMonRecs[i].PutXpVal("Channel", i);
            }
            Collections.addAll(mAllRecs, mMonRecs);
            Collections.addAll(mAllDocs, mMonTest);
            Collections.addAll(mAllDocs, mMonExer);

            for (int i = 0; i < 6; i++) {
                mPu1Test[i] = new Pu1Test(mConf, 0);
                mPu1Exer[i] = new Pu1Exer(mConf, 0);
                mPu1Recs[i] = new Pu1Recx(mActivity, i, new ADocx[]{mPu1Test[i], mPu1Exer[i]});
                mPu1Recs[i].PutXpVal("Channel", i);
            }
            Collections.addAll(mAllRecs, mPu1Recs);
            Collections.addAll(mAllDocs, mPu1Test);
            Collections.addAll(mAllDocs, mPu1Exer);

            for (int i = 0; i < 6; i++) {
                mPu2Test[i] = new Pu2Test(mConf, 0);
                mPu2Exe1[i] = new Pu2Exe1(mConf, 0);
                mPu2Exe2[i] = new Pu2Exe2(mConf, 0);
                // Pu2 channels carry three documents (test and two exercise kinds), unlike the
                // two-document channels of the other groups.
                mPu2Recs[i] = new Pu2Recx(mActivity, i, new ADocx[]{mPu2Test[i], mPu2Exe1[i], mPu2Exe2[i]});
                mPu2Recs[i].PutXpVal("Channel", i);
            }
            Collections.addAll(mAllRecs, mPu2Recs);
            Collections.addAll(mAllDocs, mPu2Test);
            Collections.addAll(mAllDocs, mPu2Exe1);
            Collections.addAll(mAllDocs, mPu2Exe2);
        }
        catch (Throwable err) {
            // Any Throwable during construction, including errors as well as exceptions, shows its
            // class name and message (for example "IllegalStateException while init-modules:...")
            // and exits.
            Toaster.ShowAndExit(mActivity, mHandler,
                    err.getClass().getSimpleName() + " while init-modules:" + err.getMessage(),
                    true);
        }

        // Runs even after a caught failure, since it sits outside the try.
        if (!Config.IdexBuild) {
            AIdex.OnPriModChange();
        }
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        // On the first create, mode and session flags are reset before ChangeMode(0) builds the
        // controls for mode 0. PrepareResources runs on every create, not only the first.
        super.OnCreate(FirstCreate);

        if (FirstCreate) {
            // "private" is the fallback set by the constructor when no UUID-based path could be
            // made; it is cleared here together with UserInfo.
            if ("private".equals(ADocx.UserPath)) {
                ADocx.UserPath = null;
                ADocx.UserInfo = null;
            }

            AIdex.mMode = 0;

            AIdex.mRunning = false;
            AIdex.mLogging = false;
            AIdex.mSaving = false;
            
            ChangeMode(AIdex.mMode);

            if (!Config.IdexBuild) {
                String VS = AViewIdexLogo.GetVersionString(mActivity);
                AToast.Show(VS);
            }
        }
        mConf.PrepareResources(this);
    }

    @Override
    void OnDestroy() {
        super.OnDestroy();

        // Recorders are destroyed after the base class tears down; documents get no call here.
        for (ARecx Rec : mAllRecs) {
            Rec.Destroy();
        }
    }

    @Override
    void OnPause() {
        super.OnPause();
    }
    
    @Override
    boolean OnLayoutBegin(boolean FirstLayout) {
        // A false return from the base class or on the first layout pass skips sizing the
        // children. The do/while(false) block lets mode 4 break out early, because head and body
        // are null in that mode.
        if (!super.OnLayoutBegin(FirstLayout)) {
            return false;
        }

        do {
            if (FirstLayout) {
                return false;
            }

            if (AIdex.IsMode(4)) {
                break;
            }

            Rect rc = mCtrlRect;
            int vh = rc.height();

            // The head gets the top eighth of the view height and the body the rest. For example,
            // vh = 800 gives HeadH = 100, so the head spans rows 0 to 100 and the body starts at
            // 100. Both edges are set as absolute values, not offset by rc.top.
            int HeadH = Math.round(vh * 0.125f);

            mHead.mCtrlRect.set(rc);
            mHead.mCtrlRect.bottom = HeadH;

            mBody.mCtrlRect.set(rc);
            mBody.mCtrlRect.top = HeadH;
        }
        while (false);

        return true;
    }

    @Override
    boolean OnKeyDown(int keyCode, KeyEvent event) {
        boolean Handled;
        
        // Only the ACTION_DOWN of the back key is consumed, opening dialog -1; every other key
        // goes to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            mActivity.ShowCustomDialog(-1);
            Handled = true;
        }
        else {
            Handled = super.OnKeyDown(keyCode, event);
        }
        
        return Handled;
    }

    void App_InvalidateUser() {
        // Clearing every document's Filename is passed as the post task, so it runs under the
        // render lock only after any running session has been stopped, without saving or
        // broadcasting.
        Runnable PostTask = new Runnable() {
            @Override
            public void run() {
                for (ADocx doc : mAllDocs) {
                    doc.Filename = null;
                }
            }
        };

        App_StopRunning(false, false, true, PostTask);
    }

    /**
     * Returns true when the document had something to stop: either it was running, or an exercise
     * trigger was still pending. Both cases make __App_StopRunning list the document's file
     * prefix. A running document is stamped with the session key and start time before Stop, so
     * the stop can use the values of the session being ended.
     */
    static boolean _App_StopIfRunning(ADocx doc) {
        ARecx Rec = doc.mMatchingRec;

        boolean Handled;
        if (doc.IsRunning()) {
            doc.AppKey = AIdex.mAppKey;
            doc.AppStartMs = AIdex.mAppStartMs;

            doc.Stop(Rec);

            Handled = true;
        }
        else if (doc.ExerTrigger) {
            // A pending trigger that never started is just cleared, yet it still counts as
            // handled.
            doc.ExerTrigger = false;
            Handled = true;
        }
        else {
            Handled = false;
        }

        return Handled;
    }

    /**
     * Euclid's algorithm by recursion. For example (12, 18): 12 % 18 = 12 leads to (18, 12), then
     * 18 % 12 = 6 leads to (12, 6), then 12 % 6 = 0 returns 6. A b of zero throws
     * ArithmeticException from the % operator.
     */
    static int __GreatestCommonDivisor(int a, int b) {
        int r = a % b;
        return (r != 0) ? __GreatestCommonDivisor(b, r) : b;
    }

    /**
     * Divides the product by the divisor, for example 12 * 18 / 6 = 36. The product is formed in
     * int arithmetic before the division.
     */
    static int __LeastCommonMultiple(int x, int y) {
        return (x * y) / __GreatestCommonDivisor(x, y);
    }

    /**
     * Two passes. The first builds one RecColForHtml per recorder, holding its cell count, integer
     * samples per second (IntDps), length in ms (MilLong) and the overall longest length. The
     * second writes an HTML table in which each row is one instant that at least one recorder
     * sampled, so recorders with different rates share a single time axis. Rows are built by
     * stepping every column's next sample time within the current second and always emitting the
     * earliest one.
     */
    void App_GenerateHtmlDataTable(ArrayList<ARecx> RecsList, File HtmlFile) throws Exception {
        int NumRecs = RecsList.size();
        RecColForHtml[] Cols = new RecColForHtml[NumRecs];

        int NumHtmlCols = 0;
        int iR;
        long MaxMilLong = 0;
        for (iR = 0; iR < NumRecs; iR++) {
            Cols[iR] = new RecColForHtml();
            RecColForHtml Col = Cols[iR];

            ARecx R = RecsList.get(iR);

            int Idd = R.GetIdd(-1);
            int DClass = BlueInfo.IddClass(Idd);
            int AbsDid = BlueInfo.IddIndex(Idd);
            // Decides whether a Pu2 recorder contributes one column or two; it is worked out
            // again, the same way, when the data rows are written.
            boolean PriPulMode = AIdex.IsPuxTypePul(AbsDid);
            
            Col.Idd = Idd;
            Col.Dev = ADocx.IddClassToDev(DClass);
            Col.Dvt = ADocx.IddClassToDvt(DClass);
            Col.Did = BlueInfo.IddIndex(Idd);

            int NumCols;
            switch (Col.Dev) {
                case 0:
                    EmgRecx ER = (EmgRecx) R;
                    int D = BlueInfo.IddIndex(ER.GetIdd(-1));
                    EmgTest ED = mEmgTest[D];

                    int EmgTestMode = ER.GetXpInt("EmgTestMode", 0);

                    float Thres;
                    // A positive RMS threshold wins; otherwise the range maximum is taken. The
                    // ratio column is added only when RmsThres > 0, so ColParm, whenever it is
                    // used, is always the positive RmsThres.
                    if (ED.RmsThres > 0) {
                        Thres = ED.RmsThres;
                    }
                    else {
                        Thres = ED.RngStats_Max;
                    }

                    boolean IsThresGraph = (EmgTestMode >= 3 && mEmgTest[D].RmsThres > 0);
                    if (IsThresGraph) {
                        Col.ColMode = 1;
                        Col.ColParm = Thres;
                        NumCols = 3;
                    }
                    else {
                        NumCols = 2;
                    }

                    // The EMG rate is fixed at 1000 per second, so MilLong equals Dat_Read, the
                    // number of samples read.
                    Col.IntDps = 1000;
                    Col.MilLong = ER.Dat_Read * 1000 / Col.IntDps;
                    break;
                case 1:
                    MonRecx MR = (MonRecx) R;
                    // With a valid incline pool, seven cells are written: three axes, the same
                    // three relative to another channel, and one incline value.
                    if (MR.PoolIncValid()) {
                        Col.ColMode = 1;
                        NumCols = 3 + 3 + 1;
                    }
                    else {
                        NumCols = 3;
                    }

                    int MDps = MR.GetEstimatedDps();
                    Col.IntDps = MDps;
                    // PoolLen holds three floats per sample, so it is divided by 3 first. For
                    // example, PoolLen 300 at 50 per second gives 100 samples, which is 2000 ms.
                    // An IntDps of zero would throw ArithmeticException in this integer division.
                    Col.MilLong = MR.PoolLen / 3 * 1000 / Col.IntDps;
                    break;
                case 2:
                case 3:
                    // Pu1 pools hold one value per sample and give a single column. Pu2 gives one
                    // or two columns depending on PriPulMode.
                    if (RecsList.get(iR) instanceof Pu1Recx) {
                        NumCols = 1;
                        Pu1Recx P1 = (Pu1Recx) R;
                        Col.IntDps = Math.round(P1.SoftDps());
                        Col.MilLong = P1.PoolLen * 1000 / Col.IntDps;
                    }
                    else if (PriPulMode) {
                        NumCols = 1;
                        Pu2Recx P2 = (Pu2Recx) R;
                        Col.IntDps = Math.round(P2.SoftDps());
                        Col.MilLong = (P2.PoolLen * 1000) / Col.IntDps;
                    }
                    else {
                        NumCols = 2;
                        Pu2Recx P2 = (Pu2Recx) R;
                        Col.IntDps = Math.round(P2.SoftDps());
                        Col.MilLong = (P2.PoolLen * 1000) / Col.IntDps;
                    }
                    break;
                default:
                    // Recorders of other device values add no cells (NumCols 0) and are skipped by
                    // both the header and data switches, but their length still counts toward
                    // MaxMilLong.
                    Col.IntDps = Math.round(R.SoftDps());
                    Col.MilLong = (int) R.TotalSamples() * 1000 / Col.IntDps;
                    NumCols = 0;
                    break;
            }

            NumHtmlCols += NumCols;
            Col.NumCols = NumCols;
            if (Col.MilLong > MaxMilLong) {
                MaxMilLong = Col.MilLong;
            }
        }
        
        
        // Both writers are closed in finally through ForceClose. Any write failure still
        // propagates to the caller, where __App_StopRunning records it as a failed save.
        FileWriter fw = null;
        BufferedWriter ow = null;
        try {
            fw = new FileWriter(HtmlFile);
            ow = new BufferedWriter(fw);
            
            ow.write("<html>\r\n");
            ow.write("<head>\r\n");
            ow.write(String.format("<title>%s</title>\r\n", HtmlFile.getName()));
            ow.write("<style type=\"text/css\">\r\n");
            ow.write("td {\r\n");
            ow.write("width: 50pt;\r\n");
            ow.write("text-align: center;\r\n");
            ow.write("font-size: 10pt;\r\n");
            ow.write("}\r\n");
            ow.write("</style>\r\n");
            ow.write("</head>\r\n");
            ow.write("<body>\r\n");
            ow.write("<center>\r\n");
            ow.write("<table bordercolor=lightgray border=1 cellpadding=0 cellspacing=0 style=\"border-collapse:collapse;\">\r\n");

            // Column titles
            ow.write("<tr>\r\n");
            // The header has one time cell, then exactly Col.NumCols title cells per recorder,
            // matching the cell counts of the data rows.
            ow.write("<td>time</td>");
            for (iR = 0; iR < NumRecs; iR++) {
                RecColForHtml Col = Cols[iR];
                switch (Col.Dev) {
                    case 0:
                        ow.write(String.format("<td>2EM[%02d].raw</td>", Col.Did));
                        ow.write(String.format("<td>2EM[%02d].rms</td>", Col.Did));
                        if (Col.ColMode == 1) {
                            ow.write(String.format("<td>2EM[%02d].ratio</td>", Col.Did));
                        }
                        break;
                    case 1:
                        ow.write(String.format("<td>ROM[%02d].x</td>", Col.Did));
                        ow.write(String.format("<td>ROM[%02d].y</td>", Col.Did));
                        ow.write(String.format("<td>ROM[%02d].z</td>", Col.Did));
                        if (Col.ColMode == 1) {

                            MonRecx MR = (MonRecx) RecsList.get(iR);
                            // The partner channel for the relative columns comes from the
                            // "TestMonInclChnl" extra; the data rows read the same value to pick
                            // the partner recorder.
                            int D2 = MR.GetXpInt("TestMonInclChnl", -1);

                            ow.write(String.format("<td>ROM[%02d-%02d].x</td>", Col.Did, D2));
                            ow.write(String.format("<td>ROM[%02d-%02d].y</td>", Col.Did, D2));
                            ow.write(String.format("<td>ROM[%02d-%02d].z</td>", Col.Did, D2));
                            ow.write(String.format("<td>ROM[%02d-%02d].a</td>", Col.Did, D2));
                        }
                        break;
                    case 2:
                    case 3:
                        ow.write(String.format("<td>A2P/PUL[%02d].a</td>", Col.Did));
                        if (Col.NumCols > 1) {
                            ow.write(String.format("<td>A2P/PUL[%02d].b</td>", Col.Did));
                        }
                        break;
                }
            }
            ow.write("</tr>\r\n");

            // Column data
            int CurrSecs = 0;

            // MilsInSecond starts at 0, so the first row is at time 0 whenever MaxMilLong is
            // positive. With no recorders or all lengths zero, no data rows are written.
            int MilTotal = 0;
            int MinNext =  Integer.MAX_VALUE;
            int MilsInSecond = 0;
            
            // The condition tests the time of the row just written. The last row written is
            // therefore the first whose time reaches MaxMilLong, and since that time is at or past
            // every column's MilLong, all its cells are blank.
            while (CurrSecs * 1000 + MilsInSecond < MaxMilLong) {

                // NextMilsInSecond is the offset within the second of a column's next sample. For
                // example, at 250 samples per second, index 3 gives 12 ms; taking the minimum
                // selects the earliest pending sample.
                MinNext = Integer.MAX_VALUE;
                for (iR = 0; iR < NumRecs; iR++) {
                    RecColForHtml Col = Cols[iR];

                    int Next = Col.NextMilsInSecond();
                    if (Next < MinNext) {
                        MinNext = Next;
                    }
                }
                
                // A value of 1000 can be the minimum only when every column has used up its
                // samples for this second. The clock then advances one second and all indices
                // restart at 0.
                if (MinNext == 1000) {
                    CurrSecs++;
                    MinNext = 0;
                    for (iR = 0; iR < NumRecs; iR++) {
                        RecColForHtml Col = Cols[iR];
                        Col.IdxInSecond = 0;
                    }
                }
                
                MilsInSecond = MinNext;

                ow.write("<tr>\r\n");

                // Time
                ow.write("<td>");
                {
                    // MilTotal is the absolute row time compared against each column's MilLong.
                    MilTotal = CurrSecs * 1000 + MilsInSecond;
                    // Splits the milliseconds into three digits and writes them as characters by
                    // adding 48, the ASCII code of '0'. For example, CurrSecs 3 and MilsInSecond
                    // 57 give D1 0, D2 5 and D3 7, printed as "3.057".
                    int D1 = MilsInSecond;
                    int D2 = D1 % 100;
                    int D3 = D2 % 10;
                    D1 /= 100;
                    D2 /= 10;
                    ow.write(String.valueOf(CurrSecs));
                    ow.write('.');
                    ow.write(48 + D1);
                    ow.write(48 + D2);
                    ow.write(48 + D3);
                }
                ow.write("</td>");

                // Columns
                for (iR = 0; iR < NumRecs; iR++) {
                    RecColForHtml Col = Cols[iR];

                    // Columns with no sample at this instant, or past their own length, get empty
                    // cells, NumCols of them, so every row keeps the same cell count as the header.
                    if (Col.NextMilsInSecond() != MinNext || MilTotal >= Col.MilLong) {
                        // A column whose sample is due but whose length has run out still advances
                        // its index. Otherwise its next time would stay equal to the minimum and
                        // the timeline would never move past it.
                        if (Col.NextMilsInSecond() == MinNext) {
                            Col.IdxInSecond++;
                        }
                        for (int iCol = 0; iCol < Col.NumCols; iCol++) {
                            ow.write("<td></td>");
                        }

                        continue;
                    }
                    
                    // The absolute sample index for the recorder. For example, at 250 per second
                    // in second 2 with index 10, Pos = 510.
                    int Pos = Col.IntDps * CurrSecs + Col.IdxInSecond;
                    Col.IdxInSecond++;
                    
                    switch (Col.Dev) {
                        case 0:
                            EmgRecx ER = (EmgRecx) RecsList.get(iR);
                            for (int iCol = 0; iCol < Col.NumCols; iCol++) {
                                int Dec10;
                                if (iCol == 0) {
                                    // Values are rounded to tenths as an integer (Dec10) and
                                    // printed as whole part, a dot and one digit.
                                    Dec10 = Math.round(ER.GetOneDat(Pos) * 10);
                                }
                                else if (iCol == 1) {
                                    Dec10 = Math.round(ER.GetOneRms(Pos) * 10.0f);
                                }
                                else if (iCol == 2) {
                                    // The ratio is RMS as a percentage of the threshold. For
                                    // example, RMS 25 against a threshold of 50 prints 50.0.
                                    Dec10 = Math.round((ER.GetOneRms(Pos)) * 100.0f / Col.ColParm * 10.0f);
                                }
                                else {
                                    Dec10 = 0;
                                }

                                ow.write("<td>");
                                // The sign is written separately so that small negative values
                                // keep it. For example, -0.5 gives Dec10 -5; printing -5 / 10
                                // directly would show "0" and lose the minus.
                                if (Dec10 < 0) {
                                    Dec10 = -Dec10;
                                    ow.write('-');
                                }
                                ow.write(String.valueOf(Dec10 / 10));
                                ow.write('.');
                                ow.write((Dec10 % 10) + 48);
                                ow.write("</td>");
                            }
                            break;
                        case 1:
                            MonRecx MR = (MonRecx) RecsList.get(iR);
                            for (int iCol = 0; iCol < Col.NumCols; iCol++) {
                                int Dec10;
                                if (iCol < 3) {
                                    // Column 0 (x) reads offset 1 of the three-float sample,
                                    // column 1 (y) reads offset 2, and column 2 (z) reads offset
                                    // 0.
                                    int XyzToYpr;
                                    if (iCol == 2) {
                                        XyzToYpr = 0;
                                    }
                                    else {
                                        XyzToYpr = iCol + 1;
                                    }

                                    // 57.29578 is degrees per radian. For example, 0.5 rad becomes
                                    // 28.6 degrees, stored as Dec10 286.
                                    Dec10 = Math.round(MR.PoolPra[Pos * 3 + XyzToYpr] * 57.29578f * 10.0f);
                                }
                                else if (iCol < 6) {
                                    int D2 = MR.GetXpInt("TestMonInclChnl", -1);
                                    MonRecx MR2 = mMonRecs[D2];
                                    // When the partner's pool is shorter, only this one cell is
                                    // left blank; the continue moves on to the next column of the
                                    // same recorder.
                                    if (Pos >= MR2.PoolLen / 3) {
                                        ow.write("<td>");
                                        ow.write("</td>");
                                        continue;
                                    }

                                    int XyzToYpr;
                                    {
                                        int iSub = iCol - 3;
                                        if (iSub == 2) {
                                            XyzToYpr = 0;
                                        }
                                        else {
                                            XyzToYpr = iSub + 1;
                                        }
                                    }

                                    // The partner's angle on the same axis is subtracted and the
                                    // difference normalized by PhyMath.NormalizeRads before
                                    // conversion to degrees.
                                    float DeltaRads = (float) PhyMath.NormalizeRads(MR.PoolPra[Pos * 3 + XyzToYpr] - MR2.PoolPra[Pos * 3 + XyzToYpr]);
                                    Dec10 = Math.round(57.29578f * DeltaRads * 10.0f);
                                }
                                else if (iCol == 6) {
                                    // The incline pool has one value per sample and is filled only
                                    // up to PoolIncSync; later rows get a blank cell.
                                    if (Pos >= MR.PoolIncSync) {
                                        ow.write("<td>");
                                        ow.write("</td>");
                                        continue;
                                    }
                                    Dec10 = Math.round(MR.PoolInc[Pos] * 57.29578f * 10.0f);
                                }
                                else {
                                    Dec10 = 0;
                                }

                                ow.write("<td>");
                                if (Dec10 < 0) {
                                    Dec10 = -Dec10;
                                    ow.write('-');
                                }
                                ow.write(String.valueOf(Dec10 / 10));
                                ow.write('.');
                                ow.write((Dec10 % 10) + 48);
                                ow.write("</td>");
                            }
                            break;
                        case 2:
                        case 3:
                            boolean PriPulMode = AIdex.IsPuxTypePul(BlueInfo.IddIndex(RecsList.get(iR).GetIdd(-1)));
                            if (RecsList.get(iR) instanceof Pu1Recx) {
                                Pu1Recx P1 = (Pu1Recx) RecsList.get(iR);
                                for (int iCol = 0; iCol < Col.NumCols; iCol++) {
                                    // Pu1 pools hold one float per sample, so the stride is 1.
                                    int Dec10 = Math.round(P1.PoolBuf[Pos * 1 + iCol] * 10.0f);
                                    ow.write("<td>");
                                    if (Dec10 < 0) {
                                        Dec10 = -Dec10;
                                        ow.write('-');
                                    }
                                    ow.write(String.valueOf(Dec10 / 10));
                                    ow.write('.');
                                    ow.write((Dec10 % 10) + 48);
                                    ow.write("</td>");
                                }
                            }
                            else if (PriPulMode) {
                                // Pu2 pools are laid out four floats per sample. Only the first
                                // NumCols of the four are exported, so both branches differ only
                                // in the column count fixed in the first pass.
                                Pu2Recx P2 = (Pu2Recx) RecsList.get(iR);
                                for (int iCol = 0; iCol < Col.NumCols; iCol++) {
                                    int Dec10 = Math.round(P2.PoolBuf[Pos * 4 + iCol] * 10.0f);
                                    ow.write("<td>");
                                    if (Dec10 < 0) {
                                        Dec10 = -Dec10;
                                        ow.write('-');
                                    }
                                    ow.write(String.valueOf(Dec10 / 10));
                                    ow.write('.');
                                    ow.write((Dec10 % 10) + 48);
                                    ow.write("</td>");
                                }
                            }
                            else {
                                Pu2Recx P2 = (Pu2Recx) RecsList.get(iR);
                                for (int iCol = 0; iCol < Col.NumCols; iCol++) {
                                    int Dec10 = Math.round(P2.PoolBuf[Pos * 4 + iCol] * 10.0f);
                                    ow.write("<td>");
                                    if (Dec10 < 0) {
                                        Dec10 = -Dec10;
                                        ow.write('-');
                                    }
                                    ow.write(String.valueOf(Dec10 / 10));
                                    ow.write('.');
                                    ow.write((Dec10 % 10) + 48);
                                    ow.write("</td>");
                                }
                            }
                            break;
                    }
                }

                ow.write("</tr>\r\n");
            }

            ow.write("</table>\r\n");
            ow.write("</center>\r\n");
            ow.write("</body>\r\n");
            ow.write("</html>\r\n");
        }
        finally {
            Utils.ForceClose(ow);
            Utils.ForceClose(fw);
        }

    }
    
    /**
     * mRunning is cleared at once, so callers see the session as stopped straight away. mSaving is
     * raised when there is anything to finish, which makes OnDraw skip App_UpdateRunning while
     * files are collected. If no session was running, all work runs synchronously on the calling
     * thread. Otherwise the stop and save run on a new thread and the UI part is posted to the
     * handler afterwards.
     */
    void App_StopRunning(final boolean SaveResult, final boolean Broadcast, final boolean ToastOnStop, final Runnable PostTask) {
        final boolean WasRunning = AIdex.mRunning;
        // The stop toast is only shown when a session was actually running, so mode changes with
        // nothing running stay silent.
        final boolean Toast = ToastOnStop && WasRunning;
        AIdex.mRunning = false;
        if (AIdex.mLogging || WasRunning) {
            AIdex.mSaving = true;
        }

        if (Toast) {
            AToast.Show(SaveResult ? "Saving..." : "Stopping...");
        }

        final boolean ToastFlag = Toast;
        final Runnable OtherWork = new Runnable() {
            @Override
            public void run() {
                // Runs under the render lock so the post task, broadcast and flag resets do not
                // interleave with drawing. mLogging and mSaving are cleared only here, after the
                // stop work has completed.
                synchronized (mWindow.mRenderLocker) {
                    if (PostTask != null) {
                        PostTask.run();
                    }
                    if (Broadcast) {
                        BroadcastFileChange();
                    }

                    Ctrl_InvalidateCommands();

                    AIdex.mLogging = false;
                    AIdex.mSaving = false;
                    if (ToastFlag) {
                        // Reads mSaveFailed, written by __App_StopRunning possibly on the worker
                        // thread; the final toast is "Save failed", "Saved" or "Stopped".
                        AToast.Show(SaveResult ? (mSaveFailed ? "Save failed" : "Saved") : "Stopped");
                    }
                }
            }
        };

        final Runnable Work = new Runnable() {
            @Override
            public void run() {
                __App_StopRunning(SaveResult);
                if (!WasRunning) {
                    OtherWork.run();
                }
                else {
                    mHandler.post(OtherWork);
                }
            }
        };

        if (!WasRunning) {
            Work.run();
        }
        else {
            new Thread(Work).start();
        }
    }

    /**
     * Volatile because it is written on the worker thread and read by the task posted to the
     * handler.
     */
    private volatile boolean mSaveFailed;

    /**
     * Only modes 1, 3 and 4 have sessions; other modes return after clearing the failure flag.
     * Every running document is stopped even when SaveResult is false; only the file writing
     * depends on it. File names share one prefix built from the session key and start time: device
     * value 4 for the session itself, and each device group's value for its documents.
     */
    void __App_StopRunning(boolean SaveResult) {
        mSaveFailed = false;
        if (!AIdex.IsModeOfAny(1, 3, 4)) {
            return;
        }

        int SaveMode;
        // Modes 1 and 4 save as kind 0, and mode 3 saves as kind 1.
        if (AIdex.IsModeOfAny(1, 4)) {
            SaveMode = 0;
        }
        else {
            SaveMode = 1;
        }

        int Key = AIdex.mAppKey;
        long Sms = AIdex.mAppStartMs;
        String NfoPrefix = ADocx.GetDevSavePrefix(4, SaveMode, Key, Sms, 0);
        // The layout snapshot is not written in mode 4, which has no body.
        if (SaveResult && !AIdex.IsMode(4)) {
            String LayoutName = (NfoPrefix + ".lay");
            File LayoutFile = ADocx.GetUserFile(LayoutName);
            SaveLayout(LayoutFile);
        }

        ArrayList<String> SubFileList = new ArrayList<>();
        ArrayList<ARecx> SubRecsList = new ArrayList<>();
        
        int i;
        // Documents are visited in a fixed order: EMG test, then exercise, per channel, and
        // likewise for the other groups. A recorder is added once for each of its documents that
        // was stopped, so it can be listed twice.
        for (i = 0; i < 8; i++) {
            if (_App_StopIfRunning(mEmgTest[i])) {
                SubFileList.add(ADocx.GetDevSavePrefix(0, 0, Key, Sms, i));
                SubRecsList.add(mEmgRecs[i]);
            }
            if (_App_StopIfRunning(mEmgExer[i])) {
                SubFileList.add(ADocx.GetDevSavePrefix(0, 1, Key, Sms, i));
                SubRecsList.add(mEmgRecs[i]);
            }
        }

        for (i = 0; i < 8; i++) {
            if (_App_StopIfRunning(mMonTest[i])) {
                SubFileList.add(ADocx.GetDevSavePrefix(1, 0, Key, Sms, i));
                SubRecsList.add(mMonRecs[i]);
            }
            if (_App_StopIfRunning(mMonExer[i])) {
                SubFileList.add(ADocx.GetDevSavePrefix(1, 1, Key, Sms, i));
                SubRecsList.add(mMonRecs[i]);
            }
        }

        for (i = 0; i < 6; i++) {
            if (_App_StopIfRunning(mPu1Test[i])) {
                SubFileList.add(ADocx.GetDevSavePrefix(2, 0, Key, Sms, i));
                SubRecsList.add(mPu1Recs[i]);
            }
            if (_App_StopIfRunning(mPu1Exer[i])) {
                SubFileList.add(ADocx.GetDevSavePrefix(2, 1, Key, Sms, i));
                SubRecsList.add(mPu1Recs[i]);
            }
        }
        
        for (i = 0; i < 6; i++) {
            if (_App_StopIfRunning(mPu2Test[i])) {
                SubFileList.add(ADocx.GetDevSavePrefix(3, 0, Key, Sms, i));
                SubRecsList.add(mPu2Recs[i]);
            }
            if (_App_StopIfRunning(mPu2Exe1[i])) {
                SubFileList.add(ADocx.GetDevSavePrefix(3, 1, Key, Sms, i));
                SubRecsList.add(mPu2Recs[i]);
            }
            if (_App_StopIfRunning(mPu2Exe2[i])) {
                SubFileList.add(ADocx.GetDevSavePrefix(3, 2, Key, Sms, i));
                SubRecsList.add(mPu2Recs[i]);
            }
        }

        if (SaveResult) {
            try {
                // The .nfo file is a JSON array of the collected document prefixes, indented by
                // one space.
                JSONArray JArr = new JSONArray();
                for (i = 0; i < SubFileList.size(); i++) {
                    JArr.put(SubFileList.get(i));
                }

                {
                    String NfoName = (NfoPrefix + ".nfo");
                    File NfoFile = ADocx.GetUserFile(NfoName);
                    Utils.WriteString(NfoFile, JArr.toString(1));
                }

                // In mode 4 the .emgx file records the page mode, its tick times and the
                // per-device enabled flags.
                if (AIdex.IsMode(4)) {
                    String EmgxName = (NfoPrefix + ".emgx");
                    File EmgxFile = ADocx.GetUserFile(EmgxName);

                    JSONObject J1 = new JSONObject();
                    Utils.JsonPut(J1, "mMode", mEmgx.mMode);
                    for (int iTick = 0; iTick < mEmgx.NumTicks; iTick++) {
                        Utils.JsonPut(J1, "mTickMils[" + iTick + "]", mEmgx.mTickMils[iTick]);
                    }

                    for (int iInfo = 0; iInfo < APageEmgx.NumDevsMax; iInfo++) {
                        Utils.JsonPut(J1, "mEnabled[" + iInfo + "]", mEmgx.mInfos[iInfo].mEnabled);
                    }

                    Utils.WriteString(EmgxFile, J1.toString(1));

                    // This runs before the HTML export, so in page mode 0 the enabled EMG
                    // recorders already have EmgTestMode 3. The table then adds their ratio column
                    // when a positive RMS threshold exists.
                    if (mEmgx.mMode == 0) {
                        for (ARecx _Rec : SubRecsList) {
                            if (!(_Rec instanceof EmgRecx)) {
                                continue;
                            }

                            EmgRecx Rec = (EmgRecx) _Rec;
                            int Idx = BlueInfo.IddIndex(Rec.GetIdd(-1));
                            if (mEmgx.mInfos[Idx].mEnabled) {
                                Rec.PutXpVal("EmgTestMode", 3);
                            }
                        }
                    }
                }

                {
                    String HtmlName = (NfoPrefix + ".html");
                    File HtmlFile = ADocx.GetUserFile(HtmlName);
                    App_GenerateHtmlDataTable(SubRecsList, HtmlFile);
                }
            }
            catch (Exception err) {
                // A failure in any step aborts the files after it. It is logged and reported by
                // the final toast.
                mSaveFailed = true;
                TLog.logException(err);
            }
        }
    }

    /**
     * Toggles the session: it starts one if none is running, otherwise it stops the current one.
     * The stop saves and broadcasts exactly when logging was on.
     */
    void App_StartStopEx(ArrayList<ADocx> CustomDocs, boolean ToastOnStop, Runnable PostTask) {
        if (!AIdex.IsModeOfAny(1, 3, 4)) {
            return;
        }

        Ctrl_InvalidateCommands();
        if (!AIdex.mRunning) {
            AIdex.mRunning = true;
            // Each start takes a fresh key from ADocx.mKeyGen. PrevMs is reset so the first frame
            // delta is measured from the session start.
            AIdex.mAppKey = ADocx.mKeyGen++;
            AIdex.mAppStartMs = System.currentTimeMillis();
            PrevMs = AIdex.mAppStartMs;

            if (AIdex.IsModeOfAny(1, 4)) {
                // A non-negative mTestDelay1 is a delay in seconds. Negative values choose a
                // random delay from Utils.Random: -3 or less uses the 3 to 6 band, -2 uses 4 to 8,
                // and -1 uses 5 to 10, each times 1000 ms.
                if (AIdex.mTestDelay1 >= 0) {
                    AIdex.mTestDelay1Ms = AIdex.mTestDelay1 * 1000;
                }
                else {
                    if (AIdex.mTestDelay1 <= -3) {
                        AIdex.mTestDelay1Ms = Utils.Random(3, 6) * 1000;
                    }
                    else if (AIdex.mTestDelay1 == -2) {
                        AIdex.mTestDelay1Ms = Utils.Random(4, 8) * 1000;
                    }
                    else {
                        AIdex.mTestDelay1Ms = Utils.Random(5, 10) * 1000;
                    }
                }
                
                AIdex.mTestDelay1Notified = false;
            }

            ADocx.EmgTestStart(AIdex.mAppKey);

            AIdex.mAppTs.Reset(false);

            // Without a custom list, only documents shown in the body's root gasks are started.
            // Floating gasks are taken out during the start and put back afterwards.
            if (CustomDocs == null) {
                AIdexGask[] Floatings = mBody.GetFloatingGasks();
                mBody.DestroyFloatingGasks();
                
                App_StartVisible(mBody.mGasks);
                
                mBody.RestoreFloatingGasks(Floatings);
            }
            else {
                int NumDocs = CustomDocs.size();
                for (int iDoc = 0; iDoc < NumDocs; iDoc++) {
                    ADocx doc = CustomDocs.get(iDoc);
                    _App_StartOne(doc);
                }
            }
            
            // The post task runs synchronously here after starting, unlike the stop path where it
            // may run later on the handler.
            if (PostTask != null) {
                PostTask.run();
            }
        }
        else {
            App_StopRunning(AIdex.mLogging, AIdex.mLogging, ToastOnStop, PostTask);
        }
    }

    /**
     * The session key and start time are stamped even when the document is not started. A document
     * starts only when it is idle, its recorder index is below the configured channel count, and
     * its device exists and reports connected. In mode 4 the channel limit is NumDevsMax;
     * otherwise device types 2 and 3 both use mNumChns[2] through Math.min.
     */
    private boolean _App_StartOne(ADocx doc) {
        boolean Started;

        ARecx Rec = doc.mMatchingRec;
        doc.AppKey = AIdex.mAppKey;
        doc.AppStartMs = AIdex.mAppStartMs;

        if (!doc.IsRunning()) {
            doc.ExerTrigger = false;

            int D = Rec.mIndexInArray;
            int IDD = Rec.GetIdd(-1);

            int CfgNumChnls;
            if (AIdex.IsMode(4)) {
                CfgNumChnls = APageEmgx.NumDevsMax;
            }
            else {
                CfgNumChnls = mConf.mNumChns[Math.min(2, Rec.mDevType)];
            }

            if (D < 0 || D >= CfgNumChnls) {
                Started = false;
            }
            else {
                Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
                if (Dev == null || !Dev.IsConnected(true)) {
                    Started = false;
                }
                else {
                    doc.ExerTrigger = false;
                    doc.Start(Rec);

                    if (AIdex.IsModeOfAny(1, 4)) {
                        // Modes 1 and 4 store the chosen start delay on the recorder as a
                        // "TestDelay1Ms" extra.
                        Rec.PutXpVal("TestDelay1Ms", AIdex.mTestDelay1Ms);
                    }

                    doc.AppKey = AIdex.mAppKey;
                    doc.AppStartMs = AIdex.mAppStartMs;

                    Started = true;
                }
            }
        }
        else {
            Started = false;
        }

        return Started;
    }

    private boolean _App_StartOneIfVisible(AIdexGask[] RootGasks, ADocx doc) {
        if (RootGasks == null) {
            return false;
        }
        
        // Only a positive ordinal from the search counts as the document being shown; zero or
        // below means it is skipped.
        int GaskOrd = AIdexGask.FindGaskWithFragDoc(RootGasks, doc, null);
        if (GaskOrd <= 0) {
            return false;
        }

        return _App_StartOne(doc);
    }
    
    /**
     * Returns how many documents were started; a null gask array starts none.
     */
    int App_StartVisible(AIdexGask[] RootGasks) {
        if (RootGasks == null) {
            return 0;
        }
        
        int NumStarted = 0;
        for (ADocx doc : mAllDocs) {
            if (_App_StartOneIfVisible(RootGasks, doc)) {
                NumStarted++;
            }
        }
        
        return NumStarted;
    }

    /**
     * Time of the previous App_UpdateRunning call, used for the per-frame delta.
     */
    private long PrevMs;

    /**
     * Does nothing when the state does not change. Enabling resets the shared timestamp and
     * refreshes every document's range. Disabling copies the shared timestamp into each document's
     * own DocTs, so each continues from the shared position.
     */
    void App_SetTimeSyncEnable(boolean Enable) {
        if (AIdex.mTimeSyncEnable == Enable) {
            return;
        }
        
        AIdex.mTimeSyncEnable = Enable;
        if (Enable) {
            AIdex.mAppTs.Reset(false);
            App_OnChangeRange(null);
        }
        else {
            for (ADocx doc : mAllDocs) {
                doc.DocTs.From(AIdex.mAppTs);
            }
        }
        
    }
    
    /**
     * Called once per frame from OnDraw unless a save is in progress. Each channel's recorder is
     * updated first, and its running documents then read from the updated recorder.
     */
    void App_UpdateRunning() {
        MyExecutor mExecutor = mActivity.mExecutor;

        // The frame delta is capped at 5 s, so a 12000 ms gap yields 5.0. Seconds, the time since
        // session start, is floored at 0.001 s so the rate estimates never get zero or a negative
        // value.
        long NowMs = System.currentTimeMillis();

        // never more than 5 seconds
        float DeltaTime = Math.min(5000L, NowMs - PrevMs) / 1000.0f;
        PrevMs = NowMs;

        boolean EmgxMode = AIdex.IsMode(4);
        boolean CanEmgTestOnsetNotify = false;
        boolean AnyEmgTestOnsetRunning = false;
        // In mode 4, page mode 1 counts as an onset test being in progress for the notification
        // check below.
        if (EmgxMode && mEmgx != null && mEmgx.mMode == 1) {
            AnyEmgTestOnsetRunning = true;
        }

        long AppElapMs = NowMs - AIdex.mAppStartMs;
        if (AIdex.mRunning) {
            AIdex.mAppElapsedS = (float) (AppElapMs * 0.001);
        }
        float Seconds = Math.max(0.001f, (float) (AppElapMs * 0.001));
        
        for (int i = 0; i < 8; i++) {
            boolean WasNotified = ADocx.EmgTestStartNotified;
            // EMG device ids start at 256, so channel i maps to 256 + i. The recorder is updated
            // every frame even when not running.
            Emg_Dev Emg = mExecutor.Emg_FromIdd(i + 256);

            long PrvAbsPos = mEmgRecs[i].Dat_AbsolutePosition();
            mEmgRecs[i].Update(Emg, DeltaTime);
            long NowAbsPos = mEmgRecs[i].Dat_AbsolutePosition();

            if (mEmgRecs[i].IsRunning()) {
                mEmgRecs[i].UpdateDpsInner(Seconds);
            }
            if (mEmgTest[i].IsRunning()) {
                mEmgTest[i].Update(mEmgRecs[i], DeltaTime);
            }
            if (mEmgExer[i].IsRunning()) {
                // The exercise document receives how many samples this frame added, taken as the
                // change in the recorder's absolute position across Update.
                mEmgExer[i].Update(mEmgRecs[i], DeltaTime, (int) (NowAbsPos - PrvAbsPos));
            }

            // Notification fires once per frame when some channel's update turned
            // EmgTestStartNotified from false to true, and an onset test is running: either the
            // mode-4 page in mode 1, or, outside mode 4, a running test with EmgTestMode 1.
            if (!WasNotified && ADocx.EmgTestStartNotified) {
                CanEmgTestOnsetNotify = true;
            }

            if (!AnyEmgTestOnsetRunning && !EmgxMode) {
                if (mEmgTest[i].IsRunning() && mEmgRecs[i].GetXpInt("EmgTestMode", 0) == 1) {
                    AnyEmgTestOnsetRunning = true;
                }
            }
        }
        if (CanEmgTestOnsetNotify && AnyEmgTestOnsetRunning) {
            mActivity.App_Notify(true, 0);
        }

        for (int i = 0; i < 8; i++) {
            final int IDD = i;
            // Motion devices use ids 0 to 7 directly.
            Mon_Dev Mon = mActivity.mExecutor.Mon_FromIdd(IDD);

            mMonRecs[i].Update(Mon, false, 0);
            if (mMonRecs[i].IsRunning()) {
                mMonRecs[i].UpdateDpsInner(Seconds);
            }
            if (mMonTest[i].IsRunning()) {
                mMonTest[i].Update(mMonRecs[i], false, 0);
            }
            if (mMonExer[i].IsRunning()) {
                mMonExer[i].Update(mMonRecs[i]);
            }
        }

        for (int i = 0; i < 6; i++) {
            // Pulse devices use ids starting at 768. The same device feeds both the Pu1 and the
            // Pu2 recorder of that index, and unlike EMG and motion, these recorders update only
            // while running.
            Pux_Dev Pux = mExecutor.Pux_FromIdd(i + 768);

            if (mPu1Recs[i].IsRunning()) {
                mPu1Recs[i].Update(Pux);
                mPu1Recs[i].UpdateDpsInner(Seconds);
            }
            if (mPu1Test[i].IsRunning()) {
                mPu1Test[i].Update(mPu1Recs[i], Pux);
            }
            if (mPu1Exer[i].IsRunning()) {
                mPu1Exer[i].Update(mPu1Recs[i], Pux);
            }
        }

        for (int i = 0; i < 6; i++) {
            Pux_Dev Pux = mExecutor.Pux_FromIdd(i + 768);
            
            if (mPu2Recs[i].IsRunning()) {
                mPu2Recs[i].Update(Pux);
                mPu2Recs[i].UpdateDpsInner(Seconds);
            }
            if (mPu2Test[i].IsRunning()) {
                mPu2Test[i].Update(mPu2Recs[i], Pux, false);
            }
            if (mPu2Exe1[i].IsRunning()) {
                mPu2Exe1[i].Update(mPu2Recs[i], Pux);
            }
            if (mPu2Exe2[i].IsRunning()) {
                mPu2Exe2[i].Update(mPu2Recs[i], Pux);
            }
        }

        // In mode 1, while logging, the end of the start delay is notified only once per session,
        // because mTestDelay1Notified is cleared at each start.
        if (AIdex.mRunning && AIdex.mLogging && AIdex.IsMode(1)) {
            if (!AIdex.mTestDelay1Notified) {
                long TestElapsedMs = (System.currentTimeMillis() - AIdex.mAppStartMs);
                if (TestElapsedMs >= AIdex.mTestDelay1Ms) {
                    AIdex.mTestDelay1Notified = true;
                    mActivity.App_Notify(true, 0);
                }
            }
        }
    }
    
    /**
     * Copied into the UnityCamMods of every document of a recorder whose joint or part changes,
     * resetting them to {0, 0, 1}.
     */
    private final float[] _UnityCamMods_Default = new float[]{ 0, 0, 1 };
    
    void App_OnChangeJointOrPart(ARecx Rec) {
        int i = Rec.mIndexInArray;
        
        // The device type picks which document arrays share the recorder's index; any other type
        // leaves every document unchanged.
        switch (Rec.mDevType) {
            case 0:
                System.arraycopy(_UnityCamMods_Default, 0, mEmgTest[i].UnityCamMods, 0, 3);
                System.arraycopy(_UnityCamMods_Default, 0, mEmgExer[i].UnityCamMods, 0, 3);
                break;
            case 1:
                System.arraycopy(_UnityCamMods_Default, 0, mMonTest[i].UnityCamMods, 0, 3);
                System.arraycopy(_UnityCamMods_Default, 0, mMonExer[i].UnityCamMods, 0, 3);
                break;
            case 2:
                System.arraycopy(_UnityCamMods_Default, 0, mPu1Test[i].UnityCamMods, 0, 3);
                System.arraycopy(_UnityCamMods_Default, 0, mPu1Exer[i].UnityCamMods, 0, 3);
                break;
            case 3:
                System.arraycopy(_UnityCamMods_Default, 0, mPu2Test[i].UnityCamMods, 0, 3);
                System.arraycopy(_UnityCamMods_Default, 0, mPu2Exe1[i].UnityCamMods, 0, 3);
                System.arraycopy(_UnityCamMods_Default, 0, mPu2Exe2[i].UnityCamMods, 0, 3);
                break;
        }
    }

    void App_OnSwitchRangeMode() {
        int NumDocs = mAllDocs.size();
        for (int i = 0; i < NumDocs; i++) {
            ADocx doc = mAllDocs.get(i);
            doc.OnChangeRange();
        }
    }

    void App_OnChangeScroll(ADocx ChangedDoc) {
    }

    void App_OnChangeWindow(ADocx ChangedDoc) {
    }

    void App_OnChangeSelect(ADocx ChangedDoc) {
        App_OnChangeRange(ChangedDoc);
    }

    /**
     * With time sync off, only the changed document refreshes, and a null argument refreshes
     * nothing. With sync on, every document refreshes whatever was passed.
     */
    void App_OnChangeRange(ADocx ChangedDoc) {
        if (!AIdex.mTimeSyncEnable) {
            if (ChangedDoc != null) {
                ChangedDoc.OnChangeRange();
            }
        }
        else {
            int NumDocs = mAllDocs.size();
            for (int i = 0; i < NumDocs; i++) {
                ADocx doc = mAllDocs.get(i);
                
                doc.OnChangeRange();
            }
        }
    }

    /**
     * For example, mode 2 gives "Layout2.json", resolved through ADocx.GetSaveFile.
     */
    static String GetLayoutFileName(int Mode) {
        return "Layout" + Mode + ".json";
    }

    static File GetLayoutFile(int Mode) {
        return ADocx.GetSaveFile(GetLayoutFileName(Mode));
    }

    /**
     * Body states are stored under the key prefix "Layout." as indented JSON; any exception is
     * swallowed and reported as false.
     */
    boolean SaveLayout(File LayoutFile) {
        boolean Saved;

        try {
            JSONObject J = new JSONObject();
            mBody.SaveStates(J, "Layout.");
            String JStr = J.toString(1);
            Utils.WriteString(LayoutFile, JStr);
            Saved = true;
        }
        catch (Exception err) {
            Saved = false;
        }

        return Saved;
    }

    /**
     * Mode 4 has no body, so its layout is never saved.
     */
    boolean SaveLayout(int Mode) {
        boolean Saved;

        if (Mode == 4) {
            Saved = false;
        }
        else {
            File LayoutFile = GetLayoutFile(Mode);
            Saved = SaveLayout(LayoutFile);
        }

        return Saved;
    }

    boolean LoadLayout(File LayoutFile) {
        return LoadLayoutEx(LayoutFile, true);
    }

    boolean LoadLayoutEx(File LayoutFile, boolean WithRightPane) {
        boolean Loaded;

        // A missing or empty file returns false without reading; parse or load errors also return
        // false.
        if (!LayoutFile.exists() || LayoutFile.length() <= 0) {
            return false;
        }

        try {
            String JStr = Utils.ReadString(LayoutFile);
            JSONObject J = new JSONObject(JStr);
            mBody.LoadStatesEx(J, "Layout.", WithRightPane);
            Loaded = true;
        }
        catch (Exception err) {
            Loaded = false;
        }

        return Loaded;
    }

    boolean LoadLayout(int Mode) {
        File LayoutFile = GetLayoutFile(Mode);
        return LoadLayout(LayoutFile);
    }

    void ChangeMode(int Mode) {
        boolean WithRightPane;
        // The right pane is included when leaving or entering mode 0.
        if (AIdex.IsMode(0) || Mode == 0) {
            WithRightPane = true;
        }
        else {
            WithRightPane = false;
        }

        ChangeMode(Mode, Mode, WithRightPane);
    }

    void ChangeMode(int Mode, int LayoutMode, boolean WithRightPane) {
        File LayoutFile = GetLayoutFile(LayoutMode);
        ChangeMode(Mode, LayoutMode, LayoutFile, WithRightPane);
    }

    /**
     * All work runs as the post task of a stop without saving. It therefore runs after any session
     * has stopped, either synchronously or, if one was running, on the handler after the worker
     * thread finishes. Mode 4 replaces head and body with an APageEmgx page filling the view;
     * other modes do the reverse. AIdex.mMode is set only after the controls for the new mode
     * exist.
     */
    void ChangeMode(final int Mode, final int LayoutMode, final File LayoutFile, final boolean _WithRightPane) {
        AViewIdex idex = this;

        App_StopRunning(false, false, true, new Runnable() {
            @Override
            public void run() {
                // Calibrate MonRec
                if (Mode == 3) {
                    // Entering mode 3 calibrates every motion test document against its recorder
                    // before the mode is set.
                    for (int i = 0; i < mMonTest.length; i++) {
                        mMonTest[i].CalibrateEx(mMonRecs[i], 0, false);
                    }
                }

                if (Mode == 4) {
                    if (mHead != null) {
                        Ctrl_DetachChild(mHead, true);
                        mHead = null;
                    }
                    if (mBody != null) {
                        Ctrl_DetachChild(mBody, true);
                        mBody = null;
                    }

                    if (mEmgx == null) {
                        mEmgx = new APageEmgx(mActivity);
                        mEmgx.mCtrlRect.set(0, 0, mCtrlRect.width(), mCtrlRect.height());
                        Ctrl_AttachChild(mEmgx);
                    }
                }
                else {
                    if (mEmgx != null) {
                        Ctrl_DetachChild(mEmgx, true);
                        mEmgx = null;
                    }

                    if (mHead == null) {
                        mHead = new AIdexHead(mActivity, idex);
                        Ctrl_AttachChild(mHead);
                    }
                    if (mBody == null) {
                        mBody = new AIdexBody(mActivity, idex);
                        Ctrl_AttachChild(mBody);
                    }
                }

                boolean RightPane = _WithRightPane;
                
                AIdex.mMode = Mode;

                if (!AIdex.IsMode(4)) {
                    // Mode 0 always gets a fixed default: in IdexBuild, three gasks with fragments
                    // 0, 1 and 2; otherwise two gasks with fragments 2 and 1, each on channel 0.
                    if (AIdex.IsMode(0)) {
                        assert (mBody != null);

                        mBody.LayoutGasks(true);
                        if (Config.IdexBuild) {
                            mBody.mGasks[0].NFrag = 0;
                            mBody.mGasks[0].OnSelectChnl(0);
                            mBody.mGasks[1].NFrag = 1;
                            mBody.mGasks[1].OnSelectChnl(0);
                            mBody.mGasks[2].NFrag = 2;
                            mBody.mGasks[2].OnSelectChnl(0);
                        }
                        else {
                            mBody.mGasks[0].NFrag = 2;
                            mBody.mGasks[0].OnSelectChnl(0);
                            mBody.mGasks[1].NFrag = 1;
                            mBody.mGasks[1].OnSelectChnl(0);
                        }
                    }
                    else if (AIdex.IsModeOfAny(0, 2)
                            || (Config.IdexBuild && mLayoutModified[AIdex.mMode])) {
                        // Mode 0 is handled above, so this branch is taken in mode 2, or in
                        // IdexBuild when the mode's flag is set. It restores the saved layout and
                        // falls back to a default layout with the right pane when loading fails.
                        RightPane = true;
                        if (!LoadLayoutEx(LayoutFile, RightPane)) {
                            mBody.LayoutGasksEx(true, true, RightPane);
                        }
                    }
                    else {
                        // Every other case rebuilds from configuration. ClearLayout sets the
                        // mode's flag and ResetLayout clears it again.
                        ClearLayout();
                        ResetLayout();
                    }
                }

                // When a different layout file was loaded, the result is saved under the new
                // mode's own file.
                if (Mode != LayoutMode) {
                    SaveLayout(Mode);
                }
            }
        });
    }

    /**
     * Saves the bare default layout for the current mode and flags it as modified.
     */
    void ClearLayout() {
        mBody.LayoutGasks(true);
        SaveLayout(AIdex.mMode);

        mLayoutModified[AIdex.mMode] = true;
    }
    
    /**
     * Idd -2 creates a data-management fragment with Idd -1. A non-negative Idd picks a fragment
     * class by device type: the test class in modes 1 and 2, the exercise class otherwise. Type 2
     * in exercise modes uses AFragPu1Exer for Pul-type channels and AFragPu2Exe1 for the rest. Any
     * other negative Idd yields null.
     */
    static AFrag V2V3_NewFrag(AIdexGask GTarget, int Idd, int Page) {
        AFrag Frag;
        
        if (Idd == -2) {
            String CName = AFragMgmtData.class.getSimpleName();
            Frag = GTarget.NewFrag(CName, -1, true, false);
        }
        else if (Idd >= 0) {
            int DClass = BlueInfo.IddClass(Idd);

            int Dvt = ADocx.IddClassToDvt(DClass);
            boolean IsModeTestOrAnlz = AIdex.IsModeOfAny(1, 2);

            String CName = null;
            switch (Dvt) {
                case 0:
                    if (IsModeTestOrAnlz) {
                        CName = AFragEmgTest.class.getSimpleName();
                    }
                    else {
                        CName = AFragEmgExer.class.getSimpleName();
                    }
                    break;
                case 1:
                    if (IsModeTestOrAnlz) {
                        CName = AFragMonTest.class.getSimpleName();
                    }
                    else {
                        CName = AFragMonExer.class.getSimpleName();
                    }
                    break;
                case 2:
                    if (IsModeTestOrAnlz) {
                        CName = AFragPu2Test.class.getSimpleName();
                    }
                    else {
                        if (AIdex.IsPuxTypePul(BlueInfo.IddIndex(Idd))) {
                            CName = AFragPu1Exer.class.getSimpleName();
                        }
                        else {
                            CName = AFragPu2Exe1.class.getSimpleName();
                        }
                    }
                    break;
            }

            Frag = GTarget.NewFrag(CName, Idd, true, false);
            if (Page != 0) {
                Frag.SwitchPage();
            }
        }
        else {
            Frag = null;
        }
        
        return Frag;
    }

    /**
     * Outside IdexBuild, the fragment is derived from AIdex.PriMod and the pane's position in the
     * body. In IdexBuild it follows the configured LFrag tree. There a node with child frags
     * splits the gask and recurses into its two halves with Portrait inverted, so orientation
     * alternates per nesting level. A leaf creates its fragment, showing page PrfView only when
     * not portrait.
     */
    private void V3_LayoutFrag(final AIdexGask G, ABodyMgmtConf.LFrag F, boolean Portrait) {
        if (!Config.IdexBuild) {
            int Pane = 0;
            for (int i = 0; i < mBody.mGasks.length; i++) {
                if (mBody.mGasks[i] == G) {
                    Pane = i;
                    break;
                }
            }

            int NumChnls = AIdexGask.PriHintLayoutNumChnls;
            if (NumChnls <= 0) {
                NumChnls = AIdex.PriNch;
            }

            int Idd;
            // PriMod 0 starts at id 256 and PriMod 1 at 0; any other value starts at 768.
            if (AIdex.PriMod == 0) {
                Idd = 256;
            }
            else if (AIdex.PriMod == 1) {
                Idd = 0;
            }
            else if (AIdex.PriMod == 2) {
                Idd = 768;
            }
            else {
                Idd = 768;
            }

            // With a single channel, every pane shows that one device, and the pane index becomes
            // the page shown.
            if (NumChnls == 1) {
                if (AIdexGask.LoadStates_ConvertToVirtualDevice) {
                    Idd = AIdexGask.ConvertToVirtualDevice(mConf, Idd);
                }
                
                V2V3_NewFrag(G, Idd, Pane);
                return;
            }

            // With several channels, the pane index selects the channel instead. For example,
            // PriMod 2 in pane 1 gives Idd 769, shown on page 0.
            Idd += Pane;
            if (AIdexGask.LoadStates_ConvertToVirtualDevice) {
                Idd = AIdexGask.ConvertToVirtualDevice(mConf, Idd);
            }

            V2V3_NewFrag(G, Idd, 0);
            return;
        }

        if (F.Frags != null) {
            final ACtrl Parent = G.mCtrlParent;
            
            AIdexGask[] IncludingGs;
            if (Parent instanceof AIdexGask) {
                IncludingGs = ((AIdexGask) Parent).mGasks;
            }
            else {
                IncludingGs = mBody.mGasks;
            }
            
            int P;
            for (P = 0; P < IncludingGs.length; P++) {
                if (IncludingGs[P] == G) {
                    break;
                }
            }

            // A gask not found among its parent's children gets nothing. After the split, the gask
            // at position P is read again instead of reusing G, and the two children are taken
            // from it.
            if (P < IncludingGs.length){
                G.OnSelectWork(0);
            
                if (Parent instanceof AIdexGask) {
                    IncludingGs = ((AIdexGask) Parent).mGasks;
                }
                else {
                    IncludingGs = mBody.mGasks;
                }
                
                AIdexGask gask = IncludingGs[P];
                for (int i = 0; i < 2; i++) {
                    V3_LayoutFrag(gask.mGasks[i], F.Frags[i], !Portrait);
                }
            }
        }
        else {
            V2V3_NewFrag(G, F.Idd, Portrait ? 0 : F.PrfView);
        }
    }
    
    /**
     * In IdexBuild, the right gask keeps its content when it already has a fragment or sub-gasks
     * and panel 2's device setting is 0; otherwise all panes are laid out fresh. The result is
     * saved for the current mode, and the mode's flag is cleared.
     */
    void ResetLayout() {
        final int NumPanes = AIdex.NumPanes;

        boolean DontTouchRight;
        AConfData Conf = mConf;
        if (Config.IdexBuild) {
            AIdexGask GRight = mBody.mGasks[2];
            if ((GRight.mFrag == null && GRight.mGasks == null) || Conf.mPanelDevs[2] != 0) {
                DontTouchRight = false;
            }
            else {
                DontTouchRight = true;
            }
        }
        else {
            DontTouchRight = false;
        }

        if (DontTouchRight) {
            mBody.LayoutGasksEx(true, true, false);
        }
        else {
            mBody.LayoutGasks(true);
        }

        if (ABodyMgmtConf.mLayoutVer == 3) {
            boolean RootGasksArePortrait = Config.IdexBuild;
            if (Config.IdexBuild) {
                for (int Pane = 0; Pane < NumPanes; Pane++) {
                    V3_LayoutFrag(mBody.mGasks[Pane], Conf.mLV3Frags[Pane], RootGasksArePortrait);
                }
            }
            else {
                for (int Pane = 0; Pane < NumPanes; Pane++) {
                    V3_LayoutFrag(mBody.mGasks[Pane], null, RootGasksArePortrait);
                }
            }
        }
        else if (ABodyMgmtConf.mLayoutVer == 2) {
            // Layout version 2 splits each pane according to its capacity. Cap 1 or less gives one
            // fragment. Cap 2 gives a 2 x 2 grid indexed row * 2 + col. Cap 3 or 4 gives a 4 x 4
            // grid indexed row * 4 + col; for example, P2 1, P4 0, P3 1, P5 1 gives row 2, col 3
            // and index 11.
            for (int P1 = 0; P1 < NumPanes; P1++) {
                int Cap = Conf.mPanelCaps[P1];
                int PanelDev = Conf.mPanelDevs[P1];

                if (Cap <= 1) {
                    V2V3_NewFrag(mBody.mGasks[P1], Conf.mPanelMats[P1][0], 0);
                }
                else {
                    mBody.mGasks[P1].OnSelectWork(0);
                    AIdexGask G1 = mBody.mGasks[P1];
                    for (int P2 = 0; P2 < 2; P2++) {
                        G1.mGasks[P2].OnSelectWork(0);
                        AIdexGask G2 = G1.mGasks[P2];
                        if (Cap <= 2) {
                            for (int P3 = 0; P3 < 2; P3++) {
                                int RowInPanel = P2;
                                int ColInPanel = P3;
                                int IndexInPanel = RowInPanel * 2 + ColInPanel;

                                V2V3_NewFrag(G2.mGasks[P3], Conf.mPanelMats[P1][IndexInPanel], 0);
                            }
                        }
                        else {
                            for (int P3 = 0; P3 < 2; P3++) {
                                G2.mGasks[P3].OnSelectWork(0);
                                AIdexGask G3 = G2.mGasks[P3];
                                for (int P4 = 0; P4 < 2; P4++) {
                                    G3.mGasks[P4].OnSelectWork(0);
                                    AIdexGask G4 = G3.mGasks[P4];

                                    if (Cap <= 4) {
                                        for (int P5 = 0; P5 < 2; P5++) {
                                            int RowInPanel = P2 * 2 + P4;
                                            int ColInPanel = P3 * 2 + P5;
                                            int IndexInPanel = RowInPanel * 4 + ColInPanel;

                                            V2V3_NewFrag(G4.mGasks[P5], Conf.mPanelMats[P1][IndexInPanel], 0);
                                        }
                                    }
                                    else {
                                        // Above capacity 4 the sub-gasks are still split, but only
                                        // an error is logged and no fragments are placed in them.
                                        TLog.e("no more layout depth is supported.");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        SaveLayout(AIdex.mMode);
        mLayoutModified[AIdex.mMode] = false;
    }

    void BroadcastFileChange() {
        ArrayList<AIdexGask> ListGasks = new ArrayList<>();

        // In mode 4 there is no body, so no data fragments are notified.
        if (!AIdex.IsMode(4)) {
            if (mBody.mGasks != null) {
                AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtData.class.getSimpleName(), ListGasks);
            }
        }

        for (int i = 0; i < ListGasks.size(); i++) {
            AIdexGask Gask = ListGasks.get(i);
            AFragMgmtData Frag = (AFragMgmtData) Gask.mFrag;
            Frag.mBody.OnFileChange();
        }
    }

    /**
     * DataList and UserList choose which fragment kinds are notified. The shared list is cleared
     * after each use so the second search starts empty.
     */
    void BroadcastUserChange(boolean DataList, boolean UserList) {
        ArrayList<AIdexGask> ListGasks = new ArrayList<>();

        if (DataList) {
            AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtData.class.getSimpleName(), ListGasks);

            for (int i = 0; i < ListGasks.size(); i++) {
                AIdexGask Gask = ListGasks.get(i);
                AFragMgmtData Frag = (AFragMgmtData) Gask.mFrag;
                Frag.mBody.OnUserChange();
            }

            ListGasks.clear();
        }

        if (UserList) {
            AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtUser.class.getSimpleName(), ListGasks);

            for (int i = 0; i < ListGasks.size(); i++) {
                AIdexGask Gask = ListGasks.get(i);
                AFragMgmtUser Frag = (AFragMgmtUser) Gask.mFrag;
                Frag.mBody.OnUserChange();
            }

            ListGasks.clear();
        }
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        boolean Handled;

        Handled = super.OnCommand(Ctrl, CtrlId);

        return Handled;
    }

    /**
     * Per-recorder state used while writing the HTML table. IdxInSecond counts the samples already
     * written within the current second and is reset to 0 at each second boundary.
     */
    static class RecColForHtml {
        int Dev;
        int Dvt;
        int Did;
        int Idd;
        int ColMode;

        int IntDps;
        int IdxInSecond;
        float ColParm;
        int MilLong;
        int MilCurr;
        int NumCols;

        /**
         * Integer division, so the offset in ms is rounded down. For example, IntDps 3 with index
         * 1 gives 333, and index 3 gives 1000, which marks the second as finished.
         */
        int NextMilsInSecond() {
            return (IdxInSecond * 1000) / IntDps;
        }
    }

    static boolean mUPlayer_HasPermission = false;
    /**
     * Set while a configure call is queued on the handler, so OnDraw does not post another until
     * it has run.
     */
    private boolean mUPlayer_PendingHandler;
    
    /**
     * Scratch points reused every frame for the window-to-screen conversion instead of being
     * allocated in each draw.
     */
    private final PointF mUPlayer_WinLT = new PointF();
    private final PointF mUPlayer_WinRB = new PointF();
    private final PointF mUPlayer_ScrLT = new PointF();
    private final PointF mUPlayer_ScrRB = new PointF();
    
    @Override
    void OnDraw(Canvas c, Paint p, final UiSet UiRoot, final UiSet UiDown) {
        // While a stop is saving on the worker thread, the per-frame update is skipped so
        // recorders are not fed during the save.
        if (!AIdex.mSaving) {
            App_UpdateRunning();
        }

        Rect rc = mCtrlRect;
        int vw = rc.width();
        int vh = rc.height();

        final int FillColor = 0xffffffff;
        Utils.DrawRect(c, 0.0f, 0.0f, vw, vh, FillColor, true, p);

        if (!mUPlayer_HasPermission) {
            mUnityFragDiag = null;
        }
        else {
            // Nothing is changed when not in the Unity activity, when the player has the screen,
            // or while a configure call is still pending.
            if (!mActivity.IsUnityActivity || mActivity.mUnityPlayerScreen || mUPlayer_PendingHandler) {
            }
            else {
                if (mUnityFragDiag != null) {
                    // A stored dialog that is no longer in the control tree is forgotten. With no
                    // dialog and a visible player, the player is hidden on the handler.
                    if (Ctrl_FindInDescendants(mUnityFragDiag) == null) {
                        mUnityFragDiag = null;
                    }
                }

                if (mUnityFragDiag == null) {
                    if (mActivity.mUnityPlayerVisible) {
                        mUPlayer_PendingHandler = true;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.UnityPlayer_Configure(false, 0, 0, 0, 0);
                                mUPlayer_PendingHandler = false;
                            }
                        });
                    }
                }
                else {
                    AFragDiag Diag = mUnityFragDiag;
                    Rect xrc = Diag.mCtrlRectOut;

                    // The player area is the dialog's outer rectangle shrunk by its margin,
                    // converted to screen coordinates and clamped to the measured size. For
                    // example, a left edge of 100 with margin 8 gives 108 before conversion.
                    final int mg = Diag.GetGeneralMargin();
                    int ul = xrc.left + mg;
                    int ut = xrc.top + mg;
                    int ur = xrc.right - mg;
                    int ub = xrc.bottom - mg;

                    PointF WinLT = mUPlayer_WinLT;
                    PointF WinRB = mUPlayer_WinRB;
                    PointF ScrLT = mUPlayer_ScrLT;
                    PointF ScrRB = mUPlayer_ScrRB;

                    WinLT.set(ul, ut);
                    WinRB.set(ur, ub);
                    mWindow.WindowToScreen(WinLT, ScrLT);
                    mWindow.WindowToScreen(WinRB, ScrRB);

                    ul = Math.max(0, Math.round(ScrLT.x));
                    ut = Math.max(0, Math.round(ScrLT.y));
                    ur = Math.min(mActivity.mMeasuredW, Math.round(ScrRB.x));
                    ub = Math.min(mActivity.mMeasuredH, Math.round(ScrRB.y));

                    // A configure call is posted only when the player is hidden or its current
                    // rectangle differs from the computed one, so an unchanged layout posts
                    // nothing.
                    if (mActivity.mUnityPlayerVisible &&
                            ul == mActivity.mUnityPlayerRect.left &&
                            ut == mActivity.mUnityPlayerRect.top &&
                            ur == mActivity.mUnityPlayerRect.right &&
                            ub == mActivity.mUnityPlayerRect.bottom) {
                    }
                    else {
                        final int _ul = ul;
                        final int _ut = ut;
                        final int _ur = ur;
                        final int _ub = ub;
                        mUPlayer_PendingHandler = true;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.UnityPlayer_Configure(true, _ul, _ut, _ur, _ub);
                                mUPlayer_PendingHandler = false;
                            }
                        });
                    }
                }
            }
        }
    }
}
