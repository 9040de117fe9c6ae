/*
 * Maps a face box from camera preview coordinates onto a view canvas and strokes it there:
 * adjustRect turns the two corners with rotate, scales them to the canvas and mirrors the box for
 * the front camera.
 */
package com.zalbevo.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;

public class DrawUtils {

    /**
     * 把预览帧中的人脸框换算到画布坐标：按 cameraOri 旋转，按画布缩放，前置摄像头再左右镜像
     */
    public static Rect adjustRect(Rect rect, int previewWidth, int previewHeight, int canvasWidth,
                                  int canvasHeight, int cameraOri, int cameraId) {
        if (rect == null) {
            return null;
        }
        // 旋转后的帧宽高
        boolean turned = cameraOri == 90 || cameraOri == 270;
        int frameWidth = turned ? previewHeight : previewWidth;
        int frameHeight = turned ? previewWidth : previewHeight;
        // Example: preview 640x480 at 90 degrees, canvas 480x640, box (100,50,300,250): the
        // corners become (430,100) and (230,300), the scale is 1, sorting gives (230,100,430,300)
        // and front mirroring gives (50,100,250,300).
        int[] a = rotate(rect.left, rect.top, previewWidth, previewHeight, cameraOri);
        int[] b = rotate(rect.right, rect.bottom, previewWidth, previewHeight, cameraOri);
        float scaleX = canvasWidth / (float) frameWidth;
        float scaleY = canvasHeight / (float) frameHeight;
        Rect result = new Rect((int) (a[0] * scaleX), (int) (a[1] * scaleY), (int) (b[0] * scaleX), (int) (b[1] * scaleY));
        // Rotation can swap which corner is left or top, so sort restores left<=right and
        // top<=bottom before mirroring.
        result.sort();
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int left = canvasWidth - result.right;
            result.right = canvasWidth - result.left;
            result.left = left;
        }
        return result;
    }

    /**
     * Moves one point of a width x height frame by a clockwise turn; an angle other than 90, 180
     * or 270 leaves the point unchanged.
     */
    private static int[] rotate(int x, int y, int width, int height, int degrees) {
        switch (degrees) {
            case 90:
                return new int[]{height - y, x};
            case 180:
                return new int[]{width - x, height - y};
            case 270:
                return new int[]{y, width - x};
            default:
                return new int[]{x, y};
        }
    }

    public static void drawFaceRect(Canvas canvas, Rect rect, int color, int strokeWidth) {
        if (canvas == null || rect == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRect(rect, paint);
    }
}
