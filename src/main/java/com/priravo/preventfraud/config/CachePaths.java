/*
 * Fixes the cache folder paths under external storage once, when the class loads. Each subfolder
 * path ends in a slash, so a file name can be appended to it directly.
 */
package com.priravo.preventfraud.config;

import android.os.Environment;

public class CachePaths {
    //缓存根目录
    public static final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/preventFraud/cache";

    public static final String imagesDir = rootDir + "/images/";

    public static final String apkDir = rootDir + "/apk/";

    public static final String iconDir = rootDir + "/icon/";
}
