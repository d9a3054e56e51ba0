/*
 * An EMG exercise panel that, on each draw, feeds new device data into the recording and the
 * exercise state, then lays out a grid of buttons and labels for the thresholds, hold time,
 * repeats, filter, interval, progress and start/stop. Settings change by tapping, which toggles or
 * steps a value, or by dragging, which scales the value saved at touch-down. mDocTxt keeps the
 * last formatted values so display strings are rebuilt only on change. mDocPrv is the touch-down
 * snapshot that drags scale from and Cancel restores. mDoc.mDragCmd carries the active command
 * from the drag handler to the drawing code for highlighting.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoEmgExer extends AFragInfo
{
    /**
     * The casts throw ClassCastException unless the record is an EmgRecx and the document an
     * EmgExer; the id passed to super shares the 2033xxxx range of the command constants below.
     */
    AFragInfoEmgExer(MainActivity Activity, ARecx _Rec, ADocx _Doc)
        { super(Activity, 20330000); mRec = (EmgRecx)_Rec; mDoc = (EmgExer)_Doc; }

    static final int Cmd_LoAboveVal = 20330001;    // Above Value
    static final int Cmd_LoBelowVal = 20330002;    // Below Value
    static final int Cmd_LoKeepTime = 20330003;    // Hold Time
    static final int Cmd_LoRpt      = 20330004;    // Repeat Count
    static final int Cmd_LoDel      = 20330005;    // Interval
    static final int Cmd_LoFlt      = 20330006;    // Filter Type
    static final int Cmd_Start      = 20330007;    // Exercise Start Stop

    private static final String[] Cfg_FltStrs = new String[]{"RMS", "BPF"};

    /**
     * Filled at touch-down; every drag move scales from these values, so repeated moves do not
     * compound, and Cancel copies it back into mDoc.
     */
    private final EmgExer  mDocPrv = new EmgExer(null, 0);                           // Previous Doc
    /**
     * Only its fields are compared against mDoc in OnDraw; a difference triggers reformatting of
     * the matching display string.
     */
    private final EmgExer  mDocTxt = new EmgExer(null, 0);                           // Text Doc

    private String Cfg_AboveValStr = "";                        // Above Value
    private String Cfg_BelowValStr = "";                        // Below Value
    private String Cfg_KeepTimeStr = "";                        // Hold Time
    private String Cfg_RlxHldStr = "";                    // Relax Hold Time (unused)
    private String Cfg_RptStr = "";                             // Repeat Count
    private String Cfg_DelStr = "";                         // Exercise Interval
    private String Now_RptStr = "";                         // Exercise Repeat

    /**
     * Decided once per gesture, when movement first passes the threshold, and kept until the next
     * touch-down.
     */
    private boolean mDragHorz;                                                  // Dragging Horizontally
    /**
     * Also tells the Up handler whether the gesture was a tap, since tap actions run only while
     * this is still false.
     */
    private boolean mDragMoving;                                                // Dragging

    EmgRecx  mRec;

    EmgExer  mDoc;

    //  OnCreate
    @Override void OnCreate(boolean FirstCreate)
    {
        super.OnCreate(FirstCreate);
        // Invalidate runs before the first draw compares mDocTxt against mDoc, so the strings get
        // rebuilt.
        mDocTxt.Invalidate();
    }

    //  OnCommand
    @Override boolean OnCommand(Object Ctrl, int CtrlId)
    {
        boolean _Ret;

        // Every command from this control is consumed and returns true, even though only Cmd_Start
        // acts here; the others are handled through OnCmdDragEvent.
        if (Ctrl == this)
        {
            if (CtrlId == Cmd_Start)
            {
                if( ! mDoc.IsRunning() )
                {
                    mDoc.Start(mRec);
                    // Invalidate runs after Start so the next draw refreshes the displayed text.
                    mDocTxt.Invalidate();
                } else {
                    mDoc.Stop(mRec);
                }
            }

            _Ret = true;
        } else {
            _Ret = super.OnCommand(Ctrl, CtrlId);
        }

        return(_Ret);
    }

    //  OnDraw
    private long PrevMs;
    /**
     * Reused for every cell; Head, the line break and Body must fit in 128 chars, or put throws
     * BufferOverflowException.
     */
    private final CharBuffer cbDraw = CharBuffer.allocate(128);
    @Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        // Nothing is updated or drawn while saving is in progress.
        if( ! AIdex.mSaving )
        {
            if( ! ADocx.IdexMode )
            {
                //----------
                //  Frame
                long NowMs = System.currentTimeMillis();
                // The gap is capped at 250 ms, e.g. a 40 ms gap gives 0.04 s; the first frame,
                // with PrevMs still 0, gives 0.25 s.
                float DeltaTime = (float)Math.min( 250L, (NowMs - PrevMs) ) / 1000.0F;
                PrevMs = NowMs;

                MyExecutor mExecutor = mActivity.mExecutor;

                Emg_Dev Emg = mExecutor.Emg_FromIdd(IDD);

                //  Update Rec
                long PrvAbsPos = mRec.Dat_AbsolutePosition();

                // Positions are read before and after the update so the difference, cast to int,
                // tells mDoc.Update how far the recording advanced this frame.
                mRec.Update(Emg, DeltaTime);

                long NowAbsPos = mRec.Dat_AbsolutePosition();

                //  Update Doc
                mDoc.Update(mRec, DeltaTime, (int)(NowAbsPos - PrvAbsPos) );
            }

            //  Transfer Text Doc
            if( mDocTxt.Cfg_AboveVal != mDoc.Cfg_AboveVal ) { mDocTxt.Cfg_AboveVal = mDoc.Cfg_AboveVal; Cfg_AboveValStr = String.format("%d",mDocTxt.Cfg_AboveVal) + "\u33B6"; }
            if( mDocTxt.Cfg_BelowVal != mDoc.Cfg_BelowVal ) { mDocTxt.Cfg_BelowVal = mDoc.Cfg_BelowVal; Cfg_BelowValStr = String.format("%d",mDocTxt.Cfg_BelowVal) + "\u33B6"; }
            if( mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime ) { mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime; Cfg_KeepTimeStr = String.format("%d seconds",mDocTxt.Cfg_KeepTime); }
            if( mDocTxt.Cfg_Rpt      != mDoc.Cfg_Rpt      ) { mDocTxt.Cfg_Rpt      = mDoc.Cfg_Rpt;      Cfg_RptStr     = String.format("%d times",mDocTxt.Cfg_Rpt); }
            if( mDocTxt.Cfg_Del      != mDoc.Cfg_Del      ) { mDocTxt.Cfg_Del      = mDoc.Cfg_Del;      Cfg_DelStr     = String.format("%d seconds",mDocTxt.Cfg_Del); }
            // Cfg_Rpt * 100 + Now_Rpt packs both counts into one int so a change in either is
            // caught, e.g. 5 and 3 give 503; the text caps the current count at the target,
            // showing 5 / 5 even if Now_Rpt is higher.
            if( mDocTxt.Mix_Rpt      != mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt      ) { mDocTxt.Mix_Rpt      = mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt;      Now_RptStr     = String.format("%d / %d",Math.min(mDoc.Cfg_Rpt,mDoc.Now_Rpt),mDoc.Cfg_Rpt); }

            //----------
            //  Status
            int NumRows = 4 + (ADocx.IdexMode ? 0 : 1);
            Rect rc = mCtrlRectOut;

            int rw = rc.width(), rh = rc.height();
            int mw = GetGeneralMargin(), AvlW = rw - mw * 2,
                mh = GetGeneralMargin(), AvlH = rh - mh * 2;
            // Each row gets 90% of an equal share, e.g. AvlH 500 over 5 rows gives 90.
            int RowH = Math.round((float)AvlH / (NumRows) * 0.9F);

            float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
            // The button text size cap is lowered to a quarter of the row height for this panel
            // and restored after the loop, so other controls keep their own cap.
            ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25F );

            for (int Row = 0; Row < NumRows; ++Row)
            {
                int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
                int b = t + RowH;

                // Rows hold 2, 1, 3, 1 and 1 cells: thresholds, hold time, repeat/filter/interval,
                // progress, start button.
                int NumCols = (Row == 0 ? 2 : Row == 1 ? 1 : Row == 2 ? 3 : 1);
                // A lone cell spans the full width; otherwise 90% of an equal share, e.g. AvlW 600
                // over 3 columns gives 180.
                int ColW = NumCols == 1 ? AvlW : Math.round((float)AvlW / (NumCols) * 0.90F);
                for (int Col = 0; Col < NumCols; ++Col)
                {
                    int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
                    int r = l + ColW;

                    String
                        Head = null,
                        Body = null;

                    int
                        Cmd = -1,
                        FillColor = 0,
                        _AcFillColor = Utils.Lighten(Utils.Lighten(Color.RED)),
                        TextColor = 0,
                        GaugeColor = 0,
                        GaugeWidth = 0;

                    if (Row == 0)
                    {
                        // A disabled threshold is drawn with fill 0xFFCCCCCC, which later also
                        // selects gray text; the dragged cell's highlight takes precedence.
                        if (Col == 0)                       { Head = "Above"; Body = Cfg_AboveValStr; Cmd=Cmd_LoAboveVal; FillColor = mDoc.mDragCmd == Cmd_LoAboveVal ? _AcFillColor : mDoc.Cfg_AboveEnb ?  0 : 0xFFCCCCCC; }
                        else                                { Head = "Below"; Body = Cfg_BelowValStr; Cmd=Cmd_LoBelowVal; FillColor = mDoc.mDragCmd == Cmd_LoBelowVal ? _AcFillColor : mDoc.Cfg_BelowEnb ?  0 : 0xFFCCCCCC; }
                    }
                    else if (Row == 1)
                    {
                        if (Col == 0)                        { Head = "Hold Time"; Body = Cfg_KeepTimeStr; Cmd=Cmd_LoKeepTime; FillColor = mDoc.mDragCmd == Cmd_LoKeepTime ? _AcFillColor : 0; }
                    }
                    else if (Row == 2)
                    {
                        if (Col == 0)                       { Head = "Repeat";   Body = Cfg_RptStr;   Cmd=Cmd_LoRpt;     FillColor = mDoc.mDragCmd == Cmd_LoRpt      ? _AcFillColor : 0; }
                        else if (Col == 1)                  { Head = "Filter";   Body = Cfg_FltStrs[mDoc.Cfg_Flt];   Cmd=Cmd_LoFlt;     FillColor = mDoc.mDragCmd == Cmd_LoFlt      ? _AcFillColor : 0; }
                        else if (Col == 2)                  { Head = "Interval"; Body = Cfg_DelStr;   Cmd=Cmd_LoDel;     FillColor = mDoc.mDragCmd == Cmd_LoDel      ? _AcFillColor : 0; }
                    }
                    else if (Row == 3)
                    {
                        Head = null;
                        Body = Now_RptStr;
                        FillColor = 0;

                        // Step 1 fills the gauge by hold progress, e.g. 1 s of a 4 s hold in a 600
                        // wide cell gives 150; step 2 fills by elapsed wait, e.g. 1500 ms of a 3 s
                        // interval gives 300, and shows Wait... instead of the count.
                        if (mDoc.mExStep == 1) { GaugeColor = Utils.Lighten(Color.GREEN); GaugeWidth = Utils.ConstrainI(0, ColW, Math.round(mDoc.mSecOk * ColW / mDoc.Cfg_KeepTime) ); }
                        else if (mDoc.mExStep == 2) { GaugeColor = 0xFFCCCCCC; GaugeWidth = Utils.ConstrainI(0, ColW, (int)(System.currentTimeMillis() - mDoc.mExDelTime) * ColW / (mDoc.Cfg_Del * 1000) );
                                                        Body = "Wait...";
                                                    }
                    }
                    else if (Row == 4)
                    {
                        Head = null;
                        Body = ! mDoc.IsRunning() ? "GO" : "STOP";

                        Cmd = Cmd_Start;
                        FillColor = mDoc.IsRunning() ? _AcFillColor : 0;
                    }

                    //  Draw..
                    if( Head != null || Body != null )
                    {
                        // Zero means the default colour; only greyed cells override the text
                        // colour.
                        TextColor = FillColor == 0xFFCCCCCC ? Color.GRAY : 0;

                        ((Buffer)cbDraw).clear();
                        // The buffer is cleared before and flipped after filling, so the drawing
                        // calls read exactly the written chars; the line break appears only when
                        // both parts exist.
                        if( Head != null ) { cbDraw.put(Head); if( Body != null ) { cbDraw.put("\r\n"); } }
                        if( Body != null ) { cbDraw.put(Body); }
                        ((Buffer)cbDraw).flip();

                        // Cells with a command become pressable buttons, drawn pressed when UiDown
                        // targets this command; the progress cell has none and is drawn as a
                        // label.
                        if (Cmd >= 0)   ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0F : 0.0F,
                                        FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, TextColor != 0 ? TextColor : ACtrlUtil.ButtonTextColor);
                        else
                        {
                            if( GaugeWidth > 0 )
                            {
                                // Clipping the flat fill at l + GaugeWidth fills only the progress
                                // part; the flag is cleared right after so later labels draw
                                // normally.
                                ACtrlUtil.mButtonHintFlatClip = true; ACtrlUtil.mButtonHintFlatClipL = 0; ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
                                ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, GaugeColor  != 0 ? GaugeColor  : ACtrlUtil.LabelFlatColor, TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor);
                                ACtrlUtil.mButtonHintFlatClip = false;
                            } else {
                                ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, FillColor != 0 ? FillColor : ACtrlUtil.LabelFlatColor, TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor);
                            }
                        }
                    }
                }
            }

            ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
        }
    }

    //  OnCmdDragEvent
    @Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl ctrl, int Cmd, Point DragBeg, Point DragEnd) // return if drag issued
    {
        boolean _Ret;

        if (ctrl != this)
        {
            _Ret = super.OnCmdDragEvent(Evt, ctrl, Cmd, DragBeg, DragEnd);
        } else {
            // Set on every event so OnDraw highlights the cell being touched; Up and Cancel reset
            // it to -1.
            mDoc.mDragCmd = Cmd;

            if (Evt == ACtrl.CmdDragEvent.Down)
            {
                // Snapshot at touch-down, which move scaling and Cancel both use.
                mDocPrv.From(mDoc); mDragMoving = false;
            } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
                mDoc.mDragCmd = -1;

                if (Evt == ACtrl.CmdDragEvent.Cancel)
                {
                    // Cancel undoes any drag changes by restoring the whole snapshot.
                    mDoc.From(mDocPrv);
                } else if (Cmd == Cmd_LoAboveVal) {
                    if( ! mDragMoving )
                    {
                        mDoc.Cfg_AboveEnb = ! mDoc.Cfg_AboveEnb;
                        // At least one threshold stays enabled: turning Above off while Below is
                        // off turns Below on.
                        if( ! mDoc.Cfg_AboveEnb && ! mDoc.Cfg_BelowEnb ) { mDoc.Cfg_BelowEnb = true; }
                    }
                } else if (Cmd == Cmd_LoBelowVal) {
                    if( ! mDragMoving )
                    {
                        mDoc.Cfg_BelowEnb = ! mDoc.Cfg_BelowEnb;
                        if( ! mDoc.Cfg_BelowEnb && ! mDoc.Cfg_AboveEnb ) { mDoc.Cfg_AboveEnb = true; }
                    }
                } else if (Cmd == Cmd_LoKeepTime) {
                    if( ! mDragMoving )
                    {
                        int Hld = mDoc.Cfg_KeepTime;
                        // Taps step 1, 2, 4, 6, 8, 10; other values under 10 jump to 10, 10 to 14
                        // go to 15, 15 to 59 go to the next multiple of 15 (15 to 30, 45 to 60)
                        // and 60 or more wrap to 1.
                        Hld = Hld < 10 ? (Hld == 1 ? 2 : Hld == 2 ? 4 : Hld == 4 ? 6 : Hld == 6 ? 8 : 10) : Hld < 15 ? 15 : Hld < 60 ? 15 + (Hld / 15 * 15) : 1;
                        mDoc.Cfg_KeepTime = Hld;
                    }
                } else if (Cmd == Cmd_LoRpt) {
                    if( ! mDragMoving )
                    {
                        // Taps cycle 1 to 10, wrapping back to 1.
                        if (++mDoc.Cfg_Rpt > 10) { mDoc.Cfg_Rpt = 1; }
                    }
                } else if (Cmd == Cmd_LoDel) {
                    if( ! mDragMoving )
                    {
                        if (++mDoc.Cfg_Del > 10) { mDoc.Cfg_Del = 1; }
                    }
                } else if (Cmd == Cmd_LoFlt) {
                    // The filter toggles between 0 and 1, the indices of Cfg_FltStrs, on any
                    // release, dragged or not, but only while the exercise is stopped.
                    if( ! mDoc.IsRunning() )
                    {
                        mDoc.Cfg_Flt = (mDoc.Cfg_Flt + 1) % 2;
                    }
                }
            } else if (Evt == ACtrl.CmdDragEvent.Move) {
                int DeltaX = DragEnd.x - DragBeg.x, DeltaY = DragEnd.y - DragBeg.y;

                //  Determine if Horizontal or Vertical Gesture
                if (!mDragMoving)
                {
                    // Movement under ten UI-scaled units is not yet a drag, and the event returns
                    // false.
                    float AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY), Allow = mWindow.mUiScale * 10;

                    if      (AbsX >= AbsY) { if (AbsX >= Allow) { mDragMoving = true; mDragHorz = true; } }
                    else { if (AbsY >= Allow) { mDragMoving = true; mDragHorz = false; } }

                    if( ! mDragMoving ) { return(false); }
                }

                //  Update Value
                if( ! mDragHorz ) { DeltaX = -DeltaY; }
                // A vertical drag uses -DeltaY so dragging up increases the value; half the
                // control width maps to an Amount of 1, e.g. 200 px on an 800 px control gives
                // 0.5.
                float Amount = (float)(DeltaX) / (mCtrlRect.width() * 0.5F);

                // Each value is scaled from the snapshot, rounded and clamped: thresholds 1 to
                // 100000, hold 1 to 60, repeats and interval 1 to 10.
                if( Cmd == Cmd_LoAboveVal ) { mDoc.Cfg_AboveVal = Math.round( ADocx.ScaleValue(mDocPrv.Cfg_AboveVal, Amount) ); mDoc.Cfg_AboveVal = Utils.ConstrainI(1,100000,mDoc.Cfg_AboveVal); }
                else if( Cmd == Cmd_LoBelowVal ) { mDoc.Cfg_BelowVal = Math.round( ADocx.ScaleValue(mDocPrv.Cfg_BelowVal, Amount) ); mDoc.Cfg_BelowVal = Utils.ConstrainI(1,100000,mDoc.Cfg_BelowVal); }
                else if( Cmd == Cmd_LoKeepTime ) { mDoc.Cfg_KeepTime = Math.round( ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount) ); mDoc.Cfg_KeepTime = Utils.ConstrainI(1,60,mDoc.Cfg_KeepTime); }
                else if( Cmd == Cmd_LoRpt ) { mDoc.Cfg_Rpt = Math.round( ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount) ); mDoc.Cfg_Rpt = Utils.ConstrainI(1,10,mDoc.Cfg_Rpt); }
                else if( Cmd == Cmd_LoDel ) { mDoc.Cfg_Del = Math.round( ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount) ); mDoc.Cfg_Del = Utils.ConstrainI(1,10,mDoc.Cfg_Del); }

                // Only an accepted move reports a drag as issued.
                return(true);
            }

            // Down, Up and Cancel report no drag issued.
            _Ret = false;
        }

        return(_Ret);
    }
}
