/*
 * Runs a hold exercise on one orientation angle and keeps its settings. Update copies the
 * recorder's calibrated data under its lock, turns the chosen angle into degrees and, while in the
 * Run step, counts whole seconds the angle stays inside the enabled limits. OnHoldTimeReach then
 * counts one repetition and either stops or enters the Del step, which Update returns to Run after
 * Cfg_Del seconds. Start resets the step and timers and starts the recorder; Stop idles it and,
 * when logging, writes the settings as JSON beside the saved record.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

class MonExer extends ADocx
{
	final static int	_Cmd_UpMod				= 10230000;		// Update Mode
	final static int	_Cmd_UpGrp				= 10230001;		// Update Group
	final static int	_Cmd_UpAxis				= 10230002;		// Update Axis
	final static int	_Cmd_UpUnity			= 10230003;		// Update Unity
	final static int	_Cmd_LoAboveVal			= 10330001;		// Load AboveVal
	final static int	_Cmd_LoBelowVal			= 10330002;		// Load BelowVal
	final static int	_Cmd_LoKeepTime			= 10330003;		// Load KeepTime
	final static int	_Cmd_LoRpt				= 10330004;		// Load Rpt
	final static int	_Cmd_LoDel				= 10330005;		// Load Del
	final static int	_Cmd_Start				= 10330006;		// Start Exer

	final float			Ori[]					= new float [ 3 ];
	final float			Dirs[][]				= new float [ 3 ][ 3 ];
	final float			Angles[]				= new float [ 3 ];

	int					mDragCmd				= -1;			// The drag command currently being processed.
	int					Cfg_Axis				= 0;
	boolean				Cfg_AboveEnb=true;	int				Cfg_AboveVal=10;
	boolean				Cfg_BelowEnb=true;	int				Cfg_BelowVal=30;
	int					Cfg_KeepTime			= 10;
	int					Cfg_Rpt					= 1;
	int					Cfg_Del					= 1;
	float				Now_Val;
	int					Now_Rpt;
	int					Mix_Rpt					= -1;

	int					mExStep;						// 0 - None, 1 - Run, 2 - Del
	/**
	 * Start time in ms of the current hold; 0 means no hold is in progress.
	 */
	long				mMilOk;
	float				mSecOk;
	long				mExDelTime;

	MonExer(AConfData Conf, int Key)
	{
		super(1, Conf, Key);
	}
	MonExer(MonExer Other)
	{
		super(Other.mDocType, Other.AppConf, Other.AppKey);
		From(Other);
	}
	void Save(String Name)
	{
		File OutFile = GetUserFile(Name);
		FileOutputStream os = null;
		try
		{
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
			// The assert runs only with assertions enabled; otherwise a null file makes the stream
			// constructor throw, and the catch skips the save.
			assert (OutFile != null);
			os = new FileOutputStream(OutFile, false);
			os.write(J.toString(1).getBytes());
			os.flush();
		}
		catch (Exception e)
		{ return; }	// Ignore write errors
		finally
		{ Utils.ForceClose(os); }
	}
	@Override
	void Start(ARecx _Rec)
	{
	    super.Start(_Rec);
		MonRecx Rec = (MonRecx)_Rec;
		Rec.PutXpVal("TestMonAxis", Cfg_Axis);
		ResetExerVars(true);
		AppStartMs = System.currentTimeMillis();
		Now_Val = 0.0f;
		Now_Rpt = 0;
		if (Rec.IsRunning() == false)
			Rec.Start();
	}
	@Override
	void Stop(ARecx _Rec)
	{
	    super.Stop(_Rec);
		MonRecx Rec = (MonRecx)_Rec;
		mExStep = MonExStep.Nul;
		if (Rec.IsRunning())
			Rec.Stop();
		if (Logging)
		{	// Save the Exer settings doc next to the created Rec file.
			// The record is saved first because its returned name prefix names the settings file.
			String NamePrefix = Rec.Save(1, AppKey, AppStartMs);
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
		// Sets every field that From copies to -1 or false.
		Cfg_Axis = -1;
		Cfg_AboveEnb = false; Cfg_AboveVal = -1;
		Cfg_BelowEnb = false; Cfg_BelowVal = -1;
		Cfg_KeepTime = -1;
		Now_Val = -1;
		Cfg_Rpt = -1;
		Cfg_Del = -1;
		Now_Rpt = -1;
		Mix_Rpt = -1;
	}
	void ResetExerVars(boolean ForExercise)
	{
		if (ForExercise)
			mExStep = MonExStep.Run;
		else
			mExStep = MonExStep.Nul;
		mExDelTime = 0;
		mMilOk = 0;
		mSecOk = 0.0f;
	}
	void OnHoldTimeReach(MonRecx Rec)
	{
		OnExerEvent(true, false);
		mMilOk = 0;
		mSecOk = 0.0f;
		Now_Rpt++;
		// With Cfg_Rpt 1, the first hold takes Now_Rpt from 0 to 1 and stops.
		if (Now_Rpt >= Cfg_Rpt) // No more Exer cycles to do?
		{
			Stop(Rec);
			AToast.Show("ROM channel" + (Rec.mChannel + 1) + " completed");
		}
		else
		{
			// A Cfg_Del of 0 or less skips the delay and goes straight back to Run.
			if (Cfg_Del > 0)
			{
				mExStep = MonExStep.Del;
				mExDelTime = System.currentTimeMillis();
			}
			else
				mExStep = MonExStep.Run;
		}
	}
	void Update(MonRecx Rec)
	{
		// Copying under the lock gives a consistent snapshot of the three arrays; later work uses
		// only these copies.
		synchronized (Rec.DataLock)
		{
			System.arraycopy(Rec.CalOri, 0, Ori, 0, 3);
			System.arraycopy(Rec.CalPra, 0, Angles, 0, 3);
			for (int A=0; A<3; A++)
				System.arraycopy(Rec.CalDir[A], 0, Dirs[A], 0, 3);
		}
		// Maps Cfg_Axis 0, 1, 2 to angle index 1, 2, 0.
		int OriAxis = (Cfg_Axis+1)%3;
		// 57.29578 is 180/π, so 0.5 rad gives about 28.6 degrees.
		float Val = Angles[ OriAxis ] * 57.29578f; // radian to degrees
		Now_Val = Val;
		if (Running)
		{
			if (mExStep == MonExStep.Run)
			{
				boolean Ok = true;
				// With the defaults 10 and 30, a value passes only if 10 ≤ Val ≤ 30; a disabled
				// bound is not checked.
				if (Ok && Cfg_AboveEnb)
					if (Val < Cfg_AboveVal) Ok = false;
				if (Ok && Cfg_BelowEnb)
					if (Val > Cfg_BelowVal) Ok = false;
				if (Ok) // Can accumulate?
				{
					if (mMilOk == 0) // start of kicking?
					{
						OnExerEvent(true, true);
						mMilOk = System.currentTimeMillis();
					}
					// Integer division truncates, so a Cfg_KeepTime of 10 is reached once 10000 ms
					// have passed.
					mSecOk = (int)((System.currentTimeMillis() - mMilOk) / 1000); // elapsed secs
					if (mSecOk >= Cfg_KeepTime)
					{
						OnHoldTimeReach(Rec); // Trig the local exer.
					}
				}
				else
				{
					// Leaving the window restarts the hold, so the in-window time must be
					// unbroken.
					mMilOk = 0;
					mSecOk = 0.0f;
				}
			}
			if (mExStep == MonExStep.Del)
			{
				// With Cfg_Del 1, Run resumes 1000 ms after the hold was reached.
				if (System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000)
					mExStep = MonExStep.Run;
			}
		}
	}
}
