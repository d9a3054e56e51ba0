/*
 * Lays out a pane made of a head control, a diagram control and an info control, and saves and
 * restores its state to JSON. mPage picks the major child: page 0 puts the diagram first. In
 * full-page mode both children are attached and share the space below the head, major on top;
 * otherwise only the major one is attached. SwitchPage and SetFullPage attach or detach children,
 * OnLayoutBegin places them, and OnDraw copies the device id down to every child.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

//============================================================
class AFrag extends ACtrl{
	//------------------------------------------------------------
	int IDD;
	int mPage;
	boolean mFullPage;

	//------------------------------------------------------------
	AFragHead mHead;
	AFragDiag mDiag;
	AFragInfo mInfo;

	ARecx mRec;
	ADocx mDoc;

	//------------------------------------------------------------
	AFrag(MainActivity Acti, int CtrlId, AFragHead Head, AFragDiag Diag, AFragInfo Info){super(Acti, CtrlId);
		mHead = Head;
		mDiag = Diag;
		mInfo = Info;

		mFullPage = true;
	}

	//------------------------------------------------------------
	void SaveStates(JSONObject J, String Scope) throws Exception{
		// Every key is prefixed with Scope so several fragments can share one JSON object;
		// PartSpec is written as 0 when there is no record.
		Utils.JsonPut(J, Scope+"Class", getClass().getSimpleName());
		Utils.JsonPut(J, Scope+"IDD", IDD);
		Utils.JsonPut(J, Scope+"mPage", mPage);
		Utils.JsonPut(J, Scope+"mFullPage", mFullPage);
		Utils.JsonPut(J, Scope+"mRec.mPartSpec", mRec == null ? 0 : mRec.mPartSpec);

		if(mRec != null){
			// Every extra parameter of the record except Channel and PartSpec is stored under its
			// own key.
			Iterator<String> Keys = mRec.mXParams.keys();
			while(Keys.hasNext()){
				String Key = Keys.next();
				if(Key.equals("Channel")){continue;}
				if(Key.equals("PartSpec")){continue;}
				Utils.JsonPut(J, Scope+"mRec."+Key, mRec.mXParams.get(Key));
			}
		}
	}
	void LoadStates(JSONObject J, String Scope) throws Exception{
		IDD = Utils.JsonGetI32(J, Scope+"IDD", (int)0x00000000);

		// Walks up the parent chain to the nearest AIdexGask ancestor and remaps the stored id
		// through its config; with no such ancestor the id is kept as read.
		if(AIdexGask.LoadStates_ConvertToVirtualDevice){
			ACtrl GaskCtrl = mCtrlParent;

			while(true){
				if(GaskCtrl == null){break;}
				if(GaskCtrl instanceof AIdexGask){break;}
				GaskCtrl = GaskCtrl.mCtrlParent;
			}

			if(GaskCtrl != null){
				AIdexGask Gask = (AIdexGask)GaskCtrl;

				IDD = AIdexGask.ConvertToVirtualDevice(Gask.mView.mConf, IDD);
			}
		}

		//---

		mPage = Utils.JsonGetI32(J, Scope+"mPage", 0);
		// Defaults to false when the key is absent, unlike the constructor, which starts in
		// full-page mode.
		mFullPage = Utils.JsonGetBool(J, Scope+"mFullPage", false);

		if(mRec != null){
			// A part spec already set on the record wins; only a zero value is replaced by the
			// stored one.
			if(mRec.mPartSpec == 0){
				mRec.mPartSpec = Utils.JsonGetI32(J, Scope+"mRec.mPartSpec", 0);
			}
		}

		if(mRec != null){
			// Only keys already in mXParams are restored, and a key missing or null in J keeps its
			// current value. Values are collected first and written back after the loop, so
			// mXParams is not changed while its key iterator is in use.
			HashMap<String, Object> LayoutValues = new HashMap<>();
			Iterator<String> Keys = mRec.mXParams.keys();
			while(Keys.hasNext()){
				String Key = Keys.next();
				if(Key.equals("Channel")){continue;}
				if(Key.equals("PartSpec")){continue;}
				String StaKey = Scope+"mRec."+Key;
				if(J.isNull(StaKey)){continue;}
				LayoutValues.put(Key, J.get(StaKey));
			}

			for(String Key : LayoutValues.keySet()){
				mRec.mXParams.put(Key, LayoutValues.get(Key));
			}
		}
	}

	//------------------------------------------------------------
	void SetFullPage(boolean FullPage){if(mFullPage == FullPage){return;}
		mFullPage = FullPage;

		// Before creation only the flag is stored; OnCreate attaches children according to it.
		if(mCtrlShouldCreate){return;}
		ACtrl Minor = mPage == 0 ? mInfo : mDiag;
		if(Minor == null){return;}

		if(FullPage){
			Ctrl_AttachChild(Minor);
		}else{
			Ctrl_DetachChild(Minor, false);
		}
	}
	void SwitchPage(){
		mPage = (mPage + 1) & 1;

		mCtrlShouldLayout = true;

		Ctrl_InvalidateCommands();

		// In full-page mode both children are already attached, so the relayout alone swaps their
		// places.
		if(mFullPage){return;}

		ACtrl Major = mPage == 0 ? mDiag : mInfo;
		ACtrl Minor = mPage == 0 ? mInfo : mDiag;
		if(Minor != null && mCtrlChilds.contains(Minor)){Ctrl_DetachChild(Minor, false);}
		if(Major != null && mCtrlChilds.contains(Major) == false){Ctrl_AttachChild(Major);}
	}

	//------------------------------------------------------------
	@Override
	void OnCreate(boolean FirstCreate){
		if(FirstCreate){
			Ctrl_AttachChild(mHead);

			ACtrl Major = mPage == 0 ? mDiag : mInfo;
			ACtrl Minor = mPage == 0 ? mInfo : mDiag;

			if(Major != null){Ctrl_AttachChild(Major);}
			if(Minor != null && mFullPage){Ctrl_AttachChild(Minor);}
		}
	}
	@Override
	void OnDestroy(){
		if(ADocx.IdexMode == false){
			if(mDoc.IsRunning()){mDoc.Stop(mRec);}
		}

		super.OnDestroy();
	}
	@Override
	boolean OnLayoutBegin(boolean FirstLayout){if(super.OnLayoutBegin(FirstLayout) == false){return(false);}if(FirstLayout){return(false);}
		int fw = mCtrlRect.width();
		int fh = mCtrlRect.height();
		int HeadH;
		if(mFullPage){
			// The head takes 12.5% of the height in full-page mode and 15% otherwise; for a height
			// of 800 that is 100 or 120 pixels.
			HeadH = Math.round(fh * 0.125f);
		}else{
			HeadH = Math.round(fh * 0.150f);
		}

		mHead.mCtrlRect.set(0, 0, fw, HeadH);

		ACtrl Major = mPage == 0 ? mDiag : mInfo;
		ACtrl Minor = mPage == 0 ? mInfo : mDiag;

		if(Major != null){
			Major.mCtrlRect.set(0, HeadH, fw, fh);
		}else if(Minor != null){
			Minor.mCtrlRect.set(0, HeadH, fw, fh);
		}
		// Full page splits the space below the head at its centre: with head 100 and height 800
		// the major child gets 100 to 450 and the minor 450 to 800.
		if(mFullPage){
			if(Major != null && Minor != null){
				Minor.mCtrlRect.set(Major.mCtrlRect);
				Major.mCtrlRect.bottom = Major.mCtrlRect.centerY();
				Minor.mCtrlRect.top = Major.mCtrlRect.bottom;
			}
		}

		return(true);
	}

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown){
		//------------------------------------------------------------
		if(mHead.IDD != IDD){
			mHead.IDD = IDD;
		}
		if(mDiag != null && mDiag.IDD != IDD){
			mDiag.IDD = IDD;
		}
		if(mInfo != null && mInfo.IDD != IDD){
			mInfo.IDD = IDD;
		}
	}

	//------------------------------------------------------------
	int GetGeneralMargin(){
		// Two percent of the shorter side, e.g. 12 for a 1000 by 600 rectangle.
		return(Math.round(Math.min(mCtrlRect.width(), mCtrlRect.height()) * 0.020f));
	}
}
