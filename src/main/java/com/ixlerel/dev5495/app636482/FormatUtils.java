/*
 * Turns numbers into display strings. Byte counts are scaled to the largest 1024-based unit that
 * fits. Progress pairs share the unit of their maximum. Percentages and clock-style durations are
 * also covered. Unit labels come from the bytesizes string array when it loads and has at least
 * five entries; otherwise the built-in English labels are used.
 */
package com.ixlerel.dev5495.app636482;

import android.content.Context;
import android.content.res.Resources;

public final class FormatUtils {

    public static int toIntExact(final long value) {
        // Narrowing and comparing back detects overflow: 3000000000L casts to -1294967296, which
        // differs, so it throws, while 42L passes.
        if ((int) value == value) {
            return (int) value;
        }

        throw new IllegalArgumentException(value + " cannot be cast to int without " +
                "changing its value.");
    }

    /**
     * Ordered largest first, so the first unit whose quotient reaches 1 is the largest that fits;
     * UNIT_NAMES and the resource array are indexed in the same order.
     */
    static final long[] UNIT_SIZES = {
            1024L * 1024L * 1024L * 1024L, // terabyte
            1024L * 1024L * 1024L, // gigabyte
            1024L * 1024L, // megabyte
            1024L, // kilobyte
            1L // byte
    };

    static final String[] UNIT_NAMES = {
            "TB", // terabyte
            "GB", // gigabyte
            "MB", // megabyte
            "KB", // kilobyte
            "bytes"
    };

    /**
     * The format receives a double and a label, such as "%.1f %s". For 1536, TB, GB and MB give
     * quotients below 1, and KB gives 1.5, so the result is "1.5 KB". A value below 1, including
     * zero or a negative value, matches no unit and returns the placeholder.
     */
    public static String formatByteSize(final Context context, final long value,
                                        final String format) {
        String[] byteSizeUnits = UNIT_NAMES;

        if (context != null) {
            final Resources resources = context.getResources();

            if (resources != null) {
                try {
                    byteSizeUnits = resources.getStringArray(R.array.bytesizes);

                    if (byteSizeUnits == null ||
                            byteSizeUnits.length < UNIT_SIZES.length) {
                        byteSizeUnits = UNIT_NAMES;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    byteSizeUnits = UNIT_NAMES;
                }
            }
        }

        String res = "<unknown> bytes";

        if (byteSizeUnits == null ||
                byteSizeUnits.length < UNIT_SIZES.length) {
            byteSizeUnits = UNIT_NAMES;
        }

        final double v = value;
        int i = 0;
        for (long unitSize : UNIT_SIZES) {
            double r = v / unitSize;
            if (r >= 1.0) {
                res = String.format(format, r, byteSizeUnits[i]);
                break;
            }

            i++;
        }

        return res;
    }

    public static String formatByteProgress(final Context context,
                                            final long progress, final long max, final String format) {
        String[] byteSizeUnits = UNIT_NAMES;

        if (context != null) {
            final Resources resources = context.getResources();

            if (resources != null) {
                try {
                    byteSizeUnits = resources.getStringArray(R.array.bytesizes);

                    if (byteSizeUnits == null ||
                            byteSizeUnits.length < UNIT_SIZES.length) {
                        byteSizeUnits = UNIT_NAMES;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    byteSizeUnits = UNIT_NAMES;
                }
            }
        }

        String res = "0 of <unknown> bytes";

        if (byteSizeUnits == null ||
                byteSizeUnits.length < UNIT_SIZES.length) {
            byteSizeUnits = UNIT_NAMES;
        }

        // The unit comes from max, not progress, so both numbers share it. For progress 512 and
        // max 2048, KB is chosen and the format gets 0.5, 2.0 and the KB label. A max below 1
        // returns the placeholder.
        final double maxV = max;
        int i = 0;
        for (long unitSize : UNIT_SIZES) {
            double maxR = maxV / unitSize;
            if (maxR >= 1.0) {
                double v = progress;

                double r = v / UNIT_SIZES[i];
                res = String.format(format, r, maxR, byteSizeUnits[i]);
                break;
            }

            i++;
        }

        return res;
    }

    public static String formatPercent(final int progress, final int max) {
        // %.0f rounds the percentage, so 1 of 3 gives "33%".
        return String.format("%.0f%%", (double) progress / max * 100.0);
    }

    public static String formatDuration(final int seconds) {
        // 3725 seconds gives "1:02:05", 125 gives "2:05", and zero or a negative value gives
        // "0:00".
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        } else if (seconds > 0) {
            return String.format("%d:%02d", seconds / 60, seconds % 60);
        }

        return "0:00";
    }

    public static String formatDurationMillis(final int milliseconds) {
        // Integer division drops the remainder, so 1999 ms becomes 1 second, "0:01".
        return formatDuration(milliseconds / 1000);
    }
}
