/*
 * Keeps paged cache files by name. Creating a buffer first destroys any file already stored under
 * that name, and Destroy releases every buffer.
 */
package com.symeren.rel4dmt_pri;

import java.io.File;
import java.util.HashMap;

public class UniBuffer
{
    void Create ()
    {
    }
    void Destroy ()
    {
        // Keys are copied to an array first because DestroyBuffer removes entries from the map
        // being walked.
        String[] Names = files.keySet().toArray(new String[files.size()]);
        for(int i=0; i<Names.length; i++) {
            DestroyBuffer(Names[i]);
        }
    }

	final HashMap<String, PagedCacheFile> files = new HashMap<String, PagedCacheFile>();

    PagedCacheFile CreateBuffer (String name, String Prefix, File TheCacheDir, int Size, int BytesPerScreen)
    {
        PagedCacheFile file;
        try {
            DestroyBuffer(name);
            final int PageSize = 65536;
            // Pages for three screens, rounded up: 100000 bytes per screen gives 300000 bytes,
            // which is 5 pages of 65536.
            final int MaxCachePages = (BytesPerScreen * 3 + PageSize - 1) / PageSize;
            file = new PagedCacheFile(TheCacheDir, Prefix, Size, 16, MaxCachePages);
            files.put(name, file);
        } catch(Exception e) {
            // Any failure returns null, and by then the old buffer of that name is already gone.
            file = null;
        }
        return file;
    }

    void DestroyBuffer (String name)
    {
        PagedCacheFile file = GetBuffer(name);
        if(file != null) {
            file.Destroy();
            files.remove(name);
        }
    }

    PagedCacheFile GetBuffer (String name)
    {
        return (PagedCacheFile) files.get(name);
  	}
}
