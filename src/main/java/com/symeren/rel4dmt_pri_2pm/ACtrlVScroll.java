/*
 * Runs a vertical scroller made of two touch regions, a client area and a button strip on the
 * right, whose shared offset moves in whole steps. A touch-down on the button starts a scroll
 * through the view, and moves and releases are passed on to it. The view reports progress back
 * through OnScroll, which keeps a short history of positions and, on finish, picks an integer
 * target offset. Each OnDraw eases the displayed offset toward that target and pushes it into both
 * regions' ScrollY.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.Arrays;

class ACtrlVScroll extends ACtrl
{
	static final int Cmd_VScrollClient = 0;
	static final int Cmd_VScrollButton = 1;
	static final int ScrollNumRecents = 3;

	UiSet GetClient()
	{
		return mView == null? null : mView.UiRoot.FindFast(this, Cmd_VScrollClient);
	}

	float GetScroll()
	{
		UiSet Client = GetClient();
		return Client == null? 0.0f : Client.ScrollY;
	}

	/**
	 * Returns false only when the view reports scrolling unavailable for this control; otherwise
	 * it consumes every event, even when the control is not scrollable.
	 */
	boolean OnTouch(SimpleTouch t)
	{
		if(!mView.Scroll_IsAvail(this))
			return false;
		do
		{
			if(!mScrollable)
				break;
			UiSet UiRoot = mView.UiRoot;
			UiSet UiDown = mView.UiDown;
			if(t.IsDown())
			{
				if(!mView.Scroll_IsReady())
				{
					UiSet Group = UiRoot.FindFast(this, Cmd_VScrollButton);
					if(Group != null)
					{
						// The drag begins only if the element under the finger is this control's
						// own button region. The drag then restarts from the settled target, and
						// the history is filled with that position and the current time so the
						// first speed estimate starts at zero.
						if((UiDown != null) && (UiDown.Ctrl == this) && (UiDown.CtrlId == Cmd_VScrollButton))
						{
							CardTargetBefore = CardTarget;
							CardScroll = CardTarget;
							Group.ScrollY = CardTarget * 1.0f;
							Arrays.fill(ScrollRecentDatas, Group.ScrollY);
							Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis() / 1000.0f);
							mView.Scroll_Setup(this, t.X, t.Y, 0, 15 * mWindow.mUiScale, 0, Group.ScrollY, 0, 2.0f, AView.ScrollDirection.Vertical);
							
							TLog.e("Scroll_Setup()");
						}
					}
				}
			}
			else if(t.IsUp()|| t.IsCancel())
			{
				if(t.IsCancel())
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
			else if(t.IsMove())
				mView.Scroll_Perform(t.X, t.Y);
		}
		while(false);
		return true;
	}

	private final static float CardStep = 1.0f;
	int CardTarget;
	private float CardScroll;
	int CardTargetBefore;
	
	/**
	 * Scroll callbacks for other controls go to the base class. AbsY becomes the live offset,
	 * because CardStep is 1. During progress, each sample shifts the three-entry history left and
	 * appends the newest one last. On finish, a velocity is taken from samples newer than 0.1 s,
	 * and a target is chosen and then clamped.
	 */
	void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir)
	{
		if(Ctrl != this)
		{
			super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
			return;
		}
		UiSet UiRoot = mView.UiRoot;
		UiSet Group = UiRoot.FindFast(this, Cmd_VScrollButton);
		if(Group == null)
			return;

		final float UiScale = mWindow.mUiScale;
			
		CardScroll = AbsY/CardStep;
		
		float NowSecs = SystemClock.uptimeMillis() / 1000.0f;
		if(State == AView.ScrollState.Progress)
		{
			for(int i = 1; i < ScrollNumRecents; i++)
			{
				ScrollRecentDatas[i - 1] = ScrollRecentDatas[i];
				ScrollRecentTimes[i - 1] = ScrollRecentTimes[i];
			}
			ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;
			ScrollRecentTimes[ScrollNumRecents - 1] = NowSecs;
		}
		
		if(State == AView.ScrollState.Finish)
		{
			float DistSum = 0.0f;			
			float TimeSum = 0.0f;
			// Each pair (i-1, i) counts only when its later sample is within 0.1 s of now, so a
			// pause before release gives zero speed.
			for(int i = 1; i < ScrollNumRecents; i++)
			{
				if (NowSecs - ScrollRecentTimes[i] > 0.1f)
					continue;
					
				float Dist = ScrollRecentDatas[i] - ScrollRecentDatas[i - 1];
				float Time = ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];				
				DistSum += Dist;
				TimeSum += Time;
			}
					
			
			float ManualScroll = CardScroll - CardTargetBefore; 
			// Speed is used only if the drag moved at least 0.75 step from where it began, the
			// recent motion is at least 5 scaled pixels, and time has passed. Example: with
			// CardScroll -40.3, DistSum -30 and TimeSum 0.05, the speed is -600/s. Adding 0.25 s
			// of that and the -0.1 overscroll rounds to -190.
			boolean UseSpeed = ((Math.abs(ManualScroll) >= (1.0f * CardStep * 0.75f)) && (Math.abs(DistSum) >= (5.0f * UiScale)) && (TimeSum >= 0.0001f));
			float UnitMin = UseSpeed ? (0.1f * CardStep) : (0.5f * CardStep);
			float OverScroll = DistSum >= 0?  UnitMin : -UnitMin;
				
			if (UseSpeed)
			{
				final float ScrollSpdPerS = DistSum / TimeSum / CardStep;
				final float ScrollTmLength = 0.25f;
				CardTarget = Math.round(CardScroll + ScrollSpdPerS * ScrollTmLength + OverScroll);
				TLog.v("Scroll [Ovr]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=" + ScrollSpdPerS + ", OS=" + OverScroll);
			}
			else
			{
				// Without speed, the half-step nudge in the direction of the last motion makes
				// round() settle on the neighbouring step. For example, -40.3 - 0.5 rounds to -41.
				// A DistSum of zero counts as positive.
				CardTarget = Math.round(CardScroll + OverScroll);
				TLog.v("Scroll [Man]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=NONE, OS=" + OverScroll);
			}

			// CardTarget is stored negated; clamp its magnitude to the scrollable range
			int _NumCards = mScrollSize;
			int NumCardsVisible = NumCardsVisible();
			CardTarget = -CardTarget;
			if(CardTarget > _NumCards - NumCardsVisible)
				CardTarget = _NumCards - NumCardsVisible;
			if(CardTarget < 0)
				CardTarget = 0;
			CardTarget = -CardTarget;

			TLog.e("CardTarget=" + CardTarget);
			


		}
	}

	int mButtonWidth;
	AView mView;

	int mScrollSize;
	boolean mScrollable;
	final Rect mRcClient = new Rect();
	final Rect mRcButton = new Rect();

	final float[] ScrollRecentDatas = new float[ScrollNumRecents];
	final float[] ScrollRecentTimes = new float[ScrollNumRecents];
	private float mScrollAlpha = 1.0f;
		
	/**
	 * ButtonWidth is the pixel width taken from the right edge of the control for the button
	 * region.
	 */
	ACtrlVScroll(MainActivity _Acty, AView _View, int _CtrlId, int ButtonWidth)
	{
		super(_Acty, _CtrlId);
		mView = _View;
		mButtonWidth = ButtonWidth;
	}

	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}

	/**
	 * The visible amount is the control's pixel height, so mScrollSize is measured in the same
	 * units.
	 */
	private int NumCardsVisible()
	{
		return mCtrlRect.height();
	}

	/**
	 * This re-clamps the target after a size change. For example, with mScrollSize 500 and height
	 * 200, a target of -350 becomes -300.
	 */
	private void OnChangeLayout()
	{
		int _NumCards = mScrollSize;
		int NumCardsVisible = NumCardsVisible();
		CardTarget = -CardTarget;
		if(CardTarget > _NumCards - NumCardsVisible)
			CardTarget = _NumCards - NumCardsVisible;
		if(CardTarget < 0)
			CardTarget = 0;
		CardTarget = -CardTarget;
		
		mScrollAlpha = 1.0f;
	}

	/**
	 * On the first layout this returns false and leaves the target untouched; later layouts
	 * re-clamp it.
	 */
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		if(!super.OnLayoutBegin(FirstLayout))
			return false;
		if(FirstLayout)
			return false;
		OnChangeLayout();
		return true;
	}

	/**
	 * The hit regions are added to UiRoot only when missing, so their rectangles are fixed by the
	 * first draw. Passing a null canvas or paint still updates regions and animation but draws
	 * nothing.
	 */
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		Rect rc = mCtrlRectOut;
		if(mScrollable)
		{
			UiSet Client = UiRoot.FindFast(this, Cmd_VScrollClient);
			if(Client == null)
			{
				mRcClient.set(rc.left, rc.top, rc.right - mButtonWidth, rc.bottom);
				Client = UiRoot.Add(new RectF(mRcClient), this, Cmd_VScrollClient);
			}
			UiSet Button = UiRoot.FindFast(this, Cmd_VScrollButton);
			if(Button == null)
			{
				mRcButton.set(rc.right - mButtonWidth, rc.top, rc.right, rc.bottom);
				Button = UiRoot.Add(new RectF(mRcButton), this, Cmd_VScrollButton);
			}

			if(!mView.Scroll_IsDoing())
			{
				// While no drag is active, the offset closes 15% of the gap on each draw and snaps
				// once the gap is within 0.01. For example, target -100 and scroll -80 gives -83
				// on the next frame.
				float Delta = CardTarget - CardScroll;
				if(Math.abs(Delta) < 0.01f)
					CardScroll = CardTarget;
				else
					CardScroll += Delta * 0.15f;
			}
			Button.ScrollY = CardScroll * 1.0f;
			Client.ScrollY = CardScroll * 1.0f;

			if((c != null) && (p != null))
			{
				mScrollAlpha = 1.0f;
					
				int sl = mRcButton.left, st = mRcButton.top, sr = mRcButton.right, sb = mRcButton.bottom;
				Utils.DrawRect(c, sl, st, sr, sb, 0x22000000, true, p);
				// The thumb area is inset by a tenth of the button width, at least 1 px; a 20 px
				// button leaves 2 px on each side.
				int inset = Math.max(1, (sr - sl) * 1 / 10);
				sl += inset;
				sr -= inset;
				st += inset;
				sb -= inset;
				
				// The offset is negated so the bar receives a non-negative position.
				ACtrlUtil.VScrollBar_DrawEx(c, p, sl, st, sr, sb, mScrollSize, NumCardsVisible(), -CardScroll, mScrollAlpha, Color.WHITE, false);
			}
		}
		else
		{
			// When not scrollable, the client region covers the whole control and no button region
			// exists.
			UiSet Client = UiRoot.FindFast(this, Cmd_VScrollClient);
			if(Client == null)
			{
				mRcClient.set(rc);
				Client = UiRoot.Add(new RectF(rc), this, Cmd_VScrollClient);
			}
		}
	}
}
