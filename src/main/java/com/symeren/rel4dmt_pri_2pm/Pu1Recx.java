/*
 * Records one channel of readings. Update drains value arrays queued on a Pux_Dev, clamps the
 * first value of each to 0..400 and appends it to a fixed float pool. Save writes the exported
 * parameters, the sampling period, the calibration value and every pooled sample as text lines,
 * and Load reads the same layout back. PoolBuf is the lock for both PoolLen and the pool contents.
 * Start clears the device queue and the pool before the base start, so samples from an earlier run
 * are not mixed into a new one.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

class Pu1Recx extends ARecx {
	static final int StdDps = 4 ;
	static final float StdCps = 1f/StdDps ;
	/**
	 * Evaluates to 10 * 36000 = 360000 samples, ten hours at ten samples per second; the pool
	 * never grows past this.
	 */
	static final int PoolCap = Math.max(10, StdDps) * 60*60*10 ;
	/**
	 * 72000 samples, one fifth of the pool, dropped from the front each time the pool fills.
	 */
	static final int PoolCut = PoolCap / 5 ;
	
	int SamplingMs = 250 ; // Default 250 (4 Samples/s)
	
	int PoolLen ;
	final float[] PoolBuf = new float[PoolCap] ;
	
	float NowValue ;
	float CalValue ;
	
	boolean NewSample ;
	
	Pu1Recx(MainActivity _Activity, int _IndexInArray, ADocx[] _MatchingDocs) {
		super(_Activity, 2, _IndexInArray, _MatchingDocs) ;
		Reset() ;
	}
	
	/* package */ String UnitStr() {
		String SavedUnitStr = GetXpString("PuxUnitStr") ;
		if (Utils.IsNullOrEmpty(SavedUnitStr)) {
			SavedUnitStr = ConnectedUnitStr() ;
		}
		return SavedUnitStr ;
	}
	
	String ConnectedUnitStr() {
		Pux_Dev Dev = (Pux_Dev) mActivity.mExecutor.Dev_FromIdd(GetIdd(-1)) ;
		// Falls back to a fixed unit string when there is no device for the current Idd or when
		// its unit text is empty.
		return (Dev == null || Utils.IsNullOrEmpty(Dev.UnitText)) ? "\u339cHg" : Dev.UnitText ;
	}
	
	long TotalSamples() { return PoolLen ; }
	
	void Load(String Name) {
		File f = ADocx.GetUserFile(Name) ; BufferedReader ir = null ;
		try {
			synchronized(PoolBuf) {
				assert f != null ;
				ir = new BufferedReader(new FileReader(f)) ;
				// Lines are fixed by position: 0 parameters, 1 sampling ms, 2 calibration value,
				// then one sample per line. A parse error ends the read, but the samples read so
				// far stay counted in PoolLen.
				PoolLen = 0 ;
				for (int iLine = 0 ; ; ++iLine) {
					String Line = ir.readLine() ; if (Line == null) { break ; } ;
					Line = Line.trim() ;
					if (iLine == 0) {
						ImportParams(Line) ;
						TLog.i("Pu1.Channel = " + mChannel) ;
					} else if (iLine == 1) {
						SamplingMs = Integer.parseInt(Line) ;
						TLog.i("Pu1.SamplingMs = " + SamplingMs) ;
					} else if (iLine == 2) {
						CalValue = Float.parseFloat(Line) ;
						TLog.i("Pu1.CalValue = " + CalValue) ;
					} else {
						// Samples beyond the pool capacity are ignored
						if (PoolLen < PoolCap) {
							PoolBuf[PoolLen++] = Float.parseFloat(Line) ;
						}
					}
				}
				NowValue = PoolBuf[0] ;
			}
		} catch (Exception ex) {
			TLog.logException(ex) ;
		} finally { Utils.ForceClose(ir) ; }
	}
	
	String Save(int AppMode, int AppKey, long AppStartMs) {
		String NamePrefix = ADocx.GetDevSavePrefix(2, AppMode, AppKey, AppStartMs, mChannel) ;
		File f = ADocx.GetUserFile(NamePrefix + ".dat") ;
		BufferedOutputStream os = null ;
		try {
			assert f != null ;
			os = new BufferedOutputStream(new FileOutputStream(f, false)) ;
			os.write(String.format("%s\r\n", ExportParams()).getBytes()) ;
			os.write(String.format("%d\r\n", SamplingMs).getBytes()) ;
			// Locale.US keeps a dot as the decimal separator, so Float.parseFloat in Load can read
			// the values back.
			os.write(String.format(Locale.US, "%.2f\r\n", CalValue).getBytes()) ;
			synchronized(PoolBuf) {
				for (int i = 0 ; i < PoolLen ; ++i) {
					float Val = PoolBuf[i] ;
					os.write(String.format(Locale.US, "%.2f\r\n", Val).getBytes()) ;
				}
			}
			os.flush() ;
		} catch (Exception ex) {
			TLog.logException(ex) ;
		} finally { Utils.ForceClose(os) ; }
		// The prefix is returned even if writing failed, so the caller can still name its
		// companion files.
		return NamePrefix ;
	}
	
	void Reset() {
		NowValue = 0 ;
		synchronized(PoolBuf) {
			Arrays.fill(PoolBuf, 0) ;
			PoolLen = 0 ;
		}
	}
	
	void Start() {
		Base_Dev _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1)) ; if (_Dev != null) { _Dev.ClearQueue() ; }
		// The unit is stored at start, so UnitStr keeps reporting it after the device disconnects.
		Reset() ; SamplingMs = 250 ; PutXpVal("PuxUnitStr", ConnectedUnitStr()) ;
		super.Start() ;
	}
	
	void Calibrate() { CalValue = NowValue ; }
	
	/* package */ boolean Update(Pux_Dev Pux) {
		NewSample = false ;
		// Without a device, the value makes a random walk of up to ±5 per call, clamped to 0..400.
		if (Config.NoDevice && Pux != null) {
			Pux.Values[0] += (Math.random() * 10 - 5) ;
			if (Pux.Values[0] < 0) { Pux.Values[0] = 0 ; }
			else if (Pux.Values[0] > 400) { Pux.Values[0] = 400 ; };
		}
		int NumProcessed = 0 ;
		if (mRunning && Pux != null) {
			while (Pux.AllValuesQueue.Size() > 0) {
				synchronized(Pux.AllValuesQueue) {
					float[] _Values = (float[]) Pux.AllValuesQueue.Pop() ;
					// Another thread may empty the queue between Size and Pop; a null pop ends the
					// drain.
					if (_Values == null) { break ; }
					NowValue = _Values[0] ;
				}
				NowValue = Utils.ConstrainF(0, 400, NowValue) ;
				synchronized(PoolBuf) {
					// Trims before the append, e.g. PoolLen 359999: 360000 >= PoolCap, so 72000
					// samples are dropped, PoolLen becomes 287999, and the new value is written at
					// 287999.
					if (PoolLen + 1 >= PoolCap) {
						PoolLen -= PoolCut ;
						System.arraycopy(PoolBuf, PoolCut, PoolBuf, 0, PoolLen) ;
					}
					PoolBuf[PoolLen++] = NowValue ;
				}
				++NumProcessed ;
				NewSample = true ;
			}
		}
		return (NumProcessed > 0) ;
	}
}
