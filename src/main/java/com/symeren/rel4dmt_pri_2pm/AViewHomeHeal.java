/*
 * Shows a home screen with a stretched background, a logo and a corporate mark, and treats a tap
 * anywhere as Cmd_HnxLogin, which replaces the window's current view with an AViewIdex. The back
 * key opens custom dialog -1. Each bitmap is loaded from a drawable resource looked up by name on
 * first draw and cached with AddAutoRes, so later frames reuse it.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;

class AViewHomeHeal extends AView
{
	static final int Cmd_Mgmt = 0;
	static final int Cmd_HnxLogin = 1;
	static final int Cmd_HnxSetup = 2;

	final String LogoName = "logo.web";
	final String CorpName;
	boolean IsModeLogin;

	AViewHomeHeal(MainActivity Atvt)
	{
		super(Atvt, 3);

		// Only the cache key changes with Config.PrivHeal; both keys load the home_corp drawable.
		CorpName = Config.PrivHeal ? "heal.web" : "relive.web";
	}

	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}

	@Override
	boolean OnKeyDown(int keyCode, KeyEvent event)
	{
		boolean KeyConsumed = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			mActivity.ShowCustomDialog(-1);
			return true;
		}

		return KeyConsumed || super.OnKeyDown(keyCode, event);
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		// Commands from other controls take the base routing.
		if (Ctrl != this)
			return super.OnCommand(Ctrl, CtrlId);

		switch (CtrlId) {
		case Cmd_HnxLogin:
			{
				final AView V = new AViewIdex(mActivity);
				mWindow.View_Replace(true, V);
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
	//Background
	{
		// One full-window hit item is registered, guarded by FindFast so it is added only once.
		// Every touch then lands on it, and its release runs Cmd_HnxLogin.
		if (UiRoot.FindFast(this, Cmd_HnxLogin) == null)
			UiRoot.Add(new RectF(0, 0, ww, wh), this, Cmd_HnxLogin);
	}
	{
		// Cache first; the resource is looked up and decoded only on a miss.
		Bitmap bmBack = GetAutoBmp("Back");
		if (bmBack == null) {
			int R_drawable_home_back = mActivity.getResources().getIdentifier("home_back", "drawable", mActivity.getPackageName());
			bmBack = Utils.GetBitmapR(mActivity, R_drawable_home_back);
			AddAutoRes("Back", bmBack);
		}
		{
			Bitmap bmLogo = GetAutoBmp(LogoName);
			if (bmLogo == null) {
				int R_drawable_home_logo = mActivity.getResources().getIdentifier("home_logo", "drawable", mActivity.getPackageName());
				bmLogo = Utils.GetBitmapR(mActivity, R_drawable_home_logo);
				AddAutoRes(LogoName, bmLogo);
			}
			Bitmap bmCorp = GetAutoBmp(CorpName);
			if (bmCorp == null) {
				int R_drawable_home_corp = mActivity.getResources().getIdentifier("home_corp", "drawable", mActivity.getPackageName());
				bmCorp = Utils.GetBitmapR(mActivity, R_drawable_home_corp);
				AddAutoRes(CorpName, bmCorp);
			}

			// The background is stretched on each axis to the window plus 2 pixels. A 540-wide
			// bitmap on a 1080-wide window gives 1082/540, about 2.004.
			float sx = ((float)(ww + 2)) / bmBack.getWidth();
			float sy = ((float)(wh + 2)) / bmBack.getHeight();
			p.setAlpha(255);
			Utils.DrawBitmapXform(c, bmBack, p, ww * 0.5f, wh * 0.5f, sx, sy, 0.0f);
			// The logo keeps its aspect ratio at 80% of the window width, centered at 45% of the
			// height.
			float su = ww * 0.8f / bmLogo.getWidth();
			p.setAlpha(255);
			Utils.DrawBitmapXform(c, bmLogo, p, ww * 0.5f, wh * 0.45f, su, su, 0.0f);
			// The corporate mark is scaled uniformly to half the window width and drawn at 95% of
			// the height.
			su = ww * 0.5f / bmCorp.getWidth();
			p.setAlpha(255);
			Utils.DrawBitmapXformEx(c, bmCorp, p, ww * 0.5f, wh * 0.95f, 0.5f, 1.0f, su, su, 0.0f);
		}
	}
	}
};
