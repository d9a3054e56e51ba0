/*
 * Base for one device channel's record, holding its run flag, duration, part spec and extra
 * parameters in the JSON object mXParams. The constructor links every matching document back to
 * this record. ImportParams parses a comma-separated parameter string into mXParams and the
 * fields, and ExportParams writes the fields back and produces the same key=value form. Stop
 * freezes the app's elapsed time into mSeconds, and TotalSeconds reports live time only while both
 * the app and this record are running.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.util.Iterator;

import org.json.JSONObject;

abstract class ARecx extends ARecxBase {
	// Attributes

	static final String XpKey_TestEmgMode        = "EmgTestMode";
		static final String XpKey_TestMonAxis        = "TestMonAxis";
		static final String XpKey_TestMonCalMode     = "TestMonCalMode";
		static final String XpKey_TestMonInclChnl    = "TestMonInclChnl";
		static final String XpKey_TestMonInclVec1    = "TestMonInclVec1";
		static final String XpKey_TestMonInclVec2    = "TestMonInclVec2";
		static final String XpKey_TestDelay1Ms       = "TestDelay1Ms";
	static final String XpKey_Channel             = "Channel";
	static final String XpKey_Seconds             = "Seconds";
	static final String XpKey_PartSpec            = "PartSpec";
		static final String XpKey_DataMonAzimuth     = "DataMonAzimuth";
		static final String XpKey_DataMonUsrPra      = "DataMonUsrPra";

	static final int MaxSeconds = 10 * 60 * 60;

	float mSeconds;             // 읽어옴.
	int mChannelOnFile;         // 읽어옴.

	boolean mRunning;
	final int mIndexInArray;
	/**
	 * The channel is always the array index; a channel read from a file is kept separately in
	 * mChannelOnFile.
	 */
	final int mChannel;
	final int mDevType;
	int mPartSpec;
	final MainActivity mActivity;
	JSONObject mXParams = new JSONObject();

	final ADocx[] mMatchingDocs;

	// Methods

	ARecx(final MainActivity _Activity, int _DevType, int _IndexInArray, final ADocx[] _MatchingDocs) {
		mActivity = _Activity;
		mDevType = _DevType;
		mIndexInArray = _IndexInArray;
		mMatchingDocs = _MatchingDocs;
		// A null array is allowed and links nothing.
		if (mMatchingDocs != null) {
			for (final ADocx Doc : mMatchingDocs) {
				Doc.mMatchingRec = this;
			}
		}
		mChannel = mIndexInArray;
	}

	void Destroy() {
	}

	/**
	 * Builds an id from the index by device type, e.g. EMG index 2 → 0x102, monitor index 2 → 2,
	 * Pu1/Pu2 index 2 → 0x302. Other types return IddInvalid.
	 */
	int GetIdd(int IddInvalid) {
		int Idd = IddInvalid;
		final int D = mIndexInArray;
		switch (mDevType) {
		case ADocx.DevEmg:
			Idd = 0x100 + D;
			break;
		case ADocx.DevMon:
			Idd = 0 + D;
			break;
		case ADocx.DevPu1:
		case ADocx.DevPu2:
			Idd = (mDevType == 2) ? 0x300 + D : 0x300 + D;
			break;
		default:
			break;
		}
		return Idd;
	}

	@Override boolean IsRunning() {
		return (ARecx.this.mRunning);
	}

	void Start() {
		mRunning = true;
	}

	/**
	 * Only the first Stop after a run captures the elapsed time, so repeated calls do not
	 * overwrite mSeconds.
	 */
	void Stop() {
		if (ARecx.this.mRunning) {
			mRunning = false;
			mSeconds = AIdex.mAppElapsedS;
			UpdateDpsInner(mSeconds);
		}
	}

	@Override float TotalSeconds() {
		// Live app time is reported only while both the app and this record run; otherwise the
		// stored duration is returned.
		return (AIdex.mRunning && ARecx.this.mRunning) ? AIdex.mAppElapsedS : mSeconds;
	}

	void OnLayoutLoadComplete() {
	}

	/**
	 * Failures are ignored; the Get helpers below return null or Def instead.
	 */
	void PutXpVal(String Key, Object Val) {
		try {
			Utils.JsonPut(mXParams, Key, Val);
		}
		catch (Exception Ex) {
		}
	}

	String GetXpString(String Key) {
		String Ret = null;
		try {
			Ret = Utils.JsonGetString(mXParams, Key);
		}
		catch (Exception Ex) {
		}
		return Ret;
	}

	int GetXpInt(String Key, int Def) {
		try {
			Def = Utils.JsonGetI32(mXParams, Key, Def);
		}
		catch (Exception Ex) {
		}
		return Def;
	}

	long GetXpLong(String Key, long Def) {
		try {
			Def = Utils.JsonGetI64(mXParams, Key, Def);
		}
		catch (Exception Ex) {
		}
		return Def;
	}

	/**
	 * If the first item contains '=', every item is "key=value", with strings in double quotes and
	 * anything else parsed as a number. Otherwise the second item is the part spec. Any exception
	 * ends parsing early, and the finally block still runs.
	 */
	void ImportParams(final String ParamsString) {
		try {
			final String Params[] = ParamsString.split(",");
			mXParams = new JSONObject();
			// A keyed string like `Channel=1, Name="ab", Seconds=12.5` yields Long 1, String ab
			// and Double 12.5.
			if (Params[0].indexOf('=') >= 0) {
				for (final String s : Params) {
					final String[] KeyValue = s.split("=");
					final String XKey = KeyValue[0].trim();
					final String XValCoded = KeyValue[1].trim();
					if (XValCoded.charAt(0) == '"') {
						// Drops the first and last characters, which are taken to be the
						// surrounding quotes.
						final String XVal = XValCoded.substring(1, XValCoded.length() - 1);
						Utils.JsonPut(mXParams, XKey, XVal);
					}
					else {
						// A value containing '.' becomes a Double and anything else a Long, so "3"
						// gives 3L.
						final Object XVal = (XValCoded.indexOf('.') >= 0)
								? (Object) Double.valueOf(XValCoded) : (Object) Long.valueOf(XValCoded);
						Utils.JsonPut(mXParams, XKey, XVal);
					}
				}
				mChannelOnFile = Utils.JsonGetI32(mXParams, XpKey_Channel, mIndexInArray);
				mPartSpec = Utils.JsonGetI32(mXParams, XpKey_PartSpec, 0);
				mSeconds = Utils.JsonGetF32(mXParams, XpKey_Seconds, 0);
			}
			else {
				// The unkeyed form takes the part spec from the second item, e.g. "x, 2" → 2, or 0
				// when there is none.
				if (Params.length > 1) {
					mPartSpec = Integer.parseInt(Params[1].trim());
				}
				else {
					mPartSpec = 0;
				}
				Utils.JsonPut(mXParams, XpKey_Channel, mIndexInArray);
				Utils.JsonPut(mXParams, XpKey_PartSpec, mPartSpec);
				mSeconds = 0;
			}
			// A missing or zero duration is derived from the sample count at a per-type rate:
			// 1000/s for EMG, 25 for monitor, 4 for Pu1/Pu2, 10 otherwise. For example, 5000 EMG
			// samples give 5.0s.
			if (mSeconds == 0) {
				if (this instanceof EmgRecx) {
					mSeconds = (float) (TotalSamples() / 1000.0);
				}
				else if (this instanceof MonRecx) {
					mSeconds = (float) (TotalSamples() / 25.0);
				}
				else if (this instanceof Pu2Recx) {
					mSeconds = (float) (TotalSamples() / 4.0);
				}
				else if (this instanceof Pu1Recx) {
					mSeconds = (float) (TotalSamples() / 4.0);
				}
				else {
					mSeconds = TotalSamples() / 10.0f;
				}
			}

		}
		catch (final Exception Ex) {
		}
		finally {
			// This runs after the parse even when parsing threw part way.
			if (!Config.IdexBuild) {
				switch (AIdex.PriMod) {
				case 2: PutXpVal("Pu2TestMode", 0)           ; break;
				case 3: PutXpVal("Pu2TestMode", 1)           ; break;
				}
			}
		}
	}

	String ExportParams() {
		String MrgParams = "";
		try {
			// The current fields overwrite the imported values before serialising.
			Utils.JsonPut(mXParams, XpKey_Channel, mIndexInArray);
			Utils.JsonPut(mXParams, XpKey_PartSpec, mPartSpec);
			Utils.JsonPut(mXParams, XpKey_Seconds, mSeconds);
			final StringBuilder sb = new StringBuilder();
			final Iterator<String> Keys = mXParams.keys();
			while (Keys.hasNext()) {
				final String Key = Keys.next();
				final Object Val = mXParams.get(Key);
				if (Val != null) {
					if (sb.length() > 0) sb.append(", ");
					sb.append(Key);
					sb.append("=");
					// Strings are quoted so ImportParams reads them back as strings; key order
					// follows the JSONObject's key iteration.
					if (Val instanceof CharSequence) {
						sb.append('\"');
						sb.append(Val);
						sb.append('\"');
					}
					else {
						sb.append(Val);
					}
				}
			}
			MrgParams = sb.toString();
		}
		catch (Exception ex) {
		}
		return MrgParams;
	}

}
