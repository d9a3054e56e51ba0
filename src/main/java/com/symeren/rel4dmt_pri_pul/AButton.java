/*
 * A text control set up as a button, with a light grey background and a command flag.
 */
package com.symeren.rel4dmt_pri_pul;

class AButton extends AText
{
	AButton(MainActivity Activity,
            int CtrlId,
            String Text,
            int l,
            int t,
            int r,
            int b)
	{
        super(Activity, CtrlId, Text, l, t, r, b);

		mCtrlBgColor = 0xFFCCCCCC;
		mCtrlHasCmd = true;
	}
}
