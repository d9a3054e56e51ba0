/*
 * Converts raw buffers into numbers: little-endian unsigned and signed integers from binary bytes,
 * integers from hex text through Base16Crypto, and decimal integers from digit text. DecodeTime
 * chains the decimal parser over fixed two-digit fields to fill a seven-byte time array. The
 * static TimeCompat flag decides for every caller whether the year is read as four digits or two.
 */
package com.symeren.rel4dmt_pri_pul;

//数据提取
class DataUtils {

	/**
	 * Subtracted from a four-digit year so it fits in a byte, e.g. 2014 is stored as 14.
	 */
	static final int YearBase = 2000; //千禧年!
	static final int NumTimeBytes = 7; //年,月,日,时,分,秒,星期-共7套 ,兼容 2012-04-22-00-05-30
	/**
	 * When true, DecodeTime reads a four-digit year; when false, a two-digit one.
	 */
	static boolean TimeCompat=false; //兼容

	//读取一个字节数据,变成无符号整数[0-255]
	static int Get8(byte[] buf, int pos) {
		int val = 0;
		val |= ((buf[pos + 0] & 0xFF) << 0);
		return val;
	} // length = 1;

	//读取2个字节数据,变成无符号整数[0-65535]
	static int Get16(byte[] buf, int pos) {
		int val = 0;
		val |= ((buf[pos + 0] & 0xFF) << 0);
		// Little-endian: bytes 0x34, 0x12 give 0x1234 = 4660.
		val |= ((buf[pos + 1] & 0xFF) << 8);
		return val;
	} // length = 2;

	//读取4个字节数据,变成整数(低字节在前)
	static int Get32(byte[] buf, int pos) {
		int val = 0;
		val |= ((buf[pos + 0] & 0xFF) << 0);
		val |= ((buf[pos + 1] & 0xFF) << 8);
		val |= ((buf[pos + 2] & 0xFF) << 16);
		// The top byte lands in the sign bit, so FF FF FF FF yields -1, not 4294967295.
		val |= ((buf[pos + 3] & 0xFF) << 24);
		return val;
	} // length = 4;

	//读取8个字节数据,变成长整数(低字节在前)
	static long Get64(byte[] buf, int pos) {
		long val;
		{
			int low = Get32(buf, pos + 0);
			int high = Get32(buf, pos + 4);
			// Masking the low word stops its sign extension from overwriting the high word, e.g.
			// low = -1 contributes only 0xFFFFFFFF.
			val = (long) high << 32 | low & 0xFFFFFFFFl;
		}
		return val;
	} // length = 8;

	// 字符串提取
	// str = ASC码的字符串

	static int GetHexInt(String str) { //演示-用
		byte[] buf = str.getBytes();
		return Base16Crypto.DecodeInt(buf, 0, buf.length);
	}

	//buf = 位数最好为偶数的字符串,固定为小写字母,大写字母,数字的混合
	static int GetHexInt(byte[] buf, int pos, int len) {
		return Base16Crypto.DecodeInt(buf, pos, len);
	}

	static long GetHexLong(byte[] buf, int pos, int len) {
		long num;
		if (len <= 8) {
			// The mask makes the decoded int unsigned, so a set top bit gives a large positive
			// long.
			num = Base16Crypto.DecodeInt(buf, pos, len) & 0xFFFFFFFFl;
		} else {
			// The last 8 hex chars form the low word and the leading len-8 chars the high word,
			// e.g. len 12 splits 4 + 8.
			int len1 = len - 8;
			int int1 = Base16Crypto.DecodeInt(buf, pos, len1);
			int int2 = Base16Crypto.DecodeInt(buf, pos + len1, 8);
			num = (long) int1 << 32 | int2 & 0xFFFFFFFFl;
		}
		return num;
	}

	static int DecodeHex(byte[] buf, int pos, int len) {
		return Base16Crypto.DecodeInt(buf, pos, len);
	} //buf = 位数最好为偶数的字符串


	// 高速解码整数-常用
	// [buf] 完整输入字符串
	// [pos] 字符串起始位置
	// [len] 字符个数-不能超过9

	//演示-用,跳过非数字字符
	static int ParseIntLeadingZeros(String buf, int pos, int len) {
		int val = 0; //带多个0-用
		for (int i = 0; i < len; i++) {
			char ch = buf.charAt(pos + i);
			// Non-digits are skipped, so "12-3" with len 4 yields 123.
			if (ch >= '0' && ch <= '9') {
				val = val * 10 + (ch - '0');
			}
		}
		return val;
	}

	//实用
	static int ParseIntLeadingZeros(byte[] buf, int pos, int len) {
		int val = 0; //带多个0-用

		// Unlike the String version, Integer.parseInt throws NumberFormatException if the slice
		// holds anything but an optionally signed number.
		val = Integer.parseInt(new String(buf, pos, len));

		return val;
	}

	static byte[] DecodeTime(byte[] buf) {
		return DecodeTime(buf, 0);
	}

	//"2014-01-01-01-20-50"
	//"20140101012050"
	static byte[] DecodeTime(byte[] buf, int pos) {
		// Each field after the year is two digits, e.g. "14010101205003" with TimeCompat false
		// gives {14,1,1,1,20,50,3}.
		byte[] Time = new byte[NumTimeBytes];
		int i;
		if(TimeCompat){
			Time[0] = (byte) (ParseIntLeadingZeros(buf, pos, 4) - YearBase);
			i = pos + 4;
		}else {
			Time[0] = (byte) (ParseIntLeadingZeros(buf, pos, 2));
			i = pos + 2;
		}

		Time[1] = (byte) (ParseIntLeadingZeros(buf, i, 2));
		i += 2;
		Time[2] = (byte) (ParseIntLeadingZeros(buf, i, 2));
		i += 2;
		Time[3] = (byte) (ParseIntLeadingZeros(buf, i, 2));
		i += 2;
		Time[4] = (byte) (ParseIntLeadingZeros(buf, i, 2));
		i += 2;
		Time[5] = (byte) (ParseIntLeadingZeros(buf, i, 2));
		i += 2;
		Time[6] = (byte) (ParseIntLeadingZeros(buf, i, 2));
		i += 2;
		if (i == 0) {
			Time = null;
		}
		return Time;
	}

}
