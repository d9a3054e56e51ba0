/*
 * Runs a hold-and-repeat range-of-motion exercise on one recorder channel. Update is called
 * repeatedly: it snapshots the recorder's calibrated angles under DataLock, converts the
 * configured axis to degrees and, while the inherited Running flag is set, advances a state
 * machine over MonExStep. In Run it times how long the angle stays within the enabled bounds and
 * counts a repetition after Cfg_KeepTime seconds; in Del it waits Cfg_Del seconds. Start resets
 * progress and starts the recorder, and Stop ends it, saving the recording and a JSON settings
 * file when Logging is set.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

class MonExer extends ADocx {
    static final int _Cmd_LoAboveVal = 10330001;
    static final int _Cmd_LoBelowVal = 10330002;
    static final int _Cmd_LoDel = 10330005;
    static final int _Cmd_LoKeepTime = 10330003;
    static final int _Cmd_LoRpt = 10330004;
    static final int _Cmd_Start = 10330006;
    static final int _Cmd_UpAxis = 10230002;
    static final int _Cmd_UpGrp = 10230001;
    static final int _Cmd_UpMod = 10230000;
    static final int _Cmd_UpUnity = 10230003;
    final float[] Ori = new float[3];
    final float[][] Dirs = new float[3][3];
    final float[] Angles = new float[3];
    int mDragCmd = -1;
    int Cfg_Axis = 0; // 0:x, 1:y, 2:z aix
    boolean Cfg_AboveEnb = true;
    /**
     * Lower bound in degrees: with Cfg_AboveEnb set, angles below it are out of range.
     */
    int Cfg_AboveVal = 10;
    boolean Cfg_BelowEnb = true;
    /**
     * Upper bound in degrees: with Cfg_BelowEnb set, angles above it are out of range.
     */
    int Cfg_BelowVal = 30;
    int Cfg_KeepTime = 10; // seconds, if keep with in range for a moment, count 1 rep.
    int Cfg_Rpt = 1;
    /**
     * Rest in seconds between repetitions; zero or less resumes timing at once.
     */
    int Cfg_Del = 1;
    // for run
    int Now_Rpt;
    float Now_Val;
    int Mix_Rpt = -1;
    int mExStep;
    long mExDelTime;
    /**
     * Start time in ms of the current in-range hold; 0 means no hold is being timed.
     */
    long mMilOk;
    float mSecOk;

    MonExer(AConfData Conf, int Key) {
        super(1, Conf, Key);
    }

    MonExer(MonExer Other) {
        super(Other.mDocType, Other.AppConf, Other.AppKey);
        From(Other);
    }

    /**
     * Overwrites the named user file with the settings and Now_Rpt as JSON indented by one space;
     * any exception ends the save quietly, and the stream is closed in finally either way.
     */
    void Save(String Name) {
        File OutFile = ADocx.GetUserFile(Name);
        FileOutputStream os = null;
        try {
            JSONObject J = new JSONObject();
            Utils.JsonPut(J, "Cfg_Axis", Cfg_Axis);
            Utils.JsonPut(J, "Cfg_AboveEnb", Cfg_AboveEnb);
            Utils.JsonPut(J, "Cfg_AboveVal", Cfg_AboveVal);
            Utils.JsonPut(J, "Cfg_BelowEnb", Cfg_BelowEnb);
            Utils.JsonPut(J, "Cfg_BelowVal", Cfg_BelowVal);
            Utils.JsonPut(J, "Cfg_KeepTime", Cfg_KeepTime);
            Utils.JsonPut(J, "Cfg_Rpt", Cfg_Rpt);
            Utils.JsonPut(J, "Cfg_Del", Cfg_Del);
            Utils.JsonPut(J, "Now_Rpt", Now_Rpt);
            assert (OutFile != null);
            os = new FileOutputStream(OutFile, false);
            os.write(J.toString(1/*IndentSpaces*/).getBytes());
            os.flush();
        } catch (Exception e) {
            return;
        } finally {
            Utils.ForceClose(os);
        }
    }

    @Override
    void Start(ARecx _Rec) {
        super.Start(_Rec);
        MonRecx Rec = (MonRecx) _Rec;
        Rec.PutXpVal("TestMonAxis", Cfg_Axis);
        // Enters Run with the hold and rest timers cleared.
        ResetExerVars(true);
        AppStartMs = System.currentTimeMillis();

        Now_Val = 0; // Tag Note: must reset, if exrecord restart
        Now_Rpt = 0;// Tag Note: must reset, if exrecord restart
        // Starting only when idle avoids restarting a recorder that is already running.
        if (!Rec.IsRunning()) {
            Rec.Start();
        }
    }

    @Override
    void Stop(ARecx _Rec) {
        super.Stop(_Rec);
        MonRecx Rec = (MonRecx) _Rec;
        // Nul keeps Update from timing or counting even if it is still called.
        mExStep = MonExStep.Nul;
        if (Rec.IsRunning()) {
            Rec.Stop();
        }
        if (Logging) {
            // The prefix returned by the recording save also names the companion .met settings
            // file.
            String NamePrefix = Rec.Save(1, AppKey, AppStartMs);
            Save(NamePrefix + ".met");
        }
    }

    /**
     * Copies settings and progress only; the step and the hold and rest timers keep their current
     * values.
     */
    void From(MonExer Other) {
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

    void Invalidate() {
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

    void ResetExerVars(boolean ForExercise) {
        mExStep = ForExercise ? MonExStep.Run : MonExStep.Nul;
        mExDelTime = 0;
        mMilOk = 0;
        mSecOk = 0;
    }

    // if caught hold time reach event, add 1 rep to logic var, then start delay time, or restart hold time again
    void OnHoldTimeReach(MonRecx Rec) {
        OnExerEvent(true, false);
        // Logic: add 1 ok rep
        mMilOk = 0;
        mSecOk = 0;
        Now_Rpt += 1;
        // Example with Cfg_Rpt 3: the third hold makes Now_Rpt 3 and stops the exercise, while the
        // earlier holds go to Del or straight back to Run.
        if (Now_Rpt >= Cfg_Rpt) {
            Stop(Rec);
            AToast.Show("ROM channel" + (Rec.mChannel + 1) + " completed");
        } else if (Cfg_Del > 0) {
            mExStep = MonExStep.Del;
            mExDelTime = System.currentTimeMillis();
        } else {
            mExStep = MonExStep.Run; // restart rep
        }
    }

    void Update(MonRecx Rec) {
        synchronized (Rec.DataLock) {
            System.arraycopy(Rec.CalOri, 0, Ori, 0, 3);
            System.arraycopy(Rec.CalPra, 0, Angles, 0, 3);
            for (int A = 0; A < 3; ++A) {
                System.arraycopy(Rec.CalDir[A], 0, Dirs[A], 0, 3);
            }
        }
        // Maps axis 0 to index 1, 1 to 2 and 2 to 0.
        int OriAxis = (Cfg_Axis + 1) % 3; // configured axis mapped to its index in Angles
        long Sys_Ms = System.currentTimeMillis();
        // 57.29578 is 180/pi, converting radians to degrees.
        float val = Angles[OriAxis] * 57.29578f; // degree
        // Common Values
        Now_Val = val;
        if (Running) {
            // Logic for exercise
            {
                if (mExStep == MonExStep.Run) {
                    boolean Ok = true; // ok which means in range
                    { // Logic op
                        // With the defaults 10 and 30, an angle of 25 is in range, 5 fails this
                        // check and 35 fails the next.
                        if (Ok && Cfg_AboveEnb && (val < Cfg_AboveVal)) {
                            Ok = false;
                        }
                        if (Ok && Cfg_BelowEnb && (val > Cfg_BelowVal)) {
                            Ok = false;
                        }
                    }
                    {
                        if (Ok) {
                            if (mMilOk == 0) {
                                // The first in-range sample raises the hold event once and stamps
                                // the start time.
                                OnExerEvent(true, true); // Raise Hold Event Already
                                mMilOk = System.currentTimeMillis();
                            }
                            // Whole seconds, truncated: at 9999 ms this is 9, so with Cfg_KeepTime
                            // 10 the repetition counts from 10000 ms.
                            mSecOk = (int) ((System.currentTimeMillis() - mMilOk) / 1000);
                            if ((mSecOk) >= Cfg_KeepTime) {
                                OnHoldTimeReach(Rec);
                            }
                        } else { // out of range, restart hold time
                            mMilOk = 0;
                            mSecOk = 0;
                        }
                    }
                }

                if (mExStep == MonExStep.Del) {
                    // With Cfg_Del 2, Run resumes once 2000 ms have passed.
                    if (System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000) {
                        mExStep = MonExStep.Run;
                    }
                }
            }
        }
    }

}
