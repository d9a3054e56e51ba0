/*
 * Holds state for a recorded document, together with static helpers for storage paths, file-name
 * prefixes and device-class mapping. Instances move through Start, Stop and LoadData, which set
 * the Running, Logging and Filename state. OnExerEvent turns AppConf notification flags into sound
 * or vibration. Static fields hold the current user and the EMG test start state shared by all
 * documents.
 */
package com.symeren.rel4dmt_pri;

import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

class ADocx
{


	static final int DvtEmg=0;
	static final int DvtMon=1;
	static final int DvtPu2=2;

	/**
	 * Classes below DevPu1 swap with XOR 1, so 0 maps to 1 and 1 maps to 0. Every other class maps
	 * to DvtPu2.
	 */
	static int IddClassToDvt(int DClass){return DClass<DevPu1 ? DClass^1:DvtPu2;}
	static int IddClassToDev(int DClass){return DClass<DevPu1?DClass^1:DClass;}


	static String UserPath;
	static JSONObject UserInfo;
	static int mKeyGen = 0;
	static boolean IdexMode;
	static final int IddEmg_0 = 256;
	static final int IddMon_0 = 0;
	static final int IddPu1_0 = 768;
	static final int IddPu2_0 = 768;


	static final int DevEmg=0;
	static final int DevMon=1;
	static final int DevPu1=2;
	static final int DevPu2=3;
	static final int DevNfo=4;

	static final float Bounds_Min=0.0f;
	/**
	 * The float nearest to Integer.MAX_VALUE, used as an open upper bound.
	 */
	static final float Bounds_Max=Integer.MAX_VALUE;



	static int EmgTestAppKey;
	static int EmgTestRandomStartS;
	static boolean EmgTestStartNotified;
	static long EmgTestStartNotifyMs;



	/**
	 * Chooses the storage folder name from the build flags in Config.
	 */
	static String RootPath(){return Config.__IdexBuild?"4D-MT":Config.__PriModFix>=0?Config.__PriModFix==0?"4D-MT-P-2EM":Config.__PriModFix==1?"4D-MT-P-ROM":Config.__PriModFix==2?"4D-MT-P-A2P":Config.__PriModFix==3?"4D-MT-P-PUL":Config.__PrivHeal?"HNX_ROM":"4D-MT-P":Config.__PrivHeal?"HNX_ROM":"4D-MT-P";}
	static File GetSaveDirectory(){ return new File(Environment.getExternalStorageDirectory(),RootPath()); }
	/**
	 * Both user helpers return null until UserPath is set.
	 */
	static File GetUserDirectory(){ return UserPath==null?null:new File(Environment.getExternalStorageDirectory(),RootPath()+"/"+UserPath); }
	static File GetSaveFile(String Name){ return new File(Environment.getExternalStorageDirectory(),RootPath()+"/"+Name); }
	static File GetUserFile(String Name){ return UserPath==null?null:new File(Environment.getExternalStorageDirectory(),RootPath()+"/"+UserPath+"/"+Name); }



	/**
	 * Builds yymmdd_hhmmss_dev_mode_key_ch, with the year counted from 2000, the key as four hex
	 * digits and the channel as two digits. Unknown devices become a three-digit number, and
	 * unknown modes become exe plus the number.
	 */
	static String GetDevSavePrefix(int Dev,int Mode,int Key,long Millis,int Ch)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Millis);
		final int IDAY2K=2000;
		int dateY = cal.get(Calendar.YEAR);
		int dateM = cal.get(Calendar.MONTH) + 1 + 0;
		int dateD = cal.get(Calendar.DATE);
		int timeH = cal.get(Calendar.HOUR_OF_DAY);
		int timeM = cal.get(Calendar.MINUTE);
		int timeS = cal.get(Calendar.SECOND);
		Locale Loc = Locale.getDefault();

		String DevStr;
		switch(Dev)
		{
			case DevEmg: DevStr = "emg"; break;
			case DevMon: DevStr = "mon"; break;
			case DevPu1: DevStr = "pu1"; break;
			case DevPu2: DevStr = "pu2"; break;
			case DevNfo: DevStr = "nfo"; break;
			default:     DevStr = String.format(Loc, "%03d", Dev); break;
		}

		String ModeStr;
		switch(Mode)
		{
			case 0: ModeStr = "test"; break;
			case 1: ModeStr = "exe1"; break;
			case 2: ModeStr = "exe2"; break;
			default:ModeStr = String.format(Loc, "exe%d", Mode); break;
		}

		return String.format(Loc, "%02d%02d%02d_%02d%02d%02d_%s_%s_%04x_%02d", dateY - IDAY2K, dateM, dateD, timeH, timeM, timeS, DevStr, ModeStr, Key, Ch);
	}



	/**
	 * Picks a random start delay, 5 to 10 in mode 4 and 3 to 7 otherwise, and resets the
	 * notification state.
	 */
	static void EmgTestStart(int AppKey)
	{
		EmgTestAppKey = AppKey;
		if(AIdex.IsMode(4)){ EmgTestRandomStartS = Utils.Random(5, 10); }
		else{ EmgTestRandomStartS = Utils.Random(3, 7); }
		EmgTestStartNotified = false;
		EmgTestStartNotifyMs = 0L;
	}



	final int mDocType;
	String Filename;
	AConfData AppConf;
	int AppKey;
	long AppStartMs;
	final TS DocTs=new TS();
	final float[] UnityCamMods={0.0f, 0.0f, 1.0f};
	boolean ExerTrigger;
	protected boolean Running;
	protected  boolean Logging;

	ARecx mMatchingRec;



	/**
	 * Uses the shared app clock when time sync is on, and this document's own clock otherwise.
	 */
	TS RefTs(){
		return AIdex.mTimeSyncEnable ? AIdex.mAppTs:DocTs;
	}

	/**
	 * Returns 0 both when this document is first among its siblings and when it is not found at
	 * all.
	 */
	int GetSibilingDocIndex(){
		if(mMatchingRec!=null && mMatchingRec.mMatchingDocs!=null){
			int NumSibiling=mMatchingRec.mMatchingDocs.length;
			for(int i=0;i<NumSibiling;++i){ if(mMatchingRec.mMatchingDocs[i]==this){ return i; } }
		}
		return 0;
	}



	void OnExerEvent(boolean ForHigher, boolean Entering)
	{
		do
		{
			if(AppConf == null)break;
			// mNotiVals holds four flags: higher enter, higher leave, lower enter, lower leave.
			int nc = ForHigher ? AppConf.mNotiVals[Entering ? 0 : 1] :
					AppConf.mNotiVals[Entering ?2 : 3];
			boolean Snd = (nc & AConfData.NotiSnd) != 0;
			boolean Vib = (nc & AConfData.NotiVib) != 0;
			if(!Snd && !Vib)break;
			AppConf.mActivity.App_Notify(Snd, Vib ? 250L : 0L);
		}
		while(false);
	}



	/**
	 * Values at or below 20 are shifted by Amount times 20. Larger values are scaled by the ratio
	 * instead. For example, 50 with 0.25 gives 62.5, 50 with -0.25 gives 40, and 10 with 0.5 gives
	 * 20.
	 */
	static float ScaleValue(float Value,float Amount)
	{
		if (Amount < +0.000f) { return Value <= 20 ? Amount * 20 + Value : Value / (1.0f - Amount); }
		else { return Value <= 20 ? Amount * 20 + Value : Value * (1.0f + Amount); }
	}



	final boolean IsRunning(){return Running;}
	void Start(ARecx _Rec)
	{
		Filename=null;
		Running=true;
		Logging=AIdex.mLogging;
	}
	/**
	 * Does nothing unless running. Otherwise it sets ExerTrigger for the next exercise check.
	 */
	void Stop(ARecx _Rec)
	{
		if(!Running)return;
		Running=false;
		ExerTrigger=true;
	}
	void LoadData(ARecx _Rec,String Name)
	{
		Filename=Name;
	}
	void OnChangeRange(){}



	ADocx(int _DocType,AConfData Conf,int Key)
	{
		mDocType=_DocType;
		AppConf=Conf;
		AppKey=Key;
	}



}
