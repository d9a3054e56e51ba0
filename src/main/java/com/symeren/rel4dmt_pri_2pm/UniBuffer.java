/*
 * Owns named PagedCacheFile buffers in a map, creating them in the cache directory with a page
 * budget sized from screen bytes and destroying them by name or all at once.
 */
package com.symeren.rel4dmt_pri_2pm;

import java.io.File;
import java.util.HashMap;

public class UniBuffer
{
	final HashMap<String, PagedCacheFile> files = new HashMap<String, PagedCacheFile>();
	
	void Create()
	{
	}
	void Destroy()
	{
		// Keys are copied first because DestroyBuffer removes entries while the loop runs.
		String FileList[] = files.keySet().toArray(new String[files.size()]);
		for (String FileName : FileList)
		{
			DestroyBuffer(FileName);
		}
	}
	PagedCacheFile CreateBuffer(String Name, String Prefix, File TheCacheDir, int Size, int BytesPerScreen)
	{
		PagedCacheFile Buf = null;
		{
			try
			{
				// An existing buffer with this name is destroyed even if creating the new one
				// fails.
				DestroyBuffer(Name);
				int KeepRange = BytesPerScreen * 3;	// 3x screen
				// Rounds three screens up to whole 64 KiB pages: 50000 bytes per screen gives
				// 150000, which is 3 pages.
				int KeepPageNum = (KeepRange + 65536 - 1) / 65536;
				Buf = new PagedCacheFile(TheCacheDir, Prefix, Size, 16, KeepPageNum);
				files.put(Name, Buf);
			}
			catch (Exception e)
			{
				// On any exception the name stays unregistered and null is returned.
				Buf = null;
			}
		}
		return Buf;
	}
	void DestroyBuffer(String Name)
	{
		PagedCacheFile Buf = GetBuffer(Name);
		if (Buf != null)
		{
			Buf.Destroy();
			files.remove(Name);
		}
	}
	PagedCacheFile GetBuffer(String Name)
	{
		return files.get(Name);
	}
}
