package com.caltania.core;

import java.util.Locale;

public abstract class StringUtils {
    /// a readable size in 1024-based units with up to two decimals, e.g. 1536 KB gives "1.5 MB".
    public static String formatBytes(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f", size).replaceAll("\\.?0+$", "") + " " + units[unit];
    }
}
