/*
 * A home screen that draws a background, a logo and a corporate mark scaled to the window, and
 * treats a tap anywhere as the login command. On each draw, OnDraw registers a full-screen UI item
 * under Cmd_HnxLogin if none exists, so AView's touch routing turns a release on it into
 * OnCommand. That command replaces this view with AViewIdex. Bitmaps are loaded once from drawable
 * resources looked up by name and cached under their key. The back key opens a custom dialog.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;

class AViewHomeHeal extends AView {
    /**
     * Only Cmd_HnxLogin is acted on in this class.
     */
    final static int
        Cmd_Mgmt = 0,
        Cmd_HnxLogin = 1,
        Cmd_HnxSetup = 2;

    final String LogoName = "logo.web";
    /**
     * The cache key for the corporate mark, chosen by Config.PrivHeal.
     */
    final String CorpName = (Config.PrivHeal ? "heal.web" : "relive.web");
    boolean IsModeLogin;

    AViewHomeHeal(MainActivity Activity) {
        super(Activity, 3);
    }

    @Override
    /*package*/ void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);

        final Rect rc = mCtrlRect;
        final int Wid = rc.width();
        final int Hei = rc.height();
    }

    @Override
    /*package*/ boolean OnKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on ACTION_DOWN; other keys fall through to the base, which returns
        // false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    mActivity.ShowCustomDialog(-1);
                    return true;
            }
        }

        return super.OnKeyDown(keyCode, event);
    }

    @Override
    /*package*/ boolean OnCommand(Object Ctrl, int CtrlId) {
        // Every command addressed to this view counts as handled, even an unknown id; commands
        // from other controls are delegated.
        if (Ctrl == this) {
            switch (CtrlId) {
            case Cmd_HnxLogin:
                final AView V = new AViewIdex(mActivity);
                mWindow.View_Replace(true, V);
                break;
            }

            return true;
        }
        return super.OnCommand(Ctrl, CtrlId);
    }

    @Override
    /*package*/ void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        float sx, sy, su;
        Bitmap bmBack, bm, b;

        // The lookup keeps repeated draws from adding duplicate items, because this method runs
        // every frame.
        if (UiRoot.FindFast(this, Cmd_HnxLogin) == null) UiRoot.Add(new RectF(0, 0, ww, wh), this, Cmd_HnxLogin);
        bmBack = GetAutoBmp("Back");
        // A cache miss loads the drawable by resource name and stores it, so later frames reuse
        // the bitmap.
        if (bmBack == null) {
            int R = mActivity.getResources().getIdentifier("home_back", "drawable", mActivity.getPackageName());
            bmBack = Utils.GetBitmapR(mActivity, R);
            AddAutoRes("Back", bmBack);
        }
        bm = GetAutoBmp(LogoName);
        if (bm == null) {
            int R = mActivity.getResources().getIdentifier("home_logo", "drawable", mActivity.getPackageName());
            bm = Utils.GetBitmapR(mActivity, R);
            AddAutoRes(LogoName, bm);
        }
        b = GetAutoBmp(CorpName);
        if (b == null) {
            int R = mActivity.getResources().getIdentifier("home_corp", "drawable", mActivity.getPackageName());
            b = Utils.GetBitmapR(mActivity, R);
            AddAutoRes(CorpName, b);
        }

        // Background
        sx = (float) (ww+2)/bmBack.getWidth();
        // The background is stretched independently per axis to two pixels past the window, around
        // the centre; for example, ww 1080 and a 540-wide bitmap give sx about 2.0037.
        sy = (float) (wh+2)/bmBack.getHeight();
        p.setAlpha(255);
        Utils.DrawBitmapXform(c, bmBack, p,
                ww * 0.5f,
                wh * 0.5f,
                sx, sy, 0);

        // Logo
        su = (ww * 0.8f)/bm.getWidth();
        // The logo is scaled uniformly to 80% of the window width and centred at 45% of the
        // height; for example, ww 1000 and a 500-wide bitmap give su 1.6.
        p.setAlpha(255);
        Utils.DrawBitmapXform(c, bm, p,
                ww * 0.5f,
                wh * 0.45f,
                su, su, 0);

        // Corp logo
        su = (ww * 0.5f)/b.getWidth();
        // The corporate mark is scaled uniformly to half the window width and placed at 95% of the
        // height.
        p.setAlpha(255);
        Utils.DrawBitmapXformEx(c, b, p,
                ww * 0.5f,
                wh * 0.95f,
                0.5f, 1.0f,
                su, su, 0);
    }
}
