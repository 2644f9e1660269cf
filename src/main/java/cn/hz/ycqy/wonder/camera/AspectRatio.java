package cn.hz.ycqy.wonder.camera;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.SparseArrayCompat;

public class AspectRatio implements Parcelable, Comparable {

    /**
     * 宽、高计算出来的最大公约值缓存
     */
    public static final SparseArrayCompat<SparseArrayCompat<AspectRatio>> cache = new SparseArrayCompat<>(16);

    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first int read is the width. The
            // result is the shared cached instance.
            return AspectRatio.of(
                    in.readInt(), in.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };

    /**
     * 分子
     */
    private final int numerator;

    /**
     * 分母
     */
    private final int denominator;

    @Override
    public int compareTo(Object another) {
        return compareValue((AspectRatio) another);
    }

    /**
     * 构造比例
     * <p>
     * Obtains AspectRatio based on width, height values.
     *
     * @param width  The width value
     * @param height The height value
     * @return The AspectRatio
     */

    public static AspectRatio of(int width, int height) {
        // 宽、高计算出来的最大公约值
        int gcd = gcd(width, height);
        // Reducing by the gcd first makes 8:6 and 4:3 the same cached instance. If both values are
        // 0, gcd is 0 and this division throws ArithmeticException.
        width /= gcd;
        height /= gcd;
        // cache 中包含宽根据宽读取到的缓存值
        SparseArrayCompat<AspectRatio> arrayMap = cache.get(width);
        AspectRatio ratio;
        if (arrayMap == null) {
            ratio = new AspectRatio(width, height);
            arrayMap = new SparseArrayCompat<>();
            // arrayMap key 为高，value 为 ratio
            arrayMap.put(height, ratio);
            cache.put(width, arrayMap);
        } else {
            ratio = arrayMap.get(height);
            if (ratio == null) {
                ratio = new AspectRatio(width, height);
                arrayMap.put(height, ratio);
            }
        }
        return ratio;
    }

    /**
     * Only reachable through of(), so every instance is already in lowest terms.
     */
    private AspectRatio(int width, int height) {
        numerator = width;
        denominator = height;
    }

    /**
     * Checks if the given size conforms this aspect ratio.
     *
     * @param size The size to be tested.
     * @return {@code true} if {@code size} conforms this aspect ratio.
     */
    public boolean matches(CameraSize size) {
        // Reduces the size the same way of() does, e.g. 1920x1080 becomes 16:9 and matches only
        // the 16:9 instance.
        int gcd = gcd(size.getWidth(), size.getHeight());
        int x = size.getWidth() / gcd;
        int y = size.getHeight() / gcd;
        return numerator == x && denominator == y;
    }

    /**
     * 宽高比例
     *
     * @return ratio
     */
    public float getRatio() {
        return 1.0F * numerator / denominator;
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof AspectRatio) {
            AspectRatio ratio = (AspectRatio) o;
            return numerator == ratio.numerator
                    && denominator == ratio.denominator;
        }
        return false;
    }

    /**
     * The numerator is rotated by 16 bits and XORed with the denominator, e.g. 4:3 gives (4 << 16)
     * ^ 3 = 262147.
     */
    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return denominator ^ ((numerator << (Integer.SIZE / 2)) | (numerator >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString() {
        return numerator + ":" + denominator;
    }

    /**
     * 找到最大公约值
     * <p>
     * Returns the greatest common divisor.
     *
     * @param a Number a
     * @param b Number b
     * @return GCD
     */
    private static int gcd(int a, int b) {
        // Euclid's algorithm, e.g. gcd(1920, 1080): 1080, 840, 240, 120, 0, giving 120.
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        return a;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order createFromParcel reads it back, numerator first; swapping either
        // side inverts the ratio.
        dest.writeInt(numerator);
        dest.writeInt(denominator);
    }

    /**
     * Returns only -1, 0 or 1. Unequal ratios are ordered by their float value.
     */
    public int compareValue(AspectRatio another) {
        if (equals(another)) {
            return 0;
        }
        return getRatio() - another.getRatio() > 0 ? 1 : -1;
    }
}
