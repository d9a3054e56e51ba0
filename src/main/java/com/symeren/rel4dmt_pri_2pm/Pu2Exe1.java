package com.symeren.rel4dmt_pri_2pm;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Balance exercise on a two-sensor recording (Pu2Recx). Lt-Rt must stay between Cfg_RlxThr and
 * Cfg_StrThr (both exclusive) for Cfg_KeepTime seconds of samples, Cfg_Rpt times, with a Cfg_Del
 * second pause between repetitions.
 */
class Pu2Exe1 extends ADocx
{
	int					mDragCmd				= -1;			// The drag command currently being processed.
	int					Cfg_Scl					= 200;
	int					Cfg_Idx					= 2;			// Now_Val slot on the top button: 2 or 3
	int					Cfg_StrThr				= 20;			// "Less than"
	int					Cfg_RlxThr				= -20;			// "Greater than"
	int					Cfg_KeepTime			= 10;
	int					Cfg_Rpt					= 1;
	int					Cfg_Del					= 1;
	// Lt, Rt, Lt-Rt, Lt+Rt as the view labels them (the recording holds the sum before the
	// difference).
	final float			Now_Val[]				= new float [ 4 ];
	int					Now_Rpt;
	int					Mix_Rpt					= -1;

	int					mExStep;						// Pu2E1Step
	int					mExeNumOk;						// In-zone samples in a row
	int					mExeHldOk;						// Whole seconds they last
	long				mExDelTime;
	int					CrawlRaw;						// Next recording sample to check

	Pu2Exe1(AConfData Conf, int Key)
	{
		super(1, Conf, Key);
	}
	void Save(String Name)
	{
		try
		{
			JSONObject J = new JSONObject();
			Utils.JsonPut(J, "Cfg_StrThr", Cfg_StrThr);
			Utils.JsonPut(J, "Cfg_RlxThr", Cfg_RlxThr);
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
		mExStep = Pu2E1Step.Exe;
		mExDelTime = 0;
		mExeNumOk = 0;
		mExeHldOk = 0;
		AppStartMs = System.currentTimeMillis();
		Arrays.fill(Now_Val, 0.0f);
		Now_Rpt = 0;
		if (Rec.IsRunning() == false)
			Rec.Start();
		CrawlRaw = Rec.PoolLen;
	}
	@Override
	void Stop(ARecx _Rec)
	{
		super.Stop(_Rec);
		Pu2Recx Rec = (Pu2Recx)_Rec;
		mExStep = Pu2E1Step.Nul;
		if (Rec.IsRunning())
			Rec.Stop();
		if (Logging)
		{	// The .met settings file shares the recorder file's name prefix.
			String NamePrefix = Rec.Save(1, AppKey, AppStartMs);
			Save(NamePrefix + ".met");
		}
	}
	void From(Pu2Exe1 Other)
	{
		Cfg_Scl = Other.Cfg_Scl;
		Cfg_Idx = Other.Cfg_Idx;
		Cfg_StrThr = Other.Cfg_StrThr;
		Cfg_RlxThr = Other.Cfg_RlxThr;
		Cfg_KeepTime = Other.Cfg_KeepTime;
		System.arraycopy(Other.Now_Val, 0, Now_Val, 0, Now_Val.length);
		Cfg_Rpt = Other.Cfg_Rpt;
		Cfg_Del = Other.Cfg_Del;
		Now_Rpt = Other.Now_Rpt;
		Mix_Rpt = Other.Mix_Rpt;
	}
	void Invalidate()
	{
		Cfg_Scl = -1;
		Cfg_Idx = -1;
		Cfg_StrThr = -1;
		Cfg_RlxThr = -1;
		Cfg_KeepTime = -1;
		Arrays.fill(Now_Val, -1);
		Cfg_Rpt = -1;
		Cfg_Del = -1;
		Now_Rpt = -1;
		Mix_Rpt = -1;
	}
	void Update(Pu2Recx Rec, Pux_Dev Pux)
	{
		// Every sample pooled since the last call is checked, as EmgExer scans its new samples.
		synchronized (Rec.PoolBuf)
		{
			for (; CrawlRaw < Rec.PoolLen; CrawlRaw++)
			{
				final int P = CrawlRaw * Pu2Recx.NumValues;
				Now_Val[0] = Rec.PoolBuf[P];
				Now_Val[1] = Rec.PoolBuf[P + 1];
				Now_Val[2] = Rec.PoolBuf[P + 3];
				Now_Val[3] = Rec.PoolBuf[P + 2];
				if (Running && mExStep == Pu2E1Step.Exe)
				{
					if (Cfg_RlxThr < Now_Val[2] && Now_Val[2] < Cfg_StrThr)
					{
						if (mExeNumOk == 0)
							OnExerEvent(true, true);
						mExeNumOk++;
						mExeHldOk = mExeNumOk * Rec.SamplingMs / 1000;
						if (mExeHldOk >= Cfg_KeepTime)
						{
							mExeNumOk = 0;
							mExeHldOk = 0;
							mExDelTime = System.currentTimeMillis();
							mExStep = Pu1Exer.OnHoldTimeReach(this, Rec, ++Now_Rpt, Cfg_Rpt, Cfg_Del, "A2P");
						}
					}
					else
					{	// Any sample out of the zone restarts the hold.
						mExeNumOk = 0;
						mExeHldOk = 0;
					}
				}
			}
		}
		if (mExStep == Pu2E1Step.Del && System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000)
			mExStep = Pu2E1Step.Exe;
	}
}
