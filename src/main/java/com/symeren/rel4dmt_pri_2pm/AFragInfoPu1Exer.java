/*
 * Shows and edits the settings of a timed exercise on a device: above and below thresholds, hold
 * time, repeat count, interval, a progress row and a start/stop button. OnDraw first pulls fresh
 * device data into mRec and mDoc when not in index mode. It then rebuilds the cached label strings
 * only for values that differ from the copies kept in mDocTxt, and lays out a grid of buttons and
 * labels. OnCmdDragEvent edits mDoc. A tap steps or toggles a value, a drag scales the value
 * snapshotted at Down, and Cancel restores that snapshot.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu1Exer extends AFragInfo {
  /**
   * Command ids of the editable cells. OnCmdDragEvent dispatches on them, while Cmd_Start is
   * handled in OnCommand.
   */
  static final int Cmd_LoAboveVal = 30330001;
  static final int Cmd_LoBelowVal = 30330002;
  static final int Cmd_LoKeepTime = 30330003;
  static final int Cmd_LoRpt = 30330004;
  static final int Cmd_LoDel = 30330005;
  static final int Cmd_Start = 30330006;
  
  Pu1Recx mRec; Pu1Exer mDoc;
  /**
   * Snapshot of mDoc taken on Down. Move scales from it and Cancel restores it.
   */
  private final Pu1Exer mDocPrv = new Pu1Exer(null, 0);
  /**
   * Holds the values the cached strings were last built from, so OnDraw can tell which strings
   * need rebuilding.
   */
  private final Pu1Exer mDocTxt = new Pu1Exer(null, 0);
  /**
   * mDragMoving turns true once movement passes the threshold, and mDragHorz then fixes the axis
   * for the rest of the gesture.
   */
  private boolean mDragMoving, mDragHorz;
  
  private String Cfg_AboveValStr = "";
  private String Cfg_BelowValStr = "";
  private String Cfg_KeepTimeStr = "";
  private String Cfg_RptStr = "";
  private String Cfg_DelStr = "";
  private String Now_RptStr = "";
  
  private String UnitStr = "";
  /**
   * True only in the frame where the unit text changed, forcing the above and below strings to be
   * rebuilt.
   */
  private boolean UnitStrChanged;

  AFragInfoPu1Exer(MainActivity Activity,
    ARecx _Rec, ADocx _Doc
  ) {
    super(Activity, 30330000);
    mRec = (Pu1Recx)_Rec;
    mDoc = (Pu1Exer)_Doc;
  }
  @Override void OnCreate(boolean FirstCreate) {
    super.OnCreate(FirstCreate);
    mDocTxt.Invalidate();
  }
  
  //
  // UI
  //
  
  @Override boolean OnCommand(Object Ctrl, int CtrlId) {
    // Every command addressed to this fragment is consumed, even ids other than Cmd_Start.
    // Commands from other controls go to the base class.
    if (Ctrl == this) {
      if (CtrlId == Cmd_Start) {
        if (!mDoc.IsRunning()) {
          mDoc.Start(mRec);
          mDocTxt.Invalidate();
        }
        else {
          mDoc.Stop(mRec);
        }
      }
      return true;
    }
    return super.OnCommand(Ctrl, CtrlId);
  }
  @Override void OnDraw(
    Canvas c, Paint p,
    UiSet UiRoot, UiSet UiDown
  ) {
    // Nothing is drawn or updated while AIdex.mSaving is set.
    if (AIdex.mSaving) return;

    //
    // Update objects if not indexing
    //
    
    if (!ADocx.IdexMode) {
      MyExecutor mExecutor = mActivity.mExecutor;
      Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
      mRec.Update(Pux);
      mDoc.Update(mRec, Pux);
    }
    
    //
    // Update view objects
    //

    //...Update text strings
    
    String _UnitStr = mRec.UnitStr();
    if (!_UnitStr.equals(UnitStr)) {
      UnitStr = _UnitStr; UnitStrChanged = true;
    }
    else UnitStrChanged = false;
    
    // The above and below strings carry the unit text, so they are also rebuilt when only the unit
    // changed. The time and count strings have no unit, so they are not.
    if (UnitStrChanged ||
      mDocTxt.Cfg_AboveVal != mDoc.Cfg_AboveVal
    ) {
      mDocTxt.Cfg_AboveVal = mDoc.Cfg_AboveVal;
      Cfg_AboveValStr =
        String.format("%d", mDocTxt.Cfg_AboveVal) +
        UnitStr;
    }
    if (UnitStrChanged ||
      mDocTxt.Cfg_BelowVal != mDoc.Cfg_BelowVal
    ) {
      mDocTxt.Cfg_BelowVal = mDoc.Cfg_BelowVal;
      Cfg_BelowValStr =
        String.format("%d", mDocTxt.Cfg_BelowVal) +
        UnitStr;
    }
    if (mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime) {
      mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime;
      Cfg_KeepTimeStr =
        String.format("%d seconds", mDocTxt.Cfg_KeepTime);
    }
    if (mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt) {
      mDocTxt.Cfg_Rpt = mDoc.Cfg_Rpt;
      Cfg_RptStr =
        String.format("%d times", mDocTxt.Cfg_Rpt);
    }
    if (mDocTxt.Cfg_Del != mDoc.Cfg_Del) {
      mDocTxt.Cfg_Del = mDoc.Cfg_Del;
      Cfg_DelStr =
        String.format("%d seconds", mDocTxt.Cfg_Del);
    }
    // Packs both counts into one int so a single comparison catches a change of either. For
    // example, Cfg_Rpt 5 and Now_Rpt 3 give 503, which stays unambiguous while Now_Rpt is below
    // 100.
    if (mDocTxt.Mix_Rpt !=
      mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt
    ) {
      mDocTxt.Mix_Rpt =
        mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt;
      // The min keeps the count from exceeding the target: Now_Rpt 6 with Cfg_Rpt 5 shows "5 / 5".
      Now_RptStr =
        String.format("%d / %d",
          Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt),
          mDoc.Cfg_Rpt
        );
    }
    
    //
    // And finally draw the UI
    //

    final int  NumRows = 4 + (!ADocx.IdexMode ? 1 : 0);
    // NumRows is 5 outside index mode, adding the GO/STOP row, and 4 in it.
    Rect    rc = mCtrlRectOut;
    int     rw = rc.width(),    rh = rc.height();
    int     mw = GetGeneralMargin(), AvlW = rw -  mw * 2;
    int     mh = GetGeneralMargin(), AvlH = rh -  mh * 2;
    // Each row gets 90% of an equal share of the height. For example, AvlH 500 over 5 rows gives a
    // RowH of 90.
    int     RowH = Math.round((float)AvlH / NumRows * 0.9f);

    // The text size cap is a shared static, so it is saved here and restored after the loop to
    // leave other controls unaffected.
    float   OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
    ACtrlUtil.mButtonMaxTextSize = Math.min(
      ACtrlUtil.UiButtonMaxTextSize,
      RowH * 0.25f
    );
    for (int Row = 0; Row < NumRows; ++ Row) {
      int   t, b, l, r;
      t = rc.top + mh + Utils.StepWithSize(
        AvlH, RowH, Row, NumRows, false
      );
      b = t  +  RowH;
      // Rows 0 (Above/Below) and 2 (Repeat/Interval) have two cells. Row 1 (hold time), row 3
      // (progress) and row 4 (start button) have one.
      int NumCols =
        (Row == 0 ? 2 :
          (Row == 1 ? 1 :
            (Row == 2 ? 2 : 1)));
      // A two-column cell gets 90% of half the width, and a single cell gets the full width.
      int ColW = (NumCols == 1 ? AvlW :
        Math.round((float)AvlW / NumCols * 0.9f));

      for (int Col = 0; Col < NumCols; ++ Col) {
        l = rc.left + mw + Utils.StepWithSize(
          AvlW, ColW, Col, NumCols, false
        );
        r = l + ColW;
    
        int   Cmd = -1, BackC = 0;
        int   GaugeC = 0, GaugeW = 0, TextC = 0;
        String Name = null, Valu = null;
        // Background for the cell currently being dragged.
        int AcColor =
          Utils.Lighten(Utils.Lighten(Color.RED));
        
        if (Row == 0) {
          if (Col == 0) {
            Name = "Above"; Valu = Cfg_AboveValStr;
            Cmd = Cmd_LoAboveVal;
            // A dragged cell is highlighted. Otherwise a disabled threshold is grayed, and 0 falls
            // back to the default color later.
            BackC = mDoc.mDragCmd == Cmd ? AcColor :
              (mDoc.Cfg_AboveEnb ? 0 : Color.LTGRAY);
          }
          else {
            Name = "Below"; Valu = Cfg_BelowValStr;
            Cmd = Cmd_LoBelowVal;
            BackC = mDoc.mDragCmd == Cmd ? AcColor :
              (mDoc.Cfg_BelowEnb ? 0 : Color.LTGRAY);
          }
        }
        else if (Row == 1) {
          if (Col == 0) {
            Name = "Hold Time"; Valu = Cfg_KeepTimeStr;
            Cmd = Cmd_LoKeepTime;
            // The hold time cell's gray state follows Cfg_AboveEnb.
            BackC = mDoc.mDragCmd == Cmd ? AcColor :
              (mDoc.Cfg_AboveEnb ? 0 : Color.LTGRAY);
          }
        }
        else if (Row == 2) {
          if (Col == 0) {
            Name = "Repeat"; Valu = Cfg_RptStr;
            Cmd = Cmd_LoRpt;
            BackC = mDoc.mDragCmd == Cmd ? AcColor : 0;
          }
          else {
            Name = "Interval"; Valu = Cfg_DelStr;
            Cmd = Cmd_LoDel;
            BackC = mDoc.mDragCmd == Cmd ? AcColor : 0;
          }
        }
        else if (Row == 3) {
          // Row 3 has no command, so it draws as a label. In step 1 its gauge fills by mSecOk
          // relative to Cfg_KeepTime: ColW 300, mSecOk 3 and Cfg_KeepTime 6 give 150.
          Name = null; Valu = Now_RptStr;
          BackC = 0;
          if (mDoc.mExStep == 1) {
            GaugeC = Utils.Lighten(Color.GREEN);
            GaugeW = Utils.ConstrainI(0, ColW,
              Math.round(ColW * mDoc.mSecOk / mDoc.Cfg_KeepTime)
            );
          }
          else if (mDoc.mExStep == 2) {
            GaugeC = Color.LTGRAY;
            // Milliseconds elapsed since mExDelTime over the interval in milliseconds. For
            // example, Cfg_Del 4 with 2000 ms elapsed and ColW 300 fills 150.
            GaugeW = Utils.ConstrainI(0, ColW,
              (int)(System.currentTimeMillis() - mDoc.mExDelTime) *
              ColW / (mDoc.Cfg_Del * 1000)
            );
            Valu = "Wait...";
          }
        }
        else if (Row == 4) {
          Name = null;
          Valu = !mDoc.IsRunning() ? "GO" : "STOP";
          Cmd = Cmd_Start;
          BackC = !mDoc.IsRunning() ? 0 : AcColor;
        }
        
        if (Name != null || Valu != null) {
          // Grayed cells get gray text. A zero color means the default is used below.
          TextC = BackC == Color.LTGRAY ? Color.GRAY : 0;
          ((Buffer) cbDraw).clear();
          if (Name != null) {
            cbDraw.put(Name);
            if (Valu != null) cbDraw.put("\r\n");
          }
          if (Valu != null) cbDraw.put(Valu);
          ((Buffer) cbDraw).flip();

          // Cells with a command draw as buttons, shown pressed when UiDown holds this command.
          if (Cmd >= 0) {
            ACtrlUtil.CmdButton(c, p, UiRoot, this,
              Cmd, l, t, r, b, cbDraw,
              Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f,
              BackC  != 0 ? BackC  : ACtrlUtil.ButtonFlatColor,
              ACtrlUtil.ButtonShadowColor,
              TextC != 0 ? TextC : ACtrlUtil.ButtonTextColor
            );
          }
          else if (GaugeW > 0) {
            // The gauge is drawn by clipping the label's flat fill at l + GaugeW, so only part of
            // the cell is filled. The flag is reset afterwards so later labels are not clipped.
            ACtrlUtil.mButtonHintFlatClip = true;
            ACtrlUtil.mButtonHintFlatClipL = 0;
            ACtrlUtil.mButtonHintFlatClipR = l + GaugeW;
            ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,
              GaugeC != 0 ? GaugeC : ACtrlUtil.LabelFlatColor,
              TextC != 0 ? TextC : ACtrlUtil.LabelTextColor);
            ACtrlUtil.mButtonHintFlatClip = false;
          }
          else {
            ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,
              BackC != 0 ? BackC : ACtrlUtil.LabelFlatColor,
              TextC != 0 ? TextC : ACtrlUtil.LabelTextColor);
          }
        }
      }
    }
    ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
  }
  /**
   * Reused by every cell on every frame, so drawing allocates no new buffer.
   */
  private final CharBuffer cbDraw =
      CharBuffer.allocate(128);
  @Override boolean OnCmdDragEvent(
    ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd,
    Point DragBeg, Point DragEnd
  ) {
    if (Ctrl != this) {
      return super.OnCmdDragEvent(
        Evt, Ctrl, Cmd, DragBeg, DragEnd
      );
    }
    // Set on every event so OnDraw highlights the active cell, and cleared again on Up or Cancel.
    mDoc.mDragCmd = Cmd;
    if (Evt == ACtrl.CmdDragEvent.Down) {
      mDocPrv.From(mDoc);
      mDragMoving = false;
    }
    else if (Evt == ACtrl.CmdDragEvent.Up ||
      Evt == ACtrl.CmdDragEvent.Cancel
    ) {
      mDoc.mDragCmd = -1;
      if (Evt == ACtrl.CmdDragEvent.Cancel) {
        mDoc.From(mDocPrv);
      }
      else if (Cmd == Cmd_LoAboveVal) {
        // A tap toggles the threshold. If both would end up off, the other one is re-enabled, so
        // at least one stays on.
        if (!mDragMoving) {
          mDoc.Cfg_AboveEnb = !mDoc.Cfg_AboveEnb;
          if (!mDoc.Cfg_AboveEnb && !mDoc.Cfg_BelowEnb) {
            mDoc.Cfg_BelowEnb = true;
          }
        }
      }
      else if (Cmd == Cmd_LoBelowVal) {
        if (!mDragMoving) {
          mDoc.Cfg_BelowEnb = !mDoc.Cfg_BelowEnb;
          if (!mDoc.Cfg_BelowEnb && !mDoc.Cfg_AboveEnb) {
            mDoc.Cfg_AboveEnb = true;
          }
        }
      }
      else if (Cmd == Cmd_LoKeepTime) {
        if (!mDragMoving) {
          // Taps step through 1, 2, 4, 6, 8, 10, 15, 30, 45, 60 and then wrap to 1. Off-sequence
          // values from a drag snap forward: 3 becomes 10, 12 becomes 15 and 20 becomes 30.
          int Hld = mDoc.Cfg_KeepTime;
          if (Hld < 10) {
            switch (Hld) {
              case 1: Hld = 2; break;
              case 2: Hld = 4; break;
              case 4: Hld = 6; break;
              case 6: Hld = 8; break;
              default: Hld = 10; break;
            }
          }
          else {
            if (Hld < 15) Hld = 15;
            else if (Hld < 60) Hld = Hld / 15 * 15 + 15;
            else Hld = 1;
          }          
          mDoc.Cfg_KeepTime = Hld;
        }
      }
      else if (Cmd == Cmd_LoRpt) {
        if (!mDragMoving) {
          // Taps count 1 to 10 and then wrap to 1.
          if (++ mDoc.Cfg_Rpt > 10)
            mDoc.Cfg_Rpt = 1;
        }
      }
      else if (Cmd == Cmd_LoDel) {
        if (!mDragMoving) {
          // Same wrap as Repeat: 10 steps back to 1.
          if (++ mDoc.Cfg_Del > 10)
            mDoc.Cfg_Del = 1;
        }
      }
    }
    else if (Evt == ACtrl.CmdDragEvent.Move) {
      int DeltaX = DragEnd.x - DragBeg.x;
      int MoveY = DragEnd.y - DragBeg.y;
      
      // Movement must reach ten UI-scaled units along its dominant axis before it counts as a
      // drag. Until then the value is unchanged, and a later Up is treated as a tap.
      if (!mDragMoving) {
        float   AbsX = Math.abs(DeltaX);
        float   AbsY = Math.abs(MoveY);
        float   Allow = mWindow.mUiScale * 10f;
        if (AbsX >= AbsY) {
          if (AbsX >= Allow) {
            mDragMoving = true; mDragHorz = true;
          }
        }
        else {
          if (AbsY >= Allow) {
            mDragMoving = true; mDragHorz = false;
          }
        }
        if (!mDragMoving) return false;
      }
      
      // On a vertical drag, moving up increases the value because the y delta is negated.
      if (!mDragHorz) DeltaX = -MoveY;
      // Drag distance as a fraction of half the control width. For example, width 400 and a
      // 100-pixel drag give 0.5.
      float NewAmount = DeltaX /
        (mCtrlRect.width() * 0.5f);

      if (Cmd == Cmd_LoAboveVal) {
        // Scaled from the Down snapshot rather than the current value, so successive Move events
        // do not compound.
        mDoc.Cfg_AboveVal = Math.round(
          ADocx.ScaleValue(
            mDocPrv.Cfg_AboveVal, NewAmount)
        );
        mDoc.Cfg_AboveVal =
          Utils.ConstrainI(0, 100, mDoc.Cfg_AboveVal);
      }
      else if (Cmd == Cmd_LoBelowVal) {
        mDoc.Cfg_BelowVal = Math.round(
          ADocx.ScaleValue(
            mDocPrv.Cfg_BelowVal, NewAmount)
        );
        mDoc.Cfg_BelowVal =
          Utils.ConstrainI(0, 100, mDoc.Cfg_BelowVal);
      }
      else if (Cmd == Cmd_LoKeepTime) {
        mDoc.Cfg_KeepTime = Math.round(
          ADocx.ScaleValue(
            mDocPrv.Cfg_KeepTime, NewAmount)
        );
        // These clamps match the tap cycles: 1 to 60 seconds for hold time, and 1 to 10 for repeat
        // and interval.
        mDoc.Cfg_KeepTime =
          Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
      }
      else if (Cmd == Cmd_LoRpt) {
        mDoc.Cfg_Rpt = Math.round(
          ADocx.ScaleValue(
            mDocPrv.Cfg_Rpt, NewAmount)
        );
        mDoc.Cfg_Rpt =
          Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
      }
      else if (Cmd == Cmd_LoDel) {
        mDoc.Cfg_Del = Math.round(
          ADocx.ScaleValue(
            mDocPrv.Cfg_Del, NewAmount)
        );
        mDoc.Cfg_Del =
          Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
      }
    }
    return false;
  }
}
