package com.symeren.rel4dmt_pri_pul;

/**
 * Shared ARGB colors; every value has a full-alpha top byte.
 */
class ATheme
{
	static final int AcColor0 = 0xFF88CCFF;		// accent color (light blue)
	static final int AcColor1 = 0xFF0088FF;		// accent color (blue)
	static final int BgColor0 = 0xFFFFFFFF;		// main background color (white)
	static final int BgColor1 = 0xFFCCCCCC;		// alt background color (gray)
	static final int FgColor0 = 0xFF000000;		// foreground color (black)
	static final int FgColor1 = 0xFF444444;		// foreground color (dark gray)
}
