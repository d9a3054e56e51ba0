/*
 * Shows and edits the settings of a repeat exercise as a grid of cells: two thresholds, a hold
 * time, a repeat count and an interval, plus a progress row and, outside IdexMode, a GO/STOP
 * button. OnDraw first refreshes mRec and mDoc from the device. It then rebuilds display strings
 * only for the values that differ from the copy cached in mDocTxt, and lays the cells out row by
 * row. OnCmdDragEvent snapshots mDoc into mDocPrv on Down and changes the setting on Move or on a
 * tap. It restores the snapshot on Cancel and keeps mDoc.mDragCmd set while a drag lasts, so
 * OnDraw can highlight that cell. OnCommand starts or stops mDoc.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.CharBuffer;

class AFragInfoPu2Exe1 extends AFragInfo {

    /**
     * Command ids carried by the cells' buttons; all are non-negative, which OnDraw relies on
     * because Cmd >= 0 picks a button over a plain label.
     */
    static final int Cmd_LoStrThr   = 40330001;
    static final int Cmd_LoRlxThr   = 40330002;
    static final int Cmd_LoExeHld   = 40330003;
    static final int Cmd_LoRpt      = 40330005;
    static final int Cmd_LoDel      = 40330006;
    static final int Cmd_Start      = 40330007;

    /**
     * Holds mDoc's values as they were at drag Down; Move scales from this fixed start instead of
     * compounding each step, and Cancel copies it back.
     */
    private final Pu2Exe1 mDocPrv;
    /**
     * Holds the values last turned into text; OnDraw compares its fields with mDoc so
     * String.format runs only when a value actually changed.
     */
    private final Pu2Exe1 mDocTxt;

    /**
     * Display strings built from mDocTxt and reused on every draw until their source value
     * changes.
     */
    private String Cfg_StrThrStr;
    private String Cfg_RlxThrStr;
    private String Cfg_KeepTimeStr;
    private String Cfg_RptStr;
    private String Cfg_DelStr;
    private String Now_RptStr;

    /**
     * Unit suffix seen on the previous draw; UnitStrChanged forces both threshold strings to be
     * rebuilt, since they end with the unit.
     */
    private String UnitStr;
    private boolean UnitStrChanged;

    /**
     * One reused buffer for every cell's text; Head, "\r\n" and Body together must fit in 128
     * chars, or put throws BufferOverflowException.
     */
    private final CharBuffer cbDraw;

    Pu2Recx mRec;
    Pu2Exe1 mDoc;

    /**
     * The casts throw ClassCastException unless _Rec is a Pu2Recx and _Doc is a Pu2Exe1.
     */
    AFragInfoPu2Exe1 (MainActivity Activity, final ARecx _Rec, final ADocx _Doc) {
        super(Activity, 40330000);

        mDocPrv = new Pu2Exe1(null, 0);
        mDocTxt = new Pu2Exe1(null, 0);

        Cfg_StrThrStr = "";
        Cfg_RlxThrStr = "";
        Cfg_KeepTimeStr = "";
        Cfg_RptStr = "";
        Cfg_DelStr = "";
        Now_RptStr = "";

        UnitStr = "";

        cbDraw    = CharBuffer.allocate(128);

        mRec = (Pu2Recx)_Rec;
        mDoc = (Pu2Exe1)_Doc;
    }

    @Override void OnCreate (boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        mDocTxt.Invalidate();
    }

    /**
     * Of this control's commands only Cmd_Start acts; any other id from this control is still
     * reported as handled.
     */
    @Override boolean OnCommand (Object Ctrl, int CtrlId) {
        boolean Handled = true;
        if (Ctrl == this) {
            switch (CtrlId) {
            case Cmd_Start: {
                if (!mDoc.IsRunning()) {
                    mDoc.Start(mRec);
                    mDocTxt.Invalidate();
                } else {
                    mDoc.Stop(mRec);
                }
            }
            break;
            }
        } else {
            Handled = super.OnCommand(Ctrl, CtrlId);
        }
        return Handled;
    }

    @Override void OnDraw (
        Canvas c, Paint p,
        final UiSet UiRoot, final UiSet UiDown
    ) {
        // Nothing is drawn while AIdex.mSaving is set.
        if (AIdex.mSaving) return;
        // mRec is refreshed from the device for IDD first and is then passed to mDoc.Update.
        if (!ADocx.IdexMode) {
            MyExecutor mExecutor = mActivity.mExecutor;
            final Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
            mRec.Update(Pux);
            mDoc.Update(mRec, Pux);
        }

        String _UnitStr = mRec.UnitStr();
        if (!_UnitStr.equals(UnitStr)) {
            UnitStr = _UnitStr;
            UnitStrChanged = true;
        } else {
            UnitStrChanged = false;
        }

        // A unit change alone also rebuilds the text, e.g. Cfg_StrThr 30 becomes "30" followed by
        // the new unit.
        if (UnitStrChanged || mDocTxt.Cfg_StrThr != mDoc.Cfg_StrThr) {
            mDocTxt.Cfg_StrThr = mDoc.Cfg_StrThr;
            Cfg_StrThrStr = String.format("%d", mDocTxt.Cfg_StrThr) + UnitStr;
        }

        if (UnitStrChanged || mDocTxt.Cfg_RlxThr != mDoc.Cfg_RlxThr) {
            mDocTxt.Cfg_RlxThr = mDoc.Cfg_RlxThr;
            Cfg_RlxThrStr = String.format("%d", mDocTxt.Cfg_RlxThr) + UnitStr;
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

        // Packs Cfg_Rpt*100 + Now_Rpt so that one compare catches a change in either. For example,
        // 5 and 3 give 503 and show "3 / 5", while Now_Rpt 6 is shown as "5 / 5". The packing
        // stays distinct only while Now_Rpt is below 100.
        if (mDocTxt.Mix_Rpt != mDoc.Cfg_Rpt*100 + mDoc.Now_Rpt) {
            mDocTxt.Mix_Rpt  = mDoc.Cfg_Rpt*100 + mDoc.Now_Rpt;
            Now_RptStr = String.format("%d / %d",
                Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
        }

            // Five rows normally; IdexMode drops the last row, the GO/STOP button.
            final int NumRows = 4 + (ADocx.IdexMode ? 0 : 1);
            final Rect rc = mCtrlRectOut;
            int rw = rc.width(), rh = rc.height();
            int   mw = GetGeneralMargin(), AvlW = (rw - (mw * 2));
            int   mh = GetGeneralMargin(), AvlH = (rh - (mh * 2));

            // Each row gets 90% of an even share, e.g. AvlH 500 over 5 rows gives 90. Button text
            // is capped at a quarter of that height and restored after the loop.
            int RowH = Math.round((AvlH / (float)NumRows) * 0.90f);
            float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
            ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH*(0.25f));

            for (int Row = 0 ; Row < NumRows ; ++Row) {
                int t = rc.top  + mh, b;
                    t += Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
                    b = t + RowH;

                // Columns per row are 2, 1, 2, 1; row 4 falls into the final 1.
                int NumCols = (Row == 0 ? 2 : Row == 1 ? 1 : Row == 2 ? 2 : 1);
                // Two-column cells get 90% of half the width, e.g. AvlW 400 gives 180; single
                // cells span the whole width.
                int ColW = (NumCols == 1) ? AvlW : Math.round((AvlW / (float)NumCols) * 0.90f);
                for (int Col = 0 ; Col < NumCols ; ++Col) {
                    int l = rc.left + mw, r;
                        l += Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
                        r = l + ColW;

                    String Head = null;
                    String Body = null;
                    int Cmd = -1;
                    // Fill used for the cell being dragged and for the running GO/STOP button.
                    int FillColor = 0, AcFillColor = Utils.Lighten(Utils.Lighten(Color.RED));
                    int TextColor = 0;
                    int GaugeColor = 0, GaugeWidth = 0;

                    if (Row == 0) {
                        if (Col == 0) {
                            Head  = "Less than";
                            Body  = Cfg_StrThrStr;
                            Cmd   = Cmd_LoStrThr;
                            FillColor = (mDoc.mDragCmd == Cmd)
                                ? AcFillColor : 0;
                        } else {
                            Head  = "Greater than";
                            Body  = Cfg_RlxThrStr;
                            Cmd   = Cmd_LoRlxThr;
                            FillColor = (mDoc.mDragCmd == Cmd)
                                ? AcFillColor : 0;
                        }
                    } else if (Row == 1) {
                        if (Col == 0) {
                            Head  = "Hold Time";
                            Body  = Cfg_KeepTimeStr;
                            Cmd   = Cmd_LoExeHld;
                            FillColor = (mDoc.mDragCmd == Cmd)
                                ? AcFillColor : 0;
                        }
                    } else if (Row == 2) {
                        if (Col == 0) {
                            Head  = "Repeat";
                            Body  = Cfg_RptStr;
                            Cmd   = Cmd_LoRpt;
                            FillColor = (mDoc.mDragCmd == Cmd)
                                ? AcFillColor : 0;
                        } else {
                            Head  = "Interval";
                            Body  = Cfg_DelStr;
                            Cmd   = Cmd_LoDel;
                            FillColor = (mDoc.mDragCmd == Cmd)
                                ? AcFillColor : 0;
                        }
                    } else if (Row == 3) {
                        // The progress row shows a gauge in steps 1 and 2. In step 1 it fills by
                        // mExeHldOk over Cfg_KeepTime, e.g. ColW 200, 2 of 4 gives 100. In step 2
                        // it fills by the time since mExDelTime over Cfg_Del seconds, e.g. 1000 ms
                        // of 4 s gives 50. Both are clamped to 0..ColW.
                        Head = null; Body = Now_RptStr;
                        FillColor = 0;
                        if (mDoc.mExStep == 1) {
                            GaugeColor = Utils.Lighten(Color.GREEN);
                            GaugeWidth = Utils.ConstrainI(0, ColW,
                                Math.round(ColW * mDoc.mExeHldOk / mDoc.Cfg_KeepTime)
                            );
                        }
                        if (mDoc.mExStep == 2) {
                            GaugeColor = Color.LTGRAY;
                            GaugeWidth = Utils.ConstrainI(0, ColW,
                                ((int)(System.currentTimeMillis() - mDoc.mExDelTime))*ColW/((mDoc.Cfg_Del)*1000)
                            );
                            Body = "Wait...";
                        }
                    } else if (Row == 4) {
                        Head = null; Body = !mDoc.IsRunning() ? "GO" : "STOP";
                        Cmd = Cmd_Start;
                        FillColor = (mDoc.IsRunning())
                            ? AcFillColor : 0;
                    }

                    if (Head == null && Body == null) continue;

                    if (FillColor == Color.LTGRAY) TextColor = Color.GRAY;

                    // Clear, put, then flip, so the drawing calls read exactly this cell's text
                    // from position 0.
                    cbDraw.clear();
                    if (Head != null) { cbDraw.put(Head); if (Body != null) cbDraw.put("\r\n"); }
                    if (Body != null) cbDraw.put(Body);
                    cbDraw.flip();

                    // Command cells are drawn as buttons, shown pressed while UiDown holds this
                    // control and command.
                    if (Cmd >= 0) {
                        ACtrlUtil.CmdButton (c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw,
                            Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.00f : 0.00f,
                            (FillColor != 0) ? FillColor : ACtrlUtil.ButtonFlatColor,
                            ACtrlUtil.ButtonShadowColor,
                            (TextColor != 0) ? TextColor : ACtrlUtil.ButtonTextColor
                        );
                    } else if (GaugeWidth > 0) {
                        // The clip flag limits the label's fill to l + GaugeWidth and is reset at
                        // once so later labels fill fully.
                        ACtrlUtil.mButtonHintFlatClip = true;
                        ACtrlUtil.mButtonHintFlatClipL = 0;
                        ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
                        ACtrlUtil.Label (c, p, l, t, r, b, cbDraw,
                            (GaugeColor != 0) ? GaugeColor : ACtrlUtil.LabelFlatColor,
                            (TextColor != 0) ? TextColor : ACtrlUtil.LabelTextColor
                        );
                        ACtrlUtil.mButtonHintFlatClip = false;
                    } else {
                        ACtrlUtil.Label (c, p, l, t, r, b, cbDraw,
                            (FillColor != 0) ? FillColor : ACtrlUtil.LabelFlatColor,
                            (TextColor != 0) ? TextColor : ACtrlUtil.LabelTextColor
                        );
                    }
                }
            }
            // Puts back the text size cap that was lowered before the loop.
            ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
    }

    /**
     * mDragMoving turns on once a drag passes the threshold; mDragHorz then fixes the axis for the
     * rest of that drag.
     */
    private boolean mDragMoving, mDragHorz;

    @Override boolean OnCmdDragEvent (
        ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd,
        Point DragBeg, Point DragEnd
    ) {
        boolean UiInvalidated = false;
        if (Ctrl != this) {
            UiInvalidated |= super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        } else {
            // Set on every event from this control and cleared on Up or Cancel, so the highlight
            // lasts only while a drag is in progress.
            mDoc.mDragCmd = Cmd;
            if (Evt == ACtrl.CmdDragEvent.Down) {
                mDocPrv.From(mDoc); mDragMoving = false;
            } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
                mDoc.mDragCmd = -1;
                if (Evt == ACtrl.CmdDragEvent.Cancel) {
                    mDoc.From(mDocPrv);
                } else if (Cmd == Cmd_LoExeHld) {
                    if (mDragMoving == false) {
                        int Hld = mDoc.Cfg_KeepTime;
                        if (Hld < 10) {
                            Hld = (Hld == 1) ? 2 : (Hld == 2) ? 4 : (Hld == 4) ? 6 : (Hld == 6) ? 8 : 10;
                        } else if (Hld < 15) {
                            Hld = 15;
                        } else if (Hld < 60) {
                            Hld = (Hld / 15) * 15 + 15;
                        } else {
                            Hld =  1;
                        }
                        mDoc.Cfg_KeepTime = Hld;
                    }
                } else if (Cmd == Cmd_LoRpt) {
                    // A tap adds one repeat and wraps from 10 back to 1.
                    if (mDragMoving == false) {
                        mDoc.Cfg_Rpt += 1;
                        if (mDoc.Cfg_Rpt > 10) mDoc.Cfg_Rpt = 1;
                    }
                } else if (Cmd == Cmd_LoDel) {
                    if (mDragMoving == false) {
                        // A tap adds one second of interval and wraps from 10 back to 1.
                        mDoc.Cfg_Del += 1;
                        if (mDoc.Cfg_Del > 10) mDoc.Cfg_Del = 1;
                    }
                }
            } else if (Evt == ACtrl.CmdDragEvent.Move) {
                int DeltaX = (DragEnd.x - DragBeg.x);
                int DeltaY = (DragEnd.y - DragBeg.y);

                // The axis is chosen by the first move that reaches 10 * mUiScale along its larger
                // delta; moves before that change nothing.
                if (!mDragMoving) {
                    float AbsX = Math.abs(DeltaX);
                    float AbsY = Math.abs(DeltaY);
                    float Allow = (mWindow.mUiScale * 10.0f);
                    if (AbsX >= AbsY) {
                        if (AbsX >= Allow) {
                            mDragMoving = true; mDragHorz = true;
                        }
                    } else {
                        if (AbsY >= Allow) {
                            mDragMoving = true; mDragHorz = false;
                        }
                    }
                    if (!mDragMoving) return UiInvalidated;
                }

                // On a vertical drag, moving up counts as an increase.
                if (!mDragHorz) { DeltaX = -DeltaY; }
                // Dragging half the control's width gives Amount 1.0, e.g. width 600 and DeltaX
                // 150 give 0.5. The new value comes from the Down snapshot and is clamped to its
                // range.
                float Amount = (DeltaX / (mCtrlRect.width() * 0.50f));

                if (Cmd == Cmd_LoStrThr) {
                    mDoc.Cfg_StrThr = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_StrThr, Amount));
                    mDoc.Cfg_StrThr = Utils.ConstrainI(-100, 100, mDoc.Cfg_StrThr);
                } else if (Cmd == Cmd_LoRlxThr) {
                    mDoc.Cfg_RlxThr = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_RlxThr, Amount));
                    mDoc.Cfg_RlxThr = Utils.ConstrainI(-100, 100, mDoc.Cfg_RlxThr);
                } else if (Cmd == Cmd_LoExeHld) {
                    mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
                    mDoc.Cfg_KeepTime = Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
                } else if (Cmd == Cmd_LoRpt) {
                    mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
                    mDoc.Cfg_Rpt = Utils.ConstrainI( 1, 10, mDoc.Cfg_Rpt);
                } else if (Cmd == Cmd_LoDel) {
                    mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
                    mDoc.Cfg_Del = Utils.ConstrainI( 1, 10, mDoc.Cfg_Del);
                }
            }
        }
        return UiInvalidated;
    }
}
