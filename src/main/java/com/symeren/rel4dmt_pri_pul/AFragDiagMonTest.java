/*
 * Draws and drives a sensor-monitor diagnostic panel: each draw splits the inset control rectangle
 * into stacked strips (top selector or axis button, main graph, time labels, horizontal scroll
 * bar), registers touch regions for them once, refreshes the record and document from the monitor
 * device, then paints the strips. Drag events on those regions are routed by command id to
 * time-scroll, value-scale, time-window and range or select pickers, whose state is shared with
 * drawing through Up_CtrlCmd and the layout rectangles. A tap on the graph switches to a mode
 * tracked by the root view's mUnityFragDiag, in which drawing stops and drags instead edit the
 * three UnityCamMods values that OnUnityUpdate forwards each update. OnDraw must run before drags
 * so the rectangles hold the current layout.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Command ids below are passed to UiRoot.Add as region ids and come back as Cmd or CtrlId in
 * OnCommand and OnCmdDragEvent.
 */
class AFragDiagMonTest extends AFragDiag
{
	// ================================================================================================================
	// Cmd-Range
	static final int
	Cmd_Axis	= 0,
	Cmd_Uni		= 3,
	Cmd_Hsc		= 4,
	Cmd_Sel		= 5;

	// ================================================================================================================
	// Instance
	MonRecx		mRec;
	MonTest		mDoc;
	/**
	 * True only when the runtime class is exactly this one, not a subclass; it picks the axis
	 * button over the select strip and lets AxisSel filter graph lines.
	 */
	protected boolean	mIsTestFrag = AFragDiagMonTest.class.getSimpleName().equals(getClass().getSimpleName());
	/**
	 * Refreshed from Stats_Values[1] on every draw of a monitor and shown as the DPS label.
	 */
	protected float mRecentDps;
	/**
	 * Refreshed by CheckNowInUnityMode at the start of each draw and each own drag event, so both
	 * paths see the current mode.
	 */
	private boolean mNowInUnityMode;

	// ==== Unity ====
	private final MonUnityProc mUnityProc = new MonUnityProc();

	// ================================================================================================================
	// Interact
	private int		Prv_Cfg_Scl;

	// ================================================================================================================
	// Construct / Shutdown
	AFragDiagMonTest(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{ super(Activity, 10220000); mRec = (MonRecx)_Rec; mDoc = (MonTest)_Doc; IDD = mRec.GetIdd(IDD); }

	// ================================================================================================================
	// Frag
	void OnCreate(boolean FirstCreate)
	{ super.OnCreate(FirstCreate); }

	// ================================================================================================================
	// Sys
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		boolean Handled;
		if ((Ctrl == this))
		{
			// Cycles through the five SenAxisNames entries, wrapping from 4 back to 0.
			if ((CtrlId == Cmd_Axis))
				 { mDoc.AxisSel = (mDoc.AxisSel + 1) % SenAxisNames.length; }
			// Every command from this control counts as handled, even ids other than Cmd_Axis.
			Handled = true;
		}
 		else
 		{ Handled = super.OnCommand(Ctrl, CtrlId); }
		return Handled;
	}

	// ================================================================================================================
	// Unity
	boolean CheckNowInUnityMode()
	{ ACtrl Root = Ctrl_GetRoot(); mNowInUnityMode = ((Root instanceof AViewIdex) && (((AViewIdex)Root).mUnityFragDiag == this)); return mNowInUnityMode; }

	// ================================================================================================================
	// Draw UI
	void OnUnityUpdate()
	{ super.OnUnityUpdate(); mUnityProc.OnUnityUpdate(mActivity, mRec, mDoc.UnityCamMods[0], mDoc.UnityCamMods[1], mDoc.UnityCamMods[2]); }

	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Nothing is laid out, registered or drawn while AIdex.mSaving is set.
		if (!AIdex.mSaving)
		{
			CheckNowInUnityMode();
			// ============= prepare =============
			Rect rc = mCtrlRectOut;
			int Inset = GetGeneralMargin();
			Up_AllRect.set(rc); Up_AllRect.inset(Inset, Inset);
			// Strip thickness is 10% of the height but at least MinThk, then forced odd by the OR;
			// e.g. height 400 and wh 1000 give MinThk 50, max(50, 40) = 50, so Thkness 51 and Gap
			// round(7.65) = 8.
			int MinThk = Math.round(Math.min(wh * 0.05f, Up_AllRect.height() * 0.2F)) , Thkness = Math.max(MinThk, Math.round(Up_AllRect.height()*0.1f)) | 1;
			int Gap = Math.round(Thkness * 0.15f);
			int UniRight = Up_AllRect.right;
			Up_SenRect.set(Up_AllRect);
			Up_SenRect.right = UniRight;
			// With top 0 and bottom 400 the layout becomes Sen 0-51, Uni 59-290, Tim 290-341 and
			// Hsc 349-400, so Hsc ends exactly at Up_AllRect.bottom.
			Up_SenRect.bottom = Up_SenRect.top + Thkness;
			Up_UniRect.set(Up_AllRect);
			Up_UniRect.right = UniRight;
			Up_UniRect.top += Thkness + Gap;
			Up_UniRect.bottom -= Thkness + Gap + Thkness;
			// ============= levants =============
			if (UiRoot.FindFast(this, Cmd_Uni) == null)
			{
				RectF rcLevant;
				// In unity mode the Cmd_Uni region covers the whole area so any touch drives the
				// camera; otherwise it covers only the graph.
				if (mNowInUnityMode)
					 { rcLevant = new RectF(Up_AllRect); }
				else { rcLevant = new RectF(Up_UniRect); }
				// The FindFast check keeps each region from being added twice to the same UiRoot
				// across redraws.
				UiRoot.Add(rcLevant, this, Cmd_Uni);
			}
			Up_TimRect.set(Up_AllRect);
			Up_TimRect.right = UniRight;
			Up_TimRect.top = Up_UniRect.bottom;
			Up_TimRect.bottom = Up_TimRect.top + Thkness;
			Up_HscRect.set(Up_AllRect);
			Up_HscRect.right = UniRight;
			Up_HscRect.top = Up_TimRect.bottom + Gap;
			Up_HscRect.bottom = Up_HscRect.top + Thkness;
			// The scroll bar is touchable only outside unity mode.
			if (!mNowInUnityMode && (UiRoot.FindFast(this, Cmd_Hsc) == null))
			{ UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc); }
			// ============= process =============
			if (BlueInfo.IsMon(IDD))
			{
				Mon_Dev Mon = mActivity.mExecutor.Mon_Devs[IDD + 0];
				mRecentDps = Mon.Dat.Stats_Values[1];
				// Runs in both modes so the record stays current even when no strips are painted
				// below.
				Up_RenderPrepare();
				if (!mNowInUnityMode)
				{
					Up_RenderHscRect(c, p);
					Up_RenderTimRect(c, p);
					// Draws all lines in one shared band with Y grid labels, not one band per
					// axis.
					Up_RenderRaw(c, p, false, true);
					if (mIsTestFrag)
					{
						Up_RenderSenRect(c, p, UiRoot, UiDown);
					}
					else
					{
						// Non-test subclasses put the select or range strip in the top row instead
						// of the axis button.
						if (UiRoot.FindFast(this, Cmd_Sel) == null)
						{ UiRoot.Add(new RectF(Up_SenRect), this, Cmd_Sel); }
						Up_RenderSelRect(c, p);
					}
				}
			}
		}
	}

	// ================================================================================================================
	@Override
		boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl ctrl, int Cmd, Point DragBeg, Point DragEnd)
		{
			boolean Handled;
			if (ctrl != this)
			{ Handled = super.OnCmdDragEvent(Evt, ctrl, Cmd, DragBeg, DragEnd); }
			else
			{
				CheckNowInUnityMode();
				// Events from this control are never reported as handled.
				Handled = false;
				// Drawing reads this to highlight the strip under the finger; it is reset to -1 on
				// Up or Cancel.
				Up_CtrlCmd = Cmd;
				// ============= Down =============
				if (Evt == ACtrl.CmdDragEvent.Down)
				{
					if (!mNowInUnityMode)
					{
						// -1 means no drag direction chosen yet; Move sets it once the finger
						// travels far enough. Prv_Cfg_Scl is also snapshotted here so value
						// scaling is relative to the scale at touch-down.
						Up_GrpDragMode = -1;
						// -----------
						Prv_Cfg_Scl = mDoc.Cfg_Scl;
						// -----------
						if (Cmd == Cmd_Sel)
							 { if (AIdex.mRangeMode) { uiRangePicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd); } else { uiSelectPicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd); } }
					else { if (Cmd == Cmd_Hsc) { uiTimeWindow.OnEnter(Up_HscRect, mDoc, DragBeg, DragEnd); } }
					}
					else
					{
						// Snapshots the camera values so each Move applies the total drag offset
						// to the start values instead of compounding.
						Up_UnityScrollDir = 0; System.arraycopy(mDoc.UnityCamMods, 0, Up_UnityCamModPrv, 0, 3);
					}
				} else
				// ============= Up or Cancel =============
				if ((Evt == ACtrl.CmdDragEvent.Up) || (Evt == ACtrl.CmdDragEvent.Cancel))
				{
					Up_CtrlCmd = -1;
					if (!mNowInUnityMode)
					{
						 if (Cmd == Cmd_Uni)
						 {
							 // A mode still at -1 means the finger never passed the detect
							 // distance, so the release is a tap that enters unity mode when the
							 // player has permission; otherwise it ends whichever drag mode was
							 // chosen.
							 if (Up_GrpDragMode < 0)
							 { if (AViewIdex.mUPlayer_HasPermission) { AViewIdex.This.mUnityFragDiag = this; Ctrl_InvalidateCommands(); } }
							 else
							 {
							 	if (Up_GrpDragMode == 0) { uiTimeScroll.OnLeave(DragBeg, DragEnd); }
							 	else
							 	if (Up_GrpDragMode == 1) { uiValueScale.OnLeave(DragBeg, DragEnd); }
							 }
						 }
						else if (Cmd == Cmd_Sel)
						  { if (AIdex.mRangeMode) { uiRangePicker.OnLeave(DragBeg, DragEnd); } else { uiSelectPicker.OnLeave(DragBeg, DragEnd); } }
						else if (Cmd == Cmd_Hsc)
						  { uiTimeWindow.OnLeave(DragBeg, DragEnd); }
 					}
					else
					{
						 if (Cmd == Cmd_Uni)
						 {
							 // In unity mode only a tap, with no scroll direction locked, leaves
							 // the mode; a finished camera drag changes nothing on release.
							 if (Up_UnityScrollDir != 0)
							 { }
						 	 else
							 { AViewIdex.This.mUnityFragDiag = null; Ctrl_InvalidateCommands(); }
						 }
					}
				} else
				// ============= Move =============
				if (Evt == ACtrl.CmdDragEvent.Move)
				{
 					if (!mNowInUnityMode)
 					{
						if (Cmd == Cmd_Uni)
						{
							float DeltaX = DragEnd.x - DragBeg.x, DeltaY = DragEnd.y - DragBeg.y;
							if (Up_GrpDragMode == -1)
							{
								// The detect distance is 2% of the smaller window side, e.g. 20 px
								// when that side is 1000.
								float DetectW = Math.min(ww, wh) * 0.02F;
								float AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY);
								// The mode is set only while still -1, so it stays locked for the
								// rest of the drag; ties go to time scrolling.
								if ((AbsX >= DetectW) || (AbsY >= DetectW))
								{ if (AbsX >= AbsY) { Up_GrpDragMode = 0; } else { Up_GrpDragMode = 1; } }
							} // figure out which mode
							// Each controller is entered lazily on its first Move, using its
							// Controlling flag. Value scaling recomputes Cfg_Scl from the
							// touch-down snapshot and clamps it to 10..180.
							if (Up_GrpDragMode == 0)
							{ if (!uiTimeScroll.Controlling) { uiTimeScroll.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd); } uiTimeScroll.OnMove(DragBeg, DragEnd); }
							else
							if (Up_GrpDragMode == 1)
							{ if (!uiValueScale.Controlling) { uiValueScale.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd, new UiValueScale.Listener() { @Override public void OnScale(float Amount) { mDoc.Cfg_Scl = Utils.ConstrainI(10, 180, Math.round(ADocx.ScaleValue(Prv_Cfg_Scl, Amount))); } }); } uiValueScale.OnMove(DragBeg, DragEnd); }
						}
						else if (Cmd == Cmd_Hsc)
					    	{ uiTimeWindow.OnMove(DragBeg, DragEnd); }
						else if (Cmd == Cmd_Sel)
							{ if (AIdex.mRangeMode) { uiRangePicker.OnMove(DragBeg, DragEnd); } else { uiSelectPicker.OnMove(DragBeg, DragEnd); } }
					}
					else
					{
 						if (Cmd == Cmd_Uni)
						{
							// All distances follow the UI scale, e.g. at scale 1 a drag must pass
							// 10 px before a direction locks.
							float CheckDist = 10 * mWindow.mUiScale, RotateDist = 2 * mWindow.mUiScale, ScaleDist = 250 * mWindow.mUiScale;
							float DeltaX = DragEnd.x - DragBeg.x, DeltaY = DragEnd.y - DragBeg.y;
							if (Up_UnityScrollDir == 0)
							{
								if (Math.abs(DeltaX) >= CheckDist) { Up_UnityScrollDir = 1; }
								// The Y test runs after the X test, so if both pass in the same
								// event the vertical direction wins.
								if (Math.abs(DeltaY) >= CheckDist) { Up_UnityScrollDir = 2; }
							}
							Rect rc = Up_AllRect;
							int rw = rc.width(), rh = rc.height();
							// The border band is a fifth of the smaller side, e.g. 800 x 400 gives
							// 80, leaving a central rectangle inset 80 on each side.
							int ScaleCtrlBorder = 1 * Math.min(rw, rh) / 5;
							int CenL = rc.left + ScaleCtrlBorder, CenR = rc.right - ScaleCtrlBorder,
								CenT = rc.top + ScaleCtrlBorder, CenB = rc.bottom - ScaleCtrlBorder;
							// Only the touch-down point decides: starting inside the central
							// rectangle rotates, starting in the border band zooms.
							boolean ForRotate = ((DragBeg.x >= CenL) && (DragBeg.x < CenR)
							  && (DragBeg.y >= CenT) && (DragBeg.y < CenB));
							if (ForRotate)
							{
								if (Up_UnityScrollDir != 0)
								{
									// Every RotateDist pixels adds one unit, e.g. at scale 1 a 50
									// px drag adds 25 to the start value.
									mDoc.UnityCamMods[0] = Up_UnityCamModPrv[0] + DeltaX / RotateDist;
									mDoc.UnityCamMods[1] = Up_UnityCamModPrv[1] + DeltaY / RotateDist;
								}
							}
							else
							{
								if (Up_UnityScrollDir != 0)
								{
									// Left drags and down drags both enlarge the factor, using
									// only the locked direction's delta.
									float f = (Up_UnityScrollDir == 1) ? (-DeltaX) : (+DeltaY);
									// The factor is 1 plus drag over ScaleDist, e.g. DeltaY 125 at
									// scale 1 multiplies by 1.5; a drag of -250 or less would
									// reach zero or go negative, hence the floor below.
									mDoc.UnityCamMods[2] = Up_UnityCamModPrv[2] * (1 + f / ScaleDist);
									if (mDoc.UnityCamMods[2] < 0.1F)
									{ mDoc.UnityCamMods[2] = 0.1F; }
								}
							}
						}
					}
				}
			}
			return Handled;
		}

	// ================================================================================================================
	// Draw Render
	private final Rect Up_AllRect = new Rect(), Up_SenRect = new Rect(), Up_HscRect = new Rect(), Up_TimRect = new Rect(), Up_UniRect = new Rect();
	/**
	 * Outside IdexMode the record is updated from the device before the document is updated from
	 * the record, so the document sees fresh data.
	 */
	private void Up_RenderPrepare()
	{ if (!ADocx.IdexMode) { Mon_Dev Mon = mActivity.mExecutor.Mon_FromIdd(IDD); mRec.Update(Mon, false, 0); mDoc.Update(mRec, false, 0); } }
	/**
	 * Holds the command of the drag in progress, or -1 when none.
	 */
	private int Up_CtrlCmd = -1;
	/**
	 * Indices 0-3 match the XyzAxis values used by Up_RenderRaw, and index 4 draws every line.
	 */
	private static final String[] SenAxisNames =
	{
		"X", "Y", "Z", "R/A", "All"
	};
	private void Up_RenderSenRect(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		int iCmd;
		Rect rc = Up_SenRect; int rw = rc.width(), rh = rc.height();
		float TextSize = rh * 0.5F;
		// The button text size cap is lowered to half the strip height just for this button and
		// restored after drawing.
		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize; ACtrlUtil.mButtonMaxTextSize = Math.min(TextSize, OldMaxTextS);
		// The button fills the middle third, e.g. width 900 gives left+300 to left+600.
		int l = rc.left + rw * 1 / 3, r = rc.left + rw * 2 / 3;
		iCmd = Cmd_Axis; int FillColor = 0; if (Up_CtrlCmd == iCmd) { FillColor = Utils.Lighten(Utils.Lighten(-65536)); }
		ACtrlUtil.CmdButton(c, p, UiRoot, this, iCmd, l,rc.top, r,rc.bottom, SenAxisNames[mDoc.AxisSel], (Up_CtrlCmd == iCmd) ? 1.0F : 0.0F, (FillColor != 0) ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}
	final UiSelectPicker uiSelectPicker = new UiSelectPicker();
	final UiRangePicker uiRangePicker = new UiRangePicker();
	/**
	 * One-element arrays reused every frame to pass the graph rectangle and document to
	 * RenderRngRect without allocating.
	 */
	final Rect[] __rc2s = new Rect[1];
	final ADocx[] __Docs = new ADocx[1];
	private void Up_RenderSelRect(Canvas c, Paint p)
	{
		__rc2s[0] = Up_UniRect; __Docs[0] = mDoc;
		AFragDiagEmgTest.RenderRngRect(c, p, mWindow, Up_SenRect, __rc2s, __Docs, 1, mDoc.RefTs(), uiRangePicker, uiSelectPicker, 0, null, false);
	}
	/**
	 * Driven by Cmd_Hsc drags over Up_HscRect.
	 */
	final UiTimeWindow uiTimeWindow = new UiTimeWindow();
	private void Up_RenderHscRect(Canvas c, Paint p)
	{
		Rect rc = Up_HscRect;
		int rh = rc.height();
		boolean Ctrling = (Up_CtrlCmd == Cmd_Hsc);
		// Fill and arrow colours swap while the bar is being dragged.
		Utils.DrawRect(c, rc, Ctrling ? -65536 : -3355444, true, p);
		p.setTextSize(rh * 0.8F);
		p.setColor(Ctrling ? -1 : -16777216);
		Utils.DrawTextSingle(c, rc.left + rh * 0.3F, rc.top + rh * 0.5F, 16, "\u21E6", p);
		Utils.DrawTextSingle(c, rc.right - rh * 0.3F, rc.top + rh * 0.5F, 18, "\u21E8", p);
	}
	private void Up_RenderTimRect(Canvas c, Paint p)
	{
		int InfoColor;
		Rect rc = Up_TimRect; int rw = rc.width();
		boolean Ctrling = (Up_CtrlCmd == Cmd_Hsc) || (Up_CtrlCmd == Cmd_Uni);
		if (Ctrling)
		{ InfoColor = -65536; } else { InfoColor = -12303292; }
		// Labels scale with width, e.g. width 1000 gives text size 40, margin 80, and labels at
		// 80, 500 and 920 from the left edge.
		float TextSize = rw / 25F, TextY = rc.exactCenterY();
		float Margin = TextSize * 2;
        float x1 = 0 + Margin, x2 = rw - Margin;
		p.setTextSize(TextSize); p.setColor(InfoColor);
		TS RefTs = mDoc.RefTs();
		for (int iText = 0; iText < 3; iText++)
		{
			float x = x1 + (x2 - x1) * iText / 2;
			// Converts the absolute x back to a time through the same mapping the graph uses, so
			// labels line up with the plotted data.
			float Seconds = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left + x, rc, false);
			String Text = String.format("%04.2fs", Seconds);
			Utils.DrawTextSingle(c, rc.left + x, TextY, 17, Text, p);
		}
	}
	/**
	 * The loops visit NumVertexSamples + 1 points, which is why the cache array holds 49 triples.
	 */
	private static final int NumVertexSamples = 48;
	private final float[] __Graph_Ori_Array = new float[NumVertexSamples * 3 + 3];
	private static final int Up_NumVertexSamples = 384;
	void Up_RenderRaw(Canvas c, Paint p, boolean IsolateForEachAxis, boolean WithGridY)
	{
		boolean BaseLineDrawed = false;
		TS RefTs = mDoc.RefTs();
		// ------------- cache -------------
		Rect rc = Up_UniRect;
		int rw = rc.width(), rh = rc.height();
		Utils.DrawRect(c, rc, -3355444, false, p);
		// ------------- xyz lines -------------
		Paint.Style RStyle = Paint.Style.STROKE, OStyle = p.getStyle();
 		// Stroke width is 1% of the graph height clamped to 1..3 px; paint style and width are
 		// restored after drawing.
 		float RStrokeW = Utils.ConstrainI(1, 3, Math.round(rh * 0.01F)), OStrokeW = p.getStrokeWidth();
			if (OStyle != RStyle) { p.setStyle(RStyle); }
			p.setStrokeWidth(RStrokeW);
		// A value of Cfg_Scl degrees reaches the edge of a line's half band; ValueRange2 is the
		// full span used for grid labels.
		float ValueRange1 = mDoc.Cfg_Scl, ValueRange2 = mDoc.Cfg_Scl * 2;
 		boolean PoolIncValid = mRec.PoolIncValid();
 		final int[] XyzColors = __Graph_Colors;
 		XyzColors[0] = -2280653;
 		XyzColors[1] = -13386957;
 		XyzColors[2] = -13421569;
 		XyzColors[3] = -2237133;
 		final float[] Ori = __Graph_Ori, OriArray = __Graph_Ori_Array; float AddX = (float)rc.left;
		// Clipping keeps lines that overshoot the scale inside the graph; c.restore below undoes
		// it.
		c.save(Canvas.CLIP_SAVE_FLAG); c.clipRect(rc);
		synchronized (mRec.DataLock)
		{
			// Both data lengths are read inside the lock so they match the data read in the loops.
			int DataRange = mRec.GetSafeDataRange(), IncDataRange = mRec.PoolIncSync;
			boolean GotArray = false;
			// The fourth pass draws the PoolInc line, only when the record reports it valid.
			int NumDraws = PoolIncValid ? 4 : 3;
				for (int A = 0; A < NumDraws; A++)
				{
					int XyzAxis;
					if (A == 3)
					{ XyzAxis = 3; }
			    	else
					{ XyzAxis = (A + 3 - 1) % 3; }
				int GrpColor = XyzColors[XyzAxis]; if (!mIsTestFrag || (mDoc.AxisSel == 4) || (XyzAxis == mDoc.AxisSel))
				{
					int t, b;
			    	// Isolated bands split the height evenly, e.g. rh 300 with three draws gives
			    	// XyzAxis 1 the band top+100 to top+200.
			    	if (IsolateForEachAxis)
					{ t = rc.top + (XyzAxis + 0) * rh / NumDraws; b = rc.top + (XyzAxis + 1) * rh / NumDraws; }
			    	else
					{ t = rc.top             ;                   b = rc.bottom        ; }
					// The PoolInc line rises from the band's bottom row, while axis lines swing
					// around the band's middle.
					float IncWavH = b - t - 1, IncAddY = t + IncWavH;
					if (A < 3)
					{
						float WavH = IncWavH * 0.5F, AddY = t + WavH;
				        	// In a shared band the grey zero line is drawn only once.
				        	if (IsolateForEachAxis || !BaseLineDrawed)
						{ BaseLineDrawed = true; p.setColor(-3355444);
						  c.drawLine(rc.left, AddY, rc.right - 1, AddY, p); }
							boolean FirstVertex = true; p.setColor(GrpColor); float x2 = 0.0F, y2 = 0.0F;
							for (int iVert = 0; iVert <= NumVertexSamples; iVert++)
							{
								float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false); // in lock
								// Points before the first sample are skipped; the first point past
								// the last sample ends the line.
								if (fIndex < 0) { continue; }
				          		if (fIndex > DataRange - 1) { break; }
					        	// The first drawn axis fetches all three components per point into
					        	// OriArray, and later axes reuse that cache inside the same lock.
					        	if (!GotArray)
								{
									mRec.GetSafeDataAt(fIndex, Ori, 2); // in lock
									System.arraycopy(Ori, 0, OriArray, iVert * 3 , 3);
								}
								// 57.29578 converts radians to degrees.
								float Val = OriArray[iVert * 3 + A] * 57.29578F;
								// E.g. WavH 100, Cfg_Scl 90 and 45 degrees put the point 50 px
								// above AddY.
								float x1 = x2, y1 = y2; x2 = AddX + (rw - 1) * iVert / NumVertexSamples; y2 = AddY + -Val * WavH / ValueRange1;
						        // The first point only seeds the start of the next segment.
						        if (FirstVertex) { FirstVertex = false; } else
							{ c.drawLine(x1, y1, x2, y2, p); }
							}
							GotArray = true;
					}
					else
					{
						boolean FirstVertex = true; p.setColor(GrpColor); float x2 = 0.0F, y2 = 0.0F;
						for (int iVert = 0; iVert <= NumVertexSamples; iVert++)
						{
							float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false); // in lock
							if (fIndex < 0) { continue; }
				          	if (fIndex > IncDataRange - 1) { break; }
					    	// Interpolates linearly between neighbouring entries, e.g. fIndex 4.25
					    	// between 0.1 and 0.2 gives 0.125 rad, about 7.16 degrees.
					    	int iIndex = (int)fIndex;
							float v1 = mRec.PoolInc[iIndex + 0]; float v2 = mRec.PoolInc[iIndex + 1];
							float Val = (v1 + (v2 - v1) * (fIndex - iIndex)) * 57.29578F;
							// Cfg_Scl degrees reaches the top of the band, zero sits on its bottom
							// row.
							float x1 = x2, y1 = y2; x2 = AddX + (rw - 1) * iVert / NumVertexSamples; y2 = IncAddY + -Val * IncWavH / ValueRange1;
						        if (FirstVertex) { FirstVertex = false; } else
							{ c.drawLine(x1, y1, x2, y2, p); }
						}
					}
		      		}
		     		}
		     	}
		if (OStyle != RStyle) { p.setStyle(OStyle); }
		p.setStrokeWidth(OStrokeW);
		c.restore();
		// ------------- text-y -------------
		if (((int)System.currentTimeMillis() & 0x7FF) < 0x400)
		{
			// For the first 1024 ms of every 2048 ms this shows the DPS label; the rest of the
			// time it shows grid labels, if requested.
			float TextSize = Math.min(rh * 0.25F, rw / 25F);
			p.setTextSize(TextSize);
			p.setColor(-12303292);
			// The formatted string is rebuilt only when Check rejects the current value, so
			// unchanged values reuse their text.
			if (!uRecentDps.Check(mRecentDps)) { uRecentDps.Text(String.format("%.1f DPS", mRecentDps)); }
			Utils.DrawTextSingle(c, rc.right - rw * 0.02F, rc.top + rh * 0.75F, 18, uRecentDps.Text(), p);
		}
		else if (WithGridY)
		{
			int NumRects = 1;
			// A shared band uses one label column; isolated bands get one column per drawn line.
			if (IsolateForEachAxis) { if (PoolIncValid) { NumRects = 4; } else { NumRects = 3; } }
        			for (int A = 0; A < NumRects; A++)
			        {
				int A2;
				if (IsolateForEachAxis)
				{ int XyzAxis = (A == 3) ? 3 : (A + 2) % 3; A2 = XyzAxis; } else { A2 = A; }
				int t = rc.top + (A2 + 0) * rh / NumRects, b = rc.top + (A2 + 1) * rh / NumRects;
				float TextSize = Math.min((b - t) * 0.25F, rw / 25F);
				float TextX;
				// Even bands are labelled near the left edge, odd bands near the right, so
				// neighbouring columns do not collide.
				if ((A2 & 1) == 0) { TextX = rc.left + TextSize * 4; } else { TextX = rc.right - TextSize * 4; }
				p.setTextSize(TextSize);
				p.setColor(-12303292);
				int NumTexts = uGraphUnitDegree.length; float Value1, Value2;
				for (int iText = 0; iText < NumTexts; iText++)
				{
					if (IsolateForEachAxis)
					{
			        		if (A < 3)
						{ Value1 = 0.5F * ValueRange2 - iText * ValueRange2 / (NumTexts - 1); }
						else
						{ Value1 = ValueRange1 - iText * ValueRange1 / (NumTexts - 1); }
						if (!uGraphUnitDegree[iText].Check(Value1)) { uGraphUnitDegree[iText].Text(String.format("%.1f˚", Value1)); }
			        		}
					else
		      			{
						if (!uGraphUnitDegree[iText].Check(ValueRange1))
						{
							// A shared band shows both scales per row, e.g. Cfg_Scl 90 gives
							// 45.0(67.5)˚ in the second row.
							Value1 = 0.5F * ValueRange2 - iText * ValueRange2 / (NumTexts - 1);
							Value2 = ValueRange1 - iText * ValueRange1 / (NumTexts - 1);
							uGraphUnitDegree[iText].Text(String.format("%.1f(%.1f)˚", Value1, Value2));
						}
					}
                // Rows are spread evenly from the band top to its last pixel row.
                float TextY = iText * (b - t - 1)/(NumTexts - 1) + t;
				Utils.DrawTextSingle(c, TextX, TextY, 17, uGraphUnitDegree[iText].Text(), p);
				}
			}
		}
	}
	private final float[] __Graph_Ori = new float[3];
	private final int[] __Graph_Colors = new int[4];
	private int Up_GrpDragMode = -1; private long Up_PrvMs; // 0=TimeScroll, 1=ValueScroll
	private static final int Up_TimeTextColor = -12303292, Up_RawGridTextColor = -12303292;
	/**
	 * Caches the DPS label so it is formatted only when the rate changes.
	 */
	private final AUiValue uRecentDps = new AUiValue();
	final UiTimeScroll uiTimeScroll = new UiTimeScroll();
	final UiValueScale uiValueScale = new UiValueScale();
	/**
	 * Scroll direction is 0 until locked, then 1 for horizontal or 2 for vertical; the array keeps
	 * the camera values from touch-down.
	 */
	private int Up_UnityScrollDir = 0; private final float[] Up_UnityCamModPrv = new float[3];
	/**
	 * One cached label per grid row, and its length sets the number of rows.
	 */
	private final AUiValue[] uGraphUnitDegree = new AUiValue[]{new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
}
