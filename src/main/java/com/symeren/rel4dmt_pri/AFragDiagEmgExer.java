/*
 * Draws an EMG exercise view with a header and a body. The header has two indicator boxes tied to
 * the above/below thresholds and a label showing the newest value. The body has a vertical bar of
 * that value against Cfg_Scl, with threshold lines and scale ticks on both sides. OnDraw
 * recomputes every layout rectangle before the render methods read them. A drag on the bar area
 * rescales Cfg_SclPre and Cfg_Scl relative to a snapshot taken on Down, and Cancel restores that
 * snapshot. mDocTxt caches the values last formatted so label strings are rebuilt only when those
 * values change.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagEmgExer extends AFragDiag
{
	/**
	 * Cmd_UpGrp serves as both this control's id and the command of the bar hit region. The two
	 * flags hold the drag axis lock.
	 */
	static final int Cmd_UpGrp=20230000; private boolean mDragHorz,mDragMoving;
	
	private final Rect UpRect=new Rect();
	private final Rect UpHeadRect=new Rect(),UpBodyRect=new Rect();
	
	private final Rect UpHeadStrRect=new Rect(),UpHeadRlxRect=new Rect(),UpHeadNowRect=new Rect();
	private final Rect UpBodyUniRect=new Rect(),UpBodyGrpRect=new Rect();
	
	EmgRecx mRec; EmgExer mDoc;
	/**
	 * Snapshot of mDoc taken at drag start.
	 */
	private final EmgExer mDocPrv=new EmgExer(null,0);
	/**
	 * Holds the values last turned into strings.
	 */
	private final EmgExer mDocTxt=new EmgExer(null,0);
	/**
	 * True rounds the scale to an even number; false snaps it to a 1-2-5 series.
	 */
	private boolean mRmsScaleFree=true;
	
	private String
		Now_ValStr="",
		Cfg_SclStr1="",Cfg_SclStr2="",Cfg_SclStr3="";
	
	AFragDiagEmgExer(MainActivity Activity,ARecx _Rec,ADocx _Doc) {super(Activity,Cmd_UpGrp);mRec=(EmgRecx)_Rec;mDoc=(EmgExer)_Doc;}
	
	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		
		// Forces the label strings to be rebuilt after creation.
		mDocTxt.Invalidate();
	}
	
	@Override boolean OnCommand(Object Ctrl,int CtrlId)
	{
		if(super.OnCommand(Ctrl,CtrlId))
		{
			return true;
		}
		
		return false;
	}
	
	@Override void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
	{
		if(AIdex.mSaving) {return;}
		
		final MyExecutor mExecutor=mActivity.mExecutor;
		final Emg_Dev Emg;
		
		Emg=mExecutor.Emg_FromIdd(IDD);
		
		Rect rc=mCtrlRectOut;
		
		int rw,rh;
		int w1;
		
		// Tints the whole background light red while logging with a non-zero mNumOk.
		if(mDoc.Logging && mDoc.mNumOk!=0)
		{
			int Color=-0x010000;
			Color=Utils.Lighten(Color);
			Color=Utils.Lighten(Color);
			Color=Utils.Lighten(Color);
			
			Utils.DrawRect(c,rc,Color,true,p);
		}

		// The header takes 15% of the height below a margin gap, and the body fills the rest minus
		// the margins.
		int UpGapH=GetGeneralMargin();
		
		UpRect.set(rc);
		
		UpHeadRect.set(UpRect);
		UpHeadRect.top+=UpGapH;
		UpHeadRect.bottom=UpHeadRect.top+Math.round(UpRect.height()*0.15f);
		
		UpBodyRect.set(UpRect);
		UpBodyRect.top=UpHeadRect.bottom+UpGapH;
		UpBodyRect.bottom-=UpGapH;
		
		rw=UpHeadRect.width();rh=UpHeadRect.height();
		
		// Centres a square box of side rh at 17.5% from each edge, for example rw=400 and rh=40
		// give w1=50, a box at 50..90, centred at 70.
		w1=Math.round(rw*0.175f-rh*0.5f);
		
		UpHeadStrRect.set(UpHeadRect);
		UpHeadStrRect.left+=w1;
		UpHeadStrRect.right=UpHeadStrRect.left+rh;
		
		UpHeadRlxRect.set(UpHeadRect);
		UpHeadRlxRect.right-=w1;
		UpHeadRlxRect.left=UpHeadRlxRect.right-rh;
		
		// The value label keeps the middle 35% of the header.
		w1=Math.round(UpHeadRect.width()*0.325f);
		
		UpHeadNowRect.set(UpHeadRect);
		UpHeadNowRect.left+=w1;
		UpHeadNowRect.right-=w1;
		
		// The tick area is the middle half of the body, and the bar spans the same columns as the
		// value label. The ticks fall in the gaps between the two.
		w1=Math.round(UpBodyRect.width()*0.25f);
		
		UpBodyUniRect.set(UpBodyRect);
		UpBodyUniRect.left +=w1;
		UpBodyUniRect.right-=w1;
		
		UpBodyGrpRect.set(UpBodyRect);
		UpBodyGrpRect.left=UpHeadNowRect.left;
		UpBodyGrpRect.right=UpHeadNowRect.right;
		
		// Registers the bar hit region only once.
		if(UiRoot.FindFast(this,Cmd_UpGrp)==null)
		{UiRoot.Add(new RectF(UpBodyGrpRect),this,Cmd_UpGrp);}
		
		Up_RenderHeadStr(c,p,Emg);
		Up_RenderHeadRlx(c,p,Emg);
		
		Up_RenderHeadNow(c,p,Emg);
		Up_RenderBodyGrp(c,p,Emg);
		
		Up_RenderBodyUni(c,p,Emg);
	}
	
	private void Up_RenderHeadStr(Canvas c,Paint p,Emg_Dev Emg)
	{
		Rect rc=UpHeadStrRect;
		int  FillColor=0xFF_CCCCCC;
		
		if(mDoc.Cfg_AboveEnb)
		{
			FillColor=0xFF_FF0000;
			
			// While mExStep is 1 the box flashes, lightened for 250 ms of every 500. Otherwise it
			// stays lightened.
			if(mDoc.mExStep!=1)
			{FillColor=Utils.Lighten(FillColor);}
			else if(System.currentTimeMillis()%500<250)
			{FillColor=Utils.Lighten(FillColor);}
		}
		
		Utils.DrawRect(c,rc,FillColor,true,p);
		
		p.setTextSize(rc.height()*0.50f);
		p.setColor(0xFF_FFFFFF);
		Utils.DrawTextSingle(c,rc.exactCenterX(),rc.exactCenterY(),Gravity.CENTER,"A",p);
	}
	
	private void Up_RenderHeadRlx(Canvas c,Paint p,Emg_Dev Emg)
	{
		Rect rc=UpHeadRlxRect;
		int  FillColor=0xFF_CCCCCC;
		
		if(mDoc.Cfg_BelowEnb)
		{
			FillColor=0xFF_0000FF;
			
			if(mDoc.mExStep!=1)
			{FillColor=Utils.Lighten(FillColor);}
			else if(System.currentTimeMillis()%500<250)
			{FillColor=Utils.Lighten(FillColor);}
		}
		
		Utils.DrawRect(c,rc,FillColor,true,p);
		
		p.setTextSize(rc.height()*0.50f);
		p.setColor(0xFF_FFFFFF);
		Utils.DrawTextSingle(c,rc.exactCenterX(),rc.exactCenterY(),Gravity.CENTER,"B",p);
	}
	
	private void Up_RenderHeadNow(Canvas c,Paint p,Emg_Dev Emg)
	{
		Rect rc=UpHeadNowRect; int MaxIndex;
		
		// Reads the newest sample under Dat_Sync; a Dat_Read of 0 still gives index 0. Cfg_Flt 0
		// picks the RMS value, otherwise the raw data.
		synchronized (mRec.Dat_Sync)
		{
			MaxIndex=Math.max(0,mRec.Dat_Read-1);
			
			if(mDoc.Cfg_Flt==0)
			{mDoc.Now_Val=mRec.GetOneRms(MaxIndex);}
			else
			{mDoc.Now_Val=mRec.GetOneDat(MaxIndex);}
		}
		
		if(mDocTxt.Now_Val!=mDoc.Now_Val)
		{
			mDocTxt.Now_Val =mDoc.Now_Val;
			Now_ValStr=String.format("%.1f",mDocTxt.Now_Val)+"\u33b6";
		}
		
		ACtrlUtil.Label(c,p,rc.left,rc.top,rc.right,rc.bottom,Now_ValStr);
	}
	
	private void Up_RenderBodyUni(Canvas c,Paint p,Emg_Dev Emg)
	{
		if(mDocTxt.Cfg_Scl!=mDoc.Cfg_Scl)
		{
			mDocTxt.Cfg_Scl =mDoc.Cfg_Scl;
			
			Cfg_SclStr1=mDocTxt.Cfg_Scl+"\u33b6";
			
			// The half-scale label is an integer when the scale is even and has one decimal
			// otherwise, for example 5 gives 2.5.
			if((mDocTxt.Cfg_Scl&1)==0)
			{Cfg_SclStr2=mDocTxt.Cfg_Scl/2+"\u33b6";}
			else
			{Cfg_SclStr2=String.format("%.1f",mDocTxt.Cfg_Scl*0.5f)+"\u33b6";}
			
			Cfg_SclStr3=(0) +"\u33b6";
		}
		
		Rect rc=UpBodyUniRect; Rect rc2=UpBodyGrpRect;
		
		int w1,l,r,y,TextX;
		
		for(int Side=0;Side< 2;Side++)
		{
		if(Side==0)
		{
			// Half the gap between the tick area and the bar, forced odd so the vertical line sits
			// on a centre pixel, for example a gap of 20 gives 11.
			w1=(rc2.left-rc.left)/2|1;
			l=rc.left;r=l+w1;
			
			TextX=UpHeadStrRect.centerX();
		}
		else
		{
			w1=(rc.right-rc2.right)/2|1;
			r=rc.right;l=r-w1;
			
			TextX=UpHeadRlxRect.centerX();
		}
		
		p.setTextSize(rc2.width()/8.0f);
				
		// Ticks turn red while the bar area is being dragged.
		p.setColor(mDoc.mDragCmd==Cmd_UpGrp?0xFF_FF0000:0xFF_444444);
		
		r--;
		
		c.drawLine((l+r)/2,rc.top,(l+r)/2,rc.bottom-1,p);
		
		y=rc.top;
		c.drawLine(l,y,r,y,p);
		Utils.DrawTextSingle(c,TextX,y,Gravity.CENTER,Cfg_SclStr1,p);
		
		y=rc.centerY();
		c.drawLine(l,y,r,y,p);
		Utils.DrawTextSingle(c,TextX,y,Gravity.CENTER,Cfg_SclStr2,p);
		
		y=rc.bottom-1;
		c.drawLine(l,y,r,y,p);
		Utils.DrawTextSingle(c,TextX,y,Gravity.CENTER,Cfg_SclStr3,p);
		}
	}
	
	private void Up_RenderBodyGrp(Canvas c,Paint p,Emg_Dev Emg)
	{
		Rect rc=UpBodyGrpRect;Rect rc2=UpBodyUniRect;
		
		int FillColor=0xFF_0000FF;
		FillColor=Utils.Lighten(FillColor);FillColor=Utils.Lighten(FillColor);
		
		Utils.DrawRect(c,rc,FillColor,true,p);
		
		// Bar height is Now_Val/Cfg_Scl of the rectangle, clamped to it, for example a height of
		// 300 with 25/100 fills 75 px from the bottom.
		int y=Math.round(rc.height()*mDoc.Now_Val/mDoc.Cfg_Scl);

		y=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
		
		FillColor=0xFF_FF0000;
		FillColor=Utils.Lighten(FillColor);
		
		Utils.DrawRect(c,rc.left,y,rc.right,rc.bottom,FillColor,true,p);
		
		Utils.DrawRect(c,rc,0xFF_0000FF,false,p);
		
		// Odd thickness, at least 3, so the line is centred on y. A line also shows while its
		// value is dragged from the info pane.
		int Thk=Math.max(3,Math.round(rc.height()*0.01f)|1);
		int ThkHalf=Thk/2;
		
		if(mDoc.Cfg_AboveEnb || mDoc.mDragCmd==AFragInfoEmgExer.Cmd_LoAboveVal)
		{
			y=Math.round(rc.height()*mDoc.Cfg_AboveVal/mDoc.Cfg_Scl);
			y=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
			
			Utils.DrawRect(c,rc2.left,y-ThkHalf,rc2.right,y+ThkHalf+1,0xFF_FF0000,true,p);
		}
		if(mDoc.Cfg_BelowEnb || mDoc.mDragCmd==AFragInfoEmgExer.Cmd_LoBelowVal)
		{
			y=Math.round(rc.height()*mDoc.Cfg_BelowVal/mDoc.Cfg_Scl);
			y=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
			
			Utils.DrawRect(c,rc2.left,y-ThkHalf,rc2.right,y+ThkHalf+1,0xFF_0000FF,true,p);
		}
	}
	
	/**
	 * Snaps to 1, 2, 5 or 10 times a power of ten, for example 37 becomes 3.7 with Fract 10, which
	 * exceeds 3.5, giving 50.
	 */
	private static int Up_RmsScaleCorrect(float Scale)
	{
		int Fract=1; while(Scale>=10.0f) {Scale/=10;Fract*=10;}
		
		if(Scale<=1.5f) {return Fract*1;}
		
		if(Scale<=3.5f) {return Fract*2;}
		
		if(Scale<=7.5f) {return Fract*5;}
		
		return Fract*10;
	}
	
	@Override boolean OnCmdDragEvent(CmdDragEvent Evt,ACtrl Ctrl,int Cmd,Point DragBeg,Point DragEnd)
	{
	if(Ctrl != this) {return super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd);}
	
	// Set on every event so the renderers can highlight; Up and Cancel clear it to -1.
	mDoc.mDragCmd=Cmd;
	
	// 设置 或者 拖移
	if(Evt==CmdDragEvent.Down)
	{mDocPrv.From(mDoc);mDragMoving=false;}
	else if(Evt==CmdDragEvent.Up || Evt==CmdDragEvent.Cancel)
	{mDoc.mDragCmd=-1;if(Evt==CmdDragEvent.Cancel) {mDoc.From(mDocPrv);}}
	else if(Evt==CmdDragEvent.Move)
	{
		float ScaleRate;
		int DeltaX=DragEnd.x-DragBeg.x;
		int DeltaY=DragEnd.y-DragBeg.y;
		
		// Movement must reach 10×mUiScale along its dominant axis before the axis locks. Until
		// then the event returns false.
		if(!mDragMoving)
		{
			float AbsX=Math.abs(DeltaX);
			float AbsY=Math.abs(DeltaY);
			
			float Allow=mWindow.mUiScale*10.0f;
			
			if(AbsX>=AbsY)
			{if(AbsX>=Allow) {mDragMoving=true;mDragHorz=true;}}
			else
			{if(AbsY>=Allow) {mDragMoving=true;mDragHorz=false;}}
			
			if(!mDragMoving) {return false;}
		}
		
		if(mDragHorz) {ScaleRate=DeltaX;}
		else          {ScaleRate=-DeltaY;}
		
		// Normalised to half the control width and applied to the drag-start snapshot, so the
		// change is not cumulative across Move events.
		ScaleRate=ScaleRate/(mCtrlRect.width()*0.5f);
		
		if(Cmd==Cmd_UpGrp)
		{
			ScaleRate=-ScaleRate;
			mDoc.Cfg_SclPre=ADocx.ScaleValue(mDocPrv.Cfg_SclPre,ScaleRate);
			// Clamped to 2..100000. Free mode rounds to the nearest even number, for example 37.4
			// gives 38, which keeps the half-scale label an integer.
			mDoc.Cfg_SclPre=Utils.ConstrainF(2,100000,mDoc.Cfg_SclPre);
			
			if(mRmsScaleFree)
			{mDoc.Cfg_Scl=Math.round(mDoc.Cfg_SclPre*0.5f)*2;}
			else
			{mDoc.Cfg_Scl=Up_RmsScaleCorrect(mDoc.Cfg_SclPre);}
		}
		
		return true;
	}
			
	return false;
	}
}
