/*
 * Shows an analysis panel for one Pu1 or Pu2 record. Each draw lays out a vertical stack of
 * strips: a selection strip, a port button, the graph, time labels and a horizontal scroll bar. It
 * registers their touch regions once, refreshes the record and document from the device, and then
 * paints the waveform. Drag events are routed by command id to the picker, time-window,
 * time-scroll or value-scale helpers. The Cmd_Hsc and Cmd_Uni ids also decide which strip is
 * highlighted in red. Vertical scaling is computed from the Cfg_Scl value captured when the drag
 * went down, so the scale does not compound on every move.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class AFragDiagPuxAnal extends AFragDiag
{
	/**
	 * Only one pair is set: mRec1 and mDoc1 when mIsPu1 is true, otherwise mRec2 and mDoc2. The
	 * other pair stays null, so every access branches on mIsPu1.
	 */
	Pu1Recx mRec1;
	Pu1Test mDoc1;
	Pu2Recx mRec2;
	Pu2Test mDoc2;

	boolean mIsPu1;

	private long Up_PrvMs;

	/**
	 * Unit text from the previous draw; UnitStrChanged is true only on the draw where it differed,
	 * which makes Up_RenderRaw rebuild its axis labels.
	 */
	private String UnitStr = "";
	private boolean UnitStrChanged;

	/**
	 * Command id of the strip currently being dragged, or -1 when none; the render methods read it
	 * to paint that strip in red.
	 */
	private int Up_CtrlCmd = -1;
	static final int Cmd_Port = 0;
	static final int Cmd_Uni = 1;
	static final int Cmd_Hsc = 2;
	static final int Cmd_Sel = 3;
	/**
	 * Axis chosen for the current graph drag: -1 not yet decided, 0 horizontal time scroll, 1
	 * vertical value scale.
	 */
	private int Up_GrpDragMode = -1;
	/**
	 * Indexed by mDoc2.PortSelAnal (0..4); at index 4 ("All") Up_RenderRaw draws all four ports.
	 */
	static final String PortNames[] =
	{"Lt", "Rt", "Lt+Rt", "Lt-Rt", "All", };

	final UiSelectPicker uiSelectPicker = new UiSelectPicker();
	final UiRangePicker uiRangePicker = new UiRangePicker();

	final UiTimeWindow uiTimeWindow = new UiTimeWindow();

	final UiTimeScroll uiTimeScroll = new UiTimeScroll();

	final UiValueScale uiValueScale = new UiValueScale();

	/**
	 * These are recomputed on every draw from mCtrlRectOut, and the drag handlers read the latest
	 * values.
	 */
	private final Rect Up_AllRect = new Rect(), Up_SenRect = new Rect(), Up_PortRect = new Rect(), Up_HscRect = new Rect(), Up_TimRect = new Rect(),
			Up_UniRect = new Rect();

	AFragDiagPuxAnal(MainActivity Activity, ARecx _Rec, ADocx _Doc, boolean IsPu1)
	{
		// The base receives a different constant for Pu1 and Pu2 panels.
		super(Activity, IsPu1 ? 30240000 : 40250000);
		mIsPu1 = IsPu1;
		if (mIsPu1)
		{
			mRec1 = (Pu1Recx) _Rec;
			mDoc1 = (Pu1Test) _Doc;
			// IDD is replaced with whatever the record returns when given the current IDD.
			IDD = mRec1.GetIdd(IDD);
		}
		else
		{
			mRec2 = (Pu2Recx) _Rec;
			mDoc2 = (Pu2Test) _Doc;
			IDD = mRec2.GetIdd(IDD);
		}
	}

	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		boolean Handled;

		// Any command raised by this panel counts as handled; only Cmd_Port changes state.
		if (Ctrl == this)
		{
			switch (CtrlId)
			{
				case Cmd_Port:
					// Cycles the port view and wraps, e.g. 4 ("All") + 1 = 5 % 5 = 0 ("Lt"). The
					// button exists only for Pu2, where mDoc2 is set.
					mDoc2.PortSelAnal = (mDoc2.PortSelAnal + 1) % 5;
					break;
			}
			Handled = true;
		}
		else
		{
			Handled = super.OnCommand(Ctrl, CtrlId);
		}
		return Handled;
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Nothing is laid out or drawn while AIdex.mSaving is set.
		if (!AIdex.mSaving)
		{

			// ------ See if unit changed ------

			{
				String _UnitStr;
				if (mIsPu1)
				{
					_UnitStr = mRec1.UnitStr();
				}
				else
				{
					_UnitStr = mRec2.UnitStr();
				}
				if (!_UnitStr.equals(UnitStr))
				{
					UnitStr = _UnitStr;
					UnitStrChanged = true;
				}
				else
				{
					UnitStrChanged = false;
				}
			}

			// ------ Layout ------

			Rect rc = mCtrlRectOut;

			int Inset = GetGeneralMargin();
			Up_AllRect.set(rc);
			Up_AllRect.inset(Inset, Inset);

			// Strip thickness is 10% of the inset height, but never less than the smaller of 5% of
			// wh and 20% of the height; "| 1" makes it odd. Example: height 500, wh 1000 gives
			// MinThk = 50, Thkness = 50 | 1 = 51 and Gap = round(7.65) = 8.
			int MinThk = Math.round(Math.min(wh * 0.05f, Up_AllRect.height() * 0.2f));
			int Thkness = Math.max(MinThk, Math.round(Up_AllRect.height() * 0.1f)) | 1;
			int Gap = Math.round(Thkness * 0.15f);

			int UniRight = Up_AllRect.right;

			Up_SenRect.set(Up_AllRect);
			Up_SenRect.right = UniRight;
			Up_SenRect.bottom = Up_SenRect.top + Thkness;

			Up_PortRect.set(Up_SenRect);
			Up_PortRect.offset(0, Up_SenRect.height() + Gap);

			Up_UniRect.set(Up_AllRect);
			Up_UniRect.right = UniRight;
			Up_UniRect.top = Up_PortRect.bottom + Gap;
			// Leaves room below the graph for the time strip, a gap and the scroll strip. Their
			// bottoms add up exactly to Up_AllRect.bottom.
			Up_UniRect.bottom -= Thkness + Gap + Thkness;

			// FindFast stops a duplicate region from being added every frame. The region keeps the
			// rectangle from the draw that first registered it.
			if (UiRoot.FindFast(this, Cmd_Uni) == null)
			{
				UiRoot.Add(new RectF(Up_UniRect), this, Cmd_Uni);
			}

			Up_TimRect.set(Up_AllRect);
			Up_TimRect.right = UniRight;
			Up_TimRect.top = Up_UniRect.bottom;
			Up_TimRect.bottom = Up_TimRect.top + Thkness;

			Up_HscRect.set(Up_AllRect);
			Up_HscRect.right = UniRight;
			Up_HscRect.top = Up_TimRect.bottom + Gap;
			Up_HscRect.bottom = Up_HscRect.top + Thkness;

			if (UiRoot.FindFast(this, Cmd_Hsc) == null)
			{
				UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc);
			}

			// All painting and the selection region depend on BlueInfo.IsPux for this IDD.
			// Up_RenderPrepare runs first so that every render reads updated data.
			if (BlueInfo.IsPux(IDD))
			{
				Up_RenderPrepare();

				Up_RenderHscRect(c, p);

				Up_RenderTimRect(c, p);

				Up_RenderRaw(c, p, true);

				if (UiRoot.FindFast(this, Cmd_Sel) == null)
				{
					UiRoot.Add(new RectF(Up_SenRect), this, Cmd_Sel);
				}

				// Also receives Up_UniRect via __rc2s, so it runs after the graph has been drawn.
				Up_RenderSelRect(c, p);

				if (!mIsPu1)
				{
					Up_RenderPortRect(c, p, UiRoot, UiDown);
				}
			}
		}
	}

	/**
	 * Snapshot taken on each Down event; the OnScale listener scales from this value rather than
	 * from the live one.
	 */
	private void SaveGraphStats()
	{
		if (mIsPu1)
		{
			Prv_Cfg_Scl = mDoc1.Cfg_Scl;
		}
		else
		{
			Prv_Cfg_Scl = mDoc2.Cfg_Scl;
		}
	}

	/**
	 * Writes the snapshot back into whichever document is active.
	 */
	private void LoadGraphStats()
	{
		if (mIsPu1)
		{
			mDoc1.Cfg_Scl = Prv_Cfg_Scl;
		}
		else
		{
			mDoc2.Cfg_Scl = Prv_Cfg_Scl;
		}
	}

	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		boolean Handled = false;

		if (Ctrl != this)
		{
			Handled = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		}
		else
		{
			ADocx Doc;
			if (mIsPu1)
			{
				Doc = mDoc1;
			}
			else
			{
				Doc = mDoc2;
			}

			// Recorded on every event so renders highlight the active strip; cleared again on Up
			// or Cancel.
			Up_CtrlCmd = Cmd;

			if (Evt == ACtrl.CmdDragEvent.Down)
			{
				SaveGraphStats();
				// A new drag starts with no axis chosen. For Cmd_Uni the helper is entered later,
				// on Move, once the axis is known.
				Up_GrpDragMode = -1;
				if (Cmd == Cmd_Sel)
				{
					if (AIdex.mRangeMode)
					{
						uiRangePicker.OnEnter(Up_SenRect, Doc, DragBeg, DragEnd);
					}
					else
					{
						uiSelectPicker.OnEnter(Up_SenRect, Doc, DragBeg, DragEnd);
					}
				}
				else if (Cmd == Cmd_Hsc)
				{
					uiTimeWindow.OnEnter(Up_HscRect, Doc, DragBeg, DragEnd);
				}
			}
			else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
			{
				Up_CtrlCmd = -1;
				// Only the helper that was entered for this drag's axis is told to leave. If the
				// drag never passed the threshold, neither is.
				if (Cmd == Cmd_Uni)
				{
					if (Up_GrpDragMode == 0)
					{
						uiTimeScroll.OnLeave(DragBeg, DragEnd);
					}
					else if (Up_GrpDragMode == 1)
					{
						uiValueScale.OnLeave(DragBeg, DragEnd);
					}
				}
				else if (Cmd == Cmd_Sel)
				{
					if (AIdex.mRangeMode)
					{
						uiRangePicker.OnLeave(DragBeg, DragEnd);
					}
					else
					{
						uiSelectPicker.OnLeave(DragBeg, DragEnd);
					}
				}
				else if (Cmd == Cmd_Hsc)
				{
					uiTimeWindow.OnLeave(DragBeg, DragEnd);
				}
			}
			else if (Evt == ACtrl.CmdDragEvent.Move)
			{
				if (Cmd == Cmd_Uni)
				{
					float DeltaX = DragEnd.x - DragBeg.x;
					float DeltaY = DragEnd.y - DragBeg.y;

					// Decide between horizontal scrolling and vertical scaling once the drag is large enough
					if (Up_GrpDragMode == -1)
					{
						// Threshold is 2% of the shorter window side; e.g. with ww = 1080 and wh =
						// 1920 that is 21.6 px. A move of (30, 10) then picks mode 0, and ties
						// also go horizontal. The choice holds until the next Down.
						float DetectW = Math.min(ww, wh) * 0.02f;
						float AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY);
						if (AbsX >= DetectW || AbsY >= DetectW)
						{
							if (AbsX >= AbsY)
							{
								Up_GrpDragMode = 0;
							}
							else
							{
								Up_GrpDragMode = 1;
							}
						}
					}

					if (Up_GrpDragMode == 0)
					{
						// Controlling guards against entering the helper again on later moves of
						// the same drag.
						if (!uiTimeScroll.Controlling)
						{
							uiTimeScroll.OnEnter(Up_UniRect, Doc, DragBeg, DragEnd);
						}
						uiTimeScroll.OnMove(DragBeg, DragEnd);
					}
					else if (Up_GrpDragMode == 1)
					{
						if (!uiValueScale.Controlling)
						{
							uiValueScale.OnEnter(Up_UniRect, Doc, DragBeg, DragEnd, new UiValueScale.Listener()
							{
								@Override
								public void OnScale(float Amount)
								{
									// New scale derived from the drag-start value and clamped to
									// 2..800.
									int Cfg_Scl = Utils.ConstrainI(2, 800, Math.round(ADocx.ScaleValue(Prv_Cfg_Scl, Amount)));
									if (mIsPu1)
									{
										mDoc1.Cfg_Scl = Cfg_Scl;
									}
									else
									{
										mDoc2.Cfg_Scl = Cfg_Scl;
									}
								}
							});
						}
						uiValueScale.OnMove(DragBeg, DragEnd);
					}
				}
				else if (Cmd == Cmd_Hsc)
				{
					uiTimeWindow.OnMove(DragBeg, DragEnd);
				}
				else if (Cmd == Cmd_Sel)
				{
					if (AIdex.mRangeMode)
					{
						uiRangePicker.OnMove(DragBeg, DragEnd);
					}
					else
					{
						uiSelectPicker.OnMove(DragBeg, DragEnd);
					}
				}
			}
		}
		return Handled;
	}

	private void Up_RenderPrepare()
	{
		// Outside ADocx.IdexMode, the device for IDD is fetched from the executor and applied
		// first to the record, then to the document built from it.
		if (!ADocx.IdexMode)
		{
			final MyExecutor mExecutor = mActivity.mExecutor;
			Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
			if (mIsPu1)
			{
				mRec1.Update(Pux);
				mDoc1.Update(mRec1, Pux);
			}
			else
			{
				mRec2.Update(Pux);
				mDoc2.Update(mRec2, Pux, false);
			}
		}
	}

	private void Up_RenderSelRect(Canvas c, Paint p)
	{
		ADocx Doc;
		if (mIsPu1)
		{
			Doc = mDoc1;
		}
		else
		{
			Doc = mDoc2;
		}
		// Single-element arrays held as fields and reused on each draw, passed with a count of 1.
		__rc2s[0] = Up_UniRect;
		__Docs[0] = Doc;
		AFragDiagEmgTest.RenderRngRect(c, p, mWindow, Up_SenRect, __rc2s, __Docs, 1, Doc.RefTs(), uiRangePicker, uiSelectPicker, 0, null, false);
	}

	private void Up_RenderPortRect(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		Rect rc = Up_PortRect;
		// The button fills the middle third of the port strip, e.g. rw = 900 gives l = left + 300
		// and r = left + 600.
		int rw = rc.width(), rh = rc.height();

		{
			float TextSize = rh * 0.5f, OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
			// Caps button text at half the strip height only for this call; the shared maximum is
			// restored right after.
			ACtrlUtil.mButtonMaxTextSize = Math.min(TextSize, OldMaxTextS);
			int l = rc.left + rw * 1 / 3;
			int r = rc.left + rw * 2 / 3;
			int FillColor = 0;
			if (Up_CtrlCmd == Cmd_Port)
			{
				FillColor = Utils.Lighten(Utils.Lighten(Color.RED));
			}

			ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_Port, l, rc.top, r, rc.bottom,
					PortNames[mDoc2.PortSelAnal], Up_CtrlCmd == Cmd_Port ? 1.0f : 0.0f,
					FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor,
					ACtrlUtil.ButtonTextColor);
			ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		}
	}

	private void Up_RenderHscRect(Canvas c, Paint p)
	{
		Rect rc = Up_HscRect;
		int rh = rc.height();

		boolean Ctrling = (Up_CtrlCmd == Cmd_Hsc);

		// Filled strip with left and right arrows at each end; red with white arrows while the
		// strip is being dragged.
		Utils.DrawRect(c, rc, Ctrling ? Color.RED : Color.LTGRAY, true, p);
		p.setTextSize(rh * 0.8f);
		p.setColor(Ctrling ? Color.WHITE : Color.BLACK);
		Utils.DrawTextSingle(c, rc.left + rh * 0.3f, rc.top + rh * 0.5f, 16, "⇦", p);
		Utils.DrawTextSingle(c, rc.right - rh * 0.3f, rc.top + rh * 0.5f, 18, "⇨", p);
	}

	private static final int Up_TimeTextColor = Color.DKGRAY;

	private void Up_RenderTimRect(Canvas c, Paint p)
	{
		Rect rc = Up_TimRect;
		int rw = rc.width();

		ADocx Doc;
		if (mIsPu1)
		{
			Doc = mDoc1;
		}
		else
		{
			Doc = mDoc2;
		}
		ARecx Rec;
		if (mIsPu1)
		{
			Rec = mRec1;
		}
		else
		{
			Rec = mRec2;
		}

		TS RefTs = Doc.RefTs();

		// Highlighted during either kind of time movement: dragging the scroll strip or dragging
		// the graph horizontally.
		boolean Ctrling = (Up_CtrlCmd == Cmd_Hsc || (Up_CtrlCmd == Cmd_Uni && Up_GrpDragMode == 0));

		int InfoColor = Ctrling ? Color.RED : Up_TimeTextColor;

		float TextSize = rw / 25.0f;

		float TextY = rc.exactCenterY();

		// Three labels at the left margin, the centre and the right margin. For rw = 1000:
		// TextSize = 40, Margin = 80, and labels sit at x = 80, 500 and 920 from rc.left.
		float Margin = TextSize * 2.0f;
		float x1 = 0 + Margin;
		float x2 = rw - Margin;
		p.setTextSize(TextSize);
		p.setColor(InfoColor);

		final String Format = "%04.2fs";
		for (int iText = 0; iText < 3; ++iText)
		{
			float x = x1 + ((x2 - x1) * iText / (3 - 1));

			// Each label shows the time at that pixel under the current reference timestamp,
			// formatted like 1.5 -> "1.50s".
			float Seconds = UiProcessor.PixelsToSeconds(RefTs, Rec.TotalSeconds(), rc.left + x, rc, false);

			String Text = String.format(Format, Seconds);

			Utils.DrawTextSingle(c, rc.left + x, TextY, 17, Text, p);
		}
	}

	private static final int NumVertexSamples = 64;

	private String __ScaleString, __Scale0String;
	final Rect[] __rc2s = new Rect[1];
	final ADocx[] __Docs = new ADocx[1];
	private int Prv_Cfg_Scl;
	private final int __Graph_Colors[] = new int[4];

	private final static int Up_RawGridTextColor = Color.DKGRAY;

	/**
	 * Starts at -1 so that the first draw builds the labels when Cfg_Scl is any non-negative
	 * value.
	 */
	private int __PrevScale = -1;
	private final static int Up_NumVertexSamples = 384;

	void Up_RenderRaw(final Canvas c, final Paint p, boolean WithGridY)
	{
		Rect rc = Up_UniRect;
		int rw = rc.width(), rh = rc.height();

		// ------ Render graph ------

		Paint.Style RStyle = Paint.Style.STROKE, OStyle = p.getStyle();
		float RStrokeW, OStrokeW = p.getStrokeWidth();

		// Stroke is 1% of the graph height, kept within 1..3 px; e.g. rh = 250 gives round(2.5) =
		// 3.
		RStrokeW = Utils.ConstrainI(1, 3, Math.round(rh * 0.01f));

		__Graph_Colors[0] = 0xffdd3333;
		__Graph_Colors[1] = 0xff33bb33;
		__Graph_Colors[2] = 0xff3333ff;
		__Graph_Colors[3] = Color.MAGENTA;

		float AddX = rc.left;

		ADocx Doc;
		if (mIsPu1)
		{
			Doc = mDoc1;
		}
		else
		{
			Doc = mDoc2;
		}
		ARecx _Rec;
		if (mIsPu1)
		{
			_Rec = mRec1;
		}
		else
		{
			_Rec = mRec2;
		}

		TS RefTs = Doc.RefTs();

		int PoolLen;
		if (mIsPu1)
		{
			PoolLen = mRec1.PoolLen;
		}
		else
		{
			PoolLen = mRec2.PoolLen;
		}

		int Scale;
		if (mIsPu1)
		{
			Scale = mDoc1.Cfg_Scl;
		}
		else
		{
			Scale = mDoc2.Cfg_Scl;
		}

		float PoolBuf[];
		if (mIsPu1)
		{
			PoolBuf = mRec1.PoolBuf;
		}
		else
		{
			PoolBuf = mRec2.PoolBuf;
		}

		boolean IsPu1 = mIsPu1;

		// Labels are rebuilt only when the unit or the scale changed, not on every frame.
		if (UnitStrChanged || __PrevScale != Scale)
		{
			__PrevScale = Scale;
			__ScaleString = String.valueOf(__PrevScale) + UnitStr;
			__Scale0String = "0" + UnitStr;
		}

		// Holds the buffer's monitor for the whole draw, so code synchronizing on the same array
		// cannot run while it is read.
		synchronized (PoolBuf)
		{
			int DataRange = PoolLen;
			int APos, AEnd;

			if (mIsPu1)
			{
				APos = 0;
				AEnd = 1;
			}
			else
			{
				// Values 0..3 draw one port in its own colour; 4 draws ports 0..3 in turn. Pu1
				// always draws channel 0.
				if (mDoc2.PortSelAnal < 4)
				{
					APos = mDoc2.PortSelAnal;
					AEnd = APos + 1;
				}
				else
				{
					APos = 0;
					AEnd = 4;
				}
			}

			for (int A = APos; A < AEnd; ++A)
			{
				boolean FirstVertex = true;

				int t = rc.top, b = rc.bottom;

				// AddY is the centre line and WavH the half height; e.g. t = 100 and b = 301 give
				// AddY = 200 and WavH = 100.
				float AddY = (((t + b - 1)) * 0.5f), WavH = (((b - t - 1)) * 0.5f);

				Utils.DrawRect(c, rc.left, t, rc.right, b, Color.LTGRAY, false, p);

				// The border is drawn before clipping; the curve is clipped to the graph
				// rectangle.
				c.save(Canvas.CLIP_SAVE_FLAG);
				c.clipRect(rc.left, t, rc.right, b);

				if (OStyle != RStyle)
				{
					p.setStyle(RStyle);
				}
				if (OStrokeW != RStrokeW)
				{
					p.setStrokeWidth(RStrokeW);
				}
				p.setColor(__Graph_Colors[A]);

				float x2 = 0, y2 = 0;

				// 65 vertices, from iVert 0 through 64, span the full width.
				for (int iVert = 0; iVert <= NumVertexSamples; ++iVert)
				{
					// PixX is pixel index of the original 'rc' coordinate system.
					final float PixX = rc.left + (rw * iVert / NumVertexSamples);

					// Fractional sample index for this pixel; the value is interpolated between
					// the floor index and the next one.
					float DataFloatIndex = UiProcessor.PixelsToData(RefTs, _Rec, PixX, rc, false);
					int i1 = (int) DataFloatIndex;
					int i2 = i1 + 1;

					// Vertices before the first sample are skipped; the curve stops at the first
					// pixel whose next sample lies beyond PoolLen.
					if (i1 >= 0)
					{
						if (i2 < DataRange)
						{
							float Lerp = (float) (DataFloatIndex - i1);
							float V1, V2;
							if (IsPu1)
							{
								V1 = PoolBuf[i1];
								V2 = PoolBuf[i2];
							}
							else
							{
								// Samples of the four ports are interleaved
								V1 = PoolBuf[i1 * 4 + A];
								V2 = PoolBuf[i2 * 4 + A];
							}
							// Linear interpolation, e.g. V1 = 10, V2 = 20 and Lerp 0.25 give 12.5.
							float Val = V1 + (V2 - V1) * Lerp;
							float x1 = x2, y1 = y2;

							x2 = AddX + ((rw - 1) * iVert / NumVertexSamples);
							// Positive values go up, and a value equal to Scale reaches WavH above
							// the centre. Example: Scale 100, Val 50 and WavH 100 give y = AddY -
							// 50.
							y2 = AddY + (-Val * WavH / Scale);

							// The first vertex only sets the start point; each later one draws a
							// segment from the previous vertex.
							if (FirstVertex)
							{
								FirstVertex = false;
							}
							else
							{
								c.drawLine(x1, y1, x2, y2, p);
							}
						}
						else
						{
							break;
						}
					}
				}

				// Restores the caller's paint style and width before labels are drawn.
				if (OStyle != RStyle)
				{
					p.setStyle(OStyle);
				}
				if (OStrokeW != RStrokeW)
				{
					p.setStrokeWidth(OStrokeW);
				}

				c.restore();

				if (WithGridY)
				{
					// Scale label at the top and "0" on the centre line, red while a vertical
					// scaling drag is active.
					boolean Ctrling = (Up_CtrlCmd == Cmd_Uni && Up_GrpDragMode == 1);
					int i = Ctrling ? Color.RED : Up_RawGridTextColor;

					float MaxTextS = rh * 0.1f;
					float TextS = Math.min(MaxTextS, Math.min((b - t) * 0.2f, rw / 25.0f));

					p.setTextSize(TextS);
					float TextX = rc.left + (TextS * 2.5f);
					p.setColor(i);
					float InsetH = Math.max(2, (b - t) * 0.02f);
					Utils.DrawTextSingle(c, TextX, t + InsetH, 1, __ScaleString, p);
					Utils.DrawTextSingle(c, TextX, AddY, 17, __Scale0String, p);
				}
			}
		}
	}
}
