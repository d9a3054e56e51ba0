/*
 * Runs an EMG exercise panel. On each draw, unless saving, it advances the recording and the
 * exercise from the device (skipped in index mode), rebuilds display strings only when the values
 * they show change, and lays out a grid of setting buttons, a progress label and a GO/STOP button.
 * Drag events on the setting buttons change a value in two ways: a drag scales it from a snapshot
 * taken at press, and a release without movement steps it through fixed values. mDocTxt is a
 * shadow copy used only to detect changed values, and mDocPrv is the press-time snapshot that a
 * cancel restores.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.CharBuffer;

class AFragInfoEmgExer extends AFragInfo {
	
	/**
	 * Command ids for the buttons, sharing the id base passed to the superclass below.
	 */
	static final int Cmd_LoAboveVal 	= 20330001;
	static final int Cmd_LoBelowVal 	= 20330002;
	static final int Cmd_LoKeepTime 	= 20330003;
	static final int Cmd_LoRpt 			= 20330004;
	static final int Cmd_LoDel 			= 20330005;
	static final int Cmd_LoFlt 			= 20330006;
	static final int Cmd_Start 			= 20330007;

	EmgRecx mRec;
	EmgExer mDoc;	
	
	AFragInfoEmgExer( final MainActivity Activity, final ARecx rec, final ADocx doc )
	{
		super( Activity, 20330000 );
		mRec 	= (EmgRecx)rec;
		mDoc 	= (EmgExer)doc;
	}
	
	//======================================================================
    //
    // State Changes
    //
    //======================================================================

	@Override void OnCreate( boolean FirstCreate )
	{
		super.OnCreate(FirstCreate);
		
		mDocTxt.Invalidate();
	}
	
	@Override boolean OnCommand( final Object Ctrl, final int CtrlId )
	{
		// Returns true for every id addressed to this fragment, not only Cmd_Start, so other ids
		// are consumed without action.
		if( Ctrl == this ) {
			if( CtrlId==Cmd_Start ) {
				if( !mDoc.IsRunning() ) { mDoc.Start(mRec); mDocTxt.Invalidate(); } else	{ mDoc.Stop(mRec); }
			}
			return true;
		}

		return super.OnCommand( Ctrl, CtrlId );
	}

	//======================================================================
    //
    // UI Draw
    //
    //======================================================================

	private	long				PrevMs;
	
	  private static final	String[] 			Cfg_FltStrs 		= { "RMS", "BPF" };
    private final EmgExer				mDocPrv         	= new EmgExer(null,0);
	private final EmgExer             	mDocTxt 			= new EmgExer(null,0); 

	private String      				Cfg_AboveValStr 	= "";
	private String      				Cfg_BelowValStr 	= "";
	private String      				Cfg_KeepTimeStr 	= "";
	private String						Cfg_RlxHldStr		= "";
	private String      				Cfg_RptStr			= "";
	private String      				Cfg_DelStr			= "";
	private String						Now_RptStr			= "";

	private final CharBuffer cbDraw					= CharBuffer.allocate(128);

	@Override void OnDraw( final Canvas c, final Paint p, final UiSet UiRoot, final UiSet UiDown )
	{
		// Update Rec
		if( !AIdex.mSaving ) {
			if( !ADocx.IdexMode ) {
				long NowMs = System.currentTimeMillis();
				// The frame gap is capped at 250 ms, so the first draw (PrevMs still 0) or a 2 s
				// stall feeds 0.25 s to the updates.
				float DeltaTime = (float)Math.min(250,NowMs-PrevMs) / 1000f;
				PrevMs = NowMs;
				// EMG
				final MyExecutor mExecutor = mActivity.mExecutor;
				final Emg_Dev Emg = mExecutor.Emg_FromIdd(IDD);
				// The absolute position is read before and after the recording update, so the
				// exercise receives the number of samples just added, e.g. 1200 → 1264 passes 64.
				long PrvAbsPos = mRec.Dat_AbsolutePosition();
				mRec.Update( Emg, DeltaTime );
				long NowAbsPos = mRec.Dat_AbsolutePosition();
				mDoc.Update( mRec, DeltaTime, (int)(NowAbsPos-PrvAbsPos) );
			}

			// Update Texts
			if( mDocTxt.Cfg_AboveVal != mDoc.Cfg_AboveVal ) {
				mDocTxt.Cfg_AboveVal = mDoc.Cfg_AboveVal;
				Cfg_AboveValStr		= String.format("%d",mDocTxt.Cfg_AboveVal) + "\u33B6";
			}
			if( mDocTxt.Cfg_BelowVal != mDoc.Cfg_BelowVal ) {
				mDocTxt.Cfg_BelowVal = mDoc.Cfg_BelowVal;
				Cfg_BelowValStr		= String.format("%d",mDocTxt.Cfg_BelowVal) + "\u33B6";
			}
			if( mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime ) {
				mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime;
				Cfg_KeepTimeStr 	= String.format( "%d seconds", mDocTxt.Cfg_KeepTime );
			}
			if( mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt ) {
				mDocTxt.Cfg_Rpt 	= mDoc.Cfg_Rpt;
				Cfg_RptStr 	= String.format("%d times", mDocTxt.Cfg_Rpt );
			}
			if( mDocTxt.Cfg_Del != mDoc.Cfg_Del ) {
				mDocTxt.Cfg_Del 	= mDoc.Cfg_Del;
				Cfg_DelStr 	= String.format("%d seconds", mDocTxt.Cfg_Del);
			}
			// The target count and the current count are packed into one int for change detection,
			// e.g. Cfg_Rpt 5 and Now_Rpt 3 give 503. The shown count is capped at the target, so 6
			// of 5 reads "5 / 5".
			if( mDocTxt.Mix_Rpt != mDoc.Cfg_Rpt*100+mDoc.Now_Rpt ) {
				mDocTxt.Mix_Rpt = mDoc.Cfg_Rpt*100+mDoc.Now_Rpt;
				Now_RptStr = String.format( "%d / %d", Math.min(mDoc.Cfg_Rpt,mDoc.Now_Rpt), mDoc.Cfg_Rpt );
			}

		// Draw
		final int NumRows = ADocx.IdexMode ? 4 : 4+1;
		final Rect rc = mCtrlRectOut;
		final int rw = rc.width();
		final int rh = rc.height();
		final int mw = GetGeneralMargin();
		final int AvlW = rw - mw*2;
		final int mh = GetGeneralMargin();
		final int AvlH = rh - mh*2; 
		// Rows take 90% of an even share, e.g. AvlH 500 over 5 rows gives 90. The button text size
		// is capped at a quarter of that and restored after the loop.
		final int RowH = Math.round( (float)AvlH/NumRows * 0.9f );
		final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		ACtrlUtil.mButtonMaxTextSize = Math.min( ACtrlUtil.UiButtonMaxTextSize, RowH*0.25f );
		for( int Row=0; Row<NumRows; Row++ )
		{
			final int t = rc.top + mh + Utils.StepWithSize(AvlH,RowH,Row,NumRows,false); final int b = t + RowH; 
			// Columns
			final int NumCols = Row==0 ? 2 : (Row==1 ? 1 : (Row==2 ? 3 : 1) );
			final int ColW    = NumCols==1 ? AvlW : Math.round( AvlW/(float)NumCols * 0.9f );
			for( int Col=0; Col<NumCols; Col++ )
			{
				final int l = rc.left + mw + Utils.StepWithSize(AvlW,ColW,Col,NumCols,false); final int r = l + ColW;
				String Head = null; String Body = null;	int Cmd = -1; int FillColor = 0; int TextColor = 0; int GaugeColor = 0; int GaugeWidth = 0;
				final int _AcFillColor = Utils.Lighten(Utils.Lighten(Color.RED)); 
				if( Row == 0 ) {
					if( Col==0 ) {
						// Fill is red-tinted while this button is being dragged, light gray when
						// the threshold is disabled, and 0 for the default color.
						Head = "Above";  Body = Cfg_AboveValStr; Cmd = Cmd_LoAboveVal; FillColor = mDoc.mDragCmd==Cmd ? _AcFillColor : (mDoc.Cfg_AboveEnb ? 0 : Color.LTGRAY);
					} else {
						Head = "Below"; Body = Cfg_BelowValStr; Cmd = Cmd_LoBelowVal; FillColor = mDoc.mDragCmd==Cmd ? _AcFillColor : (mDoc.Cfg_BelowEnb ? 0 : Color.LTGRAY);
					}
				} else if( Row == 1 ) {
					if( Col==0 ) {
						Head = "Hold Time"; Body = Cfg_KeepTimeStr; Cmd = Cmd_LoKeepTime; FillColor = mDoc.mDragCmd==Cmd ? _AcFillColor : 0;
					}
				} else if( Row == 2 ) {
					if( Col==0 ) {
						Head = "Repeat"; Body = Cfg_RptStr; Cmd = Cmd_LoRpt; FillColor = mDoc.mDragCmd==Cmd ? _AcFillColor : 0;
					} else if( Col==1 ) {
						// Cfg_Flt indexes the two-entry array, so it must stay 0 or 1, as the drag
						// handler's modulo keeps it.
						Head = "Filter"; Body = Cfg_FltStrs[mDoc.Cfg_Flt]; Cmd = Cmd_LoFlt; FillColor = mDoc.mDragCmd==Cmd ? _AcFillColor : 0;
					} else if( Col==2 ) {
						Head = "Interval"; Body = Cfg_DelStr; Cmd = Cmd_LoDel; FillColor = mDoc.mDragCmd==Cmd ? _AcFillColor : 0;
					}
				} else if( Row == 3 ) {
						Body = Now_RptStr; FillColor = 0;
					if( mDoc.mExStep == 1 ) {
						GaugeColor = Utils.Lighten(Color.GREEN);
						// During the hold step the gauge shows mSecOk as a share of the hold time,
						// e.g. 4 of 10 seconds on a 400 px cell gives 160 px, clamped to the cell.
						GaugeWidth = Utils.ConstrainI(0,ColW,Math.round(mDoc.mSecOk*ColW/mDoc.Cfg_KeepTime));
					} else if( mDoc.mExStep == 2 ) {
						GaugeColor = Color.LTGRAY;
						final int ElapsedMSec = (int)(System.currentTimeMillis()-mDoc.mExDelTime);
						// During the interval step the gauge shows elapsed milliseconds against
						// Cfg_Del seconds, e.g. 2500 of 5000 ms on 400 px gives 200.
						GaugeWidth = Utils.ConstrainI(0,ColW,ElapsedMSec*ColW/(mDoc.Cfg_Del*1000));
						Body = "Wait...";
					}
                } else if( Row == 4 ) {
					Body = !mDoc.IsRunning() ? "GO" : "STOP"; Cmd = Cmd_Start; FillColor = mDoc.IsRunning() ? _AcFillColor : 0;
				}
				if( Head==null && Body==null )
					continue;
				// Draw
				if( FillColor == Color.LTGRAY ) TextColor = Color.GRAY; 
				// Head and body are joined by a line break in a reused 128-char buffer. Text
				// longer than that would overflow it. The flip readies the buffer for reading.
				cbDraw.clear(); if( Head != null ) cbDraw.put(Head); if( Head != null && Body != null ) cbDraw.put("\r\n"); if( Body != null ) cbDraw.put(Body); cbDraw.flip();
				if( Cmd >= 0 )
				{
					ACtrlUtil.CmdButton( c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown,this,Cmd,true)?1:0, FillColor!=0?FillColor:ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, TextColor!=0?TextColor:ACtrlUtil.ButtonTextColor );
				}
                else if( GaugeWidth > 0 )
				{
					// The gauge fill is clipped at the absolute x l + GaugeWidth, and the clip
					// flag is cleared right after so later labels draw unclipped.
					ACtrlUtil.mButtonHintFlatClip = true; ACtrlUtil.mButtonHintFlatClipL = 0; ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
					ACtrlUtil.Label( c, p, l, t, r, b, cbDraw, GaugeColor!=0?GaugeColor:ACtrlUtil.LabelFlatColor, TextColor!=0?TextColor:ACtrlUtil.LabelTextColor );
					ACtrlUtil.mButtonHintFlatClip = false;
				}
				else
				{
					ACtrlUtil.Label( c, p, l, t, r, b, cbDraw, FillColor!=0?FillColor:ACtrlUtil.LabelFlatColor, TextColor!=0?TextColor:ACtrlUtil.LabelTextColor );
				}
			}
		}
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		}
	}

	//======================================================================
    //
    // Command
    //
    //======================================================================

	private boolean     mDragHorz, mDragMoving;

	/**
	 * A press snapshots the document. A release without movement acts as a tap that steps or
	 * toggles the value. A move past the dead zone drags the value, and a cancel restores the
	 * snapshot.
	 */
	@Override boolean OnCmdDragEvent( final ACtrl.CmdDragEvent Evt, final ACtrl Ctrl, int Cmd, final Point DragBeg, final Point DragEnd )
	{
		if( Ctrl != this ) return super.OnCmdDragEvent( Evt, Ctrl, Cmd, DragBeg, DragEnd );

		// mDragCmd is set on every event so the draw code can highlight the active button, then
		// cleared on release or cancel.
		mDoc.mDragCmd = Cmd; 
		
		if( Evt == ACtrl.CmdDragEvent.Down ) {
			mDocPrv.From(mDoc);
			mDragMoving = false;
		} else if( Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel ) {
			mDoc.mDragCmd = -1; 
			if( Evt == ACtrl.CmdDragEvent.Cancel ) {
				// Restore from Prev
				mDoc.From(mDocPrv);
			} else if( Cmd==Cmd_LoAboveVal ) {
				if( !mDragMoving ) {
					mDoc.Cfg_AboveEnb = !mDoc.Cfg_AboveEnb;
					// At least one threshold stays enabled: turning one off while the other is off
					// turns the other back on.
					if( !mDoc.Cfg_AboveEnb && !mDoc.Cfg_BelowEnb )
						mDoc.Cfg_BelowEnb = true;
				}
			} else if( Cmd==Cmd_LoBelowVal ) {
                if(!mDragMoving) {
					mDoc.Cfg_BelowEnb = !mDoc.Cfg_BelowEnb;
					if( !mDoc.Cfg_BelowEnb && !mDoc.Cfg_AboveEnb )
						mDoc.Cfg_AboveEnb = true;
				}
			} else if( Cmd==Cmd_LoKeepTime ) {
				if( !mDragMoving ) {
					int Hld = mDoc.Cfg_KeepTime;
					// Taps step the hold time 1→2→4→6→8→10, other values under 10 go to 10, 10–14
					// go to 15, 15–59 go to the next multiple of 15 (20→30, 45→60), and 60 or more
					// wraps to 1.
					if( Hld < 10 ) {
						switch(Hld) {
						case 1:  Hld = 2; break;
						case 2:  Hld = 4; break;
						case 4:  Hld = 6; break;
						case 6:  Hld = 8; break;
						default: Hld = 10; break;
						}
					} else if( Hld < 15 ) {
						Hld = 15;
					} else if( Hld < 60 ) {
						Hld = Hld/15*15+15;
					} else {
						Hld = 1;
					}
                    mDoc.Cfg_KeepTime = Hld;
				}
			} else if( Cmd==Cmd_LoRpt ) {
				if( !mDragMoving ) {
					// Repeat and interval taps cycle 1 to 10 and wrap to 1.
					if( ++mDoc.Cfg_Rpt > 10 )
						mDoc.Cfg_Rpt = 1;
				}
			} else if( Cmd==Cmd_LoDel ) {
				if( !mDragMoving ) {
					if( ++mDoc.Cfg_Del > 10 )
						mDoc.Cfg_Del = 1;
				}
			} else if( Cmd==Cmd_LoFlt ) {
				// The filter toggles on any release, moved or not, and only while the exercise is
				// stopped.
				if( !mDoc.IsRunning() )
					mDoc.Cfg_Flt = (mDoc.Cfg_Flt+1) % 2;
			}
		} else if( Evt == ACtrl.CmdDragEvent.Move ) {
			// Drag Start ?
			int DeltaX = DragEnd.x - DragBeg.x;
			int DeltaY = DragEnd.y - DragBeg.y;
			if( !mDragMoving ) {
				final float AbsX = Math.abs(DeltaX);
				final float AbsY = Math.abs(DeltaY);
				// A drag starts once the dominant axis passes 10 UI-scaled pixels. That axis is
				// kept for the rest of the drag, and moves inside the dead zone return false.
				final float Allow = mWindow.mUiScale * 10;
				if( AbsX >= AbsY ) {
					if( AbsX >= Allow ) {
						mDragMoving = true; mDragHorz = true; 
					}
				} else {
					if( AbsY >= Allow ) {
						mDragMoving = true; mDragHorz = false; 
					}
				}
				if( !mDragMoving ) return false;
			}
			// Drag Progress
			if( !mDragHorz ) DeltaX = -DeltaY;
			// Amount is the drag distance over half the control width, e.g. 200 px on an 800 px
			// control gives 0.5. Each move scales the press-time value, so changes do not
			// accumulate across move events.
			final float Amount = DeltaX/(mCtrlRect.width()*0.5f);
			if( Cmd==Cmd_LoAboveVal ) {
				mDoc.Cfg_AboveVal = Math.round( ADocx.ScaleValue( mDocPrv.Cfg_AboveVal, Amount ) );
				// Thresholds are clamped to 1–100000, hold time to 1–60, and repeat and interval
				// to 1–10.
				mDoc.Cfg_AboveVal = Utils.ConstrainI( 1, 100000, mDoc.Cfg_AboveVal ); 
			} else if( Cmd==Cmd_LoBelowVal ) {
				mDoc.Cfg_BelowVal = Math.round( ADocx.ScaleValue( mDocPrv.Cfg_BelowVal, Amount ) );
				mDoc.Cfg_BelowVal = Utils.ConstrainI( 1, 100000, mDoc.Cfg_BelowVal ); 
			} else if( Cmd==Cmd_LoKeepTime ) {
				mDoc.Cfg_KeepTime = Math.round( ADocx.ScaleValue( mDocPrv.Cfg_KeepTime, Amount ) );
				mDoc.Cfg_KeepTime = Utils.ConstrainI( 1, 60, mDoc.Cfg_KeepTime ); 
			} else if( Cmd==Cmd_LoRpt ) {
				mDoc.Cfg_Rpt = Math.round( ADocx.ScaleValue( mDocPrv.Cfg_Rpt, Amount ) );
				mDoc.Cfg_Rpt = Utils.ConstrainI( 1, 10, mDoc.Cfg_Rpt ); 
			} else if( Cmd==Cmd_LoDel ) {
				mDoc.Cfg_Del = Math.round( ADocx.ScaleValue( mDocPrv.Cfg_Del, Amount ) );
				mDoc.Cfg_Del = Utils.ConstrainI( 1, 10, mDoc.Cfg_Del ); 
			}
			return true;
		}
		return false;
	}

	
}
