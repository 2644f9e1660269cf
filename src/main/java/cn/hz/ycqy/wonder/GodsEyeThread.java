/*
 * Runs motion state, camera pictures and scan replies in order on one looper thread. Public calls
 * and callbacks from the camera and the socket only post to handler, so still, scanning and
 * currentResult change in a single order. A scan starts when the device turns still and is
 * submitted only if scanning is still set when its frame arrives. A matching reply blocks further
 * scans. Call quit when done.
 */
package cn.hz.ycqy.wonder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import cn.hz.ycqy.wonder.bean.Card;
import cn.hz.ycqy.wonder.bean.ScanResult;
import cn.hz.ycqy.wonder.camera.CameraControl;
import cn.hz.ycqy.wonder.camera.CameraHost;
import cn.hz.ycqy.wonder.location.LocationProvider;
import cn.hz.ycqy.wonder.placeholder.HoldStillEvent;
import cn.hz.ycqy.wonder.placeholder.ShowRecommendEvent;
import cn.hz.ycqy.wonder.socket.ScanSocketClient;

import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;

/**
 * The AR scan. When the device comes to rest it takes the sharpest picture of a one-second window,
 * sends it with the location and the focal length to the scan server (the socket logs in with the
 * session first) and posts what comes back: the ScanResult and the first node's Card on a match, a
 * ShowRecommendEvent on a miss. After a match no scan runs until clearCurrentResult. The work runs
 * on its own looper thread.
 */
public class GodsEyeThread implements CameraControl.PictureCallback,
        ScanSocketClient.ScanListener {

    private final CameraHost cameraHost;
    private final LocationProvider locationProvider;
    private final EventBus eventBus;
    private final ScanSocketClient scanClient;
    private final HandlerThread thread = new HandlerThread("GodsEye-thread");
    private final Handler handler;
    /**
     * still records the last motion state so that only changes act; scanning is true from
     * takePicture until its frame is submitted or dropped.
     */
    private boolean still;
    private boolean scanning;
    private boolean clientStarted;
    private ScanResult currentResult;

    public GodsEyeThread(Context context, CameraHost cameraHost, LocationProvider locationProvider,
                         EventBus eventBus) {
        this.cameraHost = cameraHost;
        this.locationProvider = locationProvider;
        this.eventBus = eventBus;
        scanClient = new ScanSocketClient(context, this);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void setPendingHoldStill(boolean isStill) {
        handler.post(() -> {
            // Repeated reports of the same state do nothing, so one still period triggers at most
            // one picture.
            if (isStill == still) {
                return;
            }
            still = isStill;
            // Moving drops a picture still being taken.
            if (!still) {
                scanning = false;
            } else if (currentResult == null) {
                scanning = true;
                // The socket starts on the first scan, which is why stop and quit check
                // clientStarted.
                if (!clientStarted) {
                    clientStarted = true;
                    scanClient.start();
                }
                eventBus.post(new HoldStillEvent());
                cameraHost.takePicture(this);
            }
        });
    }

    public void clearCurrentResult() {
        handler.post(() -> currentResult = null);
    }

    /**
     * Drops the scans under way, so their results are ignored.
     */
    public void stop() {
        handler.post(() -> {
            // Resetting still means the next setPendingHoldStill(true) counts as a change and
            // starts a new scan.
            still = false;
            scanning = false;
            if (clientStarted) {
                scanClient.clearTasks();
            }
        });
    }

    public void quit() {
        if (clientStarted) {
            scanClient.close();
        }
        // Quitting the looper drops posts still queued, so scans pending at this point are never
        // submitted.
        thread.quit();
    }

    /**
     * Called on the camera thread with the 480x360 target frame, copied before it is reused.
     */
    @Override
    public void onPictureTaken(boolean success, ByteBuffer buffer) {
        if (!success) {
            handler.post(() -> scanning = false);
            return;
        }
        // 480*360*3/2 = 259200 bytes: 172800 of luminance and 86400 of interleaved chroma.
        // Absolute get and put leave both buffers' positions unchanged.
        ByteBuffer frame = ByteBuffer.allocateDirect(
                ImageDiff.TARGET_WIDTH * ImageDiff.TARGET_HEIGHT * 3 / 2);
        for (int i = 0; i < frame.capacity(); i++) {
            frame.put(i, buffer.get(i));
        }
        handler.post(() -> {
            // If motion or stop cleared scanning while this post was queued, the frame is thrown
            // away.
            if (scanning) {
                scanning = false;
                scanClient.submitScan(toBitmap(frame), frame, locationProvider.getLocation(),
                        cameraHost.getFocalLength());
            }
        });
    }

    @Override
    public void onScanResult(ScanResult result) {
        handler.post(() -> {
            // A success with no nodes is neither stored nor posted, so the next still period can
            // scan again. Results that are neither a match nor a miss post nothing.
            if (result.isSuccess() && result.nodes != null && !result.nodes.isEmpty()) {
                currentResult = result;
                eventBus.post(result);
                Card card = result.nodes.get(0).card;
                if (card != null) {
                    eventBus.post(card);
                }
            } else if (result.isMiss()) {
                eventBus.post(new ShowRecommendEvent());
            }
        });
    }

    /**
     * Converts the NV21 target frame to an ARGB bitmap.
     */
    private static Bitmap toBitmap(ByteBuffer frame) {
        int w = ImageDiff.TARGET_WIDTH, h = ImageDiff.TARGET_HEIGHT;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = frame.get(y * w + x) & 0xFF;
                // Each 2x2 block of pixels shares one V/U pair: row y/2 of the chroma plane, at
                // the even offset x&~1. For x=5, y=3 that is 172800 + 480 + 4.
                int chroma = w * h + y / 2 * w + (x & ~1);
                int v = (frame.get(chroma) & 0xFF) - 128;
                int u = (frame.get(chroma + 1) & 0xFF) - 128;
                // Each channel is clamped to 0..255 before it is shifted into its byte of the
                // opaque ARGB int.
                pixels[y * w + x] = 0xFF000000 | clamp(lum + 1.402f * v) << 16
                        | clamp(lum - 0.344f * u - 0.714f * v) << 8 | clamp(lum + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }
}
