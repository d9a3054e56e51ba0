/*
 * Shows EMG test results as a grid of labels and buttons whose layout depends on the test mode
 * stored in the record. It also lets the user mark the starts of MVIC/RVC measurements and set the
 * RMS threshold. OnCommand stores the current read index in mMvicGoIndices when a measurement
 * button is touched during a run. On the first frame after the run stops, OnDraw averages the RMS
 * over each marked window and stores the result for that mode. OnCmdDragEvent changes the
 * document's RmsThres by dragging the threshold button, or copies in a stored value on a plain
 * tap.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.CharBuffer;
import java.util.Arrays;

class AFragInfoEmgTest extends AFragInfo
{
    /**
     * Record that supplies the samples, the read position and the test mode; it is cast from the
     * generic record passed in, so any other record type fails at construction.
     */
    EmgRecx mRec;
    EmgTest mDoc;

    AFragInfoEmgTest(MainActivity Activity, ARecx rec, ADocx doc)
    {
        super(Activity, 20320000);
        mRec = (EmgRecx)rec;
        mDoc = (EmgTest)doc;
    }

    /**
     * The mode picks the layout and the statistics set: 0, 1 and 2 use m1, m2 and m3, and any
     * other value uses m4. Values of 3 and up are threshold modes that index MvicArray at mode
     * minus 3. A record without the key gives 0.
     */
    int GetEmgMode()
    {
        return mRec.GetXpInt("EmgTestMode", 0);
    }

    @Override
    void OnCreate(boolean FirstCreate)
    {
        super.OnCreate(FirstCreate);
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId)
    {
        // Only commands from this fragment's own cells are handled here, and every such command is
        // reported as consumed, including ones no case matches.
        if (Ctrl == this)
        {
            int EmgTestMode = GetEmgMode();

            switch (CtrlId)
            {
                case Cmd_M11_Tp:
                case Cmd_M12_St1:
                case Cmd_M12_St2:

                    // The three measurement commands are consecutive, so subtracting Cmd_M11_Tp
                    // gives the stage index 0, 1 or 2. The stage start is only recorded while the
                    // test runs.
                    if (mDoc.IsRunning()) mMvicGoIndices[CtrlId - Cmd_M11_Tp] = mRec.Dat_Read;
                    break;

                case Cmd_M22_SdOrRt:

                    if (!mDoc.IsRunning() && EmgTestMode == 1)
                    {
                        if (!(mCtrlParent instanceof AFragEmgAnal))
                        {
                            // Cycles the SD setting through 1 to 5: a value of 5 goes to 6, which
                            // exceeds 5 and wraps to 1. Clearing m2Valid marks the mode-1 results
                            // as stale.
                            if (++mDoc.m2.CfgSd > 5) mDoc.m2.CfgSd = 1;
                            mDoc.m2Valid = false;
                        }
                    }
                    break;
            }

            return true;
        }
        else return super.OnCommand(Ctrl, CtrlId);
    }

    /**
     * Drag state: the command being dragged, or -1 when no drag is active; whether movement passed
     * the start threshold and on which axis; and the threshold value at touch-down, used for
     * Cancel and as the base for scaling.
     */
    private int mDragCmd = -1;
    private boolean mDragHorz, mDragMoving;
    private float mRmsThresOld;

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
    {
        if (Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        else
        {
            mDragCmd = Cmd;

            if (Evt == ACtrl.CmdDragEvent.Down)
            {
                // Every move scales from this saved value, not from the last one, so a long drag
                // does not compound.
                mDragMoving = false; mRmsThresOld = mDoc.RmsThres;
            }
            else
            if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
            {
                mDragCmd = -1;

                if (Evt == ACtrl.CmdDragEvent.Cancel)
                {
                    mDoc.RmsThres = mRmsThresOld;
                }
                else
                {
                    // An Up without any real movement counts as a tap on the threshold button.
                    // Cmd_M42_Mvic3 has the same value as Cmd_M12_St2, so this also checks that
                    // nothing is running.
                    if (Cmd == Cmd_M42_Mvic3 && !AIdex.mRunning && !mDragMoving)
                    {
                        boolean GotThres = false;

                        int EmgTestMode = GetEmgMode();

                        if (EmgTestMode >= 3)
                        {
                            // Mode 3 reads MvicArray[0] and mode 4 reads MvicArray[1]. A stored
                            // value of 0 means no measurement, so the code falls back to the
                            // previous maximum.
                            int iMvicIndex = EmgTestMode - 3;
                            float MvicRvc = mDoc.MvicArray[iMvicIndex];

                            if (MvicRvc != 0)
                            {
                                mDoc.RmsThres = mDoc.MvicArray[iMvicIndex];

                                mDoc.RmsThresPrevSync = false;  // means RmsThres is set manually
                                AToast.Show("Assigned with MVIC/RVC measurement");
                                GotThres = true;
                            }
                        }

                        if (!GotThres)
                        {
                            mDoc.RmsThres = mDoc.RmsThresPrev;
                            AToast.Show("Assigned with previous measurement maximum");
                        }
                    }
                }
            }
            else
            if (Evt == ACtrl.CmdDragEvent.Move)   // change range by horz/vert
            {
                int DeltaX = DragEnd.x - DragBeg.x;
                int DeltaY = DragEnd.y - DragBeg.y;

                if (!mDragMoving)
                {
                    float AbsX = Math.abs(DeltaX);
                    float AbsY = Math.abs(DeltaY);
                    // Movement must reach 10 pixels, scaled by the UI scale, along the dominant
                    // axis before a drag starts. Equal distances count as horizontal. Until then
                    // the event is not consumed.
                    float Allow = 10 * mWindow.mUiScale;

                    if (AbsX >= AbsY)
                    {
                        if (AbsX >= Allow)
                        {
                            mDragMoving = true;
                            mDragHorz = true;
                        }
                    }
                    else
                    {
                        if (AbsY >= Allow)
                        {
                            mDragMoving = true;
                            mDragHorz = false;
                        }
                    }

                    if (!mDragMoving) return false;
                }

                // Dragging up gives a negative Y delta, so it is negated to make upward movement
                // increase the value, the same as dragging right.
                if (!mDragHorz) DeltaX = -DeltaY; // VertInverse

                // The delta is measured against half the control width. For example, a 100 pixel
                // drag on a 400 pixel wide control gives an Amount of 0.5.
                float Amount = DeltaX / (mCtrlRect.width()*0.5f);

                if (Cmd == Cmd_M42_Mvic3)
                {
                    if (!AIdex.mRunning)
                    {
                        mDoc.RmsThresPrevSync = false;
                        // The scaled value is rounded to a whole number and kept at zero or above.
                        mDoc.RmsThres = Math.round(ADocx.ScaleValue(mRmsThresOld, Amount));
                        mDoc.RmsThres = Math.max(0, mDoc.RmsThres);
                    }
                }

                return true;
            }
        }

        return false;
    }

// Drawing...

    static final int Cmd_Base = 20020001;

    /**
     * Several groups below reuse the same values: the M41 and M42 constants equal the M11 and M12
     * ones, and M32_St1 and M32_St2 equal M12_St1 and M12_St2. So the measurement buttons and the
     * threshold button dispatch through the same cases.
     */
    static final int
        Cmd_M11_Mean = Cmd_Base + 100 + 1,
        Cmd_M11_Max = Cmd_Base + 100 + 2,
        Cmd_M11_Min = Cmd_Base + 100 + 3,
        Cmd_M11_Tp = Cmd_Base + 100 + 4,
        Cmd_M12_St1 = Cmd_Base + 100 + 5,
        Cmd_M12_St2 = Cmd_Base + 100 + 6;

    static final int
        Cmd_M21_Ref = Cmd_Base + 200 + 1,
        Cmd_M21_Stm = Cmd_Base + 200 + 2,
        Cmd_M22_Detect = Cmd_Base + 200 + 3,
        Cmd_M22_SdOrRt = Cmd_Base + 200 + 5;

    static final int
        Cmd_M31_Mean = Cmd_Base + 300 + 1,
        Cmd_M31_Max = Cmd_Base + 300 + 2,
        Cmd_M31_Min = Cmd_Base + 300 + 3,
        Cmd_M31_Tp = Cmd_Base + 300 + 4,
        Cmd_M32_St1 = Cmd_Base + 100 + 5,
        Cmd_M32_St2 = Cmd_Base + 100 + 6,
        Cmd_M33_90p = Cmd_Base + 300 + 7,
        Cmd_M33_80p = Cmd_Base + 300 + 8,
        Cmd_M33_70p = Cmd_Base + 300 + 9,
        Cmd_M33_60p = Cmd_Base + 300 + 10,
        Cmd_M33_50p = Cmd_Base + 300 + 11;

    static final int
        Cmd_M41_Mean = Cmd_Base + 100 + 1,
        Cmd_M41_Max = Cmd_Base + 100 + 2,
        Cmd_M41_Min = Cmd_Base + 100 + 3,
        Cmd_M42_Mvic1 = Cmd_Base + 100 + 4,
        Cmd_M42_Mvic2 = Cmd_Base + 100 + 5,
        Cmd_M42_Mvic3 = Cmd_Base + 100 + 6;

    /**
     * Read index at which each of the three measurements was started; 0 means not started, so a
     * touch at read index 0 cannot be told apart from no touch.
     */
    private final int[] mMvicGoIndices = new int[3];
    static final String[] MvicGoButtons = { "1st measurement", "2nd measurement", "3rd measurement" };

    private final AUiValue uRmsThres = new AUiValue();
    private final String[] EndurTags = new String[] { "90%", "80%", "70%", "60%", "50%", "40%", "30%", "20%", "10%", "0%"};
    /**
     * Reused text buffer for each cell. Head, separator and Body together must fit in 128 chars,
     * or put throws a BufferOverflowException.
     */
    private final CharBuffer cbDraw = CharBuffer.allocate(128);

    private boolean WasRunning = false;

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        // Drawing is skipped entirely while saving.
        if (AIdex.mSaving) return;

        boolean NowRunning = mDoc.IsRunning();
        int EmgTestMode = GetEmgMode();
        boolean ThresMode = (EmgTestMode >= 3);

        int IntDps = EmgTest.IntDps(mRec.Dps);
        int IdxMax = Math.max(0, mRec.Dat_Read - 1);

        // Runs once, on the first frame after a run stops. WasRunning is only updated after this
        // block.
        if (WasRunning && !NowRunning)
        {
            if (ThresMode)
            {
                double ValueSum = 0;
                int NumStagesValid = 0;
                for (int iStage=0; iStage<3; iStage++)
                {
                    if (mMvicGoIndices[iStage] != 0)
                    {
                        // Each window skips ForeSecs of samples after the touch, then averages
                        // BodySecs of samples, and both ends are clamped to the last read sample.
                        // For example, at 100 samples per second with a 1 s fore and a 3 s body, a
                        // touch at 500 averages samples 600 to 899.
                        int Start = Math.min(IdxMax, mMvicGoIndices[iStage] + AConfData.mEmgMvicForeSecs*IntDps);
                        int End = Math.min(IdxMax, Start + AConfData.mEmgMvicBodySecs*IntDps);
                        if (End - Start > 0)
                        {
                            double Sum = 0;
                            for (int i=Start; i<End; i++) Sum += mRec.GetOneRms(i);

                            float Avr = (float)(Sum / Math.max(1, End-Start));
                            ValueSum += Avr;
                            NumStagesValid ++;
                        }
                    }
                }

                if (NumStagesValid > 0)
                {
                    // The stored value is the mean of the per-stage means. Stages whose window was
                    // cut to nothing by the end of the data are left out.
                    float Avr = (float)(ValueSum / NumStagesValid);

                    mDoc.MvicArray[EmgTestMode-3] = Avr;
                    AToast.Show("Assigned with " + NumStagesValid + " measurements average: " + String.format("%.1f", Avr));
                }
            }

            // Marks are cleared after every stopped run, in any mode, so the next run starts with
            // "Touch to go".
            Arrays.fill(mMvicGoIndices, 0);
        }

        mDoc.Range_CheckAndCalculate(mRec, EmgTestMode);

        WasRunning = NowRunning;

        // The threshold label text is rebuilt only when Check reports false for the current value,
        // which avoids formatting on every frame.
        if (!uRmsThres.Check(mDoc.RmsThres))
        {
            uRmsThres.Text(String.format("%.1f ㎶", mDoc.RmsThres));
        }

        TS RefTs = mDoc.RefTs();
        float Mvic = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);

        switch (EmgTestMode)
        {
            case 0: mDoc.m1.uiValidate(RefTs, mRec.TotalSeconds(), Mvic); break;
            case 1: mDoc.m2.uiValidate(RefTs, mRec.TotalSeconds(), Mvic); break;
            case 2: mDoc.m3.uiValidate(RefTs, mRec.TotalSeconds(), Mvic); break;
            default: mDoc.m4.uiValidate(RefTs, mRec.TotalSeconds(), Mvic); break;
        }

        Rect rc = mCtrlRectOut;
        int rw = rc.width();
        int rh = rc.height();
        // Mode 2 adds a third row for the endurance percentages; every other mode uses two rows.
        int NumRows = (EmgTestMode==2?3:2), NumCols;   // for Enduration Test M3
        int mw = GetGeneralMargin();
        int AvlW = rw - mw*2;
        int mh = GetGeneralMargin();
        int AvlH = rh - mh*2;
        // Each row gets 90% of an equal share, and the step function places rows in the spare
        // space. For example, 300 pixels over 2 rows gives rows 135 pixels high.
        int RowH = Math.round((float)AvlH/NumRows * 0.90f);
        float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
        // Caps button text at a quarter of the row height. The cap is a shared static, so it is
        // restored after the loop.
        ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);

        for (int Row = 0; Row < NumRows; Row++)
        {
            int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
            int b = t + RowH;

            // how many columns
            switch (EmgTestMode)
            {
                case 0: NumCols = (Row==0? 4: 2); break;
                case 1: NumCols = (Row==0? 2: 2); break;
                case 2: NumCols = (Row==0? 4: Row==1? 2: 5); break;
                default: NumCols = (Row==0? 4: 3); break;
            }

            // Columns get 80% of an equal share of the width, or the full width when there is only
            // one column.
            int ColW = (NumCols==1) ? AvlW : Math.round((float)AvlW/NumCols * 0.80f);

            for (int Col = 0; Col < NumCols; Col++)
            {
                int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
                int r = l + ColW;
                // Stays 0 in every branch, so the default button and label colors are used.
                int FillColor = 0;

                int Cmd = -1;
                String Head = null, Body = null;

                if (EmgTestMode == 1)
                {
                    if (Row==0)
                    {
                        switch (Col)
                        {
                            case 0: Head = "Reference Value"; Body = mDoc.m2.uVarRef.Text(); break;
                            case 1: Head = "Stimulation Time"; Body = mDoc.m2.uVarStmTime.Text(); break;
                        }
                    }
                    else
                    if (Row==1)
                    {
                        switch (Col)
                        {
                            case 0: Head = "Detection Value"; Body = mDoc.m2.uVarDtc.Text(); break;
                            // Inside the analysis screen this cell shows Reaction Time as a plain
                            // label. Elsewhere it is the SD button that OnCommand cycles.
                            case 1: if (!(mCtrlParent instanceof AFragEmgAnal)) {
                                Head = "SD"; Body = mDoc.m2.uCfgSd.Text(); Cmd = Cmd_M22_SdOrRt; break;
                                } else { Head = "Reaction Time"; Body = mDoc.m2.uVarRacTime.Text(); } break;
                        }
                    }
                }
                else
                {
                    EmgTest.M1Class mx; // means x can be 1, 3, or 4

                    if (EmgTestMode==0) mx = mDoc.m1;
                    else
                    {
                        if (EmgTestMode==2) mx = mDoc.m3;
                        else mx = mDoc.m4;
                    }
                            
                    if (Row==0)
                    {
                        switch (Col)
                        {
                            case 0: Head = "Mean"; Body = mx.uVarMean.Text(); break;
                            case 1: Head = "Max"; Body = mx.uVarMax.Text(); break;
                            case 2: Head = "Min"; Body = mx.uVarMin.Text(); break;
                            case 3: Head = "Time\nPoint"; Body = mx.uVarOne.Text(); break;
                        }
                    }
                    else
                    if (Row==1)
                    {
                        switch (EmgTestMode)
                        {
                            case 0: case 2:
                            {
                                // These modes have two columns in this row, so any column other
                                // than 0 shows the second scope time.
                                if (Col==0) { Head = "Scope Time 1"; Body = mx.uRangeX.Text(); }
                                else { Head = "Scope Time 2"; Body = mx.uRangeY.Text(); }
                            }
                            break;

                            default:
                            {
                                if (mDoc.IsRunning())
                                {
                                    Head = MvicGoButtons[Col];
                                    // The status moves from "Evaluating..." to "Complete!" once
                                    // the read index reaches the start plus the fore, body and
                                    // back seconds. For example, a start at 500 with 5 s in total
                                    // at 100 samples per second completes when the last read index
                                    // reaches 1000.
                                    Body = (mMvicGoIndices[Col]==0)? "Touch to go":
                                        (IdxMax < (mMvicGoIndices[Col] + (AConfData.mEmgMvicForeSecs+AConfData.mEmgMvicBodySecs+AConfData.mEmgMvicBackSecs)*IntDps))? "Evaluating...": "Complete!";
                                    // Col 0, 1 and 2 map to Cmd_M11_Tp, Cmd_M12_St1 and
                                    // Cmd_M12_St2, which OnCommand turns back into the stage
                                    // index.
                                    Cmd = Cmd_M11_Tp + Col;
                                }
                                else
                                {
                                    switch (Col)
                                    {
                                        case 0: Head = "Scope Time 1"; Body = mx.uRangeX.Text(); break;
                                        case 1: Head = "Scope Time 2"; Body = mx.uRangeY.Text(); break;
                                        case 2:
                                        {
                                            // Mode 3 labels the threshold MVIC; any higher mode
                                            // labels it RVC.
                                            Head = (EmgTestMode==3) ? "MVIC" : "RVC";
                                            Body = uRmsThres.Text();
                                            Cmd = Cmd_M42_Mvic3;
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    else
                    if (Row==2 && EmgTestMode==2)
                    {
                        // The row has five columns, so only the first five tags, 90% to 50%, are
                        // shown.
                        Head = EndurTags[Col];
                        Body = mDoc.m3.uVarPercents[Col].Text();
                    }
                }

                // Cells without text are skipped. Head and Body are joined with a line break when
                // both are present, and flip readies the buffer for reading.
                if (Head == null && Body == null) continue;
                cbDraw.clear();
                if (Head != null)
                {
                    cbDraw.put(Head);
                    if (Body != null) cbDraw.put("\r\n");
                }
                if (Body != null) cbDraw.put(Body);
                cbDraw.flip();

                // Cells with a command are drawn as pressable buttons, and UiDown decides the
                // pressed look. All other cells are plain labels.
                if (Cmd >= 0)
                {
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw,
                            Ctrl_IsUi(UiDown, this, Cmd, true)?1.0f:0,
                            FillColor!=0? FillColor: ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
                }
                else
                {
                    ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,
                            FillColor!=0? FillColor: ACtrlUtil.LabelFlatColor, ACtrlUtil.LabelTextColor);
                }
            }
        }

        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
    }
}
