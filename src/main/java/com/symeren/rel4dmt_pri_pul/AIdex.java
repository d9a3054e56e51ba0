/*
 * Holds app-wide static state and helpers: a pane count and mode-name table fixed by the build
 * configuration, the current mode and tests against it, PriMod and its push into every loaded Pu2
 * record, text for encoded muscle and joint part numbers, and drawing of the user's name, gender,
 * age and path. All fields are static, so callers read and write mMode, PriMod and the flags
 * directly. DrawUserInfo keeps private caches between calls and rebuilds its strings only when the
 * user data held by ADocx changes reference.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Calendar;

////////////////////////////////////////////////////////////////////////

class AIdex
{
	static final int NumPanes = Config.__IdexBuild ? 3 : 2;

	static int
		PriNch = 1, PriMod;
		
	/**
	 * Indexed by D in IsPuxTypePul, where an entry of 1 marks that slot as a pul type and any
	 * other value does not.
	 */
	static final int[] PuxTypes = new int[16];

	/**
	 * When Config.IdexBuild is false, the answer depends only on whether PriMod is Exer, whatever
	 * D is; otherwise D outside 0..15 yields false.
	 */
	static boolean IsPuxTypePul(int D)
	{
		if (!Config.IdexBuild) return (PriMod == Exer);
		else if ((D >= 0) && (D < PuxTypes.length))  return (PuxTypes[D] == 1);
		else                                         return false;
	}
	
	////////////////////////////////////////////////////////////////////////
	
	static final int Mgmt = 0, Test = 1, Anal = 2, Exer = 3, Emgx = 4;
	static final String LocFrag = "Program", LocGask = "Window";
	
	static boolean mTimeSyncEnable = true, mRangeMode = true, mSaving, mRunning, mLogging;
	static int mMode;
	static int mTestDelay1 = 0, mTestDelay1Ms;
	static boolean mTestDelay1Notified;
	static int mAppKey;
	static long mAppStartMs;
	static float mAppElapsedS;
	static final TS mAppTs = new TS();
	
	static boolean IsMode(int Mode1)
	{
		return (mMode == Mode1);
	}
	static boolean IsModeOfAny(int Mode1)
	{
		// With a single mode, this gives the same answer as IsMode.
		return (mMode == Mode1);
	}
	static boolean IsModeOfAny(int Mode1, int Mode2)
	{
		return ((mMode == Mode1) || (mMode == Mode2));
	}
	static boolean IsModeOfAny(int Mode1, int Mode2, int Mode3)
	{
		return ((mMode == Mode1) || (mMode == Mode2) || (mMode == Mode3));
	}
	static boolean IsModeOfAny(int Mode1, int Mode2, int Mode3, int Mode4)
	{
		return ((mMode == Mode1) || (mMode == Mode2) || (mMode == Mode3) || (mMode == Mode4));
	}
	
	static final String[] ModTypeNames = Config.__IdexBuild ?
		new String[] { "2EM", "ROM", "A2P/PUL" } : new String[] { "2EM", "ROM", "A2P", "PUL" };

	/**
	 * Writes Pu2TestMode as 1 when PriMod is Exer and 0 otherwise into each non-null Pu2 record of
	 * the current AViewIdex, and does nothing in an IdexBuild or when no view or record array
	 * exists.
	 */
	static void OnPriModChange()
	{
		if (Config.IdexBuild) return;
		if ((AViewIdex.This == null) || (AViewIdex.This.mPu2Recs == null)) return;
		for (int iRec=0; iRec<AViewIdex.This.mPu2Recs.length; iRec++)
			if (AViewIdex.This.mPu2Recs[iRec] != null)
				AViewIdex.This.mPu2Recs[iRec].PutXpVal("Pu2TestMode", (PriMod == Exer) ? 1 : 0);
	}

	////////////////////////////////////////////////////////////////////////
	
	static final String[] EmgPartGroups = {"Neck", "Shoulders", "Trunk", "The upper arm", "Forearm", "Pelvis", "Thigh", "The lower leg"};
	static final String[][] EmgPartNames = {
		{"(F) Stemocleidomastoid", "(B) Upper trapezius"},
		{"(F) Middle deltoid", "(F) Anterior deltoid", "(B) Middle trapezius", "(B) Lower trapezius"},
		{"(F) Penctoralis major (stemal head)", "(F) Rectus abdorminus", "(B) Teres Major" },
		{"(F) Biceps brachii (long head)", "(B) Triceps brachii (long head)"},
		{"(F) Brachioradialis", "(F) Flexor digitorum superficialis", "(B) Brachioradialis"},
		{"(B) Gluteus maximus"},
		{"(F) Graciis", "(F) Sartorius", "(F) Rectus femoris", "(B) Biceps femonis", "(B) Adductor magnus"},
		{"(F) Tibialis anterior", "(B) Gastrocnemius (medial head)", "(B) Gastrocnemius (lateral head)" },
	};
	
	/**
	 * PartSpec packs group, part and side as GGPPSS-style decimal fields, each stored one higher
	 * than its index; for example 20302 gives group 1, part 2, side 1, producing "(B) Middle
	 * trapezius (R)". A side field of 00 adds no side suffix, and 0 returns Default unchanged.
	 */
	static String GetEmgPartDesc(int PartSpec, String Default)
	{
		if (PartSpec != 0)
		{
			int
				iGroup = (PartSpec / 10000) - 1,
				iPart  = (PartSpec % 10000) / 100 - 1,
				iSide  = (PartSpec % 100) - 1;
			String Desc = EmgPartNames[iGroup][iPart];
			if (iSide >= 0)
				Desc += ((iSide == 0) ? " (L)" : " (R)");
			Default = Desc;
		}
		return Default;
	}
	
	/**
	 * Uses the same decimal packing as GetEmgPartDesc, but the top field selects a pivot name and
	 * the middle one a joint name, joined as joint:pivot.
	 */
	static String GetMonPartDesc(int PartSpec, String Default)
	{
		if (PartSpec != 0)
		{
			int
				iPivot = (PartSpec / 10000) - 1,
				iPart  = (PartSpec % 10000) / 100 - 1,
				iSide  = (PartSpec % 100) - 1;
			String Desc = MonRecx.JointNames[iPart] + ":" + MonRecx.PivotNames[iPivot];
			if (iSide >= 0)
				Desc += ((iSide == 0) ? " (L)" : " (R)");
			Default = Desc;
		}
		return Default;
	}
	
	////////////////////////////////////////////////////////////////////////
	
	private static String UserNamePrv, UserBirthPrv;
	private static int UserGenderPrv;
	private static String UserString;
	private static String UserPathPrv, UserPath1, UserPath2;
	
	static void DrawUserInfo(Canvas c, Paint p, int l, int r, int t, int b, int InfoColor)
	{
		if (ADocx.UserInfo == null)
		{
			UserNamePrv = UserBirthPrv = UserString = null;
		}
		else try
		{
			String UserName   = Utils.JsonGetString(ADocx.UserInfo, "Name");
			String UserBirth  = Utils.JsonGetString(ADocx.UserInfo, "Date of Birth");
			int    UserGender = Utils.JsonGetI32   (ADocx.UserInfo, "Gender", 0);
			// Strings are compared by reference, so a new string object with the same text still
			// forces a rebuild.
			if ((UserName   != UserNamePrv) ||
			    (UserBirth  != UserBirthPrv) ||
			    (UserGender != UserGenderPrv))
			{
				UserNamePrv   = UserName;
				UserBirthPrv  = UserBirth;
				UserGenderPrv = UserGender;
				UserString = UserName;
				String GenStr = "?";
				if (UserGender == 1)                   GenStr = "M";
				else if (UserGender == 2)              GenStr = "F";
				else if (UserGender == 3)              GenStr = "*";
				if ((UserBirth != null) && (UserBirth.length() != 0))
				{
					Calendar cal = Calendar.getInstance();
					int NowY = cal.get(Calendar.YEAR);
					// The year is the text before the first '-'; a failure here is caught below,
					// after the cache fields and the bare name have already been set.
					int BirthY = Integer.parseInt(UserBirth.substring(0, UserBirth.indexOf('-')));
					// age counted with the birth year as year one
					int AgeKr = NowY - BirthY + 1;
					UserString += " (" + GenStr + "." + AgeKr + ")";
				}
				else
				{
					UserString += " (" + GenStr + ")";
				}
			}
		}
		catch (Exception e) { }
		
		// For example, with w=360 and h=100, Text1S=min(20,40)=20, Text2S=min(20,27.5)=20,
		// TextGap=2.5, TextAllH=65, so the block starts 17.5 below t and the path lines start 40
		// below t.
		int	w = r - l, h = b - t;
		float Text1S =             Math.min(w / 18.0f, h * 0.400f);
		float Text2S =             Math.min(Text1S,    h * 0.275f);
		float TextGap =            Math.max(1, h * 0.025f);
		float TextAllH = Text1S + TextGap + Text2S + TextGap + Text2S;
		float Text1Y = t +        (h - TextAllH) * 0.500f;
		float Text2Y = Text1Y + Text1S + TextGap;
		float x = (l + r) * 0.5f;
		
		if (UserString != null)
		{
			p.setTextSize(Text1S);
			p.setColor(InfoColor);
			Utils.DrawTextSingle(c, x, Text1Y, 1, UserString, p);
		}
		if (ADocx.UserPath != null)
		{
			if (UserPathPrv != ADocx.UserPath)
			{
				UserPathPrv = ADocx.UserPath;
				// The first piece keeps the underscore; without one, indexOf gives -1, so
				// UserPath1 is empty and UserPath2 is the whole path.
				int UnderBar = UserPathPrv.indexOf('_');
				UserPath1 = UserPathPrv.substring(0, UnderBar + 1);
				UserPath2 = UserPathPrv.substring(UnderBar + 1);
			}
			p.setTextSize(Text2S);
			p.setColor(InfoColor);
			float
				y  = t + h * 0.750f;
			Utils.DrawTextSingle(c, x, Text2Y,                      1, UserPath1, p);
			Utils.DrawTextSingle(c, x, Text2Y + Text2S + TextGap, 1, UserPath2, p);
		}
	}
	
	////////////////////////////////////////////////////////////////////////
}
