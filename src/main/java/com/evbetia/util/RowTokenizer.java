/*
 * Splits character data, fed in chunks, into rows and then columns, and converts columns to
 * strings or numbers. nextRow scans a CharBuffer for the row delimiter. A chunk with no delimiter
 * is appended to lineBuf and nextRow returns false; the next chunk that holds a delimiter
 * completes that row. lastRow hands over whatever text is still held. After a true result, the
 * next*Column methods walk rowLine from rowLinePos, one column per call, until the following
 * nextRow replaces rowLine.
 */
package com.evbetia.util;

import java.nio.Buffer;
import java.nio.CharBuffer;

/**
 * Cuts rows at rowDelimiter and columns at columnDelimiter. Text with no row delimiter yet is
 * kept in lineBuf across nextRow calls.
 */
public class RowTokenizer {
	/**
	 * The two builders alternate: the finished row is read from one while the next partial row
	 * grows in the other.
	 */
	StringBuilder lineBuf= new StringBuilder(512);
	StringBuilder oldLineBuf= new StringBuilder(512);

	Segment rowSegment= new Segment();
	CharSequence rowLine;
	/**
	 * Index in rowLine where the next column starts; after a trailing delimiter it can be one past
	 * the length.
	 */
	int rowLinePos= 0;
	final char rowDelimiter, columnDelimiter;

	public RowTokenizer(char rowDelimiter, char columnDelimiter) {
		this.rowDelimiter= rowDelimiter;
		this.columnDelimiter= columnDelimiter;
	}

	public RowTokenizer() {
		this('\n', ';');
	}

	public static long parseLong(CharSequence s) throws NumberFormatException {
		return parseLong(s, 10);
	}

	public static long parseLong(CharSequence s, int radix) throws NumberFormatException
	{
		if (s == null) {
			throw new NumberFormatException("null");
		}

		if (radix < Character.MIN_RADIX) {
			throw new NumberFormatException("radix " + radix +
					" less than Character.MIN_RADIX");
		}
		if (radix > Character.MAX_RADIX) {
			throw new NumberFormatException("radix " + radix +
					" greater than Character.MAX_RADIX");
		}

		long result = 0;
		boolean negative = false;
		int i = 0, len = s.length();
		// The result is built as a negative number because the negative range is one larger, so
		// "-9223372036854775808" fits. limit is the smallest value allowed for the sign.
		long limit = -Long.MAX_VALUE;
		long multmin;
		int digit;

		if (len > 0) {
			char firstChar = s.charAt(0);
			if (firstChar < '0') { // Possible leading "+" or "-"
				if (firstChar == '-') {
					negative = true;
					limit = Long.MIN_VALUE;
				} else if (firstChar != '+')
					throw new NumberFormatException(s.toString());

				if (len == 1) // Cannot have lone "+" or "-"
					throw new NumberFormatException(s.toString());
				i++;
			}
			// For radix 10 and a positive number this is -922337203685477580; any result below it
			// would overflow when multiplied.
			multmin = limit / (long) radix;
			while (i < len) {
				// Accumulating negatively avoids surprises near MAX_VALUE
				digit = Character.digit(s.charAt(i++),radix);
				if (digit < 0) {
					throw new NumberFormatException(s.toString());
				}
				if (result < multmin) {
					throw new NumberFormatException(s.toString());
				}
				result *= radix;
				// Checks that result minus digit stays at or above limit without doing that
				// subtraction, which could itself overflow.
				if (result < limit + digit) {
					throw new NumberFormatException(s.toString());
				}
				result -= digit;
			}
		} else {
			throw new NumberFormatException(s.toString());
		}
		return negative ? result : -result;
	}

	public boolean nextRow(CharBuffer seq)
	{
		boolean res= true;

		if (seq == null) {
			if (lineBuf.length() == 0) {
				res= false;
			} else {
				// Clearing lineBuf after the swap makes a second call return false.
				rowLinePos= 0;
				rowLine= lineBuf;
				StringBuilder temp= oldLineBuf;
				oldLineBuf= lineBuf;
				lineBuf= temp;
				lineBuf.setLength(0);
			}
		} else {
			int len= seq.remaining();

			if (len == 0) {
				res= false;
			} else {
				int rowPoint= 0;

				// Array-backed buffers are scanned on the raw array, where indices include
				// arrayOffset, so rowPoint is turned back into a count from position.
				if (seq.hasArray()) {
					char[] chars= seq.array();
					int lim= seq.arrayOffset() + seq.limit();
					int p= seq.arrayOffset() + seq.position();

					while (p < lim && chars[p] != rowDelimiter) p++;

					rowPoint= p - (seq.arrayOffset() + seq.position());
				} else {
					while (rowPoint < len && seq.charAt(rowPoint) != rowDelimiter) rowPoint++;
				}

				// If the remaining text is "ab\ncd", rowPoint is 2, the row is "ab", and position
				// moves past the delimiter to "cd".
				if (rowPoint < len) {

					if (seq.hasArray()) {
						rowSegment.array= seq.array();
						rowSegment.offset= seq.arrayOffset() + seq.position();
						rowSegment.count= rowPoint;
						rowLine= rowSegment;
					} else {
						rowLine= seq.subSequence(0, rowPoint);
					}

					((Buffer) seq).position(seq.position() + rowPoint + 1);

					// Text held from earlier chunks is the start of this row, so the new piece is
					// appended and the joined text becomes rowLine.
					if (lineBuf.length() > 0) {
						lineBuf.append(rowLine);
						rowLine= lineBuf;
						StringBuilder temp= oldLineBuf;
						oldLineBuf= lineBuf;
						lineBuf= temp;
						lineBuf.setLength(0);
					}

					rowLinePos= 0;
				} else { //rowPoint==len
					// With no delimiter, the whole remainder is kept for the next call and the
					// buffer is consumed.
					lineBuf.append(seq.toString());
					((Buffer) seq).position(seq.limit());
					res= false;
				}
			}
		}

		return res;
	}

	public boolean lastRow()
	{
		return nextRow(null);
	}

	public boolean hasNextColumn()
	{
		return rowLine != null && rowLinePos < rowLine.length();
	}

	public CharSequence nextColumn() throws RuntimeException
	{
		if (rowLine != null && rowLinePos < rowLine.length()) {
			int columnPoint= rowLinePos;

			// The row "a;;b" yields "a", "", "b"; the row "a;" yields only "a".
			while (columnPoint < rowLine.length() &&
					rowLine.charAt(columnPoint) != columnDelimiter)
				columnPoint++;

			CharSequence res= rowLine.subSequence(rowLinePos, columnPoint);

			rowLinePos= columnPoint + 1;

			return res;
		} else {
			throw new RuntimeException("column not available");
		}
	}

	public String nextStringColumn()
	{
		return nextColumn().toString();
	}

	public long nextLongColumn() throws RuntimeException
	{
		return parseLong(nextColumn());
	}
	
	public int nextIntColumn() throws RuntimeException
	{
		return Integer.parseInt(nextColumn().toString());
	}
	
	public char nextCharColumn() throws RuntimeException
	{
		CharSequence col= nextColumn();

		// A column that is not exactly one character long, including an empty one, becomes a
		// space.
		return col.length() == 1 ? col.charAt(0) : ' ';
	}
	
	public double nextDoubleColumn() throws RuntimeException
	{
		return Double.parseDouble(nextColumn().toString());
	}

	public float nextFloatColumn() throws RuntimeException
	{
		return Float.parseFloat(nextColumn().toString());
	}
}
