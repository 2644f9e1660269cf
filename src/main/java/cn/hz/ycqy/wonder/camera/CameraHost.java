/*
 * Camera access through CameraThread's single instance: openCamera and closeCamera either queue
 * the request or wait for it, frame and picture data come back as ByteBuffers, and release ends
 * the host thread.
 */
package cn.hz.ycqy.wonder.camera;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;

public interface CameraHost {

    void setFirstFrameListener(CameraControl.FirstFrameListener listener);

    void setSurfaceTexture(SurfaceTexture texture);

    boolean openCamera(boolean async);

    CameraSize getPreviewSize();

    void closeCamera(boolean async);

    float getFocalLength();

    void takePicture(CameraControl.PictureCallback callback);

    void setFrameListener(CameraControl.FrameListener frameListener);

    byte[] getLastFrame();

    ByteBuffer getPreviewBuffer();

    ByteBuffer getPictureBuffer();

    void release();
}
