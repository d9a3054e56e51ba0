/*
 * Holds the app's static feature flags. Each double-underscore constant is fixed when the class
 * initializes, partly from substrings of the package name, and is copied into a non-final static
 * of the same name that code can change at runtime.
 */
package com.symeren.rel4dmt_pri_2pm;

//========================================================================

public class Config
{
	// App-specific Configs here

	//============================
	static final boolean __BlueLe = false;	// True to enable Le
	static final boolean __BlueToast = false;
	//============================

	static final boolean __NoDevice = false;
	static boolean NoDevice = __NoDevice;

	/**
	 * True only if the package name contains "_ide"; when it is true, PriModFix becomes -1.
	 */
	static final boolean __IdexBuild = (Config.class.getPackage().getName().contains("_ide"));
	static boolean IdexBuild = __IdexBuild;

	static final boolean __IdexSecure = false;
	static boolean IdexSecure = __IdexSecure;

	//============================
	// fixed module taken from the package name suffix
	static final int __PriModFix =
		!__IdexBuild && (Config.class.getPackage().getName().contains("_emg"))
			? 0
			: !__IdexBuild && (Config.class.getPackage().getName().contains("_rom"))
			? 1
			: !__IdexBuild && (Config.class.getPackage().getName().contains("_2pm"))
			? 2
			: !__IdexBuild && (Config.class.getPackage().getName().contains("_pul"))
			? 3
			: -1;
	/**
	 * For this package, which contains "_2pm" but none of the earlier substrings, the value is 2.
	 * It is -1 when no substring matches.
	 */
	static int PriModFix = __PriModFix;
	//============================

	//============================
	static final boolean __PrivHeal = Config.class.getPackage().getName().contains("heal");
	static boolean PrivHeal = __PrivHeal;
	static boolean PrivHealRomOnly = false;
	//============================

	//============================
	static boolean BlueToast = false;
	static boolean BlueLe = __BlueLe;

	/**
	 * Other classes check logging before every TLog call, so setting it false silences them.
	 */
	static boolean logging = true;
	static boolean staging = true;
	static boolean WifiMod = false;
	static boolean noLogo = true;
	//============================
};

//========================================================================
