package com.lanvino.Utils.Images;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanvino.Utils.file.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Builds the intent that picks a photo (gallery, or the camera into {@link #getCaptureFile()})
 * and remembers what the photo is for, so that ImageCropActivity can crop and upload it.
 */
public final class ImagePicker {

    /** What the picked photo becomes. */
    public enum PickerTarget {
        USER, GROUP
    }

    /** Longest side of a loaded photo, in pixels. */
    private static final int MAX_SIDE = 1280;

    private static PickerTarget pickerTarget;
    private static String pickerTag;

    private ImagePicker() {
    }

    /**
     * A chooser over the gallery and the camera. The target and tag (user id or room id) are
     * kept until the next call.
     */
    public static Intent createPickerIntent(Context context, String title, PickerTarget target, String tag) {
        pickerTarget = target;
        pickerTag = tag;
        File captureFile = getCaptureFile();
        captureFile.delete();

        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(captureFile));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(gallery, title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    public static PickerTarget getPickerTarget() {
        return pickerTarget;
    }

    public static String getPickerTag() {
        return pickerTag;
    }

    /** The file the camera writes its photo to; it exists only after a camera pick. */
    public static File getCaptureFile() {
        return new File(new File(FileUtils.getTempImagePath()).getParentFile(), "cameraImage.jpg");
    }

    /** The photo scaled down by a power of two so that its longest side is near MAX_SIDE. */
    public static Bitmap loadSampledBitmap(Context context, Uri uri, boolean isFromCamera) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, isFromCamera, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(context, uri, isFromCamera, options);
    }

    private static Bitmap decode(Context context, Uri uri, boolean isFromCamera, BitmapFactory.Options options) throws Exception {
        if (isFromCamera && getCaptureFile().exists()) {
            return BitmapFactory.decodeFile(getCaptureFile().getPath(), options);
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Degrees the photo must be turned to stand upright: from the capture file's EXIF data for a
     * camera photo, else from the media store's orientation column (0 when unknown).
     */
    public static int getExifRotation(Context context, Uri uri, boolean isFromCamera) {
        try {
            if (isFromCamera && getCaptureFile().exists()) {
                int orientation = new ExifInterface(getCaptureFile().getPath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            }
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /** The bitmap turned clockwise by the degrees; the same bitmap for 0. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
