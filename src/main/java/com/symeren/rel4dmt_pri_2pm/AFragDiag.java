/*
 * Base for diagnosis sub-pages: holds the device id, -1 until the owning fragment copies IDD in,
 * plus a margin and an empty update hook.
 */
package com.symeren.rel4dmt_pri_2pm;

// 诊断通用 Fragment 界面
class AFragDiag extends ACtrl
{
    // 关联设备
    int IDD = -1;

    // 构造函数
    AFragDiag(MainActivity Activity, int CtrlId)
    {
        super(Activity, CtrlId);
    }

    // 通用边距
    int GetGeneralMargin()
    {
        return Math.round(mCtrlRect.height() * 0.020f);
    }

    // 由子类按需实现
    void OnUnityUpdate()
    {
    }
}
