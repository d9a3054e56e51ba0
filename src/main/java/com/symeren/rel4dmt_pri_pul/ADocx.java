/*
 * Holds device and document type codes, global EMG test state, and helpers that build paths under
 * a root folder in external storage, which depends on the build. Instances carry per-recording
 * state: type, config, key, time base, file name and running flags. Start and Stop are driven with
 * an ARecx, and GetSibilingDocIndex locates the document among the matching record's documents.
 */
package com.symeren.rel4dmt_pri_pul;

import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

class ADocx
{
	// DocType
	static final int DvtEmg = 0;
	static final int DvtMon = 1;
	static final int DvtPu2 = 2;
	// Dev
	static final int DevEmg = 0;
	static final int DevMon = 1;
	static final int DevPu1 = 2;
	static final int DevPu2 = 3;
	static final int DevNfo = 4;

	static final int IddMon_0 = 0;
	static final int IddEmg_0 = 256;
	static final int IddPu1_0 = 256 + 512;
	static final int IddPu2_0 = 256 + 512;

	static boolean IdexMode;
	static int EmgTestAppKey;
	static int EmgTestRandomStartS;
	static boolean EmgTestStartNotified;
	static long EmgTestStartNotifyMs;

	static String UserPath;

	static JSONObject UserInfo;

	static int mKeyGen = 0;

	// Classes 0 and 1 swap; all higher classes map to 2
	static int IddClassToDvt(int DClass)
	{
	  return DClass < 2 ? (DClass ^ 1) : 2;
	}
	/**
	 * Same swap as IddClassToDvt for 0 and 1, but class 2 and above pass through, e.g. 3 stays 3.
	 */
	static int IddClassToDev(int DClass)
	{
	  return DClass < 2 ? (DClass ^ 1) : DClass;
	}

	static final float Bounds_Min = 0.0f, Bounds_Max = 2147483648.0f;

	/**
	 * Flags are tested in order: the idex build first, then fixed modes 0 to 3, then __PrivHeal,
	 * then the default; a __PriModFix above 3 falls through to the later checks.
	 */
	static String RootPath()
	{
		if(Config.__IdexBuild)
		{
			// 联合版本路径
			return "4D-MT";
		}
		else if(Config.__PriModFix >= 0)
		{
			// 固定模式版本路径
			if(Config.__PriModFix == 0)
			{
				return "4D-MT-P-2EM";
			}
			if(Config.__PriModFix == 1)
			{
				return "4D-MT-P-ROM";
			}
			if(Config.__PriModFix == 2)
			{
				return "4D-MT-P-A2P";
			}
			if(Config.__PriModFix == 3)
			{
				return "4D-MT-P-PUL";
			}
		}
		if(Config.__PrivHeal)
		{
			return "HNX_ROM";
		}
		return "4D-MT-P";
	}

	static File GetSaveDirectory()
	{
		File externalDir = Environment.getExternalStorageDirectory();
		File targetDir = new File(externalDir, RootPath());
		return targetDir;
	}
	/**
	 * Returns null until UserPath is set, as GetUserFile does, so callers must check.
	 */
	static File GetUserDirectory()
	{
		if(UserPath == null)
		{
			return null;
		}
		File ExternalDir = Environment.getExternalStorageDirectory();
		File targetDir = new File(ExternalDir, RootPath() + "/" + UserPath);
		return targetDir;
	}

	static File GetSaveFile(String Name)
	{
		File ExternalDir = Environment.getExternalStorageDirectory();
		File TargetDir = new File(ExternalDir, RootPath() + "/" + Name);
		return TargetDir;
	}
	static File GetUserFile(String Name)
	{
		if(UserPath == null)
		{
			return null;
		}
		File ExternalDir = Environment.getExternalStorageDirectory();
		File targetDir = new File(ExternalDir, RootPath() + "/" + UserPath + "/" + Name);
		return targetDir;
	}

	/**
	 * The format is yyMMdd_HHmmss_dev_mode_key_ch, with the key as four hex digits in the default
	 * time zone, e.g. Dev 3, Mode 1, Key 0x1a, Ch 2 ends "_pu2_exe1_001a_02". An unknown Dev 7
	 * gives "007", and Mode 5 gives "exe5".
	 */
	static String GetDevSavePrefix(int Dev, int Mode, int Key, long Millis, int Ch)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Millis);
		int dateY = cal.get(Calendar.YEAR);
		int dateM = cal.get(Calendar.MONTH) + 1;
		int dateD = cal.get(Calendar.DAY_OF_MONTH);
		int timeH = cal.get(Calendar.HOUR_OF_DAY);
		int timeM = cal.get(Calendar.MINUTE);
		int timeS = cal.get(Calendar.SECOND);
		final Locale Loc = Locale.getDefault();
		String DevStr;
		switch(Dev)
		{
			case DevEmg: DevStr = "emg"; break;
			case DevMon: DevStr = "mon"; break;
			case DevPu1: DevStr = "pu1"; break;
			case DevPu2: DevStr = "pu2"; break;
			case DevNfo: DevStr = "nfo"; break;
			default: DevStr = String.format(Loc, "%03d", Dev);
		}
		String ModeStr;
		switch(Mode)
		{
			case 0:
				ModeStr = "test"; break;
			case 1:
				ModeStr = "exe1"; break;
			case 2:
				ModeStr = "exe2"; break;
			default: ModeStr = String.format(Loc, "exe%d", Mode);
		}
		String Prefix = String.format(Loc, "%02d%02d%02d_%02d%02d%02d_%s_%s_%04x_%02d", dateY-2000, dateM, dateD, timeH, timeM, timeS, DevStr, ModeStr,Key,Ch);
		return Prefix;
	}

	/**
	 * Mode 4 draws the random start delay with bounds 5 and 10, other modes with 3 and 7; the
	 * notified flag and time are reset for the new test.
	 */
	static void EmgTestStart(int AppKey)
	{
		ADocx.EmgTestAppKey = AppKey;
		if(AIdex.IsMode(4))
		{
			ADocx.EmgTestRandomStartS = Utils.Random(5, 10);
		}
		else
		{
			ADocx.EmgTestRandomStartS = Utils.Random(3, 7);
		}
		ADocx.EmgTestStartNotified = false;
		ADocx.EmgTestStartNotifyMs = 0;
	}


	/**
	 * Values up to 20 shift by 20 × Scale; larger ones scale. E.g. Scale 0.5 maps 10 to 20 and 40
	 * to 60, and Scale -0.5 maps 10 to 0 and 40 to about 26.7.
	 */
	static float ScaleValue(float Value, float Scale)
	{
		if(Scale < 0)
		{
			float ScaleStart = 20;
			return Value <= ScaleStart ? Value + ScaleStart * Scale : Value / (1 - Scale);
		}
		else
		{
			float ScaleStart = 20;
			return Value <= ScaleStart ? Value + ScaleStart * Scale : Value * (1 + Scale);
		}
	}

	ADocx(int _DocType, AConfData Conf, int Key)
	{
		mDocType = _DocType;
		AppConf = Conf;
		AppKey = Key;
	}

	final int mDocType;
	int AppKey;

	AConfData AppConf;

	final TS DocTs = new TS();

	String Filename;

	long AppStartMs;
	boolean ExerTrigger;

	final float[] UnityCamMods = new float[] { 0, 0, 1 };

	/**
	 * Uses the app-wide clock when time sync is on, otherwise the document's own.
	 */
	TS RefTs()
	{
		return AIdex.mTimeSyncEnable ? AIdex.mAppTs : DocTs;
	}

	/**
	 * Returns 0 both when there is no matching record and when this document isn't found, the same
	 * as for the first slot.
	 */
	int GetSibilingDocIndex()
	{
		if(mMatchingRec == null || mMatchingRec.mMatchingDocs == null)
		{
			return 0;
		}
		int NumSibiling = mMatchingRec.mMatchingDocs.length;
		for(int i = 0;i < NumSibiling;i++)
		{
			if(mMatchingRec.mMatchingDocs[i] == this)
			{
				return i;
			}
		}
		return 0;
	}

	void OnExerEvent(boolean ForHigher, boolean Entering)
	{
		if(AppConf != null)
		{
			// mNotiVals slots 0 and 1 are entering and leaving on the higher side, 2 and 3 on the
			// lower; a vibration is passed as 250, or 0 when only sound is set.
			int nc = ForHigher ? AppConf.mNotiVals[Entering ? 0 : 1] : AppConf.mNotiVals[Entering ? 2 : 3];
			boolean Snd = (nc & AConfData.NotiSnd) != 0;
			boolean Vib = (nc & AConfData.NotiVib) != 0;
			if(Snd || Vib)
			{
				AppConf.mActivity.App_Notify(Snd, Vib ? 250 : 0);
			}
		}
	}


	protected boolean Running;
	protected boolean Logging;

	final boolean IsRunning()
	{
		return Running;
	}

	ARecx mMatchingRec;

	void Start(ARecx _Rec)
	{
		Filename = null;
		Running = true;
		// Logging is captured once at start, so later changes to AIdex.mLogging don't affect a
		// running document.
		Logging = AIdex.mLogging;
	}

	void Stop(ARecx _Rec)
	{
		// ExerTrigger is set only on the change from running to stopped, so a repeated Stop does
		// nothing.
		if(Running)
		{
			Running = false;
			ExerTrigger = true;
		}
	}

	void OnChangeRange()
	{

	}

	void LoadData(ARecx _Rec, String Name)
	{
		Filename = Name;
	}
}
