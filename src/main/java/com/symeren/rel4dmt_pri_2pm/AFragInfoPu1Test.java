/*
 * Shows a test panel for the device bound to IDD. On each draw it refreshes mRec and mDoc from
 * that device, unless ADocx.IdexMode is set. It turns any changed statistic into text and paints a
 * grid of labeled cells, plus a GO/STOP button when not in idex mode. The button's command reaches
 * OnCommand, which starts or stops the test. Three documents share the work: mDoc is the live
 * test, mDocTxt holds the values already formatted, and mDocPrv holds the test as it was when a
 * drag began.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragInfoPu1Test extends AFragInfo {
	
	static final int Cmd_Start=30320000;
	
	Pu1Recx mRec;
	Pu1Test mDoc;
	
	private final Pu1Test mDocPrv=new Pu1Test(null,0);
	/**
	 * Shadow of mDoc whose fields hold the last values turned into text, so each string is rebuilt
	 * only when its source value changes.
	 */
	private final Pu1Test mDocTxt=new Pu1Test(null,0);
	
	private final String _MaxStr="P Max";
	private final String _AvrStr="P Avr";
	private final String _MaxTimeStr="P Max time";
	private final String _AvrTimeStr="P Avr time";
	private final String _A90TimeStr="P 90% time";
	private final String _A70TimeStr="P 70% time";
	private final String _A50TimeStr="P 50% time";
	private final String _A30TimeStr="P 30% time";
	private final String _TMaxStr="H Max";
	private final String _TAvrStr="H Avr";
	private final String _TNumStr="H Num";

	private String MaxStr="";
	private String AvrStr="";
	private String MaxTimeStr="";
	private String AvrTimeStr="";
	private String A90TimeStr="";
	private String A70TimeStr="";
	private String A50TimeStr="";
	private String A30TimeStr="";
	private String TMaxStr="";
	private String TAvrStr="";
	private String TNumStr="";
	
	AFragInfoPu1Test(MainActivity Activity,ARecx _Rec,ADocx _Doc){
		super(Activity,Cmd_Start);
		mRec=(Pu1Recx)_Rec;
		mDoc=(Pu1Test)_Doc;
	}
	
	void OnCreate(boolean FirstCreate){
		super.OnCreate(FirstCreate);
		// Also done after each start, so the shadow is reset before OnDraw next compares it
		// against mDoc.
		mDocTxt.Invalidate();
	}
	
	boolean OnCommand(Object Ctrl,int CtrlId){
		boolean OkEaten; 
		if(Ctrl==this){
			if(CtrlId==Cmd_Start){
				// The one command toggles the test: it starts a stopped test and stops a running
				// one.
				if(!mDoc.IsRunning()){
					mDoc.Start(mRec);
					mDocTxt.Invalidate();
				}
				else{
					mDoc.Stop(mRec);
				}
			}
			// Any command aimed at this fragment counts as eaten, even an id other than Cmd_Start.
			OkEaten=true;
		}
		else{
			OkEaten=super.OnCommand(Ctrl,CtrlId);
		}
		return(OkEaten);
	}
	
	void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown){
		// While AIdex.mSaving is set, nothing is updated, laid out or drawn.
		if(!AIdex.mSaving){
			if(!ADocx.IdexMode){
				MyExecutor mExecutor=mActivity.mExecutor;
				Pux_Dev Pux=mExecutor.Pux_FromIdd(IDD);
				
				// The record is refreshed first and then passed to mDoc.Update.
				mRec.Update(Pux);
				mDoc.Update(mRec,Pux);
			}
			
			{
				if(mDocTxt.MaxVal!=mDoc.MaxVal){
					mDocTxt.MaxVal=mDoc.MaxVal;
					MaxStr=String.format("%.1f",mDocTxt.MaxVal);
				}
				if(mDocTxt.AvrVal!=mDoc.AvrVal){
					mDocTxt.AvrVal=mDoc.AvrVal;
					AvrStr=String.format("%.1f",mDocTxt.AvrVal);
				}
				if(mDocTxt.PhsMinToMaxSec_ForMaxPhs!=mDoc.PhsMinToMaxSec_ForMaxPhs){
					mDocTxt.PhsMinToMaxSec_ForMaxPhs=mDoc.PhsMinToMaxSec_ForMaxPhs;
					MaxTimeStr=String.format("%.1f",mDocTxt.PhsMinToMaxSec_ForMaxPhs);
				}
				if(mDocTxt.PhsMinToMinSec_Avr!=mDoc.PhsMinToMinSec_Avr){
					mDocTxt.PhsMinToMinSec_Avr=mDoc.PhsMinToMinSec_Avr;
					AvrTimeStr=String.format("%.1f",mDocTxt.PhsMinToMinSec_Avr);
				}
				if(mDocTxt.PhsMinToA90Sec_Avr!=mDoc.PhsMinToA90Sec_Avr){
					mDocTxt.PhsMinToA90Sec_Avr=mDoc.PhsMinToA90Sec_Avr;
					A90TimeStr=String.format("%.1f",mDocTxt.PhsMinToA90Sec_Avr);
				}
				if(mDocTxt.PhsMinToA70Sec_Avr!=mDoc.PhsMinToA70Sec_Avr){
					mDocTxt.PhsMinToA70Sec_Avr=mDoc.PhsMinToA70Sec_Avr;
					A70TimeStr=String.format("%.1f",mDocTxt.PhsMinToA70Sec_Avr);
				}
				if(mDocTxt.PhsMinToA50Sec_Avr!=mDoc.PhsMinToA50Sec_Avr){
					mDocTxt.PhsMinToA50Sec_Avr=mDoc.PhsMinToA50Sec_Avr;
					A50TimeStr=String.format("%.1f",mDocTxt.PhsMinToA50Sec_Avr);
				}
				if(mDocTxt.PhsMinToA30Sec_Avr!=mDoc.PhsMinToA30Sec_Avr){
					mDocTxt.PhsMinToA30Sec_Avr=mDoc.PhsMinToA30Sec_Avr;
					A30TimeStr=String.format("%.1f",mDocTxt.PhsMinToA30Sec_Avr);
				}
				if(mDocTxt.HltPhsOvrAvrSec_Max!=mDoc.HltPhsOvrAvrSec_Max){
					mDocTxt.HltPhsOvrAvrSec_Max=mDoc.HltPhsOvrAvrSec_Max;
					TMaxStr=String.format("%.1f",mDocTxt.HltPhsOvrAvrSec_Max);
				}
				if(mDocTxt.HltPhsOvrAvrSec_Avr!=mDoc.HltPhsOvrAvrSec_Avr){
					mDocTxt.HltPhsOvrAvrSec_Avr=mDoc.HltPhsOvrAvrSec_Avr;
					TAvrStr=String.format("%.1f",mDocTxt.HltPhsOvrAvrSec_Avr);
				}
				// The count text depends on two values, so a change in either rebuilds it; for
				// example, 3 and 8 give "3 / 8".
				if(mDocTxt.HltPhsOvrAvr_Num!=mDoc.HltPhsOvrAvr_Num||mDocTxt.NumPhs!=mDoc.NumPhs){
					mDocTxt.HltPhsOvrAvr_Num=mDoc.HltPhsOvrAvr_Num;
					mDocTxt.NumPhs=mDoc.NumPhs;
					TNumStr=String.format("%d / %d",mDocTxt.HltPhsOvrAvr_Num,mDocTxt.NumPhs);
				}
			}
			{
				// There are three statistic rows, plus one button row when not in idex mode: 4
				// rows normally, 3 in idex mode.
				final int NumRow=(ADocx.IdexMode?0:1)+3;
				final Rect rc=mCtrlRectOut;
				final int rw=rc.width();
				final int rh=rc.height();

				final int mw=GetGeneralMargin();
				final int AvlW=rw-mw*2;
				final int mh=GetGeneralMargin();
				final int AvlH=rh-mh*2;
				int NumCol=0;
				// Each row takes 90% of an even share of the height; for example, AvlH 400 with 4
				// rows gives 400/4*0.9 = 90.
				final int RowH=Math.round(AvlH/(float)NumRow*0.9f);
				for(int Row=0;Row<NumRow;++Row){
					final int y0=rc.top+mh+Utils.StepWithSize(AvlH,RowH,Row,NumRow,false);
					final int y1=y0+RowH;

					// Rows 0 and 1 hold four cells and row 2 holds three. The button row holds one
					// cell.
					if(Row<3){
						if(Row%3==0)      NumCol=4;
						else if(Row%3==1) NumCol=4;
						else              NumCol=3;
					}
					else{
						NumCol=1;
					}
					// A lone cell spans the full width. Otherwise each cell gets 90% of its share;
					// for example, AvlW 800 with 4 columns gives 180.
					final int ColW=(NumCol==1)?AvlW:Math.round(AvlW/(float)NumCol*0.9f);
					for(int Col=0;Col<NumCol;++Col){
						final int x0=rc.left+mw+Utils.StepWithSize(AvlW,ColW,Col,NumCol,false);
						final int x1=x0+ColW;

						String TextHead=null;
						String TextBody=null;

						int TextBodyColor=Color.WHITE;
						int FrameColor=Color.WHITE;
						int BackColor=Color.DKGRAY;
						int gw=0;
						int gc=0;
						int Cmd=-1;

						if(Row<3){
							final int Line=Row%3;
							if(Line==0){
								switch(Col){
								case 0:  TextHead=_MaxStr;       TextBody=MaxStr;       break;
								case 1:  TextHead=_AvrStr;       TextBody=AvrStr;       break;
								case 2:  TextHead=_MaxTimeStr;   TextBody=MaxTimeStr;   break;
								case 3:  TextHead=_AvrTimeStr;   TextBody=AvrTimeStr;   break;
								}
							}
							else if(Line==1){
								switch(Col){
								case 0:  TextHead=_A90TimeStr;   TextBody=A90TimeStr;   break;
								case 1:  TextHead=_A70TimeStr;   TextBody=A70TimeStr;   break;
								case 2:  TextHead=_A50TimeStr;   TextBody=A50TimeStr;   break;
								case 3:  TextHead=_A30TimeStr;   TextBody=A30TimeStr;   break;
								}
							}
							else if(Line==2){
								switch(Col){
								case 0:  TextHead=_TMaxStr;     TextBody=TMaxStr;    break;
								case 1:  TextHead=_TAvrStr;     TextBody=TAvrStr;    break;
								case 2:  TextHead=_TNumStr;     TextBody=TNumStr;    break;
								}
							}
						}
						else{
							TextHead=null;
							TextBody=mDoc.IsRunning()?"STOP":"GO";
							Cmd=Cmd_Start;
							if(mDoc.IsRunning()){
								BackColor=Color.RED;
							}
						}
						// Only the button sets Cmd, so only it gets a hit area, and that area is
						// added just once, when no entry for this fragment and Cmd exists yet.
						if(Cmd>=0&&UiRoot.FindFast(this,Cmd)==null){
							UiRoot.Add(new RectF(x0,y0,x1,y1),this,Cmd);
						}
						// Cells with neither a header nor a body, such as unused columns, are not
						// painted.
						if(TextHead!=null||TextBody!=null){
							Utils.DrawRect(c,x0,y0,x1,y1,BackColor,true,p);
							if(gw>0){
								Utils.DrawRect(c,x0,y0,x0+gw,y1,gc,true,p);
							}
							Utils.DrawRect(c,x0,y0,x1,y1,FrameColor,false,p);
							// Text is capped at a sixth of the cell width and at 35% of the row
							// height for labeled cells, or 50% for the button. For example, ColW
							// 180 and RowH 90 give min(30, 31.5) = 30.
							final float TextSize=Math.min(ColW/6.0f,(TextHead==null?0.5f:0.35f)*RowH);
							p.setTextSize(TextSize);
							p.setColor(TextBodyColor);
							final float TextX=(x0+x1)*0.5f;
							if(TextHead==null){
								Utils.DrawTextSingle(c,TextX,y0+RowH*0.5f,Gravity.CENTER,TextBody,p);
							}
							else{
								// The header is centered at 27.5% of the row height and the value
								// at 72.5%.
								Utils.DrawTextSingle(c,TextX,y0+RowH*0.275f,Gravity.CENTER,TextHead,p);
								Utils.DrawTextSingle(c,TextX,y0+RowH*0.725f,Gravity.CENTER,TextBody,p);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * For this fragment's own controls, it stores the dragged command in mDoc.mDragCmd and
	 * snapshots mDoc on Down. On Up or Cancel it clears mDragCmd, and on Cancel it also restores
	 * the snapshot. It always returns false here, so the event is not reported as eaten.
	 */
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt,ACtrl Ctrl,int Cmd,Point DragBeg,Point DragEnd){
		boolean OkEaten;
		if(Ctrl!=this){
			OkEaten=super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd);
		}
		else{
			mDoc.mDragCmd=Cmd;
			if(Evt==ACtrl.CmdDragEvent.Down){
				mDocPrv.From(mDoc);
			}
			else if(Evt==ACtrl.CmdDragEvent.Up||Evt==ACtrl.CmdDragEvent.Cancel){
				mDoc.mDragCmd=-1;
				if(Evt==ACtrl.CmdDragEvent.Cancel){
					// Cancel rolls mDoc back to its state at the Down event.
					mDoc.From(mDocPrv);
				}
			}
			else if(Evt==ACtrl.CmdDragEvent.Move){
			}
			OkEaten=false;
		}
		return(OkEaten);
	}
}
