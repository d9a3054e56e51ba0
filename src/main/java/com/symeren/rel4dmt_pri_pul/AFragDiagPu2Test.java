/*
 * Draws a test-result panel of vertical bar gauges, three columns for ports or a single centred
 * "PUL" column, scaled against the document's Cfg_Scl, with scale ticks and labels on both sides.
 * It also lets the user drag on the bar area to change that scale. OnDraw recomputes every layout
 * rect on each frame and registers the bar area as a drag target under Cmd_UpGrp. It then calls
 * the render helpers, which read those rects and the column positions, so they must run after it.
 * OnCmdDragEvent snapshots the document on Down, derives the new scale from that snapshot on Move,
 * and restores it on Cancel.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

import java.util.Arrays;

class AFragDiagPu2Test extends AFragDiag {

	/**
	 * Passed to the base constructor and used as the drag command id of the bar area;
	 * Up_RenderBodyUni compares it with mDoc.mDragCmd to colour the ticks.
	 */
	final static int Cmd_UpGrp = 40220000;
	final static int Cmd_UpPort = 40220001;

	private final static String[] PortNames = AFragInfoPu2Test.PortNames;
	Pu2Recx mRec;
	Pu2Test mDoc;

	AFragDiagPu2Test(MainActivity Activity, ARecx rec, ADocx doc){
		super(Activity, Cmd_UpGrp);
		mRec = (Pu2Recx)rec;	mDoc = (Pu2Test)doc;
		// Cached tenths values are clamped to at least 0 when computed, so this negative sentinel
		// forces the label strings to be built on the first draw.
		Arrays.fill(GrpMaxStr_V10s, -32767);
		Arrays.fill(GrpNowStr_V10s, -32767);
		IDD = mRec.GetIdd(IDD);
	}
	@Override void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
	}
	@Override boolean OnCommand(Object Ctrl,int CtrlId) {
		return super.OnCommand(Ctrl, CtrlId);
	}

	/**
	 * Set on each frame by OnDraw and read by Up_RenderBodyUni to rebuild the scale labels when
	 * the unit text changes.
	 */
	private boolean UnitStrChanged;
	private String UnitStr = "";
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// Nothing is drawn while AIdex.mSaving is set.
		if(AIdex.mSaving)		return;

		String _UnitStr = mRec.UnitStr();
		if(!_UnitStr.equals(UnitStr)){
			UnitStr = _UnitStr;
			UnitStrChanged = true;
		}else{
			UnitStrChanged = false;
		}

		mActivity.mExecutor.Pux_FromIdd(IDD);
		Rect rc; int ovr,w,h;

		rc = mCtrlRectOut;

		UpRect.set(rc);

		final int UpGapH = GetGeneralMargin();

		// The head band starts one margin below the top and takes 15% of the height; e.g. height
		// 400 and margin 8 give head 8..68 and body 76..392.
		UpHeadRect.set(UpRect);	UpHeadRect.top += UpGapH; UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height()*0.15f);
		UpBodyRect.set(UpRect);	UpBodyRect.top = UpHeadRect.bottom+UpGapH; UpBodyRect.bottom -= UpGapH;

		w = UpHeadRect.width();  h = UpHeadRect.height();
		// Insets the two square head boxes; e.g. w=500, h=60 gives 50-30=20, and the result is
		// clamped at 0 when w*0.1 is below h/2.
		ovr = Math.round(Math.max(0, w*0.10f - h*0.5f));

		UpHeadStrRect.set(UpHeadRect);	UpHeadStrRect.left += ovr; UpHeadStrRect.right = UpHeadStrRect.left+h;
		UpHeadRlxRect.set(UpHeadRect);	UpHeadRlxRect.right -= ovr; UpHeadRlxRect.left = UpHeadRlxRect.right-h;

		ovr = Math.round(UpHeadRect.width()*0.20f);
		UpHeadNowRect.set(UpHeadRect);	UpHeadNowRect.left += ovr; UpHeadNowRect.right -= ovr;

		ovr = Math.round(UpBodyRect.width()*0.15f);
		UpBodyUniRect.set(UpBodyRect);	UpBodyUniRect.left += ovr; UpBodyUniRect.right -= ovr;
		UpBodyGrpRect.set(UpBodyRect);	UpBodyGrpRect.left = UpHeadNowRect.left; UpBodyGrpRect.right = UpHeadNowRect.right;

		// The bar area is registered only once, as a copy of the rect from that first frame.
		if(UiRoot.FindFast(this, Cmd_UpGrp)==null)		UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);

		w = UpBodyGrpRect.width();
		ovr = Math.round(UpBodyGrpRect.height()*0.025f);
		UpBodyGrpSpecT = UpBodyGrpRect.top + ovr; UpBodyGrpSpecB = UpBodyGrpRect.bottom - ovr;
		// Each column is 85% of a third of the bar width; e.g. w=300 gives 85.
		UpBodyGrpSpecW = Math.round(w/3.0f*0.85f);

		// Column order on screen: port 0, port 2, port 1
		for(int Step=0;Step<3;Step+=1){
			int port;
			if(Step==0) port = 0;
			else if(Step==1) port = 2;
			else port = 1;
			// Port 2 takes the middle slot, so the single column in PUL mode, which always uses
			// slot 2, lands centred.
			UpBodyGrpSpecX[port] = UpBodyGrpRect.left + Utils.StepWithSize(w, UpBodyGrpSpecW, Step,3, true);
		}

		Up_RenderHeadStr(c,p, UiRoot,UiDown);
		Up_RenderHeadRlx(c,p, UiRoot,UiDown);
		Up_RenderHeadNow(c,p, UiRoot,UiDown);

		Up_RenderBodyGrp(c,p, UiRoot,UiDown);
		Up_RenderBodyUni(c,p, UiRoot,UiDown);
	}
	private void Up_RenderHeadStr(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
	}
	private void Up_RenderHeadRlx(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
	}
	private void Up_RenderHeadNow(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
		// PUL-type records draw one "PUL" column; otherwise the third column names whichever port
		// PortSelTest holds.
		final int _Pu2TestMode = (AIdex.IsPuxTypePul(mRec.mIndexInArray) ? 1 : 0);
		final Rect rc = UpHeadNowRect;
		p.setTextSize(rc.height()*0.5f);
		int l,r,t=rc.top,b=rc.bottom;
		int port;
		rc.exactCenterY();
		for(int _S=0,_SEnd=(_Pu2TestMode==1?1:3);_S<_SEnd;_S+=1){
			l = UpBodyGrpSpecX[_Pu2TestMode==1?2:_S]; r = l+UpBodyGrpSpecW;
			port = (_S==2 ? mDoc.PortSelTest : _S);
			ACtrlUtil.Label(c,p, l,t,r,b,	_Pu2TestMode==1?"PUL":PortNames[port]);
		}
	}

	private void Up_RenderBodyUni(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
		// Labels are rebuilt only when the unit changed or uCfg_SclStr1.Check rejects the current
		// Cfg_Scl.
		if(UnitStrChanged || !uCfg_SclStr1.Check(mDoc.Cfg_Scl)){
			uCfg_SclStr1.Map(mDoc.Cfg_Scl, String.valueOf(mDoc.Cfg_Scl)+ UnitStr);
			// The midpoint label shows half the scale: even values stay integers (40 gives "20"),
			// odd ones get one decimal (25 gives "12.5").
			if((mDoc.Cfg_Scl&1)==0)
				uCfg_SclStr2.Text(String.valueOf(mDoc.Cfg_Scl/2)+ UnitStr);
			else
				uCfg_SclStr2.Text(String.format("%.1f",mDoc.Cfg_Scl*0.5f)+ UnitStr);
			uCfg_SclStr3.Text(String.valueOf(0)+ UnitStr);
		}

		final Rect rc=UpBodyUniRect,  rc2=UpBodyGrpRect;
		int l,r,ovr;
		p.setTextSize(UpHeadNowRect.height()*0.40f);

		for(int Side=0;Side<2;Side+=1){
			float xc;
			if(Side==0){
				// The tick width is half the gap between the unit and bar rects, forced odd; e.g.
				// a gap of 40 gives 21. Labels centre between the control's outer edge and the
				// tick.
				ovr = rc2.left-rc.left; l = rc.left; r = l + (ovr/2|1);
				xc=(mCtrlRectOut.left+l)*0.5f;
			}else{
				ovr = rc.right-rc2.right; r = rc.right; l = r - (ovr/2|1);
				xc=(mCtrlRectOut.right+r)*0.5f;
			}
			// Ticks turn red while a scale drag is in progress.
			p.setColor(mDoc.mDragCmd==Cmd_UpGrp?Color.RED:Color.DKGRAY);
			r--;
			c.drawLine((l+r)/2,rc.top,(l+r)/2,rc.bottom-1,p);
			int y = rc.top;
			c.drawLine(l,y,r,y,p);
			Utils.DrawTextSingle(c,xc,y,Gravity.CENTER, uCfg_SclStr1.Text(),p);
			y = rc.centerY();
			c.drawLine(l,y,r,y,p);
			Utils.DrawTextSingle(c,xc,y,Gravity.CENTER,uCfg_SclStr2.Text(),p);
			y = rc.bottom-1;
			c.drawLine(l,y,r,y,p);
			Utils.DrawTextSingle(c,xc,y,Gravity.CENTER,uCfg_SclStr3.Text(),p);
		}
	}

	private final Rect UpRect = new Rect();
	private final Rect UpHeadRect = new Rect();
	private final Rect UpBodyRect = new Rect();
	private final Rect UpHeadStrRect = new Rect();
	private final Rect UpHeadRlxRect = new Rect();
	private final Rect UpHeadNowRect = new Rect();
	private final Rect UpBodyUniRect = new Rect();
	private final Rect UpBodyGrpRect = new Rect();
	private final Rect UpBodyPhsRect = new Rect();
	private final Rect UpBodyPhsTimeRect = new Rect();

	private final int[] UpBodyGrpSpecX = new int[4];
	private int UpBodyGrpSpecT,UpBodyGrpSpecB,UpBodyGrpSpecW;
	private final Pu2Test mDocPrv = new Pu2Test(null, 0);
	private boolean mDragMoving,mDragHorz;

	private final AUiValue uCfg_SclStr1 = new AUiValue();
	private final AUiValue uCfg_SclStr2 = new AUiValue();
	private final AUiValue uCfg_SclStr3 = new AUiValue();

	private final int[] GrpMaxStr_V10s = new int[4];
	private final String[] GrpMaxStr_Strs = new String[4];
	private final int[] GrpNowStr_V10s = new int[4];
	private final String[] GrpNowStr_Strs = new String[4];

	private void Up_RenderBodyGrp(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
		final int _Pu2TestMode = (AIdex.IsPuxTypePul(mRec.mIndexInArray) ? 1 : 0);

		int t = UpBodyGrpSpecT, b = UpBodyGrpSpecB;
		int h = b-t;
		int ovr = Math.max(1, Math.round(UpBodyGrpSpecW*0.025f));
		int l,r;

		final int FillColorEmpty = Utils.Lighten(Utils.Lighten(Color.BLUE));
		final int FillColorValue = Utils.Lighten(Color.RED);
		float[] Ref_NowVal;
		// While the test runs, the fill shows the live One values; otherwise it shows the Max
		// values.
		if(mDoc.IsRunning())	Ref_NowVal = mDoc.mTestValues.One;
		else					Ref_NowVal = mDoc.mTestValues.Max;
		float TextS = UpBodyGrpSpecW/2.4f;	float TextSpacing = TextS*1.2f;
		// Centres the max and now text lines as a pair around the bar's middle.
		float TextY1 = (t+b)*0.5f - 0.5f*TextSpacing, TextY2 = TextY1+TextSpacing;
		p.setTextSize(TextS);

		for(int _S=0,_SEnd=(_Pu2TestMode==1?1:3);_S<_SEnd;_S+=1){
			l = UpBodyGrpSpecX[_Pu2TestMode==1?2:_S]; r = l+UpBodyGrpSpecW;
			final int port = (_S==2 ? mDoc.PortSelTest : _S);

			// Port 3 is offset by half the bar height so zero sits mid-bar; e.g. h=200,
			// Cfg_Scl=100 and value -20 give -40+100=60.
			final boolean IsDiff = (port==3);
			final float diffOff = IsDiff ? h*0.5f : 0.0f;

			Utils.DrawRect(c, l,t,r,b, FillColorEmpty,true, p);
			// E.g. h=200, Cfg_Scl=100 and value 37.4 give 75, so the fill starts 75 px above b;
			// ConstrainI keeps it inside the bar.
			int y = Math.round(h*Ref_NowVal[port]/mDoc.Cfg_Scl+diffOff);
			y = b - Utils.ConstrainI(0,h,y);
			Utils.DrawRect(c, l,y,r,b, FillColorValue,true, p);

			Utils.DrawRect(c, l,t,r,b, Color.BLUE,false, p);

			// Marker thickness is odd and at least 3, so it centres on y.
			final int Thk = Math.max(3, (Math.round(h*0.01f))|1);
			final int ThkHalf = Thk/2;
			float pickVal;
			pickVal = mDoc.mTestValues.Mean[port];
			// Mean and max markers are skipped for zero or negative values.
			if(pickVal>0){
				y = Math.round(h*pickVal/mDoc.Cfg_Scl+diffOff);
				y = b - Utils.ConstrainI(0,h,y);
				Utils.DrawRect(c, l-ovr,y-ThkHalf,r+ovr,y+ThkHalf+1, 0xffffcccc,true, p);
			}
			pickVal = mDoc.mTestValues.Max[port];
			if(pickVal>0){
				y = Math.round(h*pickVal/mDoc.Cfg_Scl+diffOff);
				y = b - Utils.ConstrainI(0,h,y);
				Utils.DrawRect(c, l-ovr,y-ThkHalf,r+ovr,y+ThkHalf+1, Color.RED,true, p);
			}

			// Values are kept in tenths, so 12.34 becomes 123 and then "12.3". Strings are rebuilt
			// only when that integer changes.
			final int MaxV10 = Math.max(0, Math.round(mDoc.mTestValues.Max[port]*10));
			if(GrpMaxStr_V10s[port] != MaxV10){
				GrpMaxStr_V10s[port] = MaxV10;
				GrpMaxStr_Strs[port] = (GrpMaxStr_V10s[port]/10)+"."+(GrpMaxStr_V10s[port]%10);
			}
			final int NowV10 = Math.max(0, Math.round(mDoc.mTestValues.One[port]*10));
			if(GrpNowStr_V10s[port] != NowV10){
				GrpNowStr_V10s[port] = NowV10;
				GrpNowStr_Strs[port] = (GrpNowStr_V10s[port]/10)+"."+(GrpNowStr_V10s[port]%10);
			}

			p.setColor(Color.BLACK);
			Utils.DrawTextSingle(c,(l+r)*0.5f,TextY1, Gravity.CENTER, GrpMaxStr_Strs[port],p);
			p.setColor(Color.GRAY);
			Utils.DrawTextSingle(c,(l+r)*0.5f,TextY2, Gravity.CENTER, GrpNowStr_Strs[port],p);
		}
	}

	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt,ACtrl Ctrl, int Cmd, Point DragBeg,Point DragEnd) {
		// Drags on other controls go to the base class.
		if(Ctrl != this)	return super.OnCmdDragEvent(Evt,Ctrl, Cmd, DragBeg, DragEnd);
		mDoc.mDragCmd = Cmd;
		if(Evt == ACtrl.CmdDragEvent.Down){
			// The snapshot lets each Move scale from the drag-start value and lets Cancel restore
			// it.
			mDocPrv.From(mDoc);
			mDragMoving = false;
		}else if(Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel){
			mDoc.mDragCmd = -1;
			if(Evt == ACtrl.CmdDragEvent.Cancel){
				mDoc.From(mDocPrv);
			}
		}else if(Evt == ACtrl.CmdDragEvent.Move){
			int DeltaX = DragEnd.x - DragBeg.x;
			int DeltaY = DragEnd.y - DragBeg.y;
			// The drag must first pass 10 UI-scaled units. The larger axis then stays locked for
			// the rest of the drag, and nothing changes until then.
			if(!mDragMoving){
				float AbsX = Math.abs(DeltaX);
				float AbsY = Math.abs(DeltaY);
				float Allow = mWindow.mUiScale*10.0f;
				if(AbsX >= AbsY){
					if(AbsX >= Allow){
						mDragMoving = true;
						mDragHorz = true;
					}
				}else{
					if(AbsY >= Allow){
						mDragMoving = true;
						mDragHorz = false;
					}
				}
				if(!mDragMoving)	return false;
			}
			// For a vertical drag, upward movement maps to positive DeltaX.
			if(!mDragHorz)	DeltaX = -DeltaY;
			// A fraction of half the control width; e.g. width 600 and a 150 px drag give 0.5.
			float Amount = DeltaX/(mCtrlRect.width()*0.5f);

			Validate:{
				switch(Cmd){
				case Cmd_UpGrp:{
					// ScaleValue always starts from the snapshot's Cfg_Scl, so Move events do not
					// compound. The clamp to 2..800 keeps the divisor in Up_RenderBodyGrp nonzero.
					Amount = -Amount;
					mDoc.Cfg_Scl = Utils.ConstrainI(2, 800, Math.round(
							ADocx.ScaleValue(mDocPrv.Cfg_Scl,Amount))
							);
					break Validate;}
				}
			}

		}
		return false;
	}

}
