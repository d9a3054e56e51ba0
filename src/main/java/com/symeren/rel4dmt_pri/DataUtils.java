/*
 * Little-endian binary field readers, hex-text number decoders and a decimal time parser used
 * while reading recorded data. The hex helpers all delegate to Base16Crypto.DecodeInt. DecodeTime
 * turns a run of ASCII digits into a fixed seven-byte time, with the year layout chosen by the
 * shared TimeCompat flag.
 */
package com.symeren.rel4dmt_pri;

class DataUtils {

    static final int NumTimeBytes = 7;
    static final int YearBase = 2000;

    /**
     * Global switch read by every DecodeTime call: when true the year is four digits and stored as
     * an offset from YearBase, otherwise two digits stored as written.
     */
    static boolean TimeCompat = false;

    static int Get8 (byte[] bp, int at) {
        return bp[at+0] & 0xff;
    }

    /**
     * Bytes are little-endian, so {0x34, 0x12} yields 0x1234; each byte is masked so sign bits
     * never spread into the result.
     */
    static int Get16 (byte[] bp, int at) {
        return (bp[at+0] & 0xff) |
        ((bp[at+1] & 0xff) << 8) ;
    }

    static int Get32 (byte[] bp, int at) {
        return (bp[at+0] & 0xff) |
        ((bp[at+1] & 0xff) << 8) |
        ((bp[at+2] & 0xff) << 16)|
        ((bp[at+3] & 0xff) << 24);
    }

    static long Get64 (byte[] bp, int at) {
        // The low word is masked to unsigned before the OR, otherwise a set bit 31 would
        // sign-extend and fill the high word with ones.
        return (Get32(bp, at+0) & 0xffffffffL) |
        ((long)Get32(bp, at+4) << 32);
    }

    //
    // Generic Helpers ...
    //
    static int GetHexInt (String numStr) {
        byte[] numBuf = numStr.getBytes();
        return Base16Crypto.DecodeInt (numBuf, 0, numBuf.length);
    }

    static int GetHexInt (byte[] numBuf, int offset, int length) {
        return Base16Crypto.DecodeInt (numBuf, offset, length);
    }

    static long GetHexLong (byte[] numBuf, int offset, int length) {
        // Up to eight hex digits fit one int; the mask turns a result like 0xFFFFFFFF into a
        // positive long.
        if (length <= 8)
            return Base16Crypto.DecodeInt (numBuf, offset, length) & 0xffffffffL;

        // leading digits form the high word, the last 8 digits the low word
        int lod = length - 8;
        int hid = Base16Crypto.DecodeInt (numBuf, offset , lod);
        int lod2 = Base16Crypto.DecodeInt (numBuf, offset + lod, 8);
        return ((long) hid << 32) | (lod2 & 0xffffffffL);
    }

    static int DecodeHex (byte[] lenBuf, int offset, int length) {
        return Base16Crypto.DecodeInt (lenBuf, offset, length);
    }

    static int ParseIntLeadingZeros (String str, int offset, int maxlen) {
        int n = 0;
        // Non-digit characters are skipped rather than rejected, so "0 7" gives 7; the string must
        // still hold offset+maxlen characters.
        for (int i = 0; i < maxlen; i++) {
            char d = str.charAt(offset + i);
            if (d >= '0' && d <= '9')
                n = n * 10 + (d - '0');
        }
        return n;
    }

    static int ParseIntLeadingZeros (byte[] sTime, int offset, int maxlen) {
        String str = new String(sTime, offset, maxlen);
        // Unlike the String overload, any non-digit here makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt (str);
    }

    static byte[] DecodeTime (byte[] sTime) {
        return DecodeTime (sTime, 0);
    }
    
    /**
     * Decode "YYYYMMDDhhmmss" (TimeCompat) or "YYMMDDhhmmss"
     * into NumTimeBytes bytes.
     */
    static byte[] DecodeTime (byte[] sTime, int offset) {
        byte[] Time = new byte[NumTimeBytes];
        int at = offset;

        // A year field followed by six two-digit fields is read, so 14 digits are consumed, or 16
        // with TimeCompat; for example "2023" is stored as 23.
        if (TimeCompat) {
            Time[0] = (byte)(ParseIntLeadingZeros (sTime, at, 4) - YearBase);
            at += 4;
        } else {
            Time[0] = (byte)ParseIntLeadingZeros (sTime, at, 2);
            at += 2;
        }

        Time[1] = (byte)ParseIntLeadingZeros (sTime, at, 2);
        at += 2;
        Time[2] = (byte)ParseIntLeadingZeros (sTime, at, 2);
        at += 2;
        Time[3] = (byte)ParseIntLeadingZeros (sTime, at, 2);
        at += 2;
        Time[4] = (byte)ParseIntLeadingZeros (sTime, at, 2);
        at += 2;
        Time[5] = (byte)ParseIntLeadingZeros (sTime, at, 2);
        at += 2;
        Time[6] = (byte)ParseIntLeadingZeros (sTime, at, 2);
        at += 2;

        if (at == 0)
            Time = null;

        return Time;
    }

}
