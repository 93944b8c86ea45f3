package com.evbetia.util;

/**
 * A window on a char array, used by RowTokenizer to hand out rows without copying them. The array
 * is shared, so a segment is only valid while the array content stays unchanged.
 */
public class Segment implements CharSequence
{
	public char[] array;
	public int offset;
	public int count;

	public Segment()
	{
	}

	public Segment(char[] array, int offset, int count)
	{
		this.array= array;
		this.offset= offset;
		this.count= count;
	}

	public int length()
	{
		return count;
	}

	public char charAt(int index)
	{
		if (index < 0 || index >= count) {
			throw new StringIndexOutOfBoundsException(index);
		}
		return array[offset + index];
	}

	/**
	 * The returned segment shares this segment's array.
	 */
	public CharSequence subSequence(int start, int end)
	{
		if (start < 0 || end > count || start > end) {
			throw new StringIndexOutOfBoundsException("start " + start + ", end " + end + ", length " + count);
		}
		return new Segment(array, offset + start, end - start);
	}

	public String toString()
	{
		return new String(array, offset, count);
	}
}
