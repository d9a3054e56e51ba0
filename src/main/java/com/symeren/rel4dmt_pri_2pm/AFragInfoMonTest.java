/*
 * Draws a grid of labelled cells for a monitoring test screen and handles that grid's button
 * presses, recomputing range statistics on every draw. OnDraw uses a test-result layout unless
 * this object is also an AInfoMonAnal, in which case it uses an analysis layout. Both layouts fill
 * a value holder on the document, then step through rows and columns and draw each cell as a
 * label, or as a button when the cell carries a command id. OnCommand handles those ids when the
 * control passed in is this fragment and passes every other control to the base class.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoMonTest extends AFragInfo
{
	final static int Cmd_Base=10020001;
	final static int Cmd_Axis=Cmd_Base,Cmd_Aln=Cmd_Base+1,Cmd_Start=Cmd_Base+11,Cmd_RangeViewMode=Cmd_Base+12;
	private final static String[] RangeViewModeTexts=AFragInfoPu2Test.RangeViewModeTexts;
	private final String PointViewModeText="Time Point";
    /**
     * Scratch buffer reused for each cell's text; head, separator and body must fit in 128 chars
     * or put throws BufferOverflowException.
     */
    private final CharBuffer cbDraw=CharBuffer.allocate(128);
    MonRecx mRec;  MonTest mDoc;
    AFragInfoMonTest(MainActivity Activity, ARecx _Rec, ADocx _Doc)
    {
        super(Activity,10320000);
        mRec=(MonRecx)_Rec; mDoc=(MonTest)_Doc;
    }

    @Override
    void OnCreate(boolean FirstCreate)
    {
    	 super.OnCreate(FirstCreate);
    }
    @Override
    boolean OnCommand(Object Ctrl,int CtrlId)
    {
        boolean Handled = true;
        if (Ctrl == this) {
            switch (CtrlId) {
                case Cmd_Aln:
                    mRec.Ia2_Align(mRec.SenOri[0]);
                    // A non-negative setting names a second channel in the shared mMonRecs table
                    // that is aligned as well; the default of -1 skips it.
                    int Ch2 = mRec.GetXpInt("TestMonInclChnl", -1);
                    if (Ch2 >= 0) {
                        MonRecx that = AViewIdex.This.mMonRecs[Ch2];
                        that.Ia2_Align(that.SenOri[0]);
                    }
                    AToast.Show("Two sensor directions are now aligned");
                    break;
                case Cmd_Start:
                    // One button serves both actions: it starts the document when idle and stops
                    // it when running.
                    if (!mDoc.IsRunning()) {
                    	mDoc.Start(mRec);
                    }else {
                    	mDoc.Stop(mRec);
					}
                    break;
                case Cmd_RangeViewMode:
                	// Wraps round, so with N mode texts the mode after N-1 is 0.
                	mDoc.RangeViewMode=(mDoc.RangeViewMode+1)%RangeViewModeTexts.length;
                    break;
                default:
                    break;
            }
        }
        else
        {
            Handled = super.OnCommand(Ctrl,CtrlId);
        }
        return Handled;
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        // Nothing is drawn while mSaving is set.
        if(!AIdex.mSaving)
        {

        boolean bTestResult=(this instanceof AInfoMonAnal)?false:true;
        TS RefTs=mDoc.RefTs();
        Rect rc = mCtrlRectOut; int rw = rc.width(), rh = rc.height();
        // Row 2, shown only when IdexMode is off, matches neither row branch below, so it is left
        // blank.
        int NumRows=2+(ADocx.IdexMode?0:1);
        // RowH is 90% of an even share of the height, e.g. AvlH 300 over 3 rows gives
        // round(100*0.9)=90.
        int mw = GetGeneralMargin(), AvlW = rw - mw * 2, mh = GetGeneralMargin(), AvlH = rh - mh * 2, l, t, r, b, RowH = Math.round(AvlH / (float) NumRows * 0.9f), ColW, NumCols;
        // Button text is capped at a quarter of the row height for this draw; the old cap is
        // restored at the end.
        float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize; ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * .25f);

        MonTest.MonRangeValues RangeValues=null; AUiValue[] uRefs1=null,uRefs2=null;
        if(bTestResult){
        mDoc.CalcAnalysisRangeStats(mRec,mDoc.mTestValues); RangeValues=mDoc.mTestValues;
        // Stat type 3 feeds the single row-0 value picked by AxisSel, and stat type 0 feeds the
        // four per-axis values in row 1.
        uRefs1=RangeValues.UiValidateAndGetValues(3, RefTs,mRec.TotalSeconds());
        uRefs2=RangeValues.UiValidateAndGetValues(0, RefTs, mRec.TotalSeconds());
        }
        else {
        mDoc.CalcAnalysisRangeStats(mRec, mDoc.mAnalValues);
        RangeValues=mDoc.mAnalValues;
        // The analysis layout needs only one value set, chosen by mapping the current view mode to
        // a stat type.
        int RangeStatType=RangeValues.UiConvertRangeStatType(mDoc.RangeViewMode);
        uRefs1=RangeValues.UiValidateAndGetValues(RangeStatType, RefTs,mRec.TotalSeconds());
        uRefs2=null;
        }
        for (int Row = 0; Row < NumRows; Row++)
        {
            t = rc.top + mh + Utils.StepWithSize(AvlH,RowH,Row,NumRows,false);
            b = t + RowH;
            if(bTestResult)
            	NumCols = Row==0?4:4; 
            else  
                NumCols = Row==0?4:3;
            ColW = NumCols == 1 ? AvlW : Math.round(AvlW / (float) NumCols * 0.9f);
            for (int Col = 0; Col < NumCols; Col++)
            {
                l = rc.left + mw + Utils.StepWithSize(AvlW,ColW,Col,NumCols,false);
                r = l + ColW;
                int FillColor=0,Cmd=-1;
                String Head=null,Body=null;
                if(bTestResult)
				{
					if(Row==0)
						switch(Col){
						case 0:
							// first cell spans the first three columns
							r = rc.left + mw + Utils.StepWithSize(AvlW,ColW,3-1,NumCols,false) + ColW;
							// Columns 1 and 2 match no case in this row, so they stay empty and
							// leave their space to this widened cell.
							switch(mDoc.AxisSel){
							case 0:Head="X\nAngle";break;
							case 1:Head="Y\nAngle";break;
							case 2:Head="Z\nAngle";break;
							case 3:Head="Relative\nAngle";break;
							case 4:Head="All\nAngles";break;
							} 
							Body=uRefs1[mDoc.AxisSel].Text(); break;
						case 3:
							Head="Align"; Cmd=Cmd_Aln; break;
						}
					else if(Row==1){
						switch(Col){
						case 0:Head="X\nAngle";break;
						case 1:Head="Y\nAngle";break;
						case 2:Head="Z\nAngle";break;
						case 3:Head="Relative\nAngle";break;
						}Body=uRefs2[Col].Text();
					}
				}else
				{
					if(Row==0){
						switch(Col){
						case 0:Head="X\nAngle";break;
						case 1:Head="Y\nAngle";break;
						case 2:Head="Z\nAngle";break;
						case 3:Head="Relative\nAngle";break;
						} Body=uRefs1[Col].Text();
					}
					else if(Row==1){
						switch(Col){
						case 0: Head="Scope Time 1";Body=RangeValues.uRangeX.Text(); break;
						case 1: Head="Scope Time 2";Body=RangeValues.uRangeY.Text(); break;
						case 2: Head=null;
								// In point mode a fixed text replaces the range mode name, but
								// pressing the cell still cycles the mode.
								Body=AIdex.mRangeMode?RangeViewModeTexts[mDoc.RangeViewMode]:PointViewModeText; 
								Cmd=Cmd_RangeViewMode; break;
						}
					}
				}
                if (Head != null || Body != null)
                {
                    ((Buffer)cbDraw).clear();
                    // The line break goes in only when both head and body exist.
                    if(Head!=null){ cbDraw.put(Head); if(Body!=null) cbDraw.put("\r\n"); }
                    if(Body!=null) cbDraw.put(Body);
                    ((Buffer)cbDraw).flip();
                    if (Cmd >= 0)
                    {
                        // The button is drawn pressed (1.0) while UiDown reports this command;
                        // FillColor stays 0, so the default colours are used.
                        ACtrlUtil.CmdButton(c, p, UiRoot,this,Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown,this,Cmd,true) ? 1.0f : 0.0f,FillColor!=0?FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
                    } else
                    {
                        ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,FillColor!=0?FillColor : ACtrlUtil.LabelFlatColor,ACtrlUtil.LabelTextColor);
                    }
                }
            }
        }
        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
        }
    }
}
