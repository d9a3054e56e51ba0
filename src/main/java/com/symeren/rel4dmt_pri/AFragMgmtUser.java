/*
 * User-list page with a "User list" header over an ABodyMgmtUser body, which is attached on first
 * create. The body's list card target is written to JSON. After loading, it is held in
 * CardTargetInit and applied once on the next layout that is not the first, which also places the
 * body below the header.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtUser extends AFrag {
  AViewIdex mView;
  ABodyMgmtUser mBody;

  AFragMgmtUser(MainActivity _Activity, AViewIdex _View) {
    super(_Activity, -1, new AFragHead(_Activity, -1, "User list", true, true), null, null);
    mView = _View;
    mBody = new ABodyMgmtUser(_Activity, _View);
  }

  @Override
  void OnCreate(boolean FirstCreate) {
    super.OnCreate(FirstCreate);

    if (FirstCreate) {
      Ctrl_AttachChild(mBody);
    }
  }

  /**
   * Card target from LoadStates waiting to be applied; 0 means none, and it is reset after a
   * single use.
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

        mBody.mCtrlRect.set(0, mHead.mCtrlRect.bottom, rw, rh);
        if (CardTargetInit != 0) {
          // Both the list target and the current target get the saved value, because only
          // List_CardTarget is saved.
          mBody.List_CardTarget = CardTargetInit;
          mBody.CardTarget = CardTargetInit;
          // Relays out only once the name list exists.
          if (mBody .mNames != null) mBody.OnChangeLayout();
          CardTargetInit = 0;
        }
      }
    }

    return IsValid;
  }

  @Override
  void SetFullPage(boolean FullPage) {
    super.SetFullPage(FullPage);

    if (!mBody.mCtrlShouldCreate) mBody .OnChangeLayout();
  }

  @Override
  void SaveStates(JSONObject J, String Scope) throws Exception {
    super.SaveStates(J, Scope);
    Utils.JsonPut(J, Scope+"CardTarget", mBody .List_CardTarget);
  }

  @Override
  void LoadStates(JSONObject J, String Scope) throws Exception {
    super.LoadStates(J, Scope);
    CardTargetInit = Utils.JsonGetI32(J, Scope+"CardTarget", 0);
  }
}
