/*
 * Holds state for one recorded document and the static helpers that documents share. Those helpers
 * map device ids, build save paths under external storage from a root chosen by build flags,
 * format dated file-name prefixes, and keep the start state of a test. An instance goes through
 * Start and Stop, sends notifications on entry and exit events through its config, and finds its
 * position among its record's matching documents.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

class ADocx
{
	static final float Bounds_Min = 0;
	static final float Bounds_Max = Integer.MAX_VALUE;
	static boolean IdexMode;
	static JSONObject UserInfo;
	static String UserPath;

	final static int DevEmg = 0;
	final static int DevMon = 1;
	final static int DevPu1 = 2;
	final static int DevPu2 = 3;
	final static int DevNfo = 4;

	final static int DvtEmg = 0;
	final static int DvtMon = 1;
	final static int DvtPu2 = 2;

	final static int IddEmg_0 = 256;
	final static int IddMon_0 = 0;
	final static int IddPu1_0 = 768;
	final static int IddPu2_0 = 768;
	static boolean EmgTestStartNotified;
	static long EmgTestStartNotifyMs;
	static int EmgTestAppKey;
	static int EmgTestRandomStartS;

	static int IddClassToDev(int DClass)
	{
		// Classes below 2 swap 0 and 1; others pass through, so 0→1, 1→0 and 3→3.
		return DClass < 2 ? DClass ^ 1 : DClass;
	}

	static int IddClassToDvt(int DClass)
	{
		// Like IddClassToDev, except that every class from 2 upward maps to 2.
		return DClass < 2 ? DClass ^ 1 : 2;
	}

	/**
	 * The first matching build flag wins: the index build first, then a fixed mode from 0 to 3,
	 * then the health flag.
	 */
	static String RootPath()
	{
		if(Config.__IdexBuild)
			return("4D-MT");
		if(Config.__PriModFix >= 0)
		{
			if(Config.__PriModFix == 0)
				return("4D-MT-P-2EM");
			else if(Config.__PriModFix == 1)
				return("4D-MT-P-ROM");
			else if(Config.__PriModFix == 2)
				return("4D-MT-P-A2P");
			else if(Config.__PriModFix == 3)
				return("4D-MT-P-PUL");
		}
		return(Config.__PrivHeal? "HNX_ROM" : "4D-MT-P");
	}

	static File GetSaveDirectory()
	{
		return(new File(Environment.getExternalStorageDirectory(), RootPath()));
	}

	static File GetUserDirectory()
	{
		// These return null until UserPath is set.
		return UserPath == null? null : (new File(Environment.getExternalStorageDirectory(), RootPath() + "/" + UserPath));
	}

	static File GetSaveFile(String Name)
	{
		return(new File(Environment.getExternalStorageDirectory(), RootPath() + "/" + Name));
	}

	static File GetUserFile(String Name)
	{
		return UserPath == null? null : (new File(Environment.getExternalStorageDirectory(), RootPath() + "/" + UserPath + "/" + Name));
	}

	/**
	 * Builds "YYMMDD_HHMMSS_dev_mode_KKKK_CC" in local time, with two-digit year offsets from
	 * 2000. For example, Dev DevEmg, Mode 0, Key 0x1a and Ch 3 end in "_emg_test_001a_03". Unknown
	 * devices print as three digits and unknown modes as "exe" plus the number.
	 */
	static String GetDevSavePrefix(int Dev, int Mode, int Key, long Millis, int Ch)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Millis);
		int dateY = cal.get(Calendar.YEAR), dateM = cal.get(Calendar.MONTH) + 1, dateD = cal.get(Calendar.DATE);
		dateM += 0;
		int timeH = cal.get(Calendar.HOUR_OF_DAY), timeM = cal.get(Calendar.MINUTE);
		int timeS = cal.get(Calendar.SECOND);
		Locale Loc = Locale.getDefault();
		String DevStr = null;
		switch(Dev)
		{
			case DevEmg:
				DevStr = "emg";
				break;
			case DevMon:
				DevStr = "mon";
				break;
			case DevPu1:
				DevStr = "pu1";
				break;
			case DevPu2:
				DevStr = "pu2";
				break;
			case DevNfo:
				DevStr = "nfo";
				break;
			default:
				DevStr = String.format(Loc, "%03d", Dev);
				break;
		}

		String ModeStr = null;
		switch(Mode)
		{
			case 0:
				ModeStr = "test";
				break;
			case 1:
				ModeStr = "exe1";
				break;
			case 2:
				ModeStr = "exe2";
				break;
			default:
				ModeStr = String.format(Loc, "exe%d", Mode);
				break;
		}
		return String.format(Loc, "%02d%02d%02d_%02d%02d%02d_%s_%s_%04x_%02d", dateY - 2000, dateM, dateD, timeH, timeM, timeS, DevStr, ModeStr,
				Key, Ch);
	}

	/**
	 * This resets the notified flag and time, so a new test can notify again. The random start
	 * delay range is wider in Emgx mode.
	 */
	static void EmgTestStart(int AppKey)
	{
		EmgTestAppKey = AppKey;
		if(AIdex.IsMode(AIdex.Emgx))
			EmgTestRandomStartS = Utils.Random(5, 10);
		else
			EmgTestRandomStartS = Utils.Random(3, 7);
		EmgTestStartNotified = false;
		EmgTestStartNotifyMs = 0;
	}

	static float ScaleValue(float Value, float Amount)
	{
		// Values up to 20 shift linearly by Amount×20; larger ones scale by a factor. For example,
		// Value 40 with Amount 0.5 gives 60, and with Amount -0.5 gives 40/1.5 ≈ 26.7. Value 10
		// with Amount -0.5 gives 0.
		if(Amount < 0)
			return(Value <= 20? Value + Amount * 20 : Value / (1.0f - Amount));
		return(Value <= 20? Value + Amount * 20 : (1.0f + Amount) * Value);
	}

	AConfData AppConf;
	int AppKey;
	final TS DocTs = new TS();
	final float[] UnityCamMods = {0.0f, 0.0f, 1.0f};
	ARecx mMatchingRec;

	TS RefTs()
	{
		// When time sync is enabled, all documents share the app clock; otherwise each uses its
		// own.
		return AIdex.mTimeSyncEnable ? AIdex.mAppTs : DocTs;
	}

	/**
	 * Returns this document's position in its record's matching list. Both a missing list and a
	 * missing entry give 0, the same as the first position.
	 */
	int GetSibilingDocIndex()
	{
		if((mMatchingRec == null) || (mMatchingRec.mMatchingDocs == null))
			return 0;
		int NumSibiling = mMatchingRec.mMatchingDocs.length;
		for(int i = 0; i < NumSibiling; i++)
			if(mMatchingRec.mMatchingDocs[i] == this)
				return i;
		return 0;
	}

	static int mKeyGen = 0;

	protected boolean Running, Logging;
	final int mDocType;
	String Filename;
	long AppStartMs;
	boolean ExerTrigger;

	void Start(ARecx _Rec)
	{
		Filename = null;
		Running = true;
		// The logging flag is copied when the document starts, so later changes to the global flag
		// do not affect this run.
		Logging = AIdex.mLogging;
	}

	void Stop(ARecx _Rec)
	{
		// Only the first Stop after Start sets ExerTrigger.
		if(Running)
		{
			Running = false;
			ExerTrigger = true;
		}
	}

	void OnExerEvent(boolean ForHigher, boolean Entering)
	{
		if(AppConf == null)
			return;
		// Index 0 or 1 holds entering or leaving for the higher bound, and index 2 or 3 the same
		// for the lower bound. Each value is a bit mask of sound and vibration, and vibration asks
		// for 250.
		int nc = ForHigher ? AppConf.mNotiVals[Entering ? 0 : 1] : AppConf.mNotiVals[Entering ? 2 : 3];
		boolean Snd = (nc & AConfData.NotiSnd) != 0;
		boolean Vib = (nc & AConfData.NotiVib) != 0;
		if(Snd || Vib)
			AppConf.mActivity.App_Notify(Snd, Vib ? 250 : 0);
	}

	final boolean IsRunning()
	{
		return Running;
	}

	void OnChangeRange()
	{
	};

	void LoadData(ARecx _Rec, String Name)
	{
		Filename = Name;
	}

	ADocx(int _DocType, AConfData Conf, int Key)
	{
		mDocType = _DocType;
		AppConf = Conf;
		AppKey = Key;
	}
}
