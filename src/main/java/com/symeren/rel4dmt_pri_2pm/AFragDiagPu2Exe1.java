/*
 * Draws a round gauge for a Pu2Exe1 document and lets the user change two of its settings. OnDraw
 * paints a grey circle with axes and a triangular stand, and a stick tilted by Now_Val[2]. It
 * shows slots 0 and 1 as labels left and right of the circle, and slot Cfg_Idx as a button above
 * it. Tapping that button switches Cfg_Idx between 2 and 3 in OnCommand. Dragging sets Cfg_Scl
 * from a snapshot taken on Down, and Cancel restores that snapshot. mDocTxt keeps the values last
 * formatted, so the text strings are rebuilt only when a value or the unit changes; OnCreate
 * invalidates it to force a rebuild.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

// ======================== AFragDiagPu2Exe1
// ==========================================================
class AFragDiagPu2Exe1 extends AFragDiag {

	static final int Cmd_UpGrp = 40230000;
	static final int Cmd_UpIdx = 40230001;

	private int UpDiagRadius;
	private final Rect UpRect = new Rect();
	private final Rect UpDiagRect = new Rect();
	private PointF TriPt1 = new PointF( );
	private PointF TriPt2 = new PointF( );
	private PointF TriPt3 = new PointF( );

	private Path TriPath;
	private String UnitStr = "";
	private boolean UnitStrChanged;

	private boolean mDragHorz;
	private boolean mDragMoving;
	/**
	 * Snapshot of the document taken at drag Down; Move scales from it and Cancel copies it back.
	 */
	private final Pu2Exe1 mDocPrv = new Pu2Exe1(null, 0);
	final private Pu2Exe1 mDocTxt = new Pu2Exe1(null, 0);
	final private String[] Now_ValStr = new String[4];

	Pu2Recx mRec;
	Pu2Exe1 mDoc;

	AFragDiagPu2Exe1(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
		super(Activity, Cmd_UpGrp);
		mRec = (Pu2Recx) _Rec;
		mDoc = (Pu2Exe1) _Doc;
	}

	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		mDocTxt.Invalidate();
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) {
		if (Ctrl == this) {
			switch (CtrlId) {
			case Cmd_UpIdx:
				// Any value other than 3 becomes 3, so the button moves between the slot 2 and
				// slot 3 readouts.
				mDoc.Cfg_Idx = (mDoc.Cfg_Idx == 3) ? 2 : 3;
				break;
			default:
				break;
			}
		} else {
			return super.OnCommand(Ctrl, CtrlId);
		}

		// Reports every command from this control as handled, including unknown ids.
		return true;
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		if (AIdex.mSaving) {
			return;
		}

		final String _UnitStr = mRec.UnitStr();
		// A new unit suffix forces all four strings below to be reformatted, even where the value
		// has not changed.
		if (!_UnitStr.equals(UnitStr)) {
			UnitStr = _UnitStr;
			UnitStrChanged = true;
		} else {
			UnitStrChanged = false;
		}

		// Highlight the background while logging
		final Rect rc = mCtrlRectOut;
		if (mDoc.Logging && mDoc.mExeNumOk != 0) {
			Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))), true, p);
		}

		// Set up
		this.UpRect.set(rc);

		final int UpGapH = GetGeneralMargin();
		final int UpGapW = GetGeneralMargin();
		this.UpDiagRect.set(UpRect);
		this.UpDiagRect.inset(UpGapW, UpGapH);

		// Example: a 400x200 inner rect gives min(100, round(95.0)) = 95.
		this.UpDiagRadius = Math.min(this.UpDiagRect.width() / 4, Math.round(this.UpDiagRect.height() * 0.475f));
		final int dt, dl, db, dr, dx, dy;// Draw Rect
		dl = this.UpDiagRect.left;
		dt = this.UpDiagRect.top;
		dr = this.UpDiagRect.right;
		db = this.UpDiagRect.bottom;
		dx = this.UpDiagRect.centerX( );
		dy = this.UpDiagRect.centerY( );

		Utils.DrawRect(c, this.UpDiagRect, Color.DKGRAY, false, p);

		// Draw the axes
		final Paint.Style OStyle = p.getStyle( );
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.LTGRAY);
		c.drawCircle(dx, dy, this.UpDiagRadius, p);

		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.DKGRAY);
		c.drawLine(dl, dy, dr - 1, dy, p);
		c.drawLine(dx, dt, dx, db - 1, p);

		// Draw the triangle's body

		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.GRAY);
		final float Pt1x = dx;
		final float Pt1y = dy;
		// The apex sits at the centre and the base is one radius wide, placed 1.01 radii below the
		// centre, just past the circle's bottom edge.
		final float Pt2x = dx - this.UpDiagRadius * 0.5f;
		final float Pt2y = dy + this.UpDiagRadius * 1.01f;
		final float Pt3x = dx + this.UpDiagRadius * 0.5f;
		final float Pt3y = dy + this.UpDiagRadius * 1.01f;

		// The path is rebuilt only when a vertex moves, which means only when the rect size or
		// position changes.
		if (TriPath == null || !TriPt1.equals(Pt1x, Pt1y) || !TriPt2.equals(Pt2x, Pt2y)
				|| !TriPt3.equals(Pt3x, Pt3y)) {
			TriPt1.set(Pt1x, Pt1y);
			TriPt2.set(Pt2x, Pt2y);
			TriPt3.set(Pt3x, Pt3y);

			TriPath = new Path();
			TriPath.setFillType(Path.FillType.EVEN_ODD);
			TriPath.moveTo(TriPt1.x, TriPt1.y);
			TriPath.lineTo(TriPt2.x, TriPt2.y);
			TriPath.lineTo(TriPt3.x, TriPt3.y);
			TriPath.close();
		}

		c.drawPath(TriPath, p);

		// Draw the Stick
		final float Rad = (float) Math.PI / 2f * (mDoc.Now_Val[2] / 400f);
		final float lx = (float) Math.cos(Rad) * this.UpDiagRadius;
		// Negated because canvas y grows downward, so a positive value raises the right end of the
		// stick.
		final float ly = -(float) Math.sin(Rad) * this.UpDiagRadius;

		final int OFlags = p.getFlags( );

		p.setFlags(OFlags | Paint.ANTI_ALIAS_FLAG);
		final float OStrW = p.getStrokeWidth( );
		final float RStrW = this.UpDiagRadius * 0.2f;
		p.setStrokeWidth(RStrW);
		final float StickShadowOffY = RStrW * 0.15f;

		p.setColor(Color.argb(51, 0, 0, 0));
		c.drawLine(dx + lx, dy + ly + StickShadowOffY, dx - lx, dy - ly + StickShadowOffY, p);

		p.setColor(ACtrlUtil.ButtonFlatColor);
		c.drawLine(dx + lx, dy + ly, dx - lx, dy - ly, p);

		// Restore
		p.setStrokeWidth(OStrW);
		p.setFlags(OFlags);
		p.setStyle(OStyle);

		// Width of the gap between the circle and each side of the rect; with width 400 and radius
		// 95 it is 105, which gives BoxH 35 and BoxW 95.
		final int BoxSpaceW = this.UpDiagRect.width( ) / 2 - this.UpDiagRadius;
		final float TextSize = BoxSpaceW / 6f;
		final int BoxH = Math.round(TextSize * 2f);
		final int BoxW = Math.round(BoxSpaceW * 0.90f);
		int BoxR, BoxL, BoxT, BoxB;

		final float CompVal = mDoc.Now_Val[2];
		// 0 marks the left label as over the strain threshold and 1 marks the right label as below
		// the relax threshold; -1 matches no slot.
		final int OverS = ((CompVal >= mDoc.Cfg_StrThr) ? 0 : ((CompVal <= mDoc.Cfg_RlxThr) ? 1 : -1));
		int FillColor;
		for (int slot = 0; slot < 4; slot++) {
			if (UnitStrChanged || mDocTxt.Now_Val[slot] != mDoc.Now_Val[slot]) {
				mDocTxt.Now_Val[slot] = mDoc.Now_Val[slot];
				if (slot < 2) {
					Now_ValStr[slot] =
							String.format("%.1f", mDocTxt.Now_Val[slot]) + UnitStr;
				} else {
					final String prefix = ((slot == 3) ? "Lt+Rt " : "Lt-Rt ");
					Now_ValStr[slot] =
							prefix + String.format("%.1f", mDocTxt.Now_Val[slot]) + UnitStr;
				}
			}

			if (slot < 2) {
				BoxT = dy - BoxH / 2;
				BoxB = BoxT + BoxH;

				if (slot == 0) {
					BoxL = dl + (BoxSpaceW - BoxW) / 2;
					BoxR = BoxL + BoxW;
				} else {
					BoxR = dr - (BoxSpaceW - BoxW) / 2;
					BoxL = BoxR - BoxW;
				}

				if (slot == OverS) {
					// Switches between two shades every 250 ms, so the label flashes as the view
					// is redrawn.
					if (System.currentTimeMillis( ) % 500 < 250) {
						FillColor = Utils.Lighten(Utils.Lighten(Color.RED));
					} else {
						FillColor = Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED)));
					}
				} else {
					FillColor = Color.WHITE;
				}

				ACtrlUtil.Label(c, p, BoxL, BoxT, BoxR, BoxB, Now_ValStr[slot], FillColor,
						ACtrlUtil.LabelTextColor);
			} else if (slot == mDoc.Cfg_Idx) {
				// Centres the button on the circle's top edge, but never less than 3 px below the
				// rect top.
				BoxT = Math.max(dt + 3, dy - this.UpDiagRadius - BoxH / 2);
				BoxB = BoxT + BoxH;
				BoxL = dx - BoxW;
				BoxR = BoxL + BoxW * 2;

				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_UpIdx, BoxL, BoxT, BoxR, BoxB,
						Now_ValStr[slot], (Ctrl_IsUi(UiDown, this, Cmd_UpIdx, true) ? 1f : 0f),
						ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
			}
		}
	}

	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		if (Ctrl == this) {
			mDoc.mDragCmd = Cmd;

			if (Evt == ACtrl.CmdDragEvent.Down) {
				mDocPrv.From(mDoc);
				mDragMoving = false;
			} else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
				mDoc.mDragCmd = -1;
				if (Evt == ACtrl.CmdDragEvent.Cancel) {
					mDoc.From(mDocPrv);
				}
			} else if (Evt == ACtrl.CmdDragEvent.Move) {
				int DeltaX = (DragEnd.x - DragBeg.x);
				int DeltaY = (DragEnd.y - DragBeg.y);

				// Until the drag passes 10 scaled px on its dominant axis nothing changes; after
				// that the axis is locked for the rest of the drag.
				if (!mDragMoving) {
					float AbsX = Math.abs(DeltaX);
					float AbsY = Math.abs(DeltaY);
					final float Allow = mWindow.mUiScale * 10f;
					if (AbsX >= AbsY) {
						if (AbsX >= Allow) {
							mDragMoving = true;
							mDragHorz = true;
						}
					} else {
						if (AbsY >= Allow) {
							mDragMoving = true;
							mDragHorz = false;
						}
					}
					if (!mDragMoving) {
						return false;
					}
				}

				final int Delta;
				if (mDragHorz) {
					Delta = DeltaX;
				} else {
					// Negated so that dragging upward counts as positive, as dragging right does.
					Delta = -DeltaY;
				}

				// Example: a 100 px drag on a 400 px wide control gives 0.5.
				float Amount = Delta / (mCtrlRect.width( ) * 0.5f);
				if (Cmd == Cmd_UpGrp) {
					Amount = -Amount;
					// Scales from the Down snapshot rather than the current value, so moves do not
					// compound; the result is clamped to 2..800.
					mDoc.Cfg_Scl = Utils.ConstrainI(2, 800,
							Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, Amount)));
				}
			}

			return false;
		} else {
			return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		}
	}
}
