/*
 * Converts an NV21 frame pixel by pixel into an RGB BufferedImage using integer BT.601 arithmetic.
 * It then encodes the image as JPEG into the caller's stream with javax.imageio at the requested
 * quality.
 */
package com.zalbevo.security;

import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The host's part: Robolectric does not implement YuvImage.compressToJpeg, which a phone does in native
 * code. This shadow does it for NV21 on the JVM: NV21 to RGB, then a JPEG by javax.imageio.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma for pixel (x, y) comes from plane 0, and 16 is subtracted because
                // video-range luma starts there.
                int luma = (yuv[offsets[0] + y * strides[0] + x] & 0xff) - 16;
                // NV21 keeps one interleaved V,U pair for each 2x2 block, found at row y/2 of
                // plane 1 with column x rounded down to even.
                int uv = offsets[1] + (y / 2) * strides[1] + (x & ~1);
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;
                // Fixed-point BT.601 with coefficients scaled by 256 and +128 for rounding before
                // >>8; for example, luma byte 235 with neutral chroma gives (298*219+128)>>8 =
                // 255, white.
                int r = clamp((298 * luma + 409 * v + 128) >> 8);
                int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * luma + 516 * u + 128) >> 8);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality runs 0..100 in the Android call and 0..1 here, so 90 becomes 0.9f.
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            // An I/O failure is reported as false rather than thrown.
            return false;
        } finally {
            // The writer is disposed whether or not writing succeeded, while try-with-resources
            // closes the image output stream.
            writer.dispose();
        }
    }

    private static int clamp(int value) {
        // Keeps each channel in 0..255, since strong chroma can push the sums past either end.
        return Math.max(0, Math.min(255, value));
    }
}
