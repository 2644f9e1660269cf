/*
 * Static helpers that turn a bitmap into JPEG bytes and write a circular PNG copy of an image file
 * into the cache dir.
 */
package cn.hz.ycqy.wonder.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.hz.ycqy.wonder.glide.AvatarTransformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    public static byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality is 90 of 100, and the whole encoded image is held in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Writes the centred circle of the image at path to a PNG in the cache dir and returns that
     * file's path; the original path if it cannot be written.
     */
    public static String makeCircleImage(Context context, String path) {
        Bitmap circle = AvatarTransformation.circle(BitmapFactory.decodeFile(path), null);
        // The millisecond timestamp gives each call its own file, so earlier avatars stay in the
        // cache until they are deleted.
        File file = new File(context.getCacheDir(), "avatar_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            circle.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
    }
}
