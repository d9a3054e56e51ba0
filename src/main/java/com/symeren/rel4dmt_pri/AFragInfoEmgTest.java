/*
 * Shows the result panel of an EMG test as a grid of labels and buttons, and lets the user capture
 * MVIC/RVC stages and tune the RMS threshold. OnDraw runs each frame and chooses the rows, the
 * cells and their texts from the test mode stored in the record. When a run stops, it averages the
 * captured stages into the document's MVIC array. OnCommand and OnCmdDragEvent handle taps and
 * drags on the cells that carry a command id. The drag handler reads and writes mDoc.RmsThres,
 * which OnDraw shows through uRmsThres.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.Arrays;

class AFragInfoEmgTest extends AFragInfo {
    /**
     * Labels for the three capture buttons shown in row 1 while a threshold-mode test runs; the
     * column index picks the label.
     */
    final static String[] MvicGoButtons = new String[]{"1st measurement", "2nd measurement", "3rd measurement"};
    static final int Cmd_Base = 20020000 + 1;
    static final int Cmd_M11_Mean = Cmd_Base + 100;
    static final int Cmd_M11_Max = Cmd_Base + 101;
    static final int Cmd_M11_Min = Cmd_Base + 102;
    static final int Cmd_M11_Tp = Cmd_Base + 103;
    static final int Cmd_M12_St1 = Cmd_Base + 104;
    static final int Cmd_M12_St2 = Cmd_Base + 105;
    static final int Cmd_M21_Ref = Cmd_Base + 200;
    static final int Cmd_M21_Stm = Cmd_Base + 201;
    static final int Cmd_M22_Detect = Cmd_Base + 202;
    static final int Cmd_M22_SdOrRt = Cmd_Base + 204;
    static final int Cmd_M31_Mean = Cmd_Base + 300;
    static final int Cmd_M31_Max = Cmd_Base + 301;
    static final int Cmd_M31_Min = Cmd_Base + 302;
    static final int Cmd_M31_Tp = Cmd_Base + 303;
    static final int Cmd_M32_St1 = Cmd_Base + 104;
    static final int Cmd_M32_St2 = Cmd_Base + 105;
    static final int Cmd_M33_90p = Cmd_Base + 306;
    static final int Cmd_M33_80p = Cmd_Base + 307;
    static final int Cmd_M33_70p = Cmd_Base + 308;
    static final int Cmd_M33_60p = Cmd_Base + 309;
    static final int Cmd_M33_50p = Cmd_Base + 310;
    static final int Cmd_M41_Mean = Cmd_Base + 100;
    static final int Cmd_M41_Max = Cmd_Base + 101;
    static final int Cmd_M41_Min = Cmd_Base + 102;
    /**
     * Mvic1 to Mvic3 must stay consecutive, because OnCommand subtracts Cmd_M42_Mvic1 to get an
     * index into mMvicGoIndices and OnDraw adds the column to it to get the command id.
     */
    static final int Cmd_M42_Mvic1 = Cmd_Base + 103;
    static final int Cmd_M42_Mvic2 = Cmd_Base + 104;
    static final int Cmd_M42_Mvic3 = Cmd_Base + 105;
    EmgRecx mRec;
    EmgTest mDoc;
    /**
     * Sample index at which each capture stage was started, taken from mRec.Dat_Read; 0 means the
     * stage was not started, and OnDraw resets all three to 0 when a run ends.
     */
    private final int[] mMvicGoIndices = new int[3];
    private final AUiValue uRmsThres = new AUiValue();
    /**
     * Row 2 in mode 2 has five columns, so OnDraw only reads the first five tags, 90% to 50%.
     */
    private final String[] EndurTags = new String[]{"90%", "80%", "70%", "60%", "50%", "40%", "30%", "20%", "10%", "0%"};
    /**
     * Reused for every cell's text so drawing does not allocate; a head and body longer than 128
     * chars together would make put throw BufferOverflowException.
     */
    private final CharBuffer cbDraw = CharBuffer.allocate(128);
    /**
     * Command of the drag in progress, or -1 when no drag is active.
     */
    private int mDragCmd = -1;
    /**
     * mDragMoving becomes true once the drag passes the dead zone; mDragHorz records the axis
     * locked at that moment.
     */
    private boolean mDragMoving, mDragHorz;
    /**
     * Threshold at drag start; a move scales from this value, not from the last one, and a cancel
     * restores it.
     */
    private float mRmsThresOld;
    /**
     * Running state from the previous frame, used by OnDraw to catch the running-to-stopped
     * transition once.
     */
    private boolean WasRunning = false;

    AFragInfoEmgTest(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, 20320000);
        mRec = (EmgRecx) _Rec;
        mDoc = (EmgTest) _Doc;
    }

    int GetEmgMode() {
        // Mode 0 selects m1, 1 selects m2, 2 selects m3, and 3 or more select m4 together with
        // threshold mode, where 3 is shown as MVIC and other values as RVC.
        return mRec.GetXpInt("EmgTestMode", 0);
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        boolean Accept = (Ctrl == this);
        if (Accept) {
            int EmgTestMode = GetEmgMode();
            switch (CtrlId) {
                case Cmd_M42_Mvic1:
                case Cmd_M42_Mvic2:
                case Cmd_M42_Mvic3:
                    if (mDoc.IsRunning())
                        mMvicGoIndices[CtrlId - Cmd_M42_Mvic1] = mRec.Dat_Read;
                    break;
                case Cmd_M22_SdOrRt:
                    if (mDoc.IsRunning() == false) {
                        if (EmgTestMode == 1) {
                            if (mCtrlParent instanceof AFragEmgAnal)
                                ;
                            else {
                                // Cycles the SD setting through 1 to 5 and clears m2Valid so the
                                // mode-1 results are computed again; in the analysis parent this
                                // cell shows reaction time and the tap does nothing.
                                if (++mDoc.m2.CfgSd > 5) mDoc.m2.CfgSd = 1;
                                mDoc.m2Valid = false;
                            }
                        }
                    }
                    break;
            }
        } else {
            Accept = super.OnCommand(Ctrl, CtrlId);
        }
        return Accept;
    }

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        boolean Accept = false;
        if (Ctrl != this) {
            Accept = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        } else {
            mDragCmd = Cmd;
            if (Evt == ACtrl.CmdDragEvent.Down) {
                mDragMoving = false;
                {
                    // Snapshot for Move to scale from and for Cancel to restore.
                    mRmsThresOld = mDoc.RmsThres;
                }
            } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
                mDragCmd = -1;
                if (Evt == ACtrl.CmdDragEvent.Cancel)

                {
                    mDoc.RmsThres = mRmsThresOld;
                } else if (Cmd == Cmd_M42_Mvic3) {
                    if (AIdex.mRunning == false && mDragMoving == false) {
                        boolean GotThres = false;
                        int EmgTestMode = GetEmgMode();
                        if (EmgTestMode >= 3) {
                            int iMvicIndex = EmgTestMode - 3;
                            // A stored value of 0 counts as no measurement, so the threshold falls
                            // back to the previous measurement's maximum.
                            if (mDoc.MvicArray[iMvicIndex] != 0) {
                                mDoc.RmsThres = mDoc.MvicArray[iMvicIndex];
                                mDoc.RmsThresPrevSync = false;
                                AToast.Show("Assigned with MVIC/RVC measurement");
                                GotThres = true;
                            }
                        }
                        if (GotThres == false) {
                            mDoc.RmsThres = mDoc.RmsThresPrev;
                            AToast.Show("Assigned with previous measurement maximum");
                        }
                    }
                }
            } else if (Evt == ACtrl.CmdDragEvent.Move) {
                int DeltaX = DragEnd.x - DragBeg.x;
                int DeltaY = DragEnd.y - DragBeg.y;
                if (mDragMoving == false) {
                    // Dead zone of 10 UI-scaled pixels; the larger of the two axis offsets decides
                    // the axis, and ties go to horizontal.
                    float AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY), Allow = mWindow.mUiScale * 10;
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
                    // Moves inside the dead zone are not consumed, so the event can still act as a
                    // tap.
                    if (mDragMoving == false) return false;
                }

                {
                    // On a vertical drag, moving up gives a positive delta, like moving right.
                    if (mDragHorz == false) DeltaX = -DeltaY;
                    // Half the cell width is one unit; for example, 100 px to the right on a 400
                    // px wide cell gives Amount 0.5.
                    float Amount = DeltaX / (mCtrlRect.width() * 0.5f);
                    if (Cmd == Cmd_M42_Mvic3) {
                        if (AIdex.mRunning == false) {
                            mDoc.RmsThresPrevSync = false;
                            mDoc.RmsThres = Math.round(ADocx.ScaleValue(mRmsThresOld, Amount));
                            // Rounds to a whole value and clamps at 0 so a drag can never make the
                            // threshold negative.
                            mDoc.RmsThres = Math.max(0, mDoc.RmsThres);
                        }
                    }
                }

                Accept = true;
            }
        }
        return Accept;
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // Nothing is drawn while saving.
        if (AIdex.mSaving) return;

        boolean NowRunning = mDoc.IsRunning();
        int EmgTestMode = GetEmgMode();
        boolean ThresMode = (EmgTestMode >= 3);
        int IntDps = EmgTest.IntDps(mRec.Dps);
        // Last valid sample index; it is clamped at 0 so an empty record does not give -1.
        int IdxMax = Math.max(0, mRec.Dat_Read - 1);

        // Runs once, on the first frame after a run stops, before WasRunning is updated below.
        if (WasRunning && NowRunning == false) {
            if (ThresMode) {
                double ValueSum = 0;
                int NumStagesValid = 0;
                for (int iStage = 0; iStage < 3; iStage++) {
                    if (mMvicGoIndices[iStage] != 0) {
                        // Each stage skips the lead-in seconds and averages RMS over the body
                        // window, both clamped to the data end. Example: start 1000, 1 lead-in
                        // second, 3 body seconds, IntDps 100 gives samples 1100 to 1399, 300
                        // values.
                        int Start = Math.min(IdxMax, mMvicGoIndices[iStage] + AConfData.mEmgMvicForeSecs * IntDps);
                        int End = Math.min(IdxMax, Start + AConfData.mEmgMvicBodySecs * IntDps);
                        // A stage cut off by the data end, so that Start reaches End, is left out
                        // of the average.
                        if (End - Start > 0) {
                            double Sum = 0;
                            for (int i = Start; i < End; i++) Sum += mRec.GetOneRms(i);
                            float Avr = (float) (Sum / Math.max(1, End - Start));
                            ValueSum += Avr;
                            NumStagesValid++;
                        }
                    }
                }
                if (NumStagesValid > 0) {
                    float Avr = (float) (ValueSum / (NumStagesValid));
                    // Stores the mean of the valid stage averages for this mode; stages that gave
                    // no samples neither count nor lower the result.
                    mDoc.MvicArray[EmgTestMode - 3] = Avr;
                    AToast.Show("Assigned with " + NumStagesValid + " measurements average: " + String.format("%.1f", Avr));
                }
            }
            Arrays.fill(mMvicGoIndices, 0);
        }

        // Recalculated every frame so the ui values below reflect the current data.
        mDoc.Range_CheckAndCalculate(mRec, EmgTestMode);
        WasRunning = NowRunning;


        // Check is assumed to report whether the cached value is unchanged, so the text is only
        // formatted again when the threshold changes.
        if (uRmsThres.Check(mDoc.RmsThres) == false)
            uRmsThres.Text(String.format("%.1f \u33b6", mDoc.RmsThres));

        TS RefTs = mDoc.RefTs();

        float ApplyMvic = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);

        // Modes above 2 all share m4.
        switch (EmgTestMode) {
            case 0:
                mDoc.m1.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic);
                break;
            case 1:
                mDoc.m2.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic);
                break;
            case 2:
                mDoc.m3.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic);
                break;
            default:
                mDoc.m4.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic);
                break;
        }

        Rect rc = mCtrlRectOut;
        int rw = rc.width(), rh = rc.height();
        // Mode 2 adds a third row for the endurance percentages.
        int NumRows = 2 + (EmgTestMode == 2 ? 1 : 0);
        int mw = GetGeneralMargin(), AvlW = rw - mw * 2, mh = GetGeneralMargin(), AvlH = rh - mh * 2;
        float Rate = 0.9f;
        // Each row takes 90% of its share of the height, which leaves a gap between rows.
        int RowH = Math.round(AvlH / (float) NumRows * Rate);
        float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
        // Caps button text at a quarter of the row height; the global is restored at the end of
        // OnDraw so other controls are not affected.
        ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);
        for (int Row = 0; Row < NumRows; Row++) {
            int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false), b = t + RowH, NumCols;
            switch (EmgTestMode) {
                case 0:
                    NumCols = (Row == 0 ? 4 : 2);
                    break;
                case 1:
                    NumCols = (Row == 0 ? 2 : 2);
                    break;
                case 2:
                    // Mode 2 rows have 4, 2 and 5 columns.
                    NumCols = (Row == 0 ? 4 : Row == 1 ? 2 : 5);
                    break;
                default:
                    NumCols = Row == 0 ? 4 : 3;
                    break;
            }
            int ColW;
            if (NumCols == 1) ColW = AvlW;
            else ColW = Math.round(AvlW / (float) NumCols * 0.8f);
            for (int Col = 0; Col < NumCols; Col++) {
                int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false), r = l + ColW;
                // 0 means the default flat color is used below.
                int FillColor = 0;
                Utils.Lighten(Utils.Lighten(0xFFFF0000));
                String Head = null, Body = null;
                // A cell with a command id ≥ 0 is drawn as a pressable button; otherwise it is a
                // plain label.
                int Cmd = -1;
                if (EmgTestMode == 1) {
                    if (Row == 0) {
                        switch (Col) {
                            case 0:
                                Head = "Reference Value";
                                Body = mDoc.m2.uVarRef.Text();
                                break;
                            case 1:
                                Head = "Stimulation Time";
                                Body = mDoc.m2.uVarStmTime.Text();
                                break;
                        }
                    } else if (Row == 1) {
                        switch (Col) {
                            case 0:
                                Head = "Detection Value";
                                Body = mDoc.m2.uVarDtc.Text();
                                break;
                            case 1:
                                // In the analysis parent this cell is a read-only reaction-time
                                // label; elsewhere it becomes the SD button that cycles in
                                // OnCommand.
                                if (mCtrlParent instanceof AFragEmgAnal) {
                                    Head = "Reaction Time";
                                    Body = mDoc.m2.uVarRacTime.Text();
                                    break;
                                }
                                Head = "SD";
                                Body = mDoc.m2.uCfgSd.Text();
                                Cmd = Cmd_M22_SdOrRt;
                                break;
                        }
                    }
                } else {
                    EmgTest.M1Class mx;
                    if (EmgTestMode == 0) mx = mDoc.m1;
                    else if (EmgTestMode == 2) mx = mDoc.m3;
                    else mx = mDoc.m4;
                    if (Row == 0) {
                        switch (Col) {
                            case 0:
                                Head = "Mean";
                                Body = mx.uVarMean.Text();
                                break;
                            case 1:
                                Head = "Max";
                                Body = mx.uVarMax.Text();
                                break;
                            case 2:
                                Head = "Min";
                                Body = mx.uVarMin.Text();
                                break;
                            case 3:
                                Head = "Time\nPoint";
                                Body = mx.uVarOne.Text();
                                break;
                        }
                    } else if (Row == 1) {
                        switch (EmgTestMode) {
                            case 0:
                            case 2:
                                switch (Col) {
                                    case 0:
                                        Head = "Scope Time 1";
                                        Body = mx.uRangeX.Text();
                                        break;
                                    case 1:
                                        Head = "Scope Time 2";
                                        Body = mx.uRangeY.Text();
                                        break;
                                }
                                break;
                            default:
                                if (mDoc.IsRunning()) {
                                    Head = MvicGoButtons[Col];
                                    if (mMvicGoIndices[Col] == 0) {
                                        Body = "Touch to go";
                                    } else {
                                        // A stage reads "Evaluating..." until the data has run
                                        // past its lead-in, body and tail windows together, then
                                        // "Complete!".
                                        if (IdxMax < mMvicGoIndices[Col] + (AConfData.mEmgMvicForeSecs + AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs) * IntDps) {
                                            Body = "Evaluating...";
                                        } else {
                                            Body = "Complete!";
                                        }
                                    }
                                    Cmd = Cmd_M42_Mvic1 + Col;
                                    // Leaves the mode switch, so the scope-time and MVIC/RVC cells
                                    // are hidden while running.
                                    break;
                                }
                                switch (Col) {
                                    case 0:
                                        Head = "Scope Time 1";
                                        Body = mx.uRangeX.Text();
                                        break;
                                    case 1:
                                        Head = "Scope Time 2";
                                        Body = mx.uRangeY.Text();
                                        break;
                                    case 2:
                                        if (EmgTestMode == 3) Head = "MVIC";
                                        else Head = "RVC";
                                        Body = uRmsThres.Text();
                                        // This command gets tap and drag handling in
                                        // OnCmdDragEvent.
                                        Cmd = Cmd_M42_Mvic3;
                                        break;
                                }
                                break;
                        }
                    } else if (Row == 2) {
                        // Only mode 2 has a third row.
                        if (EmgTestMode == 2) {
                            Head = EndurTags[Col];
                            Body = mDoc.m3.uVarPercents[Col].Text();
                        }
                    }
                }
                // Cells with no content, such as the extra columns in mode 1, are left blank.
                if (Head != null || Body != null) {
                    ((Buffer) cbDraw).clear();
                    if (Head != null) {
                        cbDraw.put(Head);
                        // Head and body are split by a line break only when both are present.
                        if (Body != null) cbDraw.put("\r\n");
                    }
                    if (Body != null) cbDraw.put(Body);
                    ((Buffer) cbDraw).flip();
                    if (Cmd >= 0) {
                        // Drawn pressed (1.0) while this command is the one held down in UiDown.
                        ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f
                                , FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor
                                , ACtrlUtil.ButtonShadowColor
                                , ACtrlUtil.ButtonTextColor
                        );
                    } else {
                        ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, FillColor != 0 ? FillColor : ACtrlUtil.LabelFlatColor
                                , ACtrlUtil.LabelTextColor
                        );
                    }
                }
            }
        }

        // Restores the text size cap that was changed above.
        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
    }
}
