/*
 * Draws a panel of settings and status for the record and document passed in, and lets the user
 * change those settings by tapping or dragging. On each frame, OnDraw pulls fresh device data into
 * mRec and mDoc when not in IdexMode, then lays out up to five rows. The rows are two threshold
 * buttons, a hold-time button, repeat and interval buttons, a progress gauge label, and a GO/STOP
 * button. OnCmdDragEvent writes edits straight into mDoc's Cfg_ fields. mDocPrv keeps the values
 * from when the drag began, and mDocTxt remembers which values have already been turned into
 * display strings.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu2Exe1 extends AFragInfo {
	/**
	 * Command ids for the buttons. The same values are stored in mDoc.mDragCmd so OnDraw can
	 * highlight the button being dragged.
	 */
	static final int Cmd_LoStrThr = 40330001;
	static final int Cmd_LoRlxThr = 40330002;
	static final int Cmd_LoExeHld = 40330003;
	static final int Cmd_LoRpt = 40330005;
	static final int Cmd_LoDel = 40330006;
	static final int Cmd_Start = 40330007;

	/**
	 * Snapshot taken on drag Down. Move events scale from it, and Cancel copies it back.
	 */
	private final Pu2Exe1 mDocPrv = new Pu2Exe1(null,0);
	/**
	 * Holds the values that the Cfg_*Str strings were last built from. OnDraw compares its fields
	 * against mDoc and reformats a string only when a value differs.
	 */
	private final Pu2Exe1 mDocTxt = new Pu2Exe1(null,0);

	private String Cfg_StrThrStr = "";
	private String Cfg_RlxThrStr = "";
	private String Cfg_KeepTimeStr = "";
	private String Cfg_RptStr = "";
	private String Cfg_DelStr = "";
	private String Now_RptStr = "";

	Pu2Recx mRec;
	Pu2Exe1 mDoc;

	AFragInfoPu2Exe1(MainActivity Activity,ARecx rec,ADocx doc) {
		super(Activity,40330000);
		mRec = (Pu2Recx)rec;
		mDoc = (Pu2Exe1)doc;
	}

	/*virtual*/ void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		mDocTxt.Invalidate();
	}

	/*virtual*/ boolean OnCommand(Object Ctrl,int CtrlId) {
		boolean r=false;
		if (Ctrl==this) {
			// The same command toggles between starting and stopping mDoc.
			if (CtrlId==Cmd_Start) {
				if (!mDoc.IsRunning()) {
					mDoc.Start(mRec);
					mDocTxt.Invalidate();
				} else {
					mDoc.Stop(mRec);
				}
			}
			// Every command addressed to this fragment is reported as handled, not only Cmd_Start.
			r=true;
		} else {
			r=super.OnCommand(Ctrl,CtrlId);
		}
		return r;
	}

	private String UnitStr="";
	private boolean UnitStrChanged;

	/*virtual*/ void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown) {
		// Nothing is updated or drawn while AIdex.mSaving is set.
		if (!AIdex.mSaving) {
			if (!ADocx.IdexMode) {
				Pux_Dev Pux = mActivity.mExecutor.Pux_FromIdd(IDD);
				mRec.Update(Pux);
				mDoc.Update(mRec,Pux);
			}

			//单位变了？
			String _UnitStr = mRec.UnitStr();
			if (!_UnitStr.equals(UnitStr)) {
				UnitStr = _UnitStr;
				UnitStrChanged=true;
			} else {
				UnitStrChanged=false;
			}

			// A unit change forces both threshold strings to be rebuilt, because each ends with
			// the unit suffix.
			if (   UnitStrChanged
				|| mDocTxt.Cfg_StrThr!=mDoc.Cfg_StrThr) {
				mDocTxt.Cfg_StrThr=mDoc.Cfg_StrThr;
				Cfg_StrThrStr=String.format("%d",mDocTxt.Cfg_StrThr)+UnitStr;
			}
			if (   UnitStrChanged
				|| mDocTxt.Cfg_RlxThr!=mDoc.Cfg_RlxThr) {
				mDocTxt.Cfg_RlxThr=mDoc.Cfg_RlxThr;
				Cfg_RlxThrStr=String.format("%d",mDocTxt.Cfg_RlxThr)+UnitStr;
			}
			if (mDocTxt.Cfg_KeepTime!=mDoc.Cfg_KeepTime) {
				mDocTxt.Cfg_KeepTime=mDoc.Cfg_KeepTime;
				Cfg_KeepTimeStr=String.format("%d seconds",mDocTxt.Cfg_KeepTime);
			}
			if (mDocTxt.Cfg_Rpt!=mDoc.Cfg_Rpt) {
				mDocTxt.Cfg_Rpt=mDoc.Cfg_Rpt;
				Cfg_RptStr=String.format("%d times",mDocTxt.Cfg_Rpt);
			}
			if (mDocTxt.Cfg_Del!=mDoc.Cfg_Del) {
				mDocTxt.Cfg_Del=mDoc.Cfg_Del;
				Cfg_DelStr=String.format("%d seconds",mDocTxt.Cfg_Del);
			}
			//Now repeat: mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt
			if (mDocTxt.Mix_Rpt!=mDoc.Cfg_Rpt*100+mDoc.Now_Rpt) {
				mDocTxt.Mix_Rpt=mDoc.Cfg_Rpt*100+mDoc.Now_Rpt;
				Now_RptStr=String.format("%d / %d", Math.min(mDoc.Cfg_Rpt,mDoc.Now_Rpt),mDoc.Cfg_Rpt);
			}

			// The GO/STOP row exists only outside IdexMode, so row 4 is never reached when NumRows
			// is 4.
			int NumRows = 4
				+ (ADocx.IdexMode ? 0 : 1);
			Rect rc = mCtrlRectOut;
			final int rw = rc.width();
			final int rh = rc.height();
			final int mw = GetGeneralMargin();
			final int AvlW = rw-mw*2;
			final int mh = GetGeneralMargin();
			final int AvlH = rh-mh*2;
			// Each row takes 90% of an equal share of the height. For example, AvlH 500 with 5
			// rows gives 100*0.9 = 90.
			int RowH = Math.round((float)AvlH/NumRows*0.9f);
			final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
			// Button text is capped at a quarter of the row height, 22.5 for a 90-pixel row. This
			// shared static is restored after the loop.
			ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH*0.25f);
			for (int Row=0; Row<NumRows; Row++) {
				final int t = rc.top + mh + Utils.StepWithSize(AvlH,RowH,Row,NumRows,false);
				final int b = t + RowH;

				int NumCols;
				if (Row==0) {
					NumCols=2;
				} else if (Row==1) {
					NumCols=1;
				} else if (Row==2) {
					NumCols=2;
				} else {
					NumCols=1;
				}
				// One-column rows span the full width. Two-column rows get 90% of half the width
				// each.
				final int ColW = NumCols==1 ? AvlW : Math.round((float)AvlW/NumCols*0.9f);
				for (int Col=0; Col<NumCols; Col++) {
					final int l = rc.left + mw + Utils.StepWithSize(AvlW,ColW,Col,NumCols,false);
					final int r = l + ColW;

					String Head=null;
					String Body=null;
					int Cmd=-1,FillColor=0,TextColor=0,GaugeColor=0,GaugeWidth=0;
					final int _AcFillColor = Utils.Lighten(Utils.Lighten(0xffff0000));
					if (Row==0) {
						if (Col==0) {
							Head="Less than";
							Body=Cfg_StrThrStr;
							Cmd=Cmd_LoStrThr;
							FillColor=mDoc.mDragCmd==Cmd_LoStrThr?_AcFillColor:0;
						} else {
							Head="Greater than";
							Body=Cfg_RlxThrStr;
							Cmd=Cmd_LoRlxThr;
							FillColor=mDoc.mDragCmd==Cmd_LoRlxThr?_AcFillColor:0;
						}
					} else if (Row==1) {
						if (Col==0) {
							Head="Hold Time";
							Body=Cfg_KeepTimeStr;
							Cmd=Cmd_LoExeHld;
							FillColor=mDoc.mDragCmd==Cmd_LoExeHld?_AcFillColor:0;
						}
					} else if (Row==2) {
						if (Col==0) {
							Head="Repeat";
							Body=Cfg_RptStr;
							Cmd=Cmd_LoRpt;
							FillColor=mDoc.mDragCmd==Cmd_LoRpt ? _AcFillColor : 0;
						} else {
							Head="Interval";
							Body=Cfg_DelStr;
							Cmd=Cmd_LoDel;
							FillColor=mDoc.mDragCmd==Cmd_LoDel ? _AcFillColor : 0;
						}
					} else if (Row==3) {
						Body = Now_RptStr;
						FillColor = 0;
						if (mDoc.mExStep == 1) {
							GaugeColor = Utils.Lighten(0xff00ff00);
							// The green gauge fills in proportion to hold progress, clamped to
							// 0..ColW. For example, ColW 400, Cfg_KeepTime 10 and mExeHldOk 5 give
							// 200.
							GaugeWidth = Utils.ConstrainI(0, ColW, Math.round(ColW * mDoc.mExeHldOk / mDoc.Cfg_KeepTime));
						} else if (mDoc.mExStep == 2) {
							GaugeColor = 0xffcccccc;
							// The grey gauge grows with the milliseconds elapsed since mExDelTime,
							// measured against Cfg_Del seconds. For example, 2500 ms of a 5-second
							// wait on ColW 400 gives 200.
							GaugeWidth = Utils.ConstrainI(0, ColW, ((int) (System.currentTimeMillis() - mDoc.mExDelTime)) * ColW / (mDoc.Cfg_Del * 1000));
							Body = "Wait...";
						}
					} else if (Row==4) {
						if (!mDoc.IsRunning()) {
							Body="GO";
						} else {
							Body="STOP";
						}
						Cmd = Cmd_Start;
						FillColor = mDoc.IsRunning() ? _AcFillColor : 0; 
					}

					if (   Head!=null
						|| Body!=null) {
						if (FillColor==0xffcccccc) {
							TextColor=0xff888888;
						}

						((Buffer) cbDraw).clear();
						if (Head!=null) {
							cbDraw.put(Head);
							if (Body!=null) {
								cbDraw.put("\r\n");
							}
						}
						if (Body!=null) {
							cbDraw.put(Body);
						}
						((Buffer) cbDraw).flip();

						// Only cells that carry a command become pressable buttons. The pressed
						// look comes from whether UiDown holds this command.
						if (Cmd>=0) {
							ACtrlUtil.CmdButton(c, p,UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown,this,Cmd,true) ? 1f : 0f,
								FillColor!=0?FillColor:ACtrlUtil.ButtonFlatColor,
								ACtrlUtil.ButtonShadowColor, TextColor!=0?TextColor:ACtrlUtil.ButtonTextColor);
						} else {
							if (GaugeWidth>0) {
								// The gauge is drawn by clipping the label fill at l + GaugeWidth
								// through shared static flags, and the clip is switched off right
								// after the draw.
								ACtrlUtil.mButtonHintFlatClip = true;
								ACtrlUtil.mButtonHintFlatClipL = 0;
								ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
								ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,
										GaugeColor != 0 ? GaugeColor : ACtrlUtil.LabelFlatColor,
										TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor);
								ACtrlUtil.mButtonHintFlatClip = false;
							} else {
								ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,
									FillColor!=0?FillColor:ACtrlUtil.LabelFlatColor,
									TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor);
							}
						}
					}
				}
			}
			ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		}
	}

	/**
	 * A fixed 128-character buffer holds one cell's text at a time.
	 */
	private final CharBuffer cbDraw = CharBuffer.allocate(128);

	/**
	 * mDragMoving turns true once movement passes the threshold. mDragHorz fixes the axis for the
	 * rest of that drag.
	 */
	private boolean mDragMoving,mDragHorz;

	/*virtual*/ boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt,ACtrl ctrl,int Cmd,Point DragBeg,Point DragEnd) {
		boolean r=false;
		if (ctrl!=this) {
			r = super.OnCmdDragEvent(Evt,ctrl,Cmd,DragBeg,DragEnd);
		} else {
			// Recorded on every event so OnDraw highlights the active button. It is reset to -1 on
			// Up or Cancel.
			mDoc.mDragCmd = Cmd;
			if (Evt == ACtrl.CmdDragEvent.Down) {
				mDocPrv.From(mDoc);
				mDragMoving=false;
			} else if (   Evt == ACtrl.CmdDragEvent.Up
				|| Evt == ACtrl.CmdDragEvent.Cancel) {
				mDoc.mDragCmd = -1;
				if (Evt == ACtrl.CmdDragEvent.Cancel) {
					mDoc.From(mDocPrv);
				} else if (Cmd == Cmd_LoExeHld) {
					// A tap without movement steps the hold time through 1, 2, 4, 6, 8, 10, 15,
					// 30, 45, 60 and wraps back to 1. Values off this ladder jump to the next
					// rung, for example 7 becomes 10 and 20 becomes 30.
					if (!mDragMoving) {
						int Hld=mDoc.Cfg_KeepTime;
						if (Hld<10) {
							switch (Hld) {
							case 1:Hld=2;break;
							case 2:Hld=4;break;
							case 4:Hld=6;break;
							case 6:Hld=8;break;
							default:
								Hld=10;
							break;
							}
						} else if (Hld<15) {
							Hld=15;
						} else if (Hld<60) {
							Hld=Hld/15*15+15;
						} else {
							Hld=1;
						}
						mDoc.Cfg_KeepTime=Hld;
					}
				} else if (Cmd == Cmd_LoRpt) {
					if (!mDragMoving) {
						// Taps cycle the repeat count from 1 to 10 and then wrap to 1. The
						// interval below behaves the same way.
						mDoc.Cfg_Rpt++;
						if (mDoc.Cfg_Rpt>10) {
							mDoc.Cfg_Rpt=1;
						}
					}
				} else if (Cmd == Cmd_LoDel) {
					if (!mDragMoving) {
						mDoc.Cfg_Del++;
						if (mDoc.Cfg_Del>10) {
							mDoc.Cfg_Del=1;
						}
					}
				}
			} else if (Evt == ACtrl.CmdDragEvent.Move) {
				int DeltaX=DragEnd.x - DragBeg.x;
				int DeltaY=DragEnd.y - DragBeg.y;

				// Movement counts only once the larger axis reaches 10 times mUiScale. Before that
				// the event returns false and leaves the values unchanged.
				if (!mDragMoving) {
					float AbsX = Math.abs(DeltaX);
					float AbsY = Math.abs(DeltaY);
					float Allow = mWindow.mUiScale * 10.0f;
					if (AbsX >= AbsY) {
						if (AbsX >= Allow) {
							mDragMoving = true;
							mDragHorz = true;
						}
					} else {
						if (AbsY >= Allow) {
							mDragMoving = true;
							mDragHorz = false;
						}
					}
					if (!mDragMoving) {
						return false;
					}
				}

				if (!mDragHorz) {
					// On a vertical drag, moving up (negative Y) acts like moving right, so it
					// increases the value.
					DeltaX = -DeltaY;
				}
				// Dragging across half the control's width gives an Amount of 1.0. Each Move
				// starts from the mDocPrv snapshot, so successive moves do not compound.
				final float Amount = (float) DeltaX / (mCtrlRect.width() * 0.5f);
				if (Cmd == Cmd_LoStrThr) {
					mDoc.Cfg_StrThr = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_StrThr, Amount));
					// Thresholds are kept within -100..100, hold time within 1..60, and repeat and
					// interval within 1..10.
					mDoc.Cfg_StrThr = Utils.ConstrainI(-100, 100, mDoc.Cfg_StrThr);
				} else if (Cmd == Cmd_LoRlxThr) {
					mDoc.Cfg_RlxThr = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_RlxThr, Amount));
					mDoc.Cfg_RlxThr = Utils.ConstrainI(-100, 100, mDoc.Cfg_RlxThr);
				} else if (Cmd == Cmd_LoExeHld) {
					mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
					mDoc.Cfg_KeepTime = Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
				} else if (Cmd == Cmd_LoRpt) {
					mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
					mDoc.Cfg_Rpt = Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
				} else if (Cmd == Cmd_LoDel) {
					mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
					mDoc.Cfg_Del = Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
				}
			}
		}
		// Events handled here always return false. Only events for other controls return the base
		// class result.
		return r;
	}
}
