/*
 * Configures and runs one EMG hold exercise against a recording. Start resets counters, sets the
 * phase to Run and starts the recording. Update then scans each batch of new samples under the
 * recording's lock and counts consecutive samples that stay inside the enabled thresholds. When
 * that run lasts Cfg_KeepTime seconds, OnHoldTimeReach counts a repetition and either stops after
 * Cfg_Rpt repetitions or enters a Del pause of Cfg_Del seconds. Stop can save the settings as JSON
 * next to the recording's save name.
 */
package com.symeren.rel4dmt_pri;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * An EMG Exercise configuration.<br>
 * Contains the threshold, keep-time, repeat and delay settings of an exercise
 * and its progress items.
 * 
 * @see com.symeren.rel4dmt_pri.EmgRecx
 */
class EmgExer extends ADocx {

    static final int _Cmd_UpGrp = 20230000;
    static final int _Cmd_LoAboveVal = 20330001;
    static final int _Cmd_LoBelowVal = 20330002;
    static final int _Cmd_LoKeepTime = 20330003;
    static final int _Cmd_LoRpt = 20330004;
    static final int _Cmd_LoDel = 20330005;
    static final int _Cmd_LoFlt = 20330006;
    static final int _Cmd_Start = 20330007;

    /**
     * mExStep holds an EmgExStep code; mNumOk counts consecutive in-range samples and mSecOk is
     * that run in whole seconds; mExDelTime is the wall-clock ms when a delay began.
     */
    int mExStep, mNumOk, mSecOk, mDragCmd = -1;
    long mExDelTime;


    //
    // Configuration (global)
    //
    int Cfg_Scl; // Scale Y max
    float Cfg_SclPre; // Original Pre-Measure Scale
    boolean Cfg_AboveEnb; // check above-threashhold
    int Cfg_AboveVal, Cfg_KeepTime; // Above threashhold & above keeptime
    boolean Cfg_BelowEnb; // check below-threashhold
    int Cfg_BelowVal; // Below threashhold
    
    int Cfg_Rpt, Cfg_Del, Cfg_Flt; // Repeat; delay; filter (0 = RMS)
    
    int Now_Rpt/*Running Count*/, Mix_Rpt/*-1=off*/;

    //
    // Test Status
    //
    float Now_Val;


    //
    // Save
    //
    void Save (String Name) {
        // Only the threshold, repeat, delay, filter and count fields are written; Cfg_Scl,
        // Cfg_SclPre and Mix_Rpt are not. Any failure is swallowed, so a save can silently produce
        // nothing.
        File OutFile = GetUserFile (Name);
        FileOutputStream os = null;

        try {
            JSONObject J = new JSONObject ();

            Utils.JsonPut (J, "Cfg_AboveEnb", Cfg_AboveEnb);
            Utils.JsonPut (J, "Cfg_AboveVal", Cfg_AboveVal);
            Utils.JsonPut (J, "Cfg_BelowEnb", Cfg_BelowEnb);
            Utils.JsonPut (J, "Cfg_BelowVal", Cfg_BelowVal);
            Utils.JsonPut (J, "Cfg_KeepTime", Cfg_KeepTime);
            Utils.JsonPut (J, "Cfg_Rpt", Cfg_Rpt);
            Utils.JsonPut (J, "Cfg_Del", Cfg_Del);
            Utils.JsonPut (J, "Cfg_Flt", Cfg_Flt);
            Utils.JsonPut (J, "Now_Rpt", Now_Rpt);

            assert OutFile != null;
            os = new FileOutputStream (OutFile, false);
            os.write (J.toString (1).getBytes ());
            os.flush ();
        } catch (Exception Ex) {
            // ignore
        } finally {
            // Runs on success and failure alike, so the stream is closed even when write throws.
            Utils.ForceClose (os);
        }
    }


    @Override
    void Start (ARecx Recording) {
        super.Start (Recording);
        EmgRecx Rec = (EmgRecx)Recording;
        // Phase, counters, Now_Val and Now_Rpt are reset before the recording starts, so the first
        // Update sees a fresh exercise.
        ResetExerVars (true);
        AppStartMs = System.currentTimeMillis ();
        if (!Rec.IsRunning ())
            Rec.Start ();
    }
    @Override
    void Stop (ARecx Recording) {
        super.Stop (Recording);
        EmgRecx Rec = (EmgRecx)Recording;
        // The phase goes to Nul first, so any later Update finds no active step.
        mExStep = EmgExStep.Nul;
        if (Rec.IsRunning())
            Rec.Stop ();
        if (Logging) {
            // The name prefix returned by the recording save is reused for the ".met" settings
            // file, tying the two outputs to one name.
            String NamePrefix = Rec.Save (1, AppKey, AppStartMs);
            Save (NamePrefix + ".met");
        }
    }
    
    EmgExer (AConfData Conf, int Key) {
        super (1, Conf, Key);

        Cfg_Scl = 100;
        Cfg_SclPre = Cfg_Scl;

        Cfg_AboveEnb = true;
        Cfg_AboveVal = 20;
        Cfg_KeepTime = 10;
        Cfg_BelowEnb = true;
        Cfg_BelowVal = 50;

        if (IdexMode) {
            Cfg_Rpt = 1;
            Cfg_Del = 1;
        } else {
            Cfg_Rpt = 1;
            Cfg_Del = 1;
        }

        // -1 marks the mix repeat as off.
        Mix_Rpt = -1;
    }
    EmgExer (EmgExer Other) {
        super (Other.mDocType, Other.AppConf, Other.AppKey);
        From (Other);
    }
    /**
     * Copies settings plus Now_Val, Now_Rpt and Mix_Rpt only; the runtime phase and counters stay
     * as they were.
     */
    void From (EmgExer Other) {
        Cfg_Scl = Other.Cfg_Scl;
        Cfg_SclPre = Other.Cfg_SclPre;
        Cfg_AboveEnb = Other.Cfg_AboveEnb;
        Cfg_KeepTime = Other.Cfg_KeepTime;
        Cfg_AboveVal = Other.Cfg_AboveVal;
        Cfg_BelowEnb = Other.Cfg_BelowEnb;
        Cfg_BelowVal = Other.Cfg_BelowVal;

        Now_Val = Other.Now_Val;

        Cfg_Rpt = Other.Cfg_Rpt;
        Cfg_Del = Other.Cfg_Del;
        Cfg_Flt = Other.Cfg_Flt;
        Now_Rpt = Other.Now_Rpt;
        Mix_Rpt = Other.Mix_Rpt;
    }
    void Invalidate () {
        // Sets every setting to -1 or false so the object reads as holding no valid configuration.
        Cfg_Scl = -1;
        Cfg_SclPre = -1;
        Cfg_AboveEnb = false;
        Cfg_AboveVal = -1;
        Cfg_KeepTime = -1;
        Cfg_BelowEnb = false;
        Cfg_BelowVal = -1; // Below threashhold
        Now_Val = -1;
        Cfg_Rpt = -1; // Repeat
        Cfg_Del = -1; // delay
        Cfg_Flt = -1;
        Now_Rpt = -1; // Running Count
        Mix_Rpt = -1; // -1=off
    }
    void ResetExerVars (boolean ForExercise) {
        if (ForExercise)
            mExStep = EmgExStep.Run;
        else
            mExStep = EmgExStep.Nul;
        // Both modes clear the delay timer and the in-range run; only an exercise reset also
        // zeroes the live value and repeat count.
        mExDelTime = 0;
        mNumOk = 0;
        mSecOk = 0;

        if (ForExercise) {
            Now_Val = 0;
            Now_Rpt = 0;
        }
    }

    boolean OnHoldTimeReach (EmgRecx Rec) {
        boolean Stopped = true;
        OnExerEvent (true, false);
        mNumOk = 0;
        mSecOk = 0;
        // For Cfg_Rpt 3, the third completed hold makes Now_Rpt 3, which stops the exercise and
        // shows the completion toast.
        Now_Rpt++;
        if (Now_Rpt >= Cfg_Rpt) {
            Stop (Rec);
            String DvtName = AIdex.ModTypeNames[0];
            AToast.Show (DvtName + " Channel" + (Rec.mChannel + 1) + " completed");

        } else {
            Stopped = false;
            // With Cfg_Del 0 the next hold can begin at once; otherwise the delay timer starts
            // now.
            if (Cfg_Del > 0) {
                mExStep = EmgExStep.Del;
                mExDelTime = System.currentTimeMillis();
            } else
                mExStep = EmgExStep.Run;
        }
        return (Stopped);
    }
    
    //
    // App Logic ...
    //
    void Update (EmgRecx Rec, float DeltaTime, int NumNewSamps) {
        if (!IsRunning())
            return;
        
        if (mExStep == EmgExStep.Del) {
            // Cfg_Del is in seconds; for 2 the phase returns to Run once 2000 ms have passed.
            // Samples arriving in the meantime are never checked, because each call only scans its
            // own new batch.
            if (System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000)
                    mExStep = EmgExStep.Run;
            return;
        }
        
        synchronized (Rec.Dat_Sync) {
            
            if (NumNewSamps > 0) {
                // Range ...
                int NumCheck = Math.min (NumNewSamps, Rec.Dat_Read);
                int RangeBeg = Rec.Dat_Read - NumCheck;
                int RangeEnd = Rec.Dat_Read;

                // Check Range ...
                for (int i = RangeBeg; i < RangeEnd; i++) {

                    float Val;
                    // Filter 0 selects the RMS value; any other value uses the raw sample.
                    if (Cfg_Flt == 0)
                        Val = Rec.GetOneRms(i);
                    else
                        Val = Rec.GetOneDat(i);
                    boolean Ok = true;

                    // Above ...
                    if (Ok && Cfg_AboveEnb && Val < Cfg_AboveVal)
                        Ok = false;

                    // Below ...
                    if (Ok && Cfg_BelowEnb && Val > Cfg_BelowVal)
                        Ok = false;

                    // With the defaults (above 20, below 50) only values from 20 to 50 inclusive
                    // count as Ok.
                    if (Ok) {
                        if (mNumOk == 0)
                            OnExerEvent (true, true);

                        mNumOk++;
                        // floor means a partial second never counts, so a keep-time of 10 needs
                        // DataToTime to report at least 10 full seconds.
                        mSecOk = (int)Math.floor(Rec.DataToTime(mNumOk));

                        // Keep-Time reached
                        if (mSecOk >= Cfg_KeepTime) {
                            // The remaining samples are skipped once the exercise ends or a delay
                            // starts; with no delay, scanning continues, with the counters already
                            // reset.
                            if (OnHoldTimeReach (Rec) || mExStep == EmgExStep.Del)
                                break; // because exercise stopped or delay started
                        }
                    } else {
                        mNumOk = 0;
                        mSecOk = 0;
                    }
                }
            }
        } // synchronized
    }
}
