/*
 * Draws a grid of labels and buttons showing angle statistics for a monitoring record, and handles
 * the commands those buttons send. OnDraw first refreshes range statistics into the document's
 * test or analysis value set. It then lays out rows and columns and fills each cell with a head
 * and a body text. Cells that carry a command id are drawn as buttons and the rest as labels.
 * OnCommand reacts to those ids by cycling the range view mode, starting or stopping the document,
 * or aligning sensor directions. An instance of AInfoMonAnal shows the analysis layout; any other
 * instance shows the test layout.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoMonTest extends AFragInfo {

    static final int Cmd_Start = 10020012;
    static final int Cmd_RangeViewMode = 10020013;
    static final int Cmd_Aln = 10020002;

    static final int Cmd_Axis = 10020001;

    static final int Cmd_Base = 10020001;

    private static final float ToDeg = 57.29578f;
    /**
     * Shared with AFragInfoPu2Test, so the length used to cycle the view mode matches the texts
     * shown.
     */
    private static final String [] RangeViewModeTexts = AFragInfoPu2Test.RangeViewModeTexts;
    private final String PointViewModeText = "Time Point";

    MonRecx mRec;
    MonTest mDoc;

    /**
     * Casts the generic record and document, so passing other types throws ClassCastException
     * here.
     */
    AFragInfoMonTest(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, 10320000);
        mRec = (MonRecx) _Rec;
        mDoc = (MonTest) _Doc;
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);

    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        // Commands from this fragment count as handled even when no case matches; commands from
        // other controls go to the base class.
        boolean Handled = true;
        if( Ctrl == this ) {
            switch( CtrlId ) {
                case Cmd_RangeViewMode:
                    // Wraps around the text count: with three texts, mode 2 becomes 0.
                    mDoc.RangeViewMode = ( mDoc.RangeViewMode + 1 ) % RangeViewModeTexts.length;
                    break;

                case Cmd_Start:
                    if( mDoc.IsRunning() ) { mDoc.Stop( mRec ); }
                    else { mDoc.Start( mRec ); }
                    break;

                case Cmd_Aln:
                    // Aligns this record, then a second record whose channel comes from the
                    // "TestMonInclChnl" setting; the default -1 means there is no second record to
                    // align.
                    mRec.Ia2_Align( mRec.SenOri[ 0 ] ); {
                        int Ch2 = mRec.GetXpInt( "TestMonInclChnl", -1 );
                        if( 0 <= Ch2 ) {
                            MonRecx Rec2 = AViewIdex.This.mMonRecs[ Ch2 ];
                            Rec2.Ia2_Align( Rec2.SenOri[ 0 ] );
                        }
                    }
                    AToast.Show( "Two sensor directions are now aligned" );
                    break;

                default: break;
            }
        }
        else { Handled = super.OnCommand( Ctrl, CtrlId ); }
        return Handled;
    }

    /**
     * Reused on every draw; head plus separator plus body must fit in 128 chars or put throws
     * BufferOverflowException.
     */
    private final CharBuffer cbDraw = CharBuffer.allocate(128);

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        if( ! AIdex.mSaving ) {

            // Selects the analysis layout for AInfoMonAnal instances and the test layout
            // otherwise.
            final boolean TestFrag = ( ! (this instanceof AInfoMonAnal ) );

            TS RefTs = mDoc.RefTs();

            Rect rc = mCtrlRectOut;
            int rw = rc.width(), rh = rc.height();


            // A third row, present outside Idex mode, gets no head or body in either layout and so
            // draws nothing.
            int NumRows = 2 + ( ADocx.IdexMode ? 0 : 1 );

            int mw = GetGeneralMargin();
            int AvlW = rw-2*mw;
            int mh = GetGeneralMargin();
            int AvlH = rh-2*mh;
            // Each row takes 90% of an even share: AvlH 300 over 3 rows gives 100 * 0.9 = 90.
            int RowH = Math.round( AvlH/(float)NumRows * 0.9f );

            // The button text size is a shared static value, so it is capped at a quarter of the
            // row height here and restored after the loop.
            float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
            ACtrlUtil.mButtonMaxTextSize = Math.min( ACtrlUtil.UiButtonMaxTextSize, 0.25f * RowH );
            MonTest.MonRangeValues RangeValues; AUiValue [] uRefs1, uRefs2;
            if (TestFrag) {
                mDoc.CalcAnalysisRangeStats( mRec, mDoc.mTestValues );
                RangeValues = mDoc.mTestValues;
                // The test layout fetches two value arrays: stat type 3 feeds the top row and type
                // 0 feeds the second row.
                uRefs1 = RangeValues.UiValidateAndGetValues( 3, RefTs, mRec.TotalSeconds() );
                uRefs2 = RangeValues.UiValidateAndGetValues( 0, RefTs, mRec.TotalSeconds() );
            }
            else {
                mDoc.CalcAnalysisRangeStats( mRec, mDoc.mAnalValues );
                RangeValues = mDoc.mAnalValues;
                // The analysis layout maps the user's view mode to a stat type and shows a single
                // value row.
                int RangeStatType = RangeValues.UiConvertRangeStatType( mDoc.RangeViewMode );
                uRefs1 = RangeValues.UiValidateAndGetValues( RangeStatType, RefTs, mRec.TotalSeconds() );
                uRefs2 = null;
            }

            for( int Row=0; Row<NumRows; ++Row ) {
                int dy = Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
                int top = rc.top + mh + dy, bottom = top + RowH;
                int NumCols;
                if (TestFrag) {
                    if (Row == 0) {
                        NumCols = 4;
                    } else {
                        NumCols = 4;
                    }
                } else {
                    if( Row == 0 ) { NumCols = 4; }
                    else { NumCols = 3; }
                }

                int AvlColW = AvlW;
                // Columns use 90% of an even share, except that a single column takes the full
                // width.
                int ColW = ( NumCols == 1 ) ? AvlColW : Math.round( AvlColW/(float)NumCols * 0.9f );

                for( int Col=0; Col<NumCols; ++Col ) {
                    int dx = Utils.StepWithSize(AvlColW, ColW, Col, NumCols, false);
                    int left = rc.left + mw + dx, right = left + ColW;
                    int BackColor = 0;
                    Utils.Lighten(Utils.Lighten(0xffff0000));
                    String Body = null, Head = null; int Cmd = -1;
                    if (TestFrag) {
                        if (Row == 0) {
                            Cmd = -1;
                            switch (Col) {
                                // The first cell stretches to the right edge of column 2's slot
                                // and covers columns 0–2; columns 1 and 2 set no text and are
                                // skipped.
                                case 0: right = rc.left + mw + Utils.StepWithSize(AvlColW, ColW, 2, NumCols, false) + ColW;
                                    switch (mDoc.AxisSel) {
                                        case 0:
                                            Head = "X\nAngle";
                                            break;
                                        case 1:
                                            Head = "Y\nAngle";
                                            break;
                                        case 2:
                                            Head = "Z\nAngle";
                                            break;
                                        case 3:
                                            Head = "Relative\nAngle";
                                            break;
                                        case 4:
                                            Head = "All\nAngles";
                                            break;
                                    }
                                    // AxisSel indexes the array directly, so "All Angles" (4)
                                    // needs a fifth value.
                                    Body = uRefs1[mDoc.AxisSel].Text();
                                    break;
                                case 3:
                                    Head = "Align";
                                    Cmd = Cmd_Aln;
                                    break;
                            }
                        } else if (Row == 1) {
                            Cmd = -1;
                            // Columns 0–3 read the second value array in order, matching the X, Y,
                            // Z and Relative heads.
                            Body = uRefs2[Col].Text();
                            switch (Col) {
                                case 0: Head = "X\nAngle"; break;
                                case 1: Head = "Y\nAngle"; break;
                                case 2: Head = "Z\nAngle"; break;
                                case 3: Head = "Relative\nAngle"; break;
                            }
                        }
                    }
                    else {
                        if( Row == 0 ) {
                            Body = uRefs1[ Col ].Text(); Cmd = -1;
                            switch( Col ) {
                                case 0: Head = "X\nAngle"; break;
                                case 1: Head = "Y\nAngle"; break;
                                case 2: Head = "Z\nAngle"; break;
                                case 3: Head = "Relative\nAngle"; break;
                            }
                        }
                        else if( Row == 1 ) {
                            switch( Col ) {
                                // Row 1 of the analysis layout shows the two scope times and a
                                // button that cycles the view mode.
                                case 0: Head = "Scope Time 1"; Body = RangeValues.uRangeX.Text(); Cmd = -1; break;
                                case 1: Head = "Scope Time 2"; Body = RangeValues.uRangeY.Text(); Cmd = -1; break;
                                case 2: Head = null;
                                    if(AIdex.mRangeMode) { Body = RangeViewModeTexts[mDoc.RangeViewMode]; }//必须判断AIdex.mRangeMode
                                    else{Body = "Time Point";}
                                    Cmd = Cmd_RangeViewMode; break;
                            }
                        }
                    }

                    // Cells that have neither head nor body are left blank.
                    if( Head != null || Body != null ) {
                        cbDraw.clear();
                        // The line break goes in only when both parts exist, so a lone head or a
                        // lone body has no stray separator.
                        if (Head != null) { cbDraw.put(Head); if (Body != null) cbDraw.put("\r\n"); }
                        if( Body != null ) { cbDraw.put(Body); }
                        // Flip limits reading to the chars just written, starting at index 0.
                        cbDraw.flip();

                        // A non-negative Cmd makes the cell a button whose pressed look comes from
                        // whether UiDown matches this command.
                        if( Cmd >= 0 ) {
                            boolean IsDown = Ctrl_IsUi(UiDown, this, Cmd, true);
                            int FrontColor = ACtrlUtil.ButtonTextColor;
                            ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, left, top, right, bottom, cbDraw, (IsDown ? 1.0f : 0.0f), (BackColor != 0 ? BackColor : ACtrlUtil.ButtonFlatColor), ACtrlUtil.ButtonShadowColor, FrontColor);
                        }
                        else {
                            // BackColor stays 0, so the label's flat color is used.
                            int t = (BackColor != 0 ? BackColor : ACtrlUtil.LabelFlatColor), b = ACtrlUtil.LabelTextColor;
                            ACtrlUtil.Label(c, p, left, top, right, bottom, cbDraw, t, b);
                        }
                    }
                }
            }

            // Restores the shared text size so other controls draw at their own cap.
            ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
        }
    }

}
