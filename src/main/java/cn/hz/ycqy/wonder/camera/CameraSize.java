/*
 * Immutable width and height of a camera preview or picture size, compared by area, so that sorted
 * sets such as SizeMap's run from the smallest to the largest area.
 */
package cn.hz.ycqy.wonder.camera;

public class CameraSize implements Comparable {

    /**
     * 照片数据的宽高
     */
    private final int width, height;

    @Override
    public int compareTo(Object another) {
        return compareArea((CameraSize) another);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof CameraSize) {
            CameraSize size = (CameraSize) o;
            return width == size.width
                    && height == size.height;
        }
        return false;
    }

    /**
     * Example: 640x480 rotates 640 by 16 bits to 41943040 and XORs 480, giving 41943520.
     */
    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    /**
     * Returns the area difference; 320x240 against 640x480 gives 76800 - 307200 = -230400. Within
     * one aspect ratio, equal areas mean equal sizes.
     */
    public int compareArea(CameraSize another) {
        return width * height - another.width * another.height;
    }
}
