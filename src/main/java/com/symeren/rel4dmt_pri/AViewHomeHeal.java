/*
 * Home screen that draws a stretched background, a logo and a corporate image, and treats a tap
 * anywhere as a request to open the AViewIdex view. On each draw, OnDraw registers a full-screen
 * hit region for Cmd_HnxLogin if it is missing and loads each bitmap from drawable resources into
 * the auto-resource cache the first time. A tap on that region reaches OnCommand through the base
 * touch handling, and OnCommand replaces this view. The back key opens custom dialog -1.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;

class AViewHomeHeal extends AView
{
    static final int Cmd_Mgmt = 0;
    static final int Cmd_HnxLogin = 1;
    static final int Cmd_HnxSetup = 2;

    boolean IsModeLogin;
    final String LogoName = "logo.web";
    /**
     * Only the cache key depends on Config.PrivHeal; either way the bitmap is loaded from the
     * "home_corp" drawable.
     */
    final String CorpName = Config.PrivHeal?
            "heal.web" : "relive.web";

    AViewHomeHeal(MainActivity Atvt)
    {
        super(Atvt, 3);
    }

    @Override
    void OnCreate(boolean FirstCreate)
    {
        super.OnCreate(FirstCreate);
        Rect rc = mCtrlRect;
        rc.width();
        rc.height();
    }

    @Override
    boolean OnKeyDown(int keyCode, KeyEvent event)
    {
        boolean Done = false;
        // Only a back key-down is handled here; every other key falls through to the base, which
        // returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mActivity.ShowCustomDialog(-1);
                Done = true;
            }
        }
        return (Done? true : super.OnKeyDown(keyCode, event));
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId)
    {
        boolean Done = true;
        // Commands from other controls go to the base. For this view's own ids only Cmd_HnxLogin
        // acts, but every id returns true.
        if (Ctrl != this) Done = super.OnCommand(Ctrl, CtrlId);
        else {
            switch (CtrlId) {
                case Cmd_HnxLogin:
                    AView V = new AViewIdex(mActivity);
                    mWindow.View_Replace(true, V);
                    break;
            }
        }
        return Done;
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        //==== Full-screen touch area
        if (UiRoot.FindFast(this, Cmd_HnxLogin) == null) UiRoot.Add(new RectF(0, 0, ww, wh), this, Cmd_HnxLogin);
        //==== Background
        Bitmap bmBack = GetAutoBmp("Back");
        // Bitmaps are looked up by key on every draw and loaded from resources only on a cache
        // miss.
        if (bmBack == null)
        {
            int R_drawable_home_back = mActivity.getResources().getIdentifier("home_back", "drawable", mActivity.getPackageName());
            bmBack = Utils.GetBitmapR(mActivity, R_drawable_home_back);
            AddAutoRes("Back", bmBack);
        }
        //==== Logo
        Bitmap bmLogo = GetAutoBmp(LogoName);
        if (bmLogo == null)
        {
            int R_drawable_home_logo = mActivity.getResources().getIdentifier("home_logo", "drawable", mActivity.getPackageName());
            bmLogo = Utils.GetBitmapR(mActivity, R_drawable_home_logo);
            AddAutoRes(LogoName, bmLogo);
        }
        //==== Corp.
        Bitmap bmCorp = GetAutoBmp(CorpName);
        if (bmCorp == null)
        {
            int R_drawable_home_corp = mActivity.getResources().getIdentifier("home_corp", "drawable", mActivity.getPackageName());
            bmCorp = Utils.GetBitmapR(mActivity, R_drawable_home_corp);
            AddAutoRes(CorpName, bmCorp);
        }
        float sx, sy, su;
        //==== Draw Background
        sx = (ww+2) / (float) bmBack.getWidth(); sy = (wh+2) / (float) bmBack.getHeight();
        p.setAlpha(255); Utils.DrawBitmapXform(c, bmBack, p, ww*0.5f, wh*0.5f, sx, sy, 0.0f);
        //==== Draw Logo
        su = ww*0.8f / (float) bmLogo.getWidth();
        p.setAlpha(255); Utils.DrawBitmapXform(c, bmLogo, p, ww*0.5f, wh*0.45f, su, su, 0.0f);
        //==== Draw Corp.
        su = ww*0.5f / (float) bmCorp.getWidth();
        p.setAlpha(255); Utils.DrawBitmapXformEx(c, bmCorp, p, ww*0.5f, wh*0.95f, 0.5f, 1.0f, su, su, 0.0f);
    }
}
