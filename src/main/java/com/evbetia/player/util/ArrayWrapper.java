/*
 * Keeps a typed array with a logical size that can be smaller than its length, so callers can
 * reuse one buffer. getData exposes the backing array itself; only the first getSize() entries are
 * meaningful. Capacity grows by doubling inside ensureCapacity, and the caller chooses whether
 * existing contents survive the growth.
 */
package com.evbetia.player.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

public class ArrayWrapper<T> {
	/**
	 * Backing array, created through createArray so its runtime component type is type. Slots from
	 * size onward may hold stale references.
	 */
	T[] data;
	int size;
	Class<T> type;

	public ArrayWrapper(int initialCapacity, Class<T> type) {
		this.type = type;
		data = createArray(initialCapacity);
		size = 0;
	}

	public void assignFrom(Collection<T> c) {
		// No copy on growth, since every slot up to the new size is overwritten right after.
		ensureCapacity(c.size(), false);
		int i=0;
		for(T v : c) {
			data[i++] = v;
		}
		size = i;
	}

	public void assignFrom(T[] a) {
		assignFrom(a, 0, a.length);
	}

	public void assignFrom(T[] source, int sourceOffset, int sourceLen) {
		ensureCapacity(sourceLen, false);

		System.arraycopy(source, sourceOffset, data, 0, sourceLen);
		size = sourceLen;
	}

	public T[] getData() {
		return data;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Growing with copyOnRealloc false leaves all slots of a newly allocated array null.
	 */
	public void setSize(int size, boolean copyOnRealloc) {
		ensureCapacity(size, copyOnRealloc);
		this.size = size;
	}
	
	public int getCapacity() {
		return data.length;
	}

	public void ensureCapacity(int capacity, boolean copyOnRealloc) {
		if (capacity > data.length) {
			// Doubles from the current length, or from 1 if empty: length 0 asking for 5 goes 1,
			// 2, 4, 8. Shrinking never happens.
			int len = data.length > 0 ? data.length : 1;
			while (len < capacity) {
				len <<= 1;
			}

			if (copyOnRealloc) {
				T[] oldData = data;
				data = createArray(len);
				System.arraycopy(oldData, 0, data, 0, oldData.length);
			} else {
				data = createArray(len);
			}
		}
	}

	public void clear() {
		clear(true);
	}

	/**
	 * With false, only size resets, and the old elements stay referenced by the array.
	 */
	public void clear(boolean clearReferences) {
		if (clearReferences) {
			Arrays.fill(data, null);
		}
		size = 0;
	}

	@SuppressWarnings("unchecked")
	public T[] createArray(int length) {
		return (T[]) Array.newInstance(type, length);
	}

	public static <T> ArrayWrapper<T> create(int initialCapacity, Class<T> type) {
		return new ArrayWrapper<T>(initialCapacity, type);
	}
}
