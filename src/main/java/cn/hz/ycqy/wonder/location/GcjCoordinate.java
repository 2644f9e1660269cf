/*
 * A GCJ-02 point that is turned back to WGS-84 by searching with the forward WgsCoordinate.toGcj02
 * transform, because only the forward direction is coded.
 */
package cn.hz.ycqy.wonder.location;

public class GcjCoordinate extends Coordinate {

    public GcjCoordinate() {

    }

    public GcjCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public WgsCoordinate toWgs84() {

        // Bisection search for the WGS-84 point whose GCJ-02 projection matches this point
        double precise = 1e-06;

        double gcj02_lng = longitude;
        double gcj02_lat = latitude;


        double expect_wgs84_lng = 0;
        double expect_wgs84_lat = 0;

        double expect_lo_lng, expect_hi_lng, expect_lo_lat, expect_hi_lat;

        // The search window is ±0.01 degrees around the input on each axis, so the result never
        // lies farther than that from it.
        expect_lo_lng = gcj02_lng - 0.01;
        expect_hi_lng = gcj02_lng + 0.01;

        expect_lo_lat = gcj02_lat - 0.01;
        expect_hi_lat = gcj02_lat + 0.01;


        // Each round halves both windows, so after 30 rounds a 0.02-degree span is about 1.9e-11
        // wide. The loop exits earlier once the projection is within 1e-6 degrees on both axes;
        // otherwise the last midpoint is returned.
        for (int i = 0; i < 30; i++) {

            expect_wgs84_lng = (expect_lo_lng + expect_hi_lng) / 2;
            expect_wgs84_lat = (expect_lo_lat + expect_hi_lat) / 2;
            WgsCoordinate wgsCoord = new WgsCoordinate(expect_wgs84_lat, expect_wgs84_lng);
            GcjCoordinate gcj02Expect = wgsCoord.toGcj02();

            double difLat = gcj02Expect.getLatitude() - gcj02_lat;
            double difLng = gcj02Expect.getLongitude() - gcj02_lng;

            if (Math.abs(difLat) < precise && Math.abs(difLng) < precise) {
                break;
            }

            System.out.println(difLat + ":" + difLng);

            // A projection above the target means the guess was too high, so the midpoint becomes
            // the upper bound; each axis is narrowed on its own.
            if (difLat > 0) {
                expect_hi_lat = expect_wgs84_lat;
            } else {
                expect_lo_lat = expect_wgs84_lat;
            }

            if (difLng > 0) {
                expect_hi_lng = expect_wgs84_lng;
            } else {
                expect_lo_lng = expect_wgs84_lng;
            }

        }

        return new WgsCoordinate(expect_wgs84_lat, expect_wgs84_lng);
    }
}
