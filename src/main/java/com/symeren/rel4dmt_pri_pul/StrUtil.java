/*
 * Null-tolerant string comparisons plus position scanners for CharSequence text. The equality and
 * list-search methods treat two nulls as equal, and the prefix and suffix tests return false for a
 * null subject. The ignore-case prefix and suffix tests fold only ASCII letters. The scanners take
 * a start position and return an index into the text, or -1 or the end position when nothing is
 * found.
 */
package com.symeren.rel4dmt_pri_pul;

class StrUtil
{
  /**
   * Returns the first index whose entry equals Str, or -1. A null Str matches a null entry; e.g.
   * Str "b" with entries "a","b" gives 1.
   */
  public static int StringIndexOf(boolean IgnoreCase,String Str,String... StringArray)
    {
    if (IgnoreCase)
      for(int i=0;i<StringArray.length;i++)
        {
        if (EqualsIgnoreCase(Str,StringArray[i]))
          {
          return i;
          }
        }
    else
      for(int i=0;i<StringArray.length;i++)
        {
        if (Equals(Str,StringArray[i]))
          {
          return i;
          }
        }
    return -1;
    }

  public static int StringIndexOf(String Str,String... StringArray)
    {
    return StringIndexOf(false,Str,StringArray);
    }

  public static boolean EqualsToAny(String Str,String... Strs)
    {
    for(int i=0;i<Strs.length;i++)
      {
      if (Equals(Str,Strs[i]))
        {
        return true;
        }
      }
    return false;
    }

  public static boolean EqualsToAnyIgnoreCase(String Str,String... Strs)
    {
    for(int i=0;i<Strs.length;i++)
      {
      if (Equals(Str,Strs[i],true))
        {
        return true;
        }
      }
    return false;
    }

  /**
   * Two nulls are equal; a null and a non-null string are not.
   */
  public static boolean Equals(String s1,String s2)
    {
    return s1==null?s2==null:s1.equals(s2);
    }

  public static boolean Equals(String s1,String s2,boolean IgnoreCase)
    {
    return s1==null?s2==null:IgnoreCase?s1.equalsIgnoreCase(s2):s1.equals(s2);
    }

  public static boolean EqualsIgnoreCase(String s1,String s2)
    {
    return Equals(s1,s2,true);
    }

  public static boolean StartsWith(String Str,String Word)
    {
    return Str!=null && Str.startsWith(Word);
    }

  /**
   * Compares char by char without building new strings. On a mismatch both chars get bit 0x20 set,
   * which maps ASCII upper case to lower case, and they count as equal only if the result is a
   * letter a-z. So 'A' matches 'a', but '@' and '`' do not even though they fold together, and
   * non-ASCII letters must match exactly. An empty Word gives true.
   */
  public static boolean StartsWithIgnoreCase(String Str,String Word)
    {
    if (Str==null) { return false; }
    if (Word==null) { return false; }
    int s1len=Str.length();
    int s2len=Word.length();
    if (s1len<s2len) { return false; }
    for (int i=0;i<s2len;i++)
      {
      char ch1=Str.charAt(i);
      char ch2=Word.charAt(i);
      if (ch1!=ch2)
        {
        ch1|=0x20;
        ch2|=0x20;
        if (ch1!=ch2 || ch1<'a' || ch1>'z') { return false; }
        }
      }
    return true;
    }

  public static boolean StartsWith(String Str,String Word,boolean IgnoreCase)
    {
    return IgnoreCase?StartsWithIgnoreCase(Str,Word):StartsWith(Str,Word);
    }

  public static boolean StartsWithAny(boolean IgnoreCase,String Str,String... Strs)
    {
    if (Str==null) { return false; }
    for(int i=0;i<Strs.length;i++)
      {
      if (StartsWith(Str,Strs[i],IgnoreCase))
        {
        return true;
        }
      }
    return false;
    }

  public static boolean EndsWith(String Str,String Word)
    {
    return Str!=null && Str.endsWith(Word);
    }

  public static boolean EndsWithIgnoreCase(String Str,String Word)
    {
    if (Str==null) { return false; }
    if (Word==null) { return false; }
    int s1len=Str.length();
    int s2len=Word.length();
    if (s1len<s2len) { return false; }
    // Turns the lengths into last indexes so i counts back from both ends. E.g. "NAME.TXT" with
    // ".txt" compares T/t, X/x, T/t, then '.'/'.'.
    s1len--;
    s2len--;
    for (int i=0;i<=s2len;i++)
      {
      char ch1=Str.charAt(s1len-i);
      char ch2=Word.charAt(s2len-i);
      if (ch1!=ch2)
        {
        ch1|=0x20;
        ch2|=0x20;
        if (ch1!=ch2 || ch1<'a' || ch1>'z') { return false; }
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
    if (Str==null) { return false; }
    for(int i=0;i<Strs.length;i++)
      {
      if (EndsWith(Str,Strs[i],IgnoreCase))
        {
        return true;
        }
      }
    return false;
    }

  /**
   * Also counts U+FEFF, the byte order mark, as space, but not form feed or other Unicode spaces.
   */
  public static boolean IsSpace(char ch)
    {
    return ch=='\ufeff' || ch==' ' || ch=='\t' || ch=='\r' || ch=='\n';
    }

  public static boolean IsAlpha(char ch)
    {
    // Every char above 128 counts as a letter, so any non-ASCII text passes. ASCII letters are
    // tested by folding with 0x20.
    return ch>128 ||
      ((ch|0x20)>='a' && (ch|0x20)<='z') || ch=='_';
    }

  public static boolean IsNumber(char ch)
    {
    return ch>='0' && ch<='9';
    }

  public static boolean IsAlNum(char ch)
    {
    return ch>128 ||
      ((ch|0x20)>='a' && (ch|0x20)<='z') ||
      (ch>='0' && ch<='9') ||
      ch=='_';
    }

  /**
   * Returns the index of the first FindCh at or after Pos, or -1. Pos is read after its increment,
   * hence Pos-1.
   */
  public static int ForeIndexOfEx(CharSequence Text,int Pos,char FindCh)
    {
    int Len=Text.length();
    while(Pos<Len)
      {
      char ch=Text.charAt(Pos);
      Pos++;
      if (ch==FindCh)
        {
        return Pos-1;
        }
      }
    return -1;
    }

  /**
   * Searches from Pos down to 0 inclusive, so Pos must be below Text.length(). Returns the match
   * index or -1.
   */
  public static int BackIndexOfEx(CharSequence Text,int Pos,char FindCh)
    {
    while(Pos>=0)
      {
      char ch=Text.charAt(Pos);
      Pos--;
      if (ch==FindCh)
        {
        return Pos+1;
        }
      }
    return -1;
    }


  /**
   * Returns the first non-blank index at or after Pos, or the length when the rest is blank; a Pos
   * past the end comes back unchanged. Without WithNewLineChars only space and tab are skipped.
   * Example: "  x" from 0 gives 2.
   */
  public static int ForeSkipSpacesEx(CharSequence Text,int Pos,boolean WithNewLineChars)
    {
    int Len=Text.length();
    if (WithNewLineChars)
      {
      while(Pos<Len)
        {
        char ch=Text.charAt(Pos);
        Pos++;
        if (ch!=' ' && ch!='\t' && ch!='\r' && ch!='\n')
          {
          return Pos-1;
          }
        }
      }
    else
      {
      while(Pos<Len)
        {
        char ch=Text.charAt(Pos);
        Pos++;
        if (ch!=' ' && ch!='\t')
          {
          return Pos-1;
          }
        }
      }
    return Pos;
    }

  /**
   * Returns the last non-blank index at or before Pos, or -1 when everything down to 0 is blank.
   * E.g. "ab  " from 3 gives 1.
   */
  public static int BackSkipSpacesEx(CharSequence Text,int Pos,boolean WithNewLineChars)
    {
    if (WithNewLineChars)
      {
      while(Pos>=0)
        {
        char ch=Text.charAt(Pos);
        Pos--;
        if (ch!=' ' && ch!='\t' && ch!='\r' && ch!='\n')
          {
          return Pos+1;
          }
        }
      }
    else
      {
      while(Pos>=0)
        {
        char ch=Text.charAt(Pos);
        Pos--;
        if (ch!=' ' && ch!='\t')
          {
          return Pos+1;
          }
        }
      }
    return Pos;
    }


  }
