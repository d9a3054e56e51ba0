/*
 * Buffers a recording of single float samples in a fixed pool, locked on PoolBuf. Start clears the
 * device queue and the pool. Update then drains queued readings, clamps each to 0..400 and appends
 * it. Save writes the channel parameters, sampling period, calibration value and one sample per
 * line, and Load reads that layout back.
 */
package com.symeren.rel4dmt_pri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

class Pu1Recx extends ARecx {
	static final int       StdDps = 4;
	static final float     StdCps = 1.0f / StdDps;
	/**
	 * 360000 samples (10 × 36000), about 25 hours at the default 250 ms period; PoolCut is 72000,
	 * the number dropped at once when the pool fills.
	 */
	static final int       PoolCap = Math.max(10, StdDps) * 36000;
	static final int       PoolCut = PoolCap / 5;

	int     SamplingMs = 250;
	final float[]  PoolBuf = new float[ PoolCap ];
	int     PoolLen;
	float   CalValue;

	float   NowValue;
	boolean NewSample; // Enable when update new sample

	Pu1Recx (MainActivity _Activity, int _IndexInArray, ADocx[] _MatchingDocs) {
		super (_Activity, 2, _IndexInArray, _MatchingDocs);
		Reset();
	}

	/**
	 * Prefers the unit stored by Start under PuxUnitStr and falls back to the connected device
	 * when none is stored.
	 */
	String  UnitStr () {
		String  SavedUnitStr = GetXpString( "PuxUnitStr" );
		if ( Utils.IsNullOrEmpty( SavedUnitStr ) ) SavedUnitStr = ConnectedUnitStr ();
		return  SavedUnitStr;
	}

	String  ConnectedUnitStr () {
		Pux_Dev   Dev = (Pux_Dev) mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
		return ( Dev == null || Utils.IsNullOrEmpty( Dev.UnitText ) ) ? "\u339cHg" : Dev.UnitText;
	}

	@Override
	long  TotalSamples () {
		return PoolLen;
	}

	void	Load (String  Name) {
        File  InFile = ADocx.GetUserFile( Name );
        BufferedReader ir = null;
        try {
        	synchronized( PoolBuf ) {
            	assert (InFile != null);
                ir = new BufferedReader( new FileReader(InFile) );

                PoolLen = 0;
                for ( int  iLine = 0 ;; iLine++ ) {
                    String  Line = ir.readLine();
                    if ( Line == null )  break;
                    Line = Line.trim();

					if ( iLine == 0 ) {
						ImportParams( Line );
						TLog.i("Pu1.Channel = "+mChannel);
					} else if ( iLine == 1 ) {
						SamplingMs = Integer.parseInt( Line );
						TLog.i("Pu1.SamplingMs = "+SamplingMs);
					} else if ( iLine == 2 ) {
						CalValue = Float.parseFloat( Line );
						TLog.i("Pu1.CalValue = "+CalValue);
                    } else if (PoolLen < PoolCap) {
                        PoolBuf[PoolLen++] = Float.parseFloat(Line);
                    }
                }
                NowValue = PoolBuf[0];
            }
		} catch ( Exception  e ) {
    		TLog.logException(e);
		} finally {
    		Utils.ForceClose( ir );
		}
	}
	String  Save (int AppMode, int AppKey, long AppStartMs) {
        String  NamePrefix = ADocx.GetDevSavePrefix( 2, AppMode, AppKey, AppStartMs, mChannel );
        File  OutFile = ADocx.GetUserFile( NamePrefix + ".dat" );
        BufferedOutputStream  os = null;
        try {
            assert (OutFile != null);
            os = new BufferedOutputStream( new FileOutputStream(OutFile, false) );

            os.write( String.format( "%s\r\n", ExportParams() ).getBytes() );
            os.write( String.format( "%d\r\n", SamplingMs ).getBytes() );
            // Locale.US keeps the decimal point that Float.parseFloat expects in Load; values keep
            // two decimals.
            os.write( String.format( Locale.US, "%.2f\r\n", CalValue ).getBytes() );
			synchronized (PoolBuf) {
				for (int i = 0; i < PoolLen; i++) {
					float Val = PoolBuf[i];
					os.write(String.format(Locale.US, "%.2f\r\n", Val).getBytes());
				}
			}
			os.flush();

		} catch ( Exception  e ) {
			TLog.logException(e);
		} finally {
			Utils.ForceClose( os );
		}
		// The prefix is returned even when writing failed, so callers can name companion files
		// after it.
		return  NamePrefix;
	}
	
    void	Reset () {
		NowValue = 0f;
		synchronized (PoolBuf) {
			Arrays.fill(PoolBuf, 0);
			PoolLen = 0;
		}
	}
	
	@Override
	void  Start () {
		Base_Dev     _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
		// Readings queued before the start are discarded so they are not recorded.
		if ( _Dev != null ) _Dev.ClearQueue();
		Reset ();
		SamplingMs = 250;
		PutXpVal( "PuxUnitStr", ConnectedUnitStr () );
		super.Start();
	}
	
	void	Calibrate () {
		CalValue = NowValue;
	}
	
	boolean  Update (Pux_Dev  Pux) {
		NewSample = false;
		// Without a device, the first value takes a random walk of up to ±5 per call, kept within
		// 0..400.
		if ( Config.NoDevice && ( Pux != null ) ) {
			Pux.Values[0] += ( Math.random() * 10 - 5 );
			if ( Pux.Values[0] < 0 ) Pux.Values[0] = 0;        else
			if ( Pux.Values[0] > 400 ) Pux.Values[0] = 400;
		}
		int  NumProcessed = 0;
		if ( mRunning && ( Pux != null ) ) {
			// Size is checked outside the lock, so Pop may still return null, which ends the
			// drain.
			while ( Pux.AllValuesQueue.Size() > 0 ) {
                synchronized ( Pux.AllValuesQueue ) {
					float[] _Values = (float[]) Pux.AllValuesQueue.Pop();
					if ( _Values == null ) break;
					NowValue = _Values[0];
                }
				NowValue = Utils.ConstrainF( 0f, 400f, NowValue );
                synchronized (PoolBuf) {
                    // Trims before the last slot is used: at PoolLen 359999 it drops to 287999,
                    // the newest samples move to the front and the new one goes at 287999.
                    if (PoolLen + 1 >= PoolCap) {
                        PoolLen -= PoolCut;
						System.arraycopy(PoolBuf, PoolCut, PoolBuf, 0, PoolLen);
                    }
                    PoolBuf[PoolLen++] = NowValue;
                }
				NewSample = true;
				NumProcessed++;
			}
		}
		return NumProcessed > 0;
	}

}
