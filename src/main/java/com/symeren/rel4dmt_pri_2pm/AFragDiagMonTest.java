/*
 * Draws a live diagnostic view for a monitor device and routes touch drags on it. OnDraw stacks
 * four strips (axis button or selection bar, graph, time labels, scroll bar), registers their
 * touch areas once in UiRoot, then refreshes the record and document and renders them.
 * OnCmdDragEvent sends Cmd_Sel, Cmd_Hsc and Cmd_Uni drags to the picker, time-window, time-scroll
 * and value-scale helpers. In unity mode the same drags edit mDoc.UnityCamMods, which
 * OnUnityUpdate hands to mUnityProc. CheckNowInUnityMode must run before layout or drag handling,
 * since both branch on mNowInUnityMode.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class AFragDiagMonTest extends AFragDiag
{
	/**
	 * Command ids used as CtrlId when touch areas are added to UiRoot and when OnCommand and
	 * OnCmdDragEvent dispatch on them.
	 */
	static final int				Cmd_Axis			= 0;
	static final int				Cmd_Uni				= 3;					// Unified control for frag or viewport
	static final int				Cmd_Hsc				= 4;					// Horizontal scroll bar
	static final int				Cmd_Sel				= 5;					// Selection sub-frag
	/**
	 * mDoc.AxisSel indexes this array; index 4 ("All") makes Up_RenderRaw draw every axis in the
	 * test fragment.
	 */
	private static final String[]	SenAxisNames		= { "X", "Y", "Z", "R/A", "All" };
	/**
	 * Sampling runs from 0 to NumVertexSamples inclusive, so 48 gives 49 vertices, matching the
	 * 3*(48+1) size of __Graph_Ori_Array.
	 */
	private static final int		NumVertexSamples	= 48;
	private static final int		Up_NumVertexSamples	= 128 * 3;
	private static final int		Up_RawGridTextColor	= 0xff444444;
	private static final int		Up_TimeTextColor	= 0xff444444;
	/**
	 * True only when the runtime class is exactly this class, so subclasses get the selection bar
	 * and all axes instead of the axis button and the single-axis filter.
	 */
	protected boolean				mIsTestFrag			= AFragDiagMonTest.class.getSimpleName().equals(getClass().getSimpleName());
	protected float					mRecentDps;									// Degree per second

	private final MonUnityProc		mUnityProc			= new MonUnityProc();
	private boolean					mNowInUnityMode;
	private int						Up_CtrlCmd				= -1;
	private int						Up_GrpDragMode			= -1;				// -1:Unknown 0:Time Scroll 1:Level Scale
	private int						Up_UnityScrollDir		= 0;
	private long					Up_PrvMs;
	private int						Prv_Cfg_Scl;
	/**
	 * Camera modifiers copied at drag Down; each Move sets the current values from this copy plus
	 * the total drag delta, so deltas never pile up across Move events.
	 */
	private final float[]			Up_UnityCamModPrv		= new float[3];
	final UiSelectPicker			uiSelectPicker			= new UiSelectPicker();
	final UiRangePicker				uiRangePicker			= new UiRangePicker();
	final UiTimeWindow				uiTimeWindow			= new UiTimeWindow();
	final UiTimeScroll				uiTimeScroll			= new UiTimeScroll();
	final UiValueScale				uiValueScale			= new UiValueScale();
	private final Rect	Up_AllRect		= new Rect();
	private final Rect	Up_SenRect		= new Rect();
	private final Rect	Up_HscRect		= new Rect();
	private final Rect	Up_TimRect		= new Rect();
	private final Rect	Up_UniRect		= new Rect();
	/**
	 * One-element arrays reused on every frame to pass the graph rect and document to
	 * RenderRngRect.
	 */
	final Rect				__rc2s[]				= new Rect[1];
	final ADocx				__Docs[]				= new ADocx[1];

	private final AUiValue	uRecentDps				= new AUiValue();
	/**
	 * Interleaved x,y,z samples per vertex, filled by the first drawn axis pass and read again by
	 * the later passes of the same frame.
	 */
	private final float[]	__Graph_Ori_Array		= new float[3 * (NumVertexSamples + 1)];
	private final float[]	__Graph_Ori				= new float[3];
	private final int[]		__Graph_Colors			= new int[4];
	/**
	 * Cached text for the five grid labels, so a label is re-formatted only when its value
	 * changes.
	 */
	private final AUiValue[]	uGraphUnitDegree	= new AUiValue[] {new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue()};
	MonRecx			mRec;
	MonTest			mDoc;

	AFragDiagMonTest(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{	super(Activity, 10220000);

		mRec						= (MonRecx)_Rec;
		mDoc						= (MonTest)_Doc;
		// The id is taken from the record, which is given the current IDD.
		IDD							= mRec.GetIdd(IDD);
	}

	@Override
	void OnCreate(boolean FirstCreate)
	{	super.OnCreate(FirstCreate);
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{	boolean RetDirty = false;

		if (Ctrl == this)
		{	if (CtrlId == Cmd_Axis)
			{	mDoc.AxisSel = (mDoc.AxisSel+1)%SenAxisNames.length;
			}
			// Any command from this control marks the view dirty, not only Cmd_Axis, which cycles
			// the selection, e.g. 4 goes back to 0.
			RetDirty = true;
		}else
		{	RetDirty = super.OnCommand(Ctrl, CtrlId);
		}
		return RetDirty;
	}

	boolean CheckNowInUnityMode()
	{	ACtrl Root = Ctrl_GetRoot();
		// Unity mode means the root control is an AViewIdex whose unity fragment is this one; the
		// result is cached for the draw and drag code.
		mNowInUnityMode = ((Root instanceof AViewIdex) && (((AViewIdex)Root).mUnityFragDiag == this));
		return mNowInUnityMode;
	}

	@Override
	void OnUnityUpdate()
	{	super.OnUnityUpdate();

		mUnityProc.OnUnityUpdate( mActivity,mRec,mDoc.UnityCamMods[0],mDoc.UnityCamMods[1],mDoc.UnityCamMods[2] );
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{	if (AIdex.mSaving) { return;}// Skip drawing while saving
		// Refreshed before layout because the Cmd_Uni hit area and the choice of strips to draw
		// depend on the mode.
		CheckNowInUnityMode();

		Rect			rc		= mCtrlRectOut;
		final int		Inset	= GetGeneralMargin();

		Up_AllRect.set(rc);
		Up_AllRect.inset(Inset, Inset);
		// Layout trace: wh=1000 and inset height 600 give Thkness=min(50,120)=50, HeightFor10s=60,
		// RealThkness=61 and Gap=9. The strips are then sensor 61, gap 9, graph, time 61, gap 9,
		// scroll 61, which adds up to the full height.
		int Thkness		 = Math.round(Math.min(wh * 0.05F, Up_AllRect.height() * 0.20F));// Minimum thickness allowed
		int HeightFor10s = Math.round(Up_AllRect.height() * 0.1F);// 10% of height
		// OR with 1 turns an even thickness into the next odd value, e.g. 60 becomes 61.
		int RealThkness	 = Math.max(Thkness, HeightFor10s) | 1;// Force an odd thickness
		int Gap			 = Math.round(RealThkness * 0.15F);// Gap seperator
		int UniRight	 = Up_AllRect.right;
		Up_SenRect.set(Up_AllRect);		Up_SenRect.right = UniRight;		Up_SenRect.bottom = Up_SenRect.top + RealThkness;
		Up_UniRect.set(Up_AllRect);		Up_UniRect.right = UniRight;		Up_UniRect.top += RealThkness+Gap;Up_UniRect.bottom -= (RealThkness+Gap+RealThkness);
		// Because the area is added only when missing, it keeps the rect of whichever mode was
		// active when it was first added.
		if (UiRoot.FindFast(this, Cmd_Uni)==null)// Add once
		{	UiRoot.Add(new RectF(mNowInUnityMode ? Up_AllRect : Up_UniRect), this, Cmd_Uni);
		}
		Up_TimRect.set(Up_AllRect);		Up_TimRect.right = UniRight;		Up_TimRect.top = Up_UniRect.bottom;			Up_TimRect.bottom = Up_TimRect.top + RealThkness;
		Up_HscRect.set(Up_AllRect);		Up_HscRect.right = UniRight;		Up_HscRect.top = Up_TimRect.bottom+Gap;		Up_HscRect.bottom = Up_HscRect.top + RealThkness;
		if (mNowInUnityMode == false)
		{	if (UiRoot.FindFast(this, Cmd_Hsc)==null)// Add once
			{	UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc);
			}
		}

		// Only monitor devices get graph drawing; for other ids only the touch areas above are
		// registered.
		if (BlueInfo.IsMon(IDD))
		{	Mon_Dev				Mon					= mActivity.mExecutor.Mon_Devs[IDD+0];
			// Stats_Values[1] is shown as degrees per second in the blinking overlay of
			// Up_RenderRaw.
			mRecentDps			= Mon.Dat.Stats_Values[1];

			// Runs before any render so that the record and document hold the newest samples.
			Up_RenderPrepare();
			if (mNowInUnityMode == false)
			{	Up_RenderHscRect(c,p);
				Up_RenderTimRect(c,p);
				Up_RenderRaw(c,p, false,true);
				if (mIsTestFrag)
				{	Up_RenderSenRect(c,p,UiRoot,UiDown);
				}else
				{	if (UiRoot.FindFast(this, Cmd_Sel)==null)// Add once
					{	UiRoot.Add(new RectF(Up_SenRect), this, Cmd_Sel);
					}
					Up_RenderSelRect(c,p);
				}
			}
		}
	}

	@Override
	boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{	boolean Processed = false;

		if (Ctrl == this)
		{	CheckNowInUnityMode();
			// Tracks the active control for highlighting and is reset to -1 on Up or Cancel.
			Up_CtrlCmd = Cmd;
			if (Evt == CmdDragEvent.Down)
			{	if (mNowInUnityMode == true)
				{	Up_UnityScrollDir = 0;
					System.arraycopy(mDoc.UnityCamMods,0, Up_UnityCamModPrv,0, 3);
				}else
				{	Up_GrpDragMode = -1;
					// Record settings for scale mode
					Prv_Cfg_Scl = mDoc.Cfg_Scl;
					if (Cmd == Cmd_Sel)
					{	if (AIdex.mRangeMode)
						{	uiRangePicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd);
						}else
						{	uiSelectPicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd);
						}
					}else
					if (Cmd == Cmd_Hsc)
					{	uiTimeWindow.OnEnter(Up_HscRect, mDoc, DragBeg, DragEnd);
					}
				}
			}else
			if (Evt == CmdDragEvent.Up || Evt == CmdDragEvent.Cancel)
			{	Up_CtrlCmd = -1;
				if (mNowInUnityMode == true)
				{	if (Cmd == Cmd_Uni)
					{	if (Up_UnityScrollDir == 0)
						{	AViewIdex.This.mUnityFragDiag = null;
							Ctrl_InvalidateCommands();
						}
					}
				}else
				if (Cmd == Cmd_Uni)
				{	if (Up_GrpDragMode < 0)
					{	if (AViewIdex.mUPlayer_HasPermission)
						{	AViewIdex.This.mUnityFragDiag = this;
							Ctrl_InvalidateCommands();
						}
					}else
					if (Up_GrpDragMode == 0)
					{	uiTimeScroll.OnLeave(DragBeg, DragEnd);
					}else
					if (Up_GrpDragMode == 1)
					{	uiValueScale.OnLeave(DragBeg, DragEnd);
					}
				}else
				if (Cmd == Cmd_Sel)
				{	if (AIdex.mRangeMode)
					{	uiRangePicker.OnLeave(DragBeg, DragEnd);
					}else
					{	uiSelectPicker.OnLeave(DragBeg, DragEnd);
					}
				}else
				if (Cmd == Cmd_Hsc)
				{	uiTimeWindow.OnLeave(DragBeg, DragEnd);
				}
			}else
			if (Evt == CmdDragEvent.Move)
			{	if (mNowInUnityMode == true)
				{	if (Cmd == Cmd_Uni)
					{	final float		CheckDist	= 10F*mWindow.mUiScale;
						final float		RotateDist	= 2F*mWindow.mUiScale;
						final float		ScaleDist	= 250F*mWindow.mUiScale;
						float			DeltaX = DragEnd.x - DragBeg.x;
						float			DeltaY = DragEnd.y - DragBeg.y;
						if (Up_UnityScrollDir == 0)
						{	if (Math.abs(DeltaX) >= CheckDist){		Up_UnityScrollDir	= 1;}// X-drag for right/left turning
							// The Y test runs second, so when both deltas reach the threshold the
							// vertical mode wins.
							if (Math.abs(DeltaY) >= CheckDist){		Up_UnityScrollDir	= 2;}// Y-drag for up/down
						}
						Rect			rc			= Up_AllRect;
						int				rw			= rc.width();
						int				rh			= rc.height();
						// The inner rectangle lies one fifth of the shorter side in from each
						// edge; drags that start inside it rotate, drags that start in the border
						// zoom.
						final int	ScaleCtrlBorder	= (Math.min(rw,rh)*1)/5;
						final int	CenL		= rc.left+ScaleCtrlBorder;
						final int	CenR		= rc.right-ScaleCtrlBorder;
						final int	CenT		= rc.top+ScaleCtrlBorder;
						final int	CenB		= rc.bottom-ScaleCtrlBorder;
						boolean			ForRotate	= DragBeg.x >= CenL && DragBeg.x < CenR && DragBeg.y >= CenT && DragBeg.y < CenB;
						if (ForRotate)
						{	if (Up_UnityScrollDir != 0)
							{	mDoc.UnityCamMods[0] = Up_UnityCamModPrv[0] + DeltaX/RotateDist;
								mDoc.UnityCamMods[1] = Up_UnityCamModPrv[1] + DeltaY/RotateDist;
							}
						}else
						{	if (Up_UnityScrollDir != 0)
							{	DeltaY = Up_UnityScrollDir==1 ? -DeltaX : DeltaY;// Choose user-friendly mode(either use X or Y)
								// Zoom multiplies the saved value, e.g. DeltaY=125 with
								// ScaleDist=250 gives 1.5 times; in X mode the sign flips so that
								// dragging right zooms in the same sense as dragging up. The
								// result is clamped to at least 0.1.
								mDoc.UnityCamMods[2] = Up_UnityCamModPrv[2] * (1f+DeltaY/ScaleDist);
								if (mDoc.UnityCamMods[2] < 0.1f){ mDoc.UnityCamMods[2] = 0.1f;}
							}
						}
					}
				}else
				if (Cmd == Cmd_Uni)
				{	float DeltaX = DragEnd.x - DragBeg.x;
					float DeltaY = DragEnd.y - DragBeg.y;
					if (Up_GrpDragMode == -1)
					{	float DetectW = Math.min(ww,wh) * 0.02F;// 2% of the shorter side
						float AbsX	  = Math.abs(DeltaX);
						float AbsY	  = Math.abs(DeltaY);
						if (AbsX >= DetectW || AbsY >= DetectW)
						{	if (AbsX >= AbsY)
							{	Up_GrpDragMode = 0;
							}else
							{	Up_GrpDragMode = 1;
							}
						}
					}
					if (Up_GrpDragMode == 0)
					{	if (uiTimeScroll.Controlling == false)
						{	uiTimeScroll.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd);
						}
						uiTimeScroll.OnMove(DragBeg, DragEnd);
					}else
					if (Up_GrpDragMode == 1)
					{	if (uiValueScale.Controlling == false)
						{	uiValueScale.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd, new UiValueScale.Listener(){
							@Override
							public void OnScale(float Amount)
							{	mDoc.Cfg_Scl = Utils.ConstrainI(10, 180, Math.round(ADocx.ScaleValue(Prv_Cfg_Scl, Amount)));
							}});
						}
						uiValueScale.OnMove(DragBeg, DragEnd);
					}
				}else
				if (Cmd == Cmd_Hsc)
				{	uiTimeWindow.OnMove(DragBeg, DragEnd);
				}else
				if (Cmd == Cmd_Sel)
				{	if (AIdex.mRangeMode)
					{	uiRangePicker.OnMove(DragBeg, DragEnd);
					}else
					{	uiSelectPicker.OnMove(DragBeg, DragEnd);
					}
				}
			}
		}else
		{	Processed = super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		}
		return Processed;
	}

	private void Up_RenderPrepare()
	{	if (ADocx.IdexMode == false)
		{	Mon_Dev		Mon		= mActivity.mExecutor.Mon_FromIdd(IDD);
			mRec.Update(Mon, false, 0);
			mDoc.Update(mRec, false, 0);
		}
	}

	private void Up_RenderSenRect(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{	Rect		rc			= Up_SenRect;
		int			rw			= rc.width();
		int			rh			= rc.height();
		float		TextSize	= rh * 0.50F;
		float		OldMaxTextS	= ACtrlUtil.mButtonMaxTextSize;
		// Temporarily caps the shared button text size; it is restored below so other buttons are
		// unaffected.
		ACtrlUtil.mButtonMaxTextSize	= Math.min(TextSize, OldMaxTextS);// Limit the maximum text size
		// The axis button fills the middle third of the strip.
		int l = rc.left+(rw*1)/3, r = rc.left+(rw*2)/3;
		ACtrlUtil.CmdButton(c,p,UiRoot, this, Cmd_Axis, l,rc.top,r,rc.bottom, SenAxisNames[mDoc.AxisSel], Up_CtrlCmd == Cmd_Axis ? 1F:0F, Up_CtrlCmd == Cmd_Axis ? Utils.Lighten(Utils.Lighten(Color.RED)) : ACtrlUtil.ButtonFlatColor,ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor);
		ACtrlUtil.mButtonMaxTextSize		 = OldMaxTextS;	// Recover parameters
	}

	private void Up_RenderSelRect(Canvas c, Paint p)
	{	__rc2s[0]	= Up_UniRect;
		__Docs[0]	= mDoc;
		AFragDiagEmgTest.RenderRngRect(c, p, mWindow, Up_SenRect, __rc2s, __Docs, 1, mDoc.RefTs(), uiRangePicker, uiSelectPicker, 0,null, false);
	}

	private void Up_RenderHscRect(Canvas c, Paint p)
	{	Rect	rc			= Up_HscRect;
		int		rh			= rc.height();
		boolean	Ctrling		= Up_CtrlCmd == Cmd_Hsc;
		Utils.DrawRect(c,rc, Ctrling ? Color.RED : Color.LTGRAY,true,p);
		p.setTextSize(rh*0.8f);
		p.setColor(Ctrling ? Color.WHITE : Color.BLACK);
		// Arrow glyphs at both ends hint that the strip scrolls; the right one is anchored by its
		// right edge.
		Utils.DrawTextSingle(c,rc.left+rh*0.3f,rc.top+rh*0.5f, UAnc0H, "⇦", p);
		Utils.DrawTextSingle(c,rc.right-rh*0.3f,rc.top+rh*0.5f, UAnc1H, "⇨", p);// Align by right
	}

	private void Up_RenderTimRect(Canvas c, Paint p)
	{	Rect	rc			= Up_TimRect;
		int			rw		= rc.width();
		boolean		Focused	= Up_CtrlCmd == Cmd_Hsc || Up_CtrlCmd == Cmd_Uni;
		int			InfoColor	= Focused ? Color.RED : Up_TimeTextColor;
		// Three labels at the left margin, the centre and the right margin, e.g. rw=1000 gives
		// textsize 40, r1=80, r2=920 and x values 80, 500 and 920.
		float		textsize= rw/25f;
		float		textY	= rc.exactCenterY();
		float		r1		= 0f + 2*textsize;// Margin
		float		r2		= rw - 2*textsize;
		p.setTextSize(textsize);
		p.setColor(InfoColor);
		TS			RefTs	= mDoc.RefTs();
		for (int iText=0; iText<3; iText++)
		{	float x=r1+((r2-r1)*iText)/2f;
			// Each label shows the time under its own x position, converted by the same pixel
			// mapping the graph uses.
			float Seconds = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left+x, rc, false);
			String	Text	= String.format("%04.2fs", Seconds);
			Utils.DrawTextSingle(c,rc.left+x,textY, UAncHH, Text, p);
		}
	}

	void Up_RenderRaw(Canvas c, Paint p, boolean IsolateForEachAxis, boolean WithGridY)
	{	TS			RefTs	= mDoc.RefTs();
		Rect		rc			= Up_UniRect;
		int			rw			= rc.width();
		int			rh			= rc.height();
		Utils.DrawRect(c,rc,Color.LTGRAY,false,p);
		// Get vertex data
		Paint.Style			RStyle			= Paint.Style.STROKE;// No fill
		Paint.Style			OStyle			= p.getStyle();
		// Line width is 1% of the graph height, clamped to 1..3 px.
		float				RStrokeW		= Utils.ConstrainI(1,3, Math.round(rh*0.01f));// Line width
		float				OStrokeW		= p.getStrokeWidth();
		if (OStyle != RStyle){	p.setStyle(RStyle);}
		p.setStrokeWidth(RStrokeW);
		// For the three axis lines Cfg_Scl degrees reaches the top of the band from its middle
		// baseline; the increment line starts at the band bottom and also reaches the top at
		// Cfg_Scl.
		float				ValueRange1		= mDoc.Cfg_Scl;
		float				ValueRange2		= mDoc.Cfg_Scl*2;
		boolean				PoolIncValid	= mRec.PoolIncValid();
		int[]				XyzColors		= __Graph_Colors;
		XyzColors[0] = Color.rgb(0xdd,0x33,0x33);// RED
		XyzColors[1] = Color.rgb(0x33,0xbb,0x33);// GRE
		XyzColors[2] = Color.rgb(0x33,0x33,0xff);// BLU
		XyzColors[3] = Color.rgb(0xdd,0xdd,0x33);// Inc
		float[]				Ori				= __Graph_Ori;								// Orientation XYZ
		float[]				OriArray		= __Graph_Ori_Array;
		float				AddX			= rc.left;
		boolean				BaseLineDrawed	= false;
		int					iIndex;
		float				Val;
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rc);
		// Holding the data lock keeps the data range and the samples read below consistent for the
		// whole frame.
		synchronized (mRec.DataLock)
		{	int				DataRange		= mRec.GetSafeDataRange();
			int				IncDataRange	= mRec.PoolIncSync;
			boolean			GotArray		= false;
			// A fourth pass draws the PoolInc line only when the record reports it valid.
			final int	NumDraws		= PoolIncValid ? 4 : 3;
			for (int A=0; A<NumDraws; A++)	// Including a raw line if rec suports
			{	final int	XyzAxis		= (A==3) ? 3 : (A+2)%3;
				int			GrpColor	= XyzColors[XyzAxis];
				if (mIsTestFrag==false || mDoc.AxisSel == 4 || XyzAxis == mDoc.AxisSel)
				{	int			t,b;
					if (IsolateForEachAxis)
					{	t		= rc.top    +(XyzAxis+0)*rh/NumDraws;
						b		= rc.top    +(XyzAxis+1)*rh/NumDraws;
					}else
					{	t		= rc.top;
						b		= rc.bottom;
					}
					float	IncWavH		= (b-t-1);
					float	IncAddY		= t + IncWavH;
					if (A < 3)
					{	float 		WavH 		= IncWavH * 0.5F;
						float 		AddY 		= t + WavH;
						if (IsolateForEachAxis || BaseLineDrawed == false)
						{	BaseLineDrawed	= true;
							p.setColor(Color.LTGRAY);
							c.drawLine(rc.left,AddY,rc.right-1,AddY,p);// Draw zero or baseline
						}
						boolean		FirstVertex	= true;
						float		x1 = 0,y1 = 0,x2 = 0,y2 = 0;
						p.setColor(GrpColor);
						for (int iVert = 0; iVert <= NumVertexSamples; iVert++)
						{	float	fIndex		=  UiProcessor.PixelsToData(RefTs, mRec, rc.left+(rw*iVert)/NumVertexSamples, rc, false);
							// Vertices left of the data are skipped; the first vertex past the
							// last valid index ends the line.
							if (fIndex<0){continue;}
							if (fIndex >(DataRange-1)){break;}
							// Samples are read only during the first axis pass that runs; later
							// passes reuse OriArray.
							if (GotArray == false)
							{	mRec.GetSafeDataAt(fIndex, Ori, 2);
								System.arraycopy(Ori,0, OriArray,iVert*3,3);
							}
							// Radians times 57.29578 gives degrees.
							Val	    = OriArray[iVert*3+A] * 57.29578F;
							x1		= x2;
							y1		= y2;
							// Using rw-1 puts the last vertex on the last pixel inside the clip.
							x2      = AddX   + ((rw-1)*iVert)/NumVertexSamples;// For the last pixel
							y2      = AddY   + (-Val*WavH/ValueRange1);
							if (FirstVertex){FirstVertex = false;}else{c.drawLine(x1, y1, x2, y2, p);}
						}
						GotArray = true;
					}else
					{	boolean		FirstVertex	= true;
						float		x1 = 0,y1 = 0,x2 = 0,y2 = 0;
						p.setColor(GrpColor);
						for (int iVert = 0; iVert <= NumVertexSamples; iVert++)
						{	float	fIndex		=  UiProcessor.PixelsToData(RefTs, mRec, rc.left+(rw*iVert)/NumVertexSamples, rc, false);
							if (fIndex<0){continue;}
							if (fIndex >(IncDataRange-1)){break;}
							iIndex	= (int)fIndex;
							float v1= mRec.PoolInc[iIndex+0];
							float v2= mRec.PoolInc[iIndex+1];
							// Linear interpolation between neighbours: fIndex 2.25 with v1=0.1 and
							// v2=0.2 gives 0.125 rad, about 7.16 degrees.
							Val    	= (v1 + (v2-v1)*(fIndex-iIndex)) * 57.29578F;
							x1		= x2;
							y1		= y2;
							x2      = AddX   + ((rw-1)*iVert)/NumVertexSamples;// For the last pixel
							y2      = IncAddY+ (-Val*IncWavH/ValueRange1);
							if (FirstVertex){FirstVertex = false;}else{c.drawLine(x1, y1, x2, y2, p);}
						}
					}
				}
			}
		}
		if (OStyle != RStyle){	p.setStyle(OStyle);}
		p.setStrokeWidth(OStrokeW);
		// Restore the clip
		c.restore();
		// The low 11 bits of the clock give 0..2047 ms, so the DPS text and the grid labels
		// alternate roughly every 1.02 s.
		int		PhaseMs = (int)(System.currentTimeMillis() & 0x7FF);
		if (PhaseMs < 1024)									// ~=50%
		{	float	TextSize	= Math.min(rh * 0.25F,rw/25f);
			p.setTextSize(TextSize);
			p.setColor(Up_RawGridTextColor);
			// Text is re-formatted only when Check returns false for the current value.
			if (uRecentDps.Check(mRecentDps) == false)
			{	uRecentDps.Text(String.format("%.1f DPS", mRecentDps));
			}
			Utils.DrawTextSingle(c,rc.right-rw*0.02f,rc.top+rh*0.75f, UAnc1H, uRecentDps.Text(), p);// Align by right
		}else
		if (WithGridY)
		{	final int					NumRects		= (IsolateForEachAxis ? (PoolIncValid ? 4 : 3) : 1);
			for (int A=0; A<NumRects; A++)
			{	int					XyzAxis;
				if (IsolateForEachAxis)
				{	XyzAxis = (A==3) ? 3 : (A + 2) % 3;
				}else
				{	XyzAxis = A;
				}
				final int	t		= rc.top    +(XyzAxis+0)*rh/NumRects;
				final int	b		= rc.top    +(XyzAxis+1)*rh/NumRects;
				float		TextSize= Math.min((b-t)*0.25F,rw/25f);
				// Even axes put their labels on the left, odd axes on the right.
				float		TextX	= (XyzAxis&1) == 0 ? rc.left+4*TextSize : rc.right-4*TextSize;
				p.setTextSize(TextSize);
				p.setColor(Up_RawGridTextColor);
				int			NumTexts= uGraphUnitDegree.length;
				for (int iText=0; iText<NumTexts; iText++)
				{	if (IsolateForEachAxis)
					{	float		UnitValue;
						if (A < 3)
						{	UnitValue = 0.5f*ValueRange2 - iText*ValueRange2/(NumTexts-1);
						}else
						{	UnitValue = ValueRange1 - iText*ValueRange1/(NumTexts-1);
						}
						if (uGraphUnitDegree[iText].Check(UnitValue) == false)
						{	uGraphUnitDegree[iText].Text(String.format("%.1f˚", UnitValue));
						}
					}else
					{	if (uGraphUnitDegree[iText].Check(ValueRange1) == false)
						{	float		Value1 = 0.5f*ValueRange2 - iText*ValueRange2/(NumTexts-1);
							float		Value2 = ValueRange1 - iText*ValueRange1/(NumTexts-1);
							uGraphUnitDegree[iText].Text(String.format("%.1f(%.1f)˚", Value1, Value2));
						}
					}
					// The five labels are spread evenly from the top of the band to its last row.
					float		TextY	= t + ((b-t-1)*iText)/(NumTexts-1);
					Utils.DrawTextSingle(c,TextX,TextY, UAncHH, uGraphUnitDegree[iText].Text(), p);
				}
			}
		}
	}
}
