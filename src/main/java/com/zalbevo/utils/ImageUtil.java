/*
 * Prepares images for face detection: decodeImage loads a file and trims it to aligned sizes,
 * bitmapToNv21 converts the pixels to NV21 bytes, and rotateBitmap turns a bitmap.
 */
package com.zalbevo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class ImageUtil {

    /**
     * 读取图片，裁剪为宽是4的倍数、高是2的倍数，以满足 NV21 人脸检测的对齐要求
     */
    public static Bitmap decodeImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        // Clearing the low bits rounds down, so 1023x767 becomes 1020x766; an already aligned
        // image is returned without a copy.
        int width = bitmap.getWidth() & ~3;
        int height = bitmap.getHeight() & ~1;
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }

    /**
     * ARGB 转 NV21：先是 w*h 个亮度，再是每 2x2 像素一对 V、U
     */
    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Width and height should be even, as decodeImage gives; the chroma part then holds w*h/2
        // bytes, one V,U pair per even row and even column.
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int color = argb[j * width + i];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                // Integer BT.601 studio-range weights: white (255,255,255) gives Y 235 with U and
                // V 128, and black gives Y 16.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                nv21[j * width + i] = (byte) clamp(y);
                // Chroma is taken from the top-left pixel of each 2x2 block and written V before
                // U, as NV21 lays it out.
                if (j % 2 == 0 && i % 2 == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    nv21[uvIndex++] = (byte) clamp(v);
                    nv21[uvIndex++] = (byte) clamp(u);
                }
            }
        }
        return nv21;
    }

    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        // A multiple of 360 still returns a new immutable copy, so the caller gets a separate
        // bitmap in that case too.
        if (degrees % 360 == 0) {
            return bitmap.copy(bitmap.getConfig(), false);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
