package com.lanvino.Utils.Images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers that survive decoding failures and low memory.
 */
public final class BitmapUtils {

    /** A saved JPEG should not be larger than this many bytes. */
    private static final int MAX_JPEG_BYTES = 200 * 1024;

    /** Work on bitmaps that may fail with an OutOfMemoryError. */
    public interface BitmapTask {
        void run();

        void onFailure();
    }

    private BitmapUtils() {
    }

    /** Runs the task; any exception or error (out of memory) calls its onFailure instead. */
    public static void runSafely(BitmapTask task) {
        try {
            task.run();
        } catch (Throwable t) {
            task.onFailure();
        }
    }

    /** The decoded file, or null when it cannot be decoded. */
    public static Bitmap decodeFileSafely(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The decoded resource, or null when it cannot be decoded. */
    public static Bitmap decodeResourceSafely(Resources resources, int resId) {
        try {
            return BitmapFactory.decodeResource(resources, resId);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The highest JPEG quality, in steps of 10 from 100 down to 10, at which the bitmap fits in
     * {@link #MAX_JPEG_BYTES}; 10 when none does.
     */
    public static int findJpegQuality(Bitmap bitmap) {
        int quality = 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (quality > 10) {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            if (out.size() <= MAX_JPEG_BYTES) {
                break;
            }
            quality -= 10;
        }
        return quality;
    }

    /** The id of the app resource with that name and type, or 0. */
    public static int getResourceId(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /** The centre square of the bitmap cut to a circle; null for a null bitmap. */
    public static Bitmap toCircularBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
