/*
 * Base for a recording channel identified by device type and array index. Its extra parameters
 * live in a JSON object, which ImportParams fills from comma-separated text and ExportParams
 * writes back in Key=Value form. The constructor links each matching document back to this record.
 * Start and Stop toggle mRunning, and Stop freezes the app's elapsed time into mSeconds.
 * TotalSeconds reports live time only while both the app and this record are running.
 */
package com.symeren.rel4dmt_pri;

import java.util.Iterator;

import org.json.JSONObject;

abstract class ARecx extends ARecxBase {
    final MainActivity mActivity;

    /**
     * Keys used both in mXParams and in the exported text.
     */
    static final String XpKey_Channel           = "Channel";
    static final String XpKey_Seconds           = "Seconds";
    static final String XpKey_PartSpec          = "PartSpec";
    static final String XpKey_DataMonUsrPra     = "DataMonUsrPra";
    static final String XpKey_DataMonAzimuth    = "DataMonAzimuth";
    static final String XpKey_TestMonAxis       = "TestMonAxis";
    static final String XpKey_TestMonInclChnl   = "TestMonInclChnl";
    static final String XpKey_TestMonInclVec1    = "TestMonInclVec1";
    static final String XpKey_TestMonInclVec2    = "TestMonInclVec2";
    static final String XpKey_TestMonCalMode    = "TestMonCalMode";
    static final String XpKey_TestEmgMode       = "EmgTestMode";
    static final String XpKey_TestDelay1Ms      = "TestDelay1Ms";

    static final int MaxSeconds = 36000;

    final int mDevType;
    final int mIndexInArray;
    /**
     * mChannel always equals mIndexInArray, while mChannelOnFile keeps the channel value read by
     * ImportParams.
     */
    final int mChannel;

    JSONObject mXParams;
    int mChannelOnFile;
    int mPartSpec;
    float mSeconds;

    boolean mRunning;

    /**
     * Each document in this array has its mMatchingRec set to this record by the constructor; a
     * null array is allowed.
     */
    final ADocx[] mMatchingDocs;

    ARecx(MainActivity _Activity, int _DevType, int _IndexInArray, ADocx[]_MatchingDocs) {
        mXParams        = new JSONObject();
        mActivity       = _Activity;
        mDevType        = _DevType;
        mIndexInArray   = _IndexInArray;
        mMatchingDocs   = _MatchingDocs;

        if( mMatchingDocs != null ) {
            for( ADocx Doc : mMatchingDocs ) {
                Doc.mMatchingRec = this;
            }
        }

        mChannel       = mIndexInArray;
    }

    void Destroy() {
    }

    /**
     * The id is the index plus an offset by device type: type 0 adds 256, type 1 adds 0, and types
     * 2 and 3 add 768. For example, index 2 of type 0 gives 258, and unknown types return
     * IddInvalid.
     */
    int GetIdd(int IddInvalid) {
        int D = mIndexInArray;
        switch(mDevType) {
            case 0:  return D + 256;
            case 1:  return D + 0;
            case 2:  return D + 768;
            case 3:  return D + 768;
            default: return IddInvalid;
        }
    }

    @Override
    boolean IsRunning() {
        return mRunning;
    }

    void Start() {
        mRunning = true;
    }

    void Stop() {
        // Acts only while running, so a repeated Stop does not overwrite the stored seconds.
        if(mRunning) {
            mRunning = false;
            mSeconds = AIdex.mAppElapsedS;
            UpdateDpsInner(mSeconds);
        }
    }

    /// RESULT: elapsed seconds while running, else the stored total
    @Override
    float TotalSeconds() {
        // Live time requires both the app-wide flag and this record's own flag to be set.
        return (AIdex.mRunning && mRunning) ? AIdex.mAppElapsedS : mSeconds;
    }

    void OnLayoutLoadComplete() {
    }

    /**
     * Exceptions are swallowed, so a failed put is silently ignored.
     */
    void PutXpVal(String Key, Object Val) {
        try {
            Utils.JsonPut(mXParams, Key, Val);
        } catch (Exception Ex ) {
        }
    }

    /**
     * Getter failures fall back to null here and to Def in the int and long getters.
     */
    String GetXpString(String Key) {
        try {
            return Utils.JsonGetString(mXParams, Key);
        } catch (Exception Ex ) {
            return null;
        }
    }

    int GetXpInt(String Key, int Def) {
        try {
            return Utils.JsonGetI32(mXParams, Key, Def);
        } catch (Exception Ex ) { }
        return Def;
    }

    long GetXpLong(String Key, long Def) {
        try {
            return Utils.JsonGetI64(mXParams, Key, Def);
        } catch (Exception Ex ) { }
        return Def;
    }

    /**
     * Replaces mXParams, then picks the format by whether the first comma field contains '='. For
     * example, "x, 3" sets PartSpec 3 and Seconds 0, while Channel=1, Name="ab", Seconds=12.5
     * stores a long, a string and a double. Any exception stops the remaining parsing, but the
     * finally block still runs.
     */
    void ImportParams(String ParamsString) {
        try {
            String[] Params = ParamsString.split(",");
            mXParams = new JSONObject();

            if( Params[0].indexOf('=') < 0 ) {
                // Basic format: plain values, optional part spec as second value
                if( Params.length > 1 )
                    mPartSpec = Integer.parseInt(Params[1].trim());
                else
                    mPartSpec = 0;
                Utils.JsonPut(mXParams, XpKey_Channel, mIndexInArray);
                Utils.JsonPut(mXParams, XpKey_PartSpec, mPartSpec);
                mSeconds = 0;
            }
            else {
                // Advanced format: Key=Value pairs
                for (String param : Params) {
                    String[] _Params = param.split("=");
                    String XKey     = _Params[0].trim();
                    // A field without '=' throws here, which ends the parsing through the outer
                    // catch.
                    String XValCoded= _Params[1].trim();
                    if( XValCoded.charAt(0) == '"' ) { // quoted text to json string
                        // Removes the first and last characters, which are taken to be the quotes.
                        String XVal = XValCoded.substring(1, XValCoded.length() - 1);
                        Utils.JsonPut(mXParams, XKey, XVal);
                    }
                    else { // bare text to json number
                        // Bare values must be numbers or parsing stops; integers stay integers.
                        Object XVal;
                        try {
                            // Long is tried first so that values such as 5 stay integers and 2.5
                            // falls through to double; text that is neither aborts the import.
                            XVal = Long.parseLong(XValCoded);
                        } catch (NumberFormatException NfEx) {
                            XVal = Double.parseDouble(XValCoded);
                        }
                        Utils.JsonPut(mXParams, XKey, XVal);
                    }
                }
                // Missing keys fall back to the array index for Channel, and to 0 for PartSpec and
                // Seconds.
                mChannelOnFile = Utils.JsonGetI32(mXParams, XpKey_Channel, mIndexInArray);
                mPartSpec = Utils.JsonGetI32(mXParams, XpKey_PartSpec, 0 );
                mSeconds = (float) mXParams.optDouble(XpKey_Seconds, 0);
            }
            // A zero duration is derived from the sample count: divide by 1000 for EMG, 25 for
            // Mon, 4 for Pu2 and Pu1, otherwise 10. For example, 500 Mon samples give 20 seconds.
            if( mSeconds == 0 ) {
                if( this instanceof EmgRecx )
                    mSeconds = (float) (TotalSamples() / 1000.0);
                else if( this instanceof MonRecx )
                    mSeconds = (float) (TotalSamples() / 25.0);
                else if( this instanceof Pu2Recx )
                    mSeconds = (float) (TotalSamples() /  4.0);
                else if( this instanceof Pu1Recx )
                    mSeconds = (float) (TotalSamples() /  4.0);
                else
                    mSeconds = TotalSamples() / 10.0f;
            }

        }
        catch (Exception Ex) {
        }
        finally {
            // Runs even after a failed parse: outside the Idex build, PriMod 2 or 3 forces
            // Pu2TestMode to 0 or 1, and other values leave it unchanged.
            if( !Config.IdexBuild ) {
                switch (AIdex.PriMod) {
                    case 2:
                        PutXpVal("Pu2TestMode", 0);
                        break;
                    case 3:
                        PutXpVal("Pu2TestMode", 1);
                        break;
                }
            }
        }
    }

    String ExportParams() {
        try {
            // Channel, PartSpec and Seconds are written first, so the export carries the array
            // index rather than any imported Channel value.
            Utils.JsonPut(mXParams, XpKey_Channel, mIndexInArray);
            Utils.JsonPut(mXParams, XpKey_PartSpec, mPartSpec);
            Utils.JsonPut(mXParams, XpKey_Seconds, mSeconds);

            StringBuilder SBuilder = new StringBuilder();
            Iterator<String> Keys = mXParams.keys();

            while( Keys.hasNext() ) {
                String Key = Keys.next();
                Object Val = mXParams.get(Key);

                if( Val == null )
                    continue;
                if( SBuilder.length() > 0 )
                    SBuilder.append(", ");

                SBuilder.append(Key);
                SBuilder.append("=");
                // String values are wrapped in quotes and others use their text form, matching
                // ImportParams so the output, whose first field contains '=', is read back in the
                // advanced format.
                if( Val instanceof CharSequence ) {
                    SBuilder.append('"');
                    SBuilder.append(Val);
                    SBuilder.append('"');
                }
                else
                    SBuilder.append(Val);
            }
            return SBuilder.toString();
        }
        catch(Exception Ex) {
            // Any failure yields an empty string rather than partial text.
            return "";
        }
    }
}
