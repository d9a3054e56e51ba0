/*
 * A text control preset with a light grey background and flagged as having a command.
 */
package com.symeren.rel4dmt_pri;

class AButton extends AText
{
	AButton(MainActivity Activity, int CtrlId, String Text, int l, int t, int r, int b)
	{
		super(Activity, CtrlId, Text, l, t, r, b);
		mCtrlBgColor = 0xFFCCCCCC;
		mCtrlHasCmd = true;
	}
}
