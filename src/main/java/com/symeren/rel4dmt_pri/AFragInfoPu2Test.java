/*
 * Draws and drives an info panel for a two-port test document, laid out as a grid of labels and
 * one button. Outside Idex mode, OnDraw first refreshes the record and document from the live
 * device. It then computes range statistics and lays out the rows: per-port values on top, and
 * scope times and the watched port below. Taps reach OnCommand, which starts or stops the test or
 * flips the watched port, while drag events only record the held command in the document's
 * mDragCmd.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu2Test extends AFragInfo {
  /**
   * Command id of this panel; it is passed to the base constructor and is also the command that
   * toggles the test run.
   */
  final static int Cmd_Start = 40320000;
  final static int Cmd_Port = 40320001;
  Pu2Recx mRec;
  Pu2Test mDoc;

  AFragInfoPu2Test(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
    super(Activity, Cmd_Start);

    mRec = (Pu2Recx) _Rec;
    mDoc = (Pu2Test) _Doc;
  }

  @Override
  void OnCreate(boolean FirstCreate) {
    super.OnCreate(FirstCreate);
  }

  @Override
  boolean OnCommand(Object Ctrl, int CtrlId) {
    boolean IsValid;

    // Only commands addressed to this panel are handled here, and any id then counts as handled,
    // even one matching no case; other controls' commands go to the base class.
    if (Ctrl == this) {
      IsValid = true;

      switch (CtrlId) {
      case Cmd_Start:
        if (!mDoc.IsRunning()) mDoc.Start(mRec);
        else mDoc.Stop(mRec);
        break;
      case Cmd_Port:
        // Toggles between indexes 2 and 3 of PortNames ("Lt+Rt" and "Lt-Rt"); any other value,
        // including 0 or 1, becomes 2.
        mDoc.PortSelTest = (mDoc.PortSelTest == 2) ? 3 : 2;
        break;
      default:
        break;
      }
    } else IsValid =  super.OnCommand(Ctrl, CtrlId);

    return IsValid;
  }

  static final String[] RangeViewModeTexts = {"Mean", "Max", "Min"};

  static final String PointViewModeText = "Time Point";

  private final CharBuffer cbDraw = CharBuffer.allocate(128);
  static final String[] PortNames = {"Lt", "Rt", "Lt+Rt", "Lt-Rt"};

  @Override
  void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
    // Skips drawing entirely while a save is in progress.
    if (AIdex.mSaving) return;

    // Outside Idex mode, fetches the device for this panel's IDD and refreshes the record and
    // document before any value is read, so the numbers shown are current.
    if (!ADocx.IdexMode) {
      final MyExecutor mExecutor = mActivity.mExecutor;
      final Pux_Dev dev = mExecutor.Pux_FromIdd(IDD);
      mRec.Update(dev);
      mDoc.Update(mRec, dev, false);
    }

    mDoc.CalcAnalysisRangeStats(mRec, mDoc.mTestValues);
    // Asks for stat type 0; the first row indexes this array by column, so it must hold four
    // values in normal mode and at least one in pulse mode.
    AUiValue[] uMean = mDoc.mTestValues.UiValidateAndGetValues(0, mDoc.RefTs(), mRec);
    boolean PriPulMode = AIdex.IsPuxTypePul(mRec.mIndexInArray);

    final boolean IsRunning = mDoc.IsRunning();
    Rect rc = mCtrlRectOut;
    int rw = rc.width(), rh = rc.height();

    // Three rows outside Idex mode and two inside it; the third row gets no head or body below, so
    // it only reserves space.
    int NumRows = 2 + (ADocx.IdexMode ? 0 : 1);

    int mw = GetGeneralMargin();
    int AvlW = rw - 2 * mw;
    int mh = GetGeneralMargin();
    int AvlH = rh - 2 * mh;

    // Example: a height of 400 with a margin of 10 leaves AvlH 380; with three rows each share is
    // about 126.7, and times 0.9 that gives a RowH of 114.
    final int RowH = Math.round((AvlH / (float) NumRows) * 0.9f); // 0.9=fix margin
    final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
    // Button text is capped at a quarter of the row height (28.5 for a row of 114) for this draw
    // only; the shared static is restored at the end, so other controls keep their own size.
    ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);

    for (int Row = 0; Row < NumRows; Row++) {
      rc = mCtrlRectOut;
      int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
      int b = t + RowH;

      int NumCols;
      // Pulse mode shows one value and then the two scope times; normal mode shows four port
      // values and then the scope times and the watch button.
      if (PriPulMode) {
        NumCols = Row == 0 ? 1 : 2;
      } else {
        NumCols = Row == 0 ? 4 : 3;
      }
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
          Body = uMean[Col].Text();
          if (PriPulMode) {
            Head = "PUL";
          } else {
            switch (Col) {
            case 0:
              Head = "Lt";
              break;
            case 1:
              Head = "Rt";
              break;
            case 2:
              Head = "Lt+Rt";
              break;
            case 3:
              Head = "Lt-Rt";
              break;
            }
          }
        } else if (Row == 1) {
          switch (Col) {
          case 0:
            Head = "Scope Time 1";
            Body = mDoc.mTestValues.uRangeX.Text();
            break;
          case 1:
            Head = "Scope Time 2";
            Body = mDoc.mTestValues.uRangeY.Text();
            break;
          case 2:
            Head = "Watch Value";
            Body = PortNames[mDoc.PortSelTest];
            Cmd = Cmd_Port;
            break;
          }
        }

        if (Cmd >= 0) {
          // The hit rectangle is added only if none exists yet for this command, so redrawing
          // every frame does not add duplicates.
          if (UiRoot.FindFast(this, Cmd) == null) UiRoot.Add(new RectF(l, t, r, b), this, Cmd);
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

          // A cell with a command is drawn as a button that looks pressed while UiDown holds that
          // command; all other cells are plain labels.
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

  @Override
  boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
    boolean IsValid;

    if (Ctrl == this) {
      IsValid = false;

      // For its own drags the panel only records the held command and returns false; Up and Cancel
      // both reset it to -1, so a cancelled press does not stay held.
      if (Evt == ACtrl.CmdDragEvent.Down) mDoc.mDragCmd = Cmd;
      else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
        mDoc.mDragCmd = -1;
      }
    } else IsValid = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);

    return IsValid;
  }
}
