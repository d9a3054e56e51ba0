/*
 * Abstract base for one recording. It holds the device type, the index used as channel, the
 * matching documents linked back to it, the running state, the duration and extra parameters in a
 * JSONObject. Start and Stop toggle running; Stop freezes the duration from the app's elapsed
 * time. ImportParams fills the parameters from a comma-separated string, either plain or in
 * key=value form, and ExportParams writes them back in key=value form. Only ExportParams copies
 * channel, part spec and seconds into the JSON first.
 */
package com.symeren.rel4dmt_pri_pul;

import java.util.Iterator;

import org.json.JSONObject;

abstract class ARecx extends ARecxBase{
    static final int MaxSeconds = 10 * 60 * 60;

    static final String XpKey_DataMonUsrPra = "DataMonUsrPra";
    static final String XpKey_DataMonAzimuth = "DataMonAzimuth";
    static final String XpKey_TestDelay1Ms = "TestDelay1Ms";
    static final String XpKey_Channel = "Channel";
    static final String XpKey_Seconds = "Seconds";
    static final String XpKey_PartSpec = "PartSpec";
    static final String XpKey_TestMonCalMode = "TestMonCalMode";
    static final String XpKey_TestMonAxis = "TestMonAxis";
    static final String XpKey_TestMonInclVec1 = "TestMonInclVec1";
    static final String XpKey_TestMonInclVec2 = "TestMonInclVec2";
    static final String XpKey_TestEmgMode = "EmgTestMode";
    static final String XpKey_TestMonInclChnl = "TestMonInclChnl";

    final MainActivity mActivity;
    final int mDevType;
    final int mChannel;
    final int mIndexInArray;
    final ADocx[] mMatchingDocs;
    int mChannelOnFile;
    int mPartSpec;
    float mSeconds;
    /**
     * Extra parameters, keyed by the XpKey_ names or others read from file; ImportParams replaces
     * the whole object.
     */
    JSONObject mXParams = new JSONObject();
    boolean mRunning;

    /**
     * Each matching document gets its mMatchingRec pointed at this record; a null array is
     * allowed. The channel is always the array index.
     */
    ARecx(MainActivity pActivity, int _DevType, int pIndex, ADocx[] pMatchingDocs) {
        mActivity = pActivity;
        mDevType = _DevType;
        mIndexInArray = pIndex;
        mMatchingDocs = pMatchingDocs;
        if (mMatchingDocs != null) for (ADocx m : mMatchingDocs) m.mMatchingRec = this;
        mChannel = mIndexInArray;
    }

    void Destroy() {
    }

    /**
     * Device type 0 gives index + 256, type 1 gives the index itself, and types 2 and 3 give index
     * + 768. For example, index 2 of type 0 gives 258. Any other type returns IddInvalid.
     */
    int GetIdd(int IddInvalid){
        int Rv = IddInvalid;
        int r = mIndexInArray;
        switch (mDevType) {
            case 0: Rv = r + 256; break;
            case 1: Rv = r + 0; break;
            case 2:
            case 3: {
                if(mDevType==2) Rv = r + 768;
                else Rv = r + 768;
                break;
            }
        }
        return Rv;
    }

    @Override
    boolean IsRunning(){
        return mRunning;
    }

    void Start(){
        mRunning = true;
    }

    /**
     * A second Stop does nothing, so the frozen duration is not overwritten.
     */
    void Stop(){
        if(mRunning) {
            mRunning = false;
            mSeconds = AIdex.mAppElapsedS;
            UpdateDpsInner(mSeconds);
        }
    }

    /**
     * While both the app and this record run, the live app time is reported; otherwise the stored
     * duration is.
     */
    @Override
    float TotalSeconds(){
        return AIdex.mRunning && mRunning ? AIdex.mAppElapsedS : mSeconds;
    }

    void OnLayoutLoadComplete(){
    }

    /**
     * These accessors swallow exceptions, so a failed put is silent and a failed get returns null
     * or the default.
     */
    void PutXpVal(String Key, Object Val) {
        try { Utils.JsonPut(mXParams, Key, Val); } catch (Exception e) { }
    }

    String GetXpString(String Key) {
        try { return Utils.JsonGetString(mXParams, Key); } catch (Exception e) {}
        return null;
    }

    int GetXpInt(String Key, int Def) {
        try { return Utils.JsonGetI32(mXParams, Key, Def); } catch (Exception e) {}
        return Def;
    }

    long GetXpLong(String Key, long Def) {
        try { return Utils.JsonGetI64(mXParams, Key, Def); } catch (Exception e) {}
        return Def;
    }

    /**
     * Values cannot contain ',' or '=', since the string is split on those first. A missing value
     * or a null string aborts parsing, but the finally block still runs. A null string fails
     * before the JSON is reset, so the old parameters are kept.
     */
    void ImportParams(String ParamsString) {
        try {
            String[] Params = ParamsString.split(",");
            mXParams = new JSONObject();
            if (Params[0].indexOf('=') < 0) {
                // Plain comma-separated form: the second item is the part spec
                mPartSpec = Params.length > 1 ? Integer.parseInt(Params[1].trim()) : 0;
                Utils.JsonPut(mXParams, XpKey_Channel, mIndexInArray);
                Utils.JsonPut(mXParams, XpKey_PartSpec, mPartSpec);
                mSeconds = 0;
            } else {
                for (String s : Params) {
                    String[] KeyValue = s.split("=");
                    String XKey = KeyValue[0].trim();
                    String XValCoded = KeyValue[1].trim();
                    // Quoted values stay strings; anything else must parse as a number. For example,
                    // Channel=1, Name="ab".
                    if (XValCoded.charAt(0) == '"') {
                        String Xsval = XValCoded.substring(1, XValCoded.length() - 1); //unquote
                        Utils.JsonPut(mXParams, XKey, Xsval);
                    } else {
                        Object Xval;
                        // Whole numbers are stored as Long and anything else as Double. For
                        // example, "3" stays 3, while "2.5" fails as Long and becomes 2.5.
                        try { Xval = Long.parseLong(XValCoded); }
                        catch (NumberFormatException e) { Xval = Double.parseDouble(XValCoded); }
                        Utils.JsonPut(mXParams, XKey, Xval);
                    }
                }
                // The channel read from file goes only to mChannelOnFile; mChannel keeps the array
                // index.
                mChannelOnFile = Utils.JsonGetI32(mXParams, XpKey_Channel, mIndexInArray);
                mPartSpec = Utils.JsonGetI32(mXParams, XpKey_PartSpec, 0);
                mSeconds = (float) mXParams.optDouble(XpKey_Seconds, 0);
            }
            // For example, 5000 samples in an EmgRecx give 5.0 seconds, while 100 samples in a
            // MonRecx give 4.0.
            if(mSeconds==0) {
                // Derive the duration from the sample count and the device's sample rate
                if (this instanceof EmgRecx)  mSeconds = (float)(TotalSamples() / 1000.0);
                else if (this instanceof MonRecx)  mSeconds = (float)(TotalSamples() / 25.0);
                else if (this instanceof Pu2Recx)  mSeconds = (float)(TotalSamples() / 4.0);
                else if (this instanceof Pu1Recx)  mSeconds = (float)(TotalSamples() / 4.0);
                else mSeconds = TotalSamples() / 10.0f;
            }
        }
        catch (Exception e) {
        }
        finally {
            // Outside the full build, PriMod 2 or 3 always sets Pu2TestMode, even after a parse
            // failure.
            if(!Config.IdexBuild) switch (AIdex.PriMod) {
                case 2: PutXpVal("Pu2TestMode", 0); break;
                case 3: PutXpVal("Pu2TestMode", 1); break;
            }
        }
    }

    /**
     * Channel, part spec and seconds are refreshed first, so the output reflects current fields.
     * Channel is written from the array index, not from mChannelOnFile. Any exception returns an
     * empty string.
     */
    String ExportParams(){
        String ParamsString = "";
        try {
            Utils.JsonPut(mXParams, XpKey_Channel, mIndexInArray);
            Utils.JsonPut(mXParams, XpKey_PartSpec, mPartSpec);
            Utils.JsonPut(mXParams, XpKey_Seconds, mSeconds);
            StringBuilder sb = new StringBuilder();
            // Keys come out in the JSONObject's iteration order, joined by ", ", which
            // ImportParams trims back off. Strings are quoted without escaping.
            Iterator<String> Keys = mXParams.keys();
            while (Keys.hasNext()) {
                String Key = Keys.next();
                Object Val = mXParams.get(Key);
                if (Val == null) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(Key);
                sb.append("=");
                if (Val instanceof CharSequence) {
                    sb.append('"');
                    sb.append(Val);
                    sb.append('"');
                } else {
                    sb.append(Val);
                }
            }
            ParamsString = sb.toString();
        }
        catch (Exception e) {
        }
        return ParamsString;
    }
}
