/*
 * Converts byte arrays to and from hexadecimal ASCII text, two digits per byte, high nibble first.
 * When the checksum is requested, Encrypt prefixes eight hex digits holding the int sum of all
 * byte values, and Decrypt rebuilds and compares that sum. Decrypt returns null on any non-hex
 * digit or on a sum mismatch. EncodeInt and DecodeInt read and write a single fixed-width hex
 * field. Test round-trips random arrays through both paths and logs the match count.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.util.Arrays;

//====================================================================
class Base16Crypto
{
	//================================================================
	private final static int CodedChecksumLen = (Integer.SIZE / 8) * 2;	// 4B * 2

	private final static String ClassName = Base16Crypto.class.getSimpleName();

	private static byte[] CryptoCharsUpper = "0123456789ABCDEF".getBytes();
	private static byte[] CryptoCharsLower = "0123456789abcdef".getBytes();

	//================================================================
	static void EncodeInt(byte[] buf, int pos, int len, int val, boolean upper)
	{
		byte[] CryptoChars = upper ? CryptoCharsUpper : CryptoCharsLower;
		// Digits are filled right to left from the low nibble, so bits beyond len*4 are dropped;
		// e.g. val 0x1A3 with len 2 writes "A3".
		for (int i = 0; i < len; i++) {
			buf[pos + len - 1 - i] = CryptoChars[val & 0xF];
			val >>>= 4;
		}
	}

	//================================================================
	static int DecodeInt(byte[] buf, int pos, int len)
	{
		int val = 0;
		for (int i = 0; i < len; i++) {
			int ch = buf[pos + i] & 0xFF;
			if (ch >= '0' && ch <= '9') {
				ch -= '0';
			} else {
				// Setting bit 0x20 folds 'A'..'F' onto 'a'..'f'; anything that then falls outside
				// 10..15 is rejected.
				ch |= 0x20;
				ch -= 'a';
				ch += 10;
				if (ch < 10 || ch > 15) { return -1; }
			}
			// Example "1F" with len 2: 0x1 then (0x1 << 4) | 0xF gives 31.
			val = (val << 4) | ch;
		}
		return val;
	}

	//================================================================
	static byte[] Encrypt(byte[] Src, boolean Checksum, boolean Upper)
	{
		int ChecksumLen = Checksum ? CodedChecksumLen : 0;

		byte[] CryptoChars = Upper ? CryptoCharsUpper : CryptoCharsLower;

		byte[] Enc = new byte[(Src.length * 2) + ChecksumLen];

		int iEnc = 0;

		if (Checksum) {
			// The sum wraps on int overflow; Decrypt sums the same way, so wrapped values still
			// compare equal.
			int Sum = 0;
			for (int i = 0; i < Src.length; i++) {
				Sum += Src[i] & 0xFF;
			}

			// checksum is stored least significant byte first
			for (int i = 0; i < (ChecksumLen / 2); i++) {
				int IntVal = (Sum & 0xFF);
				Sum >>>= 8;

				int Lo = IntVal & 0x0F;
				int Hi = IntVal >>> 4;
				Enc[iEnc++] = CryptoChars[Hi];
				Enc[iEnc++] = CryptoChars[Lo];
			}
		}

		for (int i = 0; i < Src.length; i++) {
			int IntVal = Src[i] & 0xFF;

			int Lo = IntVal & 0x0F;
			int Hi = IntVal >>> 4;
			Enc[iEnc++] = CryptoChars[Hi];
			Enc[iEnc++] = CryptoChars[Lo];
		}

		return Enc;
	}

	// Returns the byte value of two hex chars, or -1 if either is not a hex digit
	private static int GetByteFrom2HexChars(
		int Hi, int Lo)
	{
		int ch = Hi;
		if (ch >= '0' && ch <= '9') {
			ch = ch - '0';
		} else {
			// Same case folding as DecodeInt, so upper- and lowercase digits decode alike.
			ch |= 0x20;
			if ((((ch - 'a') + 10) < 10) || (((ch - 'a') + 10) > 15)) {
				return -1;
			} else {
				ch = ((ch - 'a') + 10);
			}
		}
		int ch1 = Lo;
		if (ch1 >= '0' && ch1 <= '9') {
			ch1 = ch1 - '0';
		} else {
			ch1 |= 0x20;
			if ((((ch1 - 'a') + 10) < 10) || (((ch1 - 'a') + 10) > 15)) {
				return -1;
			} else {
				ch1 = ((ch1 - 'a') + 10);
			}
		}
		return (ch << 4) | ch1;
	}

	static byte[] Decrypt(
		byte[] Enc, boolean Checksum)
	{
		int ChecksumLen = Checksum ? CodedChecksumLen : 0;

		byte[] Raw = new byte[(Enc.length - ChecksumLen) / 2];

		int iRaw = 0;
		int iEnc = 0;	// Enc[iEnc]
		int SumRef = 0;

		if (Checksum) {
			int i = 0;
			while (i < ChecksumLen) {
				int Hi = Enc[iEnc++] & 0xFF;
				int Lo = Enc[iEnc++] & 0xFF;

				int IntVal = GetByteFrom2HexChars(Hi, Lo);
				if (IntVal == -1) {
					return null;
				}

				// Each checksum byte enters at the top and shifts down, which undoes the
				// least-significant-first order. Example "34120000": after the first byte
				// 0x34000000, after the second 0x12340000, after the fourth 0x00001234.
				SumRef = (SumRef >>> 8) | (IntVal << 24);

				i += 2;
			}
		}

		int CodedDataLen = Enc.length - ChecksumLen;
		for (int i = 0; i < CodedDataLen; i += 2) {
			int Hi = Enc[iEnc++] & 0xFF;
			int Lo = Enc[iEnc++] & 0xFF;

			int IntVal = GetByteFrom2HexChars(Hi, Lo);
			if (IntVal == -1) {
				Raw = null;
				break;
			}

			// The checksum is only compared after every data byte has decoded.
			Raw[iRaw++] = (byte)IntVal;
		}

		if (Checksum && (Raw != null)) {
			int Sum = 0;
			for (int i = 0; i < Raw.length; i++) {
				Sum += Raw[i] & 0xFF;
			}

			if (SumRef != Sum) {
				Raw = null;
			}
		}

		return Raw;
	}

	//================================================================
	static void Test(int TestCount, int MinLen, int MaxLen)
	{
		int MatchCount = 0;
		int RLen;
		byte[] Raw, Raw2;
		boolean Checksum, Upper;
		try {
			for (int TestSeq = 0; TestSeq < TestCount; TestSeq++) {
				// The cast truncates, so lengths run from MinLen up to MaxLen - 1.
				RLen = MinLen + (int)(Math.random() * (MaxLen - MinLen));
				Raw = new byte[RLen];

				for (int iRaw = 0; iRaw < RLen; iRaw++) {
					Raw[iRaw] = (byte)(Math.random() * 256);
				}

				Checksum = (Math.random() < 0.5);
				Upper = (Math.random() < 0.5);
				byte[] Enc = Encrypt(Raw, Checksum, Upper);
				Raw2 = Decrypt(Enc, Checksum);

				// A null from Decrypt also counts as a mismatch here.
				if (!Arrays.equals(Raw, Raw2)) {
					if (Config.logging) TLog.i("Array mismatch");
				} else {
					MatchCount++;
				}
			}
			if (Config.logging) TLog.i(ClassName + ".Test: Match = " + MatchCount + " / " + TestCount);
		} catch (Exception e) {
			if (Config.logging) TLog.logException(e);
		}
	}
}
//====================================================================
