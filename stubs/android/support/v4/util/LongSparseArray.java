/*
 * Stand-in for android.support.v4.util.LongSparseArray (absent from support-v4 r7): a map from long
 * keys to values kept in key order, with the members the app calls.
 */
package android.support.v4.util;

import java.util.Arrays;

public class LongSparseArray<E> {

	private long[] mKeys = new long[10];
	private Object[] mValues = new Object[10];
	private int mSize;

	@SuppressWarnings("unchecked")
	public E get(long key) {
		int i = Arrays.binarySearch(mKeys, 0, mSize, key);
		return i < 0 ? null : (E) mValues[i];
	}

	public void put(long key, E value) {
		int i = Arrays.binarySearch(mKeys, 0, mSize, key);
		if (i >= 0) {
			mValues[i] = value;
			return;
		}
		i = ~i;
		if (mSize == mKeys.length) {
			mKeys = Arrays.copyOf(mKeys, mSize * 2);
			mValues = Arrays.copyOf(mValues, mSize * 2);
		}
		System.arraycopy(mKeys, i, mKeys, i + 1, mSize - i);
		System.arraycopy(mValues, i, mValues, i + 1, mSize - i);
		mKeys[i] = key;
		mValues[i] = value;
		mSize++;
	}

	public void remove(long key) {
		int i = Arrays.binarySearch(mKeys, 0, mSize, key);
		if (i >= 0) {
			System.arraycopy(mKeys, i + 1, mKeys, i, mSize - i - 1);
			System.arraycopy(mValues, i + 1, mValues, i, mSize - i - 1);
			mSize--;
			mValues[mSize] = null;
		}
	}

	public int size() {
		return mSize;
	}

	public long keyAt(int index) {
		return mKeys[index];
	}

	/**
	 * A missing key gives -1 here. The library gives the negative binary-search result, so test
	 * only for below zero.
	 */
	public int indexOfKey(long key) {
		int i = Arrays.binarySearch(mKeys, 0, mSize, key);
		return i < 0 ? -1 : i;
	}
}
