/*
 * Keeps running and range statistics over the rows a Pu2Recx pools, for its four columns: two
 * sensor values, their sum and their difference. Update crawls new rows incrementally into
 * mTestValues while running or when a file is loaded. CalcAnalysisRangeStats recomputes
 * mAnalValues over the selected time point or range once recording has stopped and the range has
 * changed. Pu2RangeValues holds mean, max, min and last value per column together with their
 * formatted texts. Start and Stop drive the recorder, and Stop saves the pool plus a JSON .met
 * file from DocTs, which LoadData reads back.
 */
package com.symeren.rel4dmt_pri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class Pu2Test extends ADocx
{
  static final int NumSensors = 2;
  static final int NumValues = 2 + 2;  // See Pu2Recx
  /**
   * Column indices of the sum and difference in each pooled row.
   */
  static final int IdxAdd = 2;
  static final int IdxSub = 3;

  static final int StdDps = 4, _Cmd_Start = 40320000, _Cmd_UpPort = 40220001, _Cmd_UpGrp = 40220000;

  static final float StdCps = 1F / StdDps;

  int PortSelTest = Pu2Test.IdxAdd;
  Pu2RangeValues mTestValues = new Pu2RangeValues();
  Pu2RangeValues mAnalValues = new Pu2RangeValues();

  int PortSelAnal, RangeViewMode;
  /**
   * Index of the next pool row that Update has not yet counted into mTestValues.
   */
  int CrawlRaw;
  int mDragCmd = -1;  // Drag

  /**
   * Scratch row reused by every Update call instead of allocating one each time.
   */
  final float[] _Raw = new float[NumValues];  // Reusing

  int Cfg_Scl;


  Pu2Test(AConfData Conf, int Key)
  {
    super(0, Conf, Key);
    Cfg_Scl = 200;
    Reset();
  }


  Pu2Test(Pu2Test Other)
  {
    super(Other.mDocType, Other.AppConf, Other.AppKey);

    From(Other);
  }


  /**
   * Writes DocTs as JSON indented by one space; any exception is swallowed.
   */
  void SaveMeta(String Name)
  {
    File OutFile = ADocx.GetUserFile(Name);
    FileOutputStream os = null;

    try
    {
      JSONObject J = new JSONObject();
      DocTs.Save(J);

      os = new FileOutputStream(OutFile, false);
      os.write(J.toString(1).getBytes());
      os.flush();
    }

    catch (Exception e) {}

    finally { Utils.ForceClose(os); }
  }


  /**
   * Restores DocTs only when the meta file exists; read or parse exceptions are swallowed.
   */
  void LoadMeta(Pu2Recx Rec, String Name)
  {
    File InFile = ADocx.GetUserFile(Name);
    try
    {
      assert InFile != null;
      if ( InFile.exists() )
      {
        String JStr = Utils.ReadString(InFile);
        JSONObject J = new JSONObject(JStr);
        DocTs.Load(J);
      }
    }
    catch (Exception e) {}
  }


  @Override void LoadData(ARecx _Rec, String Name)
  {
    super.LoadData(_Rec, Name);

    Pu2Recx Rec = (Pu2Recx)_Rec;

    // The recorder reads the file first, so the reset and full crawl that follow count every
    // loaded row. The meta name replaces everything from the first period, e.g. "abc.dat" becomes
    // "abc.met", so Name must contain a period.
    Rec.Load(Name);
    Reset();
    Update(Rec, null, true);

    LoadMeta(Rec, Name.substring(0, Name.indexOf('.')) + ".met");
  }


  @Override void Start(ARecx _Rec)
  {
    super.Start(_Rec);

    Pu2Recx Rec = (Pu2Recx)_Rec;

    // The start time feeds the saved file name; the recorder is started only if it is not already
    // running.
    AppStartMs = System.currentTimeMillis();
    Reset();

    if ( !Rec.IsRunning() ) Rec.Start();
  }


  @Override void Stop(ARecx _Rec)
  {
    super.Stop(_Rec);

    Pu2Recx Rec = (Pu2Recx)_Rec;

    if ( Rec.IsRunning() ) Rec.Stop();

    // Save returns the prefix including the channel, so the .met file lands beside the .dat file,
    // where LoadData finds it by swapping the extension.
    if ( Logging )
    {
      String NamePrefix = Rec.Save(0, AppKey, AppStartMs);  // Will be with Channel suffix
      SaveMeta(NamePrefix + ".met");
    }
  }


  /**
   * Marks both stat sets stale; CalcAnalysisRangeStats recomputes a set only while it is flagged.
   */
  @Override void OnChangeRange()
  {
    mTestValues.Invalid = true;
    mAnalValues.Invalid = true;
  }


  /**
   * Recomputes only when the set is stale and nothing is running. Outside range mode it covers the
   * single row at the Select time. In range mode it covers RangeX through RangeY inclusive, hence
   * the +1.
   */
  void CalcAnalysisRangeStats(Pu2Recx Rec, Pu2RangeValues Values)
  {
    if ( !Values.Invalid || Running ) return;

    TS RefTs = RefTs();
    int AbstractPos, AbstractEnd;

    if ( !AIdex.mRangeMode )
    {
      AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
      AbstractEnd = AbstractPos + 1;
    }
    else  // AIdex.mRangeMode==true
    {
      AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds())));
      AbstractEnd = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()))) + 1;
    }

    // A negative start is clamped to 0, an end before the start gives an empty range, and the loop
    // also stops at PoolLen.
    AbstractPos = Math.max(0, AbstractPos);
    AbstractEnd = Math.max(AbstractPos, AbstractEnd);

    Values.Reset();
    // These flags let the first row in range seed max and min regardless of their reset values.
    final boolean[] HasMax = new boolean[NumValues];
    final boolean[] HasMin = new boolean[NumValues];
    final float[] Raw = new float[NumValues];

    for (int CrawlPos = AbstractPos, CrawlEnd = Math.min(Rec.PoolLen, AbstractEnd); CrawlPos < CrawlEnd; ++CrawlPos)  // Linear
    {
      System.arraycopy(Rec.PoolBuf, CrawlPos * NumValues, Raw, 0, NumValues);
      // Sum and difference are recomputed from the two sensor columns rather than taken from
      // storage.
      Raw[IdxAdd] = Raw[0] + Raw[1];
      Raw[IdxSub] = Raw[0] - Raw[1];

      float NowSec = Rec.DataToTime(CrawlPos);

      Values.Num += 1;

      for (int A=0; A<NumValues; ++A)
      {
        float Cur = Raw[A];

        if ( !HasMax[A] || (Cur > Values.Max[A]) ) { HasMax[A] = true; Values.Max[A] = Cur; Values.MaxSec[A] = NowSec; }
        if ( !HasMin[A] || (Cur < Values.Min[A]) ) { HasMin[A] = true; Values.Min[A] = Cur; Values.MinSec[A] = NowSec; }

        Values.Sum[A] += Cur;
        // Sum is kept in double and the mean is refreshed per row, e.g. rows 100 and 110 give Num
        // 2 and mean 105.
        Values.Mean[A] = (float)(Values.Sum[A] / Values.Num);
      }

      Values.OneSec = NowSec;
    }

    // One receives the last row in range; for an empty range it stays all zeros.
    System.arraycopy(Raw, 0, Values.One, 0, NumValues);

    Values.Invalid = false;
  }


  /**
   * Clears both stat sets and rewinds the crawl cursor, so the next Update recounts the pool from
   * row 0.
   */
  void Reset()
  {
    mTestValues.Reset();
    mAnalValues.Reset();
    CrawlRaw = 0;

    OnChangeRange();
  }


  /**
   * Only Cfg_Scl is copied; the statistics keep their freshly reset state.
   */
  void From(Pu2Test Other)
  {
    Cfg_Scl = Other.Cfg_Scl;
  }


  /**
   * Sets Cfg_Scl to -1 and clears both stat sets.
   */
  void Invalidate()
  {
    Cfg_Scl = -1;
    mTestValues.Reset();
    mAnalValues.Reset();
  }


  /**
   * Holds the recorder's pool lock so rows cannot shift during the crawl. It does work only when
   * the pool has rows and either a crawl is requested or the document is running.
   */
  void Update(Pu2Recx Rec, Pux_Dev Pux, boolean Crawling)
  {
    synchronized (Rec.PoolBuf)
    {
      float[] Raw = _Raw;

      if ( 0 < Rec.PoolLen && ( Crawling || IsRunning() ) )
      {
        boolean AnyDataUpdated = false;

        // The cursor is capped at PoolLen because the recorder may have dropped its oldest rows,
        // so the crawl never starts past the end.
        int CrawlPos = Math.min(CrawlRaw, Rec.PoolLen);
        int CrawlEnd = Rec.PoolLen;

        for (; CrawlPos < CrawlEnd; ++CrawlPos )
        {
          AnyDataUpdated = true;

          System.arraycopy(Rec.PoolBuf, CrawlPos * NumValues, Raw, 0, NumValues);
          Raw[IdxAdd] = Raw[0] + Raw[1];
          Raw[IdxSub] = Raw[0] - Raw[1];

          // Time is derived from the row index, e.g. row 8 at 250 ms gives 2.0 s.
          long NowMs = AppStartMs + Rec.SamplingMs * CrawlPos;
          float NowSec = (float)(NowMs - AppStartMs) / 1000F;

          mTestValues.Num += 1;

          for (int A=0; A<NumValues; ++A)
          {
            float Cur = Raw[A];

            // Num == 1 lets the first row seed max and min.
            if ( mTestValues.Num == 1 || Cur > mTestValues.Max[A] ) { mTestValues.Max[A] = Cur; mTestValues.MaxSec[A] = NowSec; }
            if ( mTestValues.Num == 1 || Cur < mTestValues.Min[A] ) { mTestValues.Min[A] = Cur; mTestValues.MinSec[A] = NowSec; }

            mTestValues.Sum[A] += Cur;
            mTestValues.Mean[A] = (float)(mTestValues.Sum[A] / mTestValues.Num);
          }

          mTestValues.OneSec = NowSec;
        }

        CrawlRaw = CrawlPos;

        // One takes the last crawled row only when new rows arrived, otherwise keeping its
        // previous value.
        if ( AnyDataUpdated ) System.arraycopy(Raw, 0, mTestValues.One, 0, NumValues);
      }
    }
  }


  /**
   * Holds per-column mean, max, min and last value plus the times of the extremes, with cached
   * display texts; All and uAll are indexed by the StatType constants.
   */
  static class Pu2RangeValues
  {
    static final int StatType_Mean = 0,
                     StatType_Max  = 1,
                     StatType_Min  = 2,
                     StatType_One  = 3;

    boolean Invalid;
    long    Num;
    float   OneSec;

    final float[] Mean = new float[NumValues],
                  Max  = new float[NumValues],
                  Min  = new float[NumValues],
                  One  = new float[NumValues];

    final float[][] All = { Mean, Max, Min, One };

    final float[] MaxSec = new float[NumValues],
                  MinSec = new float[NumValues];

    final AUiValue[] uMean = { new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue() },  // NumValues texts plus one joined text
                     uMax  = { new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue() },
                     uMin  = { new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue() },
                     uOne  = { new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue() };

    final AUiValue[][] uAll = { uMean, uMax, uMin, uOne };

    /**
     * Last unit text used for formatting; a change forces every value text to be rebuilt.
     */
    private String  UnitStr = "";  private boolean UnitStrChanged;
    final    AUiValue uRangeX = new AUiValue(), uRangeY = new AUiValue();

    final double[] Sum = new double[NumValues];


    Pu2RangeValues()
    {
      Reset();
    }


    /**
     * Outside range mode only the last-value set applies, so any type maps to index 3.
     */
    int UiConvertRangeStatType(int StatType)
    {
      return ( AIdex.mRangeMode ) ? StatType : (uAll.length - 1);
    }


    /**
     * Detects a unit change before refreshing, then returns the texts for the requested stat.
     */
    AUiValue[] UiValidateAndGetValues(int StatType, TS RefTs, Pu2Recx Rec)  // Mean, Max, Min, One
    {
      String _UnitStr = Rec.UnitStr();
      if ( !_UnitStr.equals(UnitStr) ) { UnitStr = _UnitStr; UnitStrChanged = true; }
      else { UnitStrChanged = false; }

      UiValidate(StatType, RefTs, Rec);
      return uAll[StatType];
    }


    void UiValidate(int StatType, TS RefTs, Pu2Recx Rec)
    {
      float TotalSeconds = Rec.TotalSeconds();

      float[] Stat = All[StatType];
      AUiValue[] uStat = uAll[StatType];

      boolean UpdatedAny = false;

      // The first four entries show one column each and are rebuilt when the unit changed or Check
      // fails. The last entry joins them with spaces, e.g. "120.0 ㎜Hg 80.0 ㎜Hg 200.0 ㎜Hg 40.0
      // ㎜Hg", and only when an entry changed.
      for (int A=0; A<uStat.length; ++A)
      {
        if ( A == uStat.length - 1 )  // The last one
        {
          if ( UpdatedAny ) uStat[A].Text(uStat[0].Text() + String.format(" %s", uStat[1].Text()) + " " + uStat[2].Text() + " " + uStat[3].Text());  // Concat
        }

        else if ( UnitStrChanged || !uStat[A].Check(Stat[A]) )
        {
          uStat[A].Text(String.format("%.1f " + UnitStr, Stat[A]));
          UpdatedAny = true;
        }
      }

      // Range mode shows both range ends in seconds; otherwise it shows the select time and a "-
      // s" placeholder checked against -1.
      if ( AIdex.mRangeMode )
      {
        float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds);
        float RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);

        if ( !uRangeX.Check(RangeX) ) uRangeX.Text(String.format("%.1f s", RangeX));
        if ( !uRangeY.Check(RangeY) ) uRangeY.Text(String.format("%.1f s", RangeY));
      }
      else
      {
        float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);

        if ( !uRangeX.Check(RangeX) ) uRangeX.Text(String.format("%.1f s", RangeX));
        if ( !uRangeY.Check(-1F) ) uRangeY.Text("- s");
      }
    }


    /**
     * Setting Invalid makes the next analysis request recompute this set.
     */
    void Reset()
    {
      Arrays.fill(Mean, 0F);
      Arrays.fill(Max, 0F);
      Arrays.fill(Min, 0F);
      Arrays.fill(One, 0F);

      Arrays.fill(MaxSec, 0F);
      Arrays.fill(MinSec, 0F);

      OneSec = 0F;

      Num = 0L;
      Arrays.fill(Sum, 0F);

      Invalid = true;
    }
  }
}
