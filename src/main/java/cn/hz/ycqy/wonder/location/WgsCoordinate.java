/*
 * A WGS-84 point that converts forward to GCJ-02 through CoordTransform.
 */
package cn.hz.ycqy.wonder.location;

public class WgsCoordinate extends Coordinate {

    public WgsCoordinate() {

    }

    public WgsCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GcjCoordinate toGcj02() {
        double latitude = this.getLatitude();
        double longitude = this.getLongitude();
        // Outside the rectangle the point comes back unshifted, so GcjCoordinate.toWgs84 then
        // converges on the input itself.
        if (CoordTransform.isOutOfChina(latitude, longitude)) {
            return new GcjCoordinate(latitude, longitude);
        }

        double[] offsets = CoordTransform.calculateOffset(latitude, longitude);
        return new GcjCoordinate(latitude + offsets[0], longitude + offsets[1]);
    }

}
