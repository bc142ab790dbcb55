/*
 * Sets up the process-wide Universal Image Loader once, with memory and disk caching on by default
 * and no size limit on the disk cache.
 */
package com.priravo.preventfraud.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * Universal Image Loader的全局配置
 */

public class ImageLoaderUtil {
    /**
     * 初始化ImageLoader,图片缓存在内存和diskCacheDir目录中
     */
    public static void initImageLoader(Context context, String diskCacheDir) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // UnlimitedDiskCache never removes files on its own; clearing the directory is left to the
        // caller.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCache(new UnlimitedDiskCache(new File(diskCacheDir)))
                .defaultDisplayImageOptions(options)
                .build();
        // The library ignores a second init until destroy is called, so the first configuration
        // stays in force; AppTest destroys the loader after each test for this reason.
        ImageLoader.getInstance().init(config);
    }
}
