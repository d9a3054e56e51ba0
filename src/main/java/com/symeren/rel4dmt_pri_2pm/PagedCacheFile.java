package com.symeren.rel4dmt_pri_2pm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A file-backed byte array seen through keepPages in-memory pages of 2^pageBits bytes. The static
 * readers (Cache_Int16/Int32/Float) index mLiveDatas[mLivePrev] themselves after GetLive; the
 * sequential getters and putters work on the same pages, so a put shows at once and is written
 * back when its page is evicted. Values are little-endian. Callers serialize access (Dat_Sync).
 */
class PagedCacheFile {
	final int mPageSizeBits;
	final int mPageSizeMask;
	final byte[][] mLiveDatas;
	int mPagePrev = -1;
	int mLivePrev;

	final File mFile;
	final RandomAccessFile mRaf;
	final int[] mLivePages;		// page held by each slot, -1 when empty
	final long[] mLiveUsed;		// LRU stamp of each slot
	final boolean[] mLiveDirty;
	long mUseClock;
	int mPosition;

	PagedCacheFile(File Dir, String Prefix, int SizeBytes, int PageBits, int KeepPages) throws IOException {
		mPageSizeBits = PageBits;
		mPageSizeMask = (1 << PageBits) - 1;
		mLiveDatas = new byte[KeepPages][1 << PageBits];
		mLivePages = new int[KeepPages];
		Arrays.fill(mLivePages, -1);
		mLiveUsed = new long[KeepPages];
		mLiveDirty = new boolean[KeepPages];

		mFile = File.createTempFile(Prefix, null, Dir);
		mRaf = new RandomAccessFile(mFile, "rw");
		// Whole pages, so every page reads in full.
		mRaf.setLength(((long) SizeBytes + mPageSizeMask) & ~(long) mPageSizeMask);
	}

	/** Makes Page live in a slot (reused, or the least recently used one after writing it back). */
	void GetLive(int Page) {
		int Slot = 0;
		for (int s = 0; s < mLivePages.length; s++) {
			if (mLivePages[s] == Page) {
				Slot = s;
				break;
			}
			if (mLiveUsed[s] < mLiveUsed[Slot]) {
				Slot = s;
			}
		}
		if (mLivePages[Slot] != Page) {
			try {
				if (mLiveDirty[Slot]) {
					mRaf.seek((long) mLivePages[Slot] << mPageSizeBits);
					mRaf.write(mLiveDatas[Slot]);
					mLiveDirty[Slot] = false;
				}
				mLivePages[Slot] = Page;
				mRaf.seek((long) Page << mPageSizeBits);
				mRaf.readFully(mLiveDatas[Slot]);
			} catch (IOException e) {
				TLog.logException(e);
			}
		}
		mLiveUsed[Slot] = ++mUseClock;
		mPagePrev = Page;
		mLivePrev = Slot;
	}

	void position(int BytePos) {
		mPosition = BytePos;
	}

	private int Get() {
		int Page = mPosition >>> mPageSizeBits;
		if (mPagePrev != Page) {
			GetLive(Page);
		}
		return mLiveDatas[mLivePrev][mPosition++ & mPageSizeMask] & 0xff;
	}

	private void Put(int Val) {
		int Page = mPosition >>> mPageSizeBits;
		if (mPagePrev != Page) {
			GetLive(Page);
		}
		mLiveDatas[mLivePrev][mPosition++ & mPageSizeMask] = (byte) Val;
		mLiveDirty[mLivePrev] = true;
	}

	short getShort() {
		return (short) (Get() + (Get() << 8));
	}

	int getInt() {
		return Get() + (Get() << 8) + (Get() << 16) + (Get() << 24);
	}

	float getFloat() {
		return Float.intBitsToFloat(getInt());
	}

	void putShort(short Val) {
		Put(Val);
		Put(Val >> 8);
	}

	void putFloat(float Val) {
		int Bits = Float.floatToRawIntBits(Val);
		Put(Bits);
		Put(Bits >> 8);
		Put(Bits >> 16);
		Put(Bits >> 24);
	}

	/** The file and its pages stay; only the position goes back to the start. */
	void Reset() {
		mPosition = 0;
	}

	void Destroy() {
		try {
			mRaf.close();
		} catch (IOException e) {
			TLog.logException(e);
		}
		mFile.delete();
	}
}
