/*
 * Measures and clears the app's cache, made up of three roots: the app's own cache root from
 * CachePaths, the internal cache dir and the external cache dir. Both walks handle a missing or
 * null root, and the size is formatted for display with Android's Formatter.
 */
package com.priravo.preventfraud.util;

import android.content.Context;
import android.text.format.Formatter;

import com.priravo.preventfraud.config.CachePaths;

import java.io.File;

/**
 * 缓存相关工具类,统计和清理APP的缓存目录
 */

public class CacheUtil {

    private static File[] getCacheDirs(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable; getSize and
        // deleteFiles treat null as empty.
        return new File[]{new File(CachePaths.rootDir), context.getCacheDir(), context.getExternalCacheDir()};
    }

    /**
     * 获取缓存大小,如"1.20 MB"
     */
    public static String getCacheSize(Context context) {
        long size = 0;
        for (File dir : getCacheDirs(context)) {
            size += getSize(dir);
        }
        // The raw total is summed over all three roots before it is formatted.
        return Formatter.formatFileSize(context, size);
    }

    /**
     * 删除缓存目录下的所有文件,保留目录本身
     */
    public static void clearCache(Context context) {
        for (File dir : getCacheDirs(context)) {
            deleteFiles(dir);
        }
    }

    /**
     * Counts files only, recursing into directories. A directory that can't be listed counts as 0.
     */
    private static long getSize(File file) {
        if (file == null || !file.exists())
            return 0;
        if (file.isFile())
            return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private static void deleteFiles(File file) {
        if (file == null || !file.exists())
            return;
        if (file.isFile()) {
            // A file that can't be deleted is left in place without any error.
            file.delete();
            return;
        }
        // Subdirectories are walked but never deleted, so the directory tree stays in place and
        // only its files go.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child);
            }
        }
    }
}
