/*
 * Each call to Update copies the recorder's current values. While Running and in the Exe step, it
 * times a continuous in-bounds hold by the wall clock. A completed hold counts a repetition
 * through Pu1Exer.OnHoldTimeReach, which either stops the exercise or returns the Del or Exe step.
 * Start resets the step state and starts the recorder if it is idle. Stop ends both and, when
 * Logging, saves the recording plus a .met settings file.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Keep exercise on a two-sensor recording (Pu2Recx). Lt (V1) and Rt (V2) must both meet every
 * enabled bound for Cfg_KeepTime seconds, Cfg_Rpt times, with a Cfg_Del second pause between
 * repetitions.
 */
class Pu2Exe2 extends ADocx
{
	int					mDragCmd				= -1;			// The drag command currently being processed.
	int					Cfg_Scl					= 200;
	boolean				Cfg_V1AboveEnb=true;	int				Cfg_V1AboveVal=20;
	boolean				Cfg_V1BelowEnb=true;	int				Cfg_V1BelowVal=50;
	boolean				Cfg_V2AboveEnb=true;	int				Cfg_V2AboveVal=20;
	boolean				Cfg_V2BelowEnb=true;	int				Cfg_V2BelowVal=50;
	int					Cfg_KeepTime			= 10;
	int					Cfg_Rpt					= 1;
	int					Cfg_Del					= 1;
	final float			Now_Val[]				= new float [ Pu2Recx.NumValues ];
	int					Now_Rpt;
	int					Mix_Rpt					= -1;

	int					mExStep;						// Pu2E2Step
	long				mMilOk;
	float				mSecOk;
	long				mExDelTime;

	Pu2Exe2(AConfData Conf, int Key)
	{
		// The 2 matches the Rec.Save(2, ...) in Stop; Pu1Exer and Pu2Exe1 pass 1 in both places.
		super(2, Conf, Key);
	}
	/**
	 * Only the bounds, hold, repeat, pause and reached repetitions are written, as JSON indented
	 * by 1; Cfg_Scl and the live values are not.
	 */
	void Save(String Name)
	{
		try
		{
			JSONObject J = new JSONObject();
			Utils.JsonPut(J, "Cfg_V1AboveEnb", Cfg_V1AboveEnb);
			Utils.JsonPut(J, "Cfg_V1AboveVal", Cfg_V1AboveVal);
			Utils.JsonPut(J, "Cfg_V1BelowEnb", Cfg_V1BelowEnb);
			Utils.JsonPut(J, "Cfg_V1BelowVal", Cfg_V1BelowVal);
			Utils.JsonPut(J, "Cfg_V2AboveEnb", Cfg_V2AboveEnb);
			Utils.JsonPut(J, "Cfg_V2AboveVal", Cfg_V2AboveVal);
			Utils.JsonPut(J, "Cfg_V2BelowEnb", Cfg_V2BelowEnb);
			Utils.JsonPut(J, "Cfg_V2BelowVal", Cfg_V2BelowVal);
			Utils.JsonPut(J, "Cfg_KeepTime", Cfg_KeepTime);
			Utils.JsonPut(J, "Cfg_Rpt", Cfg_Rpt);
			Utils.JsonPut(J, "Cfg_Del", Cfg_Del);
			Utils.JsonPut(J, "Now_Rpt", Now_Rpt);
			Utils.WriteString(GetUserFile(Name), J.toString(1));
		}
		catch (Exception e)
		{ }	// Ignore write errors
	}
	@Override
	void Start(ARecx _Rec)
	{
		super.Start(_Rec);
		Pu2Recx Rec = (Pu2Recx)_Rec;
		// Clearing mMilOk makes the first in-bounds sample start a fresh hold.
		mExStep = Pu2E2Step.Exe;
		mExDelTime = 0;
		mMilOk = 0;
		mSecOk = 0.0f;
		AppStartMs = System.currentTimeMillis();
		Arrays.fill(Now_Val, 0.0f);
		Now_Rpt = 0;
		if (Rec.IsRunning() == false)
			Rec.Start();
	}
	@Override
	void Stop(ARecx _Rec)
	{
		super.Stop(_Rec);
		Pu2Recx Rec = (Pu2Recx)_Rec;
		mExStep = Pu2E2Step.Nul;
		if (Rec.IsRunning())
			Rec.Stop();
		if (Logging)
		{	// The .met settings file shares the recorder file's name prefix.
			String NamePrefix = Rec.Save(2, AppKey, AppStartMs);
			Save(NamePrefix + ".met");
		}
	}
	/**
	 * Settings and live values are copied, but not the step or timers, so the copy does not resume
	 * a hold.
	 */
	void From(Pu2Exe2 Other)
	{
		Cfg_Scl = Other.Cfg_Scl;
		Cfg_V1AboveEnb = Other.Cfg_V1AboveEnb;
		Cfg_V1AboveVal = Other.Cfg_V1AboveVal;
		Cfg_V1BelowEnb = Other.Cfg_V1BelowEnb;
		Cfg_V1BelowVal = Other.Cfg_V1BelowVal;
		Cfg_V2AboveEnb = Other.Cfg_V2AboveEnb;
		Cfg_V2AboveVal = Other.Cfg_V2AboveVal;
		Cfg_V2BelowEnb = Other.Cfg_V2BelowEnb;
		Cfg_V2BelowVal = Other.Cfg_V2BelowVal;
		Cfg_KeepTime = Other.Cfg_KeepTime;
		System.arraycopy(Other.Now_Val, 0, Now_Val, 0, Now_Val.length);
		Cfg_Rpt = Other.Cfg_Rpt;
		Cfg_Del = Other.Cfg_Del;
		Now_Rpt = Other.Now_Rpt;
		Mix_Rpt = Other.Mix_Rpt;
	}
	/**
	 * With every Enb flag false, InBounds would accept any value.
	 */
	void Invalidate()
	{
		Cfg_Scl = -1;
		Cfg_V1AboveEnb = false; Cfg_V1AboveVal = -1;
		Cfg_V1BelowEnb = false; Cfg_V1BelowVal = -1;
		Cfg_V2AboveEnb = false; Cfg_V2AboveVal = -1;
		Cfg_V2BelowEnb = false; Cfg_V2BelowVal = -1;
		Cfg_KeepTime = -1;
		Arrays.fill(Now_Val, -1);
		Cfg_Rpt = -1;
		Cfg_Del = -1;
		Now_Rpt = -1;
		Mix_Rpt = -1;
	}
	void Update(Pu2Recx Rec, Pux_Dev Pux)
	{
		// Only Now_Val.length values are copied, so Rec.NowValue must hold at least
		// Pu2Recx.NumValues.
		System.arraycopy(Rec.NowValue, 0, Now_Val, 0, Now_Val.length);
		if (Running)
		{
			if (mExStep == Pu2E2Step.Exe)
			{
				// With the default bounds 20..50, V1 30 and V2 55 fail because 55 > 50, and the
				// hold restarts.
				if (Pu1Exer.InBounds(Now_Val[0], Cfg_V1AboveEnb, Cfg_V1AboveVal, Cfg_V1BelowEnb, Cfg_V1BelowVal)
				 && Pu1Exer.InBounds(Now_Val[1], Cfg_V2AboveEnb, Cfg_V2AboveVal, Cfg_V2BelowEnb, Cfg_V2BelowVal))
				{
					// mMilOk of 0 means no hold is in progress, so a hold must be continuous.
					if (mMilOk == 0)
					{
						OnExerEvent(true, true);
						mMilOk = System.currentTimeMillis();
					}
					// The long division truncates before the float store, so 9999 ms gives 9 and a
					// 10 s hold completes only at 10000 ms.
					mSecOk = (System.currentTimeMillis() - mMilOk) / 1000; // whole secs held
					if (mSecOk >= Cfg_KeepTime)
					{
						mMilOk = 0;
						mSecOk = 0.0f;
						mExDelTime = System.currentTimeMillis();
						// Now_Rpt is incremented before the compare, so with Cfg_Rpt 1 the first
						// hold ends the exercise.
						mExStep = Pu1Exer.OnHoldTimeReach(this, Rec, ++Now_Rpt, Cfg_Rpt, Cfg_Del, "A2P");
					}
				}
				else
				{
					mMilOk = 0;
					mSecOk = 0.0f;
				}
			}
			// The pause is timed from the end of the hold and is checked only while Running; with
			// Cfg_Del 1 the step returns to Exe 1000 ms later.
			if (mExStep == Pu2E2Step.Del && System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000)
				mExStep = Pu2E2Step.Exe;
		}
	}
}
