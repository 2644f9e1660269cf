package cn.hz.ycqy.wonder.camera;

import android.support.v4.util.ArrayMap;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Groups sizes under their reduced aspect ratio, e.g. 1920x1080 and 1280x720 both go under 16:9.
 */
public class SizeMap {
    private final ArrayMap<AspectRatio, SortedSet<CameraSize>> ratioSizes = new ArrayMap<>();

    /**
     * 添加可用的照片宽高
     */
    public boolean add(CameraSize size) {
        // Returns false for a size already present. The first matching ratio decides the set.
        for (AspectRatio ratio : ratioSizes.keySet()) {
            if (ratio.matches(size)) {
                final SortedSet<CameraSize> sizes = ratioSizes.get(ratio);
                if (sizes.contains(size)) {
                    return false;
                } else {
                    sizes.add(size);
                    return true;
                }
            }
        }
        // Called when the add does not fit into any Ratio(width, height)
        final SortedSet<CameraSize> sizes = new TreeSet<>();
        sizes.add(size);
        ratioSizes.put(AspectRatio.of(size.getWidth(), size.getHeight()), sizes);
        return true;
    }

    /**
     * Returns all supported ratios.
     *
     * @return the set of ratios.
     */
    Set<AspectRatio> getRatios() {
        return ratioSizes.keySet();
    }

    /**
     * Returns the set of supported sizes for a given aspect ratio.
     *
     * @param ratio the {@link AspectRatio} to look up.
     * @return The set of supported sizes.
     */
    SortedSet<CameraSize> getSizes(AspectRatio ratio) {
        return ratioSizes.get(ratio);
    }

    /**
     * Removes all sizes.
     */
    void clear() {
        ratioSizes.clear();
    }

}
