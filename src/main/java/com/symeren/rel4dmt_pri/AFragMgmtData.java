/*
 * Data-list page with a "Data list" header, whose NoFragCtrl flag the caller chooses, over an
 * ABodyMgmtData body that is attached on first create. Layout keeps the body below the header, and
 * saving state adds nothing beyond the base class.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Rect;

import org.json.JSONObject;

class AFragMgmtData extends AFrag {
  AViewIdex mView;
  ABodyMgmtData mBody;

  AFragMgmtData(MainActivity _Activity, AViewIdex _View, boolean NoFragCtrl) {
    super(_Activity, -1, new AFragHead(_Activity, -1, "Data list", true, NoFragCtrl), null, null);
    mView = _View;
    mBody = new ABodyMgmtData(_Activity, _View);
  }

  @Override
  void OnCreate(boolean FirstCreate) {
    super.OnCreate(FirstCreate);

    if (FirstCreate) {
      Ctrl_AttachChild(mBody);
    }
  }

  @Override
  boolean OnLayoutBegin(boolean FirstLayout) {
    boolean IsValid;
    IsValid = super.OnLayoutBegin(FirstLayout);
    if (IsValid) {
      if (!FirstLayout) {
        Rect rc = mCtrlRect;
        int rw = rc.width(), rh = rc.height();

        // After the first layout, the body spans the full width from the header's bottom down to
        // the page height.
        mBody.mCtrlRect.set(0, mHead.mCtrlRect.bottom, rw, rh);
      }
    }

    return IsValid;
  }

  @Override
  void SetFullPage(boolean FullPage) {
    super.SetFullPage(FullPage);

    // When full-page mode changes, the body is relaid out only if it is no longer waiting to be
    // created.
    if (!mBody.mCtrlShouldCreate) mBody .OnChangeLayout();
  }

  @Override
  void SaveStates(JSONObject J, String Scope) throws Exception {
    super.SaveStates(J, Scope);
  }

  @Override
  void LoadStates(JSONObject J, String Scope) throws Exception {
    super.LoadStates(J, Scope);
  }
}
