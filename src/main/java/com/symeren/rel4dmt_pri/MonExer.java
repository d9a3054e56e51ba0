/*
 * Tracks a timed angle-hold exercise on data from a MonRecx recorder. Each Update call snapshots
 * the recorder's calibrated angles, converts one chosen axis to degrees and, while running, checks
 * it against the enabled lower and upper bounds; staying inside for Cfg_KeepTime whole seconds
 * counts one repeat. After a repeat the exercise stops once Cfg_Rpt repeats are done, or else
 * waits Cfg_Del seconds before checking again. Start sets the step to Run and starts the recorder;
 * Stop returns the step to Nul and, when Logging is set, saves the recording and a .met settings
 * file.
 */
package com.symeren.rel4dmt_pri;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

class MonExer extends ADocx {
    static final int _Cmd_UpMod = 10230000; // ui-upping-mod
    static final int _Cmd_UpGrp = 10230001; // ui-upping-group
    static final int _Cmd_UpAxis = 10230002; // ui-upping-axis

    static final int _Cmd_UpUnity = 10230003; // ui-upping-unity

    static final int _Cmd_LoAboveVal = 10330001; // logic-upping-above-val
    static final int _Cmd_LoBelowVal = 10330002; // logic-upping-below-val

    static final int _Cmd_LoKeepTime = 10330003; // logic-upping-keep-sec
    static final int _Cmd_LoRpt = 10330004; // logic-upping-rpt
    static final int _Cmd_LoDel = 10330005;

    static final int _Cmd_Start = 10330006;




    final float[] Ori = new float[3];
    final float[][] Dirs = new float[3][3];
    final float[] Angles = new float[3];


    /**
     * One of the MonExStep codes: Run checks the hold, Del waits for the delay to end, Nul does
     * neither.
     */
    int mExStep;

    long mExDelTime;
    /**
     * Wall-clock ms when the current in-range stretch began; 0 means no stretch is under way.
     */
    long mMilOk;
    float mSecOk;

    int mDragCmd;


    int Cfg_Axis;
    boolean Cfg_AboveEnb;
    int Cfg_AboveVal;
    boolean Cfg_BelowEnb;
    int Cfg_BelowVal;
    int Cfg_KeepTime;
    float Now_Val;
    int Cfg_Rpt;
    int Cfg_Del;

    int Now_Rpt;

    int Mix_Rpt;



    /**
     * Default target: between 10 and 30 degrees on axis 0, held 10 seconds, once, with a 1 second
     * delay.
     */
    MonExer(AConfData Conf, int Key)
    {
        super(1, Conf, Key);

        mDragCmd = -1;

        Cfg_Axis = 0;
        Cfg_AboveEnb = true;
        Cfg_AboveVal = 10;
        Cfg_BelowEnb = true;
        Cfg_BelowVal = 30;
        Cfg_KeepTime = 10;
        Cfg_Rpt = 1;
        Cfg_Del = 1;
        Mix_Rpt = -1;
    }

    /**
     * Copies settings and progress through From; step and timers are not copied, so the copy
     * starts idle.
     */
    MonExer(MonExer Other)
    {
        super(Other.mDocType, Other.AppConf, Other.AppKey);
        mDragCmd = -1;

        From(Other);
    }

    /**
     * Writes the settings and Now_Rpt as indented JSON, replacing any existing file; exceptions
     * end the write silently and the stream is closed in finally either way.
     */
    void Save(String Name)
    {
        File OutFile = ADocx.GetUserFile(Name);
        FileOutputStream os = null;
        try {
            JSONObject json = new JSONObject();
            Utils.JsonPut(json, "Cfg_Axis", Cfg_Axis);
            Utils.JsonPut(json, "Cfg_AboveEnb", Cfg_AboveEnb);
            Utils.JsonPut(json, "Cfg_AboveVal", Cfg_AboveVal);
            Utils.JsonPut(json, "Cfg_BelowEnb", Cfg_BelowEnb);
            Utils.JsonPut(json, "Cfg_BelowVal", Cfg_BelowVal);
            Utils.JsonPut(json, "Cfg_KeepTime", Cfg_KeepTime);
            Utils.JsonPut(json, "Cfg_Rpt", Cfg_Rpt);
            Utils.JsonPut(json, "Cfg_Del", Cfg_Del);

            Utils.JsonPut(json, "Now_Rpt", Now_Rpt);

            assert OutFile != null;
            os = new FileOutputStream(OutFile, false);
            os.write(json.toString(1).getBytes());
            os.flush();
        } catch (Exception ex) {

        } finally {
            Utils.ForceClose(os);
        }
    }


    @Override
    void Start(ARecx recorder)
    {
        super.Start(recorder);
        MonRecx Rec = (MonRecx)recorder;
        Rec.PutXpVal("TestMonAxis", Cfg_Axis);

        // Sets the step to Run and clears the hold and delay timers before the repeat count
        // restarts at zero.
        ResetExerVars(true);
        AppStartMs = System.currentTimeMillis();
        Now_Val = 0;
        Now_Rpt = 0;
        if(!Rec.IsRunning())
            Rec.Start();
    }

    @Override
    void Stop(ARecx recorder)
    {
        super.Stop(recorder);
        MonRecx Rec = (MonRecx)recorder;
        mExStep = MonExStep.Nul;
        if(Rec.IsRunning())
        {
            Rec.Stop();
        }
        if(Logging)
        {
            // The recording is saved first so its returned name prefix can name the settings file.
            final String NamePrefix = Rec.Save(1, AppKey, AppStartMs);
            Save(NamePrefix + ".met");
        }
    }

    void From(MonExer Other)
    {
        Cfg_Axis = Other.Cfg_Axis;
        Cfg_AboveEnb = Other.Cfg_AboveEnb;
        Cfg_AboveVal = Other.Cfg_AboveVal;
        Cfg_BelowEnb = Other.Cfg_BelowEnb;
        Cfg_BelowVal = Other.Cfg_BelowVal;
        Cfg_KeepTime = Other.Cfg_KeepTime;
        Now_Val = Other.Now_Val;
        Cfg_Rpt = Other.Cfg_Rpt;
        Cfg_Del = Other.Cfg_Del;
        Now_Rpt = Other.Now_Rpt;
        Mix_Rpt = Other.Mix_Rpt;
    }

    void Invalidate()
    {
        Cfg_Axis = -1;
        Cfg_AboveEnb = false;
        Cfg_AboveVal = -1;
        Cfg_BelowEnb = false;
        Cfg_BelowVal = -1;
        Cfg_KeepTime = -1;
        Now_Val = -1;
        Cfg_Rpt = -1;
        Cfg_Del = -1;
        Now_Rpt = -1;
        Mix_Rpt = -1;
    }

    void ResetExerVars(boolean ForExercise)
    {
        if(ForExercise)
            mExStep = MonExStep.Run;
        else
            mExStep = MonExStep.Nul;

        mExDelTime = 0;
        mMilOk = 0;
        mSecOk = 0;
    }

    /**
     * Counts a finished hold. With the default Cfg_Rpt of 1 the first hold ends the exercise;
     * otherwise the next hold waits Cfg_Del seconds, or starts at once when that is 0 or less.
     */
    void OnHoldTimeReach(MonRecx Rec)
    {
        OnExerEvent(true, false);

        // Reset the hold variables immediately.
        mMilOk = 0;
        mSecOk = 0;
        Now_Rpt++;

        if (Now_Rpt >= Cfg_Rpt)
        { // All repeated finished. Stop recording.
            Stop(Rec);
            AToast.Show("ROM channel" + (Rec.mChannel + 1) + " completed");
        } else
        { // More repeats remaining.
            if (Cfg_Del > 0)
            { // Enter from delay time
                mExStep = MonExStep.Del;
                mExDelTime = System.currentTimeMillis();
            } else
            { // Keep running.
                mExStep = MonExStep.Run;
            }
        }
    }

    void Update(MonRecx Rec)
    {
        // Copied under the recorder's lock so the three arrays form one consistent sample.
        synchronized (Rec.DataLock) {
            System.arraycopy(Rec.CalOri, 0, Ori, 0, 3);
            System.arraycopy(Rec.CalPra, 0, Angles, 0, 3);
            for (int A = 0; A < 3; A++) {
                System.arraycopy(Rec.CalDir[A], 0, Dirs[A], 0, 3);
            }
        }

        // Shifts the configured axis by one: 0 reads angle 1, 1 reads angle 2, 2 wraps to angle 0.
        int OriAxis = (Cfg_Axis + 1) % 3;
        long Now = System.currentTimeMillis();
        // Radians to degrees
        float Val = Angles[OriAxis] * 57.29577951f;

        Now_Val = Val;

        if (!Running)
        {

        } else
        {

            if (mExStep == MonExStep.Run)
            {
                boolean Ok = true;
                // A disabled bound never fails. With defaults, 10 to 30 degrees inclusive passes;
                // 35 fails the upper bound and resets the hold.
                if (Ok && Cfg_AboveEnb && Val < Cfg_AboveVal) {
                    Ok = false;
                }
                if (Ok && Cfg_BelowEnb && Val > Cfg_BelowVal) {
                    Ok = false;
                }

                if (Ok)
                {
                    if (mMilOk == 0)
                    {
                        OnExerEvent(true, true);
                        mMilOk = System.currentTimeMillis();
                    }
                    // Whole seconds, truncated: 9999 ms gives 9, so a 10 second hold needs a full
                    // 10000 ms.
                    mSecOk = (int) ((System.currentTimeMillis() - mMilOk) / 1000);
                    if (mSecOk >= Cfg_KeepTime)
                    { // Hold time reached.
                        OnHoldTimeReach(Rec);
                    }
                } else
                { // Not in ok state.
                    mMilOk = 0;
                    mSecOk = 0;
                }
            }

            if (mExStep == MonExStep.Del)
            {
                // Checked after the Run block, so a step switched to Del in this same call is
                // tested at once, but elapsed time is near 0 and it stays Del; the default Cfg_Del
                // of 1 resumes after 1000 ms.
                if (System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000)
                {
                    mExStep = MonExStep.Run;
                }
            }
        }
    }
}
