/*
 * Draws a circular gauge whose tilted stick follows mDoc.Now_Val[2], with two side value labels
 * and a tappable button showing Now_Val[Cfg_Idx]. A drag on the control changes Cfg_Scl. OnDraw
 * caches the formatted strings against mDocTxt and rebuilds the triangle path only when its
 * geometry moves. OnCommand flips Cfg_Idx between 2 and 3. OnCmdDragEvent snapshots mDoc into
 * mDocPrv on Down, computes every Move from that snapshot and restores it on Cancel, so a Down
 * must come before any Move.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

class AFragDiagPu2Exe1 extends AFragDiag {

	Pu2Recx mRec;
	Pu2Exe1 mDoc;

	//=========================================================================================	
	// constructor
	//=========================================================================================	
	AFragDiagPu2Exe1(MainActivity Activity, ARecx rec, ADocx doc){
		// OnCmdDragEvent changes Cfg_Scl only for drags whose Cmd equals this Cmd_UpGrp.
		super(Activity, Cmd_UpGrp);
		mRec = (Pu2Recx) rec;
		mDoc = (Pu2Exe1) doc;
	}
	
	//****************************************************************************
	// void OnCreate(boolean FirstCreate)
	//****************************************************************************
	@Override void OnCreate(boolean FirstCreate){
		super.OnCreate(FirstCreate);
		// mDocTxt holds the values last formatted into Now_ValStr, and OnDraw re-formats a label
		// only when they differ from mDoc's.
		mDocTxt.Invalidate();
	}

	//****************************************************************************
	// boolean OnCommand(Object Ctrl, int CtrlId)
	//****************************************************************************
	@Override boolean OnCommand(Object Ctrl, int CtrlId){
		boolean Handled = false;
		// Every command from this fragment counts as handled, so an unknown id from it never
		// reaches super.
		if(Ctrl == this){
			Handled = true;
			switch(CtrlId){
			case Cmd_UpIdx: 
				// 3 becomes 2, and any other value becomes 3, which switches the button between
				// the Lt-Rt and Lt+Rt sums.
				mDoc.Cfg_Idx = (mDoc.Cfg_Idx == 3 ? 2 : 3); 
				break;
			}
		}
		if(!Handled){
			Handled = super.OnCommand(Ctrl, CtrlId);
		}
		return Handled;
	}

	//****************************************************************************
	// void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	//****************************************************************************
	static final int Cmd_UpGrp = 40230000;
	static final int Cmd_UpIdx = 40230001;

	/**
	 * Rebuilt only when a vertex moves, so a steady layout reuses one Path across frames.
	 */
	private Path TriPath;

	private PointF TriPt1 = new PointF();
	private PointF TriPt2 = new PointF();
	private PointF TriPt3 = new PointF();

	private String UnitStr = "";
	/**
	 * True for exactly one draw after the unit text changes, which forces all four strings to be
	 * re-formatted with the new unit.
	 */
	private boolean UnitStrChanged;
	private final Rect UpRect = new Rect();
	private final Rect UpDiagRect = new Rect();
	private int UpDiagRadius;
	
	/**
	 * mDocPrv is the drag-start snapshot, and mDocTxt mirrors the values behind Now_ValStr.
	 */
	private final Pu2Exe1 mDocPrv = new Pu2Exe1(null, 0);
	private final Pu2Exe1 mDocTxt = new Pu2Exe1(null, 0);
	private final String[] Now_ValStr = new String[4];
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
		
		// Nothing is drawn while AIdex.mSaving is set.
		if(AIdex.mSaving) return;
		
		String _UnitStr = mRec.UnitStr();
		if(!_UnitStr.equals(UnitStr)){
			UnitStr = _UnitStr;
			UnitStrChanged = true;
		} else {
			UnitStrChanged = false;
		}
		Rect rc = mCtrlRectOut;

		// logging mark
		if(mDoc.Logging && !(mDoc.mExeNumOk == 0)){
			Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(0xffff0000))), true, p);
		}

		// diag
		int UpGapH = GetGeneralMargin();
		int UpGapW = GetGeneralMargin();
		UpRect.set(rc);
		UpDiagRect.set(UpRect); 
		UpDiagRect.inset(UpGapW, UpGapH);

		// Fits the circle vertically and leaves at least a quarter of the width on each side for
		// labels; a 400x200 area gives min(100, 95) = 95.
		UpDiagRadius = Math.min(UpDiagRect.width() / 4, Math.round(UpDiagRect.height() * 0.475f));
		int dl = UpDiagRect.left;
		int dt = UpDiagRect.top;
		int dr = UpDiagRect.right;
		int db = UpDiagRect.bottom;
		int dx = UpDiagRect.centerX();
		int dy = UpDiagRect.centerY();
		Utils.DrawRect(c, UpDiagRect, 0xff444444, false, p);

		// diag panel
		Paint.Style OStyle = p.getStyle();
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xffcccccc);
		c.drawCircle(dx, dy, UpDiagRadius, p);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(0xff444444);
		c.drawLine(dl, dy, dr - 1, dy, p);
		c.drawLine(dx, dt, dx, db - 1, p);

		// tri mark
		int OFlags;
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xff888888);
		float Pt1x = dx;
		float Pt1y = dy ;
		// Apex at the centre, base half a radius to each side and just past the circle's bottom
		// edge.
		float Pt2x = dx - UpDiagRadius * 0.5f;
		float Pt2y = dy + UpDiagRadius * 1.01f;
		float Pt3x = dx + UpDiagRadius * 0.5f;
		float Pt3y = dy + UpDiagRadius * 1.01f;
		if(TriPath == null 
		|| !(TriPt1.equals(Pt1x, Pt1y) && TriPt2.equals(Pt2x, Pt2y) && TriPt3.equals(Pt3x, Pt3y))
		){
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

		// stick
		float Rad = (float)Math.PI * 0.5f * (mDoc.Now_Val[2] / 400);
		float lx =  UpDiagRadius * (float)Math.cos(Rad);
		// Negated because screen y grows downward, and the line runs through the centre from
		// (+lx,+ly) to (-lx,-ly).
		float ly = -UpDiagRadius * (float)Math.sin(Rad);
		OFlags = p.getFlags();
		p.setFlags(OFlags | Paint.ANTI_ALIAS_FLAG);
		float OStrW = p.getStrokeWidth();
		float RStrW = UpDiagRadius * 0.2f;
		p.setStrokeWidth(RStrW);
		
		// stick shadow
		float StickShadowOffY = RStrW * 0.15f;
		p.setColor(0x33000000);
		c.drawLine(dx + lx, dy + ly + StickShadowOffY, dx - lx, dy - ly + StickShadowOffY, p);

		// stick line
		p.setColor(ACtrlUtil.ButtonFlatColor);
		c.drawLine(dx + lx, dy + ly, dx - lx, dy - ly, p);
		// Restores width, flags and style so later drawing with the shared Paint is unaffected.
		p.setStrokeWidth(OStrW);
		p.setFlags(OFlags);
		p.setStyle(OStyle);

		// h text
		int BoxSpaceW = UpDiagRect.width() / 2 - UpDiagRadius;
		// With a 400-wide area and radius 95, BoxSpaceW is 105, giving text size 17.5, BoxH 35 and
		// BoxW 95.
		float TextSize = BoxSpaceW / 6f;
		final int BoxH = Math.round(TextSize * 2f);
		final int BoxW = Math.round(BoxSpaceW * 0.9f);

		// over bkgnd
		int OverS;
		// The Cfg_StrThr test comes first, so it wins when the thresholds overlap.
		float CompVal = mDoc.Now_Val[2];
		// 0 flashes the left box, 1 flashes the right box, and -1 flashes neither.
		if(CompVal >= mDoc.Cfg_StrThr){
			OverS = 0;
		} else if(CompVal <= mDoc.Cfg_RlxThr){
			OverS = 1;
		} else {
			OverS = -1;
		}

		for(int S=0; S<4; S++){
			// Formatting happens only on a value or unit change, which avoids String.format on
			// every frame.
			if(UnitStrChanged || mDocTxt.Now_Val[S] != mDoc.Now_Val[S]){
				mDocTxt.Now_Val[S] = mDoc.Now_Val[S];
				if(S < 2){
					Now_ValStr[S] = String.format("%.1f", mDocTxt.Now_Val[S]) + UnitStr;
				} else {
					String s = S == 3 ? "Lt+Rt " : "Lt-Rt ";
					Now_ValStr[S] = s + String.format("%.1f", mDocTxt.Now_Val[S]) + UnitStr;
				}
			}
			// Indices 0 and 1 are labels centred in the left and right margins, and of 2 and 3
			// only Cfg_Idx is drawn, as a button.
			if(S < 2){
				int BoxT = dy - BoxH / 2;
				int BoxB = BoxT + BoxH;
				int BoxL;
				int BoxR;
				if(S == 0){
					BoxL = dl + (BoxSpaceW - BoxW) / 2;
					BoxR = BoxL + BoxW;
				} else {
					BoxR = dr - (BoxSpaceW - BoxW) / 2;
					BoxL = BoxR - BoxW;
				}
				int FillColor;
				if(S == OverS){
					// Alternates between two red tints every 250 ms, a 500 ms cycle.
					if((System.currentTimeMillis() % 500) < 250){
						FillColor = Utils.Lighten(Utils.Lighten(0xffff0000));
					} else {
						FillColor = Utils.Lighten(Utils.Lighten(Utils.Lighten(0xffff0000)));
					}
				} else {
					FillColor = 0xffffffff;
				}
				ACtrlUtil.Label(c, p, 
					BoxL, BoxT, BoxR, BoxB, Now_ValStr[S], 
					FillColor, ACtrlUtil.LabelTextColor
				);
			} else if(S == mDoc.Cfg_Idx){
				// Centres the button on the circle's top edge, kept at least 3 px inside the
				// diagram, with width 2*BoxW centred on dx.
				int BoxT = Math.max(dt + 3, dy - UpDiagRadius - BoxH / 2);
				int BoxB = BoxT + BoxH;
				int BoxL = dx - BoxW;
				int BoxR = BoxL + BoxW * 2;
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_UpIdx, BoxL, BoxT, BoxR, BoxB, Now_ValStr[S],
					Ctrl_IsUi(UiDown, this, Cmd_UpIdx, true) ? 1f : 0f, 
					ACtrlUtil.ButtonFlatColor, 
					ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor
				);
			}
		}
	}

	//****************************************************************************
	// boolean OnCmdDragEvent(
	//		ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd
	// )
	//****************************************************************************
	private boolean mDragMoving, mDragHorz;
	@Override boolean OnCmdDragEvent(
		ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd
	){
		if(Ctrl != this) return super.OnCmdDragEvent(
			Evt, Ctrl, Cmd, DragBeg, DragEnd
		);

		boolean Handled = false;
		// Set on every event and reset to -1 only at Up or Cancel.
		mDoc.mDragCmd = Cmd;
		if(Evt == ACtrl.CmdDragEvent.Down){
			// Later Move events scale from this snapshot, so the drag does not compound.
			mDocPrv.From(mDoc);
			mDragMoving = false;
		} else if(Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel){
			mDoc.mDragCmd = -1;
			if(Evt == ACtrl.CmdDragEvent.Cancel){
				mDoc.From(mDocPrv);
			}
		} else if(Evt == ACtrl.CmdDragEvent.Move){
			int DeltaX = DragEnd.x - DragBeg.x;
			int DeltaY = DragEnd.y - DragBeg.y;
			if(!mDragMoving){
				float AbsX = Math.abs(DeltaX);
				float AbsY = Math.abs(DeltaY);
				// Picks the dominant axis, which must pass 10 scaled pixels (20 px at scale 2).
				float Allow = 10.0f * mWindow.mUiScale;
				if(AbsX >= AbsY){
					if(AbsX >= Allow){
						mDragMoving = true;
						mDragHorz = true;
					}
				} else {
					if(AbsY >= Allow){
						mDragMoving = true;
						mDragHorz = false;
					}
				}
				// Until the threshold is crossed the event is reported as unhandled.
				if(!mDragMoving) return false;
			}
			// On a vertical drag, moving up counts as positive.
			if(!mDragHorz) DeltaX = -DeltaY;
			// Fraction of half the width: a 100 px drag on a 400 px control gives 0.5.
			float Amount = DeltaX / (mCtrlRect.width() * 0.5f);
			if(Cmd == Cmd_UpGrp){
				Amount = -Amount;
				// The result goes through Utils.ConstrainI with 2 and 800.
				mDoc.Cfg_Scl = Utils.ConstrainI(2, 800, Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, Amount)));
			}
		}
		// Handled is never set here, so every event from this control returns false.
		return Handled;
	}
}
