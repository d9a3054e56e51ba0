/*
 * Draws and handles the analysis info panel shared by one-port and two-port documents, with mIsPu1
 * choosing which record and document pair is filled in and used. For a two-port document, OnDraw
 * computes range statistics in the chosen view mode and shows per-port values, two scope times and
 * a mode button. For a one-port document only the port names of the first row are drawn. OnCommand
 * starts or stops the chosen document and cycles the view mode.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPuxAnal extends AFragInfo {
  boolean mIsPu1;
  Pu1Recx mRec1;
  Pu1Test mDoc1;
  Pu2Recx mRec2;
  Pu2Test mDoc2;
  private Pu1Test mDocText1;
  private Pu2Test mDocText2;
  /**
   * Both text tables are shared with other panels; RangeViewMode indexes RangeViewModeTexts, so
   * that table's length bounds the field.
   */
  private final static String[] RangeViewModeTexts = AFragInfoPu2Test.RangeViewModeTexts;
  private final static String[] PortNames = AFragDiagPuxAnal.PortNames;
  final static int Cmd_Base = 30040001;
  /**
   * Command ids are offsets from Cmd_Base: 30040002 starts or stops the test and 30040003 cycles
   * the view mode.
   */
  final static int Cmd_Start = Cmd_Base + 1;
  final static int Cmd_RangeViewMode = Cmd_Base + 2;

  private final String PointViewModeText = "Time Point";

  AFragInfoPuxAnal(MainActivity Activity, ARecx _Rec, ADocx _Doc, boolean IsPu1) {
    super(Activity, (IsPu1) ? 30340000 : 40350000);
    mIsPu1 = IsPu1;
    // Only the fields of the chosen variant are set and the other pair stays null, so code must
    // check mIsPu1 before touching them.
    if (mIsPu1) {
      mRec1 = (Pu1Recx) _Rec;
      mDoc1 = (Pu1Test) _Doc;
    } else {
      mRec2 = (Pu2Recx) _Rec;
      mDoc2 = (Pu2Test) _Doc;
    }
  }

  @Override
  void OnCreate(boolean FirstCreate) {
    super.OnCreate(FirstCreate);

    if (mIsPu1) {
      mDocText1 = new Pu1Test(null, 0);
      mDocText1.Invalidate();
    } else {
      mDocText2 = new Pu2Test(null, 0);
      mDocText2.Invalidate();
    }
  }

  @Override
  boolean OnCommand(Object Ctrl, int CtrlId) {
    boolean IsValid;
    if (Ctrl == this) {
      IsValid = true;
      // Picks the active pair through the shared base types, so start and stop work for either
      // variant.
      ADocx mDoc = (mIsPu1) ? mDoc1 : mDoc2;
      ARecx mRec = (mIsPu1) ? mRec1 : mRec2;
      switch (CtrlId) {
      case Cmd_Start:
        if (!mDoc.IsRunning()) mDoc.Start(mRec);
        else mDoc.Stop(mRec);
        break;
      case Cmd_RangeViewMode:
        // Cycles 0, 1, 2 and back to 0 (Mean, Max, Min); one-port documents ignore this command.
        if (!mIsPu1) mDoc2.RangeViewMode = (mDoc2.RangeViewMode + 1) % RangeViewModeTexts.length;
        break;
      default:
        break;
      }
    } else IsValid = super.OnCommand(Ctrl, CtrlId);
    return IsValid;
  }

  private final CharBuffer cbDraw = CharBuffer.allocate(128);
  @Override
  void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
    if (AIdex.mSaving) return;

    ADocx mDoc = (mIsPu1) ? mDoc1 : mDoc2;

    int Ts = mDoc.RefTs();
    AUiValue[] uRange = null;
    // Only two-port documents get statistics; otherwise uRange stays null, which leaves the
    // first-row bodies empty.
    if (!mIsPu1) {
      mDoc2.CalcAnalysisRangeStats(mRec2, mDoc2.mAnalValues);
      // The view mode is converted to the stat type the value table expects before any values are
      // fetched.
      int RangeStatType = mDoc2.mAnalValues.UiConvertRangeStatType(mDoc2.RangeViewMode);
      uRange = mDoc2.mAnalValues.UiValidateAndGetValues(RangeStatType, mDoc.RefTs(), mRec2);
    }

    Rect rc = mCtrlRectOut;
    int rw = rc.width(), rh = rc.height();

    final int NumRows = 2 + (ADocx.IdexMode ? 0 : 1);

    int mw = GetGeneralMargin();
    int AvlW = rw - 2 * mw;
    int mh = GetGeneralMargin();
    int AvlH = rh - 2 * mh;

    final int RowH = Math.round((AvlH / (float) NumRows) * 0.9f); // 0.9=fix margin
    final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
    ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);

    for (int Row = 0; Row < NumRows; Row++) {
      int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
      int b = t + RowH;

      int NumCols = Row == 0 ? 4 : 3;
      // With four columns, each column is 90% of a quarter of AvlW; for example, a width of 1000
      // gives 225.
      final int ColW = NumCols == 1 ? AvlW : Math.round((AvlW / (float) NumCols) * (0.9f)); // 0.9=fix 10% left/right margin
      for (int Col = 0; Col < NumCols; Col++) {
        int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
        int r = l + ColW;

        String Head = null;
        String Body = null;
        int Cmd = -1;
        Utils.Lighten(Utils.Lighten(0xFFFF0000));
        int FillColor = 0;

        if (Row == 0) {
          // Assumes PortNames has at least four entries, one for each column.
          Head = PortNames[Col];
          Body = uRange != null ? uRange[Col].Text() : null;
        } else if (Row == 1 && !mIsPu1) {
          switch (Col) {
          case 0:
            Head = "Scope Time 1";
            Body = mDoc2.mAnalValues.uRangeX.Text();
            break;
          case 1:
            Head = "Scope Time 2";
            Body = mDoc2.mAnalValues.uRangeY.Text();
            break;
          case 2:
            Head = null;
            // The mode button shows the statistic name in range mode and the fixed time-point text
            // otherwise; it has no head, so only the body is drawn.
            Body = (AIdex.mRangeMode) ? RangeViewModeTexts[mDoc2.RangeViewMode] : PointViewModeText;
            Cmd = Cmd_RangeViewMode;
            break;
          }
        }

        if (Head != null || Body != null) {
          ((Buffer) cbDraw).clear();
          if (Head != null) {
            cbDraw.put(Head);
            if (Body != null) cbDraw.put("\r\n");
          }
          if (Body != null) {
            cbDraw.put(Body);
          }
          ((Buffer) cbDraw).flip();

          if (Cmd >= 0) {
            ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw,
                    Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f,
                    FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
          } else {
            ACtrlUtil.Label(c, p, l, t, r, b, cbDraw);
          }
        }
      }
    }
    ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
  }
}
