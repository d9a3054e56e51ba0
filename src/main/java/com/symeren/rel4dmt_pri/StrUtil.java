/*
 * Provides null-tolerant string comparisons, prefix and suffix tests, character classes, and
 * scanning helpers over a CharSequence. The comparison methods treat two nulls as equal. The
 * case-insensitive prefix and suffix tests fold only ASCII letters. The scanning methods take a
 * start position, move forward or backward, and return a position or -1.
 */
package com.symeren.rel4dmt_pri;

/**
 * String Utilities
 */
class StrUtil {
	
	/**
	 * Returns the index of the first array element equal to Str, or -1; a null Str matches a null
	 * element.
	 */
	public static int StringIndexOf(boolean IgnoreCase, String Str, String ... StringArray) {
		int i;
		if(IgnoreCase) {
			for(i = 0; i < StringArray.length; i++) {
				if(EqualsIgnoreCase(Str, StringArray[i]))
				return i;
			}
		} 
		else {
			for(i = 0; i < StringArray.length; i++) {
				if(Equals(Str, StringArray[i]))
					return i;
			}
		}
		return -1;
	}
	
	public static int StringIndexOf(String Str, String ... StringArray) {
		return StringIndexOf(false, Str, StringArray);
	}
	
	public static boolean EqualsToAny(String Str, String ... Strs) {
		for(int i = 0; i < Strs.length; i++) {
			if(Equals(Str, Strs[i]))
				return true;
		}
		return false;
	}
	
	public static boolean EqualsToAnyIgnoreCase(String Str, String ... Strs) {
		for(int i = 0; i < Strs.length; i++) {
			if(Equals(Str, Strs[i], true))
				return true;
		}
		return false;
	}
	
	public static boolean Equals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}
	
	/**
	 * A null s1 equals only a null s2; otherwise the result comes from String.equals or
	 * equalsIgnoreCase.
	 */
	public static boolean Equals(String s1, String s2, boolean IgnoreCase) {
		return s1 == null ? s2 == null : IgnoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}
	
	public static boolean EqualsIgnoreCase(String s1, String s2) {
		return Equals(s1, s2, true);
	}

	public static boolean StartsWith(String Str, String Word) {
		return Str == null ? false : Str.startsWith(Word);
	}
	
	/**
	 * Folding sets bit 0x20, and a differing pair is accepted only if both become the same
	 * lowercase ASCII letter. 'A' (0x41) and 'a' (0x61) match. '@' (0x40) and '`' (0x60) both
	 * become 0x60 but fail the letter check. Non-ASCII characters must match exactly.
	 */
	public static boolean StartsWithIgnoreCase(String Str, String Word) {
		if(Str == null || Word == null)
			return false;
		int s1len = Str.length(), s2len = Word.length();
		if(s1len < s2len)
			return false;
		else {
			for(int i = 0; i < s2len; i++) {
				char ch1 = Str.charAt(i), ch2 = Word.charAt(i);
				if(ch1 != ch2) {
					ch1 |= 0x20; ch2 |= 0x20;
					if(ch1 != ch2 || ch1 < 'a' || ch1 > 'z')
						return false;
				}
			}
			return true;
		}		
	}
	
	public static boolean StartsWith(String Str, String Word, boolean IgnoreCase) {
		return IgnoreCase ? StartsWithIgnoreCase(Str, Word) : StartsWith(Str, Word);		
	}
	
	public static boolean StartsWithAny(boolean IgnoreCase, String Str, String ... Strs) {
		if(Str != null)
			for(int i = 0; i < Strs.length; i++) {
				if(StartsWith(Str, Strs[i], IgnoreCase))
					return true;
			}
		return false;
	}

	public static boolean EndsWith(String Str, String Word) {
		return Str == null ? false : Str.endsWith(Word);
	}
	
	public static boolean EndsWithIgnoreCase(String Str, String Word) {
		if(Str == null || Word == null)
			return false;
		int s1len = Str.length(), s2len = Word.length(), i = 0;
		if(s1len < s2len)
			return false;
		else {
			// Turns the lengths into last indices, so i counts characters from the end of both
			// strings, running from 0 to Word's last index.
			s1len--; s2len--;
			while(i <= s2len) {
				char ch1 = Str.charAt(s1len - i), ch2 = Word.charAt(s2len - i);
				if(ch1 != ch2) {
					ch1 |= 0x20; ch2 |= 0x20;
					if(ch1 != ch2 || ch1 < 'a' || ch1 > 'z')
						return false;
				}
				++i;
			}
			return true;
		}		
	}
	
	public static boolean EndsWith(String Str, String Word, boolean IgnoreCase) {
		return IgnoreCase ? EndsWithIgnoreCase(Str, Word) : EndsWith(Str, Word);		
	}
	
	public static boolean EndsWithAny(boolean IgnoreCase, String Str, String ... Strs) {
		if(Str != null)
			for(int i = 0; i < Strs.length; i++) {
				if(EndsWith(Str, Strs[i], IgnoreCase))
					return true;
			}
		return false;
	}
	
	public static boolean IsSpace(char ch) {
		return (ch == 0xFEFF/*Unicode BOM*/ || ch == 32 || ch == 9 || ch == 13 || ch == 10) ? true : false;
	}
	
	public static boolean IsAlpha(char ch) {
		// Any character above 0x80 counts as a letter, as do ASCII letters and underscore; OR-ing
		// 0x20 folds uppercase ASCII to lowercase before the range test.
		return (ch > 0x80 || (ch | 0x20) >= 'a' && (ch | 0x20) <= 'z' || ch == '_') ? true : false;
	}
	
	public static boolean IsNumber(char ch) {
		return (ch >= '0' && ch <= '9') ? true : false;
	}
	
	public static boolean IsAlNum(char ch) {
		return (ch > 0x80 || (ch | 0x20) >= 'a' && (ch | 0x20) <= 'z' || ch >= '0' && ch <= '9' || ch == '_') ? true : false;
	}
	
	/**
	 * Scans forward from Pos for FindCh and returns its index, or -1 if it is not found before the
	 * end; a Pos at or past the length gives -1.
	 */
	public static int ForeIndexOfEx(CharSequence Text, int Pos, char FindCh) {
		char ch;
		int Len = Text.length();
		while(Pos < Len && (ch = Text.charAt(Pos)) != FindCh)
			++Pos;
		if(Pos >= Len)
			return -1;
		else
			return Pos;
	}
	
	/**
	 * Scans backward from Pos down to 0 inclusive, so Pos must be below the text length; returns
	 * -1 if FindCh does not occur.
	 */
	public static int BackIndexOfEx(CharSequence Text, int Pos, char FindCh) {
		char ch;
		while(Pos >= 0 && (ch = Text.charAt(Pos)) != FindCh)
			--Pos;
		if(Pos < 0)
			return -1;
		else
			return Pos;
	}
	
	/**
	 * Returns the first position at or after Pos that is not a space or tab (nor CR or LF when
	 * WithNewLineChars is set); this is the length if only such characters remain.
	 */
	public static int ForeSkipSpacesEx(CharSequence Text, int Pos, boolean WithNewLineChars) {
		char ch;
		int Len = Text.length();
		if(WithNewLineChars) {
			while(Pos < Len && ((ch = Text.charAt(Pos)) == ' ' || ch == '\t' || ch == '\r' || ch == '\n'))
				++Pos;
		} else {
			while(Pos < Len && ((ch = Text.charAt(Pos)) == ' ' || ch == '\t'))
				++Pos;
		}
		return Pos;
	}
	
	/**
	 * Returns the last position at or before Pos that is not whitespace in the same sense, or -1
	 * if everything back to the start is whitespace.
	 */
	public static int BackSkipSpacesEx(CharSequence Text, int Pos, boolean WithNewLineChars) {
		char ch;
		if(WithNewLineChars) {
			while(Pos >= 0 && ((ch = Text.charAt(Pos)) == ' ' || ch == '\t' || ch == '\r' || ch == '\n'))
				--Pos;
		} else {
			while(Pos >= 0 && ((ch = Text.charAt(Pos)) == ' ' || ch == '\t'))
				--Pos;
		}
		return Pos;
	}	
	
}
