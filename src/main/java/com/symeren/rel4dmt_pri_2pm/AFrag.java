/*
 * Shows a header control plus a diagnosis sub-page and an info sub-page, with mPage choosing which
 * sub-page is major. The header runs across the top and the major page fills the rest; in
 * full-page mode the rest is split between major above and minor below. OnCreate attaches the
 * children on first creation, and afterwards SetFullPage and SwitchPage attach or detach them.
 * SaveStates and LoadStates move the device id, page, mode and record parameters under a Scope
 * prefix, and OnDraw copies IDD into the children on each frame.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

// Fragment 基类
//    包含一个头部控件和两个子页面: 诊断界面、信息界面
class AFrag extends ACtrl
{
    // 基本数据
    int          IDD;

    // 头部控件
    AFragHead    mHead;

    // 子页面：信息或诊断
    AFragDiag    mDiag;
    AFragInfo    mInfo;

    // 关联文档与记录
    ADocx        mDoc;
    ARecx        mRec;

    // 当前页：0以诊断为主、1以信息为主
    int          mPage;

    // 全页模式：
    //   启用时同时显示主、副两个子页面
    //   关闭时只显示当前页
    boolean      mFullPage;

    // 构造函数
    AFrag(MainActivity Activity, int ICtrlId, AFragHead IHead, AFragDiag IDiag, AFragInfo IInfo)
    {
        super(Activity, ICtrlId);
        mHead = IHead;
        mDiag = IDiag;
        mInfo = IInfo;
        // Full-page starts on here, but LoadStates falls back to false when the saved key is
        // absent.
        mFullPage = true;
    }

    // 状态保存
    // *
    // * @param J       用于输出的 Json
    // * @param Scope   内部变量的前缀字串
    // * @throws Exception
    void SaveStates(JSONObject J, String Scope) throws Exception
    {
        Utils.JsonPut(J, Scope + "Class",      getClass().getSimpleName());
        Utils.JsonPut(J, Scope + "IDD",        IDD);
        Utils.JsonPut(J, Scope + "mPage",      mPage);
        Utils.JsonPut(J, Scope + "mFullPage",  mFullPage);
        // With no record, 0 is written so the part-spec key is always present.
        Utils.JsonPut(J, Scope + "mRec.mPartSpec", mRec == null ? 0 : mRec.mPartSpec);
        if (mRec != null)
        {
            Iterator<String> Keys = mRec.mXParams.keys();
            while (Keys.hasNext())
            {
                String Key = Keys.next();
                    // 以下标签忽略之
                if (Key.equals("Channel"))  continue;
                if (Key.equals("PartSpec")) continue;
                // Each remaining parameter is keyed as Scope + "mRec." + key, e.g. Scope "F0." and
                // key "Gain" give "F0.mRec.Gain".
                Utils.JsonPut(J, Scope + "mRec." + Key, mRec.mXParams.get(Key));
            }
        }
    }

    // 状态载入
    void LoadStates(JSONObject J, String Scope) throws Exception
    {
        IDD        = Utils.JsonGetI32 (J, Scope + "IDD", 0);
        if (AIdexGask.LoadStates_ConvertToVirtualDevice)
        {
            // 向上查找所属的 AIdexGask
            ACtrl Parent;
            // Climbs the parent chain until it reaches an AIdexGask or runs out of parents; the
            // loop body is empty on purpose.
            for (Parent = mCtrlParent; Parent != null && !(Parent instanceof AIdexGask); Parent = Parent.mCtrlParent) {}
            if (Parent != null)
            {
                AIdexGask Gask = (AIdexGask)Parent;
                // With no AIdexGask ancestor, IDD keeps the value read from the JSON.
                IDD        = AIdexGask.ConvertToVirtualDevice(Gask.mView.mConf, IDD);
            }
        }
        mPage      = Utils.JsonGetI32 (J, Scope + "mPage", 0);
        mFullPage  = Utils.JsonGetBool(J, Scope + "mFullPage", false);
        // The saved part spec only fills a record whose part spec is still 0.
        if (mRec != null && mRec.mPartSpec == 0)
        {
            mRec.mPartSpec = Utils.JsonGetI32 (J, Scope + "mRec.mPartSpec", 0);
        }
        if (mRec != null)
        {
            // Values are gathered first and put afterwards, so mXParams is not changed while its
            // key iterator is still in use; only keys that mXParams already has and that J holds
            // non-null are restored.
            HashMap<String, Object> LayoutValues = new HashMap<>();
            Iterator<String> Keys = mRec.mXParams.keys();
            while (Keys.hasNext())
            {
                String Key = Keys.next();
                    // 以下标签忽略之
                if (Key.equals("Channel"))  continue;
                if (Key.equals("PartSpec")) continue;
                String StaKey = Scope + "mRec." + Key;
                if (J.isNull(StaKey) == false)
                    LayoutValues.put(Key, J.get(StaKey));
            }
                // 设置参数
            for (String Key : LayoutValues.keySet())
                mRec.mXParams.put(Key, LayoutValues.get(Key));
        }
    }

    // 切换到全页模式/禁止全页模式
    void SetFullPage(boolean FullPage)
    {
        if (mFullPage != FullPage)
        {
            mFullPage = FullPage;
            // While mCtrlShouldCreate is set, only the flag changes, and OnCreate reads it later
            // when attaching children.
            if (!mCtrlShouldCreate)
            {
                // Only the minor page is attached or detached; the major page stays attached in
                // both modes.
                ACtrl Minor = (mPage == 0) ? mInfo : mDiag;
                if (Minor != null)
                {
                    if (FullPage)
                        Ctrl_AttachChild(Minor);
                    else
                        Ctrl_DetachChild(Minor, false);
                }
            }
        }
    }

    // 切到另一页
    void SwitchPage()
    {
        // Toggles between 0 and 1, e.g. 1 becomes 2 & 1 = 0.
        mPage = (mPage + 1) & 0x1;
        // A new layout is needed because OnLayoutBegin places the major and minor pages by mPage.
        mCtrlShouldLayout = true;
        Ctrl_InvalidateCommands();
        // In full-page mode both pages are already attached, so only layout changes.
        if (!mFullPage)
        {
            ACtrl Major = (mPage == 0) ? mDiag : mInfo;
            ACtrl Minor = (mPage == 0) ? mInfo : mDiag;
            if (Minor != null && mCtrlChilds.contains(Minor))
                Ctrl_DetachChild(Minor, false);
            if (Major != null && !mCtrlChilds.contains(Major))
                Ctrl_AttachChild(Major);
        }
    }

    // 创建：装入子对象
    @Override
    void OnCreate(boolean FirstCreate)
    {
        if (FirstCreate)
        {
            // Header first, then the major page, then the minor page only in full-page mode.
            Ctrl_AttachChild(mHead);
            ACtrl Major = (mPage == 0) ? mDiag : mInfo;
            ACtrl Minor = (mPage == 0) ? mInfo : mDiag;
            if (Major != null)
                Ctrl_AttachChild(Major);
            if (Minor != null && mFullPage)
                Ctrl_AttachChild(Minor);
        }
    }

    // 销毁
    @Override
    void OnDestroy()
    {
        // 停止仍在运行的文档
        if (!ADocx.IdexMode && mDoc.IsRunning())
            mDoc.Stop(mRec);
        // The base teardown runs after the document has been stopped.
        super.OnDestroy();
    }

    // 布局
    @Override
    boolean OnLayoutBegin(boolean FirstLayout)
    {
        // Rectangles are assigned only when the base layout step returns true and this is not the
        // first layout.
        if (super.OnLayoutBegin(FirstLayout) && FirstLayout == false)
        {
            int fw = mCtrlRect.width();
            int fh = mCtrlRect.height();
            int HeadH;

            // 布局头部和子控件的位置
            if (mFullPage)
                HeadH = Math.round(fh * 0.125f);
            else
                HeadH = Math.round(fh * 0.150f);
            // The header takes 12.5% of the height in full-page mode and 15% otherwise, e.g. fh
            // 800 gives 100 or 120.
            mHead.mCtrlRect.set(0, 0, fw, HeadH);
            ACtrl Major = (mPage == 0) ? mDiag : mInfo;
            ACtrl Minor = (mPage == 0) ? mInfo : mDiag;
            if (Major != null)
                Major.mCtrlRect.set(0, HeadH, fw, fh);
            else if (Minor != null)
                Minor.mCtrlRect.set(0, HeadH, fw, fh);
            if (mFullPage && Major != null && Minor != null)
            {
                // Minor copies the major rect and the two split at its middle, e.g. 120..800
                // becomes major 120..460 and minor 460..800.
                Minor.mCtrlRect.set(Major.mCtrlRect);
                Major.mCtrlRect.bottom = Major.mCtrlRect.centerY();
                Minor.mCtrlRect.top    = Major.mCtrlRect.bottom;
            }
            return true;
        }
        return false;
    }

    // 绘图：同步子控件的设备号
    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        // Copying IDD on every draw keeps the children in step after LoadStates or any other IDD
        // change.
        if (mHead.IDD != IDD) mHead.IDD = IDD;
        if (mDiag != null && mDiag.IDD != IDD) mDiag.IDD = IDD;
        if (mInfo != null && mInfo.IDD != IDD) mInfo.IDD = IDD;
    }

    // 通用边距
    int GetGeneralMargin()
    {
        // 2% of the shorter side, e.g. a 1000x600 rect gives 12.
        return Math.round(Math.min(mCtrlRect.width(), mCtrlRect.height()) * 0.020f);
    }
}
