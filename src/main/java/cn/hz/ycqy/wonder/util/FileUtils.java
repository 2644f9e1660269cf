/*
 * Picture and APK paths come from the app's external files folders. Picked content is turned into
 * a file by its scheme, by a media-store lookup, or by a copy in the cache. getFileSize and
 * deleteRecursively walk folders the same way, recursing while listFiles returns children.
 * formatSize turns a byte count into a short label.
 */
package cn.hz.ycqy.wonder.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Files the app writes (photos, the downloaded APK) and the image cache it can clear.
 */
public class FileUtils {

    /**
     * The app's own pictures folder on external storage; null when that storage is unavailable.
     */
    public static File getPicturesDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * A new empty JPEG file in the pictures folder, named after the current time.
     */
    public static File createImageFile(Context context) throws IOException {
        // createTempFile adds random digits before the suffix, so two calls in the same
        // millisecond still get distinct files. With a null pictures folder it falls back to the
        // system temp dir.
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", getPicturesDir(context));
    }

    /**
     * Where a downloaded update is kept; null when external storage is unavailable.
     */
    public static File getApkFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The name is fixed, so every download uses the same path.
        return dir == null ? null : new File(dir, "wonder.apk");
    }

    public static String getGlideCacheDir(Context context) {
        // Path of Glide's photo cache folder inside the app's cache.
        return Glide.getPhotoCacheDir(context).getAbsolutePath();
    }

    /**
     * A file holding the content behind uri: the file itself for a file uri, the media store's
     * file when it names one, otherwise a copy in the cache dir.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        // A file uri already names a path, so no lookup is needed.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // Asks the content resolver for the DATA column; try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new File(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            // the provider has no file path column; copy the content below
        }
        // Reached when the query gives no row or a null path, or throws. Each call writes a new
        // copy named after the current time.
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * The total size in bytes of a file, or of everything under a folder.
     */
    public static long getFileSize(File file) {
        // listFiles is null for a plain file, so a file returns its own length. An empty folder
        // gives 0, not the length of the folder entry.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileSize(child);
        }
        return size;
    }

    /**
     * E.g. 512 gives "512B", 1536 gives "1.50KB" and 3145728 gives "3.00MB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is GB, so larger sizes stay in
        // GB: 2^41 bytes gives "2048.00GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot on every device.
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    public static void deleteByPath(String path) {
        // Takes a file or a folder path; a missing path leaves nothing to delete.
        deleteRecursively(new File(path));
    }

    /**
     * Deletes a file, or a folder with everything under it.
     */
    public static void deleteRecursively(File file) {
        // Children are deleted first, because File.delete does not remove a folder that still has
        // contents.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
