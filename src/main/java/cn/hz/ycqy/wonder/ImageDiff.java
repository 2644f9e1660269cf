/*
 * Static helpers that read NV21 buffers with absolute indices only, so buffer positions never
 * move. One scales a preview down into the target frame, one scores sharpness and one detects
 * motion between two targets.
 */
package cn.hz.ycqy.wonder;

import java.nio.ByteBuffer;

/**
 * Image work on camera frames in NV21 (a luminance plane, then interleaved V/U at half size). The
 * target is the 480x360 frame that is scanned, tracked and compared for motion.
 */
public class ImageDiff {

    public static final int TARGET_WIDTH = 480;
    public static final int TARGET_HEIGHT = 360;

    /**
     * Scales a w x h preview frame into the 480x360 target by nearest pixels.
     */
    public static void previewToTarget(ByteBuffer src, ByteBuffer dst, int w, int h) {
        for (int y = 0; y < TARGET_HEIGHT; y++) {
            // The source row for target row y is scaled by h/360. For a 1280x720 preview, y=180
            // reads source row 360 and x=240 reads column 640.
            int row = y * h / TARGET_HEIGHT * w;
            for (int x = 0; x < TARGET_WIDTH; x++) {
                dst.put(y * TARGET_WIDTH + x, src.get(row + x * w / TARGET_WIDTH));
            }
        }
        int dstChroma = TARGET_WIDTH * TARGET_HEIGHT;
        int srcChroma = w * h;
        for (int y = 0; y < TARGET_HEIGHT / 2; y++) {
            // Chroma rows and pairs are scaled at half size. The pair index is doubled so V and U
            // are always copied together from an even offset.
            int row = srcChroma + y * (h / 2) / (TARGET_HEIGHT / 2) * w;
            for (int x = 0; x < TARGET_WIDTH / 2; x++) {
                int from = row + x * (w / 2) / (TARGET_WIDTH / 2) * 2;
                int to = dstChroma + y * TARGET_WIDTH + x * 2;
                dst.put(to, src.get(from));
                dst.put(to + 1, src.get(from + 1));
            }
        }
    }

    /**
     * Sharpness of a w x h frame: the variance of the luminance Laplacian, higher when sharper.
     */
    public static double blurScore(ByteBuffer frame, int w, int h) {
        double sum = 0, sumSq = 0;
        int n = 0;
        // Samples every second pixel in both directions and skips the border so that all four
        // neighbours exist. Frames smaller than 3x3 give n=0.
        for (int y = 1; y < h - 1; y += 2) {
            for (int x = 1; x < w - 1; x += 2) {
                int i = y * w + x;
                int lap = luma(frame, i - w) + luma(frame, i + w) + luma(frame, i - 1)
                        + luma(frame, i + 1) - 4 * luma(frame, i);
                sum += lap;
                sumSq += lap * lap;
                n++;
            }
        }
        if (n == 0) {
            return 0;
        }
        double mean = sum / n;
        // The variance is the mean of the squares minus the squared mean.
        return sumSq / n - mean * mean;
    }

    /**
     * Compares the luminance of two target frames and returns true (motion) when the share of
     * sampled pixels that stayed about the same is below threshold.
     */
    public static boolean diffWithThreshold(ByteBuffer reference, ByteBuffer current, float threshold) {
        if (reference == null || current == null) {
            return true;
        }
        // Only the luminance plane is compared, every fourth byte: 43200 samples for full targets.
        // With threshold 0.9, fewer than 38880 pixels within 16 levels means motion.
        int size = Math.min(TARGET_WIDTH * TARGET_HEIGHT,
                Math.min(reference.capacity(), current.capacity()));
        int same = 0, total = 0;
        for (int i = 0; i < size; i += 4) {
            if (Math.abs(luma(reference, i) - luma(current, i)) <= 16) {
                same++;
            }
            total++;
        }
        return total == 0 || same < threshold * total;
    }

    private static int luma(ByteBuffer frame, int index) {
        return frame.get(index) & 0xFF;
    }
}
