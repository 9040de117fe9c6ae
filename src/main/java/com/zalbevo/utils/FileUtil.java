/*
 * Writes a bitmap to a path as JPEG at quality 100; try-with-resources closes the stream, and only
 * an IOException is caught, which is logged.
 */
package com.zalbevo.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * 以 JPEG 保存图片，失败时只记录日志
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            Loger.e("save " + path + " fail: " + e);
        }
    }
}
