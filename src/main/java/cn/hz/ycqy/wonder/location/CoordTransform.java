/*
 * Supplies the GCJ-02 offset math used by WgsCoordinate.toGcj02. A rectangle test decides whether
 * a point is shifted at all, two series give raw offsets for a point measured from longitude 105
 * and latitude 35, and calculateOffset scales those into degrees.
 */
package cn.hz.ycqy.wonder.location;

public class CoordTransform {

    public static boolean isOutOfChina(double latitude, double longitude) {
        // The limits themselves count as inside, so a point lying exactly on an edge is still
        // shifted.
        return (longitude < 72.004 || longitude > 137.8347)
                || (latitude < 0.8293 || latitude > 55.8271);
    }

    public static double transformLatitude(double x, double y) {
        // x is the longitude and y the latitude distance from the reference point; at x=0, y=0
        // every sine and root term vanishes, leaving -100.
        double i = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        i += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        i += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        i += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return i;
    }

    public static double transformLongitude(double x, double y) {
        // Same shape as transformLatitude with different weights; at x=0, y=0 it returns 300.
        double i = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        i += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        i += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        i += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return i;
    }

    public static double[] calculateOffset(double latitude, double longitude) {
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double dLat = transformLatitude(longitude - 105.0, latitude - 35.0);
        double dLng = transformLongitude(longitude - 105.0, latitude - 35.0);
        double radLat = latitude / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // dLat is divided by a(1−ee)/magic^1.5 and dLng by a/√magic·cos(lat), each times π/180,
        // which turns the series values into degree offsets that are added to the input.
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }

}
