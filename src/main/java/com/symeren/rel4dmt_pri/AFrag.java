/*
 * Combines a header pane with two optional content panes, a diagram and an info pane, and switches
 * which one is primary through mPage, which is 0 or 1. In full-page mode both panes are attached
 * and stacked. Otherwise only the primary pane is attached. SaveStates and LoadStates round-trip
 * the page state and the record's extra parameters through one JSONObject, prefixing each key with
 * Scope. Layout gives the header a fixed share of the height, and each draw copies IDD down into
 * the child panes.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

class AFrag extends ACtrl
{
	ADocx mDoc;
	ARecx mRec;
	
	int IDD;
	/**
	 * When 0, mDiag is the major pane and mInfo the minor one. When 1, the roles swap.
	 */
	int mPage;
	boolean mFullPage;
	
	AFragHead mHead;
	AFragDiag mDiag;
	AFragInfo mInfo;
	
	AFrag(MainActivity Activity,int CtrlId,
		  AFragHead Head,AFragDiag Diag,AFragInfo Info)
	{
		super(Activity,CtrlId);
		
		mHead = Head;
		mDiag = Diag;
		mInfo = Info;
		
		mFullPage = true;
	}
	
	void SaveStates(JSONObject J,final String Scope) throws Exception
	{
		Utils.JsonPut(J,Scope+"Class", getClass().getSimpleName());
		Utils.JsonPut(J,Scope+"IDD", IDD);
		Utils.JsonPut(J,Scope+"mPage", mPage);
		
		Utils.JsonPut(J,Scope+"mFullPage", mFullPage);
		
		// Writes 0 when there is no record, so LoadStates always finds the key.
		Utils.JsonPut(J,Scope+"mRec.mPartSpec",mRec==null ? 0:mRec.mPartSpec);
		
		if(mRec != null)
		{
			for(final Iterator<String> it=mRec.mXParams.keys();it.hasNext();)
			{
				final String Key = it.next();
				
				// Channel and PartSpec are skipped; PartSpec is already stored under its own key
				// above.
				if(!(Key.equals("Channel")) &&
				   !(Key.equals("PartSpec")))
				{
					Utils.JsonPut(J,Scope+"mRec."+Key,mRec.mXParams.get(Key));
				}
			}
		}
	}
	
	void LoadStates(JSONObject J,final String Scope) throws Exception
	{
		IDD = Utils.JsonGetI32(J,Scope+"IDD",0);

		if(AIdexGask.LoadStates_ConvertToVirtualDevice)
		{
			// Walks up the parent chain to the nearest AIdexGask ancestor and ends at null if
			// there is none.
			ACtrl _Gask; for(_Gask=this.mCtrlParent;_Gask!=null && !(_Gask instanceof AIdexGask);_Gask=_Gask.mCtrlParent);
			
			if(_Gask != null)
			{AIdexGask Gask = (AIdexGask)_Gask; IDD = AIdexGask.ConvertToVirtualDevice(Gask.mView.mConf,IDD);}
		}
		
		mPage = Utils.JsonGetI32(J,Scope+"mPage",0);
		
		mFullPage = Utils.JsonGetBool(J,Scope+"mFullPage",false);
		
		// The stored part spec is applied only when the record's value is still 0, so a non-zero
		// value set earlier wins.
		if(mRec != null && mRec.mPartSpec==0)
		{mRec.mPartSpec = Utils.JsonGetI32(J,Scope+"mRec.mPartSpec",0);}
		
		if(mRec != null)
		{
			// Values are gathered first and written back after the key loop ends, so mXParams is
			// not changed while its key iterator is live. Only keys already present in mXParams
			// and non-null in J are restored.
			final HashMap<String,Object> LayoutValues = new HashMap<String,Object>();
			
			for(final Iterator<String> it=mRec.mXParams.keys();it.hasNext();)
			{
				final String Key = it.next();
				
				if(!(Key.equals("Channel")) &&
				   !(Key.equals("PartSpec")))
				{
					final String StaKey = Scope+"mRec."+Key;
					
					if(!J.isNull(StaKey))
					{LayoutValues.put(Key,J.get(StaKey));}
				}
			}
		
			for(final String Key:LayoutValues.keySet())
			{mRec.mXParams.put(Key,LayoutValues.get(Key));}
		}
	}
	
	void SetFullPage(boolean FullPage) {if(mFullPage!=FullPage){mFullPage=FullPage;
		 
		// Before the control is created nothing is attached here; OnCreate later attaches the
		// minor pane based on mFullPage.
		if(!mCtrlShouldCreate)
		{
			final ACtrl Minor=(mPage==0 ? mInfo:mDiag);
			
			if(Minor != null)
			{if(FullPage) {Ctrl_AttachChild(Minor);}else {Ctrl_DetachChild(Minor,false);}}}}}
	
	void SwitchPage()
	{
		// Toggles between 0 and 1, for example (1+1)&1 = 0.
		mPage = (mPage+1)&1;
		
		mCtrlShouldLayout = true;
		
		Ctrl_InvalidateCommands();

		// In full-page mode both panes are already attached, so only the layout changes. In single
		// mode the old major pane is detached and the new one attached.
		if(!mFullPage)
		{
			final ACtrl Major=(mPage==0 ? mDiag:this.mInfo);
			final ACtrl Minor=(mPage==0 ? this.mInfo:mDiag);
			
			if(Minor!=null && mCtrlChilds.contains(Minor)) {Ctrl_DetachChild(Minor,false);}
			if(Major!=null && !mCtrlChilds.contains(Major)){Ctrl_AttachChild(Major);}
		}
	}
	
	@Override void OnCreate(boolean FirstCreate)
	{
		if(FirstCreate)
		{
			Ctrl_AttachChild(mHead);
			
			final ACtrl Major=(mPage==0 ? mDiag:mInfo);
			final ACtrl Minor=(mPage==0 ? mInfo:mDiag);
			
			if(Major != null) {Ctrl_AttachChild(Major);}
			if(Minor != null && mFullPage) {Ctrl_AttachChild(Minor);}
		}
	}
	
	@Override void OnDestroy()
	{
		if(!ADocx.IdexMode)
		{if(mDoc.IsRunning()) {mDoc.Stop(mRec);}}
		
		super.OnDestroy();
	}
	
	@Override boolean OnLayoutBegin(boolean FirstLayout)
	{
		// Returns false on the first layout or when the base class declines.
		if(!super.OnLayoutBegin(FirstLayout) || FirstLayout) {return false;}
		
		int HeadH; final int fw=mCtrlRect.width(),fh=mCtrlRect.height();
		
		// For example, fh=800 gives a header of 100 in full-page mode and 120 otherwise.
		if(mFullPage) {HeadH=Math.round(fh*0.125f);}
		else          {HeadH=Math.round(fh*0.15f);}
		
		mHead.mCtrlRect.set(0,0,fw,HeadH);
		
		final ACtrl Major=(mPage==0 ? mDiag:mInfo);
		final ACtrl Minor=(mPage==0 ? mInfo:mDiag);
		
		if(Major != null)      {Major.mCtrlRect.set(0,HeadH,fw,fh);}
		else if(Minor != null) {Minor.mCtrlRect.set(0,HeadH,fw,fh);}
		
		// Splits the area at its vertical centre, for example 100..800 becomes a major pane at
		// 100..450 and a minor pane at 450..800.
		if(mFullPage && Major!=null && Minor!=null)
		{
			Minor.mCtrlRect.set(Major.mCtrlRect);
			Major.mCtrlRect.bottom = Major.mCtrlRect.centerY();
			Minor.mCtrlRect.top    = Major.mCtrlRect.bottom;
		}
		
		return true;
	}
	
	@Override void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
	{
		if(mHead.IDD != IDD) {mHead.IDD=IDD;}
		if(mDiag!=null) {if(mDiag.IDD!=IDD) {mDiag.IDD=IDD;}}
		if(mInfo!=null) {if(mInfo.IDD!=IDD) {mInfo.IDD=IDD;}}
	}
	
	/**
	 * Two percent of the smaller side, for example 1000x600 gives 12.
	 */
	int GetGeneralMargin() {int Min=Math.min(mCtrlRect.width(),mCtrlRect.height());return Math.round(Min*0.02f);}
}
