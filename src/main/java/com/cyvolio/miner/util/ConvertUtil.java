package com.cyvolio.miner.util;

import java.util.Locale;

/**
 * Turns speeds, sizes and addresses into display text.
 */
public class ConvertUtil {
    private static final long BASE_KB = 1024;
    private static final long BASE_MB = BASE_KB * 1024;
    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

    /**
     * Speed in B/s as {value, unit}, by the miner's rules (as the speed chart shows them): whole B/s
     * below 1024, whole KB/s below 1048576, else MB/s truncated to two decimals.
     */
    public static String[] convertSpeedMinerRules(int speed) {
        // Negative speeds fall into this branch and print as negative B/s.
        if (speed < BASE_KB) {
            return new String[] { Integer.toString(speed), "B/s" };
        } else if (speed < BASE_MB) {
            // Integer division truncates, so 2047 B/s shows as "1" KB/s.
            return new String[] { Long.toString(speed / BASE_KB), "KB/s" };
        }
        // Widening to long before multiplying keeps speed * 100 from overflowing int. 1572864 B/s
        // gives 150 hundredths, shown as "1.50".
        long hundredths = speed * 100L / BASE_MB;
        // %02d keeps the leading zero, so 105 hundredths prints as "1.05", not "1.5". Locale.US
        // keeps the separator a dot.
        return new String[] { String.format(Locale.US, "%d.%02d", hundredths / 100, hundredths % 100),
                "MB/s" };
    }

    /** An IPv4 address held in a number, most significant byte first: 3232235777 is 192.168.1.1. */
    public static String longToIP(long ip) {
        // Each byte is masked to 0..255, so bits above the low 32 and the sign are ignored.
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                + (ip & 0xFF);
    }

    /** A size in bytes in the largest unit it reaches, with the given number of decimals. */
    public static String convertFileSize(long size, int decimals) {
        double value = size;
        int unit = 0;
        // Stops at TB, so larger sizes stay in TB, for example "2048.0 TB".
        while (value >= BASE_KB && unit < SIZE_UNITS.length - 1) {
            value /= BASE_KB;
            unit++;
        }
        // Whole bytes print without decimals. For example, 1536 with one decimal gives "1.5 KB".
        if (unit == 0) {
            return size + " B";
        }
        // decimals must not be negative, or the format string is invalid.
        return String.format(Locale.US, "%." + decimals + "f", value) + " " + SIZE_UNITS[unit];
    }
}
