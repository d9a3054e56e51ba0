package com.symeren.rel4dmt_pri_2pm;

import org.json.JSONObject;

/**
 * Repetition exercise on a one-sensor pressure recording (Pu1Recx). The value must stay within
 * the enabled bounds for Cfg_KeepTime seconds, Cfg_Rpt times, with a Cfg_Del second pause between
 * repetitions. The two static helpers at the end also serve Pu2Exe1 and Pu2Exe2.
 */
class Pu1Exer extends ADocx
{
	int					mDragCmd				= -1;			// The drag command currently being processed.
	int					Cfg_Scl					= 100;
	boolean				Cfg_AboveEnb=true;	int				Cfg_AboveVal=20;
	boolean				Cfg_BelowEnb=true;	int				Cfg_BelowVal=50;
	int					Cfg_KeepTime			= 10;
	int					Cfg_Rpt					= 1;
	int					Cfg_Del					= 1;
	float				Now_Val;
	int					Now_Rpt;
	int					Mix_Rpt					= -1;

	int					mExStep;						// 0 - None, 1 - Run, 2 - Del
	long				mMilOk;
	float				mSecOk;
	long				mExDelTime;

	Pu1Exer(AConfData Conf, int Key)
	{
		super(1, Conf, Key);
	}
	void Save(String Name)
	{
		try
		{
			JSONObject J = new JSONObject();
			Utils.JsonPut(J, "Cfg_AboveEnb", Cfg_AboveEnb);
			Utils.JsonPut(J, "Cfg_AboveVal", Cfg_AboveVal);
			Utils.JsonPut(J, "Cfg_BelowEnb", Cfg_BelowEnb);
			Utils.JsonPut(J, "Cfg_BelowVal", Cfg_BelowVal);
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
		Pu1Recx Rec = (Pu1Recx)_Rec;
		mExStep = 1;
		mExDelTime = 0;
		mMilOk = 0;
		mSecOk = 0.0f;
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
		Pu1Recx Rec = (Pu1Recx)_Rec;
		mExStep = 0;
		if (Rec.IsRunning())
			Rec.Stop();
		if (Logging)
		{	// The .met settings file shares the recorder file's name prefix.
			String NamePrefix = Rec.Save(1, AppKey, AppStartMs);
			Save(NamePrefix + ".met");
		}
	}
	void From(Pu1Exer Other)
	{
		Cfg_Scl = Other.Cfg_Scl;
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
		Cfg_Scl = -1;
		Cfg_AboveEnb = false; Cfg_AboveVal = -1;
		Cfg_BelowEnb = false; Cfg_BelowVal = -1;
		Cfg_KeepTime = -1;
		Now_Val = -1;
		Cfg_Rpt = -1;
		Cfg_Del = -1;
		Now_Rpt = -1;
		Mix_Rpt = -1;
	}
	void Update(Pu1Recx Rec, Pux_Dev Pux)
	{
		Now_Val = Rec.NowValue;
		if (Running)
		{
			if (mExStep == 1)
			{
				if (InBounds(Now_Val, Cfg_AboveEnb, Cfg_AboveVal, Cfg_BelowEnb, Cfg_BelowVal))
				{
					// mMilOk of 0 means no hold is in progress, so a hold must be continuous.
					if (mMilOk == 0)
					{
						OnExerEvent(true, true);
						mMilOk = System.currentTimeMillis();
					}
					mSecOk = (System.currentTimeMillis() - mMilOk) / 1000; // whole secs held
					if (mSecOk >= Cfg_KeepTime)
					{
						mMilOk = 0;
						mSecOk = 0.0f;
						mExDelTime = System.currentTimeMillis();
						mExStep = OnHoldTimeReach(this, Rec, ++Now_Rpt, Cfg_Rpt, Cfg_Del, "PUL");
					}
				}
				else
				{
					mMilOk = 0;
					mSecOk = 0.0f;
				}
			}
			if (mExStep == 2 && System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000)
				mExStep = 1;
		}
	}
	// Each enabled bound is inclusive; with none enabled any value is in.
	static boolean InBounds(float Val, boolean AboveEnb, int AboveVal, boolean BelowEnb, int BelowVal)
	{
		return (!AboveEnb || Val >= AboveVal) && (!BelowEnb || Val <= BelowVal);
	}
	// A hold has lasted Cfg_KeepTime and Now_Rpt counts it. The last repeat stops the exercise (Stop
	// saves it when logging); otherwise a pause of Cfg_Del seconds, or none, comes before the next
	// hold. Returns the next step: 0 - None, 1 - Run, 2 - Del (the codes of Pu2E1Step/Pu2E2Step).
	static int OnHoldTimeReach(ADocx Doc, ARecx Rec, int Now_Rpt, int Cfg_Rpt, int Cfg_Del, String DvtName)
	{
		Doc.OnExerEvent(true, false);
		if (Now_Rpt >= Cfg_Rpt) // No more Exer cycles to do?
		{
			Doc.Stop(Rec);
			AToast.Show(DvtName + " Channel" + (Rec.mChannel + 1) + " completed");
			return 0;
		}
		return Cfg_Del > 0 ? 2 : 1;
	}
}
