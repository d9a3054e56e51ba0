/*
 * Shows an EMG test's results as a grid of labels and buttons whose layout depends on the record's
 * test mode, and lets the user drive the test from that grid. OnDraw recomputes the document's
 * values every frame, picks the block of results for the mode, and builds each cell's head and
 * body text in one shared buffer. Cells that carry a command are drawn as buttons. OnCommand
 * records the read index when each of three go buttons is pressed during a run, and OnDraw
 * averages the RMS around those indices once the run stops. OnCmdDragEvent lets a tap or drag on
 * the threshold button reset or scale the document's RMS threshold.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.Arrays;

class AFragInfoEmgTest extends AFragInfo {
    /**
     * Of these command ids, the code below acts only on Cmd_M22_SdOrRt and the three Cmd_M42_Mvic
     * ids.
     */
    static final int Cmd_Base = 20020001;
    static final int Cmd_M11_Mean = 20020101;
    static final int Cmd_M11_Max = 20020102;
    static final int Cmd_M11_Min = 20020103;
    static final int Cmd_M11_Tp = 20020104;
    static final int Cmd_M12_St1 = 20020105;
    static final int Cmd_M12_St2 = 20020106;

    static final int Cmd_M21_Ref = 20020201;
    static final int Cmd_M21_Stm = 20020202;
    static final int Cmd_M22_Detect = 20020203;
    static final int Cmd_M22_SdOrRt = 20020205;

    static final int Cmd_M31_Mean = 20020301;
    static final int Cmd_M31_Max = 20020302;
    static final int Cmd_M31_Min = 20020303;
    static final int Cmd_M31_Tp = 20020304;
    static final int Cmd_M32_St1 = 20020105;
    static final int Cmd_M32_St2 = 20020106;
    static final int Cmd_M33_90p = 20020307;
    static final int Cmd_M33_80p = 20020308;
    static final int Cmd_M33_70p = 20020309;
    static final int Cmd_M33_60p = 20020310;
    static final int Cmd_M33_50p = 20020311;

    static final int Cmd_M41_Mean = 20020101;
    static final int Cmd_M41_Max = 20020102;
    static final int Cmd_M41_Min = 20020103;
    /**
     * Cmd_M42_Mvic1 to Mvic3 are consecutive, so subtracting Mvic1 gives go slot 0 to 2, and Mvic1
     * + Col gives the command for a column.
     */
    static final int Cmd_M42_Mvic1 = 20020104;
    static final int Cmd_M42_Mvic2 = 20020105;
    static final int Cmd_M42_Mvic3 = 20020106;


    /**
     * Holds the read index (mRec.Dat_Read) captured when each go button is pressed during a run. 0
     * means not pressed, so a press at read index 0 reads as unpressed.
     */
    private final int[] mMvicGoIndices = new int[3];


    //最后一个Cmd
    private int mDragCmd =-1;
    //拖动开始时的阈值
    private float mRmsThresOld;
    /**
     * Set once a drag passes the movement threshold. mDragHorz then fixes the axis for the rest of
     * that drag.
     */
    private boolean mDragMoving;
    private boolean mDragHorz;

    /**
     * Cached threshold text, which OnDraw reformats only when Check on the current threshold
     * returns false.
     */
    final private AUiValue uRmsThres = new AUiValue();


    /**
     * Tags for the endurance row. Only the first five are drawn, because that row has five
     * columns.
     */
    final private String[] EndurTags = new String[]{
        "90%", "80%", "70%", "60%", "50%", "40%", "30%", "20%", "10%", "0%"
    };

    /**
     * Heads for the three go buttons shown while running in threshold modes, indexed by column.
     */
    final static String[] MvicGoButtons = new String[]{
            "1st measurement", "2nd measurement", "3rd measurement"
    };


    /**
     * One buffer is reused for every cell's text. A head plus body longer than 128 chars makes put
     * throw BufferOverflowException.
     */
    private final CharBuffer cbDraw = CharBuffer.allocate(128);

    /**
     * Running state from the previous draw, so OnDraw can detect the frame on which a run stops.
     */
    private boolean WasRunning = false;

    EmgRecx mRec;
    EmgTest mDoc;

    /**
     * Casts the record and document to the EMG types; other types throw ClassCastException.
     */
    AFragInfoEmgTest(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, 20320000);
        mRec = (EmgRecx) _Rec;
        mDoc = (EmgTest) _Doc;
    }

    /**
     * Reads the mode from the record's extra ints, with 0 when it is absent. Modes 0 and 2 show
     * statistics, 1 the onset view, and 3 and above the MVIC/RVC threshold views.
     */
    int GetEmgMode(){
        return mRec.GetXpInt("EmgTestMode",0);
    }


    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);

    }

    /**
     * Every command from this fragment is consumed (returns true), even when no case matches;
     * commands from other controls go to the base class.
     */
    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        if(Ctrl==this){
            int EmgTestMode = GetEmgMode();

            switch(CtrlId){
                case Cmd_M42_Mvic1:
                case Cmd_M42_Mvic2:
                case Cmd_M42_Mvic3:
                    // Acts only during a run and stores the current read index in the button's
                    // slot, e.g. Cmd_M42_Mvic2 goes to slot 1. Pressing the button again
                    // overwrites the slot.
                    if (mDoc.IsRunning()) mMvicGoIndices[CtrlId-Cmd_M42_Mvic1] = mRec.Dat_Read;
                    break;
                case Cmd_M22_SdOrRt: {
                    // SD cycles only when stopped, in onset mode, and outside AFragEmgAnal,
                    // because there that cell shows reaction time instead.
                    if (!mDoc.IsRunning()
                            && EmgTestMode==1 && !(mCtrlParent instanceof AFragEmgAnal)
                            ) {
                        mDoc.m2.CfgSd++;
                        // Wraps 5 to 1, so SD runs 1..5. Clearing m2Valid marks the onset results
                        // as not valid.
                        if (mDoc.m2.CfgSd > 5) mDoc.m2.CfgSd = 1;
                        mDoc.m2Valid = false;
                    }
                }break;
            }

            return  true;
        }

        return super.OnCommand(Ctrl,CtrlId);
    }

    /**
     * Handles drags on this fragment's cells, but only the threshold button (Cmd_M42_Mvic3)
     * changes any state. Returns true only for a Move once the drag has begun moving.
     */
    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {

        if(Ctrl!=this){
            return super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd);
        }

        mDragCmd = Cmd;

        if (Evt==ACtrl.CmdDragEvent.Down) {
            mDragMoving=false;
            // The snapshot lets a cancel restore the threshold, and lets each Move scale from the
            // start value instead of compounding.
            mRmsThresOld = mDoc.RmsThres;
            return false;
        }

        if(Evt==ACtrl.CmdDragEvent.Up || Evt==ACtrl.CmdDragEvent.Cancel) {
            mDragCmd =-1;

            if(Evt==ACtrl.CmdDragEvent.Cancel) {
                //很遗憾取消了
                mDoc.RmsThres = mRmsThresOld;
                return false;
            }


            // A release without movement on the threshold button, while not running, acts as a
            // tap. It takes this mode's stored MVIC/RVC average if that is nonzero, and otherwise
            // RmsThresPrev.
            if(Cmd==Cmd_M42_Mvic3 && !AIdex.mRunning && !mDragMoving){
                boolean GotThres=false;

                int EmgTestMode = GetEmgMode();
                if(EmgTestMode>=3) {
                    // Mode 3 reads MvicArray[0] and mode 4 reads MvicArray[1].
                    int iMvicIndex = EmgTestMode - 3;
                    if(mDoc.MvicArray[iMvicIndex]!=0){
                        //更新
                        mDoc.RmsThres = mDoc.MvicArray[iMvicIndex];
                        mDoc.RmsThresPrevSync=false;
                        AToast.Show("Assigned with MVIC/RVC measurement");
                        GotThres=true;
                    }
                }
                if(!GotThres){
                    mDoc.RmsThres = mDoc.RmsThresPrev;
                    AToast.Show("Assigned with previous measurement maximum");
                }

            }

            return false;
        }

        if(Evt==ACtrl.CmdDragEvent.Move){
            final int DeltaX = DragEnd.x - DragBeg.x;
            final int DeltaY = DragEnd.y - DragBeg.y;

            // A drag starts only after it moves at least 10 scaled pixels along its dominant axis.
            // E.g. with mUiScale 2, Allow is 20, so a move of (15, 5) is ignored while (25, 5)
            // starts a horizontal drag.
            if(!mDragMoving){
                float AbsX = Math.abs(DeltaX);
                float AbsY = Math.abs(DeltaY);
                float Allow = mWindow.mUiScale * 10.f;

                if(AbsX>=AbsY){
                    if(AbsX>=Allow){
                        mDragMoving=true;
                        mDragHorz = true;
                    }
                } else
                {
                    if(AbsY>=Allow){
                        mDragMoving=true;
                        mDragHorz = false;
                    }
                }

                if(!mDragMoving) return false;
            }

            int Delta;
            if(mDragHorz) Delta = DeltaX;
            else Delta = -DeltaY;

            // Distance is measured in half control widths and always from DragBeg: with width 400,
            // a 100px drag gives Amount 0.5, which is applied to the snapshot.
            final float Amount = (Delta/(mCtrlRect.width()*0.5f));

            if(Cmd==Cmd_M42_Mvic3 && !AIdex.mRunning){
                mDoc.RmsThresPrevSync=false;
                // The result is rounded to a whole value and kept nonnegative, and
                // RmsThresPrevSync is cleared as on the tap path.
                mDoc.RmsThres = Math.round(ADocx.ScaleValue(mRmsThresOld, Amount));
                mDoc.RmsThres = Math.max(0.f,mDoc.RmsThres);
            }

            return true;
        }

        return false;
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
        // The whole draw is skipped while AIdex.mSaving is set.
        if(AIdex.mSaving) return;

        boolean NowRunning = mDoc.IsRunning();

        int EmgTestMode = GetEmgMode();
        boolean ThresMode = EmgTestMode>=3;

        int IntDps = EmgTest.IntDps(mRec.Dps);
        int IdxMax = Math.max(0,mRec.Dat_Read-1);

        // On the first frame after a run stops, threshold modes average each pressed slot. Start
        // skips mEmgMvicForeSecs, End adds mEmgMvicBodySecs, and both are clamped to the last read
        // index. E.g. index 1000, IntDps 100, Fore 1 and Body 3 give samples 1100..1399; with
        // Dat_Read 1200, IdxMax is 1199 and the window becomes 1100..1198.
        if(WasRunning && !NowRunning ){
            if(ThresMode){
                double ValueSum =0.0;
                int NumStagesValid =0;
                for (int iStage = 0; iStage<3;iStage++){
                    if(mMvicGoIndices[iStage]!=0){
                        int Start = Math.min(IdxMax, mMvicGoIndices[iStage]+(AConfData.mEmgMvicForeSecs * IntDps));
                        int End = Math.min(IdxMax,Start + (AConfData.mEmgMvicBodySecs* IntDps));

                        // A window clamped to nothing, when the go index is too close to the end,
                        // is skipped, so it neither counts nor pulls the average down.
                        if (End-Start>0){
                            double Sum =0.f;
                            for(int i=Start;i<End;i++) Sum += mRec.GetOneRms(i);

                            float Avr =(float)( Sum / Math.max(1,(End-Start)));

                            ValueSum +=Avr;
                            NumStagesValid++;
                        }
                    }
                }

                // The stored value is the mean of the slot averages, with each slot weighted
                // equally whatever its sample count.
                if(NumStagesValid>0){
                    float Avr = (float)(ValueSum / NumStagesValid);
                    mDoc.MvicArray[EmgTestMode-3] = Avr;
                    AToast.Show("Assigned with " + NumStagesValid + " measurements average: "+String.format("%.1f",Avr));
                }
            }


            // Slots are cleared on every stop in any mode, so the next run starts with every
            // button at "Touch to go".
            Arrays.fill(mMvicGoIndices,0);
        }


        mDoc.Range_CheckAndCalculate(mRec, EmgTestMode);


        // Updated only after the stop check above, so each stop is handled once.
        WasRunning = NowRunning;

        if(!uRmsThres.Check(mDoc.RmsThres)){
            uRmsThres.Text(
                    String.format("%.1f \u33b6", mDoc.RmsThres)
            );
        }

        TS RefTs = mDoc.RefTs();
        float ApplyMvic = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);

        // Mode 0 uses m1, 1 uses m2, 2 uses m3, and any other value uses m4, the same mapping the
        // cell code below uses.
        switch (EmgTestMode){
            case 0:
                mDoc.m1.uiValidate(RefTs,mRec.TotalSeconds(),ApplyMvic);
                break;
            case 2:
                mDoc.m3.uiValidate(RefTs,mRec.TotalSeconds(),ApplyMvic);
                break;
            case 1:
                mDoc.m2.uiValidate(RefTs,mRec.TotalSeconds(),ApplyMvic);
                break;
            default:
                mDoc.m4.uiValidate(RefTs,mRec.TotalSeconds(),ApplyMvic);
                break;
        }

        final Rect rc = mCtrlRectOut;
        final int rw = rc.width();
        final int rh = rc.height();

        // Two rows, plus the endurance percent row in mode 2.
        final int NumRows = 2 + ((EmgTestMode==2)?1:0);
        final int mw = GetGeneralMargin();
        final int AvlW =rw - mw * 2;
        final int mh = GetGeneralMargin();
        final int AvlH =rh - mh * 2;

        // Each row takes 90% of its equal share, e.g. AvlH 300 with 2 rows gives 135. StepWithSize
        // supplies each row's offset.
        final int RowH = Math.round(AvlH / (float)NumRows * 0.9f);
        // The static button text cap is lowered to a quarter of the row height for this draw and
        // restored at the end, because other controls share it.
        final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize; ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize,RowH *0.25f);

        for(int Row=0;Row<NumRows;Row++) {
            int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
            int b = t + RowH;

            // Modes 3 and above have 4 then 3 columns, mode 0 has 4 then 2, mode 2 has 4, 2, then
            // 5 percent cells, and mode 1 has 2 and 2.
            int NumCols;
            switch (EmgTestMode){
                default:
                case 3:

                case 4:
                    if (Row==0) NumCols =4; else NumCols = 3;
                    break;
                case 0:
                    if(Row==0) NumCols = 4; else NumCols = 2;
                    break;
                case 2:
                    if(Row==0) NumCols = 4; else
                    if(Row==1) NumCols = 2; else
                    NumCols = 5;
                    break;
                case 1:
                    if(Row==0) NumCols = 2; else
                        NumCols = 2;
                    break;
            }


            final int ColW;
            // Each cell takes 80% of its share, e.g. AvlW 1000 with 4 columns gives 200.
            if(NumCols==1)
                ColW = AvlW;
            else
                ColW = Math.round(AvlW / (float)NumCols*0.8f);


            for(int Col=0;Col<NumCols ;Col++) {
                int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
                int r = l+ColW;

                final int FillColor= 0;
                Utils.Lighten(Utils.Lighten(0xFFFF0000));

                // Cmd stays -1 for plain labels; any cell that is given a command is drawn as a
                // button.
                int Cmd = -1;
                String Head=null;
                String Body = null;

                if(EmgTestMode==1){
                    //onset

                    if(Row==0){
                        switch (Col){
                            case 0:
                                Head = "Reference Value";
                                Body = mDoc.m2.uVarRef.Text();
                                break;
                            case 1:
                                Head = "Stimulation Time";
                                Body = mDoc.m2.uVarStmTime.Text();
                                break;
                        }
                    }else if(Row==1){
                        switch (Col){
                            case 0:
                                Head = "Detection Value";
                                Body = mDoc.m2.uVarDtc.Text();
                                break;
                            case 1:
                                // Inside AFragEmgAnal this cell shows reaction time as a label;
                                // elsewhere it is the SD button that OnCommand handles.
                                if(mCtrlParent instanceof AFragEmgAnal){
                                    Head="Reaction Time";
                                    Body = mDoc.m2.uVarRacTime.Text();

                                } else {
                                    Head = "SD";
                                    Body = mDoc.m2.uCfgSd.Text();
                                    Cmd = Cmd_M22_SdOrRt;
                                }

                                break;
                        }
                    }
                }else {

                    //common
                    EmgTest.M1Class mx;

                    if (EmgTestMode == 0) {
                        mx = mDoc.m1;
                    } else if (EmgTestMode == 2) {
                        mx = mDoc.m3;
                    } else {
                        mx = mDoc.m4;
                    }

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
                                // While running, threshold modes replace row 1 with three go
                                // buttons. A button reads "Evaluating..." until IdxMax reaches go
                                // + (Fore + Body + Back) * IntDps; e.g. go 1000, IntDps 100 and
                                // 1+3+1 secs show "Complete!" from IdxMax 1500.
                                if (mDoc.IsRunning()) {
                                        Head = MvicGoButtons[Col];

                                        if(mMvicGoIndices[Col]==0) {
                                            Body = "Touch to go";
                                        } else{
                                            if(IdxMax<(mMvicGoIndices[Col] + ( AConfData.mEmgMvicForeSecs + AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs )*IntDps))
                                                Body = "Evaluating...";
                                            else
                                                Body = "Complete!";
                                        }

                                        Cmd = Cmd_M42_Mvic1 + Col;
                                } else{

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

                                            // Mode 3 is labelled MVIC and higher modes RVC. This
                                            // button shows the cached threshold text and is the
                                            // target of the tap and drag handling.
                                            if (EmgTestMode == 3)
                                                Head = "MVIC";
                                            else
                                                Head = "RVC";

                                            Body = uRmsThres.Text();

                                            Cmd = Cmd_M42_Mvic3;
                                            break;
                                    }
                                }
                        }
                    } else if (Row == 2) {

                        // Only mode 2 has a third row, and its five cells pair EndurTags with
                        // m3.uVarPercents by column.
                        if (EmgTestMode == 2) {
                            Head = EndurTags[Col];
                            Body = mDoc.m3.uVarPercents[Col].Text();

                        }
                    }
                }

                // Cells with neither head nor body are not drawn.
                if(Head==null && Body==null) continue;

                ((Buffer) cbDraw).clear();
                // Head and body are joined by CRLF only when both exist. The flip then sets the
                // limit so the draw calls read just this text.
                if(Head!=null){
                    cbDraw.put(Head);
                    if(Body!=null) cbDraw.put("\r\n");
                }
                if(Body !=null) cbDraw.put(Body);
                ((Buffer) cbDraw).flip();

                // The pressed look is used when Ctrl_IsUi reports this command as the touched
                // control. FillColor is 0, so the default colors apply.
                if(Cmd>=0){
                    ACtrlUtil.CmdButton(c,p,UiRoot,this,Cmd,l, t, r,b,cbDraw,
                            Ctrl_IsUi(UiDown,this,Cmd,true)?1.f:0.f,
                            FillColor!=0?FillColor:ACtrlUtil.ButtonFlatColor,ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor);
                }else{
                    ACtrlUtil.Label(c,p,l, t, r,b,cbDraw,FillColor!=0?FillColor:ACtrlUtil.LabelFlatColor,ACtrlUtil.LabelTextColor);
                }
            }
        }



        // Restores the shared text cap lowered before the rows were drawn.
        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
    }

}
