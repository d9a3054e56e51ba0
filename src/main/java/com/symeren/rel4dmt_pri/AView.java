/*
 * Routes single-pointer touches through a tree of hit-test regions rooted at UiRoot and runs a
 * drag-to-scroll state machine for controls. OnTouch hit-tests each event and keeps the pressed
 * region in UiDown, updating its down, inside and scroll flag bits. It sends Down, Move, Up and
 * Cancel drag events to that region's control through UiCmdDragEvent, and calls OnCommand on a
 * release that stays inside without scrolling. A control arms a scroll with Scroll_Setup,
 * Scroll_Perform starts it once movement passes the detect thresholds and reports values through
 * OnScroll, and Scroll_Finish or Scroll_Cancel ends it.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.KeyEvent;

class AView extends ACtrl
{
    enum ScrollState { Progress, Finish, Cancel }
    /**
     * Limited locks to whichever axis first passes detection, after which Scroll_Dir becomes
     * Horizontal or Vertical; Free reports both axes.
     */
    enum ScrollDirection { Horizontal, Vertical, Limited, Free }

    float ViewElapsedTime, ViewDeltaTime;
    long ViewElapsedMils, ViewDeltaMils;
    long ViewStartTick;
    boolean UiInvalidated;
    /**
     * UiDown is the region under the current press and is null when no press is active.
     */
    UiSet UiRoot, UiDown;
    int mViewId;
    float mUiItemScaleMax;
    Paint PaintX;

    /**
     * Rounded pixel points for the press start and the latest event; both are passed to
     * OnCmdDragEvent.
     */
    final private Point UiDownBeg, UiDownEnd;
    private ACtrl Scroll_Ctrl;
    private boolean Scroll_Ready, Scroll_Doing;
    private ScrollDirection Scroll_Dir;
    private PointF Scroll_Start, Scroll_Detect;
    /**
     * ValueOrigin is the value at setup, ValueBefore the last value reported (used for
     * per-callback deltas), and ValueScale converts pointer displacement into value units.
     */
    private PointF Scroll_ValueOrigin, Scroll_ValueBefore, Scroll_ValueScale;

    static boolean IsAlive(AView V)
    { return (V != null && !V.mFinalized); }

    AView(MainActivity Activity, int ViewId)
    {
        super(Activity, -1);
        mViewId = -1;
        // The huge placeholder area is overwritten with mCtrlRect further down, once the control
        // rectangle is set.
        UiRoot = new UiSet(null, new RectF(0, 0, 32767, 32767), null, UiSet.UNDEFINED_ID, 0, UiSet.ATTR_ACTIVE);
        mUiItemScaleMax = 1.1f;
        PaintX = new Paint(Paint.ANTI_ALIAS_FLAG);
        UiDownBeg = new Point();
        UiDownEnd = new Point();
        Scroll_Start = new PointF();
        Scroll_Detect = new PointF();
        Scroll_ValueOrigin = new PointF(); Scroll_ValueBefore = new PointF(); Scroll_ValueScale = new PointF();

        mViewId = ViewId;
        mCtrlRect.set(0, 0, ww, wh);
        UiRoot.Area.set(mCtrlRect);
        mCtrlBgColor = Color.WHITE;
    }

    void Time_RefreshViewTime()
    { mWindow.Time_RefreshViewTime(this); }


    //==================== User Interface: Animation & Handling ====================

    float UiItemScaleEx(float MinScale, float MaxScale, float Coeff, Object Ctrl, int CtrlId)
    {
        // Returns the scale from before this step, or MinScale if the region is not found. Example
        // with Min 1, Max 1.1, Coeff 0.75, Scale 1.0 and the pointer inside: Delta 0.1 moves Scale
        // to 1.075 and 1.0 is returned; the next call returns 1.075.
        float RetScale = MinScale;
        UiSet Ui = UiRoot.FindFast(Ctrl, CtrlId);
        if (Ui != null) {
            RetScale = Ui.Scale;
            // A MaxScale of 0 reuses the region's stored Scale2, falling back to mUiItemScaleMax;
            // any nonzero value is stored for later calls.
            if (MaxScale == 0) MaxScale = (Ui.Scale2 != 0 ? Ui.Scale2 : mUiItemScaleMax);
            else Ui.Scale2 = MaxScale;
            if (Ui.Scale < MinScale) Ui.Scale = MinScale;
            if (Ui.Scale > MaxScale) Ui.Scale = MaxScale;
            // The target is the maximum while the pointer is inside the pressed region and the
            // minimum otherwise. The scale eases toward it and snaps once the gap falls under
            // 0.002.
            float TScale = ((Ui.Flag & UiSet.FLAG_INSIDE) != 0 ? MaxScale : MinScale);
            float Delta = TScale - Ui.Scale;
            if (Math.abs(Delta) < 0.002f) Ui.Scale = TScale;
            else Ui.Scale += (Delta * Coeff);
        }
        return RetScale;
    }
    float UiItemScale2(float MaxScale, Object Ctrl, int CtrlId)
    { return UiItemScaleEx(1.0f, MaxScale, 0.75f, Ctrl, CtrlId); }
    float UiItemScale(Object Ctrl, int CtrlId)
    { return UiItemScaleEx(1.0f, mUiItemScaleMax, 0.75f, Ctrl, CtrlId); }


    //==================== User Interface: Event Handling, Callback ====================

    private void UiCmdDragEvent(CmdDragEvent Evt, SimpleTouch t)
    {
        // Callers only reach here with UiDown non-null; regions whose Ctrl is not an ACtrl get no
        // drag events.
        if (UiDown.Ctrl == null || !(UiDown.Ctrl instanceof ACtrl)) return;
        ACtrl Ctrl = (ACtrl) UiDown.Ctrl;
        int x = Math.round(t.X), y = Math.round(t.Y);

        // The start point is set only on Down, so Move and Up carry the original press point
        // alongside the current one.
        if (Evt == CmdDragEvent.Down) UiDownBeg.set(x, y);
        UiDownEnd.set(x, y);
        // A true return claims the gesture as a scroll, which stops the release from firing
        // OnCommand.
        if (Ctrl.OnCmdDragEvent(Evt, Ctrl, UiDown.CtrlId, UiDownBeg, UiDownEnd))
        { UiDown.Flag |= UiSet.FLAG_SCROLL; }

        // Views are skipped, so only plain controls also receive the raw touch.
        if (!(Ctrl instanceof AView))
        { Ctrl.OnTouch(t); }
    }

    private void UiDownClear(SimpleTouch t, boolean Canceled)
    {
        if (UiDown != null) {
            UiCmdDragEvent(Canceled ? CmdDragEvent.Cancel : CmdDragEvent.Up, t);
            // Flags are reset so the released region no longer reports down, inside or scroll
            // state.
            UiDown.Flag = 0;
            UiDown = null;
        }
    }

    /**
     * These accessors report the press only while the pointer is still inside the region; after
     * dragging out they give null or -1.
     */
    final UiSet UiDownGetUi()
    { return (UiDown != null && (UiDown.Flag & UiSet.FLAG_INSIDE) != 0)? UiDown : null; }
    final Object UiDownGetCtrl()
    { return (UiDown != null && (UiDown.Flag & UiSet.FLAG_INSIDE) != 0)? UiDown.Ctrl : null; }
    final int UiDownGetDownCtrlId()
    { return (UiDown != null && (UiDown.Flag & UiSet.FLAG_INSIDE) != 0)? UiDown.CtrlId : -1; }


    //==================== View Command ====================

    @Override
    void OnCreate(boolean FirstCreate)
    {
        super.OnCreate(FirstCreate);
        if (FirstCreate) {
            mCtrlBgColor = Color.WHITE;
            if (PaintX.getTypeface() != MainActivity.mTypefaceB.get())
            { PaintX.setTypeface(MainActivity.mTypefaceB.get()); }
        }
    }
    @Override
    boolean OnCommand(Object Ctrl, int CtrlId)
    {
        boolean Done = false;
        // Returns false when Ctrl is this view or is not an ACtrl. Subclasses handle their own ids
        // before delegating here.
        if (Ctrl != this && Ctrl instanceof ACtrl) Done = ((ACtrl) Ctrl).OnCommand(Ctrl, CtrlId);
        return Done;
    }

    //==================== User Interface: Key & Touch Event ====================

    boolean OnKeyDown(int keyCode, KeyEvent event)
    { return false; }
    boolean OnKeyUp(int keyCode, KeyEvent event)
    { return false; }
    @Override
    boolean OnTouch(SimpleTouch t)
    {
        boolean Done = false;
        // A second pointer cancels any press and closes popups, and Done stays false.
        if (t.PointerCount > 1) {
            if (UiDown != null) {
                if (Config.logging) TLog.i("Ignore UI for multi-touch: " + UiDown);
                UiDownClear(t, true);
            }
            UiRoot.CloseAllPopups(false);
        } else {
            UiSet UiHit = UiRoot.HitTest(t.X, t.Y, UiSet.ATTR_VISIBLE, UiSet.ATTR_VISIBLE);
            if (UiDown != null) {
                // The inside bit is refreshed on every event, including moves, by comparing the
                // hit region with the pressed one.
                if (UiDown != UiHit) UiDown.Flag &= ~UiSet.FLAG_INSIDE;
                else UiDown.Flag |= UiSet.FLAG_INSIDE;
            }
            if (t.IsDown()) {
                // A new Down while a press is still active cancels the old press first.
                if (UiDown != null) UiDownClear(t, true);
                UiDown = UiHit;
                if (UiDown != null) {
                    if (Config.logging) TLog.i("Touched UI: " + UiDown);
                    if (UiDown.IsInteractable()) {
                        UiDown.Flag = UiSet.FLAG_DOWN | UiSet.FLAG_INSIDE;
                        UiItemScale2(0, UiDown.Ctrl, UiDown.CtrlId);
                        UiCmdDragEvent(CmdDragEvent.Down, t);
                    } else {
                        if (Config.logging) TLog.i("Cancel UI for not-interactable: " + UiDown);
                        UiDownClear(t, true);
                        UiRoot.CloseAllPopups(false);
                    }
                } else UiRoot.CloseAllPopups(false);
            } else if ((t.IsUp() || t.IsCancel())) {
                if (UiDown != null) {
                    boolean ShouldClosePopups = true;
                    // The command fires only for a non-popup region on Up with the pointer inside
                    // and no scroll claimed, and its result decides whether popups close. A
                    // scrolled press still closes popups. A popup region, cancel or outside
                    // release leaves them open.
                    if (!UiDown.IsAttribute(UiSet.ATTR_POPUP) && !t.IsCancel() && (UiDown.Flag & UiSet.FLAG_INSIDE) != 0)
                    { if ((UiDown.Flag & UiSet.FLAG_SCROLL) == 0) ShouldClosePopups = OnCommand(UiDown.Ctrl, UiDown.CtrlId); }
                    else ShouldClosePopups = false;
                    UiDownClear(t, t.IsCancel());
                    if (ShouldClosePopups) UiRoot.CloseAllPopups(false);
                }
                // Up and Cancel are always reported as handled, even with no press.
                return true;
            }
            // Any other action, such as a move, is forwarded as a Move drag event.
            if (UiDown != null) UiCmdDragEvent(CmdDragEvent.Move, t);
            Done = true;
        }
        return Done;
    }

    /**
     * Keeps alpha at 1 for the control being scrolled. While no scroll is armed, it fades by
     * min(0.05, ViewDeltaTime*0.5) per call; for example, a ViewDeltaTime of 0.016 gives 0.008 per
     * call. While armed but not yet scrolling, the alpha is unchanged.
     */
    float Scroll_AnimateAlpha(ACtrl Ctrl, float Alpha)
    {
        if (Scroll_Ctrl == Ctrl && Scroll_IsDoing()) Alpha = 1;
        else if (Alpha > 0 && !Scroll_IsReady()) {
            Alpha -= Math.min(0.05f, ViewDeltaTime * 0.5f);
            if (Alpha < 0) Alpha = 0;
        }
        return Alpha;
    }
    final boolean Scroll_IsAvail(ACtrl Ctrl)
    { return (Scroll_Ctrl == null || Scroll_Ctrl == Ctrl); }
    final boolean Scroll_IsReady()
    { return Scroll_Ready; }
    final boolean Scroll_IsDoing()
    { return Scroll_Doing; }
    /**
     * The value is origin plus scale times displacement; for example, an origin of 100, a scale of
     * -2 and a delta of 10 give 80.
     */
    private void Scroll_DoCallbackWithPoint(float X, float Y, ScrollState State)
    { Scroll_DoCallbackWithValue(Scroll_ValueOrigin.x + Scroll_ValueScale.x * X, Scroll_ValueOrigin.y + Scroll_ValueScale.y * Y, State); }
    private void Scroll_DoCallbackWithValue(float AbsX, float AbsY, ScrollState State)
    {
        // Single-axis scrolls pin the other axis to its origin value, so its reported movement
        // stays zero.
        switch (Scroll_Dir) {
            case Horizontal: AbsY = Scroll_ValueOrigin.y; break;
            case Vertical: AbsX = Scroll_ValueOrigin.x; break;
            default: break;
        }
        // Movement is measured from the previous callback, so ValueBefore must be updated before
        // the next call.
        float MovX = (AbsX - Scroll_ValueBefore.x), MovY = (AbsY - Scroll_ValueBefore.y);
        Scroll_ValueBefore.x = AbsX; Scroll_ValueBefore.y = AbsY;
        Scroll_Ctrl.OnScroll(Scroll_Ctrl, MovX, MovY, AbsX, AbsY, State, Scroll_Dir);
    }
    void Scroll_Setup(ACtrl Ctrl, float X, float Y, float DetectX, float DetectY, float ValueX, float ValueY, float ScaleX, float ScaleY, ScrollDirection Dir)
    {
        // Any earlier scroll is cancelled first, so its control receives a Cancel callback if it
        // had started.
        Scroll_Cancel();
        Scroll_Ctrl = Ctrl; Scroll_Ready = true; Scroll_Doing = false;
        Scroll_Start.x = X; Scroll_Start.y = Y; Scroll_Detect.x = DetectX; Scroll_Detect.y = DetectY;
        Scroll_ValueOrigin.x = ValueX; Scroll_ValueOrigin.y = ValueY; Scroll_ValueBefore.x = ValueX; Scroll_ValueBefore.y = ValueY;
        Scroll_ValueScale.x = ScaleX; Scroll_ValueScale.y = ScaleY;
        Scroll_Dir = Dir;
    }
    void Scroll_Cancel()
    {
        // Cancel reports the origin value, so the movement sent undoes everything since setup.
        if (Scroll_Doing) Scroll_DoCallbackWithValue(Scroll_ValueOrigin.x, Scroll_ValueOrigin.y, ScrollState.Cancel);
        Scroll_Ctrl = null; Scroll_Doing = false; Scroll_Ready = false;
    }
    void Scroll_Finish()
    {
        // Finish reports the last value delivered, so the movement sent is zero.
        if (Scroll_Doing) Scroll_DoCallbackWithValue(Scroll_ValueBefore.x, Scroll_ValueBefore.y, ScrollState.Finish);
        Scroll_Ctrl = null; Scroll_Ready = false; Scroll_Doing = false;
    }
    void Scroll_Perform(float X, float Y)
    {
        if (Scroll_Ready) {
            // Deltas are measured from the setup point, not from the previous event.
            float DeltaX = X - Scroll_Start.x, DeltaY = Y - Scroll_Start.y;
            ScrollDirection LimitDir = Scroll_Dir;
            // Until the scroll starts, Limited picks the dominant axis on each call, and ties go
            // to Horizontal.
            if (LimitDir == ScrollDirection.Limited)
            { LimitDir = (Math.abs(DeltaX) >= Math.abs(DeltaY))? ScrollDirection.Horizontal : ScrollDirection.Vertical; }
            // A scroll starts when displacement on an allowed axis reaches its threshold, or at
            // once if the threshold is 0; for example, DetectX 20 and DeltaX 25 start it. Marking
            // UiDown as scrolling suppresses the release command.
            if (!Scroll_Doing && LimitDir != ScrollDirection.Vertical && (Scroll_Detect.x == 0 || Math.abs(DeltaX) >= Scroll_Detect.x))
            { Scroll_Doing = true; if (Scroll_Dir == ScrollDirection.Limited) Scroll_Dir = ScrollDirection.Horizontal; if (UiDown != null) UiDown.Flag |= UiSet.FLAG_SCROLL; }
            if (!Scroll_Doing && LimitDir != ScrollDirection.Horizontal && (Scroll_Detect.y == 0 || Math.abs(DeltaY) >= Scroll_Detect.y))
            { Scroll_Doing = true; if (Scroll_Dir == ScrollDirection.Limited) Scroll_Dir = ScrollDirection.Vertical; if (UiDown != null) UiDown.Flag |= UiSet.FLAG_SCROLL; }
            // Once started, every call reports Progress, even if the pointer comes back below the
            // threshold.
            if (Scroll_Doing) Scroll_DoCallbackWithPoint(DeltaX, DeltaY, ScrollState.Progress);
        }
    }
}
