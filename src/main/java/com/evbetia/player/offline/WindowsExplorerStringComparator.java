/*
 * Compares file names piece by piece: where both strings have a digit at the current position, the
 * whole digit runs are compared as numbers; other characters are compared after lowercasing. When
 * the loop stops, the name with fewer characters left sorts first. Names that tie all the way fall
 * back to the case-sensitive String order, so only equal names give 0.
 */
package com.evbetia.player.offline;

import java.io.File;
import java.util.Comparator;

/**
 * Orders file names as a file explorer does: case-insensitive, with runs of digits compared by
 * their numeric value, so "file2" comes before "file10".
 */
public class WindowsExplorerStringComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        return compare(f1.getName(), f2.getName());
    }

    public static int compare(String s1, String s2) {
        int i1 = 0, i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            char c1 = s1.charAt(i1);
            char c2 = s2.charAt(i2);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int end1 = digitsEnd(s1, i1);
                int end2 = digitsEnd(s2, i2);
                // leading zeros do not count, the longer remaining run is the greater number
                int start1 = skipZeros(s1, i1, end1);
                int start2 = skipZeros(s2, i2, end2);
                // For example, "010" against "9" compares the run "10" (2 digits) with "9" (1
                // digit), so 10 is greater.
                int result = (end1 - start1) - (end2 - start2);
                if (result == 0) {
                    result = s1.substring(start1, end1).compareTo(s2.substring(start2, end2));
                }
                if (result != 0) {
                    return result;
                }
                // The runs can differ in length, so "07" and "7" compare equal and both indexes
                // move on.
                i1 = end1;
                i2 = end2;
            } else {
                int result = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (result != 0) {
                    return result;
                }
                i1++;
                i2++;
            }
        }
        // For example, "file" against "file1" stops at index 4 with 0 against 1 characters left,
        // giving -1.
        int result = (s1.length() - i1) - (s2.length() - i2);
        return result != 0 ? result : s1.compareTo(s2);
    }

    private static int digitsEnd(String s, int i) {
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int skipZeros(String s, int start, int end) {
        // Stopping at end - 1 keeps one digit, so "000" becomes "0" and not an empty run.
        while (start < end - 1 && s.charAt(start) == '0') {
            start++;
        }
        return start;
    }
}
