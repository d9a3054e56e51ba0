/*
 * Records two sensor readings per sample into a fixed flat pool, where each row holds four floats:
 * the two calibrated values, their sum and their difference. Update drains the device queue and
 * subtracts the calibration offsets. It clamps each value to 0..400, derives the sum and
 * difference, and appends the row, dropping the oldest fifth when the pool is nearly full. Save
 * writes a text file of parameters, sampling interval, calibration and all rows, and Load reads
 * that layout back. PoolBuf doubles as the lock around changes to PoolLen, and Pu2Test reads the
 * pool under the same lock.
 */
package com.symeren.rel4dmt_pri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

class Pu2Recx extends ARecx
{
  static final String XpPuxUnitStrKey = "PuxUnitStr";
  static final String XpPu2TestModeKey = "Pu2TestMode";

  static final int NumSensors = 2;
  static final int NumValues = 2 + 2;  // See Pu2Test
  static final int StdDps = 4;
  static final float StdCps = 1F / StdDps;

  /**
   * 10 * 3600 * 10 = 360000 rows; at the default 250 ms interval that covers 90000 s, or 25 hours.
   */
  static final int PoolCap = Math.max(10, StdDps) * 3600 * 10;
  /**
   * Rows dropped from the front on overflow: 360000 / 5 = 72000.
   */
  static final int PoolCut = PoolCap / 5;

  int SamplingMs = 250;

  final float[] NowValue = new float[NumValues];
  final float[] CalValue = new float[NumSensors];
  /**
   * Uncalibrated reading of the latest sample, kept so Calibrate can adopt it as the new offset.
   */
  final float[] RawValue = new float[NumSensors];
  /**
   * Row-major storage where row i starts at i * NumValues, so 360000 rows take 1440000 floats.
   */
  final float[] PoolBuf = new float[PoolCap * NumValues];
  /**
   * Count of filled rows, changed while holding the PoolBuf lock.
   */
  int PoolLen;


  Pu2Recx(MainActivity _Activity, int _IndexInArray, ADocx[] _MatchingDocs)
  {
    super(_Activity, 3, _IndexInArray, _MatchingDocs);

    // Test mode is forced on under this condition; a missing value (-1) then defaults to 0, so
    // later reads do not get -1.
    if ( !Config.IdexBuild && (AIdex.PriMod == 3) ) PutXpVal(XpPu2TestModeKey, 1);
    if ( GetXpInt(XpPu2TestModeKey, -1) < 0 ) PutXpVal(XpPu2TestModeKey, 0);

    Reset();
  }


  String UnitStr()
  {
    // The saved unit text wins, and the connected device's unit is the fallback.
    String SavedUnitStr = GetXpString(XpPuxUnitStrKey);
    if ( Utils.IsNullOrEmpty(SavedUnitStr) ) SavedUnitStr = ConnectedUnitStr();
    return SavedUnitStr;
  }


  String ConnectedUnitStr()
  {
    Pux_Dev Dev = (Pux_Dev)(mActivity.mExecutor.Dev_FromIdd(GetIdd(-1)));
    // Falls back to ㎜Hg when no device is found or it reports no unit text.
    return ( (Dev == null) || Utils.IsNullOrEmpty(Dev.UnitText) ) ? "㎜Hg" : Dev.UnitText;
  }


  @Override
  long TotalSamples()
  {
    return PoolLen;
  }


  /**
   * Fills the sum and difference slots after the two sensor values, e.g. 120 and 80 give 200 and
   * 40.
   */
  static void CalcSumDif(float[] Buf, int Pos)
  {
    Buf[Pos + 2] = Buf[Pos + 0] + Buf[Pos + 1];
    Buf[Pos + 3] = Buf[Pos + 0] - Buf[Pos + 1];
  }


  void Load(String Name)
  {
    File InFile = ADocx.GetUserFile(Name);
    BufferedReader ir = null;

    try
    {
      synchronized (PoolBuf)
      {
        assert InFile != null;
        ir = new BufferedReader(new FileReader(InFile));

        String Line;
        String[] Values;
        PoolLen = 0;
        for (int iLine=0; (Line=ir.readLine()) != null ; ++iLine)
        {
          Line = Line.trim();

          if ( iLine == 0 )
          {
            ImportParams(Line);
            AIdex.PuxTypes[mIndexInArray] = Math.max(0, GetXpInt(XpPu2TestModeKey, -1));
            TLog.i("Pu2.Channel = " + mChannel);
          }

          else if ( iLine == 1 )
          {
            SamplingMs = Integer.parseInt(Line);
            TLog.i("Pu2.SamplingMs = " + SamplingMs);
          }

          else
          {
            // Only the first two space-separated fields are used; sum and difference are
            // recomputed rather than read, and rows past PoolCap are ignored.
            Values = Line.split("\\ ");
            int NumParse = Math.min(NumSensors, Values.length);

            if ( iLine == 2 )
            {
              for (int i=0; i<NumParse; ++i) CalValue[i] = Float.parseFloat(Values[i].trim());
              TLog.i("Pu2.CalValue = " + Arrays.toString(CalValue));
            }

            else if ( PoolLen < PoolCap )
            {
              for (int i=0; i<NumParse; ++i) PoolBuf[PoolLen * NumValues + i] = Float.parseFloat(Values[i].trim());

              CalcSumDif(PoolBuf, PoolLen * NumValues);
              ++PoolLen;
            }
          }
        }

        ir.close();
        ir = null;

        // The first stored row becomes the current value after loading.
        System.arraycopy(PoolBuf, 0, NowValue, 0, NumValues);
        UpdateDpsInner(mSeconds);
      }
    }

    catch (Exception e) { TLog.logException(e); }

    finally { Utils.ForceClose(ir); }
  }


  /**
   * Formats Len floats with two decimals in US locale, so the decimal separator is a period,
   * separated by spaces and ended with CRLF.
   */
  private static String _Save_GenLine(float[] Values, int Pos, int Len)
  {
    StringBuilder sb = new StringBuilder();

    for (int i=0; i<Len; ++i)
    {
      float Val = Values[Pos + i];
      sb.append(String.format(Locale.US, "%.2f", Val));

      if ( i < Len - 1 ) sb.append(' ');
    }

    sb.append("\r\n");
    return sb.toString();
  }


  /**
   * Writes the same line layout Load reads, with all four columns per row, and returns the file
   * prefix so callers can save companion files beside it.
   */
  String Save(int AppMode, int AppKey, long AppStartMs)
  {
    String NamePrefix = ADocx.GetDevSavePrefix(3, AppMode, AppKey, AppStartMs, mChannel);
    File OutFile = ADocx.GetUserFile(NamePrefix + ".dat");
    BufferedOutputStream os = null;

    try
    {
      assert OutFile != null;
      os = new BufferedOutputStream(new FileOutputStream(OutFile, false));

      os.write(String.format("%s\r\n", ExportParams()).getBytes());  // Line 0

      os.write(String.format("%d\r\n", SamplingMs).getBytes());  // Line 1

      os.write(_Save_GenLine(CalValue, 0, NumSensors).getBytes());  // Line 2

      synchronized (PoolBuf)
      {
        for (int i=0; i<PoolLen; ++i)
        {
          os.write(_Save_GenLine(PoolBuf, i * NumValues, NumValues).getBytes());  // Line 3+
        }
      }

      os.flush();
    }
    catch (Exception e) { TLog.logException(e); }

    finally { Utils.ForceClose(os); }

    return NamePrefix;
  }


  void Reset()
  {
    synchronized (PoolBuf)
    {
      Arrays.fill(NowValue, 0F);
      Arrays.fill(PoolBuf, 0F);

      PoolLen = 0;
    }
  }


  @Override void Start()
  {
    Base_Dev _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));

    if ( _Dev != null ) _Dev.ClearQueue();

    // Clears previous samples and restores the default 250 ms interval, then records the connected
    // unit and test mode before the base start.
    Reset();

    SamplingMs = 250;
    PutXpVal(XpPuxUnitStrKey, ConnectedUnitStr());
    PutXpVal(XpPu2TestModeKey, (AIdex.IsPuxTypePul(mIndexInArray)) ? 1 : 0);

    super.Start();
  }


  /**
   * Adopts the latest raw reading as the zero point, so following samples from the same input read
   * as 0.
   */
  void Calibrate()
  {
    Utils.FloatArrays_Copy(RawValue, CalValue);
  }


  boolean NewSample;
  /**
   * Returns true when at least one queued sample was appended; NewSample carries the same result
   * for the last call.
   */
  boolean Update(Pux_Dev Pux)
  {
    int NumProcessed = 0;

    NewSample = false;

    if ( Config.NoDevice && (Pux != null) )
    {
      // Simulated random walk when no device is attached
      for (int S=0; S<NumSensors; ++S)
      {
        Pux.Values[S] += Math.random() * 10.0 - 5.0;
        // Each simulated step moves by up to 5 either way, clamped to 0..400.
        if ( Pux.Values[S] < 0F ) Pux.Values[S] = 0F;
        else if ( Pux.Values[S] > 400F ) Pux.Values[S] = 400F;
      }

      CalcSumDif(Pux.Values, 0);
    }

    // Without a running recorder or a device nothing is consumed, so queued samples stay queued.
    if ( !mRunning || (Pux == null) ) return NumProcessed > 0;

    while (Pux.AllValuesQueue.Size() > 0)
    {
      // The queue is locked only for the pop and copy, not while the pool is updated.
      synchronized (Pux.AllValuesQueue)
      {
        float[] _Values = (float[])Pux.AllValuesQueue.Pop();

        if ( _Values == null ) break;

        Utils.FloatArrays_Copy(_Values, NowValue);
      }

      for (int S=0; S<NumSensors; ++S)
      {
        // The raw value is kept before the offset is subtracted; e.g. raw 130 with offset 10 gives
        // 120, while raw 5 gives -5, clamped to 0.
        RawValue[S] = NowValue[S];
        NowValue[S] -= CalValue[S];
        NowValue[S] = Utils.ConstrainF(0, 400, NowValue[S]);
      }

      // Sum and difference are taken after clamping, so they use calibrated values.
      CalcSumDif(NowValue, 0);

      synchronized (PoolBuf)
      {
        // When one more row would reach capacity, the oldest 72000 rows are discarded by shifting
        // the rest to the front, e.g. 359999 rows become 287999 before the new row is added.
        if ( PoolLen + 1 >= PoolCap )
        {
          PoolLen -= PoolCut;
          System.arraycopy(PoolBuf, PoolCut * NumValues, PoolBuf, 0, PoolLen * NumValues);
        }

        System.arraycopy(NowValue, 0, PoolBuf, PoolLen * NumValues, NumValues);
        PoolLen += 1;
      }

      NewSample = true;
      ++NumProcessed;

      TLog.v("PU2 Num=" + PoolLen + ", Secs=" + (PoolLen * (SamplingMs / 1000F)));
    }

    return NumProcessed > 0;
  }
}
