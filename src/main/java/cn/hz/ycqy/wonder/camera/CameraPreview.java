/*
 * Opens the first usable back-facing camera, picks a preview size by aspect ratio from SizeMap,
 * and copies each preview frame into a direct previewBuffer while recycling a fixed set of
 * callback arrays. takePicture opens a one-second window in which every other frame is scored by
 * ImageDiff.blurScore on a single-thread executor, and the highest-scoring copy is kept in
 * bestBuffer. When the timer finishes, that copy is converted by ImageDiff.previewToTarget into
 * pictureBuffer and passed to the callback. setSurfaceTexture must come before startPreview. The
 * buffers, bestScore and the conversions are shared across threads under this object's monitor.
 */
package cn.hz.ycqy.wonder.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.CountDownTimer;

import cn.hz.ycqy.wonder.ImageDiff;
import cn.hz.ycqy.wonder.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraPreview implements CameraControl {

    /**
     * True between startPreview and stopPreview; configure uses it to pause and resume the preview
     * around parameter changes.
     */
    private boolean previewing;

    /**
     * 照片预览帧大小
     */
    private CameraSize previewSize;

    /**
     * 当前宽高比
     */
    private AspectRatio ratio;

    /**
     * 相机实例
     */
    private Camera camera;

    /**
     * 相机参数
     */
    private Camera.Parameters parameters;

    /**
     * 相机可用Id
     */
    private List<Integer> cameraIds = new LinkedList<Integer>();

    /**
     * 相机信息
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    /**
     * 可用的Preview宽高集合
     */
    private final SizeMap previewSizes = new SizeMap();

    /**
     * 可用的照片宽高集合
     */
    private final SizeMap pictureSizes = new SizeMap();

    /**
     * 该预览SurfaceTexture对象，用于预览界面
     */
    private SurfaceTexture surfaceTexture;

    /**
     * Set by takePicture and cleared when the timer finishes; while it is true, each preview frame
     * is passed to captureBestFrame.
     */
    private AtomicBoolean focusing = new AtomicBoolean(false);
    /**
     * Set by configure; when true, takePicture leaves focusing to the camera instead of triggering
     * autoFocus.
     */
    private boolean continuousFocus = false;
    private byte[] lastFrame;
    private ExecutorService executor;
    /**
     * takePicture resets this to -1, so the first frame scored in a new window replaces bestBuffer
     * as long as its score is above -1.
     */
    private double bestScore = -1;
    private ByteBuffer previewBuffer, pictureBuffer, bestBuffer;
    /**
     * Counts frames since takePicture; captureBestFrame scores only the odd counts.
     */
    int frameCount;
    /**
     * Set by startPreview so that firstFrameListener fires once, on the first frame after the
     * preview starts.
     */
    private boolean pendingFirstFrame;
    private float focalLength;
    private CameraControl.FirstFrameListener firstFrameListener;
    private FrameListener frameListener;

    /**
     * 当前系统相机数据
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The array is handed back to the camera below, so its contents are replaced when the
            // camera refills that buffer.
            lastFrame = data;
            // previewBuffer is allocated with the same bufferSize as the callback arrays, so the
            // whole frame fits. The copy holds the lock so no other thread reads a half-copied
            // frame.
            synchronized (CameraPreview.this) {
                previewBuffer.clear();
                previewBuffer.put(data);
                previewBuffer.rewind();
            }
            // Requeues the array; with setPreviewCallbackWithBuffer the camera delivers frames
            // only while it has queued arrays, so without this the six buffers would run out.
            if (camera != null) {
                camera.addCallbackBuffer(data);
            }
            if (focusing.get()) {
                captureBestFrame();
            }
            // Cleared after the call, so the listener runs for the first frame only.
            if (pendingFirstFrame && firstFrameListener != null) {
                firstFrameListener.onFirstFrame();
                pendingFirstFrame = false;
            }
            if (frameListener != null) {
                frameListener.onFrame();
            }
        }
    };

    /**
     * Camera.AutoFocusCallback 获取当前相机扫描的自动聚焦结果
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusing.set(false);
            if (pictureCallback == null) {
                return;
            }
            if (!success) {
                pictureCallback.onPictureTaken(false, null);
            } else {
                ImageDiff.previewToTarget(previewBuffer, pictureBuffer,
                        previewSize.getWidth(), previewSize.getHeight());
                pictureCallback.onPictureTaken(true, pictureBuffer);
            }
        }
    };
    private PictureCallback pictureCallback;
    /**
     * A single one-second window: onTick does nothing and onFinish ends the search for the
     * sharpest frame.
     */
    private CountDownTimer focusTimer = new CountDownTimer(1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Cleared first so that later frames are no longer submitted for scoring.
            focusing.set(false);
            // The lock keeps the scoring executor from rewriting bestBuffer during the
            // conversion, and getPicture from rewriting pictureBuffer while it is handed over.
            synchronized (CameraPreview.this) {
                ImageDiff.previewToTarget(bestBuffer, pictureBuffer,
                        previewSize.getWidth(), previewSize.getHeight());
                if (pictureCallback != null) {
                    pictureCallback.onPictureTaken(true, pictureBuffer);
                }
            }
        }
    };

    private boolean capturing = false;

    @Override
    public void setSurfaceTexture(SurfaceTexture texture) {
        surfaceTexture = texture;
    }

    /**
     * 开启预览视图
     */
    @Override
    public boolean startPreview() {
        // Returns false when no texture is set, no back-facing camera exists or every open attempt
        // failed.
        boolean opened = false;
        if (surfaceTexture == null) return opened;
        scanCameras();
        if (cameraIds.size() == 0) return opened;
        openCamera();
        if (camera != null) {
            try {
                // A failure here is only printed; the preview is still started.
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                e.printStackTrace();
            }
            previewing = true;
            pendingFirstFrame = true;
            camera.startPreview();
            opened = true;
        }
        return opened;
    }

    @Override
    public void stopPreview() {
        if (camera != null) {
            // The frame callback is removed before stopping, so no frame arrives while the camera
            // is being released.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        }
        previewing = false;
        // shutdown lets queued scoring tasks finish but accepts no new ones; nulling the field
        // makes captureBestFrame create a new executor next time.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        releaseCamera();
    }

    @Override
    public boolean isOpen() {
        return camera != null;
    }

    @Override
    public float getFocalLength() {
        return focalLength;
    }

    @Override
    public void takePicture(PictureCallback callback) {
        if (camera == null) {
            return;
        }
        pictureCallback = callback;
        // Without continuous focus, one autofocus pass is triggered with no callback; its result
        // is not awaited, and the timer decides when the picture is delivered.
        if (!continuousFocus) {
            camera.cancelAutoFocus();
            camera.autoFocus(null);
        }
        // With a null callback only the focus runs, and no scoring window is opened.
        if (callback != null) {
            focusing.set(true);
            frameCount = 0;
            bestScore = -1;
            // Cancelling first restarts the window when a previous one is still running, so only
            // the new one reaches onFinish.
            focusTimer.cancel();
            focusTimer.start();
            Logger.debugMessage("countDownTimer start");
        }
    }

    @Override
    public void setFirstFrameListener(FirstFrameListener listener) {
        firstFrameListener = listener;
    }

    @Override
    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    @Override
    public synchronized ByteBuffer getPicture() {
        pictureBuffer.clear();
        ImageDiff.previewToTarget(previewBuffer, pictureBuffer,
                previewSize.getWidth(), previewSize.getHeight());
        pictureBuffer.rewind();
        return pictureBuffer;
    }

    @Override
    public byte[] getLastFrame() {
        return lastFrame;
    }

    @Override
    public ByteBuffer getPreviewBuffer() {
        return previewBuffer;
    }

    @Override
    public CameraSize getPreviewSize() {
        return previewSize;
    }

    /**
     * 扫描可用的摄像头
     */
    private void scanCameras() {
        // Keeps only back-facing cameras, in index order; cameraInfo is reused for each query.
        cameraIds.clear();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraIds.add(i);
            }
        }
    }

    /**
     * 打开默认相机
     */
    private void openCamera() {
        // Tries the ids in order and drops each one that fails to open; if all fail, camera stays
        // null and cameraIds ends up empty.
        if (camera != null) {
            releaseCamera();
        }
        while (cameraIds.size() > 0) {
            try {
                camera = Camera.open(cameraIds.get(0));
                break;
            } catch (Exception e) {
                e.printStackTrace();
                cameraIds.remove(0);
            }
        }
        if (camera != null) {
            try {
                // Fixed 90-degree display orientation; if setting it fails, the camera is released
                // and startPreview returns false.
                camera.setDisplayOrientation(90);
            } catch (Exception e) {
                releaseCamera();
                return;
            }
            // Both size maps are rebuilt from this camera's parameters, so configure sees only
            // sizes this camera supports.
            parameters = camera.getParameters();
            focalLength = parameters.getFocalLength();
            previewSizes.clear();
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                previewSizes.add(new CameraSize(size.width, size.height));
            }
            pictureSizes.clear();
            for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                pictureSizes.add(new CameraSize(size.width, size.height));
            }
            configure();
        }
    }

    /**
     * Configures the aspect ratio, preview and picture sizes, focus mode
     * and frame buffers of the camera.
     */
    private void configure() {
        // On the first open ratio is null, which matches no key, so chooseAspectRatio picks one;
        // later opens keep the previous ratio while the camera supports it.
        SortedSet<CameraSize> sizes = previewSizes.getSizes(ratio);
        if (sizes == null) {
            ratio = chooseAspectRatio();
            sizes = previewSizes.getSizes(ratio);
        }
        // Takes the middle size by area; for example, with five sizes sorted by area, index 5/2 =
        // 2 picks the third, and with four sizes, index 2 picks the upper of the two middle ones.
        previewSize = (CameraSize) sizes.toArray()[sizes.size() / 2];
        // The picture uses the largest size with the same ratio as the preview. Without one, the
        // camera keeps its own picture size.
        SortedSet<CameraSize> ratioPictureSizes = pictureSizes.getSizes(ratio);
        CameraSize pictureSize = ratioPictureSizes == null ? null : ratioPictureSizes.last();

        if (previewing) {
            camera.stopPreview();
        }
        parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        if (pictureSize != null)
            parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());

        // Continuous picture focus is preferred, then auto; if neither is supported, the focus
        // mode and continuousFocus are left unchanged.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            continuousFocus = true;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            continuousFocus = false;
        }

        camera.setParameters(parameters);

        // Frame size in bytes; for example, 640x480 in a 12-bit format such as NV21 gives
        // 640*480*12/8 = 460800.
        int bufferSize = previewSize.getWidth() * previewSize.getHeight()
                * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
        // previewBuffer and bestBuffer match the callback arrays, so a whole frame fits when
        // copied into either.
        previewBuffer = ByteBuffer.allocateDirect(bufferSize);
        bestBuffer = ByteBuffer.allocateDirect(bufferSize);
        // fixed-size target buffer, independent of the preview size
        pictureBuffer = ByteBuffer.allocateDirect(172800 * ImageFormat.getBitsPerPixel(ImageFormat.YV12));
        // Queues six callback arrays, for i = 0 to 5, so frames keep arriving while earlier ones
        // are still being handled.
        for (int i = 0; i <= 5; ++i) {
            byte[] callbackBuffer = new byte[bufferSize];
            camera.addCallbackBuffer(callbackBuffer);
        }
        // Registered after the arrays are queued, so the first frames have buffers to fill.
        camera.setPreviewCallbackWithBuffer(previewCallback);

        if (previewing) {
            camera.startPreview();
        }
    }

    /**
     * Returns DEFAULT_RATIO when the camera supports it, otherwise the last ratio the key set
     * yields, and null when there are no preview sizes.
     */
    private AspectRatio chooseAspectRatio() {
        AspectRatio r = null;
        for (AspectRatio ratio : previewSizes.getRatios()) {
            r = ratio;
            if (ratio.equals(CameraDefaults.DEFAULT_RATIO)) {
                return ratio;
            }
        }
        return r;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * 实时捕捉最佳预览帧，用于照片聚焦
     */
    private void captureBestFrame() {
        // Created on first use in a window; tasks then run one at a time, in submission order.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        frameCount++;
        // frameCount is incremented before the check, so frames 1, 3, 5 and so on are scored and
        // 2, 4, 6 are skipped.
        if (frameCount % 2 == 0) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Scored and copied under the lock, so the camera thread cannot refill
                // previewBuffer in between and onFinish cannot read bestBuffer half-written.
                synchronized (CameraPreview.this) {
                    double score = ImageDiff.blurScore(previewBuffer,
                            previewSize.getWidth(), previewSize.getHeight());
                    if (score > bestScore) {
                        bestScore = score;
                        bestBuffer.clear();
                        bestBuffer.put(previewBuffer);
                    }
                }
            }
        });
    }

}
