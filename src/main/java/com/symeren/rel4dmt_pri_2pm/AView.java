/*
 * Routes single-pointer touches to hit-tested UI items and runs a drag-to-scroll state machine for
 * one control at a time. OnTouch hit-tests UiRoot, keeps the pressed item in UiDown with
 * inside/outside flags, forwards Down, Move, Up and Cancel drag events to its owning control, and
 * on release fires OnCommand unless the press became a scroll. Scroll_Setup arms a scroll,
 * Scroll_Perform starts it once movement passes the detection threshold and reports progress, and
 * Scroll_Finish or Scroll_Cancel end it. The scroll code and drag handlers set FLAG_SCROLL on
 * UiDown, which is what stops the release from counting as a tap.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.KeyEvent;

class AView extends ACtrl
{
	UiSet UiDown;
	boolean UiInvalidated;

	float ViewElapsedTime;
	float ViewDeltaTime;
	long ViewDeltaMils;
	long ViewElapsedMils;
	long ViewStartTick;
	int mViewId;
	UiSet UiRoot;
	float mUiItemScaleMax;
	Paint PaintX;

	private final Point UiDownBeg = new Point();
	private final Point UiDownEnd = new Point();

	static boolean IsAlive(AView V)
	{
		return V != null && !V.mFinalized;
	}

	AView(MainActivity Activity, int ViewId)
	{
		super(Activity, -1);

		mViewId = -1;
		// The root starts with a very large area and is narrowed to the control rectangle a few
		// lines below, once mCtrlRect is set.
		UiRoot = new UiSet(null, new RectF(0, 0, 32767, 32767), null, UiSet.UNDEFINED_ID, 0, UiSet.ATTR_ACTIVE);
		mUiItemScaleMax = 1.1f;
		PaintX = new Paint(Paint.ANTI_ALIAS_FLAG);

		mViewId = ViewId;
		mCtrlRect.set(0, 0, ww, wh);
		UiRoot.Area.set(mCtrlRect);
		mCtrlBgColor = -1;
	}

	void Time_RefreshViewTime()
	{
		mWindow.Time_RefreshViewTime(this);
	}

	/**
	 * Returns the item's scale before this step, or MinScale when the item is not found, then
	 * eases the stored scale by the fraction Coeff toward MaxScale while the pointer is inside and
	 * toward MinScale otherwise. A MaxScale of 0 reuses the item's remembered Scale2, else
	 * mUiItemScaleMax; a nonzero MaxScale is remembered. Example with inside, 1.0 to 1.1, Coeff
	 * 0.75: 1.075, 1.09375, 1.0984375, then the gap 0.0015625 is under 0.002 and it snaps to 1.1.
	 */
	float UiItemScaleEx(float MinScale, float MaxScale, float Coeff, Object Ctrl, int CtrlId)
	{
		float RetScale = MinScale;

		UiSet Ui = UiRoot.FindFast(Ctrl, CtrlId);
		if (Ui != null) {
			RetScale = Ui.Scale;
	
			if (MaxScale == 0)
				MaxScale = Ui.Scale2 != 0 ? Ui.Scale2 : mUiItemScaleMax;
			else
				Ui.Scale2 = MaxScale;
	
			// Clamping first makes a changed range take effect at once rather than easing in from
			// outside it.
			if (Ui.Scale < MinScale)
				Ui.Scale = MinScale;
			if (Ui.Scale > MaxScale)
				Ui.Scale = MaxScale;
	
			float TScale = (Ui.Flag & UiSet.FLAG_INSIDE) != 0 ? MaxScale : MinScale;
			float Delta = TScale - Ui.Scale;
			if (Math.abs(Delta) < 0.002f)
				Ui.Scale = TScale;
			else
				Ui.Scale += Delta * Coeff;
		}

		return RetScale;
	}
	float UiItemScale2(float MaxScale, Object Ctrl, int CtrlId)
	{
		return UiItemScaleEx(1.0f, MaxScale, 0.75f, Ctrl, CtrlId);
	}
	float UiItemScale(Object Ctrl, int CtrlId)
	{
		return UiItemScaleEx(1.0f, mUiItemScaleMax, 0.75f, Ctrl, CtrlId);
	}

	/**
	 * Drag events go only to ACtrl owners. UiDownBeg is fixed on Down and UiDownEnd follows each
	 * event, so handlers see the whole drag span. A true return marks the press as scrolled.
	 */
	private void UiCmdDragEvent(CmdDragEvent Evt, SimpleTouch t)
	{
		if (UiDown.Ctrl == null)
			return;
		if ((UiDown.Ctrl instanceof ACtrl) == false)
			return;
		ACtrl Ctrl = (ACtrl)UiDown.Ctrl;

		int x = Math.round(t.X);
		int y = Math.round(t.Y);
		if (Evt == CmdDragEvent.Down)
			UiDownBeg.set(x, y);
		UiDownEnd.set(x, y);

		if (Ctrl.OnCmdDragEvent(Evt, Ctrl, UiDown.CtrlId, UiDownBeg, UiDownEnd))
			UiDown.Flag |= UiSet.FLAG_SCROLL;

		// Plain controls also get the raw touch; views are skipped.
		if (Ctrl instanceof AView == false)
			Ctrl.OnTouch(t);
	}
	/**
	 * The final Up or Cancel is sent before Flag is reset, so the control always sees the gesture
	 * end.
	 */
	private void UiDownClear(SimpleTouch t, boolean Canceled)
	{
		if (UiDown != null) {
			UiCmdDragEvent(Canceled ? CmdDragEvent.Cancel : CmdDragEvent.Up, t);
			UiDown.Flag = 0;
			UiDown = null;
		}
	}

	/**
	 * These three getters report the press only while the pointer is still over the pressed item.
	 */
	final UiSet UiDownGetUi()
	{
		return UiDown != null && (UiDown.Flag & UiSet.FLAG_INSIDE) != 0 ? UiDown : null;
	}
	final Object UiDownGetCtrl()
	{
		return UiDown != null && (UiDown.Flag & UiSet.FLAG_INSIDE) != 0 ? UiDown.Ctrl : null;
	}
	final int UiDownGetDownCtrlId()
	{
		return UiDown != null && (UiDown.Flag & UiSet.FLAG_INSIDE) != 0 ? UiDown.CtrlId : -1;
	}

	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);

		if (FirstCreate) {
			mCtrlBgColor = -1;
			if (PaintX.getTypeface() != MainActivity.mTypefaceB.get())
				PaintX.setTypeface(MainActivity.mTypefaceB.get());
		}
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		// Commands for other controls are handed to them; the view itself or a non-ACtrl yields
		// false.
		if (Ctrl != this && Ctrl instanceof ACtrl)
			return ((ACtrl)Ctrl).OnCommand(Ctrl, CtrlId);
		return false;
	}

	boolean OnKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	boolean OnKeyUp(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	boolean OnTouch(SimpleTouch t)
	{
		// A second pointer cancels the current press and closes popups, and the touch is reported
		// as unhandled.
		if (t.PointerCount > 1) {
			if (UiDown != null) {
				if (Config.logging)
					TLog.i("Ignore UI for multi-touch: " + UiDown);
				UiDownClear(t, true);
			}
			UiRoot.CloseAllPopups(false);
		}
		else {
			UiSet UiHit = UiRoot.HitTest(t.X, t.Y, UiSet.ATTR_VISIBLE, UiSet.ATTR_VISIBLE);

			// The inside flag is refreshed on every single-pointer event, including the release.
			if (UiDown != null) {
				if (UiDown != UiHit)
					UiDown.Flag &= ~UiSet.FLAG_INSIDE;
				else
					UiDown.Flag |= UiSet.FLAG_INSIDE;
			}

			if (t.IsDown()) {
				// A new press first cancels any leftover one.
				if (UiDown != null)
					UiDownClear(t, true);

				UiDown = UiHit;
				if (UiDown != null) {
					if (Config.logging)
						TLog.i("Touched UI: " + UiDown);
					if (UiDown.IsInteractable()) {
						UiDown.Flag = UiSet.FLAG_DOWN | UiSet.FLAG_INSIDE;
						// One easing step runs right away, so the pressed item starts growing on
						// the down event.
						UiItemScale2(0.0f, UiDown.Ctrl, UiDown.CtrlId);
						UiCmdDragEvent(CmdDragEvent.Down, t);
					}
					else {
						if (Config.logging)
							TLog.i("Cancel UI for not-interactable: " + UiDown);
						UiDownClear(t, true);
						UiRoot.CloseAllPopups(false);
					}
				}
				else {
					UiRoot.CloseAllPopups(false);
				}
			}
			else if (t.IsUp() || t.IsCancel()) {
				if (UiDown != null) {
					boolean ShouldClosePopups = true;
					// A command fires only for a non-popup item released, not canceled, with the
					// pointer inside and no scroll. Popups stay open for popup items, canceled or
					// outside releases, or when the command returns false; a scrolled press still
					// closes them.
					if (UiDown.IsAttribute(UiSet.ATTR_POPUP) == false && t.IsCancel() == false && (UiDown.Flag & UiSet.FLAG_INSIDE) != 0) {
						if ((UiDown.Flag & UiSet.FLAG_SCROLL) == 0)
							ShouldClosePopups = OnCommand(UiDown.Ctrl, UiDown.CtrlId);
					}
					else {
						ShouldClosePopups = false;
					}

					UiDownClear(t, t.IsCancel());

					if (ShouldClosePopups)
						UiRoot.CloseAllPopups(false);

					return true;
				}
				return true;
			}

			// Any event that is neither down nor up counts as a move.
			if (UiDown != null)
				UiCmdDragEvent(CmdDragEvent.Move, t);
			return true;
		}

		return false;
	}

	enum ScrollState
	{
		Progress,
		Finish,
		Cancel,
	}

	enum ScrollDirection
	{
		Horizontal,
		Vertical,
		Limited,
		Free,
	}

	private ACtrl Scroll_Ctrl;
	private ScrollDirection Scroll_Dir;
	private boolean Scroll_Ready;
	private boolean Scroll_Doing;
	private PointF Scroll_Start = new PointF();
	private PointF Scroll_Detect = new PointF();
	private PointF Scroll_ValueOrigin = new PointF();
	private PointF Scroll_ValueBefore = new PointF();
	private PointF Scroll_ValueScale = new PointF();

	/**
	 * Alpha is held at 1 while this control scrolls. When nothing is armed it fades by the smaller
	 * of 0.05 and half the frame time, floored at 0; at 0.016 s per frame that is 0.008 per call.
	 */
	float Scroll_AnimateAlpha(ACtrl Ctrl, float Alpha)
	{
		if (Scroll_Ctrl == Ctrl && Scroll_IsDoing())
			Alpha = 1.0f;
		else if (Alpha > 0.0f && Scroll_IsReady() == false) {
			Alpha -= Math.min(0.05f, ViewDeltaTime * 0.5f);
			if (Alpha < 0.0f)
				Alpha = 0.0f;
		}
		return Alpha;
	}

	final boolean Scroll_IsAvail(ACtrl Ctrl) { return Scroll_Ctrl == null || Scroll_Ctrl == Ctrl; }
	final boolean Scroll_IsReady() { return Scroll_Ready; }
	final boolean Scroll_IsDoing() { return Scroll_Doing; }

	/**
	 * Maps the pointer offset to a value as origin plus scale times offset; origin 100, scale -2,
	 * drag 30 gives 40.
	 */
	private void Scroll_DoCallbackWithPoint(float X, float Y, ScrollState State)
	{
		float AbsX = Scroll_ValueOrigin.x + Scroll_ValueScale.x * X;
		float AbsY = Scroll_ValueOrigin.y + Scroll_ValueScale.y * Y;
		Scroll_DoCallbackWithValue(AbsX, AbsY, State);
	}
	/**
	 * Vertical and Horizontal pin the unused axis to its origin. The control gets the change since
	 * the last callback plus the absolute value.
	 */
	private void Scroll_DoCallbackWithValue(float AbsX, float AbsY, ScrollState State)
	{
		switch (Scroll_Dir) {
		case Vertical:
			AbsX = Scroll_ValueOrigin.x;
			break;
		case Horizontal:
			AbsY = Scroll_ValueOrigin.y;
			break;
		}

		float MovX = AbsX - Scroll_ValueBefore.x;
		float MovY = AbsY - Scroll_ValueBefore.y;
		Scroll_ValueBefore.x = AbsX;
		Scroll_ValueBefore.y = AbsY;

		Scroll_Ctrl.OnScroll(Scroll_Ctrl, MovX, MovY, AbsX, AbsY, State, Scroll_Dir);
	}

	void Scroll_Setup(ACtrl Ctrl, float X, float Y, float DetectX, float DetectY, float ValueX, float ValueY, float ScaleX, float ScaleY, ScrollDirection Dir)
	{
		// Any earlier scroll is canceled first, so its control gets a Cancel if it had started.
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
		// Starting Before at the origin makes the first reported movement relative to the origin.
		Scroll_ValueBefore.y = ValueY;
		Scroll_ValueScale.x = ScaleX;
		Scroll_ValueScale.y = ScaleY;

		Scroll_Dir = Dir;
	}

	void Scroll_Cancel()
	{
		// A cancel hands the control its origin value back.
		if (Scroll_Doing)
			Scroll_DoCallbackWithValue(Scroll_ValueOrigin.x, Scroll_ValueOrigin.y, ScrollState.Cancel);

		Scroll_Ctrl = null;
		Scroll_Doing = false;
		Scroll_Ready = false;
	}

	void Scroll_Finish()
	{
		// Finish reports the last value, so the reported movement is zero.
		if (Scroll_Doing)
			Scroll_DoCallbackWithValue(Scroll_ValueBefore.x, Scroll_ValueBefore.y, ScrollState.Finish);

		Scroll_Ctrl = null;
		Scroll_Ready = false;
		Scroll_Doing = false;
	}

	void Scroll_Perform(float X, float Y)
	{
		if (Scroll_Ready) {
			float DeltaX = X - Scroll_Start.x;
			float DeltaY = Y - Scroll_Start.y;
			ScrollDirection LimitDir = Scroll_Dir;

			// Limited picks whichever axis has the larger drag; ties go horizontal.
			if (LimitDir == ScrollDirection.Limited) {
				if (Math.abs(DeltaX) >= Math.abs(DeltaY))
					LimitDir = ScrollDirection.Horizontal;
				else
					LimitDir = ScrollDirection.Vertical;
			}

		//Horizontal
			if (!Scroll_Doing && LimitDir != ScrollDirection.Vertical && (Scroll_Detect.x == 0 || Math.abs(DeltaX) >= Scroll_Detect.x)) {
				Scroll_Doing = true;
				if (Scroll_Dir == ScrollDirection.Limited)
					Scroll_Dir = ScrollDirection.Horizontal;
				// The press is marked scrolled so its release issues no command.
				if (UiDown != null)
					UiDown.Flag |= UiSet.FLAG_SCROLL;
			}

		//Vertical
			if (!Scroll_Doing && LimitDir != ScrollDirection.Horizontal && (Scroll_Detect.y == 0 || Math.abs(DeltaY) >= Scroll_Detect.y)) {
				Scroll_Doing = true;
				if (Scroll_Dir == ScrollDirection.Limited)
					Scroll_Dir = ScrollDirection.Vertical;
				if (UiDown != null)
					UiDown.Flag |= UiSet.FLAG_SCROLL;
			}

			if (Scroll_Doing)
				Scroll_DoCallbackWithPoint(DeltaX, DeltaY, ScrollState.Progress);
		}
	}
}
