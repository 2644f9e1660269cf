/*
 * Declares the camera operations CameraPreview implements and CameraThread wraps: set a
 * SurfaceTexture before startPreview, takePicture hands a ByteBuffer to PictureCallback, and the
 * listener interfaces report the first and each later preview frame.
 */
package cn.hz.ycqy.wonder.camera;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;

public interface CameraControl {

    void setSurfaceTexture(SurfaceTexture texture);

    boolean startPreview();

    void stopPreview();

    boolean isOpen();

    float getFocalLength();

    void takePicture(PictureCallback callback);

    void setFirstFrameListener(FirstFrameListener listener);

    void setFrameListener(FrameListener listener);

    ByteBuffer getPicture();

    byte[] getLastFrame();

    CameraSize getPreviewSize();

    ByteBuffer getPreviewBuffer();

    interface PictureCallback {

        void onPictureTaken(boolean success, ByteBuffer buffer);
    }

    interface FirstFrameListener {

        void onFirstFrame();
    }

    interface FrameListener {

        void onFrame();
    }
}
