/*
 * Draws an EMG training page: each draw lays out a header with A and B indicator boxes around the
 * current value, and a body with a bar graph between two scale columns. The current value is the
 * latest sample from the record, filtered or RMS depending on Cfg_Flt, and the bar and A/B
 * threshold lines are scaled against Cfg_Scl. The bar area is registered as a drag target, and
 * dragging it changes the scale starting from a snapshot taken at touch down, which Cancel
 * restores. A second document copy remembers the values behind the cached label strings, so those
 * strings are rebuilt only when the values change.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

// 肌电训练用 Fragment 界面
class AFragDiagEmgExer extends AFragDiag
{
    // 命令字集合：上半部
    static final  int  Cmd_UpGrp = 20230000;

    // 上半部矩形区域
    private final Rect UpRect         = new Rect();
    private final Rect UpHeadRect     = new Rect();
    private final Rect UpBodyRect     = new Rect();
    private final Rect UpHeadStrRect  = new Rect();
    private final Rect UpHeadRlxRect  = new Rect();
    private final Rect UpHeadNowRect  = new Rect();
    private final Rect UpBodyUniRect  = new Rect();
    private final Rect UpBodyGrpRect  = new Rect();

    // 关联对象
    EmgRecx mRec;
    EmgExer mDoc;

    // 相关缓存
    private final EmgExer mDocPrv = new EmgExer(null, 0);
    private final EmgExer mDocTxt = new EmgExer(null, 0);

    // 刻度是否采用连续方式
    private boolean mRmsScaleFree = true;

    // 构造函数
    AFragDiagEmgExer(MainActivity Activity, ARecx Rec, ADocx Doc)
    {
        super(Activity, Cmd_UpGrp);
        mRec = (EmgRecx)Rec;
        mDoc = (EmgExer)Doc;
    }

    // 初始化
    @Override
    void OnCreate(boolean FirstCreate)
    {
        super.OnCreate(FirstCreate);
        // Resets the text-cache copy on each create.
        mDocTxt.Invalidate();
    }

    // 系统回调
    @Override
    boolean OnCommand(Object Ctrl, int CtrlId)
    {
        return super.OnCommand(Ctrl, CtrlId);
    }

    // 绘图
    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        if (AIdex.mSaving) return;      // 保存期间不绘制

        MyExecutor Exe    = mActivity.mExecutor;
        Emg_Dev Emg       = Exe.Emg_FromIdd(IDD);
        Rect rc;

        // 外轮廓
        rc = mCtrlRectOut;
        // While logging with a nonzero mNumOk, the whole outer area is filled light red.
        if (mDoc.Logging && mDoc.mNumOk != 0)
            Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))), true, p);

        int UpGapH;
        int w1, h1;

        // 上部主体区
        UpRect.set(rc);
        // Head and body are separated by the margin, e.g. height 500 and margin 10 give head
        // 10..85 and body 95..490.
        UpGapH = GetGeneralMargin();
        UpHeadRect.set(UpRect);
            UpHeadRect.top    += UpGapH;
            UpHeadRect.bottom  = UpHeadRect.top + Math.round(UpRect.height() * 0.150f);
        UpBodyRect.set(UpRect);
            UpBodyRect.top     = UpHeadRect.bottom + UpGapH;
            UpBodyRect.bottom -= UpGapH;
        // A/B方向
        w1 = UpHeadRect.width();
        h1 = UpHeadRect.height();
        // A and B are squares of head height centred 17.5% in from each side, e.g. width 400 and
        // height 75 give offset round(70 - 37.5) = 33, so A spans 33..108.
        w1 = Math.round(w1 * 0.175f - h1 * 0.500f);
        UpHeadStrRect.set(UpHeadRect);
            UpHeadStrRect.left  += w1;
            UpHeadStrRect.right  = UpHeadStrRect.left + h1;
        UpHeadRlxRect.set(UpHeadRect);
            UpHeadRlxRect.right -= w1;
            UpHeadRlxRect.left   = UpHeadRlxRect.right - h1;
        // 当前数值
        w1 = Math.round(UpHeadRect.width() * 0.325f);
        UpHeadNowRect.set(UpHeadRect);
            UpHeadNowRect.left  += w1;
            UpHeadNowRect.right -= w1;
        // 底部：刻度区与柱状区
        w1 = Math.round(UpBodyRect.width() * 0.250f);
        UpBodyUniRect.set(UpBodyRect);
            UpBodyUniRect.left  += w1;
            UpBodyUniRect.right -= w1;
        UpBodyGrpRect.set(UpBodyRect);
            UpBodyGrpRect.left  = UpHeadNowRect.left;
            UpBodyGrpRect.right = UpHeadNowRect.right;
            // FindFast keeps the bar area from being added as a hit target again on later draws.
            if (UiRoot.FindFast(this, AFragDiagEmgExer.Cmd_UpGrp) == null)
                UiRoot.Add(new RectF(UpBodyGrpRect), this, AFragDiagEmgExer.Cmd_UpGrp);

        // 渲染标题。
        Up_RenderHeadStr(c, p, Emg);
        Up_RenderHeadRlx(c, p, Emg);
        // 渲染上排数字。
        Up_RenderHeadNow(c, p, Emg);
        // 渲染下排：直方图区。
        Up_RenderBodyGrp(c, p, Emg);
        // 渲染下排：刻度区。
        Up_RenderBodyUni(c, p, Emg);
    }

    // 渲染标题。
    private void Up_RenderHeadStr(Canvas c, Paint p, Emg_Dev Emg)
    {
        Rect rc = UpHeadStrRect;
        int FillColor = Color.LTGRAY;
        // A is red when enabled and grey otherwise; it is lightened unless mExStep is 1, and at
        // step 1 it blinks, switching every 250 ms.
        if (mDoc.Cfg_AboveEnb)
        {
            FillColor = Color.RED;
            if (mDoc.mExStep != 1)
                FillColor = Utils.Lighten(FillColor);
            else if (System.currentTimeMillis() % 500 < 250)
                FillColor = Utils.Lighten(FillColor);
        }
        Utils.DrawRect(c, rc, FillColor, true, p);
        p.setTextSize(rc.height() * 0.50f);
        p.setColor(Color.WHITE);
        Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "A", p);
    }

    // 渲染标题。
    private void Up_RenderHeadRlx(Canvas c, Paint p, Emg_Dev Emg)
    {
        Rect rc = UpHeadRlxRect;
        int FillColor = Color.LTGRAY;
        if (mDoc.Cfg_BelowEnb)
        {
            FillColor = Color.BLUE;
            if (mDoc.mExStep != 1)
                FillColor = Utils.Lighten(FillColor);
            else if (System.currentTimeMillis() % 500 < 250)
                FillColor = Utils.Lighten(FillColor);
        }
        Utils.DrawRect(c, rc, FillColor, true, p);
        p.setTextSize(rc.height() * 0.50f);
        p.setColor(Color.WHITE);
        Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "B", p);
    }

    // 渲染字符串
    private String Now_ValStr = "";
    private void Up_RenderHeadNow(Canvas c, Paint p, Emg_Dev Emg)
    {
        Rect rc = UpHeadNowRect;

        // 取最新一个数据
        synchronized (mRec.Dat_Sync)
        {
            // The newest sample is at Dat_Read - 1, clamped to 0 when nothing has been read; the
            // read happens under the record's Dat_Sync lock.
            int MaxIndex = Math.max(0, mRec.Dat_Read - 1);
            if (mDoc.Cfg_Flt == 0)
                mDoc.Now_Val = mRec.GetOneRms(MaxIndex);
            else
                mDoc.Now_Val = mRec.GetOneDat(MaxIndex);
        }

        // 快速模式下，字符串经常变化。为免轻易造成 GC，设置缓存。
        if (mDocTxt.Now_Val != mDoc.Now_Val)
        {
            mDocTxt.Now_Val = mDoc.Now_Val;
            // One decimal plus the unit, e.g. 12.34 becomes "12.3" followed by AEmg.UnitStr.
            Now_ValStr = String.format("%.1f", mDocTxt.Now_Val) + AEmg.UnitStr;
        }
        // 字符串绘制：采用 ACtrlUtil.Label 实现
        ACtrlUtil.Label(c, p, rc.left, rc.top, rc.right, rc.bottom, Now_ValStr);
    }

    // 渲染下排：刻度区。
    private String Cfg_SclStr1 = "";   // 最大刻度
    private String Cfg_SclStr2 = "";   // 中间刻度
    private String Cfg_SclStr3 = "";   // 最小刻度
    private void Up_RenderBodyUni(Canvas c, Paint p, Emg_Dev Emg)
    {
        // 快速模式下，字符串经常变化。为免轻易造成 GC，设置缓存。
        if (mDocTxt.Cfg_Scl != mDoc.Cfg_Scl)
        {
            mDocTxt.Cfg_Scl = mDoc.Cfg_Scl;
            Cfg_SclStr1 = String.valueOf(mDocTxt.Cfg_Scl) + AEmg.UnitStr;
            // The middle label is an integer half for even scales and one decimal for odd ones,
            // e.g. 10 gives "5" and 7 gives "3.5".
            if ((mDocTxt.Cfg_Scl & 0x1) == 0)
                Cfg_SclStr2 = String.valueOf(mDocTxt.Cfg_Scl / 2) + AEmg.UnitStr;
            else
                Cfg_SclStr2 = String.format("%.1f", mDocTxt.Cfg_Scl * 0.5f) + AEmg.UnitStr;
            Cfg_SclStr3 = String.valueOf(0) + AEmg.UnitStr;
        }

        int l, r, y;
        int TextX;
        Rect rc = UpBodyUniRect;
        Rect rc2 = UpBodyGrpRect;
        for (int Side = 0; Side < 2; Side++)
        {
            // 刻度位于柱状两侧
            if (Side == 0)
                { l = rc.left; r = rc.left + ((rc2.left - rc.left) / 2 | 0x1); TextX = UpHeadStrRect.centerX(); }
            else
                { r = rc.right; l = rc.right - ((rc.right - rc2.right) / 2 | 0x1); TextX = UpHeadRlxRect.centerX(); }
            p.setTextSize(rc2.width() / 8.0f);
            // Scale marks turn red while a scale drag is active.
            p.setColor(mDoc.mDragCmd == AFragDiagEmgExer.Cmd_UpGrp ? Color.RED : Color.DKGRAY);
            r--;
            c.drawLine((l + r) / 2, rc.top, (l + r) / 2, rc.bottom - 1, p);
            y = rc.top;
                c.drawLine(l, y, r, y, p);
                Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr1, p);
            y = rc.centerY();
                c.drawLine(l, y, r, y, p);
                Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr2, p);
            y = rc.bottom - 1;
                c.drawLine(l, y, r, y, p);
                Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr3, p);
        }
    }

    // 渲染下排：直方图区。
    private void Up_RenderBodyGrp(Canvas c, Paint p, Emg_Dev Emg)
    {
        Rect rc = UpBodyGrpRect;
        Rect rc2 = UpBodyUniRect;
        int y;

        // 绘制基础框
        Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Color.BLUE)), true, p);
        // Bar height is proportional to Now_Val / Cfg_Scl and clamped to the rect, e.g. height
        // 400, value 30 and scale 100 put the top 120 px above the bottom.
        y = Math.round(rc.height() * mDoc.Now_Val / mDoc.Cfg_Scl);
        y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
        Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten(Color.RED), true, p);
        Utils.DrawRect(c, rc, Color.BLUE, false, p);

        // 绘制 A/B 阈值线
        int Thk = Math.max(3, Math.round(rc.height() * 0.010f) | 1);
        int ThkHalf = Thk / 2;
        // A threshold line shows when it is enabled or while its value is being dragged from the
        // info page, and it spans the wider scale area.
        if (mDoc.Cfg_AboveEnb || mDoc.mDragCmd == AFragInfoEmgExer.Cmd_LoAboveVal)
        {
            y = Math.round(rc.height() * mDoc.Cfg_AboveVal / mDoc.Cfg_Scl);
            y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
            Utils.DrawRect(c, rc2.left, y - ThkHalf, rc2.right, y + ThkHalf + 1, Color.RED, true, p);
        }
        if (mDoc.Cfg_BelowEnb || mDoc.mDragCmd == AFragInfoEmgExer.Cmd_LoBelowVal)
        {
            y = Math.round(rc.height() * mDoc.Cfg_BelowVal / mDoc.Cfg_Scl);
            y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
            Utils.DrawRect(c, rc2.left, y - ThkHalf, rc2.right, y + ThkHalf + 1, Color.BLUE, true, p);
        }
    }

    // 修正刻度显示
    private static int Up_RmsScaleCorrect(float Scale)
    {
        // Reduces the scale to one decade, then picks 1, 2, 5 or 10 of it, e.g. 420 becomes 4.2
        // with Fract 100 and returns 500.
        int Fract = 1;
        while (Scale >= 10)
            { Scale /= 10; Fract *= 10; }
        if (Scale <= 1.5f)
            return Fract * 1;
        else if (Scale <= 3.5f)
            return Fract * 2;
        else if (Scale <= 7.5f)
            return Fract * 5;
        else
            return Fract * 10;
    }

    // 命令字拖放事件响应
    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
    {
        // Drag events for other controls go to the base class.
        if (Ctrl != this)
        {
            return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        }
        // The drag command is stored on the document so drawing can highlight what is being
        // dragged.
        mDoc.mDragCmd = Cmd;
        if (Evt == ACtrl.CmdDragEvent.Down)
        {
            // The snapshot lets each Move apply its total offset to the start values and lets
            // Cancel restore them.
            mDocPrv.From(mDoc);
            mDragMoving = false;
        }
        else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
        {
            mDoc.mDragCmd = -1;
            if (Evt == ACtrl.CmdDragEvent.Cancel)
                mDoc.From(mDocPrv);
        }
        else if (Evt == ACtrl.CmdDragEvent.Move)
        {
            int DeltaX = DragEnd.x - DragBeg.x;
            int DeltaY = DragEnd.y - DragBeg.y;

            // 如果尚未发生有效移动，则先界定是横向移动还是纵向移动
            if (!mDragMoving) {
                float AbsX  = Math.abs(DeltaX);
                float AbsY  = Math.abs(DeltaY);
                float Allow = mWindow.mUiScale * 10.0f;
                if (AbsX >= AbsY)
                { if (AbsX >= Allow) { mDragMoving=true; mDragHorz=true; } }
                else
                { if (AbsY >= Allow) { mDragMoving=true; mDragHorz=false; } }
                if (!mDragMoving) return false;
            }

            // 依据拖动方向，决定增量是来自横向还是来自纵向
            if (!mDragHorz) DeltaX = -DeltaY;

            // 依据拖动距离决定比例调整
            float Amount = DeltaX / (mCtrlRect.width() * 0.500f);

            // 根据数值进行刻度修正
            if (Cmd == AFragDiagEmgExer.Cmd_UpGrp)
            {
                Amount = -Amount;
                mDoc.Cfg_SclPre  = ADocx.ScaleValue(mDocPrv.Cfg_SclPre, Amount);
                mDoc.Cfg_SclPre  = Utils.ConstrainF(2, 100000, mDoc.Cfg_SclPre);
                if (mRmsScaleFree)
                    mDoc.Cfg_Scl = Math.round(mDoc.Cfg_SclPre * 0.5f) * 2;
                else
                    mDoc.Cfg_Scl = Up_RmsScaleCorrect(mDoc.Cfg_SclPre);
            }
            return true;
        }
        return false;
    }

    // 是否处于拖动状态中
    private boolean mDragMoving;
    private boolean mDragHorz;
}
