// Part of the stand-in for the ArcSoft face SDK (not served), shared with the API server stand-in
// (stubs/server): plain face finding and comparing on grey (luma) pixels. A face is the box of pixels
// that stand clearly apart from the picture's border; its feature is a small grid of mean luma values;
// two features compare by their normalised correlation, clamped to 0..1.
package com.arcsoft.face;

public final class FaceLuma {

    public static final int GRID = 16;
    private static final int APART = 40;

    private FaceLuma() {
    }

    /**
     * The face box {left, top, right, bottom} (right and bottom exclusive), or null when no face.
     */
    public static int[] findFace(byte[] luma, int width, int height) {
        long sum = 0;
        for (int x = 0; x < width; x++) {
            sum += at(luma, width, x, 0) + at(luma, width, x, height - 1);
        }
        for (int y = 0; y < height; y++) {
            sum += at(luma, width, 0, y) + at(luma, width, width - 1, y);
        }
        int border = (int) (sum / (2L * (width + height)));
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(at(luma, width, x, y) - border) > APART) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // A few stray pixels are noise, not a face
        if (count < width * height / 200 || right - left < GRID || bottom - top < GRID) {
            return null;
        }
        return new int[]{left, top, right + 1, bottom + 1};
    }

    public static byte[] feature(byte[] luma, int width, int[] box) {
        byte[] grid = new byte[GRID * GRID];
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int x0 = box[0] + (box[2] - box[0]) * gx / GRID, x1 = box[0] + (box[2] - box[0]) * (gx + 1) / GRID;
                int y0 = box[1] + (box[3] - box[1]) * gy / GRID, y1 = box[1] + (box[3] - box[1]) * (gy + 1) / GRID;
                long sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += at(luma, width, x, y);
                    }
                }
                grid[gy * GRID + gx] = (byte) (sum / Math.max(1, (x1 - x0) * (y1 - y0)));
            }
        }
        return grid;
    }

    public static float similarity(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length || a.length == 0) {
            return 0;
        }
        double meanA = 0, meanB = 0;
        for (int i = 0; i < a.length; i++) {
            meanA += a[i] & 0xff;
            meanB += b[i] & 0xff;
        }
        meanA /= a.length;
        meanB /= b.length;
        double cross = 0, varA = 0, varB = 0;
        for (int i = 0; i < a.length; i++) {
            double da = (a[i] & 0xff) - meanA, db = (b[i] & 0xff) - meanB;
            cross += da * db;
            varA += da * da;
            varB += db * db;
        }
        if (varA == 0 || varB == 0) {
            return 0;
        }
        return (float) Math.max(0, Math.min(1, cross / Math.sqrt(varA * varB)));
    }

    private static int at(byte[] luma, int width, int x, int y) {
        return luma[y * width + x] & 0xff;
    }
}
