/*
 * Runs the AR scan's threads under Robolectric with the test acting as the device. setUp registers
 * a back camera and the rotation sensor, then opens the main screen through U3dScreenTest.main, so
 * the app's CameraThread and OrientationThread exist. Each test calls step to feed one preview
 * frame and one rotation reading and move the loopers 50 ms forward, and until to repeat such
 * steps until an EventBus event, a toast or a Unity message appears. on keeps every posted event
 * in events; tearDown unregisters and destroys the screen, so each test opens a new one.
 */
package cn.hz.ycqy.wonder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.hz.ycqy.wonder.bean.Node;
import cn.hz.ycqy.wonder.bean.ScanResult;
import cn.hz.ycqy.wonder.camera.CameraSize;
import cn.hz.ycqy.wonder.camera.CameraThread;
import cn.hz.ycqy.wonder.camera.SizeMap;
import cn.hz.ycqy.wonder.event.ScanLoginFailedEvent;
import cn.hz.ycqy.wonder.fragment.U3dFragment;
import cn.hz.ycqy.wonder.location.AmapLocationProvider;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.placeholder.HoldStillEvent;
import cn.hz.ycqy.wonder.placeholder.ShowRecommendEvent;
import cn.hz.ycqy.wonder.thread.OrientationThread;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The AR screen's device jobs on the main screen that the launcher shows after sign-in, against
 * stubs/server. Robolectric's camera, fed preview frames made from a picture, and its rotation
 * sensor stand in for the device; Unity's side calls U3dFragment's public methods and reads
 * UnityPlayer's message log.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {
    /**
     * STILL is fed again and again to hold the device still, and MOVED to break stillness.
     * rotationSensorReportsStillnessToTheScan also expects Unity's four getters to return STILL's
     * values exactly, in order.
     */
    private static final float[] STILL = {0.1f, 0.3f, 0.5f, 0.8062258f}, MOVED = {0.5f, 0.5f, 0.5f, 0.5f};
    /**
     * getSelectedIndex between a tracking start and its first tracked frame: the frame's centre.
     */
    private static final int UNTRACKED = 1024 * 240 + 320;
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
    /**
     * Copy-on-write because events may be added from the camera or network threads while posted
     * streams the list on the test thread.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private ShadowSensorManager sensors;
    private U3dFragment u3d;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back camera must exist before open so the app can find it; its parameters get a
        // focal-length value before the app reads them.
        ShadowCamera.addCameraInfo(0, back);
        Camera.open(0).getParameters().set("focal-length", "3.42");
        sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        // The sensor is added before open so the app sees a rotation sensor.
        // withoutRotationSensorUnchangingFramesHoldTheScan removes it and reopens to run without
        // one.
        sensors.addSensor(rotation);
        open();
    }

    /**
     * Shows the main screen, permissions granted, and has Unity open the camera.
     */
    private void open() throws Exception {
        u3d = U3dScreenTest.main(true);
        assertNotEquals(0, u3d.getSceneState());
        // Registering only after the screen is up leaves events posted while opening out of
        // events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Tears the screen down in the platform's order: pause, stop, destroy.
        U3dScreenTest.main.pause().stop().destroy();
    }

    /**
     * The back camera's preview becomes Unity's texture; its first frame starts Unity's
     * side (the sensing); start/stop scene close and reopen the camera.
     */
    @Test
    public void cameraPreviewBecomesUnityTexture() {
        assertEquals(480, u3d.getWallCount());
        assertEquals(640, u3d.getCardCount());
        u3d.resetScene();
        assertTrue(sensors.getListeners().isEmpty());
        step(frame(picture(1), 0));
        assertEquals(1, sensors.getListeners().size());
        u3d.startScene();
        step(null);
        // step(null) runs the loopers without a new frame so that startScene's close takes effect;
        // camera() then finds no device.
        assertNull(camera());
        u3d.stopScene();
        step(null);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    /**
     * The rotation sensor tells the scan when the device is held still; Unity reads the
     * rotation.
     */
    @Test
    public void rotationSensorReportsStillnessToTheScan() throws Exception {
        byte[] frame = frame(picture(1), 0);
        // until repeats the step until the still device has posted HoldStillEvent, giving the
        // stillness check as many readings as it needs.
        until(() -> step(frame, STILL) && posted(HoldStillEvent.class));
        assertEquals(STILL[0], u3d.getScaleX(), 0);
        assertEquals(STILL[1], u3d.getScaleY(), 0);
        assertEquals(STILL[2], u3d.getOffsetX(), 0);
        assertEquals(STILL[3], u3d.getOffsetY(), 0);
    }

    /**
     * Unity's repeated refresh calls leave one stillness report per 50 ms poll.
     */
    @Test
    public void refreshingTheSceneKeepsOneStillnessPoll() {
        step(frame(picture(1), 0));
        u3d.refreshScene();
        u3d.refreshScene();
        List<Boolean> reports = new CopyOnWriteArrayList<>();
        // The listener collects each stillness report the orientation thread makes from here on.
        OrientationThread.getInstance(null, null).setListener(reports::add);
        for (int t = 0; t < 500; t += 50) {
            step(null, STILL);
        }
        // Ten 50 ms steps should give ten polls; the delta of 1 allows one poll more or fewer at
        // the edges, while duplicated polls would give about 20 or 30.
        assertEquals(10, reports.size(), 1);
    }

    /**
     * Releasing the threads runs a close already asked for and stops the rotation sensor.
     */
    @Test
    public void releaseClosesTheCameraAndStopsTheSensor() throws Exception {
        step(frame(picture(1), 0));
        assertEquals(1, sensors.getListeners().size());
        OrientationThread sensing = (OrientationThread) OrientationThread.getInstance(null, null);
        sensing.release();
        // join waits up to 5 s for the sensing thread to end before the check that its listener is
        // gone.
        sensing.join(5000);
        assertTrue(sensors.getListeners().isEmpty());

        CameraThread host = (CameraThread) CameraThread.getInstance();
        Camera device = camera();
        CountDownLatch busy = new CountDownLatch(1);
        // The blocking task keeps the camera thread busy while closeCamera(true) and release are
        // called, so the close is still pending when release comes; the countdown then lets the
        // thread go on and end.
        new Handler(host.getLooper()).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        host.closeCamera(true);
        host.release();
        busy.countDown();
        host.join(5000);
        assertTrue(shadowOf(device).isReleased());
    }

    /**
     * A camera whose picture sizes lack the preview's ratio still gets its preview configured.
     */
    @Test
    public void previewConfiguredWithoutAPictureSizeOfItsRatio() {
        // This camera field of CameraThread holds the preview object; that object's own camera
        // field is what camera() reads.
        Object preview = ReflectionHelpers.getField(CameraThread.getInstance(), "camera");
        SizeMap pictures = new SizeMap();
        // 1280x720 is 16:9, while the 640x480 preview is 4:3, so no picture size shares the
        // preview's ratio.
        pictures.add(new CameraSize(1280, 720));
        ReflectionHelpers.setField(preview, "pictureSizes", pictures);
        ReflectionHelpers.callInstanceMethod(preview, "configure");
        assertEquals(640, camera().getParameters().getPreviewSize().width);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    /**
     * Without a rotation sensor the scan is held by frames that stop changing, not by moving ones.
     */
    @Test
    public void withoutRotationSensorUnchangingFramesHoldTheScan() throws Exception {
        tearDown();
        sensors.removeSensor(rotation);
        open();
        int[] picture = picture(1);
        // Twenty frames, each moved 8 more pixels, keep the picture changing, so no HoldStillEvent
        // may come.
        for (int shift = 0; shift < 160; shift += 8) {
            step(frame(picture, shift));
        }
        assertFalse(posted(HoldStillEvent.class));
        // The frame shifted by 160 is then sent again and again until it counts as unchanging and
        // holds the scan.
        until(() -> step(frame(picture, 160)) && posted(HoldStillEvent.class));
    }

    /**
     * Held still, the device's picture goes with its location to the scan socket: where
     * nothing is known the app asks for a recommendation; at a store its card reaches Unity and
     * the node's bound seeds the tracking.
     */
    @Test
    public void stillDeviceScansAndUnityGetsTheCard() throws Exception {
        byte[] frame = frame(picture(1), 0);
        locate(0, 0);
        until(() -> step(frame, STILL) && posted(ShowRecommendEvent.class));
        locate(30.2590, 120.1640);
        // Four MOVED steps, 200 ms, end the still period, so holding still afterwards scans again
        // at the new location.
        for (int t = 0; t < 200; t += 50) {
            step(frame, MOVED);
        }
        until(() -> step(frame, STILL) && String.valueOf(U3dScreenTest.sent("init3DCard")).contains("Acme Wear West Lake"));
        // After the card reaches Unity, tracking seeded from the node's bound must move the index
        // off UNTRACKED; a value other than -1 means the target was found.
        until(() -> step(frame, STILL) && u3d.getSelectedIndex() != UNTRACKED);
        assertNotEquals(-1, u3d.getSelectedIndex());
    }

    /**
     * A failed location fix keeps the last good location.
     */
    @Test
    public void failedLocationFixKeepsTheLastOne() {
        locate(30.2590, 120.1640);
        double latitude = AmapLocationProvider.peekInstance().getLocation().getLatitude();
        AMapLocation failed = new AMapLocation("lbs");
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        // The failed fix goes straight to the provider's private listener, in the way the AMap
        // client delivers fixes.
        ReflectionHelpers.<AMapLocationListener>getField(AmapLocationProvider.peekInstance(), "locationListener")
                .onLocationChanged(failed);
        assertEquals(latitude, AmapLocationProvider.peekInstance().getLocation().getLatitude(), 0);
    }

    /**
     * A scan login the server refuses is reported; on a 2G network each scan tips the user.
     */
    @Test
    public void refusedScanLoginIsReportedAndSlowNetworkTipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An EDGE mobile connection is the 2G network this test needs.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE,
                true, NetworkInfo.State.CONNECTED));
        // The session value is replaced so that the scan login is refused, which
        // ScanLoginFailedEvent confirms.
        SharedPrefsConfig.peekInstance().setSession("refused");
        byte[] frame = frame(picture(1), 0);
        String tip = app.getString(R.string.tip_2g);
        until(() -> step(frame, STILL) && ShadowToast.showedToast(tip)
                && posted(ScanLoginFailedEvent.class));
    }

    /**
     * After a match each frame goes through the tracker; Unity reads the target's centre as
     * it moves, -1 once it is lost; clearSelection stops it.
     */
    @Test
    public void trackingFollowsTheTargetUntilLostOrCleared() throws Exception {
        int[] picture = picture(1);
        track(picture);
        int centre = u3d.getSelectedIndex();
        // frame(picture, 16) moves the picture 16 pixels along the frame's width, so the column
        // part (% 1024) must grow by more than 12 while the row part (/ 1024) stays within 2.
        until(() -> step(frame(picture, 16)) && u3d.getSelectedIndex() % 1024 > centre % 1024 + 12);
        assertEquals(centre / 1024, u3d.getSelectedIndex() / 1024, 2);
        // picture(2) is a different random pattern, so the target is lost and the index becomes
        // -1.
        until(() -> step(frame(picture(2), 0)) && u3d.getSelectedIndex() == -1);
        track(picture);
        // After a fresh track, clearSelection must stop the next frame from setting an index
        // again.
        u3d.clearSelection();
        step(frame(picture, 0));
        assertEquals(-1, u3d.getSelectedIndex());
    }

    /**
     * In barcode mode a 1-D barcode in the frames is looked up at Unity's url: an unknown
     * one toasts product_lack and scanning goes on; a product goes to Unity.
     */
    @Test
    public void barcodeInTheFramesIsLookedUp() throws Exception {
        // The first step delivers a frame holding the unknown barcode before showScene switches to
        // barcode mode; step(null) then only runs the loopers until the product_lack toast is
        // shown.
        step(frame(barcode("5901234123457"), 0));
        u3d.showScene("/w/shop/v1/barcode");
        String lack = U3dScreenTest.main.get().getString(R.string.product_lack);
        until(() -> step(null) && ShadowToast.showedToast(lack));
        byte[] product = frame(barcode("6901234567892"), 0);
        // A second barcode frame must then reach Unity under barcodeScanFinish with the product's
        // name, showing that scanning went on after the unknown one.
        until(() -> step(product) && String.valueOf(U3dScreenTest.sent("barcodeScanFinish")).contains("Acme cotton tee"));
        u3d.hideScene();
    }

    /**
     * Seeds the tracking as a match does: the scan's node bound and the frame it was found in.
     */
    private void track(int[] picture) throws Exception {
        step(frame(picture, 0));
        ScanResult match = new ScanResult();
        match.nodes = Collections.singletonList(new Node());
        match.nodes.get(0).bound = new int[]{100, 120, 160, 120};
        // byteBuffer is the camera thread's current picture buffer, which holds the frame just
        // stepped, so the bound refers to that frame.
        match.byteBuffer = CameraThread.getInstance().getPictureBuffer();
        EventBus.getDefault().post(match);
        until(() -> step(frame(picture, 0)) && u3d.getSelectedIndex() != UNTRACKED);
        assertNotEquals(-1, u3d.getSelectedIndex());
    }

    /**
     * One 50 ms step of the device: a preview frame (if any) on the camera thread, a rotation
     * reading (if any); then the main, camera and sensor threads run what is due. Returns true.
     */
    private boolean step(byte[] frame, float... reading) {
        Looper camera = ((HandlerThread) CameraThread.getInstance()).getLooper();
        if (frame != null) {
            Camera device = camera();
            // The preview callback is posted to the camera looper, the thread the app's camera
            // work runs on, and it runs when that looper is idled below.
            new Handler(camera).post(() -> shadowOf(device).invokePreviewCallback(frame));
        }
        if (reading.length > 0) {
            // The reading goes to the listeners at once; its values are cloned so the shared STILL
            // and MOVED arrays are never handed out.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                    .setValues(reading.clone()).setTimestamp(System.nanoTime()).build());
        }
        // Only the main looper's clock moves, by 50 ms; the camera and sensor loopers then run
        // everything already queued, including work the main looper posted to them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        shadowOf(camera).idle();
        shadowOf(((HandlerThread) OrientationThread.getInstance(null, null)).getLooper()).idle();
        // Returning true lets step be chained with && inside until conditions.
        return true;
    }

    /**
     * Waits until the condition, which steps the device, holds (at most 20 s); the clock moves
     * only with the steps.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time while the device's clock moves only with steps, so 20 s
        // bounds how many steps the condition may take; the 10 ms sleep gives non-looper threads,
        // such as network calls, time to answer.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Subscribe
    public void on(Object event) {
        // Subscribing to Object records every event posted on the default bus while the test is
        // registered.
        events.add(event);
    }

    private boolean posted(Class<?> type) {
        return events.stream().anyMatch(type::isInstance);
    }

    /**
     * A location fix of the device, as AMap reports it (GCJ-02).
     */
    private static void locate(double latitude, double longitude) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        ReflectionHelpers.<AMapLocationListener>getField(AmapLocationProvider.peekInstance(), "locationListener")
                .onLocationChanged(fix);
    }

    private static Camera camera() {
        // The platform Camera sits two private fields deep: CameraThread's camera, then that
        // object's camera.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(CameraThread.getInstance(), "camera"), "camera");
    }

    /**
     * A picture as the user sees it (480x640 luminance): squares of random grey.
     */
    private static int[] picture(long seed) {
        Random random = new Random(seed);
        int[] shades = new int[30 * 40];
        for (int i = 0; i < shades.length; i++) {
            shades[i] = random.nextInt(256);
        }
        int[] picture = new int[480 * 640];
        for (int i = 0; i < picture.length; i++) {
            // Each 16x16 block of the 480-wide picture takes one of 30 x 40 shades. For i = 480 *
            // 20 + 35, row 20 and column 35 fall in block row 1, column 2, so the pixel gets shade
            // 32. The fixed seed gives the same pattern on every call.
            picture[i] = shades[i / 480 / 16 * 30 + i % 480 / 16];
        }
        return picture;
    }

    /**
     * A picture of an EAN-13 barcode on white, as the user sees it.
     */
    private static int[] barcode(String code) throws Exception {
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 300, 200);
        int[] picture = new int[480 * 640];
        for (int i = 0; i < picture.length; i++) {
            // The 300x200 bars are centred: 90 px from each side of the 480 width and 220 px from
            // the top and bottom of the 640 height. Set bits draw black and everything else is
            // white.
            int x = i % 480 - 90, y = i / 480 - 220;
            picture[i] = x >= 0 && y >= 0 && x < bars.getWidth() && y < bars.getHeight() && bars.get(x, y) ? 0 : 255;
        }
        return picture;
    }

    /**
     * The camera's NV21 preview frame (640x480: the sensor lies landscape) of a picture, moved by
     * shift pixels along the frame's width.
     */
    private static byte[] frame(int[] picture, int shift) {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // The Y plane takes the first 640 * 480 bytes; the interleaved chroma half after it is
        // filled with 128, which means no colour.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Frame pixel (x, y) takes picture row x - shift, clamped to 0..639, and column
                // 479 - y, turning the portrait picture onto the landscape sensor. With shift 0,
                // frame (0, 0) is picture row 0, column 479, and columns before shift repeat row
                // 0. Shades above 127 wrap negative in the byte but keep their unsigned value in
                // NV21.
                frame[y * 640 + x] = (byte) picture[Math.min(639, Math.max(0, x - shift)) * 480 + 479 - y];
            }
        }
        return frame;
    }
}
