/*
 * Tracks a samples-per-second rate from TotalSamples over a caller-given duration, keeping a raw
 * (hard) and a smoothed (soft) figure. It also converts between sample counts and seconds with
 * either figure.
 */
package com.symeren.rel4dmt_pri;

abstract class ARecxBase {

	float _HardDps=1, _SoftDps=1;

	float _TimeToData_Hard=0,_TimeToData_Soft=0;
	float _DataToTime_Hard=0,_DataToTime_Soft=0;

	abstract long TotalSamples();
	abstract float TotalSeconds();
	abstract boolean IsRunning();

	void UpdateDpsInner(float Seconds)
		{
		if(IsRunning())
			{
			_HardDps=Math.max(1,((float)TotalSamples())/Seconds);
			// While running, the soft rate moves a quarter of the way toward the hard rate on each
			// update: soft 100 and hard 200 give 125. When stopped, it snaps to the hard rate.
			_SoftDps=Math.max(1,_SoftDps*.75f + _HardDps*.25f);
			}
		else
			{
			_HardDps=Math.max(1,((float)TotalSamples())/Seconds);
			_SoftDps=_HardDps;
			}
		_TimeToData_Hard=_HardDps;
		_TimeToData_Soft=_SoftDps;
		_DataToTime_Hard=1/_HardDps;
		_DataToTime_Soft=1/_SoftDps;
		}

	float SoftDps() {return _SoftDps;}
	float HardDps() {return _HardDps;}
	float DataToTime(float Data) {return _DataToTime_Soft*Data;}
	float DataToTime(float Data,boolean Hard) {return (Hard ? _DataToTime_Hard : _DataToTime_Soft)*Data;}
	float TimeToData(float Secs) {return _TimeToData_Soft*Secs;}
	float TimeToData(float Secs,boolean Hard) {return (Hard ? _TimeToData_Hard : _TimeToData_Soft)*Secs;}

	}
