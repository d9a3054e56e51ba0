/*
 * Records two sensor channels into a fixed-size in-memory pool and moves that pool to and from a
 * text file. Each sample takes four floats: the two calibrated readings, then their sum and their
 * difference. Update drains the device's value queue, subtracts the calibration offsets, clamps
 * each reading to 0..400 and appends it, dropping the oldest fifth of the pool when it is nearly
 * full. Save writes a params line, the sampling interval, the calibration line and then one line
 * per sample, and Load reads that same layout back. Code that reads or changes the pool locks on
 * PoolBuf.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

class Pu2Recx extends ARecx {

   static final int NumSensors = 2;
   /**
    * Row layout: index 0 and 1 hold the sensors, 2 the sum and 3 the difference, filled by
    * CalcSumDif.
    */
   static final int NumValues = NumSensors * 2;

   final float[] NowValue = new float[NumValues];
   final float[] CalValue = new float[NumSensors];
   final float[] RawValue = new float[NumSensors];

   /**
    * Row-major pool: sample n occupies PoolBuf[n*NumValues .. n*NumValues+3]. The array also
    * serves as the lock for PoolLen and its contents.
    */
   final float[] PoolBuf = new float[NumValues * PoolCap];

   int PoolLen;

   /**
    * Set only by Update, and true only when that call appended at least one sample.
    */
   boolean NewSample;

   int SamplingMs = 250;

   static final float StdCps = 0.25f;
   static final int StdDps = 4;

   /**
    * max(10, 4) * 3600 * 10 = 360000 samples (1,440,000 floats). PoolCut is 72000 samples, the
    * block dropped when the pool fills.
    */
   static final int PoolCap = Math.max(10, StdDps) * 3600 * 10;
   static final int PoolCut = PoolCap / 5;

   static final String XpPuxUnitStrKey = "PuxUnitStr";
   static final String XpPu2TestModeKey = "Pu2TestMode";

   Pu2Recx(MainActivity _Activity, int _IndexInArray, ADocx[] _MatchingDocs) {
      super(_Activity, 3, _IndexInArray, _MatchingDocs);

      if (!Config.IdexBuild && AIdex.PriMod == 3) {
         // use test-mode by default for Dev mode
         PutXpVal(XpPu2TestModeKey, 1);
      }

      // GetXpInt returns the -1 default when nothing is stored, so 0 is written and later reads of
      // the mode are never negative.
      if (GetXpInt(XpPu2TestModeKey, -1) < 0) {
         PutXpVal(XpPu2TestModeKey, 0);
      }

      Reset();
   }

   /**
    * Prefers the unit saved in the params (written by Start or brought in by Load), so a loaded
    * file keeps its own unit, and falls back to the connected device.
    */
   String UnitStr() {
      String SavedUnitStr = GetXpString(XpPuxUnitStrKey);
      if (Utils.IsNullOrEmpty(SavedUnitStr)) {
         SavedUnitStr = ConnectedUnitStr();
      }
      return SavedUnitStr;
   }

   String ConnectedUnitStr() {
      int Idd = GetIdd(-1);
      Pux_Dev Dev = (Pux_Dev) mActivity.mExecutor.Dev_FromIdd(Idd);
      return (Dev == null || Utils.IsNullOrEmpty(Dev.UnitText))? "㎜Hg" : Dev.UnitText;
   }

   @Override
   long TotalSamples()
   {
      return PoolLen;
   }

   /**
    * Example: readings 120 and 80 give a sum of 200 and a difference of 40.
    */
   static void CalcSumDif(float[] Buf, int Pos) {
      Buf[Pos + 2] = Buf[Pos + 0] + Buf[Pos + 1]; // Sum
      Buf[Pos + 3] = Buf[Pos + 0] - Buf[Pos + 1]; // Dif
   }

   void Load(String Name) {
      File InFile;
      BufferedReader ir = null;
      InFile = ADocx.GetUserFile(Name);
      try {
         synchronized (PoolBuf) {
            assert InFile != null; ir = new BufferedReader(new FileReader(InFile)); {
               String Line;
               int iLine = 0;
               PoolLen = 0;

               while ((Line = ir.readLine()) != null) {
                  Line = Line.trim();
                  if (iLine == 0) {
                     ImportParams(Line);
                     // Reads the mode after ImportParams, which may have overwritten it; Math.max
                     // turns a missing value (-1) into 0.
                     AIdex.PuxTypes[mIndexInArray] = Math.max(0, GetXpInt(XpPu2TestModeKey, -1));
                     TLog.i("Pu2.Channel = " + mChannel);
                  } else if (iLine == 1) {
                     SamplingMs = Integer.parseInt(Line);
                     TLog.i("Pu2.SamplingMs = " + SamplingMs);
                  } else {
                     // Fields are separated by single spaces, which is what _Save_GenLine writes.
                     String[] Values = Line.split("\\ ");
                     int NumParse = Math.min(NumSensors, Values.length);
                     if (iLine == 2) {
                        for (int i = 0; i < NumParse; i++) CalValue[i] = Float.parseFloat(Values[i].trim());
                        TLog.i("Pu2.CalValue = " + Arrays.toString(CalValue));
                     } else {
                        if (PoolLen < PoolCap) {
                           for (int i = 0; i < NumParse; i++)
                              PoolBuf[PoolLen * NumValues + i] = Float.parseFloat(Values[i].trim());
                           CalcSumDif(PoolBuf, PoolLen * NumValues);
                           PoolLen++;
                        }
                     }
                  }
                  iLine++;
               }
               ir.close();
               ir = null;

               // Shows the first pooled sample as the current value.
               System.arraycopy(PoolBuf, 0, NowValue, 0, NumValues);
               UpdateDpsInner(mSeconds);
            }
         }
      } catch (Exception e) {
         TLog.logException(e);
      } finally {
         Utils.ForceClose(ir);
      }
   }

   /**
    * Formats Len floats with two decimals, joined by spaces and ended with CRLF. Locale.US forces
    * a '.' decimal point, which Float.parseFloat in Load expects; for example 1.5 becomes "1.50".
    */
   private static String _Save_GenLine(float[] Values, int Pos, int Len) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < Len; i++) {
         float Val = Values[Pos + i];
         sb.append(String.format(Locale.US, "%.2f", Val));
         if (i < Len - 1) {
            sb.append(' ');
         }
      }
      sb.append("\r\n");
      return sb.toString();
   }

   /**
    * Writes the layout Load expects. Write errors are logged and the prefix is returned either
    * way.
    */
   String Save(int AppMode, int AppKey, long AppStartMs) {

      // The prefix names both the .dat written here and the .met that the caller writes from the
      // returned value.
      String NamePrefix = ADocx.GetDevSavePrefix(
         3, AppMode, AppKey, AppStartMs, mChannel);
      File OutFile = ADocx.GetUserFile(NamePrefix + ".dat");

      BufferedOutputStream os = null;
      try {

         assert OutFile != null; os = new BufferedOutputStream(new FileOutputStream(OutFile, false));

         os.write(String.format("%s\r\n", ExportParams()).getBytes());
         os.write(String.format("%d\r\n", SamplingMs).getBytes());
         os.write(_Save_GenLine(CalValue, 0, NumSensors).getBytes());

         // Rows are written under the lock so Update cannot shift the pool mid-write. Sum and
         // difference are written too, though Load recomputes them.
         synchronized (PoolBuf) {
            for (int i = 0; i < PoolLen; i++)
               os.write(_Save_GenLine(PoolBuf, i * NumValues, NumValues).getBytes());
         }

         os.flush();
      } catch (Exception ex) {
         TLog.logException(ex);
      } finally {
         Utils.ForceClose(os);
      }
      return NamePrefix;
   }

   void Reset() {
      synchronized (PoolBuf) {
         Arrays.fill(NowValue, 0);
         Arrays.fill(PoolBuf, 0);
         PoolLen = 0;
      }
   }

   /**
    * Clears the device queue first so samples queued before the start are not recorded. The
    * sampling interval returns to 250 ms, and the unit and test mode are saved into the params
    * before the base class starts.
    */
   @Override
   void Start() {

      Base_Dev _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
      if (_Dev != null) {
         _Dev.ClearQueue();
      }

      Reset();
      SamplingMs = 250;
      PutXpVal(XpPuxUnitStrKey, ConnectedUnitStr());
      PutXpVal(XpPu2TestModeKey, AIdex.IsPuxTypePul(mIndexInArray)? 1 : 0);

      super.Start();
   }

   /**
    * The current raw readings become the zero offsets that Update subtracts from every later
    * sample.
    */
   void Calibrate() {
      Utils.FloatArrays_Copy(RawValue, CalValue);
   }

   /**
    * Returns true when at least one queued sample was appended.
    */
   boolean Update(Pux_Dev Pux) {

      NewSample = false;

      // Without a device the values follow a random walk of up to ±5 per call, kept within 0..400.
      if (Config.NoDevice && Pux != null) {
         for (int S = 0; S < NumSensors; S++) {
            Pux.Values[S] += Math.random() * 10.0 - 5.0;
            if (Pux.Values[S] < 0.0f) {
               Pux.Values[S] = 0.0f;
            } else if (Pux.Values[S] > 400.0f) {
               Pux.Values[S] = 400.0f;
            }
         }
         CalcSumDif(Pux.Values, 0);
      }

      float[] _Values;
      int NumProcessed = 0;

      if (mRunning && Pux != null) {
         // Size is checked outside the lock and the pop is done inside it; a null pop ends the
         // drain.
         while (Pux.AllValuesQueue.Size() > 0) {
            synchronized (Pux.AllValuesQueue) {
               _Values = (float[]) Pux.AllValuesQueue.Pop();
               if (_Values == null) break;

               Utils.FloatArrays_Copy(_Values, NowValue);
            }

            // Example: raw 130 with offset 10 gives 120; raw 5 with offset 10 gives -5, clamped to
            // 0.
            for (int S = 0; S < NumSensors; S++) {
               RawValue[S] = NowValue[S];
               NowValue[S] -= CalValue[S];
               NowValue[S] = Utils.ConstrainF(0.0F, 400.0F, NowValue[S]);
            }

            CalcSumDif(NowValue, 0);

            synchronized (PoolBuf) {
               // The pool shifts once PoolLen reaches 359999. It drops the oldest 72000 rows,
               // leaving 287999, then appends to reach 288000. Indices, and the times derived from
               // them, move with the shift.
               if (PoolLen + 1 >= PoolCap) {
                  PoolLen -= PoolCut;
                  System.arraycopy(PoolBuf, PoolCut * NumValues, PoolBuf, 0, PoolLen * NumValues);
               }
               System.arraycopy(NowValue, 0, PoolBuf, PoolLen * NumValues, NumValues);
               PoolLen++;
            }

            NewSample = true;
            NumProcessed++;

            TLog.v("PU2 Num=" + PoolLen + ", Secs=" + (PoolLen * (SamplingMs / 1000.0f)));
         }
      }

      return NumProcessed > 0;
   }
}
