/*
 * Each request stores what its result needs in a field (photoFile for the camera, cropFile for
 * cropping), so the same instance must receive the matching handleActivityResult call. Every path
 * ends in one onPathReady call, except when a file cannot be created or the user cancels.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import cn.hz.ycqy.wonder.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Gets a picture for an activity: from the camera (request 1001) or the album (1002). Unless only
 * the path is wanted, the picture is then offered to the system's crop screen (1003) when one is
 * installed. The activity passes its results to handleActivityResult.
 */
public class ImagePicker {

    public interface PathCallback {
        /**
         * edited is true when path is the app's own cropped copy, which may be overwritten.
         */
        void onPathReady(String path, boolean edited);
    }

    private Activity activity;
    private PathCallback callback;
    private boolean pathOnly;
    private File photoFile;
    private File cropFile;

    public ImagePicker(Activity activity, PathCallback callback, boolean pathOnly) {
        this.activity = activity;
        this.callback = callback;
        this.pathOnly = pathOnly;
    }

    public void takePhoto() {
        try {
            // The camera writes to this file through EXTRA_OUTPUT, so it must exist before the
            // intent starts. If it cannot be created, nothing is started and the callback never
            // fires.
            photoFile = FileUtils.createImageFile(activity);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        activity.startActivityForResult(intent, 1001);
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, 1002);
    }

    /**
     * True when the result was one of the picker's own requests and has been handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result returns false even for the picker's own codes.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        switch (requestCode) {
            case 1001:
                onPicked(photoFile.getAbsolutePath());
                return true;
            case 1002:
                // The album returns a content URI, which FileUtils turns into a file path.
                onPicked(FileUtils.getFileFromUri(activity, data.getData()).getAbsolutePath());
                return true;
            case 1003:
                callback.onPathReady(cropFile.getAbsolutePath(), true);
                return true;
        }
        return false;
    }

    private void onPicked(String path) {
        // The original path is delivered unedited when only paths are wanted or cropping could not
        // start.
        if (pathOnly || !startCrop(path)) {
            callback.onPathReady(path, false);
        }
    }

    private boolean startCrop(String path) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        // When no app handles the crop action on the device, the uncropped picture is used.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            // The output file is created only once a crop app is known to exist.
            cropFile = FileUtils.createImageFile(activity);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        activity.startActivityForResult(intent, 1003);
        return true;
    }
}
