/*
 * Runs a single background HandlerThread that owns a CameraPreview and serializes opening, closing
 * and picture requests on its looper. The constructor starts the thread and blocks until
 * onLooperPrepared has created the handler and the camera, so getInstance returns a usable host.
 * openCamera and closeCamera either post a message or wait for the result. The listener setters
 * and data getters call CameraPreview directly on the caller's thread.
 */
package cn.hz.ycqy.wonder.camera;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.nio.ByteBuffer;

public class CameraThread extends HandlerThread implements CameraHost {

    /**
     * Message codes handled by messageCallback.
     */
    private static final int WHAT_OPEN_CAMERA = 1;
    private static final int WHAT_CLOSE_CAMERA = 2;
    private static final int WHAT_TAKE_PICTURE = 3;

    private CameraControl camera;
    private static CameraThread instance;

    /**
     * The first call builds the thread and blocks until its looper is ready; after release, the
     * next call builds a new one.
     */
    public static CameraHost getInstance() {
        if (instance == null) {
            instance = new CameraThread();
        }
        return instance;
    }

    private Handler handler;

    private CameraThread() {
        super("Camera-thread", Process.THREAD_PRIORITY_BACKGROUND);
        // lock is set by its field initializer before this body runs. Starting the thread while
        // holding lock makes onLooperPrepared wait until wait() releases it, so its notifyAll
        // cannot come too early.
        synchronized (lock) {
            this.start();
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        synchronized (lock) {
            handler = new Handler(getLooper(), messageCallback);
            camera = new CameraPreview();
            // tell the caller, that looper is ready and camera instance created
            lock.notifyAll();
        }
    }

    private final Object lock = new Object();

    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_OPEN_CAMERA:
                    // notifyAll wakes a synchronous openCamera waiting on lock.
                    synchronized (lock) {
                        camera.startPreview();
                        lock.notifyAll();
                    }
                    break;
                case WHAT_CLOSE_CAMERA:
                    synchronized (lock) {
                        camera.stopPreview();
                        lock.notifyAll();
                    }
                    break;
                case WHAT_TAKE_PICTURE:
                    // The callback travels in msg.obj from takePicture.
                    CameraControl.PictureCallback callback = (CameraControl.PictureCallback) msg.obj;
                    camera.takePicture(callback);
                    break;
            }
            // Returning true marks every message as handled.
            return true;
        }
    };

    /**
     * Like the other setters and getters below, this calls CameraPreview directly on the caller's
     * thread, unlike the queued requests.
     */
    @Override
    public void setFirstFrameListener(CameraControl.FirstFrameListener listener) {
        camera.setFirstFrameListener(listener);
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture texture) {
        camera.setSurfaceTexture(texture);
    }

    @Override
    public boolean openCamera(boolean async) {
        // Stays true when the camera is already open or the request is asynchronous; only the
        // synchronous path reports the real result.
        boolean opened = true;
        if (!camera.isOpen()) {
            // Pending open and close requests are dropped, so the request made now is the only one
            // pending.
            handler.removeMessages(WHAT_OPEN_CAMERA);
            handler.removeMessages(WHAT_CLOSE_CAMERA);
            if (async) {
                handler.sendEmptyMessage(WHAT_OPEN_CAMERA);
            } else {
                synchronized (lock) {
                    try {
                        // Sending while holding lock means the handler cannot enter its block to
                        // notify before wait() releases lock.
                        handler.sendEmptyMessage(WHAT_OPEN_CAMERA);
                        lock.wait();
                        // Read after the handler has run startPreview, so it reflects the outcome
                        // of this open.
                        opened = camera.isOpen();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        opened = false;
                    }
                }
            }
        }
        return opened;
    }

    @Override
    public void closeCamera(boolean async) {
        // Drops pending open and close requests, so an open queued earlier cannot run after this
        // close.
        handler.removeMessages(WHAT_OPEN_CAMERA);
        handler.removeMessages(WHAT_CLOSE_CAMERA);
        if (async) {
            handler.sendEmptyMessage(WHAT_CLOSE_CAMERA);
        } else {
            // Synchronous close runs stopPreview directly on the caller's thread instead of
            // through the handler. It holds the lock, so it waits for an open the handler is
            // running.
            synchronized (lock) {
                camera.stopPreview();
            }
        }
    }

    @Override
    public CameraSize getPreviewSize() {
        return camera.getPreviewSize();
    }

    @Override
    public float getFocalLength() {
        return camera.getFocalLength();
    }

    @Override
    public byte[] getLastFrame() {
        return camera.getLastFrame();
    }

    @Override
    public ByteBuffer getPreviewBuffer() {
        return camera.getPreviewBuffer();
    }

    /**
     * Each call converts the current preview frame into the picture buffer through getPicture.
     */
    @Override
    public ByteBuffer getPictureBuffer() {
        return camera.getPicture();
    }

    @Override
    public void takePicture(CameraControl.PictureCallback callback) {
        // Only the latest request stays pending, so an earlier queued callback is never called.
        handler.removeMessages(WHAT_TAKE_PICTURE);
        Message msg = handler.obtainMessage();
        msg.what = WHAT_TAKE_PICTURE;
        msg.obj = callback;
        handler.sendMessage(msg);
    }

    @Override
    public void setFrameListener(CameraControl.FrameListener listener) {
        camera.setFrameListener(listener);
    }

    @Override
    public void release() {
        // A later getInstance builds a new thread. quitSafely ends the looper once the messages
        // already due, such as a pending close, have run.
        instance = null;
        this.quitSafely();
    }
}
