/*
 * Draws a monitor device's motion data as a diagnostic panel and turns drags on it into scrolling,
 * scaling, selection and unity-view camera changes. OnDraw lays out stacked strips each frame
 * (selector, graph, time labels, history scroller), registers their touch areas with the UiSet,
 * refreshes the record and document, then renders. OnCmdDragEvent routes Down, Move and Up events
 * on those areas to the picker, scroll and scale helpers, and keeps per-gesture state in Up_
 * fields that the Down event resets. When the root view's mUnityFragDiag is this object, the graph
 * area covers the whole panel and drags edit mDoc.UnityCamMods, which OnUnityUpdate passes to
 * MonUnityProc.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class AFragDiagMonTest extends AFragDiag {
	MonRecx mRec;
	MonTest mDoc;
	private final static int NumVertexSamples = 48;
	private final static int Up_NumVertexSamples = NumVertexSamples*8;
	private final static int Up_TimeTextColor = Color.DKGRAY;
	private final static int Up_RawGridTextColor = Color.DKGRAY;
	/**
	 * Indexed by mDoc.AxisSel; index 4 ("All") means every curve is drawn, and the array length
	 * sets the wrap-around point for the axis button.
	 */
	private final static String[] SenAxisNames = { "X", "Y", "Z", "R/A", "All" };
	/**
	 * Taken from the device stats in OnDraw and shown as the "DPS" label in Up_RenderRaw.
	 */
	protected float mRecentDps;
	final static int Cmd_Axis = 0;
	final static int Cmd_Uni = 3;
	final static int Cmd_Hsc = 4; // History Scroller
	final static int Cmd_Sel = 5; // Selecter
	/**
	 * Refreshed by CheckNowInUnityMode at the start of each draw and each drag event, so layout
	 * and gesture handling agree on the current mode.
	 */
	private boolean mNowInUnityMode;
	/**
	 * True only when the runtime class has this exact simple name, so a subclass gets false: it
	 * shows the event selector instead of the axis button, and the axis filter in Up_RenderRaw is
	 * skipped.
	 */
	protected boolean mIsTestFrag = AFragDiagMonTest.class.getSimpleName().equals(getClass().getSimpleName());
	private final MonUnityProc mUnityProc = new MonUnityProc();
	/**
	 * The casts throw ClassCastException unless the record is a MonRecx and the document is a
	 * MonTest.
	 */
	AFragDiagMonTest(MainActivity Activity, ARecx _Rec, ADocx _Doc){
		super(Activity, 10220000);
		mRec = ( MonRecx ) _Rec;
		mDoc = ( MonTest ) _Doc;
		// The id passed to the base constructor is replaced by the one the record derives from it;
		// OnDraw and Up_RenderPrepare use this IDD to look up the device.
		super.IDD = mRec.GetIdd(super.IDD);
	}
	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
	}
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) {
		boolean Accecpt = false;
		// Every command raised by this control is accepted, even if it is not Cmd_Axis.
		if(Ctrl == this){
			if(CtrlId == Cmd_Axis){
				// Cycles 0,1,2,3,4,0 over the five axis names.
				mDoc.AxisSel = (mDoc.AxisSel+1) % SenAxisNames.length;
			}
			Accecpt = true;
		}else{
			Accecpt = super.OnCommand(Ctrl, CtrlId);
		}
		return Accecpt;
	}
	boolean CheckNowInUnityMode(){
		final ACtrl Root = super.Ctrl_GetRoot();
		// Unity mode holds only when the root is an AViewIdex whose unity fragment is this exact
		// instance.
		mNowInUnityMode = ((Root instanceof AViewIdex) && ((AViewIdex)Root).mUnityFragDiag == this);
		return mNowInUnityMode;
	}
	@Override
	void OnUnityUpdate() {
		super.OnUnityUpdate();
		mUnityProc.OnUnityUpdate(mActivity, mRec, mDoc.UnityCamMods[0], mDoc.UnityCamMods[1], mDoc.UnityCamMods[2]);
	}
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// Nothing is drawn while a save is running.
		if(AIdex.mSaving) return;
		CheckNowInUnityMode();
		final Rect rc = super.mCtrlRectOut;
		final int Mar = super.GetGeneralMargin();
		Up_AllRect.set(rc);
		Up_AllRect.inset(Mar, Mar);
		// Example: wh 1000 and an inset height of 500 give min(50, 100) = 50.
		final int SenRectBottom = Math.round(Math.min(wh * 0.05f, Up_AllRect.height() * 0.2f));
		// The OR with 1 forces an odd strip height; with the numbers above, max(50, 50) | 1 = 51,
		// so Gap = round(7.65) = 8.
		final int Thk = Math.max(SenRectBottom, Math.round(Up_AllRect.height()*0.10f)) | 1;
		final int Gap = Math.round(Thk*0.15f);
		final int UniRight = Up_AllRect.right;
		Up_SenRect.set(Up_AllRect);
		Up_SenRect.right = UniRight;
		Up_SenRect.bottom = Up_SenRect.top + Thk;
		Up_UniRect.set(Up_AllRect);
		Up_UniRect.right = UniRight;
		Up_UniRect.top = Up_UniRect.top + Thk + Gap;
		// The graph leaves room below it for the time strip, a gap and the scroller strip: 51 + 8
		// + 51 = 110 pixels in the example, so the scroller ends exactly on the inset bottom.
		Up_UniRect.bottom = Up_UniRect.bottom - (Thk+Gap+Thk);
		// The hit area is added only if none exists. Its size therefore depends on the mode at the
		// time it was added (the whole panel in unity mode), until Ctrl_InvalidateCommands clears
		// the registered areas.
		if(UiRoot.FindFast(this, Cmd_Uni) == null){
			UiRoot.Add(new RectF(mNowInUnityMode ? Up_AllRect : Up_UniRect), this, Cmd_Uni);
		}
		Up_TimRect.set(Up_AllRect);
		Up_TimRect.right = UniRight;
		Up_TimRect.top = Up_UniRect.bottom;
		Up_TimRect.bottom = Up_TimRect.top + Thk;
		Up_HscRect.set(Up_AllRect);
		Up_HscRect.right = UniRight;
		Up_HscRect.top = Up_TimRect.bottom + Gap;
		Up_HscRect.bottom = Up_HscRect.top + Thk;
		// The scroller accepts touches only outside unity mode.
		if(!mNowInUnityMode && UiRoot.FindFast(this, Cmd_Hsc) == null){
			UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc);
		}
		// Drawing beyond the layout happens only when IDD names a monitor device.
		if(BlueInfo.IsMon(IDD)){
			final Mon_Dev Mon = mActivity.mExecutor.Mon_Devs[super.IDD + 0];
			mRecentDps = Mon.Dat.Stats_Values[1];
			// Must run before the render calls so they read the latest record and document data.
			Up_RenderPrepare();
			// In unity mode no 2D strips are drawn.
			if(!mNowInUnityMode){
				Up_RenderHscRect(c, p); // History Scroller
				Up_RenderTimRect(c, p); // Timeline
				Up_RenderRaw(c, p, false, true); // Render Wavform
				if(mIsTestFrag){
					Up_RenderSenRect(c, p, UiRoot, UiDown); // Sensor Type Selector
				}else{
					if(UiRoot.FindFast(this, Cmd_Sel) == null){
						UiRoot.Add(new RectF(Up_SenRect), this, Cmd_Sel);
					}
					Up_RenderSelRect(c, p); // Event Selector
				}
			}
		}
	}
	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		boolean Accpet = false;
		if(Ctrl != this){
			Accpet = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		}else{
			CheckNowInUnityMode();
			// -----------------------------------------------------------------
			Up_CtrlCmd = Cmd;
			if(Evt == ACtrl.CmdDragEvent.Down){
				if(mNowInUnityMode){
					Up_UnityScrollDir = 0;
		            // The camera values at touch-down are the base that every Move adds to, so a
		            // drag never compounds its own changes.
		            System.arraycopy(mDoc.UnityCamMods, 0, Up_UnityCamModPrv, 0, 3);
				}else{
					Up_GrpDragMode = -1;
					// Value scaling during this gesture is computed from this snapshot, not from
					// the running Cfg_Scl.
					Prv_Cfg_Scl = mDoc.Cfg_Scl;
					if(Cmd == Cmd_Sel){
						if(AIdex.mRangeMode) uiRangePicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd);
						else uiSelectPicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd);
					}else if(Cmd == Cmd_Hsc){
						uiTimeWindow.OnEnter(Up_HscRect, mDoc, DragBeg, DragEnd);
					}
				}
			}else if(Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel){
				Up_CtrlCmd = -1;
				if(mNowInUnityMode){
					if(Cmd == Cmd_Uni){
						// A drag that never passed the direction threshold counts as a tap, and a
						// tap on the view leaves unity mode.
						if(Up_UnityScrollDir == 0){
							AViewIdex.This.mUnityFragDiag = null;
							super.Ctrl_InvalidateCommands();
						}
					}
				}else{
					if(Cmd == Cmd_Uni){
						// No drag mode was chosen, so this was a tap on the graph; it enters unity
						// mode only if the player has permission.
						if(Up_GrpDragMode<0){
							if(AViewIdex.mUPlayer_HasPermission){
								AViewIdex.This.mUnityFragDiag = this;
								super.Ctrl_InvalidateCommands();
							}
						}else{
							if(Up_GrpDragMode == 0){
								uiTimeScroll.OnLeave(DragBeg, DragEnd);
							}else if(Up_GrpDragMode == 1){
								uiValueScale.OnLeave(DragBeg, DragEnd);
							}
						}
					}else if(Cmd == Cmd_Sel){
						if(AIdex.mRangeMode) uiRangePicker.OnLeave(DragBeg, DragEnd);
						else uiSelectPicker.OnLeave(DragBeg, DragEnd);
					}else if(Cmd == Cmd_Hsc){
						uiTimeWindow.OnLeave(DragBeg, DragEnd);
					}
				}
			}else if(Evt == ACtrl.CmdDragEvent.Move){
				if(mNowInUnityMode){
					if(Cmd == Cmd_Uni){
						// All thresholds scale with the UI scale: start moving after 10 units,
						// rotate one step per 2 units, and change zoom by 100% per 250 units.
						final float DetectW = mWindow.mUiScale * 10f;
						final float RotateW = mWindow.mUiScale * 2f;
						final float ScaleW = mWindow.mUiScale * 250f;
						final float X1 = DragEnd.x, Y1 = DragEnd.y;
						final float X2 = DragBeg.x, Y2 = DragBeg.y;
						final float PosDx = X1 - X2;
						final float PosDy = Y1 - Y2;
						// The direction is fixed once per gesture; if both deltas pass the
						// threshold on the same event, vertical (2) wins because it is checked
						// second.
						if(Up_UnityScrollDir == 0){
							if(Math.abs(PosDx) >= DetectW) Up_UnityScrollDir = 1;
							if(Math.abs(PosDy) >= DetectW) Up_UnityScrollDir = 2;
						}
						// Check is rotate mode or scale mode
						final Rect zRect = Up_AllRect;
						final int rw = zRect.width();
						final int rh = zRect.height();
						final int Dim = Math.min(rw,rh) * 1 / 5;
						final int l = zRect.left + Dim;
						final int r = zRect.right - Dim;
						final int t = zRect.top + Dim;
						final int b = zRect.bottom - Dim;
						// A drag that starts inside the centre region (the view inset by a fifth
						// of its shorter side on each edge) rotates. A drag that starts in the
						// border band zooms instead.
						final boolean ForRotate = (DragBeg.x>=l && DragBeg.x<r && DragBeg.y>=t && DragBeg.y<b);
						if(ForRotate){
							if(Up_UnityScrollDir != 0){
								mDoc.UnityCamMods[0] = Up_UnityCamModPrv[0] + (PosDx / RotateW);
								mDoc.UnityCamMods[1] = Up_UnityCamModPrv[1] + (PosDy / RotateW);
							}
						}else{
							if(Up_UnityScrollDir != 0){
								float DeltDist = PosDx;
								// Horizontal zoom uses the negated X delta, so dragging left zooms
								// up. Example: ScaleW 250 and a 125-pixel drag left give factor 1
								// + 125/250 = 1.5.
								if(Up_UnityScrollDir == 1) DeltDist = -DeltDist;
								if(Up_UnityScrollDir == 2) DeltDist = PosDy;
								mDoc.UnityCamMods[2] = Up_UnityCamModPrv[2] * (1f + (DeltDist / ScaleW));
								// The zoom factor has a floor of 0.1, so a long drag cannot make
								// it zero or negative.
								if(mDoc.UnityCamMods[2] < 0.1f) mDoc.UnityCamMods[2] = 0.1f;
							}
						}
					}
				}else{
					if(Cmd == Cmd_Uni){
						final float X1 = DragEnd.x;
						final float X2 = DragBeg.x;
						final float Y1 = DragEnd.y;
						final float Y2 = DragBeg.y;
						final float DeltaX = X1 - X2;
						final float DeltaY = Y1 - Y2;
						if(Up_GrpDragMode == -1){
							// The threshold is 2% of the shorter window side. Once it is passed,
							// the larger delta decides the mode: horizontal scrolls history and
							// vertical scales values. The mode then holds until the next Down.
							final float DetectW = Math.min(ww, wh) * 0.02f;
							final float AbsX = Math.abs(DeltaX);
							final float AbsY = Math.abs(DeltaY);
							if(AbsX>=DetectW || AbsY>=DetectW){
								if(AbsX >= AbsY) Up_GrpDragMode = 0;
								else Up_GrpDragMode = 1;
							}
						}
						if(Up_GrpDragMode == 0){ // for history scrolling
							// The helper is entered lazily on the first Move after the mode is
							// chosen, because the Down event did not yet know which helper the
							// gesture would use.
							if(!uiTimeScroll.Controlling){
								uiTimeScroll.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd);
							}
							uiTimeScroll.OnMove(DragBeg, DragEnd);
						}else if(Up_GrpDragMode == 1){ // for graph scaling
							if(!uiValueScale.Controlling){
								uiValueScale.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd, new UiValueScale.Listener() { @Override public void OnScale(float Amount) {
									// The result is clamped to 10..180. Because it uses the
									// Down-time snapshot, moving back to the start point restores
									// the original scale.
									mDoc.Cfg_Scl = Utils.ConstrainI(10, 180, Math.round(ADocx.ScaleValue(Prv_Cfg_Scl, Amount)) );
							}});}
							uiValueScale.OnMove(DragBeg, DragEnd);
						}
					}else if(Cmd == Cmd_Hsc){
						uiTimeWindow.OnMove(DragBeg, DragEnd);
					}else if(Cmd == Cmd_Sel){
						if(AIdex.mRangeMode) uiRangePicker.OnMove(DragBeg, DragEnd);
						else uiSelectPicker.OnMove(DragBeg, DragEnd);
					}
				}
			}
		}
		return Accpet;
	}
	/**
	 * Pulls fresh data from the device into the record, then rebuilds the document from the
	 * record. This order matters because the document is built from the record. In index mode
	 * nothing is refreshed.
	 */
	private void Up_RenderPrepare(){
		// UP:  Update render data
		if(!ADocx.IdexMode){
			final Mon_Dev Mon = mActivity.mExecutor.Mon_FromIdd(super.IDD);
				mRec.Update(Mon, false, 0);
				// -----------------------------------------------------------------
				mDoc.Update(mRec, false, 0);
		}
	}
	private void Up_RenderSenRect(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
		final Rect rc = Up_SenRect; final int rw = rc.width(); final int rh = rc.height(); 
		final float _mButtonMaxTextSize = ACtrlUtil.mButtonMaxTextSize;
		// The global button text cap is shrunk to half the strip height for this one button and
		// restored afterwards, so other buttons keep their size.
		ACtrlUtil.mButtonMaxTextSize = Math.min(rh*0.5f, _mButtonMaxTextSize);
		final int l = rc.left + 1 * rw / 3;
		final int r = rc.left + 2 * rw / 3;
		// While the axis button is held it is drawn with a doubly lightened red face instead of
		// the flat colour.
		final int Co = Up_CtrlCmd == Cmd_Axis ? Color.RED : 0;
		ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_Axis,
			l, rc.top, r, rc.bottom, SenAxisNames[mDoc.AxisSel], Up_CtrlCmd == Cmd_Axis ? 1f : 0f,
			Co != 0 ? Utils.Lighten(Utils.Lighten(Co)) : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
		ACtrlUtil.mButtonMaxTextSize = _mButtonMaxTextSize;
	}
	private void Up_RenderSelRect(Canvas c, Paint p){
		// The shared renderer takes arrays of rects and documents; single-element arrays are
		// reused here to pass one graph with a count of 1.
		__rc2s[0] = Up_UniRect;
		__Docs[0] = mDoc;
		AFragDiagEmgTest.RenderRngRect(c, p, mWindow, Up_SenRect, __rc2s, __Docs, 1, mDoc.RefTs(), uiRangePicker, uiSelectPicker, 0, null, false);
	}
	private void Up_RenderHscRect(Canvas c, Paint p){
		final Rect rc = Up_HscRect; final int rh = rc.height();
		// The scroller turns red with white arrows while it is being dragged.
		final boolean Ctrling = Up_CtrlCmd == Cmd_Hsc;
		Utils.DrawRect(c, rc, Ctrling ? Color.RED : Color.LTGRAY, true, p);
		final float TextS = rh*0.8f;
		p.setTextSize(TextS);
		p.setColor(Ctrling ? Color.WHITE : Color.BLACK);
		Utils.DrawTextSingle(c, rc.left + rh*0.3f, rc.top + rh*0.5f, 16, "⇦", p);
		Utils.DrawTextSingle(c, rc.right - rh*0.3f, rc.top + rh*0.5f, 18, "⇨", p);
	}
	private void Up_RenderTimRect(Canvas c, Paint p){
		final Rect rc = Up_TimRect; final int rw = rc.width();
		// The time labels turn red during both history scrolling and graph dragging, since either
		// can move the time window.
		final boolean Ctrling = Up_CtrlCmd == Cmd_Hsc || Up_CtrlCmd == Cmd_Uni;
		final int Co = Ctrling ? Color.RED : Up_TimeTextColor;
		final float TextS = rw / 25f;
		final float y = rc.exactCenterY();
		final float Sty = TextS * 2f;
		// Three labels are placed at the left, centre and right, inset by twice the text size;
		// each pixel position is converted to seconds against the document's reference time.
		final float x1 = 0f + Sty, x2 = rw - Sty;
		p.setTextSize(TextS);
		p.setColor(Co);
		final TS RefTs = mDoc.RefTs();
		for(int i=0; i<3; i++){
			final float x = x1 + (x2-x1) * i / 2;
			final float Seconds = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left+x, rc, false);
			final String Text = String.format("%04.2fs", Seconds);
			Utils.DrawTextSingle(c, rc.left + x, y, 17, Text, p);
		}
	}
	void Up_RenderRaw(Canvas c, Paint p, boolean IsolateForEachAxis, boolean WithGridY){
		final TS RefTs = mDoc.RefTs();
		final Rect rc = Up_UniRect; final int rw = rc.width(); final int rh = rc.height();
		Utils.DrawRect(c, rc, Color.LTGRAY, false, p);
		// Backup paint settings
		final Paint.Style RStyle = Paint.Style.STROKE;
		final Paint.Style OStyle = p.getStyle();
		// The curve stroke is 1% of the graph height, clamped to 1..3 pixels; the paint style and
		// width are restored after drawing.
		final float RStrokeW = Utils.ConstrainI(1, 3, Math.round(rh*0.01f));
		final float OStrokeW = p.getStrokeWidth();
		if(OStyle != RStyle) p.setStyle(RStyle);
		p.setStrokeWidth(RStrokeW);
		// A value of Cfg_Scl degrees reaches the top of a centred curve; ValueRange2 covers the
		// full span from -Cfg_Scl to +Cfg_Scl and is used for the grid labels.
		final float ValueRange1 = mDoc.Cfg_Scl;
		final float ValueRange2 = mDoc.Cfg_Scl*2;
		final boolean PoolIncValid = mRec.PoolIncValid();
		final int[] XyzColors = __Graph_Colors;
		XyzColors[0] = 0xFFDD3333;
		XyzColors[1] = 0xFF33BB33;
		XyzColors[2] = 0xFF3333FF;
		XyzColors[3] = 0xFFDDDD33;

		boolean GotArray = false;
		float AddX = 0, AddY = 0;
		final float[] Ori = __Graph_Ori;
		final float[] OriArray = __Graph_Ori_Array;
		int DataRange, IncDataRange;
		int XyzAxis, GrpColor, NumDraws, A, iText, iVert;
		int t, b;
		boolean BaseLineDrawed = false;
		// The curves are clipped to the graph so out-of-range values do not draw over the other
		// strips.
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rc);
		// The range, the sync counter and the samples are read under the record's lock so they
		// stay consistent with one another while it is updated.
		synchronized(mRec.DataLock){
			AddX = rc.left;
			DataRange = mRec.GetSafeDataRange();
			IncDataRange = mRec.PoolIncSync;
			// A fourth curve from PoolInc is drawn only when the record reports it as valid.
			NumDraws = PoolIncValid ? 4 : 3;
			for(A = 0; A < NumDraws; A++){
				// The curves are drawn in the order axis 2, 0, 1, then 3.
				XyzAxis = (A==3) ? 3 : ((A+2) % 3);
				GrpColor = XyzColors[XyzAxis];
				// With one axis selected, only that axis's curve is drawn.
				if(mIsTestFrag && mDoc.AxisSel!=4 && XyzAxis!=mDoc.AxisSel) continue;
				if(IsolateForEachAxis){
					t = rc.top + (XyzAxis + 0) * rh / NumDraws;
					b = rc.top + (XyzAxis + 1) * rh / NumDraws;
				}else{
					t = rc.top;
					b = rc.bottom;
				}
				final float IncWavH = b - t - 1;
				final float IncAddY = t + IncWavH;
				if(A < 3){
					// Centred curves use half the height on each side of a middle baseline.
					// Example: Cfg_Scl 90 and a 201-pixel graph give IncWavH 200 and WavH 100, so
					// 45 degrees plots at t + 50.
					final float WavH = IncWavH * 0.5f; AddY = t + WavH;
					// In the shared layout the baseline is drawn only once, for the first centred
					// curve.
					if(IsolateForEachAxis || !BaseLineDrawed){
						BaseLineDrawed = true;
						p.setColor(Color.LTGRAY);
						c.drawLine(rc.left, AddY, rc.right-1, AddY, p);
					}
					float x1, x2 /*(Draw)*/, y1, y2/*(Draw)*/, fIndex/*(GetSafeDataAt)*/, Val;
					boolean FirstVertex = true;
					p.setColor(GrpColor);
					x1 = x2 = y1 = y2 = 0f;
					// The graph is sampled at 49 evenly spaced pixel columns (0..48). Columns
					// before the data are skipped, and the loop stops at the first column past the
					// last sample.
					for(iVert = 0; iVert <= NumVertexSamples; iVert++){
						fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left+(rw*iVert/NumVertexSamples), rc, false);
						if(fIndex < 0f){
							continue;
						}else if(fIndex > DataRange-1){
							break;
						}
						// Samples are fetched only on the first centred curve drawn and cached in
						// OriArray at three floats per column; the later curves reuse them.
						if(!GotArray){
							mRec.GetSafeDataAt(fIndex, Ori, 2);
							System.arraycopy(Ori, 0, OriArray, iVert*3, 3);
						}
						// The factor 57.29578 converts radians to degrees.
						Val = OriArray[iVert*3 + A] * 57.29578f;
						x1 = x2; y1 = y2;
						// The X position uses integer division, so the columns land on whole
						// pixels.
						x2 = AddX + ((rw-1)*iVert/NumVertexSamples); y2 = AddY - ((Val*WavH)/ValueRange1);
						// The first visible vertex only seeds x2/y2; lines start from the second.
						if(FirstVertex){
							FirstVertex = false;
						}else{
							c.drawLine(x1, y1, x2, y2, p);
						}
					}
					// The flag is set even if no column fell in range, so the later curves will
					// not fetch samples.
					GotArray = true;
				}else{
					float x1, x2 /*(Draw)*/, y1, y2/*(Draw)*/, fIndex/*(PoolInc)*/, Val;
					boolean FirstVertex = true;
					p.setColor(GrpColor);
					x1 = x2 = y1 = y2 = 0f;
					for(iVert = 0; iVert <= NumVertexSamples; iVert++){
						fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left+(rw*iVert/NumVertexSamples), rc, false);
						if(fIndex < 0f){
							continue;
						}else if(fIndex > IncDataRange-1){
							break;
						}
						final int iIndex = (int) fIndex;
						final float v1 = mRec.PoolInc[iIndex + 0]; 
						final float v2 = mRec.PoolInc[iIndex + 1]; 
						// The value is linearly interpolated between two neighbouring samples.
						// Example: fIndex 4.25 gives v1 + 0.25 * (v2 - v1).
						Val = v1 + (v2-v1) * (fIndex-iIndex); Val = Val * 57.29578f;
						x1 = x2; y1 = y2;
						// This curve uses the full height with its baseline at the bottom, so 0
						// sits on the bottom edge and Cfg_Scl on the top.
						x2 = AddX + ((rw-1)*iVert/NumVertexSamples); y2 = IncAddY - ((Val*IncWavH)/ValueRange1);
						if(FirstVertex){
							FirstVertex = false;
						}else{
							c.drawLine(x1, y1, x2, y2, p);
						}
					}
				}
			}
		}
		if(OStyle != RStyle) p.setStyle(OStyle);
		p.setStrokeWidth(OStrokeW);
		c.restore();
		// The low 11 bits of the clock make a 2048 ms cycle: the DPS label is shown during the
		// first half and the grid labels during the second.
		if((((int)System.currentTimeMillis()) & 0x7FF) < 1024){
			final float TextS = Math.min(rh * 0.25f, rw / 25f);
			p.setTextSize(TextS);
			float TextX, TextY;
			TextX = rc.right - rw*0.02f;
			TextY = rc.top + rh*0.75f;
			p.setColor(Up_RawGridTextColor);
			// The text is formatted again only when Check fails for the current value, which
			// avoids allocating a string every frame.
			if(!uRecentDps.Check(mRecentDps)){
				uRecentDps.Text(String.format("%.1f DPS", mRecentDps));
			}
			Utils.DrawTextSingle(c, TextX, TextY, 18, uRecentDps.Text(), p);
		}else if(WithGridY){
			// The shared layout draws a single column of labels over the whole graph.
			NumDraws = IsolateForEachAxis ? (PoolIncValid ? 4 : 3) : 1;
			for(A = 0; A < NumDraws; A++){
				if(IsolateForEachAxis){
					XyzAxis = (A==3) ? 3 : (A+2) % 3;
				}else{
					XyzAxis = A;
				}
				t = rc.top + (XyzAxis + 0) * rh / NumDraws;
				b = rc.top + (XyzAxis + 1) * rh / NumDraws;
				final float TextS = Math.min((b-t) * 0.25f, rw / 25f);
				float TextX, TextY, FirY; float Value1, Value2;
				// Even-numbered axes get labels on the left and odd ones on the right, so stacked
				// bands alternate sides.
				if((XyzAxis&1)==0){
					TextX = rc.left + 4f * TextS;
					FirY = t;
				}else{
					TextX = rc.right - 4f * TextS;
					FirY = t;
				}
				p.setTextSize(TextS);
				p.setColor(Up_RawGridTextColor);
				final int NumTexts = uGraphUnitDegree.length;
				for(iText = 0; iText < NumTexts; iText++){
					if(IsolateForEachAxis){
						if(A < 3){
							// Labels run from top to bottom at five even steps. Centred curves go
							// from +Cfg_Scl to -Cfg_Scl, and the PoolInc curve goes from Cfg_Scl
							// to 0.
							Value1 = 0.5f * ValueRange2 - iText*ValueRange2 / (NumTexts-1);
						}else{
							Value1 = 1f * ValueRange1 - iText*ValueRange1 / (NumTexts-1);
						}
						if(!uGraphUnitDegree[iText].Check(Value1)){
							uGraphUnitDegree[iText].Text(String.format("%.1f˚", (Value1)));
						}
					}else{
						// The shared labels show both scales. Example: Cfg_Scl 90 gives
						// 90.0(90.0), 45.0(67.5), 0.0(45.0), -45.0(22.5), -90.0(0.0). Their text
						// is rebuilt only when the Check on Cfg_Scl fails.
						if(!uGraphUnitDegree[iText].Check(ValueRange1)){
							Value1 = 0.5f * ValueRange2 - iText*ValueRange2 / (NumTexts-1);
							Value2 = 1f * ValueRange1 - iText*ValueRange1 / (NumTexts-1);
							uGraphUnitDegree[iText].Text(String.format("%.1f(%.1f)˚", Value1, Value2));
						}
					}
					TextY = FirY + ((b-t-1)*iText/(NumTexts-1));
					Utils.DrawTextSingle(c, TextX, TextY, 17, uGraphUnitDegree[iText].Text(), p);
				}
			}
		}
	}
	private final Rect Up_AllRect = new Rect();
	private final Rect Up_SenRect = new Rect();
	private final Rect Up_HscRect = new Rect();
	private final Rect Up_TimRect = new Rect();
	private final Rect Up_UniRect = new Rect();
	/**
	 * The Cfg_Scl snapshot taken on Down and used by the value-scale listener.
	 */
	private int Prv_Cfg_Scl;
	final UiSelectPicker uiSelectPicker = new UiSelectPicker();
	final UiRangePicker uiRangePicker = new UiRangePicker();
	final UiTimeWindow uiTimeWindow = new UiTimeWindow();
	final UiTimeScroll uiTimeScroll = new UiTimeScroll();
	final UiValueScale uiValueScale = new UiValueScale();
	private long Up_PrvMs;
	/**
	 * The command currently being dragged, or -1 when no drag is active.
	 */
	private int Up_CtrlCmd = -1;
	/**
	 * Set to -1 until the drag threshold is passed, then 0 for history scrolling or 1 for value
	 * scaling.
	 */
	private int Up_GrpDragMode = -1;
	/**
	 * Set to 0 until the unity drag threshold is passed, then 1 for horizontal or 2 for vertical.
	 */
	private int Up_UnityScrollDir = 0;
	private final float[] Up_UnityCamModPrv = new float[3];
	final Rect[] __rc2s = new Rect[1];
	final ADocx[] __Docs = new ADocx[1];
	private final AUiValue uRecentDps = new AUiValue();
	/**
	 * Holds three floats per sampled column for all 49 columns.
	 */
	private final float[] __Graph_Ori_Array = new float[(NumVertexSamples + 1) * 3];
	private final float[] __Graph_Ori = new float[3];
	private final int[] __Graph_Colors = new int[4];
	/**
	 * Caches the five grid label texts; the array length fixes the number of labels.
	 */
	private final AUiValue[] uGraphUnitDegree = new AUiValue[] { new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue() };
}
