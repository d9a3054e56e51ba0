/*
 * Writes per-thread, indented messages to the Android log, and also to AConsole.This when that is
 * set. enter and leave bracket a zone: they push and pop a tag on the calling thread's TLog, found
 * by thread id in a shared map under that map's lock, and log "{" and "}" if asked. With
 * UseCompatLog set, messages go through CompatLogEx instead, which tags each one with the caller's
 * class and method from a stack trace. It indents the message by the number of this package's
 * frames from that caller out to the package's outermost frame. Nothing is written unless
 * Config.logging is true, and a level is dropped when its bit is set in suppress_bits.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.util.LongSparseArray;
import android.util.Log;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class TLog
{
	/**
	 * Level numbers double as bit positions in suppress_bits; note that __I is 1 and __D is 2.
	 * This makes BitsLight 3 and BitsHeavy 28.
	 */
	static final int __V=0;
	static final int __D=2;
	static final int __I=1;
	static final int __W=3;
	static final int __E=4;
	static final int BitsLight = (1<<__V)|(1<<__I);
	static final int BitsHeavy = (1<<__D)|(1<<__E)|(1<<__W);
	static final int BitsEvery = BitsHeavy|BitsLight;
	static final int BitV=(1<<__V);
	static final int BitI=(1<<__I);
	static final int BitD=(1<<__D);
	static final int BitW=(1<<__W);
	static final int BitE=(1<<__E);
	/**
	 * A set bit suppresses that level; for example, BitD|BitV silences debug and verbose.
	 */
	static int suppress_bits;
	private String tabs; // this is the thread private tabs string
	long thread_id;
	private ArrayList<LogZoneParams> args; // log zone stack
	private static boolean UseCompatLog=true;
	private static final LongSparseArray<TLog> all_tls; // per-thread logger instances, keyed by thread id
	static
	{
		all_tls=new LongSparseArray<TLog>();
		suppress_bits=0;
	}
	{
		args=new ArrayList<LogZoneParams>();
	}
	private TLog(long thread_id_in)
	{
		thread_id=thread_id_in;
		tabs="";
	}
	/**
	 * Each open zone adds two spaces of indentation, which is used when UseCompatLog is off.
	 */
	private void __enter(String tag, boolean log_enterance)
	{
		LogZoneParams params=new LogZoneParams();
		params.log_enterance=log_enterance;
		params.log_tag=tag;
		args.add(params);
		tabs+="  ";
	}
	/**
	 * Pops the innermost zone, so it expects an earlier matching __enter.
	 */
	private void __leave()
	{
		args.remove(args.size()-1);
		int tabs_len=tabs.length();
		if(tabs_len>=2)
			tabs=tabs.substring(0,tabs_len-2);
	}
	private String __tag()
	{
		String log_tag;
		if(args.size()>0)
			log_tag=args.get(args.size()-1).log_tag;
		else
		{
			// With no open zone, the tag falls back to the method of the first stack frame in this
			// package, or else to the thread's description.
			StackTraceElement[] Elements=new Throwable().getStackTrace();
			int iFirst=Helper.GetFirstPackageStack(Elements);
			if(iFirst>=0)
				log_tag=Elements[iFirst].getMethodName();
			else
				log_tag=Thread.currentThread().toString();
		}
		return log_tag;
	}
	static void enter(String tag) {enter_ex(1, tag, true);}
	static void enter(String tag, boolean log_entrance) {enter_ex(1, tag, log_entrance);}
	/**
	 * NumForeSkips counts wrapper frames above the real caller; enter passes 1 to skip itself.
	 */
	static void enter_ex(int NumForeSkips,String tag,boolean log_entrance)
	{
		if(Config.logging)
		{
			long tid=Thread.currentThread().getId();
			// The lock covers both the lookup and the lazy creation of this thread's TLog, so two
			// threads never update the map at once.
			synchronized(all_tls)
			{
				TLog t=all_tls.get(tid);
				if(t==null)
				{
					t=new TLog(tid);
					all_tls.put(tid, t);
				}
				if(log_entrance)
				{
					// The +1 skips enter_ex's own frame. Trace: CompatLogEx finds its own frame at
					// iFirst and adds 2+1, so index iFirst+3 skips enter_ex and enter and lands on
					// enter's caller.
					if(UseCompatLog)
						CompatLogEx(NumForeSkips+1,1,"{");
					else
						__log_raw(__I,tag,t.tabs+"{");
				}
				t.__enter(tag,log_entrance);
			}
		}
	}
	/**
	 * A thread that never called enter has no TLog, and then leave does nothing.
	 */
	static void leave()
	{
		if(Config.logging)
		{
			long tid=Thread.currentThread().getId();
			synchronized(all_tls)
			{
				TLog t=all_tls.get(tid);
				if(t!=null)
				{
					LogZoneParams params=null;
					final int nArgs=t.args.size();
					if(nArgs>0)
						params=t.args.get(nArgs-1);
					t.__leave();
					// now that we're out of this zone, the correct tab depth
					// must be set to account for the zone exit
					if(params!=null&&params.log_enterance)
					{
						// The value 1 skips leave's own frame, so the tag names leave's caller.
						if(UseCompatLog)
							CompatLogEx(1,1,"}");
						else
							__log_raw(__I,params.log_tag,t.tabs+"}");
					}
				}
			}
		}
	}
	static void CompatLogEx(int NumForeSkips,int Lvl,String Msg)
	{
		StackTraceElement[] Elements=new Throwable().getStackTrace();
		int iFirst=Helper.GetFirstPackageStack(Elements);
		if(iFirst>=0)
			NumForeSkips+=iFirst+1;
		int NumBackSkips=0;
		int iFinal=Helper.GetFinalPackageStack(Elements);
		// NumBackSkips counts the frames beyond the outermost package frame, so framework frames
		// add no indentation.
		if(iFinal>=0)
			NumBackSkips=(Elements.length-1)-iFinal;
		String Tag;
		if(NumForeSkips<Elements.length)
		{
			StackTraceElement LStack=Elements[NumForeSkips];
			String TClassName=Helper.GetSimpleClassName(LStack.getClassName());
			String TMethodName=LStack.getMethodName();
			Tag=TClassName+"."+TMethodName;
		}
		else
		{
			Tag=Thread.currentThread().getName();
		}
		// indent the message by the depth of the package's stack frames
		int NumStacks=(Elements.length-(NumForeSkips+NumBackSkips));
		// Example: caller at index 5, outermost package frame at 7, 20 frames. NumBackSkips is 12
		// and NumStacks is 20-(5+12)=3, so the message gets three spaces.
		if(NumStacks>0)
		{
			StringBuilder MsgSb=new StringBuilder(" ".length()*NumStacks+Msg.length());
			for(int i=0;i<NumStacks;++i)
				MsgSb.append(" ");
			MsgSb.append(Msg);
			Msg=MsgSb.toString();
		}
		__log_raw(Lvl,Tag,Msg);
	}
	static void CompatLog(int Lvl,String Msg) {CompatLogEx(1,Lvl,Msg);}
	static boolean __log_raw(int lvl, String tag, String s)
	{
		if(Config.logging&&(suppress_bits&(0x00000001<<lvl))==0)
		{
			// Level numbers outside 0..4 go to System.out instead of the Android log.
			if(lvl==__V) Log.v(tag,s);
			else
			if(lvl==__I) Log.i(tag,s);
			else
			if(lvl==__D) Log.d(tag,s);
			else
			if(lvl==__W) Log.w(tag,s);
			else
			if(lvl==__E) Log.e(tag,s);
			else
				System.out.println("["+tag+"]"+s);
			if(AConsole.This!=null)
				AConsole.This.Write("["+tag+"]"+s);
			return true;
		}
		return false;
	}
	static boolean __log(int lvl, String s)
	{
		if(Config.logging&&(suppress_bits&(0x00000001<<lvl))==0)
		{
			if(UseCompatLog)
			{
				// The value 2 skips __log and the v/i/d/w/e wrapper, so the tag names the code
				// that logged.
				CompatLogEx(2,lvl,s);
				return true;
			}
			Thread th=Thread.currentThread();
			long tid=th.getId();
			synchronized(all_tls)
			{
				TLog t=all_tls.get(tid);
				if(t==null)
				{
					t=new TLog(tid);
					all_tls.put(tid, t);
				}
				String tag=t.__tag();
				return __log_raw(lvl,tag,t.tabs+s);
			}
		}
		return false;
	}
	static boolean v(String s) {return __log(__V,s);}
	static boolean i(String s) {return __log(__I,s);}
	static boolean d(String s) {return __log(__D,s);}
	static boolean w(String s) {return __log(__W,s);}
	static boolean e(String s) {return __log(__E,s);}
	static String getExceptionMessage(Throwable e)
	{
		StringBuilder sb=new StringBuilder(128);
		// Builds "Type at Class.method+line, message" from the first frame inside this package.
		// The "at" part is left out when no such frame exists, and the message part when it is
		// null or empty.
		sb.append(e.getClass().getSimpleName());
		StackTraceElement[] Elements=e.getStackTrace();
		int iFirst=Helper.GetFirstPackageStack(Elements);
		if(iFirst>=0)
		{
			StackTraceElement Element=Elements[iFirst];
			sb.append(" at "
						+Helper.GetSimpleClassName(Element.getClassName())
						+"."+Element.getMethodName()+"+"+Element.getLineNumber()
			);
		}
		String Msg=e.getMessage();
		if(Msg!=null&&Msg.length()>0)
			sb.append(", "+e.getMessage());
		return sb.toString();
	}
	static String logException(Throwable e)
	{
		String msg=getExceptionMessage(e);
		// The stack trace is printed only when the error line itself was written, not suppressed.
		if(Config.logging&&e(msg))
			e.printStackTrace(System.out);
		return msg;
	}
	static class Helper
	{
		private static final String ThisClassName=TLog.class.getName();
		/**
		 * This is everything before the last dot of TLog's class name; the startsWith checks on it
		 * also match subpackages.
		 */
		private static final String ThisPackageName=ThisClassName.substring(0,ThisClassName.lastIndexOf('.'));
		private static String GetSimpleClassName(String ClassName)
		{
			final int Dot=ClassName.lastIndexOf('.');
			return Dot>=0?ClassName.substring(Dot+1):ClassName;
		}
		private static int GetFirstPackageStack(StackTraceElement[] Elements)
		{
			for(int i=0;i<Elements.length;++i)
			{
				StackTraceElement LStack=Elements[i];
				String LClassName=LStack.getClassName();
				boolean b=LClassName.startsWith(ThisPackageName);
				if(b)
					return i;
			}
			return -1;
		}
		private static int GetFinalPackageStack(StackTraceElement[] Elements)
		{
			for(int i=Elements.length-1;i>=0;--i)
			{
				StackTraceElement Element=Elements[i];
				String ClassName=Element.getClassName();
				if(ClassName.startsWith(ThisPackageName))
					return i;
			}
			return -1;
		}
	}
}
