/*
 * Small replacement of the native "tracking" library that thread/TrackingThread.java loads (not
 * served anywhere). nativeStartTracking remembers the box given by the corners in pts and a grid
 * of luminance samples (the Y plane that starts an NV21 frame) under it. nativeProcessTracking
 * finds that patch again near its last place by block matching and writes the corners and the
 * centre back into pts. Boxes stay in the coordinates of the start frame; a frame of another size
 * is sampled at the same relative places.
 *
 * pts: [0..7] corners as x,y pairs (top-left, top-right, bottom-left, bottom-right), [8..9] centre.
 * nativeStartTracking returns 0 when the box is remembered, -1 otherwise.
 * nativeProcessTracking returns 1 when the patch is found and 0 when it is lost.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define GRID 32          /* samples per side of the remembered patch, at most */
#define RADIUS 24        /* search radius around the last place, in start-frame pixels */
#define LOST_DIFF 40     /* mean absolute difference per sample above which the patch is lost */

static unsigned char patch[GRID * GRID];
static int grid_x, grid_y;
static double box_x, box_y, box_w, box_h;
static int start_w, start_h;
static int tracking;

/* The first w*h bytes of the direct buffer, copied; NULL if it is too short. */
static unsigned char *luminance(JNIEnv *env, jobject buffer, int w, int h) {
    jlong size = (jlong) w * h;
    unsigned char *address, *copy;
    if (buffer == NULL || w <= 0 || h <= 0)
        return NULL;
    address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < size)
        return NULL;
    copy = malloc((size_t) size);
    if (copy != NULL)
        memcpy(copy, address, (size_t) size);
    return copy;
}

/* Luminance at start-frame position (x, y) of a w*h frame, or -1 outside it. */
static int sample(const unsigned char *y_plane, int w, int h, double x, double y) {
    int px = (int) (x * w / start_w), py = (int) (y * h / start_h);
    if (x < 0 || y < 0 || px >= w || py >= h)
        return -1;
    return y_plane[py * w + px];
}

static double sample_x(double x, int i) {
    return x + (i + 0.5) * box_w / grid_x;
}

static double sample_y(double y, int j) {
    return y + (j + 0.5) * box_h / grid_y;
}

static void write_points(JNIEnv *env, jdoubleArray pts) {
    jdouble p[10] = {
            box_x, box_y, box_x + box_w, box_y,
            box_x, box_y + box_h, box_x + box_w, box_y + box_h,
            box_x + box_w / 2, box_y + box_h / 2};
    (*env)->SetDoubleArrayRegion(env, pts, 0, 10, p);
}

JNIEXPORT jint JNICALL Java_cn_hz_ycqy_wonder_thread_TrackingThread_nativeStartTracking(
        JNIEnv *env, jclass cls, jobject data, jint width, jint height, jdoubleArray pts) {
    jdouble p[10];
    unsigned char *frame;
    int i, j;
    tracking = 0;
    if (pts == NULL || (*env)->GetArrayLength(env, pts) < 10)
        return -1;
    (*env)->GetDoubleArrayRegion(env, pts, 0, 10, p);
    box_x = p[0];
    box_y = p[1];
    box_w = p[2] - p[0];
    box_h = p[5] - p[1];
    if (box_w < 4 || box_h < 4 || box_x < 0 || box_y < 0
            || box_x + box_w > width || box_y + box_h > height)
        return -1;
    frame = luminance(env, data, width, height);
    if (frame == NULL)
        return -1;
    start_w = width;
    start_h = height;
    grid_x = box_w < GRID ? (int) box_w : GRID;
    grid_y = box_h < GRID ? (int) box_h : GRID;
    for (j = 0; j < grid_y; j++)
        for (i = 0; i < grid_x; i++)
            patch[j * grid_x + i] = (unsigned char) sample(frame, width, height,
                    sample_x(box_x, i), sample_y(box_y, j));
    free(frame);
    tracking = 1;
    return 0;
}

/* Mean absolute difference between the patch and the frame with the box at (x, y); -1 if outside. */
static long difference(const unsigned char *frame, int w, int h, double x, double y) {
    long sum = 0;
    int i, j, v;
    for (j = 0; j < grid_y; j++)
        for (i = 0; i < grid_x; i++) {
            v = sample(frame, w, h, sample_x(x, i), sample_y(y, j));
            if (v < 0)
                return -1;
            sum += abs(v - patch[j * grid_x + i]);
        }
    return sum / (grid_x * grid_y);
}

JNIEXPORT jint JNICALL Java_cn_hz_ycqy_wonder_thread_TrackingThread_nativeProcessTracking(
        JNIEnv *env, jclass cls, jobject data, jint width, jint height, jdoubleArray pts) {
    unsigned char *frame;
    long best = -1, diff;
    int dx, dy, best_dx = 0, best_dy = 0, step, cx, cy;
    if (!tracking || pts == NULL || (*env)->GetArrayLength(env, pts) < 10)
        return 0;
    frame = luminance(env, data, width, height);
    if (frame == NULL)
        return 0;
    /* A coarse search every other pixel, then a fine one around the best place. */
    for (dy = -RADIUS; dy <= RADIUS; dy += 2)
        for (dx = -RADIUS; dx <= RADIUS; dx += 2) {
            diff = difference(frame, width, height, box_x + dx, box_y + dy);
            if (diff >= 0 && (best < 0 || diff < best)) {
                best = diff;
                best_dx = dx;
                best_dy = dy;
            }
        }
    if (best >= 0) {
        cx = best_dx;
        cy = best_dy;
        for (step = 0; step < 9; step++) {
            dx = cx + step % 3 - 1;
            dy = cy + step / 3 - 1;
            diff = difference(frame, width, height, box_x + dx, box_y + dy);
            if (diff >= 0 && diff < best) {
                best = diff;
                best_dx = dx;
                best_dy = dy;
            }
        }
    }
    free(frame);
    if (best < 0 || best > LOST_DIFF) {
        tracking = 0;
        return 0;
    }
    box_x += best_dx;
    box_y += best_dy;
    write_points(env, pts);
    return 1;
}
