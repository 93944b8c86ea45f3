/*
 * Compares two character sequences by content. Two nulls are equal, null and non-null are not, and
 * different lengths are unequal without any scan.
 */
package com.evbetia.util;

public class StringUtil
{
	public static boolean equal(CharSequence ch1, CharSequence ch2)
	{
		boolean res= false;

		if (ch1 != null && ch2 != null) {
			if (ch1.length() == ch2.length()) {
				if (ch1 instanceof String) {
					res= ((String)ch1).contentEquals(ch2);
				} else if (ch2 instanceof String) {
					res= ((String)ch2).contentEquals(ch1);
				} else {
					// Neither one is a String, so the characters are compared directly, from the
					// end backwards.
					for (int i= ch1.length()-1; i >= 0; i--) {
						if (ch1.charAt(i) != ch2.charAt(i)) {
							return false;
						}
					}
					res= true;
				}
			}
		} else {
			res= ch1 == ch2;
		}

		return res;
	}
}
