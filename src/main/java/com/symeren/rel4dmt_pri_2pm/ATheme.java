/*
 * Fixed pairs of fully opaque ARGB colours for backgrounds, foregrounds and accents.
 */
package com.symeren.rel4dmt_pri_2pm;

class ATheme {
    static final int BgColor0 = 0xffffffff;
    static final int BgColor1 = 0xffcccccc;
    static final int FgColor0 = 0xff000000;
    static final int FgColor1 = 0xff444444;
    static final int AcColor0 = 0xff88ccff;
    static final int AcColor1 = 0xff0088ff;
}
