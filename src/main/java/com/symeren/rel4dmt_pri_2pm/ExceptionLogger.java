/*
 * Writes each Throwable to its own timestamped .bug report in the app's external files directory,
 * and lists or deletes those reports. Log names the file, opens it via GetLogFile and writes the
 * class name, message and stack trace under fixed headers; ListLogFiles matches the same suffix,
 * and ClearLogFiles deletes what it returns.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Locale;

class ExceptionLogger {
	static File GetLogDir(Context _Context) {
		return _Context.getExternalFilesDir(null);
	}

	static File GetLogFile(Context _Context,String FileName) {
		return new File(GetLogDir(_Context),FileName);
	}

	static File[] ListLogFiles(Context _Context) {
		File LogDir = GetLogDir(_Context);
		FilenameFilter FNameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".bug");
			}
		};
		// listFiles returns null if the directory is missing or unreadable, which ClearLogFiles
		// checks for.
		File[] LogFiles = LogDir.listFiles(FNameFilter);
		return LogFiles;
	}
	static void ClearLogFiles(Context _Context) {
		File[] LogFiles = ListLogFiles(_Context);
		if (LogFiles!=null) for (File LogFile:LogFiles) LogFile.delete();		
	}	
	private static String GetLogFileName() {
		Calendar c = Calendar.getInstance();
		int dateY=c.get(Calendar.YEAR);
		// MONTH is zero-based and JANUARY is 0, so this yields 1 to 12.
		int dateM=c.get(Calendar.MONTH)+1+Calendar.JANUARY;
		int dateD=c.get(Calendar.DATE);
		int timeH=c.get(Calendar.HOUR_OF_DAY);
		int timeM=c.get(Calendar.MINUTE);
		int timeS=c.get(Calendar.SECOND);
		int timeL=c.get(Calendar.MILLISECOND);
		// Fixed-width zero padding keeps names sorting by time; calls within one millisecond share
		// a name, and the later one overwrites because Log opens without append.
		String FileName = String.format(Locale.US, "%04d%02d%02d-%02d%02d%02d-%03d.bug", dateY,dateM,dateD, timeH,timeM,timeS, timeL);
		return FileName;
	}
    static void Log(Context _Context,Throwable t) {
		Writer w = null;
		try {
			String FileName = GetLogFileName();
			File LogFile = GetLogFile(_Context,FileName);
			w = new FileWriter(LogFile,false);

			String ExName=t.getClass().getSimpleName();
			w.write("\r\n(((Name)))\r\n");
			w.write(ExName!=null?ExName:"null");

			String ExBody=t.getMessage();
			w.write("\r\n(((Message)))\r\n");
			w.write(ExBody!=null?ExBody:"null");

			w.write("\r\n(((Stack)))\r\n");
			PrintWriter pw = new PrintWriter(w);
			t.printStackTrace(pw);			

			w.flush();
			Utils.ForceClose(w);			
		}	
		catch (Exception e) {			
			if(Config.logging) TLog.logException(e);
		}
		finally {
			if (w!=null) Utils.ForceClose(w);
		}
	}
}
