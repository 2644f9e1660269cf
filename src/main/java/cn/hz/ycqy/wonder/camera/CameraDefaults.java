/*
 * Holds the aspect ratio CameraPreview prefers when choosing preview sizes.
 */
package cn.hz.ycqy.wonder.camera;

public interface CameraDefaults {

    // 默认宽高比 [4:3]
    AspectRatio DEFAULT_RATIO = AspectRatio.of(4, 3);
}
