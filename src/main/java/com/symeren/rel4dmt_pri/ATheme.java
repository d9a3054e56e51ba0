package com.symeren.rel4dmt_pri;

/**
 * All colors are ARGB with alpha 0xFF.
 */
class ATheme {
	// ACCENTUARE
	static final int AcColor0 = 0xFF88CCFF; // ALBASTRU DESCHIS
	static final int AcColor1 = 0xFF0088FF;

	// TEXT / NUMAR / CONTUR
	static final int FgColor0 = 0xFF000000; // NEGRU
	static final int FgColor1 = 0xFF444444; // GRI INCHIS

	// BACKGROUND / FUNDAL
	static final int BgColor0 = 0xFFFFFFFF;
	static final int BgColor1 = 0xFFCCCCCC;

}
