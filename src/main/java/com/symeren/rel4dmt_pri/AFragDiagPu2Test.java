/*
 * Draws a diagnostic panel of up to three vertical bar gauges for a Pu2Test document's test values
 * and lets a drag change the document's full-scale value Cfg_Scl. OnDraw rebuilds a nested set of
 * layout rects from the control rect on each frame and registers the bar area as a drag region
 * under Cmd_UpGrp. It then calls the render helpers, which read those rects, so the layout must
 * come first. Bar heights are each value divided by Cfg_Scl, and side scales label the full, half
 * and zero levels. OnCmdDragEvent snapshots the document on Down, derives Cfg_Scl from that
 * snapshot on each Move, and restores the snapshot on Cancel.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

import java.util.Arrays;

class AFragDiagPu2Test extends AFragDiag
{
	/**
	 * Passed to the base constructor and used as the id of the bar-area hit region; drags carrying
	 * this id rescale Cfg_Scl and turn the side scales red.
	 */
	static final int Cmd_UpGrp 			= 40220000;
	static final int Cmd_UpPort 		= 40220001;

	/**
	 * Indexed by slot number, or by mDoc.PortSelTest for the third slot.
	 */
	private static final String[] PortNames = AFragInfoPu2Test.PortNames;

	// From constructor
	Pu2Recx mRec;
	Pu2Test mDoc;

	//======================================================================
	// Cached Values
	//======================================================================

	// Cached Values 
	private boolean UnitStrChanged;
	/**
	 * Compared with mRec.UnitStr() on every draw; UnitStrChanged then tells Up_RenderBodyUni in
	 * the same frame to rebuild its scale labels.
	 */
	private String UnitStr = "";

	//======================================================================
	// Drawing components
	//======================================================================

	// Drawing Initials cached
	private final Rect UpRect 				= new Rect();

		private final Rect UpHeadRect		= new Rect(),
						   UpBodyRect		= new Rect();

			// Head
			private final Rect UpHeadStrRect	= new Rect(),
							   UpHeadRlxRect	= new Rect(),
							   UpHeadNowRect	= new Rect();

			// Body
			private final Rect UpBodyUniRect	= new Rect(),
							   UpBodyGrpRect	= new Rect(),
							   UpBodyPhsRect	= new Rect(),
							   UpBodyPhsTimeRect= new Rect();
			/**
			 * Top, bottom and width shared by every bar, plus each bar's left x; OnDraw writes
			 * only indices 0 to 2.
			 */
			private int UpBodyGrpSpecT, UpBodyGrpSpecB, UpBodyGrpSpecW;
			private final int[] UpBodyGrpSpecX = new int[4];

	//======================================================================
	// Document State
	//======================================================================
	private final Pu2Test mDocPrv = new Pu2Test(null, 0);

	//======================================================================
	// Controls
	//======================================================================

	// Caches
	private final AUiValue uCfg_SclStr1 = new AUiValue(),
						   uCfg_SclStr2 = new AUiValue(),
						   uCfg_SclStr3 = new AUiValue();

	// Group value strings
	private final int[] GrpMaxStr_V10s = new int[4], GrpNowStr_V10s = new int[4];
	/**
	 * Formatted max and current strings per port, cached against the value in tenths so a string
	 * is rebuilt only when its rounded value changes.
	 */
	private final String[] GrpMaxStr_Strs = new String[4], GrpNowStr_Strs = new String[4];

	/**
	 * mDragMoving becomes true once a move passes the threshold, and mDragHorz then locks the axis
	 * for the rest of the drag.
	 */
	private boolean mDragMoving, mDragHorz;

	//======================================================================
	// Construction
	//======================================================================

	AFragDiagPu2Test(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, Cmd_UpGrp);
		mRec = (Pu2Recx)_Rec;
		mDoc = (Pu2Test)_Doc;

		// The sentinel can never equal a real tenths value, which is clamped to at least 0, so the
		// first draw always formats each string.
		Arrays.fill(GrpMaxStr_V10s, -32767); Arrays.fill(GrpNowStr_V10s, -32767);

		IDD = mRec.GetIdd(IDD);
	}

	//======================================================================
	// Event Override
	//======================================================================

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}

	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		return super.OnCommand(Ctrl, CtrlId);
	}

	//======================================================================
	// Plumbing
	//======================================================================

	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Nothing is laid out or drawn while AIdex.mSaving is set.
		if (!AIdex.mSaving)
		{ 
			// Cache Values
				// Unit str
				String _UnitStr = mRec.UnitStr();
				if (!_UnitStr.equals(UnitStr)) { UnitStr = _UnitStr; UnitStrChanged = true; }
				else UnitStrChanged = false;
				
			MyExecutor mExecutor = mActivity.mExecutor;
			mExecutor.Pux_FromIdd(IDD);

			final Rect rc = mCtrlRectOut;
	
			int rw, rh, w1;

			UpRect.set(rc);

				final int UpGapH = GetGeneralMargin();
				// The head sits one margin below the top and is 15% of the control height; for
				// example, a height of 400 and a margin of 10 give a head spanning 10 to 70.
				UpHeadRect.set(UpRect); UpHeadRect.top += UpGapH; UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);
				
				UpBodyRect.set(UpRect); UpBodyRect.top = UpHeadRect.bottom + UpGapH; UpBodyRect.bottom -= UpGapH;
				
				rw = UpHeadRect.width(); rh = UpHeadRect.height();
					// Square rects with side rh sit at each end of the head, inset by 10% of the
					// width less half the height, never below 0; width 300 and height 60 give an
					// inset of 0.
					w1 = Math.round(Math.max(0, rw * 0.1f - rh * 0.5f));
					UpHeadStrRect.set(UpHeadRect); UpHeadStrRect.left += w1; UpHeadStrRect.right = UpHeadStrRect.left + rh;
					UpHeadRlxRect.set(UpHeadRect); UpHeadRlxRect.right -= w1; UpHeadRlxRect.left = UpHeadRlxRect.right - rh;

					w1 = Math.round(UpHeadRect.width() * 0.2f);
					// The centre rect is inset 20% on each side, and the bar area reuses its
					// horizontal span so the labels line up above the bars.
					UpHeadNowRect.set(UpHeadRect); UpHeadNowRect.left += w1; UpHeadNowRect.right -= w1;

				w1 = Math.round(UpBodyRect.width() * 0.15f);
				UpBodyUniRect.set(UpBodyRect); UpBodyUniRect.left += w1; UpBodyUniRect.right -= w1;
				UpBodyGrpRect.set(UpBodyRect); UpBodyGrpRect.left = UpHeadNowRect.left; UpBodyGrpRect.right = UpHeadNowRect.right;

			// The region is added only when FindFast finds none for this control and command.
			if (UiRoot.FindFast(this, Cmd_UpGrp) == null) UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
			
			rw = UpBodyGrpRect.width();
				final int GrpSpecInH = Math.round(UpBodyGrpRect.height() * 0.025f);
				// Bars are inset 2.5% of the group height at top and bottom, and each is 85% of a
				// third of the width; a width of 300 gives bars 85 wide.
				UpBodyGrpSpecT = UpBodyGrpRect.top + GrpSpecInH; UpBodyGrpSpecB = UpBodyGrpRect.bottom - GrpSpecInH; UpBodyGrpSpecW = Math.round(rw / 3.0f * 0.85f);
				// Slots are laid out in the order 0, 2, 1
				for (int Step = 0; Step < 3; ++Step)
				{
					// Step 0 maps to slot 0, step 1 to slot 2 and step 2 to slot 1, so slot 2
					// takes the middle position and a single PUL bar drawn in slot 2 is centred.
					final int S = (Step == 0) ? 0 : ((Step == 1) ? 2 : 1);
					UpBodyGrpSpecX[S] = UpBodyGrpRect.left + Utils.StepWithSize(rw, UpBodyGrpSpecW, Step, 3, true);
				}

				Up_RenderHeadStr(c, p, UiRoot, UiDown);
				Up_RenderHeadRlx(c, p, UiRoot, UiDown);
				Up_RenderHeadNow(c, p, UiRoot, UiDown);
				Up_RenderBodyGrp(c, p, UiRoot, UiDown);
				Up_RenderBodyUni(c, p, UiRoot, UiDown);
		}
	}

		private void Up_RenderHeadStr(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
		{
		}

		private void Up_RenderHeadRlx(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
		{
		}

		private void Up_RenderHeadNow(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
		{
			// For a PUL record, only one label is drawn, at slot 2's position, reading "PUL".
			int _Pu2TestMode = AIdex.IsPuxTypePul(mRec.mIndexInArray) ? 1 : 0;

			final Rect rc = UpHeadNowRect;

			p.setTextSize(rc.height() * 0.5f);
	
			final int t = rc.top, b = rc.bottom;
			rc.exactCenterY();

			for
			(
				int S = 0, _SEnd = (_Pu2TestMode == 1) ? 1 : 3;
				S < _SEnd;
				++S
			)
			{
					final int Sx = (_Pu2TestMode == 1) ? 2 : S;
					final int l = UpBodyGrpSpecX[Sx], r = l + UpBodyGrpSpecW;
					// The third slot shows whichever port mDoc.PortSelTest selects.
					final int _S = (S == 2) ? mDoc.PortSelTest : S;
					
					ACtrlUtil.Label(c, p, l, t, r, b, (_Pu2TestMode == 1) ? "PUL" : PortNames[_S]);
			}
		}

		private void Up_RenderBodyUni(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
		{
			// Labels are rebuilt when the unit changes or when the cached value no longer matches
			// Cfg_Scl.
			if (UnitStrChanged || !uCfg_SclStr1.Check(mDoc.Cfg_Scl))
			{
				uCfg_SclStr1.Map(mDoc.Cfg_Scl, "" + mDoc.Cfg_Scl + UnitStr);
				// The half-scale label uses integer division for even scales and one decimal for
				// odd ones: 8 gives "4" and 7 gives "3.5".
				if ((mDoc.Cfg_Scl & 0x1) == 0)
				{
					uCfg_SclStr2.Text("" + (mDoc.Cfg_Scl / 2) + UnitStr);
				}
				else
				{
					uCfg_SclStr2.Text(String.format("%.1f", mDoc.Cfg_Scl * 0.5f) + UnitStr);
				}
				uCfg_SclStr3.Text("" + 0 + UnitStr);
			}

				final Rect rc = UpBodyUniRect, rcGrp = UpBodyGrpRect;

				p.setTextSize(UpHeadNowRect.height() * 0.4f);

				for (int Side = 0; Side < 2; ++Side)
				{
					int l, r;
					final float x;
					if (Side == 0)
					{
						// The tick width is half the gap between the scale rect and the bars, with
						// the low bit set so it is odd and at least 1: a gap of 20 gives 11.
						final int OvrW = (rcGrp.left - rc.left) / 2 | 1;
						// Labels are centred midway between the control's outer edge and the tick
						// column.
						l = rc.left; r = l + OvrW; x = (mCtrlRectOut.left + l) * 0.5f;
					}
					else
					{
						final int OvrW = (rc.right - rcGrp.right) / 2 | 1;
						r = rc.right; l = r - OvrW; x = (mCtrlRectOut.right + r) * 0.5f;
					}
				
					p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? 0xffff0000 : 0xff444444);
					r--;

					{
						int y;
						
						// Draws a vertical spine, then ticks at the top, middle and bottom
						// carrying the full, half and zero labels.
						c.drawLine((l + r) / 2, rc.top, (l + r) / 2, rc.bottom - 1, p); 
					
						y = rc.top; c.drawLine(l, y, r, y, p); Utils.DrawTextSingle(c, x, y, Gravity.CENTER, uCfg_SclStr1.Text(), p);
						y = rc.centerY(); c.drawLine(l, y, r, y, p); Utils.DrawTextSingle(c, x, y, Gravity.CENTER, uCfg_SclStr2.Text(), p);
						y = rc.bottom - 1; c.drawLine(l, y, r, y, p); Utils.DrawTextSingle(c, x, y, Gravity.CENTER, uCfg_SclStr3.Text(), p);
					}
				}
		}

		private void Up_RenderBodyGrp(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
		{
			int _Pu2TestMode = AIdex.IsPuxTypePul(mRec.mIndexInArray) ? 1 : 0;

			final int t = UpBodyGrpSpecT, b = UpBodyGrpSpecB, h = b - t;

			final int ovr = Math.max(1, Math.round(UpBodyGrpSpecW * 0.025f));

			final int ColorEmpty = Utils.Lighten(Utils.Lighten(Color.BLUE)), ColorValue = Utils.Lighten(Color.RED);
			// While a test runs, the bars show the current reading; otherwise they show the
			// maximum.
			float[] Ref_NowVal = (mDoc.IsRunning()) ? mDoc.mTestValues.One : mDoc.mTestValues.Max;

			final float TS = UpBodyGrpSpecW / 2.4f, LS = TS * 1.2f; final float CYP = (t + b) * 0.5f, CY1 = CYP - 0.5f * LS, CY2 = CY1 + LS;
			p.setTextSize(TS);

			for (int S = 0, _SEnd = (_Pu2TestMode == 1) ? 1 : 3; S < _SEnd; ++S)
			{
				final int Sx = (_Pu2TestMode == 1) ? 2 : S;
				final int l1 = UpBodyGrpSpecX[Sx], r1 = l1 + UpBodyGrpSpecW;
				final int _S = (S == 2) ? mDoc.PortSelTest : S;
				
				// Differential port is offset to the vertical middle
				final boolean IsDiff = (_S == 3);
				// Port 3 starts from half the bar height, so its zero level sits at mid-bar.
				final float YP0 = (IsDiff) ? (h * 0.5f) : 0.0f;

				// Empty Group
				Utils.DrawRect(c, l1, t, r1, b, ColorEmpty, true, p);

				// Value
				int y;
				// The fill height is h times value over Cfg_Scl; h 200, value 50 and scale 100
				// give 100 px, clamped to 0..h and measured up from the bottom.
				y = Math.round(h * Ref_NowVal[_S] / mDoc.Cfg_Scl + YP0);
				y = b - Utils.ConstrainI(0, h, y); Utils.DrawRect(c, l1, y, r1, b, ColorValue, true, p);
				Utils.DrawRect(c, l1, t, r1, b, Color.BLUE, false, p);
				
				// Mean Value
				final int Thk = Math.max(3, Math.round(h * 0.01f) | 1), ThkP = (Thk / 2);
				float v1; 
				// Mean and max markers are drawn only for positive values, and they overhang the
				// bar by ovr on each side.
				v1 = mDoc.mTestValues.Mean[_S]; if (v1 > 0.0f) { y = Math.round(h * v1 / mDoc.Cfg_Scl + YP0); y = b - Utils.ConstrainI(0, h, y); Utils.DrawRect(c, l1 - ovr, y - ThkP, r1 + ovr, y + ThkP + 1, 0xffffcccc, true, p); }
				
				// Max Value
				v1 = mDoc.mTestValues.Max[_S]; if (v1 > 0.0f) { y = Math.round(h * v1 / mDoc.Cfg_Scl + YP0); y = b - Utils.ConstrainI(0, h, y); Utils.DrawRect(c, l1 - ovr, y - ThkP, r1 + ovr, y + ThkP + 1, 0xffff0000, true, p); }

				// Values
				int V10;
				// The value is held in tenths and split into whole and decimal digits: 12.34 gives
				// 123 and "12.3". The assignment inside the expression also updates the cache.
				V10 = Math.max(0, Math.round(mDoc.mTestValues.Max[_S] * 10.0f)); if (GrpMaxStr_V10s[_S] != V10) { GrpMaxStr_Strs[_S] = "" + ((GrpMaxStr_V10s[_S] = V10) / 10) + "." + (GrpMaxStr_V10s[_S] % 10); }
				V10 = Math.max(0, Math.round(mDoc.mTestValues.One[_S] * 10.0f)); if (GrpNowStr_V10s[_S] != V10) { GrpNowStr_Strs[_S] = "" + ((GrpNowStr_V10s[_S] = V10) / 10) + "." + (GrpNowStr_V10s[_S] % 10); }
				p.setColor(Color.BLACK); Utils.DrawTextSingle(c, (l1 + r1) * 0.5f, CY1, Gravity.CENTER, GrpMaxStr_Strs[_S], p);
				p.setColor(Color.GRAY); Utils.DrawTextSingle(c, (l1 + r1) * 0.5f, CY2, Gravity.CENTER, GrpNowStr_Strs[_S], p);
			}
		}

	//======================================================================
	// OnCmdDragEvent
	//======================================================================
	
	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		// The labelled do-while(false) lets break return_ jump to the shared return false.
		return_: do
		{
			// Events for other controls go to the base class.
			if (Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);

			// Setting mDragCmd during a drag makes Up_RenderBodyUni draw in red; Up and Cancel
			// reset it to -1.
			mDoc.mDragCmd = Cmd; 

			if (Evt == ACtrl.CmdDragEvent.Down) 
			{
				// The snapshot taken here is the base for every Move and is restored on Cancel.
				mDocPrv.From(mDoc);
				mDragMoving = false;
			}
			else
			if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
			{
				mDoc.mDragCmd = -1;

				if (Evt == ACtrl.CmdDragEvent.Cancel)
				{
					mDoc.From(mDocPrv);
				}
			}
			else
			if (Evt == ACtrl.CmdDragEvent.Move)
			{
				int DeltaX = DragEnd.x - DragBeg.x, DeltaY = DragEnd.y - DragBeg.y;

				if (!mDragMoving) 
				{
					float AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY);
					
					// Until movement reaches 10 UI-scaled units along the dominant axis, moves are
					// ignored; that axis then stays locked.
					float Allow = mWindow.mUiScale * 10;

					if (AbsX >= AbsY)
					{
						if (AbsX >= Allow) { mDragMoving = true; mDragHorz = true; }
					}
					else
					{
						if (AbsY >= Allow) { mDragMoving = true; mDragHorz = false; }
					}

					if (!mDragMoving) break return_;
				}

				// For vertical drags, the sign of DeltaY is flipped so that an upward drag counts
				// like a rightward one.
				if (!mDragHorz) DeltaX = -DeltaY;
				
				// The delta is expressed as a fraction of half the control width; a width of 400
				// and a delta of 100 give 0.5.
				float Amount = DeltaX / (mCtrlRect.width() * 0.5f);
				switch (Cmd)
				{
					case Cmd_UpGrp: {
						// The sign is flipped, so a rightward or upward drag passes a negative
						// amount to ADocx.ScaleValue.
						Amount = -Amount;
						// Scaling starts from the snapshot's Cfg_Scl, not the live value, so
						// repeated moves do not compound; the result is rounded and clamped to
						// 2..800.
						mDoc.Cfg_Scl = Utils.ConstrainI(2, 800, Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, Amount)));
					} break;
				}
			}
		} 
		while (false); return false;
	}

}
