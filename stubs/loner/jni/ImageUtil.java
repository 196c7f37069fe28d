package loner.jni;

import android.graphics.Bitmap;

/**
 * Stand-in for the app's native blur library, which can't be had: the same call in plain Java.
 * A box blur of the given radius, run across the rows and then down the columns, with the edge
 * pixels repeated; the source is left as it is.
 */
public final class ImageUtil {
    public static Bitmap a(Bitmap src, int radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] rows = new int[w * h];
        blur(pixels, rows, w, h, radius, w, 1);
        blur(rows, pixels, h, w, radius, 1, w);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Blurs count lines of len pixels: line k starts at k * lineStep, its pixels step apart.
     */
    private static void blur(int[] in, int[] out, int len, int count, int radius, int lineStep, int step) {
        int size = 2 * radius + 1;
        for (int k = 0; k < count; k++) {
            int start = k * lineStep;
            long a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[start + clamp(i, len) * step];
                a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[start + i * step] = (int) (a / size) << 24 | (int) (r / size) << 16
                        | (int) (g / size) << 8 | (int) (b / size);
                int add = in[start + clamp(i + radius + 1, len) * step];
                int drop = in[start + clamp(i - radius, len) * step];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : i >= len ? len - 1 : i;
    }
}
