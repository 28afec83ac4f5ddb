/*
 * Builds file paths under one app folder on external storage and reads and writes files there and
 * in app-private storage. Most path helpers go through getRootDirectory, which creates the folder
 * and a .nomedia marker when they are missing, and the subfolder helpers create their directories
 * on demand, so callers get paths whose parent folders exist. The save methods write bytes,
 * bitmaps, JSON or logs, and they mostly report failure by returning null instead of throwing.
 * Other helpers delete folder trees, build file or content URIs, copy assets out, and list gallery
 * images from the media store.
 */
package com.lanvino.Utils.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.Images.BitmapUtils;
import com.lanvino.Utils.UserProfileStore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FileUtils {
    /**
     * Returns the absolute path when the write succeeds, and null when writeBytes throws
     * IOException.
     */
    public static String saveBytes(byte[] data, String filePath) {
        File saveFile = new File(filePath);
        String filename = null;
        try {
            writeBytes(saveFile, data);
            filename = saveFile.getAbsolutePath();
        } catch (IOException ignore) {
        }
        return filename;
    }

    /**
     * If opening the file throws, the exception reaches saveBytes. Errors from flush or close in
     * the finally block are dropped, so saveBytes still returns the path.
     */
    private static void writeBytes(File file, byte[] bytes) throws IOException {
        BufferedOutputStream bos = null;

        try {
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception ignore) {

                }
            }
        }
    }

    /**
     * Removes every occurrence of the root plus "/". For example, with root /storage/R the path
     * /storage/R/photo/a.jpg gives photo/a.jpg. A path outside the root comes back unchanged.
     * Calling this also creates the root folder if it is missing.
     */
    public static String toRelativePath(String fullPath) {
        String root = getRootDirectory();

        return fullPath.replace(root + "/", "");
    }

    public static String createJpgPath(String oneTalkFolder) {
        String userId = UserProfileStore.getUserId();

        // Names are user id plus current millis, so user id "abc" at 1234 ms gives ".../abc1234.jpg".
        // Two calls in the same millisecond get the same name.
        return getSubDirectory(oneTalkFolder) + "/" + userId + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Uses the same user-id-plus-millis naming as createJpgPath, with a .gif suffix.
     */
    public static String createGifPath(String oneTalkFolder) {
        String userId = UserProfileStore.getUserId();

        return getSubDirectory(oneTalkFolder) + "/" + userId + System.currentTimeMillis() + ".gif";
    }

    /**
     * Unlike the create methods this path is fixed: the same app and name always give the same
     * path. Only the folder is created here, not the file.
     */
    public static String getPngPath(ImAppHelper.ImApp imApp, String imName) {
        return getCategoryDirectory(imApp) + "/" + imName + ".png";
    }

    /**
     * Defaults to the size-driven quality chosen by BitmapUtils.
     */
    public static String saveJpeg(Bitmap bitmap, String path) {
        return saveJpeg(bitmap, path, true);
    }

    /**
     * Save bitmap to jpeg file.
     *
     * @param bitmap         bitmap to save
     * @param path           path to save
     * @param compressToSize pick the quality for the bitmap, otherwise use 100
     * @return the given path, or null if it fails.
     */
    public static String saveJpeg(Bitmap bitmap, String path, boolean compressToSize) {
        // Quality 100 is used only when compressToSize is false.
        int quality = 100;

        if (compressToSize) {
            quality = BitmapUtils.findJpegQuality(bitmap);
        }
        FileOutputStream out = null;
        try {

            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

            out.flush();
            out.close();
        } catch (Exception e) {
            // Any exception while opening or writing turns the result into null instead of the
            // path.
            path = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                }
            }
        }

        return path;
    }

    /**
     * Always writes PNG at quality 100. Returns the path, or null when opening or writing throws.
     */
    public static String savePng(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {

            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();
        } catch (Exception e) {
            path = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                }
            }
        }
        return path;
    }

    /**
     * Decodes the image file at src and saves it as a PNG at dst.
     *
     * @return dst, or null when src cannot be decoded or dst cannot be written.
     */
    public static String copyImage(String src, String dst) {
        Bitmap bitmap = BitmapUtils.decodeFileSafely(src);
        return bitmap != null ? savePng(bitmap, dst) : null;
    }

    /**
     * Write an object as json to a private app file.
     */
    public static void writeJsonFile(String fileName, Object obj) {
        OutputStreamWriter outputStreamWriter = null;
        try {

            // Serializing happens inside the try, so a Gson error is dropped silently, just like
            // open and write errors.
            String json = GsonHelper.toJson(obj);

            Context c = OneTalkApplication.getInstance();
            // MODE_PRIVATE replaces any existing file of this name in the app's internal files
            // directory.
            FileOutputStream fos = c.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(fos);
            outputStreamWriter.write(json);

        } catch (Exception e) {

        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Reads a file from app-private storage by name, as written by writeJsonFile.
     */
    public static String readTextFile(String fileName) {
        Context c = OneTalkApplication.getInstance();
        BufferedReader bufferedReader = null;
        // Returns an empty string, never null, for an empty name, a missing file or a read that
        // fails at the start. If a read fails partway, it returns the text read so far.
        String json = "";

        if (TextUtils.isEmpty(fileName)) {
            return json;
        }
        File file = c.getFileStreamPath(fileName);
        if (file == null || !file.exists()) {
            return json;
        }

        try {
            FileInputStream fis = c.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(isr);
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without line breaks, so a file holding "a", a newline, then "b"
                // reads back as "ab".
                json += line;
            }

        } catch (Exception e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignore) {
                }
            }
        }

        return json;
    }

    public static String extractAsset(String assetName) {
        return extractAsset(OneTalkApplication.getInstance(), assetName);
    }

    /**
     * Copies an asset once into app-private files and returns its absolute path. If a copy already
     * exists it is reused without reading it again. The method returns null only when the file
     * still does not exist after the attempt.
     */
    public static String extractAsset(Context context, String assetName) {
        File outfile = context.getFileStreamPath(assetName);
        if (!outfile.exists()) {
            InputStream stream = null;
            FileOutputStream output = null;
            try {
                // Copy the asset into the app's private files
                stream = context.getAssets().open(assetName);

                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);

                output = new FileOutputStream(outfile);
                output.write(buffer);
            } catch (IOException ignore) {
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ignore) {
                }
            }
        }
        return outfile.exists() ? outfile.getAbsolutePath() : null;
    }

    public static File createLogFile(String log) {
        File txtFile = null;
        FileWriter fw = null;
        try {
            Calendar c = Calendar.getInstance();
            // Names the log after the current local time to the second plus .log. FileWriter
            // truncates, so two logs written in the same second share one file and the later one
            // wins.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String fileName = format.format(c.getTime()) + ".log";

            String logFilePath = getLogDirectory();

            txtFile = new File(logFilePath, fileName);
            fw = new FileWriter(txtFile);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(log);
            // Closing the BufferedWriter flushes the text and also closes fw. The close in finally
            // covers the case where write throws first.
            bw.close();
        } catch (Exception e) {
            txtFile = null;
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception ignore) {
                }
            }
        }

        return txtFile;
    }

    private static String getLogDirectory() {
        String root = getRootDirectory();
        File logPath = new File(root, "log");

        if (!logPath.exists()) {
            logPath.mkdirs();
        }

        return logPath.getAbsolutePath();
    }

    /**
     * Returns root/oneTalkFolder and creates it, along with any missing parents, first.
     */
    private static String getSubDirectory(String oneTalkFolder) {
        String root = getRootDirectory();
        File logPath = new File(root, oneTalkFolder);

        if (!logPath.exists()) {
            logPath.mkdirs();
        }

        return logPath.getAbsolutePath();
    }

    /**
     * Same as getSubDirectory but nested under the current user's folder, giving
     * root/userId/oneTalkFolder.
     */
    private static String getUserSubDirectory(String oneTalkFolder) {
        String root = getUserDirectory();
        File logPath = new File(root, oneTalkFolder);

        if (!logPath.exists()) {
            logPath.mkdirs();
        }

        return logPath.getAbsolutePath();
    }

    /**
     * Each user's folder is named by user id directly under the root.
     */
    private static String getUserDirectory() {
        String userId = UserProfileStore.getUserId();
        String root = getRootDirectory();

        File userPath = new File(root, userId);

        if (!userPath.exists()) {
            userPath.mkdirs();
        }

        return userPath.getAbsolutePath();
    }

    private static String getRootDirectory() {
        // Called by almost every path helper, so the folder and its marker are checked on each
        // call.
        String sdRoot = Environment.getExternalStorageDirectory().getPath();

        File dir = new File(sdRoot, "oneTalk");

        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A .nomedia file keeps the Android media scanner from indexing this folder, so saved
        // images and audio stay out of gallery apps. A failure to create it is ignored.
        File nomedia = new File(dir.getAbsolutePath() + "/.nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (Exception e) {
            }
        }
        return dir.getAbsolutePath();
    }

    private static String getCategoryDirectory(ImAppHelper.ImApp imApp) {
        String root = getRootDirectory();
        File imAppDir = new File(root, imApp.getDisplayName());

        if (!imAppDir.exists()) {
            imAppDir.mkdirs();
        }

        return imAppDir.getAbsolutePath();
    }

    private static String getPhotoDirectory() {
        String root = getRootDirectory();

        File photoPath = new File(root, "photo");

        if (!photoPath.exists()) {
            photoPath.mkdirs();
        }

        return photoPath.getAbsolutePath();
    }

    public static String getTempImagePath() {
        // Uses one fixed name, so every caller shares and overwrites the same temporary image.
        return getPhotoDirectory() + "/tempImage.jpg";
    }

    public static String createWavPath(String oneTalkFolder) {
        String userId = UserProfileStore.getUserId();

        // Uses the same user-id-plus-millis naming as createJpgPath, with a .wav suffix.
        return getSubDirectory(oneTalkFolder) + "/" + userId + System.currentTimeMillis() + ".wav";
    }

    public static String createUserWavPath(String oneTalkFolder) {
        String userId = UserProfileStore.getUserId();

        // Like createWavPath but placed in the user's own folder, and the file name still starts
        // with the user id.
        return getUserSubDirectory(oneTalkFolder) + "/" + userId + System.currentTimeMillis() + ".wav";
    }

    public static String getQrCodePath() {
        // getPhotoDirectory creates only the photo folder, not the user-id folder inside it, so
        // writing to this path needs that folder to exist first.
        return getPhotoDirectory() + "/" + UserProfileStore.getUserId() + "/OtQRCode.jpg";
    }

    /**
     * Deletes the oneTalk folder on external storage with all its content.
     */
    public static void clearRootDirectory() {
        // Builds the folder path directly instead of calling getRootDirectory, which would
        // recreate the folder and its .nomedia file just before deleting them.
        String sdRoot = Environment.getExternalStorageDirectory().getPath();

        File dir = new File(sdRoot, "oneTalk");
        deleteRecursively(dir);
    }

    /**
     * Clears the sub directory
     */
    public static void clearSubDirectory(String subFolder) {
        // getSubDirectory creates the folder if it is missing, and then the folder and its
        // contents are deleted.
        String subDir = getSubDirectory(subFolder);
        File dir = new File(subDir);
        deleteRecursively(dir);
    }

    /**
     * Deletes children depth-first, then the item itself, and the return value reports only that
     * last delete. listFiles gives null for a plain file, so such a file is deleted at once. A
     * missing file falls through to delete, which returns false.
     */
    public static boolean deleteRecursively(File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files == null) {
                return file.delete();
            }

            for (File f : files) {
                if (f.isDirectory()) {
                    // The results of child deletes are ignored. If a child stays, the parent is
                    // not empty and its final delete returns false.
                    deleteRecursively(f);
                } else {
                    f.delete();
                }
            }
        }
        return file.delete();
    }

    /**
     * Skips null or empty paths and missing files, and drops any delete error.
     */
    public static void deleteFile(String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Exception ignore) {
        }
    }

    public static boolean fileExists(String filePath) {
        boolean exists = false;
        try {
            // A null path makes the File constructor throw NullPointerException, which is caught,
            // so the method returns false.
            File f = new File(filePath);
            exists = f.exists();
        } catch (Exception ignore) {
        }
        return exists;
    }

    public static boolean isFilePresent(String path) {
        return fileExists(path);
    }


    public static Uri getUriForPath(String filePath) {
        return getUriForFile(new File(filePath));
    }

    public static Uri getUriForFile(File file) {
        Uri uri;
        // When a FileProvider is required, the result is a content URI under the authority package
        // name + ".fileProvider", which must match a provider declared in the manifest.
        // FileProvider throws IllegalArgumentException for a file outside its configured paths.
        // Otherwise the result is a plain file URI.
        if (FeatureFlags.requiresFileProvider()) {
            Context context = OneTalkApplication.getInstance();
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static List<String> listGalleryImagePaths() {
        List<String> result = new ArrayList<>();
        // Returns an empty list when external storage is not mounted or the query gives no rows.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String columns[] = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

            ContentResolver cr = OneTalkApplication.getInstance().getContentResolver();
            // Rows come back newest first, sorted by DATE_ADDED descending.
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            //if there is a cursor, the path is fetched from the cursor
            if (cursor != null && cursor.moveToFirst()) {
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                do {
                    try {
                        // A row whose path cannot be read is skipped and the loop continues.
                        String pathimg = cursor.getString(dataColumn);
                        result.add(pathimg);
                    } catch (Exception ignore) {
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
