/*
 * Holds app-wide static state: mode constants and the current mode, the build-dependent pane count
 * and module names, and EMG muscle tables. Mode predicates compare against mMode, and
 * OnPriModChange pushes the current PriMod into every Pu2 record of the live AViewIdex. Packed
 * part specs are decoded into readable labels. DrawUserInfo caches the user's name, gender and
 * birth-based age and the user path, and draws them as three centred lines.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Calendar;

class AIdex {
	static boolean mRangeMode                   = true;
	static boolean mTimeSyncEnable              = true;
	final static TS mAppTs                      = new TS();
	final static String LocGask                 = "Window";
	final static String LocFrag                 = "Program";
	/**
	 * The pane count and module names follow the build flag: that build merges A2P and PUL into
	 * one entry, giving three names instead of four.
	 */
	final static int NumPanes                   = Config.__IdexBuild ? 3 : 2;
	final static String[] ModTypeNames         = Config.__IdexBuild ? new String[]{"2EM", "ROM", "A2P/PUL"} : new String[]{"2EM", "ROM", "A2P", "PUL"};
	final static int Mgmt                       = 0;
	final static int Test                       = 1;
	final static int Anal                       = 2;
	final static int Exer                       = 3;
	final static int Emgx                       = 4;
	/**
	 * In IdexBuild, an entry equal to 1 makes IsPuxTypePul true for that index.
	 */
	final static int[] PuxTypes                 = new int[16];
	final static String[] EmgPartGroups         = {"Neck", "Shoulders", "Trunk", "The upper arm", "Forearm", "Pelvis", "Thigh", "The lower leg"};
	/**
	 * Rows run parallel to EmgPartGroups: row i lists the muscles of group i, as indexed by
	 * GetEmgPartDesc.
	 */
	final static String[][] EmgPartNames        = { { "(F) Stemocleidomastoid", "(B) Upper trapezius" }, { "(F) Middle deltoid", "(F) Anterior deltoid", "(B) Middle trapezius", "(B) Lower trapezius" }, { "(F) Penctoralis major (stemal head)", "(F) Rectus abdorminus", "(B) Teres Major" }, { "(F) Biceps brachii (long head)", "(B) Triceps brachii (long head)" }, { "(F) Brachioradialis", "(F) Flexor digitorum superficialis", "(B) Brachioradialis" },
			{ "(B) Gluteus maximus" }, { "(F) Graciis", "(F) Sartorius", "(F) Rectus femoris", "(B) Biceps femonis", "(B) Adductor magnus" }, { "(F) Tibialis anterior", "(B) Gastrocnemius (medial head)", "(B) Gastrocnemius (lateral head)" }
	};

	static boolean mLogging;
	static boolean mSaving;

	static long   mAppStartMs;
	static int    mAppKey;
	static float  mAppElapsedS;
	static int    mMode;
	static int    PriMod;

	static int    PriNch          = 1;
	static int    mTestDelay1     = 0;
	static int    mTestDelay1Ms;
	static boolean mTestDelay1Notified;
	static boolean mRunning;

	static boolean IsPuxTypePul(int D) {
		// Outside IdexBuild, D is ignored and only PriMod == Exer decides. Inside it, an
		// out-of-range D gives false instead of throwing.
		return !Config.IdexBuild ? PriMod == Exer : D >= 0 && D < PuxTypes.length && PuxTypes[D] == 1;
	}

	static boolean IsMode(int Mode1) {
		return mMode == Mode1;
	}

	static boolean IsModeOfAny(int Mode1) {
		return mMode == Mode1;
	}

	static boolean IsModeOfAny(int Mode1, int Mode2) {
		return mMode == Mode1 || mMode == Mode2;
	}

	static boolean IsModeOfAny(int Mode1, int Mode2, int Mode3) {
		return mMode == Mode1 || mMode == Mode2 || mMode == Mode3;
	}

	static boolean IsModeOfAny(int Mode1, int Mode2, int Mode3, int Mode4) {
		return mMode == Mode1 || mMode == Mode2 || mMode == Mode3 || mMode == Mode4;
	}

	/**
	 * Outside IdexBuild, this writes "Pu2TestMode" as 1 when PriMod is Exer and 0 otherwise into
	 * each non-null record. It does nothing when there is no view or no record array.
	 */
	static void OnPriModChange() {
		if (!Config.IdexBuild) {
			if (AViewIdex.This != null && AViewIdex.This.mPu2Recs != null) {
				for (int iRec = 0; iRec < AViewIdex.This.mPu2Recs.length; ++iRec) {
					if (AViewIdex.This.mPu2Recs[iRec] != null) {
						AViewIdex.This.mPu2Recs[iRec].PutXpVal("Pu2TestMode", (PriMod == Exer ? 1 : 0));
					}
				}
			}
		}
	}

	// PartSpec is packed as GGPPSS: group (1-based), part (1-based), side (1 = L, 2 = R, 0 = none)
	static String GetEmgPartDesc(int PartSpec, String Default) {
		// Zero returns Default unchanged. Example: 20302 gives group 1, part 2, side 1, so the
		// label is "(B) Middle trapezius (R)". A side field of 0 adds no suffix, and out-of-range
		// fields throw.
		if (PartSpec != 0) {
			int iRgroup = PartSpec / 10000 - 1;
			int iPart = PartSpec % 10000 / 100 - 1;
			int iSide = PartSpec % 100 - 1;
			String Desc = EmgPartNames[iRgroup][iPart];
			if (iSide >= 0) {
				Desc += (iSide == 0 ? " (L)" : " (R)");
			}
			Default = Desc;
		}
		return Default;
	}

	static String GetMonPartDesc(int PartSpec, String Default) {
		// Uses the same packing as GetEmgPartDesc, but the first field picks a pivot and the
		// second a joint from the MonRecx tables, producing "joint:pivot".
		if (PartSpec != 0) {
			int iPivot = PartSpec / 10000 - 1;
			int iPart = PartSpec % 10000 / 100 - 1;
			int iSide = PartSpec % 100 - 1;
			String Desc = MonRecx.JointNames[iPart] + ":" + MonRecx.PivotNames[iPivot];
			if (iSide >= 0) {
				Desc += (iSide == 0 ? " (L)" : " (R)");
			}
			Default = Desc;
		}
		return Default;
	}

	/**
	 * These fields cache the last-seen user values and the strings built from them, so the caption
	 * is rebuilt only when they change.
	 */
	private static String UserNamePrv, UserBirthPrv;

	private static int UserGenderPrv;

	private static String UserString, UserPathPrv, UserPath1, UserPath2;

	static void DrawUserInfo(Canvas c, Paint p, int l, int r, int t, int b, int InfoColor) {
		// With no user info, clearing UserString suppresses the name line.
		if (ADocx.UserInfo == null) {
			UserNamePrv = UserBirthPrv = UserString = null;
		}
		else {
			// Any exception is swallowed, for example a birth value with no '-', which makes
			// substring throw. Because the cached fields were already updated, the caption stays
			// as far as it got (possibly the name alone) until the values change.
			try {
				String UserName = Utils.JsonGetString(ADocx.UserInfo, "Name");
				String UserBirth = Utils.JsonGetString(ADocx.UserInfo, "Date of Birth");
				int UserGender = Utils.JsonGetI32(ADocx.UserInfo, "Gender", 0);
				if (UserName != UserNamePrv || UserBirth != UserBirthPrv || UserGender != UserGenderPrv) {
					UserNamePrv = UserName;
					UserBirthPrv = UserBirth;
					UserGenderPrv = UserGender;
					String GenStr;
					UserString = UserName;

					// Gender codes 1, 2 and 3 map to M, F and *; any other code shows "?".
					GenStr = UserGender == 1 ? "M" : UserGender == 2 ? "F" : UserGender == 3 ? "*" : "?";
					if (UserBirth == null || UserBirth.length() == 0) {
						UserString += " (" + GenStr + ")";
					}
					else {
						Calendar cal = Calendar.getInstance();
						int NowY = cal.get(Calendar.YEAR);
						int BirthY = Integer.parseInt(UserBirth.substring(0, UserBirth.indexOf('-')));
						// The birth year counts as 1, so a year difference of 30 gives 31, shown
						// as "Name (F.31)".
						int AgeKr = NowY - BirthY + 1;
						UserString += " (" + GenStr + "." + AgeKr + ")";
					}
				}
			} catch (Exception e) {
			}
		}
		int w = r - l;
		int h = b - t;
		// The title size is capped by width/18 and 40% of the height. Path lines are capped at
		// 27.5% of the height and never exceed the title. The whole block is centred vertically.
		// Example: w=360 and h=100 give sizes 20 and 20, a gap of 2.5, a total of 65, and Text1Y =
		// t+17.5, Text2Y = t+40.
		float Text1S = Math.min((w / 18.0f), h * 0.40f);
		float Text2S = Math.min(Text1S, h * 0.275f);
		float TextGap = Math.max(1.0f, h * 0.025f);
		float TextAllH = Text1S + TextGap + Text2S + TextGap + Text2S;
		float Text1Y = t + (h - TextAllH) * 0.5f;
		float Text2Y = Text1Y + Text1S + TextGap;
		float x = (l + r) * 0.5f;

		if (UserString != null) {
			p.setTextSize(Text1S);
			p.setColor(InfoColor);
			Utils.DrawTextSingle(c, x, Text1Y, 1, UserString, p);
		}

		if (ADocx.UserPath != null) {
			if (UserPathPrv != ADocx.UserPath) {
				UserPathPrv = ADocx.UserPath;
				// The path is split at the first '_', with the underscore kept on the first line.
				// With no '_', the first line is empty and the whole path goes on the second.
				int UnderBar = UserPathPrv.indexOf('_');
				UserPath1 = UserPathPrv.substring(0, UnderBar + 1);
				UserPath2 = UserPathPrv.substring(UnderBar + 1);
			}
			p.setTextSize(Text2S);
			p.setColor(InfoColor);
			float f = t + h * 0.75f;
			Utils.DrawTextSingle(c, x, Text2Y, 1, UserPath1, p);
			Utils.DrawTextSingle(c, x, Text2Y + Text2S + TextGap, 1, UserPath2, p);
		}
	}

}
