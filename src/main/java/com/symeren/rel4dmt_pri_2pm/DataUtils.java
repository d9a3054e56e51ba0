/*
 * Reads little-endian integers and hex text from byte buffers and parses digit strings into a
 * 7-byte time array. The fixed-width readers mask each byte with 0xff so a negative byte never
 * spreads its sign into the result. The hex helpers pass their work to Base16Crypto.DecodeInt. The
 * static flag TimeCompat selects the year width for every caller of DecodeTime.
 */
package com.symeren.rel4dmt_pri_2pm;

class DataUtils
{
	static final int NumTimeBytes = 7;
	static final int YearBase = 2000;
	static boolean TimeCompat = false;
	static int Get8( byte[] buf, int pos )
	{
		return ( buf[pos+0] & 0xff );
	}
	/**
	 * Byte pos is the low byte, so the bytes {0x34, 0x12} give 0x1234; the result is always in the
	 * range 0 to 65535.
	 */
	static int Get16( byte[] buf, int pos )
	{
		return
		  ( ( buf[pos+0] & 0xff ) << 0 ) |
		  ( ( buf[pos+1] & 0xff ) << 8 );
	}
	/**
	 * When the byte at pos+3 is 0x80 or more, the int comes out negative.
	 */
	static int Get32( byte[] buf, int pos )
	{
		return
		  ( ( buf[pos+0] & 0xff ) << 0 ) |
		  ( ( buf[pos+1] & 0xff ) << 8 ) |
		  ( ( buf[pos+2] & 0xff ) << 16 ) |
		  ( ( buf[pos+3] & 0xff ) << 24 );
	}
	static long Get64( byte[] buf, int pos )
	{
		int low = Get32( buf, pos + 0 );
		int high = Get32( buf, pos + 4 );
		// The low word is masked before widening, since a negative int would otherwise fill the
		// high 32 bits with ones.
		long qwrd = ( ( (long)low ) & 0xFFFFFFFFL ) |
					( ( (long)high ) << 32 );
		return qwrd;
	}
	
	static int GetHexInt( String str )
	{
		byte[] buf = str.getBytes();
		return Base16Crypto.DecodeInt( buf, 0, buf.length );
	}
	static int GetHexInt( byte[] buf, int pos, int len )
	{
		return Base16Crypto.DecodeInt( buf, pos, len );
	}
	/**
	 * Up to 8 digits are decoded as one unsigned 32-bit word. A longer string is split so its last
	 * 8 digits form the low word and the rest the high word: with len 10, "12" gives the high word
	 * and "00000000" the low word, which yields 0x1200000000.
	 */
	static long GetHexLong( byte[] buf, int pos, int len )
	{
		long rst = 0;
		if ( len <= 8 )
		{
			rst = Base16Crypto.DecodeInt( buf, pos, len ) & 0xFFFFFFFFL;
		}
		else
		{
			int lenH = len - 8;
			int high = Base16Crypto.DecodeInt( buf, pos, lenH );
			int low = Base16Crypto.DecodeInt( buf, pos + lenH, 8 );
			
			rst = ( ( (long)low ) & 0xFFFFFFFFL ) |
				( ( (long)high ) << 32 );
		}
		return rst;
	}
	static int DecodeHex( byte[] Buf, int pos, int len ) // Buf = "fffF"
	{
		return Base16Crypto.DecodeInt( Buf, pos, len );
	}
	/**
	 * Non-digit characters are skipped instead of failing, so "0a7" gives 7.
	 */
	static int ParseIntLeadingZeros( String s, int pos, int len )
	{
		int val = 0;
		int c = 0;
		for ( int i = 0; i < len; i++ )
		{
			c = s.charAt( pos + i );
			if ( c < '0' || c > '9' )
				continue;
			val = val * 10 + ( c - '0' );
		}
		return val;
	}
	
	/**
	 * Unlike the String overload, this one throws NumberFormatException on any non-digit.
	 */
	static int ParseIntLeadingZeros( byte[] buf, int pos, int len )
	{
		return Integer.parseInt( new String( buf, pos, len ) );
	}
	
	static byte[] DecodeTime( byte[] buf )
	{
		return DecodeTime( buf, 0 );
	}
	/**
	 * Reads the year (4 digits minus YearBase when TimeCompat is set, otherwise 2 digits) and then
	 * six 2-digit fields, so it reads 16 characters or 14. Without TimeCompat, "20120510123456"
	 * gives {20,12,5,10,12,34,56}.
	 */
	static byte[] DecodeTime( byte[] buf, int pos ) // buf = "20120510123456"
	{
		byte[] Time = new byte[NumTimeBytes];
		
		if ( TimeCompat )
		{
			Time[0] = (byte)( ParseIntLeadingZeros( buf, pos, 4 ) - YearBase );
			pos += 4;
		}else{
			Time[0] = (byte)ParseIntLeadingZeros( buf, pos, 2 );
			pos += 2;
		}
		Time[1] = (byte)ParseIntLeadingZeros( buf, pos, 2 );
		pos += 2;
		Time[2] = (byte)ParseIntLeadingZeros( buf, pos, 2 );
		pos += 2;
		
		Time[3] = (byte)ParseIntLeadingZeros( buf, pos, 2 );
		pos += 2;
		Time[4] = (byte)ParseIntLeadingZeros( buf, pos, 2 );
		pos += 2;
		Time[5] = (byte)ParseIntLeadingZeros( buf, pos, 2 );
		pos += 2;
		Time[6] = (byte)ParseIntLeadingZeros( buf, pos, 2 );
		pos += 2;
		if ( pos == 0 )
		{
			Time = null;
		}
		return Time;
	}
}
