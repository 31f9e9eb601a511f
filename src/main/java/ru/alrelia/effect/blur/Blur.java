package ru.alrelia.effect.blur;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A box blur in plain Java over the bitmap's pixels.
 */
public class Blur {

    /**
     * Returns a blurred copy of the bitmap; the bitmap itself is left as it is. Each pixel becomes
     * the mean of the 2 * radius + 1 pixels around it, first along the rows and then along the
     * columns. Past an edge the edge pixel is repeated. The context is not needed.
     */
    public static Bitmap apply(Context context, Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] line = new int[Math.max(width, height)];
        for (int y = 0; y < height; y++) {
            blurLine(pixels, y * width, 1, width, radius, line);
        }
        for (int x = 0; x < width; x++) {
            blurLine(pixels, x, width, height, radius, line);
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Blurs in place the count pixels that start at offset and lie step apart. line is scratch
     * space of at least count entries.
     */
    private static void blurLine(int[] pixels, int offset, int step, int count, int radius, int[] line) {
        for (int i = 0; i < count; i++) {
            line[i] = pixels[offset + i * step];
        }
        int window = 2 * radius + 1;
        // Channel sums of the window around pixel 0
        int a = 0, r = 0, g = 0, b = 0;
        for (int i = -radius; i <= radius; i++) {
            int color = line[clamp(i, count)];
            a += color >>> 24;
            r += (color >> 16) & 0xff;
            g += (color >> 8) & 0xff;
            b += color & 0xff;
        }
        for (int i = 0; i < count; i++) {
            pixels[offset + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | b / window;
            // Slide the window one pixel on
            int out = line[clamp(i - radius, count)];
            int in = line[clamp(i + radius + 1, count)];
            a += (in >>> 24) - (out >>> 24);
            r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            b += (in & 0xff) - (out & 0xff);
        }
    }

    private static int clamp(int i, int count) {
        return Math.max(0, Math.min(i, count - 1));
    }
}
