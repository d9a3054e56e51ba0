/*
 * Shows and edits the settings of a monitor exercise as a grid of touch buttons, plus a status row
 * with a progress gauge. Each frame, OnDraw refreshes the record from the executor's monitor
 * device and updates the exercise document, then redraws. Labels are reformatted only when a
 * document value differs from the copy last formatted. Touch goes through OnCmdDragEvent: a tap
 * toggles or cycles a setting, and a drag changes it relative to a snapshot taken on Down. The
 * dragged command is kept in mDoc.mDragCmd so that OnDraw can highlight that button.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

//##################################################################################################

class AFragInfoMonExer extends AFragInfo {

    /**
     * Both fields are cast from the constructor arguments, so passing a record or document of
     * another type throws ClassCastException there.
     */
    MonRecx mRec;
    MonExer mDoc;

    /**
     * Snapshot of mDoc taken on drag Down. Move computes new values from it rather than from mDoc,
     * so deltas never accumulate, and Cancel copies it back.
     */
    private final MonExer mDocPrv = new MonExer(null, 0);
    /**
     * Holds the values last turned into the Cfg_*Str strings; OnDraw compares it with mDoc to
     * decide which strings must be rebuilt.
     */
    private final MonExer mDocTxt = new MonExer(null, 0);

//==============================================================================================

    AFragInfoMonExer(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        // The command ids below continue from this value, from +1 to +6.
        super(Activity, 10330000);

        mRec = (MonRecx)_Rec;
        mDoc = (MonExer)_Doc;
    }

//==============================================================================================

    static final int Cmd_LoAboveVal   = 10330001;
    /**
     * These ids are passed to CmdButton when drawing and come back as Cmd in OnCommand and
     * OnCmdDragEvent.
     */
    static final int Cmd_LoBelowVal   = 10330002;
    static final int Cmd_LoKeepTime   = 10330003;
    static final int Cmd_LoRpt        = 10330004;
    static final int Cmd_LoDel        = 10330005;
    static final int Cmd_Start        = 10330006;

    private String Cfg_AboveValStr = "";
    private String Cfg_BelowValStr = "";
    private String Cfg_KeepTimeStr = "";
    private String Cfg_RptStr = "";
    private String Cfg_DelStr = "";
    private String Now_RptStr = "";
    /**
     * Reused for every cell's text. Head, CRLF and Body together must fit in 128 chars, or put
     * throws BufferOverflowException.
     */
    private final CharBuffer cbDraw = CharBuffer.allocate(128);

//==============================================================================================

    @Override void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);

        mDocTxt.Invalidate();
    }

//==============================================================================================

    @Override boolean OnCommand(Object Ctrl, int CtrlId) {
        // Only Cmd_Start sent by this fragment is acted on. Other ids from this fragment still
        // return true without doing anything, and controls other than this one go to the
        // superclass.
        boolean Processed = true;

        if (Ctrl == this) {
            if (CtrlId == Cmd_Start) {
                // Cmd_Start toggles the exercise: it starts when not running and stops otherwise.
                if (!mDoc.IsRunning()) {
                    mDocTxt.Invalidate();//force refresh
                    mDoc.Start(mRec);
                } else
                    mDoc.Stop(mRec);
            }
        } else
            Processed = super.OnCommand(Ctrl, CtrlId);

        return Processed;
    }

//==============================================================================================

    @Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        String Head;
        String Body;
        int FillColor, TextColor, GaugeColor, GaugeWidth;
        int Ctrl_AcFillColor;
        int Cmd;
        int l, t, r, b;
        int RowY;
        int ColW;
        int rw, rh;
        int AvlW, AvlH;
        int Col, NumCols;
        int Row, NumRows;
        float OldMaxTextS;
        int mw, mh;
        Rect rc;

        // Nothing is drawn while AIdex.mSaving is set.
        if (AIdex.mSaving)
            return;

        // Live monitor data is pulled only outside IdexMode; in IdexMode the document values are
        // drawn as they are.
        if (!ADocx.IdexMode) {
            Mon_Dev Mon = mActivity.mExecutor.Mon_FromIdd(IDD);
            mRec.Update(Mon, false, 0);

            mDoc.Update(mRec);
        }

        // The degree sign is appended to the above and below thresholds only; the other settings
        // get units as words.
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

        // Cfg_Rpt*100+Now_Rpt packs both counts into one int, so a change in either rebuilds the
        // string; for example 3 and 2 give 302. The text uses min(), so it reads 3 / 3 even if
        // Now_Rpt has gone past Cfg_Rpt.
        if (mDocTxt.Mix_Rpt != (mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt)) {
            mDocTxt.Mix_Rpt = mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt;
            Now_RptStr = String.format("%d / %d", Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
        }

//=== DRAW =====================================================================================

        NumRows = (ADocx.IdexMode ? 0 : 1) + 4;// start is ui command

        // Cells are laid out inside mCtrlRectOut, less the general margin on each side.
        rc = mCtrlRectOut;
        rw = rc.width();
        rh = rc.height();
        mw = GetGeneralMargin();
        AvlW = rw - mw * 2;
        mh = GetGeneralMargin();
        AvlH = rh - mh * 2;

        // Each row is 90% of an equal share of the height; for example AvlH 500 with 5 rows gives
        // 90.
        RowY = Math.round(AvlH / (float)NumRows * 0.9f);//90%

        // The shared static text size is capped at a quarter of the row height while this panel
        // draws, and restored after the loop.
        OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
        ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowY * 0.25f);//MAGIC

        for (Row = 0; Row < NumRows; Row++) {
            t = rc.top + mh + Utils.StepWithSize(AvlH, RowY, Row, NumRows, false);
            b = t + RowY;

            // Rows 0 and 2 hold two cells and all other rows hold one.
            if      (Row == 0)
                NumCols = 2;
            else if (Row == 1) {
                NumCols = 1;
            }
            else if (Row == 2)
                NumCols = 2;
            else
                NumCols = 1;

            // A two-column cell is 90% of half the width; for example AvlW 400 gives 180.
            if (NumCols == 1)
                ColW = AvlW;
            else
                ColW = Math.round(AvlW / (float)NumCols * 0.9f);//90%

            for (Col = 0; Col < NumCols; Col++) {
                l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
                r = l + ColW;

                Head = null;
                Body = null;
                Cmd = -1;
                FillColor = 0;
                // Highlight fill for the button being dragged, and for STOP while running.
                Ctrl_AcFillColor = Utils.Lighten(Utils.Lighten(0xFFFF0000));
                TextColor = FillColor;
                GaugeColor = FillColor;
                GaugeWidth = 0;

                // Above and Below turn grey when disabled, unless they are being dragged.
                if      (Row == 0) {
                    if      (Col == 0) {
                        Head = "Above";
                        Body = Cfg_AboveValStr;
                        Cmd = Cmd_LoAboveVal;
                        FillColor = (mDoc.mDragCmd == Cmd ? Ctrl_AcFillColor : (mDoc.Cfg_AboveEnb ? 0 : 0xFFCCCCCC));
                    }
                    else {//if (Col == 1) {
                        Head = "Below";
                        Body = Cfg_BelowValStr;
                        Cmd = Cmd_LoBelowVal;
                        FillColor = (mDoc.mDragCmd == Cmd ? Ctrl_AcFillColor : (mDoc.Cfg_BelowEnb ? 0 : 0xFFCCCCCC));
                    }
                }
                else if (Row == 1) {
                    if      (Col == 0) {
                        Head = "Hold Time";
                        Body = Cfg_KeepTimeStr;
                        Cmd = Cmd_LoKeepTime;
                        FillColor = (mDoc.mDragCmd == Cmd ? Ctrl_AcFillColor : 0);
                    }
                }
                else if (Row == 2) {
                    if      (Col == 0) {
                        Head = "Repeat";
                        Body = Cfg_RptStr;
                        Cmd = Cmd_LoRpt;
                        FillColor = (mDoc.mDragCmd == Cmd ? Ctrl_AcFillColor : 0);
                    }
                    else {//if (Col == 1) {
                        Head = "Interval";
                        Body = Cfg_DelStr;
                        Cmd = Cmd_LoDel;
                        FillColor = (mDoc.mDragCmd == Cmd ? Ctrl_AcFillColor : 0);
                    }
                }
                else if (Row == 3) {
                    if      (Col == 0) {
                        Head = null;
                        Body = Now_RptStr;
                        FillColor = 0;

                        // In step 1 the gauge fills as mSecOk approaches Cfg_KeepTime; for example
                        // ColW 200, mSecOk 3 and KeepTime 6 give 100 px. ConstrainI keeps the
                        // width within 0..ColW.
                        if      (mDoc.mExStep == 1) {
                            GaugeColor = Utils.Lighten(0xFF00FF00);
                            GaugeWidth = Utils.ConstrainI(0, ColW, Math.round(ColW * mDoc.mSecOk / mDoc.Cfg_KeepTime));
                        }
                        else if (mDoc.mExStep == 2) {
                            GaugeColor = 0xFFCCCCCC;
                            GaugeWidth = Utils.ConstrainI(0, ColW, (int)(System.currentTimeMillis() - mDoc.mExDelTime) * ColW / (mDoc.Cfg_Del * 1000));
                            Body = "Wait...";
                        }
                    }
                }
                else if (Row == 4) {
                    // This row exists only outside IdexMode, because NumRows adds it only then.
                    Head = null;
                    if (!mDoc.IsRunning())
                        Body = "GO";
                    else
                        Body = "STOP";
                    Cmd = Cmd_Start;
                    FillColor = (mDoc.IsRunning() ? Ctrl_AcFillColor : 0);
                }

                // Cells with neither head nor body are skipped.
                if ((Head != null) || (Body != null)) {
                    // A grey fill marks a disabled threshold, so its text is dimmed to match.
                    if (FillColor == 0xFFCCCCCC)
                        TextColor = 0xFF888888;

                    ((Buffer)cbDraw).clear();

                    // Head and Body share one buffer, separated by CRLF so that they draw on two
                    // lines.
                    if (Head != null) {
                        cbDraw.put(Head);

                        if (Body != null)
                            cbDraw.put("\r\n");
                    }

                    if (Body != null)
                        cbDraw.put(Body);

                    ((Buffer)cbDraw).flip();

                    // Cells with a command are buttons, shown pressed when Ctrl_IsUi reports this
                    // command as down; cells without one are plain labels.
                    if (Cmd >= 0)
                        ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1f : 0f, FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, TextColor != 0 ? TextColor : ACtrlUtil.ButtonTextColor);
                    else
                        if (GaugeWidth > 0) {
                            // The gauge is a label whose flat fill is clipped at l+GaugeWidth. The
                            // clip flag is cleared right after, so later buttons are not clipped.
                            ACtrlUtil.mButtonHintFlatClip = true;
                            ACtrlUtil.mButtonHintFlatClipL = 0;
                            ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
                            ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, GaugeColor != 0 ? GaugeColor : ACtrlUtil.LabelFlatColor, TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor);
                            ACtrlUtil.mButtonHintFlatClip = false;
                        }
                        else
                            ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, FillColor != 0 ? FillColor : ACtrlUtil.LabelFlatColor, TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor);
                }
            }
        }
        // Restores the size saved before the loop, so other panels keep their own limit.
        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
    }

//==============================================================================================

    static private float SignedSquare(float Val) {
        // Squares the value but keeps its sign; -2 gives -4 and 3 gives 9. Small drags thus make
        // fine steps and long drags make large ones.
        if (Val < 0)
            Val = -(Val * Val);
        else
            Val = Val * Val;
        return Val;
    }

//==============================================================================================
    
    private boolean mDragHorz;
    /**
     * False until a Move passes the threshold. Up uses it to tell a tap from a drag, and mDragHorz
     * locks the axis chosen when the threshold was passed.
     */
    private boolean mDragMoving;

    /**
     * Events from other controls go to the superclass. Events for this fragment end by returning
     * false.
     */
    @Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        boolean Processed = true;

//=== DRAG/COMMAND =============================================================================

        if (Ctrl != this) {
            Processed = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
            return Processed;
        }

        // Set on every event for this fragment, and reset to -1 on Up or Cancel.
        mDoc.mDragCmd = Cmd;

        if      (Evt == ACtrl.CmdDragEvent.Down) {
            // Taken once per gesture, so every Move measures from the values at touch-down.
            mDocPrv.From(mDoc);

            mDragMoving = false;
        }
        else if ((Evt == ACtrl.CmdDragEvent.Up) || (Evt == ACtrl.CmdDragEvent.Cancel)) {
            mDoc.mDragCmd = -1;
            
            // Cancel restores the snapshot, undoing both drag changes and nothing else.
            if      (Evt == ACtrl.CmdDragEvent.Cancel)
                mDoc.From(mDocPrv);
            else if (Evt == ACtrl.CmdDragEvent.Up) {
                if      (Cmd == Cmd_LoAboveVal) {
                    if (!mDragMoving) {
                        // A tap toggles the threshold. Disabling the last enabled one re-enables
                        // the other, so one of Above or Below stays enabled.
                        mDoc.Cfg_AboveEnb = !mDoc.Cfg_AboveEnb;
                        if (!mDoc.Cfg_AboveEnb && !mDoc.Cfg_BelowEnb)
                            mDoc.Cfg_BelowEnb = true;
                    }
                }
                else if (Cmd == Cmd_LoBelowVal) {
                    if (!mDragMoving) {
                        mDoc.Cfg_BelowEnb = !mDoc.Cfg_BelowEnb;
                        if (!mDoc.Cfg_BelowEnb && !mDoc.Cfg_AboveEnb)
                            mDoc.Cfg_AboveEnb = true;
                    }
                }
                else if (Cmd == Cmd_LoKeepTime) {
                    if (!mDragMoving) {
                        // A tap cycles the hold time: 1, 2, 4, 6, 8, 10, 15, 30, 45, 60 and back
                        // to 1. Values off that list jump ahead: 3, 5, 7 or 9 go to 10, 11 to 14
                        // go to 15, and 29 goes to 30 because 15+(29/15)*15 = 30.
                        int Hld = mDoc.Cfg_KeepTime;
                        if (Hld < 10) {
                            switch (Hld) {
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
                        } else if (Hld < 15)
                            Hld = 15;
                        else if (Hld < 60)
                            Hld = 15 + (Hld / 15) * 15;
                        else
                            Hld = 1;
                        mDoc.Cfg_KeepTime = Hld;
                    }
                }
                else if (Cmd == Cmd_LoRpt) {
                    if (!mDragMoving) {
                        // A tap counts up from 1 to 10 and wraps back to 1.
                        mDoc.Cfg_Rpt++;
                        if (mDoc.Cfg_Rpt > 10)
                            mDoc.Cfg_Rpt = 1;
                    }
                }
                else if (Cmd == Cmd_LoDel) {
                    if (!mDragMoving) {
                        // Same 1..10 wrap for the interval in seconds.
                        mDoc.Cfg_Del++;
                        if (mDoc.Cfg_Del > 10)
                            mDoc.Cfg_Del = 1;
                    }
                }
            }
        }
        else if  (Evt == ACtrl.CmdDragEvent.Move) {
            // The deltas are measured from the touch-down point, not from the previous Move.
            int DeltaX = DragEnd.x - DragBeg.x;
            int DeltaY = DragEnd.y - DragBeg.y;

            if (!mDragMoving) {
                float AbsX = Math.abs(DeltaX);
                float AbsY = Math.abs(DeltaY);

                // The dead zone grows with the UI scale; it is 10 px at scale 1.
                float Allow = mWindow.mUiScale * 10f;//MAGIC

                if (AbsX >= AbsY) {
                    if (AbsX >= Allow) {
                        mDragMoving = true;
                        mDragHorz = true;
                    }
                }
                else {
                    if (AbsY >= Allow) {
                        mDragMoving = true;
                        mDragHorz = false;
                    }
                }

                // Until the threshold is crossed, the Move is not handled and returns false.
                if (!mDragMoving)
                    return false;
            }

            // On a vertical drag, moving up gives a positive amount, so it raises the value.
            if (!mDragHorz)
                DeltaX = -DeltaY;

            // Half the control width counts as 1.0. For example, width 400 and DeltaX 100 give
            // 0.5; SignedSquare(8*0.5) = 16 adds 16 to the snapshot value, which is then clamped
            // to -180..180.
            float Amount = DeltaX / (mCtrlRect.width() * 0.5f);

            if      (Cmd == Cmd_LoAboveVal) {
                mDoc.Cfg_AboveVal = Math.round(mDocPrv.Cfg_AboveVal + SignedSquare(8 * Amount));//MAGIC
                mDoc.Cfg_AboveVal = Utils.ConstrainI(-180, 180, mDoc.Cfg_AboveVal);
            }
            else if (Cmd == Cmd_LoBelowVal) {
                mDoc.Cfg_BelowVal = Math.round(mDocPrv.Cfg_BelowVal + SignedSquare(8 * Amount));//MAGIC
                mDoc.Cfg_BelowVal = Utils.ConstrainI(-180, 180, mDoc.Cfg_BelowVal);
            }
            else if (Cmd == Cmd_LoKeepTime) {
                // The scaled value is clamped to 1..60, the same range the tap cycle uses.
                mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
                mDoc.Cfg_KeepTime = Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
            }
            else if (Cmd == Cmd_LoRpt) {
                // The repeat count is clamped to the same 1..10 range as the tap cycle.
                mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
                mDoc.Cfg_Rpt = Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
            }
            else if (Cmd == Cmd_LoDel) {
                mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
                mDoc.Cfg_Del = Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
            }
        }

//==============================================================================================
        
        return false;
    }
}
