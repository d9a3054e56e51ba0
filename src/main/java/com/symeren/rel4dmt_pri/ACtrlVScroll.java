/*
 * A vertical scroller control that splits its area into a client region and a button strip of
 * mButtonWidth pixels, and scrolls in whole-step "card" units. Dragging on the button strip feeds
 * AView's scroll machinery, which calls back into OnScroll. There, recent positions are recorded
 * while dragging, and on release a snapped, clamped CardTarget is chosen from the fling speed.
 * OnDraw then eases CardScroll toward that target on every frame and copies it into both hit
 * regions' ScrollY. CardTarget is kept as zero or negative, so the scrollbar is drawn with
 * -CardScroll.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.Arrays;

class ACtrlVScroll extends ACtrl
{

	static final int Cmd_VScrollClient = 0;
	static final int Cmd_VScrollButton = 1;

	AView mView;
	final Rect mRcClient = new Rect();
	final Rect mRcButton = new Rect();
	int mButtonWidth;

	/**
	 * Short history of drag samples, with the oldest at index 0 and the newest at the last index,
	 * used to estimate release speed.
	 */
	static final int ScrollNumRecents		= 3;
	final float[] ScrollRecentDatas			= new float[ScrollNumRecents];
	final float[] ScrollRecentTimes			= new float[ScrollNumRecents];
	/**
	 * Snapped resting position, clamped to the range -(mScrollSize - visible) through 0.
	 */
	int CardTarget;
	/**
	 * Target at the moment a drag began, so OnScroll can measure how far the finger moved it.
	 */
	int CardTargetBefore;
	/**
	 * Current, possibly fractional, position that OnDraw eases toward CardTarget.
	 */
	private float CardScroll;
	private static final float CardStep		= 1.0f;

	private float mScrollAlpha				= 1.0f;
	int mScrollSize;
	boolean mScrollable;

	ACtrlVScroll(MainActivity _Acty,AView _View,int _CtrlId,int ButtonWidth)
	{
		super(_Acty,_CtrlId);
		mView=_View;
		mButtonWidth = ButtonWidth;
	}



	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}

	/**
	 * Re-clamps the target on every layout after the first, because the visible height may have
	 * changed.
	 */
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		do
		{
			if(!super.OnLayoutBegin(FirstLayout) || FirstLayout){ break; }
			OnChangeLayout();
			return true;
		}
		while(false);
		return false;
	}



	/**
	 * Consumes every event while the view allows this control to scroll, even when there is
	 * nothing to scroll.
	 */
	@Override boolean OnTouch(SimpleTouch t)
	{
		do
		{
			if(!mView.Scroll_IsAvail(this)){ break; }
			if(!mScrollable){ return true; }
			UiSet UiRoot = mView.UiRoot;
			UiSet UiDown = mView.UiDown;
			if(t.IsDown())
			{
				// A drag starts only when the press landed on this control's button region. The
				// position is first synced to the target so the drag starts from rest. The history
				// is filled with the current position and time so that the first speed estimate is
				// not taken from stale samples.
				if(!mView.Scroll_IsReady())
				{
					UiSet Group  = UiRoot.FindFast(this,Cmd_VScrollButton);
					if(Group != null && UiDown != null && UiDown.Ctrl == this && UiDown.CtrlId == Cmd_VScrollButton)
					{
						CardTargetBefore = CardTarget;
						CardScroll  = (float) CardTarget;
						Group.ScrollY = CardTarget * CardStep;
						Arrays.fill(ScrollRecentDatas,Group.ScrollY);
						Arrays.fill(ScrollRecentTimes,SystemClock.uptimeMillis() / 1000.0f);
						mView.Scroll_Setup(this, t.X, t.Y, 0.0f, 15.0f * mWindow.mUiScale, 0.0f, Group.ScrollY, 0.0f, 2.0f, AView.ScrollDirection.Vertical);
						TLog.e("Scroll_Setup()");
					}
				}
			}
			else
			if(t.IsUp() || t.IsCancel())
			{
				if(t.IsCancel()){ TLog.e("Scroll_Cancel()"); mView.Scroll_Cancel(); }else{ TLog.e("Scroll_Finish()"); mView.Scroll_Finish(); }
			}
			else
			if(t.IsMove())
			{
				mView.Scroll_Perform(t.X, t.Y);
			}
			return true;
		}
		while(false);
		return false;
	}


	@Override void OnScroll(ACtrl Ctrl,float MovX,float MovY,float AbsX,float AbsY,AView.ScrollState State,AView.ScrollDirection Dir)
	{
		do
		{
			// Scroll callbacks meant for other controls go to the base class.
			if(Ctrl != this){ super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir); break; }
			UiSet UiRoot = mView.UiRoot;
			UiSet Group = UiRoot.FindFast(this, Cmd_VScrollButton);
			if(Group == null){ break; }
			final float UiScale = mWindow.mUiScale;
			CardScroll = AbsY / CardStep;
			float NowSecs = SystemClock.uptimeMillis() / 1000.0f;
			if(State == AView.ScrollState.Progress)
			{
				// Shifts the history left by one and appends the newest sample.
				for(int i = 1; i < ScrollNumRecents; i++)
				{
					ScrollRecentDatas[i  - 1] = ScrollRecentDatas[i];
					ScrollRecentTimes[i  - 1] = ScrollRecentTimes[i];
				}
				ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;
				ScrollRecentTimes[ScrollNumRecents - 1] = NowSecs;
			}
			if(State == AView.ScrollState.Finish)
			{
				float DistSum = 0.0f, TimeSum = 0.0f;
				// Only the intervals whose later sample is within 0.1 s of release are summed, so
				// a finger that paused before lifting yields no fling.
				for(int i = 1; i < ScrollNumRecents; i++)
				{
					if((NowSecs - ScrollRecentTimes[i]) > (0.3f / 3.0f)){ continue; }
					float Dist =  ScrollRecentDatas[i] - ScrollRecentDatas[i - 1];
					float Time =  ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];
					DistSum += Dist;
					TimeSum += Time;
				}
				float ManualScroll = CardScroll - CardTargetBefore;
				// Speed is used only if the drag moved at least 0.75 steps, covered 5 scaled
				// pixels recently, and took a non-zero time.
				boolean UseSpeed = Math.abs(ManualScroll) >= 0.75f && Math.abs(DistSum) >= 5.0f * UiScale && TimeSum >= (1.0f / 10000.0f);
				float OverScrollMax=UseSpeed ? 0.1f : 0.5f;
				float OverScroll    = DistSum >= 0.0f ? OverScrollMax : -OverScrollMax;
				// Example: CardScroll -3.2, DistSum -40, TimeSum 0.05 gives a speed of -800, so
				// the target is round(-3.2 - 200 - 0.1) = -203 before clamping. Without speed and
				// with DistSum negative, the target is round(-3.7) = -4.
				if(UseSpeed)
				{
					float ScrollSpdPerS = (DistSum / TimeSum) / CardStep;
					CardTarget = Math.round(CardScroll + 0.25f * ScrollSpdPerS + OverScroll);
					TLog.v("Scroll [Ovr]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=" + ScrollSpdPerS + ", OS=" + OverScroll);
				}else{ CardTarget = Math.round(CardScroll + OverScroll); TLog.v("Scroll [Man]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=NONE, OS=" + OverScroll); }
				int _NumCards = mScrollSize;
				int NumCardsVisible = NumCardsVisible();
				// The target is negated, clamped to 0 through size minus visible, then negated
				// back. The upper bound is applied first, so if the content is smaller than the
				// view the result is 0.
				CardTarget = -CardTarget;
				if(CardTarget > _NumCards - NumCardsVisible){CardTarget = _NumCards - NumCardsVisible;}
				if(CardTarget < 0){ CardTarget = 0; }
				CardTarget = -CardTarget;
				TLog.e("CardTarget=" + CardTarget);
			}
		}
		while(false);
	}

	/**
	 * Uses the control's pixel height as the visible count.
	 */
	private int NumCardsVisible(){ return mCtrlRect.height(); }



	private void OnChangeLayout()
	{
		final int _NumCards = mScrollSize;
		int NumCardsVisible = NumCardsVisible();
		CardTarget = -CardTarget;
		if(CardTarget > _NumCards - NumCardsVisible){CardTarget = _NumCards - NumCardsVisible;}
		if(CardTarget < 0){ CardTarget = 0; }
		CardTarget = -CardTarget;
		mScrollAlpha = 1.0f;
	}

	/**
	 * Returns null when there is no view or the client region has not been added yet.
	 */
	UiSet GetClient(){
		return mView == null ? null : mView.UiRoot.FindFast(this, Cmd_VScrollClient);
	}



	float GetScroll()
	{
		UiSet Client = GetClient();
		return Client == null? 0: Client.ScrollY;
	}

	@Override void OnDraw(final Canvas c, final Paint p, final UiSet UiRoot, final UiSet UiDown)
	{
		final Rect rc = mCtrlRectOut;

		// Both hit regions are added lazily on the first draw. Later draws reuse them, and
		// mRcButton keeps the rectangle set then.
		if(mScrollable)
		{
			UiSet Client = UiRoot.FindFast(this, Cmd_VScrollClient);
			if(Client == null)
			{
				mRcClient.set(rc.left, rc.top, rc.right - mButtonWidth, rc.bottom);
				Client = UiRoot.Add(new RectF(mRcClient), this,  Cmd_VScrollClient);
			}

			UiSet Button = UiRoot.FindFast(this, Cmd_VScrollButton);
			if(Button == null)
			{
				mRcButton.set(rc.right - mButtonWidth, rc.top, rc.right, rc.bottom);
				Button = UiRoot.Add(new RectF(mRcButton), this, Cmd_VScrollButton);
			}

			// When no drag is active, each frame closes 15% of the remaining gap and snaps once
			// under 0.01. For example, target -4 from -3 gives -3.15.
			if(!mView.Scroll_IsDoing()){ float Delta = CardTarget - CardScroll; if(Math.abs(Delta) < 0.01f){ CardScroll = CardTarget; }else{ CardScroll += 0.15f * Delta; } }

			Client.ScrollY = Button.ScrollY = CardScroll * CardStep;

			// A draw without a canvas or paint still advances the animation and the regions'
			// ScrollY.
			if(c == null || p == null){ return; }

			mScrollAlpha = 1.0f;

			int sl = mRcButton.left;
			int st = mRcButton.top;
			int sr = mRcButton.right;
			int sb = mRcButton.bottom;

			Utils.DrawRect(c, sl, st, sr, sb, 0x22000000, true, p);

			// Insets the bar by a tenth of the strip width, at least 1 pixel; a 20-pixel strip
			// gives 2.
			int inset = Math.max(1, ((sr - sl) * 1 / 10));
			sl += inset; sr -= inset;
			st += inset; sb -= inset;

			ACtrlUtil.VScrollBar_DrawEx(c, p, sl, st, sr, sb, mScrollSize, NumCardsVisible(), -CardScroll, mScrollAlpha, -1, false);
		}
		else
		{
			UiSet Client = UiRoot.FindFast(this, Cmd_VScrollClient);
			if(Client == null)
			{
				mRcClient.set(rc);
				UiRoot.Add(new RectF(rc), this,  Cmd_VScrollClient);
			}
		}
	}
}
