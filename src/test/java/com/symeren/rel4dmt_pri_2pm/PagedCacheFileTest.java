/*
 * Writes shorts and floats through PagedCacheFile with only two pages kept, so pages are evicted
 * and reloaded. It reads them back both sequentially and by index through EmgRecx's Cache_
 * helpers, then checks that Destroy leaves the folder empty.
 */
package com.symeren.rel4dmt_pri_2pm;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PagedCacheFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void putsSurviveEvictionAndReadBackThroughBothPaths() throws Exception {
		// 16-byte pages, 2 kept: 40 shorts span 5 pages, so early pages are evicted and reloaded.
		PagedCacheFile s = new PagedCacheFile(tmp.getRoot(), "dat_", 80, 4, 2);
		for (int i = 0; i < 40; i++) {
			s.position(i * 2);
			// Values run from -20000 to 19000, inside the short range.
			s.putShort((short) (i * 1000 - 20000));
		}
		s.Reset();
		for (int i = 0; i < 40; i++) {
			assertEquals(i * 1000 - 20000, s.getShort());
			// Reading from the far end while getShort walks forward makes the two paths load
			// different pages.
			assertEquals((39 - i) * 1000 - 20000, EmgRecx.Cache_Int16(s, 39 - i));
		}

		PagedCacheFile f = new PagedCacheFile(tmp.getRoot(), "rms_", 80, 4, 2);
		for (int i = 0; i < 20; i++) {
			f.putFloat(i * -1.5F);
		}
		f.position(0);
		for (int i = 0; i < 20; i++) {
			assertEquals(i * -1.5F, f.getFloat(), 0);
			assertEquals(Float.floatToRawIntBits(i * -1.5F), EmgRecx.Cache_Int32(f, i));
		}
		// A put into the page a reader holds live shows without reloading.
		assertEquals(0F, EmgRecx.Cache_Float(f, 0), 0);
		f.position(4);
		f.putFloat(7.25F);
		assertEquals(7.25F, EmgRecx.Cache_Float(f, 1), 0);

		s.Destroy();
		f.Destroy();
		// Both caches' files are gone after Destroy.
		assertEquals(0, tmp.getRoot().list().length);
	}
}
