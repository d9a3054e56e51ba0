/*
 * Wraps android.util.Log with per-thread nesting of enter/leave zones. Each thread gets a TLog
 * record in all_tls, keyed by thread id and locked on the map, holding a stack of zone tags and an
 * indentation string. enter pushes a zone and leave pops one, so calls must pair on the same
 * thread. With UseCompatLog set, tags and indentation come from the call stack in CompatLogEx
 * instead. Every line passes through __log_raw, which applies Config.logging and suppress_bits and
 * copies the line to AConsole.This when that is set.
 */
package com.symeren.rel4dmt_pri_pul;

import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.util.ArrayList;

public class TLog
{
  private static boolean UseCompatLog=true;

  /**
   * Level codes. __log_raw maps 0 to 4 onto Log.v, i, d, w and e, and each code is also the bit
   * position tested in suppress_bits.
   */
  static final int __V=0;
  static final int __I=1;
  static final int __D=2;
  static final int __W=3;
  static final int __E=4;

  private static final LongSparseArray<TLog> all_tls=new LongSparseArray<TLog>();
  private ArrayList<LogZoneParams> args;
  long thread_id;
  private String tabs;

  static class Helper
    {
    private static final String ThisClassName=TLog.class.getName();

    /**
     * Package prefix of this class; a stack frame whose class name starts with it counts as
     * application code.
     */
    private static final String ThisPackageName=ThisClassName.substring(0,ThisClassName.lastIndexOf('.'));

    private static String GetSimpleClassName(String ClassName)
      {
      int Dot=ClassName.lastIndexOf('.');
      String TClassName;
      if (Dot>=0)
        {
        TClassName=ClassName.substring(Dot+1);
        }
      else
        {
        TClassName=ClassName;
        }
      return TClassName;
      }

    private static int GetFirstPackageStack(StackTraceElement[] Elements)
      {
      for(int i=0;i<Elements.length;i++)
        {
        if (Elements[i].getClassName().startsWith(ThisPackageName))
          {
          return i;
          }
        }
      return -1;
      }

    private static int GetFinalPackageStack(StackTraceElement[] Elements)
      {
      for(int i=Elements.length-1;i>=0;i--)
        {
        if (Elements[i].getClassName().startsWith(ThisPackageName))
          {
          return i;
          }
        }
      return -1;
      }

    }

  private TLog(long _thread_id)
    {
    args=new ArrayList<LogZoneParams>();
    thread_id=_thread_id;
    tabs="";
    }

  private void __enter(String tag,boolean log_enterance)
    {
    LogZoneParams params=new LogZoneParams();
    params.log_enterance=log_enterance;
    params.log_tag=tag;
    args.add(params);
    // Adds two spaces per open zone, which __leave trims again; __tag reports the innermost zone's
    // tag.
    tabs+="  ";
    }

  private void __leave()
    {
    args.remove(args.size()-1);
    int tabs_len=tabs.length();
    if (tabs_len>=2)
      {
      tabs=tabs.substring(0,tabs_len-2);
      }
    }

  private String __tag()
    {
    String log_tag;
    if(args.size()>0)
      {
      log_tag=args.get(args.size()-1).log_tag;
      }
    else
      {
      // With no open zone, the tag comes from the first package frame of the current stack, or
      // from the thread's string form when there is none.
      StackTraceElement[] Elements=(new Throwable()).getStackTrace();
      int iFirst=Helper.GetFirstPackageStack(Elements);
      if (iFirst>=0)
        {
        log_tag=Elements[iFirst].getMethodName();
        }
      else
        {
        log_tag=Thread.currentThread().toString();
        }
      }
    return log_tag;
    }

  static void enter(String tag)
    {
    enter_ex(1,tag,true);
    }

  static void enter(String tag,boolean log_entrance)
    {
    enter_ex(1,tag,log_entrance);
    }

  /**
   * NumForeSkips counts wrapper frames between the caller and here: enter passes 1 for itself, and
   * enter_ex adds 1 for its own frame when calling CompatLogEx.
   */
  static void enter_ex(int NumForeSkips,String tag,boolean log_entrance)
    {
    if (Config.logging)
      {
      long tid=Thread.currentThread().getId();
      synchronized(all_tls)
        {
        TLog tl=all_tls.get(tid);
        if (tl==null)
          {
          tl=new TLog(tid);
          all_tls.put(tid,tl);
          }
        // The opening brace is logged before the push, so it is indented at the outer level. leave
        // pops before logging the closing brace, so the two line up.
        if (log_entrance)
          {
          if (UseCompatLog)
            {
            CompatLogEx(NumForeSkips+1,TLog.__I,"{");
            }
          else
            {
            __log_raw(TLog.__I,tag,tl.tabs+"{");
            }
          }
        tl.__enter(tag,log_entrance);
        }
      }
    }

  /**
   * Does nothing when logging is off or this thread has no record. The closing brace is written
   * only if the popped zone logged its opening one.
   */
  static void leave()
    {
    if (Config.logging)
      {
      long tid=Thread.currentThread().getId();
      synchronized(all_tls)
        {
        TLog tl=all_tls.get(tid);
        if (tl!=null)
          {
          LogZoneParams params=null;
          int nArgs=tl.args.size();
          if (nArgs>0)
            {
            params=tl.args.get(nArgs-1);
            }
          tl.__leave();
          if (params!=null && params.log_enterance)
            {
            if (UseCompatLog)
              {
              CompatLogEx(1,TLog.__I,"}");
              }
            else
              {
              __log_raw(TLog.__I,params.log_tag,tl.tabs+"}");
              }
            }
          }
        }
      }
    }

  static void CompatLogEx(int NumForeSkips,int Lvl,String Msg)
    {
    // Frames are counted from here. When the first package frame is this method itself (iFirst 0),
    // a call from enter_ex arrives with 2 and becomes 3. That skips CompatLogEx, enter_ex and
    // enter and lands on the caller of enter.
    StackTraceElement[] Elements=(new Throwable()).getStackTrace();
    int iFirst=Helper.GetFirstPackageStack(Elements);
    if (iFirst>=0)
      {
      NumForeSkips=NumForeSkips+iFirst+1;
      }
    // Frames below the deepest package frame do not count toward the indentation.
    int NumBackSkips=0;
    int iFinal=Helper.GetFinalPackageStack(Elements);
    if (iFinal>=0)
      {
      NumBackSkips=Elements.length-1-iFinal;
      }
    String Tag;
    if (NumForeSkips<Elements.length)
      {
      StackTraceElement LStack=Elements[NumForeSkips];
      String TClassName=Helper.GetSimpleClassName(LStack.getClassName());
      String TMethodName=LStack.getMethodName();
      Tag=TClassName+"."+TMethodName;
      }
    else
      {
      // When the skip count runs past the stack, the thread name serves as the tag.
      Tag=Thread.currentThread().getName();
      }
    {
    // One space per frame from the tagged caller down to the deepest package frame. E.g. 12 frames
    // with 3 skipped above and 4 below give 5 leading spaces.
    int NumStacks=(Elements.length-(NumForeSkips+NumBackSkips));
    if (NumStacks>0)
      {
      StringBuilder MsgSb=new StringBuilder(" ".length()*NumStacks+Msg.length());
      for (int i=0;i<NumStacks;i++)
        {
        MsgSb.append(" ");
        }
      MsgSb.append(Msg);
      Msg=MsgSb.toString();
      }
    }
    __log_raw(Lvl,Tag,Msg);
    }

  static void CompatLog(int Lvl,String Msg)
    {
    CompatLogEx(1,Lvl,Msg);
    }

  static final int BitsEvery=31; // 0...4=31;
  static final int BitV=1<<0;
  static final int BitI=1<<1;
  static final int BitD=1<<2;
  static final int BitW=1<<3;
  static final int BitE=1<<4;
  /**
   * BitsLight covers verbose and info (3), and BitsHeavy covers debug, warning and error (28).
   * Assigning one of them to suppress_bits silences those levels.
   */
  static final int BitsLight=BitV|BitI;
  static final int BitsHeavy=BitsEvery-BitsLight;

  /**
   * A set bit 1<<level suppresses that level in __log_raw and __log; 0 lets every level through
   * while Config.logging is on.
   */
  static int suppress_bits=0;

  /**
   * Returns whether the line was emitted. Codes outside 0 to 4 go to standard output instead of
   * the Android log.
   */
  static boolean __log_raw(int lvl,String tag,String s)
    {
    boolean doit=Config.logging && (suppress_bits & (1<<lvl))==0;
    if (doit)
      {
      if (lvl==__V)
        {
        Log.v(tag,s);
        }
      else if (lvl==__I)
        {
        Log.i(tag,s);
        }
      else if (lvl==__D)
        {
        Log.d(tag,s);
        }
      else if (lvl==__W)
        {
        Log.w(tag,s);
        }
      else if (lvl==__E)
        {
        Log.e(tag,s);
        }
      else
        {
        System.out.println("["+tag+"]"+s);
        }
      if (AConsole.This!=null)
        {
        AConsole.This.Write("["+tag+"]"+s);
        }
    }
    return doit;
    }

  static boolean __log(int lvl,String s)
    {
    boolean doit=Config.logging && (suppress_bits & (1<<lvl))==0;
    if (doit)
      {
      if (UseCompatLog)
        {
        // 2 skips __log and the v/i/d/w/e wrapper, so the tag names the code that called the
        // wrapper. Calling __log directly would tag that caller's caller instead.
        CompatLogEx(2,lvl,s);
        }
      else
        {
        Thread th=Thread.currentThread();
        long tid=th.getId();
        synchronized(all_tls)
          {
          TLog tl=all_tls.get(tid);
          if (tl==null)
            {
            tl=new TLog(tid);
            all_tls.put(tid,tl);
            }
          String tag=tl.__tag();
          // doit takes __log_raw's answer, which applies the same logging and suppression check.
          doit=__log_raw(lvl,tag,tl.tabs+s);
          }
        }
    }
    return doit;
    }

  static boolean v(String s) {return __log(__V,s);}

  static boolean i(String s) {return __log(__I,s);}

  static boolean d(String s) {return __log(__D,s);}

  static boolean w(String s) {return __log(__W,s);}

  static boolean e(String s) {return __log(__E,s);}

  static String getExceptionMessage(Throwable e)
    {
    StringBuilder sb=new StringBuilder(128);
    sb.append(e.getClass().getSimpleName());
    StackTraceElement[] Elements=e.getStackTrace();
    int iFirst=Helper.GetFirstPackageStack(Elements);
    if (iFirst>=0)
      {
      StackTraceElement Element=Elements[iFirst];
      sb.append(" at ");
      String TClassName=Helper.GetSimpleClassName(Element.getClassName());
      sb.append(TClassName);
      sb.append(".");
      String TMethodName=Element.getMethodName();
      sb.append(TMethodName);
      sb.append("+");
      int TLineNumber=Element.getLineNumber();
      sb.append(TLineNumber);
      }
    String Msg=e.getMessage();
    if (Msg!=null && Msg.length()>0)
      {
      sb.append(", ");
      sb.append(e.getMessage());
      }
    return sb.toString();
    }

  /**
   * The stack trace is printed only if e() emitted the line, so suppressing the error level also
   * hides traces. The summary is returned either way.
   */
  static String logException(Throwable e)
    {
    String msg=getExceptionMessage(e);
    if (Config.logging)
      {
      if (e(msg))
        {
        e.printStackTrace(System.out);
        }
      }
    return msg;
    }
  }
