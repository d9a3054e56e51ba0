/*
 * Draws a diagnostic panel for an exercise document: a header with two threshold indicators and a
 * button showing the current angle, and a body with an angle scale, a fill gauge and a small dial
 * for one orientation angle. OnDraw recomputes every rectangle from the control's outer rect,
 * registers touch regions with UiRoot only if they are missing, then calls render helpers that
 * read those shared rect fields. OnCmdDragEvent stores the active command in mDoc.mDragCmd, which
 * the renderers use for highlighting. It snapshots state on Down, restores it on Cancel and
 * switches Unity mode on Up. In Unity mode the panel is not drawn, and drags change the three
 * UnityCamMods values that OnUnityUpdate hands to MonUnityProc.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagMonExer extends AFragDiag
{
	//------------------------------------------------------------

	MonRecx mRec;
	MonExer mDoc;

	static final int Cmd_UpMod = 10230000;
	static final int Cmd_UpGrp = 10230001;
	static final int Cmd_UpAxis = 10230002;
	static final int Cmd_UpUnity = 10230003;

	AFragDiagMonExer(MainActivity Activity,ARecx _Rec,ADocx _Doc) { super(Activity,10230000); mRec=(MonRecx)_Rec; mDoc=(MonExer)_Doc; }

	/**
	 * True only when the root is an AViewIdex whose mUnityFragDiag is this fragment; OnDraw and
	 * OnCmdDragEvent call it first so each pass uses the current mode.
	 */
	boolean CheckNowInUnityMode() { ACtrl Root=Ctrl_GetRoot(); mNowInUnityMode=(Root instanceof AViewIdex)&&(((AViewIdex)Root).mUnityFragDiag==this); return(mNowInUnityMode); }

	@Override void OnUnityUpdate()
		{
		super.OnUnityUpdate();

		// Index 0 and 1 are changed by rotation drags and index 2 by scaling drags.
		mUnityProc.OnUnityUpdate(mActivity,mRec,mDoc.UnityCamMods[0],mDoc.UnityCamMods[1],mDoc.UnityCamMods[2]);
		}

	private final MonUnityProc mUnityProc=new MonUnityProc();

	//------------------------------------------------------------ Init/Exit

	@Override void OnCreate(boolean FirstCreate)
		{
		super.OnCreate(FirstCreate);

		// Redraw
		mDocTxt.Invalidate(); // first time

		}

	//------------------------------------------------------------ UI

	@Override boolean OnCommand(Object Ctrl,int CtrlId)
		{
		// Commands from other controls go to the base class.
		if(Ctrl!=this) { return(super.OnCommand(Ctrl,CtrlId)); }

		switch(CtrlId)
			{
			case Cmd_UpUnity:
				{
				// none
				return(true);
				} // break

			// Cycles the shown axis 0, 1, 2, then back to 0.
			case Cmd_UpAxis: { mDoc.Cfg_Axis=(mDoc.Cfg_Axis+1)%AxisNames.length; } return(true);

			}
		// Other ids from this control, Cmd_UpMod and Cmd_UpGrp included, count as handled; their
		// mode switching happens on drag Up.
		return(true);
		}

	//------------------------------------------------------------ Render

	private final Rect UpRect=new Rect();
	private final Rect UpUnityRect=new Rect();
	private final Rect UpHeadRect=new Rect(),UpBodyRect=new Rect();
	private final Rect UpHeadStrRect=new Rect(),UpHeadRlxRect=new Rect(),UpHeadNowRect=new Rect();
	private final Rect UpBodyModRect=new Rect(),UpBodyUniRect=new Rect(),UpBodyGrpRect=new Rect();
	private boolean mNowInUnityMode;

	@Override void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
		{
		// Nothing at all is drawn while AIdex.mSaving is set.
		if(AIdex.mSaving) { return; }

		CheckNowInUnityMode();

		Rect rc=mCtrlRectOut;

		// back
		if(mDoc.Logging && (mDoc.mMilOk!=0))
			{
			// Red lightened three times fills the background while logging with a nonzero mMilOk.
			int BackColor=0xFFFF0000;
			BackColor=Utils.Lighten(BackColor);
			BackColor=Utils.Lighten(BackColor);
			BackColor=Utils.Lighten(BackColor);
			Utils.DrawRect(c,rc,BackColor,true,p);
			}

		// margin
		UpRect.set(rc);

		// gap
		int UpGapH=GetGeneralMargin();

		// unity controller
		{
		UpUnityRect.set(rc);
		// The Unity region covers the whole control inset by the margin. The FindFast check stops
		// a duplicate region being added on every frame.
		UpUnityRect.inset(UpGapH,UpGapH);
		if(mNowInUnityMode)
			{
			if(UiRoot.FindFast(this,Cmd_UpUnity)==null)
				{ UiRoot.Add(new RectF(UpUnityRect),this,Cmd_UpUnity); }
			}
		}

		// rects
		int rw,rh;
		int w1;

		UpHeadRect.set(UpRect);
		UpHeadRect.top+=UpGapH; // gap
		// The header takes 15% of the control height below a gap; a height of 400 gives 60.
		UpHeadRect.bottom=UpHeadRect.top+Math.round(UpRect.height()*0.15f);

		UpBodyRect.set(UpRect);
		UpBodyRect.top=UpHeadRect.bottom+UpGapH; // gap
		UpBodyRect.bottom-=UpGapH; // gap

		rw=UpHeadRect.width();
		rh=UpHeadRect.height();
		// Places each square indicator so its centre sits 15% of the header width in from its
		// edge: rw=600 and rh=60 give w1=90-30=60, a square from 60 to 120 centred at 90.
		w1=Math.round(rw*0.15f-rh*0.5f);

		UpHeadStrRect.set(UpHeadRect);
		UpHeadStrRect.left+=w1;
		UpHeadStrRect.right=UpHeadStrRect.left+rh;

		UpHeadRlxRect.set(UpHeadRect);
		UpHeadRlxRect.right-=w1;
		UpHeadRlxRect.left=UpHeadRlxRect.right-rh;

		// The now button starts past the indicator plus a gap of 2.5%: 60+60+15=135 in from each
		// side.
		w1+=rh;
		w1+=Math.round(rw*0.025f); // gap
		UpHeadNowRect.set(UpHeadRect);
		UpHeadNowRect.left+=w1;
		UpHeadNowRect.right-=w1;

		rw=UpBodyRect.width();
		// The scale area loses 15% on each side, which leaves the left margin for the grid labels.
		w1=Math.round(rw*0.15f);
		UpBodyUniRect.set(UpBodyRect);
		UpBodyUniRect.left+=w1;
		UpBodyUniRect.right-=w1;
		rh=UpBodyUniRect.height();
		UpBodyModRect.set(UpBodyUniRect);
		// The dial is a square as tall as the body, flush with the right edge of the scale area.
		UpBodyModRect.left=UpBodyModRect.right-rh;

		// unity switch
		if(!mNowInUnityMode)
			{
			if(UiRoot.FindFast(this,Cmd_UpMod)==null)
				{ UiRoot.Add(new RectF(UpBodyModRect),this,Cmd_UpMod); }
			}

		// unity grid
		w1=UpBodyModRect.left-UpBodyUniRect.left;
		UpBodyGrpRect.set(UpBodyUniRect);
		UpBodyGrpRect.left+=Math.round(w1*0.5f);
		UpBodyGrpRect.right=UpBodyModRect.left-Math.round(w1*0.10f);

		if(!mNowInUnityMode)
			{
			if(UiRoot.FindFast(this,Cmd_UpGrp)==null)
				{ UiRoot.Add(new RectF(UpBodyGrpRect),this,Cmd_UpGrp); }
			}

		// if unity
		if(!mNowInUnityMode)
			{
			// draw
		 	Up_RenderHeadStr(c,p);
			Up_RenderHeadRlx(c,p);
			Up_RenderHeadNow(c,p,UiRoot,UiDown);

			Up_RenderBodyGrp(c,p);
			Up_RenderBodyUni(c,p);
			Up_RenderBodyMod(c,p);
			}
		}

	private void Up_RenderHeadStr(Canvas c,Paint p)
		{
		Rect rc=UpHeadStrRect;

		int FillColor=0xFFCCCCCC;
		if(mDoc.Cfg_AboveEnb)
			{
			FillColor=0xFFFF0000;
			// Red when enabled. It is lightened when mExStep is not 1; at step 1 it alternates
			// every 250 ms, with a 500 ms period.
			if(mDoc.mExStep!=1) { FillColor=Utils.Lighten(FillColor); } // stop
			else
				{
				if((System.currentTimeMillis()%500)<250)
					{ FillColor=Utils.Lighten(FillColor); } // if exercising
				}
			}
		Utils.DrawRect(c,rc,FillColor,true,p); // active filled

		// text
		p.setTextSize(rc.height()*0.50f);
		p.setColor(0xFFFFFFFF);
		Utils.DrawTextSingle(c,rc.exactCenterX(),rc.exactCenterY(),Gravity.CENTER,"A",p);
		}

	private void Up_RenderHeadRlx(Canvas c,Paint p)
		{
		Rect rc=UpHeadRlxRect;

		int FillColor=0xFFCCCCCC;
		if(mDoc.Cfg_BelowEnb)
			{
			FillColor=0xFF0000FF;
			// Same blinking rule as the A indicator, in blue for the below threshold.
			if(mDoc.mExStep!=1) { FillColor=Utils.Lighten(FillColor); } // stop
			else
				{
				if((System.currentTimeMillis()%500)<250)
					{ FillColor=Utils.Lighten(FillColor); } // if exercising
				}
			}
		Utils.DrawRect(c,rc,FillColor,true,p); // active filled

		// text
		p.setTextSize(rc.height()*0.50f);
		p.setColor(0xFFFFFFFF);
		Utils.DrawTextSingle(c,rc.exactCenterX(),rc.exactCenterY(),Gravity.CENTER,"B",p);
		}

	private final MonExer mDocPrv=new MonExer(null,0);
	private final MonExer mDocTxt=new MonExer(null,0);
	private void Up_RenderHeadNow(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
		{
		// Highlights the button while the axis command is being dragged.
		boolean Ctrling=(mDoc.mDragCmd==Cmd_UpAxis);
		Rect rc=UpHeadNowRect;

		// Rebuilds the label only when the value or axis differs from the copy in mDocTxt; axis 1
		// with value 12.34 gives "  Y : 12.3˚".
		if((mDocTxt.Now_Val!=mDoc.Now_Val)
			||(mDocTxt.Cfg_Axis!=mDoc.Cfg_Axis))
			{
			mDocTxt.Now_Val=mDoc.Now_Val;
			mDocTxt.Cfg_Axis=mDoc.Cfg_Axis;
			Now_ValStr="  "+String.format("%s : %.1f",AxisNames[mDocTxt.Cfg_Axis],mDocTxt.Now_Val)+"˚";
			}

		float MaxTextS=rc.height()*0.50f;
		float OldMaxTextS=ACtrlUtil.mButtonMaxTextSize;
		// Caps the shared button text size at half the rect height; the old limit is restored
		// after drawing so other buttons keep it.
		ACtrlUtil.mButtonMaxTextSize=Math.min(MaxTextS,OldMaxTextS);

		ACtrlUtil.CmdButton(c,p,UiRoot,this,Cmd_UpAxis,rc.left,rc.top,rc.right,rc.bottom,
			Now_ValStr,(Ctrling?1.0f:0.0f),
			Ctrling?Utils.Lighten(Utils.Lighten(0xFFFF0000)):ACtrlUtil.ButtonFlatColor,
			ACtrlUtil.ButtonShadowColor,
			ACtrlUtil.ButtonTextColor);

		ACtrlUtil.mButtonMaxTextSize=OldMaxTextS;
		}

	private static final String[] AxisNames=new String[]{"X","Y","Z"};
	private String Now_ValStr="";

	/**
	 * Top to bottom, matching the gauge mapping where the top is +180 and the bottom -180.
	 */
	private final String[] StrGridAngles=new String[]{"+180˚","+90˚","0˚","-90˚","-180˚",};

	private void Up_RenderBodyUni(Canvas c,Paint p)
		{
		Rect rc=UpBodyUniRect;
		Rect rc2=UpBodyGrpRect;

		int OvrW=rc2.left-rc.left;
		// The tick area spans half the gap up to the gauge. The |1 makes the width odd and r--
		// makes r inclusive, so OvrW=100 gives r=l+50 and a centre line at l+25.
		int l=rc.left,r=l+(OvrW/2|1); // left

		int TextSpaceW=(rc.left-UpBodyRect.left);

		float TextX=(UpBodyRect.left+rc.left)*0.50f;

		// for text
		p.setTextSize(Math.min(TextSpaceW/3.0f,rc.height()/15.0f));
		p.setColor(mDoc.mDragCmd==Cmd_UpGrp ? 0xFFFF0000 : 0xFF444444); // highlight while dragging

		r--;

		// grid - line
		c.drawLine((l+r)/2,rc.top,(l+r)/2,rc.bottom-1,p);

		// grid - line
		int NumGrids=StrGridAngles.length;
		for(int Grid=0;Grid<NumGrids;Grid++)
			{
			// Five lines evenly from top to bottom-1 inclusive; with a height of 401 they fall at
			// offsets 0, 100, 200, 300 and 400.
			int y=rc.top+((rc.bottom-1-rc.top)*Grid/(NumGrids-1));
			c.drawLine(l,y,r,y,p);
			Utils.DrawTextSingle(c,TextX,y,Gravity.CENTER,StrGridAngles[Grid],p);
			} // Grid
		}

	private void Up_RenderBodyGrp(Canvas c,Paint p)
		{
		Rect rc=UpBodyGrpRect;
		int LineL=UpBodyUniRect.left;
		int LineR=UpBodyModRect.left;

		// border

		int BackColor=0xFF0000FF;
		BackColor=Utils.Lighten(BackColor);
		BackColor=Utils.Lighten(BackColor);
		Utils.DrawRect(c,rc,BackColor,true,p); // border

		// waterlevel

		int y=Math.round(rc.height()*(mDoc.Now_Val+180)/360);
		y=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
		Utils.DrawRect(c,rc.left,y,rc.right,rc.bottom,Utils.Lighten(0xFFFF0000),true,p); // border

		// border

		Utils.DrawRect(c,rc,0xFF0000FF,false,p); // border

		// band

		int Thk=Math.max(3,Math.round(rc.height()*0.010f)|1);
		int ThkHalf=(Thk/2);

		// Shown when enabled or while AFragInfoMonExer drags this value. It spans from the scale's
		// left edge to the dial, across ticks and gauge.
		if(mDoc.Cfg_AboveEnb||(mDoc.mDragCmd==AFragInfoMonExer.Cmd_LoAboveVal))
			{
			y=Math.round(rc.height()*(mDoc.Cfg_AboveVal+180)/360);
			y=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
			Utils.DrawRect(c,LineL,y-ThkHalf,LineR,(y+ThkHalf)+1,0xFFFF0000,true,p);
			}

		if(mDoc.Cfg_BelowEnb||(mDoc.mDragCmd==AFragInfoMonExer.Cmd_LoBelowVal))
			{
			y=Math.round(rc.height()*(mDoc.Cfg_BelowVal+180)/360);
			y=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
			Utils.DrawRect(c,LineL,y-ThkHalf,LineR,(y+ThkHalf)+1,0xFF0000FF,true,p);
			}
		}

	private void Up_RenderBodyMod(Canvas c,Paint p)
		{
		Rect rc=UpBodyModRect;
		int rw=rc.width();
		int rh=rc.height();

		// back
		Utils.DrawRect(c,rc,0xFFCCCCCC,true,p);

		// dimension
		int MidX=rc.centerX();
		int MidY=rc.centerY();
		int Radius=Math.round(rw*0.45f);

		// for vector (screen)
		int OriAxis=(mDoc.Cfg_Axis+1)%3; // 0,1,2 -> 1,2,0
		float a=mDoc.Angles[OriAxis];
		float x=(MidX+(Radius*(float)Math.sin(a)));
		float y=(MidY-(Radius*(float)Math.cos(a)));

		// horz
		p.setColor(0xFF888888);
		c.drawLine(rc.left,MidY,(rc.right-1),MidY,p);

		// vert
		c.drawLine(MidX,rc.top,MidX,(rc.bottom-1),p);

		// draw axis
		p.setColor(0xFFFFFFFF);
		// Stroke width is saved and restored because the Paint is shared by all renderers.
		float OStrokeW=p.getStrokeWidth();
		p.setStrokeWidth(rh*0.050f);
		int OFlags=p.getFlags();
		if((OFlags&0)!=0) { p.setFlags(OFlags|0); }

		c.drawLine(MidX,MidY,x,y,p);

		if((OFlags&0)!=0) { p.setFlags(OFlags); }
		p.setStrokeWidth(OStrokeW);

		}

	//------------------------------------------------------------ Value

	private boolean mDragMoving,mDragHorz;

	/**
	 * Stays 0 until a Unity drag passes the threshold, then 1 for horizontal or 2 for vertical; an
	 * Up while still 0 counts as a tap.
	 */
	private int Up_UnityScrollDir=0;
	/**
	 * UnityCamMods as they were at Down: the base for Move deltas and the values restored on
	 * Cancel.
	 */
	private final float[] Up_UnityCamModPrv=new float[3];

	@Override boolean OnCmdDragEvent(CmdDragEvent Evt,ACtrl Ctrl,int Cmd,Point DragBeg,Point DragEnd)
		{
		if(Ctrl!=this) { return(super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd)); }
		CheckNowInUnityMode();

		// Set before handling so renderers can highlight the dragged command; reset to -1 on Up or
		// Cancel.
		mDoc.mDragCmd=Cmd;

		// Down snapshots the state for the current mode so that Cancel can roll it back.
		if(Evt==CmdDragEvent.Down)
			{
			// remember old
			if(mNowInUnityMode)
				{
				Up_UnityScrollDir=0;
				System.arraycopy(mDoc.UnityCamMods,0,Up_UnityCamModPrv,0,3);
				}
			else
				{
				// new previous relvalue
				mDocPrv.From(mDoc);
				mDragMoving=false;
				}
			}
		else if((Evt==CmdDragEvent.Up)||(Evt==CmdDragEvent.Cancel))
			{
			mDoc.mDragCmd=-1;

			if(Evt==CmdDragEvent.Cancel)
				{
				if(mNowInUnityMode)
					{
					System.arraycopy(Up_UnityCamModPrv,0,mDoc.UnityCamMods,0,3);
					}
				else
					{
					mDoc.From(mDocPrv);
					}
				}
			else
				{
				// Needs mUPlayer_HasPermission. A tap on the Unity region leaves Unity mode; a tap
				// on the gauge or dial that never moved enters it.
				if(AViewIdex.mUPlayer_HasPermission)
					{
					if((Cmd==Cmd_UpUnity)||(Cmd==Cmd_UpGrp)||(Cmd==Cmd_UpMod))
						{
						ACtrl Root=Ctrl_GetRoot();
						if(Root instanceof AViewIdex)
							{
							AViewIdex mView=(AViewIdex)Root;

							if(mNowInUnityMode)
								{
								if(Up_UnityScrollDir==0)
									{
									mView.mUnityFragDiag=null;
									Ctrl_InvalidateCommands();
									}
								}
							else
								{
								if(!mDragMoving)
									{
									mView.mUnityFragDiag=this;
									Ctrl_InvalidateCommands();
									}
								}
							}
						}
					}
				}
			}
		else if(Evt==CmdDragEvent.Move)
			{
			if(mNowInUnityMode)
				{
				if(Cmd==Cmd_UpUnity)
					{
					final float CheckDist=10*mWindow.mUiScale;
					final float RotateDist=2*mWindow.mUiScale;
					final float ScaleDist=250*mWindow.mUiScale;

					float DeltaX=(DragEnd.x-DragBeg.x);
					float DeltaY=(DragEnd.y-DragBeg.y);

					if(Up_UnityScrollDir==0)
						{
						if(Math.abs(DeltaX)>=CheckDist) { Up_UnityScrollDir=1; } // horz
						// Checked after horizontal, so vertical wins when both pass on the same
						// event.
						if(Math.abs(DeltaY)>=CheckDist) { Up_UnityScrollDir=2; } // vert
						}

					// drags starting in the centre rotate, drags near the border scale
					Rect rc=UpUnityRect;
					int rw=rc.width();
					int rh=rc.height();
					// The border zone is a fifth of the smaller side, so 500x300 gives 60; only
					// drags starting inside it rotate.
					int ScaleCtrlBorder=(Math.min(rw,rh)*1/5);
					int CenL=(rc.left+ScaleCtrlBorder),CenR=(rc.right-ScaleCtrlBorder);
					int CenT=(rc.top+ScaleCtrlBorder),CenB=(rc.bottom-ScaleCtrlBorder);
					boolean ForRotate=(DragBeg.x>=CenL)&&(DragBeg.x<CenR)&&(DragBeg.y>=CenT)&&(DragBeg.y<CenB);

					// do current
					if(ForRotate)
						{
						// rotation
						if(Up_UnityScrollDir!=0)
							{
							// Computed from the snapshot, so Move events do not pile up: 20 px at
							// scale 1 adds 10.
							mDoc.UnityCamMods[0]=Up_UnityCamModPrv[0]+(DeltaX/RotateDist);
							mDoc.UnityCamMods[1]=Up_UnityCamModPrv[1]+(DeltaY/RotateDist);
							}
						}
					else
						{
						// scaling
						if(Up_UnityScrollDir!=0)
							{
							float f=((Up_UnityScrollDir==1)?-DeltaX:DeltaY);
							// A drag of 125 px at scale 1 multiplies the value by 1.5, and the
							// floor of 0.10 keeps it positive.
							mDoc.UnityCamMods[2]=Up_UnityCamModPrv[2]*(1.0f+f/ScaleDist);
							if(mDoc.UnityCamMods[2]<0.10f) { mDoc.UnityCamMods[2]=0.10f; }
							}
						}
					}
				}
			else
				{
				int DeltaX=(DragEnd.x-DragBeg.x);
				int DeltaY=(DragEnd.y-DragBeg.y);

				if(!mDragMoving)
					{
					float AbsX=Math.abs(DeltaX),AbsY=Math.abs(DeltaY);
					float Allow=10*mWindow.mUiScale;

					if(AbsX>=AbsY)
						{
						if(AbsX>=Allow)
							{
							mDragMoving=true;
							mDragHorz=true;
							}
						}
					else
						{
						if(AbsY>=Allow)
							{
							mDragMoving=true;
							mDragHorz=false;
							}
						}

					// The direction locks once the larger delta reaches 10*scale, and mDragHorz
					// records it; a moved drag then blocks the Unity switch on Up.
					if(!mDragMoving) { return(false); } // ignore tiny move;
					}
				}
			}
		return(false);
		}

	//------------------------------------------------------------
	}
