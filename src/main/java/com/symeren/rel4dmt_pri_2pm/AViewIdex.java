/*
 * Builds a fixed set of recorders and keeps them running. There are 8 EMG, 8 MON, 6 PU1 and 6 PU2
 * channels, and each channel's recorder owns its own test and exercise documents. The view
 * switches the screen between modes and starts or stops every document in a run together. When a
 * run stops with saving on, it writes an .nfo index, a layout or .emgx file, and an HTML data
 * table. The constructor fills the arrays and the two flat lists, OnCreate resets the run flags
 * and enters mode 0, and OnDraw calls App_UpdateRunning on every frame unless a stop is saving.
 * App_StartStopEx toggles a run, and App_StopRunning stops it and then runs its completion step
 * while holding the render lock. Most of the shared run state lives in static fields of AIdex and
 * ADocx, and the static This holds the most recently built instance.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings( { "unused", "deprecation" } )
class AViewIdex extends AView
{

	// def: base

	static AViewIdex This;

	// When Config.IdexBuild is off, the user directory is named from the device UUID. If anything
	// throws, it falls back to "private", which OnCreate later clears. Time sync is enabled before
	// the modules are built, and the modules are always built last.
	AViewIdex(MainActivity Atvt)
	{
		super(Atvt, 0);
		This = this;

		if( !Config.IdexBuild )
		{
			try
			{
				String UidStr16 = Utils.GetUUIDEx(mActivity, 0);
				ADocx.UserPath = ABodyMgmtUser.Util_GetDirName("private", UidStr16);
			}
			catch( Exception Ignored )
			{
				ADocx.UserPath = "private";
			}

			// Creates the user directory before any document saves into it; the mkdirs result is
			// not checked.
			ADocx.GetUserDirectory().mkdirs();
			AIdex.mTimeSyncEnable = true;
		}

		ConstructModules();
	}

	void ConstructModules()
	{
		try
		{
			// The configuration is loaded first because every document constructor below takes
			// mConf.
			mConf = new AConfData(mActivity);
			mConf.Load();

			// Both lists are cleared so that calling this again does not add each recorder and
			// document twice.
			mAllRecs.clear();
			mAllDocs.clear();

			for( int i = 0; i < 8; i++ )
			{
				mEmgTest[i] = new EmgTest(mConf, 0);
				mEmgExer[i] = new EmgExer(mConf, 0);
				// Each recorder receives its test and exercise documents, and its channel index is
				// stored as the "Channel" extra value.
				mEmgRecs[i] = new EmgRecx(mActivity, i, new ADocx[] { mEmgTest[i], mEmgExer[i] });
				mEmgRecs[i].PutXpVal("Channel", i);
			}
			// mAllRecs ends up in the order 8 EMG, 8 MON, 6 PU1, 6 PU2, which is 28 recorders.
			// mAllDocs ends up in the order EmgTest, EmgExer, MonTest, MonExer, Pu1Test, Pu1Exer,
			// Pu2Test, Pu2Exe1, Pu2Exe2, which is 62 documents.
			Collections.addAll(mAllRecs, mEmgRecs);
			Collections.addAll(mAllDocs, mEmgTest);
			Collections.addAll(mAllDocs, mEmgExer);

			// The flipped flag is read once and handed to all eight MON recorders.
			boolean MpuFlipped = MonRecx.IsMpuFlipped(mActivity);

			for( int i = 0; i < 8; i++ )
			{
				mMonTest[i] = new MonTest(mConf, 0);
				mMonExer[i] = new MonExer(mConf, 0);
				mMonRecs[i] = new MonRecx(mActivity, MpuFlipped, i, new ADocx[] { mMonTest[i], mMonExer[i] });
				mMonRecs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mMonRecs);
			Collections.addAll(mAllDocs, mMonTest);
			Collections.addAll(mAllDocs, mMonExer);

			for( int i = 0; i < 6; i++ )
			{
				mPu1Test[i] = new Pu1Test(mConf, 0);
				mPu1Exer[i] = new Pu1Exer(mConf, 0);
				mPu1Recs[i] = new Pu1Recx(mActivity, i, new ADocx[] { mPu1Test[i], mPu1Exer[i] });
				mPu1Recs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mPu1Recs);
			Collections.addAll(mAllDocs, mPu1Test);
			Collections.addAll(mAllDocs, mPu1Exer);

			for( int i = 0; i < 6; i++ )
			{
				mPu2Test[i] = new Pu2Test(mConf, 0);
				mPu2Exe1[i] = new Pu2Exe1(mConf, 0);
				mPu2Exe2[i] = new Pu2Exe2(mConf, 0);
				// PU2 is the only family with three documents per channel: one test and two
				// exercises.
				mPu2Recs[i] = new Pu2Recx(mActivity, i, new ADocx[] { mPu2Test[i], mPu2Exe1[i], mPu2Exe2[i] });
				mPu2Recs[i].PutXpVal("Channel", i);
			}
			Collections.addAll(mAllRecs, mPu2Recs);
			Collections.addAll(mAllDocs, mPu2Test);
			Collections.addAll(mAllDocs, mPu2Exe1);
			Collections.addAll(mAllDocs, mPu2Exe2);
		}
		catch( Throwable e )
		{
			// Any Throwable during construction shows a toast built from the exception's simple
			// class name and message, then exits through Toaster.ShowAndExit.
			Toaster.ShowAndExit(mActivity, mHandler, e.getClass().getSimpleName() + " while init-modules:" + e.getMessage(), true);
		}

		// This runs even when the try block failed, because it sits after the catch.
		if( !Config.IdexBuild )
		{
			AIdex.OnPriModChange();
		}
	}

	// def: base

	@Override
	void OnCreate(boolean FirstCreate)
	{
		// On the first create, a leftover "private" fallback path clears both UserPath and
		// UserInfo. The run flags are reset and the view enters mode 0. PrepareResources runs on
		// every create, not only the first.
		super.OnCreate(FirstCreate);

		if( FirstCreate )
		{
			if( "private".equals(ADocx.UserPath) )
			{
				ADocx.UserPath = null;
				ADocx.UserInfo = null;
			}

			// The flags are cleared before ChangeMode so that App_StopRunning sees no run in
			// progress. The mode switch then runs at once on this thread instead of on a worker
			// thread.
			AIdex.mMode = 0;
			AIdex.mRunning = false;
			AIdex.mLogging = false;
			AIdex.mSaving = false;
			ChangeMode(AIdex.mMode);

			if( !Config.IdexBuild )
			{
				String _VersionString = AViewIdexLogo.GetVersionString(mActivity);
				AToast.Show(_VersionString);
			}
		}

		mConf.PrepareResources(this);
	}

	@Override
	void OnDestroy()
	{
		super.OnDestroy();

		// Every recorder in mAllRecs is destroyed after the base teardown.
		for( ARecx Rec : mAllRecs )
		{
			Rec.Destroy();
		}
	}

	@Override
	void OnPause()
	{
		super.OnPause();
	}

	// def: layout

	@Override
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		// Splits the view only on layouts after the first, and only when the base class accepts.
		// The head gets the top eighth and the body the rest. For a rect of (0,0,480,800), HeadH
		// is 100, so the head is (0,0,480,100) and the body is (0,100,480,800). Mode 4 has no head
		// or body, so the split is skipped there, but the method still returns true.
		if( super.OnLayoutBegin(FirstLayout) && !FirstLayout )
		{
			if( !AIdex.IsMode(4) )
			{
				Rect rc = mCtrlRect;
				int vh = rc.height();
				int HeadH = Math.round(vh * 1.00f / 8);
				mHead.mCtrlRect.set(rc);
				mHead.mCtrlRect.bottom = HeadH;
				mBody.mCtrlRect.set(rc);
				mBody.mCtrlRect.top = HeadH;
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	// def: input

	@Override
	boolean OnKeyDown(int keyCode, KeyEvent event)
	{
		// Back-key presses are consumed here and open custom dialog -1; every other key goes to
		// the base class.
		if( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK )
		{
			mActivity.ShowCustomDialog(-1);
			return true;
		}
		return super.OnKeyDown(keyCode, event);
	}

	// def: vars

	AIdexHead mHead;
	// mHead and mBody exist only outside mode 4, and mEmgx exists only in mode 4; ChangeMode keeps
	// these in step.
	AIdexBody mBody;

	AConfData mConf;

	// In each family, the array slot equals the channel index. That same index is passed to
	// PutXpVal("Channel") and to GetDevSavePrefix.
	final EmgRecx[] mEmgRecs = new EmgRecx[8];
	final EmgTest[] mEmgTest = new EmgTest[8];
	final EmgExer[] mEmgExer = new EmgExer[8];

	final MonRecx[] mMonRecs = new MonRecx[8];
	final MonTest[] mMonTest = new MonTest[8];
	final MonExer[] mMonExer = new MonExer[8];

	final Pu1Recx[] mPu1Recs = new Pu1Recx[6];
	final Pu1Test[] mPu1Test = new Pu1Test[6];
	final Pu1Exer[] mPu1Exer = new Pu1Exer[6];

	final Pu2Recx[] mPu2Recs = new Pu2Recx[6];
	final Pu2Test[] mPu2Test = new Pu2Test[6];
	final Pu2Exe1[] mPu2Exe1 = new Pu2Exe1[6];
	final Pu2Exe2[] mPu2Exe2 = new Pu2Exe2[6];

	// Flat lists in construction order. Start, update and range broadcasts walk them in this
	// order.
	final ArrayList<ARecx> mAllRecs = new ArrayList<ARecx>();
	final ArrayList<ADocx> mAllDocs = new ArrayList<ADocx>();

	APageEmgx mEmgx;

	// def: runner

	void App_InvalidateUser()
	{
		// Stops any run without saving and with a toast. The completion step then clears Filename
		// on every document, so nothing is later written under the previous user's names.
		App_StopRunning(false, false, true, new Runnable()
		{
			@Override
			public void run()
			{
				Iterator<ADocx> iterator = mAllDocs.iterator();
				while( iterator.hasNext() )
				{
					iterator.next().Filename = null;
				}
			}
		});
	}

	// Returns true when the document was running or had a pending ExerTrigger, and false
	// otherwise. A running document first gets the shared app key and start time, then stops
	// against its matching recorder. A trigger-only document just has the trigger cleared. Callers
	// still add both kinds to the save list.
	static boolean _App_StopIfRunning(ADocx Doc)
	{
		boolean handled = true;
		ARecx Rec = Doc.mMatchingRec;
		if( Doc.IsRunning() )
		{
			Doc.AppKey = AIdex.mAppKey;
			Doc.AppStartMs = AIdex.mAppStartMs;
			Doc.Stop(Rec);
		}
		else if( Doc.ExerTrigger )
		{
			Doc.ExerTrigger = false;
		}
		else
		{
			handled = false;
		}
		return handled;
	}
	// Euclid's method by recursion. For (12, 18): 12 % 18 = 12, giving (18, 12); 18 % 12 = 6,
	// giving (12, 6); 12 % 6 = 0, so the result is 6.
	static int __GreatestCommonDivisor(int first, int second)
	{
		int Mod = first % second;
		return Mod != 0 ? __GreatestCommonDivisor(second, Mod) : second;
	}
	// The product is divided by the GCD. For (4, 6) that is 24 / 2 = 12. The product is taken in
	// int before the division.
	static int __LeastCommonMultiple(int first, int second)
	{
		return (first * second) / __GreatestCommonDivisor(first, second);
	}

	// def: support


	static class RecColForHtml
	{
		/**
		 * Dev is the family number from ADocx.IddClassToDev, and the switches use it as 0 EMG, 1
		 * MON, 2 or 3 PU. Did is the channel index within the Idd.
		 */
		int Dev;
		int Dvt;
		int Did;
		int Idd;

		int NumCols; // html columns used: em 2 or 3, rom 3 or 7, pux 1 or 2

		/**
		 * ColMode 1 turns on the extra columns: the ratio column for EMG, or the included-channel
		 * and inclination columns for MON. For EMG, ColParm holds the threshold the ratio divides
		 * by.
		 */
		int ColMode;
		float ColParm;

		/**
		 * IntDps is the whole-number sample rate per second. MilLong is the recording length in
		 * milliseconds, which decides when the column starts writing empty cells.
		 */
		int IntDps;
		int MilCurr;
		int MilLong;

		/**
		 * IdxInSecond counts the samples already written in the current second. The row loop
		 * resets it to 0 whenever a new second starts.
		 */
		int IdxInSecond;
		/**
		 * Gives the offset in milliseconds of this column's next sample within the current second.
		 * At 50 samples per second with IdxInSecond 3, that is 60. At 30 samples per second with
		 * index 1, integer division gives 33. The value reaches exactly 1000 once IdxInSecond
		 * equals IntDps.
		 */
		int NextMilsInSecond()
		{
			return IdxInSecond * 1000 / IntDps;
		} // return (0~1000)
	}

	// Works in two passes. The first pass sets each recorder's column count, whole-number rate and
	// length. The second writes a header row, then merges recorders with different rates into one
	// time-ordered table. Any I/O error is thrown to the caller, and both writers are closed in
	// finally.
	@SuppressWarnings( { "ConstantConditions", "RedundantCast", "UnnecessaryLabelOnBreakStatement" } )
	void App_GenerateHtmlDataTable(ArrayList<ARecx> RecsList, File HtmlFile) throws Exception
	{
		int NumRecs = RecsList.size();
		RecColForHtml[] Cols = new RecColForHtml[NumRecs];

		int NumHtmlCols = 0;
		// MaxMilLong is the length of the longest recorder, and it bounds the row loop.
		long MaxMilLong = 0;

		// prep
		for( int iR = 0; iR < NumRecs; iR++ )
		{
			Cols[iR] = new RecColForHtml();
			RecColForHtml Col = Cols[iR];

			ARecx R = RecsList.get(iR);

			int Idd = R.GetIdd(-1);
			int DClass = BlueInfo.IddClass(Idd);
			boolean PriPulMode = (AIdex.IsPuxTypePul(BlueInfo.IddIndex(Idd)) ? true : false);

			Col.Idd = Idd;
			Col.Dev = ADocx.IddClassToDev(DClass);
			Col.Dvt = ADocx.IddClassToDvt(DClass);
			Col.Did = BlueInfo.IddIndex(Idd);

			int NumCols;  // num columns occupied in html
			switch( Col.Dev )
			{
				case 0:
				{
					// The EMG test document is picked through the index taken from the recorder's
					// Idd. Whenever the threshold graph is chosen, RmsThres is positive, so
					// ColParm there always equals RmsThres.
					EmgRecx ER = (EmgRecx)R;
					int D = BlueInfo.IddIndex(ER.GetIdd(-1));
					EmgTest ED = mEmgTest[D];

					int EmgTestMode = ER.GetXpInt("EmgTestMode", 0);
					float Thres = ED.RmsThres > 0 ? ED.RmsThres : ED.RngStats_Max;

					// Threshold columns need EmgTestMode of 3 or more together with a positive RMS
					// threshold. Otherwise the EMG recorder writes two columns.
					boolean IsThresGraph = (EmgTestMode >= 3 && mEmgTest[D].RmsThres > 0);
					if( IsThresGraph )
					{
						Col.ColMode = 1; // ColMode==1 => thres-graph
						Col.ColParm = Thres;

						NumCols = 3; // raw(.1), rms(.1), rms%(.1)
					}
					else
					{
						NumCols = 2; // raw(.1), rms(.1)
					}

					// EMG is taken as exactly 1000 samples per second, so MilLong equals Dat_Read.
					// For example, 5000 samples become 5000 ms.
					Col.IntDps = 1000;
					Col.MilLong = ER.Dat_Read * 1000 / Col.IntDps;
				}
				break;

				case 1:
				{
					MonRecx MR = (MonRecx)R;

					if( MR.PoolIncValid() )
					{
						Col.ColMode = 1; // ColMode==1 => show-inc
						NumCols = 7; // ypr(3), delta to incl chnl(3), inc
					}
					else
					{
						NumCols = 3; // ypr(3)
					}

					// The MON rate is the recorder's own estimate. Passing it to NextMilsInSecond
					// spaces this column's rows to match.
					int MDps = MR.GetEstimatedDps();
					Col.IntDps = MDps;
					// PoolPra holds three values per sample, so the sample count is PoolLen / 3.
					// With PoolLen 3000 and 50 samples per second, that is 1000 samples, or 20000
					// ms.
					Col.MilLong = (MR.PoolLen / 3) * (1000) / Col.IntDps;
				}
				break;

				case 2:
				case 3:
				{
					// PU1 always writes one column. PU2 writes one column in pulse mode and two
					// otherwise. The length formula is the same in every PU branch.
					if( RecsList.get(iR) instanceof Pu1Recx )
					{
						NumCols = 1; // 'a'
						Pu1Recx P1 = (Pu1Recx)R;

						Col.IntDps = Math.round(P1.SoftDps());
						Col.MilLong = P1.PoolLen * (1000) / Col.IntDps;
					}
					else
					{
						if( PriPulMode )
						{
							NumCols = 1; // 'a'
							Pu2Recx P2 = (Pu2Recx)R;

							Col.IntDps = Math.round(P2.SoftDps());
							Col.MilLong = P2.PoolLen * (1000) / Col.IntDps;
						}
						else
						{
							NumCols = 2; // 'a' and 'b'
							Pu2Recx P2 = (Pu2Recx)R;

							Col.IntDps = Math.round(P2.SoftDps());
							Col.MilLong = P2.PoolLen * (1000) / Col.IntDps;
						}

					}
				}
				break;

				// Any other family adds no cells, because NumCols is 0. Its length still counts
				// toward MaxMilLong, and its timing still takes part in the row search.
				default:
				{
					Col.IntDps = Math.round(R.SoftDps());
					Col.MilLong = ((int)(R.TotalSamples()) * (1000)) / Col.IntDps;
					NumCols = 0;
				}
				break;
			}

			NumHtmlCols += NumCols;
			Col.NumCols = NumCols;

			if( Col.MilLong > MaxMilLong )
			{
				MaxMilLong = Col.MilLong;
			}
		}

		// html source

		FileWriter fw = null;
		BufferedWriter ow = null;

		try
		{
			fw = new FileWriter(HtmlFile);
			ow = new BufferedWriter(fw);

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
			ow.write("<tr>\r\n");

			// col: time
			ow.write("<td>time</td>");

			// col: all
			for( int iR = 0; iR < NumRecs; iR++ )
			{
				RecColForHtml Col = Cols[iR];
				switch( Col.Dev )
				{
					case 0:
						ow.write(String.format("<td>2EM[%02d].raw</td>", Col.Did));
						ow.write(String.format("<td>2EM[%02d].rms</td>", Col.Did));
						if( Col.ColMode == 1 )
						{
							ow.write(String.format("<td>2EM[%02d].ratio</td>", Col.Did));
						}
						break;
					case 1:
						ow.write(String.format("<td>ROM[%02d].x</td>", Col.Did));
						ow.write(String.format("<td>ROM[%02d].y</td>", Col.Did));
						ow.write(String.format("<td>ROM[%02d].z</td>", Col.Did));
						if( Col.ColMode == 1 )
						{
							MonRecx MR = (MonRecx)RecsList.get(iR);
							// The included channel is read from the "TestMonInclChnl" extra value.
							// The data rows read the same value again.
							int D2 = MR.GetXpInt("TestMonInclChnl", -1);
							ow.write(String.format("<td>ROM[%02d-%02d].x</td>", Col.Did, D2));
							ow.write(String.format("<td>ROM[%02d-%02d].y</td>", Col.Did, D2));
							ow.write(String.format("<td>ROM[%02d-%02d].z</td>", Col.Did, D2));
							ow.write(String.format("<td>ROM[%02d-%02d].a</td>", Col.Did, D2));
						}
						break;
					case 2:
					case 3:
						ow.write(String.format("<td>A2P/PUL[%02d].a</td>", Col.Did));
						if( Col.NumCols > 1 )
						{
							ow.write(String.format("<td>A2P/PUL[%02d].b</td>", Col.Did));
						}
						break;
				}
			}
			ow.write("</tr>\r\n");

			// rows
			int CurrSecs = 0;
			int MilsInSecond = 0;
			while( CurrSecs * 1000 + MilsInSecond < MaxMilLong )
			{

				// find MinNextMil
				int MinNextMil = Integer.MAX_VALUE;
				// Every column is searched here, including zero-column ones.
				for( int iR = 0; iR < NumRecs; iR++ )
				{
					int NextMil = Cols[iR].NextMilsInSecond();
					if( NextMil < MinNextMil )
					{
						MinNextMil = NextMil;
					}
				}

				// restart new sec
				if( MinNextMil == 1000 )
				{
					CurrSecs++;
					MinNextMil = 0;

					// reset IdxInSecond
					for( int iR = 0; iR < NumRecs; iR++ )
					{
						RecColForHtml Col = Cols[iR];
						Col.IdxInSecond = 0;
					}
				}
				MilsInSecond = MinNextMil;
				// Checked again after the second rolls over, so no row is written at or past the
				// end of the longest recorder.
				if( CurrSecs * 1000 + MilsInSecond >= MaxMilLong ) break;

				// new row
				ow.write("<tr>\r\n");

				// col: time
				ow.write("<td>");
				{
					int i = CurrSecs * 1000 + MilsInSecond;
					int D1, D2, D3;
					// Splits the milliseconds into three digits. For 47 ms, D1 = 0, D2 = 4 and D3
					// = 7, so second 2 prints as "2.047". Writing digit + '0' as an int writes
					// that digit's character.
					D1 = MilsInSecond; D2 = D1 % 100; D1 = D1 / 100; D3 = D2 % 10; D2 = D2 / 10;
					ow.write(String.valueOf(CurrSecs));
					ow.write('.'); ow.write(D1 + '0'); ow.write(D2 + '0'); ow.write(D3 + '0');
				}
				ow.write("</td>");

				// cols
				for( int iR = 0; iR < NumRecs; iR++ )
				{
					RecColForHtml Col = Cols[iR];

					{
						// A column not due at this time writes NumCols empty cells, which keeps
						// every row lined up with the header.
						int _MilsInSecond = Col.NextMilsInSecond();
						if( _MilsInSecond != MinNextMil )
						{
							for( int colIdx = 0; colIdx < Col.NumCols; colIdx++ )
							{
								ow.write("<td>");
								ow.write("</td>");
							}
							continue;
						}
					}
					// Pos is the absolute sample index. At 50 per second, in second 2 with index
					// 3, Pos is 103. The index moves forward before the length check, so samples
					// past the end still use up their slots.
					int Pos = Col.IntDps * CurrSecs + Col.IdxInSecond;
					Col.IdxInSecond++;

					// Rows past this column's own length get empty cells.
					if( CurrSecs * 1000 + MilsInSecond >= Col.MilLong )
					{
						for( int colIdx = 0; colIdx < Col.NumCols; colIdx++ )
						{
							ow.write("<td>");
							ow.write("</td>");
						}
						continue;
					}

					switch( Col.Dev )
					{
						case 0:
						{
							EmgRecx ER = (EmgRecx)RecsList.get(iR);

							for( int colIdx = 0; colIdx < Col.NumCols; colIdx++ )
							{
								int Dec10;
								// Each value is written with one decimal as round(value × 10). The
								// third EMG column is RMS as a percent of the threshold: RMS 25
								// against threshold 50 gives Dec10 500, written "50.0".
								if( colIdx == 0 ) Dec10 = Math.round(ER.GetOneDat(Pos) * 10);
								else if( colIdx == 1 ) Dec10 = Math.round(ER.GetOneRms(Pos) * 10);
								else if( colIdx == 2 ) Dec10 = Math.round(ER.GetOneRms(Pos) * 100 / Col.ColParm * 10);
								else Dec10 = 0;

								ow.write("<td>");
								// The sign is written on its own and the magnitude is split after
								// that. Without this, -0.3 would come out with a digit in the
								// wrong place, because Java's / and % keep the sign.
								if( Dec10 < 0 )
								{
									Dec10 = -Dec10;
									ow.write('-');
								}
								ow.write(String.valueOf(Dec10 / 10));
								ow.write('.');
								ow.write((Dec10 % 10) + '0');
								ow.write("</td>");
							}
						}
						break;

						case 1:
						{
							MonRecx MR = (MonRecx)RecsList.get(iR);

							for( int colIdx = 0; colIdx < Col.NumCols; colIdx++ )
							{
								int Dec10;

								// angles: x, y, z
								if( colIdx < 3 )
								{
									// 1, 2, 0
									int XyzToYpr;
									// The x, y and z columns read elements 1, 2 and 0 of each
									// PoolPra triplet. 57.29578 converts radians to degrees.
									if( colIdx == 2 ) XyzToYpr = 0;
									else XyzToYpr = colIdx + 1;
									Dec10 = Math.round(MR.PoolPra[Pos * 3 + XyzToYpr] * 57.29578f * 10);
								}

								// angles relative to the included channel
								else if( colIdx < 6 )
								{
									// The other recorder comes from mMonRecs by the included
									// channel. Once Pos passes that recorder's sample count, this
									// one cell is left empty, and the loop goes on to the next
									// column.
									int InclChnl = MR.GetXpInt("TestMonInclChnl", -1);
									MonRecx MR2 = mMonRecs[InclChnl];

									if( Pos >= MR2.PoolLen / 3 )
									{
										ow.write("<td>");
										ow.write("</td>");
										continue;
									}

									int axis = (colIdx - 3); // 0-1-2
									int praAxis;
									if( axis == 2 ) praAxis = 0;
									else praAxis = axis + 1;

									// The difference between the two recorders' angles on the same
									// axis goes through PhyMath.NormalizeRads before it becomes
									// degrees.
									float DeltaRads = (float)PhyMath.NormalizeRads(
											MR.PoolPra[Pos * 3 + praAxis]
													- MR2.PoolPra[Pos * 3 + praAxis]
									);
									Dec10 = Math.round(DeltaRads * 57.29578f * 10);
								}

								// inclination
								else if( colIdx == 6 )
								{
									// Inclination values count only below PoolIncSync; later
									// samples get an empty cell.
									if( Pos >= MR.PoolIncSync )
									{
										ow.write("<td>");
										ow.write("</td>");
										continue;
									}

									Dec10 = Math.round(MR.PoolInc[Pos] * 57.29578f * 10);
								}

								else
								{
									Dec10 = 0;
								}

								ow.write("<td>");
								if( Dec10 < 0 )
								{
									Dec10 = -Dec10;
									ow.write('-');
								}
								ow.write(String.valueOf(Dec10 / 10));
								ow.write('.');
								ow.write((Dec10 % 10) + '0');
								ow.write("</td>");
							}
						}
						break;

						case 2:
						case 3:
						{
							// The PU branch is chosen per row again. PU1 reads PoolBuf at Pos +
							// colIdx, and PU2 reads at Pos × 4 + colIdx.
							boolean PriPulMode = (AIdex.IsPuxTypePul(BlueInfo.IddIndex(RecsList.get(iR).GetIdd(-1))) ? true : false);

							if( RecsList.get(iR) instanceof Pu1Recx )
							{
								Pu1Recx P1 = (Pu1Recx)RecsList.get(iR);

								// for 'colIdx'
								for( int colIdx = 0; colIdx < Col.NumCols; colIdx++ )
								{
									int Dec10 = Math.round(P1.PoolBuf[Pos * 1 + colIdx] * 10);

									ow.write("<td>");
									if( Dec10 < 0 )
									{
										Dec10 = -Dec10;
										ow.write('-');
									}
									ow.write(String.valueOf(Dec10 / 10));
									ow.write('.');
									ow.write((Dec10 % 10) + '0');
									ow.write("</td>");
								}
							}
							else
							{
								if( PriPulMode )
								{
									Pu2Recx P2 = (Pu2Recx)RecsList.get(iR);

									// for 'colIdx'
									for( int colIdx = 0; colIdx < Col.NumCols; colIdx++ )
									{
										int Dec10 = Math.round(P2.PoolBuf[Pos * 4 + colIdx] * 10);

										ow.write("<td>");
										if( Dec10 < 0 )
										{
											Dec10 = -Dec10;
											ow.write('-');
										}
										ow.write(String.valueOf(Dec10 / 10));
										ow.write('.');
										ow.write((Dec10 % 10) + '0');
										ow.write("</td>");
									}
								}
								else
								{
									Pu2Recx P2 = (Pu2Recx)RecsList.get(iR);

									// for 'colIdx'
									for( int colIdx = 0; colIdx < Col.NumCols; colIdx++ )
									{
										int Dec10 = Math.round(P2.PoolBuf[Pos * 4 + colIdx] * 10);

										ow.write("<td>");
										if( Dec10 < 0 )
										{
											Dec10 = -Dec10;
											ow.write('-');
										}
										ow.write(String.valueOf(Dec10 / 10));
										ow.write('.');
										ow.write((Dec10 % 10) + '0');
										ow.write("</td>");
									}
								}


							}
						}
						break;
					}
				}

				ow.write("</tr>\r\n");
			}

			ow.write("</table>\r\n");
			ow.write("</center>\r\n");
			ow.write("</body>\r\n");
			ow.write("</html>\r\n");
		}
		finally
		{
			// The buffered writer is closed before the file writer beneath it, whether or not
			// writing threw.
			Utils.ForceClose(ow);
			Utils.ForceClose(fw);
		}
	}

	// mRunning is cleared at once. If nothing was running, the stop and its completion both run on
	// the calling thread. If a run was active, saving runs on a new thread and the completion is
	// posted to mHandler. A toast appears only when requested and a run was really active; it
	// reads "Saving..." or "Stopping..." and later "Saved", "Save failed" or "Stopped".
	void App_StopRunning(boolean SaveResult, boolean Broadcast, boolean ToastOnStop, Runnable PostTask)
	{
		final boolean WasRunning = AIdex.mRunning;
		final boolean Toast = (ToastOnStop && WasRunning);

		AIdex.mRunning = false;
		// mSaving stops OnDraw from calling App_UpdateRunning until OtherWork clears it, so
		// records are not updated while they are being stopped or written.
		if( AIdex.mLogging || WasRunning ) AIdex.mSaving = true;

		if( Toast ) AToast.Show(SaveResult ? "Saving..." : "Stopping...");

		final boolean ToastShown = Toast;
		final Runnable OtherWork = new Runnable()
		{
			@Override
			public void run()
			{
				// The completion holds mWindow.mRenderLocker while it runs PostTask, optionally
				// broadcasts the file change, refreshes the commands and clears mLogging and
				// mSaving. This step is where mode switches and filename resets take effect.
				synchronized( mWindow.mRenderLocker )
				{
					if( PostTask != null )
					{
						PostTask.run();
					}

					if( Broadcast )
					{
						BroadcastFileChange();
					}

					Ctrl_InvalidateCommands();
					AIdex.mLogging = false;
					AIdex.mSaving = false;
					if( ToastShown ) AToast.Show(SaveResult ? (mSaveFailed ? "Save failed" : "Saved") : "Stopped");
				}
			}
		};

		final Runnable Work = new Runnable()
		{
			@Override
			public void run()
			{
				__App_StopRunning(SaveResult);

				if( !WasRunning )
				{
					OtherWork.run();
				}
				else
				{
					mHandler.post(OtherWork);
				}
			}
		};

		if( !WasRunning )
		{
			Work.run();
		}
		else
		{
			new Thread(Work).start();
		}
	}

	// Volatile because the save worker thread sets it and the posted completion reads it.
	private volatile boolean mSaveFailed;

	// Works only in modes 1, 3 and 4. The save mode is 0 for modes 1 and 4 and 1 for mode 3. The
	// .nfo prefix uses device number 4 and channel 0. Documents are stopped even when SaveResult
	// is false. Any exception during writing sets mSaveFailed and is logged; the stops have
	// already happened by then.
	void __App_StopRunning(boolean SaveResult)
	{
		mSaveFailed = false;
		if( AIdex.IsModeOfAny(1, 3, 4) )
		{
			int SaveMode = (AIdex.IsModeOfAny(1, 4) ? 0 : 1);
			int Key = AIdex.mAppKey;
			long Sms = AIdex.mAppStartMs;
			String NfoPrefix = ADocx.GetDevSavePrefix(4, SaveMode, Key, Sms, 0);

			// layout

			if( SaveResult && ! AIdex.IsMode(4) )
			{
				String LayoutName = NfoPrefix + ".lay";
				File LayoutFile = ADocx.GetUserFile(LayoutName);
				SaveLayout(LayoutFile);
			}

			ArrayList<String> SubFileList = new ArrayList<String>();
			ArrayList<ARecx> SubRecsList = new ArrayList<ARecx>();

			// Each stopped document adds its file prefix, built from family 0–3, document kind,
			// key, start time and channel, plus its recorder. A recorder whose test and exercise
			// both stopped appears twice.
			for( int i = 0; i < 8; i++ )
			{
				if( _App_StopIfRunning(mEmgTest[i]) )
				{
					SubFileList.add(ADocx.GetDevSavePrefix(0, 0, Key, Sms, i));
					SubRecsList.add(mEmgRecs[i]);
				}
				if( _App_StopIfRunning(mEmgExer[i]) )
				{
					SubFileList.add(ADocx.GetDevSavePrefix(0, 1, Key, Sms, i));
					SubRecsList.add(mEmgRecs[i]);
				}
			}

			for( int i = 0; i < 8; i++ )
			{
				if( _App_StopIfRunning(mMonTest[i]) )
				{
					SubFileList.add(ADocx.GetDevSavePrefix(1, 0, Key, Sms, i));
					SubRecsList.add(mMonRecs[i]);
				}
				if( _App_StopIfRunning(mMonExer[i]) )
				{
					SubFileList.add(ADocx.GetDevSavePrefix(1, 1, Key, Sms, i));
					SubRecsList.add(mMonRecs[i]);
				}
			}

			for( int i = 0; i < 6; i++ )
			{
				if( _App_StopIfRunning(mPu1Test[i]) )
				{
					SubFileList.add(ADocx.GetDevSavePrefix(2, 0, Key, Sms, i));
					SubRecsList.add(mPu1Recs[i]);
				}
				if( _App_StopIfRunning(mPu1Exer[i]) )
				{
					SubFileList.add(ADocx.GetDevSavePrefix(2, 1, Key, Sms, i));
					SubRecsList.add(mPu1Recs[i]);
				}
			}

			for( int i = 0; i < 6; i++ )
			{
				if( _App_StopIfRunning(mPu2Test[i]) )
				{
					SubFileList.add(ADocx.GetDevSavePrefix(3, 0, Key, Sms, i));
					SubRecsList.add(mPu2Recs[i]);
				}
				if( _App_StopIfRunning(mPu2Exe1[i]) )
				{
					SubFileList.add(ADocx.GetDevSavePrefix(3, 1, Key, Sms, i));
					SubRecsList.add(mPu2Recs[i]);
				}
				if( _App_StopIfRunning(mPu2Exe2[i]) )
				{
					SubFileList.add(ADocx.GetDevSavePrefix(3, 2, Key, Sms, i));
					SubRecsList.add(mPu2Recs[i]);
				}
			}

			// write

			if( SaveResult )
			{
				try
				{
					JSONArray JArr = new JSONArray();

					for( int i = 0; i < SubFileList.size(); i++ )
					{
						JArr.put(SubFileList.get(i));
					}

					String NfoName = NfoPrefix + ".nfo";
					File NfoFile = ADocx.GetUserFile(NfoName);
					// The .nfo file is a JSON array of the prefixes, written with an indent of 1.
					Utils.WriteString(NfoFile, JArr.toString(1));

					if( AIdex.IsMode(4) )
					{
						// Save `.emgx` file

						{
							String EmgxName = NfoPrefix + ".emgx";
							File EmgxFile = ADocx.GetUserFile(EmgxName);

							JSONObject J1 = new JSONObject();
							// The .emgx JSON stores the page mode, each tick's milliseconds keyed
							// as "mTickMils[i]", and every device's enabled flag keyed as
							// "mEnabled[i]".
							Utils.JsonPut(J1, "mMode", mEmgx.mMode);

							for( int iTick = 0; iTick < mEmgx.NumTicks; iTick++ )
							{
								Utils.JsonPut(J1, "mTickMils[" + iTick + "]", mEmgx.mTickMils[iTick]);
							}
							for( int iInfo = 0; iInfo < APageEmgx.NumDevsMax; iInfo++ )
							{
								Utils.JsonPut(J1, "mEnabled[" + iInfo + "]", mEmgx.mInfos[iInfo].mEnabled);
							}

							Utils.WriteString(EmgxFile, J1.toString(1));

							// set test mode 3 on the enabled EMG recordings
							if( mEmgx.mMode == 0 )
							{
								for( ARecx _Rec : SubRecsList )
								{
									if( _Rec instanceof EmgRecx )
									{
										EmgRecx Rec = (EmgRecx)_Rec;
										int Idx = BlueInfo.IddIndex(Rec.GetIdd(-1));
										if( mEmgx.mInfos[Idx].mEnabled )
										{
											Rec.PutXpVal("EmgTestMode", 3);
										}
									}
								}
							}
						}

					}

					// Save `.html` (data)

					{
						String HtmlName = NfoPrefix + ".html";
						File HtmlFile = ADocx.GetUserFile(HtmlName);

						// The HTML is built from the same recorder list, in the order of the
						// prefixes in the .nfo.
						App_GenerateHtmlDataTable(SubRecsList, HtmlFile);
					}

				}
				catch( Exception e )
				{
					mSaveFailed = true;
					TLog.logException(e);
				}
			}
		}
	}

	// Toggles a run, but only in modes 1, 3 and 4; in other modes nothing happens. Starting takes
	// a new app key from ADocx.mKeyGen, stamps the start time and resets PrevMs, so the first
	// frame's delta is near zero. Stopping saves and broadcasts only when logging is on.
	void App_StartStopEx(ArrayList<ADocx> CustomDocs, boolean ToastOnStop, Runnable PostTask)
	{
		if( AIdex.IsModeOfAny(1, 3, 4) )
		{
			Ctrl_InvalidateCommands();

			if( ! AIdex.mRunning )
			{
				AIdex.mRunning = true;

				AIdex.mAppKey = ADocx.mKeyGen++;
				AIdex.mAppStartMs = System.currentTimeMillis();
				PrevMs = AIdex.mAppStartMs;

				if( AIdex.IsModeOfAny(1, 4) )
				{
					// In modes 1 and 4, the delay comes from mTestDelay1. A value of 0 or more
					// means that many seconds, so 2 gives 2000 ms. Otherwise Utils.Random draws a
					// count of seconds: between 3 and 6 for −3 and below, between 4 and 8 for −2,
					// and between 5 and 10 for −1.
					if( AIdex.mTestDelay1 >= 0 )
					{
						AIdex.mTestDelay1Ms = AIdex.mTestDelay1 * 1000;
					}
					else if( AIdex.mTestDelay1 <= -3 )
					{
						AIdex.mTestDelay1Ms = Utils.Random(3, 6) * 1000;
					}
					else if( AIdex.mTestDelay1 == -2 )
					{
						AIdex.mTestDelay1Ms = Utils.Random(4, 8) * 1000;
					}
					else
					{
						AIdex.mTestDelay1Ms = Utils.Random(5, 10) * 1000;
					}
					AIdex.mTestDelay1Notified = false;
				}
				ADocx.EmgTestStart(AIdex.mAppKey);
				AIdex.mAppTs.Reset(false);

				// With no custom list, only documents shown in the body's docked panes start.
				// Floating panes are taken off during the search and put back afterwards.
				if( CustomDocs == null )
				{
					// floating gasks are not started
					AIdexGask[] Floatings = mBody.GetFloatingGasks();
					mBody.DestroyFloatingGasks();
					App_StartVisible(mBody.mGasks);
					mBody.RestoreFloatingGasks(Floatings);
				}
				else
				{
					int NumDocs = CustomDocs.size();
					for( int iDoc = 0; iDoc < NumDocs; iDoc++ )
					{
						ADocx Doc = CustomDocs.get(iDoc);
						_App_StartOne(Doc);
					}
				}

				if( PostTask != null )
				{
					PostTask.run();
				}
			}
			else
			{
				App_StopRunning(AIdex.mLogging, AIdex.mLogging, ToastOnStop, PostTask);
			}
		}
	}

	@SuppressWarnings("UnnecessaryLocalVariable")
	private boolean _App_StartOne(ADocx Doc)
	{
		// Returns true only when the document was not running, its recorder index is below the
		// configured channel count, and its device is connected. Pu1 and Pu2 share the count entry
		// at index 2 because of the min(2, ...). For example, if mNumChns[0] is 4, EMG channel 5
		// does not start.
		boolean started = true;
		ARecx Rec = Doc.mMatchingRec;
		Doc.AppKey = AIdex.mAppKey;
		Doc.AppStartMs = AIdex.mAppStartMs;
		if( !Doc.IsRunning() )
		{
			Doc.ExerTrigger = false;

			int D = Rec.mIndexInArray;
			int IDD = Rec.GetIdd(-1);
			int CfgNumChnls = AIdex.IsMode(4) ? APageEmgx.NumDevsMax : mConf.mNumChns[ Math.min(2, Rec.mDevType) ];

			if( !(D < 0 || D >= CfgNumChnls) )
			{
				Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
				if( Dev == null || ! Dev.IsConnected(true) )
				{
					started = false;
				}
				else
				{
					Doc.ExerTrigger = false;
					Doc.Start(Rec);
					if( AIdex.IsModeOfAny(1, 4) )
					{
						// The chosen test delay is stored on the recorder as "TestDelay1Ms" for
						// modes 1 and 4.
						Rec.PutXpVal("TestDelay1Ms", AIdex.mTestDelay1Ms);
					}
					Doc.AppKey = AIdex.mAppKey;
					Doc.AppStartMs = AIdex.mAppStartMs;
				}
			}
			else
			{
				started = false;
			}
		}
		else
		{
			started = false;
		}
		return started;
	}

	private boolean _App_StartOneIfVisible(AIdexGask[] RootGasks, ADocx Doc)
	{
		if( RootGasks != null )
		{
			// A document counts as visible when FindGaskWithFragDoc returns more than 0 for it.
			if( AIdexGask.FindGaskWithFragDoc(RootGasks, Doc, null) > 0 )
			{
				return _App_StartOne(Doc);
			}
		}
		return false;
	}

	// Returns how many documents in mAllDocs actually started.
	int App_StartVisible(AIdexGask[] RootGasks)
	{
		if( RootGasks == null )
		{
			return 0;
		}
		else
		{
			int NumStarted = 0;
			for( ADocx Doc : mAllDocs )
			{
				if( _App_StartOneIfVisible(RootGasks, Doc) )
				{
					NumStarted++;
				}
			}
			return NumStarted;
		}
	}

	// def: support: app

	void App_SetTimeSyncEnable(boolean Enable)
	{
		// Nothing happens when the flag is unchanged. Turning sync on resets the shared timestamp
		// and spreads a range change to all documents. Turning it off copies the shared timestamp
		// into each document's own DocTs.
		if( AIdex.mTimeSyncEnable != Enable )
		{
			AIdex.mTimeSyncEnable = Enable;
			if( Enable )
			{
				AIdex.mAppTs.Reset(false);
				App_OnChangeRange(null);
			}
			else
			{
				for( ADocx Doc : mAllDocs )
				{
					Doc.DocTs.From(AIdex.mAppTs);
				}
			}
		}
	}

	// Time of the previous update. App_StartStopEx resets it when a run starts.
	private long PrevMs;

	// Updates every recorder and its running documents once per drawn frame. DeltaTime is capped
	// at 5 s, so a 7 s gap counts as 5.0. Seconds has a floor of 1 ms, so the rate estimates never
	// divide by zero. EMG and MON recorders update even when not running, while PU recorders
	// update only while running.
	void App_UpdateRunning()
	{
		MyExecutor mExecutor = mActivity.mExecutor;

		long NowMs = System.currentTimeMillis();
		float DeltaTime = (Math.min(5000, NowMs - PrevMs) / 1000.0f);
		PrevMs = NowMs;

		// notify-onset

		boolean EmgxMode = AIdex.IsMode(4);
		boolean CanEmgTestOnsetNotify = false;
		boolean AnyEmgTestOnsetRunning = false;

		// In mode 4 the onset condition comes from page mode 1 alone.
		if( EmgxMode && mEmgx != null && mEmgx.mMode == 1 )
		{
			AnyEmgTestOnsetRunning = true; // used by notify-onset
		}

		long AppElapMs = NowMs - AIdex.mAppStartMs;

		// sec
		if( AIdex.mRunning )
		{
			AIdex.mAppElapsedS = (float)(AppElapMs * 0.001);
		}
		float Seconds = Math.max(1.0f / 1000, (float)(AppElapMs * 0.001));

		// update-em

		for( int i = 0; i < 8; i++ )
		{
			// The flag is captured before this channel's update, so only a change from false to
			// true in this frame counts as an onset.
			boolean WasNotified = ADocx.EmgTestStartNotified;

			Emg_Dev Emg = mExecutor.Emg_FromIdd(BlueInfo.IddBaseEmg + i);
			// The absolute position before and after the update gives the exercise document the
			// number of new samples.
			long PrvAbsPos = mEmgRecs[i].Dat_AbsolutePosition();

			mEmgRecs[i].Update(Emg, DeltaTime);
			long NowAbsPos = mEmgRecs[i].Dat_AbsolutePosition();

			if( mEmgRecs[i].IsRunning() )
			{
				mEmgRecs[i].UpdateDpsInner(Seconds);
			}

			if( mEmgTest[i].IsRunning() )
			{
				mEmgTest[i].Update(mEmgRecs[i], DeltaTime);
			}

			if( mEmgExer[i].IsRunning() )
			{
				mEmgExer[i].Update(mEmgRecs[i], DeltaTime, (int)(NowAbsPos - PrvAbsPos));
			}

			if( !WasNotified && ADocx.EmgTestStartNotified )
			{
				CanEmgTestOnsetNotify = true; // used by notify-onset
			}
			if( !AnyEmgTestOnsetRunning && !EmgxMode && mEmgTest[i].IsRunning() )
			{
				if( mEmgRecs[i].GetXpInt("EmgTestMode", 0) == 1 )
				{
					AnyEmgTestOnsetRunning = true; // used by notify-onset
				}
			}
		}

		// Notifies when an onset change happened this frame while an onset-type test was running.
		if( CanEmgTestOnsetNotify && AnyEmgTestOnsetRunning )
		{
			// test-onset notification
			mActivity.App_Notify(true, 0);
		}

		// update-mon

		for( int i = 0; i < 8; i++ )
		{
			// MON devices are looked up with the bare index i as the Idd. EMG devices are looked
			// up with IddBaseEmg + i.
			int IDD = i;
			Mon_Dev Mon = mActivity.mExecutor.Mon_FromIdd(IDD);

			mMonRecs[i].Update(Mon, false, 0);

			if( mMonRecs[i].IsRunning() )
			{
				mMonRecs[i].UpdateDpsInner(Seconds);
			}

			if( mMonTest[i].IsRunning() )
			{
				mMonTest[i].Update(mMonRecs[i], false, 0);
			}

			if( mMonExer[i].IsRunning() )
			{
				mMonExer[i].Update(mMonRecs[i]);
			}
		}

		// update-pu1

		for( int i = 0; i < 6; i++ )
		{
			// PU1 and PU2 channel i look up the same device, at IddBasePul + i.
			Pux_Dev Pux = mExecutor.Pux_FromIdd(BlueInfo.IddBasePul + i);
			if( mPu1Recs[i].IsRunning() )
			{
				mPu1Recs[i].Update(Pux);
				mPu1Recs[i].UpdateDpsInner(Seconds);
			}

			if( mPu1Test[i].IsRunning() )
			{
				mPu1Test[i].Update(mPu1Recs[i], Pux);
			}

			if( mPu1Exer[i].IsRunning() )
			{
				mPu1Exer[i].Update(mPu1Recs[i], Pux);
			}
		}

		// update-pu2

		for( int i = 0; i < 6; i++ )
		{
			Pux_Dev Pux = mExecutor.Pux_FromIdd(BlueInfo.IddBasePul + i);
			if( mPu2Recs[i].IsRunning() )
			{
				mPu2Recs[i].Update(Pux);
				mPu2Recs[i].UpdateDpsInner(Seconds);
			}

			if( mPu2Test[i].IsRunning() )
			{
				mPu2Test[i].Update(mPu2Recs[i], Pux, false);
			}

			if( mPu2Exe1[i].IsRunning() )
			{
				mPu2Exe1[i].Update(mPu2Recs[i], Pux);
			}
			if( mPu2Exe2[i].IsRunning() )
			{
				mPu2Exe2[i].Update(mPu2Recs[i], Pux);
			}
		}

		// test-delay-ms

		if( AIdex.mRunning && AIdex.mLogging )
		{
			if( AIdex.IsMode(1) && !AIdex.mTestDelay1Notified )
			{
				long TestElapsedMs = System.currentTimeMillis() - AIdex.mAppStartMs;
				if( TestElapsedMs >= AIdex.mTestDelay1Ms )
				{
					AIdex.mTestDelay1Notified = true;

					// test get ready notify!
					mActivity.App_Notify(true, 0);
				}
			}
		}
	}

	// def: support: event

	private final float[] _UnityCamMods_Default = new float[] { 0.0f, 0.0f, 1.00f };

	// Copies the three default values into UnityCamMods of every document on the recorder's
	// channel. The recorder's mDevType chooses the family, and any other type changes nothing.
	void App_OnChangeJointOrPart(ARecx Rec)
	{
		int i = Rec.mIndexInArray;
		switch( Rec.mDevType )
		{
			case 0: System.arraycopy(_UnityCamMods_Default, 0, mEmgTest[i].UnityCamMods, 0, 3);
				System.arraycopy(_UnityCamMods_Default, 0, mEmgExer[i].UnityCamMods, 0, 3);
				break;
			case 1: System.arraycopy(_UnityCamMods_Default, 0, mMonTest[i].UnityCamMods, 0, 3);
				System.arraycopy(_UnityCamMods_Default, 0, mMonExer[i].UnityCamMods, 0, 3);
				break;
			case 2: System.arraycopy(_UnityCamMods_Default, 0, mPu1Test[i].UnityCamMods, 0, 3);
				System.arraycopy(_UnityCamMods_Default, 0, mPu1Exer[i].UnityCamMods, 0, 3);
				break;
			case 3: System.arraycopy(_UnityCamMods_Default, 0, mPu2Test[i].UnityCamMods, 0, 3);
				System.arraycopy(_UnityCamMods_Default, 0, mPu2Exe1[i].UnityCamMods, 0, 3);
				System.arraycopy(_UnityCamMods_Default, 0, mPu2Exe2[i].UnityCamMods, 0, 3);
				break;
		}
	}

	void App_OnSwitchRangeMode()
	{
		// Every document gets the range change, whatever the time-sync setting.
		int NumDocs = mAllDocs.size();
		for( int i = 0; i < NumDocs; i++ )
		{
			mAllDocs.get(i).OnChangeRange();
		}
	}

	// Scroll and window changes are accepted and ignored.
	void App_OnChangeScroll(ADocx ChangedDoc){}

	void App_OnChangeWindow(ADocx ChangedDoc){}

	void App_OnChangeSelect(ADocx ChangedDoc)
	{
		App_OnChangeRange(ChangedDoc);
	}

	void App_OnChangeRange(ADocx ChangedDoc)
	{
		// With sync off, only the changed document is told, and nothing happens for null. With
		// sync on, every document is told.
		if( !AIdex.mTimeSyncEnable )
		{
			if( ChangedDoc != null )
			{
				ChangedDoc.OnChangeRange();
			}
		}
		else
		{
			int NumDocs = mAllDocs.size();
			for( int i = 0; i < NumDocs; i++ )
			{
				mAllDocs.get(i).OnChangeRange();
			}
		}
	}

	// def: support: layout

	static String GetLayoutFileName(int Mode)
	{
		// For mode 2 the name is "Layout2.json", which ADocx.GetSaveFile turns into a file.
		return "Layout" + Mode + ".json";
	}
	static File GetLayoutFile(int Mode)
	{
		return ADocx.GetSaveFile(GetLayoutFileName(Mode));
	}

	// One flag per mode 0–3. ClearLayout sets it and ResetLayout clears it. With IdexBuild on,
	// ChangeMode loads the saved file for a mode whose flag is set instead of rebuilding it.
	final boolean[] mLayoutModified = new boolean[4];

	boolean SaveLayout(File LayoutFile)
	{
		// The body's state is saved under the "Layout." key prefix. Any exception returns false.
		boolean ok = true;
		try
		{
			JSONObject J = new JSONObject();
			mBody.SaveStates(J, "Layout.");
			String JStr = J.toString(1);
			Utils.WriteString(LayoutFile, JStr);
		}
		catch( Exception e )
		{
			ok = false;
		}
		return ok;
	}

	boolean SaveLayout(int Mode)
	{
		boolean ok;
		// Mode 4 has no body layout, so it returns false without writing anything.
		if( Mode == 4 )
		{
			// no layout.
			ok = false;
		}
		else
		{
			File LayoutFile = GetLayoutFile(Mode);
			ok = SaveLayout(LayoutFile);
		}
		return ok;
	}

	boolean LoadLayout(File LayoutFile)
	{
		return LoadLayoutEx(LayoutFile, true);
	}

	boolean LoadLayoutEx(File LayoutFile, boolean WithRightPane)
	{
		// A missing or empty file returns false without parsing. Read, parse and load errors also
		// return false.
		if( LayoutFile.exists() && (LayoutFile.length() > 0) )
		{
			try
			{
				String JStr = Utils.ReadString(LayoutFile);
				JSONObject J = new JSONObject(JStr);
				mBody.LoadStatesEx(J, "Layout.", WithRightPane);
				return true;
			}
			catch( Exception ignored )
			{
			}
		}
		return false;
	}

	boolean LoadLayout(int Mode)
	{
		File LayoutFile = GetLayoutFile(Mode);
		return LoadLayout(LayoutFile);
	}

	// mode

	void ChangeMode(int Mode)
	{
		// The right pane is included when leaving or entering mode 0.
		boolean WithRightPane = false;
		if( AIdex.IsMode(0) || Mode == 0 )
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

	void ChangeMode(final int Mode, final int LayoutMode, final File LayoutFile, boolean _WithRightPane)
	{
		final AViewIdex idex = this;
		// The whole switch runs as the PostTask of a stop without saving, so it takes effect only
		// after any run has stopped, while holding the render lock.
		App_StopRunning(false, false, true, new Runnable()
		{
			@Override
			public void run()
			{
				// before switch mode

				if( Mode == 3 )
				{
					// Entering mode 3 first calibrates all eight MON test documents against their
					// recorders.
					for( int i = 0; i < 8; i++ )
					{
						mMonTest[i].CalibrateEx(mMonRecs[i], 0, false);
					}
				}

				// Mode 4 detaches the head and body and adds a full-size APageEmgx. Every other
				// mode removes that page and rebuilds the head and body where needed.
				if( Mode == 4 )
				{
					if( mHead != null )
					{
						Ctrl_DetachChild(mHead, true);
						mHead = null;
					}
					if( mBody != null )
					{
						Ctrl_DetachChild(mBody, true);
						mBody = null;
					}
					if( mEmgx == null )
					{
						mEmgx = new APageEmgx(mActivity);
						mEmgx.mCtrlRect.set(0, 0, mCtrlRect.width(), mCtrlRect.height());
						Ctrl_AttachChild(mEmgx);
					}
				}
				else
				{
					if( mEmgx != null )
					{
						Ctrl_DetachChild(mEmgx, true);
						mEmgx = null;
					}
					if( mHead == null )
					{
						mHead = new AIdexHead(mActivity, idex);
						Ctrl_AttachChild(mHead);
					}
					if( mBody == null )
					{
						mBody = new AIdexBody(mActivity, idex);
						Ctrl_AttachChild(mBody);
					}
				}

				final boolean WithRightPane = _WithRightPane;

				// switch mode
				
				AIdex.mMode = Mode;

				if( ! AIdex.IsMode(4) )
				{
					// Mode 0 always lays out fixed panes. IdexBuild gives three panes with NFrag
					// 0, 1 and 2; otherwise there are two panes with NFrag 2 and 1, each on
					// channel 0.
					if( AIdex.IsMode(0) )
					{
						assert mBody != null;
						mBody.LayoutGasks(true);
						if( Config.IdexBuild )
						{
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
					else
					{
						// Modes 1 and 3 rebuild the default layout unless IdexBuild has that mode
						// marked modified. Mode 2, and marked IdexBuild modes, load the saved file
						// and fall back to laying out fresh panes.
						if( !AIdex.IsModeOfAny(0, 2) && (!Config.IdexBuild || !mLayoutModified[AIdex.mMode]) )
						{
							// ClearLayout saves a blank layout and sets the flag. ResetLayout then
							// builds the default, saves it and clears the flag again.
							ClearLayout();
							ResetLayout();
						}
						else
						{
							if( ! LoadLayoutEx(LayoutFile, true) )
							{
								mBody.LayoutGasksEx(true, true, true);
							}
						}
					}
				}

				// after change mode

				if( Mode != LayoutMode )
				{
					SaveLayout(Mode);
				}
			}
		});
	}

	void ClearLayout()
	{
		// Lays out fresh panes, saves them as this mode's layout and marks the mode modified.
		mBody.LayoutGasks(true);
		SaveLayout(AIdex.mMode);
		mLayoutModified[AIdex.mMode] = true;
	}

	// An Idd of −2 makes a data-management fragment, and any other negative Idd gives null.
	// Otherwise the device type and mode choose the class: test fragments in modes 1 and 2,
	// exercise fragments otherwise. For type 2, a pulse-type index gets the Pu1 exercise and any
	// other index the Pu2 one. A nonzero Page calls SwitchPage once.
	static AFrag V2V3_NewFrag(AIdexGask GTarget, int Idd, int Page)
	{
		AFrag Frag = null;
		if( Idd == -2 )
		{
			String CName = AFragMgmtData.class.getSimpleName();
			Frag = GTarget.NewFrag(CName, -1, true, false);
		}
		else if( Idd < 0 )
		{
			// nop
		}
		else
		{
			int Dvt = ADocx.IddClassToDvt(BlueInfo.IddClass(Idd));
			String CName = null;
			boolean IsModeTestOrAnlz = (AIdex.IsModeOfAny(1, 2) ? true : false);
			switch( Dvt )
			{
				case 0:
					if( IsModeTestOrAnlz ) CName = AFragEmgTest.class.getSimpleName();
					else CName = AFragEmgExer.class.getSimpleName();
					break;
				case 1:
					if( IsModeTestOrAnlz ) CName = AFragMonTest.class.getSimpleName();
					else CName = AFragMonExer.class.getSimpleName();
					break;

				case 2:
					if( IsModeTestOrAnlz ) CName = AFragPu2Test.class.getSimpleName();
					else
					{
						if( AIdex.IsPuxTypePul(BlueInfo.IddIndex(Idd)) )
						{
							CName = AFragPu1Exer.class.getSimpleName();
						}
						else
						{
							CName = AFragPu2Exe1.class.getSimpleName();
						}
					}
					break;
			}
			Frag = GTarget.NewFrag(CName, Idd, true, false);
			if( Page != 0 )
			{
				Frag.SwitchPage();
			}
		}
		return Frag;
	}

	@SuppressWarnings("UnnecessaryLabelOnBreakStatement")
	private void V3_LayoutFrag(AIdexGask G, ABodyMgmtConf.LFrag F, boolean Portrait )
	{
		// Without IdexBuild, F is ignored. The pane is found by position in the body, defaulting
		// to 0. The base Idd comes from AIdex.PriMod: 0 EMG, 1 MON, otherwise PUL. The channel
		// count is the layout hint when positive, or else PriNch.
		if( ! Config.IdexBuild )
		{
			int Pane = 0;
			for( int i = 0; i < mBody.mGasks.length; i++ )
			{
				if( mBody.mGasks[i] == G )
				{
					Pane = i;
					break;
				}
			}

			int NumChnls = AIdexGask.PriHintLayoutNumChnls;
			if( NumChnls <= 0 )
			{
				NumChnls = AIdex.PriNch;
			}

			int Idd;
			if( AIdex.PriMod == 0 )
			{
				Idd = BlueInfo.IddBaseEmg;
			}
			else if( AIdex.PriMod == 1 )
			{
				Idd = BlueInfo.IddBaseMon;
			}
			else if( AIdex.PriMod == 2 )
			{
				Idd = BlueInfo.IddBasePul;
			}
			else
			{
				Idd = BlueInfo.IddBasePul;
			}

			// With one channel, every pane shows the same device, and the pane index becomes the
			// page, so pane 1 shows the other page.
			if( NumChnls == 1 )
			{
				if( AIdexGask.LoadStates_ConvertToVirtualDevice )
				{
					Idd = AIdexGask.ConvertToVirtualDevice(mConf, Idd);
				}

				@SuppressWarnings("UnusedAssignment") AFrag Frag = V2V3_NewFrag(G, Idd, Pane);
				return;
			}

			// With several channels, each pane shows its own channel. For PriMod 0 on pane 1, that
			// is IddBaseEmg + 1 on page 0.
			Idd += Pane;

			if( AIdexGask.LoadStates_ConvertToVirtualDevice )
			{
				Idd = AIdexGask.ConvertToVirtualDevice(mConf, Idd);
			}

			@SuppressWarnings("UnusedAssignment") AFrag Frag = V2V3_NewFrag(G, Idd, 0);
			return;
		}

		// With IdexBuild on and child frames present, the pane is split with OnSelectWork(0). The
		// sibling array is read again after the split, and each of the two children is laid out
		// recursively with the orientation flipped at every level.
		if( F.Frags != null )
		{
			ACtrl Parent = G.mCtrlParent;
			AIdexGask[] IncludingGs;
			if( Parent instanceof AIdexGask )
			{
				IncludingGs = ((AIdexGask)Parent).mGasks;
			}
			else
			{
				IncludingGs = mBody.mGasks;
			}
			int P;
			for( P = 0; P < IncludingGs.length; P++ )
			{
				if( IncludingGs[P] == G )
				{
					break;
				}
			}

			if( P < IncludingGs.length )
			{
				G.OnSelectWork(0);
				if( Parent instanceof AIdexGask )
				{
					IncludingGs = ((AIdexGask)Parent).mGasks;
				}
				else
				{
					IncludingGs = mBody.mGasks;
				}
				AIdexGask gask = IncludingGs[P];
				for( int i = 0; i < 2; i++ )
				{
					V3_LayoutFrag(gask.mGasks[i], F.Frags[i], (!Portrait));
				}
			}
		}
		else
		{
			// A leaf uses page 0 when in portrait, and otherwise its configured PrfView.
			AFrag Frag = V2V3_NewFrag(G, F.Idd, Portrait ? 0 : F.PrfView );
		}
	}


	// Rebuilds the default panes from AConfData, then saves them as this mode's layout and clears
	// its modified flag.
	void ResetLayout()
	{
		@SuppressWarnings("UnnecessaryLocalVariable") int NumPanes = AIdex.NumPanes;
		AConfData Conf = mConf;

		boolean DontTouchRight;
		if( Config.IdexBuild )
		{
			AIdexGask GRight = mBody.mGasks[2];
			// With IdexBuild on, the right pane (index 2) is kept as it is when it already holds
			// content and its configured device is 0.
			DontTouchRight = ((GRight.mFrag != null || GRight.mGasks != null) && Conf.mPanelDevs[2] == 0);
		}
		else
		{
			DontTouchRight = false;
		}
		if( DontTouchRight )
		{
			mBody.LayoutGasksEx(true, true, false);
		}
		else
		{
			mBody.LayoutGasks(true);
		}

		// V3

		if( ABodyMgmtConf.mLayoutVer == 3 )
		{
			boolean RootGasksArePortrait = (Config.IdexBuild ? true : false);
			if( Config.IdexBuild )
			{
				for( int Pane = 0; Pane < NumPanes; Pane++ )
				{
					V3_LayoutFrag(mBody.mGasks[Pane], Conf.mLV3Frags[Pane], RootGasksArePortrait);
				}
			}
			else
			{
				for( int Pane = 0; Pane < NumPanes; Pane++ )
				{
					V3_LayoutFrag(mBody.mGasks[Pane], null, RootGasksArePortrait);
				}
			}
		}

		// V2

		else if( ABodyMgmtConf.mLayoutVer == 2 )
		{
			// The V2 layout depends on the pane's capacity. Capacity 1 or less makes one fragment
			// from entry 0. Capacity 2 makes a 2×2 grid indexed row × 2 + column. Capacity up to 4
			// makes a 4×4 grid indexed row × 4 + column. For example, P2 = 1, P3 = 0, P4 = 1, P5 =
			// 1 gives row 3, column 1, entry 13.
			for( int P1 = 0; P1 < NumPanes; P1++ )
			{
				int Cap = Conf.mPanelCaps[P1];
				@SuppressWarnings({ "UnusedAssignment", "UnusedDeclaration" }) int Dev = Conf.mPanelDevs[P1];

				if( Cap <= 1 )
				{
					V2V3_NewFrag(mBody.mGasks[P1], Conf.mPanelMats[P1][0], 0);
				}
				else
				{
					mBody.mGasks[P1].OnSelectWork(0);
					AIdexGask G1 = mBody.mGasks[P1];
					for( int P2 = 0; P2 < 2; P2++ )
					{
						G1.mGasks[P2].OnSelectWork(0);
						AIdexGask G2 = G1.mGasks[P2];
						if( Cap <= 2 )
						{
							for( int P3 = 0; P3 < 2; P3++ )
							{
								int RowInPanel = P2;
								int ColInPanel = P3;
								int IndexInPanel = RowInPanel * 2 + ColInPanel;
								V2V3_NewFrag(G2.mGasks[P3], Conf.mPanelMats[P1][IndexInPanel], 0);
							}
						}
						else
						{
							for( int P3 = 0; P3 < 2; P3++ )
							{
								G2.mGasks[P3].OnSelectWork(0);
								AIdexGask G3 = G2.mGasks[P3];
								for( int P4 = 0; P4 < 2; P4++ )
								{
									G3.mGasks[P4].OnSelectWork(0);
									AIdexGask G4 = G3.mGasks[P4];
									if( Cap <= 4 )
									{
										for( int P5 = 0; P5 < 2; P5++ )
										{
											int RowInPanel = P2 * 2 + P4;
											int ColInPanel = P3 * 2 + P5;
											int IndexInPanel = RowInPanel * 4 + ColInPanel;
											V2V3_NewFrag(G4.mGasks[P5], Conf.mPanelMats[P1][IndexInPanel], 0);
										}
									}
									else
									{
										// Capacities above 4 only log an error, and those panes
										// get no fragments.
										TLog.e("no more layout depth is supported.");
									}
								}
							}
						}
					}
				}
			}
		}

		SaveLayout(AIdex.mMode);
		mLayoutModified[AIdex.mMode] = false;
	}

	void BroadcastFileChange()
	{
		ArrayList<AIdexGask> ListGasks = new ArrayList<AIdexGask>();
		// In mode 4 there is no body, so no data-management fragment is notified.
		if( !AIdex.IsMode(4) && mBody.mGasks != null )
		{
			AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtData.class.getSimpleName(), ListGasks);
		}
		for( int i = 0; i < ListGasks.size(); i++ )
		{
			AIdexGask Gask = ListGasks.get(i);
			AFragMgmtData Frag = (AFragMgmtData)Gask.mFrag;
			Frag.mBody.OnFileChange();
		}
	}

	void BroadcastUserChange(boolean DataList, boolean UserList)
	{
		// The data and user lists are notified in separate passes, and the list is cleared between
		// them.
		ArrayList<AIdexGask> ListGasks = new ArrayList<AIdexGask>();
		if( DataList )
		{
			AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtData.class.getSimpleName(), ListGasks);
			for( int i = 0; i < ListGasks.size(); i++ )
			{
				AIdexGask Gask = ListGasks.get(i);
				AFragMgmtData Frag = (AFragMgmtData)Gask.mFrag;
				Frag.mBody.OnUserChange();
			}
			ListGasks.clear();
		}
		if( UserList )
		{
			AIdexGask.FindGaskWithFragClass(mBody.mGasks, AFragMgmtUser.class.getSimpleName(), ListGasks);
			for( int i = 0; i < ListGasks.size(); i++ )
			{
				AIdexGask Gask = ListGasks.get(i);
				AFragMgmtUser Frag = (AFragMgmtUser)Gask.mFrag;
				Frag.mBody.OnUserChange();
			}
			ListGasks.clear();
		}
	}

	// def: logic

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		return super.OnCommand(Ctrl, CtrlId);
	}

	// def: drawing

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Each frame drives App_UpdateRunning, except while a stop is saving, and then clears the
		// view to white. After that it keeps the Unity player's screen rect in step with the
		// dialog currently tracked.
		if( ! AIdex.mSaving )
		{
			App_UpdateRunning();
		}

		Rect rc = mCtrlRect;
		int vw = rc.width();
		int vh = rc.height();
		Utils.DrawRect(c, 0, 0, vw, vh, Color.WHITE, true, p);

		// Without permission, no dialog is tracked.
		if( ! mUPlayer_HasPermission )
		{
			mUnityFragDiag = null;
		}
		else if( mActivity.IsUnityActivity && !mActivity.mUnityPlayerScreen && !mUPlayer_PendingHandler )
		{
			if( mUnityFragDiag != null )
			{
				// remove-check
				if( Ctrl_FindInDescendants(mUnityFragDiag) == null )
				{
					mUnityFragDiag = null;
				}
			}

			if( mUnityFragDiag == null )
			{
				// With no dialog but a visible player, a hide request is posted once. The pending
				// flag blocks another post until the handler has run.
				if( mActivity.mUnityPlayerVisible )
				{
					mUPlayer_PendingHandler = true;
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mActivity.UnityPlayer_Configure(false, 0, 0, 0, 0);
							mUPlayer_PendingHandler = false;
						}
					});
				}
			}
			else
			{
				AFragDiag Diag = mUnityFragDiag;
				Rect xrc = Diag.mCtrlRectOut;

				// The dialog's rect, inset by its margin, is turned into screen coordinates and
				// clamped to the measured size. A left edge of −3.4 becomes 0.
				int mg = Diag.GetGeneralMargin();
				int ul = xrc.left + mg;
				int ut = xrc.top + mg;
				int ur = xrc.right - mg;
				int ub = xrc.bottom - mg;

				PointF WinLT = mUPlayer_WinLT;
				PointF WinRB = mUPlayer_WinRB;

				PointF ScrLT = mUPlayer_ScrLT;
				PointF ScrRB = mUPlayer_ScrRB;

				WinLT.set(ul, ut);
				WinRB.set(ur, ub);

				mWindow.WindowToScreen(WinLT, ScrLT);
				mWindow.WindowToScreen(WinRB, ScrRB);

				ul = Math.max(0, Math.round(ScrLT.x));
				ut = Math.max(0, Math.round(ScrLT.y));
				ur = Math.min(mActivity.mMeasuredW, Math.round(ScrRB.x));
				ub = Math.min(mActivity.mMeasuredH, Math.round(ScrRB.y));

				// A new request is posted only when the player is hidden or its rect differs, so
				// frames with no change post nothing.
				if( !( mActivity.mUnityPlayerVisible
						&& ul == mActivity.mUnityPlayerRect.left
						&& ut == mActivity.mUnityPlayerRect.top
						&& ur == mActivity.mUnityPlayerRect.right
						&& ub == mActivity.mUnityPlayerRect.bottom
				)
				)
				{
					// need move/resize
					final int _ul = ul;
					final int _ut = ut;
					final int _ur = ur;
					final int _ub = ub;
					mUPlayer_PendingHandler = true;
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mActivity.UnityPlayer_Configure(true, _ul, _ut, _ur, _ub);
							mUPlayer_PendingHandler = false;
						}
					});
				}
			}
		}
	}
	// Starts false; while it stays false, OnDraw drops mUnityFragDiag and skips all player
	// syncing.
	static boolean mUPlayer_HasPermission = false;

	// Set before each post and cleared inside the posted runnable, so at most one player request
	// waits at a time.
	private boolean mUPlayer_PendingHandler;

	AFragDiag mUnityFragDiag;
	// These points are reused on every frame for the window-to-screen conversion.
	private final PointF mUPlayer_WinLT = new PointF();
	private final PointF mUPlayer_WinRB = new PointF();
	private final PointF mUPlayer_ScrLT = new PointF();
	private final PointF mUPlayer_ScrRB = new PointF();
}
