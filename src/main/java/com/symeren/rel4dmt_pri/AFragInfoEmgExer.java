/*
 * Draws and drives an Android panel for an EMG exercise: a grid of touch buttons for the above and
 * below thresholds, hold time, repeat count, filter and interval, a progress row, and a GO/STOP
 * button. Outside IdexMode, each OnDraw first advances the recording and the exercise document by
 * the elapsed time. It then rebuilds the cached text only for values that changed, and lays out
 * the cells. Drag events share mDoc.mDragCmd with OnDraw so the active cell is highlighted. A Down
 * event snapshots the document into mDocPrv; Move rescales values from that snapshot, Up without
 * movement applies click cycles, and Cancel restores the snapshot.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoEmgExer extends AFragInfo {
	
	///////////////////////////////////////////////////////////////////////////
	// Declaration
	
	static final int
		Cmd_LoAboveVal  =  20330001, // Drag to change, click to toggle
		Cmd_LoBelowVal  =  20330002, // Drag to change, click to toggle
		Cmd_LoKeepTime  =  20330003, // Drag or click
		Cmd_LoRpt       =  20330004, // Drag or click
		Cmd_LoDel       =  20330005, // Drag or click
		Cmd_LoFlt       =  20330006, // Click
		Cmd_Start       =  20330007  // Command
	;
	
	/**
	 * Indexed by mDoc.Cfg_Flt, which the filter click keeps at 0 or 1.
	 */
	private static final String[] Cfg_FltStrs = {
		"RMS", "BPF"
	};
	
	private long PrevMs; // System.currentTimeMillis(), used when not IdexMode
	
	EmgRecx mRec;
	EmgExer mDoc; // The doc being edited
	
	private final EmgExer mDocPrv = new EmgExer(null, 0); // State before drag, for undo dragging
	/**
	 * Compared field by field in OnDraw so each display string is only reformatted when its source
	 * value differs; Invalidate forces a full rebuild.
	 */
	private final EmgExer mDocTxt = new EmgExer(null, 0); // Values the shown text was built from
	
	private String
		Cfg_AboveValStr = "",
		Cfg_BelowValStr = "",
		Cfg_KeepTimeStr = "",
		Cfg_RlxHldStr = "",
		Cfg_RptStr = "",
		Cfg_DelStr = "",
		Now_RptStr = ""
	;
	
	/**
	 * Reused for every cell's text, up to 128 chars, as Head, CRLF, Body.
	 */
	private final CharBuffer cbDraw = CharBuffer.allocate(128);
	
	private boolean mDragHorz, mDragMoving;
	
	///////////////////////////////////////////////////////////////////////////
	// Init, Create & Destroy
	
	AFragInfoEmgExer(MainActivity Activity, ARecx rec, ADocx doc){
		super(Activity, 20330000);
		mRec = (EmgRecx)rec;
		mDoc = (EmgExer)doc;
	}
	
	@Override void OnCreate(boolean FirstCreate){
		super.OnCreate(FirstCreate);
		// Makes the next OnDraw rebuild all text strings.
		mDocTxt.Invalidate(); // Force update
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Commands & Events
	
	@Override boolean OnCommand(Object Ctrl, int CtrlId){
		boolean Done;
		
		Done = false;
		
		if(Ctrl == this){
			switch(CtrlId){
			case Cmd_Start:
				if(mDoc.IsRunning()){
					mDoc.Stop(mRec);
				}else{
					mDoc.Start(mRec);
					mDocTxt.Invalidate(); // Force text refresh
				}
				break;
			}
			// Any command id from this control counts as handled, even ones other than Cmd_Start.
			Done = true;
		}else{
			Done = super.OnCommand(Ctrl, CtrlId);
		}
		
		return Done;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Update & Paint
	
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
		Rect rc;
		String Head, Body;
		int
			NumRows, NumCols, RowH, ColW, FillColor, TextColor,
			AvlW, AvlH, Row, Col, l, t, r, b, mw, mh,
			rw, rh, Cmd, GaugeWidth, GaugeColor, acFillColor;
		long
			NowMs, PrvAbsPos, NowAbsPos;
		float
			Delta, OldMaxTextS;
		
		// Nothing is drawn while AIdex.mSaving is set.
		if(AIdex.mSaving){
			return;
		}
		
		if(!ADocx.IdexMode){
			NowMs = System.currentTimeMillis();
			// Capping the step at 250 ms keeps a long gap from producing one huge update: 16 ms
			// gives 0.016 s, while a 2 s pause, or the first call with PrevMs still 0, gives 0.25
			// s.
			Delta = Math.min(250, NowMs - PrevMs) / 1000.0F;
			PrevMs = NowMs;
			
			// Update Rec
			MyExecutor mExecutor = mActivity.mExecutor;
			Emg_Dev Emg = mExecutor.Emg_FromIdd(IDD);
			PrvAbsPos = mRec.Dat_AbsolutePosition();
			mRec.Update(Emg, Delta);
			NowAbsPos = mRec.Dat_AbsolutePosition();
			
			// Update Doc
			mDoc.Update(mRec, Delta, (int)(NowAbsPos - PrvAbsPos)); // Samples added to mRec
		}
		
		// Mix_Rpt packs the target and current repeats into one int, e.g. Cfg_Rpt 5 and Now_Rpt 3
		// give 503, so a change in either one triggers a refresh.
		if(
			mDocTxt.Cfg_AboveVal != mDoc.Cfg_AboveVal ||
			mDocTxt.Cfg_BelowVal != mDoc.Cfg_BelowVal ||
			mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime ||
			mDocTxt.Cfg_Rpt      != mDoc.Cfg_Rpt ||
			mDocTxt.Cfg_Del      != mDoc.Cfg_Del ||
			mDocTxt.Mix_Rpt      != mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt
		){
			if(mDocTxt.Cfg_AboveVal != mDoc.Cfg_AboveVal){
				mDocTxt.Cfg_AboveVal = mDoc.Cfg_AboveVal;
				Cfg_AboveValStr = String.format("%d", mDocTxt.Cfg_AboveVal) + "\u33b6"; // µV
			}
			if(mDocTxt.Cfg_BelowVal != mDoc.Cfg_BelowVal){
				mDocTxt.Cfg_BelowVal = mDoc.Cfg_BelowVal;
				Cfg_BelowValStr = String.format("%d", mDocTxt.Cfg_BelowVal) + "\u33b6"; // µV
			}
			if(mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime){
				mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime;
				Cfg_KeepTimeStr = String.format("%d seconds", mDocTxt.Cfg_KeepTime);
			}
			if(mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt){
				mDocTxt.Cfg_Rpt = mDoc.Cfg_Rpt;
				Cfg_RptStr = String.format("%d times", mDocTxt.Cfg_Rpt);
			}
			if(mDocTxt.Cfg_Del != mDoc.Cfg_Del){
				mDocTxt.Cfg_Del = mDoc.Cfg_Del;
				Cfg_DelStr = String.format("%d seconds", mDocTxt.Cfg_Del);
			}
			if(mDocTxt.Mix_Rpt != mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt){
				mDocTxt.Mix_Rpt = mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt;
				Now_RptStr = String.format("%d / %d",
					Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt),
					mDoc.Cfg_Rpt
				);
			}
		}
		
		// IdexMode drops the fifth row, so the GO/STOP button is not shown there.
		if(ADocx.IdexMode){
			NumRows = 4;
		}else{
			NumRows = 5;
		}
		
		rc = mCtrlRectOut;
		rw = rc.width();
		rh = rc.height();
		
		mw = GetGeneralMargin();
		AvlW = rw - mw * 2;
		mh = GetGeneralMargin();
		AvlH = rh - mh * 2;
		
		// Each row takes 90% of its share, e.g. AvlH 500 over 5 rows gives RowH 90, leaving gaps
		// between rows.
		RowH = Math.round((float)AvlH / NumRows * 0.9F);
		
		OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// The button text cap is a shared static; it is limited to a quarter of the row height
		// here and restored after the loop, so other controls keep their own size.
		ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25F);
		for(Row = 0; Row < NumRows; Row++){
			t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
			b = t + RowH;
			
			// Layout: row 0 has Above and Below, row 1 has Hold Time, row 2 has Repeat, Filter and
			// Interval, row 3 has progress, and row 4 has GO/STOP.
			if(Row == 0){
				NumCols = 2;
			}else if(Row == 1){
				NumCols = 1;
			}else if(Row == 2){
				NumCols = 3;
			}else{
				NumCols = 1;
			}
			
			if(NumCols == 1){
				ColW = AvlW;
			}else{
				ColW = Math.round((float)AvlW / NumCols * 0.9F);
			}
			
			for(Col = 0; Col < NumCols; Col++){
				l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
				r = l + ColW;
				
				Head = null; // none
				Body = null; // none
				Cmd = -1; // none
				// A colour of 0 means the ACtrlUtil default is used when drawing.
				FillColor = 0; // default
				TextColor = 0; // default
				GaugeColor = 0; // none
				GaugeWidth = 0; // none
				
				acFillColor = Utils.Lighten(Utils.Lighten(Color.RED)); 
				
				if(Row == 0){
					if(Col == 0){
						Head = "Above";
						Body = Cfg_AboveValStr;
						Cmd = Cmd_LoAboveVal;
						// The cell being dragged is tinted light red; a disabled threshold is
						// grey, and its text turns grey below.
						if(mDoc.mDragCmd == Cmd_LoAboveVal){
							FillColor = acFillColor;
						}else if(mDoc.Cfg_AboveEnb){
							FillColor = 0;
						}else{
							FillColor = Color.LTGRAY;
						}
					}else{
						Head = "Below";
						Body = Cfg_BelowValStr;
						Cmd = Cmd_LoBelowVal;
						if(mDoc.mDragCmd == Cmd_LoBelowVal){
							FillColor = acFillColor;
						}else if(mDoc.Cfg_BelowEnb){
							FillColor = 0;
						}else{
							FillColor = Color.LTGRAY;
						}
					}
				}else if(Row == 1){
					if(Col == 0){
						Head = "Hold Time";
						Body = Cfg_KeepTimeStr;
						Cmd = Cmd_LoKeepTime;
						if(mDoc.mDragCmd == Cmd_LoKeepTime){
							FillColor = acFillColor;
						}else{
							FillColor = 0;
						}
					}
				}else if(Row == 2){
					if(Col == 0){
						Head = "Repeat";
						Body = Cfg_RptStr;
						Cmd = Cmd_LoRpt;
						if(mDoc.mDragCmd == Cmd_LoRpt){
							FillColor = acFillColor;
						}
					}else if(Col == 1){
						Head = "Filter";
						Body = Cfg_FltStrs[mDoc.Cfg_Flt];
						Cmd = Cmd_LoFlt;
						if(mDoc.mDragCmd == Cmd_LoFlt){
							FillColor = acFillColor;
						}
					}else if(Col == 2){
						Head = "Interval";
						Body = Cfg_DelStr;
						Cmd = Cmd_LoDel;
						if(mDoc.mDragCmd == Cmd_LoDel){
							FillColor = acFillColor;
						}
					}
				}else if(Row == 3){
					Head = null;
					Body = Now_RptStr;
					FillColor = 0;
					if(mDoc.mExStep == 1){
						GaugeColor = Utils.Lighten(Color.GREEN);
						// The hold gauge fills in proportion to seconds held, e.g. mSecOk 3 of
						// Cfg_KeepTime 6 on ColW 600 gives 300 px, limited to 0..ColW.
						GaugeWidth = Utils.ConstrainI(0, ColW,
							Math.round(mDoc.mSecOk * ColW / mDoc.Cfg_KeepTime)
						);
					}else if(mDoc.mExStep == 2){
						GaugeColor = Color.LTGRAY;
						// The interval gauge uses elapsed milliseconds since mExDelTime over
						// Cfg_Del seconds, e.g. 1500 ms of 3 s on ColW 600 gives 300.
						GaugeWidth = Utils.ConstrainI(0, ColW,
							(int)(System.currentTimeMillis() - mDoc.mExDelTime) * ColW / (mDoc.Cfg_Del * 1000)
						);
						Body = "Wait...";
					}
				}else if(Row == 4){
					Head = null;
					if(!mDoc.IsRunning()){
						Body = "GO";
					}else{
						Body = "STOP";
					}
					Cmd = Cmd_Start;
					if(mDoc.IsRunning()){
						FillColor = acFillColor;
					}
				}
				
				if(Head != null || Body != null){
					if(FillColor == Color.LTGRAY){
						TextColor = Color.GRAY;
					}
					
					((Buffer)cbDraw).clear();
					if(Head != null){
						cbDraw.put(Head);
						if(Body != null){
							cbDraw.put("\r\n");
						}
					}
					if(Body != null){
						cbDraw.put(Body);
					}
					((Buffer)cbDraw).flip();
					
					if(Cmd >= 0){
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw,
							Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0F : 0.0F,
							(FillColor != 0) ? FillColor : ACtrlUtil.ButtonFlatColor,
							ACtrlUtil.ButtonShadowColor,
							(TextColor != 0) ? TextColor : ACtrlUtil.ButtonTextColor
						);
					}else if(GaugeWidth > 0){
						// The shared flat-clip flags set the label fill's right edge to l +
						// GaugeWidth; they are turned off right after, so later labels draw
						// normally.
						ACtrlUtil.mButtonHintFlatClip = true;
						ACtrlUtil.mButtonHintFlatClipL = 0;
						ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
						ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,
							(GaugeColor != 0) ? GaugeColor : ACtrlUtil.LabelFlatColor,
							(TextColor != 0) ? TextColor : ACtrlUtil.LabelTextColor
						);
						ACtrlUtil.mButtonHintFlatClip = false;
					}else{
						ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,
							(FillColor != 0) ? FillColor : ACtrlUtil.LabelFlatColor,
							(TextColor != 0) ? TextColor : ACtrlUtil.LabelTextColor
						);
					}
				}
			}
		}
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Command & Mouse Events
	
	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd){
		int DeltaX, DeltaY;
		float AbsX, AbsY, Allow, Amount;
		
		boolean Done;
		
		Done = false;
		
		if(Ctrl != this){
			Done = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
			return Done;
		}else{
			// Set on every event for this control so OnDraw highlights the cell; Up and Cancel
			// reset it to -1.
			mDoc.mDragCmd = Cmd;
		}
		
		// The do/while(false) lets a Move below the drag threshold exit early with break.
		do{
			if(Evt == ACtrl.CmdDragEvent.Down){
				// Snapshot taken at press; Move derives values from it and Cancel restores it.
				mDocPrv.From(mDoc);
				mDragMoving = false;
			}else if(Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel){
				mDoc.mDragCmd = -1;
				if(Evt == ACtrl.CmdDragEvent.Cancel){
					mDoc.From(mDocPrv);
				}else{
					if(Cmd == Cmd_LoAboveVal){
						// A release without real movement counts as a click and toggles the
						// threshold; if both would end up disabled, the other is re-enabled so at
						// least one stays on.
						if(!mDragMoving){
							mDoc.Cfg_AboveEnb = !mDoc.Cfg_AboveEnb;
							if(!mDoc.Cfg_AboveEnb && !mDoc.Cfg_BelowEnb){
								mDoc.Cfg_BelowEnb = true;
							}
						}
					}else if(Cmd == Cmd_LoBelowVal){
						if(!mDragMoving){
							mDoc.Cfg_BelowEnb = !mDoc.Cfg_BelowEnb;
							if(!mDoc.Cfg_BelowEnb && !mDoc.Cfg_AboveEnb){
								mDoc.Cfg_AboveEnb = true;
							}
						}
					}else if(Cmd == Cmd_LoKeepTime){
						if(!mDragMoving){
							int Hld = mDoc.Cfg_KeepTime;
							// Click cycle is 1, 2, 4, 6, 8, 10; other values below 10 jump to 10,
							// 10 to 14 go to 15, and 15 to 59 go to the next multiple of 15 (22 to
							// 30, 45 to 60). 60 or more wraps to 1.
							if(Hld < 10){
								switch(Hld){
								case 1:
									Hld = 2;
									break;
								case 2:
									Hld = 4;
									break;
								case 4:
									Hld = 6;
									break;
								case 6:
									Hld = 8;
									break;
								default:
									Hld = 10;
									break;
								}
							}else if(Hld < 15){
								Hld = 15;
							}else if(Hld < 60){
								Hld = Hld / 15 * 15 + 15;
							}else{
								Hld = 1;
							}
							mDoc.Cfg_KeepTime = Hld;
						}
					}else if(Cmd == Cmd_LoRpt){
						if(!mDragMoving){
							// Click steps by one and wraps 10 to 1.
							if(++mDoc.Cfg_Rpt > 10){
								mDoc.Cfg_Rpt = 1;
							}
						}
					}else if(Cmd == Cmd_LoDel){
						if(!mDragMoving){
							if(++mDoc.Cfg_Del > 10){
								mDoc.Cfg_Del = 1;
							}
						}
					}else if(Cmd == Cmd_LoFlt){
						if(!mDoc.IsRunning()){ // Do not allow to change filter while running!
							// Alternates the filter index between 0 and 1.
							mDoc.Cfg_Flt = (mDoc.Cfg_Flt + 1) % 2;
						}
					}
				}
			}else if(Evt == ACtrl.CmdDragEvent.Move){
				DeltaX = DragEnd.x - DragBeg.x;
				DeltaY = DragEnd.y - DragBeg.y;
				
				// Nothing changes until the finger moves mUiScale * 10 px along its dominant axis;
				// that axis then stays fixed for the rest of the drag.
				if(!mDragMoving){ // Not dragging until moved enough
					AbsX = Math.abs(DeltaX);
					AbsY = Math.abs(DeltaY);
					Allow = mWindow.mUiScale * 10;
					if(AbsX >= AbsY){
						if(AbsX >= Allow){
							mDragMoving = true;
							mDragHorz = true;
						}
					}else{
						if(AbsY >= Allow){
							mDragMoving = true;
							mDragHorz = false;
						}
					}
					
					if(!mDragMoving){
						break;
					}
				}
				
				if(!mDragHorz){
					// Screen y grows downward, so negating it makes an upward drag increase the
					// value like a rightward one.
					DeltaX = -DeltaY; // Drag up to right, so we can do changing in one dimension only
				}
				
				// A drag of half the control width is one unit, e.g. 100 px on a 400 px control
				// gives Amount 0.5.
				Amount = (float)DeltaX / (mCtrlRect.width() * 0.5F); // Half the width of the ctrl is a "unit"
				
				if(Cmd == Cmd_LoAboveVal){
					// Always scaled from the press-time snapshot rather than the current value, so
					// repeated Move events don't compound; the result goes through
					// Utils.ConstrainI with 1 and 100000.
					mDoc.Cfg_AboveVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_AboveVal, Amount));
					mDoc.Cfg_AboveVal = Utils.ConstrainI(1, 100000, mDoc.Cfg_AboveVal);
				}else if(Cmd == Cmd_LoBelowVal){
					mDoc.Cfg_BelowVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_BelowVal, Amount));
					mDoc.Cfg_BelowVal = Utils.ConstrainI(1, 100000, mDoc.Cfg_BelowVal);
				}else if(Cmd == Cmd_LoKeepTime){
					mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
					mDoc.Cfg_KeepTime = Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
				}else if(Cmd == Cmd_LoRpt){
					mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
					mDoc.Cfg_Rpt = Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
				}else if(Cmd == Cmd_LoDel){
					mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
					mDoc.Cfg_Del = Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
				}
				
				// Only Move events for this control report Done as true.
				Done = true;
			}
		}while(false);
		
		return Done;
	}
}
