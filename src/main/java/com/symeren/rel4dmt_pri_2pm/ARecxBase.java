/*
 * Keeps a samples-per-second rate for a recorder. Subclasses report total samples, seconds and
 * running state, and UpdateDpsInner turns these into a hard rate and a smoothed soft rate. It
 * caches both rates and their reciprocals, so the conversions between sample counts and seconds
 * are single multiplications.
 */
package com.symeren.rel4dmt_pri_2pm;

/**
* Recorder base class:
* tracks the data-per-second rate
*/
abstract class ARecxBase {
    abstract long TotalSamples();
    abstract float TotalSeconds();
    abstract boolean IsRunning();

    void UpdateDpsInner(float Seconds) {
        if (IsRunning()) {
            //Running: smooth the soft rate
            _HardDps = Math.max(1f, (float)TotalSamples() / Seconds);
            // Each call while running moves the soft rate a quarter of the way toward the hard
            // rate, e.g. soft 100 and hard 200 give 125.
            _SoftDps = Math.max(1f, (_SoftDps * 0.75f + _HardDps * 0.25f));
        } else {
            //Idle
            _HardDps = Math.max(1f, (float)TotalSamples() / Seconds);
            _SoftDps = _HardDps;
        }

        _TimeToData_Hard = _HardDps;
        _TimeToData_Soft = _SoftDps;
        _DataToTime_Hard = 1f / _HardDps;
        _DataToTime_Soft = 1f / _SoftDps;
    }

    float SoftDps() { return _SoftDps; }
    float HardDps() { return _HardDps; }

    float DataToTime(float Data) { return _DataToTime_Soft * Data; }
    float DataToTime(float Data, boolean Hard) { return (Hard ? _DataToTime_Hard : _DataToTime_Soft) * Data; }
    float TimeToData(float Secs) { return _TimeToData_Soft * Secs; }
    float TimeToData(float Secs, boolean Hard) { return (Hard ? _TimeToData_Hard : _TimeToData_Soft) * Secs; }

    float _HardDps = 1f, _SoftDps = 1f;
    float _TimeToData_Hard, _TimeToData_Soft;
    float _DataToTime_Hard, _DataToTime_Soft;
}
