package com.symeren.rel4dmt_pri_2pm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Time-scale state of a document view. Scroll, RangeX, RangeY and Select hold seconds, or
 * ADocx.Bounds_Max for "the end of the recording", which keeps following a recording that grows.
 * Range_Decode turns either into seconds.
 */
class TS
{
	static final float WindowMin = 1;
	/**
	 * EmgRecx sizes its page cache from this: 10 s at 1000 samples/s and 4 bytes is 40000 bytes.
	 */
	static final float WindowMax = 10;

	float Scroll;	// Time at the right edge of the view
	float Window;	// Visible seconds
	float RangeX;	// Begin of the analysis range
	float RangeY;	// End of the analysis range
	float Select;

	TS()
	{
		Reset(true);
	}
	TS(TS Other)
	{
		From(Other);
	}
	void From(TS Other)
	{
		Scroll = Other.Scroll;
		Window = Other.Window;
		RangeX = Other.RangeX;
		RangeY = Other.RangeY;
		Select = Other.Select;
	}
	/**
	 * The view follows the end, the range covers the whole recording and the selection is at its
	 * start. Only a full reset also sets Window back.
	 */
	void Reset(boolean Fully)
	{
		Scroll = ADocx.Bounds_Max;
		RangeX = ADocx.Bounds_Min;
		RangeY = ADocx.Bounds_Max;
		Select = ADocx.Bounds_Min;
		if (Fully)
			Window = WindowMax;
	}
	static float Range_Decode(float Encoded, float TotalSeconds)
	{
		return (Encoded >= ADocx.Bounds_Max)? TotalSeconds : Encoded;
	}
	/**
	 * Times at or past the end become the end, times before the start become the start. Every
	 * caller passes false for the flag, which changes nothing here.
	 */
	static float Range_Encode(float Seconds, float TotalSeconds, boolean Flag)
	{
		return (Seconds >= TotalSeconds)? ADocx.Bounds_Max : Math.max(ADocx.Bounds_Min, Seconds);
	}
	static float Window_Constrain(float Window)
	{
		return Utils.ConstrainF(WindowMin, WindowMax, Window);
	}
	void Save(JSONObject J) throws JSONException
	{
		Utils.JsonPut(J, "Scroll", Scroll);
		Utils.JsonPut(J, "Window", Window);
		Utils.JsonPut(J, "RangeX", RangeX);
		Utils.JsonPut(J, "RangeY", RangeY);
		Utils.JsonPut(J, "Select", Select);
	}
	/**
	 * Missing keys keep their current value.
	 */
	void Load(JSONObject J) throws JSONException
	{
		Scroll = Utils.JsonGetF32(J, "Scroll", Scroll);
		Window = Utils.JsonGetF32(J, "Window", Window);
		RangeX = Utils.JsonGetF32(J, "RangeX", RangeX);
		RangeY = Utils.JsonGetF32(J, "RangeY", RangeY);
		Select = Utils.JsonGetF32(J, "Select", Select);
	}
}
