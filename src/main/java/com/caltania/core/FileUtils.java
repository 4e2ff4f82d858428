package com.caltania.core;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public abstract class FileUtils {
    /// total bytes of the internal storage that holds the app's data.
    public static long getInternalStorageSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /// walks dir on a background thread and reports the size of each file under it as it goes.
    /// a missing dir reports nothing.
    public static void getSizeAsync(File dir, Callback<Long> callback) {
        new Thread(() -> walk(dir, callback), "size-scan").start();
    }

    private static void walk(File dir, Callback<Long> callback) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) walk(f, callback);
            else callback.call(f.length());
        }
    }

    /// deletes everything inside dir and keeps dir itself.
    public static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) clear(f);
            f.delete();
        }
    }
}
