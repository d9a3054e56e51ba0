/*
 * Base diagram pane holding a device id, -1 until assigned, and a height-based margin.
 */
package com.symeren.rel4dmt_pri;

class AFragDiag extends ACtrl
{
	int IDD = -1;
	
	AFragDiag(MainActivity Activity,int CtrlId) {super(Activity,CtrlId);}
	
	int GetGeneralMargin() {return Math.round(mCtrlRect.height()*0.02f);}
	
	void OnUnityUpdate() {}
}
