/*
 * Base for diagram panes; the id stays -1 until the owning fragment copies its own in while
 * drawing.
 */
package com.symeren.rel4dmt_pri_pul;

//============================================================
class AFragDiag extends ACtrl{
	//------------------------------------------------------------
	int IDD = -1;

	//------------------------------------------------------------
	AFragDiag(MainActivity Acti, int CtrlId){super(Acti, CtrlId);
	}

	//------------------------------------------------------------
	void OnUnityUpdate(){
	}

	//------------------------------------------------------------
	int GetGeneralMargin(){
		// Two percent of the height, e.g. 10 for 500.
		return(Math.round(mCtrlRect.height() * 0.020f));
	}
}
