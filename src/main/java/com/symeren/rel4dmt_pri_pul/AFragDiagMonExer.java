/*
 * Draws a status panel for an exercise-monitor document. In the 2D view it shows a header with two
 * limit indicators (A and B) and an axis-angle button, plus a body with an angle scale, a bar that
 * shows the current angle against the enabled limits, and a small rotation dial. OnDraw rebuilds
 * every layout rect from mCtrlRectOut on each frame, registers hit regions in UiRoot and then
 * renders. OnCommand and OnCmdDragEvent change mDoc. When the root view names this instance as its
 * mUnityFragDiag, drawing of the 2D parts is skipped, and drags set the three mDoc.UnityCamMods
 * values that OnUnityUpdate forwards. A Down event snapshots state so that Cancel can restore it.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagMonExer extends AFragDiag { // 标准动作状态条

   //====== Ctrl_ID ======
   static final int Cmd_UpMod = 10230000; // <标准动作>按钮
   static final int Cmd_UpGrp = 10230001; // 带标准的角度条拖动
   static final int Cmd_UpAxis = 10230002; // <轴的角度>按钮
   static final int Cmd_UpUnity = 10230003; // <摄像机控制>3D窗

   //1====== 上区布局 ======
   //      UpHead          : 带 <标准动作>的条
   //        UpHeadStr     : <标准动作不下于>轮廓和图标
   //        UpHeadRlx     : <标准动作不高于>轮廓和图标
   //        UpHeadNow     : <轴的角度>按钮
   //      UpBody          : 带显示的缩略图和轴的角度显示等 
   //        UpBodyUni     : 角度刻度区
   //        UpBodyMod     : <标准动作>按钮(在3D模式时隐藏)
   //        UpBodyGrp     : 带标准的角度条拖动
   private final Rect UpRect = new Rect();
   /**
    * Whole control inset by the general margin; in 3D mode it is the single hit region, and drags
    * use it to tell the rotate area from the scale border.
    */
   private final Rect UpUnityRect = new Rect();
   private final Rect UpHeadRect = new Rect();
   private final Rect UpBodyRect = new Rect();
   private final Rect UpHeadStrRect = new Rect();
   private final Rect UpHeadRlxRect = new Rect();
   private final Rect UpHeadNowRect = new Rect();
   private final Rect UpBodyModRect = new Rect();
   private final Rect UpBodyUniRect = new Rect();
   private final Rect UpBodyGrpRect = new Rect();

   //1====== ======
   private final MonExer mDocPrv = new MonExer(null, 0);
   /**
    * Holds the Now_Val and Cfg_Axis last formatted into Now_ValStr, so the label string is rebuilt
    * only when one of them changes.
    */
   private final MonExer mDocTxt = new MonExer(null, 0);
   private String Now_ValStr = ""; // 真正显示的数值文字串

   //1====== ======
   MonRecx mRec;
   MonExer mDoc;

   //0====== AFragDiagMonExer.X ======
   AFragDiagMonExer(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
      // Cmd_UpMod is passed to the base constructor as this control's id.
      super(Activity, Cmd_UpMod);
      //
      mRec = (MonRecx)_Rec; //强制的(不在此检查)
      mDoc = (MonExer)_Doc; //强制的(不在此检查)
   }

   //0====== AFragDiagMonExer.追加处理 ======
   @Override
   void OnCreate(boolean FirstCreate) {
      super.OnCreate(FirstCreate);
      mDocTxt.Invalidate();
   }

   @Override 
   boolean OnCommand(Object Ctrl, int CtrlId) {
      boolean r = false;
      // Any command whose control is this one is reported as handled, even an id other than
      // Cmd_UpAxis.
      if(Ctrl == this) {
         switch(CtrlId) {
         case Cmd_UpAxis:
            // Cycles the axis X, Y, Z and back, e.g. 2 becomes (2+1)%3 = 0.
            mDoc.Cfg_Axis = (mDoc.Cfg_Axis + 1) % AxisNames.length;
            break;
         }
         r = true;
      }
      else {
         r = super.OnCommand(Ctrl, CtrlId);
      }
      return r;
   }

   //====== AFragDiagMonExer.OnUnityUpdate ======
   private boolean mNowInUnityMode; // 当前按上区的3D专用处理

   /**
    * 3D mode holds only when the root is an AViewIdex whose mUnityFragDiag is this exact instance;
    * it runs at the start of each draw and drag event, so both use the current mode.
    */
   boolean CheckNowInUnityMode() {
      ACtrl Root = Ctrl_GetRoot();
      mNowInUnityMode = ((Root instanceof AViewIdex) && ((AViewIdex)Root).mUnityFragDiag == this);
      return mNowInUnityMode;
   }

   @Override
   void OnUnityUpdate() {
      // Forwards the camera values built by 3D drags: indices 0 and 1 are rotations and index 2 is
      // a scale that never falls below 0.1.
      super.OnUnityUpdate();
      //
      mUnityProc.OnUnityUpdate(
            mActivity, mRec,
            mDoc.UnityCamMods[0],
            mDoc.UnityCamMods[1],
            mDoc.UnityCamMods[2]);
   }

   @Override
   void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) { 
      // Nothing is drawn at all while AIdex.mSaving is set.
      if(AIdex.mSaving) { return; }
      //
      CheckNowInUnityMode();
      //
      Rect rc = mCtrlRectOut;
      int x0;
      //
      // 记录中时背景高亮
      if(mDoc.Logging) { 
         // The background is tinted light red only while logging and when mMilOk is nonzero.
         if(0 != mDoc.mMilOk) {
            Utils.DrawRect(c, rc,
                  Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))),
                  true, p);
         }
      }
      //
      //1====== 上区初始化 ======
      UpRect.set(rc);
      //
      final int UpGapH = GetGeneralMargin();
      final float UpKBodyX = 0.15F; // 按钮宽度=身高比例关联, 两个按钮的间隔宽度=身高比
      final float UpKBodyY = 0.15F; // 上区头部高度比例
      final float UpKButtonSpace = 0.025F; // 按钮和角度看板的间隔宽度=身高比
      //
      //1====== 2D , 3D窗 ======
      UpUnityRect.set(rc);
      UpUnityRect.inset(UpGapH, UpGapH);
      //
      // 在3D窗模式增加悬浮按钮
      if(mNowInUnityMode && UiRoot.FindFast(this, Cmd_UpUnity) == null) {
         // Hit regions are added only when FindFast finds none for this id, so redrawing every
         // frame does not add duplicates.
         UiRoot.Add(new RectF(UpUnityRect), this, Cmd_UpUnity);
      }
      //
      //1====== 上区 ======
      UpHeadRect.set(UpRect);
      UpHeadRect.top += UpGapH;
      // The header takes 15% of the full height. For example, height 400 and margin 8 give a
      // header from top+8 to top+68 and a body from top+76 to bottom-8.
      UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * UpKBodyY);
      //
      //1====== 上区其他 ======
      UpBodyRect.set(UpRect);
      UpBodyRect.top = UpHeadRect.bottom + UpGapH;
      UpBodyRect.bottom -= UpGapH;
      //
      //1====== 上区头部 ======
      final int HeadW = UpHeadRect.width();
      final int HeadH = UpHeadRect.height();
      // Header indicators are squares whose side equals the header height.
      final int HeadModW = HeadH;
      //
      // 头部按钮的位置
      int wn, sp = Math.round(HeadW * UpKBodyX - HeadModW * 0.5F);  // 按钮之间的间隔

      // <标准动作不低于>按钮
      UpHeadStrRect.set(UpHeadRect);
      wn = 0;
      // sp places each square's centre at 15% of the header width from its edge. For example,
      // width 600 and height 60 give sp = 90-30 = 60, so A spans left+60..left+120 and B spans
      // right-120..right-60.
      x0 = UpHeadStrRect.left + sp + wn;
      UpHeadStrRect.left = x0;
      UpHeadStrRect.right = UpHeadStrRect.left + HeadModW;

      // <标准动作不高于>按钮
      UpHeadRlxRect.set(UpHeadRect);
      wn = 0;
      x0 = UpHeadRlxRect.right - sp - wn;
      UpHeadRlxRect.right = x0;
      UpHeadRlxRect.left = UpHeadRlxRect.right - HeadModW;
      //
      // <轴角度>按钮
      {
         wn = Math.round(HeadW * UpKButtonSpace);
         // The axis button fills the space between the two squares with a gap of 2.5% of the
         // width. With the numbers above, wn = 15 and sp = 135, so it spans left+135..right-135.
         sp = sp + HeadModW + wn;
         UpHeadNowRect.set(UpHeadRect);
         UpHeadNowRect.left = UpHeadNowRect.left + sp;
         UpHeadNowRect.right = UpHeadNowRect.right - sp;
      }
      //
      //1====== 上区主体 ======
      final int BodyW = UpBodyRect.width();
      final float UpKSlider = 0.15F; // 主体左右留白比例

      // 角度刻度区
      {
         // The scale area leaves 15% of the body width on each side; the left margin holds the
         // grid labels drawn by Up_RenderBodyUni.
         wn = Math.round(BodyW * UpKSlider);
         x0 = UpBodyRect.left + wn;
         UpBodyUniRect.set(UpBodyRect);
         UpBodyUniRect.left = x0;
         UpBodyUniRect.right = UpBodyUniRect.right - wn;
      }
      //
      final int BodyModW = UpBodyUniRect.height();
      // <标准动作>按钮, 正方形靠右
      UpBodyModRect.set(UpBodyUniRect);
      // The dial square takes the body height as its side and sits flush right in the scale area.
      UpBodyModRect.left = UpBodyModRect.right - BodyModW;
      //
      // 不在3D窗模式增加悬浮<标准动作>按钮
      if(!mNowInUnityMode && UiRoot.FindFast(this, Cmd_UpMod) == null) {
         UiRoot.Add(new RectF(UpBodyModRect), this, Cmd_UpMod);
      }
      // 角度条位置
      {
         wn = UpBodyModRect.left - UpBodyUniRect.left;
         UpBodyGrpRect.set(UpBodyUniRect);
         // The bar starts halfway from the scale's left edge to the dial and stops 10% of that
         // distance before the dial. For example, wn = 300 gives left+150..mod.left-30.
         UpBodyGrpRect.left += Math.round(wn * 0.50F);
         UpBodyGrpRect.right = UpBodyModRect.left - Math.round(wn * 0.10F);
      }
      // 带标准的角度条
      if(!mNowInUnityMode && UiRoot.FindFast(this, Cmd_UpGrp) == null) {
         UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
      }

      //1====== 上区绘制 ======
      if(!mNowInUnityMode) {
         Up_RenderHeadStr(c, p);
         Up_RenderHeadRlx(c, p);
         Up_RenderHeadNow(c, p, UiRoot, UiDown);
         Up_RenderBodyGrp(c, p);
         Up_RenderBodyUni(c, p);
         Up_RenderBodyMod(c, p);
      }
   }


   private void Up_RenderHeadStr(Canvas c, Paint p) { // 标准动作不低于按钮(<数值>)
      Rect rc = UpHeadStrRect;
      //
      int FillColor = Color.LTGRAY;
      // 不低于开关
      if(mDoc.Cfg_AboveEnb) {
         // When enabled, the indicator is red. In alarm step 1 it alternates every 250 ms between
         // lightened and full red; otherwise it stays lightened. When disabled, it is light gray.
         FillColor = Color.RED;
         // 正常或报警
         if(mDoc.mExStep == 1) { // 报警状态
            if(System.currentTimeMillis() % 500 < 250) { // 闪烁报警
               FillColor = Utils.Lighten(FillColor);
            }
         }
         else {
            FillColor = Utils.Lighten(FillColor);
         }
      }
      //
      Utils.DrawRect(c, rc, FillColor, true, p);
      //
      p.setTextSize(rc.height() * 0.5F);
      p.setColor(Color.WHITE);
      Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(),
            Gravity.CENTER, "A", p);
   }

   private void Up_RenderHeadRlx(Canvas c, Paint p) { // 标准动作不高于按钮(<数值>)
      Rect rc = UpHeadRlxRect;
      //
      int FillColor = Color.LTGRAY;
      // 不高于开关
      if(mDoc.Cfg_BelowEnb) {
         // Same scheme as indicator A, using blue.
         FillColor = Color.BLUE;
         // 正常或报警
         if(mDoc.mExStep == 1) { // 报警状态
            if(System.currentTimeMillis() % 500 < 250) { // 闪烁报警
               FillColor = Utils.Lighten(FillColor);
            }
         }
         else {
            FillColor = Utils.Lighten(FillColor);
         }
      }
      //
      Utils.DrawRect(c, rc, FillColor, true, p);
      //
      p.setTextSize(rc.height() * 0.5F);
      p.setColor(Color.WHITE);
      Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(),
            Gravity.CENTER, "B", p);
   }

   private void Up_RenderHeadNow(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) { // 角度数值按钮
      // While this button is being dragged, it draws as pressed with a reddish fill.
      boolean Ctrling = (mDoc.mDragCmd == Cmd_UpAxis);
      Rect rc = UpHeadNowRect;
      //
      if(mDocTxt.Now_Val != mDoc.Now_Val || mDocTxt.Cfg_Axis != mDoc.Cfg_Axis) {
         mDocTxt.Now_Val = mDoc.Now_Val;
         mDocTxt.Cfg_Axis = mDoc.Cfg_Axis;
         Now_ValStr = "  "
               + String.format("%s : %.1f", AxisNames[mDocTxt.Cfg_Axis], mDocTxt.Now_Val)
               + "\u02da";
      }
      float MaxTextS = rc.height() * 0.5F;
      float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
      // mButtonMaxTextSize is a shared static; it is capped at half this button's height only for
      // this call and restored afterwards, so later buttons keep the old cap.
      ACtrlUtil.mButtonMaxTextSize = Math.min(MaxTextS, OldMaxTextS);
      ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_UpAxis,
            rc.left, rc.top, rc.right, rc.bottom,
            Now_ValStr, Ctrling ? 1.0F: 0.0F,
            Ctrling ? Utils.Lighten(Utils.Lighten(Color.RED)) : ACtrlUtil.ButtonFlatColor,
                  ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
      ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
   }

   /**
    * Holds the camera handler that OnUnityUpdate drives.
    */
   private final MonUnityProc mUnityProc = new MonUnityProc();
   private void Up_RenderBodyUni(Canvas c, Paint p) {
      Rect rc = UpBodyUniRect;
      Rect rc2 = UpBodyGrpRect;
      //
      // <不低于><不高于>之间宽度的50%居中
      int OvrW = rc2.left - rc.left;
      int l = rc.left;
      int r = l + (OvrW / 2 | 1);
      //
      int TextSpaceW = rc.left - UpBodyRect.left;
      // Labels are centred in the body's left margin. Their size is the smaller of a third of that
      // margin and 1/15 of the scale height.
      float TextX = (UpBodyRect.left + rc.left) * 0.5F;
      //
      p.setTextSize(Math.min(TextSpaceW / 3.0F, rc.height() / 15.0F));
      //
      p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);
      r--;
      // 分割线
      {
         c.drawLine((l + r) / 2, rc.top, (l + r) / 2, rc.bottom - 1, p);
      }
      // 角度带
      {
         final int NumGrids = StrGridAngles.length;
         for(int Grid = 0; Grid < NumGrids; Grid++) {
            // Ticks are spaced evenly from top to bottom-1 using integer arithmetic. For example,
            // top 0 and bottom 401 give y = 0, 100, 200, 300, 400, labelled from +180˚ down to
            // -180˚.
            int y = rc.top + ((rc.bottom - 1) - rc.top) * Grid / (NumGrids - 1);
            c.drawLine(l, y, r, y, p);
            Utils.DrawTextSingle(c, TextX, y,
                  Gravity.CENTER, StrGridAngles[Grid], p);
         }
      }
   }
   // 角度带的显示
   private static final String[] AxisNames = {"X", "Y", "Z"};
   /**
    * The labels are ordered top to bottom to match the bar, which places +180 at the top.
    */
   private final String[] StrGridAngles = {"+180˚", "+90˚", "0˚", "-90˚", "-180˚"};

   private void Up_RenderBodyGrp(Canvas c, Paint p) { // 角度带和不低于不高于
      Rect rc = UpBodyGrpRect;
      final int LineL = UpBodyUniRect.left;
      final int LineR = UpBodyModRect.left;
      //
      Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Color.BLUE)), true, p);
      // 实际角度(垂直漂移)
      int y = Math.round(rc.height() * (mDoc.Now_Val + 180.0F) / 360.0F);
      y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
      //
      Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten(Color.RED), true, p);
      //
      Utils.DrawRect(c, rc, Color.BLUE, false, p);
      // 标准角度设置
      final int Thk = Math.max(3, Math.round(rc.height() * 0.01F) | 1);
      final int ThkHalf = Thk / 2;
      // A limit line also appears while its value is being dragged in AFragInfoMonExer, even if
      // that limit is disabled.
      if(mDoc.Cfg_AboveEnb || mDoc.mDragCmd == AFragInfoMonExer.Cmd_LoAboveVal) {
         y = Math.round(rc.height() * (mDoc.Cfg_AboveVal + 180) / 360);
         y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
         Utils.DrawRect(c, LineL, y - ThkHalf, LineR, y + ThkHalf + 1, Color.RED, true, p);
      }
      if(mDoc.Cfg_BelowEnb || mDoc.mDragCmd == AFragInfoMonExer.Cmd_LoBelowVal) {
         y = Math.round(rc.height() * (mDoc.Cfg_BelowVal + 180) / 360);
         y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
         Utils.DrawRect(c, LineL, y - ThkHalf, LineR, y + ThkHalf + 1, Color.BLUE, true, p);
      }
   }

   private void Up_RenderBodyMod(Canvas c, Paint p) { // 轴方向示意
      Rect rc = UpBodyModRect;
      int w = rc.width();
      int h = rc.height();
      Utils.DrawRect(c, rc, Color.LTGRAY, true, p);
      // 中心点
      int MidX = rc.centerX();
      int MidY = rc.centerY();
      //
      // 轴的转角
      int Radius = Math.round(w * 0.45F);
      // The dial shows the next axis after Cfg_Axis, so X reads Angles[1]. Math.sin and Math.cos
      // take radians; an angle of 0 points straight up, and positive angles turn clockwise on
      // screen.
      int OriAxis = (mDoc.Cfg_Axis + 1) % 3;
      final float a = mDoc.Angles[OriAxis];
      float RotateX = MidX + (float)Math.sin(a) * Radius;
      float RotateY = MidY - (float)Math.cos(a) * Radius;
      p.setColor(Color.GRAY);
      c.drawLine(rc.left, MidY, rc.right - 1, MidY, p);
      c.drawLine(MidX, rc.top, MidX, rc.bottom - 1, p);
      // 轴的角度
      p.setColor(Color.WHITE);
      {
         // The stroke width of the shared Paint is saved and restored so later drawing is not left
         // thick.
         final float OStrokeW = p.getStrokeWidth();
         p.setStrokeWidth(h * 0.05F);
         final int OFlags = p.getFlags();
         if((OFlags & 0) != 0) {
            p.setFlags(OFlags | 0);
         }
         c.drawLine(MidX, MidY, RotateX, RotateY, p);
         if((OFlags & 0) != 0) {
            p.setFlags(OFlags);
         }
         p.setStrokeWidth(OStrokeW);
      }
   }

   //    ---- 屏幕绘图结束 ---- 

   //----------------------------
   private boolean mDragMoving, mDragHorz;

   @Override boolean OnCmdDragEvent(
         ACtrl.CmdDragEvent Evt, ACtrl Target, int Cmd,
         Point DragBeg, Point DragEnd) {
      boolean r = false;
      if(Target == this) {
         CheckNowInUnityMode();
         //
         mDoc.mDragCmd = Cmd;
         //
         if(Evt == ACtrl.CmdDragEvent.Down) {
            if(mNowInUnityMode) {
               Up_UnityScrollDir = 0;
               // Keeps the camera values from the start of the drag; moves add to these values,
               // and Cancel copies them back.
               System.arraycopy(mDoc.UnityCamMods, 0, Up_UnityCamModPrv, 0, 3);
            }
            else {
               mDocPrv.From(mDoc);
               mDragMoving = false;
            }
         }
         else if(Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
            mDoc.mDragCmd = -1;
            if(Evt == ACtrl.CmdDragEvent.Cancel) {
               if(mNowInUnityMode) {
                  System.arraycopy(Up_UnityCamModPrv, 0, mDoc.UnityCamMods, 0, 3);
               }
               else {
                  mDoc.From(mDocPrv);
               }
            }
            else {
               // 点击时切换3D窗模式
               if(AViewIdex.mUPlayer_HasPermission && (Cmd == Cmd_UpUnity
                     || Cmd == Cmd_UpGrp
                     || Cmd == Cmd_UpMod)) {
                  ACtrl Root = Ctrl_GetRoot();
                  if(Root instanceof AViewIdex) {
                     AViewIdex mView = (AViewIdex)Root;
                     if(mNowInUnityMode) {
                        if(Up_UnityScrollDir == 0) {
                           mView.mUnityFragDiag = null;
                           Ctrl_InvalidateCommands();
                        }
                     }
                     else {
                        if(!mDragMoving) {
                           mView.mUnityFragDiag = this;
                           Ctrl_InvalidateCommands();
                        }
                     }
                  }
               }
            }
         }
         else if(Evt == ACtrl.CmdDragEvent.Move) {
            if(mNowInUnityMode) {
               if(Cmd == Cmd_UpUnity) {
                  // All three distances scale with the UI scale.
                  float CheckDist = 10.0F * mWindow.mUiScale;
                  float RotateDist = 2.0F * mWindow.mUiScale;
                  float ScaleDist = 250.0F * mWindow.mUiScale;
                  float DeltaX = DragEnd.x - DragBeg.x;
                  float DeltaY = DragEnd.y - DragBeg.y;
                  //
                  if(Up_UnityScrollDir == 0) {
                     if(Math.abs(DeltaX) >= CheckDist) {
                        Up_UnityScrollDir = 1;
                     }
                     if(Math.abs(DeltaY) >= CheckDist) {
                        Up_UnityScrollDir = 2;
                     }
                  }
                  //
                  Rect rc = UpUnityRect;
                  int w = rc.width();
                  int h = rc.height();
                  // The outer fifth of the shorter side is a border. For example, a 500x300 area
                  // gives a 60 px border; drags that start inside it scale, and drags that start
                  // in the centre rotate.
                  int ScaleCtrlBorder = Math.min(w, h) * 1 / 5;
                  int CenL = rc.left + ScaleCtrlBorder;
                  int CenR = rc.right - ScaleCtrlBorder;
                  int CenT = rc.top + ScaleCtrlBorder;
                  int CenB = rc.bottom - ScaleCtrlBorder;
                  //
                  boolean ForRotate = (DragBeg.x >= CenL && DragBeg.x < CenR
                        && DragBeg.y >= CenT && DragBeg.y < CenB);
                  if(ForRotate) {
                     if(Up_UnityScrollDir != 0) {
                        // Rotation adds the total delta since Down to the saved values at 1 unit
                        // per 2 scaled px, so the result depends only on the current drag end.
                        mDoc.UnityCamMods[0] = Up_UnityCamModPrv[0] + DeltaX / RotateDist;
                        mDoc.UnityCamMods[1] = Up_UnityCamModPrv[1] + DeltaY / RotateDist;
                     }
                  }
                  else {
                     if(Up_UnityScrollDir != 0) {
                        // A horizontal scroll uses -DeltaX as its delta. The factor is 1 +
                        // delta/250: dragging down 250 px doubles the value, and dragging up 125
                        // px halves it. The 0.1 floor applies even when the factor reaches zero or
                        // below.
                        if(Up_UnityScrollDir == 1) { DeltaY = -DeltaX; }
                        mDoc.UnityCamMods[2] = Up_UnityCamModPrv[2] * (1 + DeltaY / ScaleDist);
                        if(mDoc.UnityCamMods[2] < 0.1F) { mDoc.UnityCamMods[2] = 0.1F; }
                     }
                  }
               }
            }
            else {
               int DeltaX = DragEnd.x - DragBeg.x;
               int DeltaY = DragEnd.y - DragBeg.y;
               //
               if(!mDragMoving) {
                  float AbsX = Math.abs(DeltaX);
                  float AbsY = Math.abs(DeltaY);
                  float Allow = 10.0F * mWindow.mUiScale;
                  // The drag counts as a move once its larger component reaches 10 scaled units;
                  // ties count as horizontal.
                  if(AbsX >= AbsY) {
                     if(AbsX >= Allow) {
                        mDragMoving = true;
                        mDragHorz = true;
                     }
                  }
                  else {
                     if(AbsY >= Allow) {
                        mDragMoving = true;
                        mDragHorz = false;
                     }
                  }
                  if(!mDragMoving) { return r; }
               }
            }
         }
      }
      else {
         // Drag events for other targets go to the base class.
         r = super.OnCmdDragEvent(Evt, Target, Cmd, DragBeg, DragEnd);
      }
      //
      return r;
   }

   //====== 3D控制 ======
   private int Up_UnityScrollDir = 0;
   private final float[] Up_UnityCamModPrv = new float[3];
}
