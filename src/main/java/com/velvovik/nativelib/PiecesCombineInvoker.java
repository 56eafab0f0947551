/*
 * Each comma-separated "a-b" piece is parsed into a pair of longs, with reversed ends swapped. The
 * pairs are sorted by start and swept once. The current range grows while the next one starts at
 * or before its end; otherwise the current range is written out and the next one becomes current.
 */
package com.velvovik.nativelib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Merges the dateline ranges of a dialog's loaded message pieces: "300-450,100-200,150-320"
 * gives "100-450". Ranges come out ascending and comma-separated; malformed parts are skipped.
 */
public class PiecesCombineInvoker {

    public static String combine(String pieces) {
        if (pieces == null) {
            // null stays null; an empty string, or input with no valid piece, gives an empty
            // string.
            return null;
        }
        ArrayList<long[]> ranges = new ArrayList<>();
        for (String piece : pieces.split(",")) {
            // A negative number adds parts: "-5-10" splits into "", "5" and "10", so that piece is
            // skipped.
            String[] ends = piece.trim().split("-");
            if (ends.length != 2) {
                continue;
            }
            try {
                long start = Long.parseLong(ends[0].trim());
                long end = Long.parseLong(ends[1].trim());
                // Reversed ends are swapped: "450-300" is kept as 300-450.
                ranges.add(start <= end ? new long[]{start, end} : new long[]{end, start});
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        Collections.sort(ranges, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                // Compares rather than subtracting, so very large starts cannot overflow the
                // result.
                return a[0] < b[0] ? -1 : (a[0] == b[0] ? 0 : 1);
            }
        });
        StringBuilder builder = new StringBuilder();
        long[] current = null;
        for (long[] range : ranges) {
            if (current == null) {
                current = range;
            } else if (range[0] <= current[1]) {
                // max is needed because a range may lie wholly inside current: 100-450 then
                // 150-320 stays 100-450.
                current[1] = Math.max(current[1], range[1]);
            } else {
                append(builder, current);
                current = range;
            }
        }
        if (current != null) {
            append(builder, current);
        }
        return builder.toString();
    }

    private static void append(StringBuilder builder, long[] range) {
        if (builder.length() > 0) {
            builder.append(',');
        }
        builder.append(range[0]).append('-').append(range[1]);
    }
}
