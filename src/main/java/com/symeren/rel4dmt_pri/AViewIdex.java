/*
 * Holds one view's recorders and documents, and runs the sessions, saved results and page layouts
 * that use them. The constructor builds fixed pools of recorders for four device families, each
 * paired by index with its test and exercise documents, and ConstructModules also gathers them
 * into flat lists. OnDraw calls App_UpdateRunning each frame, which feeds device data into
 * recorders and running documents. App_StartStopEx starts or stops a session. Stopping goes
 * through App_StopRunning, which can write a layout, an nfo list, an emgx settings file and an
 * HTML data table. ChangeMode swaps between head/body panes and an emgx page and rebuilds their
 * layout, while OnDraw also places an external player window over a chosen dialog.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

class AViewIdex extends AView
{
	//
	// Device modules..
	//
	final boolean			[] mLayoutModified = new boolean		[4];
	
	/**
	 * Each family keeps recorders and documents at the same index, so recorder i always feeds
	 * documents i. The array sizes 8, 8, 6 and 6 match the loop bounds in ConstructModules,
	 * __App_StopRunning and App_UpdateRunning.
	 */
	final EmgRecx			[] mEmgRecs	= new EmgRecx			[8];
	final EmgTest			[] mEmgTest = new EmgTest			[8];
	final EmgExer			[] mEmgExer = new EmgExer			[8];
	final MonRecx			[] mMonRecs	= new MonRecx			[8];
	final MonTest			[] mMonTest = new MonTest			[8];
	final MonExer			[] mMonExer = new MonExer			[8];
	final Pu1Recx			[] mPu1Recs	= new Pu1Recx			[6];
	final Pu1Test			[] mPu1Test = new Pu1Test			[6];
	final Pu1Exer			[] mPu1Exer = new Pu1Exer			[6];
	final Pu2Recx			[] mPu2Recs	= new Pu2Recx			[6];
	final Pu2Test			[] mPu2Test = new Pu2Test			[6];
	final Pu2Exe1			[] mPu2Exe1 = new Pu2Exe1			[6];
	final Pu2Exe2			[] mPu2Exe2 = new Pu2Exe2			[6];

	/**
	 * Filled family by family in ConstructModules: EMG, then monitor, then the two pulse families.
	 * Lifecycle, start and range broadcasts walk these lists in that order.
	 */
	final ArrayList<ARecx	> mAllRecs	= new ArrayList<ARecx	>();
 	final ArrayList<ADocx	> mAllDocs	= new ArrayList<ADocx	>();

	/**
	 * Loaded once in ConstructModules and passed to every document; layout reset and channel-count
	 * checks read it later.
	 */
	AConfData		 		mConf;
	/**
	 * mHead and mBody exist only outside mode 4, and mEmgx only in mode 4; ChangeMode creates and
	 * detaches them, so code that touches them must check the mode or null.
	 */
	AIdexHead				mHead;
	AIdexBody				mBody;
	APageEmgx				mEmgx;

	/**
	 * Static handle to the most recently constructed instance, set first in the constructor.
	 */
	static AViewIdex This;
	
	//
	// Construction..
	//

	AViewIdex(MainActivity Atvt)
	{
		super(Atvt, 0);
		This = this;
		
		// Outside IdexBuild, the user directory is derived from a device id. If that throws, the
		// literal "private" is used, and OnCreate later resets that value to null on first
		// creation.
		if (Config.IdexBuild == false) 
		{
			try
			{
				String UidStr16 = Utils.GetUUIDEx(mActivity, 0);
				ADocx.UserPath = ABodyMgmtUser.Util_GetDirName("private", UidStr16);
			}
			catch (Exception e)
			{ ADocx.UserPath = "private"; }
			
			// Creates the directory up front so that later saves through ADocx.GetUserFile have
			// somewhere to write.
			ADocx.GetUserDirectory().mkdirs();

			AIdex.mTimeSyncEnable = true;
		}

		//
		// Call overriding methods..
		//

		ConstructModules();
	}

	/**
	 * Any Throwable while building stops construction, shows a toast and exits the app, so a
	 * partly built pool is never used. Documents are created before their recorder because each
	 * recorder takes its document array in its constructor.
	 */
	void ConstructModules()
	{
		try
		{
			mConf = new AConfData(mActivity);
			mConf.Load();
	
			mAllRecs.clear();
			mAllDocs.clear();
	
			for (int i=0; i<8; i++)
			{
				mEmgTest[i] = new EmgTest(mConf, 0);
				mEmgExer[i] = new EmgExer(mConf, 0);
				mEmgRecs[i] = new EmgRecx(mActivity, i, new ADocx[] { mEmgTest[i], mEmgExer[i] });
				// Stores the array index as the recorder's "Channel" property.
				mEmgRecs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mEmgRecs);
			Collections.addAll(mAllDocs, mEmgTest);
			Collections.addAll(mAllDocs, mEmgExer);
	
			// Read once and passed to all eight monitor recorders, so they share the same
			// orientation setting.
			boolean MpuFlipped = MonRecx.IsMpuFlipped(mActivity);
			for (int i=0; i<8; i++)
			{
				mMonTest[i] = new MonTest(mConf, 0);
				mMonExer[i] = new MonExer(mConf, 0);
				mMonRecs[i] = new MonRecx(mActivity, MpuFlipped, i, new ADocx[] { mMonTest[i], mMonExer[i] });
				mMonRecs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mMonRecs);
			Collections.addAll(mAllDocs, mMonTest);
			Collections.addAll(mAllDocs, mMonExer);
	
			for (int i=0; i<6; i++)
			{
				mPu1Test[i] = new Pu1Test(mConf, 0);
				mPu1Exer[i] = new Pu1Exer(mConf, 0);
				mPu1Recs[i] = new Pu1Recx(mActivity, i, new ADocx[] { mPu1Test[i], mPu1Exer[i] });
				mPu1Recs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mPu1Recs);
			Collections.addAll(mAllDocs, mPu1Test);
			Collections.addAll(mAllDocs, mPu1Exer);
	
			for (int i=0; i<6; i++)
			{
				mPu2Test[i] = new Pu2Test(mConf, 0);
				mPu2Exe1[i] = new Pu2Exe1(mConf, 0);
				mPu2Exe2[i] = new Pu2Exe2(mConf, 0);
				// Pulse-2 recorders are the only ones owning three documents: test, first exercise
				// and second exercise.
				mPu2Recs[i] = new Pu2Recx(mActivity, i, new ADocx[] { mPu2Test[i], mPu2Exe1[i], mPu2Exe2[i] });
				mPu2Recs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mPu2Recs);
			Collections.addAll(mAllDocs, mPu2Test);
			Collections.addAll(mAllDocs, mPu2Exe1);
			Collections.addAll(mAllDocs, mPu2Exe2);
		}
		catch (Throwable e)
		{ Toaster.ShowAndExit(mActivity, mHandler, e.getClass().getSimpleName() + " while init-modules:" + e.getMessage(), true); }

		// Runs after the modules exist, and only outside IdexBuild.
		if (Config.IdexBuild == false)
		{ AIdex.OnPriModChange(); }
	}
	
	
	
	//
	// Overriding message-member-functions..
	//

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		
		if (FirstCreate)
		{
			// Clears the fallback directory chosen in the constructor, along with the user info,
			// so no user is selected after first creation.
			if ("private".equals(ADocx.UserPath))
			{
				ADocx.UserPath = null;
				ADocx.UserInfo = null;
			}

			// Global session state is reset before ChangeMode. Because mRunning is false,
			// App_StopRunning inside ChangeMode does its work on this thread, so the mode-0 layout
			// is in place before OnCreate returns.
			AIdex.mMode	 	= 0;
			AIdex.mRunning	= false;
			AIdex.mLogging	= false;
			AIdex.mSaving	= false;
			
			ChangeMode(AIdex.mMode);
			
			if (Config.IdexBuild == false) 
			{
				// The version toast appears only outside IdexBuild.
				String _VersionString = AViewIdexLogo.GetVersionString(mActivity);
				AToast.Show(_VersionString);				
			}
		}

		{ mConf.PrepareResources(this); }
	}

	@Override void OnDestroy()
	{
		// Releases every recorder after the base class has torn down the view.
		super.OnDestroy();
		
		for (ARecx Rec : mAllRecs)
		{ Rec.Destroy(); }
	}

	@Override void OnPause()
	{
		super.OnPause();
	}

	/**
	 * Returns false on the first layout. On later passes it splits the rect outside mode 4, where
	 * mHead and mBody are null. The head takes the top eighth, measured from zero: vh 800 gives
	 * HeadH 100, so the head ends at 100 and the body starts there.
	 */
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		if (super.OnLayoutBegin(FirstLayout) == false)
		{ return false; }
	
		if (FirstLayout == false)
		{
			if (AIdex.IsMode(4) == false)
			{
				Rect rc = mCtrlRect;
				int vh = rc.height();
				int HeadH = Math.round(vh * 0.125f);
				{
					mHead.mCtrlRect.set(rc);
					mHead.mCtrlRect.bottom = HeadH;
				}
				{
					mBody.mCtrlRect.set(rc);
					mBody.mCtrlRect.top = HeadH;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override boolean OnKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes the back key and opens the custom dialog with id -1 instead of passing the
		// event on.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
			mActivity.ShowCustomDialog(-1);
			return true;
		}
		
		return super.OnKeyDown(keyCode, event);
	}

	//
	// Common members...
	//	main-handler
	//	idd-to-object-convert
	//	main-loop-execute
	//	session-start-stop-each-object
	//
	
	void App_InvalidateUser()
	{
		// Passed by position, so App_StopRunning receives SaveResult false, Broadcast false and
		// ToastOnStop true.
		boolean forceStop = false;
		boolean ExpectMonUpdate = false;
		boolean ClearLayoutAfterStop = true;
		
		App_StopRunning(forceStop, ExpectMonUpdate, ClearLayoutAfterStop, new Runnable()
			{ @Override public void run()
				{
					// Runs after the stop has finished, under the render lock, and drops every
					// document's file name.
					for (ADocx Doc : mAllDocs)
					{ Doc.Filename = null; }
				} });
	}

	/**
	 * Returns true when the document was running, in which case it is stamped with the session key
	 * and start time and then stopped. It also returns true when an exercise trigger was pending,
	 * which is only cleared. Callers treat true as "this document belongs in the saved session".
	 */
	static boolean _App_StopIfRunning(ADocx Doc)
	{
		boolean Un = true;
		ARecx Rec = Doc.mMatchingRec;
		
		if (Doc.IsRunning())
		{
			// Stamped before Stop so the stop sees this session's key and start time.
			Doc.AppKey = AIdex.mAppKey;
			Doc.AppStartMs = AIdex.mAppStartMs;
			Doc.Stop(Rec);
		}
		else if (Doc.ExerTrigger)
		{ Doc.ExerTrigger = false; }
		else
		{ Un = false; }
		
		return Un;
	}
	
	/**
	 * Euclid's algorithm by recursion; b must be non-zero. Example: (12,18) gives 12%18=12, so
	 * (18,12) gives 6, then (12,6) gives 0, returning 6.
	 */
	static int __GreatestCommonDivisor(int a, int b)
	{
		int Mod = a % b;
		return Mod != 0 ? __GreatestCommonDivisor(b, Mod) : b;
	} 
	
	/**
	 * Multiplies before dividing, in int, so the product wraps once a*b exceeds the int range.
	 * Example: (4,6) gives 24/2 = 12.
	 */
	static int __LeastCommonMultiple(int a, int b)
	{ return a * b / __GreatestCommonDivisor(a, b); }
	
	/**
	 * Works in two passes. The first builds one RecColForHtml per recorder with its column count,
	 * samples per second and length in milliseconds. The second writes a table with a time column,
	 * merging all recorders on a shared millisecond-within-second grid so that each row holds the
	 * samples that fall at that instant.
	 */
	void App_GenerateHtmlDataTable(ArrayList<ARecx> RecsList, File HtmlFile)
	throws Exception
	{
		int NumRecs = RecsList.size();
		RecColForHtml[] Cols = new RecColForHtml[NumRecs];
		int NumHtmlCols = 0;
		long MaxMilLong = 0L;
		
		for (int iRec=0; iRec<NumRecs; iRec++)
		{
			Cols[iRec] = new RecColForHtml();
			RecColForHtml Col = Cols[iRec];
			ARecx R = RecsList.get(iRec);
			
			// The Idd gives both the device class, which picks the switch branch, and the index
			// used in column labels.
			int Idd = R.GetIdd(-1);
			int DClass = BlueInfo.IddClass(Idd);

			boolean PriPulMode = AIdex.IsPuxTypePul(BlueInfo.IddIndex(Idd));
			
			Col.Idd = Idd;
			Col.Dev = ADocx.IddClassToDev (DClass);
			Col.Dvt = ADocx.IddClassToDvt (DClass);
			Col.Did = BlueInfo.IddIndex(Idd);
			
			int NumCols;
			switch (Col.Dev)
			{
			case 0:
				{
					EmgRecx ER = (EmgRecx)R;
					int D = BlueInfo.IddIndex(ER.GetIdd(-1));
					EmgTest ED = mEmgTest[D];
					int EmgTestMode = ER.GetXpInt("EmgTestMode", 0);
					
					// RmsThres is used when it is positive; otherwise RngStats_Max is used. The
					// ratio column is added only when RmsThres is positive, so ColParm then always
					// holds RmsThres.
					float Thres = ED.RmsThres > 0f ? ED.RmsThres : ED.RngStats_Max;
					boolean IsThresGraph = EmgTestMode >= 3 && mEmgTest[D].RmsThres > 0f;
					
					if (IsThresGraph)
					{
						Col.ColMode	= 0x01;
						Col.ColParm	= Thres;
						
						// 2EM[00].raw
						// 2EM[00].rms
						// 2EM[00].ratio
						NumCols = 3;
					}
					else
					{
						// 2EM[00].raw
						// 2EM[00].rms
						NumCols = 2;
					}
					
					// EMG uses a fixed 1000 samples per second, so MilLong equals Dat_Read: 2500
					// samples read give 2500 ms.
					Col.IntDps = 1000;
					Col.MilLong	= ER.Dat_Read * 1000 / Col.IntDps;
				} break;
				
			case 1:
				{
					MonRecx MR = (MonRecx)R;
					// Valid inclination data adds three relative-angle columns and one inclination
					// column to the three axis columns.
					boolean MonInc = MR.PoolIncValid();

					if (MonInc)
					{
						Col.ColMode = 0x01;
						// ROM[00].x
						// ROM[00].y
						// ROM[00].z
						// ROM[00-01].x
						// ROM[00-01].y
						// ROM[00-01].z
						// ROM[00-01].a
						NumCols = 3 + 4;
					}
					else
					{
						// ROM[00].x
						// ROM[00].y
						// ROM[00].z
						NumCols = 3;
					}
					
					int MDps = MR.GetEstimatedDps();
					Col.IntDps = MDps;
					// PoolLen holds three values per sample. PoolLen 600 at 100 dps gives 200
					// samples, which is 2000 ms.
					Col.MilLong	= MR.PoolLen / 3 * 1000 / Col.IntDps;
				} break;
				
			case 2:
			case 3:
				{
					// Pulse-1 recorders and pulse-2 recorders of the pul type export one value per
					// sample; other pulse-2 recorders export two. All of them take their rate from
					// SoftDps, rounded.
					if (RecsList.get(iRec) instanceof Pu1Recx)
					{
						// A2P/PUL[00].a
						NumCols = 1;
						
						Pu1Recx P1 = (Pu1Recx)R;
						Col.IntDps = Math.round(P1.SoftDps());
						// PoolLen holds one value per sample here: 150 samples at 50 dps give 3000
						// ms.
						Col.MilLong	= P1.PoolLen * 1000 / Col.IntDps;
					}
					else if (PriPulMode)
					{
						// A2P/PUL[00].a
						NumCols = 1;
						
						Pu2Recx P2 = (Pu2Recx)R;
						Col.IntDps = Math.round(P2.SoftDps());
						Col.MilLong	= P2.PoolLen * 1000 / Col.IntDps;
					}
					else
					{
						// A2P/PUL[00].a
						// A2P/PUL[00].b
						NumCols = 2;
						
						Pu2Recx P2 = (Pu2Recx)R;
						Col.IntDps = Math.round(P2.SoftDps());
						Col.MilLong	= P2.PoolLen * 1000 / Col.IntDps;
					}
				} break;

			// Other device classes add no cells, but their length still counts toward MaxMilLong.
			default:
				{
					Col.IntDps = Math.round(R.SoftDps());
					Col.MilLong	= (int)R.TotalSamples() * 1000 / Col.IntDps;
					NumCols = 0;
				} break;
				
			}

			NumHtmlCols	+= NumCols;
			Col.NumCols	= NumCols;
			
			// The longest recorder decides how far the row loop runs.
			if ( MaxMilLong < Col.MilLong )
			{ MaxMilLong = Col.MilLong; }
		}
		
		//
		// Generate html-file..
		//
		
		FileWriter fw = null;
		BufferedWriter ow = null;
		try
		{
			fw = new FileWriter(HtmlFile);
			ow = new BufferedWriter(fw);
			
			//
			// Write html header..
			//
			
			{
				// Writes the page head with a cell style, then opens a centred, collapsed-border
				// table.
				ow.write("<html>\r\n");
				ow.write("<head>\r\n");
				ow.write(String.format("<title>%s</title>\r\n", HtmlFile.getName()));
				ow.write("<style type=\"text/css\">\r\n");
				ow.write("td {\r\n");
				ow.write("width: 50pt;\r\n");
				ow.write("text-align: center;\r\n");
				ow.write("font-size: 10pt;\r\n");
				ow.write("}\r\n");
				ow.write("</style>\r\n");
				ow.write("</head>\r\n");
				
				ow.write("<body>\r\n");
				ow.write("<center>\r\n");
				ow.write("<table bordercolor=lightgray border=1 cellpadding=0 cellspacing=0 style=\"border-collapse:collapse;\">\r\n");
			}
			
			//
			// Write header-row..
			//
			
			ow.write("<tr>\r\n");
			// Header cells must match each recorder's NumCols in number and order, because the
			// data rows write exactly NumCols cells per recorder.
			ow.write("<td>time</td>");
			for (int iRec=0; iRec<NumRecs; iRec++)
			{
				RecColForHtml Col = Cols[iRec];
				switch (Col.Dev)
				{
				case 0:
					{
						// 2EM[00].raw
						// 2EM[00].rms
						
						ow.write(String.format("<td>2EM[%02d].raw</td>", Col.Did));
						ow.write(String.format("<td>2EM[%02d].rms</td>", Col.Did));
						if (Col.ColMode == 0x01)
						{ ow.write(String.format("<td>2EM[%02d].ratio</td>", Col.Did)); }
					} break;
					
				case 1:
					{
						// ROM[00].x
						// ROM[00].y
						// ROM[00].z
						
						ow.write(String.format("<td>ROM[%02d].x</td>", Col.Did));
						ow.write(String.format("<td>ROM[%02d].y</td>", Col.Did));
						ow.write(String.format("<td>ROM[%02d].z</td>", Col.Did));
						
						if (Col.ColMode == 0x01)
						{
							MonRecx MR = (MonRecx)RecsList.get(iRec);
							// The label shows the partner channel from the "TestMonInclChnl"
							// property, the same property the data rows read for the relative
							// columns.
							int InclChnl = MR.GetXpInt ("TestMonInclChnl", -1);
							
							ow.write(String.format("<td>ROM[%02d-%02d].x</td>", Col.Did, InclChnl));
							ow.write(String.format("<td>ROM[%02d-%02d].y</td>", Col.Did, InclChnl));
							ow.write(String.format("<td>ROM[%02d-%02d].z</td>", Col.Did, InclChnl));
							ow.write(String.format("<td>ROM[%02d-%02d].a</td>", Col.Did, InclChnl));
						}
					} break;
					
				case 2:
				case 3:
					{
						// A2P/PUL[00].a, and .b when the record has two columns
						
						ow.write(String.format("<td>A2P/PUL[%02d].a</td>", Col.Did));
						// The second label is written only for two-column pulse records.
						if (Col.NumCols > 1)
						{ ow.write(String.format("<td>A2P/PUL[%02d].b</td>", Col.Did)); }
					} break;
					
				}	// switch (Col.Dev)
			}
			ow.write("</tr>\r\n");
			
			//
			// Write matrix rows..
			//
			
			int CurrSecs = 0;
			int MilsInSecond = 0;
			// Each recorder keeps a sample cursor within the current second. NextMilsInSecond
			// turns it into a millisecond, and each row is placed at the smallest of these. With
			// EMG at 1000 dps and a monitor at 100 dps, rows fall on every millisecond, and the
			// monitor supplies a value on every tenth row.
			while (CurrSecs * 1000 + MilsInSecond < MaxMilLong)
			{
				//
				// Find smallest mil-in-sec index..
				//

				int MinNextMil = Integer.MAX_VALUE;
				for (int iRec = 0; iRec < NumRecs; iRec++)
				{
					int NextMil = Cols[iRec].NextMilsInSecond();
					if (NextMil < MinNextMil)
					{ MinNextMil = NextMil; }
				}

				// When the smallest next time is 1000, every recorder has used up the current
				// second, so the loop moves to the next second and resets all cursors.
				if (MinNextMil == 1000)
				{
					CurrSecs++;
					MinNextMil = 0;
					
					for (int iRec=0; iRec<NumRecs; iRec++)
					{
						RecColForHtml Col = Cols[iRec];
						Col.IdxInSecond = 0;
					}
				}

				MilsInSecond = MinNextMil;

				// Absolute milliseconds since the start, compared with each recorder's MilLong to
				// find where its data ends.
				int i = CurrSecs * 1000 + MilsInSecond;
				ow.write("<tr>\r\n");
				{
					int Hundreds;
					int Tens;
					int Ones;
					
					ow.write("<td>");

					// Splits the milliseconds into three digits, each written as a character.
					// CurrSecs 1 with MilsInSecond 47 gives Hundreds 0, Tens 4 and Ones 7, so the
					// cell reads "1.047".
					Hundreds = MilsInSecond;
					Tens = Hundreds % 100;
					
					Hundreds /= 100;
					
					Ones = Tens % 10;
					Tens /= 10;

					ow.write(String.valueOf(CurrSecs));
					ow.write('.');
					ow.write(Hundreds + '0');
					ow.write(Tens + '0');
					ow.write(Ones + '0');

					ow.write("</td>");
				}
				
				//
				// If mil-in-sec is matched write number as is else write empty cell..
				//
				
				for (int iRec=0; iRec<NumRecs; iRec++)
				{
					RecColForHtml Col = Cols[iRec];
					// A recorder with no sample at this instant gets NumCols empty cells so that
					// later columns stay aligned.
					if (Col.NextMilsInSecond() != MinNextMil)
					{
						//
						// This record not has data in this (mil-in-sec) time.
						// write empty string to report..
						//
						
						for (int iCol=0; iCol<Col.NumCols; iCol++)
						{ ow.write("<td>"); ow.write("</td>"); }
						
						continue;
					}
					else
					{
						// Sample index is rate times whole seconds plus the cursor: 100 dps,
						// second 2, cursor 5 gives 205. The cursor is advanced before the end
						// check, so it keeps in step even past the end.
						int Pos = Col.IntDps * CurrSecs + Col.IdxInSecond;
						
						Col.IdxInSecond++;
						
						// Past the end of this record's data, write empty cells..
						if (i >= Col.MilLong)
						{
							for (int iCol=0; iCol<Col.NumCols; iCol++)
							{ ow.write("<td>"); ow.write("</td>"); }
							
							continue;
						}
						
						switch (Col.Dev)
						{
						case 0:
							{
								EmgRecx ER = (EmgRecx)RecsList.get(iRec);
								
								for (int iCol=0; iCol<Col.NumCols; iCol++)
								{
									int Dec10;	// 100.5 == 1005
									
									// Values are rounded to tenths and held as integers, so only
									// one decimal place is written.
									if (iCol == 0)
									{ Dec10 = Math.round(ER.GetOneDat(Pos) * 10); }
									else if (iCol == 1)
									{ Dec10 = Math.round(ER.GetOneRms(Pos) * 10f); }
									else if (iCol == 2)
									{ Dec10 = Math.round(ER.GetOneRms(Pos) * 100f / Col.ColParm * 10f); }
									else
									{ Dec10 = 0; }
									
									ow.write("<td>");
									// The sign is written separately and the magnitude is then
									// split into whole part and tenth, so -5 prints as "-0.5"
									// rather than losing the sign in the integer division.
									if (Dec10 < 0)
									{ Dec10 = -Dec10; ow.write('-'); }
									ow.write(String.valueOf(Dec10 / 10));
									ow.write('.');
									Dec10 = (int)(Dec10 % 10);
									ow.write((char)(Dec10 + '0'));
									ow.write("</td>");
								}
							} break;
							
						case 1:
							{
								MonRecx MR = (MonRecx)RecsList.get(iRec);
								
								for (int iCol=0; iCol<Col.NumCols; iCol++)
								{
									int Dec10;	// 100.5 == 1005
									
									if (iCol < 3)
									{
										// Maps column 0, 1, 2 to pool offsets 1, 2, 0 within each
										// three-value sample.
										int XyzToYpr = iCol == 2 ? 0 : iCol + 1;	// 0:3-TO-1
										// Pool values are scaled by 57.29578, degrees per radian,
										// before rounding to tenths.
										Dec10 = Math.round(MR.PoolPra[Pos * 3 + XyzToYpr] * 57.29578f * 10f);
									}
									else if (iCol < 6)
									{
										// The partner recorder is the monitor channel named by
										// "TestMonInclChnl".
										int InclChnl = MR.GetXpInt("TestMonInclChnl", -1);
										MonRecx MR2 = mMonRecs[InclChnl];

										// The included channel may hold fewer samples..
										
										if (Pos >= MR2.PoolLen / 3)
										{
											ow.write("<td>");
											ow.write("</td>");
											continue;
										}
										
										int iRel = iCol - 3;
										int iNextAxis = iRel == 2 ? 0 : iRel + 1;	// 0:3-TO-1
										// Angle difference on the same axis between this channel
										// and its partner, wrapped by NormalizeRads and then shown
										// in degrees.
										float DeltaRads = (float)PhyMath.NormalizeRads(MR.PoolPra[Pos * 3 + iNextAxis] - MR2.PoolPra[Pos * 3 + iNextAxis]);
										Dec10 = Math.round(57.29578f * DeltaRads * 10f);
									}
									else if (iCol == 6)
									{
										// Inclination samples may end before the pool..
										
										if (Pos >= MR.PoolIncSync)
										{
											ow.write("<td>"); ow.write("</td>");
											continue;
										}
										
										// The inclination pool holds one value per sample, so it
										// is indexed directly by Pos.
										Dec10 = Math.round(MR.PoolInc[Pos] * 57.29578f * 10f);
									}
									else
									{ Dec10 = 0; }
									
									ow.write("<td>");
									if (Dec10 < 0)
									{ Dec10 = -Dec10; ow.write('-'); }
									ow.write(String.valueOf(Dec10 / 10));
									ow.write('.');
									Dec10 = (int)(Dec10 % 10);
									ow.write((char)(Dec10 + '0'));
									ow.write("</td>");
								}
							} break;
							
						case 2:
						case 3:
							{
								// PriPulMode is recomputed from this row's recorder; the first
								// pass already used it to set NumCols.
								boolean PriPulMode = AIdex.IsPuxTypePul(BlueInfo.IddIndex(RecsList.get(iRec).GetIdd(-1)));
								
								if (RecsList.get(iRec) instanceof Pu1Recx)
								{
									Pu1Recx P1 = (Pu1Recx)RecsList.get(iRec);
									
									for (int iCol=0; iCol<Col.NumCols; iCol++)
									{
										int Dec10;	// 100.5 == 1005
										
										// Pulse-1 pools hold one value per sample. Pulse-2 pools
										// below hold four, of which the first NumCols are
										// exported.
										Dec10 = Math.round(P1.PoolBuf[Pos * 1 + iCol] * 10f);
										
										ow.write("<td>");
										if (Dec10 < 0)
										{ Dec10 = -Dec10; ow.write('-'); }
										ow.write(String.valueOf(Dec10 / 10));
										ow.write('.');
										Dec10 = (int)(Dec10 % 10);
										ow.write((char)(Dec10 + '0'));
										ow.write("</td>");
									}
								}
								else if (PriPulMode)
								{
									Pu2Recx P2 = (Pu2Recx)RecsList.get(iRec);
									
									for (int iCol=0; iCol<Col.NumCols; iCol++)
									{
										int Dec10;	// 100.5 == 1005
										
										Dec10 = Math.round(P2.PoolBuf[Pos * 4 + iCol] * 10f);
										
										ow.write("<td>");
										if (Dec10 < 0)
										{ Dec10 = -Dec10; ow.write('-'); }
										ow.write(String.valueOf(Dec10 / 10));
										ow.write('.');
										Dec10 = (int)(Dec10 % 10);
										ow.write((char)(Dec10 + '0'));
										ow.write("</td>");
									}
								}
								else
								{
									Pu2Recx P2 = (Pu2Recx)RecsList.get(iRec);
									
									for (int iCol=0; iCol<Col.NumCols; iCol++)
									{
										int Dec10;	// 100.5 == 1005
										
										Dec10 = Math.round(P2.PoolBuf[Pos * 4 + iCol] * 10f);

										ow.write("<td>");
										if (Dec10 < 0)
										{ Dec10 = -Dec10; ow.write('-'); }
										ow.write(String.valueOf(Dec10 / 10));
										ow.write('.');
										Dec10 = (int)(Dec10 % 10);
										ow.write((char)(Dec10 + '0'));
										ow.write("</td>");
									}
								}
							} break;
							
						}
					}
				}
				
				ow.write("</tr>\r\n");
			}
			
			//
			// Write html footer..
			//
			
			ow.write("</table>\r\n");
			ow.write("</center>\r\n");
			ow.write("</body>\r\n");
			ow.write("</html>\r\n");
		}
		finally
		{
			// Closes the buffered writer first so its data is flushed, then the file writer; both
			// run even when writing throws.
			Utils.ForceClose(ow);
			Utils.ForceClose(fw);
		}
	}
	
	/**
	 * If no session was running, all the work runs on the calling thread before this returns.
	 * Otherwise the stop and save run on a new thread, and the follow-up is posted to mHandler.
	 * The follow-up runs PostTask, broadcasts file changes if asked, refreshes commands, clears
	 * the logging and saving flags, and shows the result toast.
	 */
	void App_StopRunning(final boolean SaveResult, final boolean Broadcast, final boolean ToastOnStop, final Runnable PostTask)
	{
		final boolean WasRunning = AIdex.mRunning;
		// A toast appears only when a running session is actually being stopped.
		final boolean Toast = ToastOnStop && WasRunning ? true : false;
		
		// This is cleared before any work is done. With logging on or a session running, mSaving is
		// raised, so OnDraw stops calling App_UpdateRunning while the background stop and save
		// use the records.
		AIdex.mRunning = false;
		if (AIdex.mLogging || WasRunning)
		{ AIdex.mSaving = true; }
		
		if (Toast)
		{ AToast.Show(SaveResult ? "Saving..." : "Stopping..."); }
		
		final boolean ToastShown = Toast;
		final Runnable OtherWork = new Runnable()
			{
				@Override public void run()
				{
					
					// Holds the render lock, so PostTask and the flag changes do not overlap other
					// code that takes the same lock.
					synchronized (mWindow.mRenderLocker)
					{
						if (PostTask != null)
						{
							PostTask.run();
						}
						
						if (Broadcast)
						{
							BroadcastFileChange();
						}

						Ctrl_InvalidateCommands();
						
						AIdex.mLogging = false;
						AIdex.mSaving = false;
						
						
						if (ToastShown)
						{ AToast.Show(SaveResult ? (mSaveFailed ? "Save failed" : "Saved") : "Stopped"); }

					}
					
				}
			};
		final Runnable Work = new Runnable()
			{
				@Override public void run()
				{
					__App_StopRunning(SaveResult);
					
					if (!WasRunning)
					{ OtherWork.run(); }
					else
					{ mHandler.post(OtherWork); }
				}
			};

		// ChangeMode relies on this: when idle, its layout work in PostTask is finished by the
		// time App_StopRunning returns.
		if (!WasRunning)
		{ Work.run(); }
		else
		{ new Thread(Work).start(); }
	}
	
	/**
	 * Written by the stop thread and read in the posted follow-up, hence volatile.
	 */
	private volatile boolean mSaveFailed;
	
	/**
	 * Does nothing outside modes 1, 3 and 4. Modes 1 and 4 save with mode 0 and mode 3 with mode
	 * 1. The session-level prefix uses device slot 4 and channel 0.
	 */
	void __App_StopRunning(boolean SaveResult)
	{
		mSaveFailed = false;
		
		if (AIdex.IsModeOfAny(1, 3, 4) == false)
		{ return; }
		
		int	SaveMode = AIdex.IsModeOfAny(1, 4)
		?	0
		:	1;
		int Key = AIdex.mAppKey;
		long Sms = AIdex.mAppStartMs;
		
		String NfoPrefix = ADocx.GetDevSavePrefix(4, SaveMode, Key, Sms, 0);
		
		// The view layout is saved next to the session unless it is the emgx page, which has no
		// body layout.
		if (SaveResult && AIdex.IsMode(4) == false)
		{
			String LayoutName = NfoPrefix + ".lay";
			File LayoutFile = ADocx.GetUserFile(LayoutName);
			
			SaveLayout(LayoutFile);
		}
		
		//
		// Stop running documents and collect their files..
		//
		
		ArrayList<String> SubFileList = new ArrayList<String>();
		// Kept in step with SubFileList: entry k in both lists comes from the same stopped
		// document. A recorder appears twice when both of its documents ran.
		ArrayList<ARecx> SubRecsList = new ArrayList<ARecx>();
		
		// The second argument to GetDevSavePrefix is the document slot: 0 for tests, 1 for
		// exercises, and 2 for the pulse-2 second exercise.
		for (int i=0; i<8; i++)
		{
			if (_App_StopIfRunning(mEmgTest[i]))
			{
				SubFileList.add(ADocx.GetDevSavePrefix(0, 0, Key, Sms, i));
				SubRecsList.add(mEmgRecs[i]);
			}
			if (_App_StopIfRunning(mEmgExer[i]))
			{
				SubFileList.add(ADocx.GetDevSavePrefix(0, 1, Key, Sms, i));
				SubRecsList.add(mEmgRecs[i]);
			}
		}
		
		for (int i=0; i<8; i++)
		{
			if (_App_StopIfRunning(mMonTest[i]))
			{
				SubFileList.add(ADocx.GetDevSavePrefix(1, 0, Key, Sms, i));
				SubRecsList.add(mMonRecs[i]);
			}
			if (_App_StopIfRunning(mMonExer[i]))
			{
				SubFileList.add(ADocx.GetDevSavePrefix(1, 1, Key, Sms, i));
				SubRecsList.add(mMonRecs[i]);
			}
		}
		
		for (int i=0; i<6; i++)
		{
			if (_App_StopIfRunning(mPu1Test[i]))
			{
				SubFileList.add(ADocx.GetDevSavePrefix(2, 0, Key, Sms, i));
				SubRecsList.add(mPu1Recs[i]);
			}
			if (_App_StopIfRunning(mPu1Exer[i]))
			{
				SubFileList.add(ADocx.GetDevSavePrefix(2, 1, Key, Sms, i));
				SubRecsList.add(mPu1Recs[i]);
			}
		}

		for (int i=0; i<6; i++)
		{
			if (_App_StopIfRunning(mPu2Test[i]))
			{
				SubFileList.add(ADocx.GetDevSavePrefix(3, 0, Key, Sms, i));
				SubRecsList.add(mPu2Recs[i]);
			}
			if (_App_StopIfRunning(mPu2Exe1[i]))
			{
				SubFileList.add(ADocx.GetDevSavePrefix(3, 1, Key, Sms, i));
				SubRecsList.add(mPu2Recs[i]);
			}
			if (_App_StopIfRunning(mPu2Exe2[i]))
			{
				SubFileList.add(ADocx.GetDevSavePrefix(3, 2, Key, Sms, i));
				SubRecsList.add(mPu2Recs[i]);
			}
		}

		//
		// Save NFO & HTML table..
		//
		
		if (SaveResult)
		{
			try
			{
				// The nfo file is a JSON array of the per-document file prefixes, written with
				// one-space indentation.
				JSONArray JArr = new JSONArray();
				for (int i=0; i< SubFileList.size(); i++)
				{ JArr.put(SubFileList.get(i)); }
	
				//
				// Save nfo-file..
				//
				
				String NfoName = NfoPrefix + ".nfo";
				File NfoFile = ADocx.GetUserFile(NfoName);
				Utils.WriteString(NfoFile, JArr.toString(1));
	
				if (AIdex.IsMode(4))
				{
					// In emgx mode, the page's mode, tick times and per-device enabled flags are
					// saved as flat keys.
					String EmgxName = NfoPrefix + ".emgx";
					File EmgxFile = ADocx.GetUserFile(EmgxName);
					JSONObject J1 = new JSONObject();
					
					Utils.JsonPut(J1, "mMode", mEmgx.mMode);
					for (int iTick=0; iTick<mEmgx.NumTicks; iTick++)
					{ Utils.JsonPut(J1, "mTickMils["+iTick+"]", mEmgx.mTickMils[iTick]); }
					for (int iInfo=0; iInfo<APageEmgx.NumDevsMax; iInfo++)
					{ Utils.JsonPut(J1, "mEnabled["+iInfo+"]", mEmgx.mInfos[iInfo].mEnabled); }
					
					Utils.WriteString(EmgxFile, J1.toString(1));
		
					// In emgx mode 0, enabled EMG recorders are set to test mode 3 before the
					// table is built. That turns on the ratio column whenever RmsThres is
					// positive.
					if (mEmgx.mMode == 0)
					{
						for (ARecx _Rec : SubRecsList)
						{
							if (_Rec instanceof EmgRecx)
							{
								EmgRecx Rec = (EmgRecx)_Rec;
								int Idx = BlueInfo.IddIndex(Rec.GetIdd(-1));
								if (mEmgx.mInfos[Idx].mEnabled)
								{ Rec.PutXpVal("EmgTestMode", 3); }
							}
						}
					}
				}
			
				//
				// Save html-file..
				//
				
				String HtmlName = NfoPrefix + ".html";
				File HtmlFile = ADocx.GetUserFile(HtmlName);
				// Uses the stopped recorders in stop order, so a recorder listed twice also gets
				// its columns twice.
				App_GenerateHtmlDataTable(SubRecsList, HtmlFile);
			}
			catch(Exception e)
			{
				// Failures while saving are logged and reported. The documents have already been
				// stopped.
				mSaveFailed = true;
				TLog.logException(e);
			}
		}
	}

	/**
	 * Acts as a toggle, and only in modes 1, 3 and 4. Starting creates a new session key and start
	 * time. PrevMs is set to the start time so the first frame's DeltaTime measures from the
	 * start.
	 */
	void App_StartStopEx(ArrayList<ADocx> CustomDocs, final boolean ToastOnStop, final Runnable PostTask)
	{
		if (AIdex.IsModeOfAny(1, 3, 4) == false)
		{ return; }
		
		Ctrl_InvalidateCommands();
		if (AIdex.mRunning == false)
		{
			AIdex.mRunning = true;
			AIdex.mAppKey = ADocx.mKeyGen++;
			AIdex.mAppStartMs = System.currentTimeMillis();
			PrevMs = AIdex.mAppStartMs;
			
			if (AIdex.IsModeOfAny(1, 4))
			{
				// A non-negative value is a delay in seconds, so 2 gives 2000 ms. A value of -3 or
				// lower picks Utils.Random(3, 6) seconds, -2 picks Utils.Random(4, 8), and -1
				// picks Utils.Random(5, 10).
				if (AIdex.mTestDelay1 >= 0)
				{ AIdex.mTestDelay1Ms = AIdex.mTestDelay1 * 1000; }
				else if (AIdex.mTestDelay1 <= -3)
				{ AIdex.mTestDelay1Ms = Utils.Random(3, 6) * 1000; }
				else if (AIdex.mTestDelay1 == -2)
				{ AIdex.mTestDelay1Ms = Utils.Random(4, 8) * 1000; }
				else
				{ AIdex.mTestDelay1Ms = Utils.Random(5, 10) * 1000; }
				
				AIdex.mTestDelay1Notified = false;
			}

			// Passes the new session key to ADocx.EmgTestStart before any document starts.
			ADocx.EmgTestStart(AIdex.mAppKey);
			
			AIdex.mAppTs.Reset(false);
			if (CustomDocs == null)
			{
				// Floating gasks are taken out while the visible documents start and are put back
				// afterwards; App_StartVisible looks only at mBody.mGasks.
				AIdexGask[] Floatings = mBody.GetFloatingGasks();
				mBody.DestroyFloatingGasks();
				
				App_StartVisible(mBody.mGasks);
				
				mBody.RestoreFloatingGasks(Floatings);
			}
			else
			{
				// Custom documents are started whether they are shown or not.
				int NumDocs = CustomDocs.size();
				for (int iDoc=0; iDoc<NumDocs; iDoc++)
				{
					ADocx Doc = CustomDocs.get(iDoc);
					_App_StartOne(Doc);
				}
			}

			if (PostTask != null)
			{ PostTask.run(); }
		}
		else
		{
			// Both saving and broadcasting follow mLogging, so an unlogged session stops without
			// writing files.
			App_StopRunning(AIdex.mLogging, AIdex.mLogging, ToastOnStop, PostTask);
		}
	}

	/**
	 * do/while(false) lets each check break out with Started false. The checks reject a document
	 * that is already running, a recorder index beyond the configured channel count, and a device
	 * that is missing or not connected. Device types above 2 share the mNumChns[2] entry: if
	 * mNumChns[0] is 4, EMG recorder 5 is skipped.
	 */
	private boolean _App_StartOne(ADocx Doc)
	{
		boolean Started = true;
		
		ARecx Rec = Doc.mMatchingRec;
		
		// Stamped before the checks, and again after Start, so the document carries this session's
		// key whatever Start did.
		Doc.AppKey = AIdex.mAppKey;
		Doc.AppStartMs = AIdex.mAppStartMs;
		
		if (!Doc.IsRunning()) do
		{
			Doc.ExerTrigger = false;

			int D = Rec.mIndexInArray;
			int IDD = Rec.GetIdd(-1);
			int CfgNumChnls = AIdex.IsMode(4) ? APageEmgx.NumDevsMax : mConf.mNumChns[Math.min (2, Rec.mDevType)];
			if (!(0 <= D && D < CfgNumChnls))
			{ Started = false; break; }
			
			{
				Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
				if (Dev == null || !Dev.IsConnected(true))
				{ Started = false; break; }
			}
			
			Doc.ExerTrigger = false;
			
			Doc.Start(Rec);
			
			// Only the timed modes store the chosen delay on the recorder.
			if (AIdex.IsModeOfAny(1, 4))
			{ Rec.PutXpVal("TestDelay1Ms", AIdex.mTestDelay1Ms); }
			
			Doc.AppKey = AIdex.mAppKey;
			Doc.AppStartMs = AIdex.mAppStartMs;
		}
		while (false);
		else
		{ Started = false; }

		return Started;
	}
	
	/**
	 * A document starts only if some gask under the roots shows it; a null root array starts
	 * nothing.
	 */
	private boolean _App_StartOneIfVisible(AIdexGask[] RootGasks, ADocx Doc)
	{
		if (RootGasks == null)
		{ return false; }
		
		boolean Started = false;
		
		if (AIdexGask.FindGaskWithFragDoc(RootGasks, Doc, null) > 0)
		{ Started = _App_StartOne(Doc); }
		
		return Started;
	}
	
	int App_StartVisible(AIdexGask[] RootGasks)
	{
		if (RootGasks == null)
		{ return 0; }
		
		int NumStarted = 0;
		
		// Returns how many documents actually started.
		for (ADocx Doc : mAllDocs)
		{ if (_App_StartOneIfVisible(RootGasks, Doc)) NumStarted++; }
		
		return NumStarted;
	}

	/**
	 * Turning sync on resets the shared timeline and pushes a range change to every document.
	 * Turning it off copies the shared timeline into each document so that each keeps its current
	 * view.
	 */
	void App_SetTimeSyncEnable(boolean Enable)
	{
		if (AIdex.mTimeSyncEnable != Enable)
		{
			AIdex.mTimeSyncEnable  = Enable;

			if (AIdex.mTimeSyncEnable)
			{
				AIdex.mAppTs.Reset(false);
				App_OnChangeRange(null);
			}
			else
			{
				for (ADocx Doc : mAllDocs)
				{ Doc.DocTs.From(AIdex.mAppTs); }
			}
		}
	}

	/**
	 * Time of the previous update; App_StartStopEx resets it when a session starts.
	 */
	private long PrevMs;
	
	/**
	 * Called from OnDraw on each frame unless a save is in progress. DeltaTime is capped at 5 s,
	 * so an 8 s gap counts as 5.0. Seconds is held at 1 ms or more before being passed to
	 * UpdateDpsInner.
	 */
	void App_UpdateRunning()
	{
		MyExecutor mExecutor = mActivity.mExecutor;
		long NowMs = System.currentTimeMillis();
		float DeltaTime = Math.min (5000L, NowMs - PrevMs) / 1000f;
		
		PrevMs = NowMs;
		
		boolean EmgxMode = AIdex.IsMode(4);
		boolean CanEmgTestOnsetNotify = false;
		boolean AnyEmgTestOnsetRunning = false;
		
		// The emgx page in its mode 1 counts as an onset test for the notification below.
		if (EmgxMode && mEmgx != null && mEmgx.mMode == 1)
		{ AnyEmgTestOnsetRunning = true; }
		
		long AppElapMs = NowMs - AIdex.mAppStartMs;
		// Elapsed time is published only while running; the start time stays as it was after a
		// stop.
		if (AIdex.mRunning)
		{ AIdex.mAppElapsedS = (float)(AppElapMs * 0.001); }
		
		final float Seconds = Math.max(0.001f, (float)(AppElapMs * 0.001));
		
		for (int i=0; i<8; i++)
		{
			// Snapshot taken per channel so that a switch of the start-notified flag during this
			// channel's update is caught.
			boolean WasNotified = ADocx.EmgTestStartNotified;
		
			Emg_Dev Emg = mExecutor.Emg_FromIdd(i + 256);
			
			// Positions are read before and after the update, so the exercise gets the count of
			// new samples: 1000 before and 1032 after gives 32.
			long PrvAbsPos = mEmgRecs[i].Dat_AbsolutePosition();
			mEmgRecs[i].Update(Emg, DeltaTime);
			
			long NowAbsPos = mEmgRecs[i].Dat_AbsolutePosition();
			
			// EMG and monitor recorders update every frame, running or not, but only running
			// recorders refresh their rate estimate.
			if (mEmgRecs[i].IsRunning())
			{ mEmgRecs[i].UpdateDpsInner(Seconds); }
			
			if (mEmgTest[i].IsRunning())
			{ mEmgTest[i].Update(mEmgRecs[i], DeltaTime); }
			if (mEmgExer[i].IsRunning())
			{ mEmgExer[i].Update(mEmgRecs[i], DeltaTime, (int)(NowAbsPos - PrvAbsPos)); }

			if (WasNotified == false && ADocx.EmgTestStartNotified)
			{ CanEmgTestOnsetNotify = true; }
			
			if (AnyEmgTestOnsetRunning == false && EmgxMode == false && mEmgTest[i].IsRunning())
			{
				if (mEmgRecs[i].GetXpInt("EmgTestMode", 0) == 1)
				{ AnyEmgTestOnsetRunning = true; }
			}
		}
		// Notifies the user once per flag switch, and only when an onset-type EMG test is
		// involved.
		if (CanEmgTestOnsetNotify &&  AnyEmgTestOnsetRunning)
		{ mActivity.App_Notify(true, 0L); }

		for (int i=0; i<8; i++)
		{
			// Monitor devices use the channel index itself as their Idd.
			int IDD = i + 0;
			Mon_Dev Mon = mActivity.mExecutor.Mon_FromIdd(IDD);

			mMonRecs[i].Update(Mon, false, 0);
			
			if (mMonRecs[i].IsRunning())
			{ mMonRecs[i].UpdateDpsInner(Seconds); }
			
			if (mMonTest[i].IsRunning())
			{ mMonTest[i].Update(mMonRecs[i], false, 0); }
			if (mMonExer[i].IsRunning())
			{ mMonExer[i].Update(mMonRecs[i]); }
		}
		
		// Pulse-1 and pulse-2 recorders at the same index read the same Pux_Dev; their recorders
		// update only while running.
		for (int i=0; i<6; i++)
		{
			Pux_Dev Pux = mExecutor.Pux_FromIdd(i + 768);
			
			if (mPu1Recs[i].IsRunning())
			{
				mPu1Recs[i].Update(Pux);
				mPu1Recs[i].UpdateDpsInner(Seconds);
			}
			
			if (mPu1Test[i].IsRunning())
			{ mPu1Test[i].Update(mPu1Recs[i], Pux); }
			if (mPu1Exer[i].IsRunning())
			{ mPu1Exer[i].Update(mPu1Recs[i], Pux); }
		}
		for (int i=0; i<6; i++)
		{
			Pux_Dev Pux = mExecutor.Pux_FromIdd(i + 768);
			
			if (mPu2Recs[i].IsRunning())
			{
				mPu2Recs[i].Update(Pux);
				mPu2Recs[i].UpdateDpsInner(Seconds);
			}
			
			if (mPu2Test[i].IsRunning())
			{ mPu2Test[i].Update(mPu2Recs[i], Pux, false); }
			if (mPu2Exe1[i].IsRunning())
			{ mPu2Exe1[i].Update(mPu2Recs[i], Pux); }
			if (mPu2Exe2[i].IsRunning())
			{ mPu2Exe2[i].Update(mPu2Recs[i], Pux); }
		}

		//
		// notify user once the test delay has elapsed
		//
		if (AIdex.mRunning && AIdex.mLogging)
		{
			// Only mode 1 has this delayed cue. mTestDelay1Notified, cleared when a session
			// starts, makes it fire once.
			if (AIdex.IsMode(1) && AIdex.mTestDelay1Notified == false)
			{
				long TestElapsedMs = System.currentTimeMillis() - AIdex.mAppStartMs;
				if (TestElapsedMs >= AIdex.mTestDelay1Ms)
				{
					AIdex.mTestDelay1Notified = true;
					mActivity.App_Notify(true, 0L);
				}
			}
		}
	}

	/**
	 * Source values copied into each document's own array, so documents never share this array.
	 */
	private final float[] _UnityCamMods_Default = new float[] { 0f, 0f, 1f };

	void App_OnChangeJointOrPart(ARecx Rec)
	{
		// Resets the three camera values of every document paired with this recorder, picked by
		// the recorder's device type and index.
		int i = Rec.mIndexInArray;
		
		switch (Rec.mDevType)
		{

		case 0: {
			System.arraycopy(_UnityCamMods_Default, 0, mEmgTest[i].UnityCamMods, 0, 3);
			System.arraycopy(_UnityCamMods_Default, 0, mEmgExer[i].UnityCamMods, 0, 3);
		} break;
		
		case 1: {
			System.arraycopy(_UnityCamMods_Default, 0, mMonTest[i].UnityCamMods, 0, 3);
			System.arraycopy(_UnityCamMods_Default, 0, mMonExer[i].UnityCamMods, 0, 3);
		} break;

		case 2: {
			System.arraycopy(_UnityCamMods_Default, 0, mPu1Test[i].UnityCamMods, 0, 3);
			System.arraycopy(_UnityCamMods_Default, 0, mPu1Exer[i].UnityCamMods, 0, 3);
		} break;

		case 3: {
			System.arraycopy(_UnityCamMods_Default, 0, mPu2Test[i].UnityCamMods, 0, 3);
			System.arraycopy(_UnityCamMods_Default, 0, mPu2Exe1[i].UnityCamMods, 0, 3);
			System.arraycopy(_UnityCamMods_Default, 0, mPu2Exe2[i].UnityCamMods, 0, 3);
		} break;

		}	// switch (mDevType)
	}
	
	/**
	 * Tells every document its range changed, with no time-sync check.
	 */
	void App_OnSwitchRangeMode()
	{
		for (int i=0, imax=mAllDocs.size(); i<imax; i++)
		{ mAllDocs.get(i).OnChangeRange(); }
	}
	
	void App_OnChangeScroll(ADocx ChangedDoc)
	{
	}
	
	void App_OnChangeWindow(ADocx ChangedDoc)
	{
	}
	
	/**
	 * A selection change is handled the same way as a range change.
	 */
	void App_OnChangeSelect(ADocx ChangedDoc)
	{
		App_OnChangeRange(ChangedDoc);
	}
	
	void App_OnChangeRange(ADocx ChangedDoc)
	{
		//
		// if timesync-enabled all documents follow the change
		//
		
		if (AIdex.mTimeSyncEnable == false)
		{
			// With sync off only the changed document updates, and a null argument updates none.
			if (ChangedDoc != null)
			{ ChangedDoc.OnChangeRange(); }
		}
		else
		{
			for (int i=0, imax=mAllDocs.size(); i<imax; i++)
			{ mAllDocs.get(i).OnChangeRange(); }
		}
	}

	/**
	 * Mode 3 gives "Layout3.json", resolved through ADocx.GetSaveFile.
	 */
	static String GetLayoutFileName(int Mode)
	{ return "Layout" + Mode + ".json"; }
	
	static File GetLayoutFile(int Mode)
	{ return ADocx.GetSaveFile(GetLayoutFileName(Mode)); }
	
	/**
	 * do/try/while(false) lets the catch break out with Completed false; any exception from saving
	 * states or writing the file is absorbed.
	 */
	boolean SaveLayout(File LayoutFile)
	{
		boolean Completed = true;
		
		do try
		{
			JSONObject J = new JSONObject();
			
			mBody.SaveStates(J, "Layout.");
			
			String JStr = J.toString(1);
			Utils.WriteString(LayoutFile, JStr);
		}
		catch (Exception e)
		{ Completed = false; break; }
		while (false);
		
		return Completed;
	}
	
	boolean SaveLayout(int Mode)
	{
		// The emgx page has no gask layout, so nothing is saved for mode 4.
		if (Mode == 4)
		{ return false; }

		File LayoutFile = GetLayoutFile(Mode);
		
		return SaveLayout(LayoutFile);
	}
	
	boolean LoadLayout(File LayoutFile)
	{ return LoadLayoutEx(LayoutFile, true); }

	boolean LoadLayoutEx(File LayoutFile, boolean WithRightPane)
	{
		boolean Done = false;
		
		// A missing or empty file returns false without parsing; parse or load errors are
		// swallowed and also return false.
		if (LayoutFile.exists() && LayoutFile.length() > 0) do
		{
			try
			{
				String JStr = Utils.ReadString(LayoutFile);
				JSONObject J = new JSONObject(JStr);
				{ mBody.LoadStatesEx(J, "Layout.", WithRightPane); }
				Done = true;
			}
			catch (Exception e)
			{ }
		}
		while (false);
		
		return Done;
	}
	
	boolean LoadLayout(int Mode)
	{
		File LayoutFile = GetLayoutFile(Mode);
		
		return LoadLayout(LayoutFile);
	}
	
	void ChangeMode(int Mode)
	{
		boolean WithRightPane = false;
		// The right pane is included when leaving mode 0 or entering it.
		if (AIdex.IsMode(0) || Mode == 0)
		{
			WithRightPane = true;
		}
		
		ChangeMode(Mode, Mode, WithRightPane);
	}

	void ChangeMode(int Mode, int LayoutMode, boolean WithRightPane)
	{
		File LayoutFile = GetLayoutFile(LayoutMode);
		
		ChangeMode(Mode, LayoutMode, LayoutFile, WithRightPane);
	}

	void ChangeMode(final int Mode, final int LayoutMode, final File LayoutFile, final boolean mWithRightPane)
	{
		final AViewIdex idex = this;
		
		// Stops any session first; the actual switch runs as PostTask, so it happens only after
		// the stop. When a session was running, it runs later from the handler.
		App_StopRunning(false, false, true, new Runnable()
			{ @Override public void run()
				{
					boolean WithRightPane = mWithRightPane;
					
					// Entering mode 3 first calibrates all eight monitor tests against their
					// recorders.
					if (Mode == 3)
					{
						for (int i=0; i<8; i++)
						{ mMonTest[i].CalibrateEx(mMonRecs[i], 0, false); }
					}
					
					if (Mode == 4)
					{
						if (mHead != null)
						{
							Ctrl_DetachChild(mHead, true);
							mHead = null;
						}
						if (mBody != null)
						{
							Ctrl_DetachChild(mBody, true);
							mBody = null;
						}
						
						if (mEmgx == null)
						{
							mEmgx = new APageEmgx(mActivity);
							// The emgx page fills the whole view, while head and body split it in
							// OnLayoutBegin.
							mEmgx.mCtrlRect.set(0, 0, mCtrlRect.width(), mCtrlRect.height());
							Ctrl_AttachChild(mEmgx);
						}
					}
					else
					{
						if (mEmgx != null)
						{
							Ctrl_DetachChild(mEmgx, true);
							mEmgx = null;
						}

						if (mHead == null)
						{
							mHead = new AIdexHead(mActivity, idex);
							Ctrl_AttachChild(mHead);
						}
						if (mBody == null)
						{
							mBody = new AIdexBody(mActivity, idex);
							Ctrl_AttachChild(mBody);
						}
					}

					// Set before the layout checks below, which read the new mode through
					// AIdex.IsMode.
					AIdex.mMode = Mode;
					
					if (AIdex.IsMode(4) == false)
					{
						if (AIdex.IsMode(0))
						{
							assert mBody != null;
							mBody.LayoutGasks(true);
							if (Config.IdexBuild)
							{
								// IdexBuild puts frag kinds 0, 1 and 2 in three gasks; the other
								// build uses kinds 2 and 1 in two gasks.
								mBody.mGasks[0].NFrag = 0;
								mBody.mGasks[0].OnSelectChnl(0);
								mBody.mGasks[1].NFrag = 1;
								mBody.mGasks[1].OnSelectChnl(0);
								mBody.mGasks[2].NFrag = 2;
								mBody.mGasks[2].OnSelectChnl(0);
							}
							else
							{
								mBody.mGasks[0].NFrag = 2;
								mBody.mGasks[0].OnSelectChnl(0);
								mBody.mGasks[1].NFrag = 1;
								mBody.mGasks[1].OnSelectChnl(0);
							}
						}
						else if (AIdex.IsModeOfAny(0, 2) == false && (Config.IdexBuild == false || mLayoutModified[AIdex.mMode] == false))
						{
							// Reached for modes 1 and 3. Outside IdexBuild they are always rebuilt
							// from configuration; in IdexBuild only when the layout was not marked
							// modified.
							ClearLayout();
							ResetLayout();
						}
						else
						{
							// Mode 2, or an IdexBuild layout marked modified, is loaded from file
							// with the right pane; if loading fails, the default gask split is
							// used.
							WithRightPane = true;
							if (!LoadLayoutEx(LayoutFile, WithRightPane))
							{ mBody.LayoutGasksEx(true, true, WithRightPane); }
						}
					}

					// When a layout was taken from another mode's file, it is saved under the new
					// mode so that it becomes that mode's own layout.
					if (Mode != LayoutMode)
					{ SaveLayout(Mode); }
				} });
	}
	
	
	/**
	 * Saves an empty gask layout for the current mode and marks it modified, so later IdexBuild
	 * mode changes load it instead of resetting.
	 */
	void ClearLayout()
	{
		mBody.LayoutGasks(true);
		SaveLayout(AIdex.mMode);
		mLayoutModified[AIdex.mMode] = true;
	}
	
	/**
	 * Idd -2 gives a data-management frag, any other negative Idd gives null, and a device Idd
	 * gives a frag chosen by device type and by whether the mode is 1 or 2. Dvt values other than
	 * 0 to 2 leave CName null. A non-zero Page switches the new frag's page.
	 */
	static AFrag V2V3_NewFrag(AIdexGask GTarget, int Idd, int Page)
	{
		String CName;
		AFrag Frag;
		if (Idd == -2)
		{
			CName = AFragMgmtData.class.getSimpleName();
			Frag = GTarget.NewFrag(CName, -1, true, false);
		}
		else if (Idd < 0)
		{
			Frag = null;
		}
		else
		{
			int DClass = BlueInfo.IddClass(Idd);
			int Dvt = ADocx.IddClassToDvt(DClass);
			CName = null;
			
			boolean IsModeTestOrAnlz = AIdex.IsModeOfAny(1, 2);

			switch (Dvt)
			{
			case 0:
				CName = IsModeTestOrAnlz 
					? AFragEmgTest	.class.getSimpleName()
					: AFragEmgExer	.class.getSimpleName();
				break;
			case 1:
				CName = IsModeTestOrAnlz 
					? AFragMonTest	.class.getSimpleName()
					: AFragMonExer	.class.getSimpleName();
				break;
			case 2:
				if (IsModeTestOrAnlz)
				{
					CName = AFragPu2Test	.class.getSimpleName();
				}
				else if (AIdex.IsPuxTypePul(BlueInfo.IddIndex(Idd)))
				{
					CName = AFragPu1Exer	.class.getSimpleName();
				}
				else
				{
					CName = AFragPu2Exe1	.class.getSimpleName();
				}
				break;
			}	// switch (Dvt)
			Frag = GTarget.NewFrag(CName, Idd, true, false);
			if (Page != 0)
			{ Frag.SwitchPage(); }
		}
		return Frag;
	}
	
	private void V3_LayoutFrag(AIdexGask G, ABodyMgmtConf.LFrag F, boolean Portrait)
	{
		// Outside IdexBuild, PriMod picks the base device and the hinted or default channel count
		// decides the split. With one channel every pane shows the same device and pane i opens on
		// page i; otherwise pane i shows device base+i. Example: PriMod 1 with two channels gives
		// Idd 1 in pane 1.
		if (!Config.IdexBuild)
		{
			int Pane = 0;
			for (int i=0; i<mBody.mGasks.length; i++)
			{
				if (mBody.mGasks[i] == G)
				{
					Pane = i;
					break;
				}
			}
			
			int NumChnls	= AIdexGask.PriHintLayoutNumChnls;
			if (NumChnls <= 0)
			{ NumChnls = AIdex.PriNch; }
			
			int Idd;
			if (AIdex.PriMod == 0)
			{ Idd = 256; }
			else if (AIdex.PriMod == 1)
			{ Idd = 0; }
			else if (AIdex.PriMod == 2)
			{ Idd = 768; }
			else
			{ Idd = 768; }
			
			if (NumChnls == 1)
			{
				if (AIdexGask.LoadStates_ConvertToVirtualDevice)
				{ Idd = AIdexGask.ConvertToVirtualDevice(mConf, Idd); }
				V2V3_NewFrag(G, Idd, Pane);
			}
			else
			{
				Idd += Pane;
				if (AIdexGask.LoadStates_ConvertToVirtualDevice)
				{ Idd = AIdexGask.ConvertToVirtualDevice(mConf, Idd); }
				V2V3_NewFrag(G, Idd, 0);
			}
			
			return;
		}
		
		// A split node finds G's slot in its parent and splits G with OnSelectWork(0). It then
		// reads the slot again so the split gask is used, and lays out both children with the
		// orientation flipped.
		if (F.Frags != null)
		{
			ACtrl Parent = G.mCtrlParent;
			AIdexGask[] IncludingGs;
			if (Parent instanceof AIdexGask)
			{ IncludingGs = ((AIdexGask)Parent).mGasks; }
			else
			{ IncludingGs = mBody.mGasks; }
			
			int P;
			for (P=0; P<IncludingGs.length; P++)
			{ if (IncludingGs[P] == G) break; }
			
			if (P < IncludingGs.length)
			{
				G.OnSelectWork(0);
				
				if (Parent instanceof AIdexGask)
				{ IncludingGs = ((AIdexGask)Parent).mGasks; }
				else
				{ IncludingGs = mBody.mGasks; }
				
				AIdexGask gask = IncludingGs[P];
				
				for (int i=0; i<2; i++)
				{
					V3_LayoutFrag (gask.mGasks[i], F.Frags[i], !Portrait);
				}
			}
		}
		else
		{
			// A leaf uses its configured page only when the gask is not portrait.
			V2V3_NewFrag(G, F.Idd, Portrait ? 0 : F.PrfView);
		}
	}

	/**
	 * Rebuilds the current mode's layout from configuration, saves it, and clears its modified
	 * mark.
	 */
	void ResetLayout()
	{
		int NumPanes = AIdex.NumPanes;
		AConfData Conf = mConf;

		boolean DontTouchRight = false;
		if (Config.IdexBuild)
		{
			// In IdexBuild a right pane that already has content is kept when panel device 2 is 0.
			AIdexGask GRight = mBody.mGasks[2];
			if ((GRight.mFrag != null || GRight.mGasks != null) && (0 == Conf.mPanelDevs[2]))
			{
				DontTouchRight = true;
			}
		}
		
		if (DontTouchRight)
		{ mBody.LayoutGasksEx(true, true, false); }
		else
		{ mBody.LayoutGasks(true); }

		if (ABodyMgmtConf.mLayoutVer == 3)
		{
			boolean RootGasksArePortrait = Config.IdexBuild;
			if (Config.IdexBuild)
			{
				for (int Pane=0; Pane<NumPanes; Pane++)
				{
					V3_LayoutFrag (mBody.mGasks[Pane], Conf.mLV3Frags[Pane], RootGasksArePortrait);
				}
			}
			else
			{
				for (int Pane=0; Pane<NumPanes; Pane++)
				{
					V3_LayoutFrag (mBody.mGasks[Pane], null, RootGasksArePortrait);
				}				
			}
		}
		else if (ABodyMgmtConf.mLayoutVer == 2)
		{
			for (int P1=0; P1<NumPanes; P1++)
			{
				// Version-2 layouts: a cap of 1 or less gives one frag, a cap of 2 or less a 2x2
				// grid, and a cap of 4 or less a 4x4 grid built by nested binary splits. In the
				// 2x2 case, P2 1 and P3 0 give matrix entry 2.
				int Cap = Conf.mPanelCaps[P1];
				int i = Conf.mPanelDevs[P1];
				
				if (Cap <= 1)
				{
					V2V3_NewFrag(mBody.mGasks[P1], Conf.mPanelMats[P1][0], 0);
				}

				else
				{
					mBody.mGasks[P1].OnSelectWork(0);
					AIdexGask G1 = mBody.mGasks[P1];
					
					for (int P2=0; P2<2; P2++)
					{
						G1.mGasks[P2].OnSelectWork(0);
						
						AIdexGask G2 = G1.mGasks[P2];

						if (Cap <= 2)
						{
							for (int P3 = 0; P3 < 2; P3++)
							{
								int RowInPanel = P2;
								int ColInPanel = P3;
								int IndexInPanel = RowInPanel * 2 + ColInPanel;
								
								V2V3_NewFrag(G2.mGasks[P3], Conf.mPanelMats[P1][IndexInPanel], 0);
							}
						}
						
						else
						{
							for (int P3=0; P3<2; P3++)
							{
								G2.mGasks[P3].OnSelectWork(0);
								AIdexGask G3 = G2.mGasks[P3];
								
								for (int P4=0; P4<2; P4++)
								{
									G3.mGasks[P4].OnSelectWork(0);
									AIdexGask G4 = G3.mGasks[P4];

									if (Cap <= 4)
									{
										for (int P5 = 0; P5 < 2; P5++)
										{
											// Row and column each combine two split levels: P2 1,
											// P4 1, P3 0, P5 1 give row 3, column 1, entry 13.
											int RowInPanel = (P2 * 2) + P4;
											int ColInPanel = (P3 * 2) + P5;
											int IndexInPanel = RowInPanel * 4 + ColInPanel;
											
											V2V3_NewFrag(G4.mGasks[P5], Conf.mPanelMats[P1][IndexInPanel], 0);
										}
									}
									
									else
									{
										TLog.e("no more layout depth is supported.");
									}
								}
							}
						}
					}
				}
			}
		}
		
		// The rebuilt layout becomes the saved file for this mode.
		SaveLayout(AIdex.mMode);
		mLayoutModified[AIdex.mMode] = false;
	}
	
	void BroadcastFileChange()
	{
		ArrayList<AIdexGask> ListGasks = new ArrayList<AIdexGask>();
		// In mode 4 there is no body, so no data frags are told.
		if (AIdex.IsMode(4) == false)
		{
			if (mBody.mGasks != null)
			{ AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtData.class.getSimpleName(), ListGasks); }
		}
		
		for (int i=0; i<ListGasks.size(); i++)
		{
			AIdexGask Gask = ListGasks.get(i);
			AFragMgmtData Frag = (AFragMgmtData)Gask.mFrag;
			Frag.mBody.OnFileChange();
		}
	}
	
	/**
	 * Each flag selects which frag kind to notify; the list is cleared between searches so each
	 * search starts empty.
	 */
	void BroadcastUserChange(boolean DataList, boolean UserList)
	{
		ArrayList<AIdexGask> ListGasks = new ArrayList<AIdexGask>();
		
		if (DataList)
		{
			AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtData.class.getSimpleName(), ListGasks);
			
			for (int i=0; i<ListGasks.size(); i++)
			{
				AIdexGask Gask = ListGasks.get(i);
				AFragMgmtData Frag = (AFragMgmtData)Gask.mFrag;
				Frag.mBody.OnUserChange();
			}
			
			ListGasks.clear();
		}
		
		if (UserList)
		{
			AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtUser.class.getSimpleName(), ListGasks);
			
			for (int i=0; i<ListGasks.size(); i++)
			{
				AIdexGask Gask = ListGasks.get(i);
				AFragMgmtUser Frag = (AFragMgmtUser)Gask.mFrag;
				Frag.mBody.OnUserChange();
			}
			
			ListGasks.clear();
		}
	}
	
	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		return super.OnCommand(Ctrl, CtrlId);
	}
	
	/**
	 * Per-recorder state for App_GenerateHtmlDataTable: labels from the Idd, rate and length from
	 * the first pass, and the sample cursor advanced in the second.
	 */
	static class RecColForHtml
	{
		int Idd;
		int Dev;
		int Dvt;
		int Did;
		
		int IntDps;
		int MilLong;
		int NumCols;
		
		int ColMode;
		float ColParm;
		int IdxInSecond;
		int MilCurr;
		
		/**
		 * Converts the cursor to milliseconds in the current second: 100 dps with cursor 7 gives
		 * 70. A cursor equal to the rate gives 1000, which the row loop treats as the end of the
		 * second.
		 */
		int NextMilsInSecond()
		{ return IdxInSecond * 1000 / IntDps; }
	}
	
	
	
	
	
	
	//
	// physical uPlayer..
	//
	
	static boolean mUPlayer_HasPermission = false;
	
	
	/**
	 * The dialog the player window follows; null means the player should be hidden.
	 */
	AFragDiag mUnityFragDiag;

	/**
	 * Set before a configure is posted and cleared when it runs, so OnDraw queues at most one at a
	 * time.
	 */
	private boolean mUPlayer_PendingHandler;	// a posted player configure has not run yet

	/**
	 * Scratch points reused on each frame for the window-to-screen conversion.
	 */
	private final PointF mUPlayer_WinLT = new PointF();
	private final PointF mUPlayer_WinRB = new PointF();
	private final PointF mUPlayer_ScrLT = new PointF();
	private final PointF mUPlayer_ScrRB = new PointF();
	
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Recorders are not updated while a stop is saving, so the stop thread has sole use of
		// them.
		if (!AIdex.mSaving)
		{ App_UpdateRunning(); }

		Rect rc = mCtrlRect;
		int vw = rc.width(), vh = rc.height();
	
		// Fills the view with colour -1 before the player checks.
		Utils.DrawRect(c, 0f, 0f, vw, vh, -1, true, p);	// ffffffff
		
		if (!mUPlayer_HasPermission)
		{
			// Without permission the tracked dialog is dropped and the player is left alone.
			mUnityFragDiag = null;
			
			return;
		}
		
		if (!mActivity.IsUnityActivity)
		{ return; }
	
		if (mActivity.mUnityPlayerScreen)
		{ return; }
			
		if (mUPlayer_PendingHandler)
		{
			//
			// Wait until the posted configure has run..
			//
			
			return;
		}
		
		if (mUnityFragDiag != null)
		{
			// Forgets a dialog that is no longer among this view's descendants.
			if (Ctrl_FindInDescendants(mUnityFragDiag) == null)
			{
				mUnityFragDiag = null;
			}
		}
		
		if (mUnityFragDiag == null)
		{
			//
			// Hide the player from the handler..
			//
			
			if (mActivity.mUnityPlayerVisible)
			{
				// Posts a hide only when the player is shown, then waits for it to run.
				mUPlayer_PendingHandler = true;
				
				mHandler.post(new Runnable()
					{ @Override public void run()
						{
							mActivity.UnityPlayer_Configure(false, 0, 0, 0, 0);
							mUPlayer_PendingHandler = false;
						} });
			}
			
			return;
		}
		
		//
		// Calculate uPlayer position rect-win for mUnityFragDiag..
		//

		AFragDiag Diag =  mUnityFragDiag;
		// Player rect is the dialog's outer rect inset by its general margin.
		Rect  xrc = Diag.mCtrlRectOut;
		int mg = Diag.GetGeneralMargin();
		
		int ul = xrc.left	+ mg;
		int ut = xrc.top	+ mg;
		int ur = xrc.right	- mg;
		int ub = xrc.bottom	- mg;
		
		PointF WinLT = mUPlayer_WinLT;
		PointF WinRB = mUPlayer_WinRB; 
		PointF ScrLT = mUPlayer_ScrLT;
		PointF ScrRB = mUPlayer_ScrRB;
		
		WinLT.set(ul, ut);
		WinRB.set(ur, ub);
		
		// Converted to screen coordinates and clamped to the activity's measured size, so a dialog
		// partly off-screen yields a smaller player rect.
		mWindow.WindowToScreen(WinLT, ScrLT);
		mWindow.WindowToScreen(WinRB, ScrRB);
		
		ul = Math.max(0						, Math.round(ScrLT.x));
		ut = Math.max(0						, Math.round(ScrLT.y));
		ur = Math.min(mActivity.mMeasuredW	, Math.round(ScrRB.x));
		ub = Math.min(mActivity.mMeasuredH	, Math.round(ScrRB.y));
		
		// Reconfigures only when the player is hidden or its rect differs, so an unchanged rect
		// posts nothing.
		if (false
			|| !mActivity.mUnityPlayerVisible
			|| ul != mActivity.mUnityPlayerRect.left
			|| ut != mActivity.mUnityPlayerRect.top
			|| ur != mActivity.mUnityPlayerRect.right
			|| ub != mActivity.mUnityPlayerRect.bottom)
		{
		 // Final copies so that the posted runnable can use the computed rect.
		 final int _ul, _ut, _ur, _ub; {
			_ul = ul;
			_ut = ut;
			_ur = ur;
			_ub = ub;
		 }
			
			mUPlayer_PendingHandler = true;
			
			mHandler.post(new Runnable()
				{ @Override public void run()
					{
						mActivity.UnityPlayer_Configure(true, _ul, _ut, _ur, _ub);
						mUPlayer_PendingHandler = false;
					} });
		}
	}
}
