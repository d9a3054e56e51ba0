/*
 * A vertical scroll control splits its area into a client region and a button strip ButtonWidth
 * wide on the right, and registers each as a UiSet under command ids 0 and 1. A touch that goes
 * down on the button strip starts a vertical drag through the owning AView. OnScroll records drag
 * samples and, on finish, turns the newest ones into a fling estimate, then rounds and clamps it
 * to an integer target. OnDraw eases CardScroll toward CardTarget on each frame while no drag is
 * active, and writes the result into both UiSets' ScrollY. Targets are kept negated, so 0 is the
 * top.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.Arrays;

class ACtrlVScroll extends ACtrl
{
	private static final float CardStep = 1f;

	// Scroll
	static final int ScrollNumRecents = 3;
	/**
	 * Holds the last ScrollNumRecents drag positions, with their times in seconds, in the matching
	 * slots of ScrollRecentTimes; each Progress step shifts them left, so the newest sample is
	 * always last.
	 */
	final float[] ScrollRecentDatas = new float[ScrollNumRecents];
	final float[] ScrollRecentTimes = new float[ScrollNumRecents];
	/**
	 * Current position in cards, eased toward CardTarget by OnDraw; with CardStep 1 it equals
	 * ScrollY.
	 */
	private float CardScroll;
	/**
	 * Negated target, kept by both clamp blocks in the range from -max(0, mScrollSize - visible)
	 * to 0.
	 */
	int CardTarget;
	/**
	 * Target when the drag began, used to measure how far the finger moved the content.
	 */
	int CardTargetBefore;

	private float mScrollAlpha = 1.0f;

	int mScrollSize;
	boolean mScrollable;
	AView mView;
	final Rect mRcClient = new Rect();
	final Rect mRcButton = new Rect();

	static final int Cmd_VScrollClient = 0;
	static final int Cmd_VScrollButton = 1;

	int mButtonWidth;

	ACtrlVScroll(MainActivity _Acty, AView _View, int _CtrlId, int ButtonWidth)
	{
		super(_Acty, _CtrlId);
		mView = _View;
		mButtonWidth = ButtonWidth;
	}

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}

	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		if(!super.OnLayoutBegin(FirstLayout)) 
			return false;
		if(!FirstLayout)
		{
			OnChangeLayout();
		}
		return true;

	}

	/**
	 * Returns false only when the view won't hand scrolling to this control; a non-scrollable
	 * control still consumes the touch.
	 */
	@Override boolean OnTouch(SimpleTouch touch)
	{
		if(!mView.Scroll_IsAvail(this))
		{
			return false;
		}
		
		if(!mScrollable)
		{
			return true;
		}

		UiSet UiRoot = mView.UiRoot;
		UiSet UiDown = mView.UiDown;
		final boolean IsDownCtrl = UiDown != null && UiDown.Ctrl == this;

		if(touch.IsDown())
		{
			// A new drag is set up only when no scroll is already prepared, and only for a press
			// on the button strip.
			if(!mView.Scroll_IsReady())
			{
				UiSet Group = UiRoot.FindFast(this, Cmd_VScrollButton);
				if(Group != null && IsDownCtrl && UiDown.CtrlId==Cmd_VScrollButton)
				{
					// Snapping CardScroll to the target makes the drag start from the settled
					// position, not from a value still in mid-animation.
					CardTargetBefore = CardTarget;
					CardScroll = CardTarget;
					Group.ScrollY = CardTarget * CardStep;
					// Seeding the history with the start position and time means a release with no
					// movement sums to zero motion, not to stale samples.
					Arrays.fill(ScrollRecentDatas, Group.ScrollY);
					Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis() / 1000.0f);
					mView.Scroll_Setup(this, touch.X, touch.Y, 0, mWindow.mUiScale * 15, 0, Group.ScrollY, 0, 2, AView.ScrollDirection.Vertical);
					TLog.e("Scroll_Setup()");
				}
			}
		}
		else if(touch.IsUp() || touch.IsCancel())
		{
			if(touch.IsCancel())
			{
				TLog.e("Scroll_Cancel()");
				mView.Scroll_Cancel();
			}
			else
			{
				TLog.e("Scroll_Finish()");
				mView.Scroll_Finish();
			}
		}
		else if(touch.IsMove())
		{
			mView.Scroll_Perform(touch.X, touch.Y);
		}
		return true;
	}

	@Override void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir)
	{
		// Scroll events for other controls go to the base class unchanged.
		if(Ctrl != this)
		{
			super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
			return;
		}

		UiSet UiRoot = mView.UiRoot;
		UiSet Group = UiRoot.FindFast(this, Cmd_VScrollButton);
		if(Group == null)
		{
			return;
		}

		final float UiScale = mWindow.mUiScale;

		// Scrolling
		{
			CardScroll = AbsY / CardStep;
			float Now = SystemClock.uptimeMillis() / 1000.0f;
			if(State == AView.ScrollState.Progress)
			{
				for(int i = 1;i < ScrollNumRecents;i++)
				{
					ScrollRecentDatas[i - 1] = ScrollRecentDatas[i];
					ScrollRecentTimes[i - 1] = ScrollRecentTimes[i];
				}
				ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;
				ScrollRecentTimes[ScrollNumRecents - 1] = Now;
			}
			// td sums position deltas and tt sums time deltas over sample pairs whose newer sample
			// is under 0.1 s old, so a pause before release cancels the fling.
			if(State == AView.ScrollState.Finish)
			{
				float td = 0,tt = 0;
				for(int i = 1;i < ScrollNumRecents;i++)
				{
					// Ignore samples older than 0.1 s
					if(Now - ScrollRecentTimes[i] > 0.1f)
						continue;
					float d = ScrollRecentDatas[i] - ScrollRecentDatas[i - 1];
					float t = ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];
					td += d;
					tt += t;
				}
				float OverThreshold = 0.75f;
				float SpeedThreshold = 5.0f * UiScale;
				float MinTimeThreshold = 0.0001f;
				float ManualCardScroll = CardScroll - CardTargetBefore;

				// Example with UiScale 1: CardTargetBefore 0, CardScroll -3.2, td -12 and tt 0.05
				// give a fast scroll; speed -240, ToAdd -60, OverScroll -0.1, so ss = -63.3, which
				// rounds to -63.
				boolean FastScroll = Math.abs(ManualCardScroll) >= OverThreshold && Math.abs(td) >= SpeedThreshold && tt >= MinTimeThreshold;
				float OverScroll, ss;
				{
					float OverScrollAmount = FastScroll ? 0.1f : 0.5f;
					// When td is 0 the nudge is positive; a nudge of 0.5 makes rounding go toward
					// the motion direction, e.g. -3.2 with td 1 gives -2.7, which rounds to -3.
					OverScroll = td >= 0 ? OverScrollAmount : -OverScrollAmount;
				}
				if(FastScroll)
				{
					// Over Scrolling
					float ScrollSpdPerS = (td / tt) / CardStep;
					float ToAdd = ((ScrollSpdPerS) * (0.25f));
					ss = CardScroll + ToAdd + OverScroll;
					ss = Math.round(ss);
					CardTarget = (int)ss;
					TLog.v("Scroll [Ovr]: " + "SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=" + ScrollSpdPerS + ", OS=" + OverScroll);
				}
				else
				{
					// Stop Scrolling
					ss = OverScroll + (CardScroll);
					ss = Math.round(ss);
					CardTarget = (int)ss;
					TLog.v("Scroll [Man]: " + "SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=NONE, OS=" + OverScroll);
				}

				final int _NumCards = mScrollSize;
				final int NumCardsVisible = NumCardsVisible();
				// Negate, clamp to the range, negate back; if mScrollSize is smaller than the
				// visible count, the second check leaves 0. With size 100 and visible 40, the
				// target -63 above becomes -60.
				CardTarget = -CardTarget;
				if(CardTarget > (_NumCards - NumCardsVisible))
				{
					CardTarget = (_NumCards - NumCardsVisible);
				}
				if(CardTarget < 0)
				{
					CardTarget = 0;
				}
				CardTarget = -CardTarget;
				TLog.e("CardTarget=" + CardTarget);
			}
		}
	}

	/**
	 * The visible count is the control's pixel height, so mScrollSize and CardTarget are in the
	 * same units.
	 */
	private int NumCardsVisible()
	{
		Rect rc = mCtrlRect;
		int NumCards = rc.height();
		return NumCards;
	}

	/**
	 * Re-clamps the target after a layout change, since the height, and so the visible count, may
	 * have changed.
	 */
	private void OnChangeLayout()
	{
		final int _NumCards = mScrollSize;
		final int NumCardsVisible = NumCardsVisible();
		CardTarget = -CardTarget;
		if(CardTarget > (_NumCards - NumCardsVisible))
		{
			CardTarget = (_NumCards - NumCardsVisible);
		}

		if(CardTarget < 0)
		{
			CardTarget = 0;
		}
		CardTarget = -CardTarget;

		mScrollAlpha = 1.0f;
	}

	UiSet GetClient()
	{
		return mView  == null ? null : mView.UiRoot.FindFast(this, Cmd_VScrollClient);
	}

	float GetScroll()
	{
		UiSet Client = GetClient();
		return Client==null ? 0 : Client.ScrollY;
	}
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		Rect rc = mCtrlRectOut;
		if(mScrollable)
		{
			UiSet Client = UiRoot.FindFast(this, Cmd_VScrollClient);
			if(Client == null)
			{
				// The rectangles are computed only when the UiSet is missing, so later changes to
				// mCtrlRectOut don't reach existing entries.
				mRcClient.set(rc.left, rc.top, rc.right - mButtonWidth, rc.bottom);
				Client = UiRoot.Add(new RectF(mRcClient), this, Cmd_VScrollClient);
			}
			UiSet Button = UiRoot.FindFast(this, Cmd_VScrollButton);
			if(Button == null)
			{
				mRcButton.set(rc.right - mButtonWidth, rc.top, rc.right, rc.bottom);
				Button = UiRoot.Add(new RectF(mRcButton), this, Cmd_VScrollButton);
			}
			// On each frame CardScroll moves 15% of the remaining gap, e.g. a gap of 10 gives a
			// step of 1.5; below 0.01 it snaps to the target.
			if(!mView.Scroll_IsDoing())
			{
				float SpeedMax = 1.0f;
				float SpeedScale = 0.15f;
				float Speed;
				float Diff = CardTarget - CardScroll;
				if(Math.abs(Diff) < 0.01f * SpeedMax)
				{
					CardScroll = CardTarget;
				}
				else
				{
					Speed = SpeedScale * Diff;
					CardScroll += Speed;
				}
			}
			Client.ScrollY = Button.ScrollY = CardScroll * CardStep;
			if(c != null && p != null)
			{
				final float ScrollAlpha = 1.0f;
				mScrollAlpha = ScrollAlpha;
				int ColorBkgnd = 0x22000000;
				Utils.DrawRect(c, mRcButton.left, mRcButton.top, mRcButton.right, mRcButton.bottom, ColorBkgnd, true, p);

				// The margin is a tenth of the button width and at least 1, e.g. width 24 gives 2.
				int Margin = Math.max(1, (mRcButton.right - mRcButton.left) * 1 / 10);
				int l = mRcButton.left + Margin;
				int r = mRcButton.right - Margin;
				int t = mRcButton.top + Margin;
				int b = mRcButton.bottom - Margin;

				// -CardScroll turns the negated position back into a positive offset for the bar.
				ACtrlUtil.VScrollBar_DrawEx(c, p, l, t, r, b, mScrollSize, NumCardsVisible(), -CardScroll, ScrollAlpha, -1, false);
			}
		}
		else
		{
			// Without scrolling, the whole rectangle is the client and no button is registered.
			UiSet Client = UiRoot.FindFast(this, Cmd_VScrollClient);
			if(Client == null)
			{
				mRcClient.set(rc);
				UiRoot.Add(new RectF(rc), this, Cmd_VScrollClient);
			}
		}
	}
}
