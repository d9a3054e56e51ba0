/*
 * Draws a settings panel of buttons and labels for two degree thresholds (above and below), hold
 * time, repeat count, interval, run progress and, outside IdexMode, a GO/STOP button, and turns
 * taps and drags on them into changes to the shared MonExer. OnDraw first refreshes the record and
 * the document from the device, then rebuilds a display string only when its value differs from
 * the cached copy in mDocTxt. OnCmdDragEvent snapshots the document into mDocPrv on Down. On Move
 * it derives new values from that snapshot. On Up it treats an unmoved press as a tap that toggles
 * or cycles a value, and on Cancel it restores the snapshot.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoMonExer extends AFragInfo {

	final static int Cmd_LoAboveVal = 10330001;
	final static int Cmd_LoBelowVal = 10330002;
	final static int Cmd_LoKeepTime = 10330003;
	final static int Cmd_LoRpt = 10330004;
	final static int Cmd_LoDel = 10330005;
	final static int Cmd_Start = 10330006;

	/**
	 * Document state captured at drag Down; Move computes each value from this fixed base, so
	 * repeated Move events do not compound, and Cancel copies it back.
	 */
	final private MonExer mDocPrv = new MonExer(null, 0);
	/**
	 * Values last formatted into the Cfg_*Str strings; Invalidate (in OnCreate and before Start)
	 * forces every string to be rebuilt on the next draw.
	 */
	final private MonExer mDocTxt = new MonExer(null, 0);

	private String Cfg_AboveValStr = "";
	private String Cfg_BelowValStr = "";
	private String Cfg_KeepTimeStr = "";
	private String Cfg_RptStr = "";
	private String Cfg_DelStr = "";
	private String Now_RptStr = "";

	/**
	 * Reused for every cell's text; head, CRLF and body together must fit in 128 chars or put
	 * throws BufferOverflowException.
	 */
	private final CharBuffer cbDraw = CharBuffer.allocate(128);

	/**
	 * Axis chosen once the drag leaves the dead zone; it stays fixed for the rest of that drag.
	 */
	private boolean mDragHorz;
	private boolean mDragMoving;

	MonRecx mRec;
	MonExer mDoc;

	AFragInfoMonExer(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
		super(Activity, 10330000);
		mRec = (MonRecx) _Rec;
		mDoc = (MonExer) _Doc;
	}

	void OnCreate(boolean _FirstCreate) {
		super.OnCreate(_FirstCreate);
		// Force update all
		mDocTxt.Invalidate();
	}

	boolean OnCommand(Object Ctrl, int CtrlId) {
		boolean carried;
		if (Ctrl == this) {
			if (CtrlId == Cmd_Start) {
				if (!mDoc.IsRunning()) {
					mDocTxt.Invalidate();
					mDoc.Start(mRec);
				} else {
					mDoc.Stop(mRec);
				}
			}
			// Any command from this control counts as handled, not only Cmd_Start.
			carried = true;
		} else {
			carried = super.OnCommand(Ctrl, CtrlId);
		}

		return carried;
	}

	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		if (AIdex.mSaving)
			return;

		// In IdexMode the device is not polled, and NumRows below drops the GO/STOP row.
		if (!ADocx.IdexMode) {
			Mon_Dev Mon = mActivity.mExecutor.Mon_FromIdd(IDD);
			mRec.Update(Mon, false, 0);
			mDoc.Update(mRec);
		}

		if (mDocTxt.Cfg_AboveVal != mDoc.Cfg_AboveVal) {
			mDocTxt.Cfg_AboveVal = mDoc.Cfg_AboveVal;
			Cfg_AboveValStr = "  " + String.format("%d", mDocTxt.Cfg_AboveVal) + "˚";
		}

		if (mDocTxt.Cfg_BelowVal != mDoc.Cfg_BelowVal) {
			mDocTxt.Cfg_BelowVal = mDoc.Cfg_BelowVal;
			Cfg_BelowValStr = "  " + String.format("%d", mDocTxt.Cfg_BelowVal) + "˚";
		}

		if (mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime) {
			mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime;
			Cfg_KeepTimeStr = String.format("%d seconds", mDocTxt.Cfg_KeepTime);
		}

		if (mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt) {
			mDocTxt.Cfg_Rpt = mDoc.Cfg_Rpt;
			Cfg_RptStr = String.format("%d times", mDocTxt.Cfg_Rpt);
		}

		if (mDocTxt.Cfg_Del != mDoc.Cfg_Del) {
			mDocTxt.Cfg_Del = mDoc.Cfg_Del;
			Cfg_DelStr = String.format("%d seconds", mDocTxt.Cfg_Del);
		}

		// Packs configured and current repeats into one int so a change in either triggers a
		// rebuild; e.g. Cfg_Rpt 3, Now_Rpt 2 gives 302. The shown count is capped at Cfg_Rpt.
		if (mDocTxt.Mix_Rpt != mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt) {
			mDocTxt.Mix_Rpt = mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt;
			Now_RptStr = String.format("%d / %d", Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
		}

		int NumRows = 4 + (ADocx.IdexMode ? 0 : 1);
		Rect rc = mCtrlRectOut;
		int rw = rc.width();
		int rh = rc.height();
		int mw = GetGeneralMargin();
		int AvlW = rw - mw * 2;
		int mh = GetGeneralMargin();
		int AvlH = rh - mh * 2;
		// Each row gets 90% of an equal share, leaving gaps; e.g. AvlH 400 over 5 rows gives 72.
		int RowH = Math.round(AvlH / (float) NumRows * 0.9f);

		// The max text size is shared static state, so it is saved here and restored after all
		// cells are drawn.
		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);

		for (int Row = 0; Row < NumRows; ++Row) {
			int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
			int b = t + RowH;
			int NumCols;
			if (Row == 0) {
				NumCols = 2;
			} else if (Row == 1) {
				NumCols = 1;
			} else if (Row == 2) {
				NumCols = 2;
			} else {
				NumCols = 1;
			}
			int ColW;
			if (NumCols == 1) {
				ColW = AvlW;
			} else {
				ColW = Math.round(AvlW / (float) NumCols * 0.9f);
			}
			for (int Col = 0; Col < NumCols; ++Col) {
				int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
				int r = l + ColW;

				String Head = null;
				String Body = null;
				int Cmd = -1;
				int FillColor = 0;
				int GaugeColor = 0;
				int GaugeWidth = 0;

				// Fill used for the cell being dragged and for the STOP button while running.
				int _AcFillColor = Utils.Lighten(Utils.Lighten(Color.RED));

				if (Row == 0) {
					if (Col == 0) {
						Head = "Above";
						Body = Cfg_AboveValStr;
						Cmd = Cmd_LoAboveVal;
						FillColor = mDoc.mDragCmd == Cmd ? _AcFillColor
								: mDoc.Cfg_AboveEnb ? 0 : Color.LTGRAY;
					} else {
						Head = "Below";
						Body = Cfg_BelowValStr;
						Cmd = Cmd_LoBelowVal;
						FillColor = mDoc.mDragCmd == Cmd ? _AcFillColor
								: mDoc.Cfg_BelowEnb ? 0 : Color.LTGRAY;
					}
				} else if (Row == 1) {
					if (Col == 0) {
						Head = "Hold Time";
						Body = Cfg_KeepTimeStr;
						Cmd = Cmd_LoKeepTime;
						FillColor = mDoc.mDragCmd == Cmd ? _AcFillColor : 0;
					}
				} else if (Row == 2) {
					if (Col == 0) {
						Head = "Repeat";
						Body = Cfg_RptStr;
						Cmd = Cmd_LoRpt;
						FillColor = mDoc.mDragCmd == Cmd ? _AcFillColor : 0;
					} else {
						Head = "Interval";
						Body = Cfg_DelStr;
						Cmd = Cmd_LoDel;
						FillColor = mDoc.mDragCmd == Cmd ? _AcFillColor : 0;
					}
				} else if (Row == 3) {
					Head = null;
					Body = Now_RptStr;
					FillColor = 0;
					if (mDoc.mExStep == 1) {
						GaugeColor = Utils.Lighten(Color.GREEN);
						// Green bar shows hold progress as mSecOk against Cfg_KeepTime, clamped to
						// 0..ColW.
						GaugeWidth = Utils.ConstrainI(0, ColW, Math.round(ColW * mDoc.mSecOk / mDoc.Cfg_KeepTime));
					} else if (mDoc.mExStep == 2) {
						GaugeColor = Color.LTGRAY;
						// Gray bar shows elapsed wait; e.g. ColW 200, Cfg_Del 4 and 1000 ms since
						// mExDelTime gives 1000*200/4000 = 50.
						GaugeWidth = Utils.ConstrainI(0, ColW, (int) (System.currentTimeMillis() - mDoc.mExDelTime)
								* ColW
								/ (mDoc.Cfg_Del * 1000));
						Body = "Wait...";
					}
				} else if (Row == 4) {
					Head = null;
					Body = !mDoc.IsRunning() ? "GO" : "STOP";
					Cmd = Cmd_Start;
					FillColor = mDoc.IsRunning() ? _AcFillColor : 0;
				}
				if (Head != null || Body != null) {
					// A disabled Above or Below cell, filled LTGRAY, gets gray text.
					int TextColor = (FillColor == Color.LTGRAY) ? Color.GRAY : 0;
					((Buffer) cbDraw).clear();
					if (Head != null) {
						cbDraw.put(Head);
						if (Body != null)
							cbDraw.put("\r\n");
					}
					if (Body != null)
						cbDraw.put(Body);
					((Buffer) cbDraw).flip();
					// Cells with a command become buttons; the progress row, which has none, is
					// drawn as a label.
					if (Cmd >= 0) {
						ACtrlUtil.CmdButton(c, p,
							UiRoot, this, Cmd, l, t, r, b,
							cbDraw, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0,
							FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor,
							TextColor != 0 ? TextColor : ACtrlUtil.ButtonTextColor);
					} else if (GaugeWidth > 0) {
						// Clip settings are static; they limit the flat fill to the gauge's right
						// edge and are switched off right after this label.
						ACtrlUtil.mButtonHintFlatClip = true;
						ACtrlUtil.mButtonHintFlatClipL = 0;
						ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
						ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,
							GaugeColor != 0 ? GaugeColor : ACtrlUtil.LabelFlatColor,
							TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor);
						ACtrlUtil.mButtonHintFlatClip = false;
					} else {
						ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,
							FillColor != 0 ? FillColor : ACtrlUtil.LabelFlatColor,
							TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor);
					}
				}
			}
		}

		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}

	/**
	 * Keeps the sign but grows quadratically, so short drags make fine changes and long drags
	 * coarse ones.
	 */
	private static float SignedSquare(float Val) {
		return (Val < 0) ? -(Val * Val) : Val * Val;
	}

	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		boolean Carried = true;
		if (Ctrl != this) {
			Carried = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		} else {
			// Set on every event so OnDraw highlights the cell being dragged; Up and Cancel clear
			// it to -1.
			mDoc.mDragCmd = Cmd;
			if (Evt == ACtrl.CmdDragEvent.Down) {
				mDocPrv.From(mDoc);
				mDragMoving = false;
			} else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
				mDoc.mDragCmd = -1;
				if (Evt == ACtrl.CmdDragEvent.Cancel) {
					mDoc.From(mDocPrv);
				} else {
					if (Cmd == Cmd_LoAboveVal) {
						// A tap toggles the threshold, but if both would end up disabled the other
						// one is re-enabled, so at least one stays on.
						if (!mDragMoving) {
							mDoc.Cfg_AboveEnb = !mDoc.Cfg_AboveEnb;
							if (!mDoc.Cfg_AboveEnb && !mDoc.Cfg_BelowEnb)
								mDoc.Cfg_BelowEnb = true;
						}
					} else if (Cmd == Cmd_LoBelowVal) {
						if (!mDragMoving) {
							mDoc.Cfg_BelowEnb = !mDoc.Cfg_BelowEnb;
							if (!mDoc.Cfg_BelowEnb && !mDoc.Cfg_AboveEnb)
								mDoc.Cfg_AboveEnb = true;
						}
					} else if (Cmd == Cmd_LoKeepTime) {
						if (!mDragMoving) {
							// A tap cycles 1, 2, 4, 6, 8, 10, 15, 30, 45, 60 and back to 1; other
							// values below 10 jump to 10, and 16..29 become 30.
							int Hld = mDoc.Cfg_KeepTime;
							if (Hld < 10) {
								switch (Hld) {
								default:
									Hld = 10;
									break;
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
								}
							} else if (Hld < 15) {
								Hld = 15;
							} else if (Hld < 60) {
								Hld = 15 + (Hld / 15) * 15;
							} else {
								Hld = 1;
							}
							mDoc.Cfg_KeepTime = Hld;
						}
					} else if (Cmd == Cmd_LoRpt) {
						if (!mDragMoving) {
							// A tap steps the count up and wraps from 10 back to 1; the interval
							// below cycles the same way.
							if (++mDoc.Cfg_Rpt > 10)
								mDoc.Cfg_Rpt = 1;
						}
					} else if (Cmd == Cmd_LoDel) {
						if (!mDragMoving) {
							if (++mDoc.Cfg_Del > 10)
								mDoc.Cfg_Del = 1;
						}
					}
				}
			} else if (Evt == ACtrl.CmdDragEvent.Move) {
				int DeltaX = DragEnd.x - DragBeg.x;
				int DeltaY = DragEnd.y - DragBeg.y;
				if (!mDragMoving) {
					float AbsX = Math.abs(DeltaX);
					float AbsY = Math.abs(DeltaY);
					// Dead zone of 10 UI-scaled units; until a drag leaves it, the event returns
					// false and no value changes.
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
					if (!mDragMoving)
						return false;
				}
				// Right or up counts as positive; Y is negated because screen y grows downward.
				int Len = mDragHorz ? DeltaX : -DeltaY;
				// Drag length relative to half the control width; e.g. width 400 and a 100-unit
				// drag gives 0.5, so SignedSquare(4) adds 16 to a threshold.
				float Amount = Len / (mCtrlRect.width() * 0.5f);
				if (Cmd == Cmd_LoAboveVal) {
					mDoc.Cfg_AboveVal = Math.round(mDocPrv.Cfg_AboveVal + SignedSquare(8.0f * Amount));
					// Thresholds stay within -180..180.
					mDoc.Cfg_AboveVal = Utils.ConstrainI(-180, 180, mDoc.Cfg_AboveVal);
				} else if (Cmd == Cmd_LoBelowVal) {
					mDoc.Cfg_BelowVal = Math.round(mDocPrv.Cfg_BelowVal + SignedSquare(8.0f * Amount));
					mDoc.Cfg_BelowVal = Utils.ConstrainI(-180, 180, mDoc.Cfg_BelowVal);
				} else if (Cmd == Cmd_LoKeepTime) {
					mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
					// Hold time stays within 1..60; repeats and interval below stay within 1..10.
					mDoc.Cfg_KeepTime = Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
				} else if (Cmd == Cmd_LoRpt) {
					mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
					mDoc.Cfg_Rpt = Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
				} else if (Cmd == Cmd_LoDel) {
					mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
					mDoc.Cfg_Del = Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
				}
			}
			// This control's own drag events return false, matching the dead-zone early return.
			Carried = false;
		}

		return Carried;
	}
}
