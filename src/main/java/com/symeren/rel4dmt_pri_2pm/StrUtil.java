/*
 * Provides null-tolerant string equality, prefix and suffix tests, ASCII character classes, and
 * character scans over a CharSequence. The case-insensitive prefix and suffix tests fold only
 * ASCII letters through the 0x20 case bit, while the equality helpers use String.equalsIgnoreCase.
 * The scan helpers take a start position and return where they stopped, or -1.
 */
package com.symeren.rel4dmt_pri_2pm;

class StrUtil
{
	/**
	 * Returns the index of the first entry equal to Str, or -1. A null Str matches a null entry,
	 * because Equals treats two nulls as equal.
	 */
	public static int StringIndexOf(boolean IgnoreCase,String Str,String... StringArray)
	{
		if(IgnoreCase)
		{
			for(int i=0;i<StringArray.length;++i)
				if(EqualsIgnoreCase(Str,StringArray[i]))
					return i;
		}
		else
		{
			for(int i=0;i<StringArray.length;++i)
				if(Equals(Str,StringArray[i]))
					return i;
		}
		return -1;
	}
	public static int StringIndexOf(String Str,String... StringArray)
	{
		return StringIndexOf(false,Str,StringArray);
	}
	public static boolean EqualsToAny(String Str,String... Strs)
	{
		for(int i=0;i<Strs.length;++i)
			if(Equals(Str,Strs[i]))
				return true;
		return false;
	}
	public static boolean EqualsToAnyIgnoreCase(String Str,String... Strs)
	{
		for(int i=0;i<Strs.length;++i)
			if(Equals(Str,Strs[i],true))
				return true;
		return false;
	}
	/**
	 * Two nulls are equal; a null and a non-null are not.
	 */
	public static boolean Equals(String s1,String s2) {return s1==null?s2==null:s1.equals(s2);}
	public static boolean Equals(String s1,String s2,boolean IgnoreCase)
	{
		return s1==null?s2==null:IgnoreCase?s1.equalsIgnoreCase(s2):s1.equals(s2);
	}
	public static boolean EqualsIgnoreCase(String s1,String s2) {return Equals(s1,s2,true);}
	/**
	 * A null Str gives false rather than throwing.
	 */
	public static boolean StartsWith(String Str,String Word) {return Str==null?false:Str.startsWith(Word);}
	public static boolean StartsWithIgnoreCase(String Str,String Word)
	{
		//Case-insensitive prefix check, folding only ASCII letters.
		if(Str==null||Word==null)
			return false;
		final int s1len=Str.length();
		final int s2len=Word.length();
		// A Word longer than Str can never be a prefix, and this check also keeps the charAt calls
		// in range.
		if(s1len<s2len)
			return false;
		for(int i=0;i<s2len;++i)
		{
			char ch1=Str.charAt(i);
			char ch2=Word.charAt(i);
			if(ch1!=ch2)
			{
				ch1|=0x20; //mak non_case alpha char lower case.
				ch2|=0x20; //mak non_case alpha char lower case.
				// Mismatched chars pass only when both fold to the same lowercase ASCII letter.
				// 'A' and 'a' both become 0x61 and pass, but '[' and '{' both become 0x7B, which
				// is not a letter, so they fail.
				if
				(
					ch1!=ch2//Compare the mask. If this differs, the chars differ in more than case.
					||
					!//not
					(
						ch1>='a'&&ch1<='z' //check is alpha
					)
				)
					return false;
			}
		}
		return true;
	}
	public static boolean StartsWith(String Str,String Word,boolean IgnoreCase)
	{
		return IgnoreCase?StartsWithIgnoreCase(Str,Word):StartsWith(Str,Word);
	}
	/**
	 * A null Str returns false before any prefix is tried.
	 */
	public static boolean StartsWithAny(boolean IgnoreCase,String Str,String... Strs)
	{
		if(Str==null)
			return false;
		for(int i=0;i<Strs.length;++i)
			if(StartsWith(Str,Strs[i],IgnoreCase))
				return true;
		return false;
	}
	public static boolean EndsWith(String Str,String Word) {return Str==null?false:Str.endsWith(Word);}
	public static boolean EndsWithIgnoreCase(String Str,String Word)
	{
		//Case-insensitive suffix check, folding only ASCII letters.
		if(Str==null||Word==null)
			return false;
		final int s1len=Str.length();
		final int s2len=Word.length();
		if(s1len<s2len)
			return false;
		for(int i=0;i<=s2len-1;++i)
		{
			// i counts from the end of each string, so i=0 compares the two last chars.
			char ch1=Str.charAt(s1len-1-i);
			char ch2=Word.charAt(s2len-1-i);
			if(ch1!=ch2)
			{
				ch1|=0x20; //mak non_case alpha char lower case.
				ch2|=0x20; //mak non_case alpha char lower case.
				if
				(
					ch1!=ch2//Compare the mask. If this differs, the chars differ in more than case.
					||
					!//not
					(
						ch1>='a'&&ch1<='z' //check is alpha
					)
				)
					return false;
			}
		}
		return true;
	}
	public static boolean EndsWith(String Str,String Word,boolean IgnoreCase)
	{
		 return IgnoreCase?EndsWithIgnoreCase(Str,Word):EndsWith(Str,Word);
	}
	public static boolean EndsWithAny(boolean IgnoreCase,String Str,String... Strs)
	{
		if(Str==null)
			return false;
		for(int i=0;i<Strs.length;++i)
			if(EndsWith(Str,Strs[i],IgnoreCase))
				return true;
		return false;
	}
	public static boolean IsSpace(char ch)
	{
		return
		(
			ch==' '||ch=='\t'||ch=='\r'||ch=='\n'
			||
			ch=='\uFEFF' //byte order mark. This must also be a space here.
		);
	}
	public static boolean IsAlpha(char ch)
	{
		// ch>0x80 is strict, so 0x80 itself does not count. The case bit maps 'A'..'Z' onto
		// 'a'..'z', while a char such as '@' (0x40, which becomes 0x60) stays outside the range.
		return
		(
			ch>0x80 //non_ASCII
			||
			(
				((ch|0x20)>='a'&&(ch|0x20)<='z') //alphabet. Use the case bit mask
			)
			||
			ch=='_'
		);
	}
	public static boolean IsNumber(char ch) {return ch>='0'&&ch<='9';}
	public static boolean IsAlNum(char ch)
	{
		return
		(
			ch>0x80 //non_ASCII
			||
			(
				((ch|0x20)>='a'&&(ch|0x20)<='z') //alphabet. Use the case bit mask
			)
			||
			(ch>='0'&&ch<='9')
			||
			ch=='_'
		);
	}
	/**
	 * Scans forward from Pos for FindCh and returns its index, or -1 when the end is reached. A
	 * Pos at or past the length returns -1 at once.
	 */
	public static int ForeIndexOfEx(CharSequence Text,int Pos,char FindCh)
	{
		final int Len=Text.length();
		while(Pos<Len)
		{
			char ch=Text.charAt(Pos);
			if(ch==FindCh)
				return Pos;
			++Pos;
		}
		return -1;
	}
	/**
	 * Scans backward from Pos down to 0. Pos must be below the text length, and a negative Pos
	 * returns -1.
	 */
	public static int BackIndexOfEx(CharSequence Text,int Pos,char FindCh)
	{
		while(Pos>=0)
		{
			char ch=Text.charAt(Pos);
			if(ch==FindCh)
				return Pos;
			--Pos;
		}
		return -1;
	}
	/**
	 * Returns the first index at or after Pos that is not a skipped space, or the text length when
	 * only spaces remain. Unlike IsSpace, it does not skip the byte order mark.
	 */
	public static int ForeSkipSpacesEx(CharSequence Text,int Pos,boolean WithNewLineChars)
	{
		int Len=Text.length();
		if(WithNewLineChars)
		{
			for(;Pos<Len;++Pos)
			{
				char ch=Text.charAt(Pos);
				if(!(ch==' '||ch=='\t'||ch=='\r'||ch=='\n'))
					break;
			}
		}
		else
		{
			for(;Pos<Len;++Pos)
			{
				char ch=Text.charAt(Pos);
				if(!(ch==' '||ch=='\t'))
					break;
			}
		}
		return Pos;
	}
	/**
	 * Returns the last index at or before Pos that is not a skipped space, or -1 when everything
	 * down to the start is space.
	 */
	public static int BackSkipSpacesEx(CharSequence Text,int Pos,boolean WithNewLineChars)
	{
		if(WithNewLineChars)
		{
			while(Pos>=0)
			{
				char ch=Text.charAt(Pos);
				if(!(ch==' '||ch=='\t'||ch=='\r'||ch=='\n'))
					break;
				--Pos;
			}
		}
		else
		{
			while(Pos>=0)
			{
				char ch=Text.charAt(Pos);
				if(!(ch==' '||ch=='\t'))
					break;
				--Pos;
			}
		}
		return Pos;
	}
}
