/*
 * Writes tagged messages to the Android log, and also to AConsole.This when present, with nesting
 * shown by indentation; nothing happens while Config.logging is off. enter and leave mark a nested
 * zone and must be paired on the same thread. They keep a per-thread TLog in all_tls that holds a
 * stack of zone tags. With UseCompatLog set, as it is here, tags and indentation come from the
 * call stack through CompatLogEx rather than from the per-thread state. Level bits in
 * suppress_bits mute chosen levels in __log_raw.
 */
package com.symeren.rel4dmt_pri;

import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.util.ArrayList;

public class TLog {
	
	private static boolean UseCompatLog = true;
	
	private TLog(long _thread_id) {
		thread_id = _thread_id;
		tabs = "";
	}
	
	long thread_id;
	private String tabs;
	/**
	 * Stack of open zones; the last element is the innermost, pushed by __enter and popped by
	 * __leave.
	 */
	private ArrayList<LogZoneParams> args = new ArrayList<LogZoneParams>();
	
	private void __enter(String tag, boolean log_enterance) {
		LogZoneParams params = new LogZoneParams();
		params.log_enterance = log_enterance;
		params.log_tag = tag;
		args.add(params);
		// Two spaces of indentation per open zone.
		tabs += "  ";		
	}
	
	/**
	 * Expects at least one open zone; pops it and trims two spaces.
	 */
	private void __leave() {
		args.remove(args.size() - 1);
		int tabs_len = tabs.length();
		if(tabs_len >= 2)
			tabs = tabs.substring(0, tabs_len - 2);
	}
	
	/**
	 * Uses the innermost zone's tag. With no zone open, it uses the method name of the first stack
	 * frame whose class lies in TLog's package, falling back to the thread's string form.
	 */
	private String __tag() {
		String log_tag;
		if(args.size() > 0) {
			log_tag = args.get(args.size() - 1).log_tag;
		} else {
			StackTraceElement [] Elements = new Throwable().getStackTrace();
			int iFirst = Helper.GetFirstPackageStack(Elements);
			if(iFirst >= 0)
				log_tag = Elements[iFirst].getMethodName(); 
			else
				log_tag = Thread.currentThread().toString();			
		}
		return log_tag;
	}
	
	/**
	 * Per-thread state keyed by thread id; every access holds this map's monitor, so entries can
	 * be created from any thread.
	 */
	private static final LongSparseArray<TLog> all_tls = new LongSparseArray<TLog>();
	
	static void enter(String tag) {
		enter_ex(1, tag, true);
	}
	
	static void enter(String tag, boolean log_entrance) {
		enter_ex(1, tag, log_entrance);
	}
	
	/**
	 * NumForeSkips counts wrapper frames above the caller to be tagged; enter passes 1 and this
	 * method adds 1 for itself, so CompatLogEx tags the method that called enter.
	 */
	static void enter_ex(int NumForeSkips, String tag, boolean log_entrance) {
		if(Config.logging) {
			long tid = Thread.currentThread().getId();
			synchronized(all_tls) {
				TLog tl = all_tls.get(tid);
				if(tl == null) {
					tl = new TLog(tid);
					all_tls.put(tid, tl);
				}
				if(log_entrance) {
					if(UseCompatLog)
						CompatLogEx(NumForeSkips + 1, TLog.__I, "{");
					else
						__log_raw(TLog.__I, tag, tl.tabs + "{");
				}
				tl.__enter(tag, log_entrance);
			}
		}
	}
	
	static void leave() {
		if(Config.logging) {
			long tid = Thread.currentThread().getId();
			synchronized(all_tls) {
				TLog tl = all_tls.get(tid);
				// A thread that never entered has no state, so leave does nothing there.
				if(tl != null) {
					LogZoneParams params = null;
					int nArgs = tl.args.size();
					if(nArgs > 0)
						params = tl.args.get(nArgs - 1);
					tl.__leave();
					// The closing brace is logged only if the matching enter logged an opening
					// one.
					if(params != null && params.log_enterance) {
						if(UseCompatLog)
							CompatLogEx(1, TLog.__I, "}");
						else
							__log_raw(TLog.__I, params.log_tag, tl.tabs + "}");
					}
				}
			}
		}
	}
	
	static class Helper {
		
		private static final String ThisClassName = TLog.class.getName();
		/**
		 * TLog's package; any class name starting with it counts as an in-package frame.
		 */
		private static final String ThisPackageName = ThisClassName.substring(0, ThisClassName.lastIndexOf('.'));
		
		private static String GetSimpleClassName(String ClassName) {
			int Dot = ClassName.lastIndexOf('.');
			return Dot >= 0 ? ClassName.substring(Dot + 1) : ClassName;
		}
		
		// Returns stack index by package (containing TLog class), otherwise -1
		private static int GetFirstPackageStack(StackTraceElement [] Elements) {
			// Searches from the top of the stack, so the innermost in-package frame is found.
			for(int i = 0; i < Elements.length; i++) {
				if(Elements[i].getClassName().startsWith(ThisPackageName))
					return i;
			}
			return -1;
		}
		
		// Returns stack index by package (containing TLog class), otherwise -1
		private static int GetFinalPackageStack(StackTraceElement [] Elements) {
			// Searches from the bottom of the stack, so the outermost in-package frame is found.
			for(int i = Elements.length - 1; i >= 0; i--) {
				if(Elements[i].getClassName().startsWith(ThisPackageName))
					return i;
			}
			return -1;
		}				
		
	}

	static final int __V = 0;
	static final int __I = 1;
	static final int __D = 2;
	static final int __W = 3;
	static final int __E = 4;
	
	/**
	 * One suppression bit per level, e.g. BitW = 1 << 3 = 8; setting suppress_bits to BitsLight
	 * mutes verbose and info.
	 */
	static final int BitV = 1 << __V;
	static final int BitI = 1 << __I;
	static final int BitD = 1 << __D;
	static final int BitW = 1 << __W;
	static final int BitE = 1 << __E;
	static final int BitsEvery = BitV | BitI | BitD | BitW | BitE;
	static final int BitsLight = BitV | BitI;
	static final int BitsHeavy = BitD | BitW | BitE;
	
	static int suppress_bits = 0;
	
	/**
	 * Tags the message with the simple class and method of the frame NumForeSkips levels past the
	 * first in-package frame. It indents by one space per frame from there to the outermost
	 * in-package frame. Example: v calls __log, which passes 2; with CompatLogEx at index 0 this
	 * becomes 3, skipping CompatLogEx, __log and v to reach v's caller. With 10 frames and the
	 * outermost in-package frame at index 7, NumBackSkips is 2 and the message gets 10 - 5 = 5
	 * spaces.
	 */
	static void CompatLogEx(int NumForeSkips, int Lvl, String Msg) {
	    StackTraceElement [] Stacks = new Throwable().getStackTrace();
	    String Tag;
	    int iFirst = Helper.GetFirstPackageStack(Stacks);
	    if(iFirst >= 0)
	    	NumForeSkips += iFirst + 1;
	    int NumBackSkips = 0;
	    int iFinal = Helper.GetFinalPackageStack(Stacks);
	    if(iFinal >= 0)
	    	NumBackSkips = Stacks.length - 1 - iFinal;
	    if(NumForeSkips < Stacks.length) {
	        StackTraceElement LStack = Stacks[NumForeSkips];
	        String TClassName = Helper.GetSimpleClassName(LStack.getClassName());
	        String TMethodName = LStack.getMethodName();
	        Tag = TClassName + "." + TMethodName;
	    } else {
	    	// When the skips run past the whole stack, the thread name serves as the tag.
	    	Tag = Thread.currentThread().getName();
	    }
	    int NumStacks = Stacks.length - (NumForeSkips + NumBackSkips);
	    if(NumStacks > 0) {
		    StringBuilder MsgSb = new StringBuilder(NumStacks * " ".length() + Msg.length());
		    for(int i = 0; i < NumStacks; i++)
		        MsgSb.append(" ");
		    MsgSb.append(Msg);
		    Msg = MsgSb.toString();
	    }
	    __log_raw(Lvl, Tag, Msg);
	}
	
	static void CompatLog(int Lvl, String Msg) {
		CompatLogEx(1, Lvl, Msg);
	}
	
    static boolean __log_raw(int lvl, String tag, String s) {
    	// Logs only when logging is on and the level's bit is clear in suppress_bits, and returns
    	// whether it logged; levels outside 0 to 4 go to standard output instead.
    	if(Config.logging && (suppress_bits & (1 << lvl)) == 0) {
            if(lvl == __V)
                Log.v(tag, s);
            else if(lvl == __I)
                Log.i(tag, s);
            else if(lvl == __D)
                Log.d(tag, s);
            else if(lvl == __W)
                Log.w(tag, s);
            else if(lvl == __E)
                Log.e(tag, s);
            else
            	System.out.println("[" + tag + "]" + s);
    		// Each logged message is also mirrored to the on-screen console if one exists.
    		AConsole con = AConsole.This;
    		if(con != null)
    			con.Write("[" + tag + "]" + s);
            return true;
    	} else 
    		return false;
    }
    
	static boolean __log(int lvl, String s) {
    	if(Config.logging && (suppress_bits & (1 << lvl)) == 0) {
    		if(UseCompatLog) {
    			CompatLogEx(2, lvl, s);
    			return true;
    		} else {
	        	// Without the compat path, the tag comes from the thread's innermost zone and the
	        	// indentation from its tabs.
	        	Thread th = Thread.currentThread();
	        	long tid = th.getId();
	        	synchronized(all_tls) {
	        		TLog tl = all_tls.get(tid);
	        		if(tl == null) {
	        			tl = new TLog(tid);
	        			all_tls.put(tid, tl);
	        		}
	        		String tag = tl.__tag();
	        		return __log_raw(lvl, tag, tl.tabs + s);
	        	}
    		}
        } else {
            return false;
        }
    }

	static boolean v(String s) {
		return __log(TLog.__V, s);
	}
	
	static boolean i(String s) {
		return __log(TLog.__I, s);
	}
	
	static boolean d(String s) {
		return __log(TLog.__D, s);
	}
	
	static boolean w(String s) {
		return __log(TLog.__W, s);
	}
	
	static boolean e(String s) {
		return __log(TLog.__E, s);
	}
	
	/**
	 * Builds "SimpleName at Class.method+line, message", where the location is the first frame in
	 * this package; each optional part is left out when absent.
	 */
	static String getExceptionMessage(Throwable e) {
		StringBuilder sb = new StringBuilder(128);		
    	sb.append(e.getClass().getSimpleName());
    	StackTraceElement [] Elements = e.getStackTrace();
		int iFirst = Helper.GetFirstPackageStack(Elements);
		if(iFirst >= 0) {
			StackTraceElement Element = Elements[iFirst];
			sb.append(" at ");
			sb.append(Helper.GetSimpleClassName(Element.getClassName()));
			sb.append(".");
			sb.append(Element.getMethodName());
			sb.append("+");
			sb.append(Element.getLineNumber());
    	}
    	String Msg = e.getMessage(); 
    	if(Msg != null && Msg.length() > 0) {
    		sb.append(", ");
    		sb.append(e.getMessage());
    	}
		return sb.toString();
	}
	
	static String logException(Throwable e) {
		String msg = getExceptionMessage(e);
		// The stack trace is printed only when the error-level line was actually written.
		if(Config.logging && e(msg))
			e.printStackTrace(System.out);
		return msg;
	}
	
}
