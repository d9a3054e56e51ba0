/*
 * Calibrates three-axis readings by finding a centre offset per axis and subtracting it from later
 * readings. After Init, Start zeroes the state, and OnMagn, called per sample, widens a per-axis
 * min/max box and records the other axes' readings at each extreme. Once about 10 seconds of
 * sample time has passed it calls Finish, which averages those readings into mCen, marks the
 * values loaded and saves them as JSON. LoadValues restores saved values instead, and Apply
 * subtracts each axis's box midpoint only while no calibration runs.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MCal {
	//Fields 
	Context mContext;
	String mDevName;
	float mPreFilterCoeff;
	/**
	 * Zero means idle; any other value means calibrating, counting elapsed milliseconds from 1.
	 */
	int mElapsed;
	boolean mFirstSample;
	boolean mLoaded;
	float mMinMax[][]=new float[2][3];
	/**
	 * Indexed [min or max][axis that hit it][axis read]: raw readings of the other two axes at
	 * that extreme, with the own-axis slot zeroed.
	 */
	float mCenVal[][][]=new float[2][3][3];
	float mCen[]=new float[3];
	float mNow[]=new float[3];
	float mLpf[]=new float[3];

	void Init(Context _Context,String DevName,float PreFilterCoeff) {
		mContext=_Context;
		mPreFilterCoeff=PreFilterCoeff;
		mDevName=DevName;
		_ResetValues();
		mElapsed=0;
		mLoaded=false;
	}
	//Start calibration
	void Start() {
		_ResetValues();

		mFirstSample = true;
		mElapsed=1;
	}

	private void _ResetValues() {
		Utils.FloatArrays_Fill(mMinMax,0.0f);
		Utils.FloatArrays_Fill(mCenVal,0.0f);
		Utils.FloatArrays_Fill(mCen,0.0f);
		Utils.FloatArrays_Fill(mNow,0.0f);
		Utils.FloatArrays_Fill(mLpf,0.0f);
	}

	private void _Offset(float Offsets[]) {
		for (int A=0;A<3;A++) {
			float Off=Offsets[A];
			if (Off!=0.0f) {
				mMinMax[0][A]+=Off;
				mMinMax[1][A]+=Off;
				mCen[A]+=Off;
			}
		}
	}
	//Apply calibration values
	void Apply(float MDst[],int Pos) {
		if (mLoaded && mElapsed==0) {
			int MagnCalWith=1; //0: scale around center, 1: subtract bbox center
			if (MagnCalWith == 0) {
				for (int A=0;A<3;A++) {
					float MMin=mMinMax[0][A];
					float MMax=mMinMax[1][A];
					float MCen=mCen[A];

					float MVal=MDst[Pos+A]-MCen; //Value relative to the calibrated center
					if (MVal < 0.0f) {
						MVal = -MVal/(MMin-MCen);
					}
					else {
						MVal = MVal/(MMax-MCen);
					}
					MDst[Pos+A] = (MMax-MMin)*0.5f*MVal;
				}
			}
			else if (MagnCalWith == 1) {
				for (int A=0;A<3;A++) {
					float MMin=mMinMax[0][A];
					float MMax=mMinMax[1][A];
					// Box midpoint: min -30 and max 50 give 10, so a reading of 25 becomes 15.
					float MOff=(MMin+MMax)*0.5f;
					MDst[Pos+A] -= MOff;
				}
			}
		}
	}

	private void _Idle(float MLpf[]) {
		//Offset calibration values to fit latest samples (if enabled)
		boolean DoNotOffsetCalValues=true;

		if (!DoNotOffsetCalValues) {
			float Offsets[]=_Idle_Offsets;
			{
				for (int A=0;A<3;A++) {
					float Min=mMinMax[0][A];
					float Max=mMinMax[1][A];
					float Val=MLpf[A];
					if (Val<Min) Offsets[A]=Val-Min;
					else if (Val>Max) Offsets[A]=Val-Max;
					else Offsets[A]=0.0f;
				}
			}
			_Offset(Offsets);
		}
	}
	private final float _Idle_Offsets[]=new float[3];

	private void _CalExam(float MRaw[]) {
		{
			// BBox expanding by min/max values
			float Coeff1=mPreFilterCoeff;
			float Coeff2=1.0f-Coeff1;
			for (int A=0;A<3;A++) {
				int A1=(A+1)%3;
				int A2=(A+2)%3;

				float MVal;
				// A coefficient of exactly 1 uses raw input; otherwise mNow smooths it, e.g.
				// coefficient 0.5, prior 0 and raw 40 give 20, and mNow restarts from 0 at each
				// Start.
				if (Coeff1 == 1.0f) {
					MVal=MRaw[A];
				}
				else {
					mNow[A]=MRaw[A]*Coeff1+mNow[A]*Coeff2;
					MVal=mNow[A];
				}
				// The first sample seeds both min and max, so the box starts as a single point.
				if (mFirstSample || MVal < mMinMax[0][A]) {
					mCenVal[0][A][A] = 0.0f;
					mCenVal[0][A][A1] = MRaw[A1];
					mCenVal[0][A][A2] = MRaw[A2];
					mMinMax[0][A] = MVal;
				}
				if (mFirstSample || MVal > mMinMax[1][A]) {
					mCenVal[1][A][A] = 0.0f;
					mCenVal[1][A][A1] = MRaw[A1];
					mCenVal[1][A][A2] = MRaw[A2];
					mMinMax[1][A] = MVal;
				}
				if (mFirstSample) {
					mLpf[A]=MVal;
				}
			}
		}
		mFirstSample=false;
	}
	//Read/Write saved values
	private File _GetSavedFile() {
		return new File(mContext.getExternalFilesDir(null),mDevName+".json");
	}
	private static float _GetJFloat(JSONObject J,String Name,float Default) {
		try {
			// Floats are stored as int bit patterns so they round-trip exactly; a missing or
			// non-int key leaves Default.
			int Bits=J.getInt(Name);
			Default=Float.intBitsToFloat(Bits);
		}
		catch (Exception ignore) {			
		}
		return Default;
	}
	private static boolean _SetJFloat(JSONObject J,String Name,float FValue) {
		boolean ok=false;
		try {
			int Bits=Float.floatToIntBits(FValue);
			J.put(Name, Bits);
			ok=true;
		}
		catch (Exception ignore) {			
		}
		return ok;		
	}

	boolean SaveValues() {
		boolean ok=true;
		try {
			JSONObject JRoot = new JSONObject();
			for (int A=0;A<3;A++) {
				_SetJFloat(JRoot, "Min"+A, mMinMax[0][A]);
				_SetJFloat(JRoot, "Max"+A, mMinMax[1][A]);
				_SetJFloat(JRoot, "Cen"+A, mCen[A]);
			}
			String JString = JRoot.toString(1);
			Utils.WriteString(_GetSavedFile(), JString);
		}
		catch (Exception e) {
			TLog.logException(e);
			ok = false;
		}
		return ok;
	}

	boolean LoadValues() {
		boolean ok=true;
		try {
			File JFile=_GetSavedFile();
			// A missing or empty file counts as failure: logged, false returned, mLoaded
			// unchanged.
			if (!JFile.exists() || JFile.length()<=0) throw new RuntimeException("Calibration file not found for "+mDevName);
			String JString = Utils.ReadString(JFile);
			JSONObject JRoot = (JSONObject) new JSONTokener(JString).nextValue();
			for (int A=0;A<3;A++) {
				mMinMax[0][A]=_GetJFloat(JRoot, "Min"+A,0.0f);
				mMinMax[1][A]=_GetJFloat(JRoot, "Max"+A,0.0f);
				mCen[A]=_GetJFloat(JRoot, "Cen"+A,0.0f);
			}
			mLoaded = true;
		}
		catch (Exception e) {
			TLog.logException(e);
			ok = false;
		}
		return ok;	
	}

	void Finish() {
		for (int A=0;A<3;A++) {
			int A1=(A+1)%3;
			int A2=(A+2)%3;

			// The centre of axis A averages its readings taken at the other two axes' extremes,
			// e.g. 10, 20, 30 and 40 give 25.
			float V1=mCenVal[0][A1][A];
			float V2=mCenVal[1][A1][A];
			float V3=mCenVal[0][A2][A];
			float V4=mCenVal[1][A2][A];
			float Sum=V1+V2+V3+V4;
			mCen[A]=Sum/4;
		}
		mElapsed = 0;
		// Set before saving, so Apply uses the new values even when the write fails.
		mLoaded = true;
		SaveValues();
	}
	//Call for every sample (while calibrating or offsetting calibration values)
	boolean OnMagn(float MRawComplex[],int Pos,int ElapsedMs) {
		boolean done=false;

		float MRaw[]=_MRaw;
		System.arraycopy(MRawComplex, Pos, MRaw, 0, 3);

		for (int A=0;A<3;A++) {
			mLpf[A]=0.8f*mLpf[A]+0.2f*MRaw[A];
		}

		if (mElapsed == 0) {
			if (mLoaded) {
				_Idle(mLpf);
			}
		}
		else {
			_CalExam(MRaw);
			mElapsed+=ElapsedMs;
			// With 20 ms samples, mElapsed goes 1, 21, ... and reaches 10001 on the 500th, so
			// Finish runs and true is returned exactly once.
			if (mElapsed >= 10000) {
				Finish();
				done = true;
			}
		}
		return done;
	}
	private final float _MRaw[]=new float[3];
}
