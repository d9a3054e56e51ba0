/*
 * Holds app-wide static state for the index screen: the current and primary modes, the pane count,
 * name tables for modes and body parts, and run flags. The mode checks compare the single shared
 * mMode against one to four constants. In builds where Config.IdexBuild is false, OnPriModChange
 * copies PriMod into each non-null record as Pu2TestMode, so it has to run after PriMod changes.
 * The part helpers decode six-digit specs into table lookups. DrawUserInfo caches the formatted
 * user line and the split path between calls and rebuilds them only when the source references
 * change.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Calendar;

class AIdex
{
  static final String LocFrag  = "Program";
  static final String LocGask  = "Window";

  static final int  Mgmt       = 0;
  static final int  Test       = 1;
  static final int  Anal       = 2;
  static final int  Exer       = 3;
  static final int  Emgx       = 4;

  /**
   * AIdexBody reads this pane count to size its gasket array and to compute column widths.
   */
  static final int NumPanes    = Config.__IdexBuild ? 3 : 2;

  static       int  mMode;
  static       int  PriMod;
  static       int  PriNch    = 1;
  /**
   * Indexed by the same D that IsPuxTypePul receives; an entry of 1 marks that index as PUL, while
   * any other value, or an index outside 0..15, does not.
   */
  static final int[] PuxTypes = new int[16];

  /**
   * When Config.IdexBuild is false, D is ignored and the answer depends only on whether the
   * primary mode is Exer.
   */
  static boolean IsPuxTypePul(int D)
  {
    if ( !Config.IdexBuild )
      return PriMod == AIdex.Exer;
    else
    if ( D < 0 || D >= PuxTypes.length )
      return false;
    else
      return PuxTypes[D] == 1;
  }

  static boolean IsMode(int Mode1)
  {
    return mMode == Mode1;
  }

  static boolean IsModeOfAny(int Mode1)
  {
    return mMode ==  Mode1;
  }

  static boolean IsModeOfAny(int Mode1, int Mode2)
  {
    return mMode ==  Mode1 ||
           mMode ==  Mode2;
  }

  static boolean IsModeOfAny(int Mode1, int Mode2, int Mode3)
  {
    return mMode ==  Mode1 ||
           mMode ==  Mode2 ||
           mMode ==  Mode3;
  }

  static boolean IsModeOfAny(int Mode1, int Mode2, int Mode3, int Mode4)
  {
    return mMode ==  Mode1 ||
           mMode ==  Mode2 ||
           mMode ==  Mode3 ||
           mMode ==  Mode4;
  }

  static final String[] ModTypeNames = Config.__IdexBuild ? new String[] { "2EM", "ROM", "A2P/PUL"}
                                                          : new String[] { "2EM", "ROM", "A2P", "PUL"};

  static final String[] EmgPartGroups =      // Specs: (GGPPSS), GG=part-group, PP=part, SS=0=default 1=left 2=right
  {
    "Neck",       "Shoulders", "Trunk",   "The upper arm",   "Forearm",  "Pelvis",  "Thigh",  "The lower leg"
  };

  static final String[][] EmgPartNames =
  {
    { "(F) Stemocleidomastoid",                    "(B) Upper trapezius" },
    { "(F) Middle deltoid",        "(F) Anterior deltoid",    "(B) Middle trapezius", "(B) Lower trapezius" },
    { "(F) Penctoralis major (stemal head)",       "(F) Rectus abdorminus",         "(B) Teres Major" },
    { "(F) Biceps brachii (long head)",            "(B) Triceps brachii (long head)" },
    { "(F) Brachioradialis",       "(F) Flexor digitorum superficialis",     "(B) Brachioradialis" },
    { "(B) Gluteus maximus" },
    { "(F) Graciis", "(F) Sartorius", "(F) Rectus femoris", "(B) Biceps femonis",      "(B) Adductor magnus" },
    { "(F) Tibialis anterior",     "(B) Gastrocnemius (medial head)",      "(B) Gastrocnemius (lateral head)" },
  };

  static int mTestDelay1 = 0;
  static int mTestDelay1Ms;
  static boolean mTestDelay1Notified;

  static boolean mLogging;
  static boolean mSaving;
  static boolean mRunning;
  static boolean mTimeSyncEnable = true;
  static boolean mRangeMode      = true;
  static int     mAppKey;
  static long    mAppStartMs;
  static float   mAppElapsedS;
  static final TS mAppTs = new TS();

  /**
   * Runs only when Config.IdexBuild is false and both the view and its record array exist; null
   * record slots are skipped. Exer maps to 1 and every other PriMod to 0.
   */
  static void OnPriModChange()
  {
    if ( !Config.IdexBuild && AViewIdex.This != null && AViewIdex.This.mPu2Recs != null )
    {
      for ( int iRec = 0; iRec < AViewIdex.This.mPu2Recs.length; iRec++ )
      {
        if ( AViewIdex.This.mPu2Recs[iRec] != null )
        {
          AViewIdex.This.mPu2Recs[iRec].PutXpVal( "Pu2TestMode", PriMod == AIdex.Exer ? 1 : 0 );
        }
      }
    }
  }

  /**
   * Decodes GGPPSS, where each field counts from 1. For example, 20301 gives group 1, part 2 and
   * side 0, so "(B) Middle trapezius (L)"; SS=00 gives side -1 and adds no suffix. A spec of zero
   * returns Default unchanged, and the decoded digits must fall inside EmgPartNames or the array
   * lookup throws.
   */
  static String GetEmgPartDesc(int PartSpec, String Default)
  {
    if ( PartSpec != 0 )
    {
      int iGroup = (PartSpec / 10000) - 1;
      int iPart =  (PartSpec % 10000) / 100 - 1;
      int iSide =  (PartSpec % 100) - 1;

      Default = EmgPartNames[iGroup][iPart];

      if ( iSide >= 0 )
        Default += iSide == 0 ? " (L)" : " (R)";
    }

    return Default;
  }

  /**
   * Uses the same GGPPSS decoding as GetEmgPartDesc, but GG picks the pivot name and PP the joint
   * name, and the result is joined as joint:pivot.
   */
  static String GetMonPartDesc(int PartSpec, String Default)
  {
    if ( PartSpec != 0 )
    {
      int iPivot = (PartSpec / 10000) - 1;
      int iPart =  (PartSpec % 10000) / 100 - 1;
      int iSide =  (PartSpec % 100) - 1;

      Default = MonRecx.JointNames[iPart] + ":" + MonRecx.PivotNames[iPivot];

      if ( iSide >= 0 )
        Default += iSide == 0 ? " (L)" : " (R)";
    }

    return Default;
  }

  /**
   * These caches hold the values from the previous call and are compared by reference, so an equal
   * string held in a new object still triggers a rebuild.
   */
  private static String   UserNamePrv;
  private static String   UserBirthPrv;
  private static int      UserGenderPrv;
  private static String   UserPathPrv;
  private static String   UserString;
  private static String   UserPath1;
  private static String   UserPath2;

  static void DrawUserInfo(Canvas c, Paint p, int l, int r, int t, int b, int InfoColor)
  {
    if ( ADocx.UserInfo == null )
    {
      UserNamePrv  = null;
      UserBirthPrv = null;
      UserString = null;
    }
    else
    {
      try
      {
        String UserName = Utils.JsonGetString( ADocx.UserInfo, "Name" );
        String UserBirth = Utils.JsonGetString( ADocx.UserInfo, "Date of Birth" );
        int    UserGender = Utils.JsonGetI32( ADocx.UserInfo, "Gender", 0 );

        if ( UserName != UserNamePrv || UserBirth != UserBirthPrv || UserGender != UserGenderPrv )
        {
          UserNamePrv  = UserName;
          UserBirthPrv = UserBirth;
          UserGenderPrv = UserGender;

          UserString = UserName;

          // Gender codes 1, 2 and 3 map to M, F and *; any other value, including the default 0,
          // shows as ?.
          String GenStr = UserGender == 1 ? "M" : UserGender == 2 ? "F" : UserGender == 3 ? "*" : "?";

          if ( UserBirth == null || UserBirth.length() == 0 )
            UserString += " ("     + GenStr + ")";
          else
          {
            Calendar cal = Calendar.getInstance();
            int NowY = cal.get(Calendar.YEAR);
            // The year is taken as the digits before the first '-', and age counts the birth year
            // as 1, so a birth 30 years before the current year gives 31. If parsing fails, the
            // empty catch is reached after UserString already holds the bare name and the caches
            // are updated, so the bracket stays missing until an input changes.
            int BirthY = Integer.parseInt( UserBirth.substring( 0, UserBirth.indexOf('-') ) );
            int AgeKr = NowY - BirthY + 1;
            UserString += " ("     + GenStr + "." + AgeKr + ")";
          }
        }
      }
      catch (Exception e) {}
    }

    // Three stacked lines are centred vertically. For example, w=360 and h=100 give text sizes 20
    // and 20 and a gap of 2.5, for a total height of 65, so the first line starts 17.5 below t.
    int w = r - l;
    int h = b - t;
    float Text1S = Math.min( w / 18.f, h * 0.400f );
    float Text2S = Math.min( Text1S  , h * 0.275f );
    float TextGap = Math.max( 1, h * 0.025f );
    float TextAllH = Text1S + TextGap + Text2S + TextGap + Text2S;
    float Text1Y = t + (h - TextAllH) * 0.5f;
    float Text2Y = Text1Y + Text1S + TextGap;
    float x = (l + r) * 0.5f;

    if ( UserString != null )
    {
      p.setTextSize( Text1S );
      p.setColor( InfoColor );
      Utils.DrawTextSingle(c, x, Text1Y, Utils.UAncH0, UserString, p);
    }

    // This block does not depend on UserInfo, so the path lines still appear when no user record
    // is loaded.
    if ( ADocx.UserPath != null )
    {
      if ( UserPathPrv != ADocx.UserPath )
      {
        UserPathPrv = ADocx.UserPath;
        // The first part keeps the underscore. With no underscore, indexOf returns -1, so the
        // first line is empty and the second holds the whole path.
        int UnderBar = UserPathPrv.indexOf('_');
        UserPath1 = UserPathPrv.substring( 0, UnderBar + 1 );
        UserPath2 = UserPathPrv.substring( UnderBar + 1 );
      }

      p.setTextSize( Text2S );
      p.setColor( InfoColor );
      Utils.DrawTextSingle(c, x, Text2Y                        , Utils.UAncH0, UserPath1, p);
      Utils.DrawTextSingle(c, x, Text2Y + Text2S + TextGap, Utils.UAncH0, UserPath2, p);
    }
  }
}
