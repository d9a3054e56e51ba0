/*
 * Settings page with a "Settings" header over an ABodyMgmtConf body, which is attached once on
 * first create. Layout places the body below the header. The body's card target is saved to JSON
 * and, after loading, is applied once on the next layout that is not the first.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtConf extends AFrag {
  AViewIdex mView;
  ABodyMgmtConf mBody;

  AFragMgmtConf(MainActivity _Activity, AViewIdex _View) {
    super(_Activity, -1, new AFragHead(_Activity, -1, "Settings", true, true), null, null);
    mView = _View;
    mBody = (ABodyMgmtConf) new ABodyMgmtConf(_Activity, _View);
  }

  @Override
  void OnCreate(boolean FirstCreate) {
    super.OnCreate(FirstCreate);

    if (FirstCreate) {
      Ctrl_AttachChild(mBody);
    }
  }

  /**
   * Card target read by LoadStates and waiting to be applied; 0 means nothing is pending, and it
   * is cleared after use so it applies only once.
   */
  private int CardTargetInit;
  @Override
  boolean OnLayoutBegin(boolean FirstLayout) {
    boolean IsValid;
    IsValid = super.OnLayoutBegin(FirstLayout);
    if (IsValid) {
      if (!FirstLayout) {
        Rect rc = mCtrlRect;
        int rw = rc.width(), rh = rc.height();

        // The body fills the width and runs from the header's bottom down to the page height.
        mBody.mCtrlRect.set(0, mHead.mCtrlRect.bottom, rw, rh);
        if (CardTargetInit != 0) {
          mBody.CardTarget = CardTargetInit;
          // Relays out only when cards exist; otherwise the new target is just stored.
          if (mBody.mNumCards > 0) mBody.OnChangeLayout();
          CardTargetInit = 0;
        }
      }
    }

    return IsValid;
  }

  @Override
  void SetFullPage(boolean FullPage) {
    super.SetFullPage(FullPage);

    // Relays out the body once it is created, so it matches the new page mode.
    if (!mBody.mCtrlShouldCreate) mBody .OnChangeLayout();
  }

  @Override
  void SaveStates(JSONObject J, String Scope) throws Exception {
    super.SaveStates(J, Scope);
    Utils.JsonPut(J, Scope+"CardTarget", mBody .CardTarget);
  }

  @Override
  void LoadStates(JSONObject J, String Scope) throws Exception {
    super.LoadStates(J, Scope);
    CardTargetInit = Utils.JsonGetI32(J, Scope+"CardTarget", 0);
  }
}
