/*
 * Computes a samples-per-second rate from a subclass's sample count and a given number of seconds,
 * keeping a raw rate and a smoothed rate, and converts between seconds and sample counts with
 * either. The conversions return 0 until UpdateDpsInner has run once.
 */
package com.symeren.rel4dmt_pri_pul;

abstract class ARecxBase
{
	float         _HardDps = 1;
	float         _SoftDps = 1;
	float         _TimeToData_Hard = 0, _TimeToData_Soft = 0;
	float         _DataToTime_Hard = 0, _DataToTime_Soft = 0;

	abstract boolean IsRunning();
	abstract float TotalSeconds();
	abstract long TotalSamples();

	void UpdateDpsInner(float Seconds)
	{
		if(IsRunning())
		{
			_HardDps = Math.max(1, TotalSamples()/Seconds);
			// While running, the smoothed rate moves a quarter of the way toward the raw rate on
			// each call, e.g. 0.75*100 + 0.25*200 = 125. Both rates are floored at 1, so the
			// reciprocals below stay at most 1.
			_SoftDps = Math.max(1, (0.75f*_SoftDps) + (0.25f*_HardDps));
		}
		else
		{
			_HardDps = Math.max(1, TotalSamples()/Seconds);
			_SoftDps = _HardDps;
		}
		// updating
		_TimeToData_Hard = _HardDps;
		_TimeToData_Soft = _SoftDps;
		_DataToTime_Hard = 1/_HardDps;
		_DataToTime_Soft = 1/_SoftDps;
	}
	float SoftDps()
	{
		return _SoftDps;
	}
	float HardDps()
	{
		return _HardDps;
	}
	float DataToTime(float Data)
	{
		return _DataToTime_Soft*Data;
	}
	float DataToTime(float Data, boolean Hard)
	{
		return (Hard ? _DataToTime_Hard : _DataToTime_Soft)*Data;
	}
	float TimeToData(float Secs)
	{
		return _TimeToData_Soft*Secs;
	}
	float TimeToData(float Secs, boolean Hard)
	{
		return (Hard ? _TimeToData_Hard : _TimeToData_Soft)*Secs;
	}
}
