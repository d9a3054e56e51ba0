/*
 * A base view that sends single-finger touches to one UI item at a time, animates the scale of a
 * pressed item, and runs a threshold-triggered scroll gesture for one control. OnTouch hit-tests
 * UiRoot on every event and keeps the pressed item in UiDown. It forwards Down/Move/Up/Cancel drag
 * events to that item's control, and on a release inside an item that did not scroll it calls
 * OnCommand. A control starts a scroll with Scroll_Setup, feeds positions to Scroll_Perform, and
 * ends it with Scroll_Finish or Scroll_Cancel. Once a scroll starts, Scroll_Perform flags UiDown
 * as scrolled, so the release is not also treated as a click.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;

class AView extends ACtrl {
    /*package*/ int mViewId = -1;

    /*package*/ float ViewElapsedTime;  // 경과 시간
    /*package*/ long ViewElapsedMils;   // 경과 시간 (밀리초)
    /*package*/ float ViewDeltaTime;    // 프레임 시간
    /*package*/ long ViewDeltaMils;     // 프레임 시간 (밀리초)
    /*package*/ long ViewStartTick;

    /*package*/ UiSet UiRoot = new UiSet(null, new RectF(0, 0, 32767, 32767), null, UiSet.UNDEFINED_ID, 0, UiSet.ATTR_ACTIVE);
    /*package*/ UiSet UiDown;
    /*package*/ boolean UiInvalidated = false;
    /*package*/ float mUiItemScaleMax = 1.1f;
    /*package*/ Paint PaintX = new Paint(Paint.ANTI_ALIAS_FLAG);
    /*package*/ static boolean IsAlive(AView V) { return (V != null && !V.mFinalized); }

    enum ScrollState {
        Progress,   // 진행중
        Finish,     // 완료
        Cancel      // 취소
    }

    enum ScrollDirection {
        Horizontal,
        Vertical,
        Limited,    // detect에 의해 방향이 설정됨
        Free
    }

    /**
     * UiDownBeg is set only on Down, while UiDownEnd follows every drag event; both hold touch
     * coordinates rounded to ints.
     */
    private final android.graphics.Point UiDownBeg = new android.graphics.Point();
    private final android.graphics.Point UiDownEnd = new android.graphics.Point();
    private ScrollDirection Scroll_Dir;
    /**
     * Ready is true from Scroll_Setup until finish or cancel; Doing becomes true only once a
     * detect threshold is crossed.
     */
    private boolean Scroll_Ready;
    private boolean Scroll_Doing;
    private ACtrl Scroll_Ctrl;
    private android.graphics.PointF Scroll_Start = new android.graphics.PointF();
    private android.graphics.PointF Scroll_Detect = new android.graphics.PointF();
    private android.graphics.PointF Scroll_ValueOrigin = new android.graphics.PointF();
    /**
     * Holds the value sent in the previous callback, so each callback can report movement since
     * the last one.
     */
    private android.graphics.PointF Scroll_ValueBefore = new android.graphics.PointF();
    private android.graphics.PointF Scroll_ValueScale = new android.graphics.PointF();

    void Time_RefreshViewTime() { mWindow.Time_RefreshViewTime(this); }

    /*package*/ AView(MainActivity Activity, int ViewId) {
        super(Activity, -1);

        mViewId = ViewId;
        mCtrlRect.set(0, 0, ww, wh);
        UiRoot.Area.set(mCtrlRect);
        mCtrlBgColor = Color.WHITE;
    }

    /*
    * Ui 객체의 스케일 애니매이션 값 구하기 (이전 프레임의 스케일을 반환)
    *   MaxScale이 0이면 이전에 지정된 값 또는 mUiItemScaleMax를 사용함
    *   Ui 객체가 없으면 MinScale을 반환
    * */
    /*package*/ float UiItemScaleEx(float MinScale, float MaxScale, float Coeff, Object Ctrl, int CtrlId) {
        // Returns the scale stored before this call's step, then moves the stored scale toward its
        // target. Example with Coeff 0.75 going from 1.0 to 1.1: it returns 1.0 and stores 1.075,
        // then returns 1.075 and stores 1.09375.
        UiSet Ui = UiRoot.FindFast(Ctrl, CtrlId);

        if (Ui != null) {
            final float RetScale = Ui.Scale;
            final float TScale;

            // A MaxScale of 0 reuses the maximum saved by an earlier call; a nonzero value is
            // saved in Scale2 for later calls.
            if (MaxScale == 0) {
                if (Ui.Scale2 != 0) MaxScale = Ui.Scale2;
                else MaxScale = mUiItemScaleMax;
            } else Ui.Scale2 = MaxScale;

            if (Ui.Scale < MinScale) Ui.Scale = MinScale;
            if (Ui.Scale > MaxScale) Ui.Scale = MaxScale;
            // The target is the maximum only while the pointer is still inside the pressed item;
            // otherwise the scale shrinks back to MinScale.
            if ((Ui.Flag & UiSet.FLAG_INSIDE) != 0) TScale = MaxScale;
            else TScale = MinScale;

            {
                final float Delta = TScale - Ui.Scale;

                // Snaps to the target once within 0.002, so the easing stops instead of creeping
                // toward it forever.
                if (Math.abs(Delta) < 0.002f) Ui.Scale = TScale;
                else Ui.Scale += Delta * Coeff;
            }

            return RetScale;
        }

        // An unregistered control gets MinScale, and no state changes.
        return MinScale;
    }

    /*package*/ float UiItemScale2(float MaxScale, Object Ctrl, int CtrlId) {
        return UiItemScaleEx(1.0f, MaxScale, 0.75f, Ctrl, CtrlId);
    }
    /*package*/ float UiItemScale(Object Ctrl, int CtrlId) {
        return UiItemScaleEx(1.0f, mUiItemScaleMax, 0.75f, Ctrl, CtrlId);
    }

    private void UiCmdDragEvent(ACtrl.CmdDragEvent Evt, SimpleTouch t) {
        // Only ACtrl controls receive drag events; the begin point is captured on Down only.
        if (UiDown.Ctrl != null && UiDown.Ctrl instanceof ACtrl) {
            final ACtrl Ctrl = (ACtrl) UiDown.Ctrl;
            final int x = Math.round(t.X);
            final int y = Math.round(t.Y);

            if (Evt == ACtrl.CmdDragEvent.Down) UiDownBeg.set(x, y);
            UiDownEnd.set(x, y);

            // If the control returns true, FLAG_SCROLL is set, which stops OnCommand from running
            // on release.
            if (Ctrl.OnCmdDragEvent(Evt, Ctrl, UiDown.CtrlId, UiDownBeg, UiDownEnd)) UiDown.Flag |= UiSet.FLAG_SCROLL;
            if (!(Ctrl instanceof AView)) Ctrl.OnTouch(t);  // 자식 컨트롤이 아니면 Ctrl로 그대로 전달시킴 (캡처)
        }
    }
    /**
     * Sends Up or Cancel to the control before resetting the flags, and does nothing when nothing
     * is pressed.
     */
    private void UiDownClear(SimpleTouch t, boolean Canceled) {
        if (UiDown != null) {
            UiCmdDragEvent(Canceled ? ACtrl.CmdDragEvent.Cancel : ACtrl.CmdDragEvent.Up, t);
            UiDown.Flag = 0;
            UiDown = null;
        }
    }

    /*package*/ final UiSet UiDownGetUi() {
        // These three getters report the press only while the pointer is inside the item;
        // otherwise they return null or -1.
        return (UiDown == null || (UiDown.Flag & UiSet.FLAG_INSIDE) == 0) ? null : UiDown;
    }
    /*package*/ final Object UiDownGetCtrl() {
        return (UiDown == null || (UiDown.Flag & UiSet.FLAG_INSIDE) == 0) ? null : UiDown.Ctrl;
    }
    /*package*/ final int UiDownGetDownCtrlId() {
        return (UiDown == null || (UiDown.Flag & UiSet.FLAG_INSIDE) == 0) ? -1 : UiDown.CtrlId;
    }

    @Override
    /*package*/ void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);

        if (FirstCreate) {
            mCtrlBgColor = Color.WHITE;
            if (PaintX.getTypeface() != MainActivity.mTypefaceB.get())
                PaintX.setTypeface(MainActivity.mTypefaceB.get());
        }
    }

    @Override
    /*package*/ boolean OnCommand(Object Ctrl, int CtrlId) {
        // Passes the command on to another ACtrl; commands aimed at this view return false here
        // and are left to subclasses.
        if (Ctrl != this && Ctrl instanceof ACtrl) return ((ACtrl) Ctrl).OnCommand(Ctrl, CtrlId);
        return false;
    }

    /*package*/ boolean OnKeyDown(int keyCode, KeyEvent event) { return false; }

    /*package*/ boolean OnKeyUp(int keyCode, KeyEvent event) { return false; }

    @Override
    /*package*/ boolean OnTouch(SimpleTouch t) {
        // A second finger cancels the current press and closes all popups, with no hit-test.
        if (t.PointerCount > 1) {
            if (UiDown != null) {
                if (Config.logging) TLog.i("Ignore UI for multi-touch: " + UiDown);
                UiDownClear(t, true);
            }
            UiRoot.CloseAllPopups(false);
            return false;
        }

        UiSet UiHit = UiRoot.HitTest(t.X, t.Y, UiSet.ATTR_VISIBLE, UiSet.ATTR_VISIBLE);

        if (UiDown != null) {
            // FLAG_INSIDE is refreshed before the event is handled, so an Up sees whether the
            // finger ended on the same item.
            if (UiDown != UiHit) UiDown.Flag &= ~UiSet.FLAG_INSIDE;
            else UiDown.Flag |= UiSet.FLAG_INSIDE;  // Hit!
        }

        // Down일때 단 하나의 UI 객체만을 선택하여 작업을 수행
        // UiDown이 이미 생성돼 있으면, 이전 Down 과정은 취소로 간주하고 clear
        if (t.IsDown()) {
            if (UiDown != null) {
                // 이전 drag & down 과정은 취소
                UiDownClear(t, true);
            }

            UiDown = UiHit;

            if (UiDown != null) {
                if (Config.logging) TLog.i("Touched UI: " + UiDown);

                if (UiDown.IsInteractable()) {
                    // This overwrites the flags and drops any FLAG_SCROLL left from an earlier
                    // press.
                    UiDown.Flag = UiSet.FLAG_DOWN | UiSet.FLAG_INSIDE;

                    // Advances the item's scale one step toward its stored maximum at the moment
                    // of the press; the return value is not used.
                    UiItemScale2(0, UiDown.Ctrl, UiDown.CtrlId);
                    UiCmdDragEvent(ACtrl.CmdDragEvent.Down, t);
                } else {
                    if (Config.logging) TLog.i("Cancel UI for not-interactable: " + UiDown);
                    UiDownClear(t, true);
                    UiRoot.CloseAllPopups(false);
                }
            } else UiRoot.CloseAllPopups(false);
        } else
        // 손가락이 떼어지면 (취소가 아닌 경우), 클릭으로 간주하고 커맨드 실행
        if (t.IsUp() || t.IsCancel()) {
            if (UiDown != null) {
                boolean ShouldClosePopups = true;
                // Popups stay open for a popup item, a cancel, or a release outside the item. A
                // non-scrolled click lets OnCommand's result decide, and a scrolled release inside
                // still closes them.
                if (UiDown.IsAttribute(UiSet.ATTR_POPUP)
                    || (t.IsCancel())
                    || (UiDown.Flag & UiSet.FLAG_INSIDE) == 0)
                    ShouldClosePopups = false;
                else if ((UiDown.Flag & UiSet.FLAG_SCROLL) == 0) ShouldClosePopups = OnCommand(UiDown.Ctrl, UiDown.CtrlId);
                UiDownClear(t, t.IsCancel());
                if (ShouldClosePopups) UiRoot.CloseAllPopups(false);

                return true;
            }

            return true;
        }

        // TouchMove가 발생하면, 마지막 touch down 방향으로 눌림 및 입력 효과를 유지시킴
        if (UiDown != null) {
            UiCmdDragEvent(ACtrl.CmdDragEvent.Move, t);
            return true;
        }

        return true;
    }

    float Scroll_AnimateAlpha(ACtrl Ctrl, float Alpha) {
        // Alpha stays at 1 while this control is scrolling. When no scroll is ready, it fades each
        // call by min(0.05, ViewDeltaTime*0.5), for example 0.008 at ViewDeltaTime 0.016. While a
        // scroll is ready but not started, alpha is held.
        if (Scroll_Ctrl == Ctrl && Scroll_IsDoing()) Alpha = 1.0f;
        else if (Alpha > 0 && !Scroll_IsReady())
            if ((Alpha -= Math.min(0.05f, ViewDeltaTime * 0.5f)) < 0) Alpha = 0;
        return Alpha;
    }

    /*package*/ final boolean Scroll_IsAvail(ACtrl Ctrl) { return (Scroll_Ctrl == null || Scroll_Ctrl == Ctrl); }
    /*package*/ final boolean Scroll_IsReady() { return Scroll_Ready; }
    /*package*/ final boolean Scroll_IsDoing() { return Scroll_Doing; }

    private void Scroll_DoCallbackWithPoint(float X, float Y, ScrollState State) {
        // Maps the touch delta into value space; for example, origin 100, scale 0.5 and delta 40
        // give 120.
        final float AbsX = Scroll_ValueOrigin.x + Scroll_ValueScale.x * X;
        final float AbsY = Scroll_ValueOrigin.y + Scroll_ValueScale.y * Y;

        Scroll_DoCallbackWithValue(AbsX, AbsY, State);
    }

    private void Scroll_DoCallbackWithValue(float AbsX, float AbsY, ScrollState State) {
        // Horizontal pins Y to its origin and Vertical pins X to its origin; other directions pass
        // both values through.
        switch (Scroll_Dir) {
            case Horizontal:
                AbsY = Scroll_ValueOrigin.y;
                break;
            case Vertical:
                AbsX = Scroll_ValueOrigin.x;
                break;
        }

        // Movement is taken relative to the previous callback, not the origin.
        final float MovX = AbsX - Scroll_ValueBefore.x;
        final float MovY = AbsY - Scroll_ValueBefore.y;

        Scroll_ValueBefore.x = AbsX;
        Scroll_ValueBefore.y = AbsY;

        Scroll_Ctrl.OnScroll(Scroll_Ctrl, MovX, MovY, AbsX, AbsY, State, Scroll_Dir);
    }

    /*package*/ void Scroll_Setup(    // Scroll 시작을 준비함
            ACtrl Ctrl,                 // OnScroll 콜백을 받을 Ctrl
            float X, float Y,           // 시작 좌표
            float DetectX,              // 이 값 이상 넘어가야 scroll로 간주 (0이면 바로 시작)
            float DetectY,
            float ValueX,               // 시작 값
            float ValueY,
            float ScaleX,               // 1이면 좌표 이동량 그대로, 1 이하면 축소, 1 이상이면 확대 (이동량에 곱해짐)
            float ScaleY,               // 1이면 좌표 이동량 그대로, 1 이하면 축소, 1 이상이면 확대 (이동량에 곱해짐)
            ScrollDirection Dir)        // 스크롤 방향, 수평 일 경우 Y값은 바뀌지 않음
    {
        // Cancelling first sends Cancel to any scroll that is still in progress.
        Scroll_Cancel();
        Scroll_Ctrl = Ctrl;
        Scroll_Ready = true;
        Scroll_Doing = false;

        Scroll_Start.x = X;
        Scroll_Start.y = Y;
        Scroll_Detect.x = DetectX;
        Scroll_Detect.y = DetectY;
        Scroll_ValueOrigin.x = ValueX;
        Scroll_ValueOrigin.y = ValueY;
        Scroll_ValueBefore.x = ValueX;
        Scroll_ValueBefore.y = ValueY;
        Scroll_ValueScale.x = ScaleX;
        Scroll_ValueScale.y = ScaleY;
        Scroll_Dir = Dir;
    }

    /*package*/ void Scroll_Cancel() {
        // A cancel reports the origin value, which lets the control restore its start; Finish
        // reports the last value sent.
        if (Scroll_Doing) Scroll_DoCallbackWithValue(Scroll_ValueOrigin.x, Scroll_ValueOrigin.y, ScrollState.Cancel);
        Scroll_Ctrl = null;
        Scroll_Doing = false;
        Scroll_Ready = false;
    }

    /*package*/ void Scroll_Finish() {
        if (Scroll_Doing) Scroll_DoCallbackWithValue(Scroll_ValueBefore.x, Scroll_ValueBefore.y, ScrollState.Finish);
        Scroll_Ctrl = null;
        Scroll_Ready = false;
        Scroll_Doing = false;
    }

    /*package*/ void Scroll_Perform(float X, float Y) {
        // 시작 값과 detect 기준 값을 넘어서면, 스크롤 시작
        if (Scroll_Ready) {
            final float DeltaX = X - Scroll_Start.x;
            final float DeltaY = Y - Scroll_Start.y;

            ScrollDirection LimitDir = Scroll_Dir;
            // Limited picks the axis with the larger delta, and a tie goes to Horizontal.
            if (LimitDir == ScrollDirection.Limited)
                if (Math.abs(DeltaX) >= Math.abs(DeltaY)) LimitDir = ScrollDirection.Horizontal;
                else
                    LimitDir = ScrollDirection.Vertical;

            // A zero threshold starts at once. When the scroll starts, a Limited direction is
            // fixed to the chosen axis, so later calls keep it.
            if (!Scroll_Doing && LimitDir != ScrollDirection.Vertical
                && (Scroll_Detect.x == 0 || Math.abs(DeltaX) >= Scroll_Detect.x)) {
                Scroll_Doing = true;
                if (Scroll_Dir == ScrollDirection.Limited) Scroll_Dir = ScrollDirection.Horizontal;
                if (UiDown != null) UiDown.Flag |= UiSet.FLAG_SCROLL;   // 전달됨, 중복 처리 안함
            }
            if (!Scroll_Doing && LimitDir != ScrollDirection.Horizontal
                && (Scroll_Detect.y == 0 || Math.abs(DeltaY) >= Scroll_Detect.y)) {
                Scroll_Doing = true;
                if (Scroll_Dir == ScrollDirection.Limited) Scroll_Dir = ScrollDirection.Vertical;
                if (UiDown != null) UiDown.Flag |= UiSet.FLAG_SCROLL;   // 전달됨, 중복 처리 안함
            }
            // Progress is sent on every call once started, including the call that crossed the
            // threshold.
            if (Scroll_Doing) Scroll_DoCallbackWithPoint(DeltaX, DeltaY, ScrollState.Progress);
        }
    }
}
