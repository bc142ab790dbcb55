/*
 * Opens the system file picker and turns the Uri it returns into a local path. File Uris give
 * their path directly. Content Uris are resolved through the MediaStore data column, or copied
 * into the app cache when that path is missing or unreadable. The result always carries the
 * "filepath:" prefix.
 */
package com.priravo.preventfraud.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件选择及Uri转文件路径工具类
 */

public class UriPathUtil {
    //getFilePath返回值的前缀,其后是文件的绝对路径
    private static final String PATH_PREFIX = "filepath:";

    /**
     * 打开系统的文件选择器,结果在onActivityResult中以requestCode返回
     *
     * @param fileType MIME类型,如"image/*"
     */
    public static void openFilePicker(Activity activity, int requestCode, String fileType) {
        // GET_CONTENT with CATEGORY_OPENABLE asks only for items that can be opened as a stream,
        // which getFilePath may need for copying.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(fileType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Without a picker app the request never starts, so the caller gets no
            // onActivityResult for this requestCode.
            Toast.makeText(activity, "未找到文件管理器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取Uri对应的文件,返回"filepath:"加绝对路径;无法读取时路径为空
     * 没有本地路径的content Uri先复制到缓存目录
     */
    public static String getFilePath(Context context, Uri uri) {
        // Any other scheme leaves path null, which gives just the prefix.
        String path = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
            // The data column may be missing or point to a file the app can't read under scoped
            // storage, so both cases fall back to copying.
            if (path == null || !new File(path).canRead())
                path = copyToCache(context, uri);
        }
        return PATH_PREFIX + (path == null ? "" : path);
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        // try-with-resources closes the cursor on every path. A provider that rejects the column
        // throws, and that is caught and turned into null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        // The current time in milliseconds stands in for the name when the provider gives no
        // display name.
        if (name == null)
            name = String.valueOf(System.currentTimeMillis());
        // getName keeps only the last part of the display name, so a name containing slashes can't
        // place the copy outside the cache dir. A later copy with the same name overwrites the
        // earlier one.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or copying returns null, and getFilePath then falls back
            // to the bare prefix.
            return null;
        }
    }
}
