/*
 * Draws an analysis panel for a single-pool (Pu1) or four-channel (Pu2) record and handles touches
 * on it. Each frame, OnDraw lays out stacked bands from the control rectangle: selection strip,
 * port button, waveform area, time labels and scroll bar. It registers the waveform (id 1), scroll
 * bar (id 2) and selection strip (id 3) as touch targets, refreshes the record and document, then
 * renders. OnCmdDragEvent sends drags on those targets to the picker, time-window, time-scroll and
 * value-scale helpers. mIsPu1 chooses which record/document pair every method reads, and the
 * constructor assigns only that pair.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class AFragDiagPuxAnal extends AFragDiag
{
    /**
     * Chooses between the mRec1/mDoc1 pair and the mRec2/mDoc2 pair; the other pair is never
     * assigned and stays null.
     */
    boolean mIsPu1;
    Pu1Recx mRec1;
    Pu2Recx mRec2;
    Pu1Test mDoc1;
    Pu2Test mDoc2;

    /**
     * Labels indexed by mDoc2.PortSelAnal: indices 0 to 3 draw one channel each, and 4 draws all
     * four channels together.
     */
    static final String[] PortNames = new String[] {"Lt", "Rt", "Lt+Rt", "Lt-Rt", "All"};

    private static final int Up_TimeTextColor = 0xff444444;
    private static final int Up_RawGridTextColor = 0xff444444;

    /**
     * The waveform is drawn as 64 line segments across the width, sampled at 65 evenly spaced x
     * positions.
     */
    private static final int NumVertexSamples = 64;
    private static final int Up_NumVertexSamples = 384;
    /**
     * Scale captured at touch-down; the value-scale listener always scales from this base, so
     * repeated Move events replace the result instead of compounding it.
     */
    private int Prv_Cfg_Scl;
    /**
     * Uni, Hsc and Sel equal the ids 1, 2 and 3 that OnDraw registers for the waveform, scroll bar
     * and selection strip; Port is the button's command id.
     */
    static final int Cmd_Port=0, Cmd_Uni=1, Cmd_Hsc=2, Cmd_Sel=3;
    private String UnitStr="", __ScaleString, __Scale0String;
    private boolean UnitStrChanged;
    /**
     * -1 means no command in progress or no drag direction chosen yet; Up_GrpDragMode 0 is
     * horizontal time scroll and 1 is vertical value scale.
     */
    private int Up_CtrlCmd=-1, Up_GrpDragMode=-1;

    final UiSelectPicker uiSelectPicker = new UiSelectPicker();
    final UiRangePicker uiRangePicker = new UiRangePicker();
    final UiTimeWindow uiTimeWindow = new UiTimeWindow();
    final UiTimeScroll uiTimeScroll = new UiTimeScroll();
    final UiValueScale uiValueScale = new UiValueScale();

    private final Rect
            Up_AllRect = new Rect(), Up_SenRect = new Rect(),
            Up_PortRect = new Rect(), Up_HscRect = new Rect(), Up_TimRect = new Rect(),
            Up_UniRect = new Rect();
    /**
     * One-element arrays reused every frame to hand the waveform rectangle and document to
     * RenderRngRect without allocating.
     */
    final Rect[] __rc2s = new Rect[1];
    final ADocx[] __Docs = new ADocx[1];

    private long Up_PrvMs;

    AFragDiagPuxAnal(MainActivity Activity, ARecx _Rec, ADocx _Doc, boolean IsPu1)
    {
        super(Activity, IsPu1 ? 30240000 : 40250000);
        mIsPu1 = IsPu1;
        // The record's GetIdd receives the IDD set by the base constructor, and its result
        // replaces it.
        if (mIsPu1) { mRec1=(Pu1Recx) _Rec; mDoc1=(Pu1Test) _Doc; IDD=mRec1.GetIdd(IDD); }
        else { mRec2=(Pu2Recx) _Rec; mDoc2=(Pu2Test) _Doc; IDD=mRec2.GetIdd(IDD); }
    }

    void OnCreate(boolean FirstCreate)
    {
        super.OnCreate(FirstCreate);
    }

    boolean OnCommand(Object Ctrl, int CtrlId)
    {
        boolean Handled = true;
        if (Ctrl == this)
        {
            // Cycles 0 to 4 and back to 0; the port button is drawn only for the Pu2 pool, so
            // mDoc2 is the document used here.
            if (CtrlId == Cmd_Port) mDoc2.PortSelAnal = (mDoc2.PortSelAnal + 1) % 5;
        }
        else Handled = super.OnCommand(Ctrl, CtrlId);
        return Handled;
    }

    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        if (AIdex.mSaving) return;

        String _UnitStr = mIsPu1 ? mRec1.UnitStr() : mRec2.UnitStr();
        // UnitStrChanged tells Up_RenderRaw, later in this frame, to rebuild its label strings.
        if (!_UnitStr.equals(UnitStr))
        {
            UnitStr = _UnitStr;
            UnitStrChanged = true;
        }
        else UnitStrChanged = false;

        Rect rc = mCtrlRectOut; int Inset = GetGeneralMargin(), MinThk, Thkness, Gap, UniRight;
        Up_AllRect.set(rc); Up_AllRect.inset(Inset, Inset);
        // Example: with wh 800 and an inner height of 500, MinThk = min(40, 100) = 40 and Thkness
        // = max(40, 50) = 50, which |1 makes odd (51); Gap = round(7.65) = 8.
        MinThk = Math.round(Math.min(wh*0.05f, Up_AllRect.height()*0.2f));
        Thkness = Math.max(MinThk, Math.round(Up_AllRect.height()*0.1f)); Thkness |= 1;
        Gap = Math.round(Thkness*0.15f);
        UniRight = Up_AllRect.right;

        Up_SenRect.set(Up_AllRect); Up_SenRect.right=UniRight; Up_SenRect.bottom=Up_SenRect.top+Thkness;
        Up_PortRect.set(Up_SenRect); Up_PortRect.offset(0, Gap + Up_SenRect.height());
        // The waveform takes whatever height is left below the port band, after reserving two
        // bands and a gap at the bottom for the time labels and scroll bar.
        Up_UniRect.set(Up_AllRect); Up_UniRect.right=UniRight; Up_UniRect.top=Up_PortRect.bottom+Gap; Up_UniRect.bottom-=(Thkness+Gap+Thkness);
        // Touch targets are added only when none exists for this control and id, so repeated
        // frames do not stack duplicates.
        if (UiRoot.FindFast(this, 1)==null) UiRoot.Add(new RectF(Up_UniRect), this, 1);
        Up_TimRect.set(Up_AllRect); Up_TimRect.right=UniRight; Up_TimRect.top=Up_UniRect.bottom; Up_TimRect.bottom=Up_TimRect.top+Thkness;
        Up_HscRect.set(Up_AllRect); Up_HscRect.right=UniRight; Up_HscRect.top=Up_TimRect.bottom+Gap; Up_HscRect.bottom=Up_HscRect.top+Thkness;
        if (UiRoot.FindFast(this, 2)==null) UiRoot.Add(new RectF(Up_HscRect), this, 2);
        // Layout and touch targets are set up regardless of device type; only refreshing and
        // rendering depend on this check.
        if (BlueInfo.IsPux(IDD))
        {
            Up_RenderPrepare();

            Up_RenderHscRect(c, p);
            Up_RenderTimRect(c, p);
            Up_RenderRaw(c, p, true);
            // The port selector only applies to the Pu2 pool, whose buffer holds four channels.
            if (!mIsPu1) Up_RenderPortRect(c, p, UiRoot, UiDown);
            if (UiRoot.FindFast(this,3)==null) UiRoot.Add(new RectF(Up_SenRect), this, 3);
            Up_RenderSelRect(c, p);
        }
    }

    /**
     * Called on every touch-down so the vertical scale drag has a fixed starting value in
     * Prv_Cfg_Scl.
     */
    private void SaveGraphStats()
    {
        if (mIsPu1) Prv_Cfg_Scl=mDoc1.Cfg_Scl;
        else Prv_Cfg_Scl=mDoc2.Cfg_Scl;
    }

    private void LoadGraphStats()
    {
        if (mIsPu1) mDoc1.Cfg_Scl=Prv_Cfg_Scl;
        else mDoc2.Cfg_Scl=Prv_Cfg_Scl;
    }

    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
    {
        boolean Handled = true;
        if (Ctrl != this) Handled = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        else
        {
            ADocx mDoc = mIsPu1 ? mDoc1 : mDoc2;
            Up_CtrlCmd = Cmd;
            if (Evt == ACtrl.CmdDragEvent.Down)
            {
                SaveGraphStats();
                Up_GrpDragMode = -1;
                if (Cmd == Cmd_Sel)
                {
                    // AIdex.mRangeMode chooses the range picker or the single-selection picker;
                    // Move and Up make the same choice, so one picker receives the whole gesture
                    // while the mode is unchanged.
                    if (AIdex.mRangeMode) uiRangePicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd);
                    else uiSelectPicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd);
                }
                else if (Cmd == Cmd_Hsc) uiTimeWindow.OnEnter(Up_HscRect, mDoc, DragBeg, DragEnd);
            }
            else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
            {
                // Clearing the command turns the red highlights off on the next frame.
                Up_CtrlCmd = -1;
                if (Cmd == Cmd_Uni)
                {
                    // Only the helper chosen by the direction lock receives OnLeave; if the drag
                    // never passed the threshold, neither helper was entered.
                    if (Up_GrpDragMode == 0) uiTimeScroll.OnLeave(DragBeg, DragEnd);
                    else if (Up_GrpDragMode == 1) uiValueScale.OnLeave(DragBeg, DragEnd);
                }
                else if (Cmd == Cmd_Sel)
                {
                    if (AIdex.mRangeMode) uiRangePicker.OnLeave(DragBeg, DragEnd);
                    else uiSelectPicker.OnLeave(DragBeg, DragEnd);
                }
                else if (Cmd == Cmd_Hsc) uiTimeWindow.OnLeave(DragBeg, DragEnd);
            }
            else if (Evt == ACtrl.CmdDragEvent.Move)
            {
                if (Cmd == Cmd_Uni)
                {
                    float dx = DragEnd.x - DragBeg.x, dy = DragEnd.y - DragBeg.y;
                    // Direction lock: with ww 1080 and wh 1920, EnterDist = 21.6 px. A move of dx
                    // 30 and dy 10 locks to mode 0 (time scroll), and the mode holds until the
                    // next Down resets it.
                    if (Up_GrpDragMode == -1)
                    {
                        float EnterDist=Math.min(ww,wh)*0.02f, adx=Math.abs(dx), ady=Math.abs(dy);
                        if (adx>=EnterDist || ady>=EnterDist) Up_GrpDragMode = adx>=ady ? 0 : 1;
                    }
                    if (Up_GrpDragMode == 0)
                    {
                        // Helpers are entered lazily on the first move after the lock; their
                        // Controlling flag prevents entering them again mid-drag.
                        if (!uiTimeScroll.Controlling) uiTimeScroll.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd);
                        uiTimeScroll.OnMove(DragBeg, DragEnd);
                    }
                    else if (Up_GrpDragMode == 1)
                    {
                        if (!uiValueScale.Controlling) uiValueScale.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd, new UiValueScale.Listener()
                        {
                            public void OnScale(float Amount)
                            {
                                // The new scale is ScaleValue applied to the touch-down scale,
                                // rounded and clamped to the range 2 to 800.
                                int Cfg_Scl = Utils.ConstrainI(2, 800, Math.round(ADocx.ScaleValue(Prv_Cfg_Scl, Amount)));
                                if (mIsPu1) mDoc1.Cfg_Scl=Cfg_Scl; else mDoc2.Cfg_Scl=Cfg_Scl;
                            }
                        });
                        uiValueScale.OnMove(DragBeg, DragEnd);
                    }
                }
                else if (Cmd == Cmd_Hsc) uiTimeWindow.OnMove(DragBeg, DragEnd);
                else if (Cmd == Cmd_Sel)
                {
                    if (AIdex.mRangeMode) uiRangePicker.OnMove(DragBeg, DragEnd);
                    else uiSelectPicker.OnMove(DragBeg, DragEnd);
                }
            }
            Handled = false;
        }
        return Handled;
    }

    private void Up_RenderPrepare()
    {
        // When ADocx.IdexMode is set, the stored record and document are drawn unchanged;
        // otherwise both are refreshed from the executor's device for IDD.
        if (!ADocx.IdexMode)
        {
            MyExecutor mExecutor = mActivity.mExecutor;
            Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
            if (mIsPu1) { mRec1.Update(Pux); mDoc1.Update(mRec1, Pux); }
            else { mRec2.Update(Pux); mDoc2.Update(mRec2, Pux, false); }
        }
    }

    private void Up_RenderSelRect(Canvas c, Paint p)
    {
        ADocx mDoc = mIsPu1 ? mDoc1 : mDoc2;
        // The waveform rectangle is passed as the only entry (count 1).
        __rc2s[0] = Up_UniRect; __Docs[0] = mDoc;

        AFragDiagEmgTest.RenderRngRect(c, p, mWindow, Up_SenRect, __rc2s, __Docs, 1, mDoc.RefTs(),
                uiRangePicker, uiSelectPicker, 0, null, false);
    }

    private void Up_RenderPortRect(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        Rect rc = Up_PortRect;
        int rw=rc.width(), rh=rc.height();
        float TextSize=rh*0.5f, OldMaxTextS=ACtrlUtil.mButtonMaxTextSize;
        // Caps button text at half the band height, and restores the shared limit afterwards so
        // other buttons are unaffected.
        ACtrlUtil.mButtonMaxTextSize = Math.min(TextSize, OldMaxTextS);
        // The button fills the middle third of the band; for example rw 300 gives l = left + 100
        // and r = left + 200.
        int l=rc.left+rw*1/3, r=rc.left+rw*2/3, FillColor=0;
        if (Up_CtrlCmd==Cmd_Port) FillColor=Utils.Lighten(Utils.Lighten(Color.RED));
        ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_Port, l,rc.top,r,rc.bottom,
                PortNames[mDoc2.PortSelAnal], Up_CtrlCmd==Cmd_Port?1.0f:0.0f,
                FillColor!=0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
    }

    private void Up_RenderHscRect(Canvas c, Paint p)
    {
        Rect rc = Up_HscRect; int rh=rc.height();
        boolean Ctrling = (Up_CtrlCmd==Cmd_Hsc);
        Utils.DrawRect(c, rc, Ctrling?Color.RED:Color.LTGRAY, true, p);
        p.setTextSize(rh*0.8f); p.setColor(Ctrling?Color.WHITE:Color.BLACK);
        Utils.DrawTextSingle(c, rc.left+rh*0.3f, rc.top+rh*0.5f, 16, "\u21e6", p);
        Utils.DrawTextSingle(c, rc.right-rh*0.3f, rc.top+rh*0.5f, 18, "\u21e8", p);
    }

    private void Up_RenderTimRect(Canvas c, Paint p)
    {
        Rect rc=Up_TimRect; int rw=rc.width();
        ADocx mDoc = mIsPu1 ? mDoc1 : mDoc2;
        ARecx mRec = mIsPu1 ? mRec1 : mRec2;
        TS RefTs = mDoc.RefTs();
        // Labels turn red while the scroll bar is dragged or while a horizontal drag on the
        // waveform is scrolling time.
        boolean Ctrling = (Up_CtrlCmd==Cmd_Hsc) || Up_CtrlCmd==Cmd_Uni && Up_GrpDragMode==0;
        int InfoColor = Ctrling ? Color.RED : Up_TimeTextColor;
        float TextSize = rw / 25.0f, x1, x2;
        float y = rc.exactCenterY();
        // Three labels at x1, the midpoint and x2; for example rw 500 gives TextSize 20 and
        // positions 40, 250 and 460 from rc.left, each converted to seconds.
        x1 = 0.0f + TextSize * 2; x2 = rw - TextSize * 2;
        p.setTextSize(TextSize); p.setColor(InfoColor);

        int iText, num=3;
        for (iText=0; iText<num; ++iText)
        {
            float x = x1 + (x2 - x1) * iText / (num - 1);
            float Seconds = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left + x, rc, false);

            // For example, 3.5 seconds prints as "3.50s".
            String Text = String.format("%04.2fs", Seconds);
            Utils.DrawTextSingle(c, rc.left + x, y, 17, Text, p);
        }
    }

    /**
     * Draws the selected channel or channels of the pool into the waveform area, optionally with
     * the scale value at the top and 0 at the centre line.
     */
    void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY)
    {
        Rect rc = Up_UniRect; int rw=rc.width(), rh=rc.height();
        Paint.Style RStyle=Paint.Style.STROKE, OStyle=p.getStyle();
        // Stroke width is 1% of the height, clamped to 1 to 3 px; rh 250 gives round(2.5) = 3.
        float OStrokeW=p.getStrokeWidth(), RStrokeW = Utils.ConstrainI(1, 3, Math.round(rh*0.01f));
        // Each colour belongs to one channel index A.
        int[] Colors=__Graph_Colors; Colors[0]=0xffDD3333; Colors[1]=0xff33BB33; Colors[2]=0xff3333ff; Colors[3]=Color.MAGENTA;

        int iPoint, AStart, AEnd, DataRange;
        int A; // channel index
        float AddX=rc.left, AddY; // drawing offsets
        float WavH, fIndex; // half wave height
        float x1, x2, y1, y2;
        ADocx mDoc = mIsPu1 ? mDoc1 : mDoc2;
        ARecx mRec = mIsPu1 ? mRec1 : mRec2;
        TS RefTs = mDoc.RefTs();
        int PoolLen = mIsPu1 ? mRec1.PoolLen : mRec2.PoolLen;
        int Scale = mIsPu1 ? mDoc1.Cfg_Scl : mDoc2.Cfg_Scl;
        float[] PoolBuf = mIsPu1 ? mRec1.PoolBuf : mRec2.PoolBuf;
        boolean IsPu1 = mIsPu1;
        float Val;
        // Label strings are rebuilt only when the unit or the scale changes.
        if (UnitStrChanged || __PrevScale!=Scale)
        {
            __PrevScale=Scale;
            __ScaleString = String.valueOf(__PrevScale)+UnitStr;
            __Scale0String="0"+UnitStr;
        }
        // Holds the buffer's monitor while reading, so this coordinates with any other code that
        // synchronizes on the same array.
        synchronized (PoolBuf)
        {
            DataRange = PoolLen;
            // Channel range [AStart, AEnd): Pu1 draws channel 0 only; Pu2 draws the selected port,
            // or all four when PortSelAnal is 4.
            if (mIsPu1) { AStart=0; AEnd=1; } // single channel
            else if (mDoc2.PortSelAnal<4) { AStart=mDoc2.PortSelAnal; AEnd=AStart+1; }
            else { AStart=0; AEnd=4; } // all four channels
            for (A=AStart; A<AEnd; ++A)
            {
                // Centre line and half height; for example top 100 and bottom 301 give AddY = 200
                // and WavH = 100.
                AddY=(rc.top+rc.bottom-1)*0.5f; WavH=(rc.bottom-rc.top-1)*0.5f;
                Utils.DrawRect(c, rc.left,rc.top,rc.right,rc.bottom, Color.LTGRAY, false, p);
                // The frame and clip are applied on every channel pass, and all channels overlay
                // the same rectangle.
                c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc.left,rc.top,rc.right,rc.bottom);
                // Ready to draw
                if (OStyle!=RStyle) p.setStyle(RStyle);
                if (OStrokeW != RStrokeW) p.setStrokeWidth(RStrokeW);
                p.setColor(Colors[A]);
                boolean FirstVertex=true;
                for (iPoint=0, x1=x2=y1=y2=0; iPoint<=NumVertexSamples; ++iPoint) {
                    // Converts each x position to a fractional pool index; samples i1 and i2 are
                    // then linearly interpolated by its fraction.
                    fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * (iPoint) / NumVertexSamples, rc, false);
                    int i1 = (int) fIndex, i2 = i1+1;
                    // Positions before the data are skipped; the loop stops once i2 would pass the
                    // end, so both reads stay in range.
                    if (i1<0) continue; if (i2>=DataRange) break;
                    float Lerp = fIndex-i1, V1, V2;
                    if (IsPu1) { V1 = PoolBuf[i1]; V2 = PoolBuf[i2]; }
                    else { V1 = PoolBuf[i1*4+A]; V2 = PoolBuf[i2*4+A]; }
                    Val = V1+(V2-V1)*Lerp;
                    x1=x2; y1=y2; // Next
                    // Val equal to Scale reaches the top edge; for example Scale 100, Val 50 and
                    // WavH 100 put the point 50 px above the centre.
                    x2 = AddX + (rw - 1) * (iPoint) / NumVertexSamples; y2 = AddY + -Val * WavH / Scale;
                    // The first valid point only seeds the line; every later point draws a segment
                    // from the previous point.
                    if (FirstVertex) FirstVertex = false;
                    else c.drawLine(x1, y1, x2, y2, p);
                }
                // Reset
                if (OStyle!=RStyle) p.setStyle(OStyle);
                if (OStrokeW != RStrokeW) p.setStrokeWidth(OStrokeW);
                // Restores the clip from the save above, after the paint style and stroke width
                // are reset.
                c.restore();
                if (WithGridY)
                {
                    // Grid labels turn red while a vertical drag is scaling.
                    boolean Ctrling = Up_CtrlCmd==Cmd_Uni && Up_GrpDragMode==1;
                    int i = Ctrling ? Color.RED : Up_RawGridTextColor;

                    float

                    MaxTextS=rh*0.1f, TextS=Math.min(MaxTextS, Math.min((rc.bottom-rc.top)*0.2f, rw/25.0f)),
                    TextX=rc.left+TextS*2.5f, InsetH=Math.max(2.0f, (rc.bottom-rc.top) * 0.02f);
                    p.setTextSize(TextS); p.setColor(i);
                    // Scale value at the top edge and "0" on the centre line.
                    Utils.DrawTextSingle(c, TextX, rc.top + InsetH, 1, __ScaleString, p);
                    Utils.DrawTextSingle(c, TextX, AddY, 17, __Scale0String, p);
                }
            }
        }
    }
    /**
     * Starts at -1 so the first draw builds the label strings for any scale other than -1.
     */
    private int __PrevScale=-1;
    /**
     * Reused colour table filled on every draw of the waveform.
     */
    private final int[] __Graph_Colors = new int[4];
}
