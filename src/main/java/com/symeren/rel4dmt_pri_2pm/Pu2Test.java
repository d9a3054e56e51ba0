/*
 * Keeps the statistics for a two-sensor recording, read from a Pu2Recx pool. Update folds new pool
 * rows into the live test statistics, tracked by the CrawlRaw cursor. CalcAnalysisRangeStats
 * recomputes the statistics for the selected time or range whenever they are marked invalid. Start
 * and Stop drive the recorder, and Stop saves the .dat data plus a .met JSON file when logging.
 * LoadData loads a file, re-crawls all of its rows and restores the meta. Pu2RangeValues holds the
 * mean, max, min and last value of each channel, along with their display texts.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class Pu2Test extends ADocx {

   static final int NumSensors = 2;
   static final int NumValues = NumSensors * 2;

   /**
    * Indices of the sum and difference within each four-value row.
    */
   static final int IdxAdd = 2;
   static final int IdxSub = 3;

   /**
    * Index of the next pool row not yet folded into mTestValues.
    */
   int CrawlRaw;

   int Cfg_Scl;

   int RangeViewMode;

   int PortSelTest = IdxAdd;
   int PortSelAnal;

   static final float StdCps = Pu2Recx.StdCps;
   static final int StdDps = Pu2Recx.StdDps;

   Pu2RangeValues mTestValues = new Pu2RangeValues();
   Pu2RangeValues mAnalValues = new Pu2RangeValues();

   Pu2Test(AConfData Conf, int Key) {
      super(0, Conf, Key);
      Cfg_Scl = 2 * 100;
      Reset();
   }

   Pu2Test(Pu2Test Other) {
      super(Other.mDocType, Other.AppConf, Other.AppKey);
      From(Other);
   }

   /**
    * Saves DocTs as JSON indented by one space. Any error is swallowed, leaving a partial file or
    * none at all.
    */
   void SaveMeta(String Name) {
      File OutFile = ADocx.GetUserFile(Name);
      FileOutputStream os = null;
      try {
         JSONObject J = new JSONObject();
         DocTs.Save(J);

         os = new FileOutputStream(OutFile, false);
         os.write(J.toString(1).getBytes());
         os.flush();
      } catch (Exception ex) {
      } finally {
         Utils.ForceClose(os);
      }
   }

   /**
    * A missing file leaves DocTs as it is, and parse errors are ignored.
    */
   void LoadMeta(Pu2Recx Rec, String Name) {
      File InFile = ADocx.GetUserFile(Name);
      try {
         assert InFile != null; if (InFile.exists()) {
            String JStr = Utils.ReadString(InFile);
            JSONObject J = new JSONObject(JStr);
            DocTs.Load(J);
         }
      } catch (Exception ex) {
      }
   }

   @Override
   void LoadData(ARecx _Rec, String Name) {
      // Order matters here. The pool is filled first, then Reset zeroes the stats and CrawlRaw, so
      // that Update with Crawling=true folds every row even though nothing is running. The meta
      // name replaces everything from the first '.', so "x.dat" becomes "x.met".
      super.LoadData(_Rec, Name);
      Pu2Recx Rec = (Pu2Recx) _Rec;
      Rec.Load(Name);
      Reset();
      Update(Rec, null, true);
      LoadMeta(Rec, Name.substring(0, Name.indexOf('.')) + ".met");
   }

   @Override
   void Start(ARecx _Rec) {

      super.Start(_Rec);

      Pu2Recx Rec = (Pu2Recx) _Rec;
      // The start time is used for sample times and for the save-file name.
      AppStartMs = System.currentTimeMillis();

      Reset();
      if (!Rec.IsRunning()) {
         Rec.Start();
      }
   }

   @Override
   void Stop(ARecx _Rec) {

      Pu2Recx Rec;
      String NamePrefix;

      // The recorder stops before saving, so the pool no longer grows while Save writes it.
      super.Stop(_Rec);

      Rec = (Pu2Recx) _Rec;
      if (Rec.IsRunning()) {
         Rec.Stop();
      }

      if (Logging) {
         NamePrefix = Rec.Save(0, AppKey, AppStartMs);
         SaveMeta(NamePrefix + ".met");
      }
   }

   @Override
   void OnChangeRange() {
      // Both are marked invalid so the next analysis pass recomputes them.
      mTestValues.Invalid = true;
      mAnalValues.Invalid = true;
   }

   // we calculate the Sum & Dif here
   void CalcAnalysisRangeStats(Pu2Recx Rec, Pu2RangeValues Values) {

      float NowSec;
      int AbstractPos, AbstractEnd;
      TS RefTs;

      // Nothing is recomputed while recording or while the stats are still valid.
      if (!Values.Invalid || Running) return;

      RefTs = RefTs();

      // Single-point mode converts Select seconds to one index. Range mode runs from RangeX to
      // RangeY, and the +1 makes the RangeY index inclusive.
      if (!AIdex.mRangeMode) {
         AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
         AbstractEnd = AbstractPos + 1;
      } else {
         AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds())));
         AbstractEnd = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()))) + 1;
      }

      // Negative starts clamp to 0. Because CrawlEnd is capped at PoolLen, a range outside the
      // data leaves Num at 0.
      AbstractPos = Math.max(0, AbstractPos);
      AbstractEnd = Math.max(AbstractPos, AbstractEnd);

      Values.Reset();

      // These flags let the first row seed max and min, since the arrays start at 0 after Reset.
      boolean[] HasMax = new boolean[NumValues];
      boolean[] HasMin = new boolean[NumValues];

      float[] Raw = new float[NumValues];

      int CrawlEnd = Math.min(Rec.PoolLen, AbstractEnd);
      for (int CrawlPos = AbstractPos; CrawlPos < CrawlEnd; CrawlPos++) {
         System.arraycopy(Rec.PoolBuf, CrawlPos * NumValues, Raw, 0, NumValues);
         Raw[IdxAdd] = Raw[0] + Raw[1];
         Raw[IdxSub] = Raw[0] - Raw[1];

         NowSec = Rec.DataToTime(CrawlPos);

         Values.Num++;

         for (int A = 0; A < NumValues; A++) {
            final float Cur = Raw[A];

            if (!HasMax[A] || Cur > Values.Max[A]) {
               HasMax[A] = true;
               Values.Max[A] = Cur;
               Values.MaxSec[A] = NowSec;
            }

            if (!HasMin[A] || Cur < Values.Min[A]) {
               HasMin[A] = true;
               Values.Min[A] = Cur;
               Values.MinSec[A] = NowSec;
            }

            Values.Sum[A] += Cur;
            Values.Mean[A] = (float) (Values.Sum[A] / Values.Num);
         }
         Values.OneSec = NowSec;
      }
      // One gets the last row crawled, or zeros when the range held no rows.
      System.arraycopy(Raw, 0, Values.One, 0, NumValues);

      Values.Invalid = false;
   }

   // Pu2RangeValues
   static class Pu2RangeValues {
      /**
       * Indices into All and uAll.
       */
      static final int StatType_Mean = 0;
      static final int StatType_Max = 1;
      static final int StatType_Min = 2;
      static final int StatType_One = 3;
      final float[] Mean = new float[NumValues];
      final float[] Max = new float[NumValues];
      final float[] Min = new float[NumValues];
      final float[] One = new float[NumValues];
      final float[][] All = new float[][]{Mean, Max, Min, One};

      final float[] MaxSec = new float[NumValues];
      final float[] MinSec = new float[NumValues];
      float OneSec;

      /**
       * There are five entries: the four channels plus a joined text in the last slot.
       */
      final AUiValue[] uMean = new AUiValue[]{
         new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()
      };
      final AUiValue[] uMax = new AUiValue[]{
         new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()
      };
      final AUiValue[] uMin = new AUiValue[]{
         new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()
      };

      final AUiValue[] uOne = new AUiValue[]{
         new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()
      };

      final AUiValue[][] uAll = new AUiValue[][]{uMean, uMax, uMin, uOne};

      long Num;
      boolean Invalid;
      private boolean UnitStrChanged;
      private String UnitStr = "";

      final AUiValue uRangeX = new AUiValue();
      final AUiValue uRangeY = new AUiValue();

      final double[] Sum = new double[NumValues];

      Pu2RangeValues() {
         Reset();
      }

      /**
       * Outside range mode only the One statistic is shown, whatever was asked.
       */
      int UiConvertRangeStatType(int StatType) {
         if (!AIdex.mRangeMode) return uAll.length - 1;
         return StatType;
      }

      /**
       * A unit change forces every text to be reformatted, even when the values are unchanged.
       */
      AUiValue[] UiValidateAndGetValues(int StatType, TS RefTs, Pu2Recx Rec) {
         final String _UnitStr = Rec.UnitStr();
         if (!_UnitStr.equals(UnitStr)) {
            UnitStr = _UnitStr;
            UnitStrChanged = true;
         } else {
            UnitStrChanged = false;
         }
         UiValidate(StatType, RefTs, Rec);
         return uAll[StatType];
      }

      void UiValidate(int StatType, TS RefTs, Pu2Recx Rec) {

         float TotalSeconds = Rec.TotalSeconds();
         float[] Stat = All[StatType];
         AUiValue[] uStat = uAll[StatType];
         boolean UpdatedAny = false;
         for (int A = 0; A < uStat.length; A++) {
            // the last entry joins the texts of the four values
            if (A == NumValues) {
               if (UpdatedAny) {
                  uStat[A].Text(uStat[0].Text()
                     + " " + uStat[1].Text()
                     + " " + uStat[2].Text()
                     + " " + uStat[3].Text());
               }
            } else {
               // A text such as "120.0 ㎜Hg" is rebuilt when the unit changed or when Check returns
               // false for the value.
               if (UnitStrChanged || !uStat[A].Check(Stat[A])) {

                  uStat[A].Text(String.format("%.1f " + UnitStr, Stat[A]));
                  UpdatedAny = true;
               }
            }
         }

         // Range mode shows both ends of the range. Otherwise it shows the selected time, and "-
         // s" stands in for the second end.
         if (AIdex.mRangeMode) {

            float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds);
            float RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);

            if (!uRangeX.Check(RangeX)) uRangeX.Text(String.format("%.1f s", RangeX));
            if (!uRangeY.Check(RangeY)) uRangeY.Text(String.format("%.1f s", RangeY));

         } else {
            float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);
            if (!uRangeX.Check(RangeX)) uRangeX.Text(String.format("%.1f s", RangeX));
            if (!uRangeY.Check(-1.0f)) uRangeY.Text("- s");
         }
      }

      void Reset() {
         Arrays.fill(Mean, 0.0f);
         Arrays.fill(Max, 0.0f);
         Arrays.fill(Min, 0.0f);
         Arrays.fill(One, 0.0f);

         Arrays.fill(MaxSec, 0.0f);
         Arrays.fill(MinSec, 0.0f);
         OneSec = 0.0f;

         Num = 0;

         Arrays.fill(Sum, 0.0f);
         Invalid = true;
      }
   }
   ;
   // Pu2RangeValues

   static final int _Cmd_Start = 40320000;

   static final int _Cmd_UpGrp = 40220000;
   /**
    * 40220000 + 1 = 40220001.
    */
   static final int _Cmd_UpPort = _Cmd_UpGrp + 1;

   int mDragCmd = -1;

   /**
    * Zeroing CrawlRaw makes the next Update re-crawl the whole pool.
    */
   void Reset() {
      mTestValues.Reset();
      mAnalValues.Reset();

      CrawlRaw = 0;

      OnChangeRange();
   }

   void From(Pu2Test Other) {
      Cfg_Scl = Other.Cfg_Scl;
   }

   void Invalidate() {
      // -1 sets the scale to a value that cannot occur.
      Cfg_Scl = -1;

      mTestValues.Reset();
      mAnalValues.Reset();
   }

   /**
    * Reused scratch row, so nothing is allocated per sample.
    */
   final float[] _Raw = new float[NumValues];

   void Update(Pu2Recx Rec, Pux_Dev Pux, boolean Crawling) {

      // The lock is held across the whole crawl, so Pu2Recx.Update cannot shift or append rows
      // meanwhile.
      synchronized (Rec.PoolBuf) {

         final float[] Raw = _Raw;

         if (Rec.PoolLen > 0 && (Crawling || IsRunning())) {

            // After the recorder drops its oldest rows, CrawlRaw can exceed PoolLen. It is then
            // clamped, and crawling resumes at the new end without recounting the shifted rows.
            int CrawlPos = Math.min(CrawlRaw, Rec.PoolLen);
            int CrawlEnd = Rec.PoolLen;

            long NowMs;
            float NowSec;

            boolean AnyDataUpdated = false;
            for (; CrawlPos < CrawlEnd; CrawlPos++) {

               AnyDataUpdated = true;

               System.arraycopy(Rec.PoolBuf, CrawlPos * NumValues, Raw, 0, NumValues);
               Raw[IdxAdd] = Raw[0] + Raw[1];
               Raw[IdxSub] = Raw[0] - Raw[1];

               // Example: with SamplingMs 250, row 8 gives 2000 ms, or 2.0 s. AppStartMs cancels
               // out.
               NowMs = AppStartMs + Rec.SamplingMs * CrawlPos;
               NowSec = (NowMs - AppStartMs) / 1000.0f;

               // Test
               {
                  mTestValues.Num++;
                  for (int A = 0; A < NumValues; A++) {
                     final float Cur = Raw[A];
                     // The first row seeds max and min.
                     if (mTestValues.Num == 1 || Cur > mTestValues.Max[A]) {
                        mTestValues.Max[A] = Cur;
                        mTestValues.MaxSec[A] = NowSec;
                     }
                     if (mTestValues.Num == 1 || Cur < mTestValues.Min[A]) {
                        mTestValues.Min[A] = Cur;
                        mTestValues.MinSec[A] = NowSec;
                     }
                     mTestValues.Sum[A] += Cur;
                     mTestValues.Mean[A] = (float) (mTestValues.Sum[A] / mTestValues.Num);
                  }
                  mTestValues.OneSec = NowSec;
               }
            }

            CrawlRaw = CrawlPos;

            if (AnyDataUpdated) {
               // One ends up holding the last row crawled.
               System.arraycopy(Raw, 0, mTestValues.One, 0, NumValues);
            }

         }
      }
   }
}
