/*
 * Drives a hold exercise on a recording. Start resets progress and starts the recorder. Update is
 * then called repeatedly with the number of newly read samples. It counts how many samples in a
 * row fall within the enabled bounds and turns that count into seconds. When the count reaches
 * Cfg_KeepTime, OnHoldTimeReach records a repetition and then either stops or rests for Cfg_Del
 * seconds. Stop halts the recorder and, when Logging is set, saves the recording plus a ".met"
 * JSON file of settings and progress. Update and OnHoldTimeReach share mExStep, mNumOk, mSecOk and
 * Now_Rpt.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

class EmgExer extends ADocx
{
	final static int _Cmd_UpGrp = 20230000;
	
	final static int _Cmd_LoAboveVal = 20330001;
	final static int _Cmd_LoBelowVal = 20330002;
	final static int _Cmd_LoKeepTime = 20330003;
	final static int _Cmd_LoRpt = 20330004;
	final static int _Cmd_LoDel = 20330005;
	final static int _Cmd_LoFlt = 20330006;
	final static int _Cmd_Start = 20330007;
	
	int mDragCmd = -1;
	int Cfg_Scl = 100;
	
	float Cfg_SclPre = Cfg_Scl;
	boolean Cfg_AboveEnb = true;
	/**
	 * Lower bound, used only when Cfg_AboveEnb is set: a sample below it breaks the hold.
	 */
	int Cfg_AboveVal = 20;
	/**
	 * Seconds of unbroken in-range samples needed for one repetition.
	 */
	int Cfg_KeepTime = 10;
	boolean Cfg_BelowEnb = true;
	/**
	 * Upper bound, used only when Cfg_BelowEnb is set: a sample above it breaks the hold.
	 */
	int Cfg_BelowVal = 50;
	float Now_Val = 0;
	int Cfg_Rpt = 1;
	/**
	 * Rest in whole seconds after each repetition except the last; 0 skips the rest.
	 */
	int Cfg_Del = 1;
	int Cfg_Flt;
	int Now_Rpt;
	
	int Mix_Rpt = -1;
	int mExStep;
	long mExDelTime;
	
	/**
	 * Length of the current run of accepted samples, with mSecOk holding that length in whole
	 * seconds.
	 */
	int mNumOk;
	int mSecOk;
	
	/**
	 * Overwrites the file with indented JSON. Any exception is swallowed, so a failed save reports
	 * nothing. The stream is closed in finally either way.
	 */
	void Save( String Name )
	{
		File OutFile = GetUserFile( Name );
		FileOutputStream os = null;
		
		try
		{
			JSONObject J = new JSONObject();
			Utils.JsonPut( J, "Cfg_AboveEnb", Cfg_AboveEnb );
			Utils.JsonPut( J, "Cfg_AboveVal", Cfg_AboveVal );
			Utils.JsonPut( J, "Cfg_BelowEnb", Cfg_BelowEnb );
			Utils.JsonPut( J, "Cfg_BelowVal", Cfg_BelowVal );
			Utils.JsonPut( J, "Cfg_KeepTime", Cfg_KeepTime );
			Utils.JsonPut( J, "Cfg_Rpt", Cfg_Rpt );
			Utils.JsonPut( J, "Cfg_Del", Cfg_Del );
			Utils.JsonPut( J, "Cfg_Flt", Cfg_Flt );
			Utils.JsonPut( J, "Now_Rpt", Now_Rpt );
			
			assert OutFile != null;
			os = new FileOutputStream( OutFile, false );
			os.write( J.toString( 1 ).getBytes() );
			os.flush();
		}
		catch ( Exception Exp )
		{
		}
		finally
		{
			Utils.ForceClose( os );
		}
	}
	@Override
	void Start( ARecx _Rec )
	{
		super.Start( _Rec );
		EmgRecx Rec = (EmgRecx)_Rec;
		
		// The step is set to Run and progress is zeroed before the recorder starts, so the first
		// Update begins from a clean count.
		ResetExerVars( true );
		
		AppStartMs = System.currentTimeMillis();
		
		if ( !Rec.IsRunning() )
		{
			Rec.Start();
		}
	}
	@Override
	void Stop( ARecx _Rec )
	{
		super.Stop( _Rec );
		EmgRecx Rec = (EmgRecx)_Rec;
		
		// Setting the step to Nul here matters because OnHoldTimeReach also calls Stop after the
		// last repetition.
		mExStep = EmgExStep.Nul;
		
		if ( Rec.IsRunning() )
		{
			Rec.Stop();
		}
		if ( Logging )
		{
			// The prefix returned by the recording save is reused, so the ".met" file sits beside
			// the recording.
			String NamePrefix = Rec.Save( 1, AppKey, AppStartMs );
			Save( NamePrefix + ".met" );
		}
	}
	EmgExer( AConfData Conf, int Key )
	{
		super( 1, Conf, Key );
		if ( IdexMode )
		{
			Cfg_Rpt = 1;
			Cfg_Del = 1;
		}else{
			Cfg_Rpt = 1;
			Cfg_Del = 1;
		}
	}
	EmgExer( EmgExer Other )
	{
		super( Other.mDocType, Other.AppConf, Other.AppKey );
		From( Other );
	}
	/**
	 * Copies settings and repetition progress but not the step, the rest timer or the hold
	 * counters.
	 */
	void From( EmgExer Other )
	{
		Cfg_Scl			= Other.Cfg_Scl;
		Cfg_SclPre		= Other.Cfg_SclPre;
		Cfg_AboveEnb	= Other.Cfg_AboveEnb;
		Cfg_KeepTime	= Other.Cfg_KeepTime;
		Cfg_AboveVal	= Other.Cfg_AboveVal;
		Cfg_BelowEnb	= Other.Cfg_BelowEnb;
		Cfg_BelowVal	= Other.Cfg_BelowVal;
		Now_Val			= Other.Now_Val;
		Cfg_Rpt			= Other.Cfg_Rpt;
		Cfg_Del			= Other.Cfg_Del;
		Cfg_Flt			= Other.Cfg_Flt;
		Now_Rpt			= Other.Now_Rpt;
		
		Mix_Rpt			= Other.Mix_Rpt;
	}
	void Invalidate()
	{
		Cfg_Scl = -1;
		Cfg_SclPre = -1;
		Cfg_AboveEnb = false;
		Cfg_AboveVal = -1;
		Cfg_KeepTime = -1;
		Cfg_BelowEnb = false;
		Cfg_BelowVal = -1;
		Now_Val = -1;
		Cfg_Rpt = -1;
		Cfg_Del = -1;
		Cfg_Flt = -1;
		Now_Rpt = -1;
		
		Mix_Rpt = -1;
	}
	
	/**
	 * Passing false idles the machine and clears the hold counters but keeps Now_Val and Now_Rpt.
	 */
	void ResetExerVars( boolean ForExercise )
	{
		if ( ForExercise ) mExStep = EmgExStep.Run;
		else mExStep = EmgExStep.Nul;
		mExDelTime = 0;
		
		mNumOk = 0;
		mSecOk = 0;
		
		if ( ForExercise )
		{
			Now_Val = 0;
			Now_Rpt = 0;
		}
	}
		
	/**
	 * Returns true only when the final repetition is done and the exercise has stopped. With
	 * Cfg_Rpt 3, the third hold makes Now_Rpt 3 and stops the exercise; earlier holds return false
	 * and move to Del, or stay in Run when Cfg_Del is 0.
	 */
	boolean OnHoldTimeReach( EmgRecx Rec )
	{
		boolean rst = true;
		OnExerEvent( true, false );
		
		mNumOk = 0;
		mSecOk = 0;
		
		Now_Rpt ++;
		if ( Now_Rpt >= Cfg_Rpt )
		{
			Stop( Rec );
			String DvtName = AIdex.ModTypeNames[0];
			AToast.Show( DvtName + " Channel" + ( Rec.mChannel + 1 ) + " completed" );
		}else{
			if ( Cfg_Del > 0 )
			{
				mExStep = EmgExStep.Del;
				mExDelTime = System.currentTimeMillis();
			}
			else
			{
				mExStep = EmgExStep.Run;
			}
			rst = false;
		}
		return rst;
	}
	void Update( EmgRecx Rec, float DeltaTime, int NumNewSamps )
	{
		if ( IsRunning() )
		{
			if ( mExStep == EmgExStep.Del )
			{
				long DeltaMs = System.currentTimeMillis() - mExDelTime;
				// With Cfg_Del 1, Run resumes once 1000 ms have passed. Samples that arrive during
				// the rest are never checked.
				if ( DeltaMs >= Cfg_Del * 1000 )
				{
					mExStep = EmgExStep.Run;
				}
			}
			else
			{
				// The lock is held so Dat_Read and the sample buffers stay fixed during the scan.
				synchronized ( Rec.Dat_Sync )
				{
					if ( NumNewSamps > 0 )
					{
						// Only the newest samples before Dat_Read are checked, and the range is
						// clamped at index 0. With Dat_Read 100 and 30 new samples, indices 70 to
						// 99 are checked.
						int NumCheck = Math.min( NumNewSamps, Rec.Dat_Read );
						int RangeBeg = Rec.Dat_Read - NumCheck;
						int RangeEnd = Rec.Dat_Read;
						for ( int i = RangeBeg; i < RangeEnd; i++ )
						{
							float Val;
							if ( Cfg_Flt == 0 ) // 滤波与非滤波下，Start和Hold的触发依据是不同的
								Val = Rec.GetOneRms( i );
							else
								Val = Rec.GetOneDat( i );
							
							boolean Ok = true;
							if ( Ok && Cfg_AboveEnb )
							{
								if ( Val < Cfg_AboveVal )
								{
									Ok = false;
								}
							}
							if ( Ok && Cfg_BelowEnb )
							{
								if ( Val > Cfg_BelowVal )
								{
									Ok = false;
								}
							}
							if ( Ok )
							{
								if ( mNumOk == 0 )
								{
									// The start event fires only on the first accepted sample of a
									// run.
									OnExerEvent( true, true );
								}
								mNumOk++;
								mSecOk = (int)Math.floor( Rec.DataToTime( mNumOk ) );
								if ( mSecOk >= Cfg_KeepTime )
								{
									// The scan ends once the exercise stops or a rest begins, so
									// the remaining samples in the batch don't count toward the
									// next repetition. With no rest, the scan goes on.
									if ( OnHoldTimeReach( Rec ) || mExStep == EmgExStep.Del )
										break;
								}
							}else{
								// Any rejected sample restarts the hold from zero.
								mNumOk = 0;
								mSecOk = 0;
							}
						}
					}
				}
			}
		}
	}
}
