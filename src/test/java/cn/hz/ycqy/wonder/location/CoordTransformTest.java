/*
 * Round-trips a WGS-84 point inside China through GCJ-02 and back within 1e-5 degrees, and checks
 * that a point outside China comes back unchanged.
 */
package cn.hz.ycqy.wonder.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoordTransformTest {

    @Test
    public void gcjPointInChinaConvertsBackToItsWgsPoint() {
        WgsCoordinate wgs = new WgsCoordinate(30.2741, 120.1551);
        GcjCoordinate gcj = wgs.toGcj02();
        // GCJ-02 shifts a point in China by a few hundred metres
        assertTrue(Math.abs(gcj.getLongitude() - wgs.getLongitude()) > 0.001);

        WgsCoordinate back = gcj.toWgs84();
        // The 1e-5 degree tolerance is about a metre of latitude, far below the few hundred metres
        // of shift.
        assertEquals(30.2741, back.getLatitude(), 1e-5);
        assertEquals(120.1551, back.getLongitude(), 1e-5);
    }

    @Test
    public void pointOutsideChinaIsNotShifted() {
        // Outside China the conversion must leave both coordinates as they were.
        WgsCoordinate back = new GcjCoordinate(48.8566, 2.3522).toWgs84();
        assertEquals(48.8566, back.getLatitude(), 1e-5);
        assertEquals(2.3522, back.getLongitude(), 1e-5);
    }
}
