/*
 * Owns named paged cache files: creating a name replaces any buffer already stored under it, and
 * Destroy releases all of them.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.File;
import java.util.HashMap;

public class UniBuffer
{
	final HashMap<String,PagedCacheFile> files = new HashMap<String,PagedCacheFile>();

	void Create()
	{
	}

	void Destroy()
	{
		// The keys are copied into an array first, because DestroyBuffer removes entries from the
		// map while the loop runs.
		String[] keys=files.keySet().toArray(new String[files.size()]);
		for (String key : keys) DestroyBuffer(key);
	}

	PagedCacheFile CreateBuffer(String Name,String Prefix,File TheCacheDir,int Size,int BytesPerScreen)
	{
		PagedCacheFile cache=null;
		try
		{
			// The old buffer is destroyed before the new one is built, so if construction throws,
			// the name ends up with no buffer and null is returned.
			DestroyBuffer(Name);
			int NumPages=(65536+Size-1)/65536;
			// keep enough 64 KiB pages for three screens
			int NumKeeps=(3*BytesPerScreen+65535)/65536;
			cache=new PagedCacheFile(TheCacheDir,Prefix,Size,16,NumKeeps);
			files.put(Name,cache);
		}
		catch (Exception e)
		{
			cache=null;
		}
		return cache;
	}

	void DestroyBuffer(String Name)
	{
		PagedCacheFile cache=GetBuffer(Name);
		if (cache!=null)
		{
			cache.Destroy();
			files.remove(Name);
		}
	}

	PagedCacheFile GetBuffer(String Name)
	{
		return files.get(Name);
	}
}
