/*
 * Draws a balance-style diagram for a Pu2Exe1 document and lets the user change its scale by
 * dragging. On each frame OnDraw reads mDoc's Now_Val values: index 2 tilts a beam across a gray
 * disc, and indexes 0 and 1 fill the side labels. Whichever of indexes 2 or 3 Cfg_Idx selects is
 * shown as a button, and OnCommand swaps Cfg_Idx between them. Formatted strings are cached
 * against mDocTxt. Drag events back up mDoc into mDocPrv on Down, restore it on Cancel, and derive
 * Cfg_Scl from the backup on Move.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

class AFragDiagPu2Exe1 extends AFragDiag
  {
	/**
	 * Passed to the base constructor as this control's command; drags carrying it set Cfg_Scl.
	 */
	static final int Cmd_UpGrp = 40230000;	// UI 組別命令
	static final int Cmd_UpIdx = 40230001;
	// *** 來源 (這是非必須的 , 但為安全起見) ***
	Pu2Recx mRec;
	Pu2Exe1 mDoc;

	/**
	 * The casts require the record and document to be Pu2Recx and Pu2Exe1 instances; other types
	 * throw ClassCastException.
	 */
	AFragDiagPu2Exe1(MainActivity Activity , ARecx _Rec ,ADocx _Doc) { super(Activity,Cmd_UpGrp);  mRec=(Pu2Recx)_Rec; mDoc=(Pu2Exe1 )_Doc; }
	@Override void OnCreate(boolean FirstCreate) { super.OnCreate(FirstCreate); mDocTxt.Invalidate(); }
	//*************************************************************************
	// - UI 物件 -
	//*************************************************************************
	@Override boolean OnCommand(Object Ctrl,int CtrlId)
	  {
		if(Ctrl==this)
		  { // 用 Idx 切換兩種顯示
			switch(CtrlId)
			  {
				// Only 2 and 3 are produced: 3 becomes 2 and any other value becomes 3, so the
				// button toggles between the Lt-Rt and Lt+Rt readouts.
				case Cmd_UpIdx: mDoc.Cfg_Idx=(mDoc.Cfg_Idx==3 ? 2 : 3); break;	// UI
			  }
			// Every command from this control is consumed, even unrecognised ones.
			return true;
		  }
		return super.OnCommand(Ctrl,CtrlId);
	  }
	//*************************************************************************
	// - 繪圖 -
	//*************************************************************************
	private boolean UnitStrChanged;	// 顯示單位改了
	private String UnitStr="";
	private Path TriPath;
	private PointF TriPt1=new PointF();
	private PointF TriPt2=new PointF();
	private PointF TriPt3=new PointF();
	private int UpDiagRadius;
	private final Pu2Exe1 mDocTxt=new Pu2Exe1(null,0);	// 目前顯示中的 : 繪圖格式化字串用, 若 sampled 迴圈速度較慢, 可減少字串格式化的次數
	private final String[] Now_ValStr=new String[4];
	private final Rect UpRect=new Rect();
	private final Rect UpDiagRect=new Rect();
	@Override void OnDraw(Canvas Cv,Paint Pt,UiSet DsCtrl,UiSet Hover)
	  {
		if(AIdex.mSaving) return; // 儲存中就不更新了

		{final String _UnitStr=mRec.UnitStr();
		// Comparing against the last seen unit lets the loop below reformat all four strings once
		// after a unit change, then reuse them.
		if(!_UnitStr.equals(UnitStr))
		  { UnitStr=_UnitStr;
			UnitStrChanged=true;
		  }
		else
		  { UnitStrChanged=false;
		  }
		}

          //========DIAGRAM WINDOW========//
		final Rect rcMain=mCtrlRectOut;
		// <舊訊號標記>
		if(mDoc.Logging)
		  {
			if(mDoc.mExeNumOk!=0) Utils.DrawRect(Cv,rcMain,Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))),true/*FIll*/,Pt);
		  }
		UpRect.set(rcMain);
 		int UpGapH=GetGeneralMargin(); int UpGapW=GetGeneralMargin(); UpDiagRect.set(UpRect); UpDiagRect.inset(UpGapW,UpGapH);
        // Example: a 400x200 area gives min(100, round(95.0)) = 95.
        UpDiagRadius=Math.min(UpDiagRect.width()/4,Math.round(UpDiagRect.height()*0.475F));	// 拉小比較不會跟下面的文字重疊, 左右太長也不要
		// <圖形>
		final int dl,dt,dr,db,dx,dy;
		{dl=UpDiagRect.left;dt=UpDiagRect.top;dr=UpDiagRect.right;db=UpDiagRect.bottom;dx=UpDiagRect.centerX();dy=UpDiagRect.centerY();}	// 應由外往內
		Utils.DrawRect(Cv,UpDiagRect,Color.DKGRAY,false,Pt);
		final Paint.Style OStyle=Pt.getStyle();	// BKG
		Pt.setStyle(Paint.Style.FILL); Pt.setColor(Color.LTGRAY); Cv.drawCircle(dx,dy,UpDiagRadius,Pt);	// BKG
		Pt.setStyle(Paint.Style.STROKE); Pt.setColor(Color.DKGRAY); Cv.drawLine(dl,dy,dr-1,dy,Pt); Cv.drawLine(dx,dt,dx,db-1,Pt);	// BKG
          Pt.setStyle(Paint.Style.FILL); Pt.setColor(Color.GRAY);
          	final float Pt1x=dx	,Pt1y=dy;	// 圓心
          	final float Pt2x=(float)(dx-UpDiagRadius*0.500F),Pt2y=(float)(dy+UpDiagRadius*1.010F);// 底
          	final float Pt3x=(float)(dx+UpDiagRadius*0.500F),Pt3y=(float)(dy+UpDiagRadius*1.010F);
          	// The triangle path is rebuilt only when its corner points move, e.g. after a resize;
          	// otherwise the cached Path is redrawn.
          	if(TriPath==null || !TriPt1.equals(Pt1x,Pt1y) || !TriPt2.equals(Pt2x,Pt2y) || !TriPt3.equals(Pt3x,Pt3y))
          	  { TriPt1.set(Pt1x,Pt1y); TriPt2.set(Pt2x,Pt2y); TriPt3.set(Pt3x,Pt3y);	// Pt1 是第一點
          		TriPath=new Path(); TriPath.setFillType(Path.FillType.EVEN_ODD);
          		TriPath.moveTo(TriPt1.x,TriPt1.y); TriPath.lineTo(TriPt2.x,TriPt2.y); TriPath.lineTo(TriPt3.x,TriPt3.y); TriPath.close();
          	  }
          Cv.drawPath(TriPath,Pt);
          {final float Rad=(float)(Math.PI*0.5F)*(mDoc.Now_Val[2]/400F); final float lx=(float)Math.cos(Rad)*UpDiagRadius,ly=-(float)Math.sin(Rad)*UpDiagRadius;
           final int OFlags=Pt.getFlags(); Pt.setFlags(OFlags|Paint.ANTI_ALIAS_FLAG);
           final float OStrW=Pt.getStrokeWidth(); final float RStrW=UpDiagRadius*0.20F; Pt.setStrokeWidth(RStrW);
           final float StickShadowOffY=RStrW*0.15F;
           Pt.setColor(0x33000000); Cv.drawLine(dx+lx,dy+ly+StickShadowOffY,dx-lx,dy-ly+StickShadowOffY,Pt);	// 陰影
           Pt.setColor(ACtrlUtil.ButtonFlatColor); Cv.drawLine(dx+lx,dy+ly,dx-lx,dy-ly,Pt);
           // Stroke width and flags are restored so later drawing with the shared Paint is
           // unaffected.
           Pt.setStrokeWidth(OStrW); Pt.setFlags(OFlags);
          }
          	Pt.setStyle(OStyle);
		//<左右>
		final int BoxSpaceW=(UpDiagRect.width()/2)-UpDiagRadius;
		// The side boxes share the space between the disc and the diagram edge; with width 400 and
		// radius 95 that space is 105, giving text size 17.5, box height 35 and box width 95.
		final float TextSize=BoxSpaceW/6F;	// 6個字
		final int BoxH=Math.round(2F*TextSize);
		final int BoxW=Math.round(BoxSpaceW*0.9F);
		// OverS picks which side box flashes: 0 when Now_Val[2] reaches Cfg_StrThr, 1 when it is
		// at or below Cfg_RlxThr, -1 for neither; the first test wins if both hold.
		final int OverS=((mDoc.Now_Val[2]>=mDoc.Cfg_StrThr) ? 0 : (mDoc.Now_Val[2]<=mDoc.Cfg_RlxThr) ? 1 : -1);
		for(int S=0;S<4;S++)
		  {if(UnitStrChanged || mDocTxt.Now_Val[S]!=mDoc.Now_Val[S])
			{ mDocTxt.Now_Val[S]=mDoc.Now_Val[S];
			if(S<2) Now_ValStr[S]=String.format("%.1f",mDocTxt.Now_Val[S])+UnitStr;
			else { final String s=(S==3 ? "Lt+Rt " : "Lt-Rt "); Now_ValStr[S]=s+String.format("%.1f",mDocTxt.Now_Val[S])+UnitStr; }
			}
		  if(S<2)
			{final int BoxT=dy-(BoxH/2),BoxB=BoxT+BoxH;
			final int BoxR,BoxL;
			// The left box is centred in the left space, and the right box is mirrored against the
			// right edge.
			if(S==0) { BoxL=dl+(BoxSpaceW-BoxW)/2; BoxR=BoxL+BoxW; }
			else     { BoxR=dr-(BoxSpaceW-BoxW)/2; BoxL=BoxR-BoxW; }
			// The flashing box alternates between two red tints every 250 ms by the wall clock, so
			// it animates only while redraws keep happening.
			final int FillColor=((S==OverS) ? ((System.currentTimeMillis()%500)<250 ? Utils.Lighten(Utils.Lighten(Color.RED)) : Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED)))) : Color.WHITE);
			ACtrlUtil.Label(Cv,Pt,BoxL,BoxT,BoxR,BoxB,Now_ValStr[S],FillColor,ACtrlUtil.LabelTextColor);
			}
		  else if(S==mDoc.Cfg_Idx)
			{final int BoxT=Math.max(dt+3,dy-UpDiagRadius-BoxH/2),BoxB=BoxT+BoxH;
			final int BoxL=dx-BoxW,BoxR=BoxL+BoxW*2;
			ACtrlUtil.CmdButton(Cv,Pt,DsCtrl,this,Cmd_UpIdx,BoxL,BoxT,BoxR,BoxB,Now_ValStr[S],(Ctrl_IsUi(Hover,this,Cmd_UpIdx,true) ? 1F : 0F),ACtrlUtil.ButtonFlatColor,ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor);
			}
		  }
	  }
	//*************************************************************************
	// - 控制 -
	//*************************************************************************
	private boolean mDragMoving;
	private boolean mDragHorz;
	private final Pu2Exe1 mDocPrv=new Pu2Exe1(null,0);	// 開始拉時的備份, 取消時還原
	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt,ACtrl Ctrl,int Cmd,Point DragBeg,Point DragEnd)
	  {
		if(Ctrl!=this) return super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd);
		// mDragCmd holds the active command during any drag event and is reset to -1 when the drag
		// ends.
		mDoc.mDragCmd=Cmd;	// > 即時生效
		int DeltaX;
		// Down saves the whole document so Move can compute from starting values and Cancel can
		// restore them.
		if(Evt==ACtrl.CmdDragEvent.Down) // 開始拉
		  { mDocPrv.From(mDoc); mDragMoving=false;
		  }
		else if(Evt==ACtrl.CmdDragEvent.Up || Evt==ACtrl.CmdDragEvent.Cancel) // 結束放開
		  { mDoc.mDragCmd=-1;
			if(Evt==ACtrl.CmdDragEvent.Cancel) mDoc.From(mDocPrv);
		  }
		else if(Evt==ACtrl.CmdDragEvent.Move) // 繼續拉
		  { DeltaX=DragEnd.x-DragBeg.x; final int DeltaY=DragEnd.y-DragBeg.y;
			// Until movement exceeds 10 UI-scaled pixels on its dominant axis the drag is ignored;
			// that axis then stays fixed for the rest of the drag.
			if(!mDragMoving)	// 第一次移動需要判別正常移動
			  { final float AbsX=Math.abs(DeltaX),AbsY=Math.abs(DeltaY);
				final float Allow=mWindow.mUiScale*10F;
				if(AbsX>=AbsY) { if(AbsX<Allow) return false; mDragHorz=true; mDragMoving=true; }
				else		   { if(AbsY<Allow) return false; mDragHorz=false; mDragMoving=true; }
			  }
			// Vertical drags use the negated Y delta, so dragging up counts like dragging right.
			if(!mDragHorz) DeltaX=-DeltaY; // 垂直也可調, 反轉
			// Scale is the delta as a fraction of half the control width, e.g. 150 px on a 600 px
			// wide control gives 0.5.
			final float Scale=DeltaX/(mCtrlRect.width()*0.5F);
			if(Cmd==Cmd_UpGrp)
			  { final float Scale1=-Scale; // 往右為變小
				// Computed from mDocPrv on each Move, so the change is relative to the drag start
				// rather than accumulated; the result is clamped to 2..800.
				mDoc.Cfg_Scl=Utils.ConstrainI(2,800,Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl,Scale1)));
			  }
		  }
		// Drags of this control always report false to the caller.
		return false;
	  }
  }
