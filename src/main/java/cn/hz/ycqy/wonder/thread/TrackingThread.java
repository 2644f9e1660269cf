/*
 * Tracks a region across camera preview frames with a native library. startTracking copies the
 * first frame, turns the int box into four corner points and seeds the native tracker on a
 * single-thread executor. On success it registers as the camera frame listener, and each onFrame
 * then submits one native update to the same executor. points holds the corners in slots 0 to 7
 * and a position in slots 8 and 9, which getPackedPosition reads; -1 in both means no target. The
 * volatile flags active and busy keep at most one task pending and stop work after stopTracking.
 */
package cn.hz.ycqy.wonder.thread;

import cn.hz.ycqy.wonder.ImageDiff;
import cn.hz.ycqy.wonder.camera.CameraControl;
import cn.hz.ycqy.wonder.camera.CameraHost;
import cn.hz.ycqy.wonder.util.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TrackingThread implements CameraControl.FrameListener, FrameTracker {

    private volatile boolean active = false;
    private volatile boolean busy = false;

    private ExecutorService executor;

    private ByteBuffer frameBuffer;
    private CameraHost source;
    private Future trackingFuture;
    private double[] points;
    private int scale;
    private int frameWidth, frameHeight;
    private int frameCount;
    private long fpsWindowStart = 0;
    long lastFrameTime;
    int index;

    public TrackingThread(CameraHost source, float density, int screenHeight) {
        this.source = source;
        // Eight corner coordinates plus one x, y pair; -1 in both position slots means no target.
        points = new double[2 * (4 + 1)];
        points[8] = -1;
        points[9] = -1;
        // Example: density 3 and screenHeight 1920 give 42240*3/1920 = 66.
        this.scale = (int) (42240.0F * density / screenHeight);
    }

    @Override
    public void startTracking(ByteBuffer data, int[] points) {
        // Ignored while a session is active or a seed task is pending.
        if (active || busy)
            return;

        active = true;
        busy = true;

        this.points[8] = 240.0;
        this.points[9] = 180.0;

        // The direct buffer is sized from the first frame and then reused. A later frame with a
        // larger capacity would overflow it on put. The tracker is seeded from this copy, since
        // the caller may reuse data before the task runs.
        if (frameBuffer == null)
            frameBuffer = ByteBuffer.allocateDirect(data.capacity());

        frameBuffer.clear();
        frameBuffer.put(data);

        // Top-left is x = (180 - scale)/2 + p1 and y = 285 - p0 - p2, with width p3 and height p2.
        // Example: scale 66 and points [100, 20, 50, 80] give corners (77,135), (157,135),
        // (77,185), (157,185).
        double x = (180 - this.scale) * 0.5 + points[1];
        double y = 285.0 - points[0] - points[2];
        int width = points[3];
        int height = points[2];

        this.points[0] = x;
        this.points[1] = y;
        this.points[2] = x + width;
        this.points[3] = y;
        this.points[4] = x;
        this.points[5] = y + height;
        this.points[6] = x + width;
        this.points[7] = y + height;
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // A zero result means the seed succeeded and installs the frame listener; any other value,
        // or a stop during seeding, ends the session.
        executor.submit(() -> {
            busy = false;
            int result = nativeStartTracking(frameBuffer, ImageDiff.TARGET_WIDTH, ImageDiff.TARGET_HEIGHT, this.points);
            if (active && result == 0) {
                source.setFrameListener(this);
            } else {
                stopTracking();
            }
        });
    }

    @Override
    public int getPackedPosition() {
        // Both coordinates scale by 4/3, y is flipped against 360, and the pair is packed as
        // 1024*row + column. Example: (240, 180) gives 1024*240 + 320 = 246080.
        return points[8] == -1 && points[9] == -1 ? -1 : 1024 * (int) ((360 - points[9]) * 4 / 3) + (int) (points[8] * 4 / 3);
    }

    @Override
    public void stopTracking() {
        // Also called from executor tasks; shutdown lets the running task finish, and nulling the
        // executor makes the next start or frame build a new one.
        Logger.debugMessage("stopTracking");
        active = false;
        busy = false;
        this.points[8] = -1;
        this.points[9] = -1;
        source.setFrameListener(null);
        if (trackingFuture != null) {
            trackingFuture.cancel(true);
        }
        if (executor != null) {
            executor.shutdown();
        }
        executor = null;
    }

    static {
        // Loads the native tracking library when the class is initialised.
        System.loadLibrary("tracking");
    }

    private static native int nativeStartTracking(ByteBuffer data, int width, int height, double[] points);

    private static native int nativeProcessTracking(ByteBuffer data, int width, int height, double[] points);

    @Override
    public void onFrame() {
        processFrame();
    }

    /**
     * The preview size is read once, and frames that arrive while a task is pending are dropped,
     * not queued.
     */
    private void processFrame() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (frameWidth == 0) {
            frameWidth = source.getPreviewSize().getWidth();
            frameHeight = source.getPreviewSize().getHeight();
        }
        if (!active || busy)
            return;
        busy = true;
        trackingFuture = executor.submit(() -> {
            System.out.println("<--------------------tracking start index=" + index);
            long start = System.currentTimeMillis();
            // The preview buffer is read when the task runs, not when the frame arrived; a result
            // of 0 ends tracking.
            int result = nativeProcessTracking(source.getPreviewBuffer(), frameWidth, frameHeight, points);
            if (!active)
                stopTracking();
            if (result == 0)
                stopTracking();
            else {
                busy = false;
                long current = System.currentTimeMillis();
                // frameCount counts completed updates in windows of at least 1000 ms and is
                // printed and reset when a window closes.
                if (fpsWindowStart == 0) {
                    fpsWindowStart = current;
                    frameCount = 0;
                }
                if (current - fpsWindowStart >= 1000) {
                    System.out.println("tracking fps--------------------->" + frameCount);
                    frameCount = 0;
                    fpsWindowStart = current;
                }
                frameCount++;
                System.out.println("tracking work end ," +
                        "delta time:" + (current - lastFrameTime) +
                        ",frame single time:" + (current - start));

                lastFrameTime = current;
            }
        });
    }
}
