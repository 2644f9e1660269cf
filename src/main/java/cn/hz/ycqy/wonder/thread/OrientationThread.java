/*
 * Runs rotation sensing and stillness detection on a singleton looper thread. The constructor
 * starts the thread and blocks until onLooperPrepared has created handler. All work runs as
 * numbered messages on that handler: 1 registers the sensor listener and starts polling, 2
 * unregisters it, 3 polls the quaternion every 50 ms, and 4 compares camera pictures every 100 ms
 * when no rotation sensor exists. Polls report to the listener and reschedule while tracking is
 * enabled, a listener is set and sensing isn't paused. setTrackingEnabled and setStationary go
 * through updateState, which starts or stops sensing and restarts polling.
 */
package cn.hz.ycqy.wonder.thread;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import cn.hz.ycqy.wonder.ImageDiff;
import cn.hz.ycqy.wonder.camera.CameraHost;
import cn.hz.ycqy.wonder.util.QuaternionFilter;

import java.nio.ByteBuffer;

public class OrientationThread extends HandlerThread implements OrientationSource {

    /**
     * Created by the first getInstance call and cleared by release; while it exists, later calls
     * ignore their arguments.
     */
    private static OrientationThread instance;

    private final Object lock = new Object();
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private Handler handler;
    /**
     * True until startSensing; while true, sensor readings are dropped and polls stop
     * rescheduling.
     */
    private boolean paused = true;
    /**
     * Makes repeated startSensing or stopSensing calls no-ops.
     */
    private volatile boolean running = false;
    private CameraHost frameSource;
    /**
     * Reference picture for camera-based motion detection, a direct buffer sized from the first
     * picture in requestFrame.
     */
    private ByteBuffer lastFrame;
    /**
     * Latest quaternion as x, y, z, w; the sensor writes and the filter read both lock on this
     * array.
     */
    public float[] rotation = new float[4];
    private QuaternionFilter stillDetector;
    private OrientationListener listener;
    private boolean stationary;
    private boolean trackingEnabled = true;
    /**
     * Outcome of the previous picture diff, used to hold back still reports right after motion.
     */
    private boolean motionDetected = false;
    /**
     * Count of unchanged diffs since motion stopped.
     */
    private int stillCount = 0;

    public static OrientationSource getInstance(Context context, CameraHost source) {
        if (instance == null)
            instance = new OrientationThread(context, source);
        return instance;
    }

    private OrientationThread(Context context, CameraHost source) {
        super("Sensor-thread");

        frameSource = source;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Falls back to the plain rotation vector; if neither sensor exists rotationSensor stays
        // null and requestFrame compares pictures instead.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (rotationSensor == null) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        stillDetector = new QuaternionFilter();
        stationary = true;
        trackingEnabled = true;

        // start() runs inside the synchronized block, so onLooperPrepared cannot notify before
        // wait begins.
        synchronized (lock) {

            try {
                start();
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

            lock.notifyAll();
        }
    }

    @Override
    public float getX() {
        return rotation[0];
    }

    @Override
    public float getY() {
        return rotation[1];
    }

    @Override
    public float getZ() {
        return rotation[2];
    }

    @Override
    public float getW() {
        return rotation[3];
    }


    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A reading of exactly (0, 0, 0, 1) is ignored, as is any reading while paused, so
            // rotation keeps its previous value.
            if (!paused && (event.values[0] != 0 || event.values[1] != 0 || event.values[2] != 0 || event.values[3] != 1)) {
                synchronized (rotation) {
                    rotation[0] = event.values[0];
                    rotation[1] = event.values[1];
                    rotation[2] = event.values[2];
                    rotation[3] = event.values[3];
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private Handler.Callback messageCallback = message -> {
        boolean handled = true;
        switch (message.what) {
            // Registers only when a rotation sensor exists, then starts the poll chain through
            // requestFrame.
            case 1:
                if (rotationSensor != null) {
                    sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
                }
                requestFrame();
                break;
            case 2:
                sensorManager.unregisterListener(sensorListener);
                break;
            case 3:
                // The next poll is scheduled before filtering, so the chain repeats every 50 ms
                // until a condition fails.
                if (trackingEnabled && listener != null && !paused) {
                    handler.sendEmptyMessageDelayed(3, 50);
                    boolean isStill;
                    synchronized (rotation) {
                        isStill = stillDetector.filter(rotation);
                    }
                    listener.onStillChanged(isStill);
                }
                // Returning false lets Handler fall through to its own handleMessage, which does
                // nothing here.
                handled = false;
                break;
            case 4:
                if (trackingEnabled && listener != null && !paused) {
                    handler.sendEmptyMessageDelayed(4, 100);
                    ByteBuffer buffer = frameSource.getPictureBuffer();
                    boolean motionDetected;
                    // The threshold depends on whether unchanged frames are already being counted:
                    // 0.96 while stillCount is positive, 0.8 otherwise.
                    if (stillCount > 0)
                        motionDetected = ImageDiff.diffWithThreshold(lastFrame, buffer, 0.96f);
                    else
                        motionDetected = ImageDiff.diffWithThreshold(lastFrame, buffer, 0.8f);

                    // On motion the new picture becomes the reference; buffer is rewound again so
                    // its reader position is back at the start, and flip makes lastFrame readable
                    // for the next diff.
                    if (motionDetected) {
                        lastFrame.clear();
                        lastFrame.put((ByteBuffer) buffer.rewind());
                        buffer.rewind();
                        lastFrame.flip();
                    }

                    boolean isStill;
                    // After motion, the first two unchanged diffs return before reporting and
                    // leave this.motionDetected set; the third reports still and clears it. Later
                    // unchanged diffs reset stillCount to 0 and report still each time.
                    if (!motionDetected) {
                        if (this.motionDetected) {
                            stillCount++;
                            // wait for a few unchanged frames before reporting
                            if (stillCount <= 2)
                                return handled;
                        } else {
                            stillCount = 0;
                        }
                        isStill = true;
                    } else {
                        stillCount = 0;
                        isStill = false;
                    }
                    this.motionDetected = motionDetected;
                    listener.onStillChanged(isStill);
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    };

    @Override
    public void startSensing() {
        // paused is cleared before message 1 is queued, so the first polls are not cut short.
        if (!running) {
            paused = false;
            running = true;
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void stopSensing() {
        // Drops pending polls before unregistering on the looper thread through message 2.
        if (running) {
            paused = true;
            running = false;
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void setTrackingEnabled(boolean enabled) {
        // Disabling tracking also sets stationary, so updateState starts sensing rather than
        // stopping it, while requestFrame schedules no polls.
        trackingEnabled = enabled;
        if(!enabled)
            stationary = true;
        updateState();
    }

    @Override
    public void setStationary(boolean stationary) {
        this.stationary = stationary;
        updateState();
    }

    @Override
    public void setListener(OrientationListener listener) {
        // When already running, restarts polling so the new listener gets reports; otherwise
        // polling begins with the next startSensing.
        this.listener = listener;
        if (running)
            requestFrame();
    }

    @Override
    public void release() {
        // Clearing the singleton makes the next getInstance build a new thread. Sensing is
        // stopped first, and quitSafely lets the unregister message run before the looper ends.
        instance = null;
        stopSensing();
        quitSafely();
    }

    private void updateState() {
        // Sensing stops only when tracking is off and not stationary, a case reached only by
        // setStationary(false) after tracking was disabled. Every other case starts it, which is a
        // no-op if it is already running. requestFrame then restarts the poll chain.
        if (!trackingEnabled && !stationary)
            stopSensing();
        else
            startSensing();

        requestFrame();
    }

    /**
     * Drops any pending poll, so only one poll chain runs, then does nothing more while tracking
     * is disabled. Without a sensor, rotation is zeroed, the current frame becomes the reference,
     * and motion is marked so the first unchanged frames are held back. The first diff runs after
     * 200 ms.
     */
    private void requestFrame() {
        handler.removeMessages(3);
        handler.removeMessages(4);
        // The else belongs to the inner if, so with tracking disabled neither branch runs.
        if (trackingEnabled)
            if (rotationSensor == null) {
                rotation[0] = 0;
                rotation[1] = 0;
                rotation[2] = 0;
                rotation[3] = 0;
                ByteBuffer buffer = frameSource.getPictureBuffer();
                if (lastFrame == null)
                    lastFrame = ByteBuffer.allocateDirect(buffer.capacity());
                else
                    lastFrame.clear();
                lastFrame.put((ByteBuffer) buffer.rewind());
                buffer.rewind();
                lastFrame.flip();
                motionDetected = true;
                handler.sendEmptyMessageDelayed(4, 200);
            } else handler.sendEmptyMessage(3);
    }
}
