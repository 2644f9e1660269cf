/*
 * Contract for starting, stopping and querying a frame-based tracker.
 */
package cn.hz.ycqy.wonder.thread;

import java.nio.ByteBuffer;

public interface FrameTracker {
    void stopTracking();

    void startTracking(ByteBuffer data, int[] points);

    int getPackedPosition();

}
